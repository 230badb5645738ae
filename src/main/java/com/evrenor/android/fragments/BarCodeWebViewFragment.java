/*
 * Downloads an enrichment JSON document from a URL, shows its HTML content in a WebView, and
 * either builds a new scan record for a barcode scan or reuses a stored scan in read mode. The
 * newInstance factories pack the URL, mode flags and optional scan into the arguments, and
 * onCreate reads them back. onViewCreated binds the views and starts PrintEnrichmentFromURL. Its
 * doInBackground fetches and parses the JSON, plus the product image for new scans. Its
 * onPostExecute either closes with an error dialog or sets up the WebView, images, analytics and
 * scan storage. The task writes the outer fields imageUrl, bitmap and scanBundleResult, which the
 * UI code and the JavaScript bridge read afterwards.
 */
package com.evrenor.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrenor.android.EvreNorApplication;
import com.evrenor.android.R;
import com.evrenor.android.activities.EnrichmentActivity;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.activities.ScanListActivity;
import com.evrenor.android.dialogs.BcErrorDialog;
import com.evrenor.android.managers.ScanManager;
import com.evrenor.android.models.OnprintScanInfo;
import com.evrenor.android.models.Scan;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.network.OnPrintClient;
import com.evrenor.android.utils.ImageTools;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.utils.Utility;
import com.evrenor.android.views.EvreNorLoaderView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * This fragment is displaying the enrichment webview of a scanned barcode,
 * or of a stored scan when a scan param is given (read mode).
 */
public class BarCodeWebViewFragment extends RxFragment {

    /**
     * Suffix appended to the parsed JSON id to form onPrintId for barcode scans, so an id of "123"
     * is stored as "123_barcode".
     */
    public static final String BD_TAG = "_barcode";
    private static final String CAN_CLOSE = "canClose";
    private static final String READ_MODE = "readMode";
    private static final String SCAN = "scan";

    private final String TAG = "BarCodeWViewFrag";
    /**
     * Thumbnail path used for a new scan when no product bitmap was downloaded; wrapping it in
     * Uri.fromFile and calling getPath gives the same path back.
     */
    private final String BARCODE_PATH = "/android_asset/barcode.png";

    private Context context;
    private ImageView iconImage, editImage, scanImage;
    private WebView webView;
    private EvreNorLoaderView loader;
    private LinearLayout layout;
    private boolean read_mode;
    private ScanBundleResult scanBundleResult;
    /**
     * Filled by the background task only for new scans whose JSON has UrlImage; if it stays null,
     * onPostExecute falls back to the default barcode icon.
     */
    private Bitmap bitmap = null;

    private Scan scan;

    private EnrichmentWebViewListener listener;

    private FrameLayout main_frame;

    private String json_url;
    /**
     * Set from the UrlImage key by the background task, or null when the key is absent;
     * onPostExecute uses it for the full-screen image and as the EnrichmentActivity image extra.
     */
    private String imageUrl = null;

    public BarCodeWebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment for a new barcode scan.
     *
     * @param json_url URL of the enrichment JSON
     * @param canClose whether the close menu is shown
     */
    public static BarCodeWebViewFragment newInstance(@NonNull String json_url, boolean canClose) {
        BarCodeWebViewFragment fragment = new BarCodeWebViewFragment();
        Bundle extras = new Bundle();
        extras.putString("json_url", json_url);
        // False here, so onCreate never tries to read a SCAN argument for a fresh scan.
        extras.putBoolean(READ_MODE, false);
        extras.putBoolean(CAN_CLOSE, canClose);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Creates the fragment in read mode for an existing scan.
     *
     * @param json_url URL of the enrichment JSON
     * @param canClose whether the close menu is shown
     * @param scan     the scan to display
     */
    public static BarCodeWebViewFragment newInstance(@NonNull String json_url, boolean canClose, Scan scan) {
        BarCodeWebViewFragment fragment = new BarCodeWebViewFragment();
        Bundle extras = new Bundle();
        extras.putString("json_url", json_url);
        extras.putBoolean(READ_MODE, true);
        extras.putBoolean(CAN_CLOSE, canClose);
        // The scan travels as a Serializable, and onCreate restores it only because READ_MODE is
        // true.
        extras.putSerializable(SCAN, scan);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * On API 23 and above, this overload performs the listener cast, and the Activity overload
     * skips it through its SDK check, so the cast runs once per attach.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            onAttachToContext(activity);
        }
    }

    /**
     * A host that does not implement EnrichmentWebViewListener fails the attach with a
     * ClassCastException whose message names the context.
     */
    private void onAttachToContext(Context context) {
        try {
            listener = (EnrichmentWebViewListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(context.toString() + " must implement EnrichmentWebViewListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URL is handed to the background task, which also uses it as the WebView base URL so
        // that relative links in the content resolve against it.
        json_url = getArguments().getString("json_url");
        // onPostExecute replaces this with a new instance on success, so the JavaScript bridge
        // works from the object built there.
        scanBundleResult = (ScanBundleResult) getArguments().getSerializable("scanBundleResult");

        // The options menu, which holds only the close item, exists only when canClose was passed
        // as true.
        setHasOptionsMenu(getArguments().getBoolean(CAN_CLOSE));

        read_mode = getArguments().getBoolean(READ_MODE);

        if (read_mode) {
            scan = (Scan) getArguments().getSerializable(SCAN);
        }

        // The context comes from MainActivity.get_ma() rather than from the attach callback;
        // popup, the bitmap save, Picasso and the dp conversion each check it for null before use.
        context = MainActivity.get_ma();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_enrichment_webview, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        main_frame = view.findViewById(R.id.main);

        loader = view.findViewById(R.id.loading_progress);
        webView = view.findViewById(R.id.webview);
        iconImage = view.findViewById(R.id.icon_image);
        editImage = view.findViewById(R.id.edit_image);
        layout = view.findViewById(R.id.buttons_layout);
        scanImage = view.findViewById(R.id.scan_image);

        // The loader stays visible until onPostExecute hides it, whichever branch the result
        // takes.
        loader.setVisibility(View.VISIBLE);

        // A new task runs each time the view is created, so recreating the view fetches and parses
        // the JSON again.
        new PrintEnrichmentFromURL().execute(json_url);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_enrichment_webview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is reported as handled; every other item returns false so the host
        // can process it.
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.close:
                res = true;
                closeFragment();
                break;
        }
        return res;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes a closeFragment call after detach, for example from a late
        // onPostExecute, skip the callback.
        listener = null;
    }

    /**
     * Notifies the listener, resets the barcode screen through openBarcodeFragment(false), then
     * navigates. Read mode opens ScanListActivity and scan mode pops the back stack. Exceptions
     * from either step are only logged; for example, startActivity on a fragment no longer
     * attached throws IllegalStateException, which ends up here.
     */
    private void closeFragment() {
        if (listener != null) {
            listener.onClosingFragment();
        }
        MainActivity.get_ma().openBarcodeFragment(false);
        try {
            if (read_mode) {
                // If replay scan, go back to scan list
                startActivity(new Intent(context, ScanListActivity.class));
            } else {
                MainActivity.get_ma().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            Log.e(TAG, "onDetach exception: " + e.getMessage());
        }
    }

    /**
     * Takes string resource ids for the dialog title and body; without a context it only logs the
     * numeric title id.
     */
    private void popup(int title, int content) {
        if (context != null) {
            new BcErrorDialog(context,
                    title, content,
                    MainActivity.get_ma())
                    .show();
        } else {
            Log.e(TAG, "popup with null context: title id #" + title);
        }
    }

    /**
     * Takes one URL and returns a status string. A failure returns one of the ERROR, NOTFOUND or
     * NETWORK constants; otherwise it returns the Status value from the JSON, which onPostExecute
     * treats as success unless it equals one of those constants.
     */
    class PrintEnrichmentFromURL extends AsyncTask<String, String, String> {

        /**
         * The task's own json_url field, which hides the outer field; onPostExecute uses this copy
         * as the WebView base URL.
         */
        String json = "", json_url;
        private String status;
        private final String STATUS_ERROR = "ERROR";
        private final String STATUS_NOTFOUND = "NOTFOUND";
        private final String STATUS_NETWORK = "NETWORK";
        private String textContent;
        /**
         * Keeps this placeholder until a successful parse replaces it with the JSON id.
         */
        private String currentOnprintId = "_";
        private String product_ref;
        private String brand_name;
        private String logo_url;

        @Override
        protected String doInBackground(String... url) {
            try {
                URL getEnrichmentUrl = new URL(url[0]);
                json_url = url[0];
                InputStream enrichmentIS = getEnrichmentUrl.openStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(enrichmentIS));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators; the JSON parser does not need line
                    // breaks between tokens.
                    json += line;
                }
                reader.close();

                JSONObject root = new JSONObject(json);
                // A missing Status key throws JSONException, which is reported as STATUS_ERROR.
                status = root.getString("Status");
                // For an ERROR or NOTFOUND status, the task logs Message and resets the barcode
                // screen on the UI thread, then returns the status unchanged so onPostExecute
                // takes the matching error branch.
                if (status.equals(STATUS_ERROR) || status.equals(STATUS_NOTFOUND)) {
                    Log.e(TAG, "Error: " + root.getString("Message"));
                    MainActivity.get_ma().runOnUiThread(() -> MainActivity.get_ma().openBarcodeFragment(false));
                } else {
                    // All five keys are read with getString, so a payload missing any of them
                    // throws JSONException and never reaches the success UI.
                    textContent = root.getString("Content");
                    currentOnprintId = root.getString("id");
                    product_ref = root.getString("ProductRef");
                    brand_name = root.getString("BrandName");
                    logo_url = root.getString("BrandLogo");

                    if (root.has("UrlImage")) {
                        imageUrl = root.getString("UrlImage");
                    } else {
                        imageUrl = null;
                    }

                    // The image is downloaded only for new scans, where it becomes the saved
                    // thumbnail. If decodeStream cannot decode the data, it returns null and the
                    // default icon is used.
                    if (!read_mode) {
                        // If it's a scan (not history)
                        if (imageUrl != null) {
                            // Prepare bitmap
                            URL imgUrl = new URL(imageUrl);
                            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            conn.disconnect();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "JSONException: " + e.getMessage());
                return STATUS_ERROR;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "FileNotFoundException: " + e.getMessage());
                // HttpURLConnection raises FileNotFoundException for a 404 response, so a missing
                // enrichment URL shows the "unknown" dialog.
                return STATUS_NOTFOUND;
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.e(TAG, "UnknownHostException: " + e.getMessage());
                // Unknown hosts and refused connections both map to STATUS_NETWORK and share the
                // network dialog.
                return STATUS_NETWORK;
            } catch (ConnectException e) {
                e.printStackTrace();
                Log.e(TAG, "ConnectException: " + e.getMessage());
                return STATUS_NETWORK;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: " + e.getMessage());
                // Any other failure, such as a malformed URL, maps to the generic error dialog.
                return STATUS_ERROR;
            }
            return status;
        }

        /**
         * Update the UI thread with the enrichment result.
         */
        @Override
        protected void onPostExecute(String result) {
            // Both loaders, this one and BarCodeFragment's, are hidden before branching, so they
            // disappear on errors as well as on success.
            loader.setVisibility(View.GONE);
            BarCodeFragment.set_loader(View.GONE);

            // Each failure branch closes the fragment first and then shows its dialog. The dialog
            // is built on the context saved in onCreate rather than on this fragment, which
            // closeFragment is removing.
            if (result.equals(STATUS_ERROR)) {
                closeFragment();
                popup(R.string.dialog_bc_error_title,
                        R.string.dialog_bc_error_content);
                return;
            } else if (result.equals(STATUS_NOTFOUND)) {
                closeFragment();
                popup(R.string.dialog_unknown_title,
                        R.string.dialog_unknown_content);
                return;
            } else if (result.equals(STATUS_NETWORK)) {
                closeFragment();
                popup(R.string.dialog_network_title,
                        R.string.dialog_network_content);
                return;
            } else {
                // The main frame becomes visible only in this success branch.
                main_frame.setVisibility(View.VISIBLE);
                // Information retrieved successfully
                Log.i(TAG, "id: " + currentOnprintId);
                Log.i(TAG, "product_ref: " + product_ref);
                Log.i(TAG, "url_image: " + imageUrl);
                Log.i(TAG, "brand_name: " + brand_name);

                // This local scan hides the field. In read mode it stays unused and the stored
                // field scan is placed in the bundle instead; only new scans upload or store this
                // local object.
                final Scan scan = new Scan();

                // Create a scanBundleResult
                scanBundleResult = new ScanBundleResult();
                scanBundleResult.onprintScanInfo = new OnprintScanInfo(currentOnprintId, logo_url, brand_name, product_ref);
                if (!read_mode) {
                    // Create scan and thumbnail png file
                    scan.isEnrichment = false;
                    // For example, an id "42" gives onPrintId "42_barcode", which marks the scan
                    // as coming from a barcode.
                    scan.onPrintId = currentOnprintId + BD_TAG;
                    scan.creationDate = new Date();
                    scan.productLabel = product_ref;
                    scan.brandName = brand_name;
                    if (bitmap == null) {
                        // Use default barcode icon
                        scan.thumbnailUrl = Uri.fromFile(new File(BARCODE_PATH)).getPath();
                    } else {
                        // Returning here, or on a null save path below, leaves the WebView
                        // unloaded and the scan neither uploaded nor stored.
                        if (context == null) {
                            Log.e(TAG, "Could not save image (context is null)");
                            return;
                        }
                        // The bitmap is written to internal storage, and the returned path becomes
                        // the thumbnail; a null return aborts the rest of the setup.
                        final String path = Utility.saveBitmapToInternalStorage(context, bitmap);
                        if (path == null) {
                            Log.e(TAG, "Could not save image");
                            return;
                        }
                        scan.thumbnailUrl = path;
                    }
                    scanBundleResult.scan = scan;
                } else {
                    scanBundleResult.scan = BarCodeWebViewFragment.this.scan;
                }

                // JavaScript is needed both by the enrichment HTML and by the AndroidFunction
                // bridge; the wide viewport and zoom settings allow pinch zoom without on-screen
                // zoom buttons.
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);

                JavaScriptInterface jsi = new JavaScriptInterface();
                // Page scripts reach the bridge as AndroidFunction, for example
                // AndroidFunction.click(category, actionId).
                webView.addJavascriptInterface(jsi, "AndroidFunction");

                webView.setWebChromeClient(new WebChromeClient());

                // The Content HTML is loaded with the enrichment URL as base, so relative
                // resources resolve against the server that served the JSON.
                webView.loadDataWithBaseURL(json_url, textContent, "text/html", "UTF-8", null);

                // Update the brand icon image
                if (!TextUtils.isEmpty(scanBundleResult.onprintScanInfo.brandLogoUrl)) {
                    if (context != null) {
                        Picasso.with(context)
                                .load(scanBundleResult.onprintScanInfo.brandLogoUrl)
                                .into(iconImage);
                    }
                }

                // UI based on perso / gift / non perso
                if (!scanBundleResult.onprintScanInfo.isPersonalisation) {
                    // Non perso
                    editImage.setVisibility(View.GONE);
                    Tracker mTracker = ((EvreNorApplication) MainActivity.get_ma().getApplication()).getDefaultTracker();
                    mTracker.setScreenName("SCAN_CORPORATE");
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    // The buttons layout is given the edit_height dimension passed through
                    // ImageTools.convertDpToPixel; without a context, a fixed 100 pixels is used.
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    int height = (int) MainActivity.get_ma().getResources().getDimension(R.dimen.edit_height);
                    if (context != null) {
                        params.height = (int) ImageTools.convertDpToPixel(height, context);
                    } else {
                        params.height = 100;
                    }
                    layout.setLayoutParams(params);

                    editImage.setVisibility(View.VISIBLE);
                    // One intent is built before the click listeners and captured by them.
                    // extraMode is 1 for the gift UI and 0 for personalisation, and extraImageFile
                    // may be null when the JSON has no UrlImage.
                    Intent i = new Intent(MainActivity.get_ma(), EnrichmentActivity.class);
                    i.putExtra("extraOnprintId", scanBundleResult.onprintScanInfo.onprintId);
                    i.putExtra("extraImageFile", imageUrl);

                    // Gift UI
                    if (scanBundleResult.s3MetaData != null) {
                        Tracker mTracker = ((EvreNorApplication) MainActivity.get_ma().getApplication()).getDefaultTracker();
                        mTracker.setScreenName("SCAN_GIFT");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        editImage.setImageResource(R.drawable.bandeau_cadeau);
                        i.putExtra("extraMode", 1);
                        // Each click sends a GIFT analytics event and then opens
                        // EnrichmentActivity with the captured intent.
                        editImage.setOnClickListener(v -> {
                            Tracker clickTracker = ((EvreNorApplication) MainActivity.get_ma().getApplication()).getDefaultTracker();
                            clickTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ENRICHMENT")
                                    .setAction("GIFT")
                                    .build());
                            BarCodeWebViewFragment.this.startActivity(i);
                        });
                    } else {
                        Tracker mTracker = ((EvreNorApplication) MainActivity.get_ma().getApplication()).getDefaultTracker();
                        mTracker.setScreenName("SCAN_EDIT_PERSO");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        // No gift, only perso
                        i.putExtra("extraMode", 0);
                        editImage.setImageResource(R.drawable.bandeau_perso);
                        // Same flow as the gift listener, but it sends an EDIT event and opens the
                        // activity with extraMode 0.
                        editImage.setOnClickListener(v -> {
                            Tracker clickTracker = ((EvreNorApplication) MainActivity.get_ma().getApplication()).getDefaultTracker();
                            clickTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ENRICHMENT")
                                    .setAction("EDIT")
                                    .build());
                            BarCodeWebViewFragment.this.startActivity(i);
                        });
                    }
                }

                if (imageUrl != null) {
                    RequestCreator creator;
                    // URLs starting with "http" load remotely; any other value is treated as a
                    // local file path. Both are resized to the full screen pixel dimensions, for
                    // example 1080x1920.
                    if (imageUrl.startsWith("http")) {
                        creator = Picasso.with(MainActivity.get_ma()).load(imageUrl);
                    } else {
                        creator = Picasso.with(MainActivity.get_ma()).load(new File(imageUrl));
                    }
                    DisplayMetrics metrics = new DisplayMetrics();
                    MainActivity.get_ma().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    creator
                            .resize(metrics.widthPixels, metrics.heightPixels)
                            .into(scanImage);
                }


                // Save scan to the account only when the user is logged in: as for photo scans, its
                // thumbnail goes to S3 first
                if (!read_mode && Preferences.from(MainActivity.get_ma().getApplication()).isLogged()) {
                    // A logged-in user's new scan is uploaded on the io scheduler, and its result
                    // is only logged. The return then skips the local store below, so this path
                    // never calls Utility.add_scan.
                    ScanManager.uploadScanObservable(scan)
                            .subscribeOn(Schedulers.io())
                            .subscribe(saved -> Log.i(TAG, "scan saved: " + saved.thumbnailUrl),
                                    error -> Log.e(TAG, "scan not saved: " + error.getMessage(), error));
                    return;
                }

                // Only reached by new scans of a logged-out user, which are kept in the local scan
                // list.
                if (!read_mode) {
                    // Store the scan in the local scan list
                    Utility.add_scan(scan);

                }

            }
        }
    }

    /**
     * Methods annotated with JavascriptInterface are called by the WebView on a background thread,
     * not the UI thread, so they only read the scanBundleResult set by onPostExecute.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void click(String category, String actionId) {
            // A click is sent only when a bundle, its scan and that scan's sessionId all exist;
            // otherwise the page's click is dropped silently.
            if (scanBundleResult != null && scanBundleResult.scan != null && scanBundleResult.scan.sessionId != null) {
                Log.d(TAG, "JavaScriptInterface: Send click with actionId: " + actionId);
                // The request runs on the io scheduler; the response body is ignored and only
                // errors are logged on the main thread.
                OnPrintClient.getInstance().getScanService()
                        .click(scanBundleResult.scan.sessionId, actionId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                body -> {
                                },
                                error -> Log.e(TAG, "JavaScriptInterface: " + error.getMessage(), error)
                        );
            }
        }

    }

    /**
     * The hosting context must implement this; closeFragment calls onClosingFragment before any
     * navigation while the fragment is still attached.
     */
    public interface EnrichmentWebViewListener {

        // Called when the fragment is closed
        void onClosingFragment();

    }
}

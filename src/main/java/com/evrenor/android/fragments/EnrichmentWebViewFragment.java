package com.evrenor.android.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrenor.android.EvreNorApplication;
import com.evrenor.android.R;
import com.evrenor.android.activities.EnrichmentActivity;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.dialogs.BcErrorDialog;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.network.OnPrintClient;
import com.evrenor.android.utils.Utility;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EnrichmentWebViewFragment extends RxFragment {


	private final String TAG = "EnrichWebViewFrag";

	private EnrichmentWebViewListener listener;
	private String imageUrl;
	private ScanBundleResult scanBundleResult;
	private WebView webView;

	/**
	 * Links starting with this prefix are not loaded; the text after the prefix is what gets
	 * shared.
	 */
	private final String URL_SCHEME_FOR_SHARING = "evrenor://share?url=";
	/**
	 * The text after this prefix is a semicolon-separated list of mask names, passed to the
	 * listener as grid labels.
	 */
	private final String URL_SCHEME_FOR_AR = "evrenor://ar?maskNames=";


	public EnrichmentWebViewFragment(){

	}


	/**
	 * The values travel in the arguments bundle rather than in fields, so a fragment recreated by
	 * the framework still finds them in onCreate.
	 */
	public static EnrichmentWebViewFragment newInstance(String imageUrl, @NonNull ScanBundleResult scanBundleResult, boolean canClose)
	{
		EnrichmentWebViewFragment instance = new EnrichmentWebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString("imageUrl", imageUrl);
		bundle.putSerializable("scanBundleResult", scanBundleResult);
		bundle.putBoolean("canClose", canClose);
		instance.setArguments(bundle);

		return instance;
	}

	// callback implemented by the host activity
	public interface EnrichmentWebViewListener {
		void onClosingFragment();
		void onOpenAR(String brandLogoUrl, String[] gridLabels);
	}

	/**
	 * The host activity is cast to EnrichmentWebViewListener here, so every host must implement
	 * that interface.
	 */
	@TargetApi(23)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}


	//deprecated in API 23
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The Context overload already assigns the listener, so this cast runs only on devices
		// below API 23.
		if (Build.VERSION.SDK_INT < 23) {
			onAttachToContext(activity);
		}
	}

	/**
	 * A host that lacks the interface fails at attach time, and the message names that host,
	 * instead of failing later at the first callback.
	 */
	private void onAttachToContext(Context context) {
		try {
			listener = (EnrichmentWebViewListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement EnrichmentWebViewListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageUrl = getArguments().getString("imageUrl");
		scanBundleResult = (ScanBundleResult) getArguments().getSerializable("scanBundleResult");
		// The close item in the options menu appears only when the caller passed canClose as true.
		setHasOptionsMenu(getArguments().getBoolean("canClose"));
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_enrichment_webview, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		View layout = view.findViewById(R.id.main);
		layout.setVisibility(View.VISIBLE);

		webView = view.findViewById(R.id.webview);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		JavaScriptInterface jsi = new JavaScriptInterface(getActivity());
		// Page script reaches the JavaScriptInterface under the name AndroidFunction, for example
		// AndroidFunction.click(url, actionId).
		webView.addJavascriptInterface(jsi, "AndroidFunction");

		// With onprintId 42 and locale fr_FR this becomes the host followed by
		// /api/enrichment/42/show?os=ANDROID&languageCode=fr-FR. The same url value is the home
		// page that the back handling and the history clearing compare against.
		String url = String.format(getString(R.string.enrichment_page_host) + "/api/enrichment/%1$s/show?os=ANDROID&languageCode=%2$s", scanBundleResult.onprintScanInfo.onprintId, Locale.getDefault().toString().replace("_", "-"));

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String sharedUrl) {

					// The prefix test is case-insensitive, but the substring comes from the
					// original link, so the shared address keeps its case.
					if (sharedUrl.toLowerCase().startsWith(URL_SCHEME_FOR_SHARING)) {
						shareUrl(sharedUrl.substring(URL_SCHEME_FOR_SHARING.length()));
						return true;
					}

					//for custom android vcard
					if (sharedUrl.contains("generateVCard")) {
						// These links go to whichever external app handles ACTION_VIEW for them,
						// not to the WebView.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharedUrl));
						startActivity(intent);
						return true;
					}

					if(sharedUrl.startsWith(URL_SCHEME_FOR_AR)){
						listener.onOpenAR(scanBundleResult.onprintScanInfo.brandLogoUrl, sharedUrl.substring(URL_SCHEME_FOR_AR.length()).split(";"));

						return true;
					}

					// Any other link loads straight into this WebView, without going through
					// PrintWebView.
					view.loadUrl(sharedUrl);
					return true;
			}

			@Override
			public void onPageFinished(WebView view, String loadedUrl) {
				// When the page now showing is the home url, the history is cleared, so a back
				// press on home is not consumed by the WebView.
				WebBackForwardList webBackForwardList = webView.copyBackForwardList();
				WebHistoryItem currentHistory = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex());
				if (currentHistory != null && currentHistory.getUrl() != null) {
					if(currentHistory.getUrl().equals(url)) {
						webView.clearHistory();
					}
				}
				super.onPageFinished(view, loadedUrl);
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		webView.setBackgroundColor(Color.TRANSPARENT);
		// The key listener returns true only when it handles a back press itself; every other key
		// goes on to the default handling.
		webView.setOnKeyListener((v, keyCode, event) -> {

			//override back button used for back navigation of webView
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
					WebBackForwardList copyBackForwardList = webView.copyBackForwardList();
					int currentIndex = copyBackForwardList.getCurrentIndex();
					// canGoBack guarantees that an entry exists before the current one, so
					// previousIndex is at least 0.
					int previousIndex = currentIndex - 1;
					WebHistoryItem currentItem = copyBackForwardList.getItemAtIndex(currentIndex);
					WebHistoryItem prevItem = copyBackForwardList.getItemAtIndex(previousIndex);
					// Take the history home, A, B. At B the WebView goes back to A. At A the home
					// page is fetched again through loadPage instead of being restored. At home
					// the press is passed on to the activity.
					if(currentItem.getUrl().equals(url)){ //if on home url, use main back button
						return false;
					}
					else if(prevItem.getUrl().equals(url)){ //if on the second page, load into home url to refresh
						loadPage(url);
					}else
						webView.goBack();
					return true;
				}
			}

			return false;
		});

		// This fetch runs asynchronously, and its result reaches the WebView in
		// PrintWebView.onPostExecute.
		loadPage(url);

		//------- logo -----------//
		ImageView logo = view.findViewById(R.id.icon_image);
		// The logo view is left unset when the scan carries no brand logo url.
		if(!TextUtils.isEmpty(scanBundleResult.onprintScanInfo.brandLogoUrl)){
			Picasso.with(getContext())
					.load(scanBundleResult.onprintScanInfo.brandLogoUrl)
					.into(logo);
		}

		final ImageView edit = view.findViewById(R.id.edit_image);

		// manage the pictures and bar actions
		if (scanBundleResult.onprintScanInfo.isPersonalisation) {

			LinearLayout buttonsLayout = view.findViewById(R.id.buttons_layout);
			ViewGroup.LayoutParams lp = buttonsLayout.getLayoutParams();
			lp.height = (int) getResources().getDimension(R.dimen.edit_height);
			buttonsLayout.setLayoutParams(lp);

			// The intent is built once, and whichever click listener is set below reuses it.
			final Intent intent = new Intent(getActivity(), EnrichmentActivity.class);
			intent.putExtra("extraOnprintId", scanBundleResult.onprintScanInfo.onprintId);
			intent.putExtra("extraImageFile", imageUrl);

			edit.setVisibility(View.VISIBLE);

			// A scan carrying S3 metadata counts as a gift. Gifts open EnrichmentActivity with
			// extraMode 1 and edits open it with extraMode 0.
			boolean isGift = scanBundleResult.s3MetaData != null;

			if (isGift) {
				Tracker tracker = ((EvreNorApplication) getActivity().getApplication()).getDefaultTracker();
				tracker.setScreenName("SCAN_GIFT");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());

				edit.setImageResource(R.drawable.bandeau_cadeau);
				intent.putExtra("extraMode", 1);
				edit.setOnClickListener(v -> {
					// Analytics
					EvreNorApplication application = (EvreNorApplication) getActivity().getApplication();
					application.getDefaultTracker().send(new HitBuilders.EventBuilder()
							.setCategory("ENRICHMENT")
							.setAction("GIFT")
							.build());

					startActivity(intent);
				});
			} else {
				Tracker tracker = ((EvreNorApplication) getActivity().getApplication()).getDefaultTracker();
				tracker.setScreenName("SCAN_EDIT_PERSO");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());

				intent.putExtra("extraMode", 0);
				edit.setImageResource(R.drawable.bandeau_perso);
				edit.setOnClickListener(v -> {
					// Analytics
					EvreNorApplication application = (EvreNorApplication) getActivity().getApplication();
					application.getDefaultTracker().send(new HitBuilders.EventBuilder()
							.setCategory("ENRICHMENT")
							.setAction("EDIT")
							.build());

					startActivity(intent);
				});
			}

		} else {
			edit.setVisibility(View.GONE);
			Tracker tracker = ((EvreNorApplication) getActivity().getApplication()).getDefaultTracker();
			tracker.setScreenName("SCAN_CORPORATE");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

		// show the scanned image, either remote or from a local file
		if (imageUrl != null) {
			// An imageUrl starting with http is loaded over the network; anything else is treated
			// as a local file path.
			RequestCreator pic = imageUrl.startsWith("http") ? Picasso.with(getActivity()).load(imageUrl) :   Picasso.with(getActivity()).load(new File(imageUrl));

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Resizing to the display size keeps the decoded bitmap no larger than the screen.
			pic.resize(metrics.widthPixels,  metrics.heightPixels)
					.into((ImageView) view.findViewById(R.id.scan_image));
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_enrichment_webview, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.close) {
			closeFragment();
			return true;
		}

		return false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// closeFragment checks the listener for null, because the listener is cleared here once
		// the fragment is detached.
		listener = null;
	}



	/**
	 * A new task is created on every call, because an AsyncTask instance can be executed only
	 * once.
	 */
	private void loadPage(String url){
		new PrintWebView().execute(url);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Close the view of the enrichment

	private void closeFragment(){
		// Closing runs in this order: the listener is told, the host MainActivity reopens the
		// barcode fragment, and this fragment is popped from the back stack. The cast requires the
		// host to be a MainActivity.
		if(listener!=null) {
			listener.onClosingFragment();
		}
		((MainActivity)getActivity()).openBarcodeFragment(false);

		getActivity().getSupportFragmentManager().popBackStack();
	}

	/////////////////////////////////////////////////
	// ASYNC TASK CLASS

	private class PrintWebView extends AsyncTask<String, String, String>
	{
		/**
		 * text_url becomes the base URL when the page is rendered; text_content collects the whole
		 * body line by line, with a newline after each line.
		 */
		private String text_url;
		private String text_content = "";
		private String status;

		private final String STATUS_OK = "OK";
		private final String STATUS_ERROR = "ERROR";
		private final String STATUS_NOTFOUND = "NOTFOUND";
		private final String STATUS_NETWORK = "NETWORK";

		@Override
		protected String doInBackground(String... params)
		{
			// A body that is not JSON, such as the HTML page, throws JSONException and is reported
			// as OK. A missing resource is reported as NOTFOUND, unknown hosts and refused
			// connections as NETWORK, and anything else as ERROR.
			try {
				URL url = new URL(params[0]);
				text_url = params[0];
				InputStream inputStream = url.openStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = reader.readLine()) != null) {
					text_content += line + "\n";
				}
				reader.close();
				JSONObject json = new JSONObject(text_content);
				status = json.getString("Status");

				// On an ERROR or NOTFOUND status the barcode fragment is reopened on the UI
				// thread, because this method runs on a background thread.
				if(status.equals(STATUS_ERROR) || status.equals(STATUS_NOTFOUND)) {
					Log.e(TAG, "Error: " + json.getString("Message"));
					MainActivity.get_ma().runOnUiThread(() -> MainActivity.get_ma().openBarcodeFragment(false));
				}

				return status;
			}
			catch(JSONException ex){Log.e(TAG,"[NORMAL CASE] JSONException: " + ex.getMessage()); return STATUS_OK; }
			catch(FileNotFoundException ex){Log.e(TAG,"FileNotFoundException: " + ex.getMessage()); return STATUS_NOTFOUND; }
			catch(UnknownHostException ex){Log.e(TAG,"UnknownHostException: " + ex.getMessage()); return STATUS_NETWORK; }
			catch(ConnectException ex){Log.e(TAG,"ConnectException: " + ex.getMessage()); return STATUS_NETWORK; }
			catch(Exception ex){Log.e(TAG,"Exception: " + ex.getMessage()); return STATUS_ERROR;}
		}

		@Override
		protected void onPostExecute(String status)
		{
			// The barcode loader is hidden whatever the outcome, even when the fragment is no
			// longer attached.
			BarCodeFragment.set_loader(View.GONE);
			// The user has left this page already: there is nothing to close
			if (getActivity() == null) {
				return;
			}

			// The fragment closes before the dialog opens. The dialog uses the context that is
			// still attached at this point, and MainActivity.get_ma() is passed to the dialog as
			// its last argument.
			if(status.equals(STATUS_ERROR) || status.equals(STATUS_NOTFOUND)) {
				closeFragment();
				popup(R.string.dialog_unknown_title, R.string.dialog_unknown_content);
			}
			else if(status.equals(STATUS_NETWORK)) {
				closeFragment();
				popup(R.string.dialog_network_title, R.string.dialog_network_content);
			}else{
				// Using the request address as the base URL lets relative links in the page
				// resolve against the server. It also makes the history entry equal url, which the
				// back handling relies on.
				webView.loadDataWithBaseURL(text_url, text_content, "text/html", "UTF-8", null);
			}
		}

		private void popup(int title, int content){

			// When the fragment has no context left, no dialog can be built, so only the title id
			// is logged.
			if (getContext()!= null) {
				BcErrorDialog popup = new BcErrorDialog(getContext(), title, content, MainActivity.get_ma());
				popup.show();
			}
			else
				Log.e(TAG,"popup with null context: title id #"+title);
		}

	}


	private class JavaScriptInterface {

		private Context context;

		JavaScriptInterface(Context c) {
			context = c;
		}

		/**
		 * The annotation lets page script call this method. A click is reported only when the scan
		 * has a session id; the call runs on the io scheduler, its response body is ignored and
		 * any error is only logged.
		 */
		@JavascriptInterface
		public void click(String url, String actionId) {
			if (scanBundleResult != null &&
				scanBundleResult.scan != null &&
				scanBundleResult.scan.sessionId != null) {

				Log.d(TAG, "Send click with actionId: " + actionId);

				OnPrintClient.getInstance().getScanService()
						.click(scanBundleResult.scan.sessionId, actionId)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(responseBody -> {}, this::logClickError);
			}
		}

		private void logClickError(Throwable error) {
			Log.e(TAG, error.getMessage(), error);
		}
	}


	///////////////////////////////////////////////////
	// Sharing utilities

	private void shareUrl(String url) {
		// A plain-text ACTION_SEND intent wrapped in a chooser lets the user pick the app that
		// receives the address.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(intent, getString(R.string.share_url)));
		// The extension passed to Utility.getFileExt is the part of the url from its last dot to
		// the end.
		Log.d(TAG, "ext=" + Utility.getFileExt(url.substring(url.lastIndexOf("."), url.length())));
	}
}

/*
 * Lists the user's scans, newest first: from the app API when the user is logged in (local scans
 * are pushed there and deleted by ScanManager), else from the local Cupboard database. With the
 * showEnrichment extra only enrichments are listed. Tapping a barcode scan replays it in a
 * BarCodeWebViewFragment in read mode, added over the list; closing it finishes this list, as the
 * fragment then starts a fresh one.
 */
package com.evrenor.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.evrenor.android.R;
import com.evrenor.android.adapters.ScansListAdapter;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.dialogs.EvreNorDialog;
import com.evrenor.android.fragments.BarCodeWebViewFragment;
import com.evrenor.android.models.Scan;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Device;
import com.evrenor.android.utils.Preferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.nl2312.rxcupboard.RxCupboard;

import rx.Observable;

public class ScanListActivity extends EvreNorActivity implements BarCodeWebViewFragment.EnrichmentWebViewListener {

    private static final String TAG = "ScanListActivity";
    /**
     * Intent extra that, when true, lists only the enrichments the user sent.
     */
    private static final String EXTRA_SHOW_ENRICHMENT = "showEnrichment";

    private final List<Scan> scans = new ArrayList<>();
    private ScansListAdapter adapter;
    private RecyclerView scansRecycler;
    private View emptyText;
    private boolean showEnrichment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);
        setupToolbar(true);

        showEnrichment = getIntent().getBooleanExtra(EXTRA_SHOW_ENRICHMENT, false);
        setTitle(showEnrichment ? R.string.title_enrichments : R.string.title_scans);

        scansRecycler = (RecyclerView) findViewById(R.id.scans_recycler);
        emptyText = findViewById(R.id.empty_text);

        adapter = new ScansListAdapter(scans);
        scansRecycler.setLayoutManager(new LinearLayoutManager(this));
        scansRecycler.setAdapter(adapter);
        // The adapter has no click hook: each row gets its listener when it is attached, and the
        // tapped scan is found from the row's adapter position.
        scansRecycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onScanClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });

        emptyText.setVisibility(View.GONE);
        loadScans();
    }

    private void loadScans() {
        Observable<List<Scan>> source;
        if (Preferences.from(this).isLogged()) {
            source = EvreNorClient.getInstance().getScanService().list();
        } else {
            source = RxCupboard.withDefault(CupboardDBHelper.getConnection(this))
                    .query(Scan.class)
                    .toList();
        }

        source.flatMap(Observable::from)
                .filter(scan -> !showEnrichment || scan.isEnrichment)
                // Newest first; scans without a creation date go last.
                .toSortedList((first, second) -> compareDates(second.creationDate, first.creationDate))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe(this::showScans, this::onLoadError);
    }

    private static int compareDates(Date first, Date second) {
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareTo(second);
    }

    private void showScans(List<Scan> loadedScans) {
        Log.d(TAG, "showScans: " + loadedScans.size() + " scans");
        scans.clear();
        scans.addAll(loadedScans);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(scans.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onLoadError(Throwable throwable) {
        showScans(new ArrayList<>());
        // Offline failures only leave the empty list.
        if (!Device.isOnline(this)) {
            return;
        }
        Log.e(TAG, "loadScans:", throwable);
        new EvreNorDialog(this, getString(R.string.error_title), getString(R.string.error_internal)).show();
    }

    private final View.OnClickListener onScanClick = (View view) -> {
        int position = scansRecycler.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position >= scans.size()) {
            return;
        }
        Scan scan = scans.get(position);
        // Only barcode scans can be replayed: their enrichment page is served by barcode code.
        if (scan.onPrintId != null && scan.onPrintId.endsWith(BarCodeWebViewFragment.BD_TAG)) {
            String code = scan.onPrintId.substring(0, scan.onPrintId.length() - BarCodeWebViewFragment.BD_TAG.length());
            openBarCodeWebViewFragment(code, scan);
        }
    };

    private void openBarCodeWebViewFragment(String code, Scan scan) {
        // Same URL form as MainActivity.openBarCodeWebViewFragment: "en_US" is sent as "en-US".
        String url = getString(R.string.enrichment_barcode_host) + "/api/enrichment/" + code + "/barcode/"
                + "?languageCode=" + getResources().getConfiguration().locale.toString().replace("_", "-");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                R.anim.slide_in_up, R.anim.slide_out_down);
        fragmentTransaction.add(R.id.content_frame, BarCodeWebViewFragment.newInstance(url, true, scan));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClosingFragment() {
        finish();
    }
}

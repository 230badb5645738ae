/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions, RxJava 1 flavour), which is
 * not served. Written from the app's callers: new RxPermissions(Activity) and request(String...).
 * Checks each permission with ContextCompat.checkSelfPermission; when one is missing, asks for the
 * missing ones through a headless android.app.Fragment added to the activity, whose
 * onRequestPermissionsResult emits true only when every permission was granted.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxPermissions {

    private static final String TAG = "RxPermissions";
    private static final String FRAGMENT_TAG = "RxPermissionsFragment";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Emits once, true when every permission is granted (at once when they all already are), then
     * completes. Subscribe on the main thread: a request goes through the activity's fragments.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return Observable.just(true);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before runtime permissions, what the manifest does not grant cannot be asked for.
                return Observable.just(false);
            }
            Log.i(TAG, "requesting " + missing);
            return getFragment().request(missing.toArray(new String[0]));
        });
    }

    private PermissionsFragment getFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
            // The fragment must be attached before it can request permissions.
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    /** Headless fragment that asks the system for permissions and hands back the answers. */
    public static class PermissionsFragment extends Fragment {

        private final SparseArray<AsyncSubject<Boolean>> pending = new SparseArray<>();
        private int nextRequestCode = 1;

        public PermissionsFragment() {
            setRetainInstance(true);
        }

        Observable<Boolean> request(String[] permissions) {
            int requestCode = nextRequestCode;
            nextRequestCode = nextRequestCode % 255 + 1;
            AsyncSubject<Boolean> subject = AsyncSubject.create();
            pending.put(requestCode, subject);
            requestPermissions(permissions, requestCode);
            return subject;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            AsyncSubject<Boolean> subject = pending.get(requestCode);
            if (subject == null) {
                Log.w(TAG, "no pending request for code " + requestCode);
                return;
            }
            pending.remove(requestCode);
            // An empty answer means the request was interrupted: nothing was granted.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            Log.i(TAG, "request " + requestCode + " granted: " + allGranted);
            subject.onNext(allGranted);
            subject.onCompleted();
        }
    }
}

/*
 * Creates, uploads and looks up product scans. A new scan's picture is saved to internal storage.
 * For a logged-in user the scan is uploaded at once: the picture goes to S3 through
 * AmazonS3Manager, then the scan record is created with the picture's public URL. For a logged-out
 * user the scan is stored through Utility.add_scan and sent later by pushLocalScansToServer.
 * scanImage and getScan query the scan service of OnPrintClient, and getScanBundleResult pairs a
 * scan result with the S3 metadata stored for an identifier.
 */
package com.evrenor.android.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.evrenor.android.R;
import com.evrenor.android.activities.MainActivity;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.models.OnprintScanInfo;
import com.evrenor.android.models.Scan;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.models.ScanResult;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.network.OnPrintClient;
import com.evrenor.android.utils.Device;
import com.evrenor.android.utils.ImageTools;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import nl.nl2312.rxcupboard.RxCupboard;
import nl.nl2312.rxcupboard.RxDatabase;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ScanManager {

    /**
     * Marks a scan the service could not identify. The no-argument constructor also increments
     * MainActivity.session_not_enriched; the message constructor does not.
     */
    public static class ScanUnknownException extends Exception {
        public ScanUnknownException() {
            MainActivity.session_not_enriched++;
        }

        public ScanUnknownException(String message) {
            super(message);
        }
    }

    /**
     * Uploads the scan's local picture under a random .jpg name, deletes the local file, points
     * thumbnailUrl at the public URL, then creates the scan on the account and emits the same, now
     * updated, scan object. A transfer that ends in any state other than COMPLETED becomes an
     * error.
     */
    public static Observable<Scan> uploadScanObservable(Scan scan) {
        // A barcode scan without a product picture shows the bundled barcode picture, which is in
        // the app's assets and not a file to upload: that scan is created on the account as it is.
        if (scan.thumbnailUrl.startsWith("/android_asset/")) {
            return EvreNorClient.getInstance().getScanService().create(scan).map(body -> scan);
        }
        String fileName = Utility.generateRandomID() + ".jpg";

        return AmazonS3Manager.getInstance()
                .uploadFile(fileName, new File(scan.thumbnailUrl))
                .flatMap(transferState -> {
                    if (transferState == TransferState.COMPLETED) {
                        // A failed delete is only logged; the upload still counts as done.
                        if (!Utility.removeFileFromInternalStorage(scan.thumbnailUrl)) {
                            Log.w("ScanManager", "uploadScanObservable: file '" + scan.thumbnailUrl + "' was not deleted");
                        }
                        // The new URL is usersDataUrl plus the random name, for example prefix +
                        // 'k3f.jpg', which matches the key uploadFile wrote.
                        scan.thumbnailUrl = AmazonS3Manager.getInstance().getUsersDataUrl() + fileName;
                        return EvreNorClient.getInstance().getScanService().create(scan).subscribeOn(Schedulers.io());
                    }
                    return Observable.error(new Throwable("Transfer not completed!"));
                })
                .flatMap(objectResponse -> Observable.just(scan));
    }

    /**
     * Builds a scan from the scan info and the last known location, leaving the coordinates unset
     * when there is no location. It saves the bitmap to internal storage as the thumbnail, then
     * uploads the scan when the user is logged in or stores it locally otherwise. A null bitmap or
     * a failed save gives an error Observable.
     */
    public static Observable<Scan> createNewScanAsync(Context ctx, OnprintScanInfo onPrintScanResult, Bitmap bitmap) {
        Location location = Device.getLastKnownLocation(ctx);

        Scan scan = new Scan();
        scan.creationDate = new Date();
        scan.brandName = onPrintScanResult.brandName;
        scan.productLabel = onPrintScanResult.productLabel;
        scan.onPrintId = onPrintScanResult.onprintId;
        scan.isEnrichment = false;
        scan.sessionId = onPrintScanResult.sessionId;

        if (location != null) {
            scan.longitude = location.getLongitude();
            scan.latitude = location.getLatitude();
        }

        if (bitmap == null) {
            return Observable.error(new Throwable("Bitmap could not be null"));
        }

        String url = Utility.saveBitmapToInternalStorage(ctx, bitmap);
        if (url != null) {
            scan.thumbnailUrl = url;
        } else {
            return Observable.error(new Throwable("Could not save image"));
        }

        if (Preferences.from(ctx).isLogged()) {
            return uploadScanObservable(scan);
        }

        Utility.add_scan(scan);

        return Observable.just(scan);
    }

    /**
     * Does nothing when the user is logged out. Uploads every locally stored scan and deletes each
     * one from the database only after its own upload succeeds, so unsent scans stay for a later
     * call. The first error ends the stream, and it is logged only when the device is online.
     */
    public static void pushLocalScansToServer(final Context ctx) {
        if (!Preferences.from(ctx).isLogged()) {
            return;
        }

        Log.d("ScanManager", "pushLocalScansToServer: start pushing scans to server");

        final RxDatabase db = RxCupboard.withDefault(CupboardDBHelper.getConnection(ctx));
        db.query(Scan.class)
        .flatMap(scan -> uploadScanObservable(scan)
            .doOnNext(saved -> {
                Log.d("ScanManager", "pushLocalScansToServer: removing scan " + scan._id + " from database");
                if (db.delete(Scan.class, scan._id)) {
                    Log.d("ScanManager", "pushLocalScansToServer: scan " + scan._id + " removed");
                }
            })
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(scan -> {},
                error -> {
                    if (!Device.isOnline(ctx)) {
                        return;
                    }

                    Log.e("ScanManager", "pushLocalScansToServer: exception", error);
                });
    }

    /**
     * Scales the bitmap to SENT_IMAGE_SIZE, converts it to grayscale and writes it as JPEG to a
     * fixed file in the files directory, which each call overwrites. It then posts that file to
     * the scan service together with the device locale. A result with no id becomes
     * ScanUnknownException, and a null ctx falls back to MainActivity's instance.
     */
    public static Observable<ScanResult> scanImage(Context ctx, Bitmap bitmap) {
        if (ctx == null) {
            ctx = MainActivity.get_ma();
        }

        bitmap = ImageTools.scaleBitmap(bitmap, BarCodeFragment.SENT_IMAGE_SIZE);

        bitmap = ImageTools.toGrayScale(bitmap);

        File bitmapFile;
        try {
            bitmapFile	= new File(ctx.getFilesDir().getPath(), "onprint_image_scan.jpg");
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, BarCodeFragment.IMAGE_COMPRESSION_PERCENT, bytes);

            try (FileOutputStream fos = new FileOutputStream(bitmapFile)) {
                fos.write(bytes.toByteArray());
                fos.flush();
            }
        } catch (IOException e) {
            Toast.makeText(ctx, ctx.getText(R.string.error_internal), Toast.LENGTH_SHORT).show();
            return Observable.error(e);
        }

        // Recycled once its bytes are on disk; nothing below reads the bitmap again.
        bitmap.recycle();

        // The locale is sent with hyphens, so en_US becomes {"Language":"en-US"}.
        MultipartBody.Part language = MultipartBody.Part.createFormData("query", "{\"Language\":\"" + Locale.getDefault().toString().replace("_", "-") + "\"}");
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", bitmapFile.getName(), RequestBody.create(MediaType.parse("image/jpeg"), bitmapFile));

        return OnPrintClient.getInstance().getScanService().scan(language, body)
                .flatMap(scanResult -> {
                    if (scanResult == null || scanResult.id == null) {
                        return Observable.error(new ScanUnknownException());
                    }
                    return Observable.just(scanResult);
                });
    }

    public static Observable<ScanResult> getScan(String scanId) {
        // Only the part before the first underscore is sent, so 'abc_2' queries 'abc'.
        if (scanId.contains("_")) {
            scanId = scanId.split("_")[0];
        }
        
        return OnPrintClient.getInstance().getScanService().getScan(scanId, Locale.getDefault().toString().replace("_", "-"));
    }

    /**
     * Fails at once and counts session_failed when the scan result cannot build an
     * OnprintScanInfo. Otherwise it counts session_flashs and attaches the S3 metadata for
     * identifier; a metadata download error is swallowed and gives a bundle with null s3MetaData.
     */
    public static Observable<ScanBundleResult> getScanBundleResult(ScanResult scanResult, String identifier) {
        ScanBundleResult scanBundleResult = new ScanBundleResult();
        try {
            scanBundleResult.onprintScanInfo = new OnprintScanInfo(scanResult);
        } catch (IllegalArgumentException e) {
            MainActivity.session_failed++;
            return Observable.error(e);
        }
        MainActivity.session_flashs++;
        return AmazonS3Manager.getInstance().getMetaDataOnS3(identifier)
                .onErrorResumeNext(error -> {
                    return Observable.just(null);
                })
                .flatMap(s3MetaData -> {
                    scanBundleResult.s3MetaData = s3MetaData;
                    return Observable.just(scanBundleResult);
                });
    }

}

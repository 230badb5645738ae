/*
 * Wraps an S3 client and its TransferUtility in one shared instance that moves users' files
 * between local storage and one bucket under a fixed key prefix. Each transfer is returned as an
 * rx Observable. init must run before anything else: it builds the client against a configured
 * endpoint with path-style addressing, so an object's URL is endpoint/bucket/key. The upload
 * helpers write images, vCards and metadata JSON to temp files in the cache and hand them to
 * uploadFile. uploadData starts every media upload for one identifier, fills in the metadata's
 * URLs, waits for all transfers to finish, then uploads record.json.
 */
package com.evrenor.android.managers;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.google.gson.Gson;
import com.evrenor.android.R;
import com.evrenor.android.models.S3MetaData;
import com.evrenor.android.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;

public class AmazonS3Manager {

    private static final String TAG = "AmazonS3Manager";

    private BasicAWSCredentials awsCredentials;
    /**
     * Set only by init. getInstance throws until it is set, and each init call replaces it with a
     * new object.
     */
    private static AmazonS3Manager instance;
    private AmazonS3 s3;
    private TransferUtility transferUtility;
    private Application application;

    /**
     * Never returns null: it throws IllegalStateException when init has not run.
     */
    public static AmazonS3Manager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must call init before try to getInstance()");
        }
        return instance;
    }

    private static final String BUCKET = "ezee6b981b5b164641dc86636b7d3611adb9";
    private static final String USERS_DATA = "EvreNor/UsersData/";
    /**
     * Built in init as endpoint/bucket/prefix. With path-style access, appending a key below
     * USERS_DATA to it gives that object's URL.
     */
    private String usersDataUrl;

    /**
     * Replaces any earlier instance and reads the credentials and endpoint from string resources.
     * It must run before getInstance.
     */
    public static void init(Application application) {
        instance = new AmazonS3Manager();
        instance.application = application;
        instance.awsCredentials = new BasicAWSCredentials(application.getString(R.string.s3_access_key),
                application.getString(R.string.s3_secret_key));
        String endpoint = application.getString(R.string.s3_endpoint);
        instance.usersDataUrl = endpoint + "/" + BUCKET + "/" + USERS_DATA;
        instance.s3 = new AmazonS3Client(instance.awsCredentials);
        instance.s3.setEndpoint(endpoint);
        // Path-style access puts the bucket in the URL path instead of the host name, which
        // matches the usersDataUrl layout built above.
        instance.s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        // Registers the network-loss handler with the application before TransferUtility is
        // created, so transfers can be paused and resumed when connectivity changes.
        TransferNetworkLossHandler.getInstance(application);
        instance.transferUtility = new TransferUtility(instance.s3, application);
    }

    /**
     * Public URL prefix of the users' data: the URL of a file uploaded as fileName is this plus fileName.
     */
    public String getUsersDataUrl() {
        return usersDataUrl;
    }

    /**
     * Keys are prefixed with USERS_DATA, so fileName 'abc/record.json' is read from key USERS_DATA
     * + 'abc/record.json' into file. The transfer starts when this method is called, not when
     * someone subscribes; the returned Observable only reports how it ends.
     */
    public Observable<TransferState> downloadFile(String fileName, File file) {
        String bucketFileName = USERS_DATA + fileName;
        Log.d(TAG, "downloadFile - Downloading " + bucketFileName);
        TransferObserver transferObserver = transferUtility.download(BUCKET, bucketFileName, file);
        return observableTransferListenerWrapper(transferObserver);
    }

    /**
     * Uses the same key scheme as downloadFile. The upload starts immediately, and the returned
     * Observable emits COMPLETED once or emits an error.
     */
    public Observable<TransferState> uploadFile(String fileName, File file) {
        String bucketFileName = USERS_DATA + fileName;
        Log.d(TAG, "uploadFile - Uploading " + bucketFileName);
        TransferObserver transferObserver = transferUtility.upload(BUCKET, bucketFileName, file);
        return observableTransferListenerWrapper(transferObserver);
    }

    /**
     * Downloads identifier/record.json into a new cache temp file and parses it with Gson after
     * the transfer completes. If the temp file cannot be created, the IOException comes back as an
     * error Observable instead of being thrown.
     */
    public Observable<S3MetaData> getMetaDataOnS3(String identifier) {
        try {
            File tempFile = File.createTempFile("record", ".json", application.getCacheDir());

            return downloadFile(identifier + "/record.json", tempFile)
                    .map(transferState -> {
                        // The map runs only after COMPLETED, so the file is fully written at this
                        // point. A missing or zero-length file yields null and is not parsed.
                        if (tempFile.exists() && tempFile.length() > 0) {
                            S3MetaData s3MetaData = getMetaDataFromFile(tempFile);
                            Log.d(TAG, "getMetaDataOnS3 - Meta downloaded: " + s3MetaData);

                            return s3MetaData;
                        }
                        return null;
                    });
        } catch (IOException e) {
            Log.e(TAG, "getMetaDataOnS3 - Exception:", e);
            return Observable.error(e);
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 in memory, writes it to a cache temp file and
     * uploads it as identifier/image.jpeg, the same key uploadData puts into imageUrl.
     */
    public Observable<TransferState> uploadImage(String identifier, Bitmap bitmap) {
        ByteArrayOutputStream bitmapOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bitmapOutputStream);
        byte[] byteArray = bitmapOutputStream.toByteArray();

        try {
            File tempFile = File.createTempFile("image", ".jpeg", application.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(byteArray);
            fos.close();

            return uploadFile(identifier + "/image.jpeg", tempFile);
        } catch (IOException error) {
            return Observable.error(error);
        }
    }

    /**
     * The key keeps the file's own name: a video at /x/clip.mp4 for identifier 'a1' goes to
     * a1/clip.mp4. uploadData builds videoUrl from the same name.
     */
    public Observable<TransferState> uploadVideo(String identifier, File videoFile) {
        return uploadFile(identifier + "/" + videoFile.getName(), videoFile);
    }

    public Observable<TransferState> uploadAudio(String identifier, File audioFile) {
        return uploadFile(identifier + "/" + audioFile.getName(), audioFile);
    }

    /**
     * Spaces in the name become underscores, so 'my doc.pdf' is stored as identifier/my_doc.pdf.
     * uploadData applies the same replace to pdfUrl so the URL matches the key.
     */
    public Observable<TransferState> uploadPdf(String identifier, File pdfFile) {
        return uploadFile(identifier + "/" + pdfFile.getName().replace(" ", "_"), pdfFile);
    }

    /**
     * Reads the contact's vCard text through Utility.getVCardData and returns an error Observable
     * when that text is null. Otherwise it writes the text to a cache temp file and uploads it
     * under the fixed name vcard_tmp.vcf, the name uploadData also uses for vCardUrl.
     */
    public Observable<TransferState> uploadVCard(String identifier, Uri uri) {
        String vCardData = Utility.getVCardData(application, uri);
        if (vCardData == null) {
            return Observable.error(new Throwable("Could not get vCard: " + uri));
        }

        try {
            File tempFile = File.createTempFile("vcard_tmp", ".vcf", application.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(vCardData.getBytes());
            fos.close();

            return uploadFile(identifier + "/vcard_tmp.vcf", tempFile);
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(e);
        }
    }

    /**
     * Serializes the metadata with Gson, writes it as UTF-8 JSON and uploads it as
     * identifier/record.json, the key getMetaDataOnS3 reads back.
     */
    public Observable<TransferState> uploadMetaData(String identifier, S3MetaData s3MetaData) {
        Log.d(TAG, "Prepare upload for meta data");
        try {
            File tempFile = File.createTempFile("record", ".json", application.getCacheDir());
            String json = new Gson().toJson(s3MetaData);
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(json.getBytes("UTF-8"));
            fos.close();

            return uploadFile(identifier + "/record.json", tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            return Observable.error(e);
        }
    }

    /**
     * Changes the given metadata in place. It sets title, text and url; for each media argument it
     * either starts that upload and records the public URL and extension, or clears those fields
     * when the argument is null. The returned Observable merges the uploads, waits for all of
     * them, then uploads record.json and emits that upload's state. If any upload fails, the whole
     * chain errors and record.json is not sent.
     */
    public Observable<TransferState> uploadData(String identifier, String title, String text, Bitmap bitmap, Uri videoUri, Uri audioUri, String url, Uri pdfUri, Uri vCardUri, S3MetaData s3MetaData) {
        s3MetaData.title = title;
        s3MetaData.text = text;

        List<Observable<TransferState>> observables = new ArrayList<>();

        if (bitmap != null) {
            observables.add(uploadImage(identifier, bitmap));
            s3MetaData.imageUrl = usersDataUrl + identifier + "/image.jpeg";
        } else {
            s3MetaData.imageUrl = null;
        }

        if (videoUri != null) {
            // An http(s) URI points at media that is already hosted, so nothing is uploaded and
            // the existing videoUrl and videoExt stay as they were. A URI with no scheme or any
            // other scheme is resolved to a local path.
            if (videoUri.getScheme() == null || !videoUri.getScheme().startsWith("http")) {
                String videoPath = Utility.getPath(application, videoUri);
                // If the path cannot be resolved, the video is skipped and the earlier fields are
                // kept.
                if (videoPath != null) {
                    File videoFile = new File(videoPath);
                    observables.add(uploadVideo(identifier, videoFile));
                    s3MetaData.videoUrl = usersDataUrl + identifier + "/" + videoFile.getName();
                    s3MetaData.videoExt = Utility.getFileExt(videoPath);
                }
            }
        } else {
            s3MetaData.videoUrl = null;
            s3MetaData.videoExt = null;
        }

        if (audioUri != null) {
            if (audioUri.getScheme() == null || !audioUri.getScheme().startsWith("http")) {
                String audioPath = Utility.getPath(application, audioUri);
                if (audioPath != null) {
                    File audioFile = new File(audioPath);
                    observables.add(uploadAudio(identifier, audioFile));
                    s3MetaData.audioUrl = usersDataUrl + identifier + "/" + audioFile.getName();
                    s3MetaData.audioExt = Utility.getFileExt(audioPath);
                }
            }
        } else {
            s3MetaData.audioUrl = null;
            s3MetaData.audioExt = null;
        }

        if (pdfUri != null) {
            if (pdfUri.getScheme() == null || !pdfUri.getScheme().startsWith("http")) {
                String pdfPath = Utility.getPath(application, pdfUri);
                if (pdfPath != null) {
                    File pdfFile = new File(pdfPath);
                    observables.add(uploadPdf(identifier, pdfFile));
                    s3MetaData.pdfUrl = usersDataUrl + identifier + "/" + pdfFile.getName().replace(" ", "_");
                    s3MetaData.pdfExt = Utility.getFileExt(pdfPath);
                }
            }
        } else {
            s3MetaData.pdfUrl = null;
            s3MetaData.pdfExt = null;
        }

        // The vCard is not resolved to a path, because uploadVCard reads it through the URI; its
        // extension is always vcf.
        if (vCardUri != null) {
            if (vCardUri.getScheme() == null || !vCardUri.getScheme().startsWith("http")) {
                observables.add(uploadVCard(identifier, vCardUri));
                s3MetaData.vCardUrl = usersDataUrl + identifier + "/vcard_tmp.vcf";
                s3MetaData.vCardExt = "vcf";
            }
        } else {
            s3MetaData.vCardUrl = null;
            s3MetaData.vCardExt = null;
        }

        s3MetaData.url = url;

        Log.d(TAG, "Start processing " + observables.size() + " observables");

        // merge subscribes to all uploads together. toList emits once after every upload
        // completes, and also when the list is empty, so record.json is still uploaded when no
        // media is given.
        return Observable
                .merge(observables)
                .toList()
                .flatMap(transferStates -> uploadMetaData(identifier, s3MetaData));
    }

    /**
     * Emits COMPLETED and then completes, or emits an error. The AtomicBoolean lets only the first
     * ending reach the subscriber, since both the listener and the checks below can report the
     * end. Progress updates and other states are ignored.
     */
    public Observable<TransferState> observableTransferListenerWrapper(TransferObserver transferObserver) {
        return Observable.create(new Observable.OnSubscribe<TransferState>() {
            @Override
            public void call(final Subscriber<? super TransferState> subscriber) {
                final AtomicBoolean ended = new AtomicBoolean();
                TransferListener listener = new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED && ended.compareAndSet(false, true)) {
                            subscriber.onNext(state);
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long nBytesCurrent, long nBytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        if (ended.compareAndSet(false, true)) {
                            subscriber.onError(ex);
                        }
                    }
                };

                Log.d(TAG, "Start transfer : " + transferObserver.getAbsoluteFilePath());
                transferObserver.setTransferListener(listener);
                // The transfer started before this subscription and may have ended already, which no
                // listener hears of: a completed transfer is gone from the transfer database.
                TransferObserver stored = transferUtility.getTransferById(transferObserver.getId());
                if (stored == null) {
                    listener.onStateChanged(transferObserver.getId(), TransferState.COMPLETED);
                } else if (stored.getState() == TransferState.FAILED) {
                    listener.onError(stored.getId(), new IOException("transfer " + stored.getId() + " failed"));
                }
            }
        });
    }

    /**
     * Returns null when the file cannot be opened or read. try-with-resources closes the reader on
     * both paths.
     */
    private static S3MetaData getMetaDataFromFile(File file) {
        Gson gson = new Gson();
        try (FileReader reader = new FileReader(file)) {
            return gson.fromJson(reader, S3MetaData.class);
        } catch (IOException e) {
        }
        return null;
    }
}

package com.evrenor.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Patterns;

import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.models.Scan;
import com.facebook.FacebookSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class Utility {

    private static final String TAG = "Utility";

    private static final int JPEG_QUALITY = 90;

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Stores the scan in the local database (the scan gets its _id).
     */
    public static void add_scan(Scan scan) {
        SQLiteDatabase db = CupboardDBHelper.getConnection(FacebookSdk.getApplicationContext());
        long id = cupboard().withDatabase(db).put(scan);
        Log.d(TAG, "add_scan: scan " + id + " stored locally");
    }

    /**
     * Writes the bitmap as a new JPEG file in the app's files directory.
     *
     * @return the file's absolute path, or null when it could not be written
     */
    public static String saveBitmapToInternalStorage(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), generateRandomID() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos)) {
                Log.e(TAG, "saveBitmapToInternalStorage: compression failed");
                file.delete();
                return null;
            }
            fos.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToInternalStorage: could not write " + file, e);
            file.delete();
            return null;
        }
    }

    public static boolean removeFileFromInternalStorage(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * A random alphanumeric identifier (never contains '_', which separates ids).
     */
    public static String generateRandomID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The extension of a file name, path or URL (".mp4" too), without the dot and in lower case;
     * null when there is none.
     */
    public static String getFileExt(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/') || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The file path behind a uri: the path of a file uri (or of a bare path), the MediaStore DATA
     * column of a content uri, else a copy of the content in the cache under the provider's display
     * name (documents providers have no DATA); null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String path = index >= 0 ? cursor.getString(index) : null;
                    if (path != null) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "getPath: could not query " + uri, e);
            }
            return copyToCache(context, uri);
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "copyToCache: no display name for " + uri, e);
        }
        File file = new File(context.getCacheDir(), new File(name != null ? name : uri.getLastPathSegment()).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copyToCache: could not copy " + uri, e);
            return null;
        }
    }

    /**
     * The content of the uri (a vCard) as text, or null when it can't be read.
     */
    public static String getVCardData(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "getVCardData: could not read " + uri, e);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * A duration in milliseconds as "m:ss".
     */
    public static String durationToString(Context context, int millis) {
        int totalSeconds = Math.max(0, millis) / 1000;
        Locale locale = context.getResources().getConfiguration().locale;
        return String.format(locale, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}

/*
 * Lets the user pick an image from a system chooser and hands it to MainActivity's barcode
 * fragment for analysis. onCreate asks for external storage read access and opens the chooser at
 * once if access is already held; otherwise onRequestPermissionsResult opens it once the user
 * allows. onActivityResult resolves the picked Uri to a file path through getpath, decodes and
 * scales the image, and then drives the MainActivity obtained from MainActivity.get_ma() to show
 * and treat the bitmap. Success and most failures end with a back press out of this activity, with
 * a toast on failure.
 */
package com.evrenor.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.RatingEvent;
import com.evrenor.android.R;
import com.evrenor.android.dialogs.BcErrorDialog;
import com.evrenor.android.fragments.BarCodeFragment;
import com.evrenor.android.utils.ImageTools;

import java.io.FileNotFoundException;

/**
 * Designed to open the explorer to get a picture with the purpose of analyzing
 * it to find the code on the picture.
 */
public class ImportActivity extends Activity {
    /// Tag for the log
    private final String TAG = "ImportActivity";

    /// Id related to the import of Images on an activity
    public static final int PICK_IMAGE = 1;

    /// Reference of the main activity
    private MainActivity mainActivity;

    /// Pseudo reference of this activity
    private Activity activity;

    /// Context
    private Context context;

    /**
     * Set by the first launch_file_explorer call, so the chooser opens at most once per activity
     * instance.
     */
    private boolean explorer_mode = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = MainActivity.get_ma();
        activity = this;
        context = getApplicationContext();

        // The request is made even when access is already held. Its result callback then fires as
        // well, which is why launch_file_explorer ignores repeat calls.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_IMAGE);
        if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
             this.launch_file_explorer();
        //else handled in the requestpermission result

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is logged and leaves this activity without a toast.
        if (resultCode != RESULT_OK) {
            Log.e(TAG, "Bad picking: " + resultCode + ":" + requestCode);
            super.onBackPressed();
        } else if (requestCode != PICK_IMAGE) {
            Log.e("Imp", "Unkown error " + resultCode + ":" + requestCode);
            Toast.makeText(context, context.getText(R.string.dialog_bc_error_content), Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        } else {
            // A missing result intent only shows a toast and stays on this activity.
            if (null == data) {
                Toast.makeText(context, context.getText(R.string.dialog_bc_error_content), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
               Uri uri = data.getData();
                Log.i(TAG, "uri path: " + uri.getPath());
                Log.i(TAG, "uri string: " + uri.toString());
                if (uri == null)
                    throw new NullPointerException();
                // decodeFile needs a path on disk, so the content Uri is first turned into one.
                String path = getpath(uri);
                Bitmap thumbnail = ImageTools.scaleBitmap(BitmapFactory.decodeFile(path), BarCodeFragment.SENT_IMAGE_SIZE);
                // Thumbnails whose width is at least their height, landscape or square, are passed
                // through ImageTools.rotate before analysis.
                if (thumbnail.getWidth() >= thumbnail.getHeight()) {
                    thumbnail = ImageTools.rotate(thumbnail);
                }
                Toast.makeText(context, context.getText(R.string.import_load), Toast.LENGTH_SHORT).show();
                super.onBackPressed();
                mainActivity.closeDrawer();
                mainActivity.openBarcodeFragment(true);
                mainActivity.treat_bitmap(thumbnail);
                Answers.getInstance().logRating(new RatingEvent().putContentType("Import image"));

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, context.getText(R.string.dialog_bc_error_content), Toast.LENGTH_SHORT).show();
                super.onBackPressed();
                return;
            }
        }
    }

    private void popup(int error, int errorlog) {
        BcErrorDialog errorDialog = new BcErrorDialog(this, error, errorlog, activity);
        errorDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("Imp", "onreqperm");
        switch (requestCode) {
            case PICK_IMAGE: {
                // An empty grantResults array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.launch_file_explorer();
                } else {
                    Toast.makeText(this, context.getText(R.string.error_external_storage), Toast.LENGTH_SHORT).show();
                    super.onBackPressed();
                }
                break;
            }
        }
    }

    // *********************************************** Private functions

    /**
     * Launches the file explorer to select a picture
     */
    private void launch_file_explorer() {
        if (explorer_mode)
            return;
        explorer_mode = true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * Queries the media store's DATA column for the Uri and returns the first row's value.
     * Document-provider paths containing "/document/image:" are first rewritten: that prefix is 16
     * characters, so "/document/image:42" leaves "42". That remainder must be an integer, and it
     * is appended to the media-store images Uri.
     */
    private String getpath(Uri uri) throws Exception {
        String path;
        String[] cols = {MediaStore.Images.Media.DATA};
        if ((path = uri.getPath()).contains("/document/image:")) {
            path = path.substring(16);
            Log.i(TAG, "file -- number? : " + path);
            if (!BarCodeFragment.isInteger(path)) {
                Log.e(TAG, "file -- not integer exception : " + path);
                throw new FileNotFoundException();
            }
            path = "content://media/external/images/media/" + path;
            Log.i(TAG, "NEW file system path: " + path);
            uri = Uri.parse(path);
        }
        Cursor cursor = getContentResolver().query(uri, cols, null, null, null);
        try {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(cols[0]));
        } finally {
            cursor.close();
        }
        // A row with no DATA value is reported as FileNotFoundException, which sends
        // onActivityResult into its failure branch.
        if (null == path) {
            throw new FileNotFoundException();
        }
        return path;
    }
}

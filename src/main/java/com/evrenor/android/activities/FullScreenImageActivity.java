/*
 * Shows one image full screen on a black background, taken from the Uri in the launching intent's
 * EXTRA_IMAGE_URI extra, and closes when the image is tapped. Uris whose scheme begins with "http"
 * are loaded by Picasso and fitted to the display's pixel size. Any other Uri is opened through
 * the content resolver, decoded to a bitmap and rotated by the angle ImageTools reports for it.
 */
package com.evrenor.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrenor.android.utils.ImageTools;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;

/**
 * Used to view the image full screen
 */
public class FullScreenImageActivity extends Activity {

    /**
     * Key under which the caller puts the image's Uri as a Parcelable extra.
     */
    public static final String EXTRA_IMAGE_URI = "extraImageUri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri imageUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(view -> finish()); // Close the view when the image is clicked

        // startsWith("http") matches both http and https, and a Uri with no scheme goes to the
        // content-resolver branch.
        if (imageUri.getScheme() != null && imageUri.getScheme().startsWith("http")) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Resizing to the screen's width and height with centerInside keeps the aspect ratio
            // while fitting the whole image on screen.
            Picasso.with(this)
                    .load(imageUri)
                    .resize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                    .centerInside()
                    .into(imageView);
        } else {
            try {
                InputStream stream = getContentResolver().openInputStream(imageUri);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                imageView.setImageBitmap(bitmap);
                imageView.setRotation(ImageTools.getImageRotation(this, imageUri));
            } catch (IOException e) {
                Log.e("FullScreenImageActivity", "onCreate exception", e);
                finish();
                return;
            }
        }
        setContentView(imageView);
    }
}

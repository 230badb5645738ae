package com.evrenor.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evrenor.android.EvreNorApplication;
import com.evrenor.android.R;
import com.evrenor.android.db.CupboardDBHelper;
import com.evrenor.android.dialogs.AddDocumentsDialog;
import com.evrenor.android.dialogs.AddTextDialog;
import com.evrenor.android.dialogs.EvreNorDialog;
import com.evrenor.android.managers.AmazonS3Manager;
import com.evrenor.android.managers.ScanManager;
import com.evrenor.android.models.S3MetaData;
import com.evrenor.android.models.Scan;
import com.evrenor.android.models.ScanBundleResult;
import com.evrenor.android.network.EvreNorClient;
import com.evrenor.android.utils.Animations;
import com.evrenor.android.utils.ImageTools;
import com.evrenor.android.utils.Preferences;
import com.evrenor.android.utils.Utility;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.nl2312.rxcupboard.RxCupboard;
import nl.nl2312.rxcupboard.RxDatabase;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers itself as the error, completion and prepared listener on each MediaPlayer it creates
 * for audio, so playback state changes arrive in onError, onCompletion and onPrepared.
 */
public class EnrichmentActivity extends EvreNorActivity
        implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Log tag used by every Log call here except the permission failure in addOther, which logs
     * under "RxPermissions".
     */
    private final String TAG = EnrichmentActivity.class.getSimpleName();

    /**
     * Intent extra keys. onCreate throws an Error when EXTRA_ONPRINT_ID or EXTRA_MODE is absent.
     * EXTRA_IMAGE_FILE is optional and holds either an address starting with "http" or a local
     * file path.
     */
    public static final String EXTRA_ONPRINT_ID = "extraOnprintId";
    public static final String EXTRA_IMAGE_FILE = "extraImageFile";
    public static final String EXTRA_MODE = "extraMode";

    /**
     * Values for EXTRA_MODE. onCreate calls setEditMode, setGiftMode or setThankMode by this
     * value, and any other value leaves the validate button with no click listener.
     */
    public static final int MODE_EDIT = 0;
    public static final int MODE_GIFT = 1;
    public static final int MODE_THANK = 2;

    /**
     * Request codes dispatched in onActivityResult. This class starts requests only with
     * REQUEST_IMAGE, REQUEST_VIDEO, REQUEST_AUDIO and REQUEST_SEND_ENRICHMENT; for REQUEST_CONTACT
     * and REQUEST_PDF it only handles the results.
     */
    public static final int REQUEST_IMAGE = 0;
    public static final int REQUEST_VIDEO = 1;
    public static final int REQUEST_AUDIO = 2;
    public static final int REQUEST_SEND_ENRICHMENT = 3;
    public static final int REQUEST_CONTACT = 4;
    public static final int REQUEST_PDF = 5;

    /**
     * Section containers and the progress overlay. A result method makes its section VISIBLE once
     * it has content; gift mode hides all sections first.
     */
    private View progressBar;
    private View scrollview;
    private View buttonsLayout;
    private View textLayout;
    private View imageLayout;
    private View videoLayout;
    private View audioLayout;
    private View otherLayout;

    /**
     * Per-section remove buttons, shown only when the section has content and isReadOnly is false.
     */
    private View removeTextView;
    private View removeImageView;
    private View removeVideoView;
    private View removeAudioView;
    private View removeOtherView;

    private TextView contentTextView;
    private ImageView contentImageView;
    private View contentVideoView;
    /**
     * Two video surfaces. videoView plays ordinary URIs and videoWebView hosts an iframe for hosts
     * containing "youtube"; onRequestVideoResult shows exactly one of them.
     */
    private VideoView videoView;
    private WebView videoWebView;
    private View contentAudioView;
    /**
     * Audio controls. The play button toggles mediaPlayer, onPrepared sets the seek bar's maximum
     * to the duration in milliseconds, and progressionTimeRunnable moves the bar and the time
     * label.
     */
    private ImageView playButton;
    private AppCompatSeekBar timeSeekBar;
    private TextView timeTextView;
    private AppCompatButton exportContactButton;
    private PDFView pdfView;
    private WebView urlWebView;

    /**
     * Print id the enrichment is stored under. For a thank-you it is the gifted print's id, an
     * underscore and a random id, which is the pattern isShowingThanks tests.
     */
    private String currentOnprintId;

    /**
     * Current content of each section. hasEnriched tests these fields, using selectedImage rather
     * than imageUri, and uploadAndSaveEnrichment uploads them. A null Uri or an empty string means
     * the section is empty.
     */
    private String textTitle;
    private String textContent;
    private Uri imageUri;
    private Uri videoUri;
    private Uri audioUri;
    private Uri pdfUri;
    private Uri vCardUri;
    private String url;

    /**
     * Shared by videoView, which gets it in onRequestVideoResult, and by the scroll view's touch
     * listener, which hides it.
     */
    private MediaController mediaController;
    private AppCompatButton validateButton;
    /**
     * Created in onCreate on the main thread. With PROGRESS_INTERVAL at 500 ms,
     * progressionTimeRunnable refreshes the audio position twice a second while a clip plays.
     */
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private final long PROGRESS_INTERVAL = 500;
    /**
     * canPlayAudio turns true only in onPrepared and false whenever the player is stopped,
     * replaced or released, so the play button ignores taps until preparation ends. isPlayingAudio
     * is true from start until the next pause, stop or error.
     */
    private boolean canPlayAudio = false;
    private boolean isPlayingAudio = false;

    /**
     * Bitmap decoded from a local image. It is what gets uploaded as the image, and it is recycled
     * on removal or destroy. Remote images loaded through Picasso leave it null.
     */
    private Bitmap selectedImage;
    /**
     * A single instance, so addOther, onRequestContactResult and onRequestPDFResult all work with
     * the same dialog.
     */
    private AddDocumentsDialog addDocumentsDialog;

    /**
     * FileProvider Uri the camera is told to write into. It is kept so onActivityResult can use it
     * when an image result comes back with no data Uri.
     */
    private Uri cameraImageUri;
    private int mode;
    /**
     * Set only by setGiftMode. It keeps the remove buttons hidden and stops a tap on the text from
     * reopening the text dialog.
     */
    private boolean isReadOnly = false;
    /**
     * Bundle delivered by getScan, null until it arrives. uploadAndSaveEnrichment and the
     * gift-mode thank button both read it.
     */
    private ScanBundleResult scanBundleResult;
    /**
     * True when the loaded bundle has no s3MetaData. It decides whether uploads reuse the stored
     * metadata and whether saving in edit mode records a new Scan.
     */
    private boolean isNewCustomization;
    /**
     * Set once the email chooser is launched after a send, so onResume finishes the screen when
     * the user comes back.
     */
    private boolean closeActivity = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required. A missing one is treated as a programming error and crashes
        // with an Error rather than a recoverable exception.
        if (!getIntent().hasExtra(EXTRA_ONPRINT_ID)) {
            throw new Error("extraOnprintId is missing!");
        }

        if (!getIntent().hasExtra(EXTRA_MODE)) {
            throw new Error("extraMode is missing!");
        }

        this.currentOnprintId = getIntent().getStringExtra(EXTRA_ONPRINT_ID);

        // The MODE_EDIT default never applies, because the extra's presence was checked above.
        this.mode = getIntent().getIntExtra(EXTRA_MODE, MODE_EDIT);

        // Empty strings rather than null, so AddTextDialog and hasEnriched both start from the
        // empty case.
        textTitle = "";
        textContent = "";

        handler = new Handler();

        // The theme must be set before setContentView so the layout inflates with the translucent
        // status bar style.
        if (mode == MODE_GIFT) {
            this.setTheme(R.style.AppTheme_NoActionBar_WithStatusBarTranslucent);
        }

        setContentView(R.layout.activity_enrichment);

        setupToolbar(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon closes the screen without saving anything.
        toolbar.setNavigationOnClickListener(view -> finish());

        // In gift mode the toolbar has no title and a transparent background over the content.
        if (mode == MODE_GIFT && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        }

        buttonsLayout = findViewById(R.id.buttons_layout);

        contentImageView = (ImageView) findViewById(R.id.content_image);
        contentTextView = (TextView) findViewById(R.id.content_text);
        contentVideoView = findViewById(R.id.content_video);
        contentAudioView = findViewById(R.id.content_audio);

        exportContactButton = (AppCompatButton) findViewById(R.id.export_contact_button);
        pdfView = (PDFView) findViewById(R.id.pdfview);
        urlWebView = (WebView) findViewById(R.id.url_webview);

        removeTextView = findViewById(R.id.remove_text);
        removeImageView = findViewById(R.id.remove_image);
        removeVideoView = findViewById(R.id.remove_video);
        removeAudioView = findViewById(R.id.remove_audio);
        removeOtherView = findViewById(R.id.remove_other);

        videoView = (VideoView) findViewById(R.id.videoview);
        videoWebView = (WebView) findViewById(R.id.webview);
        playButton = (ImageView) findViewById(R.id.audio_controller_image);
        timeSeekBar = (AppCompatSeekBar) findViewById(R.id.time_seekbar);
        timeTextView = (TextView) findViewById(R.id.time_text);
        validateButton = (AppCompatButton) findViewById(R.id.validate_button);

        progressBar = findViewById(R.id.progressbar);
        scrollview = findViewById(R.id.scrollview);

        textLayout = findViewById(R.id.text_layout);
        imageLayout = findViewById(R.id.image_layout);
        videoLayout = findViewById(R.id.video_layout);
        audioLayout = findViewById(R.id.audio_layout);
        otherLayout = findViewById(R.id.other_main_layout);

        mediaController = new MediaController(this);


        Animations.fadeIn(progressBar);

        // Lets the text scroll on its own inside the outer scroll view. Touching the text asks the
        // parent not to intercept, and touching elsewhere hands interception back and hides a
        // visible media controller. Both listeners return false so normal touch handling
        // continues.
        contentTextView.setMovementMethod(new ScrollingMovementMethod());
        scrollview.setOnTouchListener((view, event) -> {
            contentTextView.getParent().requestDisallowInterceptTouchEvent(false);
            if (mediaController != null && mediaController.isShowing()) {
                mediaController.hide();
            }
            return false;
        });

        contentTextView.setOnTouchListener((view, event) -> {
            contentTextView.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // Pausing also stops the progress updates. Starting is ignored until onPrepared has set
        // canPlayAudio, and the first position update comes one PROGRESS_INTERVAL after start.
        playButton.setOnClickListener(view -> {
            if (isPlayingAudio) {
                mediaPlayer.pause();
                isPlayingAudio = false;
                handler.removeCallbacks(progressionTimeRunnable);
            } else {
                if (canPlayAudio) {
                    mediaPlayer.start();
                    isPlayingAudio = true;
                    handler.postDelayed(progressionTimeRunnable, PROGRESS_INTERVAL);
                }
            }
        });

        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The setProgress calls made by
                // progressionTimeRunnable fire this callback with fromUser false and must not be
                // sent back into the player.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The optional scan picture fills the background image. A value starting with "http" is
        // loaded as an address and anything else as a local file, resized to the screen's pixel
        // size, for example 1080 by 1920.
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_FILE);
        if (imageUrl != null) {
            RequestCreator requestCreator;
            if (imageUrl.startsWith("http")) {
                requestCreator = Picasso.with(this).load(imageUrl);
            } else {
                requestCreator = Picasso.with(this).load(new File(imageUrl));
            }
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            requestCreator.resize(metrics.widthPixels, metrics.heightPixels)
                    .into((ImageView) findViewById(R.id.scan_image));
        }

        getScan();

        // Each mode configures the validate button. Gift mode also hides every add control and
        // section.
        if (mode == MODE_EDIT) {
            setEditMode();
        } else if (mode == MODE_GIFT) {
            setGiftMode();
        } else if (mode == MODE_THANK) {
            setThankMode();
        }

        // Opens whatever imageUri currently holds in the full-screen viewer.
        contentImageView.setOnClickListener(view -> {
            Intent intent = new Intent(EnrichmentActivity.this, FullScreenImageActivity.class);
            intent.putExtra("extraImageUri", imageUri);
            startActivity(intent);
        });

        // The video web view runs JavaScript and keeps navigation inside itself, because
        // shouldOverrideUrlLoading loads each new URL into the same view. Wide viewport plus
        // overview mode fits the page to the view's width.
        videoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        videoWebView.getSettings().setJavaScriptEnabled(true);
        videoWebView.getSettings().setLoadWithOverviewMode(true);
        videoWebView.getSettings().setUseWideViewPort(true);
        videoWebView.setWebChromeClient(new WebChromeClient());
        videoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        addDocumentsDialog = new AddDocumentsDialog(EnrichmentActivity.this);

        // Hands the contact card Uri to any app that handles ACTION_VIEW, and does nothing until a
        // contact card is set.
        exportContactButton.setOnClickListener(view -> {
            if (vCardUri != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, vCardUri));
            }
        });

        // Same settings as the video web view, used to show the enrichment's link.
        urlWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        urlWebView.getSettings().setJavaScriptEnabled(true);
        urlWebView.getSettings().setLoadWithOverviewMode(true);
        urlWebView.getSettings().setUseWideViewPort(true);
        urlWebView.setWebChromeClient(new WebChromeClient());
        urlWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        // Tapping the inline PDF preview opens PdfViewerActivity with the Uri passed as a string.
        pdfView.setOnClickListener(view -> {
            if (pdfUri != null) {
                startActivity(new Intent(EnrichmentActivity.this, PdfViewerActivity.class)
                        .putExtra("extraUri", pdfUri.toString()));
            }
        });

        // Runs before any content from getScan is shown, so sections can still appear after the
        // scroll view is visible.
        Animations.crossFade(scrollview, progressBar);

        // Reports one screen view to the analytics tracker each time the activity is created.
        Tracker tracker = ((EvreNorApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("ENRICHMENT_PERSO");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes the screen when the user returns from the email chooser opened after a send.
        if (closeActivity) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles the decoded bitmap, removes the progress runnable, which would otherwise keep
        // rescheduling itself, and releases the player's native resources.
        super.onDestroy();

        if (selectedImage != null) {
            selectedImage.recycle();
            selectedImage = null;
        }

        if (handler != null) {
            handler.removeCallbacks(progressionTimeRunnable);
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Opens AddTextDialog seeded with the current title and text; the dialog's answer goes to
     * onTextResult.
     */
    public void addText(View view) {
        EvreNorApplication application = ((EvreNorApplication) getApplication());
        application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ENRICHMENT")
                .setAction("ADD_TEXT")
                .build());
        AddTextDialog dialog = new AddTextDialog(this, textTitle, textContent);
        dialog.show(this::onTextResult);
    }

    /**
     * Each remove handler asks for confirmation through removeContent. It clears the section's
     * fields and views only on the positive answer, and a negative answer leaves everything
     * unchanged.
     */
    public void removeText(View view) {
        removeContent(new EvreNorDialog.OnDialogResponseListener() {
            @Override
            public void onPositive() {
                // Empty strings rather than null keep hasEnriched and AddTextDialog on the empty
                // case.
                textTitle = "";
                textContent = "";
                contentTextView.setVisibility(View.GONE);
                removeTextView.setVisibility(View.GONE);
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Creates a new empty JPEG in the app's external Pictures folder. Its name starts with the
     * local time in yyyyMMdd_HHmmss form and an underscore, and createTempFile adds random digits
     * so two photos taken in the same second get different names. It throws IOException when the
     * file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Offers the gallery picker with the camera as an extra entry. When a camera app exists, the
     * capture is told to write into a new file shared through the FileProvider, because a capture
     * with EXTRA_OUTPUT may return no data Uri. If that file cannot be created, the whole action
     * stops before the chooser opens.
     */
    public void addImage(View view) {
        // Intent to choose an image in the gallery
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Intent to capture a picture from the camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no camera app, the chooser still lists the bare capture intent, which has no output
        // file set.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {
                photoFile = createImageFile();
                // Continue only if the File was successfully created
                cameraImageUri = FileProvider.getUriForFile(EnrichmentActivity.this,
                        "com.evrenor.android.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                return;
            }
        }

        Intent chooserIntent = Intent.createChooser(pickImageIntent, getString(R.string.pick_image));
        // EXTRA_INITIAL_INTENTS adds the capture intent as an extra choice alongside the gallery
        // apps.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

        startActivityForResult(chooserIntent, REQUEST_IMAGE);

        EvreNorApplication application = ((EvreNorApplication) getApplication());
        application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ENRICHMENT")
                .setAction("ADD_IMAGE")
                .build());
    }

    public void removeImage(View view) {
        removeContent(new EvreNorDialog.OnDialogResponseListener() {
            @Override
            public void onPositive() {
                contentImageView.setVisibility(View.GONE);
                if (selectedImage != null) {
                    selectedImage.recycle();
                    selectedImage = null;
                }
                imageUri = null;
                removeImageView.setVisibility(View.GONE);
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Same chooser pattern for video, but the capture intent gets no output file, so a recording
     * is reported through the returned data Uri and handled by onRequestVideoResult.
     */
    public void addVideo(View view) {
        // Intent to choose a video in the gallery
        Intent pickVideoIntent = new Intent
                (Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        pickVideoIntent.setType("video/*");

        // Intent to capture a video from the camera
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        Intent chooserIntent = Intent.createChooser(pickVideoIntent, getString(R.string.pick_video));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takeVideoIntent});

        startActivityForResult(chooserIntent, REQUEST_VIDEO);

        EvreNorApplication application = ((EvreNorApplication) getApplication());
        application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ENRICHMENT")
                .setAction("ADD_VIDEO")
                .build());
    }

    /**
     * Stops playback before hiding the view, then clears videoUri so hasEnriched and the upload no
     * longer see a video.
     */
    public void removeVideo(View view) {
        removeContent(new EvreNorDialog.OnDialogResponseListener() {
            @Override
            public void onPositive() {
                videoView.pause();
                videoView.stopPlayback();
                videoView.setBackgroundColor(Color.WHITE);
                videoView.setVisibility(View.GONE);
                contentVideoView.setVisibility(View.GONE);
                removeVideoView.setVisibility(View.GONE);
                videoUri = null;
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Offers any audio picker with a sound recorder as an extra entry; the chosen Uri returns
     * through onActivityResult to onRequestAudioResult.
     */
    public void addAudio(View view) {
        RxPermissions rxPermissions = new RxPermissions(this);
        // The permission answer is not awaited, so the chooser opens while the prompt is still
        // pending or after a refusal.
        rxPermissions.request(Manifest.permission.RECORD_AUDIO).subscribe();

        // Intent to choose a sound in the gallery
        Intent pickAudioIntent = new Intent();
        pickAudioIntent.setType("audio/*");
        pickAudioIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Intent to capture a sound from the microphone
        Intent recordAudioIntent = new Intent("android.provider.MediaStore.RECORD_SOUND");

        Intent chooserIntent = Intent.createChooser(pickAudioIntent, getString(R.string.pick_audio));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{recordAudioIntent});

        startActivityForResult(chooserIntent, REQUEST_AUDIO);

        EvreNorApplication application = ((EvreNorApplication) getApplication());
        application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ENRICHMENT")
                .setAction("ADD_AUDIO")
                .build());
    }

    /**
     * Releases the player entirely and stops progress updates; playing again needs a new audio
     * choice, which builds a new player in onRequestAudioResult.
     */
    public void removeAudio(View view) {
        removeContent(new EvreNorDialog.OnDialogResponseListener() {
            @Override
            public void onPositive() {
                contentAudioView.setVisibility(View.GONE);
                removeAudioView.setVisibility(View.GONE);
                audioUri = null;
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                isPlayingAudio = false;
                canPlayAudio = false;
                handler.removeCallbacks(progressionTimeRunnable);
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * The documents dialog opens only after READ_CONTACTS is granted; a refusal does nothing, and
     * a failed request is only logged.
     */
    public void addOther(View view) {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.READ_CONTACTS)
                .subscribe(granted -> {
                    if (granted) {
                        addDocumentsDialog.show(url -> {
                            // Only a non-empty URL counts as an ADD_URL event, but onOthersResult
                            // runs either way.
                            if (url != null && !url.isEmpty()) {
                                EvreNorApplication application = ((EvreNorApplication) getApplication());
                                application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("ENRICHMENT")
                                        .setAction("ADD_URL")
                                        .build());
                            }
                            // The lambda's url is the dialog's value and shadows the field. pdfUri
                            // and vCardUri are read from the fields when the callback runs, so
                            // values already set by onRequestPDFResult or onRequestContactResult
                            // are passed along.
                            onOthersResult(url, pdfUri, vCardUri);
                        });
                    }
                }, throwable -> {
                    Log.e("RxPermissions", throwable.getMessage(), throwable);
                });
    }

    /**
     * Restores the empty "other" state. It hides each item view and the item container, shows the
     * prompt text and add button again, and clears all three fields.
     */
    public void removeOther(View view) {
        removeContent(new EvreNorDialog.OnDialogResponseListener() {
            @Override
            public void onPositive() {
                removeOtherView.setVisibility(View.GONE);
                exportContactButton.setVisibility(View.GONE);
                urlWebView.setVisibility(View.GONE);
                pdfView.setVisibility(View.GONE);
                findViewById(R.id.other_layout).setVisibility(View.GONE);
                findViewById(R.id.other_text).setVisibility(View.VISIBLE);
                findViewById(R.id.add_other).setVisibility(View.VISIBLE);
                pdfUri = null;
                url = null;
                vCardUri = null;
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Moves on to SendEnrichmentActivity only if some section has content. Otherwise a dialog
     * offers to continue, which does nothing here, or to close, which finishes the screen without
     * saving.
     */
    private void validate(View view) {
        if (hasEnriched()) {
            Intent intent = new Intent(this, SendEnrichmentActivity.class);
            // Tells the send screen this is not a thank-you; thank mode passes true.
            intent.putExtra("extraToThank", false);
            startActivityForResult(intent, REQUEST_SEND_ENRICHMENT);
        } else {
            EvreNorDialog evreNorDialog = new EvreNorDialog(this,
                    getString(R.string.error_enrichment_empty_title), getString(R.string.error_enrichment_empty_content));
            evreNorDialog.setButtonsText(getString(R.string.dialog_continue), getString(R.string.dialog_close));
            evreNorDialog.show(new EvreNorDialog.OnDialogResponseListener() {
                @Override
                public void onPositive() {

                }

                @Override
                public void onNegative() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {

            // An image result with no data Uri is treated as a camera capture written to
            // cameraImageUri. This check has to come before the null-data return below, or camera
            // photos would be dropped.
            if (requestCode == REQUEST_IMAGE && (data == null || data.getData() == null)) {
                onRequestImageResult(cameraImageUri);
                return;
            }

            // Every other request needs the returned Intent.
            if (data == null) {
                return;
            }

            if (requestCode == REQUEST_IMAGE) {
                onRequestImageResult(data.getData());
            } else if (requestCode == REQUEST_VIDEO) {
                onRequestVideoResult(data.getData());
            } else if (requestCode == REQUEST_AUDIO) {
                onRequestAudioResult(data.getData());
            } else if (requestCode == REQUEST_SEND_ENRICHMENT) {
                // The send screen's Intent carries the recipient and notification choices that
                // uploadAndSaveEnrichment reads.
                uploadAndSaveEnrichment(data);
            } else if (requestCode == REQUEST_CONTACT) {
                onRequestContactResult(data.getData());
                EvreNorApplication application = ((EvreNorApplication) getApplication());
                application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ENRICHMENT")
                        .setAction("ADD_VCARD")
                        .build());
            } else if (requestCode == REQUEST_PDF) {
                EvreNorApplication application = ((EvreNorApplication) getApplication());
                application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ENRICHMENT")
                        .setAction("ADD_PDF")
                        .build());
                onRequestPDFResult(data.getData());
            }
        }
    }

    /**
     * Stores the dialog's title and text and shows them as the title, a blank line and the text. A
     * null content only updates the fields and leaves the view unchanged. When the screen is
     * editable, tapping the text reopens the dialog. getScan also calls this with stored metadata.
     */
    @SuppressLint("SetTextI18n")
    private void onTextResult(String title, String content) {
        textTitle = title;
        textContent = content;
        if (content != null) {
            textLayout.setVisibility(View.VISIBLE);
            contentTextView.setText(textTitle + "\n\n" + textContent);
            contentTextView.setVisibility(View.VISIBLE);

            if (!isReadOnly) {
                removeTextView.setVisibility(View.VISIBLE);

                contentTextView.setOnClickListener(view -> addText(view));
            }
        }
    }

    /**
     * Downloads the given storage key into a new temp file in the cache dir. When the transfer
     * reports COMPLETED, it points pdfUri at that file and loads the preview with horizontal
     * swiping. Other transfer states are ignored, and failures are only logged.
     */
    private void downloadPdfFile(String fileName) {
        try {
            File tempFile = File.createTempFile("temp_pdf", ".pdf", getCacheDir());
            AmazonS3Manager.getInstance().downloadFile(fileName, tempFile)
                    .compose(applySchedulersAndBindToLifecycle())
                    .subscribe(transferState -> {
                        if (transferState == TransferState.COMPLETED) {
                            // Parsing a plain path gives a Uri with no scheme, so pdfUri then
                            // holds only the file path.
                            pdfUri = Uri.parse(tempFile.toString());
                            pdfView.fromFile(tempFile)
                                    .enableSwipe(true)
                                    .swipeHorizontal(true)
                                    .load();
                        }
                    }, throwable -> Log.e(TAG, "downloadPdfFileObservable - Exception:", throwable));
        } catch (IOException e) {
            Log.e(TAG, "downloadPdfFileObservable - Exception:", e);
        }
    }

    /**
     * Stores the three values, then shows each item that is present: a PDF preview, the link in
     * the web view, and the contact button. Items that are absent leave their views as they were.
     * If any item is shown, the add prompt gives way to the item container.
     */
    private void onOthersResult(String url, Uri pdfUri, Uri vCardUri) {
        this.url = url;
        this.pdfUri = pdfUri;
        this.vCardUri = vCardUri;

        boolean displaysOtherLayout = false;
        if (this.pdfUri != null) {
            // A scheme starting with "http" covers both http and https, and such PDFs go through
            // the download path. Other PDFs load directly with swiping and double tap turned off.
            if (pdfUri.getScheme().startsWith("http")) {
                // Remote PDFs are fetched from storage by their key relative to the users' data folder
                downloadPdfFile(pdfUri.toString().replace(AmazonS3Manager.getInstance().getUsersDataUrl(), ""));
            } else {
                pdfView.fromUri(pdfUri)
                        .enableSwipe(false)
                        .enableDoubletap(false)
                        .load();
            }
            pdfView.setVisibility(View.VISIBLE);
            displaysOtherLayout = true;
        }

        if (this.url != null && !this.url.isEmpty()) {
            urlWebView.loadUrl(url);
            urlWebView.setVisibility(View.VISIBLE);
            displaysOtherLayout = true;
        }

        if (this.vCardUri != null) {
            // A remote card is labelled with its file name. A locally picked contact keeps the
            // display name set by onRequestContactResult.
            if (this.vCardUri.getScheme().startsWith("http")) {
                exportContactButton.setText(this.vCardUri.getLastPathSegment());
            }
            exportContactButton.setVisibility(View.VISIBLE);
            displaysOtherLayout = true;
        }

        // The remove button appears only when editable, even though the items are shown in
        // read-only mode too.
        if (displaysOtherLayout) {
            findViewById(R.id.add_other).setVisibility(View.GONE);
            findViewById(R.id.other_text).setVisibility(View.GONE);
            findViewById(R.id.other_layout).setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.VISIBLE);
            if (!isReadOnly) {
                removeOtherView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * A Uri whose scheme starts with "http" loads through Picasso into a square half the screen
     * width, for example 540 by 540 on a 1080-pixel-wide screen, and skips memory and disk caches
     * so each load fetches afresh. Any other Uri is decoded in full into selectedImage and rotated
     * by the angle ImageTools reports for it.
     */
    private void onRequestImageResult(Uri uri) {
        if (uri == null) {
            return;
        }

        // imageUri is set before loading, so it keeps the new value even if decoding fails below.
        try {
            this.imageUri = uri;
            if (uri.getScheme().startsWith("http")) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Picasso.with(EnrichmentActivity.this).load(uri)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .resize(metrics.widthPixels / 2, metrics.widthPixels / 2)
                        .into(contentImageView);
            } else {
                InputStream imageStream = getContentResolver().openInputStream(uri);
                selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                contentImageView.setImageBitmap(selectedImage);
                contentImageView.setRotation(ImageTools.getImageRotation(EnrichmentActivity.this, uri));
            }

            imageLayout.setVisibility(View.VISIBLE);
            contentImageView.setVisibility(View.VISIBLE);

            if (!isReadOnly) {
                removeImageView.setVisibility(View.VISIBLE);
            }

        } catch (IOException e) {
            Log.e(TAG, "onRequestImageResult exception", e);
        }
    }

    /**
     * For hosts containing "youtube", the Uri is rewritten from the watch form to the embed form,
     * so a path ending in watch?v=ID becomes embed/ID, then HTML-escaped into an iframe src. Any
     * other Uri plays in videoView with the shared media controller.
     */
    private void onRequestVideoResult(Uri uri) {
        if (uri == null) {
            return;
        }

        videoUri = uri;
        if (uri.getHost() != null && uri.getHost().contains("youtube")) {
            videoView.setVisibility(View.GONE);
            videoWebView.setVisibility(View.VISIBLE);
            String embedVideoHtml = "<html><body>" +
                    "<iframe style=\"width:100%;height:100%;\" type=\"text/html\" src=\"" + TextUtils.htmlEncode(uri.toString().replace("watch?v=", "embed/")) + "\" frameborder=\"0\" allowfullscreen>" +
                    "</iframe>" +
                    "</body></html>";
            videoWebView.loadData(embedVideoHtml, "text/html", "UTF-8");
        } else {
            videoView.setVisibility(View.VISIBLE);
            videoWebView.setVisibility(View.GONE);
            videoView.setVideoURI(uri);
            // Until the video is prepared, the view sits on top with a white background. The
            // prepared listener then puts it back under other views with a black background.
            videoView.setZOrderOnTop(true);
            videoView.setMediaController(mediaController);
            videoView.setBackgroundColor(Color.WHITE);
            videoView.setOnPreparedListener(mp -> {
                videoView.setZOrderOnTop(false);
                videoView.setBackgroundColor(Color.BLACK);
            });
        }

        videoLayout.setVisibility(View.VISIBLE);
        contentVideoView.setVisibility(View.VISIBLE);

        if (!isReadOnly) {
            removeVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier player with a new one bound to this activity's listeners and starts
     * preparing it in the background. If the data source cannot be set, the error is logged and
     * the section stays hidden, but audioUri keeps the new value.
     */
    private void onRequestAudioResult(Uri uri) {
        if (uri == null) {
            return;
        }

        try {
            audioUri = uri;

            // Cleared before the swap so a tap during preparation cannot start the new player.
            canPlayAudio = false;

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);

            mediaPlayer.setDataSource(getApplicationContext(), uri);
            // prepareAsync returns at once, and play becomes possible only when onPrepared fires.
            mediaPlayer.prepareAsync();

            timeSeekBar.setProgress(0);

            audioLayout.setVisibility(View.VISIBLE);
            contentAudioView.setVisibility(View.VISIBLE);

            if (!isReadOnly) {
                removeAudioView.setVisibility(View.VISIBLE);
            }

        } catch (IOException e) {
            Log.e(TAG, "onRequestAudioResult: error when setting data source", e);
        }
    }

    /**
     * Takes the picked contact's lookup key and display name from the first row. It builds the
     * vCard Uri by appending the key to CONTENT_VCARD_URI and uses the name as the label on both
     * the dialog and the export button. A cursor with no rows changes nothing.
     */
    private void onRequestContactResult(Uri uri) {
        Cursor cursor = getContentResolver()
                .query(uri, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(nameIndex);

                vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                addDocumentsDialog.setContactName(name);
                exportContactButton.setText(name);
            }

            cursor.close();
        }
    }

    /**
     * Only records the Uri and gives its last path segment to the dialog as a label. The preview
     * is built later, when onOthersResult receives the field.
     */
    private void onRequestPDFResult(Uri uri) {
        this.pdfUri = uri;

        addDocumentsDialog.setPdf(uri.getLastPathSegment());
    }

    // onPause : arreter le mediaplayer
    @Override
    protected void onPause() {
        // Video is paused only while its view is showing. A playing clip is stopped and prepared
        // again, which returns it to the start, and its progress updates stop.
        super.onPause();
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
        }

        if (mediaPlayer != null && isPlayingAudio) {
            isPlayingAudio = false;
            mediaPlayer.pause();
            mediaPlayer.stop();
            // A stopped player is prepared again, so that play works when the user comes back
            canPlayAudio = false;
            mediaPlayer.prepareAsync();
            handler.removeCallbacks(progressionTimeRunnable);
        }
    }

    /**
     * Logs the error code and, if a clip was playing, stops it and its progress updates. Returning
     * false tells MediaPlayer the error was not handled, so it then calls onCompletion, where
     * isPlayingAudio is already false and nothing more happens.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error occurred : " + what);
        if (isPlayingAudio) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            handler.removeCallbacks(progressionTimeRunnable);
            isPlayingAudio = false;
        }

        return false;
    }

    /**
     * Enables play and sets the seek bar's range to the clip length in milliseconds, for example 0
     * to 180000 for a three-minute clip.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        canPlayAudio = true;
        timeSeekBar.setMax(mp.getDuration());
    }

    /**
     * After a played clip ends, it stops and starts preparing again so it can be replayed from the
     * beginning. Play stays disabled until onPrepared fires again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isPlayingAudio) {
            mp.stop();
            isPlayingAudio = false;
            canPlayAudio = false;
            mp.prepareAsync();
            handler.removeCallbacks(progressionTimeRunnable);
        }
    }

    /**
     * Shows the shared remove confirmation and passes the caller's listener through unchanged.
     */
    private void removeContent(EvreNorDialog.OnDialogResponseListener listener) {
        EvreNorDialog evreNorDialog = new EvreNorDialog(this,
                getString(R.string.enrichment_dialog_remove_title),
                getString(R.string.enrichment_dialog_remove_content));
        evreNorDialog.show(listener);
    }

    /**
     * True when any section has content: non-empty text or URL, a decoded image, or a video,
     * audio, PDF or contact Uri. A title alone does not count, and a remote image loaded without
     * decoding leaves selectedImage null.
     */
    private boolean hasEnriched() {
        return !(
                (textContent == null || textContent.isEmpty())
                        && selectedImage == null
                        && videoUri == null
                        && audioUri == null
                        && (url == null || url.isEmpty())
                        && pdfUri == null
                        && vCardUri == null);
    }

    /**
     * Sets the label and seek bar from the player's position, then reschedules itself with no
     * condition. Every pause, stop, error and teardown path must therefore call removeCallbacks to
     * end the loop.
     */
    private final Runnable progressionTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                timeTextView.setText(Utility.durationToString(getApplicationContext(), currentPosition));
                timeSeekBar.setProgress(currentPosition);
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * Uploads every section under currentOnprintId, then records a Scan when one is needed.
     * Success plays the sent animation; any error shows an error dialog and hides the progress
     * overlay.
     */
    private void uploadAndSaveEnrichment(final Intent data) {
        final RxDatabase db = RxCupboard.withDefault(CupboardDBHelper.getConnection(getApplicationContext()));
        Animations.fadeIn(progressBar);

        // Choices made on the send screen: whether to notify, whether to open an email to the
        // receiver afterwards, and the receiver's name and address.
        final boolean beNotified = data.getBooleanExtra("beNotified", false);
        final boolean shouldPrevent = data.getBooleanExtra("shouldPrevent", false);
        final String receiverName = data.getStringExtra("receiverName");
        final String receiverEmail = data.getStringExtra("receiverEmail");

        // The stored s3MetaData is reused only when this is not a new customization and the
        // metadata is present; otherwise a fresh S3MetaData for the print id is built.
        AmazonS3Manager.getInstance()
                .uploadData(currentOnprintId, textTitle, textContent, selectedImage, videoUri,
                        audioUri, url, pdfUri, vCardUri, !isNewCustomization && scanBundleResult.s3MetaData != null ? scanBundleResult.s3MetaData : new S3MetaData(currentOnprintId))
                .flatMap(b -> {
                    // Editing an existing enrichment only replaces the uploaded data; no new Scan
                    // is recorded.
                    if (mode == MODE_EDIT && !isNewCustomization) {
                        return Observable.just(true);
                    }

                    // The Scan records this enrichment under the print id, with the receiver, the
                    // notify flag and the product and brand labels from the loaded bundle.
                    Scan scan = new Scan();
                    scan.isEnrichment = true;
                    scan.receiverName = receiverName;
                    scan.receiverEmail = receiverEmail;
                    scan.onPrintId = currentOnprintId;
                    scan.creationDate = new Date();
                    scan.notify = beNotified;
                    scan.productLabel = scanBundleResult.onprintScanInfo.productLabel;
                    scan.brandName = scanBundleResult.onprintScanInfo.brandName;

                    scan.thumbnailUrl = getIntent().getStringExtra(EXTRA_IMAGE_FILE);
                    // A logged-in user with no thumbnail value ends the chain with false. The
                    // subscriber ignores the flag, so this still plays the sent animation.
                    if (Preferences.from(this).isLogged()) {
                        if (scan.thumbnailUrl == null) {
                            Log.w(TAG, "thumbnailUrl should be an URL");
                            return Observable.just(false);
                        }
                        // A local scan picture goes to S3 first, as for the scans themselves
                        if (!scan.thumbnailUrl.startsWith("http")) {
                            return ScanManager.uploadScanObservable(scan).map(saved -> true);
                        }

                        // Logged-in users with a remote thumbnail create the Scan on the server
                        // directly, and any response maps to true.
                        return EvreNorClient.getInstance()
                                .getScanService()
                                .create(scan)
                                .flatMap(__ -> Observable.just(true))
                                .subscribeOn(Schedulers.io());
                    } else {
                        // Logged-out users keep the Scan only in the local Cupboard database.
                        db.put(scan);
                        return Observable.just(true);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    showAnimationForEnrichmentSent(receiverEmail, shouldPrevent);
                }, throwable -> {
                    Log.e(TAG, "uploadAndSaveEnrichment exception", throwable);
                    EvreNorDialog dialog = new EvreNorDialog(this, getString(R.string.error_title), getString(R.string.error_internal));
                    dialog.show();
                    Animations.fadeOut(progressBar);
                });
    }

    /**
     * Loads the print's scan and then its bundle. In thank mode the bundle is looked up by the
     * scan's own id, and otherwise by the print id. Outside thank mode, stored content is replayed
     * through the same result methods used for user picks, so existing items appear as if just
     * added. A failure shows an error dialog and leaves the validate button disabled.
     */
    private void getScan() {
        validateButton.setEnabled(false);

        ScanManager.getScan(currentOnprintId)
                .flatMap(result -> ScanManager.getScanBundleResult(result, (mode == MODE_THANK) ? result.id : currentOnprintId))
                .compose(applySchedulersAndBindToLifecycle())
                .subscribe(result -> {
                    scanBundleResult = result;

                    // With no stored metadata, uploads start from fresh metadata and saving
                    // records a new Scan even in edit mode.
                    isNewCustomization = scanBundleResult.s3MetaData == null;

                    Picasso.with(this)
                            .load(scanBundleResult.onprintScanInfo.brandLogoUrl)
                            .into((ImageView) findViewById(R.id.icon_image));

                    // Thank mode starts from an empty enrichment even when metadata exists.
                    if (mode != MODE_THANK && scanBundleResult.s3MetaData != null) {
                        onTextResult(scanBundleResult.s3MetaData.title, scanBundleResult.s3MetaData.text);

                        if (scanBundleResult.s3MetaData.imageUrl != null) {
                            onRequestImageResult(Uri.parse(scanBundleResult.s3MetaData.imageUrl));
                        }
                        if (scanBundleResult.s3MetaData.videoUrl != null) {
                            onRequestVideoResult(Uri.parse(scanBundleResult.s3MetaData.videoUrl));
                        }
                        if (scanBundleResult.s3MetaData.audioUrl != null) {
                            onRequestAudioResult(Uri.parse(scanBundleResult.s3MetaData.audioUrl));
                        }

                        onOthersResult(
                                scanBundleResult.s3MetaData.url,
                                scanBundleResult.s3MetaData.pdfUrl == null ? null : Uri.parse(scanBundleResult.s3MetaData.pdfUrl),
                                scanBundleResult.s3MetaData.vCardUrl == null ? null : Uri.parse(scanBundleResult.s3MetaData.vCardUrl)
                        );
                    }

                    // Enabled only after the bundle is stored, since validating and thanking both
                    // read scanBundleResult.
                    validateButton.setEnabled(true);

                }, throwable -> {
                    Log.e(TAG, "getScan with Exception:" + throwable.getMessage(), throwable);

                    EvreNorDialog dialog = new EvreNorDialog(this, getString(R.string.error_title), getString(R.string.error_internal));
                    dialog.show();
                });
    }

    /**
     * Edit mode keeps the default button text and sends through validate.
     */
    private void setEditMode() {
        setTitle(R.string.enrichment_title);

        validateButton.setOnClickListener(view -> {
            validate(view);
        });
    }

    /**
     * Makes the screen read-only and hides every add control, prompt and section. A section
     * reappears only if getScan later finds content for it.
     */
    private void setGiftMode() {
        isReadOnly = true;

        buttonsLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.text_text).setVisibility(View.GONE);
        findViewById(R.id.image_text).setVisibility(View.GONE);
        findViewById(R.id.video_text).setVisibility(View.GONE);
        findViewById(R.id.audio_text).setVisibility(View.GONE);
        findViewById(R.id.other_text).setVisibility(View.GONE);

        findViewById(R.id.add_text).setVisibility(View.GONE);
        findViewById(R.id.add_image).setVisibility(View.GONE);
        findViewById(R.id.add_video).setVisibility(View.GONE);
        findViewById(R.id.add_audio).setVisibility(View.GONE);
        findViewById(R.id.add_other).setVisibility(View.GONE);

        textLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.GONE);
        otherLayout.setVisibility(View.GONE);

        // A print id that already contains "_" is a thank-you itself, so it offers no further
        // thank button.
        if (isShowingThanks()) {
            validateButton.setVisibility(View.GONE);
        } else {
            validateButton.setText(R.string.enrichment_thank);
            validateButton.setOnClickListener(view -> {
                EvreNorApplication application = ((EvreNorApplication) getApplication());
                application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ENRICHMENT")
                        .setAction("THANKING")
                        .build());
                Intent intent = new Intent(EnrichmentActivity.this, EnrichmentActivity.class);

                // The thank-you gets its own id: the gifted print's onprintId, an underscore and a
                // generated id, for example P_R where P is the print id and R the generated part.
                intent.putExtra(EXTRA_ONPRINT_ID, scanBundleResult.onprintScanInfo.onprintId + "_" + Utility.generateRandomID());
                intent.putExtra(EXTRA_IMAGE_FILE, getIntent().getStringExtra(EXTRA_IMAGE_FILE));
                intent.putExtra(EXTRA_MODE, MODE_THANK);
                startActivity(intent);
            });
        }
    }

    /**
     * Thank mode keeps add and remove enabled and sends through the same empty check as validate,
     * but as a thank-you.
     */
    private void setThankMode() {
        setTitle(R.string.enrichment_thank);

        validateButton.setText(R.string.enrichment_send);
        validateButton.setOnClickListener(view -> {
            EvreNorApplication application = ((EvreNorApplication) getApplication());
            application.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("ENRICHMENT")
                    .setAction("SEND_THANKING")
                    .build());
            if (hasEnriched()) {
                Intent intent = new Intent(this, SendEnrichmentActivity.class);
                // Marks the send as a thank-you for SendEnrichmentActivity.
                intent.putExtra("extraToThank", true);
                startActivityForResult(intent, REQUEST_SEND_ENRICHMENT);
            } else {
                EvreNorDialog evreNorDialog = new EvreNorDialog(this,
                        getString(R.string.error_enrichment_empty_title), getString(R.string.error_enrichment_empty_content));
                evreNorDialog.setButtonsText(getString(R.string.dialog_continue), getString(R.string.dialog_close));
                evreNorDialog.show(new EvreNorDialog.OnDialogResponseListener() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Any underscore counts, so a print id that itself contains "_" is also treated as a
     * thank-you.
     */
    private boolean isShowingThanks() {
        return currentOnprintId != null && currentOnprintId.contains("_");
    }

    /**
     * Grows the sent banner horizontally from its left edge over one second, with its image and
     * text hidden until it reaches full width. After that it either finishes the screen or, when
     * shouldPrevent is set, opens an email chooser addressed to the receiver.
     */
    private void showAnimationForEnrichmentSent(String receiverEmail, boolean shouldPrevent) {
        progressBar.setVisibility(View.GONE);

        final View enrichmentSentView = findViewById(R.id.enrichment_sent);
        Animation animation = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        // fillAfter keeps the full-width state after the animation ends, until clearAnimation
        // below.
        animation.setFillAfter(true);
        animation.setDuration(1000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.enrichment_sent_image).setVisibility(View.GONE);
                findViewById(R.id.enrichment_sent_text).setVisibility(View.GONE);
                enrichmentSentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.enrichment_sent_image).setVisibility(View.VISIBLE);
                findViewById(R.id.enrichment_sent_text).setVisibility(View.VISIBLE);

                // Runs 1250 ms after the banner reaches full width, so the finished banner stays
                // on screen that long.
                enrichmentSentView.postDelayed(() -> {
                    // Hide the view
                    enrichmentSentView.setVisibility(View.GONE);
                    enrichmentSentView.clearAnimation();

                    if (shouldPrevent) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/html");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiverEmail});
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.enrichment_email_subject));
                        // Non-thank sends use the plain body. A thank-you body gets a digitalpack:
                        // link built from this thank-you's id and passed twice to the format
                        // string.
                        if (mode != MODE_THANK) {
                            // FROM_HTML_MODE_LEGACY is used from API 24 on, where the one-argument
                            // fromHtml is deprecated.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.enrichment_email_body_normal), Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.enrichment_email_body_normal)));
                            }
                        } else {
                            String downloadDigitalPackUrl = "digitalpack://" + currentOnprintId;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        Html.fromHtml(getString(R.string.enrichment_email_body_thank,
                                                downloadDigitalPackUrl, downloadDigitalPackUrl), Html.FROM_HTML_MODE_LEGACY));
                            } else {
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        Html.fromHtml(getString(R.string.enrichment_email_body_thank,
                                                downloadDigitalPackUrl, downloadDigitalPackUrl)));
                            }
                        }
                        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));

                        // The activity stays open behind the chooser, and onResume finishes it
                        // when the user comes back.
                        closeActivity = true;
                    } else {
                        finish();
                    }
                }, 1250);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        enrichmentSentView.startAnimation(animation);

        // Records one CREATED event for each send that reaches the animation.
        Tracker tracker = ((EvreNorApplication) getApplication()).getDefaultTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ENRICHMENT")
                .setAction("CREATED")
                .build());
    }
}

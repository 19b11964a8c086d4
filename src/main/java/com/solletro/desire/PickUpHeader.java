/*
 * Lets the user pick a header image or a short video, previews it, and hands it back to the
 * calling activity as a result. onCreate reads the "showVideos" and "imageType" extras and
 * requests camera and media permissions. It then either forces image mode or shows a dialog that
 * sets imageType, and showImageOrVideo prepares the hint text and touch-to-pixelate handler before
 * opening the picker through pickupImage. A picked image is drawn into imageChat, while a picked
 * video loops in an ExoPlayer whose ready state records videoDurationMillis. shoot returns an
 * image through the shared DesireApp.headerBitmap field, and returns a video as a compressed file
 * URI via returnVideoPath, or as the original URI when compression fails.
 */
package com.solletro.desire;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;
import com.bumptech.glide.Glide;
import com.solletro.desire.common.XMLParser;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.type.MediaType;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import nl.dionsegijn.pixelate.Pixelate;

public class PickUpHeader extends AppCompatActivity
{
    /**
     * Media type codes, read from the "imageType" intent extra and written to the "mediaType" key
     * of the result bundle.
     */
    public static int MEDIA_TYPE_IMAGE = 0;
    public static int MEDIA_TYPE_VIDEO = 1;
    /**
     * Prefix of the compressed output file name; shoot appends a millisecond timestamp and ".mp4",
     * so a timestamp of 123456 gives "COMPRESS_VID123456.mp4".
     */
    public static String compressvideoname = "COMPRESS_VID";
    /**
     * 31 * 1000 = 31000 ms. shoot refuses only durations strictly greater than this, so a 31000 ms
     * clip passes and a 31001 ms clip is refused.
     */
    private static long MAX_DURATION_VIDEO = 31 * 1000;
    private final Handler mHandler = new Handler();
    /**
     * Together with imageType, decides in showImageOrVideo whether the pixelate hint, its icon and
     * the touch handler are set up.
     */
    private boolean pixellateImage = true;
    /**
     * Starts as the "imageType" extra and may then be overwritten by the chooser dialog; it
     * selects the picker in pickupImage and the branch taken in shoot.
     */
    private int imageType = MEDIA_TYPE_IMAGE;

    /**
     * Assigned in showImageOrVideo and read by the pixelate touch handler.
     */
    ImageView imageChat = null;
    /**
     * Built anew for each picked video and released in onPause, onDestroy and returnVideoPath,
     * which all set it back to null.
     */
    ExoPlayer exoPlayer = null;
    /**
     * Updated each time the player reaches STATE_READY; shoot compares it with MAX_DURATION_VIDEO.
     */
    long videoDurationMillis = 0;
    /**
     * Null means no video is selected; cleared by onCreate, by pickupImage and by an image pick.
     */
    Uri videouri = null;
    /**
     * Progress dialog shown while compressing, held in a field so returnVideoPath or onCancelled
     * can dismiss it.
     */
    Dialog dialog = null;

    @Override
    protected void onResume()
    {
        // Reports a screen view to the app's analytics tracker on every resume.
        super.onResume();
        // Get tracker.
        Tracker t = ((DesireApp) getApplication()).getTracker(
                DesireApp.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("PickUpHeaderScreen");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Requested together under request code 1 in onCreate when any of them is missing.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};

    /**
     * Returns false as soon as one permission is not granted. A null context, a null array or an
     * empty array all yield true, so in those cases no request is made.
     */
    private boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the current selection to the caller. headerBitmap is cleared first so that an image
     * result with no drawable carries null rather than an older bitmap.
     */
    public void shoot(View view)
    {
        DesireApp.getInstance().headerBitmap = null;

        if (imageType == MEDIA_TYPE_IMAGE) {
            // The bitmap is handed over by reference through the app object, not through the
            // intent, and the caller finds it in DesireApp.headerBitmap.
            BitmapDrawable d = (BitmapDrawable) ((ImageView) findViewById(R.id.imageChat)).getDrawable();
            if (d != null) {
                Bitmap b = d.getBitmap();
                if (b != null) {
                    DesireApp.getInstance().headerBitmap = b;
                }
            }

            // The image result carries only the media type, with no URI.
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("mediaType", MEDIA_TYPE_IMAGE);
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            finish();
        } else if (imageType == MEDIA_TYPE_VIDEO) {
            // No video picked yet: nothing to return, and the user can pick one.
            if (videouri == null)
                return;
            // Shows a dialog whose OK button only closes it, so the user stays on this screen and
            // can pick a shorter video.
            if (videoDurationMillis > MAX_DURATION_VIDEO) {
                AlertDialog.Builder errorVideoLength = new AlertDialog.Builder(this);
                errorVideoLength.setMessage(getString(R.string.maxlenghtvideo)).setCancelable(false).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                errorVideoLength.show();
                return;
            }

            try {
                List<Uri> videoUris = new ArrayList<Uri>();
                videoUris.add(videouri);
                // Indeterminate and shown before compression starts; it stays up until a callback
                // dismisses it.
                dialog = ProgressDialog.show(PickUpHeader.this, "", getString(R.string.encrypt), true);
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String destPath = compressvideoname + timeStamp + ".mp4";
                StorageConfiguration storageConfiguration = new StorageConfiguration();
                // Keeps the output file out of external storage.
                storageConfiguration.setExternal(false);
                storageConfiguration.setFileName(destPath);
                Configuration configuration = new Configuration();
                configuration.setQuality(VideoQuality.LOW);
                configuration.setMinBitrateCheckEnabled(true);

                // The listener callbacks may arrive off the main thread, which is why onProgress
                // and onFailure post to runOnUiThread.
                VideoCompressor.start(getApplicationContext(), videoUris, true, storageConfiguration, configuration, new CompressionListener() {
                    @Override
                    public void onProgress(int i, float v) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void onSuccess(int i, long l, String s) {
                        returnVideoPath(Uri.parse("file://" + s));
                        Log.d("TAG", "videoCompress i: " + i);
                        Log.d("TAG", "videoCompress l: " + l);
                        Log.d("TAG", "videoCompress s: " + s);
                    }

                    @Override
                    public void onStart(int i) {

                    }

                    @Override
                    public void onFailure(int i, String s) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        // Fall back to the uncompressed video
                        returnVideoPath(videouri);
                    }

                    @Override
                    public void onCancelled(int i) {
                        // On cancel no result is set and the activity stays open.
                        dialog.dismiss();
                        Toast.makeText(PickUpHeader.this, "Canceled", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                // Any exception while setting up compression returns the original, uncompressed
                // URI instead.
                returnVideoPath(videouri);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pauses, stops, rewinds and releases the player, then nulls the field so later checks
        // treat it as gone.
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            exoPlayer.seekTo(0);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public void onPause()
    {
        // Releases the player so that playback does not continue in the background; nothing
        // rebuilds it on resume, so the preview stays empty until a new video is picked.
        super.onPause();
        try {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
                exoPlayer.seekTo(0);
                exoPlayer.release();
                exoPlayer = null;
            }
            PlayerView exoPlayerView = findViewById(R.id.videoheader);
            // Detaches the view from the released player.
            if (exoPlayerView != null)
                exoPlayerView.setPlayer(null);
            // When the activity is finishing, plays the exit animation that matches the entry
            // animation in onCreate.
            if (PickUpHeader.this.isFinishing()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the video selection and opens a TedImagePicker matching imageType; the chosen item
     * arrives later in the callback, not as a return value.
     */
    public void pickupImage(View view)
    {
        videouri = null;
        PlayerView exoPlayerView = findViewById(R.id.videoheader);
        ImageView chatImage = findViewById(R.id.imageChat);
        ImageView iconSeconds = findViewById(R.id.iconSeconds);
        iconSeconds.setVisibility(View.GONE);

        if (imageType == MEDIA_TYPE_VIDEO) {
            // The callback parameter videouri shadows the field, so the field is assigned
            // explicitly through PickUpHeader.this.
            TedImagePicker.with(PickUpHeader.this)
                    .zoomIndicator(false)
                    .mediaType(MediaType.VIDEO)
                    .title("Video")
                    .start(new Function1<Uri, Unit>() {
                        @Override
                        public Unit invoke(Uri videouri) {
                            chatImage.setVisibility(View.GONE);
                            exoPlayerView.setVisibility(View.VISIBLE);
                            DesireApp.getInstance().headerBitmap = null;
                            try {
                                exoPlayer = new ExoPlayer.Builder(PickUpHeader.this).build();
                                String userAgent = Util.getUserAgent(PickUpHeader.this, "desire");
                                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(PickUpHeader.this, userAgent);
                                PickUpHeader.this.videouri = videouri;
                                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                        .createMediaSource(MediaItem.fromUri(videouri));
                                exoPlayer.prepare(mediaSource);
                                // The preview loops one item until it is released.
                                exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
                                exoPlayer.setPlayWhenReady(true);
                                exoPlayerView.setPlayer(exoPlayer);
                                // On every STATE_READY, records the duration and shows it in whole
                                // seconds by integer division, so 12500 ms displays as "12 seconds
                                // (max. 30)".
                                exoPlayer.addListener(new Player.Listener() {
                                    @Override
                                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                        if (playbackState == Player.STATE_READY) {
                                            videoDurationMillis = exoPlayer.getDuration();
                                            TextView txtNonudity = findViewById(R.id.nonudity);
                                            ImageView iconSeconds = findViewById(R.id.iconSeconds);
                                            iconSeconds.setVisibility(View.VISIBLE);
                                            String durationText = String.valueOf(videoDurationMillis / 1000) + " seconds (max. 30)";
                                            txtNonudity.setText(durationText);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("Error", e.getMessage());
                                e.printStackTrace();
                            }
                            return null;
                        }
                    });
        } else { // (imageType == MEDIA_TYPE_IMAGE)
            // Image mode: shows the image view, hides the player view and loads the picked image
            // into imageChat as a bitmap with Glide.
            TedImagePicker.with(PickUpHeader.this)
                    .zoomIndicator(false)
                    .mediaType(MediaType.IMAGE)
                    .title("Image")
                    .start(new Function1<Uri, Unit>() {
                        @Override
                        public Unit invoke(Uri imageuri) {
                            chatImage.setVisibility(View.VISIBLE);
                            exoPlayerView.setVisibility(View.GONE);
                            videouri = null;
                            Glide.with(chatImage).asBitmap().load(imageuri).into(chatImage);
                            return null;
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request made in onCreate. The grantResults indexes follow
        // PERMISSIONS: 0 camera, 1 images, 2 video; an interrupted request gives empty arrays.
        if (requestCode == 1 && grantResults.length == PERMISSIONS.length) {
            // A denied camera permission closes the screen on any version. The two media
            // permissions only do so on API 33 and above, where those permissions exist.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Please give permissions to camera", Toast.LENGTH_SHORT).show();
                finish();
            }
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(this, "Please give  permissions to image", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(this, "Please give permissions to video", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The permission request runs asynchronously, so setup continues while the system prompt
        // is open.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
        // Defaults to true. When false, the chooser dialog is skipped and image mode is forced.
        Boolean showVideos = getIntent().getBooleanExtra("showVideos", true);
        DesireApp.getInstance().headerBitmap = null;
        videouri = null;

        // Request camera and media permissions if missing
        if (!hasPermissions(PickUpHeader.this, PERMISSIONS)) {
            ActivityCompat
                    .requestPermissions(PickUpHeader.this, PERMISSIONS,
                            1);
        }
        // The theme is applied before setContentView, which it must precede to take effect.
        XMLParser.setUserTheme(this);
        setContentView(R.layout.activity_pickupheader);

        DesireApp.getInstance().headerBitmap = null;
        imageType = getIntent().getIntExtra("imageType", MEDIA_TYPE_IMAGE);

        TextView txtNonudity = findViewById(R.id.nonudity);
        TextView txtSafety = findViewById(R.id.safety);
        Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        txtSafety.setTypeface(externalFont);
        // Makes links inside txtSafety clickable.
        txtSafety.setMovementMethod(LinkMovementMethod.getInstance());
        txtNonudity.setTypeface(externalFont);
        txtNonudity.setText("");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.orange));

        getResources().getIdentifier("headerexample", "drawable", "com.solletro.desire");

        if (!showVideos) {
            imageType = PickUpHeader.MEDIA_TYPE_IMAGE;
            showImageOrVideo();
        } else {
            // Not cancelable, so the user has to choose image or video. Each button sets
            // imageType, runs showImageOrVideo (which opens the picker) and then dismisses the
            // dialog.
            final Dialog mediaTypeDialog = new Dialog(PickUpHeader.this, R.style.FullHeightDialog);
            mediaTypeDialog.setContentView(R.layout.show_image_or_video);
            mediaTypeDialog.setCancelable(false);

            Button selectImageButton = mediaTypeDialog.findViewById(R.id.select_camera);
            Button selectVideoButton = mediaTypeDialog.findViewById(R.id.select_video);

            selectImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageType = PickUpHeader.MEDIA_TYPE_IMAGE;
                    showImageOrVideo();
                    mediaTypeDialog.dismiss();
                }
            });
            selectVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageType = PickUpHeader.MEDIA_TYPE_VIDEO;
                    showImageOrVideo();
                    mediaTypeDialog.dismiss();
                }
            });
            mediaTypeDialog.show();
        }
    }

    /**
     * Sets the hint text and icon for the chosen mode, installs the pixelate touch handler in
     * image mode, and then opens the picker.
     */
    void showImageOrVideo()
    {
        TextView txtNonudity = findViewById(R.id.nonudity);
        ImageView icon = findViewById(R.id.iconBlurr);
        ImageView iconSeconds = findViewById(R.id.iconSeconds);
        iconSeconds.setVisibility(View.GONE);

        if (pixellateImage == true && imageType == MEDIA_TYPE_IMAGE) {
            txtNonudity.setText(getResources().getText(R.string.pixellate));
            icon.setVisibility(View.VISIBLE);
        } else {
            txtNonudity.setText("");
            icon.setVisibility(View.GONE);
        }

        imageChat = findViewById(R.id.imageChat);

        if (pixellateImage == true && imageType == MEDIA_TYPE_IMAGE) {
            // Each touch pixelates a 100 by 100 area with density 4 at the touch point, truncated
            // to ints, so (40.7, 220.2) gives (40, 220). Negative coordinates are ignored.
            // Returning false leaves the touch event unconsumed.
            imageChat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent == null)
                        return false;
                    if (motionEvent.getX() < 0)
                        return false;
                    if (motionEvent.getY() < 0)
                        return false;
                    if (imageChat == null)
                        return false;
                    try {
                        Pixelate pixelate = new Pixelate(imageChat);
                        imageChat.setDrawingCacheEnabled(false);
                        pixelate.setArea((int) motionEvent.getX(), (int) motionEvent.getY(), 100, 100).setDensity(4).setShouldHandleImageView(true).make();
                    } catch (final Exception e) {
                        Log.e("PIXELATE", "ERROR: " + e.getMessage().toString());
                    }
                    return false;
                }
            });
        }
        // Opens the picker straight away, so choosing a mode leads directly to picking media.
        pickupImage(imageChat);
    }

    /**
     * Ends video selection: releases the preview player, dismisses the progress dialog, and
     * returns RESULT_OK with mediaType VIDEO and the URI under "uri".
     */
    void returnVideoPath(Uri videoUri)
    {
        // release the preview player
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            exoPlayer.seekTo(0);
            exoPlayer.release();
            exoPlayer = null;
        }
        if (dialog != null)
            dialog.dismiss();
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("mediaType", MEDIA_TYPE_VIDEO);
        returnIntent.putExtra("uri", videoUri);
        // putExtras merges the bundle into the intent's extras, so the "uri" extra added just
        // before is kept.
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Empty fragment that keeps only the public no-argument constructor the fragment framework
     * uses to recreate fragments.
     */
    public static class PlaceholderFragment extends Fragment
    {
        public PlaceholderFragment()
        {
        }
    }

}

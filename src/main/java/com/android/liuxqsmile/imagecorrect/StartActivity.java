/*
 * Entry screen that loads an ad banner and offers three ways to get an image: pick from the
 * gallery, choose through a content browser, or capture with the camera into a new file. Pick
 * results are resolved from their content URI to a file path; capture results reuse the path
 * chosen before the camera started. Either way the path goes to EditActivity as a string extra
 * keyed by Intent.ACTION_SEND. imagePath links the capture request to its result and is kept in
 * the saved-state bundle, since the activity can be recreated while the camera runs.
 */
package com.android.liuxqsmile.imagecorrect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.liuxqsmile.imagecorrect.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StartActivity extends Activity {

    /**
     * Neither value changes the output: getOutputMediaFile ignores its type argument and always
     * names a .jpg file.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private final static int PICK_IMAGE_REQUEST = 0;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private Uri fileUri;
    /**
     * Set before the camera launches or from a pick result; read when the capture result arrives.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        AdView mAdView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        imagePath = inState.getString("imagePath");
    }

    public void onButtonGallery(View view) {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent myIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(myIntent, PICK_IMAGE_REQUEST);
    }

    public void onButtonBrowse(View view) {
        // Let a file browser choose the image; its result takes the gallery's branch.
        Intent myIntent = new Intent(Intent.ACTION_GET_CONTENT);
        myIntent.setType("image/*");
        startActivityForResult(myIntent, PICK_IMAGE_REQUEST);
    }

    public void onButtonCapture(View view) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Also stores the file path in imagePath; null when the picture directory cannot be
        // created.
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        if (fileUri == null) {
            Toast.makeText(this, "Failed to Capture Image!", Toast.LENGTH_LONG).show();
            return;
        }
        // With EXTRA_OUTPUT the camera writes to this file, so the result intent's data is not
        // needed.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                // resultCode is not checked; only a missing data intent is skipped.
                if (imageReturnedIntent != null) {
                    Uri imageUri = Uri.parse(imageReturnedIntent.getDataString());
                    // An unresolved URI yields an empty string, which EditActivity rejects with a
                    // toast.
                    imagePath = getRealPathFromURI(imageUri);
                    Intent intent = new Intent(StartActivity.this,
                            EditActivity.class);
                    intent.putExtra(Intent.ACTION_SEND, imagePath);
                    startActivity(intent);
                }
                break;
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Scanning registers the new photo with the media store before editing starts.
                    MediaScannerConnection.scanFile(StartActivity.this,
                            new String[]{imagePath}, null, null);
                    Intent intent = new Intent(StartActivity.this,
                            EditActivity.class);
                    intent.putExtra(Intent.ACTION_SEND, imagePath);
                    startActivity(intent);
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "Failed to Capture Image!",
                            Toast.LENGTH_LONG).show();
                }

        }
    }

    /**
     * Unlike EditActivity's copy, a null URI returns a single space and also finishes this
     * activity.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String realPath;
        if (contentUri == null) {
            Toast.makeText(this, "Cannot open file!", Toast.LENGTH_LONG).show();
            realPath = " ";
            finish();
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(contentUri, proj, null,
                    null, null);
            if (cursor == null) {
                realPath = contentUri.getPath();
            } else {
                // Throws IllegalArgumentException if the cursor lacks the DATA column; an empty
                // result gives an empty path.
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                realPath = cursor.moveToFirst() ? cursor.getString(column_index) : "";
                cursor.close();
            }
        }
        return realPath;
    }

    /**
     * Returns a file URI for the new capture target and, as a side effect, stores its path in
     * imagePath.
     */
    private Uri getOutputMediaFileUri(int type) {
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
            return null;
        }
        imagePath = mediaFile.getPath();
        return Uri.fromFile(mediaFile);
    }

    /**
     * Returns a not-yet-created file in the ActPic folder under the public Pictures directory,
     * creating the folder if needed, or null if that fails. Names come from the current time to
     * the second, so two captures in one second share a name.
     */
    private File getOutputMediaFile(int type) {
        File mediaFile, mediaStorageDir;

        mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "ActPic");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("ActPic", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

}

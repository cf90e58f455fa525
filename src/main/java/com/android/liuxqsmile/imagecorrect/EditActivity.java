/*
 * Hosts an ImageSurface that fills the screen and drives it for one image. The path comes from a
 * string extra keyed by Intent.ACTION_SEND or, failing that, from an EXTRA_STREAM content URI
 * resolved through MediaStore. onResume loads that path into the surface, or closes the activity
 * with a toast. Menu items are forwarded to the surface's rotate, preview and reset actions, and
 * its four key points survive recreation through the saved-state bundle. startViewerActivity opens
 * ImageViewer on a new file, and a RESULT_OK reply closes this editor too.
 */
package com.android.liuxqsmile.imagecorrect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.liuxqsmile.imagecorrect.R;

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends Activity {

    /**
     * Created in onCreate; every later callback dereferences it without a null check.
     */
    ImageSurface myImageSurface = null;
    /**
     * Null or empty means no usable path was found; onResume then finishes the activity.
     */
    String imagePath = "";

    public int mMemoryLimit = 0;

    private static final int VIEW_IMAGE_REQUEST = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myImageSurface = new ImageSurface(this);
        myImageSurface.setParent(this);

        Intent intent = getIntent();
        Bundle initParas = intent.getExtras();
        // StartActivity supplies the file path under this key; when it is absent, the content URI
        // in EXTRA_STREAM is resolved instead.
        imagePath = initParas.getString(Intent.ACTION_SEND);
        if (imagePath == null) {
            Uri imageUri = (Uri) initParas
                    .get(Intent.EXTRA_STREAM);
            // May yield an empty string, which onResume treats as failure.
            imagePath = getRealPathFromURI(imageUri);
        }

        RelativeLayout myLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mImageParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        myLayout.addView(myImageSurface, mImageParams);

        setContentView(myLayout);

    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // Bundles have no Point list, so the coordinates go in as two parallel integer lists with
        // matching indices.
        ArrayList<Integer> x = myImageSurface.getKeyPointImageX();
        ArrayList<Integer> y = myImageSurface.getKeyPointImageY();

        saveState.putString("imagePath", imagePath);
        saveState.putIntegerArrayList("KeypointImageX", x);
        saveState.putIntegerArrayList("KeypointImageY", y);
    }

    @Override
    public void onRestoreInstanceState(Bundle loadState) {
        super.onRestoreInstanceState(loadState);

        imagePath = loadState.getString("imagePath");

        ArrayList<Integer> xList = loadState.getIntegerArrayList("KeypointImageX");
        ArrayList<Integer> yList = loadState.getIntegerArrayList("KeypointImageY");

        // Pairs entries by index; yList is read at each index of xList.
        List<Point> point = new ArrayList<>();
        for (int i = 0; i < xList.size(); i++) {
            point.add(new Point(xList.get(i), yList.get(i)));
        }
        // Only a full set of four is applied. Restore runs before onResume, so these points are
        // set before loadImage is called again.
        if (point.size() == 4) {
            myImageSurface.setKeyPointImage(point);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both a null and an empty path end the activity; a real path is reloaded on every resume,
        // including after restore.
        if (imagePath == null) {
            Toast.makeText(this, "Make sure the picture is on local storage!",
                    Toast.LENGTH_LONG).show();
            finish();
        }else if(!imagePath.isEmpty()){
            myImageSurface.loadImage(imagePath);
        }
        else {
            Toast.makeText(this, "Make sure the picture is on local storage!",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed here so a dialog the surface opened does not outlive the activity window.
        if (myImageSurface.progressDialog != null) {
            myImageSurface.progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return false; only unknown ids take the superclass's answer.
        boolean state = false;
        switch (item.getItemId()) {
            case R.id.action_rotateleft:
                myImageSurface.actionRotateLeft();
                break;
            case R.id.action_rotateright:
                myImageSurface.actionRotateRight();
                break;
            case R.id.action_preview:
                myImageSurface.actionPreview();
                break;
            case R.id.action_reset:
                myImageSurface.actionReset();
                break;
            default:
                state = super.onOptionsItemSelected(item);
        }
        return state;
    }

    /**
     * Returns "" for a null URI. Without a resolver cursor it falls back to the URI's own path;
     * otherwise it reads the DATA column of the first row, or "" when there is no row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String realPath;
        if (contentUri == null) {
            Toast.makeText(this, "Cannot open file!", Toast.LENGTH_LONG).show();
            realPath = "";
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Asks the provider only for the DATA column, which holds the file path for MediaStore
            // images.
            Cursor cursor = getContentResolver().query(contentUri, proj, null,
                    null, null);
            if (cursor == null) {
                realPath = contentUri.getPath();
            } else {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                realPath = cursor.moveToFirst() ? cursor.getString(column_index) : "";
                cursor.close();
            }
        }
        return realPath;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case VIEW_IMAGE_REQUEST:
                // A RESULT_OK reply, which the viewer sends after saving, closes the editor as
                // well; a cancel leaves it open.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }

        }

    }

    /**
     * Scans the new file into the media store, then opens the viewer with both the new path and
     * the path being edited. The viewer deletes the edited file when overwriting.
     */
    public void startViewerActivity(String newImagePath) {
        MediaScannerConnection.scanFile(this, new String[]{newImagePath}, null,
                null);
        Intent intent = new Intent(this, ImageViewer.class);
        intent.putExtra("ImagePath", newImagePath);
        intent.putExtra("OriginalImage", imagePath);
        startActivityForResult(intent, VIEW_IMAGE_REQUEST);
    }

}

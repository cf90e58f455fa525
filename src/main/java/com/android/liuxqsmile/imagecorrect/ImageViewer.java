/*
 * Previews a corrected image file and lets the user stretch it to a chosen aspect ratio before
 * saving. The action bar list picks a target width-to-height ratio, and the menu picks portrait or
 * landscape. Each change re-decodes a downsampled bitmap from disk with loadBitmap and then
 * squeezes one axis in scaleImage, so stretches never compound. Saving re-decodes the file at full
 * size, applies the same stretch and writes it back over imagePath as JPEG; overwrite also deletes
 * the original file and its MediaStore row. Save reports RESULT_OK and reset reports
 * RESULT_CANCELED to the caller before finishing.
 */
package com.android.liuxqsmile.imagecorrect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.liuxqsmile.imagecorrect.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageViewer extends Activity {

    ImageView myImageView = null;

    boolean isBitmapChanged = false;

    /**
     * Bitmap currently shown; replaced on every load or stretch and cleared after a successful
     * write.
     */
    private Bitmap mBitmap;
    private String imagePath;
    private String originalImagePath;
    /**
     * Target ratio last picked in the list, reapplied by the orientation items and by saveBitmap;
     * starts at 1.0.
     */
    private float mXYScale = 1.0f;

    private Direction imageDirect = Direction.portrait;
    /**
     * Width over height of the last sampled decode, used as the divisor in scaleImage. Being
     * static, it is shared by every ImageViewer instance.
     */
    private static float mXYratio = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        Intent myIntent = getIntent();

        Bundle initParas = myIntent.getExtras();
        imagePath = initParas.getString("ImagePath");
        originalImagePath = initParas.getString("OriginalImage");

        // Entry order must match the position cases in mOnNavigationListenerL and the icon array
        // in MyAdapter.
        String[] spinText = {"Scale", "Paper A/B \u221a2:1", "Screen 4:3",
                "Screen 16:9", "Other 3:2"};
        SpinnerAdapter mSpinnerAdapterL = new MyAdapter(this,
                R.layout.viewspinner, spinText);

        getActionBar().setListNavigationCallbacks(mSpinnerAdapterL,
                mOnNavigationListenerL);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        myImageView = findViewById(R.id.myImageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the file as decoded, without reapplying mXYScale.
        loadBitmap();
        myImageView.setImageBitmap(mBitmap);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
        outState.putString("OriginalImage", originalImagePath);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        imagePath = inState.getString("imagePath");
        originalImagePath = inState.getString("OriginalImage");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viewermenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean state = false;
        switch (item.getItemId()) {
            case R.id.action_save:
                actionSave(false);
                break;

            case R.id.action_landscape:
                // Reloading before scaling starts from the unstretched pixels, so the new
                // orientation replaces the old stretch instead of adding to it.
                if (imageDirect != Direction.landscape) {
                    imageDirect = Direction.landscape;
                    loadBitmap();
                    scaleImage(mXYScale);
                    myImageView.setImageBitmap(mBitmap);
                }
                break;
            case R.id.action_portrait:
                if (imageDirect != Direction.portrait) {
                    imageDirect = Direction.portrait;
                    loadBitmap();
                    scaleImage(mXYScale);
                    myImageView.setImageBitmap(mBitmap);
                }
                break;
            case R.id.action_reset:
                actionReset();
                break;
            case R.id.action_overwrite:
                actionSave(true);
                break;
            default:
                state = super.onOptionsItemSelected(item);
        }
        return state;
    }

    private void actionReset() {
        Intent data = getIntent();

        // Without a parent activity only the cancel result is set; inside a parent, the generated
        // file is deleted first and the parent gets the result.
        if (getParent() == null) {
            setResult(Activity.RESULT_CANCELED, data);
        } else {
            File mFile = new File(imagePath);
            if (mFile.exists()) {
                mFile.delete();
            }
            getParent().setResult(Activity.RESULT_CANCELED, data);
        }

        finish();
    }

    /**
     * When overwriting, the original file and its MediaStore row (matched by DATA path) are
     * removed after a successful save. A failed save only shows a toast.
     */
    private void actionSave(final boolean isOverwrite) {
        // Whatever saveBitmap returns, RESULT_OK is set below, so EditActivity also finishes after
        // a failed save.
        boolean isOK = saveBitmap();
        if (isOK) {
            Toast.makeText(getApplicationContext(), "Saved to: " + imagePath,
                    Toast.LENGTH_LONG).show();
            MediaScannerConnection.scanFile(this, new String[]{imagePath},
                    null, null);
            if (isOverwrite) {
                // Removed only after the new file is written and scanned; the MediaStore delete
                // matches the row whose DATA equals this path.
                File mFile = new File(originalImagePath);
                if (mFile.exists()) {
                    mFile.delete();
                }
                try {
                    getContentResolver().delete(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?",
                            new String[]{mFile.getPath()});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Cannot save image!",
                    Toast.LENGTH_LONG).show();
        }

        Intent data = getIntent();

        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }

        finish();
    }

    public void loadBitmap() {
        File mFile = new File(imagePath);
        if (mFile.exists()) {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen first.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            Bitmap.Config conf = Bitmap.Config.RGB_565;

            int screenWidth = 1080;
            int screenHeight = 1080;

            // Fits both sides near a 1080 by 1080 box; BitmapFactory rounds a sample size that is
            // not a power of two down to one.
            options.inSampleSize = fCalculateInSampleSize(options, screenWidth,
                    screenHeight);
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, and a mutable bitmap can be
            // drawn on later.
            options.inPreferredConfig = conf;
            options.inMutable = true;

            mBitmap = BitmapFactory.decodeFile(imagePath, options);
            // Example: a 4000 by 3000 file gets sample size 4 and decodes to 1000 by 750, so
            // mXYratio becomes about 1.333.
            mXYratio = (float) mBitmap.getWidth() / mBitmap.getHeight();
        } else {
            finish();
        }

    }

    /**
     * Picks the larger of the rounded height and width ratios to the requested size, or 1 when the
     * image already fits. Rounding lets sides up to 1.5 times the target through at 1: a 1600 by
     * 1200 image gives round(1.48)=1 and round(1.11)=1.
     */
    public int fCalculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Shrinks exactly one axis so the bitmap's width over height becomes the target, so pixels are
     * never enlarged. It shrinks the width when the target is narrower than the current ratio and
     * the height otherwise; landscape inverts the target. Example: a 1000 by 750 bitmap in
     * portrait with target 0.7072 gives diffRatio 0.530, so width becomes 530. In landscape the
     * target is 1.414 and diffRatio 1.061, so height becomes 707.
     */
    private void scaleImage(float XYratio) {
        float scaleRatio;
        if (imageDirect == Direction.landscape) {
            scaleRatio = 1 / XYratio;
        } else {
            scaleRatio = XYratio;
        }

        Matrix matrix = new Matrix();

        float diffRatio = scaleRatio / mXYratio;

        if (diffRatio < 1.0f) {
            matrix.postScale(diffRatio, 1.0f);
        } else {
            matrix.postScale(1.0f, 1 / diffRatio);
        }

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix,
                true);
    }

    private boolean saveBitmap() {
        // Decodes the file at full size, without sampling, and stretches it by mXYScale using
        // mXYratio from the last sampled decode.
        mBitmap = BitmapFactory.decodeFile(imagePath);
        scaleImage(mXYScale);

        File file = new File(imagePath);
        FileOutputStream outStream = null;
        boolean isOK = false;
        try {
            outStream = new FileOutputStream(file);
            try {
                // JPEG at quality 90 replaces the file's earlier contents at the same path.
                isOK = mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();
                // Drops the large full-size bitmap once written, since the activity finishes right
                // after.
                mBitmap = null;
            } catch (IOException e) {
                isOK = false;
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return isOK;
    }

    ActionBar.OnNavigationListener mOnNavigationListenerL = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int position, long itemId) {
            // Position 0 keeps the decoded ratio and sets orientation to original, which makes
            // diffRatio 1 and leaves the bitmap unchanged. Other positions give the label's ratio
            // in its short-over-long form, such as about 0.75 for Screen 4:3, and keep the current
            // orientation.
            float selectedXYratio = mXYratio;
            switch (position) {
                case 0:
                    imageDirect = Direction.original;
                    break;
                case 1:
                    selectedXYratio = 0.7072136f;
                    break;
                case 2:
                    selectedXYratio = 0.7501876f;
                    break;
                case 3:
                    selectedXYratio = 0.5624297f;
                    break;
                case 4:
                    selectedXYratio = 0.6666667f;
                    break;
            }

            mXYScale = selectedXYratio;
            loadBitmap();
            scaleImage(selectedXYratio);
            myImageView.setImageBitmap(mBitmap);

            return true;
        }
    };

    /**
     * Builds each list row from the viewspinner layout, pairing the label at a position with the
     * icon at the same index; images needs an entry for every label.
     */
    public class MyAdapter extends ArrayAdapter<String> {

        private final String[] values;
        Integer[] images = {R.drawable.rectange_ang, R.drawable.landscape,
                R.drawable.projector, R.drawable.screen, R.drawable.threetwo};

        public MyAdapter(Context context, int textViewResourceId,
                         String[] objects) {
            super(context, textViewResourceId, objects);
            values = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {

            // A fresh row is inflated on every call; convertView is not reused.
            View row = getLayoutInflater().inflate(R.layout.viewspinner,
                    parent, false);
            TextView label = row.findViewById(R.id.textView1);
            label.setText(values[position]);
            ImageView icon = row.findViewById(R.id.imageView1);
            icon.setImageResource(images[position]);

            return row;
        }

    }

}

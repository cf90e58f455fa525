/*
 * Robolectric tests for ImageViewer, opened with the same ImagePath and OriginalImage extras that
 * preview passes. The picture is filled edge to edge with the light colour, so only its size
 * matters. A ratio is chosen through the action bar's navigation list, and the tests check the
 * displayed bitmap's size, what Save and Overwrite write and delete, what Reset leaves alone, and
 * the result code each one sets.
 */
package com.android.liuxqsmile.imagecorrect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.liuxqsmile.imagecorrect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
    private final File original = new File(dir, "doc.jpg");

    /** Opens the viewer as EditActivity does, on a plain light picture of the given size. */
    private ImageViewer view(int width, int height) throws Exception {
        // The 10x10 original only has to exist, so that Overwrite has a file to remove.
        Host.document(dir, "doc.jpg", 10, 10, 0, 0, 10, 0, 10, 10, 0, 10);
        File picture = Host.document(dir, "doc_actpic.JPG", width, height,
                0, 0, width, 0, width, height, 0, height);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, new Intent()
                .putExtra("ImagePath", picture.getPath())
                .putExtra("OriginalImage", original.getPath())).setup().get();
        // Lets the main-looper work that loads the picture run before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static void pick(ImageViewer viewer, int position) {
        // Picks the ratio the way a choice in the navigation spinner does, then runs the callbacks
        // it posts.
        viewer.getActionBar().setSelectedNavigationItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(ImageViewer viewer) {
        // The displayed drawable must be a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) viewer.myImageView.getDrawable()).getBitmap();
    }

    private static void size(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth(), 2);
        assertEquals(height, bitmap.getHeight(), 2);
    }

    /**
     * Depth-first search that returns the first Spinner under the decor view: the action bar's
     * navigation list.
     */
    private static Spinner spinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ratioListStretchesAFreshLoadToThePickedRatio() throws Exception {
        ImageViewer viewer = view(800, 600);
        size(800, 600, shown(viewer));
        Spinner list = spinner(viewer.getWindow().getDecorView());
        SpinnerAdapter rows = list.getAdapter();
        String[] labels = {"Scale", "Paper A/B \u221a2:1", "Screen 4:3", "Screen 16:9", "Other 3:2"};
        assertEquals(labels.length, rows.getCount());
        for (int i = 0; i < labels.length; i++) {
            View row = rows.getDropDownView(i, null, list);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.textView1)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.imageView1)).getDrawable());
        }

        pick(viewer, 3);
        // 16:9 in portrait keeps the height at 600 and narrows the width to 600*9/16 = 337.5,
        // shown as 338. 3:2 gives 600*2/3 = 400, and Scale brings back 800x600.
        size(338, 600, shown(viewer));
        pick(viewer, 4);
        size(400, 600, shown(viewer));
        pick(viewer, 0);
        size(800, 600, shown(viewer));
    }

    @Test
    public void orientationAppliesThePickedRatio() throws Exception {
        ImageViewer viewer = view(800, 600);
        pick(viewer, 3);
        shadowOf(viewer).clickMenuItem(R.id.action_landscape);
        // Landscape 16:9 keeps the width at 800 and gives 800*9/16 = 450 in height; portrait
        // returns to 338x600.
        size(800, 450, shown(viewer));
        shadowOf(viewer).clickMenuItem(R.id.action_portrait);
        size(338, 600, shown(viewer));
    }

    @Test
    public void saveStretchesTheFullFileInPlace() throws Exception {
        ImageViewer viewer = view(2400, 1800);
        // The 2400x1800 file is shown at half size, 1200x900.
        size(1200, 900, shown(viewer));
        pick(viewer, 3);
        shadowOf(viewer).clickMenuItem(R.id.action_save);

        String saved = new File(dir, "doc_actpic.JPG").getPath();
        // Save stretches the full-size file, not the shown copy: 1800*9/16 = 1012.5, so 1012 wide
        // by 1800 tall.
        size(1012, 1800, BitmapFactory.decodeFile(saved));
        assertEquals("Saved to: " + saved, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
        // Save leaves the original in place; only Overwrite removes it.
        assertTrue(original.exists());
    }

    @Test
    public void overwriteAlsoRemovesTheOriginalAndItsMediaRow() throws Exception {
        ImageViewer viewer = view(800, 600);
        pick(viewer, 2);
        shadowOf(viewer).clickMenuItem(R.id.action_overwrite);

        // 4:3 portrait gives 600*3/4 = 450 wide.
        size(450, 600, BitmapFactory.decodeFile(new File(dir, "doc_actpic.JPG").getPath()));
        assertFalse(original.exists());
        // The media row is removed by a delete on the images table, matching the DATA column
        // against the original's path.
        ShadowContentResolver.DeleteStatement delete = shadowOf(viewer.getContentResolver())
                .getDeleteStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, delete.getUri());
        assertEquals(MediaStore.Images.Media.DATA + "=?", delete.getWhere());
        assertEquals(Arrays.asList(original.getPath()), Arrays.asList(delete.getSelectionArgs()));
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void resetGoesBackWithoutSaving() throws Exception {
        ImageViewer viewer = view(800, 600);
        pick(viewer, 3);
        File picture = new File(dir, "doc_actpic.JPG");
        long written = picture.lastModified();
        // Picking a ratio writes nothing; Reset must leave the file's timestamp and 800x600 size
        // untouched.
        shadowOf(viewer).clickMenuItem(R.id.action_reset);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
        assertEquals(written, picture.lastModified());
        size(800, 600, BitmapFactory.decodeFile(picture.getPath()));
    }

    @Test
    public void sampleSizeTakesTheLargerRoundedRatio() throws Exception {
        // The picture only serves to create the activity the method lives on.
        ImageViewer viewer = view(100, 100);
        // The expected values follow from the larger ratio rounded: 4000/1080 ≈ 3.7 gives 4,
        // 2400/1080 ≈ 2.2 gives 2, 1500/1080 ≈ 1.4 gives 1, and 1000/1080 ≈ 0.93 gives 1.
        int[][] cases = {
                // width, height, sample size against 1080x1080
                {1000, 800, 1},
                {4000, 3000, 4},
                {1000, 2400, 2},
                {1500, 1000, 1},
        };
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(Arrays.toString(c), c[2],
                    viewer.fCalculateInSampleSize(options, 1080, 1080));
        }
    }
}

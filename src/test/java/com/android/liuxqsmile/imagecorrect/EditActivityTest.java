/*
 * Robolectric tests that drive EditActivity and its ImageSurface on synthetic JPEGs. Each test
 * builds the activity from an intent that carries either a file path under the ACTION_SEND extra
 * key or a shared stream URI. It then calls the surface callbacks by hand with an 800x600 size and
 * polls until the progress dialog closes. Corners are read in two ways: in image space through
 * getKeyPointImageX/Y, and in view space from the private mKeyPoints list through reflection.
 * Touch events and menu clicks are fed straight to the surface or the activity, and the tests
 * check how the outline responds.
 */
package com.android.liuxqsmile.imagecorrect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.liuxqsmile.imagecorrect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Every synthetic picture and every output file in these tests lives here; Host.document
     * creates the folder on its first write.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");

    private File wide() throws Exception {
        // An 800x600 dark picture with a light quadrilateral whose corners run clockwise from
        // top-left: (150,100), (650,120), (630,500), (170,480).
        return Host.document(dir, "doc.jpg", 800, 600, 150, 100, 650, 120, 630, 500, 170, 480);
    }

    private static ActivityController<EditActivity> edit(Intent intent) {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // handled the intent when this returns.
        return Robolectric.buildActivity(EditActivity.class, intent).setup();
    }

    private static Intent path(File file) {
        // The key is the action constant itself, not EXTRA_STREAM; the path-based intents in these
        // tests all use this form.
        return new Intent().putExtra(Intent.ACTION_SEND, file.getPath());
    }

    /** The host creates the surface with the view's size; detection runs to its end. */
    private static ImageSurface sized(EditActivity activity) throws Exception {
        // The callbacks are called directly, created before changed, and the 800x600 size is what
        // the tests treat as the start of loading and detection.
        ImageSurface surface = activity.myImageSurface;
        SurfaceHolder holder = surface.getHolder();
        surface.surfaceCreated(holder);
        surface.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 600);
        // Returns once the dialog is gone, or after Host.await's time limit; later assertions
        // catch a run that never finished.
        Host.await(surface);
        return surface;
    }

    @SuppressWarnings("unchecked")
    private static List<Point> outline(ImageSurface surface) throws Exception {
        // This is a shallow copy: the list is new, but the Point objects are still the surface's
        // own.
        Field field = ImageSurface.class.getDeclaredField("mKeyPoints");
        field.setAccessible(true);
        return new ArrayList<>((List<Point>) field.get(surface));
    }

    private static void near(Point expected, Point actual, int tolerance) {
        // Both coordinates must each be within the tolerance, so the allowed region is a square
        // box; the message shows both points.
        assertTrue(expected + " vs " + actual, Math.abs(expected.x - actual.x) <= tolerance
                && Math.abs(expected.y - actual.y) <= tolerance);
    }

    private static void touch(ImageSurface surface, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event skips view dispatch and goes
        // straight to the surface's handler.
        surface.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void opensFromPathOrShareAndRefusesWhatItCannotLoad() throws Exception {
        File doc = wide();
        // A plain path intent must yield exactly four detected corners.
        assertEquals(4, sized(edit(path(doc)).get()).getKeyPointImageX().size());

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc));
        // Checks that the manifest routes an image/jpeg ACTION_SEND to EditActivity, as a sharing
        // app would see it.
        assertEquals(EditActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(share, 0).activityInfo.name);
        assertEquals(4, sized(edit(share).get()).getKeyPointImageX().size());

        // A share with a null stream must give two toasts in order, "Cannot open file!" and then
        // the storage hint, and must finish the activity.
        EditActivity noUri = edit(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, (Uri) null)).get();
        assertTrue(ShadowToast.showedToast("Cannot open file!"));
        assertEquals("Make sure the picture is on local storage!", ShadowToast.getTextOfLatestToast());
        assertTrue(noUri.isFinishing());

        // A missing file does not finish the activity; the failure shows up only once the surface
        // tries to load.
        sized(edit(path(new File(dir, "gone.jpg"))).get());
        assertEquals("Cannot load Image!", ShadowToast.getTextOfLatestToast());

        // A file that is no picture: refused, and turning the empty view draws no outline.
        File note = new File(dir, "note.jpg");
        Files.write(note.toPath(), "not a picture".getBytes());
        // Clears toasts so the assertion below cannot pass on a toast left over from the
        // missing-file case.
        ShadowToast.reset();
        EditActivity text = edit(path(note)).get();
        ImageSurface empty = sized(text);
        assertEquals("Cannot load Image!", ShadowToast.getTextOfLatestToast());
        // Rotating with no image loaded must leave the view outline empty.
        shadowOf(text).clickMenuItem(R.id.action_rotateleft);
        assertTrue(outline(empty).isEmpty());
    }

    /**
     * Searches a 7x7 box centred on (x,y) for a strongly blue, weakly red pixel. The centre must
     * be at least 3 px from every edge of the bitmap, or getPixel throws.
     */
    private static boolean blueNear(Bitmap screen, int x, int y) {
        for (int i = x - 3; i <= x + 3; i++) {
            for (int j = y - 3; j <= y + 3; j++) {
                int pixel = screen.getPixel(i, j);
                if (Color.blue(pixel) > 200 && Color.red(pixel) < 80) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void detectsTheDocumentAndDrawsItsOutline() throws Exception {
        // A 1200x1600 picture. The expected corners below are these values halved, for example
        // (1050,1400) becomes (525,700), so image-space corners are in the loaded bitmap's pixels.
        File tall = Host.document(dir, "tall.jpg", 1200, 1600,
                200, 300, 1000, 250, 1050, 1400, 150, 1350);
        EditActivity activity = edit(path(tall)).get();
        ImageSurface surface = activity.myImageSurface;
        surface.surfaceCreated(surface.getHolder());
        surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 800, 600);
        // The dialog must already be showing right after sizing, which means detection runs off
        // the main thread until await lets it finish.
        assertTrue(surface.progressDialog.isShowing());
        Host.await(surface);
        assertFalse(surface.progressDialog.isShowing());

        // Loaded at half size: corners top-left, top-right, bottom-right, bottom-left.
        List<Integer> x = surface.getKeyPointImageX(), y = surface.getKeyPointImageY();
        Point[] drawn = {new Point(100, 150), new Point(500, 125), new Point(525, 700),
                new Point(75, 675)};
        for (int i = 0; i < 4; i++) {
            near(drawn[i], new Point(x.get(i), y.get(i)), 8);
        }

        // The bitmap is the same size as the view, so view-space outline points map directly onto
        // its pixels.
        Bitmap screen = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        surface.onDraw(new Canvas(screen));
        List<Point> view = outline(surface);
        Point a = view.get(0), b = view.get(1);
        // Blue must appear at the top edge's midpoint and 25 px along the top row, but not at the
        // centre: the outline is drawn as a line, not filled.
        assertTrue(blueNear(screen, (a.x + b.x) / 2, (a.y + b.y) / 2));
        assertTrue(blueNear(screen, a.x + 25, a.y));
        assertFalse(blueNear(screen, 400, 300));
    }

    @Test
    public void touchDragsCornersAndEdges() throws Exception {
        ImageSurface surface = sized(edit(path(wide())).get());
        List<Point> before = outline(surface);
        Point corner = before.get(0);

        // The finger lands 5 px off the corner and travels by (40,20). The expected corner moves
        // by (20,10), half the finger's travel, within 1 px.
        touch(surface, MotionEvent.ACTION_DOWN, corner.x + 5, corner.y + 5);
        touch(surface, MotionEvent.ACTION_MOVE, corner.x + 45, corner.y + 25);
        touch(surface, MotionEvent.ACTION_UP, corner.x + 45, corner.y + 25);
        near(new Point(corner.x + 20, corner.y + 10), outline(surface).get(0), 1);

        // The top edge's midpoint, dragged down by 40: both top corners slide along the sides.
        before = outline(surface);
        Point top0 = before.get(0), top1 = before.get(1);
        int midX = (top0.x + top1.x) / 2, midY = (top0.y + top1.y) / 2;
        touch(surface, MotionEvent.ACTION_DOWN, midX, midY);
        touch(surface, MotionEvent.ACTION_MOVE, midX, midY + 40);
        touch(surface, MotionEvent.ACTION_UP, midX, midY + 40);
        List<Point> after = outline(surface);
        for (int[] side : new int[][]{{0, 3}, {1, 2}}) {
            Point moved = after.get(side[0]), fixed = before.get(side[1]);
            Point was = before.get(side[0]);
            // Dragging the top midpoint by 40 moves each top corner down by 38, give or take 4.
            assertEquals(38, moved.y - was.y, 4);
            // The cross product divided by the side's length gives the moved corner's
            // perpendicular distance from the line through its old position and the fixed corner
            // below it; it must stay under 1.5 px.
            double cross = (double) (was.x - fixed.x) * (moved.y - fixed.y)
                    - (double) (was.y - fixed.y) * (moved.x - fixed.x);
            assertEquals(0, cross / Math.hypot(was.x - fixed.x, was.y - fixed.y), 1.5);
        }
        // The bottom corners must not move at all, so exact equality is required.
        assertEquals(before.get(2), after.get(2));
        assertEquals(before.get(3), after.get(3));

        // A touch at the view's bottom-left, far from every corner and edge, must leave the
        // outline unchanged; no ACTION_UP is sent.
        touch(surface, MotionEvent.ACTION_DOWN, 0, 600);
        touch(surface, MotionEvent.ACTION_MOVE, 60, 500);
        assertEquals(after, outline(surface));
    }

    @Test
    public void rotationTurnsTheViewAndKeepsTheOutlineOnTheImage() throws Exception {
        EditActivity activity = edit(path(wide())).get();
        ImageSurface surface = sized(activity);
        List<Point> upright = outline(surface);
        List<Integer> x = surface.getKeyPointImageX(), y = surface.getKeyPointImageY();

        shadowOf(activity).clickMenuItem(R.id.action_rotateleft);
        // Turned left, the 800x600 image fits the 800x600 view at 0.75, centred.
        List<Point> left = outline(surface);
        for (int i = 0; i < 4; i++) {
            near(new Point(175 + y.get(i) * 3 / 4, 600 - x.get(i) * 3 / 4), left.get(i), 2);
        }
        // Turning back right must restore the upright outline within 2 px.
        shadowOf(activity).clickMenuItem(R.id.action_rotateright);
        for (int i = 0; i < 4; i++) {
            near(upright.get(i), outline(surface).get(i), 2);
        }
    }

    @Test
    public void resetBringsBackTheStoredOutline() throws Exception {
        EditActivity activity = edit(path(wide())).get();
        ImageSurface surface = sized(activity);
        List<Point> upright = outline(surface);
        shadowOf(activity).clickMenuItem(R.id.action_rotateleft);
        List<Point> left = outline(surface);
        Point corner = left.get(2);
        // Rotates, then drags corner 2 by (-60,-60) without lifting, so reset has to undo both the
        // rotation and the drag.
        touch(surface, MotionEvent.ACTION_DOWN, corner.x, corner.y);
        touch(surface, MotionEvent.ACTION_MOVE, corner.x - 60, corner.y - 60);

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Reset must give the upright detected outline exactly, and turning left again must
        // reproduce the earlier rotated outline.
        assertEquals(upright, outline(surface));
        shadowOf(activity).clickMenuItem(R.id.action_rotateleft);
        assertEquals(left, outline(surface));
    }

    /** Preview from the menu; returns the viewer's intent, or null when none was started. */
    private static Intent preview(EditActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_preview);
        // Preview runs behind the surface's progress dialog, so the test waits on it before
        // looking for the started activity.
        Host.await(activity.myImageSurface);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    @Test
    public void previewWarpsTheOutlineIntoAnUprightPicture() throws Exception {
        File doc = wide();
        EditActivity activity = edit(path(doc)).get();
        sized(activity);
        Intent viewer = preview(activity);

        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets both the source path and the output path, which is the source's base
        // name with _actpic.JPG, in the same folder.
        assertEquals(doc.getPath(), viewer.getStringExtra("OriginalImage"));
        String saved = new File(dir, "doc_actpic.JPG").getPath();
        assertEquals(saved, viewer.getStringExtra("ImagePath"));
        Bitmap picture = BitmapFactory.decodeFile(saved);
        // The top side is about 500 px long, the left side about 380.
        assertEquals(500, picture.getWidth(), 8);
        assertEquals(380, picture.getHeight(), 12);
        // Points near the corners and the middle must keep the document's light fill
        // (240,240,220), not the dark background.
        for (int[] at : new int[][]{{20, 20}, {250, 190}, {480, 350}}) {
            int pixel = picture.getPixel(at[0], at[1]);
            assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) > 180);
        }
    }

    @Test
    public void previewFallsBackToPicturesAndNeedsAnOutline() throws Exception {
        File doc = wide();
        EditActivity unsized = edit(path(doc)).get();
        // Without the sizing step no corners exist, so Preview starts no viewer.
        assertNull(preview(unsized));

        // The name beside the source is taken by a folder, so the file cannot be written there.
        assertTrue(new File(dir, "doc_actpic.JPG").mkdirs());
        EditActivity activity = edit(path(doc)).get();
        sized(activity);
        File pictures = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "ActPic/doc.jpg");
        assertEquals(pictures.getPath(), preview(activity).getStringExtra("ImagePath"));
        assertTrue(pictures.length() > 0);

        // The source is gone before Preview: a failure toast, and the viewer gets no file.
        EditActivity orphan = edit(path(wide())).get();
        sized(orphan);
        // wide() rewrote doc.jpg; deleting it after detection but before Preview makes the warp
        // fail. The viewer still starts, but with an empty ImagePath.
        assertTrue(new File(dir, "doc.jpg").delete());
        assertEquals("", preview(orphan).getStringExtra("ImagePath"));
        assertEquals("Cannot create image!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsFourCornersAndSkipsDetection() throws Exception {
        ActivityController<EditActivity> controller = edit(path(wide()));
        ImageSurface surface = sized(controller.get());
        List<Integer> x = surface.getKeyPointImageX(), y = surface.getKeyPointImageY();

        // After recreation the progress dialog is null, meaning detection never restarted, and the
        // corners come back unchanged from saved state.
        controller.recreate();
        ImageSurface again = sized(controller.get());
        assertNull(again.progressDialog);
        assertEquals(x, again.getKeyPointImageX());
        assertEquals(y, again.getKeyPointImageY());

        Bundle three = new Bundle();
        // Restoring lists of three points is not accepted: the activity was never sized, and its
        // corner lists stay empty.
        three.putIntegerArrayList("KeypointImageX", new ArrayList<>(Arrays.asList(1, 2, 3)));
        three.putIntegerArrayList("KeypointImageY", new ArrayList<>(Arrays.asList(1, 2, 3)));
        EditActivity fresh = edit(path(wide())).get();
        fresh.onRestoreInstanceState(three);
        assertTrue(fresh.myImageSurface.getKeyPointImageX().isEmpty());
    }

    @Test
    public void viewerResultClosesEditorOnlyAfterASave() throws Exception {
        EditActivity activity = edit(path(wide())).get();
        // Started directly, with no preview, so the only thing under test is how the result is
        // handled.
        activity.startViewerActivity(new File(dir, "doc_actpic.JPG").getPath());
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Cancelling in the viewer keeps the editor open; only RESULT_OK finishes it.
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sampleSizeCapsTheLongerRequestedSideAndTakesTheSmallerRatio() {
        // Built on the application context alone; no activity or surface callbacks are needed to
        // call the sample-size method.
        ImageSurface surface = new ImageSurface(RuntimeEnvironment.getApplication());
        int[][] cases = {
                // width, height, view width, view height, sample size
                {640, 480, 800, 600, 1},
                {4000, 3000, 1080, 1920, 3},
                {4800, 4000, 1920, 1080, 4},
                {1600, 600, 800, 600, 1},
        };
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            // The failure message prints the whole case row, so a failing row can be found at
            // once.
            assertEquals(Arrays.toString(c), c[4],
                    surface.fCalculateInSampleSize(options, c[2], c[3]));
        }
    }
}

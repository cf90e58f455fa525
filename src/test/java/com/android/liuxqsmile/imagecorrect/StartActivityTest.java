/*
 * Robolectric tests for the start screen, launched through the manifest's launcher intent. Buttons
 * are collected by their label and clicked. Each source, Gallery, Browse or Camera, must end by
 * opening EditActivity with a plain file path under the ACTION_SEND extra key. The Host.Media stub
 * turns content URIs into paths and records the camera file's path.
 */
package com.android.liuxqsmile.imagecorrect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;
import com.liuxqsmile.imagecorrect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the app as a launcher does; returns the controller and fills buttons by label. */
    private static ActivityController<Activity> launch(Map<String, Button> buttons)
            throws Exception {
        ActivityController<Activity> controller = Host.launch();
        // The activity's content root, so the search skips the window decor.
        ViewGroup root = controller.get().findViewById(android.R.id.content);
        collect(root, buttons);
        return controller;
    }

    private static void collect(View view, Map<String, Button> buttons) {
        if (view instanceof Button) {
            // Keyed by label; a second button with the same text would replace the first.
            buttons.put(((Button) view).getText().toString(), (Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /** The path that EditActivity was opened with, skipping intents for other components. */
    private static String editedPath(ShadowActivity shadow) {
        // Takes started intents off the queue until it finds the one for EditActivity, discarding
        // any others, and returns null once the queue is empty.
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null
                    && next.getComponent().getClassName().equals(EditActivity.class.getName())) {
                return next.getStringExtra(Intent.ACTION_SEND);
            }
        }
        return null;
    }

    @Test
    public void launcherOpensStartScreenWithButtonsAndBanner() throws Exception {
        Map<String, Button> buttons = new HashMap<>();
        Activity start = launch(buttons).get();

        assertTrue(start instanceof StartActivity);
        // Exactly three buttons, one for each image source.
        assertEquals(3, buttons.size());
        assertTrue(buttons.keySet().containsAll(java.util.Arrays.asList("Gallery", "Browse", "Camera")));
        AdView banner = start.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());
    }

    @Test
    public void galleryPickOpensEditorWithThePath() throws Exception {
        Map<String, Button> buttons = new HashMap<>();
        Activity start = launch(buttons).get();
        ShadowActivity shadow = shadowOf(start);

        buttons.get("Gallery").performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // A file URI's path goes straight to the editor.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new java.io.File("/sdcard/DCIM/a.jpg"))));
        assertEquals("/sdcard/DCIM/a.jpg", editedPath(shadow));

        // Registered before dataPath is set; the content URI is then resolved through the DATA
        // column this stub returns.
        Host.playMediaProvider();
        Host.Media.dataPath = "/sdcard/DCIM/b.jpg";
        buttons.get("Gallery").performClick();
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("/sdcard/DCIM/b.jpg", editedPath(shadow));

        buttons.get("Gallery").performClick();
        // A cancelled pick opens no editor.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(editedPath(shadow));
    }

    @Test
    public void browseLetsAFileBrowserChooseTheImage() throws Exception {
        Map<String, Button> buttons = new HashMap<>();
        ShadowActivity shadow = shadowOf(launch(buttons).get());

        buttons.get("Browse").performClick();
        Intent browse = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
        assertEquals("image/*", browse.getType());

        // A file chosen in a file browser is handled the same way as a gallery pick.
        shadow.receiveResult(browse, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new java.io.File("/sdcard/Download/c.png"))));
        assertEquals("/sdcard/Download/c.png", editedPath(shadow));
    }

    @Test
    public void cameraCaptureOpensEditorEvenAfterRecreation() throws Exception {
        // Registered before launch, so the camera's file call reaches the stub.
        Host.playMediaProvider();
        Map<String, Button> buttons = new HashMap<>();
        ActivityController<Activity> controller = launch(buttons);

        buttons.get("Camera").performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The first recorded call argument is the camera's output file, named IMG_ followed by
        // eight digits, an underscore and six digits, inside Pictures/ActPic.
        String output = Host.Media.scanned.get(0);
        assertTrue(output, output.matches(".*/Pictures/ActPic/IMG_\\d{8}_\\d{6}\\.jpg"));

        // The result arrives after recreation, so the output path must survive it for the editor
        // to get that path.
        controller.recreate();
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(output, editedPath(shadow));

        // A cancelled capture is silent; any other non-OK code gives a toast and no editor.
        shadow.receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        shadow.receiveResult(capture, Activity.RESULT_FIRST_USER, null);
        assertEquals("Failed to Capture Image!", ShadowToast.getTextOfLatestToast());
        assertNull(editedPath(shadow));

        // ActPic cannot be made (its name leads into a file): a toast, and the camera is not asked.
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File actPic = new File(pictures, "ActPic"), blocker = new File(pictures, "blocker");
        // The output file is deleted first so that the ActPic folder is empty and can be removed.
        // Then a plain file is created for the link to point through.
        assertTrue(new File(output).delete() && actPic.delete() && blocker.createNewFile());
        // ActPic becomes a link to a path beneath a regular file, so no directory can be created
        // there.
        Files.createSymbolicLink(actPic.toPath(), new File(blocker, "x").toPath());
        ShadowToast.reset();
        ShadowActivity blocked = shadowOf(launch(buttons).get());
        buttons.get("Camera").performClick();
        assertEquals("Failed to Capture Image!", ShadowToast.getTextOfLatestToast());
        // With the folder impossible to create, the camera is never started.
        assertNull(blocked.getNextStartedActivity());
    }
}

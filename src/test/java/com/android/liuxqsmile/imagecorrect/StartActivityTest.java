package com.android.liuxqsmile.imagecorrect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.liuxqsmile.imagecorrect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as a launcher does; returns the controller and fills buttons by label. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch(Map<String, Button> buttons) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(
                launcher.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, launcher).setup();
        ViewGroup root = controller.get().findViewById(android.R.id.content);
        collect(root, buttons);
        return controller;
    }

    private static void collect(View view, Map<String, Button> buttons) {
        if (view instanceof Button) {
            buttons.put(((Button) view).getText().toString(), (Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    /** The path that EditActivity was opened with, skipping intents for other components. */
    private static String editedPath(ShadowActivity shadow) {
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
        assertEquals(3, buttons.size());
        assertTrue(buttons.keySet().containsAll(java.util.Arrays.asList("Gallery", "Browse", "Camera")));
        AdView banner = start.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner).getText().toString());
    }
}

package com.android.liuxqsmile.imagecorrect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: the media provider, the camera's file and waiting for work. */
class Host {

    /** Plays Android's media provider: answers the DATA column and the camera's file scan. */
    public static class Media extends ContentProvider {
        /**
         * Returned for every query whatever the URI or selection; tests set it before the app
         * resolves a content URI.
         */
        static String dataPath;
        /**
         * Holds the arg of every call() in order; cleared only by playMediaProvider.
         */
        static final List<String> scanned = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sortOrder) {
            // One row, one DATA column, no matter what projection was asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{dataPath});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            Bundle out = new Bundle();
            // Every call gets the same content URI back under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the activity that the manifest names as launcher, as a device's launcher does. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so tests do not name the start activity; if no launcher is
        // declared this is null and the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(
                launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup();
    }

    static void playMediaProvider() {
        Media.scanned.clear();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** A light quadrilateral (x0,y0, x1,y1, x2,y2, x3,y3 clockwise) on a dark JPEG. */
    static File document(File dir, String name, int width, int height, int... corners)
            throws Exception {
        // Needs at least eight corner values; only the first eight are used.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 30));
        Path path = new Path();
        path.moveTo(corners[0], corners[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(corners[i], corners[i + 1]);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 220));
        canvas.drawPath(path, paint);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy and blurs the edges a little, which is why the tests compare corners
            // with tolerances.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Waits for the surface's AsyncTask on its background thread, then runs onPostExecute. */
    static void await(ImageSurface surface) throws InterruptedException {
        // At most 2400 polls of 25 ms, about 60 s. It stops at once if the dialog is null, for
        // example when detection never started, or once it is hidden.
        for (int i = 0; i < 2400 && surface.progressDialog != null
                && surface.progressDialog.isShowing(); i++) {
            Thread.sleep(25);
            // Runs the tasks posted to the main looper, including the task's completion step, so
            // the dialog can close.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

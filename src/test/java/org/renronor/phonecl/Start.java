package org.renronor.phonecl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as its host runs it: main in Robolectric, the keys of -Dkeys pressed in order
 * (a view id in the window on top, or, with no dialog showing, an options-menu item), then target/screen.png (and
 * target/dialog.png of a dialog on top) and what the screen shows.
 * mvn test -Dtest=Start -Dkeys=button1,button1,n8,n7,n6,n5,n4,n3,n2,n1,whats_whats
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(main.class).setup().get();
        settle();
        // With no -Dkeys, or with empty items such as a trailing comma, nothing is pressed.
        for (String key : System.getProperty("keys", "").split(",")) {
            if (!key.trim().isEmpty()) press(activity, key.trim());
        }
        save(activity.getWindow().getDecorView(), "screen");
        Dialog dialog = topDialog();
        if (dialog != null) save(dialog.getWindow().getDecorView(), "dialog");
        ImageView icon = activity.findViewById(R.id.whats_icon);
        // peek leaves the intent in the queue, unlike getNextStartedActivity.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        System.out.println("input: " + ((TextView) activity.findViewById(R.id.whats_input)).getText());
        System.out.println("hint: " + ((TextView) activity.findViewById(R.id.whats_text)).getText());
        System.out.println("icon: " + name(activity, icon.getDrawable()) + " on " + name(activity, icon.getBackground()));
        System.out.println("last intent: " + (intent == null ? "none" : intent.getAction() + " " + intent.getData() + " " + intent.getExtras()));
        System.out.println("dialog on top: " + (dialog != null) + "; finished: " + activity.isFinishing());
    }

    /** Clicks the view with this id name in the window on top, or else the menu item, then settles */
    static void press(Activity activity, String key) throws InterruptedException {
        int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
        // Dialog buttons such as button1 and button2 have android ids, not app ids.
        if (id == 0) id = activity.getResources().getIdentifier(key, "id", "android");
        Dialog dialog = topDialog();
        // With a dialog open, only its window is searched, so views under it can't be clicked.
        View view = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView().findViewById(id);
        if (view != null) view.performClick();
        else if (dialog != null || id == 0 || !shadowOf(activity).clickMenuItem(id)) throw new IllegalArgumentException("No key " + key);
        settle();
    }

    static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in the list, so the newest one still showing is taken.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Runs the main looper until the app's background threads have ended, 10 s at most */
    static void settle() throws InterruptedException {
        // 200 rounds of 50 ms cap the wait at 10 s; at the cap it returns without an error.
        for (int i = 0; i < 200; i++) {
            boolean running = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // This thread runs Start's own org.renronor frames and would always count as busy.
                if (thread.getKey() == Thread.currentThread()) continue;
                // A thread just started may show no frames yet
                running |= thread.getValue().length == 0 && thread.getKey().getName().startsWith("Thread-");
                for (StackTraceElement frame : thread.getValue()) {
                    running |= frame.getClassName().startsWith("org.renronor.");
                }
            }
            // This idle comes before the return, so whatever the threads posted before ending
            // still runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (!running) return;
            Thread.sleep(50);
        }
    }

    static String name(Activity activity, Drawable drawable) {
        // Drawables not made from a resource fall back to toString; a null drawable gives "null".
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? activity.getResources().getResourceEntryName(id) : String.valueOf(drawable);
    }

    private static void save(View view, String name) throws IOException {
        // The view must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // target/ must already exist under the working directory, or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Renders the app's screens headlessly with native graphics, so real pixels are drawn, then writes
 * them as PNG files and prints the texts they show. One run launches MainActivity through a
 * launcher intent and saves its decor view. The other seeds a calendar event and a battery state,
 * creates MainService, takes its overlay windows from the shadowed window manager, saves the
 * status bar, drags it down and saves the panel. Both runs share printTexts, a depth-first walk
 * over the view tree, and save, which draws a view into a bitmap the size of its current layout.
 */
package com.welrovan.os10;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.welrovan.os10.activity.MainActivity;
import com.welrovan.os10.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the phone, and this run opens the app as the launcher
 * would, draws the screen to target/launch/main.png and prints the texts it shows. It is not a
 * test (surefire's patterns skip it): `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void main() throws IOException {
        // Same action, category and explicit component that a home screen sends, so the activity
        // receives the intent it would get on a phone.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.welrovan.os10", MainActivity.class.getName());
        // setup() drives the activity through create, start, resume and visible, so the views are
        // measured and laid out; without that their width and height would be zero and save could
        // not make a bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The decor view is the root of the whole window, so status and title areas are drawn
        // along with the content.
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        save(screen, "main.png");
    }

    /**
     * MainService as the phone would create it once enabled: the status bar, then a drag down on
     * it that opens the panel's today page. Writes status_bar.png and panel.png.
     */
    @Test
    public void service() throws IOException {
        // The provider must be registered under this authority before the insert, or the resolver
        // has nothing to send the event to.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        ContentValues event = new ContentValues();
        event.put("title", "Team meeting");
        // The event starts one day ahead (86,400,000 ms) and ends 30 minutes later (1,800,000 ms
        // on top of that).
        event.put("dtstart", System.currentTimeMillis() + 86400000L);
        event.put("dtend", System.currentTimeMillis() + 86400000L + 1800000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event);
        // A sticky broadcast stays stored, so a receiver that the service registers later for this
        // action still gets the 64-of-100 charging state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        Robolectric.buildService(MainService.class).create();
        // Runs the work the service posted while creating, so its windows exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow keeps every view added through the window manager, in the order added; the
        // code takes the first as the status bar and the second as the panel.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        View statusBar = windows.get(0);
        save(statusBar, "status_bar.png");
        long now = SystemClock.uptimeMillis();
        // One down at y 5, a single move to y 300 and an up make a 295 px drag down from inside
        // the bar.
        statusBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 5, 0));
        statusBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300, 0));
        statusBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        // Gives the panel's opening work a second of looper time before it is printed and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printTexts(windows.get(1));
        save(windows.get(1), "panel.png");
    }

    /**
     * Prints only TextViews that are shown and not empty; children of a hidden group are still
     * visited, but isShown is false for them, so they print nothing.
     */
    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The bitmap takes the view's laid-out size, so a view with zero width or height makes
     * createBitmap throw instead of writing a file.
     */
    static void save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which under Maven is the
        // module root.
        File file = new File("target/launch", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }
}

/*
 * Static helpers that keep no state between calls. They cover logging under one tag, starting
 * MainService and checking whether it runs, screen figures and dp conversion, drawable-to-bitmap
 * conversion, and the soft keyboard. They also give a short age label for notifications and on/off
 * reads of airplane mode, bluetooth, wifi, the ringer, auto-rotate, mobile data and GPS.
 */
package com.welrovan.os10.ultil;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welrovan.os10.service.MainService;

/**
 * Static helpers shared by the activity, the services and the panel views: logging, screen
 * figures, the keyboard, and the on/off state of the phone's radios and settings.
 */
public class Ultility {

    private static final String TAG = "Notify";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void startService(Context context) {
        // Starting a service that already runs creates no second instance; it only delivers
        // another start command.
        context.startService(new Intent(context, MainService.class));
    }

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and a match is made on the fully
        // qualified class name alone.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MainService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded: 24 dp at density 2.75 gives 66 px, and 40 dp at density 1.5 gives
        // 60.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A bitmap drawable's own bitmap is returned as is, so the caller shares it with the
            // drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size of their own (a plain colour) are drawn on a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole bitmap, so the drawable is drawn scaled to fill it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void showKeyboard(Context context, View view) {
        // The view takes focus first, because the input method opens for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the view's window token, so the view must be attached to a window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** How long ago a notification was posted, shortly: "now", "5m", "3h" or "2d". */
    public static String getTimeAgo(long time) {
        // Counts whole minutes, rounded down: 150 minutes gives "2h" and 2880 gives "2d". A time
        // in the future gives negative minutes and so "now".
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) {
            return "now";
        } else if (minutes < 60) {
            return minutes + "m";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "h";
        }
        return minutes / (24 * 60) + "d";
    }

    public static boolean isAirPlaneModeEnable(Context context) {
        // Before API 17 the airplane flag is read from Settings.System, and from then on from
        // Settings.Global; a missing value reads as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isBluetoothEnable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter, as on a device without bluetooth, counts as off; the context argument is
        // not used.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isWifiEnable(Context context) {
        // The WifiManager is taken from the application context rather than the given one.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /** Silent and vibrate both count as muted; only the normal ringer mode is sound on. */
    public static boolean isMuteMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isRotate(Context context) {
        // A value of 1 means auto-rotate is on; a missing setting reads as 0.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isMobileDataEnable(Context context) {
        // Reads the global setting named mobile_data, and an absent value counts as off.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
    }

    public static boolean isGPSEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers do not count.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}

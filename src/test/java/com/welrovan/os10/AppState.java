package com.welrovan.os10;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.welrovan.os10.instance.ContextSessionData;
import com.welrovan.os10.instance.SessionData;
import com.welrovan.os10.service.MainService;
import com.welrovan.os10.service.NotificationService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's statics live on from test to test in one Robolectric sandbox: each test starts from
 * the saved settings of its own application, as NotifyApplication loads them, and from no torch,
 * no night shift, no notification access and no local receivers.
 */
public final class AppState {

    public static void reset() throws Exception {
        // The singletons are cleared before onCreate, so what it loads does not mix with an
        // earlier test's state.
        clearStatic(ContextSessionData.class, "instance");
        // LocalBroadcastManager keeps the receivers of earlier tests' services in its singleton.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        ((NotifyApplication) RuntimeEnvironment.getApplication()).onCreate();
        // These are set after onCreate, so they win over whatever the saved settings restored.
        SessionData.getInstance().isFlashLightTurnOn = false;
        SessionData.getInstance().isNightShiftOn = false;
        NotificationService.isNotificationServiceRunning = false;
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A static field takes a null target. setAccessible opens private fields.
        field.set(null, null);
    }

    /** What the system's ActivityManager tells of MainService. */
    public static void setMainServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), MainService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // isMyServiceRunning matches by class name, so the component's class is all that counts
        // here.
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    public static boolean shows(ImageView view, int drawableRes) {
        Drawable expected = RuntimeEnvironment.getApplication().getDrawable(drawableRes);
        // Drawables loaded from the same resource share one constant state, so comparing by
        // identity tells which resource the view shows.
        return view.getDrawable() != null && view.getDrawable().getConstantState() == expected.getConstantState();
    }
}

/*
 * Opens MainService's panel by a drag on the status bar and checks each page: the calendar on the
 * today page, the quick buttons, the control centre, the notification list, the
 * notification-access prompt and app search. startAndOpenPanel creates the service and drags the
 * bar down past a third; most taps close the panel and start an activity, which
 * nextActivityClosingThePanel checks and consumes. Because such a tap closes the panel, loops drag
 * it open again before each button. The calendar provider is registered in setUp for every test,
 * and one test replaces it with nothing. Lists are given a size and laid out by row() before their
 * rows are read, and the drag and idle helpers come from MainServiceTest.
 */
package com.welrovan.os10.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.welrovan.os10.AppState;
import com.welrovan.os10.R;
import com.welrovan.os10.activity.MainActivity;
import com.welrovan.os10.fake_fragment.GeneralTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static com.welrovan.os10.service.MainServiceTest.drag;
import static com.welrovan.os10.service.MainServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The panel's pages and what MainService does for them, as the panel is opened by a drag. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    /**
     * The application context, for system services, the content resolver and notification
     * building.
     */
    private Context app;
    private MainService service;
    /**
     * Set by startAndOpenPanel, so tests must open the panel before using it.
     */
    private GeneralTab generalTab;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
        // Registered before any service exists, so the today page's queries reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /**
     * Drags from y 2 to 300, well past a third of the 470 px screen, and fails at once if the
     * panel did not open.
     */
    private void startAndOpenPanel() {
        service = Robolectric.buildService(MainService.class).create().get();
        idle();
        drag(service.statusBar, 2, 300);
        assertTrue(service.isPanelOpen);
        generalTab = service.panelView.adapter.generalTab;
    }

    /**
     * Reads and removes the next activity started anywhere in the app, then expects the panel
     * closed and FLAG_ACTIVITY_NEW_TASK set, which Android requires when a service starts an
     * activity; if no activity was started the intent is null and reading its flags fails.
     */
    private Intent nextActivityClosingThePanel() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(service.isPanelOpen);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    /**
     * Returns the new event's id from the last path segment of the URI the provider hands back.
     */
    private long insertEvent(String title, long start, long end) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", end);
        Uri uri = app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * The panel's list is not laid out by the test run, so it is measured at 320 px wide and up to
     * 1000 px tall and laid out; only then does the layout manager hold row views, and a position
     * that did not fit returns null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void todayPageListsTheRestOfTodayAndTomorrowAndATapOpensTheEvent() {
        // A zone where it is now about noon, so "later today" never crosses midnight.
        TimeZone original = TimeZone.getDefault();
        // Sets the zone offset to 12 minus the current UTC hour: at 09 UTC the zone is
        // "GMT+03:00", at 20 UTC it is "GMT-08:00", and either way the local hour is 12.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        try {
            long now = System.currentTimeMillis();
            long hour = 3600000L;
            // Three events: one already under way, one an hour ahead, one a day ahead; today's
            // list holding exactly one row shows the started event is left out.
            insertEvent("Started already", now - hour, now + hour);
            long lunch = insertEvent("Lunch", now + hour, now + 2 * hour);
            insertEvent("Dentist", now + 24 * hour, now + 25 * hour);
            startAndOpenPanel();

            RecyclerView today = generalTab.findViewById(R.id.rv_event_today);
            RecyclerView tomorrow = generalTab.findViewById(R.id.rv_event_tomorrow);
            assertEquals(1, today.getAdapter().getItemCount());
            assertEquals(1, tomorrow.getAdapter().getItemCount());
            // The empty-state block for today is hidden once there is an event to list.
            assertEquals(View.GONE, generalTab.findViewById(R.id.ll_today).getVisibility());
            TextView lunchRow = (TextView) row(today, 0).findViewById(R.id.row_tv_event);
            // A row reads the title, " at ", then the start formatted by GeneralTab.getDate.
            assertEquals("Lunch at " + GeneralTab.getDate(now + hour), lunchRow.getText().toString());
            assertTrue(((TextView) row(tomorrow, 0).findViewById(R.id.row_tv_event)).getText().toString().startsWith("Dentist at "));

            // Tapping an event row opens that event by its id in the calendar provider.
            row(today, 0).performClick();
            idle();
            Intent open = nextActivityClosingThePanel();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse("content://com.android.calendar/events/" + lunch), open.getData());

            // The tap closed the panel, so it is dragged open again before the tomorrow section is
            // tapped.
            drag(service.statusBar, 2, 300);
            generalTab.findViewById(R.id.ll_container_tomorrow).performClick();
            idle();
            // The tomorrow section opens a calendar time URI rather than a single event.
            assertTrue(nextActivityClosingThePanel().getData().toString().startsWith("content://com.android.calendar/time/"));
        } finally {
            // Restored in finally so the changed default zone cannot reach other tests.
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void withoutACalendarProviderTheTodayPageShowsNoEvents() {
        // Registering null removes the provider for this authority, so the page's calendar queries
        // find none.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", null);
        startAndOpenPanel();
        // Both empty-state blocks show when no events can be read.
        assertEquals(View.VISIBLE, generalTab.findViewById(R.id.ll_today).getVisibility());
        assertEquals(View.VISIBLE, generalTab.findViewById(R.id.lnl_tomorrow).getVisibility());
    }

    @Test
    public void quickButtonsOpenTheirSettingsOrToggleAtOnce() {
        startAndOpenPanel();
        // Entries line up with SmartNotification.resID by index; a null marks a button that
        // toggles in place and starts no activity, so the loop skips it.
        String[] settings = {Settings.ACTION_SETTINGS, null, Settings.ACTION_DATA_ROAMING_SETTINGS, null, null, null,
                Settings.ACTION_LOCATION_SOURCE_SETTINGS, null, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_AIRPLANE_MODE_SETTINGS};
        for (int i = 0; i < settings.length; i++) {
            if (settings[i] != null) {
                // Reopens the panel before each button, since the previous tap closed it.
                drag(service.statusBar, 2, 300);
                generalTab.findViewById(com.welrovan.os10.fake_fragment.SmartNotification.resID[i]).performClick();
                idle();
                assertEquals(settings[i], nextActivityClosingThePanel().getAction());
            }
        }

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The current wifi state decides what the toggle should do, so the test holds in either
        // starting state.
        boolean wasOn = wifi.isWifiEnabled();
        ImageView wifiButton = generalTab.findViewById(R.id.imv_button2);
        wifiButton.performClick();
        assertEquals(!wasOn, wifi.isWifiEnabled());
        // The icon follows the new state: if wifi was on, it is now off and shows icon_wifi1.
        assertTrue(AppState.shows(wifiButton, wasOn ? R.drawable.icon_wifi1 : R.drawable.icon_wifi2));
        // The wifi button toggles in place, so no activity is started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void controlCentreFlashlightAndBrightnessReachThePhoneAndBothPagesShowTheTorch() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        startAndOpenPanel();
        View controlCentre = service.panelView.adapter.smart_control_center;
        // Without a camera the torch stays off, and so do both buttons.
        controlCentre.findViewById(R.id.imv_flash_big).performClick();
        idle();
        assertTrue(AppState.shows((ImageView) controlCentre.findViewById(R.id.imv_flash_big), R.drawable.icon_flash_big1));
        assertTrue(AppState.shows((ImageView) generalTab.findViewById(R.id.imv_button5), R.drawable.icon_flashlight1));

        // Adds a camera with id "0", so from here on the torch can really be switched.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        controlCentre.findViewById(R.id.imv_flash_big).performClick();
        idle();
        // The torch is on and both the control centre's and the today page's buttons show it on.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(AppState.shows((ImageView) controlCentre.findViewById(R.id.imv_flash_big), R.drawable.icon_flash_big2));
        assertTrue(AppState.shows((ImageView) generalTab.findViewById(R.id.imv_button5), R.drawable.icon_flashlight2));

        // The today page's torch button turns it off again, and the control centre's icon follows,
        // so both pages share one torch state.
        generalTab.findViewById(R.id.imv_button5).performClick();
        idle();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertTrue(AppState.shows((ImageView) controlCentre.findViewById(R.id.imv_flash_big), R.drawable.icon_flash_big1));

        ((SeekBar) controlCentre.findViewById(R.id.brightness_seekbar)).setProgress(200);
        // Moving the brightness bar to 200 writes that same value into the system
        // screen-brightness setting.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void controlCentreAppButtonsCloseThePanelAndOpenTheApp() {
        startAndOpenPanel();
        View controlCentre = service.panelView.adapter.smart_control_center;
        // Buttons and their expected actions are paired by index.
        int[] buttons = {R.id.imv_timer_big, R.id.imv_camera_big, R.id.imv_airplane};
        String[] actions = {AlarmClock.ACTION_SET_TIMER, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, Settings.ACTION_AIRPLANE_MODE_SETTINGS};
        for (int i = 0; i < buttons.length; i++) {
            drag(service.statusBar, 2, 300);
            controlCentre.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(actions[i], nextActivityClosingThePanel().getAction());
        }
        drag(service.statusBar, 2, 300);
        // The calculator is opened through a selector that carries the calculator app category.
        controlCentre.findViewById(R.id.imv_calculator_big).performClick();
        idle();
        assertTrue(nextActivityClosingThePanel().getSelector().hasCategory(Intent.CATEGORY_APP_CALCULATOR));
    }

    /**
     * Builds a notification titled with the given text, with "from " plus the title as its body
     * and a content intent that opens MainActivity, adds it to the listener's active list, then
     * calls onNotificationPosted by hand as the system would after posting.
     */
    private void post(NotificationService listener, int id, CharSequence title) {
        Notification notification = new Notification.Builder(app).setContentTitle(title).setContentText("from " + title)
                .setSmallIcon(R.drawable.icon_wifi2)
                .setContentIntent(PendingIntent.getActivity(app, id, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
        notification.extras.putInt(Notification.EXTRA_SMALL_ICON, R.drawable.icon_wifi2);
        StatusBarNotification sbn = new StatusBarNotification(app.getPackageName(), app.getPackageName(), id, null,
                0, 0, notification, android.os.Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
    }

    @Test
    public void postedNotificationsShowInThePanelAndClearCancelsThem() {
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        startAndOpenPanel();
        post(listener, 1, "Lunch");
        // A bold span over all six letters; the row is expected to show the plain text "Parcel".
        SpannableString bold = new SpannableString("Parcel");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        post(listener, 2, bold);
        // A broadcast with no request in it changes nothing.
        app.sendBroadcast(new Intent(NotificationService.BROADCAST_FROM_MAIN_SERVICE));
        idle();

        RecyclerView list = service.panelView.findViewById(R.id.notify_recycler_view);
        // Both posts appear, and the later one sits at position 0.
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = row(list, 0);
        assertEquals("Parcel", ((TextView) newest.findViewById(R.id.Itemname)).getText().toString());
        assertEquals("from Parcel", ((TextView) newest.findViewById(R.id.text_content)).getText().toString());
        // A notification posted a moment ago shows "now" as its time.
        assertEquals("now", ((TextView) newest.findViewById(R.id.text_time)).getText().toString());
        assertEquals(View.GONE, service.panelView.findViewById(R.id.tv_no_noti).getVisibility());

        // Tapping the row fires its content intent, which starts MainActivity and closes the
        // panel.
        newest.findViewById(R.id.swipe_layout).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(service.isPanelOpen);

        // Clearing one row cancels only that notification, leaving "Lunch" active.
        newest.findViewById(R.id.tv_clear).performClick();
        idle();
        assertEquals(1, listener.getActiveNotifications().length);
        assertEquals("Lunch", listener.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));

        // The cancel button clears every remaining notification.
        service.panelView.findViewById(R.id.tv_cancel).performClick();
        idle();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void withoutNotificationAccessThePromptOpensTheSettingsScreenWhichOpensAccessSettings() {
        startAndOpenPanel();
        TextView prompt = service.panelView.findViewById(R.id.tv_no_noti);
        // Without notification access the list shows this prompt in place of notifications.
        assertEquals("Turn on Notification Permission", prompt.getText().toString());
        prompt.performClick();
        idle();

        Intent settingsScreen = nextActivityClosingThePanel();
        assertEquals(MainActivity.class.getName(), settingsScreen.getComponent().getClassName());
        // Feeding the prompt's intent into MainActivity makes it open the notification-listener
        // settings.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, settingsScreen).setup().get();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Installs a package with one activity, its icon as a drawable, and a launcher entry that
     * answers both the general launcher query and the same query limited to that package, so a
     * lookup by package finds the activity too.
     */
    private void installLauncherApp(String packageName, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.icon = R.drawable.icon_gps2;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = activity.applicationInfo;
        info.activities = new ActivityInfo[]{activity};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The app's icon as a bitmap, as the panel's search reads it.
        shadowOf(app.getPackageManager()).addDrawableResolution(packageName, activity.icon, app.getDrawable(activity.icon));
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = activity;
        resolve.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage(packageName), resolve);
    }

    @Test
    public void searchListsLauncherAppsByNameAndATapStartsOne() {
        installLauncherApp("com.example.maps", "Maps");
        installLauncherApp("com.example.mail", "Mail");
        installLauncherApp("com.example.clock", "Clock");
        // An icon that is no bitmap, as an adaptive icon is.
        shadowOf(app.getPackageManager()).addDrawableResolution("com.example.maps", R.drawable.icon_gps2, new ColorDrawable(Color.BLUE));
        // AsyncTask work runs inline, so app loading for search finishes before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startAndOpenPanel();
        EditText search = service.panelView.edt_search;
        // Tapping the field enters search mode, gives it a text input type and clears the window's
        // not-focusable flag so it can take key input.
        search.performClick();
        idle();
        assertTrue(service.panelView.isInSearchMode);
        assertEquals(InputType.TYPE_CLASS_TEXT, search.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue((service.panelParams.flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0);

        // "MA" matches Maps and Mail but not Clock, so matching ignores case.
        search.setText("MA");
        RecyclerView results = service.panelView.search_rv;
        assertEquals(2, results.getAdapter().getItemCount());
        // With no match the list is empty and the no-app-found message shows.
        search.setText("xyz");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, service.panelView.tv_no_app_found.getVisibility());

        // "clo" matches only Clock, which lands at position 0.
        search.setText("clo");
        View clock = row(results, 0);
        assertEquals("Clock", ((TextView) clock.findViewById(R.id.tv_nameAppInstall)).getText().toString());
        clock.findViewById(R.id.lnl_search_adapter).performClick();
        idle();
        // Starting the app closes the panel, leaves search mode and sets the not-focusable flag
        // again.
        assertEquals("com.example.clock", nextActivityClosingThePanel().getComponent().getPackageName());
        assertFalse(service.panelView.isInSearchMode);
        assertNotEquals(0, service.panelParams.flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}

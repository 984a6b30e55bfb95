/*
 * Checks MainActivity's settings screen against the shared preferences file it reads and writes,
 * and against the local broadcasts it sends to the running status bar. setUp opens that
 * preferences file and registers a local receiver that collects every settings broadcast into a
 * list; assertToggleRow expects exactly one entry there after a single click. Tests write
 * preferences or set the service-running flag before start(), because the activity reads both
 * while it is being set up. The enable test walks the chain in order: runtime permissions, then
 * the overlay screen, then notification-listener settings and the service start, and a second
 * click stops the service.
 */
package com.welrovan.os10.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovan.os10.AppState;
import com.welrovan.os10.R;
import com.welrovan.os10.instance.ContextSessionData;
import com.welrovan.os10.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same preferences file the activity uses, so tests can seed values and check what the
     * activity saved.
     */
    private SharedPreferences preferences;
    /**
     * Filled by the receiver from setUp; because each test gets a fresh instance, the list starts
     * empty for every test.
     */
    private final List<Intent> settingBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences(ContextSessionData.PREF_NAME, Context.MODE_PRIVATE);
        AppState.reset();
        // Registered on LocalBroadcastManager with the activity's action, so only in-app
        // broadcasts of that action are captured.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                settingBroadcasts.add(intent);
            }
        }, new IntentFilter(MainActivity.BROAD_CAST_FROM_APP));
    }

    /**
     * setup() runs the lifecycle, so the views exist and hold the saved settings when the test
     * reads them.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsSavedSettingsWithPersonalisationLockedWhileDisabled() throws Exception {
        // commit() writes synchronously, so the values are in place before the activity starts and
        // reads them.
        preferences.edit().putBoolean("isShowSignal", false).putBoolean("isShowBatteryPercentage", true).commit();
        AppState.reset();
        AppState.setMainServiceRunning(false);
        MainActivity activity = start();

        // With the service marked as not running, the main button offers to enable.
        assertEquals("Enable Notify", ((TextView) activity.findViewById(R.id.tv_enable_inoty)).getText().toString());
        // isShowSignal was saved false and isShowBatteryPercentage true, so the switches show off
        // and on respectively.
        assertTrue(AppState.shows((ImageView) activity.findViewById(R.id.imv_signal), R.drawable.switch_off));
        assertTrue(AppState.shows((ImageView) activity.findViewById(R.id.imv_battery), R.drawable.switch_on));
        // Each personalisation row is disabled and dimmed to exactly half opacity; the delta of 0
        // demands an exact 0.5.
        for (int row : new int[]{R.id.ln_signal, R.id.ln_battery, R.id.ln_formatTime, R.id.ll_carrier_name}) {
            assertFalse(activity.findViewById(row).isEnabled());
            assertEquals(0.5f, activity.findViewById(row).getAlpha(), 0f);
        }
    }

    @Test
    public void enablingWalksThePermissionChainThenStartsTheServiceAndTappingAgainStopsIt() {
        AppState.setMainServiceRunning(false);
        MainActivity activity = start();
        activity.findViewById(R.id.ll_enable).performClick();

        // The system's permission dialog: the user grants everything asked.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The requested set must include calendar access, which the panel's today page relies on.
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_CALENDAR));
        // Grants the permissions in the shadowed app so later permission checks pass; the result
        // callback is then invoked by hand because no system dialog delivers it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The request code must match the one the activity requested with, or its callback will
        // not treat this as its answer.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE, asked, granted);

        // Then the draw-over-apps screen: the user allows it and comes back.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // Overlay permission is turned on before the result comes back, so the activity's check on
        // return succeeds.
        ShadowSettings.setCanDrawOverlays(true);
        // Delivers the overlay screen's result to the activity as the matching activity result.
        shadowOf(activity).receiveResult(overlay, android.app.Activity.RESULT_OK, null);

        // After the overlay step the activity opens notification-listener settings, starts
        // MainService, saves isEnable as true and enables the rows.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(preferences.getBoolean("isEnable", false));
        assertEquals("Disable Notify", ((TextView) activity.findViewById(R.id.tv_enable_inoty)).getText().toString());
        assertTrue(activity.findViewById(R.id.ln_signal).isEnabled());

        // Marks the service as running, so the next click on the same button is taken as a request
        // to disable.
        AppState.setMainServiceRunning(true);
        activity.findViewById(R.id.ll_enable).performClick();
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(preferences.getBoolean("isEnable", true));
        assertEquals("Enable Notify", ((TextView) activity.findViewById(R.id.tv_enable_inoty)).getText().toString());
    }

    /**
     * Shared check for the on/off rows: reads the flag with default true, so an unset key counts
     * as on, clicks the row, then expects the flag flipped, the switch showing the new state and
     * exactly one broadcast of the given type. Example: before is true, so afterwards the key
     * holds false and the switch shows switch_off.
     */
    private void assertToggleRow(int row, int switchView, String key, String type) {
        AppState.setMainServiceRunning(true);
        MainActivity activity = start();
        boolean before = preferences.getBoolean(key, true);
        activity.findViewById(row).performClick();
        // Local broadcasts are delivered through a handler on the main looper, so the receiver's
        // list is filled only after the looper runs.
        ShadowLooper.idleMainLooper();

        // The default passed here is the old value, so if the click saved nothing the assertion
        // fails.
        assertEquals(!before, preferences.getBoolean(key, before));
        assertTrue(AppState.shows((ImageView) activity.findViewById(switchView), before ? R.drawable.switch_off : R.drawable.switch_on));
        assertEquals(1, settingBroadcasts.size());
        assertEquals(type, settingBroadcasts.get(0).getStringExtra(MainActivity.BROAD_CAST_FROM_APP_TYPE));
    }

    @Test
    public void signalRowSavesTheFlippedFlagAndTellsTheStatusBar() {
        assertToggleRow(R.id.ln_signal, R.id.imv_signal, "isShowSignal", MainActivity.BROAD_CAST_FROM_APP_TYPE_SIGNAL_STRENGTH);
    }

    @Test
    public void batteryRowSavesTheFlippedFlagAndTellsTheStatusBar() {
        assertToggleRow(R.id.ln_battery, R.id.imv_battery, "isShowBatteryPercentage", MainActivity.BROAD_CAST_FROM_APP_TYPE_BATTERY_PERCENTAGE);
    }

    @Test
    public void timeFormatDialogSavesTheChosenFormat() {
        AppState.setMainServiceRunning(true);
        MainActivity activity = start();
        activity.findViewById(R.id.ln_formatTime).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists three formats; the item at index 2 is the one tied to AM_TIME.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);

        // The default of -1 makes a missing write fail instead of matching a real id.
        assertEquals(ContextSessionData.TIME_FORMAT.AM_TIME.getId(), preferences.getInt("time_format", -1));
        // Choosing an item also closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void carrierDialogSavesTheTypedName() {
        AppState.setMainServiceRunning(true);
        MainActivity activity = start();
        activity.findViewById(R.id.ll_carrier_name).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Sky Mobile");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The typed text is stored as entered; upper-casing happens only where the status bar
        // shows it.
        assertEquals("Sky Mobile", preferences.getString("customizeCarrierName", ""));
    }
}

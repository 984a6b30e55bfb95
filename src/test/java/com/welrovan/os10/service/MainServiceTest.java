/*
 * Drives MainService through its overlay windows: the status bar, the panel window and the
 * night-shift tint, all read back from the shadowed window manager. setUp registers the calendar
 * provider, creates the service and lets its posted work run; the static helpers idle and drag are
 * reused by PanelTest. Tests send the phone's broadcasts and expect both the status bar and the
 * panel's copy of it to follow, check that the wifi icon takes the connection's signal level,
 * relay settings changed in MainActivity, measure the drag thresholds that open and close the
 * panel, and count windows as night shift is toggled. Each change is followed by idle(), because
 * the service's updates run on the main looper.
 */
package com.welrovan.os10.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.providers.calendar.CalendarProvider;
import com.welrovan.os10.AppState;
import com.welrovan.os10.Config;
import com.welrovan.os10.R;
import com.welrovan.os10.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * The application context, used for system services, broadcasts and the content resolver.
     */
    private Context app;
    /**
     * Kept so a test can drive the service to destroy after creating it.
     */
    private ServiceController<MainService> controller;
    private MainService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
        // Registered before the service is created, so calendar queries the service makes reach a
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Only onCreate runs; no start command is delivered.
        controller = Robolectric.buildService(MainService.class).create();
        service = controller.get();
        idle();
    }

    /**
     * Advances the main looper's clock by 200 ms, running every task due in that span, including
     * delayed ones.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * The shadow tracks views added and removed through the window manager, so this list is the
     * service's current windows.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Sends down, a single move and up at x 100, all stamped with the same time, so the view sees
     * one jump from fromY to toY; idling afterwards lets any opening or closing work finish.
     */
    static void drag(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    @Test
    public void statusBarWindowIsAddedAtStartWithTheSystemBarHeightAndRemovedOnDestroy() {
        assertTrue(windows().contains(service.statusBar));
        assertEquals(Config.STATUS_BAR_DEFAULT_HEIGHT, service.statusBar.getLayoutParams().height);
        // The layout parameter asks for the system bar height, and the laid-out bar really is 24
        // px tall.
        assertEquals(24, service.statusBar.getHeight());
        assertTrue(windows().contains(service.panelWindow));

        // Destroying the service removes every window it added, leaving the list empty.
        controller.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void phoneBroadcastsShowOnBothBars() {
        // A level of 21 on a scale of 50 is 21 × 100 / 50 = 42 percent, which the bars show as
        // "42%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi off with no scan results, so the wifi icon is expected to be hidden.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        // An LTE network type is shown as the label "4G".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();

        // The panel's sub status bar must mirror the main status bar for every one of these
        // values.
        for (View bar : new View[]{service.statusBar, service.panelView.subStatusBar}) {
            assertEquals("42%", ((TextView) bar.findViewById(R.id.tv_batter)).getText().toString());
            // A band shows the icon of its upper bound: 40 to 49 percent is the 50 percent icon.
            assertTrue(AppState.shows((ImageView) bar.findViewById(R.id.img_batter), R.drawable.pin_50percent_charge));
            assertEquals(View.VISIBLE, bar.findViewById(R.id.imv_charging).getVisibility());
            assertEquals(View.GONE, bar.findViewById(R.id.img_wifi).getVisibility());
            assertEquals("4G", ((TextView) bar.findViewById(R.id.tv3G)).getText().toString());
            assertEquals(View.VISIBLE, bar.findViewById(R.id.img_bluetooth).getVisibility());
        }

        // The setting is written before the broadcast, since the broadcast itself carries no state
        // here.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        assertEquals(View.VISIBLE, service.statusBar.findViewById(R.id.img_plane).getVisibility());
        // The control centre's airplane button switches to its active image as well.
        assertTrue(AppState.shows((ImageView) service.panelView.adapter.smart_control_center.findViewById(R.id.imv_airplane), R.drawable.icon_plane2));
    }

    @Test
    public void wifiIconFollowsTheConnectionsSignalAndNotTheScanResultsDbm() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi is on and connected to a network with this BSSID, matching the scan result below.
        wifi.setWifiEnabled(true);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(connection);
        // Level 2 of 0 to 4: the half-strength icon.
        ShadowWifiManager.setSignalLevelInPercent(0.74f);
        try {
            // A strong and a weak scan level for the same BSSID must give the same icon, so the
            // icon cannot come from the scan's dBm.
            for (int dbm : new int[]{-40, -90}) {
                ScanResult result = new ScanResult();
                result.BSSID = "00:11:22:33:44:55";
                result.level = dbm;
                shadowOf(wifi).setScanResults(Collections.singletonList(result));
                app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
                idle();
                assertTrue(AppState.shows((ImageView) service.statusBar.findViewById(R.id.img_wifi), R.drawable.wifi_black_1));
            }
        } finally {
            // Restored in finally so the static signal level does not stay at 0.74 if an assertion
            // fails.
            ShadowWifiManager.setSignalLevelInPercent(1f);
        }
    }

    @Test
    public void settingsFromTheActivityShowOnTheRunningStatusBar() {
        // The carrier label shows this operator name until a custom name is saved.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Operator");
        // With the service marked running, the activity's rows are enabled and their clicks send
        // broadcasts.
        AppState.setMainServiceRunning(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View percentage = service.statusBar.findViewById(R.id.tv_batter);
        assertEquals(View.VISIBLE, percentage.getVisibility());

        // Both flags start on, so one click each turns the battery percentage and the signal icon
        // off.
        activity.findViewById(R.id.ln_battery).performClick();
        activity.findViewById(R.id.ln_signal).performClick();
        idle();
        assertEquals(View.GONE, percentage.getVisibility());
        assertEquals(View.GONE, service.statusBar.findViewById(R.id.imv_signal).getVisibility());
        TextView carrier = service.statusBar.findViewById(R.id.tv_carrier_name);
        assertEquals("Operator", carrier.getText().toString());

        activity.findViewById(R.id.ll_carrier_name).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("sky");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The typed "sky" is shown upper-cased as "SKY" once the broadcast reaches the status bar.
        assertEquals("SKY", carrier.getText().toString());
    }

    @Test
    public void dragDownPastAThirdOpensThePanelAndAShortOneLeavesItClosed() {
        // The screen is 470 px tall: a third is 156 px, two thirds 313 px.
        drag(service.statusBar, 2, 150);
        // Ending at 150 stays short of the third, so the panel stays closed, hidden and not
        // touchable, letting touches pass through to apps below.
        assertFalse(service.isPanelOpen);
        assertEquals(View.INVISIBLE, service.panelWindow.getVisibility());
        assertTrue((service.panelParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        // Ending at 165 passes the third at 156, so the panel opens.
        drag(service.statusBar, 2, 165);
        assertTrue(service.isPanelOpen);
        assertEquals(View.VISIBLE, service.panelWindow.getVisibility());
        // A translation of 0 means the panel content has slid fully into view.
        assertEquals(0f, service.panelContent.getTranslationY(), 0f);
        // Once open, the window no longer carries the not-touchable flag, so it receives taps.
        assertTrue((service.panelParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
        assertEquals(View.VISIBLE, service.pullableView.indicator.getVisibility());

        // Dragging up from 450 to 320 ends below the two-thirds line at 313 and leaves the panel
        // open; ending at 305, above that line, closes it.
        drag(service.pullableView, 450, 320);
        assertTrue(service.isPanelOpen);
        drag(service.pullableView, 450, 305);
        assertFalse(service.isPanelOpen);
        assertEquals(View.INVISIBLE, service.panelWindow.getVisibility());
    }

    @Test
    public void nightShiftAddsTheTintWindowAndRemovesItWhenOff() {
        // The night-shift button lives in the control centre page of the panel.
        View nightShift = service.panelView.adapter.smart_control_center.findViewById(R.id.ll_night_shift);
        int before = windows().size();
        nightShift.performClick();
        idle();
        assertTrue(windows().contains(service.nightShiftView));
        // Turning night shift on adds exactly one window, the tint view.
        assertEquals(before + 1, windows().size());

        nightShift.performClick();
        idle();
        // Turning it off removes that window, back to the earlier count.
        assertEquals(before, windows().size());
    }
}

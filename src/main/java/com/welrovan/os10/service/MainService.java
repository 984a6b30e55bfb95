/*
 * Runs as a started, sticky service that puts up to three overlay windows on screen and keeps them
 * current. onCreate builds the status bar and a full-screen panel window and parks the panel
 * closed. It then registers for phone broadcasts, local broadcasts and signal strength, and
 * onDestroy undoes each of those steps. Touches on the status bar and on the panel's handle both
 * go to onDragPanel, which moves the panel content and ends in openPanel or closePanel. Requests
 * from the panel's pages arrive as local broadcasts and mostly end in closePanelAndOpen, while
 * notification data goes to and from NotificationService by broadcasts kept within this app.
 */
package com.welrovan.os10.service;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welrovan.os10.Config;
import com.welrovan.os10.activity.MainActivity;
import com.welrovan.os10.custom.PanelView;
import com.welrovan.os10.custom.PullableView;
import com.welrovan.os10.custom.StatusBar;
import com.welrovan.os10.fake_fragment.GeneralTab;
import com.welrovan.os10.fake_fragment.SmartControlCenter;
import com.welrovan.os10.fake_fragment.SmartNotification;
import com.welrovan.os10.instance.SessionData;
import com.welrovan.os10.model.NotifyModel;
import com.welrovan.os10.ultil.Ultility;

import java.util.ArrayList;

/**
 * Owns the overlay windows: the status bar across the top, the pull-down panel and the night
 * shift tint. It follows the phone's broadcasts for the status bars, answers the local broadcasts
 * of the settings screen and of the panel's views, and is the panel's end of NotificationService.
 */
public class MainService extends Service implements PanelView.NotificationListenerCallback {

    /**
     * Action for local broadcasts addressed to the service itself. The only request it handles is
     * BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING, whose BROAD_CAST_TYPE extra is handed on to
     * MainActivity.
     */
    public static final String BROAD_CAST_TO_MAIN_SERVICE = "MainService.BROAD_CAST_TO_MAIN_SERVICE";
    public static final String BROAD_CAST_ACTION = "MainService.BROAD_CAST_ACTION";
    public static final String BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING = "MainService.BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING";
    public static final String BROAD_CAST_TYPE = "MainService.BROAD_CAST_TYPE";

    /**
     * An orange tint at alpha 70 of 255, so about 27 percent opaque, laid over the whole screen
     * while night shift is on.
     */
    private static final int NIGHT_SHIFT_COLOR = Color.argb(70, 255, 140, 0);

    WindowManager windowManager;
    StatusBar statusBar;
    FrameLayout panelWindow;
    FrameLayout panelContent;
    PanelView panelView;
    PullableView pullableView;
    /**
     * Kept as a field so its flags can be changed in place and reapplied with updateViewLayout,
     * both for touchability and for focus.
     */
    WindowManager.LayoutParams panelParams;
    /**
     * Null while night shift is off, and non-null exactly while the tint window is attached.
     */
    View nightShiftView;
    /**
     * Set only when openPanel runs from the closed state, so repeated opens reload the panel's
     * data just once.
     */
    boolean isPanelOpen;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started and never bound, so returning null means no client can bind to
        // it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first: it fills Config.STATUS_BAR_DEFAULT_HEIGHT, which sizes the status
        // bar window a few lines below.
        new Config(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        statusBar = new StatusBar(this);
        statusBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passing true marks the drag as starting from the status bar, which selects the
                // lower opening threshold in onDragPanel.
                return onDragPanel(event, true);
            }
        });
        windowManager.addView(statusBar, overlayParams(ViewGroup.LayoutParams.MATCH_PARENT, Config.STATUS_BAR_DEFAULT_HEIGHT));

        panelView = new PanelView(this);
        panelView.notificationListenerCallback = this;
        pullableView = new PullableView(this);
        // Ties the handle's page indicator to the panel's pager, so the indicator tracks the
        // visible page.
        pullableView.indicator.setViewPager(panelView.panel_pager);
        pullableView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDragPanel(event, false);
            }
        });
        panelContent = new FrameLayout(this);
        panelContent.addView(panelView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The 40 dp handle sits at the bottom of the content, so it travels with the panel's lower
        // edge while the panel is dragged.
        panelContent.addView(pullableView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ultility.dpToPx(this, 40), Gravity.BOTTOM));
        // The window's root is not moved itself: its child follows the finger, since a window
        // draws its root view without the root's own translation.
        panelWindow = new FrameLayout(this);
        panelWindow.addView(panelContent);
        panelParams = overlayParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        windowManager.addView(panelWindow, panelParams);
        // This runs before any layout, so panelHeight falls back to the screen height. The content
        // therefore starts one full screen above view, in a window that is invisible and not
        // touchable.
        closePanel();

        statusBar.refreshUI();
        panelView.subStatusBar.refreshUI();
        // Reads the bluetooth state once at start; later changes arrive through
        // ACTION_STATE_CHANGED in systemReceiver.
        statusBar.selfCheckingBluetoothOnOff();
        panelView.subStatusBar.selfCheckingBluetoothOnOff();

        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction(Intent.ACTION_TIME_TICK);
        systemFilter.addAction(Intent.ACTION_TIME_CHANGED);
        systemFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once,
        // possibly before the panel's pages exist.
        systemFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        systemFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        systemFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        systemFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        systemFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        systemFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        systemFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        systemFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(systemReceiver, systemFilter);

        // Notification lists come back through a system broadcast rather than the local manager,
        // the same path sendToNotificationService uses in the other direction.
        registerReceiver(notificationReceiver, new IntentFilter(NotificationService.BROADCAST_FROM_NOTIFICATION_SERVICE));

        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(MainActivity.BROAD_CAST_FROM_APP);
        localFilter.addAction(PanelView.BROADCAST_FROM_PANEL_VIEW);
        localFilter.addAction(GeneralTab.BROADCAST_CALL_FROM_GENERAL_TAB);
        localFilter.addAction(SmartControlCenter.BROAD_CAST_FROM_SMARTCONTROLCENTER);
        localFilter.addAction(SmartNotification.BROAD_CAST_FROM_SMARTNOTIFICATION);
        localFilter.addAction(BROAD_CAST_TO_MAIN_SERVICE);
        // A single receiver serves the settings screen, the panel, its pages and this service's
        // own action, and localReceiver tells them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // getLevel gives a bar count from 0 to 4, and both status bars receive the same
                // value.
                statusBar.setSignalLevel(signalStrength.getLevel());
                panelView.subStatusBar.setSignalLevel(signalStrength.getLevel());
            }
        };
        // Only signal strength is followed here; onDestroy stops the listener with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which brings the
        // overlays back through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every listener and receiver registered in onCreate is released here, and every attached
        // window is removed, so none of them outlives the service.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(systemReceiver);
        windowManager.removeView(statusBar);
        windowManager.removeView(panelWindow);
        if (nightShiftView != null) {
            // The tint window exists only while night shift is on, which is why it is checked for
            // null before removal.
            windowManager.removeView(nightShiftView);
            nightShiftView = null;
        }
        super.onDestroy();
    }

    private WindowManager.LayoutParams overlayParams(int width, int height) {
        // Drawing over other apps requires TYPE_APPLICATION_OVERLAY from Android O on; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input and the keyboard with the app beneath.
        // FLAG_LAYOUT_IN_SCREEN lets the window lay out over the system status bar's area.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        return params;
    }

    private int panelHeight() {
        // Before the first layout the content's height is 0, so the screen height stands in for
        // it; the closePanel call in onCreate relies on this.
        return panelContent.getHeight() > 0 ? panelContent.getHeight() : Ultility.getScreenHeight(this);
    }

    /**
     * A drag from the status bar (fromStatusBar) or up from the panel's handle: the panel's bottom
     * edge follows the finger; on release it opens below a third of the screen from the status
     * bar, and closes above two thirds from the handle.
     */
    boolean onDragPanel(MotionEvent event, boolean fromStatusBar) {
        // Raw screen coordinates are used because the status bar and the panel are separate
        // windows, and their local coordinates differ.
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN claims the gesture, so the MOVE and UP events that follow
                // reach this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                panelWindow.setVisibility(View.VISIBLE);
                pullableView.updatePullableType(true);
                // Puts the content's bottom edge at the finger: with a content height of 1920 and
                // the finger at 600, the translation is -1320. Past the bottom the value clamps to
                // 0, so the panel never slides below its fully open position.
                panelContent.setTranslationY(Math.min(0, y - panelHeight()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int screenHeight = Ultility.getScreenHeight(this);
                // On a 1920 px screen, a drag from the status bar opens the panel when released
                // below 640. A drag from the handle keeps the panel open only when released at
                // 1280 or lower; anywhere above that closes it.
                if (fromStatusBar ? y > screenHeight / 3f : y >= screenHeight * 2 / 3f) {
                    openPanel();
                } else {
                    closePanel();
                }
                return true;
        }
        return false;
    }

    void openPanel() {
        panelWindow.setVisibility(View.VISIBLE);
        panelContent.setTranslationY(0);
        // Clearing FLAG_NOT_TOUCHABLE lets the full-screen panel take touches; closePanel sets the
        // flag again so a hidden panel does not block the apps beneath.
        panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.updateViewLayout(panelWindow, panelParams);
        pullableView.updatePullableType(false);
        // Window state is reapplied on every call, but the data refresh below runs only on the
        // step from closed to open.
        if (isPanelOpen) {
            return;
        }
        isPanelOpen = true;
        // The pages may not exist yet before the window's first layout, so their refresh is
        // skipped until then.
        if (hasPages()) {
            panelView.adapter.generalTab.loadData();
            panelView.onUpdateDateTimeCallback.updateDateTime();
        }
        panelView.subStatusBar.refreshUI();
        pullableView.updatebackground(pullableView.getHeight());
        // Asks NotificationService for the current notifications; its answer arrives in
        // notificationReceiver.
        sendToNotificationService(new Intent().putExtra(NotificationService.NOTIFICATION_ACTION,
                NotificationService.ACTION_NOTIFICATION_FETCH));
    }

    void closePanel() {
        // A closed panel is always left out of search mode.
        if (panelView.isInSearchMode) {
            panelView.changeToSwipeMode();
        }
        isPanelOpen = false;
        // Moves the content up by one full panel height, out of sight, so the next drag pulls it
        // down from above.
        panelContent.setTranslationY(-panelHeight());
        panelWindow.setVisibility(View.INVISIBLE);
        pullableView.updatePullableType(true);
        // With this flag set, touches pass through the invisible full-screen window to whatever
        // lies beneath it.
        panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.updateViewLayout(panelWindow, panelParams);
    }

    /** Closes the panel and opens an activity in a task of its own. */
    private void closePanelAndOpen(Intent intent) {
        closePanel();
        // A null intent only closes the panel; getLaunchIntentForPackage, for one, returns null
        // for a package that has no launcher activity.
        if (intent == null) {
            return;
        }
        // A service has no task of its own, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Ultility.log("no activity for " + intent);
        }
    }

    /**
     * The pager creates the three pages together on the panel window's first layout; broadcasts
     * such as the sticky battery one can come before it.
     */
    private boolean hasPages() {
        return panelView.adapter.generalTab != null;
    }

    private void updatePanelButtons() {
        if (hasPages()) {
            // The general tab and the control center show the same toggles, so both are redrawn
            // together.
            panelView.adapter.generalTab.updateSmartControlUI();
            panelView.adapter.smart_control_center.updateSmartControlUI();
        }
    }

    private void updateNightShift() {
        // Adds or removes the tint so the window follows SessionData's flag. Calling it twice with
        // the same flag changes nothing.
        if (SessionData.getInstance().isNightShiftOn && nightShiftView == null) {
            nightShiftView = new View(this);
            nightShiftView.setBackgroundColor(NIGHT_SHIFT_COLOR);
            WindowManager.LayoutParams params = overlayParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The tint must not catch touches, or it would block the whole screen while shown.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            windowManager.addView(nightShiftView, params);
        } else if (!SessionData.getInstance().isNightShiftOn && nightShiftView != null) {
            windowManager.removeView(nightShiftView);
            nightShiftView = null;
        }
    }

    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action falls into at most one branch below, and that branch is applied to both
            // the top status bar and the panel's copy.
            boolean isTime = Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
            boolean isNetwork = WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
                    || WifiManager.RSSI_CHANGED_ACTION.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
            for (StatusBar bar : new StatusBar[]{statusBar, panelView.subStatusBar}) {
                if (isTime) {
                    bar.updateTime();
                } else if (isNetwork) {
                    // Wifi state is read from the application context's WifiManager, not from the
                    // intent's extras.
                    bar.updateNetworkState((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // The percentage comes from level and scale: level 45 of scale 50 gives 90. A
                    // full battery is passed as charging, just like one that is actively charging.
                    bar.setBatteryLevel(level * 100 / scale, status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL);
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Only STATE_ON counts as on, so the turning-on and turning-off states both
                    // report off.
                    bar.updateBlueToothStatus(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON);
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    bar.updateAirPlaneStatus();
                }
            }
            // The panel's date display follows time and time-zone changes, but only once the pages
            // exist.
            if (isTime && hasPages()) {
                panelView.onUpdateDateTimeCallback.updateDateTime();
            }
            // Runs for every system broadcast, because wifi, bluetooth, airplane and ringer
            // changes can all alter the toggle buttons.
            updatePanelButtons();
        }
    };

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            // The list arrives serialized from NotificationService. A missing list, or pages that
            // are not built yet, drops the update; the next openPanel fetches the list again.
            ArrayList<NotifyModel> models = (ArrayList<NotifyModel>) intent.getSerializableExtra(NotificationService.NOTIFICATION_MODEL_KEY);
            if (models != null && hasPages()) {
                panelView.onUpdateNotifyDataCallback.onUpdateNotifyData(models);
            }
        }
    };

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MainActivity.BROAD_CAST_FROM_APP.equals(action)) {
                // Only the settings-update request is handled; it redraws both status bars with
                // the new settings.
                if (MainActivity.BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING.equals(intent.getStringExtra(MainActivity.BROAD_CAST_FROM_APP_ACTION))) {
                    statusBar.refreshUI();
                    panelView.subStatusBar.refreshUI();
                }
            } else if (PanelView.BROADCAST_FROM_PANEL_VIEW.equals(action)) {
                onPanelViewRequest(intent);
            } else if (GeneralTab.BROADCAST_CALL_FROM_GENERAL_TAB.equals(action)) {
                String request = intent.getStringExtra(GeneralTab.BROADCAST_ACTION);
                if (GeneralTab.ACTION_CLOSE_PANEL_AND_OPEN_EVENT_APP.equals(request)) {
                    // A calendar URI carrying the current time in milliseconds opens the calendar
                    // at the present moment.
                    closePanelAndOpen(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("content://com.android.calendar/time/" + System.currentTimeMillis())));
                } else if (GeneralTab.ACTION_CLOSE_PANEL_AND_OPEN_SINGLE_EVENT.equals(request)) {
                    // The BROADCAST_DATA string is appended after events/ to form the event's URI.
                    closePanelAndOpen(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("content://com.android.calendar/events/" + intent.getStringExtra(GeneralTab.BROADCAST_DATA))));
                }
            } else if (SmartControlCenter.BROAD_CAST_FROM_SMARTCONTROLCENTER.equals(action)) {
                onControlCenterRequest(intent.getStringExtra(SmartControlCenter.BROAD_CAST_TYPE));
            } else if (SmartNotification.BROAD_CAST_FROM_SMARTNOTIFICATION.equals(action)) {
                // The default of -1 applies when the extra is absent, and it matches no case in
                // onQuickButton.
                onQuickButton(intent.getIntExtra(SmartNotification.BROAD_CAST_OPEN_INTENT_TYPE, -1));
            } else if (BROAD_CAST_TO_MAIN_SERVICE.equals(action)
                    && BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING.equals(intent.getStringExtra(BROAD_CAST_ACTION))) {
                Intent settings = new Intent(MainService.this, MainActivity.class);
                // The type extra is copied unchanged onto the intent that opens MainActivity.
                settings.putExtra(BROAD_CAST_TYPE, intent.getStringExtra(BROAD_CAST_TYPE));
                closePanelAndOpen(settings);
            }
        }
    };

    private void onPanelViewRequest(Intent intent) {
        String request = intent.getStringExtra(PanelView.BROADCAST_ACTION);
        if (PanelView.BROADCAST_CLOSE_PANEL_AND_OPEN_APP.equals(request)) {
            // The package named in BROADCAST_DATA gives the launch intent, which may be null; see
            // closePanelAndOpen.
            closePanelAndOpen(getPackageManager().getLaunchIntentForPackage(intent.getStringExtra(PanelView.BROADCAST_DATA)));
        } else if (PanelView.BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM.equals(request)) {
            // The keyboard can only reach the search field while the window takes focus.
            if (panelView.isInSearchMode) {
                panelParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                panelParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            // Changing the flag field alone does not affect the window; the flags take effect only
            // when the layout params are reapplied.
            windowManager.updateViewLayout(panelWindow, panelParams);
        }
    }

    private void onControlCenterRequest(String type) {
        if (SmartControlCenter.BROAD_CAST_AIRPLANE_STATE_CHANGE.equals(type)) {
            closePanelAndOpen(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
        } else if (SmartControlCenter.BROAD_CAST_ROTATION_STATE_CHANGE.equals(type)
                || SmartControlCenter.BROAD_CAST_FLASH_LIGHT_STATE_CHANGE.equals(type)) {
            // Rotation and torch are toggled in the control center; the general tab shows the same
            // toggles and is redrawn here.
            panelView.adapter.generalTab.updateSmartControlUI();
        } else if (SmartControlCenter.BROAD_CAST_NIGHT_SHIFT.equals(type)) {
            // updateNightShift reads the new flag from SessionData, so no value travels with this
            // broadcast.
            updateNightShift();
        } else if (SmartControlCenter.BROAD_CAST_OPEN_INTENT_TIMER.equals(type)) {
            closePanelAndOpen(new Intent(AlarmClock.ACTION_SET_TIMER));
        } else if (SmartControlCenter.BROAD_CAST_OPEN_INTENT_CALCULATOR.equals(type)) {
            // makeMainSelectorActivity lets the system pick any app that declares the calculator
            // category.
            closePanelAndOpen(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR));
        } else if (SmartControlCenter.BROAD_CAST_OPEN_INTENT_CAMERA.equals(type)) {
            closePanelAndOpen(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        }
    }

    /** The quick buttons that SmartNotification leaves to the service, by their index. */
    private void onQuickButton(int index) {
        // Indices that are not listed here do nothing in the service.
        switch (index) {
            case 0:
                closePanelAndOpen(new Intent(Settings.ACTION_SETTINGS));
                break;
            case 2:
                closePanelAndOpen(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                break;
            case 4:
            case 5:
                // Buttons 4 and 5 only change state that the control center shows, so it is
                // redrawn.
                panelView.adapter.smart_control_center.updateSmartControlUI();
                break;
            case 6:
                closePanelAndOpen(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case 8:
                closePanelAndOpen(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                break;
            case 9:
                closePanelAndOpen(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                break;
        }
    }

    @Override
    public void onRequestPanelCloseAndOpenNotify(NotifyModel notifyModel) {
        // The panel is closed before the notification's own intent runs.
        closePanel();
        try {
            // Sends the PendingIntent as the posting app built it; a cancelled one is only logged.
            notifyModel.getPendingIntent().send();
        } catch (PendingIntent.CanceledException e) {
            Ultility.log("notification intent cancelled");
        }
    }

    @Override
    public void onRequestClearAllNotification() {
        sendToNotificationService(new Intent().putExtra(NotificationService.NOTIFICATION_ACTION,
                NotificationService.ACTION_NOTIFICATION_CLEAR_ALL_NOTI));
    }

    @Override
    public void onRequestClearSingleNotify(NotifyModel notifyModel) {
        Intent intent = new Intent().putExtra(NotificationService.NOTIFICATION_ACTION,
                NotificationService.ACTION_NOTIFICATION_CLEAR_A_NOTI);
        // From Lollipop on a notification is removed by its key; before that, by its id together
        // with its package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra(NotificationService.NOTIFY_ID_TO_REMOVE, notifyModel.getKeyNoty());
        } else {
            intent.putExtra(NotificationService.NOTIFY_ID_TO_REMOVE, notifyModel.getIdNoty());
            intent.putExtra(NotificationService.PACKAGE_ID_TO_REMOVE, notifyModel.getPkg());
        }
        sendToNotificationService(intent);
    }

    private void sendToNotificationService(Intent intent) {
        // setPackage limits delivery to receivers inside this app's own package.
        intent.setAction(NotificationService.BROADCAST_FROM_MAIN_SERVICE);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}

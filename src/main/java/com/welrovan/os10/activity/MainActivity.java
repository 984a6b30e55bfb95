/*
 * Settings screen that switches the notification feature on or off and edits display options held
 * in the ContextSessionData singleton. Enabling steps through runtime permissions, overlay access
 * and write-settings access one screen at a time: onClick opens the first missing one, and the two
 * result callbacks re-check all three and open the next one not yet shown, tracked by the
 * open*Perm flags. Once everything is granted, the listener component is re-enabled, the enabled
 * state is saved and MainService is started. Each option change is saved to preferences and sent
 * as a local broadcast with action and type extras, and updateUI redraws from the singleton.
 */
package com.welrovan.os10.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovan.os10.Config;
import com.welrovan.os10.R;
import com.welrovan.os10.instance.ContextSessionData;
import com.welrovan.os10.service.MainService;
import com.welrovan.os10.service.NotificationService;
import com.welrovan.os10.ultil.Ultility;
import com.madrid.lona.abc.AFC;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Tapping this row turns the whole feature on or off; see the ll_enable case in onClick.
     */
    private LinearLayout ll_enable;
    /**
     * Label set by updateUI to the action a tap would take: "Disable" plus the app name while
     * enabled, "Enable" plus the app name otherwise.
     */
    private TextView tv_enable_inoty;

    //personalization
    private LinearLayout ln_signal;
    /**
     * Switch image for the signal row, swapped between the on and off drawables in updateUI from
     * isShowSignal.
     */
    private ImageView imv_signal;

    private LinearLayout ln_battery;
    /**
     * Switch image for the battery row, driven by isShowBatteryPercentage in the same way.
     */
    private ImageView imv_battery;

    /**
     * Opens the single-choice time format dialog; saving happens inside that dialog's callback.
     */
    private LinearLayout ln_formatTime;

    /**
     * Opens the text dialog for a custom carrier name.
     */
    private LinearLayout ll_carrier_name;

    private LinearLayout ll_privacy;

    /**
     * Action of every local broadcast this screen sends; receivers tell changes apart by the
     * extras keyed with BROAD_CAST_FROM_APP_ACTION and BROAD_CAST_FROM_APP_TYPE.
     */
    public static final String BROAD_CAST_FROM_APP = "MainActivity.BROAD_CAST_FROM_APP";
    public static final String BROAD_CAST_FROM_APP_TYPE = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE";
    /**
     * Values for the type extra, one for each option that onClick or the dialogs can change.
     */
    public static final String BROAD_CAST_FROM_APP_TYPE_SIGNAL_STRENGTH = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_SIGNAL_STRENGTH";
    public static final String BROAD_CAST_FROM_APP_TYPE_BATTERY_PERCENTAGE = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_BATTERY_PERCENTAGE";
    public static final String BROAD_CAST_FROM_APP_TYPE_CARRIER_NAME = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_CARRIER_NAME";
    public static final String BROAD_CAST_FROM_APP_TYPE_TIME_FORMAT = "MainActivity.BROAD_CAST_FROM_MAIN_TYPE_TIME_FORMAT";
    public static final String BROAD_CAST_FROM_APP_ACTION = "MainActivity.BROAD_CAST_FROM_MAIN_ACTION";
    /**
     * The only value ever sent under the action extra; it marks a settings update.
     */
    public static final String BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING = "MainActivity.BROAD_CAST_FROM_MAIN_ACTION_UPDATE_SETTING";

    /**
     * Runtime permissions that checkForPermission checks and requests as one batch; enabling needs
     * every one of them granted.
     */
    final String[] PERMISSION = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.CAMERA,
    };

    /**
     * Request codes route results: the two settings screens report to onActivityResult, the
     * runtime request to onRequestPermissionsResult.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 10003;
    public static final int REQUEST_CODE = 10002;
    public static final int REQUEST_WRITE_SETTING_CODE = 10004;

    /**
     * A flag is true when its permission was already granted at tap time, or when its screen has
     * been shown during the current enable attempt. The result callbacks skip flagged items, so
     * each screen opens at most once per tap. onClick resets all three.
     */
    private boolean openWriteSettingPerm = false;
    private boolean openDrawOverlaySettingPerm = false;
    private boolean openNormalPerm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AFC.add(this);

        // Takes the enabled flag from whether the service is actually running and writes it back,
        // so a stopped service shows as disabled whatever preferences held.
        ContextSessionData.getInstance().isEnable = Ultility.isMyServiceRunning(getBaseContext());
        ContextSessionData.getInstance().overwriteDataToPreferences();

        new Config(this);

        // The null check comes first because getStringExtra returns null when the extra is absent;
        // a matching value opens the notification-listener access settings immediately.
        if (this.getIntent().getStringExtra("MainService.BROAD_CAST_TYPE") != null
                && this.getIntent().getStringExtra("MainService.BROAD_CAST_TYPE").equals("MainService.BROAD_CAST_TYPE_ASK_PERMISISON_NOTIFICATION")){
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(intent);
        }

        ll_enable = findViewById(R.id.ll_enable);
        ll_enable.setOnClickListener(this);
        tv_enable_inoty = findViewById(R.id.tv_enable_inoty);

        ln_signal = findViewById(R.id.ln_signal);
        ln_signal.setOnClickListener(this);
        imv_signal = findViewById(R.id.imv_signal);

        ln_battery = findViewById(R.id.ln_battery);
        ln_battery.setOnClickListener(this);
        imv_battery = findViewById(R.id.imv_battery);

        ln_formatTime = findViewById(R.id.ln_formatTime);
        ln_formatTime.setOnClickListener(this);

        ll_carrier_name = findViewById(R.id.ll_carrier_name);
        ll_carrier_name.setOnClickListener(this);

        ll_privacy = findViewById(R.id.ll_privacy);
        ll_privacy.setOnClickListener(this);

        // The views must be looked up before these two calls, which read and change them.
        updateUI();

        // Personalization rows stay locked while the feature is off.
        updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_enable:
                // Starts a fresh attempt: clear every flag, then mark as done any permission
                // already granted, so the callbacks never open a screen for it.
                openDrawOverlaySettingPerm = false;
                openWriteSettingPerm = false;
                openNormalPerm = false;

                // isEnable true means this tap turns the feature off (else branch).
                boolean needAsk = !ContextSessionData.getInstance().isEnable;

                if (needAsk){
                    if (checkDrawOverLaysPermission(false)){
                        openDrawOverlaySettingPerm = true;
                    }
                    if (checkForWriteSettingPermission(false)){
                        openWriteSettingPerm = true;
                    }
                    if (checkForPermission(PERMISSION,false)){
                        openNormalPerm = true;
                    }

                    // If anything is missing, open only the first missing item, in the order
                    // runtime permissions, overlay, write settings, and stop. Enabling resumes in
                    // the result callbacks. break leaves the switch, so updateUI below still runs.
                    if (!checkDrawOverLaysPermission(false) || !checkForWriteSettingPermission(false) || !checkForPermission(PERMISSION,false)) {
                        if (!checkForPermission(PERMISSION, false) ) {
                            openNormalPerm = true;
                            checkForPermission(PERMISSION, true);
                        } else if (!checkDrawOverLaysPermission(false) ) {
                            openDrawOverlaySettingPerm = true;
                            checkDrawOverLaysPermission(true);
                        } else if ( !checkForWriteSettingPermission(false) ) {
                            openWriteSettingPerm = true;
                            checkForWriteSettingPermission(true);
                        }

                        break;
                    }

                    // Runs only when the listener is not flagged as running. DONT_KILL_APP keeps
                    // this process alive through the component change, and the settings screen
                    // lets the user grant notification access.
                    if (!NotificationService.isNotificationServiceRunning){
                        // Toggle the listener component off and on, then open notification access settings
                        PackageManager pm = getPackageManager();
                        pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(intent);
                    }

                    // Saved and redrawn before the service starts, the same order used in both
                    // result callbacks.
                    ContextSessionData.getInstance().isEnable = true;
                    ContextSessionData.getInstance().overwriteDataToPreferences();
                    updateUI();

                    //START MainService.................
                    Ultility.startService(this);

                    // isEnable is now true, so this unlocks the personalization rows.
                    updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
                }else {
                    // MainService is stopped only if it is running; the flag is saved as false
                    // either way and the rows are locked.
                    if (Ultility.isMyServiceRunning(this)){
                        Intent intent = new Intent(this, MainService.class);
                        stopService(intent);
                    }
                    ContextSessionData.getInstance().isEnable = false;
                    ContextSessionData.getInstance().overwriteDataToPreferences();
                    updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
                }
                break;
            case R.id.ln_signal:
                // Flips the flag, saves it, then broadcasts it; updateUI after the switch swaps
                // the switch image.
                ContextSessionData.getInstance().isShowSignal = !ContextSessionData.getInstance().isShowSignal;
                ContextSessionData.getInstance().overwriteDataToPreferences();

                // Local broadcasts stay inside this app's process; listeners for
                // BROAD_CAST_FROM_APP read the type extra to see which option changed.
                Intent broad_intent = new Intent(BROAD_CAST_FROM_APP);
                broad_intent.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                broad_intent.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_SIGNAL_STRENGTH);

                LocalBroadcastManager.getInstance(this).sendBroadcast(broad_intent);
                break;
            case R.id.ln_battery:
                ContextSessionData.getInstance().isShowBatteryPercentage = !ContextSessionData.getInstance().isShowBatteryPercentage;
                ContextSessionData.getInstance().overwriteDataToPreferences();

                Intent broad_intent2 = new Intent(BROAD_CAST_FROM_APP);
                broad_intent2.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                broad_intent2.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_BATTERY_PERCENTAGE);

                LocalBroadcastManager.getInstance(this).sendBroadcast(broad_intent2);
                break;
            case R.id.ln_formatTime:
                showTimeFormatPopup();
                break;
            case R.id.ll_carrier_name:
                showCarrierCustomizePopup();
                break;
        }
        // Runs after every case, including the early break taken when permissions are missing.
        updateUI();
    }

    /**
     * Builds a sample of the current time in each format, so each choice shows how the clock would
     * look, and applies a choice as soon as it is tapped.
     */
    private void showTimeFormatPopup(){
        Calendar c = Calendar.getInstance();
        int hour24h = c.get(Calendar.HOUR_OF_DAY);
        // Converts 0–23 to a 12-hour value: 0 becomes 12, 12 stays 12, and 13–23 drop by 12; for
        // example, 15 gives 3.
        int hourAM = hour24h;
        if( hourAM== 0 ) {
            hourAM = 12;

        }
        else if (hourAM== 12){
            hourAM= 12;
        }
        else if(hourAM> 12)
        {
            hourAM -= 12;
        }
        int minute = c.get(Calendar.MINUTE);
        // Pads minutes to two digits, so 7 becomes "07".
        String minuteStr = minute<10?"0"+minute:""+minute;

        // Time formats in the order of the dialog choices
        ContextSessionData.TIME_FORMAT[] timeFormats = new ContextSessionData.TIME_FORMAT[]{ContextSessionData.TIME_FORMAT.TIME_24H, ContextSessionData.TIME_FORMAT.TIME_AM, ContextSessionData.TIME_FORMAT.AM_TIME};
        String[] displayValues = new String[timeFormats.length];

        // At 15:07, TIME_24H shows 15:07, TIME_AM shows 03:07 PM and AM_TIME shows PM 03:07. At
        // 00:05 they show 00:05, 12:05 AM and AM 12:05.
        for (int i = 0; i<timeFormats.length; i++){
            String hour = "";
            switch (timeFormats[i]){
                case AM_TIME:
                    hour = hourAM<10?"0"+hourAM:""+hourAM;
                    String am_pm = hour24h<12?"AM":"PM";
                    displayValues[i] = am_pm+ " "+hour + ":"+ minuteStr;
                    break;
                case TIME_24H:
                    hour = hour24h<10?"0"+hour24h:""+hour24h;
                    displayValues[i] = hour + ":"+ minuteStr;
                    break;
                case TIME_AM:
                    hour = hourAM<10?"0"+hourAM:""+hourAM;
                    String am_pm2 = hour24h<12?"AM":"PM";
                    displayValues[i] = hour + ":"+ minuteStr + " "+am_pm2;
                    break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The pre-checked row is time_format.getId(), so it marks the right row only when each
        // format's id equals its position in timeFormats (0, 1, 2).
        builder.setTitle("Time Format")
                .setSingleChoiceItems(displayValues, ContextSessionData.getInstance().time_format.getId(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A tap saves the choice, broadcasts it and closes the dialog at once;
                        // index i maps back through timeFormats because the rows were built in
                        // that order.
                        ContextSessionData.getInstance().time_format = timeFormats[i]; // apply change
                        ContextSessionData.getInstance().overwriteDataToPreferences();

                        Intent broad_intent2 = new Intent(BROAD_CAST_FROM_APP);
                        broad_intent2.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                        broad_intent2.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_TIME_FORMAT);
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broad_intent2);

                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK only closes the dialog: any choice was already saved when its row was
                        // tapped.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showCarrierCustomizePopup(){
        // Text dialog prefilled with the current carrier name; the callback stores the entered
        // text, saves it and broadcasts the CARRIER_NAME type.
        new MaterialDialog.Builder(MainActivity.this)
                .title("Carrier's name")
                .content("Input your customize carrier's name")
                .inputType(InputType.TYPE_CLASS_TEXT )
                .input("Your customize carrier's name", ""+ContextSessionData.getInstance().customizeCarrierName, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        ContextSessionData.getInstance().customizeCarrierName = input.toString();
                        ContextSessionData.getInstance().overwriteDataToPreferences();

                        Intent broad_intent2 = new Intent(BROAD_CAST_FROM_APP);
                        broad_intent2.putExtra(BROAD_CAST_FROM_APP_ACTION, BROAD_CAST_FROM_APP_ACTION_UPDATE_SETTING);
                        broad_intent2.putExtra(BROAD_CAST_FROM_APP_TYPE, BROAD_CAST_FROM_APP_TYPE_CARRIER_NAME);
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(broad_intent2);

                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Redraws from the singleton, so it must follow any change to isEnable, isShowSignal or
     * isShowBatteryPercentage; time format and carrier name have no indicator on this screen.
     */
    private void updateUI(){
        boolean isEnable = ContextSessionData.getInstance().isEnable;
        tv_enable_inoty.setText(isEnable? "Disable "+ getString(R.string.app_name): "Enable "+ getString(R.string.app_name));

        boolean isShowSignal = ContextSessionData.getInstance().isShowSignal;
        imv_signal.setImageResource(isShowSignal? R.drawable.switch_on : R.drawable.switch_off );

        boolean isShowBatteryPercentage = ContextSessionData.getInstance().isShowBatteryPercentage;
        imv_battery.setImageResource(isShowBatteryPercentage? R.drawable.switch_on : R.drawable.switch_off );
    }

    /**
     * true locks the four personalization rows and false unlocks them; callers pass !isEnable, so
     * the rows are usable only while the feature is on.
     */
    public void updatePersonalizationState(boolean isPersonalizationViewLock){
        if (isPersonalizationViewLock){
            disableView(ln_signal);

            disableView(ln_battery);

            disableView(ln_formatTime);
            
            disableView(ll_carrier_name);

        }else {
            enableView(ln_signal);

            enableView(ln_battery);

            enableView(ln_formatTime);

            enableView(ll_carrier_name);

        }
    }


    /**
     * A disabled view no longer reports clicks, so onClick is not reached for it; half alpha greys
     * it out.
     */
    private void disableView(View v){
        v.setEnabled(false);
        v.setAlpha(0.5f);
    }

    private void enableView(View v){
        v.setEnabled(true);
        v.setAlpha(1f);
    }

    /**
     * Returns true when every listed permission is granted, and always below Android 6.0, where
     * permissions are granted at install. Missing ones are requested together only when
     * isNeedRequest is true, and the method returns false either way. The answer arrives in
     * onRequestPermissionsResult with REQUEST_CODE. An empty array returns true.
     */
    public boolean checkForPermission(String[] permissions, boolean isNeedRequest ){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result;
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (int i = 0; i<permissions.length; i++){
                result = checkSelfPermission(permissions[i]);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permissions[i]);
                }
            }
            if (listPermissionsNeeded.size() > 0 ) {
                if (isNeedRequest){
                    requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE);
                }
                return false;
            }
        }
        return  true;
    }

    /**
     * Same pattern for drawing over other apps: true below Android 6.0 or when allowed, false
     * otherwise. With isOpen set, it also opens this package's overlay settings page, which
     * reports back to onActivityResult.
     */
    public boolean checkDrawOverLaysPermission(boolean isOpen) {
        // Check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                if (isOpen){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + this.getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern for changing system settings: with isOpen set, it opens this package's
     * write-settings page, whose return lands in onActivityResult under
     * REQUEST_WRITE_SETTING_CODE.
     */
    public boolean checkForWriteSettingPermission(boolean isOpen ){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                if (isOpen){
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTING_CODE);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode and data are not read; the decision rests on querying all three permissions
        // again.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE || requestCode == REQUEST_WRITE_SETTING_CODE) {

            // Everything is granted, so enabling finishes with the same steps as onClick.
            if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false) && checkForPermission(PERMISSION,false)){

                if (!NotificationService.isNotificationServiceRunning){
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                }

                ContextSessionData.getInstance().isEnable = true;
                ContextSessionData.getInstance().overwriteDataToPreferences();
                updateUI();

                //START MainService.................
                Ultility.startService(this);

                updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
            } else if (!checkForPermission(PERMISSION, false) && !openNormalPerm) {
                openNormalPerm = true;
                checkForPermission(PERMISSION, true);
            } else if (!checkForWriteSettingPermission(false) && !openWriteSettingPerm ) {
                openWriteSettingPerm = true;
                checkForWriteSettingPermission(true);
                Ultility.log("open write setting permission onActivityResult");
            } else if (!checkDrawOverLaysPermission(false)  && !openDrawOverlaySettingPerm ) {
                openDrawOverlaySettingPerm = true;
                checkDrawOverLaysPermission(true);
                Ultility.log("open overlay permission onActivityResult");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults is not read; as in onActivityResult, all three permissions are queried
        // again, and the method either finishes enabling or opens the next missing screen not yet
        // shown.
        if (requestCode == REQUEST_CODE) {

            if (checkDrawOverLaysPermission(false) && checkForWriteSettingPermission(false)  && checkForPermission(PERMISSION,false)){

                if (!NotificationService.isNotificationServiceRunning){
                    PackageManager pm = getPackageManager();
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                }

                ContextSessionData.getInstance().isEnable = true;
                ContextSessionData.getInstance().overwriteDataToPreferences();
                updateUI();

                //START MainService.................
                Ultility.startService(this);

                updatePersonalizationState(!ContextSessionData.getInstance().isEnable);
            } else if (!checkForPermission(PERMISSION, false) && !openNormalPerm) {
                openNormalPerm = true;
                checkForPermission(PERMISSION, true);
            } else if (!checkForWriteSettingPermission(false) && !openWriteSettingPerm ) {
                openWriteSettingPerm = true;
                checkForWriteSettingPermission(true);
                Ultility.log("open write setting permission onRequestPermissionsResult");
            } else if (!checkDrawOverLaysPermission(false)  && !openDrawOverlaySettingPerm ) {
                openDrawOverlaySettingPerm = true;
                checkDrawOverLaysPermission(true);
                Ultility.log("open overlay permission onRequestPermissionsResult");
            }
        }
    }

}

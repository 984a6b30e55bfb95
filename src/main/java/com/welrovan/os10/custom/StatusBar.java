/*
 * Draws a phone-style status bar from the status_bar_layout resource: Wi-Fi or mobile network
 * type, signal bars, carrier name, airplane and Bluetooth icons, battery image and percentage, and
 * a clock. Callers push some values in (signal level, battery, the Wi-Fi manager, Bluetooth
 * state), while other methods read system settings and services themselves. Display choices come
 * from the shared ContextSessionData instance: whether to show the signal and the battery
 * percentage, a custom carrier name, and the clock format. Several update methods end by calling
 * updateCarrier, because airplane mode decides whether the carrier shows.
 */
package com.welrovan.os10.custom;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.welrovan.os10.R;
import com.welrovan.os10.instance.ContextSessionData;
import com.welrovan.os10.ultil.Ultility;

import java.util.Calendar;
import java.util.List;

/**
 * Create a UI by XML
 */
public class StatusBar extends FrameLayout {
    /**
     * Public so callers can change the bar's background image.
     */
    public ImageView imv_background_status_bar;
    private ImageView img_wifi;
    private ImageView img_batter;
    private ImageView img_bluetooth;
    private ImageView img_plane;
    private ImageView imv_signal;
    private TextView tvCarrier;
    private ImageView imv_charging;
    private TextView tv_batter;
    private TextView tv3G;
    private RobotoTextView tv_time;
    private View rootView;

    public StatusBar(Context context) {
        super(context);
        initView();
    }

    public StatusBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StatusBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        this.removeAllViews();
        rootView = ((LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                .inflate(R.layout.status_bar_layout, null);
        addView(rootView);
        // bindView must run before updateUI, which writes to the bound views.
        bindView();
        updateUI();
    }

    private void bindView() {
        imv_background_status_bar = rootView.findViewById(R.id.imv_background_status_bar);
        img_wifi = rootView.findViewById(R.id.img_wifi);
        tv3G = rootView.findViewById(R.id.tv3G);
        tv_time = rootView.findViewById(R.id.tv_time);
        img_batter = rootView.findViewById(R.id.img_batter);
        img_bluetooth = rootView.findViewById(R.id.img_bluetooth);
        img_plane = rootView.findViewById(R.id.img_plane);
        tv_batter = rootView.findViewById(R.id.tv_batter);
        imv_signal = rootView.findViewById(R.id.imv_signal);
        tvCarrier = rootView.findViewById(R.id.tv_carrier_name);
        imv_charging = rootView.findViewById(R.id.imv_charging);
    }

    /**
     * @param level
     *            0 : no service
     *            1 : level 1
     *            2 : level 2
     *            3 : level 3
     *            4 : level 4
     *            5 : level 5
     */
    public void setSignalLevel(int level) {
        // This method only hides the signal icon, when signal display is turned off or airplane
        // mode is on; the else branch leaves a visible icon visible. A hidden icon is shown again
        // by updateAirPlaneStatus when the flag is set and airplane mode is off.
        boolean isAirplaneEnable = Ultility.isAirPlaneModeEnable(getContext());
        boolean isShowSignal = ContextSessionData.getInstance().isShowSignal;
        if ( !isShowSignal || isAirplaneEnable){
            if (imv_signal.getVisibility() != View.GONE){
                imv_signal.setVisibility(View.GONE);
            }
        } else if (isShowSignal && !isAirplaneEnable && imv_signal.getVisibility() == View.VISIBLE ){
            imv_signal.setVisibility(View.VISIBLE);
        }
        // Levels 1 to 4 get their own icons and 0 gets the no-service icon; any other value, 5 or
        // more or negative, falls to the full five-bar icon.
        switch (level) {
            case 0:
                imv_signal.setImageResource(R.drawable.icon_no_service);
                break;
            case 1:
                imv_signal.setImageResource(R.drawable.signal_1);
                break;
            case 2:
                imv_signal.setImageResource(R.drawable.signal_2);
                break;
            case 3:
                imv_signal.setImageResource(R.drawable.signal_3);
                break;
            case 4:
                imv_signal.setImageResource(R.drawable.signal_4);
                break;
            default:
                imv_signal.setImageResource(R.drawable.signal_5);
                break;
        }
        // The carrier label is refreshed on every signal update, so it follows airplane mode and
        // the custom name.
        updateCarrier();
    }

    public void setBatteryLevel(int percentage, boolean isCharging) {
        tv_batter.setText(percentage + "%");
        // Index i covers percentages[i] up to but not including percentages[i+1] and picks
        // drawables[i] or drawables_charge[i]. For example, 47 falls in [40, 50), which is i = 5
        // and gives pin_50percent. 0 to 4 gives pin_5percent, and both 80 to 89 and 90 to 99 give
        // a 90 percent image.
        int[] percentages = {0, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        int[] drawables = {R.drawable.pin_5percent, R.drawable.pin_10percent, R.drawable.pin_20percent, R.drawable.pin_30percent,
                R.drawable.pin_40percent, R.drawable.pin_50percent, R.drawable.pin_60percent, R.drawable.pin_70percent,
                R.drawable.pin_80percent, R.drawable.pin_90percent, R.drawable.pin_90percent, R.drawable.pin_100percent};
        int[] drawables_charge = {R.drawable.pin_5percent_charge, R.drawable.pin_10percent_charge, R.drawable.pin_20percent_charge,
                R.drawable.pin_30percent_charge, R.drawable.pin_40percent_charge, R.drawable.pin_50percent_charge, R.drawable.pin_60percent_charge,
                R.drawable.pin_70percent_charge, R.drawable.pin_80percent_charge, R.drawable.pin_90percent_charge, R.drawable.pin_90percent_charge, R.drawable.pin_100percent_charge};
        for (int i = 0; i < percentages.length - 1; i++) {
            if (percentage >= percentages[i] && percentage < percentages[i + 1]) {
                if (!isCharging){
                    img_batter.setImageResource(drawables[i]);
                } else {
                    img_batter.setImageResource(drawables_charge[i]);
                }
            }
        }
        // Exactly 100 has no upper bucket, so it is matched here and takes the last entry,
        // pin_100percent. A value above 100 or below 0 matches nothing and leaves the previous
        // image, though the text still shows the number.
        if (percentage == percentages[percentages.length - 1]) {
            if (!isCharging){
                img_batter.setImageResource(drawables[percentages.length - 1]);
            } else {
                img_batter.setImageResource(drawables_charge[percentages.length - 1]);
            }
        }
        // The separate charging mark follows isCharging, whichever battery image was chosen.
        if (isCharging){
            imv_charging.setVisibility(VISIBLE);
        } else {
            imv_charging.setVisibility(GONE);
        }
    }

    public void updateNetworkState(WifiManager wifiManager) {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            img_wifi.setVisibility(View.VISIBLE);
            tv3G.setVisibility(View.GONE);
            // Searches the scan list for the access point the device is connected to; if none
            // matches, the Wi-Fi icon is shown but its image is not changed.
            List<ScanResult> mScanResults = wifiManager.getScanResults();
            for (ScanResult result : mScanResults) {
                if (result.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
                    // The connection's RSSI as one of five levels, 0 to 4, and that as a percentage
                    // of the top level.
                    int levels = 5;
                    int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), levels);
                    // Levels 0 to 4 become 0, 25, 50, 75 or 100 percent. Level 4 gives
                    // wifi_black_3, 3 gives wifi_black_2, 2 gives wifi_black_1 and 1 gives
                    // wifi_black_0, while level 0 leaves the current image.
                    int percent = level * 100 / (levels - 1);
                    if (percent >= 100) {
                        img_wifi.setImageResource(R.drawable.wifi_black_3);
                    } else if (percent >= 75) {
                        img_wifi.setImageResource(R.drawable.wifi_black_2);
                    } else if (percent >= 50) {
                        img_wifi.setImageResource(R.drawable.wifi_black_1);
                    } else if (percent >= 25) {
                        img_wifi.setImageResource(R.drawable.wifi_black_0);
                    }

                }
            }
        } else {
            img_wifi.setVisibility(View.GONE);
            // Without Wi-Fi, airplane mode hides the network type and, when signal display is on,
            // the signal icon; otherwise the mobile network type is shown as text.
            if (Ultility.isAirPlaneModeEnable(getContext())){
                tv3G.setVisibility(View.GONE);
                if(ContextSessionData.getInstance().isShowSignal) {
                    imv_signal.setVisibility(GONE);
                }
            } else {
                tv3G.setVisibility(View.VISIBLE);
                tv3G.setText(getNetworkType(getContext()));
            }
        }
    }

    /**
     * Maps the telephony network type to "2G", "3G" or "4G"; any type not listed, including
     * unknown, gives an empty string, so the label shows blank.
     */
    private String getNetworkType(Context context) {
        String strNetworkType = "";
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = mTelephonyManager.getNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                strNetworkType = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                strNetworkType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                strNetworkType = "4G";
                break;
        }
        return strNetworkType;
    }

    public void updateAirPlaneStatus() {
        // Reads airplane mode from Settings.System before API 17 and from Settings.Global from API
        // 17 on; a missing value counts as 0, meaning off. When it is on, only the plane icon
        // changes here, and setSignalLevel and updateNetworkState hide the signal icon. When it is
        // off, the signal icon follows the isShowSignal flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Settings.System.getInt(getContext().getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                img_plane.setVisibility(View.VISIBLE);
            } else {
                img_plane.setVisibility(View.GONE);
                if(ContextSessionData.getInstance().isShowSignal)
                    imv_signal.setVisibility(VISIBLE);
                else
                    imv_signal.setVisibility(View.GONE);
            }
        } else {
            if (Settings.Global.getInt(getContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                img_plane.setVisibility(View.VISIBLE);
            } else {
                img_plane.setVisibility(View.GONE);
                if(ContextSessionData.getInstance().isShowSignal)
                    imv_signal.setVisibility(VISIBLE);
                else
                    imv_signal.setVisibility(View.GONE);
            }
        }
        // Called last so the carrier label sees the same airplane state.
        updateCarrier();
    }

    public void updateBlueToothStatus(boolean isBluetoothOn) {
        if (isBluetoothOn){
            img_bluetooth.setVisibility(VISIBLE);
        }else{
            img_bluetooth.setVisibility(GONE);
        }
    }

    public void selfCheckingBluetoothOnOff() {
        // getDefaultAdapter returns null on a device without Bluetooth, which is shown the same as
        // Bluetooth off.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            updateBlueToothStatus(false);
        } else {
            updateBlueToothStatus(mBluetoothAdapter.isEnabled());
        }
    }

    public void updateCarrier(){
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        // Airplane mode always hides the label, as does an empty operator name together with an
        // empty custom name. Otherwise a non-empty custom name wins and is shown upper-cased, so
        // "abc" shows as ABC. If the custom name is empty, the operator name is shown as given.
        if (Ultility.isAirPlaneModeEnable(getContext())){
            tvCarrier.setVisibility(GONE);
        } else if (carrierName.equals("") && ContextSessionData.getInstance().customizeCarrierName.equals("")){
            tvCarrier.setVisibility(GONE);
        } else{
            tvCarrier.setVisibility(VISIBLE);
            if (ContextSessionData.getInstance().customizeCarrierName.equals("")){
                tvCarrier.setText(carrierName);
            } else{
                tvCarrier.setText(ContextSessionData.getInstance().customizeCarrierName.toUpperCase());
            }
        }
    }

    public void updateTime() {
        Calendar c = Calendar.getInstance();
        int hour24h = c.get(Calendar.HOUR_OF_DAY); // 24e Hour
        int hourAM = hour24h;
        // Converts to 12-hour time: 0 becomes 12, 12 stays 12, and 13 to 23 become 1 to 11.
        if (hourAM == 0) {
            hourAM = 12;
        } else if (hourAM == 12) {
            hourAM = 12;
        } else if (hourAM > 12) {
            hourAM -= 12;
        }

        String hourString;
        String minuteString;

        int minute = c.get(Calendar.MINUTE); // MINUTE
        // Đổi phút từ số sang chuỗi
        if (minute < 10) {
            minuteString = "0" + minute;
        } else {
            minuteString = minute + "";
        }
        // For 13:05 the three formats show "PM 01:05" (AM_TIME), "13:05" (TIME_24H) and "01:05 PM"
        // (TIME_AM). The AM/PM marker is taken from the 24-hour value, so 00:xx is AM and 12:xx is
        // PM. Hours are zero-padded to two digits in every format.
        switch (ContextSessionData.getInstance().time_format) {
            case AM_TIME:
                if (hourAM < 10) {
                    hourString = "0" + hourAM;
                } else {
                    hourString = hourAM + "";
                }
                String amTimeString = hour24h < 12 ? "AM" : "PM";
                tv_time.setText(amTimeString + " " + hourString + ":" + minuteString);
                break;
            case TIME_24H:
                if (hour24h < 10) {
                    hourString = "0" + hour24h;
                } else {
                    hourString = hour24h + "";
                }

                tv_time.setText(hourString + ":" + minuteString);
                break;
            case TIME_AM:
                if (hourAM < 10) {
                    hourString = "0" + hourAM;
                } else {
                    hourString = hourAM + "";
                }
                String timeString = hour24h < 12 ? "AM" : "PM";
                tv_time.setText(hourString + ":" + minuteString + " " + timeString);
                break;
        }
    }

    /**
     * Runs once from initView. It does not set the clock or the battery, which change only when
     * updateTime and setBatteryLevel are called.
     */
    private void updateUI() {
        updateAirPlaneStatus();
        updateBlueToothStatus(Ultility.isBluetoothEnable(getContext()));
        updateCarrier();
    }

    /**
     * Re-applies the ContextSessionData settings, which may have changed: airplane and signal
     * icons, carrier, clock, and whether the percentage text shows.
     */
    public void refreshUI() {
        updateAirPlaneStatus();
        updateCarrier();
        updateTime();
        if (ContextSessionData.getInstance().isShowBatteryPercentage) {
            tv_batter.setVisibility(View.VISIBLE);
        } else {
            tv_batter.setVisibility(View.GONE);
        }
    }
}

/*
 * A panel of quick toggles and a brightness slider that either changes device settings directly or
 * sends a local broadcast for a receiver to act on. Every constructor runs initView, which
 * inflates the layout, binds the children, starts the slider at the current screen brightness,
 * wires the listeners and paints the icons. Each tap goes to onClick. Wi-Fi, Bluetooth, ringer and
 * rotation are flipped here. The airplane, night-shift, torch and three launcher buttons send a
 * BROAD_CAST_FROM_SMARTCONTROLCENTER intent whose BROAD_CAST_TYPE extra names the action. Torch
 * and night-shift state sit in the SessionData singleton, which SmartNotification also reads and
 * writes, and the icons are repainted after every tap.
 */
package com.welrovan.os10.fake_fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar;
import com.welrovan.os10.R;
import com.welrovan.os10.instance.SessionData;
import com.welrovan.os10.ultil.Ultility;

public class SmartControlCenter extends LinearLayout implements View.OnClickListener {
    /**
     * Every broadcast from this view uses this one action. A receiver tells them apart by the
     * string stored under BROAD_CAST_TYPE, which is one of the values declared below.
     */
    public static final String BROAD_CAST_FROM_SMARTCONTROLCENTER = "SmartControlCenter.BROAD_CAST_FROM_SMARTCONTROLCENTER";
    public static final String BROAD_CAST_TYPE = "SmartControlCenter.BROAD_CAST_TYPE";
    public static final String BROAD_CAST_AIRPLANE_STATE_CHANGE = "SmartControlCenter.BROAD_CAST_AIRPLANE_STATE_CHANGE";
    public static final String BROAD_CAST_ROTATION_STATE_CHANGE = "SmartControlCenter.BROAD_CAST_ROTATION_STATE_CHANGE";
    public static final String BROAD_CAST_FLASH_LIGHT_STATE_CHANGE ="SmartControlCenter.BROAD_CAST_FLASH_LIGHT_STATE_CHANGE";
    public static final String BROAD_CAST_NIGHT_SHIFT = "SmartControlCenter.BROAD_CAST_NIGHT_SHIFT";

    /**
     * Each of these three is sent by onClick for one big button. This class does no other work for
     * these buttons.
     */
    public static final String BROAD_CAST_OPEN_INTENT_TIMER = "SmartControlCenter.BROAD_CAST_OPEN_INTENT_TIMER";
    public static final String BROAD_CAST_OPEN_INTENT_CALCULATOR = "SmartControlCenter.BROAD_CAST_OPEN_INTENT_CALCULATOR";
    public static final String BROAD_CAST_OPEN_INTENT_CAMERA = "SmartControlCenter.BROAD_CAST_OPEN_INTENT_CAMERA";

    private View rootView;
    /**Status button*/
    private ImageView imv_airplane;
    private ImageView imv_wifi,imv_bluetooth,imv_sound,imv_rotation;
    /**Brightness seekbar*/
    private CrystalSeekbar brightness_seekbar;

    /**night shift*/
    private LinearLayout ll_night_shift;
    private ImageView imv_night_shift;
    private TextView tv_night_shift;
    /**BIG Button*/
    private ImageView imv_flash_big ;
    private ImageView imv_timer_big ;
    private ImageView imv_calculator_big ;
    private ImageView imv_camera_big ;
    /**
     * The order matters. bindView needs rootView inflated and added, registerListener needs the
     * fields it fills, and updateSmartControlUI needs both.
     */
    private void initView(){
        // The layout is inflated with no parent, so the layout attributes on the XML root are not
        // applied. The next two lines therefore set full width and content height by hand.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.smart_control_center_layout,null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);
        addView(rootView);
        bindView();
        registerListener();
        updateSmartControlUI();
    }

    private void bindView() {
        imv_airplane = rootView.findViewById(R.id.imv_airplane);

        imv_wifi = rootView.findViewById(R.id.imv_wifi);
        imv_bluetooth = rootView.findViewById(R.id.imv_bluetooth);
        imv_sound = rootView.findViewById(R.id.imv_sound);
        imv_rotation = rootView.findViewById(R.id.imv_rotation);


        brightness_seekbar = rootView.findViewById(R.id.brightness_seekbar);

        ll_night_shift = rootView.findViewById(R.id.ll_night_shift);
        imv_night_shift =rootView.findViewById(R.id.imv_night_shift);
        tv_night_shift = rootView.findViewById(R.id.tv_night_shift);

        imv_flash_big = rootView.findViewById(R.id.imv_flash_big);
        imv_timer_big = rootView.findViewById(R.id.imv_timer_big);
        imv_calculator_big= rootView.findViewById(R.id.imv_calculator_big);
        imv_camera_big = rootView.findViewById(R.id.imv_camera_big);

        // This seeds the slider with the system's current brightness before its listener is
        // attached in registerListener. If the setting does not exist, the slider starts at 128
        // instead.
        try {
            int curBrightnessValue = android.provider.Settings.System.getInt(
                    getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            brightness_seekbar.setMinStartValue(curBrightnessValue).apply();
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            brightness_seekbar.setMinStartValue(128).apply();
        }
    }
    private void registerListener() {
        imv_airplane.setOnClickListener(this);
        imv_wifi.setOnClickListener(this);
        imv_bluetooth.setOnClickListener(this);
        imv_sound.setOnClickListener(this);
        imv_rotation.setOnClickListener(this);
        // Each value change writes its int straight to SCREEN_BRIGHTNESS with no scaling. Writing
        // system settings needs the app to be allowed to modify them, as the torch code's API 23
        // split also reflects.
        brightness_seekbar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                Ultility.log("set brightness = "+value.intValue());
                ContentResolver cResolver = getContext().getApplicationContext().getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, value.intValue());
            }
        });

        ll_night_shift.setOnClickListener(this);

        imv_flash_big.setOnClickListener(this);
        imv_timer_big.setOnClickListener(this);
        imv_calculator_big.setOnClickListener(this);
        imv_camera_big.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One intent is built up front. Only the branches that broadcast use it, and each one sets
        // its own BROAD_CAST_TYPE before sending.
        Intent intent = new Intent(BROAD_CAST_FROM_SMARTCONTROLCENTER);
        switch (view.getId()){
            // The airplane button does not change the mode here; it only asks a receiver to. Local
            // broadcasts are delivered later on the main thread, so the repaint at the end of this
            // method runs first.
            case R.id.imv_airplane: {
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_AIRPLANE_STATE_CHANGE);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            // The pattern for the direct toggles is to read the live system state, invert it and
            // apply the result. No flag is cached, so a change made elsewhere is picked up on the
            // next tap.
            case R.id.imv_wifi:{
                boolean isWifiEnable = Ultility.isWifiEnable(getContext().getApplicationContext());
                isWifiEnable = !isWifiEnable;
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(isWifiEnable);
                break;
            }
            case R.id.imv_bluetooth:{
                boolean isBluetoothEnable = Ultility.isBluetoothEnable(getContext());
                isBluetoothEnable = !isBluetoothEnable;
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (isBluetoothEnable) {
                    // The adapter's enable and disable calls only start the change.
                    mBluetoothAdapter.enable();
                }else {
                    mBluetoothAdapter.disable();
                }
                break;
            }
            case R.id.imv_sound:{
                boolean isMute = Ultility.isMuteMode(getContext());
                isMute = !isMute;
                //Sound
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // The target is the inverse of the state that isMuteMode reports. Muted goes to
                // RINGER_MODE_NORMAL, and anything else goes to RINGER_MODE_SILENT.
                audioManager.setRingerMode(isMute ? AudioManager.RINGER_MODE_SILENT: AudioManager.RINGER_MODE_NORMAL);
                break;
            }
            case R.id.imv_rotation:{
                boolean isRotate = Ultility.isRotate(getContext());
                isRotate = !isRotate;
                // The setting is written first, 1 for auto-rotate and 0 for locked, and then the
                // receiver is told it changed.
                Settings.System.putInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                        isRotate ? 1 : 0);
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_ROTATION_STATE_CHANGE);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case R.id.ll_night_shift:{
                // Only the shared SessionData flag is flipped here. The repaint below reads that
                // flag, so the label and icon change on this same tap.
                SessionData.getInstance().isNightShiftOn = !SessionData.getInstance().isNightShiftOn;
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_NIGHT_SHIFT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case R.id.imv_flash_big:{
                // toggleFlashLight flips SessionData.isFlashLightTurnOn, and on API 23 and up it
                // flips the flag back if the torch call fails. The repaint therefore follows the
                // flag as it stands after the attempt.
                SmartNotification.toggleFlashLight(getContext());
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_FLASH_LIGHT_STATE_CHANGE);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case R.id.imv_timer_big:{
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_OPEN_INTENT_TIMER);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case R.id.imv_calculator_big:{
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_OPEN_INTENT_CALCULATOR);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case R.id.imv_camera_big:{
                intent.putExtra(BROAD_CAST_TYPE,BROAD_CAST_OPEN_INTENT_CAMERA);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
        }
        // The whole panel is repainted after every click, not only the button that was tapped.
        updateSmartControlUI();
    }
    /**
     * Each call reads live state through Ultility, plus the two SessionData flags, and it is
     * public so the owner can repaint the panel. The drawable numbering is not uniform. For Wi-Fi,
     * Bluetooth, airplane and flash, "2" means on, but icon_sound1 means muted and icon_rotation1
     * means auto-rotate on.
     */
    public void updateSmartControlUI(){
        if(Ultility.isWifiEnable(getContext())){
            imv_wifi.setImageResource(R.drawable.icon_wifi2);
        }else {
            imv_wifi.setImageResource(R.drawable.icon_wifi1);
        }
        if(Ultility.isMuteMode(getContext())){
            imv_sound.setImageResource(R.drawable.icon_sound1);
        }else {
            imv_sound.setImageResource(R.drawable.icon_sound2);
        }
        if(Ultility.isRotate(getContext())){
            imv_rotation.setImageResource(R.drawable.icon_rotation1);
        }else {
            imv_rotation.setImageResource(R.drawable.icon_rotation2);
        }
        if(Ultility.isBluetoothEnable(getContext())){
            imv_bluetooth.setImageResource(R.drawable.icon_bluetooth2);
        }else {
            imv_bluetooth.setImageResource(R.drawable.icon_bluetooth1);
        }
        if(Ultility.isAirPlaneModeEnable(getContext())){
            imv_airplane.setImageResource(R.drawable.icon_plane2);
        }else {
            imv_airplane.setImageResource(R.drawable.icon_plane1);
        }

        if(SessionData.getInstance().isFlashLightTurnOn){
            imv_flash_big.setImageResource(R.drawable.icon_flash_big2);
        }else{
            imv_flash_big.setImageResource(R.drawable.icon_flash_big1);
        }

        // Night shift is the only tile that also changes its label text and colour, not just its
        // icon.
        if (SessionData.getInstance().isNightShiftOn){
            tv_night_shift.setText("Night Shift: On");
            tv_night_shift.setTextColor(Color.parseColor("#ffffff"));
            imv_night_shift.setImageResource(R.drawable.icon_night_shift2);
        }else {
            tv_night_shift.setText("Night Shift: Off");
            tv_night_shift.setTextColor(Color.parseColor("#07320a"));
            imv_night_shift.setImageResource(R.drawable.icon_night_shift1);
        }
    }
    /**
     * All three constructors call initView, so the panel is built the same way from code or from
     * XML.
     */
    public SmartControlCenter(Context context) {
        super(context);
        initView();
    }

    public SmartControlCenter(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SmartControlCenter(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

}

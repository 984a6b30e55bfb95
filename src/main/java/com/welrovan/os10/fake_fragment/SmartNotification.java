/*
 * A row of ten image buttons, each identified by its index in resID; that index picks both what a
 * tap does and which icon the button shows. onClick turns the tapped view into its index.
 * handleOnClick then either flips Wi-Fi, ringer, Bluetooth, rotation or the torch itself, or sends
 * a BROAD_CAST_FROM_SMARTNOTIFICATION intent carrying the index. Indices 4 and 5 do both.
 * Afterwards only the tapped button is repainted. The static toggleFlashLight and currentCamera
 * are shared with SmartControlCenter, with the torch state kept in SessionData.
 */
package com.welrovan.os10.fake_fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovan.os10.R;
import com.welrovan.os10.instance.SessionData;
import com.welrovan.os10.ultil.Ultility;

import java.util.ArrayList;

public class SmartNotification extends LinearLayout implements View.OnClickListener {
    /**
     * Shared torch camera for devices below API 23; toggleFlashLight drives it for the torch
     * buttons of this view and of SmartControlCenter, so only one Camera is held open.
     */
    public static Camera currentCamera=null;

    /**
     * Receivers get the button index, 0 to 9, as an int extra under BROAD_CAST_OPEN_INTENT_TYPE.
     */
    public static String BROAD_CAST_FROM_SMARTNOTIFICATION = "SmartNotification.BROAD_CAST_FROM_SMARTNOTIFICATION";
    public static String BROAD_CAST_OPEN_INTENT_TYPE = "SmartNotification.BOARD_CAST_OPEN_INTENT_TYPE";
    /**
     * The order of this array is the contract. An id's position is the case number used by
     * handleOnClick and updateOnOffUI, so reordering it changes what every button does.
     */
    public static int resID[] = {R.id.imv_button1,R.id.imv_button2,R.id.imv_button3,R.id.imv_button4,R.id.imv_button5,
        R.id.imv_button6,R.id.imv_button7,R.id.imv_button8,R.id.imv_button9,R.id.imv_button10,};
    /**
     * initView fills this list in resID order, so a list index equals the index into resID.
     */
    private ArrayList<ImageView> imageButtons = new ArrayList<>();
    private View rootView;
    public SmartNotification(Context context) {
        super(context);
        initView();
    }
    public SmartNotification(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public SmartNotification(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        rootView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.smart_control_item_layout,null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);
        addView(rootView);
        // The inflated layout must contain all ten ids. A missing one gives a null view, and
        // setOnClickListener would then fail.
        for (int i=0;i<resID.length;i++){
            ImageView imageView = rootView.findViewById(resID[i]);
            imageView.setOnClickListener(this);
            imageButtons.add(imageView);
        }
    }
    @Override
    public void onClick(View view) {
        // A linear search by view id finds the index. A view that is not in the list does nothing,
        // and nothing is repainted.
        for (int i=0;i<imageButtons.size();i++){
            if(imageButtons.get(i).getId() == view.getId()){
                handleOnClick(i);
                return;
            }
        }
    }

    /**
     * This refreshes all ten buttons. Positions 0 and 8 have no on or off state and keep the icon
     * from the layout.
     */
    public void updateOnOffUI(){
        for (int i=0;i<imageButtons.size();i++){
            updateOnOffUI(i);
        }
    }
    /**
     * The mapping is: 1 Wi-Fi, 2 mobile data, 3 ringer (icon_sound1 means muted), 4 torch flag, 5
     * rotation (icon_rotation1 means auto-rotate on), 6 GPS, 7 Bluetooth, 9 airplane.
     */
    private void updateOnOffUI(int position) {
        switch (position){
            case 0:
                break;
            case 1:{
                if(Ultility.isWifiEnable(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_wifi2);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_wifi1);
                }
                Ultility.log("update wifi state = "+Ultility.isWifiEnable(getContext()));
                break;
            }
            case 2:{
                if(Ultility.isMobileDataEnable(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_3g2);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_3g1);
                }
                break;
            }
            case 3:{
                if(Ultility.isMuteMode(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_sound1);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_sound2);
                }
                break;
            }
            case 4:{
                if(SessionData.getInstance().isFlashLightTurnOn){
                    imageButtons.get(position).setImageResource(R.drawable.icon_flashlight2);
                }else{
                    imageButtons.get(position).setImageResource(R.drawable.icon_flashlight1);
                }
                break;
            }
            case 5:{
                if(Ultility.isRotate(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_rotation1);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_rotation2);
                }
                break;
            }
            case 6:{
                if(Ultility.isGPSEnable(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_gps2);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_gps1);
                }
                break;
            }
            case 7:{
                if(Ultility.isBluetoothEnable(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_bluetooth2);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_bluetooth1);
                }
                break;
            }
            case 8:{
                break;
            }
            case 9:{
                if(Ultility.isAirPlaneModeEnable(getContext())){
                    imageButtons.get(position).setImageResource(R.drawable.icon_plane2);
                }else {
                    imageButtons.get(position).setImageResource(R.drawable.icon_plane1);
                }
                break;
            }
        }
    }

    private void handleOnClick(int clickIndex) {
        // The index is put on the intent for every click, but only indices 0, 2, 4, 5, 6, 8 and 9
        // send it.
        Intent intent = new Intent(BROAD_CAST_FROM_SMARTNOTIFICATION);
        intent.putExtra(BROAD_CAST_OPEN_INTENT_TYPE,clickIndex);

        switch (clickIndex){
            case 0: {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 1:{
                // Wi-Fi, ringer (3) and Bluetooth (7) are flipped right here from their live state
                // and send no broadcast.
                boolean isWifiEnable = Ultility.isWifiEnable(getContext().getApplicationContext());
                isWifiEnable = !isWifiEnable;
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(isWifiEnable);
                break;
            }
            // Mobile data is not changed by this view; its icon only reflects what
            // isMobileDataEnable reports.
            case 2: {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 3:{
                boolean isMute = Ultility.isMuteMode(getContext());
                isMute = !isMute;
                //Sound
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(isMute ? AudioManager.RINGER_MODE_SILENT: AudioManager.RINGER_MODE_NORMAL);
                break;
            }
            case 4:{
                // The torch and its SessionData flag change before the broadcast is sent, so
                // receivers see the new flag.
                toggleFlashLight(getContext());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 5:{
                boolean isRotate = Ultility.isRotate(getContext());
                isRotate = !isRotate;
                // Rotation is written directly as 1 or 0, and a broadcast is sent as well.
                Settings.System.putInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                        isRotate ? 1 : 0);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 6: {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 7:{
                boolean isBluetoothEnable = Ultility.isBluetoothEnable(getContext());
                isBluetoothEnable = !isBluetoothEnable;
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (isBluetoothEnable) {
                    mBluetoothAdapter.enable();
                }else {
                    mBluetoothAdapter.disable();
                }
                break;
            }
            case 8: {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            case 9: {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
        }
        // Only the clicked button is refreshed. Other buttons change only when the public
        // updateOnOffUI() is called.
        updateOnOffUI(clickIndex);
    }

    /**
     * Drives the torch to the opposite of SessionData's flag and keeps the flag in step. Both
     * views' torch buttons come here, so they share one flag and, below API 23, one camera.
     */
    static void toggleFlashLight(Context context) {
        SessionData.getInstance().isFlashLightTurnOn = !SessionData.getInstance().isFlashLightTurnOn;
        // On API 23 and up the torch is set through CameraManager without opening a camera, using
        // the first camera id.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = camManager.getCameraIdList()[0];
                if(!SessionData.getInstance().isFlashLightTurnOn){
                    camManager.setTorchMode(cameraId,false);
                }else {
                    camManager.setTorchMode(cameraId,true);
                }
            } catch (CameraAccessException | RuntimeException e) {
                e.printStackTrace();
                // No camera, no flash unit or a busy camera: the torch did not change, so
                // neither does its state.
                SessionData.getInstance().isFlashLightTurnOn = !SessionData.getInstance().isFlashLightTurnOn;
            }
        }else {
            // The camera is opened if none is held, even when the flag has just turned off. In
            // that case it is opened and then released below, so currentCamera is null after every
            // off toggle.
            if(currentCamera==null){
                currentCamera = Camera.open();
                Camera.Parameters p = currentCamera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                currentCamera.setParameters(p);
            }
            if(SessionData.getInstance().isFlashLightTurnOn){
                // The torch stays on only while this preview runs. Turning it off stops the
                // preview and releases the camera, so the next on toggle opens a fresh one.
                currentCamera.startPreview();
            }else {
                currentCamera.stopPreview();
                currentCamera.release();
                currentCamera = null;
            }
        }
    }

}

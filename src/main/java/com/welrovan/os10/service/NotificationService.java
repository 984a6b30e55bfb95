/*
 * Listens for the device's notifications and mirrors them into an in-memory list of NotifyModel,
 * newest first. It sends the whole list to this app's receivers on every post, removal and fetch.
 * Each outgoing broadcast uses BROADCAST_FROM_NOTIFICATION_SERVICE, with the NOTIFICATION_ACTION
 * extra naming the event and the list under NOTIFICATION_MODEL_KEY. In the other direction,
 * NLServiceReceiver takes BROADCAST_FROM_MAIN_SERVICE commands to clear all, clear one or refetch.
 * The list is created in onCreate and rebuilt from the active notifications on connect.
 */
package com.welrovan.os10.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;

import com.welrovan.os10.model.NotifyModel;
import com.welrovan.os10.ultil.Ultility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService {
    private NLServiceReceiver nlServiceReceiver;
    
	public static final String ACTION_NOTIFICATION_POST = "notification.service.ACTION_NOTIFICATION_POST";
	public static final String ACTION_NOTIFICATION_REMOVED = "notification.service.ACTION_NOTIFICATION_REMOVED";
	public static final String ACTION_NOTIFICATION_FETCH = "notification.service.ACTION_ACTION_NOTIFICATION_FETCH";
	public static final String ACTION_NOTIFICATION_CLEAR_ALL_NOTI = "notification.service.ACTION_NOTIFICATION_CLEAR_ALL_NOTI";
	public static final String ACTION_NOTIFICATION_CLEAR_A_NOTI = "notification.service.ACTION_NOTIFICATION_CLEAR_A_NOTI";
	public static final String BROADCAST_FROM_MAIN_SERVICE = "notification.service.BROADCAST_FROM_MAIN_SERVICE";
	public static final String BROADCAST_FROM_NOTIFICATION_SERVICE = "notification.service.BROADCAST_FROM_THIS";
	
	public static final String NOTIFY_ID_TO_REMOVE = "notification.service.NOTIFY_ID_TO_REMOVE";
	public static final String PACKAGE_ID_TO_REMOVE = "notification.service.PACKAGE_ID_TO_REMOVE";
	
	public static String NOTIFICATION_MODEL_KEY = "NOTIFIACTION_MODEL_KEY";
	public static String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
	
	/**
	 * Static so other components can check it without binding; it is set in onCreate and cleared
	 * in onDestroy.
	 */
	public static boolean isNotificationServiceRunning = false;
	/**
	 * Entries are matched by key from Lollipop on, or by id and package below it; index 0 holds
	 * the most recently added entry.
	 */
	private ArrayList<NotifyModel> notifyModels;
	
    @Override
    public void onCreate() {
        super.onCreate();
        Ultility.log("NotificationService start running ...");
        isNotificationServiceRunning = true;
        notifyModels = new ArrayList<NotifyModel>();
        
        nlServiceReceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_FROM_MAIN_SERVICE);
        // From API 33 other apps' broadcasts are kept out; MainService sends from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nlServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(nlServiceReceiver,filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to recreate the service after killing it.
    	return Service.START_STICKY;
    }

    @Override
    public void onListenerConnected() {
    	super.onListenerConnected();
    	Ultility.log("NotificationService connected ...");
    	// Rebuilds the list before broadcasting, so receivers get the notifications already
    	// showing rather than the empty list made in onCreate.
    	fetchNotification();
		Intent i1 = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
		// setPackage limits delivery to receivers inside this app.
		i1.setPackage(getPackageName());
		i1.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_FETCH);
		Bundle bundle = new Bundle();
		bundle.putSerializable(NOTIFICATION_MODEL_KEY, notifyModels);
		i1.putExtras(bundle);
		NotificationService.this.sendBroadcast(i1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(nlServiceReceiver);
        isNotificationServiceRunning = false;
    }

    @SuppressLint("NewApi")
	@Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    	Ultility.log("notification post");
    	NotifyModel notifyModel = parseNotification(sbn);
    	// An update to a notification already in the list replaces it in place, so it keeps its
    	// position; a new one goes to the front. Example: with [A, B, C], an update to B gives [A,
    	// B', C], while a new D gives [D, A, B, C].
    	int index = isDuplicated(sbn);
    	if (index < 0) {
			notifyModels.add(0, notifyModel);
		}
    	else {
    		notifyModels.remove(index);
    		notifyModels.add(index, notifyModel);
		}
    	Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
    	i.setPackage(getPackageName());
    	i.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_POST);
    	Bundle bundle = new Bundle();
		bundle.putSerializable(NOTIFICATION_MODEL_KEY, notifyModels);
		i.putExtras(bundle);
		sendBroadcast(i);
        super.onNotificationPosted(sbn);
    }

    @SuppressLint("NewApi")
	@Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    	Ultility.log("notification remove ");
    	// An unknown notification gives index -1 and leaves the list unchanged, but a broadcast is
    	// still sent.
    	int index = isDuplicated(sbn);
    	
    	if (index >= 0) {
    		notifyModels.remove(index);
		}
    	
		Intent i = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
		i.setPackage(getPackageName());
		i.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_REMOVED);
		Bundle bundle = new Bundle();
		bundle.putSerializable(NOTIFICATION_MODEL_KEY, notifyModels);
		i.putExtras(bundle);

		sendBroadcast(i);
        super.onNotificationRemoved(sbn);
    }
    
    @SuppressLint("NewApi")
	private int isDuplicated(StatusBarNotification sbn) {
    	if (notifyModels != null) { 	
    		for (int i = 0; i < notifyModels.size(); i++) {
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    				if (notifyModels.get(i).getIdNoty() == sbn.getId() && sbn.getPackageName().equals(notifyModels.get(i).getPkg())) {
    					return i;
    				}
    			} else {
    				// Calls equals on the stored key, which parseNotification sets only from
    				// Lollipop on.
    				if (notifyModels.get(i).getKeyNoty().equals(sbn.getKey())) {
    					return i;
    				}
    	    	}
    		}
		} else { 
			notifyModels = new ArrayList<NotifyModel>();
		}
    	return -1;
	}
    
    /**
     * Builds a model from the notification. Fields set before an exception in the try block are
     * kept: if resolving the icon fails, the message and title are still returned and
     * imageByteArray stays null.
     */
    private NotifyModel parseNotification(StatusBarNotification sbn) {
    	NotifyModel notifyModel = new NotifyModel();

    	notifyModel.setPendingIntent(sbn.getNotification().contentIntent);
    	notifyModel.setTime(sbn.getPostTime());
    	notifyModel.setTagNoty(sbn.getTag());
    	notifyModel.setPkg(sbn.getPackageName());
    	// Only one identifier is stored per platform level, matching how isDuplicated and the
    	// clear-one command look entries up.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			notifyModel.setIdNoty(sbn.getId());
		} else {
			notifyModel.setKeyNoty(sbn.getKey());
		}
    	notifyModel.setClearable(sbn.isClearable());

    	try {
    		if (sbn.getNotification() != null && sbn.getNotification().extras != null) {
        		CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        		notifyModel.setMessage(text != null ? text.toString() : null);
        		if (sbn.getNotification().bigContentView != null) {
        			notifyModel.setRemoteView(sbn.getNotification().contentView);
        		}
                CharSequence title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                notifyModel.setTitle(title != null ? title.toString() : null);

                // The small-icon resource id belongs to the posting app, so it is resolved through
                // a context created for that package rather than through this app's resources.
                int resourceId = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);        
                String notificationPackage = sbn.getPackageName(); 
                Context friendContext = getBaseContext().createPackageContext(notificationPackage, 0);
                Drawable drawable = ContextCompat.getDrawable(friendContext, resourceId);
                Bitmap icon = Ultility.drawableToBitmap(drawable);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The icon is stored as PNG bytes so it can travel inside the Parcelable model.
                icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                notifyModel.setImageByteArray(byteArray);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return notifyModel;
	}

	/**
	 * Replaces the list with the currently active notifications; if getActiveNotifications returns
	 * null, the list stays empty. Adding each one at index 0 reverses the returned order, so [X,
	 * Y, Z] becomes [Z, Y, X].
	 */
	private void fetchNotification() {
    	if (notifyModels == null) {
			notifyModels = new ArrayList<NotifyModel>();
		}
    	notifyModels.clear();
    	
    	StatusBarNotification[] notifys = this.getActiveNotifications();
        if (notifys != null) {
        	for (StatusBarNotification sbn : notifys) {
        		NotifyModel notifyModel = parseNotification(sbn);
                notifyModels.add(0, notifyModel);
            }
		}
    }
    /**
     * Handles commands sent with BROADCAST_FROM_MAIN_SERVICE; the command is the
     * NOTIFICATION_ACTION string extra, and unknown values are ignored.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Ultility.log("nl receiver ...");
        	if (ACTION_NOTIFICATION_CLEAR_ALL_NOTI.equals(intent.getStringExtra(NOTIFICATION_ACTION))) {
        		// The list is not changed here; each cancelled notification arrives at
        		// onNotificationRemoved, which updates the list and broadcasts.
        		NotificationService.this.cancelAllNotifications();
			} else if (ACTION_NOTIFICATION_FETCH.equals(intent.getStringExtra(NOTIFICATION_ACTION))) {
				fetchNotification();
				Intent i1 = new Intent(BROADCAST_FROM_NOTIFICATION_SERVICE);
				i1.setPackage(NotificationService.this.getPackageName());
				i1.putExtra(NOTIFICATION_ACTION, ACTION_NOTIFICATION_FETCH);
				Bundle bundle = new Bundle();
				bundle.putSerializable(NOTIFICATION_MODEL_KEY, notifyModels);
				i1.putExtras(bundle);
				NotificationService.this.sendBroadcast(i1);
			} else if (ACTION_NOTIFICATION_CLEAR_A_NOTI.equals(intent.getStringExtra(NOTIFICATION_ACTION))) {
				// Below Lollipop the notification is named by package and int id with a null tag,
				// and the id defaults to -1 when the extra is absent. From Lollipop the same
				// NOTIFY_ID_TO_REMOVE extra holds the string key instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					String packNoty = intent.getStringExtra(PACKAGE_ID_TO_REMOVE);
					int id = intent.getIntExtra(NOTIFY_ID_TO_REMOVE, -1);
					NotificationService.this.cancelNotification(packNoty, null, id);
				} else {
					String strKey = intent.getStringExtra(NOTIFY_ID_TO_REMOVE);
					NotificationService.this.cancelNotification(strKey);
				}
			}
        }
    }
}

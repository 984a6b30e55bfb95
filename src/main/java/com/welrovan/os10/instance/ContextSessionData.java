/*
 * Loads five display settings from a private SharedPreferences file into public fields, and writes
 * them back on request, through one lazily created shared instance. Callers read or change the
 * fields directly and must call overwriteDataToPreferences to persist them. The constructor loads
 * the values once, so changes written by another instance only show up after
 * getDataFromPreferences runs again.
 */
package com.welrovan.os10.instance;

import android.content.Context;
import android.content.SharedPreferences;

public class ContextSessionData {
	private static ContextSessionData instance = null;
	public static final String PREF_NAME = "PREF_NAME.IOS_NOTIFICATION_PREF";
	
	private SharedPreferences preferences;
	private Context context;
	public boolean	isEnable;
	public boolean isShowSignal;
	public boolean isShowBatteryPercentage;
	public TIME_FORMAT time_format;
	public String customizeCarrierName;
	
	/**
	 * Each key goes through its own edit and synchronous commit, so the five writes are not
	 * applied as one unit. time_format must be non-null when this runs.
	 */
	public void overwriteDataToPreferences() {
		preferences.edit().putBoolean("isEnable", isEnable).commit();
		preferences.edit().putBoolean("isShowSignal", isShowSignal).commit();
		preferences.edit().putBoolean("isShowBatteryPercentage", isShowBatteryPercentage).commit();
		preferences.edit().putInt("time_format", time_format.getId()).commit();
		preferences.edit().putString("customizeCarrierName", customizeCarrierName).commit();
	}
	
	public void getDataFromPreferences() {
		isEnable = preferences.getBoolean("isEnable", false);
		isShowSignal = preferences.getBoolean("isShowSignal", true);
		isShowBatteryPercentage = preferences.getBoolean("isShowBatteryPercentage", true);
		// A stored id with no matching constant makes time_format null; the default 0 maps to
		// TIME_24H.
		time_format = TIME_FORMAT.fromId(preferences.getInt("time_format", 0));
		customizeCarrierName = preferences.getString("customizeCarrierName", "");
	}
	
	public ContextSessionData(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		getDataFromPreferences();
	}

	/**
	 * The first Context passed is kept for the life of the process; later calls ignore their
	 * argument.
	 */
	public static ContextSessionData getInstance(Context context) {
		if (instance == null) {
			instance = new ContextSessionData(context);
		}
		return instance;
	}
	
	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static ContextSessionData getInstance() {
		return instance;
	}


	public enum TIME_FORMAT {
		
		TIME_24H(0),TIME_AM(1),AM_TIME(2);
		
		private int id;
		
		private TIME_FORMAT(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
		
		/**
		 * Searches the three constants in order and returns null for any other id, for example 3.
		 */
		public static TIME_FORMAT fromId(int id) {
            for (TIME_FORMAT type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
	}
	
}

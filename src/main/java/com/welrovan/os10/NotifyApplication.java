/*
 * Application whose startup passes itself to ContextSessionData.getInstance, before any activity
 * or service is created.
 */
package com.welrovan.os10;

import android.app.Application;

import com.welrovan.os10.instance.ContextSessionData;

public class NotifyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ContextSessionData.getInstance(this);

    }
}

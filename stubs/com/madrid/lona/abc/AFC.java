/*
 * Stand-in for an outside SDK's entry point that no reachable registry serves. MainActivity hands
 * it the activity at start; this stand-in does nothing with it.
 */
package com.madrid.lona.abc;

import android.app.Activity;

public class AFC {

    public static void add(Activity activity) {
    }
}

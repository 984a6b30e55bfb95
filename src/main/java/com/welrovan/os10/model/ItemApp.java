/*
 * Holds one launcher app's label, package name and icon for the panel's search list; only the icon
 * can change after construction.
 */
package com.welrovan.os10.model;

import android.graphics.Bitmap;

/** A launcher app in the panel's search: its label, package and icon. */
public class ItemApp {
    private String name;
    private String packageName;
    private Bitmap icon;

    /**
     * No argument is checked, so nulls are kept as given.
     */
    public ItemApp(String name, String packageName, Bitmap icon) {
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}

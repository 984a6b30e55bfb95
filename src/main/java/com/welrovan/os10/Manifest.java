/*
 * Holds two permission name strings as public constants inside a nested permission class.
 */
package com.welrovan.os10;

public final class Manifest {
  public static final class permission {
    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    public static final String C2D_MESSAGE = "com.inoti.launcher.os10.permission.C2D_MESSAGE";
  }
}

/*
 * Integer codes Alarm uses to pick a receiver and to set or cancel.
 */
package com.obreVio;

public class GlobalVariables {
    public static int LEVEL = 0;
    public static final int BATTERY_DISCHARGER = -2;
    public static final int BATTERY_FULL = 2;
    public static final int START = 1;
    public static final int STOP = -1;
}

/*
 * Static logging entry points for the verbose, debug, info and error levels; every method body is
 * empty, so each call returns without logging anything.
 */
package com.enterprise.alcosystems.utility;

public class ALLogging {

    private static final String TAG = "iBac EP/KB";

    public static void v(String msg) {
    }

    public static void d(String msg) {
    }

    public static void i(String msg) {
    }

    public static void e(String msg) {
    }

    public static void e(String msg, Exception e, boolean report){
    }

    public static void e(String msg, Exception e) {
    }
}

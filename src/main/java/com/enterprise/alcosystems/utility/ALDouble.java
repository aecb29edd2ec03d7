package com.enterprise.alcosystems.utility;

public class ALDouble {

    public static double parseDouble(String s) {
        // Accept a comma as decimal separator
        return Double.parseDouble(s.replaceAll(",", "."));
    }
}

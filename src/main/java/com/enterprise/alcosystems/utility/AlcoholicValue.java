package com.enterprise.alcosystems.utility;

import java.util.Locale;

/**
 * Breath alcohol value with conversions to blood alcohol units,
 * sober status and the time to get sober.
 */
public class AlcoholicValue {

    private double mBracValue;

    private static final double ACCURACY_LIMIT = 2.0;      // This is highest accuracy limit
    private static final double HIGH_LIMIT = 14.238;        // Values are capped here and count as invalid
    private static final double SOBER_MASK = 0.03;          // Under 0.03 it will be show 0
    private static final double DEFAULT_BRAC_TO_BAC_RATIO = 2100.0;

    // Breath alcohol dissipated per hour
    private static final double DISSIPATION_FACTOR_BRAC_PER_HR = 0.0762;

    // states after sober/wipe
    public static final int WAITING_TO_GET_SOBER = 2;
    public static final int YOU_ARE_SOBER = 3;

    public AlcoholicValue(double brac) {
        if (brac < 0) {
            brac = 0;
        }
        mBracValue = (brac > HIGH_LIMIT) ? HIGH_LIMIT : brac;
    }

    // If value lower than sober mask, will be take as 0. otherwise itself.
    private double getBreathValForView() {
        return (mBracValue < SOBER_MASK) ? 0.0 : mBracValue;
    }
    public double getBreathValRaw() {
        return mBracValue;
    }

    // Locale that decides the displayed unit
    private Locale getLocaleUsed() {
        return Locale.getDefault();
    }

    public double getBloodValByUserConfiguration(int displayUnit) {
        switch (displayUnit) {
            case 2:
                return getBloodValBACPercentage();
            case 1:
                return getBloodValPromille();
            default:
                return mBracValue;
        }
    }

    public double getBloodValByLocale() {
        if(getLocaleUsed().getCountry().equals("US"))
            return getBloodValBACPercentage();
        else
            return getBloodValPromille();
    }

    public String getBloodValShortUnit() {
        if(getLocaleUsed().getCountry().equals("US"))
            return "%BAC";
        else
            return "‰";
    }

    public String getBloodValShortUnitByUserConfiguration(int displayUnit) {
        switch (displayUnit) {
            case 2:
                return "%BAC";
            case 1:
                return "‰";
            default:
                return "";
        }
    }

    public String GetBloodValLongUnit() {
        if(getLocaleUsed().getCountry().equals("US"))
            return "%BAC, 1 g/dL";
        else
            return "‰, 1 mg/g";


    }

    public double getBloodValBACPercentage(){
        return getBreathValForView() * ratioBrACtoBAC() / 10000;
    }

    public double getBloodValPromille(){
        return getBreathValForView() * 4.715 * 2 * ratioBrACtoBAC() / 10000;
    }

    public boolean isHigherThanAccurateLimit() {
        return (mBracValue >= ACCURACY_LIMIT);
    }

    public boolean isInvalid() {
        return (mBracValue >= HIGH_LIMIT);
    }

    public int getSoberStatus(){
        return (getBloodValBACPercentage() > 0) ? WAITING_TO_GET_SOBER : YOU_ARE_SOBER;
    }

    public long getTimeToSober(){
        return (long) (3600.0 * getBreathValForView() * 1000 / DISSIPATION_FACTOR_BRAC_PER_HR); // Millis
    }

    private double ratioBrACtoBAC(){
        return DEFAULT_BRAC_TO_BAC_RATIO;
    }

}

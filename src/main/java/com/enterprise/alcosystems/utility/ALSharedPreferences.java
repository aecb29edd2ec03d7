/*
 * Persists a few user settings in one private SharedPreferences file behind a lazily created
 * singleton. Strings such as the company token and the phone number pass through ALEncryption on
 * the way in and out, so the file holds Base64 ciphertext for them. The show-result flag and the
 * display unit are stored as plain boolean and int values. A separate LED color is picked at
 * random from four colors and read back with a default.
 */
package com.enterprise.alcosystems.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.enterprise.alcosystems.ALApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ALSharedPreferences {

    private static ALSharedPreferences sInstance = null;
    private SharedPreferences mSharedPreferences;

    private static final String SAVE_LAST_COMPANY_TOKEN_BASE64 = "SaveLastCompanyTokenBase64";
    private static final String SAVE_LAST_PHONE_NUMBER = "SaveLastPhoneNumber";
    private static final String SAVE_LAST_USER_CONFIG_IS_SHOW_ALCOHOL_RESULT = "SaveIsShowAlcoholResult";
    private static final String SAVE_LAST_USER_CONFIG_DISPLAY_UNIT = "SaveDisplayUnit";

    private static final String SHARED_PREFERENCES = "SharedPreferences";
    private static final String KEY_LED_COLOR = "led_color";

    /**
     * The instance is created on the first call; the constructor needs ALApp.getInstance(), so the
     * first call must come after the application object exists.
     */
    public static ALSharedPreferences getsInstance() {
        if (sInstance == null) {
            sInstance = new ALSharedPreferences();
        }
        return sInstance;
    }

    private ALSharedPreferences() {
        mSharedPreferences = ALApp.getInstance().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A null value is stored as a null string without encryption, and commit writes synchronously
     * before returning.
     */
    private void saveLastEncryptedString(String key, String value) {
        String encryptedValue = null;
        if(value != null){
            encryptedValue = ALEncryption.encryptString(value);
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, encryptedValue);
        editor.commit();
    }

    private String getLastEncryptedString(String key) {
        String lastEncryptedValue = mSharedPreferences.getString(key, null);
        if (lastEncryptedValue != null) {
            // Yields null when the stored text cannot be decrypted, so callers see the same result
            // as for a value that was never saved.
            return ALEncryption.decryptString(lastEncryptedValue);
        }
        return null;
    }

    private void saveLastInteger(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private int getLastInteger(String key) {
        // Defaults to 0 when the key was never written.
        return mSharedPreferences.getInt(key, 0);
    }

    private void saveLastBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean getLastBoolean(String key) {
        // Defaults to false when the key was never written, so the alcohol result counts as hidden
        // until the user sets it.
        return mSharedPreferences.getBoolean(key, false);
    }

    private void saveLastLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private long getLastLong(String key) {
        return mSharedPreferences.getLong(key, 0);
    }

/****************************************** public ******************************************/
    /**
     * Saves the CompanyToken encrypted.
     */
    public void saveLastCompanyTokenBase64(String companyToken) {
        saveLastEncryptedString(SAVE_LAST_COMPANY_TOKEN_BASE64, companyToken);
    }

    /**
     * getLastCompanyToken
     * @return CompanyToken, or null if never saved on this device.
     */
    public String getLastCompanyTokenBase64() {
        return getLastEncryptedString(SAVE_LAST_COMPANY_TOKEN_BASE64);
    }

    /**
     * Saves the phone number encrypted.
     */
    public void setSaveLastPhoneNumber(String phoneNumber){
        saveLastEncryptedString(SAVE_LAST_PHONE_NUMBER, phoneNumber);
    }

    /**
     * Phone number
     * @return Phone number, or null if never input.
     */
    public String getLastPhoneNumber(){
        return getLastEncryptedString(SAVE_LAST_PHONE_NUMBER);
    }

    /**
     * AlcoholResult, the configurations(isShowAlcoholResult)
     * @param  isNeedShowingAlcoholResult // false - don't show Alcohol Result, true - show Alcohol Result;
     */
    public void setSaveLastUserConfigIsShowAlcoholResult(boolean isNeedShowingAlcoholResult){
        saveLastBoolean(SAVE_LAST_USER_CONFIG_IS_SHOW_ALCOHOL_RESULT, isNeedShowingAlcoholResult);
    }

    /**
     * get AlcoholResult, isShowAlcoholResult
     * @return isShowAlcoholResult
     */
    public boolean getLastUserConfigIsShowAlcoholResult(){
        return getLastBoolean(SAVE_LAST_USER_CONFIG_IS_SHOW_ALCOHOL_RESULT);
    }

    /**
     * AlcoholResult, the configurations(displayUnit)
     */
    public void setSaveLastUserConfigurationDisplayUnit(int displayUnit){
        saveLastInteger(SAVE_LAST_USER_CONFIG_DISPLAY_UNIT, displayUnit);
    }

    /**
     * get AlcoholResult, displayUnit
     * @return displayUnit
     */
    public int getLastUserConfigurationDisplayUnit(){
        // Returns 0 until set; AlcoholicValue.getBloodValByUserConfiguration sends 0 to its
        // default branch and returns the raw breath value, while 1 selects promille and 2 selects
        // BAC percent.
        return getLastInteger(SAVE_LAST_USER_CONFIG_DISPLAY_UNIT);
    }

    public Integer getRandomColorForLed(){
        // Falls back to Color.BLUE until setRandomColorForLed has stored a color.
        return mSharedPreferences.getInt(KEY_LED_COLOR, Color.BLUE);
    }

    public void setRandomColorForLed(){
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.RED);
        colors.add(Color.GREEN);
        colors.add(Color.BLUE);
        colors.add(Color.MAGENTA);
        // After the shuffle the first entry is a random one of the four colors, and
        // SessionUtils.getColorString maps each of the four to a LedLightCode name.
        Collections.shuffle(colors);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_LED_COLOR, colors.get(0));
        // apply writes to disk asynchronously, unlike commit in the other setters, but the
        // in-memory value that getRandomColorForLed reads updates at once.
        editor.apply();
    }
}

/*
 * Encrypts and decrypts strings with Triple DES (DESede) under a fixed key, wrapping the
 * ciphertext in Base64 text so it can be stored as a string. The public pair converts between text
 * and bytes, and the private mode methods build a key and run the cipher. Both directions derive
 * the same 24-byte key from KEY on each call, which is what lets decryptString reverse
 * encryptString. Cipher failures are logged and surface as null byte arrays.
 */
package com.enterprise.alcosystems.utility;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ALEncryption {

    private static final String TAG = "Encryption";
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    private static final String ALGORITHM = "DESede"; //3DES

    /**
     * The plaintext bytes use the platform default charset, and decryptString rebuilds the String
     * with that same default, so the round trip relies on both ends running with one charset.
     */
    public static String encryptString(String string) {
        return Base64.encodeToString(encryptMode(string.getBytes()), Base64.DEFAULT);
    }

    public static String decryptString(String encryptString) {
        byte[] byte_mi = Base64.decode(encryptString, Base64.DEFAULT);
        byte[] byte_ming = decryptMode(byte_mi);
        // A failed decryption, such as one with a wrong key or damaged input, yields null instead
        // of an exception.
        return byte_ming != null ? new String(byte_ming) : null;
    }

    /**
     * 加密的模式
     */
    private static byte[] encryptMode(byte[] src) {
        SecretKey deskey;
        byte[] encryptedData = null;
        try {
            // The key is built again on every call, and its bytes come entirely from KEY.
            deskey = new SecretKeySpec(build3DesKey(KEY), ALGORITHM);
            // 加密 1 , 解密 2
            Cipher c1 = Cipher.getInstance(ALGORITHM);
            c1.init(Cipher.ENCRYPT_MODE, deskey);
            encryptedData = c1.doFinal(src);
        } catch (Exception e) {
            Log.d(TAG, "encryptMode Error: \n" + e.toString());
        }
        return encryptedData;
    }

    /**
     * 解密的模式
     */
    private static byte[] decryptMode(byte[] src) {

        SecretKey deskey;
        byte[] decryptedData = null;
        try {
            deskey = new SecretKeySpec(build3DesKey(KEY), ALGORITHM);
            // 加密 1 , 解密 2
            Cipher c1 = Cipher.getInstance(ALGORITHM);
            c1.init(Cipher.DECRYPT_MODE, deskey);
            decryptedData = c1.doFinal(src);
        } catch (Exception e) {
            Log.d(TAG, "decryptMode Error: \n" + e.toString());
        }
        return decryptedData;
    }

    /**
     * 根据字符串生成密钥byte数组
     */
    private static byte[] build3DesKey(String keyStr) throws UnsupportedEncodingException {
        byte[] key = new byte[24];    //声明一个24位的字节数组，默认里面都是0
        byte[] temp = keyStr.getBytes("UTF-8"); //将字符串转成字节数组

        /**
         * 执行数组拷贝
         * System.arraycopy(源数组，从源数组哪里开始拷贝，目标数组，拷贝多少位)
         */
        if (key.length > temp.length) {
            //如果temp不够24位，则拷贝temp数组整个长度的内容到key数组中
            System.arraycopy(temp, 0, key, 0, temp.length);
        } else {
            //如果temp大于24位，则拷贝temp数组24个长度的内容到key数组中
            System.arraycopy(temp, 0, key, 0, key.length);
        }
        // Example: a 10-byte key string fills bytes 0 to 9 and leaves bytes 10 to 23 as zero,
        // while a 30-byte string loses its last 6 bytes.
        return key;
    }

    /**
     * 转换成十六进制字符串
     */
    private static String convertToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Integer.toHexString(b[i] & 0xFF));
        }
        return sb.toString();
    }
}

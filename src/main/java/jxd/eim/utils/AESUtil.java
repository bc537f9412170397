/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text. The key comes from one of two methods. init generates a 128-bit key
 * and saves its hex form in the app's private SharedPreferences under "aeskey". restore rebuilds
 * the key from that saved hex string. One of them has to run before AESEncode or AESDncode,
 * because both use the key field as it stands.
 */
package jxd.eim.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import jxd.eim.base.BaseApplication;

public class AESUtil {

    private SecretKey key;   //密匙
    /**
     * Hex form of key. init and restore keep it in step with key, but setAesKey and setKey change
     * the two fields independently.
     */
    private String aesKey;


    /**
     * Returns null when no key is saved or when reading or parsing it throws anything, so callers
     * must check for null before use.
     */
    public static AESUtil restore() {
        try {
            SharedPreferences sharedPreferences = BaseApplication.getInstance().getSharedPreferences("", Context.MODE_PRIVATE);
            String aesKey = sharedPreferences.getString("aeskey", "");
            if (StringUtil.empty(aesKey)) {
                return null;
            }
            AESUtil aesUtil = new AESUtil();
            aesUtil.setAesKey(aesKey);
            Key key = new SecretKeySpec(StringUtil.parseHexStr2Byte(aesKey), "AES");
            aesUtil.setKey((SecretKey) key);
            return aesUtil;
        } catch (Exception e) {
            return null;
        }
    }


    //解密AES，失败时返回原文
    public String AESDncode(String encryptData) {
        String decryptedData = encryptData;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");   //算法/工作方式/填充方式
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Base64.decode reports malformed input with IllegalArgumentException. None of the
            // catches below handle it, so it reaches the caller instead of the input being
            // returned.
            byte[] encryptedData = Base64.decode(encryptData.getBytes(), Base64.DEFAULT);
            byte[] bytes = cipher.doFinal(encryptedData);
            decryptedData = new String(bytes, "utf-8");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptedData;
    }

    //加密AES
    public String AESEncode(String encodeRules) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");   //算法/工作方式/填充方式
            cipher.init(Cipher.ENCRYPT_MODE, key);
            //AES加密数据
            byte[] encrypt = cipher.doFinal(encodeRules.getBytes("utf-8"));
            // Base64.DEFAULT wraps long output and ends it with a newline; the DEFAULT decode in
            // AESDncode accepts those line breaks.
            byte[] base64Encrypt = Base64.encode(encrypt, Base64.DEFAULT);
            return new String(base64Encrypt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions, so null means encryption failed.
        return null;
    }


    public String getAesKey() {
        return aesKey;
    }

    public SecretKey getKey() {
        return key;
    }

    /**
     * Generates a new 128-bit key, sets both fields and saves the hex form. apply updates the
     * in-memory preferences at once and writes to disk in the background. Failures are only
     * printed.
     */
    public void init(){
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = new SecureRandom("AES_SEED_PLACEHOLDER".getBytes());
            kgen.init(128, secureRandom);
            byte[] encoded = kgen.generateKey().getEncoded();
            key = new SecretKeySpec(encoded, "AES");
            aesKey = StringUtil.parseByte2HexStr(encoded);
            SharedPreferences sharedPreferences = BaseApplication.getInstance().getSharedPreferences("", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("aeskey", aesKey);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public void setKey(SecretKey key) {
        this.key = key;
    }
}

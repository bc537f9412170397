package jxd.eim.utils;

import android.util.Base64;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Transport encryption of services/params: the body goes out AES-encrypted, the AES key travels
 * RSA-encrypted in the "key" header, and the answer is decrypted with the same AES key (kept per
 * thread between the interceptor and the converter).
 */
public class EncrptyUtil {

    /**
     * Each thread sees only the key it set itself, so a request and its response must be handled
     * on the same thread.
     */
    public static final ThreadLocal<AESUtil> AES_UTIL_THREAD_LOCAL = new ThreadLocal<AESUtil>();

    /** The server's RSA public key (X.509, Base64). */
    private static final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNCjJKQTD9MbqWWK0uJs61L93e0y9w2z2d76OMTHzqQ37IQqb90dhfc0778ebMJHDwiZcdnCjSoPVSjK/KR2vgmnhEZVazU+bMoF/x+Gsg4sXjvN341AE6dfcmYHX2Wq8cdf2jrf8OOXrEJXCEcS3MDbp9+k3JSJ3NKzgbYVymnQIDAQAB";

    public static String transformBodyToStr(Request request) throws IOException {
        RequestBody body = request.body();
        // A request with no body, such as a GET, gives the empty string.
        if (body == null) {
            return "";
        }
        Buffer buffer = new Buffer();
        // The body is copied into a buffer and read as UTF-8, so this assumes a text body.
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * A fresh key, stored as the user's key (login).
     */
    public static AESUtil getNewAesuUtil() {
        AESUtil aesUtil = new AESUtil();
        aesUtil.init();
        return aesUtil;
    }

    /**
     * A one-off key for a request without a token; not stored.
     */
    public static AESUtil getTempAesuUtil() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 128-bit key is 16 bytes, which parseByte2HexStr turns into 32 upper-case hex
            // characters.
            generator.init(128);
            SecretKey key = generator.generateKey();
            AESUtil aesUtil = new AESUtil();
            aesUtil.setKey(key);
            // This hex text is what getRsaEncrptyAesKey encrypts and sends.
            aesUtil.setAesKey(StringUtil.parseByte2HexStr(key.getEncoded()));
            return aesUtil;
        } catch (Exception e) {
            // Any failure gives null, so callers must check for it.
            return null;
        }
    }

    /**
     * The key stored at the last login, or a new one when none is stored.
     */
    public static AESUtil getOldAesuUtil() {
        AESUtil aesUtil = AESUtil.restore();
        return aesUtil != null ? aesUtil : getNewAesuUtil();
    }

    public static String requestStrProcess(AESUtil aesUtil, String str) {
        // This uses the key given here, not the one in AES_UTIL_THREAD_LOCAL.
        return aesUtil.AESEncode(str);
    }

    public static String reponseStrProcess(AESUtil aesUtil, String str) {
        return aesUtil.AESDncode(str);
    }

    /**
     * The AES key (hex) encrypted with the server's RSA key, Base64 on one line.
     */
    public static String getRsaEncrptyAesKey(AESUtil aesUtil) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(RSA_PUBLIC_KEY, Base64.DEFAULT)));
            // PKCS#1 v1.5 padding takes 11 bytes, so the plain text must be at least 11 bytes
            // shorter than the RSA modulus.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // NO_WRAP keeps the text on one line, since an HTTP header value cannot hold line
            // breaks.
            return Base64.encodeToString(cipher.doFinal(aesUtil.getAesKey().getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Failures are rethrown unchecked instead of returning null.
            throw new IllegalStateException(e);
        }
    }
}

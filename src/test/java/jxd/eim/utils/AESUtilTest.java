/*
 * Encrypts with a key made by init and decrypts with an AESUtil rebuilt by restore. It also checks
 * that text which is not ciphertext passes through AESDncode unchanged.
 */
package jxd.eim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The body encryption of the portal's API transport (RequestProcessInterceptord, DecodeResponseBodyConverter). */
@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

    @Test
    public void theSavedKeyDecryptsWhatTheNewKeyEncrypted() {
        AESUtil aes = new AESUtil();
        aes.init();
        String body = aes.AESEncode("{\"businessID\":\"J_U_0012\",\"params\":[\"张三\"]}");
        assertNotEquals("{\"businessID\":\"J_U_0012\",\"params\":[\"张三\"]}", body);

        // restore builds a second instance from the key that init saved, so the round trip crosses
        // instances.
        AESUtil restored = AESUtil.restore();

        assertEquals("{\"businessID\":\"J_U_0012\",\"params\":[\"张三\"]}", restored.AESDncode(body));
    }

    @Test
    public void textThatIsNotCipherComesBackAsItIs() {
        AESUtil aes = new AESUtil();
        aes.init();

        // Plain JSON comes back exactly as given.
        assertEquals("{\"msg\":\"plain\"}", aes.AESDncode("{\"msg\":\"plain\"}"));
    }
}

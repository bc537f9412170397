package com.android.shuguotalk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.fenvavia.ngn.utils.NgnPasswordUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The saved account that decides at start whether the talk services run: empty means not verified
 * and "unregistered"; a stored (encrypted) password comes back in clear.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountStoreTest {

    @Test
    public void savedAccountIsVerifiedAndPasswordDecrypted() throws Exception {
        // The second argument is passed as it stands. Robolectric gives each test a fresh
        // application, so nothing is saved yet.
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication(), "QUANONOR");
        AccountInfo empty = store.load();
        assertFalse(empty.isVerified());
        assertEquals("unregistered", empty.getLoginState());

        // saveLoginInfo is given the encrypted password. The assertion below holds only if load()
        // turns it back into the same clear text.
        store.saveLoginInfo("u1", NgnPasswordUtil.secretEncrypt("secret"));
        AccountInfo saved = store.load();
        // Saving a login is what makes the account count as verified.
        assertTrue(saved.isVerified());
        assertEquals("secret", saved.getLoginPassword());
    }
}

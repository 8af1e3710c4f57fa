/*
 * Checks that Crypto.encrypt gives a different result on each call for the same name and text,
 * that decrypt with that name returns the text, and that decrypt with another name throws.
 */
package jp.pritelin.mirai.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    @Test
    public void theSameNameGivesTheTextBackAndAnotherNameDoesNot() throws Exception {
        String sealed = Crypto.encrypt("REQUEST_TOKEN", "1-secret token");
        assertNotEquals(sealed, Crypto.encrypt("REQUEST_TOKEN", "1-secret token"));
        assertEquals("1-secret token", Crypto.decrypt("REQUEST_TOKEN", sealed));
        try {
            // Any exception counts as a pass here; only a normal return fails the test.
            Crypto.decrypt("REQUEST_TOKEN_SECRET", sealed);
            fail("decrypted with another name");
        } catch (Exception expected) {
        }
    }
}

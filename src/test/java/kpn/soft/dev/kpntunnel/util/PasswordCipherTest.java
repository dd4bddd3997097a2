/*
 * Checks that PasswordCipher text decrypts under the same password and never comes back as the
 * plaintext under another one.
 */
package kpn.soft.dev.kpntunnel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class PasswordCipherTest {
    @Test
    public void decryptsUnderTheSamePasswordOnly() throws Exception {
        String encrypted = new PasswordCipher("key").encrypt("ssh password");

        assertEquals("ssh password", new PasswordCipher("key").decrypt(encrypted));
        // A wrong password may throw GeneralSecurityException or yield other text; both pass, only
        // the original text fails.
        try {
            assertNotEquals("ssh password", new PasswordCipher("other").decrypt(encrypted));
        } catch (GeneralSecurityException expected) {
        }
    }
}

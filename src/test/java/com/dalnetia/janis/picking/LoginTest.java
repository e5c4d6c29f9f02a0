/*
 * Checks the client set-up step of Login. A code is typed into the manual input and submitted, and
 * the test then reads what was stored under HASH in the CLIENT_SAVE preferences and which fragment
 * fills the container: the QR set-up stays for codes that are rejected, and the employee-code
 * login follows a code that is accepted.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.QRLoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends JanisTest {

    /**
     * Null means no client is stored. Both rejected codes must leave it that way.
     */
    private static String savedHash() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CLIENT_SAVE", Context.MODE_PRIVATE).getString("HASH", null);
    }

    /**
     * Fills the manual-entry box and taps submit, the same path a user takes when no QR code is
     * scanned.
     */
    private static void submit(Login login, String code) {
        ((EditText) login.findViewById(R.id.manual_input_edit_text)).setText(code);
        login.findViewById(R.id.submit_code).performClick();
    }

    @Test
    public void typedClientHashIsSavedAndLeadsToEmployeeLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await("the client set-up", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QRLoginFragment);

        // An unknown hash, and one of Client's map whose client class the project does not hold.
        for (String hash : new String[]{"0123456789abcdef0123456789abcdef", "beb10df249ad3a6fb4f9f3285722a1e5"}) {
            submit(login, hash);
            // A rejected code must not reach the preferences, even for a moment before the notice.
            assertNull(savedHash());
            await("the invalid-QR notice", () -> texts(login.getWindow().getDecorView()).contains(login.getString(R.string.invalidQR)));
            assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QRLoginFragment);
        }
        // A new Login opens on the QR set-up again, which shows that nothing was kept by the
        // failed attempts.
        Login restarted = Robolectric.buildActivity(Login.class).setup().get();
        await("the client set-up again", () -> restarted.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QRLoginFragment);

        submit(login, JANIS_HASH);
        // The accepted hash is stored exactly as typed, before the fragment switches.
        assertEquals(JANIS_HASH, savedHash());
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
    }
}

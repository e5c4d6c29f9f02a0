/*
 * Checks Login against the stub server: the app-version check that may block with a forced-update
 * overlay, and the employee-code login that either opens OrderSummary or stays put with the
 * server's message. employeeLogin sets up the client and waits for the code prompt, and requests
 * counts calls in the server's log. The server and its state live for the whole class, so counts
 * are compared before and after, and the version test puts back the values it changes.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Login against the stub server: the update check and the employee-code login. */
public class LoginServerTest extends JanisTest {

    /** Starts Login on a set-up device and waits until it asks for the employee code. */
    private static Login employeeLogin() {
        setUpClient();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        return login;
    }

    /**
     * Counts every logged request with exactly this path; since the log covers the whole class,
     * callers compare it with a count taken beforehand.
     */
    private static int requests(String path) {
        int count = 0;
        for (JsonElement request : server.state().getAsJsonArray("requests")) {
            if (request.getAsJsonObject().get("path").getAsString().equals(path)) count++;
        }
        return count;
    }

    @Test
    public void currentBuildAsksTheServerAndGoesOnToEmployeeLogin() {
        // Taken before Login starts so that only its own update check is counted.
        int asked = requests("/apps/appsInfo");
        Login login = employeeLogin();
        assertEquals(asked + 1, requests("/apps/appsInfo"));
        assertNull(login.getSupportFragmentManager().findFragmentByTag("overlay"));
    }

    @Test
    public void higherMinimumBuildShowsTheForcedUpdateOverlay() {
        // The first appsInfo entry is edited in place, so the change shows up in the server's next
        // answer.
        JsonObject app = server.state().getAsJsonArray("appsInfo").get(0).getAsJsonObject();
        app.addProperty("currentBuildNumber", 3200);
        app.addProperty("minBuildNumber", 3150);
        try {
            Login login = employeeLogin();
            await("the update overlay", () -> login.getSupportFragmentManager().findFragmentByTag("overlay") != null);
            OverlayFragment overlay = (OverlayFragment) login.getSupportFragmentManager().findFragmentByTag("overlay");
            assertEquals(OverlayFragment.OVERLAY_UPDATE_BLOCKED, overlay.type);
            assertTrue(texts(overlay.requireView()).contains("3200"));
        } finally {
            // Put back in finally, even on failure, because later tests in the class read the same
            // server state.
            app.addProperty("currentBuildNumber", 3094);
            app.addProperty("minBuildNumber", 3000);
        }
    }

    @Test
    public void employeeCodeOpensOrderSummaryWithTheQueueAndPickerName() {
        Login login = employeeLogin();
        type(login, "2001");
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        OrderSummary summary = next(login, OrderSummary.class);
        String shown = texts(summary.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ana\nGómez Fernández\n"));
        ListView queue = summary.findViewById(R.id.orderList);
        List<String> rows = new ArrayList<>();
        // Only the first line of each row's text, the order number, is compared, and the rows must
        // come in the queue's order.
        for (int i = 0; i < queue.getAdapter().getCount(); i++) rows.add(texts(queue.getAdapter().getView(i, null, queue)).split("\n")[0]);
        assertEquals(Arrays.asList("71001", "71002", "501", "502"), rows);
    }

    @Test
    public void unknownEmployeeCodeShowsTheServerMessageAndStaysOnLogin() {
        Login login = employeeLogin();
        type(login, "9999");
        await("the server's message", () -> texts(login.getWindow().getDecorView()).contains("El código de empleado 9999 no existe"));
        // Nothing may be started: the unknown code keeps the employee-code fragment in place.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
    }
}

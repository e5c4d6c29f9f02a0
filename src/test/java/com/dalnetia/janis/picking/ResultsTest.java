/*
 * Robolectric tests of the screen shown after a picking ends. Each test starts a fresh backend,
 * opens the picking screen for one order or round, finishes it and reads the texts the screen
 * shows. One test checks a round's related rounds against a status set in the server's data. The
 * other checks an order's barcode, then presses the overlay's no button and expects the next
 * order's summary.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import janis.stub.JanisServer;

import org.junit.Before;
import org.junit.Test;

public class ResultsTest extends JanisTest {

    @Before
    public void freshServer() throws Exception {
        // Replaces the inherited server with a new one on a port the system picks (0), so that
        // each test starts from data.json with no reservations or picks left by earlier tests. It
        // then points janis.url at the new port.
        server.stop();
        server = JanisServer.start(0);
        System.setProperty("janis.url", server.url());
    }

    @Test
    public void roundResultsShowTheRelatedRoundsAsTheServerHasThem() {
        Picked picked = PickedTest.openPicked(PickedTest.DALNETIA_HASH, 2, products -> { });
        // state() returns the live rounds array, so setting the second round to 20 (in picking)
        // changes what the server reports; its status endpoint turns 20 into the "En picking"
        // expected below.
        server.state().getAsJsonArray("rounds").get(1).getAsJsonObject().addProperty("status", 20);
        Results results = PickedTest.finish(picked);
        await("the related rounds", () -> results.findViewById(R.id.relatedRoundsList).isShown());
        String shown = texts(results.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ronda 501 finalizada\nProductos: \n4 de 4\n"));
        assertTrue(shown, shown.contains("Rondas relacionadas: \n1\nRonda 502\nRonda Frescos 502\nEn picking\n"));
    }

    @Test
    public void orderResultsShowTheBarcodeAndTakeTheNextOrder() {
        Picked picked = PickedTest.openPicked(PickedTest.ARUMA_HASH, 0, products -> products.get(0).setSkipped(true));
        Results results = PickedTest.finish(picked);
        String shown = texts(results.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Pedido 71001 finalizado\nProductos: \n4 de 5\n"));
        assertEquals("71001", ((TextView) results.findViewById(R.id.barcodeText)).getText().toString());
        assertTrue(((ImageView) results.findViewById(R.id.barcodeImage)).getDrawable() != null);

        results.findViewById(R.id.button_okResults).performClick();
        // Runs the work the click posted on the main looper, so that the overlay fragment has been
        // added before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment choice = results.getSupportFragmentManager().findFragmentByTag("overlayLogoutAfterPicking");
        assertTrue(choice != null && !results.findViewById(R.id.button_okResults).isEnabled());
        choice.getView().findViewById(R.id.overlayNo).performClick();
        await("the next order", () -> shadowOf(results).peekNextStartedActivity() != null);
        OrderSummary summary = next(results, OrderSummary.class);
        await("the next order's start", () -> summary.findViewById(R.id.start).isEnabled());
        assertTrue(texts(summary.getWindow().getDecorView()).contains("71002"));
    }
}

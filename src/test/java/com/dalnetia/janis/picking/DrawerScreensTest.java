/*
 * Drives the three screens that OrderSummary's drawer opens, each time logging in by employee code
 * against the stub server, then checks both what the screen shows and what the server recorded.
 * logIn, tapDrawer and next carry control from Login through OrderSummary to the screen under
 * test, while order, lastRequest and row read back results from server.state() or from a recycler
 * view. Every test shares the class-wide server from JanisTest, and the pending-orders test stops
 * and restarts it on the same port so the address in janis.url stays good.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.fragments.BasketsAssignmentFragment;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.PendingOrderProductsFragment;
import com.dalnetia.janis.picking.fragments.PendingOrderResultsFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import janis.stub.JanisServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The screens OrderSummary's drawer opens: optimal route, baskets assignment, pending orders. */
public class DrawerScreensTest extends JanisTest {

    /**
     * Saving the client before Login is built is what leads Login to its employee-code step.
     */
    private static OrderSummary logIn(String employee) {
        setUpClient();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        ((EditText) login.findViewById(R.id.manual_input_edit_text)).setText(employee);
        login.findViewById(R.id.submit_code).performClick();
        // next fails at once when no start is pending, so the wait for the started activity must
        // come first.
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        OrderSummary summary = next(login, OrderSummary.class);
        // The drawer is only returned once it lists more than two rows, so callers can look up
        // their row straight away.
        await("the drawer", () -> ((ListView) summary.findViewById(R.id.drawer_list)).getCount() > 2);
        return summary;
    }

    /** Taps the drawer row that shows the given text. */
    private static void tapDrawer(OrderSummary summary, int text) {
        // Each row is built afresh from the adapter with getView rather than taken from the list's
        // children, so a row is found even if the list has not laid it out.
        ListView list = summary.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(summary.getString(text))) {
                row.performClick();
                return;
            }
        }
        // The failure quotes every text in the list so a missing or renamed row can be spotted.
        throw new AssertionError("no drawer row " + summary.getString(text) + " in " + texts(list));
    }

    /**
     * A linear search by id over the orders in the server's state; the first match is returned,
     * and a missing id fails the test rather than returning null.
     */
    private static JsonObject order(String id) {
        for (JsonElement o : server.state().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        }
        throw new AssertionError("no order " + id);
    }

    /**
     * Each later match overwrites the earlier one, so the newest request to that path wins; null
     * comes back when none was made.
     */
    private static JsonObject lastRequest(String path) {
        JsonObject last = null;
        for (JsonElement r : server.state().getAsJsonArray("requests")) {
            if (r.getAsJsonObject().get("path").getAsString().equals(path)) last = r.getAsJsonObject();
        }
        return last;
    }

    /** The row of a recycler view that shows the given text. */
    private static View row(RecyclerView list, String text) {
        // Only the children currently attached are searched, so a row scrolled out of view is not
        // found; the first matching row is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    @Test
    public void optimalRouteSendsTheScannedCodesAsTheStoreRoute() {
        OrderSummary summary = logIn("2001");
        tapDrawer(summary, R.string.drawer_picking_route);
        OptimalRoute route = next(summary, OptimalRoute.class);
        // The first code is scanned twice, so the count shows 4 and the request sends all four in
        // order, while the stored route for key 1 holds three entries.
        for (String ean : new String[] {"7790001000040", "7790001000057", "7790001000064", "7790001000040"}) type(route, ean);
        assertEquals(View.VISIBLE, route.findViewById(R.id.productPicked).getVisibility());

        route.findViewById(R.id.finish).performClick();
        await("the finished route", () -> route.findViewById(R.id.optimalRouteFinished).getVisibility() == View.VISIBLE);
        assertEquals("4", ((TextView) route.findViewById(R.id.totalPicked)).getText().toString());
        assertEquals("[\"7790001000040\",\"7790001000057\",\"7790001000064\",\"7790001000040\"]",
                lastRequest("/picking/mapping").getAsJsonObject("params").get("eans").toString());
        assertEquals("[\"104\",\"105\",\"106\"]", server.state().getAsJsonObject("routes").get("1").toString());

        route.findViewById(R.id.continueButton).performClick();
        assertTrue(route.isFinishing());
    }

    @Test
    public void basketsAssignmentScansTheOrderThenItsBasketsAndSendsThem() {
        OrderSummary summary = logIn("2001");
        tapDrawer(summary, R.string.drawer_baskets_assignment);
        BasketsAssignment assignment = next(summary, BasketsAssignment.class);
        assertTrue(texts(assignment.getWindow().getDecorView()).contains(assignment.getString(R.string.scan_description_order)));

        // The order code comes first; the finish button stays disabled until at least one basket
        // is scanned after it.
        type(assignment, "71002");
        await("the baskets step", () -> assignment.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BasketsAssignmentFragment);
        View finish = assignment.findViewById(R.id.finishButton);
        assertFalse(finish.isEnabled());
        type(assignment, "1001-007");
        assertTrue(finish.isEnabled());

        // 1001-007 holds order 71005: the server refuses, the screen stays with its baskets
        finish.performClick();
        // After the refusal the activity must not finish, so the scanned basket is still there to
        // remove.
        await("the refusal", () -> texts(assignment.getWindow().getDecorView()).contains(assignment.getString(R.string.unexpected_error)));
        assertFalse(assignment.isFinishing());

        // a release over the row's remove icon takes the basket off
        RecyclerView baskets = assignment.findViewById(R.id.basketsList);
        await("the basket row", () -> baskets.getChildCount() == 1);
        View basket = row(baskets, "1001-007");
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point, one pixel inside the row's right edge and one pixel
        // from its top; once the basket is gone the list is empty, so finish is disabled again.
        basket.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, basket.getRight() - 1, 1, 0));
        basket.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, basket.getRight() - 1, 1, 0));
        assertFalse(finish.isEnabled());

        type(assignment, "1001-001");
        type(assignment, "1001-002");
        finish.performClick();
        // The activity finishing is the sign that the server took the assignment; the toast and
        // the order's stored baskets are checked after it.
        await("the assignment", assignment::isFinishing);
        assertEquals(assignment.getString(R.string.baskets_assignment_done), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"1001-001\",\"1001-002\"]", order("1002").get("baskets").toString());
    }

    @Test
    public void pendingOrdersAreListedOpenedCalledAndConfirmed() throws Exception {
        // No client shows this drawer row: the screen is opened as the row would
        OrderSummary summary = logIn("2001");
        // Starting the activity straight from the summary puts its intent in line for next, as a
        // row tap would.
        PendingOrdersActivity.start(summary);
        PendingOrdersActivity pending = next(summary, PendingOrdersActivity.class);
        RecyclerView orders = pending.findViewById(R.id.pending_orders_recycler_view);
        // Two pending orders are expected: 71005 not yet confirmed and 71006 confirmed.
        await("the pending orders", () -> orders.getChildCount() == 2);
        assertTrue(texts(row(orders, "71005")).contains(pending.getString(R.string.pendingOrder_not_confirmed)));
        assertTrue(texts(row(orders, "71006")).contains(pending.getString(R.string.pendingOrder_confirmed)));

        // still waiting for the customer: it cannot be confirmed
        row(orders, "71005").findViewById(R.id.pending_order_products_button).performClick();
        await("its products", () -> pending.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PendingOrderProductsFragment);
        assertFalse(pending.findViewById(R.id.pending_order_confirm_button).isEnabled());
        // popBackStack is asynchronous, so the wait checks both that the list view exists again
        // and that its rows are back.
        pending.getSupportFragmentManager().popBackStack();
        await("the list again", () -> pending.findViewById(R.id.pending_orders_recycler_view) != null
                && ((RecyclerView) pending.findViewById(R.id.pending_orders_recycler_view)).getChildCount() == 2);

        // The list is looked up again because the one shown after the pop may be a new view, not
        // the earlier orders reference.
        RecyclerView again = pending.findViewById(R.id.pending_orders_recycler_view);
        row(again, "71006").findViewById(R.id.pending_order_products_button).performClick();
        await("its products", () -> pending.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PendingOrderProductsFragment);
        String products = texts(pending.findViewById(R.id.pending_order_products_recycler_view));
        assertTrue(products, products.contains("Arroz largo fino 1 kg") && products.contains("Arroz doble carolina 1 kg"));

        pending.findViewById(R.id.pending_order_details_button).performClick();
        await("its details", () -> pending.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PendingOrderResultsFragment);
        assertTrue(texts(pending.getWindow().getDecorView()).contains("Martín Castro"));
        pending.findViewById(R.id.pending_oder_info_client_phone).performClick();
        // The phone tap starts an activity whose intent carries the number as a tel: URI.
        Intent call = shadowOf(pending).getNextStartedActivity();
        assertEquals("tel:1155550606", call.getDataString());

        pending.getSupportFragmentManager().popBackStack();
        await("its products", () -> pending.findViewById(R.id.pending_order_confirm_button) != null);
        // out of the server's reach the confirmation says so and the order stays
        int port = server.port();
        server.stop();
        pending.findViewById(R.id.pending_order_confirm_button).performClick();
        // With the server stopped, the confirmation ends in the connection-error toast and the
        // order is not removed.
        await("the connection error", () -> pending.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        server = JanisServer.start(port);
        pending.findViewById(R.id.pending_order_confirm_button).performClick();
        await("the list without it", () -> pending.findViewById(R.id.pending_orders_recycler_view) != null
                && ((RecyclerView) pending.findViewById(R.id.pending_orders_recycler_view)).getChildCount() == 1);
        // The second confirmation succeeds: the list drops to one row, the server marks order 1006
        // packed, and 71005 remains.
        assertTrue(order("1006").get("packed").getAsBoolean());
        assertTrue(texts(pending.findViewById(R.id.pending_orders_recycler_view)).contains("71005"));
    }
}

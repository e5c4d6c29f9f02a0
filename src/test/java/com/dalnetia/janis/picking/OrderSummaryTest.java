/*
 * Drives OrderSummary end to end against the stub JanisServer. Static helpers log an employee in
 * through Login, wait for the screen's loads, read list rows as drawn, and look up what the server
 * recorded in its state arrays (requests, orders, prepickingRounds). Each test starts with login,
 * which clears the product-code singletons and stores the client. It then taps through queues,
 * searches, drawer entries or the start button. After any tap that triggers a load, it calls idle
 * or settle before asserting on both the screen and the server's records.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.models.DrawerItem;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Package;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.ConnectionUtils;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.StatsSnapshot;

import janis.stub.JanisServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * OrderSummary after a real login: the queue, the preload, choosing, searching and starting orders,
 * and the drawer's device settings, against the stub server.
 */
public class OrderSummaryTest extends JanisTest {
    /**
     * Client hashes passed to login. Each test picks the hash whose client gives the rows, labels
     * or orders it checks.
     */
    static final String JUMBOAR = "0f89802719afd3fba6ab764a0b099ccf";
    static final String GEANT = "deaeeeba331056ccee7292a4b8c15b81";
    static final String AMETLLER = "03f2db709b8c1c49dc46b62d0a55d6fc";
    static final String DALNETIA = "8b3e7a9e08acc9caebf0c8b9e58a3e15";

    /** Logs the employee in through Login on a device set up for the client; OrderSummary opens. */
    static OrderSummary login(String client, String employee) {
        // Each test is a fresh start of the app: no product code database or format chosen yet.
        ReflectionHelpers.setStaticField(ProductInfoHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(ProductCodeWrapper.class, "instance", null);
        // Storing the hash first makes Login skip the QR set-up and open on the employee-code
        // fragment, which the await below depends on.
        Client.saveClient(RuntimeEnvironment.getApplication(), client);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        type(login, employee);
        // Robolectric does not launch the next activity; it only records the intent. This waits
        // until OrderSummary's intent has been recorded.
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        OrderSummary summary = next(login, OrderSummary.class);
        // Because login returns only after idle, callers already see the orders and preloads in
        // place.
        idle(summary);
        return summary;
    }

    /** Waits until the screen's loads (orders, product codes, images, packages) are done. */
    static void idle(OrderSummary summary) {
        // The loads are taken as finished once the progress bar is no longer visible. settle then
        // runs whatever those loads posted.
        View progress = summary.findViewById(R.id.progressBar);
        await("the loads", () -> progress.getVisibility() != View.VISIBLE);
        settle();
    }

    static void settle() {
        // Advances the main looper by two seconds of virtual time, so delayed callbacks posted
        // after a tap or drawer open run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The texts of each row of a list, as its adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Each row is built fresh through getView with no recycled view, so rows off screen are
        // read too, not only the list's attached children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** Taps the first row that shows the given text. */
    static void choose(OrderSummary summary, String id) {
        ListView list = summary.findViewById(R.id.orderList);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching is by substring, so a row can be found by any text it shows: a sequence id,
            // or a label such as "Prepicking 702". The first match wins.
            if (rows.get(i).contains(id)) {
                // getChildAt(i) expects the row to be attached. The id argument is passed as 0.
                list.performItemClick(list.getChildAt(i), i, 0);
                idle(summary);
                return;
            }
        }
        // The failure message lists every row, showing what the list held instead.
        fail("no row " + id + " in " + rows);
    }

    /** Opens the drawer and taps its entry of the given type. */
    static void drawer(OrderSummary summary, int type) {
        // The menu icon opens the drawer before its entries are searched.
        summary.findViewById(R.id.menuIcon).performClick();
        ListView drawer = summary.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Entries are matched by DrawerItem type, not by label, so the label text does not
            // matter.
            if (((DrawerItem) drawer.getItemAtPosition(i)).type == type) {
                // setSelection scrolls the entry into view, and settle lets the list lay out.
                drawer.setSelection(i);
                settle();
                // Child index is position minus the first visible position. For example, entry 7
                // with position 3 first visible is child 4.
                drawer.getChildAt(i - drawer.getFirstVisiblePosition()).performClick();
                settle();
                return;
            }
        }
        fail("no drawer entry " + type);
    }

    static String text(OrderSummary summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    static JsonObject lastRequest(String path) {
        JsonObject last = null;
        // The server logs every request. Walking the whole array keeps the last match, so the
        // newest call to the path is returned, or null if there was none.
        for (JsonElement request : server.state().getAsJsonArray("requests")) {
            if (path.equals(request.getAsJsonObject().get("path").getAsString())) last = request.getAsJsonObject();
        }
        return last;
    }

    static JsonObject unit(String list, long id) {
        for (JsonElement unit : server.state().getAsJsonArray(list)) {
            // Finds an entity by id in one of the server's state arrays, such as orders or
            // prepickingRounds. Returns null when there is no such id.
            if (unit.getAsJsonObject().get("id").getAsLong() == id) return unit.getAsJsonObject();
        }
        return null;
    }

    /** Images Picasso has loaded or found in its cache, without creating its instance. */
    static int imagesLoaded() {
        // Reading the static singleton field avoids creating Picasso, which would happen through
        // its getter. No instance means no images yet, so the count is 0.
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso == null) return 0;
        StatsSnapshot stats = picasso.getSnapshot();
        // Cache hits count along with downloads, so images already cached in this process still
        // count.
        return (int) (stats.cacheHits + stats.downloadCount);
    }

    @Test
    public void showsOrderQueuePickerAndStatistics() throws Exception {
        OrderSummary summary = login(JANIS_HASH, "2001");
        JSONObject data = new JSONObject(DataHolder.getInstance().getData());
        JSONObject stats = data.getJSONObject("stats");
        // The expected figures come from the same data the screen got. With 12 open orders and 5
        // pickers, 12 / 5 gives 2 per picker. With 3 orders and 5 pickers, the division gives 0
        // and Math.max raises it to 1.
        int open = stats.getInt("orders"), perPicker = Math.max(1, open / stats.getInt("pickers"));

        assertEquals("Ana", text(summary, R.id.firstname));
        assertEquals("Gómez Fernández", text(summary, R.id.lastname));
        // The screen shows the whole last name, while DataHolder keeps only its first ten
        // characters.
        assertEquals("Gómez Fern", DataHolder.getInstance().getPickerLastName());
        assertEquals(String.valueOf(perPicker), text(summary, R.id.statsOrdersPerPicker));
        assertEquals(stats.getString("items"), text(summary, R.id.statsItemsPerOrder));
        assertEquals(String.valueOf(open), text(summary, R.id.chartTotalOrders));
        assertEquals(stats.getInt("pickers") + " pickers", text(summary, R.id.chartTotalPickers));
        // The chart's data is read through its field by reflection. Slice 0 is one picker's share
        // and slice 1 the rest, for example 2 and 10 out of 12.
        List<Entry> slices = ((PieData) ReflectionHelpers.getField(summary.findViewById(R.id.ordersChart), "data")).getDataSet().getYVals();
        assertEquals(perPicker, slices.get(0).getVal(), 0);
        assertEquals(open - perPicker, slices.get(1).getVal(), 0);
        String drawer = String.join("", rows(summary.findViewById(R.id.drawer_list)));
        assertTrue(drawer, drawer.contains("2001") && drawer.contains("Sucursal Centro"));

        // see_orders switches to the queue list. Its rows must follow the feed in order, each
        // starting with the feed entry's seq_id and a newline.
        summary.findViewById(R.id.see_orders).performClick();
        List<String> rows = rows(summary.findViewById(R.id.orderList));
        JSONArray feed = data.getJSONArray("feed");
        assertEquals(feed.length(), rows.size());
        for (int i = 0; i < feed.length(); i++) assertTrue(rows.get(i), rows.get(i).startsWith(feed.getJSONObject(i).getString("seq_id") + "\n"));
        // Before any choice, the feed's first order is the active one, and start is already
        // enabled for it.
        assertEquals(feed.getJSONObject(0).getLong("id"), (long) DataHolder.getInstance().getOrder().getId());
        assertTrue(summary.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void preloadsProductCodesPackagesAndImages() throws Exception {
        // Counted before login because the Picasso singleton can outlive a single test. Only the
        // difference is compared.
        int imagesBefore = imagesLoaded();
        OrderSummary summary = login(JANIS_HASH, "2001");

        ProductInfoHandler codes = ProductInfoHandler.getInstance(summary);
        // Product codes arrive in the background, so this waits for a known code before reading
        // its name and price.
        await("the product codes", () -> codes.contains("7790001000019"));
        ProductInfo milk = codes.get("7790001000019");
        assertEquals("Leche entera 1 L", milk.name);
        assertEquals(1250.0, milk.price, 0);
        // The code download must ask for schema v2, checked on the newest request to that path.
        assertEquals("v2", lastRequest("/sku/eans/1").getAsJsonObject("params").get("schema").getAsString());

        JSONObject main = new JSONObject(DataHolder.getInstance().getMainData());
        // The package query sends the main data's picking group ids as the text of their JSON
        // array.
        assertEquals(main.getJSONArray("picking_groups_ids").toString(), lastRequest("/package/get").getAsJsonObject("params").get("pickingGroup").getAsString());
        List<String> packages = new ArrayList<>();
        for (Package pack : DataHolder.getInstance().getPackageList()) packages.add(pack.getName() + " " + pack.getPickingGroupNameList());
        List<String> all = Arrays.asList("Bolsa chica [Almacén]", "Bolsa grande [Almacén, Frescos]", "Caja térmica [Frescos]");
        // The list need not hold every package the server offers. It must be non-empty and contain
        // only those three.
        assertTrue(packages.toString(), !packages.isEmpty() && all.containsAll(packages));

        JSONArray items = main.getJSONArray("items");
        // One image per item plus one per substitute. For example, 4 items with 2 and 1
        // substitutes give 7, and at least that many images must have loaded.
        int images = items.length();
        for (int i = 0; i < items.length(); i++) images += items.getJSONObject(i).optJSONArray("substitutes") == null ? 0 : items.getJSONObject(i).getJSONArray("substitutes").length();
        assertTrue(imagesLoaded() - imagesBefore >= images);
        assertTrue(summary.findViewById(R.id.start).isEnabled());

        // out of the server's reach the packages fail: the screen says so and does not start
        int port = server.port();
        // The server is stopped before a second screen is built, so its package request fails. The
        // port is kept so the same address comes back for later tests.
        server.stop();
        OrderSummary again = Robolectric.buildActivity(OrderSummary.class).setup().get();
        await("the package error", () -> texts(again.getWindow().getDecorView()).contains(again.getString(R.string.failed_to_get_packages)));
        idle(again);
        // Without packages, start stays disabled even after the loads end.
        assertFalse(again.findViewById(R.id.start).isEnabled());
        server = JanisServer.start(port);
    }

    @Test
    public void queueRowsShowRepickingAndTheClientsSubstitutionLabel() {
        // Employee 2004's queue has a repicking order in second place and an ordinary order first.
        OrderSummary summary = login(JANIS_HASH, "2004");
        summary.findViewById(R.id.see_orders).performClick();
        ListView list = summary.findViewById(R.id.orderList);
        View repicking = list.getAdapter().getView(1, null, list);
        assertTrue(texts(repicking).startsWith("71008\nRepicking\n"));
        // The substitution text is the client's own label for orders without substitutes.
        assertEquals("Sin sustitutos", ((TextView) repicking.findViewById(R.id.orderSubstitution)).getText().toString());
        assertEquals(View.VISIBLE, repicking.findViewById(R.id.repickingFlag).getVisibility());
        // The repicking flag is hidden, not merely empty, on the ordinary row.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.repickingFlag).getVisibility());
    }

    @Test
    public void choosesOrdersAndSwitchesTabs() {
        OrderSummary summary = login(JUMBOAR, "2001");
        summary.findViewById(R.id.see_orders).performClick();
        List<String> rows = rows(summary.findViewById(R.id.orderList));
        // Takes the first line of the second row if it starts with 710, otherwise of the third
        // row. That text is the order's vtex id, checked below.
        String other = rows.get(rows.get(1).startsWith("710") ? 1 : 2).split("\n")[0];
        // the network drops while the order loads: its images wait, the screen does not
        ConnectivityManager network = ReflectionHelpers.getStaticField(ConnectionUtils.class, "connectivityManager");
        NetworkInfo active = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        choose(summary, other);
        shadowOf(network).setActiveNetworkInfo(active);
        assertEquals(other, DataHolder.getInstance().getOrder().getVtexId());
        // Losing the network during the load still leaves the order chosen and start enabled.
        assertTrue(summary.findViewById(R.id.start).isEnabled());

        summary.findViewById(R.id.prePickedOrders).performClick();
        List<String> prePicking = rows(summary.findViewById(R.id.orderList));
        // The prepicking tab holds exactly one round for this client and employee.
        assertEquals(1, prePicking.size());
        choose(summary, "Prepicking 702");
        assertEquals(702L, (long) DataHolder.getInstance().getOrder().getId());
        // Choosing from this tab makes the active order a prepicking round, not a plain order.
        assertTrue(DataHolder.getInstance().getOrder().isPrePickingRound());

        // Returning to new orders brings back the full queue.
        summary.findViewById(R.id.newOrders).performClick();
        assertTrue(rows(summary.findViewById(R.id.orderList)).size() > 1);
    }

    @Test
    public void searchesOrders() {
        OrderSummary summary = login(AMETLLER, "2001");
        summary.findViewById(R.id.see_orders).performClick();
        summary.findViewById(R.id.order_search_icon).performClick();
        settle();
        EditText box = summary.findViewById(R.id.order_search_text_box);
        ListView list = summary.findViewById(R.id.orderList);

        // Two searches match one order each, and 71999 matches none. Each search must send the
        // typed text as seqId.
        for (String search : new String[]{"71002", "502", "71999"}) {
            box.setText(search);
            // The search action is what the keyboard's search key sends, and it triggers the
            // request.
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            idle(summary);
            assertEquals(search, lastRequest("/pda_order_search").getAsJsonObject("params").get("seqId").getAsString());
            List<String> rows = rows(list);
            if (search.equals("71999")) {
                assertTrue(rows.isEmpty());
                // An empty result shows the not-found text in the list's empty view.
                assertEquals(summary.getString(R.string.noOrdersFound), text(summary, R.id.empty));
            } else {
                assertEquals(1, rows.size());
                assertTrue(rows.get(0), rows.get(0).startsWith(search + "\n"));
            }
        }
        // Back closes the search and the full queue returns.
        summary.onBackPressed();
        idle(summary);
        assertTrue(rows(list).size() > 1);
    }

    @Test
    public void takesAnOrderByVtexId() {
        OrderSummary summary = login(GEANT, "2001");
        // The order that is active after login is the one later taken by its internal vtex id.
        Order held = (Order) DataHolder.getInstance().getOrder();

        drawer(summary, DrawerItem.TYPE_ORDER_SELECTION_BY_VTEX_ID);
        // The drawer entry first shows an overlay. OK leads to the manual code field.
        summary.findViewById(R.id.overlayOk).performClick();
        ((EditText) summary.findViewById(R.id.inputCode)).setText("9999999999-01");
        // An unknown id shows the error toast and starts no activity.
        summary.findViewById(R.id.manualSubmit).performClick();
        idle(summary);
        assertEquals(summary.getString(R.string.select_order_by_vtex_id_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(summary).peekNextStartedActivity());

        drawer(summary, DrawerItem.TYPE_ORDER_SELECTION_BY_VTEX_ID);
        // Typing the held order's internal vtex id this time requests that order by vtexId and
        // leads to Picking.
        type(summary, held.getInternalVtexId());
        await("picking", () -> shadowOf(summary).peekNextStartedActivity() != null);
        assertEquals(held.getInternalVtexId(), lastRequest("/pda/get_order").getAsJsonObject("params").get("vtexId").getAsString());
        next(summary, Picking.class);
        assertEquals(held.getId(), DataHolder.getInstance().getOrder().getId());
        // The server's status for the order reads 20, the same value a normal start leaves.
        assertEquals(20, unit("orders", held.getId()).get("status").getAsInt());
    }

    @Test
    public void startsPickingTheActiveOrder() {
        OrderSummary summary = login(JANIS_HASH, "2001");
        long id = DataHolder.getInstance().getOrder().getId();
        summary.findViewById(R.id.see_orders).performClick();
        // Start on the active order, without choosing one first.
        summary.findViewById(R.id.start).performClick();
        await("picking", () -> shadowOf(summary).peekNextStartedActivity() != null);
        assertEquals(Picking.class.getName(), shadowOf(summary).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(id, (long) DataHolder.getInstance().getOrder().getId());
        JsonObject order = unit("orders", id);
        // The server records status 20, with employee 2001 as picker.
        assertEquals(20, order.get("status").getAsInt());
        assertEquals("2001", order.get("picker").getAsString());
    }

    @Test
    public void startsAPrePickingRound() {
        OrderSummary summary = login(JUMBOAR, "2001");
        summary.findViewById(R.id.see_orders).performClick();
        summary.findViewById(R.id.prePickedOrders).performClick();
        // The only prepicking round is chosen before start.
        choose(summary, "Prepicking 702");
        summary.findViewById(R.id.start).performClick();
        await("picking", () -> shadowOf(summary).peekNextStartedActivity() != null);
        assertEquals(Picking.class.getName(), shadowOf(summary).peekNextStartedActivity().getComponent().getClassName());
        // Starting the round fills DataHolder's warehouse names in this order.
        assertEquals(Arrays.asList("Depósito A", "Depósito B", "Cámara de frío"), DataHolder.getInstance().getWarehouseNames());
        JsonObject round = unit("prepickingRounds", 702);
        // The round's status is kept as the string "2", not a number. The order then carries the
        // round's token.
        assertEquals("2", round.get("status").getAsString());
        assertEquals(round.get("token").getAsString(), DataHolder.getInstance().getOrder().getPrePickingRoundToken());
    }

    @Test
    public void registersPhoneNumberAndTogglesScandit() {
        OrderSummary summary = login(JUMBOAR, "2001");

        drawer(summary, DrawerItem.TYPE_PHONE_NUMBER);
        // The phone dialog is found by its fragment tag and filled through its Dialog's views.
        DialogFragment dialog = (DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("PhoneNumberInputDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.phone_area_number_input)).setText("11");
        ((EditText) dialog.getDialog().findViewById(R.id.phone_number_input)).setText("55550000");
        dialog.getDialog().findViewById(R.id.phone_number_input_dialog_accept).performClick();
        settle();
        // Accept dismisses the dialog and stores the area and the number separately.
        assertFalse(dialog.isAdded());
        assertEquals("55550000", DataHolder.getInstance().getDevicePhoneNumber());
        assertEquals("11", DataHolder.getInstance().getDevicePhoneArea());

        // The setting starts off. Confirming the drawer entry's overlay turns it on in
        // SharedPrefs, and the drawer label follows.
        assertFalse(SharedPrefs.getBoolean(summary, "scandit_manual_activation"));
        drawer(summary, DrawerItem.TYPE_SCANDIT_MANUAL_ACTIVATION);
        summary.findViewById(R.id.overlayOk).performClick();
        settle();
        assertTrue(SharedPrefs.getBoolean(summary, "scandit_manual_activation"));
        assertTrue(texts(summary.findViewById(R.id.drawer_list)).contains(summary.getString(R.string.drawer_scanditOn)));
        // rows built again still show the setting as it is
        ((ArrayAdapter<?>) ((ListView) summary.findViewById(R.id.drawer_list)).getAdapter()).notifyDataSetChanged();
        settle();
        assertTrue(texts(summary.findViewById(R.id.drawer_list)).contains(summary.getString(R.string.drawer_scanditOn)));
    }
}

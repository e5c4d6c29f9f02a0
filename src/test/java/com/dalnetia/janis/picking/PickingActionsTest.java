/*
 * Robolectric tests that drive the picking screen end to end. Each test saves a client hash, logs
 * in with an employee code on Login, lands on OrderSummary and starts a unit; a round first passes
 * through Baskets. The helpers at the bottom build on one another: login, start and select reach a
 * Picking screen, then pick, skip, option, tap and press act on it, and each ends in idle() so the
 * main looper's queued work has run before the next assertion. Results are read from three places:
 * the screen's views, the shared order in DataHolder, and the requests and calls that the stub
 * JanisServer keeps in state(). The server field and the await, next, texts and type helpers come
 * from JanisTest.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.clients.Aruma;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import janis.stub.JanisServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Picking's own actions (jobs 19 to 28): missing products, postpone and pending, kits, seals,
 * round baskets, prepicking with warehouse input, calling the customer, the panels, and saving
 * progress on logout. Each test starts from Login on a server of its own, so no test sees what
 * another one picked.
 */
public class PickingActionsTest extends JanisTest {
    /**
     * Client hash that login saves through Client.saveClient before Login starts. The
     * missing-product, round-basket and prepicking tests use it instead of JANIS_HASH.
     */
    static final String JUMBOAR_HASH = "0f89802719afd3fba6ab764a0b099ccf";

    /**
     * Replaces the inherited server before every test, so requests recorded by one test never
     * reach another's awaitSaved or lastSaved. The property is set after start because url() is
     * known only once the new server runs, and the app reads janis.url to find it.
     */
    @Before
    public void freshServer() throws Exception {
        server.stop();
        server = JanisServer.start(0);
        System.setProperty("janis.url", server.url());
    }

    /**
     * Skipping a product opens the motives dialog, whose confirm button stays disabled until a
     * motive is chosen. Confirming starts an image capture, and the returned bitmap is written as
     * a JPEG named after the product's EAN. The test then checks that the next product is current
     * and that the motive was saved with item 10011.
     */
    @Test
    public void missingProductAsksForAMotiveAndAPhoto() {
        // The host has a camera and the picker allowed the app to use it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Picking picking = start(login(JUMBOAR_HASH, "2001"));

        picking.findViewById(R.id.skipPicking).performClick();
        idle();
        DialogFragment motives = (DialogFragment) picking.getSupportFragmentManager().findFragmentByTag("motivesMissingProductDialog");
        View confirm = motives.getDialog().findViewById(R.id.motive_missing_product_confirm_button);
        assertFalse(confirm.isEnabled());
        ((Spinner) motives.getDialog().findViewById(R.id.motive_missing_product_spinner)).setSelection(2);
        idle();
        confirm.performClick();
        idle();

        // The camera app takes the photo and hands its bitmap back.
        Intent camera = shadowOf(picking).peekNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // An 8 by 8 bitmap is enough to yield a file with bytes, which the length check below
        // needs.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(picking).receiveResult(camera, Activity.RESULT_OK, photo);
        idle();

        // DataHolder's order keeps the photo paths; the first entry belongs to the only product
        // skipped so far.
        File saved = new File(DataHolder.getInstance().getOrder().getPathsOfMissingProductsPhotos().get(0));
        assertEquals("missingProduct7790001000019.jpeg", saved.getName());
        assertTrue(saved.length() > 0);
        assertEquals("Queso tybo por kg", title(picking));
        // Waits until some PATCH carries item 10011 with a skipped value other than false, then
        // reads that request's motive.
        JsonObject milk = item(awaitSaved(10011, "skipped"), 10011);
        assertEquals("Producto en mal estado", milk.get("motive").getAsString());
    }

    /**
     * With JANIS_HASH a single tap on skip asks before marking the product missing. The middle
     * button leaves it pending instead, and the picker moves on to the next product. A long press
     * opens the postpone layer, which moves the current product to the end of productList.
     */
    @Test
    public void productIsLeftPendingOrPostponedToTheEnd() {
        Picking picking = start(login(JANIS_HASH, "2001"));

        picking.findViewById(R.id.skipPicking).performClick();
        idle();
        assertTrue(overlayText(picking).contains("¿Marcar el producto como faltante?"));
        press(picking, R.id.overlayMidButton);
        awaitSaved(10011, "pending");
        assertEquals("Queso tybo por kg", title(picking));

        picking.findViewById(R.id.skipPicking).performLongClick();
        tap(picking.findViewById(R.id.postponeLayer), "Posponer");
        assertTrue(overlayText(picking).contains("¿Deseas posponer este producto?"));
        press(picking, R.id.overlayOk);
        assertEquals("Jamón cocido feteado 100 g", title(picking));
        // The postponed cheese now sits last, and the product after it has become current.
        assertEquals("Queso tybo por kg", picking.productList.getLast().getName());
    }

    /**
     * Choosing the kit from the list shows its components with their quantities, and "Comenzar
     * kit" walks through them in order. After the last component, the next product in the order
     * becomes current.
     */
    @Test
    public void kitIsPickedComponentByComponent() {
        Picking picking = start(login(JANIS_HASH, "2001"));
        listClick(picking, "Combo desayuno");
        ListView components = picking.findViewById(R.id.kitListView);
        assertEquals("Café molido 250 g\n1\n", texts(components.getAdapter().getView(0, null, components)));
        assertEquals("Galletitas de agua 300 g\n2\n", texts(components.getAdapter().getView(1, null, components)));

        tap(picking.findViewById(R.id.kitLayout), "Comenzar kit");
        assertEquals("Café molido 250 g", title(picking));
        pick(picking, "7790001000088");
        assertEquals("Galletitas de agua 300 g", title(picking));
        pick(picking, "7790001000095");

        assertEquals("Agua mineral sin gas 2 L", title(picking));
        pick(picking, "7790001000033");
        // The PATCH that first carries the water (10015) also holds the kit (10014). Exactly two
        // items in it means the kit's components travel inside the kit's own "components" array,
        // not as items of their own.
        JsonArray saved = awaitSaved(10015, "picked");
        JsonObject kit = item(saved, 10014);
        assertTrue(kit.get("picked").getAsBoolean());
        assertEquals(1, kit.get("quantity_picked").getAsInt());
        assertEquals(2, kit.getAsJsonArray("components").get(1).getAsJsonObject().get("quantity_picked").getAsInt());
        assertEquals(2, saved.size());
    }

    /**
     * The coffee is picked and then the cookies are skipped, so no whole kit can be made. The
     * return header asks for the coffee back, and scanning it again returns it, which leaves the
     * kit at index 3 unpicked with nothing kept.
     */
    @Test
    public void kitComponentsPickedBeyondAMissingOneAreReturned() {
        Picking picking = start(login(JANIS_HASH, "2001"));
        listClick(picking, "Combo desayuno");
        tap(picking.findViewById(R.id.kitLayout), "Comenzar kit");
        pick(picking, "7790001000088");
        skip(picking);

        // No whole kit is left, so the coffee goes back to the shelf.
        assertTrue(texts(picking.findViewById(R.id.returnKitHeaderWrapper)).startsWith("Devolver del kit"));
        assertEquals("Café molido 250 g", title(picking));
        enter(picking, "7790001000088");

        assertEquals("Agua mineral sin gas 2 L", title(picking));
        // With no whole kit the kit stays to be picked; nothing of it was kept.
        Product kit = picking.productList.get(3);
        assertFalse(kit.isPicked());
        assertEquals(0, kit.getKitItems().get(0).getPickedQuantity());
        assertTrue(kit.getKitItems().get(1).isSkipped());
    }

    /**
     * The seal option closes what was picked so far, here the milk, under PR-7001. Picking then
     * finishes through two overlays: the minimum-total warning, then the seal question, where the
     * middle button leads to entering a new seal. The saved items show the milk under the first
     * seal, the water under the second, and the skipped items with no seal at all.
     */
    @Test
    public void sealsCloseWhatWasPickedBeforeFinishing() {
        Picking picking = start(login(JANIS_HASH, "2001"));
        pick(picking, "7790001000019");
        option(picking, R.id.fabSeal);
        // false: the seal screen already shows its code input, so the Manual button is not tapped.
        enter(picking, "PR-7001", false);
        // While products are still to pick, the audit opens on the seal closed so far.
        picking.findViewById(R.id.startAudit).performClick();
        idle();
        GridView seals = picking.findViewById(R.id.basketGrid);
        assertEquals(1, seals.getAdapter().getCount());
        assertTrue(texts(seals.getAdapter().getView(0, null, seals)).contains("PR-7001"));
        // closeProductList(null) hides the audit panel so the skip button can be reached again.
        picking.closeProductList(null);
        // Skips the three products between the milk and the water, which makes the water the last
        // product to pick.
        for (int i = 0; i < 3; i++) skip(picking);
        pick(picking, "7790001000033");

        // Finishing: the total is below the payment's minimum, then the seal question.
        assertTrue(overlayText(picking).contains("El total pickeado es menor al mínimo permitido."));
        press(picking, R.id.overlayOk);
        assertTrue(overlayText(picking).contains("¿Usar el mismo precinto?"));
        press(picking, R.id.overlayMidButton);
        enter(picking, "PR-7002", false);

        assertNotNull(next(picking, Picked.class));
        JsonArray sealed = awaitSaved(10015, "seal");
        assertEquals("PR-7001", item(sealed, 10011).get("seal").getAsString());
        assertEquals("PR-7002", item(sealed, 10015).get("seal").getAsString());
        assertFalse(item(sealed, 10012).has("seal"));
    }

    /**
     * Unit 501 is a round, so start gives it baskets 1001-001 and 1001-002. Picking its first
     * product asks for basket 1 to be scanned. 1001-002 is refused with a message, and after OK
     * the product is picked again and 1001-001 is accepted and saved on item 10031. The
     * full-basket option then adds 1001-003 to the order's basket codes.
     */
    @Test
    public void roundBasketIsValidatedAndAFullBasketReplaced() {
        OrderSummary summary = login(JUMBOAR_HASH, "2001");
        select(summary, "501", 501);
        Picking picking = start(summary);

        pick(picking, "7790001000040");
        assertEquals("OverlayFragmentValidateBasket", overlay(picking).getClass().getSimpleName());
        assertTrue(overlayText(picking).contains("Escanea la canasta 1 para confirmar.\n1001-001"));
        enter(picking, "1001-002");
        assertTrue(overlayText(picking).contains("La canasta escaneada no corresponde a este pedido."));
        press(picking, R.id.overlayOk);
        pick(picking, "7790001000040");
        enter(picking, "1001-001");
        assertEquals("1001-001", item(awaitSaved(10031, "picked"), 10031).get("basket").getAsString());
        assertEquals("Pan lactal 500 g", title(picking));

        option(picking, R.id.fullBasket);
        BasketsFragment baskets = (BasketsFragment) picking.getSupportFragmentManager().findFragmentById(R.id.fragmentBaskets);
        enter(picking, "1001-003");
        // The start button lives in the BasketsFragment's own view, so it is looked up there and
        // not on the activity.
        baskets.getView().findViewById(R.id.startRound).performClick();
        idle();
        assertEquals("[1001-001, 1001-002, 1001-003]", DataHolder.getInstance().getOrder().getBasketsCodes().toString());
    }

    /**
     * The pre-picking tab shows only once the summary has loaded, hence the await before tapping
     * it. After three picks, a warehouse dialog appears for each picked product, listing the
     * store's warehouses, and the confirm button stays disabled until a location is typed.
     */
    @Test
    public void prepickingRoundAsksWhereEachPickedProductWasLeft() {
        OrderSummary summary = login(JUMBOAR_HASH, "2003");
        await("the pre-picking tab", () -> summary.findViewById(R.id.orderTabs).getVisibility() == View.VISIBLE);
        summary.findViewById(R.id.prePickedOrders).performClick();
        idle();
        select(summary, "Prepicking 701", 701);
        Picking picking = start(summary);
        for (String code : new String[]{"7790001000040", "7790001000057", "7790001000033"}) pick(picking, code);

        // The warehouses of the store that are open, after the prompt.
        DialogFragment dialog = warehouseDialog(picking);
        Spinner warehouses = dialog.getDialog().findViewById(R.id.warehouse_name_spinner);
        assertEquals(4, warehouses.getAdapter().getCount());
        assertEquals("Cámara de frío", warehouses.getAdapter().getItem(3));
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).startsWith("Arroz largo fino 1 kg"));
        // Cancelling the dialog leaves the last product current, so the water is scanned again
        // below before the three dialogs are answered.
        dialog.getDialog().cancel();
        idle();
        assertEquals("Agua mineral sin gas 2 L", title(picking));

        pick(picking, "7790001000033");
        for (int i = 0; i < 3; i++) {
            dialog = warehouseDialog(picking);
            View confirm = dialog.getDialog().findViewById(R.id.warehouse_name_location_confirm_button);
            ((Spinner) dialog.getDialog().findViewById(R.id.warehouse_name_spinner)).setSelection(2);
            idle();
            assertFalse(confirm.isEnabled());
            ((EditText) dialog.getDialog().findViewById(R.id.warehouse_location_input)).setText("B-09-0" + i);
            confirm.performClick();
            idle();
        }

        assertNotNull(next(picking, Picked.class));
        Product rice = DataHolder.getInstance().getPickedProducts().get(0);
        assertEquals("Depósito B", rice.getSelectedWarehouseName());
        assertEquals("B-09-00", rice.getSelectedLocationInWarehouse());
        // Prepicking rounds keep their progress on the device.
        assertEquals(0, lastSaved().size());
    }

    /**
     * The device number is cleared first, so the failing path below does not depend on earlier
     * tests. A plain tap on the phone opens the dialer with a tel: URI. With external calls
     * switched on, the first attempt, made while no device number is set, ends in the retry
     * dialog. After area and number are set, the retry reaches the server.
     */
    @Test
    public void customerIsCalledFromTheOrderInfo() {
        DataHolder.getInstance().setDevicePhoneNumber(null);
        Picking picking = start(login(JANIS_HASH, "2001"));
        option(picking, R.id.fabOrderInfo);
        TextView phone = picking.findViewById(R.id.customerInfoPhone);
        assertTrue(texts(picking.findViewById(R.id.orderInfo)).contains("María López\n1155550101\n"));

        phone.performClick();
        Intent dial = shadowOf(picking).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1155550101", dial.getDataString());

        // No client class in this code turns external calls on; the screen's switch is set as one would.
        ReflectionHelpers.setField(picking, "isExternalCallEnabled", true);
        phone.performClick();
        await("the failed call", () -> callDialog(picking) != null);
        assertEquals("No se pudo llamar al cliente.\nReintentar\n", texts(callDialog(picking).getDialog().getWindow().getDecorView()));
        DataHolder.getInstance().setDevicePhoneArea("11");
        DataHolder.getInstance().setDevicePhoneNumber("55559999");
        callDialog(picking).getDialog().findViewById(R.id.client_call_button).performClick();

        // The call request and the dialog update may land on different looper turns, so both are
        // awaited together.
        await("the call", () -> server.state().getAsJsonArray("calls").size() == 1 && callDialog(picking) != null);
        JsonObject call = server.state().getAsJsonArray("calls").get(0).getAsJsonObject();
        assertEquals("1155550101", call.get("customerPhone").getAsString());
        // The server receives the number without the area code that was set on the line above.
        assertEquals("55559999", call.get("devicePhone").getAsString());
        assertTrue(texts(callDialog(picking).getDialog().getWindow().getDecorView()).endsWith("Aceptar\n"));
    }

    /**
     * Tapping pickingStatus opens the product list and tapping it again closes it. The rows show
     * name, EAN and picked/total, for example 0/1 for the kit at row 3. The product's comment, its
     * image dialog and the order info panel are then checked in turn.
     */
    @Test
    public void panelsShowTheOrderAndItsProducts() {
        Picking picking = start(login(JANIS_HASH, "2001"));
        picking.findViewById(R.id.pickingStatus).performClick();
        idle();
        ListView list = picking.findViewById(R.id.productList);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Combo desayuno\n7790001000101\n0/1\n", texts(list.getAdapter().getView(3, null, list)));
        picking.findViewById(R.id.pickingStatus).performClick();
        idle();

        listClick(picking, "Queso tybo por kg");
        ((View) picking.findViewById(R.id.commentIcon).getParent()).performClick();
        assertEquals("Comentarios\n‹ Menú\nCortar en un solo trozo\nCerrar\n", texts(picking.findViewById(R.id.drawer)));

        picking.findViewById(R.id.productImage).performClick();
        // The image opens a plain dialog, so ShadowDialog is used to find it rather than the
        // fragment manager.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        option(picking, R.id.fabOrderInfo);
        String info = texts(picking.findViewById(R.id.orderInfo));
        assertTrue(info, info.startsWith("N.º 71001\nEnvío a domicilio\nTotal: \n$ 16.840,00\nPago: \nTarjeta de crédito\n"));
        assertTrue(info, info.contains("Pickeados: 0/5"));
    }

    @Test
    public void itemServicesPreferencesPromotionsPriorityAndLocationShow() {
        // Order 71007 of store 2 is picked in 3D: the sheet tells each item's gondola, level and position.
        Picking picking = start(login(JANIS_HASH, "2004"));
        // The sheet shows the current product's location; a later assertion checks the milk's
        // values to show that it follows the selected product.
        assertEquals("Ubicación\nGóndola: \n4\nNivel: \n2\nPosición: \n3\n", texts(picking.findViewById(R.id.fakeBottomSheet)));
        ((View) picking.findViewById(R.id.servicesIcon).getParent()).performClick();
        assertTrue(texts(picking.findViewById(R.id.drawer)).contains("Envolver para regalo\n"));
        picking.findViewById(R.id.preferencesIcon).performClick();
        assertTrue(texts(picking.findViewById(R.id.drawer)).contains("Tarjeta: Feliz cumpleaños, Sofía\n"));
        // The first product is not a priority one, so its icon is GONE; the milk below shows it.
        assertEquals(View.GONE, picking.findViewById(R.id.priorityIcon).getVisibility());

        listClick(picking, "Aceite de girasol 900 ml");
        ((View) picking.findViewById(R.id.promotionsIcon).getParent()).performClick();
        String promotions = texts(picking.findViewById(R.id.drawer));
        assertTrue(promotions, promotions.contains("Segunda unidad al 50 %\nAhorro: $ 1.050,00"));
        listClick(picking, "Leche entera 1 L");
        assertEquals(View.VISIBLE, picking.findViewById(R.id.priorityIcon).getVisibility());
        assertTrue(texts(picking.findViewById(R.id.fakeBottomSheet)).endsWith("7\nNivel: \n3\nPosición: \n1\n"));
    }

    /**
     * An Aruma order has prepicking items. Once they are picked, an overlay offers to leave the
     * order prepicked, and OK returns to Login while the server's unit 1009 takes status 25.
     * Logging in again, the prepicked tab resumes the order at the milk, which asks for a new seal
     * before finishing with three products picked.
     */
    @Test
    public void orderIsPrepickedThenPickedOnFromThePrepickedTab() {
        Picking picking = start(login(Aruma.CLIENT_HASH, "2005"));
        pick(picking, "7790001000040");
        pick(picking, "7790001000163");
        // Past its prepicking items the order may be left prepicked.
        assertTrue(overlayText(picking), overlayText(picking).contains(picking.getString(R.string.prepickingText)));
        press(picking, R.id.overlayOk);
        await("the login screen", () -> shadowOf(picking).peekNextStartedActivity() != null);
        assertEquals(25, OrderSummaryTest.unit("orders", 1009).get("status").getAsInt());

        OrderSummary summary = login(next(picking, Login.class), "2005");
        await("the pre-picked tab", () -> summary.findViewById(R.id.orderTabs).getVisibility() == View.VISIBLE);
        summary.findViewById(R.id.prePickedOrders).performClick();
        idle();
        select(summary, "71009", 1009);
        Picking resumed = start(summary);
        assertEquals("Leche entera 1 L", title(resumed));
        pick(resumed, "7790001000019");
        assertTrue(overlayText(resumed).contains("Escanea un precinto nuevo."));
        press(resumed, R.id.overlayOk);
        enter(resumed, "PR-9001", false);
        assertNotNull(next(resumed, Picked.class));
        assertEquals(3, DataHolder.getInstance().getPickedProducts().size());
    }

    /**
     * Logging out after picking the milk saves its progress to the server. The next login on the
     * same server starts again at the cheese with the milk already marked picked.
     */
    @Test
    public void logoutSavesProgressThatTheNextLoginResumes() {
        Picking picking = start(login(JANIS_HASH, "2001"));
        pick(picking, "7790001000019");
        option(picking, R.id.fabLogout);
        tap(picking.findViewById(R.id.overlayLogout), "Sí");

        await("the login screen", () -> shadowOf(picking).peekNextStartedActivity() != null);
        awaitSaved(10011, "picked");
        Picking resumed = start(login(next(picking, Login.class), "2001"));
        assertEquals("Queso tybo por kg", title(resumed));
        assertEquals("2", ((TextView) resumed.findViewById(R.id.currentPicked)).getText().toString());
        assertTrue(resumed.productList.get(0).isPicked());
    }

    // ---------------------------------------------------------------------------------------------

    static OrderSummary login(String client, String employee) {
        Client.saveClient(RuntimeEnvironment.getApplication(), client);
        return login(Robolectric.buildActivity(Login.class).setup().get(), employee);
    }

    /**
     * Types the employee code once the EAN login fragment shows, waits until OrderSummary is
     * started, and builds that activity. The Login overload lets a test continue from the Login
     * that a logout or prepick opened.
     */
    static OrderSummary login(Login login, String employee) {
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        type(login, employee);
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        // While the screen loads, it takes no taps on its rows and tabs.
        OrderSummary summary = next(login, OrderSummary.class);
        OrderSummaryTest.idle(summary);
        return summary;
    }

    /** Starts the selected unit; a round first gets baskets 1001-001 and 1001-002 for its orders. */
    static Picking start(OrderSummary summary) {
        View start = summary.findViewById(R.id.start);
        await("the start button", start::isEnabled);
        start.performClick();
        await("the next screen", () -> shadowOf(summary).peekNextStartedActivity() != null);
        // Whether Baskets comes first depends on the unit chosen, so the started activity's class
        // name decides which path is taken.
        if (!shadowOf(summary).peekNextStartedActivity().getComponent().getClassName().endsWith(".Baskets")) {
            return next(summary, Picking.class);
        }
        Baskets baskets = next(summary, Baskets.class);
        idle();
        enter(baskets, "1001-001");
        enter(baskets, "1001-002");
        // Two baskets are enough to enable the round's start button for the rounds these tests
        // use.
        assertTrue(baskets.findViewById(R.id.startRound).isEnabled());
        baskets.findViewById(R.id.startRound).performClick();
        idle();
        return next(baskets, Picking.class);
    }

    /** Taps the unit's row in the order list and waits for it to load. */
    static void select(OrderSummary summary, String text, long id) {
        ListView list = summary.findViewById(R.id.orderList);
        // The adapter is null, or empty, until the orders have arrived from the server.
        await("the order list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // Position and id are both the row index, which is what performItemClick passes to
                // the list's listener.
                list.performItemClick(row, i, i);
                // Waits for both the order id in DataHolder and an enabled start button, so
                // start() can rely on the unit having loaded.
                await("the selected unit", () -> DataHolder.getInstance().getOrder().getId() == id && summary.findViewById(R.id.start).isEnabled());
                return;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /** Types a code on the Manual keypad and submits it. */
    static void enter(Activity activity, String code) {
        enter(activity, code, true);
    }

    /**
     * openKeypad is false where the screen already shows the code input, as on the seal screen.
     */
    static void enter(Activity activity, String code, boolean openKeypad) {
        if (openKeypad) activity.findViewById(R.id.manual).performClick();
        ((EditText) activity.findViewById(R.id.inputCode)).setText(code);
        activity.findViewById(R.id.manualSubmit).performClick();
        idle();
    }

    /** Enters a product's code and confirms the quantity when asked. */
    static void pick(Picking picking, String code) {
        enter(picking, code);
        // The quantity overlay appears only for some products; without it the scan alone picks the
        // product.
        if (picking.findViewById(R.id.overlayQuantity).getVisibility() == View.VISIBLE) {
            tap(picking.findViewById(R.id.overlayQuantity), "Confirmar");
        }
    }

    /** Marks the current product missing and confirms. */
    static void skip(Picking picking) {
        picking.findViewById(R.id.skipPicking).performClick();
        idle();
        // overlayOk marks the product missing; overlayMidButton on the same overlay would leave it
        // pending instead.
        press(picking, R.id.overlayOk);
    }

    /** Opens the options panel and taps one of them. */
    static void option(Picking picking, int id) {
        picking.findViewById(R.id.pickingOptionsButton).performClick();
        idle();
        picking.findViewById(id).performClick();
        idle();
    }

    /**
     * Opens the product list and clicks the row whose text starts with the name followed by a
     * newline. The newline makes a name that is only the start of another one fail to match, so
     * "Leche" does not select "Leche entera 1 L". Throws when no row matches.
     */
    static void listClick(Picking picking, String name) {
        picking.findViewById(R.id.pickingStatus).performClick();
        idle();
        ListView list = picking.findViewById(R.id.productList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).startsWith(name + "\n")) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Taps the shown view that reads the given text, or its clickable parent. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /**
     * Depth-first search for a TextView whose text equals the given one exactly. Any view that is
     * not VISIBLE, INVISIBLE included, is skipped together with its whole subtree, so hidden
     * layers are never matched.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The overlay shown on top, if any. */
    static Fragment overlay(Picking picking) {
        Fragment top = null;
        for (Fragment f : picking.getSupportFragmentManager().getFragments()) {
            // Of the visible overlays, the one last in getFragments() order is kept and taken as
            // the top one.
            if (f instanceof OverlayFragment && f.getView() != null && f.getView().getVisibility() == View.VISIBLE) top = f;
        }
        return top;
    }

    static String overlayText(Picking picking) {
        // Returns an empty string when no overlay shows, so contains() assertions fail instead of
        // throwing.
        return overlay(picking) == null ? "" : texts(overlay(picking).getView());
    }

    static void press(Picking picking, int button) {
        // Needs an overlay to be showing; the button is looked up only within that overlay's view.
        overlay(picking).getView().findViewById(button).performClick();
        idle();
    }

    static DialogFragment warehouseDialog(Picking picking) {
        for (Fragment f : picking.getSupportFragmentManager().getFragments()) {
            // Returns the first WarehouseInputDialog still added; one that was cancelled or
            // confirmed is removed, so the loop in the prepicking test finds the next product's
            // dialog.
            if (f instanceof WarehouseInputDialog && f.isAdded()) return (DialogFragment) f;
        }
        throw new AssertionError("no warehouse input");
    }

    static DialogFragment callDialog(Picking picking) {
        // Idles first so a dialog shown by posted work is found. Returning null while it is absent
        // lets await keep polling.
        idle();
        Fragment f = picking.getSupportFragmentManager().findFragmentByTag(ClientCallResultDialog.TAG);
        return f != null && f.isAdded() ? (DialogFragment) f : null;
    }

    static String title(Picking picking) {
        return ((TextView) picking.findViewById(R.id.productTitle)).getText().toString();
    }

    static void idle() {
        // Runs every task queued on the main looper, including ones posted by the tasks it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of the last progress the server was sent (PATCH /pda/picked). */
    static JsonArray lastSaved() {
        // Later matches overwrite earlier ones, so the last recorded PATCH /pda/picked wins; with
        // none the empty array is returned.
        JsonArray items = new JsonArray();
        for (JsonElement request : server.state().getAsJsonArray("requests")) {
            JsonObject r = request.getAsJsonObject();
            if (r.get("method").getAsString().equals("PATCH") && r.get("path").getAsString().equals("/pda/picked")) {
                items = r.getAsJsonObject("params").getAsJsonObject("order").getAsJsonArray("items");
            }
        }
        return items;
    }

    /**
     * Waits for progress that has the item with the given field set and returns that progress's
     * items. Saves go out one after another without waiting, so they may reach the server in
     * another order.
     */
    static JsonArray awaitSaved(int id, String field) {
        // A one-element array, because the lambda cannot assign a local variable.
        JsonArray[] found = new JsonArray[1];
        await("item " + id + " " + field, () -> {
            for (JsonElement request : server.state().getAsJsonArray("requests")) {
                JsonObject r = request.getAsJsonObject();
                // Any PATCH path counts here, unlike lastSaved, which also checks for /pda/picked.
                if (!r.get("method").getAsString().equals("PATCH")) continue;
                JsonArray items = r.getAsJsonObject("params").getAsJsonObject("order").getAsJsonArray("items");
                for (JsonElement item : items) {
                    JsonObject o = item.getAsJsonObject();
                    // A field counts when it is present and its JSON text is not "false":
                    // "picked": true or "seal": "PR-7001" match, "picked": false does not. When
                    // several requests match, the last one scanned is returned.
                    if (o.get("id").getAsInt() == id && o.has(field) && !o.get(field).toString().equals("false")) found[0] = items;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static JsonObject item(JsonArray items, int id) {
        // Linear search by id; on failure the error message lists the whole array.
        for (JsonElement item : items) if (item.getAsJsonObject().get("id").getAsInt() == id) return item.getAsJsonObject();
        throw new AssertionError("item " + id + " not in " + items);
    }
}

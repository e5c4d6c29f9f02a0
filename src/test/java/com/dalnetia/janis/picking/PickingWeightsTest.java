/*
 * Covers weighed, sliced, substituted and free-picked items against the stub server. startPicking
 * saves the client and a default keyboard, logs in through the manual code field and starts
 * whatever order OrderSummary offers. startPickingOrder1002 first claims order 1001 for employee
 * 2001 over raw HTTP, so that 2002 is given 1002, and startFreePicking then opens free picking on
 * a chosen row. Dialogs are found by type with shown(), which idles and then searches the
 * activity's fragments and their children. Outcomes are checked in the server state: saved() finds
 * an item in an order's pick_partial, and awaitSaved() waits until it appears.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.balance.BasicConfirmationDialog;
import com.dalnetia.janis.picking.balance.WeighableDialog;
import com.dalnetia.janis.picking.clients.Aldi;
import com.dalnetia.janis.picking.clients.Ametller;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.FractionableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.WeightInputDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Jobs 15, 17 and 18: weights, substitutes and free picking, on orders 1001 (picked by 2001) and
 * 1002 (picked by 2002) of the stub server.
 */
public class PickingWeightsTest extends JanisTest {

    /** Logs in with the employee code and starts the order OrderSummary selects, as a picker does. */
    private static Picking startPicking(String clientHash, String employee) {
        // The client is saved before Login is built.
        Client.saveClient(RuntimeEnvironment.getApplication(), clientHash);
        // A device has a keyboard set (the weight dialogs read its name).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Unlike the camera flow, this waits only for the employee-code fragment, then enters the
        // code through the manual field and its submit button.
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        ((EditText) login.findViewById(R.id.manual_input_edit_text)).setText(employee);
        login.findViewById(R.id.submit_code).performClick();
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        OrderSummary summary = next(login, OrderSummary.class);
        await("the start button", () -> summary.findViewById(R.id.start).isEnabled());
        summary.findViewById(R.id.start).performClick();
        await("picking", () -> shadowOf(summary).peekNextStartedActivity() != null);
        return next(summary, Picking.class);
    }

    /** Order 1002 goes to 2002 once 2001 holds order 1001, as another device's login does. */
    private static Picking startPickingOrder1002(String clientHash) throws Exception {
        // The request goes straight to the stub server with the client header, bypassing the app.
        // Asserting 200 stops the test here if the claim fails, rather than later with the wrong
        // order on screen.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/pda/get_order?employeeId=2001").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Janis-Client", "janis");
        assertEquals(200, connection.getResponseCode());
        return startPicking(clientHash, "2002");
    }

    /** Starts order 1002, chooses the product in the given row and opens free picking on it. */
    private static Picking startFreePicking(String clientHash, int row) throws Exception {
        Picking picking = startPickingOrder1002(clientHash);
        // The row is chosen before free picking opens; openOptions is given a null view.
        picking.productListClicked(row);
        picking.openOptions(null);
        picking.findViewById(R.id.fabFreePicking).performClick();
        // 300 ms of looper time lets the free picking screen show before the caller types.
        idle(300);
        return picking;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static <T extends Fragment> T shown(Picking picking, Class<T> type) {
        // Idling first lets pending fragment transactions run. The search goes one level into the
        // child fragment managers, returns the first match, and fails the test with the type's
        // name if there is none.
        idle(300);
        for (Fragment fragment : picking.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) return type.cast(child);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    private static View dialogView(DialogFragment dialog, int id) {
        // getDialog() gives the shown dialog, so its views are looked up there rather than in the
        // activity.
        return dialog.getDialog().findViewById(id);
    }

    /** Types a weight in kilograms into the weight dialog and gives its threshold warning, if any. */
    private static String typeWeight(WeightInputDialog dialog, String kilograms) {
        ((EditText) dialogView(dialog, R.id.inputWeight)).setText(kilograms);
        // A warning counts only while VISIBLE; invisible and gone both give "", so the empty
        // string means no warning.
        TextView warning = (TextView) dialogView(dialog, R.id.thresholdWarning);
        return warning.getVisibility() == View.VISIBLE ? warning.getText().toString() : "";
    }

    private static void submitWeight(Picking picking, Class<? extends WeightInputDialog> type, String kilograms) {
        WeightInputDialog dialog = shown(picking, type);
        // The weight must raise no warning before submit is pressed.
        assertEquals("", typeWeight(dialog, kilograms));
        dialogView(dialog, R.id.submitWeightButton).performClick();
        idle(300);
    }

    /** Taps Confirm on the notice shown before an item is picked (its button calls confirmQuantity). */
    private static void confirmNotice(Picking picking, String notice) {
        // The notice text is checked first; confirmQuantity then gets null in place of the button.
        assertTrue(texts(picking.findViewById(R.id.overlayQuantity)).contains(notice));
        picking.confirmQuantity(null);
    }

    /** The item as the app last saved it on the server with PATCH /pda/picked. */
    private static JsonObject saved(int orderId, int itemId) {
        // Orders with a different id, or with no pick_partial, are skipped. The item is matched on
        // its id under pick_partial.order.items, and null means it has not been saved yet.
        for (JsonElement order : server.state().getAsJsonArray("orders")) {
            JsonObject partial = order.getAsJsonObject().getAsJsonObject("pick_partial");
            if (order.getAsJsonObject().get("id").getAsInt() != orderId || partial == null) continue;
            for (JsonElement item : partial.getAsJsonObject("order").getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsInt() == itemId) return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject awaitSaved(int orderId, int itemId) {
        // The item is read again after the wait, so the returned object is the state at that
        // second read.
        await("item " + itemId + " saved", () -> saved(orderId, itemId) != null);
        return saved(orderId, itemId);
    }

    @Test
    public void weighableAndFractionableWeightsOutsideTheThresholdShowTheWarning() {
        // Order 1001 for employee 2001; row 1 is the cheese.
        Picking picking = startPicking(JANIS_HASH, "2001");
        picking.productListClicked(1);
        assertTrue(texts(picking.getWindow().getDecorView()).contains("Queso tybo por kg"));

        // 500 g ordered with the store's 10 % tolerance.
        picking.findViewById(R.id.weightInputButton).performClick();
        // With 500 g ordered and 10 % either side, weights from 450 to 550 g pass: 0.3 kg falls
        // below and disables submit, 0.6 kg exceeds, and 0.48 kg passes.
        WeightInputDialog cheese = shown(picking, WeighableWeightInputDialog.class);
        assertEquals(picking.getString(R.string.weight_below_threshold), typeWeight(cheese, "0.3"));
        assertFalse(dialogView(cheese, R.id.submitWeightButton).isEnabled());
        assertEquals(picking.getString(R.string.exceeded_weight_threshold), typeWeight(cheese, "0.6"));
        assertEquals("", typeWeight(cheese, "0.48"));
        dialogView(cheese, R.id.submitWeightButton).performClick();
        idle(300);
        // Submitting 0.48 kg raises the item-comment notice, which is confirmed before the item is
        // saved.
        confirmNotice(picking, picking.getString(R.string.confirmItemComment));
        JsonObject cheeseItem = awaitSaved(1001, 10012);
        assertEquals("[\"2012340004806\"]", cheeseItem.get("pickedEans").toString());
        // weightEans holds the weight in grams, so 0.48 kg gives 480.0, while pickedEans holds the
        // code made for that weight.
        assertEquals("[\"480.0\"]", cheeseItem.get("weightEans").toString());

        // Three slices of 100 g: the threshold is per slice, so 200 g is too much for one.
        picking.productListClicked(2);
        // Each slice begins with a scan of the ham's code, which opens the fractionable weight
        // dialog.
        type(picking, "2056780000004");
        WeightInputDialog ham = shown(picking, FractionableWeightInputDialog.class);
        // 0.2 kg is double a 100 g slice and is refused; 0.1, 0.105 and 0.095 are then submitted
        // one slice at a time.
        assertEquals(picking.getString(R.string.exceeded_weight_threshold), typeWeight(ham, "0.2"));
        submitWeight(picking, FractionableWeightInputDialog.class, "0.1");
        type(picking, "2056780000004");
        submitWeight(picking, FractionableWeightInputDialog.class, "0.105");
        type(picking, "2056780000004");
        submitWeight(picking, FractionableWeightInputDialog.class, "0.095");
        JsonObject hamItem = awaitSaved(1001, 10013);
        // One code per slice, in scan order, and quantity_picked counts the slices: 3.
        assertEquals("[\"2056780001001\",\"2056780001100\",\"2056780001001\"]", hamItem.get("pickedEans").toString());
        assertEquals(3, hamItem.get("quantity_picked").getAsInt());
    }

    @Test
    @Config(qualifiers = "land")
    public void perfectPickingWithTheScaleTakesPackagesOrTheExactWeight() throws Exception {
        // The Aldi client with the scale flow, in landscape; row 4 is the apple of order 1002.
        Picking picking = startPickingOrder1002(Aldi.CLIENT_HASH);
        picking.productListClicked(4);
        View screen = picking.getWindow().getDecorView();
        assertTrue(texts(screen).contains("Manzana roja por kg"));

        // A package typed by hand over the 1 kg ordered, then taken off the list again.
        picking.findViewById(R.id.button_add_manual_weight).performClick();
        // The package weight is typed by hand into the WeighableDialog.
        WeighableDialog manual = shown(picking, WeighableDialog.class);
        ((EditText) manual.getView().findViewById(R.id.edittext_manual_weight)).setText("1.2");
        manual.getView().findViewById(R.id.button_acept).performClick();
        // The prediction shows the excess over the 1 kg ordered: 1.2 − 1.0 = 0.2 kg.
        assertTrue(texts(screen).contains(picking.getString(R.string.weight_prediction_1) + " 0.2 kg"));
        picking.findViewById(R.id.button_add_package_enabled).performClick();
        // Adding the package makes the counter read 1, and tapping the counter opens the package
        // list.
        assertEquals("1", ((TextView) picking.findViewById(R.id.textview_packages_quantity)).getText().toString());
        picking.findViewById(R.id.textview_packages_quantity).performClick();
        idle(300);
        RecyclerView packages = picking.findViewById(R.id.lista_pesables);
        assertTrue(texts(packages).contains("1.2 kg"));
        // Deleting the only row brings the counter back to 0, and the list is then closed.
        packages.getChildAt(0).findViewById(R.id.delete_weighable_package).performClick();
        assertEquals("0", ((TextView) picking.findViewById(R.id.textview_packages_quantity)).getText().toString());
        picking.findViewById(R.id.closeWeighableListLayout).performClick();

        // No package left: perfect picking asks, then takes the ordered weight.
        picking.findViewById(R.id.button_next_weighable).performClick();
        // With no packages left, the next button asks to confirm perfect picking.
        DialogFragment confirmation = shown(picking, BasicConfirmationDialog.class);
        assertTrue(texts(confirmation.getView()).contains(picking.getString(R.string.perfect_picking_confirmation)));
        confirmation.getView().findViewById(R.id.basic_confirmation_button_accept).performClick();
        JsonObject apple = awaitSaved(1002, 10025);
        assertTrue(apple.get("picked").getAsBoolean());
        // Accepting saves the item as picked with the ordered weight: 1 kg stored as 1000.0 g.
        assertEquals("[\"1000.0\"]", apple.get("weightEans").toString());

        // Reopened after a log-out, the apple lists its weighed package under its name.
        PickingActionsTest.option(picking, R.id.fabLogout);
        // The log-out uses PickingActionsTest's option and tap helpers, answering "Sí", and the
        // test then waits for the login screen to start.
        PickingActionsTest.tap(picking.findViewById(R.id.overlayLogout), "Sí");
        await("the login screen", () -> shadowOf(picking).getNextStartedActivity() != null);
        // Order 1001 is still held by 2001, so logging in again as 2002 reopens 1002 without a new
        // claim.
        Picking reopened = startPicking(Aldi.CLIENT_HASH, "2002");
        reopened.productListClicked(4);
        reopened.findViewById(R.id.textview_packages_quantity).performClick();
        idle(300);
        String reopenedPackages = texts(reopened.findViewById(R.id.lista_pesables));
        // The package list text is passed as the failure message.
        assertTrue(reopenedPackages, reopenedPackages.contains("Manzana roja por kg") && reopenedPackages.contains("1.0 kg"));
    }

    @Test
    public void substituteAndVirtualSubstitutes() throws Exception {
        // Order 1001, with the milk in row 0.
        Picking picking = startPicking(JANIS_HASH, "2001");
        picking.productListClicked(0);
        type(picking, "7790001000026");
        idle(300);
        // Typing the other milk's code picks the milk with a substitute, and the notice repeats
        // the two units ordered.
        confirmNotice(picking, "Debes pickear 2 unidades.");
        JsonObject milk = awaitSaved(1001, 10011);
        assertTrue(milk.get("isSubstituted").getAsBoolean());
        // The saved item is flagged as substituted, and its substitute keeps the scanned code.
        assertEquals("7790001000026", milk.getAsJsonObject("substitute").get("ean").getAsString());

        // Order 1002 allows candidates: two units of another rice stand in for the one ordered.
        picking = startPickingOrder1002(JANIS_HASH);
        // The same test then claims 1002 for 2002 and opens virtual substitutes from the options
        // on row 0.
        picking.productListClicked(0);
        picking.openOptions(null);
        picking.findViewById(R.id.fabVirtualSubtitute).performClick();
        idle(300);
        // Scanning the other rice's code lists it as a candidate.
        type(picking, "7790001000170");
        idle(300);
        RecyclerView candidates = picking.findViewById(R.id.virtual_substitutes_recycler_view);
        assertTrue(texts(candidates).contains("Arroz doble carolina 1 kg"));
        // The first candidate row's quantity button opens the quantity dialog, where 2 is entered.
        candidates.getChildAt(0).findViewById(R.id.freePickingQuantity).performClick();
        QuantityInputDialogFragment quantity = shown(picking, QuantityInputDialogFragment.class);
        ((TextView) dialogView(quantity, R.id.quantity_input_text)).setText("2");
        dialogView(quantity, R.id.quantity_input_button).performClick();
        // Ending saves the rice as a candidate, with one picked code for each of the two units.
        picking.findViewById(R.id.virtual_substitutes_end_button).performClick();
        JsonObject rice = awaitSaved(1002, 10021);
        assertTrue(rice.get("isCandidate").getAsBoolean());
        assertEquals("[\"7790001000170\",\"7790001000170\"]", rice.getAsJsonObject("substitute").get("pickedEans").toString());
    }

    @Test
    public void freePickingWithProductSearch() throws Exception {
        // Free picking opens on row 1, and the oil's code is typed first.
        Picking picking = startFreePicking(JANIS_HASH, 1);
        type(picking, "7790001000187");

        picking.findViewById(R.id.freePickingSearchButtonTop).performClick();
        idle(300);
        EditText search = picking.findViewById(R.id.productSearchText);
        ListView results = picking.findViewById(R.id.productSearchList);
        search.setText("ac");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The two-letter query leaves the list empty; this is checked without idling.
        assertEquals(0, results.getAdapter().getCount());
        search.setText("Aceite");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(300);
        // "Aceite" gives two results once the looper has run, and the second row, the corn oil, is
        // chosen.
        assertEquals(2, results.getAdapter().getCount());
        assertTrue(texts(results.getChildAt(1)).contains("Aceite de maíz 900 ml"));
        results.getChildAt(1).performClick();
        idle(300);

        // Next saves the item as free picked, and its substitute holds the typed code twice.
        picking.findViewById(R.id.freePickingNext).performClick();
        JsonObject oil = awaitSaved(1002, 10022);
        assertTrue(oil.get("freePicked").getAsBoolean());
        assertEquals("[\"7790001000187\",\"7790001000187\"]", oil.getAsJsonObject("substitute").get("pickedEans").toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void withoutAScaleAWeighableFreePickAsksForItsWeightInLandscapeToo() throws Exception {
        // Free picking on row 4, the apple, with the Janis client in landscape: its code must open
        // the weighable weight dialog, or shown() fails the test.
        Picking picking = startFreePicking(JANIS_HASH, 4);
        type(picking, "2034560000000");
        shown(picking, WeighableWeightInputDialog.class);
    }

    @Test
    @Config(qualifiers = "land")
    public void weighedPackagesAreFreePickedWithTheirWeight() throws Exception {
        // Order 1002 starts afresh, without what other tests saved of it.
        for (JsonElement order : server.state().getAsJsonArray("orders")) {
            if (order.getAsJsonObject().get("id").getAsInt() == 1002) order.getAsJsonObject().remove("pick_partial");
        }
        // The Ametller client in landscape, with free picking on row 4, the apple.
        Picking picking = startFreePicking(Ametller.CLIENT_HASH, 4);

        // The apple's own code opens the weighing screen; a 0.9 kg package goes back to free picking.
        type(picking, "2034560000000");
        idle(300);
        // 0.9 kg is typed by hand and added as a package, and the next button returns to free
        // picking.
        picking.findViewById(R.id.button_add_manual_weight).performClick();
        WeighableDialog manual = shown(picking, WeighableDialog.class);
        ((EditText) manual.getView().findViewById(R.id.edittext_manual_weight)).setText("0.9");
        manual.getView().findViewById(R.id.button_acept).performClick();
        picking.findViewById(R.id.button_add_package_enabled).performClick();
        picking.findViewById(R.id.button_next_weighable).performClick();
        idle(300);

        // 1 kg ordered, 0.9 kg weighed: the difference dialog tells the missing weight.
        picking.findViewById(R.id.freePickingNext).performClick();
        // 1.0 − 0.9 = 0.1 kg is shown as missing; continuing saves the apple as free picked.
        DialogFragment difference = shown(picking, ProductWeightDialogFragment.class);
        assertTrue(texts(dialogView(difference, R.id.product_weight_missing_wrapper)).contains("0.1 kg"));
        dialogView(difference, R.id.product_weight_continue).performClick();
        JsonObject apple = awaitSaved(1002, 10025);
        assertTrue(apple.get("freePicked").getAsBoolean());
        // The package's code carries its 900 g.
        assertEquals("[\"2034560009003\"]", apple.getAsJsonObject("substitute").get("pickedEans").toString());
    }
}

/*
 * Drives the picking flow end to end under Robolectric. A picker logs in with an employee code,
 * Login starts OrderSummary, and its start button starts Picking, all against a stub JanisServer
 * that is replaced before each test and published through the janis.url system property. The
 * static server field is shared with the inherited helpers, and its recorded requests are read
 * back to check what Picking saved. Activities hand over through intents that are first peeked at
 * and then consumed. The main looper only advances when idle() or an await runs it, so each UI
 * step is followed by one before its effect is asserted.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.fragments.SinglePickingCameraFragment;
import com.dalnetia.janis.picking.views.NoticeDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;

import janis.stub.JanisServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Picking an order by its products' codes, from OrderSummary's start to the Picked screen, and
 * resuming saved progress.
 */
public class PickingTest extends JanisTest {

    /** Each test takes order 1001 afresh. */
    @Before
    public void freshServer() throws Exception {
        // The old server is stopped and a new one started, with janis.url pointed at it, so this
        // test's requests reach a server holding none of the progress saved by earlier tests.
        server.stop();
        server = JanisServer.start(0);
        System.setProperty("janis.url", server.url());
    }

    /** Logs in as a picker of a device with a camera, in touch mode. */
    private static OrderSummary login(String employee) {
        setUpClient();
        // The camera feature and permission are granted here so the camera input used in the kit
        // step can open its fragment.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The code is typed only once both hold: the employee-code fragment fills the container,
        // and the activity's private checkingForUpdates flag, read by reflection, is false.
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment
                && !(boolean) ReflectionHelpers.getField(login, "checkingForUpdates"));
        type(login, employee);
        // peekNextStartedActivity leaves the intent in place, so next() can still take it.
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, OrderSummary.class);
    }

    private static ActivityController<Picking> startPickingScreen(OrderSummary summary) {
        // The start button is clicked only once it is enabled.
        await("the start button", () -> summary.findViewById(R.id.start).isEnabled());
        summary.findViewById(R.id.start).performClick();
        await("picking", () -> shadowOf(summary).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, and setup() takes the new activity through
        // create, start and resume; the controller is returned so the rotation test can call
        // recreate() on it.
        return Robolectric.buildActivity(Picking.class, shadowOf(summary).getNextStartedActivity()).setup();
    }

    private static Picking startPicking(OrderSummary summary) {
        return startPickingScreen(summary).get();
    }

    private static void idle() {
        // idleFor runs each main-looper task that falls due within one second of looper time,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String screen(Picking picking) {
        // Idling first lets pending UI updates reach the views before their texts are gathered.
        idle();
        return texts(picking.getWindow().getDecorView());
    }

    private static String product(Picking picking) {
        return ((TextView) picking.findViewById(R.id.productTitle)).getText().toString();
    }

    /** Presses the given button of the overlay shown under the tag. */
    private static void answer(Picking picking, String overlay, int button) {
        idle();
        // The overlay is looked up by its tag; if it is not showing, findFragmentByTag gives null
        // and the test fails here. Idling before lets it appear, and idling after lets the click
        // take effect.
        picking.getSupportFragmentManager().findFragmentByTag(overlay).requireView().findViewById(button).performClick();
        idle();
    }

    /** Confirms the quantity notice shown for several units, a comment or a warning. */
    private static void confirm(Picking picking) {
        // confirmQuantity is called directly with the overlay view instead of clicking a button,
        // and only once the overlay is visible.
        await("the confirmation", () -> picking.findViewById(R.id.overlayQuantity).getVisibility() == View.VISIBLE);
        picking.confirmQuantity(picking.findViewById(R.id.overlayQuantity));
        idle();
    }

    private static void touch(View view) {
        // Only an ACTION_DOWN at (0, 0) is dispatched, with no up event after it.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static JsonObject lastRequest() {
        JsonArray requests = server.state().getAsJsonArray("requests");
        // Takes the last element of the server's requests array; with an empty array the index is
        // -1 and get throws.
        return requests.get(requests.size() - 1).getAsJsonObject();
    }

    @Test
    public void orderIsPickedByCodeFromEveryInputThenCheckedAndFinished() {
        Picking picking = startPicking(login("2002"));
        // Order 1001 has five items, and the milk comes first.
        assertEquals(5, picking.productList.size());
        assertEquals("Leche entera 1 L", product(picking));

        // A code no product has shows its own error and picks nothing.
        type(picking, "7790009999995");
        // The unknown code leaves the milk as the current item; the error overlay is dismissed
        // with its OK button.
        assertTrue(screen(picking).contains(picking.getString(R.string.invalid_code_local_ean)));
        answer(picking, "overlayError", R.id.overlayOk);
        assertEquals("Leche entera 1 L", product(picking));

        // Keyboard-wedge scanner; two units ask for confirmation.
        type(picking, "7790001000019");
        // After this confirmation Picking moves on to the next item, the cheese.
        confirm(picking);

        // Manual code entry of the cheese's weight code (500 g).
        assertEquals("Queso tybo por kg", product(picking));
        // The manual entry panel is opened, the weight code is set in its field and then
        // submitted.
        picking.findViewById(R.id.manual).performClick();
        ((EditText) picking.findViewById(R.id.inputCode)).setText("2012340005001");
        picking.findViewById(R.id.manualSubmit).performClick();
        confirm(picking);

        // The ham is missing.
        assertEquals("Jamón cocido feteado 100 g", product(picking));
        picking.findViewById(R.id.skipPicking).performClick();
        // OK on the overlaySkip confirmation marks the ham skipped, which the saved order shows
        // below at index 2.
        answer(picking, "overlaySkip", R.id.overlayOk);

        // The kit: coffee by camera, two packs of crackers by the hardware scanner.
        picking.startKit(null);
        // startKit is called with a null view.
        assertEquals("Café molido 250 g", product(picking));
        touch(picking.findViewById(R.id.camera));
        idle();
        Fragment camera = picking.getSupportFragmentManager().findFragmentById(R.id.singlePickCameraFragmentContainer);
        assertTrue(camera instanceof SinglePickingCameraFragment);
        // The camera fragment's private callback field is read, so a decode can be delivered
        // without a camera frame.
        BarcodeCallback decoder = ReflectionHelpers.getField(camera, "callback");
        // The BarcodeResult wraps a ZXing Result with no raw bytes and no result points.
        decoder.barcodeResult(new BarcodeResult(new Result("7790001000088", null, null, BarcodeFormat.EAN_13), null));
        idle();
        assertEquals("Galletitas de agua 300 g", product(picking));
        // feedScan must return true; the looper is idled afterwards so the scan reaches Picking.
        assertTrue(Scanner.feedScan("7790001000095", ScanDataCollection.LabelType.EAN13));
        idle();
        confirm(picking);

        assertEquals("Agua mineral sin gas 2 L", product(picking));
        type(picking, "7790001000033");
        confirm(picking);

        // The total picked falls short of the paid amount: the check warns, the picker goes on.
        assertTrue(screen(picking).contains(picking.getString(R.string.paymentLowerThresholdReached)));
        answer(picking, "overlayPickedWarning", R.id.overlayOk);
        answer(picking, "overlaySeal", R.id.overlayNo);

        ShadowActivity.IntentForResult picked = shadowOf(picking).getNextStartedActivityForResult();
        assertEquals(Picked.class.getName(), picked.intent.getComponent().getClassName());
        // Picked is started for a result with request code 1.
        assertEquals(1, picked.requestCode);
        // The last recorded request is the save of the whole order, and its params carry the order
        // with all five items.
        JsonObject saved = lastRequest().getAsJsonObject("params").getAsJsonObject("order");
        // Method, path and item count are joined into one string, so a single assertion covers all
        // three.
        assertEquals("PATCH /pda/picked 5", lastRequest().get("method").getAsString() + " " + lastRequest().get("path").getAsString() + " " + saved.getAsJsonArray("items").size());
        // Index 2 is the third item, the ham skipped above.
        assertTrue(saved.getAsJsonArray("items").get(2).getAsJsonObject().get("skipped").getAsBoolean());
    }

    @Test
    public void savedProgressIsResumedAtTheFirstItemLeftToPick() {
        // The summary is kept so the same activity can start Picking a second time.
        OrderSummary summary = login("2001");
        Picking picking = startPicking(summary);
        type(picking, "7790001000019");
        confirm(picking);
        assertEquals("Queso tybo por kg", product(picking));

        // Back to the first item, then leave the order for now.
        picking.onBackPressed();
        // The first back press returns to the milk; the second, on the first item, asks whether to
        // cancel the picking.
        assertEquals("Leche entera 1 L", product(picking));
        picking.onBackPressed();
        answer(picking, "overlayCancelPicking", R.id.overlayOk);
        // Confirming the cancel finishes the screen, and the milk's progress is kept for the next
        // start.
        assertTrue(picking.isFinishing());

        Picking resumed = startPicking(summary);
        // The resumed screen opens at the cheese, the first item not yet picked, and the milk
        // keeps its two picked units.
        assertEquals("Queso tybo por kg", product(resumed));
        assertTrue(resumed.productList.get(0).isPicked(true));
        assertEquals(2, resumed.productList.get(0).getPickedQuantity());
    }

    /** Turned while a notice shows, picking comes back with it and one stock panel; the screen left behind stops its clock. */
    @Test
    public void turnedPickingKeepsItsNoticeAndStockPanelAndTheOldClockStops() throws Exception {
        // The controller is kept because recreate() must be called on it; afterwards screen.get()
        // returns the new instance.
        ActivityController<Picking> screen = startPickingScreen(login("2002"));
        // The clock view is taken from the first instance, so after recreation it belongs to the
        // screen left behind.
        TextView clock = screen.get().findViewById(R.id.clock);
        // the cheese sold by weight cannot stand in for the milk
        type(screen.get(), "2012340000006");
        // Idling lets the notice for the refused substitute appear before the screen is recreated.
        idle();
        screen.recreate();
        Picking turned = screen.get();
        idle();
        // A count of exactly one for each shows that after recreation the notice and the stock
        // panel are both present, and neither has a second copy.
        int notices = 0, stock = 0;
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NoticeDialog && texts(((NoticeDialog) fragment).getDialog().getWindow().getDecorView())
                    .contains(turned.getString(R.string.unableToUseAsSubstitute))) notices++;
            if (turned.getString(R.string.product_stock_fragment_name).equals(fragment.getTag())) stock++;
        }
        assertEquals(1, notices);
        assertEquals(1, stock);
        String stopped = clock.getText().toString();
        // Both real time and looper time pass, so a clock that kept ticking would have changed its
        // text.
        Thread.sleep(1500);
        idle();
        assertEquals(stopped, clock.getText().toString());
    }
}

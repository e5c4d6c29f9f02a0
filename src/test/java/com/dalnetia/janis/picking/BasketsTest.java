/*
 * Robolectric tests drive the Baskets screen of a round end to end. Each test starts from
 * startRoundScreen, which logs in through OrderSummaryTest's helpers, starts round 501 and builds
 * Baskets from the intent that OrderSummary sent. Codes arrive by typing (type), by a faked camera
 * decode, or by a direct call on the camera fragment. The checks read the visible texts through
 * screen() and the round held in DataHolder through round().
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Baskets for a round started from OrderSummary, on a client whose basket codes are
 * "dddd-[TC]ddd" (its own check).
 */
public class BasketsTest extends JanisTest {

    /** Employee 2001 chooses round 501 (two orders) and starts it; Baskets opens. */
    static ActivityController<Baskets> startRoundScreen() {
        // The device gets a camera feature and the permission up front, so tests that press the
        // camera button get the scanner fragment.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OrderSummary summary = OrderSummaryTest.login(OrderSummaryTest.DALNETIA, "2001");
        summary.findViewById(R.id.see_orders).performClick();
        OrderSummaryTest.choose(summary, "501");
        summary.findViewById(R.id.start).performClick();
        // This waits until OrderSummary has started its next activity; setup() then brings the
        // Baskets built from that intent up to resumed.
        await("baskets", () -> shadowOf(summary).peekNextStartedActivity() != null);
        ActivityController<Baskets> screen = Robolectric.buildActivity(Baskets.class, shadowOf(summary).getNextStartedActivity()).setup();
        OrderSummaryTest.settle();
        return screen;
    }

    static Baskets startRound() {
        return startRoundScreen().get();
    }

    static String screen(Baskets baskets) {
        OrderSummaryTest.settle();
        // Settling first lets the text include the results of any work that is still pending.
        return texts(baskets.getWindow().getDecorView());
    }

    static Round round() {
        // DataHolder holds the order in progress; once a round is started, it is the Round whose
        // basket codes the tests check.
        return (Round) DataHolder.getInstance().getOrder();
    }

    @Test
    public void scansRoundBasketsAndStartsPicking() {
        Baskets baskets = startRound();
        // The round must already be at status 20 on the server side when Baskets opens, before any
        // basket is scanned.
        assertEquals(20, OrderSummaryTest.unit("rounds", 501).get("status").getAsInt());
        View start = baskets.findViewById(R.id.startRound);
        // Start stays disabled until both orders of the round have a basket.
        assertFalse(start.isEnabled());

        type(baskets, "1001-001");
        // The first typed code fills slot 0 and is shown next to order 71003.
        assertTrue(screen(baskets).contains("1001-001\n71003\n"));
        // the map lights only the slot that waits for a scan
        int blue = baskets.getColor(R.color.multipickingBasketsBlue);
        Drawable first = baskets.findViewById(R.id.pickingBasketMap0).getBackground();
        assertFalse(first instanceof ColorDrawable && ((ColorDrawable) first).getColor() == blue);
        assertEquals(blue, ((ColorDrawable) baskets.findViewById(R.id.pickingBasketMap1).getBackground()).getColor());

        baskets.findViewById(R.id.camera).performClick();
        OrderSummaryTest.settle();
        Fragment camera = baskets.getSupportFragmentManager().findFragmentById(R.id.basketCameraFragmentContainer);
        // The camera fragment's scanner is reached by reflection, and a decode-success message is
        // posted to its result handler.
        DecoratedBarcodeView scanner = ReflectionHelpers.getField(camera, "decoratedBarcodeView");
        Handler decoded = ReflectionHelpers.getField(scanner.getBarcodeView(), "resultHandler");
        decoded.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("1001-T005", null, null, BarcodeFormat.CODE_128), null)).sendToTarget();
        // The camera code fills slot 1 (order 71004). The camera fragment closes and, with every
        // slot filled, Start becomes enabled.
        assertTrue(screen(baskets).contains("1001-T005\n71004\n"));
        assertTrue(camera.isRemoving() || !camera.isAdded());
        assertTrue(start.isEnabled());

        start.performClick();
        assertEquals(Picking.class.getName(), shadowOf(baskets).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("1001-001", "1001-T005"), round().getBasketsCodes());
    }

    @Test
    public void theCameraTurnedWithTheScreenStillHandsItsCodeToIt() {
        ActivityController<Baskets> screen = startRoundScreen();
        screen.get().findViewById(R.id.camera).performClick();
        OrderSummaryTest.settle();
        // recreate() stands in for a rotation; the restored camera fragment must still deliver its
        // code to the new Baskets.
        screen.recreate();
        Baskets baskets = screen.get();
        ReflectionHelpers.callInstanceMethod(baskets.getSupportFragmentManager().findFragmentById(R.id.basketCameraFragmentContainer), "onBarcodeResult",
                ReflectionHelpers.ClassParameter.from(String.class, "1001-T005"));
        // With no code typed before, the camera code fills slot 0 (order 71003), and the fragment
        // is gone afterwards.
        assertTrue(screen(baskets).contains("1001-T005\n71003\n"));
        assertEquals(null, baskets.getSupportFragmentManager().findFragmentById(R.id.basketCameraFragmentContainer));
    }

    @Test
    public void basketCodeChecks() {
        Baskets baskets = startRound();
        type(baskets, "1001-001");
        // Repeating a code is rejected with the duplicate message, and an X in place of T or C is
        // rejected as invalid.
        type(baskets, "1001-001");
        assertTrue(screen(baskets).contains(baskets.getString(R.string.duplicateBasketCode) + " 1001-001"));
        type(baskets, "1001-X02");
        assertTrue(screen(baskets).contains(baskets.getString(R.string.invalidBasketCode) + " 1001-X02"));

        type(baskets, "1001-002");
        type(baskets, "1001-003");
        // Both slots are full (001 and 002), so a third code is not taken.
        assertFalse(screen(baskets).contains("1001-003"));

        // Tapping slot 0 frees it, so 003 takes its place and the codes keep slot order.
        baskets.findViewById(R.id.basket0).findViewWithTag("0").performClick();
        type(baskets, "1001-003");
        baskets.findViewById(R.id.startRound).performClick();
        assertEquals(Arrays.asList("1001-003", "1001-002"), round().getBasketsCodes());

        // Skipping clears the round's basket codes and closes the screen.
        baskets.findViewById(R.id.skipPicking).performClick();
        assertTrue(round().getBasketsCodes().isEmpty());
        assertTrue(baskets.isFinishing());
    }
}

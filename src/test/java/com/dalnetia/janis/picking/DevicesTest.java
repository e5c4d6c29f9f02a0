package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;

import com.dalnetia.janis.picking.balance.BalanceService;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.BasketsAssignmentFragment;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The parts beside the screens: external scale and scanner bridge, scanner alarm and receiver, hardware scanner, low battery. */
public class DevicesTest extends JanisTest {

    @Before
    public void forgetBridgeClient() throws Exception {
        // The bridge client is built once a process; each test class's server has its own port
        ReflectionHelpers.setStaticField(Class.forName("com.dalnetia.janis.picking.service.ApiClient"), "apiService", null);
    }

    /** Sets what the scanner bridge last read, as the bridge does when the scale or scanner sends it. */
    private static void bridge(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/bridge?" + query).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** Starts the activity that the given one asked for and, as the host does, pauses the one it covers. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> expected) {
        await("the " + expected.getSimpleName(), () -> shadowOf(from.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        from.pause().stop();
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static Picking startPicking(String clientHash, String employee) {
        Client.saveClient(RuntimeEnvironment.getApplication(), clientHash);
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        await("the employee-code login", () -> login.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        ((EditText) login.get().findViewById(R.id.manual_input_edit_text)).setText(employee);
        login.get().findViewById(R.id.submit_code).performClick();
        ActivityController<OrderSummary> summary = open(login, OrderSummary.class);
        await("the start button", () -> summary.get().findViewById(R.id.start).isEnabled());
        summary.get().startPicking(summary.get().findViewById(R.id.start));
        return open(summary, Picking.class).get();
    }

    /** Aldi weighs with an external scale, which the app uses on a landscape device. */
    @Test
    @Config(qualifiers = "land")
    public void externalScaleSendsTheBridgeCodeAndWeightToPicking() throws Exception {
        Picking picking = startPicking("5cf15fc7e77e85f5d525727358c0ffc9", "2001");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BalanceService.class.getName(), started.getComponent().getClassName());
        ServiceController<BalanceService> balance = Robolectric.buildService(BalanceService.class, started).create().startCommand(0, 1);

        // the scanned code reaches Picking as a scan: the milk is asked to be confirmed
        bridge("code=7790001000019&weight=480");
        await("the code from the bridge", () -> picking.findViewById(R.id.overlayQuantity).getVisibility() == View.VISIBLE);
        assertFalse(server.state().getAsJsonObject("bridge").has("code"));
        picking.confirmQuantity(null);

        // the next product is weighed: the scale's 480 g show as its current weight
        await("the cheese", () -> texts(picking.getWindow().getDecorView()).contains("Queso tybo por kg"));
        await("the weight from the bridge", () -> texts(picking.getWindow().getDecorView()).contains("0.48 kg"));
        balance.destroy();
    }

    /**
     * The framework's ResultReceiver posts each result to its handler, as the alarm's receiver
     * expects; Robolectric's own shadow runs it on the sender's thread instead.
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            handler.post(() -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
        }
    }

    @Test
    @Config(shadows = PostingResultReceiver.class)
    public void bridgeAlarmAndHardwareScannerReachTheScreenInFront() throws Exception {
        setUpClient();
        ActivityController<BasketsAssignment> controller = Robolectric.buildActivity(BasketsAssignment.class).setup();
        BasketsAssignment assignment = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) assignment.getSystemService(Context.ALARM_SERVICE));

        // the system fires the screen's alarm: the order code the bridge read is checked as a scan
        bridge("code=71001");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        await("the bridge code", () -> assignment.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BasketsAssignmentFragment);

        // the device's scanner, claimed once the EMDK opens, hands its reads to the same screen;
        // a 12-digit UPC-A read of an EAN-13 gets its leading zero back
        await("the claimed scanner", () -> Scanner.feedScan("1001-003", ScanDataCollection.LabelType.CODE128));
        await("the scanner armed again", () -> Scanner.feedScan("012345678905", ScanDataCollection.LabelType.UPCA));
        await("the scanned baskets", () -> texts(assignment.findViewById(R.id.basketsList)).equals("1001-003\n0012345678905\n"));

        // in the background neither the alarm nor the scanner reach it
        controller.pause();
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(Scanner.feedScan("1001-004", ScanDataCollection.LabelType.CODE128));
    }

    private static void battery(int level, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Geant warns at 25 % and blocks below 10 % unless charging, below 5 % even so. */
    @Test
    public void lowBatteryOverlayFollowsTheClientThresholdsAndItsButtonLeavesTheDevice() {
        Picking picking = startPicking("deaeeeba331056ccee7292a4b8c15b81", "2001");
        View overlay = picking.findViewById(R.id.overlayBattery);
        battery(28, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(View.GONE, overlay.getVisibility());

        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String warning = texts(overlay);
        assertTrue(warning, warning.contains(picking.getString(R.string.mediumBattery)) && warning.contains("20%"));
        picking.findViewById(R.id.batteryUnderstood).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        battery(8, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(View.GONE, overlay.getVisibility());
        battery(8, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(texts(overlay).contains(picking.getString(R.string.lowBattery)));
        assertEquals(View.GONE, picking.findViewById(R.id.batteryUnderstood).getVisibility());

        // changing the device saves the picking and logs out
        picking.findViewById(R.id.changePDA).performClick();
        await("the login", () -> shadowOf(picking).peekNextStartedActivity() != null);
        next(picking, Login.class);
    }
}

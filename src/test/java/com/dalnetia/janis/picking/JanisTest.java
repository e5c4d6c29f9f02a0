package com.dalnetia.janis.picking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetia.janis.picking.clients.Client;

import janis.stub.JanisServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the stub Janis server on loopback: the server starts once
 * a class, and the one setting (janis.url) points the app's servers at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JanisTest {
    static final String JANIS_HASH = "fcb7c217c638fe897711da11cec7a38f";

    static JanisServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = JanisServer.start(0);
        System.setProperty("janis.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("janis.url");
        server.stop();
    }

    /** The host is a picker's device: in touch mode, naming its networks (ConnectionUtils reads the type name). */
    @Before
    public void setUpDevice() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : manager.getAllNetworkInfo()) {
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Lets time pass on the main looper until the condition holds, as the app's requests answer. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Types a code and Enter as a keyboard-wedge scanner does. */
    static void type(Activity activity, String code) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents((code + "\n").toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
    }

    /** Saves the Janis client as a set-up device has it. */
    static void setUpClient() {
        Client.saveClient(RuntimeEnvironment.getApplication(), JANIS_HASH);
    }

    /** Starts the activity that the given one asked for, as the host does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts the screen shows, in order. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}

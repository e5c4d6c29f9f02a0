/*
 * Takes orders and rounds from login through Picking to Picked, then checks what Picked does:
 * baskets, loose products and seals; packages per order of a round; label printing; shipping-label
 * downloads; seal self-audit; missing-photo uploads; and a finish the server rejects. freshServer
 * runs before each test. It restarts the stub server, points janis.url at it, clears the printer
 * service and loads Retrofit's platform check under a Dalvik VM name. openPickedScreen builds the
 * whole chain and marks every product fully picked before the test's own changes.
 * setPackageQuantity, lastDownload, finish and serverOrder then drive the screen and read back
 * what reached the server.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.fragments.EANLoginFragment;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.printer.PrinterApi;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.views.PrintErrorDialog;
import com.dalnetia.janis.picking.views.PrinterDialog;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import janis.stub.JanisServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Retrofit hands its callbacks to the main thread only where it sees the Dalvik VM, as on a device;
 * this class gets a sandbox of its own (retrofit2 instrumented) whose Retrofit is set up that way.
 */
@Config(instrumentedPackages = "retrofit2")
public class PickedTest extends JanisTest {
    /**
     * Client hashes for openPicked. Each test uses the client whose order gives the screen parts
     * it checks.
     */
    static final String DALNETIA_HASH = "8b3e7a9e08acc9caebf0c8b9e58a3e15";
    static final String JACKIE_HASH = "401e4b034fff3caf3ab04111c5091375";
    static final String LA_VASCONIA_HASH = "5eeb3d50453e8a9925e15f75a116bcfa";
    static final String JUMBOAR_HASH = "0f89802719afd3fba6ab764a0b099ccf";
    static final String ARUMA_HASH = "5741ab6012c8b6eee39dd5b2b5f99d64";

    @Before
    public void freshServer() throws Exception {
        // A fresh server per test drops the orders, prints, files and rounds recorded before. Port
        // 0 takes a free port, so janis.url must be set again.
        server.stop();
        server = JanisServer.start(0);
        System.setProperty("janis.url", server.url());
        // The printer service is built once a process, from the printer URL of the first print.
        ReflectionHelpers.setStaticField(PrinterApi.class, "printerApiService", null);
        // Class.forName with initialize true runs Retrofit's static platform check right away,
        // while the VM name is faked. The finally restores the real name even if loading fails.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, PrinterApi.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Logs employee 2001 in with the client, starts the order or round at the queue position (a
     * round's orders get baskets 1001-001 and 1001-002), lets pick mark Picking's products and hands
     * on to Picked as Picking does.
     */
    static Picked openPicked(String clientHash, int position, Consumer<List<Product>> pick) {
        return openPickedScreen(clientHash, position, pick).get();
    }

    static ActivityController<Picked> openPickedScreen(String clientHash, int position, Consumer<List<Product>> pick) {
        // Saving the hash makes Login open straight on the employee code.
        Client.saveClient(RuntimeEnvironment.getApplication(), clientHash);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        await("the employee-code login", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EANLoginFragment);
        type(login, "2001");
        await("the order summary", () -> shadowOf(login).peekNextStartedActivity() != null);
        OrderSummary summary = next(login, OrderSummary.class);
        // Start being enabled is taken as the sign that the summary's loads are over.
        await("the start button", () -> summary.findViewById(R.id.start).isEnabled());
        // Position 0 keeps the order that is already active. Any other position is read from the
        // summary's private orders list, to know which id to wait for.
        if (position > 0) {
            summary.seeOrders(null);
            ListView list = summary.findViewById(R.id.orderList);
            Long id = ReflectionHelpers.<List<BaseOrder>>getField(summary, "orders").get(position).getId();
            // With a null view, the item listener still fires for that position, without a
            // laid-out row.
            list.performItemClick(null, position, position);
            await("the chosen order", () -> id.equals(DataHolder.getInstance().getOrder().getId()) && summary.findViewById(R.id.start).isEnabled());
        }
        summary.findViewById(R.id.start).performClick();
        await("picking", () -> shadowOf(summary).peekNextStartedActivity() != null);
        Activity from = summary;
        // Rounds go through Baskets: the two basket codes are scanned, then startRound leads to
        // Picking.
        if (DataHolder.getInstance().getOrder().isRound()) {
            Baskets baskets = next(summary, Baskets.class);
            baskets.codeScanned("1001-001");
            baskets.codeScanned("1001-002");
            baskets.findViewById(R.id.startRound).performClick();
            from = baskets;
        }
        Picking picking = next(from, Picking.class);
        // Every product starts fully picked, with picked quantity equal to quantity, so a test's
        // pick callback only states what differs.
        for (Product p : picking.productList) {
            p.setPicked(true);
            p.setPickedQuantity(p.getQuantity());
        }
        pick.accept(picking.productList);
        // The private hand-off is called by reflection. The intent it records must target Picked,
        // and a new Picked is built from it.
        ReflectionHelpers.callInstanceMethod(picking, "saveStatusAndStartPicked");
        Intent intent = shadowOf(picking).getNextStartedActivity();
        assertEquals(Picked.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Picked.class, intent).setup();
    }

    /** The order the server keeps, as the app last sent it. */
    static JsonObject serverOrder(long id) {
        // Returns null when the server has no order with that id.
        for (JsonElement o : server.state().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("id").getAsLong() == id) return o.getAsJsonObject();
        }
        return null;
    }

    static void setPackageQuantity(Picked picked, int row, String quantity) {
        // Enters the quantity without recreating PackageActivity.
        setPackageQuantity(picked, row, quantity, false);
    }

    /**
     * Taps a package row and enters its quantity in PackageActivity, whose result goes back to Picked;
     * turned, PackageActivity is recreated, as a rotation does, before the quantity is entered.
     */
    static void setPackageQuantity(Picked picked, int row, String quantity, boolean turned) {
        RecyclerView packages = picked.findViewById(R.id.content_picked_recycler);
        // The list has no parent layout here, so measuring and laying it out by hand creates the
        // rows that getChildAt reads.
        packages.measure(0, 0);
        packages.layout(0, 0, 1000, 2000);
        packages.getChildAt(row).performClick();
        // The row tap records PackageActivity's intent, and that screen is built from it.
        Intent edit = shadowOf(picked).getNextStartedActivity();
        ActivityController<PackageActivity> screen = Robolectric.buildActivity(PackageActivity.class, edit).setup();
        if (turned) screen.recreate();
        PackageActivity packageActivity = screen.get();
        await("the quantity dialog", () -> packageActivity.getSupportFragmentManager().findFragmentByTag(QuantityInputDialogFragment.TAG) != null);
        // A short idle lets the dialog's delayed work run before its views are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View dialog = ((QuantityInputDialogFragment) packageActivity.getSupportFragmentManager().findFragmentByTag(QuantityInputDialogFragment.TAG)).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.quantity_input_text)).setText(quantity);
        dialog.findViewById(R.id.quantity_input_button).performClick();
        // OK must finish PackageActivity. Its result code and intent are then handed to Picked as
        // a result delivery would.
        assertTrue(packageActivity.isFinishing());
        shadowOf(picked).receiveResult(edit, shadowOf(packageActivity).getResultCode(), shadowOf(packageActivity).getResultIntent());
    }

    /** The download the host's DownloadManager was last asked for. */
    static DownloadManager.Request lastDownload(Context context) {
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor all = downloads.query(new DownloadManager.Query());
        long id = -1;
        while (all.moveToNext()) id = Math.max(id, all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
        return shadowOf(downloads).getRequest(id);
    }

    static Results finish(Picked picked) {
        picked.findViewById(R.id.finish).performClick();
        // Finish sends the order. Results is reached once its intent is recorded.
        await("the results", () -> shadowOf(picked).peekNextStartedActivity() != null);
        return next(picked, Results.class);
    }

    @Test
    public void scannedBasketsLooseProductsAndSealsGoWithTheOrder() {
        // Position 1 is the queue's second order, 1002 on the server. Its first product gets a
        // seal, and its second skips the seal.
        Picked picked = openPicked(DALNETIA_HASH, 1, products -> {
            products.get(0).setSeal("PR-000201");
            products.get(1).setIgnoreSeal(true);
        });
        ViewGroup cards = picked.findViewById(R.id.basketWrapper);
        // Card 1 is the seal. Card 2 is the unsealed product, with its code and its order.
        assertEquals("1.\nPR-000201\n2.\n7790001000057\n1002\n", texts(cards));

        // A scanned basket adds a card. The add button then asks for the camera permission, which
        // shows as the permission request intent.
        picked.codeScanned("1001-001");
        picked.findViewById(R.id.picked_add_basket).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(picked).getNextStartedActivity().getAction());
        // The basket code comes in as the camera's result, and a second later the camera fragment
        // is gone.
        picked.onBasketCodeScanned("1001-002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, picked.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        picked.codeScanned("1001-001");
        picked.codeScanned("VTM750-2023-L45");
        cards.findViewWithTag("1001-002").findViewById(R.id.sublayout_basket_delete_icon).performClick();
        // The cards are the seal, the product, 1001-001 and VTM750-2023-L45. The second 1001-001
        // scan added no card, and the deleted 1001-002 is gone.
        assertEquals(4, cards.getChildCount());

        // pendingBasket finishes with the pending flag set.
        picked.findViewById(R.id.pendingBasket).performClick();
        await("the results", () -> shadowOf(picked).peekNextStartedActivity() != null);
        Results results = next(picked, Results.class);
        JsonObject sent = serverOrder(1002).getAsJsonObject("picked");
        assertTrue(sent.get("pending_basket").getAsBoolean());
        assertEquals("[\"1001-001\"]", sent.get("baskets").toString());
        // The unsealed product's code and the scanned product code both go as detached products.
        // Results counts them as 2, beside 1 basket.
        assertEquals("[\"7790001000057\",\"VTM750-2023-L45\"]", sent.get("detached_products").toString());
        assertEquals("PR-000201", sent.getAsJsonArray("items").get(0).getAsJsonObject().get("seal").getAsString());
        assertTrue(texts(results.getWindow().getDecorView()).contains("Canastas\n1\nProductos sueltos: \n2\n"));
    }

    @Test
    public void theBasketCameraTurnedWithTheScreenStillHandsItsCodeToIt() {
        ActivityController<Picked> screen = openPickedScreen(DALNETIA_HASH, 1, products -> { });
        // The camera fragment is opened before the recreate, so the fragment manager restores it
        // into the new Picked.
        screen.get().findViewById(R.id.picked_add_basket).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate();
        Picked picked = screen.get();
        // The restored fragment's barcode callback is called by reflection. The code must reach
        // the new Picked, and the fragment must close.
        ReflectionHelpers.callInstanceMethod(picked.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer), "onBarcodeResult",
                ReflectionHelpers.ClassParameter.from(String.class, "1001-001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, picked.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertTrue(texts(picked.findViewById(R.id.basketWrapper)).contains("1001-001"));
    }

    @Test
    public void eachOrderOfARoundGetsItsPackages() {
        // Position 2 is a round of orders 1003 and 1004. Picked first shows 1003's packages, each
        // at quantity 0.
        ActivityController<Picked> screen = openPickedScreen(ARUMA_HASH, 2, products -> { });
        assertTrue(texts(screen.get().getWindow().getDecorView()).contains("Empaques del pedido 1003\nBolsa chica\n0\n"));
        setPackageQuantity(screen.get(), 0, "1");
        // Finish on the first order moves on to 1004 within the same Picked instance.
        screen.get().findViewById(R.id.finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Picked second = screen.get();
        assertTrue(texts(second.getWindow().getDecorView()).contains("Empaques del pedido 1004\nBolsa chica\n0\n"));
        // With turned set, a recreated PackageActivity must still return the quantity 3.
        setPackageQuantity(second, 1, "3", true);

        Results results = finish(second);
        JsonObject round = server.state().getAsJsonArray("rounds").get(0).getAsJsonObject();
        // Each order gets its own package line: package 1 with quantity 1 for 1003, and package 2
        // with quantity 3 for 1004.
        assertEquals("[{\"id\":1,\"order_id\":1003,\"quantity\":1},{\"id\":2,\"order_id\":1004,\"quantity\":3}]",
                round.getAsJsonObject("picked").get("packages").toString());
        assertEquals("Empaque Bolsa chica\n1\nEmpaque Bolsa grande\n3\n", texts(results.findViewById(R.id.content_results_selected_packages)));
    }

    @Test
    public void labelsPrintOnTheChosenPrinterAndAFailureShowsItsDetails() {
        Picked picked = openPicked(JACKIE_HASH, 0, products -> { });
        // Two of the first package and one of the second.
        setPackageQuantity(picked, 0, "2");
        setPackageQuantity(picked, 1, "1");
        picked.findViewById(R.id.content_picked_print).performClick();
        Dialog printers = ShadowDialog.getLatestDialog();
        assertTrue(printers instanceof PrinterDialog);
        ((EditText) printers.findViewById(R.id.custom_dialog_edit_text)).setText("P7");
        printers.findViewById(R.id.custom_dialog_confirm).performClick();
        // Waits for both print requests and for the progress layer to close.
        await("the labels", () -> server.state().getAsJsonArray("prints").size() == 2
                && picked.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        List<String> labels = new ArrayList<>();
        for (JsonElement print : server.state().getAsJsonArray("prints")) {
            JsonObject params = print.getAsJsonObject().getAsJsonObject("params");
            // N_Etiq carries each package's count and Total_Etiq their sum: 2 + 1 gives 3. cBar is
            // the order code, and Sector the package name.
            labels.add(params.get("Printer").getAsString() + " " + params.get("cBar").getAsString() + " " + params.get("Sector").getAsString()
                    + " " + params.get("N_Etiq").getAsString() + " of " + params.get("Total_Etiq").getAsString());
        }
        // Sorted, since the two requests may arrive in either order.
        Collections.sort(labels);
        assertEquals("[P7 71001 Bolsa chica 2 of 3, P7 71001 Bolsa grande 1 of 3]", labels.toString());
        // The printer dialog is still the latest one, so no error dialog opened.
        assertTrue(ShadowDialog.getLatestDialog() == printers);

        // With the server stopped the print fails. The error dialog shows the label URL it tried,
        // under the server's address.
        server.stop();
        picked.findViewById(R.id.content_picked_print).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.custom_dialog_edit_text)).setText("P7");
        again.findViewById(R.id.custom_dialog_confirm).performClick();
        await("the print error", () -> ShadowDialog.getLatestDialog() instanceof PrintErrorDialog);
        String error = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(error, error.contains(server.url() + "/imprimeV2018/Default2.aspx?N_Etiq="));
    }

    @Test
    public void shippingLabelDownloadOpensTheLabelOrSaysItFailed() {
        Picked picked = openPicked(LA_VASCONIA_HASH, 0, products -> { });
        View download = picked.findViewById(R.id.content_picked_download_shipping_label);
        // As on a device, the external storage holds Android/data/<package>; FileProvider keeps the roots it
        // resolved once a process.
        ShadowEnvironment.setExternalStorageDirectory(picked.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // This client's order has a shipping label, so the button is enabled.
        assertTrue(download.isEnabled());

        download.performClick();
        assertEquals(picked.getString(R.string.shipping_label_download_started), ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = lastDownload(picked);
        // The request targets the server's shipping_label path for order 1001.
        assertEquals(server.url() + "/shipping_label/1001.pdf", shadowOf(request).getUri().toString());
        // Marking the request failed and broadcasting DOWNLOAD_COMPLETE with its id makes the
        // screen's receiver toast the open error.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        picked.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked.getString(R.string.open_shipping_label_file_error), ShadowToast.getTextOfLatestToast());

        download.performClick();
        DownloadManager.Request again = lastDownload(picked);
        // The downloaded file is named after the order code.
        assertEquals("etiqueta_71001.pdf", shadowOf(again).getTitle().toString());
        // On success the receiver opens the file with ACTION_VIEW, through the app's FileProvider
        // content URI.
        shadowOf(again).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        picked.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(again).getId()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(picked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.dalnetia.janis.pickingbeta.provider", viewer.getData().getScheme() + "://" + viewer.getData().getAuthority());
        assertTrue(viewer.getData().toString().endsWith("etiqueta_71001.pdf"));
    }

    @Test
    public void selfAuditApprovesTheProductsOfASeal() {
        Picked picked = openPicked(JANIS_HASH, 0, products -> {
            // Products 0 and 1 get seal PR-000301, and every later product gets PR-000302.
            for (int i = 0; i < products.size(); i++) products.get(i).setSeal(i < 2 ? "PR-000301" : "PR-000302");
        });
        picked.findViewById(R.id.startAudit).performClick();
        GridView seals = picked.findViewById(R.id.basketGrid);
        // Measuring and laying out the grid creates its children, so getChildAt(0) has a view to
        // click.
        seals.measure(0, 0);
        seals.layout(0, 0, 1000, 2000);
        assertTrue(texts(seals).startsWith("1.\nPR-000301\n3\n2.\nPR-000302\n6\n"));
        // Choosing the first seal shows the approve button. Approving marks only that seal's
        // products controlled.
        seals.performItemClick(seals.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, picked.findViewById(R.id.aproveAudit).getVisibility());
        picked.findViewById(R.id.aproveAudit).performClick();

        Results results = finish(picked);
        List<Boolean> controlled = new ArrayList<>();
        for (JsonElement item : serverOrder(1001).getAsJsonObject("picked").getAsJsonArray("items")) {
            controlled.add(item.getAsJsonObject().get("controlled").getAsBoolean());
        }
        // Five items: the two of PR-000301 are true, the three of PR-000302 are false.
        assertEquals("[true, true, false, false, false]", controlled.toString());
        // OK on Results leads back to Login.
        results.findViewById(R.id.button_okResults).performClick();
        next(results, Login.class);
    }

    @Test
    public void finishUploadsTheMissingProductPhotosBeforeTheOrder() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing_10011.jpg");
        // The file must exist before its path is added to the order.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Picked picked = openPicked(JUMBOAR_HASH, 0, products -> {
            // Skipping the first product and adding the photo's path to the order is what makes
            // finish upload it.
            products.get(0).setSkipped(true);
            DataHolder.getInstance().getOrder().addPathOfMissingProductPhoto(photo.getPath());
        });
        finish(picked);
        JsonObject file = server.state().getAsJsonArray("files").get(0).getAsJsonObject();
        // The server keeps the upload as a file record with the order id, the type photo and the
        // file name.
        assertEquals("1001 photo missing_10011.jpg", file.get("orderId").getAsString() + " " + file.get("fileType").getAsString() + " " + file.get("filename").getAsString());
        // The order then reads status 30, and the local photo has been deleted.
        assertEquals(30, serverOrder(1001).get("status").getAsInt());
        assertFalse(photo.exists());
    }

    @Test
    public void finishRejectedByTheServerShowsItsMessageThenTheLogoutChoice() {
        Picked picked = openPicked(ARUMA_HASH, 0, products -> { });
        // Picked shows the order code 71001 both as text and as a barcode image.
        assertEquals("71001", ((TextView) picked.findViewById(R.id.barcodeText)).getText().toString());
        assertTrue(((ImageView) picked.findViewById(R.id.barcodeImage)).getDrawable() != null);

        // The server's order is set to status 10, so it refuses the finish.
        serverOrder(1001).addProperty("status", 10);
        picked.findViewById(R.id.finish).performClick();
        // The server's code and message appear on screen, and the buttons come back.
        await("the server's message", () -> texts(picked.getWindow().getDecorView()).contains("15: El pedido 71001 no está en preparación"));
        assertEquals(View.VISIBLE, picked.findViewById(R.id.buttonsWrapper).getVisibility());
        // The logout overlay follows the message.
        await("the logout choice", () -> picked.getSupportFragmentManager().findFragmentByTag("overlayLogoutAfterPicking") != null);
    }
}

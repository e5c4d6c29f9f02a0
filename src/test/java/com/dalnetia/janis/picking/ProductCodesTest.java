/*
 * Loads product-code files into the database behind DatabaseProxy and checks look-ups through
 * ProductInfoHandler. Each test starts and ends with both singletons cleared by reflection, the
 * active client set and store "1" chosen. load() writes bytes to the store's local products file,
 * records their format under "pcpcd" and calls saveProductsOnDB; file() builds such bytes from
 * records. The tests cover a file downloaded from the stub server, Code128 records under the
 * "alpha" format, and a large EAN13 file followed by a smaller one that replaces it.
 */
package com.dalnetia.janis.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.persistance.DatabaseProxy;
import com.dalnetia.janis.picking.proto.Code128;
import com.dalnetia.janis.picking.proto.EAN13;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.ProductUtils;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.gson.JsonElement;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The product codes file: its protobuf records go into Room in the format the download named,
 * and the look-ups by code (weighable codes by their product part) and by name.
 */
public class ProductCodesTest extends JanisTest {
    private Context context;

    /** As when the app starts: no code format or database chosen yet (nor left for the next test). */
    @Before
    @After
    public void freshStart() {
        // Both static instance fields are nulled, so no instance built in another test is reused.
        ReflectionHelpers.setStaticField(ProductCodeWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(ProductInfoHandler.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        setUpClient();
        // Store "1" matches the store passed to getLocalProductsFile and getProductCodes.
        SharedPrefs.save(context, "store", "1");
    }

    /** Saves the downloaded file and its format as OrderSummary does, then loads it. */
    private void load(byte[] body, String format) throws IOException {
        SharedPrefs.save(context, "pcpcd", format);
        // The file is written before saveProductsOnDB reads it.
        Utils.inputStreamToFile(ProductUtils.getLocalProductsFile("1", "janis"), body, context);
        ProductUtils.saveProductsOnDB(context, "janis");
    }

    private static <T> byte[] file(ProtoAdapter<T> adapter, List<T> records) throws IOException {
        Buffer buffer = new Buffer();
        ProtoWriter writer = new ProtoWriter(buffer);
        // Each record is written as field 1 with its length, so the bytes read as one repeated
        // field; readByteArray then drains the buffer, and an empty list gives an empty array.
        for (T record : records) adapter.encodeWithTag(writer, 1, record);
        return buffer.readByteArray();
    }

    private DatabaseProxy database() {
        // The proxy is read from the handler's private field, so it is the database that handler
        // uses.
        return ReflectionHelpers.getField(ProductInfoHandler.getInstance(context), "databaseProxy");
    }

    private static List<String> codes(List<ProductInfo> found) {
        List<String> codes = new ArrayList<>();
        // Each result becomes "code name", so whole lists compare in one assertion.
        for (ProductInfo info : found) codes.add(info.code + " " + info.name);
        return codes;
    }

    @Test
    public void loadsTheStoreCodesAndLooksThemUp() throws Exception {
        Client client = Utils.getActiveClient(context);
        AtomicReference<Response> download = new AtomicReference<>();
        // The download goes through JanisApi using the client's API URL. onFailure does nothing,
        // so a failed download just leaves the reference empty.
        new JanisApi(context, (String) client.call("getAPIUrl"), "2001", client).getProductCodes("1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                download.set(response);
            }
        });
        await("the product codes", () -> download.get() != null);
        // The body is read in full, and the Content-Disposition header is saved as the format.
        load(download.get().body().bytes(), download.get().header("Content-Disposition"));

        int eans = 0;
        // Only 13-character codes across all server products are counted: the EAN table must hold
        // exactly that many, and the Code128 table none.
        for (JsonElement product : server.state().getAsJsonArray("products")) {
            for (JsonElement ean : product.getAsJsonObject().getAsJsonArray("ean")) eans += ean.getAsString().length() == 13 ? 1 : 0;
        }
        DatabaseProxy database = database();
        assertEquals(eans, database.getEANsSize());
        assertEquals(0, database.getCodes128Size());

        ProductInfoHandler handler = ProductInfoHandler.getInstance(context);
        ProductInfo milk = handler.get("7790001000019");
        assertEquals("7790001000019 Leche entera 1 L 1250.0 un", milk.code + " " + milk.name + " " + milk.price + " " + milk.mu);
        // A weighed cheese label: its weight digits are dropped to find the product.
        assertEquals("2012340000006 Queso tybo por kg", codes(List.of(handler.get("2012340004807"))).get(0));
        assertFalse(handler.contains("7790001999990"));
        assertNull(handler.get("2099990004807"));
        // The upper-case "LECHE" finds both milks, skimmed first.
        assertEquals(List.of("7790001000026 Leche descremada 1 L", "7790001000019 Leche entera 1 L"), codes(handler.find("LECHE")));
        // Searching by a full code puts that product first.
        assertEquals("7790001000019 Leche entera 1 L", codes(handler.find("7790001000019")).get(0));
    }

    @Test
    public void loadsCode128RecordsWhenTheFormatIsAlphanumeric() throws Exception {
        // Two Code128 records saved with the "alpha" format fill only the Code128 table.
        load(file(Code128.ADAPTER, List.of(new Code128("VTM750-2023-L45", 5200d, "un", "Vino tinto Malbec 750 ml"),
                new Code128("2012340000006000480000000", 9800d, "kg", "Queso tybo por kg"))), "alpha");

        DatabaseProxy database = database();
        assertEquals(2, database.getCodes128Size());
        assertEquals(0, database.getEANsSize());
        ProductInfoHandler handler = ProductInfoHandler.getInstance(context);
        assertEquals("Vino tinto Malbec 750 ml", handler.get("VTM750-2023-L45").name);
        assertEquals("kg", handler.get("2012340000006000480000000").mu);
        // A code one character off is not found, while the lower-case "malbec" finds the wine.
        assertFalse(handler.contains("VTM750-2023-L46"));
        assertEquals(List.of("VTM750-2023-L45 Vino tinto Malbec 750 ml"), codes(handler.find("malbec")));
    }

    @Test
    public void storesEveryBatchAndReplacesTheOldCodes() throws Exception {
        List<EAN13> records = new ArrayList<>();
        for (int i = 0; i < 2500; i++) {
            // i is zero-padded to nine digits after "779", giving 12 digits. The check digit makes
            // 13, and "1" is put in front before parsing as a long; for example, i = 5 gives
            // "779000000005" plus its check digit. The look-up later drops that leading 1 with
            // substring(1).
            String code = String.format("779%09d", i);
            records.add(new EAN13(Long.parseLong("1" + code + ProductUtils.controlCodeCalculator(code)), 100d + i, "un", "Producto " + i));
        }
        // "1" followed by "0012345678905": the leading 1 keeps the zeros of a code starting with
        // 0, and the code is found below as "0012345678905".
        records.add(new EAN13(10012345678905L, 10d, "un", "Con ceros"));
        load(file(EAN13.ADAPTER, records), "integer");

        DatabaseProxy database = database();
        // The 2500 generated records plus this one make 2501.
        assertEquals(2501, database.getEANsSize());
        ProductInfoHandler handler = ProductInfoHandler.getInstance(context);
        assertEquals("Producto 2499", handler.get(String.valueOf(records.get(2499).EAN).substring(1)).name);
        assertEquals("0012345678905", handler.get("0012345678905").code);

        // Loading a file holding only the first record leaves one row. The zero-led code is then
        // gone, as checked on the handler obtained before the reload.
        load(file(EAN13.ADAPTER, List.of(records.get(0))), "integer");
        assertEquals(1, database.getEANsSize());
        assertFalse(handler.contains("0012345678905"));
    }
}

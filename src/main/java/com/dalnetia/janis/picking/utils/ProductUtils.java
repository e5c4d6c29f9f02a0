package com.dalnetia.janis.picking.utils;

import android.content.Context;

import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.squareup.wire.ProtoReader;
import com.symbol.emdk.barcode.ScanDataCollection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okio.Okio;

/**
 * Product code helpers: the local file of downloaded product codes and its loading into the
 * database, EAN-13 check digits and UPC-A readings of EAN-13 codes.
 */
public class ProductUtils {

    private static final String PRODUCTS_FILE_PREFIX = "product_codes";

    private ProductUtils() {
    }

    /**
     * Name of the app-private file (see Context.openFileOutput) that holds the product codes
     * downloaded for a client and store.
     */
    public static String getLocalProductsFile(String store, String clientName) {
        return PRODUCTS_FILE_PREFIX + "-" + clientName + "-" + store;
    }

    /**
     * Replaces the stored product codes with those of the file downloaded for the client and the
     * saved store. The file is one protobuf message whose fields each hold one code record; the
     * saved "pcpcd" header value picks the record format (EAN-13 or Code 128) through
     * ProductCodeWrapper. Records are stored in batches.
     */
    public static void saveProductsOnDB(Context context, String clientName) {
        String store = SharedPrefs.getString(context, "store");
        ProductCodeWrapper productCodeWrapper = ProductCodeWrapper.getInstance(context);
        productCodeWrapper.clearData();
        try (InputStream inputStream = context.openFileInput(getLocalProductsFile(store, clientName))) {
            ProtoReader reader = new ProtoReader(Okio.buffer(Okio.source(inputStream)));
            ProductInfoHandler.getInstance(context).cleanProductCodes();
            long token = reader.beginMessage();
            while (reader.nextTag() != -1) {
                productCodeWrapper.decodeData(reader);
                if (productCodeWrapper.reachedBatchLimit()) {
                    productCodeWrapper.storeData(context);
                    productCodeWrapper.clearData();
                }
            }
            reader.endMessage(token);
            if (productCodeWrapper.hasDataToStore()) {
                productCodeWrapper.storeData(context);
            }
        } catch (IOException e) {
            Utils.log("ProductUtils.saveProductsOnDB Exception:" + e.getMessage());
        } finally {
            productCodeWrapper.clearData();
        }
    }

    /**
     * EAN/UPC check digit of the given digits: weights 3 and 1 alternate from the rightmost digit.
     */
    public static int controlCodeCalculator(String code) {
        int sum = 0;
        for (int i = code.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (code.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10;
    }

    /**
     * True for a 12-digit UPC-A code with a valid check digit, which is the EAN-13 code with a
     * leading 0 read as UPC-A.
     */
    public static boolean isEAN13InterpretedAsUPCA(String code) {
        return code != null && code.matches("^[0-9]{12}$")
                && controlCodeCalculator(code.substring(0, 11)) == code.charAt(11) - '0';
    }

    /**
     * True when the hardware scanner read the (last) code as UPC-A.
     */
    public static boolean isEAN13InterpretedAsUPCA(ScanDataCollection scanDataCollection, String code) {
        ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
        return !scanData.isEmpty()
                && scanData.get(scanData.size() - 1).getLabelType() == ScanDataCollection.LabelType.UPCA
                && isEAN13InterpretedAsUPCA(code);
    }

    /**
     * True when the camera decoder read the code as UPC-A.
     */
    public static boolean isEAN13InterpretedAsUPCA(BarcodeResult result, String code) {
        return result.getBarcodeFormat() == BarcodeFormat.UPC_A && isEAN13InterpretedAsUPCA(code);
    }

}

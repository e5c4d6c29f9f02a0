package com.dalnetia.janis.picking.utils;

import android.content.Context;

import com.dalnetia.janis.picking.persistance.DatabaseProxy;
import com.dalnetia.janis.picking.proto.Code128;
import com.dalnetia.janis.picking.proto.EAN13;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the locally stored product codes (EAN-13 and Code 128, kept in Room through
 * DatabaseProxy) and stores newly downloaded ones.
 *
 * An EAN-13 is stored as the number written with a leading 1 and then its 13 digits, so leading
 * zeros survive; ProductInfo drops that first digit again.
 */
public class ProductInfoHandler {

    private static final String EAN_PREFIX = "1";

    private static ProductInfoHandler instance;

    private final Context context;
    private final DatabaseProxy databaseProxy;

    private ProductInfoHandler(Context context) {
        this.context = context.getApplicationContext();
        this.databaseProxy = new DatabaseProxy(this.context);
    }

    public static synchronized ProductInfoHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ProductInfoHandler(context);
        }
        return instance;
    }

    /**
     * Looks the code up as stored. When it is not stored, the code is cleaned as the product code
     * format does for weighable codes (the weight or price part zeroed) and looked up again, so
     * the result may carry another code than the one asked for. Null when neither is stored.
     */
    public ProductInfo get(String code) {
        if (code == null) return null;
        ProductInfo productInfo = getStored(code);
        if (productInfo == null) {
            int barcodeOffset = (int) Utils.getActiveClient(context).call("getBarcodeOffset");
            String cleanCode = ProductCodeWrapper.getInstance(context).cleanProductCode(code, barcodeOffset);
            if (cleanCode != null && !cleanCode.equals(code)) {
                productInfo = getStored(cleanCode);
            }
        }
        return productInfo;
    }

    public boolean contains(String code) {
        return get(code) != null;
    }

    /**
     * Products whose code is the text, then those whose name contains it, EAN-13 before Code 128.
     */
    public List<ProductInfo> find(String text) {
        List<ProductInfo> results = new ArrayList<>();
        ProductInfo productInfo = getStored(text);
        if (productInfo != null) {
            results.add(productInfo);
        }
        for (EAN13 ean13 : databaseProxy.findEANsByName(text)) {
            results.add(new ProductInfo(ean13));
        }
        for (Code128 code128 : databaseProxy.findCodes128ByName(text)) {
            results.add(new ProductInfo(code128));
        }
        return results;
    }

    public void storeEan13List(List<EAN13> ean13List) {
        databaseProxy.insertEans(ean13List);
    }

    public void storeCode128List(List<Code128> code128List) {
        databaseProxy.insertCodes128(code128List);
    }

    public void cleanProductCodes() {
        databaseProxy.cleanProductCodes();
    }

    //----------------------------------------------------------------------------------------------

    private ProductInfo getStored(String code) {
        if (code.matches("^[0-9]{1,18}$")) {
            EAN13 ean13 = databaseProxy.getEan(Long.parseLong(EAN_PREFIX + code));
            if (ean13 != null) return new ProductInfo(ean13);
        }
        Code128 code128 = databaseProxy.getCode128(code);
        return code128 == null ? null : new ProductInfo(code128);
    }

}

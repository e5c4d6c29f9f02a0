/*
 * Defines the shared contract for decoding product code messages, buffering them for batch
 * storage, and building or reading codes with an embedded price or weight. It picks one concrete
 * implementation per process. getInstance reads the stored "pcpcd" preference once: "integer",
 * which is also the default when the preference is unset, gives Ean13Wrapper, and any other value
 * gives Code128Wrapper. Methods a subclass does not override show a "not supported" toast where a
 * context is available and return a neutral value.
 */
package com.dalnetia.janis.picking.proto;

import android.content.Context;
import android.widget.Toast;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.dalnetia.janis.picking.utils.Utils;
import com.squareup.wire.ProtoReader;

import java.io.IOException;
import java.util.List;

public abstract class ProductCodeWrapper {

    private static final String NON_NUMERICAL_CONTENT_DISPOSITION_HEADER = "alpha";
    private static final String NUMERICAL_CONTENT_DISPOSITION_HEADER = "integer";

    /**
     * Private and never reset in this class, so a later change to the preference is not seen by
     * getInstance.
     */
    private static ProductCodeWrapper instance;

    /**
     * reachedBatchLimit turns true once getList holds 2000 or more items, for example at the
     * 2000th decoded message.
     */
    private static final int BATCH_SIZE = 2000;

    public static final String PRODUCT_CODE_TYPE_NONE = "none";
    public static final String PRODUCT_CODE_TYPE_WEIGHT = "weight";
    public static final String PRODUCT_CODE_TYPE_FORCE_WEIGHT = "force_weight";
    public static final String PRODUCT_CODE_TYPE_PRICE = "price";
    public static final String PRODUCT_CODE_TYPE_FORCE_PRICE = "force_price";
    public static final String PRODUCT_CODE_TYPE_CODE_128 = "code128";
    public static final String PRODUCT_CODE_TYPE_CODE_128_WEIGHT = "code128_weight";
    public static final String PRODUCT_CODE_TYPE_PRICE_INT = "price_int";
    public static final String PRODUCT_CODE_TYPE_FORCE_PRICE_INT = "force_price_int";
    public static final String PRODUCT_CODE_TYPE_QUANTITY = "quantity";

    public static ProductCodeWrapper getInstance(Context context) {
        if (instance == null) {
            String productCodePresentationContentDisposition = SharedPrefs.getString(
                    context,
                    "pcpcd",
                    NUMERICAL_CONTENT_DISPOSITION_HEADER);
            instance = NUMERICAL_CONTENT_DISPOSITION_HEADER.equals(productCodePresentationContentDisposition) ?
                    new Ean13Wrapper(context) : new Code128Wrapper();
        }

        return instance;
    }
    
    //----------------------------------------------------------------------------------------------
    
    public abstract void decodeData(ProtoReader reader) throws IOException;

    protected abstract List<?> getList();

    public abstract void clearData();

    public abstract boolean hasDataToStore();

    public abstract void storeData(Context context);

    public Double getWeightFromProductCode(Context context, String code, Double price, Integer barcodeOffset, String productCodeType) {
        Toast.makeText(context, context.getString(R.string.code_generation_not_supported), Toast.LENGTH_SHORT).show();
        // This default returns 0, while Ean13Wrapper returns -1 for a type it does not handle, so
        // the two results mean different things.
        return 0d;
    }

    public String buildProductCode(Product product, Context context) {
        // Example: weight 1500.456 rounds to 1500.46, and a price of 10.0 gives 15.0046. That
        // rounds to 15.0, and times 100 is 1500. The strings passed on are "1500" for price and
        // "1500" for weight, so the price is in hundredths, rounded to the nearest whole number.
        Double weight = Utils.round(product.getWeight(), 2);
        double price = Utils.round((product.getPriceDouble() * weight) / 1000, 2) * 100d;
        // This dispatches to the subclass's four-argument overload; without an override, that
        // shows the toast and returns "".
        return buildProductCode(product, String.valueOf(Math.round(price)), String.valueOf(weight.intValue()), context);
    }
    
    public String buildProductCode(Product product, String price, String weightOrQuantity, Context context) {
        Toast.makeText(context, context.getString(R.string.code_generation_not_supported), Toast.LENGTH_SHORT).show();
        return "";
    }
    
    public String buildProductCode(String productCodeType, ProductInfo productInfo, String weightOrQuantity, Context context) {
        Toast.makeText(context, context.getString(R.string.code_generation_not_supported), Toast.LENGTH_SHORT).show();
        return "";
    }
    
    public String buildWeighableProductCode(Context context, String productCode, String priceOrWeight) {
        Toast.makeText(context, context.getString(R.string.code_generation_not_supported), Toast.LENGTH_SHORT).show();
        // Returns the input code unchanged rather than "", unlike the buildProductCode defaults.
        return productCode;
    }

    public boolean hasRightLength(String code) {
        // False by default, so a caller that checks length rejects every code for a subclass that
        // does not override this.
        return false;
    }

    public boolean reachedBatchLimit(){
        return getList().size() >= BATCH_SIZE;
    }

    public String cleanProductCode(String productCode, int barcodeOffset) {
        return productCode;
    }
    
}

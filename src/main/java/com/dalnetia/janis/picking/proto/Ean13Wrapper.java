/*
 * Buffers decoded EAN13 messages for batch storage, and builds, cleans and reads codes that carry
 * a price or weight after a fixed prefix. The constructor reads three client settings once:
 * whether any code length is accepted, how many decimals an embedded price has, and how long the
 * prefix is. The public buildProductCode overloads choose a source code and a price string. The
 * private overload then keeps the prefix and passes it, with the price or weight, to
 * buildWeighableProductCode, which pads with zeros and adds a check digit.
 */
package com.dalnetia.janis.picking.proto;

import android.content.Context;
import android.widget.Toast;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.ProductUtils;
import com.dalnetia.janis.picking.utils.Utils;
import com.squareup.wire.ProtoReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class Ean13Wrapper extends ProductCodeWrapper {

    /**
     * Filled by decodeData in arrival order. storeData passes the list on without emptying it, so
     * unless clearData runs in between, the next store passes the same items again.
     */
    private final List<EAN13> ean13List;

    /**
     * When true, hasRightLength accepts every code, null included, and buildProductCode takes the
     * product's main code instead of searching its code list.
     */
    private final boolean ignoreLengthValidationEnabled;
    private final int decimalsCountInCode;
    /**
     * Prefix length used by the private buildProductCode; cleanProductCode and
     * getWeightFromProductCode use their own offset argument instead.
     */
    private final int barcodeOffset;

    Ean13Wrapper(Context context) {
        ean13List = new ArrayList<>();
        Client client = Utils.getActiveClient(context);
        ignoreLengthValidationEnabled = (Boolean) client.call("isIgnoreLengthValidationEnabled");
        decimalsCountInCode = (int) client.call("getDecimalsCountInCode");
        barcodeOffset = (int) client.call("getBarcodeOffset");
    }

    @Override
    public void decodeData(ProtoReader reader) throws IOException {
        ean13List.add(EAN13.ADAPTER.decode(reader));
    }

    @Override
    public List<?> getList() {
        return ean13List;
    }

    @Override
    public void clearData() {
        ean13List.clear();
    }

    @Override
    public boolean hasDataToStore() {
        return !ean13List.isEmpty();
    }

    @Override
    public void storeData(Context context) {
        ProductInfoHandler.getInstance(context).storeEan13List(ean13List);
    }

    @Override
    public String cleanProductCode(String code, int barcodeOffset) {
        // Null codes and codes shorter than barcodeOffset come back unchanged, because substring
        // would throw on them.
        if (code == null || code.length() < barcodeOffset) {
            return code;
        }

        // The code keeps its first barcodeOffset digits, is zero-padded to 12 and gets a fresh
        // check digit. For example, "2001234567890" with 7 becomes "200123400000" plus its check
        // digit. When length validation is ignored, codes of any length are rewritten.
        if (hasRightLength(code)) {
            code = code.substring(0, barcodeOffset);
            code = StringUtils.rightPad(code, 12, '0');
            code += ProductUtils.controlCodeCalculator(code);
        }

        return code;
    }

    @Override
    public Double getWeightFromProductCode(Context context, String code, Double price,
                                           Integer barcodeOffset, String productCodeType) {
        // This drops the first barcodeOffset characters and the trailing check
        // digit. For example, "2001234012345" with 7 gives "01234". It throws if the code is
        // shorter than that.
        String text = code.substring(barcodeOffset, code.length() - 1);

        double result;
        // For "weight" the digits are the weight, so "01234" gives 1234.0. For "price_int" they
        // are a whole price divided by the unit price: "00150" at 10.0 gives 15.0, and times 1000
        // that is 15000.0. For "price" they first lose decimalsCountInCode decimals: with 2,
        // "01500" is 15.0, at 10.0 that is 1.5, and times 1000 it is 1500.0. Any other type gives
        // -1.
        switch (productCodeType) {
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_WEIGHT:
                result = Double.parseDouble(text);
                break;
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_PRICE_INT:
                result = Utils.round(Double.parseDouble(text) / price, 2) * 1000d;
                break;
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_PRICE:
                result = Utils.round((Double.parseDouble(text) / Math.pow(10, decimalsCountInCode)) / price, 2) * 1000d;
                break;
            default:
                result = -1;
        }

        return result;
    }

    @Override
    public String buildProductCode(Product product, String price, String weightOrQuantity, Context context) {
        // With validation on, the first 13-character code in the product's list is used; if none
        // qualifies, a toast is shown and "" is returned.
        String validCode;
        if (ignoreLengthValidationEnabled) {
            validCode = product.getCode();
        }
        else {
            int index = 0;
            validCode = null;
            while (index < product.getCodes().size() && validCode == null) {
                String code = product.getCodes().get(index);
                if (hasRightLength(code)) {
                    validCode = code;
                }
                index++;
            }

            if (validCode == null) {
                Toast.makeText(context, context.getString(R.string.code_generation_length_error), Toast.LENGTH_SHORT).show();
                return "";
            }
        }

        // The price arrives in hundredths, as the base class builds it. For "price_int" both
        // digits go, so "1500" becomes "15". Otherwise only the digits the code does not carry go:
        // with one decimal "1500" becomes "150", and with two it stays unchanged.
        int decimalsToEliminate = 2;
        String productCodeType = product.getProductCodeType();
        if (!ProductCodeWrapper.PRODUCT_CODE_TYPE_PRICE_INT.equals(productCodeType)) {
            decimalsToEliminate = 2 - decimalsCountInCode;
        }

        if (decimalsToEliminate != 0) {
            price = price.substring(0, price.length() - decimalsToEliminate);
        }

        return buildProductCode(validCode, productCodeType, price, weightOrQuantity, context);
    }

    @Override
    public String buildProductCode(String productCodeType, ProductInfo productInfo, String weightOrQuantity, Context context) {
        if (!hasRightLength(productInfo.code)) {
            Toast.makeText(context, context.getString(R.string.code_generation_length_error), Toast.LENGTH_SHORT).show();
            return "";
        }

        // Price 12.5 and weightOrQuantity "200" give 2500 / 10 = 250, so "250"; intValue drops any
        // fraction. Unlike the Product overload, no digits are trimmed here.
        String price = String.valueOf(Double.valueOf(productInfo.price * Double.parseDouble(weightOrQuantity) / 10).intValue());

        return buildProductCode(productInfo.code, productCodeType, price, weightOrQuantity, context);
    }

    @Override
    public String buildWeighableProductCode(Context context, String productCode, String priceOrWeight) {
        StringBuilder sbBuilder = new StringBuilder(productCode);
        // Zeros fill the gap so that prefix, zeros and value make 12 digits: "2001234" and "1500"
        // need one zero, giving "200123401500" before the check digit. If prefix and value already
        // exceed 12, nothing is added and the result is longer than 13.
        int zeroAmount = 12 - productCode.length() - priceOrWeight.length();
        for(int i = 0; i < zeroAmount; i++){
            sbBuilder.append("0");
        }
        sbBuilder.append(priceOrWeight);
        sbBuilder.append(ProductUtils.controlCodeCalculator(sbBuilder.toString()));
        return sbBuilder.toString();
    }

    @Override
    public boolean hasRightLength(String code) {
        // && binds tighter than ||, so the flag alone accepts any code, null included; otherwise
        // only non-null 13-character codes pass.
        return ignoreLengthValidationEnabled || code != null && code.length() == 13;
    }

    //----------------------------------------------------------------------------------------------

    private String buildProductCode(String code, String productCodeType, String price, String weightOrQuantity, Context context) {
        if (code.length() < barcodeOffset) {
            return code;
        }

        String beforeOffset = code.substring(0, barcodeOffset);
        // Weight types embed weightOrQuantity and price types embed the price. The
        // force_price_int, force_weight, none and quantity types, and any unknown type, give "",
        // so no code is built.
        switch (productCodeType) {
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_WEIGHT:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_CODE_128_WEIGHT:
                return buildWeighableProductCode(context, beforeOffset, weightOrQuantity);
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_PRICE:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_PRICE_INT:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_FORCE_PRICE:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_CODE_128:
                return buildWeighableProductCode(context, beforeOffset, price);
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_FORCE_PRICE_INT:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_FORCE_WEIGHT:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_NONE:
            case ProductCodeWrapper.PRODUCT_CODE_TYPE_QUANTITY:
            default:
                return "";
        }
    }
}

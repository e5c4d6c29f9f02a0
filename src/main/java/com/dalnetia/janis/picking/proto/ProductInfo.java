/*
 * Immutable holder of a product code with its optional price, mu and name. It can be built from a
 * bare code, from another holder with a new code, from a Code128 or EAN13 message, or from a code
 * and a price.
 */
package com.dalnetia.janis.picking.proto;

import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.Utils;

public class ProductInfo {

    public final String code;
    public final Double price;
    public final String mu;
    public final String name;

    public ProductInfo(String code) {
        this.code = code;
        this.price = null;
        this.mu = null;
        this.name = null;
    }

    public ProductInfo(String code, ProductInfo productInfo) {
        this.code = code;
        this.price = productInfo.price;
        this.mu = productInfo.mu;
        this.name = productInfo.name;
    }

    public ProductInfo(Code128 code128) {
        this.code = code128.code;
        this.price = code128.price;
        this.mu = code128.mu;
        this.name = code128.name;
    }

    public ProductInfo(EAN13 ean13) {
        // The first character of the EAN value's text form is dropped; an empty text would make
        // substring throw.
        this.code = String.valueOf(ean13.EAN).substring(1);
        this.price = ean13.price;
        this.mu = ean13.mu;
        this.name = ean13.name;
    }

    public ProductInfo(String code, double price) {
        this.code = code;
        this.price = price;
        this.mu = null;
        this.name = null;
    }

    public boolean isEmpty(){
        // The code is not checked, so a holder with only a code counts as empty.
        return Utils.isEmpty(name) && price == null && Utils.isEmpty(mu);
    }

    public boolean isWeighable() {
        return Product.isWeighable(mu);
    }
}

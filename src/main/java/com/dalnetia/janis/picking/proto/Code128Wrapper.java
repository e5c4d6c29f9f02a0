/*
 * Gathers Code128 messages, one decoded per decodeData call, into a list and exposes that same
 * list through getList. It hands the list to ProductInfoHandler for storage when it is not empty,
 * and clearData empties it for the next batch.
 */
package com.dalnetia.janis.picking.proto;

import android.content.Context;
import android.util.Log;

import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.squareup.wire.ProtoReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class Code128Wrapper extends ProductCodeWrapper {

    private final List<Code128> code128List = new ArrayList<>();

    @Override
    public void decodeData(ProtoReader reader) throws IOException {
        this.code128List.add(Code128.ADAPTER.decode(reader));
    }

    @Override
    public List getList() {
        return code128List;
    }

    @Override
    public void clearData() {
        code128List.clear();
    }

    @Override
    public boolean hasDataToStore() {
        return !code128List.isEmpty();
    }

    @Override
    public void storeData(Context context) {
        ProductInfoHandler.getInstance(context).storeCode128List(code128List);
    }

    @Override
    public String cleanProductCode(String productCode, int offset) {

        Log.d("Code128Wrapper", "Product code cleaning not defined for type Code128.");

        // Only logs and falls back to ProductCodeWrapper's cleaning, so Code 128 codes get no
        // type-specific handling.
        return super.cleanProductCode(productCode, offset);
    }

}

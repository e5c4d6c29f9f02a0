package com.dalnetia.janis.picking;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
import com.dalnetia.janis.picking.adapters.SubstituteItemAdapter;
import com.dalnetia.janis.picking.balance.BaseWeighableFragment;
import com.dalnetia.janis.picking.balance.WeighableDialog;
import com.dalnetia.janis.picking.balance.WeighablePackagesListFragment;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.FractionableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.LowBattery;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.PhotoCameraFragment;
import com.dalnetia.janis.picking.fragments.VirtualSubstitutesFragment;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Promotion;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.OnSwipeTouchListener;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picking extends BaseAudit implements
        ManualCode.OnFragmentInteractionListener,
        OverlayFragment.Listener,
        BasketsFragment.OnBasketInteractionListener,
        LowBattery.OnFragmentInteractionListener,
        VirtualSubstitutesFragment.Listener,
        BasePickingCameraFragment.PickingCameraFragmentListener,
        FreePickingAdapter.FreePickingAdapterListener,
        VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener,
        ProductSearchAdapter.Listener,
        BaseWeighableFragment.MainWeighableFragmentListener,
        WeighableDialog.OnManualWeightInputListener,
        WeighablePackagesListFragment.WeighableListFragmentListener,
        ProductWeightDialogFragment.ProductWeightDialogListener,
        WeighableWeightInputDialog.Listener,
        FractionableWeightInputDialog.Listener,
        QuantityInputDialogFragment.Listener,
        WarehouseInputDialog.Listener,
        ClientCallResultDialog.Listener,
        MotiveMissingProductDialog.Listener,
        PhotoCameraFragment.Listener {

    private java.lang.String SCANDIT_KEY;
    private Product currentProduct;
    private boolean pickingKit;
    private TextView totalItemsToPick;
    private SubstituteItemAdapter substituteAdapter;
    private ListView substituteList;
    private int weightThresholdPercentage;
    private BaseWeighableFragment weighableFragment;
    private boolean isWeightToleranceEnabled;
    private boolean isExternalCallEnabled;
    private View progressbarWrapper;
    private java.lang.String weighablesProductCodeType;
    private java.lang.String fractionablesProductCodeType;

    private void setOrderInfo() {
        // The label is bolded through HTML, with the value appended as plain text.
        java.lang.String orderInfoText = "<b>" + getResources().getString(R.string.numberShort) + "</b> "
                + order.getVtexId();

        ((TextView) findViewById(R.id.orderInfoId)).setText(Html.fromHtml(orderInfoText));

        LinearLayout totalPriceWrapper = (LinearLayout) findViewById(R.id.orderPriceWrapper);
        LinearLayout orderInfoShippingWrapper = findViewById(R.id.orderInfoShippingWrapper);

        boolean orderHasPickingRange = order.hasPickingRange();
        if (orderHasPickingRange) {
            java.lang.String pickingRangeText = "<b>" + getResources().getString(R.string.pickingRange) + "</b> "
                    + order.getPickingRange();

            ((TextView) findViewById(R.id.pickingRange))
                    .setText(Html.fromHtml(pickingRangeText));

            findViewById(R.id.pickingRangeWrapper).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pickingRangeWrapper).setVisibility(View.GONE);
        }

        View orderInfoTypeIcon = findViewById(R.id.order_info_type_icon);
        Utils.setBackground(orderInfoTypeIcon, ContextCompat.getDrawable(this, order.isRound() ? R.drawable.icn_round_dark : R.drawable.icn_order_dark));

        java.lang.String paymentText = order.getPaymentName();

        // The payment row hides for a null or empty name.
        if (paymentText != null && !paymentText.equals("")) {
            ((TextView) findViewById(R.id.order_info_payment)).setText(paymentText);
        } else {
            findViewById(R.id.order_info_payment_layout).setVisibility(View.GONE);
        }

        if (!order.isRound()) {
            // The cast is only reached for non-round orders, which carry shipping, price and
            // customer data.
            Order thisOrder = (Order) order;

            ((TextView) findViewById(R.id.orderInfoShipping))
                    .setText(thisOrder.getShipping());

            TextView totalPrice = (TextView) findViewById(R.id.totalPrice);
            java.lang.String delivery = thisOrder.getShipping();
            int deliveryDays = thisOrder.getShippingType();

            // -1 means no shipping type. With a picking range only the shipping row hides;
            // otherwise the whole delivery block hides.
            if (deliveryDays == -1) {
                if (orderHasPickingRange) {
                    orderInfoShippingWrapper.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.order_info_delivery_layout).setVisibility(View.GONE);
                }
            } else {
                orderInfoShippingWrapper.setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.orderInfoShipping))
                    .setText(!Utils.isEmpty(delivery) ? delivery : "");

            // The shipping icon is only set when a shipping type exists. Store and drive types are
            // checked before the truck fallback.
            if (deliveryDays != -1) {
                Drawable shippingIcon;
                if (thisOrder.hasStoreShippingType()) {
                    shippingIcon = ContextCompat.getDrawable(this, R.drawable.icn_store_circle);
                } else if (thisOrder.hasDriveShippingType()) {
                    shippingIcon = ContextCompat.getDrawable(this, R.drawable.icn_car_circle);
                } else {
                    shippingIcon = ContextCompat.getDrawable(this, R.drawable.icn_truck_circle);
                }

                Utils.setBackground(findViewById(R.id.orderInfoShippingIcon), shippingIcon);
            }

            java.lang.String totalPriceString = thisOrder.getTotalFormattedPrice();
            // The price row needs both the view and a non-empty formatted price.
            if (totalPrice != null && !Utils.isEmpty(totalPriceString)) {
                totalPriceWrapper.setVisibility(View.VISIBLE);
                totalPrice.setText(totalPriceString);
            } else {
                totalPriceWrapper.setVisibility(View.GONE);
            }

            if (thisOrder.hasCustomerName()) {
                ((TextView) findViewById(R.id.customerInfoName)).setText(thisOrder.getCustomerName());

                TextView customerInfoPhone = (TextView) findViewById(R.id.customerInfoPhone);
                customerInfoPhone.setText(thisOrder.getCustomerPhone());
                customerInfoPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCustomerPhonePressed(customerInfoPhone);
                    }
                });
            }

            // Without a customer name the whole customer block hides, even though the text views
            // were not filled.
            findViewById(R.id.orderInfoCustomerWrapper).setVisibility(!thisOrder.hasCustomerName() ? View.GONE : View.VISIBLE);
        } else {
            totalPriceWrapper.setVisibility(View.GONE);
            orderInfoShippingWrapper.setVisibility(View.GONE);
        }
    }

    private void onCustomerPhonePressed(TextView customerInfoPhone) {
        // With external calling enabled the backend places the call. Otherwise the dialer opens
        // with the number shown in the view.
        if (isExternalCallEnabled) sendClientCallRequest();
        else Utils.startPhoneCallIntent(this, customerInfoPhone.getText().toString()); // internal call
    }

    private void sendClientCallRequest() {
        progressbarWrapper.setVisibility(View.VISIBLE);
        // OkHttp runs these callbacks off the UI thread, so hiding the progress view goes through
        // runOnUiThread.
        api.sendClientCallRequest(order.getId(), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                showClientCallDialog(false);
                onEnd();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status counts as a failure for the dialog, the same as a network
                // error.
                boolean isSuccessful = response.isSuccessful();
                if (!isSuccessful) Log.d(Utils.LOG, "An error occurred when sending client call request: " + response.message());
                // Both outcomes show the result dialog. Only the flag differs.
                showClientCallDialog(isSuccessful);
                onEnd();
            }

            private void onEnd() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressbarWrapper.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void showClientCallDialog(boolean isSuccessful) {
        ClientCallResultDialog dialog = new ClientCallResultDialog();
        dialog.isSuccessful(isSuccessful);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "ExternalCallErrorDialog");
    }

    private TextView comments;
    private View drawerLayer;
    private RelativeLayout drawer, drawerWrapper;
    private ImageView commentIcon, servicesIcon, promotionsIcon, priorityIcon, preferencesIcon, warehouseIcon;
    private LinearLayout closeDrawer;
    private void setCommentsAndServicesUI() {
        drawerWrapper = (RelativeLayout) findViewById(R.id.drawerWrapper);
        comments = (TextView) findViewById(R.id.comments);
        drawerLayer = (View) findViewById(R.id.drawerLayer);
        commentIcon = (ImageView) findViewById(R.id.commentIcon);
        servicesIcon = (ImageView) findViewById(R.id.servicesIcon);
        promotionsIcon = (ImageView) findViewById(R.id.promotionsIcon);
        priorityIcon = (ImageView) findViewById(R.id.priorityIcon);
        preferencesIcon = (ImageView) findViewById(R.id.preferencesIcon);
        warehouseIcon = (ImageView) findViewById(R.id.warehouseIcon);
        drawer =  (RelativeLayout) findViewById(R.id.drawer);
        closeDrawer = (LinearLayout) findViewById(R.id.closeDrawer);
        // A tap or left swipe on the close handle dismisses the drawer. The wrapper below reacts
        // only to swipes.
        closeDrawer.setOnTouchListener(new OnSwipeTouchListener(Picking.this) {
            public void onSwipeLeft() {
                closeComments(null);
            }
            public void onClick() {
                closeComments(null);
            }
        });

        drawerWrapper.setOnTouchListener(new OnSwipeTouchListener(Picking.this) {
            public void onSwipeLeft() {
                closeComments(null);
            }
        });
    }

    private RelativeLayout drawerSubstitutes;
    private LinearLayout closeSubstitutesDrawer;
    private RelativeLayout substitutesWrapper;
    private View substitutesLayer;
    private void setSubstitutesUI() {
        substitutesWrapper = (RelativeLayout) findViewById(R.id.substitutesWrapper);
        substitutesLayer = (View) findViewById(R.id.substitutesLayer);
        drawerSubstitutes = (RelativeLayout) findViewById(R.id.drawerSubstitutes);
        closeSubstitutesDrawer = (LinearLayout) findViewById(R.id.closeSubstitutesDrawer);
        substituteList = (ListView) findViewById(R.id.substituteList);

        // Same gesture split as the comments drawer: the handle takes taps and swipes, the wrapper
        // only swipes.
        closeSubstitutesDrawer.setOnTouchListener(new OnSwipeTouchListener(Picking.this) {
            public void onSwipeLeft() {
                closeSubstitutes();
            }
            public void onClick() {
                closeSubstitutes();
            }
        });
        substitutesWrapper.setOnTouchListener(new OnSwipeTouchListener(Picking.this) {
            public void onSwipeLeft() {
                closeSubstitutes();
            }
        });

        // The list starts empty. Substitutes are filled in later per product.
        substituteAdapter = new SubstituteItemAdapter(this, new ArrayList<Product>());
        substituteList.setAdapter(substituteAdapter);
    }

    private void setSubstitutionCriteria() {
        Order thisOrder = getOrder();
        TextView substitutionText = (TextView) findViewById(R.id.substitutionText);

        // A substitution phone takes precedence over the substitution type name.
        if (currentProduct.hasSubstitutionPhone()) {
            substitutionText.setText(getResources().getString(R.string.phone) + " " + thisOrder.getSubstitutionPhone());
        } else {
            substitutionText.setText(currentProduct.getSubstitutionName());
        }

        // Substitution info is hidden while picking a kit and for fractionable products.
        boolean showSubstitutionWrapper = !pickingKit && (currentProduct != null) && !currentProduct.isFractionable();
        findViewById(R.id.substitutionWrapper).setVisibility(showSubstitutionWrapper ? View.VISIBLE : View.GONE);
    }

    private int timeCounter;

    private void setupTimer() {
        final TextView clock = (TextView) findViewById(R.id.clock);
        // The first tick comes after one second and shows 0. After that the counter advances once
        // per second on the UI thread.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        clock.setText(java.lang.String.valueOf(Utils.formatTime(timeCounter)));
                        timeCounter = timeCounter + 1;
                    }
                });
            }
        }, 1000, 1000);
    }

    private void setupData() {
        try {
            JSONObject jo = new JSONObject(DataHolder.getInstance().getMainData());
            JSONArray ja = jo.getJSONArray("items");

            SCANDIT_KEY = DataHolder.getInstance().getScanditKey();

            // The server value wins. Without it the default is 15 with tolerance enabled, else 0.
            weightThresholdPercentage = jo.optInt("weight_tolerance_percentage", isWeightToleranceEnabled ? 15 : 0);
            // The fragment may already exist with an old threshold, so it gets the new value here.
            if (weighableFragment != null) weighableFragment.setWeightThresholdPercentage(weightThresholdPercentage);

            JSONObject data = new JSONObject(DataHolder.getInstance().getData());
            JSONObject settings = data.optJSONObject("settings");
            // Without a settings object both code types keep their previous values, and that
            // weighable value is still saved below.
            if (settings != null) {
                weighablesProductCodeType = settings.optString("weighablesEanType", "none");
                fractionablesProductCodeType = settings.optString("fractionablesEanType", "none");
            }
            // Stored under "wpct" so the weighable code type is available outside this activity.
            SharedPrefs.save(this, "wpct", weighablesProductCodeType);

            // A JSONException on any item (missing name, ref_id, image_url or quantity) ends the
            // loop. Earlier items stay in productList, but the total count and partial pick are
            // never applied.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject = ja.getJSONObject(i);
                Log.d(Utils.LOG, "JSON: " + jsonObject.getString("name"));

                // Kit components and substitutes are parsed with the same rules as top-level
                // items.
                Product product = setProduct(jsonObject);
                JSONArray components = jsonObject.optJSONArray("components");

                if (components != null) {
                    ArrayList<Product> kitItems = new ArrayList<Product>();

                    for (int j = 0; j < components.length(); j++ ) {
                        JSONObject jsonKit = components.getJSONObject(j);
                        Log.d(Utils.LOG, "Kit ITEM");
                        Log.d(Utils.LOG, jsonKit.getString("name"));
                        Product kitProduct = setProduct(jsonKit);
                        kitItems.add(kitProduct);
                    }
                    // Only items with a "components" array become kits. An empty array still marks
                    // the item as a kit.
                    product.setKitItems(kitItems);
                    product.setKit(true);
                }

                JSONArray substitutes = jsonObject.optJSONArray("substitutes");

                if (substitutes != null) {
                    for (int j = 0; j < substitutes.length(); j++ ) {
                        JSONObject jsonSubstitute = substitutes.getJSONObject(j);
                        Product substituteProduct = setProduct(jsonSubstitute);
                        product.addSubstitute(substituteProduct);
                    }
                }

                productList.add(product);
            }

            totalItemsToPick.setText(java.lang.String.valueOf(productList.size()));
            JSONObject partialPick = jo.optJSONObject("pick_partial");
            setPartialOrder(partialPick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Product setProduct(JSONObject itemJO) throws JSONException {
        Product product = new Product();
        // Pre-picking rounds key items by "item_index" instead of "id". A missing or non-integer
        // key throws and aborts the rest of setupData.
        product.setId(itemJO.getInt(order.isPrePickingRound() ? "item_index" : "id"));
        product.setRefId(itemJO.getString("ref_id"));

        ArrayList<java.lang.String> codes;
        JSONArray jsonCodes = itemJO.optJSONArray("ean");
        // "ean" may be an array or a single value. In the single-value case the list always holds
        // exactly one entry.
        if (jsonCodes != null) {
            codes = Utils.JSONArrayToArrayList(jsonCodes);
        } else {
            codes = new ArrayList<>();
            codes.add(itemJO.optString("ean", ""));
        }
        product.setCodes(codes);

        product.setName(itemJO.getString("name"));
        product.setOrder(itemJO.optLong("order_id"));
        product.setImage(itemJO.getString("image_url"));
        product.setQuantity(itemJO.getInt("quantity"));
        product.setPriceDouble(itemJO.optDouble("unit_selling_price", 0));
        product.setListPriceDouble(itemJO.optDouble("list_price", 0));
        product.setPrice(itemJO.optString("price_pda", null));
        product.setListPrice(itemJO.optString("list_price_pda", null));
        product.setTotalPrice(itemJO.optString("total_price_pda", null));
        product.setWeighable(itemJO.optBoolean("weighable", false));
        product.setFractionable(itemJO.optBoolean("fractionable", false));
        product.setMeasurementUnit(itemJO.optString("measurement_unit", null));
        product.setUnitMultiplier(itemJO.optDouble("unit_multiplier", 0));
        product.setItemIndex(itemJO.optInt("item_index", -1));
        product.setComment(itemJO.optString("note", null));
        product.setBrand(itemJO.optString("brand_name", null));
        product.setX_position(itemJO.optString("x_position", "0"));
        product.setY_position(itemJO.optString("y_position", "0"));
        product.setZ_position(itemJO.optString("z_position", "0"));
        product.setOrderSeq(itemJO.optString("order_seq", ""));
        product.setCarrierDescription(itemJO.optString("carrier_description", "0"));
        product.setOfficeDate(itemJO.optString("shipping_date_format", ""));
        product.setShippingDate(itemJO.optString("shipping_estimate_date_str", ""));
        product.setClientFullName(itemJO.optString("customer_fullname", ""));

        // Weighable wins over fractionable. These fields must be filled from settings before any
        // setProduct call, so setupData reads settings ahead of the item loop.
        java.lang.String productCodeType = product.isWeighable()
                ? weighablesProductCodeType
                : product.isFractionable() ? fractionablesProductCodeType : "none";
        product.setProductCodeType(productCodeType);

        if (!order.isRound()) {
            // The prepicking flag is only read for non-round orders. Rounds keep the product
            // default.
            product.setPrePicking(itemJO.optBoolean("prepicking", false));
        }

        product.setSubstitutionName(itemJO.optString("substitute_type_name_str", null));
        product.setSubstitution(itemJO.optInt("substitute_type", -1));

        // A missing "stock" key leaves stock null. A present but non-numeric value becomes -1, so
        // null and -1 mean different things.
        product.setStock(itemJO.has("stock") ? Integer.valueOf(itemJO.optInt("stock", -1)) : null);
        product.setWeight(itemJO.optDouble("weight"));
        product.setPriority(itemJO.optBoolean("priority", false));
        product.setWarehouseId(itemJO.optString("warehouse_id"));
        product.setWarehouseName(itemJO.optString("warehouseName"));
        product.setLocationInWarehouse(itemJO.optString("locationInWarehouse"));
        product.setShouldBeHandled(itemJO.optBoolean("shouldBeHandled"));

        if (itemJO.has("services")) {
            JSONArray services = itemJO.optJSONArray("services");
            if (services != null) {
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.getJSONObject(i);
                    java.lang.String serviceName = service.optString("name", null);
                    // Services with a null or empty name are skipped.
                    if (!Utils.isEmpty(serviceName)) product.addService(serviceName);
                }
            }
        }

        // Only present and array-typed fields are read. Other types are ignored without error.
        if (itemJO.has("attachments")) {
            JSONArray attachments = itemJO.optJSONArray("attachments");
            if (attachments != null) {
                for (int i = 0; i < attachments.length(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);
                    JSONObject content = attachment.optJSONObject("content");
                    // Attachments without a content object are skipped. Each content key becomes a
                    // "key: value" entry.
                    if (content == null) continue;
                    Iterator<java.lang.String> keys = content.keys();

                    while (keys.hasNext()) {
                        java.lang.String currentKey = keys.next();
                        java.lang.String currentValue = content.getString(currentKey);
                        product.addAttachment(currentKey + ": " + currentValue);
                    }
                }
            }
        }

        if (itemJO.has("promotions")) {
            JSONArray promotions = itemJO.optJSONArray("promotions");
            if (promotions != null) {
                for (int i = 0; i < promotions.length(); i++) {
                    Promotion promotion = new Promotion();
                    JSONObject thisPromotion = promotions.getJSONObject(i);

                    promotion.setName(thisPromotion.optString("name", ""));
                    promotion.setValue(thisPromotion.optDouble("value", 0));
                    promotion.setFormattedValue(thisPromotion.optString("priceDiscountStr", ""));

                    boolean isPromotionPrime = thisPromotion.optBoolean("isPromotionPrime", false);
                    // Each promotion overwrites the prime flag, so the last promotion in the array
                    // decides it.
                    product.setPrime(isPromotionPrime);

                    product.addPromotion(promotion);
                }
            }
        }

        return product;
    }

    /**
     * When no id matches, this returns the last product checked, or null for an empty list.
     */
    private static Product findByItemId(LinkedList<Product> sourcelist, int itemId) {
        Product product = null;
        for (int i = 0; i < sourcelist.size(); i++) {
            product = sourcelist.get(i);
            if (product.getId() == itemId) {
                return product;
            }
        }
        return product;
    }

    /**
     * A missing id yields 0, the same as a match at the first position.
     */
    private static int findItemPosById(LinkedList<Product> sourcelist, int itemId) {
        int pos = 0;
        for (int i = 0; i < sourcelist.size(); i++) {
            Product product = sourcelist.get(i);
            if (product.getId() == itemId) {
                return i;
            }
        }
        return pos;
    }

    /**
     * Matches on item index, not id. A missing index yields 0, the same as the first position.
     */
    public static int getItemPosByItemIndex(LinkedList<Product> sourcelist, int itemIndex) {
        int pos = 0;
        for (int i = 0; i < sourcelist.size(); i++) {
            Product product = sourcelist.get(i);
            if (product.getItemIndex() == itemIndex) {
                return i;
            }
        }
        return pos;
    }

    /**
     * Integer so that null can mean every product is picked or skipped.
     */
    private Integer getFirstNotPickedIndex() {
        for (int i = 0; i < productList.size(); i++) {
            Product product = productList.get(i);
            if (!product.isPicked(true) && !product.isSkipped(true)) {
                return i;
            }
        }
        return null;
    }
}

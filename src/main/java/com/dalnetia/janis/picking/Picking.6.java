package com.dalnetia.janis.picking;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.KitAdapter;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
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
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.DataSync;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picking extends BaseAudit  implements ManualCode.OnFragmentInteractionListener, OverlayFragment.Listener,
        BasketsFragment.OnBasketInteractionListener, LowBattery.OnFragmentInteractionListener, VirtualSubstitutesFragment.Listener,
        BasePickingCameraFragment.PickingCameraFragmentListener, FreePickingAdapter.FreePickingAdapterListener,
        VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener, ProductSearchAdapter.Listener,
        BaseWeighableFragment.MainWeighableFragmentListener, WeighableDialog.OnManualWeightInputListener,
        WeighablePackagesListFragment.WeighableListFragmentListener, ProductWeightDialogFragment.ProductWeightDialogListener,
        WeighableWeightInputDialog.Listener, FractionableWeightInputDialog.Listener, QuantityInputDialogFragment.Listener,
        WarehouseInputDialog.Listener, ClientCallResultDialog.Listener, MotiveMissingProductDialog.Listener,
        PhotoCameraFragment.Listener {
    private Integer currentItem;
    private int timeCounter;
    private java.lang.String lastSeal;
    private boolean startPicked = false;
    private ListView kitList;
    private ArrayList<Product> kitProductList;
    private KitAdapter kitAdapter;
    private int kitQuantity;
    private boolean pickingKit = false;
    private int currentKitItem;
    private int currentKitQuantity;
    private boolean returningKit = false;
    private int currentKitReturn;
    private Product currentProduct;
    private TextView kitTotalItemsToPick;

    /**
     * Restores progress from the last partial pick saved for this order. Nothing is restored for a
     * pre-picking round or when no partial pick exists.
     */
    private void setPartialOrder(JSONObject partial){
        JSONObject partialRound = DataSync.get().getLastPartialPick(partial, order.getId());
        if (!order.isPrePickingRound() && partialRound!=null){
            try {
                JSONObject partialOrder = partialRound.getJSONObject("order");
                JSONArray items = partialOrder.getJSONArray("items");

                // Fill current order current state
                for(int i=0; i<items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    int productId = item.optInt("id", -1);
                    Product product = findByItemId(productList, item.getInt("id"));
                    // An item is applied only when it resolves to a product with the same id.
                    // Unmatched items are skipped and leave no trace.
                    if (product!=null && product.getId() == productId) {
                        java.lang.String _seal = item.optString("seal", null);

                        Utils.log("Product: " + product.getName() + " Picked: " + item.getInt("quantity_picked") + "isPicked: " + item.optBoolean("picked", false));

                        product.setPicked(item.optBoolean("picked", false));
                        product.setSkipped(item.optBoolean("skipped", false));
                        product.setPending(item.optBoolean("pending", false));
                        product.setControlled(item.optBoolean("controlled", false));
                        product.setPickedQuantity(item.getInt("quantity_picked"));
                        product.setPickedCodes(Utils.JSONArrayToArrayList(item.optJSONArray("pickedEans")));

                        // Weight codes come from the substitute when there is one
                        product.setPickedWeights(Utils.JSONArrayToArrayList(item.has("substitute") ?
                                item.getJSONObject("substitute").optJSONArray("weightEans") :
                                item.optJSONArray("weightEans")));

                        // An empty seal keeps the product's current seal. lastSeal ends up holding
                        // the seal of the last item, in list order, that had one.
                        if(!Utils.isEmpty(_seal)){
                            product.setSeal(_seal);
                            lastSeal = _seal;
                        }
                        product.setIgnoreSeal(item.optBoolean("sealIgnored", false));

                        // Basket
                        if(order.isRound()){
                            product.setBasket(((Round) order).getBasketByCode(item.optString("basket", null)));
                        }

                        // freePicked takes precedence over a plain substitute. It still needs a
                        // "substitute" object, and without one the JSON error ends the whole
                        // restore.
                        if (item.has("freePicked")){
                            JSONObject substituteJO = item.getJSONObject("substitute");
                            ArrayList<java.lang.String> eans = Utils.JSONArrayToArrayList(substituteJO.optJSONArray("pickedEans"));
                            ArrayList<java.lang.String> longCodes = Utils.JSONArrayToArrayList(substituteJO.optJSONArray("code128"));
                            product.setFreePickingItems(eans, longCodes, this, !isWeighableFreePickingMode());
                            product.setSubstituted(true);
                        }
                        else if (item.has("substitute")){
                            JSONObject substitute = item.getJSONObject("substitute");
                            // A candidate stays skipped. Its picked EANs become virtual
                            // substitutes, one unit per occurrence.
                            if (item.has("isCandidate") && item.getBoolean("isCandidate")) {
                                // Candidate
                                product.setSkipped(true);
                                List<java.lang.String> eanArrayList = Utils.JSONArrayToArrayList(substitute.optJSONArray("pickedEans"));
                                ArrayList<java.lang.String> code128ArrayList = Utils.JSONArrayToArrayList(substitute.optJSONArray("code128"));
                                // Same-EAN scans are merged by quantity. Example: pickedEans [A,
                                // A, B] and code128 [X] give A with quantity 2 and long code X,
                                // and B with quantity 1 and no long code.
                                for (int j = 0; j < eanArrayList.size(); j++) {
                                    java.lang.String code = "";
                                    // Long codes pair with EANs by position. When code128 is
                                    // shorter, the later EANs get no long code.
                                    if (!code128ArrayList.isEmpty() && code128ArrayList.size() > j) {
                                        code = code128ArrayList.get(j);
                                    }
                                    java.lang.String substitutedProductCode = eanArrayList.get(j);
                                    Product vs = product.getVirtualSubstitute(substitutedProductCode);
                                    if (vs == null) {
                                        Product virtualSubstitute = new Product();
                                        virtualSubstitute.setCodes(substitutedProductCode);
                                        virtualSubstitute.setQuantity(1);
                                        if (!Utils.isEmpty(code))
                                            virtualSubstitute.addLongCode(code, false);
                                        product.addVirtualSubstitute(virtualSubstitute);
                                    } else {
                                        vs.setQuantity(vs.getQuantity() + 1);
                                        if (!Utils.isEmpty(code))
                                            vs.addLongCode(code, false);
                                    }
                                }
                            } else {
                                // Regular substitute
                                product.setSubstituted(true);
                                product.setSubstitutedCode(substitute.optString("ean", null));
                                // "quantity" is required here, unlike the optional fields around
                                // it. A missing value throws and stops the restore.
                                product.setSubstitutedQuantity(substitute.getInt("quantity"));
                                ArrayList<java.lang.String> longCodes = Utils.JSONArrayToArrayList(substitute.optJSONArray("code128"));
                                for (java.lang.String longCode : longCodes) {
                                    product.addSubstituteLongCode(longCode);
                                }
                                product.setSubstitutePickedCodes(Utils.JSONArrayToArrayList(substitute.optJSONArray("pickedEans")));
                            }
                        }
                    }
                }
                // Recomputed after all items are applied, so picking resumes at the first product
                // still to pick.
                currentItem = getFirstNotPickedIndex();
                Log.d(Utils.LOG,"Items: "+productList.size());
                Log.d(Utils.LOG,"Partial: "+items.length());
                Log.d(Utils.LOG,"Current: "+ currentItem);
                //fill remaining order data
                if (!order.isRound())
                    order.setBaskets(Utils.JSONArrayToArrayList(partialOrder.optJSONArray("baskets")));

                order.setDetachedProducts(Utils.JSONArrayToArrayList(partialOrder.optJSONArray("detached_products")));
                DataHolder.getInstance().setOrder(order);
                // Read last, so a missing elapsed time leaves timeCounter unchanged even though
                // product state is already restored.
                timeCounter = partialOrder.getInt("time_elapsed_picking");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps productList order and includes every product that is picked or skipped.
     */
    private LinkedList<Product> getPartialProducts(){
        LinkedList<Product> partialProductList = new LinkedList<>();
        for(int i = 0; i < productList.size(); i++){
            Product p =  productList.get(i);
            if(p.isPicked(true) || p.isSkipped(true)) partialProductList.add(p);
        }
        return partialProductList;
    }

    private void drawKit(Product p){
        View kitLayout = (View)findViewById(R.id.kitLayout);
        kitLayout.setVisibility(View.VISIBLE);
        kitQuantity = p.getQuantity();
        kitProductList = p.getKitItems();
        // The adapter is invalidated after its data changes so the kit list rebuilds rather than
        // reusing stale rows.
        kitAdapter.updateProducts(p.getKitItems());
        kitAdapter.setKitQuantity(kitQuantity);
        kitAdapter.notifyDataSetInvalidated();
        kitList.invalidate();
        ((TextView)findViewById(R.id.kitItems)).setText(Integer.toString(kitProductList.size()));
        ((TextView)findViewById(R.id.kitQuantity)).setText("x"+kitQuantity);
        kitTotalItemsToPick.setText(java.lang.String.valueOf(kitProductList.size()));
    }

    /**
     * Starts the kit walkthrough from its first item.
     */
    public void startKit(View v){
        pickingKit = true;
        currentKitItem = 0;
        setProductDetailUi(true);
    }

    /**
     * Advances the kit and return state machines before drawing. Nothing at all is drawn while
     * startPicked is set.
     */
    private void setProductDetailUi(final boolean nextProduct) {
        if (startPicked) {
            Utils.log("Draw product - Start picked!");
            return;
        } else {
            if (pickingKit) {
                // Passing the last kit item completes the kit, and the parent product is marked
                // picked with the quantity gathered.
                if (currentKitItem == kitProductList.size()) {
                    pickingKit = false;
                    Product p = productList.get(currentItem);
                    p.setPickedQuantity(currentKitQuantity);
                    p.setPicked(true);
                    Log.d(Utils.LOG,"Kit Item Quantity II: " + p.getName() + " Quantity: " + currentKitQuantity);
                    checkKitReturn();
                    // When a return follows, currentItem is not advanced here. The return flow
                    // advances it once the last return product is done.
                    if (!returningKit) {
                        currentItem++;
                    }
                }
            }

            if (returningKit) {
                // Incremented before the lookup, so each call moves to the next return product.
                currentKitReturn++;
                currentProduct = getReturnCurrentProduct();
                // Null means the return is finished. The parent is saved as picked before moving
                // to the next item.
                if (currentProduct == null) {
                    Product p = productList.get(currentItem);
                    p.setPickedQuantity(currentKitQuantity);
                    p.setPicked(true);
                    Log.d(Utils.LOG,"Kit Item Quantity: " + p.getName() + " Quantity: " + currentKitQuantity);
                    savePickingStatus();
                    currentItem++;
                }
            }

            // Runs on every path except startPicked, including right after currentItem has been
            // advanced.
            drawProduct(nextProduct, true);
        }
    }

}

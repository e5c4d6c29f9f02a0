/*
 * Base activity for auditing picked products against the baskets (round orders) or seals (single
 * orders) they were placed in. openAudit rebuilds the basket grid from productList and sets each
 * basket's status and counters. Tapping a cell stores its code in auditCurrentBasket and opens
 * that basket's product list, where substitutes and free-picked scans appear as separate rows.
 * aproveAudit marks those products controlled and refreshes the grid. setBasketAuditView must run
 * before openAudit, because it creates basketAuditAdapter.
 */
package com.dalnetia.janis.picking;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalnetia.janis.picking.adapters.BasketAuditAdapter;
import com.dalnetia.janis.picking.adapters.ProductListAdapter;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.DetachedBasket;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.models.Seal;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.MonoPickingInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BaseAudit extends BaseActivity {
    /**
     * Products of the current order; the audit grid, the per-basket lists and the main product
     * list are all built by walking this list in order.
     */
    public LinkedList<Product> productList = new LinkedList<>();
    BasketAuditAdapter basketAuditAdapter;
    ProductListAdapter productListAdapter;
    BaseOrder order;
    /**
     * Starts false; while false, the approve button stays hidden in every basket product list.
     */
    private boolean showAproveAudit = false;
    /**
     * Code of the last tapped grid cell, written by the grid click listener and read by
     * aproveAudit; it is null until the first tap, so aproveAudit needs a prior tap.
     */
    java.lang.String auditCurrentBasket = null;

    /**
     * Empty hook; the main list's click listener passes it an index into productList, not the row
     * position shown on screen.
     */
    public void productListClicked(int position) {
    }

    public void openProductList() {}

    public void setShowAproveAudit(boolean showApprove) {
        this.showAproveAudit = showApprove;
    }

    /**
     * For the detached basket, every seal-ignored product that is picked or skipped becomes
     * controlled, and its status is left for the AUDITED check in getAuditBaskets/getAuditSeals.
     * For any other code, products whose basket or seal matches become controlled and that basket
     * is set AUDITED. The grid is then rebuilt with startAudit true and no fade.
     */
    public void aproveAudit(){
        for ( Product product: productList ){
            // Round products are matched by their basket; single-order products by the seal that
            // getAuditSeals attached to them.
            Basket basket = order.isRound() ? product.getBasket() : product.getAuditSeal();
            if (auditCurrentBasket.equals(DetachedBasket.CODE) && product.isSealIgnored() && (product.isPicked(true) || product.isSkipped(true))) {
                product.setControlled(true);
            }
            else if(basket != null && basket.getCode().equals(auditCurrentBasket)){
                product.setControlled(true);
                basket.setStatus(Basket.AUDITED);
            }
        }
        closeAuditProductList(null);
        openAudit(true,false);
    }
    
    /**
     * Only products that are picked and not skipped are considered. A product becomes one or more
     * display rows, and a row is kept only if the product belongs to basketCode. For the detached
     * code, that means the product is seal-ignored; otherwise it is not seal-ignored and its
     * basket or seal has that code. If no rows result, nothing is opened and the views keep their
     * previous content.
     */
    public void setAuditProductList(java.lang.String basketCode, int basketPosition){
        boolean isDetachedBasket = basketCode.equals(DetachedBasket.CODE);

        // For a single order this stays null until a matching product supplies its seal; the
        // approve button check below depends on it.
        Basket basket = null;
        if(order.isRound()){
            Round round = (Round)order;
            basket = round.getBasketByCode(basketCode);
        }
        LinkedList<Product> basketProductList = new LinkedList<>();
        for (Product product: productList ){
            if (!product.isSkipped(true) && product.isPicked(true)) {
                ArrayList<Product> substitutedList = new ArrayList<>();
                Product substitutedProduct = null;
                // Free-picked codes win; substitute-picked codes are used only when the product
                // has no free-picked items.
                ArrayList<java.lang.String> freePickedCodes = product.hasFreePickedItems() ? product.getFreePickedCodes() : product.getSubstitutePickedCodes();
                if(!freePickedCodes.isEmpty()){
                    // Group free-picked codes by product, counting repeated scans
                    HashMap<java.lang.String,Product> freePickedMap = new HashMap<java.lang.String, Product>();
                    for( java.lang.String freePicked : freePickedCodes ){
                        // Scanned codes that the product catalogue does not resolve are dropped
                        // and produce no row.
                        ProductInfo freePickedProduct = ProductInfoHandler.getInstance(this).get(freePicked);
                        if (freePickedProduct == null) {
                            continue;
                        }
                        // Grouping uses the catalogue code, so two scanned strings that resolve to
                        // one product share a row. Example: scans A, A, B give row A with view
                        // quantity 2 and row B with 1.
                        if(freePickedMap.containsKey(freePickedProduct.code)){
                            Product freePickedMapProduct = freePickedMap.get(freePickedProduct.code);
                            int viewQuantity = freePickedMapProduct.getViewQuantity();
                            freePickedMapProduct.setViewQuantity(viewQuantity + 1);
                        }
                        else
                            freePickedMap.put(freePickedProduct.code, buildSubstitutedProductByCode(freePickedProduct, product, 1));
                    }
                    // Rows come out in HashMap iteration order, not scan order.
                    for ( Product mapProduct: freePickedMap.values()  )
                        substitutedList.add(mapProduct);
                }else {
                    // When a substituted product has no substituted code or an unknown one, both
                    // substitutedProduct and substitutedList stay empty and the product gets no
                    // row.
                    if (!product.isSubstituted())
                        substitutedProduct = product;
                    else {
                        java.lang.String substitutedCode = product.getSubstitutedCode();
                        if (substitutedCode != null) {
                            ProductInfo substitutedProductInfo = ProductInfoHandler.getInstance(this).get(substitutedCode);
                            if (substitutedProductInfo != null)
                                substitutedProduct = buildSubstitutedProductByCode(substitutedProductInfo, product, null);
                        }
                    }
                }
                Basket productBasket = order.isRound() ? product.getBasket() : product.getAuditSeal();
                if ( (isDetachedBasket && product.isSealIgnored() )|| ( !isDetachedBasket && !product.isSealIgnored() && productBasket != null && productBasket.getCode().equals(basketCode) )){
                    if (substitutedProduct != null){
                        basketProductList.add(substitutedProduct);
                    }
                    else if(!substitutedList.isEmpty()){
                        for ( Product listProduct : substitutedList ) basketProductList.add(listProduct);
                    }
                    // The basket of the last matching product is what the approve button check
                    // reads.
                    basket = productBasket;
                }
            }
        }
        if(basketProductList.isEmpty())
            return;
        ProductListAdapter auditProductListAdapter = new ProductListAdapter(this, basketProductList, order.isRound(), order);
        auditProductListAdapter.setFilterPicked(false);
        ListView list = (ListView) findViewById(R.id.auditProductList);
        // The code and 1-based position headers are filled only for real baskets; the detached
        // basket uses its own header instead.
        if(!isDetachedBasket){
            ((TextView) findViewById(R.id.auditProductListBasketCode)).setText(basketCode);
            ((TextView) findViewById(R.id.auditProductListBasketPos)).setText(basketPosition + ".");
        }

        // The approve button is shown only when approval was enabled and the basket is either
        // detached or a found basket that is not AUDIT_DISABLED.
        findViewById(R.id.aproveAudit).setVisibility( ((basket != null && basket.getStatus() != Basket.AUDIT_DISABLED ) || isDetachedBasket ) && showAproveAudit ? View.VISIBLE : View.GONE);
        findViewById(R.id.auditDetachedHeader).setVisibility(isDetachedBasket ? View.VISIBLE : View.GONE);
        findViewById(R.id.auditBasketHeader).setVisibility(isDetachedBasket ? View.GONE : View.VISIBLE);
        list.setAdapter(auditProductListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes basketProductList, the rows built here, not productList.
                auditProductListClicked(basketProductList, position);
            }
        });
        Utils.fadeIn(findViewById(R.id.auditProductListWrapper), 300);
    }

    public void auditProductListClicked(LinkedList<Product> basketProductList, int position) {
    }

    /**
     * Builds a display row that keeps the source product's id, order, priority, quantity, basket
     * and free-picking items, but takes its name, codes and refId from the catalogue entry. A null
     * substitutedQuantity copies the product's own substituted quantity into both quantity fields.
     * Free-picked groups pass 1, and later scans raise only the view quantity.
     */
    public Product buildSubstitutedProductByCode(ProductInfo productInfo, Product product, Integer substitutedQuantity) {
        Product substitutedProduct = new Product();
        substitutedProduct.setId(product.getId());
        substitutedProduct.setName(productInfo.name);
        substitutedProduct.setOrder(product.getOrder());
        substitutedProduct.setPriority(product.isPriority());
        substitutedProduct.setCodes(productInfo.code);
        substitutedProduct.setQuantity(product.getQuantity());
        substitutedProduct.setSubstitutedQuantity( substitutedQuantity == null ? product.getSubstitutedQuantity() : substitutedQuantity );
        substitutedProduct.setViewQuantity( substitutedQuantity == null ? product.getSubstitutedQuantity() : substitutedQuantity );
        substitutedProduct.setSubstituted(true);
        substitutedProduct.setBasket(product.getBasket());
        substitutedProduct.setRefId(productInfo.code);
        substitutedProduct.setFreePickingItems(product.getFreePickingItems());
        return substitutedProduct;
    }

    /**
     * Same as the two-argument form, with the fade-in animation enabled.
     */
    public void openAudit(boolean startAudit){
        openAudit(startAudit, true);
    }

    public void openAudit(boolean startAudit, boolean animate){
        // Single orders are audited by seal, rounds by basket; startAudit is passed on so those
        // builders can mark baskets as pending.
        ArrayList<Basket> basketList = !order.isRound() ? getAuditSeals(startAudit) : getAuditBaskets(startAudit);
        basketAuditAdapter.updateBaskets(basketList);
        basketAuditAdapter.notifyDataSetChanged();
        if(animate)
            Utils.fadeIn(findViewById(R.id.basketAudit), 300);
    }
    
    /**
     * Copies the order's basket list so that appending a new detached basket does not change the
     * order. The Basket objects themselves are shared, so the status and counter changes made here
     * persist.
     */
    public ArrayList<Basket> getAuditBaskets(boolean startAudit){
        ArrayList<Basket> baskets = new ArrayList<>();
        for (Basket basket: order.getBaskets()){
            baskets.add(basket);
        }
        boolean hasDetachedItems = false;
        DetachedBasket detachedBasket = null;
        for (int i = 0; i < baskets.size(); i++) {
            Basket basket = baskets.get(i);
            basket.resetProductCount();
            if  ( basket instanceof  DetachedBasket) {
                detachedBasket = (DetachedBasket) basket;
            } else if (!(basket instanceof  DetachedBasket)) {
                // Any failure while resolving the position is ignored, and the basket keeps its
                // previous orderPos.
                try {
                    Round round = (Round)order;
                    basket.setOrderPos(round.getBasketPositionByOrder(basket.getOrder().getId()));
                } catch (Exception e) {}          
            }
        }

        int detachedControlledProductCount = 0;
        for (Product product : productList) {
            Basket productBasket = product.getBasket();
            // The basket assigned to the product's order, which can differ from productBasket, the
            // basket the product was actually put in.
            Basket basketOrder = ((Round) this.order).getBasketByOrder(product.getOrder());
            Utils.log( "Basket: " + (productBasket != null ? productBasket.getCode() : "-") + " " + (basketOrder != null ? basketOrder.getCode() : "-") );
            // If the order already holds a detached basket it is reused, and hasDetachedItems
            // stays false, so the append and AUDITED check after the loop are skipped for it.
            if(product.isSealIgnored()){
                if(detachedBasket == null) {
                    hasDetachedItems = true;
                    detachedBasket = new DetachedBasket();
                }
                if( product.isControlled() )
                    detachedControlledProductCount++;
                // Set on every call with startAudit, even after approval; the check after the loop
                // may then change it to AUDITED.
                if( startAudit ){
                    detachedBasket.setStatus(Basket.PENDING_AUDIT);
                }
            }
                
            else if( product.isPicked(true) || product.isSkipped(true) || productBasket != null ){
                // A basket not yet AUDITED becomes pending either when an audit is starting, or
                // when it is not the basket of the product's order. Example: a product of order X
                // placed in B2 while X's basket is B1 makes B2 pending even without startAudit.
                if( productBasket != null && productBasket.getStatus() != Basket.AUDITED && (basketOrder == null || !productBasket.getCode().equals(basketOrder.getCode()) || startAudit) )
                    productBasket.setStatus(Basket.PENDING_AUDIT);
            }
            else {
                // A product that is neither picked, skipped nor placed disables auditing of its
                // order's basket, which hides the approve button for it.
                if (basketOrder != null)
                    basketOrder.setStatus(Basket.AUDIT_DISABLED);
            }
            // Counters are updated only for products whose order has a basket.
            if(basketOrder != null) {
                if (detachedBasket != null && product.isSealIgnored()) {
                    detachedBasket.increaseTotalProducts(1);
                    // The detached basket counts each product as 1 toward the total but adds the
                    // real picked quantity to the picked count.
                    detachedBasket.increasePickedProducts(product.getRealQuantityPicked());
                } else if( productBasket != null ){
                    if(product.isPicked(true)) productBasket.increasePickedProducts(product.getRealQuantityPicked());
                } else if( product.isPicked(true) )
                    basketOrder.increasePickedProducts(product.getRealQuantityPicked());
            }
        }
        if(  hasDetachedItems && detachedBasket != null){
            // The controlled count includes every seal-ignored product, but the total includes
            // only those whose order has a basket, so the two can differ. Example: 3 controlled
            // out of a total of 3 marks it AUDITED.
            if( detachedControlledProductCount == detachedBasket.getTotalProducts() ){
                detachedBasket.setStatus(Basket.AUDITED);
            }
            baskets.add(detachedBasket);
        }
        return baskets;
    }

    /**
     * Creates one seal per distinct seal number, in first-seen order. A seal already attached to
     * the first product with that number is reused, so its status survives rebuilds. Products
     * without a seal number get a null audit seal.
     */
    public ArrayList<Basket> getAuditSeals(boolean startAudit){
        ArrayList<Basket> sealList = new ArrayList<>();
        HashMap<java.lang.String,Seal> sealHashMap = new HashMap<>();
        boolean hasDetachedItems = false;
        int detachedControlledProductCount = 0;
        DetachedBasket detachedBasket = null;
        for (Product product : productList) {
            java.lang.String sealNumber = product.getSeal();
            Seal sealProduct = sealHashMap.get(sealNumber);
            if(sealNumber != null && sealProduct == null){
                sealProduct = product.getAuditSeal();
                if(sealProduct == null){
                    sealProduct = new Seal(sealNumber);
                }
                // Counters are reset once per seal per call, before any product adds to them.
                sealProduct.resetProductCount();
                sealHashMap.put(sealNumber,sealProduct);
                sealList.add(sealProduct);
            }
            product.setAuditSeal(sealProduct);
            if(product.isSealIgnored()){
                if(detachedBasket == null) {
                    hasDetachedItems = true;
                    detachedBasket = new DetachedBasket();
                    detachedBasket.resetProductCount();
                }
                if( product.isControlled() )
                    detachedControlledProductCount++;
                if( startAudit ){
                    detachedBasket.setStatus(Basket.PENDING_AUDIT);
                }
            }
            else if( product.isPicked(true) || product.isSkipped(true) || sealProduct != null ){
                // Unlike round baskets, a seal becomes pending only when an audit is starting and
                // it is not already AUDITED.
                if( sealProduct != null && sealProduct.getStatus() != Basket.AUDITED && startAudit  )
                    sealProduct.setStatus(Basket.PENDING_AUDIT);
            }
            // Here every seal-ignored product counts toward the detached total, so the AUDITED
            // check compares against all of them.
            if(detachedBasket != null && product.isSealIgnored()){
                detachedBasket.increaseTotalProducts(1);
                detachedBasket.increasePickedProducts(product.getRealQuantityPicked());
            } else if( sealProduct != null ){
                if(product.isPicked(true))  sealProduct.increasePickedProducts(product.getRealQuantityPicked());
            }
        }
        // The detached basket is recreated on each call, so its AUDITED status comes only from the
        // controlled count.
        if(  hasDetachedItems && detachedBasket != null){
            if( detachedControlledProductCount == detachedBasket.getTotalProducts() ){
                detachedBasket.setStatus(Basket.AUDITED);
            }
            sealList.add(detachedBasket);
        }
        return sealList;
    }

    /**
     * The adapter starts with the order's baskets and is later refilled by openAudit. A tap reads
     * the basket code from the cell's TAG_ITEM tag and passes position + 1 as the 1-based label.
     */
    public void setBasketAuditView(){
        basketAuditAdapter = new BasketAuditAdapter(this, order.getBaskets());
        GridView gridView = (GridView)findViewById(R.id.basketGrid);
        gridView.setAdapter(basketAuditAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                auditCurrentBasket = view.getTag(R.id.TAG_ITEM).toString();
                setAuditProductList(auditCurrentBasket, position + 1);
            }
        });
        // The same bold label is shown in both the grid header and the audit product list header.
        java.lang.String roundNumber = "<b>" + getResources().getString(R.string.numberShort) + "</b> " + order.getVtexId();
        ((TextView) findViewById(R.id.auditRoundNumber)).setText(Html.fromHtml(roundNumber));
        ((TextView) findViewById(R.id.auditProductListorderInfoId)).setText(Html.fromHtml(roundNumber));
    }
    /**
     * Reports whether the grid was visible before the fade-out, so a caller can tell whether this
     * call closed an open audit.
     */
    public boolean closeAuditView(){
        LinearLayout  basketWrapper = (LinearLayout) findViewById(R.id.basketAudit);
        RelativeLayout productListWrapper = (RelativeLayout) findViewById(R.id.auditProductListWrapper);
        boolean auditIsOpen = basketWrapper.getVisibility() == View.VISIBLE;
        Utils.fadeOut(productListWrapper, 300);
        Utils.fadeOut(basketWrapper, 300);
        return auditIsOpen;
    }



    public void setProductListView(){
        productListAdapter = new ProductListAdapter(this, productList, order.isRound(), order);
        ListView productListView = (ListView) findViewById(R.id.productList);
        productListView.setAdapter(productListAdapter);
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter can filter rows, so the shown position is mapped back to the index
                // in productList.
                productListClicked(productListAdapter.getUnfilteredPosition(position));
            }
        });

        MonoPickingInfo monoPickingInfo =  findViewById(R.id.product_list_mono_picking_info);
        TextView pickingType = findViewById(R.id.product_list_picking_type);

        // The round header shows order count, item count (productList size) and sector; the
        // start-audit button appears only when the order allows self-audit.
        if(order.isRound()){
            ((TextView) findViewById(R.id.roundOrders)).setText(((Round)order).getTotalOrders()+"");
            ((TextView) findViewById(R.id.orderItems)).setText(productList.size() + "");
            ((TextView) findViewById(R.id.pickingGroup)).setText(((Round)order).getSector() + "");
            if(pickingType != null)
                pickingType.setText(R.string.multi_picking);
            findViewById(R.id.startAudit).setVisibility(order.hasSelfAudit() ? View.VISIBLE : View.GONE);
            findViewById(R.id.productListRoundInfo).setVisibility(View.VISIBLE);
            if(monoPickingInfo != null)
                monoPickingInfo.setVisibility(View.GONE);
        } else {
            if(pickingType != null)
                pickingType.setText(R.string.mono_picking);
            findViewById(R.id.productListRoundInfo).setVisibility(View.GONE);
            if(monoPickingInfo != null) {
                monoPickingInfo.setVisibility(View.VISIBLE);
                monoPickingInfo.fillInfo(productList);
            }
        }

        // The order total block stays only for single orders whose picked-total check passes, and
        // there it replaces the mono-picking info; rounds always hide it.
        if (!order.isRound() && ((Order)order).checkPickedTotalAmount()){
            if (monoPickingInfo != null)
                monoPickingInfo.setVisibility(View.GONE);
        } else
            findViewById(R.id.productListOrderTotalWrapper).setVisibility(View.GONE);

        Utils.setBackground(
                findViewById(R.id.productListOrderIcon),
                ContextCompat.getDrawable(
                        this,
                        order.isRound() ?
                                R.drawable.icn_multipicking_circle_color :
                                R.drawable.icn_order_dark
                )
        );
        java.lang.String roundNumber = "<b>" + getResources().getString(R.string.numberShort) + "</b> " + order.getVtexId();
        ((TextView) findViewById(R.id.productListorderInfoId)).setText(Html.fromHtml(roundNumber));

    }
    /**
     * Returns whether the list was visible before fading, and brings the floating buttons back.
     */
    public boolean closeProductList(){
        RelativeLayout productListWrapper = (RelativeLayout) findViewById(R.id.productListWrapper);
        boolean productListIsOpen = productListWrapper.getVisibility() == View.VISIBLE;
        Utils.fadeOut(productListWrapper, 300);
        Utils.fadeIn(findViewById(R.id.fabWrapper), 300);
        return productListIsOpen;
    }

    /**
     * The View argument is ignored; this closes the product list and the audit view together.
     */
    public void closeProductList(View view){
        closeProductList();
        closeAuditView();
    }

    public void closeAuditProductList(View view){
        Utils.fadeOut(findViewById(R.id.auditProductListWrapper), 300);
    }


    /**
     * Plays tone constant 93 on the alarm stream at volume 100 for 200 ms. The generator is
     * released 250 ms later, after the tone ends, so the tone is not cut short. The no-argument
     * Handler needs a Looper on the calling thread.
     */
    protected void playScanningTone() {
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        tone.startTone(93, 200);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tone.release();
            }
        }, 250);
    }
}

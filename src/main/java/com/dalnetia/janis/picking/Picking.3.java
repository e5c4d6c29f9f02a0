package com.dalnetia.janis.picking;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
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
import com.dalnetia.janis.picking.interfaces.Callback;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import okhttp3.Call;
import okhttp3.Response;

public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener, OverlayFragment.Listener,
        BasketsFragment.OnBasketInteractionListener, LowBattery.OnFragmentInteractionListener,
        VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener,
        FreePickingAdapter.FreePickingAdapterListener, VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener,
        ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener,
        WeighableDialog.OnManualWeightInputListener, WeighablePackagesListFragment.WeighableListFragmentListener,
        ProductWeightDialogFragment.ProductWeightDialogListener, WeighableWeightInputDialog.Listener,
        FractionableWeightInputDialog.Listener, QuantityInputDialogFragment.Listener, WarehouseInputDialog.Listener,
        ClientCallResultDialog.Listener, MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {

    private boolean isCustomSubstituteQuantityEnabled;
    private boolean isAddWeightOfScannedWeighableProductsEnabled;
    private boolean isHideMarkProductAsMissingEnabled;
    private boolean isConfirmSkipEnabled;
    private boolean isSkipPostponeAlertEnabled;
    private boolean isScannedCodeWeightThresholdValidationEnabled;
    private int weightThresholdPercentage;
    private boolean isMotiveAndPhotoOfMissingProductEnabled;
    private boolean isScannedFractionableCodeWeightThresholdValidationEnabled;
    private boolean isForceManualWeightInputEnabled;
    private boolean isHidePendingEnabled;

    private java.lang.String lastScannedCode, tmpRawProductLongCode, tmpWeightFromLongCode;
    private java.lang.String lastSeal;
    /**
     * currentFractionable is 1-based and currentKitItem indexes the kit's items.
     */
    private int currentKitItem, currentFractionable;
    private boolean returningKit;
    private boolean pickingKit;
    private boolean startPicked;
    private Integer currentItem;
    /**
     * One-shot position override consumed by nextProduct.
     */
    private Integer lastPosition;
    private Product currentProduct;
    private int timeCounter;
    private View overlaySubstituteView;
    private View weightInputButtonView;
    private View overlayQuantityView;
    private BasePickingCameraFragment pickingCameraFragment;
    private FractionableWeightInputDialog fractionableWeightInputDialog;
    private boolean isNotifyMultipleQuantityEnabled;
    private boolean isNotifyItemCommentEnabled;
    private boolean isNotifyItemServiceEnabled;
    private boolean isWeighsFractionablesEnabled;

    private int barcodeOffset;

    /**
     * Synchronized with a non-null guard, so repeated scans open at most one dialog while the
     * field is set.
     */
    private synchronized void openFractionableWeightInputDialog(java.lang.String code, boolean isSubstituting) {
        if(fractionableWeightInputDialog != null) return;
        fractionableWeightInputDialog = new FractionableWeightInputDialog();
        fractionableWeightInputDialog.setListener(this);
        fractionableWeightInputDialog.setOrderedWeight(currentProduct.getWeight());
        fractionableWeightInputDialog.setMeasurementUnit(currentProduct.getMeasurementUnit());
        fractionableWeightInputDialog.setWeightThresholdPercentage(weightThresholdPercentage);
        fractionableWeightInputDialog.setOrderedQuantity(currentProduct.getQuantity());
        fractionableWeightInputDialog.setPickedProductCode(code);
        fractionableWeightInputDialog.setIsSubstituting(isSubstituting);
        fractionableWeightInputDialog.show(getSupportFragmentManager(), null);
    }

    private void showWarehouseInputDialog(Product product) {
        WarehouseInputDialog warehouseInputDialog = new WarehouseInputDialog();
        warehouseInputDialog.setWarehouseNames(getString(R.string.warehouseNameSpinnerHint), DataHolder.getInstance().getWarehouseNames());
        warehouseInputDialog.setListener(this);
        warehouseInputDialog.setProduct(product);
        warehouseInputDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * True only for pre-picking rounds with known warehouse names, when some picked product lacks
     * a warehouse name or location. The loop stops at the first such product.
     */
    private boolean warehouseInputIsRequired() {
        if (!order.isPrePickingRound() ||
                DataHolder.getInstance().getWarehouseNames().isEmpty()) {
            return false;
        }

        boolean anyProductHasNotWarehouseData = false;
        for (int i = 0; i < productList.size() && !anyProductHasNotWarehouseData; i++) {
            Product product = productList.get(i);
            if (!product.isPicked(true)) continue;
            anyProductHasNotWarehouseData = Utils.isEmpty(product.getSelectedWarehouseName()) ||
                    Utils.isEmpty(product.getSelectedLocationInWarehouse());
        }

        return anyProductHasNotWarehouseData;
    }

    /**
     * Same test as warehouseInputIsRequired. Returns the first matching picked product, or null.
     */
    private Product getPickedProductWithoutWarehouseData() {
        Product productWithoutWarehouseData = null;
        for (int i = 0; i < productList.size() && productWithoutWarehouseData == null; i++) {
            Product product = productList.get(i);
            if (!product.isPicked(true)) continue;
            productWithoutWarehouseData = Utils.isEmpty(product.getSelectedWarehouseName()) ||
                    Utils.isEmpty(product.getSelectedLocationInWarehouse())
                    ? product
                    : null;
        }

        return productWithoutWarehouseData;
    }

    /**
     * Marks the current product picked with no confirmation overlay.
     */
    private void nextProduct() {
        nextProduct(false, true, null);
    }

    /**
     * Order matters. A confirmation overlay returns before any state changes, and confirmQuantity
     * re-enters through nextProduct() without the check. Basket validation also returns early,
     * before quantity and status are saved, but after setPicked.
     */
    private void nextProduct(boolean checkConfirm, boolean isPicked, Warning warning) {

        if(checkConfirm && checkConfirm(warning)) return;

        currentProduct.setPicked(isPicked);
        // Cleared so a later scan never reuses this product's long-code weight, which substitute()
        // reads.
        tmpWeightFromLongCode = null;
        tmpRawProductLongCode = null;

        // Round orders may require the basket to be validated before moving on.
        if(order.isRound() &&
                ((Round) order).shouldValidateBasket(client) &&
                !currentProduct.isSealIgnored() &&
                !currentProduct.isBasketValidated() &&
                (isPicked || currentProduct.isSubstituted() || currentProduct.hasFreePickedItems())) {
            showValidateBasket();
            return;
        }

        // Assign basket for round order.
        if(order.isRound() && !currentProduct.hasBasket() && !currentProduct.isSealIgnored() && !currentProduct.isSkipped(true)) {
            currentProduct.setBasket(((Round) order).getBasketByOrder(currentProduct.getOrder()));
        }

        // Skipped products and kit returns keep their picked quantity. Weighables take the ordered
        // quantity. Others take it from the first long code when picked, with -1 meaning none,
        // which falls back to the spinner.
        if(!returningKit && !currentProduct.isSkipped(true)) {
            int quantity;
            if(currentProduct.isWeighable()) {
                quantity = currentProduct.getQuantity();
            } else {
                // obtain quantity from long code
                if(!currentProduct.getLongCodesList().isEmpty() && isPicked) {
                    quantity = (Integer) client.call("getQuantityFromLongCode", currentProduct.getLongCodesList().get(0));
                } else {
                    quantity = -1;
                }
                if(quantity == -1) {
                    quantity = getSelectedQuantityFromSpinner();
                }
            }
            currentProduct.setPickedQuantity(quantity);
        }

        // Saved before advancing so the partial order includes this product.
        savePickingStatus();

        // A null or out-of-range currentItem means every item has been visited.
        if(currentItem == null || currentItem > productList.size() - 1) {
            Log.d(Utils.LOG, "Start Picked I: ");
            startPicked();
        } else {
            if(pickingKit) {
                currentKitItem++;
            } else if(returningKit) {
                Log.d(Utils.LOG,"Return Kit Product: " + currentProduct.getName() +
                        " Picked: " + (currentProduct.getPickedQuantity() - currentProduct.getQuantityToReturn())
                );
                currentProduct.setPickedQuantity(
                        currentProduct.getPickedQuantity() - currentProduct.getQuantityToReturn());
                currentProduct.setQuantityToReturn(0);
                currentProduct.setReturned(true);
            } else {
                // Jumps to the first unpicked item, not necessarily the next index.
                currentItem = getFirstNotPickedIndex();
            }
            // lastPosition overrides the computed position and is cleared, so it applies once.
            if (lastPosition != null) {
                currentItem = lastPosition;
                lastPosition = null;
            }
            setProductDetailUi(true);
        }
    }

    /**
     * Returns false when already at the first item. At kit item 0 it leaves kit mode and steps the
     * main list instead. A null currentItem, past the end, restarts from the last index.
     */
    private boolean prevProduct() {
        Log.d(Utils.LOG, "Current: " + currentItem);
        returningKit = false;
        if(pickingKit && currentKitItem == 0)
            pickingKit = false;

        if(currentItem == null)
            currentItem = productList.size() - 1;

        if(currentItem > 0 || (pickingKit && currentKitItem > 0)) {
            if(pickingKit) {
                currentKitItem--;
            } else {
                currentItem--;
            }
            setProductDetailUi(true);

            return true;
        }

        return false;
    }


    /**
     * Increments Fractionable and updates current picked TextView.
     * Also recreates quantity spinner adapter to match the new fractionable picked.
     * @return true when there are no more fractionables left to pick
     */
    private boolean nextFractionable() {
        // currentFractionable is the 1-based unit now being picked, so picked and substituted
        // quantities record currentFractionable - 1 finished units. Returns true once it passes
        // the spinner selection; substitute() only moves on to the next product then.
        if(++currentFractionable <= getSelectedQuantityFromSpinner()) {
            TextView currentPicked = findViewById(R.id.fractionableCurrentPicked);
            currentPicked.setText(currentFractionable + "");
            currentProduct.setPickedQuantity(currentFractionable - 1);
            currentProduct.setSubstitutedQuantity(currentFractionable - 1);
            final int selected = getSelectedQuantityFromSpinner();
            final int pending = currentProduct.getQuantity() - currentFractionable;
            // The spinner is rebuilt with values from the ordered quantity down to
            // currentFractionable - 1. Example: quantity 5 and currentFractionable 2 give pending
            // 3 and 5 options: 5,4,3,2,1. With currentFractionable 3 the options are 5,4,3,2.
            final Integer[] options = new Integer[pending + 2];

            // Both bounds allow exactly pending + 2 steps, so every slot of options is filled.
            for(int i = 0, select = currentFractionable - 2; i < options.length && select < pending + currentFractionable; i++, select++) {
                options[i] = pending + 1 - i + currentFractionable - 1;
            }

            setQuantityAdapter(options, selected);

        } else {
            return true;
        }

        return false;
    }

    /**
     * Gathers every applicable notice into one bulleted HTML list. Returns true, with the overlay
     * shown, when any applies, so the caller stops. The multiple-quantity notice is for plain unit
     * products only, with ordered and selected quantity both above 1.
     */
    private boolean checkConfirm(Warning warning) {
        java.lang.String message = "";
        if(isNotifyMultipleQuantityEnabled && !currentProduct.isWeighable() && !currentProduct.isFractionable() && !currentProduct.hasFreePickedItems() && !currentProduct.hasVirtualSubstitutes()) {
            if(currentProduct.getQuantity() > 1 && getSelectedQuantityFromSpinner() > 1) {
                // During a kit return, the count shown is the quantity to return.
                int selectedQuantity = returningKit ? currentProduct.getQuantityToReturn() : getSelectedQuantityFromSpinner();
                java.lang.String multipleQuantityMessage = getResources().getText(R.string.multipleQuantityMessage).toString().replace("{{x}}", Integer.toString(selectedQuantity));
                message += "<font color='#00BFA5'>&#149; </font> " + multipleQuantityMessage + "<br />";
            }
        }
        if (isNotifyItemCommentEnabled && currentProduct.hasComment()) {
            java.lang.String itemComment = getResources().getText(R.string.confirmItemComment).toString();
            message += "<font color='#00BFA5'>&#149; </font> " + itemComment + "<br />";
        }
        if (isNotifyItemServiceEnabled && currentProduct.hasServices()) {
            java.lang.String itemService = getResources().getText(R.string.confirmItemService).toString();
            message += "<font color='#00BFA5'>&#149; </font> " + itemService + "<br />";
        }
        if(warning != null) {
            message += "<font color='#00BFA5'>&#149; </font> " + warning.getMessage() + "<br />";
        }
        if(!Utils.isEmpty(message)) {
            ((TextView) findViewById(R.id.overlayQuantityText)).setText(Html.fromHtml(message));
            overlayQuantityView.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Returns whether the overlay was visible, so callers know if the action was used up by
     * closing it.
     */
    private boolean dismissOverlay(int id) {
        RelativeLayout overlay = findViewById(id);
        int overlayVisibility = overlay.getVisibility();
        overlay.setVisibility(View.GONE);
        return overlayVisibility == View.VISIBLE;
    }

    /**
     * Synchronized, and a no-op once the overlay is gone, so a double tap can't advance twice. In
     * landscape, a weighable with no picked codes is skipped rather than picked.
     */
    public synchronized void confirmQuantity(View view) {
        if (overlayQuantityView.getVisibility() == View.GONE) {
            return;
        }

        closeQuantityOverlay(view);

        if (Utils.isLandscapeMode(this) &&
                currentProduct.isWeighable() &&
                currentProduct.getPickedCodes().isEmpty()) {
            skip();
        } else {
            nextProduct();
        }
    }

    private void confirmSeal() {
        currentProduct.setSeal(lastSeal);
        startPicked(false);
    }

    /**
     * Priority: an open camera is only released. Then the postpone alert, the skip confirmation,
     * the postpone confirmation, and finally an immediate skip.
     */
    public void skip(View view) {
        if (pickingCameraFragment != null && pickingCameraFragment.isShowing()) {
            releaseSinglePickingCamera();
        } else if(isHideMarkProductAsMissingEnabled) {
            showPostponeAlert();
        } else {
            if(isConfirmSkipEnabled) {
                OverlayFragment of = OverlayFragment.newInstance(getResources().getString(R.string.notice),
                        getResources().getString(R.string.skip_confirm), null, "icn_alert",
                        getResources().getString(R.string.yes), getResources().getString(R.string.no),
                        8);
                if(!isHidePendingEnabled) {
                    of.setMid(getResources().getString(R.string.pendingProduct));
                }
                showOverlay(of, "overlaySkip");
            } else if(isSkipPostponeAlertEnabled) {
                OverlayFragment of = OverlayFragment.newInstance(getResources().getString(R.string.notice),
                        getResources().getString(R.string.skip_confirm), null, "icn_alert",
                        getResources().getString(R.string.yes), getResources().getString(R.string.no),
                        12);
                of.setMid(getResources().getString(R.string.postpone));
                showOverlay(of, "overlaySkipPostpone");
            } else {
                skip();
            }
        }
    }

    /**
     * At kit item 0 the whole kit product is reset and kit mode ends. Otherwise the kit return is
     * checked.
     */
    private void skip() {
        findViewById(R.id.overlayError).setVisibility(View.GONE);
        currentProduct.setSkipped(true);
        if(currentProduct.hasVirtualSubstitutes()) {
            currentProduct.setVirtualSubstituteList(new ArrayList<>());
        }
        if(pickingKit) {
            if(currentKitItem == 0) {
                Product kitProduct = productList.get(currentItem);
                kitProduct.setPickedQuantity(0);
                kitProduct.setPicked(false);
                kitProduct.setSeal(null);
                pickingKit = false;
            } else {
                checkKitReturn();
            }
        }

        // Skipped products in pre-picking rounds must not keep warehouse data, since
        // warehouseInputIsRequired only checks picked ones.
        if (order.isPrePickingRound()) {
            currentProduct.setSelectedWarehouseName(null);
            currentProduct.setSelectedLocationInWarehouse(null);
        }

        // With motives enabled, nextProduct is not called here.
        if(isMotiveAndPhotoOfMissingProductEnabled) {
            showMotivesMissingProductDialog();
        } else {
            nextProduct(false, false, null);
        }
    }

    public void substitute(View view) {
        overlaySubstituteView.setVisibility(View.GONE);
        if(!isValidUnknownCode(lastScannedCode) && currentProduct.isFractionable() && isWeighsFractionablesEnabled ) {
            if(isScannedFractionableCodeWeightThresholdValidationEnabled && !isForceManualWeightInputEnabled) {
                // Long-code weight is scaled by 1000: "1250" becomes "1.25". A threshold failure
                // returns before any product state changes.
                java.lang.String weightFromScannedCode = tmpWeightFromLongCode != null
                        ? Double.toString(Double.parseDouble(tmpWeightFromLongCode)/1000)
                        : obtainWeightFromProductCode(lastScannedCode, true);
                if(!isWeightWithinThreshold(weightFromScannedCode, currentProduct.getWeightPerUnit())) {
                    showWeightThresholdErrorDialog();
                    return;
                }
            }
            // A known long-code weight is recorded directly, so no weight dialog opens.
            if (tmpWeightFromLongCode != null) {
                currentProduct.addPickedWeight(tmpWeightFromLongCode, false);
                substitute();
            } else {
                openFractionableWeightInputDialog(lastScannedCode, true);
            }
        } else {
            ProductInfo productInfo = ProductInfoHandler.getInstance(this).get(lastScannedCode);
            // Only checked when an ordered weight exists and product info was found for the
            // scanned code, because its price is passed to weight extraction.
            if(currentProduct.isWeighable() && isScannedCodeWeightThresholdValidationEnabled
                    && currentProduct.getWeight() != 0
                    && !isForceManualWeightInputEnabled
                    && productInfo != null) {
                Double productPrice = productInfo.price;
                java.lang.String weightFromScannedCode = Double.toString(ProductCodeWrapper.getInstance(this)
                        .getWeightFromProductCode(this, lastScannedCode, productPrice, barcodeOffset, currentProduct.getProductCodeType()).doubleValue() / 1000.0);
                if(!isWeightWithinThreshold(weightFromScannedCode, currentProduct.getWeight())) {
                    showWeightThresholdErrorDialog();
                    return;
                }
            }
            substitute();
        }
    }

    private void substitute() {
        currentProduct.setPickedQuantity(0);
        currentProduct.setSubstituted(true);
        boolean checkConfirm = true;
        ProductInfo productInfo = ProductInfoHandler.getInstance(this).get(lastScannedCode);
        // Substituting a unit product with a weighable scanned product leaves the substituted
        // quantity unset here and skips the confirmation overlay.
        if(isCustomSubstituteQuantityEnabled && productInfo != null && productInfo.isWeighable() && !currentProduct.isWeighable() && !currentProduct.isFractionable()) {
            checkConfirm = false;
        } else {
            int quantity = currentProduct.isWeighable() ? currentProduct.getQuantity() : getSelectedQuantityFromSpinner();
            currentProduct.setSubstitutedQuantity(quantity);
        }
        // Non-fractionable substitutions replace earlier codes and weights. Fractionables
        // accumulate them per unit.
        if(!currentProduct.isFractionable()) {
            currentProduct.resetSubstitutePickedCodes();
            currentProduct.resetPickedWeights();
        }
        if(isAddWeightOfScannedWeighableProductsEnabled && !currentProduct.isFractionable()) {
            currentProduct.addPickedWeight(obtainWeightFromProductCode(lastScannedCode, false), true);
        }

        java.lang.String longCodeCode = null;
        if(tmpRawProductLongCode != null) {
            longCodeCode = (java.lang.String) client.call("getProductCodeFromLongCode", tmpRawProductLongCode, currentProduct.getProductCodeType());
        }

        // A null long-code code never equals the scanned code, so nothing is added then.
        // lastScannedCode must be set.
        if(lastScannedCode.equals(longCodeCode)) {
            currentProduct.addSubstituteLongCode(tmpRawProductLongCode);
            if(!Utils.isEmpty(tmpWeightFromLongCode)) {
                currentProduct.addPickedWeight(tmpWeightFromLongCode, currentProduct.isWeighable());
            }
        }

        if (!currentProduct.isFractionable() && !currentProduct.isWeighable()) {
            currentProduct.setSubstitutedCode(lastScannedCode);
        } else {
            currentProduct.addSubstitutePickedCodes(lastScannedCode, currentProduct.isWeighable());
            if(currentProduct.isFractionable()) {
                if(!nextFractionable()) {
                    // More units remain, so the product stays current.
                    return;
                }
            }
        }

        nextProduct(checkConfirm, true, null);
    }

    public void logout(View view) {
        savePickingStatus(true);
    }

    private void savePickingStatus() {
        savePickingStatus(false);
    }

    private void savePickingStatus(boolean logout) {
        savePickingStatus(logout, null);
    }

    /**
     * The local DataHolder copy is always updated first. Pre-picking rounds stop there. A logout
     * with nothing partial goes straight to login without a request.
     */
    private void savePickingStatus(final boolean logout, final Callback callback) {
        BaseOrder _order = DataHolder.getInstance().getOrder();
        _order.setTimeElapsedPicking(timeCounter);
        DataHolder.getInstance().setOrder(_order)
                .setPickedProducts(productList);

        // Pre-picking rounds are not sent as partial orders
        if (_order.isPrePickingRound()) return;

        LinkedList<Product> partialProducts = getPartialProducts();
        if (partialProducts.isEmpty() && logout) {
            goToLogin();
            return;
        }

        // OkHttp calls back on a background thread, so UI work goes through runOnUiThread. Outside
        // logout the result is ignored.
        api.partialOrder(_order, partialProducts, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(logout) {
                    Snackbar.make(weightInputButtonView, getResources().getString(R.string.partial_error), Snackbar.LENGTH_LONG).show();
                    if(callback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.run(new Error(getResources().getString(R.string.partial_error)));
                            }
                        });
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                if (logout) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(code == 200) {
                                goToLogin();
                            } else {
                                Snackbar.make(weightInputButtonView, getResources().getString(R.string.partial_error), Snackbar.LENGTH_LONG).show();
                                if(callback != null) {
                                    callback.run(new Error(getResources().getString(R.string.partial_error)));
                                }
                            }
                        }
                    });
                }
                // The body is closed on every response, logout or not, to release the connection.
                response.body().close();
            }
        });
    }

    private void goToLogin() {
        Intent intent = new Intent(this, Login.class);
        // Clearing the task keeps Back from returning to this screen after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void closeErrorOverlay(View view) {
        View errorOverlay = findViewById(R.id.overlayError);
        errorOverlay.setVisibility(View.GONE);
    }

    public void closeSubstitutionOverlay(View view) {
        overlaySubstituteView.setVisibility(View.GONE);
    }

    public void closeQuantityOverlay(View view) {
        overlayQuantityView.setVisibility(View.GONE);
    }

    public void closeLogoutOverlay(View view) {
        findViewById(R.id.overlayLogout).setVisibility(View.GONE);
    }
}

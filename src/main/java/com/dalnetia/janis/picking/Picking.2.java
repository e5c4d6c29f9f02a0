package com.dalnetia.janis.picking;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
import com.dalnetia.janis.picking.balance.BaseWeighableFragment;
import com.dalnetia.janis.picking.balance.WeighableDialog;
import com.dalnetia.janis.picking.balance.WeighablePackagesListFragment;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.FractionableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.FreePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.LowBattery;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.PhotoCameraFragment;
import com.dalnetia.janis.picking.fragments.SubstitutesPickingCameraFragment;
import com.dalnetia.janis.picking.fragments.VirtualSubstitutesFragment;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Flags;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import com.google.android.material.snackbar.Snackbar;
import java.util.Date;

/**
 * Activity that drives picking of the current product. It is the callback target for the camera,
 * basket, substitute, weighing and input dialogs listed here.
 */
public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener, OverlayFragment.Listener, BasketsFragment.OnBasketInteractionListener,LowBattery.OnFragmentInteractionListener, VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener, FreePickingAdapter.FreePickingAdapterListener,VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener, ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener, WeighableDialog.OnManualWeightInputListener, WeighablePackagesListFragment.WeighableListFragmentListener, ProductWeightDialogFragment.ProductWeightDialogListener, WeighableWeightInputDialog.Listener, FractionableWeightInputDialog.Listener, QuantityInputDialogFragment.Listener, WarehouseInputDialog.Listener, ClientCallResultDialog.Listener, MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {
    
    private Product currentProduct;
    private Integer currentItem;
    private Flags action;

    private boolean startPicked;
    private boolean backArrowPressed;
    
    private VirtualSubstitutesFragment virtualSubstitutesFragment;
    private BasePickingCameraFragment pickingCameraFragment;
    private View overlaySubstituteView;
    private boolean isForceManualWeightInputEnabled;
    private java.lang.String lastScannedCode;
    private boolean isRebuildCodeUsingProtoPriceEnabled;
    private boolean isAddWeightOfScannedWeighableProductsEnabled;
    private boolean hasLocalProductCodes;
    private boolean isPickingUnknownCodesEnabled;
    private boolean shouldConfirmPicking;
    private boolean isBlockBackButtonPicking;
    private boolean isShowCancelPickingAlert;
    private boolean isScannedCodeWeightThresholdValidationEnabled;
    private boolean isScannedFractionableCodeWeightThresholdValidationEnabled;
    private boolean isWeighsFractionablesEnabled;
    private boolean isWeighsWeighablesEnabled;
    private boolean usesExternalScale;
    private BroadcastReceiver externalScannerCodeReceiver;
    private boolean isLargeCodeSupported;
    private java.lang.String tmpRawProductLongCode;
    private java.lang.String tmpWeightFromLongCode;
    private boolean isCheckingBarcode;
    private boolean isWeightManualInputFractionableEnabled;
    private View weightInputButtonView;
    private FractionableWeightInputDialog fractionableWeightInputDialog;
    private WeighableWeightInputDialog weighableWeightInputDialog;
    private int currentFractionable;
    private int weightThresholdPercentage;
    private int barcodeOffset;

    @Override
    public void onResume() {
        overridePendingTransition(R.anim.in_right, R.anim.left_out);
        // The receiver and the balance service exist only with an external scale. Keep this paired
        // with onPause so every registration gets its unregister.
        if (usesExternalScale) {
            startBalanceService();
            LocalBroadcastManager.getInstance(this).registerReceiver(externalScannerCodeReceiver, new IntentFilter("CURRENT_CODE"));
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (usesExternalScale) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(externalScannerCodeReceiver);
            stopBalanceService();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key includes a space. Anything reading this bundle has to use the same string.
        outState.putBoolean("start picked", startPicked);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // A showing camera takes priority: back only releases it and leaves flags and overlays
        // untouched.
        if (pickingCameraFragment != null && pickingCameraFragment.isShowing()) {
            if (pickingCameraFragment instanceof FreePickingCameraFragment)
                releaseFreePickingCamera();
            else if (pickingCameraFragment instanceof SubstitutesPickingCameraFragment)
                releaseSubstitutesPickingCamera();
            else
                releaseSinglePickingCamera();
            return;
        }
        // Evaluation short-circuits, so one press closes at most one of the keyboard or these
        // overlays. dismiss is true only when none of them closed.
        boolean dismiss = (!ManualCode.dismissKeyboard(this) && !dismissOverlay(R.id.overlaySubstitute) && !dismissOverlay(R.id.overlayError) && !dismissOverlay(R.id.overlayQuantity) && !dismissOverlay(R.id.overlayLogout) && !dismissOverlay(R.id.orderInfo));
        // Reset on every back press that gets past the camera.
        startPicked = false;
        if (action.isFlagSet((byte) 4))
            action.unsetFlag((byte) 4);
        // Free-picking search (32) and paused free picking (64) are handled before the back stack.
        if (action.isFlagSet((byte) 32))
            closeFreePickingSearch();
        else if (action.isFlagSet((byte) 64))
            resumeFreePicking();
        else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentOverlay);
                if (fragment instanceof OverlayFragment)
                    ((OverlayFragment) fragment).back();
                // Flag 16 and the fragment reference are cleared together when its entry is
                // popped, so later scans stop routing to it.
                if (action.isFlagSet((byte) 16)) {
                    action.unsetFlag((byte) 16);
                    virtualSubstitutesFragment = null;
                }
                getSupportFragmentManager().popBackStack();
            } else if (!closeComments(null) && !closeSubstitutes() && !closeProductList() && !closeOptions() || backArrowPressed) {

                // Reached when no panel was closed, or forced by the toolbar arrow. In that case
                // the close calls still run first, so a panel can close and this branch still
                // proceeds.
                BasketsFragment fragment = (BasketsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentBaskets);
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();
                } else {
                    backArrowPressed = false;
                    // With blocking enabled, back is swallowed once anything has been picked.
                    if (isBlockBackButtonPicking && getPickedCount() != 0)
                        return;
                    // On the first item the user is asked to confirm cancelling instead of
                    // leaving.
                    if (isShowCancelPickingAlert && currentItem == 0) {
                        showCancelPickingAlert();
                        return;
                    }
                    // The activity closes only if nothing was dismissed and prevProduct() did not
                    // step back.
                    if (dismiss && !prevProduct())
                        super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Set before onBackPressed so that panel closing does not stop the back handling.
            backArrowPressed = true;
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected synchronized void checkBarcode(java.lang.String code) {
        // Reentrancy guard in addition to synchronized. Every return after the flag is set must
        // clear it again.
        if (isCheckingBarcode)
            return;
        // Scans are ignored while the substitute overlay is visible.
        if (overlaySubstituteView.getVisibility() == View.VISIBLE)
            return;
        // Forced manual weight: the first scan of a weighable or fractionable item opens a weight
        // dialog and returns. When the dialog already exists, the scan falls through and the
        // reference is cleared.
        if (isForceManualWeightInputEnabled) {
            if (weighableWeightInputDialog == null) {
                // Product info is looked up only when the code does not match the current product.
                ProductInfo productInfo = currentProduct.checkBarcode(this, client, code).is(Product.CHECK_OK) ? null : ProductInfoHandler.getInstance(this).get(code);

                if ((productInfo == null && (currentProduct.isWeighable() || currentProduct.isFractionable()))
                        || (productInfo != null && productInfo.isWeighable())) {
                    boolean dialogOpened = true;
                    if (productInfo == null && currentProduct.isFractionable()) {
                        // Once currentFractionable exceeds the spinner quantity, the scan is
                        // processed without a dialog.
                        if (currentFractionable <= getSelectedQuantityFromSpinner()) {
                            openFractionableWeightInputDialog(code, false);
                        } else {
                            dialogOpened = false;
                        }
                    } else {
                        openWeighableWeightInputDialog(productInfo);
                    }
                    if (dialogOpened)
                        return;
                }
            }
            weighableWeightInputDialog = null;
        }

        // Set only after the manual weight branch, because that branch returns without ever
        // setting it.
        isCheckingBarcode = true;
        boolean isRebuiltInPlace = isRebuildCodeEnabled();
        if (isRebuiltInPlace) {
            // A code is rebuilt in place only when no weight dialog took part in this scan. Both
            // dialog references are cleared either way, so the next scan starts fresh.
            isRebuiltInPlace = fractionableWeightInputDialog == null && weighableWeightInputDialog == null;
            if (weighableWeightInputDialog != null)
                weighableWeightInputDialog = null;
            if (fractionableWeightInputDialog != null)
                fractionableWeightInputDialog = null;
        }

        // An expired product is rejected before the code is parsed at all.
        Date dateExpiration = (Date) client.call("getProductExpirationDate", code);
        if (dateExpiration != null && isProductExpired(dateExpiration)) {
            showExpiredProductAlert(dateExpiration, ((Order) order).getShippingDate());
            isCheckingBarcode = false;
            return;
        }

        java.lang.String productCode = code;
        // Codes longer than 13 characters are reduced to a product code. A result that is still
        // too long is rejected.
        if (code.length() > 13 && isLargeCodeSupported) {
            productCode = (java.lang.String) client.call("getProductCodeFromLongCode", code, currentProduct.getProductCodeType());
            if (productCode.length() > 13) {
                showLongCodeFormatErrorDialog();
                // Drops the weight recorded for this scan when weights and codes are out of step,
                // keeping the two lists aligned.
                if (currentProduct.isWeighable() && currentProduct.getPickedCodes().size() != currentProduct.getPickedWeights().size())
                    currentProduct.removeLastPickedWeight();
                isCheckingBarcode = false;
                return;
            }
            tmpRawProductLongCode = code;
            currentProduct.setTmpLongCode(code);
            tmpWeightFromLongCode = (java.lang.String) client.call("getWeightFromLongCode", code);
            // A weight carried in the long code is recorded for weighable and fractionable items.
            // Later, that long code also suppresses the fractionable weight dialog.
            if (!Utils.isEmpty(tmpWeightFromLongCode) && (currentProduct.isWeighable() || currentProduct.isFractionable()))
                currentProduct.addPickedWeight(tmpWeightFromLongCode, false);
        }

        java.lang.String scannedCode = removeStartingZeros(productCode);
        // From here on, scannedCode rather than code is what gets compared and stored.
        lastScannedCode = scannedCode;
        Utils.log(scannedCode);
        
        // A different code is refused unless it is an allowed substitute. Products without a code
        // skip this check.
        if (currentProduct.getCode()!=null && !currentProduct.getCode().equals(scannedCode) && !isSubstituteProductAllowed(scannedCode)) {
            isCheckingBarcode = false;
            showSubstituteNotAllowedDialog();
            return;
        }

        // A client hook or an active alternative mode consumes the scan entirely.
        if ((boolean) client.call("showCurrentClient", scannedCode, this) || checkAlternativeAction(scannedCode)) {
            isCheckingBarcode = false;
            return;
        }

        // While the baskets fragment is open, every scan goes to basket validation and never to
        // the product.
        BasketsFragment basketsFragment = (BasketsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentBaskets);
        if (basketsFragment != null) {
            Object obj = basketsFragment.checkBarCode(scannedCode);
            if (obj instanceof Error)
                Snackbar.make(weightInputButtonView, ((Error) obj).getMessage(), Snackbar.LENGTH_LONG).show();
            isCheckingBarcode = false;
            return;
        }

        Product.ProductResponse ret = currentProduct.checkBarcode(this, client, scannedCode);

        Log.d(Utils.LOG, scannedCode + " " + currentProduct.getCode() + " Response: " + ret);
        if (ret.is(Product.CHECK_OK)) {
            // The weight is read from the scanned code using the list price, or the proto price
            // when that is enabled. Both code and scannedCode are then replaced by a rebuilt code,
            // so the weight reads below use the rebuilt value.
            if (isRebuiltInPlace && (currentProduct.isFractionable() || currentProduct.isWeighable())) {
                double price = currentProduct.getListPriceDouble();
                if (isRebuildCodeUsingProtoPriceEnabled) {
                    ProductInfo productInfo = ProductInfoHandler.getInstance(this).get(scannedCode);
                    if (productInfo != null)
                        price = productInfo.price;
                    else {
                        showError(new Error(getString(R.string.rebuild_code_using_ean_proto_error)));
                        isCheckingBarcode = false;
                        return;
                    }
                }
                double weight = ProductCodeWrapper.getInstance(this).getWeightFromProductCode(this, scannedCode, price, barcodeOffset, currentProduct.getProductCodeType());
                code = scannedCode = ProductCodeWrapper.getInstance(this).buildProductCode(currentProduct, getPriceFromWeightAsString(weight), java.lang.String.valueOf(weight),this);
            }
            // Substituted fractionables cannot be picked by scan.
            if (currentProduct.isFractionable()) {
                if (currentProduct.isSubstituted()) {
                    showFractionableError();
                    isCheckingBarcode = false;
                    return;
                }
                // Threshold is checked per unit, and only when an ordered weight exists. On
                // failure the weight added for this scan is removed.
                if (isScannedFractionableCodeWeightThresholdValidationEnabled && currentProduct.getWeight() != 0) {
                    if (!isWeightWithinThreshold(obtainWeightFromProductCode(code, true), currentProduct.getWeightPerUnit())) {
                        isCheckingBarcode = false;
                        showWeightThresholdErrorDialog();
                        currentProduct.removeLastPickedWeight();
                        return;
                    }
                } else if (currentProduct.getPickedCodes().size() < getSelectedQuantityFromSpinner() && isWeighsFractionablesEnabled && Utils.isEmpty(currentProduct.getTmpLongCode())) {
                    openFractionableWeightInputDialog(scannedCode, false);
                    isCheckingBarcode = false;
                    return;
                }
                // Stored codes never exceed the spinner quantity.
                if (currentProduct.getPickedCodes().size() < getSelectedQuantityFromSpinner()) {
                    currentProduct.addPickedCodes(scannedCode, false);
                    if (!currentProduct.getTmpLongCode().isEmpty())
                        currentProduct.addLongCode(currentProduct.getTmpLongCode(), false);
                }
            } else {
                // Weighables are checked against the total ordered weight, not a per-unit weight.
                if (currentProduct.isWeighable() && isScannedCodeWeightThresholdValidationEnabled && currentProduct.getWeight() != 0 && !isWeightWithinThreshold(obtainWeightFromProductCode(code, true), currentProduct.getWeight())) {
                    isCheckingBarcode = false;
                    showWeightThresholdErrorDialog();
                    currentProduct.removeLastPickedWeight();
                    return;
                }
                currentProduct.addPickedCodes(scannedCode, true);
                if (currentProduct.isWeighable() && isAddWeightOfScannedWeighableProductsEnabled)
                    currentProduct.addPickedWeight(obtainWeightFromProductCode(code, false), true);
                if (!currentProduct.getTmpLongCode().isEmpty())
                    currentProduct.addLongCode(currentProduct.getTmpLongCode(), true);
            }

            // A fractionable stays on the current product until nextFractionable() allows moving
            // on.
            if (currentProduct.isFractionable() && !nextFractionable()) {
                isCheckingBarcode = false;
                return;
            }

            removeFreePickedData();
            removeSubstituteData();
            removeVirtualSubstituteData();
            // Pre-picking rounds clear the warehouse selection before advancing.
            if (order.isPrePickingRound()) {
                currentProduct.setSelectedWarehouseName(null);
                currentProduct.setSelectedLocationInWarehouse(null);
            }
            nextProduct(shouldConfirmPicking, true, ret.getWarning());
        } else if (ret.isProduct()) {
            if (order.isPrePickingRound()) {
                this.showSubstituteNotAllowedDialog();
            } else {
                lastScannedCode = scannedCode;
                substitute(null);
            }
        } else {
            // Unknown codes accepted by isValidUnknownCode are shown with no error text.
            showError(scannedCode, isValidUnknownCode(scannedCode) ? null : ret.getError());
            if (!Utils.isEmpty(scannedCode))
                currentProduct.removeLastPickedWeight();
        }
        isCheckingBarcode = false;
    }

    @Override
    protected void checkWeight(java.lang.String weight) {
        // The weight is turned into a code and sent through checkBarcode, so every barcode rule
        // also applies to weights.
        checkBarcode(ProductCodeWrapper.getInstance(this).buildWeighableProductCode(this, currentProduct.getCode(), weight));
    }

    private boolean isValidUnknownCode(java.lang.String code) {
        // With local product codes present, only codes missing from the local set count as valid
        // unknown codes.
        return isPickingUnknownCodesEnabled && (boolean)client.call("isProduct", code) && (!hasLocalProductCodes || !ProductInfoHandler.getInstance(this).contains(code));
    }

    private boolean checkAlternativeAction(java.lang.String code) {
        // Checked in the order 16, 2, 4, 8. Only the first flag that is set acts.
        if (action.isFlagSet((byte) 16)) {
            virtualSubstitutePick(code);
            return true;
        } else if (action.isFlagSet((byte) 2)) {
            freePick(code);
            return true;
        } else if (action.isFlagSet((byte) 4)) {
            sealProducts(code);
            return true;
        } else if (action.isFlagSet((byte) 8)) {
            Utils.log("Validating basket!");
            validateBasket(code);
            return true;
        } else {
            return false;
        }
    }

    /**
     * View overload, usable as a click handler.
     */
    public void startPerfectPicking(View view) {
        startPerfectPicking();
    }

    private void startPerfectPicking() {
        if (currentProduct.isFractionable() && currentProduct.isSubstituted()) {
            showFractionableError();
            return;
        }
        if (currentProduct.isFractionable()) {
            java.lang.String productCode = ProductCodeWrapper.getInstance(this).buildProductCode(
                    currentProduct,
                    getApplicationContext());

            if (Utils.isEmpty(productCode))
                return;

            // Fractionables add one code and the ordered weight per ordered unit. Plain products
            // use the spinner quantity instead.
            for (int i = 0; i < currentProduct.getQuantity(); i++) {
                currentProduct.addPickedCodes(productCode, true);
                if (!currentProduct.getTmpLongCode().isEmpty())
                    currentProduct.addLongCode(currentProduct.getTmpLongCode(), true);
                currentProduct.addPickedWeight(java.lang.String.valueOf(currentProduct.getWeight()), true);
            }
        } else if (currentProduct.isWeighable()) {
            // Weighables in portrait with weighing enabled go to the dialog rather than being
            // auto-picked.
            if (!Utils.isLandscapeMode(this) && isWeighsWeighablesEnabled) {
                openWeighableWeightInputDialog();
                return;
            }
            java.lang.String productCode = ProductCodeWrapper.getInstance(this).buildProductCode(
                    currentProduct,
                    getApplicationContext());

            // An empty built code aborts without picking anything or advancing.
            if (Utils.isEmpty(productCode))
                return;

            currentProduct.addPickedWeight(java.lang.String.valueOf(currentProduct.getWeight()), false);
            currentProduct.addPickedCodes(productCode, true);
            if (!currentProduct.getTmpLongCode().isEmpty())
                currentProduct.addLongCode(currentProduct.getTmpLongCode(), true);

        } else {
            for (int i = 0, qty = getSelectedQuantityFromSpinner(); i < qty; i++) {
                currentProduct.addPickedCodes(currentProduct.getCode(), true);
                if (!currentProduct.getTmpLongCode().isEmpty())
                    currentProduct.addLongCode(currentProduct.getTmpLongCode(), true);
            }
        }

        removeFreePickedData();
        removeSubstituteData();
        removeVirtualSubstituteData();
        nextProduct(true, true, null);
    }

    private Order getOrder() {
        if(!order.isRound()) {
            return ((Order) order);
        }else {
            // In a round, the order is looked up by the current product's order id, parsed as a
            // long.
            return ((Round)order).getOrderById(Long.valueOf(currentProduct.getOrder()));
        }
    }

    public void weightInputButtonOnClick(View view) {
        if (currentProduct.isWeighable()) {
            openWeighableWeightInputDialog();
        } else if (currentProduct.isFractionable() && isWeightManualInputFractionableEnabled) {
            openFractionableWeightInputDialog(currentProduct.getCode(), false);
        }
    }

    private void openWeighableWeightInputDialog() {
        openWeighableWeightInputDialog(null);
    }

    private synchronized void openWeighableWeightInputDialog(ProductInfo productInfo) {
        // Only one dialog at a time. The field stays set until checkBarcode clears it.
        if(weighableWeightInputDialog != null)
            return;
        weighableWeightInputDialog = new WeighableWeightInputDialog();
        weighableWeightInputDialog.setListener(this);
        // With product info the dialog uses that item. Otherwise it uses the current product's
        // ordered weight, unit and threshold.
        if (productInfo != null)
            weighableWeightInputDialog.setProductInfo(productInfo);
        else {
            weighableWeightInputDialog.setOrderedWeight(currentProduct.getWeight());
            weighableWeightInputDialog.setMeasurementUnit(currentProduct.getMeasurementUnit());
            weighableWeightInputDialog.setWeightThresholdPercentage(weightThresholdPercentage);
        }
        weighableWeightInputDialog.show(getSupportFragmentManager(), null);
    }

}

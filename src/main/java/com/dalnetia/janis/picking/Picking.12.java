package com.dalnetia.janis.picking;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
import com.dalnetia.janis.picking.balance.BaseWeighableFragment;
import com.dalnetia.janis.picking.balance.WeighableDialog;
import com.dalnetia.janis.picking.balance.WeighablePackagesListFragment;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.ConfirmBasketPickingCameraFragment;
import com.dalnetia.janis.picking.fragments.FractionableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.FreePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.LowBattery;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.NewBasketPickingCameraFragment;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.PhotoCameraFragment;
import com.dalnetia.janis.picking.fragments.SinglePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.VirtualSubstitutesFragment;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener,
         OverlayFragment.Listener, BasketsFragment.OnBasketInteractionListener,
        LowBattery.OnFragmentInteractionListener, VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener,
        FreePickingAdapter.FreePickingAdapterListener, VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener,
        ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener,
        WeighableDialog.OnManualWeightInputListener, WeighablePackagesListFragment.WeighableListFragmentListener,
        ProductWeightDialogFragment.ProductWeightDialogListener, WeighableWeightInputDialog.Listener,
        FractionableWeightInputDialog.Listener, QuantityInputDialogFragment.Listener, WarehouseInputDialog.Listener, ClientCallResultDialog.Listener,
        MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {

    private java.lang.String SCANDIT_KEY;

    private int barcodeOffset;
    private int weightThresholdPercentage;
    private boolean isAllowWeightBelowThreshold;
    private boolean isForceManualWeightInputEnabled;
    private boolean isSpecialFreePickingEnabled;
    private boolean isVirtualSubstitutionCriteriaValidationEnabled;
    private boolean isRebuildCodeUsingListPriceEnabled;
    private boolean isRebuildCodeUsingProtoPriceEnabled;
    private boolean startPicked;


    private Integer currentItem;
    private Product currentProduct;
    private java.lang.String lastScannedCode;

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static boolean isScanning;
    private java.lang.String weightThresholdErrorText;

    private Button pickingOptionsButton;
    private TextView productCode;
    private View skipButtonView;
    private View weightInputButtonView;
    private View manualButtonView;
    private View perfectPickingButtonView;
    private Map<java.lang.String, Integer> visibilities;

    private java.lang.String weighablesProductCodeType;

    private BasePickingCameraFragment pickingCameraFragment;
    private FractionableWeightInputDialog fractionableWeightInputDialog;
    private WeighableWeightInputDialog weighableWeightInputDialog;

    @Override
    protected boolean usesScanner() {
        return true;
    }


    /**
     * Already hidden fragments are left alone. commitAllowingStateLoss avoids an exception after
     * state is saved, but the hide can then be lost on restore.
     */
    private void hideFragment(Fragment fragment) {
        if (!fragment.isHidden()) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.hide(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    /**
     * The keys here must match those read in restoreVisibilities. A missing key there unboxes null
     * and throws. visibilities must already exist, since this method does not check it.
     */
    private void saveVisibilities() {
        visibilities.put("Manual Button", manualButtonView.getVisibility());
        visibilities.put("Next Button", weightInputButtonView.getVisibility());
        visibilities.put("Cancel Button", skipButtonView.getVisibility());
        visibilities.put("Perfect Picking Button", perfectPickingButtonView.getVisibility());
        visibilities.put("Picking Options Button", pickingOptionsButton.getVisibility());

    }

    /**
     * The status frame and its text are not saved, so restoreVisibilities leaves them hidden.
     */
    private void hideViewsForCamera(){
        findViewById(R.id.statusFrame).setVisibility(View.GONE);
        findViewById(R.id.statusFrameText).setVisibility(View.GONE);
        skipButtonView.setVisibility(View.GONE);
        manualButtonView.setVisibility(View.GONE);
        weightInputButtonView.setVisibility(View.GONE);
        perfectPickingButtonView.setVisibility(View.GONE);
        pickingOptionsButton.setVisibility(View.GONE);
    }


    /**
     * Only a null map is tolerated. Each stored Integer is unboxed.
     */
    private void restoreVisibilities(){
        if (visibilities!=null ) {
            skipButtonView.setVisibility(visibilities.get("Cancel Button"));
            manualButtonView.setVisibility(visibilities.get("Manual Button"));
            weightInputButtonView.setVisibility(visibilities.get("Next Button"));
            perfectPickingButtonView.setVisibility(visibilities.get("Perfect Picking Button"));
            pickingOptionsButton.setVisibility(visibilities.get("Picking Options Button"));
        }
    }

    private void openConfirmBasketCameraFragment(){
        // "-" stands in when there is no basket.
        pickingCameraFragment = ConfirmBasketPickingCameraFragment.getInstance(Picking.this, getBasket() != null ? getBasket().getCode() : "-", SCANDIT_KEY);

        // Uses add, so any fragment already in the container stays under the new one. The
        // new-basket path uses replace.
        getSupportFragmentManager().beginTransaction().add(R.id.basketCameraFragmentContainer, pickingCameraFragment).commit();
        showMainToolbar(false, R.string.validateBasketTitle);
    }

    // Start the fragment in new basket mode
    public void openNewBasketPickingCameraFragment() {
        findViewById(R.id.skipPicking).setVisibility(View.GONE);
        findViewById(R.id.manualButton).setVisibility(View.GONE);
        findViewById(R.id.startRound).setVisibility(View.INVISIBLE);
        // The camera view may be absent from the layout.
        if (findViewById(R.id.camera) != null) {
            findViewById(R.id.camera).setBackgroundColor(getResources().getColor(R.color.lightBlue));
        }
        pickingCameraFragment = NewBasketPickingCameraFragment.getInstance(Picking.this, SCANDIT_KEY);
        getSupportFragmentManager().beginTransaction().replace(R.id.basketCameraFragmentContainer, pickingCameraFragment).commit();
    }

    @Override
    public void onBasketCodeScanned(final java.lang.String code) {

        playScanningTone();

        final ImageView pickingCheck = (ImageView) findViewById(R.id.picking_check);

        final Animation out_anim = new AlphaAnimation(1.0f, 0.0f);
        out_anim.setDuration(100);
        out_anim.setStartOffset(600);
        // The release of the camera and the barcode check are deferred to the fade-out, which is
        // only started when the fade-in ends. isScanning is cleared only at the very end, so it
        // stays set for the whole check-mark animation.
        out_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                releaseSinglePickingCamera();
                checkBarcode(code);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pickingCheck.setVisibility(View.GONE);
                isScanning = false;
            }
        });

        Animation in_anim = new AlphaAnimation(0.0f, 1.0f);
        in_anim.setDuration(100);


        in_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pickingCheck.startAnimation(out_anim);
            }
        });


        pickingCheck.setVisibility(View.VISIBLE);
        pickingCheck.startAnimation(in_anim);
    }



    @Override
    public void overlayOnOpen(int type) {

    }

    /**
     * Opens basket confirmation whatever the overlay type.
     */
    @Override
    public void overlayOnFAB(int type) {
        openConfirmBasketCameraFragment();
    }

    @Override
    public void basketStartListener() {
    }

    @Override
    public void onLowBattery(boolean warning) {
    }

    @Override
    public void openBasketPickingCameraFragment(int type) {
        // Only type 2 opens new-basket mode. Any other value opens basket confirmation.
        if (type == 2) {
            openNewBasketPickingCameraFragment();
        } else {
            openConfirmBasketCameraFragment();
        }
    }

    @Override
    public void closeCameraFragment() {
        releaseSinglePickingCamera();
    }
    
    // ****************************************************************************************************************
    // ******************************************** ALERTS AND DIALOGS ************************************************
    // ****************************************************************************************************************

    private void showCancelPickingAlert() {
        // The last argument is the overlay type that is reported back through the overlay listener
        // callbacks.
        OverlayFragment overlay = OverlayFragment.newInstance(
                getResources().getString(R.string.notice),
                getResources().getString(R.string.cancelPickingSubtitle),
                null,
                "icn_alert",
                getResources().getString(R.string.confirm),
                getResources().getString(R.string.cancel),
                15);
        showOverlay(overlay, "overlayCancelPicking");
    }

    private void showPostponeAlert() {
        OverlayFragment overlay = OverlayFragment.newInstance(
                getResources().getString(R.string.notice),
                getResources().getString(R.string.postponeSubtitle),
                null,
                "icn_clock_big",
                getResources().getString(R.string.yes),
                getResources().getString(R.string.no),
                3);
        showOverlay(overlay, "overlayPostpone");
    }

    private void showWeightThresholdErrorDialog() {
        OverlayFragment overlayModal = OverlayFragment.newInstance(
                getResources().getString(R.string.notice),
                weightThresholdErrorText,
                null,
                "icn_alert",
                getResources().getString(R.string.accept),
                null,
                19);
        showOverlay(overlayModal, "overlayThresholdError");
        // Cleared after the overlay has taken the text, so the next isWeightWithinThreshold call
        // starts from null.
        weightThresholdErrorText = null;
    }

    private java.lang.String obtainWeightFromProductCode(java.lang.String rawCode, Boolean inKg) {
        Double weight;
        // Codes longer than 13 characters get their weight from the client call. A null or
        // non-numeric reply makes parseDouble throw. Shorter codes are decoded locally, which
        // needs currentProduct to be set.
        if (rawCode.length() > 13) {
            java.lang.String weightStr = (java.lang.String) client.call("getWeightFromLongCode", rawCode);
            weight = Double.parseDouble(weightStr);
        } else {
            ProductCodeWrapper codeWrapper = ProductCodeWrapper.getInstance(this);
            weight = codeWrapper.getWeightFromProductCode(this,
                    rawCode,
                    currentProduct.getPriceDouble(),
                    barcodeOffset,
                    currentProduct.getProductCodeType()
            );
        }
        // inKg is a Boolean, so null throws on unboxing. Dividing by 1000 turns 1250 into 1.25,
        // returned as "1.25".
        if (inKg) {
            weight /= 1000;
        }
        return Double.toString(weight);
    }

    /**
     * The result depends on weightThresholdErrorText being null on entry, and only
     * showWeightThresholdErrorDialog clears it. An error that was set but never shown makes every
     * later check return false. The above-threshold test runs first, so its message wins when both
     * would apply.
     */
    private boolean isWeightWithinThreshold(java.lang.String originalWeight, Double weight) {
        if (Utils.weightIsAboveThreshold(originalWeight, weight, weightThresholdPercentage)) {
            weightThresholdErrorText = getResources().getString(R.string.exceeded_weight_threshold);
        }
        else if (Utils.weightIsBelowThreshold(originalWeight, weight, weightThresholdPercentage)
                && !isAllowWeightBelowThreshold
        ) {
            weightThresholdErrorText = getResources().getString(R.string.weight_below_threshold);
        }
        return weightThresholdErrorText == null;
    }

    /**
     * expirationDate must be non-null. The shipping line is appended only when a shipping date
     * exists.
     */
    private void showExpiredProductAlert(Date expirationDate, Date shippingDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        java.lang.String expirationDateText = getResources().getString(R.string.expiredProductText_1, sdf.format(expirationDate));
        java.lang.String shippingDateText = "";
        if (shippingDate != null) {
            shippingDateText = getResources().getString(R.string.expiredProductText_2, sdf.format(shippingDate));
        }
        java.lang.String subtitleText = expirationDateText;
        if (!shippingDateText.isEmpty()) {
            subtitleText += System.lineSeparator() + shippingDateText;
        }
        OverlayFragment overlay = OverlayFragment.newInstance(
                getResources().getString(R.string.attention),
                getResources().getString(R.string.expiredProductSubtitle),
                subtitleText,
                "icn_alert",
                getResources().getString(R.string.accept),
                null,
                20);
        showOverlay(overlay, "overlayExpiredProductError");
    }


    private void showMotivesMissingProductDialog() {
        MotiveMissingProductDialog motiveMissingProductDialog = new MotiveMissingProductDialog();
        java.lang.String hint = getString(R.string.motiveMissingProductHint);
        motiveMissingProductDialog.setMotivesMissingProduct(hint, DataHolder.getInstance().getMotivesMissingProduct());
        motiveMissingProductDialog.setListener(this);
        motiveMissingProductDialog.show(getSupportFragmentManager(), "motivesMissingProductDialog");
    }

    /**
     * Copies the product code text as currently shown on screen.
     */
    private void copyTextToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Product code (EAN)", productCode.getText().toString());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.copyTextoToClipboard_message), Toast.LENGTH_SHORT).show();
    }


    // ****************************************************************************************************************
    // ************************************************** HELPERS *****************************************************
    // ****************************************************************************************************************

    private boolean isProductExpired(Date expirationDate) {
        // Compares against the later of today's start and the shipping date. For example, with
        // today on the 10th, shipping on the 12th and expiry on the 11th, the product counts as
        // expired. Expiry on the reference day itself does not count, because before() is strict.
        Date date = Utils.getDateAtBeginningOfDay().getTime();
        Date shippingDate = ((Order) order).getShippingDate();
        if (shippingDate != null && date.compareTo(shippingDate) <= 0) {
            date = shippingDate;
        }
        return expirationDate.before(date);
    }

    private int getPickedCount() {
        int cont = 0;
        for (Product p: productList) {
            if (p.isPicked()) cont++;
        }
        return cont;
    }




    // ****************************************************************************************************************
    // ******************************************** FREE AND SINGLE PICKING *******************************************
    // ****************************************************************************************************************

    private void openSinglePickingScanner() {

        pickingCameraFragment = SinglePickingCameraFragment.getInstance(Picking.this,
                currentProduct.getImage(), currentProduct.getName(),
                currentProduct.getComment(), currentProduct.getBrand(),
                currentProduct.getCode(), SCANDIT_KEY);
        getSupportFragmentManager().beginTransaction().replace(R.id.singlePickCameraFragmentContainer, pickingCameraFragment).commit();

    }


    private void openFreePickingScanner(){
        pickingCameraFragment = FreePickingCameraFragment.getInstance(Picking.this,
                currentProduct.getImage(), currentProduct.getName(),
                currentProduct.getComment(), currentProduct.getBrand(),
                currentProduct.getCode(), SCANDIT_KEY);
        getSupportFragmentManager().beginTransaction().replace(R.id.freePickingCameraFragmentContainer, pickingCameraFragment).commit();
    }

    private boolean isRebuildCodeEnabled(){
        return isRebuildCodeUsingListPriceEnabled || isRebuildCodeUsingProtoPriceEnabled;
    }

    private java.lang.String getPriceFromWeightAsString(double weight){
        // The result is price times weight over ten, truncated toward zero. For example, price
        // 250.0 and weight 1.5 give 375 / 10 = 37.5, which becomes "37".
        // onSubmitFractionableWeight repeats the same formula inline, so keep the two in step.
        return Integer.valueOf(Double.valueOf((currentProduct.getPriceDouble()*weight)/10).intValue()).toString();
    }

    /**
     * When criteria validation is off, this is always true. When it is on, neither the order nor
     * the current product (if any) may carry the none or store-criteria flags. getOrder() must be
     * non-null in that case.
     */
    private boolean isVirtualSubstitutionEnabled() {
        return !isVirtualSubstitutionCriteriaValidationEnabled || (
                !(getOrder().hasSubstitutionNone() || getOrder().hasSubstitutionStoreCriteria()) &&
                (currentProduct == null ||
                !(currentProduct.hasSubstitutionNone() || currentProduct.hasSubstitutionStoreCriteria()))
                );
    }

    /**
     * The order must allow free picking for this product. Weighable and fractionable products are
     * excluded unless special free picking is on. With validation on, an only-virtual flag on
     * either the product or the order blocks it.
     */
    private boolean isFreePickingSubstitutionEnabled() {
        if (order == null || !order.hasFreePicking(currentProduct)) return false;

        if (!isSpecialFreePickingEnabled && currentProduct != null && (currentProduct.isWeighable() || currentProduct.isFractionable())) return false;

        if (isVirtualSubstitutionCriteriaValidationEnabled) {
            if ((currentProduct != null && currentProduct.hasSubstitutionOnlyVirtual())
                    || getOrder().hasSubstitutionOnlyVirtual()) return false;
        }

        return true;
    }

    /**
     * A null currentProduct does not block substitution. With validation on, order-level
     * only-virtual or none flags do.
     */
    private boolean isNormalSubstitutionEnabled() {
        return (currentProduct == null || currentProduct.canBeSubstituted()) &&
                (!isVirtualSubstitutionCriteriaValidationEnabled ||
                        !(getOrder().hasSubstitutionOnlyVirtual() ||
                                getOrder().hasSubstitutionNone())
                );
    }

    // ****************************************************************************************************************
    // ***************************************** WEIGHTABLE & FRACTIONABLE ********************************************
    // ****************************************************************************************************************

    @Override
    public void onWeighableClicked(Product product) {

    }

    @Override
    public void onSubmitWeighableWeight(java.lang.String weight, ProductInfo info) {
        // The dialog reference is kept only when manual weight input is forced or code rebuilding
        // is on, so it can be reused. Otherwise it is dropped here.
        if (!isForceManualWeightInputEnabled && !isRebuildCodeEnabled()){
            weighableWeightInputDialog = null;
        }

        java.lang.String code;

        // With product info, the weighables code type is used unless the current product is itself
        // weighable. Without info, the weight is recorded on the product first and the code is
        // built from the product's own price.
        if (info != null) {
            java.lang.String productCodeType = weighablesProductCodeType;
            if (currentProduct.isWeighable()) {
                productCodeType = currentProduct.getProductCodeType();
            }
            code = ProductCodeWrapper
                    .getInstance(this)
                    .buildProductCode(productCodeType, info,
                            Utils.removeCharsAfterDot(weight), this
                    );
        } else {
            currentProduct.addPickedWeight(weight, false);
            code = ProductCodeWrapper
                    .getInstance(this)
                    .buildProductCode(currentProduct, getPriceFromWeightAsString(Double.parseDouble(weight)),
                            Utils.removeCharsAfterDot(weight), this
                    );
        }
        checkBarcode(code);
    }

    @Override
    public void onDismissWeighableWeightInputDialog() {
        weighableWeightInputDialog = null;
    }

    @Override
    public void onSubmitFractionableWeight(java.lang.String weight, java.lang.String pickedBarcode, boolean isSubstituting) {
        if (!isRebuildCodeEnabled()){
            fractionableWeightInputDialog = null;
        }


        // The weight is recorded before the barcode check, so it is added even when the code is
        // not rebuilt.
        currentProduct.addPickedWeight(weight, false);

        // Rebuild the code with the price computed from the entered weight
        if (currentProduct.checkBarcode(this, client, pickedBarcode).is(Product.CHECK_OK)) {
            ProductCodeWrapper codeWrapper = ProductCodeWrapper.getInstance(this);
            pickedBarcode = codeWrapper.buildProductCode(currentProduct,
                    Integer.valueOf(Double.valueOf((currentProduct.getPriceDouble() * Double.parseDouble(weight)) / 10).intValue()).toString(),                    Utils.removeCharsAfterDot(weight), this
                );
        }

        if (isSubstituting) {
            // lastScannedCode changes only when manual weight input is forced. Otherwise
            // substitute() runs with the previous value.
            if (isForceManualWeightInputEnabled) {
               lastScannedCode = pickedBarcode;
            }
            substitute();
        } else {
            currentProduct.addPickedCodes(pickedBarcode, false);
            // getTmpLongCode must not return null here. An empty value means no long code is
            // stored.
            if (!currentProduct.getTmpLongCode().isEmpty()) {
                currentProduct.addLongCode(currentProduct.getTmpLongCode(), false);
            }
            // The barcode is checked again only when nextFractionable() reports true.
            if (nextFractionable()) {
                checkBarcode(pickedBarcode);
            }
        }
    }

    @Override
    public void onDismissFractionableWeightInputDialog() {
        fractionableWeightInputDialog = null;
    }

    // ****************************************************************************************************************
    // ************************************************** WAREHOUSES DIALOG *******************************************
    // ****************************************************************************************************************

    @Override
    public void onWarehouseConfirmed(java.lang.String warehouseName, java.lang.String locationInWarehouse, Product product) {
        // Obtiene el depósito seleccionado y guarda su valor como warehouseName
        product.setSelectedWarehouseName(warehouseName);
        // Obtiene la ubicación ingresada por el usuario y guarda su valor como locationInWarehouse
        product.setSelectedLocationInWarehouse(locationInWarehouse);

        // Pide los datos del siguiente producto recogido sin depósito, o guarda el estado si no queda ninguno
        Product nextProduct = getPickedProductWithoutWarehouseData();
        // Products are asked for one at a time. Each confirmation opens the next pending dialog
        // until none is left, and only then is the status saved.
        if (nextProduct != null) {
            showWarehouseInputDialog(nextProduct);
        } else {
            saveStatusAndStartPicked();
        }
    }

    /**
     * Dismissing clears warehouse data on every product, not only those already answered, and
     * cancels startPicked. indexOf gives -1 if currentProduct is not in the list.
     */
    @Override
    public void onWarehouseInputDismissed() {
        startPicked = false;
        for (Product product : productList) {
            product.setSelectedWarehouseName(null);
            product.setSelectedLocationInWarehouse(null);
        }
        currentItem = productList.indexOf(currentProduct);
        setProductDetailUi(true);
    }


    // ****************************************************************************************************************
    // ************************************************* RETRY DIALOG *************************************************
    // ****************************************************************************************************************

    @Override
    public void onRetryClientCall() {
        sendClientCallRequest();
    }

    // ****************************************************************************************************************
    // ******************************************* MISSING PRODUCTS ***************************************************
    // ****************************************************************************************************************

    @Override
    public void onMotiveOfMissingProductConfirmed(java.lang.String motiveText) {
        currentProduct.setMotiveOfMissing(motiveText);
        Log.d(Utils.LOG, "Product " + currentProduct.getName() + " marked as missing. Motive: " + motiveText);
        // Without a camera the photo step is skipped. Every photo outcome (taken, cancelled,
        // permission refused) also ends in nextProduct(false, false, null), so the flow always
        // advances.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // The photo tag is "missingProduct" followed by the product code.
            PhotoCameraFragment fragment = PhotoCameraFragment.getInstance(this, "missingProduct" + currentProduct.getCode());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.photoCameraFragmentContainer, fragment)
                    .commit();
        } else {
            nextProduct(false, false, null);
        }
    }

    @Override
    public void onPhotoTaken(java.lang.String photoPath) {
        // The photo path is recorded on the order before moving on.
        order.addPathOfMissingProductPhoto(photoPath);
        nextProduct(false, false, null);
    }

    @Override
    public void onCancelTakePhoto() {
        Log.d(Utils.LOG, "Cancelled take a picture of the missing product");
        nextProduct(false, false, null);
    }

    @Override
    public void onPermissionsNotAccepted() {
        Log.d(Utils.LOG, "The permissions to use the camera weren't accepted, it's use is skipped.");
        nextProduct(false, false, null);
    }
}

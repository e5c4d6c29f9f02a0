package com.dalnetia.janis.picking;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.KitAdapter;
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
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.FakeBottomSheet;
import com.dalnetia.janis.picking.views.ImageDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import com.dalnetia.janis.picking.views.WeighableFreePickingTotalsInfo;
import java.util.ArrayList;
import java.util.List;

public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener, OverlayFragment.Listener, BasketsFragment.OnBasketInteractionListener, LowBattery.OnFragmentInteractionListener, VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener, FreePickingAdapter.FreePickingAdapterListener, VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener, ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener, WeighableDialog.OnManualWeightInputListener, WeighablePackagesListFragment.WeighableListFragmentListener, ProductWeightDialogFragment.ProductWeightDialogListener, WeighableWeightInputDialog.Listener, FractionableWeightInputDialog.Listener, QuantityInputDialogFragment.Listener, WarehouseInputDialog.Listener, ClientCallResultDialog.Listener, MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {
    private SubstituteItemAdapter substituteAdapter;

    private ImageView productImage;

    private TextView weightPerUnitView;

    private TextView productCode;
    private TextView productRefId;
    private TextView productPrice;
    private TextView productTotalPrice;
    private LinearLayout productTotalWrapper;
    private TextView productListPrice;
    private TextView productTotalListPrice;
    private TextView productWarehouseName;
    private TextView productWarehouseLocation;
    private TextView productTitle;
    private TextView productBrand;
    private TextView totalItemsToPick;
    private TextView itemsPicked;
    private TextView kitItemsPicked;
    private TextView returnKitItemsPicked;
    private TextView kitTotalItemsToPick;
    private TextView returnKitTotalToPick;
    private TextView staticQuantity;
    private Button pickingOptionsButton;
    private View singlePickCameraButton;
    private ImageView freePickingCameraButton;
    private ImageView freePickingManual;
    private View freePickingCancel;
    private View freePickingNextButton;
    private View skipButtonView;
    private View weightInputButtonView;
    private View manualButtonView;
    private View optionsButtonView;
    private View perfectPickingButtonView;

    private FakeBottomSheet bottomSheet;

    private boolean startPicked;


    private View buttonsWrapper;

    private boolean returningKit;

    private ListView kitList;
    private KitAdapter kitAdapter;

    private WeighableFreePickingTotalsInfo weighableFreePickingTotalsInfo;

    private View searchFreePickingProductsTopButton;
    private View searchFreePickingProductsButton;

    private View overlaySubstituteView;

    private View overlayQuantityView;

    private Spinner productQuantitySpinner;

    private LinearLayout quantity_layout;
    private LinearLayout requiredWeight;
    private TextView requiredWeightTextView;
    private BasePickingCameraFragment pickingCameraFragment;

    private boolean isFreePicking;

    private String lastSeal;
    private Product currentProduct;

    private boolean isUseSealsEnabled;
    private boolean isPickingUnknownCodesEnabled;

    private boolean isBasketsAssignmentOnRoundEnabled;

    private boolean isNotSealedAndNotDetachedProduct;

    private boolean isCopyProductCodeOnLongClickEnabled;

    private boolean isPerfectPickingFractionableEnabled;
    private boolean isWeightManualInputFractionableEnabled;

    private boolean isPostponeEnabled;
    private Integer currentItem;
    private int currentFractionable;
    private boolean hasPerfectPicking;
    private boolean hasLocalProductCodes;

    private View progressbarWrapper;

    /**
     * lastSeal being set changes three things: the message, the extra middle button, and the type
     * passed to the overlay (1 versus 2).
     */
    private void showSealOverlay() {
        OverlayFragment overlayFragment = OverlayFragment.newInstance(
                getResources().getString(R.string.notice),
                getResources().getString(lastSeal != null ? R.string.sealsMessage : R.string.sealsMessageNew),
                null, "icn_precinto_popup", getResources().getString(R.string.yes), getResources().getString(R.string.no), lastSeal != null ? 1 : 2
        );

        overlayFragment.setMid(lastSeal != null ? getResources().getString(R.string.newSeal) : null);
        showOverlay(overlayFragment, "overlaySeal");
    }

    /**
     * Every overlay goes on the back stack. A back press removes it, and a non-empty stack is what
     * blocks the product list from opening.
     */
    private void showOverlay(Fragment f, String TAG) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentOverlay, f, TAG)
                .addToBackStack(null)
                .commit();
    }
    private void popAllFragmentsInBackStack() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // Loops until the stack is empty. An exception ends the loop and leaves the remaining
            // entries in place.
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (Exception e){
            //Can be IllegalStateException
        }

    }

    /**
     * All OverlayFragments are removed in one transaction. No transaction is started when none are
     * present. commitNow means they are gone once this returns.
     */
    private void closeAllOverlayFragments() {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction t = null;
        for (Fragment f : fragments) {
            if (f instanceof OverlayFragment) {
                if (t == null)
                    t = fm.beginTransaction();
                t.remove(f);
            }
        }
        if (t != null)
            t.commitNow();
    }

    //Este error no obedece al local product codes
    private boolean showError(Error e) {
        // Returns true when an overlay was shown, so callers can stop there.
        if (e != null) {
            OverlayFragment overlayFragment = OverlayFragment.newInstance(
                    getResources().getString(R.string.notice),
                    e.getMessage(),
                    null, "icn_substitution_off",
                    getResources().getString(R.string.understood), null,
                    6
            );
            showOverlay(overlayFragment, "overlayError");
            return true;
        }
        return false;
    }

    /**
     * Any open free-picking camera is released first, so the error UI is not covered by the
     * scanner.
     */
    private void showError(String code, Error e) {
        if (isFreePicking) {
            releaseFreePickingCamera();
        }
        // A fractionable product that was already substituted goes straight to substitute(null)
        // when local product codes are off, so no error or substitution prompt is shown for it.
        // With local codes on, it falls through to the normal checks.
        if (currentProduct.isFractionable() && currentProduct.isSubstituted() && !hasLocalProductCodes) {
            substitute(null);
            return;
        }

        // An explicit Error always wins over the code checks below. Its overlay is shown and
        // nothing else is evaluated.
        if (showError(e))
            return;

        boolean containsInLocalPickingCodes = false; //Indicates if the scanned code is among the local product codes

        if (hasLocalProductCodes) {
            containsInLocalPickingCodes = ProductInfoHandler.getInstance(this).contains(code);
        }
        boolean scannedCodeExistsInParadigmDatabase = false;
        if (isPickingUnknownCodesEnabled) {
            // Only codes outside the local list can set this flag, so at most one of the two flags
            // is true for a given code. The catalogue lookup runs only when unknown codes may be
            // picked.
            scannedCodeExistsInParadigmDatabase = ((Boolean) client.call("isProduct", code)).booleanValue() && !containsInLocalPickingCodes;
        }

        // With local product codes off this is always true. Substitution is then offered whenever
        // the conditions on the next line hold.
        boolean isScannedProductEqualToCurrentProduct = scannedCodeExistsInParadigmDatabase || containsInLocalPickingCodes ||
                !hasLocalProductCodes;

        // A fractionable product offers substitution only before any of its codes has been picked.
        // Kit returns and pre-picking rounds never offer it.
        if (isNormalSubstitutionEnabled() && isScannedProductEqualToCurrentProduct && !returningKit && !order.isPrePickingRound() && (!currentProduct.isFractionable() || currentProduct.getPickedCodes().isEmpty())) {
            TextView substituteMessage = findViewById(R.id.overlaySubstituteMessage);
            substituteMessage.setText(getResources().getString(currentProduct.hasSubstitutionFakeNone() ? R.string.fakeNoneSubstitutionExcerpt : R.string.invalid_code_substitute));

            overlaySubstituteView.setVisibility(View.VISIBLE);
        } else {
            // The local-code overlay appears only when the local list is on and the code is not in
            // it. Every other case uses the static error view in the layout.
            if (hasLocalProductCodes && !containsInLocalPickingCodes && !order.isPrePickingRound()) {
                // We display an error message when the local configuration is ON, and the code is not among the local product codes
                OverlayFragment overlayFragment = OverlayFragment.newInstance(
                        getResources().getString(R.string.notice),
                        getResources().getString(R.string.invalid_code_local_ean),
                        getResources().getString(R.string.invalid_code_excerpt), "icn_substitution_off",
                        getResources().getString(R.string.understood), null,
                        6
                );
                showOverlay(overlayFragment, "overlayError");
            } else {
                findViewById(R.id.overlayError).setVisibility(View.VISIBLE);
            }

        }
    }

    private void showFractionableError() {
        Toast.makeText(this, getResources().getString(R.string.alreadySubstituted), Toast.LENGTH_LONG).show();
    }

    public void openSpinner(View v) {
        // Quantity cannot be changed while a kit is being returned.
        if (!returningKit) {
            productQuantitySpinner.performClick();
        }
    }

    /**
     * Returns 0 when nothing is selected or the selected item is not a plain integer.
     */
    private int getSelectedQuantityFromSpinner() {
        int quantity = 0;
        try {
            quantity = Integer.parseInt(productQuantitySpinner.getSelectedItem().toString());
        } catch (Exception e){
            //Spinner does not have a valid item
        }
        return quantity;
    }

    /**
     * Seals are never requested on rounds, whatever the setting.
     */
    private boolean sealingEnabled() {
        return !order.isRound() && isUseSealsEnabled;
    }

    private void startPicked() {
        startPicked(true);
    }

    /**
     * When validation yields a Warning, only the confirmation overlay is shown and startPicked
     * stays unchanged. The steps after it run in a fixed order: seal prompt, then warehouse input,
     * then saving.
     */
    private void startPicked(boolean validateInactiveProducts) {

        if (validateInactiveProducts){
            Object message = calculateOrderTotal();
            if (message instanceof Warning){
                String text = ((Warning) message).getMessage();
                OverlayFragment overlayFragment = OverlayFragment.newInstance(
                        getResources().getString(R.string.notice),
                        text,
                        null, "icn_alert",
                        getResources().getString(R.string.yes), getResources().getString(R.string.cancel),
                        11
                );
                showOverlay(overlayFragment, "overlayPickedWarning");
                return;
            }
        }

        startPicked = true;
        // The seal prompt appears only for a picked product that is neither sealed nor marked as
        // seal-ignored.
        if (currentProduct != null && sealingEnabled() && currentProduct.isPicked() && !currentProduct.isSealed() && !currentProduct.isSealIgnored() && !isNotSealedAndNotDetachedProduct) {
            showSealOverlay();
        } else if (warehouseInputIsRequired()) {
            showWarehouseInputDialog(getPickedProductWithoutWarehouseData());
        } else {
            saveStatusAndStartPicked();
        }
    }

    /**
     * Status is saved before the Picked screen opens. Request code 1 is what onActivityResult
     * matches on return.
     */
    private void saveStatusAndStartPicked() {
        savePickingStatus();
        clearAnimations();
        startActivityForResult(new Intent(this, Picked.class), 1);
    }

    private void clearAnimations(){
        // A missing view or a failure here is ignored. Only the animation is affected.
        try { findViewById(R.id.freePicking).clearAnimation(); } catch (Exception e){}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are not read. Any return from Picked resets the flag and the
        // current item.
        if(requestCode == 1){
            Log.d(Utils.LOG, "Back from picked!");
            startPicked = false;
            // This points at the last product. An empty list gives -1.
            currentItem = productList.size() - 1;
            setProductDetailUi(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setUIElements() {
        setupTimer();

        productQuantitySpinner = (Spinner) findViewById(R.id.quantity);
        productImage = (ImageView) findViewById(R.id.productImage);
        productCode = (TextView) findViewById(R.id.productCode);
        productRefId = (TextView) findViewById(R.id.product_ref_id);
        productPrice = (TextView) findViewById(R.id.productPrice);
        productTotalPrice = (TextView) findViewById(R.id.productTotalPrice);
        productTotalWrapper = (LinearLayout) findViewById(R.id.productTotalWrapper);
        productListPrice = (TextView) findViewById(R.id.productListPrice);
        productTotalListPrice = (TextView) findViewById(R.id.productTotalListPrice);
        productWarehouseName = (TextView) findViewById(R.id.productWarehouseName);
        productWarehouseLocation = (TextView) findViewById(R.id.productWarehouseLocation);
        productTitle = (TextView) findViewById(R.id.productTitle);
        productBrand = (TextView) findViewById(R.id.productBrand);
        totalItemsToPick = (TextView) findViewById(R.id.totalToPick);
        kitTotalItemsToPick = (TextView) findViewById(R.id.kitTotalToPick);
        returnKitTotalToPick = (TextView) findViewById(R.id.returnKitTotalToPick);
        itemsPicked = (TextView) findViewById(R.id.currentPicked);
        kitItemsPicked = (TextView) findViewById(R.id.kitCurrentPicked);
        returnKitItemsPicked = (TextView) findViewById(R.id.returnKitCurrentPicked);
        staticQuantity = (TextView) findViewById(R.id.staticQuantity);
        bottomSheet = (FakeBottomSheet) findViewById(R.id.fakeBottomSheet);
        pickingOptionsButton = findViewById(R.id.pickingOptionsButton);
        weightInputButtonView = findViewById(R.id.weightInputButton);
        manualButtonView = findViewById(R.id.manual);
        skipButtonView = findViewById(R.id.skipPicking);
        optionsButtonView = findViewById(R.id.options);
        perfectPickingButtonView = findViewById(R.id.perfectPicking);
        kitList = (ListView) findViewById(R.id.kitListView);
        freePickingManual = (ImageView) findViewById(R.id.freePickingManual);
        freePickingCancel = findViewById(R.id.freePickingCancel);
        freePickingNextButton = findViewById(R.id.freePickingNext);
        searchFreePickingProductsTopButton = findViewById(R.id.freePickingSearchButtonTop);
        searchFreePickingProductsButton = findViewById(R.id.freePickingSearchButton);
        weighableFreePickingTotalsInfo = (WeighableFreePickingTotalsInfo) findViewById(R.id.freePickingAccumulatedWrapper);
        overlaySubstituteView = findViewById(R.id.overlaySubstitute);
        overlayQuantityView = findViewById(R.id.overlayQuantity);
        weightPerUnitView = findViewById(R.id.product_weight_per_unit);
        progressbarWrapper = findViewById(R.id.progressbar_wrapper);

        // Perfect picking hides the manual button. In portrait it replaces the weight button; in
        // landscape the weight button stays and the fab wrapper is hidden. Options may be absent
        // from some layouts, hence the null checks. With no current product, only
        // hasPerfectPicking counts.
        if ((currentProduct != null && currentProduct.isFractionable() && isPerfectPickingFractionableEnabled) || hasPerfectPicking) {
            manualButtonView.setVisibility(View.GONE);

            if (!Utils.isLandscapeMode(getApplicationContext())){
                weightInputButtonView.setVisibility(View.GONE);
                perfectPickingButtonView.setVisibility(View.VISIBLE);
                if (optionsButtonView != null)
                    optionsButtonView.setVisibility(View.GONE);
            } else {
                weightInputButtonView.setVisibility(View.VISIBLE);
                findViewById(R.id.thefabWrapper).setVisibility(View.GONE);
                if (optionsButtonView != null)
                    optionsButtonView.setVisibility(View.VISIBLE);
            }


        } else if (currentProduct != null && currentProduct.isFractionable() && isWeightManualInputFractionableEnabled) {
            weightInputButtonView.setVisibility(View.VISIBLE);
            manualButtonView.setVisibility(View.GONE);
            perfectPickingButtonView.setVisibility(View.GONE);

        } else {
            manualButtonView.setVisibility(View.VISIBLE);
        }

        // Without a camera feature neither camera button is looked up or wired. Both fields stay
        // null.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            singlePickCameraButton = findViewById(R.id.camera);
            if (singlePickCameraButton != null) {
                singlePickCameraButton.setVisibility(View.VISIBLE);
                singlePickCameraButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acting on ACTION_DOWN and returning true consumes the whole gesture, so
                        // one press toggles the scanner open or closed.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (pickingCameraFragment != null && pickingCameraFragment.isShowing()) {
                                releaseSinglePickingCamera();
                            } else {
                                openSinglePickingScanner();
                                showMainToolbar(false);
                                // Visibilities are saved before hiding views, so closing the
                                // camera can restore them.
                                saveVisibilities();
                                hideViewsForCamera();
                                singlePickCameraButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));

                            }
                        }
                        return true;
                    }
                });
            }

            freePickingCameraButton = ((ImageView) findViewById(R.id.freePickingCamera));
            if (freePickingCameraButton != null) {
                freePickingCameraButton.setVisibility(View.VISIBLE);

                freePickingCameraButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (pickingCameraFragment != null && pickingCameraFragment.isShowing()) {
                                releaseFreePickingCamera();

                            } else {
                                openFreePickingScanner();
                                showMainToolbar(false);
                                hideStatusFrame();
                                freePickingManual.setVisibility(View.GONE);
                                freePickingCancel.setVisibility(View.GONE);
                                freePickingCameraButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
                                pickingOptionsButton.setVisibility(View.GONE);
                                // This is the only place shown that sets free picking. showError
                                // uses it to release the free-picking camera.
                                isFreePicking = true;
                            }
                        }
                        return true;
                    }
                });
            }
        }


        quantity_layout = (LinearLayout) findViewById(R.id.quantity_layout);
        requiredWeight = (LinearLayout) findViewById(R.id.linearLayout_required_weight);
        requiredWeightTextView = (TextView) findViewById(R.id.textview_required_product_weight);


        buttonsWrapper = findViewById(R.id.buttonsWrapper);

        kitAdapter = new KitAdapter(this, null);
        kitList.setAdapter(kitAdapter);
        setCommentsAndServicesUI();

        setSubstitutesUI();

        if (order != null) {
            // The round badge is hidden only for a round with basket assignment on and a single
            // order. The cast runs only when isRound() was true.
            findViewById(R.id.roundChocolate).setVisibility(order.isRound() && (!isBasketsAssignmentOnRoundEnabled || ((Round) order).getTotalOrders() > 1) ? View.VISIBLE : View.GONE);
        }

        // ORing in the strike-through flag keeps any paint flags already set.
        productListPrice.setPaintFlags(productListPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        productQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int quantity = getSelectedQuantityFromSpinner();

                // The new quantity is copied to every substitute, so the substitute list shows the
                // same amount.
                if(substituteAdapter != null && currentProduct != null) {
                    ArrayList<Product> substitutes = currentProduct.getSubstitutes();
                    for(int i = 0; i < substitutes.size(); i++) {
                        substitutes.get(i).setPickedQuantity(quantity);
                    }
                    substituteAdapter.updateProducts(substitutes);
                }
                if (currentProduct != null && currentProduct.isFractionable()) {
                    ((TextView) findViewById(R.id.fractionableTotalToPick)).setText(Integer.toString(quantity));
                    // When more fractions are already counted than the new quantity allows, the
                    // product is advanced. For example, 3 fractions with the quantity lowered to 2
                    // moves to the next product.
                    if (currentFractionable > quantity) {
                        nextProduct();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if(isPostponeEnabled) {
            skipButtonView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showPostpone();
                    return true;
                }
            });
        }
        if(isCopyProductCodeOnLongClickEnabled) {
            productCode.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    copyTextToClipboard();
                    return true;
                }
            });
        }

        findViewById(R.id.pickingStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while any overlay or fragment is on the back stack.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    return;
                openProductList();
            }
        });
        freePickingManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwarding the click keeps manual entry on a single handler for both buttons.
                manualButtonView.performClick();
            }
        });

        findViewById(R.id.startAudit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAudit(false);
            }
        });
        final SwitchCompat productListSwitch = (SwitchCompat) findViewById(R.id.productListSwitch);
        productListSwitch.setVisibility(View.VISIBLE);
        productListSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                productListAdapter.setFilterPicked(isChecked);
            }
        });
        // Runs after all visibility setup, so the saved state is the starting layout.
        saveVisibilities();

        productImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                new ImageDialog(Picking.this, currentProduct.getImage()).show();
            }
        });
    }

}

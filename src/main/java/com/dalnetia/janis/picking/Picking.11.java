package com.dalnetia.janis.picking;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
import com.dalnetia.janis.picking.balance.BalanceService;
import com.dalnetia.janis.picking.balance.BaseWeighableFragment;
import com.dalnetia.janis.picking.balance.BasicConfirmationDialog;
import com.dalnetia.janis.picking.balance.WeighableDialog;
import com.dalnetia.janis.picking.balance.WeighablePackagesListFragment;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.FractionableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.LowBattery;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.PhotoCameraFragment;
import com.dalnetia.janis.picking.fragments.SubstitutesPickingCameraFragment;
import com.dalnetia.janis.picking.fragments.VirtualSubstitutesFragment;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.interfaces.Callback;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.Flags;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Picking screen activity. It receives callbacks from the camera, basket, overlay, weighable and
 * dialog fragments and drives the current product through scanning, weighing, substitutes and
 * skipping.
 */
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

    /**
     * Static scan guard. It is set by the free and substitute scan handlers and cleared at the end
     * of the check-mark fade-out or in restorePickingView.
     */
    private static boolean isScanning = false;

    private java.lang.String SCANDIT_KEY;
    private int barcodeOffset;
    private View buttonsWrapper;
    private Product currentProduct;
    private boolean hasPerfectPicking;
    private boolean isAddWeightOfScannedWeighableProductsEnabled;
    private boolean isSendWeightFromSubstituteLongCodeEnabled;
    private BasePickingCameraFragment pickingCameraFragment;
    private boolean usesExternalScale;
    private VirtualSubstitutesFragment virtualSubstitutesFragment;
    private BaseWeighableFragment weighableFragment;
    private WeighablePackagesListFragment weighablePackagesListFragment;
    private java.lang.String weightPattern;
    private int weightThresholdPercentage;

    private Integer currentItem;
    private Integer lastBasketPosition;
    private java.lang.String weighablesProductCodeType;

    private boolean startPicked;

    private boolean isFreePicking;
    private Flags action;
    private Button pickingOptionsButton;
    private View singlePickCameraButton;
    private ImageView freePickingCameraButton;
    private ImageView freePickingManual;
    private View freePickingCancel;

    private View skipButtonView;
    private View manualButtonView;
    private Integer lastPosition;
    private LinearLayout quantity_layout;
    private LinearLayout requiredWeight;
    private TextView requiredWeightTextView;

    @Override
    public void openProductList() {
        RelativeLayout productListWrapper = findViewById(R.id.productListWrapper);
        View fabWrapper = findViewById(R.id.fabWrapper);
        // Toggles the list: a second call while it is visible closes it. Opening also closes free
        // picking and fades the FAB wrapper out over 300 ms.
        if (productListWrapper.getVisibility() == View.VISIBLE) {
            closeProductList(null);
        } else {
            closeFreePicking();
            // currentProduct must be non-null here, since its id marks the current row in the
            // list.
            productListAdapter.updateProducts(productList, currentProduct.getId());
            Utils.fadeIn(productListWrapper, 300);
            Utils.fadeOut(fabWrapper, 300);
        }
    }

    @Override
    public void productListClicked(int position) {
        // lastPosition keeps the first unpicked index only when the user jumps to a different
        // item. Selecting that same item clears it to null.
        lastPosition = getFirstNotPickedIndex();
        if (lastPosition != null && position == lastPosition) {
            lastPosition = null;
        }
        currentItem = position;
        Utils.log("Current Item: " + currentItem);
        setProductDetailUi(false);
        closeProductList(null);
    }

    @Override
    public void auditProductListClicked(LinkedList<Product> sectionItems, int position) {
        // The position is relative to the section list, so the product is mapped back to its index
        // in productList by id.
        int selectedId = sectionItems.get(position).getId();
        currentItem = findItemPosById(productList, selectedId);
        Utils.log("Current Item: " + currentItem);
        setProductDetailUi(false);
        closeProductList(null);
    }

    private void deactivateBasket(int pos) {
        // positions beyond the sixth basket have no map view
        if (pos + 1 > 6) return;
        try {
            View basket = findViewById(getResources()
                    .getIdentifier("pickingBasketMap" + pos, "id", getPackageName()));
            Utils.setBackground(basket, ContextCompat
                    .getDrawable(this, R.drawable.chocolate_border));
        } catch (NullPointerException ignore) {
            Utils.log("Nullpointer!");
        }
    }

    private void activateBasket(int pos) {
        View basket;
        try {
            Utils.log("Deactivating: " + lastBasketPosition);
            Utils.log("Activating: " + pos);
            // The previous basket is un-highlighted before the new position is stored, so at most
            // one map view shows as active.
            deactivateBasket(lastBasketPosition);
            lastBasketPosition = pos;
            basket = findViewById(getResources()
                    .getIdentifier("pickingBasketMap" + pos, "id", getPackageName()));
            basket.setBackgroundColor(ContextCompat.getColor(this, R.color.multipickingBasketsBlue));
            ((TextView) findViewById(R.id.currentPos)).setText(pos + 1 + "");
        } catch (NullPointerException ignore) {

        }
    }

    public void editBasket(View view) {
        BasketsFragment basketsFragment = ((BasketsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentBaskets));
        if (basketsFragment != null) {
            basketsFragment.edit(view);
        }
    }

    @Override
    public void overlayOnClose(int type, boolean isBack) {
        // When isBack is true the back stack is left alone; otherwise the overlay is popped here.
        if (!isBack) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void overlayOnConfirm(int type) {
        // Overlays are closed before dispatching, so every action runs with no overlay on screen.
        // Types without a case only close the overlays.
        closeAllOverlayFragments();
        switch (type) {
            case 1:
                confirmSeal();
                break;
            case 2:
                newSeal();
                break;
            case 3:
                postpone();
                break;
            case 4:
                prepick();
                break;
            case 6:
                action.unsetFlag((byte) 8);
                break;
            case 8:
            case 12:
                skip();
                break;
            case 10:
                skipSeal();
                break;
            case 11:
                startPicked(false);
                break;
            case 15:
                // Calls the BaseAudit back handling directly rather than any back handling defined
                // in this class.
                super.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void overlayOnCancel(int type) {
        closeAllOverlayFragments();
        switch (type) {
            case 1:
            case 2:
                skipSealInNotDetachedProduct();
                break;
            case 3:
                closePostpone(null);
                break;
            case 9:
                action.unsetFlag((byte) 8);
                break;
            case 11:
                resetCurrentProduct();
                break;
        }
    }

    @Override
    public void overlayOnMid(int type) {
        closeAllOverlayFragments();
        switch (type) {
            case 1:
                newSeal();
                break;
            case 8:
                setProductPending();
                break;
            case 12:
                postpone();
                break;
        }
    }

    @Override
    public void overlayOnBack(int overlay) {
        if (overlay == 9) {
            action.unsetFlag((byte) 8);
        }
    }

    @Override
    public void basketFullListener(int position) {
        BasketsFragment basketsFragment = ((BasketsFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentBaskets));
        if (basketsFragment != null) {
            // The baskets fragment is removed with an asynchronous commit, so it may still be
            // found until the transaction executes.
            getSupportFragmentManager().beginTransaction().remove(basketsFragment).commit();
        }
        activateBasket(position);
        // The order is re-read from DataHolder after a basket fills, so later steps see the
        // current order state.
        order = DataHolder.getInstance().getOrder();
    }

    @Override
    public void onBatteryButtonClicked(boolean confirmed, Callback callback) {
        // Picking status is saved only when the dialog was not confirmed. When it was confirmed,
        // nothing runs and the callback is not invoked.
        if (!confirmed) {
            savePickingStatus(true, callback);
        }
    }

    @Override
    public void onManualPress() {
        manualFragment();
    }

    @Override
    public void virtualSubstitutesDone(ArrayList<Product> virtualSubstitutePickedList) {
        if (isSendWeightFromSubstituteLongCodeEnabled) {
            currentProduct.resetPickedWeights();
        }
        // The weights are reset once before the loop, so substitute weights replace earlier picked
        // weights instead of being appended to them.
        ArrayList list = new ArrayList<>();
        for (Product product : virtualSubstitutePickedList) {
            if (isSendWeightFromSubstituteLongCodeEnabled) {
                currentProduct.addPickedWeightsList(product.getPickedWeights());
            }

            if (isAddWeightOfScannedWeighableProductsEnabled) {
                currentProduct.addPickedWeight(obtainWeightFromProductCode(java.lang.String.valueOf(product.getCode()), false), false);
            }

            list.add(product.getCode());
        }

        // If checkBarcode returns an Error, the method returns after showing it. The substitute
        // list, skipped state, flag 16 and fragments are then left as they were, but any weight
        // changes made above are kept.
        Object value = client.call("checkBarcode", list, currentProduct, getApplicationContext());
        if (value instanceof Error) {
            showError((Error) value);
            return;
        }

        currentProduct.setVirtualSubstituteList(virtualSubstitutePickedList);
        currentProduct.setSkipped(true);
        removeSubstituteData();
        action.unsetFlag((byte) 16);
        popAllFragmentsInBackStack();
        virtualSubstitutesFragment = null;
        // Only a Warning result reaches nextProduct; any other non-Error value passes null.
        nextProduct(true, false, value instanceof Warning ? (Warning) value : null);
    }

    // SHOW HIDE LAYOUTS METHODS

    private void showMainToolbar(boolean show) {
        findViewById(R.id.toolbarMainContent).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.toolbarCameraPrompt).setVisibility(show ? View.GONE : View.VISIBLE);
        // The up arrow follows the main toolbar and is hidden while the camera prompt is shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }

    private void showMainToolbar(boolean show, int promptTextId) {
        showMainToolbar(show);
        TextView cameraPromptView = findViewById(R.id.toolbarCameraPrompt);
        // The prompt text is set after the visibility switch, so the prompt shows the given string
        // whenever this overload is used.
        cameraPromptView.setText(getString(promptTextId));
    }

    // SINGLE PICKING CAMERA METHODS

    @Override
    public void onSingleCodeScanned(final java.lang.String codeScanned) {
        playScanningTone();
        final ImageView confirmImage = findViewById(R.id.picking_check);
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(100);
        fadeOut.setStartOffset(600);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The camera is released before checkBarcode, so the barcode is handled with the
                // picking view already restored.
                releaseSinglePickingCamera();
                checkBarcode(codeScanned);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                confirmImage.setVisibility(View.GONE);
                isScanning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation fadein = new AlphaAnimation(0, 1);
        fadein.setDuration(100);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                confirmImage.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        confirmImage.setVisibility(View.VISIBLE);
        confirmImage.startAnimation(fadein);
    }

    // FREE PICKING CAMERA METHODS

    @Override
    public void onFreePickingCodeScanned(java.lang.String codeScanned) {
        // Drops scans until the check-mark animation ends or restorePickingView runs. The flag is
        // static, so it is shared by every instance of this activity.
        if (isScanning) return;
        isScanning = true;
        playScanningTone();
        checkBarcode(codeScanned);
        animatePickingCheck();
    }

    // SUBSTITUTE FREE PICKING CAMERA METHODS

    @Override
    public void onSubstituteCodeScanned(java.lang.String codeScanned) {
        if (isScanning) return;
        isScanning = true;
        playScanningTone();
        checkBarcode(codeScanned);
        animatePickingCheck();
    }

    @Override
    public void onSubstitutesCameraPressed(Product product) {
        // The substitute camera replaces whatever is in its container. The toolbar, status frame
        // and manual and skip buttons are hidden until restorePickingView.
        pickingCameraFragment = SubstitutesPickingCameraFragment
                .getInstance(this, product.getImage(), product.getName(),
                        product.getComment(), product.getBrand(),
                        product.getCode(), SCANDIT_KEY);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.substitutesPickingCameraContainer,
                        pickingCameraFragment)
                .commit();
        showMainToolbar(false);
        hideStatusFrame();
        manualButtonView.setVisibility(View.GONE);
        skipButtonView.setVisibility(View.GONE);
        // singlePickCameraButton may be null, so it is recolored only when present.
        if (singlePickCameraButton != null) {
            singlePickCameraButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
        }
    }

    private void hideStatusFrame() {
        findViewById(R.id.statusFrame).setVisibility(View.GONE);
        findViewById(R.id.statusFrameText).setVisibility(View.GONE);
    }

    @Override
    public void onSubstitutesCameraReleased() {
        restorePickingView();
    }

    private void animatePickingCheck() {
        final ImageView confirmImage = findViewById(R.id.picking_check);
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(100);
        fadeOut.setStartOffset(600);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                confirmImage.setVisibility(View.GONE);
                isScanning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AlphaAnimation fadein = new AlphaAnimation(0, 1);
        fadein.setDuration(100);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                confirmImage.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        confirmImage.setVisibility(View.VISIBLE);
        confirmImage.startAnimation(fadein);
    }

    private void restorePickingView() {
        // pickingCameraFragment must be non-null here; every camera release path goes through this
        // removal.
        getSupportFragmentManager().beginTransaction().remove(pickingCameraFragment).commit();
        showMainToolbar(true);
        findViewById(R.id.statusFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.statusFrameText).setVisibility(View.VISIBLE);

        restoreVisibilities();
        if (singlePickCameraButton != null) {
            singlePickCameraButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        // Clears the scan guard here too, so closing the camera before the animation ends still
        // lets the next scan through.
        isScanning = false;
    }

    private void releaseFreePickingCamera() {
        restorePickingView();
        // show views that were hidden on camera view
        freePickingManual.setVisibility(View.VISIBLE);
        freePickingCancel.setVisibility(View.VISIBLE);

        if (freePickingCameraButton != null) {
            freePickingCameraButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        // Ending free picking restores the options button and clears isFreePicking after the
        // shared view restore.
        pickingOptionsButton.setVisibility(View.VISIBLE);
        isFreePicking = false;
    }

    private void releaseSinglePickingCamera() {
        restorePickingView();
        BasketsFragment basketsFragment = ((BasketsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragmentBaskets));
        if (basketsFragment != null) {
            // The baskets fragment leaves camera mode only if it is present; the manual and start
            // buttons are shown only when they exist in the layout.
            basketsFragment.setOnCameraMode(false);
        }
        if (findViewById(R.id.manualButton) != null) {
            findViewById(R.id.manualButton).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.startRound) != null) {
            findViewById(R.id.startRound).setVisibility(View.VISIBLE);
        }
    }

    private void releaseSubstitutesPickingCamera() {
        restorePickingView();
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("virtual_substitutes_fragment");
        if (fragment != null) {
            ((VirtualSubstitutesFragment) fragment).setInCameraMode(false);
        }
        if (findViewById(R.id.substitutesCamera) != null) {
            findViewById(R.id.substitutesCamera).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        if (findViewById(R.id.virtual_substitutes_manual_button) != null) {
            findViewById(R.id.virtual_substitutes_manual_button).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.virtual_substitutes_end_button) != null) {
            findViewById(R.id.virtual_substitutes_end_button).setVisibility(View.VISIBLE);
        }
    }

    // WEIGHABLE FRAGMENT METHODS

    @Override
    public void openManualInputDialog() {
        WeighableDialog weightInput = new WeighableDialog();
        // The dialog is shown with an empty tag, so it cannot be found again by tag.
        weightInput.show(getSupportFragmentManager(), "");
    }

    @Override
    public void openWeighablePackagesList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        weighablePackagesListFragment.setWeighableListFragmentListener(this);

        // The list fragment is added only once; later calls just show it. Adding an already-added
        // fragment throws an IllegalStateException.
        if (!weighablePackagesListFragment.isAdded()) {
            transaction.add(R.id.weighable_packages_container, weighablePackagesListFragment,
                    getResources().getString(R.string.list_weighable_packages_fragment_name));
        }
        transaction.show(weighablePackagesListFragment);
        transaction.commit();
    }

    @Override
    public void addPackageToList(Double balanceCurrentValue) {
        weighablePackagesListFragment.updateConfirmedPackagesList(balanceCurrentValue, currentProduct.getProductCodeType());
    }

    @Override
    public void startBalanceService() {
        // The service is started before the fragment is told it is running; stopping follows the
        // same order.
        startService(new Intent(this, BalanceService.class));
        weighableFragment.setServiceState(true);
    }

    @Override
    public void stopBalanceService() {
        stopService(new Intent(this, BalanceService.class));
        weighableFragment.setServiceState(false);
    }

    @Override
    public void nextButtonClick() {
        ArrayList<com.dalnetia.janis.picking.balance.Package> packageItemList;

        // While flag 64 is set, confirmed packages go back to free picking instead of being
        // recorded on the current product.
        if (action.isFlagSet((byte) 64)) {
            packageItemList = weighablePackagesListFragment.getConfirmedPackages();
            resumeFreePicking(packageItemList);
        } else {
            // With perfect picking and no confirmed packages, the user must confirm before perfect
            // picking starts. Cancelling leaves the screen unchanged.
            if (hasPerfectPicking == true && weighablePackagesListFragment.getConfirmedPackageCount() == 0) {
                new BasicConfirmationDialog()
                        .setMessage(getBaseContext(), R.string.perfect_picking_confirmation)
                        .setListener(new BasicConfirmationDialog.Listener() {
                            @Override
                            public void onAccept() {
                                startPerfectPicking();
                            }

                            @Override
                            public void onCancel() {
                            }
                        })
                        .show(getSupportFragmentManager(), "basic_confirmation_dialog");
            } else {
                packageItemList = weighablePackagesListFragment.getConfirmedPackages();
                for (com.dalnetia.janis.picking.balance.Package packageItem : packageItemList) {
                    // Each confirmed package adds its code and weight. The same temporary long
                    // code is added once per package when it is not empty.
                    currentProduct.addPickedCodes(packageItem.getProductCode(), false);
                    if (!currentProduct.getTmpLongCode().isEmpty()) {
                        currentProduct.addLongCode(currentProduct.getTmpLongCode(), false);
                    }
                    // The weight is truncated, not rounded, before being stored as text; 1234.9
                    // becomes "1234".
                    currentProduct.addPickedWeight(java.lang.String.valueOf(packageItem.getWeight().intValue()), false);
                }

                Warning warning = null;
                // If no code was picked, nextProduct gets a not-weighed warning and true as its
                // first argument; otherwise it gets false and null.
                if (currentProduct.getPickedCodes().isEmpty()) {
                    warning = new Warning(getString(R.string.weighable_product_not_weighed_warning));
                }
                nextProduct(warning != null, true, warning);
            }
        }
    }

    @Override
    public void omitButtonClick(View view) {
        // While flag 64 is set, omitting returns to free picking instead of skipping the current
        // product.
        if (action.isFlagSet((byte) 64)) {
            resumeFreePicking();
            return;
        }
        skip(view);
    }

    // WEIGHABLE DIALOG METHODS

    @Override
    public void sendInput(Double value) {
        weighableFragment.onManualInputReceived(value);
    }

    @Override
    public void onCancelManualInput() {
        weighableFragment.onCancelManualInput();
    }

    // WEIGHTABLE PACKAGES LIST METHODS

    @Override
    public void closeList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(weighablePackagesListFragment);
        transaction.commit();
    }

    @Override
    public void deletePackageItem(Double value) {
        weighableFragment.onRemovePackage(value);
    }

    private void showWeighableLayout() {
        // Returns when there is no current item, or when currentItem equals productList.size(),
        // one past the last product.
        if (currentItem == null || currentItem == productList.size()) return;
        // The quantity and button areas are hidden so only the weighable controls stay on screen;
        // the required-weight row appears only with an external scale.
        buttonsWrapper.setVisibility(View.GONE);
        quantity_layout.setVisibility(View.GONE);

        if (usesExternalScale) {
            requiredWeight.setVisibility(View.VISIBLE);
        }

        requiredWeightTextView.setText(currentProduct.getFormattedQuantity(weightPattern));

        // Lists are reset only on fragments that are already added. A fragment not yet added gets
        // no data here.
        if (weighablePackagesListFragment.isAdded()) {
            weighablePackagesListFragment.setWeighableList(currentProduct.getPickedCodes(), currentProduct.getPriceDouble(),
                    barcodeOffset, weighablesProductCodeType);
        }

        if (weighableFragment.isAdded()) {
            weighableFragment.resetFragment(currentProduct.getPickedCodes(), currentProduct.getPriceDouble(),
                    barcodeOffset, weighablesProductCodeType);
        }

        // The threshold is set every time, whether or not the fragment is added.
        weighableFragment.setWeightThresholdPercentage(weightThresholdPercentage);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(weighableFragment);
        // commitAllowingStateLoss lets this run after the activity state was saved without
        // throwing. In that case the show may be lost on restore.
        transaction.commitAllowingStateLoss();
    }
}

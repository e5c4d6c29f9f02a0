package com.dalnetia.janis.picking;
import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;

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
import com.dalnetia.janis.picking.fragments.ProductSearchFragment;
import com.dalnetia.janis.picking.fragments.VirtualSubstitutesFragment;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Flags;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.Chocolate;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import com.dalnetia.janis.picking.views.WeighableFreePickingTotalsInfo;
import com.squareup.picasso.Picasso;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Picking screen for the current product. It implements the callbacks of its fragments and
 * dialogs, and this part handles free picking, product search, weighing free-picked weighable
 * products and the action-icon menu.
 */
public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener, OverlayFragment.Listener,
        BasketsFragment.OnBasketInteractionListener, LowBattery.OnFragmentInteractionListener,
        VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener,
        FreePickingAdapter.FreePickingAdapterListener, VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener,
        ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener, WeighableDialog.OnManualWeightInputListener,
        WeighablePackagesListFragment.WeighableListFragmentListener, ProductWeightDialogFragment.ProductWeightDialogListener,
        WeighableWeightInputDialog.Listener, FractionableWeightInputDialog.Listener,
        QuantityInputDialogFragment.Listener, WarehouseInputDialog.Listener, ClientCallResultDialog.Listener,
        MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {
    private Product currentProduct;
    /**
     * Bit flags for the open panels. Flag 2 is set while the free-picking panel is open, 32 while
     * product search is shown, and 64 while a free-picked weighable product is being weighed.
     */
    private Flags action;

    private Integer lastBasketPosition;

    private TextView productTitle;
    private TextView productBrand;
    private ImageView productImage;
    private Spinner productQuantitySpinner;
    private TextView productCode;
    private TextView productPrice;
    private LinearLayout productTotalWrapper;
    private TextView productTotalPrice;
    private TextView staticQuantity;

    private View frameWrapper;
    private View manualButtonView;
    private View weightInputButtonView;
    private View skipButtonView;

    private ListView freePickingList;
    private FreePickingAdapter freePickingAdapter;
    private View searchFreePickingProductsButton;
    private View searchFreePickingProductsTopButton;
    private View freePickingNextButton;
    private View freePickingCancel;
    private TextView productListPrice;
    private TextView productTotalListPrice;
    private ImageView priorityIcon;
    private ImageView commentIcon;
    private ImageView servicesIcon;
    private ImageView promotionsIcon;

    // menu
    private RelativeLayout drawer;
    private View drawerLayer;
    private LinearLayout closeDrawer;
    private RelativeLayout drawerWrapper;

    private BaseWeighableFragment weighableFragment;
    private WeighablePackagesListFragment weighablePackagesListFragment;
    private WeighableFreePickingTotalsInfo weighableFreePickingTotalsInfo;

    private boolean usesExternalScale;
    private boolean isShowFreePickedWeightEnabled;
    private boolean isCheckWeightThresholdOnFreePickingEnabled;
    private boolean isAddWeightOfScannedWeighableProductsEnabled;

    private boolean isForceManualWeightInputEnabled;
    private int barcodeOffset;
    private java.lang.String weightPattern;
    private boolean hasLocalProductCodes;
    private boolean isShowProductSearchEnabled;

    private boolean freePicking;

    /**
     * True with no current product, or when the product is weighable, but only if the external
     * scale is in use.
     */
    private boolean isWeighableFreePickingMode() {
        return usesExternalScale && (currentProduct == null || currentProduct.isWeighable());
    }

    /**
     * A barcode passes if the current product accepts it. When local product codes exist, it also
     * passes if the local product info contains it. Otherwise an error overlay is shown and false
     * is returned. currentProduct must be non-null.
     */
    private boolean validateFreePick(java.lang.String barcode) {
        boolean barcodeValid = true;

        if (!currentProduct.checkBarcode(this, client, barcode).is(Product.CHECK_OK) &&
                (!hasLocalProductCodes || !ProductInfoHandler.getInstance(this).contains(barcode))) {
            barcodeValid = false;

            // If scanned barcode is wrong, then show a "barcode not valid" message
            showOverlay(OverlayFragment.newInstance(getResources().getString(R.string.notice),
                    getResources().getString(R.string.invalid_code_local_ean),
                    getResources().getString(R.string.invalid_code_excerpt),
                    "icn_substitution_off",
                    getResources().getString(R.string.understood), null, 6), "overlayError");

        }

        return barcodeValid;
    }

    private void showFreePickingHelp() {
        findViewById(R.id.freePickingHelp).setVisibility(View.VISIBLE);
        findViewById(R.id.freePickingListTexts).setVisibility(View.GONE);
        freePickingList.setVisibility(View.VISIBLE);
        searchFreePickingProductsTopButton.setVisibility(View.GONE);
        searchFreePickingProductsButton.setVisibility(isShowProductSearchEnabled ? View.VISIBLE : View.GONE);
    }

    private void hideFreePickingHelp() {
        findViewById(R.id.freePickingHelp).setVisibility(View.GONE);
        findViewById(R.id.freePickingListTexts).setVisibility(View.VISIBLE);
        freePickingList.setVisibility(View.VISIBLE);
        searchFreePickingProductsTopButton.setVisibility(isShowProductSearchEnabled ? View.VISIBLE : View.GONE);
    }

    private void startFreePicking() {
        // closeFreePicking and freePickingCancel do nothing unless this flag is set.
        action.setFlag((byte) 2);
        Utils.fadeIn(findViewById(R.id.freePicking), 300);

        if (freePickingList == null)
            freePickingList = findViewById(R.id.freePickingList);

        if (!currentProduct.hasFreePickedItems()) {
            showFreePickingHelp();
        }
        else {
            hideFreePickingHelp();
        }

        // Refresh each item from the local database before the adapter is built, so the list shows
        // the refreshed data.
        if (hasLocalProductCodes) {
            for (Product item:currentProduct.getFreePickingItems()) {
                item.setDataFromDb(this, item.getCode(), barcodeOffset);
            }
        }

        freePickingAdapter = new FreePickingAdapter(
                currentProduct.getFreePickingItems(),
                this, isWeighableFreePickingMode());
        freePickingList.setAdapter(freePickingAdapter);

        Picasso.get().
                load(currentProduct.getImage()).
                error(R.drawable.img_not_available).
                into((ImageView) findViewById(R.id.freePickingProductImage));

        TextView productTitle = findViewById(R.id.freePickingProductTitle);
        productTitle.setText(currentProduct.getName());

        TextView productQuantity = findViewById(R.id.freePickingProductQuantity);
        productQuantity.setText(
                currentProduct.isWeighable() ?
                        currentProduct.getFormattedQuantity(weightPattern) :
                        getString(R.string.product_quantity, currentProduct.getQuantity())
        );

        TextView price = findViewById(R.id.freePickingProductPrice);
        if (!Utils.isEmpty(currentProduct.getPrice()) && price != null) {
            price.setText(currentProduct.getPrice());
            price.setVisibility(View.VISIBLE);
        }

        TextView totalPrice = findViewById(R.id.freePickingProductTotalPrice);
        if (!Utils.isEmpty(currentProduct.getTotalPrice()) && totalPrice != null) {
            totalPrice.setText(currentProduct.getTotalPrice());
            totalPrice.setVisibility(View.VISIBLE);
        }

        TextView stockCount = findViewById(R.id.freePickingProductStockCount);
        if (stockCount != null && currentProduct.getStock() != null) {
            stockCount.setText(currentProduct.getStock().toString());
        }

        // These must run after the adapter is assigned, because updateFreePickingNextButton reads
        // its count.
        updateFreePickedProductsTotalWeight();
        updateFreePickingNextButton();

        final Chocolate chocoReference = findViewById(R.id.freePickingChocolate);
        if (chocoReference != null) {
            chocoReference.activateBasket(getBasketPosition(), lastBasketPosition);
        }
    }

    /**
     * Checks run in order and the first failure stops the rest. An empty list gives an error
     * without calling the client. Next comes the client barcode check, then the weight threshold,
     * then the scale total. Picked weight is added only after all of them pass.
     */
    public void freePickingNextClicked(View v) {
        Object result;
        ArrayList<java.lang.String> barcodes = currentProduct.getFreePickedCodes();

        if(barcodes == null || barcodes.isEmpty()) {
            result = new Error(getString(R.string.free_picking_empty_list));
        }
        else {
            result = client.call("checkBarcode", barcodes, currentProduct, getApplicationContext());
        }

        // An Error from either branch aborts. Any other result, including a Warning, goes on to
        // freePickingDone.
        if (result instanceof Error) {
            showError((Error) result);
            return;
        }

        // Skipped when the product weight is 0 or manual weight input is forced.
        if (
                currentProduct.isWeighable() &&
                        isCheckWeightThresholdOnFreePickingEnabled &&
                        currentProduct.getWeight() != 0 &&
                        !isForceManualWeightInputEnabled &&
                        !isWeightWithinThreshold(
                                java.lang.String.valueOf(currentProduct.getFreePickingItemsTotalQuantity()),
                                currentProduct.getWeight()
                        )
        ) {
            showWeightThresholdErrorDialog();
            return;
        }

        // With the external scale, the free-picked total must equal the total to pick exactly. Any
        // difference opens the difference dialog instead of finishing.
        if (currentProduct.isWeighable() && usesExternalScale) {
            double totalFreePickedWeight = currentProduct.getFreePickingItemsTotalQuantity();
            double totalWeightToPick = currentProduct.getTotalQuantity();

            if (totalFreePickedWeight != totalWeightToPick) {
                showWeightDiffDialog(totalFreePickedWeight, totalWeightToPick);
                return;
            }
        }

        // Each free-picked item's total quantity is added as picked weight, one call per item.
        if (isAddWeightOfScannedWeighableProductsEnabled) {
            for (Product product : currentProduct.getFreePickingItems()) {
                currentProduct.addPickedWeight(java.lang.String.valueOf(product.getTotalQuantity()), false);
            }
        }

        freePickingDone(result);
    }

    /**
     * The difference is the amount to pick minus the amount picked. A negative value means too
     * much was picked. It is shown as an absolute value with at most two decimals. For example,
     * 1.5 to pick and 1.734 picked gives -0.234, shown as "0.23" plus the unit, with substraction
     * true.
     */
    private void showWeightDiffDialog(final double totalFreePickedWeight, final double totalWeightToPick) {
        final double diffBetweenWeights = totalWeightToPick - totalFreePickedWeight;
        final boolean substraction = diffBetweenWeights < 0;
        ProductWeightDialogFragment quantityDialog = new ProductWeightDialogFragment();
        quantityDialog.setData(new DecimalFormat("#.##").format(substraction ? diffBetweenWeights * -1 : diffBetweenWeights) + " " + currentProduct.getMeasurementUnit(), substraction);
        quantityDialog.show(getSupportFragmentManager(), "ProductWeightDialogFragment");
    }

    /**
     * The parent's own picked quantity is reset to 0 and it is marked substituted, since the
     * free-picked items replace it. Only a Warning result is passed on to nextProduct.
     */
    private void freePickingDone(Object result) {
        Utils.fadeOut(findViewById(R.id.freePicking), 300);
        action.unsetFlag((byte) 2);
        currentProduct.setPickedQuantity(0);
        currentProduct.setSubstituted(true);
        if (currentProduct.hasVirtualSubstitutes()) {
            removeVirtualSubstituteData();
        }
        nextProduct(true, false, result instanceof Warning ? (Warning) result : null);
    }

    /**
     * Hides the panel but keeps the free-picked items, unlike freePickingCancel.
     */
    private void closeFreePicking() {
        if (!action.isFlagSet((byte) 2))
            return;

        action.unsetFlag((byte) 2);
        findViewById(R.id.freePickingStatusFrame).setVisibility(View.GONE);
        findViewById(R.id.freePickingStatusTextFrame).setVisibility(View.GONE);

        Utils.fadeOut(findViewById(R.id.freePicking), 300);
    }

    public void freePickingCancel(View view) {
        if (!action.isFlagSet((byte) 2))
            return;

        Utils.fadeOut(findViewById(R.id.freePicking), 300);
        action.unsetFlag((byte) 2);
        findViewById(R.id.freePickingStatusFrame).setVisibility(View.GONE);
        findViewById(R.id.freePickingStatusTextFrame).setVisibility(View.GONE);

        // Cancelling discards every free-picked item.
        currentProduct.setFreePickingItems(new ArrayList<Product>());
    }

    public void startFreePickingSearch(View view) {
        action.setFlag((byte) 32);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, ProductSearchFragment.newInstance(), getString(R.string.TAG_PRODUCT_SEARCH_FRAGMENT))
                .commit();

        Utils.fadeIn(findViewById(R.id.fragmentContainer), 300);
    }

    /**
     * Does nothing unless search is open, so callers may call it unconditionally. The fragment is
     * removed only after the fade-out ends, so it stays visible while fading.
     */
    private void closeFreePickingSearch() {
        if (!action.isFlagSet((byte) 32))
            return;

        action.unsetFlag((byte) 32);

        Utils.fadeOut(findViewById(R.id.fragmentContainer), 300, new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .remove(fragmentManager.findFragmentByTag(getString(R.string.TAG_PRODUCT_SEARCH_FRAGMENT)))
                        .commit();
            }
        });
    }

    /**
     * The totals view is refreshed even when the weight row is disabled. The weight row is hidden
     * while the total is 0.
     */
    private void updateFreePickedProductsTotalWeight() {
        if (weighableFreePickingTotalsInfo != null) {
            weighableFreePickingTotalsInfo.setData(currentProduct);
        }

        if (!isShowFreePickedWeightEnabled) {
            return;
        }

        View weightWrapper = findViewById(R.id.freePickingWeightWrapper);
        TextView freePickingWeight = findViewById(R.id.freePickingWeight);

        double freePickingItemsTotalQuantity = currentProduct.getFreePickingItemsTotalQuantity();

        freePickingWeight.setText(getString(R.string.free_picking_weight, java.lang.String.valueOf(freePickingItemsTotalQuantity)));
        weightWrapper.setVisibility(freePickingItemsTotalQuantity == 0 ? View.GONE : View.VISIBLE);
    }

    private void updateFreePickingNextButton() {
        // Next is enabled only while the list has at least one row.
        freePickingNextButton.setEnabled(freePickingAdapter.getCount() > 0);

        if (freePickingNextButton.isEnabled()) {
            freePickingNextButton.setBackgroundResource(R.drawable.round_corners_green);
        }
        else {
            freePickingNextButton.setBackgroundResource(R.drawable.round_corners_disabled);
        }
    }

    private void resumeFreePicking() {
        resumeFreePicking(null);
    }

    /**
     * A null or empty package list only reopens the panel. Otherwise the packages are added as
     * free-picked items and the list, button, weight and help are refreshed first. This swaps the
     * weighing flag for the free-picking flag.
     */
    private void resumeFreePicking(ArrayList<com.dalnetia.janis.picking.balance.Package> freePickedPackages) {
        if (freePickedPackages != null && !freePickedPackages.isEmpty()) {
            currentProduct.addFreePickingWeighedItems(freePickedPackages);
            freePickingAdapter.updateProducts(currentProduct.getFreePickingItems());
            updateFreePickingNextButton();
            updateFreePickedProductsTotalWeight();
            hideFreePickingHelp();
        }

        action.unsetFlag((byte) 64);
        action.setFlag((byte) 2);

        Utils.fadeIn(findViewById(R.id.freePicking), 300, new Runnable() {
            @Override
            public void run() {
                // Redrawn after the fade-in so the product view is restored behind the panel.
                drawProduct(false, false);
            }
        });
    }

    /**
     * Replaces the product view with the weighing layout for a weighable product chosen in search.
     * It ends by closing search and the free-picking panel and setting flag 64, which
     * resumeFreePicking later clears.
     */
    private void drawFreePickedWeighableProduct(final ProductInfo product) {
        findViewById(R.id.kitLayout).setVisibility(View.GONE);
        findViewById(R.id.kitHeaderWrapper).setVisibility(View.GONE);
        findViewById(R.id.returnKitHeaderWrapper).setVisibility(View.GONE);
        findViewById(R.id.substitutionWrapper).setVisibility(View.VISIBLE);
        findViewById(R.id.fractionableHeaderWrapper).setVisibility(View.GONE);

        frameWrapper.setVisibility(View.GONE);
        skipButtonView.setVisibility(View.VISIBLE);

        Picasso.get().
                load("foo-image").
                placeholder(R.drawable.img_not_available).
                into(productImage);

        // The stored weight is divided by 1000, so 1500 becomes 1.5. The current free-picked total
        // is passed along with it.
        weighableFragment.setRequiredWeight(currentProduct.getWeight() / 1000.0, currentProduct.getFreePickingItemsTotalQuantity());
        weighablePackagesListFragment.setFreePickedProductData(product);

        showWeighableLayout();

        productCode.setText(product.code);
        productTitle.setText(product.name);
        productPrice.setVisibility(View.GONE);
        productListPrice.setVisibility(View.GONE);
        productTotalListPrice.setVisibility(View.GONE);
        productTotalPrice.setText(getString(R.string.price2, product.price));
        productTotalWrapper.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.substitutionText)).setText(R.string.weighable_free_picking_header);

        if (findViewById(R.id.fakeBottomSheetButton) != null) {
            findViewById(R.id.fakeBottomSheetButton).setVisibility(View.GONE);
        }

        productBrand.setVisibility(View.GONE);
        commentIcon.setVisibility(View.INVISIBLE);
        servicesIcon.setVisibility(View.INVISIBLE);
        promotionsIcon.setVisibility(View.INVISIBLE);
        priorityIcon.setVisibility(View.INVISIBLE);

        int colorResource = Utils.isLandscapeMode(this) ? R.color.dark_grey : R.color.colorPrimary;
        int color = getResources().getColor(colorResource);
        productTitle.setTextColor(color);

        closeSubstitutes();
        manualButtonView.setVisibility(View.GONE);
        weightInputButtonView.setVisibility(View.VISIBLE);
        productQuantitySpinner.setVisibility(View.GONE);
        staticQuantity.setVisibility(View.VISIBLE);
        staticQuantity.setText(currentProduct.getFormattedQuantity(weightPattern));
        // These clear flags 32 and 2 before flag 64 is set below.
        closeFreePickingSearch();
        closeFreePicking();

        action.setFlag((byte) 64);
    }

    /**
     * An invalid barcode leaves search open. In landscape mode a weighable product returns early,
     * because drawFreePickedWeighableProduct already closes search. In portrait mode the weight
     * dialog opens and search is closed.
     */
    @Override
    public void onSearchProductSelected(ProductInfo product) {
        if (!validateFreePick(product.code)) {
            return;
        }

        if (product.isWeighable()) {
            if (Utils.isLandscapeMode(this)) {
                drawFreePickedWeighableProduct(product);
                return;
            }
            else {
                openWeighableWeightInputDialog(product);
            }
        }
        else {
            freePick(product);
        }

        closeFreePickingSearch();
    }

    /**
     * The first check runs before removal, so it sees the list as it was. The count check after
     * removal shows the help once the last row is gone.
     */
    @Override
    public void onDeleteFreePicking(Product item) {
        if (!currentProduct.hasFreePickedItems()) {
            showFreePickingHelp();
        }

        updateFreePickingNextButton();
        currentProduct.removeFreePickingItem(item);
        updateFreePickedProductsTotalWeight();

        if (freePickingAdapter.getCount() == 0) {
            showFreePickingHelp();
        }
    }

    /**
     * The keyboard is hidden and focus moves to a neutral view, so the edited field loses focus
     * before the weight total is recomputed.
     */
    @Override
    public void onUpdateFreePicking() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        findViewById(R.id.clearFocus).requestFocus();
        updateFreePickedProductsTotalWeight();
    }

    @Override
    public void onQuantityClicked(int productOrderQuantity) {
        QuantityInputDialogFragment quantityDialog = new QuantityInputDialogFragment();
        quantityDialog.setInitialQuantity(productOrderQuantity);
        quantityDialog.setListener(this);
        quantityDialog.show(getSupportFragmentManager(), "QuantityInputDialogFragment");
    }

    /**
     * Skips the empty-list and weight checks of freePickingNextClicked and finishes with the
     * barcode check result directly.
     */
    @Override
    public void onContinueClicked() {
        freePickingDone(client.call("checkBarcode", currentProduct.getFreePickedCodes(), currentProduct, getApplicationContext()));
    }

    @Override
    public void onQuantityInputButtonClicked(int quantity) {
        freePickingAdapter.updateSelectedProductQuantity(quantity);
    }

    /**
     * Counts the visible action icons. With more than one, the drawer lists them. With exactly
     * one, its action runs directly. With none, nothing happens.
     */
    public void handleMenu(View view){

        View lastVisible = null;
        Integer counter = 0;
        LinearLayout actionButtonsWrapper = (LinearLayout) view;
        List<View> listVisibles = new ArrayList<View>();


        for(int i = 0; i < actionButtonsWrapper.getChildCount();i++) {

            View child = actionButtonsWrapper.getChildAt(i);
            if(child.getVisibility() == View.VISIBLE){

                counter++;
                lastVisible = child;
                listVisibles.add(child);
            }

        }

        if (counter > 1){

            handleMenuUI(listVisibles);
            openMenu(view);
            return;
        }

        // Only one action visible: run it directly
        if (lastVisible != null) {
            switch (lastVisible.getId()) {
                case R.id.commentIcon:
                    openComments(view);
                    break;
                case R.id.promotionsIcon:
                    openPromos(view);
                    break;
                case R.id.servicesIcon:
                    openServices(view);
                    break;
            }
        }
    }

    /**
     * Entries are only ever made visible here, one for each visible icon.
     */
    private void handleMenuUI(List<View> listVisibles){
        for (View imageActionButton : listVisibles) {
            switch(imageActionButton.getId()){
                case R.id.commentIcon:
                    findViewById(R.id.drawer_menu_observations).setVisibility(View.VISIBLE);
                    break;
                case R.id.promotionsIcon:
                    findViewById(R.id.drawer_menu_promotions).setVisibility(View.VISIBLE);
                    break;
                case R.id.servicesIcon:
                    findViewById(R.id.drawer_menu_services).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * The drawer views are looked up here. goBackToMenu and the *FromMenu handlers use these
     * fields, so openMenu must have run before them.
     */
    private void openMenu(final View actionButton){
        drawer = findViewById(R.id.drawerMenu);
        drawerLayer = findViewById(R.id.menuLayer);
        closeDrawer = findViewById(R.id.closeMenuDrawer);
        drawerWrapper = findViewById(R.id.menuWrapper);
        openDrawer(drawer, drawerWrapper, closeDrawer, drawerLayer);
    }

    public void goBackToMenu(View view){
        closeDrawer(drawerWrapper, closeDrawer, drawerLayer);
        openMenu(view);
    }

    public void openCommentsFromMenu(View view){
        closeDrawer(drawerWrapper, closeDrawer, drawerLayer);
        openComments(view);
    }

    public void openServicesFromMenu(View view){
        closeDrawer(drawerWrapper, closeDrawer, drawerLayer);
        openServices(view);
    }

    public void openPromotionsFromMenu(View view){
        closeDrawer(drawerWrapper, closeDrawer, drawerLayer);
        openPromos(view);
    }

}

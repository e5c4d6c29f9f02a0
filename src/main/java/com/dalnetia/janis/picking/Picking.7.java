package com.dalnetia.janis.picking;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.FakeBottomSheet;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;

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
        PhotoCameraFragment.Listener
{

    private View buttonsWrapper;
    private ArrayList<Product> kitProductList;
    private int kitQuantity;
    private int currentKitItem;
    private int currentKitQuantity;
    private int currentKitReturn;
    private int currentFractionable;
    private ImageView productImage;
    private TextView productTitle;
    private TextView productBrand;
    private TextView productCode;
    private TextView productRefId;
    private TextView productPrice;
    private TextView productTotalPrice;
    private LinearLayout productTotalWrapper;
    private TextView productListPrice;
    private TextView productTotalListPrice;
    private TextView productWarehouseName;
    private TextView productWarehouseLocation;
    private Spinner productQuantitySpinner;
    private TextView kitItemsPicked;
    private TextView returnKitItemsPicked;
    private TextView itemsPicked;
    private TextView staticQuantity;
    private ImageView commentIcon;
    private ImageView servicesIcon;
    private ImageView promotionsIcon;
    private ImageView priorityIcon;
    private ImageView preferencesIcon;
    private ImageView warehouseIcon;
    private Product currentProduct;
    private SubstituteItemAdapter substituteAdapter;
    private View skipButtonView;
    private boolean substitutesOpen;
    private View frameWrapper;
    private Integer currentItem;
    private boolean isBlockBackButtonPicking;
    private boolean isShowWarehouseIconEnabled;
    private boolean isShowWarehouseDataEnabled;
    private boolean isItemCommentEnabled;
    private boolean isProductBrandEnabled;
    private FakeBottomSheet bottomSheet;
    private boolean usesExternalScale;
    private LinearLayout requiredWeight;
    private LinearLayout quantity_layout;
    private WeighablePackagesListFragment weighablePackagesListFragment;
    private BaseWeighableFragment weighableFragment;
    private int barcodeOffset;
    private View optionsButtonView;
    private View fabFreePicking;
    private View fabVirtualSubstitution;
    private View weightInputButtonView;
    private View manualButtonView;
    private View perfectPickingButtonView;
    private boolean isPerfectPickingFractionableEnabled;
    private boolean isWeightManualInputFractionableEnabled;
    private boolean hasPerfectPicking;
    private boolean isWeighsWeighablesEnabled;
    private boolean isManualWeighableCodeInputEnabled;
    private java.lang.String weightPattern;
    private boolean isPrePickingEnabled;
    private TextView weightPerUnitView;
    private boolean isWeightPerUnitEnabled;
    private boolean prePickingNotified;
    private java.lang.String weighablesProductCodeType;
    private boolean isShowProductRefIdEnabled;
    private View freePickingCancel;
    private boolean pickingKit;
    private boolean returningKit;

    private void drawProduct(boolean showDetailViewAtFirst, boolean showProductNotification) {
        // A null currentItem or one equal to productList.size() (past the end) shows the last
        // product. With size 5 and currentItem 5, the index is 4. This assumes productList is not
        // empty.
        int mProductIndex = (currentItem == null || currentItem  == productList.size()) ? productList.size() - 1 : currentItem;

        // While a kit is being returned, the current product and currentKitReturn are left as they
        // are. Otherwise the product comes from the kit list while picking a kit, else from the
        // main list, and the return counter restarts at 0.
        if (!returningKit) {
            currentProduct = pickingKit ? kitProductList.get(currentKitItem) : productList.get(mProductIndex);
            currentKitReturn = 0;
        }
        // Resets only for a real position in the main list. The clamped past-end case and kit
        // flows keep their state.
        if (!pickingKit && !returningKit && showDetailViewAtFirst && currentItem != null && currentItem != productList.size())
            resetCurrentProduct();

        // Positions are shown 1-based.
        itemsPicked.setText(java.lang.String.valueOf(mProductIndex + 1));
        kitItemsPicked.setText(java.lang.String.valueOf(currentKitItem + 1));
        returnKitItemsPicked.setText(java.lang.String.valueOf(currentKitReturn));

        View manualCodeInputFab = findViewById(R.id.fabManualInput);
        // && binds tighter than ||. The fab shows with perfect picking, for a weighable with
        // manual code input, or for a fractionable with fractionable perfect picking.
        int manualCodeInputFabVisibility = hasPerfectPicking
                || currentProduct.isWeighable() && isManualWeighableCodeInputEnabled
                || currentProduct.isFractionable() && isPerfectPickingFractionableEnabled
                ? View.VISIBLE : View.GONE;
        manualCodeInputFab.setVisibility(manualCodeInputFabVisibility);

        // Up navigation stays available unless back is blocked and at least one item has already
        // been picked.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isBlockBackButtonPicking || getPickedCount() == 0);

        // Kits are drawn entirely by drawKit. Nothing below runs for them, including the
        // notification steps.
        if (currentProduct.isKit())     {
            drawKit(currentProduct);
            return;
        } else {
            findViewById(R.id.kitLayout).setVisibility(View.GONE);
        }

        Order order = getOrder();

        findViewById(R.id.kitHeaderWrapper).setVisibility(pickingKit && !returningKit ? View.VISIBLE : View.GONE);
        findViewById(R.id.returnKitHeaderWrapper).setVisibility(returningKit ? View.VISIBLE : View.GONE);
        findViewById(R.id.substitutionWrapper).setVisibility(!pickingKit && !returningKit && !currentProduct.isFractionable() ? View.VISIBLE : View.GONE);
        findViewById(R.id.fractionableHeaderWrapper).setVisibility(!pickingKit && !returningKit && currentProduct.isFractionable() ? View.VISIBLE : View.GONE);
        skipButtonView.setVisibility(returningKit ? View.GONE : View.VISIBLE);
        if (currentProduct.isFractionable()) {
            // The fractionable counter restarts at 1 on every draw of a fractionable product.
            currentFractionable = 1;
            ((TextView) findViewById(R.id.fractionableCurrentPicked)).setText(currentFractionable+"");
        }

        Picasso.get()
                .load(currentProduct.getImage())
                .error(R.drawable.img_not_available)
                .into(productImage);
        productCode.setText(currentProduct.getCode());
        productTitle.setText(currentProduct.getName());
        productPrice.setVisibility(View.VISIBLE);
        productPrice.setText(currentProduct.getPrice());

        if (isShowProductRefIdEnabled) {
            productRefId.setVisibility(View.VISIBLE);
            productRefId.setText(getString(R.string.product_ref_id, currentProduct.getRefId()));
        }

        if(usesExternalScale) {

            startBalanceService();

            if(currentProduct.isWeighable()) {
                // getWeight() is divided by 1000.0 so the fraction survives: 1500 becomes 1.5.
                weighableFragment.setRequiredWeight(currentProduct.getWeight() / 1000.0);
                showWeighableLayout();
            } else {
                buttonsWrapper.setVisibility(View.VISIBLE);
                requiredWeight.setVisibility(View.GONE);
                quantity_layout.setVisibility(View.VISIBLE);
                hideFragment(weighableFragment);
                hideFragment(weighablePackagesListFragment);
            }
        } else if (!currentProduct.isWeighable() && !currentProduct.isFractionable()) {
            productQuantitySpinner.setVisibility(View.VISIBLE);
        } else {
            productQuantitySpinner.setVisibility(View.GONE);
            quantity_layout.setVisibility(View.VISIBLE);
        }

        productTotalPrice.setText(currentProduct.getTotalPrice());
        productTotalWrapper.setVisibility(currentProduct.showTotalPrice() ? View.VISIBLE : View.GONE);

        if (order != null && order.isPicking_3d()) {
            if (bottomSheet != null) {
                bottomSheet.setGondola(currentProduct.getX_position());
                bottomSheet.setLevel(currentProduct.getY_position());
                bottomSheet.setPosition(currentProduct.getZ_position());
                bottomSheet.show();
            }
        } else {
            if(findViewById(R.id.fakeBottomSheetButton) != null)
                findViewById(R.id.fakeBottomSheetButton).setVisibility(View.GONE);
        }

        // OR keeps the existing paint flags and adds strike-through, so repeated draws leave the
        // flags unchanged.
        productListPrice.setPaintFlags(productListPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        productListPrice.setVisibility(currentProduct.showListPrice() ? View.VISIBLE : View.GONE);
        productTotalListPrice.setVisibility(currentProduct.showListPrice() ? View.VISIBLE : View.GONE);

        if (isShowWarehouseDataEnabled && !Utils.isEmpty(currentProduct.getWarehouseName())) {
            productWarehouseName.setVisibility(View.VISIBLE);
            productWarehouseName.setText(currentProduct.getWarehouseName());
            if(Utils.isEmpty(currentProduct.getLocationInWarehouse())) {
                productWarehouseLocation.setVisibility(View.GONE);
            } else {
                productWarehouseLocation.setVisibility(View.VISIBLE);
                productWarehouseLocation.setText(currentProduct.getLocationInWarehouse());
            }
        } else {
            productWarehouseLocation.setVisibility(View.GONE);
            productWarehouseName.setVisibility(View.GONE);
        }

        java.lang.String brand = currentProduct.getBrand();
        if(isProductBrandEnabled && !Utils.isEmpty(brand)) {
            productBrand.setText(brand);
            productBrand.setVisibility(View.VISIBLE);
        } else {
            productBrand.setVisibility(View.GONE);
        }

        // Item comments replace the order comment when enabled. The icon shows only for a
        // non-empty comment.
        java.lang.String comment = isItemCommentEnabled ? currentProduct.getComment() : order.getComment();
        commentIcon.setVisibility(Utils.isEmpty(comment) ? View.GONE : View.VISIBLE);

        servicesIcon.setVisibility(currentProduct.hasServices() ? View.VISIBLE : View.GONE);
        promotionsIcon.setVisibility(currentProduct.hasPromotions() ? View.VISIBLE : View.GONE);
        priorityIcon.setVisibility(currentProduct.isPriority() ? View.VISIBLE : View.GONE);
        preferencesIcon.setVisibility(currentProduct.hasAttachments() ? View.VISIBLE : View.GONE);
        warehouseIcon.setVisibility(isShowWarehouseIconEnabled && currentProduct.shouldBeHandled() ? View.VISIBLE : View.GONE);

        // Red marks a kit return; otherwise the colour depends on orientation.
        productTitle.setTextColor(getResources()
                .getColor(returningKit ? R.color.red : (Utils.isLandscapeMode(this) ? R.color.dark_grey : R.color.colorPrimary)));

        // The substitutes drawer is closed before its list is refreshed for the new product.
        if (substitutesOpen)
            closeSubstitutes();

        if(currentProduct.hasSubstitutionSpecific()) {
            substituteAdapter.updateProducts(currentProduct.getSubstitutes());
            ((TextView) findViewById(R.id.drawer_substitutes_header_text)).setText(getString(R.string.substitutes, java.lang.String.valueOf(substituteAdapter.getCount())));
        }

        toggleOption(fabVirtualSubstitution, isVirtualSubstitutionEnabled());
        toggleOption(fabFreePicking, isFreePickingSubstitutionEnabled());
        setSubstitutionCriteria();

        // A kit return shows a fixed quantity to return, as weighables show a fixed weight. The
        // buttons are rearranged only for weighables when weighing is enabled.
        if (currentProduct.isWeighable() || returningKit) {
            if (!returningKit && isWeighsWeighablesEnabled) {
                manualButtonView.setVisibility(View.GONE);
                // The perfect picking button appears only in portrait; landscape falls back to
                // weight input.
                if (hasPerfectPicking && !Utils.inLandscapeMode(getApplicationContext())) {
                    perfectPickingButtonView.setVisibility(View.VISIBLE);
                    weightInputButtonView.setVisibility(View.GONE);
                } else {
                    weightInputButtonView.setVisibility(View.VISIBLE);
                    perfectPickingButtonView.setVisibility(View.GONE);
                }
            }
            productQuantitySpinner.setVisibility(View.GONE);
            staticQuantity.setVisibility(View.VISIBLE);
            staticQuantity.setText(returningKit ? Integer.toString(currentProduct.getQuantityToReturn())
                    : currentProduct.getFormattedQuantity(weightPattern));
            if (isWeightPerUnitEnabled) {
                weightPerUnitView.setVisibility(View.VISIBLE);
                weightPerUnitView.setText(getString(R.string.product_weight_per_unit,
                        currentProduct.getQuantity(), currentProduct.getFormattedWeightPerUnit(weightPattern)));
            }
        } else {
            // Reads as (fractionable and fractionable perfect picking) or hasPerfectPicking, so
            // perfect picking applies to every non-weighable product.
            if (currentProduct.isFractionable() && isPerfectPickingFractionableEnabled || hasPerfectPicking) {
                manualButtonView.setVisibility(View.GONE);
                if (!Utils.inLandscapeMode(getApplicationContext())) {
                    perfectPickingButtonView.setVisibility(View.VISIBLE);
                    weightInputButtonView.setVisibility(View.GONE);
                } else {
                    weightInputButtonView.setVisibility(View.VISIBLE);
                }
            } else if (currentProduct.isFractionable() && isWeightManualInputFractionableEnabled) {
                weightInputButtonView.setVisibility(View.VISIBLE);
                manualButtonView.setVisibility(View.GONE);
                perfectPickingButtonView.setVisibility(View.GONE);
            } else {
                perfectPickingButtonView.setVisibility(View.GONE);
                manualButtonView.setVisibility(View.VISIBLE);
                weightInputButtonView.setVisibility(View.GONE);
                if(optionsButtonView != null) {
                    optionsButtonView.setVisibility(View.GONE);
                }
            }
            staticQuantity.setVisibility(View.GONE);
            productQuantitySpinner.setVisibility(View.VISIBLE);
            int quantity = currentProduct.getQuantity();

            Integer[] intArr;
            int defaultValue;

            if (pickingKit && !returningKit) {
                // The kit count comes from the previous kit item as picked quantity divided by its
                // per-kit quantity; integer division floors it, so 6 picked at 2 per kit gives 3
                // kits and 5 picked gives 2. The first kit item (index 0) uses kitQuantity
                // instead.
                currentKitQuantity = currentKitItem > 0 ? kitProductList.get(currentKitItem-1).getPickedQuantity()/kitProductList.get(currentKitItem-1).getQuantity() : kitQuantity;
                // An already picked item keeps its picked quantity; otherwise the default is kits
                // times the per-kit quantity, 3 x 2 = 6.
                defaultValue = currentProduct.isPicked() ? currentProduct.getPickedQuantity() : currentKitQuantity * currentProduct.getQuantity();
                intArr = new Integer[currentKitQuantity];
                for (int i = 0; i < currentKitQuantity; i++) {
                    // Options rise in steps of the per-kit quantity: quantity 2 with 3 kits gives
                    // 2, 4, 6.
                    intArr[i] = quantity * (i+1);
                }
            } else {
                defaultValue = currentProduct.isPicked() ? currentProduct.getPickedQuantity() : currentProduct.getQuantity();
                intArr = new Integer[quantity];
                for (int i = 0; i < quantity; i++) {
                    // Options fall from the full quantity down to 1: quantity 3 gives 3, 2, 1. A
                    // quantity of 0 leaves the spinner with no options.
                    intArr[i] = quantity - i;
                }
            }
            setQuantityAdapter(intArr, defaultValue);
            weightPerUnitView.setVisibility(View.GONE);
        }

        // The first product being outside pre-picking means there is nothing to leave behind, so
        // the prompt is suppressed by marking it as already shown.
        if(mProductIndex == 0 && !currentProduct.isPrePicking())
            prePickingNotified = true;
        // The pre-picking confirmation appears at most once: on the first non-pre-picking product,
        // and only while prePickingNotified is still false.
        if(hasPrepicking() && !currentProduct.isPrePicking() && !prePickingNotified) {
            prePickingNotified = true;
            showPrepickingConfirm(true);
        }
        // Enables the pre-picking fab on a pre-picking product, or on the product right after one.
        // The index > 0 check keeps the lookup from reaching index -1.
        if (isPrePickingEnabled
                && (currentProduct.isPrePicking() || mProductIndex > 0 && productList.get(mProductIndex-1).isPrePicking()))
            enableOption(findViewById(R.id.fabPrePicking));
        else disableOption(findViewById(R.id.fabPrePicking));

        if (weighablePackagesListFragment != null && currentProduct.isWeighable()) {
            weighablePackagesListFragment.setProductData(currentProduct);
            // The picked code list is pushed only once the fragment is attached. Product data is
            // set regardless.
            if(weighablePackagesListFragment.isAdded()) {
                weighablePackagesListFragment.setWeighableList(
                        currentProduct.getPickedCodes(),
                        currentProduct.getPriceDouble(), barcodeOffset, weighablesProductCodeType);
            }
        }
        // Without a notification the product is only redrawn. Searches stay open, the status
        // frame, stock and round drawing are not refreshed, and basket validation is not reset.
        if (!showProductNotification) return;

        closeFreePickingSearch();
        freePickingCancel(null);
        closeProductList(null);
        showPickingFrame();
        handleStock();
        handleRoundProductDrawing();

        // Each notified draw requires the basket to be validated again for this product.
        currentProduct.setBasketValidated(false);

        ImageView brandIcon = (ImageView) findViewById(R.id.brandIcon);
        if (currentProduct.isPrime()) {
            brandIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_prime_brand));
            brandIcon.setVisibility(View.VISIBLE);
        } else
            brandIcon.setVisibility(View.GONE);
    }

    private void showPickingFrame()
    {
        // 0 means neither picked nor skipped, which hides every status frame. Any other state
        // shows one.
        int pickingStatus = !currentProduct.isPicked(true)
                && !currentProduct.isSkipped(true) ? 0 : 1;

        // frameWrapper is looked up again and stored on every call.
        frameWrapper = findViewById(R.id.statusFrameWrapper);
        View frame = findViewById(R.id.statusFrame);
        View substitutionFrameHeader = findViewById(R.id.substitutionFrameHeader);
        TextView frameText = (TextView) findViewById(R.id.statusFrameText);

        frameText.setVisibility(View.GONE);

        if (pickingStatus == 0) {
            frameWrapper.setVisibility(View.GONE);
            findViewById(R.id.freePickingStatusFrame).setVisibility(View.GONE);
            findViewById(R.id.freePickingStatusTextFrame).setVisibility(View.GONE);
            return;
        }

        frameWrapper.setVisibility(View.VISIBLE);

        int text, color, background;

        // The order of branches sets precedence. Plain picked applies only without substitution or
        // free-picked items, and substitution wins over pending and skipped. Skipped is used only
        // when there are no virtual substitutes; otherwise the virtual-substitute status reuses
        // the substituted colour and frame.
        if (currentProduct.isPicked() && !currentProduct.isSubstituted() && !currentProduct.hasFreePickedItems()) {
            text = R.string.pickedStatus;
            color = R.color.picked;
            background = R.drawable.picked_frame;
        } else if (currentProduct.isSubstituted()) {
            java.lang.String substituteCode = currentProduct.getSubstitutedCode();
            TextView substitutionFrameHeaderName = (TextView) findViewById(R.id.substitutionFrameHeaderName);
            ((TextView) findViewById(R.id.substitutionFrameHeaderEAN)).setText(Utils.isEmpty(substituteCode) ? "" : substituteCode);
            ((TextView) findViewById(R.id.substitutionFrameHeaderQuantity)).setText("x" + currentProduct.getSubstitutedQuantity());
            if (substituteCode != null) {
                // The substitute's display name comes from ProductInfoHandler. The name row is
                // hidden when the code is unknown or has no name.
                ProductInfo substituteProduct = ProductInfoHandler.getInstance(this).get(substituteCode);
                if(substituteProduct == null || Utils.isEmpty(substituteProduct.name)) {
                    substitutionFrameHeaderName.setVisibility(View.GONE);
                } else {
                    substitutionFrameHeaderName.setText(substituteProduct.name);
                    substitutionFrameHeaderName.setVisibility(View.VISIBLE);
                }
            }
            text = R.string.substitutedStatus;
            color = R.color.substituted;
            background = R.drawable.substituted_frame;
        } else if (currentProduct.isPending()) {
            text = R.string.pendingStatus;
            color = R.color.pending;
            background = R.drawable.pending_frame;
        } else if(!currentProduct.hasVirtualSubstitutes()) {
            text = R.string.skippedStatus;
            color = R.color.skipped;
            background = R.drawable.skipped_frame;
        } else {
            ((TextView) findViewById(R.id.substitutionFrameHeaderQuantity)).setText("x" + currentProduct.getVirtualSubstitutesQuantity());
            text = R.string.virtual_substitute;
            color = R.color.substituted;
            background = R.drawable.substituted_frame;
        }

        substitutionFrameHeader.setVisibility(currentProduct.isSubstituted() || currentProduct.hasVirtualSubstitutes() ? View.VISIBLE : View.GONE);

        frameText.setText(getResources().getText(text));
        Utils.setBackground(frame, ContextCompat.getDrawable(this, background));
        frameText.setBackgroundColor(ContextCompat.getColor(this, color));
        frameText.setVisibility(View.VISIBLE);
        // Free-picked items reopen the free picking view and push its subheader down by the
        // frame's height.
        if(currentProduct.hasFreePickedItems()) {
            findViewById(R.id.freePickingStatusFrame).setVisibility(View.VISIBLE);
            findViewById(R.id.freePickingStatusTextFrame).setVisibility(View.VISIBLE);
            startFreePicking();
            int marginItem = getResources().getDimensionPixelSize(R.dimen.freePickingSubHeaderWithFame);
            Utils.setPaddingTop(findViewById(R.id.freePickingSubHeader), marginItem);
        } else {
            findViewById(R.id.freePickingStatusFrame).setVisibility(View.GONE);
            findViewById(R.id.freePickingStatusTextFrame).setVisibility(View.GONE);
        }
    }

}

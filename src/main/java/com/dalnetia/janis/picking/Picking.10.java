package com.dalnetia.janis.picking;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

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
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Promotion;
import com.dalnetia.janis.picking.utils.Flags;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.FakeBottomSheet;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Picking screen that walks productList one product at a time (currentProduct at position
 * currentItem) and hosts the drawers, option menu, overlays and dialogs whose listener interfaces
 * it implements.
 */
public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener, OverlayFragment.Listener ,
        BasketsFragment.OnBasketInteractionListener, LowBattery.OnFragmentInteractionListener,
        VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener,
        FreePickingAdapter.FreePickingAdapterListener, VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener,
        ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener, WeighableDialog.OnManualWeightInputListener, WeighablePackagesListFragment.WeighableListFragmentListener,
        ProductWeightDialogFragment.ProductWeightDialogListener, WeighableWeightInputDialog.Listener,
        FractionableWeightInputDialog.Listener, QuantityInputDialogFragment.Listener,
        WarehouseInputDialog.Listener, ClientCallResultDialog.Listener,
        MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {

    private Product currentProduct;
    private boolean isPrePickingEnabled;
    private boolean isUseSealsEnabled;
    private boolean isItemCommentEnabled;

    private LinearLayout closeDrawer;
    private View drawerLayer;
    private RelativeLayout drawer;
    private RelativeLayout drawerWrapper;
    private RelativeLayout drawerSubstitutes;
    private LinearLayout closeSubstitutesDrawer;
    private View substitutesLayer;
    private RelativeLayout substitutesWrapper;
    private View fabFreePicking;
    private View fabVirtualSubstitution;

    private VirtualSubstitutesFragment virtualSubstitutesFragment;


    private boolean startPicked;
    private boolean isNotSealedAndNotDetachedProduct;

    private FakeBottomSheet bottomSheet;

    private TextView comments;
    private View manualButtonView;
    private boolean substitutesOpen;


    private Integer currentItem; // position
    private Flags action;
    private boolean isHidePendingEnabled;

    public void openComments(View v) {
        Order order = getOrder();
        // Shows the product's own comment when item comments are enabled, otherwise the order's
        // comment.
        comments.setText(isItemCommentEnabled ? currentProduct.getComment() : order.getComment());

        TextView drawerTitle = findViewById(R.id.drawerTitle);
        drawerTitle.setText(getResources().getString(R.string.comments));
        View drawerIcon = findViewById(R.id.drawerIcon);
        Utils.setBackground(drawerIcon, ContextCompat.getDrawable(this, R.drawable.icn_comments_dark));

        setDrawerUI();

        openDrawer(drawer, drawerWrapper, closeDrawer, drawerLayer);
    }

    public void openPreferences(View v) {
        // Attachments are listed one per line. An empty list leaves the drawer text empty.
        comments.setText(StringUtils.join(currentProduct.getAttachments(), "\n"));

        TextView drawerTitle = findViewById(R.id.drawerTitle);
        drawerTitle.setText(getResources().getString(R.string.preferences));

        View drawerIcon = findViewById(R.id.drawerIcon);
        Utils.setBackground(drawerIcon, ContextCompat.getDrawable(this, R.drawable.icn_comments_dark));

        setDrawerUI();

        openDrawer(drawer, drawerWrapper, closeDrawer, drawerLayer);
    }

    public void openServices(View v) {
        ArrayList services = currentProduct.getServices();

        java.lang.String servicesText = "";
        // Each service becomes one HTML bullet line. With no services the drawer shows nothing.
        for (int i = 0; i < services.size(); i++) {
            servicesText += "<font color='#00BFA5'>&#149; </font> "+services.get(i)+"<br />";
        }

        TextView drawerTitle = findViewById(R.id.drawerTitle);
        drawerTitle.setText(getResources().getString(R.string.services));

        View drawerIcon = findViewById(R.id.drawerIcon);
        Utils.setBackground(drawerIcon, ContextCompat.getDrawable(this, R.drawable.icn_extra_services_dark));

        comments.setText(Html.fromHtml(servicesText));

        setDrawerUI();

        openDrawer(drawer, drawerWrapper, closeDrawer, drawerLayer);
    }

    public void openPromos(View v) {
        ArrayList<Promotion> promos = currentProduct.getPromotions();

        java.lang.String promosText = "";
        // Each promotion takes two HTML lines, its name and its formatted saving, followed by a
        // blank line.
        for (int i = 0; i < promos.size(); i++) {
            Promotion p = promos.get(i);

            promosText+= "<font color='#2979FF'>&#149; </font> "+p.getName()+"<br />";
            promosText+= "<font color='#2979FF'>Ahorro: <b>"+p.getFormattedValue()+"</b></font><br /><br />";

        }

        TextView drawerTitle = findViewById(R.id.drawerTitle);
        drawerTitle.setText(getResources().getString(R.string.promotions));

        View drawerIcon = findViewById(R.id.drawerIcon);
        Utils.setBackground(drawerIcon, ContextCompat.getDrawable(this, R.drawable.icn_promo_dark));

        comments.setText(Html.fromHtml(promosText));

        setDrawerUI();

        openDrawer(drawer, drawerWrapper, closeDrawer, drawerLayer);
    }

    private void setDrawerUI() {
        // Re-reads the shared drawer views into the fields that openDrawer and closeComments use.
        // It must run before openDrawer.
        drawerWrapper = findViewById(R.id.drawerWrapper);
        drawerLayer = findViewById(R.id.drawerLayer);
        drawer = findViewById(R.id.drawer);
        closeDrawer = findViewById(R.id.closeDrawer);
    }

    public boolean closeComments(View v) {
        return closeDrawer(drawerWrapper, closeDrawer, drawerLayer);
    }

    public void openSubstitutes(View v) {
        // Opens only when the product has specific substitution and at least one substitute.
        // Otherwise this does nothing and substitutesOpen stays unchanged.
        if(currentProduct.hasSubstitutionSpecific()){
            if(currentProduct.getSubstitutesSize()>0) {
                substitutesOpen = true;
                openDrawer(drawerSubstitutes, substitutesWrapper, closeSubstitutesDrawer, substitutesLayer);
            }
        }
    }

    private boolean closeSubstitutes() {
        substitutesOpen = false;
        return closeDrawer(substitutesWrapper, closeSubstitutesDrawer, substitutesLayer);
    }

    private void openDrawer(View drawer, View drawerWrapper, View closeDrawer, View drawerLayer) {
        drawer.setVisibility(RelativeLayout.VISIBLE);

        Animation drawerWrapperAnim = Utils.getAnimation(1, drawerWrapper, 250);
        drawerWrapper.startAnimation(drawerWrapperAnim);

        Animation drawerCloseAnim = Utils.getAnimation(Utils.ANIMATION_FADE_IN, closeDrawer, 250);
        closeDrawer.startAnimation(drawerCloseAnim);

        Animation drawerLayerAnim = Utils.getAnimation(Utils.ANIMATION_FADE_IN, drawerLayer, 250);
        drawerLayer.startAnimation(drawerLayerAnim);
    }

    private boolean closeDrawer(View drawerWrapper, View closeDrawer, View drawerLayer) {
        // Visibility is read before the close animations start, so the return value tells whether
        // a drawer was actually open.
        boolean drawerVisible = drawerWrapper.getVisibility() == RelativeLayout.VISIBLE;

        Animation drawerWrapperAnim = Utils.getAnimation(3, drawerWrapper, 250);
        drawerWrapper.startAnimation(drawerWrapperAnim);

        Animation drawerCloseAnim = Utils.getAnimation(Utils.ANIMATION_FADE_OUT, closeDrawer, 250);
        closeDrawer.startAnimation(drawerCloseAnim);

        Animation drawerLayerAnim = Utils.getAnimation(Utils.ANIMATION_FADE_OUT, drawerLayer, 250);
        drawerLayer.startAnimation(drawerLayerAnim);

        return drawerVisible;
    }

    public void openOptions(View v) {
        final RelativeLayout pickOptions = findViewById(R.id.relativePickingOptions);

        Animation pickingOptionsAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.up_in);
        pickOptions.startAnimation(pickingOptionsAnim);
        pickingOptionsAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View fabLayer = findViewById(R.id.fabLayer);
                Utils.fadeIn(fabLayer, 400);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                pickOptions.setVisibility(RelativeLayout.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    public void closeOptions(View v) {
        closeOptions();
    }

    private boolean closeOptions() {
        final RelativeLayout pickOptions = findViewById(R.id.relativePickingOptions);
        // openOptions sets VISIBLE only when its animation ends. During the opening animation this
        // still reads as closed and returns false.
        boolean areOptionsOpen = pickOptions.getVisibility() == RelativeLayout.VISIBLE;

        if (!areOptionsOpen) return false;

        Animation pickingOptionsAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_out);
        pickOptions.startAnimation(pickingOptionsAnim);
        pickingOptionsAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                View fabLayer = findViewById(R.id.fabLayer);
                Utils.fadeOut(fabLayer, 400);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is applied only after the slide-out finishes, so the panel stays visible
                // while it animates.
                pickOptions.setVisibility(RelativeLayout.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        return true;
    }

    /**
     * A single switch between the enabled and disabled look.
     */
    private void toggleOption(View option, boolean trueFalse){
        if(trueFalse){
            enableOption(option);
        }else{
            disableOption(option);
        }
    }

    private void enableOption(View option){
        // A null view is ignored.
        if(option == null){
            return;
        }
        option.setAlpha(1f);
        option.setEnabled(true);
    }

    private void disableOption(View option){
        if(option == null){
            return;
        }
        // Disabled options stay visible at 30% opacity but do not respond.
        option.setAlpha(0.3f);
        option.setEnabled(false);
    }

    private void setFAB(){
        LinearLayout prePicking = findViewById(R.id.fabPrePicking);
        LinearLayout logout = findViewById(R.id.fabLogout);
        LinearLayout seal = findViewById(R.id.fabSeal);
        LinearLayout skipSeal = findViewById(R.id.fabSkipSeal);
        LinearLayout manualOption = findViewById(R.id.fabManualInput);
        LinearLayout orderInfo = findViewById(R.id.fabOrderInfo);
        fabFreePicking = findViewById(R.id.fabFreePicking);
        LinearLayout fullBasket = findViewById(R.id.fullBasket);
        LinearLayout unpick = findViewById(R.id.fabUnpick);
        fabVirtualSubstitution = findViewById(R.id.fabVirtualSubtitute);

        manualOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions();
                manualFragment();
            }
        });

        View fabLayer = findViewById(R.id.fabLayer);
        fabLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                View overlayLogout = findViewById(R.id.overlayLogout);
                overlayLogout.setVisibility(View.VISIBLE);
            }
        });

        seal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                newSeal();
            }
        });
        skipSeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                skipSealConfirm();
            }
        });

        prePicking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                showPrepickingConfirm(false);
            }
        });

        orderInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                showOrderInfo();
            }
        });

        fabFreePicking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOptions(null);
                startFreePicking();
            }
        });

        // Both toggles run when the menu is built, so their state reflects the settings at that
        // moment.
        toggleOption(fabFreePicking, isFreePickingSubstitutionEnabled());

        fullBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                fullBasket();
            }
        });

        unpick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOptions(null);
                // The product is unpicked first. false is then passed to setProductDetailUi, while
                // postpone passes true.
                currentProduct.unpick();
                setProductDetailUi(false);
            }
        });

        fabVirtualSubstitution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOptions(null);
                // The flag is set before the overlay is shown, so the flow it opens can see it.
                action.setFlag((byte) 16);
                virtualSubstitutesFragment = VirtualSubstitutesFragment.newInstance(currentProduct);
                virtualSubstitutesFragment.setVirtualSubstitutesFragmentListener(Picking.this);
                showOverlay(virtualSubstitutesFragment, "virtual_substitutes_fragment");
            }
        });
        toggleOption(fabVirtualSubstitution, isVirtualSubstitutionEnabled());

        // Options that do not apply are removed from their parent, not just hidden. The
        // toggleOption calls above run first, so they still find the views.
        if(order!=null){
            if(order.isRound()){
                ((ViewGroup)prePicking.getParent()).removeView(prePicking);
            } else {
                toggleOption(prePicking, isPrePickingEnabled);
            }

            // The seal option exists only when seals are enabled and the order is not a round.
            if(!isUseSealsEnabled || order.isRound()) ((ViewGroup)seal.getParent()).removeView(seal);

            // Skip-seal is kept in rounds even with seals disabled. It is removed only when seals
            // are off and the order is not a round.
            if(!isUseSealsEnabled && !order.isRound()) ((ViewGroup)skipSeal.getParent()).removeView(skipSeal);

            // && binds tighter than ||. The button is removed when the order is not a round and
            // has no free picking for the current product, or whenever the order is a pre-picking
            // round.
            if(!order.isRound() && !getOrder().hasFreePicking(currentProduct) || order.isPrePickingRound())
                ((ViewGroup)fabFreePicking.getParent()).removeView(fabFreePicking);

            if(!order.isRound()) ((ViewGroup)fullBasket.getParent()).removeView(fullBasket);
            if(!order.hasUnpick()) ((ViewGroup)unpick.getParent()).removeView(unpick);

            if(!order.haveVirtualSubstitutes() || order.isPrePickingRound())
                ((ViewGroup)fabVirtualSubstitution.getParent()).removeView(fabVirtualSubstitution);
        }
    }

    private void newSeal(){
        // The flag must be set before the simulated click, so the manual-input handler sees it.
        action.setFlag((byte) 4);
        manualButtonView.performClick();
    }

    private void skipSealConfirm(){
        java.lang.String title  = getResources().getString(R.string.notice);
        java.lang.String subtitle = getResources().getString(R.string.skipSealSubtitle);
        java.lang.String positiveTxt = getResources().getString(R.string.yes);
        java.lang.String negativeTxt = getResources().getString(R.string.no);
        OverlayFragment overlayFragmentConfirm = OverlayFragment.newInstance(
                title,
                subtitle,
                null,
                "icn_alert",
                positiveTxt,
                negativeTxt, 10
        );
        showOverlay(overlayFragmentConfirm, "overlaySkipSeal");
    }

    private void skipSeal(){
        // If picking was already under way, it continues with the seal now ignored.
        currentProduct.setIgnoreSeal(true);
        if(startPicked){
            startPicked(false);
        }
    }
    private void skipSealInNotDetachedProduct(){
        // Same continuation as skipSeal, but this only sets a screen-level flag and leaves the
        // product untouched. resetCurrentProduct clears the flag again.
        isNotSealedAndNotDetachedProduct = true;
        if(startPicked){
            startPicked(false);
        }
    }
    private void fullBasket(){
        // Baskets apply to rounds only. For any other order this does nothing.
        if(!order.isRound()) return;

        if(order.getBaskets().size() < BasketsFragment.MAX_SIZE){
            BasketsFragment basketsFragment = BasketsFragment.newInstance(2, currentProduct.getOrder());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentBaskets, basketsFragment, "baskets")
                    .commit();
        } else {
            // All baskets are used. Every product of the same order (currentProduct.getOrder())
            // that is neither picked nor skipped is marked pending, and picking moves on.
            int s = productList.size();
            // This local long shadows the order field for the rest of this block, so the loop
            // compares product order ids.
            long order = currentProduct.getOrder();

            for (int i = 0; i < s; i++) {
                Product product = productList.get(i);
                if(product.getOrder()==order && !product.isPicked() && !product.isSkipped()){
                    product.setPending(true);
                }
            }
            nextProduct(false, false, null);
        }
    }

    public void closePostpone(View v) {
        LinearLayout postponeLayer = findViewById(R.id.postponeLayer);
        // Fades out only when the layer is on screen, so an already hidden layer is not animated
        // again.
        if (postponeLayer.isShown()) {
            Animation a = Utils.getAnimation(Utils.ANIMATION_FADE_OUT, postponeLayer, 250);
            postponeLayer.startAnimation(a);
        }
    }

    private void showPostpone(){
        LinearLayout postponeLayer = findViewById(R.id.postponeLayer);
        LinearLayout postpone = findViewById(R.id.productPending);

        // The pending option is hidden here and never shown again in this method.
        if (isHidePendingEnabled) {
            postpone.setVisibility(View.GONE);
        }
        Animation a = Utils.getAnimation(Utils.ANIMATION_FADE_IN, postponeLayer, 250);
        postponeLayer.startAnimation(a);
    }

    public void showBottomSheet(View v) {
        bottomSheet.show();
    }

    public void postpone(View v) {
        showPostponeAlert();
    }

    private void postpone(){
        // intValue() matters here: passing the Integer itself would call List.remove(Object) and
        // look for an equal element instead of removing by position.
        Product p = productList.remove(currentItem.intValue());
        // A pre-picking product goes back in just before the first non-pre-picking product, so all
        // pre-picking items stay ahead of the rest. With no non-pre-picking product left, it goes
        // to the end.
        if(p.isPrePicking()){
            int index = productList.size();
            boolean sended = false;
            for(int i=0; i<index; i++){
                Product pp = productList.get(i);
                if(!pp.isPrePicking()){
                    productList.add(i,p);
                    sended = true;
                    break;
                }
            }
            if(!sended){
                productList.add(p);
            }
        } else {
            // Any other product goes to the very end of the list.
            productList.add(p);
            Utils.log("Sending product last");
        }
        // The list shifted under currentItem, so the detail view is rebuilt for whatever product
        // now sits at that position.
        setProductDetailUi(true);
        closePostpone(null);
    }

    public void setProductPending(View v) {
        closePostpone(null);
        setProductPending();
    }

    private void setProductPending(){
        currentProduct.setPending(true);

        // In a pre-picking round, the warehouse and location choice is cleared so it has to be
        // chosen again when the product comes back.
        if (order.isPrePickingRound()) {
            currentProduct.setSelectedWarehouseName(null);
            currentProduct.setSelectedLocationInWarehouse(null);
        }
        nextProduct(false, false, null);
    }

    private void showPrepickingConfirm(boolean pickingAll){
        if(!hasPrepicking()) return;

        java.lang.String title  = getResources().getString(R.string.notice);
        java.lang.String subtitle = null;
        java.lang.String text  = getResources().getString(R.string.prepickingText);
        java.lang.String positiveTxt = getResources().getString(R.string.yes);
        java.lang.String negativeTxt = getResources().getString(R.string.no);

        // The subtitle appears only when asked for by pickingAll. Otherwise it stays null.
        if(pickingAll){
            subtitle = getResources().getString(R.string.prepickingSubtitle);
        }
        OverlayFragment overlayFragment = OverlayFragment.newInstance(
                title,
                subtitle,
                text,
                "icn_prepicking_popup",
                positiveTxt,
                negativeTxt,
                4
        );
        // The overlay is added on top of whatever is already in fragmentOverlay, not replacing it.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentOverlay, overlayFragment, "overlayPrepick")
                .commit();
    }

    private boolean hasPrepicking(){
        // Pre-picking is never offered for rounds, whatever the setting.
        return !order.isRound() && this.isPrePickingEnabled;
    }

    private void prepick(){
        order.setPrePicked(true);
        savePickingStatus(true);
    }

    private void showOrderInfo(){
        int picked = 0;
        for (int i = 0; i < productList.size(); i++) {
            // isPicked(true) is the check used for this counter; other places call isPicked()
            // without an argument.
            if (productList.get(i).isPicked(true)) picked++;
        }

        java.lang.String percent =
                getResources().getString(R.string.orderInfoPicked) +
                " <b>" + picked + "</b>/" +
                productList.size();

        final TextView orderInfoPicked = findViewById(R.id.orderInfoPicked);
        orderInfoPicked.setText(Html.fromHtml(percent));

        // The float cast keeps the division from truncating to 0. Example: 3 of 8 picked gives
        // 37.5, and the bar gets 37. With an empty list this is 0/0, which is NaN, and the int
        // cast turns it into 0.
        float result = (picked / (float) productList.size()) * 100;

        final ProgressBar orderInfoPercent = findViewById(R.id.orderInfoPercent);
        orderInfoPercent.setProgress((int) result);

        final View orderInfo   = findViewById(R.id.orderInfo);
        Utils.fadeIn(orderInfo, 300);
    }

    public void closeOrderInfo(View v){
        Utils.fadeOut(findViewById(R.id.orderInfo), 300);
    }

    private void resetCurrentProduct(){
        // A null current product is ignored.
        if(currentProduct == null) return;
        // This clears picked state, codes, weights and substitute data. Virtual-substitute and
        // free-picked data are not cleared here and have their own reset methods.
        currentProduct.setPicked(false);
        currentProduct.setPickedQuantity(0);
        currentProduct.resetPickedCodes();
        currentProduct.setIgnoreSeal(false);
        currentProduct.resetPickedWeights();
        currentProduct.resetLongCodesList();
        isNotSealedAndNotDetachedProduct = false;
        removeSubstituteData();
        if(order.isPrePickingRound()) {
            currentProduct.setSelectedWarehouseName(null);
            currentProduct.setSelectedLocationInWarehouse(null);
        }
    }

    private void removeSubstituteData(){
        currentProduct.setSubstituted(false);
        currentProduct.resetSubstitutePickedCodes();
        currentProduct.setSubstitutedQuantity(0);
        currentProduct.setSubstitutedCode(null);
    }

    private void removeVirtualSubstituteData(){
        currentProduct.setSkipped(false);
        // A new empty list is set, not null, so callers can iterate it without a null check.
        currentProduct.setVirtualSubstituteList(new ArrayList<>());
    }

    private void removeFreePickedData(){
        currentProduct.resetFreePickedCodes();
    }

    public void toggleSubstitution(View v) {
        // Same condition as openSubstitutes. Otherwise the substitution notice is shown for 3000
        // ms and then faded out.
        if(currentProduct.hasSubstitutionSpecific() && currentProduct.getSubstitutesSize()>0){
            openSubstitutes(v);
        } else {
            Utils.fadeIn(findViewById(R.id.substitutionWrapper), 300);
            // The no-argument Handler posts to the looper of the calling thread, which is the UI
            // thread when this runs from a click.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.fadeOut(findViewById(R.id.substitutionWrapper), 300);
                }
            }, 3000);
        }

    }
}

/*
 * Drives the basket-assignment screen, where a picker scans one basket barcode per order in the
 * current round before picking starts or continues. The round comes from the DataHolder singleton,
 * and its scanned codes are kept in `codes`, whose index is the basket slot. Scans arrive through
 * checkBarCode, which moves the highlight from slot to slot through activateBasket,
 * deactivateBasket and showBasketInfo. When enough codes exist, the start button is enabled.
 * startClicked then writes the result back to the round and notifies the host activity through
 * OnBasketInteractionListener.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.BaseActivity;
import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.DetachedBasket;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;

public class BasketsFragment extends Fragment {

    private static final String ARG_TYPE = "type";
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_PICKING = 2;
    /**
     * Number of basket slots the layout provides, addressed by the ids basket0..basket5 and
     * pickingBasketMap0..5. It is static and not final, so a change affects every instance.
     */
    public static int MAX_SIZE = 6;
    private static final String ARG_ORDER = "order";
    private int type = -1;
    private Long orderId;
    private Button start;
    private Round round;
    /**
     * Index of the slot that the next new scan fills. setUI starts it at the count of non-detached
     * baskets already in the round.
     */
    private int currentBasket = 0;
    /**
     * Slot being re-scanned after edit(), or -1 when a scan appends a new code.
     */
    private int editBasketPos = -1;
    private ArrayList<String> codes = new ArrayList<>();
    private Client client;
    private OnBasketInteractionListener mListener;
    /**
     * Set once the needed codes are in, so that checkBarCode ignores further scans until edit()
     * clears it.
     */
    private boolean locked = false;
    private boolean onCameraMode = false;

    public BasketsFragment() {
    }

    public static BasketsFragment newInstance(int type, Long orderId) {
        BasketsFragment fragment = new BasketsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        // A null orderId is left out of the bundle, and onCreate reads the missing key back as 0.
        if (orderId != null) {
            args.putLong(ARG_ORDER, orderId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE);
            orderId = getArguments().getLong(ARG_ORDER);
            // getLong returns 0 for an absent key, so 0 is turned back into null. An actual id of
            // 0 would also become null.
            if (orderId == 0L) {
                orderId = null;
            }
        }
        client = Utils.getActiveClient(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.basket_selection, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUI(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof OnBasketInteractionListener) {
            mListener = (OnBasketInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBasketInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the start button again after it was hidden while the camera was open, for example
        // when returning from the camera fragment.
        if (start != null)
            start.setVisibility(View.VISIBLE);
    }

    private void setUI(final View view) {
        // The cast assumes DataHolder currently holds a Round. Every later lookup of orders and
        // baskets goes through it.
        round = (Round) DataHolder.getInstance().getOrder();

        start = view.findViewById(R.id.startRound);
        start.setVisibility(onCameraMode ? View.INVISIBLE : View.VISIBLE);
        ImageView manualButton = view.findViewById(R.id.manualButton);
        if (type == TYPE_PICKING) {
            start.setText(getResources().getString(R.string.ok));
        }
        // Slots beyond the number of orders are drawn as empty. For example, with 4 orders slots 4
        // and 5 lose their barcode icon, number and pick prompt.
        for (int pos = round.getTotalOrders(); pos < MAX_SIZE; pos++) {
            noOrderBasket(pos);
        }

        view.findViewById(R.id.basketPositionUnderline).setBackgroundColor(
                ContextCompat.getColor(getActivity(), R.color.multipickingBasketsBlue));
        start.setEnabled(false);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startClicked();
            }
        });

        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).manualFragment();
            }
        });

        ArrayList<Basket> baskets = round.getBaskets();
        codes = round.getBasketsCodes();
        // Highlights the first slot without a code. With 2 codes already saved, slot 2 is
        // highlighted, and slot 1 is first filled with its info and has its map marker cleared.
        activateBasket(codes.size(), false, null);
        for (int i = 0; i < baskets.size(); i++) {
            Basket basket = baskets.get(i);
            // Detached baskets are skipped. They neither count toward currentBasket nor get their
            // info shown.
            if (!(basket instanceof DetachedBasket)) {
                currentBasket++;
                showBasketInfo(i, basket.getOrder().getId(), type == TYPE_ACTIVITY);
            }
        }
        // The start button is enabled here only outside picking mode, and only when every order
        // already has a code.
        if (type != TYPE_PICKING && !codes.isEmpty() && codes.size() >= round.getTotalOrders()) {
            start.setEnabled(true);
        }

        // Only if device has camera
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            ImageView cameraView = view.findViewById(R.id.camera);
            if (cameraView != null) {
                cameraView.setVisibility(View.VISIBLE);
                cameraView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera button toggles between opening and closing the camera
                        // fragment, and onCameraMode tracks which call comes next.
                        if (!onCameraMode) {
                            onCameraMode = true;
                            mListener.openBasketPickingCameraFragment(type);
                        } else {
                            onCameraMode = false;
                            mListener.closeCameraFragment();
                        }
                    }
                });
            }
        }

        View skipPicking = view.findViewById(R.id.skipPicking);
        if (skipPicking != null) {
            skipPicking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCameraMode = false;
                    getActivity().onBackPressed();
                }
            });
        }
    }

    private void deactivateBasket(int pos, boolean skipCart) {
        // Positions from MAX_SIZE-1 up return at once. With 6 slots, pos 5 is never deactivated.
        if (MAX_SIZE <= pos + 1) return;
        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.findViewById(
                    getResources().getIdentifier("pickingBasketMap" + pos, "id",
                            activity.getPackageName())).setBackgroundColor(
                    ContextCompat.getColor(activity, R.color.white));
            // skipCart clears only the map marker and keeps the basket card's current look.
            if (skipCart) return;
            RelativeLayout basket;
            basket = activity.findViewById(
                    getResources().getIdentifier("basket" + pos, "id",
                            activity.getPackageName()));
            if (basket == null) return;
            Utils.setBackground(basket, ContextCompat.getDrawable(activity, R.drawable.radius_white));

            Utils.setBackground(basket.findViewWithTag("barcodeIcon"), ContextCompat.getDrawable(activity, R.drawable.icn_multipicking_bar_code_grey));
            Utils.setBackground(basket.findViewWithTag("basketImage"), ContextCompat.getDrawable(activity, R.drawable.icn_multipicking_basket_grey));
            ((TextView) basket.findViewWithTag("number")).setTextColor(ContextCompat.getColor(activity, R.color.multipickingBasketsGrey));
        } catch (NullPointerException e) {
        }
    }

    private void activateBasket(int pos, boolean isEdit, Long id) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        try {
            // When moving forward (not editing), the previous slot is first filled with its
            // scanned code and order. Its map marker is then cleared, so only the new slot shows
            // as active.
            if (pos > 0 && !isEdit) {
                showBasketInfo(pos - 1, id);
                deactivateBasket(pos - 1, true);
            }
            int basketRes = getResources().getIdentifier("basket" + pos, "id",
                    activity.getPackageName());
            int basketMapRes = getResources().getIdentifier("pickingBasketMap" + pos, "id",
                    activity.getPackageName());
            RelativeLayout basket = activity.findViewById(basketRes);
            if (basket == null) return;
            Utils.setBackground(basket, ContextCompat.getDrawable(activity, R.drawable.basket_active_border));

            Utils.setBackground(basket.findViewWithTag("basketImage"), ContextCompat.getDrawable(activity, R.drawable.icn_multipicking_basket_blue));

            ImageView barcodeIcon = basket.findViewWithTag("barcodeIcon");
            Utils.setBackground(barcodeIcon, ContextCompat.getDrawable(activity, R.drawable.icn_multipicking_bar_code_blue));
            barcodeIcon.setVisibility(View.VISIBLE);

            TextView number = (TextView) basket.findViewWithTag("number");
            number.setTextColor(ContextCompat.getColor(activity, R.color.multipickingBasketsBlue));
            number.setVisibility(View.VISIBLE);

            basket.findViewWithTag("picked").setVisibility(View.GONE);
            basket.findViewWithTag("pickBasket").setVisibility(View.VISIBLE);
            basket.findViewWithTag("nopicked").setVisibility(View.VISIBLE);

            activity.findViewById(basketMapRes).setBackgroundColor(
                    ContextCompat.getColor(activity, R.color.multipickingBasketsBlue));

            ((TextView) activity.findViewById(R.id.currentPos)).setText((pos + 1) + "");
        } catch (NullPointerException ignored) {
        }
    }

    private void noOrderBasket(int i) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Unlike the other slot helpers, this method has no null check, so every slot from the
        // order count up to MAX_SIZE-1 must exist in the layout.
        RelativeLayout basket = activity.findViewById(
                getResources().getIdentifier("basket" + i, "id",
                        activity.getPackageName()));

        basket.findViewWithTag("barcodeIcon").setVisibility(View.GONE);
        basket.findViewWithTag("number").setVisibility(View.GONE);
        basket.findViewWithTag("pickBasket").setVisibility(View.GONE);

        Utils.setBackground(basket.findViewWithTag("basketImage"), ContextCompat.getDrawable(activity, R.drawable.icn_multipicking_basket_empty));
    }

    private void showBasketInfo(int i, Long id, boolean showEdit) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        RelativeLayout basket = activity.findViewById(
                getResources().getIdentifier("basket" + i, "id",
                        activity.getPackageName()));

        // Slots without a scanned code are left as they are.
        if(basket == null || codes.size() <= i) {
            return;
        }

        Utils.setBackground(basket, ContextCompat.getDrawable(activity, R.drawable.radius_white));
        basket.findViewWithTag("nopicked").setVisibility(View.GONE);
        basket.findViewWithTag("picked").setVisibility(View.VISIBLE);
        basket.findViewWithTag("pickBasket").setVisibility(View.GONE);

        ((TextView) basket.findViewWithTag("basketCode")).setText(codes.get(i));

        RelativeLayout editLayout = basket.findViewWithTag("edit");
        if(editLayout!=null)
            editLayout.setVisibility(showEdit  ? View.VISIBLE : View.GONE);

        Order order;
        // With an order id, the order is looked up by id. Otherwise it is taken by slot index, so
        // slot i shows order i of the round.
        if (id != null) {
            order = round.getOrderById(id);
        } else {
            order = round.getOrder(i);
        }
        String orderVtexId = order == null ? null : order.getVtexId();
        ((TextView) basket.findViewWithTag("orderId")).setText(
                (Utils.isEmpty(orderVtexId)) ? "" : orderVtexId);
        if (id != null) {
            int pos = round.getOrderPos(id);
            if(pos!=-1) {
                try {
                    // The colour resource is named after the order's 1-based position in the
                    // round. For example, position 0 uses basket_1.
                    int res = getResources().getIdentifier("basket_" + (pos + 1), "color", activity.getPackageName());
                    View orderColorView = basket.findViewWithTag("basketOrderColor");
                    if (orderColorView != null)
                        orderColorView.setBackgroundColor(ContextCompat.getColor(activity, res));
                }catch (NullPointerException e) {
                    Utils.log(e.getMessage());
                }
            }
        }
    }
    private void showBasketInfo(int i, Long id) {
        showBasketInfo(i, id, true);
    }

    public void showBasketInfo(int i) {
        showBasketInfo(i, null, true);
    }

    public void edit(View v) {
        // The tapped view's tag must be the slot index as a string, for example "2".
        editBasketPos = Integer.valueOf((String) v.getTag());
        // The slot that was waiting for a new scan is fully greyed, and the edited slot is
        // highlighted without filling any neighbour.
        deactivateBasket(currentBasket, false);
        activateBasket(editBasketPos, true, null);
        locked = false;
    }

    /**
     * Returns true when the code is accepted, an Error for an invalid or duplicate code, and null
     * when all slots are full or scanning is locked.
     */
    public Object checkBarCode(String result) {
        Utils.log( "Result: " + result + " Locked: " + locked);
        if (codes.size() < MAX_SIZE && !locked) {
            int dupPos = codes.indexOf(result);
            // A code already present is accepted only when it sits in the slot being edited, so
            // re-scanning the same basket there is allowed.
            if (dupPos == -1 || dupPos == editBasketPos) {
                // The active client decides whether the scanned text is a basket code. The result
                // is cast to boolean.
                if ((boolean) client.call("isBasket", result)) {
                    if (editBasketPos == -1) {
                        codes.add(result);
                        currentBasket++;
                        // With no fixed order, in activity mode, and with orders still lacking
                        // baskets, the next slot is highlighted. For example, with 3 orders the
                        // first scan makes codes.size() 1 and highlights slot 1. The third scan
                        // instead shows slot 2's info, since 3 is not below 3.
                        if (orderId == null && type == TYPE_ACTIVITY
                                && codes.size() < round.getTotalOrders()) {
                            activateBasket(currentBasket, false, orderId);
                        } else {
                            showBasketInfo(currentBasket - 1, orderId);
                        }
                    } else {
                        codes.set(editBasketPos, result);
                        showBasketInfo(editBasketPos, orderId);
                        // After an edit, the highlight returns to the slot that still awaits a new
                        // code.
                        if (orderId == null && type == TYPE_ACTIVITY && codes.size() < round.getTotalOrders()) {
                            deactivateBasket(editBasketPos, true);
                            activateBasket(currentBasket, true, null);
                        }
                        editBasketPos = -1;
                    }
                    // With a fixed order only one code is needed, so the first accepted scan
                    // enables start and locks.
                    if (orderId != null) {
                        start.setEnabled(true);
                        locked = true;
                    }
                   if (type == TYPE_ACTIVITY && codes.size() >= round.getTotalOrders()) {
                        start.setEnabled(true);
                        locked = true;
                    }
                    return true;
                } else {
                    Utils.log( "Invalid basket: " + result);
                    return new com.dalnetia.janis.picking.Error(getResources().getString(R.string.invalidBasketCode) + " " + result);
                }
            } else if (dupPos != editBasketPos){
                return new com.dalnetia.janis.picking.Error(getResources().getString(R.string.duplicateBasketCode)+" "+result);
            }
        }
        return null;
    }

    private void saveBaskets() {
        round.setBasketsCodes(codes);
        DataHolder.getInstance().setOrder(round);
    }

    /**
     * The listener is told first. Activity mode then stores all codes in the round. Other modes
     * add one Basket, pairing the last scanned code with the fixed order, and report that code's
     * slot index.
     */
    private void startClicked() {
        mListener.basketStartListener();
        if (type == TYPE_ACTIVITY) {
            saveBaskets();
        } else {
            // This path assumes at least one code was scanned and that orderId names an order in
            // the round.
            Basket b = new Basket(codes.get(codes.size()-1), round.getOrderById(orderId));
            round.addBasket(b);
            DataHolder.getInstance().setOrder(round);
            mListener.basketFullListener(codes.size() - 1);
        }
    }

    public void skip(View view) {
        getActivity().onBackPressed();
    }

    public void setOnCameraMode(boolean onCameraMode) {
        this.onCameraMode = onCameraMode;
    }

    public interface OnBasketInteractionListener {
        void basketStartListener();

        void basketFullListener(int pos);

        void openBasketPickingCameraFragment(int type);

        void closeCameraFragment();
    }
}

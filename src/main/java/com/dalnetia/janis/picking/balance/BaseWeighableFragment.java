/*
 * Base screen for picking goods by weight. A scale service sends readings as local broadcasts,
 * which the receiver turns into a live reading in kg; a manual dialog can supply the same reading
 * instead. Tapping add confirms the reading as a package, adds it to accumulatedWeight and stops
 * the service; tapping the disabled add button starts it again for the next package. Each total
 * shown is weighedQuantity + accumulatedWeight, plus the live reading while one is pending,
 * compared against requiredWeight to colour the UI red or neutral. The host activity does all
 * service, list and navigation work through MainWeighableFragmentListener, which must be set
 * before the fragment resumes, pauses or is reset.
 */
package com.dalnetia.janis.picking.balance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;

import java.util.ArrayList;
import java.util.List;

import static com.dalnetia.janis.picking.utils.Utils.round;

public abstract class BaseWeighableFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys used by onSaveInstanceState and onActivityCreated; only these two values survive
     * recreation.
     */
    public static final String WEIGHED_QUANTITY_TAG = "weighedQuantity";
    public static final String REQUIRED_WEIGHT_TAG = "requiredWeight";
    /**
     * Used both as the broadcast action the receiver listens for and as the extra key that carries
     * the raw reading.
     */
    public static final String CURRENT_WEIGHT = "CURRENT_WEIGHT";

    protected TextView packagesQuantityTextview;
    protected TextView weightDescription;
    protected LinearLayout totalWeightLayout;
    protected TextView totalWeightText;
    /**
     * These five fields hold the last style chosen by onWeightChanged or informWeightDifference,
     * which both finish by passing them to updateUI.
     */
    protected int totalWeightColor;
    protected LinearLayout buttonOmit;
    protected View buttonNext;
    protected TextView currentWeightText;

    protected ImageView buttonAddPackageEnabled;
    protected ImageView buttonAddPackageDisabled;
    protected Drawable totalWeightLayoutBackground;
    protected Drawable packagesQuantityBackground;
    protected ProgressBar waitBalanceResponseProgressBar;
    protected TextView weighableCurrentInfo;
    protected TextView manualModeTextview;
    protected String weighableCurrentInfoText;
    protected int weighableCurrentInfoColor;

    /**
     * Latest reading in kg, from the scale or from manual input; it counts toward the total only
     * until it is confirmed by addPackage.
     */
    protected Double balanceCurrentValue = 0.0;
    protected Double nextTotal;
    protected int packagesQuantity = 0;
    /**
     * Sum in kg of the packages confirmed in this session; it is rebuilt from barcodes by
     * resetFragment and changed by addPackage and onRemovePackage.
     */
    protected Double accumulatedWeight = 0.0;
    protected Double requiredWeight = 0.0;
    /**
     * Added to every total shown and saved with requiredWeight; it defaults to 0 when the
     * single-argument setRequiredWeight is used.
     */
    protected Double weighedQuantity = 0.0;
    protected BroadcastReceiver weightReceiver;
    protected MainWeighableFragmentListener mainWeighableFragmentListener;
    /**
     * Starts true, so the first view shows the wait message; a broadcast that is accepted clears
     * it and connectToBalance sets it again.
     */
    protected boolean isWaitingForServiceResponse = true;
    protected boolean isServiceRunning;
    /**
     * While true, scale broadcasts are dropped so they cannot overwrite a manual value;
     * connectToBalance and onCancelManualInput clear it.
     */
    protected boolean isManualModeActivated = false;
    protected String productCodeType;
    protected double minimumToleratedWeight = 0;
    protected double maximumToleratedWeight = 0;
    protected int weightThresholdPercentage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.fragment_weighable_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.totalWeightText = view.findViewById(R.id.textview_total_weight);
        this.currentWeightText = view.findViewById(R.id.textview_current_weight);
        this.packagesQuantityTextview = view.findViewById(R.id.textview_packages_quantity);
        this.waitBalanceResponseProgressBar = view.findViewById(R.id.progressbar_wait_balance_response);
        this.weighableCurrentInfo = view.findViewById(R.id.textview_weighable_current_info);
        this.weightDescription = view.findViewById(R.id.textview_total_weight_description);
        this.manualModeTextview = view.findViewById(R.id.textview_manual_mode);
        this.buttonAddPackageDisabled = view.findViewById(R.id.button_add_package_disabled);
        this.buttonAddPackageEnabled = view.findViewById(R.id.button_add_package_enabled);
        this.buttonOmit = view.findViewById(R.id.button_omit_weighable);
        this.totalWeightLayout = view.findViewById(R.id.total_weight_layout);
        this.buttonNext = view.findViewById(R.id.button_next_weighable);

        LinearLayout addManualWeight = view.findViewById(R.id.button_add_manual_weight);
        addManualWeight.setOnClickListener(this);
        packagesQuantityTextview.setOnClickListener(this);
        buttonAddPackageEnabled.setOnClickListener(this);
        buttonAddPackageDisabled.setOnClickListener(this);
        buttonNext.setOnClickListener(this);
        buttonOmit.setOnClickListener(this);
        // The receiver is built here but registered only in onResume, so it always refers to views
        // that already exist.
        createWeightReceiver();
        currentWeightText.setVisibility(View.GONE);
        waitBalanceResponseProgressBar.setVisibility(View.VISIBLE);
        if (isWaitingForServiceResponse) {
            weighableCurrentInfo.setText(getResources().getString(R.string.wait_balance_response));
        }
        // The add button starts disabled; it is enabled only by weightReceived once a reading
        // arrives.
        enableAddPackageButton(false);
    }

    @Override
    public void onResume() {
        // Only registers for readings; the scale service itself is started by connectToBalance,
        // not here.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                weightReceiver,
                new IntentFilter(CURRENT_WEIGHT)
        );
        super.onResume();
    }

    @Override
    public void onPause() {
        // The service is stopped before the receiver is removed, so readings are not left running
        // while the fragment is paused.
        this.mainWeighableFragmentListener.stopBalanceService();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(weightReceiver);
        super.onPause();
    }

    public void setMainWeighableFragmentListener(
            MainWeighableFragmentListener mainWeighableFragmentListener) {
        this.mainWeighableFragmentListener = mainWeighableFragmentListener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the listener reference is lost, so it is taken from the activity,
            // which must implement the interface or this cast throws.
            this.mainWeighableFragmentListener = (MainWeighableFragmentListener) getActivity();
            this.requiredWeight = savedInstanceState.getDouble(REQUIRED_WEIGHT_TAG);
            this.weighedQuantity = savedInstanceState.getDouble(WEIGHED_QUANTITY_TAG);
            // With an empty list no barcode is decoded, so the price, offset and code type passed
            // here have no effect; accumulatedWeight and the package count become 0 and the scale
            // is reconnected.
            this.resetFragment(new ArrayList<String>(), 0.0, 0, this.productCodeType);
        }
    }

    /**
     * Clears the live reading and the neutral styling, then starts the scale again through
     * connectToBalance; the views must already exist.
     */
    public void resetFragment() {
        packagesQuantity = 0;
        balanceCurrentValue = 0.0;
        totalWeightText.setText(String.format("%s kg", Double.toString(weighedQuantity + accumulatedWeight)));
        // Only the field is cleared; minimumToleratedWeight and maximumToleratedWeight keep the
        // values from the last setWeightThresholdPercentage call.
        weightThresholdPercentage = 0;
        weighableCurrentInfo.setTextColor(Color.BLACK);
        packagesQuantityTextview.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.oval_blue_shape));
        totalWeightLayout.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.order_subitem_border));
        totalWeightText.setTextColor(Color.GRAY);
        enableAddPackageButton(false);
        connectToBalance();
    }

    /**
     * Rebuilds the session from barcodes that were already picked, reading each package weight out
     * of its code through ProductCodeWrapper.
     */
    public void resetFragment(List<String> pickedCodes, Double price, int barcodeOffset, String productCodeType) {
        packagesQuantityTextview.setText(String.valueOf(pickedCodes.size()));
        this.accumulatedWeight = 0.0;

        ProductCodeWrapper productCodeWrapper = ProductCodeWrapper.getInstance(getActivity());

        for (String barcode : pickedCodes) {
            // The decoded weight is divided by 1000 to give kg, so a code that yields 750 adds
            // 0.75.
            accumulatedWeight += (productCodeWrapper.getWeightFromProductCode(getActivity(), barcode, price, barcodeOffset, productCodeType) / 1000.0);
        }

        // The no-argument reset sets packagesQuantity to 0, so the real count is assigned after it
        // and not before.
        resetFragment();
        packagesQuantity = pickedCodes.size();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.requiredWeight != null) {
            outState.putDouble(REQUIRED_WEIGHT_TAG, this.requiredWeight);
        }

        if (this.weighedQuantity != null) {
            outState.putDouble(WEIGHED_QUANTITY_TAG, this.weighedQuantity);
        }
    }

    public void setServiceState(boolean isServiceRunning) {
        this.isServiceRunning = isServiceRunning;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textview_packages_quantity:
                mainWeighableFragmentListener.openWeighablePackagesList();
                break;
            case R.id.button_next_weighable:
                mainWeighableFragmentListener.nextButtonClick();
                break;
            case R.id.button_add_manual_weight:
                isManualModeActivated = true;
                mainWeighableFragmentListener.openManualInputDialog();
                break;
            case R.id.button_add_package_enabled:
                addPackage();
                break;
            case R.id.button_add_package_disabled:
                connectToBalance();
                break;
            case R.id.button_omit_weighable:
                mainWeighableFragmentListener.omitButtonClick(buttonOmit);
                break;
        }
    }

    /**
     * The receiver reads a reading only when the scale is the active source: manual mode must be
     * off and the host must have reported the service as running through setServiceState.
     */
    protected void createWeightReceiver() {
        this.weightReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isManualModeActivated && isServiceRunning) {
                    isWaitingForServiceResponse = false;
                    manualModeTextview.setVisibility(View.GONE);
                    waitBalanceResponseProgressBar.setVisibility(View.GONE);
                    currentWeightText.setVisibility(View.VISIBLE);
                    weightDescription.setText(R.string.weight_data);
                    // The raw value is divided by 1000 and passed through round with 2 places, so
                    // an extra of 1500.0 becomes 1.5; a missing extra reads as 0.0.
                    balanceCurrentValue = round((intent.getDoubleExtra
                            (CURRENT_WEIGHT, 0.0)) / 1000, 2);

                    weightReceived();
                }
            }
        };
    }

    /**
     * Called by the host with a value already in kg, so unlike a broadcast it is not divided. The
     * scale is stopped first, and isManualModeActivated, set by the click that opened the dialog,
     * stays true so later broadcasts are ignored.
     */
    public void onManualInputReceived(Double value) {
        this.mainWeighableFragmentListener.stopBalanceService();
        manualModeTextview.setVisibility(View.VISIBLE);
        waitBalanceResponseProgressBar.setVisibility(View.GONE);
        currentWeightText.setVisibility(View.VISIBLE);
        weightDescription.setText(R.string.weight_data_2);
        manualModeTextview.setText(R.string.manual_weight_activated);
        balanceCurrentValue = value;
        weightReceived();
    }

    /**
     * The removed package is taken off the count and the sum. If a live reading is still shown,
     * the prediction is recomputed with it; if the "   -   " placeholder from addPackage is shown,
     * only the confirmed difference is reported.
     */
    public void onRemovePackage(Double weightToRemove) {
        packagesQuantity -= 1;
        packagesQuantityTextview.setText(String.valueOf(packagesQuantity));
        accumulatedWeight -= weightToRemove;
        totalWeightText.setText(String.format("%s Kg", Double.toString(round(weighedQuantity + accumulatedWeight, 2))));
        if (!currentWeightText.getText().equals("   -   ")) {
            onWeightChanged();
        } else {
            informWeightDifference();
        }
    }

    /**
     * Every new reading, from the scale or manual input, passes through here: the add button is
     * enabled, the reading is shown, and onWeightChanged recomputes the full total.
     */
    protected void weightReceived() {
        enableAddPackageButton(true);
        nextTotal = round(balanceCurrentValue + accumulatedWeight, 2);
        this.currentWeightText.setText(String.format("%s kg",
                Double.toString(balanceCurrentValue)));
        onWeightChanged();
    }

    /**
     * A reading shown as the zero_weight string only produces a warning toast. Any other reading
     * is handed to the host, added to the sum and replaced by the placeholder, and the scale is
     * stopped until the user asks for the next package.
     */
    protected void addPackage() {
        if (currentWeightText.getText().equals(getResources().getString(R.string.zero_weight))) {
            Toast.makeText(getContext(), R.string.no_package_warning_toast, Toast.LENGTH_SHORT).show();
        } else {
            mainWeighableFragmentListener.addPackageToList(balanceCurrentValue);
            enableAddPackageButton(false);
            mainWeighableFragmentListener.stopBalanceService();
            accumulatedWeight += balanceCurrentValue;
            packagesQuantity += 1;
            this.packagesQuantityTextview.setText(String.format("%s", Integer.toString(packagesQuantity)));
            currentWeightText.setText("   -   ");
            weightDescription.setText(getResources().getString(R.string.confirmed_weight_text));
            informWeightDifference();
        }
    }

    /**
     * Starts the service and puts the view back into waiting mode; it also leaves manual mode, so
     * broadcasts are accepted again.
     */
    protected void connectToBalance() {
        mainWeighableFragmentListener.startBalanceService();
        isWaitingForServiceResponse = true;
        isManualModeActivated = false;
        currentWeightText.setVisibility(View.GONE);
        waitBalanceResponseProgressBar.setVisibility(View.VISIBLE);
        weighableCurrentInfo.setText(R.string.wait_balance_response);
    }

    public void setRequiredWeight(Double requiredWeight) {
        setRequiredWeight(requiredWeight, 0.0);
    }

    /**
     * Both values are rounded to two places, so later comparisons with the rounded totals use the
     * same precision.
     */
    public void setRequiredWeight(Double requiredWeight, Double weighedquantity) {
        this.requiredWeight = round(requiredWeight, 2);
        this.weighedQuantity = round(weighedquantity, 2);
    }

    /**
     * The add action is shown as two image views swapped by visibility; the disabled one is still
     * clickable and reconnects the scale through onClick.
     */
    protected void enableAddPackageButton(boolean isEnabled) {
        if (isEnabled) {
            buttonAddPackageEnabled.setVisibility(View.VISIBLE);
            buttonAddPackageDisabled.setVisibility(View.GONE);
        } else {
            buttonAddPackageEnabled.setVisibility(View.GONE);
            buttonAddPackageDisabled.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prediction that includes the pending reading. With weighedQuantity 0.5, accumulatedWeight
     * 1.0, a reading of 0.7 and requiredWeight 2.0, nextTotal is 2.2, so the text reports 0.2 over
     * in red. A zero reading or an exact match changes only the info text and leaves the colours
     * as they were.
     */
    protected void onWeightChanged() {
        nextTotal = round(weighedQuantity + balanceCurrentValue + accumulatedWeight, 2);
        totalWeightText.setText(String.format("%s Kg", Double.toString(nextTotal)));

        if (currentWeightText.getText().equals(getResources().getString(R.string.zero_weight))) {
            this.weighableCurrentInfo.setText(R.string.no_package_warning);
            return;
        } else if (nextTotal > requiredWeight) {
            weighableCurrentInfoText = getResources().getString(R.string.weight_prediction_1) + " " + Double.toString(round(nextTotal - requiredWeight, 2)) + " " + getResources().getString(R.string.kg);
            weighableCurrentInfoColor = Color.RED;
            totalWeightColor = Color.RED;
            totalWeightLayoutBackground = getActivity().getResources().getDrawable(R.drawable.layout_border_red);
            packagesQuantityBackground = getActivity().getResources().getDrawable(R.drawable.oval_red_shape);
        } else if (nextTotal < requiredWeight) {
            weighableCurrentInfoText = getResources().getString(R.string.weight_prediction_2) + " " + Double.toString(round(requiredWeight - nextTotal, 2)) + " " + getResources().getString(R.string.weight_prediction_end);
            weighableCurrentInfoColor = Color.BLACK;
            totalWeightColor = Color.GRAY;
            totalWeightLayoutBackground = getActivity().getResources().getDrawable(R.drawable.order_subitem_border);
            packagesQuantityBackground = getActivity().getResources().getDrawable(R.drawable.oval_blue_shape);
        } else {
            this.weighableCurrentInfo.setText("");
            return;
        }
        updateUI(weighableCurrentInfoText, weighableCurrentInfoColor, totalWeightColor, totalWeightLayoutBackground, packagesQuantityBackground);
    }

    /**
     * Compares only confirmed weight with the target, rounded to two places. An exact match falls
     * into the second branch and reports 0.0 remaining in the neutral style, whereas
     * onWeightChanged clears the text in that case.
     */
    protected void informWeightDifference() {
        double accumulatedTotal = weighedQuantity + accumulatedWeight;
        if (round(accumulatedTotal, 2) > requiredWeight) {
            weighableCurrentInfoText = getResources().getString(R.string.weight_current_info_1) + " " + Double.toString(round(accumulatedTotal - requiredWeight, 2)) + " " + getResources().getString(R.string.kg);
            weighableCurrentInfoColor = Color.RED;
            totalWeightColor = Color.RED;
            totalWeightLayoutBackground = getActivity().getResources().getDrawable(R.drawable.layout_border_red);
            packagesQuantityBackground = getActivity().getResources().getDrawable(R.drawable.oval_red_shape);
        } else {
            weighableCurrentInfoText = getResources().getString(R.string.weight_current_info_2) + " " + Double.toString(round(requiredWeight - accumulatedTotal, 2)) + " " + getResources().getString(R.string.weight_prediction_end);
            weighableCurrentInfoColor = Color.BLACK;
            totalWeightColor = Color.GRAY;
            totalWeightLayoutBackground = getActivity().getResources().getDrawable(R.drawable.order_subitem_border);
            packagesQuantityBackground = getActivity().getResources().getDrawable(R.drawable.oval_blue_shape);
        }
        updateUI(weighableCurrentInfoText, weighableCurrentInfoColor, totalWeightColor, totalWeightLayoutBackground, packagesQuantityBackground);
    }

    /**
     * Applies the chosen text, colours and backgrounds in one place, so both comparison paths
     * style the same five elements.
     */
    protected void updateUI(String weighableCurrentInfoText, int weighableCurrentInfoColor, int totalWeightColor, Drawable totalWeightLayoutBackground, Drawable packagesQuantityBackground) {
        this.weighableCurrentInfo.setText(weighableCurrentInfoText);
        this.weighableCurrentInfo.setTextColor(weighableCurrentInfoColor);
        this.totalWeightText.setTextColor(totalWeightColor);
        this.totalWeightLayout.setBackgroundDrawable(totalWeightLayoutBackground);
        this.packagesQuantityTextview.setBackgroundDrawable(packagesQuantityBackground);
    }

    /**
     * Called by the host when the manual dialog is dismissed without a value, so scale broadcasts
     * are accepted again.
     */
    public void onCancelManualInput() {
        this.isManualModeActivated = false;
    }

    public void setProductCodeType(String productCodeType) {
        this.productCodeType = productCodeType;
    }

    /**
     * Implemented by the host; the fragment calls it to start or stop the scale, record a
     * confirmed package weight and respond to its buttons.
     */
    public interface MainWeighableFragmentListener {
        void startBalanceService();

        void stopBalanceService();

        void addPackageToList(Double weight);

        void nextButtonClick();

        void openManualInputDialog();

        void omitButtonClick(View view);

        void openWeighablePackagesList();
    }

    /**
     * Both bounds are worked out from requiredWeight at call time, so setRequiredWeight must run
     * first. With requiredWeight 2.0 and 10 percent, the bounds are about 1.8 and 2.2.
     */
    public void setWeightThresholdPercentage(int weightThresholdPercentage) {
        this.weightThresholdPercentage = weightThresholdPercentage;

        minimumToleratedWeight = (requiredWeight / 100) * (100 - weightThresholdPercentage);
        maximumToleratedWeight = (requiredWeight / 100) * (100 + weightThresholdPercentage);
    }
}

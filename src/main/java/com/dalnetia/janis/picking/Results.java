/*
 * Shows the end-of-picking summary for the order held in DataHolder and lets the picker leave the
 * screen. onCreate loads three client flags before building the UI, since setUI reads them to
 * decide which barcodes appear. setUI fills in counts, elapsed time, baskets or packages and
 * barcodes. For a round with related rounds it also starts an asynchronous status request, whose
 * callback writes the parsed statuses into the RelatedRound objects and then lists them. Finishing
 * either logs out at once or opens an OverlayFragment, whose confirm and cancel callbacks lead to
 * logout or to the next order.
 */
package com.dalnetia.janis.picking;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.adapters.RelatedRoundsAdapter;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Customer;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.RelatedRound;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.SelectedPackage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the OverlayFragment.Listener, so button presses on overlays opened here come back
 * through the overlayOn* methods below.
 */
public class Results extends BaseActivity implements OverlayFragment.Listener {

    /**
     * Filled by setClientConfiguration; each client result is cast to Boolean and unboxed, so a
     * null result would throw.
     */
    boolean showOrderBarcodeInResults, isShowMembershipNumber, isUserLogoutOnOrderFinishedEnabled;
    private Button buttonOkResults;
    /**
     * Assigned in setUI; showLoading, hideLoading and the related-rounds code all need it set
     * first.
     */
    private View progressBarContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run before setUI, which reads the flags this sets.
        setClientConfiguration();
        setUI();
    }

    @Override
    protected void hideLoading() {
        // Posted to the UI thread so it can be called from the network callback in
        // getRelatedRoundsStatus.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setClientConfiguration() {
        showOrderBarcodeInResults = (Boolean) client.call("showOrderBarcodeInResults");
        isShowMembershipNumber = (Boolean) client.call("isShowMembershipNumber");
        isUserLogoutOnOrderFinishedEnabled = (Boolean) client.call("isUserLogoutOnOrderFinishedEnabled");
    }

    private void setUI() {
        BaseOrder order = DataHolder.getInstance().getOrder();
        LinkedList<Product> pickedOrderProducts = DataHolder.getInstance().getPickedProducts();
        int pickedProducts = 0;
        int timeElapsedTotal;

        for (int d = 0; d < pickedOrderProducts.size(); d++) {
            Product product = pickedOrderProducts.get(d);

            // A substituted product counts as picked: with 5 products, 2 picked and 1 substituted,
            // the summary shows 3 of 5 through R.string.resultsProducts.
            if (product.isPicked() || product.isSubstituted()) {
                pickedProducts++;
            }
        }

        // The time shown is basket time plus picking time, formatted by Utils.formatTime.
        timeElapsedTotal = order.getTimeElapsedBaskets() + order.getTimeElapsedPicking();

        // Result UI
        buttonOkResults = findViewById(R.id.button_okResults);
        TextView basketTitle = findViewById(R.id.resultsBaskets);
        TextView basketQuantity = findViewById(R.id.resultsBasketsValue);

        // Orders with packages show the SelectedPackage list and leave the quantity text unset;
        // other orders show the basket count.
        if (order.hasPackages()) {
            basketTitle.setText(R.string.orderInfoPackages);
            ((SelectedPackage) findViewById(R.id.content_results_selected_packages))
                    .setSelectedPackageList(order.getSelectedPackageList());
        } else {
            basketTitle.setText(R.string.baskets);
            basketQuantity.setText(String.valueOf(order.getTotalBaskets()));
        }

        // The loose-item count comes from the active client's flag; when it is off, the whole
        // loose-products row is hidden.
        if (((Boolean) Utils.getActiveClient(getApplicationContext()).call("showLooseItems"))) {
            ((TextView) findViewById(R.id.resultsDetachedValue)).setText(String.valueOf(order.getTotalDetachedProducts()));
        } else {
            findViewById(R.id.content_results_loose_products).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.elapsedTimeValue)).setText(Utils.formatTime(timeElapsedTotal));
        ((TextView) findViewById(R.id.resultsProductsValue))
                .setText(getString(R.string.resultsProducts, pickedProducts, pickedOrderProducts.size()));
        ((TextView) findViewById(R.id.resultsSubtitle))
                .setText(getString(order.isRound() ? R.string.resultsSubtitleRound : R.string.resultsSubtitle, order.getVtexId()));
        // Must be assigned before getRelatedRoundsStatus below, which shows it straight away.
        progressBarContainer = findViewById(R.id.progressBarContainer);
        if (order.isRound()) {
            Round round = (Round) order;
            // With no related rounds, no request is made and the related-rounds section stays
            // hidden.
            if (!round.getRelatedRounds().isEmpty()) {
                getRelatedRoundsStatus(round);
            }
        }

        // Generate and show barcode and code below.
        if (!order.isRound() && showOrderBarcodeInResults) {
            // Only non-round orders get this barcode; the client builds the encoded text from the
            // order, and the same text is printed under the image.
            findViewById(R.id.barcodeContainer).setVisibility(View.VISIBLE);
            String barcodeCode = (String) client.call("getCodeForBarcodeGenerator", order);
            ((TextView) findViewById(R.id.barcodeText)).setText(barcodeCode);
            generateAndSetBarcodeImage(barcodeCode, BarcodeFormat.CODE_128,
                    findViewById(R.id.barcodeImage));
        }

        // Generate and show membership barcode.
        Customer customer = DataHolder.getInstance().getCustomer();
        // The membership barcode needs both the flag and a customer in DataHolder.
        if (isShowMembershipNumber && customer != null) {
            findViewById(R.id.barcodeMembershipContainer).setVisibility(View.VISIBLE);
            String code = customer.getMembershipNumber();
            generateAndSetBarcodeImage(code, BarcodeFormat.CODE_128, findViewById(R.id.barcodeMembershipImage));
            ((TextView) findViewById(R.id.barcodeMembershipText)).setText(code);
        }
    }

    private void getRelatedRoundsStatus(Round round) {
        progressBarContainer.setVisibility(View.VISIBLE);
        List<RelatedRound> relatedRounds = round.getRelatedRounds();
        // The result arrives asynchronously; the callback updates the captured relatedRounds list
        // in place.
        api.getRelatedRoundsStatus(relatedRounds, new Callback() {
            // On a network failure no status is set and the related-rounds section is not shown;
            // only the spinner is hidden.
            @Override
            public void onFailure(Call call, IOException e) {
                // Don't set status.
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A successful body is read, and so closed, by body.string() inside
                // setRelatedRoundsStatus; an unsuccessful response is closed here instead.
                if (response.isSuccessful()) {
                    setRelatedRoundsStatus(relatedRounds, response.body());
                } else {
                    response.close();
                }
                // Runs for both outcomes, so an error response still shows the list, with whatever
                // statuses the rounds already had.
                setRelatedRoundsUI(relatedRounds);
            }
        });
    }

    /**
     * Copies statuses from the reply's pickingRounds array into RelatedRound objects by id: an
     * entry with id A and status S sets S on the round whose getId() equals A. Entries with an
     * unknown id are skipped, and rounds absent from the reply keep their status.
     */
    private void setRelatedRoundsStatus(List<RelatedRound> relatedRounds, ResponseBody body) {
        if (body == null) {
            return;
        }
        try {
            JSONArray responseArray = new JSONObject(body.string()).getJSONArray("pickingRounds");
            if (responseArray == null) {
                return;
            }
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject relatedRound = responseArray.getJSONObject(i);
                for (RelatedRound r : relatedRounds) {
                    if (r.getId().equals(relatedRound.getString("id"))) {
                        r.setStatus(relatedRound.getString("status"));
                        // Stops at the first round with that id, so if the list holds the same id
                        // twice only the first is updated.
                        break;
                    }
                }
            }
        } catch (JSONException | IOException e) {
            // A parse error, such as an entry without id or status, ends the loop but keeps the
            // updates already made; the caller still shows the list.
            Log.w("Results", "An error occurred when parsing related rounds status data.", e);
        }
    }

    /**
     * Builds the related-rounds list with a new adapter and hides the spinner; posted to the UI
     * thread because it is called from the network callback.
     */
    private void setRelatedRoundsUI(List<RelatedRound> relatedRounds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.content_results_related_rounds).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.relatedRoundsValue)).setText(String.valueOf(relatedRounds.size()));
                RecyclerView relatedRoundsList = findViewById(R.id.relatedRoundsList);
                relatedRoundsList.setNestedScrollingEnabled(false);
                relatedRoundsList.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(Results.this);
                relatedRoundsList.setLayoutManager(layoutManager);
                RelatedRoundsAdapter adapter = new RelatedRoundsAdapter(Results.this, relatedRounds);
                relatedRoundsList.setAdapter(adapter);
                progressBarContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Takes the tapped View, as a click handler does; logs out at once when the client enables it,
     * otherwise asks through an overlay.
     */
    public void finish(View button) {
        if (isUserLogoutOnOrderFinishedEnabled) {
            logout();
        } else {
            showLogoutAfterPickingAlert();
        }
    }

    /**
     * Encodes text as a 600 by 150 barcode bitmap; if ZXing cannot encode it, the stack trace is
     * printed and the image keeps its current content.
     */
    private void generateAndSetBarcodeImage(String text, BarcodeFormat barcodeFormat, ImageView image) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(text, barcodeFormat, 600, 150);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the overlay over R.id.fragmentOverlay and records a back-stack entry, which
     * overlayOnClose later pops.
     */
    private void showOverlay(Fragment overlayFragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentOverlay, overlayFragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Removes every OverlayFragment present, each in its own transaction; this does not pop the
     * back-stack entry added by showOverlay.
     */
    private void closeOverlay() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof OverlayFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    private void showLogoutAfterPickingAlert() {
        // Disabled so that a second tap cannot stack another overlay.
        buttonOkResults.setEnabled(false);
        // The overlay type lets the listener callbacks recognise this prompt: confirm logs out,
        // cancel moves on to the next order.
        showOverlay(OverlayFragment.newInstance(
                getResources().getString(R.string.notice),
                getResources().getString(R.string.logoutAfterPickingText),
                null,
                "icn_alert",
                getResources().getString(R.string.logoutAfterPicking),
                getResources().getString(R.string.backToOrderListAfterPicking),
                OverlayFragment.OVERLAY_LOGOUT_AFTER_PICKING
        ), "overlayLogoutAfterPicking");
    }

    @Override
    public void overlayOnBack(int type) {}

    @Override
    public void overlayOnCancel(int type) {
        closeOverlay();
        // Cancelling the logout prompt keeps the user signed in and fetches the next order.
        if (type == OverlayFragment.OVERLAY_LOGOUT_AFTER_PICKING) {
            obtainNextOrder();
        }
    }

    @Override
    public void overlayOnClose(int type, boolean back) {
        // Pops the entry added by showOverlay only when the overlay closed some way other than
        // back.
        if (!back) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void overlayOnConfirm(int type) {
        closeOverlay();
        if (type == OverlayFragment.OVERLAY_LOGOUT_AFTER_PICKING) {
            logout();
        }
    }

    @Override
    public void overlayOnFAB(int type) {}

    @Override
    public void overlayOnMid(int type) {}

    @Override
    public void overlayOnOpen(int type) {}
}

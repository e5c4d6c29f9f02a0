/*
 * Drives the summary screen a picker sees before picking: it parses the order data held in
 * DataHolder into a main order and two lists, new orders and pre-picked orders, with rounds parsed
 * alongside plain orders. It also fills the statistics panel and pie charts, and builds the
 * navigation drawer from the picker's data. After the data is set, product codes, item images and
 * packages load in parallel; each loader checks the others' getting flags, and a counted progress
 * indicator keeps the start button disabled until they settle. An order becomes current by tapping
 * the list, by search, or by a typed or scanned id; getOrder refetches it and setData rebuilds
 * state through setupOrder. Start asks the server to begin picking and then opens Baskets or
 * Picking, and with the inactivity flag on, ten minutes without touches opens a one-minute
 * countdown that ends in logout.
 */
package com.dalnetia.janis.picking;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.adapters.DrawerItemCustomAdapter;
import com.dalnetia.janis.picking.adapters.OrderAdapter;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.ConnectionCloud;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.SinglePickingCameraFragment;
import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Customer;
import com.dalnetia.janis.picking.models.DrawerItem;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.PickingGroup;
import com.dalnetia.janis.picking.models.RelatedRound;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.utils.ConnectionUtils;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.ProductUtils;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.PhoneNumberInputDialog;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the connection cloud fragment, overlay popups, the phone number dialog
 * and the picking camera fragment; api, client and the base onManualCodeSubmit are inherited from
 * BaseActivity.
 */
public class OrderSummary extends BaseActivity
        implements ConnectionCloud.OnFragmentInteractionListener,
        OverlayFragment.Listener,
        PhoneNumberInputDialog.Listener,
        BasePickingCameraFragment.PickingCameraFragmentListener {

    /**
     * Number of image fetches finished, counting failures as well as successes; it is reset to 0
     * by each getImages run that starts fetching and compared against that run's total to know
     * when all are done.
     */
    private int imagesLoaded = 0;
    /**
     * True while getImages has fetches outstanding; a second getImages call returns at once while
     * it is set, and handleResponse clears it to force a reload for a newly fetched order.
     */
    private boolean gettingImages = false;
    /**
     * True from the start of a product code download until the file and its timestamp are saved;
     * while it is set, getImages and getPackages leave releasing progress to the product code
     * path.
     */
    private boolean gettingProductCodes = false;
    /**
     * True while a package request is in flight; both callbacks clear it before any popup, so the
     * other loaders may release progress afterwards.
     */
    private boolean gettingPackages = false;
    /**
     * Set by showPackageError and cleared only after a non-empty package list arrives; while true,
     * hideProgress keeps the start button disabled whatever it is asked.
     */
    private boolean failedToGetPackages = false;
    /**
     * Items array of the main order, assigned by setupOrder before the order is parsed because
     * parseOrder reads it; null until a main order with items has been set up.
     */
    private JSONArray items = null;
    /**
     * Orders under the new orders tab; setupOrders only appends, so refreshOrders clears this list
     * before a full reload.
     */
    private final ArrayList<BaseOrder> orders = new ArrayList<>();
    /**
     * Orders under the pre-picked tab, including the pre-picking rounds that setData reshapes and
     * appends.
     */
    private final ArrayList<BaseOrder> prePickingOrders = new ArrayList<>();

    /**
     * Seconds that downloaded product codes stay fresh; 7200 is two hours, and
     * feedData.eansCacheTTL replaces it when present.
     */
    private int productCodesCacheTTL = 7200;
    private String clientName;
    private boolean isPrePickingEnabled;
    private boolean isOrderSearchEnabled;
    private boolean isScanditManualActivationEnabled;
    private String store;
    private boolean isPendingOrdersEnabled;
    private boolean isShippingDateEnabled;
    private boolean isOrderSelectionEnabled;
    private boolean isPrePickedOrderSelectionEnabled;
    private boolean isBasketScanOptional;
    private boolean isBasketsAssignmentEnabled;
    private boolean isOrderSelectionByVtexIdEnabled;
    private boolean hasLocalProductCodes;
    private boolean isPrePickingRoundsEnabled;
    private boolean isExternalCallEnabled;

    /**
     * Maximum number of characters of the picker's last name kept in DataHolder; a 14-character
     * last name is stored as its first 10, while the screen shows it in full.
     */
    private final static int PICKER_LAST_NAME_LENGTH = 10;

    private OrderAdapter adapter;
    private LinearLayout statistics;
    private Button start;
    private ProgressBar progress;
    /**
     * Statistics read by setupStats that feed setCharts; they stay 0 if the stats object is
     * missing.
     */
    private int totalOrders = 0;
    private int totalPickers = 0;
    private int totalTimePerOrder = 0;
    private int userTimePerProduct = 0;
    private int userTimePerOrder = 0;
    private int ordersByPicker = 0;
    private List<DrawerItem> drawerItems = new ArrayList<>();
    private TextView emptyListTextView;
    private LinearLayout orderTabs;
    private EditText searchOrderEditText;
    private ListView list;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ListView drawerList;
    private DrawerItemCustomAdapter drawerAdapter;
    private BaseOrder currentOrder;
    /**
     * Reference count of showProgress calls not yet matched by hideProgress; the spinner is
     * visible while it is above 0.
     */
    private int progressViewCounter = 0;
    private RelativeLayout subLayoutOrder;
    private Toolbar toolbarView;

    /**
     * Seconds left shown in the inactivity popup; it counts down from 60 once per tick and goes
     * back to 60 when the popup is cancelled, paused or runs out.
     */
    private int secondsCounter = 60;
    private boolean isUserInactivityTimerEnabled;
    private CountDownTimer inactivityAlertTimer;
    private CountDownTimer userInactivityTimer;
    /**
     * While true, touches do not restart the ten-minute timer, so the countdown ends only through
     * the popup's cancel, a pause or its timeout.
     */
    private boolean inactivityUserPopupDisplayed = false;
    /**
     * Tracks whether userInactivityTimer is counting, so onStart does not restart the timer that
     * onCreate has just started.
     */
    private boolean isUserInactivityTimerRunning = false;

    /**
     * Timer lengths in milliseconds: 600000 is 10 × 60 × 1000, 60000 is one minute and 1000 is one
     * second.
     */
    private final long TEN_MINUTES_INTERVAL = 600000;
    private final long ONE_MINUTE_INTERVAL = 60000;
    private final long ONE_SECOND_INTERVAL = 1000;

    /**
     * Order found by a vtexId lookup; when non-null it takes precedence over currentOrder in
     * getCurrentOrder, and setupOrder sets exactly one of the two and clears the other.
     */
    private BaseOrder orderFromVtexIdSearch;

    /**
     * Reads the client flags first because setUI and every loader branch on them; showProgress
     * raises the counter to 1 before any loader runs, and a loader that finishes while the others
     * are idle releases it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);

        toolbarView = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbarView);

        Utils.getDimensions(this);

        Log.d(Utils.LOG, "Is connected: " + ConnectionUtils.getInstance(OrderSummary.this).isNetworkAvailable());
        Log.d(Utils.LOG, "Connection Type: " + ConnectionUtils.getInstance(OrderSummary.this).getConnectionType());
        Log.d(Utils.LOG, "Fast Connection: " + ConnectionUtils.getInstance(OrderSummary.this).isConnectionFast());

        this.start = (Button) findViewById(R.id.start);
        this.progress = (ProgressBar) findViewById(R.id.progressBar);
        this.statistics = (LinearLayout) findViewById(R.id.order_summary_statistics);
        this.orderTabs = (LinearLayout) findViewById(R.id.orderTabs);
        this.subLayoutOrder = (RelativeLayout) findViewById(R.id.sublayout_order);

        setClientData();
        showProgress();
        setUI();

        // When pre-picking rounds are enabled, they are fetched before setting up the data
        if (isPrePickingRoundsEnabled) {
            // getPrePickingRounds is asynchronous; its callback runs the same setData and loader
            // sequence on the UI thread, with the rounds payload added.
            getPrePickingRounds();
        } else {
            setData();
            // getProductCodes runs before getImages so that its getting flag is already set when
            // getImages decides whether it may release progress on its own.
            getProductCodes();
            getImages();
            getPackages();
            // setNavigationDrawer must follow setData, since setupPicker fills drawerItems, the
            // list the drawer adapter is given.
            setNavigationDrawer();
        }

        // On first registration the dialog is shown without its postpone option, when external
        // calls are enabled and no device phone number is stored.
        if (isExternalCallEnabled && Utils.isEmpty(DataHolder.getInstance().getDevicePhoneNumber())) {
            showPhoneNumberDialog(true);
        }

        // Builds and starts the ten-minute timer and marks it running, so the first onStart leaves
        // it alone.
        if (isUserInactivityTimerEnabled) {
            buildInactivityUserTimer();
        }
    }

    /**
     * With the timer enabled, any touch restarts the ten-minute countdown at its full length
     * before the event is delivered. While the popup is up, touches pass through without resetting
     * it, so the one-minute countdown keeps running.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isUserInactivityTimerEnabled && !inactivityUserPopupDisplayed) {
            userInactivityTimer.cancel();
            userInactivityTimer.start();
            Log.d(Utils.LOG, "User activity detected, restarting user inactivity timer [10 minutes].");
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_janis_picking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is routed in order: an overlay on top is told first, then an open camera fragment is
     * closed, otherwise a manual keyboard dismissal, an open search box and finally the default
     * back are tried. When ManualCode.dismissKeyboard returns true, the start button is re-enabled
     * instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        OverlayFragment overlay = (fragment instanceof OverlayFragment) ? (OverlayFragment) fragment : null;

        if (overlay != null)
            overlay.back();

        if (fragment instanceof SinglePickingCameraFragment) {
            closeCameraFragment();
        } else if (!ManualCode.dismissKeyboard(this)) {
            if (findViewById(R.id.order_search_wrapper).getVisibility() == View.VISIBLE) {
                closeOrderSearchClicked(null);
            } else {
                super.onBackPressed();
            }
        } else {
            setStartButtonEnabled(true);
        }
    }

    /**
     * With selection by vtexId enabled, a typed code is treated as an order id to look up instead
     * of going to the base handling.
     */
    @Override
    public void onManualCodeSubmit(String code) {
        if (isOrderSelectionByVtexIdEnabled) {
            getOrderByVtexId(code);
        } else {
            super.onManualCodeSubmit(code);
        }
    }

    /**
     * A scan selects an order only while the order selection overlay is on top, and the lookup
     * runs only if overlay.close(false) returns true; scans arriving in any other state are
     * ignored here.
     */
    @Override
    protected synchronized void checkBarcode(String result) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        OverlayFragment overlay = (fragment instanceof OverlayFragment) ? (OverlayFragment) fragment : null;

        if (isOrderSelectionByVtexIdEnabled && overlay != null && overlay.type == OverlayFragment.OVERLAY_ORDER_SELECTION) {
            if (overlay.close(false)) {
                getOrderByVtexId(result);
            }
        }
    }

    /**
     * Resumes whichever timer onPause stopped. If the popup is showing, the one-minute countdown
     * restarts with its counter already reset to 60, so a fresh minute begins; otherwise the
     * ten-minute timer restarts if it is not running.
     */
    @Override
    protected void onStart() {
        if (isUserInactivityTimerEnabled && userInactivityTimer != null) {
            if (inactivityUserPopupDisplayed) {
                inactivityAlertTimer.start();
            } else {
                if (!isUserInactivityTimerRunning) {
                    userInactivityTimer.start();
                    isUserInactivityTimerRunning = true;
                    Log.d(Utils.LOG, "The user's inactivity timer restarts.");
                }
            }
        }

        super.onStart();
    }

    /**
     * Cancels the running timer while the screen is hidden so that neither fires in the
     * background; cancelling the popup countdown restores the full 60 seconds.
     */
    @Override
    protected void onPause() {
        if (isUserInactivityTimerEnabled && userInactivityTimer != null) {
            if (inactivityUserPopupDisplayed) {
                inactivityAlertTimer.cancel();
                secondsCounter = 60;
            } else {
                userInactivityTimer.cancel();
                isUserInactivityTimerRunning = false;
            }
            Log.d(Utils.LOG, "The user inactivity timers are paused.");
        }

        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The view's tag must hold a DrawerItem type as an Integer, or the cast fails; types with no
     * case here are ignored.
     */
    public void drawerItemClicked(View view) {
        Log.d(Utils.LOG, "TAG: " + view.getTag());
        int tag = (int) view.getTag();
        switch (tag) {
            case DrawerItem.TYPE_LOGOUT:
                logout();
                break;
            case DrawerItem.TYPE_PICKING_ROUTE:
                OptimalRoute.start(this);
                break;
            case DrawerItem.TYPE_BASKETS_ASSIGNMENT:
                BasketsAssignment.start(this);
                break;
            case DrawerItem.TYPE_PHONE_NUMBER:
                showPhoneNumberDialog(false);
                break;
            case DrawerItem.TYPE_SCANDIT_MANUAL_ACTIVATION:
                showScanditManualActivationDialog();
                break;
            case DrawerItem.TYPE_PENDING_ORDERS:
                PendingOrdersActivity.start(this);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case DrawerItem.TYPE_ORDER_SELECTION_BY_VTEX_ID:
                // Start stays disabled while the selection overlay is up, and overlayOnBack or
                // overlayOnCancel re-enable it. The overlay's confirm button opens manual entry
                // and its middle button opens the camera.
                setStartButtonEnabled(false);
                OverlayFragment overlay = OverlayFragment.newInstance(getString(R.string.order_selection_overlay_title),
                        getString(R.string.order_selection_overlay_subtitle),
                        getString(R.string.order_selection_overlay_text),
                        "icn_bar_code_on",
                        getString(R.string.manual),
                        getString(R.string.cancel),
                        OverlayFragment.OVERLAY_ORDER_SELECTION);
                overlay.setMid(getString(R.string.camera));
                showOverlay(overlay, "OverlayOrderSelection");
                drawerLayout.closeDrawer(Gravity.START);
                break;
        }
    }

    @Override
    public void onFreePickingCodeScanned(String code) {
        // Not being used here
    }

    @Override
    public void onBasketCodeScanned(String code) {
        // Not being used here
    }

    /**
     * The camera fragment is popped before the lookup starts, so the toolbar and drawer are back
     * by the time the result arrives.
     */
    @Override
    public void onSingleCodeScanned(String code) {
        if (isOrderSelectionByVtexIdEnabled) {
            closeCameraFragment();
            getOrderByVtexId(code);
        }
    }

    @Override
    public void onSubstituteCodeScanned(String code) {
        // Not being used here
    }

    /**
     * Start is enabled only with a cloud connection, no image fetch running and a current order;
     * setStartButtonEnabled also requires an active order in the list.
     */
    @Override
    public void onConnectionCloudChange(boolean enabled) {
        setStartButtonEnabled(enabled && !gettingImages && getCurrentOrder() != null);
    }

    /**
     * Checks in order: a current order must exist, then the main order's items must be non-empty,
     * then an unassigned plain order is refetched to obtain its session before the server is told
     * to start. If that refetch fails, the token error is shown and both lists are reloaded.
     */
    public void startPicking(final View view) {
        if (getCurrentOrder() == null) {
            Snackbar.make(start, "Seleccione un pedido.", Snackbar.LENGTH_SHORT).show();
            return;
        }

        // items belongs to the last main order parsed; with zero items, the dialog's OK moves the
        // selection to the next order in the visible tab.
        if (items.length() == 0) {
            Utils.log("OrderSummary.startPicking - Empty items lists");
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_empty_products_title)
                    .setMessage(R.string.dialog_empty_products_text)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectNextOrder();
                        }
                    })
                    .create();
            dialog.show();
            return;
        }

        // The progress raised here is released in performStartPicking's callbacks, or by
        // hideProgress in the refetch failure branch below.
        showProgress();

        if (getCurrentOrder().isUnassigned() && !getCurrentOrder().isPrePickingRound()) {
            getOrder(getCurrentOrder(), true, new ApiCallback<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    performStartPicking();
                }

                @Override
                public void onFailure(Integer code) {
                    hideProgress();
                    Toast.makeText(OrderSummary.this, R.string.invalid_order_session_token_error, Toast.LENGTH_LONG).show();
                    refreshOrders();
                }

                @Override
                public void onFailure(Throwable t) {
                    // Do nothing
                }
            });
        } else {
            performStartPicking();
        }
    }

    /**
     * Switches from the statistics panel to the order list; the adapter is refreshed only when the
     * list view is visible, since an empty list shows the empty view instead.
     */
    public void seeOrders(View view) {
        this.statistics.setVisibility(View.GONE);
        findViewById(R.id.see_orders).setVisibility(View.GONE);
        this.start.setVisibility(View.VISIBLE);

        // Display tabs if hidden
        if (orderTabs.getVisibility() != View.VISIBLE) {
            orderTabs.setVisibility(View.VISIBLE);
        }

        // Refresh the orders list if it is visible
        if (list.getVisibility() == View.VISIBLE) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reverses seeOrders, hiding start while the statistics are shown.
     */
    public void goBack(View view) {
        this.statistics.setVisibility(View.VISIBLE);
        findViewById(R.id.see_orders).setVisibility(View.VISIBLE);
        this.start.setVisibility(View.GONE);
    }

    public void openDrawer(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Tab switches are ignored while progress shows. Each tab binds its own list, and which tab is
     * active is recorded only through the tab backgrounds that the five-argument handleTab sets.
     */
    public void handleTab(View view) {
        if (isProgressVisible()) return;

        if (view.getId() == R.id.newOrders) {
            handleTab(view, findViewById(R.id.prePickedOrders), R.drawable.icn_new_orders_dark, R.drawable.icn_pre_picked_grey, orders);
        } else if (view.getId() == R.id.prePickedOrders) {
            handleTab(view, findViewById(R.id.newOrders), R.drawable.icn_pre_picked_dark, R.drawable.icn_new_orders_grey, prePickingOrders);
        }
    }

    /**
     * The search box fades in only after the toolbar icons finish fading out, 300 ms each; focus
     * and the soft keyboard are requested after the fade-in, once the box is visible.
     */
    public void orderSearchClicked(View view) {
        final View orderSearchWrapper = findViewById(R.id.order_search_wrapper);
        Utils.fadeOut(findViewById(R.id.toolbar_icons_wrapper), 300, new Runnable() {
            @Override
            public void run() {
                Utils.fadeIn(orderSearchWrapper, 300, new Runnable() {
                    @Override
                    public void run() {
                        searchOrderEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(searchOrderEditText, 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Undoes a search: hides the keyboard, clears the query and swaps the icons back. It restores
     * the default empty-list text that processSearchResults replaced, then reloads both lists from
     * the server, because the search results had replaced the adapter's contents.
     */
    public void closeOrderSearchClicked(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        searchOrderEditText.setText("");
        View orderSearchWrapper = findViewById(R.id.order_search_wrapper);
        final View toolbarIconsWrapper = findViewById(R.id.toolbar_icons_wrapper);
        Utils.fadeOut(orderSearchWrapper, 300, new Runnable() {
            @Override
            public void run() {
                Utils.fadeIn(toolbarIconsWrapper, 300);
            }
        });
        emptyListTextView.setVisibility(View.GONE);
        emptyListTextView.setText(R.string.noOrdersAvailable);
        refreshOrders();
    }

    /**
     * An order found by vtexId wins over the one selected from the list.
     */
    private BaseOrder getCurrentOrder() {
        return orderFromVtexIdSearch == null ? currentOrder : orderFromVtexIdSearch;
    }

    /**
     * hidePostpone is applied only for the first registration from onCreate; the drawer entry
     * opens the dialog with all its options.
     */
    private void showPhoneNumberDialog(boolean isFirstDevicePhoneRegistration) {
        PhoneNumberInputDialog dialog = new PhoneNumberInputDialog();
        dialog.setListener(this);
        if (isFirstDevicePhoneRegistration) dialog.hidePostpone();
        dialog.show(getSupportFragmentManager(), PhoneNumberInputDialog.TAG);
    }

    /**
     * The overlay text offers the opposite of the current scandit_manual_activation preference;
     * confirming flips it in overlayOnConfirm, and either button re-enables start.
     */
    private void showScanditManualActivationDialog() {
        setStartButtonEnabled(false);
        drawerLayout.closeDrawer(Gravity.LEFT);
        boolean isManualActivationEnabled = SharedPrefs.getBoolean(this, "scandit_manual_activation");
        String title = getApplicationContext().getString(R.string.notice);
        String text =
                isManualActivationEnabled ?
                        getApplicationContext().getString(R.string.scanditTurnOFFText) :
                        getApplicationContext().getString(R.string.scanditTurnONText);
        OverlayFragment overlayFragment = OverlayFragment.newInstance(title, null, text, "icn_alert",
                getApplicationContext().getString(R.string.yes),
                getApplicationContext().getString(R.string.no), OverlayFragment.OVERLAY_SCANDIT_MANUAL_ACTIVATION);
        showOverlay(overlayFragment, "overlayScanditManualActivation");
    }

    /**
     * Looks up an order by a scanned or typed id and, once it is found, marks the matching entry
     * active in the new orders list and starts picking at once; an empty id just re-enables start.
     */
    private void getOrderByVtexId(final String vtexId) {
        if (Utils.isEmpty(vtexId)) {
            setStartButtonEnabled(true);
            return;
        }
        showProgress();
        getOrder(null, vtexId, true, new ApiCallback<Integer>() {
            @Override public void onResponse(Integer response) {
                // setupOrder puts the lookup result in orderFromVtexIdSearch; a null there is
                // reported through the same failure toast, with code 400.
                if (orderFromVtexIdSearch != null) {
                    // Each list order's vtexId is compared with the id exactly as given; every
                    // order that does not match is deactivated.
                    for (BaseOrder order : orders) {
                        order.setActive(vtexId.equals(order.getVtexId()));
                    }
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            updateOrderList(orders);
                        }
                    });
                    hideProgress();
                    // startPicking calls getCurrentOrder, which now returns the looked-up order.
                    startPicking(null);
                }
                else {
                    onFailure(400);
                }
            }

            @Override public void onFailure(Integer code) {
                hideProgress();
                Toast.makeText(OrderSummary.this, getString(R.string.select_order_by_vtex_id_error), Toast.LENGTH_LONG).show();
            }

            @Override public void onFailure(Throwable t) { /* Do nothing */ }
        });
    }

    /**
     * Each flag is fetched by name through client.call and unboxed, so a call returning null would
     * throw a NullPointerException at its assignment.
     */
    private void setClientData() {
        this.clientName = (String) client.call("getName");
        this.isPrePickingEnabled = (Boolean) client.call("hasPrePicking");
        this.isOrderSearchEnabled = (Boolean) client.call("isOrderSearchEnabled");
        this.isBasketScanOptional = (Boolean) client.call("isBasketScanOptional");
        this.isBasketsAssignmentEnabled = (Boolean) client.call("isBasketsAssignmentEnabled");
        this.isScanditManualActivationEnabled = (Boolean) client.call("isScanditManualActivationEnabled");
        this.isPendingOrdersEnabled = (Boolean) client.call("isPendingOrdersEnabled");
        this.isOrderSelectionByVtexIdEnabled = (Boolean) client.call("isOrderSelectionByVtexIdEnabled");
        this.isOrderSelectionEnabled = (Boolean) client.call("canChooseOrders");
        this.isPrePickedOrderSelectionEnabled = (Boolean) client.call("canChoosePrePickedOrders");
        this.isShippingDateEnabled = (Boolean) client.call("isShippingDateEnabled");
        this.hasLocalProductCodes = (Boolean) client.call("hasLocalProductCodes");
        this.isPrePickingRoundsEnabled = (Boolean) client.call("isPrePickingRoundsEnabled");
        this.isExternalCallEnabled = (Boolean) client.call("isExternalCallEnabled");
        this.isUserInactivityTimerEnabled = (Boolean) client.call("isUserInactivityTimerEnabled");
    }

    /**
     * Only the 0 to 1 transition changes the UI, and nested callers just add to the count; for
     * example, getOrder inside startPicking raises it to 2 without touching the spinner again.
     */
    private void showProgress() {
        if (++progressViewCounter == 1) {
            setStartButtonEnabled(false);
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        hideProgress(true);
    }

    /**
     * Decrements the count but never below 0, so an extra hide cannot make a later showProgress
     * skip the spinner. Only the call that reaches 0 updates the UI, posted with runOnUiThread
     * because OkHttp callbacks call this. Start is then enabled only if enableStart is true, no
     * package failure is pending and the list has an active order.
     */
    private void hideProgress(final boolean enableStart) {
        Utils.log("Enable Start: " + enableStart);
        if (--progressViewCounter < 0) progressViewCounter = 0;
        if (progressViewCounter == 0) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    setStartButtonEnabled(!failedToGetPackages && enableStart);
                    progress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Checks the view as well, because a count of 0 hides the spinner through a posted runnable
     * that may not have run yet.
     */
    private boolean isProgressVisible() {
        return progressViewCounter > 0 || progress.getVisibility() == View.VISIBLE;
    }

    /**
     * Tabs appear here only with pre-picking; setData may show them later when pre-picking rounds
     * exist.
     */
    private void setUI() {
        this.emptyListTextView = (TextView) findViewById(R.id.empty);
        this.orderTabs.setVisibility(isPrePickingEnabled ? View.VISIBLE : View.GONE);

        searchOrderEditText = findViewById(R.id.order_search_text_box);
        if (isOrderSearchEnabled) {
            findViewById(R.id.order_search_icon).setVisibility(View.VISIBLE);
            // Search or Done on the keyboard hides it and sends the query, and returning true
            // consumes the action; other actions fall through to default handling.
            searchOrderEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hide the keyboard if a view has focus
                        View view = getCurrentFocus();
                        if (view != null && imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        searchOrder(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * The drawer list is built on the drawerItems list filled by setupPicker, so it must be set up
     * after setData.
     */
    private void setNavigationDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        findViewById(R.id.menuIcon).setVisibility(View.VISIBLE);

        // Loading drawer items
        drawerAdapter = new DrawerItemCustomAdapter(this, R.layout.drawer_item, drawerItems);
        drawerList.setAdapter(drawerAdapter);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                null,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        // Setting the actionbarToggle to drawerLayout
        drawerLayout.setDrawerListener(drawerToggle);

        // Sync the toggle with the drawer state
        drawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
    }

    /**
     * Tells the server to start picking the order held in DataHolder, which setupOrder set to the
     * latest parsed main order; a non-successful response only releases progress.
     */
    private void performStartPicking() {
        api.startPicking(DataHolder.getInstance().getOrder(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgress();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.d(Utils.LOG, "Response Code: " + response.code());
                if (response.isSuccessful()) {
                    // A pre-picking round response carries a token, which is stored on the order
                    // before getWarehouseNames opens Picking. That call's showProgress runs before
                    // the hideProgress below, so the spinner stays up.
                    if (getCurrentOrder().isPrePickingRound()) {
                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            getCurrentOrder().setPrePickingRoundToken(json.getString("token"));
                            getWarehouseNames();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Rounds go to Baskets unless they hold exactly one order and basket
                        // scanning is optional. For example, a 3-order round opens Baskets, a
                        // 1-order round opens Picking only when isBasketScanOptional is set, and a
                        // plain order opens Picking.
                        Class<?> activity = getCurrentOrder().isRound() && (((Round) getCurrentOrder()).getTotalOrders() != 1 || !isBasketScanOptional) ? Baskets.class : Picking.class;
                        Intent intent = new Intent(OrderSummary.this, activity);
                        startActivity(intent);
                    }
                }
                // The body is closed on every successful or failed status that reaches here,
                // including when it was never read, which releases the connection.
                response.body().close();
                hideProgress();
            }
        });
    }

    /**
     * Loads the store's warehouse names into DataHolder before Picking opens for a pre-picking
     * round; on failure or a bad status the generic error popup shows and Picking does not open.
     */
    private void getWarehouseNames() {
        showProgress();
        api.getWarehouseNames(store, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(Utils.LOG, "Get Warehouse names failed: " + e.getMessage());
                hideProgress();
                showErrorPopup(getString(R.string.unexpected_error), null, null, getString(R.string.understood), OverlayFragment.OVERLAY_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideProgress();
                if (response.isSuccessful() && response.body() != null) {
                    ArrayList<String> warehouseNames = api.parseWarehouseNames(response.body().string());
                    DataHolder.getInstance().setWarehouseNames(warehouseNames);
                    startActivity(new Intent(OrderSummary.this, Picking.class));
                } else {
                    showErrorPopup(getString(R.string.unexpected_error), null, null, getString(R.string.understood), OverlayFragment.OVERLAY_ERROR);
                }
            }
        });
    }

    /**
     * The new orders tab has a null background only after handleTab selected the pre-picked tab,
     * so that tab's list is used. The first active order moves the selection to the next index,
     * wrapping to 0: with 3 orders and index 2 active, the next is 0. A one-order list maps 0 to
     * 0, so nothing changes and no dialog shows, and a list with no active order is left alone.
     */
    private void selectNextOrder() {
        ArrayList<BaseOrder> list;
        if (findViewById(R.id.newOrders).getBackground() == null) {
            list = prePickingOrders;
        } else {
            list = orders;
        }
        int position;
        int index = 0;
        // Find the active order and select the one after it (or the first one)
        while (index < list.size()) {
            if (list.get(index).isActive()) {
                position = index + 1 < list.size() ? index + 1 : 0;
                if (index != position) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setMessage(R.string.dialog_select_next_order_text)
                            .setNeutralButton(android.R.string.ok, null)
                            .create();
                    dialog.show();
                    selectOrder(position, list);
                }
                break;
            }
            index++;
        }
    }

    /**
     * Full setup from the main data held in DataHolder, with no pre-picking rounds.
     */
    private void setData() {
        setData(null);
    }

    /**
     * Full setup that also merges a pre-picking rounds payload into the pre-picked list.
     */
    private void setData(String prePickingRounds) {
        setData(false, false, prePickingRounds, false);
    }

    /**
     * Rebuilds state from DataHolder's main data. With onlyOrder true, only the current order is
     * replaced and the lists, drawer and stats stay as they are. isPrePickingRound takes the main
     * order from the prePickingRounds payload instead, and isVtexIdSearch routes the parsed order
     * to orderFromVtexIdSearch.
     */
    private void setData(boolean onlyOrder, boolean isPrePickingRound, String prePickingRounds, boolean isVtexIdSearch) {
        String data = DataHolder.getInstance().getData();
        Utils.longInfo(data);
        try {
            JSONObject json = new JSONObject(data);
            JSONObject prePicking = Utils.isEmpty(prePickingRounds) ? null : new JSONObject(prePickingRounds);
            if (json.has("feedData")) {
                // eansCacheTTL arrives as text and is parsed as whole seconds, so "3600" keeps
                // cached product codes valid for one hour; an empty value keeps the current TTL.
                String productCodesCacheTTL = json.getJSONObject("feedData").optString("eansCacheTTL", "");
                if (!Utils.isEmpty(productCodesCacheTTL)) {
                    this.productCodesCacheTTL = Integer.parseInt(productCodesCacheTTL);
                }
            } else {
                Log.d("eansCacheTTL", "There is no -eansCacheTTL- field in the JSON received");
            }

            // Pre-picking mode needs both the flag and a parsed payload. Otherwise the main order
            // comes from the stored data, unless DataHolder reports only pre-picking rounds, in
            // which case no main order is set up and the feed is ignored.
            boolean isInPrePickingRoundMode = isPrePickingRound && prePicking != null;
            if (isInPrePickingRoundMode || !DataHolder.getInstance().hasOnlyPrePickingRounds()) {
                setupOrder(isInPrePickingRoundMode ? prePicking.optJSONObject("main") : json.optJSONObject("main"), isVtexIdSearch);
            }
            JSONArray feed = DataHolder.getInstance().hasOnlyPrePickingRounds() ? null : json.optJSONArray("feed");
            if (getCurrentOrder() != null) {
                getCurrentOrder().setPrePickingRound(isInPrePickingRoundMode);
                // Plain orders copy storeName from the feed entry with the same id; rounds keep
                // what parseRound set.
                if (!getCurrentOrder().isRound() && feed != null) {
                    // Not a round: check if has storeName in feed data
                    for (int i = 0; i < feed.length(); i++) {
                        JSONObject feedOrder = feed.getJSONObject(i);
                        if (getCurrentOrder().getId().equals(feedOrder.optLong("id"))) {
                            getCurrentOrder().setStoreName(feedOrder.optString("storeName"));
                            break;
                        }
                    }
                }
            }
            // setupOrders appends to the lists, so a full rebuild relies on them being empty, as
            // refreshOrders ensures.
            if (!onlyOrder) {
                setupPicker(json.getJSONObject("user"));
                setupOrders(feed, orders, false);
                if (json.has("prepicked")) {
                    setupOrders(json.getJSONArray("prepicked"), prePickingOrders, true);
                }

                // Pre-picking rounds are reshaped into the pre-picked format: the main entry and
                // each feed entry are kept only when their status is "1" or "2". The kept entries
                // are parsed like pre-picked orders, with none active, flagged as pre-picking
                // rounds and appended after the pre-picked orders.
                if (prePicking != null && prePicking.has("main")) {
                    ArrayList<BaseOrder> prePickingRoundsList = new ArrayList<>();
                    // Adapt prepicking payload to normal prepicked
                    JSONArray prePickingArray = new JSONArray();
                    List<String> statuses = Arrays.asList("1", "2");
                    JSONObject main = prePicking.getJSONObject("main");
                    if (statuses.contains(main.optString("status")))
                        prePickingArray.put(main);
                    JSONArray feedArray = prePicking.optJSONArray("feed");
                    if (feedArray != null) {
                        for (int i = 0; i < feedArray.length(); i++) {
                            JSONObject it = feedArray.getJSONObject(i);
                            if (statuses.contains(it.optString("status")))
                                prePickingArray.put(it);
                        }
                    }
                    setupOrders(prePickingArray, prePickingRoundsList, true);
                    // Set prePickingRound = true on those orders
                    for (BaseOrder baseOrder : prePickingRoundsList) {
                        baseOrder.setPrePickingRound(true);
                    }
                    prePickingOrders.addAll(prePickingRoundsList);

                    // Without pre-picking, tabs are shown only if pre-picked orders exist
                    if (!isPrePickingEnabled) orderTabs.setVisibility(prePickingOrders.isEmpty() ? View.GONE : View.VISIBLE);
                }
                Utils.log("Orders Length: " + orders.size());
                // The new orders list is bound by default; stats are read last, and a missing
                // stats or user object ends setData in the catch below.
                updateOrderList(orders);
                setupStats(json.getJSONObject("stats"));
            }
        } catch (Exception e) {
            // Any failure, including a non-numeric eansCacheTTL, stops setData where it happened
            // and is only printed, while the parts already set stay in place.
            e.printStackTrace();
        }
    }

    /**
     * Fills the name fields and the drawer from the user object; firstname, lastname and
     * employee_id are required and throw a JSONException when absent. Drawer entries are added in
     * a fixed order with logout last, and the optional entries depend on the picker's
     * canPickingRoute flag and the client flags.
     */
    private void setupPicker(JSONObject picker) throws JSONException {
        ((TextView)findViewById(R.id.firstname)).setText(picker.getString("firstname"));
        String resLastName = picker.getString("lastname");
        ((TextView)findViewById(R.id.lastname)).setText(resLastName);
        if (resLastName.length() >= PICKER_LAST_NAME_LENGTH) {
            resLastName = resLastName.substring(0, PICKER_LAST_NAME_LENGTH);
        }
        DataHolder.getInstance().setPickerLastName(resLastName);

        drawerItems.add(new DrawerItem(R.drawable.icn_order, picker.getString("employee_id"), getResources().getString(R.string.employeeNumber)));

        drawerItems.add(new DrawerItem(R.drawable.icn_store, picker.optString("store_name", "-"), getResources().getString(R.string.store)));

        if (picker.optBoolean("canPickingRoute")) {
            drawerItems.add(new DrawerItem(R.drawable.icn_bar_code, getString(R.string.drawer_picking_route), null, DrawerItem.TYPE_PICKING_ROUTE));
        }

        if (isBasketsAssignmentEnabled) {
            drawerItems.add(new DrawerItem(R.drawable.icn_basket_black, getString(R.string.drawer_baskets_assignment), null, DrawerItem.TYPE_BASKETS_ASSIGNMENT));
        }

        drawerItems.add(new DrawerItem(R.drawable.icn_device_phone, getString(R.string.drawer_phone_number), null, DrawerItem.TYPE_PHONE_NUMBER));

        // The status text reflects the preference when the drawer is built; the call passes false
        // for a preference that was never saved.
        if (isScanditManualActivationEnabled) {
            String scanditStatusTextInDrawer = "";
            if (SharedPrefs.getBoolean(this, "scandit_manual_activation", false)) {
                scanditStatusTextInDrawer = getString(R.string.drawer_scanditOn);
            } else {
                scanditStatusTextInDrawer =  getApplicationContext().getResources().getString(R.string.drawer_scanditOff);
            }
            DrawerItem scanditManualActivationDrawerItem =
                    new DrawerItem(R.drawable.icn_bar_code, getString(R.string.drawer_scandit), scanditStatusTextInDrawer, DrawerItem.TYPE_SCANDIT_MANUAL_ACTIVATION);
            drawerItems.add(scanditManualActivationDrawerItem);
        }

        if (isPendingOrdersEnabled) {
            drawerItems.add(new DrawerItem(R.drawable.icn_substitution_grey, getString(R.string.drawer_pendingOrders), null, DrawerItem.TYPE_PENDING_ORDERS));
        }

        if (isOrderSelectionByVtexIdEnabled) {
            drawerItems.add(new DrawerItem(R.drawable.icn_bar_code, getString(R.string.drawer_order_selection_by_vtex_id), null, DrawerItem.TYPE_ORDER_SELECTION_BY_VTEX_ID));
        }

        drawerItems.add(new DrawerItem(R.drawable.icn_logout, getString(R.string.drawer_log_out), null, DrawerItem.TYPE_LOGOUT));
        // store may be null when absent; it keys the product codes cache and file, and it is sent
        // with the product code and warehouse name requests.
        store = picker.optString("store", null);
        SharedPrefs.save(this, "store", store);
    }

    /**
     * A null main object leaves the current order untouched. items is assigned before parsing
     * because parseOrder reads it for printer fields, the shipping date fallback and the warehouse
     * id. The order, its raw JSON, the scandit_key value and the customer go to DataHolder, and a
     * JSONException stops before currentOrder changes.
     */
    private void setupOrder(JSONObject json, boolean isVtexIdSearch) {
        if (json == null) return;
        try {
            items = json.getJSONArray("items");
            // A missing picking_type counts as a plain order.
            int pickingType = json.optInt("picking_type", BaseOrder.TYPE_ORDER);
            Utils.log("Picking Type: " + pickingType);

            BaseOrder order;
            if (pickingType == BaseOrder.TYPE_ROUND) { // round
                order = parseRound(json);
            } else { // order
                order = parseOrder(json);
            }

            order.setPickingType(pickingType);
            DataHolder.getInstance()
                    .setOrder(order)
                    .setMainData(json.toString())
                    .setScanditKey(json.optString("scandit_key"))
                    .setCustomer(parseCustomer(json.optJSONObject("customer")));

            orderFromVtexIdSearch = isVtexIdSearch ? order : null;
            currentOrder = isVtexIdSearch ? null : order;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null without a customer object; absent fields become empty strings through
     * optString.
     */
    private Customer parseCustomer(JSONObject json) {
        if (json == null) return null;
        Customer customer = new Customer();
        customer.setPhone(json.optString("phone"));
        customer.setMembershipNumber(json.optString("membership_number"));
        customer.setFullName(json.optString("fullname"));
        return customer;
    }

    /**
     * Builds an Order from one order object; id is required, and most other fields fall back to
     * defaults, so partial payloads still parse.
     */
    private Order parseOrder(JSONObject orderData) throws JSONException {
        Order order = new Order();
        JSONObject customerObject = orderData.optJSONObject("customer");
        JSONObject paymentObject = orderData.optJSONObject("payment");
        JSONObject shippingPlanningObject = orderData.optJSONObject("planning");

        String vtexIdCustom = orderData.optString("order_id", null);

        order.setId(orderData.getInt("id"));

        order.setSessionToken(orderData.optString("token"));
        order.setProductQty(orderData.optInt("product_qty", 0));
        order.setName(orderData.optString("name"));
        // vtexId uses order_id unless Utils.isEmpty reports it empty; otherwise it takes seq_id,
        // falling back to the numeric id as text. For example, id 55 with order_id "W-12" gives
        // "W-12".
        order.setVtexId(Utils.isEmpty(vtexIdCustom) ? orderData.optString("seq_id", String.valueOf(order.getId())) : vtexIdCustom);
        order.setInternalVtexId(orderData.optString("vtex_id"));
        order.setSubstitution(orderData.optInt("substitute_type", 3));
        order.setComment(orderData.optString("client_obs", null));
        order.setShipping(orderData.optString("shipping_name", "-"));
        order.setShippingType(orderData.optInt("shipping_type", -1));
        order.setSubstitutionPhone(orderData.optString("substitute_phone", null));
        order.setSubstitutionName(orderData.optString("substitute_type_name_str", null));
        order.setRepicking(orderData.optBoolean("repicking", false));
        order.setHaveVirtualSubstitutes(orderData.optBoolean("allowCandidates", false));
        order.setStatus(orderData.optInt("status", -1));
        order.setTotalFormattedPrice(orderData.optString("total_original_str"));
        order.setTotalPrice((orderData.optDouble("total_items_original")));
        order.setFreePickingType(orderData.optInt("free_picking", 0));
        order.setCheckPickedTotalAmount(orderData.optBoolean("check_picked_amount", false));
        order.setWeighableType(orderData.optInt("weighables_type", 1));
        order.setCurrencySymbol(orderData.optString("currency_symbol", "$"));
        order.setSelfAudit(orderData.optBoolean("selfaudit", false));
        order.setUnpick(orderData.optBoolean("unpick", false));
        order.setFrozen(orderData.optInt("frozen", 0));
        order.setWeighable(orderData.optInt("weighable", 0));
        order.setFresh(orderData.optInt("fresh", 0));
        order.buildSetShippingDate(orderData.optString("shipping_date_format"));
        order.buildSetShippingHours(orderData.optString("shipping_window_format"));
        order.setPicking_3d(orderData.optBoolean("picking_3d", false));
        order.setHasPackages(orderData.optBoolean("packages", false));
        order.setStoreName(orderData.optString("storeName", ""));
        order.setCarrierName(orderData.optString("carrier", orderData.optString("carrier_name", "")));
        order.setReceiverName(orderData.optString("receiverName", ""));
        order.setOrderIdClient(orderData.optString("order_id_client"));
        order.setPicker(orderData.optString("picker", "0"));
        order.setSequenceId(orderData.optString("seq_id"));
        order.setPaymentSystemName(orderData.optString("payment_system_name"));
        order.setPaymentStatusTitle(orderData.optString("payment_status_title"));
        order.setShippingLabelURl(orderData.optString("url_shipping_label"));

        parsePickingGroupsIds(order, orderData);

        // A payment object replaces the check_picked_amount value read above with its own check
        // flag, which defaults to false.
        if (paymentObject != null) {
            order.setPaymentLowerThreshold(paymentObject.optDouble("lower_threshold", 0));
            order.setPaymentUpperThreshold(paymentObject.optDouble("upper_threshold", 0));
            order.setCheckPickedTotalAmount(paymentObject.optBoolean("check", false));
            order.setPaymentName(paymentObject.optString("name"));
        }
        if (customerObject != null) {
            order.setCustomerName(customerObject.optString("fullname", null));
            order.setCustomerPhone(customerObject.optString("phone", null));
        }
        if (shippingPlanningObject != null) {
            order.setPickingRange(shippingPlanningObject.optString("title", null));
        }

        // items is the main order's array from setupOrder, also when parsing feed or round orders.
        // Printer fields come from the item whose order_id matches this order, while the shipping
        // date fallback and the warehouse id come from the first item.
        if (items != null && items.length() != 0) {
            parsePrinterFields(order);

            // If order level has no shipping date we take it from item level
            JSONObject item = items.getJSONObject(0);

            if (orderData.optString("shipping_date_format").isEmpty())
                order.buildSetShippingDate(item.optString("shipping_date_format"));

            order.setWarehouseId(item.optString("warehouse_id"));
        }

        // Get "prime" flag
        JSONArray groupAffinities = orderData.optJSONArray("groupAffinities");
        // Each groupAffinities entry is compared with 2046; a match sets prime, and no entry
        // clears it.
        for (int i = 0; groupAffinities != null && i < groupAffinities.length(); i++) {
            if (groupAffinities.optInt(i) == 2046) order.setPrime(true);
        }

        return order;
    }

    /**
     * Copies delivery, address and carrier data from the first item whose order_id text equals
     * this order's id, then stops. The carrier name falls back through the order's own value, then
     * the item's carrier, logistic_name and carrier_name; carrier_id is filled only while still
     * empty.
     */
    private void parsePrinterFields(Order order) {
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject item = items.getJSONObject(i);
                if (String.valueOf(order.getId()).equals(item.getString("order_id"))) {
                    order.setDeliveryWindowStart(item.optLong("delivery_window_start", 0));
                    order.setDeliveryWindowEnd(item.optLong("delivery_window_end", 0));
                    order.setShippingAddress(item.getString("shipping_address"));
                    order.setShippingNeighborhood(item.getString("shipping_neighborhood"));
                    order.setWebsiteName(item.optString("website_name"));
                    order.setDeliveryWindow(item.optString("delivery_window_start_str"), item.optString("delivery_window_end_str"));

                    if (Utils.isEmpty(order.getCarrierName())) {
                        order.setCarrierName(item.optString("carrier"));
                    }
                    if (Utils.isEmpty(order.getCarrierName())) {
                        order.setCarrierName(item.optString("logistic_name"));
                    }
                    if (Utils.isEmpty(order.getCarrierName())) {
                        order.setCarrierName(item.optString("carrier_name"));
                    }
                    if (Utils.isEmpty(order.getCarrierId())) {
                        order.setCarrierId(item.optString("carrier_id"));
                    }

                    break;
                }
            } catch (JSONException e) {
                // An item missing shipping_address or shipping_neighborhood throws after the
                // earlier setters ran, so the order keeps those partial values and the loop goes
                // on to later items.
                Log.w(OrderSummary.class.getSimpleName(), "An error occurred when parsing print fields from an order.", e);
            }
        }
    }

    /**
     * Builds a Round whose vtexId is its numeric id as text. Each inner order is parsed with
     * parseOrder, then takes the round's free picking type and picking_3d, and the round's
     * storeName when it has none. Orders or related rounds that fail to parse are skipped with a
     * warning, so a round may hold fewer orders than its orders array lists.
     */
    private Round parseRound(JSONObject json) throws JSONException {
        Round round = new Round();
        round.setId(json.getLong("id"));
        round.setVtexId(json.getInt("id")+"");
        round.setSessionToken(json.optString("token"));
        round.setProductQty(json.optInt("product_qty", 0));
        round.setOrdersQuantity(json.optInt("orders_qty", 0));
        round.setSector(json.optString("picking_group_name", null));
        round.setValidateBaskets(json.optBoolean("validate_baskets", false));
        round.setFreePickingType(json.optInt("free_picking", 0));
        round.setSelfAudit(json.optBoolean("selfaudit", false));
        round.setUnpick(json.optBoolean("unpick", false));
        round.setHaveVirtualSubstitutes(json.optBoolean("allowCandidates", false));
        round.setStoreName(json.optString("storeName", ""));
        round.setCarrierName(json.optString("carrier", json.optString("carrier_name", "")));
        round.setReceiverName(json.optString("receiverName", ""));
        round.setPicking_3d(json.optBoolean("picking_3d", false));
        round.setHasPackages(json.optBoolean("packages", false));
        round.setPicker(json.optString("picker", "0"));
        round.setSequenceId(json.optString("seq_id"));
        parsePickingGroupsIds(round, json);

        Utils.log("Free picking: " + round.getFreePickingType());
        JSONArray orders = json.optJSONArray("orders");

        if (orders != null) {
            for (int i = 0; i < orders.length(); i++) {
                try {
                    JSONObject singleOrderData = orders.getJSONObject(i);
                    Order order = parseOrder(singleOrderData);
                    order.setFreePickingType(round.getFreePickingType());
                    order.setPicking_3d(round.isPicking_3d());
                    if (Utils.isEmpty(order.getStoreName())) {
                        // Set round.storeName on round's orders if they have no storeName
                        order.setStoreName(json.optString("storeName", ""));
                    }
                    round.addOrder(order);
                } catch (JSONException e) {
                    Log.w(OrderSummary.class.getSimpleName(), "Exception thrown when parsing round's order.", e);
                }
            }
        }

        JSONObject planning = json.optJSONObject("planning");
        if (planning != null) {
            round.setPickingRange(planning.optString("title", null));
        }

        JSONArray relatedRounds = json.optJSONArray("pickingRoundsRelated");
        if (relatedRounds != null) {
            List<RelatedRound> roundList = new ArrayList<>();
            for (int i = 0; i < relatedRounds.length(); i++) {
                try {
                    JSONObject relatedObject = relatedRounds.getJSONObject(i);
                    roundList.add(new RelatedRound(relatedObject.getString("id"), relatedObject.getString("name")));
                } catch (JSONException e) {
                    Log.w(OrderSummary.class.getSimpleName(), "Exception thrown when parsing related rounds.", e);
                }
            }
            round.setRelatedRounds(roundList);
        }
        return round;
    }

    /**
     * Appends every id in the array as a string; an absent key adds nothing.
     */
    private void parsePickingGroupsIds(BaseOrder baseOrder, JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("picking_groups_ids")) {
            JSONArray pickingGroups = jsonObject.getJSONArray("picking_groups_ids");
            for (int i = 0; i < pickingGroups.length(); i++) {
                baseOrder.addPickingGroupId(pickingGroups.getString(i));
            }
        }
    }

    /**
     * Appends parsed entries to destination; entries with picking_type 2 are parsed as rounds, and
     * a missing type reads as 1. Only index 0 of a list that is not pre-picked starts active, so
     * the new orders tab opens with its first order selected. A failed entry is skipped but still
     * uses up its index, so if entry 0 fails, no order starts active.
     */
    private void setupOrders(JSONArray array, ArrayList<BaseOrder> destination, boolean isPrePickingList) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject singleOrderData = array.getJSONObject(i);

                BaseOrder order;
                if (singleOrderData.optInt("picking_type", 1) == 2) { // round
                    Utils.log("Feed is round: " + i);
                    order = parseRound(singleOrderData);
                } else { // order
                    order = parseOrder(singleOrderData);
                }
                order.setActive(i == 0 && !isPrePickingList);
                destination.add(order);
            } catch (JSONException e) {
                Utils.log(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds a fresh adapter and click handler to the given list; the handler reads from that same
     * list, so positions match the rows shown.
     */
    private void updateOrderList(final ArrayList<BaseOrder> orders) {
        list = (ListView) findViewById(R.id.orderList);
        adapter = new OrderAdapter(this, orders, client);
        list.setAdapter(adapter);
        list.setEmptyView(emptyListTextView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isOrderActive = orders.get(position).isActive();
                // Java binds && before ||. A tap selects when the order is not active and
                // selection is allowed, or when pre-picking is on and the row is first or
                // pre-picked selection is allowed; for example, with selection off, pre-picking on
                // and pre-picked selection off, only row 0 can be chosen. Taps are ignored while
                // progress shows.
                if (!isProgressVisible() && (!isOrderActive && isOrderSelectionEnabled ||
                        (isPrePickingEnabled && (position == 0 || isPrePickedOrderSelectionEnabled)))) {
                    selectOrder(position, orders);
                }
            }
        });

        // Only a plain Order at the head of the list can trigger the shipping date alert.
        if (orders != null && !orders.isEmpty() && orders.get(0) instanceof Order) {
            showShippingDateWrapper((Order) orders.get(0));
        }
    }

    /**
     * A head order dated after the start of today hides start and shows the alert, provided
     * Utils.buildShippingDateString returns text; a shipping date of tomorrow is later than
     * today's midnight, so the alert shows.
     */
    private void showShippingDateWrapper(Order order) {
        if (isShippingDateEnabled && order.getShippingDate() != null) {
            Calendar todayDate = Utils.getDateAtBeginningOfDay();

            if (order.getShippingDate().compareTo(todayDate.getTime()) > 0) {
                String shippingDateStr = Utils.buildShippingDateString(getApplicationContext(), order);
                if (shippingDateStr != null) {
                    start.setVisibility(View.GONE);
                    showNoMoreOrdersTodayAlert(shippingDateStr);
                }
            }
        }
    }

    /**
     * Confirm shows start again in overlayOnConfirm, and cancel logs out in overlayOnCancel.
     */
    private void showNoMoreOrdersTodayAlert(String shippingDateStr) {
        String title = getApplicationContext().getString(R.string.notice);
        String subtitle = getApplicationContext().getString(R.string.noMoreOrdersTodaySubtitle) + " " + shippingDateStr;
        String text = getApplicationContext().getString(R.string.noMoreOrdersTodayText);
        String confirm = getApplicationContext().getString(R.string.confirm);
        String cancel = getApplicationContext().getString(R.string.cancel);

        OverlayFragment overlayFragment = OverlayFragment.newInstance(title, subtitle, text, "icn_alert",
                confirm, cancel, OverlayFragment.OVERLAY_NO_MORE_ORDERS_TODAY);

        showOverlay(overlayFragment, "overlayNoMoreTodaysOrders");
    }

    /**
     * Overlays go on the back stack so back removes them; closeCameraFragment relies on this to
     * pop the camera fragment added through here.
     */
    private void showOverlay(Fragment overlayFragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, overlayFragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Selecting the current order again does nothing. Otherwise getOrder refetches the order with
     * onlyOrder set, which replaces the main order without rebuilding the lists. The active flag
     * moves at once, before the fetch returns: it is cleared in both tab lists, then set only on
     * the chosen order.
     */
    private void selectOrder(int position, ArrayList<BaseOrder> orders) {
        BaseOrder or = orders.get(position);
        // Only attempt to select if different order, else do nothing
        if (or == null || (getCurrentOrder() != null && getCurrentOrder().getId().equals(or.getId()))) {
            return;
        }
        getOrder(or);
        // unselect all orders
        for (BaseOrder order : this.orders) {
            if (order.isActive()) order.setActive(false);
        }
        for (BaseOrder order : prePickingOrders) {
            if (order.isActive()) order.setActive(false);
        }
        or.setActive(true);
        adapter.updateOrders(orders);
        adapter.notifyDataSetChanged();
    }

    /**
     * The first two reads only check that those keys exist; a missing key skips the remaining
     * reads, leaving earlier fields set, and the charts are still drawn. Orders per picker uses
     * integer division raised to at least 1: 7 orders and 3 pickers give 2, while 2 orders and 5
     * pickers give 1.
     */
    private void setupStats(JSONObject stats) {
        try {
            stats.getInt("timePerOrder");
            stats.getInt("timePerProduct");
            this.totalPickers = stats.getInt("pickers");
            int items = stats.getInt("items");
            this.totalOrders = stats.getInt("orders");
            this.totalTimePerOrder = stats.getInt("time");
            this.userTimePerProduct = stats.getInt("timePerProduct");
            this.userTimePerOrder = stats.getInt("timePerOrder");

            this.ordersByPicker = this.totalOrders / this.totalPickers;
            this.ordersByPicker = this.ordersByPicker == 0 ? 1 : this.ordersByPicker;

            ((TextView)findViewById(R.id.statsOrdersPerPicker)).setText(String.valueOf(ordersByPicker));
            ((TextView)findViewById(R.id.statsItemsPerOrder)).setText(String.valueOf(items));
            ((TextView)findViewById(R.id.statsTimePerOrder)).setText(Utils.formatMinutes(totalTimePerOrder));
        } catch (JSONException e) {

        }
        setCharts();
    }

    /**
     * Hole sizes come from the chartValue dimension in pixels times 100. With 20 px that is 2000,
     * so the orders hole is 100 − 2000/132 ≈ 84.8 and the time hole 100 − 2000/110 ≈ 81.8 percent.
     * The time chart shows Utils.getMinutes of the order time against 60, and the orders chart
     * shows orders per picker against total orders.
     */
    private void setCharts() {
        PieChart ordersChart = (PieChart) findViewById(R.id.ordersChart);
        PieChart timeChart = (PieChart) findViewById(R.id.timeChart);
        String totalPickers = getResources().getString(R.string.totalPickers).replace("{n}", String.valueOf(this.totalPickers));
        ((TextView) findViewById(R.id.chartTotalPickers)).setText(totalPickers);

        float chartRadiusPercent = getResources().getDimension(R.dimen.chartValue) * 100;
        float ordersHoleSize = chartRadiusPercent/132;
        float timeHoleSize = chartRadiusPercent/110;

        setChart(ordersChart, 100 - ordersHoleSize);
        setChart(timeChart, 100 - timeHoleSize);

        setChartData(timeChart, (int) Utils.getMinutes(totalTimePerOrder), 60, R.color.graphTimeBorder, 1500);
        setChartData(ordersChart, ordersByPicker, totalOrders, R.color.graphOrderBorder, 2000);

        animateTextView(0, totalOrders, (TextView)findViewById(R.id.chartTotalOrders), 1500);
    }

    /**
     * Clears earlier data and turns off touch, legend, description and slice labels, so only the
     * ring is drawn.
     */
    private void setChart(PieChart chart, float holeRadius) {
        Log.d(Utils.LOG, "Radius; " + chart.getRadius());
        chart.setTouchEnabled(false);
        chart.setNoDataText("");
        chart.setHoleRadius(holeRadius);
        chart.setHoleColor(Color.TRANSPARENT);
        chart.getLegend().setEnabled(false);
        chart.setDescription("");
        chart.setDrawSliceText(false);
        chart.clear();
        chart.invalidate();
    }

    /**
     * Draws two slices, the value and the rest of the range; a value of 25 in a range of 60 gives
     * slices of 25 and 35. The colors are resource ids resolved against this activity, and
     * animateY grows the slices over duration milliseconds.
     */
    private void setChartData(PieChart chart, int value, float range, int color, int duration) {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        yVals1.add(new Entry(value, 0));
        yVals1.add(new Entry(range - value, 1));
        ArrayList<String> xVals = new ArrayList<String>();
        xVals.add("");
        xVals.add("");
        PieDataSet dataSet = new PieDataSet(yVals1, "Data");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(new int[]{color, R.color.graphBorder}, this);
        dataSet.setSliceSpace(0f);
        // instantiate pie data object now
        PieData data = new PieData(xVals, dataSet);
        data.setDrawValues(false);
        chart.setData(data);
        chart.highlightValues(null);
        chart.animateY(duration, Easing.EasingOption.EaseOutQuad);
        chart.invalidate();
    }

    /**
     * Preloads item and substitute images into Picasso's cache. With no items, progress is
     * released but start stays disabled. With no network, no image is loaded, and progress is
     * released as when there are no images.
     */
    private void getImages() {
        if (items == null) {
            hideProgress(false);
            return;
        }
        // A run that is already fetching is not restarted; handleResponse clears the flag first to
        // force a new run.
        if (gettingImages)
            return;
        if (!ConnectionUtils.getInstance(this).isNetworkAvailable()) {
            if (!gettingProductCodes && !gettingPackages) {
                hideProgress();
            }
            return;
        }

        // From here this run is responsible for releasing progress: the last fetch to report,
        // whether success or error, releases it if no other loader is busy.
        gettingImages = true;
        imagesLoaded = 0;
        final ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                // An item without image_url throws before its substitutes are read, so that item
                // adds no images.
                JSONObject item = items.getJSONObject(i);
                images.add(item.getString("image_url"));
                JSONArray substitutes = item.optJSONArray("substitutes");
                if (substitutes != null) {
                    for (int j = 0; j < substitutes.length(); j++) {
                        JSONObject substitute = substitutes.getJSONObject(j);
                        Log.d(Utils.LOG, "Getting Substitute image:" + substitute.getString("image_url"));
                        images.add(substitute.getString("image_url"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // For example, 2 items with one substitute each give 4 fetches, and the fourth callback
        // ends the run whatever its result.
        final int totalImages = images.size();

        if (totalImages == 0) {
            if (!gettingProductCodes && !gettingPackages) {
                hideProgress();
            }
            return;
        }

        for (int i = 0; i < totalImages; i++) {
            Picasso.get().load(images.get(i)).fetch(new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    imagesLoaded++;
                    Log.d(Utils.LOG, "Image Success: " + imagesLoaded + "/" + totalImages);
                    if (imagesLoaded >= totalImages) {
                        gettingImages = false;
                        if (!gettingProductCodes && !gettingPackages) {
                            hideProgress();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    imagesLoaded++;
                    Log.d(Utils.LOG, "Image Error: " + imagesLoaded + "/" + totalImages);
                    if (imagesLoaded >= totalImages) {
                        gettingImages = false;
                        if (!gettingProductCodes && !gettingPackages) {
                            hideProgress();
                        }
                    }
                }
            });
        }
    }

    /**
     * Downloads the store's product codes file when the cached copy is older than
     * productCodesCacheTTL, then imports it in preloadProductCodes. The timestamp key is per
     * client and store, so a different store has its own cache age.
     */
    private void getProductCodes() {
        if (!hasLocalProductCodes) return;

        final long unixTime = System.currentTimeMillis() / 1000L;
        final String dateFile = "product_codes_date_db" + "-" + clientName + "-" + store;

        // Ages are in seconds: with a TTL of 7200, a copy saved 5000 seconds ago is kept and one
        // saved 8000 seconds ago is replaced. A key never saved reads 0, so the first run
        // downloads.
        if (unixTime - SharedPrefs.getLong(OrderSummary.this, dateFile, 0L) < productCodesCacheTTL) {
            Utils.log("Product codes up to date!");
            return;
        }

        gettingProductCodes = true;
        api.getProductCodes(store, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showProductCodeError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than JanisApi.HTTP_OK shows the retry popup, whose confirm
                // calls getProductCodes again.
                if (response.code() != JanisApi.HTTP_OK) {
                    showProductCodeError();
                    return;
                }

                try {
                    byte[] body = response.body().bytes();
                    Utils.inputStreamToFile(ProductUtils.getLocalProductsFile(store, clientName), body, OrderSummary.this);
                    // The timestamp is saved only once the whole file is written, so a download
                    // or write that fails is tried again on retry.
                    SharedPrefs.save(OrderSummary.this, dateFile, unixTime);
                    gettingProductCodes = false;
                    // The Content-Disposition header is stored under the pcpcd key alongside the
                    // saved file.
                    SharedPrefs.save(OrderSummary.this, "pcpcd", response.header("Content-Disposition"));
                    preloadProductCodes();
                } catch (Exception e) {
                    String message = e.getMessage();
                    Utils.log(message == null ? e.toString() : message);
                    // Only an exception of exactly the EOFException class, not a subclass, gets
                    // the network variant of the message; every other failure gets the generic
                    // one.
                    if (e.getClass() == EOFException.class) {
                        showProductCodeNetworkError();
                    } else {
                        showProductCodeError();
                    }
                }
            }
        });
    }

    /**
     * The database import runs off the UI thread; progress is then released on the UI thread if
     * images and packages are done.
     */
    private void preloadProductCodes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.log("Prefetching product codes in another thread!");
                ProductUtils.saveProductsOnDB(getApplicationContext(), clientName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!gettingImages && !gettingPackages) {
                            hideProgress();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs only when the current order has packages. A network failure shows the package error,
     * which releases progress with start disabled and offers a retry.
     */
    private void getPackages() {
        if (getCurrentOrder() != null && getCurrentOrder().hasPackages()) {
            gettingPackages = true;

            api.getPackage(getCurrentOrder().getPickingGroupIdList(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(Utils.LOG, "ERROR get packages: " + e.getMessage());
                    // The flag is cleared before the popup, so a retry from its confirm starts
                    // from a clean state.
                    gettingPackages = false;
                    showPackageError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    gettingPackages = false;
                    if (response.code() != JanisApi.HTTP_OK) {
                        showErrorPopup(getString(R.string.failed_to_get_packages), OverlayFragment.OVERLAY_PACKAGE_ERROR);
                        return;
                    }

                    String body = response.body().string();

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // Each package needs id, name and type; pickingGroup is optional, but each
                        // group in it needs id and name, or the whole response counts as failed.
                        ArrayList<com.dalnetia.janis.picking.models.Package> pkgList = new ArrayList<com.dalnetia.janis.picking.models.Package>();
                        JSONArray pckgs = jsonObject.getJSONArray("packages");
                        for (int i = 0; i < pckgs.length(); i++) {
                            JSONObject pckg = pckgs.getJSONObject(i);

                            com.dalnetia.janis.picking.models.Package pkg = new com.dalnetia.janis.picking.models.Package();
                            pkg.setId(pckg.getInt("id"));
                            pkg.setName(pckg.getString("name"));
                            pkg.setType(pckg.getString("type"));

                            if (pckg.has("pickingGroup")) {
                                JSONArray pickingGroups = pckg.getJSONArray("pickingGroup");
                                for (int j = 0; j < pickingGroups.length(); j++) {
                                    JSONObject pickingGroup = pickingGroups.getJSONObject(j);
                                    PickingGroup group = new PickingGroup();
                                    group.setId(pickingGroup.getString("id"));
                                    group.setName(pickingGroup.getString("name"));
                                    pkg.addPickingGroup(group);
                                }
                            }

                            pkgList.add(pkg);
                        }

                        // An empty package list counts as failure; a non-empty one clears
                        // failedToGetPackages so that start can be enabled again.
                        if (pkgList.size() == 0) {
                            showPackageError();
                        } else {
                            DataHolder.getInstance().setPackageList(pkgList);
                            failedToGetPackages = false;

                            if (!gettingProductCodes && !gettingImages) {
                                hideProgress();
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("JSONException", e.toString());
                        showPackageError();
                    } catch (Exception e) {
                        Log.d("Exception", e.toString());
                        showPackageError();
                    }
                }
            });
        }
    }

    /**
     * The popup releases one progress count with start disabled, and the flag stops later
     * hideProgress calls from enabling start until packages load.
     */
    private void showPackageError() {
        showErrorPopup(getString(R.string.failed_to_get_packages), OverlayFragment.OVERLAY_PACKAGE_ERROR);
        failedToGetPackages = true;
    }

    private void showProductCodeNetworkError() {
        showErrorPopup(getString(R.string.download_failed_local_ean_network), OverlayFragment.OVERLAY_EAN_ERROR);
    }

    private void showProductCodeError() {
        showErrorPopup(getString(R.string.download_failed_local_ean), OverlayFragment.OVERLAY_EAN_ERROR);
    }

    private void showOrderError() {
        showErrorPopup(getString(R.string.internal_server_error), null, null, getString(R.string.understood), OverlayFragment.OVERLAY_ERROR);
    }

    /**
     * Retry-style popup: confirm reads as retry and is handled per type in overlayOnConfirm.
     */
    private void showErrorPopup(String subtitle, int type) {
        String cancelText = getString(android.R.string.cancel);
        String text = getString(R.string.please_try_again);
        String confirmText = getString(R.string.retry);
        showErrorPopup(subtitle, cancelText, text, confirmText, type);
    }

    /**
     * Added without the back stack, under one tag for every type. It disables the search box, and
     * only OVERLAY_ERROR's confirm re-enables it, while the box is visible. hideProgress(false)
     * releases one progress count and keeps start disabled.
     */
    private void showErrorPopup(final String subtitle, final String cancel, final String text, final String confirm, final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.order_search_wrapper).setEnabled(false);
                OverlayFragment overlayFragment = OverlayFragment.newInstance(OrderSummary.this.getResources().getString(R.string.notice), subtitle, text, "icn_alert", confirm, cancel, type);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, overlayFragment, "eanOverlay")
                        .commit();
                hideProgress(false);
            }
        });
    }

    /**
     * Counts the text up in whole numbers from initialValue to finalValue over duration
     * milliseconds; setCharts uses it to run the total orders from 0 over 1500 ms.
     */
    private void animateTextView(int initialValue, int finalValue, final TextView textview, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(initialValue, finalValue);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                textview.setText(valueAnimator.getAnimatedValue().toString());
            }
        });
        valueAnimator.start();
    }

    /**
     * Refetches a chosen order for selection with onlyOrder set and no callback, so failures show
     * the generic order error.
     */
    private void getOrder(BaseOrder order) {
        getOrder(order, true, null);
    }

    private void getOrder(BaseOrder order, boolean onlyOrder, ApiCallback<Integer> callback) {
        getOrder(order, null, onlyOrder, callback);
    }

    /**
     * Fetches the given order, a vtexId search, or, with both null, sends no id. A given order's
     * numeric id is sent in place of vtexId along with its round flag, and pre-picking rounds use
     * their own endpoint. The employee id from DataHolder is set on api before each request.
     */
    private void getOrder(BaseOrder order, String vtexId, final boolean onlyOrder, final ApiCallback<Integer> callback) {
        showProgress();
        final String id = DataHolder.getInstance().getEmployeeId();
        api.setEmployeeId(id);
        final boolean isPrePickingRound = order != null && order.isPrePickingRound();
        final boolean isVtexIdSearch = !Utils.isEmpty(vtexId);
        boolean isRound = false;
        if (order != null) {
            vtexId = String.valueOf(order.getId());
            isRound = order.isRound();
        } else {
            if (!isVtexIdSearch) vtexId = null;
        }
        Callback getOrderCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is reported with the fixed code 17 and no data.
                Log.d(Utils.LOG, "ERROR " + e.getMessage());
                handleResponse(null, 17, onlyOrder, isPrePickingRound, isVtexIdSearch, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                Log.d(Utils.LOG, "Response: " + data);
                Log.d(Utils.LOG, "Code: " + response.code());
                // Default code used when the response has no readable code
                int code = 14;
                try {
                    JSONObject json = new JSONObject(data);
                    // The server's code field, not the HTTP status, decides success in
                    // handleResponse.
                    code = json.getInt("code");
                } catch (JSONException e) {

                }
                handleResponse(data, code, onlyOrder, isPrePickingRound, isVtexIdSearch, callback);
                response.body().close();
            }
        };
        if (isPrePickingRound) {
            api.getPrePickingRound(vtexId, getOrderCallback);
        } else {
            api.getOrder(id, vtexId, isRound, isVtexIdSearch, getOrderCallback);
        }
    }

    /**
     * Clears both lists and the list selection and shows the empty list. It then refetches with
     * onlyOrder false, so setData rebuilds the lists, drawer items and stats from the new main
     * data; errors show the generic order popup.
     */
    private void refreshOrders() {
        orders.clear();
        prePickingOrders.clear();
        currentOrder = null;
        updateOrderList(orders);
        getOrder(null, false, new ApiCallback<Integer>() {
            @Override
            public void onResponse(Integer response) {
                updateOrderList(orders);
            }

            @Override
            public void onFailure(Integer response) {
                showOrderError();
            }

            @Override
            public void onFailure(Throwable t) {
                showOrderError();
            }
        });
    }

    // Fetches the pre-picking rounds and then sets up the screen
    private void getPrePickingRounds() {
        api.getPrePickingRounds(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(Utils.LOG, "ERROR " + e.getMessage());
                onEnd(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-successful response or missing body gives null, as does a transport
                // failure, so the screen is set up as if there were no pre-picking rounds.
                String data = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                onEnd(data);
            }

            // The loaders run on the UI thread in the same order as onCreate's direct branch.
            private void onEnd(final String prePickingRounds) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setData(prePickingRounds);
                        getProductCodes();
                        getImages();
                        getPackages();
                        setNavigationDrawer();
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread. On the server's OK code the data becomes the new main data, except
     * for pre-picking rounds, whose data is passed as the rounds payload so that setData takes the
     * main order from it. gettingImages is cleared so getImages fetches the new order's images,
     * then the other loaders run and the callback is told. Any other code releases progress and
     * goes to the callback, or to the generic error popup when there is none.
     */
    private void handleResponse(final String data, final int code, final boolean onlyOrder,
                                final boolean isPrePickingRound, final boolean isVtexIdSearch,
                                final ApiCallback<Integer> callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == JanisApi.RESPONSE_OK) {
                    // Pre-picking round data is not stored as the main data
                    if (!isPrePickingRound) {
                        DataHolder.getInstance().setData(data);
                    }

                    setData(onlyOrder, isPrePickingRound, isPrePickingRound ? data : null, isVtexIdSearch);
                    gettingImages = false;
                    getImages();
                    getProductCodes();
                    getPackages();
                    if (callback != null) {
                        callback.onResponse(code);
                    }
                } else { // Server or other kind of error
                    hideProgress();
                    if (callback != null) {
                        callback.onFailure(code);
                    } else {
                        showOrderError();
                    }
                }
            }
        });
    }

    /**
     * The active tab gets the border background and the other a null one, which selectNextOrder
     * reads to tell the tabs apart. Start is re-enabled, subject to the new list having an active
     * order.
     */
    private void handleTab(View selectedTab, View unselectedTab, int selectedTabImage, int unselectedTabImage, ArrayList<BaseOrder> list) {
        Utils.setBackground(selectedTab, ContextCompat.getDrawable(this, R.drawable.border_tab_active));
        Utils.setBackground(unselectedTab, null);
        ((TextView)selectedTab.findViewWithTag("tabText")).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        ((TextView)unselectedTab.findViewWithTag("tabText")).setTextColor(ContextCompat.getColor(this, R.color.dark_grey));
        Utils.setBackground(selectedTab.findViewWithTag("tabIcon"), ContextCompat.getDrawable(this, selectedTabImage));
        Utils.setBackground(unselectedTab.findViewWithTag("tabIcon"), ContextCompat.getDrawable(this, unselectedTabImage));
        updateOrderList(list);

        setStartButtonEnabled(true);
    }

    @Override
    public void overlayOnFAB(int type) {
    }

    /**
     * Backing out of the order selection overlay re-enables start, which drawerItemClicked had
     * disabled.
     */
    @Override
    public void overlayOnBack(int type) {
        if (type == OverlayFragment.OVERLAY_ORDER_SELECTION && isOrderSelectionByVtexIdEnabled) {
            setStartButtonEnabled(true);
        }
    }

    /**
     * The overlay's middle button, labelled camera, opens the scanning camera for order selection.
     */
    @Override
    public void overlayOnMid(int type) {
        if (type == OverlayFragment.OVERLAY_ORDER_SELECTION && isOrderSelectionByVtexIdEnabled) {
            showCameraFragment();
        }
    }

    /**
     * Every overlay is removed first, then each type restores its own state. Cancelling the
     * inactivity popup stops its countdown, restores 60 seconds and restarts the ten-minute timer.
     */
    @Override
    public void overlayOnCancel(int type) {
        closeOverlay();
        switch (type) {
            case OverlayFragment.OVERLAY_SCANDIT_MANUAL_ACTIVATION:
                setStartButtonEnabled(true);
                break;
            // Cancelling the no-more-orders-today alert logs out.
            case OverlayFragment.OVERLAY_NO_MORE_ORDERS_TODAY:
                logout();
                break;
            case OverlayFragment.OVERLAY_INACTIVE_TIMER:
                setStartButtonEnabled(true);
                inactivityUserPopupDisplayed = false;
                secondsCounter = 60;
                inactivityAlertTimer.cancel();
                userInactivityTimer.start();
                Log.d(Utils.LOG, "The user cancelled the logout of the user inactivity popup. The user inactivity timer is reset [10 minutes].");
                break;
            case OverlayFragment.OVERLAY_ORDER_SELECTION:
                if (isOrderSelectionByVtexIdEnabled) {
                    setStartButtonEnabled(true);
                }
        }
    }

    /**
     * Confirm means something different per type. It opens manual entry for order selection,
     * toggles the scandit_manual_activation preference, and shows start after the shipping date
     * alert. For product code and package errors it acts as retry, raising progress again before
     * re-running the loader.
     */
    @Override
    public void overlayOnConfirm(int type) {
        switch (type) {
            case OverlayFragment.OVERLAY_ORDER_SELECTION:
                ManualCode fragment = (ManualCode) getSupportFragmentManager().findFragmentById(R.id.manual_fragment_keyboard);
                if (fragment != null) {
                    fragment.toggleKeyboard();
                }
                break;
            case OverlayFragment.OVERLAY_SCANDIT_MANUAL_ACTIVATION:
                boolean manualActivation = SharedPrefs.getBoolean(this, "scandit_manual_activation");
                SharedPrefs.savePref(this, "scandit_manual_activation", !manualActivation);

                setStartButtonEnabled(true);
                drawerAdapter.notifyDataSetChanged();
                break;
            case OverlayFragment.OVERLAY_NO_MORE_ORDERS_TODAY:
                start.setVisibility(View.VISIBLE);
                break;
            case OverlayFragment.OVERLAY_EAN_ERROR:
                showProgress();
                getProductCodes();
                break;
            case OverlayFragment.OVERLAY_PACKAGE_ERROR:
                showProgress();
                getPackages();
                break;
            case OverlayFragment.OVERLAY_ERROR:
                // For the generic error, re-enables the search box when it is open; otherwise it
                // behaves like back.
                if (findViewById(R.id.order_search_wrapper).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.order_search_wrapper).setEnabled(true);
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * The one-minute countdown starts when the inactivity overlay opens, so the seconds shown
     * start counting from display.
     */
    @Override
    public void overlayOnOpen(int type)  {
        if (type == OverlayFragment.OVERLAY_INACTIVE_TIMER) {
            inactivityAlertTimer.start();
        }
    }

    @Override
    public void overlayOnClose(int type, boolean back) {}

    /**
     * The phone data is kept only in DataHolder, where onCreate looks for it to decide whether to
     * show the dialog.
     */
    @Override
    public void onPhoneNumberConfirmed(String phoneNumber, String phoneArea) {
        DataHolder.getInstance().setDevicePhoneNumber(phoneNumber);
        DataHolder.getInstance().setDevicePhoneArea(phoneArea);
        Log.d(Utils.LOG, "Saved phone data. Phone number [" + phoneNumber + "] - Phone area [" + phoneArea + "]");
    }

    /**
     * A failed request releases progress normally; after a response, start is left disabled.
     */
    private void searchOrder(String searchWord) {
        showProgress();
        api.searchOrder(searchWord, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideProgress();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                processSearchResults(response.body());
                hideProgress(false);
            }
        });
    }

    /**
     * Runs on the OkHttp thread. A single order result wins over picking rounds, and every key of
     * the pickingRounds object is parsed as one round. An unparsable body gives an empty list, and
     * a failing round stops the loop with the rounds parsed so far.
     */
    private void processSearchResults(ResponseBody body) throws IOException {
        final ArrayList<BaseOrder> orderList = new ArrayList<>();
        if (body != null) {
            try {
                JSONObject jsonData = new JSONObject(body.string());
                JSONObject roundsJson = jsonData.optJSONObject("pickingRounds");
                JSONObject orderJson = jsonData.optJSONObject("order");
                if (orderJson != null) {
                    orderList.add(parseOrder(orderJson));
                } else if(roundsJson != null) {
                    Iterator<String> iterator = roundsJson.keys();
                    while (iterator.hasNext()) {
                        String roundId = iterator.next();
                        orderList.add(parseRound(roundsJson.getJSONObject(roundId)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        OrderSummary.this.runOnUiThread(new Runnable() {
            public void run() {
                // Results are shown without touching orders or prePickingOrders, which is why
                // closing the search reloads them from the server.
                emptyListTextView.setText(R.string.noOrdersFound);
                // If search was successful clear non search ones
                if (!orderList.isEmpty()) {
                    currentOrder = null;
                }

                updateOrderList(orderList);
            }
        });
    }

    /**
     * Counts 10 minutes with a tick interval equal to the whole length; onFinish opens the popup,
     * and the timer starts right away and is marked running.
     */
    private void buildInactivityUserTimer() {
        userInactivityTimer = new CountDownTimer(TEN_MINUTES_INTERVAL, TEN_MINUTES_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                //do nothing here
            }

            public void onFinish() {
                Log.d(Utils.LOG, "The user inactivity timer has expired! 10 minutes have passed with no activity.");
                OrderSummary.this.showInactivityTimeAlert();
            }
        }.start();

        isUserInactivityTimerRunning = true;
        Log.d(Utils.LOG, "User inactivity timer started [10 minutes].");
    }

    /**
     * Disables start and stops touches from resetting the ten-minute timer, then shows the
     * countdown overlay with the current secondsCounter. The one-minute timer is created here but
     * started by overlayOnOpen; each tick lowers the counter by one and rewrites the subtitle, so
     * after 10 ticks it reads 50. When it finishes, the overlay closes and the user is logged out.
     */
    private void showInactivityTimeAlert() {
        setStartButtonEnabled(false);
        inactivityUserPopupDisplayed = true;

        String title = getApplicationContext().getString(R.string.notice);
        String subtitle = getString(R.string.inactiveTimerText, secondsCounter);
        String text = null;
        String cornerText = getApplicationContext().getString(R.string.cancel);

        final OverlayFragment overlayFragment = OverlayFragment.newInstance(title, subtitle, text,
                "icn_clock_big", null ,cornerText, OverlayFragment.OVERLAY_INACTIVE_TIMER);

        showOverlay(overlayFragment, "overlayInactivityTimer");

        inactivityAlertTimer = new CountDownTimer(ONE_MINUTE_INTERVAL, ONE_SECOND_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                secondsCounter--;
                String subtitle = getString(R.string.inactiveTimerText, secondsCounter);
                overlayFragment.setOverlaySubtitleText(subtitle);
            }

            public void onFinish() {
                inactivityUserPopupDisplayed = false;
                secondsCounter = 60;
                overlayFragment.close(false);
                OrderSummary.this.logout();
            }
        };
    }

    /**
     * Removes every OverlayFragment in the manager, whether it was added with or without the back
     * stack.
     */
    private void closeOverlay() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof OverlayFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * Enabling also needs an adapter with an active order; for example, enabled set to true with
     * no active order still disables start and dims it to half opacity.
     */
    private void setStartButtonEnabled(boolean enabled) {
        start.setEnabled(enabled && adapter != null && adapter.hasActiveOrder());
        start.setAlpha(start.isEnabled() ? 1.0f : 0.5f);
    }

    /**
     * Restores the toolbar and unlocks the drawer, then popBackStackImmediate removes the top
     * back-stack entry, the camera fragment that showCameraFragment added through showOverlay.
     */
    private void closeCameraFragment() {
        setStartButtonEnabled(true);
        toolbarView.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * The camera gets the scandit_key value that setupOrder stored in DataHolder; the drawer stays
     * locked closed and the toolbar hidden until closeCameraFragment.
     */
    private void showCameraFragment() {
        setStartButtonEnabled(false);
        toolbarView.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        showOverlay(SinglePickingCameraFragment.getInstance(this, DataHolder.getInstance().getScanditKey()), "CameraFragment");
    }
}

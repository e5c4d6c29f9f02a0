/*
 * Shows the result of a picking run and closes it: the picked-product progress, the baskets, loose
 * product codes and seals attached to the order, or package quantities for orders with packages.
 * The user can also print labels and download a shipping label. onCreate reads the client flags,
 * loads the order and picked products from DataHolder, and hands off to setUI. setUI either
 * restores saved lists or rebuilds rows from the order. For rounds with several orders,
 * finishPicking advances orderIdPosition and recreates the activity once per order. The last pass
 * copies baskets, loose codes and timing into the order and reports it through api.orderPicked.
 */
package com.dalnetia.janis.picking;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.janis.picking.adapters.PackagesAdapter;
import com.dalnetia.janis.picking.adapters.PickingInfoListAdapter;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.LowBattery;
import com.dalnetia.janis.picking.fragments.NewBasketPickingCameraFragment;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.PickingInfoVerificationFragment;
import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.interfaces.Callback;
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.BasketLocation;
import com.dalnetia.janis.picking.models.BigPrinterParams;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Package;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.models.PrinterResponse;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.printer.PrinterService;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.BasketLocationInputDialog;
import com.dalnetia.janis.picking.views.PrintErrorDialog;
import com.dalnetia.janis.picking.views.PrinterDialog;
import com.dalnetia.janis.picking.views.SublayoutBasket;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the package list, basket rows, printer dialog, basket camera,
 * basket-location dialog, picking-info checklist and overlay alerts. Every one of those components
 * reports back into the shared fields below, so a change to a field's meaning affects several
 * callbacks at once.
 */
public class Picked extends BaseAudit implements LowBattery.OnFragmentInteractionListener,
        PackagesAdapter.Listener, SublayoutBasket.Listener, PrinterDialog.Listener,
        BasePickingCameraFragment.PickingCameraFragmentListener, BasketLocationInputDialog.Listener,
        DialogInterface.OnDismissListener, PickingInfoListAdapter.Listener, OverlayFragment.Listener {

    public static final int MAX_CLIENT_FULL_NAME_LENGTH = 15;
    /**
     * Bundle keys shared by onSaveInstanceState and retrieveSavedData. Both methods must use the
     * same key for each value, or the restored list comes back null from the Bundle.
     */
    private static final String ZEBRA_PRINTER_LISTS_MAP_KEY = "zebra_printer_lists_map_key";
    private static final String SCANNED_BASKETS_KEY = "scanned_baskets_key";
    private static final String SEALS_KEY = "seals_key";
    private static final String DETACHED_PRODUCTS_KEY = "detached_products_key";
    private static final String PACKAGE_LIST_KEY = "package_list_key";
    private static final String ORDER_ID_POSITION_KEY = "order_key_position_key";

    /**
     * True only for a plain Order flagged weighable while the client weighs weighables. In that
     * case enableFinish also demands the weighable checkbox to be ticked.
     */
    boolean isWeighable = false;
    /**
     * Seconds counted by the timer since setupTimer. finishPicking writes the value to the order
     * as the time spent on baskets.
     */
    private int timeCounter = 0;
    /**
     * Running row number shown on basket rows. addSeal and addSublayoutBasketToWrapper always
     * increment it, and addCode increments it only when asked to number the row.
     */
    private int basketCount = 0;
    /**
     * Index into ordersIds of the order whose packages are being entered. It survives recreate
     * through saved state, and both the finish label and the package title depend on it.
     */
    private int orderIdPosition = 0;
    private LinearLayout basketWrapper;
    /**
     * Basket codes attached so far. checkBarCode rejects codes already in this list, and
     * finishPicking turns them into Basket objects.
     */
    private ArrayList<String> scannedBaskets = new ArrayList<>();
    /**
     * Product codes attached as loose items rather than inside a basket; finishPicking copies them
     * to the order.
     */
    private ArrayList<String> detachedProducts = new ArrayList<>();
    /**
     * Seal codes of picked sealed products. They count toward enabling finish.
     */
    private ArrayList<String> seals = new ArrayList<>();
    /**
     * For a Round, the round's order ids; for a single order, its own id. The list stays empty
     * when the single order has no id.
     */
    private ArrayList<Long> ordersIds = new ArrayList<>();
    /**
     * Printer params per order id. Because it is saved across recreate, a round accumulates one
     * entry per finished order, and onPrinterConfirmed prints all of them together.
     */
    private HashMap<Long, ArrayList<PrinterParams>> printerParamsMap = new HashMap<>();
    private ProgressBar progress;
    private FrameLayout progressLayout;
    /**
     * Timer that drives timeCounter; stopTimer cancels it.
     */
    private Timer t;
    private PackagesAdapter adapter;
    private RecyclerView recyclerView;
    private TextView print;
    private TextView downloadShippingLabelTextView;
    private boolean weighsWeighablesEnabled;
    private boolean isBlockBackButtonPickingEnabled;
    private boolean isPrinterSelectionEnabled;
    private boolean pickedBasketScanEnabled;
    private boolean isCheckBasketsEnabled;
    private boolean isBasketScanOptional;
    private boolean showOrderBarcodeEnabled;
    private boolean isShowFinishPickingAlertEnabled;
    private boolean showsNextOrderEnabled;
    private boolean isPickingInfoVerificationEnabled;
    /**
     * Holds the pending-basket choice while the finish-picking alert is shown, so overlayOnConfirm
     * can pass it on.
     */
    private boolean pendingBasket;
    private boolean clientCanPrint;
    private boolean isMotiveAndPhotoOfMissingProductEnabled;
    private boolean isUserLogoutOnOrderFinishedEnabled;
    private boolean hasPendingBasketStatus;
    private boolean isShowSequenceIdInResultsEnabled;
    private boolean isSendPrintRequestPerPackageTypeEnabled;
    private boolean isShippingLabelDownloadEnabled;
    private boolean isBasketsAssignmentOnRoundEnabled;
    /**
     * Locations entered through the basket-location dialog. They are written to the order only
     * when it is a plain Order.
     */
    private List<BasketLocation> basketLocationsList = new ArrayList<>();
    private Button finish = null;
    private CheckBox checkbox = null;
    private ArrayList<Package> packageList;
    /**
     * Non-null while a location dialog exists, and cleared by onDismiss. checkBarCode and
     * onBasketCodeScanned check it so that scans go to the dialog while it is open.
     */
    private BasketLocationInputDialog basketLocationInputDialog;
    /**
     * Non-null while the basket camera fragment is shown. Back press and a scanned basket both
     * remove the fragment and clear this field.
     */
    private NewBasketPickingCameraFragment newBasketPickingCameraFragment;
    /**
     * Id of the shipping-label download in progress, or -1 when none. The download receiver
     * ignores broadcasts for any other id.
     */
    private long downloadId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps must run in this order: flags first, because isWeighable and setUI read them;
        // then ordersIds, productList and orderIdPosition, because setUI indexes ordersIds by the
        // position and divides by the product count.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picked);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setClientConfigurations();

        order = DataHolder.getInstance().getOrder();
        // A Round contributes all of its order ids, while a single order contributes only its own
        // id.
        if (order instanceof Round) {
            ordersIds = ((Round) order).getOrdersId();
        } else if (order.getId() != null) {
            ordersIds.add(order.getId());
        }

        productList = DataHolder.getInstance().getPickedProducts();
        isWeighable = order instanceof Order && ((Order) order).isWeighable() && weighsWeighablesEnabled;
        // Restoring the position before setUI makes the recreated screen show the next order of
        // the round rather than the first one.
        if (savedInstanceState != null) {
            orderIdPosition = savedInstanceState.getInt(ORDER_ID_POSITION_KEY);
        }
        setShowAproveAudit(true);
        // The printing permission comes from the active client taken from the application context,
        // not from the client field used for the other flags.
        clientCanPrint = (Boolean) Utils.getActiveClient(getApplicationContext()).call("canPrint");
        setUI(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back handling in priority order: an open audit view closes first, and nothing happens
        // while the print progress layout is visible. After that, the camera is closed, then the
        // blocking alert is shown, then the checklist is closed, and only otherwise does the
        // activity go back.
        if (!closeAuditView()) {
            if (progressLayout.getVisibility() != View.VISIBLE) {
                final Fragment pickingInfoVerificationFragment = getSupportFragmentManager().findFragmentByTag(PickingInfoVerificationFragment.TAG);
                if (newBasketPickingCameraFragment != null) {
                    this.getSupportFragmentManager().beginTransaction().
                            remove(newBasketPickingCameraFragment).commit();
                    newBasketPickingCameraFragment = null;
                    if(basketLocationInputDialog != null){
                        basketLocationInputDialog = null;
                    }
                } else if (isBlockBackButtonPickingEnabled) {
                    showBackButtonPickingAlert();
                } else if (pickingInfoVerificationFragment != null) {
                    // Closing the checklist undoes what finishPicking set up when it opened it:
                    // the finish button and its label return, and the scroll view stops swallowing
                    // touches.
                    finish.setEnabled(true);
                    finish.setText(R.string.end);
                    findViewById(R.id.content_picked_scroll_view).setOnTouchListener(null);
                    getSupportFragmentManager().beginTransaction().
                            remove(pickingInfoVerificationFragment).commit();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The transition override runs before super.onResume so the screen enters with the slide
        // animation.
        overridePendingTransition(R.anim.in_right, R.anim.left_out);
        super.onResume();
        // The download receiver is registered only while the activity is resumed. onPause
        // unregisters it under the same flag, which is set once in onCreate, so the two calls
        // always pair.
        if (isShippingLabelDownloadEnabled) {
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    @Override
    protected void onPause() {
        if (isShippingLabelDownloadEnabled) {
            unregisterReceiver(downloadCompleteReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps its task from posting increments to a destroyed activity.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything retrieveSavedData reads is saved here. This is how the recreate in
        // finishPicking carries a round's baskets, packages and printer params over to the next
        // order.
        outState.putStringArrayList(SCANNED_BASKETS_KEY, scannedBaskets);
        outState.putStringArrayList(SEALS_KEY, seals);
        outState.putStringArrayList(DETACHED_PRODUCTS_KEY, detachedProducts);
        outState.putSerializable(PACKAGE_LIST_KEY, packageList);
        outState.putInt(ORDER_ID_POSITION_KEY, orderIdPosition);
        outState.putSerializable(ZEBRA_PRINTER_LISTS_MAP_KEY, printerParamsMap);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onPackageClicked uses. On RESULT_OK the returned package
        // replaces the adapter's copy; in every case finish stays enabled only while some package
        // has a quantity.
        if (adapter != null && requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Package removedPackage = (Package) data.getSerializableExtra("quantity_result");
                adapter.replacePackage(removedPackage);
                adapter.notifyDataSetChanged();
            }
            finish.setEnabled(adapter.thereIsPackageQuantity());
        }
    }

    @Override
    public synchronized void checkBarcode(String code) {
        // Orders with packages ignore scans completely, because their content is entered through
        // the package list.
        if (order.hasPackages()) {
            return;
        }

        // Codes longer than 13 characters are turned into a product code by the client before they
        // are checked. No product is being picked here, so the code type passed is none.
        if (code.length() > 13) {
            code = (String) client.call("getProductCodeFromLongCode", code, ProductCodeWrapper.PRODUCT_CODE_TYPE_NONE);
        }
        Utils.log(code);
        // Scanned rows are added unnumbered and keep their delete icon.
        checkBarCode(code, false, false);
        enableFinish();
    }

    public void weighableClicked(View v) {
        // Ticking the weighable checkbox can be the last condition enableFinish needs.
        enableFinish();
        return;
    }

    public void finishPicking(final View v) {
        finishPicking(false);
    }

    /**
     * Without printer selection the jobs are sent straight away with a null printer name.
     */
    public void selectPrinter(View v) {
        if (isPrinterSelectionEnabled) {
            new PrinterDialog(this).show();
        } else {
            onPrinterConfirmed(null);
        }
    }

    public void openBasketCamera(View view) {
        openBasketCamera();
    }

    public void pendingBasket(final View v) {
        // Finishing with the pending flag marks the baskets as pending, which only applies when
        // the order is a plain Order.
        finishPicking(true);
    }

    private void setClientConfigurations() {
        // Each flag is unboxed from client.call, so a null result here would throw a
        // NullPointerException during onCreate.
        weighsWeighablesEnabled = (Boolean) client.call("weighsWeighables");
        isBlockBackButtonPickingEnabled = (Boolean) client.call("isBlockBackButtonPicking");
        isPrinterSelectionEnabled = (Boolean) client.call("isPrinterSelectionEnabled");
        pickedBasketScanEnabled = (Boolean) client.call("pickedBasketScanEnabled");
        isCheckBasketsEnabled = (Boolean) client.call("isCheckBaskets");
        isBasketScanOptional = (Boolean) client.call("isBasketScanOptional");
        showOrderBarcodeEnabled = (Boolean) client.call("showOrderBarcode");
        isShowFinishPickingAlertEnabled = (Boolean) client.call("isShowFinishPickingAlert");
        showsNextOrderEnabled = (Boolean) client.call("showsNextOrder");
        isPickingInfoVerificationEnabled = (Boolean) client.call("isPickingInfoVerificationEnabled");
        isMotiveAndPhotoOfMissingProductEnabled = (Boolean) client.call("isMotiveAndPhotoOfMissingProductEnabled");
        isUserLogoutOnOrderFinishedEnabled = (Boolean) client.call("isUserLogoutOnOrderFinishedEnabled");
        hasPendingBasketStatus = (Boolean) client.call("hasPendingBasketStatus");
        isShowSequenceIdInResultsEnabled = (Boolean) client.call("isShowSequenceIdInResults");
        isSendPrintRequestPerPackageTypeEnabled = (Boolean) client.call("isSendPrintRequestPerPackageType");
        isShippingLabelDownloadEnabled = (Boolean) client.call("isShippingLabelDownloadEnabled");
        isBasketsAssignmentOnRoundEnabled = (Boolean) client.call("isBasketsAssignmentOnRoundEnabled");
    }

    private void checkBarCode(String code, boolean hideDelete, boolean updatePos) {
        // All three client checks run before routing, including showCurrentClient, which is passed
        // this activity.
        final boolean isCUIT = (Boolean) client.call("showCurrentClient", code, this);
        final boolean isProduct = (Boolean) client.call("isProduct", code);
        final boolean isBasket = (Boolean) client.call("isBasket", code);

        // The first matching branch wins. An open location dialog takes every code, and a code
        // showCurrentClient accepts is consumed. Codes that are neither product nor basket get the
        // invalid-code message, and a repeated basket is refused. A basket that needs a location
        // opens the dialog, and anything else is added. The duplicate check looks only at
        // scannedBaskets, so a repeated product code adds another loose row.
        if (basketLocationInputDialog != null && basketLocationInputDialog.isShowing()) {
            basketLocationInputDialog.validateCode(code);
        } else if (isCUIT) {
            // Do nothing
        } else if (!pickedBasketScanEnabled && isBasket) {
            if (basketLocationInputDialog != null && basketLocationInputDialog.isShowing()) {
                basketLocationInputDialog.validateCode(code);
            }
        } else if (!isProduct && !isBasket) {
            Snackbar.make(basketWrapper, "Código inválido.", Snackbar.LENGTH_SHORT).show();
        } else if (scannedBaskets.contains(code)) {
            Snackbar.make(basketWrapper, "Este canasto ya fue pickeado.", Snackbar.LENGTH_SHORT).show();
        } else if (isBasket && (Boolean) client.call("requiresBasketLocation", code)) {
            showBasketLocationDialog(code, hideDelete, updatePos);
        } else {
            addCode(code, hideDelete, updatePos, isBasket);
        }
    }

    /**
     * With addToBasketList the code becomes a basket row and goes into scannedBaskets; otherwise
     * it becomes a loose-product row in detachedProducts. hideDelete affects only basket rows, and
     * the row gets a number only when updatePos is set.
     */
    private void addCode(String code, boolean hideDelete, boolean updatePos, boolean addToBasketList) {
        SublayoutBasket measure = new SublayoutBasket(getApplicationContext());
        measure.setListener(this);
        measure.setBasketCode(code);
        measure.setColorType(R.color.skipped);
        measure.setOrderId(order.getId());
        if (addToBasketList) {
            if (hideDelete) {
                measure.hideDeleteIcon();
            }
            scannedBaskets.add(code);
        } else {
            measure.setIsLooseProduct();
            detachedProducts.add(code);
        }
        if (updatePos) {
            measure.setNumberPosition(++basketCount);
        }
        basketWrapper.addView(measure);
    }

    private void showBasketLocationDialog(String code, boolean hideDelete, boolean updatePos) {
        // The dialog keeps the code and both flags and hands them back through
        // onBasketLocationEntered, which performs the actual addCode.
        basketLocationInputDialog = new BasketLocationInputDialog(this, code, hideDelete, updatePos);
        basketLocationInputDialog.setOnDismissListener(this);
        basketLocationInputDialog.show();
    }

    private void addSeal(String code) {
        // A seal already listed is skipped, so rebuilding rows from the order cannot add it twice.
        if (seals.contains(code)) {
            return;
        }
        SublayoutBasket measure = new SublayoutBasket(getApplicationContext());
        measure.setListener(this);
        measure.setBasketCode(code);
        measure.setNumberPosition(++basketCount);
        basketWrapper.addView(measure);
        seals.add(code);
    }

    private void enableFinish() {
        // Because && binds tighter than ||, finish is always enabled when basket checking is off.
        // Otherwise it needs at least one basket, loose code or seal, plus a ticked checkbox for
        // weighable orders. For example, with checking on, one basket and a weighable order with
        // the box unticked, finish stays disabled.
        finish.setEnabled(!isCheckBasketsEnabled || (scannedBaskets.size() > 0 || detachedProducts.size() > 0 || seals.size() > 0) && (!isWeighable || checkbox.isChecked()));
    }

    private void setUI(Bundle savedInstanceState) {
        // The timer starts before any view lookups, so timeCounter measures the whole time spent
        // on this screen.
        setupTimer();
        setProductListView();
        setBasketAuditView();

        // The basket section is shown only when baskets are checked and scanning them is not
        // optional.
        findViewById(R.id.baskets).setVisibility(isCheckBasketsEnabled && !isBasketScanOptional? View.VISIBLE : View.GONE);
        order = DataHolder.getInstance().getOrder();
        finish = (Button) findViewById(R.id.finish);
        checkbox = (CheckBox) findViewById(R.id.checkBox);
        basketWrapper = (LinearLayout) findViewById(R.id.basketWrapper);
        progressLayout = (FrameLayout) findViewById(R.id.progress_layout);
        print = (TextView) findViewById(R.id.content_picked_print);
        downloadShippingLabelTextView = (TextView) findViewById(R.id.content_picked_download_shipping_label);

        // An order counts as the last one unless several ids remain and the next-order flow is on.
        // For example, with 3 ids and the flow on, position 1 shows the next-order label (1 < 2)
        // and position 2 shows the end label.
        boolean isLostOrder = true;
        if (ordersIds.size() > 1 && orderIdPosition < (ordersIds.size() - 1) && showsNextOrderEnabled) {
            finish.setText(R.string.nextPackageForOrder);
            isLostOrder = false;
        } else {
            finish.setText(R.string.end);
        }

        if (order.hasSelfAudit()) {
            findViewById(R.id.startAudit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAudit(true);
                }
            });
        }

        // The print link shows only on the last order. onPrinterConfirmed prints the params saved
        // for every order of the round at once.
        if (!clientCanPrint || !isLostOrder) {
            if (print != null) {
                print.setVisibility(View.GONE);
            }
        }

        if (isShippingLabelDownloadEnabled) {
            downloadShippingLabelTextView.setVisibility(View.VISIBLE);
            // In a round, the shipping label belongs to the round's order at the current position.
            // The link is enabled only when that order has a non-empty label URL.
            final Order currentOrder = (order instanceof Order) ? (Order) order :
                    ((Round) order).getOrderById(ordersIds.get(orderIdPosition));
            downloadShippingLabelTextView.setEnabled(!Utils.isEmpty(currentOrder.getShippingLabelURl()));
            if (downloadShippingLabelTextView.isEnabled()) {
                downloadShippingLabelTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The returned id is kept so downloadCompleteReceiver can match the
                        // completion broadcast to this download.
                        downloadId = Utils.downloadFileFromUrl(Picked.this, currentOrder.getShippingLabelURl(),
                                getString(R.string.shipping_label_file_name, currentOrder.getVtexId()));
                        Toast.makeText(Picked.this, R.string.shipping_label_download_started, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        findViewById(R.id.startAuditWrapper).setVisibility(order.hasSelfAudit() ? View.VISIBLE : View.GONE);
        findViewById(R.id.aproveAudit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aproveAudit();
            }
        });
        // The recycler view may be absent from the layout, and then adapter stays null.
        // finishPicking, addNewPrinterParams and onActivityResult all skip package handling in
        // that case.
        recyclerView = (RecyclerView) findViewById(R.id.content_picked_recycler);

        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                    LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PackagesAdapter(this, getApplicationContext());
            recyclerView.setAdapter(adapter);
        }
        progress = (ProgressBar) findViewById(R.id.progressBar);
        // The pending-basket button appears only for non-round orders with that client feature,
        // and only when the status is neither pending completion nor picking completion.
        findViewById(R.id.pendingBasket).setVisibility(!order.isRound() && hasPendingBasketStatus &&
                order.getStatus() != Order.PENDING_COMPLETION && order.getStatus()
                != Order.PICKING_COMPLETION ? View.VISIBLE : View.GONE);
        // enableFinish needs finish and checkbox, so it can run only after both lookups above.
        enableFinish();
        if (order.hasPackages()) {
            String title = getApplicationContext().getString(R.string.packages);
            // With more than one order id the title names the current order: by the Round order's
            // sequence id when that flag is set, else by its numeric id. The cast assumes such an
            // order is a Round.
            if (!ordersIds.isEmpty() && ordersIds.size() > 1) {
                String name = isShowSequenceIdInResultsEnabled ? ((Round) order).getOrderById(ordersIds.get(orderIdPosition)).getVtexId()
                        : ordersIds.get(orderIdPosition).toString();
                title += " " + getApplicationContext().getString(R.string.packagesForOrder) + " " + name;
            }

            TextView textView = findViewById(R.id.content_picked_text_type);
            if (textView != null) {
                textView.setText(title);
            }

            textView = findViewById(R.id.basketsHelp);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            basketWrapper.setVisibility(View.GONE);
            View manualWrapper = findViewById(R.id.manual_wrapper);
            if (manualWrapper != null) {
                manualWrapper.setVisibility(View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            // On first creation the packages come from DataHolder. After recreate they come from
            // the saved list, which resetPackageList zeroed before the recreate.
            if (savedInstanceState == null) {
                retrievePackageInfo();
            } else {
                retrieveSavedData(savedInstanceState);
                if (adapter != null) {
                    adapter.setPackageList(packageList);
                }
            }
        } else {
            basketWrapper.setVisibility(View.VISIBLE);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            // Saved lists are restored before retrieveBasketInfo rebuilds the rows from the order,
            // so the rebuild adds to the restored lists.
            if (savedInstanceState != null) {
                retrieveSavedData(savedInstanceState);
            }
            retrieveBasketInfo();
        }

        // The percentage is computed in float and truncated, so 7 of 9 picked gives 77. An empty
        // product list gives 0/0, which is NaN and casts to 0.
        int pickedProductsCount = countPickedProducts();
        ((TextView) findViewById(R.id.picked)).setText(String.valueOf(pickedProductsCount));
        ((TextView) findViewById(R.id.totals)).setText(String.valueOf(productList.size()));
        ((ProgressBar) findViewById(R.id.percent)).setProgress((int) (((float) pickedProductsCount / productList.size()) * 100));

        checkbox.setVisibility(isWeighable ? View.VISIBLE : View.GONE);
        findViewById(R.id.weighableTitle).setVisibility(isWeighable ? View.VISIBLE : View.GONE);

        if (!pickedBasketScanEnabled) {
            findViewById(R.id.picked_add_basket).setVisibility(View.GONE);
        }

        // Only single orders get a barcode: the client's code is drawn as a 600x150 CODE_128
        // image. If encoding fails, the text still shows but the image stays empty.
        if (!order.isRound() && showOrderBarcodeEnabled) {
            String barcodeCode = (String) client.call("getCodeForBarcodeGenerator", order);

            findViewById(R.id.barcodeContainer).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.barcodeText)).setText(barcodeCode);

            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                BitMatrix bitMatrix = multiFormatWriter.encode(barcodeCode, BarcodeFormat.CODE_128, 600, 150);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                ((ImageView) findViewById(R.id.barcodeImage)).setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishPicking(boolean pendingBasket) {
        // The confirmation alert is skipped while the picking-info checklist is open. Pressing OK
        // on the checklist therefore finishes without asking a second time.
        if (isShowFinishPickingAlertEnabled && (!isPickingInfoVerificationEnabled || getSupportFragmentManager().
                findFragmentByTag(PickingInfoVerificationFragment.TAG) == null)) {
            // Kept in the field because the alert's confirm callback needs it later.
            this.pendingBasket = pendingBasket;
            showFinishPickingAlert();
        } else {
            finishPicking(pendingBasket, null);
        }
    }

    private void finishPicking(boolean pendingBasket, final Callback callback) {
        if (adapter != null) {
            // The package selection and printer params of the current order are taken before
            // orderIdPosition advances, because addNewPrinterParams keys its entry by that
            // position.
            DataHolder.getInstance().getOrder().addPackageList(adapter.getSelectedPackageList());
        }
        addNewPrinterParams();
        orderIdPosition++;
        // While orders remain and the next-order flow is on, the same activity is recreated for
        // the next order. Package quantities are reset first, so the saved list starts empty for
        // that order.
        if (orderIdPosition < ordersIds.size() && showsNextOrderEnabled) {
            findViewById(R.id.content_picked_scroll_view).scrollTo(0, 0);
            resetPackageList();
            recreate();
        } else {
            // When any item carries picking info and the checklist is not already open, the
            // checklist is shown and the method returns without reporting. Finish is disabled
            // until onAllItemsChecked, the scroll view swallows touches, and the next press comes
            // back here with the fragment present.
            if (isPickingInfoVerificationEnabled) {
                List<String> pickingInfoList = getProductsPickingInfoList();
                if (getSupportFragmentManager().findFragmentByTag(PickingInfoVerificationFragment.TAG) == null &&
                        !pickingInfoList.isEmpty()) {
                    finish.setEnabled(false);
                    finish.setText(R.string.ok);
                    findViewById(R.id.content_picked_scroll_view).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    PickingInfoVerificationFragment pickingInfoVerificationFragment
                            = new PickingInfoVerificationFragment();
                    pickingInfoVerificationFragment.setToolbarHeight(getSupportActionBar().getHeight());
                    pickingInfoVerificationFragment.setPickingInfoList(pickingInfoList);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                            pickingInfoVerificationFragment, PickingInfoVerificationFragment.TAG).
                            commit();
                    return;
                }
            }

            final LinearLayout buttonsWrapper = (LinearLayout) findViewById(R.id.buttonsWrapper);
            // The timer stops before timeCounter is copied, so the stored time is final.
            stopTimer();
            // Baskets are assigned only for a single order, or for a round of exactly one order
            // when round assignment is on. Each scanned code becomes a Basket of that one order,
            // stored on the round itself for rounds. Other rounds keep their existing baskets.
            if (!order.isRound() || isBasketsAssignmentOnRoundEnabled && ((Round) order).getTotalOrders() == 1) {
                final ArrayList<Basket> basketList = new ArrayList<>();
                final Order singleOrder = order.isRound() ? ((Round) order).getOrder(0) : (Order) order;
                for (int i = 0; i < scannedBaskets.size(); i++) {
                    basketList.add(new Basket(scannedBaskets.get(i), singleOrder));
                }
                if (order.isRound()) {
                    order.setBaskets(basketList);
                } else {
                    singleOrder.setBaskets(basketList);
                }
            }
            order.setDetachedProducts(detachedProducts);
            order.setTimeElapsedBaskets(timeCounter);
            if (order instanceof Order) {
                ((Order) order).setPendingBaskets(pendingBasket);
                if (!basketLocationsList.isEmpty()) {
                    ((Order) order).setBasketLocation(basketLocationsList);
                }
            }
            // The updated order is put back into DataHolder before the request starts.
            DataHolder.getInstance().setOrder(order);

            // The buttons stay hidden until the API answers; both failure paths in finishOrder
            // bring them back.
            buttonsWrapper.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            // Missing-product photos are uploaded first. finishOrder then runs from the upload
            // callback, on the waiting thread and not on the UI thread.
            if (isMotiveAndPhotoOfMissingProductEnabled && !order.getPathsOfMissingProductsPhotos().isEmpty()) {
                sendPhotosOfMissingProducts(new Callback() {
                    @Override
                    public void run(Object response) {
                        finishOrder(buttonsWrapper, callback);
                    }

                    @Override
                    public void run(Object response, Object response2) {
                        return;
                    }
                });
            } else {
                finishOrder(buttonsWrapper, callback);
            }
        }
    }

    private void finishOrder(final LinearLayout buttonsWrapper, final Callback callback) {
        // okhttp delivers these callbacks off the UI thread, which is why every view change below
        // is posted with runOnUiThread.
        api.orderPicked(order, productList, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(Utils.LOG, "ERROR Response Picked: " + e.getMessage());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        buttonsWrapper.setVisibility(View.VISIBLE);
                        if (callback != null) {
                            // The callback hears only about errors; it is never run on success.
                            // onBatteryButtonClicked is the only caller that passes one.
                            callback.run(new Error("Error"));
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string, because both the log and the error parsing
                // need it.
                final String responseBodyString = response.body().string();
                Log.d(Utils.LOG, "Response Picked: " + responseBodyString);
                Log.d(Utils.LOG, "Response CODE: " + response.code());
                // On HTTP_OK the Results screen opens. Any other code is shown as "code: message"
                // taken from the JSON body, so a body with code 12 and message x shows "12: x". A
                // body that does not parse shows the unexpected-error text instead.
                if (response.code() == JanisApi.HTTP_OK) {
                    Intent i = new Intent(Picked.this, Results.class);
                    startActivity(i);
                } else {
                    String errorMessage;
                    try {
                        JSONObject errorJson = new JSONObject(responseBodyString);
                        errorMessage = errorJson.getInt("code") + ": " + errorJson.getString("message");
                        Log.d(Utils.LOG, "Response: " + responseBodyString);
                        Log.d(Utils.LOG, "Code: " + response.code());
                    } catch (JSONException e) {
                        errorMessage = getResources().getString(R.string.unexpected_error);
                    } catch (Exception e) {
                        errorMessage = getResources().getString(R.string.unexpected_error);
                    }
                    final String finalMessage = errorMessage;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar errorSnackBar = Snackbar.make(buttonsWrapper, finalMessage,
                                    Snackbar.LENGTH_LONG);
                            errorSnackBar.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event) {
                                    super.onDismissed(transientBottomBar, event);
                                    // The picking process is closed only after the error snackbar
                                    // goes away.
                                    closePickingProcess();
                                }
                            });
                            errorSnackBar.show();

                            progress.setVisibility(View.GONE);
                            buttonsWrapper.setVisibility(View.VISIBLE);
                            if (callback != null) {
                                callback.run(new Error("Error"));
                            }
                        }
                    });
                }
                response.body().close();
            }
        });
    }

    private void closePickingProcess() {
        // When automatic logout is off the user is asked first; otherwise logout happens at once.
        if (!isUserLogoutOnOrderFinishedEnabled) {
            showLogoutAfterPickingAlert();
        } else {
            logout();
        }
    }

    private void sendPhotosOfMissingProducts(final Callback callback) {
        // The latch holds one count per photo. Each upload counts down on failure and on any
        // response, and deletes the local file in both cases, so the waiting thread always wakes
        // once every upload has settled.
        final CountDownLatch responseCountDownLatch = new CountDownLatch(order.getPathsOfMissingProductsPhotos().size());
        // Synchronized, because upload callbacks can add to the list from several okhttp threads.
        final List<String> requestErrorMessages = Collections.synchronizedList(new ArrayList<String>());

        for (int i = 0; i < order.getPathsOfMissingProductsPhotos().size(); i++) {
            final String tmpPhotoPath = order.getPathsOfMissingProductsPhotos().get(i);
            api.sendFile(order.getId(), tmpPhotoPath, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    requestErrorMessages.add(e.getMessage());
                    deleteLocalPhotoOfMissingProduct(tmpPhotoPath);
                    responseCountDownLatch.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        requestErrorMessages.add(response.message());
                    }
                    deleteLocalPhotoOfMissingProduct(tmpPhotoPath);
                    responseCountDownLatch.countDown();
                }
            });
        }

        // A separate thread waits so the caller is not blocked. Errors are only logged, and
        // callback.run(null) runs even if the wait is interrupted, so the order is reported
        // regardless.
        new Thread(new Runnable() {
            public void run() {
                try {
                    responseCountDownLatch.await();
                    for (String errorMessages : requestErrorMessages) {
                        Log.d(Utils.LOG, "An error occurred when retrieving the images of missing products: "
                                + errorMessages);
                    }
                } catch (InterruptedException e) {
                    Log.d(Utils.LOG, e.getMessage());
                    e.printStackTrace();
                }
                callback.run(null);
            }
        }).start();
    }

    private void deleteLocalPhotoOfMissingProduct(String photoPath) {
        File file = new File(photoPath);
        // A missing file is logged as not deleted, without an exception.
        boolean isDeleted = file.exists() && file.delete();
        Log.d(Utils.LOG, file.getName() + (isDeleted ? " IS deleted from internal storage." : " NOT deleted from internal storage."));
    }

    private List<String> getProductsPickingInfoList() {
        List<String> pickingInfoList = new ArrayList<>();
        try {
            // The main data JSON is scanned for each item's pickingInfo, and empty values are
            // skipped. For example, items with pickingInfo "a" and one without the field give
            // ["a"]. A JSON error returns whatever was gathered so far, so unparsable data skips
            // the checklist.
            JSONObject mainDataJson = new JSONObject(DataHolder.getInstance().getMainData());
            JSONArray mainDataItemsJsonArray = mainDataJson.getJSONArray("items");
            for (int i = 0; i < mainDataItemsJsonArray.length(); i++) {
                JSONObject mainDataItem = mainDataItemsJsonArray.getJSONObject(i);
                String pickingInfo = mainDataItem.optString("pickingInfo");
                if (!Utils.isEmpty(pickingInfo)) {
                    pickingInfoList.add(pickingInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pickingInfoList;
    }

    private void resetPackageList() {
        // Each package's order id and quantity are cleared so the same objects can be reused for
        // the next order of the round.
        if (packageList != null) {
            for (Package pkg : packageList) {
                pkg.setOrderId(null);
                pkg.setQty(0);
            }
        }
    }

    private void retrieveBasketInfo() {
        // This local list is the order's own, and it shadows the field. The seal-ignored check
        // below therefore compares against the codes the order already had, not against the rows
        // built here.
        final ArrayList<String> detachedProducts = order.getDetachedProducts();
        // Loose codes go back through checkBarCode with numbering, so they are validated again and
        // added to the field lists.
        for (String code : detachedProducts) {
            checkBarCode(code, false, true);
        }
        for (Basket basket : order.getBaskets()) {
            addSublayoutBasketToWrapper(basket, order.isRound());
        }

        // Each picked product adds its seal row if sealed. If its seal was ignored, its code is
        // added as a loose row unless the order already listed it.
        for (Product p : productList) {
            if (p.isPicked(true)) {
                if (p.isSealed()) {
                    addSeal(p.getSeal());
                }
                if (p.isSealIgnored()) {
                    if (!detachedProducts.contains(p.getCode())) {
                        checkBarCode(p.getCode(), false, true);
                    }
                }
            }
        }
        enableFinish();
    }

    private void retrievePackageInfo() {
        packageList = DataHolder.getInstance().getPackageList();
        if (adapter != null) {
            adapter.setPackageList(packageList);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private int countPickedProducts() {
        int picked = 0;
        for (Product prod : productList) {
            if (prod.isPicked(true)) {
                picked++;
            }
        }
        return picked;
    }

    private void addSublayoutBasketToWrapper(Basket basket, boolean isRound) {
        // Rows rebuilt from the order are always numbered. A basket code gets the round color and
        // no delete icon when the order is a round, and a product code becomes a loose row. A code
        // that is neither still gets a row but enters no list.
        basketCount++;
        String basketCode = basket.getCode();
        SublayoutBasket measure = new SublayoutBasket(getApplicationContext());
        measure.setListener(this);
        measure.setNumberPosition(basketCount);
        measure.setBasketCode(basketCode);
        measure.setOrderId(order.getId());
        measure.setProductsPickedCount(basket.getPickedProducts());
        measure.setTotalProductsCount(basket.getTotalProducts());

        boolean isProduct = (Boolean) client.call("isProduct", basketCode);
        boolean isBasket = (Boolean) client.call("isBasket", basketCode);
        if (isBasket) {
            if (isRound) {
                measure.hideDeleteIcon();
                measure.setTypeColor(R.color.round);
            } else {
                measure.setTypeColor(R.color.basket_1);
            }
            scannedBaskets.add(basketCode);
        } else if (isProduct) {
            detachedProducts.add(basketCode);
            measure.setIsLooseProduct();
            measure.setColorType(R.color.productCode);
        }

        basketWrapper.addView(measure);
    }

    @Override
    protected void hideLoading() {
        // The loader is toggled on the UI thread, so these overrides can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupTimer() {
        t = new Timer();
        // The timer ticks every second after a one-second delay, so about 90 seconds on screen
        // gives 90. The increment is posted to the UI thread, so only the main thread writes
        // timeCounter.
        t.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                timeCounter++;
                            }
                        });
                    }
                },
                1000, 1000);
    }

    private void stopTimer() {
        // Both finishPicking and onDestroy call this; a second Timer.cancel has no effect.
        if (t != null) {
            t.cancel();
        }
    }

    /**
     * Restores the lists and printer params saved before recreate, including those of orders
     * already finished in a round, and takes back the basket camera that the fragment manager
     * restored.
     */
    private void retrieveSavedData(Bundle savedInstanceState) {
        packageList = (ArrayList<Package>) savedInstanceState.getSerializable(PACKAGE_LIST_KEY);
        scannedBaskets = savedInstanceState.getStringArrayList(SCANNED_BASKETS_KEY);
        detachedProducts = savedInstanceState.getStringArrayList(DETACHED_PRODUCTS_KEY);
        seals = savedInstanceState.getStringArrayList(SEALS_KEY);
        printerParamsMap = (HashMap<Long, ArrayList<PrinterParams>>) savedInstanceState.getSerializable(ZEBRA_PRINTER_LISTS_MAP_KEY);
        // Fragments come back on their own after recreate. The field must point at the restored
        // camera again, or back press and scans would not find it.
        Fragment camera = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (camera instanceof NewBasketPickingCameraFragment)
            newBasketPickingCameraFragment = (NewBasketPickingCameraFragment) camera;
    }

    @Override
    public void openProductList() {
        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.productListWrapper);
        // Toggles the product list: it closes when shown, and otherwise reloads the products
        // before fading in over 300 ms.
        if (wrapper.getVisibility() == View.VISIBLE) {
            closeProductList(null);
        } else {
            productListAdapter.updateProducts(productList);
            Utils.fadeIn(findViewById(R.id.productListWrapper), 300);
        }
    }

    private void addNewPrinterParams() {
        // Nothing is built when the client cannot print, when there is no package adapter, or when
        // the client returns no params.
        if (clientCanPrint && adapter != null) {
            ArrayList<PrinterParams> printerParamsList = new ArrayList<>();
            PrinterParams printerParams = (PrinterParams) client.call("getPrinterParams");
            if (printerParams == null) {
                return;
            }

            int totalPackagesCount = 0;
            HashMap<String, Integer> valuesCountMap = new HashMap<>();
            // Quantities of the selected packages are summed, so quantities 2 and 3 give
            // totalPackagesCount 5.
            for (Package pkg : adapter.getSelectedPackageList()) {
                valuesCountMap.put(pkg.getName(), pkg.getQty());
                totalPackagesCount += pkg.getQty();
            }

            final PrinterParams.Data printerData = new PrinterParams.Data();
            printerData.setOrder(order);
            printerData.setOrdersIds(ordersIds);
            printerData.setOrderIdPosition(orderIdPosition);
            printerData.setTotalPackagesCount(totalPackagesCount);
            printerData.setPackageOrderIndex(1);
            // With per-type requests there is one params entry per package name, carrying that
            // name, its count and a running start index. Otherwise a single entry carries the
            // whole total.
            if (isSendPrintRequestPerPackageTypeEnabled) {
                for (Map.Entry<String, Integer> entry : valuesCountMap.entrySet()) {
                    printerData.setPackageName(entry.getKey());
                    printerData.setPackageCount(entry.getValue());
                    if (printerParamsList.isEmpty()) {
                        printerParams.setPrinterData(printerData);
                        printerParamsList.add(printerParams);
                    } else {
                        // Each further package type gets its own print request, using a clone of the params.
                        PrinterParams shallowCopy = printerParams.generateClone();
                        shallowCopy.setPrinterData(printerData);
                        printerParamsList.add(shallowCopy);
                    }

                    printerData.setPackageOrderIndex(printerData.getPackageOrderIndex()
                            + printerData.getPackageCount());
                }
            } else {
                printerParams.setPackageCount(totalPackagesCount);
                printerParams.setPrinterData(printerData);
                printerParamsList.add(printerParams);
            }
            // Entries are keyed by the current order id, so building again for the same order, as
            // onPrinterConfirmed does, replaces the list instead of adding one.
            printerParamsMap.put(order.isRound() ? ordersIds.get(orderIdPosition) : order.getId(),
                    printerParamsList);
        }
    }

    private void openBasketCamera() {
        // The camera replaces whatever fragment is in fragmentContainer, using the key kept in
        // DataHolder.
        newBasketPickingCameraFragment = NewBasketPickingCameraFragment.getInstance(
                this, DataHolder.getInstance().getScanditKey());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                newBasketPickingCameraFragment).commit();
    }

    @Override
    public void setProductListView() {
        super.setProductListView();
        // The approve button in the product list shows only for self-audited orders, and it
        // triggers the same approval as the main approve button.
        findViewById(R.id.aproveAuditProductList).setVisibility(order.hasSelfAudit()
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.aproveAuditProductList).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        aproveAudit();
                    }
                });
    }

    @Override
    public void onLowBattery(boolean warning) {
    }

    @Override
    public void onBatteryButtonClicked(boolean dismiss, Callback callback) {
        // Change-PDA finishes the picking; "understood" only closes the overlay.
        if (!dismiss) {
            finishPicking(false, callback);
        }
    }

    /**
     * Tags the package with the current order's id before the editor opens. The edited package
     * returns through onActivityResult with request code 1.
     */
    @Override
    public void onPackageClicked(Package pkg) {
        Intent i = new Intent(getApplicationContext(), PackageActivity.class);
        pkg.setOrderId(ordersIds.get(orderIdPosition));
        i.putExtra("package_key", pkg);
        startActivityForResult(i, 1);
    }

    @Override
    public void removeBasket(SublayoutBasket view) {
        // For a basket, every location entered for that code is dropped, but only the first
        // matching list entry is removed. Finish is then re-evaluated, because removing the last
        // row can disable it.
        String basket = (String) view.getTag();
        boolean isBasket = (Boolean) client.call("isBasket", basket);

        basketWrapper.removeView(view);
        ArrayList<String> list = isBasket ? scannedBaskets : detachedProducts;
        if(isBasket) {
            List<BasketLocation> listRemove = new ArrayList<>();
            for (BasketLocation basketLocation : basketLocationsList) {
                if (basketLocation.code.equals(basket)) {
                    listRemove.add(basketLocation);
                }
            }
            basketLocationsList.removeAll(listRemove);
        }

        for (int i = 0; i < list.size(); i++) {
            if ((list.get(i)).equals(basket)) {
                list.remove(i);
                break;
            }
        }

        enableFinish();
        Log.d(Utils.LOG, "Size: " + scannedBaskets.size());
        Log.d(Utils.LOG, "Size: " + detachedProducts.size());
    }

    @Override
    public void onPrinterConfirmed(String selected) {
        // Params for the current order are refreshed first. Then every list in the map is printed,
        // which for a round includes the orders saved before each recreate.
        addNewPrinterParams();

        ArrayList<PrinterParams> printerParamsList = new ArrayList<>();
        for (ArrayList<PrinterParams> collection : printerParamsMap.values()) {
            printerParamsList.addAll(collection);
        }

        for (final PrinterParams printerParams : printerParamsList) {
            printerParams.setPrinter(selected);
            // The progress layout blocks back press while jobs run, and each response or failure
            // hides it again.
            progressLayout.setVisibility(View.VISIBLE);
            PrinterService.getInstance().doPrintJob(client, printerParams, new ApiCallback<PrinterResponse>() {
                @Override
                public void onResponse(PrinterResponse response) {
                    // BigPrinterParams answers are shown as a toast. A JSON body with success true
                    // shows its payload, and any other body shows the print-error text with its
                    // error or its raw body. Other printers show an error dialog only when the
                    // response was not successful.
                    if (printerParams instanceof BigPrinterParams) {
                        String message;
                        try {
                            JSONObject responseJson = new JSONObject(response.getBody());

                            if (responseJson.optBoolean("success")) {
                               message = responseJson.optString("payload");
                            } else {
                               message = getString(R.string.print_error_toast, responseJson.optString("error"));
                            }
                        } catch (JSONException e) {
                            message = getString(R.string.print_error_toast, response.getBody());
                        }

                        Toast.makeText(Picked.this, message, Toast.LENGTH_LONG).show();
                    } else if (!response.isSuccessful()) {
                        PrintErrorDialog.generatePrinterDialog(Picked.this, response.getUrl(),
                                printerParams, response.getBody());
                    }
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(PrinterResponse response) {
                    if (printerParams instanceof BigPrinterParams) {
                        Toast.makeText(Picked.this, getString(R.string.print_error_toast, response.getBody()), Toast.LENGTH_LONG).show();
                    } else {
                        PrintErrorDialog.generatePrinterDialog(Picked.this, response.getUrl(), printerParams, response.getBody());
                    }
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
    }

    /**
     * This screen only reacts to basket scans; the product scan callbacks do nothing here.
     */
    @Override
    public void onSingleCodeScanned(String code) {
    }

    @Override
    public void onSubstituteCodeScanned(String code) {
    }

    @Override
    public void onFreePickingCodeScanned(String code) {
    }

    @Override
    public void onBasketCodeScanned(final String code) {
        // Scans are ignored unless picked-basket scanning is enabled.
        if (pickedBasketScanEnabled) {
            playScanningTone();
            // The check mark fades in over 100 ms, then starts fading out. The scanned code is
            // routed and the camera removed when the fade-out starts, and the mark is hidden when
            // it ends.
            final ImageView scanCheck = (ImageView) findViewById(R.id.picking_check);
            final AlphaAnimation fadeOutAnim = new AlphaAnimation(1, 0);
            fadeOutAnim.setDuration(100); //You can manage the time of the blink with this parameter
            fadeOutAnim.setStartOffset(600);
            fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                    // An existing location dialog is shown again and receives the code. Otherwise
                    // the code goes through checkBarcode exactly like a hardware scan.
                    if (basketLocationInputDialog != null) {
                        basketLocationInputDialog.show();
                        basketLocationInputDialog.setCodeFromCamera(code);
                    } else {
                        checkBarcode(code);
                    }

                    getSupportFragmentManager().beginTransaction().
                            remove(newBasketPickingCameraFragment).commit();
                    newBasketPickingCameraFragment = null;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    scanCheck.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1);
            fadeInAnim.setDuration(100);
            fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    scanCheck.startAnimation(fadeOutAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            scanCheck.setVisibility(View.VISIBLE);
            scanCheck.startAnimation(fadeInAnim);
        }
    }

    @Override
    public void onBasketLocationEntered(BasketLocation basketLocation, boolean hideDelete, boolean updatePos) {
        // The dialog returns the flags captured when it was opened, and the code is always added
        // as a basket.
        basketLocationsList.add(basketLocation);
        addCode(basketLocation.code, hideDelete, updatePos, true);
        enableFinish();
    }

    @Override
    public void onCameraButtonClicked() {
        openBasketCamera();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Clearing the field lets later scans take the normal checkBarCode path.
        basketLocationInputDialog = null;
    }

    /**
     * The picking-info checklist controls the finish button while it is open.
     */
    @Override
    public void onAllItemsChecked() {
        finish.setEnabled(true);
    }

    @Override
    public void onItemUnchecked() {
        finish.setEnabled(false);
    }

    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        // Only the completion broadcast for the stored download id is handled. A successful
        // download with a local URI is opened in a viewer. A file URI is first turned into a
        // content URI through FileProvider, so the viewer can be granted read access. Any other
        // outcome shows an error toast. Resetting the id afterwards makes any later broadcast for
        // the same download be ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId != Picked.this.downloadId) {
                    return;
                }

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(Picked.this.downloadId);
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Cursor cursor = manager.query(query);

                boolean isDownloadSuccessful = false;
                if (cursor.moveToFirst()) {
                    int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    int mediaTypeColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                    int status = cursor.getInt(statusIndex);
                    if (DownloadManager.STATUS_SUCCESSFUL == status && uriIndex > -1) {
                        isDownloadSuccessful = true;
                        Uri uri = Uri.parse(cursor.getString(uriIndex));
                        if ("file".equals(uri.getScheme())) {
                            File downloadedFile = new File(uri.getPath());
                            uri = FileProvider.getUriForFile(Picked.this,
                                    "com.dalnetia.janis.pickingbeta.provider", downloadedFile);
                        }
                        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                        openFileIntent.setDataAndType(uri, cursor.getString(mediaTypeColumnIndex));
                        openFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(openFileIntent);
                    }
                }
                cursor.close();

                if (!isDownloadSuccessful) {
                    Toast.makeText(Picked.this, R.string.open_shipping_label_file_error,
                            Toast.LENGTH_SHORT).show();
                }

                Picked.this.downloadId = -1;
            }
        }
    };

    private void showOverlay(Fragment fragment, String tag) {
        // Overlays go on the back stack, so back press or popBackStack removes them.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentOverlay, fragment, tag)
                .addToBackStack(null).commit();
    }

    private void closeOverlay() {
        // Every OverlayFragment is removed, whichever alert it belongs to.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof OverlayFragment) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    private void showLogoutAfterPickingAlert() {
        // The two buttons choose between logout and going back to the order list. Cancel leads to
        // overlayOnCancel, which fetches the next order.
        OverlayFragment overlayFragment = OverlayFragment.newInstance(getResources().getString(R.string.notice),
                getResources().getString(R.string.logoutAfterPickingText), null,
                "icn_alert", getResources().getString(R.string.logoutAfterPicking),
                getResources().getString(R.string.backToOrderListAfterPicking), OverlayFragment.OVERLAY_LOGOUT_AFTER_PICKING);

        showOverlay(overlayFragment, "overlayLogoutAfterPicking");
    }

    private void showBackButtonPickingAlert() {
        OverlayFragment overlayFragment = OverlayFragment.newInstance(getResources().getString(R.string.notice),
                getResources().getString(R.string.backButtonPickingSubtitle), null,
                "icn_alert", getResources().getString(R.string.confirm),
                getResources().getString(R.string.cancel), OverlayFragment.OVERLAY_BACK_BUTTON_PICKING);

        showOverlay(overlayFragment, "overlayBackButtonPicking");
    }

    private void showFinishPickingAlert() {
        // The question ends with the order's sequence id, and the choice is answered in
        // overlayOnConfirm.
        String message = getResources().getString(R.string.finishPickingSubtitle) + " " +
                order.getVtexId() + "?";
        OverlayFragment overlayFragment = OverlayFragment.newInstance(getResources().
                        getString(R.string.notice), message,
                getResources().getString(R.string.finishPickingText),
                "icn_alert", getResources().getString(R.string.confirm),
                getResources().getString(R.string.cancel), OverlayFragment.OVERLAY_FINISH_PICKING);

        showOverlay(overlayFragment, "overlayFinishPicking");
    }

    @Override
    public void overlayOnBack(int overlay) {

    }

    @Override
    public void overlayOnClose(int overlay, boolean back) {
        // A close that came from back press has already popped the stack, so only other closes pop
        // it here.
        if (!back) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void overlayOnFAB(int overlay) {

    }

    @Override
    public void overlayOnOpen(int overlay) {

    }

    @Override
    public void overlayOnConfirm(int overlay) {
        // The overlay is removed before acting. The back confirmation calls super.onBackPressed
        // directly, because this class's own onBackPressed would show the blocking alert again.
        closeOverlay();

        // 16: back button alert, 18: finish picking alert, 22: logout after picking alert
        if (overlay == OverlayFragment.OVERLAY_BACK_BUTTON_PICKING) {
            super.onBackPressed();
        }
        if (overlay == OverlayFragment.OVERLAY_FINISH_PICKING) {
            finishPicking(pendingBasket, null);
        }
        if (overlay == OverlayFragment.OVERLAY_LOGOUT_AFTER_PICKING) {
            logout();
        }
    }

    @Override
    public void overlayOnCancel(int overlay) {
        closeOverlay();

        // Declining logout after picking moves on to the next order.
        if (overlay == OverlayFragment.OVERLAY_LOGOUT_AFTER_PICKING) {
            obtainNextOrder();
        }
    }

    @Override
    public void overlayOnMid(int overlay) {

    }

    @Override
    protected boolean usesScanner() {
        return true;
    }
}

/*
 * Shows one pending order's details and lets the picker print it or contact its customer. The
 * order arrives as JSON in the fragment arguments and is decoded in onCreate, along with three
 * flags read from the active client that decide whether the print button shows, whether a printer
 * dialog comes first, and whether a phone tap calls the API or dials directly. The host activity
 * must implement Listener, checked in onAttach. The host receives onRequestStart before the
 * client-call and print requests and onRequestFinish from the callbacks of their results.
 */
package com.dalnetia.janis.picking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.models.BigPrinterParams;
import com.dalnetia.janis.picking.models.PendingOrder;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.models.PrinterResponse;
import com.dalnetia.janis.picking.printer.PrinterService;
import com.dalnetia.janis.picking.utils.DataHolder;
import com.dalnetia.janis.picking.utils.JanisApi;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.PrintErrorDialog;
import com.dalnetia.janis.picking.views.PrinterDialog;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingOrderResultsFragment extends Fragment implements PrinterDialog.Listener, ClientCallResultDialog.Listener {

    /**
     * Bundle key under which newInstance stores the order as JSON and onCreate reads it back.
     */
    private static final String PENDING_ORDER_TAG = "pending_order";

    private PendingOrder pendingOrder;
    private JanisApi janisApi;
    private Client client;

    /**
     * These three flags are read once in onCreate from the active client and stay fixed for the
     * fragment's lifetime.
     */
    private boolean canPrint;
    private boolean isPrinterSelectionEnabled;
    private boolean isExternalCallEnabled;

    /**
     * Implemented by the host so it can react when a client-call or print request begins and ends,
     * for example to show a busy state.
     */
    public interface Listener {
        void onRequestStart();
        void onRequestFinish();
    }

    private Listener listener;

    /**
     * The order is stored as a JSON string in the arguments Bundle rather than a field, because
     * the framework recreates fragments through the no-argument constructor and restores only
     * their arguments.
     */
    public static PendingOrderResultsFragment newInstance(PendingOrder pendingOrder) {
        PendingOrderResultsFragment fragment = new PendingOrderResultsFragment();

        Bundle args = new Bundle();
        args.putString(PENDING_ORDER_TAG, new Gson().toJson(pendingOrder));

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onRetryClientCall() {
        // noop
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here, before any request is made, guarantees that every later listener call has
        // a non-null target.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context + " must implement PendingOrdersDetails.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the fragment having been built through newInstance; otherwise getArguments()
        // has no order to decode.
        pendingOrder = new Gson().fromJson(getArguments().getString(PENDING_ORDER_TAG), PendingOrder.class);

        client = Utils.getActiveClient(getActivity());
        // client.call returns a plain Object, so each result is cast to the type the caller
        // expects; the URL and employee id together configure the API wrapper.
        String apiUrl = (String) client.call("getAPIUrl", new Object[] {});
        String employeeId = DataHolder.getInstance().getEmployeeId();
        janisApi = new JanisApi(getContext(), apiUrl, employeeId, Utils.getActiveClient(getContext()));

        canPrint = (Boolean) client.call("canPrint", new Object[] {});
        isPrinterSelectionEnabled = (Boolean) client.call("isPrinterSelectionEnabled");
        isExternalCallEnabled = (Boolean) client.call("isExternalCallEnabled");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pending_order_results_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView orderIdText = view.findViewById(R.id.pending_order_info_id);
        orderIdText.setText(getString(R.string.pending_order_title, pendingOrder.getSequenceId()));

        TextView orderShipping = view.findViewById(R.id.pending_order_info_shipping);
        orderShipping.setText(pendingOrder.getShipping());

        TextView totalPrice = view.findViewById(R.id.pending_order_info_total_price);
        totalPrice.setText(pendingOrder.getTotalFormattedPrice());

        TextView products = view.findViewById(R.id.pending_order_info_picked);
        products.setText(getString(R.string.resultsProducts, pendingOrder.getTotalPickedCount(), pendingOrder.getTotalItemsCount()));

        TextView customerName = view.findViewById(R.id.pending_order_info_client_name);
        customerName.setText(pendingOrder.getCustomerName());

        TextView customerPhone = view.findViewById(R.id.pending_oder_info_client_phone);
        customerPhone.setText(pendingOrder.getCustomerPhone());

        // Picked count as a whole percentage, truncated by the int cast: 3 picked of 8 items gives
        // 0.375 * 100 = 37.5, shown as 37.
        int progress = (int) (((float)pendingOrder.getTotalPickedCount() / (float)pendingOrder.getTotalItemsCount()) * 100);
        ProgressBar progressBar = view.findViewById(R.id.pending_order_info_progress);
        progressBar.setProgress(progress);

        // Without printing rights the whole print wrapper is removed, so no click listener is
        // needed for it.
        if (canPrint){
            view.findViewById(R.id.pending_order_info_print).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The print flow needs a live activity for its dialogs and toasts, so taps
                    // after detachment are ignored.
                    if (getActivity() != null)
                        onPrintButtonClicked();
                }
            });
        } else{
            view.findViewById(R.id.pending_order_info_print_wrapper).setVisibility(View.GONE);
        }

        view.findViewById(R.id.pending_oder_info_client_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCustomerPhonePressed();
            }
        });
    }

    /**
     * With printer selection enabled, the dialog calls back onPrinterConfirmed with the chosen
     * printer; otherwise printing starts at once with a null printer.
     */
    private void onPrintButtonClicked() {
        if (isPrinterSelectionEnabled) {
            PrinterDialog dialog = new PrinterDialog(getActivity());
            dialog.setListener(this);
            dialog.show();
        }
        else {
            this.onPrinterConfirmed(null);
        }
    }

    /**
     * With external calls enabled the server is asked to place the call; otherwise the device
     * dialer is opened with the customer's phone number.
     */
    private void onCustomerPhonePressed() {
        if (isExternalCallEnabled) {
            this.sendClientCallRequest();
        } else {
            Utils.startPhoneCallIntent(getActivity(), pendingOrder.getCustomerPhone());
        }
    }

    /**
     * Both callback paths end in onEnd, so the host gets onRequestFinish after the onRequestStart
     * here whether the request fails or returns.
     */
    private void sendClientCallRequest() {
        this.listener.onRequestStart();

        janisApi.sendClientCallRequest(pendingOrder.getId(), new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                e.printStackTrace();
                // A network failure is reported to the user the same way as an unsuccessful HTTP
                // status.
                showClientCallDialog(false);
                onEnd();
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @NonNull Response response) {
                boolean isSuccessful = true;

                // Any non-2xx status counts as a failed call request; the message is only logged.
                if(!response.isSuccessful()){
                    isSuccessful = false;
                    Log.d(Utils.LOG, "An error occurred when sending client call request: " + response.message());
                }

                // The response body is not read, so it is closed at once to release the
                // connection.
                response.close();

                showClientCallDialog(isSuccessful);

                onEnd();
            }

            private void onEnd() {
                listener.onRequestFinish();
            }
        });
    }

    /**
     * The dialog shows success or failure, and this fragment is its listener for the retry
     * callback.
     */
    private void showClientCallDialog(boolean isSuccessful) {
        ClientCallResultDialog dialog = new ClientCallResultDialog();
        dialog.isSuccessful(isSuccessful);
        dialog.setListener(this);
        dialog.show(getParentFragmentManager(), ClientCallResultDialog.TAG);
    }

    @Override
    public void onPrinterConfirmed(String printer) {
        // Print settings come from the client; the job is for one package, the printer may be null
        // when no selection dialog was used, and the order is attached as the print data.
        PrinterParams printerParams = (PrinterParams)client.call("getPrinterParams", new Object[]{});
        printerParams.setPackageCount(1);
        printerParams.setPrinter(printer);
        PrinterParams.Data data = new PrinterParams.Data();
        data.setOrder(pendingOrder);
        data.setOrderIdPosition(-1);
        printerParams.setPrinterData(data);

        this.listener.onRequestStart();

        PrinterService.getInstance().doPrintJob(client, printerParams, new ApiCallback<PrinterResponse>() {
            @Override
            public void onResponse(PrinterResponse response) {
                // Large-printer responses carry a JSON body: {"success":true,"payload":"Done"}
                // shows "Done", a false success shows the error field in the print-error text, and
                // a body that is not JSON is shown whole in that text.
                if(printerParams instanceof BigPrinterParams){
                    String answer = "";
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        if (json.optBoolean("success"))
                            answer = json.optString("payload");
                        else
                            answer = getString(R.string.print_error_toast,json.optString("error"));
                    }catch (JSONException jsonex){
                        answer = getString(R.string.print_error_toast,response.getBody());
                    }
                    Toast.makeText(getActivity(), answer, Toast.LENGTH_LONG).show();
                }else{
                    // For other printers a successful response is silent; only a failed one opens
                    // the error dialog with the URL, parameters and body for the user.
                    if (!response.isSuccessful()) {
                        PrintErrorDialog.generatePrinterDialog(getActivity(), response.getUrl(), printerParams, response.getBody());
                    }
                }

                listener.onRequestFinish();
            }

            @Override
            public void onFailure(PrinterResponse response) {
                // The same split applies on failure: a toast for large printers, the error dialog
                // otherwise, then the host is told the request finished.
                if (printerParams instanceof BigPrinterParams){
                    Toast.makeText(getActivity(), getString(R.string.print_error_toast,response.getBody()), Toast.LENGTH_LONG).show();
                }else{
                    PrintErrorDialog.generatePrinterDialog(getActivity(), response.getUrl(), printerParams, response.getBody());
                }

                listener.onRequestFinish();
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }
}

/*
 * Shows the details of a failed print request: the request URL, the server response rendered as
 * HTML, and label data from one of three PrinterParams subtypes. Callers go through the static
 * generatePrinterDialog. It builds the dialog, whose private constructor inflates the layout and
 * looks up every view once. It then fills the views through setData and shows the dialog. setData
 * branches on the runtime type of the params to one overload. That overload makes its own field
 * group visible and writes the shared package-count and barcode lines plus its group's fields. The
 * other groups keep whatever visibility the layout gives them.
 */
package com.dalnetia.janis.picking.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.models.BigPrinterParams;
import com.dalnetia.janis.picking.models.ChedrauiPrinterParams;
import com.dalnetia.janis.picking.models.JackiePrinterParams;
import com.dalnetia.janis.picking.models.PrinterParams;

public class PrintErrorDialog extends Dialog{

    /**
     * Views shared by all printer types. The URL, printer and response are written by the generic
     * setData; the package-count and barcode lines are written by each type-specific overload.
     */
    private final TextView urlTextView;
    private final TextView etiqNumberTextView;
    private final TextView printerTextView;
    private final TextView codeBarTextView;
    private final TextView responseTextView;

    /**
     * Containers for the per-type field groups. setData makes exactly one of them visible for each
     * dialog.
     */
    private final View jackieFieldsWrapperView;
    private final View bigFieldsWrapperView;
    private final View chedrauiFieldsWrapperView;

    /**
     * Views filled only by the JackiePrinterParams overload.
     */
    private final TextView jackieRouteTextView;
    private final TextView jackieSectorTextView;
    private final TextView jackieClientNumberTextView;
    private final TextView jackieOfficeDateTextView;
    private final TextView jackieRoundNumberTextView;
    private final TextView jackieWindowTextView;
    private final TextView jackieWebsiteTextView;
    private final TextView jackieStoreNameTextView;
    private final TextView jackieBasketTextView;
    private final TextView jackieShippingAddressTextView;
    private final TextView jackieShippingNeighborhoodTextView;
    private final TextView jackieCarrierTextView;
    private final TextView jackiePackagesOrderTextView;
    private final TextView jackieTotalPackagesTextView;

    /**
     * Views filled only by the BigPrinterParams overload.
     */
    private final TextView bigOrderCodeTextView;
    private final TextView bigWarehouseIdTextView;
    private final TextView bigStoreNameTextView;
    private final TextView bigCarrierNameTextView;
    private final TextView bigDeliverDateTextView;
    private final TextView bigReceiverNameTextView;

    /**
     * Views filled only by the ChedrauiPrinterParams overload.
     */
    private final TextView chedrauiOrderCodeTextView;
    private final TextView chedrauiCarrierIdTextView;
    private final TextView chedrauiStoreTextView;
    private final TextView chedrauiStoreNameTextView;
    private final TextView chedrauiTotalItemsTextView;
    private final TextView chedrauiDeliveryModeTextView;
    private final TextView chedrauiShippingDateTextView;
    private final TextView chedrauiCustomerTextView;
    private final TextView chedrauiReceiverNameTextView;
    private final TextView chedrauiDeliveryAddressTextView;
    private final TextView chedrauiPaymentModeTextView;
    private final TextView chedrauiPaymentStatusTextView;
    private final TextView chedrauiItemsListTextView;

    /**
     * The only way to create this dialog, since the constructor is private. It builds, fills and
     * shows in one call. printerParams is dereferenced unconditionally in setData, so it must not
     * be null.
     */
    public static void generatePrinterDialog(Context context, String urlRequest, PrinterParams printerParams, String response){
        PrintErrorDialog dialog = new PrintErrorDialog(context);
        dialog.setData(urlRequest, printerParams, response);
        dialog.show();
    }

    /**
     * Private so that every instance is filled by setData before it is shown.
     */
    private PrintErrorDialog(Context context) {
        super(context);
        // The layout must be set before any findViewById below, or those lookups would find
        // nothing.
        setContentView(R.layout.print_error_dialog_layout);

        urlTextView = findViewById(R.id.error_dialog_url);
        etiqNumberTextView = findViewById(R.id.error_dialog_etiq_number);
        printerTextView = findViewById(R.id.error_dialog_printer);
        codeBarTextView = findViewById(R.id.error_dialog_codebar);
        responseTextView = findViewById(R.id.error_dialog_response);

        jackieFieldsWrapperView = findViewById(R.id.jackie_printer_fields_wrapper);
        bigFieldsWrapperView = findViewById(R.id.big_printer_fields_wrapper);
        chedrauiFieldsWrapperView = findViewById(R.id.chedraui_printer_fields_wrapper);

        jackieRouteTextView = findViewById(R.id.error_dialog_jackie_route);
        jackieSectorTextView = findViewById(R.id.error_dialog_jackie_sector);
        jackieClientNumberTextView = findViewById(R.id.error_dialog_jackie_client_number);
        jackieOfficeDateTextView = findViewById(R.id.error_dialog_jackie_office_date);
        jackieRoundNumberTextView = findViewById(R.id.error_dialog_jackie_round);
        jackieWindowTextView = findViewById(R.id.error_dialog_jackie_delivery_window);
        jackieWebsiteTextView = findViewById(R.id.error_dialog_jackie_website);
        jackieStoreNameTextView = findViewById(R.id.error_dialog_jackie_store_name);
        jackieBasketTextView = findViewById(R.id.error_dialog_jackie_basket);
        jackieShippingAddressTextView = findViewById(R.id.error_dialog_jackie_shipping_address);
        jackieShippingNeighborhoodTextView = findViewById(R.id.error_dialog_jackie_shipping_neighborhood);
        jackieCarrierTextView = findViewById(R.id.error_dialog_jackie_carrier_name);
        jackiePackagesOrderTextView = findViewById(R.id.error_dialog_jackie_packages_order);
        jackieTotalPackagesTextView = findViewById(R.id.error_dialog_jackie_total_packages);

        bigOrderCodeTextView = findViewById(R.id.error_dialog_big_order_code);
        bigWarehouseIdTextView = findViewById(R.id.error_dialog_big_warehouse_id);
        bigStoreNameTextView = findViewById(R.id.error_dialog_big_store_name);
        bigCarrierNameTextView = findViewById(R.id.error_dialog_big_carrier_name);
        bigDeliverDateTextView = findViewById(R.id.error_dialog_big_deliver_date);
        bigReceiverNameTextView = findViewById(R.id.error_dialog_big_receiver_name);

        chedrauiOrderCodeTextView = findViewById(R.id.error_dialog_chedraui_order_code);
        chedrauiCarrierIdTextView = findViewById(R.id.error_dialog_chedraui_carrier_id);
        chedrauiStoreTextView = findViewById(R.id.error_dialog_chedraui_store);
        chedrauiStoreNameTextView = findViewById(R.id.error_dialog_chedraui_store_name);
        chedrauiTotalItemsTextView = findViewById(R.id.error_dialog_chedraui_total_items);
        chedrauiDeliveryModeTextView = findViewById(R.id.error_dialog_chedraui_delivery_mode);
        chedrauiShippingDateTextView = findViewById(R.id.error_dialog_chedraui_shipping_date);
        chedrauiCustomerTextView = findViewById(R.id.error_dialog_chedraui_customer);
        chedrauiReceiverNameTextView = findViewById(R.id.error_dialog_chedraui_receiver_name);
        chedrauiDeliveryAddressTextView = findViewById(R.id.error_dialog_chedraui_delivery_address);
        chedrauiPaymentModeTextView = findViewById(R.id.error_dialog_chedraui_payment_mode);
        chedrauiPaymentStatusTextView = findViewById(R.id.error_dialog_chedraui_payment_status);
        chedrauiItemsListTextView = findViewById(R.id.error_dialog_chedraui_items);

        // The OK button only closes the dialog; nothing is reported back to the caller.
        findViewById(R.id.error_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Shared lines are written first, then the type-specific overload, then the response. The
     * Chedraui overload therefore replaces the printer line written here.
     */
    private void setData(String urlRequest, PrinterParams printerParams, String response){
        urlTextView.setText(urlRequest);
        // Generic printer line. It is kept for Jackie and Big params, but the Chedraui overload
        // overwrites it with its own format.
        printerTextView.setText(getContext().getString(R.string.print_error_dialog_printer, printerParams.getPrinter()));

        // Jackie is tested before Big. Anything matching neither is cast to ChedrauiPrinterParams,
        // so any other PrinterParams subtype throws ClassCastException here.
        if(printerParams instanceof JackiePrinterParams){
            setData((JackiePrinterParams) printerParams);
        } else if (printerParams instanceof BigPrinterParams){
            setData((BigPrinterParams) printerParams);
        } else {
            setData((ChedrauiPrinterParams) printerParams);
        }

        // The response is parsed as HTML, so markup in the server reply is rendered as formatted
        // text rather than shown as raw tags.
        responseTextView.setText(Html.fromHtml(response));
    }

    private void setData(BigPrinterParams printerParams) {
        // Only the Big group is revealed; the Jackie and Chedraui wrappers are left as the layout
        // defines them.
        bigFieldsWrapperView.setVisibility(View.VISIBLE);

        // For Big labels, the shared package-count line shows getPackageCount and the barcode line
        // shows getOrderNumber, each through a Big-specific format string.
        etiqNumberTextView.setText(getContext().getString(R.string.print_error_dialog_big_package_count, printerParams.getPackageCount()));

        codeBarTextView.setText(getContext().getString(R.string.print_error_dialog_big_order_number, printerParams.getOrderNumber()));

        // Each value is inserted into its own format resource, so the label text around it comes
        // from resources and not from this code.
        bigOrderCodeTextView.setText(getContext().getString(R.string.print_error_dialog_big_order_code, printerParams.getOrderCode()));
        bigWarehouseIdTextView.setText(getContext().getString(R.string.print_error_dialog_big_warehouse_id, printerParams.getWarehouseId()));
        bigStoreNameTextView.setText(getContext().getString(R.string.print_error_dialog_big_store_name, printerParams.getStoreName()));
        bigCarrierNameTextView.setText(getContext().getString(R.string.print_error_dialog_big_carrier_name, printerParams.getCarrierName()));
        bigDeliverDateTextView.setText(getContext().getString(R.string.print_error_dialog_big_deliver_date, printerParams.getShippingDate()));
        bigReceiverNameTextView.setText(getContext().getString(R.string.print_error_dialog_big_receiver_name, printerParams.getReceiver()));
    }

    private void setData(JackiePrinterParams printerParams) {
        // Only the Jackie group is revealed here.
        jackieFieldsWrapperView.setVisibility(View.VISIBLE);

        // Jackie fills the same two shared lines as the other types, barcode from getOrderNumber
        // and package count from getPackageCount, using Jackie-specific format strings.
        codeBarTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_bar, printerParams.getOrderNumber()));
        etiqNumberTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_etiq, printerParams.getPackageCount()));

        jackieRouteTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_route, printerParams.getRoute()));
        jackieSectorTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_sector, printerParams.getSector()));
        jackieClientNumberTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_client, printerParams.getClientName()));
        jackieOfficeDateTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_date, printerParams.getOfficeDate()));
        jackieRoundNumberTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_round, printerParams.getRoundNumber()));
        jackieWindowTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_window, printerParams.getDeliveryWindow()));
        jackieWebsiteTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_website, printerParams.getWebsiteName()));
        jackieStoreNameTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_store_name, printerParams.getStoreName()));
        jackieBasketTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_basket, printerParams.getBasketNumber()));
        jackieShippingAddressTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_shipping_address, printerParams.getShippingAddress()));
        jackieShippingNeighborhoodTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_shipping_neighborhood, printerParams.getShippingNeighborhood()));
        jackieCarrierTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_carrier_name, printerParams.getCarrierName()));
        // Packages-order and total-packages come from separate getters, so the label can show a
        // position alongside the overall count.
        jackiePackagesOrderTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_packages_order, printerParams.getPackagesOrder()));
        jackieTotalPackagesTextView.setText(getContext().getString(R.string.print_error_dialog_jackie_total_packages, printerParams.getTotalPackagesCount()));
    }

    private void setData(ChedrauiPrinterParams printerParams) {
        // Only the Chedraui group is revealed here.
        chedrauiFieldsWrapperView.setVisibility(View.VISIBLE);

        // The shared package-count and barcode lines are filled from getPackageCount and
        // getOrderNumber with Chedraui-specific formats.
        etiqNumberTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_package_count, printerParams.getPackageCount()));

        codeBarTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_order_number, printerParams.getOrderNumber()));

        // Replaces the printer text already written by the generic setData, so Chedraui dialogs
        // show the Chedraui printer format instead.
        printerTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_printer, printerParams.getPrinter()));
        chedrauiOrderCodeTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_order_code, printerParams.getOrderCode()));
        chedrauiCarrierIdTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_carrier_id, printerParams.getCarrierId()));
        chedrauiStoreTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_store, printerParams.getStore()));
        chedrauiStoreNameTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_store_name, printerParams.getStoreName()));
        // The total-items view is filled from getItems.
        chedrauiTotalItemsTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_total_items, printerParams.getItems()));
        chedrauiDeliveryModeTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_delivery_mode, printerParams.getDeliveryMode()));
        chedrauiShippingDateTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_shipping_date, printerParams.getShippingDate()));
        chedrauiCustomerTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_customer_name, printerParams.getCustomerName()));
        chedrauiReceiverNameTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_receiver_name, printerParams.getReceiverName()));
        chedrauiDeliveryAddressTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_delivery_address, printerParams.getDeliveryAddress()));
        chedrauiPaymentModeTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_payment_mode, printerParams.getPaymentMode()));
        chedrauiPaymentStatusTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_payment_status, printerParams.getPaymentStatus()));
        // The items view shows the reference ids as a single string produced by
        // getItemsRefIdsAsString.
        chedrauiItemsListTextView.setText(getContext().getString(R.string.print_error_dialog_chedraui_items, printerParams.getItemsRefIdsAsString()));
    }
}

/*
 * Sends a print job to the print server and reports the outcome as a PrinterResponse through an
 * ApiCallback. doPrintJob picks one of three request builders from the runtime type of the
 * parameters, and each builder goes through the cached PrinterApi service. The call is then
 * enqueued asynchronously. Both server answers and transport failures become a PrinterResponse
 * carrying a success flag, the full request URL and a text body.
 */
package com.dalnetia.janis.picking.printer;

import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.models.BigPrinterBodyParams;
import com.dalnetia.janis.picking.models.BigPrinterParams;
import com.dalnetia.janis.picking.models.ChedrauiPrinterBodyParams;
import com.dalnetia.janis.picking.models.ChedrauiPrinterParams;
import com.dalnetia.janis.picking.models.JackiePrinterParams;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.models.PrinterResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrinterService {

    private static PrinterService instance;

    private PrinterService() { }

    /**
     * Lazy singleton; the object keeps no per-job state.
     */
    public static PrinterService getInstance() {
        if (instance == null) instance = new PrinterService();
        return instance;
    }

    public void doPrintJob(
            Client client,
            final PrinterParams printerParams,
            final ApiCallback<PrinterResponse> callback
    ) {

        String printServerKey = (String) client.call("getPrintServerApiKey");

        Call<ResponseBody> call;

        if (printerParams instanceof BigPrinterParams) {
            call = getBigCall(printServerKey, (BigPrinterParams) printerParams);
        } else if(printerParams instanceof JackiePrinterParams) {
            call = getJackieCall((JackiePrinterParams) printerParams);
        } else {
            // Params that are neither BigPrinterParams nor JackiePrinterParams are cast to
            // ChedrauiPrinterParams, so any other subtype throws a ClassCastException here.
            call = getChedrauiCall(printServerKey, (ChedrauiPrinterParams) printerParams);
        }

        // enqueue returns at once. Retrofit later calls exactly one of the two methods below, on
        // Android by default on the main thread.
        call.enqueue(
                new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // A job counts as successful for a 2xx status, or when no error body
                        // exists. The URL includes any query string, so a Jackie job reports every
                        // field it sent.
                        PrinterResponse printerResponse = new PrinterResponse(
                                response.isSuccessful() || response.errorBody() == null,
                                call.request().url().toString()
                        );

                        try {
                            if (printerResponse.isSuccessful()) {
                                printerResponse.setBody(response.body().string());
                            } else {
                                // For a non-2xx answer the error body text is used, falling back
                                // to the response's own toString summary when that text is empty.
                                String responseError = response.errorBody().string();
                                printerResponse.setBody(responseError.isEmpty() ? response.toString() : responseError);
                            }
                        } catch (IOException e) {
                            printerResponse.setBody(e.toString());
                        }

                        callback.onResponse(printerResponse);

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Reached when no usable HTTP answer exists, for example on a network
                        // error. Success is false and the body is the throwable's text.
                        PrinterResponse printerResponse = new PrinterResponse(false, call.request().url().toString());
                        printerResponse.setBody(t.toString());
                        callback.onFailure(printerResponse);
                    }
                }
        );
    }

    private Call<ResponseBody> getBigCall(String printServerKey, BigPrinterParams printerParams) {
        BigPrinterBodyParams bigPrinterBodyParams = new BigPrinterBodyParams(printerParams);
        return PrinterApi.getInstance().printWithBody(bigPrinterBodyParams, printServerKey);
    }

    private Call<ResponseBody> getJackieCall(JackiePrinterParams printerParams) {
        // No key is sent here. The package count is turned into text, so 3 becomes N_Etiq=3, while
        // the total stays an int.
        return PrinterApi.getInstance().printWithQueryParams(
                String.valueOf(printerParams.getPackageCount()),
                printerParams.getPrinter(),
                printerParams.getOrderNumber(),
                printerParams.getRoute(),
                printerParams.getSector(),
                printerParams.getClientName(),
                printerParams.getOfficeDate(),
                printerParams.getRoundNumber(),
                printerParams.getCarrierName(),
                printerParams.getPackagesOrder(),
                printerParams.getTotalPackagesCount()
        );
    }

    private Call<ResponseBody> getChedrauiCall(String printerServerKey, ChedrauiPrinterParams printerParams) {
        ChedrauiPrinterBodyParams chedrauiPrinterBodyParams = new ChedrauiPrinterBodyParams(printerParams);
        return PrinterApi.getInstance().printWithBody(chedrauiPrinterBodyParams, printerServerKey);
    }

}

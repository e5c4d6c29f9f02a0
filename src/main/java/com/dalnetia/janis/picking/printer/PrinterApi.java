/*
 * Lazily builds one Retrofit client for the print server and caches the generated
 * PrinterApiService in a static field. The base URL comes from the active client's getPrinterUrl
 * call. Requests use Gson for bodies and the OkHttpClient supplied by OkHttpFactory.
 */
package com.dalnetia.janis.picking.printer;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.utils.OkHttpFactory;
import com.dalnetia.janis.picking.utils.Utils;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PrinterApi {

    private static PrinterApiService printerApiService;

    public static PrinterApiService getInstance() {

        // The URL is read only on the first call, so a later change to it is not picked up while
        // the cached service lives.
        if (printerApiService == null) {

            String url = (String) Utils.getActiveClient(JanisPickingApp.get().getApplicationContext()).call("getPrinterUrl");

            printerApiService = buildApiService(url).create(PrinterApiService.class);

        }

        return printerApiService;

    }

    private static Retrofit buildApiService(String baseUrl) {

        // Retrofit's baseUrl throws if the URL's path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .client(OkHttpFactory.getInstance().getOkHttpClient(JanisPickingApp.get().getApplicationContext()))
                .build();

    }

}

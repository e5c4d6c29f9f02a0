/*
 * Lazily builds and caches one Retrofit ApiService for the package. It uses Gson conversion and an
 * OkHttp client from OkHttpFactory, and its base URL is whatever BaseClient.hostUrl returns for
 * the emulator host address.
 */
package com.dalnetia.janis.picking.service;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.clients.BaseClient;
import com.dalnetia.janis.picking.utils.OkHttpFactory;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class ApiClient {

    private static ApiService apiService = null;

    static ApiService getApiService() {
        if (apiService == null) {
            // Host machine address as seen from the Android emulator
            apiService = buildApiService(BaseClient.hostUrl("http://10.0.2.2/"));
        }
        return apiService;
    }

    /**
     * Reads the application context through JanisPickingApp, so the app object must exist before
     * the first getApiService call.
     */
    private static ApiService buildApiService(String externalScannerUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .baseUrl(externalScannerUrl)
                .client(OkHttpFactory.getInstance().getOkHttpClient(JanisPickingApp.get().getApplicationContext()))
                .build();

        return retrofit.create(ApiService.class);
    }


}

package com.dalnetia.janis.picking.service;

import com.dalnetia.janis.picking.interfaces.ApiCallback;
import com.dalnetia.janis.picking.service.response.ScannedCodeResponse;
import com.dalnetia.janis.picking.service.response.ScannedWeightResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JanisService {

    private static JanisService instance;

    public static JanisService getInstance() {
        if (instance == null) {
            instance = new JanisService();
        }
        return instance;
    }

    private JanisService() {
    }

    /**
     * Checks if the external scanner service is up and running.
     * @param callback Runs callback.onResponse() with whether the response was successful,
     *                 or callback.onFailure() if the request failed
     */
    public void checkExternalScanner(final ApiCallback<Boolean> callback) {
        ApiClient.getApiService().checkExternalScanner().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                callback.onResponse(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Get last scanner code scanned by user.
     * @param callback Runs callback.onResponse(data) with data = the code last scanned by user
     *                 (null if the response was unsuccessful or empty),
     *                 or callback.onFailure() if the request failed
     */
    public void getLastScannedCode(final ApiCallback<String> callback) {
        ApiClient.getApiService().getLastScannedCode().enqueue(new Callback<ScannedCodeResponse>() {
            @Override
            public void onResponse(Call<ScannedCodeResponse> call, Response<ScannedCodeResponse> response) {
                callback.onResponse(response.isSuccessful() && response.body() != null ? response.body().code : null);
            }

            @Override
            public void onFailure(Call<ScannedCodeResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Get last scanned weight.
     * @param callback Runs callback.onResponse(data) with data = the last weight read
     *                 (null if the response was unsuccessful or empty),
     *                 or callback.onFailure() if the request failed
     */
    public void getLastScannedWeight(final ApiCallback<String> callback) {
        ApiClient.getApiService().getLastScannedWeight().enqueue(new Callback<ScannedWeightResponse>() {
            @Override
            public void onResponse(Call<ScannedWeightResponse> call, Response<ScannedWeightResponse> response) {
                callback.onResponse(response.isSuccessful() && response.body() != null ? response.body().weight : null);
            }

            @Override
            public void onFailure(Call<ScannedWeightResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }
}

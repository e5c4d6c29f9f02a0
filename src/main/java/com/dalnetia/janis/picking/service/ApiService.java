package com.dalnetia.janis.picking.service;

import com.dalnetia.janis.picking.service.response.ScannedCodeResponse;
import com.dalnetia.janis.picking.service.response.ScannedWeightResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The external scanner bridge. Paths are relative to the bridge URL that ApiClient builds with.
 */
interface ApiService {

    @GET("check")
    Call<ResponseBody> checkExternalScanner();

    @GET("lastScannedCode")
    Call<ScannedCodeResponse> getLastScannedCode();

    @GET("lastScannedWeight")
    Call<ScannedWeightResponse> getLastScannedWeight();
}

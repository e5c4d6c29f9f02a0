/*
 * Declares the three print-server requests that Retrofit turns into HTTP calls. Two are JSON POSTs
 * that differ by body type and by which header carries the key. The third is a GET that sends
 * every label field as a query parameter. Paths have no leading slash, so Retrofit resolves them
 * under the base URL's path.
 */
package com.dalnetia.janis.picking.printer;

import com.dalnetia.janis.picking.models.BigPrinterBodyParams;
import com.dalnetia.janis.picking.models.ChedrauiPrinterBodyParams;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PrinterApiService {

    @POST("bgd1/api-ecommerce/enviarEtiqueta")
    Call<ResponseBody> printWithBody(@Body BigPrinterBodyParams params, @Header("Authorization") String key);

    /**
     * This overload is picked at compile time by the body type, and here the key goes in a
     * janiskey header instead of Authorization.
     */
    @POST("janis/v1/print/order")
    Call<ResponseBody> printWithBody(@Body ChedrauiPrinterBodyParams params, @Header("janiskey") String key);

    /**
     * Retrofit leaves out a query parameter whose value is null. Total_Etiq is a primitive int, so
     * it is always sent.
     */
    @GET("imprimeV2018/Default2.aspx")
    Call<ResponseBody> printWithQueryParams(@Query("N_Etiq") String packageCount,
                                            @Query("Printer") String printer,
                                            @Query("cBar") String orderNumber,
                                            @Query("Ruta") String route,
                                            @Query("Sector") String sector,
                                            @Query("NomCli") String clientName,
                                            @Query("FDesp") String officeDate,
                                            @Query("Ronda") String roundNumber,
                                            @Query("CarrierName") String carrierName,
                                            @Query("Correlativo") String packagesOrder,
                                            @Query("Total_Etiq") int totalPackagesCount
    );

}

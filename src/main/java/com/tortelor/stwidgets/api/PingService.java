/*
 * Retrofit endpoint that POSTs a PingBody to the firebase ping path and returns the response body
 * as a String.
 */
package com.tortelor.stwidgets.api;

import com.tortelor.stwidgets.webservice.models.PingBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PingService {
    @POST("api/v1/firebase/ping")
    Call<String> ping(@Body PingBody body);
}

/*
 * Retrofit interface that fetches a pairing code with a GET on pair/code.
 */
package com.tortelor.stwidgets.tv.pairing;

import com.tortelor.stwidgets.tv.Models.Pairing;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PairingApi {
    @GET("pair/code")
    Call<Pairing> getPairingCode();
}

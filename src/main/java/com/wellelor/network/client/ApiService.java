/*
 * Retrofit contract that posts any body to a caller-supplied URL and decodes the reply as
 * BaseServerResponse.
 */
package com.wellelor.network.client;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @POST
    Call<BaseServerResponse> request(@Url String url, @Body Object request);
}

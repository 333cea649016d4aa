package com.wellelor.network.client;

import retrofit2.Callback;

/**
 * Receives the reply of an ApiService request, as NetworkHelper enqueues it.
 */
public interface ApiCallback extends Callback<BaseServerResponse> {
}

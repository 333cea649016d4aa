package com.wellelor.network.client;

import com.baidu.nk;
import com.baidu.ob;
import com.baidu.op;
import com.baidu.oy;

public interface ApiService {
    /**
     * Every call passes its own url and request object, and gets back BaseServerResponse.
     */
    @op
    nk<BaseServerResponse> request(@oy String url, @ob Object request);
}

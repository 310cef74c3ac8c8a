package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.models.AppConfigBean;
import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.Gson;

public class SystemBiz {
    /**
     * Shared Gson instance; ApiRequest uses it both as the Retrofit converter and to parse each
     * answer's data field.
     */
    public static Gson gson = new Gson();

    /** GET app/config; obj is the AppConfigBean, or null on failure. */
    public static void getAppConfig(Context context, ResultCallback callback) {
        ApiRequest api = ApiRequest.getInstace();
        api.enqueue(api.getService().getAppConfig(), AppConfigBean.class, callback);
    }
}

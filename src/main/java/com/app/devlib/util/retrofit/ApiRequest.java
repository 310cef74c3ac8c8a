/*
 * Singleton Retrofit client of the app server. init builds the service with the shared Gson and a
 * main-thread callback executor, biz classes build calls through getService, and enqueue turns
 * each response into code, msg and optional data for a ResultCallback. init has to run before
 * getService, because until then service is null.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.devlib.biz.ResultCallback;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.util.ExternalStorageHelper;
import com.elvishew.xlog.XLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Retrofit client of the app server. Every answer is {"code":0,"msg":"...","data":...}, code 0
 * meaning success.
 */
public class ApiRequest {
    /**
     * Created eagerly; its service stays null until init runs.
     */
    private static final ApiRequest instance = new ApiRequest();
    private Service service;

    /**
     * Both endpoints return the raw response as a JsonObject, and enqueue unwraps it.
     */
    public interface Service {
        @GET("app/config")
        Call<JsonObject> getAppConfig();

        @POST("device/property")
        Call<JsonObject> setDeviceProperty(@Body Map<String, Object> body);
    }

    public static ApiRequest getInstace() {
        return instance;
    }

    /** The apiBaseUrl app setting, when present, replaces baseUrl. */
    public void init(Context context, String baseUrl) {
        String url = new ExternalStorageHelper(context).getValue("apiBaseUrl", baseUrl);
        // Retrofit requires a base URL that ends in '/'; relative paths such as app/config are
        // resolved against it.
        if (!url.endsWith("/")) {
            url += "/";
        }
        // Posting to a main-looper Handler makes Retrofit deliver onResponse and onFailure on the
        // UI thread, so callbacks may touch views.
        Handler main = new Handler(Looper.getMainLooper());
        // Calling init again replaces the service; Call objects made earlier still belong to the
        // old one.
        service = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(SystemBiz.gson))
                .callbackExecutor(main::post)
                .build()
                .create(Service.class);
    }

    public Service getService() {
        return service;
    }

    /**
     * Runs the call; the callback gets code and msg on the main thread, with data parsed to
     * dataType (null when dataType is null or the call failed).
     */
    public void enqueue(Call<JsonObject> call, Class<?> dataType, ResultCallback callback) {
        // Runs asynchronously, and the Callback runs on the executor set in init.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                JsonObject body = response.body();
                // On an HTTP error or an empty body, the HTTP status and reason go to the callback
                // as what and msg. A non-zero what can therefore be an HTTP code such as 404 as
                // well as a server code.
                if (!response.isSuccessful() || body == null) {
                    callback.onResult(response.code(), response.message(), null);
                    return;
                }
                int code;
                String msg;
                Object data = null;
                try {
                    // A missing code key makes body.get return null, and the resulting
                    // NullPointerException is caught below and reported as -1.
                    code = body.get("code").getAsInt();
                    JsonElement m = body.get("msg");
                    // An absent or JSON-null msg becomes an empty string.
                    msg = m == null || m.isJsonNull() ? "" : m.getAsString();
                    // Data is parsed only on success, with a requested type and a data key
                    // present. For example, code 0 with AppConfigBean.class yields an
                    // AppConfigBean, while code 3 leaves data null.
                    if (code == 0 && dataType != null && body.has("data")) {
                        data = SystemBiz.gson.fromJson(body.get("data"), dataType);
                    }
                } catch (Exception e) {
                    XLog.e("ApiRequest bad answer, exception->", e);
                    // A malformed response or data that fails to parse is reported as -1 with the
                    // exception message, and data stays null.
                    code = -1;
                    // String.valueOf keeps msg non-null; a null exception message becomes the text
                    // "null".
                    msg = String.valueOf(e.getMessage());
                }
                callback.onResult(code, msg, data);
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                XLog.e("ApiRequest failure, exception->", t);
                // A network failure or a cancelled call arrives here and is reported as -1 with
                // the throwable's message.
                callback.onResult(-1, String.valueOf(t.getMessage()), null);
            }
        });
    }
}

package com.app.devlib.app;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;

public class App extends Application {
    /** Screen size in pixels, filled by getScreenSize. */
    public static int width, height;
    /** System id of this panel, sent with struct writes through the app server. */
    public static String selectBoxDeviceNo;

    @Override
    public void onCreate() {
        super.onCreate();
        // XLog must be ready before the first log call anywhere in the app or the edge runtime.
        XLog.init(LogLevel.ALL);
    }

    /**
     * Must run before any BaseActivity.getViewWidth or getViewHeight call. Until then width and
     * height are 0, so every scaled size comes out 0.
     */
    public static void getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }
}

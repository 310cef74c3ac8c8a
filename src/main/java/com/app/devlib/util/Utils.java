/*
 * Small UI helpers for hiding the soft keyboard and converting dp to pixels.
 */
package com.app.devlib.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view, the decor view's window token is used, so the keyboard can still
        // be hidden.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which becomes 5 instead of being truncated to 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

package com.app.devlib.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.app.devlib.app.App;

/**
 * Template activity: sets the layout from getContentView, then runs initViews, initListeners and
 * initDatas in that order.
 */
public abstract class BaseActivity extends FragmentActivity {
    // Layout sizes in code are given for a 1920x1200 design and scaled to the real screen.
    private static final float DESIGN_WIDTH = 1920f;
    private static final float DESIGN_HEIGHT = 1200f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initViews();
        initListeners();
        initDatas();
    }

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initDatas();

    /**
     * With finish true this activity closes right after starting the new one, so it drops off the
     * back stack.
     */
    public void openActivity(Intent intent, boolean finish) {
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    /** Design width in px scaled to App.width; 0 until App.getScreenSize has run. */
    public static int getViewWidth(int designPx) {
        // Dividing by a float keeps the fraction until rounding. For example, 300 design px on a
        // 1280-wide screen gives round(300 * 1280 / 1920f) = 200.
        return Math.round(designPx * App.width / DESIGN_WIDTH);
    }

    /** Design height in px scaled to App.height. */
    public static int getViewHeight(int designPx) {
        // For example, 200 design px on an 800-high screen gives round(133.33) = 133.
        return Math.round(designPx * App.height / DESIGN_HEIGHT);
    }
}

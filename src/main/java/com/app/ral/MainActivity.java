package com.app.ral;

import android.os.Bundle;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.ral.home.HomeFragment;
import com.app.ral.utils.LocalControl;

/**
 * Home screen: hosts HomeFragment built from the current system state.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The home screen is built afresh from the live system state every time, so fragments the
        // system saved are not restored next to it.
        super.onCreate(null);
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public void initViews() {
        // Fills App.width and App.height before the fragment is added, so sizes scaled through
        // BaseActivity are not 0.
        App.getScreenSize(this);
        // replace rather than add, so the container never holds more than this one fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new HomeFragment(LocalControl.getInstance().getCurSystemState()))
                .commit();
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void initDatas() {
    }
}

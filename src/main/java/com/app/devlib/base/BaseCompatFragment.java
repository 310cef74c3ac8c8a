package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Template fragment: inflates getContentView, then runs initViews, initDatas and initListeners
 * once the view exists.
 */
public abstract class BaseCompatFragment extends Fragment {

    public abstract int getContentView();

    public abstract void initViews();

    public abstract void initDatas();

    public abstract void initListeners();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, so initViews can look views up. Here initDatas comes before
        // initListeners, the reverse of BaseActivity.
        initViews();
        initDatas();
        initListeners();
    }

    /** Looks a view up in this fragment's layout. */
    public <T extends View> T findViewById(int id) {
        // requireView throws IllegalStateException before onCreateView or after onDestroyView.
        return requireView().findViewById(id);
    }
}

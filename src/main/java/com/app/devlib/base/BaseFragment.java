package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Fragment that inflates getContentView and is the click listener of its own views.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public abstract int getContentView();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentView(), container, false);
    }

    /** Looks a view up in this fragment's layout. */
    public <T extends View> T getView(int id) {
        // Throws IllegalStateException when called while the fragment has no view.
        return requireView().findViewById(id);
    }

    /**
     * Returns 0, like BaseActivity, until App.getScreenSize has run.
     */
    public int getViewWidth(int designPx) {
        return BaseActivity.getViewWidth(designPx);
    }

    public int getViewHeight(int designPx) {
        return BaseActivity.getViewHeight(designPx);
    }

    /**
     * Does nothing by default; subclasses override it to handle clicks on views given this as
     * listener.
     */
    @Override
    public void onClick(View v) {
    }
}

/*
 * Shows a right-aligned dialog with no title bar. Its body is a child fragment created by
 * reflection from a class name and swapped on request. onCreateDialog sizes the window through the
 * hosting BaseActivity. onCreateView inflates the container layout, and onViewCreated registers a
 * local broadcast receiver and loads the first child from the FRAGMENT_PATH argument. Later
 * broadcasts on RIGHTDIALOGFRAGMENT_ACTION either close the dialog or hide the current child and
 * add or show another, with the field fragment following the child last shown. The receiver is
 * unregistered in onDestroy.
 */
package com.app.devlib.base;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.R;
import com.app.devlib.util.Utils;

import java.lang.reflect.Field;

public class WriteStatusDialogFragment extends DialogFragment {

    /**
     * Child last placed in R.id.content; switchContent hides this one before adding or showing the
     * next.
     */
    private Fragment fragment;
    public View view;
    /**
     * Action the receiver listens for; senders put one of the ACTION_* ints in the "action" extra
     * and, for back or new, a class name under FRAGMENT_PATH.
     */
    public static final String RIGHTDIALOGFRAGMENT_ACTION="com.app.devlib.base.writestatusdialogfragment_action";
    /**
     * Key for a fully qualified Fragment class name, read both from the dialog arguments and from
     * broadcast extras.
     */
    public static final String FRAGMENT_PATH="fragment_path";
    public static final int ACTION_BACK=0;
    public static final int ACTION_CLOSE=1;
    public static final int ACTION_NEW=2;
    /**
     * Requested height before scaling; stays 0 with the no-argument constructor.
     */
    private int height;
    // The public no-argument constructor fragments must have; MainActivity restores no saved
    // fragments, so the home screen itself does not use it.
    public WriteStatusDialogFragment(){
    }
    public WriteStatusDialogFragment(int height){
        this.height=height;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setBackgroundDrawable(new ColorDrawable());
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The casts need the host to be a BaseActivity and throw ClassCastException for any other
        // activity.
        attributes.width = ((BaseActivity) getActivity()).getViewWidth(500);
        // Height is capped at 840 before scaling, so new WriteStatusDialogFragment(1000) asks
        // getViewHeight for 840, while 600 passes through unchanged.
        attributes.height = ((BaseActivity) getActivity()).getViewHeight(Math.min(height,840));
        attributes.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
        window.setAttributes(attributes);
        // From Lollipop on, the status bar behind the dialog is made translucent and its colour
        // set to transparent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                try {
                    // On N and later the decor view keeps a private semi-transparent status bar
                    // colour; it is set to transparent by reflection, and any failure is ignored
                    // so the dialog still shows.
                    Class decorViewClazz = Class.forName("com.android.internal.policy.DecorView");
                    Field field = decorViewClazz.getDeclaredField("mSemiTransparentStatusBarColor");
                    field.setAccessible(true);
                    field.setInt(window.getDecorView(), Color.TRANSPARENT);  //改为透明
                } catch (Exception e) {
                }
            }
        }
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.MyDialogStyleRight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the public view field so findViewById can reach it; the layout must contain
        // R.id.content, where every child is placed.
        view = inflater.inflate(R.layout.right_fragment_dialog_layout,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Uses the activity's LocalBroadcastManager; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,new IntentFilter(RIGHTDIALOGFRAGMENT_ACTION));
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments must be set, or getString throws NullPointerException; a missing key gives
        // null, which Class.forName rejects inside loadFragment's catch.
        loadFragment(arguments.getString(FRAGMENT_PATH));
    }

    private void loadFragment(String fragmentPath) {
        try {
            // The class needs a public no-argument constructor; any failure is printed and leaves
            // the dialog body empty.
            Class clazz = Class.forName(fragmentPath);
            fragment = (Fragment) clazz.newInstance();
            // The child gets the dialog's own argument bundle, FRAGMENT_PATH included.
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new instance on each call, so going back to a class already shown adds a second
     * instance rather than showing the hidden one.
     */
    public void switchContent(String fragmentPath, Bundle bundle) {
        try {
            Class clazz = Class.forName(fragmentPath);
            Fragment toFragment= (Fragment) clazz.newInstance();
            toFragment.setArguments(bundle);
            switchContent(fragment, toFragment, R.id.content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when both fragments are the same object and nothing changes; false after a
     * switch or when the activity is finishing. Children are hidden, not removed, and
     * commitAllowingStateLoss lets the switch run after state is saved.
     */
    public boolean switchContent(Fragment cFragment, Fragment toFragment, int resId){
        if (getActivity().isFinishing()){
            return false;
        }
        if (cFragment != toFragment){
            fragment=toFragment;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (!toFragment.isAdded()){
                transaction.hide(cFragment).add(resId,toFragment).commitAllowingStateLoss();
            }else {
                transaction.hide(cFragment).show(toFragment).commitAllowingStateLoss();
            }
            return false;
        }else {
            return true;
        }

    }

    /**
     * Valid only after onCreateView has set view. A wrong target type fails at the caller.
     */
    public <T extends View> T findViewById(int viewId){
        return view.findViewById(viewId);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.hideSoftKeyboard(getActivity());
            // A missing extra counts as ACTION_BACK, so a bare broadcast with no FRAGMENT_PATH
            // dismisses the dialog.
            int action = intent.getIntExtra("action", ACTION_BACK);
            switch (action){
                case ACTION_BACK:
                    String fragmentPath = intent.getStringExtra(FRAGMENT_PATH);
                    if (TextUtils.isEmpty(fragmentPath)){
                        dismiss();
                    }else {
                        // All extras, including action and path, become the new child's arguments.
                        switchContent(fragmentPath,intent.getExtras());
                    }
                    break;
                case ACTION_CLOSE:
                    dismiss();
                    break;
                case ACTION_NEW:
                    String path = intent.getStringExtra(FRAGMENT_PATH);
                    // A null path makes Class.forName throw inside switchContent's catch, so
                    // nothing changes.
                    switchContent(path,intent.getExtras());
                    break;
            }
        }
    };
    /**
     * Not a framework callback; the host must call it. Transactions in this class never call
     * addToBackStack, so any entries come from the children's own transactions.
     */
    public void onBackPressed(){
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            return;
        }
        FragmentManager.BackStackEntry entry = childFragmentManager.getBackStackEntryAt(0);
        if (entry != null) {
            // Pops every state above the oldest entry but keeps that entry, so the child stack
            // returns to its first pushed state.
            childFragmentManager.popBackStack(entry.getId(), 0);
        }
    }
}

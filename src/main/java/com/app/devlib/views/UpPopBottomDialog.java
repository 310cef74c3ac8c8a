package com.app.devlib.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.app.devlib.R;

/**
 * Dialog that slides up from the bottom edge; subclasses set the content and the bottom gravity
 * in onCreate.
 */
public class UpPopBottomDialog extends Dialog {

    public UpPopBottomDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the input-method window animation, so the dialog slides in and out at the bottom
        // edge the way the keyboard does.
        getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
    }
}

/*
 * Confirmation dialog set up through chained setters before it is shown. onCreate fills in the
 * content text and wires each button to dismiss the dialog and then call the matching listener
 * method.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.app.ral.R;

/**
 * Question with a cancel (left) and a confirm (right) button; either one closes the dialog.
 */
public class ConfirmDialog extends Dialog {
    /**
     * Read only in onCreate, so it must be set before the dialog is first shown; later changes are
     * not displayed.
     */
    private String content;
    private OnClickListener clickListener;

    public ConfirmDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    public ConfirmDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        ((TextView) findViewById(R.id.dialog_content_tv)).setText(content);
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs; with no listener, a button only
            // closes it.
            dismiss();
            if (clickListener != null) clickListener.onLeftClick();
        });
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) clickListener.onRightClick();
        });
    }

    /**
     * onRightClick is the confirm button and onLeftClick is cancel; an implementation has to
     * provide both.
     */
    public interface OnClickListener {
        void onRightClick();

        void onLeftClick();
    }
}

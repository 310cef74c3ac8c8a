/*
 * Text entry dialog set up through chained setters before it is shown. onCreate fills in the title
 * and the starting text, and the confirm button dismisses the dialog and then passes the edited
 * text to the listener.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ral.R;

/**
 * Text entry with a cancel (left) and a confirm (right) button; confirm hands over the text.
 */
public class EditorDialog extends Dialog {
    /**
     * Title and content are read only in onCreate, so they must be set before the first show.
     */
    private String title;
    private String content;
    private OnClickListener clickListener;

    public EditorDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    /**
     * Overloads Dialog.setTitle: a String argument lands here and shows in dialog_title_tv rather
     * than as the window title.
     */
    public EditorDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditorDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public EditorDialog setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_dialog);
        ((TextView) findViewById(R.id.dialog_title_tv)).setText(title);
        EditText editText = findViewById(R.id.dialog_edit);
        editText.setText(content);
        // Places the cursor after the starting text; a null content leaves it at the start.
        editText.setSelection(editText.length());
        findViewById(R.id.left_btn).setOnClickListener(v -> {
            dismiss();
            if (clickListener != null) clickListener.onLeftClick();
        });
        findViewById(R.id.right_btn).setOnClickListener(v -> {
            dismiss();
            // The text is read when the button is pressed, so it includes the user's edits; it may
            // be empty.
            if (clickListener != null) clickListener.onRightClick(editText.getText().toString());
        });
    }

    public interface OnClickListener {
        /**
         * Receives the entered text; the cancel path gets no text.
         */
        void onRightClick(String editText);

        void onLeftClick();
    }
}

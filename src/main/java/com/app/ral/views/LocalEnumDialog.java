/*
 * Shows a bottom dialog listing the enum choices of one PropertyMetadata, with the current value
 * marked. It builds list rows from the property's EnumType elements and passes a different chosen
 * value to SelectEnumListener before closing. Picking the current value, or using the close
 * button, only closes the dialog.
 */
package com.app.ral.views;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.app.devlib.views.UpPopBottomDialog;
import com.app.ral.R;
import com.app.ral.room.smarthome.SmartHomeEnumAdapter;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;

import java.util.ArrayList;
import java.util.List;

public class LocalEnumDialog extends UpPopBottomDialog {

    /**
     * The property being edited; it supplies the title, the choices and the current value.
     */
    private final PropertyMetadata bean;

    public LocalEnumDialog(Context context, PropertyMetadata bean) {
        super(context);
        this.bean = bean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // The content view is set before the window is placed at the bottom and stretched to full
        // width.
        setContentView(R.layout.select_enum_dialog);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText("选择"+bean.getName());

        final ListView listView = findViewById(R.id.list);
        // The cast requires an enum-typed property; any other metadata type throws
        // ClassCastException here.
        EnumType metaDataType = (EnumType) bean.getMetaDataType();

        List<SmartHomeEnumAdapter.EnumDataMode> data = new ArrayList<>();

        // Each element becomes one row: its text is shown and its value is compared and reported.
        for (EnumType.Element mItem : metaDataType.getElements()) {
            SmartHomeEnumAdapter.EnumDataMode d = new SmartHomeEnumAdapter.EnumDataMode();
            d.name = mItem.getText();
            d.value = mItem.getValue();
            data.add(d);
        }

        SmartHomeEnumAdapter adapter = new SmartHomeEnumAdapter(getContext(), R.id.text, data);
        // String.valueOf turns a null current value into "null" rather than throwing.
        adapter.setFocus(String.valueOf(bean.getValue()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The cast relies on the adapter having set each row view's tag to its EnumDataMode.
            SmartHomeEnumAdapter.EnumDataMode tag = (SmartHomeEnumAdapter.EnumDataMode) view.getTag();
            // Picking the current value only closes the dialog, with no callback.
            // selectEnumListener must be set before a different value is picked, or the call throws
            // NullPointerException.
            if(!tag.value.equals(bean.getValue())) {
                selectEnumListener.onSelectedEnumCallback(bean,tag.value);
            }
            dismiss();
        });

        findViewById(R.id.close_btn).setOnClickListener(v -> {
            dismiss();
        });

        // Returning true consumes the touch, so the button closes on its first touch event and the
        // click listener above is not reached.
        findViewById(R.id.close_btn).setOnTouchListener((v, event) -> {
            dismiss();
            return true;
        });
    }

    /**
     * Gets the property together with the newly picked value string.
     */
    public interface SelectEnumListener {
        void onSelectedEnumCallback(PropertyMetadata item, String value);
    }


    public SelectEnumListener selectEnumListener;

    /**
     * Returns this so the setter can be chained onto the constructor before show().
     */
    public LocalEnumDialog setSelectEnumListener(SelectEnumListener selectEnumListener) {
        this.selectEnumListener = selectEnumListener;
        return this;
    }

}

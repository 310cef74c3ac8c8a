/*
 * Lists a device's properties as rows, one per PropertyMetadata, plus one last row for the
 * device's link setting. getView picks a layout from the property's type name. It inflates a new
 * view or reuses a recycled one, then hands it to a binder. The binder fills the row from the
 * property's current value. For a writable property of an ONLINE device, it also sets a click
 * listener that flips the value or opens a dialog, then sends the change through LocalControl, or
 * through SmartHomeBiz for a struct field. Call setDeviceId before rows are bound, since every
 * binder looks the device up by that id.
 */
package com.app.ral.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.devlib.app.App;
import com.app.devlib.biz.SmartHomeBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.ral.R;
import com.app.ral.room.smarthome.GridItem;
import com.app.ral.room.smarthome.GridViewAdapter;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.LocalEnumDialog;
import com.app.ral.views.NoScrollGridView;
import com.app.ral.views.dialogs.EditorDialog;
import com.elvishew.xlog.XLog;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.jalnedex.edgehvac.core.device.DeviceState;
import com.jalnedex.edgehvac.core.metadata.Metadata;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.StructType;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WriteStatusAdapter extends ArrayAdapter<PropertyMetadata> {


    /**
     * Row-type codes. The framework uses them as recycling slots, so each must stay in the range 0
     * to getViewTypeCount() - 1, which is 0 to 4.
     */
    public static final int TYPE_SWITCH = 0;
    public static final int TYPE_ENUM = 1;
    public static final int TYPE_EDITOR = 2;
    public static final int TYPE_STRUCT = 3;
    public static final int TYPE_LINK = 4;

    /**
     * This adapter's own copy, filled once in the constructor. getCount, the type checks and
     * getView all read this copy, not the list held by the superclass.
     */
    private final ArrayList<PropertyMetadata> objects = new ArrayList<>();
    /**
     * The key every binder passes to LocalControl. If it is left unset, the device lookup has no
     * id to work with.
     */
    String deviceId;


    public WriteStatusAdapter(Context context, int resource, List<PropertyMetadata> objects) {
        super(context,resource,objects);
        this.objects.addAll(objects);
    }
    @Override
    public int getCount() {
        // One extra slot holds the link row. For example, 3 properties give a count of 4, and
        // position 3 is the link row.
        return objects.size()+1;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last property is the link row, which has no PropertyMetadata.
        if(position==objects.size())
            return TYPE_LINK;
        PropertyMetadata bean = objects.get(position);
        // Matching uses contains, so order matters: a type name holding several of these words
        // takes the first branch that matches. Other types (double, array) get the editor layout,
        // which shows the value as text.
        String type = String.valueOf(bean.getMetaDataType().getType());
        if (type.contains("boolean"))
            return TYPE_SWITCH;
        else if (type.contains("enum"))
            return TYPE_ENUM;
        else if (type.contains("string") || type.contains("int") || type.contains("float") || type.contains("date"))
            return TYPE_EDITOR;
        else if (type.contains("struct"))
            return TYPE_STRUCT;
        return TYPE_EDITOR;
    }

    /**
     * getView chooses its layout with this. It follows the same rules as getItemViewType, so a
     * view the framework offers for recycling already has the layout that this position needs.
     */
    private int getViewType(int position) {
        if(position==objects.size())
            return TYPE_LINK;
        PropertyMetadata bean = objects.get(position);
        String type = String.valueOf(bean.getMetaDataType().getType());
        if (type.contains("boolean"))
            return TYPE_SWITCH;
        else if (type.contains("enum"))
            return TYPE_ENUM;
        else if (type.contains("string") || type.contains("int") || type.contains("float") || type.contains("date"))
            return TYPE_EDITOR;
        else if (type.contains("struct"))
            return TYPE_STRUCT;
        return TYPE_EDITOR;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int itemViewType = getViewType(position);
        // A recycled row drops its earlier property's listener; the binders below set one again
        // only for a writable property of an online device.
        if (convertView != null)
            convertView.setOnClickListener(null);
        // The link row reuses the switch layout, because it also shows an on/off icon with a
        // title.
        if(itemViewType==TYPE_LINK){
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.writestatus_item_switch, null);
            }
            if (position == objects.size() - 1)
                convertView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
            else
                convertView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
            resetLinkView(convertView);
            return convertView;
        }
        // The link row has returned above, so position is a valid index into objects from here on.
        final PropertyMetadata bean = objects.get(position);
        if (itemViewType == TYPE_SWITCH) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.writestatus_item_switch, null);
            resetSwitchView(convertView, bean);
        } else if (itemViewType == TYPE_ENUM) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.writestatus_item_enum, null);
            resetEnumView(convertView, bean);
        } else if (itemViewType == TYPE_EDITOR) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.writestatus_item_editor, null);
            resetEditorView(convertView, bean);
        } else if (itemViewType == TYPE_STRUCT) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.writestatus_item_struct, null);
            resetStructView(convertView, bean);
        }
        // The line must be set both ways, since a recycled view may still carry the state of the
        // row it showed before. Only the last property row shows it.
        if (position == objects.size() - 1)
            convertView.findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
        else
            convertView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Draws the icon from the link status that LocalControl stores for deviceId. A click flips
     * that status.
     */
    private void resetLinkView(View rootView) {
        // When the device is not ONLINE, the row keeps whatever the recycled view last showed,
        // without a click listener, and a toast appears each time the row is bound.
        if(!LocalControl.getInstance().getDeviceWithId(deviceId).getState().equal(DeviceState.ONLINE)){
            Toast.makeText(getContext(),"设备异常离线，请检查",Toast.LENGTH_SHORT).show();
            return;
        }

        ImageView icon =  rootView.findViewById(R.id.icon);
        TextView title = rootView.findViewById(R.id.title);
        boolean linkStatus = LocalControl.getInstance().getLinkStatus(deviceId);

        icon.setImageResource(linkStatus ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        title.setText(" 系统联动设置");
        rootView.setOnClickListener(view -> {
            //联动
            LocalControl.getInstance().updateLinkStatus(deviceId,!LocalControl.getInstance().getLinkStatus(deviceId));
            boolean linkStatus1 = LocalControl.getInstance().getLinkStatus(deviceId);
            icon.setImageResource(linkStatus1 ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        });

    }

    /**
     * Casting to boolean unboxes the value, so the property's value must be a Boolean here. A null
     * value would throw a NullPointerException.
     */
    private void resetSwitchView(View rootView, final PropertyMetadata bean) {
        if(!LocalControl.getInstance().getDeviceWithId(deviceId).getState().equal(DeviceState.ONLINE)){
            Toast.makeText(getContext(),"设备异常离线，请检查",Toast.LENGTH_SHORT).show();
            return;
        }
        ImageView icon =  rootView.findViewById(R.id.icon);
        TextView title = rootView.findViewById(R.id.title);
        final BooleanType metaDataType = (BooleanType) bean.getMetaDataType();
        boolean value = (boolean)bean.getValue();
        icon.setImageResource(value ? R.mipmap.icon_mode_switch_on : R.mipmap.icon_mode_switch_off);
        title.setText(" " + bean.getName());
        if (bean.isWritable()) {
            // A listener is set only for writable properties; getView has cleared any earlier
            // one.
            rootView.setOnClickListener(view -> {
                // The current state is read again at click time; the new state is its opposite.
                boolean isOn = Boolean.TRUE.equals(bean.getValue());
                // This listener does not change the icon. The icon only changes when the row is
                // bound again with the updated value.
                LocalControl.getInstance().updateBoolPropertyValue(deviceId,bean.getId(),!isOn);
            });
        }
    }

    /**
     * Shows the text of the enum element whose value equals the property value's string form. If
     * none matches, it shows the raw value. For example, if an element has value "1" with text
     * "Cool", a property value of 1 becomes "1" and shows "Cool", but a value of 1.0 becomes "1.0"
     * and falls back to showing "1.0".
     */
    private void resetEnumView(View rootView, final PropertyMetadata bean) {
        if(!LocalControl.getInstance().getDeviceWithId(deviceId).getState().equal(DeviceState.ONLINE)){
            Toast.makeText(getContext(),"设备异常离线，请检查",Toast.LENGTH_SHORT).show();
            return;
        }
        TextView title = rootView.findViewById(R.id.title);
        TextView content = rootView.findViewById(R.id.content);
        final EnumType metaDataType = (EnumType) bean.getMetaDataType();
        title.setText(" " + bean.getName());
        boolean matched = false;
        for (EnumType.Element element : metaDataType.getElements()) {
            String elementValue = element.getValue();
            String elementName = element.getText();
            if (elementValue.equals(String.valueOf(bean.getValue()))) {
                content.setText(elementName);
                matched = true;
                break;
            }
        }
        if (!matched)
            content.setText(String.valueOf(bean.getValue()));
        if (bean.isWritable()) {
            // A click opens a dialog for this property. The element value picked there is sent as
            // the new value for the property's id.
            rootView.setOnClickListener(view -> new LocalEnumDialog(getContext(), bean).setSelectEnumListener((property, elementValue) -> {
                LocalControl.getInstance().updateEnumPropertyValue(deviceId,bean.getId(),elementValue);
            }).show());
        }
    }

    private void resetEditorView(View rootView, final PropertyMetadata bean) {
        if(!LocalControl.getInstance().getDeviceWithId(deviceId).getState().equal(DeviceState.ONLINE)){
            Toast.makeText(getContext(),"设备异常离线，请检查",Toast.LENGTH_SHORT).show();
            return;
        }
        TextView title = rootView.findViewById(R.id.title);
        final TextView content = rootView.findViewById(R.id.content);
        title.setText(" " + bean.getName());
        // String.valueOf turns a null value into the text "null".
        content.setText(String.valueOf(bean.getValue()));
        if (bean.isWritable()) {
            rootView.setOnClickListener(view -> new EditorDialog(getContext())
                    .setTitle("输入" + bean.getName()).setContent(String.valueOf(bean.getValue()))
                    .setClickListener(new EditorDialog.OnClickListener() {
                @Override
                public void onRightClick(String editText) {
                    // By default the typed text is sent as it is, which covers types whose name
                    // holds none of the numeric words below.
                    Object newValue = editText;
                    try {
                        String type = String.valueOf(bean.getMetaDataType().getType());
                        // The "int" check runs first. For example, the input "12.7" on an int
                        // property becomes 12, because intValue drops the fraction. Text such as
                        // "abc" makes BigDecimal throw, and the catch below shows a toast instead
                        // of sending anything.
                        if (type.contains("int"))
                            newValue = new BigDecimal(editText).intValue();
                        else if (type.contains("float"))
                            newValue = new BigDecimal(editText).floatValue();
                        else if (type.contains("double"))
                            newValue = new BigDecimal(editText).doubleValue();
                        // Every editor property, strings included, is sent through this one update
                        // call.
                        LocalControl.getInstance().updateNumPropertyValue(deviceId,bean.getId(),newValue);
                    } catch (Exception e) {
                        Toast.makeText(getContext(),"输入参数不符合要求，请仔细检查",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onLeftClick() {

                }
            }).show());
        }
    }

    /**
     * Parses the property's JSON value into a map keyed by field id. It builds one grid item per
     * field in the struct's metadata, in metadata order.
     */
    private void resetStructView(View rootView, final PropertyMetadata bean) {
        if(!LocalControl.getInstance().getDeviceWithId(deviceId).getState().equal(DeviceState.ONLINE)){
            Toast.makeText(getContext(),"设备异常离线，请检查",Toast.LENGTH_SHORT).show();
            return;
        }
        TextView title = rootView.findViewById(R.id.title);
        final NoScrollGridView gridView = rootView.findViewById(R.id.gridView);
        final StructType metaDataType = (StructType) bean.getMetaDataType();
        title.setText(" " + bean.getName());
        List<GridItem> datas = new ArrayList<>();
        // The grid's click listener is created only once per grid. It reads the property from this
        // tag, so it always acts on the property last bound to the row.
        gridView.setTag(bean);
        List<Metadata> metadatas = metaDataType.props;
        Type type = new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType();
        // If the parse yields no map, it stays null, and the check below then shows an empty cell
        // for every field.
        LinkedTreeMap<String, Object> valueMap = SystemBiz.gson.fromJson(String.valueOf(bean.getValue()), type);
        for (Metadata metadata : metadatas) {
            GridItem item = new GridItem();
            item.setTitle(metadata.getName());
            item.setId(metadata.getId());
            // Each grid item gets its field's own type; only struct or array fields show more info.
            String fieldType = ((PropertyMetadata) metadata).getMetaDataType().getType();
            item.setDataType(fieldType);
            if (fieldType.equals("struct") || fieldType.equals("array"))
                item.setContent("更多信息");
            else {
                if (valueMap != null && valueMap.get(metadata.getId()) != null) {
                    // Gson parses JSON numbers held as Object into Double, so an int field stored
                    // as 5 arrives as 5.0. Passing it through BigDecimal.intValue shows it as "5".
                    if (fieldType.equals("int")) {
                        String value = String.valueOf(valueMap.get(metadata.getId()));
                        item.setContent(String.valueOf(new BigDecimal(value).intValue()));
                    } else {
                        item.setContent(String.valueOf(valueMap.get(metadata.getId())));
                    }
                } else
                    item.setContent("");
            }
            datas.add(item);
        }
        // The grid keeps its adapter and click listener across rebinds of a recycled row, so later
        // calls only swap in the new items and notify, and the listener reads the grid's current
        // items and the property in its tag.
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(new GridViewAdapter(getContext(), R.layout.writestatus_gridview_item, datas));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The property comes from the grid's tag, not from the bean captured at
                    // creation. That bean belongs to whatever row first created this listener.
                    final PropertyMetadata bean = (PropertyMetadata) parent.getTag();
                    final GridItem gridItem = (GridItem) parent.getItemAtPosition(position);
                    // Struct fields cannot be edited from this grid. Array fields still open the
                    // editor.
                    if (gridItem.getDataType().equals("struct"))
                        return;
                    // The dialog starts with the text the tapped cell currently shows, which it
                    // reads through the cell's view holder.
                    GridViewAdapter.ViewHolder holder = (GridViewAdapter.ViewHolder) view.getTag();
                    new EditorDialog(getContext()).setTitle("输入" + bean.getName()).setContent(holder.contentView.getText().toString())
                            .setClickListener(new EditorDialog.OnClickListener() {
                        @Override
                        public void onRightClick(String content) {
                            try {
                                Object newValue = content;
                                String type = String.valueOf(gridItem.getDataType());
                                // Same conversion as the editor row, keyed on the field's type.
                                if (type.contains("int"))
                                    newValue = new BigDecimal(content).intValue();
                                else if (type.contains("float"))
                                    newValue = new BigDecimal(content).floatValue();
                                else if (type.contains("double"))
                                    newValue = new BigDecimal(content).doubleValue();
                                // Rebuilds the whole struct value from bean.getValue() and
                                // overwrites only the tapped field, so every other field is sent
                                // back unchanged; a value that is not a JSON object makes this
                                // throw, and the exception is logged and shown as a toast.
                                JSONObject jsonObject = new JSONObject(String.valueOf(bean.getValue()));
                                jsonObject = jsonObject.put(gridItem.getId(), newValue);
                                String data = jsonObject.toString();
                                // The whole rebuilt JSON object is sent as the property's new
                                // value. A result code of 0 counts as success; any other code adds
                                // msg to the failure toast.
                                SmartHomeBiz.setDeviceProperty(getContext(), App.selectBoxDeviceNo, deviceId, bean.getId(), data, (what, msg, obj) -> {
                                    String toastText = "更新状态成功";
                                    if (what != 0)
                                        toastText = "更新状态失败，原因是" + msg;
                                                Toast.makeText(getContext(),toastText,Toast.LENGTH_SHORT).show();
                                });
                            } catch (Exception e) {
                                XLog.e("resetStructView failure, exception->",e);
                                Toast.makeText(getContext(),"输入参数不符合要求，请仔细检查",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onLeftClick() {
                        }
                    }).show();
                }
            });
        } else {
            // The grid already has an adapter and listener, so only its items are swapped in and
            // redrawn.
            GridViewAdapter adapter = (GridViewAdapter) gridView.getAdapter();
            adapter.setGridData(datas);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the five row-type codes, 0 to 4, that getItemViewType returns.
        return 5;
    }
}

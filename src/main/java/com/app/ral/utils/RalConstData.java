/*
 * Shared lookup tables for the UI: drawable ids for the menu and mode icons, two colours and the
 * text lists for modes, wind speeds and scenes. The arrays and lists are index-aligned, so one
 * position picks matching entries across each related table.
 */
package com.app.ral.utils;

import android.graphics.Color;

import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

public class RalConstData {
    /**
     * 菜单图标
     */
    public static final int[] MENU_OFF_ICONS = new int[]{R.mipmap.icon_menu_1_off,R.mipmap.icon_menu_2_off,R.mipmap.icon_menu_3_off};
    /**
     * Same index order as MENU_OFF_ICONS; index 2 gives icon_menu_3_off and icon_menu_3_on.
     */
    public static final int[] MENU_ON_ICONS = new int[]{R.mipmap.icon_menu_1_on,R.mipmap.icon_menu_2_on,R.mipmap.icon_menu_3_on};

    /**
     * Same order as MODE_TITLES and MODE_KEYS; index 1 gives the heating icon, 制热 and "heating".
     */
    public static final int[] MODE_ICONS = new int[]{R.mipmap.icon_mode_refrigeration,R.mipmap.icon_mode_heating,R.mipmap.icon_mode_dehumidity,R.mipmap.icon_mode_ventilate};
    public static final int[] MODE_FOCUS_ICONS = new int[]{R.mipmap.icon_mode_refrigeration_focus,R.mipmap.icon_mode_heating_focus,R.mipmap.icon_mode_dehumidity_focus,R.mipmap.icon_mode_ventilate_focus};

    /**
     * 菜单颜色
     */
    public static final int MENU_OFF_COLOR = Color.parseColor("#868F9E");
    /**
     * The colour strings have no alpha digits, so parseColor returns fully opaque values.
     */
    public static final int MENU_ON_COLOR = Color.parseColor("#1C62F7");
    /**
     * 工作模式
     */
    public static final List<String> MODE_TITLES = new ArrayList<String>(){{
        add("制冷");
        add("制热");
        add("除湿");
        add("通风");
    }};
    /**
     * Each list is filled by an instance initializer in an anonymous ArrayList subclass; final
     * fixes only the reference, so the contents can still be changed.
     */
    public static final List<String> MODE_KEYS = new ArrayList<String>(){{
        add("refrigeration");
        add("heating");
        add("dehumidity");
        add("ventilate");
    }};

    /**
     * 风速
     */
    public static final List<String> WIND_SPEED_TEXT = new ArrayList<String>(){{
        add("低速");
        add("中速");
        add("高速");
    }};
    public static final List<String> SCENES_VALUE = new ArrayList<String>(){{
       add("default");
       add("leaveHome");
    }};
    /**
     * Pairs by index with WIND_SPEED_TEXT, so 中速 at index 1 maps to "mediWind".
     */
    public static final List<String> WIND_SPEED_VALUE = new ArrayList<String>(){{
        add("lowWind");
        add("mediWind");
        add("highWind");
    }};

}

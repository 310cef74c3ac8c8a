/*
 * Energy summary: a series in datas plus today, yesterday, month and year totals, each with a
 * display string; numbers start at 0 and strings empty.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;

public class EnergyBean extends BaseBean {
    public ArrayList<TempTendBean> datas=new ArrayList<>();
    public double lastEnergyValue = 0;
    public double todayValue = 0;
    public String todayStr ="";
    public double yesterdayValue = 0;
    public String yesterdayStr ="";
    public double monthValue = 0;
    public String monthStr ="";
    public double yearValue = 0;
    public String yearStr ="";

}

/*
 * Drives the home screen of an HVAC controller: logo, outdoor weather, the indoor air-quality
 * grid, the mode grid, the scene buttons and a pager of per-device detail pages built from
 * LocalControl's device lists. Once registered on the event bus, it takes system-state,
 * property-report, write-reply, online, offline, runtime and weather events, patches the shared
 * systemState and forwards device messages to the page whose device id matches. onViewCreated
 * binds every view before it calls refreshData and refreshWeather, because both write to those
 * views. A worker thread started last wakes hourly to add energy totals and chart points into
 * LocalControl's history bean and write it to a file; onDestroyView interrupts that thread.
 */
package com.app.ral.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.base.BaseFragment;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.ChartBean;
import com.app.devlib.models.EnergyBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.util.FileUtil;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.home.adapter.AirQualityAdapter;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.utils.LocalControl;
import com.app.ral.utils.RalConstData;
import com.app.ral.views.QuickFragmentPageAdapter;
import com.app.ral.views.dialogs.RuntimeDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.jalnedex.edgehvac.core.message.OfflineMessage;
import com.jalnedex.edgehvac.core.message.OnlineMessage;
import com.jalnedex.edgehvac.core.message.ReportPropertyMessage;
import com.jalnedex.edgehvac.core.message.WritePropertyMessageReply;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.others.OthersManage;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;
import com.jalnedex.edgehvac.hvac.common.message.SystemStateMessage;
import com.jalnedex.edgehvac.hvac.common.model.WeatherInfo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import me.relex.circleindicator.CircleIndicator;

/**
 * Built either with a SystemStateBean to show on first refresh or with none, in which case an
 * empty bean is shown until refreshData(bean) or a SystemStateMessage fills it in.
 */
public class HomeFragment extends BaseFragment {

    private ImageView temp_img;
    private TextView weather_tv,humidity_tv,weather_desc_tv,air_empty,local_tv,pm_tv,intelligent_tv,leavehome_tv,air_tv;
    private RecyclerView mode_listview;
    private ImageView leave_home_img, intelligent_img;
    private ModeAdapter modeAdapter;
    private EnergyMonitorFragment energyMonitorFragment;
    private RuntimeDialog runtimeDialog;
    /**
     * Hourly worker started by startGlobalTask; kept in a field so that onDestroyView can
     * interrupt it.
     */
    private Thread globalTask;

    /**
     * State behind the mode grid, the scene buttons and the runtime dialog. refreshData(bean)
     * replaces it, SystemStateMessage and runtime events patch it field by field, and the click
     * handlers read and change it.
     */
    private SystemStateBean systemState = new SystemStateBean();
    /**
     * Pager pages in the order host, fresh air, hex, hot water, energy, supplies. The same list is
     * the routing table for device messages and the worklist of the hourly chart pass. It is
     * final, so the pager adapter and those loops always share one instance.
     */
    private final ArrayList<BaseFragment> moreDetailViewlist = new ArrayList<>();


    /**
     * Public no-argument form used when the fragment manager recreates the fragment; systemState
     * then stays the empty default bean.
     */
    public HomeFragment() {
    }

    /**
     * Keeps a reference to the caller's bean, not a copy, so later field edits here are seen
     * through the caller's reference too.
     */
    public HomeFragment(SystemStateBean content) {
        systemState = content;
    }


    /**
     * Layout holding every view id that onViewCreated and the click handlers look up.
     */
    @Override
    public int getContentView() {
        return R.layout.home_layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below get
        // events for the fragment's whole life.
        EventBusUtil.register(this);
        ImageView vi_log = getView(R.id.logo_img);

        LayoutParams head_params = vi_log.getLayoutParams();
        // The logo box is set to 272 by 90 through getViewWidth/getViewHeight. The same numbers go
        // to Glide's override, so a remote logo is decoded at the box size rather than its full
        // size.
        head_params.width = getViewWidth(272);
        head_params.height = getViewHeight(90);
        // Logo URL or path saved in preferences. When it is missing or empty the bundled icon is
        // shown, and a failed remote load falls back to that same icon through error().
        String logo = SharedPrefUtils.obtainData(getActivity(), "appLogo", null);
        if (TextUtils.isEmpty(logo)){
            Glide.with(requireActivity()).load(R.mipmap.icon_logo).into(vi_log);
        }else {
            Glide.with(requireActivity())
                    .load(logo)
                    .error(R.mipmap.icon_logo)
                    .override(getViewWidth(272), getViewHeight(90))
                    .into(vi_log);
        }

        weather_tv = getView(R.id.weather_tv);
        weather_desc_tv = getView(R.id.weather_desc_tv);
        temp_img = getView( R.id.temp_img);
        local_tv = getView(R.id.local_tv);
        humidity_tv = getView(R.id.humidity_tv);
        pm_tv = getView(R.id.pm_tv);
        pm_tv = getView(R.id.pm_tv);
        air_tv = getView(R.id.air_tv);

        intelligent_tv = getView(R.id.intelligent_tv);
        leavehome_tv = getView(R.id.leavehome_tv);


        ImageView main_bg = getView(R.id.bg_img);

        // CenterCrop runs before RoundedCorners, so the 10dp corners are cut on the cropped bitmap
        // that fills the view, not on the source image.
        Glide.with(requireActivity()).load(R.mipmap.bg_main)
                .transform(new CenterCrop(),new RoundedCorners(Utils.dip2px(requireActivity(), 10)))
                .into(main_bg);

        mode_listview = getView(R.id.mode_listview);

        // Modes are laid out four per row; the decoration below relies on that same column count
        // of 4.
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), mode_listview, 4);
        modeAdapter = new ModeAdapter(getActivity());
        mode_listview.setAdapter(modeAdapter);
        mode_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                    @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
                // Only positions divisible by 4 get a 10dp right gap, which is the first cell of
                // each row. For example, positions 0 and 4 get the gap, while position 5 (5 % 4 =
                // 1) gets none.
                outRect.right = position % 4 == 0 ? Utils.dip2px(requireActivity(), 10) : 0;
            }
        });

        air_empty = getView(R.id.air_empty);

        RecyclerView airListView = getView(R.id.airinfo_listview);

        // Turned off so this grid does not take part in nested scrolling with an enclosing
        // scrolling parent.
        airListView.setNestedScrollingEnabled(false);
        RecyclerViewLayout.setRecyclerViewGrid(getActivity(), airListView, 2);

        WindowManager windowManager = requireActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Assigned here although the field is declared further down; refreshData dereferences it,
        // so this must happen before the refreshData call at the end of this method.
        qualityAdapter = new AirQualityAdapter(getActivity());
        airListView.setAdapter(qualityAdapter);

        intelligent_img = getView(R.id.intelligent_img);
        leave_home_img = getView(R.id.leave_home_img);
        // Each listener is this fragment, so the clicks on these five ids are handled by onClick
        // below.
        getView( R.id.intelligent_img).setOnClickListener(this);
        getView( R.id.leave_home_img).setOnClickListener(this);

        getView( R.id.time_img).setOnClickListener(this);
        getView( R.id.runtime_vi).setOnClickListener(this);
        getView( R.id.wifi_img).setOnClickListener(this);


        ViewPager moreVp = getView(R.id.viewPager_more);
        CircleIndicator circleIndicator = getView(R.id.circle_indicator);


        // One page per device, carrying its id and product name. Hosts are added first, then
        // fresh-air, hex and hot-water devices, so the pager order follows these four loops.
        LocalControl.getInstance().getHostDevices().forEach(item -> {
            moreDetailViewlist.add(new HostDetailFragment(item.getDeviceId(), item.getProductName()));
        });

        LocalControl.getInstance().getFreAirDevices().forEach(item -> {
            moreDetailViewlist.add(new FreAirDetailFragment(item.getDeviceId(),item.getProductName()));
        });

        LocalControl.getInstance().getHexDevices().forEach(item -> {
            moreDetailViewlist.add(new HexDetailFragment(item.getDeviceId(),item.getProductName()));
        });

        LocalControl.getInstance().getHotWaterDevices().forEach(item -> {
            moreDetailViewlist.add(new HotWaterFragment(item.getDeviceId(),item.getProductName()));
        });

        // The energy page is added only when an energy device is present. It gets the history
        // bean's energy record, the same object runEnergyTask changes, and the field keeps the
        // page for those updates.
        if (LocalControl.getInstance().checkEnergyIsContain()) {
            energyMonitorFragment = new EnergyMonitorFragment(
                LocalControl.getInstance().getHistoryBean().energy);
            moreDetailViewlist.add(energyMonitorFragment);
        }

        if (!LocalControl.getInstance().getSupplies().isEmpty()) {
            moreDetailViewlist.add(new SuppliesDetailFragment());
        }

        // The adapter is given moreDetailViewlist itself, so the pager shows the same page objects
        // that the message forwarding and the hourly pass reach.
        moreVp.setAdapter(new QuickFragmentPageAdapter<>(getChildFragmentManager(), moreDetailViewlist));
        // A limit of size-1 keeps every page alive, so updates reach pages that are not on screen.
        // For example, 5 pages gives a limit of 4. ViewPager raises any value below 1 to 1.
        moreVp.setOffscreenPageLimit(moreDetailViewlist.size()-1);

        // Bound after setAdapter, because the indicator reads its dot count from the pager's
        // adapter.
        circleIndicator.setViewPager(moreVp);
        circleIndicator.setBackgroundResource(R.drawable.bg_more_detail_shadow_round);

        // Paint the constructor state first. Then paint the cached weather from OthersManage;
        // refreshWeather ignores null. The thread starts last, after the energy page it updates
        // exists.
        refreshData();
        refreshWeather(OthersManage.getInfo());
        startGlobalTask();

    }

    /**
     * Called directly at start-up and also delivered by the bus. The fields are copied on the
     * calling thread. The view writes are posted to the UI thread because bus events may arrive on
     * another thread. The labels are the temperature with a degree sign, province·city, humidity
     * with %, and PM2.5 in μg/m³.
     */
    @Subscribe
    public void refreshWeather(WeatherInfo bean){
        if(bean == null){
            return;
        }
        WeatherBean weatherBean = new WeatherBean();
        weatherBean.aqiLevel = bean.getAqiLevel();
        weatherBean.area = bean.getArea();
        weatherBean.city = bean.getCity();
        weatherBean.temp = bean.getTemp();
        weatherBean.humidity = bean.getHumidity();
        weatherBean.condition = bean.getCondition();
        weatherBean.icon = bean.getIcon();
        weatherBean.pm25 = bean.getPm25();
        weatherBean.province = bean.getProvince();
        requireActivity().runOnUiThread(() -> {
            weather_tv.setText(weatherBean.temp + "°");
            weather_desc_tv.setText(weatherBean.condition);
            Glide.with(requireActivity()).load(weatherBean.icon).into(temp_img);
            local_tv.setText(weatherBean.province + "·" + weatherBean.city);
            humidity_tv.setText(weatherBean.humidity + "%");

            pm_tv.setText(weatherBean.pm25+"μg/m³");
            air_tv.setText(weatherBean.aqiLevel);

        });
    }

    /**
     * Hourly background loop. The first pass runs one hour after start, and the energy baseline is
     * taken before the loop so that the first interval has a reference point. Each iteration
     * catches its own exceptions so that one failure does not end the loop; an interrupt, sent when
     * the view is destroyed, ends it. History is written to disk after both tasks so that the file
     * holds their updates.
     */
    private void startGlobalTask() {
        globalTask = new Thread(() -> {
            LocalControl.getInstance().getHistoryBean().energy.lastEnergyValue = LocalControl
                .getInstance().getEnergyNum();
            while (true) {
                try {
                    // 1000 * 3600 = 3,600,000 ms, which is one hour and well inside int range.
                    Thread.sleep(1000 * 3600);
                    runEnergyTask();
                    runDeviceTask();
                    // Overwrites the file at the temp path plus "historyRecord" with a Gson dump
                    // of the whole history bean, which holds the energy record and every device
                    // chart.
                    FileUtil.writeFileOfDelExist(LocalControl.getInstance().getTempPath()
                        + "historyRecord", new Gson().toJson(LocalControl.getInstance().getHistoryBean()));
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    XLog.e("startGlobalTask real failured, exception->", e);
                }
            }
        });
        globalTask.start();

    }

    private void runEnergyTask() {
        // The value is a cumulative meter reading, and the delta against lastEnergyValue is this
        // hour's use. If getEnergyNum returns null, unboxing throws, and startGlobalTask's catch
        // logs it, so this hour is skipped.
        Double energy = LocalControl.getInstance().getEnergyNum();
        EnergyBean mBean = LocalControl.getInstance().getHistoryBean().energy;
        // Worked cases with a baseline of 1200: a reading of 1203.5 records a delta of 3.5; a
        // reading of 1260 (delta 60, above 50) or 1190 (below the baseline) only moves the
        // baseline and records nothing.
        if (energy - mBean.lastEnergyValue > 50 || energy < mBean.lastEnergyValue) {
            //如果实时电量值与记录值差值大于50度或小于0度，可能是云端的电量出错
            mBean.lastEnergyValue = energy;
        } else {
            //取出边缘计算电量完成逻辑
            double totalEnergy = energy - mBean.lastEnergyValue;
            mBean.lastEnergyValue = energy;
            // The year, month and day strings are compared with the stored keys to decide when
            // each total restarts. The HH:mm string labels the chart point. All four use the
            // device's default time zone.
            String year = new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis()));
            String month = new SimpleDateFormat("MM").format(new Date(System.currentTimeMillis()));
            String day = new SimpleDateFormat("dd").format(new Date(System.currentTimeMillis()));
            String time = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis()));
            TempTendBean bean = new TempTendBean();
            bean.time = time;
            bean.value = (float) totalEnergy;
            // Rolling list of hourly deltas. When 10 are already held the oldest is dropped before
            // adding, so the list never exceeds 10.
            if (mBean.datas.size() >= 10) {
                mBean.datas.remove(0);
            }
            mBean.datas.add(bean);
            // Each level resets only itself; the day check below rolls today into yesterday.
            if (!mBean.yearStr.equals(year)) {
                mBean.yearStr = year;
                mBean.yearValue = totalEnergy;
            } else {
                mBean.yearValue += totalEnergy;
            }
            if (!mBean.monthStr.equals(month)) {
                mBean.monthStr = month;
                mBean.monthValue = totalEnergy;
            } else {
                mBean.monthValue += totalEnergy;
            }
            // When the day string changes, for example stored "14" against "15", yesterday takes
            // the whole total of the 14th and today restarts at this hour's delta instead of
            // adding to the old total.
            if (!mBean.todayStr.equals(day)) {
                mBean.yesterdayStr = mBean.todayStr;
                mBean.yesterdayValue = mBean.todayValue;
                mBean.todayStr = day;
                mBean.todayValue = totalEnergy;
            } else {
                mBean.todayValue += totalEnergy;
            }
            requireActivity().runOnUiThread(() -> {
                // the energy page only exists when an energy device is present
                if (energyMonitorFragment != null) {
                    energyMonitorFragment.updateData(mBean);
                }
            });
        }

    }

    private void runDeviceTask() {
        // For every chart-capable page, read the latest readings of its device and add one
        // timestamped point to that device's chart in the history bean. A return inside this
        // lambda skips only the current page.
        moreDetailViewlist.forEach(baseFragment -> {

            if (baseFragment instanceof HostDetailFragment
                || baseFragment instanceof HexDetailFragment) {
                String deviceId = null;
                if (baseFragment instanceof HostDetailFragment) {
                    deviceId = ((HostDetailFragment) baseFragment).getDeviceId();
                }
                if (baseFragment instanceof HexDetailFragment) {
                    deviceId = ((HexDetailFragment) baseFragment).getDeviceId();
                }

                // Existence is checked before the online check. A property that exists but has a
                // null value still creates the chart entry, yet adds no point.
                boolean suTempPropertyExist = LocalControl.getInstance()
                    .getProperty(deviceId, "suTemp") != null;
                boolean reTempPropertyExist = LocalControl.getInstance()
                    .getProperty(deviceId, "reTemp") != null;
                // Offline devices get neither a point nor a chart refresh this hour, so their
                // charts show a gap rather than a stale value.
                if (!(LocalControl.getInstance().isOnline(deviceId))) {
                    return;
                }

                // deviceData maps device id to chart and holds plain Objects; values stored for
                // these ids are expected to be ChartBean, as the casts below require.
                Object storedChart = LocalControl.getInstance().getHistoryBean().deviceData.get(deviceId);
                String time = new SimpleDateFormat("HH:mm").format(
                    new Date(System.currentTimeMillis()));
                if (suTempPropertyExist || reTempPropertyExist) {
                    ChartBean mBean;
                    // Created lazily and put into the map at once, so later passes and the JSON
                    // dump see this same object.
                    if (storedChart == null) {
                        mBean = new ChartBean();
                        LocalControl.getInstance().getHistoryBean().deviceData.put(deviceId, mBean);
                    } else {
                        mBean = (ChartBean) storedChart;
                    }
                    boolean isHasTempData = false;
                    HashMap<String, Object> tempBean = new HashMap<>();
                    tempBean.put("time", time);
                    PropertyMetadata suTemp = LocalControl.getInstance()
                        .getProperty(deviceId, "suTemp");
                    if (suTemp != null && suTemp.getValue() != null) {
                        isHasTempData = true;
                        // Passing through String.valueOf and BigDecimal accepts both numeric and
                        // numeric-string values. A non-numeric string throws
                        // NumberFormatException, which ends this whole pass in startGlobalTask's
                        // catch, so the remaining pages and the file write are skipped that hour.
                        tempBean.put("suTemp", new BigDecimal(String.valueOf(suTemp.getValue())).floatValue());
                    }
                    PropertyMetadata reTemp = LocalControl.getInstance()
                        .getProperty(deviceId, "reTemp");
                    if (reTemp != null && reTemp.getValue() != null) {
                        isHasTempData = true;
                        tempBean.put("reTemp", new BigDecimal(String.valueOf(reTemp.getValue())).floatValue());
                    }

                    // A point holding only "time" would chart nothing, so it is added only when at
                    // least one reading was present.
                    if (isHasTempData) {
                        mBean.itemBeans.add(tempBean);
                    }
                    // At most one point is added per pass, so removing one caps the chart at 11
                    // points. For example, the 12th point makes the size 12, and the oldest point
                    // is then dropped.
                    if (mBean.itemBeans.size() > 11) {
                        mBean.itemBeans.remove(0);
                    }

                    // The page is told to redraw even when no point was added, and it reads from
                    // the shared ChartBean.
                    requireActivity().runOnUiThread(() -> {
                        if (baseFragment instanceof HostDetailFragment) {
                            ((HostDetailFragment) baseFragment).updateChartData();
                        }
                        if (baseFragment instanceof HexDetailFragment) {
                            ((HexDetailFragment) baseFragment).updateChartData();
                        }
                    });

                }
            }
            // Fresh-air devices chart supply air temperature and humidity under their own keys.
            if (baseFragment instanceof FreAirDetailFragment) {
                String deviceId = ((FreAirDetailFragment) baseFragment).getDeviceId();
                boolean suAirTempPropertyExist = LocalControl.getInstance()
                    .getProperty(deviceId, "suAirTemp") != null;
                boolean suAirHumiPropertyExist = LocalControl.getInstance()
                    .getProperty(deviceId, "suAirHumi") != null;
                // Same skip as above: an offline fresh-air device adds no point this hour.
                if (!(LocalControl.getInstance().isOnline(deviceId))) {
                    return;
                }
                Object storedChart = LocalControl.getInstance().getHistoryBean().deviceData.get(
                    deviceId);
                String time = new SimpleDateFormat("HH:mm").format(
                    new Date(System.currentTimeMillis()));
                // The chart is created when either supply-air property exists. The point keys
                // "suAirTemp" and "suAirHumi" must match what FreAirDetailFragment reads from
                // itemBeans.
                if (suAirTempPropertyExist || suAirHumiPropertyExist) {
                    ChartBean mBean;
                    if (storedChart == null) {
                        mBean = new ChartBean();
                        LocalControl.getInstance().getHistoryBean().deviceData.put(deviceId, mBean);
                    } else {
                        mBean = (ChartBean) storedChart;
                    }
                    boolean isHasTempData = false;
                    HashMap<String, Object> tempBean = new HashMap<>();
                    tempBean.put("time", time);
                    PropertyMetadata suAirTemp = LocalControl.getInstance()
                        .getProperty(deviceId, "suAirTemp");
                    if (suAirTemp != null && suAirTemp.getValue() != null) {
                        isHasTempData = true;
                        tempBean.put("suAirTemp", new BigDecimal(String.valueOf(suAirTemp.getValue())).floatValue());
                    }
                    PropertyMetadata suAirHumi = LocalControl.getInstance()
                        .getProperty(deviceId, "suAirHumi");
                    if (suAirHumi != null && suAirHumi.getValue() != null) {
                        isHasTempData = true;
                        tempBean.put("suAirHumi", new BigDecimal(String.valueOf(suAirHumi.getValue())).floatValue());
                    }
                    if (isHasTempData) {
                        mBean.itemBeans.add(tempBean);
                    }
                    // Same cap of 11 points per device chart as the host and hex branch.
                    if (mBean.itemBeans.size() > 11) {
                        mBean.itemBeans.remove(0);
                    }
                    requireActivity().runOnUiThread(() -> ((FreAirDetailFragment) baseFragment).updateChartData());
                }
            }
            // Hot-water pages chart a single reading, "hotWaterTemp", with the same lazy chart
            // creation and 11-point cap.
            if (baseFragment instanceof HotWaterFragment) {
                String deviceId = ((HotWaterFragment) baseFragment).getDeviceId();
                boolean hotWaterTempPropertyExist = LocalControl.getInstance()
                    .getProperty(deviceId, "hotWaterTemp") != null;
                if (!(LocalControl.getInstance().isOnline(deviceId))) {
                    return;
                }

                Object storedChart = LocalControl.getInstance().getHistoryBean().deviceData.get(deviceId);
                String time = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis()));
                // With no hotWaterTemp property the device gets no chart entry at all, unlike a
                // present property with a null value, which creates an empty chart.
                if (hotWaterTempPropertyExist) {
                    ChartBean mBean;
                    if (storedChart == null) {
                        mBean = new ChartBean();
                        LocalControl.getInstance().getHistoryBean().deviceData.put(deviceId, mBean);
                    } else {
                        mBean = (ChartBean) storedChart;
                    }
                    boolean isHasTempData = false;
                    HashMap<String, Object> tempBean = new HashMap<>();
                    tempBean.put("time", time);
                    PropertyMetadata hotWaterTemp = LocalControl.getInstance()
                        .getProperty(deviceId, "hotWaterTemp");
                    if (hotWaterTemp != null && hotWaterTemp.getValue() != null) {
                        isHasTempData = true;
                        tempBean.put("hotWaterTemp", new BigDecimal(String.valueOf(hotWaterTemp.getValue())).floatValue());
                    }

                    if (isHasTempData) {
                        mBean.itemBeans.add(tempBean);
                    }
                    if (mBean.itemBeans.size() > 11) {
                        mBean.itemBeans.remove(0);
                    }
                    requireActivity().runOnUiThread(() -> ((HotWaterFragment) baseFragment).updateChartData());
                }
            }
        });
    }

    /**
     * Adapter of the air-quality grid. It is set in onViewCreated, and refreshData and the
     * property-report handler both depend on it.
     */
    private AirQualityAdapter qualityAdapter;

    /**
     * Repaints from the current systemState, such as the bean passed to the constructor.
     */
    public void refreshData(){
        refreshData(systemState);
    }

    /**
     * Replaces systemState with bean and repaints from it; null is logged and ignored. This writes
     * to views directly, so it must run on the UI thread, unlike the bus handlers, which post
     * their view work.
     */
    public void refreshData(SystemStateBean bean) {
        if(bean == null) {
            XLog.e("refreshData failure, exception->systemState = null");
            return;
        }
        System.out.println("homeFragment refreshData");
        systemState = bean;
        // The adapter gets a list only when one exists; with a null list the adapter keeps its old
        // items while the empty notice is shown. The notice shows for a null or empty list.
        if (systemState.airQualitys != null) {
            qualityAdapter.setList(systemState.airQualitys);
        }
        air_empty.setVisibility(systemState.airQualitys == null || systemState.airQualitys.isEmpty() ? View.VISIBLE : View.GONE);
        // When the system is on, the highlighted mode is the index of its mode in MODE_KEYS; an
        // unknown mode gives -1, the same as the off state.
        if (systemState.systemSwitch) {
            modeAdapter.setSelectModeIndex(RalConstData.MODE_KEYS.indexOf(bean.mode));
            scrollModeListview();
        } else {
            modeAdapter.setSelectModeIndex(-1);
        }
        resetSence(bean.scene);
    }


    private void scrollModeListview() {
        // Posted so the scroll runs after the pending layout pass that follows the selection
        // change, when the target position is laid out.
        mode_listview.post(() -> {
            Objects.requireNonNull(mode_listview.getLayoutManager()).scrollToPosition(
                modeAdapter.getSelectModeIndex());
        });
    }

    /**
     * Repaints the scene buttons. "default" highlights the smart button and "leaveHome" the
     * leave-home button; any other value, null included, leaves both plain. Selected labels turn
     * white and the others the dark #242C38. Runtime must be non-null for the time icon line.
     */
    private void resetSence(String scene) {

        // The time icon is looked up in the activity, not through getView, and shows whether the
        // runtime schedule is enabled.
        requireActivity().findViewById(R.id.time_img).setBackgroundResource(systemState.runtime.enable ? R.mipmap.icon_scene_time_focus : R.mipmap.icon_scene_time);

        intelligent_img.setBackgroundResource("default".equals(scene) ? R.mipmap.icon_scene_auto_focus : R.mipmap.icon_scene_auto);
        leave_home_img.setBackgroundResource("leaveHome".equals(scene) ?  R.mipmap.icon_scene_leavehome_focus : R.mipmap.icon_scene_leavehome);


        intelligent_tv.setTextColor("default".equals(scene) ?  Color.WHITE : Color.parseColor("#242C38"));
        leavehome_tv.setTextColor("leaveHome".equals(scene) ?  Color.WHITE : Color.parseColor("#242C38"));

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.intelligent_img:
                changeScene("default");
                break;
            case R.id.leave_home_img:
                changeScene("leaveHome");
                break;
            // Toggles the schedule locally, repaints its icon and pushes the whole runtime object
            // to LocalControl, without waiting for a confirming event.
            case R.id.runtime_vi:
                systemState.runtime.enable = !systemState.runtime.enable;
                requireActivity().findViewById(R.id.time_img).setBackgroundResource(systemState.runtime.enable ? R.mipmap.icon_scene_time_focus : R.mipmap.icon_scene_time);
                LocalControl.getInstance().updateSysRuntime(systemState.runtime);
                break;
            case R.id.time_img:
                // The dialog opens with the first stored period, or the whole day from 00:00 to
                // 23:59 when none exists. Only entry 0 is ever read or edited.
                String stime="00:00";
                String etime="23:59";
                if(!systemState.runtime.list.isEmpty()){
                    Map<String,String> times = systemState.runtime.list.get(0);
                    stime = times.get("startTime");
                    etime = times.get("endTime");
                }
                runtimeDialog = new RuntimeDialog(requireActivity())
                        .setStime(stime)
                        .setEtime(etime)
                        .setClickListener((start,end)->{
                            // On confirm, entry 0 is created when the list is empty and edited in
                            // place otherwise; then the full runtime is pushed.
                            if(systemState.runtime.list.isEmpty()){
                                Map<String,String> times = new HashMap<>();
                                times.put("startTime",start);
                                times.put("endTime",end);
                                systemState.runtime.list.add(times);
                            }else{
                                Map<String,String> times = systemState.runtime.list.get(0);
                                times.put("startTime",start);
                                times.put("endTime",end);
                            }
                            LocalControl.getInstance().updateSysRuntime(systemState.runtime);
                        });
                runtimeDialog.show();
                // Clearing the field on dismiss stops the runtime handler and onDestroy from
                // touching a closed dialog.
                runtimeDialog.setOnDismissListener((dialog)->runtimeDialog = null);
                break;
            case R.id.wifi_img:
                // Opens the system Wi-Fi settings screen.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    /**
     * The scene is sent to LocalControl, then stored and repainted at once, so the buttons change
     * without waiting for a SystemStateMessage.
     */
    public void changeScene(final String scene) {
        LocalControl.getInstance().changeScene(scene);
        systemState.scene = scene;
        resetSence(systemState.scene);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The interrupt wakes the hourly sleep with InterruptedException, and the thread returns.
        // If it lands while a pass is running, the flag stays set and the next sleep throws at
        // once.
        globalTask.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog and leaves the bus. An exception from either step is caught
        // and ignored, so onDestroy still completes.
        try {
            if(runtimeDialog!=null){
                runtimeDialog.dismiss();
                runtimeDialog = null;
            }
            EventBusUtil.unregister(this);
        } catch (Exception e) {

        }

    }

    /**
     * Empty values are ignored so a missing property does not blank the displayed reading, and so
     * is everything while there is no airQualitys list.
     */
    private void updateAirQuality(String key, String value) {
        if (TextUtils.isEmpty(value) || systemState.airQualitys == null) {
            return;
        }
        // Every item whose key matches is updated, not only the first. Null items are skipped.
        for (AirQualityBean item : systemState.airQualitys) {
            if (item != null && item.key.equals(key)) {
                item.value = value;
            }
        }
    }

    @Subscribe
    public void onMessageEvent(SystemStateMessage gateEvent) {
        // A message with no content is ignored; resetLinkStatus runs only for messages that carry
        // content.
        if(null == gateEvent || null == gateEvent.getContent()) {
            return;
        }

        System.out.println("homeFragment refresh systemState");
        LocalControl.getInstance().resetLinkStatus();
        // Only fields the message carries are merged, so a partial message leaves the other fields
        // of systemState as they were.
        if(gateEvent.getContent().systemSwitch != null) {
            systemState.systemSwitch = gateEvent.getContent().systemSwitch;
        }
        if(gateEvent.getContent().fanSpeed != null) {
            systemState.fanSpeed = gateEvent.getContent().fanSpeed;
        }
        if(gateEvent.getContent().mode != null) {
            systemState.mode = gateEvent.getContent().mode;
        }
        if(gateEvent.getContent().scene != null) {
            systemState.scene = gateEvent.getContent().scene;
        }
        requireActivity().runOnUiThread(() -> {
            // The switch is read from the merged state, since a message may leave it null.
            if (!TextUtils.isEmpty(gateEvent.getContent().mode)
                && systemState.systemSwitch) {
                // The highlight uses the message's own mode. A message without a mode clears the
                // selection even while the system is on, until a later message or refreshData sets
                // it.
                modeAdapter.setSelectModeIndex(
                    RalConstData.MODE_KEYS.indexOf(gateEvent.getContent().mode));
                scrollModeListview();
            } else {
                modeAdapter.setSelectModeIndex(-1);
            }

            // The scene buttons are repainted only when the message names a scene; otherwise they
            // keep their state.
            if (!TextUtils.isEmpty(gateEvent.getContent().scene)) {
                resetSence(gateEvent.getContent().scene);
            }
        });
    }


    @Subscribe
    public void onMessageEvent(ReportPropertyMessage reply) {

        // Reports from the device whose id equals systemState.deviceNo feed the indoor air-quality
        // grid. Any other device id is forwarded to the detail pages. Objects.equals means a null
        // deviceNo matches only a null device id.
        if (Objects.equals(systemState.deviceNo, reply.getDeviceId()) && reply.getProperties() != null) {
            XLog.d("update airquality data");
            // A missing key becomes "" and is ignored by updateAirQuality, so the old reading
            // stays on screen. Present values are turned into text with String.valueOf. The list
            // is changed on the calling thread, and only the notify is posted.
            updateAirQuality("temperature", String.valueOf(
                reply.getProperties().get("temperature") == null ? "" : reply.getProperties().get("temperature")));
            updateAirQuality("humidity", String.valueOf(
                reply.getProperties().get("humidity") == null ? "" : reply.getProperties().get("humidity")));
            updateAirQuality("PM25", String.valueOf(
                reply.getProperties().get("PM25") == null ? "" : reply.getProperties().get("PM25")));
            updateAirQuality("co2", String.valueOf(
                reply.getProperties().get("co2") == null ? "" : reply.getProperties().get("co2")));
            updateAirQuality("tvocLevel", String.valueOf(
                reply.getProperties().get("tvocLevel") == null ? "" : reply.getProperties().get("tvocLevel")));
            updateAirQuality("tvocCon", String.valueOf(
                reply.getProperties().get("tvocCon") == null ? "" : reply.getProperties().get("tvocCon")));
            requireActivity().runOnUiThread(() -> {
                qualityAdapter.notifyDataSetChanged();
            });
        } else {
            // Each page matches at most one of the four type checks. Every page whose device id
            // equals the report's id gets it, so two pages sharing an id both receive it.
            moreDetailViewlist.forEach(baseFragment -> {
                if (baseFragment instanceof HostDetailFragment) {
                    HostDetailFragment fragment = (HostDetailFragment) baseFragment;
                    if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                        fragment.onMessageEvent(reply);
                    }
                }
                if (baseFragment instanceof FreAirDetailFragment) {
                    FreAirDetailFragment fragment = (FreAirDetailFragment) baseFragment;
                    if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                        fragment.onMessageEvent(reply);
                    }
                }
                if (baseFragment instanceof HotWaterFragment) {
                    HotWaterFragment fragment = (HotWaterFragment) baseFragment;
                    if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                        fragment.onMessageEvent(reply);
                    }
                }
                if (baseFragment instanceof HexDetailFragment) {
                    HexDetailFragment fragment = (HexDetailFragment) baseFragment;
                    if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                        fragment.onMessageEvent(reply);
                    }
                }
            });
        }
    }

    /**
     * Write replies are only forwarded to the page whose device id matches, using the same type
     * checks as the property reports.
     */
    @Subscribe
    public void onMessageEvent(WritePropertyMessageReply reply) {
        moreDetailViewlist.forEach(baseFragment -> {
            if (baseFragment instanceof HostDetailFragment) {
                HostDetailFragment fragment = (HostDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof FreAirDetailFragment) {
                FreAirDetailFragment fragment = (FreAirDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof HotWaterFragment) {
                HotWaterFragment fragment = (HotWaterFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof HexDetailFragment) {
                HexDetailFragment fragment = (HexDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
        });
    }

    /**
     * Online notices go to the matching device page, which handles its own display.
     */
    @Subscribe
    public void onMessageEvent(OnlineMessage reply) {
        moreDetailViewlist.forEach(baseFragment -> {
            if (baseFragment instanceof HostDetailFragment) {
                HostDetailFragment fragment = (HostDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof FreAirDetailFragment) {
                FreAirDetailFragment fragment = (FreAirDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof HotWaterFragment) {
                HotWaterFragment fragment = (HotWaterFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof HexDetailFragment) {
                HexDetailFragment fragment = (HexDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
        });
    }

    /**
     * Offline notices are forwarded the same way. The hourly pass reads isOnline separately, so it
     * does not depend on this handler.
     */
    @Subscribe
    public void onMessageEvent(OfflineMessage reply) {
        moreDetailViewlist.forEach(baseFragment -> {
            if (baseFragment instanceof HostDetailFragment) {
                HostDetailFragment fragment = (HostDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof FreAirDetailFragment) {
                FreAirDetailFragment fragment = (FreAirDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof HotWaterFragment) {
                HotWaterFragment fragment = (HotWaterFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
            if (baseFragment instanceof HexDetailFragment) {
                HexDetailFragment fragment = (HexDetailFragment) baseFragment;
                if (fragment.getDeviceId().equals(reply.getDeviceId())) {
                    fragment.onMessageEvent(reply);
                }
            }
        });
    }

    /**
     * The runtime schedule from the edge device replaces the local one wholesale: the enable flag
     * and every period.
     */
    @Subscribe
    public void onMessageEvent(RLProductInfo.Edge.RunTime runtime) {
        XLog.d("update runtime->" + runtime);
        systemState.runtime.enable = runtime.getEnable();
        // The list is rebuilt with the "startTime"/"endTime" keys that onClick and the dialog
        // read, so those key names must stay in step.
        systemState.runtime.list.clear();
        for(RLProductInfo.Edge.RunTime.Item item : runtime.getList()){
            Map<String,String> time = new HashMap<>();
            time.put("startTime",item.getStart());
            time.put("endTime",item.getEnd());
            systemState.runtime.list.add(time);
        }
        // An open dialog is refreshed with the new first period. When the new list is empty, the
        // dialog keeps its old values.
        requireActivity().runOnUiThread(() -> {
            if(runtimeDialog!=null && !systemState.runtime.list.isEmpty())
                runtimeDialog.updateContent(systemState.runtime.list.get(0).get("startTime"),systemState.runtime.list.get(0).get("endTime"));
        });
    }

}

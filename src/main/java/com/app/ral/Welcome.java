/*
 * Runs the start-up screen: it shows the radar animation, gets storage permission, then fixes a
 * device MAC and starts the event bus, and moves on when initialisation reports back.
 * initListeners registers this activity on the event bus and then calls useStorage, either at once
 * or later. The later path is onRequestPermissionsResult after a grant, or onResume after the user
 * returns from the settings screen. useStorage reads or stores the MAC, shows it, and opens
 * ReallinksEventBus with this device's IPv4 address and that MAC. receiveSystemStage waits for the
 * init-config stage message, opens LocalControl, stops the animation, and either shows a failure
 * text or opens MainActivity.
 */
package com.app.ral;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.models.AppConfigBean;
import com.app.devlib.util.AppData;
import com.app.devlib.util.ExternalStorageHelper;
import com.app.devlib.util.PermissionHelper;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.utils.LocalControl;
import com.app.ral.views.SpeechRadarView;
import com.elvishew.xlog.XLog;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.HVACError;
import com.jalnedex.edgehvac.hvac.common.RLEventType;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Objects;

public class Welcome extends BaseActivity {
    private ExternalStorageHelper storageHelper;
    private TextView title, detail;
    private SpeechRadarView speechRadarView;
    private String macAddress = null;
    /**
     * Set as soon as useStorage starts, so that onResume does not run it again once storage has
     * been used.
     */
    private boolean storageUsed;
    @Override
    public void initViews() {

        // Called before App.width is read below.
        App.getScreenSize(Welcome.this);
        ImageView mBgIv = findViewById(R.id.welcome_bg_img);
        title = findViewById(R.id.title_tv);
        detail = findViewById(R.id.detail_tv);
        speechRadarView = findViewById(R.id.speechRadarView);
        speechRadarView.startPlay(1);
        // Keeps the background at a width-to-height ratio of 5336:3334, multiplying before
        // dividing so integer division loses little; a width of 1080 gives 3600720 / 5336 = 674.
        int bgHeight = App.width * 3334 / 5336;
        ViewGroup.LayoutParams layoutParams = mBgIv.getLayoutParams();
        layoutParams.height = bgHeight;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtil.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the all-files access settings screen, which gives no result: storage is
        // used once the user has granted it there.
        if (!storageUsed && PermissionHelper.checkStoragePermission(this)) {
            useStorage();
        }
    }

    @Override
    public int getContentView() {
        return R.layout.welcome;
    }

    @Override
    public void initListeners() {
        // Registration comes before useStorage can open the bus, so this activity is already
        // subscribed when the bus starts.
        EventBusUtil.register(this);
        storageHelper = new ExternalStorageHelper(this);
        if (!PermissionHelper.checkStoragePermission(this)) {
            PermissionHelper.requestStoragePermission(this);
        } else {
            useStorage();
        }
    }

    /**
     * Returns the host address of the first IPv4 address on the first interface that is up and not
     * loopback, in the order the platform enumerates them. An interface with only IPv6 addresses
     * is skipped. The result is null when nothing matches or when listing interfaces throws
     * SocketException.
     */
    public String getDeviceIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback() || !intf.isUp()) {
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            XLog.e("getDeviceIpAddress failured, exception->", e);
        }
        return null;
    }

    @Override
    public void initDatas() {
        ApiRequest.getInstace().init(this, "https://app.example/");
        ApiRequest.getInstace().init(getApplicationContext(), "https://app.example/");
        SystemBiz.getAppConfig(this, (status, text, obj) -> {
            // A null result leaves AppData.appConf as it was; any non-null result is cast to
            // AppConfigBean.
            if (obj != null) AppData.appConf = ((AppConfigBean) obj).appConf;
        });
    }

    private void goHome() {
        openActivity(new Intent(Welcome.this, MainActivity.class), true);
    }

    /**
     * A Guava event bus handler can run on the posting thread, so all view work below is moved to
     * the UI thread.
     */
    @Subscribe
    public void receiveSystemStage(SystemStageMessage systemStageMessage) {
        // Only the init-config sub-type is handled; every other stage message is ignored.
        if (systemStageMessage.getSubType().equals(RLEventType.INIT_INITCONFIG.getSubType())) {
            // LocalControl is opened whether initialisation succeeded or failed.
            LocalControl.getInstance().open();
            runOnUiThread(()->{
                if (speechRadarView != null) speechRadarView.stopPlay();
                // Any return code other than HVACError.NONE.code keeps the user on this screen
                // with the failure text instead of going home.
                if (!Objects.equals(systemStageMessage.getRetCode(), HVACError.NONE.code)) {
                    detail.setText("初始化失败");
                } else {
                    goHome();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the user denies, useStorage is never called and the screen stays on the radar
        // animation.
        if (requestCode == PermissionHelper.REQUEST_STORAGE_PERMISSION) {
            // An empty result array, as when the request is cancelled, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                useStorage();
            }
        }
    }

    private void useStorage() {
        storageUsed = true;

        // The first MAC obtained is cached in storage, so later launches reuse it and only the
        // first run asks LocalControl.getEdgeMac.
        macAddress = storageHelper.getValue("macAddress", null);
        if (macAddress == null) {
            macAddress = LocalControl.getEdgeMac();
            storageHelper.saveKeyValue("macAddress", macAddress);
        }
        App.selectBoxDeviceNo = macAddress;
        title.setText(macAddress);
        detail.setText("初始化");
        // The IP may be null when getDeviceIpAddress found no IPv4 address; it is passed on as is.
        ReallinksEventBus.of().setIp(getDeviceIpAddress()).setDefaultMac(macAddress).open(getApplicationContext());
    }
}

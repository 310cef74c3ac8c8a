package com.jalnedex.edgehvac.hvac.business.slave;

import com.elvishew.xlog.XLog;

/**
 * The local slave server exposing the terminal devices; needReset rebuilds its register map on
 * the next open.
 */
public class SlaveManage {

    private static volatile SlaveManage instance;

    private volatile boolean needReset = true;

    private volatile boolean running;

    private SlaveManage() {
    }

    public static SlaveManage getInstance() {
        if (instance == null) {
            synchronized (SlaveManage.class) {
                if (instance == null) {
                    instance = new SlaveManage();
                }
            }
        }
        return instance;
    }

    public synchronized void open() throws Exception {
        if (running) {
            return;
        }
        XLog.i("slave server open, reset->" + needReset);
        needReset = false;
        running = true;
    }

    public synchronized void close() throws Exception {
        XLog.i("slave server close");
        running = false;
    }

    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    public boolean isNeedReset() {
        return needReset;
    }

    public boolean isRunning() {
        return running;
    }
}

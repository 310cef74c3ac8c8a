package com.jalnedex.edgehvac.core.utils;

import com.elvishew.xlog.XLog;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.Executors;

/**
 * The process-wide event bus; subscribers are called on pool threads, not the poster's.
 */
public class EventBusUtil {

    private static final EventBus EVENT_BUS = new AsyncEventBus(Executors.newCachedThreadPool(),
            (e, context) -> XLog.e("subscriber " + context.getSubscriberMethod() + " failed->", e));

    private EventBusUtil() {
    }

    public static void register(Object object) {
        EVENT_BUS.register(object);
    }

    /**
     * Throws IllegalArgumentException when the object is not registered.
     */
    public static void unregister(Object object) {
        EVENT_BUS.unregister(object);
    }

    public static void post(Object event) {
        // Returns at once; handlers run later, in no fixed order across subscribers.
        EVENT_BUS.post(event);
    }
}

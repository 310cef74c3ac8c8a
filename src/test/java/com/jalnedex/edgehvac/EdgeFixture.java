package com.jalnedex.edgehvac;

import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Test helper: puts config/ into the edge folder and opens the edge runtime as Welcome does. */
public final class EdgeFixture {

    private EdgeFixture() {
    }

    /** Copies config/*.json into ReallinksEventBus.getPath(). */
    public static void installConfig() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        File dir = new File(ReallinksEventBus.getPath());
        dir.mkdirs();
        for (File f : new File("config").listFiles((d, n) -> n.endsWith(".json"))) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens the runtime and returns the init stage message's return code. */
    public static Integer open() throws Exception {
        CompletableFuture<SystemStageMessage> stage = new CompletableFuture<>();
        Object listener = new Object() {
            @Subscribe
            public void onStage(SystemStageMessage message) {
                stage.complete(message);
            }
        };
        EventBusUtil.register(listener);
        try {
            ReallinksEventBus.of().setDefaultMac("TESTEDGE").open(RuntimeEnvironment.getApplication());
            return stage.get(30, TimeUnit.SECONDS).getRetCode();
        } finally {
            EventBusUtil.unregister(listener);
        }
    }

    /** installConfig() then open(). */
    public static Integer installAndOpen() throws Exception {
        installConfig();
        return open();
    }
}

package com.jalnedex.edgehvac;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.Subscribe;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import com.jalnedex.edgehvac.hvac.common.message.SystemStageMessage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Test helper: puts config/ into the edge folder, opens the edge runtime as Welcome does, and waits. */
public final class EdgeFixture {

    private EdgeFixture() {
    }

    /** Copies config/productInfo.json and productService.json into ReallinksEventBus.getPath(). */
    public static void installConfig() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        File dir = new File(ReallinksEventBus.getPath());
        dir.mkdirs();
        // Reads config/ relative to the working directory; only files whose names begin with
        // "product" are copied.
        for (File f : new File("config").listFiles((d, n) -> n.startsWith("product"))) {
            // Overwrites, so every install resets files that an earlier test or change rewrote.
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens the runtime and returns the init stage message's return code. */
    public static Integer open() throws Exception {
        CompletableFuture<SystemStageMessage> stage = new CompletableFuture<>();
        // The listener completes the future with the first stage message it receives.
        Object listener = new Object() {
            @Subscribe
            public void onStage(SystemStageMessage message) {
                stage.complete(message);
            }
        };
        // Registered before open so a stage message posted during open is not missed.
        EventBusUtil.register(listener);
        try {
            ReallinksEventBus.of().setDefaultMac("TESTEDGE").open(RuntimeEnvironment.getApplication());
            // Waits at most 30 s; a missing stage message fails with a TimeoutException.
            return stage.get(30, TimeUnit.SECONDS).getRetCode();
        } finally {
            // Unregistered even on failure, so later opens do not feed a stale future.
            EventBusUtil.unregister(listener);
        }
    }

    /** installConfig() then open(). */
    public static Integer installAndOpen() throws Exception {
        installConfig();
        return open();
    }

    /** installConfig(), the given change to the installed productInfo.json, then open(). */
    public static Integer installAndOpen(Consumer<ObjectNode> change) throws Exception {
        installConfig();
        File info = new File(ReallinksEventBus.getPath() + "productInfo.json");
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(info);
        change.accept(root);
        // Written back before open so the runtime reads the changed file.
        mapper.writeValue(info, root);
        return open();
    }

    /** Waits up to 20 s for a value that is not null, running the main looper meanwhile. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T result = value.get();
        // Polls every 100 ms and idles the main looper, so work posted to the UI thread runs while
        // waiting.
        for (long end = System.currentTimeMillis() + 20_000; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
        }
        assertNotNull("timed out", result);
        return result;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // false maps to null, which keeps await polling.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Removes and returns the first item of the list that matches, waiting for one. */
    public static <T> T take(List<T> list, Predicate<? super T> match) throws InterruptedException {
        return await(() -> {
            for (T item : list) {
                // remove confirms the item was still there, so each event is taken once and the
                // next wait needs a new one.
                if (match.test(item) && list.remove(item)) {
                    return item;
                }
            }
            return null;
        });
    }
}

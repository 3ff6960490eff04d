/*
 * Shows JavaFX alert dialogs one after another by queuing them for a single background worker
 * thread started when the class loads. Each queued task asks the FX thread to build and show its
 * alert, then blocks on a latch until the dialog closes, so the worker takes the next task only
 * after the current one finishes. showAlertAndWait also completes a future with whether OK was
 * pressed, while addAlerte only shows the dialog.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.StageStyle;

public abstract class AlertQueue {
    private static final BlockingQueue<Callable<Boolean>> alertQueue = new LinkedBlockingQueue<>();
    static {
        // The worker thread is a daemon, so its endless blocking take does not keep the JVM alive
        // at exit.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        executor.submit(AlertQueue::processQueue);
    }

    public static Future<Boolean> showAlertAndWait(Supplier<Alert> alertSupplier) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        alertQueue.add(() -> {
            CountDownLatch latch = new CountDownLatch(1);
            Ref<Optional<ButtonType>> result = new Ref<>();
            Platform.runLater(() -> {
                try {
                    Alert alert = alertSupplier.get();
                    alert.initStyle(StageStyle.UTILITY);
                    alert.initOwner(Main.sceneMain.getWindow());
                    result.set(alert.showAndWait());
                } finally {
                    // Counting down in finally releases the worker even if the supplier or dialog
                    // throws, so later alerts are not blocked.
                    latch.countDown();
                }
            });
            latch.await();
            Optional<ButtonType> res = result.get();
            // Any button other than OK, or closing the window, gives false; a null result from a
            // failed dialog also gives false.
            boolean ok = res != null && res.isPresent() && res.get() == ButtonType.OK;
            future.complete(ok);
            return ok;
        });
        return future;
    }
    public static void addAlerte(Supplier<Alert> alertSupplier) {
        alertQueue.add(() -> {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    Alert alert = alertSupplier.get();
                    alert.initStyle(StageStyle.UTILITY);
                    alert.initOwner(Main.sceneMain.getWindow());
                    alert.showAndWait();
                } finally {
                    latch.countDown();
                }
            });
            latch.await();
            // The return value is ignored by processQueue.
            return null;
        });
    }

    private static void processQueue() {
        while (true) {
            try {
                Callable<Boolean> task = alertQueue.take();
                task.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

package com.zalmetix.biostim;

import static org.junit.jupiter.api.Assertions.fail;

import com.zalmetix.biostim.view.main.listViewController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Démarre le programme comme Main le fait, une fois par JVM de test (chaque classe de test a la sienne),
 * avec un dossier personnel neuf : les données vont dans &lt;dossier&gt;/BiostimData.
 */
public final class Lancement {
	public static Path home;

	private Lancement() {
	}

	public static void demarre() throws Exception {
		demarre(false);
	}

	// verifLancementsMultiples : le programme garde le port qui réveille une première instance
	public static synchronized void demarre(boolean verifLancementsMultiples) throws Exception {
		if (home != null)
			return;
		home = Files.createTempDirectory("biostim");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("BiostimData"));
		Files.writeString(home.resolve("BiostimData/config.json"),
				"{\"verifLancementsMultiples\": " + verifLancementsMultiples + "}");
		Thread t = new Thread(() -> Main.main(new String[0]), "lancement");
		t.setDaemon(true);
		t.start();
		attend(() -> Main.currentController instanceof listViewController, 60);
	}

	public static void attend(BooleanSupplier condition, int secondes) throws InterruptedException {
		long fin = System.currentTimeMillis() + secondes * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > fin)
				fail("délai dépassé");
			Thread.sleep(100);
		}
	}

	// Exécute sur le fil JavaFX et rend le résultat
	public static <T> T surFx(Callable<T> action) throws Exception {
		CompletableFuture<T> res = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				res.complete(action.call());
			} catch (Throwable e) {
				res.completeExceptionally(e);
			}
		});
		return res.get(30, TimeUnit.SECONDS);
	}
}

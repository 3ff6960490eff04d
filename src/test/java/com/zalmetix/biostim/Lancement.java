package com.zalmetix.biostim;

import static org.junit.jupiter.api.Assertions.fail;

import com.zalmetix.biostim.view.main.listViewController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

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
		// Later calls, from other test classes in the same JVM, return at once, so the program
		// starts only once.
		if (home != null)
			return;
		home = Files.createTempDirectory("biostim");
		// This is set before Main starts, so the program reads its data and config.json from this
		// fresh folder.
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("BiostimData"));
		// Written before launch, so the program reads this option at startup.
		Files.writeString(home.resolve("BiostimData/config.json"),
				"{\"verifLancementsMultiples\": " + verifLancementsMultiples + "}");
		Thread t = new Thread(() -> Main.main(new String[0]), "lancement");
		// Daemon thread: Main.main keeps running, and it must not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
		// The program counts as ready once the main list screen is the current controller.
		attend(() -> Main.currentController instanceof listViewController, 60);
	}

	public static void attend(BooleanSupplier condition, int secondes) throws InterruptedException {
		// Polls every 100 ms. Past the deadline, fail throws and ends the wait.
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
		// The future completes with the action's result or its exception. get throws a
		// TimeoutException after 30 s if the FX thread is stuck.
		Platform.runLater(() -> {
			try {
				res.complete(action.call());
			} catch (Throwable e) {
				res.completeExceptionally(e);
			}
		});
		return res.get(30, TimeUnit.SECONDS);
	}

	// Attend la fenêtre de dialogue dont l'en-tête ou le texte contient ce texte ; les autres fenêtres de dialogue
	// (annonces du démarrage, qui bloquent la file des alertes) sont fermées en passant, comme un utilisateur le ferait
	public static DialogPane dialogue(String texte) throws Exception {
		DialogPane[] res = new DialogPane[1];
		// Each poll scans the windows on the FX thread. An exception counts as "not found yet", so
		// polling goes on.
		attend(() -> {
			try {
				res[0] = surFx(() -> {
					DialogPane trouve = null;
					// The list is copied because closing a window changes the window list during
					// the loop.
					for (Window w : List.copyOf(Window.getWindows()))
						if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane d) {
							if ((d.getHeaderText() + "\n" + d.getContentText()).contains(texte))
								trouve = d;
							else
								w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
						}
					return trouve;
				});
			} catch (Exception e) {
				return false;
			}
			return res[0] != null;
		}, 30);
		return res[0];
	}

	// Répond à cette fenêtre de dialogue par le bouton de ce ButtonType ou de ce libellé, ou la ferme (null : refus)
	public static void repond(String texte, Object bouton) throws Exception {
		DialogPane d = dialogue(texte);
		Window w = d.getScene().getWindow();
		surFx(() -> {
			if (bouton == null)
				w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
			else
				((ButtonBase) (bouton instanceof ButtonType t ? d.lookupButton(t) : d.lookupAll(".button").stream()
						.filter(b -> bouton.equals(((ButtonBase) b).getText())).findFirst().orElseThrow())).fire();
			return null;
		});
		// Waits until the dialog window has closed before returning.
		attend(() -> !w.isShowing(), 30);
	}
}

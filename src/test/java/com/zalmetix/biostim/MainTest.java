package com.zalmetix.biostim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.utils.AlertQueue;
import com.zalmetix.biostim.utils.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Labeled;

class MainTest {

	@BeforeAll
	static void demarre() throws Exception {
		// true keeps the single-instance port, which secondLancementSArrete needs.
		Lancement.demarre(true);
	}

	// Le menu et un bouton rond par catégorie de programmes.csv utilisable sans appareil
	@Test
	void fenetrePrincipaleMenuEtAccueil() throws Exception {
		assertTrue(Lancement.surFx(() -> Main.menu.homeButton.isSelected() && Main.menu.configButton.isVisible()));
		List<String> categories = Lancement.surFx(() -> Main.mainLayout.getCenter().lookupAll(".buttonRond").stream()
				.map(n -> ((Labeled) n).getText()).toList());
		assertEquals(List.of("URO - STIMULATION", "URO - BIOFEEDBACK", "BILANS"), categories);
	}

	// Un deuxième lancement réveille le premier et s'arrête aussitôt
	@Test
	void secondLancementSArrete() throws Exception {
		// Same module path and user.home as this JVM, so the second launch finds the first
		// instance.
		Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--module-path", System.getProperty("jdk.module.path"), "--add-modules", "ALL-MODULE-PATH",
				"-Duser.home=" + Lancement.home, "-m", "Biostim/com.zalmetix.biostim.Main")
				.inheritIO().start();
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		// Exit code 0 means the second launch stopped by itself.
		assertEquals(0, second.exitValue());
	}

	// Une alerte qui échoue à se construire ne bloque pas la file : la suivante s'affiche
	@Test
	void alerteSuivanteMalgreUneAlerteEnErreur() throws Exception {
		// This supplier throws when the queue tries to build the alert.
		AlertQueue.addAlerte(() -> {
			throw new IllegalStateException("alerte impossible");
		});
		Utils.popupAlert("alerte suivante");
		Lancement.repond("alerte suivante", ButtonType.OK);
	}
}

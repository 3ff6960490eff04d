package com.zalmetix.biostim.view.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.UsbBiostim;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.Button;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Autotest contre le remplaçant du stimulateur (stubs/stimulateur.py) lié à /dev/rfcomm9 : il faut être root.
 */
class AutotestAppareilTest {
	private static Process stimulateur;

	@BeforeAll
	static void demarre() throws Exception {
		stimulateur = new ProcessBuilder("python3", "stubs/stimulateur.py", "-n", "9").redirectErrorStream(true)
				.redirectOutput(new File("target/autotest-stimulateur.log")).start();
		Lancement.demarre();
		Lancement.attend(UsbBiostim::isConnexionBioStim, 30);
	}

	@AfterAll
	static void arrete() {
		stimulateur.destroy();
	}

	// Fiche jaune reliée à la noire : l'étape mesure la voie A sur l'entrée biofeedback et juge la valeur
	@Test
	void etapeJauneNoirJugeLaMesureDuStimulateur() throws Exception {
		Lancement.surFx(() -> {
			Main.menu.goToAutotest();
			return null;
		});
		Button next = AutotestTest.jusquAuBranchement();
		// Four steps are skipped to reach the yellow-black step.
		for (int i = 0; i < 4; i++)
			AutotestTest.commande("next");
		// Written before Next is pressed, so the measure sees the cord already linked.
		stimulateur.getOutputStream().write("cordon jaune-noir\n".getBytes(StandardCharsets.UTF_8));
		stimulateur.getOutputStream().flush();
		Lancement.surFx(() -> {
			next.fire();
			return null;
		});
		// Group 1 holds the leading stars that mark a rejected value, and group 2 holds the value
		// in µV.
		Pattern mesure = Pattern.compile("A : (\\**) *(\\d+) µV");
		// Polls until a measure line shows, then matches again below to read the groups.
		Lancement.attend(() -> mesure.matcher(AutotestTest.texte("resultat")).find(), 30);
		Matcher m = mesure.matcher(AutotestTest.texte("resultat"));
		assertTrue(m.find());
		// Le remplaçant renvoie 1500 µV sur la voie reliée : au-dessus du seuil de 1000 µV, jugé bon
		assertTrue(Math.abs(Integer.parseInt(m.group(2)) - 1500) < 20, m.group());
		assertFalse(m.group(1).contains("*"), m.group());
	}
}

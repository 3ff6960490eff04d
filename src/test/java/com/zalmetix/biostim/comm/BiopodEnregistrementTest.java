/*
 * Starts the program, opens the BioPod force page and starts recording. It then passes two raw
 * frames straight to the USB decoder and stops recording. Finally it checks that the CSV holds the
 * three samples in the order they were received. trameBrute builds those frames byte by byte.
 */
package com.zalmetix.biostim.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.view.configuration.BiopodTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BiopodEnregistrementTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
	}

	// Trame USB de signal brut de la voie A : en-tête, flottants petit-boutistes, compteur
	static int[] trameBrute(int compteur, float... valeurs) {
		// Four header bytes, four per float, then four for the counter: two values give 16
		// entries.
		int[] trame = new int[8 + 4 * valeurs.length];
		trame[1] = BioPod.commandesBiopod.RAW_C1;
		// The loop runs one step past the values, so that the last slot holds the counter. Each
		// int is written low byte first.
		for (int i = 0; i <= valeurs.length; i++) {
			int bits = i < valeurs.length ? Float.floatToIntBits(valeurs[i]) : compteur;
			for (int k = 0; k < 4; k++)
				trame[4 + 4 * i + k] = (bits >>> (8 * k)) & 0xFF;
		}
		return trame;
	}

	// Le bouton d'enregistrement écrit les échantillons bruts reçus dans raw_data_biopod.csv, un par ligne
	@Test
	void enregistrementDuSignalBrutEnCsv() throws Exception {
		BiopodTest ecran = Lancement.surFx(() -> {
			Main.menu.toPageBiopodForce();
			BiopodTest c = (BiopodTest) Main.currentController;
			c.enregistrer();
			return c;
		});
		// A non-null recording shows that the button really started it on the FX thread.
		assertNotNull(BiopodTest.enregEnCours);
		UsbBiopod.decodeTrame(trameBrute(7, 1.5f, -0.25f));
		UsbBiopod.decodeTrame(trameBrute(8, 3f));
		Lancement.surFx(() -> {
			ecran.enregistrer();
			return null;
		});
		assertNull(BiopodTest.enregEnCours);
		List<String> lignes = Files.readAllLines(Path.of(Computer.absolutePath, "raw_data_biopod.csv"));
		// Expected lines are built with the same default-locale %f, so the decimal separator
		// follows the locale of the JVM.
		assertEquals(List.of(String.format("%f", 1.5f), String.format("%f", -0.25f), String.format("%f", 3f)), lignes);
	}
}

package com.zalmetix.biostim.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connexion des appareils série comme au lancement du programme, avec les remplaçants de stubs/ liés à
 * /dev/rfcomm8 (stimulateur) et /dev/rfcomm9 (BioPod) : il faut être root pour écrire dans /dev.
 */
class ConnexionAppareilsTest {
	private static Process stimulateur, biopod;

	/**
	 * Output and errors go to target/<script>.log. The target folder must exist.
	 */
	private static Process remplacant(String script, int numero) throws Exception {
		return new ProcessBuilder("python3", "stubs/" + script, "-n", String.valueOf(numero))
				.redirectErrorStream(true).redirectOutput(new File("target/" + script + ".log")).start();
	}

	// Branchés l'un après l'autre : deux ports inconnus à la fois, la recherche peut les croiser longtemps
	@BeforeAll
	static void demarre() throws Exception {
		// The stimulator comes first, on rfcomm8. It is connected before the BioPod replacement
		// appears on rfcomm9.
		stimulateur = remplacant("stimulateur.py", 8);
		Lancement.demarre();
		Lancement.attend(UsbBiostim::isConnexionBioStim, 30);
		biopod = remplacant("biopod.py", 9);
	}

	@AfterAll
	static void arrete() {
		stimulateur.destroy();
		biopod.destroy();
	}

	private static boolean styleAccueil(String style) {
		try {
			// Any exception, such as a timeout, counts as no match, so attend keeps polling.
			return Lancement.surFx(() -> Main.menu.homeButton.getStyleClass().contains(style));
		} catch (Exception e) {
			return false;
		}
	}

	// &l puis &i : branché, numéro de série et version lus ; les trames &g donnent les mesures ; débranché, vu
	@Test
	void stimulateurBrancheMesuresPuisDebranche() throws Exception {
		Lancement.attend(() -> UsbBiostim.isConnexionBioStim() && Main.getConfig().numero_serie == 23051234, 10);
		assertEquals("4.02", Main.getConfig().version_biostim);
		Lancement.attend(() -> styleAccueil("menuHomeOK"), 5);

		// Pression décodée des octets de &g (pas de 0,1), qui bouge
		Set<Double> pressions = new HashSet<>();
		for (int i = 0; i < 20; i++) {
			double p = UsbBiostim.voiePressionBrut;
			// Each pressure must be a multiple of 0.1 within 1e-6. For example, 12.3 gives 123.
			assertEquals(Math.round(p * 10), p * 10, 1e-6);
			pressions.add(p);
			Thread.sleep(100);
		}
		// More than three distinct values over 2 s shows the measures are live.
		assertTrue(pressions.size() > 3);

		// Killing the process unplugs the device, and the menu must switch to menuHomeKO.
		stimulateur.destroy();
		Lancement.attend(() -> !UsbBiostim.isConnexionBioStim() && styleAccueil("menuHomeKO"), 10);
	}

	// FIRM, GET_JSON (table enregistrée), PING et registres : branché ; flux RMS, flux brut demandé ; débranché, vu
	@Test
	void biopodBrancheFluxPuisDebranche() throws Exception {
		Lancement.attend(() -> UsbBiopod.isConnexionBiopod() && Main.getConfig().numSerieBiopod == 1234, 20);
		assertTrue(Files.exists(Paths.get(BioPod.getCommandePath())));
		assertTrue(Lancement.surFx(() -> Main.menu.biopodUSB.isVisible()));
		// Waits for an RMS value above 0.
		Lancement.attend(() -> BioPod.biopodA > 0, 5);

		BioPod.startRawA();
		// Polls until getTamponRaw returns true for 512 samples.
		Lancement.attend(() -> BioPod.rawBiopodA.getTamponRaw(new double[512], 512), 10);

		biopod.destroy();
		Lancement.attend(() -> !UsbBiopod.isConnexionBiopod(), 10);
	}
}

package com.zalmetix.biostim.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleButton;

/**
 * Order matters: test 1 runs before the bridge is installed, and test 2 installs it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SondeBTTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
		// Set once before all tests, and both tests rely on it.
		Main.getConfig().optionBluetooth = 2; // option Bluetooth de l'appareil
	}

	@AfterEach
	void arrete() {
		PontBLE.tue();
		// Each test ends with the bridge killed and os.name set back to Linux.
		System.setProperty("os.name", "Linux");
	}

	static Node menu(String id) {
		return Main.mainLayout.getLeft().lookup(id);
	}

	// Sur ce système, le bouton BT du menu est caché, et s'il est actionné le pont n'est pas lancé : popup
	@Test
	@Order(1)
	void bluetoothRefuseSurCeSysteme() throws Exception {
		System.setProperty("os.name", "Linux");
		// Recomputes the BT menu state from the current os.name.
		Main.menu.changeBTStatus();
		Lancement.attend(() -> !menu("#anchorBT").isVisible(), 5);
		Lancement.surFx(() -> {
			((ToggleButton) menu("#btButton")).fire();
			return null;
		});
		// les popups passent une à une : on ferme celles du démarrage (nouvelle version) jusqu'à la sienne
		Lancement.repond(TransientConfig.translate("BT_impossible_OS"), ButtonType.OK);
		// 0 means no connection was started.
		assertEquals(0, SondeBT.connectionSonde);
		assertFalse(PontBLE.tourne());
	}

	// Le bouton BT lance le pont ; ses trames à bon CRC arrivent dans les voies et le menu, une trame à CRC faux est ignorée
	@Test
	@Order(2)
	void tramesDuPontDansLesVoies() throws Exception {
		// une trame de connexion de Perifit au CRC faux passe avant celles du pont
		PontBLE.installe("printf '<C;2;E3:22:00:00:00:02;FFFF>'");
		Lancement.surFx(() -> {
			((ToggleButton) menu("#btButton")).fire();
			return null;
		});
		// Three states must reach 3 and the last must reach 2, as set by the frames from the
		// bridge.
		Lancement.attend(() -> SondeBT.connectionSonde == 3 && SondeBT.connectionBiomoov == 3
				&& SondeBT.connectionBioPod == 3 && SondeBT.connectionBlueback == 2, 15);

		// trame C à CRC faux : ni sonde Perifit, ni son adresse gardée
		assertEquals(1, SondeBT.sondeBT);
		assertNull(Main.getConfig().lastAddrBLE.get(2));
		assertEquals("E3:11:00:00:00:01", Main.getConfig().lastAddrBLE.get(1));

		// les mesures bougent dans les voies : sonde (cycle de contraction de 10 s), balance, BioPod
		Lancement.attend(() -> Biostim.getVoie(Biostim.voie_Emy) > 1500, 15);
		Lancement.attend(() -> Math.abs(Biostim.getVoie(Biostim.voie_BalanceDG) - 50) > 5, 15);
		Lancement.attend(() -> BioPod.biopodA > 10, 15);

		// le menu montre chaque capteur et sa batterie
		assertTrue(Lancement.surFx(() -> menu("#sondeBT").isVisible() && menu("#sondeBT").getStyleClass().contains("emy")
				&& menu("#biopodBT").isVisible() && menu("#balanceBT").isVisible() && menu("#blueback").isVisible()));
		// The bar shows (20 + battery) / 120. A battery of 40 gives 0.5.
		assertEquals((20 + SondeBT.batteryBiomoov) / 120.0, Lancement.surFx(() -> ((ProgressBar) menu("#balanceBatt")).getProgress()), 1e-9);
		assertTrue(SondeBT.batterySonde > 0 && SondeBT.batteryBlueback > 0 && SondeBT.batteryBioPod > 0);

		// second appui : arrêt du service et du pont
		Lancement.surFx(() -> {
			((ToggleButton) menu("#btButton")).fire();
			return null;
		});
		// Both the connection state and the bridge process must be gone.
		Lancement.attend(() -> SondeBT.connectionSonde == 0 && !PontBLE.tourne(), 10);
		assertFalse(Lancement.surFx(() -> menu("#sondeBatt").isVisible()));
	}
}

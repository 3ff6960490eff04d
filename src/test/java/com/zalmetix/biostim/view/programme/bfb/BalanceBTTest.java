package com.zalmetix.biostim.view.programme.bfb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.comm.PontBLE;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.view.main.listViewController;
import com.zalmetix.biostim.zdata.Programme;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Labeled;
import javafx.scene.control.ToggleButton;

class BalanceBTTest {

	/**
	 * Runs even when the test fails before its own call to tue.
	 */
	@AfterAll
	static void arrete() {
		PontBLE.tue();
	}

	// Balance connectée : catégorie Balance à l'accueil, programme « cible » mené par la balance, arrêté à la perte du pont
	@Test
	void programmeCibleAvecLaBalance() throws Exception {
		Lancement.demarre();
		Main.getConfig().optionBluetooth = 2; // option Bluetooth de l'appareil
		Main.getConfig().modeDemo = true; // pas de stimulateur branché
		PontBLE.installe("");
		Lancement.surFx(() -> {
			((ToggleButton) Main.mainLayout.getLeft().lookup("#btButton")).fire();
			return null;
		});
		// The Balance category is looked for only once connectionBiomoov reaches 3.
		Lancement.attend(() -> SondeBT.connectionBiomoov == 3, 15);
		// Category buttons show the translated name in upper case, so the comparison does the
		// same.
		String balance = TransientConfig.persoTranslate("Balance").toUpperCase();
		Lancement.attend(() -> Main.mainLayout.getCenter().lookupAll(".buttonRond").stream()
				.anyMatch(n -> ((Labeled) n).getText().equals(balance)), 10);

		Lancement.surFx(() -> {
			Main.setCategorie("Balance");
			new ProgEnCours(Programme.getProgById(200)); // cible
			return null;
		});
		Lancement.attend(() -> Main.currentController instanceof BiofeedbackController c
				&& c.biofeedbackAnimation instanceof AnimationBalance a && a.balanceDesign instanceof BalanceCible b
				&& b.position != null, 10);
		// The wait above ensures these casts hold.
		BalanceCible cible = (BalanceCible) ((BiofeedbackController) Main.currentController).biofeedbackAnimation.balanceDesign;
		// le curseur suit la balance qui bouge
		double x0 = cible.position.getX(), y0 = cible.position.getY();
		// The cursor must move more than 10 from where it started.
		Lancement.attend(() -> Math.hypot(cible.position.getX() - x0, cible.position.getY() - y0) > 10, 5);

		// perte du pont : le service s'arrête, le programme aussi, et l'accueil revient sans la catégorie Balance
		PontBLE.tue();
		Lancement.attend(() -> SondeBT.connectionSonde == 0 && Main.currentController instanceof listViewController, 10);
		assertTrue(Lancement.surFx(() -> Main.mainLayout.getCenter().lookupAll(".buttonRond").stream()
				.noneMatch(n -> ((Labeled) n).getText().equals(balance))));
	}
}

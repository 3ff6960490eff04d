/*
 * Runs biofeedback programme 32 in demo mode, with the concentric animation forced and no
 * calibration page, then checks the game area against the animation's fields and checks that the
 * disc follows the displayed level. Finally it checks that the recorded levels vary and that
 * stopping returns to the programme list.
 */
package com.zalmetix.biostim.view.programme.bfb;

import static com.zalmetix.biostim.Lancement.attend;
import static com.zalmetix.biostim.Lancement.surFx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.view.programme.ProgListController;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Programme;

import java.util.HashSet;

import javafx.scene.shape.Circle;

import org.junit.jupiter.api.Test;

class BiofeedbackTest {

	// Biofeedback animé (concentrique) : zone de jeu dimensionnée, disque qui suit la mesure, mesure enregistrée
	@Test
	void animationConcentrique() throws Exception {
		Lancement.demarre();
		Main.getConfig().modeDemo = true;
		Main.getConfig().typePageTarage = 0; // sans page de tarage
		surFx(() -> {
			Main.setCategorie("Uro_Biofeedback");
			Programme p = Programme.getProgById(32);
			// The choice is one-based: the position of the fifth static animation in the selected
			// list, plus one.
			p.setChoixAnim_BFB(1 + AnimationStyle.selectedAnimations.indexOf(AnimationStyle.staticAnimationList.get(4)));
			new ProgEnCours(p);
			return null;
		});
		// More than 50 samples must be in the history first, so the level check below sees a
		// moving signal.
		attend(() -> Main.currentController instanceof BiofeedbackController c && c.biofeedbackAnimation instanceof AnimationConcentrique
				&& Main.progEnCours.historique.temps.size() > 50, 20);
		BiofeedbackController c = (BiofeedbackController) Main.currentController;
		AnimationConcentrique anim = (AnimationConcentrique) c.biofeedbackAnimation;
		assertTrue(surFx(() -> {
			Circle disque = (Circle) c.gameAnchor.getChildren().stream().filter(n -> n instanceof Circle).findFirst().orElseThrow();
			// The radius falls linearly with the displayed level, from rinMax at 0 to a tenth of
			// it at 100; for example, rinMax 200 at level 50 gives 110.
			return anim.widthGame > 0 && Math.abs(c.gameAnchor.getWidth() - anim.widthGame) < 1 && c.gameAnchor.getHeight() == anim.anchorHeight
					&& disque.getCenterX() == anim.widthGame / 2
					&& disque.getRadius() == anim.rinMax * (1 - 0.9 * c.niveauVoie1Aff / 100);
		}));
		// la mesure simulée bouge : plusieurs niveaux différents enregistrés
		assertTrue(new HashSet<>(Main.progEnCours.historique.niveauVoie1).size() > 5);
		// Stopping goes through the FX thread; the wait below confirms the return to the list.
		surFx(() -> {
			c.stopAction();
			return null;
		});
		attend(() -> Main.currentController instanceof ProgListController, 10);
	}
}

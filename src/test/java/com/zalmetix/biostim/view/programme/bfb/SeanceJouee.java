package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.zdata.Programme;

import javafx.scene.control.ScrollPane;

/**
 * Joue un programme de biofeedback sans son écran (mode démo) et l'enregistre par ProgEnCours.finProgramme, comme à la
 * fin d'une vraie séance : la courbe (Historique) dans seances/, la Seance dans la session du patient courant.
 * À appeler sur le fil JavaFX, avec un patient courant et l'activation (sans elle la courbe n'est pas gardée).
 */
public final class SeanceJouee {
	private SeanceJouee() {
	}

	/**
	 * One sample every 0.05 s: secondes = 10 gives 200 samples.
	 */
	public static void joue(int idProg, int secondes, double max) {
		Main.getConfig().modeDemo = true;
		Main.setCategorie("patient");
		ProgEnCours pe = new ProgEnCours(Programme.getProgById(idProg).copy());
		// la page de biofeedback crée ce relecteur en s'affichant ; la Seance n'enregistre sa courbe qu'avec lui
		BiofeedbackController page = new BiofeedbackController();
		page.pausePane = new ScrollPane();
		page.profil = pe.currentProgram.getFirstProfil();
		pe.revoir = new AnimationRevoir(page);
		// le tarage fixe la base et le haut de l'échelle de la voie
		pe.setBase(pe.currentProgram.getVoieBFB1(), 0.1 * max);
		pe.setAffMax(pe.currentProgram.getVoieBFB1(), max);
		for (double t = 0; t < secondes; t += 0.05) {
			// The signal stays between 0.1 × max and max, so its lowest point equals the base set
			// above.
			double v = max * (0.55 + 0.45 * Math.sin(t));
			pe.historique.ajouteValeur(t, v);
			pe.updatePower(v, 50, t, true);
		}
		pe.historique.addEvent("toux", secondes / 2.0);
		// The remaining time is set so that the séance lasts secondes.
		pe.setProgDureeRestante(pe.currentProgram.getDuree() - secondes);
		pe.finProgramme();
	}
}

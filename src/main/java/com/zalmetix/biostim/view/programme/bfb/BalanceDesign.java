/*
 * Abstract base for biofeedback balance displays: subclasses implement init, fin and
 * updateBalance, take their size from the controller's animation, and add to the running
 * programme's score.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;

/** Classe de base des affichages de balance */
public abstract class BalanceDesign {
	BiofeedbackController controller;
	double width, height;

	abstract void init();

	abstract void fin();

	/**
	 * The controller must be set first, or this throws NullPointerException.
	 */
	void updateSizeBalance() {
		width = controller.biofeedbackAnimation.widthBalance;
		height = controller.biofeedbackAnimation.anchorHeight;
	}

	public abstract void updateBalance();

	void updateScore(int nb) {
		Main.progEnCours.points += nb;
		// Shows points with no decimals, so 12.6 displays as "13".
		controller.menuHautBFBController.reussite.setText(String.format("%.0f", Main.progEnCours.points));
	}
}

package com.zalmetix.biostim.view.programme.bfb;

import javafx.scene.shape.Rectangle;

/**
 * Classe Parente des animations spécifiques (dessinées dans la zone de jeu, sans skin) :
 * concentrique, lotus, niveau, pompier, tachymètre, APA et balance.
 */
public abstract class BiofeedbackAnimationSpecif extends BiofeedbackAnimation {

	// Les objets de l'animation sont ajoutés par la classe fille avant l'appel à super.initGame()
	@Override
	public void initGame() {
		// fond blanc de la zone de jeu, derrière les formes
		controller.gameAnchor.getStyleClass().add("jeuSpecif");
		// Height and clip are applied once at start, before any resize.
		updateSizeGame();
	}

	/*
	 * Recalée à chaque changement de taille : la zone de jeu prend la hauteur de l'animation,
	 * les formes placées en absolu ne l'agrandissent pas et ne débordent pas sur les voisines
	 */
	@Override
	protected void updateSizeGame() {
		// A zero minimum lets the area shrink below the size of its children.
		controller.gameAnchor.setMinHeight(0);
		controller.gameAnchor.setPrefHeight(anchorHeight);
		// A new clip is built on each call, sized to the current width and height.
		controller.gameAnchor.setClip(new Rectangle(widthGame, anchorHeight));
	}
}

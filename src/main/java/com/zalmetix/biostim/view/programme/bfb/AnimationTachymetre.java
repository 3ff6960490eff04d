/*
 * Shows channel 1's displayed level as a speedometer. A dial image and a needle image are added to
 * the game anchor and, on each resize, sized around one centre point at half the game width and
 * 45% of the anchor height. On each update the needle is rotated to an angle taken from the level.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.utils.Maths;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

public class AnimationTachymetre extends BiofeedbackAnimationSpecif {
	
	// VOIE 1 :
	private static final double voie1RelativePosX = 0.5;
	private static final double voie1RelativePosY = 0.45;
	/**
	 * Needle angles in degrees for the 0% and 100% ends, a sweep of 275 degrees.
	 */
	private static final double angleMin = -118;	// 0%
	private static final double angleMax = 157;		// 100%
	
	private Rectangle compteur;
	private Rectangle aiguille;
	private Image imageAiguille;
	

	@Override
	public void initGame(){
		try {
			compteur = new Rectangle();
			compteur.setFill(new ImagePattern(new Image("/res/img/div_anim/tachymetre.png")));
			imageAiguille = new Image("/res/img/div_anim/aiguille.png");
			aiguille = new Rectangle();
			aiguille.setFill(new ImagePattern(imageAiguille));
			// Starting angle, kept until the first updateSpecifique call sets the level-based
			// rotation.
			aiguille.setRotate(45);
			
			controller.gameAnchor.getChildren().addAll(compteur, aiguille);
			super.initGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void updateSizeGame(){
		super.updateSizeGame();
		// taille du compteur
		double hauteur = anchorHeight * 0.8;
		compteur.setX(widthGame * 0.5 - hauteur / 2);
		compteur.setY(anchorHeight * 0.45 - hauteur / 2);		
		compteur.setHeight(hauteur);
		compteur.setWidth(hauteur);
		// taille de l'aiguille
		hauteur = anchorHeight * 0.6;
		// The needle keeps its image's aspect ratio and shares the dial's centre, and JavaFX
		// rotation turns a node about its own centre.
		double largeur = hauteur * imageAiguille.getWidth() / imageAiguille.getHeight();
		aiguille.setX(widthGame * 0.5 - largeur / 2);
		aiguille.setY(anchorHeight * 0.45 - hauteur / 2);
		aiguille.setWidth(largeur);
		aiguille.setHeight(hauteur);
	}
	
	@Override
	public void updateSpecifique(){
		super.updateSpecifique();
		// By the argument order, the level range 0 to 100 maps onto angleMin to angleMax.
		aiguille.setRotate(Maths.interpolation(0, 100,angleMin , angleMax, controller.niveauVoie1Aff));
		
	}
	
	
}

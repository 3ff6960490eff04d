/*
 * Draws a rounded vertical track whose inner bar follows the displayed channel 1 level. For a type
 * 2 profile it also adds side arrows marking the profile level and an arrow on the bar showing
 * which way to move. initGame builds the shapes and calls updateSizeGame to lay them out;
 * updateSpecifique then moves them on each update.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;

import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

/**
 * Programme : une barre affiche le niveau de la voie 1.
 * Pour un profil de type 2, des flèches indiquent le niveau du profil
 * et le sens dans lequel le niveau doit évoluer.
 */
public class AnimationNiveau extends BiofeedbackAnimationSpecif {


	/**
	 * position relative du centre de l'objet par rapport à la largeur de la surface de travail
	 */
	private static final double
	voie1RelativePosX=0.5 ,
	/**
	 * dimension latérale de l'objet relative à la largeur de la surface de travail 
	 */
	voie1RelativeLarg=0.2
	;
	

	/**
	 * Track width, and also the side of each square arrow; recomputed by updateSizeGame.
	 */
	double largeur;
	private Rectangle fleche;
	private ImagePattern imFlecheMonte;
	private ImagePattern imFlecheDescend;
	private Rectangle objGauche;
	private Rectangle objDroit;

	private Rectangle voie1;
	private Rectangle barreVoie1;

	private DropShadow ombre1;
	
	

	@Override
	public void updateSpecifique() {
		super.updateSpecifique();
		try {
			barreVoie1.setY(transformNiveauY(controller.niveauVoie1Aff));
			barreVoie1.setHeight(transformNiveauHeight(controller.niveauVoie1Aff));
		
			double niveauProfAff = profToAff(controller.profilLevel);
			// fleche is only created for a type 2 profile, so this null test skips all arrow work
			// otherwise.
			if(fleche!=null)
			{
				if(controller.isInProfile<0 && controller.profilLevel>0) 
				{
					fleche.setFill(imFlecheMonte);
					// The arrow is a square largeur high, so subtracting largeur puts it just
					// above the top of the bar; the down arrow below starts at that top instead.
					fleche.setY(transformNiveauY(controller.niveauVoie1Aff)-largeur);
					ombre1.setColor(Color.RED);
				}
				else if(controller.isInProfile>0 && controller.profilLevel<=0) 
				{
					fleche.setFill(imFlecheDescend);
					fleche.setY(transformNiveauY(controller.niveauVoie1Aff));
					ombre1.setColor(Color.RED);
				}
				else
				{
					fleche.setFill(Color.TRANSPARENT);
					ombre1.setColor(Color.GREEN);
				}
				objGauche.setY(transformNiveauY(niveauProfAff));
				objDroit.setY(transformNiveauY(niveauProfAff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initGame() {
		
		try {
			voie1=new Rectangle();
			voie1.setFill(Color.WHITE);
			voie1.setStroke(Color.web(Main.getConfig().couleurVoie1));
			voie1.setStrokeWidth(5);


			barreVoie1=new Rectangle();
			barreVoie1.getStyleClass().add("barreVoieNiveau");

			controller.gameAnchor.getChildren().addAll(
					voie1,
					barreVoie1
					);

			if(controller.profil.typeProfil()==2) 
			{
				ombre1=new DropShadow();
				ombre1.setOffsetX(10);
				ombre1.setOffsetY(10);
				voie1.setEffect(ombre1);
				Image imageFM = new Image("/com/zalmetix/biostim/img/div_anim/flecheplus.png");
				Image imageFD = new Image("/com/zalmetix/biostim/img/div_anim/flechemoins.png");
				imFlecheMonte = new ImagePattern(imageFM);
				imFlecheDescend = new ImagePattern(imageFD);
				fleche=new Rectangle();
				objGauche=new Rectangle();
				objGauche.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/div_anim/flechegauche.png")));
				objDroit=new Rectangle();
				objDroit.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/div_anim/flechedroite.png")));

				controller.gameAnchor.getChildren().addAll(
						objDroit,
						objGauche,
						fleche
						);
			}

			// Called last because, for a type 2 profile, it sizes fleche and the side arrows,
			// which must already exist.
			updateSizeGame();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	protected void updateSizeGame() {

		largeur=widthGame*0.2;
		// Width is 20% of the game width, capped at a quarter of the height: with widthGame 1000
		// and anchorHeight 600, 200 is capped to 150 and posx becomes 425.
		largeur=Math.min(largeur,anchorHeight/4);

		double posx=widthGame*0.5-largeur/2;
		// Ratio of the inner bar width to the inner track height; with the numbers above, 135/525
		// ≈ 0.26.
		minProgress=(largeur-15)/(anchorHeight*0.9-15);
		
		voie1.setX(posx);
		voie1.setY(anchorHeight*0.05);
		voie1.setWidth(largeur);
		voie1.setHeight(anchorHeight*0.9);
		voie1.setArcWidth(largeur);
		voie1.setArcHeight(largeur);
		
		// The bar is inset 7.5 on each side, 15 in all, and an arc equal to its width rounds both
		// ends fully.
		barreVoie1.setX(posx+7.5);
		barreVoie1.setWidth(largeur-15);
		barreVoie1.setArcWidth(largeur-15);
		barreVoie1.setArcHeight(largeur-15);
		
		if(controller.profil.typeProfil()==2) 
		{
			fleche.setX(posx);
			fleche.setWidth(largeur);
			fleche.setHeight(largeur);
			// The side arrows sit flush against the left and right edges of the track.
			objGauche.setX(posx-largeur);
			objGauche.setWidth(largeur);
			objGauche.setHeight(largeur);
			objDroit.setX(posx+largeur);
			objDroit.setWidth(largeur);
			objDroit.setHeight(largeur);
		}
	}

}

package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;

import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

public class AnimationNiveau extends BiofeedbackAnimationSpecif {

	// Position horizontale de la voie 1 (barre)
	private static final double	voie1RelativePosX = 0.5; // En proportion de la largeur de l'anchorpane
	
	// Largeur de la voie 1
	private static final double	voie1RelativeLarg = 0.2; // en proportion de la largeur de l'anchorpane
	
	// Largeur en pixels adaptée à l'AnchorPane
	double largeur;

	// Elements de l'animation niveau
	private Rectangle fleche, objGauche, objDroit, voie1, barreVoie1;
	
	// Images adaptées à la profilométrie
	private ImagePattern imFlecheMonte, imFlecheDescend;
	
	// Ombres pour encadrer les voies selon si on est dans le profil ou non
	private DropShadow ombre1;
	
	// Mise-à-jour de l'affichage
	@Override
	public void updateSpecifique() {
		super.updateSpecifique();
		try {
							
			// La voie 1 est la voie "normale" avec la barre "liquide" qui monte et descend
			// linéairement en fonction du niveau de la voie 1
			barreVoie1.setY(		transformNiveauY(		controller.niveauVoie1Aff  )	);
			barreVoie1.setHeight(					transformNiveauHeight(	controller.niveauVoie1Aff  )	);
				
			// Le profil passe à travers la voie 1, les flèches indiquent si on est dans le profil ou non
			// et traversent l'anchorpane de part et d'autre
			double niveauProfAff = profToAff(controller.profilLevel);
			
			// Si on est dans une version profilométrique
			if(fleche != null) {
				// Si on n'est pas dans le profil et que le profil est plus bas que le niveau, on doit monter
				if(controller.isInProfile < 0 && controller.profilLevel > 0)	{
					fleche.setFill(imFlecheMonte);
					// The up arrow sits one arrow height above the top of the bar, so it points
					// away from the liquid.
					fleche.setY(transformNiveauY(		controller.niveauVoie1Aff  ) - largeur	);
					ombre1.setColor(Color.RED);
				} else 
				// Si on est dans le profil et que le profil est plus haut que le niveau, on doit descendre
				if(controller.isInProfile > 0 && controller.profilLevel <= 0) {
					fleche.setFill(imFlecheDescend);
					// The down arrow starts at the top of the bar and overlaps it.
					fleche.setY(transformNiveauY(		controller.niveauVoie1Aff  	));
					ombre1.setColor(Color.RED);
				}
				// Sinon on n'affiche pas la flèche
				else {
					fleche.setFill(Color.TRANSPARENT);
					ombre1.setColor(Color.GREEN);
				}
				// The side arrows follow the profile level rather than the bar, marking the target
				// on both sides.
				objGauche.setY(transformNiveauY(		niveauProfAff  	));
				objDroit.setY(transformNiveauY(			niveauProfAff  	));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	// Initialisation des objets graphiques à afficher
	@Override
	public void initGame() {
			
			try {
				// Voie 1
				// Le fond de la voie 1 est blanc, entouré de la couleur de la voie 1, et la barre
				// monte et descend le long du centre de la voie.				
				voie1 = new Rectangle();
				voie1.setFill(Color.WHITE);
				voie1.setStroke(Color.web(Main.getConfig().couleurVoie1));
				voie1.setStrokeWidth(strokeWidth);
				barreVoie1 = new Rectangle();
				barreVoie1.getStyleClass().add("barreVoieNiveau");
				
				// Ajout des composants à l'anchorpane
				controller.gameAnchor.getChildren().addAll(voie1, barreVoie1);
				
				// Version avec profilométrie
				if(controller.profil.typeProfil() == 2) {
					// On ajoute l'effet "ombre"
					ombre1 = new DropShadow();
					ombre1.setOffsetX(10);
					ombre1.setOffsetY(10);					
					voie1.setEffect(ombre1);
															
					// Images pour les flèches avec profilométrie
					imFlecheMonte = new ImagePattern(new Image("/res/img/div_anim/flecheplus.png"));
					imFlecheDescend = new ImagePattern(new Image("/res/img/div_anim/flechemoins.png"));
					// Flèche séparée en 3 objets : centre, gauche et droite
					fleche = new Rectangle();
					objGauche = new Rectangle();
					objGauche.setFill(new ImagePattern(new Image("/res/img/div_anim/flechegauche.png")));
					objDroit = new Rectangle();
					objDroit.setFill(new ImagePattern(new Image("/res/img/div_anim/flechedroite.png")));
					
					// Ajout des composants à l'anchorpane
					controller.gameAnchor.getChildren().addAll(objDroit, objGauche, fleche);
				}
				
				// Mise-à-jour de la taille des objets en fonction de la taille de l'anchorpane
				updateSizeGame();
			}catch(Exception e) {
				e.printStackTrace();
			}
	}
	
	
	@Override
	// Mise-à-jour de la taille des objets lorsqu'un changement de taille de la fenêtre est détecté
	protected void updateSizeGame() {
		// Capped at a quarter of the pane height so the three square arrows of side largeur keep
		// their proportions on wide, short windows.
		largeur = widthGame * voie1RelativeLarg;
		largeur = Math.min(largeur, anchorHeight / 4);
		
		double posx = widthGame * voie1RelativePosX - largeur/2;
		// Track for the bar is 90% of the height minus the 15 px inset. The bar cannot be shorter
		// than its own width without breaking its rounded ends. Example: width 1000, height 400
		// gives largeur = min(200, 100) = 100 and minProgress = 85 / 345 ≈ 0.246.
		minProgress = (largeur - 15) / (anchorHeight*barreNiveauRelativeHaut-15);
		
		// La hauteur totale de la voie 1 est de 90% de l'anchorpane
		// et 10% sont utilisés pour l'affichage du profil
		voie1.setX(posx);
		voie1.setY(anchorHeight * barreNiveauRelativePosY);
		voie1.setWidth(largeur);
		voie1.setHeight(anchorHeight * barreNiveauRelativeHaut);		
		voie1.setArcWidth(largeur);
		voie1.setArcHeight(largeur);
		// Half of the 15 px removed from the width, so the bar stays centred inside the 5 px
		// stroke of voie1.
		barreVoie1.setX(posx+7.5);
		barreVoie1.setWidth(largeur-15);
		
		barreVoie1.setArcWidth(largeur-15);
		barreVoie1.setArcHeight(largeur-15);
		
		// Version avec profilométrie
		if(controller.profil.typeProfil() == 2) {			
			// The arrows exist only when typeProfil() is 2, the same test initGame uses to create
			// them. Any other value must skip this block.
			fleche.setX(posx); fleche.setWidth(largeur); fleche.setHeight(largeur);
			objGauche.setX(posx-largeur); objGauche.setWidth(largeur); objGauche.setHeight(largeur);
			objDroit.setX(posx+largeur); objDroit.setWidth(largeur); objDroit.setHeight(largeur);			
		}
	}
}

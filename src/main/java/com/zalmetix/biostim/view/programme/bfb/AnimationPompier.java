package com.zalmetix.biostim.view.programme.bfb;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public class AnimationPompier extends BiofeedbackAnimationSpecif {

	// Eléments graphiques
	private Rectangle flamme, pompier, immeuble, camionPompier, gerbeEau;
	private Line tuyauLance;
	private Line jetDeau;
	private Rectangle boucheIncendie;
	
	// Images en profilométrie
	ImagePattern immeubleVide, immeubleSecours1, immeubleSecours2;
	
	// Paramètres relatifs à la taille des objets graphiques
	// qui doivent être calculés ou mis-à-jour lors d'un redimensionnement de la fenêtre
	private double	hauteurPompier, immeublePosX, largeurImmeuble, imagesY,
						hauteurImages, hauteurPremierEtage, hauteurBoucheIncendie;
	
	// Paramètres pour l'animation de la flamme
	private int compt = 25;
	private int monte = 1;
	private double amplitudeFlamme = 0.0;
	
	// Mise-à-jour de l'affichage
	@Override
	public void updateSpecifique() {
		super.updateSpecifique();
		try {
			// Profil en pourcentage
			double profil = profToAff(controller.profilLevel);
			
			// Animation de la flamme (oscillation aléatoire de sa largeur)
			compt--;
			if(compt < 0) {
				// When the countdown expires, it restarts at a random 0 to 39 updates and the
				// flame reverses direction, giving an irregular flicker.
				compt = (int) (40*Math.random());
				monte = -monte;
			}
			// Direction is forced back once the amplitude passes ±0.4. With steps of at most 0.1,
			// the amplitude stays within about ±0.5.
			if(amplitudeFlamme < -0.4) monte = 1;
			if(amplitudeFlamme > 0.4) monte = -1;
			amplitudeFlamme += monte * 0.1 * Math.random();
			
			// La hauteur de la flamme dépend du profil, son bas reste au niveau du premier étage
			double hauteurFlamme = (hauteurImages-hauteurPremierEtage) * profil/100;
			flamme.setHeight(hauteurFlamme);			
			flamme.setY(imagesY + hauteurImages - hauteurPremierEtage - hauteurFlamme);
			
			// Largeur de la flamme = 10% de la largeur de l'immeuble + oscillation
			double largeurFlamme = largeurImmeuble * 0.1 * (1+amplitudeFlamme) * (100+profil)/100;
			// Décalage de la flamme par rapport au bord de l'immeuble
			flamme.setWidth(largeurFlamme);
			// Three quarters of the flame sticks out to the left of the building edge.
			flamme.setX(immeublePosX - largeurFlamme*0.75);
			
			// Position verticale du pompier et du lance à incendie par rapport au niveau
			double pompierPosY = imagesY + (hauteurImages-hauteurPremierEtage)*
					(100 - controller.niveauVoie1Aff) / 100	- hauteurPompier*25/79	;
			pompier.setY(pompierPosY);
			tuyauLance.setStartY(pompierPosY + hauteurPompier);
					
			// Effet "sirène" lorsque l'on n'est pas dans le profil
			if(controller.isInProfile != 0) {
				// The remainder modulo 0.7 alternates the two images every 0.35 s.
				if(controller.dureeSecondes % 0.7 > 0.35) {
					immeuble.setFill(immeubleSecours1);
				}
				else {
					immeuble.setFill(immeubleSecours2);
				}
			}
			// Sinon on affiche l'image sans flash/sirène
			else {
				immeuble.setFill(immeubleVide);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	// Initialisation des objets graphiques à afficher
	public void initGame() {
			
			try {
				controller.animationAnchor.getStyleClass().setAll("ludiquePompier");
				
				// Création des objets : immeuble, pompier, camion, lance à incendie et flamme
				
				immeuble = new Rectangle();

				camionPompier = new Rectangle();
				camionPompier.setFill(new ImagePattern(new Image("/res/img/pompier/camion.png")));				
					
				flamme = new Rectangle();
				flamme.setFill(new ImagePattern(new Image("/res/img/pompier/flamme.png")));
				
				pompier = new Rectangle();
				pompier.setFill(new ImagePattern(new Image("/res/img/pompier/pompier.png")));
				
				tuyauLance = new Line();
				tuyauLance.setStroke(Color.rgb(64, 88, 85));
								
				// Ajustement de la taille des objets à l'AnchorPane
				updateSizeGame();
				
				// Ajout des composants à la fenêtre
				controller.gameAnchor.getChildren().addAll(camionPompier, flamme, immeuble, pompier, tuyauLance);
				
				// Images pour l'immeuble en profil ou hors profil
				immeubleVide = new ImagePattern(new Image("/res/img/pompier/immeuble.png"));
				immeubleSecours1 = new ImagePattern(new Image("/res/img/pompier/immeuble_au_secours.png"));
				immeubleSecours2 = new ImagePattern(new Image("/res/img/pompier/immeuble_au_secours2.png"));
			}catch(Exception e) {
				e.printStackTrace();
			}

	}
	
	// Mise-à-jour de la taille des objets lorsqu'un changement de taille de la fenêtre est détecté
	@Override
	protected void updateSizeGame() {

		// Immeuble se situe au milieu de l'anchorpane
		// Camion de pompier à sa gauche, pompier entre camion et immeuble
		immeublePosX = widthGame*0.5 ;
		imagesY = anchorHeight*0.05;
		hauteurImages = anchorHeight*0.90;
		
		// The ratios 104/386, 103/381 and 79/139 keep the images' width-to-height ratios at every
		// window size.
		largeurImmeuble = hauteurImages * 104/386;		
		// The first floor is one seventh of the image height. The flame base and the firefighter's
		// lowest position are anchored there.
		hauteurPremierEtage = hauteurImages / 7;
		
		// Camion de pompier
		double largeurCamionPompier = hauteurImages * 103/381;
		double camionPompierPosX = immeublePosX   -largeurCamionPompier*1.3;
		
		// Pompier (= largeur du camion de pompier) également par rapport à l'image
		hauteurPompier = largeurCamionPompier *79/139;
		double pompierPosX = immeublePosX - largeurCamionPompier;
		
		// Placement des images à l'écran en fonction de la taille de l'anchorpane
		immeuble.setX(immeublePosX); immeuble.setY(imagesY);
		immeuble.setWidth(largeurImmeuble); immeuble.setHeight(hauteurImages);
		
		// Camion de pompier
		camionPompier.setX(camionPompierPosX); camionPompier.setY(imagesY); 
		camionPompier.setWidth(largeurCamionPompier); camionPompier.setHeight(hauteurImages);
		
		pompier.setX(pompierPosX);
		pompier.setWidth(largeurCamionPompier); pompier.setHeight(hauteurPompier);
		tuyauLance.setStrokeWidth(largeurCamionPompier*0.015);
		tuyauLance.setStartX(pompierPosX+largeurCamionPompier*0.02);
		tuyauLance.setEndX(pompierPosX+largeurCamionPompier*0.02);
		tuyauLance.setEndY(imagesY+ hauteurImages - hauteurPompier/4);
	}
	


	
	@Override
	// Version standard pour la voie 2
	void updateVoie2Std() {
		
		// Position horizontale au milieu de l'anchorpane
		double voie2PosX = widthVoie2*0.5;

		// Hauteur maximale = anchorpane - hauteur de la bouche d'incendie
		double hauteurTotaleJetDeau = anchorHeight*0.90 - hauteurBoucheIncendie;
		
		// Hauteur de la gerbe d'eau = % de la largeur de voie2 + % à déterminer du niveau de la voie2
		double hauteurGerbe = (widthVoie2*0.5) * (0.5 + 0.5*(controller.niveauVoie2Aff)/100);
		
		// Hauteur du jet d'eau = % du niveau de la voie 2
		double hauteurJet = (hauteurTotaleJetDeau-hauteurGerbe) * (controller.niveauVoie2Aff)/100;

		// Position et taille de la gerbe d'eau au sommet du jet
		gerbeEau.setY(anchorHeight*0.9500000000000001 - hauteurJet - 	hauteurBoucheIncendie - hauteurGerbe);
		// The spray is twice as wide as it is tall, centred on the jet.
		gerbeEau.setX(voie2PosX - hauteurGerbe);
		gerbeEau.setHeight(hauteurGerbe);
		gerbeEau.setWidth(hauteurGerbe*2);
		
		// Le jet d'eau part du dessus de la bouche d'incendie et s'élève de x pixels
		jetDeau.setEndY(anchorHeight*0.05 + hauteurTotaleJetDeau - hauteurJet);		
		jetDeau.setStrokeWidth(hauteurGerbe*0.07);
	}


	@Override
	// Initialisation des objets graphiques à afficher pour la voie 2
	void initVoie2() {
		
			// La gerbe d'eau émerge du jet d'eau qui part de la bouche d'incendie
			gerbeEau = new Rectangle();
			gerbeEau.setFill(new ImagePattern(new Image("/res/img/pompier/jet_eau.png")));			
			boucheIncendie = new Rectangle();
			boucheIncendie.setFill(new ImagePattern(new Image("/res/img/pompier/bouche_incendie.png")));
			jetDeau = new Line();
			jetDeau.setStroke(Color.rgb(35, 89, 226));
			
			// Ajustement de la taille des objets à l'AnchorPane
			updateSizeVoie2();
			
			// Ajout des composants à la fenêtre
			controller.voie2Anchor.getChildren().addAll(boucheIncendie, jetDeau, gerbeEau);
		
	}

	@Override
	// Mise-à-jour de la taille des objets lorsqu'un changement de taille de la fenêtre est détecté
	protected void updateSizeVoie2() {
		
		// Position horizontale au milieu de l'anchorpane
		double voie2PosX = widthVoie2*0.5;
		
		// Hauteur de la bouche d'incendie
		// = 240 pixels de haut pour 400 pixels de large dans l'image,
		// limitée à 10% de l'anchorpane ou à la largeur de la voie 2
		hauteurBoucheIncendie = Math.min(anchorHeight*0.1,
				widthVoie2 * 240/400);
		
		// Largeur de la bouche d'incendie calculée en pixels à partir de la taille verticale
		double largeurBouche = hauteurBoucheIncendie * 400/240;
		boucheIncendie.setX(voie2PosX - largeurBouche/2);
		boucheIncendie.setY(anchorHeight*0.9500000000000001 - hauteurBoucheIncendie);
		boucheIncendie.setWidth(largeurBouche);
		boucheIncendie.setHeight(hauteurBoucheIncendie);
		
		// Le jet d'eau part du dessus de la bouche d'incendie au milieu de l'anchorpane
		jetDeau.setStartX(voie2PosX);
		jetDeau.setEndX(voie2PosX);
		jetDeau.setStartY(anchorHeight*0.9500000000000001 - hauteurBoucheIncendie);
	}

}

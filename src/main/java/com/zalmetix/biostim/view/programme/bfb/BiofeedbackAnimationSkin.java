package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.zdata.AnimationStyle;

import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public abstract class BiofeedbackAnimationSkin extends BiofeedbackAnimation {
	static final int typeObjProfil = 0;
	static final int typeProfil = 1 ;
	static final int typeEventLine = 2;
	static final int typeEventText = 3;
	static final int typeManualObj = 4;
	static final int typeCourbe = 5;
	static final int typeObjCatch = 6;

	private double lastAleatoire;
	
	@Override
	int getDefaultRelativeGameSize() {
		return 60;
	}

	Pane gameRoot = new Pane();
	public AnimationStyle animationStyle;
	
	// Note : courbe 1 et curseur 1 rassemble toutes les fonctions pour la voie 1 par défaut
	Polyline courbe1, courbe2;
	Shape curseur1, curseur2;
	Polyline courbeSeparation;

	// POINTS de reférences de la voie 1
	Polyline marqueurVoie1 = new Polyline(); // Seuil
	Polyline marqueurVoie2 = new Polyline(); // Deuxième seuil en mode inversé
	Polyline zeroVoie1 = new Polyline(); // Base en mode simple (la voie de base est la voie 1)
	Polyline zeroVoie2 = new Polyline(); // Base en mode double (une base pour chaque voie)
	Polyline marqueurBFBAssiste = new Polyline(); // Marqueur du State

	Polyline marqueurPresent = new Polyline(); // visible uniquement en mode aveugle

	/*
	 * Les différents objets qui définissent l'animation (fond de l'écran, bande de
	 * passe, etc.) en plus des courbes On peut jouer sur les z-order pour
	 * privilégier les courbes plutôt que les éléments de fond.
	 */

	@Override
	public void initGame() {
		
		if (Main.getConfig().isActivated) // Rend la possibilité d'annuler la troisième courbe (si elle existe)
			FxUtils.setVisibility(controller.checkModeAveugle, true);

	}

	/*
	 * L'un des éléments apparait aléatoirement si la fonctionnalité est activé
	 */
	@Override
	public void updateSpecifique() {
		super.updateSpecifique();
		// des objets apparaissent aléatoirement
		if (Main.progEnCours.aleatoire && controller.dureeSecondes > (lastAleatoire + 2) && Math.random() < 0.01f) {
			// Rounds a uniform draw to 0 ('+', placed at 70) or 1 ('-', placed at 20).
			int type = (int) (Math.random() + 0.5); //Le type vaut 0 ou 1
			
			addManualObjet(type, pixOfTime(controller.dureeSecondes + 1),
					pixOfNiv1(70 - 50 * type));
			
			// Pour éviter l'effet patatoide on ne peut pas avoir 2 objets trop près
			lastAleatoire = controller.dureeSecondes + 1;
		}
	}

	/*
	 * Paramètrage des couleurs des voies
	 * Les couleurs sont initialisés dans les configs (écran à chaque configurateur)
	 * Dans le cas d'animations skin, ces couleurs sont décidées par la configurations
	 * de l'animations
	 */
	@Override
	public String getCouleurVoie1() { return animationStyle.getCouleurVoie1(); }
	
	@Override
	public String getCouleurVoie2() { return animationStyle.getCouleurVoie2(); }

	double getLargeurComplete() {
		return widthGame;
	}

	@Override
	void changeModeAveugle() {
		boolean visible = !controller.checkModeAveugle.isSelected();

		curseur1.setVisible(visible);
		// curseur2 may be null when only one curve exists.
		if (curseur2 != null)
			curseur2.setVisible(visible);
		marqueurPresent.setVisible(!visible);
		// Blind mode hides the cursors and every node styled "courbeVoie" and shows the present
		// marker in their place.
		for (Node n : gameRoot .getChildren())
			if (n.getStyleClass().contains("courbeVoie"))
				n.setVisible(visible);
	}

	@Override
	boolean hasObjects() {
		return animationStyle.objets != null && !animationStyle.objets.isEmpty();
	}

	/* definition de la taille des objets de fond (evenement, sac à jonglesr, etc.) */
	public double getSizeObj() {
		return anchorHeight / 20;
	}

	void addManualObjet(int type, double x, double y) {
		String name = "+";
		ImagePattern objet = AnimationStyle.patternPlus;

		switch (type) {
		case 1:
			name = "-";
			objet = AnimationStyle.patternMoins;
			break;
		case 2:
			// Assumes the translated prefix is not empty; substring(0, 1) throws otherwise.
			name = TransientConfig.translate("prefixeCustomProg").substring(0, 1);
			objet = AnimationStyle.simpleEtoile;
			break;
		default:
			// Rien
		}

		// When the style defines its own objects, one is picked at random and replaces the '+',
		// '-' or star image. The event name is kept.
		if (hasObjects()) {
			int pos = (int) Math.floor(animationStyle.patternObjets.length * Math.random());
			objet = animationStyle.patternObjets[pos];
		}

		double tx = timeOfPix(x);
		Main.progEnCours.historique.addEvent(name, tx + Main.progEnCours.revoir.startPageTime);
		// The object is centred on (x, y), which needs the rectangle size that creationObjet has
		// already set.
		Rectangle rect = FxUtils.creationObjet(gameRoot, objet, 2 * getSizeObj());
		rect.setX(x - rect.getWidth() / 2);
		rect.setY(y - rect.getHeight() / 2);
		
		addNode(rect, tx, typeManualObj);
	}

	void afficheObjet(ImagePattern[] objs, double valt, double valy, double size, int type) {
		int j = (int) Math.floor(objs.length * Math.random());
		Rectangle rect = FxUtils.creationObjet(gameRoot, objs[j], size);
		double posX = pixOfTime(valt) - rect.getWidth() / 2;
		// valy == -1 means "follow the profile" at time valt.
		double posY = pixOfObjet((valy == -1) ? controller.profil.getVal(valt) : valy, rect.getHeight());
		
		rect.setX(posX);
		rect.setY(posY);
		addNodeObj(rect, valt, valy, type);
	}

	void addNodeObj(Node n, double dateVal, double level, int type) {
		
	}
	
	void addNode(Node n, double dateVal, int type) {
		
	}

	/*
	 * Initialise les traits caractéristiques :
	 * niveau zero et seuil, eventuellement un autre seuil
	 * TODO Separer cette fonction entre le code spéccifique à la courbe et les aspects plus général comme le zero du profil
	 */
	void initLines() {
		marqueurVoie1.getStyleClass().add("courbeSeuil");
		marqueurVoie2.getStyleClass().add("courbeSeuil");
		String courbeZero = animationStyle.typeRuban == AnimationStyle.rubanBlanc ? "courbeZeroBlanc" : "courbeZeroNoir";

		zeroVoie1.getStyleClass().add(courbeZero);
		zeroVoie2.getStyleClass().add(courbeZero);
		marqueurPresent.getStyleClass().add(courbeZero);
		marqueurPresent.setVisible(false);

		marqueurBFBAssiste.getStyleClass().add("courbeSeuilBFBAssiste");
		// On devra mettre la position en fonction du seuil ainsi que le lien avec le
		// menu haut et séparer l'appli en faisant en partant du niveau 0

		gameRoot.getChildren().addAll(marqueurVoie1, marqueurVoie2, zeroVoie1, zeroVoie2, marqueurBFBAssiste, marqueurPresent);
	}
	
	/*
	 * Initialise le marqueur du niveau 0 (axe central du profil)
	 */
	void updateLevelZero() {
		zeroVoie1.getPoints().clear();
		zeroVoie2.getPoints().clear();
		
		// typeProfil 2 draws no zero line for voie 1.
		boolean zeroLine1 = controller.profil.typeProfil() != 2;
		
		if (zeroLine1) {// Remarque pour un profil avec une voie, on trace le zero au seuil de repos
			double level = pixOfNiv1(baseToAff1());

			zeroVoie1.getPoints().addAll(0.0, level);
			zeroVoie1.getPoints().addAll(getLargeurComplete(), level);
		}
		
		boolean zeroLine2 = controller.nbVoie == 2 && controller.voiesSeparees; 
		if (zeroLine2) {
			zeroVoie2.getPoints().clear();
			double level = pixOfNiv2(baseToAff2());
			zeroVoie2.getPoints().addAll(0.0, level,//
					getLargeurComplete(), level);
		}
	}

	/*
	 * Permet d'ajouter un événement en cliquant (dans certains mode à l'aide de la
	 * scène uniquement, dans d'autre directement sur le graphique
	 */
	void clicEcran(MouseEvent e) {
		if (e.getButton() == MouseButton.SECONDARY)
			// Le clic droit sert à ajouter un objet ou un event selon les config
			if (Main.getConfig().eventClicDroit)
				addEvent(controller.event1.getText(), timeOfPix(e.getX()));
			else
				addManualObjet(2, e.getX(), e.getY());
		else {
			// Le clic gauche sert à remonter le marqueur
			if (controller.voiesSeparees && e.getY() > anchorHeight/2) {
				updateLevel(Main.progEnCours.currentProgram.voie1EnHaut ? marqueurVoie2 : marqueurVoie1, e.getY());
			} else {
				updateLevel(marqueurVoie1, e.getY());
			}
		}
	}
	
	/**
	 * Clicking on the marker's current level removes the marker. Any other level moves it there.
	 */
	private void updateLevel(Polyline marqueur, double level) {
		double old_level = 0;
		// Index 1 is the y of the first point; an empty marker counts as level 0.
		if (marqueur.getPoints().size() > 1)
			old_level = marqueur.getPoints().get(1);
		
		marqueur.getPoints().clear();
		if (old_level != level) {
			marqueur.getPoints().setAll(0.0, level,//
					gameRoot.getWidth(), level);
		}
	}
	
	@Override
	void setMarqueurBFBAssiste() {
		if (Main.progEnCours.currentPageProgram.isBfbAssiste()) {
			double level = pixOfBasProfil(Main.progEnCours.seuilBFBAssiste
					* Main.progEnCours.currentPageProgram.dynHaut / 100.0);
			marqueurBFBAssiste.getPoints().setAll(0.0, level,//
					gameRoot.getWidth(), level);
		}
	}
	
	/*
	 * Fonctions centrales de projection des temps et des niveaux physique
	 * 
	 * Les niveaux physique sont déjà projeté en valeur d'affichage 0 à 100 sur un
	 * ruban, il faut donc projeter les valeurs d'affichage pour chaque voie sur une
	 * valeur en pixel.
	 */
	
	/*
	 * Dans le cas où le temps est en X on retourne le point X en fonction du temps
	 * en seconde 
	 */
	double pixOfTime(double temps) {
		return 100;
	}
	
	double timeOfPix(double pix) {
		Thread.dumpStack();
		return 0;
	}
	/*
	 * Niveau (0-100) à l'ordonnée en fonction du layout en cours on indique les
	 * niveau en pourcentage de 100 à 100 (100% étant le plus bas) le type de courbe
	 * 0 = afficheur du haut, 2 = afficheur du bas du milieu le type de ruban 0 =
	 * derouleur, 1 = afficheur
	 * 
	 * Un niveau supérieur à 100 est accepté et sera supérieur à 0
	 */
	double pixOfNiv1(double niv) {
		// With separate voies, each one gets 5/11 of the height and 1/11 is left as a gap. The
		// upper voie is offset by 600/11 ≈ 54.5, so 0..100 maps to 54.5..100 and the lower voie to
		// 0..45.5.
		if (controller.voiesSeparees) {
			if (Main.progEnCours.currentProgram.voie1EnHaut)
						niv = (600 + niv * 5) / 11;
			else
				niv = niv * 5 / 11;
		}
		// Keeps a 4% margin top and bottom: level 0 → 0.96h, level 100 → 0.04h. Values above 100
		// go higher still.
		return anchorHeight * (0.96 - 0.92 * niv / 100);
	}
	
	double pixOfNiv2(double niv) {
		if (controller.voiesSeparees) {
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				niv = niv * 5 / 11;
			else
				niv = (600 + niv * 5) / 11;
		}
		return anchorHeight * (0.96 - 0.92 * niv / 100);
	}
	
	/*
	 * Profil complet (tenant compte de l'épaisseur) à l'ordonnée l'épaisseur du
	 * profil est à prendre en compte car il faut décaler le haut (ou le bas) pour
	 * avoir la délimitation haute du profil au niveau demandée
	 */
	double pixOfProfil(double niv) {
		// Shifts by half the thickness so the band stays inside 0..100. For example, thickness 20
		// and niv 50 give 10 + 40 = 50, and niv 0 gives 10.
		niv = Main.progEnCours.epaisseurProfil / 2.0 + niv * (100 - Main.progEnCours.epaisseurProfil) / 100;
		return pixOfNiv1(profToAff(niv));
	}

	// bord bas du profil au niveau en tenant compte de l'épaisseur
	private double pixOfBasProfil(double niv) {
		niv = niv * (100 - Main.progEnCours.epaisseurProfil) / 100;
		return pixOfNiv1(profToAff(niv));
	}
	
	/*
	 * Gestion du profil en couche donc si on monte la courbe est au dessus du profil
	 */
	double pixOfObjet(double niv, double hauteurObj) {
		double res = pixOfProfil(niv) - (hauteurObj / 2);
		// When the profile is at its lowest, the object is held at least half an object size above
		// the display bottom.
		if (niv < 0.001) {
			// On gère les objets en couche, si le profil peut toucher le bord bas, on
			// l'empêche d'y venir de trop près
			double res2 = pixOfNiv1(profToAff(0)) - hauteurObj - getSizeObj() / 2;
			if (res2 > res)
				res = res2;
		}
		return res;
	}
}

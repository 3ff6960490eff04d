package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.SondeBT;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

/**
 * Partie animation commune, elle gère le panneau objet
 */
public abstract class BiofeedbackAnimation {

	// Controller appelant
	protected BiofeedbackController controller;

	// Hauteur du pane global, mise à jour dans initSizes
	double anchorHeight;
	// Vrai si l'exercice de balance (cible à atteindre) est actif
	boolean balanceExercice;

	// Historique
	private HistoriqueEmbarque historiqueEmbarque;
	double widthHistorique;

	// Zone principale
	double widthGame;

	// VOIE2

	// Largeur anchor
	double widthVoie2;

	// Balance
	// Largeur anchor
	double widthBalance;

	double oldFullAnchorWidth = 0;
	double oldFullAnchorHeight = 0;

	boolean needUpdateSize = false;

	// Constantes
	static final double voie2RelativePosX = 0.5;
	static final double barreNiveauRelativePosY = 0.05;

	static final double barreNiveauRelativeHaut = 0.9;
	static final double barreNiveauRelativeLarg = 0.7;
	static final double strokeWidth = 5;
	private Rectangle voie2;
	private Rectangle barrevoie2;

	// Progression minimale pour voie2
	double minProgress;

	// Constantes objets
	static final double tailleCible = 0.1; // En relatif du rayonMax

	// Cercles concentriques de la balance, toujours ce nombre
	private final static int nbNiveaux = 4;

	// Curseur commun
	Rectangle position;
	// Rayon du plus grand cercle de la balance, mis à jour dans
	// updateSizeBalance
	double rayonMax;

	// Cible balance
	// Objet graphique
	Circle cible;
	// Position relative de la cible (x vers la droite, y vers le haut), entre
	// -1 et 1
	double ciblex;
	double cibley;
	// Utilise pour calculer le temps passe dans la cible
	Double inStart;
	private static final double dureeValidation = 2; // Duree pour passer a une nouvelle cible

	// Utilises pour le 1 D
	Rectangle masquage1;
	Rectangle masquage2;
	Polyline cible1D;

	int getDefaultRelativeGameSize() {
		return 35;
	}

	void init(BiofeedbackController controller) {
		this.controller = controller;

		// History is only selected if its checkbox is shown. A hidden checkbox then never enables
		// a panel that has no backing object.
		controller.checkHistorique.setSelected(controller.checkHistorique.isVisible() && Main.getConfig().afficheHistorique);

		controller.checkTendance.setSelected(Main.getConfig().afficheTendance);
		// Sans activation, le panneau et la tendance sont masques
		if (!Main.getConfig().isActivated) {
			controller.checkPanel.setSelected(false);
			FxUtils.setVisibility(controller.checkPanel, false);
			controller.checkTendance.setSelected(false);
			FxUtils.setVisibility(controller.checkTendance, false);

		}

		if (controller.nbVoie == 1) {
			controller.checkVoie2.setSelected(false);
			FxUtils.setVisibility(controller.checkVoie2, false);
		}

		// APA always shows the balance. Other modes show it only when the probe level is at least
		// 3, neither channel is itself a balance channel, and the config enables it.
		boolean showBalance = (this instanceof AnimationAPA)
				|| (SondeBT.connectionBiomoov >= 3 && !Biostim.isVoieBalance(controller.cvoie1)
						&& !Biostim.isVoieBalance(controller.cvoie2) && Main.getConfig().actionBalanceBFB >= 1);
		controller.checkBalance.setSelected(showBalance);

		FxUtils.setVisibility(controller.checkBalance, SondeBT.connectionBiomoov >= 3);

		// actionBalanceBFB == 2 turns the plain balance display into the target exercise.
		balanceExercice = this instanceof AnimationAPA || (showBalance && Main.getConfig().actionBalanceBFB == 2);

		// Sizes must be computed before the panels below are built, because their geometry reads
		// widthVoie2, widthBalance and anchorHeight.
		initSizes();

		if (controller.checkHistorique.isVisible()) {
			historiqueEmbarque = new HistoriqueEmbarque(this);

		}

		if (controller.checkVoie2.isVisible()) {
			initVoie2();
		}

		if (controller.checkBalance.isVisible()) {
			initBalance();
		}

		if (controller.checkTendance.isVisible()) {
			initTendance();
		}

		// Les modules UI appellent cette methode en dernier pour passer la main
		// à l'objet animation (classe fille)
		initGame();

		controller.fullAnchor.widthProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> updateSize(false));

		controller.fullAnchor.heightProperty()
				.addListener((ChangeListener) (observable, oldValue, newValue) -> updateSize(false));
	}

	// Initialisation specifique du jeu pour les classes filles
	abstract void initGame();

	// Les tailles ne sont calculees que si necessaire (plus rapide que de les
	// calculer
	// quand tout bouge)
	private void initSizes() {

		double anchorWidth = controller.fullAnchor.getWidth();
		anchorHeight = controller.fullAnchor.getHeight();

		FxUtils.setVisibility(controller.gameAnchor, controller.checkAnimation.isSelected());
		FxUtils.setVisibility(controller.histoAnchor, controller.checkHistorique.isSelected());
		FxUtils.setVisibility(controller.voie2Anchor, controller.checkVoie2.isSelected());
		FxUtils.setVisibility(controller.balanceAnchor, controller.checkBalance.isSelected());
		FxUtils.setVisibility(controller.sidePanel, controller.checkPanel.isSelected());
		FxUtils.setVisibility(controller.menuHautBFBController.tendanceAnchor, controller.checkTendance.isSelected());

		// Tailles relatives de chaque panneau
		widthHistorique = 30;
		widthGame = getDefaultRelativeGameSize();
		widthVoie2 = 10;
		widthBalance = 25;

		double relativeSize = (controller.checkAnimation.isSelected() ? widthGame : 0)
				+ (controller.checkHistorique.isSelected() ? widthHistorique : 0)
				+ (controller.checkVoie2.isSelected() ? widthVoie2 : 0)
				+ (controller.checkBalance.isSelected() ? widthBalance : 0);

		// If no panel is checked the total would be 0 and cause a division by zero. Falling back
		// to 50 gives the side panel a width.
		if (relativeSize == 0) {
			relativeSize = 50;
		}
		// The side panel takes a sixth of the total for the checked panels. Example: game 35 plus
		// history 30 gives 65, and the panel gets 10.83 of 75.83 units.
		double widthPanel = controller.checkPanel.isSelected() ? relativeSize / 6 : 0;

		relativeSize += widthPanel;

		// On recalcule la taille en px de chaque panneau affiche selon ses
		// valeurs relatives
		if (controller.checkAnimation.isSelected()) {
			// Each relative width is scaled by the same factor, so the checked panels exactly fill
			// fullAnchor. The widths are fixed by setting min and max to the same value.
			widthGame *= anchorWidth / relativeSize;
			controller.gameAnchor.setMinWidth(widthGame);
			controller.gameAnchor.setMaxWidth(widthGame);
		}

		if (controller.checkHistorique.isSelected()) {
			widthHistorique *= anchorWidth / relativeSize;
			controller.histoAnchor.setMinWidth(widthHistorique);
			controller.histoAnchor.setMaxWidth(widthHistorique);
		}

		if (controller.checkVoie2.isSelected()) {
			widthVoie2 *= anchorWidth / relativeSize;
			controller.voie2Anchor.setMinWidth(widthVoie2);
			controller.voie2Anchor.setMaxWidth(widthVoie2);
		}

		if (controller.checkBalance.isSelected()) {
			widthBalance *= anchorWidth / relativeSize;
			controller.balanceAnchor.setMinWidth(widthBalance);
			controller.balanceAnchor.setMaxWidth(widthBalance);
		}

		if (controller.checkPanel.isSelected()) {
			widthPanel *= anchorWidth / relativeSize;
			controller.sidePanel.setMinWidth(widthPanel);
			controller.sidePanel.setMaxWidth(widthPanel);
		}
	}

	/**
	 * Adapte l'affichage à la taille de la zone. Le recalcul est fait dans le
	 * thread de l'UI.
	 *
	 */
	void updateSize(boolean force) {

		// On n'appelle l'update que s'il y a un vrai changement de taille (car
		// les pourcentages generent des
		// changements +/-1)
		if (force || Math.abs(controller.fullAnchor.getHeight() - oldFullAnchorHeight) > 2
				|| Math.abs(controller.fullAnchor.getWidth() - oldFullAnchorWidth) > 2) {
			oldFullAnchorHeight = controller.fullAnchor.getHeight();
			oldFullAnchorWidth = controller.fullAnchor.getWidth();

			// The flag merges several resize events queued before the UI thread runs into a single
			// recompute.
			needUpdateSize = true;

			Platform.runLater(() -> {
				if (needUpdateSize) {
					needUpdateSize = false;
					// On initialise dans le thread de l'UI

					// On calcule les tailles globales
					initSizes();

					// Puis dans chaque panneau
					if (controller.checkHistorique.isSelected()) {
						// historiqueEmbarque exists only when checkHistorique was visible at init.
						// This assumes the checkbox cannot be selected while it is hidden.
						historiqueEmbarque.updateSize();
					}

					if (controller.checkVoie2.isSelected()) {
						updateSizeVoie2();
					}

					if (controller.checkBalance.isSelected()) {
						updateSizeBalance();
					}

					// Puis dans le jeu
					updateSizeGame();

				}
			});

		}

	}

	/**
	 * Appelé lors d'un updateSize, pour redessiner correctement le jeu
	 *
	 */
	protected abstract void updateSizeGame();

	/**
	 * Mise à jour régulière des panneaux affichés
	 */
	void updateSpecifique() {

		if (controller.checkHistorique.isSelected()) {
			historiqueEmbarque.update();
		}

		if (controller.checkBalance.isSelected()) {
			updateBalance();
		}

		if (controller.checkVoie2.isSelected()) {
			updateVoie2Std();
		}
	}

	public void onResume() {
		// On retire l'overlay qui couvre tout
		controller.pausePane.setVisible(false);
		controller.animationAnchor.setVisible(true);
	}

	public void updateProfil() {
		// On met à jour les courbes
		if (controller.checkHistorique.isSelected()) {
			historiqueEmbarque.updateProfil();
		}
	}

	void nouvellesCourbes() {

	}



	/**
	 * Dans le module animation, si mise à jour ultra rapide du signal (mode
	 * réel), on n'affiche pas les éléments décoratifs, pour fluidifier
	 * l'affichage
	 */
	void changeModeAveugle() {
	}

	/**
	 * Ajoute un événement affiché sur l'historique du module animation
	 */
	public void addEvent(String event, double date) {
		// The date is made absolute by adding the start time of the page being replayed.
		Main.progEnCours.historique.addEvent(event, date + Main.progEnCours.revoir.startPageTime);

	}

	/**
	 * Une fois que le postit a une taille, on le positionne par rapport à sa
	 * propre taille (en retirant la demi-largeur à X et la hauteur à Y)
	 *
	 * @param label
	 * @param labelX
	 * @param labelY
	 */
	public static void postPositionneEvent(final Label label, final double labelX, final double labelY) {
		// A width of 0 means the label has not been laid out yet. It is placed roughly for now and
		// retried on the next UI pulse until its size is known.
		if (label.getWidth() == 0) {
			// postit pas encore prêt
			label.setLayoutX(labelX);
			label.setLayoutY(labelY - 10);

			Platform.runLater(() -> postPositionneEvent(label, labelX, labelY));

		} else {
			// postit prêt
			label.setLayoutX(labelX - label.getWidth() / 2);
			// The label ends up centred horizontally above the anchor point.
			label.setLayoutY(labelY - label.getHeight());

		}
	}

	// Des dispositifs specifiques au jeu, pour le masquage
	boolean hasObjects() {
		return false;
	}

	public String getCouleurVoie1() {
		return Main.getConfig().couleurVoie1;
	}

	public String getCouleurVoie2() {
		return Main.getConfig().couleurVoie2;
	}

	// !!! VOIE 2 ALLONGEE

	void initVoie2() {
		// !!!! Rectangle avec bords arrondis pour le dessin
		voie2 = new Rectangle();

		voie2.setFill(Color.TRANSPARENT);

		voie2.setStroke(Color.web(Main.getConfig().couleurVoie2));

		voie2.setStrokeWidth(strokeWidth);
		// Barre rectangulaire (voie2)
		barrevoie2 = new Rectangle();
		barrevoie2.getStyleClass().add("barreVoieNiveau");

		updateSizeVoie2();
		// On insère les deux rectangles dans l'ancrage voie 2
		controller.voie2Anchor.getChildren().addAll(voie2, barrevoie2);

	}

	// Positionnée selon le niveau de Voie 2
	// Les anchor pane ont été initialisés dans initSizes
	protected void updateSizeVoie2() {

		double largeurvoie2 = widthVoie2 * barreNiveauRelativeLarg;
		// The bar width is capped at a fifth of the height so that a wide pane does not turn the
		// track into a fat blob.
		largeurvoie2 = Math.min(largeurvoie2, anchorHeight / 5);
		// minProgress is the fraction of the inner bar's height taken up by its rounded ends.
		// Level 0 still shows a full round cap instead of a rectangle with negative height.
		// Example: a width of 50 and an inner height of 885 give 35/885, which is about 0.04.
		minProgress = (largeurvoie2 - strokeWidth * 3) / (anchorHeight * barreNiveauRelativeHaut - strokeWidth * 3);

		voie2.setX(voie2RelativePosX * widthVoie2 - largeurvoie2 / 2);
		voie2.setY(anchorHeight * barreNiveauRelativePosY);
		voie2.setWidth(largeurvoie2);
		voie2.setHeight(anchorHeight * barreNiveauRelativeHaut);

		voie2.setArcWidth(largeurvoie2);
		voie2.setArcHeight(largeurvoie2);

		barrevoie2.setX(voie2RelativePosX * widthVoie2 - largeurvoie2 / 2 + strokeWidth * 1.5);
		barrevoie2.setWidth(largeurvoie2 - strokeWidth * 3);
		barrevoie2.setArcWidth(largeurvoie2 - strokeWidth * 3);
		barrevoie2.setArcHeight(largeurvoie2 - strokeWidth * 3);

	}

	void updateVoie2Std() {

		barrevoie2.setY(transformNiveauY(controller.niveauVoie2Aff));
		barrevoie2.setHeight(transformNiveauHeight(controller.niveauVoie2Aff));
	}

	// produit la position Y en px de la barre de voie2 correspondant à un
	// niveau dans [0 100]
	double transformNiveauY(double valEntree) {
		// Remap from [0 100] to [prct 100]
		valEntree = minProgress + (1 - minProgress) * valEntree / 100;

		// The top of the bar is placed so that its bottom stays fixed at the bottom of the inner
		// track. That track is the outer rectangle shrunk by 1.5 stroke widths on each side.
		return anchorHeight * barreNiveauRelativePosY + strokeWidth * 1.5
				+ (1 - valEntree) * (anchorHeight * barreNiveauRelativeHaut - strokeWidth * 3);
	}

	// Hauteur de la partie en fonction du niveau (progression)
	double transformNiveauHeight(double valEntree) {
		// Remap from [0 100] to [prct 100]
		valEntree = minProgress + (1 - minProgress) * valEntree / 100;

		return valEntree * (anchorHeight * barreNiveauRelativeHaut - strokeWidth * 3);

	}

	// !!! TENDANCE ALLONGEE

	private void initTendance() {
		// On ajoute les courbes max et moyenne de l'historique au graphe
		// tendance
		controller.menuHautBFBController.graphTendance.getData()
				.setAll(Main.progEnCours.historique.tendanceMax, Main.progEnCours.historique.tendanceMoy);
	}

	// !!! BALANCE ALLONGEE

	// initialisation de balance
	void initBalance() {
		try {

			// On ajoute les 4 cercles à l'ancrage balance
			// Attention à les insérer en premier pour qu'ils soient en fond
			Circle c;
			// These circles must be added before any other child of balanceAnchor. Their index
			// order is what updateSizeBalance uses to find them.
			for (int i = nbNiveaux; i > 0; i--) {
				c = new Circle();
				c.getStyleClass().add("cibleBalance");

				controller.balanceAnchor.getChildren().add(c);
			}

			// Les élements graphiques utilisés sont différents selon le type de
			// balance
			// 0 : 2D
			// 1 : 1D horizontal (gauche/droite)
			// 2 : 1D vertical (haut/bas)
			if (Main.getConfig().typeBalance != 0) {

				masquage1 = new Rectangle();
				masquage1.getStyleClass().add("masquageBalance");

				masquage2 = new Rectangle();
				masquage2.getStyleClass().add("masquageBalance");

				// Ligne guide pour le 1D
				cible1D = new Polyline();
				cible1D.getStyleClass().add("cibleBalance");

				controller.balanceAnchor.getChildren().addAll(masquage1, masquage2, cible1D);

			}

			// CIBLE déplacable
			if (balanceExercice) {
				cible = new Circle();

				controller.balanceAnchor.getChildren().add(cible);

				// Choix d'une position initiale aléatoire de la cible
				bougeCible();

			}

			// LE CURSEUR commun
			ImagePattern ip = new ImagePattern(Computer.getImage("balance/curseur.png", "no-image.png", false));

			// At this point rayonMax may still be 0 on the first init. updateSizeBalance then sets
			// the real size of the cursor.
			position = FxUtils.creationObjet(controller.balanceAnchor, ip, tailleCible * rayonMax * 2);

			updateSizeBalance();

			// bougeCible above already used rayonMax before it was computed, so the target is
			// placed again by updateSizeBalance.
			updateBalance(); // juste pour positionner le curseur

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	void updateSizeBalance() {
		// Rayon utile
		rayonMax = Math.min(widthBalance, anchorHeight) / 2 * 0.85;

		// Les 4 cercles concentriques
		Circle c;
		for (int i = nbNiveaux; i > 0; i--) {
			// The four circles are fetched by their child index 0 to 3, so initBalance must insert
			// them first and nothing may be placed ahead of them. Index 0 gets the largest radius,
			// so smaller circles are drawn on top.
			c = (Circle) controller.balanceAnchor.getChildren().get(nbNiveaux - i);
			c.setCenterX(widthBalance / 2);
			c.setCenterY(anchorHeight / 2);
			c.setRadius(rayonMax * i / nbNiveaux);
		}

		// Cible (si nécessaire)
		if (cible != null) {
			cible.setRadius(rayonMax * tailleCible);
			cible.setCenterX(widthBalance / 2 + ciblex * rayonMax);
			cible.setCenterY(anchorHeight / 2 - cibley * rayonMax);
		}

		// Curseur (image pattern, du coup on redimensionne à la main)
		position.setWidth(tailleCible * rayonMax * 2);
		position.setHeight(tailleCible * rayonMax * 2);

		if (Main.getConfig().typeBalance != 0) {
			if (Main.getConfig().typeBalance == 1) {

				// The two masks cover everything except a horizontal strip through the centre.
				// That strip is one cursor size wide, plus 10%, so the cursor stays visible.
				masquage1.setX(widthBalance / 2 - rayonMax - tailleCible * rayonMax * 1.1);
				masquage1.setY(anchorHeight / 2 - rayonMax - tailleCible * rayonMax * 1.1);

				masquage1.setWidth(rayonMax * 2.2);
				masquage1.setHeight(rayonMax);

				masquage2.setX(widthBalance / 2 - rayonMax - tailleCible * rayonMax * 1.1);
				masquage2.setY(anchorHeight / 2 + tailleCible * rayonMax * 1.1);

				masquage2.setWidth(rayonMax * 2.2);
				masquage2.setHeight(rayonMax);

				cible1D.getPoints().setAll(widthBalance / 2 - rayonMax, anchorHeight / 2, widthBalance / 2 + rayonMax,
						anchorHeight / 2);

			} else {
				// In vertical mode the masks cover the left and right halves and leave a vertical
				// strip around the centre.
				masquage1.setX(widthBalance / 2 - rayonMax - tailleCible * rayonMax * 1.1);
				masquage1.setY(anchorHeight / 2 - rayonMax - tailleCible * rayonMax * 1.1);

				masquage1.setWidth(rayonMax);
				masquage1.setHeight(rayonMax * 2.2);

				masquage2.setX(widthBalance / 2 + tailleCible * rayonMax * 1.1);
				masquage2.setY(anchorHeight / 2 - rayonMax - tailleCible * rayonMax * 1.1);

				masquage2.setWidth(rayonMax);
				masquage2.setHeight(rayonMax * 2.2);

				cible1D.getPoints().setAll(widthBalance / 2, anchorHeight / 2 - rayonMax, widthBalance / 2,
						anchorHeight / 2 + rayonMax);

			}
		}

	}

	/**
	 * Positionne la cible exercice (appelle bougeCible quand la cible a ete
	 * atteinte)
	 */
	public void updateBalance() {

		// Position relative de -1 à 1
		double posx = (Biostim.getVoie(9) - 50) / 50; // positif = droite
		double posy = (Biostim.getVoie(10) - 50) / 50; // positif = haut

		// Le marqueur reel est place par rapport à son centre en coordonnees
		// relatives
		position.setX(widthBalance / 2 + (posx - tailleCible) * rayonMax);
		position.setY(anchorHeight / 2 - (posy + tailleCible) * rayonMax);

		// Si le mode exercice est selectionne, on teste si le marqueur a ete
		// ramene dans la zone cible

		if (balanceExercice) {
			// On mesure la distance en coordonnees relatives par rapport au
			// centre de la cible
			if ((ciblex - posx) * (ciblex - posx) + (cibley - posy) * (cibley - posy) < ((2 * tailleCible)
					* (2 * tailleCible))) {
				// Si on est dans la cible depuis un certain temps (fixe par
				// dureeValidation)
				if (inStart == null) {
					// The first frame inside the target only starts the timer. The target moves
					// once the cursor has stayed inside for longer than dureeValidation without
					// ever leaving.
					inStart = controller.dureeSecondes;
					cible.setFill(Color.GREEN);

				} else if (controller.dureeSecondes - inStart > dureeValidation) {
					bougeCible();
				}

			} else {
				if (inStart != null) {
					inStart = null;
					cible.setFill(Color.RED);
				}
			}
		}
	}

	/**
	 * place une nouvelle cible (référencée par rapport au centre de la zone
	 * balance)
	 */
	public void bougeCible() {
		inStart = null;
		cible.setFill(Color.RED);

		// Choix d'une position aléatoire, décalée par rapport à la précédente
		ciblex = (ciblex + 1.1 + 1.8 * Math.random()) % 2 - 1;
		cibley = (cibley + 1.1 + 1.8 * Math.random()) % 2 - 1;

		// Restriction de position pour 1D (gauche/droite ou haut/bas)
		switch (Main.getConfig().typeBalance) {
		case 1: // Gauche droite -> la cible bouge en x
			cibley = 0;
			break;
		case 2: // Haut bas -> la cible bouge en y
			ciblex = 0;
			break;
		default: // Si on est dans la zone circulaire 2D
			// In 2D mode a point that falls outside the unit circle is pulled back onto its edge.
			// Example: (0.8, 0.9) gives r = 1.204, which becomes (0.664, 0.747).
			double r = Math.sqrt(ciblex * ciblex + cibley * cibley);
			if (r > 1) {
				ciblex *= 1 / r;
				cibley *= 1 / r;
			}
			break;

		}

		// Cercle
		cible.setCenterX(widthBalance / 2 + ciblex * rayonMax);
		cible.setCenterY(anchorHeight / 2 - cibley * rayonMax);

	}

	/**
	 * Déplacement du marqueur en BFB assisté (rien par défaut)
	 *
	 */
	void setMarqueurBFBAssiste() {
	}

	/**
	 * Fixe la position du curseur principal voie1 (rien par défaut)
	 */
	void setPositionCurseur() {
		// Rien ici

	}

	// Niveau affiché dans [0 100] d'une valeur réelle de la voie 1
	double niv1AffOfReel(double reel) {

		// The result is clamped to [0, 100]. If affMax equals affMin the division gives NaN or
		// infinity, and NaN fails both comparisons and is returned unchanged.
		double nivAff = 100 * (reel - Main.progEnCours.getAffMin(controller.cvoie1))
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - Main.progEnCours.getAffMin(controller.cvoie1));

		if (nivAff < 0) {
			return 0;

		} else if (nivAff > 100) {
			return 100;

		} else {
			return nivAff;

		}

	}

	// Niveau affiché dans [0 100] d'une valeur réelle de la voie 2
	double niv2AffOfReel(double reel) {

		double nivAff = 100 * (reel - Main.progEnCours.getAffMin(controller.cvoie2))
				/ (Main.progEnCours.getAffMax(controller.cvoie2) - Main.progEnCours.getAffMin(controller.cvoie2));

		if (nivAff < 0) {
			return 0;

		} else if (nivAff > 100) {
			return 100;

		} else {
			return nivAff;

		}

	}

	// Fonctions de calcul ne depend pas de la progression (donc constante)
	double profToAff(double niv) {
		double affmin = Main.progEnCours.getAffMin(controller.cvoie1);

		double zeroProf = 100 * (Main.progEnCours.getBase(controller.cvoie1) - affmin)
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - affmin);

		// A depth level of 0 maps to the base level on the display, and 100 maps to the top.
		// Example: a base at 20% of the display range with niv = 50 gives 60.
		return zeroProf + (100 - zeroProf) * niv / 100;
	}

	// Fonctions de calcul ne depend pas de la progression (donc constante)
	double baseToAff1() {
		double affmin = Main.progEnCours.getAffMin(controller.cvoie1);

		return 100 * (Main.progEnCours.getBase(controller.cvoie1) - affmin)
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - affmin);

	}

	// Fonctions de calcul ne depend pas de la progression (donc constante)
	double baseToAff2() {
		double affmin = Main.progEnCours.getAffMin(controller.cvoie2);

		return 100 * (Main.progEnCours.getBase(controller.cvoie2) - affmin)
				/ (Main.progEnCours.getAffMax(controller.cvoie2) - affmin);

	}

}

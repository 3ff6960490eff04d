package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.zdata.Pageprogramme;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Classe Parente pour les animations biofeedback. 
 */
public abstract class BiofeedbackAnimation {
	protected BiofeedbackController controller;
	
	// La balance (ou cible) qu'elle soit dans le panneau de droite ou visible dans une page d'accueil
	BalanceDesign balanceDesign;
	
	double anchorHeight;
	
	private HistoriqueEmbarque historiqueEmbarque;
	
	// Largeurs des différentes fenêtre en pixel
	double widthHistorique;
	double widthGame;
	double widthVoie2;
	double widthBalance;
	
	// Pour faciliter le changement d'échelle quand les composants apparaissent ou disparaissent
	// On maintient les valeurs des anchorPanes en focntion de l'ancienne taille
	double oldFullAnchorWidth = 0;
	double oldFullAnchorHeight = 0;
	boolean needUpdateSize = false;
	
	static final double voie2RelativePosX = 0.5;
	static final double barreNiveauRelativePosY = 0.05;
	static final double barreNiveauRelativeHaut = 0.9; 
	static final double barreNiveauRelativeLarg = 0.7; //en fonction de la largeur de Pane de la voie 2
	static final double strokeWidth=5;
	private Rectangle voie2;
	private Rectangle barrevoie2;
	double minProgress;
	
	int getDefaultRelativeGameSize() {
		return 35;
	}

	void init(BiofeedbackController controller) {
		this.controller = controller;
		// Historique starts checked only when its checkbox is visible, the config asks for it and
		// the animation is not an AnimationBalance.
		controller.checkHistorique.setSelected(
				controller.checkHistorique.isVisible() && Main.getConfig().afficheHistorique && !(this instanceof AnimationBalance));
		controller.checkTendance.setSelected(Main.getConfig().afficheTendance && !(this instanceof AnimationBalance));

		controller.checkPanel.setSelected(Main.getConfig().afficheSidePanel);
		
		if (this instanceof AnimationBalance)
			FxUtils.setVisibility(controller.dotButton, false);
		
		
		// configuration des check boxes 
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
		
		// The balance shows for AnimationAPA and AnimationBalance, or with connectionBiomoov >= 3
		// when neither voie is already a balance voie and actionBalanceBFB is at least 1.
		boolean showBalance = this instanceof AnimationAPA || this instanceof AnimationBalance || (SondeBT.connectionBiomoov >= 3 && !Biostim.isVoieBalance(controller.cvoie1) && !Biostim.isVoieBalance(controller.cvoie2)
				// Pour les pages de jeu géré en marchant, si des voies balances sont déjà présentes on n'ajoute pas la balance ou la cible
				&& Main.getConfig().actionBalanceBFB >= 1); 
		controller.checkBalance.setSelected(showBalance);
		FxUtils.setVisibility(controller.checkBalance, SondeBT.connectionBiomoov >= 3);
		
		// Création des objets de gestion des grands types d'animation
		// Si c'est un Tilt Plateforme, on crée la balance (design traditionnel)
		if (SondeBT.connectionBiomoov >= 3){
			if (Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeBalance && Main.progEnCours.currentPageProgram.designBalance == Pageprogramme.typeBalanceLabyrinthe)
				// Labyrinthe projeté en vue de dessus
				balanceDesign = new BalanceLabyrinthe(this);
			else	
				// Cible
				balanceDesign = new BalanceCible(this);
		}

		// initSizes must run before the sub-views are built, because initVoie2 and the others read
		// widthVoie2, anchorHeight and the other widths it fills.
		initSizes();

		if (controller.checkHistorique.isVisible())
			historiqueEmbarque = new HistoriqueEmbarque(this);
		
		if (controller.checkVoie2.isVisible())
			initVoie2();

		if (controller.checkBalance.isVisible())
			balanceDesign.init();
		
		if(controller.checkTendance.isVisible())
			initTendance();

		initGame();

		// Both listeners only call updateSize, which drops changes of 2 px or less and merges
		// bursts into one relayout.
		controller.fullAnchor.widthProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue)-> updateSize(false));
		controller.fullAnchor.heightProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue)-> updateSize(false));
	}

	abstract void initGame();

	/**
	 * Widths are relative weights (game, historique 30, voie2 10, balance 25) scaled so their sum
	 * fills the anchor width. For example, game 35 plus historique 30 with the panel gives 65 +
	 * 65/6 ≈ 75.8; on a 758 px anchor the game gets about 350 px.
	 */
	private void initSizes() {
		double anchorWidth = controller.fullAnchor.getWidth();
		anchorHeight = controller.fullAnchor.getHeight(); // Hauteur de la fenetre
		
		FxUtils.setVisibility(controller.gameAnchor, controller.checkAnimation.isSelected());
		FxUtils.setVisibility(controller.histoAnchor, controller.checkHistorique.isSelected());
		FxUtils.setVisibility(controller.voie2Anchor, controller.checkVoie2.isSelected());
		FxUtils.setVisibility(controller.balanceAnchor, controller.checkBalance.isSelected());
		
		FxUtils.setVisibility(controller.sidePanel, controller.checkPanel.isSelected());
		FxUtils.setVisibility(controller.menuHautBFBController.tendanceRegion, controller.checkTendance.isSelected());
		
		// Calcul des largeurs physiques en pixels des différents composants
		widthHistorique = 30;
		widthGame = getDefaultRelativeGameSize();
		widthVoie2 = 10;
		widthBalance = 25;
		
		// Largeur totale
		double relativeSize =  (controller.checkAnimation.isSelected() ? widthGame : 0) +
			(controller.checkHistorique.isSelected() ? widthHistorique : 0) +
			(controller.checkVoie2.isSelected() ? widthVoie2 : 0) +
			(controller.checkBalance.isSelected() ? widthBalance : 0);		
		
		// Si aucune des vues secondaire n'est visible, on met la largeur complète à une valeur minimale
		if (relativeSize==0)
			relativeSize = 50;
		
		// Largeur relative de panel
		double widthPanel = controller.checkPanel.isSelected() ?  relativeSize / 6 : 0 ;
		relativeSize += widthPanel;
		
		// Changement d'échelle en fonction de la taille de l'ancre
		if (controller.checkAnimation.isSelected()) {
			// Min and max are set to the same value so the layout cannot stretch or shrink the
			// anchor.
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
			widthBalance *=  anchorWidth / relativeSize;
			controller.balanceAnchor.setMinWidth(widthBalance);
			controller.balanceAnchor.setMaxWidth(widthBalance);
		}
		if (controller.checkPanel.isSelected()){
			widthPanel *= anchorWidth / relativeSize;
			controller.sidePanel.setMinWidth(widthPanel);
			controller.sidePanel.setMaxWidth(widthPanel);
		}
	}

	/**
	 * Stores the new size before queuing, so later small changes are compared with this size and
	 * not with an older one.
	 */
	void updateSize(boolean force) {
		// Ne prend en compte que les changements d'échelle significatifs
		if (force || Math.abs(controller.fullAnchor.getHeight() - oldFullAnchorHeight) > 2 
				|| Math.abs(controller.fullAnchor.getWidth() - oldFullAnchorWidth) > 2) {
			
			oldFullAnchorHeight = controller.fullAnchor.getHeight();
			oldFullAnchorWidth = controller.fullAnchor.getWidth();
			
			// The flag makes only the first queued runnable act; the others find it false and do
			// nothing.
			needUpdateSize = true;
			
			// Deferred to the FX thread so layout runs after the resize event and the recomputed
			// sizes are ready.
			Platform.runLater(() -> {
				// S'assure qu'on ne demande pas cent updtae à la suite alors qu'un seule suffit à actualiser l'affichage
				if (needUpdateSize) {
					needUpdateSize = false;
	
					initSizes(); // Calcul les largeurs sur la base de la largeur à disposition et la configuration en cours
	
					if (controller.checkHistorique.isSelected())
						historiqueEmbarque.updateSize();
	
					if (controller.checkVoie2.isSelected())
						updateSizeVoie2();
	
					if (controller.checkBalance.isSelected())
						balanceDesign.updateSizeBalance();
					
					updateSizeGame();
				}
			});
		}
	}
	
	/*
	 * Spécifique à chaque type d'animation
	 */
	protected abstract void updateSizeGame();

	void updateSpecifique() {
		if (controller.checkHistorique.isSelected())
			historiqueEmbarque.update();
		if (controller.checkBalance.isSelected())
			balanceDesign.updateBalance();
		if (controller.checkVoie2.isSelected())
			updateVoie2Std();
	}

	public void onResume() {
		FxUtils.setVisibility(controller.pausePane, false);
		FxUtils.setVisibility(controller.animationAnchor, true);
	}

	public void updateProfil() {
		// Changement de mode ou de base d'affichage
		if (controller.checkHistorique.isSelected()) {
			historiqueEmbarque.updateProfil();
		}
	}

	void nouvellesCourbes() {
	}

	void changeModeAveugle() {
	}

	public void addEvent(String event, double date) {
		// The event date is relative to the page and is shifted by startPageTime to the program
		// timeline.
		Main.progEnCours.historique.addEvent(event, date + Main.progEnCours.revoir.startPageTime);
	}
	
	public static void postPositionneEvent(Label label, double labelX, double labelY) {
		// A width of 0 means the label is not laid out yet. It is placed roughly for now and the
		// method retries on the next pulse until it can centre the label over labelX and sit it
		// above labelY.
		if (label.getWidth() == 0) { // Attend que la taille soit calculée
			label.setLayoutX(labelX);
			label.setLayoutY(labelY - 10);
			Platform.runLater(()-> postPositionneEvent(label, labelX, labelY));
		} else {
			label.setLayoutX(labelX - label.getWidth() / 2);
			label.setLayoutY(labelY - label.getHeight());
		}

	}

	boolean hasObjects() {
		return false;
	}

	/*
	 * Paramètrage des couleurs des voies
	 * Les couleurs sont initialisés dans les configs (écran à chaque configurateur)
	 * Dans le cas d'animations skin, ces couleurs sont décidées par la configurations
	 * de l'animations
	 */
	public String getCouleurVoie1() { return Main.getConfig().couleurVoie1; }
	public String getCouleurVoie2() { return Main.getConfig().couleurVoie2; }

	/* Affichage de la voie 2 dans le mode standard */
	void initVoie2() {
		voie2 = new Rectangle();
		voie2.setFill(Color.TRANSPARENT);
		voie2.setStroke(Color.web(Main.getConfig().couleurVoie2));
		voie2.setStrokeWidth(strokeWidth);

		barrevoie2 = new Rectangle();
		barrevoie2.getStyleClass().add("barreVoieNiveau");
		
		updateSizeVoie2();

		controller.voie2Anchor.getChildren().addAll(voie2, barrevoie2);
	}
	
	protected void updateSizeVoie2() {
		// The bar width is capped at anchorHeight/5 so the rounded ends fit. minProgress is the
		// fraction of the inner height that a rounded bar takes at level 0.
		double largeurvoie2 = widthVoie2 * barreNiveauRelativeLarg;
		largeurvoie2 = Math.min(largeurvoie2, anchorHeight / 5); //hauteur minimale à largeurvoie2/2
		minProgress = (largeurvoie2 - 15) / (anchorHeight * barreNiveauRelativeHaut - 15);
		
		voie2.setX(voie2RelativePosX * widthVoie2 - largeurvoie2 / 2); 
		voie2.setY(anchorHeight * barreNiveauRelativePosY);
		voie2.setWidth(largeurvoie2);
		voie2.setHeight(anchorHeight * barreNiveauRelativeHaut);
		voie2.setArcWidth(largeurvoie2);
		voie2.setArcHeight(largeurvoie2);

		// 7.5 is half of the 15 px inset, so the inner bar sits inside the outer stroke on each
		// side.
		barrevoie2.setX(voie2RelativePosX * widthVoie2 - largeurvoie2 / 2 + 7.5); 
		barrevoie2.setWidth(largeurvoie2 - 15);
		barrevoie2.setArcWidth(largeurvoie2 - 15);
		barrevoie2.setArcHeight(largeurvoie2 - 15);
	}

	void updateVoie2Std() {
		barrevoie2.setY(transformNiveauY(controller.niveauVoie2Aff));
		barrevoie2.setHeight(transformNiveauHeight(controller.niveauVoie2Aff));
	}
	
	/**
	 * Maps 0..100 onto minProgress..1 of the inner height and returns the top y of the bar. The
	 * bar grows upward from the inner bottom edge.
	 */
	double transformNiveauY(double valEntree){
		valEntree = minProgress + (1-minProgress)*valEntree/100;
		return anchorHeight * barreNiveauRelativePosY + 7.5 + (1 - valEntree) * (anchorHeight * barreNiveauRelativeHaut - 15);
	}
	
	double transformNiveauHeight(double valEntree){
		valEntree = minProgress + (1-minProgress)*valEntree/100;
		return valEntree * (anchorHeight * barreNiveauRelativeHaut - 15);
	}

	private void initTendance() {
		/*
		 * Graphique de la tendance en bas
		 */

		controller.menuHautBFBController.graphTendance.getData().setAll(Main.progEnCours.historique.tendanceTravail,
				Main.progEnCours.historique.tendanceRepos);

	}

	void setMarqueurBFBAssiste() {
		
	}

	void setPositionCurseur() {
		
	}
	
	/*
	 * Fonctions centrales de projection des niveaux physique et du profil en pourcentage d'affichage
	 * 
	 * Affichage de la voie 1
	 */
	
	
	double niv1AffOfReel(double reel) {
		// Linear map of the physical value into 0..100 between affMin and affMax, clamped at both
		// ends. For example, min 0, max 200 and reel 50 give 25. affMax equal to affMin divides by
		// zero.
		double nivAff = 100 * (reel - Main.progEnCours.getAffMin(controller.cvoie1))
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - Main.progEnCours.getAffMin(controller.cvoie1));
		if (nivAff < 0)
			return 0;
		if (nivAff> 100)
			return 100;
		return nivAff;
	}
	/*
	 * Affichage de la voie 2
	 */
	double niv2AffOfReel(double reel) {
		double nivAff = 100 * (reel - Main.progEnCours.getAffMin(controller.cvoie2))
				/ (Main.progEnCours.getAffMax(controller.cvoie2) - Main.progEnCours.getAffMin(controller.cvoie2));
		if (nivAff < 0)
			return 0;
		if (nivAff> 100)
			return 100;
		return nivAff;
	}

	// Transfert en pourcentage du profil en pourcentage d'affichage en fonction de la base
	// 0% du profil c'est le bas de l'afficheur, 100% le haut de l'afficheur
	// 0% d'affichage, le bas de l'axe d'affichage / le point le plus bas qu'on puisse atteindre
	double profToAff(double niv) {
		// zeroProf is the base in display percent. Profile 0% maps to the base and 100% to the
		// top. For example, base at 20% gives a profile of 50 → 60.
		double affmin = Main.progEnCours.getAffMin(controller.cvoie1);
		double zeroProf = 100 * (Main.progEnCours.getBase(controller.cvoie1) - affmin) / (Main.progEnCours.getAffMax(controller.cvoie1) - affmin);
		return zeroProf + (100 - zeroProf) * niv / 100;
	}

	// Projection de la base en valeur d'affichage
	double baseToAff1() {
		double affmin = Main.progEnCours.getAffMin(controller.cvoie1);
		return 100 * (Main.progEnCours.getBase(controller.cvoie1) - affmin) / (Main.progEnCours.getAffMax(controller.cvoie1) - affmin);
	}
	
	double baseToAff2() {
		double affmin = Main.progEnCours.getAffMin(controller.cvoie2);
		return 100 * (Main.progEnCours.getBase(controller.cvoie2) - affmin) / (Main.progEnCours.getAffMax(controller.cvoie2) - affmin);
	}
}

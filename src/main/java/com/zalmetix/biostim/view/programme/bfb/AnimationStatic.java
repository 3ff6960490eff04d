package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Profil;

import java.util.ArrayList;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

/**
 * Static biofeedback view: the time axis covers one page, from debutPage to finPage in seconds,
 * and every time-to-pixel conversion in this class depends on those two bounds.
 */
public class AnimationStatic extends BiofeedbackAnimationSkin{	
	// EN : OBSTACLE MODE 
	private double finPage = 0; 			// secondes
	private double debutPage = 0;		//secondes
	// Si 1 page de profil contient la page de programme, on ne peut pas répéter le profil
	private boolean singlePage = false;
	/**
	 * Collectable targets. gereCollision removes them one at a time and scores a point for each.
	 */
	private final ArrayList<Node> objets = new ArrayList<Node>();
	/**
	 * Nodes added since the last page change. They are re-added on every redraw and must be
	 * cleared when a new page starts.
	 */
	private final ArrayList<Node> noScaleObj = new ArrayList<Node>();

	
	public AnimationStatic(AnimationStyle aniS, BiofeedbackController cont) {
		super();
		animationStyle = aniS;
		cont.checkVoie2.setSelected(false);
		FxUtils.setVisibility(cont.checkVoie2, false);
		cont.checkHistorique.setSelected(false);
		FxUtils.setVisibility(cont.checkHistorique, false);
	}
	
	@Override
	public void initGame(){
		super.initGame();
				
		try{
			finPage = 0;		
			createGameRootObjects();
			controller.gameAnchor.getChildren().add(gameRoot);
			// nouvelEcran must run before anything calls pixOfTime, because debutPage equal to
			// finPage would make it divide by zero.
			nouvelEcran();

			if (Main.getConfig().isActivated)
				gameRoot.setOnMouseClicked(this::clicEcran);

			
    	} catch(Exception e){
    		e.printStackTrace();
    	}			
	}

	private void createGameRootObjects(){
		try {			
			gameRoot = new Pane();
			initLines();
	    	gameRoot.setPrefSize(widthGame, anchorHeight);
	    	if (!animationStyle.background.startsWith("__"))
	    		animationStyle.setBackground(gameRoot, false, 1, 1., 1.);

			// With separated channels and channel 1 drawn at the bottom, the two cursor shapes are
			// swapped.
			boolean inverseCurseur = controller.voiesSeparees && !Main.progEnCours.currentProgram.voie1EnHaut;
			curseur1 = animationStyle.getShapeCurseur(inverseCurseur? 2 : 1, this);
			if (controller.nbVoie == 2)	
				curseur2 = animationStyle.getShapeCurseur(inverseCurseur? 1 : 2, this);				
			if (controller.voiesSeparees){
				courbeSeparation = new Polyline();
				courbeSeparation.getStyleClass().add("courbeSeparation");
				courbeSeparation.getPoints().addAll(0., anchorHeight/2., widthGame, anchorHeight/2.);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	@Override
	protected void updateSizeGame(){
		gameRoot.setPrefSize(widthGame, anchorHeight);
		if (courbeSeparation != null)
			courbeSeparation.getPoints().setAll(0., anchorHeight / 2., widthGame, anchorHeight / 2.);
					
		
		// The marker points are x0, y0, x1, y1..., so index 2 is the x of the second point. That
		// point is stretched to the new width.
		if (marqueurVoie1.getPoints().size() > 2)
			marqueurVoie1.getPoints().set(2, widthGame);
		if (marqueurVoie2.getPoints().size() > 2)
			marqueurVoie2.getPoints().set(2, widthGame);

		animationStyle.updateShapeCurseur(curseur1, 1, this);
		animationStyle.updateShapeCurseur(curseur2, 2, this);
		updateProfil();
		
	}	
	

	
	private void nouvelEcran(){
		// On signale qu'il ne faut pas prendre en compte l'echelle de la fenetre pour les objets qui sont ajoutes
		noScaleObj.clear();

		// Fragment de 0.1sec de profil :
		Profil profil = controller.profil.getProfilUnitaire(controller.dureeSecondes+0.1);
		
		// Pages follow on from each other: the new page starts where the previous one ended, which
		// is 0 on the first call.
		debutPage = finPage;
		double duree = profil.getDuree();
		
		// On verifie si il y a une duree max pour la page (si consigne (mais c'est pas cense quand static)), sinon on recupere la taille de la page
		Integer dureePage = Main.progEnCours.currentPageProgram.getDuree();
		// The page duration and then the program duration can each cap the page length. Either cap
		// marks the page as single, so updateProfil does not replace it with the profile's own
		// page bounds.
		if (dureePage != null && duree > dureePage){
			duree = dureePage;
			singlePage = true;
		}
		
		// On verifie si il y a une duree max pour le profil
		int dureeProg = Main.progEnCours.currentProgram.getDuree();		
		if (duree > dureeProg){
			duree = dureeProg;
			singlePage = true;
		}
	
		finPage = debutPage + duree;
		
		updateProfil();		
	}
	
	@Override
	public void updateSpecifique(){
		super.updateSpecifique();
		try{
			// Once the elapsed time goes past the right edge, the next page is built.
			if (controller.dureeSecondes > finPage)
				nouvelEcran();
			
			//on verifie collision, puis on ajoute les valeurs aux courbes et on place les curseurs.
			if (curseur1 != null)
				gereCollision();
			
			double posX = pixOfTime(controller.dureeSecondes);
			double posY1 = pixOfNiv1(controller.niveauVoie1Aff);
			double posY2 = pixOfNiv2(controller.niveauVoie2Aff);
			
			if (controller.started){
				courbe1.getPoints().addAll(posX, posY1);
				if (controller.nbVoie == 2)
					courbe2.getPoints().addAll(posX, posY2);				
			}
			
			if (curseur2 != null){
				// The cursor is centred on the point by offsetting it by half its width and half
				// its height.
				curseur2.setTranslateX(posX - FxUtils.getCursorWidth(curseur2, 2, this) / 2);
				curseur2.setTranslateY(posY2 - FxUtils.getCursorHeight(curseur2, 2, this) / 2);
				curseur2.toFront();
			}
			if (curseur1 != null){
				curseur1.setTranslateX(posX - FxUtils.getCursorWidth(curseur1, 1, this) / 2);
				curseur1.setTranslateY(posY1 - FxUtils.getCursorHeight(curseur1, 1, this) / 2);
				curseur1.toFront();
			}
			marqueurPresent.getPoints().setAll(posX, anchorHeight * 0.04, posX, anchorHeight * 0.96);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * L'affichage est assez complexe en static car 
	 *  -On peut changer de page en plein milieu du temps de programme
	 *  -On peut rester (un peu) sur la meme phase (et donc la meme page)
	 */
	@Override
	public void updateProfil(){
		controller.biofeedbackAnimation.setMarqueurBFBAssiste();
		// Every redraw rebuilds the scene from scratch. The order of adds sets the stacking:
		// curves, then markers, then cursors, then objects.
		gameRoot.getChildren().clear();
		// Fragment de 0.1sec de profil :
		Profil profil = controller.profil.getProfilUnitaire(controller.dureeSecondes+0.1);
		double duree = profil.getDuree();
		// On change... le background si renvoie tableau
		if (animationStyle.background.startsWith("__"))
			animationStyle.setBackground(gameRoot, controller.voiesSeparees, (int)anchorHeight, 0., widthGame*5/duree);

		// Identification des pages et profils :
		/////////////////////////////////////////
		double deb = debutPage - (debutPage % controller.profil.getDuree());
		double d = controller.profil.getProfilUnitaire(deb+0.1).getDuree();
		// On cherche la premiere page du profil de la dureeSecondes :
		while(deb+d < controller.dureeSecondes){
			deb += d;
			// On veut la page du profil a laquelle appartient la dureeSecondes
			d = controller.profil.getProfilUnitaire(deb+0.1).getDuree();
		}
		// On dit a quelle page appartient la dureeSecondes, mais on verifie si il y a une duree max pour la page (si consigne), sinon c'est la taille de la page
		Integer dureePage = Main.progEnCours.currentPageProgram.getDuree();
		if (dureePage != null && duree > dureePage)
			duree = dureePage;
		double fin = deb + duree;
		// The 0.1 s tolerance absorbs rounding errors. A page that was capped is kept when the
		// computed end reaches or passes it, so a short program does not jump to the full profile
		// page.
		if ((Math.abs(deb - debutPage) > 0.1 || Math.abs(fin - finPage) > 0.1) && !(fin >= finPage && singlePage)){
			debutPage = deb;
			finPage = fin;
			singlePage = false;
			
			courbe1.getPoints().clear();
			if (courbe2 != null) 
				courbe2.getPoints().clear();
		}
			
		dessineProfil(profil);
		nouvellesCourbes();
		//Objets (cibles, ...)
		objets.clear();
		ajouteObjets(profil);

		if (courbeSeparation != null)
			gameRoot.getChildren().add(courbeSeparation);
		gameRoot.getChildren().addAll(marqueurVoie1, marqueurVoie2, zeroVoie1, zeroVoie2, marqueurBFBAssiste, marqueurPresent);
		
		if (curseur2 != null)
			gameRoot.getChildren().add(curseur2);
		if (curseur1 != null)
			gameRoot.getChildren().add(curseur1);
		
		// noScaleObj rectangles are collision targets, so they are put back into objets after
		// objets has been cleared.
		gameRoot.getChildren().addAll(noScaleObj);
		for (Node n : noScaleObj)
			if (n instanceof Rectangle)
				objets.add(n);
		
		
		// On affiche l'historique
		if (controller.nbVoie == 2)
			courbe2.getPoints().clear();
		
		ArrayList<Integer> temps = Main.progEnCours.historique.temps;
		ArrayList<Double> voie1 = Main.progEnCours.historique.niveauVoie1;
		ArrayList<Double> voie2 = Main.progEnCours.historique.niveauVoie2;
		// on ajoute les valeurs
		double tempsDebut = (Main.progEnCours.revoir.startPageTime + Math.max(0, debutPage)) * 100;
		for (int j = 0; j < temps.size(); j++) {
			//on enleve tout ce qui est avant la page, si program en cours
			// (c'est l'appel de updateProfil dans execution de la page (controller) qui vide la courbe, on dessine par dessus les valeurs des voies qui existent deja)
			if (temps.get(j) > tempsDebut){
				double posX = pixOfTime(temps.get(j) / 100. - Main.progEnCours.revoir.startPageTime);
				double posY1 = pixOfNiv1(niv1AffOfReel(voie1.get(j)));
				if (controller.started){
					courbe1.getPoints().addAll(posX, posY1);
					if (controller.nbVoie == 2){
						double posY2 = pixOfNiv2(niv2AffOfReel(voie2.get(j)));
						courbe2.getPoints().addAll(posX, posY2);
					}
				}
			}
		}
		redrawEvents();
	}
	
	private void dessineProfil(Profil profil){
		updateLevelZero();
		if (controller.profil.typeProfil() == 2) {	
			Polyline ruban = new Polyline();
			// La taille par defaut
			double profilWidth = 0.92 * anchorHeight * Main.progEnCours.epaisseurProfil/100. * (100-profToAff(0)) / 100.;
			if (controller.voiesSeparees)
				profilWidth = profilWidth * 5. / 11.;
			ruban.setStrokeWidth(profilWidth);
			if (profil.hasStim())
				ruban.getStyleClass().add("rubanRouge");
			else
				ruban.getStyleClass().add(animationStyle.getRubanStyle());
			
			for (int indice = 0; indice < profil.size(); indice ++){
				
				// Ajout du profil de consigne (s'il y en a un) :
				double posX = pixOfTime(profil.temps.get(indice) + debutPage);
				double posY = pixOfProfil(profil.val.get(indice) * 100);
				ruban.getPoints().addAll(posX, posY);
				
			}
			gameRoot.getChildren().add(ruban);
			// The ribbon is sent to the back so the curves and cursors are drawn over it.
			ruban.toBack();
		}		
	}
	
	// On ajoute des objets notables (cible, obstacles statiques, ...)
	private void ajouteObjets(Profil profil){
		if (Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeCatch){
			for (int i = 0; i < Main.progEnCours.currentPageProgram.dessineT.size(); i++){
				Integer pinceau = Main.progEnCours.currentPageProgram.progs.get(i);
				ImagePattern[] imgs;
				if (pinceau == null){
					if (animationStyle.patternObjets != null)
						imgs = animationStyle.patternObjets;
					else
						imgs = new ImagePattern[]{AnimationStyle.simpleEtoile};
				}
				else
					imgs = new ImagePattern[] {Config.listImagesCatch.get(Config.decodePosObj(pinceau))};
	
				// dessineT is a fraction of dureeTravail, which gives the object's time within the
				// page.
				double pos = Main.progEnCours.currentPageProgram.dessineT.get(i) * Main.progEnCours.currentPageProgram.dureeTravail;
				afficheObjet(imgs, debutPage + pos, Main.progEnCours.currentPageProgram.dessineY.get(i)*100, anchorHeight / 10, typeObjCatch);
			}
			
		}
		else if (animationStyle.patternObjets != null && profil.typeProfil() == 2 && !profil.hasStim()) {	
			// An object is placed every 0.08 s. The inner loop then skips ahead while the level
			// stays the same, for at most about 1 s, so a flat plateau gets about one object per
			// second.
			for (double posObj = 0.05; posObj < profil.getDuree(); posObj += 0.08){
				double prof = profil.getVal(posObj);
				afficheObjet(animationStyle.patternObjets, debutPage + posObj, prof, getSizeObj(), typeObjProfil);
				
				// On va au prochain objet
				// -sur le meme palier (modulo 1 sec) : ou( <<ext>> )-sur le meme palier jusqu'a la fin de page.
				double init = posObj;
				while (posObj < init + 0.99 && prof == profil.getVal(posObj))
					posObj += 0.08;
			}
		}
	}
	

	
	private void gereCollision(){
		//on fait des collisions entre les cibles et la voie1
		//les objets touches sont supprimes et rapportent un point
		try{
			Bounds bound = curseur1.getBoundsInParent();
			for (int i = 0; i < objets.size(); i++){
				if (objets.get(i).getBoundsInParent().intersects(bound)){
					gameRoot.getChildren().remove(objets.get(i));
					noScaleObj.remove(objets.get(i));
					// Only the first hit is handled on each frame. Returning straight away also
					// avoids continuing the index loop after an element has been removed.
					objets.remove(i);
					Main.progEnCours.points ++;
					return;
				}
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}	
	}

	@Override
	void nouvellesCourbes(){
		if (controller.nbVoie == 2){
			courbe2 = new Polyline();
			courbe2.getStyleClass().add("courbeVoie");
			courbe2.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.7);
			courbe2.setStyle("-fx-stroke:" + animationStyle.getCouleurVoie2());
			courbe2.setVisible(!controller.checkModeAveugle.isSelected());
			gameRoot.getChildren().add(courbe2);
		}
		courbe1 = new Polyline();
		courbe1.getStyleClass().add("courbeVoie");
		// EPAISSEUR SELON VALEUR
		double widthRatio = (controller.stateStimAssistee == BiofeedbackController.ssStim || controller.motifStimEnCours != 0) ? 1.4 : 1;				
		courbe1.setStrokeWidth(Main.getConfig().epaisseurVoie * widthRatio);
		courbe1.setStyle("-fx-stroke:" + animationStyle.getCouleurVoie1());
		courbe1.setVisible(!controller.checkModeAveugle.isSelected());
		
		gameRoot.getChildren().add(courbe1);
	}

	@Override
	public void addEvent(String s_event, double time){
		super.addEvent(s_event, time);
		drawEvent(s_event, time);
	}
	void drawEvent(String s_event, double time){
		double labelX = pixOfTime(time);
		Polyline p = new Polyline(new double[]{labelX, anchorHeight * 0.96, labelX, anchorHeight * 0.04});
		Label event = new Label(s_event);
		event.getStyleClass().add("event");
		gameRoot.getChildren().addAll(p, event);
		BiofeedbackAnimation.postPositionneEvent(event, labelX, anchorHeight);		
	}
	void redrawEvents(){
		for (int i = 0; i < Main.progEnCours.historique.tempsEvt.size(); i++){
			double time = Main.progEnCours.historique.tempsEvt.get(i) / 100. - Main.progEnCours.revoir.startPageTime;
			if (time > debutPage)
				drawEvent(Main.progEnCours.historique.events.get(i), time);
		}
	}

	@Override
	void addNode(Node n, double dateVal, int type){
		objets.add(n);
		noScaleObj.add(n);
	}
	@Override
	void addNodeObj(Node n, double dateVal, double level, int type){
		objets.add(n);
	}

	@Override
	double pixOfTime(double temps) {
		// The time is mapped linearly onto the page. For example, a page from 10 s to 20 s that is
		// 800 px wide puts 15 s at x = 400.
		return widthGame * (temps - debutPage) / (finPage - debutPage);
	}

	@Override
	double timeOfPix(double pix) {
		return pix * (finPage - debutPage) / widthGame + debutPage;
	}
	

	
	
}

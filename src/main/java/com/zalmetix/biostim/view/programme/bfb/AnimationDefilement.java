/*
 * Runs the scrolling biofeedback game: a content pane much wider than the viewport sits in a
 * ScrollPane that is scrolled each frame so the current time stays under a cursor fixed at a
 * fraction of the screen width. pixOfTime maps seconds to x, and the same mapping places every
 * node: the profile ribbons, the signal curves, objects to catch, event markers and the cursors.
 * Drawn nodes are tracked in four parallel lists (node, expiry time, type, level), all indexed
 * together. effaceNodes uses these lists to drop nodes once they have scrolled 2 s past the left
 * edge, and updateProfil uses them to reposition or rebuild nodes after a resize or profile
 * change. initGame must run setPositionCurseur before createContent, which sets the scale used by
 * everything else.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.ProfilConcatSimple;

import java.util.ArrayList;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

/**
 * Gère l'animation du biofeedback.
 *
 */
public class AnimationDefilement extends BiofeedbackAnimationSkin {

	/**
	 * Viewport onto gameRoot; its hvalue is the elapsed page time in seconds (see the setHmax
	 * call).
	 */
	private ScrollPane scrollPane;  
	/**
	 * Seconds visible across the viewport; createContent rescales it once by the configured scroll
	 * speed.
	 */
	private double dureeEcran = 20.;                   // Duree affichee de base
	private double nbPixelParSeconde;
	/**
	 * Fraction of the viewport width, from the left, at which the present time is drawn.
	 */
	double positionCurseur;
	/**
	 * One Region per parallax background layer, kept at the bottom of gameRoot's children in layer
	 * order.
	 */
	ArrayList<Region> parallax = new ArrayList<>();

	/**
	 * Start of the first drawn profile period, always a whole number of periods and never
	 * negative.
	 */
	private double debutProfil = 0; // debut du temps du profil affiche
	/**
	 * Time at which the current courbe1/courbe2 polylines were started.
	 */
	private double debutCourbe;
	
	/**
	 * creation
	 * @param controller le controller du biofeedback 
	 */
	public AnimationDefilement(AnimationStyle animationStyle, BiofeedbackController controller){
		// Both checkboxes are forced off as well as hidden, so the scrolling view never runs with
		// channel 2 or history mode selected.
		this.animationStyle = animationStyle;
		
		// masquage option bouton checkbox voie2
		controller.checkVoie2.setSelected(false);
		FxUtils.setVisibility(controller.checkVoie2, false);
		// mode historique inactif pour le defilement
		controller.checkHistorique.setSelected(false);
		FxUtils.setVisibility(controller.checkHistorique, false);
	}

//==================== DEBUT GESTION DES OBJETS QUI BOUGENT =========================	
		
	/**
	 * initialisation du jeu
	 */
	@Override
	public void initGame(){
		super.initGame();
		try{
			// Must come first: setOrUpdateBackground and pixOfTime inside createContent read
			// positionCurseur.
			setPositionCurseur();
			
			scrollPane = new ScrollPane();
			
			// gestion taille du panneau de jeu
			scrollPane.setPrefViewportWidth(widthGame);
			scrollPane.setPrefWidth(widthGame);
			scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
						
			createContent();
			controller.gameAnchor.getChildren().add(scrollPane);
			scrollPane.setContent(gameRoot);
			if(Main.getConfig().isActivated) gameRoot.setOnMouseClicked(this::clicEcran);
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	
	/**
	 * creation du contenu du Pane de jeu
	 */
	private void createContent() {
		try{
			// With the 20 s default, a speed of 10 gives 20 s on screen and a speed of 20 gives 10
			// s.
			dureeEcran = dureeEcran*10/Main.getConfig().getVitesseDefilement();
			// For example a 1000 px wide game showing 20 s gives 50 px per second.
			nbPixelParSeconde = widthGame/dureeEcran;
			// The extra viewport width lets the last second still fill the screen; a 120 s page at
			// 50 px/s in 1000 px gives 7000 px.
			double totalWidthGame = controller.dureePage * nbPixelParSeconde + widthGame;

			gameRoot.setPrefSize(totalWidthGame,anchorHeight);
			initLines();
			
			// gestion des backgrounds
			setOrUpdateBackground(totalWidthGame);
			
			// curseurs
			curseur1 = animationStyle.getShapeCurseur(1, this);
			if(curseur1!=null) gameRoot.getChildren().add(curseur1);
			if(controller.nbVoie==2){
				curseur2 = animationStyle.getShapeCurseur(2, this);
				if(curseur2!=null) gameRoot.getChildren().add(curseur2);
			}
			
			nouvellesCourbes();
			
			if (controller.voiesSeparees) {
				// creation de la ligne de separation
				courbeSeparation = new Polyline();
				courbeSeparation.getStyleClass().add("courbeSeparation");
				courbeSeparation.getPoints().addAll(new Double[]{
					    0.0, anchorHeight/2,
					    totalWidthGame, anchorHeight/2});
				gameRoot.getChildren().add(courbeSeparation);
			}
			
			// Hmax equals the page duration, so setHvalue(dureeSecondes) takes seconds directly. The
			// scroll range (content minus viewport) is dureePage*nbPixelParSeconde pixels, so one
			// unit scrolls exactly one second.
			scrollPane.setHmax(controller.dureePage);
		}
		catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Mise a jour de la taille du jeu.
	 */
	@Override
	protected void updateSizeGame(){
		// Only the pixel scale changes on resize; dureeEcran keeps its value, so the same span of
		// seconds stays on screen.
		scrollPane.setPrefViewportWidth(widthGame);
		scrollPane.setPrefWidth(widthGame);
		nbPixelParSeconde = widthGame/dureeEcran;
		double totalWidthGame = controller.dureePage * nbPixelParSeconde + widthGame;
		gameRoot.setPrefSize(totalWidthGame,anchorHeight);
		
		// gestion background
		setOrUpdateBackground(totalWidthGame);
		
		// gestion courbe separation
		if(courbeSeparation != null)
			courbeSeparation.getPoints().setAll(new Double[]{
				    0.0, anchorHeight/2,
				    totalWidthGame, anchorHeight/2});

		// Index 2 is the x of the marker's second point, so the marker line is stretched to the
		// new content width.
		if(marqueurVoie1.getPoints().size()>2) marqueurVoie1.getPoints().set(2, totalWidthGame);
		if(marqueurVoie2.getPoints().size()>2) marqueurVoie2.getPoints().set(2, totalWidthGame);
		
		// gestion cursor
		animationStyle.updateShapeCurseur(curseur1, 1, this);
		animationStyle.updateShapeCurseur(curseur2, 2, this);
		
		// Node positions depend on nbPixelParSeconde, so the profile and curves are rebuilt by
		// updateProfil on a later pass.
		controller.needUpdateProfil = true;
	}

	/**
	 * Uses the style-drawn background when there are no layers or parallax is off; otherwise it
	 * creates the layer regions on the first call and only resizes them afterwards.
	 */
	private void setOrUpdateBackground(double totalWidthGame) {
		// gestion backgrounds
		if(animationStyle.nbBackgrounds==0 || Main.getConfig().noParallax)
			animationStyle.setBackground(gameRoot,controller.voiesSeparees, (int) anchorHeight, positionCurseur * widthGame, nbPixelParSeconde * 5);
		else if(parallax.isEmpty()){
			// Inserting at index i keeps layer 0 bottom-most, behind later layers and every other
			// node.
			for(int i = 0; i<animationStyle.nbBackgrounds; i++){
				Region bg = new Region();
				bg.setPrefSize(totalWidthGame,anchorHeight);
				bg.setBackground(animationStyle.getBackground(i));
				parallax.add(bg);
				gameRoot.getChildren().add(i, bg);
			}
		} else
			for(Region bg:parallax)
				bg.setPrefSize(totalWidthGame,anchorHeight);
	}	
		
	/**
	 * cree les features utiles a afficher.
	 * Appelee a chaque frame de jeu.
	 * Update la progression des objets.
	 */
	public @Override void updateSpecifique(){
		// Runs once per frame: scroll, parallax, expiry, collisions, new objects, curve points,
		// cursors, then the present-time marker.
		super.updateSpecifique();
		try{
			// Because hmax equals dureePage, this scrolls the content left by nbPixelParSeconde
			// times the elapsed seconds.
			scrollPane.setHvalue(controller.dureeSecondes);
			
			// mise d'un parallax : +-1
			int i,nb=parallax.size();
			// Each layer is shifted right by a fraction (nb-i)/(nb+1) of the scroll, so it seems
			// to move at the rest of the speed; with two layers, layer 0 moves at 1/3 and layer 1
			// at 2/3 of the foreground speed.
			for(i = 0; i<nb; i++)
				parallax.get(i).setTranslateX(nbPixelParSeconde * controller.dureeSecondes * (nb-i)/(nb+1) -1);
			
			// effacement des nodes
			effaceNodes();
			
			// gestion curseur et ses collisions
			if(curseur1!=null){
				// Both calls depend on curseur1, so collisions and the fall animation stop when
				// the style gives no first cursor.
				gereCollision();
			
				gereAnimationDisparition();
			}

			// affiche les objets
			manageNewObjets();
			
			double posX = pixOfTime(controller.dureeSecondes);
			double posY1 = pixOfNiv1(controller.niveauVoie1Aff);
			double posY2 = pixOfNiv2(controller.niveauVoie2Aff);
			
			if(controller.started){
				courbe1.getPoints().addAll(new Double[] { posX, posY1 });
				// ajout de la nouvelle valeur a la courbe
				if (controller.nbVoie == 2)
					courbe2.getPoints().addAll(new Double[] { posX, posY2 });					
			}
			
			// When the current polylines began before the left screen edge (t minus 6 s for 20 s
			// at 0.3), new ones are started at the current point. The old ones are handed to the
			// expiry list, which keeps each polyline to about one screen of points.
			if (debutCourbe < controller.dureeSecondes - dureeEcran *  positionCurseur) {
				// cree une nouvelles courbes
				nouvellesCourbes();
				
				// ajout de la nouvelle valeur a la courbe
				courbe1.getPoints().addAll(new Double[] { posX, posY1 });				
				if (controller.nbVoie == 2)
					courbe2.getPoints().addAll(new Double[] { posX, posY2 });					
			}
						
			// => curseur
			if(curseur2!=null){
				// Cursors are centred on the sample point; curseur2 is raised first so curseur1
				// ends up on top.
				curseur2.setTranslateX(posX - FxUtils.getCursorWidth(curseur2, 2, this)/2);
				curseur2.setTranslateY(posY2 - FxUtils.getCursorHeight(curseur2, 2, this)/2);
				curseur2.toFront();
			}
			if(curseur1!=null){
				curseur1.setTranslateX(posX - FxUtils.getCursorWidth(curseur1, 1, this)/2);
				curseur1.setTranslateY(posY1 - FxUtils.getCursorHeight(curseur1, 1, this)/2);
				curseur1.toFront();
			}

			// marqueur temps present
			marqueurPresent.getPoints().setAll(new Double[] { posX, anchorHeight*0.04, posX, anchorHeight*0.96 });
		
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Update profil et courbes.
	 */
	@Override
	public void updateProfil(){
		controller.biofeedbackAnimation.setMarqueurBFBAssiste();

		// New profile objects will start 1 s after the present time.
		if(controller.profilChanged) finObjet = controller.dureeSecondes + 1;
		
		// efface les nodes du profil et des courbes, repositionne les autres
		for(int i = 0; i<nodesAEffacer.size(); ){
			Node n = nodesAEffacer.get(i);
			// Profile lines and curves are always rebuilt below, and profile objects only when the
			// profile changed. The index advances only in the else branch, because removal shifts
			// the next entry into slot i.
			if(nodeType.get(i)==typeProfil || nodeType.get(i)==typeCourbe || (nodeType.get(i)==typeObjProfil && controller.profilChanged)){
				gameRoot.getChildren().remove(n);
				nodesAEffacer.remove(i);
				nodeValidite.remove(i);
				nodeType.remove(i);
				nodeLevelObj.remove(i);
			}
			else{
				// update position nodes
				double posx = pixOfTime(nodeValidite.get(i));
				if(nodeType.get(i)==typeObjProfil){
					Rectangle r = (Rectangle)n;
					double valy = nodeLevelObj.get(i);
					// A stored level of -1 means the object follows the profile value at its own
					// time.
					if(valy==-1) valy = controller.profil.getVal(nodeValidite.get(i));
					FxUtils.resizeObj(r, getSizeObj(), posx);
					r.setY(pixOfObjet(valy,r.getHeight()));
				}
				else if(nodeType.get(i)==typeObjCatch){
					Rectangle r = (Rectangle)n;
					double valy = nodeLevelObj.get(i);
					if(valy==-1) valy = controller.profil.getVal(nodeValidite.get(i));
					FxUtils.resizeObj(r, getSizeObj()*2, posx);
					r.setY(pixOfObjet(valy,r.getHeight()));
				}
				else
				if(nodeType.get(i)==typeEventLine){
					Polyline p = (Polyline)n;
					p.getPoints().setAll(new Double[] { posx, anchorHeight*0.96, posx, anchorHeight*0.04});					
				}
				else
				if(nodeType.get(i)==typeEventText){
					Label l = (Label)n;
					l.setLayoutX(posx - l.getWidth()/2);
					l.setLayoutY(anchorHeight - l.getHeight());
				}
				else
				if(nodeType.get(i)==typeManualObj){
					Rectangle r = (Rectangle)n;
					FxUtils.resizeObj(r, getSizeObj()*2, posx);
				}
				i++;		
			}
		}
		// Objects still falling are dropped outright rather than being moved to the new scale.
		for(Node node : nodesDisparition)
			gameRoot.getChildren().remove(node);
		nodesDisparition.clear();
		nodesDateDisparition.clear();
		nodesDisparitionInitY.clear();
		
		// Time at the left screen edge. For example at t=50 s, 20 s on screen and a 0.3 cursor it
		// is 44 s, and with a 10 s profile period debutProfil becomes 40 s.
		double debutPage = controller.dureeSecondes - dureeEcran * positionCurseur;
		debutProfil = debutPage - debutPage % controller.profil.getDuree();
		// Early in the page debutPage is negative and the remainder keeps its sign, so the result
		// is clamped to 0.
		if(debutProfil<0) debutProfil = 0;
		
		// dessine le nouveau profil
		dessineProfil();
		
		// efface les vieilles courbes
		courbe1.getPoints().clear();
		if(controller.nbVoie==2) courbe2.getPoints().clear();
		
		// recupere l'historique et l'affiche
		ArrayList<Integer> temps = Main.progEnCours.historique.temps;
		ArrayList<Double> voie1 = Main.progEnCours.historique.niveauVoie1;
		ArrayList<Double> voie2 = Main.progEnCours.historique.niveauVoie2;
		// History times are integers in hundredths of a second, so the left edge is converted to
		// hundredths and only later samples are redrawn.
		double tempsDebut = (Main.progEnCours.revoir.startPageTime+Math.max(0,debutPage))*100;
		for(int j=0;j<temps.size();j++){
			if(temps.get(j)>tempsDebut){
				double posX = pixOfTime(temps.get(j)/100. - Main.progEnCours.revoir.startPageTime);
				double posY1 = pixOfNiv1(niv1AffOfReel(voie1.get(j)));
				if(controller.started){
					courbe1.getPoints().addAll(new Double[] { posX, posY1 });
					// ajout de la nouvelle valeur a la courbe
					if (controller.nbVoie == 2){
						double posY2 = pixOfNiv2(niv2AffOfReel(voie2.get(j)));
						courbe2.getPoints().addAll(new Double[] { posX, posY2 });
					}				
				}
			}
		}
	}
	
	
	/**
	 * redessine le profil et les nodes associes
	 */
	private void dessineProfil() {
		updateLevelZero();
		// Only profiles of type 2 are drawn as ribbons; for other types the old lines are removed
		// and nothing replaces them.
		if (controller.profil.typeProfil() == 2) {
			// boucle de creation des lignes du profil
			ProfilConcatSimple.Motif motif = controller.profil.getStimMotif(0);
			Polyline profil = newProfilLine(motif);
			// Periods to draw, enough to cover the screen plus margin; 20 s on screen with a 10 s
			// period gives (int)4.5 = 4.
			int nbPassage = (int) (2 + dureeEcran / controller.profil.getDuree() + 0.5);
			double tDebut = debutProfil;
			for (int i = 0; i < nbPassage; i++) {

				for (int indice = 0; indice < controller.profil.size()
						&& tDebut + controller.profil.temps.get(indice) < controller.dureePage; indice++) {
					ProfilConcatSimple.Motif newMotif = controller.profil.getStimMotif(indice);
					if (motif != newMotif) {
						// A new polyline is started when exactly one motif has nbPic -1, or when
						// both have nbPic -1 but a different freq or largeur. This matters because
						// newProfilLine colours nbPic -1 motifs by freq/largeur.
						boolean stimPasStim = (motif.nbPic == -1) != (newMotif.nbPic == -1);
						if (!stimPasStim && motif.nbPic == -1 && (motif.freq != newMotif.freq || motif.largeur != newMotif.largeur))
							stimPasStim = true;
						if (stimPasStim) {
							// new line
							motif = newMotif;
							profil = newProfilLine(motif);
						}
					}
					double posX = pixOfTime(controller.profil.temps.get(indice) + tDebut);
					// Profile values are fractions, scaled by 100 for pixOfProfil.
					double posY = pixOfProfil(controller.profil.val.get(indice) * 100);

					profil.getPoints().addAll(new Double[] { posX, posY });
				}
				tDebut += controller.profil.getDuree();
			}
			// Closes the ribbon with a point exactly at the page end when the periods reach it.
			if(tDebut>=controller.dureePage){
				double posX = pixOfTime(controller.dureePage);
				double posY = pixOfProfil(controller.profil.getVal(controller.dureePage));
				profil.getPoints().addAll(new Double[] { posX, posY });				
			}			
		}
	}
	
	/**
	 * Distinct freq/largeur keys in first-seen order; the list only grows, so a key keeps its
	 * colour.
	 */
	private final ArrayList<String> motifsColors = new ArrayList<>();
	private String getMotifColor(ProfilConcatSimple.Motif motif){
		String str = motif.freq+"/"+motif.largeur;
		int pos = motifsColors.indexOf(str);
		if(pos==-1){
			pos = motifsColors.size();
			motifsColors.add(str);
		}
		// Colours cycle by first-seen index: the first, fourth, ... key is red, the second is
		// orange and the third is violet.
		switch(pos%3){
		case 0:  return "rubanRouge";
		case 1:  return "rubanOrange";
		default: return "rubanViolet";
		}
	}
	
	/**
	 * creation d'une nouvelle ligne du profil
	 * @param motif le motif (eventuel) utilise
	 * @return la creation de la ligne
	 */
	private Polyline newProfilLine(ProfilConcatSimple.Motif motif){
		Polyline profil = new Polyline();
		
		// calcul de la taille utile de profil
		double profilWidth = .92*anchorHeight*Main.progEnCours.epaisseurProfil/100*(100-profToAff(0))/100;
		if(controller.voiesSeparees) profilWidth = profilWidth*5/11;
		profil.setStrokeWidth(profilWidth);
		profil.getStyleClass().add(motif==null || motif.nbPic!=-1 ? animationStyle.getRubanStyle() : getMotifColor(motif));
		// Index parallax.size() puts the ribbon just above the background layers and under the
		// curves, objects and cursors.
		gameRoot.getChildren().add(parallax.size(), profil);
		// Expires after the first drawn period; when effaceNodes removes it, debutProfil moves one
		// period on and the profile is redrawn.
		addNode(profil,debutProfil+controller.profil.getDuree(),typeProfil);
		return profil;
	}
	
	/**
	 * Next dessineT entry and number of completed passes over it, kept across frames so each catch
	 * object is shown once.
	 */
	private int posCatch=0, cycleCatch=0;
	/**
	 * ajout des nouveaux objets qui entrent dans l'ecran
	 */
	private void manageNewObjets() {
		// Objects are created up to 0.5 s past the right screen edge, never beyond the page end.
		double max_objet = Math.min(controller.dureeSecondes + dureeEcran *  (1-positionCurseur) + .5,controller.dureePage);
		
		if(Main.progEnCours.currentPageProgram.getType()==Pageprogramme.typeCatch && !Main.progEnCours.currentPageProgram.dessineT.isEmpty()){
			double pos;
			// The object time is (dessineT entry + cycle) times dureeTravail. Once the last entry
			// is used the index wraps to 0 and the cycle grows, so the pattern repeats every
			// dureeTravail.
			while((pos = (Main.progEnCours.currentPageProgram.dessineT.get(posCatch)+cycleCatch)*Main.progEnCours.currentPageProgram.dureeTravail) < max_objet){
				Integer pinceau = Main.progEnCours.currentPageProgram.progs.get(posCatch);
				ImagePattern[] imgs;
				if(pinceau==null){
					if(animationStyle.patternObjets!=null)
						imgs = animationStyle.patternObjets;
					else{
						imgs = new ImagePattern[1];
						imgs[0] = AnimationStyle.simpleEtoile;						
					}
				}
				else{
					imgs = new ImagePattern[1];
					imgs[0] = Config.listImagesCatch.get(Config.decodePosObj(pinceau));					
				}
				afficheObjet(imgs, pos, Main.progEnCours.currentPageProgram.dessineY.get(posCatch)*100, anchorHeight/10, typeObjCatch);
									
				posCatch++;
				if(posCatch>=Main.progEnCours.currentPageProgram.dessineT.size()){
					posCatch=0;
					cycleCatch++;
				}
			}
		}
		else if(animationStyle.patternObjets!=null && controller.profil.typeProfil() == 2){
			while(finObjet < max_objet){
				if(controller.profil.isStim(finObjet)){
					// Stimulation spans are skipped in 0.1 s steps without placing objects.
					do{
						finObjet+=.1;
					}while(finObjet<max_objet && controller.profil.isStim(finObjet));
				}
				else{
					double prof = controller.profil.getVal(finObjet);
					// Level -1 makes the object track the profile value, as updateProfil
					// interprets it.
					afficheObjet(animationStyle.patternObjets,finObjet,-1,getSizeObj(),typeObjProfil);
					double initFin = finObjet;
					// The scan moves on in 0.08 s steps until the value changes or about 1 s has
					// passed. On a flat level this spaces objects about 1.12 s apart (13 steps to
					// pass 0.99 s, plus one more).
					while(finObjet<initFin+.99 && prof == controller.profil.getVal(finObjet))
						finObjet+=.08;
					finObjet+=.08;
				}
			}
		}
	}
	
	/**
	 * Time up to which profile objects have been considered; reset to one second ahead whenever
	 * the profile changes.
	 */
	double finObjet = .05;			
	
	// gestion des listes de collection
	private final ArrayList<Node> nodesAEffacer = new ArrayList<>();
	private final ArrayList<Double> nodeValidite = new ArrayList<>();
	private final ArrayList<Integer> nodeType = new ArrayList<>();
	private final ArrayList<Double> nodeLevelObj = new ArrayList<>();
	
	// gestion animation
	private final ArrayList<Rectangle> nodesDisparition = new ArrayList<>();
	private final ArrayList<Double> nodesDateDisparition = new ArrayList<>();
	private final ArrayList<Double> nodesDisparitionInitY = new ArrayList<>();

	/**
	 * gestion collision curseur et objets
	 */
	private void gereCollision(){
		try{
			int i;
			Bounds bound = curseur1.getBoundsInParent();
			for(i=0; i<nodesAEffacer.size(); i++){
				Node node = nodesAEffacer.get(i);
				// At most one object is collected per frame, because of the return below, and each
				// hit scores one point.
				if((nodeType.get(i)==typeObjProfil || nodeType.get(i)==typeObjCatch || nodeType.get(i)==typeManualObj) && node.getBoundsInParent().intersects(bound)) {
					if(Main.getConfig().noParallax) gameRoot.getChildren().remove(node);
					else{
						nodesDisparition.add((Rectangle) node);
						nodesDateDisparition.add(controller.dureeSecondes);
						nodesDisparitionInitY.add(((Rectangle)node).getY());						
					}
					nodesAEffacer.remove(i);
					nodeValidite.remove(i);
					nodeType.remove(i);
					nodeLevelObj.remove(i);

				    Main.progEnCours.points+=1.;
					
					return;
				}
			}
		}
		catch(Exception e){e.printStackTrace();}		
	}

	private void gereAnimationDisparition(){
		for(int i=0; i<nodesDisparition.size(); i++){
			Rectangle node = nodesDisparition.get(i);
			double dt = controller.dureeSecondes - nodesDateDisparition.get(i);
			// The object first rises, is highest 250 px above its start at dt=0.5 s, is back at
			// its start at 1 s and then falls ever faster. It spins at 600 degrees per second.
			double y = nodesDisparitionInitY.get(i) - dt*1000 + dt*dt*1000;
			// It is removed once fully below the bottom edge.
			if(y>anchorHeight+node.getHeight()){
				gameRoot.getChildren().remove(node);
				nodesDisparition.remove(i);
				nodesDateDisparition.remove(i);
				nodesDisparitionInitY.remove(i);
			}
			else{
				node.setY(y);
				node.setRotate(dt*600);
			}
		}
	}
	

	/**
	 * Depend du type de jeu => redefini ici 
	 */
	@Override
	void nouvellesCourbes(){
		// Finished polylines are registered to expire now, so effaceNodes drops them 2 s after the
		// present time has scrolled past the left edge.
		debutCourbe=controller.dureeSecondes;
			
		if(controller.nbVoie==2){
			if(courbe2!=null) addNode(courbe2, controller.dureeSecondes,typeCourbe);

			courbe2 = new Polyline();
			courbe2.getStyleClass().add("courbeVoie");
			
			courbe2.setStrokeWidth(Main.getConfig().epaisseurVoie*0.7);

			courbe2.setStyle("-fx-stroke:"+animationStyle.getCouleurVoie2());
			
			// Blind mode hides the curves while the points are still recorded.
			courbe2.setVisible(!controller.checkModeAveugle.isSelected());
			gameRoot.getChildren().add(courbe2);				
		}
		if(courbe1!=null) addNode(courbe1, controller.dureeSecondes,typeCourbe);

		courbe1 = new Polyline();
		courbe1.getStyleClass().add("courbeVoie");

		// The line is thicker (1.4) during assisted stimulation or while a stimulation motif runs,
		// and normal (1) otherwise.
		double widthRatio = controller.stateStimAssistee!=BiofeedbackController.ssStim && controller.motifStimEnCours==0 ? 1 : 1.4;
		courbe1.setStrokeWidth(Main.getConfig().epaisseurVoie*widthRatio);
		courbe1.setStyle("-fx-stroke:"+animationStyle.getCouleurVoie1());
		
		courbe1.setVisible(!controller.checkModeAveugle.isSelected());
		// Channel 1 is added after channel 2, so it draws on top.
		gameRoot.getChildren().add(courbe1);				
	}

	/**
	 * Ajoute un Node à effacer à la liste
	 * @param n le node à gérer
	 * @param dateVal date de validite (expiration)
	 */
	@Override
	void addNode(Node n,double dateVal, int type){
		// The level is stored as 0, not -1, so these nodes never follow the profile value.
		nodesAEffacer.add(n);
		nodeValidite.add(dateVal);
		nodeType.add(type);
		nodeLevelObj.add(0.0);
	}
	
	@Override
	void addNodeObj(Node n,double dateVal, double level, int type){
		nodesAEffacer.add(n);
		nodeValidite.add(dateVal);
		nodeType.add(type);
		nodeLevelObj.add(level);		
	}
	
	private void effaceNodes(){
		try{
			for(int i = 0; i<nodesAEffacer.size();){
				// Threshold is 2 s before the left screen edge time, so nodes disappear only once
				// fully scrolled off.
				if(nodeValidite.get(i)<controller.dureeSecondes - dureeEcran *  positionCurseur -2){
					if(nodeType.get(i)==typeProfil){
						debutProfil += controller.profil.getDuree();

						// dessineProfil appends new entries to the lists being scanned; they carry
						// later expiry times and are skipped by this pass.
						dessineProfil();
					}
					gameRoot.getChildren().remove(nodesAEffacer.get(i));		
					nodesAEffacer.remove(i);
					nodeValidite.remove(i);
					nodeType.remove(i);
					nodeLevelObj.remove(i);
				}
				else
					i++;
			}
		}catch(Exception e){e.printStackTrace();}
	}	
	
	/**
	 * Ajoute un marqueur et le texte de l'event
	 */
	@Override
	public void addEvent(String s_event, double time){
		super.addEvent(s_event, time);
		
		double labelX = pixOfTime(time);
		
		Polyline p = new Polyline(labelX, anchorHeight*0.96, labelX, anchorHeight*0.04);
		Label event = new Label(s_event);
		event.getStyleClass().add("event");

		gameRoot.getChildren().addAll(new Node[]{p,event});
		// Both the line and label expire at the event time and are repositioned by updateProfil
		// after a resize.
		addNode(p,time,typeEventLine);
		addNode(event, time,typeEventText);

		BiofeedbackAnimation.postPositionneEvent(event, labelX, anchorHeight);
	}
	
	/**
	 * positionnement du curseur
	 */
	@Override
	void setPositionCurseur(){
		if(Main.progEnCours.currentProgram.ghost){
			// The ghost cursor sits 1 s before the right edge; this runs before createContent
			// rescales dureeEcran, so with the 20 s default it is 0.95.
			positionCurseur = (dureeEcran-1)/dureeEcran;
		}
		else
			positionCurseur = controller.profil.typeProfil() == 2 || Main.progEnCours.currentPageProgram.getType()==Pageprogramme.typeCatch ? .3 : .8;
	}
	
	@Override
	double getLargeurComplete(){
		// The same width that createContent and updateSizeGame give gameRoot.
		return controller.dureePage * nbPixelParSeconde + widthGame;
	}

	@Override
	double pixOfTime(double temps){
		// With 50 px/s, a 1000 px width and a 0.3 cursor, t=2 s maps to 400 px; the scroll offset
		// puts that under the cursor at 300 px into the viewport.
		return nbPixelParSeconde * temps + widthGame * positionCurseur;
	}
	
	@Override
	double timeOfPix(double pix){
		// Inverse of pixOfTime: 350 px gives (350-300)/50 = 1 s.
		return (pix-widthGame * positionCurseur)/nbPixelParSeconde;
	}

}

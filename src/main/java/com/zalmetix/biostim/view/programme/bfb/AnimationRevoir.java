/*
 * Redraws a biofeedback session's recorded history in a scrollable pane, as the full page, an
 * average over one profile cycle, or cycles overlaid one after another. createHistory rebuilds the
 * content each time the mode changes, and the pix* helpers map seconds and levels to pixel
 * coordinates. The scroll position (hvalue) is measured in seconds, with hmax set to
 * dureeAffichage. Mouse handlers on the controller's pausePane show a time cursor and a clickable
 * start marker for reading relative times. updateController moves the page start forward when the
 * controller changes, so later pages continue from where earlier ones ended.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.zdata.Patient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javafx.animation.PauseTransition;
import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polyline;
import javafx.util.Duration;

/* Classe qui gère l'animation du revoir de l'historique d'une séance */

public class AnimationRevoir {
	/**
	 * Replaced by updateController; every pix* helper and display mode reads the profile, the
	 * lanes and the channel indexes through it.
	 */
	private BiofeedbackController controller;
	private Pane animRoot;
	private double profDur;
	private int nbPoints;
	/**
	 * Start of the displayed page in seconds of the history; samples earlier than this are never
	 * drawn.
	 */
	double startPageTime=0;
	/**
	 * Bin width in seconds for the averaged mode, so nbPoints = profDur / deltaMoy, for example 30
	 * s gives 300 bins.
	 */
	public static final double deltaMoy = .1; // Intervalle d'enregistrement des moyenne

	private double dureeAffichage; // Durée totale ou durée d'une page, dépend du type d'affichage
	/**
	 * Content width: dureeAffichage * nbPixelParSeconde plus one pane width, which leaves 70% of
	 * the pane free before time 0 and 30% after the end.
	 */
	private double totalWidthGame;
	private double nbPixelParSeconde = 100; // On commence à 100, recalculé dans createHistory

	private static final double hauteurScroll = 20;
	private static final double positionCursor = 0.7; // Position horizontale du curseur dans la zone visible (valeurs
															// entre 0 et 1)
	double paneHeight, paneWidth;

	private Button printButton;
	private ProgressIndicator waiting;
	private ComboBox<String> choixTypeAff;
	private int typeAffichage;

	private final Polyline marqueurSouris = new Polyline();
	private final Label labelSouris = new Label();
	
	private final Polyline marqueurStart = new Polyline();
	/**
	 * Null when no start marker is set; otherwise the mouse label shows times relative to it.
	 */
	private Double marqueurStartTime=null;

	/**
	 * Start, in seconds, of the cycle that afficheSuperposition is drawing next.
	 */
	private double currentSuperpTime;
	/**
	 * Curves of the most recently overlaid cycle, made thinner once the next cycle is drawn.
	 */
	Polyline lastCourbeVoie1;
	Polyline lastCourbeVoie2;
	Polyline lastCourbeMvt;

	AnimationRevoir(BiofeedbackController controller) {
		this.controller = controller;
		controller.pausePane.setOnScroll(this::deplaceScroll);
		controller.pausePane.hvalueProperty().addListener(e -> scrollChanged());
		profDur = controller.profil.getDuree();
		nbPoints = (int) (profDur / deltaMoy);
		controller.pausePane.setOnMouseMoved(this::moveMouse);
		controller.pausePane.setOnMouseClicked(this::setMarqueurSouris);
		controller.pausePane.setOnMouseExited((event) -> {
			marqueurSouris.setVisible(false);
			labelSouris.setVisible(false);
		});
		labelSouris.getStyleClass().add("timing");
	}
	
	/**
	 * The page start advances by the previous controller's page length before the new controller
	 * is stored, because dureePage is read from the old one.
	 */
	void updateController(BiofeedbackController controller) {
		startPageTime+=this.controller.dureePage;
		this.controller = controller;
		Main.progEnCours.historique.resetCumul();
		profDur = controller.profil.getDuree();
		nbPoints = (int) (profDur / deltaMoy);
		
		// Example: with profDur 30 and startPageTime 70, decalage is 10, so the page start moves
		// to 90; an offset of 0.5 s or less is left as it is.
		double decalage = startPageTime % profDur; // Contrainte : les zooms doivent commencer en debut de cycle!
		if (decalage > 0.5)
			startPageTime += profDur - decalage;
	}

	void dessineHistorique(boolean fin) {
		paneHeight = controller.animationAnchor.getHeight();
		paneWidth = controller.animationAnchor.getWidth();
		profDur = controller.profil.getDuree();
		nbPoints = (int) (profDur / deltaMoy);

		// Example: with profDur 60, a page start of 0 and 70 s elapsed, 70 > 66, so overlay mode
		// is chosen at the end; otherwise the full view is used.
		typeAffichage = (fin && (startPageTime + controller.dureeSecondes) > (1.1 * profDur)) ? 2 : 0; // Si la fin
																										// est
																										// atteinte et
																										// dépasse de
																										// 10% la durée
																										// du profil, le
																										// defaut est
																										// la
																										// superposition
		changeTypeAffichage();
	}

	private void moveMouse(MouseEvent e) {
		// Converts the mouse x to seconds: hvalue is the time under the cursor line at 70% of the
		// width, and the pixel offset from that line is divided by pixels per second.
		double post = controller.pausePane.getHvalue() + (e.getX() - positionCursor * controller.pausePane.getWidth()) / nbPixelParSeconde;
		post = (post < 0) ? 0 : Math.min(post, dureeAffichage);
		double posx = pixOfTime(post);
		marqueurSouris.getPoints().clear();
		marqueurSouris.getPoints().addAll(posx, pixTop());
		marqueurSouris.getPoints().addAll(posx, pixBottom());
		marqueurSouris.setVisible(true);
		// Shows the absolute time, or the time since the start marker when one is set.
		labelSouris.setText(String.format("%.1f", (marqueurStartTime==null)?post:(post-marqueurStartTime)));
		labelSouris.setLayoutX(posx - labelSouris.getHeight() / 2);
		labelSouris.setLayoutY(controller.pausePane.getHeight() - hauteurScroll - labelSouris.getHeight());
		labelSouris.setVisible(true);
	}
	
	private void setMarqueurSouris(MouseEvent e) {
		double post = controller.pausePane.getHvalue() + (e.getX() - positionCursor * controller.pausePane.getWidth()) / nbPixelParSeconde;
		post = (post < 0) ? 0 : Math.min(post, dureeAffichage);
		double posx = pixOfTime(post);
		// Clicking again at exactly the marker's time removes it; any other click moves it there.
		if(marqueurStart.isVisible() && post==marqueurStartTime) {
			marqueurStart.setVisible(false);
			marqueurStartTime=null;
		}
		else {
			marqueurStartTime=post;
			marqueurStart.getPoints().clear();
			marqueurStart.getPoints().addAll(posx, pixTop());
			marqueurStart.getPoints().addAll(posx, pixBottom());
			marqueurStart.setVisible(true);
		}
	}

	private void changeTypeAffichage() {
		// Once a combo box exists from an earlier build, its selection takes the place of the mode
		// chosen by dessineHistorique.
		if (choixTypeAff != null)
			typeAffichage = choixTypeAff.getSelectionModel().getSelectedIndex();
		// The cycle modes span one profile duration; the full view spans one page.
		dureeAffichage = (typeAffichage != 0) ? profDur : controller.dureePage;
		createHistory();
		controller.pausePane.setHmax(dureeAffichage);
		// Cycle modes scroll to the time at the left edge; the full view scrolls to the current
		// elapsed time.
		if (typeAffichage != 0)
			controller.pausePane.setHvalue(positionCursor * paneWidth / nbPixelParSeconde);
		else
			controller.pausePane.setHvalue(controller.dureeSecondes);
		// Clamps the new scroll value, then places the controls in the visible area.
		deplaceScroll(null);
		scrollChanged();
	}

	private void createHistory() {
		// A new Pane is built on each call, so curves from the earlier mode are dropped with the
		// old content.
		animRoot = new Pane();
		controller.pausePane.setContent(animRoot);
		try {
			// Example: a 1000 px pane at speed 20 gives 100 pixels per second; the grid squares
			// span 5 seconds.
			nbPixelParSeconde = paneWidth * Main.getConfig().getVitesseDefilement() / 200;
			totalWidthGame = dureeAffichage * nbPixelParSeconde + paneWidth;
			animRoot.setPrefSize(totalWidthGame, paneHeight - hauteurScroll);
			animRoot.setBackground(FxUtils.getBackGroundQuadrille(Main.getConfig().voiesSeparees&&controller.nbVoie==2, 0, (int) (paneHeight - hauteurScroll),
					paneWidth * positionCursor, nbPixelParSeconde * 5));
			
			// Tracé du profil
			if (controller.profil.typeProfil() == 2)
				animRoot.getChildren().add(getProfilLine(profDur));

			// Movement values are divided by their maximum; starting at 1 means values below 1 are
			// never scaled up.
			double maxMvt = 1;
			if (Main.progEnCours.historique.hasBalance)
				for (double n : Main.progEnCours.historique.mvt)
					if (n > maxMvt)
						maxMvt = n;
			if (typeAffichage == 0)
				afficheTout(maxMvt);
			else if (typeAffichage == 1)
				afficheMoyenne(maxMvt);
			else {
				// Resetting these makes the first overlaid cycle start at the page start, with no
				// earlier curves to thin.
				currentSuperpTime = startPageTime;
				lastCourbeVoie1 = null;
				lastCourbeVoie2 = null;
				lastCourbeMvt = null;
				afficheSuperposition(maxMvt);
			}
			
			if(controller.voiesSeparees) {
				Polyline poly = new Polyline();
				poly.getStyleClass().add("courbeSeparation"); 
				poly.getPoints().addAll(0d, (paneHeight-hauteurScroll)/2);
				poly.getPoints().addAll(totalWidthGame, (paneHeight-hauteurScroll)/2);
				animRoot.getChildren().add(poly);
			}

			// Time labels are added after the curves, and the print controls and markers after
			// them, so later nodes draw on top.
			FxUtils.addLabelTemps(animRoot, dureeAffichage, pixOfTime(0), nbPixelParSeconde, paneHeight - hauteurScroll);
			addPrintButton();
			

			marqueurStart.getStyleClass().add("courbeZeroSouris"); 
			marqueurStart.setVisible(false);
			marqueurStartTime=null;
			marqueurSouris.setVisible(false);
			labelSouris.setVisible(false);
			// The same marker nodes are reused; adding them to the new pane takes them out of the
			// previous one in JavaFX.
			animRoot.getChildren().addAll(marqueurSouris, labelSouris, marqueurStart);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * nb 1 and 2 take the channel colours, and any other value gives a black dashed movement
	 * curve. The line is added to animRoot at once, so creation order sets stacking order.
	 */
	private Polyline createPolyline(int nb, double epaisseur) {
		String styleVoie = "-fx-stroke:"
				+ ((nb == 1) ? controller.biofeedbackAnimation.getCouleurVoie1()
						: ((nb == 2) ? controller.biofeedbackAnimation.getCouleurVoie2() : "black"));
		Polyline courbeVoie = new Polyline();
		courbeVoie.getStyleClass().add("courbeVoie");
		courbeVoie.setStrokeWidth(Main.getConfig().epaisseurVoie * epaisseur);
		courbeVoie.setStyle(styleVoie);
		if(nb==0) {
			courbeVoie.getStrokeDashArray().addAll(20d, 10d, 5d, 10d);
		}
		animRoot.getChildren().add(courbeVoie);
		return courbeVoie;
	}

	private void afficheTout(double maxMvt) {
		Polyline courbeVoie1 = createPolyline(1, 1);
		Polyline courbeVoie2 = createPolyline(2, .7);
		Polyline courbeMvt = createPolyline(0, .7);
		for (int i = 0; i < Main.progEnCours.historique.temps.size(); i++) {
			// Times are stored in hundredths of a second; for example 4527 becomes 45.27 s.
			double time = ((float) Main.progEnCours.historique.temps.get(i)) / 100;
			if (time >= startPageTime) {
				// Samples beyond the page length wrap back to its start instead of leaving the
				// drawn width.
				double posX = pixOfTime(((time - startPageTime) % dureeAffichage)); // Modulo : on force l'affichage de
																						// toutes les données, mais en
																						// restant dans la durée de la
																						// page.
				double posY = pixOfNiv1(Main.progEnCours.historique.niveauVoie1.get(i));
				courbeVoie1.getPoints().addAll(posX, posY);
				if (controller.nbVoie == 2) {
					posY = pixOfNiv2(Main.progEnCours.historique.niveauVoie2.get(i));
					courbeVoie2.getPoints().addAll(posX, posY);
				}
				if (Main.progEnCours.historique.hasBalance) {
					posY = pixOfNivMvt(Main.progEnCours.historique.mvt.get(i) / maxMvt);
					courbeMvt.getPoints().addAll(posX, posY);
				}
			}
		}
		// Each event draws a vertical line from 96% to 4% of the drawing height, with its label
		// placed by BiofeedbackAnimation.
		for (int i = 0; i < Main.progEnCours.historique.tempsEvt.size(); i++) {
			double time = Main.progEnCours.historique.tempsEvt.get(i) / 100f;
			if (time >= startPageTime) {
				double labelX = pixOfTime(time - startPageTime);
				double labelY = paneHeight - hauteurScroll;
				Polyline p = new Polyline(new double[] { labelX, labelY*0.96, labelX, labelY*0.04 });
				Label event = new Label(Main.progEnCours.historique.events.get(i));
				event.getStyleClass().add("event");
				animRoot.getChildren().addAll(p, event);
				BiofeedbackAnimation.postPositionneEvent(event, labelX, labelY);
			}
		}
	}

	private void afficheMoyenne(double maxMvt) {
		Polyline courbeVoie1 = createPolyline(1, 1);
		Polyline courbeVoie2 = createPolyline(2, .7);
		Polyline courbeMvt = createPolyline(0, .7);
		// Per-bin sums and counts across all cycles; a bin's mean is its sum divided by its count.
		double moyenne1[] = new double[nbPoints];
		double moyenne2[] = new double[nbPoints];
		double moyenneMvt[] = new double[nbPoints];
		int nbVal[] = new int[nbPoints];
		int lastPosMoy = -1;

		for (int i = 0; i < Main.progEnCours.historique.temps.size(); i++) {
			double time = ((float) Main.progEnCours.historique.temps.get(i)) / 100;
			if (time >= startPageTime) {
				// Example: profDur 30, 300 bins, 45.27 s after the page start gives 452 % 300 =
				// bin 152, i.e. 15.2 s into the second cycle.
				int pos = (int) ((time - startPageTime) / profDur * nbPoints) % nbPoints;
				// Only the first sample each time the curve enters a bin is summed, so every pass
				// through a bin counts once whatever the sampling rate.
				if (pos != lastPosMoy) {
					moyenne1[pos] += Main.progEnCours.historique.niveauVoie1.get(i);
					if (controller.nbVoie == 2)
						moyenne2[pos] += Main.progEnCours.historique.niveauVoie2.get(i);
					if (Main.progEnCours.historique.hasBalance)
						moyenneMvt[pos] += Main.progEnCours.historique.mvt.get(i);
					nbVal[pos]++;
				}
				lastPosMoy = pos;
			}
		}

		// Boucle de trace. Le point 0 n'est pas tracé
		for (int i = 1; i < nbPoints; i++)
			if (nbVal[i] > 0) {
				// Each mean is plotted at the centre of its bin.
				double posX = pixOfTime((i + .5) * dureeAffichage / nbPoints);
				double posY = pixOfNiv1(moyenne1[i] / nbVal[i]);
				courbeVoie1.getPoints().addAll(posX, posY);
				if (controller.nbVoie == 2) {
					posY = pixOfNiv2(moyenne2[i] / nbVal[i]);
					courbeVoie2.getPoints().addAll(posX, posY);
				}
				if (Main.progEnCours.historique.hasBalance) {
					posY = pixOfNivMvt(moyenneMvt[i] / nbVal[i] / maxMvt);
					courbeMvt.getPoints().addAll(posX, posY);
				}
			}
	}

	/**
	 * Draws one cycle per call. On the first sample beyond the current cycle it moves to the next
	 * cycle and calls itself again after 200 ms, so cycles appear one by one.
	 */
	private void afficheSuperposition(double maxMvt) {
		// Thins the previous cycle's curves before the new cycle's curves are created on top.
		if (lastCourbeVoie1 != null)
			lastCourbeVoie1.setStrokeWidth(Main.getConfig().epaisseurVoie * .3);
		if (lastCourbeVoie2 != null)
			lastCourbeVoie2.setStrokeWidth(Main.getConfig().epaisseurVoie * .2);
		if (lastCourbeMvt != null)
			lastCourbeMvt.setStrokeWidth(Main.getConfig().epaisseurVoie * .2);
		Polyline courbeVoie1 = lastCourbeVoie1 = createPolyline(1, 1);
		Polyline courbeVoie2 = lastCourbeVoie2 = createPolyline(2, .7);
		Polyline courbeMvt = lastCourbeMvt = createPolyline(0, .7);
		// The scan restarts from the first sample on each call and skips samples before the
		// current cycle.
		for (int i = 0; i < Main.progEnCours.historique.temps.size(); i++) {
			double time = ((float) Main.progEnCours.historique.temps.get(i)) / 100;
			if (time >= (currentSuperpTime + profDur)) {
				currentSuperpTime += profDur;
				PauseTransition pause = new PauseTransition(Duration.millis(200));
				pause.setOnFinished(e -> afficheSuperposition(maxMvt));
				pause.play();
				return;
			} else if (time >= currentSuperpTime) { // Cas du tracé: on trace plusieurs fois les courbes validées les
													// une sur les autres
				double posX = pixOfTime((time - startPageTime) % dureeAffichage); // Pour décaler dans l'axe du temps
				double posY = pixOfNiv1(Main.progEnCours.historique.niveauVoie1.get(i));
				courbeVoie1.getPoints().addAll(posX, posY);
				if (controller.nbVoie == 2) {
					posY = pixOfNiv2(Main.progEnCours.historique.niveauVoie2.get(i));
					courbeVoie2.getPoints().addAll(posX, posY);
				}
				if (Main.progEnCours.historique.hasBalance) {
					posY = pixOfNivMvt(Main.progEnCours.historique.mvt.get(i)/maxMvt);
					courbeMvt.getPoints().addAll(posX, posY);
				}
			}
		}

		// Reached only after the last cycle, whose curves are thinned like the others.
		if (lastCourbeVoie1 != null)
			lastCourbeVoie1.setStrokeWidth(Main.getConfig().epaisseurVoie * .3);
		if (lastCourbeVoie2 != null)
			lastCourbeVoie2.setStrokeWidth(Main.getConfig().epaisseurVoie * .2);
		if (lastCourbeMvt != null)
			lastCourbeMvt.setStrokeWidth(Main.getConfig().epaisseurVoie * .2);

		scrollChanged(); // Replace le bouton d'impression et le choix d'affichage
	}

	private Polyline getProfilLine(double profDur) {
		Polyline ruban = new Polyline();
		// Ribbon width scales with the profile thickness and with the part of the height above the
		// base level, 92% of the pane being the drawable height; separate lanes use 5/11 of it.
		double profilWidth = .92 * paneHeight * Main.progEnCours.epaisseurProfil / 100.0 * (100 - profToAff(0)) / 100;
		if (controller.voiesSeparees)
			profilWidth = profilWidth * 5.0 / 11.0;
		ruban.setStrokeWidth(profilWidth);
		ruban.getStyleClass().add("rubanBleu"); // Largeur du ruban selon l'épaisseur du profil

		// The profile is repeated once per cycle until dureeAffichage; points closer than 0.01 s
		// to the end are skipped and one closing point is added at the end.
		for (double time = 0; time < dureeAffichage; time += profDur)
			for (int indice = 0; indice <= (controller.profil.size() - 1)
					&& (time + controller.profil.temps.get(indice)) < (dureeAffichage - 0.01); indice++) {
				double posX = pixOfTime(controller.profil.temps.get(indice) + time);
				double posY = pixOfProfil(controller.profil.val.get(indice) * 100);
				ruban.getPoints().addAll(posX, posY);
			}
		double posX = pixOfTime(dureeAffichage);
		double posY = pixOfProfil(controller.profil.getVal(dureeAffichage));
		ruban.getPoints().addAll(posX, posY);
		return ruban;
	}

	private void addPrintButton() {
		printButton = new Button();
		printButton.getStyleClass().add("printHistBFB");
		printButton.setLayoutY(100);
		animRoot.getChildren().add(printButton);
		printButton.setOnMouseClicked(e -> printHistory(animRoot));
		waiting = new ProgressIndicator();
		waiting.getStyleClass().add("waiting");
		waiting.setVisible(false);
		animRoot.getChildren().add(waiting);

		choixTypeAff = new ComboBox<>(FXCollections.observableArrayList(TransientConfig.translate("Complet"),TransientConfig.translate("Moyenne"),TransientConfig.translate("Superposition")));
		// The selection is set before the listener is added, so this call does not start a
		// rebuild; a later change rebuilds everything, including a new combo box.
		choixTypeAff.getSelectionModel().select(typeAffichage);
		choixTypeAff.setLayoutY(60);
		animRoot.getChildren().add(choixTypeAff);
		choixTypeAff.valueProperty().addListener((observable,oldValue,newValue) -> changeTypeAffichage());
	}

	private void deplaceScroll(ScrollEvent e) {
		double posScroll = controller.pausePane.getHvalue();
		if (e != null)
			posScroll -= e.getDeltaY() / hauteurScroll;
		if (posScroll < 0)
			posScroll = 0;
		if (posScroll > dureeAffichage)
			posScroll = dureeAffichage;
		controller.pausePane.setHvalue(posScroll);
	}

	private void scrollChanged() {
		double posScroll = controller.pausePane.getHvalue();
		// Left edge of the viewport in content pixels: the scroll fraction times the scrollable
		// width, which is the content width minus one pane.
		double pixStart = posScroll / dureeAffichage * (totalWidthGame - paneWidth);
		// Keeps the print button and the mode selector pinned near the left of the visible area.
		printButton.setLayoutX(30 + pixStart);
		printButton.toFront();
		choixTypeAff.setLayoutX(10 + pixStart);
		choixTypeAff.toFront();
	}

	private void printHistory(Pane animRoot) {
		String titre, soustitre;
		Patient patient = Main.getCurrentPatient();
		titre = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
		soustitre = Main.progEnCours.currentProgram.getNom() + ", Max : " + Main.progEnCours.getMaxPower();
		if (Main.progEnCours.hasPourcentageReussite())
			soustitre += ", " + TransientConfig.translate("Reussite") + " : " + Main.progEnCours.getPourcentageReussite() + "%";
		if (patient != null)
			titre = patient.getNameAndId() + ", " + titre;
		// The controls are hidden while the pane is passed to the PDF export and shown again after
		// the call returns.
		printButton.setVisible(false);
		choixTypeAff.setVisible(false);
		double pixStart=(controller.pausePane.getHvalue()/dureeAffichage*(totalWidthGame-paneWidth));
		waiting.setLayoutX(pixStart+paneWidth/2-200); // Centré dans la zone visible
		waiting.toFront();
		Pdf.createHistPDF(animRoot, (typeAffichage != 0), waiting,
				(int) (positionCursor * paneWidth) - 10, (int) ((1 - positionCursor) * paneWidth) - 10,
				titre, soustitre, null,
				(int) Main.progEnCours.getAffMax(controller.cvoie1),
				(controller.cvoie2 == -1) ? 0 : (int) Main.progEnCours.getAffMax(controller.cvoie2));
		printButton.setVisible(true);
		choixTypeAff.setVisible(true);

	}

	private double pixOfTime(double temps) {
		// Example: at 100 px/s in a 1000 px pane, 3 s maps to 300 + 700 = 1000.
		return (nbPixelParSeconde * temps + paneWidth * positionCursor);
	}

	private double profToAff(double niv) {
			// Places the channel-1 base within the display range as a percentage, for example base
			// 20 in 0..100 gives 20; niv 50 then maps to 20 + 80 * 0.5 = 60.
			double zeroProf=100 * ( Main.progEnCours.getBase(controller.cvoie1) -  Main.progEnCours.getAffMin(controller.cvoie1))
					/ ( Main.progEnCours.getAffMax(controller.cvoie1) -  Main.progEnCours.getAffMin(controller.cvoie1));
			return zeroProf+(100-zeroProf)*niv/100;
	}

	private double pixOfProfil(double niv) {
		// Affichage d'un niveau de profil. On décompte l'écart moitié gauche du profil
		// à partir du bas dessiné
		niv = Main.progEnCours.epaisseurProfil / 2.0 + niv * (100 - Main.progEnCours.epaisseurProfil) / 100.0;
		niv = profToAff(niv);
		// With separate lanes, the upper lane covers 600/11 to 100 percent and the lower lane 0 to
		// 500/11.
		if (controller.voiesSeparees)
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				niv = (600.0 + niv * 5.0) / 11.0;
			else
				niv = niv * 5.0 / 11.0;
		// Level 0 maps to 96% of the drawing height and level 100 to 4%, measured from the top, so
		// higher levels sit higher.
		return (paneHeight - hauteurScroll) * (.96 - .92 * niv / 100);
	}

	private double pixOfNiv1(double niv) {
		double nivrel = (niv - Main.progEnCours.getAffMin(controller.cvoie1))
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - Main.progEnCours.getAffMin(controller.cvoie1));
		// Levels outside the display range are clamped to its edges.
		if (nivrel > 1)
			nivrel = 1;
		if (nivrel < 0)
			nivrel = 0; // Si on dépassé les valeurs mini ou maxi
		if (controller.voiesSeparees)
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				nivrel = (6.0 + nivrel * 5.0) / 11.0;
			else
				nivrel = nivrel * 5.0 / 11.0;
		return (paneHeight - hauteurScroll) * (.96 - .92 * nivrel);
	}

	private double pixOfNiv2(double niv) {
		double nivrel = (niv - Main.progEnCours.getAffMin(controller.cvoie2))
				/ (Main.progEnCours.getAffMax(controller.cvoie2) - Main.progEnCours.getAffMin(controller.cvoie2));
		if (nivrel > 1)
			nivrel = 1;
		if (nivrel < 0)
			nivrel = 0; // Si on dépassé les valeurs mini ou maxi
		// Channel 2 takes the lane opposite to channel 1.
		if (controller.voiesSeparees)
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				nivrel = nivrel * 5.0 / 11.0;
			else
				nivrel = (6.0 + nivrel * 5.0) / 11.0;
		return (paneHeight-hauteurScroll) * (.96 - .92 * nivrel); 
	}

	private double pixOfNivMvt(double niv) {
		// With separate lanes, movement is always drawn in the lower lane.
		if (controller.voiesSeparees)
			niv = niv * 5.0 / 11.0;
		return (paneHeight-hauteurScroll) * (.96 - .92 * niv);
	}

	private double pixTop() {
		// Same y as a level of 0; moveMouse and setMarqueurSouris run their vertical marker
		// between this and pixBottom.
		return (paneHeight-hauteurScroll) * 0.96;
	}

	private double pixBottom() {
		return (paneHeight-hauteurScroll) * 0.04;
	}
}

package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.Pdf;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.zdata.Patient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polyline;

//Animation pour la revision de l'historique.

public class AnimationRevoir {

	private BiofeedbackController controller;

	private Pane animRoot;

	private double profDur;
	private int nbPoints; // nombre de points pour le profil ou la moyenne

	double startPageTime = 0; // date de début de l'affichage, modifiée seulement lorsque profil cyclique et temps
								// supérieur à la longueur du profil.

	// =============================================================================================================
	// Gestion de l'affichage
	// =============================================================================================================
	public static final double deltaMoy = 0.100; // seconde pour le pas de spline en affichage moyen du profil

	// les pixels par seconde sont calculés de sorte que nbpixels/seconde =
	// page_largeur_duree_pixel_/page_largeur_pixel*page_largeur_en_secondes
	private double dureeAffichage; // Durée de l'affichage de l'historique, peut être la durée de pause (affichage
									// standard), ou la durée de la session avec l'option moyenne cochée.
	private double totalWidthGame;
	private double nbPixelParSeconde = 100;

	private static final double hauteurScroll = 20;
	private static final double positionCursor = 0.7;

	double paneHeight;
	double paneWidth;

	// Décalage de l'origine de l'animation pour que le temps de la courbe passe par
	// cette position (en % de la largeur).
	// |----0.7 x Largeur Ecran ----|----0.30 x Largeur Ecran ----|
	// 0 | 0
	// Temps | Passé Now Temps | Futur

	private Button printButton;
	private ProgressIndicator waiting;
	private CheckBox moyenne;

	private boolean isMoyenne;

	private final Polyline marqueurSouris = new Polyline();
	private final Label labelSouris = new Label();

	private final Polyline marqueurStart = new Polyline(); // marqueur de temps zéro.
	private Double marqueurStartTime = null;

	// constructeur
	AnimationRevoir(BiofeedbackController controller) {
		super();
		this.controller = controller;

		controller.pausePane.setOnScroll(this::deplaceScroll);
		controller.pausePane
				.hvalueProperty()
				.addListener(e -> scrollChanged());

		profDur = controller.profil.getDuree();
		nbPoints = (int) (profDur / deltaMoy);

		controller.pausePane.setOnMouseMoved(this::moveMouse);
		controller.pausePane.setOnMouseClicked(this::setMarqueurSouris);
		controller.pausePane.setOnMouseExited(e -> {
			marqueurSouris.setVisible(false);
			labelSouris.setVisible(false);
		});

		labelSouris.getStyleClass().add("timing");
	}

	// updateController permet de mettre à jour les points de données si l'on utilise
	// auto pause, en utilisant un controller modifié.
	void updateController(BiofeedbackController controller) {

		// The elapsed page time of the outgoing controller is added before the new one replaces
		// it. Reversing these two lines would add the new controller's page duration instead.
		startPageTime += this.controller.dureePage;
		this.controller = controller;

		// The history accumulation is reset on each controller change, so the new page only holds
		// its own points.
		Main.progEnCours.historique.resetCumul();

		profDur = controller.profil.getDuree();
		nbPoints = (int) (profDur / deltaMoy);

		// Offset of the new page start inside a profile cycle. If it is more than half a second,
		// the start moves forward to the next cycle boundary. Example: profDur 30 and
		// startPageTime 70 give an offset of 10, so the start becomes 90.
		double decalage = startPageTime % profDur;
		if (decalage > 0.5) // force à commencer au début du profil.
		{
			startPageTime += (profDur - decalage);
		}
	}

	void dessineHistorique(boolean fin) {

		paneHeight = controller.animationAnchor.getHeight();
		paneWidth = controller.animationAnchor.getWidth();
		profDur = controller.profil.getDuree();

		nbPoints = (int) (profDur / deltaMoy);

		// valeur inversée ensuite par changeMoyenne : la moyenne n'est affichée qu'à la
		// fin d'une session plus longue que le profil.
		isMoyenne = (!fin) || !(startPageTime + controller.dureeSecondes > profDur * 1.1);

		changeMoyenne();
	}

	// affichage de la position de la souris et du temps associé sur l'historique
	private void moveMouse(MouseEvent e) {
		// Converts the mouse x into seconds. hvalue is in seconds because setHmax takes
		// dureeAffichage, and the cursor line sits at 70% of the viewport width. The next line
		// clamps the result to [0, dureeAffichage].
		double post = controller.pausePane.getHvalue() + (e.getX() - positionCursor * controller.pausePane.getWidth()) / nbPixelParSeconde;
		post = post < 0 ? 0 : Math.min(post, dureeAffichage);
		double posx = pixOfTime(post);

		marqueurSouris.getPoints().clear();
		marqueurSouris.getPoints().addAll(posx, pixTop());
		marqueurSouris.getPoints().addAll(posx, pixBottom());
		marqueurSouris.setVisible(true);
		labelSouris.setText(String.format("%.1f", marqueurStartTime == null ? post : post - marqueurStartTime));
		labelSouris.setLayoutX(posx - labelSouris.getHeight() / 2);
		labelSouris.setLayoutY(controller.pausePane.getHeight() - hauteurScroll - labelSouris.getHeight());
		labelSouris.setVisible(true);

	}

	private void setMarqueurSouris(MouseEvent e) {
		double post = controller.pausePane.getHvalue() + (e.getX() - positionCursor * controller.pausePane.getWidth()) / nbPixelParSeconde;
		post = post < 0 ? 0 : Math.min(post, dureeAffichage);
		double posx = pixOfTime(post);
		// Clicking again on exactly the same time removes the zero marker; any other click moves
		// it. The labels then show time relative to this marker.
		if (marqueurStart.isVisible() && post == marqueurStartTime) {
			marqueurStart.setVisible(false);
			marqueurStartTime = null;
		} else {
			marqueurStartTime = post;
			marqueurStart.getPoints().clear();
			marqueurStart.getPoints().addAll(posx, pixTop());
			marqueurStart.getPoints().addAll(posx, pixBottom());
			marqueurStart.setVisible(true);
		}

	}

	private void changeMoyenne() {

		isMoyenne = !isMoyenne; // basculement de la valeur moyenne

		// In average mode one profile cycle is shown. Otherwise the whole pause page is shown.
		dureeAffichage = isMoyenne ? profDur : controller.dureePage;

		createHistory(); // Dessin des courbes
		// The scroll range must be set after createHistory, because createHistory rebuilds the
		// content and recomputes nbPixelParSeconde, which the following setHvalue depends on.
		controller.pausePane.setHmax(dureeAffichage);
		// l'affichage de la moyenne commence à la position du curseur, l'affichage
		// standard à la position actuelle.
		if (isMoyenne) {
			controller.pausePane.setHvalue(positionCursor * paneWidth / nbPixelParSeconde);
		} else {
			controller.pausePane.setHvalue(controller.dureeSecondes);
		}

		// Passing null clamps hvalue without applying any scroll delta.
		deplaceScroll(null); // borne hvalue à la durée affichée et déplace le bouton d'impression et le
								// Label Attente

	}

	private void createHistory() {

		String styleVoie1 = "-fx-stroke:" + controller.biofeedbackAnimation.getCouleurVoie1();
		String styleVoie2 = "-fx-stroke:" + controller.biofeedbackAnimation.getCouleurVoie2();
		String styleVoieMvt = "-fx-stroke: black";

		animRoot = new Pane();
		controller.pausePane.setContent(animRoot);

		try {
			// The scroll speed from the config scales the pixels per second against the pane
			// width. Example: a width of 1000 and a speed of 20 give 100 px/s.
			nbPixelParSeconde = paneWidth * Main.getConfig().getVitesseDefilement() / 200.0;
			// le total_With_Game est là pour que la séparation entre la période pasée et
			// future soit à l'angle du cadre historique à 70%.
			// totalwithgame = quantié temps + largeur écran avec 30% de l'écran réservé au
			// présent.
			totalWidthGame = dureeAffichage * nbPixelParSeconde + paneWidth;

			animRoot.setPrefSize(totalWidthGame, paneHeight - hauteurScroll);
			animRoot.setBackground(FxUtils.getBackGroundQuadrille(
					Main.getConfig().voiesSeparees && controller.nbVoie == 2, 0, (int) (paneHeight - hauteurScroll),
					paneWidth * positionCursor, nbPixelParSeconde * 5));

			// profil de type courbe
			if (controller.profil.typeProfil() == 2) {
				animRoot.getChildren().add(getProfilLine(profDur));
			}

			// Courbe pour la voie1.
			Polyline courbeVoie1 = new Polyline();
			courbeVoie1.getStyleClass().add("courbeVoie");
			courbeVoie1.setStrokeWidth(Main.getConfig().epaisseurVoie);
			courbeVoie1.setStyle(styleVoie1);
			animRoot.getChildren().add(courbeVoie1);

			Polyline courbeVoie2 = new Polyline();
			courbeVoie2.getStyleClass().add("courbeVoie");
			courbeVoie2.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.7);
			courbeVoie2.setStyle(styleVoie2);
			animRoot.getChildren().add(courbeVoie2);

			// le maximum du mouvement vaut au moins 1, sinon le plus grand mouvement
			// enregistré.
			Polyline courbeMvt = new Polyline();
			// The floor of 1 keeps the division by maxMvt from enlarging small or zero movements.
			double maxMvt = 1;

			if (Main.progEnCours.historique.hasBalance) {
				courbeMvt.getStyleClass().add("courbeVoie");
				courbeMvt.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.7);
				courbeMvt.setStyle(styleVoieMvt);
				courbeMvt.getStrokeDashArray().addAll(20d, 10d, 5d, 10d);
				animRoot.getChildren().add(courbeMvt);

				for (double n : Main.progEnCours.historique.mvt) {
					if (n > maxMvt)
						maxMvt = n;
				}
			}

			if (!isMoyenne) { // Historique standard, pas de calcul de moyenne.

				for (int i = 0; i < Main.progEnCours.historique.temps.size(); i++) {

					double time = Main.progEnCours.historique.temps.get(i) / 100f;
					if (time >= startPageTime) {
						// In standard mode the time wraps on dureeAffichage, so samples beyond the
						// page length are drawn again from the left.
						double posX = pixOfTime((time - startPageTime) % dureeAffichage);
						// ajoute un point pour la voie1.
						double posY = pixOfNiv1(Main.progEnCours.historique.niveauVoie1.get(i));
						courbeVoie1.getPoints().addAll(posX, posY);
						// ajoute un point pour la voie2.
						if (controller.nbVoie == 2) {
							posY = pixOfNiv2(Main.progEnCours.historique.niveauVoie2.get(i));
							courbeVoie2.getPoints().addAll(posX, posY);
						}
						// ajoute un point pour la courbe de la balance, ramené au maximum du chart
						if (Main.progEnCours.historique.hasBalance) {
							// The movement is normalised to at most 1 before the pixel conversion.
							posY = pixOfNivMvt(Main.progEnCours.historique.mvt.get(i) / maxMvt);
							courbeMvt.getPoints().addAll(posX, posY);
						}
					}
				}

				// affichage des évènements.
				for (int i = 0; i < Main.progEnCours.historique.tempsEvt.size(); i++) {
					double time = Main.progEnCours.historique.tempsEvt.get(i) / 100f;
					if (time >= startPageTime) {
						double labelX = pixOfTime(time - startPageTime);
						double labelY = paneHeight - hauteurScroll;
						Polyline p = new Polyline(labelX, labelY * 0.96, labelX, labelY * 0.04);
						Label event = new Label(Main.progEnCours.historique.events.get(i));
						event.getStyleClass().add("event");
						animRoot.getChildren().addAll(p, event);
						BiofeedbackAnimation.postPositionneEvent(event, labelX, labelY);

					}
				}

			} else { // historique en moyenne.

				double[] moyenne1 = new double[nbPoints];
				double[] moyenne2 = new double[nbPoints];
				double[] moyenneMvt = new double[nbPoints];
				int[] nbVal = new int[nbPoints];
				int lastPosMoy = -1;
				for (int i = 0; i < Main.progEnCours.historique.temps.size(); i++) {

					double time = Main.progEnCours.historique.temps.get(i) / 100f;
					if (time >= startPageTime) {
						// Bucket index into the averaged profile, wrapped by the modulo so every
						// profile cycle lands on the same bins. Example: profDur 30 s gives
						// nbPoints 300; a sample at 45 s after startPageTime maps to
						// (45/30*300)%300 = 150, the same bin as a sample at 15 s.
						int pos = (int) ((time - startPageTime) / profDur * nbPoints) % nbPoints;
						// on ne cumule pas deux points dans le même intervalle de deltamoy.
						if (pos != lastPosMoy) {
							moyenne1[pos] += Main.progEnCours.historique.niveauVoie1.get(i);
							if (controller.nbVoie == 2) {
								moyenne2[pos] += Main.progEnCours.historique.niveauVoie2.get(i);
							}
							if (Main.progEnCours.historique.hasBalance) {
								moyenneMvt[pos] += Main.progEnCours.historique.mvt.get(i);
							}
							nbVal[pos]++;
						}
						lastPosMoy = pos;
					}
				}

				// Bin 0 is never drawn even when it holds samples, so the averaged curve starts
				// one deltaMoy after the profile start.
				for (int i = 1; i < nbPoints; i++) {
					if (nbVal[i] > 0) {
						// Each bin is drawn at its middle. Example: with dureeAffichage 30 and
						// nbPoints 300, bin 10 sits at 1.05 s.
						double posX = pixOfTime((i + 0.5) * dureeAffichage / nbPoints);

						// ajoute un point pour la voie1.
						double posY = pixOfNiv1(moyenne1[i] / nbVal[i]);
						courbeVoie1.getPoints().addAll(posX, posY);

						// ajoute un point pour la voie2.
						if (controller.nbVoie == 2) {
							posY = pixOfNiv2(moyenne2[i] / nbVal[i]);
							courbeVoie2.getPoints().addAll(posX, posY);
						}
						// ajoute un point pour la courbe de la balance, ramené au maximum du chart
						if (Main.progEnCours.historique.hasBalance) {
							posY = pixOfNivMvt(moyenneMvt[i] / nbVal[i] / maxMvt);
							courbeMvt.getPoints().addAll(posX, posY);
						}
					}
				}
			}

			// on trace la séparation entre les deux voies si l'option des voies séparées
			// est cochée.
			if (controller.voiesSeparees) {
				Polyline poly = new Polyline();
				poly.getStyleClass().add("courbeSeparation");
				poly.getPoints().addAll(0d, (paneHeight - hauteurScroll) / 2);
				poly.getPoints().addAll(totalWidthGame, (paneHeight - hauteurScroll) / 2);
				animRoot.getChildren().add(poly);
			}

			// gestion de la zone d'affichage temps des évènements.
			FxUtils.addLabelTemps(animRoot, dureeAffichage, pixOfTime(0), nbPixelParSeconde, paneHeight - hauteurScroll);

			addPrintButton();

			// positionnement marqueur temps de départ et marqueur souris
			marqueurStart.getStyleClass().add("courbeZeroSouris");
			marqueurStart.setVisible(false);
			marqueurStartTime = null;

			marqueurSouris.setVisible(false);
			labelSouris.setVisible(false);
			// Added last so the markers are drawn above the curves. The same Polyline and Label
			// instances move into each newly built animRoot.
			animRoot.getChildren().addAll(marqueurSouris, labelSouris, marqueurStart);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Polyline getProfilLine(double profDur) {
		Polyline ruban = new Polyline();
		// épaisseur du profil = 92% de la hauteur de l'écran x épaisseur en % / 100
		// multipliée par 5/11 si voies séparées et réduite par le niveau au départ.
		double profilWidth = 0.92 * paneHeight * Main.progEnCours.epaisseurProfil / 100 * (100 - profToAff(0)) / 100;
		if (controller.voiesSeparees)
			profilWidth *= 5d / 11d;

		ruban.setStrokeWidth(profilWidth);
		ruban.getStyleClass().add("rubanBleu");

		// dessin du profil répété sur toute la durée affichée.
		for (double time = 0d; time < dureeAffichage; time += profDur) {
			for (int indice = 0; indice <= controller.profil.size() - 1
					&& time + controller.profil.temps.get(indice) < dureeAffichage - 0.01d; indice++) {
				double posX = pixOfTime(controller.profil.temps.get(indice) + time);
				double posY = pixOfProfil(controller.profil.val.get(indice) * 100);
				ruban.getPoints().addAll(posX, posY);
			}
		}
		// ajout du point à la fin de la durée affichée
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
		waiting.setLayoutY(paneHeight / 2 - 200);
		waiting.setVisible(false);
		animRoot.getChildren().add(waiting);

		// bouton moyenne
		moyenne = new CheckBox(TransientConfig.translate("Moyenne"));
		moyenne.setSelected(isMoyenne);
		moyenne.setLayoutY(70);
		animRoot.getChildren().add(moyenne);

		// Toggling the checkbox redraws everything, including a new checkbox.
		moyenne.selectedProperty().addListener(e -> changeMoyenne());

	}

	private void deplaceScroll(ScrollEvent e) {
		double posScroll = controller.pausePane.getHvalue();
		// The wheel delta is divided by hauteurScroll to turn it into seconds of scroll.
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

		// Deplace les bouttons d'impression et moyenne et waiting pour qu'il ait
		// toujours dans le champ d'affichage
		double pixStart = posScroll / dureeAffichage * (totalWidthGame - paneWidth);

		printButton.setLayoutX(30 + pixStart);
		moyenne.setLayoutX(10 + pixStart);
		waiting.setLayoutX(pixStart + paneWidth / 2 - 200);
	}

	private void printHistory(Pane animRoot) {

		Patient patient = Main.getCurrentPatient();
		String titre = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
		String soustitre = Main.progEnCours.currentProgram.getNom() + ", Max : " + Main.progEnCours.getMaxPower();
		if (Main.progEnCours.hasPourcentageReussite())
			soustitre += ", " + TransientConfig.translate("Reussite") + " : " + Main.progEnCours.getPourcentageReussite()
					+ "%";

		if (patient != null) {
			titre = patient.getNameAndId() + ", " + titre;
		}

		// The buttons are hidden while the PDF is created so they do not appear in the capture,
		// then shown again.
		printButton.setVisible(false);
		moyenne.setVisible(false); // l'impression se dessine sur les boutons.

		Pdf.createHistPDF(animRoot, isMoyenne, waiting, (int) (positionCursor * paneWidth) - 10,
				(int) ((1 - positionCursor) * paneWidth) - 10, titre, soustitre, null,
				(int) Main.progEnCours.getAffMax(controller.cvoie1),
				controller.cvoie2 == -1 ? 0 : (int) Main.progEnCours.getAffMax(controller.cvoie2));

		printButton.setVisible(true);
		moyenne.setVisible(true);
	}

	private double pixOfTime(double temps) {
		return nbPixelParSeconde * temps + paneWidth * positionCursor;
	}

	private double profToAff(double niv) {

		// Position of the base level, as a percentage of the display range of voie 1.
		double zeroProf = 100 * (Main.progEnCours.getBase(controller.cvoie1) - Main.progEnCours.getAffMin(controller.cvoie1))
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - Main.progEnCours.getAffMin(controller.cvoie1));

		return zeroProf + (100 - zeroProf) * niv / 100;
	}

	private double pixOfProfil(double niv) {

		// divise par deux l'épaisseur du profil.
		niv = Main.progEnCours.epaisseurProfil / 2.0 + niv * (100 - Main.progEnCours.epaisseurProfil) / 100;

		niv = profToAff(niv);

		if (controller.voiesSeparees) {
			// In separated mode the range is squeezed into 5/11 of the height. The upper lane
			// starts at 6/11, leaving a 1/11 gap between the lanes.
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				niv = (600 + niv * 5) / 11;
			else
				niv = 5 * niv / 11;
		}
		// 0-100 maps from 96% of the height (bottom) to 4% (top), so y grows downward as the level
		// falls.
		return (paneHeight - hauteurScroll) * (0.96 - 0.92 * niv / 100);
	}

	private double pixOfNiv1(double niv) {
		double nivrel = (niv - Main.progEnCours.getAffMin(controller.cvoie1))
				/ (Main.progEnCours.getAffMax(controller.cvoie1) - Main.progEnCours.getAffMin(controller.cvoie1));
		// Levels outside the display range are clamped to the chart edges.
		if (nivrel > 1.0)
			nivrel = 1.0; // securite de déploiement.
		if (nivrel < 0.0)
			nivrel = 0.0; // securite de déploiement.
		if (controller.voiesSeparees) {
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				nivrel = (6 + nivrel * 5) / 11;
			else
				nivrel = 5 * nivrel / 11;
		}
		return (paneHeight - hauteurScroll) * (0.96 - 0.92 * nivrel);
	}

	private double pixOfNiv2(double niv) {
		double nivrel = (niv - Main.progEnCours.getAffMin(controller.cvoie2))
				/ (Main.progEnCours.getAffMax(controller.cvoie2) - Main.progEnCours.getAffMin(controller.cvoie2));
		if (nivrel > 1.0)
			nivrel = 1.0; // securite de déploiement.
		if (nivrel < 0.0)
			nivrel = 0.0; // securite de déploiement.
		if (controller.voiesSeparees) {
			// Voie 2 takes whichever lane voie 1 does not use.
			if (Main.progEnCours.currentProgram.voie1EnHaut)
				nivrel = 5 * nivrel / 11;
			else
				nivrel = (6 + nivrel * 5) / 11;
		}
		return (paneHeight - hauteurScroll) * (0.96 - 0.92 * nivrel);
	}

	private double pixOfNivMvt(double niv) {
		if (controller.voiesSeparees) {
			// The movement curve is always drawn in the lower lane when the lanes are separated.
			niv = 5 * niv / 11;
		}
		return (paneHeight - hauteurScroll) * (0.96 - 0.92 * niv);
	}

	// Pour les doites du marqueur de la souris;
	private double pixTop() {
		return (paneHeight - hauteurScroll) * 0.96;
	}

	private double pixBottom() {
		return (paneHeight - hauteurScroll) * 0.04;
	}
}

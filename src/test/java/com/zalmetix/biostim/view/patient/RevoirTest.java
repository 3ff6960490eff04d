/*
 * Plays biofeedback sessions for newly created patients and then checks the replay screens reached
 * from the patient record: one session replayed from its saved curve with markers, scale change
 * and PDF print, two sessions compared side by side, and a bilan replayed as charts. fiche saves a
 * patient and opens its record through Ecran; joue plays a session on the JavaFX thread, after
 * which the record is shown again; courbes and revoirPret read the replay pane built in the centre
 * of Main.mainLayout. The configuration is shared by every test, so each test turns activation on
 * itself and desactive turns it off afterwards.
 */
package com.zalmetix.biostim.view.patient;

import static com.zalmetix.biostim.Lancement.surFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.view.programme.bfb.SeanceJouee;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Historique;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;

import java.io.File;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polyline;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RevoirTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
	}

	@AfterEach
	void desactive() {
		// Resets the shared config so a later test does not inherit activation or the
		// pressure-channel setting.
		Main.getConfig().isActivated = false;
		Main.getConfig().posCavaliers = 0;
	}

	private static void fiche(String prenom, String nom) throws Exception {
		Patient p = new Patient();
		p.setFirstName(prenom);
		p.setLastName(nom);
		// The later lookups by name ("Lea_Roux.json", "Ines_Noir.json") rely on the saved file
		// being named first name, underscore, last name.
		p.save(false);
		Ecran.ouvre(p.getFileName());
	}

	// Une séance de biofeedback jouée pour le patient ouvert ; ProgEnCours revient ensuite à sa fiche
	private static void joue() throws Exception {
		surFx(() -> {
			SeanceJouee.joue(32, 30, 80);
			return null;
		});
	}

	private static Node centre(String classe) {
		// lookup returns the first node matching the selector, or null if the page has none.
		return Ecran.centre().lookup(classe);
	}

	private static List<Polyline> courbes() {
		// Ecran.centre applies CSS and layout first; without that the ScrollPane would have no
		// content yet.
		Pane anim = (Pane) ((ScrollPane) centre(".scroll-pane")).getContent();
		// Curves with no points are dropped, so the count is the channels that actually draw
		// something, visible or not.
		return anim.getChildren().stream().filter(n -> n.getStyleClass().contains("courbeVoie")).map(n -> (Polyline) n)
				.filter(p -> !p.getPoints().isEmpty()).toList();
	}

	private static void revoirPret() throws Exception {
		// Both are needed: the controller switches before the replay pane has its content.
		Ecran.attendFx(() -> Main.currentController instanceof RevoirController
				&& ((ScrollPane) centre(".scroll-pane")).getContent() != null);
	}

	@Test
	void seanceRejoueeDepuisSonJsonAvecMarqueursEtPdf() throws Exception {
		Main.getConfig().isActivated = true; // le suivi des séances enregistrées est derrière l'activation
		fiche("Lea", "Roux");
		joue();
		// The first saved session of the first series names its curve file, which must exist under
		// the patients' seances folder.
		String courbe = Patient.patientFromJson("Lea_Roux.json").getSessions().get(0).getListSeances().get(0).getCourbeSauvee();
		assertTrue(new File(Main.getConfig().getRepPatients() + "/seances/" + courbe).exists());

		surFx(() -> {
			Ecran.clic(centre(".nomSeanceTableauCliquable"), MouseButton.PRIMARY);
			return null;
		});
		revoirPret();
		// One drawn channel with more than 500 points means the curve was rebuilt from the saved
		// file.
		assertTrue(surFx(() -> courbes().size() == 1 && courbes().get(0).getPoints().size() > 500));
		// A marker label with the text toux must be drawn on the curve pane.
		assertTrue(surFx(() -> ((Pane) ((ScrollPane) centre(".scroll-pane")).getContent()).getChildren().stream()
				.anyMatch(n -> n instanceof Label l && l.getText().equals("toux"))));

		// échelle de la voie A : bouton +1 maintenu puis relâché
		Label echelle = (Label) surFx(() -> centre(".hboxPlusMoins").lookup(".label"));
		// The first label of the plus/minus box shows channel A's scale as an integer.
		int avant = Integer.parseInt(surFx(echelle::getText));
		surFx(() -> {
			// The +1 button is found by its userData, not by its text.
			Button plus = (Button) Ecran.centre().lookupAll(".button").stream().filter(b -> "+1".equals(b.getUserData())).findFirst().orElseThrow();
			// A press with the primary button down, then a release with it up, as a real click
			// held then let go; the test only requires the scale to have grown.
			plus.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
			plus.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, true, false, false, null));
			return null;
		});
		assertTrue(Integer.parseInt(surFx(echelle::getText)) > avant);

		// marqueur de départ (clic), début d'impression (clic droit), puis le PDF de la courbe
		surFx(() -> {
			// A primary click sets the start marker; the secondary click opens the context menu
			// used just below.
			Ecran.clic(centre(".scroll-pane"), MouseButton.PRIMARY);
			Ecran.clic(centre(".scroll-pane"), MouseButton.SECONDARY);
			return null;
		});
		assertTrue(surFx(() -> ((Pane) ((ScrollPane) centre(".scroll-pane")).getContent()).getChildren().stream()
				.anyMatch(n -> n.getStyleClass().contains("courbeZeroSouris") && n.isVisible())));
		surFx(() -> {
			// A ContextMenu is its own Window, so it is found among Window.getWindows(), not in
			// the scene graph.
			ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst().orElseThrow();
			menu.getItems().get(0).fire();
			menu.hide();
			((Button) Ecran.centre().lookupAll(".button").stream()
					.filter(b -> TransientConfig.translate("revoir_imprimer").equals(((Button) b).getText())).findFirst().orElseThrow()).fire();
			return null;
		});
		// The PDF is written asynchronously; until it can be opened with at least one page, read
		// errors count as not ready.
		File pdf = new File(Computer.absolutePath + "courbe.pdf");
		Lancement.attend(() -> {
			try {
				return new PdfReader(pdf.getPath()).getNumberOfPages() > 0;
			} catch (Exception e) {
				return false;
			}
		}, 20);
		// Page 1 of the printed curve must carry the patient's first and last name.
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getPath()), 1).contains("Lea Roux"));
	}

	@Test
	void deuxSeancesComparees() throws Exception {
		Main.getConfig().isActivated = true;
		fiche("Hugo", "Blanc");
		joue();
		Thread.sleep(1100); // les courbes sont nommées à la seconde
		joue();
		for (int i = 0; i < 2; i++) {
			int n = i; // cocher la première refait le tableau
			surFx(() -> {
				((CheckBox) List.copyOf(Ecran.centre().lookupAll(".check-box")).get(n)).setSelected(true);
				return null;
			});
		}
		surFx(() -> {
			Ecran.clic(centre(".revoirButton"), MouseButton.PRIMARY);
			return null;
		});
		revoirPret();
		Ecran.attendFx(() -> courbes().size() == 2);
		// The first curve is drawn in limegreen and the second in orchid.
		assertTrue(surFx(() -> courbes().get(0).getStyle().contains("limegreen") && courbes().get(1).getStyle().contains("orchid")));
		boolean visible = surFx(() -> {
			((CheckBox) centre(".labelVoie")).setSelected(false);
			return courbes().get(0).isVisible();
		});
		assertFalse(visible);
	}

	@Test
	void bilanRejoue() throws Exception {
		Main.getConfig().isActivated = true;
		Main.getConfig().posCavaliers = 1; // une voie de pression, comme l'appareil l'annonce : le bilan 500 existe
		fiche("Ines", "Noir");
		// enregistré comme ProgEnCours.finBilan : courbe des 4 étapes (Historique) puis bilan dans la session
		Programme prog = Programme.getProgById(500);
		// The bilan values are set by hand, as the end of a bilan would store them.
		Bilan bilan = new Bilan(prog);
		bilan.levelMax = 60;
		bilan.levelMin = 5.;
		bilan.nbRapides = 4;
		bilan.maintien = 6.5;
		bilan.vitesseContraction = 0.8;
		Historique h = new Historique(prog);
		// Four steps, events at 0, 10, 20 and 30, each followed by samples every 0.05 over 9
		// units, about 180 per step, with values between 5 and 55.
		for (int etape = 0; etape < 4; etape++) {
			h.addEvent("etape" + etape, etape * 10);
			for (double t = etape * 10; t < etape * 10 + 9; t += 0.05)
				h.ajouteValeur(t, 5 + 50 * Math.abs(Math.sin(t)));
		}
		// The name returned by saveHistory is stored in the bilan, which is how the replay finds
		// its curve.
		bilan.courbeSauvee = h.saveHistory(100, 100);
		Main.getCurrentPatient().getSessions().get(0).getListBilans().add(bilan);
		Main.getCurrentPatient().save(true);

		// Reopening the record makes the list show the bilan just saved, as the only clickable
		// entry of the first session.
		Ecran.ouvre("Ines_Noir.json");
		surFx(() -> {
			Ecran.clic(centre(".nomSeanceTableauCliquable"), MouseButton.PRIMARY);
			return null;
		});
		Ecran.attendFx(() -> Main.currentController instanceof RevoirBilan);
		// Every chart's first series must hold more than 50 points read back from the saved curve.
		assertTrue(surFx(() -> Ecran.centre().lookupAll(".chart").stream()
				.allMatch(g -> ((LineChart<?, ?>) g).getData().get(0).getData().size() > 50)));
		// tableau vaginal : 10 des 13 colonnes
		assertEquals(10, (int) surFx(() -> ((GridPane) ((VBox) ((BorderPane) Main.mainLayout.getCenter()).getTop()).getChildren().get(0))
				.getColumnConstraints().size()));
	}
}

package com.zalmetix.biostim.view.programme.bilan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Les deux bilans lancés comme la liste des programmes le fait (ProgEnCours crée ProgBilan), sans appareil :
 * mode démo, mesures de la simulation de Biostim ; puis les règles des étapes.
 */
class BilanTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
		Lancement.surFx(() -> {
			// Pas d'appareil : le mode démo laisse lancer, l'appareil déclarerait une voie de pression
			Main.getConfig().modeDemo = true;
			Main.getConfig().setCavaliers(1);
			return null;
		});
	}

	// Lance le programme pour un nouveau patient et rend le ProgBilan (en pause sur la première étape)
	private static ProgBilan lance(int idProg, String nom) throws Exception {
		return Lancement.surFx(() -> {
			Patient patient = new Patient();
			patient.setFirstName("Anne");
			patient.setLastName(nom);
			// Saved so the patient file exists to be reread by bilanSauve.
			patient.save(false);
			Main.setCurrentPatient(patient);
			new ProgEnCours(Programme.getProgById(idProg));
			// The cast fails unless the programme is a bilan.
			return (ProgBilan) Main.currentController;
		});
	}

	private static void clic(Label label) throws Exception {
		Lancement.surFx(() -> {
			// The handler gets a null event, so it must not read the event.
			label.getOnMouseClicked().handle(null);
			return null;
		});
	}

	// Fait jouer chaque étape (la deuxième plus de 5 s pour que le bilan compte) jusqu'à la fin du bilan
	private static void joueEtapes(ProgBilan prog) throws Exception {
		// The first step waits in pause until this click.
		clic(prog.bilanController.menuBasController.getLabelPause());
		for (int i = 0; i < prog.bilanController.etapes.size(); i++) {
			// The second step plays 6 s, the others 1.5 s: four steps take about 10.5 s.
			Thread.sleep(i == 1 ? 6000 : 1500);
			clic(prog.bilanController.menuBasController.getLabelSuivant());
		}
		assertTrue(Lancement.surFx(() -> prog.bilanController.anchorCommentaire.isVisible()));
	}

	private static Bilan bilanSauve(String fichierPatient) {
		// Rereads the patient file, which must hold exactly one bilan in its first session.
		List<Bilan> bilans = Patient.patientFromJson(fichierPatient).getSessions().get(0).getListBilans();
		assertEquals(1, bilans.size());
		return bilans.get(0);
	}

	// Bilan vaginal : quatre tests de contraction tracés, commentaire gardé, bilan rangé dans le dossier du patient
	@Test
	void bilanVaginal() throws Exception {
		// Activation is set before launching; the saved curve checked below depends on it.
		Main.getConfig().isActivated = true;
		ProgBilan prog = lance(500, "Vaginal");
		assertTrue(prog.bilanController instanceof BilanVaginal);
		joueEtapes(prog);
		for (EtapeBilan etape : prog.bilanController.etapes)
			assertFalse(((TestContractionController) etape).series1.getData().isEmpty());
		Lancement.surFx(() -> {
			prog.bilanController.commentaire.setText("RAS");
			return null;
		});
		// Clicking Suivant once more after the comment stores the bilan.
		clic(prog.bilanController.menuBasController.getLabelSuivant());

		Bilan bilan = bilanSauve("Anne_Vaginal.json");
		assertEquals("RAS", bilan.commentaire);
		assertEquals(-2, bilan.prog.getFirstPage().getType());
		assertNotNull(bilan.nbRapides);
		assertNotNull(bilan.courbeSauvee);
	}

	// Bilan anorectal : pression anale puis trois tests, PDF imprimé et relu, bilan rangé dans le dossier du patient
	@Test
	void bilanAnorectalEtSonPdf() throws Exception {
		ProgBilan prog = lance(501, "Anorectal");
		assertTrue(prog.bilanController instanceof BilanAnorectal);
		assertEquals(Biostim.voie_P, prog.voie1);
		joueEtapes(prog);
		PressionAnaleController pression = (PressionAnaleController) prog.bilanController.etapes.get(0);
		assertTrue(Lancement.surFx(() -> pression.graphique.getData().get(0).getData().size() > 0));

		// Imprimer : le dialogue d'enregistrement (GTK) s'ouvre sur le dossier de données avec le nom du patient ;
		// sans gestionnaire de fenêtres, xdotool donne le clavier à cette fenêtre (classe « java »), et Entrée enregistre
		Platform.runLater(() -> ((Button) Main.mainLayout.lookup("#imprimer")).fire());
		// The file has no extension and is named after the patient's first and last names.
		File pdf = new File(Computer.absolutePath, "Anne Anorectal");
		// Up to 15 tries 2 s apart, about 30 s; Enter is sent each time because the dialog may not
		// be open yet.
		for (int i = 0; i < 15 && !pdf.exists(); i++) {
			Thread.sleep(2000);
			new ProcessBuilder("xdotool", "search", "--onlyvisible", "--classname", "^java$", "windowfocus", "--sync", "key", "Return")
					.inheritIO().start().waitFor();
		}
		// The file may exist before it is written, so a non-empty length is awaited.
		Lancement.attend(() -> pdf.length() > 0, 10);
		PdfReader lecteur = new PdfReader(pdf.getPath());
		String texte = PdfTextExtractor.getTextFromPage(lecteur, 1);
		assertTrue(texte.contains("Anne Anorectal") && texte.contains(TransientConfig.translate("Bilan_anorectal_court")));
		lecteur.close();

		clic(prog.bilanController.menuBasController.getLabelSuivant());
		assertNotNull(bilanSauve("Anne_Anorectal.json").prog);
	}

	// Une contraction ne compte qu'après une montée au-dessus de levelHaut puis une descente sous levelBas
	@Test
	void contractionCompteeAvecHysteresis() throws Exception {
		ProgBilan prog = lance(500, "Regle");
		TestContractionController rapides = (TestContractionController) prog.bilanController.etapes.get(0);
		Lancement.surFx(() -> {
			// La voie brute du Blueback n'est écrite que par la sonde : la simulation n'y touche pas
			prog.voie1 = Biostim.voie_BluebackBrut1;
			int i = 0;
			// i += 3 gives the indices 3, 6, … 30; exactly two contractions must be counted from
			// these values.
			for (double v : new double[] { 0, 100, 50, 80, 20, 50, 20, 50, 90, 10 }) {
				Biostim.voieBluebackBrut1 = v;
				rapides.update(i += 3);
			}
			// The count is read only after exit().
			rapides.exit();
			return null;
		});
		assertEquals(2, prog.bilan.nbRapides);
		Lancement.surFx(() -> {
			prog.stopAction();
			return null;
		});
	}

	// Pression anale : relevée quand la pression retombe sous la moitié d'un pic de plus de 30, l'étape passe au
	// maintien 300 index plus tard ; le maintien doit rester 300 index de suite à ±10 % de cette pression
	@Test
	void pressionAnaleFinDEtape() throws Exception {
		ProgBilan prog = lance(501, "Pression");
		PressionAnaleController pression = (PressionAnaleController) prog.bilanController.etapes.get(0);
		Lancement.surFx(() -> {
			prog.voie1 = Biostim.voie_BluebackBrut1;
			// The peak of 80 at index 3 is above 30, and the fall to 30 at index 6 is under 40,
			// its half. The hold band is 72 to 88 and starts from 306. 95 at 400 leaves it, so the
			// run restarts at 420. At 700 it has lasted 280 index, and at 721 it reaches 301.
			int[] index = { 0, 3, 6, 200, 307, 310, 400, 420, 700, 721 };
			double[] valeurs = { 10, 80, 30, 30, 30, 80, 95, 80, 75, 80 };
			boolean[] fin = new boolean[index.length];
			for (int i = 0; i < index.length; i++) {
				Biostim.voieBluebackBrut1 = valeurs[i];
				fin[i] = pression.update(index[i]);
			}
			assertEquals(80, prog.bilan.pressionAnale);
			assertFalse(fin[8]);
			assertTrue(fin[9]);
			prog.stopAction();
			return null;
		});
	}
}

/*
 * Drives the patient screens end to end through the JavaFX scene and checks the results in the
 * model, on disk and in a generated PDF. One startup before all tests brings the application up.
 * Each test then moves between screens with Ecran and acts on controls found by CSS style class or
 * by translated button text. It answers dialogs through Lancement.repond, then asserts on Main's
 * current patient and controller, on the JSON files under the patients folder, or on the therapist
 * list. The tests share that folder and the application state, and this class clears neither
 * between tests.
 */
package com.zalmetix.biostim.view.patient;

import static com.zalmetix.biostim.Lancement.attend;
import static com.zalmetix.biostim.Lancement.surFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.zdata.Kines;
import com.zalmetix.biostim.zdata.Patient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PatientsTest {

	/**
	 * Runs once for the whole class, before any test looks up a screen.
	 */
	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
	}

	/**
	 * Patient JSON files sit in the "db" folder under the configured patients directory; the
	 * trailing slash lets callers append a file name directly.
	 */
	private static String db() {
		return Main.getConfig().getRepPatients() + "/db/";
	}

	/**
	 * Matches on the translation of the key, so the lookup follows the active language;
	 * orElseThrow fails the test with NoSuchElementException when no button has that text.
	 */
	private static Button bouton(String cle) {
		return (Button) Ecran.centre().lookupAll(".button").stream()
				.filter(n -> TransientConfig.translate(cle).equals(((Button) n).getText())).findFirst().orElseThrow();
	}

	/**
	 * Copies the lookup result into a list so callers can pick fields by position, e.g. 0 for the
	 * last name and 1 for the first name on the record screen.
	 */
	private static List<Node> champs(String classe) {
		return List.copyOf(Ecran.centre().lookupAll(classe));
	}

	/**
	 * Presses "new patient", then answers the consent dialog; passing null instead of OK is how
	 * the tests decline consent.
	 */
	private static void nouveauPatient(boolean consentement) throws Exception {
		surFx(() -> {
			bouton("patients_nouveau").fire();
			return null;
		});
		Lancement.repond(TransientConfig.translate("consentement"), consentement ? ButtonType.OK : null);
	}

	@Test
	void nouveauPatientSeulementAvecConsentement() throws Exception {
		Ecran.liste();
		nouveauPatient(false);
		// Gives the UI time to react before asserting that nothing happened; a declined consent
		// leaves no current patient and keeps the list controller.
		Thread.sleep(500);
		assertNull(Main.getCurrentPatient());
		assertTrue(Main.currentController instanceof patientListViewController);

		nouveauPatient(true);
		attend(() -> Main.currentController instanceof patientbilanViewController, 10);
		assertTrue(Main.getCurrentPatient().isNewPatient());
	}

	@Test
	void patientEnregistreRetrouveRenommeEtMisALaCorbeille() throws Exception {
		Ecran.liste();
		nouveauPatient(true);
		attend(() -> Main.currentController instanceof patientbilanViewController, 10);
		// Typing the two names is enough: going back to the list stores the record as
		// FirstName_LastName.json, as the following assertions read it.
		surFx(() -> {
			((TextField) champs(".text-field").get(0)).setText("Durand");
			((TextField) champs(".text-field").get(1)).setText("Alice");
			return null;
		});
		Ecran.liste();
		assertEquals("Alice", Patient.patientFromJson("Alice_Durand.json").getFirstName());
		assertTrue(surFx(() -> Ecran.ligne("Alice_Durand.json") != null));

		Ecran.ouvre("Alice_Durand.json");
		assertEquals("Alice Durand", surFx(() -> ((Label) Ecran.centre().lookup(".title")).getText()));
		// Changing only the first name renames the file: Alicia_Durand.json exists afterwards and
		// Alice_Durand.json does not.
		surFx(() -> {
			((TextField) champs(".text-field").get(1)).setText("Alicia");
			return null;
		});
		Ecran.liste();
		assertTrue(new File(db() + "Alicia_Durand.json").exists());
		assertFalse(new File(db() + "Alice_Durand.json").exists());

		// un prénom trop long pour un nom de fichier : l'enregistrement échoue, la fiche reste
		Ecran.ouvre("Alicia_Durand.json");
		surFx(() -> {
			((TextField) champs(".text-field").get(1)).setText("A".repeat(300));
			return null;
		});
		Ecran.liste();
		// The stored first name is still "Alicia", so the failed save left the earlier file as it
		// was.
		assertEquals("Alicia", Patient.patientFromJson("Alicia_Durand.json").getFirstName());

		surFx(() -> {
			// The row's delete icon asks for confirmation; after OK the file must appear in
			// "trash" and be gone from "db".
			Ecran.clic(Ecran.ligne("Alicia_Durand.json").lookup(".iconPatientSuppr"), MouseButton.PRIMARY);
			return null;
		});
		Lancement.repond(TransientConfig.translate("confirmer_suppression"), ButtonType.OK);
		attend(() -> new File(Main.getConfig().getRepPatients() + "/trash/Alicia_Durand.json").exists(), 10);
		assertFalse(new File(db() + "Alicia_Durand.json").exists());
		// The row must also disappear from the list, not just the file.
		Ecran.attendFx(() -> Ecran.ligne("Alicia_Durand.json") == null);
	}

	@Test
	void modeConfidentielCacheLesNomsSaufPourUnSeul() throws Exception {
		// Both patients share a last name, so the search "carre" matches two rows while "chloe"
		// matches one.
		for (String[] nom : new String[][] {{"Bruno", "Carre"}, {"Chloe", "Carre"}}) {
			Patient p = new Patient();
			p.setFirstName(nom[0]);
			p.setLastName(nom[1]);
			p.save(false);
		}
		Ecran.liste();
		String cache = surFx(() -> {
			CheckBox conf = (CheckBox) Ecran.centre().lookup(".check-box");
			// Firing toggles the box, so it is fired only when confidential mode is still off.
			if (!conf.isSelected())
				conf.fire();
			TextField recherche = (TextField) champs(".text-field").get(0);
			recherche.setText("carre");
			// A key-release event is sent after setText so the search runs as it would after
			// typing.
			recherche.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.E, false, false, false, false));
			return ((Label) Ecran.ligne("Bruno_Carre.json").lookup(".label")).getText();
		});
		// With two matches, each name is reduced to its initial followed by "...": Bruno Carre
		// shows as "B... C...".
		assertEquals("B... C...", cache);
		String seul = surFx(() -> {
			TextField recherche = (TextField) champs(".text-field").get(0);
			recherche.setText("chloe");
			recherche.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.E, false, false, false, false));
			return ((Label) Ecran.ligne("Chloe_Carre.json").lookup(".label")).getText();
		});
		// With a single match, the full name is shown even in confidential mode.
		assertEquals("Chloe Carre", seul);
	}

	@Test
	void commentaireEtFormulaireRemplis() throws Exception {
		Patient p = new Patient();
		p.setFirstName("Emma");
		p.setLastName("Petit");
		p.save(false);
		// le modèle livré, posé là où la fiche le cherche (comme le fait Configuration > formulaires)
		Path modeles = Path.of(Computer.absolutePath + "appData/bilan" + TransientConfig.langueSuffixe);
		Files.createDirectories(modeles);
		Files.copy(Path.of("appData/bilan_fr/Fiche de suivi.pdf"), modeles.resolve("Fiche de suivi.pdf"), StandardCopyOption.REPLACE_EXISTING);
		Ecran.ouvre("Emma_Petit.json");
		surFx(() -> {
			((TextArea) Ecran.centre().lookup(".text-area")).setText("Bonne séance");
			bouton("fiche_ajout_commentaire").fire();
			((ComboBox<?>) champs(".combo-box").get(0)).getSelectionModel().select(2); // motif
			ComboBox<?> formulaires = (ComboBox<?>) Ecran.centre().lookupAll(".combo-box").stream()
					.filter(n -> ((ComboBox<?>) n).getItems().contains("Fiche de suivi.pdf")).findFirst().orElseThrow();
			formulaires.getSelectionModel().select(0);
			bouton("fiche_placer_formulaire").fire();
			return null;
		});
		Ecran.liste();
		Patient relu = Patient.patientFromJson("Emma_Petit.json");
		assertEquals("Bonne séance", relu.getSessions().get(0).getListSeances().get(0).getCommentaire());
		String form = relu.getSessions().get(0).getListForm().get(0);
		// The generated name starts with "Emma-Petit_" and ends with "_Fiche de suivi.pdf".
		assertTrue(form.startsWith("Emma-Petit_") && form.endsWith("_Fiche de suivi.pdf"));
		AcroFields champs = new PdfReader(Main.getConfig().getRepPatients() + "/bilan/" + form).getAcroFields();
		assertEquals("Emma Petit", champs.getField("NomComplet"));
		assertEquals("Petit", champs.getField("Nom"));
		// Exactly one comment was added before the form was placed, hence "1".
		assertEquals("1", champs.getField("nbSeances"));
		assertEquals(champs.getListOptionExport("Motif")[2], champs.getField("Motif"));
	}

	@Test
	void therapeuteAjouteSaufNomVide() throws Exception {
		// Both flags are set for the therapist button to be used, and the finally block resets
		// them so later tests see the default configuration.
		Main.getConfig().isActivated = true;
		Main.getConfig().multiKine = true;
		try {
			Ecran.liste();
			// The empty name goes first; only "Dr Morel" may end up stored.
			for (String nom : new String[] {"", "Dr Morel"}) {
				// The click is queued with runLater instead of waited on, so this thread can go on
				// to fetch the dialog it opens.
				Platform.runLater(() -> bouton("patients_ajout_kine").fire());
				TextField saisie = (TextField) Lancement.dialogue(TransientConfig.translate("name")).lookup(".text-field");
				surFx(() -> {
					saisie.setText(nom);
					return null;
				});
				Lancement.repond(TransientConfig.translate("name"), ButtonType.OK);
			}
			Ecran.attendFx(() -> Ecran.centre().lookupAll(".itemListKine").size() == 1);
			// The therapist JSON must hold only the non-empty name.
			assertEquals(List.of("Dr Morel"), Utils.fromJsonFile(Main.getConfig().getKineJson(), Kines.class).noms);
		} finally {
			Main.getConfig().isActivated = false;
			Main.getConfig().multiKine = false;
		}
	}
}

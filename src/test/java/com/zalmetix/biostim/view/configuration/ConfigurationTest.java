/*
 * Drives the configuration screen of the running application from JUnit, doing each screen step
 * inside Lancement.surFx and answering each dialog afterwards with Lancement.repond, in the order
 * the screen raises them. The first test changes settings, leaves the screen and checks them in a
 * fresh read of config.json; the second walks account activation through its refusals; the third
 * writes a backup, deletes a patient file and restores it from the screen, then checks two
 * failures; the last opens the notice. Every test uses the one application started in demarre, so
 * Main.getConfig() and the patient folder carry over from test to test.
 */
package com.zalmetix.biostim.view.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T noeud(String id) {
		Main.mainLayout.applyCss(); // crée les skins, donc le contenu des onglets
		// The unchecked cast returns whatever node matches, or null if no node has this id; a
		// wrong type only fails at the caller's cast.
		return (T) Main.mainLayout.lookup("#" + id);
	}

	static void plus(String idValeur) {
		// Relies on the value label and its buttons sharing one Pane, with the increment button as
		// the row's last child.
		Pane ligne = (Pane) ((Label) noeud(idValeur)).getParent();
		((Button) ligne.getChildren().get(ligne.getChildren().size() - 1)).fire();
	}

	// Réglages changés à l'écran, écrits en quittant l'écran et relus du config.json comme au démarrage
	@Test
	void reglagesGardesApresRedemarrage() throws Exception {
		// All the screen steps run in one surFx call so they happen on the JavaFX thread in this
		// order; lissage is read there too, and the reread file only has to match it, not a fixed
		// number.
		int lissage = Lancement.surFx(() -> {
			Main.menu.goToConfig();
			((ButtonBase) noeud("style2")).fire();
			plus("lissage");
			plus("tailleChar");
			((ComboBox<?>) noeud("listeLangue")).getSelectionModel().select(1);
			((ColorPicker) noeud("couleurVoie1")).setValue(Color.GREEN);
			// Going back home is the step that makes the screen write its settings to config.json.
			Main.menu.goToHome();
			return Main.getConfig().lissage;
		});
		// Reads the file anew, as at startup, so only what was written counts, not the in-memory
		// Main config.
		Config relue = Utils.fromJsonFile(Config.configJson, Config.class);
		assertEquals(2, relue.style);
		assertEquals(lissage, relue.lissage);
		// One press of plus on tailleChar is expected to leave 4.
		assertEquals(4, relue.tailleChar);
		assertEquals("fr", relue.lang);
		// Color.GREEN is red 0, green 128, blue 0, fully opaque, hence 0x00, 0x80, 0x00 and alpha
		// FF.
		assertEquals("#008000FF", relue.couleurVoie1);
	}

	// Le compte n'est activé qu'avec un e-mail valable, nom, prénom et adresse, et l'appareil branché
	@Test
	void activationRefuseeSansCompteCompletNiAppareil() throws Exception {
		// Each click runs on the JavaFX thread and returns at once; the dialog it raises is
		// answered outside surFx before the next step.
		Lancement.surFx(() -> {
			Main.menu.goToConfig();
			((TextField) noeud("compteMail")).setText("pas un mail");
			return clicActiver();
		});
		Lancement.repond(TransientConfig.translate("renseignerEmail"), ButtonType.OK);
		Lancement.surFx(() -> {
			((TextField) noeud("compteMail")).setText("marie.durand@exemple.fr");
			return clicActiver();
		});
		Lancement.repond(TransientConfig.translate("renseignerCompte"), ButtonType.OK);
		Lancement.surFx(() -> {
			((TextField) noeud("compteNom")).setText("Durand");
			((TextField) noeud("comptePrenom")).setText("Marie");
			((TextField) noeud("compteAddresse")).setText("1 rue de la Paix, Lyon");
			return clicActiver();
		});
		Lancement.repond(TransientConfig.translate("nonConnecte"), ButtonType.OK);
		// The refused activation still keeps the typed name in the config.
		assertFalse(Main.getConfig().compteOK());
		assertEquals("Durand", Main.getConfig().compteNom);
	}

	static boolean clicActiver() {
		// A primary-button single click with primaryButtonDown set, sent straight to the node with
		// the id activer.
		noeud("activer").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
		// Returns a value only so the call can be the result of a surFx Callable.
		return true;
	}

	// Sauvegarde dans un dossier choisi, puis restauration depuis l'écran après confirmation
	@Test
	void sauvegardeEcriteEtRestauree() throws Exception {
		Config config = Main.getConfig();
		Path patient = Path.of(config.getRepPatients(), "db", "durand.json");
		Files.writeString(patient, "{\"nom\":\"Durand\"}");
		Path dossier = Files.createTempDirectory(Lancement.home, "cle");
		// createBackup reports success as its boolean result.
		assertTrue(config.createBackup(dossier.toString(), false));
		Path zip;
		try (var fichiers = Files.list(dossier)) {
			// get() fails the test if no file in the folder starts with the backup prefix.
			zip = fichiers.filter(f -> f.getFileName().toString().startsWith("sauvegarde_manuelle_biostim")).findFirst().get();
		}
		// Deleting the patient file makes the restore visible: the file must come back with its
		// content.
		Files.delete(patient);
		Lancement.surFx(() -> {
			Main.menu.goToConfig();
			TextField fichier = noeud("fichierDeRecup");
			fichier.setText(zip.toString());
			Pane ligne = (Pane) fichier.getParent();
			((Button) ligne.getChildren().get(2)).fire();
			return null;
		});
		Lancement.repond(TransientConfig.translate("Toutes_les_donnees_seront_effacees"), ButtonType.OK);
		// The restore can finish after the confirmation is answered, so the test waits for the
		// file to reappear.
		Lancement.attend(() -> Files.exists(patient), 10);
		assertEquals("{\"nom\":\"Durand\"}", Files.readString(patient));

		// Un fichier qui n'est pas une sauvegarde : rien n'est effacé, et l'échec est dit
		Path autre = Files.writeString(dossier.resolve("notes.txt"), "pas une archive");
		config.restoreBackup(autre.toString());
		Lancement.repond(TransientConfig.translate("sauvegarde_impossible"), ButtonType.OK);
		// A failed restore from a non-archive leaves the existing patient file in place.
		assertTrue(Files.exists(patient));

		// Un dossier impossible à créer : la sauvegarde échoue et le dit
		assertFalse(config.createBackup(patient.resolve("dessous").toString(), false));
		Lancement.repond(TransientConfig.translate("sauvegarde_impossible"), ButtonType.OK);
	}

	// La notice livrée (doc/ copié dans le dossier de données) s'ouvre sans bloquer le fil JavaFX (Desktop.open sous
	// GTK) : sinon surFx dépasse son délai
	@Test
	void noticeOuverteSansBloquerLEcran() throws Exception {
		Path doc = Path.of(Computer.absolutePath + "doc");
		Files.createDirectories(doc);
		// Files.copy throws if Notice.pdf is already there, so this test needs a data folder
		// without it.
		Files.copy(Path.of("doc/Notice.pdf"), doc.resolve("Notice.pdf"));
		// The test passes only if this surFx call returns within its delay, i.e. getNotice does
		// not block the JavaFX thread.
		Lancement.surFx(() -> {
			Main.menu.goToConfig();
			((configurationMainViewController) Main.currentController).getNotice();
			return null;
		});
	}
}

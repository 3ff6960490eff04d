package com.zalmetix.biostim.view.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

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
		return (T) Main.mainLayout.lookup("#" + id);
	}

	// Ferme les fenêtres d'alerte ouvertes (Annuler, sinon OK) jusqu'à voir le texte attendu, auquel on répond par reponse
	static void repondAlerte(String attendu, ButtonType reponse) throws Exception {
		Set<String> vus = new HashSet<>();
		Lancement.attend(() -> {
			try {
				Lancement.surFx(() -> {
					for (Window w : Window.getWindows().toArray(new Window[0]))
						if (w instanceof Stage && w.getScene().getRoot() instanceof DialogPane p) {
							String texte = p.getHeaderText() != null ? p.getHeaderText() : p.getContentText();
							vus.add(texte);
							Node bouton = attendu.equals(texte) ? p.lookupButton(reponse) : p.lookupButton(ButtonType.CANCEL);
							((ButtonBase) (bouton != null ? bouton : p.lookupButton(ButtonType.OK))).fire();
						}
					return null;
				});
				Thread.sleep(200);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return vus.contains(attendu);
		}, 30);
	}

	static void plus(String idValeur) {
		Pane ligne = (Pane) ((Label) noeud(idValeur)).getParent();
		((Button) ligne.getChildren().get(ligne.getChildren().size() - 1)).fire();
	}

	// Réglages changés à l'écran, écrits en quittant l'écran et relus du config.json comme au démarrage
	@Test
	void reglagesGardesApresRedemarrage() throws Exception {
		int lissage = Lancement.surFx(() -> {
			Main.menu.goToConfig();
			((ButtonBase) noeud("style2")).fire();
			plus("lissage");
			plus("tailleChar");
			((ComboBox<?>) noeud("listeLangue")).getSelectionModel().select(1);
			((ColorPicker) noeud("couleurVoie1")).setValue(Color.GREEN);
			Main.menu.goToHome();
			return Main.getConfig().lissage;
		});
		Config relue = Utils.fromJsonFile(Config.configJson, Config.class);
		assertEquals(2, relue.style);
		assertEquals(lissage, relue.lissage);
		assertEquals(4, relue.tailleChar);
		assertEquals("fr", relue.lang);
		assertEquals("#008000FF", relue.couleurVoie1);
	}

	// Le compte n'est activé qu'avec un e-mail valable, nom, prénom et adresse, et l'appareil branché
	@Test
	void activationRefuseeSansCompteCompletNiAppareil() throws Exception {
		Lancement.surFx(() -> {
			Main.menu.goToConfig();
			((TextField) noeud("compteMail")).setText("pas un mail");
			return clicActiver();
		});
		repondAlerte(TransientConfig.translate("renseignerEmail"), ButtonType.OK);
		Lancement.surFx(() -> {
			((TextField) noeud("compteMail")).setText("marie.durand@exemple.fr");
			return clicActiver();
		});
		repondAlerte(TransientConfig.translate("renseignerCompte"), ButtonType.OK);
		Lancement.surFx(() -> {
			((TextField) noeud("compteNom")).setText("Durand");
			((TextField) noeud("comptePrenom")).setText("Marie");
			((TextField) noeud("compteAddresse")).setText("1 rue de la Paix, Lyon");
			return clicActiver();
		});
		repondAlerte(TransientConfig.translate("nonConnecte"), ButtonType.OK);
		assertFalse(Main.getConfig().compteOK());
		assertEquals("Durand", Main.getConfig().compteNom);
	}

	static boolean clicActiver() {
		noeud("activer").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
		return true;
	}

	// Sauvegarde dans un dossier choisi, puis restauration depuis l'écran après confirmation
	@Test
	void sauvegardeEcriteEtRestauree() throws Exception {
		Config config = Main.getConfig();
		Path patient = Path.of(config.getRepPatients(), "db", "durand.json");
		Files.writeString(patient, "{\"nom\":\"Durand\"}");
		Path dossier = Files.createTempDirectory(Lancement.home, "cle");
		assertTrue(config.createBackup(dossier.toString(), false));
		Path zip;
		try (var fichiers = Files.list(dossier)) {
			zip = fichiers.filter(f -> f.getFileName().toString().startsWith("sauvegarde_manuelle_biostim")).findFirst().get();
		}
		Files.delete(patient);
		Lancement.surFx(() -> {
			Main.menu.goToConfig();
			TextField fichier = noeud("fichierDeRecup");
			fichier.setText(zip.toString());
			Pane ligne = (Pane) fichier.getParent();
			((Button) ligne.getChildren().get(2)).fire();
			return null;
		});
		repondAlerte(TransientConfig.translate("Toutes_les_donnees_seront_effacees"), ButtonType.OK);
		Lancement.attend(() -> Files.exists(patient), 10);
		assertEquals("{\"nom\":\"Durand\"}", Files.readString(patient));

		// Un dossier impossible à créer : la sauvegarde échoue et le dit
		assertFalse(config.createBackup(patient.resolve("dessous").toString(), false));
		repondAlerte(TransientConfig.translate("sauvegarde_impossible"), ButtonType.OK);
	}
}

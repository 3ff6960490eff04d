package com.zalmetix.biostim.view.planche;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

/**
 * Planches ouvertes par le bouton du menu ; ajout par la fiche de l'écran, comme un clic sur ses boutons.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlancheTest {

	/**
	 * Started once for the class, so both tests share one application and config; the Order
	 * annotations fix which one sees appData/img before it exists.
	 */
	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
	}

	// Ouvre l'écran des planches par le menu, remplit la fiche d'ajout et clique le bouton de ce texte
	private static void ajoute(String nom, String fichier, String url, String bouton) throws Exception {
		// The lookups and fire() touch the scene graph, so they run on the JavaFX thread.
		Lancement.surFx(() -> {
			Main.menu.plancheButton.fire();
			// The name, file and address fields are looked up only after this button has been
			// fired.
			clic("ajouterPlanche");
			((TextField) Main.mainLayout.lookup("#nomPlanche")).setText(nom);
			((TextField) Main.mainLayout.lookup("#filePlanche")).setText(fichier);
			((TextField) Main.mainLayout.lookup("#urlPlanche")).setText(url);
			clic(bouton);
			return null;
		});
	}

	/**
	 * Buttons are matched by their translated text, so the key must give exactly the label shown;
	 * throws NoSuchElementException when no button in the center matches.
	 */
	private static void clic(String cle) {
		Main.mainLayout.getCenter().lookupAll(".button").stream()
				.filter(n -> ((Button) n).getText().equals(TransientConfig.translate(cle)))
				.findFirst().map(Button.class::cast).orElseThrow().fire();
	}

	private static List<String> planchesAffichees() throws Exception {
		return Lancement.surFx(() -> {
			Main.mainLayout.applyCss(); // crée la peau du ScrollPane, donc son contenu, sans attendre l'affichage
			return Main.mainLayout.lookup("#listPlanches").lookupAll(".planche").stream()
					.map(n -> ((Label) n).getText()).toList();
		});
	}

	// Une planche depuis un fichier image (copié sous appData/img), une depuis une adresse sans http://
	// (préfixée) : gardées dans la liste du config.json, affichées en tête, la première chargée
	@Test
	@Order(2)
	void ajoutFichierEtAdresse() throws Exception {
		Path image = Lancement.home.resolve("mire.png");
		// Files.copy refuses an existing target, so this needs a fresh home directory.
		Files.copy(Main.class.getResourceAsStream("/res/images/posture.png"), image);
		ajoute("Mire", image.toString(), "", "ajouterFichierPlanche");
		ajoute("Bleu", "", "127.0.0.1:8808/bleu.png", "ajouterURLPlanche");

		List<String> attendu = List.of("Mire>appData/img/mire.png", "Bleu>http://127.0.0.1:8808/bleu.png");
		assertEquals(attendu, Main.getConfig().customPlancheList);
		// relue du config.json comme au lancement suivant
		assertEquals(attendu, Utils.fromJsonFile(Config.configJson, Config.class).customPlancheList);
		assertTrue(Files.exists(Lancement.home.resolve("BiostimData/appData/img/mire.png")));

		// Both added planches come before the first built-in one.
		assertEquals(List.of("Mire", "Bleu", TransientConfig.translate("Plancher_Pelvien")), planchesAffichees().subList(0, 3));
		// Loading is awaited, and an exception while polling counts as not ready yet.
		Lancement.attend(() -> {
			try {
				return Lancement.surFx(() -> Main.mainLayout.lookup("#stackPlanche").lookup(".image-view") instanceof ImageView v
						&& v.getImage().getWidth() == 32 && ((Label) Main.mainLayout.lookup("#titre")).getText().equals("Mire"));
			} catch (Exception e) {
				return false;
			}
		}, 10);
	}

	// Sans nom (fichier ou adresse) : "giveName" ; champ de fichier vide : "fichierIntrouvable" ; rien d'ajouté.
	// En premier : appData/img n'existe pas encore, comme à la première planche d'un nouvel utilisateur.
	@Test
	@Order(1)
	void refusSansNomOuSansFichier() throws Exception {
		// Copied so the comparison below is against the list as it was before the attempts.
		List<String> avant = new ArrayList<>(Main.getConfig().customPlancheList);
		ajoute("", "", "127.0.0.1:8808/bleu.png", "ajouterURLPlanche");
		// Each refusal opens a dialog that must be answered before the next attempt.
		Lancement.repond(TransientConfig.translate("giveName"), ButtonType.OK);
		ajoute("", "", "", "ajouterFichierPlanche");
		Lancement.repond(TransientConfig.translate("giveName"), ButtonType.OK);
		ajoute("Vide", "", "", "ajouterFichierPlanche");
		Lancement.repond(TransientConfig.translate("fichierIntrouvable"), ButtonType.OK);
		assertEquals(avant, Main.getConfig().customPlancheList);
		// Nothing was added, so the screen still shows the stored list plus 13 more.
		assertEquals(avant.size() + 13, planchesAffichees().size());
	}
}

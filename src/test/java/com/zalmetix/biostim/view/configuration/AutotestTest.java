/*
 * Drives the autotest screen of the running program. ouvre reaches it from the menu, commande
 * types into the "commande" field and calls its action handler, and texte reads a WebView's body
 * text. AutotestAppareilTest also uses these static helpers.
 */
package com.zalmetix.biostim.view.configuration;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutotestTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
	}

	static Autotest ouvre() throws Exception {
		Lancement.surFx(() -> {
			Main.menu.goToAutotest();
			return null;
		});
		return (Autotest) Main.currentController;
	}

	static void commande(String texte) throws Exception {
		Lancement.surFx(() -> {
			TextField commande = ConfigurationTest.noeud("commande");
			commande.setText(texte);
			commande.getOnAction().handle(new ActionEvent());
			return null;
		});
	}

	static String texte(String id) {
		try {
			// Before the page has loaded there is no body, so the script returns an empty string.
			return Lancement.surFx(() -> String.valueOf(((WebView) ConfigurationTest.noeud(id)).getEngine()
					.executeScript("document.body ? document.body.textContent : ''")));
		} catch (Exception e) {
			// A failure returns "" rather than throwing, so the attend loops simply keep polling.
			return "";
		}
	}

	// Attend la fin de la vérification de version : étape 1 (branchement) atteinte seule si elle a réussi,
	// sinon par la commande « next » ; rend le bouton Suivant
	static Button jusquAuBranchement() throws Exception {
		Lancement.attend(() -> texte("resultat").contains("2025.2j"), 60);
		// Half a second is allowed after the text appears, before checking whether Next is shown.
		Thread.sleep(500);
		Button next = Lancement.surFx(() -> ConfigurationTest.noeud("next"));
		// A hidden Next means step 1 was not reached on its own, so the "next" command moves on to
		// it.
		if (!Lancement.surFx(next::isVisible))
			commande("next");
		return next;
	}

	// Sans appareil, l'étape de connexion le dit et l'aide demande d'allumer le Biostim
	@Test
	void sansAppareilLEcranLeDit() throws Exception {
		Autotest autotest = ouvre();
		Button next = jusquAuBranchement();
		Lancement.attend(next::isVisible, 10);
		Lancement.surFx(() -> {
			next.fire();
			return null;
		});
		// Tags are removed because texte reads textContent, which holds no markup.
		String aide = TransientConfig.translate("allumer_biostim").replaceAll("<[^>]*>", "");
		Lancement.attend(() -> texte("webDroite").contains(aide), 20);
		// The same controller shows that the screen stayed on the autotest.
		assertTrue(Main.currentController == autotest);
	}

	// Une commande de débogage tapée dans l'autotest : mode démo enregistré, écran rechargé
	@Test
	void commandeDemoEnregistreeEtEcranRecharge() throws Exception {
		Autotest avant = ouvre();
		commande("Demo=1");
		assertTrue(Main.getConfig().modeDemo);
		// Reading the file back shows that the option was written to disk, not only set in memory.
		assertTrue(Utils.fromJsonFile(Config.configJson, Config.class).modeDemo);
		// A new controller instance shows that the screen was reloaded.
		assertNotSame(avant, Main.currentController);
		assertTrue(Main.currentController instanceof Autotest);
	}
}

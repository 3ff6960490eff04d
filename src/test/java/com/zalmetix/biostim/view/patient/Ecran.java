package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;

import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Gestes de l'utilisateur sur l'écran des patients : clic sur un nœud, ouverture d'une fiche.
 */
final class Ecran {
	/**
	 * Holds only static helpers; never instantiated.
	 */
	private Ecran() {
	}

	static void clic(Node n, MouseButton bouton) {
		// The button-down flag matches the button, so a SECONDARY click reads as a right click;
		// the event is flagged synthesized and still since press.
		n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, bouton, 1, false, false, false, false,
				bouton == MouseButton.PRIMARY, false, bouton == MouseButton.SECONDARY, true, false, true, null));
	}

	// Revient à la liste des patients, sans patient courant
	static patientListViewController liste() throws Exception {
		Lancement.surFx(() -> {
			Main.menu.deconnexionPatient();
			return null;
		});
		// Read after surFx returns, so the controller is already the list's.
		return (patientListViewController) Main.currentController;
	}

	// La page affichée, ses habillages créés (le contenu d'un ScrollPane n'est dans la scène qu'avec eux) (fil JavaFX)
	static Parent centre() {
		// layout as well as applyCss: ScrollPane content joins the scene only once its skin is
		// made.
		Main.mainLayout.applyCss();
		Main.mainLayout.layout();
		return (Parent) Main.mainLayout.getCenter();
	}

	// La ligne de la liste qui montre ce fichier patient (fil JavaFX)
	static Node ligne(String fichier) {
		// Null when no row shows that file; ouvre would then fail clicking on null.
		return centre().lookupAll(".itemListPatient").stream()
				.filter(n -> fichier.equals(((PatientFile) n.getUserData()).getFileName())).findFirst().orElse(null);
	}

	// Ouvre la fiche d'un patient de la liste, comme un clic sur sa ligne
	static void ouvre(String fichier) throws Exception {
		liste();
		Lancement.surFx(() -> {
			clic(ligne(fichier), MouseButton.PRIMARY);
			return null;
		});
	}

	// Attend qu'une condition lue sur le fil JavaFX soit vraie
	static void attendFx(Callable<Boolean> condition) throws Exception {
		Lancement.attend(() -> {
			try {
				// An exception on the FX side counts as false and is retried until the limit of
				// 20.
				return Lancement.surFx(condition);
			} catch (Exception e) {
				return false;
			}
		}, 20);
	}
}

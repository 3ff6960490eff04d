package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.TransientConfig;

import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Gestes de l'utilisateur sur l'écran des patients : clic sur un nœud, réponse à une fenêtre de dialogue.
 */
final class Ecran {
	private Ecran() {
	}

	static void clic(Node n, MouseButton bouton) {
		n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, bouton, 1, false, false, false, false,
				bouton == MouseButton.PRIMARY, false, bouton == MouseButton.SECONDARY, true, false, true, null));
	}

	// Attend la fenêtre de dialogue dont l'en-tête ou le texte est le libellé de cette clé ; les autres fenêtres
	// (annonces du démarrage, qui bloquent la file des alertes) sont fermées en passant, comme un utilisateur le ferait
	static DialogPane dialogue(String cle) throws Exception {
		String texte = TransientConfig.translate(cle);
		Lancement.attend(() -> {
			try {
				return Lancement.surFx(() -> {
					DialogPane res = null;
					for (Window w : List.copyOf(Window.getWindows()))
						if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane d) {
							if (texte.equals(d.getHeaderText()) || texte.equals(d.getContentText()))
								res = d;
							else
								w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
						}
					return res;
				}) != null;
			} catch (Exception e) {
				return false;
			}
		}, 20);
		return Lancement.surFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(r -> r instanceof DialogPane d && (texte.equals(d.getHeaderText()) || texte.equals(d.getContentText())))
				.map(r -> (DialogPane) r).findFirst().orElseThrow());
	}

	// OK, ou fermeture de la fenêtre (refus)
	static void repond(String cle, boolean ok) throws Exception {
		DialogPane d = dialogue(cle);
		Window w = d.getScene().getWindow();
		Lancement.surFx(() -> {
			if (ok)
				((Button) d.lookupButton(ButtonType.OK)).fire();
			else
				w.fireEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSE_REQUEST));
			return null;
		});
		Lancement.attend(() -> !w.isShowing(), 20);
	}

	// Revient à la liste des patients, sans patient courant
	static patientListViewController liste() throws Exception {
		Lancement.surFx(() -> {
			Main.menu.deconnexionPatient();
			return null;
		});
		return (patientListViewController) Main.currentController;
	}

	// La page affichée, ses habillages créés (le contenu d'un ScrollPane n'est dans la scène qu'avec eux) (fil JavaFX)
	static Parent centre() {
		Main.mainLayout.applyCss();
		Main.mainLayout.layout();
		return (Parent) Main.mainLayout.getCenter();
	}

	// La ligne de la liste qui montre ce fichier patient (fil JavaFX)
	static Node ligne(String fichier) {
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
				return Lancement.surFx(condition);
			} catch (Exception e) {
				return false;
			}
		}, 20);
	}
}

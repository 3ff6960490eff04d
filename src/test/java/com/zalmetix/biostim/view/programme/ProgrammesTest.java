package com.zalmetix.biostim.view.programme;

import static com.zalmetix.biostim.Lancement.attend;
import static com.zalmetix.biostim.Lancement.surFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgrammesTest {

	@BeforeAll
	static void demarre() throws Exception {
		Lancement.demarre();
		Main.getConfig().modeDemo = true; // sans appareil, seul le mode démo lance un programme
	}

	// Appui puis relâchement sur un bouton, comme un clic de l'utilisateur
	static void clic(Node n) {
		// Only the press has the primary button down; handlers on press, release or click all
		// fire.
		for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
			Event.fireEvent(n, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, type == MouseEvent.MOUSE_PRESSED,
					false, false, false, false, true, null));
	}

	/**
	 * Found by userData rather than text, so the lookup does not depend on the language; throws if
	 * no button carries it.
	 */
	static Node bouton(String userData) {
		return Main.mainLayout.lookupAll(".button").stream().filter(n -> userData.equals(n.getUserData())).findFirst().orElseThrow();
	}

	static List<String> listeAffichee() {
		// Reads the scene graph, so callers invoke it inside surFx.
		return Main.mainLayout.lookupAll(".buttonProg").stream().map(n -> ((Labeled) n).getText()).toList();
	}

	// Les programmes de la catégorie lus dans programmes.csv, la durée réglée au +, un favori retrouvé dans le menu
	@Test
	void listeReglageEtFavori() throws Exception {
		List<String> noms = surFx(() -> {
			Main.setCategorie("Uro_Stimulation");
			Main.changeCenterView("programme", "progList", Main.menu.homeButton);
			return listeAffichee();
		});
		assertEquals(3, noms.size());
		String[] cles = { "stim_effort", "stim_urgence", "stim_mixte" };
		for (int i = 0; i < 3; i++)
			assertTrue(noms.get(i).startsWith(TransientConfig.translate(cles[i])), noms.get(i));

		assertEquals("10:15", surFx(() -> {
			// Relies on the layout order: the + control is the third child next to the time
			// button.
			clic(bouton("time").getParent().getChildrenUnmodifiable().get(2)); // « + » de la durée
			return ((Labeled) Main.mainLayout.lookup("#time")).getText();
		}));

		List<String> favoris = surFx(() -> {
			// Marking the first programme as favourite makes the favourites list hold only that
			// one.
			clic(Main.mainLayout.lookupAll(".buttonListProgFav").iterator().next());
			Main.menu.favoriButton.fire();
			return listeAffichee();
		});
		assertEquals(List.of(noms.get(0)), favoris);
	}

	// Stimulation : amplitude +/- aux boutons et à la télécommande, pause, arrêt, séance rangée chez le patient
	@Test
	void stimulationJusquALaSeance() throws Exception {
		Patient patient = new Patient();
		surFx(() -> {
			Main.setCurrentPatient(patient);
			Main.setCategorie("Uro_Stimulation");
			new ProgEnCours(Programme.getProgById(1));
			return null;
		});
		// première page : réglage de l'amplitude ; le plateau commence après 1 s de montée
		attend(() -> Main.currentController instanceof StimulationController && Main.progEnCours.getProgDureeRestante() <= 598, 10);
		assertEquals("Reglage_de_la_stimulation", Main.progEnCours.currentPageProgram.getInfo());
		// One press of s1+ raises channel A by 0.5.
		assertEquals(0.5, surFx(() -> {
			clic(bouton("s1+"));
			return Main.progEnCours.getStimAmplitudeA();
		}));
		// Lets the block set by the button's rise lapse, so the remote's rise is not ignored.
		Thread.sleep(300);
		Main.telecommandeAPlus();
		attend(() -> Main.progEnCours.getStimAmplitudeA() == 1.0, 5);
		Main.telecommandeAMoins();
		attend(() -> Main.progEnCours.getStimAmplitudeA() == 0.5, 5);
		// après cette baisse, une hausse bloque de nouveau les hausses pendant une période de stimulation
		Thread.sleep(300);
		// A rise right after the lowering must switch further rises off again.
		UsbBiostim.amplitudeVoie(0, 1.0);
		assertFalse(UsbBiostim.isEnableIncrStim());

		// une séance de plus de 10 s est enregistrée
		attend(() -> Main.progEnCours.getProgDureeRestante() <= 588, 20);
		surFx(() -> {
			clic(Main.mainLayout.lookup(".pauseButton"));
			return null;
		});
		// Pausing drops the amplitude to zero and offers a restart button.
		assertEquals(0.0, Main.progEnCours.getStimAmplitudeA());
		assertTrue(surFx(() -> Main.mainLayout.lookup(".restartButton") != null));
		surFx(() -> {
			clic(Main.mainLayout.lookup(".stopButton"));
			return null;
		});
		attend(() -> Main.currentController instanceof ProgListController, 10);
		// Stopping stores exactly one séance, named after programme 1, in the patient's first
		// session.
		assertEquals(1, patient.getSessions().get(0).getListSeances().size());
		assertEquals(Programme.getProgById(1).getNom(), patient.getSessions().get(0).getListSeances().get(0).getNom());
		surFx(() -> {
			// Cleared so later tests do not store their sessions in this patient.
			Main.setCurrentPatient(null);
			return null;
		});
	}

	// Tarage : la plage retenue suit la mesure et les boutons ; elle borne l'affichage de la page suivante
	@Test
	void tarageDUneVoie() throws Exception {
		surFx(() -> {
			Main.setCategorie("Uro_Biofeedback");
			// With this value, programme 32 opens on the tarage page awaited below.
			Main.getConfig().typePageTarage = 2;
			new ProgEnCours(Programme.getProgById(32));
			return null;
		});
		attend(() -> Main.currentController instanceof TarageController, 10);
		// la mesure simulée (20 à 140) élargit la plage au-delà de l'écart minimal
		attend(() -> Main.progEnCours.getAffMax(0) - Main.progEnCours.getAffMin(0) > 6, 20);
		double max = Main.progEnCours.getAffMax(0);
		String affiche = surFx(() -> {
			clic(Main.mainLayout.lookup("#plusLimMax"));
			return ((Labeled) Main.mainLayout.lookup("#valLimMax")).getText();
		});
		assertTrue(Main.progEnCours.getAffMax(0) > max);
		// The label shows the relative value of the new maximum, not the raw one.
		assertEquals(Main.progEnCours.relativeValue(0, Main.progEnCours.getAffMax(0)), affiche);
		surFx(() -> {
			clic(Main.mainLayout.lookup(".suivantButton"));
			return null;
		});
		attend(() -> !(Main.currentController instanceof TarageController), 10);
		assertEquals(4, Main.progEnCours.currentPageProgram.getType()); // la page de biofeedback suit
		surFx(() -> {
			// Called directly; it must still lead back to the programme list.
			Main.currentController.stopAction();
			return null;
		});
		attend(() -> Main.currentController instanceof ProgListController, 10);
	}
}

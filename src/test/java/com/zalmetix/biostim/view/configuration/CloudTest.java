package com.zalmetix.biostim.view.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zalmetix.biostim.Lancement;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Historique;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Les travaux du cloud et du mail, tels que le programme les appelle, contre les remplaçants de stubs/cloud
 * (cloud.py sur 127.0.0.1:443 et le SMTP d'aiosmtpd sur 127.0.0.1:587) que ce test démarre. Le réglage de la
 * machine (noms d'hôtes et certificat) vient de « stubs/cloud/demarre.sh --reglage ».
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudTest {
	/**
	 * Any serial other than 777 works here: with 777 the JDD message checked in the second test
	 * would not be sent, as noted where it is assigned.
	 */
	static final int SERIE = 123456;
	@TempDir
	static Path donnees;
	/**
	 * Started in demarre and destroyed in arrete, but the last test stops both early, so it must
	 * stay last in the order.
	 */
	static Process cloud, smtp;

	@BeforeAll
	static void demarre() throws Exception {
		// rien ne part tant que les noms d'hôtes du programme ne mènent pas à cette machine
		for (String hote : List.of("www.device-cloud.example", "www.autotest-cloud.example", "www.vendor.example", "ssl0.ovh.net"))
			assertTrue(InetAddress.getByName(hote).isLoopbackAddress(), hote + " : lancer stubs/cloud/demarre.sh --reglage");
		// Busy ports would make ecoute succeed at once, and the tests would talk to some other
		// server instead of the stubs.
		assertFalse(ecoute(443) || ecoute(587), "un serveur écoute déjà sur 443 ou 587");
		// Both stubs start asynchronously and log into the temporary folder; a stub that fails to
		// start only shows up as the wait below timing out.
		cloud = new ProcessBuilder("/usr/bin/python3", "stubs/cloud/cloud.py", "--donnees", donnees.toString())
				.redirectErrorStream(true).redirectOutput(donnees.resolve("cloud.log").toFile()).start();
		smtp = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:587",
				"-c", "aiosmtpd.handlers.Mailbox", donnees.resolve("mails").toString())
				.redirectErrorStream(true).redirectOutput(donnees.resolve("smtp.log").toFile()).start();
		// Nothing is sent until both ports accept a connection; the limit is 30.
		Lancement.attend(() -> ecoute(443) && ecoute(587), 30);
		Lancement.demarre();
		// On the first launch of a version the new-version dialog blocks until answered, so it is
		// answered before any cloud call.
		Lancement.repond(TransientConfig.translate("newVersion", Version.version_soft), ButtonType.OK); // premier lancement de cette version
		Main.getConfig().numero_serie = SERIE; // l'appareil connecté (777 : pas d'envoi au JDD)
	}

	@AfterAll
	static void arrete() {
		// Null when demarre failed before starting that process.
		for (Process p : new Process[] { cloud, smtp })
			if (p != null)
				p.destroy();
	}

	static boolean ecoute(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// attend une ligne du remplaçant (<donnees>/<genre>.jsonl) qui contient tous ces couples
	static JSONObject recu(String genre, String... couples) throws Exception {
		// Each poll rereads the whole file and keeps the last line that matches, so a later
		// matching record replaces an earlier one.
		Path f = donnees.resolve(genre + ".jsonl");
		JSONObject[] res = new JSONObject[1];
		Lancement.attend(() -> {
			try {
				for (String l : Files.exists(f) ? Files.readAllLines(f) : List.<String>of()) {
					JSONObject o = new JSONObject(l);
					boolean ok = true;
					// Couples come as key then value; an odd count ends in an index error. Values
					// are compared as text through optString, so numbers are passed as strings and
					// a missing key reads as "".
					for (int i = 0; i < couples.length; i += 2)
						ok &= couples[i + 1].equals(o.optString(couples[i]));
					if (ok)
						res[0] = o;
				}
			} catch (Exception e) {
				// A malformed line fails the test at once instead of being retried; the failure is
				// an Error, so the surrounding catch does not swallow it.
				fail(e);
			}
			return res[0] != null;
		}, 20);
		return res[0];
	}

	// texte de la page affichée par un WebEngine
	static String texte(WebEngine engine) throws Exception {
		// The WebEngine is touched only on the JavaFX thread; a page with no body yet gives "".
		return Lancement.surFx(() -> (String) engine.executeScript("document.body ? document.body.textContent : ''"));
	}

	static void attendTexte(WebEngine engine, String attendu) throws Exception {
		Lancement.attend(() -> {
			try {
				// Script errors while the page loads count as "not yet" and are retried until the
				// limit.
				return texte(engine).contains(attendu);
			} catch (Exception e) {
				return false;
			}
		}, 20);
	}

	// la séance et le bilan de fin de programme (ProgEnCours.finProg / finBilan)
	@Test
	@Order(1)
	void seanceEtBilanEnvoyes() throws Exception {
		Programme prog = Programme.getProgById(1);
		// sans appareil le lancement s'arrête à son message ; le programme en cours est rempli comme pendant une séance
		ProgEnCours enCours = Lancement.surFx(() -> new ProgEnCours(prog));
		// Without a device the constructor ends on this message, which has to be answered before
		// the fields are filled by hand.
		Lancement.repond(TransientConfig.translate("lancement_impossible"), ButtonType.OK);
		enCours.currentProgram = prog;
		enCours.currentPageProgram = prog.getListPage().get(0);
		enCours.historique = new Historique(prog);
		// 300 seconds less than the full duration, so the session reports "duree" 300.
		enCours.setProgDureeRestante(prog.getDuree() - 300);
		Main.progEnCours = enCours;
		Main.getConfig().dureeUtilisation = 4000;

		CloudManager.sendSeanceCloud(new Seance(enCours));
		recu("seances", "num_serie", "" + SERIE, "prog", "1", "duree", "300", "compteur", "4000", "soft", "" + Version.num_version_soft);

		Bilan bilan = new Bilan();
		bilan.levelMax = 42;
		CloudManager.sendBilanCloud(bilan);
		recu("bilans", "num_serie", "" + SERIE, "max", "42");
	}

	@Test
	@Order(2)
	void compteJddBiopodEtAutotestEnvoyes() throws Exception {
		Config config = Main.getConfig();
		config.compteNom = "Durand";
		config.comptePrenom = "Jeanne";
		config.compteMail = "jeanne@exemple.fr";
		config.compteAddresse = "1 rue d'ici";
		CloudManager.sendCompte();
		// The stub records the apostrophe doubled, so the expected address differs from the one
		// set above.
		recu("comptes", "num_serie", "" + SERIE, "nom", "Durand", "mail", "jeanne@exemple.fr", "addr", "1 rue d''ici");

		CloudManager.sendJdd("impossible de relire %s", "config.json");
		recu("jdd", "num_serie", "" + SERIE, "msg", "impossible de relire config.json");

		// connexion d'un BioPod : l'indice de la page de nouvelles vient du cloud
		config.numSerieBiopod = 4321;
		// Reset to 0 so that reading 1 afterwards shows the index came from the cloud.
		config.currentIndiceHtml = 0;
		CloudManager.connectBiopod();
		recu("biopods", "num_serie", "4321", "biostim", "" + SERIE);
		assertEquals(1, config.currentIndiceHtml);

		// un autotest fini qu'on quitte envoie ses mesures
		Autotest autotest = new Autotest();
		// testFini is private; setting it to 1 makes exitAction take the finished-autotest path,
		// which sends the measures.
		Field fini = Autotest.class.getDeclaredField("testFini");
		fini.setAccessible(true);
		fini.setInt(autotest, 1);
		autotest.exitAction();
		recu("autotests", "num_serie", "" + SERIE, "stimb", "10", "bfbjnb", "2000");
	}

	// contrôle de version à la connexion, verrou, et compte que le cloud ne rend jamais
	@Test
	@Order(3)
	void versionAJourVerrouEtActivationRefuses() throws Exception {
		Config config = Main.getConfig();
		config.dureeUtilisation = 5000;
		assertNotNull(CloudManager.checkLatestVersion());
		// The second call goes through the path with a zero counter; the test expects 5000, the
		// value in place at the previous call, to come back from the cloud.
		config.dureeUtilisation = 0; // réinstallation : le compteur revient du cloud
		JSONObject version = CloudManager.checkLatestVersion();
		assertEquals(Version.num_version_soft, version.getInt("num"));
		assertEquals(0, config.etatCloud); // « le logiciel est à jour »
		assertEquals(5000, config.dureeUtilisation);

		assertTrue(CloudManager.checkVerrouillage());

		// Empty mail: no account is recovered, and nbAvantBlocage must stay as it was.
		config.compteMail = "";
		int avantBlocage = config.nbAvantBlocage;
		config.recupCompte(version);
		assertEquals(0, config.compteSerie);
		assertFalse(config.compteOK());
		assertEquals(avantBlocage, config.nbAvantBlocage);
	}

	// page de statistiques de la configuration, et questionnaire d'aptitude remis à plus tard
	@Test
	@Order(4)
	void pageStatEtAptitude() throws Exception {
		Config config = Main.getConfig();
		WebView stat = Lancement.surFx(WebView::new);
		// Starts at 0 so that waiting for 1 proves the displayed index was updated from the page.
		config.indiceHtmlAffiche = 0;
		CloudManager.getPubHtml(stat);
		attendTexte(stat.getEngine(), "Séances reçues : 1");
		Lancement.attend(() -> config.indiceHtmlAffiche == 1, 20);

		config.askAptitude = 1;
		// Runs on its own thread because it waits on a dialog that repond answers from this one;
		// join is bounded to 20 s.
		Thread t = new Thread(configurationMainViewController::verifOneTimeBackupAndAptitude);
		t.start();
		Lancement.repond(TransientConfig.translate("remplirQuestionnaireAptitude"), TransientConfig.translate("plusTard"));
		t.join(20000);
		// "Later" pushes the question more than 14 days past now, counted in epoch seconds.
		assertTrue(config.askAptitude > System.currentTimeMillis() / 1000L + 14 * 86400L);
	}

	// commandes de l'autotest : getinfo, actionset (refusé) et une page nommée
	@Test
	@Order(5)
	void pagesDesCommandesDebug() throws Exception {
		Autotest autotest = new Autotest();
		autotest.webEngine = Lancement.surFx(() -> new WebView().getEngine());
		// The stub's action page counts the autotest received in the second test.
		DebugView.sendCommande("action=" + SERIE, autotest);
		attendTexte(autotest.webEngine, "autotests : 1");
		DebugView.sendCommande("action=" + SERIE + "=style=2", autotest);
		attendTexte(autotest.webEngine, "Action refusée");
		recu("actions", "num_serie", "" + SERIE, "action", "style=2");
		DebugView.sendCommande("verrou.php", autotest);
		attendTexte(autotest.webEngine, "\"verrou\": 1");
	}

	// formulaire de contact : le mail et son état zippé en pièce jointe
	@Test
	@Order(6)
	void mailDeContactAvecPieceJointe() throws Exception {
		DebugView.lastMail = 0;
		ComboBox<String> motif = Lancement.surFx(() -> new ComboBox<>(FXCollections.observableArrayList("Question")));
		motif.getSelectionModel().select(0);
		DebugView.sendDebugMail(motif, "jeanne@exemple.fr", new TextField("Jeanne Durand"), new TextField("1 rue d'ici"),
				new TextArea("Bonjour"), Autotest.getState());
		File boite = donnees.resolve("mails/new").toFile();
		// The Mailbox handler writes each message as one file in mails/new; exactly one is
		// expected, since this is the only mail sent while the SMTP stub runs.
		Lancement.attend(() -> boite.list() != null && boite.list().length == 1, 30);
		File[] nouveaux = boite.listFiles();
		MimeMessage mail;
		try (InputStream in = Files.newInputStream(nouveaux[0].toPath())) {
			mail = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		assertEquals("Message de debug Biostim " + SERIE + " (" + Version.num_version_soft + ")", mail.getSubject());
		assertEquals("jeanne@exemple.fr", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
		// Part 0 holds the text and part 1 the zip attachment.
		Part zip = ((Multipart) mail.getContent()).getBodyPart(1);
		assertEquals("debug.zip", zip.getFileName());
		try (ZipInputStream z = new ZipInputStream(zip.getInputStream())) {
			ZipEntry e = z.getNextEntry();
			assertEquals("state.html", e.getName());
		}
	}

	// remplaçants arrêtés : pas de cloud (appareil tenu pour verrouillé), mail non envoyé
	@Test
	@Order(7)
	void remplacantsArretes() throws Exception {
		// waitFor makes sure both ports are closed before the offline checks below.
		cloud.destroy();
		smtp.destroy();
		cloud.waitFor();
		smtp.waitFor();
		assertNull(CloudManager.checkLatestVersion());
		// 2 is the offline state, where the third test expects 0.
		assertEquals(2, Main.getConfig().etatCloud);
		assertTrue(CloudManager.checkVerrouillage());
		DebugView.lastMail = 0;
		// sendMail returns 2 when the SMTP server cannot be reached.
		assertEquals(2, DebugView.sendMail("essai", "corps", null, "support@vendor.example", null));
	}
}

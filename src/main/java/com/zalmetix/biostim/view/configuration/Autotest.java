/*
 * Runs a step-by-step self-test of the stimulator and its cables, and can download and install a
 * newer program version. Each call to next() starts a background thread that runs the step
 * selected by etape: version check, connection status, open-circuit test, then red-black and
 * yellow-black short-circuit tests for each channel, then the final diagnosis. Each step appends
 * HTML result lines to valide, sets the current instruction in consigne, renders both in the
 * WebView and advances etape. All screen changes go through Platform.runLater because the steps
 * run off the FX thread. The static getState and getDiagString build the same status report for
 * callers outside this screen.
 */
package com.zalmetix.biostim.view.configuration;

import static com.zalmetix.biostim.utils.TransientConfig.translate;
import static com.zalmetix.biostim.utils.Utils.debugInfo;
import static com.zalmetix.biostim.utils.Utils.debugLine;
import static com.zalmetix.biostim.utils.Utils.sleep;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for the self-test screen. The test steps advance etape by 1 when two stimulation
 * channels exist and by 2 otherwise, so the channel-B steps (4 and 6) are skipped on
 * single-channel devices.
 */
public class Autotest extends Controller {

	@FXML
	private WebView resultat;
	@FXML
	private Button retry;
	@FXML
	private Button next;
	@FXML
	private WebView webDroite;
	@FXML
	private MediaView mediaDroite;
	@FXML
	private LineChart<Number, Number> graphique;
	@FXML
	private TextField commande;
	@FXML
	Region regionDroite;

	@FXML
	private VBox vboxInstall;
	@FXML
	private Label updateTitle;
	@FXML
	private Label features;
	@FXML
	private Hyperlink featuresUrl;
	@FXML
	Button buttonDownload;
	@FXML
	Circle statusDownload;
	@FXML
	Label labelDownload;

	public WebEngine webEngine;
	static JSONObject jsonVersion;
	/**
	 * Bytes received so far by saveHttp, read by the progress loop in download(); it is reset to 0
	 * when a new download starts.
	 */
	public static int telechargement = -1;
	/**
	 * Content-Length reported by the server. When it is not positive, no total is shown next to
	 * the progress.
	 */
	public static int lengthDownload;
	/**
	 * Download state shared by all instances: 0 idle or failed, 1 in progress, 2 finished.
	 */
	private static int telechargementEnCours = 0;

	/**
	 * Index of the next step for the switch in next(). It is set to -1 by exitAction, which ends
	 * the graph sampling loop.
	 */
	private int etape = 0;
	private boolean stimEnCours;
	/**
	 * valide accumulates result lines across all steps. consigne holds only the current
	 * instruction and is cleared by next().
	 */
	private String valide = "";
	private String consigne = "";
	private int electrodeDecolleeA;
	/**
	 * The channel-B defaults (0, 10, 0, 2000) pass every threshold in afficheDiagFinal: 0 is not
	 * above 8, 10 is not below 10 and 2000 is not below 1000. A single-channel device is therefore
	 * judged on channel A only.
	 */
	private int electrodeDecolleeB = 0;
	private int stimMaxA;
	private int stimMaxB = 10;
	private int bfbCcRNA;
	private int bfbCcRNB = 0;
	private int bfbCcJNA;
	private int bfbCcJNB = 2000;
	/**
	 * 0 while the test is running, 1 once the last measurement is done, 2 after sendCloud has run,
	 * so results are posted at most once.
	 */
	private int testFini = 0;
	
	/**
	 * testStim stops ramping as soon as either flag is true. startStim clears both after its
	 * startup delay.
	 */
	public boolean secuA = false, secuB = false;
	/**
	 * Ensure each short-circuit section heading is appended to valide only once, for the first
	 * channel measured.
	 */
	boolean firstRougeNoir = true;
	boolean firstJauneNoir = true;

	/**
	 * Prepares the result view and configures the chart for a scrolling live plot with a manually
	 * set X range, then runs step 0. webEngine must exist before next() runs because every step
	 * renders through it.
	 */
	@Override
	public void setMain() {
		webEngine = FxUtils.createWebEngine(resultat, "");

		graphique.setAnimated(false);
		graphique.setCreateSymbols(false);
		graphique.setLegendVisible(false);

		((NumberAxis) graphique.getXAxis()).setForceZeroInRange(false);
		graphique.getXAxis().setAutoRanging(false);

		next();
	}

	/**
	 * Renders valide followed by consigne: in italics while a measurement runs, in bold when the
	 * user must act. The lambda reads the fields when the FX thread runs it, so any change made
	 * before then is what gets shown. The calling thread pauses 300 ms when there is no
	 * instruction.
	 */
	private void updateWebContent(boolean encours) {
		Platform.runLater(() -> {
			if (encours)
				webEngine.loadContent("<pre>" + valide + "<br><br><i>" + consigne + "</i></pre>");
			else
				webEngine.loadContent("<pre>" + valide + "<br><br><b>" + consigne + "</b></pre>");
		});
		if (consigne.isEmpty()) {
			Utils.sleep(300);
		}
	}

	/**
	 * Hides both buttons, clears the instruction and stops any video, then runs the current step.
	 * Values of etape outside 0 to 7 run nothing.
	 */
	@FXML
	void next() {
		showNext(false);
		showRetry(false);
		consigne = "";
		stopFilm();
		// Steps block on sleeps and device calls, so they run on their own thread to keep the UI
		// responsive.
		new Thread(() -> {
			switch (etape) {
			case 0:
				testVersion();
				break;
			case 1:
				testConnexion();
				break;
			case 2:
				testElectrodeDecollee();
				break;
			case 3:
				testCourtCircuitRougeNoir(0);
				break;
			case 4:
				testCourtCircuitRougeNoir(1);
				break;
			case 5:
				testCourtCircuitJauneNoir(0);
				break;
			case 6:
				testCourtCircuitJauneNoir(1);
				break;
			case 7:
				afficheDiagFinal();
				break;
			}
		}).start();
	}

	/**
	 * Steps back by the same amount the last test step advanced, so that measurement runs again.
	 * Example: single channel, red-black A at step 3 moves etape to 5, and retry brings it back to
	 * 3. With two channels, 4 goes back to 3.
	 */
	@FXML
	void retry() {
		etape -= Main.getConfig().nbVoiesStim() == 2 ? 1 : 2; // on refait la mesure
		next();
	}

	private void showNext(boolean state) {
		Platform.runLater(() -> FxUtils.setVisibility(next, state));
	}

	private void showRetry(boolean state) {
		Platform.runLater(() -> FxUtils.setVisibility(retry, state));
	}

	/**
	 * Reads the latest version information, then reports the version, checksum, demo and lock
	 * state. When etatCloud is 2, it asks for an internet connection and shows no next button.
	 */
	private void testVersion() {
		jsonVersion = CloudManager.checkLatestVersion();

		if (Main.getConfig().etatCloud == 2) { // test connextion internet
			valide = String.format("<b>%20s : %s (%d)</b>", translate("version"),
					isOK(true, "2025.2j"), 20250210);
			consigne = "<h1>" + translate("requireInternet") + "</h1>";
		} else {
			valide = String.format("<b>%20s : %s (%d)</b>", translate("version"),
					isOK(Main.getConfig().etatCloud == 0, "2025.2j"), 20250210);
			if (Computer.isWindows()) {
				// A verifCheckSum of 1 shows an unknown-checksum marker. Otherwise the checksum
				// row is OK only when the value is 0.
				if (Security.verifCheckSum == 1)
					valide += "<br>              !! CheckSum ??? !!";
				else
					valide += String.format("<br>%20s : %s", "CheckSum", isOK(Security.verifCheckSum == 0));
			}
			if (Main.getConfig().modeDemo)
				valide += "<br>               !! Demo mode !!";

			// A total lock renders the result and returns without a next button, so the self-test
			// cannot go further.
			if (Main.getConfig().isVerrouilleTotal()) { // verrouillage total
				valide += "<br><br>          <b>" + translate("verrouille") + "</b>";
				updateWebContent(false);
				return; // pas de suite
			} else if (Main.getConfig().isVerrouillePartiel())
				valide += "<br>        " + translate("verrouille_partiel");

			// The wizard continues only when etatCloud is not 1 and the checksum is not 2. In
			// either of those cases the update panel is shown instead.
			if (Main.getConfig().etatCloud != 1 && Security.verifCheckSum != 2) {
				consigne = clicNext("branchement_biostim");
				showNext(true);
				// This is the only path that moves on from step 0.
				etape++;
			} else {
				Platform.runLater(() -> {
					FxUtils.setVisibility(vboxInstall, true);
					updateTitle.setText(String.format(translate("updateVersion"), jsonVersion.getString("versionName")));
					// A missing features list or featuresUrl in the version JSON is ignored, and
					// the panel keeps whatever was already filled in.
					try {
						String nouveautes = translate("nouveautes");
						JSONArray array = jsonVersion.getJSONArray("features");
						for (int i = 0; i < array.length(); i++) {
							nouveautes += "\n- " + array.getString(i);
						}
						features.setText(nouveautes);
					} catch (Exception e) {
					}
					try {
						String urlF = jsonVersion.getString("featuresUrl");
						featuresUrl.setOnAction(e -> Main.main.getHostServices().showDocument(urlF));
						featuresUrl.setText(translate("enSavoirPlus"));
					} catch (Exception e) {

					}
				});
			}
		}
		updateWebContent(false);
	}

	/**
	 * The first press starts the download thread. Every press, including later ones during a
	 * download, starts another status thread.
	 */
	@FXML
	private void download() { // bouton appuyé
		boolean newStart = telechargementEnCours != 1; // premier appui
		if (newStart) {
			telechargement = 0;
			telechargementEnCours = 1;
			buttonDownload.setDisable(true);
			buttonDownload.setMinWidth(buttonDownload.getWidth());
			new Thread(() -> { // telecharger dans un thread
				try {
					String url = jsonVersion.getString("url");
					// The local file name is the last URL segment; for example, a URL ending in
					// /pkg.zip saves to pkg.zip.
					String filename = url.substring(url.lastIndexOf('/') + 1);
					debugInfo("telechargement de " + filename);
					saveHttp(url, filename);
					debugInfo("fin de telechargement");
					// Setting 2 ends the status loop on its next check and triggers the install.
					telechargementEnCours = 2; // téléchargement terminé
				} catch (Exception e) {
					telechargementEnCours = 0;
					debugLine("telechargement ko : %s", e);
				}
			}).start();
		}
		new Thread(() -> { // afficher le statut du download et de l'installation
			// Polls every 500 ms. The loop also stops when another controller becomes current, and
			// then turns the indicator red.
			while (telechargementEnCours == 1 && Main.currentController == this) {
				Platform.runLater(() -> statusDownload.setFill(Color.ORANGE));
				sleep(500);
				// Shown in kilobytes by integer division; for example, 5,242,880 bytes gives 5,120
				// ko.
				String total = lengthDownload > 0 ? String.format(" / %,d ko", lengthDownload / 1024) : "";
				Platform.runLater(
						() -> labelDownload.setText(String.format("%,d ko%s", telechargement / 1024, total)));
			}
			if (telechargementEnCours == 2) {
				Platform.runLater(() -> statusDownload.setFill(Color.GREEN));
				install();
			} else
				Platform.runLater(() -> statusDownload.setFill(Color.RED));
		}).start();
	}

	/**
	 * Streams the response body to a file in 16 KiB chunks and adds each chunk to telechargement
	 * so the progress loop can show it. lengthDownload is set from the response header before any
	 * data is read. The cast requires a URL whose connection is an HttpsURLConnection.
	 */
	public static void saveHttp(String url, String file) throws Exception {
		URL obj = new URL(url);
		HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
		lengthDownload = con.getContentLength();

		InputStream is = con.getInputStream();
		FileOutputStream fos = new FileOutputStream(Computer.newBiostimFile(file));
		byte[] buf = new byte[0x4000];
		int amt;

		while ((amt = is.read(buf)) > 0) {
			fos.write(buf, 0, amt);
			telechargement += amt;
		}
		is.close();
		fos.close();
	}

	/**
	 * Checks the archive, unpacks it, then starts the platform installer and ends the application.
	 * Any exception turns the indicator red and shows the error label.
	 */
	private void install() {
		Platform.runLater(() -> labelDownload.setText("Install starting"));
		new Thread(() -> { // lancer l'installation dans un thread
			try {
				String url = jsonVersion.getString("url");
				String filename = url.substring(url.lastIndexOf('/') + 1);
				debugInfo("installation de " + filename);

				// tester l'existance du fichier
				ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(filename).toPath()),
						Charset.forName("CP850"));
				// Reading every entry makes a corrupt or truncated archive throw here, before
				// anything is unpacked.
				while (zis.getNextEntry() != null) {
				} // verif
				zis.closeEntry();
				zis.close();
				debugInfo("Fichier zip conforme");

				unzip(filename); // decompresser

				if (Computer.isMac()) {
					// On macOS, the installation script is run with bash from the program folder.
					ProcessBuilder pb = new ProcessBuilder("/bin/bash", Computer.absolutePath + "update.sh");
					pb.start(); // lancer le script d'installation
				} else {
					debugInfo("decompression OK, lancement de l'installation");
					// The installer folder is the zip name without its extension; for example,
					// pkg.zip gives absolutePath + "pkg/".
					String rep = Computer.absolutePath + filename.substring(0, filename.lastIndexOf(".")) + "/";
					// The started command waits 2 seconds before running installation.cmd, while
					// this process exits immediately afterwards.
					Runtime.getRuntime().exec(
							"cmd /c start \"Biostim Install\" cmd /c \"timeout /t 2 /nobreak >nul && installation.cmd\"",
							null, new File(rep)); // lancer le .cmd d'install

					System.exit(0);
				}

				debugInfo("decompression OK");
				System.exit(0);

			} catch (Exception e) {
				Platform.runLater(() -> {
					statusDownload.setFill(Color.RED);
					labelDownload.setText(translate("Erreur"));
				});
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Writes every file entry to the path given by Computer.newBiostimFile, creating parent
	 * folders as needed. Zip entry names are decoded as code page 850.
	 */
	private void unzip(String zipFile) throws Exception {
		byte[] buffer = new byte[0x4000];
		ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(zipFile).toPath()),
				Charset.forName("CP850"));
		ZipEntry ze = zis.getNextEntry();
		while (ze != null) {
			int pos = ze.getName().indexOf("BiostimData");
			if (!ze.isDirectory() &&
					(!Computer.isMac() || pos != -1)) { // unzip Biostim seulement
				// pos + 12 skips BiostimData (11 characters) and the separator after it. Example:
				// App/BiostimData/res/a.txt has pos 4, and substring(16) gives res/a.txt.
				String dest = Computer.isMac() ? ze.getName().substring(pos + 12) : ze.getName();
				// A name that leaves the destination folder aborts the whole unzip with an
				// IOException before that file is created.
				if (!isRelativeInside(dest)) {
					zis.close();
					throw new IOException("Invalid zip entry : " + ze.getName());
				}
				File newFile = Computer.newBiostimFile(dest);
				newFile.getParentFile().mkdirs();
				System.out.println("file unzip : " + newFile.getAbsoluteFile());
				Platform.runLater(() -> labelDownload.setText("unzip : " + newFile.getAbsoluteFile()));
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			ze = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
	}

	/**
	 * Normalizes the path and accepts it only if it is relative, has no root, does not start with
	 * .. and is not empty. Example: a/../../x normalizes to ../x and is rejected, while a/./b
	 * becomes a/b and is accepted.
	 */
	private static boolean isRelativeInside(String name) {
		Path p = Paths.get(name).normalize();
		return !p.isAbsolute() && p.getRoot() == null && !p.startsWith("..") && !p.toString().isEmpty();
	}

	/**
	 * Appends the device detection and connection rows, refreshing the view after each group so
	 * the user sees progress. It then shows help for the first problem found by getDiagString.
	 * Unlike the test steps, it neither advances etape nor shows the next button. Typing next in
	 * the command field does both.
	 */
	private void testConnexion() {
		valide += "<br><br>";
		int hardkey = Security.getHardKey();
		if (Computer.isWindows()) {
			// On Windows, a hard key of 0 means the device was not detected.
			boolean detection = hardkey != 0;
			valide += String.format("%20s : %s %s<br>", translate("Biostim_detecte"), isOK(detection),
					detection ? " (" + Security.getBiostimPort() + " / " + Main.getConfig().version_biostim + ")" : "");
			updateWebContent(false);
		}

		valide += String.format("%20s : %s<br>", translate("Connexion"), isOK(UsbBiostim.isConnexionBioStim()));
		updateWebContent(false);

		if (Main.getConfig().versionProtocole > 0) {
			valide += String.format("%20s : ", translate("Poire"));
			if (UsbBiostim.isConnexionBioStim()) {
				// Poire state 0 shows OK, 1 shows the poire_debranchee message, and any other
				// value shows arret_urgence.
				switch (UsbBiostim.getEtatPoire()) {
				case 0:
					valide += "<font color=\"green\">OK</font><br>";
					break;
				case 1:
					valide += "<font color=\"red\">*** " + translate("poire_debranchee") + " ***</font><br>";
					break;
				default:
					valide += "<font color=\"red\">*** " + translate("arret_urgence") + " ***</font><br>";
				}
			} else
				valide += "---<br>";
			updateWebContent(false);
		}

		valide += String.format("%20s : %s<br>", translate("Biostim_active"), isOK2(Main.getConfig().isActivated));
		valide += String.format("%20s : %s (os %s)<br>", translate("BT_active"), isOK2(Main.getConfig().optionBluetooth),
				SondeBT.isOsCompatible() ? "OK" : "KO : " + System.getProperty("os.name"));
		updateWebContent(false);
		// Protocol version 0 shows the hard key, activation and Bluetooth keys. Later protocols
		// show the serial number and device code only while connected. %06d zero-pads, for example
		// 42 becomes 000042.
		if (Main.getConfig().versionProtocole != 0) {
			if (UsbBiostim.isConnexionBioStim()) {
				valide += String.format("<br>%20s : %06d", translate("serial"), Main.getConfig().numero_serie);
				valide += String.format("<br>%20s : %06d", translate("codeBiostim"), Main.getConfig().idBiostim);
			}
		} else {
			valide += String.format("<br>%20s : %06d", translate("codeBiostim"), hardkey);
			valide += String.format("<br>%20s : %06d", "activation", Main.getConfig().activationKey);
			valide += String.format("<br>%20s : %06d", "BT", Main.getConfig().btKey);
		}

		String port = UsbBiostim.serialPort != null && UsbBiostim.serialPort.isOpened()
				? UsbBiostim.serialPort.getPortName()
				: "---";
		valide += String.format("<br>%20s : %s<br>", "port", port);
		if (!port.equals("---"))
			valide += String.format("%20s : %s<br>", translate("connecte_depuis"),
					Utils.stringOfTime((int) ((System.currentTimeMillis() - UsbBiostim.openDate) / 1000L)));

		String diagString = getDiagString();

		Platform.runLater(() -> {
			if (UsbBiostim.isConnexionBioStim())
				updateWebContent(false);
			if (diagString != null) {
				FxUtils.setVisibility(webDroite, true);
				webDroite.getEngine().loadContent(
						"<h1>" + translate("help") + "</h1>" + "<font color=\"red\"><b>" + diagString + "</b></font>");
			}
		});
	}

	/**
	 * Builds the same status rows as the first two steps as a single snapshot. It adds the demo,
	 * lock and checksum warnings, wraps everything in a preformatted block under a heading, and
	 * puts the help block first when getDiagString reports a problem.
	 */
	public static String getState() {
		String stateString = String.format("%20s : %s (%s)<br>", translate("version"), "2025.2j", 20250210);

		int hardkey = Security.getHardKey();
		if (Computer.isWindows()) {
			boolean detection = hardkey != 0;
			stateString += String.format("%20s : %s %s<br>", translate("Biostim_detecte"), isOK(detection),
					detection ? " (" + Security.getBiostimPort() + " / " + Main.getConfig().version_biostim + ")" : "");
		}

		stateString += String.format("%20s : %s<br>", translate("Connexion"), isOK(UsbBiostim.isConnexionBioStim()));

		if (Main.getConfig().versionProtocole > 0) {
			stateString += String.format("%20s : ", translate("Poire"));
			if (UsbBiostim.isConnexionBioStim()) {
				switch (UsbBiostim.getEtatPoire()) {
				case 0:
					stateString += "<font color=\"green\">OK</font><br>";
					break;
				case 1:
					stateString += "<font color=\"red\">*** " + translate("poire_debranchee") + " ***</font><br>";
					break;
				default:
					stateString += "<font color=\"red\">*** " + translate("arret_urgence") + " ***</font><br>";
				}
			} else
				stateString += "---<br>";
		}

		stateString += String.format("%20s : %s<br>", translate("Biostim_active"),
				isOK2(Main.getConfig().isActivated));
		stateString += String.format("%20s : %s (os %s)<br>", translate("BT_active"),
				isOK2(Main.getConfig().optionBluetooth), SondeBT.isOsCompatible()?"OK":"KO : "+System.getProperty("os.name"));

		if (Main.getConfig().versionProtocole != 0) {
			if (UsbBiostim.isConnexionBioStim()) {
				stateString += String.format("<br>%20s : %06d", translate("serial"), Main.getConfig().numero_serie);
				stateString += String.format("<br>%20s : %06d", translate("codeBiostim"), Main.getConfig().idBiostim);
			}
		} else {
			stateString += String.format("<br>%20s : %06d", translate("codeBiostim"), hardkey);
			stateString += String.format("<br>%20s : %06d", "activation", Main.getConfig().activationKey);
			stateString += String.format("<br>%20s : %06d", "BT", Main.getConfig().btKey);
		}

		String port = UsbBiostim.serialPort != null && UsbBiostim.serialPort.isOpened()
				? UsbBiostim.serialPort.getPortName()
				: "---";
		stateString += String.format("<br>%20s : %s<br>", "port", port);
		if (!port.equals("---"))
			stateString += String.format("%20s : %s<br>", translate("connecte_depuis"),
					Utils.stringOfTime((int) ((System.currentTimeMillis() - UsbBiostim.openDate) / 1000L)));

		if (Main.getConfig().modeDemo) {
			stateString += "<br>            !! Demo mode !!";
		}
		if (Main.getConfig().isVerrouilleTotal()) { // verrouillage total
			stateString += "<br>          " + translate("verrouille");
		} else if (Main.getConfig().isVerrouillePartiel())
			stateString += "<br>        "+ translate("verrouille_partiel");

		if (Security.verifCheckSum == 1)
			stateString += "<br>           !! CheckSum ??? !!";
		else if (Security.verifCheckSum == 2)
			stateString += "<br>           !! <font color=\"red\">CheckSum KO</font> !!";

		stateString = "<h1>" + translate("informations") + "</h1>" + "<pre>" + stateString + "<br></pre>";

		String diagString = getDiagString();
		if (diagString != null) {
			stateString = "<h1>" + translate("help") + "</h1>" + "<font color=\"red\"><b>" + diagString
					+ "</b></font>" + stateString;
		}
		return stateString;
	}

	/**
	 * Returns the help message for the first problem found, or null when none applies. The order
	 * is: no hard key on Windows, then no connection, then a poire state other than 0. Example: no
	 * connection while the serial port has been open for 12 seconds gives connexion_bloque. If the
	 * port was opened only 5 seconds ago, the result is allumer_biostim.
	 */
	public static String getDiagString() {
		String diagString = null;
		if (Computer.isWindows() && Security.getHardKey() == 0)
			diagString = translate("brancher_biostim");
		else if (!UsbBiostim.isConnexionBioStim()) {
			if (UsbBiostim.serialPort != null && UsbBiostim.serialPort.isOpened()
					&& (System.currentTimeMillis() - UsbBiostim.openDate) > 10000)
				diagString = translate("connexion_bloque");
			else
				diagString = translate("allumer_biostim");
		} else if (UsbBiostim.getEtatPoire() != 0)
			diagString = translate("probleme_poire");
		return diagString;
	}

	/**
	 * With no cables connected, ramps each channel. A channel passes when the current reached
	 * stays below 8 mA. Stimulation is stopped even when a measurement throws, and the red-black
	 * connection video is started for the next step.
	 */
	private void testElectrodeDecollee() {
		valide += "<p><b>" + translate("test_circuit_ouvert") + "</b><br>";
		consigne = translate("test_en_cours", "A");
		updateWebContent(true);
		try {
			electrodeDecolleeA = testStim(0);
			valide += String.format("<br>%20s : %s", "A",
					isOK(electrodeDecolleeA < 8, String.format("%d mA", electrodeDecolleeA)));
			if (Main.getConfig().nbVoiesStim() == 2) {
				consigne = translate("test_en_cours", "B");
				updateWebContent(true);
				electrodeDecolleeB = testStim(1);
				valide += String.format("<br>%20s : %s", "B",
						isOK(electrodeDecolleeB < 8, String.format("%d mA", electrodeDecolleeB)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stopStim();
		etape++;
		consigne = clicNext("connecter_rouge_noir", "A");
		startFilm("/res/images/rougenoir.mp4");
		updateWebContent(false);
		showNext(true);
	}

	/**
	 * With the red-black cable connected, the ramp must reach the full 10 mA for the channel to
	 * pass. The stable reading is stored for the cloud report. On failure, both retry and next are
	 * offered, and the retry text runs straight into the next instruction.
	 */
	private void testCourtCircuitRougeNoir(int voie) {
		consigne = translate("test_en_cours", voie == 0 ? "A" : "B");
		if (firstRougeNoir) {
			firstRougeNoir = false;
			valide += "<p><b>" + translate("test_rouge_noir") + "</b><br>";
		}
		updateWebContent(true);
		Platform.runLater(() -> FxUtils.setVisibility(graphique, false));

		int niv = testStim(voie);
		if (voie == 0)
			stimMaxA = niv;
		else
			stimMaxB = niv;
		valide += String.format("<br>%20s : %s", voie == 0 ? "A" : "B", isOK(niv == 10, String.format("%d mA", niv)));

		int val = getValStab(voie);
		if (voie == 0)
			bfbCcRNA = val;
		else
			bfbCcRNB = val;

		if (niv != 10) {
			consigne = clicRetry("err_cordon");
			showRetry(true);
		} else
			consigne = "";
		// After channel A on a two-channel device, the next step is channel B. Otherwise, it is
		// the yellow-black test on channel A.
		if (voie == 0 && Main.getConfig().nbVoiesStim() == 2) {
			consigne += clicNext("connecter_rouge_noir", "B");
			startFilm("/res/images/aversb.mp4");
		} else {
			consigne += clicNext("connecter_jaune_noir", "A");
			startFilm("/res/images/jaunenoir.mp4");
		}
		showNext(true);
		updateWebContent(false);
		etape += Main.getConfig().nbVoiesStim() == 2 ? 1 : 2;
	}

	/**
	 * With the yellow-black cable connected, ramps the channel, plots the live signal and takes a
	 * stable reading. A channel passes when the absolute reading is above 1000 µV. A ramp above 8
	 * mA is reported first, as a red-black wiring error.
	 */
	private void testCourtCircuitJauneNoir(int voie) {
		consigne = translate("test_en_cours", voie == 0 ? "A" : "B");
		if (firstJauneNoir) {
			firstJauneNoir = false;
			valide += "<p><b>" + translate("test_jaune_noir") + "</b><br>";
		}
		updateWebContent(true);
		Platform.runLater(() -> FxUtils.setVisibility(graphique, false));

		int niv = testStim(voie);

		afficheBFB(voie);

		int val = getValStab(voie);
		// The signed value is stored, so an unstable reading (negative) later fails the final
		// diagnosis.
		if (voie == 0)
			bfbCcJNA = val;
		else
			bfbCcJNB = val;
		val = Math.abs(val);

		valide += String.format("<br>%20s : %s", voie == 0 ? "A" : "B",
				isOK(val > 1000, String.format("%d \u00b5V", val)));

		if (niv > 8) {
			consigne = clicRetry("err_rouge_noir");
			showRetry(true);
		} else if (val < 1000) {
			consigne = clicRetry("err_cordon");
			showRetry(true);
		} else {
			// Hiding the chart also ends the sampling loop started by afficheBFB, which runs only
			// while the chart is visible.
			Platform.runLater(() -> FxUtils.setVisibility(graphique, false));
			consigne = "";
		}
		if (voie == 0 && Main.getConfig().nbVoiesStim() == 2) {
			consigne += clicNext("connecter_jaune_noir", "B");
			startFilm("/res/images/aversb.mp4");
			showNext(true);
		} else {
			// On the last channel, a run with no error sends the results and shows the diagnosis
			// at once. If there was an error, next must be pressed to reach step 7.
			testFini = 1; // fin du test
			if (consigne.isEmpty()) { // tout OK, pas besoin de next
				sendCloud();
				afficheDiagFinal();
			} else {
				showNext(true);
				consigne += clicNext("fin_diag");
			}
		}
		updateWebContent(false);
		etape += Main.getConfig().nbVoiesStim() == 2 ? 1 : 2;
	}

	/**
	 * Chooses the final message from the stored measurements. Any open-circuit value above 8 mA
	 * means maintenance. Otherwise, any ramp below 10 mA or yellow-black reading below 1000 means
	 * a cable problem; otherwise all is OK. Example: stimMaxA 9 with everything else passing gives
	 * pb_cordon.
	 */
	private void afficheDiagFinal() {
		Platform.runLater(() -> {
			consigne = "";
			updateWebContent(true);

			FxUtils.setVisibility(graphique, false);
			FxUtils.setVisibility(webDroite, true);
			String diagString = null;
			if (electrodeDecolleeA > 8 || electrodeDecolleeB > 8) {
				diagString = translate("prevoir_maintenance");
			} else if (stimMaxA < 10 || stimMaxB < 10 || bfbCcJNA < 1000 || bfbCcJNB < 1000) {
				diagString = translate("pb_cordon");
			}
			if (diagString == null)
				diagString = "<h1><font color=\"green\">" + translate("tout_ok") + "</font></h1>";
			else
				diagString = "<h1>" + translate("help") + "</h1>" + "<font color=\"red\"><b>" + diagString
						+ "</b></font>";
			webDroite.getEngine().loadContent(diagString);
		});
	}

	/**
	 * Posts the date, time, serial number and every measurement as query parameters on a
	 * background thread, only when testFini is 1. A network failure is logged, not retried.
	 */
	private void sendCloud() {
		if (testFini == 1) { // envoi des résultats de l'autotest vers le cloud
			new Thread(() -> {
				Date now = new Date();
				String url = String.format(
						"https://www.autotest-cloud.example/biostim/send_autotest.php?date=%s&heure=%s&num_serie=%d&soft=%d&secua=%d&secub=%d&stima=%d&bfbrna=%d&stimb=%d&bfbrnb=%d&bfbjna=%d&bfbjnb=%d",
						Utils.cloudDateFormat.format(now), Utils.cloudTimeFormat.format(now),
						Main.getConfig().numero_serie, 20250210, electrodeDecolleeA,
						electrodeDecolleeB, stimMaxA, bfbCcRNA, stimMaxB, bfbCcRNB, bfbCcJNA, bfbCcJNB);
				try {
					String res = Utils.getHttp(url);
					System.out.format("autotest sent to cloud : %s\n%s\n", url, res);
				} catch (Exception e) {
					debugInfo("Erreur cloud save : %s", e.toString());
				}
			}).start();
		}
		// Set even when nothing was sent, so a later call from exitAction does nothing.
		testFini = 2; // ne pas renvoyer
	}

	/**
	 * Raises the amplitude in steps of 0.5 mA every 100 ms, up to 20 steps (10 mA), stopping early
	 * once a safety flag is set. It then returns the step count halved by integer division.
	 * Example: a trip at step 15 returns 7, and a full ramp returns 10. Errors are ignored, and
	 * stimulation is always stopped.
	 */
	private int testStim(int voie) {
		int niv = 0;
		try {
			startStim();
			while (niv < 20 && !secuA && !secuB) {
				niv++;
				UsbBiostim.amplitudeVoie(voie, (double) niv / 2);
				sleep(100);
			}
			UsbBiostim.amplitudeVoie(voie, 0);
		} catch (Exception e) {
		}
		stopStim();
		return niv / 2;
	}

	/**
	 * Starts the generator with fixed parameters and waits 1 second. The safety flags are cleared
	 * only after that wait, so a trip raised during startup does not end the ramp.
	 */
	private void startStim() {
		stimEnCours = true;
		// lancement de la stimulation
		UsbBiostim.initStimInnervee(2, 50, 0, 0, 0, 50, 0, 0, 0, 0, 50, 350, 50, 350, 0, 0, 0, 0, 0, 0, 0, 0, 0, false,
				false);
		sleep(1000);
		secuA = false;
		secuB = false;
	}

	/**
	 * The deactivate command is sent only while a stimulation is marked running, so repeated calls
	 * send it once.
	 */
	private void stopStim() {
		if (stimEnCours)
			UsbBiostim.activateGenerateur(2, false);
		stimEnCours = false;
	}

	/**
	 * Replaces the chart data with a new series and starts a thread that adds a point every 100 ms
	 * until the chart is hidden or etape is -1. Only the last 200 points (20 seconds) are kept.
	 * The X axis shows a 20-second window: at 35 s the bounds are 15 to 35, and before 20 s they
	 * are 0 to 20.
	 */
	private void afficheBFB(int voie) {
		XYChart.Series<Number, Number> series = new XYChart.Series<>();
		Platform.runLater(() -> {
			graphique.getData().clear();
			graphique.getData().add(series);
			FxUtils.setVisibility(graphique, true);
			new Thread(() -> {
				double start = System.currentTimeMillis() / 1000d;
				while (graphique.isVisible() && etape != -1) {
					Platform.runLater(() -> {
						double now = System.currentTimeMillis() / 1000d;
						series.getData().add(new XYChart.Data<>(now - start, getVal(voie)));
						if (series.getData().size() > 200) {
							series.getData().remove(0);
						}
						double debutAff = Math.max(0, now - start - 20);
						((NumberAxis) graphique.getXAxis()).setLowerBound(debutAff);
						((NumberAxis) graphique.getXAxis()).setUpperBound(debutAff + 20);
					});
					sleep(100);
				}
			}).start();
		});
	}

	/**
	 * After a 2-second settling wait, samples up to 100 times at 100 ms intervals. A sample within
	 * 10 or within 10% of the reference counts as stable; any other sample becomes the new
	 * reference. good is never reset, so 20 stable samples in total end the loop. Example: the
	 * first reading 1500 becomes the reference, and later readings from 1480 to 1520 count toward
	 * the 20. If all 100 samples are used, the reference is returned negated.
	 */
	private int getValStab(int voie) {
		sleep(2000);
		double val = 0;
		int i = 0, good = 0;
		for (; i < 100 && good < 20; i++) { // attente que la valeur soit stable
			double newVal = getVal(voie);
			double diff = Math.abs(val - newVal);
			if (diff < 10 || diff < 0.1 * val) { // stable si val = ±10 ou ±10% de la valeur precedente depuis 20 boucles
				good++;
			} else {
				val = newVal;
			}
			sleep(100);
		}
		return (int) (i >= 100 ? -val : val);
	}

	/**
	 * Maps channel 0 to voie_A and any other value to voie_B.
	 */
	private double getVal(int voie) {
		return Biostim.getVoie(voie == 0 ? Biostim.voie_A : Biostim.voie_B);
	}

	/**
	 * Appends the translated click-next prompt to the translated message.
	 */
	private static String clicNext(String key, Object... args) {
		return translate(key, args) + ",\n" + translate("clic_next");
	}

	/**
	 * Ends with the translated else word and a comma, so a clicNext text appended after it reads
	 * as the alternative to retrying.
	 */
	private static String clicRetry(String key, Object... args) {
		return translate(key, args) + ",\n" + translate("clic_retry") + "\n\n" + translate("else") + ", ";
	}

	/**
	 * Red KO marker for a failed check, green OK otherwise.
	 */
	private static String isOK(boolean b) {
		if (b)
			return "<font color=\"green\">OK</font>";
		return "<font color=\"red\">*** KO ***</font>";
	}

	/**
	 * Three levels: green below good, orange below bad, red otherwise. Example: good 5, bad 10,
	 * val 7 gives orange.
	 */
	private static String isOK(double val, double good, double bad, String str) {
		if (val < good)
			return "<font color=\"green\">" + str + "</font>";
		if (val < bad)
			return "<font color=\"orange\">* " + str + " *</font>";
		return "<font color=\"red\">*** " + str + " ***</font>";
	}

	private static String isOK(boolean b, String s) {
		if (b)
			return "<font color=\"green\">" + s + "</font>";
		return "<font color=\"red\">*** " + s + " ***</font>";
	}

	/**
	 * A false option shows the translated no word instead of a red KO.
	 */
	private static String isOK2(boolean b) {
		if (b)
			return "<font color=\"green\">OK</font>";
		return translate("non");
	}

	/**
	 * Option 2 shows OK, 1 shows Demo, and any other value shows the translated no word.
	 */
	private static String isOK2(int option) {
		if (option == 2)
			return "<font color=\"green\">OK</font>";
		if (option == 1)
			return "Demo";
		return translate("non");
	}

	/**
	 * Shows the video area, sizes it to the right-hand region minus 10 pixels and loops the
	 * classpath video indefinitely. The player is attached and started only after a 200 ms pause.
	 */
	private void startFilm(String film) {
		mediaDroite.setVisible(true);
		Platform.runLater(() -> {
			mediaDroite.setFitWidth(regionDroite.getWidth() - 10);
			Media media = new Media(getClass().getResource(film).toExternalForm());
			MediaPlayer mediaPlayer = new MediaPlayer(media);
			mediaPlayer.setOnError(() -> debugInfo("Erreur MediaPlayer : " + mediaPlayer.getError()));
			mediaPlayer.setCycleCount(MediaPlayer.INDEFINITE);
			PauseTransition delay = new PauseTransition(Duration.millis(200));
			delay.setOnFinished(e -> {
				mediaDroite.setMediaPlayer(mediaPlayer);
				mediaPlayer.play();
			});
			delay.play();
		});
	}

	/**
	 * Acts only while the video area is visible. The player is stopped and disposed so its media
	 * is released before a new one is created. Errors are printed, not thrown.
	 */
	private void stopFilm() {
		try {
			if (mediaDroite.isVisible()) {
				mediaDroite.setVisible(false);
				MediaPlayer mp = mediaDroite.getMediaPlayer();
				if (mp != null) {
					mp.stop();
					mp.dispose();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text next advances etape by one and asks the user to disconnect the cables. Any other
	 * text goes to DebugView.sendCommande.
	 */
	@FXML
	private void sendCommande() {
		String msg = commande.getText();
		if (msg.equals("next")) {
			etape++;
			consigne = clicNext("debrancher_cables");
			FxUtils.setVisibility(next, true);
			updateWebContent(false);
		} else
			DebugView.sendCommande(msg, this);
	}

	/**
	 * Stops stimulation and video, and sets etape to -1 so the graph sampling thread ends. It
	 * sends the results if the test finished but they have not been sent yet.
	 */
	@Override
	public void exitAction() {
		stopStim();
		stopFilm();
		etape = -1;
		sendCloud();
	}
}

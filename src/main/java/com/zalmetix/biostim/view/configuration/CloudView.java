/*
 * Backs the cloud screen of the settings and holds static helpers that talk to a remote web
 * service over HTTP GET. A version check, run at each setMain, stores the reply in jsonVersion,
 * shows whether a newer build exists and replays any new remote command on the connected device.
 * download then fetches the archive named by that reply's url, and install checks it, unpacks it
 * into the program folder and exits the process. The static telechargement, lengthDownload and
 * telechargementEnCours fields carry download progress across threads and across openings of this
 * view. Separate static senders post session and assessment results and free-form log lines.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

public class CloudView extends Controller {

    @FXML
    private Label updateTitle;
    @FXML
    private Label features;
    @FXML
    private Hyperlink featuresUrl;
    @FXML
    private VBox update;
    @FXML
    private Button buttonDownload;
    @FXML
    private Circle statusDownload;
    @FXML
    private Label labelDownload;
    @FXML
    private Button buttonInstall;
    @FXML
    private Label labelInstall;

    @FXML
    private Button formations;
    @FXML
    private HBox liensResauxSociaux;

    @FXML
    private TextField email;


    @FXML
    private WebView stat;
    @FXML
    private Label error;

    /**
     * Last parsed reply from the server; checkLatestVersion fills it and download and install read
     * its url key, and checkVerrouillage also replaces it with its own reply.
     */
    private static JSONObject jsonVersion;

    /**
     * Byte count received so far, shown in kilobytes by the progress loop in download; download
     * resets it to 0 at each new start, and -1 is only its value before any download.
     */
    public static int telechargement = -1;
    /**
     * Total size in bytes shown after the slash in the progress label; while it is 0 or less the
     * total part is left out.
     */
    public static int lengthDownload;
    private static int telechargementEnCours = 0; // 0 : jamais lancé, 1 : en cours, 2 : fait


    /**
     * Starts the version check on its own thread on every opening of the view, then loads the
     * statistics page unless one distributor value hides it, restores the saved e-mail, and shows
     * the training button only for the French language suffix.
     */
    @Override
    public void setMain()
    {
        new Thread(CloudView::checkLatestVersion).start();

        // The same distributor test also hides the social links below, so both parts stay hidden
        // together for that distributor.
        if (Main.getConfig().distributeur.equals("menfis")) {
            FxUtils.setVisibility(stat, false);
        } else {
            new Thread(this::getStat).start();
        }

        email.setText(Main.getConfig().compteMail);
        if (TransientConfig.langueSuffixe.equals("_fr")) {
            FxUtils.setVisibility(formations, true);
        }




        // Runs after the e-mail is set so the visible state of the links does not depend on the
        // earlier branches.
        FxUtils.setVisibility(liensResauxSociaux, !Main.getConfig().distributeur.equals("menfis"));
    }

    /**
     * Copies the e-mail field back into the in-memory config when leaving the view; getStat reads
     * that value the next time the view opens.
     */
    @Override
    public void exitAction() {
        Main.getConfig().compteMail = email.getText();
    }


    /**
     * Builds the whole query string on the caller's thread, so it reflects the running program's
     * state at the moment of the call, then sends it on a new thread so the caller never waits for
     * the network. Any failure while building, such as a null current program, is printed and
     * nothing is sent.
     */
    public static void sendSeanceCloud (Seance seance) {
        try {
            Programme prog = Main.progEnCours.currentProgram;
            Date now = new Date();
            Patient patient = Main.getCurrentPatient();
            // Without a current patient the patient id is sent as an empty string and the motif as
            // -2, which sets these apart from the -1 that nonNull sends for a missing measure.
            String idPatient = patient == null ? "" : Main.getCurrentPatient().id;
            int motif = patient == null ? -2 : patient.motif;
            // The elapsed duration is the programmed duration minus the time still remaining, and
            // 16 is added to the type when the probe connection state is 3 and the balance action
            // is non-zero. Numbers reach the query unencoded; the patient id is inserted as it is.
            String url = String.format(
                    "https://www.vendor-cloud.example/biostim/send_seance.php?date=%s&time=%s&num_serie=%d&soft=%d&prog=%d"
                            + "&parentprog=%d&duree=%d&patient=%s&motif=%d&voie1=%d&voie2=%d&type=%d&freq=%d&largeur=%d&pourc_travail=%d"
                            + "&max=%d&min=%d&base=%d&affmin=%d&affmax=%d"
                            + "&max2=%d&min2=%d&base2=%d&affmin2=%d&affmax2=%d"
                            + "&pourcentage=%d&points=%d"
                            + "&stimamplitude=%d&stimamplitudeb=%d"
                            + "&animation=%d&fpsBFB=%d"
                            + "&contraction_moy=%d&repos_moy=%d&deficit=%d&deficit_pourmille=%d&contractions_completes=%d"
                    , Utils.cloudDateFormat.format(now), Utils.cloudTimeFormat.format(now),
                    Main.getConfig().numero_serie, 12499,
                    prog.getId(), prog.getParentId(), prog.getDuree() - Main.progEnCours.getProgDureeRestante(),
                    idPatient, motif, prog.getVoieBFB1(), prog.getVoieBFB2(),
                    prog.getType() + ((SondeBT.connectionBiomoov == 3 && Main.getConfig().actionBalanceBFB != 0) ? 16 : 0),
                    prog.getStimFreq(), prog.getStimLarg(), prog.getPourcentTravail(),
                    nonNull(seance.getMax()), nonNull(seance.getMin()),
                    (int) Main.progEnCours.getBase(prog.getVoieBFB1()), (int) Main.progEnCours.getAffMin(prog.getVoieBFB1()),
                    (int) Main.progEnCours.getAffMax(prog.getVoieBFB1()),
                    nonNull(seance.getMax2()), Main.progEnCours.getMinPower2(),
                    (int) Main.progEnCours.getBase(prog.getVoieBFB2()), (int) Main.progEnCours.getAffMin(prog.getVoieBFB2()),
                    (int) Main.progEnCours.getAffMax(prog.getVoieBFB2()),
                    nonNull(seance.getPourcentage()), nonNull(seance.getPoints()),
                    seance.getStimAmplitude(), seance.getStimAmplitudeB(),
                    (int) Main.progEnCours.typeAnimation, Main.progEnCours.fpsBFB,
                    nonNullDixieme(seance.contractionMoyenne), nonNullDixieme(seance.reposMoyen),
                    nonNullDixieme(seance.deficitContraction), seance.deficitContractionPourMille,
                    seance.nbContractionsCompletes);
            // The reply is only written to the console; a network error is logged and never
            // reaches the caller.
            new Thread(() -> {
                try {
                    String res = Utils.getHttp(url);
                    System.out.format("cloud save : %s\n%s\n", url, res);
                } catch (Exception e) {
                    Utils.debugInfo("Erreur cloud save : %s", e.toString());
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as sendSeanceCloud for an assessment: the query is built on the caller's
     * thread, sent from a new thread, and errors are only logged.
     */
    public static void sendBilanCloud (Bilan bilan) {
        try {
            Programme prog = Main.progEnCours.currentProgram;
            Date now = new Date();
            Patient patient = Main.getCurrentPatient();
            String idPatient = patient == null ? "" : Main.getCurrentPatient().id;
            int motif = patient == null ? -2 : patient.motif;
            // The prog parameter sends the parent id, not the program id. Decimal measures go
            // through nonNullDixieme, so a hold time of 4.56 is sent as 45.
            String url = String.format(
                    "https://www.vendor-cloud.example/biostim/send_bilan.php?date=%s&heure=%s&num_serie=%d&soft=%d&prog=%d"
                            + "&patient=%s&motif=%d&voie1=%d&voie2=%d"
                            + "&pression_anale=%d&reflexe_anal=%d&vol_reflexe_anal=%d&volume_rectal=%d"
                            + "&max=%d&nb_rapides=%d&maintien=%d"
                            + "&reflexe=%d&verrouillage=%d"
                            + "&vitesse_contract=%d&vitesse_relax=%d",
                    Utils.cloudDateFormat.format(now), Utils.cloudTimeFormat.format(now),
                    Main.getConfig().numero_serie, 12499, prog.getParentId(),
                    idPatient, motif, prog.getVoieBFB1(), prog.getVoieBFB2(),
                    nonNull(bilan.pressionAnale), bilan.reflexeAnal, bilan.volReflexeAnal, nonNull(bilan.volumeRectal),
                    (int) bilan.levelMax, nonNull(bilan.nbRapides), nonNullDixieme(bilan.maintien),
                    bilan.reflexe, bilan.verrouillage, nonNullDixieme(bilan.vitesseContraction), nonNullDixieme(bilan.vitesseRelachement));
            new Thread(() -> {
                try {
                    String res = Utils.getHttp(url);
                    System.out.format("cloud save : %s\n%s\n", url, res);
                } catch (Exception e) {
                    Utils.debugInfo("Erreur cloud save : %s", e.toString());
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // retourne -1 si l'objet est null, sinon retourne sa valeur entière
    private static int nonNull (Integer i) {
        // The unboxing on return only happens after the null test, so a null never throws here.
        if (i == null) return -1;
        return i;
    }

    /**
     * Truncates toward zero, so 3.7 is sent as 3 and null as -1.
     */
    private static int nonNull (Double d) {
        if (d == null) return -1;
        return (int) (double) d;
    }

    /**
     * Sends tenths as an integer: 1.25 becomes 12.5, truncated to 12; null still gives -1.
     */
    private static int nonNullDixieme (Double d) {
        if (d == null) return -1;
        return (int) (d * 10);
    }




    /**
     * Sends a description of the install and the machine, stores the JSON reply, replays any new
     * remote command, then updates the view on the FX thread. The state stored by setEtatCloud is
     * 1 for a newer build, 0 for up to date and 2 when the request or parsing fails.
     */
    public static void checkLatestVersion()
    {
        // appel au static pour savoir si le controller est bien celui de CloudView. Si oui, permettra de mettre à jour l'UI
        CloudView cv = Main.currentController instanceof CloudView ? (CloudView) Main.currentController : null;
        try {
            // Builds a compact config code from the options. For example, option10 on, 2 pressure
            // channels, activated and Bluetooth option 2 give "1.2pbt".
            String type = Main.getConfig().option10() ? "1." : "2.";
            type += Main.getConfig().nbVoiesPression();
            if (Main.getConfig().isActivated) type += "p";
            if (Main.getConfig().optionBluetooth == 2) type += "bt";
            if (Main.getConfig().optionBluetooth == 1) type += "B";
            if (Main.getConfig().isVerrouilleTotal()) type += "V";
            if (Main.getConfig().isVerrouillePartiel()) type += "v";
            if (Version.isSAV()) type += "S";
            // A service build with a serial of 98000000 or more reports serial 0.
            int num_serie = (Version.isSAV() && (Main.getConfig().numero_serie >= 98000000)) ? 0 : Main.getConfig().numero_serie;
            String mail = (Security.verifCheckSum == 2) ? "force" : Main.getConfig().compteMail;
            String vbs = Main.getConfig().isVbs ? (Computer.isMac() ? "app " : "vbs ") : "";
            // Only spaces are escaped, by replacing them with %20 after formatting, so the OS and
            // Java fields, which contain spaces, still form a valid URL.
            String url = String.format("https://www.vendor-cloud.example/biostim/latest.php" +
                            "?num_serie=%d&type=%s&soft=%d"
                            + "&OS=%s / %s %s / %d proc %d Mo"
                            + "&java=%s%s %s bits" +
                            "&FW=%s&code=%d&mail=%s&lang=%s",
                    num_serie, type, 12499,
                    System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"),
                    Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().maxMemory() / 1024 / 1024,
                    vbs, System.getProperty("java.version"), System.getProperty("sun.arch.data.model"),
                    Main.getConfig().version_biostim, Main.getConfig().idBiostim, mail,
                    TransientConfig.langueSuffixe.substring(1)
                    ).replaceAll(" ", "%20");
            String res = Utils.getHttp(url);
            jsonVersion = new JSONObject(res);
            try {
                // Remote commands run only while the USB device is connected, and only when the
                // action differs from the last one run. "A:B" sends "A" then "B" through
                // DebugView.sendCommande.
                if (UsbBiostim.isConnexionBioStim()) {
                    String action = jsonVersion.getString("action");
                    if (action != null && !action.isEmpty() && !action.equals(Main.getConfig().lastRemoteAction)) {
                        String[] decoupe = action.split(":");
                        for(String commande : decoupe)
                            DebugView.sendCommande(commande, null);
                        // The action is stored and the config saved right after sending, so a
                        // later check that returns the same action does nothing.
                        Main.getConfig().lastRemoteAction = action;

                        // sécurité pour ne pas actionner plusieurs fois (si étonnement plantage)
                        Main.getConfig().saveConfig();
                    }
                }
            } catch (Exception e) {
                // A missing action key or a failed command is only printed; the version result
                // below is still handled.
                e.printStackTrace();
            }

            // Read on the worker thread, so a reply with no num key throws here and sets state 2
            // before any UI change.
            int num = jsonVersion.getInt("num");
            Platform.runLater(() -> {
                // Any num above the constant sent as soft counts as a newer build; an equal or
                // lower num takes the up-to-date branch.
                if (num > 12499) {
                    if (cv != null) {
                        cv.updateTitle.setText(String.format(TransientConfig.translate("updateVersion"), jsonVersion.getString("versionName")));

                        // The features list is optional: without it the label keeps its previous
                        // text.
                        try {
                            String nouveautes = TransientConfig.translate("nouveautes");
                            JSONArray array = jsonVersion.getJSONArray("features");
                            for (int i = 0; i < array.length(); i++)
                                nouveautes += "\n- " + array.getString(i);
                            cv.features.setText(nouveautes);
                        } catch (Exception e1) {
                        }

                        // The link is shown only when the reply has a featuresUrl key; otherwise
                        // it stays as it was.
                        try {
                            String urlF = jsonVersion.getString("featuresUrl");
                            cv.featuresUrl.setVisible(true);
                            cv.featuresUrl.setManaged(true);
                            cv.featuresUrl.setOnAction((event) -> Main.main.getHostServices().showDocument(urlF));
                            cv.featuresUrl.setText(TransientConfig.translate("enSavoirPlus"));
                        } catch (Exception e1) {
                        }


                        cv.update.setVisible(true);
                        cv.update.setManaged(true);
                        String urlfile = jsonVersion.getString("url");
                        String filename = urlfile.substring(urlfile.lastIndexOf('/') + 1);
                        // The install button is enabled again only if the archive is on disk and a
                        // download finished earlier in this process, since telechargementEnCours
                        // starts at 0 at each launch.
                        if (Computer.newBiostimFile(filename).exists() && telechargementEnCours == 2) {
                            cv.statusDownload.setFill(Color.GREEN);
                            cv.buttonInstall.setDisable(false);
                        }
                    }
                    // Called inside the runLater, so states 0 and 1 are stored on the FX thread
                    // while state 2 is stored on the worker thread.
                    Main.getConfig().setEtatCloud(1);
                    Utils.debugInfo("Une version plus recente est disponible : " + num);
                } else {
                    if (cv != null) {
                        cv.updateTitle.setText(TransientConfig.translate("versionAJour"));
                        try {
                            cv.featuresUrl.setVisible(true);
                            cv.featuresUrl.setManaged(true);
                            cv.featuresUrl.setOnAction((event) -> Main.main.getHostServices().showDocument(Version.getUrlDocVersion()));
                            cv.featuresUrl.setText(TransientConfig.translate("nouveautesEnDetail"));
                        } catch (Exception e1) {
                        }
                    }
                    Main.getConfig().setEtatCloud(0);
                    Utils.debugInfo("le logiciel est a jour : %d <= %d", num, 12499);
                }
            });
        } catch (Exception e) {
            Main.getConfig().setEtatCloud(2);
            Utils.debugInfo("pas de connexion cloud : " + e);
        }
    }

    // envoie un "log" direct dans le JDD sans perturber l'exécution ; gérer la fréquence d'appel soi-même !
    public static void sendJdd(String msg, Object... args)
    {
		// Service builds and serial 777 send nothing. Only spaces are escaped in the message, and
		// the call blocks the calling thread until the server answers or fails.
		if (Version.isSAV() || Main.getConfig().numero_serie == 777) return;
        msg = String.format(msg, args);
        try {
            String url = String.format("https://www.vendor-cloud.example/biostim/send_jdd.php?num_serie=%d&soft=%d&msg=%s",
                    Main.getConfig().numero_serie, 12499, msg).replaceAll(" ", "%20");
            String res = Utils.getHttp(url);
            Utils.debugInfo("Envoi dans le JDD : %s%nRetour : %s", msg, res);
        } catch (Exception e) {
            Utils.debugLine("%s", e);
        }
    }


    // retourne false si le panel n'est pas bloqué par l'éditeur (pas d'erreur on suppose que le panel est OK)
    // si panel bloqué : retourne true
    // si on part en exception (panel inconnu par exemple / problème d'accès internet), renvoie true par sécurité
    public static boolean checkVerrouillage()
    {
        // A reply without a verrou key throws JSONException, which lands in the catch and also
        // yields true.
        try {
            String url = String.format("https://www.vendor-cloud.example/biostim/verrou.php?num_serie=%s",
                    Main.getConfig().numero_serie);
            String res = Utils.getHttp(url);
            jsonVersion = new JSONObject(res);
            return jsonVersion.getInt("verrou") != 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Runs on a background thread started from setMain. The request uses the saved e-mail,
     * URL-encoded, rather than the one in the text field.
     */
    private void getStat()
    {
        try {
            String url = String.format("https://www.vendor-cloud.example/biostim/stat_htm.php?num_serie=%d&lang=%s&mail=%s&distrib=%s",
                    Main.getConfig().numero_serie, TransientConfig.langueSuffixe.substring(1), Utils.urlEncode(Main.getConfig().compteMail),
                    Main.getConfig().distributeur);
            // comme la requête est assez longue, fait cet appel dans le thread puis lance l'affichage du webEngine sur le Thread de l'interface (obligatoire sous FX)
            String res = Utils.getHttp(url);
            // The listener is added after createWebEngine, so it fires on the load that follows;
            // only the SUCCEEDED state rewires the links.
            Platform.runLater(() -> {
                WebEngine engine = FxUtils.createWebEngine(stat, res);
                engine.getLoadWorker().stateProperty().addListener(
                        (observable, oldState, newState) -> {
                            if (newState == Worker.State.SUCCEEDED) {
                                Document doc = engine.getDocument();
                                NodeList lista = doc.getElementsByTagName("a");
                                for (int i = 0; i < lista.getLength(); i++) {
                                    Node node = lista.item(i);
                                    String href = node.getAttributes().getNamedItem("href").getNodeValue();
                                    if (href.startsWith("ttp")) { // ignore les href "", et laisse "https" inchangé
                                        // les liens "ttp..." sont ouverts dans le navigateur du système
                                        ((EventTarget) node).addEventListener("click", (ev) -> {
                                            try {
                                                Desktop.getDesktop().browse(new URL("h" + href).toURI());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }, false);
                                    }
                                }
                            }
                        }
                );
            });
        } catch (Exception e) {
            // On any failure the web view is swapped for the error label on the FX thread.
            Platform.runLater(() -> {
                FxUtils.setVisibility(error, true);
                FxUtils.setVisibility(stat, false);
            });
            Utils.debugInfo("impossible de récupérer les stat : " + e);
        }
    }



    /**
     * Starts at most one download at a time, using the url from the last version reply, and
     * restarts the progress monitor on every click or reopening. The worker sets
     * telechargementEnCours to 2 on success or back to 0 on failure.
     */
    @FXML
    private void download() {
        // A click during an ongoing download skips the start block and only adds another monitor
        // thread.
        boolean newStart = (telechargementEnCours != 1);
        if (newStart) {
            telechargement = 0;
            telechargementEnCours = 1;
            buttonDownload.setDisable(true);
            buttonInstall.setDisable(true);
            // Both buttons stay disabled for the whole download; the monitor below enables install
            // only on success.
            new Thread(() -> {
                try {
                    String url = jsonVersion.getString("url");
                    String filename = url.substring(url.lastIndexOf('/') + 1);
                    Utils.debugInfo("telechargement de " + filename);
                    Autotest.saveHttp(url, filename);
                    Utils.debugInfo("fin de telechargement");
                    telechargementEnCours = 2;
                } catch (Exception e) {
                    telechargementEnCours = 0;
                    Utils.debugLine("telechargement ko : %s", e);
                }
            }).start();
        }
        // le thread suivant est recommencé à chaque fois (même si téléchargement déjà en cours si une autre fenêtre est rentrée, puis la configuration rouverte ...)
        new Thread(() -> {
            // The loop ends when the download leaves state 1 or when this controller stops being
            // the current one. Each pass refreshes the colour and the byte label about every 500
            // ms.
            while (telechargementEnCours == 1 && Main.currentController == this) {
                Platform.runLater(() -> statusDownload.setFill(Color.ORANGE));
                try {
                    Thread.sleep(500);
                    String total = lengthDownload > 0 ? String.format(" / %,d ko", lengthDownload / 1024) : "";
                    Platform.runLater(() -> labelDownload.setText(String.format("%,d ko%s", telechargement / 1024, total)));
                } catch (Exception e) {
                }
            }
            // Red is set both after a failure and when the user left the view while the download
            // was still running.
            if (telechargementEnCours == 2) {
                Platform.runLater(() -> {
                    statusDownload.setFill(Color.GREEN);
                    buttonInstall.setDisable(false);
                });
            } else
                Platform.runLater(() -> statusDownload.setFill(Color.RED));
        }).start();

    }

    /**
     * Checks the downloaded archive, unpacks it with the platform-specific routine and then exits
     * the process; any error leaves the app running and shows the translated error text.
     */
    @FXML
    private void install()
    {
        buttonInstall.setDisable(true);
        labelInstall.setText("Install starting");
        new Thread(() -> {
            try {
                String url = jsonVersion.getString("url");
                String filename = url.substring(url.lastIndexOf('/') + 1);
                Utils.debugInfo("installation de " + filename);
                // vérification que le zip document est bien une archive, et qu'il n'y a pas de problème potentiel au moment de la décompression
                ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(filename).toPath()), Charset.forName("CP850"));
                while ((zis.getNextEntry()) != null) {
                }
                zis.closeEntry();
                zis.close();
                Utils.debugInfo("Fichier zip conforme");
                // On a Mac, unzipMac also starts update.sh before the exit below.
                if (Computer.isMac())
                    unzipMac(filename);
                else
                    unzip(filename);
                Utils.debugInfo("decompression OK"); // si exception, le message d'erreur est affiché, et le message de succès n'apparaîtra pas
                // The process exits right after unpacking, on all platforms, and does not wait for
                // the script that unzipMac started.
                System.exit(0);
            } catch (Exception e) {
                Platform.runLater(() -> labelInstall.setText(TransientConfig.translate("Erreur")));
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Writes each file entry whose name contains the data folder marker into the program folder,
     * after checking that its target stays inside that folder. Directory entries and entries
     * without the marker are skipped.
     */
    private void unzip (String zipFile) throws Exception {
        byte[] buffer = new byte[16384];
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(zipFile).toPath()), Charset.forName("CP850"));
        //get the zip file content
        ZipEntry ze = zis.getNextEntry();
        while (ze != null) {
            // The 12 added below skips the 11-character marker and the separator after it: for
            // "pkg/" + marker + "/lib/a.jar", pos is 4 and substring(16) gives "lib/a.jar".
            int pos = ze.getName().indexOf("BiostimData"); // tous les fichiers copiés dans le zip commencent par ce préfixe
            if (!ze.isDirectory() && pos != -1) {
                File newFile = Computer.newBiostimFile(ze.getName().substring(pos +12));
                // Runs before mkdirs and before the write, so a bad entry aborts the install with
                // nothing created for it.
                checkInsideBiostimFolder(newFile, ze.getName());
                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                newFile.getParentFile().mkdirs();
                System.out.println("file unzip : " + newFile.getAbsoluteFile());
                Platform.runLater(() -> labelInstall.setText("unzip : " + newFile.getAbsoluteFile()));
                try {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    // Reads until the end of the current entry, because zis.read returns -1 at
                    // each entry boundary.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                    // When the running jar lives elsewhere than the extracted copy, that copy is
                    // also written over the running jar's path. The path test only applies when
                    // the running code source's path contains the jar name.
                    if (ze.getName().contains("biostim.jar")) {
                        String moi = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                        String newJar = newFile.toURI().getPath();
                        if (moi.contains("biostim.jar")) {
                            if (!moi.equals(newJar)) {
                                Utils.debugInfo("install au mauvais endroit : on tente d'écraser (%s => %s)", newFile.toPath(), new File(moi).toPath());
                                Files.copy(newFile.toPath(), new File(moi).toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } else
                                Utils.debugInfo("Ancienne install OK (%s)", moi);
                        }
                    }
                } catch (Exception e) {
                    // A write error on a file under the jre folder is logged and skipped; any
                    // other write error is rethrown and stops the install, leaving files already
                    // written in place.
                    Utils.debugLine("impossible de remplacer %s", ze.getName());
                    if (ze.getName().contains("BiostimData/jre"))
                        ; // continue si la jre est impossible à remplacer
                    else
                        throw e;
                }
            }
            ze = zis.getNextEntry();
        }

        zis.closeEntry();
        zis.close();
    }

    // vérifie que le fichier extrait reste dans le dossier du logiciel
    private static void checkInsideBiostimFolder(File file, String entryName) throws IOException {
        // Both paths are made absolute and normalized, so a name with ".." segments is compared by
        // where it really lands. An entry that resolves to the base folder itself is refused as
        // well.
        Path base = Computer.newBiostimFile("").toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base))
            throw new IOException("Entree zip invalide : " + entryName);
    }

    /**
     * Gère la mise à jour mac : copie tous les fichiers puis lance update.sh
     */
    private void unzipMac (String zipFile) throws Exception {
        // Same walk and checks as unzip, except that entries inside the app bundle are written to
        // the second bundle name, and there is no jar copy step.
        byte[] buffer = new byte[16384];
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(zipFile).toPath()), Charset.forName("CP850"));
        //get the zip file content
        ZipEntry ze = zis.getNextEntry();
        while (ze != null) {
            int pos = ze.getName().indexOf("BiostimData"); // tous les fichiers copiés dans le zip commencent par ce préfixe
            if (!ze.isDirectory() && pos != -1) {
                // The bundle name is replaced after the marker is cut off, so
                // "Biostim.app/Contents/x" is written as "Biostim2.app/Contents/x".
                String newName = ze.getName().substring(pos +12).replace("Biostim.app", "Biostim2.app");
                File newFile = Computer.newBiostimFile(newName);
                checkInsideBiostimFolder(newFile, ze.getName());
                //create all non exists folders
                //else you will hit FileNotFoundException for compressed folder
                newFile.getParentFile().mkdirs();
                System.out.println("unzip mac : " + newFile.getAbsoluteFile());
                Platform.runLater(() -> labelInstall.setText("unzip : " + newFile.getAbsoluteFile()));
                try {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                } catch (Exception e) {
                    Utils.debugLine("impossible de remplacer %s", ze.getName());
                    if (ze.getName().contains("BiostimData/jre"))
                        ; // continue si la jre est impossible à remplacer
                    else
                        throw e;
                }
            }
            ze = zis.getNextEntry();
        }

        zis.closeEntry();
        zis.close();

        // Starts the script and returns without waiting for it or reading its output.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", Computer.absolutePath + "update.sh");
        pb.start();
    }


    /**
     * Opens the doc folder of the install with the desktop's default handler; errors are only
     * logged.
     */
    public void getNotice() {
        try {
            Desktop.getDesktop().open(new File(Computer.absolutePath + "doc"));
        } catch (Exception e) {
            Utils.debugLine("%s", e.toString());
        }
    }

    /**
     * The target URL comes from the user data of the button that fired the event, so this handler
     * only works for Button sources that carry a string there.
     */
    public void openLink(ActionEvent actionEvent) {
        try {
            String link = (String) ((Button)actionEvent.getSource()).getUserData();
            Desktop.getDesktop().browse(new URI(link));
        } catch (Exception e) {
            Utils.debugLine("%s", e.toString());
        }
    }

}

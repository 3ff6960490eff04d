/*
 * Sends support emails with a zipped snapshot of the software state, and interprets typed debug
 * commands for the configuration pages. sendDebugMail and the "mailauto" command both build an
 * HTML body that ends with getenv's report, then call sendMail on a background thread. sendMail
 * keeps the static lastMail timestamp, so any send less than a minute after the previous one is
 * refused. sendCommande normalises the command, dispatches on its prefix to change Config fields,
 * drive the USB devices or load a web page into the caller's web engine. Branches that do not
 * return early end by toasting and reloading the autotest view.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.BioPod;
import com.zalmetix.biostim.comm.UsbBiopod;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.main.MenuController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Only static members are declared, so callers use them through the class name.
 */
public abstract class DebugView extends Controller {
    public static void sendDebugMail(ComboBox<String> contactMotif, String mail, TextField nom, TextField adresse, TextArea contactInput, String stateString) {
        // The subject carries the serial number and a fixed numeric build code.
        String titre = String.format("Message de debug Biostim %d (%d)", Main.getConfig().numero_serie, 20250210);
        // Each "\n", whether it comes from %n, from the typed message or from the environment
        // report, becomes "<br>" plus a newline, so the HTML part keeps the line breaks.
        String body = String.format("Message de %s%nemail : %s%nadresse : %s%nBiostim %s (%s)    https://vendor.example/biostim/seances.php?code=%s%n%n" +
                        "Sujet : %s%n%n%s%n%n%s%n%n" +
                        "%s",
                nom.getText(), mail, adresse.getText(), Main.getConfig().numero_serie, "2025.2j", Main.getConfig().numero_serie,
                contactMotif.getSelectionModel().getSelectedItem(), contactInput.getText(),
                stateString, getenv())
                .replaceAll("\n", "<br>\n");
        // The SMTP exchange can wait up to the timeouts set in sendMail, so it runs off the JavaFX
        // thread, and the result code is reported from that thread.
        new Thread(() -> {
            int res = sendMail(titre, body, mail, "support@vendor.example", stateString);
            alertEnvoieMail(res);
        }).start();
    }

    /**
     * Maps sendMail's result codes: 0 shows a toast on the FX thread, 1 reports that mails are too
     * close together, and any other value reports a failed send.
     */
    public static void alertEnvoieMail(int nb) {
        if (nb == 0) {
            Platform.runLater(() -> Utils.makeToast(TransientConfig.translate("msgEnvoye")));
        } else if (nb == 1) {
            Utils.popupAlert(TransientConfig.translate("tropDeMail"));
        } else {
            Utils.popupAlert(TransientConfig.translate("msgNonEnvoye"));
        }
    }

    /**
     * Starts at 0, so the first send always passes the one-minute check. It is shared by user
     * mails and automatic mails.
     */
    static long lastMail = 0;
    /**
     * envoyer un mail avec le message en HTML et le stateString en zip
     * @return 0 : OK, 1 : message trop rapproché, 2 : erreur d'envoi
     */
    public static int sendMail(String titre, String body, String mailReply, String mailTo, String stateString) {
        long now = System.currentTimeMillis();
        // Example: a send at t=100000 ms followed by one at t=130000 ms gives 30000 < 60000, so
        // the second returns 1 without contacting the server.
        if (now - lastMail < 60000) {
            return 1;
        }
        // Stored before sending, so a send that later fails still blocks another attempt for a
        // minute.
        lastMail = now;
        // Automatic mails, whose titles begin with "Mail auto" as in sendCommande, are sent
        // without the "Sending..." toast.
        if (!titre.startsWith("Mail auto")) {
            Platform.runLater(() -> Utils.makeToast("Sending..."));
        }
        try {
            String from = "sender@vendor.example";
            // Get system properties
            Properties properties = System.getProperties();
            // Setup mail server
            properties.setProperty("mail.smtp.host", "ssl0.ovh.net");
            // These settings go into the JVM-wide system properties object, so they stay set after
            // the call. Port 587 with STARTTLS upgrades a plain connection to TLS.
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.port", "587");
            properties.put("mail.smtp.starttls.enable", "true");
            // Timeouts are in milliseconds (10 s connect, 15 s read, 10 s write) and bound how
            // long the background thread can hang.
            properties.put("mail.smtp.connectiontimeout", "10000");
            properties.put("mail.smtp.timeout", "15000");
            properties.put("mail.smtp.writetimeout", "10000");

            // Get the Session object and pass username and password

            Authenticator auth = new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(from, "SMTP_PASSWORD");
                }
            };

            // A new session is built on each call from the properties and the authenticator, which
            // supplies the credentials when the server asks for them.
            Session session = Session.getInstance(properties, auth);
            // Create a default MimeMessage object.
            MimeMessage message = new MimeMessage(session);
            // Set From: header field of the header.
            message.setFrom(new InternetAddress(from));
            // Set Reply-To: header field of the header
            if (mailReply != null) {
                // sendDebugMail passes the user's address here, so a reply from support reaches
                // the user rather than the sending account.
                InternetAddress[] replyto = {new InternetAddress(mailReply)};
                message.setReplyTo(replyto);
            }
            // Set To: header field of the header.
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(mailTo));
            // Set Subject: header field
            message.setSubject(titre);
            // The first part is always the HTML body. A zip attachment is added as the second part
            // only when stateString is not null.
            Multipart multipart = new MimeMultipart();
            // Create part for the message
            BodyPart messageBodyPart = new MimeBodyPart();
            // A UTF-8 charset is declared so that accented French text in the body keeps its
            // characters.
            messageBodyPart.setContent(body, "text/html; charset=utf-8");
            // add the part to the multipart message
            multipart.addBodyPart(messageBodyPart);

            if (stateString != null) {
                // ajouter l'état du logiciel en zip
                String filename = "debug.zip";
                // The archive is written to "debug.zip" in the working directory, replacing any
                // earlier one, and is read back from that path when attached.
                FileOutputStream fos = new FileOutputStream(filename);
                ZipOutputStream zos = new ZipOutputStream(fos);
                // The state text becomes an entry named state.html. The following calls add the
                // configuration, kine, custom-programme and favourite files by their paths.
                Utils.addToZipFile("state.html", stateString, zos);
                Utils.addToZipFile(Config.configJson, zos);
                Utils.addToZipFile(Main.getConfig().getKineJson(), zos);
                Utils.addToZipFile(Main.getConfig().getProgCustom(), zos);
                Utils.addToZipFile(Main.getConfig().getProgFav(), zos);
                // ajouter les fichiers du répertoire de sauvegarde
                File rep = new File(Main.getConfig().getSauvegarde_auto());
                try {
                    // File.list returns null when the directory is missing or unreadable.
                    // requireNonNull turns that into an exception caught below, so the mail still
                    // goes without these files.
                    for (String file : Objects.requireNonNull(rep.list())) {
                        // Only files whose names begin with "debug" are taken from the backup
                        // directory.
                        if (file.startsWith("debug")) {
                            Utils.addToZipFile(Main.getConfig().getSauvegarde_auto() + "/" + file, zos);
                        }
                    }
                } catch (Exception e) {
                    Utils.debugLine("impossible d'ajouter les fichiers du rep de sauvegarde : " + e);
                }
                // ajouter les fichiers hs_err_pid
                rep = new File(".");
                try {
                    // Files named hs_err_pid* are JVM fatal-error logs, which the JVM writes by
                    // default to the working directory.
                    for (String file : Objects.requireNonNull(rep.list())) {
                        if (file.startsWith("hs_err_pid")) {
                            Utils.addToZipFile(file, zos);
                        }
                    }
                } catch (Exception e) {
                    Utils.debugLine("impossible fichier hs_err_pid : " + e);
                }

                // The zip stream must be closed first so that the archive's central directory is
                // written before the file is attached.
                zos.close();
                fos.close();

                messageBodyPart = new MimeBodyPart();
                // The attachment data is read from the file when the message is sent, not copied
                // now.
                DataSource source = new FileDataSource(filename);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(filename);
                multipart.addBodyPart(messageBodyPart);
            }
            // put everything together
            message.setContent(multipart);
            // Send message
            Transport.send(message);
            // 0 is returned only after Transport.send completes. Any exception, from zipping or
            // from transport, prints its stack trace and gives 2.
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }


    /**
     * The raw command is logged before normalising. Lowercasing and removing spaces make "Style =
     * 2" match as "style=2". Values after "=" are therefore lowercase too.
     */
    public static void sendCommande(String msg, Autotest controller) {
        Utils.debugInfo("Commande debug : " + msg);
        msg = msg.toLowerCase().replaceAll(" ", "");
        // Parameter codes are applied only while no Biostim board is connected. Otherwise they are
        // ignored, but the closing toast and reload still happen.
        if (msg.startsWith("1.0") || msg.startsWith("2.0") || msg.startsWith("2.1") || msg.startsWith("2.2")) {
            // commande code de paramétrage
            if (!UsbBiostim.isConnexionBioStim()) {
                // décoder :
                //  - protocole : 1
                //  - memoire : +
                //  - cavalier : 1, 2 ou rien
                Main.getConfig().setVersionProtocole(1);
                // A "+" anywhere in the code selects internal memory. "bt" anywhere sets the
                // Bluetooth option to 1, otherwise to -1.
                Main.getConfig().setMem_interne(msg.contains("+") ? 1 : 0);
                Main.getConfig().setOptionBT(msg.contains("bt") ? 1 : -1);
                // Codes starting with "1" get cavaliers 4. For "2.x" the third character decides:
                // "2.1" gives 1, "2.2" gives 3, "2.0" gives 0. Example: "2.2+bt" gives protocol 1,
                // memory 1, Bluetooth 1 and cavaliers 3.
                if (msg.startsWith("1")) {
                    Main.getConfig().setCavaliers(4);
                } else {
                    int cavaliers = 0;
                    if (msg.charAt(2) == '1') {
                        cavaliers = 1;
                    }
                    if (msg.charAt(2) == '2') {
                        cavaliers = 3;
                    }
                    Main.getConfig().setCavaliers(cavaliers);
                }
                // The CSS and menu width are refreshed because the new configuration changes the
                // interface.
                Main.setCSS();
                Main.menu.updateMenuWidth();
            }
        } else if (msg.equals("console")) {
            try {
                // Shows the whole debug log inside <pre>. A missing or unreadable file only
                // produces a toast.
                controller.webEngine.loadContent(String.format("<html><body><pre>%s</pre></body></html>", new String(Files.readAllBytes(Paths.get(Main.debugFileName)))));
            } catch (Exception ignored) {
                Utils.makeToast("pas de fichier de debug");
            }
            return;
        } else if (msg.equals("getenv")) {
            controller.webEngine.loadContent(String.format("<html><body><pre>%s</pre></body></html>", getenv()));
            return;
        } else if (msg.equals("mailauto")) {
            // The automatic mail goes to support with support as the Reply-To. Its "Mail auto"
            // title suppresses the toast, and its result code, including 1 for rate limiting, is
            // only logged.
            String stateString = Autotest.getState();
            String body = String.format("Biostim %s (%s)    https://vendor.example/biostim/seances.php?code=%s%n%n%n%s%n%n%s",
                    Main.getConfig().numero_serie, "2025.2j", Main.getConfig().numero_serie,
                    stateString, getenv())
                    .replaceAll("\n", "<br>\n");
            new Thread(() -> {
                int res = sendMail("Mail auto Biostim " + Main.getConfig().numero_serie, body, "support@vendor.example", "support@vendor.example", stateString);
                Utils.debugInfo("Mail auto : " + res);
            }).start();
            return;
        } else if (msg.startsWith("style=")) {
            // A non-numeric value throws NumberFormatException out of sendCommande before anything
            // is saved. The same holds for the other Integer.parseInt branches.
            Main.getConfig().style = Integer.parseInt(msg.substring(6));
            Main.getConfig().saveConfig();
            Main.setCSS();
        } else if (msg.startsWith("pass=")) {
            // The password is kept only in TransientConfig and is not saved with the
            // configuration.
            TransientConfig.password = msg.substring(5);
        } else if (msg.startsWith("delaiactivation") || msg.startsWith("delayactivation")) {
            // Both spellings reset the counter to 50 and refresh the home status.
            Main.getConfig().nbAvantBlocage = 50;
            Main.getConfig().saveConfig();
            Main.menu.changeHomeStatus();
        } else if (msg.startsWith("compte=")) {
            Main.getConfig().comptePass = Integer.parseInt(msg.substring(7));
            Main.getConfig().nbAvantBlocage = 50;
            // Only when compteOK accepts the new value is the serial number recorded and the cloud
            // notified, on a separate thread. The configuration is saved in both cases.
            if (Main.getConfig().compteOK()) {
                Main.getConfig().compteSerie = Main.getConfig().numero_serie;
                new Thread(() -> {
                    CloudManager.sendCompte();
                    CloudManager.sendJdd("Activation à dist OK : %s", Main.getConfig().compteMail);
                }).start();
            }
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("out=")) {
            // Only "out=0" disables output to file. Any other value, even "out=", enables it.
            Main.getConfig().outToFile = !msg.equals("out=0");
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("recherche=")) {
            // Only the exact value "recherche=1" enables the research version. Anything else
            // disables it.
            Main.getConfig().versionRecherche = msg.equals("recherche=1");
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("biopodtest")) {
            // Opens the BioPod page directly and returns, skipping the autotest reload.
            Main.menu.toPageBiopodForce();
            return;
        } else if (msg.startsWith("dfumode")) {
            // Sends the BioPod its DFU_MODE command over USB.
            UsbBiopod.sendCommandTrame(BioPod.commandesBiopod.DFU_MODE);
        } else if (msg.startsWith("podmodel=")) {
            // pour définir le modèle de BioPod à envoyer
            BioPod.setModel(msg.substring(9));
        } else if (msg.startsWith("distrib=")) {
            // pour définir le distributeur
            Main.getConfig().setDistributeur(msg.substring(8));
        } else if (msg.startsWith("nosecu=")) {
            Main.getConfig().ignoreSecu = Integer.parseInt(msg.substring(7));
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("timeoutbt=")) {
            Main.getConfig().timeOutBT = Integer.parseInt(msg.substring(10));
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("cavaliers=")) {
            // As with parameter codes, cavaliers, protocol and internal memory are changed only
            // while no Biostim board is connected.
            if (!UsbBiostim.isConnexionBioStim()) {
                Main.getConfig().setCavaliers(Integer.parseInt(msg.substring(10)));
            }
        } else if (msg.startsWith("protocole=")) {
            if (!UsbBiostim.isConnexionBioStim()) {
                Main.getConfig().setVersionProtocole(Integer.parseInt(msg.substring(10)));
            }
        } else if (msg.startsWith("meminterne=")) {
            if (!UsbBiostim.isConnexionBioStim()) {
                Main.getConfig().setMem_interne(Integer.parseInt(msg.substring(11)));
            }
        } else if (msg.startsWith("demo=")) {
            // Any non-zero number enables demo mode.
            Main.getConfig().modeDemo = Integer.parseInt(msg.substring(5)) != 0;
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("mousemove=")) {
            Main.getConfig().mouseMove = Integer.parseInt(msg.substring(10));
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("biopodusb=")) {
            // Only "biopodusb=1" enables the USB BioPod. Any other value disables it.
            Main.getConfig().biopodUsb = msg.equals("biopodusb=1");
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("dureetarage=")) {
            Main.getConfig().dureeTarage = Integer.parseInt(msg.substring(12));
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("dureereglagestim=")) {
            Main.getConfig().dureeReglageStim = Integer.parseInt(msg.substring(17));
            Main.getConfig().saveConfig();
        } else if (msg.startsWith("action=")) {
            // tests PHP
            String pg3;
            // A second "=" after the prefix selects actionset. For example, "action=123" queries
            // getinfo for 123, while "action=123=abc" sends num "123" with action "abc".
            int pos = msg.indexOf('=', 7);
            if (pos == -1) {
                // cas getinfo
                String num = msg.substring(7);
                pg3 = String.format("https://www.vendor.example/biostim/getinfo.php?num_serie=%s", num);
            } else {
                // cas actionset
                String num = msg.substring(7, pos);
                String act = msg.substring(pos + 1);
                pg3 = String.format("https://www.vendor.example/biostim/actionset.php?num_serie=%s&action=%s", num, act);
            }
            // The page is fetched on a background thread. Its text is loaded through
            // Platform.runLater because the WebEngine is used on the FX thread.
            new Thread(() -> {
                try {
                    String res = Utils.getHttp(pg3);
                    Platform.runLater(() -> controller.webEngine.loadContent(res));
                } catch (Exception e) {
                    Utils.debugInfo("Erreur php : %s", e.toString());
                }
            }).start();
            return;
        } else if (msg.startsWith("activms=99")) {
            // générer un code d'activation
            // activms=99XXXXXX
            try {
                // The digits after "activms=99" are parsed and formatted back with "99" and six
                // zero-padded digits. Example: "activms=99001234" gives num 1234 and
                // num_serie=99001234.
                int num = Integer.parseInt(msg.substring(10));
                int act = Security.oneWayFunction(num);
                String pg3 = String.format("https://www.vendor.example/biostim/actionset.php?num_serie=99%06d&action=%s", num, act);
                new Thread(() -> {
                    try {
                        String res = Utils.getHttp(pg3);
                        Platform.runLater(() -> controller.webEngine.loadContent(pg3 + "\n<p/>\n" + res));
                    } catch (Exception e) {
                        Utils.debugInfo("Erreur php : %s", e.toString());
                    }
                }).start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.startsWith("activmsbt=99")) {
            // générer un code d'activation avec l'option bluetooth
            // activmsbt=99XXXXXX
            try {
                int num = Integer.parseInt(msg.substring(12));
                int act = Security.oneWayFunction(num);
                int actbt = Security.oneWayFunction(num + 1357);
                // "%%3A" and "%%3D" print as "%3A" and "%3D", the URL encodings of ':' and '='.
                // The server therefore receives the action "<act>:bt=<actbt>", with the Bluetooth
                // code derived from num + 1357.
                String pg3 = String.format("https://www.vendor.example/biostim/actionset.php?num_serie=99%06d&action=%s%%3Abt%%3D%s", num, act, actbt);
                new Thread(() -> {
                    try {
                        String res = Utils.getHttp(pg3);
                        Platform.runLater(() -> controller.webEngine.loadContent(pg3 + "\n<p/>\n" + res));
                    } catch (Exception e) {
                        Utils.debugInfo("Erreur php : %s", e.toString());
                    }
                }).start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.endsWith(".php")) {
            // The typed page name is used as the path. The language parameter is langueSuffixe
            // without its first character.
            String url = String.format("https://www.vendor.example/biostim/%s?num_serie=%d&soft=%d&lang=%s", msg, Main.getConfig().numero_serie, 20250210, TransientConfig.langueSuffixe.substring(1));
            new Thread(() -> {
                try {
                    String res = Utils.getHttp(url);
                    Platform.runLater(() -> controller.webEngine.loadContent(res));
                } catch (Exception e) {
                    Utils.debugInfo("Erreur php : %s", e.toString());
                }
            }).start();
            return;
        } else {
            // commande de code d'activation
            if (Main.getConfig().versionProtocole == 0) {
                // With protocol 0, a command that matches nothing else is read as an activation
                // key, or as a Bluetooth key when it starts with "bt=". A non-numeric value toasts
                // and returns without a reload.
                String reponse = msg;
                try {
                    if (reponse.startsWith("bt=")) {
                        Main.getConfig().setBtKey(Integer.parseInt(msg.substring(3)));
                    } else {
                        Main.getConfig().setActivationKey(Integer.parseInt(msg));
                    }
                } catch (Exception ignored) {
                    Utils.makeToast("commande incompréhensible : %s", msg);
                    return;
                }
            } else {
                // With a newer protocol the text is treated as a board message. A rejected message
                // returns without a reload.
                boolean ok = sendMessage(msg);
                if (!ok) {
                    return;
                }
            }
        }
        // When controller is null, the confirmation toast and autotest reload are skipped.
        if (controller != null) {
            Utils.makeToast("%s => OK", msg);
            Main.changeCenterView("configuration/autotest.fxml", Main.menu.autotestButton);
        }
    }

    /**
     * Builds the plain-text report added to mails and shown by "getenv". It lists the software and
     * protocol, then either the board id or the activation and Bluetooth keys depending on the
     * protocol, then the JRE, OS, processor, memory, boot time and every environment variable.
     */
    private static String getenv() {
        StringBuilder res = new StringBuilder();

        String bootTime = Computer.getBootTime();
        String proc = Computer.getProcName();
        Runtime runtime = Runtime.getRuntime(); // Informations JVM
        Config config = Main.getConfig();
        // Memory figures are truncated to whole MiB by dividing twice by 1024. For example,
        // 1610612736 bytes gives 1536.
        res.append(String.format("version %s%nprotocole v%d : activation %s (bt %d)%n" +
                "code FTDI %06d (%s)%s%njre %s %s bit (%s)%nos : %s (%s %s)%n" +
                "Proc : %s%n%d proc, mem free %d Mo / total %d Mo / max %d Mo%n" +
                "Boot time : %s%n%n%n", MenuController.logoName, config.versionProtocole, config.isActivated, config.optionBluetooth,
                Security.getHardKey(), Security.getBiostimPort(),
                (config.versionProtocole != 0 ? String.format(" / id Biostim %06d", config.idBiostim) : String.format(" / activation %06d / bt %06d", config.activationKey, config.btKey)),
                System.getProperty("java.version"), System.getProperty("sun.arch.data.model"), System.getProperty("java.vendor"),
                System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"),
                proc, runtime.availableProcessors(), runtime.freeMemory() / 1024 / 1024, runtime.totalMemory() / 1024 / 1024, runtime.maxMemory() / 1024 / 1024, bootTime));
        // lister les variables d'environnement
        Map<String, String> env = System.getenv();
        // Variables are listed one per line in the map's iteration order, which System.getenv does
        // not specify.
        env.forEach((cle, val) -> res.append(String.format("%s = %s%n", cle, val)));

        return res.toString();
    }

    /**
     * Checks a board message such as "0;4000;10": protocol not 0, exactly three fields, a first
     * field of a single digit from 0 to 2, and integer second and third fields.
     */
    private static boolean sendMessage(String msg) {
        // commande de communication avec la carte Biostim
        // ex : 0;4000;10
        String[] decoupe = msg.split(";");
        // "10;4000;10" fails because charAt(1) is '0'. "1;5;" fails because split drops the
        // trailing empty field and leaves two parts.
        if (Main.getConfig().versionProtocole == 0 || decoupe.length != 3 || msg.charAt(0) < '0' || msg.charAt(0) > '2' || msg.charAt(1) != ';' ||
                !Utils.isInteger(decoupe[1]) || !Utils.isInteger(decoupe[2])) {
            Utils.makeToast("commande incompréhensible : %s", msg);
            return false;
        }
        // envoyer &q...
        UsbBiostim.sendMessageAsync("&q" + msg, true);
        // true means only that the format checks passed and the message was handed to UsbBiostim
        // with the "&q" prefix.
        return true;
    }

}

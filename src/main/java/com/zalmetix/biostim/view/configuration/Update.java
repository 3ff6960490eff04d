/*
 * Downloads an update archive whose address comes from Autotest.jsonVersion, shows progress on the
 * autotest screen, then checks and extracts the archive and starts an installer script before
 * exiting. download starts a worker that runs saveHttp and a monitor thread that polls the static
 * counters and, on success, calls install. install reads the whole zip once, calls unzip, then
 * launches the platform script. The static fields carry state between these threads, and autotest
 * must be set before download is called.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import javax.net.ssl.HttpsURLConnection;

public abstract class Update {


    /**
     * Screen whose download button, label and status shape are updated from every stage.
     */
    public static Autotest autotest = null;
    /**
     * Bytes received so far; reset to 0 at each new download.
     */
    public static int telechargement = -1;
    /**
     * Content-Length from the server; when it is zero or negative the label omits the total.
     */
    public static int lengthDownload = 0;
    private static int telechargementEnCours = 0; // 0 : non, 1 : en cours, 2 : OK



    static void download() {
        // A call while state is 1 starts no second transfer, only another monitor thread, so the
        // progress display resumes.
        boolean newStart = telechargementEnCours != 1;
        if (newStart) {
            telechargement = 0;
            telechargementEnCours = 1;
            autotest.buttonDownload.setDisable(true);
            autotest.buttonDownload.setMinWidth(autotest.buttonDownload.getWidth());
            new Thread(() -> {
                try {
                    String url = Autotest.jsonVersion.getString("url");
                    String filename = url.substring(url.lastIndexOf('/')+1);
                    Utils.debugInfo("telechargement de " + filename);
                    saveHttp(url, filename);
                    Utils.debugInfo("fin de telechargement");
                    telechargementEnCours = 2;
                }
                catch (Exception e) {
                    // Back to 0 so the monitor leaves its loop and shows red, and the next call
                    // starts a new download.
                    telechargementEnCours = 0;
                    Utils.debugLine("telechargement ko : %s", e);
                }
            }).start();
        }

        new Thread(() -> {
            // Also stops when the user leaves the autotest screen; then state is still 1 and the
            // else branch is taken.
            while (telechargementEnCours == 1 && Main.currentController == autotest) {
                Platform.runLater(() -> autotest.statusDownload.setFill(Color.ORANGE));
                Utils.sleep(500);
                // With lengthDownload 5,242,880 this gives " / 5,120 ko"; %,d groups digits by
                // locale.
                String total = (lengthDownload > 0) ? String.format(" / %,d ko", lengthDownload / 1024) : "";
                Platform.runLater(() -> autotest.labelDownload.setText(String.format("%,d ko%s", telechargement / 1024, total)));
            }
            if (telechargementEnCours == 2) {
                Platform.runLater(() -> autotest.statusDownload.setFill(Color.GREEN));
                install();
            }
            else {
                Platform.runLater(() -> autotest.statusDownload.setFill(Color.RED));
            }
        }).start();
    }

    public static void saveHttp(String url, String file) throws Exception
    {
        URL obj = new URL(url);
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        // Asks for an uncompressed body so the byte count can be compared with Content-Length.
        con.setRequestProperty("Accept-Encoding", "identity");
        lengthDownload = con.getContentLength();
        try (InputStream is = con.getInputStream();
             OutputStream os = new BufferedOutputStream(new FileOutputStream(Computer.newBiostimFile(file)), 256 * 1024)) {
            byte[] buf  = new byte[256 * 1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
                telechargement += len;
            }
        }
    }

    private static void install() {
        Platform.runLater(() -> autotest.labelDownload.setText("Install starting"));
        new Thread(() -> {
            try {
                String url = Autotest.jsonVersion.getString("url");
                String filename = url.substring(url.lastIndexOf('/')+1);
                Utils.debugInfo("installation de " + filename);

                // Reading every entry once makes a truncated or corrupt archive throw here, before
                // unzip writes any file; CP850 decodes entry names.
                ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(filename).toPath()), Charset.forName("CP850"));
                // parcourt toutes les entrées pour vérifier que l'archive est lisible
                while (zis.getNextEntry() != null);
                zis.closeEntry();
                zis.close();
                Utils.debugInfo("Fichier zip conforme");
                unzip(filename);

                // On macOS update.sh is started and control falls through to the exit below.
                if (Computer.isMac()) {
                    new ProcessBuilder("/bin/bash", Computer.absolutePath + "update.sh").start();
                }
                else {
                    Utils.debugInfo("decompression OK, lancement de l'installation");
                    // Archive name without extension, e.g. "biostim-3.1.zip" gives absolutePath +
                    // "biostim-3.1/", where installation.cmd must have been extracted.
                    String rep = Computer.absolutePath + filename.substring(0, filename.lastIndexOf(".")) + "/";
                    // start opens a separate console titled "Biostim Install" that waits 2 seconds
                    // before running installation.cmd, while this process exits right away.
                    new ProcessBuilder("cmd", "/c", "start", "\"Biostim Install\" cmd /c \"timeout /t 2 /nobreak >nul && installation.cmd\"").directory(new File(rep)).start();
                    System.exit(0);
                }
                Utils.debugInfo("decompression OK");
                System.exit(0);
            }
            catch (Exception e) {
                // Any failure in checking, extracting or launching shows red with the translated
                // label; the application keeps running.
                Platform.runLater(() -> {
                    autotest.statusDownload.setFill(Color.RED);
                    autotest.labelDownload.setText(TransientConfig.translate("Erreur"));
                });
                e.printStackTrace();
            }
        }).start();
    }

    private static void unzip(String zipFile) throws Exception
    {
        byte[] buffer = new byte[16 * 1024];
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(Computer.newBiostimFile(zipFile).toPath()), Charset.forName("CP850"));
        // Canonical form so the containment check below compares resolved paths.
        File baseDir = new File(Computer.absolutePath).getCanonicalFile();
        ZipEntry ze = zis.getNextEntry();

        while (ze != null)
        {
            // On macOS only names containing "BiostimData" are extracted, and the 11 letters plus
            // one separator are stripped: "App/BiostimData/x.txt" becomes "x.txt". Elsewhere the
            // full name is kept.
            int pos = ze.getName().indexOf("BiostimData");

            if (!ze.isDirectory() && (!Computer.isMac() || pos != -1))
            {
                String dest = Computer.isMac() ? ze.getName().substring(pos + 12) : ze.getName();
                File newFile = Computer.newBiostimFile(dest);
                // An entry resolving outside the base directory stops the whole extraction with an
                // exception.
                if (!newFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                    zis.close();
                    throw new IOException("entree hors du repertoire : " + ze.getName());
                }
                newFile.getParentFile().mkdirs();
                System.out.println( "file unzip : "+ newFile.getAbsoluteFile());
                Platform.runLater(() -> autotest.labelDownload.setText("unzip : " + newFile.getAbsoluteFile()));
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                // zis.read returns only the current entry's bytes, so this loop copies exactly one
                // entry.
                while ((len = zis.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            ze = zis.getNextEntry();
        }
        zis.closeEntry();
        zis.close();
    }

}

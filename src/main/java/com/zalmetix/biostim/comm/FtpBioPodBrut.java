/*
 * Records raw BioPod data for one programme into a timestamped text file in the auto-save folder
 * and uploads it over FTP when the recording ends. The static filename and fichier are shared by
 * all calls. init opens a recording, addData appends to it, and close stops the raw streams,
 * closes the file and uploads it. An empty filename means nothing is open.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.zdata.Programme;

import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import sun.net.ftp.FtpClient;

public abstract class FtpBioPodBrut {

    static String filename = "";
    static FileWriter fichier = null;

    public static void init(Programme prog) {
        try {
            // Finishes and uploads any previous recording before a new name is set.
            close();
            filename = "biopod_" + Main.getConfig().numero_serie + "_" + Utils.fileDateFormat.format(new Date()) + ".txt";
            fichier = new FileWriter(Main.getConfig().getSauvegarde_auto() + "/" + filename);

            fichier.write(String.format("Biostim %s / Prog %d : %s%n", Main.getConfig().numero_serie, prog.getId(), prog.getNom()));

            // Only channel A is started, though close stops both channels.
            BioPod.startRawA();

            Utils.debugLine("ouverture fichier %s", filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        if (!filename.isEmpty()) {
            BioPod.stopRawA();
            BioPod.stopRawB();
            if (fichier != null) {
                try {
                    fichier.close();
                    // The name is copied because the static field is cleared below before the
                    // upload thread runs. If closing throws, the upload is skipped.
                    String name = filename;
                    new Thread(() -> FtpBioPodBrut.ftpUpload(name)).start();
                } catch (Exception ignored) {
                }
            }
        }
        filename = "";
        fichier = null;
    }

    /**
     * Writes are dropped silently when no file is open or writing fails.
     */
    public static void addData(String data) {
        try {
            if (fichier != null) {
                fichier.write(data);
            }
        } catch (Exception ignored) {
        }
    }

    public static void ftpUpload(String filename) {
        try (FtpClient ftp = FtpClient.create("ftp.upload.example")) {
            ftp.login("FTP_USER", "FTP_PASSWORD".toCharArray());
            ftp.setBinaryType();

            // on envoi les fichiers
            try (InputStream is = Files.newInputStream(Paths.get(Main.getConfig().getSauvegarde_auto() + "/" + filename))) {
                ftp.putFile("/test_biopod/" + filename, is);
                Utils.debugInfo("fichier %s envoyé", filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.debugLine("ftp KO");
        }
    }
}

/*
 * Static helpers for the desktop: OS detection and hardware queries run as external commands, a
 * keep-awake pointer nudge, sound playback, image loading with a fallback, and path conversion
 * around absolutePath. Sounds are cached as one MediaPlayer per path string, and paths that fail
 * are remembered so they are not retried. startPlayer keeps a single current player, and the
 * playing flag tracks it for playSongIfNotIntro. absolutePath is joined directly in front of names
 * in getListFormulaires and makeAbsolute, so it must be set, ending with a separator, before those
 * methods or the file helpers are used.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

public abstract class Computer {

        public static final String pngProfilDir = "appData/profils/";
        /**
         * One MediaPlayer per path, reused on replay; sonInconnus lists paths whose Media or
         * MediaPlayer could not be created.
         */
        private static final Map<String, MediaPlayer> songMap = new HashMap<>();
        private static final ArrayList<String> sonInconnus = new ArrayList<>();
        public static String absolutePath;
        public static MediaPlayer player;
        /**
         * Set true when a player starts and false by that player's end-of-media callback.
         */
        private static boolean playing = false;

        public static ObservableList<String> getListFormulaires() {
            // The folder name ends with the language suffix. mkdirs creates the folder when it is
            // absent, so list() normally returns an array; thumbs.db is skipped whatever its case.
            final File repertoireBilan_modele = new File(absolutePath+"appData/bilan" + TransientConfig.langueSuffixe);
            repertoireBilan_modele.mkdirs();
            final ObservableList<String> modelesFormulaire = FXCollections.observableArrayList();
            final String[] files = repertoireBilan_modele.list();
            assert files != null;
            for (final String s : files) {
                if (!s.equalsIgnoreCase("thumbs.db")) {
                    modelesFormulaire.add(s);
                }
            }
            return modelesFormulaire;
        }

        public static boolean isMac() {
            return System.getProperty("os.name").toLowerCase().contains("mac os x");
        }

        public static boolean isWindows() {
            return System.getProperty("os.name").toLowerCase().contains("win");
        }

        /**
         * On other systems gives "???". readProcessOutput handles its own exceptions, so a failed
         * command gives empty or partial text rather than "???".
         */
        public static String getBootTime() {

            try {
                if (isWindows()) {
                    final String cmd = "powershell.exe -Command \"[Management.ManagementDateTimeConverter]::ToDateTime((Get-WmiObject -Class Win32_OperatingSystem).LastBootUpTime)\"";
                    return readProcessOutput(cmd);

                } else if (isMac()) {
                    final String cmd = "sysctl -n kern.boottime";
                    return readProcessOutput(cmd);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return "???";
        }

        public static String getProcName() {
            if (isWindows()) {
                final String cmd = "powershell.exe -Command \"(Get-WmiObject -Class Win32_Processor).Name\"";
                return readProcessOutput(cmd);
            } else if (isMac()) {
                final String cmd = "sysctl -n machdep.cpu.brand_string";
                return readProcessOutput(cmd);
            }
            return "???";
        }

        /**
         * Reads only standard output, line by line until the stream ends, and trims the result so
         * the last newline is dropped; on an exception it prints the trace and returns what it has
         * read so far.
         */
        public static String readProcessOutput(final String commande) {
            final StringBuilder output = new StringBuilder();
            try {
                final Process process = Runtime.getRuntime().exec(commande);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return output.toString().trim();
        }

        public static void keepAwake() {
            // Runs only when mouseMove is positive. It moves the pointer to the position it
            // already has, so nothing moves on screen; exceptions such as a headless environment
            // are printed.
            if (Main.getConfig().mouseMove > 0) {
                try {
                    final Robot hal = new Robot();
                    final Point pObj = MouseInfo.getPointerInfo().getLocation();
                    hal.mouseMove(pObj.x, pObj.y);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Stops the current player before replacing it, so only one sound plays at a time; a null
         * argument just stops the current one and clears the field.
         */
        private static void startPlayer(final MediaPlayer player) {

            if (Computer.player != null) {
                Computer.player.stop();
            }
            Computer.player = player;
            if (player != null) {
                player.setOnEndOfMedia(() -> playing = false);
                playing = true;
                player.play();

            }
        }

        public static void playSong(final String link) {
            if (link == null) {
                return;
            }

            try {
                // A path that failed before returns without trying again. A cached player that is
                // already current is stopped and played again by startPlayer.
                MediaPlayer player = songMap.get(link);
                if (player == null) {
                    if (sonInconnus.contains(link)) {
                        return;
                    }
                    final File file = new File(link);
                    final Media pick = new Media(file.toURI().toASCIIString());
                    player = new MediaPlayer(pick);
                    songMap.put(link, player);
                }
                startPlayer(player);

            } catch (final Exception e) {
                // The failed path is recorded so later playSong and loadSong calls return early.
                Utils.debugInfo("son inconnu : " + link);
                sonInconnus.add(link);
            }
        }

        /**
         * While the intro's player is current and still playing, the request is dropped, not
         * queued; otherwise the link plays normally.
         */
        public static void playSongIfNotIntro(final String link, final String intro) {
            final MediaPlayer playerIntro = songMap.get(intro);
            if ((player != null) && (player == playerIntro) && playing) {
                return;
            }
            playSong(link);
        }

        /**
         * Builds and caches the player in the same way as playSong but does not start it; cached
         * or failed paths return at once.
         */
        public static void loadSong(final String link) {
            if (link == null) {
                return;
            }

            try {
                MediaPlayer player = songMap.get(link);
                if (player != null) {
                    return;	// déjà chargée
                }

                if (sonInconnus.contains(link)) {
                    return;
                }

                final File file = new File(link);
                final Media pick = new Media(file.toURI().toASCIIString());
                player = new MediaPlayer(pick);
                songMap.put(link, player);

            } catch (final Exception e) {
                Utils.debugInfo("impossible de précharger le son : " + link);
                sonInconnus.add(link);
            }
        }

        public static Image getImage(final String img, final String defaultImage, final boolean custom ) {
            try {
                final String imgUrl;
                if (custom) {
                    // Custom images are files resolved by newBiostimFile; the others are resources
                    // under /res/img/.
                    imgUrl = newBiostimFile(img).toURI().toASCIIString();
                } else {
                    imgUrl = "/res/img/" + img;
                }
                final Image res = new Image(imgUrl);
                // JavaFX reports a failed load with a height of 0, so an image 5 pixels high or
                // smaller is treated as a failure and the default is used.
                if (res.getHeight() > 5) {
                    return res;
                }
            } catch (final Exception e) {
            }
            if (img != null) {
                System.out.format("pb avec l'image : %s (%s)%n", img, (custom?"custom":"static"));
            }
            // The default always comes from /res/img/; without one the result is null.
            if (defaultImage != null) {
                return new Image("/res/img/"+defaultImage);
            } else {
                return null;
            }
        }

        public static String tryRelative(String filename) {
            try {
                // Example: absolutePath "/app/" and "sons/a.mp3" resolve to "/app/sons/a.mp3",
                // which gives "./sons/a.mp3". Paths outside absolutePath stay absolute, and an
                // exception returns the input unchanged.
                filename = newBiostimFile(filename).getAbsolutePath();
                if (!filename.startsWith(absolutePath))
                    return filename;
                return "./" + filename.substring(absolutePath.length());
            } catch (final Exception e) {
                return filename;
            }
        }

        public static String makeAbsolute(String filename) {
            // Reverses tryRelative: "./sons/a.mp3" (or ".\sons/a.mp3") becomes absolutePath +
            // "sons/a.mp3"; any other name is returned unchanged.
            if (!filename.startsWith("./") && !filename.startsWith(".\\")) return filename;
            return absolutePath + filename.substring(2);
        }

        public static File newBiostimFile(final String filename) {
            File f = new File(filename);
            // Relative names resolve under absolutePath, not the working directory.
            if (f.isAbsolute()) return f;
            return new File(absolutePath, filename);
        }
}

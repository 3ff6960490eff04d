/*
 * Keeps session-only state that is never saved: per-channel calibration bounds for the current
 * patient, the active language bundle with its translation helpers, and the list of available
 * languages read from a resource. setTarage stores the running program's bounds with a timestamp
 * in seconds. getTarageMin and getTarageMax return them only while the same patient is selected
 * and the timestamp is younger than validiteTarageBlueback. Otherwise they return a sentinel.
 * choixLangue fills langue, which every translate call reads.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Contient les elements de configuration qu'il n'est pas necessaires de sauvegarder et dependant de la session utilisateur
 */
public abstract class TransientConfig {
    public static String patientBlueback;
    public static long dateTarageBlueback = 0;
    public static final int validiteTarageBlueback = 3600; // 1heure avant de retarer le blueback

    private static String patientCalibre;

    /**
     * These three lists run in parallel and are indexed by channel number, with unused indices
     * padded with null.
     */
    private static final ArrayList<Integer> tarageMin = new ArrayList<>();
    private static final ArrayList<Integer> tarageMax = new ArrayList<>();
    private static final ArrayList<Long> tarageDates = new ArrayList<>();

    public static String password = "";

    public static void setTarage(int voie) {
        if (Main.getCurrentPatient() == null) return;
        // patientCalibre starts null, so the first call also lands here. A new patient discards
        // every calibration of the previous one.
        if (!Main.getCurrentPatient().id.equals(patientCalibre)) {
            patientCalibre = Main.getCurrentPatient().id;
            tarageMin.clear();
            tarageMax.clear();
            tarageDates.clear();
        }
        // The timestamp is in seconds, the same unit as validiteTarageBlueback.
        long tarageDate = System.currentTimeMillis() / 1000;
        double limMin = Main.progEnCours.getBase(voie);
        double limMax = Main.progEnCours.getAffMax(voie);

        // The bounds are truncated to int. For example, with a size of 1 and voie 3, the loop pads
        // indices 1 and 2 with null and then appends at index 3.
        if (tarageMin.size() > voie) {
            tarageMin.set(voie, (int) limMin);
            tarageMax.set(voie, (int) limMax);
        } else {
            while (tarageMin.size() < voie) {
                tarageMin.add(null);
                tarageMax.add(null);
            }
            tarageMin.add((int) limMin);
            tarageMax.add((int) limMax);
        }

        if (tarageDates.size() > voie) {
            tarageDates.set(voie, tarageDate);
        } else {
            while (tarageDates.size() < voie)
                tarageDates.add(null);
            tarageDates.add(tarageDate);
        }
    }

    public static int getTarageMin(int voie) {
        try {
            // Failures are caught and give 9999, for example an index past the list end or a null
            // date at a padded index failing to unbox. For example, a date of 1000 read at a time
            // of 4601 gives 1000 < 1001, so the calibration has expired.
            if (Main.getCurrentPatient() == null || !Main.getCurrentPatient().id.equals(patientCalibre) || tarageDates.get(voie) < System.currentTimeMillis() / 1000 - validiteTarageBlueback)
                return 9999;
            return tarageMin.get(voie);
        } catch (Exception e) {
            return 9999;
        }
    }

    public static int getTarageMax(int voie) {
        try {
            // Same rules as getTarageMin, but the sentinel is 0.
            if (Main.getCurrentPatient() == null || !Main.getCurrentPatient().id.equals(patientCalibre) || tarageDates.get(voie) < System.currentTimeMillis() / 1000 - validiteTarageBlueback)
                return 0;
            return tarageMax.get(voie);
        } catch (Exception e) {
            return 0;
        }
    }


    public static final Locale defaultLocale = Locale.getDefault(); //sauvegarde de la locale par defaut (francais en FR)
    public static ResourceBundle langue;
    public static String langueSuffixe;

    /**
     * Returns the key itself when the key is absent or langue is not loaded yet. Only "SAV" goes
     * unlogged.
     */
    public static String translate(String key) {
        String result = key;
        try {
            result = langue.getString(key);
        } catch (Exception e) {
            if (!key.equals("SAV")) Utils.debugLine(1, "Traduction manquante pour ->%s<-", key);
        }
        return result;
    }

    public static String persoTranslate(String key) {
        // Overrides from the configuration win over the bundle.
        String res = Main.getConfig().traductions.get(key);
        if (res != null) return res;
        return translate(key);
    }

    public static String translate(String key, Object... args) {
        String result = key;
        try {
            result = langue.getString(key);
        } catch (Exception e) {
            Utils.debugLine(1, "Traduction manquante pour ->%s<-", key);
        }
        // The arguments are still formatted into the key when no translation exists.
        return String.format(result, args);
    }

    public static void choixLangue() {
        // A Korean system locale sets the distributor even when another language is configured.
        if (defaultLocale.toString().toLowerCase().contains("ko")) Main.getConfig().setDistributeur("menfis");
        try {
            Locale locale = defaultLocale;
            try {
                // If the configured language cannot build a Locale, the system default is kept.
                locale = new Locale(Main.getConfig().lang);
            } catch (Exception ignore) {
            }
            Locale.setDefault(locale);
            langue = ResourceBundle.getBundle("res/langue", locale);
            langueSuffixe = langue.getLocale().toString();
            // When the base bundle without a language suffix is chosen, its locale string is
            // empty, and the suffix falls back to "en".
            if (langueSuffixe.isEmpty()) langueSuffixe = "en";
            if (langueSuffixe.equals("ko")) Main.getConfig().setDistributeur("menfis");
            langueSuffixe = "_" + langueSuffixe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.debugInfo("langue: %s (pc : %s)", langueSuffixe, defaultLocale.toString());
    }

    public static ArrayList<String> getListeLangue() {
        ArrayList<String> shorts = getShortListeLangue();
        ArrayList<String> langues = new ArrayList<>();
        for (String lang : shorts) {
            Locale locale = new Locale(lang);
            // Each entry reads like "fr : français", naming the language in itself.
            langues.add(lang + " : " + locale.getDisplayLanguage(locale));
        }
        return langues;
    }

    public static ArrayList<String> getShortListeLangue() {
        ArrayList<String> langues = new ArrayList<>();
        try {
            // The resource holds one code per line. A missing resource or a read error leaves the
            // list empty or partly filled, and it is sorted regardless.
            BufferedReader r = new BufferedReader(new InputStreamReader(Objects.requireNonNull(Main.class.getClassLoader().getResourceAsStream("res/list_lang.txt"))));
            String line;
            while ((line = r.readLine()) != null) {
                langues.add(line);
            }
            r.close();
        } catch (Exception ignored) {

        }
        langues.sort(String::compareTo);
        return langues;
    }
}

/*
 * Records one biofeedback session: samples are averaged into 100 ms buckets holding time in
 * hundredths of a second, lane levels and, when hasBalance is set, movement. The controller
 * overload also averages lane 1 per profile cycle into work and rest chart series, and addEvent
 * logs timestamped events. A bucket is only written when a sample falls into a later bucket, so
 * saveHistory, which writes everything as JSON into the patients' sessions folder, never includes
 * the one still in progress.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackController;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.chart.XYChart;

import org.json.JSONArray;
import org.json.JSONObject;

public class Historique {
    public ArrayList<Integer> temps = new ArrayList<>();
    public ArrayList<Double> niveauVoie1 = new ArrayList<>();
    public ArrayList<Double> niveauVoie2 = new ArrayList<>();
    public ArrayList<Double> mvt = new ArrayList<>();
    public ArrayList<Integer> tempsEvt = new ArrayList<>();
    public ArrayList<String> events = new ArrayList<>();

    /**
     * Starts at -1 so the first sample opens a bucket with nothing to write.
     */
    private int lastPos = -1;
    private double cumulT = 0;
    private double cumulV1 = 0;
    private double cumulV2 = 0;
    private int nbCumul = 0;

    public XYChart.Series<Integer, Double> tendanceTravail = new XYChart.Series<>();
    public XYChart.Series<Integer, Double> tendanceRepos = new XYChart.Series<>();
    private int cycle = 0;
    private int compteurCycle = 0;
    private int nbTendTravail = 0;
    private double cumulTendTravail = 0;
    private int nbTendRepos = 0;
    private double cumulTendRepos = 0;

    public boolean hasBalance;

    private double cumulMvt = 0;

    public Historique(Programme programme) {
        // Needs connectionBiomoov of 3 or more and neither BFB lane set to a balance lane.
        hasBalance = SondeBT.connectionBiomoov >= 3 && !Biostim.isVoieBalance(programme.getVoieBFB1()) && !Biostim.isVoieBalance(programme.getVoieBFB2());

        tendanceTravail.setName(TransientConfig.translate("travail"));
        tendanceRepos.setName(TransientConfig.translate("repos"));
    }

    public void ajouteValeur(double time, BiofeedbackController controller) {
        // Bucket index: time 0.25 gives 2 and 0.31 gives 3, so the second sample flushes bucket 2.
        int pos = (int) (time / 0.1);
        if (pos != lastPos) {
            lastPos = pos;
            if (nbCumul != 0) {
                // Mean time in hundredths, e.g. samples at 0.20 and 0.24 give 22.
                temps.add((int) (cumulT / nbCumul * 100));
                niveauVoie1.add(cumulV1 / nbCumul);
                // Lane 2 is accumulated always but stored only for two-lane sessions, so
                // niveauVoie2 may stay empty.
                if (controller.nbVoie == 2) {
                    niveauVoie2.add(cumulV2 / nbCumul);
                }
                if (hasBalance) {
                    mvt.add(cumulMvt / nbCumul);
                }
            }
            cumulT = 0;
            cumulV1 = 0;
            cumulV2 = 0;
            cumulMvt = 0;
            nbCumul = 0;
        }
        nbCumul++;
        cumulT += time;
        cumulV1 += controller.niveauVoie1Reel;
        cumulV2 += controller.niveauVoie2Reel;
        cumulMvt += Biostim.getVoie(Biostim.voie_BalanceV);
        // Trends use raw lane 1 samples, not bucket means; a non-zero profile level counts as
        // work.
        if (controller.profilLevel != 0) {
            nbTendTravail++;
            cumulTendTravail += controller.niveauVoie1Reel;
        } else {
            nbTendRepos++;
            cumulTendRepos += controller.niveauVoie1Reel;
        }
        // Cycle number, e.g. duration 10 and time 25 give 2; cycle 0 matches the initial field, so
        // the first trend points are written when cycle 1 begins.
        int cycle = (int) Math.floor(time / controller.profil.getDuree());
        if (cycle != this.cycle) {
            this.cycle = cycle;
            endMotifProfil();
        }
    }

    /**
     * Two-lane variant without controller: no movement, no trends, and lane 2 is always stored.
     */
    public void ajouteValeur(double time, double voie1, double voie2) {
        int pos = (int) (time / 0.1);
        if (pos != lastPos) {
            lastPos = pos;
            if (nbCumul != 0) {
                temps.add((int) (cumulT / nbCumul * 100));
                niveauVoie1.add(cumulV1 / nbCumul);
                niveauVoie2.add(cumulV2 / nbCumul);
            }
            cumulT = 0;
            cumulV1 = 0;
            cumulV2 = 0;
            nbCumul = 0;
        }
        nbCumul++;
        cumulT += time;
        cumulV1 += voie1;
        cumulV2 += voie2;
    }

    public void ajouteValeur(double time, double voie1) {
        int pos = (int) (time / 0.1);
        if (pos != lastPos) {
            lastPos = pos;
            if (nbCumul != 0) {
                temps.add((int) (cumulT / nbCumul * 100));
                niveauVoie1.add(cumulV1 / nbCumul);
            }
            cumulT = 0;
            cumulV1 = 0;
            nbCumul = 0;
        }
        nbCumul++;
        cumulT += time;
        cumulV1 += voie1;
    }

    /**
     * With lastPos at -1 the next sample always opens a new bucket and, as nbCumul is 0, discards
     * the pending sums instead of writing them.
     */
    public void resetCumul() {
        lastPos = -1;
        nbCumul = 0;
    }

    /**
     * The x value counts calls from 0 and advances even when no point is added, so gaps keep the
     * cycle numbering.
     */
    public void endMotifProfil() {
        if (nbTendTravail > 0) {
            tendanceTravail.getData().add(new XYChart.Data<>(compteurCycle, cumulTendTravail / nbTendTravail));
        }
        if (nbTendRepos > 0) {
            tendanceRepos.getData().add(new XYChart.Data<>(compteurCycle, cumulTendRepos / nbTendRepos));
        }
        compteurCycle++;
        nbTendTravail = 0;
        cumulTendTravail = 0;
        nbTendRepos = 0;
        cumulTendRepos = 0;
    }

    public void addEvent(String evt, double time) {
        // Hundredths, truncated: 1.237 s gives 123.
        tempsEvt.add((int) (time * 100));
        events.add(evt);
    }

    /**
     * Returns the file name, or null when tracking is off, no bucket was written, or anything
     * throws. Levels become thousandths of the given maximum: 0.5 with max1 of 2 gives 250.
     * Movement is scaled by its own maximum, never below 1, so values all under 1 are not
     * stretched: 0.4 gives 400.
     */
    public String saveHistory(double max1, double max2) {
        try {
            // ne crée pas de fichier si le suivi patient n'est pas activé
            if (!Main.getConfig().isActivated || temps.isEmpty())
                return null;

            JSONObject json = new JSONObject();

            json.put("temps", new JSONArray(temps));
            JSONArray nv1 = new JSONArray();
            for (double n : niveauVoie1) {
                nv1.put((int) (n / max1 * 1000));
            }
            json.put("niveauVoie1", nv1);
            JSONArray nv2 = new JSONArray();
            for (double n : niveauVoie2) {
                nv2.put((int) (n / max2 * 1000));
            }
            json.put("niveauVoie2", nv2);
            if (hasBalance) {
                JSONArray nvmvt = new JSONArray();
                double maxmvt = 1;
                for (double n : mvt) {
                    if (n > maxmvt) {
                        maxmvt = n;
                    }
                }
                for (double n : mvt) {
                    nvmvt.put((int) (n / maxmvt * 1000));
                }
                json.put("mvt", nvmvt);
            }
            json.put("tempsEvt", new JSONArray(tempsEvt));
            json.put("events", new JSONArray(events));


            Patient patient = Main.getCurrentPatient();
            String nomFichier = patient.getFirstName() + "_" + patient.getLastName() + "_" + Utils.fileDateFormat.format(new Date()) + ".json";
            // The seances folder must already exist; a file with the same name is overwritten.
            FileWriter file = new FileWriter(Main.getConfig().getRepPatients() + "/seances/" + nomFichier);
            file.write(json.toString());
            file.close();
            return nomFichier;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Chains motifs into one profile, each repeated repet times with its rest before or after the
 * work. For each point it records, in stims (parallel to temps and val), the Motif that added it.
 * nbPic codes the kind: positive for that many unit peaks, 0 for a rectangle, -1 for stimulation
 * and -2 for pure rest. Time queries fold t into one period, find the segment as getVal does, and
 * read stims to tell whether stimulation runs, which motif follows and when the current one ends.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.util.ArrayList;
import java.util.Collections;

public class ProfilConcatSimple extends Profil {

    private final ArrayList<Motif> motifs;

    private boolean hasStim = false;

    public ArrayList<Motif> stims = new ArrayList<>();

    ProfilConcatSimple(ArrayList<Motif> motifs) {
        this.motifs = motifs;

        double t_init = 0;

        for (Motif motif : motifs) {

            // Stimulation motifs always take their rest after the work.
            boolean reposAvant = Main.getConfig().reposAvantTravail && motif.nbPic != -1;

            for (int i = 0; i < motif.repet; i++) {

                if (reposAvant) {
                    addPoint(t_init, 0., motif);
                    t_init += motif.repos;
                }

                // Adds the motif's points from t_init and returns their span: two peaks at level
                // 0.6 with rest 3 after fill 0 to 2, then add (5,0).
                t_init += motif.addProfil(this, t_init);

                if (!reposAvant) {
                    t_init += motif.repos;
                    addPoint(t_init, 0., motif);
                }
            }
        }

    }

    @Override
    public Profil getProfilUnitaire(double now) {
        now = now % getDuree();
        double t = 0;
        for (Motif motif : motifs) {
            for (int i = 0; i < motif.repet; i++) {
                t += motif.getDureeTravail() + motif.repos;
                if (now < t) {
                    return new ProfilConcatSimple(new ArrayList<>(Collections.singletonList(new Motif(motif))));
                }
            }
        }
        CloudManager.sendJdd("Erreur getProfilUnitaire concat simple %d motifs, now=%.2f t=%.2f", motifs.size(), now, t);
        Thread.dumpStack();
        return this;
    }

    /**
     * All points must come through here so that stims stays index-aligned with temps and val.
     */
    void addPoint(Double t, double y, Motif motif) {
        stims.add(motif);
        super.addPoint(t, y);
    }

    @Override
    public boolean hasStim() {
        return hasStim;
    }

    @Override
    public Motif getStimMotif(int i) {
        return stims.get(i);
    }

    @Override
    public boolean isStim(double t) {
        t = t % temps.get(temps.size() - 1);
        int i = 1;
        while (t > temps.get(i)) {
            i++;
        }
        // The motif of the segment's first point decides.
        return stims.get(i - 1).nbPic == -1;
    }

    @Override
    public Motif getStimMotif(double t) {
        t = t % temps.get(temps.size() - 1);
        int i = 1;
        while (t > temps.get(i)) {
            i++;
        }
        return (stims.get(i - 1).nbPic == -1) ? stims.get(i - 1) : null;
    }

    @Override
    public Motif getStimMotifNext(double t) {
        // Returns the motif of the first point, from the segment's end on, that comes from another
        // Motif object or is above 0; repetitions share one object, so the next repetition is
        // found by its rising point. If none remains, it wraps to the first point's motif.
        t = t % temps.get(temps.size() - 1);
        int i = 1;
        while (t > temps.get(i)) {
            i++;
        }
        Motif motif = stims.get(i - 1);
        while (i < temps.size()) {
            if (stims.get(i) != motif || val.get(i) > 0) {
                return stims.get(i);
            }
            i++;
        }
        return stims.get(0);
    }

    @Override
    public double dateFinStim(double t) {
        // initDate is the current period's start, which makes the result absolute: period 10 and t
        // 23 give initDate 20 and a local t of 3.
        double initDate = t - t % temps.get(temps.size() - 1);
        t = t % temps.get(temps.size() - 1);
        int i = 1;
        while (t > temps.get(i)) {
            i++;
        }

        Motif motif = stims.get(i - 1);
        while (i < temps.size()) {
            if (stims.get(i) != motif || val.get(i) > 0) {
                return initDate + temps.get(i);
            }
            i++;
        }
        return initDate + temps.get(temps.size() - 1);
    }

    /**
     * Fields are read according to nbPic; levels are fractions, and freq and largeur are set only
     * for stimulation.
     */
    public static class Motif {

        public double repos;
        public int repet;
        public int nbPic;
        public double niveau;
        public double dureePlateau;
        public int freq;
        public int largeur;

        /**
         * An int second argument selects this peak constructor over the next one.
         */
        public Motif(int repet, int nbPic, double niveau, double repos) {
            this.repet = repet;
            this.nbPic = nbPic;
            this.niveau = niveau;
            this.repos = repos;
        }

        public Motif(int repet, double niveau, double dureePlateau, double repos) {
            this.repet = repet;
            nbPic = 0;
            this.niveau = niveau;
            this.dureePlateau = dureePlateau;
            this.repos = repos;
        }

        public Motif(int repet, double dureePlateau, int freq, int largeur, double repos) {
            this.repet = repet;
            nbPic = -1;
            this.dureePlateau = dureePlateau;
            this.freq = freq;
            this.largeur = largeur;
            this.repos = repos;
        }

        public Motif(double repos) {
            this.repet = 1;
            nbPic = -2;
            this.repos = repos;
        }

        /**
         * Copies the motif as a single repetition, as getProfilUnitaire needs.
         */
        public Motif(Motif motif) {
            repet = 1;
            nbPic = motif.nbPic;
            niveau = motif.niveau;
            dureePlateau = motif.dureePlateau;
            freq = motif.freq;
            largeur = motif.largeur;
            this.repos = motif.repos;
        }

        public static Motif createMotif(Pageprogramme page, int nbRepet, int type, int nbPic, int hauteur, double duree, int freq, int largeur, double repos) {
            // type 0 gives peaks, 1 a rectangle, 2 stimulation (which also stores freq and largeur
            // on the page), and anything else a rest; the hauteur percent becomes a fraction.
            if (type == 0) {
                return new Motif(nbRepet, nbPic, hauteur / 100., repos);
            } else if (type == 1) {
                return new Motif(nbRepet, hauteur / 100., duree, repos);
            } else if (type == 2) {
                page.setFreq(freq);
                page.setLargeur(largeur);
                return new Motif(nbRepet, duree, freq, largeur, repos);
            } else {
                return new Motif(repos);
            }
        }

        public double addProfil(ProfilConcatSimple pcs, double t_init) {
            if (nbPic > 0) { // motifs répétés
                // Each peak spans one unit, rising over 0.5 and falling over 0.5, with the top
                // point added twice.
                for (int i = 0; i < nbPic; i++) {
                    pcs.addPoint(t_init + i, 0., this);
                    pcs.addPoint(t_init + i + 0.5, niveau, this);
                    pcs.addPoint(t_init + i + 0.5, niveau, this);
                    pcs.addPoint(t_init + i + 1., 0., this);
                }
                return nbPic;
            } else if (nbPic == 0) { // rectangle de largeur variable
                // Ramps of 0.5 flank the plateau, so a plateau of 3 spans 4.
                pcs.addPoint(t_init, 0., this);
                pcs.addPoint(t_init + 0.5, niveau, this);
                pcs.addPoint(t_init + dureePlateau + 0.5, niveau, this);
                pcs.addPoint(t_init + dureePlateau + 1., 0., this);
                return dureePlateau + 1.;
            } else if (nbPic == -1) { // stim
                // Same rectangle shape at a fixed level of 0.5; it also flags the profile as
                // holding stimulation.
                pcs.hasStim = true;
                pcs.addPoint(t_init, 0., this);
                pcs.addPoint(t_init + 0.5, 0.5, this);
                pcs.addPoint(t_init + dureePlateau + 0.5, 0.5, this);
                pcs.addPoint(t_init + dureePlateau + 1., 0., this);
                return dureePlateau + 1.;
            } else { // repos
                pcs.addPoint(t_init, 0., this);
                return 0;
            }
        }

        /**
         * Must match the spans addProfil returns, or getProfilUnitaire picks the wrong motif.
         */
        public double getDureeTravail() {
            if (nbPic > 0) { // motifs répétés
                return nbPic;
            } else if (nbPic != -2) { // rectangle de largeur variable ou stim
                return dureePlateau + 1.;
            } else {
                return 0;
            }
        }
    }
}

package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Un profil concaténé est constitué de plusieurs profils répétés N fois par
 * page programme. Le repos est placé soit à l'intérieur des pages, soit entre
 * les pages (reposIntra = {true/false})
 *
 * Cette même classe peut être utilisée pour créer un profil ne contenant qu'une
 * page programme mais répétée autant de fois que nécessaire.
 *
 */
public class ProfilConcat extends Profil {

    private final ArrayList<Pageprogramme> pages;
    private final ArrayList<Integer> repet;
    private final boolean reposIntra;
    private final boolean forceRepos;
    private final double dureeRepos;

    /**
     * Construction du profil à partir d'une liste de page programmes.
     *
     * @param pages liste des pages
     * @param repet liste des répétitions
     * @param reposIntra repos à l'intérieur de la page (plutôt qu'entre les
     * pages)
     * @param forceRepos la page à toujours le même repos (même si le repos est
     * défini dans la page programme)
     */
    ProfilConcat(ArrayList<Pageprogramme> pages, ArrayList<Integer> repet, double dureeRepos, boolean reposIntra, boolean forceRepos) {
        this.pages = pages;
        this.repet = repet;
        this.dureeRepos = dureeRepos;
        this.reposIntra = reposIntra;
        this.forceRepos = forceRepos;

        double t_init = 0;

        for (int i = 0; i < pages.size(); i++) {
            Pageprogramme pp = pages.get(i);
            // With the rest between pages, the page profile is taken with a rest of zero and the
            // rest is added here around the repetitions.
            Profil profil = reposIntra ? pp.getProfil() : pp.getProfilForceRepos(0);

            // ajout du repos du début
            if (!reposIntra && Main.getConfig().reposAvantTravail) {
                addPoint(t_init, profil.val.get(0));
                // The rest holds the page's first level before the repetitions start.
                t_init += getDureeRepos(pp);
            }

            // ajout du profil répété
            for (int j = 0; j < repet.get(i); j++) {
                for (int k = 0; k < profil.temps.size(); k++) {
                    // Each repetition is appended after the previous one, so the joint time
                    // appears twice, once as the end and once as the start.
                    addPoint(t_init + profil.temps.get(k), profil.val.get(k));
                }
                t_init += profil.getDuree();
            }

            // ajout du repos de la fin
            if (!reposIntra && !Main.getConfig().reposAvantTravail) {
                t_init += getDureeRepos(pp);
                // The rest holds the last level reached, extending it by the page's rest.
                addPoint(t_init, val.get(val.size() - 1));
            }
        }

    }

    @Override
    public Profil getProfilUnitaire(double now) {
        // Finds the page being played at time now and rebuilds a profile for that page alone.
        now = now % getDuree();
        double t = 0;
        if (reposIntra) {
            for (int i = 0; i < pages.size(); i++) {
                Pageprogramme page = pages.get(i);
                t += page.getProfil().getDuree() * repet.get(i);
                if (now < t) {
                    // Inside a page the rest is already counted, so one repetition with no extra
                    // rest is enough.
                    return new ProfilConcat(new ArrayList<>(Collections.singletonList(page)), new ArrayList<>(Collections.singletonList(1)), 0, true, forceRepos);
                }
            }
        } else {
            for (int i = 0; i < pages.size(); i++) {
                Pageprogramme page = pages.get(i);
                // The cumulative end of each page must match the layout built by the constructor,
                // including its rest.
                t += page.getProfilForceRepos(0).getDuree() * repet.get(i) + getDureeRepos(page);
                if (now < t) {
                    return new ProfilConcat(new ArrayList<>(Collections.singletonList(page)), new ArrayList<>(Collections.singletonList(repet.get(i))), dureeRepos, false, forceRepos);
                }
            }
        }
        // Reached only if now is past every page end, which the modulo should prevent.
        CloudManager.sendJdd("Erreur getProfilUnitaire Concat");
        Thread.dumpStack();
        return this;
    }

    private double getDureeRepos(Pageprogramme pp) {
        if (forceRepos) {
            // si le repos est forcé dans le module
            return dureeRepos;
        }
        // si le repos est défini dans chaque pageprgm
        return pp.getTrepos();
    }
}

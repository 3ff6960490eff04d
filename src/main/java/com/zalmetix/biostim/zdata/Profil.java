/*
 * Models a time profile as a piecewise-linear curve held in parallel lists of times (temps) and
 * levels (val), all filled through addPoint; levels are fractions, and the CSV holds them as
 * percents. Constructors build the curve from a pair of CSV rows, from a template plus rest, from
 * scaled Bezier samples or as a trapezoid. Each places the rest before or after the work according
 * to Main.getConfig().reposAvantTravail. Named templates are loaded once from res/profils.csv into
 * a shared static list and copied on lookup, and getVal reads the curve periodically in percent.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Maths;
import com.zalmetix.biostim.utils.Skin;
import com.zalmetix.biostim.utils.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class Profil {

    private String name;

    /**
     * temps and val must keep the same length, with index i of each describing one point; getVal's
     * forward scan expects non-decreasing times.
     */
    public ArrayList<Double> temps = new ArrayList<>();
    public ArrayList<Double> val = new ArrayList<>();

    private static ArrayList<Profil> listStaticProfils;

    // création temp depuis fichier csv
    public Profil(Csv csv, int row) {
        name = csv.get(row, 0);
        // Column 0 holds the name and data starts at column 2; row gives the times and row + 1 the
        // percent levels.
        int col = 2;
        // Reading stops at the first column where either cell is empty, which keeps both lists
        // equal in length; a leftover cell in only one row is just logged.
        while (!csv.get(row, col).isEmpty() && !csv.get(row + 1, col).isEmpty()) {
            temps.add(csv.getDouble(row, col));
            val.add(csv.getInt(row + 1, col) / 100.);
            col++;
        }
        if (!csv.get(row, col).isEmpty() || !csv.get(row + 1, col).isEmpty()) {
            Utils.debugLine("profil incohérent : temps et val de longueurs différentes (ligne %d)", row);
        }
    }

    /**
     * Duplication d'un profil en ajoutant un repos, au début ou à la fin selon
     * la configuration
     */
    public Profil(Profil temp, double dureeRepos) {
        name = temp.name;
        double delta = 0;
        // Rest before work adds a point at 0 with the first level, then shifts every point by
        // dureeRepos: times 0,2,4 with rest 3 give 0,3,5,7.
        if (Main.getConfig().reposAvantTravail && dureeRepos > 0) {
            delta = dureeRepos;
            addPoint(0., temp.val.get(0));
        }
        for (int i = 0; i < temp.size(); i++) {
            addPoint(temp.temps.get(i) + delta, temp.val.get(i));
        }
        // Rest after work holds the last level: times 0,2,4 with rest 3 give 0,2,4,7.
        if (!Main.getConfig().reposAvantTravail && dureeRepos > 0) {
            int pos = temp.size() - 1;
            addPoint(temp.temps.get(pos) + dureeRepos, temp.val.get(pos));
        }
    }

    /**
     * création temp depuis données Bezier
     *
     * @param dessineT pas de Bezier
     * @param dessineY liste des val de Bezier
     */
    public Profil(ArrayList<Double> dessineT, ArrayList<Double> dessineY, double dureeTravail,
            double dureeRepos, double init) {
        double delta = 0;
        if (Main.getConfig().reposAvantTravail) {
            delta = dureeRepos;
            addPoint(0., init);
        }
        addPoint(delta, init);
        for (int i = 0; i < dessineT.size(); i++) {
            // dessineT holds fractions of the work time, so 0.5 with dureeTravail 10 lands at 5
            // before the shift.
            double t = dessineT.get(i) * dureeTravail;
            double y = dessineY.get(i);
            addPoint(t + delta, y);
        }
        if (!Main.getConfig().reposAvantTravail) {
            addPoint(dureeTravail, init);
        }
        addPoint(dureeTravail + dureeRepos, init);
    }

    /**
     * construction d'un profil arbitraire créneau de niveau nivHaut durée
     * activation travail et repos (repos en début ou en fin de profil selon la
     * configuration)
     */
    public Profil(double nivHaut, double montee, double travail, double repos) {
        // Trapezoid: rise over montee to nivHaut, hold for travail, fall over montee, then rest at
        // 0; a point is skipped when both spans it bounds are zero. Level 0.8, montee 1, travail 3
        // and repos 2 give (0,0),(1,0.8),(4,0.8),(5,0),(7,0) with rest after, and
        // (0,0),(2,0),(3,0.8),(6,0.8),(7,0) with rest before.
        if (Main.getConfig().reposAvantTravail) {
            if (montee + repos > 0) {
                addPoint(0., 0.);
            }
            if (montee + repos > 0) {
                addPoint(repos, 0.);
            }
            if (montee + travail > 0) {
                addPoint(repos + montee, nivHaut);
            }
            if (montee + travail > 0) {
                addPoint(repos + montee + travail, nivHaut);
            }
            if (montee + repos > 0) {
                addPoint(repos + 2 * montee + travail, 0.);
            }
        } else {
            if (montee + repos > 0) {
                addPoint(0., 0.);
            }
            if (montee + travail > 0) {
                addPoint(montee, nivHaut);
            }
            if (montee + travail > 0) {
                addPoint(montee + travail, nivHaut);
            }
            if (montee + repos > 0) {
                addPoint(2 * montee + travail, 0.);
            }
            if (montee + repos > 0) {
                addPoint(2 * montee + travail + repos, 0.);
            }
        }

    }

    public Profil() {
    }

    // ajout d'un point
    void addPoint(Double t, double y) {
        temps.add(t);
        val.add(y);
    }

    static void addTempProfil(Profil profil) {
        listStaticProfils.add(profil);
    }

    /**
     * Matching is case-sensitive here, unlike the two lookups below, which ignore case.
     */
    static boolean existTempProfil(String name) {
        for (Profil temp : Profil.getStaticProfils()) {
            if (temp.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last time of the first matching template, or -1 after logging and printing the
     * stack.
     */
    static double getProfilDureeByName(String name) { // retourne la durée du profil
        for (Profil temp : Profil.getStaticProfils()) {
            if (temp.name.equalsIgnoreCase(name)) {
                return temp.temps.get(temp.temps.size() - 1);
            }
        }
        Utils.debugInfo("Profil inconnu : " + name);
        Thread.dumpStack();
        return -1;
    }

    // nouveau profil depuis un modèle
    static Profil getProfilByName(String name, double dureeRepos) {
        for (Profil temp : Profil.getStaticProfils()) {
            if (temp.name.equalsIgnoreCase(name)) {
                return new Profil(temp, dureeRepos);
            }
        }
        Utils.debugInfo("Profil inconnu : " + name);
        Thread.dumpStack();

        return new Profil(Profil.getStaticProfils().get(0), dureeRepos);
    }

    // liste des modèles de profils
    private static ArrayList<Profil> getStaticProfils() {
        if (listStaticProfils == null) {
            listStaticProfils = new ArrayList<>();
            Csv csv = new Csv("res/profils.csv");
            // Rows are read in pairs and a trailing unpaired row is left out, so 5 rows yield
            // templates from rows 0 and 2.
            for (int row = 0; row < csv.nbRows() - 1; row += 2) {
                Profil.listStaticProfils.add(new Profil(csv, row));
            }
        }
        return listStaticProfils;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getDuree() {
        if (temps.isEmpty()) {
            return 0;
        }
        return temps.get(temps.size() - 1);
    }

    public Profil getProfilUnitaire(double now) {
        return this;
    }

    // Vide = 0, Cst=1, Var=2
    public int typeProfil() {

        // Returns 0 for the name Vide, 1 when every level equals the first, and 2 otherwise; a
        // single point counts as constant.
        if ("Vide".equals(name)) {
            return 0;
        }
        double x = val.get(0);
        for (int i = 1; i < val.size(); i++) {
            if (val.get(i) != x) {
                return 2;
            }
        }
        return 1;
    }

    // graphe en png
    void savePNG(File fichier) {
        try {
            Color fond = Skin.getCouleurFondPng();
            int width = 100;
            int height = 50;
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graph = bi.createGraphics();
            graph.setColor(fond);
            graph.fillRect(0, 0, width, height);
            graph.setPaint(Color.BLACK);

            double total = getDuree();
            for (int i = 1; i < temps.size(); i++) {
                // Times scale to the 100-pixel width; level 0 maps to y 45 and level 1 to y 5, so
                // higher levels draw higher with a margin.
                int x1 = (int) (width * temps.get(i - 1) / total);
                int y1 = (int) (height * (0.9 - 0.8 * val.get(i - 1)));
                int x2 = (int) (width * temps.get(i) / total);
                int y2 = (int) (height * (0.9 - 0.8 * val.get(i)));

                graph.drawLine(x1, y1, x2, y2);
            }
            ImageIO.write(bi, "png", fichier);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getVal(double t) {

        // t is folded into one period, then i stops at the first point at or after t, so t lies
        // between points i-1 and i: times 0,2,4 and t 5 give t 1 in the segment 0 to 2.
        t = t % temps.get(temps.size() - 1);
        int i = 1;
        while (t > temps.get(i)) {
            i++;
        }

        double v1 = val.get(i - 1);
        double v2 = val.get(i);
        if (v1 == v2) {
            return 100 * v1;
        }
        double t1 = temps.get(i - 1);
        double t2 = temps.get(i);

        return 100 * Maths.interpolation(t1, t2, v1, v2, t);
    }

    public int size() {
        return temps.size();
    }

    public double getMax() {
        double res = 0;
        for (double d : val) {
            if (d > res) {
                res = d;
            }
        }
        return res;
    }

    /**
     * Plain profiles have no stimulation; ProfilConcatSimple overrides these queries.
     */
    public boolean hasStim() {
        return false;
    }

    public ProfilConcatSimple.Motif getStimMotif(int i) {
        return null;
    }

    public boolean isStim(double t) {
        return false;
    }

    public ProfilConcatSimple.Motif getStimMotif(double t) {
        return null;
    }

    public ProfilConcatSimple.Motif getStimMotifNext(double t) {
        return null;
    }

    public double dateFinStim(double t) {
        return 0.0;
    }
}

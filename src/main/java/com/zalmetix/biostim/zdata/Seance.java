/*
 * Records the outcome of one run of a biofeedback/stimulation program, copied out of a ProgEnCours
 * at construction, or a bare named entry carrying only a comment and date. Program lookup, the
 * display maxima and the trend drawing all read the fields filled once by the constructor. Both
 * trend lists hold values in thousandths of the session maximum, indexed by chart x position.
 * getCanvasTendance then turns them into two polylines.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.utils.Utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.XYChart;
import javafx.scene.paint.Color;

public class Seance extends Affichable {

    private int id;

    public Programme prog;

    private String nom;

    private String date;

    private String duree;

    private Integer max;

    private Integer min;

    private Integer tonus;

    private Integer max2;

    private Integer min2;

    private Integer tonus2;

    private Integer pourcentage;

    private Integer points;

    private String courbeSauvee;

    private int stimAmplitude;

    private int stimAmplitudeB;

    private int maxAff;

    private int maxAff2;

    /**
     * Indexed by x position, with null where the chart had no point. Both are set together, and
     * only when the work trend had more than two points.
     */
    public ArrayList<Integer> tendanceMax = null, tendanceMoy = null;

    /**
     * A value of -1 means not measured. These stay -1 when the first channel had no maximum or the
     * page was a balance page.
     */
    public double contractionMoyenne = -1;
    public double reposMoyen = -1;
    public double deficitContraction = -1;
    public int deficitContractionPourMille = -1;
    public int nbContractionsCompletes = -1;

    public Seance() {
    }

    // créée une seance complete
    public Seance(ProgEnCours progEnCours) {
        progEnCours.currentProgram.supprimeTarrage();
        this.prog = progEnCours.currentProgram;
        this.nom = progEnCours.currentProgram.getNom();
        this.date = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        // Elapsed time is total duration minus what remains: a 600 duration with 120 remaining
        // gives stringOfTime(480).
        this.duree = Utils.stringOfTime(progEnCours.currentProgram.getDuree() - progEnCours.getProgDureeRestante());
        boolean pageBalance = progEnCours.currentPageProgram.getType() == Pageprogramme.typeBalance;
        // On a balance page, or when no first-channel maximum was recorded, max, min, tonus and
        // maxAff stay unset. getMax then returns null and getMaxAff subtracts from 0.
        if (progEnCours.getMaxPower() >= 0 && !pageBalance) {
            this.max = progEnCours.getMaxPower();
            this.min = progEnCours.getMinPower();
            this.tonus = (int) progEnCours.getBase(progEnCours.currentProgram.getVoieBFB1());
            this.maxAff = (int) progEnCours.getAffMax(progEnCours.currentProgram.getVoieBFB1());
            this.contractionMoyenne = progEnCours.getContractionMoyenne();
            this.reposMoyen = progEnCours.getReposMoyen();
            this.deficitContraction = progEnCours.getDeficitContraction();
            this.deficitContractionPourMille = progEnCours.getDeficitContractionPourMille();
            this.nbContractionsCompletes = progEnCours.nbContractionsCompletes;
        }
        if (progEnCours.getMaxPower2() >= 0) {
            this.max2 = progEnCours.getMaxPower2();
            this.min2 = progEnCours.getMinPower2();
            this.tonus2 = (int) progEnCours.getBase(progEnCours.currentProgram.getVoieBFB2());
            maxAff2 = (int) progEnCours.getAffMax(progEnCours.currentProgram.getVoieBFB2());
        }
        // Percentage and points are kept together only for type-2 profiles. Catch and balance
        // pages without a success percentage keep just the points.
        if (progEnCours.hasPourcentageReussite()) {
            Profil p = progEnCours.currentPageProgram.getProfil();
            if (p != null) {
                if (p.typeProfil() == 2) {
                    this.pourcentage = progEnCours.getPourcentageReussite();
                    this.points = (int) progEnCours.points;
                }
            }
        } else if (progEnCours.currentPageProgram.getType() == Pageprogramme.typeCatch
                || pageBalance) {
            this.points = (int) progEnCours.points;
        }
        // The curve is saved only when replay data exists, a patient is selected and the page is
        // not a balance page. A missing second maximum is passed as 1.
        if (progEnCours.revoir != null && Main.getCurrentPatient() != null && !pageBalance)
            courbeSauvee = progEnCours.historique.saveHistory(max, (max2 == null) ? 1 : max2);

        stimAmplitude = (int) progEnCours.getMaxStimAmplitudeA();
        stimAmplitudeB = (int) progEnCours.getMaxStimAmplitudeB();

        // commentaire and position are inherited fields, copied so the entry keeps them.
        commentaire = progEnCours.commentaire;
        position = progEnCours.position;
        if (progEnCours.historique.tendanceTravail.getData().size() > 2 && !pageBalance) {
            tendanceMax = new ArrayList<>();
            for (XYChart.Data<Integer, Double> data : progEnCours.historique.tendanceTravail.getData()) {
                int pos = data.getXValue();
                // Pads with null until the list size equals x, so each value lands at its x index.
                // Points at x=0 and x=3 give [v0, null, null, v3].
                while (tendanceMax.size() < pos)
                    tendanceMax.add(null);
                // Scales to thousandths of the session maximum: y=45 with max=90 stores 500.
                tendanceMax.add((int) (data.getYValue() / max * 1000));
            }
            tendanceMoy = new ArrayList<>();
            for (XYChart.Data<Integer, Double> data : progEnCours.historique.tendanceRepos.getData()) {
                int pos = data.getXValue();
                while (tendanceMoy.size() < pos)
                    tendanceMoy.add(null);
                tendanceMoy.add((int) (data.getYValue() / max * 1000));
            }
        }
    }

    // créée une seance comme commentaire ou saisie manuelle de vmax
    public Seance(String nom, String commentaire) {
        // -1 marks an entry with no program. getProg then looks up id -1 instead of a stored
        // Programme.
        id = -1;
        this.nom = nom;
        this.date = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        this.commentaire = commentaire;
    }

    public void supprime(Session s) {
        s.getListSeances().remove(this);
    }

    @Override
    public Programme getProg() {
        // Prefers the live Programme reference and otherwise resolves the stored id.
        if (prog != null) return prog;
        else return Programme.getProgById(id);
    }

    public boolean isProgId(int id) {
        if (prog != null) return prog.getId() == id;
        else return this.id == id;
    }

    public int getId() {
        return id;
    }

    public String getNom() {
        return nom;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String s) {
        date = s;
    }

    public String getDuree() {
        return duree;
    }

    public int getStimAmplitude() {
        return stimAmplitude;
    }

    public int getStimAmplitudeB() {
        return stimAmplitudeB;
    }

    public Integer getMax() {
        return max;
    }

    /**
     * A zero maxAff with a known max falls back to max. Tonus is removed only when the config sets
     * baseZeroPatient: max 80 and tonus 10 give 70.
     */
    public int getMaxAff() {
        if (maxAff == 0 && max != null)
            return max - getIntTonus();
        else
            return maxAff - getIntTonus();
    }

    public Integer getMin() {
        return min;
    }

    public Integer getTonus() {
        return tonus;
    }

    public int getIntTonus() {
        if (Main.getConfig().baseZeroPatient && tonus != null) return tonus;
        else return 0;
    }

    public int getIntTonus2() {
        if (Main.getConfig().baseZeroPatient && tonus2 != null) return tonus2;
        else return 0;
    }

    public Integer getMax2() {
        return max2;
    }

    public int getMaxAff2() {
        if (maxAff2 == 0 && max2 != null)
            return max2 - getIntTonus2();
        else
            return maxAff2 - getIntTonus2();
    }

    public Integer getPoints() {
        return points;
    }

    public Integer getPourcentage() {
        return pourcentage;
    }

    @Override
    public String getCourbeSauvee() {
        return courbeSauvee;
    }

    /**
     * Only tendanceMoy is checked, because the constructor creates both lists together.
     */
    public boolean hasTendance() {
        return tendanceMoy != null;
    }

    /**
     * Needs hasTendance() to be true and both lists non-empty, since element 0 is read directly.
     */
    public Canvas getCanvasTendance(double width, double height) {
        Canvas res = new Canvas(width, height);
        GraphicsContext gc = res.getGraphicsContext2D();
        gc.setStroke(Color.ORANGE);
        // Line thickness grows with height but never drops below one pixel.
        gc.setLineWidth(Math.max(1, height / 50));
        // The x scale runs to the longer list's last index. If both lists hold a single value, the
        // loops do not run and nothing is drawn.
        int max = Math.max(tendanceMoy.size(), tendanceMax.size()) - 1;
        int prev = 0;
        Integer prevVal = tendanceMoy.get(0);
        // prev and prevVal move only on non-null values, so a null gap is bridged by one straight
        // segment.
        for (int i = 1; i <= max; ++i)
            if (tendanceMoy.size() > i && tendanceMoy.get(i) != null) {
                if (prevVal != null)
                    gc.strokeLine(prev * (width - 1) / max, (1070 - prevVal) * (height - 1) / 1070.0, i * (width - 1) / max, (1070 - tendanceMoy.get(i)) * (height - 1) / 1070.0);
                prev = i;
                prevVal = tendanceMoy.get(i);
            }
        // The same walk as above, in red, for the work trend over the orange rest trend.
        gc.setStroke(Color.RED);
        prev = 0;
        prevVal = tendanceMax.get(0);
        for (int i = 1; i <= max; ++i)
            if (tendanceMax.size() > i && tendanceMax.get(i) != null) {
                if (prevVal != null)
                    gc.strokeLine(prev * (width - 1) / max, (1070 - prevVal) * (height - 1) / 1070.0, i * (width - 1) / max, (1070 - tendanceMax.get(i)) * (height - 1) / 1070.0);
                prev = i;
                prevVal = tendanceMax.get(i);
            }
        return res;
    }

}

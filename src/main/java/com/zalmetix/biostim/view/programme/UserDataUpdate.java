/*
 * Links one on-screen Label to one setting of a Pageprogramme, picked by the type string given at
 * construction. update(sign) moves the value by sign times a step that Utils derives from the
 * current value, stores it in the Pageprogramme, and rewrites the label. The cs_ and combine types
 * are different: they keep their value only in the label text and then notify the
 * ProgListController. set(String) and set(Double) write an absolute value instead, and set(String)
 * falls back to reading a pair of integers as a wobbulation. update and set(Double) finish by
 * restyling the optional default button from the Pageprogramme's two Imax values.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.zdata.Pageprogramme;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class UserDataUpdate {
    /**
     * Selects the branch in update and in set(Double); a value matching no case is only logged.
     */
    private final String type;
    private final Pageprogramme pageProgramme;
    /**
     * For most A/B timing types the starting value is parsed from this label's text, not read from
     * the model, so the text must stay in the plain numeric form that setDoubleLabel writes.
     */
    private final Label label;
    private final ProgListController controller;
    /**
     * May be null, in which case updateButDefault does nothing.
     */
    private final Button butDefault;
    /**
     * Only the "repos" and "ajust_repos" paths check this for null; the ajust_ and cs_ paths pass
     * it to the controller unchecked.
     */
    private final LineChart<Number, Number> BFBChart;

    UserDataUpdate(String type, Pageprogramme pageprogramme, Label label, ProgListController controller, Button butDefault, LineChart<Number, Number> BFBChart) {
        this.type = type;
        this.pageProgramme = pageprogramme;
        this.label = label;
        this.controller = controller;
        this.butDefault = butDefault;
        this.BFBChart = BFBChart;
    }

    public void update(int sign) {
        switch (type) {
            case "dureePP" -> {
                // la durée est un entier
                int duree = pageProgramme.getDuree();
                // The step comes from getDeltaDuree applied to the current duration, so its size
                // depends on how long the duration already is.
                duree = duree + sign * Utils.getDeltaDuree(duree);
                pageProgramme.setDuree(duree);
                label.setText(" " + Utils.stringOfTime(pageProgramme.getDuree()) + " ");
            }
            case "ttravailA" -> {
                // ttravail est un double
                double tempTtravail = Double.parseDouble(label.getText());
                tempTtravail = tempTtravail + sign * Utils.getDoubleDelta(tempTtravail);
                pageProgramme.setTtravail(tempTtravail);
                // The label is refilled from the getter after the setter, so any correction the
                // setter applies is what the user sees.
                setDoubleLabel(label, pageProgramme.getTtravail());
            }
            case "tmonteeA" -> {
                // tmontee est un double
                double tempMontee = Double.parseDouble(label.getText());
                tempMontee = tempMontee + sign * Utils.getDoubleDelta(tempMontee);
                pageProgramme.setTmontee(tempMontee);
                setDoubleLabel(label, pageProgramme.getTmontee());
            }
            case "tdescenteA" -> {
                // tdescente est un double
                double tempDescente = Double.parseDouble(label.getText());
                tempDescente = tempDescente + sign * Utils.getDoubleDelta(tempDescente);
                pageProgramme.setTdescente(tempDescente);
                setDoubleLabel(label, pageProgramme.getTdescente());
            }
            case "treposA" -> {
                // Unlike treposB, repos A is stepped by the model itself instead of being parsed
                // from the label.
                pageProgramme.incrTrepos(sign);
                setDoubleLabel(label, pageProgramme.getTrepos());
            }
            case "freqA", "ajust_labelFrequence" -> {
                int tempFreq = pageProgramme.getFreq();
                pageProgramme.setFreq(tempFreq + sign * Utils.getIntDelta(tempFreq));
                // A zero F2 means no wobbulation is active, so only the label is refreshed.
                // Otherwise the second frequency follows the first and the second width is
                // recomputed, and the label is left as it was.
                if (pageProgramme.getFreqF2() == 0) {
                    label.setText(pageProgramme.getPrintFreq());
                }
                else{
                    pageProgramme.setFreq2(pageProgramme.getFreq());
                    // Example: largeur 200 and a new freq of 50 with F2 100 give L2 = 200 * 50 /
                    // 100 = 100.
                    adjustLargeurWobul();
                }
            }
            case "largeurA", "ajust_labelLargeurImpulsion" -> {
                int tempLargeur = pageProgramme.getLargeur();
                pageProgramme.setLargeur(tempLargeur + sign * Utils.getIntDelta(tempLargeur));
                // This test reads L2, while the frequency branches read F2.
                if (pageProgramme.getLargeurL2() == 0) {
                    label.setText(pageProgramme.getPrintLargeur());
                }
                else{
                    // Example: freq 40, largeur 300, L2 100 give F2 = 40 * 300 / 100 = 120.
                    pageProgramme.setLargeur2(pageProgramme.getLargeur());
                    adjustFreqWobul();
                }
            }
            case "ttravailB" -> {
                // ttravail est un double
                double tempTtravailB = Double.parseDouble(label.getText());
                tempTtravailB = tempTtravailB + sign * Utils.getDoubleDelta(tempTtravailB);
                pageProgramme.setTtravail2(tempTtravailB);
                setDoubleLabel(label, pageProgramme.getTtravail2());
            }
            case "tmonteeB" -> {
                // tmontee est un double
                double tempMonteeB = Double.parseDouble(label.getText());
                tempMonteeB = tempMonteeB + sign * Utils.getDoubleDelta(tempMonteeB);
                pageProgramme.setTmontee2( tempMonteeB);
                setDoubleLabel(label, pageProgramme.getTmontee2());
            }
            case "tdescenteB" -> {
                // tdescente est un double
                double tempDescenteB = Double.parseDouble(label.getText());
                tempDescenteB = tempDescenteB + sign * Utils.getDoubleDelta(tempDescenteB);
                pageProgramme.setTdescente2(tempDescenteB);
                setDoubleLabel(label, pageProgramme.getTdescente2());
            }
            case "treposB" -> {
                // trepos est un double
                double tempReposB = Double.parseDouble(label.getText());
                tempReposB = tempReposB + sign * Utils.getDoubleDelta(tempReposB);
                pageProgramme.setTrepos2(tempReposB);
                setDoubleLabel(label, pageProgramme.getTrepos2());
            }
            case "freqB" -> {
                int tempFreq = pageProgramme.getFreq2();
                pageProgramme.setFreq2(tempFreq + sign * Utils.getIntDelta(tempFreq));
                if (pageProgramme.getFreqF2() == 0) {
                    label.setText(pageProgramme.getPrintFreq2());
                }
                else{
                    pageProgramme.setFreq(pageProgramme.getFreq2());
                    adjustLargeurWobul();
                }
            }
            case "largeurB" -> {
                int tempLargeur = pageProgramme.getLargeur2();
                pageProgramme.setLargeur2(tempLargeur + sign * Utils.getIntDelta(tempLargeur));
                if (pageProgramme.getLargeurL2() == 0) {
                    label.setText(pageProgramme.getPrintLargeur2());
                }else{
                    pageProgramme.setLargeur(pageProgramme.getLargeur2());
                    adjustFreqWobul();
                }
            }
            case "combine" -> {
                // le combine est une duree en secondes
                int dc = Utils.intOfTime(label.getText());
                dc = dc + sign * Utils.getDeltaDuree(dc);
                updateCombine(label, dc);
            }
            case "ajust_haut" -> {
                // ajust_haut est un entier en %
                pageProgramme.incrDynHaut(sign);
                // Read directly from the public field after incrDynHaut has applied the step.
                label.setText(pageProgramme.dynHaut + "%");
                controller.majGraphiqueBFB(pageProgramme, BFBChart);
            }
            case "ajust_montee" -> {
                // ajust_montee est un entier en dixième de seconde
                pageProgramme.incrDynMontee(sign);
                // Stored in tenths of a second, so 15 shows as 1.5 s. This format uses the default
                // locale, unlike setDoubleLabel, so the separator may be a comma.
                label.setText(String.format("%.1f s", pageProgramme.dynMontee / 10.0));
                controller.majGraphiqueBFB(pageProgramme, BFBChart);
            }
            case "ajust_travail" -> {
                // ajust_travail est un entier en dixième de seconde
                pageProgramme.incrDynTravail(sign);
                label.setText(String.format("%.1f s", pageProgramme.dynTravail / 10.0));
                controller.majGraphiqueBFB(pageProgramme, BFBChart);
            }
            case "repos", "ajust_repos" -> {
                pageProgramme.incrTrepos(sign);
                // The same path serves "repos" and "ajust_repos"; the chart is redrawn only when
                // one was supplied.
                label.setText(String.format("%.1f s", pageProgramme.getTrepos()));
                if (BFBChart != null) controller.majGraphiqueBFB(pageProgramme, BFBChart);
            }
            case "ajust_duree_du_motif" -> {
                pageProgramme.incrDureeTravail(sign);
                // Shown as a whole number of seconds with no conversion.
                label.setText(String.format("%d s", pageProgramme.dureeTravail));
            }
            case "cs_haut" -> {
                // The cs_ values exist only in the label text. Example: "95%" stepped up gives
                // 100, and a second step gives 105, which is clamped back to 100.
                int niv = Utils.parseIntSuffix(label.getText());
                niv += 5 * sign;
                if (niv < 0) niv = 0;
                niv = Math.min(niv, 100);
                label.setText(niv + "%");
                controller.concatSimpleChanged(pageProgramme, BFBChart);
            }
            case "cs_travail" -> {
                double travail = Utils.parseDoubleSuffix(label.getText());
                travail += sign * .5;
                // Steps of 0.5 s clamped to 0..60, so 59.8 plus a step gives 60.3, which becomes
                // 60.0.
                travail = travail < 0 ? 0 : travail > 60 ? 60 : travail;
                label.setText(String.format("%.1fs", travail));
                controller.concatSimpleChanged(pageProgramme, BFBChart);
            }
            case "cs_freq" -> {
                int csFreq = Utils.parseIntSuffix(label.getText());
                csFreq += sign * Utils.getIntDelta(csFreq);
                csFreq = Math.min(Math.max(csFreq, 1), 5000);
                // The label's user data must be the Label showing the matching width; anything
                // else makes the cast fail.
                int csTempLargeur = Utils.parseIntSuffix(((Label) label.getUserData()).getText());
                // A step is kept only when getImax of the new pair is at least 1. Otherwise the
                // label is left unchanged and the controller is not told.
                if (Pageprogramme.getImax(csFreq, csTempLargeur) >= 1) {
                    label.setText(String.format("%dHz", csFreq));
                    controller.concatSimpleChanged(pageProgramme, BFBChart);
                }
            }
            case "cs_largeur" -> {
                int csLargeur = Utils.parseIntSuffix(label.getText());
                csLargeur += sign * Utils.getIntDelta(csLargeur);
                // Width clamped to 100..10000 µs before the same Imax check against the frequency
                // held in the partner label.
                csLargeur = Math.min(Math.max(csLargeur, 100), 10000);
                int csTempFreq = Utils.parseIntSuffix(((Label) label.getUserData()).getText());
                if (Pageprogramme.getImax(csTempFreq, csLargeur) >= 1) {
                    label.setText(String.format("%d\u00b5s", csLargeur));
                    controller.concatSimpleChanged(pageProgramme, BFBChart);
                }
            }
            case "cs_repos" -> {
                double csRepos = Utils.parseDoubleSuffix(label.getText());
                csRepos += sign * Utils.getDoubleDelta(csRepos);
                // Rest time clamped to 0.1..60 s, so a downward step can never reach zero.
                csRepos = Math.min(60, Math.max(0.1, csRepos));
                label.setText(String.format("%.1fs", csRepos));
                controller.concatSimpleChanged(pageProgramme, BFBChart);
            }
            case "vitesse" -> {
                // Speed is kept within 1..10 and size within 3..10, both stepped by sign directly
                // without a delta.
                pageProgramme.vitesse = Math.min(10, Math.max(1, pageProgramme.vitesse + sign));
                label.setText(Integer.toString(pageProgramme.vitesse));
            }
            case "taille" -> {
                pageProgramme.taille = Math.min(10, Math.max(3, pageProgramme.taille +  sign));
                label.setText(Integer.toString(pageProgramme.taille));
            }
            default -> {
                // An unknown type changes nothing, but the button is still restyled below.
                Utils.debugLine("user data update (update), type inconnu : " + type);
            }
        }
        updateButDefault();
    }
    private void updateButDefault() {
        // reset du style
        if (butDefault != null) {
            // clear() removes every style class, including JavaFX's default "button" class, so
            // only the class added next remains.
            butDefault.getStyleClass().clear();
            // Both Imax values must be strictly above 1 for the transparent style; exactly 1
            // already gives red, although the cs_ checks accept 1.
            if (pageProgramme.getImaxA() > 1 && pageProgramme.getImaxB() > 1) {
                butDefault.getStyleClass().add("retryButtonTransp");
            } else {
                butDefault.getStyleClass().add("retryButtonRed");
            }
        }
    }
    private void updateCombine(Label label, int duree) {
        // Clamped to 5..3600 seconds before display, so set("0") shows 5 s.
        if (duree < 5) duree = 5;
        if (duree > 3600) duree = 3600;
        label.setText(Utils.stringOfTime(duree));
        // The controller is notified with null arguments.
        controller.combineChanged(null, null);
    }
    public void set(String valeur) {
        try {
            set(Double.parseDouble(valeur));
        }catch(Exception ignored){
            // ce n'est pas un nombre, on suppose c'est un wobul
            try {
                // Takes the first two runs of digits separated by non-digits, so "50-100" gives v1
                // = 50 and v2 = 100.
                Pattern pattern = Pattern.compile("(\\d+)[^0-9]+(\\d+)");
                Matcher matcher = pattern.matcher(valeur);
                // When nothing matches, find returns false and the group call throws, which the
                // outer catch logs.
                matcher.find();
                int v1 = Integer.parseInt(matcher.group(1));
                int v2 = Integer.parseInt(matcher.group(2));

                // Other types ignore the pair silently, and this path does not restyle the button.
                switch(type){
                    case "freqA", "freqB" -> {
                        // Both base frequencies become v1, F2 becomes v2, and L2 is then derived:
                        // largeur 300 with "40/120" gives L2 = 300 * 40 / 120 = 100.
                        pageProgramme.setFreq(v1);
                        pageProgramme.setFreq2(v1);
                        pageProgramme.setFreqF2(v2);
                        adjustLargeurWobul();
                    }
                    case "largeurA", "largeurB" -> {
                        // Symmetric with the frequency case: F2 becomes freq * v1 / v2, computed
                        // after the width label is refreshed.
                        pageProgramme.setLargeur(v1);
                        pageProgramme.setLargeur2(v1);
                        pageProgramme.setLargeurL2(v2);
                        label.setText(pageProgramme.getPrintLargeur());
                        adjustFreqWobul();
                    }
                }
            } catch (Exception e2){
                Utils.debugInfo("Erreur de lecture de wobul : %s (%s)", valeur, e2);
            }
        }
    }

    private void adjustFreqWobul() {
        // Integer division truncates: 7 * 3 / 2 gives 10. In update it is reached only when L2 is
        // nonzero.
        pageProgramme.setFreqF2(pageProgramme.getFreq() * pageProgramme.getLargeur() / pageProgramme.getLargeurL2());
        controller.afficheDroite();
    }

    private void adjustLargeurWobul() {
        // The mirror of adjustFreqWobul, solving for L2 from F2 with the same truncation.
        pageProgramme.setLargeurL2(pageProgramme.getLargeur() * pageProgramme.getFreq() / pageProgramme.getFreqF2());
        controller.afficheDroite();
    }

    private void finWobul(){
        // Zeroing both F2 and L2 ends wobbulation, after which the update and set branches only
        // refresh labels.
        pageProgramme.setFreqF2(0);
        pageProgramme.setLargeurL2(0);
        controller.afficheDroite();

    }

    /**
     * No range checks are applied here except for vitesse, taille and combine; intValue truncates,
     * so 12.7 becomes 12.
     */
    public void set(Double value) {
        // le double doit correspondre au bon type de l'objet
        switch (type) {
            case "dureePP" -> {
                pageProgramme.setDuree(value.intValue());
                label.setText(" " + Utils.stringOfTime(pageProgramme.getDuree()) + " ");
            }
            case "ttravailA" -> {
                pageProgramme.setTtravail(value);
                setDoubleLabel(label, pageProgramme.getTtravail());
            }
            case "tmonteeA" -> {
                pageProgramme.setTmontee(value);
                setDoubleLabel(label, pageProgramme.getTmontee());
            }
            case "tdescenteA" -> {
                pageProgramme.setTdescente( value);
                setDoubleLabel(label, pageProgramme.getTdescente());
            }
            case "treposA" -> {
                pageProgramme.setTrepos(value);
                setDoubleLabel(label, pageProgramme.getTrepos() );
            }
            case "freqA" -> {
                pageProgramme.setFreq(value.intValue());
                // Setting an absolute frequency while wobbulation is on ends it instead of
                // refreshing the label; the controller redraw comes from finWobul.
                if (pageProgramme.getFreqF2() == 0) {
                    label.setText(pageProgramme.getPrintFreq());
                }
                else{
                    finWobul();
                }
            }
            case "largeurA" -> {
                pageProgramme.setLargeur(value.intValue());
                // The width cases also test F2, not L2, to decide whether wobbulation is active.
                if (pageProgramme.getFreqF2() == 0) {
                    label.setText(pageProgramme.getPrintLargeur());
                }
                else{
                    finWobul();
                }
            }
            case "ttravailB" -> {
                pageProgramme.setTtravail2(value);
                setDoubleLabel(label, pageProgramme.getTtravail2());
            }
            case "tmonteeB" -> {
                pageProgramme.setTmontee2(value);
                setDoubleLabel(label, pageProgramme.getTmontee2());
            }
            case "tdescenteB" -> {
                pageProgramme.setTdescente2(value);
                setDoubleLabel(label, pageProgramme.getTdescente2());
            }
            case "treposB" -> {
                pageProgramme.setTrepos2(value);
                setDoubleLabel(label, pageProgramme.getTrepos2());
            }
            case "freqB" -> {
                pageProgramme.setFreq2(value.intValue());
                if (pageProgramme.getFreqF2() == 0) {
                    label.setText(pageProgramme.getPrintFreq2());
                }
                else{
                    finWobul();
                }
            }
            case "largeurB" -> {
                pageProgramme.setLargeur2(value.intValue());
                if (pageProgramme.getFreqF2() == 0) {
                    label.setText(pageProgramme.getPrintLargeur2());
                }
                else{
                    finWobul();
                }
            }
            // Goes through the same 5..3600 clamp as stepping does.
            case "combine" -> updateCombine(label, value.intValue());
            case "repos" -> {
                pageProgramme.setTrepos(value);
                label.setText(String.format("%.1f s", pageProgramme.getTrepos()));
                // "ajust_repos" is not accepted here and falls to the default log.
                if (BFBChart != null) controller.majGraphiqueBFB(pageProgramme, BFBChart);
            }
            case "vitesse" -> {
                pageProgramme.vitesse = Math.min(10, Math.max(1, value.intValue()));
                label.setText(Integer.toString(pageProgramme.vitesse));
            }
            case "taille" -> {
                pageProgramme.taille = Math.min(10, Math.max(3, value.intValue()));
                label.setText(Integer.toString(pageProgramme.taille));
            }
            // Logged only; the button is still restyled after the switch.
            default -> Utils.debugLine("type inconnu : %s", type);
        }
        updateButDefault();
    }

    private void setDoubleLabel(Label label, double val) {
        // Locale.ROOT keeps '.' as the separator so update can parse the text back; one decimal is
        // kept, so 2.35 shows as 2.4.
        label.setText(String.format(Locale.ROOT, "%.1f", val));
    }
}

/*
 * Runs one assessment step in which the patient contracts while one or two sensor channels are
 * sampled and plotted, counting contractions and recording peak, hold time or contraction speed
 * depending on the step type. init sets the title, target levels, guide drawing and chart series
 * for the type, and enter resets counters, axes and plotted data. update takes the current sample
 * index, appends the new values, detects contractions with hysteresis on a level normalised
 * between a base and bilan.levelMax, and returns true when the step is over. exit turns the counts
 * into results on the shared bilan object, and remplirHistorique later replays the recorded series
 * into the programme history.
 */
package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class TestContractionController extends EtapeBilan {

    /**
     * Step kinds held in the type field; init's switch and the branches in enter, update and exit
     * choose behaviour from these values.
     */
    final static int typeRapides = 0;
    final static int typeLentes = 1;
    final static int typeLentesAnorectales = 2;
    final static int typeReflexe = 3;
    final static int typeReflexeNonStop = 4;
    final static int typeVerrouillage = 5;

    /**
     * Guide shapes for dessineCanvas, with values from 0 to 1 spaced evenly across the canvas:
     * three peaks for quick contractions, one plateau for held ones.
     */
    final static ArrayList<Double> profilPic = new ArrayList<Double>(Arrays.asList(0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0));
    final static ArrayList<Double> profilPlateau = new ArrayList<Double>(Arrays.asList(0.0, 1.0, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0));
    
    int type = typeRapides;
    int nbContractions = 0;
    /**
     * level is the fraction of the range where the target line is drawn, and 0 means no profile
     * series. levelHaut and levelBas are hysteresis thresholds on the normalised level: rising
     * above levelHaut starts a contraction, and falling below levelBas ends and counts it.
     */
    double level = 0.5;
    double levelHaut = 0.7;
    double levelBas = 0.3;   
    String titreEtape;

    @FXML
    Label title;
    @FXML
    Label label0;
    @FXML
    Label label1;
    @FXML
    Label label2;
    @FXML
    HBox hboxCombo;
    @FXML
    Label labelCombo;
    @FXML
    ComboBox<String> combo;
    @FXML
    Region vboxComboVol;
    @FXML
    ComboBox<String> comboCV;
    @FXML
    TextField textCV;

    @FXML
    TextField textVol1;
    @FXML
    TextField textVolCste;
    @FXML
    TextField textVol;
    @FXML
    LineChart<Number, Number> graphique;
    @FXML
    NumberAxis xAxis;
    @FXML
    NumberAxis yAxis;

    /**
     * series1 holds raw channel-1 values, series2 holds channel-2 values rescaled to channel 1's
     * maximum, seriesP holds the target profile and seriesB the base line.
     */
    XYChart.Series<Number, Number> series1, series2;
    private XYChart.Series<Number, Number> seriesP, seriesB;
    /**
     * isContract stays true from a rise above levelHaut until a fall below levelBas; startContract
     * is the wall-clock time in seconds when that rise happened.
     */
    boolean isContract;
    double startContract;
    int ymax;

    @Override
    void init(ProgBilan progBilan, int posAffichee) {
        super.init(progBilan, posAffichee);
        // Levels keep their defaults of 0.5, 0.7 and 0.3 unless a case overrides them, so
        // typeLentes draws its target at 0.5 but uses 0.5 and 0.4 as thresholds.
        switch (type) {
            case typeRapides:
                titreEtape = "Fibres_rapides";
                level = 0;
                duree = 30;
                FxUtils.setVisibility(label0, true);
                dessineCanvas(profilPic);
                label0.setText(TransientConfig.translate("contractions_rapides"));
                break;
            case typeLentes:
                titreEtape = "Fibres_lentes";
                dessineCanvas(profilPlateau);
                levelHaut = 0.5;
                levelBas = 0.4;
                label1.setText(TransientConfig.translate("maintenir_contraction"));
                break;
            case typeLentesAnorectales:
                titreEtape = "Fibres_lentes";
                dessineCanvas(profilPlateau);
                level = 0.30;
                levelHaut = 0.30;
                levelBas = 0.25;
                label1.setText(TransientConfig.translate("maintenir_contraction"));
                break;
            case typeReflexe:
                titreEtape = "reflexe_toux";
                duree = 20;
                level = 0;
                levelHaut = 0.6;
                levelBas = 0.4;
                setCombo("presence_reflexe");
                break;
            case typeReflexeNonStop:
                setComboPlusVol();
                break;
            case typeVerrouillage:
                titreEtape = "verrouillage_effort";
                duree = 40;
                levelHaut = 0.5;
                levelBas = 0.4;
                setCombo("verrouillage_ok");
                break;
        }
        title.setText(posAffichee + ". " + TransientConfig.translate(titreEtape));
        series1 = new XYChart.Series<>();
        series1.setName(Biostim.nomOfVoie(progBilan.voie1));
        graphique.getData().add(series1);
        // The chart id encodes the channel count and whether a profile is drawn, for example two
        // channels with level 0.5 give "historique2p".
        String typeGraph = (progBilan.voie2 == -1) ? "historique1" : "historique2";
        if (level != 0) {
            typeGraph += "p";
        }
        graphique.setId(typeGraph);
        if (progBilan.voie2 != -1) {
            series2 = new XYChart.Series<>();
            series2.setName(Biostim.nomOfVoie(progBilan.voie2));
            graphique.getData().add(series2);
        } else if (progBilan.bilanController instanceof BilanVaginal) {
            graphique.setLegendVisible(false);
        }
        // seriesP and seriesB are created even when not added to the chart, so updateMax and
        // updateBaseEtProfil can always clear and fill them.
        seriesP = new XYChart.Series<>();
        if (level != 0) {
            seriesP.setName(TransientConfig.translate("Profil"));
            graphique.getData().add(seriesP);
        }
        seriesB = new XYChart.Series<>();
        if (progBilan.bilanController instanceof BilanAnorectal) {
            seriesB.setName(TransientConfig.translate("Base"));
            graphique.getData().add(seriesB);
        }
    }

    void setCombo(String comboTxt) {
        FxUtils.setVisibility(label1, false);
        FxUtils.setVisibility(label2, false);
        FxUtils.setVisibility(hboxCombo, true);
        labelCombo.setText(TransientConfig.translate(comboTxt));
        // Index 0 is a blank entry and indexes 1 to 6 hold "0" to "5"; exit treats index 0 as no
        // rating chosen yet.
        combo.getItems().add(" ");
        for (int i = 0; i <= 5; i++) {
            combo.getItems().add(Integer.toString(i));
        }
        combo.getSelectionModel().select(0);
    }

    void setComboPlusVol() {
        // The non-stop reflex step sets its title, duration and level here instead of in init's
        // switch, and shows the volume block in place of the single combo.
        titreEtape = "reflexe_anal";
        duree = 90;
        level = 0;
        FxUtils.setVisibility(label1, false);
        FxUtils.setVisibility(label2, false);
        FxUtils.setVisibility(hboxCombo, false);
        FxUtils.setVisibility(vboxComboVol, true);
        comboCV.getItems().add(" ");
        for (int i = 0; i <= 5; i++) {
            comboCV.getItems().add(Integer.toString(i));
        }
        comboCV.getSelectionModel().select(0);
    }

    @Override
    void enter() {
        super.enter();
        // Ticks fall every 60 indexes, the unit that calculeStat and remplirHistorique divide by
        // to get seconds.
        xAxis.setLowerBound(0);
        xAxis.setUpperBound(endIndex);
        xAxis.setTickUnit(60);
        label2.setText("");
        isContract = false;
        nbContractions = 0;
        if (type == typeRapides) {
            label1.setText("");
            // For quick contractions the min starts at 9999 so the first sample replaces it, and
            // both maxima restart at 1 before the new peak is measured.
            bilan.levelMax = 1;
            bilan.levelMin = 9999.0;
            bilan.levelMax2 = 1;
        } else if (type == typeLentes || type == typeLentesAnorectales) {
            bilan.maintien = 0.0;
        } else if (type == typeReflexe || type == typeVerrouillage) {
            combo.getSelectionModel().select(0);
        } else if (type == typeReflexeNonStop) {
            comboCV.getSelectionModel().select(0);
        }
        // Recomputes the y axis from the reset maximum; it only redraws when the rounded bound
        // changes.
        updateMax();
        series1.getData().clear();
        if (progBilan.voie2 != -1) {
            series2.getData().clear();
        }

    }

    @Override
    void exit() {
        if (type == typeRapides) {
            bilan.nbRapides = nbContractions;
            // Calcul la vitesse des rapides
            calculeStat();
        }
        // An automatic rating is set only while the combo is still blank. The reflex step gets "5"
        // (index 6) if any contraction was counted and "0" (index 1) otherwise. The locking step
        // gets "5" for exactly one contraction, "0" for more than one, and stays blank for none.
        if (combo.getSelectionModel().getSelectedIndex() == 0) {
            if (type == typeReflexe) {
                combo.getSelectionModel().select((nbContractions > 0) ? 6 : 1);
            } else if (type == typeVerrouillage) {
                if (nbContractions == 1) {
                    combo.getSelectionModel().select(6);
                }
                if (nbContractions > 1) {
                    combo.getSelectionModel().select(1);
                }
            }
        }
        // Same automatic rating as the reflex step, applied to the non-stop step's own combo.
        if (comboCV.getSelectionModel().getSelectedIndex() == 0 && (type == typeReflexeNonStop)) {
            comboCV.getSelectionModel().select((nbContractions > 0) ? 6 : 1);
        }
    }

    private void calculeStat() {
        // On parcourt la série 1 pour voir la vitesse de contraction et de relaxation
        Double startInc = null, startDec = null;

        // 2 seuils : 20% et 80% de range
        double seuilBas = bilan.levelMin + 0.2 * (bilan.levelMax - bilan.levelMin);
        double seuilHaut = bilan.levelMin + 0.8 * (bilan.levelMax - bilan.levelMin);
        bilan.vitesseRelachement = null;
        bilan.vitesseContraction = null;
        for (int i = 0; i < series1.getData().size(); i++) {
            XYChart.Data<Number, Number> data1 = series1.getData().get(i);
            double index = data1.getXValue().doubleValue();
            // update adds y values as boxed doubles, so this cast matches what series1 holds.
            double niveau = (Double) data1.getYValue();
            // Relaxation speed is measured the same way in reverse: from the last sample above 80%
            // to the next sample below 20%, keeping the smallest time.
            if (niveau < seuilBas) {
                startInc = index;
                if (startDec != null) {
                    double tps = (index - startDec) / 60.0;
                    if ((bilan.vitesseRelachement == null) || bilan.vitesseRelachement > tps) {
                        bilan.vitesseRelachement = tps;
                    }
                    startDec = null;
                }
            }
            if (niveau > seuilHaut) {
                startDec = index;
                if (startInc != null) {
                    double tps = (index - startInc) / 60.0;
                    // Contraction speed is the time in seconds from the last sample below the 20%
                    // threshold to the next sample above 80%, keeping the fastest. Example: below
                    // at index 120 and above at index 150 gives (150-120)/60 = 0.5. Resetting
                    // startInc to null means each rise is counted only once.
                    if ((bilan.vitesseContraction == null) || bilan.vitesseContraction > tps) {
                        bilan.vitesseContraction = tps;
                    }
                    startInc = null;
                }
            }
        }
    }

    @Override
    boolean update(int currentIndex) {
        double data1 = Biostim.getVoie(progBilan.voie1);
        series1.getData().add(new XYChart.Data<>(currentIndex, data1));
        // When channel 1 reaches a new maximum, the existing channel-2 points are scaled by new
        // over old maximum, for example 50/40 = 1.25, so they stay proportional to the plot scale.
        // This is skipped while levelMax is 0 to avoid dividing by zero.
        if (data1 > bilan.levelMax) {
            if (progBilan.voie2 != -1 && (bilan.levelMax != 0)) {
                updateVoie2(data1 / bilan.levelMax);
            }
            bilan.levelMax = data1;
            if (type == typeRapides) {
                label1.setText(TransientConfig.translate("contraction_maximale", data1));
            }
            updateMax();
        }
        // A new minimum moves the base, so the profile and base lines are redrawn except in the
        // quick step, whose profile does not depend on the minimum.
        if (data1 < bilan.levelMin) {
            bilan.levelMin = data1;
            if (type != typeRapides) {
                updateBaseEtProfil();
            }
        }
        if (progBilan.voie2 != -1) {
            double data2 = Biostim.getVoie(progBilan.voie2);
            // A new channel-2 maximum scales earlier points by old over new, for example 20/25 =
            // 0.8, because each point was plotted relative to the old maximum.
            if (data2 > bilan.levelMax2) {
                updateVoie2(bilan.levelMax2 / data2);
                bilan.levelMax2 = data2;
            }
            // Channel 2 is plotted so its maximum lines up with channel 1's maximum, for example
            // data2 12, levelMax2 24 and levelMax 60 give 30.
            series2.getData().add(new XYChart.Data<>(currentIndex, (data2 * bilan.levelMax) / bilan.levelMax2));

        }

        // non-stop, on décale l'axe x
        if ((type == typeReflexeNonStop) && currentIndex >= endIndex) {
            xAxis.setLowerBound(currentIndex - endIndex);
            xAxis.setUpperBound(currentIndex);
            while (series1.getData().get(0).getXValue().intValue() < currentIndex - endIndex) {
                series1.getData().remove(0);
                if (progBilan.voie2 != -1) {
                    series2.getData().remove(0);
                }
            }
        }
        // Hysteresis example with thresholds 0.7 and 0.3: a rise to 0.8 starts a contraction, a
        // dip to 0.5 does not count, and a drop to 0.2 counts one.
        double niveauRelatif = levelOfValue(data1);
        if (niveauRelatif > levelHaut) {
            if (!isContract) {
                startContract = System.currentTimeMillis() / 1000.0;
            }
            isContract = true;
        }
        if (niveauRelatif < levelBas) {
            if (isContract) {
                nbContractions++;
                if (type == typeRapides) {
                    label2.setText(TransientConfig.translate("nombre_contractions", nbContractions));
                }
            }
            isContract = false;
        }
        // Mise à jour du temps que le maintient de contraction
        if ((type == typeLentes || type == typeLentesAnorectales) && isContract) {
            // The step's duree field is not changed here, so the step length is left unchanged.
            double dureeMaintien = System.currentTimeMillis() / 1000.0 - startContract;
            if (dureeMaintien > bilan.maintien) {
                bilan.maintien = dureeMaintien;
                label2.setText(TransientConfig.translate("duree_maintien", dureeMaintien));
            }
        }
        // The step ends once the index passes endIndex, except the non-stop step, which never ends
        // on its own.
        return (type != typeReflexeNonStop) && (endIndex < currentIndex);
    }

    private void updateVoie2(double coef) {
        // Rebuilds series2 from a copy using new Data objects, multiplying each y value by coef.
        ArrayList<XYChart.Data<Number, Number>> old = new ArrayList<>(series2.getData());
        series2.getData().clear();
        for (XYChart.Data<Number, Number> xy : old) {
            series2.getData().add(new XYChart.Data<>(xy.getXValue(),
                    xy.getYValue().doubleValue() * coef));
        }
    }

    double levelOfValue(double value) {
        // The zero point is the anal pressure when it is set and below the maximum, otherwise
        // levelMin. For example, with min 10 and max 60, a value of 35 gives 0.5.
        if (bilan.pressionAnale != null && bilan.pressionAnale < bilan.levelMax) {
            return (value - bilan.pressionAnale) / (bilan.levelMax - bilan.pressionAnale);
        }
        return (value - bilan.levelMin) / (bilan.levelMax - bilan.levelMin);
    }

    void updateMax() {
        // Rounds the maximum up to a multiple of 10, so 43.2 gives 50 and 40 stays 40.
        int newymax = (int) (10 * Math.ceil(bilan.levelMax * 0.1));
        if (ymax != newymax) {
            ymax = newymax;
            yAxis.setUpperBound(ymax);
            yAxis.setTickUnit(BilanController.getTickUnit(yAxis.getUpperBound()));
            seriesP.getData().clear();
            // The quick profile repeats every 180 indexes and is sampled every 60, giving 0 at 0,
            // ymax at 60, then 0 at 120 and 180, which matches the peaks in profilPic.
            if (type == typeRapides) {
                for (int i = 0; i < endIndex; i += 60) {
                    int j = i % (3 * 60);
                    double val = 0;
                    if (j < 60) {
                        val = j * ymax / 60.0;
                    } else if (j < 120) {
                        val = (120 - j) * ymax / 60.0;
                    }
                    seriesP.getData().add(new XYChart.Data(i, val));
                }
            }
            // The profile and base depend on levelMax, so they are redrawn whenever the axis bound
            // changes.
            updateBaseEtProfil();
        }
    }

    private void updateBaseEtProfil() {
        seriesB.getData().clear();
        double min = bilan.levelMin;
        // The anal pressure replaces levelMin as the base only while it is below 90% of the
        // maximum; only then is a base line drawn.
        if (bilan.pressionAnale != null && bilan.pressionAnale < bilan.levelMax * 0.9) {
            min = bilan.pressionAnale;
            // La base est tracée au niveau de la pression anale
            seriesB.getData().add(new XYChart.Data(0, min));
            seriesB.getData().add(new XYChart.Data(endIndex, min));
        }
        if (level != 0) {
            seriesP.getData().clear();
            // Horizontal target line across the whole step, for example min 20, max 60 and level
            // 0.3 put it at 32.
            seriesP.getData().add(new XYChart.Data(0, min + (bilan.levelMax - min) * level));
            seriesP.getData().add(new XYChart.Data(endIndex, min + (bilan.levelMax - min) * level));
        }
    }

    // Retourne le temps nécéssaire
    double remplirHistorique(double startTime) {
        // Each sample is logged at startTime + index/60, so index 120 lands two units after
        // startTime. Channel-2 values are multiplied by levelMax2/levelMax to undo the plotting
        // scale. Points are paired by position, which holds because update appends to both series
        // together. The return value is duree, not the span of the recorded data.
        Main.progEnCours.historique.addEvent(TransientConfig.translate(titreEtape), startTime);
        for (int i = 0; i < series1.getData().size(); i++) {
            XYChart.Data<Number, Number> data1 = series1.getData().get(i);
            double index = data1.getXValue().doubleValue();
            double valeur1 = (Double) data1.getYValue();
            if (series2 != null) {
                XYChart.Data<Number, Number> data2 = series2.getData().get(i);
                double valeur2 = data2.getYValue().doubleValue() * bilan.levelMax2 / bilan.levelMax;
                Main.progEnCours.historique.ajouteValeur(startTime + index / 60.0, valeur1, valeur2);
            } else {
                Main.progEnCours.historique.ajouteValeur(startTime + index / 60.0, valeur1);
            }
        }
        return duree;
    }

    @Override
    boolean etapeFaite() {
        // The step counts as done once its last sample index exceeds 300, which the /60
        // conversions treat as five seconds.
        if (series1.getData().isEmpty()) {
            return false;
        }
        int maxIndex = series1.getData().get(series1.getData().size() - 1).getXValue().intValue();
        return (maxIndex > 300);
    }

    public void dessineCanvas(ArrayList<Double> values) {
        // The canvas takes the anchor's minimum size. Each segment joins consecutive values, and y
        // = (1.03 - v)(height - 1)/1.06 keeps a small margin, placing 1 near the top and 0 near
        // the bottom.
        double width = anchorCanvas.getMinWidth();
        double height = anchorCanvas.getMinHeight();
        final Canvas canvas = new Canvas(width, height);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setLineWidth(3);
        for (int i = 1; i < values.size(); i++) {
            gc.strokeLine((i - 1) * (width - 1) / values.size(), (1.03 - values.get(i - 1)) * (height - 1) / 1.06, i * (width - 1) / values.size(), (1.03 - values.get(i)) * (height - 1) / 1.06);
        }
        gc.setStroke(Color.RED);
        FxUtils.setAnchorMargin(canvas);
        anchorCanvas.getChildren().add(canvas);
    }

}

/*
 * Draws a scrolling chart that plots the measured channel-1 level against the target profile in
 * the biofeedback view. The constructor builds a line chart with hidden axes, a fixed y range of
 * -10 to 110, a vertical marker at the current time and two series. It fills both series through
 * updateProfil and adds the chart to the controller's history anchor. Each call to update moves
 * the x window to [now - dureeHistorique, now + dureeAvance], appends one measured point and one
 * profile point ahead of now, and drops points that have fallen off the left edge.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.LineChartWithMarkers;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

class HistoriqueEmbarque {
    private final BiofeedbackController controller;
    /**
     * Fraction of the anchor height given to the chart; updateSize puts its top at 70% of the
     * remaining gap, so (1 - 0.85) * 0.7 = 10.5% of the height.
     */
    private static final double sizey = 0.85;
    private final LineChartWithMarkers<Number, Number> historyChart;
    private final XYChart.Data<Number,Number> verticalMarker;
    private final NumberAxis xAxis;
    private final XYChart.Series<Number, Number>  pointsHistorique;
    private final XYChart.Series<Number, Number>  pointsProfil;
    /**
     * Seconds of past shown left of the marker; the constructor rescales it by the scroll speed.
     */
    private int dureeHistorique = 20; // en s
    private final int dureeAvance;
    private boolean firstStart = true;



    HistoriqueEmbarque(BiofeedbackAnimation animation){
        this.controller = animation.controller;
        // Integer arithmetic: a scroll speed of 10 keeps 20 s, 20 gives 10 s and 5 gives 40 s; a
        // speed of 0 throws ArithmeticException.
        dureeHistorique = dureeHistorique*10/ Main.getConfig().getVitesseDefilement();
        // dureeAvance is the profile look-ahead shown right of the marker: 1 s in ghost mode, the
        // full history length for profile type 1, otherwise a sixth of it by integer division (20
        // / 6 = 3 s).
        if (Main.progEnCours.currentProgram.ghost){
            dureeAvance = 1; // independemment de la duree_Historique
        } else {
            if (controller.profil.typeProfil() == 1) {
                dureeAvance = dureeHistorique;
            } else {
                dureeAvance = dureeHistorique / 6;
            }
        }
        this.xAxis = new NumberAxis();
        xAxis.setTickLabelsVisible(false);
        xAxis.setTickMarkVisible(false);
        xAxis.setMinorTickVisible(false);
        xAxis.setForceZeroInRange(false);
        xAxis.setAutoRanging(false);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setTickLabelsVisible(false);
        yAxis.setTickMarkVisible(false);
        yAxis.setMinorTickVisible(false);
        yAxis.setTickUnit(10);
        yAxis.setAutoRanging(false);
        yAxis.setLowerBound(-10);
        yAxis.setUpperBound(110);
        this.historyChart  = new LineChartWithMarkers<>(xAxis, yAxis);
        historyChart.setId("historique");
        // Called only after historyChart is assigned, so the null guard in updateSize lets the
        // layout through.
        updateSize();
        historyChart.setVerticalZeroLineVisible(false);
        historyChart.setVerticalGridLinesVisible(false);

        // Its x value is moved to the current time by update, which keeps the cursor line on
        // "now".
        this.verticalMarker = new XYChart.Data<>(0.0, 0.0);
        historyChart.addVerticalValueMarker(verticalMarker);

        historyChart.setAnimated(false);
        historyChart.setCreateSymbols(false);

        pointsHistorique = new XYChart.Series<>();
        pointsHistorique.setName(Biostim.nomOfVoie(controller.cvoie1));
        historyChart.getData().add(pointsHistorique);

        pointsProfil = new XYChart.Series<>();
        pointsProfil.setName(TransientConfig.translate("Profil"));
        updateProfil();
        historyChart.getData().add(pointsProfil);

        controller.histoAnchor.getChildren().add(historyChart);
    }

    void updateSize(){
        if (historyChart != null){
            historyChart.setLayoutY(controller.biofeedbackAnimation.anchorHeight * (1 - sizey) * 0.7);
            historyChart.setPrefSize(controller.biofeedbackAnimation.widthHistorique, controller.biofeedbackAnimation.anchorHeight * sizey);
        }

    }

    void updateProfil(){
        // Both series are rebuilt only while the history checkbox is ticked; otherwise their
        // contents are left as they are.
        if (controller.checkHistorique.isSelected()) {
            pointsProfil.getData().clear();
            // Start of the window relative to now, clamped at session start: with dureeSecondes 5
            // and a 20 s history, debut is -5, so the profile is sampled from absolute time 0.
            double debut = Math.max(-controller.dureeSecondes, -dureeHistorique);
            // Samples the profile every 0.1 s from debut up to, but not including, dureeAvance,
            // and stores each point at its absolute time d.
            for (double x = debut; x < dureeAvance; x += 0.1) {
                double d = x + controller.dureeSecondes;
                double nivProfil = controller.biofeedbackAnimation.profToAff(controller.profil.getVal(d));
                pointsProfil.getData().add(new XYChart.Data<>(d, nivProfil));

            }

            pointsHistorique.getData().clear();
            ArrayList<Integer> temps = Main.progEnCours.historique.temps;
            ArrayList<Double> voie1 = Main.progEnCours.historique.niveauVoie1;
            for (int j = 0; j < temps.size(); j++) {
                // Stored times are in hundredths of a second and are shifted by the page start
                // time, e.g. 1530 with start 10 gives 5.3; only points whose time exceeds debut
                // are kept.
                double t = (temps.get(j)) / 100.0 - Main.progEnCours.revoir.startPageTime;
                if (t > debut)   pointsHistorique.getData().add(new XYChart.Data<>(t, controller.biofeedbackAnimation.niv1AffOfReel(voie1.get(j))));
            }
        }
    }

    void update(){
        // On the first call only, every node with style class default-color0 (the first series,
        // pointsHistorique) is given the channel-1 colour for both stroke and background.
        if (firstStart){
            firstStart = false;
            String color =  Main.getConfig().couleurVoie1;
            final String style = String.format("-fx-stroke: %s;  -fx-background-color: %s;", color, color);
            for (Node n : controller.histoAnchor.lookupAll(".default-color0")) n.setStyle(style);
        }
        if (controller.started && controller.checkHistorique.isSelected()) {
            xAxis.setLowerBound(controller.dureeSecondes - dureeHistorique);
            xAxis.setUpperBound(controller.dureeSecondes + dureeAvance);
            verticalMarker.setXValue(controller.dureeSecondes);
            pointsHistorique.getData().add(new XYChart.Data<>(controller.dureeSecondes, controller.niveauVoie1Aff));
            // The profile point is added at the right edge of the window, so the profile curve
            // always reaches past the marker.
            double nivProfil = controller.biofeedbackAnimation.profToAff(controller.profil.getVal(controller.dureeSecondes + dureeAvance));
            pointsProfil.getData().add(new XYChart.Data<>(controller.dureeSecondes + dureeAvance, nivProfil));
            // get(0) cannot fail here, because a point was just added at dureeSecondes, which is
            // never below the left bound while dureeHistorique is non-negative; trimming therefore
            // stops at that point at the latest.
            XYChart.Data<Number, Number> data = pointsHistorique.getData().get(0);
            while ((double) data.getXValue() < controller.dureeSecondes - dureeHistorique) {
                pointsHistorique.getData().remove(0);
                data = pointsHistorique.getData().get(0);
            }
            data = pointsProfil.getData().get(0);
            // The same reasoning applies to the profile series, whose newest point sits at now +
            // dureeAvance.
            while ((double) data.getXValue() < controller.dureeSecondes - dureeHistorique) {
                pointsProfil.getData().remove(0);
                data = pointsProfil.getData().get(0);
            }
        }
    }
}

/*
 * Anal pressure step, run in two phases on the first channel. In the first phase the peak is
 * tracked; once it exceeds 30 and the reading falls below half of it, the peak is stored as the
 * anal pressure and a 300-index (5 s) countdown begins. When the countdown runs out the view
 * switches to a second chart. There the pressure must stay within 10% of the stored value for more
 * than 300 indices without a break, which completes the step.
 */
package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.LineChartWithMarkers;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class PressionAnaleController extends EtapeBilan {
   @FXML
   Label title;
   @FXML
   Label commentaire;
   @FXML
   Label pressionField;
   @FXML
   LineChartWithMarkers<Number, Number> graphique;
   @FXML
   NumberAxis xAxis;
   @FXML
   NumberAxis yAxis;
   @FXML
   AnchorPane partGraph2;
   @FXML
   LineChartWithMarkers<Number, Number> graphique2;
   @FXML
   NumberAxis xAxis2;
   @FXML
   NumberAxis yAxis2;
   /**
    * Running extremes used for the axis and band marker; `enter` seeds the minimum at 5000 so the
    * first sample replaces it, and `levelMax` carries over into the second phase.
    */
   private double levelMin;
   private double levelMax;
   private XYChart.Data<Number, Number> horizontalRangeMarker1;
   private XYChart.Series<Number, Number> series1;
   private XYChart.Data<Number, Number> horizontalRangeMarker2;
   private XYChart.Series<Number, Number> series2;
   private boolean isRetour = false;
   private int startRetour;

   @Override
   void init(ProgBilan progBilan, int posAffichee) {
      super.init(progBilan, posAffichee);
      // The position prefix, such as "1. ", is stripped again by `remplirHistorique`, which drops
      // the first three characters.
      this.title.setText(posAffichee + ". " + this.title.getText());
      this.series1 = new XYChart.Series();
      this.graphique.getData().add(this.series1);
      this.xAxis.setTickUnit(60.0D);
      this.series2 = new XYChart.Series();
      this.graphique2.getData().add(this.series2);
   }

   @Override
   void enter() {
      super.enter();
      this.isRetour = false;
      this.series1.getData().clear();
      this.series2.getData().clear();
      this.pressionField.setText("");
      // Overrides the 3600 set by `super.enter`: `Integer.MAX_VALUE` means no countdown is
      // running, in either phase.
      this.endIndex = Integer.MAX_VALUE;
      this.levelMin = 5000.0D;
      this.levelMax = 0.0D;
   }

   @Override
   boolean update(int currentIndex) {
      try {
         double pression = Biostim.getVoie(this.progBilan.voie1);
         if (!this.isRetour) {
            // First phase: measure the maximum pressure
            if (pression < this.levelMin) {
               this.levelMin = pression;
               this.updateMinMax();
            }

            if (pression > this.levelMax) {
               this.levelMax = pression;
               // A new peak cancels a running countdown, so the drop test below fires again later
               // and stores the newer peak.
               this.endIndex = Integer.MAX_VALUE;
               this.updateMinMax();
            }

            this.addDataToSerie1(currentIndex, pression);
            // Example: a peak of 40 followed by a reading of 19 (below 20) stores 40 and ends at
            // the current index plus 300; peaks of 30 or less never trigger.
            if (this.levelMax > 30.0D && pression < this.levelMax * 0.5D && this.endIndex == Integer.MAX_VALUE) {
               this.bilan.pressionAnale = this.levelMax;
               this.pressionField.setText(TransientConfig.translate("pression_anale", this.levelMax));
               this.endIndex = currentIndex + 300;
            }

            // The comparison is strict, so the phase switches on the first tick more than 300
            // indices after the drop.
            if (this.endIndex < currentIndex) {
               this.isRetour = true;
               this.startRetour = currentIndex + 1;
               this.endIndex = Integer.MAX_VALUE;
               this.commentaire.setText(TransientConfig.translate("placer_sonde"));
               this.setMainVbox();
               this.updateMinMax2();
            }

            return false;
         } else {
            // Second phase: hold the pressure within 10% of the measured value
            if (pression > this.levelMax) {
               this.levelMax = pression;
               this.updateMinMax2();
            }

            this.addDataToSerie2(currentIndex, pression);
            // With a stored pressure of 50 the band is 45 to 55; entering it starts one countdown,
            // and any reading outside it resets the countdown, so the hold must be unbroken.
            if (pression >= this.bilan.pressionAnale * 0.9D && pression <= this.bilan.pressionAnale * 1.1D) {
               if (this.endIndex == Integer.MAX_VALUE) {
                  this.commentaire.getStyleClass().setAll(new String[]{"labelConfiguration", "green"});
                  this.endIndex = currentIndex + 300;
               }
            } else {
               this.commentaire.getStyleClass().setAll(new String[]{"labelConfiguration", "red"});
               this.endIndex = Integer.MAX_VALUE;
            }

            return this.endIndex < currentIndex;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   void setMainVbox() {
      // Also reached through `setStyle` on every display refresh, so the chart and instruction
      // shown follow the current phase.
      if (this.isRetour) {
         this.commentaire.setText(TransientConfig.translate("placer_sonde"));
         this.mainVbox.getChildren().setAll(new Node[]{this.partText, this.partGraph2});
         String color = Main.getConfig().couleurVoie1;
         String style = String.format("-fx-stroke: %s;  -fx-background-color: %s;", color, color);

         // Gives the holding chart's series the first channel's configured colour through JavaFX's
         // default style class for the first series.
         for(Node n : this.partGraph2.lookupAll(".default-color0")) {
            n.setStyle(style);
         }
      } else {
         this.commentaire.setText(TransientConfig.translate("inserer_sonde"));
         this.mainVbox.getChildren().setAll(new Node[]{this.partText, this.partGraph});
      }

      // Resetting the style classes drops any green or red state until the next reading sets it
      // again.
      this.commentaire.getStyleClass().setAll(new String[]{"labelConfiguration"});
   }

   @Override
   void setMainHbox() {
      super.setMainHbox();
      this.commentaire.setText("");
   }

   private void updateMinMax() {
      // The peak is clamped to the channel maximum before the axis is sized. The upper bound
      // leaves about 20% headroom rounded up to a multiple of ten: a peak of 42 gives ceil(5.04) =
      // 6, so 60.
      this.levelMax = Math.min(this.levelMax, Biostim.getMaxVoie(this.progBilan.voie1));
      this.levelMin = Math.max(this.levelMin, 0.0D);
      this.yAxis.setUpperBound(10.0D * Math.ceil(this.levelMax * 0.12D));
      this.yAxis.setTickUnit(BilanController.getTickUnit(this.yAxis.getUpperBound()));
      if (this.horizontalRangeMarker1 != null) {
         this.graphique.removeHorizontalRangeMarker(this.horizontalRangeMarker1);
      }

      this.horizontalRangeMarker1 = new XYChart.Data(this.levelMin, this.levelMax);
      this.graphique.addHorizontalRangeMarker(this.horizontalRangeMarker1);
   }

   private void addDataToSerie1(int currentIndex, Double data) {
      // Adding the point first means the trimming loop always stops at it, so the list is never
      // emptied.
      this.series1.getData().add(new XYChart.Data(currentIndex, data));

      // Keep only the last duree seconds of points
      while(this.series1.getData().get(0).getXValue().intValue() < currentIndex - this.duree * 60) {
         this.series1.getData().remove(0);
      }

      // Example: at index 5000 the window is 1400 to 4999; before index 3600 it stays 0 to 3599.
      int start = Math.max(0, currentIndex - this.duree * 60);
      this.xAxis.setLowerBound(start);
      this.xAxis.setUpperBound(start + this.duree * 60 - 1);
   }

   private void updateMinMax2() {
      this.levelMax = Math.min(this.levelMax, Biostim.getMaxVoie(this.progBilan.voie1));
      this.levelMin = Math.max(this.levelMin, 0.0D);
      this.yAxis2.setUpperBound(10.0D * Math.ceil(this.levelMax * 0.12D));
      this.yAxis2.setTickUnit(BilanController.getTickUnit(this.yAxis2.getUpperBound()));
      if (this.horizontalRangeMarker2 != null) {
         this.graphique2.removeHorizontalRangeMarker(this.horizontalRangeMarker2);
      }

      // This band marks the 10% target around the stored pressure, not the measured range.
      this.horizontalRangeMarker2 = new XYChart.Data(this.bilan.pressionAnale * 0.9D, this.bilan.pressionAnale * 1.1D);
      this.graphique2.addHorizontalRangeMarker(this.horizontalRangeMarker2);
   }

   private void addDataToSerie2(int currentIndex, Double data) {
      this.series2.getData().add(new XYChart.Data(currentIndex, data));

      while(this.series2.getData().get(0).getXValue().intValue() < currentIndex - this.duree * 60) {
         this.series2.getData().remove(0);
      }

      // The lower bound starts at `startRetour`, so the holding chart begins where the second
      // phase started.
      int start = Math.max(this.startRetour, currentIndex - this.duree * 60);
      this.xAxis2.setLowerBound(start);
      this.xAxis2.setUpperBound(start + this.duree * 60 - 1);
   }

   double remplirHistorique(double startTime) {
      Main.progEnCours.historique.addEvent(this.title.getText().substring(3), startTime);

      // Only first-phase points still inside the trimmed window are recorded, at `startTime` plus
      // index/60 seconds; when a second channel is configured a 0 is written as its value.
      for(XYChart.Data<Number, Number> data1 : this.series1.getData()) {
         double index = data1.getXValue().doubleValue();
         if (Main.progEnCours.currentProgram.getVoieBFB2() != -1) {
            Main.progEnCours.historique.ajouteValeur(startTime + index / 60.0D, data1.getYValue().doubleValue(), 0.0D);
         } else {
            Main.progEnCours.historique.ajouteValeur(startTime + index / 60.0D, data1.getYValue().doubleValue());
         }
      }

      // Returns a fixed 60 however long the step actually ran, so the next step's history starts
      // 60 later.
      return this.duree;
   }

   @Override
   boolean etapeFaite() {
      // Always false, so this step never makes `ProgBilan.isNonVide` return true.
      return false;
   }
}

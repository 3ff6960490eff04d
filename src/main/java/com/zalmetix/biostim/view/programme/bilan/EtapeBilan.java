/*
 * Base for one assessment step driven by `ProgBilan`. `init` links the step to the running
 * assessment and `enter` resets it each time it becomes current. `update` receives the elapsed
 * index on each tick and returns true once the step is complete. `setStyle` moves the shared text
 * and graph panes between a vertical and a horizontal layout.
 */
package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.zdata.Bilan;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public abstract class EtapeBilan {
   ProgBilan progBilan;
   Bilan bilan;
   /**
    * Step length in seconds; indices count sixtieths of a second, so `enter` turns the default 60
    * into an end index of 3600.
    */
   int duree = 60;
   int endIndex;
   @FXML
   AnchorPane mainNode;
   @FXML
   HBox mainHbox;
   @FXML
   VBox mainVbox;
   @FXML
   AnchorPane partText;
   @FXML
   AnchorPane anchorCanvas;
   @FXML
   AnchorPane partGraph;

   void init(ProgBilan progBilan, int posAffichee) {
      this.progBilan = progBilan;
      this.bilan = progBilan.bilan;
   }

   void enter() {
      this.endIndex = this.duree * 60;
   }

   void exit() {
   }

   void setStyle(boolean isEnCours, boolean isPause, boolean isOver) {
      // The running step is laid out vertically, the others horizontally
      if (isEnCours && !isPause) {
         this.setMainVbox();
         FxUtils.setVisibility(this.mainHbox, false);
         FxUtils.setVisibility(this.mainVbox, true);
      } else {
         this.setMainHbox();
         FxUtils.setVisibility(this.mainHbox, true);
         FxUtils.setVisibility(this.mainVbox, false);
      }

      // `ProgBilan` passes its global pause flag to every step, so while paused every step stays
      // visible and only the current one gets the highlight class.
      if (isEnCours && isPause) {
         this.mainHbox.getStyleClass().setAll(new String[]{"bilanActionEnCours"});
      } else {
         this.mainHbox.getStyleClass().clear();
      }

      FxUtils.setVisibility(this.mainNode, isEnCours || isPause || isOver);
   }

   void setMainVbox() {
      this.mainVbox.getChildren().setAll(new Node[]{this.partText, this.partGraph});
   }

   void setMainHbox() {
      this.mainHbox.getChildren().setAll(new Node[]{this.partText, this.partGraph});
   }

   abstract boolean update(int currentIndex);

   @FXML
   void start() {
      int etape = this.progBilan.bilanController.etapes.indexOf(this);
      // A step can be started only if it is registered (`indexOf` gives -1 otherwise) and lies at
      // most one past the current step, so earlier steps can be redone but none skipped.
      if (etape != -1 && etape <= this.progBilan.etape + 1) {
         this.progBilan.changeEtape(etape, true);
      }

   }

   abstract boolean etapeFaite();
}

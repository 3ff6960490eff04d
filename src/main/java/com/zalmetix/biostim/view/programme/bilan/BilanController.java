package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.view.programme.MenuBasController;
import com.zalmetix.biostim.view.programme.TarageController;
import com.zalmetix.biostim.zdata.Bilan;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;

/**
 * Classe parente des écrans de bilan (anorectal, vaginal) : la liste des étapes, le titre,
 * le commentaire et la zone imprimée.
 */
public abstract class BilanController {
   @FXML
   Label title;
   @FXML
   MenuBasController menuBasController;
   @FXML
   Node anchorCommentaire;
   @FXML
   TextInputControl commentaire;
   @FXML
   Node printZone;
   // Les étapes dans l'ordre où elles sont jouées
   final List<EtapeBilan> etapes = new ArrayList<>();

   abstract void init();

   abstract void exit(Bilan bilan);

   /**
    * Les courbes des étapes prennent les couleurs des voies de la configuration (série 0 = voie 1, série 1 = voie 2).
    */
   void changeCouleurVoies() {
      // These are CSS looked-up colors set on printZone, so the charts inside inherit
      // CHART_COLOR_1 and CHART_COLOR_2.
      printZone.setStyle(String.format("CHART_COLOR_1: %s; CHART_COLOR_2: %s;",
            Main.getConfig().couleurVoie1, Main.getConfig().couleurVoie2));
   }

   static double getTickUnit(double max) {
      // Gives the same tick step that TarageController uses for a given maximum.
      return TarageController.tickUnit(max);
   }
}

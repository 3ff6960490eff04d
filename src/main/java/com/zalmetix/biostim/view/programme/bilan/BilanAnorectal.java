/*
 * Anorectal assessment screen controller. `init` registers four steps: anal pressure, then three
 * contraction tests, the last two switched to other test types. When the assessment ends, `exit`
 * copies the third contraction test's combo and volume fields into the `Bilan` and lays each
 * step's recorded curve end to end in the programme history. `printHistory` prints the history
 * zone as a PDF for the current patient.
 */
package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Patient;

import javafx.fxml.FXML;

public class BilanAnorectal extends BilanController {
   @FXML
   private PressionAnaleController pressionAnaleController;
   @FXML
   private TestContractionController testContractionController;
   @FXML
   private TestContractionController testContraction2Controller;
   @FXML
   private TestContractionController testContraction3Controller;

   @Override
   void init() {
      // The order of these additions sets each step's displayed number and the order in which
      // `ProgBilan` runs them.
      this.etapes.add(this.pressionAnaleController);
      this.etapes.add(this.testContractionController);
      this.etapes.add(this.testContraction2Controller);
      this.testContraction2Controller.type = TestContractionController.typeLentesAnorectales;
      this.etapes.add(this.testContraction3Controller);
      this.testContraction3Controller.type = TestContractionController.typeReflexeNonStop;
   }

   @Override
   void exit(Bilan bilan) {
      // The selected combo index is stored negated: with nothing selected JavaFX returns -1, so
      // the field becomes 1, and index 2 is saved as -2.
      bilan.reflexeAnal = -this.testContraction3Controller.comboCV.getSelectionModel().getSelectedIndex();

      try {
         // A blank or non-numeric entry throws and is ignored, so the field keeps its previous
         // value; the three volumes below behave the same way.
         bilan.volReflexeAnal = Integer.parseInt(this.testContraction3Controller.textCV.getText());
      } catch (Exception e) {
      }

      try {
         bilan.volPremiereSensation = Integer.parseInt(this.testContraction3Controller.textVol1.getText());
      } catch (Exception e) {
      }

      try {
         bilan.volSensationConstante = Integer.parseInt(this.testContraction3Controller.textVolCste.getText());
      } catch (Exception e) {
      }

      try {
         bilan.volumeRectal = Integer.parseInt(this.testContraction3Controller.textVol.getText());
      } catch (Exception e) {
      }

      // Each step's history is appended after the previous one's duration
      double start = 0.0;
      start += this.pressionAnaleController.remplirHistorique(start);
      start += this.testContractionController.remplirHistorique(start);
      start += this.testContraction2Controller.remplirHistorique(start);
      this.testContraction3Controller.remplirHistorique(start);
   }

   @FXML
   private void printHistory() {
      Patient patient = Main.getCurrentPatient();
      String name = patient != null ? patient.getName() : "";
      String titre = patient != null ? patient.getNameAndId() : "";
      Pdf.createBilanPDF(null, this.printZone, name, titre, true, true);
   }
}

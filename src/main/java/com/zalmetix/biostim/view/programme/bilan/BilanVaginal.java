/*
 * Vaginal assessment screen controller that runs four contraction tests, the last three switched
 * to slow, reflex and locking types. On exit it stores the reflex and locking choices in the
 * `Bilan` and chains each test's history one after another. `printHistory` prints the history zone
 * as a PDF for the current patient.
 */
package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Patient;

import javafx.fxml.FXML;

public class BilanVaginal extends BilanController {
   @FXML
   private TestContractionController testContraction1Controller;
   @FXML
   private TestContractionController testContraction2Controller;
   @FXML
   private TestContractionController testContraction3Controller;
   @FXML
   private TestContractionController testContraction4Controller;

   @Override
   void init() {
      this.etapes.add(this.testContraction1Controller);
      this.etapes.add(this.testContraction2Controller);
      this.testContraction2Controller.type = TestContractionController.typeLentes;
      this.etapes.add(this.testContraction3Controller);
      this.testContraction3Controller.type = TestContractionController.typeReflexe;
      this.etapes.add(this.testContraction4Controller);
      this.testContraction4Controller.type = TestContractionController.typeVerrouillage;
   }

   @Override
   void exit(Bilan bilan) {
      // Selected indices are stored negated, so an empty selection (-1) is saved as 1 and index 3
      // as -3.
      bilan.reflexe = -this.testContraction3Controller.combo.getSelectionModel().getSelectedIndex();
      bilan.verrouillage = -this.testContraction4Controller.combo.getSelectionModel().getSelectedIndex();
      // Each call returns an offset that moves the start of the next test's history along.
      double start = 0.0;
      start += this.testContraction1Controller.remplirHistorique(start);
      start += this.testContraction2Controller.remplirHistorique(start);
      start += this.testContraction3Controller.remplirHistorique(start);
      this.testContraction4Controller.remplirHistorique(start);
   }

   @FXML
   private void printHistory() {
      Patient patient = Main.getCurrentPatient();
      // Without a current patient both texts stay empty and the PDF is still produced.
      String name = "";
      String titre = "";
      if (patient != null) {
         name = patient.getName();
         titre = patient.getNameAndId();
      }

      Pdf.createBilanPDF(null, this.printZone, name, titre, false, true);
   }
}

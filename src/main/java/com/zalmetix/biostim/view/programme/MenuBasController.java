/*
 * Holds the bottom navigation bar's labels so a page controller can attach its own click handlers
 * through the getters. It also shows the running programme's remaining page time and sets the logo
 * background and a full-screen toggle.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.view.main.MenuController;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

/** Cette classe permet la gestion du menu du bas */
public class MenuBasController {

  @FXML
  private AnchorPane time;

  @FXML
  private Label logoMenuBasBiostim;

  @FXML
  private Label labelSuivant;

  @FXML
  private Label labelPrecedent;

  @FXML
  private Label labelStop;

  @FXML
  private Label labelPause;

  @FXML
  private Label labelTime;
  
  /**
   * Does nothing while the programme has no remaining page duration. The time pane is shown and
   * its width adjusted only when it is found hidden; later calls just refresh the text.
   */
  public void afficheDureeRestante() {
    if (Main.progEnCours.getPageDureeRestante() != null) {
      if (!time.isVisible()) {
        FxUtils.setVisibility(time, true);
        FxUtils.adjustLabelTimeAndBackgroundWidth(labelTime);
      }
      labelTime.setText(Main.progEnCours.getPageDureeRestanteString());
    }
  }
  
  public Label getLabelSuivant() {
    return labelSuivant;
  }
  
  public Label getLabelPrecedent() {
    return labelPrecedent;
  }
  
  public Label getLabelStop() {
    return labelStop;
  }
  
  public Label getLabelPause() {
    return labelPause;
  }
  
  public void initLogo() {
    FxUtils.setBackGroundInJar(logoMenuBasBiostim, MenuController.logoName,130.0, true);
  }

  @FXML
  private void setFullScreen() {
    MenuController.setFullScreen();
  }
}

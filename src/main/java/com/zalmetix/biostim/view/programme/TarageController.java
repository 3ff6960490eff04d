/*
 * Drives a calibration page for one channel. setMain reads the channel from the current page and
 * wires the bottom menu, then either starts a Blueback calibration sequence or builds a scrolling
 * chart with adjustable min and max limits. A JavaFX AnimationTimer computes elapsed seconds from
 * startTime, counts down the remaining page time and calls timerDraw each frame. timerDraw samples
 * the channel, widens the stored range, and runs the goniometer reference step or the anorectal
 * probe placement steps. Every navigation path goes through stopTarrage, which stops the timer and
 * writes the final min, max and base values before changing page.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.graph.LineChartWithMarkers;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/** Cette fenêtre est une fenêtre de tarage. */
public class TarageController extends Controller {

  /**
   * Width in seconds of the visible time window; addDataToGraphique drops points older than this.
   */
  private static final double dureeVisu = 20.;

  /**
   * Channel number of the current page, set once in setMain and used for every level read and
   * limit update.
   */
  private int voie;

  @FXML
  private HBox tarageClassique;

  @FXML
  private LineChartWithMarkers<Number, Number> sc;

  @FXML
  private NumberAxis xAxis;

  @FXML
  private NumberAxis yAxis;

  @FXML
  private Label title;

  @FXML
  private Label currentValue;

  @FXML
  private HBox hboxLimMax;

  @FXML
  private Button plusLimMax;

  @FXML
  private Label valLimMax;

  @FXML
  private Button moinLimMax;

  @FXML
  private HBox hboxLimMin;

  @FXML
  private Button plusLimMin;

  @FXML
  private Label valLimMin;

  @FXML
  private Button moinLimMin;

  @FXML
  private Button reinit;

  @FXML
  private GridPane tarageBlueback;

  @FXML
  private Label imageBlueback;

  @FXML
  private Label textBlueback;

  @FXML
  private Button restart;

  @FXML
  private MenuBasController menuBasController;

  private double dureeSecondes = 0; // durée de la page en secondes
  private long startTime;
  /**
   * Wall-clock milliseconds when pause began; on resume the paused span is added to startTime.
   */
  private long debutPause = 0;
  /**
   * When false the timer skips the countdown and drawing; it is cleared by pause, by stopTarrage
   * and while the goniometer reference popup is open.
   */
  private boolean active = true;
  /**
   * Set on leaving the page so the hold-repeat timeline and late Blueback results stop acting.
   */
  private boolean pageQuittee = false;
  private boolean firstStart = true;
  private AnimationTimer animationTimer;
  private Series<Number, Number> series;
  /**
   * Right edge in seconds of the chart x window; after the first point it never moves left.
   */
  private double finAffichage;
  private Data<Number,Number> horizontalRangeMarker;
  private String targetID;
  /**
   * Count of 20 ms ticks since a button press; repeats begin once it exceeds 10, on the twelfth
   * tick at about 240 ms.
   */
  private int compteurTemp;
  private Timeline holdBouton;

  private boolean initGonio = false;
  /**
   * Elapsed seconds at the last reference reset; the reference is accepted after more than 2 s
   * with the level at or below 2.
   */
  private double dateInitRef;
  private static final Color orangeClair = new Color(1,0.5,0,0.5);
  private static final Color vertClair = new Color(0,0.8,0,0.5);


  /**
   * In timerDraw the states move 3 to 2 to 1.
   */
  private int placementSondeAnorectale = 0;  // 0:pas d'action, 1: enregistrement de la courbe en cours, 2:enregistrement d'une nouvelle courbe pour base, 3: placement de la sonde à froid
  /**
   * Elapsed seconds when the level first entered ±10% of base in state 2; reset to null whenever
   * it leaves that band.
   */
  private Double initGood = null;

  /**
   * Blueback sequence: 0 start, 1 rest, 2 cough prompt, 3 rest again, 4 success, 5 failure.
   */
  private int stateBlueback = 0;
  /**
   * Elapsed seconds of the last numeric label refresh, so the label changes at most every 0.2 s.
   */
  private double lastCurrentValue = 0;

  @Override
  public void setMain() {
    voie = Main.progEnCours.currentPageProgram.getNbVoie();
    // Probe placement help applies only to pressure channel P when the programme enables it. That
    // case and Blueback clear the page countdown, which the timer skips while it is null.
    boolean positionneSonde = (voie == Biostim.voie_P && Main.progEnCours.currentProgram.aidePlacementSondePression);
    if (positionneSonde || voie == Biostim.voie_Blueback) {
      Main.progEnCours.setPageDureeRestante(null);
    }
    title.setText(TransientConfig.translate("tarageVoie", Biostim.nomOfVoie(voie)));
    menuBasController.getLabelSuivant().setOnMouseClicked(event -> suivantAction());
    menuBasController.getLabelPrecedent().setOnMouseClicked(event -> precedentAction());
    menuBasController.getLabelStop().setOnMouseClicked(event -> stopAction());
    menuBasController.getLabelPause().setOnMouseClicked(event -> pauseAction());
    menuBasController.initLogo();
    menuBasController.afficheDureeRestante();
    FxUtils.adjustHboxReglageStyle(hboxLimMax, reinit);
    FxUtils.adjustHboxReglageStyle(hboxLimMin);
    if (voie == Biostim.voie_Blueback) {
      initTarageBlueback();
    } else {
      if (voie == Biostim.voie_Gonio) {
        initGonio = true;
        sc.setHorizontalRangeColor(orangeClair);
        // Drawing stays off while the popup call runs on a separate thread. After it returns, the
        // clock restarts, drawing resumes and reinitArea is posted to the FX thread.
        active = false;
        // Demande de mettre le bras de référence
        new Thread(() -> {
          Utils.popupAlertAndWait(TransientConfig.translate("placement_repos_ref"),TransientConfig.translate("start"));
          startTime = System.currentTimeMillis();
          active = true;
          Platform.runLater(this::reinitArea);
        }).start();
      } else if (positionneSonde) {
        placementSondeAnorectale = 3;
        // Demande d'insérer la sonde
        title.getStyleClass().setAll("titleConfiguration");
        title.setText(TransientConfig.translate("inserer_sonde"));
        sc.setHorizontalRangeColor(orangeClair);
        // Queued before the timer creation below, so it runs before the timer exists.
        Platform.runLater(this::reinitArea);
      } 
      UsbBiostim.selectCalibre(voie,Main.progEnCours.getAffMax(voie));
      initTarageClassique();
    }
    Platform.runLater(this::creationTimerPageProgramme);
  }

  /**
   * Each +/- button starts the repeat on press and stops it on release. Release also applies one
   * step, so a quick click changes a limit by exactly one.
   */
  void initTarageClassique() {
    try {
      FxUtils.setVisibility(tarageClassique, true);
      plusLimMax.setOnMousePressed(this::mousePressed);
      plusLimMax.setOnMouseReleased(event -> mouseReleased());
      moinLimMax.setOnMousePressed(this::mousePressed);
      moinLimMax.setOnMouseReleased(event -> mouseReleased());
      plusLimMin.setOnMousePressed(this::mousePressed);
      plusLimMin.setOnMouseReleased(event -> mouseReleased());
      moinLimMin.setOnMousePressed(this::mousePressed);
      moinLimMin.setOnMouseReleased(event -> mouseReleased());
      initGraph();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  void initTarageBlueback() {
    FxUtils.setVisibility(tarageBlueback, true);
    // Pause and next are hidden; the page moves on through retourCalibBlueback or the remaining
    // menu labels.
    menuBasController.getLabelPause().setVisible(false);
    menuBasController.getLabelSuivant().setVisible(false);
    SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.debutCalibration);
  }

  private void initGraph() {
    // The x bounds are set each frame by addDataToGraphique. The y axis starts at 0..100, then
    // updateMinMax fits it to the stored limits.
    xAxis.setForceZeroInRange(false);
    xAxis.setAutoRanging(false);
    xAxis.setTickLabelsVisible(false);
    xAxis.setTickUnit(1);
    yAxis.setAutoRanging(false);
    yAxis.setUpperBound(100.0);
    yAxis.setLowerBound(0.0);
    yAxis.setTickUnit(25);
    yAxis.setTickLabelsVisible(false);
    updateMinMax();
    series = new Series<>();
    sc.setId("historique");
    sc.setAnimated(false);
    sc.setCreateSymbols(false);
    sc.getData().add(series);
  }

  @FXML
  private void reinitArea() {
    if (horizontalRangeMarker!=null) {
      sc.removeHorizontalRangeMarker(horizontalRangeMarker);
    }
    horizontalRangeMarker = null;
    UsbBiostim.selectCalibre(voie,Biostim.getVoie(voie));
    Main.progEnCours.forceAffMax(voie,0);
    // Starting min at 9999 lets the first lower sample replace it in timerDraw; the goniometer
    // starts at 0. Min is kept in state 1, and base is set only in state 0.
    double min = (voie==Biostim.voie_Gonio) ? 0. : 9999;
    if (placementSondeAnorectale != 1) {
      Main.progEnCours.setAffMin(voie, min);
    }
    if (placementSondeAnorectale == 0) {
      Main.progEnCours.setBase(voie, min);
    }
    if (voie == Biostim.voie_Gonio) {
      SondeBT.setRefGonio();
      // After the reference reset, the waiting phase restarts if it was running or data has been
      // drawn, and dateInitRef restarts the 2 s window.
      if (initGonio || !series.getData().isEmpty()) {
        initGonio = true;
        sc.setHorizontalRangeColor(orangeClair);
        dateInitRef = dureeSecondes;
      }
    }
  }

  /**
   * Picks a y tick step from the upper bound by thresholds. For example, 120 gives 20, which makes
   * six ticks.
   */
  public static double tickUnit(double max) {
    if (max < 10) {
      return 1;
    } else if (max < 25) {
      return 2;
    } else if (max < 50) {
      return 5;
    } else if (max < 100) {
      return 10;
    } else if (max < 250) {
      return 20;
    } else if (max < 500) {
      return 50;
    } else if (max < 1000) {
      return 100;
    } else {
      return 200;
    }
  }

  private void updateMinMax() {
    // Pads the y axis by 20% of the span on each side, floored at 0. For example, min 10 and max
    // 60 give delta 10, bounds 0..70 and tick step 10.
    double delta = 0.2 * (Main.progEnCours.getAffMax(voie) - Main.progEnCours.getAffMin(voie));
    yAxis.setUpperBound(Main.progEnCours.getAffMax(voie) + delta);
    yAxis.setLowerBound(Math.max(0,Main.progEnCours.getAffMin(voie) - delta));
    yAxis.setTickUnit(tickUnit(yAxis.getUpperBound()));
    valLimMin.setText(String.format("%.1f", Main.progEnCours.getAffMin(voie)));
    // The min label shows the raw value while the max label goes through relativeValue. The old
    // marker is removed first so only one range band is drawn.
    valLimMax.setText(Main.progEnCours.relativeValue(voie, Main.progEnCours.getAffMax(voie)));
    if (horizontalRangeMarker!=null) {
      sc.removeHorizontalRangeMarker(horizontalRangeMarker);
    }
    horizontalRangeMarker = new Data<>(Main.progEnCours.getAffMin(voie),Main.progEnCours.getAffMax(voie));
    sc.addHorizontalRangeMarker(horizontalRangeMarker);
  }

  private void timerDraw() {
    try {
      double niveau = Biostim.getVoie(voie);
      // Throttles the numeric label; the chart still gets every sample.
      if (lastCurrentValue + 0.2 < dureeSecondes) {
        currentValue.setText(Main.progEnCours.relativeValue(voie, niveau));
        lastCurrentValue = dureeSecondes;
      }
      addDataToGraphique(niveau);
      // State 2 waits until the level stays within ±10% of base for over 3 s. With base 40 it must
      // stay in 36..44 past initGood+3. The chart is then cleared and normal calibration starts
      // with the configured duration.
      if (placementSondeAnorectale == 2) {
        double base = Main.progEnCours.getBase(voie);
        if (base *0.9 < niveau && niveau <base*1.1) {
          if (initGood == null) {
            initGood = dureeSecondes;
          } else if (dureeSecondes > initGood + 3) {
            placementSondeAnorectale = 1;
            sc.setHorizontalRangeColor(null);
            series.getData().clear();
            reinitArea();
            title.setText(TransientConfig.translate("tarageVoie", Biostim.nomOfVoie(voie)));
            title.getStyleClass().setAll("title");
            Main.progEnCours.setPageDureeRestante(Main.getConfig().dureeTarage);
          }
        } else {
          initGood = null;
        }
      } else {
        boolean modifyArea= false;
        // Min and base follow new lows except in states 1 and 2, where placement has fixed the
        // base.
        if (niveau < Main.progEnCours.getAffMin(voie) && placementSondeAnorectale != 1 && placementSondeAnorectale != 2) {
          Main.progEnCours.setAffMin(voie,niveau);
          Main.progEnCours.setBase(voie,niveau);
          modifyArea = true;
        }
        if (niveau > Main.progEnCours.getAffMax(voie)) {
          // Max rises to the new level but to at least min plus minDelta. With min 20 on channel P
          // and level 25, max becomes 30.
          Main.progEnCours.forceAffMax(voie, Math.max(niveau,Main.progEnCours.getAffMin(voie) + minDelta(voie)));
          modifyArea = true;
        }
        if (modifyArea) {
          updateMinMax();
        }
        if (initGonio) {
          // Any level above 2 while waiting resets the reference again, restarting the 2 s window.
          if (niveau > 2) {
            reinitArea();
          } else if (dureeSecondes - dateInitRef > 2) {
            series.getData().clear();
            initGonio = false;
            sc.setHorizontalRangeColor(null);
            reinitArea();
            Utils.makeToast(TransientConfig.translate("ref_validee"));
          }
        } else if (placementSondeAnorectale == 3) {
          // State 3 completes once max exceeds 30 and the level drops below half of it. With max
          // 50 and level 24, both base and min become 50 and the marker becomes 45..55 for state
          // 2.
          double max = Main.progEnCours.getAffMax(voie);
          if (max > 30 && niveau < max * 0.5) {
            Main.progEnCours.setBase(voie,max);
            Main.progEnCours.setAffMin(voie,max);
            placementSondeAnorectale = 2;
            sc.setHorizontalRangeColor(vertClair);
            yAxis.setUpperBound(max *1.3);
            if (horizontalRangeMarker!=null) {
              sc.removeHorizontalRangeMarker(horizontalRangeMarker);
            }
            horizontalRangeMarker = new Data<>(max*0.9,max*1.1);
            sc.addHorizontalRangeMarker(horizontalRangeMarker);
            title.setText(TransientConfig.translate("placer_sonde"));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Delta minimum entre la valeur min et la valeur max
  public static double minDelta(int voie) {
    return switch (voie) {
      case Biostim.voie_P,Biostim.voie_P2,Biostim.voie_Gonio -> 10;
      case Biostim.voie_A,Biostim.voie_B,Biostim.voie_BioPodA,Biostim.voie_BioPodB -> 5;
      default -> 0;
    };
  }

  private void addDataToGraphique(Double data) {
    // The first point makes the window end 20 s ahead, so the trace fills from left to right.
    // After that, at t=25 with end 20, the end becomes 25 and the start 5.
    if (series.getData().isEmpty()) {
      finAffichage = dureeSecondes + dureeVisu;
    }
    finAffichage = Math.max(dureeSecondes,finAffichage);
    double debutAffichage = finAffichage - dureeVisu;
    xAxis.setLowerBound(debutAffichage);
    xAxis.setUpperBound(finAffichage);
    series.getData().add(new Data<>(dureeSecondes,data));
    // Removes points older than the left edge, with a 0.01 s tolerance. The loop cannot empty the
    // list because the point just added lies at the right edge.
    while (series.getData().get(0).getXValue().doubleValue() < debutAffichage-0.01) {
      series.getData().remove(0);
    }
  }

  private void creationTimerPageProgramme() {
    startTime = System.currentTimeMillis();
    animationTimer = new AnimationTimer() {
      private double lastSeconde = 0;
      @Override
      public void handle(long now) {
        try {
          // Elapsed time is wall-clock time since startTime, so pausing shifts startTime instead
          // of freezing a counter.
          dureeSecondes = (System.currentTimeMillis()-startTime)/1000.;
          if (voie == Biostim.voie_Blueback) {
            // Blueback prompts change at 0, 5 and 10 s of elapsed time; each state fires once.
            if (stateBlueback == 0 && dureeSecondes > 0) {
              stateBlueback = 1;
              textBlueback.setText(TransientConfig.translate("repos"));
            } else if (stateBlueback == 1 && dureeSecondes > 5) {
              stateBlueback = 2;
              Image image = new Image("/res/img/tousser.png");
              BackgroundSize bgSize = new BackgroundSize(-1.0, 1.0, false, true, false, false);
              BackgroundImage bg = new BackgroundImage(image,
                  BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
                  BackgroundPosition.CENTER, bgSize);
              // Sizes the cough image to half the Blueback grid.
              imageBlueback.setMinSize(tarageBlueback.getWidth()*0.5,tarageBlueback.getHeight()*0.5);
              imageBlueback.setMaxSize(tarageBlueback.getWidth()*0.5,tarageBlueback.getHeight()*0.5);
              imageBlueback.setBackground(new Background(bg));
              textBlueback.setText(TransientConfig.translate("tousser"));
            } else if (stateBlueback == 2 && dureeSecondes > 10) {
              FxUtils.setVisibility(imageBlueback, false);
              stateBlueback = 3;
              textBlueback.setText(TransientConfig.translate("repos"));
            }
          } else if (active) {
            if (firstStart) {
              firstStart = false;
              String color = (voie == Main.progEnCours.currentProgram.getVoieBFB1()) ?
                  Main.getConfig().couleurVoie1 : Main.getConfig().couleurVoie2;
              String style = String.format("-fx-stroke: %s;  -fx-background-color: %s; -fx-stroke-width: %d;",color,color,Main.getConfig().epaisseurVoie);
              for (Node n : sc.lookupAll(".default-color0")) {
                n.setStyle(style);
              }
            }

            // lastSeconde advances by exactly 1 per frame, so after a slow frame the countdown
            // catches up over the following frames instead of skipping seconds.
            if (dureeSecondes - lastSeconde >= 1) {
              lastSeconde += 1;
              if (Main.progEnCours.getPageDureeRestante() != null) {
                Main.progEnCours.decrPageDureeRestante();
                if (Main.progEnCours.getPageDureeRestante().intValue() <= 0) {
                  // At zero the page moves on; suivantAction stops this timer through stopTarrage.
                  suivantAction();
                } else {
                  menuBasController.afficheDureeRestante();
                }
              }
            }
            timerDraw();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    animationTimer.start();
  }

  public void retourCalibBlueback(int erreur) {
    // Ignored after the page is left, on other channels, once a result is shown (state 4 or 5), or
    // within the first second. The UI work is posted to the FX thread.
    if (!pageQuittee && voie == Biostim.voie_Blueback && stateBlueback < 4 && dureeSecondes > 1) {
      Platform.runLater(() -> {
        SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finCalibration);
        FxUtils.setVisibility(imageBlueback, false);
        // Only error code 0 counts as success. On success the patient id and the time in seconds
        // are stored, with 0 when there is no patient, and the page moves on after 2 s.
        SondeBT.bluebackCalibre = (erreur == 0);
        if (SondeBT.bluebackCalibre) {
          if (Main.getCurrentPatient() != null) {
            TransientConfig.patientBlueback = Main.getCurrentPatient().id;
            TransientConfig.dateTarageBlueback = System.currentTimeMillis() / 1000;
          } else {
            TransientConfig.dateTarageBlueback = 0;
          }
          stateBlueback = 4;
          textBlueback.setText(TransientConfig.translate("succes"));

          new java.util.Timer().schedule(
              new java.util.TimerTask() {
                @Override
                public void run() {
                  Platform.runLater(TarageController.this::suivantAction);
                }
              },
              2000
          );
        } else {
          TransientConfig.dateTarageBlueback = 0;
          String msg = "echec_calibration";
          // Codes 2 and 6 report a rest failure and 8, 10 and 12 an electrode contact failure. Any
          // other non-zero code gives the generic message.
          if (erreur == 2 || erreur == 6) {
            msg = "echec_repos";
          }
          if (erreur == 8 || erreur == 10 || erreur == 12) {
            msg = "echec_contact_electrodes";
          }
          textBlueback.setText(TransientConfig.translate(msg));
          FxUtils.setVisibility(restart, true);
          stateBlueback = 5;
        }
        // Saves the configuration after both success and failure.
        Main.getConfig().saveConfig();
      });
    }
  }

  private void mousePressed(MouseEvent event) {
    // Stores the pressed button's fx:id for methodeHoldMouse and replaces any running repeat
    // timeline.
    Button targetObject = (Button)event.getSource();
    targetID = targetObject.getId();
    compteurTemp = 0;
    if (holdBouton != null) {
      holdBouton.stop();
    }
    holdBouton =
        new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(
                javafx.util.Duration.millis(20),
                ae -> {
                  // Stops repeating once the page has been left.
                  if (pageQuittee) {
                    holdBouton.stop();
                  }
                  if (compteurTemp > 10) {
                    methodeHoldMouse();
                  }
                  compteurTemp++;
                }));
    holdBouton.setCycleCount(Animation.INDEFINITE);
    holdBouton.playFromStart();
  }

  private void mouseReleased() {
    if (holdBouton != null) {
      holdBouton.stop();
      holdBouton = null;
      methodeHoldMouse();
    }
  }

  /** Action faite quand un bouton est maintenu. */
  private void methodeHoldMouse() {
    // Steps the limit named by targetID by 1, then redraws the axes and marker. An unmatched id
    // still triggers the redraw.
    try {
      if (targetID != null) {
        switch (targetID) {
          case "plusLimMax":
            Main.progEnCours.incrAffMax(voie, 1);
            break;
          case "moinLimMax":
            Main.progEnCours.incrAffMax(voie, -1);
            break;
          case "plusLimMin":
            Main.progEnCours.incrAffMin(voie, 1);
            break;
          // bouton réduire le min
          case "moinLimMin":
            Main.progEnCours.incrAffMin(voie, -1);
            break;
          default:
            break;
        }
        updateMinMax();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** permet de quitter la page de tarage. */
  private void stopTarrage() {
    // For Blueback, resets limits to 0..100 with base 0 and ends the probe calibration. For other
    // channels in any placement state, min becomes 70% of base, so base 40 gives min 28.
    try {
      pageQuittee = true;
      active = false;
      if (animationTimer!=null) {
        animationTimer.stop();
      }
      if (voie == Biostim.voie_Blueback) {
        Main.progEnCours.setAffMax(voie,100);
        Main.progEnCours.setBase(voie,0);
        Main.progEnCours.setAffMin(voie,0);
        SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finCalibration);
      } else {
        if (placementSondeAnorectale != 0) {
          Main.progEnCours.setAffMin(voie,Main.progEnCours.getBase(voie) * 0.7);
        }
        Utils.debugInfo("fin de tarage voie %s. min : %.1f, max : %.1f", Biostim.nomOfVoie(voie),
            Main.progEnCours.getAffMin(voie), Main.progEnCours.getAffMax(voie));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @FXML
  private void restartPage() {
    stopTarrage();
    Main.progEnCours.gotoSamePage();
  }

  private void suivantAction() {
    stopTarrage();
    Main.progEnCours.gotoNextPage();
  }

  @Override
  public void stopAction() {
    stopTarrage();
    Main.progEnCours.finProgramme();
  }

  @Override
  public void pauseAction() {
    // Toggles drawing. On resume the paused milliseconds are added to startTime, so 5000 ms paused
    // at 12 s resumes at 12 s elapsed.
    if (active) {
      active = false;
      menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "restartButton");
      debutPause = System.currentTimeMillis();
    } else {
      active = true;
      menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "pauseButton");
      startTime += (System.currentTimeMillis() - debutPause);
    }
  }

  private void precedentAction() {
    stopTarrage();
    Main.progEnCours.gotoLastPage();
  }

}

/*
 * Runs an assessment. The constructor loads the anorectal or vaginal layout according to the
 * current programme page, hands every step the running assessment, opens the first step and starts
 * an animation loop. On each frame the loop raises the calibre when a channel exceeds its running
 * maximum. Every third sixtieth of a second it feeds the current step its elapsed index, and a
 * step returning true advances to the next one. The navigation buttons pause, resume, step back or
 * forward and stop; stopping hands the filled `Bilan` to the running programme.
 */
package com.zalmetix.biostim.view.programme.bilan;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Pageprogramme;

import javafx.animation.AnimationTimer;
import javafx.fxml.FXMLLoader;

public class ProgBilan extends Controller {
   public int voie1;
   public int voie2;
   BilanController bilanController;
   public Bilan bilan;
   /**
    * Index of the current step: -1 before the first step, and equal to the step count once every
    * step is done.
    */
   int etape = -1;
   /**
    * Negative values count frames still to skip, 0 means timing starts on the next frame, and a
    * positive value is the current step's start in milliseconds.
    */
   long startTime;
   int lastIndex;
   private boolean pause = false;
   private AnimationTimer mainLoop;
   double max1 = 0.0D;
   double max2 = 0.0D;
   long debutPause = 0L;

   public ProgBilan() {
      try {
         FXMLLoader loader = new FXMLLoader();
         loader.setResources(TransientConfig.langue);
         if (Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeBilanAnorectal) {
            loader.setLocation(Main.class.getResource("view/programme/bilan/bilanAnorectal.fxml"));
         } else {
            loader.setLocation(Main.class.getResource("view/programme/bilan/bilanVaginal.fxml"));
         }

         Main.mainLayout.setCenter(loader.load());
         this.bilanController = loader.getController();
         this.bilanController.title.setText(Main.progEnCours.currentProgram.getNom());
         this.bilanController.init();
         this.bilanController.changeCouleurVoies();
         Main.currentController = this;
         Main.mainLayout.setLeft(null);
         this.voie1 = Main.progEnCours.currentProgram.getVoieBFB1();
         this.voie2 = Main.progEnCours.currentProgram.getVoieBFB2();
         // Created before the step loop below, because each `EtapeBilan.init` copies this bilan.
         this.bilan = new Bilan(Main.progEnCours.currentProgram);
         this.bilanController.menuBasController.getLabelSuivant().setOnMouseClicked((event) -> {
            this.suivantAction();
         });
         this.bilanController.menuBasController.getLabelPrecedent().setOnMouseClicked((event) -> {
            this.precedentAction();
         });
         this.bilanController.menuBasController.getLabelStop().setOnMouseClicked((event) -> {
            this.stopAction();
         });
         this.bilanController.menuBasController.getLabelPause().setOnMouseClicked((event) -> {
            this.pauseAction();
         });
         this.bilanController.menuBasController.initLogo();

         for(int i = 0; i < this.bilanController.etapes.size(); ++i) {
            EtapeBilan etapeBilan = this.bilanController.etapes.get(i);
            etapeBilan.init(this, i + 1);
         }

         // There is no step -1 to exit, so `changeEtape` ignores the resulting exception.
         this.changeEtape(0, !Main.getConfig().pauseEtapesBilan);
         if (this.voie1 == Biostim.voie_Blueback || this.voie2 == Biostim.voie_Blueback) {
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.debutAcquisition);
         }

         this.startMainLoop();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void startMainLoop() {
      // A negative start time skips that many frames before timing starts
      this.startTime = -3L;
      this.mainLoop = new AnimationTimer() {
         public void handle(long unused) {
            long now = System.currentTimeMillis();
            if (!ProgBilan.this.pause && ProgBilan.this.etape < ProgBilan.this.bilanController.etapes.size()) {
               // Starting from -3, the first three frames only count up to 0 and the fourth
               // records the clock; a `lastIndex` of -10 lets the first update run at index 0.
               if (ProgBilan.this.startTime < 0L) {
                  ++ProgBilan.this.startTime;
               } else if (ProgBilan.this.startTime == 0L) {
                  ProgBilan.this.startTime = now;
                  ProgBilan.this.lastIndex = -10;
               }

               if (ProgBilan.this.startTime > 0L) {
                  double v1 = Biostim.getVoie(ProgBilan.this.voie1);
                  // Each new running maximum is passed to `UsbBiostim.selectCalibre`; the maxima
                  // are never lowered.
                  if (v1 > ProgBilan.this.max1) {
                     ProgBilan.this.max1 = v1;
                     UsbBiostim.selectCalibre(ProgBilan.this.voie1, ProgBilan.this.max1);
                  }

                  if (ProgBilan.this.voie2 != -1) {
                     double v2 = Biostim.getVoie(ProgBilan.this.voie2);
                     if (v2 > ProgBilan.this.max2) {
                        ProgBilan.this.max2 = v2;
                        UsbBiostim.selectCalibre(ProgBilan.this.voie2, ProgBilan.this.max2);
                     }
                  }

                  // Index counted in sixtieths of a second since the step started
                  int currentIndex = (int)((now - ProgBilan.this.startTime) * 60L / 1000L);
                  // Updates are throttled to one per 3 indices, about every 50 ms; for example,
                  // 2500 ms after the start the index is 150.
                  if (currentIndex - ProgBilan.this.lastIndex >= 3) {
                     ProgBilan.this.lastIndex = currentIndex;
                     if (ProgBilan.this.bilanController.etapes.get(ProgBilan.this.etape).update(currentIndex)) {
                        ProgBilan.this.changeEtape(ProgBilan.this.etape + 1, !Main.getConfig().pauseEtapesBilan);
                     }
                  }
               }
            }

         }
      };
      this.mainLoop.start();
   }

   void changeEtape(int newEtape, boolean autostart) {
      try {
         // Fails and is ignored when no step is current, that is at -1 or past the last step.
         this.bilanController.etapes.get(this.etape).exit();
      } catch (Exception e) {
      }

      this.etape = newEtape;
      if (this.etape < this.bilanController.etapes.size()) {
         this.bilanController.etapes.get(this.etape).enter();
         // This leaves the step paused exactly when `autostart` is false. Clearing `debutPause`
         // keeps the later resume from shifting `startTime`, since timing restarts anyway.
         if (!this.pause && !autostart || this.pause && autostart) {
            this.pauseAction();
            this.debutPause = 0L;
         }
      }

      this.afficheEtape();
      // Resetting after the pause handling makes the new step's index count from 0 again.
      this.startTime = -3L;
   }

   void afficheEtape() {
      boolean isOver = this.etape >= this.bilanController.etapes.size();

      for(int i = 0; i < this.bilanController.etapes.size(); ++i) {
         this.bilanController.etapes.get(i).setStyle(i == this.etape, this.pause, isOver);
      }

      // The comment area is shown while paused or once every step is done.
      FxUtils.setVisibility(this.bilanController.anchorCommentaire, this.pause || isOver);
   }

   public boolean isNonVide() {
      for(EtapeBilan etapeBilan : this.bilanController.etapes) {
         if (etapeBilan.etapeFaite()) {
            return true;
         }
      }

      return false;
   }

   private void suivantAction() {
      try {
         if (this.pause) {
            this.pauseAction();
         } else if (this.etape < this.bilanController.etapes.size()) {
            this.changeEtape(this.etape + 1, true);
         } else {
            this.stopAction();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void stopAction() {
      try {
         try {
            // The current step's exit is skipped if its timing never started.
            if (this.startTime > 0L) {
               this.bilanController.etapes.get(this.etape).exit();
            }
         } catch (Exception e) {
         }

         if (this.voie1 == Biostim.voie_Blueback || this.voie2 == Biostim.voie_Blueback) {
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finAcquisition);
         }

         // The loop is stopped first, so no further step update runs after the results are
         // written.
         this.mainLoop.stop();
         this.bilanController.exit(this.bilan);
         this.bilan.commentaire = this.bilanController.commentaire.getText();
         Main.progEnCours.finBilan(this);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public void pauseAction() {
      if (this.pause) {
         this.pause = false;
         this.bilanController.menuBasController.getLabelPause().getStyleClass().setAll(new String[]{"buttonNav", "pauseButton"});
         // Shift the start time by the paused duration
         if (this.debutPause != 0L) {
            // Example: a 2000 ms pause adds 2000 to `startTime`, so the index resumes where it
            // stopped instead of jumping ahead by 120.
            this.startTime += System.currentTimeMillis() - this.debutPause;
            this.debutPause = 0L;
         }
      } else {
         this.pause = true;
         this.bilanController.menuBasController.getLabelPause().getStyleClass().setAll(new String[]{"buttonNav", "restartButton"});
         this.debutPause = System.currentTimeMillis();
      }

      this.afficheEtape();
   }

   private void precedentAction() {
      try {
         // Nothing happens on the first step; from the finished state this reopens the last step.
         if (this.etape > 0) {
            this.changeEtape(this.etape - 1, true);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}

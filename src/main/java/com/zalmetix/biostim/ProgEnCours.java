/*
 * Runs one treatment program session from launch to end. The constructor checks device lock,
 * activation, connection and first-page prerequisites, then prepares the page list and the
 * per-channel display scales. It registers itself as Main.progEnCours and opens the first page.
 * Its public methods move between pages by swapping the FXML view according to page type, and they
 * accumulate power, success and stimulation-amplitude figures. finProgramme or finBilan ends the
 * session only once, stores a Seance or bilan under the current or a temporary patient, and routes
 * to the patient or program list view.
 */
package com.zalmetix.biostim;

import com.zalmetix.biostim.comm.FtpBioPodBrut;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.configuration.Autotest;
import com.zalmetix.biostim.view.configuration.CloudManager;
import com.zalmetix.biostim.view.patient.PatientFile;
import com.zalmetix.biostim.view.programme.bfb.AnimationRevoir;
import com.zalmetix.biostim.view.programme.bilan.ProgBilan;
import com.zalmetix.biostim.zdata.Historique;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ProgEnCours {
  public Programme currentProgram;
  public Pageprogramme currentPageProgram;
  /**
   * Set by the first call to finProgramme or finBilan; any later call to either returns at once,
   * so a session is saved and closed only once.
   */
  private boolean progQuitte = false;
  private int progDureeRestante = 0;
  /**
   * Boxed so it can be null, which decrPageDureeRestante tolerates; gotoPage resets it from each
   * page's own duration.
   */
  private Integer pageDureeRestante;

  /**
   * Amplitudes are keyed by the current page's "frequency/width" string, so each stimulation
   * pattern keeps its own last level; setStimAmplitudeA writes here already clamped to 0..imaxA,
   * and insertion order is kept.
   */
  public final LinkedHashMap<String, Double> stimAmplitudeA = new LinkedHashMap<>();
  public final LinkedHashMap<String, Double> stimAmplitudeB = new LinkedHashMap<>();
  public double imaxA, imaxB;

  /**
   * Starts at 1 so getPourcentageReussite never divides by zero; e.g. 30 in-profile increments and
   * 9 out-of-profile ones give 100*31/40 = 77.
   */
  private long dansProfil = 1, horsProfil = 0;

  public double points = 0.0d; // nb points du Pacman BFB assisté
  /**
   * Sentinels that the first sample replaces; the minimum is truncated and the maximum rounded up,
   * so a power of 12.3 gives min 12 and max 13.
   */
  private int minPower = 9999, minPower2 = 9999;
  private int maxPower = -1, maxPower2 = -1;

  // pour bilan (quel que soit le BFB)
  private int nbContractions = 1, nbRepos = 1; // les 2 ne commencent JAMAIS par 0 pour éviter des divisions par zéro !
  /**
   * Profile level from the previous updatePower call. Rising above 20 starts a new contraction,
   * and the first rest-branch sample after it ends that contraction. nbContractions and nbRepos
   * both start at 1, so each average divides by one more than the number of samples.
   */
  private double lastProfilLevel = 0.0d;
  /**
   * Elapsed seconds at which the profile level stopped changing during a contraction; null while
   * it keeps changing.
   */
  private Double startPlateau = null;
  private boolean contractionOK = true;
  /**
   * Running sums that the getters divide by nbContractions or nbRepos.
   */
  private double sommeContractionMoyenne = 0.0d, sommeReposMoyen = 0.0d, sommeDeficitContraction = 0.0d,
          sommeDeficitContractionPourMille = 0.0d;
  public int nbContractionsCompletes = 0;

  public Historique historique;
  public AnimationRevoir revoir;
  public int fpsBFB = 0; // nb images par sec, si BFB animé

  // affichage graduations : minimum, base, maximum
  private final double[] affMaxVoie = new double[Biostim.nbVoies];
  /**
   * One slot per channel, sized Biostim.nbVoies and indexed directly by channel number; the
   * constructor fills the BFB channels through initTarage or the tarage2 branch.
   */
  private final double[] baseVoie = new double[Biostim.nbVoies];
  private final double[] affMinVoie = new double[Biostim.nbVoies];
  public int epaisseurProfil;
  public boolean aleatoire;
  public int seuilBFBAssiste = 60; // seuil pour déclencher le BFB assisté
  public String commentaire = "";
  public int position = 0; // 0=non défini, %=position (pour Cat&Souris et BFBAnimé avec images)
  public int typeAnimation = -1; // dérive seuil et signe du gain en BFB Animé (-1 : aligner sur courbe, 0 et %: animer,
  // >100 : mouvement de souris)

  public ProgEnCours(final Programme programme) {
    // Each guard below returns before currentProgram and Main.progEnCours are set, so a refused
    // launch opens no page and leaves Main.progEnCours unchanged.
    if (Main.getConfig().isVerrouille()) {
      Utils.popupAlert(TransientConfig.translate("appareil_verrouille"));
      return;
    }
    if (Main.getConfig().nbAvantBlocage <= 0) {
      Utils.popupAlert(TransientConfig.translate("nonActiveBloque"));
      // on ne peut rien faire, aller directement dans la page config
      Main.menu.goToConfig();
      return;
    }
    // Demo mode skips the hardware checks. Otherwise, a missing device, or a nonzero probe state
    // when the program contains stimulation, blocks the launch and shows the self-test diagnosis
    // with its HTML list tags turned into dash lines.
    if (!Main.getConfig().modeDemo) {
      // chercher si des avertissements...
      if (!UsbBiostim.isConnexionBioStim() || (UsbBiostim.getEtatPoire() != 0 && programme.containStim()))
      {
        String diag = Autotest.getDiagString().replaceAll("<ul>", "").replaceAll("</ul>", "").replaceAll("<li/>",
                "\n- ");
        Utils.popupAlert(TransientConfig.translate("lancement_impossible") + "\n\n" + diag);
        return;
      }
    }
    // The current view's controller is exited only once all hardware checks have passed.
    Main.currentController.exitAction();

    System.out.println();
    Utils.debugInfo("Lancement du prog %d durée %s : %s", programme.getId(),
            Utils.stringOfTime(programme.getDuree()), programme.getNom());

    // vérifier quelle est la première page
    int pos0;
    // Skips leading type-2 pages, so the checks below look at the first page that is not of type
    // 2.
    for (pos0 = 0; programme.getListPage().get(pos0).getType() == 2; pos0++) {
    }
    Pageprogramme page0 = programme.getListPage().get(pos0);
    int typePage0 = page0.getType();

    // A type-9 page rebuilds its random program list from scratch; if none is available, the
    // launch is dropped silently.
    if (typePage0 == 9) {
      // initialiser les programme aléa selon la valeur courante du paramètre nombre d'éléments
      page0.progs.clear();
      page0.nbRepet.clear();
      page0.initAleaIfNull(null);
      if (page0.aleaProgs.isEmpty()) {
        // pas de prog aléa disponibles
        return;
      }
    }

    // Types 5 and 8 need a stored program list and type 12 needs stored patterns; without them the
    // launch stops with no message.
    if ((typePage0 == 5) || (typePage0 == 8)) {
      if (page0.progs.isEmpty()) {
        // pas de prog précédemment stockés
        return;
      }

    }
    if ((typePage0 == 12) && (page0.motifs.isEmpty())) {
      // pas de motifs précédemment stockés
      return;
    }

    // An unset first BFB channel takes the default. A second channel equal to the first is cleared
    // to -1, so the second-channel branches below skip it.
    if (programme.getVoieBFB1() == -1) {
      programme.setVoieBFB1(Biostim.defaultVoie1());
    }
    if (programme.getVoieBFB1() == programme.getVoieBFB2()) {
      programme.setVoieBFB2(-1);
    }

    // Bluetooth rules apply if either BFB channel is a Bluetooth one, or if the first page is type
    // 13, which also checks the balance channel.
    if (Biostim.isVoieBT(programme.getVoieBFB1()) || Biostim.isVoieBT(programme.getVoieBFB2()) || (typePage0
            == 13)) {
      // BFB en Bluetooth
      if (Biostim.isBTforbidden(programme.getVoieBFB1()) || Biostim.isBTforbidden(programme.getVoieBFB2()) || (typePage0
              == 13 && Biostim.isBTforbidden(Biostim.voie_BalanceDG))) {
        // BFB BT interdit
        Utils.popupAlert(TransientConfig.translate("lancement_impossible_BT"));
        return;
      }
      // Without a connected device, or with optionBluetooth below 2, a Bluetooth session's total
      // duration is capped at 60.
      if (!UsbBiostim.isConnexionBioStim() || (Main.getConfig().optionBluetooth < 2)) {
        if (programme.getDuree() > 60) {
          programme.setDuree(60);
        }
      }
    }

    // A type-8 program needs connectionBiomoov of at least 3; otherwise the launch stops silently.
    if ((programme.getType() == 8) && (SondeBT.connectionBiomoov < 3)) {
      // tentative de BFB Biomoov sans connexion...
      return;
    }

    if (Main.getConfig().versionRecherche) {
    }

    // si premier est avec boucle, construire la liste des programmes correspondant
    if (typePage0 == 8) {
      // The original first page is kept in programme.page0, and the page list is replaced by the
      // first page of each listed program. Each page takes its duration from the matching nbRepet
      // entry and a 1-based next index pointing to the following page, with the last one pointing
      // back to 1. With three programs, next is 2, 3, 1, so gotoNextPage cycles until the program
      // time runs out.
      programme.page0 = page0;
      programme.getListPage().clear();
      ArrayList<Programme> allProgs = Programme.getAllProgrammes();
      for (int i = 0; i < page0.progs.size(); i++) {
        int pid = page0.progs.get(i);
        // trouver ce programme dans toute la liste
        for (Programme p : allProgs) {
          if (pid == p.getId()) {
            Pageprogramme pp = p.getFirstPage();
            pp.setDuree(page0.nbRepet.get(i));
            if (i == (page0.progs.size() - 1)) {
              pp.setNext(1);
            } else {
              pp.setNext(i + 2);
            }
            programme.getListPage().add(pp);
          }
        }
      }
    }

    // Stimulation settings are added except in SAV mode, while tare pages are always added; the
    // display scales are then set per BFB channel.
    if (!Version.isSAV()) {
      programme.ajouteReglagesStim(this);
    }
    programme.ajouteTarage();
    if (programme.getVoieBFB1() != -1) {
      initTarage(programme, programme.getVoieBFB1());
    }
    if (programme.getVoieBFB2() != -1) {
      // When tarage2 is set, the second channel is shown from 0 to tarage2 instead of from the
      // stored tare range.
      if (programme.tarage2 == null) {
        initTarage(programme, programme.getVoieBFB2());
      } else {
        // tarage 2 accepté avec voie double
        affMinVoie[programme.getVoieBFB2()] = baseVoie[programme.getVoieBFB2()] = 0;
        affMaxVoie[programme.getVoieBFB2()] = programme.tarage2;
      }
    }

    // currentProgram and Main.progEnCours must be set before gotoPage(0), which reads the page
    // list and loads a view that runs while this instance is registered.
    this.currentProgram = programme;
    // finProgramme later computes elapsed time as getDuree minus this counter.
    progDureeRestante = programme.getDuree();
    historique = new Historique(programme);
    this.epaisseurProfil = Main.getConfig().epaisseurProfil;
    Main.progEnCours = this;

    gotoPage(0);
  }

  public String getProgDureeRestanteString() {
    return Utils.stringOfTime(progDureeRestante);
  }

  public int getProgDureeRestante() {
    return progDureeRestante;
  }

  public void setProgDureeRestante(int duree) {
    this.progDureeRestante = duree;
  }

  /**
   * Stops at 0; gotoNextPage treats 0 as the end of the program.
   */
  public void decrProgDureeRestante() {
    if (progDureeRestante > 0) {
      progDureeRestante--;
    }
  }

  public String getPageDureeRestanteString() {
    return Utils.stringOfTime(pageDureeRestante);
  }

  public Integer getPageDureeRestante() {
    return pageDureeRestante;
  }

  public void setPageDureeRestante(Integer duree) {
    this.pageDureeRestante = duree;
  }

  /**
   * Does nothing when the page duration is null or already 0.
   */
  public void decrPageDureeRestante() {
    if (pageDureeRestante != null && pageDureeRestante > 0) {
      pageDureeRestante--;
    }
  }

  /**
   * Logs the final figures and adds the elapsed time to the usage counter. It saves a session
   * record when more than 10 has elapsed, records tares, then navigates away.
   */
  public void finProgramme() {
    // attention : peut être appelé plusieurs fois
    if (progQuitte) {
      return;
    }
    progQuitte = true;

    Runtime runtime = Runtime.getRuntime();
    Utils.debugInfo("fin de prog : reussite %d, amplitude %d%nvoie 1 : %d/%d ; aff %.0f/%.0f/%.0f%nvoie 2 : %d/%d ; "
                    + "aff %.0f/%.0f/%.0f%n%nmem free %d Mo / total %d Mo / max %d Mo%n", getPourcentageReussite(),
            (int) getMaxStimAmplitudeA(), minPower, maxPower, getAffMin(currentProgram.getVoieBFB1()),
            getBase(currentProgram.getVoieBFB1()), getAffMax(currentProgram.getVoieBFB1()), minPower2, maxPower2,
            getAffMin(currentProgram.getVoieBFB2()),
            getBase(currentProgram.getVoieBFB2()),
            getAffMax(currentProgram.getVoieBFB2()), runtime.freeMemory() / 1024 / 1024,
            runtime.totalMemory() / 1024 / 1024,
            runtime.maxMemory() / 1024 / 1024);

    // Elapsed time; e.g. a program of 300 stopped with 120 left gives 180, which passes the
    // over-10 test below and triggers saving.
    int duree = currentProgram.getDuree() - getProgDureeRestante();
    Main.getConfig().incrDureeUtilisation(duree);

    boolean newPatient = false;
    if (duree > 10) {
      // au-delà de 10s, proposer de sauvegarder
      newPatient = askForPatient();
      Seance seance;
      if (Main.getCurrentPatient() != null) {
        seance = new Seance(Main.progEnCours);
        Main.getCurrentPatient().getSessions().get(0).getListSeances().add(seance);
        if (!newPatient) {
          Main.getCurrentPatient().save(true);
        }
      } else {
        // sauvegarde patient temporaire
        if (Main.tempPatient == null) {
          Main.tempPatient = new Patient("000", "Patient");
        }
        Main.setCurrentPatient(Main.tempPatient);
        seance = new Seance(Main.progEnCours);
        Main.tempPatient.getSessions().get(0).getListSeances().add(seance);
        Main.setCurrentPatient(null);
      }

      // Cloud upload happens only with a connected device and outside SAV mode.
      if (UsbBiostim.isConnexionBioStim() && !Version.isSAV()) {
        CloudManager.sendSeanceCloud(seance);
      }
    }

    // Records channel 1's tare through TransientConfig unless the program forbids taring. Channel
    // 2 is recorded only when tarage2 is null, i.e. when its scale came from initTarage.
    if (!currentProgram.forceNoTarage()) {
      TransientConfig.setTarage(currentProgram.getVoieBFB1());
      if (currentProgram.getVoieBFB2() != -1 && (currentProgram.tarage2 == null)) {
        TransientConfig.setTarage(currentProgram.getVoieBFB2());
      }
    }
    // FtpBioPodBrut is closed on every ending that reaches here, even when nothing was saved.
    FtpBioPodBrut.close();
    ouvrePageSuivante(newPatient);
  }

  /**
   * Shares the progQuitte guard with finProgramme, so only the first of the two to run takes
   * effect; an empty bilan is discarded without asking for a patient.
   */
  public void finBilan(ProgBilan progBilan) {
    if (progQuitte) {
      return;
    }
    progQuitte = true;
    boolean newPatient = false;
    if (progBilan.isNonVide()) {
      // le bilan est complet !
      // faire par patient en cours
      progBilan.bilan.printDebug();
      newPatient = askForPatient();

      if (Main.getCurrentPatient() != null) {
        // The saved history is attached to the bilan before the bilan is added to the patient's
        // first session.
        progBilan.bilan.courbeSauvee = historique.saveHistory(100, 100);
        Main.getCurrentPatient().getSessions().get(0).getListBilans().add(progBilan.bilan);
        if (!newPatient) {
          Main.getCurrentPatient().save(true);
        }
      } else {
        // sauvegarde patient temporaire
        if (Main.tempPatient == null) {
          Main.tempPatient = new Patient("000", "Patient");
        }
        Main.setCurrentPatient(Main.tempPatient);
        progBilan.bilan.courbeSauvee = historique.saveHistory(100, 100);
        Main.tempPatient.getSessions().get(0).getListBilans().add(progBilan.bilan);
        Main.setCurrentPatient(null);
      }

      if (UsbBiostim.isConnexionBioStim() && !Version.isSAV()) {
        CloudManager.sendBilanCloud(progBilan.bilan);
      }
    } else {
      Utils.debugInfo("bilan vide, on oublie");
    }
    ouvrePageSuivante(newPatient);
  }

  /**
   * Main.progEnCours is cleared only on the patient-view route; the program-list route leaves it
   * pointing at this ended session.
   */
  private void ouvrePageSuivante(boolean newPatient) {
    if (newPatient || "patient".equals(Main.getCategorie())) {
      // vider la mémoire
      Main.progEnCours = null;
      // afficher page patient
      Main.changeCenterView("patient", "bilan", Main.menu.patientButton);
    } else {
      // revenir au menu des programmes
      Main.changeCenterView("programme", "progList", Main.menu.homeButton);
    }
  }

  // retour : vrai si un patient a été nouvellement assigné (et fiche ouverte)
  public static boolean askForPatient() {
    // Returns true only when the user picks "new patient". Selecting an existing file loads it but
    // returns false, so the caller saves that patient directly.
    try {
      if (Main.getCurrentPatient() != null) {
        // ok, ne pas demander...
        return false;
      }
      if (!Main.getConfig().forcePatient || !Main.getConfig().optionPatients()) {
        // patients pas de tout ou symbolique...
        return false;
      }

      ArrayList<PatientFile> listPatient = PatientFile.getPatientFiles(false);
      ChoiceDialog<PatientFile> dialog = new ChoiceDialog<>(null, listPatient);
      FxUtils.setCssPopup(dialog.getDialogPane());
      dialog.setHeaderText(TransientConfig.translate("pas_de_patient"));
      ImageView iv = new ImageView(new Image("/res/img/logo/patients_bleu.png"));
      iv.setPreserveRatio(true);
      iv.setFitWidth(50);
      iv.setFitHeight(50);
      dialog.initOwner(Main.sceneMain.getWindow());
      dialog.setGraphic(iv);

      // code pour la traduction des boutons
      ButtonType choisir = new ButtonType(TransientConfig.translate("select"));
      ButtonType nouveau = new ButtonType(TransientConfig.translate("newPatient"));
      ButtonType cancel = new ButtonType(TransientConfig.translate("doNotSave"), ButtonBar.ButtonData.CANCEL_CLOSE);
      dialog.getDialogPane().getButtonTypes().setAll(choisir, nouveau, cancel);

      // The converter sets the current patient as a side effect. Only the new-patient button
      // returns a non-null value, which makes showAndWait's Optional present; choosing an existing
      // patient or cancelling returns null, giving an empty result.
      dialog.setResultConverter(button -> {
        if (button == choisir) {
          // sélection d'un patient : charger
          Main.setCurrentPatient(
                  Patient.patientFromJson(dialog.getSelectedItem().getFileName()));
          return null;
        } else if (button == nouveau) {
          Main.setCurrentPatient(new Patient());
          // return something to ensure showAndWait() result is present
          return new PatientFile();
        } else {
          return null;
        }
      });

      return dialog.showAndWait().isPresent();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private void gotoPage(int page) {
    Pageprogramme pageToPlay = currentProgram.getListPage().get(page);
    gotoPage(pageToPlay);
  }

  private void gotoPage(Pageprogramme pageToPlay) {
    try {
      // With no previous page the old type is -1, so the first page plays no transition sound.
      int oldType = (currentPageProgram == null) ? -1 : currentPageProgram.getType();
      int newType = pageToPlay.getType();
      // A sound plays only when moving between stimulation (type 1) and a page of type 4 or above,
      // in either direction.
      if (newType == 1 && oldType >= 4) {
        // jouer le son au début de la stimulation
        Computer.playSong(Main.getConfig().getSonPageStim());
      }
      if (oldType == 1 && newType >= 4) {
        // jouer le son au début du BFB
        Computer.playSong(Main.getConfig().getSonPageBFB());
      }

      currentPageProgram = pageToPlay;
      // The page countdown restarts from the page's own duration on every visit, including through
      // gotoSamePage.
      pageDureeRestante = pageToPlay.getDuree();
      // Type 2 loads the tare view, and -1 or -2 start a ProgBilan without loading a view here.
      // Type 1 loads the stimulation view, and the listed BFB types share one biofeedback view.
      // Other types load nothing, although currentPageProgram has already changed.
      switch (newType) {
        case 2:
          loadPage("tarageView");
          break;
        case -2:
        case -1:
          new ProgBilan();
          break;
        case 1:
          loadPage("stimulationView");
          break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
          loadPage("bfb/biofeedback");
          break;
        default:
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replays the current page, resetting its countdown and reloading its view.
   */
  public void gotoSamePage() {
    gotoPage(currentPageProgram);
  }

  public void gotoNextPage() {
    try {
      // next is a 1-based page index, with 0 meaning end; the program also ends once its total
      // countdown reaches 0, whatever next says.
      if ((Main.progEnCours.getProgDureeRestante() <= 0) || (currentPageProgram.getNext() == 0)) {
        finProgramme();
      } else {
        gotoPage(currentPageProgram.getNext() - 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void gotoLastPage() {
    // On the first page, or when the current page is not found (-1), going back ends the program.
    int currentIndex = currentProgram.getListPage().indexOf(currentPageProgram);
    if (currentIndex > 0) {
      gotoPage(currentIndex - 1);
    } else {
      finProgramme();
    }
  }

  /**
   * Loads view/programme/<type>.fxml with the current language bundle, makes its controller
   * current and clears the left pane. If loading throws, the error is printed and the previous
   * center view stays.
   */
  private void loadPage(String type) {
    try {
      FXMLLoader loader = new FXMLLoader();
      loader.setResources(TransientConfig.langue);
      loader.setLocation(Main.class.getResource("view/programme/" + type + ".fxml"));
      Main.mainLayout.setCenter(loader.load());
      // give the controller access to the main app.
      Main.currentController = loader.getController();
      Main.currentController.setMain();
      Main.mainLayout.setLeft(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // initialise les graduations d'affichage (min, base, max) de la voie
  private void initTarage(Programme programme, int voie) {
    // There are three scalings. SAV shows 0 to twice the channel value. A no-tare program puts the
    // base at that value with the max 10% above, so 50 gives base 50, max 55, min 0. Otherwise min
    // and base take the stored tare minimum and max takes the stored tare maximum.
    double niveau = Biostim.getVoie(voie);
    if (Version.isSAV()) {
      baseVoie[voie] = 0;
      affMaxVoie[voie] = 2 * niveau;
      affMinVoie[voie] = 0;
    } else if (programme.forceNoTarage()) {
      baseVoie[voie] = niveau;
      affMaxVoie[voie] = 1.1 * niveau;
      affMinVoie[voie] = 0;
    } else {
      int min = TransientConfig.getTarageMin(voie);
      int max = TransientConfig.getTarageMax(voie);
      baseVoie[voie] = affMinVoie[voie] = min;
      affMaxVoie[voie] = max;
    }
  }

  public void incDansProfil() {
    dansProfil++;
  }

  public void incHorsProfil() {
    horsProfil++;
  }

  public int getPourcentageReussite() {
    // Uses long arithmetic, then casts; the counters' starting values keep the denominator at
    // least 1.
    return (int) (100 * dansProfil / (horsProfil + dansProfil));
  }

  public boolean hasPourcentageReussite() {
    // True once at least one increment has been recorded beyond the initial 1.
    return dansProfil + horsProfil > 1;
  }

  public int getMinPower() {
    return minPower;
  }

  public int getMinPower2() {
    return minPower2;
  }

  public int getMaxPower() {
    return maxPower;
  }

  public int getMaxPower2() {
    return maxPower2;
  }

  /**
   * A sample counts as contraction only when pasDeStim is true and the profile is above 20; every
   * other sample counts as rest.
   */
  public void updatePower(double power, double profilLevel, double dureeSecondes, boolean pasDeStim) {
    if (power > maxPower) {
      maxPower = (int) Math.ceil(power);
    }
    if (power < minPower) {
      minPower = (int) power;
    }
    if (pasDeStim && (profilLevel > 20.0d)) {
      // période de contraction
      nbContractions++;
      sommeContractionMoyenne += power;
      if (lastProfilLevel <= 20.0d) {
        contractionOK = true; // nouvelle contraction
      }
      // calculer hauteur du profil par rapport à la base du tonus
      int voie = currentProgram.getVoieBFB1(); // si pas, utiliser voie 2 ???
      // Expected height above base: profile 50, thickness 10, scale max 200 and base 20 give
      // 50*90/100/100*180 = 81. At power 60 the shortfall is 20+81-60 = 41, which adds 41 to the
      // deficit and 1000*41/81 ≈ 506 to the per-mille sum. Power above the target adds nothing.
      double hauteurCourbeBaseTonus =
              profilLevel * (100 - epaisseurProfil) / 100.0d / 100.0d * (getAffMax(voie) - getBase(voie));
      double delta = getBase(voie) + hauteurCourbeBaseTonus - power;
      if (delta > 0) {
        sommeDeficitContraction += delta;
        sommeDeficitContractionPourMille += 1000 * delta / hauteurCourbeBaseTonus;
      }
      // gérer si on est sur un plateau
      if (profilLevel == lastProfilLevel) {
        if (startPlateau == null) {
          startPlateau = dureeSecondes;
        }
      } else {
        startPlateau = null;
      }
      // A contraction is marked failed if, on a plateau held over 0.5 s or
      // above 70% of profile, power stays under 90% of the expected height. Once cleared,
      // contractionOK stays false until the next rising edge through 20.
      if (((startPlateau != null && (dureeSecondes - startPlateau) > 0.5) || profilLevel > 70.0)
              && (power < getBase(voie) + 0.9 * hauteurCourbeBaseTonus)) {
        // contraction mal réalisée
        contractionOK = false;
      }
    } else {
      // période de repos
      nbRepos++;
      sommeReposMoyen += power;
      // A contraction counts as complete on the first rest sample after it, if no check cleared
      // contractionOK during it.
      if ((lastProfilLevel > 20.0d) && contractionOK) {
        // fin de bonne contraction
        nbContractionsCompletes++;
      }
    }
    lastProfilLevel = profilLevel;
  }

  /**
   * Same min/max tracking for the second channel, without contraction statistics.
   */
  public void updatePower2(double power) {
    if (power > maxPower2) {
      maxPower2 = (int) Math.ceil(power);
    }
    if (power < minPower2) {
      minPower2 = (int) power;
    }
  }

  /**
   * Divides by a count that starts at 1; e.g. a sum of 300 over 2 contraction samples gives 300/3
   * = 100.
   */
  public double getContractionMoyenne() {
    return sommeContractionMoyenne / nbContractions;
  }

  public double getReposMoyen() {
    return sommeReposMoyen / nbRepos;
  }

  public double getDeficitContraction() {
    return sommeDeficitContraction / nbContractions;
  }

  public int getDeficitContractionPourMille() {
    return (int) (sommeDeficitContractionPourMille / nbContractions);
  }

  // clé pour voies A et B : fréquence / largeur à renseigner correctement
  public double getStimAmplitudeA() {
    String freq = currentPageProgram.getFreq() + "/" + currentPageProgram.getLargeur();
    try {
      // A key that was never set makes get return null; unboxing that null to double throws
      // NullPointerException, which is caught here to return 0.
      return stimAmplitudeA.get(freq);
    } catch (Exception e) {
      return 0;
    }
  }

  // valeur max sur toutes les clés fréquence / largeur
  public double getMaxStimAmplitudeA() {
    // Starts from 0, so an empty map gives 0.
    double res = 0.0;
    for (Map.Entry<String, Double> e : stimAmplitudeA.entrySet()) {
      res = Math.max(res, e.getValue());
    }
    return res;
  }

  public double getMaxStimAmplitudeB() {
    double res = 0.0;
    for (Map.Entry<String, Double> e : stimAmplitudeB.entrySet()) {
      res = Math.max(res, e.getValue());
    }
    return res;
  }

  /**
   * Clamps to 0..imaxA, stores the value under the current page's key and returns it as a fraction
   * of imaxA. With imaxA 40, an input of 50 stores 40 and returns 1.0, and 10 returns 0.25.
   * setImaxA must have run first.
   */
  public double setStimAmplitudeA(double amplitude) {
    if (amplitude < 0) {
      amplitude = 0;
    }
    if (amplitude > imaxA) {
      amplitude = imaxA;
    }
    String freq = currentPageProgram.getFreq() + "/" + currentPageProgram.getLargeur();
    stimAmplitudeA.put(freq, amplitude);
    return amplitude / imaxA;
  }

  public double getStimAmplitudeB() {
    String freq = currentPageProgram.getFreq2() + "/" + currentPageProgram.getLargeur2();
    try {
      return stimAmplitudeB.get(freq);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Same as the A variant, but keyed by getFreq2/getLargeur2 and clamped to imaxB.
   */
  public double setStimAmplitudeB(double amplitude) {
    if (amplitude < 0) {
      amplitude = 0;
    }
    if (amplitude > imaxB) {
      amplitude = imaxB;
    }
    String freq = currentPageProgram.getFreq2() + "/" + currentPageProgram.getLargeur2();
    stimAmplitudeB.put(freq, amplitude);
    return amplitude / imaxB;
  }

  // affichage
  public double getAffMax(int voie) {
    // Channel -1 means no channel and gives 0; the Blueback channel has a fixed 0..100 scale that
    // is not stored in the array.
    if (voie < 0) {
      return 0;
    }
    if (voie == Biostim.voie_Blueback) {
      // pas de tarage, échelle fixe
      return 100;
    }
    return affMaxVoie[voie];
  }

  /**
   * Unlike setAffMax, nothing is clamped, and UsbBiostim.selectCalibre receives the raw value.
   */
  public void forceAffMax(int voie, double val) {
    affMaxVoie[voie] = val;
    UsbBiostim.selectCalibre(voie, val);
  }

  /**
   * Order matters: the value is raised to affMin, then to the base, then capped by
   * Biostim.getMaxVoie, so the channel cap wins. With base 20 and cap 500, 10 becomes 20 and 800
   * becomes 500.
   */
  public void setAffMax(int voie, double val) {
    if (val < affMinVoie[voie]) {
      val = affMinVoie[voie];
    }
    if (val < baseVoie[voie]) {
      val = baseVoie[voie];
    }
    if (val > Biostim.getMaxVoie(voie)) {
      val = Biostim.getMaxVoie(voie);
    }
    affMaxVoie[voie] = val;
    UsbBiostim.selectCalibre(voie, val);
  }

  public void incrAffMax(int voie, int delta) {
    // The step comes from Utils.getDoubleDelta applied to the span above the base, multiplied by
    // delta, whose sign sets the direction; the result then goes through setAffMax's clamping.
    setAffMax(voie, affMaxVoie[voie] + delta * Utils.getDoubleDelta(affMaxVoie[voie] - getBase(voie)));
  }

  public double getBase(int voie) {
    // In SAV mode every base reads 0, matching the 0-based SAV scale that initTarage sets.
    if (!Version.isSAV() && voie >= 0) {
      return baseVoie[voie];
    } else {
      return 0;
    }
  }

  /**
   * Negative values become 0. If the minimum sat on the base before the change, it follows the
   * base; otherwise it only moves down when it is above the new base. Base 5 with min 5 set to 8
   * gives min 8; base 5 with min 2 set to 8 keeps min 2, and set to 1 lowers min to 1.
   */
  public void setBase(int voie, double val) {
    if (val < 0) {
      val = 0;
    }
    // vérifier si minimum devra suivre la base
    boolean noNeg = (baseVoie[voie] == affMinVoie[voie]);
    // mémoriser le nouvel affbase
    baseVoie[voie] = val;
    // mais pas forcément l'affmin
    if (noNeg || (affMinVoie[voie] > val)) {
      affMinVoie[voie] = val;
    }
  }

  public double getAffMin(int voie) {
    if (voie < 0) {
      return 0;
    }
    return affMinVoie[voie];
  }

  /**
   * Only clamps negatives to 0; the base and maximum are not consulted.
   */
  public void setAffMin(int voie, double val) {
    if (val < 0) {
      val = 0;
    }
    affMinVoie[voie] = val;
  }

  public void incrAffMin(int voie, int delta) {
    // The step comes from getDoubleDelta of the current minimum itself, not of a span.
    setAffMin(voie, affMinVoie[voie] + delta * Utils.getDoubleDelta(affMinVoie[voie]));
  }

  // formate la valeur captée, relative à la base de la voie si baseZeroPatient
  public String relativeValue(int voie, double res) {
    // With baseZeroPatient the value is shown relative to the channel base. Values below 10 get
    // one decimal and others none; base 20 with 25.6 gives "5.6", and 47.4 gives "47".
    // String.format uses the default locale's decimal separator.
    if (Main.getConfig().baseZeroPatient) {
      res -= getBase(voie);
    }
    if (res < 10) {
      return String.format("%.1f", res);
    } else {
      return String.format("%.0f", res);
    }
  }

  public void setImaxA() {
    // Stores the page's limit even when it is below 1, after only an alert; setStimAmplitudeA then
    // clamps to this value.
    imaxA = currentPageProgram.getImaxA();
    if (imaxA < 1) {
      Utils.popupAlert(TransientConfig.translate("motif_trop_energetique"));
    }
  }

  public void setImaxB() {
    imaxB = currentPageProgram.getImaxB();
    if (imaxB < 1) {
      Utils.popupAlert(TransientConfig.translate("motif_trop_energetique"));
    }
  }
}

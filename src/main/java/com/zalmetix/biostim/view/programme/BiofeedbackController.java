/*
 * Runs one live biofeedback page: setMain reads the channels, profile and durations from the
 * shared Main.progEnCours, picks an animation, wires the menus, sliders and sound, then starts a
 * per-frame AnimationTimer on the next FX pulse. Each frame keeps the countdown going, reads or
 * synthesizes the channel levels, places channel 1 against the profile band, adjusts scaling,
 * updates the animation and score, and drives stimulation through RS232. Many handlers only raise
 * needUpdateProfil, and the next frame applies it. Pause, stop, previous, next and the end of the
 * program all go through stopBiofeedBack, which sets finish, stops the timer, saves settings to
 * the config and silences stimulation and sound.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.RS232;
import com.zalmetix.biostim.SondeBT;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Profil;
import com.zalmetix.biostim.zdata.ProfilConcatSimple;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Overrides setMain, stopAction, pauseAction, updateAffichageStim and setCalibre from Controller;
 * the other handlers are called from FXML or from the frame timer built in mainLoop.
 */
public class BiofeedbackController extends Controller {

    @FXML
    MenuHautBFBController menuHautBFBController;

    @FXML
    private MenuBasController menuBasController;

    @FXML
    protected AnchorPane fullAnchor;
    @FXML
    protected HBox animationAnchor;
    @FXML
    protected AnchorPane histoAnchor;
    @FXML
    protected AnchorPane gameAnchor;
    @FXML
    protected AnchorPane voie2Anchor;
    @FXML
    protected AnchorPane balanceAnchor;
    @FXML
    protected AnchorPane sidePanel;

    @FXML
    protected ScrollPane pausePane;

    @FXML
    protected Button dotButton;
    @FXML
    private VBox dotPane;

    @FXML
    CheckBox checkAnimation, checkTendance, checkPanel, checkHistorique, checkVoie2, checkBalance, checkModeAveugle;

    @FXML
    private CheckBox autoTarage;

    @FXML
    protected Label epaisseur;

    @FXML
    TextField event1;
    @FXML
    private TextField event2;
    @FXML
    private CheckBox aleatoire;

    @FXML
    private GridPane dataBFB;
    @FXML
    private Label lvoie1,base1,min1,max1;
    @FXML
    private Slider slider1;
    /**
     * The second channel's column is built in code rather than FXML; setMain adds these labels and
     * slider2 to dataBFB only when nbVoie is 2.
     */
    private final Label lvoie2 = new Label();
    private final Label base2 = new Label();
    private final Label min2 = new Label();
    private final Label max2 = new Label();
    private final Slider slider2 = new Slider();

    /**
     * Set to true only by stopBiofeedBack, and never reset; it ends the bip thread and the hold
     * timeline, blocks the deferred start in setMain, and makes progTermine skip a second stop.
     */
    private boolean finish = false;
    /**
     * Toggled by pauseAction; while true the frame loop skips all work, and on resume startTime is
     * pushed forward by the paused time.
     */
    private boolean pause = false;

    public Profil profil;
    /**
     * Becomes 2 in setMain when the program's second biofeedback channel is not -1; every
     * second-channel branch tests this value.
     */
    public int nbVoie = 1;
    
    int cvoie1;
    int cvoie2;
    boolean voiesSeparees;
    /**
     * Seconds since startTime; it stays at 0 until started because the loop resets startTime every
     * frame, and it excludes pauses because pauseAction shifts startTime.
     */
    double dureeSecondes;

    // stuff temps et rafraichissement
    private double lastUpdate = 0;
    /**
     * Whole seconds already counted down. Each frame handles at most one tick, so a late frame
     * catches up over the next frames: at 4.5 s with lastSeconde 2 it ticks to 3, then at 4.52 s
     * it ticks again to 4.
     */
    private double lastSeconde = 0;
    /**
     * Time of the last half-second refresh of the numeric labels in getNiveaux.
     */
    private double lastSlowUpdate = 0;
    /**
     * Counts the first five frames, is set to 6 when startTime is fixed, and stays at 6 after
     * that.
     */
    private int startCounter = 0;
    private long initTime;
    private long startTime;
    private long debutPause = 0;
    /**
     * Starts at 9999 and is replaced by the page duration when one is set. Either way it is capped
     * by the remaining program time, so a 300 s page with 200 s of program left gives 200.
     */
    double dureePage = 9999;
    /**
     * Seconds between two processed frames; it is added to the points in manageReussite and feeds
     * the maxUpdate and slowUpdate figures logged at the end.
     */
    private double dureeRafr;
    private double maxUpdate = 0;
    /**
     * Number of started frames that took more than 0.1 s; getNiveaux uses a local variable with
     * the same name for its own throttle.
     */
    private int slowUpdate = 0;
    private int nbUpdate = 0;

    /**
     * Starts true so the first frame runs updateProfil. The slider listeners write AffMin only
     * while it is false, which keeps updateProfil's own slider.setValue calls from writing back.
     */
    boolean needUpdateProfil = true;
    boolean profilChanged = false;
    /**
     * Level as the animation displays it, from niv1AffOfReel; it is also what changeFreq turns
     * into pitch or bip rate.
     */
    double niveauVoie1Aff;
    double niveauVoie2Aff;
    /**
     * Readings from Biostim.getVoie, except during stimulation, when getNiveaux replaces channel 1
     * with a value computed from the profile and leaves channel 2 at its last reading.
     */
    public double niveauVoie1Reel, niveauVoie2Reel;

    // stuff autoTarage
    private double max1_1 = 0, max1_2 = 9999, updateMax = 0;

    /**
     * Profile target at dureeSecondes, refreshed at the start of every updateGenerique before
     * manageStim and getNiveaux read it.
     */
    double profilLevel;

    /**
     * Channel 1 on the profile's percentage scale, clamped to the displayed range; it is compared
     * with profilLevel to set isInProfile and with dynHaut in manageStimAssistee.
     */
    private double niveauVoie1Prof;

    /**
     * -1 below the profile band, 0 inside it, 1 above it, as set at the end of getNiveaux.
     */
    int isInProfile;
    /**
     * 0 means no motif is stimulating, 1 means a motif's stimulation is running, and 2 means the
     * motif is still current but stimulation was stopped because the profile fell to 0.
     */
    int motifStimEnCours = 0;
    /**
     * Set in manageReussite on every started frame, which runs just before manageStimAssistee
     * reads both flags.
     */
    private boolean debutContraction;
    private boolean finContraction;

    // stuff son & animations
    private int lastPente = 0;
    /**
     * Previous profilLevel; together with lastPente (the sign from Double.compare) it finds where
     * the profile turns upward or downward.
     */
    private double lastProfilLevel = 0;
    private AnimationTimer timer;
    /**
     * Static, so the synthesizer is opened and the instrument chosen only once for all controller
     * instances; later pages reuse the channel.
     */
    private static MidiChannel mChannel;
    /**
     * Note currently sounding, kept so it can be turned off before the next one or on stop.
     */
    private int midiNote;
    public BiofeedbackAnimation biofeedbackAnimation;
    /**
     * With these values the bip is 8000 × 60 / 1000 = 480 signed 8-bit samples, about 21 cycles of
     * the 350 Hz sine, with an 80-sample ramp at each end.
     */
    private static final int SAMPLING_FREQUENCY_IN_HZ = 8000;
    private static final int NUMBER_OF_FADE_SAMPLES = 80;
    private static final int FREQ = 350; // Hz
    private static final int DURATION = 60; // millisecond
    /**
     * Static waveform built on the first call to sound() and reused for every later bip.
     */
    private static byte[] buf = null;
    /**
     * Static output line opened on the first bip and kept open afterwards.
     */
    private static SourceDataLine sdl = null;
    /**
     * Milliseconds the mode-2 bip thread sleeps between bips; changeFreq shortens it as the level
     * rises.
     */
    private int delayBip = 500;

    // stuff stim assitee
    private static final int ssRepos = 0;
    /**
     * Assisted-stimulation states: the profile starting to rise sets Contract; passing a third of
     * the threshold sets SeuilMini; passing the full threshold sets SeuilDecl; Stim is entered
     * from SeuilMini or SeuilDecl after more than a second, as allowed by the page.
     */
    private static final int ssContract = 1;
    private static final int ssSeuilMini = 2;
    private static final int ssSeuilDecl = 3;
    static final int ssStim = 4;
    /**
     * Current assisted state; getNiveaux also reads it to decide whether channel 1 is measured or
     * synthesized.
     */
    int stateStimAssistee = 0;
    /**
     * dureeSecondes when SeuilMini was entered, or when channel 1 was last above the full
     * threshold in SeuilDecl.
     */
    private double stateStart;

    /**
     * Millisecond deadline for hiding the dot panel; 0 means it is already closed, which the
     * waiting thread checks before closing.
     */
    long closeDate = 0;

    @Override
    public void setMain() {
        try {
            // Taken first, so the start-up time logged on the fifth frame includes the animation
            // choice and all of this setup.
            initTime = System.currentTimeMillis();

            // Has to run before anything uses biofeedbackAnimation, such as the deferred init
            // below.
            selectAnimation();
            
            menuBasController.initLogo();

            profil = Main.progEnCours.currentPageProgram.getProfil();
            cvoie1 = Main.progEnCours.currentProgram.getVoieBFB1();
            cvoie2 = Main.progEnCours.currentProgram.getVoieBFB2();
            if (cvoie2 != -1) {
                nbVoie = 2;
            }
            voiesSeparees = Main.getConfig().voiesSeparees && nbVoie == 2;

            // When either channel is 8, acquisition is started and the time is capped at 600 s. If
            // the page has its own remaining time, only that is capped. Otherwise the program's
            // remaining time and its total duration both lose the excess: 900 s remaining becomes
            // 600, and the duration drops by 300.
            if (cvoie1 == 8 || cvoie2 == 8) {
                SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.debutAcquisition);
                if (Main.progEnCours.getPageDureeRestante() != null) {
                    if (Main.progEnCours.getPageDureeRestante() > 600) {
                        Main.progEnCours.setPageDureeRestante(600);
                    }
                } else {
                    int progDuree = Main.progEnCours.getProgDureeRestante();
                    if (progDuree > 600) {
                        Main.progEnCours.setProgDureeRestante(600); // 10min max pour les capteurs
                        Main.progEnCours.currentProgram.setDuree(Main.progEnCours.currentProgram.getDuree() - (progDuree - 600));
                    }
                }
            }
            
            // With automatic scaling off, a channel whose displayed maximum is not above its base
            // is reset to 0..100, so the range that getNiveaux divides by is positive.
            if(Main.getConfig().autoTarage == false) {
                if( Main.progEnCours.getAffMax(cvoie1)  <= Main.progEnCours.getBase(cvoie1)) {
                    Main.progEnCours.setBase(cvoie1,0);
                    Main.progEnCours.setAffMax(cvoie1, 100);
                }
                if(nbVoie == 2 && Main.getConfig().autoTarage == false) {
                    if( Main.progEnCours.getAffMax(cvoie2)  <= Main.progEnCours.getBase(cvoie2)) {
                        Main.progEnCours.setBase(cvoie2,0);
                        Main.progEnCours.setAffMax(cvoie2, 100);
                    }
                }
            }
            
            menuHautBFBController.init(this);
            
            // Seeds the older sliding maximum with the current display maximum, so the per-second
            // shrink check cannot lower the scale before a full 20 s window has been measured.
            max1_2 = Main.progEnCours.getAffMax(cvoie1); // pre init autoTarage

            menuBasController.setDureeRestante();
            menuHautBFBController.compteur.setText(Main.progEnCours.getProgDureeRestanteString());
            // A page without its own duration keeps 9999, which the next line then caps at the
            // program's remaining time.
            if (Main.progEnCours.currentPageProgram.getDuree() != null) {
                dureePage = Main.progEnCours.currentPageProgram.getDuree();
            }
            dureePage = Math.min(Main.progEnCours.getProgDureeRestante(),dureePage);
            menuBasController.init();
            
            // The bottom menu's navigation labels are routed to this controller, so every exit
            // path passes through stopBiofeedBack.
            menuBasController.getLabelSuivant().setOnMouseClicked(event -> suivantAction());
            menuBasController.getLabelPrecedent().setOnMouseClicked(event -> precedentAction());
            menuBasController.getLabelStop().setOnMouseClicked( event-> stopAction());
            menuBasController.getLabelPause().setOnMouseClicked(event-> pauseAction());
            
            // Restores the settings saved by stopBiofeedBack on the previous page: automatic
            // scaling, band thickness, event names and the random choice.
            autoTarage.setSelected(Main.getConfig().autoTarage);
            setEpaisseur(Main.progEnCours.epaisseurProfil);
            event1.setText(Main.getConfig().event1);
            event2.setText(Main.getConfig().event2);
            aleatoire.setSelected(Main.progEnCours.aleatoire);

            lvoie1.setText(Biostim.shortNomOfVoie(cvoie1) + " ");
            // The slider shows AffMin as a percentage of the base; the listener converts back, so
            // with base 40 a value of 25 sets AffMin to 10. It ignores changes while a profile
            // refresh is pending.
            slider1.valueProperty().addListener((ChangeListener) (obs, oldVal, newVal) -> {
                if (needUpdateProfil == false) {
                    Main.progEnCours.setAffMin(cvoie1, ((Number) newVal).floatValue() * Main.progEnCours.getBase(cvoie1) / 100.0);
                    needUpdateProfil = true;
                }
            });
            // Builds column 2 of dataBFB for the second channel: a link label that calls setZero2
            // in row 1, then the name, base, max, min and a vertical slider spanning rows 6 and 7.
            if (nbVoie == 2) {
                Label setzero2 = new Label("\u27940");
                setzero2.getStyleClass().add("link");
                setzero2.setOnMouseClicked(event -> setZero2());
                dataBFB.add(setzero2, 2, 1);
                lvoie2.setText(Biostim.shortNomOfVoie(cvoie2) + " ");
                lvoie2.getStyleClass().add("bold");
                dataBFB.add(lvoie2, 2, 0);
                dataBFB.add(base2, 2, 2);
                dataBFB.add(max2, 2, 4);
                dataBFB.add(min2, 2, 5);
                slider2.setOrientation(Orientation.VERTICAL);
                slider2.setMaxHeight(120);
                dataBFB.add(slider2, 2, 6, 1, 2);
                slider2.valueProperty().addListener((ChangeListener) (obs, oldVal, newVal) -> {
                    if (needUpdateProfil == false) {
                        Main.progEnCours.setAffMin(cvoie2, ((Number) newVal).floatValue() * Main.progEnCours.getBase(cvoie2) / 100.0);
                        needUpdateProfil = true;
                    }
                });
            }

            // Prepares MIDI or the bip thread according to the configured sound mode, and preloads
            // the start and end sounds.
            initSon();

            // Deferred to a later FX pulse; the finish test skips the start if the page was
            // already left before then.
            Platform.runLater(() -> {
                if (!finish) {
                    // One AnimationRevoir is kept for the whole program and rebound to each new
                    // page's controller.
                    if (Main.progEnCours.revoir == null) {
                        Main.progEnCours.revoir = new AnimationRevoir(this);
                    } else {
                        Main.progEnCours.revoir.updateController(this);
                    }
                    biofeedbackAnimation.init(this);

                    // The page starts counting at once when autoStart is set or when getMinPower
                    // differs from 9999; otherwise the pause label shows restart and the first
                    // pauseAction starts it.
                    started = Main.getConfig().autoStart || (Main.progEnCours.getMinPower() != 9999);

                    if (!started) {
                        menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "restartButton");
                    }
                    // With the countdown option, started is cleared again and
                    // FxUtils.lanceDecompte is handed this controller and gameAnchor.
                    if (started && Main.getConfig().decomptePageBFB) {
                        started = false;
                        FxUtils.lanceDecompte(this, gameAnchor);
                    }

                    // The timer runs even while not started, so live levels are shown before the
                    // user starts.
                    mainLoop();
                }
            });
            
            if(Version.isSAV()) addBoutonsSAV();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds two buttons to column 2 of the top menu grid, in rows 0 and 1, that call setCalibre
     * with 100 and 600.
     */
    private void addBoutonsSAV() {
        Button cal100 = new Button("Calibre 100");
        cal100.setOnMouseClicked( event -> setCalibre(100));
        AnchorPane.setRightAnchor(cal100, 0.);
        AnchorPane.setTopAnchor(cal100, 0.);
        Button cal600 = new Button("Calibre 600");
        cal600.setOnMouseClicked( event -> setCalibre(600));
        AnchorPane.setRightAnchor(cal600, 0.);
        AnchorPane.setTopAnchor(cal600, 30.);
        menuHautBFBController.menuHautGrid.add(cal100, 2, 0);
        menuHautBFBController.menuHautGrid.add(cal600, 2, 1);
    }
    
    /**
     * Type 11 pages always get AnimationAPA and code 98, and return before the debug log.
     * Otherwise a choice of 0 takes the configured default, and any other choice n takes n−1,
     * which becomes the new default when choixForce is set. Indexes below the size of
     * selectedAnimations pick from that list; higher ones pick from the custom list and give code
     * 99. Example: 3 selected and 2 custom, choice 5 gives index 4, which is custom entry 1;
     * choice 7 gives 6, which is out of range, so 0.
     */
    private void selectAnimation() {

        if (Main.progEnCours.currentPageProgram.getType() == 11) {
            Main.progEnCours.typeAnimation = 98; // APA
            biofeedbackAnimation = new AnimationAPA(this);

            return;
        }       
        
        int typeAnimation;
        if(Main.progEnCours.currentProgram.getChoixAnim_BFB() == 0) {
            typeAnimation = Main.getConfig().getAnimationParDefaut();
        } else {
            typeAnimation = Main.progEnCours.currentProgram.getChoixAnim_BFB() - 1;
            if (Main.progEnCours.currentProgram.choixForce) {
                Main.getConfig().setAnimationParDefaut(typeAnimation);
            }
        }
        // typeAnimation : 0 - staticAnimationList.size()-1 => element de la liste
        //                 99 => animation custom

        if (typeAnimation >= AnimationStyle.selectedAnimations.size() + Main.getConfig().customAnimationList.size())
            typeAnimation = 0; // protection
        // Stored now because the lookup on the next lines reads it; it is then overwritten with
        // the index in staticAnimationList or with 99.
        Main.progEnCours.typeAnimation = typeAnimation;

        if (typeAnimation < AnimationStyle.selectedAnimations.size()) {
            AnimationStyle animationStyle = AnimationStyle.selectedAnimations.get(Main.progEnCours.typeAnimation);
            // On game pages (type 10) only styles of type 0 or 4 are kept; any other style falls
            // back to the first static animation.
            if (Main.progEnCours.currentPageProgram.getType() == 10
                    && animationStyle.type != 0
                    && animationStyle.type != 4) {
                animationStyle = AnimationStyle.staticAnimationList.get(0); // animation par defaut si page de jeu et animation non compatible
            }
            biofeedbackAnimation = animationStyle.getBiofeedBackAnimation(this);

            // The stored index is that of the selected entry within staticAnimationList, even when
            // the fallback animation is the one actually built.
            Main.progEnCours.typeAnimation = AnimationStyle.staticAnimationList.indexOf(AnimationStyle.selectedAnimations.get(Main.progEnCours.typeAnimation));
        } else {
            typeAnimation = typeAnimation - AnimationStyle.selectedAnimations.size();
            biofeedbackAnimation = Main.getConfig().customAnimationList.get(typeAnimation).getBiofeedBackAnimation(this);
            Main.progEnCours.typeAnimation = 99; // custom
        }
        
        Utils.debugInfo("animation : %s (num %d ; %s%s ; default %b ; parallax %b)",
                Main.progEnCours.typeAnimation == 99 ? "custom" : AnimationStyle.staticAnimationList.get(Main.progEnCours.typeAnimation).name,
                Main.progEnCours.typeAnimation,
                Main.progEnCours.currentProgram.isDefilement() ? "defilement" : "fixe",
                Main.progEnCours.currentProgram.ghost ? " reactif" : "",
                Main.progEnCours.currentProgram.getChoixAnim_BFB() == 0,
                !Main.getConfig().noParallax);
    }
    
    /**
     * handle ignores the FX timestamp and uses currentTimeMillis, so all durations are wall-clock
     * milliseconds; any exception in a frame stops the program through stopAction.
     */
    private void mainLoop() {
        timer = new AnimationTimer() {
            @Override
            public void handle(long unused) {
                try {
                    long now = System.currentTimeMillis();
                    // The first five frames do nothing, so the timing starts after start-up has
                    // settled.
                    if (startCounter < 5) {
                        startCounter++;// attendre quelques frames avant de demarrer
                    }
                    if (startCounter == 5) {
                        startTime = now;
                        lastSeconde = 0;
                        startCounter++;
                        Utils.debugInfo("temps de demarrage : %.1fs", (now - initTime) / 1000.);
                    }
                    if (startCounter > 5 && pause == false && finish == false) {
                        // Until started, startTime follows the clock, so dureeSecondes stays 0:
                        // the profile does not advance and the one-second tick never fires, so the
                        // remaining times are not counted down.
                        if (started == false) {
                            startTime = now;
                        }
                        dureeSecondes = (now - startTime) / 1000.;
                        // Program end is checked before page end; a finished page moves on when
                        // getNext is non-zero and otherwise ends the program.
                        if (Main.progEnCours.getProgDureeRestante() <= 0) {
                            // fin de programme
                            progTermine();
                        } else if (Main.progEnCours.getPageDureeRestante() != null
                                && Main.progEnCours.getPageDureeRestante() <= 0) {
                            // fin de page
                            if (Main.progEnCours.currentPageProgram.getNext() != 0) {
                                suivantAction();
                            } else {
                                progTermine();
                            }
                        } else {
                            // Runs once per elapsed second: it keeps the computer awake, counts
                            // down the program and page times and refreshes both counters.
                            if (dureeSecondes - lastSeconde >= 1) {
                                Computer.keepAwake();
                                Main.progEnCours.decrProgDureeRestante();
                                menuHautBFBController.compteur.setText(Main.progEnCours.getProgDureeRestanteString());
                                Main.progEnCours.decrPageDureeRestante();
                                menuBasController.setDureeRestante();

                                lastSeconde++;

                                // Automatic shrink: when the higher of the two 20 s maxima plus
                                // 10% is below AffMax × profil.getMax(), the scale is lowered one
                                // step. If getMax gave 1 and AffMax were 200, a maximum of 150
                                // (165 with the margin) would lower it.
                                if (autoTarage.isSelected()) {
                                    double levelMax = Main.progEnCours.getAffMax(cvoie1);
                                    if (Math.max(max1_1, max1_2) * 1.1 < levelMax * profil.getMax()) {
                                        moinsTarage(cvoie1);
                                        needUpdateProfil = true;
                                    }
                                }
                            }

                            // lastUpdate moves only while started, so the first started frame
                            // measures from the last started one.
                            dureeRafr = dureeSecondes - lastUpdate;
                            // Only started frames count toward the statistics and go into the
                            // history, at page time plus revoir.startPageTime.
                            if (started) {
                                lastUpdate = dureeSecondes;
                                nbUpdate++;
                                if (dureeRafr > maxUpdate) {
                                    maxUpdate = dureeRafr;
                                }
                                if (dureeRafr > 0.1) {
                                    slowUpdate++;
                                }
                                updateGenerique();
                                Main.progEnCours.historique.ajouteValeur(dureeSecondes + Main.progEnCours.revoir.startPageTime, BiofeedbackController.this);
                            } else {
                                updateGenerique();
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopAction();
                }
            }

        };
        timer.start();
    }

    /**
     * Builds the bip once: a 350 Hz sine of amplitude 100 whose first and last 80 samples are
     * scaled by i/80, so both ends fade. Sample 40 at the start, for example, keeps half its
     * value. drain blocks until the previous bip has played, so bips never overlap.
     */
    private void sound() {
        try {
            if (buf == null) {
                buf = new byte[((SAMPLING_FREQUENCY_IN_HZ * DURATION) / 1000)];
                for (int i = 0; i < buf.length; i++) {
                    double angle = i * 2 * Math.PI * FREQ / SAMPLING_FREQUENCY_IN_HZ;
                    buf[i] = (byte) (Math.sin(angle) * 100);
                }
                // The i < length/2 bound keeps the two ramps from overlapping if the buffer were
                // shorter than 160 samples.
                for (int i = 0; i < NUMBER_OF_FADE_SAMPLES && i < buf.length / 2; i++) { // adoucir le debut et la fin
                    buf[i] = (byte) (buf[i] * i / NUMBER_OF_FADE_SAMPLES);
                    buf[buf.length - 1 - i] = (byte) (buf[buf.length - 1 - i] * i / NUMBER_OF_FADE_SAMPLES);
                }
            }
            if (sdl == null) {
                // 8000 Hz, 8-bit, mono, signed, little-endian, matching the signed bytes in buf.
                AudioFormat af = new AudioFormat(SAMPLING_FREQUENCY_IN_HZ, 8, 1, true, false);
                sdl = AudioSystem.getSourceDataLine(af);
                sdl.open(af);
                sdl.start();
            }
            sdl.drain(); // attendre la fin du bip precedent
            sdl.write(buf, 0, buf.length);
        } catch (Exception e) {
        }
    }
    
    /**
     * Mode 1 plays a continuous MIDI note on channel 0 with one instrument from the default
     * soundbank. Mode 2 starts a thread that bips every delayBip ms until finish; during a pause
     * it skips the bip but keeps sleeping. Other modes produce no level sound, but the start and
     * end sounds are preloaded in every mode.
     */
    private void initSon() {
        if (Main.getConfig().getBfbSonore() == 1) {
            try {
                if (mChannel == null) {
                    Synthesizer midiSynth = MidiSystem.getSynthesizer();
                    midiSynth.open();
                    //get and load default instrument and channel lists
                    Instrument[] instr = midiSynth.getDefaultSoundbank().getInstruments();
                    MidiChannel[] mChannels = midiSynth.getChannels();
                    mChannel = mChannels[0];
                    mChannel.programChange(instr[82].getPatch().getProgram());
                }
                // Resets the note so the first changeFreq always starts a note.
                midiNote = 0;
            } catch (Exception e) {
                Utils.debugInfo("impossible d'initialiser le son : " + e);
            }
        } else if (Main.getConfig().getBfbSonore() == 2) {
            new Thread(() -> {
                try {
                    while (!finish) {
                        if (!pause) {
                            sound();
                        }
                        Thread.sleep(delayBip);
                    }
                } catch (Exception e) {
                }
            }).start();
        }
        Computer.loadSong(Main.getConfig().getSonDebutBfb());
        Computer.loadSong(Main.getConfig().getSonFinBfb());
    }

    /**
     * Mode 1 releases the held note; mode 2 waits until the bip in progress has finished.
     */
    private void stopSon() {
        if (Main.getConfig().getBfbSonore() == 1 && mChannel != null) {
            mChannel.noteOff(midiNote);
        }
        if (Main.getConfig().getBfbSonore() == 2) {
            if (sdl != null) {
                sdl.drain();
            }
        }
    }

    /**
     * Mode 1: note = 50 + niveau / 5, so level 100 plays note 70; a new note is started only when
     * the value changes. Mode 2: delay = 1100 − √(10000 × niveau), so level 0 gives 1100 ms, level
     * 25 gives 600 ms and level 100 gives 100 ms.
     */
    private void changeFreq(int niveau) {
        if (Main.getConfig().getBfbSonore() == 1 && mChannel != null) {
            int note = 50 + niveau / 5;
            if (note != midiNote) {
                mChannel.noteOff(midiNote);
                midiNote = note;
                mChannel.noteOn(midiNote, 600);
            }
        } else if (Main.getConfig().getBfbSonore() == 2) {
            delayBip = (int) (1100 - Math.sqrt(10000.0 * niveau));
        }
    }

    /**
     * The order matters: a pending profile refresh is applied first; profilLevel is set before
     * manageStim and getNiveaux use it; manageStim runs before getNiveaux because the stimulation
     * state decides whether channel 1 is measured; and manageReussite sets the contraction flags
     * that manageStimAssistee reads.
     */
    private void updateGenerique() {
        if (needUpdateProfil) {
            updateProfil();
        }
        profilLevel = profil.getVal(dureeSecondes);
        
        manageStim();
        
        getNiveaux();
        
        if (autoTarage.isSelected()) {
            ajusteTarage();
        }

        biofeedbackAnimation.updateSpecifique();

        if(started) {
            manageReussite();
            if (Main.progEnCours.currentPageProgram.isBfbAssiste()) {
                manageStimAssistee();
            }
        }
    }

    /**
     * Positions the sliders from AffMin as a percentage of the base (base 40, AffMin 10 gives 25)
     * and skips a channel whose base is 0 or below. needUpdateProfil is cleared only at the end,
     * so the slider listeners ignore these setValue calls.
     */
    private void updateProfil() {
        // amplis, profil et zeros
        menuHautBFBController.updateInfo();
        
        double limMin1 = Main.progEnCours.getBase(cvoie1);
        if (limMin1 > 0) {
            slider1.setValue(100.0 * Main.progEnCours.getAffMin(cvoie1) / limMin1);
        }
        if (nbVoie == 2) {
            double limMin2 = Main.progEnCours.getBase(cvoie2);
            if (limMin2 > 0) {
                slider2.setValue(100.0 * Main.progEnCours.getAffMin(cvoie2) / limMin2);
            }
        }
        
        biofeedbackAnimation.updateProfil();
            
        needUpdateProfil = false;
        profilChanged = false;
    }

    /**
     * Any channel index of 1 or below is shown in µV.
     */
    private void getNiveaux() {
        String unitVoie1 = "", unitVoie2 = "";
        if (cvoie1 <= 1) {
            unitVoie1 = " \u00b5V";
        }
        if (cvoie2 <= 1) {
            unitVoie2 = " \u00b5V";
        }

        ProgEnCours pec = Main.progEnCours;
        if (stateStimAssistee != ssStim && motifStimEnCours == 0) {
            niveauVoie1Reel = Biostim.getVoie(cvoie1);
        } else {
            // During stimulation the reading is replaced by the middle of the profile band: base +
            // (ep/2 + level × (100 − ep) / 100) / 100 × (max − base). With base 0, max 200, ep 10
            // and level 50 this gives (5 + 45) / 100 × 200 = 100.
            niveauVoie1Reel = pec.getBase(cvoie1) + (pec.epaisseurProfil / 2.0 + profilLevel * (100 - pec.epaisseurProfil) / 100) / 100
                    * (pec.getAffMax(cvoie1) - pec.getBase(cvoie1));
        }
        // The last argument is false during stimulation, so updatePower is told the value was
        // synthesized.
        Main.progEnCours.updatePower(niveauVoie1Reel, profilLevel, dureeSecondes, stateStimAssistee != ssStim && motifStimEnCours == 0);

        niveauVoie1Aff = biofeedbackAnimation.niv1AffOfReel(niveauVoie1Reel);
        changeFreq((int) niveauVoie1Aff);

        // Local throttle: the numeric labels refresh every half second once started, and on every
        // frame before that.
        boolean slowUpdate = false;
        if (dureeSecondes - lastSlowUpdate > 0.5) {
            lastSlowUpdate = dureeSecondes;
            slowUpdate = true;
        }

        if (slowUpdate || !started) {
            updateDataBFB();
            menuHautBFBController.valVoie1.setText(String.format("%s: %s%s", Biostim.shortNomOfVoie(cvoie1),
                    pec.relativeValue(cvoie1, niveauVoie1Reel), unitVoie1));
        }

        // During stimulation channel 2 is not read, so its real and displayed values keep their
        // last readings.
        if (nbVoie == 2) {
            if (stateStimAssistee != ssStim && motifStimEnCours == 0) {
                niveauVoie2Reel = Biostim.getVoie(cvoie2);
                niveauVoie2Aff = biofeedbackAnimation.niv2AffOfReel(niveauVoie2Reel);
            }
            Main.progEnCours.updatePower2(niveauVoie2Reel);

            if (slowUpdate || !started) {
                menuHautBFBController.valVoie2.setText(String.format("%s: %s%s", Biostim.shortNomOfVoie(cvoie2),
                        pec.relativeValue(cvoie2, niveauVoie2Reel), unitVoie2));
            }
        }

        // Clamps channel 1 to the range from AffMin to AffMax before it is placed on the profile
        // scale.
        double niv1sature = niveauVoie1Reel < Main.progEnCours.getAffMin(cvoie1) ? Main.progEnCours.getAffMin(cvoie1) :
            Math.min(niveauVoie1Reel, Main.progEnCours.getAffMax(cvoie1));

        // Percentage of the base-to-max range, stretched by 100 / (100 − ep) so that it lines up
        // with the band. With base 0, max 200, ep 10 and a reading of 100: 50 × 100/90 ≈ 55.6,
        // which lies inside the band 49..61 for a profile level of 50.
        niveauVoie1Prof = 100. * (niv1sature - Main.progEnCours.getBase(cvoie1)) / 
                (Main.progEnCours.getAffMax(cvoie1) - Main.progEnCours.getBase(cvoie1)) * 100. / (100 - Main.progEnCours.epaisseurProfil);
        if (niveauVoie1Prof < profilLevel - 1) {
            isInProfile = -1;
        } else if (niveauVoie1Prof > profilLevel + Main.progEnCours.epaisseurProfil + 1) {
            isInProfile = 1;
        } else {
            isInProfile = 0;
        }
    }

    /**
     * Raises the displayed maximum of either channel to any higher reading and lowers the base to
     * any lower reading, requesting a profile refresh each time. Channel 1's peak is also tracked
     * in 20 s windows: max1_1 holds the current window's peak, and each 20 s it moves into max1_2
     * and restarts at 0.
     */
    private void ajusteTarage() {
        if (niveauVoie1Reel > Main.progEnCours.getAffMax(cvoie1)) {
            Main.progEnCours.setAffMax(cvoie1, niveauVoie1Reel);
            needUpdateProfil = true;
        }
        if (nbVoie == 2 && niveauVoie2Reel > Main.progEnCours.getAffMax(cvoie2)) {
            Main.progEnCours.setAffMax(cvoie2, niveauVoie2Reel);
            needUpdateProfil = true;
        }
        // gerer les max glissants sur 2 periodes de 20s
        if (niveauVoie1Reel > max1_1) {
            max1_1 = niveauVoie1Reel;
        }
        // updateMax marks the start of the current window; the per-second shrink check in mainLoop
        // compares both window maxima.
        if (updateMax + 20 < dureeSecondes) {
            max1_2 = max1_1;
            max1_1 = 0;
            updateMax = dureeSecondes;
        }
        // et on baisse la base des que le niveau passe dessous
        if (niveauVoie1Reel < Main.progEnCours.getBase(cvoie1)) {
            // Lowering the base as soon as the level drops below it keeps the range from base to
            // max covering the readings.
            Main.progEnCours.setBase(cvoie1, niveauVoie1Reel);
            needUpdateProfil = true;
        }
        if (nbVoie == 2 && niveauVoie2Reel < Main.progEnCours.getBase(cvoie2)) {
            Main.progEnCours.setBase(cvoie2, niveauVoie2Reel);
            needUpdateProfil = true;
        }
    }
    
    /**
     * Only type-2 profiles are scored. A frame counts as success when the profile is 0 and the
     * level is not above the band, or when the profile is above 0 and the level is not below it.
     * Points grow by the frame time only when the animation has no objects. The score shows as a
     * percentage or as points according to typeScore; game pages without a type-2 profile show
     * points.
     */
    private void manageReussite() {
        if (profil.typeProfil() == 2) {
            if ((profilLevel == 0 && isInProfile <= 0) || (profilLevel > 0 && isInProfile >= 0)) {
                if(!biofeedbackAnimation.hasObjects())Main.progEnCours.points += dureeRafr;
                Main.progEnCours.incDansProfil();
            } else {
                Main.progEnCours.incHorsProfil();
            }
        }
        // affichage taux de reussite (ou score suivant le choix)
        if (profil.typeProfil() == 2) {
            if (Main.getConfig().typeScore == 1) {
                menuHautBFBController.reussite.setText(Main.progEnCours.getPourcentageReussite() + "%");
            } else if (Main.getConfig().typeScore == 2) {
                menuHautBFBController.reussite.setText(String.format("%.0f", Main.progEnCours.points));
            }
        } else if (Main.progEnCours.currentPageProgram.getType() == 10) {
            menuHautBFBController.reussite.setText(String.format("%.0f", Main.progEnCours.points) ); // si pas de profil & jeu
        }

        // A rise after a flat or falling frame starts a contraction, and a fall after a flat or
        // rising frame ends one: profile values 0, 0, 5 give lastPente 0, then a rise, so the
        // start sound plays.
        debutContraction = lastPente <= 0 && profilLevel > lastProfilLevel;
        finContraction = lastPente >= 0 && profilLevel < lastProfilLevel;
        if (debutContraction) {
            Computer.playSong(Main.getConfig().getSonDebutBfb());
        }
        if (finContraction) {
            Computer.playSong(Main.getConfig().getSonFinBfb());
        }
        lastPente = Double.compare(profilLevel, lastProfilLevel);
        lastProfilLevel = profilLevel;
    }

    /**
     * While a motif is current, stimulation starts when none is running, or restarts when it was
     * paused (state 2) and the profile is back above 0. New curves are requested only on a start
     * from 0. If the profile drops to 0 during stimulation it stops and state 2 is kept. Once no
     * motif is current, any state other than 0 is stopped and new curves are requested.
     */
    void manageStim() {
        ProfilConcatSimple.Motif motifStim = profil.getStimMotif(dureeSecondes);
        if (motifStim != null) {
            if (motifStimEnCours == 0 || (profilLevel != 0 && motifStimEnCours == 2)) {
                int oldmotifStim = motifStimEnCours;
                startStim(motifStim);
                if (oldmotifStim == 0) {
                    biofeedbackAnimation.nouvellesCourbes();
                }
            } else if (profilLevel == 0 && motifStimEnCours == 1) {
                stopStim();
                motifStimEnCours = 2;
            }
        } else if (motifStimEnCours != 0) {
            stopStim();
            biofeedbackAnimation.nouvellesCourbes();
        }
    }

    /**
     * The motif's frequency and width are written into the page before deltaStim(0) pushes the
     * current amplitude and label. The generator's two timing pairs use 10 + plateau × 10 (a
     * plateau of 2 gives 30), and the amplitude is sent again after the init.
     */
    private void startStim(ProfilConcatSimple.Motif motif) {
        Main.progEnCours.currentPageProgram.csFreq = motif.freq;
        Main.progEnCours.currentPageProgram.csLargeur = motif.largeur;
        deltaStim(0);
        menuHautBFBController.eclair.getStyleClass().setAll("eclair");
        motifStimEnCours = 1;

        RS232.initStimInnervee(1, (int) (10 + motif.dureePlateau * 10), 100L, 5L, 5, (int) (10 + motif.dureePlateau * 10), 100L, 5L, 5,
                Main.progEnCours.currentPageProgram.getBf(),
                motif.freq, motif.largeur,
                motif.freq, motif.largeur,
                Main.progEnCours.currentPageProgram.getAttente2Impulsion(),
                Main.progEnCours.currentPageProgram.getLargeurL2(), Main.progEnCours.currentPageProgram.getFreqF2(),
                Main.progEnCours.currentPageProgram.getDissymetrique(),
                Main.progEnCours.currentPageProgram.getHauteTension(),
                Main.progEnCours.currentPageProgram.getImpulsionMono(), Main.progEnCours.currentPageProgram.getPolarite(),
                Main.progEnCours.currentPageProgram.getLargeurL3(), Main.progEnCours.currentPageProgram.getFreqF3(),
                Main.progEnCours.currentPageProgram.getReposActif(), Main.progEnCours.currentPageProgram.getReposActif2());
        RS232.amplitudeVoie(0, Main.progEnCours.getStimAmplitudeA());
    }

    /**
     * The generator is turned off only from state 1; state 2 has already turned it off.
     */
    private void stopStim() {
        menuHautBFBController.eclair.getStyleClass().setAll("eclairgris");
        if (motifStimEnCours == 1) {
            RS232.activateGenerateur(1, false);
        }
        motifStimEnCours = 0;
    }
    
    /**
     * The threshold is dynHaut × seuil / 100, so dynHaut 80 with seuil 60 gives 48, and the lower
     * threshold, a third of it, is 16. In SeuilDecl stateStart is reset on every frame above 48,
     * so the "relachement" start needs more than a second after the last frame above it. SeuilMini
     * is entered only once from Contract, so the "insuffisant" start fires when 48 was not reached
     * within a second.
     */
    private void manageStimAssistee() {
        Pageprogramme pp = Main.progEnCours.currentPageProgram;

        if (debutContraction) {
            stateStimAssistee = ssContract;
        } else if (finContraction) {
            stopStimAssistee();
        } else if (stateStimAssistee != ssStim) {
            // Checked before the lower threshold, so a single frame above the full threshold goes
            // straight to SeuilDecl, even from Contract.
            if ((stateStimAssistee == ssContract || stateStimAssistee == ssSeuilMini || stateStimAssistee == ssSeuilDecl) && niveauVoie1Prof > pp.dynHaut*Main.progEnCours.seuilBFBAssiste/100.) {
                stateStimAssistee = ssSeuilDecl;
                stateStart = dureeSecondes;
            }
            if (stateStimAssistee == ssContract && niveauVoie1Prof > pp.dynHaut*Main.progEnCours.seuilBFBAssiste/ 100./ 3.) {
                stateStimAssistee = ssSeuilMini;
                stateStart = dureeSecondes;
            }
            if (pp.relachement && stateStimAssistee == ssSeuilDecl && (dureeSecondes - stateStart > 1)) {
                startStimAssistee();
            }
            if (pp.insuffisant && stateStimAssistee == ssSeuilMini && (dureeSecondes - stateStart > 1)) {
                startStimAssistee();
            }
        }
    }
    
    /**
     * Stimulation uses the page's own frequencies and widths with fixed timing values of 1000, and
     * the current amplitude is sent after the init.
     */
    private void startStimAssistee() {
        stateStimAssistee = ssStim;
        menuHautBFBController.eclair.getStyleClass().setAll("eclair");
        biofeedbackAnimation.nouvellesCourbes();

        RS232.initStimInnervee(1, 1000, 0, 10, 0, 1000, 0, 10, 0,
                Main.progEnCours.currentPageProgram.getBf(),
                Main.progEnCours.currentPageProgram.getFreq(), Main.progEnCours.currentPageProgram.getLargeur(),
                Main.progEnCours.currentPageProgram.getFreq2(), Main.progEnCours.currentPageProgram.getLargeur2(),
                Main.progEnCours.currentPageProgram.getAttente2Impulsion(),
                Main.progEnCours.currentPageProgram.getLargeurL2(), Main.progEnCours.currentPageProgram.getFreqF2(),
                Main.progEnCours.currentPageProgram.getDissymetrique(),
                Main.progEnCours.currentPageProgram.getHauteTension(),
                Main.progEnCours.currentPageProgram.getImpulsionMono(), Main.progEnCours.currentPageProgram.getPolarite(),
                Main.progEnCours.currentPageProgram.getLargeurL3(), Main.progEnCours.currentPageProgram.getFreqF3(),
                Main.progEnCours.currentPageProgram.getReposActif(), Main.progEnCours.currentPageProgram.getReposActif2());
        RS232.amplitudeVoie(0, Main.progEnCours.getStimAmplitudeA());
    }
    
    /**
     * Resets to repos from any state; the display, the curves and the generator are touched only
     * if stimulation was running.
     */
    private void stopStimAssistee() {
        int initState = stateStimAssistee;
        stateStimAssistee = ssRepos;
        if (initState == ssStim) {
            menuHautBFBController.eclair.getStyleClass().setAll("eclairgris");
            biofeedbackAnimation.nouvellesCourbes();
            RS232.activateGenerateur(1, false);
        }
    }
    
    /**
     * The timer is stopped first so no frame runs during teardown. The statistics are logged only
     * on the first call, and only when more than 100 frames ran. Automatic scaling is saved only
     * when the config is activated, and the history and trend choices only when their boxes are
     * visible. Stimulation and sound are then stopped.
     */
    private void stopBiofeedBack() {
        try {
            if (timer != null) {
                timer.stop();
            }
            timer = null;
            if (cvoie1 == 8 || cvoie2 == 8) {
                SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finAcquisition);
            }
            Main.progEnCours.commentaire = menuHautBFBController.commentaire.getText();
            // Frames per second is based on dureeSecondes. If it is still 0, the division gives
            // infinity or NaN before the cast.
            Main.progEnCours.fpsBFB = (int) (nbUpdate / dureeSecondes);
            if (!finish) {
                if(nbUpdate > 100) {
                    Utils.debugInfo("fin de BFB : %d fps ; max %dms ; %d slow / %d", Main.progEnCours.fpsBFB, (int) (maxUpdate * 1000), slowUpdate, nbUpdate);
                }
            }
            finish = true;
            Main.getConfig().setAutoTarage( autoTarage.isSelected() && Main.getConfig().isActivated);
            Main.getConfig().event1 = event1.getText();
            Main.getConfig().event2 = event2.getText();
            Main.getConfig().epaisseurProfil = Main.progEnCours.epaisseurProfil;
            if (checkHistorique.isVisible()) {
                Main.getConfig().afficheHistorique = checkHistorique.isSelected();
            }
            if (checkTendance.isVisible()) {
                Main.getConfig().afficheTendance = checkTendance.isSelected();
            }
            Main.getConfig().saveConfig();
            stopStimAssistee();
            stopStim();
            stopSon();
            gameAnchor.getChildren().removeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dumps the call stack when the trace option is set. Unlike stopAction it stays on the page,
     * plays the end-of-program sound and shows the final history.
     */
    private void progTermine() {
        if ( Main.getConfig().trace != 0)Thread.dumpStack();
        try {
            if (!finish) { // eviter un second arret
                stopBiofeedBack();
                Computer.playSong(Main.getConfig().getSonFinProgramme());
                showHistory(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The log line marks an exit while program and page time were still left, as opposed to a
     * normal end.
     */
    @Override
    public void stopAction() {
        try {
            if (Main.progEnCours.getProgDureeRestante() > 0 && (Main.progEnCours.getPageDureeRestante() == null || Main.progEnCours.getPageDureeRestante() > 0)) {
                Utils.debugInfo("sortie de page par appui sur stop");
            }
            stopBiofeedBack();
            Main.progEnCours.finProgramme();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first press on a page that has not started only starts it. Later presses toggle pause.
     * Pausing ends acquisition, silences sound and both kinds of stimulation, and shows the
     * history. Resuming restarts acquisition and moves startTime forward by the pause length: a 12
     * s pause adds 12000 ms, so dureeSecondes continues where it stopped.
     */
    @Override
    public void pauseAction() {
        if (!started) {
            started = true;
            menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "pauseButton");
        } else if (!finish) {
            pause = !pause;
            if (pause) {
                if (cvoie1 == 8 || cvoie2 == 8) {
                    SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finAcquisition);
                }
                debutPause = System.currentTimeMillis();
                stopSon();
                stopStim();
                stopStimAssistee();
                menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "restartButton");
                showHistory(false);
            } else {
                if (cvoie1 == 8 || cvoie2 == 8) {
                    SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.debutAcquisition);
                }
                menuHautBFBController.commentAnchor.setVisible(false);
                menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "pauseButton");
                startTime += System.currentTimeMillis() - debutPause;// recalage du temps de debut apres une pause
                biofeedbackAnimation.onResume();
            }
        }
    }
    

    ///////////////////////////////////////////
    private void showHistory(boolean fin) {
        // Replaces the animation area with the pause pane and the comment panel; fin tells the
        // history drawing whether the page has ended.
        menuHautBFBController.commentAnchor.setVisible(true);
        Main.progEnCours.revoir.dessineHistorique(fin);
        pausePane.setVisible(true);
        animationAnchor.setVisible(false);
    }

    /**
     * Exits like stopAction, but moves to the previous page instead of ending the program.
     */
    private void precedentAction() {
        try {
            if (Main.progEnCours.getProgDureeRestante() > 0 && (Main.progEnCours.getPageDureeRestante() == null || Main.progEnCours.getPageDureeRestante() > 0)) {
                Utils.debugInfo("sortie de page par appui sur precedent");                
            }
            stopBiofeedBack();
            Main.progEnCours.gotoLastPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Also called from the frame loop when the page time runs out and a next page exists.
     */
    private void suivantAction() {
        try {
            if (Main.progEnCours.getProgDureeRestante() > 0 && (Main.progEnCours.getPageDureeRestante() == null || Main.progEnCours.getPageDureeRestante() > 0)) {
                Utils.debugInfo("sortie de page par appui sur suivant");                
            }
            stopBiofeedBack();
            Main.progEnCours.gotoNextPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////////////////////Dot Panel
    
    
    @FXML private void openDot() {
        // Showing the panel arms a 20 s automatic close.
        dotPane.setVisible(true);
        postCloseDot();
    }
    
    /**
     * The thread sleeps in a loop because delayCloseDot can push closeDate later while it waits;
     * it closes the panel only if closeDate is not 0, which would mean the panel was already
     * closed. Each opening starts a new thread.
     */
    private synchronized void postCloseDot() {
        closeDate = System.currentTimeMillis() + 20000; // 20 s
        new Thread(() -> {
            try {long now;
                 while(((now = System.currentTimeMillis() )) < closeDate ) {
                    Thread.sleep(closeDate - now);
                }
            } catch (Exception e){}
            if(closeDate != 0) { // si pas deja ferme
                closeDot();
            }
        }).start();
    }
    
    private void delayCloseDot() {
        closeDate = System.currentTimeMillis() + 20000;
    }
    
    /**
     * It can be called from the timer thread, so the visibility change goes through
     * Platform.runLater.
     */
    @FXML private synchronized void closeDot() {
        closeDate = 0;
        Platform.runLater( () -> dotPane.setVisible(false));
    }

    /**
     * Each use of the panel pushes the automatic close back to 20 s from now.
     */
    @FXML private void changeZoneAffichee() {
        delayCloseDot();
        biofeedbackAnimation.updateSize(true);
    }

    @FXML private void changeModeAveugle() {
        delayCloseDot();
        biofeedbackAnimation.changeModeAveugle();
    }
    
    ///////////////////////////////////////
    private String action;
    /**
     * action holds the pressed button's userData, such as "h+" or "v1-"; compteurTemp counts the
     * hold timeline's 20 ms ticks.
     */
    private int compteurTemp;
    private Timeline holdBouton;
    
    /**
     * Any previous hold timeline is stopped first. After 15 ticks (about 300 ms) every tick
     * repeats the adjustment, about 50 times per second, and the timeline stops itself once the
     * page has finished.
     */
    @FXML
    public void mousePressed(MouseEvent event) {
        action = (String) ((Button) event.getSource()).getUserData();
        compteurTemp = 0;
        if (holdBouton != null) {
            holdBouton.stop();
        }
        holdBouton = new Timeline(
                new KeyFrame(Duration.millis(20), ae -> {
                    if (finish) {
                        holdBouton.stop();
                    }
                    if (compteurTemp >= 15)reglageEnCours();
                    compteurTemp++;
                }, new KeyValue[0]));
        holdBouton.setCycleCount(Timeline.INDEFINITE);
        holdBouton.playFromStart();
    }
    
    /**
     * Applies one step on release, so a short click gives exactly one step and a long hold gets
     * one more after its repeats.
     */
    @FXML
    void mouseReleased() {
        if( holdBouton != null) {
            holdBouton.stop();
            holdBouton = null;
            reglageEnCours();
        }
    }
    
    /**
     * The first switch edits the profile shape and rebuilds it only for those keys. For t± the
     * rest time absorbs the change in work value ÷ 10: work going from 50 to 51 lowers the rest
     * time by 0.1. Every key requests a refresh except stim±, which clears it again. stim+ works
     * only when RS232 allows increases.
     */
    private void reglageEnCours() {
        Pageprogramme page = menuHautBFBController.pageProg;
        try {
            boolean modifDyn = true;
            switch (action) {
                case "h-":
                    page.incrDynHaut(-1);
                    break;
                case "h+":
                    page.incrDynHaut(1);
                    break;
                case "m-":
                    page.incrDynMontee(-1);
                    break;
                case "m+":
                    page.incrDynMontee(1);
                    break;
                case "t-": {
                    int initTravail = page.dynTravail;
                    page.incrDynTravail(-1);
                    page.setTrepos(page.getTrepos() + (initTravail - page.dynTravail) / 10.);
                    break;
                }
                case "t+": {
                    int initTravail = page.dynTravail;
                    page.incrDynTravail(1);
                    page.setTrepos(page.getTrepos() + (initTravail - page.dynTravail) / 10.);
                    break;
                }
                case "d-":
                    page.incrTrepos(-1);
                    break;
                case "d+":
                    page.incrTrepos(1);
                    break;
                default:
                    modifDyn = false;
            }

            if (modifDyn) {
                profil = page.getProfil();
            }
            needUpdateProfil = true;

            switch (action) {
                case "v1-":
                    moinsTarage(cvoie1);
                    break;
                case "v1+":
                    plusTarage(cvoie1);
                    break;
                case "v2-":
                    moinsTarage(cvoie2);
                    break;
                case "v2+":
                    plusTarage(cvoie2);
                    break;
                case "spe+":
                    setEpaisseur(Main.progEnCours.epaisseurProfil + 1);
                    break;
                case "spe-":
                    setEpaisseur(Main.progEnCours.epaisseurProfil - 1);
                    break;
                case "s+":
                    deltaSeuil(5);
                    break;
                case "s-":
                    deltaSeuil(-5);
                    break;
                case "stim+":
                    if(RS232.isEnableIncrStim()) deltaStim(1);
                    needUpdateProfil = false;
                    break;
                case "stim-":
                    deltaStim(-1);
                    needUpdateProfil = false;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Utils.getDoubleDelta gives the step dv from the current range; the maximum drops by dv only
     * if it is more than 2·dv above the base. If dv were 10 with base 0, max 25 would become 15
     * and max 20 would stay.
     */
    private void moinsTarage(int voie) {
                    double Vmax = Main.progEnCours.getAffMax(voie);
                    double base = Main.progEnCours.getBase(voie);
                    double dv = Utils.getDoubleDelta(Vmax - base);
                    if (Vmax > (base + 2 * dv)) {
                        Main.progEnCours.setAffMax(voie, Vmax - dv );
                    }
    }
    
    private void plusTarage(int voie) {
        Main.progEnCours.incrAffMax(voie,1);
    }
    
    /**
     * Channel 14 sets the gonio reference instead. Otherwise the current reading becomes the base,
     * but only if it is more than 2 below the displayed maximum, so the range keeps more than 2
     * units.
     */
    @FXML void setZero1() {
        if (cvoie1 == 14) { 
            SondeBT.setRefGonio();
            return;
        }
        // on accepte seulement si voie sous le maximum affiche
        if (niveauVoie1Reel >= Main.progEnCours.getAffMax(cvoie1) - 2)
            return;
        Main.progEnCours.setBase(cvoie1, niveauVoie1Reel);
        needUpdateProfil = true;
    }

    /**
     * Same rule as setZero1, for channel 2.
     */
    @FXML void setZero2() {
        if (cvoie2 == 14) {
            SondeBT.setRefGonio();
            return;
        }

        // on accepte seulement si voie sous le maximum affiche
        if (niveauVoie2Reel >= Main.progEnCours.getAffMax(cvoie2) - 2)
            return;
        Main.progEnCours.setBase(cvoie2, niveauVoie2Reel);
        needUpdateProfil = true;
    }

    /**
     * Called on the half-second throttle; the base is truncated to an integer, and min and max
     * come from the session's recorded power extremes through relativeValue.
     */
    private void updateDataBFB() {
        base1.setText(Integer.toString( (int) Main.progEnCours.getBase(cvoie1)));
        min1.setText(Main.progEnCours.relativeValue(cvoie1, Main.progEnCours.getMinPower()));
        max1.setText(Main.progEnCours.relativeValue(cvoie1, Main.progEnCours.getMaxPower()));
        if (nbVoie == 2) {
            base2.setText(Integer.toString( (int) Main.progEnCours.getBase(cvoie2)));
            min2.setText(Main.progEnCours.relativeValue(cvoie2, Main.progEnCours.getMinPower2()));
            max2.setText(Main.progEnCours.relativeValue(cvoie2, Main.progEnCours.getMaxPower2()));
        }
    }

    /**
     * Band thickness is clamped to 5..30 %, so 31 gives 30 and 4 gives 5.
     */
    private void setEpaisseur(int e) {
        if (e > 30) {
            e = 30;
        }
        if (e < 5) {
            e = 5;
        }
        Main.progEnCours.epaisseurProfil = e;
        epaisseur.setText(e + "%");
    }
    
    /**
     * Threshold moves in steps of 5 (from reglageEnCours) and is clamped to 20..100.
     */
    private void deltaSeuil(int delta) {
        Main.progEnCours.seuilBFBAssiste += delta;
        if (Main.progEnCours.seuilBFBAssiste > 100) {
            Main.progEnCours.seuilBFBAssiste = 100;
        }
        if (Main.progEnCours.seuilBFBAssiste < 20) {
            Main.progEnCours.seuilBFBAssiste = 20;
        }
    }

    /**
     * Increases apply only while stimulation runs (assisted Stim or motif state 1); decreases and
     * a delta of 0 always apply. The step is RS232.deltaStim, the label shows one decimal, and the
     * value is sent to channel 0.
     */
    private void deltaStim(int delta) { // delta : +/-1 ou 0
        if (stateStimAssistee == ssStim || motifStimEnCours == 1 || delta <= 0) {
            Main.progEnCours.setStimAmplitudeA(Main.progEnCours.getStimAmplitudeA() + (delta * RS232.deltaStim));
            double ampli = Main.progEnCours.getStimAmplitudeA();
            menuHautBFBController.nivStim.setText(String.format("%.1f", ampli) );
            RS232.amplitudeVoie(0, ampli);
        }
    }

    /**
     * Refreshes the label and the device with the stored amplitude without changing it.
     */
    @Override 
    public void updateAffichageStim() {
        deltaStim(0);
    }

    @FXML
    private void addEvent(MouseEvent event) {
        // A button whose userData is "1" uses the first event name and any other uses the second;
        // the event is placed at the current dureeSecondes.
        Button source = (Button) event.getSource();
        String type;
        if (source.getUserData().toString().equals("1")) {
            type = event1.getText();
        } else {
            type = event2.getText();
        }
        biofeedbackAnimation.addEvent(type, dureeSecondes);
    }

    public void aleatoireChange() {
        Main.progEnCours.aleatoire = aleatoire.isSelected();
    }

    /**
     * Sets both channels' displayed maximum to the same value and leaves the bases unchanged; the
     * next frame redraws.
     */
    @Override
    public void setCalibre(int cal) {
        Main.progEnCours.setAffMax(cvoie1, cal);
        if( nbVoie >= 2) Main.progEnCours.setAffMax(cvoie2, cal);
        needUpdateProfil = true;
    }
}

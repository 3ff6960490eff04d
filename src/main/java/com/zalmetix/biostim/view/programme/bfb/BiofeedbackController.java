/*
 * Runs one biofeedback page: setMain reads the page's profile and channels from Main.progEnCours,
 * checks the calibration, wires the bottom-bar buttons, picks an animation and sets up sound, then
 * starts an AnimationTimer on the FX thread. Each frame, mainLoop advances the page clock, counts
 * down the program and page durations once per second, and calls updateGenerique. updateGenerique
 * refreshes the profile, drives stimulation, reads the channel levels, widens the calibration,
 * updates the animation and keeps score. Its steps share state through fields such as
 * dureeSecondes, profilLevel, niveauVoie1Prof, motifStimEnCours, stateStimAssistee and
 * needUpdateProfil. stopBiofeedBack stops the timer and saves settings, and it runs before every
 * page change or program end.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.programme.MenuBasController;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Profil;
import com.zalmetix.biostim.zdata.ProfilConcatSimple;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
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
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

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
    protected Region sidePanel;
    @FXML
    protected ScrollPane pausePane;
    @FXML
    protected Button dotButton;
    @FXML
    private VBox dotPane;
    @FXML
    CheckBox checkAnimation;
    @FXML
    CheckBox checkTendance;
    @FXML
    CheckBox checkPanel;
    @FXML
    CheckBox checkHistorique;
    @FXML
    CheckBox checkVoie2;
    @FXML
    CheckBox checkBalance;
    @FXML
    CheckBox checkModeAveugle;
    @FXML
    private CheckBox autoTarage;
    @FXML
    private HBox hboxEpaisseur;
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
    private Label lvoie1;
    @FXML
    private Label base1;
    @FXML
    private Label min1;
    @FXML
    private Label max1;
    @FXML
    private Slider slider1;

    /**
     * Second-channel widgets are built in code, not FXML, and are added to dataBFB only when the
     * program has a second channel.
     */
    private final Label lvoie2 = new Label();
    private final Label base2 = new Label();
    private final Label min2 = new Label();
    private final Label max2 = new Label();
    private final Slider slider2 = new Slider();

    /**
     * Set by stopBiofeedBack. It ends the bip thread's loop, freezes mainLoop, and makes the
     * deferred start in setMain and progTermine do nothing.
     */
    boolean finish = false;
    private boolean pause = false;

    public Profil profil;
    public int nbVoie = 1;
    int cvoie1;
    int cvoie2;
    boolean voiesSeparees;

    double dureeSecondes; // durée depuis le début de la page, en secondes
    private double lastUpdate = 0;

    private double lastSeconde = 0;
    private double lastSlowUpdate = 0;
    private int startCounter = 0;
    private long initTime;
    private long startTime;
    private long debutPause = 0;
    /**
     * Stays 9999 when the page has no duration, then setMain lowers it to the program's remaining
     * time.
     */
    double dureePage = 9999;
    private double dureeRafr; // durée depuis la dernière rafraichissement
    private double maxUpdate = 0;
    private int slowUpdate = 0;
    private int nbUpdate = 0;

    /**
     * Starts true so that the first frame calls updateProfil. While it is true, the slider
     * listeners ignore value changes, so updateProfil's own slider updates are not written back as
     * new minimums.
     */
    boolean needUpdateProfil = true;
    boolean profilChanged = false;

    double niveauVoie1Aff; // niveau de la voie 1 après prise en compte des min et max
    double niveauVoie2Aff;
    public double niveauVoie1Reel; // niveau de la voie 1, tel que fournis par le périphérique (entre base et max)
    public double niveauVoie2Reel;
    public double profilLevel; // niveau du profil (entre 0 et 100)
    private double niveauVoie1Prof; // niveau de la voie 1, dans l'échelle du profil (entre 0 et 100)

    int isInProfile; // -1 si sous le profil, 1 si dessus, 0 si dedans
    int motifStimEnCours = 0; // 0 pas de stim, 1 stim en cours, 2 arret en cours

    private boolean debutContraction;
    private boolean finContraction;
    private int lastPente = 0;
    private double lastProfilLevel = 0;
    private AnimationTimer timer;

    /**
     * Static, so the MIDI channel is opened once and reused by every later page controller.
     */
    private static MidiChannel mChannel;
    private int midiNote;

    public BiofeedbackAnimation biofeedbackAnimation;


    private static final int SAMPLING_FREQUENCY_IN_HZ = 8000;
    private static final int NUMBER_OF_FADE_SAMPLES = 80;
    private static final int FREQ = 350;
    private static final int DURATION = 60;
    /**
     * Built lazily by sound() and kept for the whole run: 480 samples at 8000 Hz make a 60 ms
     * tone.
     */
    private static byte[] buf = null;
    private static SourceDataLine sdl = null;
    /**
     * Milliseconds between bips. The bip thread reads it, and changeFreq rewrites it from the FX
     * thread.
     */
    private int delayBip = 500;

    /**
     * States of the assisted-stimulation machine in manageStimAssistee: rest, contraction seen,
     * minimum threshold passed, trigger threshold passed, stimulating.
     */
    private static final int ssRepos = 0;
    private static final int ssContract = 1;
    private static final int ssSeuilMini = 2;
    private static final int ssSeuilDecl = 3;
    static final int ssStim = 4;
    int stateStimAssistee = ssRepos;
    /**
     * dureeSecondes when the current threshold state was last entered or refreshed. It times the
     * one-second waits before assisted stimulation.
     */
    private double stateStart;

    /**
     * Time in ms at which the dot panel closes itself. 0 means no close is pending.
     */
    long closeDate = 0;

    /**
     * The steps run in order: animation choice, calibration check, header init, button wiring,
     * sound, and then a deferred start. The deferred start must set Main.progEnCours.revoir before
     * the animation and the loop start, because every frame reads revoir.startPageTime.
     */
    @Override
    public void setMain() {
        try{
            initTime = System.currentTimeMillis();

            selectAnimation();

            menuBasController.initLogo();
            FxUtils.adjustHboxReglageStyle(hboxEpaisseur,"00%",1.2, null);

            profil = Main.progEnCours.currentPageProgram.getProfil();
            cvoie1 = Main.progEnCours.currentProgram.getVoieBFB1();
            cvoie2 = Main.progEnCours.currentProgram.getVoieBFB2();
            if(cvoie2 != -1) nbVoie = 2;
            voiesSeparees = Main.getConfig().voiesSeparees && nbVoie == 2;

            // For this channel, the remaining duration is capped at 600 of the once-per-second
            // countdown units. With a page duration, only the page time is capped. Without one,
            // the program time is capped and the program's total duration shrinks by the excess:
            // 900 remaining gives 600, and the duration drops by 300.
            if(cvoie1 == Biostim.voie_Blueback || cvoie2 == Biostim.voie_Blueback){
                SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.debutAcquisition);

                if(Main.progEnCours.getPageDureeRestante() != null) {
                    if(Main.progEnCours.getPageDureeRestante() > 600) Main.progEnCours.setPageDureeRestante(600);
                } else{
                    int progDuree = Main.progEnCours.getProgDureeRestante();
                    if(progDuree > 600){
                        Main.progEnCours.setProgDureeRestante(600);
                        Main.progEnCours.currentProgram.setDuree(Main.progEnCours.currentProgram.getDuree() - (progDuree - 600));
                    }
                }
            }

            // Without auto-calibration, an inverted or empty range (max <= base) is reset to
            // 0..100. This keeps the max - base divisor in getNiveaux positive. Example: base 50,
            // max 40 becomes base 0, max 100.
            if(!Main.getConfig().autoTarage && Main.progEnCours.getAffMax(cvoie1) <= Main.progEnCours.getBase(cvoie1)){
                Main.progEnCours.setBase(cvoie1, 0);
                Main.progEnCours.setAffMax(cvoie1, 100);
            }
            if(nbVoie == 2 && !Main.getConfig().autoTarage && Main.progEnCours.getAffMax(cvoie2) <= Main.progEnCours.getBase(cvoie2)){
                Main.progEnCours.setBase(cvoie2, 0);
                Main.progEnCours.setAffMax(cvoie2, 100);
            }
            menuHautBFBController.init(this);

            menuBasController.afficheDureeRestante();
            menuHautBFBController.dureeProg.setText(Main.progEnCours.getProgDureeRestanteString());

            if(Main.progEnCours.currentPageProgram.getDuree() != null) dureePage = Main.progEnCours.currentPageProgram.getDuree();
            dureePage = Math.min(Main.progEnCours.getProgDureeRestante(), dureePage);

            // on affecte les actions aux boutons de la barre du bas
            menuBasController.getLabelSuivant().setOnMouseClicked((event) -> suivantAction());
            menuBasController.getLabelPrecedent().setOnMouseClicked((event) -> precedentAction());
            menuBasController.getLabelStop().setOnMouseClicked((event) -> stopAction());
            menuBasController.getLabelPause().setOnMouseClicked((event) -> pauseAction());

            // programmation des réglages de la première page
            autoTarage.setSelected(Main.getConfig().autoTarage);
            setEpaisseur(Main.progEnCours.epaisseurProfil);
            event1.setText(Main.getConfig().event1);
            event2.setText(Main.getConfig().event2);
            aleatoire.setSelected(Main.progEnCours.aleatoire);

            lvoie1.setText(Biostim.shortNomOfVoie(cvoie1) + " ");
            // The slider is a percentage of the base: slider 50 with base 40 stores a display
            // minimum of 20. updateProfil does the inverse conversion.
            slider1.valueProperty().addListener((obs, oldVal, newVal) -> {
                if(!needUpdateProfil){
                    Main.progEnCours.setAffMin(cvoie1, newVal.floatValue()*Main.progEnCours.getBase(cvoie1)/100);
                    needUpdateProfil = true;
                }
            });

            if(nbVoie == 2){
                Label setzero2 = new Label("\u27940");
                setzero2.getStyleClass().add("link");
                setzero2.setOnMouseClicked((event) -> setZero2());
                dataBFB.add(setzero2, 2,1);

                lvoie2.setText(Biostim.shortNomOfVoie(cvoie2) + " ");
                lvoie2.getStyleClass().add("bold");
                dataBFB.add(lvoie2, 2,0);
                dataBFB.add(base2, 2,2);
                dataBFB.add(max2, 2,4);
                dataBFB.add(min2, 2,5);

                slider2.setOrientation(Orientation.VERTICAL);
                slider2.setMaxHeight(120);
                dataBFB.add(slider2, 2,6,1,2);
                slider2.valueProperty().addListener((obs, oldVal, newVal) -> {
                    if(!needUpdateProfil){
                        Main.progEnCours.setAffMin(cvoie2, newVal.floatValue()*Main.progEnCours.getBase(cvoie2)/100);
                        needUpdateProfil = true;
                    }
                });

            }

            initSon();

            // Deferred to a later FX pulse. If the page was left before then, finish is already
            // true and nothing starts.
            Platform.runLater(() -> {
                if(!finish) {
                    if(Main.progEnCours.revoir == null){
                        Main.progEnCours.revoir = new AnimationRevoir(this);
                    } else{
                        Main.progEnCours.revoir.updateController(this);
                    }
                        
                    biofeedbackAnimation.init(this);

                    // If neither holds, the page opens in preparation mode. The loop runs and the
                    // animation moves, but the clock and scoring stay idle until pauseAction sets
                    // started. With a countdown, started goes back to false here, and the
                    // countdown is launched over gameAnchor.
                    started = Main.getConfig().autoStart || Main.progEnCours.getMinPower() != 9999;

                    if(!started) menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "restartButton");

                    if(started && Main.getConfig().decomptePageBFB) {
                        started = false;
                        FxUtils.lanceDecompte(this, gameAnchor);
                    }

                    mainLoop();
                }

            });
            if(Version.isSAV()) addBoutonsSAV();

        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Adds two buttons that force both channels' display maximum to 200 or 600 through setCalibre.
     * They are inserted at position 3 of the top menu box, and only in the SAV build.
     */
    private void addBoutonsSAV(){
        Button cal200 = new Button("Calibre 200");
        cal200.setOnMouseClicked((event) -> setCalibre(200));
        AnchorPane.setRightAnchor(cal200, 0.0);
        AnchorPane.setTopAnchor(cal200, 0.0);

        Button cal600 = new Button("Calibre 600");
        cal600.setOnMouseClicked((event) -> setCalibre(600));
        AnchorPane.setRightAnchor(cal600, 0.0);
        AnchorPane.setTopAnchor(cal600, 30.0);

        VBox vbox = new VBox(10, cal200, cal600);
        vbox.setMinWidth(150);
        menuHautBFBController.menuHautHbox.getChildren().add(3, vbox);
    }

    /**
     * Sets typeAnimation as a code: 98 for APA pages, 97 for balance pages, 99 for a custom
     * animation, and otherwise an index in AnimationStyle.staticAnimationList. A program choice of
     * 0 uses the configured default. Any other choice n selects entry n-1 and, when choixForce is
     * set, becomes the new default. Example: with 3 selected styles and 2 custom ones, choice 5
     * gives index 4, which is custom entry 1.
     */
    private void selectAnimation(){

        if(Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeAPA) {
            Main.progEnCours.typeAnimation = 98;
            biofeedbackAnimation = new AnimationAPA(this);

        } else if(Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeBalance) {
            Main.progEnCours.typeAnimation = 97;
            biofeedbackAnimation = new AnimationBalance(this);

        } else {
            if(Main.progEnCours.currentProgram.getChoixAnim_BFB() == 0){
                Main.progEnCours.typeAnimation = Main.getConfig().getAnimationParDefaut();
            } else {
                Main.progEnCours.typeAnimation = Main.progEnCours.currentProgram.getChoixAnim_BFB() - 1;
                if(Main.progEnCours.currentProgram.choixForce) Main.getConfig().setAnimationParDefaut(Main.progEnCours.typeAnimation);
            }
            // Any index past the selected and custom lists together falls back to 0.
            if (Main.progEnCours.typeAnimation >= AnimationStyle.selectedAnimations.size() + Main.getConfig().customAnimationList.size()) Main.progEnCours.typeAnimation = 0;
            if(Main.progEnCours.typeAnimation < AnimationStyle.selectedAnimations.size()) {

                AnimationStyle animationStyle = AnimationStyle.selectedAnimations.get(Main.progEnCours.typeAnimation);
                // Catch pages accept only scrolling or custom styles. Any other style is replaced
                // by the first static animation.
                if(Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeCatch && animationStyle.type != AnimationStyle.animationDefilement && animationStyle.type != AnimationStyle.animationCustom){
                    animationStyle = AnimationStyle.staticAnimationList.get(0);
                }
                biofeedbackAnimation = animationStyle.getBiofeedBackAnimation(this);
                // The stored code is the static-list index of the selected style, even when the
                // catch-page fallback above built a different animation.
                Main.progEnCours.typeAnimation = AnimationStyle.staticAnimationList.indexOf(AnimationStyle.selectedAnimations.get(Main.progEnCours.typeAnimation));
            } else {
                biofeedbackAnimation = Main.getConfig().customAnimationList.get(Main.progEnCours.typeAnimation - AnimationStyle.selectedAnimations.size()).getBiofeedBackAnimation(this);
                Main.progEnCours.typeAnimation = 99;
            }
        }
        Utils.debugInfo("animation : %s (num %d ; %s%s ; default %b ; parallax %b)",
                (Main.progEnCours.typeAnimation == 99)?"custom":(Main.progEnCours.typeAnimation >= 97)?biofeedbackAnimation.getClass().getSimpleName():AnimationStyle.staticAnimationList.get(Main.progEnCours.typeAnimation).name,
                Main.progEnCours.typeAnimation,
                (Main.progEnCours.currentProgram.isDefilement()) ? "defilement" : "fixe",
                (Main.progEnCours.currentProgram.ghost) ? " reactif" : "",
                Main.progEnCours.currentProgram.getChoixAnim_BFB() == 0,
                !Main.getConfig().noParallax
        );
    }


    /**
     * Each frame reads the wall clock rather than the timer's argument. Program end comes before
     * page end, and page end moves to the next page when there is one. Otherwise the frame does
     * the per-second bookkeeping and then the refresh. Any exception in a frame stops the whole
     * program through stopAction.
     */
    private void mainLoop(){

        timer = new AnimationTimer() {
            @Override
            public void handle(long unused) {
                try{
                    long now = System.currentTimeMillis();
                    // The first 5 frames only count up. On the fifth, startTime is taken as the
                    // time origin so that startup latency is not counted in dureeSecondes.
                    if(startCounter < 5) startCounter++; // on attends 5 loops avant de tourner à vitesse normale
                    if(startCounter == 5) {
                        startTime = now;
                        lastSeconde = 0;
                        startCounter++;
                        Utils.debugInfo("temps de demarrage : %.1fs", (double) (now - initTime) /1000);
                    }

                    if(startCounter > 5 && !pause && !finish){

                        // Until the user starts, startTime keeps following the clock, so
                        // dureeSecondes stays at 0 and the profile does not advance.
                        if(!started) startTime = now;
                        dureeSecondes = (double)(now - startTime)/1000;

                        if(Main.progEnCours.getProgDureeRestante() <= 0){
                            progTermine();
                        }
                        else if(Main.progEnCours.getPageDureeRestante() != null && Main.progEnCours.getPageDureeRestante() <= 0)  {
                            if(Main.progEnCours.currentPageProgram.getNext() != 0){
                                suivantAction();
                            } else progTermine();
                        }
                        else{

                            // lastSeconde grows by exactly 1 instead of jumping to dureeSecondes.
                            // After a frame that is several seconds late, the following frames
                            // each take off one more second until the countdown catches up, so no
                            // second is lost.
                            if(dureeSecondes - lastSeconde >= 1){
                                Computer.keepAwake();
                                Main.progEnCours.decrProgDureeRestante();
                                menuHautBFBController.dureeProg.setText(Main.progEnCours.getProgDureeRestanteString());

                                Main.progEnCours.decrPageDureeRestante();
                                menuBasController.afficheDureeRestante();
                                lastSeconde += 1;
                            }

                            // toute la mécanique de temps est terminée
                            // on peut rafraichissement la zone de dessin

                            dureeRafr = dureeSecondes - lastUpdate;
                                // dureeRafr is measured from the last started frame, so frame
                                // statistics and points count only running time. A frame longer
                                // than 0.1 s counts as slow.
                                if(started) { // en phase de préparation on ne rafraichissement que l'animation
                                    lastUpdate = dureeSecondes;
                                    nbUpdate++;
                                    if(dureeRafr > maxUpdate) maxUpdate = dureeRafr;
                                    if(dureeRafr > 0.1) slowUpdate++;
                                    updateGenerique();

                                    // The history uses a time axis shared across pages: the page
                                    // time plus the time at which this page started in the replay.
                                    Main.progEnCours.historique.ajouteValeur(dureeSecondes + Main.progEnCours.revoir.startPageTime, BiofeedbackController.this);
                                } else{
                                    updateGenerique();
                                }

                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    stopAction();
                }
            }
        };

        timer.start();

    }


    /**
     * Plays one 60 ms, 350 Hz beep as 8-bit signed mono samples with amplitude 100. The first and
     * last 80 samples (10 ms each) ramp linearly to remove clicks: at i = 40 a sample keeps half
     * its value. Audio errors are dropped, so a missing sound device only silences the beeps.
     */
    private void sound() {

        try {
            if (buf == null) {
                buf = new byte[NUMBER_OF_FADE_SAMPLES * 6];
                for (int i = 0; i < buf.length; i++) {
                    double angle = i * 2 * Math.PI * FREQ / SAMPLING_FREQUENCY_IN_HZ;
                    buf[i] = (byte) (Math.sin(angle) * 100);
                }

                // fade the voice
                for (int i = 0; i < NUMBER_OF_FADE_SAMPLES && i < buf.length / 2; i++) {
                    buf[i] = (byte) (buf[i] * i / NUMBER_OF_FADE_SAMPLES);
                    buf[buf.length - 1 - i] = (byte) (buf[buf.length - 1 - i] * i / NUMBER_OF_FADE_SAMPLES);
                }
            }

            if (sdl == null) {
                AudioFormat af = new AudioFormat(SAMPLING_FREQUENCY_IN_HZ, 8, 1, true, false);
                sdl = AudioSystem.getSourceDataLine(af);
                sdl.open(af);
                sdl.start();
            }
            // Waits for the previous beep to finish playing so that beeps never pile up in the
            // line.
            sdl.drain();
            sdl.write(buf, 0, buf.length);

        } catch (Exception ignored) {}

    }

    /**
     * Sound mode 1 plays a MIDI note that follows the level. Mode 2 starts a thread that beeps
     * every delayBip ms until finish, skipping beeps while paused. The start and end contraction
     * sounds are loaded in every mode.
     */
    private void initSon(){
        if(Main.getConfig().getBfbSonore() == 1) { // son midi
            try {
                if (mChannel == null) {
                    Synthesizer midiSynth = MidiSystem.getSynthesizer();
                    midiSynth.open();
                    Instrument[] instr = midiSynth.getDefaultSoundbank().getInstruments();
                    MidiChannel[] mChannels = midiSynth.getChannels();
                    mChannel = mChannels[0];
                    mChannel.programChange(instr[82].getPatch().getProgram());
                }
                midiNote = 0;
            } catch (Exception e) {
                Utils.debugInfo("impossible d'initialiser le son : " + e);
            }

        } else if(Main.getConfig().getBfbSonore() == 2) {
            new Thread(() -> {
                while(!finish){
                    if(!pause) sound();
                    Utils.sleep(delayBip);
                }
            }).start();
        }

        Computer.loadSong(Main.getConfig().getSonDebutBfb());
        Computer.loadSong(Main.getConfig().getSonFinBfb());
    }

    private void stopSon(){

        if(Main.getConfig().getBfbSonore() == 1 && mChannel != null) { // son midi
            mChannel.noteOff(midiNote);
        }
        if(Main.getConfig().getBfbSonore() == 2 && sdl != null) { // bip
            sdl.drain();
        }
    }

    /**
     * Mode 1 maps the level to a note, 50 + niveau/5 in integer steps: level 0 gives 50, 37 gives
     * 57, 100 gives 70. The note is retriggered only when it changes. Mode 2 sets the bip period
     * to 1100 - 100*sqrt(niveau) ms: level 0 gives 1100, 25 gives 600, 100 gives 100.
     */
    private void changeFreq(int niveau){
        if(Main.getConfig().getBfbSonore() == 1 && mChannel != null) {
            int note = 50 + (niveau / 5);

            if (note != midiNote) {
                mChannel.noteOff(midiNote);
                midiNote = note;
                mChannel.noteOn(midiNote, 600);
            }
        }
        else if(Main.getConfig().getBfbSonore() == 2) {
            delayBip = (int) (1100 - Math.sqrt(niveau * 100.0*100));
        }
    }

    /**
     * The order matters. The profile is refreshed first, then profilLevel is read at the current
     * time. manageStim decides whether channels are read, getNiveaux computes isInProfile, and
     * manageReussite sets the contraction edges that manageStimAssistee uses within the same
     * frame.
     */
    private void updateGenerique() {

        if(needUpdateProfil) updateProfil();

        profilLevel = profil.getVal(dureeSecondes);

        manageStim();
        getNiveaux();
        if(autoTarage.isSelected()) ajusteTarage();

        biofeedbackAnimation.updateSpecifique();

        if(started){ // si on ne fait que visualiser l'animation, pas de statistique
            manageReussite();

            if(Main.progEnCours.currentPageProgram.isBfbAssiste()) manageStimAssistee();

        }

    }

    /**
     * Brings the sliders back in line with the stored minimums (minimum as a percentage of base).
     * A base of 0 or less leaves the slider untouched instead of dividing by zero.
     */
    private void updateProfil(){
        menuHautBFBController.updateInfo();

        double limMin1 = Main.progEnCours.getBase(cvoie1);
        if(limMin1 > 0) slider1.setValue(100 * Main.progEnCours.getAffMin(cvoie1) / limMin1);

        if(nbVoie == 2){
            double limMin2 = Main.progEnCours.getBase(cvoie2);
            if(limMin2 > 0) slider2.setValue(100 * Main.progEnCours.getAffMin(cvoie2) / limMin2);
        }

        biofeedbackAnimation.updateProfil();

        needUpdateProfil = false;
        profilChanged = false;
    }

    /**
     * Reads the channel levels and classifies channel 1 against the profile band. On frames where
     * the slow refresh is due, the header labels and the data grid refresh at most every 0.5 s.
     * Before the start, they refresh on every frame.
     */
    private void getNiveaux(){
        ProgEnCours pec = Main.progEnCours;

        if(stateStimAssistee != ssStim && motifStimEnCours == 0) niveauVoie1Reel = Biostim.getVoie(cvoie1); // si les stims sont en cours, on ne lit pas les voies
        else niveauVoie1Reel = pec.getBase(cvoie1) + (pec.epaisseurProfil /2.0 + profilLevel * (100 - pec.epaisseurProfil) /100) / 100 * (pec.getAffMax(cvoie1) - pec.getBase(cvoie1));
        Main.progEnCours.updatePower(niveauVoie1Reel, profilLevel, dureeSecondes, stateStimAssistee != ssStim && motifStimEnCours == 0);
        niveauVoie1Aff = biofeedbackAnimation.niv1AffOfReel(niveauVoie1Reel);

        changeFreq((int) niveauVoie1Aff);

        boolean slowUpdate = false;

        if(dureeSecondes - lastSlowUpdate > 0.5){
            lastSlowUpdate = dureeSecondes;
            slowUpdate = true;
        }
        if(slowUpdate || !started){
            updateDataBFB();
            menuHautBFBController.valVoie1.setText(String.format("%s: %s", Biostim.shortNomOfVoie(cvoie1), pec.relativeValue(cvoie1, niveauVoie1Reel)));
        }

        if(nbVoie == 2){
            // During stimulation, channel 2 keeps its last real and display values.
            if(stateStimAssistee != ssStim && motifStimEnCours == 0){ // si les stims sont en cours, on ne lit pas les voies
                niveauVoie2Reel = Biostim.getVoie(cvoie2);
                niveauVoie2Aff = biofeedbackAnimation.niv2AffOfReel(niveauVoie2Reel);
            }
            Main.progEnCours.updatePower2(niveauVoie2Reel);

            if(slowUpdate || !started){
                menuHautBFBController.valVoie2.setText(String.format("%s: %s",  Biostim.shortNomOfVoie(cvoie2), pec.relativeValue(cvoie2, niveauVoie2Reel)));
            }
        }

        // The level is clamped to [display min, display max] and scaled to 0..100 over base..max.
        // It is then stretched by 100/(100-e) so that it lines up with a band of thickness e.
        // Example: base 0, max 100, e = 10, level 45 gives 50. With profilLevel 40, e = 10, the
        // inside range is 39..51.
        double niv1sature = (niveauVoie1Reel < Main.progEnCours.getAffMin(cvoie1))?Main.progEnCours.getAffMin(cvoie1):Math.min(niveauVoie1Reel, Main.progEnCours.getAffMax(cvoie1));
        niveauVoie1Prof = 100 * (niv1sature - Main.progEnCours.getBase(cvoie1)) / (Main.progEnCours.getAffMax(cvoie1) - Main.progEnCours.getBase(cvoie1)) *100/(100 - Main.progEnCours.epaisseurProfil); // correspond à la position en ordonnée finale de l'animation (base 100)
        if(niveauVoie1Prof < profilLevel - 1) isInProfile = -1;
        else if(niveauVoie1Prof > profilLevel + Main.progEnCours.epaisseurProfil + 1) isInProfile = 1;
        else isInProfile = 0;

    }

    /**
     * Widens the calibration so that it always contains the current readings: max rises to a
     * higher level and base drops to a lower one. Each change triggers updateProfil on the next
     * frame.
     */
    private void ajusteTarage(){
        if(niveauVoie1Reel > Main.progEnCours.getAffMax(cvoie1)){
            Main.progEnCours.setAffMax(cvoie1, niveauVoie1Reel);
            needUpdateProfil = true;
        }
        if(nbVoie == 2 && niveauVoie2Reel > Main.progEnCours.getAffMax(cvoie2)) {
            Main.progEnCours.setAffMax(cvoie2, niveauVoie2Reel);
            needUpdateProfil = true;
        }
        // on baisse aussi la base si le niveau tombe en dessous de la référence
        if(niveauVoie1Reel < Main.progEnCours.getBase(cvoie1)) {
            Main.progEnCours.setBase(cvoie1, niveauVoie1Reel);
            needUpdateProfil = true;
        }
        if(nbVoie == 2 && niveauVoie2Reel < Main.progEnCours.getBase(cvoie2)) {
            Main.progEnCours.setBase(cvoie2, niveauVoie2Reel);
            needUpdateProfil = true;
        }

    }

    private void manageReussite(){

        // For type-2 profiles, a level at or below a zero profile, or at or above a positive one,
        // counts as success. Points accrue in seconds of refresh time, and only for animations
        // without objects.
        if(profil.typeProfil() == 2) {
            if((profilLevel == 0 && isInProfile <= 0) || (profilLevel > 0 && isInProfile >= 0)){
                if(!biofeedbackAnimation.hasObjects()) Main.progEnCours.points += dureeRafr;
                Main.progEnCours.incDansProfil();
            } else{
                Main.progEnCours.incHorsProfil();
            }
        }

        if(profil.typeProfil() == 2){
            if(Main.getConfig().typeScore == 1) menuHautBFBController.reussite.setText(Main.progEnCours.getPourcentageReussite() + "%");
            else if(Main.getConfig().typeScore == 2) menuHautBFBController.reussite.setText(String.format("%.0f", Main.progEnCours.points));

        } else if(Main.progEnCours.currentPageProgram.getType() == Pageprogramme.typeCatch){
            menuHautBFBController.reussite.setText(String.format("%.0f", Main.progEnCours.points));
        }

        // manage sound
        debutContraction = lastPente <=0 && profilLevel > lastProfilLevel;
        finContraction = lastPente >=0 && profilLevel < lastProfilLevel;
        // The contraction edges come from the profile's slope. A start is a rise after a flat or
        // falling step, and an end is a fall after a flat or rising step. The previous slope is
        // stored as -1, 0 or 1 for the next frame.
        if(debutContraction) Computer.playSong(Main.getConfig().getSonDebutBfb());
        if(finContraction) Computer.playSong(Main.getConfig().getSonFinBfb());
        lastPente = Double.compare(profilLevel, lastProfilLevel);
        lastProfilLevel = profilLevel;
    }

    /**
     * motifStimEnCours moves from 0 to 1 when a stimulation motif is active and continues at the
     * next instant. It moves from 1 to 2 when the motif is about to change and the profile is at 0
     * or within 0.3 s of the motif's end. It returns to 0 once no motif is active. New curves are
     * requested only on a fresh start from 0 or on a stop from 1.
     */
    void manageStim(){
        ProfilConcatSimple.Motif motifStim = profil.getStimMotif(dureeSecondes);
        ProfilConcatSimple.Motif motifStimNext = profil.getStimMotifNext(dureeSecondes);
        double dateFin = profil.dateFinStim(dureeSecondes);
        if(motifStim != null) {
            if(motifStimEnCours != 1 && motifStim == motifStimNext) {
                int oldmotifStim = motifStimEnCours;
                startStim(motifStim);
                if(oldmotifStim == 0) biofeedbackAnimation.nouvellesCourbes();

            }
            else if(motifStim != motifStimNext && (profilLevel == 0 || dureeSecondes + 0.3 > dateFin) && motifStimEnCours == 1) {
                stopStim();
                motifStimEnCours = 2;
            }
        } else {
            if(motifStimEnCours == 1) {
                stopStim();
                biofeedbackAnimation.nouvellesCourbes();
            } else if (motifStimEnCours != 0){
                motifStimEnCours = 0;
            }
        }

    }


    /**
     * The page's stimulation frequency and width are overwritten with the motif's. deltaStim(0)
     * refreshes the amplitude label and re-sends the current amplitude before the generator is
     * configured.
     */
    private void startStim(ProfilConcatSimple.Motif motif){
        Main.progEnCours.currentPageProgram.csFreq = motif.freq;
        Main.progEnCours.currentPageProgram.csLargeur = motif.largeur;
        deltaStim(0);
        menuHautBFBController.eclair.getStyleClass().setAll("eclair");
        menuHautBFBController.freq.setText(String.format("%dHz / %dus", motif.freq, motif.largeur));
        motifStimEnCours = 1;

        UsbBiostim.initStimInnervee(1, (int) (motif.dureePlateau * 10 + 10), (int) (motif.repos * 10), 5, 5, (int) (motif.dureePlateau * 10 + 10), (int) (motif.repos * 10), 5, 5, 0, motif.freq, motif.largeur, motif.freq, motif.largeur, 0,0,0,0,0,0,0,0,0, false, false);
        UsbBiostim.amplitudeVoie(0, Main.progEnCours.getStimAmplitudeA());

    }

    /**
     * The generator is switched off only if a motif stimulation was actually running. The state is
     * reset to 0 in every case.
     */
    private void stopStim(){
        menuHautBFBController.eclair.getStyleClass().setAll("eclairgris");
        if(motifStimEnCours == 1) UsbBiostim.activateGenerateur(1, false);
        motifStimEnCours = 0;
    }

    /**
     * The trigger threshold is dynHaut*seuil/100, and the minimum threshold is a third of it.
     * Example: dynHaut 60, seuil 50 gives 30 and 10. While the level stays above the trigger,
     * stateStart is refreshed on every frame. So with relachement, stimulation starts once the
     * level has stayed below the trigger for more than 1 s. With insuffisant, it starts 1 s after
     * the minimum threshold is passed without the trigger being reached.
     */
    private void manageStimAssistee(){

        Pageprogramme pp = Main.progEnCours.currentPageProgram;
        // FSM
        if(debutContraction) stateStimAssistee = ssContract; // contraction
        else if(finContraction) { // arrêt
            // The end of a contraction always returns the machine to rest and stops any running
            // assisted stimulation.
            stopStimAssistee();
        } else if(stateStimAssistee != ssStim){

            if((stateStimAssistee == ssContract  || stateStimAssistee == ssSeuilMini || stateStimAssistee == ssSeuilDecl) && niveauVoie1Prof > pp.dynHaut * Main.progEnCours.seuilBFBAssiste / 100.0) { // on est au dessus du seuil de déclenchement
                stateStimAssistee = ssSeuilDecl; // cas seuil déclanchement
                stateStart = dureeSecondes;
            }

            if(stateStimAssistee == ssContract && niveauVoie1Prof > pp.dynHaut * Main.progEnCours.seuilBFBAssiste / 100.0/3.0) { // on est au dessus du seuil mini
                stateStimAssistee = ssSeuilMini; // cas seuil mini
                stateStart = dureeSecondes;
            }

            if(pp.relachement && stateStimAssistee == ssSeuilDecl && dureeSecondes - stateStart > 1) {
                startStimAssistee();
            }

            if(pp.insuffisant && stateStimAssistee == ssSeuilMini && dureeSecondes - stateStart > 1) {
                startStimAssistee();
            }
        }
    }


    /**
     * Reinforcement uses the page's full stimulation settings and then applies the current
     * amplitude.
     */
    private void startStimAssistee(){
        stateStimAssistee = ssStim; // renforcement
        menuHautBFBController.eclair.getStyleClass().setAll("eclair");
        biofeedbackAnimation.nouvellesCourbes();

        UsbBiostim.initStimInnervee(1, 1000, 0,
                10, 0, 1000, 0, 10, 0,
                Main.progEnCours.currentPageProgram.getBf(),
                Main.progEnCours.currentPageProgram.getFreq(),
                Main.progEnCours.currentPageProgram.getLargeur(),
                Main.progEnCours.currentPageProgram.getFreq2(),
                Main.progEnCours.currentPageProgram.getLargeur2(),
                Main.progEnCours.currentPageProgram.getAttente2Impulsion(),
                Main.progEnCours.currentPageProgram.getLargeurL2(),
                Main.progEnCours.currentPageProgram.getFreqF2(),
                Main.progEnCours.currentPageProgram.getDissymetrique(),
                Main.progEnCours.currentPageProgram.getHauteTension(),
                Main.progEnCours.currentPageProgram.getImpulsionMono(),
                Main.progEnCours.currentPageProgram.getPolarite(),
                Main.progEnCours.currentPageProgram.getLargeurL3(),
                Main.progEnCours.currentPageProgram.getFreqF3(),
                Main.progEnCours.currentPageProgram.getReposActif(),
                Main.progEnCours.currentPageProgram.getReposActif2()
        );

        UsbBiostim.amplitudeVoie(0, Main.progEnCours.getStimAmplitudeA());
    }

    private void stopStimAssistee(){
        int initState = stateStimAssistee;
        stateStimAssistee = ssRepos;
        if(initState == ssStim) {
            menuHautBFBController.eclair.getStyleClass().setAll("eclairgris");
            biofeedbackAnimation.nouvellesCourbes();
            UsbBiostim.activateGenerateur(1, false);
        }
    }

    /**
     * Runs before every exit: page change, stop, or program end. The debug line is logged only on
     * the first call, since finish is set right after. The auto-calibration setting is saved as on
     * only when the configuration is activated, and display options are saved only for checkboxes
     * that are visible.
     */
    private void stopBiofeedBack(){
        try{
            if(timer != null) timer.stop();
            timer = null;

            if(cvoie1 == Biostim.voie_Blueback || cvoie2 == Biostim.voie_Blueback) SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finAcquisition);

            Main.progEnCours.commentaire = menuHautBFBController.commentaire.getText();
            // Average frames per second over the page. If dureeSecondes is 0 this is a double
            // division, and the cast gives 0 or Integer.MAX_VALUE.
            Main.progEnCours.fpsBFB = (int) (nbUpdate / dureeSecondes);
            if(!finish && nbUpdate > 100) Utils.debugInfo("fin de BFB : %d fps ; max %dms ; %d slow / %d", Main.progEnCours.fpsBFB, (int)(maxUpdate*1000), slowUpdate, nbUpdate);
            finish = true;

            Main.getConfig().setAutoTarage(autoTarage.isSelected() && Main.getConfig().isActivated);
            Main.getConfig().event1 = event1.getText();
            Main.getConfig().event2 = event2.getText();
            Main.getConfig().epaisseurProfil = Main.progEnCours.epaisseurProfil;

            if(checkHistorique.isVisible()) Main.getConfig().afficheHistorique = checkHistorique.isSelected();
            if(checkTendance.isVisible()) Main.getConfig().afficheTendance = checkTendance.isSelected();
            if(checkPanel.isVisible()) Main.getConfig().afficheSidePanel = checkPanel.isSelected();

            Main.getConfig().saveConfig();

            stopStimAssistee();
            stopStim();
            stopSon();
            gameAnchor.getChildren().removeAll();

        } catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * The finish guard makes the end happen only once, even though the loop may detect the end
     * again. Balance pages end through their own design, and other pages show the final history.
     */
    private void progTermine(){
        try{
            if(!finish) {
                Computer.playSong(Main.getConfig().getSonFinProgramme());
                stopBiofeedBack();
                if(biofeedbackAnimation instanceof  AnimationBalance) biofeedbackAnimation.balanceDesign.fin();
                else showHistory(true);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The program is ended on a later FX pulse, after this controller has stopped.
     */
    @Override
    public void stopAction(){
        try {
            stopBiofeedBack();
            Platform.runLater(Main.progEnCours::finProgramme);
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The first press only starts a page that was waiting in preparation mode. Later presses
     * toggle pause, and have no effect once finished. Pausing stops acquisition, sound and both
     * kinds of stimulation, then shows the history.
     */
    @Override
    public void pauseAction(){

        if (!started) {
            started = true;
            menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "pauseButton");

        }
        else if (!finish) {
            pause = !pause;
            if (pause) {
                if(cvoie1 == Biostim.voie_Blueback || cvoie2 == Biostim.voie_Blueback) SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.finAcquisition);

                debutPause =System.currentTimeMillis();
                stopSon();
                stopStim();
                stopStimAssistee();
                menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "restartButton");
                if(!(biofeedbackAnimation instanceof AnimationBalance)) showHistory(false);
            } else {
                if(cvoie1 == Biostim.voie_Blueback || cvoie2 == Biostim.voie_Blueback) SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.debutAcquisition);

                menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "pauseButton");
                // Moves the time origin forward by the length of the pause, so dureeSecondes resumes
                // where it stopped.
                startTime = startTime + (System.currentTimeMillis() - debutPause);

                if(!(biofeedbackAnimation instanceof AnimationBalance)){
                    menuHautBFBController.commentRegion.setVisible(false);
                    biofeedbackAnimation.onResume();
                }
            }

        }
    }

    @Override
    public void aPlusAction(){
        menuHautBFBController.action = "stim+";
        menuHautBFBController.reglageEnCours();

    }

    @Override
    public void aMoinsAction(){
        menuHautBFBController.action = "stim-";
        menuHautBFBController.reglageEnCours();
    }

    /**
     * Swaps the animation area for the history pane and shows the comment field. fin tells the
     * history whether the program has ended.
     */
    private void showHistory(boolean fin){
        menuHautBFBController.commentRegion.setVisible(true);
        Main.progEnCours.revoir.dessineHistorique(fin);
        FxUtils.setVisibility(pausePane, true);
        FxUtils.setVisibility(animationAnchor, false);

    }

    /**
     * The exit is logged only when time remains, to tell a manual exit from a timed one.
     */
    private void precedentAction(){
        try {
            if(Main.progEnCours.getProgDureeRestante() > 0 && (Main.progEnCours.getPageDureeRestante() == null || Main.progEnCours.getPageDureeRestante() > 0)) Utils.debugInfo("sortie de page par appui sur precedent");
            stopBiofeedBack();
            Main.progEnCours.gotoLastPage();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    private void suivantAction(){
        try {
            if(Main.progEnCours.getProgDureeRestante() > 0 && (Main.progEnCours.getPageDureeRestante() == null || Main.progEnCours.getPageDureeRestante() > 0)) Utils.debugInfo("sortie de page par appui sur suivant");
            stopBiofeedBack();
            Main.progEnCours.gotoNextPage();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

/*************************** dot **********************************/

    @FXML
    private void openDot(){
        // Opens the dot panel and arms its auto-close. delayCloseDot pushes the deadline back by
        // 20 s without starting another thread.
        dotPane.setVisible(true);
        postCloseDot();
    }
    private synchronized void postCloseDot(){
        closeDate = System.currentTimeMillis() + 20000;
        new Thread(() -> {
            long now;
            while((now = System.currentTimeMillis()) < closeDate) Utils.sleep(closeDate - now);
            // closeDot sets closeDate to 0, which ends the wait at once without closing a second
            // time.
            if(closeDate != 0) closeDot();
        }).start();
    }
    private void delayCloseDot(){
        closeDate = System.currentTimeMillis() + 20000;
    }

    @FXML
    private synchronized void closeDot(){
        closeDate = 0;
        Platform.runLater(() -> dotPane.setVisible(false));
    }
    @FXML
    private void changeZoneAffichee(){ // Ajusteur de moitie haute / basse
        // Each setting change made from the dot panel postpones its auto-close.
        delayCloseDot();
        biofeedbackAnimation.updateSize(true);

    }

    @FXML
    private void changeModeAveugle(){
        delayCloseDot();
        biofeedbackAnimation.changeModeAveugle();
    }

    @FXML
    public void fxMousePressed(MouseEvent event){
        menuHautBFBController.mousePressed(event);
    }

    @FXML
    private void fxMouseReleased(){
        menuHautBFBController.mouseReleased();
    }

/********************* reglages  bas *******************/
    @FXML
    void setZero1() {
        // For the goniometer channel, a zero sets the probe's reference. For other channels, the
        // current reading becomes the base, unless it is within 2 of the max, which would leave
        // almost no range.
        if(cvoie1 == Biostim.voie_Gonio) { // goniometre
            SondeBT.setRefGonio();
            return;
        }

        if(niveauVoie1Reel >= Main.progEnCours.getAffMax(cvoie1) - 2) return;
        Main.progEnCours.setBase(cvoie1, niveauVoie1Reel);
        needUpdateProfil = true;
    }

    @FXML
    void setZero2() {
        if(cvoie2 == Biostim.voie_Gonio) { // goniometre
            SondeBT.setRefGonio();
            return;
        }
        if(niveauVoie2Reel >= Main.progEnCours.getAffMax(cvoie2) - 2) return;
        Main.progEnCours.setBase(cvoie2, niveauVoie2Reel);
        needUpdateProfil = true;
    }

    /**
     * The min and max cells show the recorded extreme powers relative to each channel, and the
     * base is shown as a truncated integer.
     */
    private void updateDataBFB(){
        base1.setText(Integer.toString((int) Main.progEnCours.getBase(cvoie1)));
        min1.setText(Main.progEnCours.relativeValue(cvoie1, Main.progEnCours.getMinPower()));
        max1.setText(Main.progEnCours.relativeValue(cvoie1, Main.progEnCours.getMaxPower()));

        if(nbVoie == 2) {
            base2.setText(Integer.toString((int) Main.progEnCours.getBase(cvoie2)));
            min2.setText(Main.progEnCours.relativeValue(cvoie2, Main.progEnCours.getMinPower2()));
            max2.setText(Main.progEnCours.relativeValue(cvoie2, Main.progEnCours.getMaxPower2()));
        }

    }


    /**
     * Clamps the profile band thickness to 5..30 %: 40 becomes 30 and 2 becomes 5.
     */
    void setEpaisseur(int e){
        if(e > 30) e = 30; // epaisseur max 30%
        if(e < 5) e = 5; // epaisseur min 5%

        Main.progEnCours.epaisseurProfil = e;
        epaisseur.setText(e + "%");
    }

    /**
     * Clamps the assisted threshold percentage to 20..100: 95 + 10 becomes 100.
     */
    void deltaSeuil(int delta) {
        Main.progEnCours.seuilBFBAssiste += delta;
        if(Main.progEnCours.seuilBFBAssiste > 100) Main.progEnCours.seuilBFBAssiste = 100;
        if(Main.progEnCours.seuilBFBAssiste < 20) Main.progEnCours.seuilBFBAssiste = 20;
    }

    /**
     * An increase is applied only while a stimulation is running. Decreases and a 0 refresh are
     * always applied. Each step changes the amplitude by UsbBiostim.deltaStim, and the result is
     * sent to output 0.
     */
    void deltaStim(int delta) {

        if(stateStimAssistee == ssStim || motifStimEnCours == 1 || delta <= 0){
            Main.progEnCours.setStimAmplitudeA(Main.progEnCours.getStimAmplitudeA() + delta * UsbBiostim.deltaStim);

            double ampli = Main.progEnCours.getStimAmplitudeA();
            menuHautBFBController.nivStim.setText(String.format("%.1f mA", ampli));
            UsbBiostim.amplitudeVoie(0, ampli);
        }

    }

    @Override
    public void updateAffichageStim() {
        deltaStim(0);
    }

    /**
     * A button whose userData is "1" adds event 1's text, and any other button adds event 2's, at
     * the current page time.
     */
    @FXML
    private void addEvent(MouseEvent event){
        Button source = (Button) event.getSource();
        String type;
        if(source.getUserData().toString().equals("1")) type = event1.getText();
        else type = event2.getText();

        biofeedbackAnimation.addEvent(type, dureeSecondes);
    }

    public void aleatoireChange(){
        Main.progEnCours.aleatoire = aleatoire.isSelected();
    }

    /**
     * Sets the display maximum of both channels to the same value and forces updateProfil on the
     * next frame.
     */
    @Override
    public void setCalibre(int cal){
        Main.progEnCours.setAffMax(cvoie1, cal);
        if(nbVoie >= 2) Main.progEnCours.setAffMax(cvoie2, cal);
        needUpdateProfil = true;
    }

}

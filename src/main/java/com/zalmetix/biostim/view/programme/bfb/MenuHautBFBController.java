/*
 * Drives the top menu bar of the biofeedback screen. init must be called first: it stores the
 * BiofeedbackController, takes the current page program, colours the channel labels and shows only
 * the regions that fit the animation and page kind (balance, assisted biofeedback, stimulation,
 * adjustable dynamic training or profile picker). Adjustment buttons carry an action code in their
 * userData. mousePressed starts a 20 ms Timeline that repeats reglageEnCours while the button is
 * held, and mouseReleased stops it and applies one last step. reglageEnCours edits the page or the
 * shared progEnCours settings and flags the controller to redraw the profile, while updateInfo
 * writes the current values back into the labels.
 */
package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Programme;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class MenuHautBFBController {
    @FXML public HBox menuHautHbox;

    @FXML Region commentRegion;
    @FXML TextArea commentaire;
    @FXML AnchorPane patientAllonge;
    @FXML AnchorPane patientAssis;
    @FXML AnchorPane patientDebout;
    @FXML Label reussite;
    @FXML ComboBox<Programme> modifProfil;

    @FXML VBox calibVoies;
    @FXML VBox valVoies;
    @FXML Label valVoie1;
    @FXML HBox calibVoie1;
    @FXML private Label labelMaxLim1;
    @FXML Label valVoie2;
    @FXML HBox calibVoie2;
    @FXML private Label labelMaxLim2;

    @FXML Label dureeProg;


    @FXML Region reposRegion;
    @FXML HBox hboxRepos;
    @FXML private Label nivRepos;

    @FXML Region dynRegion;
    @FXML HBox hboxTravail;
    @FXML private Label nivTravail;
    @FXML HBox hboxHaut;
    @FXML private Label nivHaut;
    @FXML HBox hboxMontee;
    @FXML private Label nivMontee;

    @FXML Region stimRegion;
    @FXML Region bfbAssisteRegion;
    @FXML Label freq;
    @FXML HBox hboxStim;
    @FXML Label nivStim;

    @FXML Button eclair;
    @FXML HBox hboxSeuil;
    @FXML Label seuil;
    @FXML CheckBox relachement;
    @FXML CheckBox insuffisant;

    @FXML Region tendanceRegion;
    @FXML LineChart<Integer,Double> graphTendance;

    @FXML VBox vitesseRegion;
    @FXML Label vitesse;

    private BiofeedbackController controller;
    /**
     * Page the settings buttons act on; it starts as the running page and is replaced by the first
     * page of a programme chosen in the profile combo.
     */
    Pageprogramme pageProg;
    /**
     * userData code of the last pressed button, such as "h+" or "v1-", read by reglageEnCours.
     */
    String action;
    /**
     * Timeline ticks since the press; 15 ticks of 20 ms give the 300 ms delay before auto-repeat
     * starts.
     */
    private int compteurTemp;
    private Timeline holdBouton;

    void init(BiofeedbackController controller) {

        this.controller = controller;
        // pageProg must be set before setReposVisibility and the visibility chain below, which
        // both read it.
        pageProg = Main.progEnCours.currentPageProgram;

        commentaire.setText(Main.progEnCours.commentaire);

        colorPosition();

        valVoie1.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie1());
        labelMaxLim1.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie1());
        valVoie2.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie2());
        labelMaxLim2.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie2());

        // pour que les label restent centres
        FxUtils.adjustLabelWidth(reussite, "1000%", 1.3);
        FxUtils.adjustLabelWidth(dureeProg, "00:00", 1.3);
        FxUtils.adjustLabelWidth(valVoie1, "A: 0000", 1.1);
        FxUtils.adjustLabelWidth(valVoie2, "B: 0000", 1.1);

        // pour que les label restent centres sauf level (à doite) => placé en dernier element
        FxUtils.adjustHboxReglageStyle(hboxRepos, "1800",1.1, null);
        FxUtils.adjustHboxReglageStyle(hboxTravail,  "60.0",1.1, null);
        FxUtils.adjustHboxReglageStyle(hboxHaut, "100%", 1.1, null);
        FxUtils.adjustHboxReglageStyle(hboxMontee, "10.0", 1.1, null);

        FxUtils.adjustHboxReglageStyle(hboxStim, "100.0", 1.1, null);

        FxUtils.adjustHboxReglageStyle(hboxSeuil, "100%", 1.1, null);

        FxUtils.adjustHboxReglageStyle(calibVoie1,  "0000", 1.1, valVoie1);
        FxUtils.adjustHboxReglageStyle(calibVoie2,  "0000", 1.1, valVoie2);

        setReposVisibility();

        // Second-channel calibration and value widgets stay only when there are exactly two
        // channels.
        if (controller.nbVoie != 2) {
            FxUtils.setVisibility(calibVoie2, false);
            FxUtils.setVisibility(valVoie2, false);
        }

        // Only one branch runs: balance animations first, then assisted biofeedback, then pages
        // with stimulation, and finally plain pages.
        if (controller.biofeedbackAnimation instanceof AnimationBalance) {
            FxUtils.setVisibility(commentRegion, true);
            FxUtils.setVisibility(patientDebout, false);
            FxUtils.setVisibility(patientAllonge, false);
            FxUtils.setVisibility(patientAssis, false);
            FxUtils.setVisibility(calibVoies, false);
            FxUtils.setVisibility(valVoies, false);
            FxUtils.setVisibility(reussite, true);

            // Only the labyrinth balance design shows the speed control; child 1 of vitesseRegion
            // is cast to HBox, so the FXML must keep that layout.
            if (pageProg.designBalance == Pageprogramme.typeBalanceLabyrinthe){
                FxUtils.setVisibility(vitesseRegion, true);
                FxUtils.adjustHboxReglageStyle((HBox)vitesseRegion.getChildren().get(1),  "33",1.2, null);
                vitesse.setText(Integer.toString(pageProg.vitesse));
            }

        } else if (pageProg.isBfbAssiste()) {
            freq.setText(String.format("%dHz / %dus", pageProg.getFreq(),  pageProg.getLargeur()));
            FxUtils.setVisibility(stimRegion, true);
            FxUtils.setVisibility(bfbAssisteRegion, true);

        } else if (pageProg.containStim()) {
            FxUtils.setVisibility(stimRegion, true);
        } else {
            // Settings controls appear only when the config is activated, the page has no info,
            // its type is not 10 and the animation is not APA; otherwise only the success label is
            // shown.
            if (Main.getConfig().isActivated && pageProg.getInfo() == null && pageProg.getType() != 10 && !(controller.biofeedbackAnimation instanceof AnimationAPA)){
                if (pageProg.getType() == Pageprogramme.typeAjustable) { // entrainement dyn
                    FxUtils.setVisibility(dynRegion, true);
                    FxUtils.setVisibility(reussite, true);
                } else {
                    FxUtils.setVisibility(modifProfil, true);
                    FxUtils.setVisibility(reussite, true);
                }
            } else {
                FxUtils.setVisibility(reussite, true);
            }
        }

        relachement.setSelected(pageProg.relachement);
        insuffisant.setSelected(pageProg.insuffisant);

        // isVisible serves as the sign that the branch above showed the profile picker, so the
        // combo is filled only in that case.
        if (modifProfil.isVisible()){
            ObservableList<Programme> comboList = FXCollections.observableArrayList();
            int posSelect = -1;
            for (Programme prog : Programme.getProgrammesCombinables(false)) {
                comboList.add(prog);
                // posSelect stays -1 when the running programme is not in the list, and selecting
                // -1 leaves the combo with no selection.
                if (Main.progEnCours.currentProgram.getId() == prog.getId()) posSelect = comboList.size()-1;
            }
            modifProfil.getItems().addAll(comboList);
            modifProfil.getSelectionModel().select(posSelect);
            // The listener is added after the initial select, so filling the combo does not itself
            // switch the profile.
            modifProfil.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> modifProfil());

            modifProfil.setCellFactory(listView1 -> Programme.cellFactory());
            modifProfil.setButtonCell(Programme.simpleCellFactory());
        }
    }

    /**
     * Switches pageProg to the first page of the chosen programme, so later adjustments act on
     * that page, and hands its profile to the controller with both redraw flags set.
     */
    private void modifProfil(){
        int pos = modifProfil.getSelectionModel().getSelectedIndex();
        // The index is -1 when the selection is cleared, in which case nothing changes.
        if (pos >= 0){
            Programme prog = modifProfil.getItems().get(pos);
            pageProg = prog.getFirstPage();
            setReposVisibility();
            controller.profil = pageProg.getProfil();
            controller.biofeedbackAnimation.setPositionCurseur();
            controller.needUpdateProfil = true;
            controller.profilChanged = true;
        }
    }

    private void setReposVisibility(){
        int typ = pageProg.getType();
        // && binds tighter than ||, so forceRepos only rescues the concat and random types; a rest
        // time under 0.01, the catch or simple-concat types, or an APA or balance animation always
        // hide the rest region.
        boolean notVisi = pageProg.getTrepos() < 0.01 || typ == Pageprogramme.typeCatch || typ == Pageprogramme.typeConcatSimple
                || (typ == Pageprogramme.typeConcat || typ == Pageprogramme.typeAleatoire) && (!pageProg.forceRepos)
                || (controller.biofeedbackAnimation instanceof AnimationAPA
                || controller.biofeedbackAnimation instanceof AnimationBalance);
        FxUtils.setVisibility(reposRegion, !notVisi);
    }

    @FXML private void setZero() {
        controller.setZero1();
    }


    @FXML public void fxMousePressed(MouseEvent event){
        mousePressed(event);
    }

    @FXML private void fxMouseReleased(){
        mouseReleased();
    }

    /**
     * Refreshes every label from the model; dynMontee and dynTravail are kept in tenths, so a
     * dynTravail of 55 shows as "5.5".
     */
    void updateInfo() {
        double val = Main.progEnCours.getAffMax(controller.cvoie1);
        labelMaxLim1.setText(Main.progEnCours.relativeValue(controller.cvoie1, val));

        if (controller.nbVoie == 2) {
            val = Main.progEnCours.getAffMax(controller.cvoie2);
            labelMaxLim2.setText(Main.progEnCours.relativeValue(controller.cvoie2, val));
        }

        nivRepos.setText(Utils.stringOfReglage(pageProg.getTrepos()));
        nivHaut.setText(pageProg.dynHaut + "%");
        nivMontee.setText(String.format("%.1f", pageProg.dynMontee / 10.0));
        nivTravail.setText(String.format("%.1f", pageProg.dynTravail / 10.0));
        seuil.setText(Main.progEnCours.seuilBFBAssiste + "%");
        nivStim.setText(String.format("%.1f mA", Main.progEnCours.getStimAmplitudeA()));
    }


    public void updateRelachement() {
        pageProg.relachement = relachement.isSelected();
    }

    public void updateInsuffisant() {
        pageProg.insuffisant = insuffisant.isSelected();
    }

    /**
     * The clicked figure's userData holds its position number; clicking the figure already
     * selected resets the position to 0, e.g. 2 then a click on 2 gives 0, and a click on 3 gives
     * 3.
     */
    public void setPosition(MouseEvent mouseEvent) {
        String str = (String) ((Node) mouseEvent.getSource()).getUserData();
        int position = Integer.parseInt(str);
        Main.progEnCours.position = position == Main.progEnCours.position ? 0 : position;
        colorPosition();
    }

    /**
     * Each figure gets its blue style class only when the position matches its number (1 lying, 2
     * seated, 3 standing), so position 0 leaves all three plain.
     */
    public void colorPosition() {
        if (Main.progEnCours.position == 1) {
            patientAllonge.getStyleClass().add("patientAllongeBleu");
        } else {
            patientAllonge.getStyleClass().remove("patientAllongeBleu");
        }

        if (Main.progEnCours.position == 2) {
            patientAssis.getStyleClass().add("patientAssisBleu");
        } else {
            patientAssis.getStyleClass().remove("patientAssisBleu");
        }

        if (Main.progEnCours.position == 3) {
            patientDebout.getStyleClass().add("patientDeboutBleu");
        } else {
            patientDebout.getStyleClass().remove("patientDeboutBleu");
        }
    }

    /**
     * Any running repeat timeline is stopped first, so only one timeline repeats the action at a
     * time.
     */
    @FXML public void mousePressed(MouseEvent event) {
        action = (String) ((Button) event.getSource()).getUserData();
        compteurTemp = 0;
        if (holdBouton != null)
            holdBouton.stop();
        // repetition du reglage tant que le bouton reste appuye, apres un court delai
        holdBouton = new Timeline(new KeyFrame(
                Duration.millis(20),
                ae -> {
                    // Repetition ends once the controller reports the session finished.
                    if (controller.finish) holdBouton.stop();
                    // Ticks 0 to 14 do nothing; from the 16th tick, about 300 ms after the press,
                    // one step is applied every 20 ms, which is 50 steps per second.
                    if (compteurTemp >= 15) reglageEnCours();
                    compteurTemp++;
                }));
        holdBouton.setCycleCount(Timeline.INDEFINITE);
        holdBouton.playFromStart();
    }

    /**
     * The null check ignores a release with no matching press; otherwise the final step means a
     * short click applies exactly one step.
     */
    @FXML void mouseReleased() {
        if (holdBouton != null) {
            holdBouton.stop();
            holdBouton = null;
            reglageEnCours();
        }
    }

    /**
     * The first switch handles profile-shape codes and the second handles channel, thickness,
     * threshold, stimulation and speed codes. needUpdateProfil is set for every action and then
     * cleared again for the stimulation codes.
     */
    void reglageEnCours() {
        Pageprogramme page = pageProg;
        try {
            boolean modifDyn = true;
            int initTravail;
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

                // Work time changes in tenths of a second, and the rest time moves by the opposite
                // amount: dynTravail 50 to 49 adds 0.1 to the rest. If the increment is clamped,
                // the difference is 0 and the rest is unchanged.
                case "t-":
                    initTravail = page.dynTravail;
                    page.incrDynTravail(-1);
                    page.setTrepos(page.getTrepos() + (initTravail - page.dynTravail) / 10.0);
                    break;
                case "t+":
                    initTravail = page.dynTravail;
                    page.incrDynTravail(1);
                    page.setTrepos(page.getTrepos() + (initTravail - page.dynTravail) / 10.0);
                    break;

                case "d-":
                    page.incrTrepos(-1);
                    break;
                case "d+":
                    page.incrTrepos(1);
                    break;

                default:
                    modifDyn = false;
                    break;
            }

            // The profile is regenerated from the page only for the h, m, t and d codes.
            if (modifDyn) controller.profil = page.getProfil();
            controller.needUpdateProfil = true;

            switch (action) {
                case "v1-":
                    moinsTarage(controller.cvoie1);
                    break;
                case "v1+":
                    plusTarage(controller.cvoie1);
                    break;

                case "v2-":
                    moinsTarage(controller.cvoie2);
                    break;
                case "v2+":
                    plusTarage(controller.cvoie2);
                    break;

                case "spe+":
                    controller.setEpaisseur(Main.progEnCours.epaisseurProfil + 1);
                    break;
                case "spe-":
                    controller.setEpaisseur(Main.progEnCours.epaisseurProfil - 1);
                    break;
                case "s+":
                    controller.deltaSeuil(5);
                    break;
                case "s-":
                    controller.deltaSeuil(-5);
                    break;
                case "stim+":
                    // An increase goes through only when UsbBiostim.isEnableIncrStim() returns
                    // true, while decreases are always applied.
                    if (UsbBiostim.isEnableIncrStim())
                        controller.deltaStim(1);
                    controller.needUpdateProfil = false;
                    break;
                case "stim-":
                    controller.deltaStim(-1);
                    controller.needUpdateProfil = false;
                    break;
                case "vit-":
                    moinsVitesse();
                    break;
                case "vit+":
                    plusVitesse();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lowers the channel's display maximum by a step dv that getDoubleDelta derives from the range
     * above base, and only while the max stays more than 2 dv above base. With base 0 and dv 10, a
     * max of 25 drops to 15; if dv is still 10 there, the next press is refused because 15 is not
     * above 20.
     */
    void moinsTarage(int voie) {
        double Vmax = Main.progEnCours.getAffMax(voie);
        double base = Main.progEnCours.getBase(voie);
        double dv = Utils.getDoubleDelta(Vmax - base);
        if (Vmax > base + 2 * dv) //protection de la valeur: unite au cas ou...
            Main.progEnCours.setAffMax(voie, Vmax - dv);
    }

    /**
     * Raises the channel's display maximum by one step through incrAffMax.
     */
    private void plusTarage(int voie) {
        Main.progEnCours.incrAffMax(voie, 1);
    }

    /**
     * Speed is kept between 1 and 10, and the label is refreshed even when the value is already at
     * a bound.
     */
    private void moinsVitesse() {
        if (pageProg.vitesse > 1)
            pageProg.vitesse--;
        vitesse.setText(Integer.toString(pageProg.vitesse));
    }

    private void plusVitesse() {
        if (pageProg.vitesse < 10)
            pageProg.vitesse++;
        vitesse.setText(Integer.toString(pageProg.vitesse));
    }

}

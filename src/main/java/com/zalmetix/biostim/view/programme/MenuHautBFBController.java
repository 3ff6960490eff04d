/*
 * Drives the top strip of a biofeedback programme screen. The BiofeedbackController calls init
 * once, which fills the title, comment and channel colours and chooses which information panels to
 * show from the running programme's current page. The shared pageProg reference can be swapped by
 * the profile combo box for another programme's first page. After a swap, the rest panel,
 * updateInfo and the two checkboxes all act on the new page. updateInfo refreshes the numeric
 * labels, and clicks on the posture panes toggle a shared position value and recolour the panes.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Programme;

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
import javafx.scene.layout.GridPane;

public class MenuHautBFBController {

    @FXML
    protected GridPane menuHautGrid;

    @FXML
    private Label title;

    @FXML
    AnchorPane commentAnchor;
    @FXML
    TextArea commentaire;

    @FXML
    AnchorPane patientAllonge;
    @FXML
    AnchorPane patientAssis;
    @FXML
    AnchorPane patientDebout;

    @FXML
    Label reussite;// button reussite
    @FXML
    ComboBox<Programme> modifProfil;

    @FXML
    Label labelZero1;// Button zero
    @FXML
    Label valVoie1;
    @FXML
    private Label labelMaxLim1;

    @FXML
    Label valVoie2;
    @FXML
    private Label labelMaxLim2;
    @FXML
    private Button plusTarrage2;
    @FXML
    private Button moinsTarrage2;
    @FXML
    Label compteur;

    @FXML
    private Label nivRepos;
    @FXML
    AnchorPane reposAnchor;
    // Dynamic
    @FXML
    AnchorPane dynAnchor;
    @FXML
    private Label nivHaut;
    @FXML
    private Label nivMontee;
    @FXML
    private Label nivTravail;
    // Stim
    @FXML
    AnchorPane stimAnchor;
    // Bfb Assiste
    @FXML
    AnchorPane bfbAssisteAnchor;
    @FXML
    Label nivStim;
    @FXML
    Button eclair;
    @FXML
    Label seuil;

    @FXML
    CheckBox relachement;
    @FXML
    CheckBox insuffisant;

    @FXML
    AnchorPane tendanceAnchor;
    @FXML
    LineChart<Integer, Double> graphTendance;

    /**
     * Set by init. Every handler and updateInfo dereferences it, so init must run before any of
     * them.
     */
    private BiofeedbackController controller;
    /**
     * Starts as the running programme's current page and is replaced by modifProfil with the
     * chosen programme's first page.
     */
    Pageprogramme pageProg;

    void init(BiofeedbackController control) {
        this.controller = control;
        pageProg = Main.progEnCours.currentPageProgram;
        // The title is the translated page info when the page has any, else the programme name,
        // padded with three spaces.
        if (pageProg.getInfo() != null) {
            title.setText("   " + TransientConfig.translate(pageProg.getInfo()));
        } else {
            title.setText("   " + Main.progEnCours.currentProgram.getNom());
        }
        commentaire.setText(Main.progEnCours.commentaire);
        colorPosition();

        // Both labels of a channel take that channel's colour from the animation through a CSS
        // text-fill, so the value and its max limit match.
        valVoie1.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie1());
        labelMaxLim1.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie1());
        valVoie2.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie2());
        labelMaxLim2.setStyle("-fx-text-fill:" + controller.biofeedbackAnimation.getCouleurVoie2());

        setReposVisibility();

        // Any channel count other than 2 hides all second-channel controls.
        if (controller.nbVoie != 2) {// 1 seule voie
            plusTarrage2.setVisible(false);
            moinsTarrage2.setVisible(false);
            labelMaxLim2.setVisible(false);
            valVoie2.setVisible(false);
        }

        labelZero1.setVisible(Main.getConfig().isActivated);
        // titre modif fenetre score
        if (pageProg.isBfbAssiste()) {
            FxUtils.setVisibility(stimAnchor, true);
            FxUtils.setVisibility(bfbAssisteAnchor, true);
        } else if (pageProg.containStim()) {
            FxUtils.setVisibility(stimAnchor, true);
        } else if (Main.getConfig().isActivated && pageProg.getInfo() == null && pageProg.getType() != 10 && !(controller.biofeedbackAnimation instanceof AnimationAPA)) {
            if (pageProg.getType() == 7) {// dynamique
                FxUtils.setVisibility(dynAnchor, true);// affichage des informations relatives au protocole dynamique
                FxUtils.setVisibility(reussite, true);
            } else {
                FxUtils.setVisibility(modifProfil, true);// affichage de la liste de profil
                FxUtils.setVisibility(reussite, true);
            }
        } else {
            FxUtils.setVisibility(title, true);// titre seul
            FxUtils.setVisibility(reussite, true);// button reussite
        }
        relachement.setSelected(pageProg.relachement);
        insuffisant.setSelected(pageProg.insuffisant);

        // The list is filled only if the combo box is visible at this point.
        if (modifProfil.isVisible()) {
            ObservableList<Programme> comboList = FXCollections.observableArrayList();
            // Stays -1 when no listed programme has the current programme's id.
            int posSelect = -1;
            for (Programme prog : Programme.getProgrammesCombinables(false)) {
                comboList.add(prog);
                if (Main.progEnCours.currentProgram.getId() == prog.getId()) {
                    posSelect = comboList.size() - 1;
                }
            }

            modifProfil.getItems().addAll(comboList);
            modifProfil.getSelectionModel().select(posSelect);
            // The listener is attached after the preselection, so selecting the current programme
            // does not trigger modifProfil.
            modifProfil.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> this.modifProfil());
            modifProfil.setCellFactory(programmeListView -> Programme.cellFactory());
            modifProfil.setButtonCell(Programme.simpleCellFactory());
        }
    }

    /**
     * A negative index, meaning nothing is selected, is ignored. Otherwise the page is switched,
     * the rest panel is refreshed, the new profile is passed to the controller and two flags are
     * raised for the controller to act on.
     */
    private void modifProfil() {
        int pos = modifProfil.getSelectionModel().getSelectedIndex();
        if (pos >= 0) {
            Programme prog = modifProfil.getItems().get(pos);
            pageProg = prog.getFirstPage();

            setReposVisibility();
            controller.profil = pageProg.getProfil();
            controller.biofeedbackAnimation.setPositionCurseur();
            controller.needUpdateProfil = true;
            controller.profilChanged = true;
        }
    }

    /**
     * Rest is hidden when the rest time is under 0.01, the type is 10 or 12, the type is 5 or 9
     * without forceRepos, or the animation is APA. For example, a rest time of 2.0 with type 9 is
     * hidden when forceRepos is false and shows "2.0" when it is true.
     */
    private void setReposVisibility() {
        int typ = pageProg.getType();
        boolean notVisi = pageProg.getTrepos() < .01 || typ == 10 || typ == 12 ||
                ((typ == 5 || typ == 9) && !pageProg.forceRepos) || controller.biofeedbackAnimation instanceof AnimationAPA;
        reposAnchor.setVisible(!notVisi);
        if (!notVisi)
            nivRepos.setText(String.format("%.1f", pageProg.getTrepos()));
    }

    /**
     * Delegates zeroing of channel 1 to the controller.
     */
    @FXML
    private void setZero() {
        controller.setZero1();
    }

    /**
     * Forwards the mouse press to the controller.
     */
    @FXML
    public void mousePressed(MouseEvent event) {
        controller.mousePressed(event);
    }

    @FXML
    private void mouseReleased() {
        controller.mouseReleased();
    }

    /**
     * Writes every label whether or not its panel is visible.
     */
    void updateInfo() {
        double val = Main.progEnCours.getAffMax(controller.cvoie1);
        // The maximum is shown relative to the channel through relativeValue rather than as a raw
        // number.
        labelMaxLim1.setText(Main.progEnCours.relativeValue(controller.cvoie1, val));

        if (controller.nbVoie == 2) {
            val = Main.progEnCours.getAffMax(controller.cvoie2);
            labelMaxLim2.setText(Main.progEnCours.relativeValue(controller.cvoie2, val));
        }

        nivRepos.setText(String.format("%.1f", pageProg.getTrepos()));

        nivHaut.setText(pageProg.dynHaut + "%");
        // Rise and work times are stored in tenths, so a dynMontee of 25 shows "2.5".
        // String.format uses the default locale, so the decimal separator may be a comma.
        nivMontee.setText(String.format("%.1f", pageProg.dynMontee / 10.0));
        nivTravail.setText(String.format("%.1f", pageProg.dynTravail / 10.0));

        seuil.setText(Main.progEnCours.seuilBFBAssiste + "%");
        nivStim.setText(String.format("%.1f", Main.progEnCours.getStimAmplitudeA()));
    }

    /**
     * Writes to the current pageProg, which after a profile change is the new programme's first
     * page.
     */
    public void updateRelachement() {
        pageProg.relachement = relachement.isSelected();
    }

    public void updateInsuffisant() {
        pageProg.insuffisant = insuffisant.isSelected();
    }

    public void setPosition(MouseEvent mouseEvent) {
        // The clicked node's user data must be a numeric string, or parseInt throws.
        String str = (String) ((Node) mouseEvent.getSource()).getUserData();
        int position = Integer.parseInt(str);

        // Clicking the active position again resets it to 0. For example, with position 2, a click
        // on "2" gives 0 and a click on "3" gives 3.
        Main.progEnCours.position = position == Main.progEnCours.position ? 0 : position;
        colorPosition();
    }

    /**
     * Only positions 1 to 3 highlight a pane, at most one at a time. Any other value, such as 0,
     * removes the blue class from all three.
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
}

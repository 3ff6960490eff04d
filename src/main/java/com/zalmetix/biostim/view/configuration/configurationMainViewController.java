/*
 * Backs the configuration screen: setMain copies the shared Config from Main.getConfig() into the
 * controls, hides controls and tabs the current options do not allow, and fills the combo boxes
 * with translated labels, while save, run from exitAction, copies every control back into Config
 * and writes it with saveConfig. The plus and minus handlers write their Config field at once, so
 * save only persists them. The account fields drive an activation path that runs saveCompte, then
 * sendActivationMail, then readActivationCode. Custom animations are edited through the
 * nom_animation combo. The two static checks, verifNewVersion and verifOneTimeBackupAndAptitude,
 * need no instance of the screen.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.AlertQueue;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Programme;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import org.json.JSONObject;

/**
 * Every handler uses the config field, which is null until setMain runs, so setMain must be called
 * before any control event can fire.
 */
public class configurationMainViewController extends Controller {

    @FXML
    TabPane tabPane;
    
    // Tab Configuration
    @FXML
    private VBox configVBox, animationVBox, diversVBox;

    /**
     * Each real tab has a spacer tab, and setMain always removes the two together so their order
     * stays paired.
     */
    @FXML
    private Tab tabSauvegarde, tabSauvegardeSpacer, tabMonCompte, tabMonCompteSpacer;

    @FXML
    private WebView stat;
    @FXML
    private Button formations;

    @FXML
    private Label monCompte;
    @FXML
    private Button activer;
    @FXML
    private Label isActive;
    @FXML
    private TextField compteNom, comptePrenom, compteMail, compteAddresse;
    @FXML
    private CheckBox compteOptin;

    @FXML
    private TextField repSauvegarde, repPatients, fichierDeRecup;
    @FXML
    private HBox choixVoieAnorectale;
    @FXML
    private ComboBox<String> listDeroulanteVoieAnorectale;
    @FXML
    private CheckBox voiesSeparees;

    @FXML
    private Label nbCombineLines, nbConcatLines;

    @FXML
    private CheckBox pauseEtapesBilan;
    @FXML
    private ComboBox<String> typePageTarage;
    @FXML
    private CheckBox autoTarage, autoStart, baseZeroPatient, reposAvantTravail, decomptePageStim, decomptePageBFB, stimBFB, toujoursCurseur;
    @FXML
    private ComboBox<String> traitParSeconde;
    @FXML
    private CheckBox noParallax;
    @FXML
    private ComboBox<String> eventClicDroit;
    @FXML
    private ComboBox<String> listDeroulanteTypeScore, listDeroulanteActionBalance, listDeroulanteBilanDefaut;
    /**
     * Holds programme ids in step with listDeroulanteBilanDefaut's items: entry i is the id of the
     * programme shown at combo index i. save relies on this to turn the selected index back into
     * an id.
     */
    private final ArrayList<Integer> listNumProgBilan = new ArrayList<>();
    @FXML
    private HBox boxChoixBilan;
    
    // Tab Animation Perso
    @FXML
    private Tab tabAnimationPerso, tabAnimationPersoSpacer;
    @FXML
    private VBox boxPatient;
    @FXML
    private GridPane selectionAnimation;
    @FXML
    private ComboBox<String> nom_animation;
    @FXML
    private TextField background;
    @FXML
    private ComboBox<String> ruban;
    @FXML
    private TextField curseur1, curseur2, objet1, objet2, objet3, objet4, objet5;
    @FXML
    private Button creerAnimation, supprAnimation;

    // Tab Sons
    @FXML
    private CheckBox activSonFinDeProgram;
    @FXML
    private TextField sonFinDeProgram;
    @FXML
    private CheckBox activSonPageBFB;
    @FXML
    private TextField sonPageBFB;
    @FXML
    private CheckBox activSonDebutContraction;
    @FXML
    private TextField sonDebutContraction;
    @FXML
    private CheckBox activSonFinContraction;
    @FXML
    private TextField sonFinContraction;
    @FXML
    private CheckBox activSonPageStim;
    @FXML
    private TextField sonPageStim;
    @FXML
    private CheckBox activSonDebutStim;
    @FXML
    private TextField sonDebutStim;
    @FXML
    private ComboBox<String> bfbSonore;

    @FXML
    private Label vitesse, epaisseurVoie;
    @FXML
    private ColorPicker couleurVoie1, couleurVoie2;

    @FXML
    private ComboBox<String> freqBackup, listeLangue, listeUnite, listeTriPatients;
    @FXML
    private CheckBox multiKine, forcePatient, triSeances, graphBilan;
    @FXML
    private TextField newForm, logoPerso;
    @FXML
    private ComboBox<String> listForm;
    @FXML
    private CheckBox noPraticienInForm;
    @FXML
    private Label tailleChar, lissage, epaisseurProfil;
    @FXML
    private ToggleGroup styleGroup;
    @FXML
    private ToggleButton style1, style2, style3;
    @FXML
    private ComboBox<String> contactMotif;
    @FXML
    private TextField email, nom, adresse;
    @FXML
    private TextArea contactInput;

    /**
     * Shared Config from Main, set in setMain; the controls read it and save writes it.
     */
    private Config config;
    /**
     * Set by the compteMail listener, which has already copied the fields into config; it makes
     * saveCompte send the account even though config and the fields now match.
     */
    boolean forceEndMail = false;
    /**
     * File name last chosen in listForm, kept by the listener from initForm and opened by
     * modifierFormulaire; it stays null until a form is picked.
     */
    private String modifForm;

    /**
     * Sets up the screen in three steps: it removes the controls and tabs the current options
     * exclude, fills and selects each combo, checkbox and label from config, then builds the
     * animation grid and the custom-animation list.
     */
    @Override
    public void setMain() {
        config = Main.getConfig();

        initCompte();
        contactMotif.getItems().setAll(
                TransientConfig.translate("idee_amelioration"),
                TransientConfig.translate("probleme"),
                TransientConfig.translate("autre")
        );
        if (Main.getConfig().nbVoiesPression() == 0) {
            configVBox.getChildren().remove(stimBFB);
            config.setStimBFB(false);
        }
        // Until the config is activated these three controls stay visible but can't be changed, so
        // save writes back the values loaded here unchanged.
        if (!config.isActivated) {
            autoTarage.setDisable(true);
            multiKine.setDisable(true);
            eventClicDroit.setDisable(true);
        }
        if (config.option10()) {
            animationVBox.getChildren().remove(voiesSeparees);
        }
        if (config.nbVoiesPression() == 0) {
            configVBox.getChildren().remove(choixVoieAnorectale);
        }
        // Without the patients option, the default-bilan chooser, the patient box and the backup
        // tab with its spacer are all hidden.
        if (!config.optionPatients()) {
            configVBox.getChildren().remove(boxChoixBilan);
            diversVBox.getChildren().remove(boxPatient);
            tabPane.getTabs().remove(tabSauvegarde);
            tabPane.getTabs().remove(tabSauvegardeSpacer);
        }
        if (!config.optionAnimationPerso()) {
            tabPane.getTabs().remove(tabAnimationPerso);
            tabPane.getTabs().remove(tabAnimationPersoSpacer);
        }
        // For the distributor literal checked here, the account tab and its spacer go. Otherwise
        // the stat WebView is filled on a background thread, and the formations button is shown
        // only when the language suffix is "_fr".
        if (Main.getConfig().distributeur.equals("menfis")) {
            tabPane.getTabs().remove(tabMonCompte);
            tabPane.getTabs().remove(tabMonCompteSpacer);
        } else {
            new Thread(() -> CloudManager.getPubHtml(stat)).start();
            if (TransientConfig.langueSuffixe.equals("_fr")) {
                FxUtils.setVisibility(formations, true);
            }
        }

        eventClicDroit.getItems().add(TransientConfig.translate("addEvent"));
        eventClicDroit.getItems().add(TransientConfig.translate("addObject"));
        eventClicDroit.getSelectionModel().select(config.eventClicDroit ? 0 : 1);
        listDeroulanteTypeScore.getItems().add(TransientConfig.translate("aucun"));
        listDeroulanteTypeScore.getItems().add(TransientConfig.translate("pourcentage"));
        listDeroulanteTypeScore.getItems().add(TransientConfig.translate("points"));
        listDeroulanteTypeScore.getSelectionModel().select(config.typeScore);
        listDeroulanteActionBalance.getItems().add(TransientConfig.translate("neRienAfficher"));
        listDeroulanteActionBalance.getItems().add(TransientConfig.translate("afficherBalanceNeutre"));
        listDeroulanteActionBalance.getItems().add(TransientConfig.translate("afficherBalanceExercice"));
        listDeroulanteActionBalance.getSelectionModel().select(config.actionBalanceBFB);
        // Only programmes that contain BFB or are of the bilan type are offered. Each added name
        // is paired with its id in listNumProgBilan. If no programme's id equals progBilan,
        // nothing is selected, and save then keeps progBilan unchanged.
        for (Programme prog : Programme.getAllProgrammes()) {
            if (prog.containBFB() || prog.getType() == Programme.typeBilan) {
                listDeroulanteBilanDefaut.getItems().add(prog.getNom());
                listNumProgBilan.add(prog.getId());
                // The programme just added sits at the last index, so size() - 1 selects it; for
                // example, the third programme added gets index 2.
                if (prog.getId() == Main.getConfig().progBilan) {
                    listDeroulanteBilanDefaut.getSelectionModel().select(listDeroulanteBilanDefaut.getItems().size() - 1);
                }
            }
        }
        typePageTarage.getItems().add(TransientConfig.translate("jamais"));
        typePageTarage.getItems().add(TransientConfig.translate("pasTarageValide"));
        typePageTarage.getItems().add(TransientConfig.translate("toujours"));
        typePageTarage.getSelectionModel().select(config.typePageTarage);

        freqBackup.getItems().addAll(
                TransientConfig.translate("jamais"),
                TransientConfig.translate("1semaine"),
                TransientConfig.translate("2semaines"),
                TransientConfig.translate("1mois")
        );
        // indexOf returns -1 when freqSauvegarde is not in Config.freqsBackup, which leaves the
        // combo unselected. In save, get(-1) then throws, and the empty catch leaves the stored
        // frequency as it was.
        freqBackup.getSelectionModel().select(Config.freqsBackup.indexOf(Main.getConfig().freqSauvegarde));
        listeLangue.getItems().add(TransientConfig.translate("langueSysteme"));
        listeLangue.getItems().addAll(TransientConfig.getListeLangue());
        // Item 0 is the system-language entry, so each language index is shifted by one. An
        // unknown lang gives indexOf -1, and -1 + 1 selects item 0.
        listeLangue.getSelectionModel().select(TransientConfig.getShortListeLangue().indexOf(config.lang) + 1);
        listeUnite.getItems().addAll(
                TransientConfig.translate("mbar"),
                TransientConfig.translate("cmH2O"),
                TransientConfig.translate("mmHg")
        );
        listeUnite.getSelectionModel().select(config.unite);
        listeTriPatients.getItems().addAll(
                TransientConfig.translate("firstName"),
                TransientConfig.translate("name")
        );
        listeTriPatients.getSelectionModel().select(config.triPatients);
        tailleChar.setText(config.tailleChar + "/6");
        vitesse.setText(config.getVitesseDefilement() + "/20");
        listDeroulanteVoieAnorectale.getItems().addAll(Biostim.nomOfVoie(Biostim.voie_A), Biostim.nomOfVoie(Biostim.voie_P));
        // Item 0 is channel A and item 1 is channel P, so anorectalPression true selects P; save
        // stores index == 1 back.
        listDeroulanteVoieAnorectale.getSelectionModel().select(config.anorectalPression ? 1 : 0);

        nbConcatLines.setText(Integer.toString(config.nbConcatLines));
        nbCombineLines.setText(Integer.toString(config.nbCombineLines));
        pauseEtapesBilan.setSelected(config.pauseEtapesBilan);
        autoTarage.setSelected(config.autoTarage);
        autoStart.setSelected(config.autoStart);
        baseZeroPatient.setSelected(config.baseZeroPatient);
        reposAvantTravail.setSelected(config.reposAvantTravail);
        decomptePageStim.setSelected(config.decomptePageStim);
        decomptePageBFB.setSelected(config.decomptePageBFB);
        voiesSeparees.setSelected(config.voiesSeparees);
        stimBFB.setSelected(config.stimBFB);
        lissage.setText(config.lissage + "/20");
        epaisseurVoie.setText(Integer.toString(config.epaisseurVoie));
        epaisseurProfil.setText(config.epaisseurProfil + "%");
        toujoursCurseur.setSelected(config.toujoursCurseur);
        // Same boolean-to-index mapping as eventClicDroit: true selects item 0.
        traitParSeconde.getSelectionModel().select(config.traitParSeconde ? 0 : 1);
        noParallax.setSelected(config.noParallax);

        // Colours are stored as web strings such as "#FF0000FF" and parsed back into Color values
        // here; save formats them in the same layout.
        couleurVoie1.setValue(Color.web(config.couleurVoie1));
        couleurVoie2.setValue(Color.web(config.couleurVoie2));
        ruban.getItems().setAll(TransientConfig.translate("ruban_jaune")
                , TransientConfig.translate("ruban_blanc")
                , TransientConfig.translate("ruban_bleu")
                , TransientConfig.translate("no_ruban"));
        // The ribbon combo always opens on its first entry; changeAnimation overwrites it from the
        // stored typeRuban when a custom animation is chosen.
        ruban.getSelectionModel().selectFirst();
        repSauvegarde.setText(config.getSauvegarde_auto());

        multiKine.setSelected(config.multiKine);
        forcePatient.setSelected(config.forcePatient);
        triSeances.setSelected(config.triSeances);
        graphBilan.setSelected(config.afficheGraphiquePagePatient);
        noPraticienInForm.setSelected(config.noPraticienInForm);
        logoPerso.setText(config.logoPerso);

        repPatients.setText(config.getRepPatients());
        fichierDeRecup.setText(config.getSauvegarde_auto());

        activSonFinDeProgram.setSelected(config.activSonFinProgramme);
        sonFinDeProgram.setText(Computer.makeAbsolute(config.sonFinProgramme));
        activSonPageBFB.setSelected(config.activSonPageBFB);
        sonPageBFB.setText(Computer.makeAbsolute(config.sonPageBFB));
        activSonDebutContraction.setSelected(config.activSonDebutBFB);
        sonDebutContraction.setText(Computer.makeAbsolute(config.sonDebutBfb));
        activSonFinContraction.setSelected(config.activSonFinBFB);
        sonFinContraction.setText(Computer.makeAbsolute(config.sonFinBfb));
        activSonPageStim.setSelected(config.activSonPageStim);
        sonPageStim.setText(Computer.makeAbsolute(config.sonPageStim));
        activSonDebutStim.setSelected(config.activSonDebutStim);
        sonDebutStim.setText(Computer.makeAbsolute(config.sonDebutStim));
        bfbSonore.getItems().setAll(
                TransientConfig.translate("aucun"),
                TransientConfig.translate("sonContinuModule"),
                TransientConfig.translate("bipRapproches"));
        bfbSonore.getSelectionModel().select(config.getBfbSonore());

        initForm();

        // Lays the static animations out four per row. Animation i goes to column i % 4 and row i
        // / 4, so index 6 lands in column 2, row 1. save walks the grid children in this same
        // order, so child i is animation i.
        for (int i = 0; i < AnimationStyle.staticAnimationList.size(); i++) {
            CheckBox cb = new CheckBox(AnimationStyle.staticAnimationList.get(i).getTranslatedName());
            cb.setSelected(config.selectedAnimationsNb.contains(i));
            // A box starts checked when its index is in selectedAnimationsNb.
            selectionAnimation.add(cb, i % 4, i / 4);
        }
        // Item 0 is the "new animation" entry, so custom animation k appears at combo index k + 1,
        // an offset every other animation method relies on.
        nom_animation.getItems().add(TransientConfig.translate("nouvelle_animation"));
        for (AnimationStyle anim : config.customAnimationList) {
            nom_animation.getItems().add(anim.getTranslatedName());
        }
        nom_animation.getSelectionModel().selectFirst();
        // The listener is attached after selectFirst, so the initial selection does not call
        // changeAnimation.
        nom_animation.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> changeAnimation());

        // Style 2 or 3 selects its button; any other value, including 0 or an unknown number,
        // falls back to style1.
        if (config.style == 2) {
            style2.setSelected(true);
        } else if (config.style == 3) {
            style3.setSelected(true);
        } else {
            style1.setSelected(true); //valeur defaut
        }
        // Deferred with runLater so the tab header nodes exist when lookupAll runs. Every header
        // at an odd index in lookup order loses its border and gets padding 4, which styles the
        // spacer tabs that sit between the real tabs.
        Platform.runLater(() -> {
            ObservableList<Node> tabs = FXCollections.observableArrayList(tabPane.lookupAll(".tab"));
            for (int i = 0; i < tabs.size(); i++) {
                Node tab = tabs.get(i);
                if (tab instanceof Region && i % 2 == 1) {
                    tab.setStyle("-fx-border-width: 0; -fx-padding: 4;");
                }
            }
        });
    }

    /**
     * Leaving the screen is the only path in this controller that runs save.
     */
    @Override
    public void exitAction() {
        save();
    }

    /**
     * Copies each control into config, then writes everything with one saveConfig call at the end.
     * All of it runs inside one try block, so an exception at any step prints its trace and skips
     * the remaining steps, including saveConfig.
     */
    private void save() {
        try {
            // The account is handled first, so saveCompte still compares the current text fields
            // against config before anything else changes.
            saveCompte();
            config.setSauvegarde_auto(repSauvegarde.getText());
            config.setRepPatients(repPatients.getText());
            config.anorectalPression = listDeroulanteVoieAnorectale.getSelectionModel().getSelectedIndex() == 1;
            config.typeScore = listDeroulanteTypeScore.getSelectionModel().getSelectedIndex();
            config.actionBalanceBFB = listDeroulanteActionBalance.getSelectionModel().getSelectedIndex();
            config.eventClicDroit = (eventClicDroit.getSelectionModel().getSelectedIndex() == 0);
            // An index of -1 means nothing is selected, and progBilan is then left as it was.
            // Otherwise the index is mapped back to a programme id through listNumProgBilan.
            if (listDeroulanteBilanDefaut.getSelectionModel().getSelectedIndex() != -1) {
                config.progBilan = listNumProgBilan.get(listDeroulanteBilanDefaut.getSelectionModel().getSelectedIndex());
            }
            // The alert menu is refreshed once the account and default-bilan values are in config.
            Main.menu.changeAlertes();
            config.pauseEtapesBilan = pauseEtapesBilan.isSelected();
            config.setTypePageTarage(typePageTarage.getSelectionModel().getSelectedIndex());
            config.setAutoTarage(autoTarage.isSelected());
            config.setAutoStart(autoStart.isSelected());
            config.baseZeroPatient = baseZeroPatient.isSelected();
            config.setReposAvantTravail(reposAvantTravail.isSelected());
            config.decomptePageStim = decomptePageStim.isSelected();
            config.decomptePageBFB = decomptePageBFB.isSelected();
            config.setVoiesSeparees(voiesSeparees.isSelected());
            config.setStimBFB(stimBFB.isSelected());
            config.toujoursCurseur = toujoursCurseur.isSelected();
            config.traitParSeconde = (traitParSeconde.getSelectionModel().getSelectedIndex() == 0);
            config.noParallax = noParallax.isSelected();
            // JavaFX Color.hashCode packs red, green, blue and opacity as one byte each, in that
            // order. "#%08X" therefore produces the same #RRGGBBAA form that Color.web reads in
            // setMain; opaque red gives "#FF0000FF".
            config.couleurVoie1 = String.format("#%08X", couleurVoie1.getValue().hashCode());
            config.couleurVoie2 = String.format("#%08X", couleurVoie2.getValue().hashCode());

            config.activSonFinProgramme = activSonFinDeProgram.isSelected();
            config.setSonFinProgramme(sonFinDeProgram.getText());
            config.activSonPageBFB = activSonPageBFB.isSelected();
            config.setSonPageBFB(sonPageBFB.getText());
            config.activSonDebutBFB = activSonDebutContraction.isSelected();
            config.setSonDebutBfb(sonDebutContraction.getText());
            config.activSonFinBFB = activSonFinContraction.isSelected();
            config.setSonFinBfb(sonFinContraction.getText());
            config.activSonPageStim = activSonPageStim.isSelected();
            config.setSonPageStim(sonPageStim.getText());
            config.activSonDebutStim = activSonDebutStim.isSelected();
            config.setSonDebutStim(sonDebutStim.getText());
            config.setBfbSonore(bfbSonore.getSelectionModel().getSelectedIndex());

            // Passes the visible label of the selected item rather than its index; setMain
            // selected it by index into getShortListeLangue plus one.
            config.setLang(listeLangue.getSelectionModel().getSelectedItem());
            try {
                config.freqSauvegarde = Config.freqsBackup.get(freqBackup.getSelectionModel().getSelectedIndex());
            } catch (Exception ignored) {
            }
            config.setUnite(listeUnite.getSelectionModel().getSelectedIndex());
            config.triPatients = listeTriPatients.getSelectionModel().getSelectedIndex();
            config.multiKine = multiKine.isSelected();
            config.forcePatient = forcePatient.isSelected();
            config.triSeances = triSeances.isSelected();
            config.afficheGraphiquePagePatient = graphBilan.isSelected();
            config.noPraticienInForm = noPraticienInForm.isSelected();
            config.logoPerso = logoPerso.getText();

            // When multiKine is off, kine is reset to -1.
            if (!config.multiKine) config.kine = -1;

            // The index list is rebuilt from scratch so unchecked boxes drop out.
            // initSelectedStaticAnimationList runs only once it holds the new indices.
            config.selectedAnimationsNb.clear();
            for (int i = 0; i < selectionAnimation.getChildren().size(); i++) {
                CheckBox cb = (CheckBox) selectionAnimation.getChildren().get(i);
                if (cb.isSelected()) {
                    config.selectedAnimationsNb.add(i);
                }
            }
            AnimationStyle.initSelectedStaticAnimationList();

            // The single write to storage for everything this method changed, including the
            // counters the plus and minus handlers already set in config.
            config.saveConfig();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    private void mouseCliqueOpenWindowFolder(javafx.scene.input.MouseEvent event) {
        Utils.chooseDir(event);
    }

    @FXML
    private void chooseFile(javafx.scene.input.MouseEvent event) {
        Utils.chooseFile(event, background, false);
    }

    @FXML
    private void chooseFileInRep(javafx.scene.input.MouseEvent event) {
        Utils.chooseFile(event, background, true);
    }

    /**
     * Fills the account fields and the contact form from config, shows the activation state, and
     * watches compteMail.
     */
    private void initCompte() {
        // données perso
        compteNom.setText(config.compteNom);
        comptePrenom.setText(config.comptePrenom);
        compteMail.setText(config.compteMail);
        compteAddresse.setText(config.compteAddresse);
        compteOptin.setSelected(config.compteOptin);
        affichageAlerteCompte();
        // On every edit of the e-mail field, all five account fields are copied into config so
        // that compteOK and the alert text reflect the new address at once. forceEndMail is raised
        // so saveCompte still sends the account afterwards.
        compteMail.textProperty().addListener((observable, oldValue, newValue) -> {
            forceEndMail = true;
            config.compteNom = compteNom.getText();
            config.comptePrenom = comptePrenom.getText();
            config.compteMail = compteMail.getText();
            config.compteAddresse = compteAddresse.getText();
            config.compteOptin = compteOptin.isSelected();
            affichageAlerteCompte();
        });

        // contact
        email.setText(config.compteMail);
        // The contact name is first name, a space, then last name, taken from the stored account.
        nom.setText(config.comptePrenom + " " + config.compteNom);
        adresse.setText(config.compteAddresse);
    }

    /**
     * Shows the activer button and the red style only while compteOK() is false. The message
     * depends on nbAvantBlocage: 3 displays the count 2, and 0 or less shows the blocked text.
     */
    private void affichageAlerteCompte() {
        boolean ok = config.compteOK();
        FxUtils.setVisibility(activer, !ok);
        // The style class is always removed before it may be added again, so repeated calls never
        // stack "texteRouge" twice.
        monCompte.getStyleClass().remove("texteRouge");
        if (ok) {
            isActive.setText("");
        } else {
            monCompte.getStyleClass().add("texteRouge");
            if (config.nbAvantBlocage > 0) {
                isActive.setText(TransientConfig.translate("nbAvantBlocage", config.nbAvantBlocage - 1));
            } else {
                isActive.setText(TransientConfig.translate("nonActiveBloque"));
            }
        }
        Main.menu.changeAlertes();
    }

    /**
     * Writes the account fields to config and sends them through CloudManager.sendCompte, but only
     * when a field differs from config or forceEndMail is set; with no change and no flag it does
     * nothing.
     */
    private void saveCompte() {
        if (forceEndMail || !config.compteNom.equals(compteNom.getText()) || !config.comptePrenom.equals(comptePrenom.getText())
                || !config.compteMail.equals(compteMail.getText()) || !config.compteAddresse.equals(compteAddresse.getText())
                || (config.compteOptin != compteOptin.isSelected())) {
            config.compteNom = compteNom.getText();
            config.comptePrenom = comptePrenom.getText();
            config.compteMail = compteMail.getText();
            config.compteAddresse = compteAddresse.getText();
            config.compteOptin = compteOptin.isSelected();
            forceEndMail = false;
            // A valid account keeps its existing compteSerie, or takes numero_serie when it was 0.
            // An invalid account resets compteSerie to 0.
            if (config.compteOK()) {
                if (config.compteSerie == 0) config.compteSerie = config.numero_serie;
            } else {
                config.compteSerie = 0;
            }
            // The upload runs on its own thread and is skipped when Version.isSAV() is true.
            if (!Version.isSAV()) new Thread(CloudManager::sendCompte).start();
        }
    }

    /**
     * Saves the account first, then stops with a popup at the first failed check: a valid e-mail,
     * then non-empty name, first name and address, then a connected device. A primary click sends
     * the code by mail, and a secondary (right) click goes straight to entering a code already
     * received.
     */
    @FXML
    private void activer(MouseEvent event) {
        saveCompte();
        if (!Utils.isValidEmail(compteMail.getText())) {
            Utils.popupAlert(TransientConfig.translate("renseignerEmail"));
            return;
        }
        if (config.compteNom.isEmpty() || config.comptePrenom.isEmpty() || config.compteAddresse.isEmpty()) {
            Utils.popupAlert(TransientConfig.translate("renseignerCompte"));
            return;
        }
        if (!UsbBiostim.isConnexionBioStim()) {
            Utils.popupAlert(TransientConfig.translate("nonConnecte"));
            return;
        }
        if (event.getButton() != MouseButton.SECONDARY) {
            sendActivationMail();
        } else {
            readActivationCode();
        }
    }

    /**
     * The code from calcComptePass is mailed in bold from a background thread. Only a send result
     * of 0 opens the code prompt, and that prompt is posted back to the JavaFX thread with
     * runLater.
     */
    public void sendActivationMail() {
        String titre = TransientConfig.translate("mailActivation");
        int pass = Main.getConfig().calcComptePass();
        String body = String.format("%s : <b>%s</b>", titre, pass);
        new Thread(() -> {
            int res = DebugView.sendMail(titre, body, "noreply@vendor.example", Main.getConfig().compteMail, null);
            DebugView.alertEnvoieMail(res);
            if (res == 0) Platform.runLater(this::readActivationCode);
        }).start();
    }

    /**
     * Asks for the code and stores it in comptePass, then checks it with compteOK. Success binds
     * compteSerie to numero_serie, refreshes the display, sets nbAvantBlocage to 50 and reports to
     * the cloud on a thread, then returns. A wrong code, an unparsable entry or a cancel each log
     * an event and fall through to compteSerie = 0.
     */
    private void readActivationCode() {
        Optional<String> res = Utils.popupReadInt("codeActivation", "");
        if (res.isPresent()) {
            try {
                // parseInt throws on text that is not an integer; the catch below logs the raw
                // entry instead of the parsed value.
                config.comptePass = Integer.parseInt(res.get());
                if (config.compteOK()) {
                    config.compteSerie = config.numero_serie;
                    affichageAlerteCompte();
                    config.nbAvantBlocage = 50;
                    new Thread(() -> {
                        CloudManager.sendCompte();
                        CloudManager.sendJdd("Activation OK : %s", config.compteMail);
                    }).start();
                    return;
                }
                CloudManager.sendJdd("Erreur code activation %s %s %s", config.compteSerie, config.comptePass, config.compteMail);
            } catch (Exception ignored) {
                CloudManager.sendJdd("Exception activation %s %s %s", config.compteSerie, res.get(), config.compteMail);
            }
            Utils.makeToast(TransientConfig.translate("erreurActivation"));
        } else {
            CloudManager.sendJdd("Abandon activation %s %s", config.compteSerie, config.compteMail);
        }
        config.compteSerie = 0;
    }


    @FXML
    private void oneTimeBackup() {
        staticOneTimeBackup();
    }

    /**
     * Static so the startup check in verifOneTimeBackupAndAptitude can reuse it. A cancelled
     * chooser gives null and nothing happens. A failed createBackup shows no message.
     */
    private static void staticOneTimeBackup() {
        String dir = Utils.chooseDir(TransientConfig.translate("repOneTimeBackup"));
        Utils.debugInfo("one time backup dans %s", dir);
        if (dir != null) {
            boolean ok = Main.getConfig().createBackup(dir, false);
            if (ok) {
                Utils.popupAlert(TransientConfig.translate("backupOK"));
                // Only a successful backup resets lastSauvegarde, which restarts the interval
                // tested in verifOneTimeBackupAndAptitude.
                Main.getConfig().setLastSauvegarde();
            }
        }
    }

    /**
     * Runs its block only when the stored num_version_soft differs from the constant used here.
     * Because the block saves that constant, the notice, colour check and resets happen once per
     * change of that number.
     */
    public static void verifNewVersion() {
        if (Main.getConfig().num_version_soft != 20250210) {
            AlertQueue.addAlerte(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                FxUtils.setCssPopup(alert.getDialogPane());
                alert.setHeaderText(TransientConfig.translate("newVersion", "2025.2j"));
                Hyperlink hyperlink = new Hyperlink();
                hyperlink.setVisible(true);
                hyperlink.setManaged(true);
                hyperlink.setOnAction(event -> {
                    Main.main.getHostServices().showDocument(Version.getUrlDocVersion());
                });
                hyperlink.setText(TransientConfig.translate("nouveautesEnDetail"));
                alert.getDialogPane().setContent(hyperlink);
                return alert;
            });
            // Configs whose stored number is below 12500 and still hold exactly the pair
            // "#0000FFFF" / "#FF0000FF" get the two channel colours swapped; any other colour pair
            // is kept.
            if (Main.getConfig().num_version_soft < 12500 && Main.getConfig().couleurVoie1.equals("#0000FFFF") && Main.getConfig().couleurVoie2.equals("#FF0000FF")) {
                Main.getConfig().couleurVoie1 = "#FF0000FF";
                Main.getConfig().couleurVoie2 = "#0000FFFF";
            }
            CloudManager.sendJdd("MAJ : %d -> %d", Main.getConfig().num_version_soft, 20250210);
            // Stores the new number, resets the cloud state, sets the next aptitude prompt with
            // 30, saves, and then resets the programme images.
            Main.getConfig().num_version_soft = 20250210;
            Main.getConfig().setEtatCloud(0);
            Main.getConfig().setNextAptitude(30);
            Main.getConfig().saveConfig();
            Programme.resetPng();
        }
    }

    /**
     * Startup check that shows at most one prompt. A due backup is offered first, and if it was
     * due, the aptitude questionnaire is not asked in the same call. Zero values for
     * lastSauvegarde and askAptitude are first set to defaults, so a new config starts its timers
     * now instead of being due at once.
     */
    public static void verifOneTimeBackupAndAptitude() {
        Config config = Main.getConfig();
        if (config.lastSauvegarde == 0) config.setLastSauvegarde();
        if (config.askAptitude == 0) config.setNextAptitude(30);
        boolean save = false;
        long date = System.currentTimeMillis() / 1000L;
        // Times are in epoch seconds and freqSauvegarde is counted in days. For example, with
        // freqSauvegarde 7 the backup becomes due 7 × 86400 = 604800 seconds after lastSauvegarde.
        // A frequency of 0, or no patients, disables the offer.
        if (config.freqSauvegarde != 0 && config.hasPatient() && date > config.lastSauvegarde + config.freqSauvegarde * 3600L * 24L) {
            save = true;
            // lastSauvegarde / 86400 gives the epoch day, which the prompt formats as a long
            // localised date.
            if (Utils.popupDialog(TransientConfig.translate("propositionBackup",
                    LocalDate.ofEpochDay(config.lastSauvegarde / 86400L)
                            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))), false)) {
                // The backup, with its directory chooser, is queued onto the JavaFX thread through
                // runLater.
                Platform.runLater(configurationMainViewController::staticOneTimeBackup);
            }
        }
        // askAptitude of -1 turns this prompt off for good; any other value is a time in epoch
        // seconds after which the prompt is due.
        if (!save && config.askAptitude != -1 && date > config.askAptitude) {

            try {
                // substring(1) drops the first character of the language suffix, so "_fr" becomes
                // "fr".
                String url = String.format("https://www.vendor.example/app/aptitude.php?lang=%s", TransientConfig.langueSuffixe.substring(1));
                String res = Utils.getHttp(url);
                JSONObject jsonVersion = new JSONObject(res);
                // The JSON "url" value is a format string, filled in with the serial number and
                // the account e-mail in that order.
                String aptitude = String.format(jsonVersion.getString("url"), config.numero_serie, config.compteMail);
                try {
                    Future<Boolean> future = AlertQueue.showAlertAndWait(() -> {
                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                        FxUtils.setCssPopup(alert.getDialogPane());
                        alert.setTitle(null);
                        alert.setHeaderText(TransientConfig.translate("remplirQuestionnaireAptitude"));
                        // AlertQueue ne rend vrai que pour ButtonType.OK : c'est lui qui porte le texte « oui »
                        ButtonType OK = ButtonType.OK;
                        ButtonType plusTard = new ButtonType(TransientConfig.translate("plusTard"));
                        alert.getButtonTypes().clear();
                        alert.getButtonTypes().addAll(OK, plusTard);
                        ((Button) alert.getDialogPane().lookupButton(OK)).setText(TransientConfig.translate("oui"));
                        return alert;
                    });
                    // future.get() blocks until the dialog is answered. Yes opens the browser and
                    // passes -1 so that the guard above stops asking. Any other answer passes 15
                    // to setNextAptitude to ask again later.
                    if (future.get()) {
                        Desktop desktop = Desktop.getDesktop();
                        desktop.browse(new URI(aptitude));
                        config.setNextAptitude(-1);
                    } else {
                        config.setNextAptitude(15);
                    }
                } catch (Exception e) {
                    Utils.debugLine(e.toString());
                }
            } catch (Exception e) {
                Utils.debugLine(e.toString());
            }
        }
    }

    /**
     * Saves the current settings first, then asks for confirmation and restores from the file
     * named in fichierDeRecup on a separate thread.
     */
    @FXML
    private void actionrecup() {
        try {
            save();
            new Thread(() -> {
                if (Utils.popupDialog(TransientConfig.translate("Toutes_les_donnees_seront_effacees"))) {
                    config.restoreBackup(fichierDeRecup.getText());
                }
            }).start();
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an AnimationStyle from the fields. Paths go through Computer.tryRelative before
     * storage, and changeAnimation turns them back with makeAbsolute. Combo index 0 creates a new
     * named animation; any other index replaces custom animation index - 1 and keeps its name.
     */
    @FXML
    private void creation_animation() {
        String background = Computer.tryRelative(this.background.getText());
        int typeRuban = ruban.getSelectionModel().getSelectedIndex();

        String curseur1 = Computer.tryRelative(this.curseur1.getText());
        String curseur2 = Computer.tryRelative(this.curseur2.getText());
        ArrayList<String> objets = new ArrayList<>();
        // Only object fields longer than one character are kept, so an empty or one-letter field
        // is skipped. If only objet1 and objet3 are filled, objets holds two entries and later
        // fields shift down when shown again.
        if (objet1.getText().length() > 1) {
            objets.add(Computer.tryRelative(objet1.getText()));
        }
        if (objet2.getText().length() > 1) {
            objets.add(Computer.tryRelative(objet2.getText()));
        }
        if (objet3.getText().length() > 1) {
            objets.add(Computer.tryRelative(objet3.getText()));
        }
        if (objet4.getText().length() > 1) {
            objets.add(Computer.tryRelative(objet4.getText()));
        }
        if (objet5.getText().length() > 1) {
            objets.add(Computer.tryRelative(objet5.getText()));
        }

        // An empty or cancelled name creates nothing. A new animation is appended to both config
        // and the combo and then selected, which fires changeAnimation and refills the form from
        // the saved values.
        if (nom_animation.getSelectionModel().getSelectedIndex() == 0) {
            Optional<String> readName = Utils.popupReadVal("donner_nom_animation", "");
            if (readName.isPresent()) {
                String name = readName.get();
                if (!name.isEmpty()) {
                    AnimationStyle animationStyle = new AnimationStyle(name, background, typeRuban, curseur1, curseur2, objets);
                    config.customAnimationList.add(animationStyle);
                    config.saveConfig();
                    nom_animation.getItems().add(name);
                    nom_animation.getSelectionModel().selectLast();
                    Utils.popupAlert(TransientConfig.translate("animation_ajoutee") + name);
                }
            }
        } else {
            int pos = nom_animation.getSelectionModel().getSelectedIndex() - 1;
            String name = config.customAnimationList.get(pos).getTranslatedName();
            AnimationStyle animationStyle = new AnimationStyle(name, background, typeRuban, curseur1, curseur2, objets);
            config.customAnimationList.set(pos, animationStyle);
            config.saveConfig();
            Utils.popupAlert(TransientConfig.translate("animation_mise_a_jour") + name);
        }
    }

    /**
     * Index 0 is the "new" entry and cannot be deleted. Selecting it first makes the listener run
     * changeAnimation with 0 before the list shrinks, so it never reads the removed entry. Combo
     * item anim + 1 is then removed to match config entry anim.
     */
    @FXML
    private void suppression_animation() {
        int anim = nom_animation.getSelectionModel().getSelectedIndex() - 1;
        if (anim >= 0) {
            nom_animation.getSelectionModel().selectFirst();
            config.customAnimationList.remove(anim);
            nom_animation.getItems().remove(anim + 1);
            config.saveConfig();
        }
    }

    /**
     * Index 0 only switches the buttons to creation mode and leaves the fields as they are. Index
     * k fills the form from customAnimationList.get(k - 1) and offers update and delete.
     */
    private void changeAnimation() {
        int pos = nom_animation.getSelectionModel().getSelectedIndex();
        if (pos == 0) {
            creerAnimation.setText(TransientConfig.translate("creation"));
            supprAnimation.setVisible(false);
        } else {
            creerAnimation.setText(TransientConfig.translate("update"));
            supprAnimation.setVisible(true);
            AnimationStyle animationStyle = config.customAnimationList.get(pos - 1);
            background.setText(Computer.makeAbsolute(animationStyle.background));
            ruban.getSelectionModel().select(animationStyle.typeRuban);

            curseur1.setText(Computer.makeAbsolute(animationStyle.curseur1));
            curseur2.setText(Computer.makeAbsolute(animationStyle.curseur2));
            ArrayList<String> objets = animationStyle.objets;
            // Each of the five fields takes the matching entry when the list is long enough and is
            // cleared otherwise, so a shorter animation never leaves stale paths.
            if (objets.size() >= 1) {
                objet1.setText(Computer.makeAbsolute(objets.get(0)));
            } else {
                objet1.setText("");
            }
            if (objets.size() >= 2) {
                objet2.setText(Computer.makeAbsolute(objets.get(1)));
            } else {
                objet2.setText("");
            }
            if (objets.size() >= 3) {
                objet3.setText(Computer.makeAbsolute(objets.get(2)));
            } else {
                objet3.setText("");
            }
            if (objets.size() >= 4) {
                objet4.setText(Computer.makeAbsolute(objets.get(3)));
            } else {
                objet4.setText("");
            }
            if (objets.size() >= 5) {
                objet5.setText(Computer.makeAbsolute(objets.get(4)));
            } else {
                objet5.setText("");
            }
        }
    }

    /**
     * Copies the chosen file into the form folder of the current language, keeping its file name.
     * Files.copy without options fails when the destination already exists. Any failure prints the
     * trace and leaves the text field filled; only a successful copy clears it.
     */
    @FXML
    private void addForm() {
        try {
            Path source = Paths.get(newForm.getText());
            Path dest = Paths.get(Computer.absolutePath + "appData/bilan" + TransientConfig.langueSuffixe + "/" + source.getFileName().toString());
            Files.copy(source, dest);
            newForm.setText("");
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener keeps modifForm equal to the selected form name so modifierFormulaire can open
     * it from the same language folder.
     */
    private void initForm() {
        listForm.setItems(Computer.getListFormulaires());
        listForm.setPromptText(TransientConfig.translate("select_formulaire"));
        listForm.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> modifForm = newValue);
    }

    @FXML
    private void modifierFormulaire() {
        try {
            Pdf.ouvreFichier(new File(Computer.absolutePath + "appData/bilan" + TransientConfig.langueSuffixe + "/" + modifForm));
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The concat and combine counters both stay within 2 to 10. Each click changes config at once,
     * and the label repeats the new value.
     */
    @FXML
    private void clicPlusConcatLines() {
        if (config.nbConcatLines < 10) {
            config.nbConcatLines++;
            nbConcatLines.setText(Integer.toString(config.nbConcatLines));
        }
    }

    @FXML
    private void clicMoinsConcatLines() {
        if (config.nbConcatLines > 2) {
            config.nbConcatLines--;
            nbConcatLines.setText(Integer.toString(config.nbConcatLines));
        }
    }

    @FXML
    private void clicPlusCombineLines() {
        if (config.nbCombineLines < 10) {
            config.nbCombineLines++;
            nbCombineLines.setText(Integer.toString(config.nbCombineLines));
        }
    }

    @FXML
    private void clicMoinsCombineLines() {
        if (config.nbCombineLines > 2) {
            config.nbCombineLines--;
            nbCombineLines.setText(Integer.toString(config.nbCombineLines));
        }
    }

    /**
     * epaisseurVoie stays within 5 to 15, shown as a bare number.
     */
    @FXML
    private void clicPlusEpaisseurVoie() {
        if (config.epaisseurVoie < 15) {
            config.epaisseurVoie++;
            epaisseurVoie.setText(Integer.toString(config.epaisseurVoie));
        }
    }

    @FXML
    private void clicMoinsEpaisseurVoie() {
        if (config.epaisseurVoie > 5) {
            config.epaisseurVoie--;
            epaisseurVoie.setText(Integer.toString(config.epaisseurVoie));
        }
    }

    /**
     * epaisseurProfil stays within 5 to 30, shown with a percent sign.
     */
    @FXML
    private void clicPlusEpaisseurProfil() {
        if (config.epaisseurProfil < 30) {
            config.epaisseurProfil++;
            epaisseurProfil.setText(config.epaisseurProfil + "%");
        }
    }

    @FXML
    private void clicMoinsEpaisseurProfil() {
        if (config.epaisseurProfil > 5) {
            config.epaisseurProfil--;
            epaisseurProfil.setText(config.epaisseurProfil + "%");
        }
    }

    /**
     * lissage stays within 0 to 20, shown out of 20.
     */
    @FXML
    private void clicPlusLissage() {
        if (config.lissage < 20) {
            config.lissage++;
            lissage.setText(config.lissage + "/20");
        }
    }

    @FXML
    private void clicMoinsLissage() {
        if (config.lissage > 0) {
            config.lissage--;
            lissage.setText(config.lissage + "/20");
        }
    }

    /**
     * Scroll speed stays within 1 to 20. Changes go through setAjouteVitesseDefilement with +1 or
     * -1 rather than by setting the field directly.
     */
    @FXML
    private void clicPlusVitesse() {
        if (config.getVitesseDefilement() < 20) {
            config.setAjouteVitesseDefilement(1);
            vitesse.setText(config.getVitesseDefilement() + "/20");
        }
    }

    @FXML
    private void clicMoinsVitesse() {
        if (config.getVitesseDefilement() > 1) {
            config.setAjouteVitesseDefilement(-1);
            vitesse.setText(config.getVitesseDefilement() + "/20");
        }
    }

    /**
     * Opens the "doc" path under Computer.absolutePath with Pdf.ouvreFichier, and only logs when
     * that fails.
     */
    public void getNotice() {
        try {
            Pdf.ouvreFichier(new File(Computer.absolutePath + "doc"));
        } catch (Exception e) {
            Utils.debugLine("%s", e.toString());
        }
    }

    public void getNouveautes() {
        Main.main.getHostServices().showDocument(Version.getUrlDocVersion());
    }

    /**
     * The link to open is the userData string of the button that fired the event. A missing or
     * invalid value throws, and the exception is logged.
     */
    public void openLink(ActionEvent actionEvent) {
        try {
            String link = (String) ((Button) actionEvent.getSource()).getUserData();
            Desktop.getDesktop().browse(new URI(link));
        } catch (Exception e) {
            Utils.debugLine("%s", e.toString());
        }
    }

    /**
     * Checks the contact address before anything is sent, then passes the contact controls and the
     * Autotest state to DebugView.sendDebugMail.
     */
    public void sendMail() {
        String mail = email.getText();
        if (!Utils.isValidEmail(mail)) {
            Utils.popupAlert(TransientConfig.translate("renseignerEmail"));
            return;
        }
        DebugView.sendDebugMail(contactMotif, mail, nom, adresse, contactInput, Autotest.getState());
    }

    /**
     * The three style handlers each store their number and call Main.setCSS so the new style
     * applies at once; setMain maps the stored number back to a button.
     */
    public void style1() {
        Main.getConfig().style = 1;
        Main.setCSS();
    }

    public void style2() {
        Main.getConfig().style = 2;
        Main.setCSS();
    }

    public void style3() {
        Main.getConfig().style = 3;
        Main.setCSS();
    }

    /**
     * tailleChar stays within 1 to 6 and is changed by +1 or -1 through setAJouteTailleChar.
     */
    @FXML
    private void clicPlusTaille() {
        if (config.tailleChar < 6) {
            config.setAJouteTailleChar(1);
            tailleChar.setText(config.tailleChar + "/6");
        }
    }

    @FXML
    private void clicMoinsTaille() {
        if (config.tailleChar > 1) {
            config.setAJouteTailleChar(-1);
            tailleChar.setText(config.tailleChar + "/6");
        }
    }

    /**
     * Each test handler plays the path currently typed in its field, so a sound can be tried
     * before save stores it.
     */
    @FXML
    private void testSonFinProg() {
        Computer.playSong(sonFinDeProgram.getText());
    }

    @FXML
    private void testSonPageBFB() {
        Computer.playSong(sonPageBFB.getText());
    }

    @FXML
    private void testSonDebutContraction() {
        Computer.playSong(sonDebutContraction.getText());
    }

    @FXML
    private void testSonFinContraction() {
        Computer.playSong(sonFinContraction.getText());
    }

    @FXML
    private void testSonPageStim() {
        Computer.playSong(sonPageStim.getText());
    }

    @FXML
    private void testSonDebutStim() {
        Computer.playSong(sonDebutStim.getText());
    }
}

package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.BioPod;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.utils.AlertQueue;
import com.zalmetix.biostim.utils.CloudManager;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.utilsfx.FxUtils;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextFlow;

import org.json.JSONObject;

import static com.zalmetix.biostim.utils.Biostim.nomOfVoie;
import static com.zalmetix.biostim.utils.Computer.tryRelative;
import static com.zalmetix.biostim.utils.TransientConfig.langueSuffixe;
import static com.zalmetix.biostim.utils.TransientConfig.translate;
import static com.zalmetix.biostim.utils.Utils.debugInfo;
import static com.zalmetix.biostim.utils.Utils.debugLine;
import static com.zalmetix.biostim.utilsfx.FxUtils.setVisibility;
import static com.zalmetix.biostim.zdata.AnimationStyle.staticAnimationList;

public class ConfigurationMainViewCtrl extends Controller {
  @FXML
  TabPane tabPane;
  @FXML// regroupe toutes les options concernant la configuration proprement dite
  private VBox configVBox;
  @FXML// regroupe toutes les options concernant l'animation-patient
  private VBox animationVBox;
  @FXML// regroupe toutes les options concernant les divers comme les contacts....
  private VBox diversVBox;
  @FXML
  private Tab tabSauvegarde;// tab de la sauvegarde
  @FXML
  private Tab tabSauvegardeSpacer;
  @FXML
  private Tab tabMonCompte;// tab du compte (ecran d'activation...)
  @FXML
  private Tab tabMonCompteSpacer;
  @FXML
  private TextFlow pubHtml;
  @FXML
  private Button formations;//boutton voir formations (plus bas)
  @FXML
  private Label monCompte;//nom du joueur
  @FXML
  private Button activer;//boutton activer le logiciel
  @FXML
  private Label isActive;//label indiquant le nombre d'essais pour activer le logiciel
  @FXML
  private TextField compteNom;//nom
  @FXML
  private TextField comptePrenom;//prenom
  @FXML
  private TextField compteMail;//mail
  @FXML
  private TextField compteAddresse;//adresse
  @FXML
  private CheckBox compteOptin;
  @FXML
  private TextField repSauvegarde;//repertoire de la sauvegarde automatique
  @FXML
  private TextField repPatients;//repertoire des patients
  @FXML
  private TextField fichierDeRecup;//fichier de recup de sauvegarde
  @FXML
  private HBox choixVoieAnorectale;//Ligne proposant le choix de l'anorectal
  @FXML
  private ComboBox<String> listDeroulanteVoieAnorectale;//choix de l'anorectal
  @FXML
  private CheckBox voiesSeparees;//separation des voies de stim et de pressions ?
  @FXML
  private Label dureeDefautBfb;//duree des nouveaux titrages
  @FXML
  private Label dureeDefautStim;//duree des nouvelles stims
  @FXML
  private Label nbCombineLines;//nombre de lignes de patients repetees dans la page d'accueil
  @FXML
  private Label nbConcatLines;//nombre de lignes de patients concatene en deux lignes
  @FXML
  private CheckBox pauseEtapesBilan;//apres chaque exercice du bilan, y a t il une pause avec recap, ou passage direct a l'exercice suivant
  @FXML
  private ComboBox<String> typePageTarage;//selection de la page de tarage...
  @FXML
  private CheckBox autoTarage;//tarage automatique
  @FXML
  private CheckBox autoStart;//logiciel en autodem
  @FXML
  private CheckBox baseZeroPatient;//tarer les voies a zero au debut de chaque patient
  @FXML
  private CheckBox reposAvantTravail;//ajoute un repos au debut de chaque exercice
  @FXML
  private CheckBox decomptePageStim;//decompte de 3 secondes avant chaque page stimulation
  @FXML
  private CheckBox decomptePageBFB;//decompte de 3 secondes avant chaque page bfb
  @FXML
  private CheckBox stimBFB;//utilisation de la stimulation
  @FXML
  private ComboBox<String> choixCurseur;//quand affiche la ligne de curseur sous les courbes (au dessus de l'axe des x)
  @FXML
  private ComboBox<String> traitParSeconde;//defillement classique ou defilement par sec de la droite vers la gauche
  @FXML
  private CheckBox noParallax;//animation sur les pages bfb
  @FXML
  private ComboBox<String> eventClicDroit;//clic droit = ajouter objet OU ajouter événément
  @FXML
  private ComboBox<String> listDeroulanteTypeScore;//affichage de scores
  @FXML
  private ComboBox<String> listDeroulanteActionBalance;//action quand ouvre une page d'exercices de la balance
  @FXML
  private ComboBox<String> listDeroulanteBilanDefaut;//choix du programme a executer pour le bilan
  private final ArrayList<Integer> listNumProgBilan = new ArrayList<>();//numeros des programmes proposes pour le bilan
  @FXML
  private HBox boxChoixBilan;//ligne de choix du programme par defaut du bilan
  @FXML
  private Tab tabAnimationPerso;// tab des animations perso
  @FXML
  private Tab tabAnimationPersoSpacer;
  @FXML
  private VBox boxPatient;//gestion de autopatients et multikine
  @FXML
  private GridPane selectionAnimation;//selection des animations "standard", c'est à dire celles fournies avec le logiciel
  //tab tabAnimationPerso:
  @FXML
  private ComboBox<String> nom_animation;//nom de l'animation perso
  @FXML
  private TextField background;//fond
  @FXML
  private ComboBox<String> ruban;//type de ruban
  @FXML
  private TextField curseur1;//icône pour la voie 1
  @FXML
  private TextField curseur2;//idem voie 2
  @FXML
  private TextField objet1;//objet pour "ajout objet sur graphique"
  @FXML
  private TextField objet2;
  @FXML
  private TextField objet3;
  @FXML
  private TextField objet4;
  @FXML
  private TextField objet5;
  @FXML
  private Button creerAnimation;//ce bouton indique creation ou update, suivant la situation
  @FXML
  private Button supprAnimation;//Figure ssi l'animation est modifiable, c'est à dire ssi elle est "animation perso"
  //tab tabDivers:
  @FXML
  private CheckBox activSonFinDeProgram;//activation des sons de programme...
  @FXML
  private TextField sonFinDeProgram;//fichier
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
  private Label vitesse;//vitesse de defilement de la page du patient
  @FXML
  private Label epaisseurVoie;//epaisseur du trait de la voie dans la page du patient
  @FXML
  private ColorPicker couleurVoie1;//couleur d'une des voies dans la page du patient
  @FXML
  private ColorPicker couleurVoie2;
  @FXML
  private ComboBox<String> freqBackup;//frequence de backup
  @FXML
  private ComboBox<String> listeLangue;//choix de la langue
  @FXML
  private ComboBox<String> listeUnite;//choix de l'unité de pressions
  @FXML
  private ComboBox<String> listeTriPatients;//tri des patients, par nom de famille ou bien prenom-nom de famille
  @FXML
  private CheckBox multiKine;//gestion de plusieurs kinés
  @FXML
  private CheckBox forcePatient;//force a choisir un patient si l'on lance un programme
  @FXML
  private CheckBox triSeances;//trie les seances
  @FXML
  private CheckBox graphBilan;//affiche le graphique des bilans
  @FXML
  private TextField newForm;
  @FXML
  private ComboBox<String> listForm;
  @FXML
  private CheckBox noPraticienInForm;
  @FXML
  private TextField logoPerso;
  @FXML
  private Label tailleChar;//taille des caracteres
  @FXML
  private Label lissage;//lissage graphique de la courbe...
  @FXML
  private Label epaisseurProfil;
  @FXML
  private ToggleButton style1;//gestion des trois styles de boutons principaux proposés
  @FXML
  private ToggleButton style2;
  @FXML
  private ToggleButton style3;
  @FXML//onglet contact
  private ComboBox<String> contactMotif;//motif du mail
  @FXML
  private TextField email;//mail dú correspondant
  @FXML
  private TextField nom;
  @FXML
  private TextField adresse;
  @FXML
  private TextArea contactInput;//texte de la demande
  private Config config;//reference à la configuration

  @Override
  public void setMain() {
    config = Main.getConfig();
    // Remplissage du compte utilisateur
    initCompte();
    // Motifs du mail
    contactMotif.getItems().setAll(
            translate("idee_amelioration"),//0
            translate("probleme"),//1
            translate("autre")//2
    );
    // Without pressure channels, stim BFB is both hidden and turned off, so save() then stores the
    // checkbox value, which stays false.
    if (Main.getConfig().nbVoiesPression() == 0) {//si aucune entree analogique
      configVBox.getChildren().remove(stimBFB);//on cache stim BFB
      config.setStimBFB(false);
    }
    if(!config.isActivated) {//logiciel non active
      autoTarage.setDisable(true);
      multiKine.setDisable(true);
      eventClicDroit.setDisable(true);
    }

    if(config.option10()){//pas de voies separees
      animationVBox.getChildren().remove(voiesSeparees);
    }

    if (config.nbVoiesPression() == 0)//pas de capteur anorectal
      configVBox.getChildren().remove(choixVoieAnorectale);

    if (!config.optionPatients()) {//enleve les choix relatifs aux patients
      configVBox.getChildren().remove(boxChoixBilan);
      diversVBox.getChildren().remove(boxPatient);
      tabPane.getTabs().remove(tabSauvegarde);
      tabPane.getTabs().remove(tabSauvegardeSpacer);
    }

    if (!config.optionAnimationPerso()) {//pas d'option animation
      tabPane.getTabs().remove(tabAnimationPerso);
      tabPane.getTabs().remove(tabAnimationPersoSpacer);
    }

    //gestion de l'onglet du compte selon le distributeur
    // Affichage de "formations" en francais
    if(Main.getConfig().distributeur.equals("menfis")){
      tabPane.getTabs().remove(tabMonCompte);
      tabPane.getTabs().remove(tabMonCompteSpacer);
    }else{
      // The HTML is loaded on a separate thread so the view does not wait for the network.
      new Thread(()->CloudManager.getPubHtml(pubHtml)).start();
      if(langueSuffixe.equals("_fr")) {
        setVisibility(formations,true);
      }
    }

    // Types de curseurs
    choixCurseur.getItems().setAll(
            translate("jamais"),
            translate("triangle"),
            translate("sauf_anorectal"),
            translate("toujours")
    );
    choixCurseur.getSelectionModel().select(config.choixCurseur);

    // Event ou objet
    eventClicDroit.getItems().setAll(
            translate("addEvent"),
            translate("addObject")
    );
    // Index 0 means "add event", stored as true. save() applies the same mapping in reverse.
    eventClicDroit.getSelectionModel().select(config.eventClicDroit ? 0 : 1);

    // Score affiché
    listDeroulanteTypeScore.getItems().setAll(
            translate("aucun"),
            translate("pourcentage"),
            translate("points")
    );
    listDeroulanteTypeScore.getSelectionModel().select(config.typeScore);

    // Action quand on ouvre une page d'exo jeu balance
    listDeroulanteActionBalance.getItems().setAll(
            translate("neRienAfficher"),
            translate("afficherBalanceNeutre"),
            translate("afficherBalanceExercice"),
            translate("afficherLabyrinthe"),
            translate("utiliserGoniometre")
    );
    listDeroulanteActionBalance.getSelectionModel().select(config.actionBalanceBFB);

    // Liste des programmes pour le bilan
    for (Programme prog : Programme.getAllProgrammes()) {
      // Only programmes that contain BFB or are of type 4 are offered for the bilan.
      // listNumProgBilan stays aligned with the combo items by index, so save() can map the
      // selection back to a programme id.
      if (prog.containBFB() || prog.getType() == 4) {
        listDeroulanteBilanDefaut.getItems().add(prog.getNom());
        listNumProgBilan.add(prog.getId());
        // The configured programme is selected only if it is in the filtered list. Otherwise
        // nothing is selected and save() keeps the old progBilan.
        if (prog.getId() == Main.getConfig().progBilan) {
          listDeroulanteBilanDefaut.getSelectionModel().select(listDeroulanteBilanDefaut.getItems().size() - 1);
        }
      }
    }

    // page de tarage
    typePageTarage.getItems().setAll(
            translate("jamais"),
            translate("pasTarageValide"),
            translate("toujours")
    );
    typePageTarage.getSelectionModel().select(config.typePageTarage);

    // Fréquence de backup
    freqBackup.getItems().setAll(
            translate("jamais"),
            translate("1semaine"),
            translate("2semaines"),
            translate("1mois")
    );
    // If freqSauvegarde is not one of Config.freqsBackup, indexOf returns -1 and no entry is
    // selected.
    freqBackup.getSelectionModel().select(Config.freqsBackup.indexOf(Main.getConfig().freqSauvegarde));

    // Liste des langues
    listeLangue.getItems().add(translate("langueSysteme"));
    listeLangue.getItems().addAll(TransientConfig.getListeLangue());
    // Index 0 is the "system language" entry, so each language index is shifted by one. An unknown
    // lang gives -1 + 1 = 0, which selects the system language.
    listeLangue.getSelectionModel().select(TransientConfig.getShortListeLangue().indexOf(config.lang) + 1);

    // Unité de pression
    listeUnite.getItems().setAll(
            translate("mbar"),
            translate("cmH2O"),
            translate("mmHg")
    );
    listeUnite.getSelectionModel().select(config.unite);

    // trie des patients
    listeTriPatients.getItems().setAll(
            translate("firstName"),
        translate("name")
    );
    listeTriPatients.getSelectionModel().select(config.triPatients);

    // valeurs sliders
    tailleChar.setText(config.tailleChar + "/6");
    vitesse.setText(config.getVitesseDefilement() + "/20");


    listDeroulanteVoieAnorectale.getItems().setAll(nomOfVoie(0), nomOfVoie(2));
    // Index 1, the second channel name, means anorectal pressure is true. This matches the test in
    // save().
    listDeroulanteVoieAnorectale.getSelectionModel().select(config.anorectalPression ? 1 : 0);

    dureeDefautBfb.setText(Utils.stringOfTime(config.dureeDefautBfb));
    dureeDefautStim.setText(Utils.stringOfTime(config.dureeDefautStim));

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
    // Index 0 is stored as traitParSeconde true. This combo is not filled here, so its items come
    // from the FXML.
    traitParSeconde.getSelectionModel().select(config.traitParSeconde ? 0 : 1);
    noParallax.setSelected(config.noParallax);

    couleurVoie1.setValue(Color.web(config.couleurVoie1));
    couleurVoie2.setValue(Color.web(config.couleurVoie2));

    ruban.getItems().setAll(
            translate("ruban_jaune"),//0
            translate("ruban_blanc"),//1
            translate("ruban_bleu"),//2
            translate("no_ruban")//3
    );
    ruban.getSelectionModel().selectFirst();

    repSauvegarde.setText(config.getSauvegarde_auto());
    multiKine.setSelected(config.multiKine);
    forcePatient.setSelected(config.forcePatient);
    triSeances.setSelected(config.triSeances);
    graphBilan.setSelected(config.afficheGraphiquePagePatient);
    noPraticienInForm.setSelected(config.noPraticienInForm);
    logoPerso.setText(config.logoPerso);
    repPatients.setText(config.getRepPatients());
    // The restore file field starts on the automatic backup directory.
    fichierDeRecup.setText(config.getSauvegarde_auto());

    //sons complementaires : activation et fichier a jouer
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
            translate("aucun"),//0
            translate("sonContinuModule"),//1
            translate("bipRapproches")//2
    );
    bfbSonore.getSelectionModel().select(config.getBfbSonore());

    // la liste des formulaires dans le menu déroulant
    initForm();

    //creation des checkbox pour la selection des animations standard
    for (int i = 0; i<staticAnimationList.size();++i){
      CheckBox cb = new CheckBox(staticAnimationList.get(i).getTranslatedName());
      cb.setSelected(config.selectedAnimationsNb.contains(i));
      // The checkboxes are laid out four per row. Animation 5 goes to column 1, row 1.
      selectionAnimation.add(cb, i % 4, i / 4);
    }

    //Initialisation de la liste des animations perso, selection de la premiere entree
    nom_animation.getItems().add(translate("nouvelle_animation"));
    for (AnimationStyle anim : config.customAnimationList) {
      nom_animation.getItems().add(anim.getTranslatedName());
    }
    nom_animation.getSelectionModel().selectFirst();
    // The listener is added after the first selection, so opening the view does not trigger
    // changeAnimation.
    nom_animation.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> changeAnimation());

    //Style boutons
    if(config.style ==  2) {
      style2.setSelected(true);
    }else if(config.style ==  3){
      style3.setSelected(true);
    }else{
      style1.setSelected(true);
    }
    
    // style des onglets d'espacement (un onglet sur deux)
    Platform.runLater(() -> {
      // Tabs alternate between real tabs and spacer tabs, so every odd header gets the flat spacer
      // style. This runs later so the tab headers exist before the lookup. Removing only one tab
      // of a pair would shift this parity.
      ObservableList<Node> tabs = FXCollections.observableArrayList(tabPane.lookupAll(".tab"));
      for (int index = 0; index < tabs.size(); index++) {
        Node tab = tabs.get(index);
        if (tab instanceof Region && index % 2 == 1) {
          ((Region) tab).setStyle("-fx-border-width: 0; -fx-padding: 4;");
        }
      }
    });
  }

  /**
   * Sauvegarde en quittant la vue
   */
  @Override
  public void exitAction() {
    // Leaving the view always saves. Errors in save() are only printed, so the view still closes.
    save();
  }

  /**
   * save configuration
   */
  private void save() {
    try {
      saveCompte();//sauvegarde du compte utilisateur

      config.setSauvegarde_auto(repSauvegarde.getText());
      config.setRepPatients(repPatients.getText());

      config.anorectalPression = listDeroulanteVoieAnorectale.getSelectionModel().getSelectedIndex() == 1;
      config.typeScore = listDeroulanteTypeScore.getSelectionModel().getSelectedIndex();
      config.actionBalanceBFB = listDeroulanteActionBalance.getSelectionModel().getSelectedIndex();
      config.eventClicDroit = eventClicDroit.getSelectionModel().getSelectedIndex() == 0;

      // An index of -1 means nothing is selected. The guard keeps the previous progBilan instead
      // of failing the list lookup.
      if (listDeroulanteBilanDefaut.getSelectionModel().getSelectedIndex() != -1)
        config.progBilan = listNumProgBilan.get(listDeroulanteBilanDefaut.getSelectionModel().getSelectedIndex());
      // The menu alerts are refreshed while saving.
      Main.menu.changeAlertes();//mise a jour des alertes du menu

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
      config.choixCurseur = choixCurseur.getSelectionModel().getSelectedIndex();

      config.traitParSeconde = traitParSeconde.getSelectionModel().getSelectedIndex() == 0;
      config.noParallax = noParallax.isSelected();
      // The colour is written as "#" plus eight uppercase hex digits, the same shape as the stored
      // values compared in verifNewVersion, so those equality checks only match strings written
      // this way.
      config.couleurVoie1 = String.format("#%08X", couleurVoie1.getValue().hashCode());
      config.couleurVoie2 = String.format("#%08X", couleurVoie2.getValue().hashCode());

      //gestion des sons complémentaires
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

      // The translated item text is passed here, not the short code used when loading the list.
      config.setLang(listeLangue.getSelectionModel().getSelectedItem());
      try {
        // When no frequency is selected, the index is -1 and get throws. It is swallowed so the
        // stored frequency stays unchanged.
        config.freqSauvegarde = Config.freqsBackup.get(freqBackup.getSelectionModel().getSelectedIndex());
      }catch(Exception ignored){}

      config.setUnite(listeUnite.getSelectionModel().getSelectedIndex());
      config.triPatients = listeTriPatients.getSelectionModel().getSelectedIndex();
      config.multiKine = multiKine.isSelected();
      config.forcePatient = forcePatient.isSelected();
      config.triSeances = triSeances.isSelected();
      config.afficheGraphiquePagePatient = graphBilan.isSelected();
      config.noPraticienInForm = noPraticienInForm.isSelected();
      config.logoPerso = logoPerso.getText();
      // Turning off the multi-kiné option also clears the chosen kiné, stored as -1.
      if(!config.multiKine) config.kine = -1;//desactivation du kine si inactif.

      config.selectedAnimationsNb.clear();
      // This relies on selectionAnimation holding only these checkboxes, in creation order. The
      // child index is taken as the animation number, and any other node would break the cast.
      for(int i=0;i<selectionAnimation.getChildren().size();++i){
        CheckBox cb = (CheckBox) selectionAnimation.getChildren().get(i);
        if(cb.isSelected()) config.selectedAnimationsNb.add(i);
      }
      // The selected list is rebuilt from the new numbers before the config is written.
      AnimationStyle.initSelectedStaticAnimationList();
      config.saveConfig();
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  //boutons chercher dossier, genre mon ordi mes documents etc...
  @FXML
  private void mouseCliqueOpenWindowFolder(MouseEvent event) {
    Utils.chooseDir(event);
  }

  /**
   * Choix du fichier de fond
   */
  @FXML
  private void chooseFile(MouseEvent event){
    Utils.chooseFile(event, background,false);
  }

  @FXML
  private void chooseFileInRep(MouseEvent event){
    Utils.chooseFile(event, background,true);
  }

//-------------------------------------------------------------
//fonctions liees au compte utilisateur
//-------------------------------------------------------------

  /**
   * remplissage du compte utilisateur
   */
  private void initCompte(){
    compteNom.setText(config.compteNom);
    comptePrenom.setText(config.comptePrenom);
    compteMail.setText(config.compteMail);
    compteAddresse.setText(config.compteAddresse);
    compteOptin.setSelected(config.compteOptin);
    affichageAlerteCompte();

    //si on change le mail
    compteMail.textProperty().addListener((observable, oldValue, newValue) -> {
        forceEndMail = true;
        config.compteNom = compteNom.getText();
        config.comptePrenom = comptePrenom.getText();
        config.compteMail = compteMail.getText();
        config.compteAddresse = compteAddresse.getText();
        config.compteOptin = compteOptin.isSelected();
        affichageAlerteCompte();

    });

    // Données pour l'email
    email.setText(config.compteMail);
    nom.setText(config.comptePrenom+" "+config.compteNom);
    adresse.setText(config.compteAddresse);
  }

  /**
   * Affichage de l'etat d'activation du compte
   */
  private void affichageAlerteCompte(){
    boolean ok = config.compteOK();
    setVisibility(activer,!ok);

    //ajout de couleur "et du texte pour clarifier"
    monCompte.getStyleClass().remove("texteRouge");
    if(ok){
      isActive.setText("");
    }else{
      monCompte.getStyleClass().add("texteRouge");
      if(config.nbAvantBlocage>0) {//on a encore des valid'
        // The count shown is one less than nbAvantBlocage. At 1 it shows 0, and at 0 or below the
        // blocked message appears instead.
        isActive.setText(translate("nbAvantBlocage", config.nbAvantBlocage - 1));
      }else{//on a plus de valid'
        isActive.setText(translate("nonActiveBloque"));
      }
    }
    Main.menu.changeAlertes();
  }
  boolean forceEndMail = false;
  private void saveCompte(){
    // forceEndMail is set by the mail listener. That listener copies the fields into config before
    // this method runs, so the field comparisons alone would find no change. The flag makes the
    // account still count as changed, so it is sent.
    if(forceEndMail || !config.compteNom.equals(compteNom.getText()) ||
      !config.comptePrenom.equals(comptePrenom.getText()) ||
      !config.compteMail.equals(compteMail.getText()) ||
      !config.compteAddresse.equals(compteAddresse.getText()) ||
            config.compteOptin != compteOptin.isSelected()
    ){
      config.compteNom = compteNom.getText();
      config.comptePrenom = comptePrenom.getText();
      config.compteMail = compteMail.getText();
      config.compteAddresse = compteAddresse.getText();
      config.compteOptin = compteOptin.isSelected();
      forceEndMail=false;
      // A serial is kept only while the account is valid. An invalid account resets it to 0, and a
      // valid one gets a serial only if it has none yet.
      if(config.compteOK()){
        if (config.compteSerie == 0) {
          config.compteSerie = config.getCompteSerie(); // numéro de série si nécessaire
        }
      }else{
        config.compteSerie = 0;
      }
      // The account is not sent from SAV builds. Elsewhere it is sent on a separate thread.
      if(!Version.isSAV())new Thread(CloudManager::sendCompte).start();// Envoi du compte sur un autre thread
    }
  }

  /**
   * Bouton activer
   */
  @FXML
  private void activer(MouseEvent event){
    saveCompte();
    if (Utils.isInvalidEmail(compteMail.getText())){
      Utils.popupAlert(translate("renseignerEmail"));
    }else if (config.compteNom.isEmpty()||config.comptePrenom.isEmpty()||config.compteAddresse.isEmpty()) {
      Utils.popupAlert(translate("renseignerCompte"));
    } else {
      // Activation needs a connected device. Without a USB Biostim, only a BioPod counts, and only
      // when it is available and connected and there are no stim channels.
      if (!UsbBiostim.isConnexionBioStim() && (Main.getConfig().nbVoiesStimDispo!=0 || !Main.getConfig().biopodDispo || !BioPod.isConnected())) {
        Utils.popupAlert(translate("nonConnecte"));
      }else {
        Main.getConfig().compteSerie = 0;//reset du numero de serie
        // Left click mails a code and then asks for it. Right click skips the mail and asks for a
        // code directly.
        if (event.getButton() != MouseButton.SECONDARY)
          sendActivationMail();
        else
          readActivationCode();
      }
    }
  }
  public void sendActivationMail() {
    String titre = translate("mailActivation");
    Main.getConfig().compteSerie = 0;
    int pass = Main.getConfig().calcComptePass();
    String body = String.format("%s : <b>%s</b>", titre, pass);
    new Thread(() -> {
      int res = DebugView.sendMail(titre, body, "noreply@vendor.example", Main.getConfig().compteMail, null);
      DebugView.alertEnvoieMail(res);
      // The code is read only when sending succeeds (res 0). It runs on the FX thread because the
      // mail is sent from a worker thread.
      if(0==res) Platform.runLater(this::readActivationCode);
    }).start();
  }

  private void readActivationCode() {
    // If the dialog is cancelled, the empty string fails parseInt. That goes to the exception
    // branch and ends with the error toast.
    String res = Utils.popupReadInt("codeActivation", "").orElse("");
    try {
      config.comptePass = Integer.parseInt(res);
      if (config.compteOK()) {
        config.compteSerie = config.getCompteSerie();
        affichageAlerteCompte();
        // After a successful activation the remaining attempt count is reset to 50.
        config.nbAvantBlocage = 50;//re init futur blocage
        new Thread(() -> {
          CloudManager.sendCompte();
          CloudManager.sendJdd("Activation OK : %s", config.compteMail);
        }).start();
        return;
      }
      CloudManager.sendJdd("Erreur code activation %s %s %s", config.compteSerie, config.comptePass, config.compteMail);
    } catch (Exception ignored) {
      CloudManager.sendJdd("Exception activation %s %s %s", config.compteSerie, res, config.compteMail);
    }
    Utils.makeToast(translate("erreurActivation"));
    // Every failed path reaches this point and clears the serial. Only a success returns early.
    config.compteSerie = 0;
  }

  /*
  * Fin activation utilisateur
  */

  /**
   * Sauvegarde des données
   */
  @FXML
  private void oneTimeBackup(){
    staticOneTimeBackup();
  }
  private static void staticOneTimeBackup(){
    String dir = Utils.chooseDir(translate("repOneTimeBackup"));
    debugInfo("one time backup dans %s",dir);
    if(null!=dir){
      boolean ok = Main.getConfig().createBackup(dir,false);
      if(ok){
        Utils.popupAlert(translate("backupOK"));
        Main.getConfig().setLastSauvegarde();
      }
    }
  }


  /*
   * Actions a effectuer lors d'un changement de version
   */
  public static void verifNewVersion(){
    if(Main.getConfig().num_version_soft!=Version.numVersionSoft){
      AlertQueue.addAlerte(() -> {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        FxUtils.setCssPopup(alert.getDialogPane());
        alert.setHeaderText(translate("newVersion",Version.versionSoft));
        Hyperlink hyperlink = new Hyperlink();
        hyperlink.setVisible(true);
        hyperlink.setManaged(true);
        hyperlink.setOnAction(event -> Main.main.getHostServices().showDocument(Version.getUrlDocVersion()));
        hyperlink.setText(translate("nouveautesEnDetail"));
        alert.getDialogPane().setContent(hyperlink);
        return alert;
      });
      // Echanger les couleurs
      if(Main.getConfig().num_version_soft<12500 && Main.getConfig().couleurVoie1.equals("#0000FFFF")&&Main.getConfig().couleurVoie2.equals("#FF0000FF")){
        Main.getConfig().couleurVoie1="#FF0000FF";
        Main.getConfig().couleurVoie2="#0000FFFF";
      }

      CloudManager.sendJdd("MAJ : %d -> %d",Main.getConfig().num_version_soft,Version.numVersionSoft);
      // The stored version is updated only after the alert is queued and the colour check is done,
      // because both steps compare against the old number.
      Main.getConfig().num_version_soft = Version.numVersionSoft;
      Main.getConfig().setEtatCloud(0);
      Main.getConfig().setNextAptitude(30);
      Main.getConfig().saveConfig();
      // The PNGs are regenerated after a version change.
      Programme.resetPng();//en cas de changement de la version...
    }
  }

  /**
   * Proposition de backup et de questionnaire d'aptitude
   */
  public static void verifOneTimeBackupAndAptitude(){
    Config config = Main.getConfig();
    // A zero value means never set. Setting it here starts the backup period now instead of
    // proposing a backup on first launch.
    if(config.lastSauvegarde==0)config.setLastSauvegarde();
    if(config.askAptitude==0)config.setNextAptitude(30);
    boolean save = false;
    long date = System.currentTimeMillis()/1000;
    //backups
    if(config.freqSauvegarde!=0 && config.hasPatient() && date>config.lastSauvegarde+config.freqSauvegarde*3600L*24L){
      save = true;
      // lastSauvegarde is in epoch seconds, so dividing by 86400 gives the epoch day that
      // LocalDate expects.
      if(Utils.popupDialog(translate("propositionBackup",LocalDate.ofEpochDay(config.lastSauvegarde/86400) //86400 = 3600*24
              .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG))),false)
      ) {
        Platform.runLater(ConfigurationMainViewCtrl::staticOneTimeBackup);
      }
    }
    //aptitude
    if(!save && config.askAptitude!=-1 && date>config.askAptitude) {
      try{
        String url = String.format("https://www.vendor.example/biostim/aptitude.php?lang=%s",langueSuffixe.substring(1));
        String res = Utils.getHttp(url);
        JSONObject jsonVersion = new JSONObject(res);
        // The server reply supplies a format string, and its placeholders are filled with the
        // serial number and the account mail, in that order.
        String aptitude = String.format(jsonVersion.getString("url"),config.numero_serie,config.compteMail);
        try {
          Future<Boolean> future = AlertQueue.showAlertAndWait(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            FxUtils.setCssPopup(alert.getDialogPane());
            alert.setTitle(null);
            alert.setHeaderText(translate("remplirQuestionnaireAptitude"));
            ButtonType OK = new ButtonType(translate("oui"));
            ButtonType plusTard = new ButtonType(translate("plusTard"));
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(OK,plusTard);
            return alert;
          });
          // Accepting opens the questionnaire and stops later prompts with -1. "Later" asks again
          // with 15. Any failure is only logged and leaves askAptitude unchanged, so the prompt
          // comes back next time.
          if(future.get()) {
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI(aptitude));
            config.setNextAptitude(-1);
          }else{
            config.setNextAptitude(15);
          }
        }catch(Exception e){
          debugLine(e.toString());
        }
      }catch(Exception e){
        debugLine(e.toString());
      }
    }
  }

  /**
   * Recuperer des données de sauvegarde
   */
  @FXML
  private void actionrecup(){
    try {
      save();
      new Thread(() -> {
        // The confirmation is shown from a worker thread because it blocks. save() runs first, so
        // the restore reads the path after the current settings are stored.
        if (Utils.popupDialog(translate("Toutes_les_donnees_seront_effacees"))) {
          config.restoreBackup(fichierDeRecup.getText());
        }
      }).start();//thread pour la pop-up bloquante
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  //************************************************************
  //Debut section sur les animations et creation d'animations
  //************************************************************

  /**
   * creation ou mise a jour d'une animation perso
   */
  @FXML
  private void creation_animation() {
    String background = tryRelative(this.background.getText());
    int typeRuban = ruban.getSelectionModel().getSelectedIndex();
    String curseur1 = tryRelative(this.curseur1.getText());
    String curseur2 = tryRelative(this.curseur2.getText());
    ArrayList<String> objets = new ArrayList<>();
    //on ne garde que les objets renseignes (>1 caractere)
    if (objet1.getText().length() > 1) objets.add(tryRelative(objet1.getText()));
    if (objet2.getText().length() > 1) objets.add(tryRelative(objet2.getText()));
    if (objet3.getText().length() > 1) objets.add(tryRelative(objet3.getText()));
    if (objet4.getText().length() > 1) objets.add(tryRelative(objet4.getText()));
    if (objet5.getText().length() > 1) objets.add(tryRelative(objet5.getText()));
    AnimationStyle animationStyle;
    // Index 0 is the "new animation" entry. Custom animation k sits at index k+1, so pos below is
    // the list index.
    if (nom_animation.getSelectionModel().getSelectedIndex() == 0) {
       //ajout de la nouvelle animation a la liste
      String name = Utils.popupReadVal("donner_nom_animation", "").orElse("");
      // An empty or cancelled name creates nothing and saves nothing.
      if (!name.isEmpty()) {
        animationStyle = new AnimationStyle(name, background, typeRuban, curseur1, curseur2, objets);
        config.customAnimationList.add(animationStyle);
        config.saveConfig();
        nom_animation.getItems().add(name);
        nom_animation.getSelectionModel().selectLast();
        Utils.popupAlert(translate("animation_ajoutee") + name);
      }
    } else {
      int pos = nom_animation.getSelectionModel().getSelectedIndex()-1;
      String name = config.customAnimationList.get(pos).getTranslatedName();
      animationStyle = new AnimationStyle(name, background, typeRuban, curseur1, curseur2, objets);
      config.customAnimationList.set(pos, animationStyle);
      config.saveConfig();
      Utils.popupAlert(translate("animation_mise_a_jour") + name);
    }
  }

  /*
  * suppression manuelle d'une animation, dans les animation custom, pas les standard
   */
  @FXML
  private void suppression_animation() {
    int anim = nom_animation.getSelectionModel().getSelectedIndex()-1;
    if (anim >= 0) {
      // Selection moves to entry 0 before removal, so the listener never reads the item being
      // removed.
      nom_animation.getSelectionModel().selectFirst();
      config.customAnimationList.remove(anim);
      // The combo item is one place after the list index because of the "new animation" entry.
      nom_animation.getItems().remove(anim + 1);
      config.saveConfig();
    }
  }

  private void changeAnimation() {
      int pos = nom_animation.getSelectionModel().getSelectedIndex();
      //on passe d'une animation à l'autre
      if (pos == 0) {
        creerAnimation.setText(translate("creation"));
        supprAnimation.setVisible(false);
      } else {
        creerAnimation.setText(translate("update"));
        supprAnimation.setVisible(true);
        // Fields beyond the stored object count are cleared, so no value is left over from the
        // previous animation.
        AnimationStyle animationStyle = config.customAnimationList.get(pos - 1);
        background.setText(Computer.makeAbsolute(animationStyle.background));
        ruban.getSelectionModel().select(animationStyle.typeRuban);
        curseur1.setText(Computer.makeAbsolute(animationStyle.curseur1));
        curseur2.setText(Computer.makeAbsolute(animationStyle.curseur2));
        ArrayList<String> objets = animationStyle.objets;
        if (objets.size() >= 1) objet1.setText(Computer.makeAbsolute(objets.get(0)));
        else objet1.setText("");
        if (objets.size() >= 2) objet2.setText(Computer.makeAbsolute(objets.get(1)));
        else objet2.setText("");
        if (objets.size() >= 3) objet3.setText(Computer.makeAbsolute(objets.get(2)));
        else objet3.setText("");
        if (objets.size() >= 4) objet4.setText(Computer.makeAbsolute(objets.get(3)));
        else objet4.setText("");
        if (objets.size() >= 5) objet5.setText(Computer.makeAbsolute(objets.get(4)));
        else objet5.setText("");
      }
    }
  //**********************************************************
  //Fin section sur les animations, début section divers
  //**********************************************************

  //**------------------------------------------------------
  //* Section sur les formulaires
  //*--------------------------------------------------------
  private String modifForm;

  /**
   * Ajout d'un nouveau formulaire dans le repertoire des bilans
   */
  @FXML
  private void addForm() {
    try{
    Path source = Paths.get(newForm.getText());
    // The form is copied into the bilan folder for the current language, keeping its file name.
    // Files.copy throws if that name already exists, and the exception is only printed.
    Path dest = Paths.get(Computer.absolutePath + "appData/bilan" + langueSuffixe + "/" + source.getFileName().toString());
    Files.copy(source, dest);
    newForm.setText("");
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Remplissage de la liste des formulaires
   */
  private void initForm() {
    listForm.setItems(Computer.getListFormulaires());
    listForm.setPromptText(translate("select_formulaire"));
    listForm.getSelectionModel().selectedItemProperty().addListener(
            (observable, oldValue, newValue) -> modifForm = newValue
    );
  }

  @FXML
  private void modifierFormulaire() {
    try {
      Desktop desktop = Desktop.getDesktop();

      // modifForm is null until a form is picked in the list.
      desktop.open(new File(Computer.absolutePath + "appData/bilan" + langueSuffixe + "/" + modifForm));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Duree par défaut
  @FXML
  private void clicPlusDureeBfb() {
    // The default durations change in 30-unit steps, with a floor of 60 and the programme maximum
    // as the ceiling. The ceiling check happens before the step, so the value can go past the
    // maximum by up to 29.
    if (config.dureeDefautBfb < Main.getConfig().maxDureeProgramme) {
      config.dureeDefautBfb += 30;
      dureeDefautBfb.setText(Utils.stringOfTime(config.dureeDefautBfb));
    }
  }

  @FXML
  private void clicMoinsDureeBfb() {
    if (config.dureeDefautBfb > 60) {
      config.dureeDefautBfb -= 30;
      dureeDefautBfb.setText(Utils.stringOfTime(config.dureeDefautBfb));
    }
  }

  @FXML
  private void clicPlusDureeStim() {
    if (config.dureeDefautStim < Main.getConfig().maxDureeProgramme) {
      config.dureeDefautStim += 30;
      dureeDefautStim.setText(Utils.stringOfTime(config.dureeDefautStim));
    }
  }

  @FXML
  private void clicMoinsDureeStim() {
    if (config.dureeDefautStim > 60) {
      config.dureeDefautStim -= 30;
      dureeDefautStim.setText(Utils.stringOfTime(config.dureeDefautStim));
    }
  }

  @FXML // Nombre de lignes de la liste des patients
  private void clicPlusConcatLines() {
    // The count of concatenated lines is kept between 2 and 10.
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
  @FXML // Nombre de lignes de la liste des patients
  private void clicPlusCombineLines() {
    // The count of combined lines is kept between 2 and 10.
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

  @FXML
  private void clicPlusEpaisseurVoie() {
    // The channel thickness is kept between 5 and 15.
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

  @FXML
  private void clicPlusEpaisseurProfil() {
    // The profile thickness is kept between 5 and 30 percent.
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

  @FXML
  private void clicPlusLissage() {
    // Smoothing is kept between 0 and 20.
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

  @FXML
  private void clicPlusVitesse() {
    // The scrolling speed is kept between 1 and 20.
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

  // ouverture page des nouveautés
  public void getNouveautes() {
    Main.main.getHostServices().showDocument(Version.getUrlDocVersion());
  }

  public void openLink(ActionEvent actionEvent) {
    try{
      // The URL comes from the user data of the node that was clicked.
      String link = (String)((Node)actionEvent.getSource()).getUserData();
      java.awt.Desktop.getDesktop().browse(new URI(link));
    }catch (Exception e){
      debugLine("%s",e.toString());
    }
  }

  /**
   * Envoie un mail pour du support, au SAV
   */
  public void sendMail() {
    String mail = email.getText();
    // An invalid contact address stops the send before anything goes out.
    if(Utils.isInvalidEmail(mail)){
      Utils.popupAlert(translate("renseignerEmail"));
      return ;
    }
    DebugView.sendDebugMail(contactMotif,mail,nom ,adresse ,contactInput, Autotest.getState());
  }

  /**
   * Radio bouton: change de style
   */
  public void style1(){
    // A style is applied right away through the CSS. setMain() selects the toggle for the stored
    // style and treats any value other than 2 or 3 as style 1.
    Main.getConfig().style=1;
    Main.setCSS();
  }
  public void style2(){
    Main.getConfig().style=2;
    Main.setCSS();
  }
  public void style3(){
    Main.getConfig().style=3;
    Main.setCSS();
  }

  /**
   * le menu "tailles de caracteres" est un slider qui monte (+) ou descend (-) jusqu'a une taille max (6)
   */
  @FXML
  private void clicPlusTaille() {
    // The character size is kept between 1 and 6.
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

  @FXML
  private void testSonFinProg() { Computer.playSong(sonFinDeProgram.getText());}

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

/*
 * Drives the patient page, with an identity form on one side and the follow-up of one treatment
 * session on the other. setMain loads the current patient (or Main.tempPatient), builds the
 * identity fields, and fills the session combo, whose listener sets sessionAffiche and calls
 * afficheDroite. afficheDroite rebuilds every right-hand table (forms, vaginal and anorectal
 * bilans, seances, chart, comments) from sessionAffiche, and each edit, deletion or added item
 * calls it again to redraw. Checkboxes gather items into the comparison lists, which are handed to
 * the review views. exitAction copies the form fields back into the patient and saves it.
 */
package com.zalmetix.biostim.view.patient;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Affichable;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Kines;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;
import com.zalmetix.biostim.zdata.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;

/**
 * Controller for the patient view; Main calls setMain once the FXML fields are injected, and calls
 * exitAction when the user leaves the view.
 */
public class patientbilanViewController extends Controller {

    /**
     * Either Main.getCurrentPatient() or Main.tempPatient; only the first case is written back by
     * exitAction.
     */
    private Patient patient;
    /**
     * The session shown on the right; it is the "active" session only when it is the same object
     * as element 0 of the sorted session list.
     */
    private Session sessionAffiche;
    @FXML
    private Label title;

    @FXML
    private ToggleButton boutonIdentite;
    @FXML
    private ToggleButton boutonSuiviSeances;

    @FXML
    private AnchorPane suiviId;

    //impression formulaire
    @FXML
    private HBox printPatient;
    @FXML
    private VBox infosPatient;
    @FXML
    private VBox infosDoc;

    @FXML
    private VBox suiviVBox;

    @FXML
    private HBox listSessions;
    @FXML
    private Separator sepSessions;
    @FXML
    private ComboBox<Session> comboSession;
    /**
     * Turned off while the combo's items are replaced, so that replacing the list does not run the
     * listener and redraw with an unselected value.
     */
    private boolean comboSessionListenerActif = true;
    @FXML
    private GridPane listFormulaires;
    @FXML
    private HBox conteneurChoixForm;
    @FXML
    private ComboBox<String> comboForm;

    @FXML
    private VBox printSession;

    @FXML
    private Label titreBilans;
    @FXML
    private GridPane bilansVaginaux;
    @FXML
    private GridPane bilansAnorectaux;
    @FXML
    private Label titreSeances;
    @FXML
    private Button boutonBilan;

    @FXML
    ComboBox<String> typeComment;
    @FXML
    private TextArea textComment;
    @FXML
    private Button addComment;
    @FXML
    private Label historyComments;

    @FXML
    private LineChart<String, Number> graphSeances;
    @FXML
    CategoryAxis xAxis;

    @FXML
    private GridPane tableauSeances;

    /**
     * Created only when Config.multiKine is set, so it stays null otherwise and every use checks
     * for that.
     */
    private ComboBox<String> kineField;
    /**
     * Loaded from the kine JSON file; the index of a name in noms is the index of its number in
     * nums.
     */
    private Kines kines;
    private TextField lastNameField;
    private TextField firstNameField;
    private ComboBox<String> motifField;
    private TextField numSecuField;
    private TextField adresseField;
    private TextField phoneField;
    private TextField mailField;
    private ComboBox<String> sexeField;
    private DatePicker ddnField;
    private TextField tailleField;
    private TextField poidField;
    private TextField firstNameMedField;
    private TextField lastNameMedField;
    private TextField adresseMedField;
    private TextField telephoneMedField;
    private TextField mailMedField;

    /**
     * Set by addTendanceEtPosition while rows are built, then read by initInfoSeance to widen
     * columns 1 and 2.
     */
    private boolean hasTendance = false;
    private boolean hasPosition = false;
    /**
     * Static, so a selection survives between instances of the view; setMain clears both lists
     * each time the view opens.
     */
    private static final ArrayList<Bilan> vaginalCompar = new ArrayList<>();
    private static final ArrayList<Bilan> anorectalCompar = new ArrayList<>();
    /**
     * Seances whose compare checkbox is ticked; clicRevoir also uses its first entry to filter the
     * seance table.
     */
    private final ArrayList<Seance> seanceCompar = new ArrayList<>();

    @Override
    public void setMain() {
        // Falls back to Main.tempPatient when no patient is current; from here on the code expects
        // one of the two to be non-null.
        patient = Main.getCurrentPatient();
        if (patient == null) {
            patient = Main.tempPatient;
        }

        title.setText(patient.getName());

        initFormPatient();

        // Cleared here because the lists are static and could still hold bilans from a patient
        // shown earlier.
        vaginalCompar.clear();
        anorectalCompar.clear();

        typeComment.getItems().addAll(TransientConfig.translate("Commentaire"), TransientConfig.translate("seance_manuelle"),
                TransientConfig.translate("hypopressif"), TransientConfig.translate("pilates"), TransientConfig.translate("respiration"));
        // The first entry is the plain comment type, so a comment saved without picking a type
        // uses it.
        typeComment.getSelectionModel().select(0);

        // Added before updateComboSession, so that the select call at its end fires this listener
        // and draws the right side for the first time.
        comboSession.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (comboSessionListenerActif) {
                sessionAffiche = newVal;
                afficheDroite();
            }
        });
        updateComboSession();

        //Creation du patient
        if (patient.isNewPatient()) {
            // A new patient opens on the identity tab so the fields can be filled in at once.
            versId();
        }
    }

    //Toggle bouton identité patient
    @FXML
    void versId() {
        // The two toggle buttons and the two panes are set by hand, so exactly one tab is marked
        // and shown at a time.
        boutonIdentite.setSelected(true);
        boutonSuiviSeances.setSelected(false);
        FxUtils.setVisibility(suiviId, true);
        FxUtils.setVisibility(suiviVBox, false);
    }

    //Toggle bouton suivi
    @FXML
    void versSuivi() {
        boutonIdentite.setSelected(false);
        boutonSuiviSeances.setSelected(true);
        FxUtils.setVisibility(suiviId, false);
        FxUtils.setVisibility(suiviVBox, true);
    }

    /**
     * Expects at least one session: get(0) below throws on an empty list. The combo row is hidden
     * only when there is exactly one session.
     */
    void updateComboSession() {
        //afficher la liste des sessions si on à plus d'une session
        FxUtils.setVisibility(listSessions, patient.getSessions().size() != 1);
        FxUtils.setVisibility(sepSessions, patient.getSessions().size() != 1);
        // Sorted by id, highest first, so element 0 is the newest session. For example ids 3, 7, 5
        // become 7, 5, 3 and session 7 is shown and is active.
        patient.getSessions().sort((o1, o2) -> Integer.compare(o2.getId(), o1.getId()));
        sessionAffiche = patient.getSessions().get(0);
        //temps nécessaire pour que ça ne bloque pas à la modification du combo
        ObservableList<Session> sessions = FXCollections.observableArrayList();
        sessions.addAll(patient.getSessions());
        // setItems would otherwise fire the selection listener with a cleared selection. The later
        // select is done with the listener back on, so afficheDroite runs exactly once.
        comboSessionListenerActif = false;
        comboSession.setItems(sessions);
        comboSessionListenerActif = true;
        comboSession.getSelectionModel().select(sessionAffiche);
    }

    @Override
    public void exitAction() {
        //Alimente les données du patient à sa sortie de la vue

        try {
            // Only a current patient is saved; the Main.tempPatient fallback is left untouched
            // here.
            if (Main.getCurrentPatient() != null) {
                if (kineField != null) {
                    // The selected index maps to a kine number through kines.nums; with no
                    // selection the patient's kine is stored as -1.
                    int pos = kineField.getSelectionModel().getSelectedIndex();
                    if (pos == -1) {
                        patient.kine = -1;
                    } else {
                        patient.kine = kines.nums.get(pos);
                    }
                }

                patient.setFirstName(firstNameField.getText());
                patient.setLastName(lastNameField.getText());
                // The motif is stored as the index into the motif combo, so -1 means none. The
                // list order built in initFormPatient therefore fixes what each stored number
                // means.
                patient.motif = motifField.getSelectionModel().getSelectedIndex();

                patient.setNumSecu(numSecuField.getText());

                LocalDate localDate;
                try {
                    // Text typed into the date picker is parsed first, because it may not have
                    // been committed to the picker's value yet. If parsing throws, the committed
                    // value is used.
                    localDate = ddnField.getConverter().fromString(ddnField.getEditor().getText());
                } catch (Exception ignored) {
                    localDate = ddnField.getValue();
                }
                // An empty or cleared date becomes null. Otherwise the local date is taken as
                // midnight in the system time zone.
                Date newDate = (localDate == null) ? null : Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
                patient.setDateNaissance(newDate);

                patient.setAdresse(adresseField.getText());
                patient.setTaille(tailleField.getText());
                patient.setPoid(poidField.getText());
                patient.setGenre(sexeField.getSelectionModel().getSelectedIndex());
                patient.setTelephone(phoneField.getText());
                patient.setMail(mailField.getText());

                patient.setMedecinPrenom(firstNameMedField.getText());
                patient.setMedecinNom(lastNameMedField.getText());
                patient.setMedecinAdresse(adresseMedField.getText());
                patient.setMedecinMail(mailMedField.getText());
                patient.setMedecinTelephone(telephoneMedField.getText());

                // The stored file is set aside, not deleted, until the new one is written.
                String ancien = patient.getFileName();
                // The patient's stored file lives under the patients folder in "/db/". It is
                // renamed with ".old" added so it can be put back if saving fails.
                File stocke = new File(Main.getConfig().getRepPatients() + "/db/" + ancien);
                File deCote = new File(stocke.getPath() + ".old");
                if (ancien != null) {
                    stocke.renameTo(deCote);
                }
                // On success the set-aside copy is deleted. On failure it is moved back over the
                // stored path, so the previous file stays in place.
                if (patient.save(false)) {
                    deCote.delete();
                } else if (ancien != null) {
                    Files.move(deCote.toPath(), stocke.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

            }
        } catch (Exception e) {
            // Any failure during the copy-back or save is only printed, and leaving the view goes
            // on.
            e.printStackTrace();
        }
    }

    private void initFormPatient() {
        try {
            ///Kine bouton
            if (Main.getConfig().multiKine) {
                // With several kines, the names and numbers come from the kine JSON file. indexOf
                // returns -1 for an unknown kine number, which leaves the combo unselected.
                kines = Utils.fromJsonFile(Main.getConfig().getKineJson(), Kines.class);
                kineField = new ComboBox<>(FXCollections.observableArrayList(kines.noms));
                kineField.getSelectionModel().select(kines.nums.indexOf(patient.kine));
                addLabelToPatient("suiviPar", kineField);
                // Blank labels act as spacers between groups of rows.
                infosPatient.getChildren().add(new Label(" "));
            }

            //Info patient
            lastNameField = new TextField(patient.getLastName());
            firstNameField = new TextField(patient.getFirstName());

            // The position of each entry is the stored motif value and also the index into the PDF
            // "Motif" options in placerFormulaire, so new entries must go at the end to keep old
            // patients' motifs.
            motifField = new ComboBox<>(FXCollections.observableArrayList(TransientConfig.translate("prepartum"), TransientConfig.translate("postpartum"), TransientConfig.translate("IUE"),
                    TransientConfig.translate("hyperactivite"), TransientConfig.translate("prolapsus"), TransientConfig.translate("sexologie"), TransientConfig.translate("preop"),
                    TransientConfig.translate("postop"), TransientConfig.translate("incontinenceanale"), TransientConfig.translate("constipation"), TransientConfig.translate("endometriose"),
                    TransientConfig.translate("enuresie"), TransientConfig.translate("autre")));
            // A stored motif of -1 means none, and the combo is left empty.
            if (patient.motif != -1) {
                motifField.getSelectionModel().select(patient.motif);
            }

            numSecuField = new TextField(patient.getNumSecu());
            adresseField = new TextField(patient.getAdresse());
            phoneField = new TextField(patient.getTelephone());
            mailField = new TextField(patient.getMail());
            // The stored genre is the index into this two-entry list, read back by exitAction with
            // getSelectedIndex.
            sexeField = new ComboBox<>(FXCollections.observableArrayList(TransientConfig.translate("sexFemale"), TransientConfig.translate("sexMale")));
            if (patient.getGenre() != null) {
                sexeField.getSelectionModel().select(patient.getGenre());
            }
            ddnField = new DatePicker();
            if (patient.getDateNaissance() != null) {
                // The stored Date is turned into a LocalDate in the system zone, the same zone
                // exitAction uses when converting back.
                ddnField.setValue(patient.getDateNaissance().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            }
            tailleField = new TextField(patient.getTaille());
            poidField = new TextField(patient.getPoid());

            //info medecin
            firstNameMedField = new TextField(patient.getMedecinPrenom());
            lastNameMedField = new TextField(patient.getMedecinNom());
            adresseMedField = new TextField(patient.getMedecinAdresse());
            telephoneMedField = new TextField(patient.getMedecinTelephone());
            mailMedField = new TextField(patient.getMedecinMail());

            // The order of these calls is the order of the rows in the patient column.
            addLabelToPatient("name", lastNameField);
            addLabelToPatient("firstName", firstNameField);
            addLabelToPatient("motif", motifField);
            infosPatient.getChildren().add(new Label(" "));
            addLabelToPatient("numSecu", numSecuField);
            addLabelToPatient("address", adresseField);
            addLabelToPatient("phone", phoneField);
            addLabelToPatient("email", mailField);
            addLabelToPatient("sex", sexeField);
            addLabelToPatient("dateOfBirth", ddnField);
            addLabelToPatient("taille", tailleField);
            addLabelToPatient("poids", poidField);

            addLabelToDoc("name", lastNameMedField);
            addLabelToDoc("firstName", firstNameMedField);
            addLabelToDoc("address", adresseMedField);
            addLabelToDoc("phone", telephoneMedField);
            addLabelToDoc("email", mailMedField);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each row is a translated label with a fixed minimum width of 120, so the fields line up, and
     * a field that grows to fill a row at least 450 wide.
     */
    private void addLabelToPatient(String key, Node field) {
        Label label = new Label(TransientConfig.translate(key));
        label.setMinWidth(120);
        HBox hbox = new HBox(10, label, field);
        hbox.setMinWidth(450);
        HBox.setHgrow(field, Priority.ALWAYS);
        infosPatient.getChildren().add(hbox);
    }

    /**
     * Same layout as addLabelToPatient, but the row goes into the doctor column.
     */
    private void addLabelToDoc(String key, Node field) {
        Label label = new Label(TransientConfig.translate(key));
        label.setMinWidth(120);
        HBox hbox = new HBox(10, label, field);
        hbox.setMinWidth(450);
        HBox.setHgrow(field, Priority.ALWAYS);
        infosDoc.getChildren().add(hbox);
    }

    ////////////////// a droite

    private void afficheDroite() {
        // Comparing references: only the newest session, element 0 after updateComboSession's
        // sort, may get new forms, comments and form deletions.
        boolean isActive = (sessionAffiche == patient.getSessions().get(0));

        // The forms grid is emptied before rebuilding because ajouteBoutonForm adds the header
        // only when the grid is empty.
        listFormulaires.getChildren().clear();
        if (!sessionAffiche.getListForm().isEmpty()) {
            afficheTableauFormulaires();
        }
        FxUtils.setVisibility(conteneurChoixForm, isActive);

        if (isActive) {
            // The combo offers the available form models plus one last entry for a personal
            // document; placerFormulaire tells that entry apart by its translated text.
            ObservableList<String> modelesFormulaire = Computer.getListFormulaires();
            modelesFormulaire.add(TransientConfig.translate("document_personnalise"));
            comboForm.setItems(modelesFormulaire);
            comboForm.setPromptText(TransientConfig.translate("select_formulaire"));
        }

        // Every block of the session area is hidden first, then only the blocks with content are
        // shown again below, so a redraw after a deletion hides tables that became empty.
        for (Node n : printSession.getChildren()) {
            FxUtils.setVisibility(n, false);
        }

        //top bouton bilan
        Programme progBilan = Programme.getProgById(Main.getConfig().progBilan);
        // If the configured bilan programme id is not found, the default id from Config is used.
        // The button keeps the Programme in its user data.
        if (progBilan == null) {
            progBilan = Programme.getProgById(Config.defaultProgBilan);
        }
        boutonBilan.setText(progBilan.getNom());
        boutonBilan.setUserData(progBilan);

        if (!sessionAffiche.getListBilans().isEmpty()) {
            FxUtils.setVisibility(titreBilans, true);

            ArrayList<Bilan> vaginal = new ArrayList<>();
            ArrayList<Bilan> anorectal = new ArrayList<>();
            for (Bilan bilan : sessionAffiche.getListBilans()) {
                // A bilan whose first page has the perineal bilan type goes in the vaginal table;
                // every other bilan goes in the anorectal table.
                if (bilan.prog.getFirstPage().getType() == Pageprogramme.typeBilanPerineal) {
                    vaginal.add(bilan);
                } else {
                    anorectal.add(bilan);
                }
            }
            // With triSeances set, both lists are shown in reverse of their stored order.
            if (Main.getConfig().triSeances) {
                Collections.reverse(vaginal);
                Collections.reverse(anorectal);
            }
            if (!vaginal.isEmpty()) {
                afficheTableauBilanVaginal(this, bilansVaginaux, vaginal);
            }
            if (!anorectal.isEmpty()) {
                afficheTableauBilanAnorectal(this, bilansAnorectaux, anorectal);
            }
        }
        if (!sessionAffiche.getListSeances().isEmpty()) {
            FxUtils.setVisibility(titreSeances, true);

            FxUtils.setVisibility(graphSeances, Main.getConfig().afficheGraphiquePagePatient);
            FxUtils.setVisibility(tableauSeances, true);

            initInfoSeance();
        }

        //bas - onglet détail séance
        FxUtils.setVisibility(textComment, isActive);
        FxUtils.setVisibility(addComment, isActive);
        // The history label shows every session comment, one per line, and is empty when there are
        // none.
        historyComments.setText(String.join("\n", sessionAffiche.getComments()));
    }

    /////////////// Onglet formulaire

    void afficheTableauFormulaires() {
        // Adds one row per stored form name, in list order.
        for (String fichier : sessionAffiche.getListForm()) {
            ajouteBoutonForm(fichier);
        }
    }

    private void ajouteBoutonForm(String fichierForm) {
        try {
            // The header row is added only when the grid is empty, so calls after the first just
            // append rows.
            if (listFormulaires.getChildren().isEmpty()) {
                Region regionRow0 = new Region();
                regionRow0.getStyleClass().add("row0GridConfig");
                listFormulaires.add(regionRow0, 0, 0, 2, 1);
                addTitleTableau(listFormulaires, "date", 0);
                addTitleTableau(listFormulaires, "formulaires", 1);
            }

            // The stored name looks like "<first>-<last>_<tag>_<model>" (see placerFormulaire).
            // Dropping up to the first '_' leaves "<tag>_<model>", whose first 10 characters are
            // parsed as the date; the title is the text between the next '_' and the last '.'. For
            // "A-B_<tag>_bilan.pdf" the title is "bilan". An '_' inside the name shifts this
            // split.
            int pos = fichierForm.indexOf('_');
            String fichier = fichierForm.substring(pos + 1);
            pos = fichier.indexOf('_');
            int pos_point = fichier.lastIndexOf('.');
            String titre = fichier.substring(pos + 1, pos_point);
            Date date = Utils.formatDateFormulaire2.parse(fichier.substring(0, 10));
            LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

            Label labelDate = new Label(localDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
            labelDate.getStyleClass().add("valtableauFin");

            Label label = new Label(titre);
            // The full stored name is kept as user data; clicFormulaire uses it to find or remove
            // the file.
            label.setOnMouseClicked(this::clicFormulaire);
            label.setUserData(fichierForm);
            label.getStyleClass().add("nomSeanceTableauCliquable");
            label.setStyle("-fx-padding: 0 20 0 0;");

            // The next row is one below the row of the last child added. Right after the header
            // that child sits in row 0, so the first form goes in row 1, which has an odd number
            // and gets the "blanc" style.
            int ligne = 1 + GridPane.getRowIndex(listFormulaires.getChildren().get(listFormulaires.getChildren().size() - 1));

            Region regionRow = new Region();
            regionRow.setMinHeight(45);
            regionRow.getStyleClass().add((ligne % 2 == 0) ? "grisclair" : "blanc");
            listFormulaires.add(regionRow, 0, ligne, 2, 1);
            listFormulaires.add(labelDate, 0, ligne);
            listFormulaires.add(label, 1, ligne);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////Onglet synthèse

    static void afficheTableauBilanVaginal(patientbilanViewController pbvc, GridPane bilansVaginaux, ArrayList<Bilan> bilans) {
        FxUtils.setVisibility(bilansVaginaux, true);
        bilansVaginaux.getChildren().clear();

        Region regionRow0 = new Region();
        regionRow0.getStyleClass().add("row0GridConfig");
        // The header background covers columns 0 to 9; column 0 holds the compare button and
        // checkboxes, and column 1 the comment buttons.
        bilansVaginaux.add(regionRow0, 0, 0, 10, 1);

        addTitleTableau(bilansVaginaux, "date", 2);
        addTitleTableau(bilansVaginaux, "Min", 3);
        addTitleTableau(bilansVaginaux, "Max", 4);
        addTitleTableau(bilansVaginaux, "nb_rapides", 5);
        addTitleTableau(bilansVaginaux, "maintien", 6);
        addTitleTableau(bilansVaginaux, "tab_reflexe_toux", 7);
        addTitleTableau(bilansVaginaux, "tab_verrouillage_effort", 8);

        if (pbvc != null && Main.getConfig().isActivated) {
            // Column 0 is fixed at 50 wide to hold the compare button and the checkboxes that
            // addBoutonsPicto puts there.
            ColumnConstraints c = bilansVaginaux.getColumnConstraints().get(0);
            c.setMinWidth(50);
            c.setMaxWidth(50);
            Label revoir = new Label();
            revoir.getStyleClass().add("revoirButton");
            // The header button opens the comparison view with the static vaginal list, limited
            // there to its first four entries.
            revoir.setOnMouseClicked(e -> comparerBilan(vaginalCompar, false));
            FxUtils.setAnchorMargin(revoir);
            bilansVaginaux.add(new AnchorPane(revoir), 0, 0);
        }

        // row counts grid rows (a bilan with a comment uses two), while ligne counts bilans and
        // picks the alternating colour and the colour index.
        int row = 1;
        int ligne = 0;
        for (Bilan bilan : bilans) {
            row += createVaginalLine(pbvc, bilansVaginaux, ligne, row, bilan, bilans);
            ligne++;
        }
    }

    private static int createVaginalLine(patientbilanViewController pbvc, GridPane bilansVaginaux, int ligne, int row, Bilan bilan, ArrayList<Bilan> bilans) {
        // A bilan uses one grid row, plus a second row for its comment when there is one. The
        // count is returned so the caller can move down the grid.
        int nbRow = bilan.getCommentaire().isEmpty() ? 1 : 2;

        Region regionRow = new Region();
        regionRow.setMinHeight(45);
        regionRow.getStyleClass().add(((ligne % 2 == 0) ? "grisclair" : "blanc"));
        bilansVaginaux.add(regionRow, 0, row, 10, nbRow);

        Label date = new Label(bilan.getDate());
        if (pbvc != null) {
            date.setOnMouseClicked(e -> pbvc.clicBilan(bilan, false, e));
        }
        // The date looks clickable only when a saved curve exists and the licence flag is set, the
        // same conditions clicBilan checks before opening the review.
        if (pbvc != null && Main.getConfig().isActivated && bilan.getCourbeSauvee() != null) {
            date.getStyleClass().add("nomSeanceTableauCliquable");
        } else {
            date.getStyleClass().add("nomSeanceTableau");
            if (pbvc == null && bilans.size() > 1) {
                // The colour index is the bilan's position in the list, so it matches the colour
                // of the same bilan in the comparison chart.
                date.setStyle("-fx-text-fill : " + RevoirController.couleurs.get(ligne));
            }
        }
        bilansVaginaux.add(date, 2, row);

        // Min and max are shown rounded to whole numbers; the hold value keeps one decimal.
        bilansVaginaux.add(new Label(String.format("%.0f", bilan.levelMin)), 3, row);
        bilansVaginaux.add(new Label(String.format("%.0f", bilan.levelMax)), 4, row);
        if (bilan.nbRapides != null) {
            bilansVaginaux.add(new Label(Integer.toString(bilan.nbRapides)), 5, row);
        }
        if (bilan.maintien != null) {
            bilansVaginaux.add(new Label(String.format("%.1f", bilan.maintien)), 6, row);
        }
        //oui/non ou BFB valeur négative
        if (bilan.reflexe > 0) {
            bilansVaginaux.add(new Label(TransientConfig.translate(bilan.reflexe == 1 ? "oui" : "non")), 7, row);
        } else if (bilan.reflexe < 0) {
            bilansVaginaux.add(new Label(Integer.toString(-1 - bilan.reflexe)), 7, row);
        }
        if (bilan.verrouillage > 0) {
            bilansVaginaux.add(new Label(TransientConfig.translate(bilan.verrouillage == 1 ? "oui" : "non")), 8, row);
        } else if (bilan.verrouillage < 0) {
            bilansVaginaux.add(new Label(Integer.toString(-1 - bilan.verrouillage)), 8, row);
        }

        if (pbvc != null) {
            // Column 9 gets the play button; the compare checkbox goes in column 0, linked to the
            // static vaginal list.
            pbvc.addBoutonsPicto(bilansVaginaux, 9, row, 1, bilan, vaginalCompar);
        }

        if (!bilan.getCommentaire().isEmpty()) {
            TextFlow comment = new TextFlow(new Text(bilan.getCommentaire()));
            // The comment goes in the second row, spanning the seven data columns from 2 to 8.
            bilansVaginaux.add(comment, 2, row + 1, 7, 1);
        }
        if (pbvc != null) {
            Label changeComment = new Label();
            changeComment.getStyleClass().add("commentButton");
            changeComment.setOnMouseClicked(e -> pbvc.modifCommentaire(bilan));
            FxUtils.setAnchorMargin(changeComment);
            // The edit-comment button in column 1 is added even when the comment is empty, so a
            // comment can be added later.
            bilansVaginaux.add(new AnchorPane(changeComment), 1, row, 1, 1);
        }
        return nbRow;
    }

    //// Tableau bilan anorectal

    static void afficheTableauBilanAnorectal(patientbilanViewController pbvc, GridPane bilansAnorectaux, ArrayList<Bilan> bilans) {
        FxUtils.setVisibility(bilansAnorectaux, true);
        bilansAnorectaux.getChildren().clear();

        Region regionRow0 = new Region();
        regionRow0.getStyleClass().add("row0GridConfig");
        bilansAnorectaux.add(regionRow0, 0, 0, 13, 1);

        addTitleTableau(bilansAnorectaux, "date", 2);
        addTitleTableau(bilansAnorectaux, "repos", 3);
        addTitleTableau(bilansAnorectaux, "Max", 4);
        addTitleTableau(bilansAnorectaux, "nb_rapides", 5);
        addTitleTableau(bilansAnorectaux, "maintien", 6);
        addTitleTableau(bilansAnorectaux, "reflexe_anal", 7);
        addTitleTableau(bilansAnorectaux, "volume_reflexe_court", 8);
        addTitleTableau(bilansAnorectaux, "volume_premiere_sensation_court", 9);
        addTitleTableau(bilansAnorectaux, "volume_sensation_constante_court", 10);
        addTitleTableau(bilansAnorectaux, "volume_max_tolerable_court", 11);

        if (pbvc != null && Main.getConfig().isActivated) {
            ColumnConstraints c = bilansAnorectaux.getColumnConstraints().get(0);
            c.setMinWidth(50);
            c.setMaxWidth(50);

            Label revoir = new Label();
            revoir.getStyleClass().add("revoirButton");
            // The anorectal compare button passes true so the review view knows which kind of
            // bilan it shows.
            revoir.setOnMouseClicked(e -> comparerBilan(anorectalCompar, true));
            FxUtils.setAnchorMargin(revoir);
            bilansAnorectaux.add(new AnchorPane(revoir), 0, 0);
        }

        int row = 1;
        int ligne = 0;
        for (Bilan bilan : bilans) {
            row += createAnorectalLine(pbvc, bilansAnorectaux, ligne, row, bilan, bilans);
            ligne++;
        }
    }

    static int createAnorectalLine(patientbilanViewController pbvc, GridPane bilansAnorectaux, int ligne, int row, Bilan bilan, ArrayList<Bilan> bilans) {

        // One grid row, plus one for a non-empty comment; the count goes back to
        // afficheTableauBilanAnorectal.
        int nbRow = bilan.getCommentaire().isEmpty() ? 1 : 2;

        Region regionRow = new Region();
        regionRow.setMinHeight(45);
        regionRow.getStyleClass().add(((ligne % 2 == 0) ? "grisclair" : "blanc"));
        bilansAnorectaux.add(regionRow, 0, row, 13, nbRow);

        Label titre = new Label(bilan.getDate());
        if (pbvc != null) {
            titre.setOnMouseClicked(e -> pbvc.clicBilan(bilan, true, e));
        }
        if (pbvc != null && Main.getConfig().isActivated && bilan.getCourbeSauvee() != null) {
            titre.getStyleClass().add("nomSeanceTableauCliquable");
        } else {
            titre.getStyleClass().add("nomSeanceTableau");
            if (pbvc == null && bilans.size() > 1) {
                titre.setStyle("-fx-text-fill : " + RevoirController.couleurs.get(ligne));
            }
        }
        bilansAnorectaux.add(titre, 2, row);
        // The rest column is filled only when pressionAnale is set; otherwise the cell stays
        // empty.
        if (bilan.pressionAnale != null) {
            bilansAnorectaux.add(new Label(String.format("%.0f", bilan.pressionAnale)), 3, row);
        }
        bilansAnorectaux.add(new Label(String.format("%.0f", bilan.levelMax)), 4, row);
        if (bilan.nbRapides != null) {
            bilansAnorectaux.add(new Label(Integer.toString(bilan.nbRapides)), 5, row);
        }
        if (bilan.maintien != null) {
            bilansAnorectaux.add(new Label(String.format("%.1f", bilan.maintien)), 6, row);
        }
        //oui/non ou BFB valeur négative
        if (bilan.reflexeAnal > 0) {
            bilansAnorectaux.add(new Label(TransientConfig.translate(bilan.reflexeAnal == 1 ? "oui" : "non")), 7, row);
        } else if (bilan.reflexeAnal < 0) {
            bilansAnorectaux.add(new Label(Integer.toString(-1 - bilan.reflexeAnal)), 7, row);
        }
        // A volume of 0 is treated as not measured and left blank; volumeRectal is an object, so
        // it is left blank when null.
        if (bilan.volReflexeAnal != 0) {
            bilansAnorectaux.add(new Label(Integer.toString(bilan.volReflexeAnal)), 8, row);
        }
        if (bilan.volPremiereSensation != 0) {
            bilansAnorectaux.add(new Label(Integer.toString(bilan.volPremiereSensation)), 9, row);
        }
        if (bilan.volSensationConstante != 0) {
            bilansAnorectaux.add(new Label(Integer.toString(bilan.volSensationConstante)), 10, row);
        }
        if (bilan.volumeRectal != null) {
            bilansAnorectaux.add(new Label(Integer.toString(bilan.volumeRectal)), 11, row);
        }

        if (pbvc != null) {
            pbvc.addBoutonsPicto(bilansAnorectaux, 12, row, 1, bilan, anorectalCompar);
        }

        if (!bilan.getCommentaire().isEmpty()) {
            TextFlow comment = new TextFlow(new Text(bilan.getCommentaire()));
            // The comment spans eight columns, from 2 to 9.
            bilansAnorectaux.add(comment, 2, row + 1, 8, 1);
        }
        if (pbvc != null) {
            Label changeComment = new Label();
            changeComment.getStyleClass().add("commentButton");
            changeComment.setOnMouseClicked(e -> pbvc.modifCommentaire(bilan));
            FxUtils.setAnchorMargin(changeComment);
            bilansAnorectaux.add(new AnchorPane(changeComment), 1, row, 1, 1);
        }

        return nbRow;
    }

    /**
     * Adds the per-row buttons. A play button appears only when the item has a programme; a
     * compare checkbox in column 0 appears only with the licence flag set and a saved curve. nbRow
     * lets both span the item's data rows.
     */
    private void addBoutonsPicto(GridPane tableau, int col, int row, int nbRow, Affichable aff, ArrayList listCompar) {
        Programme prog = aff.getProg();

        if (prog != null) {
            Label butGo = new Label();
            // startProg reads the programme back from the user data.
            butGo.setUserData(prog);
            butGo.getStyleClass().add("playButtonTransp");
            butGo.setOnMouseClicked(this::startProg);
            FxUtils.setAnchorMargin(butGo);

            AnchorPane anchorGo = new AnchorPane(butGo);
            tableau.add(anchorGo, col, row, 1, nbRow);
        }
        if (Main.getConfig().isActivated && aff.getCourbeSauvee() != null) {
            CheckBox revoir = new CheckBox();
            // Starts ticked when the item is already in the list, so a redraw keeps the earlier
            // choices.
            revoir.setSelected(listCompar.contains(aff));

            // Every tick or untick updates the comparison list through clicRevoir.
            revoir.selectedProperty().addListener((obs, oldVal, newVal) -> clicRevoir(listCompar, newVal, aff));

            tableau.add(revoir, 0, row, 1, nbRow);
        }
    }

    //////////// Détail séance

    private void initInfoSeance() {
        try {
            // The constraints are read before any column is changed, so the reused objects are the
            // ones from the FXML layout.
            ColumnConstraints columnConstraintsVerySmall = tableauSeances.getColumnConstraints().get(0);
            ColumnConstraints columnConstraintsSmall = tableauSeances.getColumnConstraints().get(9);
            ColumnConstraints columnConstraintsGraph = tableauSeances.getColumnConstraints().get(8);

            // With no score type, column 7 (score) takes column 0's very small constraint; with
            // the licence flag set, column 0 takes column 9's constraint, making room for the
            // checkboxes.
            if (Main.getConfig().typeScore == 0) {
                tableauSeances.getColumnConstraints().set(7, columnConstraintsVerySmall);
            }
            if (Main.getConfig().isActivated) {
                tableauSeances.getColumnConstraints().set(0, columnConstraintsSmall);
            }

            // Filling the table with -1 shows every seance and sets hasTendance and hasPosition.
            // The two checks below depend on that, so they must come after this call.
            remplirTableauSeances(-1);

            if (hasTendance) {
                tableauSeances.getColumnConstraints().set(1, columnConstraintsGraph);
            }
            if (hasPosition) {
                tableauSeances.getColumnConstraints().set(2, columnConstraintsSmall);
            }

            ////////GRAPHIQUE
            ArrayList<String> etiquettes = new ArrayList<>();

            if (Main.getConfig().afficheGraphiquePagePatient) {
                ArrayList<Seance> listSeances = sessionAffiche.getListSeances();

                String datePrec = null;
                String dateUnique = null;

                // Starts at 1 so that the scaling below never divides by zero when no seance has a
                // max.
                int maxmax = 1;
                for (Seance seance : listSeances) {
                    Integer max = seance.getMax();
                    if (max != null && max > maxmax) {
                        maxmax = max;
                    }
                }
                XYChart.Series<String, Number> aSeries = new XYChart.Series<>();
                XYChart.Series<String, Number> bSeries = new XYChart.Series<>();
                // Max values are plotted as a percentage of the highest max, using integer
                // division: with a highest max of 80, a max of 40 gives 50 and a max of 33 gives
                // 41.
                for (Seance seance : listSeances) {
                    String date2 = seance.getDate();
                    // Category labels must differ, so a seance on the same date as the one before
                    // gets one more trailing space. Three seances on date d become "d", "d " and
                    // "d  ".
                    if (date2.equals(datePrec)) {
                        dateUnique = dateUnique + " ";
                    } else {
                        dateUnique = date2;
                    }
                    etiquettes.add(dateUnique);

                    if (seance.getMax() != null) {
                        aSeries.getData().add(new XYChart.Data<>(dateUnique, seance.getMax() * 100 / maxmax));
                    }
                    // The second series holds percentages for score type 1 or points for type 2,
                    // and is added to the chart only when a score type is set.
                    if (seance.getPourcentage() != null && Main.getConfig().typeScore == 1) {
                        bSeries.getData().add(new XYChart.Data<>(dateUnique, seance.getPourcentage()));
                    }
                    if (seance.getPoints() != null && Main.getConfig().typeScore == 2) {
                        bSeries.getData().add(new XYChart.Data<>(dateUnique, seance.getPoints()));
                    }
                    datePrec = date2;
                }
                // The categories are set on the axis in seance order before the data is replaced,
                // so every point has its category.
                xAxis.setCategories(FXCollections.observableList(etiquettes));
                aSeries.setName(TransientConfig.translate("Max"));
                bSeries.setName(TransientConfig.translate("Reussite"));
                // setAll replaces the series drawn for a session shown earlier.
                graphSeances.getData().setAll(aSeries);
                if (Main.getConfig().typeScore != 0) {
                    graphSeances.getData().add(bSeries);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the seance table. A progId of -1 shows every seance; any other id shows only the
     * seances for which isProgId is true, which is how clicRevoir narrows the table to the first
     * ticked programme.
     */
    private void remplirTableauSeances(int progId) {
        tableauSeances.getChildren().clear();
        // Only the first row constraint is kept, so rows added by addTendanceEtPosition for an
        // earlier table do not stay.
        tableauSeances.getRowConstraints().setAll(tableauSeances.getRowConstraints().get(0));
        Region regionRow0 = new Region();
        regionRow0.getStyleClass().add("row0GridConfig");
        tableauSeances.add(regionRow0, 0, 0, 10, 1);

        addTitleTableau(tableauSeances, "duree", 4);
        addTitleTableau(tableauSeances, "niveauStim", 5);
        // The amplitude header depends on baseZeroPatient, which also decides whether
        // createSeanceLine shows the tonus.
        addTitleTableau(tableauSeances, (Main.getConfig().baseZeroPatient) ? "AmplitudePatient" : "Amplitude", 6);
        if (Main.getConfig().typeScore != 0) {
            addTitleTableau(tableauSeances, "Reussite", 7);
        }
        if (Main.getConfig().isActivated) {
            Label revoir = new Label();
            revoir.getStyleClass().add("revoirButton");
            revoir.setOnMouseClicked(e -> comparerSeance());
            FxUtils.setAnchorMargin(revoir);
            tableauSeances.add(new AnchorPane(revoir), 0, 0);
        }

        int row = 1;
        int ligne = 0;
        ArrayList<Seance> listSeance = sessionAffiche.getListSeances();

        // A copy is reversed so that the session's own list keeps its stored order.
        ArrayList<Seance> sorted = new ArrayList<>(listSeance);
        if (Main.getConfig().triSeances) {
            Collections.reverse(sorted);
        }

        for (Seance seance : sorted) {
            if (progId == -1 || seance.isProgId(progId)) {
                // createSeanceLine returns the rows it used (2 or 3), and row moves by that
                // amount; ligne only counts the seances shown, for the alternating colour.
                row += createSeanceLine(ligne, row, seance);
                ligne++;
            }
        }
    }

    /**
     * Puts a translated, wrapping header in row 0 of the given column; shared by every table on
     * this page.
     */
    static void addTitleTableau(GridPane tableau, String name, int col) {
        Label label = new Label(TransientConfig.translate(name));
        label.setWrapText(true);
        label.getStyleClass().add("timetableau");
        tableau.add(label, col, 0);
    }

    private int createSeanceLine(int ligne, int row, Seance seance) {
        // A seance uses a title row and a value row, plus a third row for a comment when its id is
        // not -1. With id -1 the comment goes into the value row instead.
        int nbRow = (!seance.getCommentaire().isEmpty() && (seance.getId() != -1)) ? 3 : 2;

        Region regionRow = new Region();
        regionRow.getStyleClass().add(((ligne % 2 == 0) ? "grisclair" : "blanc"));
        tableauSeances.add(regionRow, 0, row, 10, nbRow);

        // Line breaks are removed from the name so the title stays on one line; it spans columns 3
        // to 6.
        Label titre = new Label(seance.getDate() + " : " + seance.getNom().replaceAll("\n", ""));
        titre.setOnMouseClicked(e -> clicSeance(seance, e));
        if (Main.getConfig().isActivated && seance.getCourbeSauvee() != null) {
            titre.getStyleClass().add("nomSeanceTableauCliquable");
        } else {
            titre.getStyleClass().add("nomSeanceTableau");
        }
        tableauSeances.add(titre, 3, row, 4, 1);

        tableauSeances.add(new Label(seance.getDuree()), 4, row + 1);
        if (seance.getStimAmplitude() != 0) {
            tableauSeances.add(new Label(seance.getStimAmplitude() + ""), 5, row + 1);
        }
        if (seance.getMax() != null) {
            // Values are shown as amplitude above the tonus. With min 5, tonus 10 and max 50 and
            // baseZeroPatient off, the text is built as "40", then "10 - 40", then "-5 - 10 - 40".
            int tonus = seance.getIntTonus();
            String amplitude = String.format("%d", (seance.getMax() - tonus));
            if ((!Main.getConfig().baseZeroPatient) & (seance.getTonus() != null)) {
                amplitude = String.format("%s - %s", seance.getTonus(), amplitude);
            }
            if (seance.getMin() != null) {
                amplitude = String.format("%s - %s", (seance.getMin() - tonus), amplitude);
            }
            tableauSeances.add(new Label(amplitude), 6, row + 1);
        }
        // Only the score matching typeScore is shown: a percentage for 1, points for 2.
        if (seance.getPourcentage() != null && Main.getConfig().typeScore == 1) {
            tableauSeances.add(new Label(seance.getPourcentage() + " %"), 7, row + 1);
        }
        if (seance.getPoints() != null && Main.getConfig().typeScore == 2) {
            tableauSeances.add(new Label(seance.getPoints() + ""), 7, row + 1);
        }
        // For programmes with biofeedback, the channel names go in column 7 of the title row.
        if (seance.prog != null && seance.prog.containBFB()) {
            tableauSeances.add(getLabelVoies(seance.prog), 7, row);
        }

        if (seance.getProg() != null && seance.getProg().pngExist()) {
            Label profil = new Label();
            profil.setMinHeight(40);
            // The programme's profile picture, named after its id, fills column 8 over both main
            // rows.
            FxUtils.setBackGround(profil, seance.getProg().getId() + ".png", 75, false);
            FxUtils.setAnchorMargin(profil, 5, 5, 5, 5);
            AnchorPane anchorProfil = new AnchorPane(profil);
            tableauSeances.add(anchorProfil, 8, row, 1, 2);
        }

        addBoutonsPicto(tableauSeances, 9, row, 2, seance, seanceCompar);

        if (!seance.getCommentaire().isEmpty()) {
            TextFlow comment = new TextFlow(new Text(seance.getCommentaire()));
            // The comment row is the third row when the seance id is not -1, otherwise the value
            // row, matching the nbRow computed above.
            int rowCom = (seance.getId() != -1) ? row + 2 : row + 1;
            tableauSeances.add(comment, 4, rowCom, 5, 1);
        }

        addTendanceEtPosition(tableauSeances, row, seance);

        AnchorPane changeComment = new AnchorPane();
        changeComment.getStyleClass().add("commentButton");
        changeComment.setOnMouseClicked(e -> modifCommentaire(seance));
        // The edit button sits in column 3 of the last row used by the seance, whatever nbRow is.
        tableauSeances.add(changeComment, 3, row + nbRow - 1, 1, 1);

        return nbRow;
    }

    private void addTendanceEtPosition(GridPane tableau, int row, Seance seance) {
        // Draws the trend canvas (85 by 55) over the seance's two main rows. Row constraints are
        // added until rows up to row + 1 exist, each at least half the canvas height; for row 3
        // the list grows to five entries.
        if (Main.getConfig().isActivated && seance.hasTendance()) {
            hasTendance = true;
            Canvas canvas = seance.getCanvasTendance(85, 55);

            RowConstraints rc = new RowConstraints();
            rc.setMinHeight(canvas.getHeight() / 2);

            while (tableau.getRowConstraints().size() < row + 2) {
                tableau.getRowConstraints().add(rc);
            }
            tableau.add(canvas, 1, row, 1, 2);
        }

        // Position 0 draws nothing; 1, 2 and 3 each add their own style class to a fixed 50 by 55
        // box in column 2, and setting hasPosition makes initInfoSeance widen that column.
        if (seance.position != 0) {
            hasPosition = true;
            AnchorPane position = new AnchorPane();
            position.getStyleClass().add("positionPatient");
            if (seance.position == 1) {
                position.getStyleClass().add("patientAllongeBleu");
            }
            if (seance.position == 2) {
                position.getStyleClass().add("patientAssisBleu");
            }
            if (seance.position == 3) {
                position.getStyleClass().add("patientDeboutBleu");
            }
            position.setMinWidth(50);
            position.setMaxWidth(50);
            position.setMinHeight(55);
            position.setMaxHeight(55);
            tableauSeances.add(position, 2, row, 1, 2);
        }
    }

    /**
     * The new comment is stored only when the popup returns a value, and the whole right side is
     * redrawn to show it.
     */
    private void modifCommentaire(Affichable aff) {
        Optional<String> s = Utils.popupReadMultiline("modifier_commentaire", aff.getCommentaire());
        if (s.isPresent()) {
            aff.setCommentaire(s.get());
            afficheDroite();
        }
    }

    /**
     * A second channel of -1 means the programme uses one channel only. The label turns red if
     * either channel is flagged by isBTforbidden.
     */
    private Label getLabelVoies(Programme prog) {
        String voies = Biostim.nomOfVoie(prog.getVoieBFB1());
        if (prog.getVoieBFB2() != -1) {
            voies += " / " + Biostim.nomOfVoie(prog.getVoieBFB2());
        }
        Label res = new Label(voies);
        if (Biostim.isBTforbidden(prog.getVoieBFB1()) || Biostim.isBTforbidden(prog.getVoieBFB2())) {
            res.getStyleClass().add("texteRouge");
        }
        return res;
    }

    /////////////////////////////action sur le tableau formulaire

    private void clicFormulaire(MouseEvent event) {
        try {
            // The user data is the full stored file name set in ajouteBoutonForm.
            Region target = (Region) event.getSource();
            String form = (String) target.getUserData();

            // A primary click finds the file in the patients "/bilan/" folder with
            // findFileWhateverEncoded and opens it.
            if (event.getButton() == MouseButton.PRIMARY) {
                File f = Utils.findFileWhateverEncoded(Main.getConfig().getRepPatients() + "/bilan/", form);
                Pdf.ouvreFichier(f);

            } else if (sessionAffiche == patient.getSessions().get(0)) {
                ContextMenu contextMenuForm = new ContextMenu();
                MenuItem item = new MenuItem(TransientConfig.translate("delete"));
                item.setOnAction(action -> {
                    sessionAffiche.getListForm().remove(form);
                    afficheDroite();
                });
                contextMenuForm.getItems().add(item);

                contextMenuForm.show((Node) event.getSource(), event.getScreenX(), event.getScreenY());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////// onglet ajout formulaire

    @FXML
    private void placerFormulaire() {

        String fichierModele = comboForm.getSelectionModel().getSelectedItem();
        if (fichierModele != null) {
            Path source;
            // The personal entry asks for a file, and leaving the chooser empty stops here. Any
            // other entry is a model file from the application's appData bilan folder for the
            // current language.
            if (fichierModele.equals(TransientConfig.translate("document_personnalise"))) {
                FileChooser fileChooser = new FileChooser();
                File file = fileChooser.showOpenDialog(Main.sceneMain.getWindow());
                if (file == null) {
                    return;
                }
                source = file.toPath();
                fichierModele = source.getFileName().toString();
            } else {
                source = Paths.get(Computer.absolutePath + "appData/bilan" + TransientConfig.langueSuffixe + "/" + fichierModele);
            }
            Date aujourdhui = new Date();
            String tagDate = Utils.formatDateFormulaire.format(aujourdhui);

            // Builds "<first>-<last>_<date tag>_<model name>", the layout ajouteBoutonForm splits
            // apart later. The names come from the text fields as currently shown, not from the
            // saved patient.
            String nomFichierDestination = firstNameField.getText() + "-" + lastNameField.getText() + "_" + tagDate + "_" + fichierModele;
            Path destination = Paths.get(Main.getConfig().getRepPatients() + "/bilan/" + nomFichierDestination);

            try {
                try { //mode en remplissage de formulaire
                    PdfReader reader = new PdfReader(source.toString());
                    PdfStamper pdfout = new PdfStamper(reader, Files.newOutputStream(destination));
                    AcroFields form1 = pdfout.getAcroFields();

                    Map<String, AcroFields.Item> fields = form1.getFields();

                    // Each field is filled only if the PDF form has a field with that exact name,
                    // so models without a given field are left as they are.
                    if (fields.containsKey("Nom")) {
                        form1.setField("Nom", lastNameField.getText());
                    }
                    if (fields.containsKey("Prenom")) {
                        form1.setField("Prenom", firstNameField.getText());
                    }
                    if (!Main.getConfig().noPraticienInForm && fields.containsKey("Praticien")) {
                        // With several kines and a non-empty selected name, that name is used;
                        // otherwise the practitioner is the account's first and last name from
                        // Config.
                        String nomKine = (kineField == null) ? null : kineField.getSelectionModel().getSelectedItem();
                        if (Main.getConfig().multiKine && nomKine != null && !nomKine.isEmpty()) {
                            form1.setField("Praticien", nomKine);
                        } else {
                            form1.setField("Praticien", Main.getConfig().comptePrenom + " " + Main.getConfig().compteNom);
                        }
                    }
                    if (fields.containsKey("Date")) {
                        String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(aujourdhui);
                        form1.setField("Date", date);
                    }
                    // The motif index picks the matching export option of the "Motif" list field:
                    // index 2 gives the third option. An index past the end of the options leaves
                    // the field empty.
                    int nbMotif = motifField.getSelectionModel().getSelectedIndex();
                    if (fields.containsKey("Motif") && (nbMotif != -1)) {
                        String[] motifs = form1.getListOptionExport("Motif");
                        if (nbMotif < motifs.length) {
                            form1.setField("Motif", motifs[nbMotif]);
                        }
                    }

                    if (fields.containsKey("NomComplet")) {
                        form1.setField("NomComplet", firstNameField.getText() + " " + lastNameField.getText());
                    }
                    if (fields.containsKey("nbSeances")) {
                        form1.setField("nbSeances", sessionAffiche.getListSeances().size() + "");
                    }
                    if (fields.containsKey("Techniques")) {
                        // Builds a list of techniques without repeats: any seance with a max adds
                        // biofeedback once, and any seance with a positive stimulation amplitude
                        // adds stimulation once, joined by ", ".
                        StringBuilder res = new StringBuilder();
                        for (Seance s : sessionAffiche.getListSeances()) {
                            if (s.getMax() != null && res.indexOf(TransientConfig.translate("biofeedback")) == -1) {
                                if (res.length() != 0) {
                                    res.append(", ");
                                }
                                res.append(TransientConfig.translate("biofeedback"));
                            }
                            if (s.getStimAmplitude() > 0 && res.indexOf(TransientConfig.translate("stimulation")) == -1) {
                                if (res.length() != 0) {
                                    res.append(", ");
                                }
                                res.append(TransientConfig.translate("stimulation"));
                            }
                        }
                        form1.setField("Techniques", res.toString());
                    }
                    // Closing the stamper writes the filled PDF to the destination.
                    pdfout.close();
                } catch (Exception ignored) { //si pas champs à remplir on copie le fichier pdf tel quel
                    // Any failure while filling, such as a file that is not a PDF form, falls back
                    // to copying the source file unchanged.
                    Files.copy(source, destination);
                }
                // The new name is recorded in the session and drawn as a row straight away,
                // without a full redraw.
                sessionAffiche.getListForm().add(nomFichierDestination);
                ajouteBoutonForm(nomFichierDestination);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ////////////////////// bas: commentaire

    @FXML
    private void sauverCommentaire() {
        try {
            // A comment is stored as a new Seance built from the chosen type label and the text,
            // so it appears in the seance table after the redraw.
            Seance seance = new Seance(typeComment.getSelectionModel().getSelectedItem(), textComment.getText());

            sessionAffiche.getListSeances().add(seance);
            afficheDroite();
            textComment.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////// comparer

    private void comparerSeance() {
        if (!seanceCompar.isEmpty()) {
            // The review view gets the same list object, not a copy, so the trimming below also
            // applies to what it shows.
            RevoirController.listSeances = seanceCompar;

            // On limite à 4 lignes par graphique (sinon on ne voit plus rien)
            while (seanceCompar.size() > 4) {
                seanceCompar.remove(4);
            }
            Main.changeCenterView("patient", "revoir", Main.menu.patientButton);
        }
    }

    /**
     * Static because the bilan tables can be built without an instance. The list is handed over by
     * reference, trimmed to its first four entries, and the view switches to the bilan review.
     */
    private static void comparerBilan(ArrayList<Bilan> bilanCompar, boolean isAnorectal) {
        if (!bilanCompar.isEmpty()) {
            RevoirBilan.listBilans = bilanCompar;
            RevoirBilan.isAnorectal = isAnorectal;
            // On limite à 4 lignes par graphique (sinon on ne voit plus rien)
            while (bilanCompar.size() > 4) {
                bilanCompar.remove(4);
            }
            Main.changeCenterView("patient", "revoirBilan", Main.menu.patientButton);
        }
    }

    private void clicBilan(Bilan bilan, boolean isAnorectal, MouseEvent event) {
        // A right click offers deletion, done by the bilan against the shown session, followed by
        // a redraw. Any other click opens the review for this single bilan, when it has a saved
        // curve and the licence flag is set.
        if (event.getButton() == MouseButton.SECONDARY) {
            try {
                ContextMenu contextMenu = new ContextMenu();
                MenuItem item1 = new MenuItem(TransientConfig.translate("suppression"));
                item1.setOnAction(action -> {
                    bilan.supprime(sessionAffiche);
                    afficheDroite();
                });
                contextMenu.getItems().addAll(item1);
                contextMenu.show(Main.sceneMain.getWindow(), event.getScreenX(), event.getScreenY());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Main.getConfig().isActivated && bilan.getCourbeSauvee() != null) {
                RevoirBilan.listBilans = new ArrayList<>(Collections.singletonList(bilan));
                RevoirBilan.isAnorectal = isAnorectal;

                Main.changeCenterView("patient", "revoirBilan", Main.menu.patientButton);
            }
        }
    }

    private void clicSeance(Seance seance, MouseEvent event) {
        // Works like clicBilan for seances: a right click deletes, and any other click reviews
        // this one seance if a saved curve exists.
        if (event.getButton() == MouseButton.SECONDARY) {
            try {
                ContextMenu contextMenu = new ContextMenu();
                MenuItem item1 = new MenuItem(TransientConfig.translate("suppression"));
                item1.setOnAction(action -> {
                    seance.supprime(sessionAffiche);
                    afficheDroite();
                });
                contextMenu.getItems().addAll(item1);
                contextMenu.show(Main.sceneMain.getWindow(), event.getScreenX(), event.getScreenY());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Main.getConfig().isActivated && seance.getCourbeSauvee() != null) {
                RevoirController.listSeances = new ArrayList<>(Collections.singletonList(seance));
                Main.changeCenterView("patient", "revoir", Main.menu.patientButton);
            }
        }
    }

    private void clicRevoir(ArrayList listCompar, Boolean selected, Affichable affichable) {
        // -2 means the filter stays as it is. The first item ticked sets the filter to its
        // programme id; unticking the last one sets -1, showing every seance again.
        int prog = -2;
        if (selected) {
            listCompar.add(affichable);
            if (listCompar.size() == 1) {
                prog = affichable.getProg().getId();
            }
        } else {
            listCompar.remove(affichable);
            if (listCompar.isEmpty()) {
                prog = -1;
            }
        }

        // Only the seance list filters its table; ticking bilans never narrows a table.
        if ((prog != -2) && listCompar == seanceCompar) {
            remplirTableauSeances(prog);
        }
    }

    ///////////// Commun

    @FXML
    private void startProg(MouseEvent event) {
        Node target = (Node) event.getSource();
        Programme prog = (Programme) target.getUserData();

        Main.setCategorie("patient");
        // A copy of the programme is started, so the run does not change the Programme held by the
        // table.
        new ProgEnCours(prog.copy());
    }

    public void imprime() {
        // Prints the patient block and the session block into one PDF named after the patient.
        Pdf.createPDF(printPatient, printSession, patient.getName());
    }
}

/*
 * Shows the patient list with search, a confidential mode, archive and delete actions, and an
 * optional bar of practitioner buttons that filters the list. Each refresh rebuilds the rows from
 * the db folder through PatientFile.getPatientFiles. Rows are filtered by the practitioner number
 * held in the config and by the search text. Clicks load the chosen patient and switch to the
 * evaluation view. Dialogs that wait for an answer run on worker threads, and any screen change
 * after them goes back to the FX thread through Platform.runLater.
 */
package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Kines;
import com.zalmetix.biostim.zdata.Patient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class patientListViewController extends Controller {

    @FXML
    private Region scrollKines;
    @FXML
    private VBox kineList, patientList;
    @FXML
    private TextField searchField;
    @FXML
    private CheckBox checkConfidentiel, checkArchive;
    /**
     * True when names are masked, which happens only in confidential mode with more than one row
     * listed.
     */
    private boolean cacheNom;
    private Kines kines;
    /**
     * Practitioner button that is currently selected, or null when no filter is active.
     */
    private ToggleButton boutonKineSelect;
    /**
     * Placeholder row shown first whenever Main.tempPatient is set. It is recognised by identity
     * and has no delete or archive buttons.
     */
    final static PatientFile tempPatient = new PatientFile("000", "Patient");
    /**
     * Width basis for the rows and the search field: the widest full name or "M... M...",
     * whichever is larger, times 2.5.
     */
    private double tailleMax;

    @Override
    public void setMain() {
        checkConfidentiel.setSelected(Main.getConfig().modeConfidentiel);
        Text text = new Text("M... M...");
        tailleMax = text.getLayoutBounds().getWidth();
        // Archived patients are measured too, so the width does not change when the archive box is
        // ticked.
        for (PatientFile p : PatientFile.getPatientFiles(true)) {
            text = new Text(p.getNomCache(false));
            tailleMax = Math.max(tailleMax, text.getLayoutBounds().getWidth());
        }
        tailleMax = tailleMax * 2.5;
        searchField.setMaxWidth(tailleMax * 1.5);
        refreshPatients();
        // Practitioner buttons are loaded only in multi-practitioner mode; otherwise their area is
        // hidden.
        if (Main.getConfig().multiKine) {
            kines = Utils.fromJsonFile(Main.getConfig().getKineJson(), Kines.class);
            refreshKines();
        } else FxUtils.setVisibility(scrollKines, false);
    }

    @FXML
    private void refreshPatients() { // assez compliqué à cause des kinés et de l'archive
        try {
            patientList.getChildren().clear();
            ArrayList<PatientFile> listPatient = PatientFile.getPatientFiles(checkArchive.isSelected());
            String search = searchField.getText().toLowerCase();
            ArrayList<PatientFile> selection = new ArrayList<>();
            for (PatientFile p : listPatient) {
                // Config kine -1 shows every patient. Any other number keeps only the files
                // carrying that suffix, so patients without a suffix are hidden. The search is a
                // case-insensitive substring test on the first or the last name.
                if ((p.kine == Main.getConfig().kine || Main.getConfig().kine == -1) &&
                        (p.getFirstName().toLowerCase().contains(search) || p.getLastName().toLowerCase().contains(search))) { // insensible à la casse
                    selection.add(p);
                }
            }
            // A single match is always shown in full.
            cacheNom = checkConfidentiel.isSelected() && selection.size() > 1;
            // The placeholder is added ahead of the filtered rows and ignores the search.
            if (Main.tempPatient != null) createItemList(tempPatient);
            for (PatientFile patientFile : selection) {
                createItemList(patientFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createItemList(PatientFile patient) {
        Pane pane1 = new Pane();
        Label name = new Label(patient.getNomCache(cacheNom));
        Pane pane2 = new Pane();
        Button supprIcon = new Button();
        ToggleButton archIcon = new ToggleButton();
        // The two growing panes on either side keep the name centred; the buttons are appended
        // after them.
        HBox hbox = new HBox(20, pane1, name, pane2);
        if (patient != tempPatient) hbox.getChildren().addAll(supprIcon, archIcon);
        hbox.setMaxWidth(tailleMax + 300);
        supprIcon.getStyleClass().add("iconPatientSuppr");
        supprIcon.setOnMouseClicked(e -> cliqueDelete(patient));
        archIcon.setSelected(patient.isArchive());
        archIcon.getStyleClass().add("iconPatientArch");
        archIcon.setOnMouseClicked(e -> clicArchive(patient));
        hbox.getStyleClass().add("itemListPatient");
        HBox.setHgrow(pane1, Priority.ALWAYS);
        HBox.setHgrow(pane2, Priority.ALWAYS);
        // Each row handler captures its own PatientFile, so rebuilding the list also rebuilds the
        // handlers.
        hbox.setUserData(patient);
        hbox.setOnMouseClicked(e -> cliquePatient(patient));
        hbox.setOnMouseEntered(e -> mouseEntered(patient, name));
        hbox.setOnMouseExited(e -> mouseExited(patient, name));
        patientList.getChildren().add(hbox);
    }

    private void refreshKines() {
        kineList.getChildren().clear();
        // nums and noms are read at the same index, and each button keeps its number as user data
        // for selectKine.
        for (int i = 0; i < kines.nums.size(); i++) {
            int num = kines.nums.get(i);
            ToggleButton boutonKine = new ToggleButton(kines.noms.get(i));
            boutonKine.getStyleClass().add("itemListKine");
            boutonKine.setOnMouseClicked(this::selectKine);
            boutonKine.setUserData((num));
            if (Main.getConfig().kine == num) {
                boutonKineSelect = boutonKine;
                boutonKine.setSelected(true);
            }
            kineList.getChildren().add(boutonKine);
        }
    }

    /**
     * Used for the log, so names are masked there even outside confidential mode.
     */
    private String cacheNomToujours(String nom) {
        if (nom.isEmpty()) {
            return nom;
        }
        return nom.charAt(0) + "...";
    }

    @FXML
    private void changeConfidentiel() {
        Main.getConfig().setModeConfidentiel(checkConfidentiel.isSelected());
        refreshPatients();
    }

    @FXML
    private void redirectToNewPatient() {
        try {
            new Thread(() -> {
                // The consent dialog waits for an answer, so it runs off the FX thread; the view
                // change is then posted back. A refusal leaves everything unchanged.
                boolean res = Utils.popupAlertAndWaitAvecTitre(TransientConfig.translate("consentement"), TransientConfig.translate("detailConsentement"),
                        TransientConfig.translate("accepter"));
                if (!res) return;
                Main.setCurrentPatient(new Patient());
                Utils.debugInfo("creation d'un nouveau patient");
                Platform.runLater(() -> Main.changeCenterView("patient", "bilan", Main.menu.patientButton));
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mouseEntered(PatientFile patientFile, Label name) {
        if (cacheNom) name.setText(patientFile.getFirstName() + " " + patientFile.getLastName());
    }

    private void mouseExited(PatientFile patientFile, Label name) {
        if (cacheNom) name.setText(patientFile.getNomCache(true));
    }

    private void cliquePatient(PatientFile patientFile) {

        // The placeholder opens the evaluation view without loading a file. A real entry is loaded
        // from its JSON file, and nothing happens when the load returns null.
        if (patientFile == tempPatient) Main.changeCenterView("patient", "bilan", Main.menu.patientButton);
        else {
            Patient patient = Patient.patientFromJson(patientFile.getFileName());
            if (patient != null) {
                Utils.debugInfo("s\u00e9lection patient : " + cacheNomToujours(patient.getFirstName()) + " " + cacheNomToujours(patient.getLastName()));
                Main.setCurrentPatient(patient);
                Main.changeCenterView("patient", "bilan", Main.menu.patientButton);
            }
        }
    }

    private void cliqueDelete(PatientFile patient) {
        File file = new File(Main.getConfig().getRepPatients() + "/db/" + patient.getFileName());
        new Thread(() -> {
            try {
                if (Utils.popupDialog(TransientConfig.translate("confirmer_suppression"))) {
                    // Creates the trash folder the first time it is needed. A file of the same
                    // name already in trash is replaced.
                    new File(Main.getConfig().getRepPatients() + "/trash").mkdirs(); // cas aucune suppression
                    Files.copy(Paths.get(Main.getConfig().getRepPatients() + "/db/" + patient.getFileName()), Paths.get(Main.getConfig().getRepPatients() + "/trash/" + patient.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    // The db copy is removed only after the copy succeeds, since a failed copy
                    // throws first. The list reads only db, so the entry disappears on refresh.
                    file.delete();
                    Utils.debugInfo("%s supprim\u00e9", patient.getFileName());
                    Platform.runLater(this::refreshPatients);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void clicArchive(PatientFile patient) {
        File file = new File(Main.getConfig().getRepPatients() + "/db/" + patient.getFileName());
        String newFile;
        // Archiving toggles the '@' prefix in the file name, for example "Jean_Dupont.json"
        // becomes "@Jean_Dupont.json". When the archive box is unticked, the refresh then hides
        // the entry.
        if (patient.isArchive()) newFile = patient.getFileName().substring(1);
        else newFile = "@" + patient.getFileName();
        file.renameTo(new File(Main.getConfig().getRepPatients() + "/db/" + newFile));
        refreshPatients();
    }


    @FXML
    private void addKine() {
        Optional<String> result = Utils.popupReadVal("name", "");
        if (result.isPresent()) {
            // A cancelled or empty name adds nothing.
            if (!result.get().isEmpty()) {
                kines.add(result.get());
                refreshKines();
            }
        }
    }

    private void selectKine(MouseEvent event) {
        ToggleButton target = ((ToggleButton) event.getSource());
        int num = (int) target.getUserData();
        // Right click offers deletion; any other button toggles the filter.
        if (event.getButton() == MouseButton.SECONDARY) { // clic droit sur un kiné (suppression)
            initContextMenu(event, num);
        } else {
            // Clicking the selected button again clears the filter (-1). Clicking another button
            // moves the selection to it and stores its number in the config.
            if (target == boutonKineSelect) {
                Main.getConfig().setKine(-1);
                boutonKineSelect.setSelected(false);
                boutonKineSelect = null;
            } else {
                if (boutonKineSelect != null) boutonKineSelect.setSelected(false);
                boutonKineSelect = target;
                boutonKineSelect.setSelected(true);
                Main.getConfig().setKine(num);
            }
            refreshPatients(); // pour corriger les patients affichés
        }
    }

    private void initContextMenu(MouseEvent event, int num) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem item = new MenuItem(TransientConfig.translate("delete"));
        item.setOnAction(e -> {
            // Deleting the practitioner used as the filter resets the filter first, so the list is
            // not left filtered on a number that no longer exists.
            if (boutonKineSelect == event.getSource()) { // suppression de la cible
                Main.getConfig().setKine(-1);
                refreshPatients();
            }
            kines.delete(num);
            refreshKines();
        });
        contextMenu.getItems().add(item);
        contextMenu.show((Node) event.getSource(), event.getScreenX(), event.getScreenY());
    }
}

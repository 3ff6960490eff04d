/*
 * Replays one or more recorded biofeedback sessions as curves that scroll horizontally in a JavaFX
 * scroll pane. setMain defers init until the pane has a real size; init then creates one check box
 * per session and reads each session's saved curve file into parallel per-session lists, and
 * drawPane rebuilds the whole pane from those lists. Every parallel list, check box, colour and
 * curve list is indexed by the session's position in listSeances, and decodeJSON pads the lists on
 * failure so the indices stay aligned. Three display modes exist: the full recording, an average
 * over one profile cycle, and an animated overlay of successive cycles. Mouse handlers turn pixels
 * into seconds through the scroll value, place reference and print markers for the PDF export, and
 * held buttons repeatedly change the vertical scale maxima and redraw.
 */
package com.zalmetix.biostim.view.patient;

import static com.zalmetix.biostim.graph.FxUtils.addLabelTemps;
import static com.zalmetix.biostim.graph.FxUtils.setVisibility;
import static com.zalmetix.biostim.utils.Biostim.nomOfVoie;
import static com.zalmetix.biostim.utils.TransientConfig.translate;
import static com.zalmetix.biostim.utils.Utils.findFileWhateverEncoded;
import static com.zalmetix.biostim.utils.Utils.getIntDelta;
import static com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimation.postPositionneEvent;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.main.MenuController;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Profil;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polyline;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * init reads listSeances.get(0) without a check, so the static session list must hold at least one
 * session before setMain runs.
 */
public class RevoirController extends Controller {
    /**
     * Shared static session list; position i here is also index i in checkBoxes, checkTexts,
     * couleurs and every tab* list.
     */
    static ArrayList<Seance> listSeances;
    /**
     * Colour for a session's curves, events and check-box text when more than one session is
     * shown, picked by session index; holds four entries.
     */
    static final ArrayList<String> couleurs = new ArrayList<>(Arrays.asList("limegreen", "orchid", "blue", "orange"));

    @FXML
    private HBox entete;
    @FXML
    private HBox hboxLimMax1, hboxLimMax2;
    @FXML
    private VBox vboxLimMax2;
    @FXML
    private CheckBox checkA, checkB, checkMvt;
    @FXML
    public Label valLimMax1, valLimMax2;
    @FXML
    private ScrollPane scrollPaneRevoir;
    @FXML
    private Label logoMenuBasBiostim;
    @FXML
    private ComboBox<String> choixTypeAff;
    @FXML
    private CheckBox profilBox;

    private Pane animRoot;
    /**
     * Set in init as width × scroll speed / 200; for example a 1000 px pane at speed 100 gives 500
     * px per second.
     */
    private double nbPixelParSeconde; // Nb de pixels par seconde
    /**
     * Height kept for the horizontal scroll bar and subtracted from the pane height in every
     * vertical pixel conversion.
     */
    private final double hauteurScroll = 20;
    /**
     * Fraction of the visible width where time 0 sits: pixOfTime adds 0.2 × width, so with hvalue
     * in seconds the instant hvalue always lies at this cursor position.
     */
    private final double positionCursor = 0.2;
    private Profil profil;
    /**
     * Used in drawPane as the ribbon stroke width, as a percentage of the drawing height.
     */
    private static final int epaisseurProfil = 7; // En %age

    /**
     * Largest last timestamp, in seconds, over all decoded sessions; it is the displayed duration
     * in full mode.
     */
    private double maxDuree = 0;
    /**
     * Each of these lists gets exactly one entry per session in decodeJSON, in listSeances order,
     * including on failure.
     */
    private final ArrayList<double[]> tabTemps = new ArrayList<>();
    private final ArrayList<double[]> tabNiveauVoie1 = new ArrayList<>();
    /**
     * An entry is null when the session's "niveauVoie2" array is empty; several methods test this
     * null to skip channel 2.
     */
    private final ArrayList<double[]> tabNiveauVoie2 = new ArrayList<>();
    /**
     * An entry is null when the session has no usable "mvt" array.
     */
    private final ArrayList<double[]> tabMvt = new ArrayList<>();
    private final ArrayList<double[]> tabTempsEvt = new ArrayList<>();
    private final ArrayList<String[]> tabEvents = new ArrayList<>();
    private boolean hasVoie2 = false, hasMvt = false;

    /**
     * Filled only when a profile exists: per-bin sums over profile cycles, divided by the matching
     * tabNbVal counts when drawn.
     */
    private final ArrayList<double[]> tabMoyenne1 = new ArrayList<>();
    private final ArrayList<double[]> tabMoyenne2 = new ArrayList<>();
    private final ArrayList<double[]> tabMoyenneMvt = new ArrayList<>();
    private final ArrayList<int[]> tabNbVal = new ArrayList<>();

    /**
     * Full-scale values of the channel 1 and 2 axes; they start at the largest getMaxAff /
     * getMaxAff2 over sessions and the +/- buttons keep them within 1 to 4000.
     */
    private int max1, max2;

    /**
     * Rebuilt on each drawPane; updateSelection toggles visibility by the same session index.
     */
    private ArrayList<Polyline> courbesVoie1, courbesVoie2, courbesVoieMvt;
    /**
     * Event lines and labels per session; only full mode fills it, so it can be shorter than the
     * curve lists.
     */
    private ArrayList<ArrayList<Node>> events;
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private final ArrayList<String> checkTexts = new ArrayList<>();

    private final Polyline marqueurSouris = new Polyline();
    private final Label labelSouris = new Label();
    private final Polyline marqueurStart = new Polyline();
    /**
     * Time of the reference marker, or null; while set, the mouse label shows time relative to it.
     */
    private Double marqueurStartTime = null;
    private final Polyline startPrint = new Polyline();
    private final Polyline stopPrint = new Polyline();
    /**
     * Print bounds in seconds, null when unset; setMarqueurSouris clears whichever one would leave
     * stop before start.
     */
    private Double tStartPrint, tStopPrint;
    /**
     * True while the right-click menu is open, so moving or leaving the mouse does not move the
     * marker or rewrite check-box texts.
     */
    private boolean menuOuvert = false;
    /**
     * Seconds shown: the profile duration in average or overlay mode, maxDuree in full mode; also
     * used as the scroll pane's hmax.
     */
    private double dureeAffichage;
    private double totalWidthGame;
    private ProgressIndicator waiting;
    private boolean showProfil = false;
    /**
     * Start time of the profile cycle dessineSuperposition draws next.
     */
    private double currentSuperpTime;
    /**
     * Pending delay before the next overlay cycle; drawPane stops it so an older animation does
     * not draw onto the rebuilt pane.
     */
    private PauseTransition pauseSuperp;
    /**
     * Curves of the most recently drawn overlay cycle, thinned before the next cycle is drawn.
     */
    Polyline lastCourbeVoie1;
    Polyline lastCourbeVoie2;
    Polyline lastCourbeMvt;

    /**
     * Repeat timer for a held +/- button; compteurTemp counts its 40 ms ticks to delay the repeat.
     */
    private Timeline holdBouton;
    private int compteurTemp; // pour gestion du bouton mantenu appuyé (menthode hodMouse...)

    /**
     * Clears the left panel, sets the logo and queues init on the FX thread so the layout has run
     * before sizes are read.
     */
    @Override
    public void setMain() {
        try {
            Main.mainLayout.setLeft(null);
            FxUtils.setBackGroundInJar(logoMenuBasBiostim, MenuController.logoName, 150, false);
            Platform.runLater(this::init);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() { // Par Platform.runLater
        // Re-queues itself while the pane is under 20 px in either dimension; the retry applies
        // only while this controller is current, so a replaced view does not keep re-queueing.
        if (Main.currentController == this && (scrollPaneRevoir.getWidth() < 20 || scrollPaneRevoir.getHeight() < 20)) {
            Platform.runLater(this::init); // Temporisation pour que les dimensions soient initialisée par le gridpane
            return;
        }
        try {
            FxUtils.adjustHboxReglageStyle(hboxLimMax1, "0000", 1.2, null);
            FxUtils.adjustHboxReglageStyle(hboxLimMax2, "0000", 1.2, null);

            // Checkbox
            int nbCompar = listSeances.size();
            // Width per session header column: pane width less 20 px per session and 20 px margin,
            // divided by 4 for four sessions and by 3 otherwise; e.g. 1000 px and 2 sessions gives
            // (1000 − 40 − 20) / 3 ≈ 313 px.
            double size = (scrollPaneRevoir.getWidth() - nbCompar * 20 - 20) / (nbCompar == 4?4:3);
            // Check box pour le tableau des courbes
            for (int i = 0; i < nbCompar; i++) {
                // The check boxes must exist before decodeSeance, which fetches them by session
                // index.
                CheckBox checkBox = new CheckBox();
                checkBoxes.add(checkBox);
                checkBox.setSelected(true);
                checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> updateSelection());
                StackPane.setAlignment(checkBox, Pos.CENTER_LEFT);
                StackPane anchorPane = new StackPane(checkBox);
                anchorPane.setPrefWidth(size);
                anchorPane.setMaxWidth(size);
                anchorPane.setMinWidth(size);
                entete.getChildren().add(anchorPane);
            }
            // Channel B and movement are ticked by default only when a single session is shown.
            checkB.setSelected(nbCompar == 1);
            checkMvt.setSelected(nbCompar == 1);
            if (listSeances.size() == 1) {  // En cas de seance simple, on affiche les statistiques et la tendance
                Seance seance = listSeances.get(0);
                // A negative per-mille deficit leaves the statistics grid out.
                if (seance.deficitContractionPourMille >= 0) {
                    showStats(seance);
                }
                if (seance.hasTendance()) {
                    afficheTendance();
                }
            }
            // A profile is kept only when the first session's programme has exactly one BFB page;
            // without it the mode selector and profile box are hidden and dessineCourbe always
            // draws the full recording.
            Programme progPremiereSeance = listSeances.get(0).getProg();
            if (progPremiereSeance != null && progPremiereSeance.countBFBPages() == 1) {
                profil = progPremiereSeance.getFirstProfil();
            }
            // profil must be set before this loop, because decodeJSON computes cycle averages only
            // when profil is non-null.
            for (Seance seance : listSeances) {
                max1 = Math.max(max1, seance.getMaxAff());
                max2 = Math.max(max2, seance.getMaxAff2());
                decodeSeance(seance);
            }
            // Writes the initial check-box texts (description plus channel names) once every
            // session has been decoded.
            exitMouse();
            setVisibility(checkB, hasVoie2);
            setVisibility(vboxLimMax2, hasVoie2);
            setVisibility(checkMvt, hasMvt);

            // The scroll value is in seconds (hmax is set to the duration), so both wheel events
            // and scroll-bar changes go through deplaceScroll's clamping.
            scrollPaneRevoir.setOnScroll(this::deplaceScroll);
            scrollPaneRevoir.hvalueProperty().addListener(observable -> deplaceScroll(null));
            scrollPaneRevoir.setHbarPolicy(ScrollBarPolicy.ALWAYS);
            scrollPaneRevoir.setOnMouseMoved(this::moveMouse);
            scrollPaneRevoir.setOnMouseExited(e -> exitMouse());

            // Worked example: pane 1200 px, speed 50 → 1200 × 50 / 200 = 300 px per second.
            nbPixelParSeconde = scrollPaneRevoir.getWidth() * Main.getConfig().getVitesseDefilement() / 200;
            // Pour création ligne quadrillage vertical sur écran
            animRoot = new Pane();
            // Vertical grid lines every 5 seconds, starting at the x where time 0 is drawn.
            animRoot.setBackground(FxUtils.getBackGroundQuadrille(false, 0,
                    (int) (scrollPaneRevoir.getHeight() - hauteurScroll), scrollPaneRevoir.getWidth() * positionCursor, nbPixelParSeconde * 5));
            scrollPaneRevoir.setContent(animRoot);
            waiting = new ProgressIndicator();
            waiting.getStyleClass().add("waiting");
            waiting.setVisible(false);

            choixTypeAff.setVisible(profil != null);
            choixTypeAff.getItems().addAll(translate("Complet"),translate("Moyenne"));
            // The overlay mode always reads session 0, so it is offered for a single session only.
            if (listSeances.size() == 1) {  // La superposition n'est proposée que pour une seance simple
                choixTypeAff.getItems().add(translate("Superposition"));
            }
            choixTypeAff.getSelectionModel().select(0);
            // Any change of display mode rebuilds the whole pane.
            choixTypeAff.valueProperty().addListener(observable ->  drawPane());

            profilBox.setVisible(profil != null);
            // The profile ribbon is shown by default only for profile type 2.
            showProfil = profil != null && profil.typeProfil() == 2;
            profilBox.setSelected(showProfil);
            profilBox.selectedProperty().addListener(observable -> {
                showProfil = profilBox.isSelected();
                drawPane();
            });

            marqueurStart.getStyleClass().add("courbeZeroSouris");
            startPrint.getStyleClass().add("courbeSeuil");
            stopPrint.getStyleClass().add("courbeSeuil");

            drawPane();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the mouse marker at the cursor time and appends each session's value at that time to
     * its check-box text; the label shows the time, relative to the reference marker when one is
     * set.
     */
    private void moveMouse(MouseEvent e) {
        if (!menuOuvert) {
            double post = setMarqueur(marqueurSouris, e);
            labelSouris.setText(String.format("%.1f", (marqueurStartTime == null) ? post : post - marqueurStartTime));
            labelSouris.setLayoutX(pixOfTime(post) - labelSouris.getHeight() / 2);
            labelSouris.setLayoutY(scrollPaneRevoir.getHeight() - 20 - labelSouris.getHeight());
            labelSouris.setVisible(true);
            for (int i = 0; i < checkTexts.size(); i++) {
                String text = checkTexts.get(i);
                Programme prog = listSeances.get(i).getProg();
                // Index 1 (average) reads the bin under the cursor, index 0 (full) reads the
                // nearest following sample, and the overlay mode adds no values.
                if (choixTypeAff.getSelectionModel().isSelected(1)) {
                    int[] nbval = tabNbVal.get(i);
                    // Bin under the cursor; bins are drawn at their centres, hence the − 0.5; e.g.
                    // post 2 s, 100 bins, 10 s shown → 2 × 100 / 10 − 0.5 = 19.5 → bin 19.
                    int posi = (int) (post * nbval.length / dureeAffichage - 0.5);
                    text += "Val: " + nomOfVoie(prog.getVoieBFB1()) + "=" + (int) (tabMoyenne1.get(i)[posi] / nbval[posi]);
                    if (checkB.isSelected() && tabNiveauVoie2.get(i) != null) {
                        text += " / " + nomOfVoie(prog.getVoieBFB2()) + "=" + (int) (tabMoyenne2.get(i)[posi] / nbval[posi]);
                    }
                } else if (choixTypeAff.getSelectionModel().isSelected(0)) {
                    text += "Val: " + nomOfVoie(prog.getVoieBFB1())+ "="+getNiv(post, tabTemps.get(i), tabNiveauVoie1.get(i));
                    if (checkB.isSelected() && tabNiveauVoie2.get(i) != null) {
                        text += " / " + nomOfVoie(prog.getVoieBFB2())+ "="+getNiv(post, tabTemps.get(i), tabNiveauVoie2.get(i));
                    }
                }
                checkBoxes.get(i).setText(text);
            }
        }
    }

    /**
     * Returns the level of the first sample whose time is at or after t, the last sample's level
     * when t is past the end, and 0 for an empty array; the value is truncated to int. Example:
     * times {0, 0.1, 0.2}, t = 0.15 → the sample at 0.2.
     */
    private int getNiv(double t, double[] tabt, double[] tabNiv){
        double res = 0;
        for (int i=0; i<tabNiv.length;i++) {
            res = tabNiv[i];
            if (tabt[i]>=t)
                return (int) res;
        }
        return (int) res;
    }

    /**
     * Restores each check-box text to the session description followed by its channel names.
     */
    private void exitMouse() {
        if (!menuOuvert) {
            marqueurSouris.setVisible(false);
            labelSouris.setVisible(false);
            for (int i = 0; i < checkTexts.size(); i++) {
                Programme prog = listSeances.get(i).getProg();
                String text = checkTexts.get(i) + nomOfVoie(prog.getVoieBFB1());
                if (tabNiveauVoie2.get(i) != null) {
                    text += " / " + nomOfVoie(prog.getVoieBFB2());
                }
                checkBoxes.get(i).setText(text);
            }
        }
    }

    /**
     * A right click opens a menu to set the print start or stop; any other click sets the
     * reference marker, and clicking at the same computed time again removes it.
     */
    @FXML
    private void setMarqueurSouris(MouseEvent event) {
        try {
            if (event.getButton() == MouseButton.SECONDARY) {
                ContextMenu contextMenu = new ContextMenu();
                MenuItem item1 = new MenuItem(translate("debut_impr"));
                item1.setOnAction(ae -> {
                    tStartPrint = setMarqueur(startPrint, event);
                    if (tStopPrint != null && tStopPrint < tStartPrint) {
                        tStopPrint = null;
                        stopPrint.setVisible(false);
                    }
                });
                MenuItem item2 = new MenuItem(translate("fin_impr"));
                item2.setOnAction(ae -> {
                    tStopPrint = setMarqueur(stopPrint, event);
                    if (tStartPrint != null && tStopPrint < tStartPrint) {
                        tStartPrint = null;
                        startPrint.setVisible(false);
                    }
                });
                contextMenu.getItems().addAll(item1, item2);
                // Blocks mouse tracking until the menu hides, so the menu's click position stays
                // the one used by its items.
                menuOuvert = true;
                contextMenu.setOnHiding(we -> menuOuvert = false);
                contextMenu.show(Main.sceneMain.getWindow(), event.getScreenX(), event.getScreenY());
            } else {
                double post = setMarqueur(marqueurStart, event);
                // Exact equality happens when the same pixel is clicked at the same scroll value,
                // or when both clicks are clamped to 0 or to the end.
                if (marqueurStartTime != null && post == marqueurStartTime) {
                    marqueurStartTime = null;
                    marqueurStart.setVisible(false);
                } else {
                    marqueurStartTime = post;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cursor x to seconds: hvalue is the time at the cursor position, so t = hvalue + (x − 0.2 ×
     * width) / px per second; e.g. hvalue 10, x 400, width 1000, 100 px/s → 12 s. The result is
     * clamped to the shown duration and drawn as a full-height line.
     */
    private double setMarqueur(Polyline marqueur, MouseEvent e) {
        marqueur.getPoints().clear();
        double post = scrollPaneRevoir.getHvalue() + (e.getX() - positionCursor * scrollPaneRevoir.getWidth()) / nbPixelParSeconde;
        post = post < 0 ? 0 : Math.min(post, dureeAffichage);
        double posx = pixOfTime(post);
        marqueur.getPoints().addAll(posx, pixOfProfil(0));
        marqueur.getPoints().addAll(posx, pixOfProfil(100));
        marqueur.setVisible(true);
        return post;
    }

    /**
     * Decodes the curves, then builds the check-box description from the date, the name, max minus
     * tonus, and the success shown either as a percentage (typeScore 1) or as points (typeScore
     * 2).
     */
    private void decodeSeance(Seance seance) {
        try {
            decodeJSON(seance, seance.getMax(), seance.getMax2());
            String desc = seance.getDate() + "\n" + seance.getNom() + "\nMax: " + (seance.getMax() - seance.getIntTonus()) + "\n";
            if (seance.getPourcentage() != null && Main.getConfig().typeScore == 1) {
                desc += translate("Reussite") + ": " + seance.getPourcentage() + "%\n";
            }
            if (seance.getPoints() != null && Main.getConfig().typeScore == 2) {
                desc += translate("Reussite") + ": " + seance.getPoints() + "\n";
            }

            // decodeJSON has just appended this session to tabTemps, so size()-1 is the index of
            // the current session, which is also its check box and colour. If decodeJSON failed,
            // it still appended empty entries for this session.
            CheckBox checkBox = checkBoxes.get(tabTemps.size() - 1);
            checkBox.getStyleClass().add("labelVoie");
            if (listSeances.size() > 1) {
                checkBox.setStyle("-fx-text-fill:" + couleurs.get(tabTemps.size() - 1));
            }
            checkTexts.add(desc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved curve file and converts it: times are hundredths of a second, levels are per
     * mille of the session maximum minus tonus; e.g. raw 500, max 200, tonus 10 → 500 × 200 / 1000
     * − 10 = 90.
     */
    public void decodeJSON(Seance seance, Integer maxSeanceVoie1, Integer maxSeanceVoie2) {
        // List size before this session, used in the catch to see which lists this session has not
        // reached yet.
        int index = tabTemps.size();
        try {
            File file = findFileWhateverEncoded(Main.getConfig().getRepPatients() + "/seances/", seance.getCourbeSauvee());
            String contents = new String(Files.readAllBytes(file.toPath()));
            JSONObject obj = new JSONObject(contents);

            int tonus1 = seance.getIntTonus();
            int tonus2 = seance.getIntTonus2();
            JSONArray tempsJSON = (JSONArray) obj.get("temps");
            JSONArray voie1JSON = (JSONArray) obj.get("niveauVoie1");
            JSONArray voie2JSON = (JSONArray) obj.get("niveauVoie2");
            int nbTotal = tempsJSON.length();
            double[] temps = new double[nbTotal];
            double[] niveauVoie1 = new double[nbTotal];
            double[] niveauVoie2 = null;
            // An empty channel 2 array leaves niveauVoie2 null, which the drawing code reads as
            // "no channel 2".
            if (!voie2JSON.isEmpty()) {
                niveauVoie2 = new double[nbTotal];
                hasVoie2 = true;
            }

            for (int i = 0; i < nbTotal; i++) {
                temps[i] = (int) tempsJSON.get(i) / 100f;
                niveauVoie1[i] = (int) voie1JSON.get(i) * maxSeanceVoie1 / 1000.0 - tonus1;
                if (niveauVoie2 != null) {
                    niveauVoie2[i] = (int) voie2JSON.get(i) * maxSeanceVoie2 / 1000.0 - tonus2;
                }
            }
            tabTemps.add(temps);
            tabNiveauVoie1.add(niveauVoie1);
            tabNiveauVoie2.add(niveauVoie2);
            // An empty "temps" array throws here, after the time and level arrays were added; the
            // catch then pads only the lists that are still short.
            if (temps[temps.length - 1] > maxDuree) {
                maxDuree = temps[temps.length - 1];
            }
            double[] mvt = new double[nbTotal];
            // "mvt" is optional: a missing key or bad value gives a null entry, and hasMvt turns
            // true only when a full array was read.
            try {
                JSONArray mvtJSON = (JSONArray) obj.get("mvt");
                for (int i = 0; i < nbTotal; i++) {
                    mvt[i] = (int) mvtJSON.get(i);
                }
                hasMvt = true;
                tabMvt.add(mvt);
            } catch (Exception e) {
                tabMvt.add(null);
                mvt = null;
            }

            // Missing "tempsEvt" or "events" keys leave empty arrays, so the session simply has no
            // events.
            JSONArray tempsEvtJSON = new JSONArray();
            try {
                tempsEvtJSON = (JSONArray) obj.get("tempsEvt");
            } catch (Exception e) {/* Nothing to do */}
            JSONArray eventsJSON = new JSONArray();
            try {
                eventsJSON = (JSONArray) obj.get("events");
            } catch (Exception e) {/* Nothing to do */}
            int nbEvents = tempsEvtJSON.length();
            double[] tempsEvt = new double[nbEvents];
            String[] events = new String[nbEvents];

            for (int i = 0; i < nbEvents; i++) {
                tempsEvt[i] = (int) tempsEvtJSON.get(i) / 100f;
                // Each event label is paired with tempsEvt by index, so "events" must be at least
                // as long as "tempsEvt"; a shorter array throws and the session keeps no events or averages.
                events[i] = (String) eventsJSON.get(i);
            }
            tabTempsEvt.add(tempsEvt);
            tabEvents.add(events);

            if (profil != null) {
                // Example: last time 60 s over 600 samples → 0.1 + 0.03 = 0.13 s per bin; with a
                // 10 s profile, nb = 76 bins.
                double delta = temps[nbTotal - 1] / nbTotal + 0.03; // On ajoute le temps entre deux mesures pour le dernier cycle
                double dureeProf = profil.getDuree();
                int nb = (int) (dureeProf / delta); // indices possibles pour départ de nouveau cycle
                double[] moyenne1 = new double[nb];
                double[] moyenne2 = new double[nb];
                double[] moyenneMvt = new double[nb];
                int[] nbVal = new int[nb];

                int lastPos = -1;
                for (int i = 0; i < nbTotal; i++) {
                    // Bin within the cycle, with later cycles wrapping onto the same bins; e.g. t
                    // = 23.4 s, 10 s profile, 76 bins → 177 % 76 = 25.
                    int pos = (int) (temps[i] / dureeProf * nb) % nb;
                    // Only the first sample of each run inside one bin is summed, so nbVal counts
                    // passes through the bin rather than samples.
                    if (pos != lastPos) {
                        lastPos = pos;
                        moyenne1[pos] += niveauVoie1[i];
                        if (niveauVoie2 != null)
                            moyenne2[pos] += niveauVoie2[i];
                        if (mvt != null)
                            moyenneMvt[pos] += mvt[i];
                        nbVal[pos]++;
                    }
                }
                tabMoyenne1.add(moyenne1);
                tabMoyenne2.add(moyenne2);
                tabMoyenneMvt.add(moyenneMvt);
                tabNbVal.add(nbVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Pads every parallel list this session did not reach, so later sessions keep the
            // index of their check box, colour and list entries.
            if (tabTemps.size() == index) {
                tabTemps.add(new double[0]);
                tabNiveauVoie1.add(new double[0]);
                tabNiveauVoie2.add(null);
            }
            if (tabMvt.size() == index) {
                tabMvt.add(null);
            }
            if (tabTempsEvt.size() == index) {
                tabTempsEvt.add(new double[0]);
                tabEvents.add(new String[0]);
            }
            if (profil != null && tabNbVal.size() == index) {
                tabMoyenne1.add(new double[0]);
                tabMoyenne2.add(new double[0]);
                tabMoyenneMvt.add(new double[0]);
                tabNbVal.add(new int[0]);
            }
        }
    }

    /**
     * Rebuilds the whole pane: stops a running overlay, clears the nodes, sets the duration and
     * scroll range, then draws the ribbon, curves, time labels and markers, and finally reapplies
     * the check-box selection.
     */
    private void drawPane() {
        valLimMax1.setText(Integer.toString(max1));
        valLimMax2.setText(Integer.toString(max2));

        // On efface d'abord le pane et on ajoute l'indicateur d'attente
        if (pauseSuperp != null) {
            pauseSuperp.stop();
        }
        // Clearing also removes the shared marker polylines; they are added back after the curves
        // so they are drawn on top.
        animRoot.getChildren().clear();
        animRoot.getChildren().add(waiting);
        // The average and overlay modes show one profile cycle; full mode, or no profile, shows
        // the longest session.
        if (profil != null && !choixTypeAff.getSelectionModel().isSelected(0))
            dureeAffichage = profil.getDuree();
        else
            dureeAffichage = maxDuree;
        scrollPaneRevoir.setHvalue(0);
        scrollPaneRevoir.setHmax(dureeAffichage);
        // The extra pane width lets the end of the data scroll up to the cursor position; e.g. 60
        // s × 100 px/s + 1000 px = 7000 px.
        totalWidthGame = dureeAffichage * nbPixelParSeconde + scrollPaneRevoir.getWidth();
        animRoot.setPrefSize(totalWidthGame, scrollPaneRevoir.getHeight() - 20);

        // Trace un ruban pour le profil
        if (profil != null && showProfil) {
            Polyline profilLine = new Polyline();
            // Example: pane 520 px high → (520 − 20) × 7 / 100 = 35 px ribbon.
            int profilWidth = (int) (scrollPaneRevoir.getHeight() - hauteurScroll) * epaisseurProfil / 100;
            profilLine.setStrokeWidth(profilWidth);
            profilLine.getStyleClass().add("rubanBleu");

            // Repeats the profile points once per cycle, offset by the cycle start; the inner loop
            // stops at the first point past the shown duration.
            for (double time = 0; time < dureeAffichage; time += profil.getDuree()) {
                for (int indice = 0; indice <= profil.temps.size() - 1 && time + profil.temps.get(indice) <= dureeAffichage; indice++) {
                    double posX = pixOfTime(profil.temps.get(indice) + time);
                    double posY = pixOfProfil(profil.val.get(indice) * 93 + 3.5);
                    profilLine.getPoints().addAll(posX, posY);
                }
            }
            // A closing point at the exact end of the shown duration, from the profile's value
            // there.
            double posX = pixOfTime(dureeAffichage);
            double posY = pixOfProfil(profil.getVal(dureeAffichage) * 93.0 / 100 + 3.5);
            profilLine.getPoints().addAll(posX, posY);
            animRoot.getChildren().add(profilLine);
        }

        courbesVoie1 = new ArrayList<>();
        courbesVoie2 = new ArrayList<>();
        courbesVoieMvt = new ArrayList<>();
        events = new ArrayList<>();
        // On affiche ensuite les courbes
        for (int i = 0; i < tabTemps.size(); i++) {
            // In overlay mode this single call starts the animated drawing of every cycle.
            dessineCourbe(i);
        }
        addLabelTemps(animRoot, dureeAffichage, pixOfTime(0), nbPixelParSeconde, scrollPaneRevoir.getHeight() - hauteurScroll);
        marqueurSouris.setVisible(false);
        labelSouris.setVisible(false);
        marqueurStart.setVisible(false);
        marqueurStartTime = null;
        // The print markers keep their earlier points and times across redraws; the reference
        // marker is reset.
        animRoot.getChildren().addAll(marqueurSouris, labelSouris, marqueurStart, startPrint, stopPrint);
        // Resets the hidden mouse marker and applies the current check boxes to the new curves.
        deplaceScroll(null);
        updateSelection();
    }

    /**
     * Without a profile, or with index 0, the full recording is drawn; index 1 draws averages; any
     * other index starts the overlay from the first cycle with no earlier curves.
     */
    private void dessineCourbe(int pos) {
        if (profil == null || choixTypeAff.getSelectionModel().isSelected(0)) {
            dessineComplet(pos);
        } else if (choixTypeAff.getSelectionModel().isSelected(1)) {
            dessineMoyenne(pos);
        } else {
            currentSuperpTime = 0;
            lastCourbeVoie1 = null;
            lastCourbeVoie2 = null;
            lastCourbeMvt = null;
            dessineSuperposition();
        }
    }

    /**
     * Always adds the polyline to the pane and to the list, even if it gets no points, so list
     * index i stays session i for updateSelection.
     */
    private Polyline createPolyline(int pos, ArrayList<Polyline> courbesVoie, int nb, double epaisseur) {
        Polyline courbe = new Polyline();
        animRoot.getChildren().add(courbe);
        courbesVoie.add(courbe);
        courbe.getStyleClass().add("courbeVoie");
        courbe.setStrokeWidth(Main.getConfig().epaisseurVoie * epaisseur);
        // nb picks the channel: 0 movement (black), 1 and 2 the configured channel colours; with
        // several sessions the session colour replaces them.
        courbe.setStyle("-fx-stroke:" + ((listSeances.size() > 1) ? couleurs.get(pos) : ((nb == 0) ? "black" : (nb == 1) ? Main.getConfig().couleurVoie1 : Main.getConfig().couleurVoie2)));
        // Movement curves are always dashed, which keeps them distinct when several sessions share
        // one colour.
        if (nb == 0) {
            courbe.getStrokeDashArray().addAll(20d, 10d, 5d, 10d);
        }
        return courbe;
    }

    /**
     * Draws every sample of one session at its real time, then one vertical line and label per
     * event.
     */
    private void dessineComplet(int pos) {
        Polyline courbeVoie1 = createPolyline(pos, courbesVoie1, 1, 1);
        Polyline courbeVoie2 = createPolyline(pos, courbesVoie2, 2, 0.6);
        Polyline courbeVoieMvt = createPolyline(pos, courbesVoieMvt, 0, 0.6);
        double[] niveauVoie1 = tabNiveauVoie1.get(pos);
        double[] niveauVoie2 = tabNiveauVoie2.get(pos);
        double[] mvt = tabMvt.get(pos);
        double[] temps = tabTemps.get(pos);

        double posX, posY;
        // Channel 2 and movement points are added only where their arrays exist, so their curves
        // may stay empty.
        for (int i = 0; i < temps.length; i++) {
            posX = pixOfTime(temps[i]);
            posY = pixOfNiv1(niveauVoie1[i]);
            courbeVoie1.getPoints().addAll(posX, posY);
            if (niveauVoie2 != null) {
                posY = pixOfNiv2(niveauVoie2[i]);
                courbeVoie2.getPoints().addAll(posX, posY);
            }
            if (mvt != null) {
                posY = pixOfMvt(mvt[i]);
                courbeVoieMvt.getPoints().addAll(posX, posY);
            }
        }

        // Events are kept per session so updateSelection can hide them with the session's check
        // box.
        double[] tempsEvent = tabTempsEvt.get(pos);
        String[] events = tabEvents.get(pos);
        ArrayList<Node> objs = new ArrayList<>();
        this.events.add(objs);
        for (int i = 0; i < tempsEvent.length; i++) {
            double labelX = pixOfTime(tempsEvent[i]);
            // The event line runs from 96 % to 4 % of the height above the 20 px bar.
            double labelY = scrollPaneRevoir.getHeight() - 20;
            Polyline p = new Polyline(labelX, labelY * 0.96, labelX, labelY * 0.04);
            if (listSeances.size() > 1) {
                p.setStyle("-fx-stroke:" + couleurs.get(pos));
            }
            Label event = new Label(events[i]);
            if (listSeances.size() > 1) {
                event.setStyle("-fx-text-fill:" + couleurs.get(pos));
            }
            event.getStyleClass().add("event");
            animRoot.getChildren().addAll(p, event);
            objs.add(p);
            objs.add(event);

            postPositionneEvent(event, labelX, labelY);
        }
    }

    /**
     * Draws one point per non-empty bin, at the bin centre: x time = (i + 0.5) × duration / bins;
     * e.g. 10 s and 76 bins → bin 0 at about 0.066 s.
     */
    private void dessineMoyenne(int pos) {
        Polyline courbeVoie1 = createPolyline(pos, courbesVoie1, 1, 1);
        Polyline courbeVoie2 = createPolyline(pos, courbesVoie2, 2, 0.6);
        Polyline courbeVoieMvt = createPolyline(pos, courbesVoieMvt, 0, 0.6);
        double[] niveauVoie2 = tabNiveauVoie2.get(pos);
        double[] mvt = tabMvt.get(pos);
        double[] moyenne1 = tabMoyenne1.get(pos);
        double[] moyenne2 = tabMoyenne2.get(pos);
        double[] moyenneMvt = tabMoyenneMvt.get(pos);
        int[] nbVal = tabNbVal.get(pos);

        double posX, posY;
        for (int i = 0; i < moyenne1.length; i++) {
            if (nbVal[i] > 0) {
                // Bins that no sample reached are skipped, so the polyline joins neighbouring
                // filled bins.
                posX = pixOfTime((i + 0.5) * dureeAffichage / moyenne1.length);
                posY = pixOfNiv1(moyenne1[i] / nbVal[i]);
                courbeVoie1.getPoints().addAll(posX, posY);
                if (niveauVoie2 != null) {
                    posY = pixOfNiv2(moyenne2[i] / nbVal[i]);
                    courbeVoie2.getPoints().addAll(posX, posY);
                }
                if (mvt != null) {
                    // The movement average is divided by nbVal, like both channels above.
                    posY = pixOfMvt(moyenneMvt[i] / nbVal[i]);
                    courbeVoieMvt.getPoints().addAll(posX, posY);
                }
            }
        }
    }

    /**
     * Draws one cycle of session 0 per call, with time taken modulo the cycle so every cycle
     * overlays the same x range; on reaching the next cycle it schedules itself again after 200
     * ms. Each call adds three more polylines to the curve lists.
     */
    private void dessineSuperposition() { // pour faire pause, stocker currentSuperpTime
        // On remet le style en trait fin
        if (lastCourbeVoie1 != null) {
            // The previous cycle is thinned so the newest cycle stays at full width.
            lastCourbeVoie1.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.3);
        }
        if (lastCourbeVoie2 != null) {
            lastCourbeVoie2.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.2);
        }
        if (lastCourbeMvt != null) {
            lastCourbeMvt.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.2);
        }

        Polyline courbeVoie1 = lastCourbeVoie1 = createPolyline(0, courbesVoie1, 1, 1);
        Polyline courbeVoie2 = lastCourbeVoie2 = createPolyline(0, courbesVoie2, 2, 0.6);
        Polyline courbeVoieMvt = lastCourbeMvt = createPolyline(0, courbesVoieMvt, 0, 0.6);
        double[] niveauVoie1 = tabNiveauVoie1.get(0);
        double[] niveauVoie2 = tabNiveauVoie2.get(0);
        double[] mvt = tabMvt.get(0);
        double[] temps = tabTemps.get(0);

        // Each call scans from the first sample; samples before currentSuperpTime belong to cycles
        // already drawn and are skipped.
        for (int i = 0; i < temps.length; i++) {
            // Example: 10 s cycle, current start 0, sample at 10.02 s → start becomes 10 and that
            // sample is drawn at x time 0.02 on the next call.
            if (temps[i] >= currentSuperpTime + dureeAffichage) {
                currentSuperpTime += dureeAffichage;
                pauseSuperp = new PauseTransition(Duration.millis(200));
                pauseSuperp.setOnFinished(ae -> dessineSuperposition());
                pauseSuperp.play();
                return;
            } else if (temps[i] >= currentSuperpTime) {
                // Wrapping by the cycle length lets every cycle share the same x range.
                double posX = pixOfTime(temps[i] % dureeAffichage);
                double posY = pixOfNiv1(niveauVoie1[i]);
                courbeVoie1.getPoints().addAll(posX, posY);
                if (niveauVoie2 != null) {
                    posY = pixOfNiv2(niveauVoie2[i]);
                    courbeVoie2.getPoints().addAll(posX, posY);
                }
                if (mvt != null) {
                    posY = pixOfMvt(mvt[i]);
                    courbeVoieMvt.getPoints().addAll(posX, posY);
                }
            }
        }
        // On remet aussi le dernier tracé en trait fin
        if (lastCourbeVoie1 != null) {
            // After the last cycle its curves are thinned too, so all overlaid cycles end with the
            // same width.
            lastCourbeVoie1.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.3);
        }
        if (lastCourbeVoie2 != null) {
            lastCourbeVoie2.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.2);
        }
        if (lastCourbeMvt != null) {
            lastCourbeMvt.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.2);
        }
        deplaceScroll(null);
    }

    /**
     * Margins in pixels cut from the left and right of the pane for the PDF; by default 10 px
     * before time 0 and 10 px after the end, because 0.8 × width of empty pane follows the end.
     */
    @FXML
    private void printHistory() {
        Patient patient = Main.getCurrentPatient();
        String titre = patient.getNameAndId();
        int deltaDeb;
        // With a start marker the cut begins 2 px right of it.
        if (tStartPrint != null) {
            deltaDeb = (int) pixOfTime(tStartPrint) + 2;
        } else {
            deltaDeb = (int) (positionCursor * scrollPaneRevoir.getWidth()) - 10;
        }
        int deltaFin;
        if (tStopPrint != null) {
            deltaFin = (int) (animRoot.getWidth() - pixOfTime(tStopPrint)) + 2;
        } else {
            // Example: width 1000 → 790 px trimmed from the right, leaving 10 px after the last
            // second.
            deltaFin = (int) (0.8 * scrollPaneRevoir.getWidth()) - 10;
        }
        // Left edge of the visible area (hvalue / duration × scrollable width) plus half the
        // width, less 200 px.
        waiting.setLayoutX((scrollPaneRevoir.getHvalue() / dureeAffichage) * (totalWidthGame - scrollPaneRevoir.getWidth()) + scrollPaneRevoir.getWidth() / 2 - 200);
        waiting.toFront();
        // Averaging or overlay is signalled by the mode not being index 0; max2 is passed only
        // when channel B is shown, else 0.
        Pdf.createHistPDF(animRoot, !choixTypeAff.getSelectionModel().isSelected(0), waiting, deltaDeb, deltaFin, titre, null, entete, max1, checkB.isSelected() ? max2 : 0);
    }

    /**
     * Wheel motion scrolls by deltaY / 20 seconds, e.g. deltaY 40 moves back 2 s; the value is
     * clamped to 0 to the duration, and the mouse marker is hidden because its position is now
     * stale.
     */
    private void deplaceScroll(ScrollEvent e) {
        double posScroll = scrollPaneRevoir.getHvalue();
        if (e != null) {
            posScroll -= e.getDeltaY() / 20.;
        }
        if (posScroll < 0) {
            posScroll = 0;
        }
        if (posScroll > dureeAffichage) {
            posScroll = dureeAffichage;
        }
        scrollPaneRevoir.setHvalue(posScroll);
        marqueurSouris.setVisible(false);
    }

    /**
     * Returns to the patient summary view.
     */
    @FXML
    private void clicStop() {
        Main.changeCenterView("patient", "bilan", Main.menu.patientButton);
    }

    /**
     * Each curve is visible when its channel box is ticked and its session is selected; with a
     * single session its own check box is ignored, which also covers the extra overlay curves that
     * have no check box.
     */
    @FXML
    private void updateSelection() {
        boolean voieA = checkA.isSelected();
        boolean voieB = checkB.isSelected();
        boolean voieMvt = checkMvt.isSelected();
        // On a créé une courbe (même quand elle est vide) à chaque séance
        for (int i = 0; i < courbesVoie1.size(); i++) {
            boolean courbei = listSeances.size() == 1 || checkBoxes.get(i).isSelected();
            courbesVoie1.get(i).setVisible(voieA && courbei);
            courbesVoie2.get(i).setVisible(voieB && courbei);
            courbesVoieMvt.get(i).setVisible(voieMvt && courbei);
            // Events exist only after a full-mode drawing.
            if (events.size() > i) {
                for (Node n : events.get(i)) {
                    n.setVisible(courbei);
                }
            }
        }
    }

    @FXML
    private void updateProfil() {
    }

    /**
     * Stops the repeat started by mousePressed.
     */
    @FXML
    private void mouseReleased() {
        if (holdBouton != null) {
            holdBouton.stop();
            holdBouton = null; // Permet de désactiver l'appui automatique
        }
    }

    /**
     * Applies the button's action once at once; the 40 ms timer then repeats it on every tick from
     * the ninth tick on, i.e. after about 320 ms, 25 times a second.
     */
    @FXML
    private void mousePressed(MouseEvent event) {
        Button targetObject = (Button) event.getSource();
        final String action = (String) targetObject.getUserData();
        compteurTemp = 0;
        if (holdBouton != null) {
            holdBouton.stop();
        }
        // A previous timer is stopped first so two repeats never run together.
        holdBouton = new Timeline(new KeyFrame(Duration.millis(40), ae -> {
            if (compteurTemp >= 8) {
                methodeHoldMouse(action);
            }
            compteurTemp++;
        }));
        holdBouton.setCycleCount(Timeline.INDEFINITE);
        holdBouton.playFromStart();
        methodeHoldMouse(action);
    }

    /**
     * Actions "-1"/"+1" change max1 and "-2"/"+2" change max2 by a step from getIntDelta, clamped
     * to 1..4000; every step redraws the whole pane.
     */
    private synchronized void methodeHoldMouse(String action) {
        try {
            switch (action) {
                case "-1":
                    max1 -= getIntDelta(max1);
                    if (max1 < 1) {
                        max1 = 1;
                    }
                    break;
                case "+1":
                    max1 += getIntDelta(max1);
                    if (max1 > 4000) {
                        max1 = 4000;
                    }
                    break;
                case "-2":
                    max2 -= getIntDelta(max2);
                    if (max2 < 1) {
                        max2 = 1;
                    }
                    break;
                case "+2":
                    max2 += getIntDelta(max2);
                    if (max2 > 4000) {
                        max2 = 4000;
                    }
                    break;
                // An unknown action prints a stack trace, and the pane is still redrawn.
                default:
                    Thread.dumpStack();
                    break;
            }
            drawPane();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time 0 lands at 0.2 × width; e.g. 100 px/s, width 1000, 3 s → 500 px.
     */
    private double pixOfTime(double temps) {
        return nbPixelParSeconde * temps + scrollPaneRevoir.getWidth() * positionCursor;
    }

    /**
     * Level 0 maps to 96 % of the drawing height and max1 to 4 %; e.g. height 500 and niv = max1 /
     * 2 → 500 × 0.5 = 250 px.
     */
    private double pixOfNiv1(double niv) {
        return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / max1);
    }

    private double pixOfNiv2(double niv) {
        return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / max2);
    }

    /**
     * Movement uses a fixed full scale of 1000.
     */
    private double pixOfMvt(double niv) {
        return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / 1000);  // 0.96 = 0.5 + 0.46 et 0.04 = 0.5 - 0.46
    }

    /**
     * The 0 to 100 scale spans the same 4 % to 96 % band; the markers use it to run full height.
     */
    private double pixOfProfil(double niv) {
        return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / 100);  // 0.96 = 0.5 + 0.46 et 0.04 = 0.5 - 0.46
    }

    /**
     * Five rows of label and value in a third of the width; the averages are shown minus tonus,
     * and the per-mille deficit is shown as a percentage, e.g. 125 → 12.5 %.
     */
    private void showStats(Seance seance) {
        GridPane stats = new GridPane();
        entete.getChildren().add(stats);
        stats.setAlignment(Pos.CENTER);
        stats.setMinWidth(scrollPaneRevoir.getWidth() * 0.33);
        stats.setPrefWidth(scrollPaneRevoir.getWidth() * 0.33);
        stats.setMaxWidth(scrollPaneRevoir.getWidth() * 0.33);
        stats.setStyle("" +
                "-fx-grid-lines-visible: true; " +
                "-fx-grid-line-color: black;");
        int tonus = seance.getIntTonus();
        addInfoStat(stats, "contractionMoyenne", 0, 0);
        addInfoStat(stats, String.format("%.1f", seance.contractionMoyenne - tonus), 1, 0);
        addInfoStat(stats, "reposMoyen", 0, 1);
        addInfoStat(stats, String.format("%.1f", seance.reposMoyen - tonus), 1, 1);
        addInfoStat(stats, "deficitContraction", 0, 2);
        addInfoStat(stats, String.format("%.1f", seance.deficitContraction), 1, 2);
        addInfoStat(stats, "deficitContractionPourcent", 0, 3);
        addInfoStat(stats, String.format("%.1f%%", seance.deficitContractionPourMille / 10.), 1, 3);
        addInfoStat(stats, "nbContractionsCompletes", 0, 4);
        addInfoStat(stats, String.format("%d", seance.nbContractionsCompletes), 1, 4);
    }

    /**
     * Column 0 texts are translation keys; column 1 values are shown as they are.
     */
    private void addInfoStat(GridPane stats, String text, int col, int row) {
        if (col == 0) {
            text = translate(text);
        }
        Label label = new Label(text);
        label.getStyleClass().add("labelConfiguration");
        label.setPadding(new Insets(3, 20, 3, 10));
        stats.add(label, col, row);
    }

    /**
     * The trend canvas is sized at 30 % of the header width and 80 % of its height.
     */
    private void afficheTendance() {
        Canvas canvas = listSeances.get(0).getCanvasTendance(entete.getWidth() * 0.3, entete.getHeight() * 0.8);
        entete.getChildren().add(canvas);
    }

    @FXML
    private void setFullScreen() {
        MenuController.setFullScreen();
    }
}

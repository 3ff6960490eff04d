/*
 * Shows a review screen for the evaluations stored in the static listBilans, which must be filled
 * along with isAnorectal before setMain runs. setMain picks the anorectal or vaginal table and
 * chart titles, then fills a stats grid with one row per evaluation. It then loads each
 * evaluation's saved curve file into the four charts. Colours are tied by index: series i of each
 * chart and the date in stats row i both use RevoirController.couleurs at i. With a single
 * evaluation, the two channel colours from the config are used instead.
 */
package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.main.MenuController;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Patient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevoirBilan extends Controller {

    /**
     * Chooses the anorectal or vaginal layout and titles; read by setMain and by printHistory.
     */
    static boolean isAnorectal;
    /**
     * Evaluations to display; their order gives each one's colour index and stats row.
     */
    static ArrayList<Bilan> listBilans;

    @FXML
    private VBox gauche;
    @FXML
    private GridPane gridBilan, gridBilan2;
    @FXML
    private AnchorPane droite;
    @FXML
    LineChart<Number, Number> graph1, graph2, graph3, graph4;
    @FXML
    Label titre1, titre2, titre3, titre4;
    @FXML
    private Label logoMenuBasBiostim;
    /**
     * The four charts in order, so that afficheCourbe can address chart i by index.
     */
    private final ArrayList<LineChart<Number, Number>> graphs = new ArrayList<>();

    @Override
    public void setMain() {
        try {
            Main.mainLayout.setLeft(null);
            FxUtils.setBackGroundInJar(logoMenuBasBiostim, MenuController.logoName, 150, false);
            if (isAnorectal) {
                patientbilanViewController.afficheTableauBilanAnorectal(null, gridBilan, listBilans);
                titre1.setText(TransientConfig.translate("mesure_pression_anale"));
                titre2.setText(TransientConfig.translate("Fibres_rapides"));
                titre3.setText(TransientConfig.translate("Fibres_lentes"));
                titre4.setText(TransientConfig.translate("reflexe_anal"));

            } else {
                // The vaginal table drops column constraints 7 to 9 before it is filled.
                gridBilan.getColumnConstraints().remove(7, 10);
                patientbilanViewController.afficheTableauBilanVaginal(null, gridBilan, listBilans);
                titre1.setText(TransientConfig.translate("Fibres_rapides"));
                titre2.setText(TransientConfig.translate("Fibres_lentes"));
                titre3.setText(TransientConfig.translate("reflexe_toux"));
                titre4.setText(TransientConfig.translate("verrouillage_effort"));
            }
            remplirGridStats();
            // A legend is needed only for one evaluation whose program has a second channel,
            // because each chart then holds two named series. With several evaluations the date
            // colours in the stats grid act as the key.
            boolean legende = listBilans.size() == 1 && listBilans.get(0).prog.getVoieBFB2() != -1;
            graphs.add(graph1);
            graph1.setLegendVisible(legende);
            graphs.add(graph2);
            graph2.setLegendVisible(legende);
            graphs.add(graph3);
            graph3.setLegendVisible(legende);
            graphs.add(graph4);
            graph4.setLegendVisible(legende);
            // Each call appends its series to all four charts, so evaluation i gets series index i
            // in every chart.
            for (Bilan bilan : listBilans) {
                afficheCourbe(bilan);
            }
            // Deferred so that lookup finds the nodes the charts create for the added series,
            // which carry the default-colorN style classes. Only indices 0 to 3 are recoloured.
            Platform.runLater(() -> {
                for (LineChart<Number, Number> graph : graphs) {
                    for (Node n : graph.lookupAll(".default-color0")) {
                        n.setStyle(getCouleurStyle(0));
                    }
                    for (Node n : graph.lookupAll(".default-color1")) {
                        n.setStyle(getCouleurStyle(1));
                    }
                    for (Node n : graph.lookupAll(".default-color2")) {
                        n.setStyle(getCouleurStyle(2));
                    }
                    for (Node n : graph.lookupAll(".default-color3")) {
                        n.setStyle(getCouleurStyle(3));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCouleurStyle(int i) {
        String color = RevoirController.couleurs.get(i);
        // With a single evaluation, index 0 is the channel 1 series and index 1 is the channel 2
        // series, so they get the configured channel colours. Other indices keep the shared
        // palette.
        if (listBilans.size() == 1) {
            if (i == 0) {
                color = Main.getConfig().couleurVoie1;
            } else if (i == 1) {
                color = Main.getConfig().couleurVoie2;
            }
        }
        return String.format("-fx-stroke: %s; -fx-background-color: %s;", color, color);
    }

    /**
     * Row 0 holds the three column titles, and evaluation i goes on row i + 1 with alternating
     * light grey and white backgrounds. Speeds are rounded to one decimal, for example 1.26 gives
     * "1.3s"; a null speed leaves its cell empty.
     */
    private void remplirGridStats() {
        Region regionRow0 = new Region();
        regionRow0.getStyleClass().add("row0GridConfig");
        gridBilan2.add(regionRow0, 0, 0, 3, 1);
        addTitleTableau(gridBilan2, "date", 0);
        addTitleTableau(gridBilan2, "vitesseContraction", 1);
        addTitleTableau(gridBilan2, "vitesseRelachement", 2);
        for (int i = 0; i < listBilans.size(); i++) {
            Region regionRow = new Region();
            regionRow.setMinHeight(45);
            regionRow.getStyleClass().add(i % 2 == 0 ? "grisclair" : "blanc");
            gridBilan2.add(regionRow, 0, i + 1, 3, 1);
            Bilan bilan = listBilans.get(i);
            Label date = new Label(bilan.getDate());
            date.getStyleClass().add("nomSeanceTableau");
            // The date is coloured only when there are several curves to tell apart, matching
            // getCouleurStyle's palette index.
            if (listBilans.size() > 1) {
                date.setStyle("-fx-text-fill : " + RevoirController.couleurs.get(i));
            }
            gridBilan2.add(date, 0, i + 1);

            if (bilan.vitesseContraction != null) {
                gridBilan2.add(new Label(String.format("%.1fs", bilan.vitesseContraction)), 1, i + 1);
            }
            if (bilan.vitesseRelachement != null) {
                gridBilan2.add(new Label(String.format("%.1fs", bilan.vitesseRelachement)), 2, i + 1);
            }
        }
    }


    /**
     * Puts a translated title in row 0 of the given column.
     */
    void addTitleTableau(GridPane tableau, String name, int col) {
        Label label = new Label(TransientConfig.translate(name));
        label.setPadding(new Insets(3, 20, 3, 20));
        label.getStyleClass().add("timetableau");
        tableau.add(label, col, 0);
    }

    /**
     * construit la courbe depuis le Json enregistré pendant la séance
     */
    public void afficheCourbe(Bilan bilan) {
        try {
            // The curve file is looked up by name in the seances folder. Any read or parse failure
            // is printed, and any series already added stay in the charts.
            File file = Utils.findFileWhateverEncoded(Main.getConfig().getRepPatients() + "/seances/", bilan.getCourbeSauvee());
            String contents = new String(java.nio.file.Files.readAllBytes(file.toPath()));
            JSONObject obj = new JSONObject(contents);
            JSONArray tempsJSON = (JSONArray) obj.get("temps");
            JSONArray tempsEvt = (JSONArray) obj.get("tempsEvt");
            JSONArray voie1JSON = (JSONArray) obj.get("niveauVoie1");
            JSONArray voie2JSON = (JSONArray) obj.get("niveauVoie2");
            ArrayList<XYChart.Series<Number, Number>> series1 = new ArrayList<>();
            ArrayList<XYChart.Series<Number, Number>> series2 = new ArrayList<>();
            // A second series per chart is drawn only when the file has channel 2 data and a
            // single evaluation is shown.
            boolean voie2 = !voie2JSON.isEmpty() && listBilans.size() == 1; // gestion de la voie2 si elle existe et s'il y a 1 seule séance
            // One series per chart, in the same order as graphs. Series are named after the
            // channel when there are two, and after the date otherwise.
            for (int i = 0; i < 4; i++) {
                XYChart.Series<Number, Number> serie = new XYChart.Series<>();
                series1.add(serie);
                graphs.get(i).getData().add(serie);
                if (voie2) {
                    serie.setName(Biostim.nomOfVoie(bilan.prog.getVoieBFB1()));
                    XYChart.Series<Number, Number> serie2 = new XYChart.Series<>();
                    series2.add(serie2);
                    graphs.get(i).getData().add(serie2);
                    serie2.setName(Biostim.nomOfVoie(bilan.prog.getVoieBFB2()));
                } else {
                    serie.setName(bilan.getDate());
                }
            }
            int pos = 0, t0 = 0;
            int nbTotal = tempsJSON.length();
            double correctionVoie2 = 1;
            // When channel 2 peaks higher, its values are scaled by the ratio of the two maxima so
            // that both channels share one vertical scale.
            if (voie2 && bilan.levelMax2 > bilan.levelMax) correctionVoie2 = bilan.levelMax / bilan.levelMax2;
            for (int i = 0; i < nbTotal; i++) {
                int t = tempsJSON.getInt(i);
                // tempsEvt marks where each of the four phases starts. When a sample passes the
                // next mark, drawing moves to the next chart, and x restarts from the start of
                // that phase. Example: with tempsEvt [0, 500, 1200, 2000] and pos 0, sample t 600
                // passes 500, so pos becomes 1, t0 becomes 500 and x is 1.0. pos advances at most
                // one phase per sample and stops at 3.
                if (pos < 3 && t > tempsEvt.getInt(pos + 1)) {
                    pos++;
                    t0 = tempsEvt.getInt(pos);
                }
                // Time is divided by 100 and level by 10 for the axes.
                series1.get(pos).getData().add(new XYChart.Data<>((t - t0) / 100.0, voie1JSON.getInt(i) / 10.0));
                if (voie2) {
                    series2.get(pos).getData().add(new XYChart.Data<>((t - t0) / 100.0, voie2JSON.getInt(i) / 10.0 * correctionVoie2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @FXML
    private void printHistory() {
        Patient patient = Main.getCurrentPatient();
        // The left and right panes, as currently displayed, are passed to the PDF builder together
        // with the patient's names.
        Pdf.createBilanPDF(gauche, droite, patient.getName(), patient.getNameAndId(), isAnorectal, false);
    }

    @FXML
    private void clicStop() {
        // Returns to the patient evaluation view.
        Main.changeCenterView("patient", "bilan", Main.menu.patientButton);
    }

    @FXML
    private void setFullScreen() {
        MenuController.setFullScreen();
    }

}

/*
 * Builds the clickable board list in the left VBox and shows the selected board in stackPlanche as
 * a resource image, a local image, a looping video or a web page. setMain adds labels for user
 * boards first, then standard ones, and start waits for the stack to get a width before loading
 * the first board through clicPlanche. clicPlanche passes the board's location to chargeMedia,
 * which releases the ImageView, MediaView or WebView held in the fields before creating the next
 * one; exitAction does the same release. The add form stores new user boards as "name>location"
 * strings in the configuration, saves it and rebuilds the view.
 */
package com.zalmetix.biostim.view.planche;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebView;

public class plancheMainViewController extends Controller {
    @FXML
    private Label titre;
    @FXML
    private VBox listPlanches;
    @FXML
    private StackPane stackPlanche;
    @FXML
    private VBox newPlanche;
    @FXML
    private TextField nomPlanche;
    @FXML
    private TextField filePlanche;
    @FXML
    private TextField urlPlanche;
    // variables temporaires
    private ImageView imageView;
    /**
     * Only one of imageView, mediaView and webView is filled at a time; chargeMedia and exitAction
     * release and clear them.
     */
    private MediaView mediaView; // animation, vidéo
    private WebView webView; // internet + chargement html

    /**
     * affiche la liste des planches : titre, nom des planches.
     * -> puis charge la 1ère planche.
     */
    @Override
    public void setMain() {
        // Set to the first board met, user or standard, so the view opens on it.
        Planche firstPlanche = null;
        if (!Main.getConfig().customPlancheList.isEmpty()) {
            // planches utilisateur
            Label titre = new Label(TransientConfig.translate("planchesUtilisateur"));
            titre.getStyleClass().add("titrePlanche");
            VBox.setMargin(titre, new Insets(20, 0, 0, 0));
            titre.setMaxWidth(Double.MAX_VALUE);
            listPlanches.getChildren().add(titre);
            // Each stored string is parsed by PlancheUser; the label keeps the board as user data
            // so clicPlanche can highlight it by identity.
            for (String s : Main.getConfig().customPlancheList) {
                Planche planche = new Planche.PlancheUser(s);
                if (firstPlanche == null) firstPlanche = planche;
                Label label = new Label(planche.getName());
                label.getStyleClass().add("planche");
                label.setOnMouseClicked(e -> clicPlanche(e, planche));
                label.setUserData(planche);
                listPlanches.getChildren().add(label);
            }
        }
        // planches standard
        for (int i = 0; i < Planche.familles.size(); i++) {
            Label titre = new Label(TransientConfig.translate(Planche.familles.get(i)));
            titre.getStyleClass().add("titrePlanche");
            VBox.setMargin(titre, new Insets(20, 0, 0, 0));
            listPlanches.getChildren().add(titre);
            for (Planche planche : Planche.toutesLesPlanches.get(i)) {
                if (firstPlanche == null) firstPlanche = planche;
                String name = planche.getName();
                // Boards whose displayed name is the text "null" get no label; firstPlanche is set
                // before this test.
                if (!name.equals("null")) {
                    Label label = new Label(planche.getName());
                    label.getStyleClass().add("planche");
                    label.setOnMouseClicked(e -> clicPlanche(e, planche));
                    label.setUserData(planche);
                    listPlanches.getChildren().add(label);
                }
            }
        }
        start(firstPlanche);
    }

    /**
     * insertion de la 1ère planche, quand tout s'est mis en place :
     */
    private void start(Planche planche) {
        // At 30 or less the stack has not been laid out yet, and media is fitted to its size when
        // loaded, so the call is re-posted on the FX thread until the width has grown.
        if (stackPlanche.getWidth() > 30) {
            clicPlanche(null, planche);
        } // en clic fictif
        else
            Platform.runLater(() -> start(planche)); // avec délai (redimension du stackPlanche - espace à droite de la liste des planches)
    }


    @Override
    public void exitAction() {
        if (mediaView != null) {
            // The player is attached to the view when it is created, so it is stopped and
            // released here even if the video is not ready yet.
            mediaView.getMediaPlayer().stop();
            mediaView.getMediaPlayer().dispose();
        }
        if (webView != null) webView.getEngine().load(null);
        // Clearing the fields means the next release has nothing left to stop.
        imageView = null;
        mediaView = null;
        webView = null;
    }

    private void chargeMedia(String mediaFile) {
        // Hides the add form in case addFiche showed it.
        newPlanche.setVisible(false);
        stackPlanche.getChildren().clear();
        if (mediaView != null) { // libère les ressources en cours
            mediaView.getMediaPlayer().stop();
            mediaView.getMediaPlayer().dispose();
            mediaView = null;
        }
        // Also releases any WebView page and drops the image view; mediaView is already null here,
        // so the player is not disposed twice.
        exitAction(); // libération mémoire
        // chargement de la planche
        try {
            // The prefix decides the kind: "/res" marks a resource image from PlancheStd, "http" a
            // web address, and anything else a file path as stored by addFile.
            if (mediaFile.startsWith("/res")) { // image interne au projet
                imageView = new ImageView();
                imageView.setImage(new Image(mediaFile));
                // image redimensionnée :
                imageView.setPreserveRatio(true);
                // The fit size is read once from the current stack size and is not bound, so it
                // does not follow later resizes.
                imageView.setFitWidth(stackPlanche.getWidth());
                imageView.setFitHeight(stackPlanche.getHeight());
                FxUtils.setAnchorMargin(imageView);
                StackPane.setAlignment(imageView, Pos.CENTER);
                stackPlanche.getChildren().add(imageView);
            } else if (mediaFile.startsWith("http")) { //url html ou url image
                webView = new WebView();
                webView.getEngine().load(mediaFile);
                webView.setPrefSize(stackPlanche.getWidth(), stackPlanche.getHeight());
                stackPlanche.getChildren().add(webView);
                // On FAILED the engine gets a short translated page instead of the site, so an
                // offline machine shows a message rather than a blank view.
                webView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
                    if (newState == Worker.State.FAILED) { // échec du chargement du site web -> page html sans internet
                        webView.getEngine().loadContent("<h1>" + TransientConfig.translate("requireInternet") + "</h1>");
                        Utils.debugInfo("pas d'internet => pas de planche 3D (%s)", mediaFile);
                    }
                });
            } else {
                // The choice between image and video is made only on the file extension, in any
                // case. Anything else is handed to Media.
                String nom = mediaFile.toLowerCase(Locale.ROOT);
                if (nom.endsWith(".jpg") || nom.endsWith(".jpeg") || nom.endsWith(".png") || nom.endsWith(".gif") || nom.endsWith(".bmp")) {
                    // planche (type image)
                    imageView = new ImageView();
                    // The File's URI string is what Image expects, e.g. for a stored path like
                    // "appData/img/plan.png".
                    File file = Computer.newBiostimFile(mediaFile);
                    imageView.setImage(new Image(file.toURI().toASCIIString()));
                    imageView.setPreserveRatio(true);
                    imageView.setFitWidth(stackPlanche.getWidth());
                    imageView.setFitHeight(stackPlanche.getHeight());
                    stackPlanche.getChildren().add(imageView);
                } else {
                    // fichier vidéo (ou type animation)
                    File file = Computer.newBiostimFile(mediaFile);
                    Media media = new Media(file.toURI().toASCIIString());
                    MediaPlayer player = new MediaPlayer(media);
                    player.setCycleCount(MediaPlayer.INDEFINITE); // boucle
                    mediaView = new MediaView(player);
                    // adaptation à la taille de la vue, en conservant le rapport d'aspect
                    mediaView.setPreserveRatio(true);
                    mediaView.setFitWidth(stackPlanche.getWidth());
                    mediaView.setFitHeight(stackPlanche.getHeight());
                    stackPlanche.getChildren().add(mediaView);
                    // c'est parti :
                    player.setOnReady(() -> {
                        player.play();
                    });
                }
            }
        } catch (Exception e) { // erreur interne
            Utils.debugInfo("problème chargement de planche : " + Computer.absolutePath + mediaFile);
            Label noPlanche = new Label();
            noPlanche.getStyleClass().add("noPlanche");
            stackPlanche.getChildren().add(noPlanche);
        }
    }

    /**
     * choisit quelle planche charger :
     *
     * @param event  peut être nul => 1ère planche
     * @param planche planche à charger
     */
    private void clicPlanche(MouseEvent event, Planche planche) {
        try {
            // A right click on a user board opens a delete menu instead of loading; any other
            // click, and the call from start with a null event, loads the board.
            if (planche instanceof Planche.PlancheUser && event != null && event.getButton() == MouseButton.SECONDARY) {
                // planche utilisateur => possibilité de les effacer
                ContextMenu contextMenu = new ContextMenu();
                MenuItem item = new MenuItem(TransientConfig.translate("delete"));
                item.setOnAction(e -> {
                    // remove drops the first stored string equal to this board's initString; after
                    // saving, the view is rebuilt so the list shows the change.
                    Main.getConfig().customPlancheList.remove(((Planche.PlancheUser) planche).initString);
                    Main.getConfig().saveConfig();
                    Main.changeCenterView("planche", "main", Main.menu.plancheButton);
                });
                contextMenu.getItems().add(item);
                contextMenu.show((Node) event.getSource(), event.getScreenX(), event.getScreenY());
            } else {
                // chargement de la planche associée
                titre.setText(planche.getName());
                chargeMedia(planche.getUrlImg());
                // The selected style is cleared from every child, titles included, then added back
                // only to the label whose user data is this same board object.
                for (Node node : listPlanches.getChildren()) { // met en valeur la planche sélectionnée
                    node.getStyleClass().removeAll("plancheSelect");
                    if (node.getUserData() == planche) node.getStyleClass().add("plancheSelect");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //======================== ajout de planche =========================

    @FXML
    private void addFiche() {
        // Clears the shown board and reveals the add form; exitAction then stops any video or page
        // still running.
        stackPlanche.getChildren().clear();
        newPlanche.setVisible(true);
        exitAction(); // pour l'arrêt des animations
    }

    @FXML
    private void chooseFile(MouseEvent event) {
        Utils.chooseFile(event, null, false);
    }

    @FXML
    private void addFile() {
        String name = nomPlanche.getText();
        if (name.isEmpty()) {
            Utils.popupAlert(TransientConfig.translate("giveName"));
            return;
        }
        // An empty field gives an empty path, which is not a file, so it ends in the
        // NoSuchFileException branch below.
        File file = new File(filePlanche.getText());
        Path source = file.toPath();
        String fichierModele = source.getFileName().toString();
        // Only the base name is kept, so "C:\docs\plan.png" becomes "appData/img/plan.png", and a
        // later file with the same name replaces it on copy.
        String destination = "appData/img/" + fichierModele;
        try {
            if (!file.isFile()) throw new NoSuchFileException(file.getPath()); // champ vide ou répertoire
            Computer.newBiostimFile("appData/img").mkdirs(); // crée le répertoire si besoin (appData/img)
            Files.copy(source, Paths.get(Computer.absolutePath + destination), StandardCopyOption.REPLACE_EXISTING);
            // PlancheUser later splits this string at the first '>', so a name containing '>' is
            // cut at that character.
            Main.getConfig().customPlancheList.add(name + ">" + destination); // ajout à la liste
            Main.getConfig().saveConfig();
            Main.changeCenterView("planche", "main", Main.menu.plancheButton);
        } catch (IOException e) {
            e.printStackTrace();
            Utils.popupAlert(TransientConfig.translate("fichierIntrouvable"));
        }
    }

    @FXML
    private void addURL() {
        String name = nomPlanche.getText();
        if (name.isEmpty()) {
            Utils.popupAlert(TransientConfig.translate("giveName"));
            return;
        }
        if (urlPlanche.getText().startsWith("http://") || urlPlanche.getText().startsWith("https://"))
            Main.getConfig().customPlancheList.add(name + ">" + urlPlanche.getText());
        else
            Main.getConfig().customPlancheList.add(name + ">http://" + urlPlanche.getText()); // ajout à la liste
        Main.getConfig().saveConfig();
        Main.changeCenterView("planche", "main", Main.menu.plancheButton);
    }


}

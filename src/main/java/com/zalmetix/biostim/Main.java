/*
 * Starts and stops the JavaFX desktop application, holding the window, layout, menu, configuration
 * and active page controller in static fields that the rest of the program reads. Startup reads
 * the configuration from an optional JSON path, may redirect all console output to a dated debug
 * file, picks the language, can refuse a second running copy, builds the main layout with the left
 * menu and home page, then starts background threads for animations, simulations, system logging
 * and activation checks. Pages in the centre are swapped through changeCenterView, which makes the
 * loaded page's controller current, and the remote-control methods forward to that controller on
 * the FX thread. Shutdown shows a small backup window, writes a backup, then exits the JVM.
 */
package com.zalmetix.biostim;

import com.zalmetix.biostim.comm.RS232;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.Skin;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.configuration.CloudManager;
import com.zalmetix.biostim.view.configuration.configurationMainViewController;
import com.zalmetix.biostim.view.main.MenuController;
import com.zalmetix.biostim.view.planche.Planche;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Patient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Main extends Application {
    /**
     * Assigned once at the start of start(); getConfig returns null before that, and setCSS
     * dereferences it.
     */
    private static Config config;

    public static Main main;
    private static String configFile = null;
    /**
     * Platform.exit in the shutdown timer makes JavaFX call stop() again; this flag makes that
     * second call do nothing, so the backup and exit sequence runs once.
     */
    private static boolean firstStop = true;
    public static Stage primaryStage;
    public static Scene sceneMain;
    public static BorderPane mainLayout;
    private static Pane menuView;
    public static MenuController menu;
    public static String debugFileName;
    public static ProgEnCours progEnCours = null;
    static Patient currentPatient;
    public static Patient tempPatient;
    /**
     * Starts as a plain Controller so the first changeCenterView, and a stop before any page
     * loads, can call exitAction without a null check.
     */
    public static Controller currentController = new Controller();
    private static String categorie;
    /**
     * Only the first argument is used, as the configuration file path; with no arguments
     * configFile stays null and is passed as such to Config.getConfigFromJson.
     */
    public static void main(String[] args){
        if(args.length > 0) {
            // argument = fichier de configuration
            configFile = args[0];
        }
        launch(args);
    }

    @Override
    public void start(Stage primaryStage){
        try {
            Utils.debugInfo("Démarrage");
            this.main = this;

            config = Config.getConfigFromJson(configFile); // on essaie de lire la configuration dans le fichier JSON

            // The redirect happens after the configuration is read, so earlier messages such as
            // the startup line still go to the original console; if the file cannot be opened,
            // output stays on the console and startup continues.
            if(config.outToFile){
                Utils.deleteOldFiles(config.getSauvegarde_auto(),"debug");
                String date = Utils.fileDateFormat.format(new Date());
                // For example, with a backup folder "C:/save" this gives "C:/save/debug_" + the
                // date formatted by Utils.fileDateFormat + ".txt", created after older debug files
                // there are cleared.
                debugFileName = config.getSauvegarde_auto() + "/debug_"+date+".txt";

                Utils.debugInfo("redirecting output to "+debugFileName);
                try {
                    final PrintStream out = new PrintStream(Files.newOutputStream(Paths.get(debugFileName)));
                    System.setOut(out);
                    System.setErr(out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Must precede every FXML load, because each loader takes TransientConfig.langue as
            // its resource bundle.
            TransientConfig.choixLangue();

            Utils.debugInfo("numero de version : %s / %d%n" +
                            "save path : %s%n" +
                            "cwd : %s%n" +
                            "jar : %s%n" +
                            "jre %s %s bit (%s)%n" +
                            "os : %s (%s %s)",
                    Version.version_soft, Version.num_version_soft,
                    Computer.absolutePath,
                    new File(".").getAbsolutePath(),
                    Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(),
                    System.getProperty("java.version"), System.getProperty("sun.arch.data.model"), System.getProperty("java.vendor"),
                    System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version") );

             // Runs before any window is built, so a second copy exits with status 0 without ever
             // showing itself.
             if(config.verifLancementsMultiples)
                verifLancementsMultiples();

            new Thread(AnimationStyle::initAnimationList).start();

            Planche.initPlanches();

            // The order matters: showMainView needs primaryStage and creates mainLayout,
            // showMenuView needs mainLayout and sets menu, and goToHome needs menu.
            this.primaryStage = primaryStage;
            showMainView();
            showMenuView();
            menu.goToHome(); // on charge la page d'accueil par défaut

            new Thread(Biostim::simulation).start(); // déclare les simulations à faire
            new Thread(() -> {
                try {
                    String bootTime = Computer.getBootTime();
                    String proc = Computer.getProcName();

                    Runtime runtime = Runtime.getRuntime();
                    // Runs off the FX thread and only logs; a failure here is printed and does not
                    // affect startup.
                    Utils.debugInfo("version %s%n" +
                                    "protocole v%d : activation %s (bt %d)%n" +
                                    "code FTDI %06d (%s)%s%n" +
                                    "jre %s %s bit (%s)%n" +
                                    "os : %s (%s %s)%n" +
                                    "Proc : %s%n" +
                                    "%d proc, mem free %d Mo / total %d Mo / max %d Mo%n" +
                                    "Boot time : %s%n",
                            MenuController.logoName,
                            config.versionProtocole,config.isActivated, config.optionBluetooth,
                            Security.getHardKey(),Security.getBiostimPort(),
                            config.versionProtocole != 0 ?
                                    String.format(" / id Biostim %06d", config.idBiostim) :
                                    String.format(" / activation %06d / bt %06d", config.activationKey, config.btKey),
                            System.getProperty("java.version"), System.getProperty("sun.arch.data.model"), System.getProperty("java.vendor"),
                            System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"),
                            proc,
                            runtime.availableProcessors(),
                            runtime.freeMemory()/1024/1024,
                            runtime.totalMemory()/1024/1024,
                            runtime.maxMemory()/1024/1024,
                            bootTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            RS232.init();

            // on verifie le code d'activation dans un autre thread pour ne pas ralentir le démarrage
            new Thread(() -> {
                Security.verifStart();
                configurationMainViewController.verifNewVersion(); // on verifie si on a une version plus récente disponible
                configurationMainViewController.verifOneTimeBackupAndAptitude();
            }).start();
        } catch (Exception e){
            e.printStackTrace();
            System.exit(1);
        }
    }

    public void stop() {
        if(firstStop){
            Utils.debugInfo("On quitte le programme");
            // Errors are always logged, but reported through CloudManager only above five: 3
            // errors are just logged, 6 are logged and sent.
            if(UsbBiostim.nbComErrors > 0) {
                Utils.debugInfo("!!!!!!!!!! %d erreur(s) de COM !!!!!!!!!!",
                        UsbBiostim.nbComErrors);
                if (UsbBiostim.nbComErrors > 5) {
                    CloudManager.sendJdd("%d erreurs de COM", UsbBiostim.nbComErrors);
                }
            }

            firstStop = false;
            try {
                currentController.exitAction();
                // The main window closes and a 600 by 400 window with the logo on white stays
                // visible while the backup runs.
                primaryStage.close();

                AnchorPane pane = new AnchorPane();
                pane.setStyle("-fx-background-repeat: no-repeat;\n" +
                                "-fx-background-position: center;\n" +
                                "-fx-background-size: 400 auto;\n" +
                                "-fx-background-color: white;\n" +
                                "-fx-background-image: url(\"/res/img/logo.png\");\n"
                );
                Scene scene = new Scene(pane, 600, 400);
                Stage stage = new Stage();
                stage.setScene(scene);
                stage.setTitle("Backup Biostim");
                stage.show();
                (new Timer()).schedule(new TimerTask() {
                    public void run() {
                        SondeBT.stop();
                        config.createBackup(config.getSauvegarde_auto(),true);
                        Utils.debugInfo("Backup OK");
                        Utils.debugInfo("Exit");
                        Platform.exit();
                        System.exit(0);
                    }
                }, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the main layout, registers the two Inter fonts so stylesheets can use them, applies
     * the styles, then shows the stage, in full screen unless Version.isSAV() is true.
     */
    private void showMainView() throws IOException {
        // chargement de la vue principale de la fenêtre
        FXMLLoader loader = new FXMLLoader();
        loader.setResources(TransientConfig.langue);
        loader.setLocation(Main.class.getResource("view/main/MainView.fxml"));
        mainLayout = loader.load();
        Font.loadFont(Main.class.getResource("/res/font/Inter_24pt-Regular.ttf").toExternalForm(), 24);
        Font.loadFont(Main.class.getResource("/res/font/Inter_24pt-Bold.ttf").toExternalForm(), 24);
        setCSS();
        // The icon is added through runLater, so it is set after the current startup step finishes
        // on the FX thread.
        Platform.runLater(() -> primaryStage.getIcons().add(new Image(Main.class.getResource("/res/img/icone.png").toExternalForm())));
        primaryStage.setTitle("BioStim");
        sceneMain = new Scene(mainLayout);
        primaryStage.setScene(sceneMain);
        primaryStage.show();

        // An empty hint hides the text JavaFX shows when entering full screen.
        primaryStage.setFullScreenExitHint("");
        if(!Version.isSAV()){
            primaryStage.setFullScreen(true);
        }

        System.out.format("resolution : %.0f*%.0f%n",primaryStage.getWidth(),primaryStage.getHeight());

    }

    /**
     * Rebuilds the layout's stylesheets in order: the generated main sheet, then the skin, then
     * any distributor sheet, so later sheets override earlier ones. The font size scales the
     * default: with a default of 12 and tailleChar 3, 12*(0.55+0.45) gives 12, and with tailleChar
     * 0 it gives 6.6, cast to 6.
     */
    public static void setCSS(){
        setMainStyle();
        URL skin = Skin.getCss();
        if(skin != null)
            mainLayout.getStylesheets().add(skin.toExternalForm());
        if(!config.distributeur.isEmpty()) {
            // The sheet name is built from the distributor value, for example
            // "/res/style/style_distri_x.css" for "x"; if no such resource exists, nothing is
            // added.
            URL skin_distri = Main.class.getResource("/res/style/style_distri_"+config.distributeur+".css");
            if(skin_distri != null)
                mainLayout.getStylesheets().add(skin_distri.toExternalForm());
        }
        mainLayout.setStyle(String.format("-fx-font-size: %d",
                (int)(Font.getDefault().getSize()*(0.55+config.tailleChar*0.15))));
        // menu is still null on the first call from showMainView, because the menu is loaded
        // afterwards.
        if(menu != null)
            menu.updateMenuWidth();
    }
    public static void setMainStyle() {
        mainLayout.getStylesheets().removeIf(s -> s.contains("main-style"));
        try {
            String style = Utils.readFileInJar("res/style/style_home.css");
            // The {SKIN_PATH} placeholder is replaced with the skin's image path, and the result
            // is written to a temporary file, because stylesheets are added by URL.
            style = style.replace("{SKIN_PATH}",Skin.getImgPath());
            File tempCssFile = File.createTempFile("main-style", ".css");
            tempCssFile.deleteOnExit();
            try (FileWriter writer = new FileWriter(tempCssFile)) {
                writer.write(style);
            }
            // setAll replaces every stylesheet, so skin, distributor and dynamic sheets are
            // dropped and must be added again, as setCSS does for the first two.
            mainLayout.getStylesheets().setAll(tempCssFile.toURI().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes the previous dynamic sheet, found by its temporary-file name prefix in the URL, and
     * appends the new one. If writing fails, the old sheet is already gone and none replaces it.
     */
    public static void addDynamicCSS(String style){
        mainLayout.getStylesheets().removeIf(s -> s.contains("dynamic-style"));
        try {
            File tempCssFile = File.createTempFile("dynamic-style", ".css");
            tempCssFile.deleteOnExit();
            try (FileWriter writer = new FileWriter(tempCssFile)) {
                writer.write(style);
            }
            mainLayout.getStylesheets().add(tempCssFile.toURI().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static void showMenuView() {
        try {
            // chargement de la vue du menu
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(TransientConfig.langue);
            loader.setLocation(Main.class.getResource("view/main/MenuView.fxml"));
            menuView = loader.load();

            // menu is set only when the loaded controller is a MenuController; otherwise it stays
            // null.
            if(loader.getController() instanceof MenuController){
                menu = loader.getController();
                menu.setMain();
            }

            // mise en place du menu à gauche de la fenêtre
            mainLayout.setLeft(menuView);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, ("main", "Home") loads "main/HomeView.fxml", which resolves to the resource
     * "view/main/HomeView.fxml".
     */
    public static void changeCenterView(String folder, String view, ToggleButton button) {
        changeCenterView(folder + "/" + view + "View.fxml", button);
    }
    /**
     * exitAction runs on the old page before the new one loads. If loading fails, or the loader's
     * controller is not a Controller, the error popup shows and currentController stays the old
     * one even though it has already exited.
     */
    public static void changeCenterView(String view, ToggleButton button) {
        try {
            currentController.exitAction();
            mainLayout.setLeft(menuView); // on remet le menu latéral
            menu.changeVignette();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(TransientConfig.langue);
            loader.setLocation(Main.class.getResource("view/" + view));
            mainLayout.setCenter(loader.load());
            currentController = loader.getController();
            currentController.setMain();

            // Only the given button stays selected; a null button deselects them all.
            for(ToggleButton but : menu.toggleButtons)
                but.setSelected(but == button);
        } catch(Exception e){
            Utils.popupAlert("Erreur lors de l affichage des pages : " +e);
            e.printStackTrace();
        }
    }
    public static Patient getCurrentPatient() {
        return currentPatient;
    }
    public static void setCurrentPatient(Patient currentPatient) {
        Main.currentPatient = currentPatient;
    }
    public static String getCategorie() {
        return categorie;
    }
    public static void setCategorie(String categorie) {
        Main.categorie = categorie;
    }
    public static Config getConfig(){
        return config;
    }


    /**
     * Each action is queued on the FX thread, so these methods can be called from any thread, and
     * it reaches whichever controller is current when it runs.
     */
    public static void telecommandeStop(){
        Platform.runLater(() -> currentController.stopAction());
    }
    public static void telecommandePause(){
        Platform.runLater(() -> currentController.pauseAction());
    }
    public static void telecommandeAMoins(){
        Platform.runLater(() -> currentController.aMoinsAction());
    }
    public static void telecommandeAPlus(){
        Platform.runLater(() -> currentController.aPlusAction());
    }
    public static void telecommandeBMoins(){
        Platform.runLater(() -> currentController.bMoinsAction());
    }
    public static void telecommandeBPlus(){
        Platform.runLater(() -> currentController.bPlusAction());
    }

    private static ServerSocket serverSocket;
    private void verifLancementsMultiples() {
        try {
            try {
                serverSocket = new ServerSocket();
                // This must be set before bind for it to take effect.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress("127.0.0.1",61976));
            } catch (Exception e) {
                try {
                    Utils.debugInfo("deja un biostim ouvert, on le reveille (%s)", e);
                    new Socket("127.0.0.1", 61976);
                }catch(Exception ee){
                    ee.printStackTrace();
                }
                System.exit(0);
            }
            // Each incoming connection is closed at once and only signals this copy to return to
            // full screen and come to the front; the loop ends only on an exception.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = serverSocket.accept();
                        s.close();
                        Utils.debugInfo("connection recue (lancement d'un autre biostim) : reprise du focus");
                        Platform.runLater(() -> {
                            primaryStage.setFullScreen(true);
                            primaryStage.toFront();
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }).start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}

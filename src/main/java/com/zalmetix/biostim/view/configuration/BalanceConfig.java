/*
 * Shows the balance-setup screen: it draws concentric target rings in an anchor pane and moves a
 * dot each animation frame from the two balance channel values. It also saves the chosen balance
 * type and calibrates the axis coefficients from the probe's current readings. setMain must run
 * once the FXML fields are injected. The timer only starts once the pane has a usable size, and
 * exitAction stops it.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.view.Controller;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;

public class BalanceConfig extends Controller {
    @FXML
    AnchorPane cibleAnchor;
    @FXML
    RadioButton switch2axes;
    @FXML
    RadioButton switchAxeGD;
    @FXML
    RadioButton switchAxeAA;

    AnimationTimer timer;

    private double widthBalance;
    private double heightBalance;

    /**
     * tailleCible is the dot radius as a fraction of rayonMax; nbNiveaux is the number of target
     * rings.
     */
    private static final double tailleCible = 0.1;
    private static final int nbNiveaux = 4;

    private Circle position;
    private double rayonMax;

    @Override
    public void setMain() {
        // Saved values 0, 1 and 2 select one of the three buttons; any other value selects none.
        switch (Main.getConfig().typeBalance) {
            case 0 -> switch2axes.setSelected(true);
            case 1 -> switchAxeGD.setSelected(true);
            case 2 -> switchAxeAA.setSelected(true);
        }

        // The listeners are added after the saved selection is restored, so restoring it does not
        // save the config again.
        switch2axes.selectedProperty().addListener((observable, oldValue, newValue) -> updateTypeBalance());
        switchAxeGD.selectedProperty().addListener((observable, oldValue, newValue) -> updateTypeBalance());
        switchAxeAA.selectedProperty().addListener((observable, oldValue, newValue) -> updateTypeBalance());



        initBalance();
    }

    @Override
    public void exitAction() {
        // The timer is null until initBalance has run, so exiting early or twice does nothing.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    private void initBalance() {
        widthBalance = cibleAnchor.getWidth();
        heightBalance = cibleAnchor.getHeight();

        // Before layout the pane can report a size near zero, so initBalance is queued again with
        // runLater until both sides reach 10.
        if (widthBalance < 10 || heightBalance < 10) {
            Platform.runLater(this::initBalance);
        }
        else {
            try {
                // For a 400x300 pane the outer ring radius is 300/2*0.85 = 127.5, and the rings
                // get 127.5, 95.6, 63.75 and 31.9. The largest ring is added first so the smaller
                // ones are drawn over it.
                rayonMax = Math.min(widthBalance, heightBalance)/2*0.85;
                for (int i = nbNiveaux; i > 0 ; i--) {
                    Circle c = new Circle();
                    c.setCenterX(widthBalance / 2);
                    c.setCenterY(heightBalance / 2);
                    c.setRadius(rayonMax * i / nbNiveaux);
                    c.getStyleClass().add("cibleBalance");

                    cibleAnchor.getChildren().add(c);
                }
                position = new Circle();
                position.setRadius(tailleCible * rayonMax);
                cibleAnchor.getChildren().add(position);

                updateBalance();
                launchUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void launchUpdate() {
        timer = new AnimationTimer() {
            @Override
            public void handle(long l) {
                updateBalance();
            }
        };
        timer.start();
    }

    /** mise a jour de la position sur la cible de la balance */
    public void updateBalance() {
        // A channel value of 50 puts the dot at the centre and 100 puts it rayonMax to the right.
        // Y is subtracted, so a larger front/back value moves the dot up.
        position.setCenterX(widthBalance/2 + (Biostim.getVoie(Biostim.voie_BalanceDG) - 50.0) / 50.0 * rayonMax);
        position.setCenterY(heightBalance/2 - (Biostim.getVoie(Biostim.voie_BalanceAA) - 50.0) / 50.0 * rayonMax);
    }

    public void setRight() {
        // The probe axis with the larger reading is taken as left/right, and its sign becomes the
        // coefficient's sign.
        Main.getConfig().inversionAxesBalance = Math.abs(SondeBT.balanceX) < Math.abs(SondeBT.balanceY);
        double gd = Main.getConfig().inversionAxesBalance ? SondeBT.balanceY : SondeBT.balanceX;
        // Pushing away from zero before the int cast keeps the result nonzero: 3.4 becomes 4 and
        // -0.6 becomes -1.
        if (gd > 0)
            gd += 1; /* ajout de une unite pour être sur de ne pas etre a zero grace aux approximations de conversion +0.99 -> 0 */
        else
            gd -= 1;
        Main.getConfig().coefBalanceGD = (int) gd;

        Main.getConfig().saveConfig();
    }

    public void setFront() {
        // Mirror of setRight: the larger probe axis is taken as front/back.
        Main.getConfig().inversionAxesBalance = Math.abs(SondeBT.balanceX) > Math.abs(SondeBT.balanceY);
        double aa = Main.getConfig().inversionAxesBalance ? SondeBT.balanceX : SondeBT.balanceY;
        if (aa > 0)
            aa += 1; /* ajout de une unite pour être sur de ne pas etre a zero grace aux approximations de conversion +0.99 -> 0 */
        else
            aa -= 1;
        Main.getConfig().coefBalanceAA = (int) aa ;


        Main.getConfig().saveConfig();
    }

    public void updateTypeBalance() {
        if (switch2axes.isSelected())
            Main.getConfig().typeBalance = 0;
        if (switchAxeGD.isSelected())
            Main.getConfig().typeBalance = 1;
        if (switchAxeAA.isSelected())
            Main.getConfig().typeBalance = 2;

        Main.getConfig().saveConfig();
    }
}

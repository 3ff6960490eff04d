package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;

import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

/**
 * Balance avec une cible 2D
 */
public class BalanceCible extends BalanceDesign {

    /**
     * True when the target-reaching exercise is active: APA or balance animations, or when the
     * config sets actionBalanceBFB to 2. Otherwise only the cursor moves.
     */
    boolean balanceExercice;

    // Taille de la cible : balle
    final static double tailleCible = 0.1;

    // Nombre de niveaux dans la cible
    private final static int nbNiveaux = 4;

    // Curseur et rayon externe de la cible
    Rectangle position;
    double rayonMax;
    Circle cible, cibleVerte;
    double ciblex, cibley;
    Double inStart;

    // Durée en seconde passée sur la cible avant de passer à la suite
    private double dureeValidation = 2;

    // Pour masquer une partie de la balance en 1D
    Rectangle masquage1, masquage2;
    Polyline cible1D;

    BalanceCible(BiofeedbackAnimation animation) {
        controller = animation.controller;
        // Computed once at construction, so a config change later does not toggle the exercise for
        // this instance.
        balanceExercice = animation instanceof AnimationAPA || animation instanceof AnimationBalance
                || Main.getConfig().actionBalanceBFB == 2;
    }

    @Override
    void init() {
        try {
            // On contruit la cible sous forme d'un cercle en plusieurs niveaux
            for (int i = nbNiveaux; i > 0; i--) {
                Circle c = new Circle();
                c.getStyleClass().add("cibleBalance");
                controller.balanceAnchor.getChildren().add(c);
            }

            // On masque la partie inactive en 1D
            if (Main.getConfig().typeBalance != 0) {
                masquage1 = new Rectangle();
                masquage1.getStyleClass().add("masquageBalance");
                masquage2 = new Rectangle();
                masquage2.getStyleClass().add("masquageBalance");

                cible1D = new Polyline();
                cible1D.getStyleClass().add("cibleBalance");

                controller.balanceAnchor.getChildren().addAll(masquage1, masquage2, cible1D);
            }

            if (balanceExercice) {
                // A atteindre, on bouge dans l'exercice
                cible = new Circle();
                cible.setFill(Color.RED);
                cibleVerte = new Circle();
                cibleVerte.setFill(Color.GREEN);
                FxUtils.setVisibility(cibleVerte, false);
                controller.balanceAnchor.getChildren().addAll(cible, cibleVerte);
                bougeCible();
            }

            // Contruction du curseur
            ImagePattern ip = new ImagePattern(Computer.getImage("balance/curseur.png", "no-image.png", false));
            // rayonMax is still 0 here, so the cursor starts at size 0; updateSizeBalance() right
            // after gives it its real size.
            position = FxUtils.creationObjet(controller.balanceAnchor, ip, tailleCible * rayonMax * 2);

            updateSizeBalance();
            updateBalance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void fin() {
        for (int i = 0; i < nbNiveaux; i++) {
            Circle c = (Circle) controller.balanceAnchor.getChildren().get(i);
            c.getStyleClass().add("cibleBalanceFin");
        }
    }

    /**
     * Changement de la taille de la fenêtre
     */
    @Override
    void updateSizeBalance() {
        super.updateSizeBalance();

        // Rayon externe de la cible
        rayonMax = Math.min(width, height) / 2 * 0.85;

        // On positionne chaque cercle de la cible
        for (int i = nbNiveaux; i > 0; i--) {
            // Child 0 gets i = nbNiveaux (the largest circle), so smaller circles are drawn on
            // top. With 4 levels the radii are 100%, 75%, 50% and 25% of rayonMax.
            final Circle c = (Circle) controller.balanceAnchor.getChildren().get(nbNiveaux - i);
            c.setCenterX(width / 2);
            c.setCenterY(height / 2);
            c.setRadius(rayonMax * i / nbNiveaux);
        }

        // On positionne la cible à atteindre
        if (cible != null) {
            cible.setRadius(tailleCible * rayonMax);
            cible.setCenterX(width / 2 + ciblex * rayonMax);
            cible.setCenterY(height / 2 - cibley * rayonMax);
            cibleVerte.setCenterX(width / 2 + ciblex * rayonMax);
            cibleVerte.setCenterY(height / 2 - cibley * rayonMax);
        }

        // On dimensionne le curseur
        position.setWidth(tailleCible * rayonMax * 2);
        position.setHeight(tailleCible * rayonMax * 2);

        if (Main.getConfig().typeBalance != 0) {
            if (Main.getConfig().typeBalance == 1) {
                // On masque le haut et le bas, on affiche une ligne horizontale au milieu
                masquage1.setX(width / 2 - rayonMax - tailleCible * rayonMax * 1.1);
                masquage1.setY(height / 2 - rayonMax - tailleCible * rayonMax * 1.1);
                masquage1.setWidth(rayonMax * 2.2);
                masquage1.setHeight(rayonMax);

                masquage2.setX(width / 2 - rayonMax - tailleCible * rayonMax * 1.1);
                masquage2.setY(height / 2 + tailleCible * rayonMax * 1.1);
                masquage2.setWidth(rayonMax * 2.2);
                masquage2.setHeight(rayonMax);

                cible1D.getPoints().setAll(width / 2 - rayonMax, height / 2d, width / 2 + rayonMax, height / 2d);
            } else {
                // On masque la gauche et la droite, on affiche une ligne verticale au milieu
                masquage1.setX(width / 2 - rayonMax - tailleCible * rayonMax * 1.1);
                masquage1.setY(height / 2 - rayonMax - tailleCible * rayonMax * 1.1);
                masquage1.setWidth(rayonMax);
                masquage1.setHeight(rayonMax * 2.2);

                masquage2.setX(width / 2 + tailleCible * rayonMax * 1.1);
                masquage2.setY(height / 2 - rayonMax - tailleCible * rayonMax * 1.1);
                masquage2.setWidth(rayonMax);
                masquage2.setHeight(rayonMax * 2.2);

                cible1D.getPoints().setAll(width / 2d, height / 2 - rayonMax, width / 2d, height / 2 + rayonMax);

            }
        }
    }

    /**
     * Mise a jour du curseur
     */
    @Override
    public void updateBalance() {
        // Calcul de la position du curseur (dimension sans unitée entre -1 et 1)
        final double posx = (Biostim.getVoie(Biostim.voie_BalanceDG) - 50d) / 50d;
        // Channels 9 and 10 are read as 0..100 with 50 at the centre, mapped to -1..1; for example
        // 75 gives 0.5. Y is inverted on screen because screen Y grows downward.
        final double posy = (Biostim.getVoie(Biostim.voie_BalanceAA) - 50d) / 50d;

        // Positionnement du curseur centré sur la position calculée
        position.setX(width / 2 + (posx - tailleCible) * rayonMax);
        position.setY(height / 2 - (posy + tailleCible) * rayonMax);

        // Dans une exercice, on bouge jusqu'à atteindre la cible
        if (balanceExercice) {

            // Test si le joueur est dans la cible
            if ((ciblex - posx) * (ciblex - posx) + (cibley - posy) * (cibley - posy)
                    < (2 * tailleCible) * (2 * tailleCible)) {
                if (inStart == null) {
                    // Démarrage, changement de la couleur pour indiquer que le
                    // joueur est dans la cible
                    inStart = controller.dureeSecondes;
                    FxUtils.setVisibility(cibleVerte, true);
                }

                // dureeSecondes and dureeValidation are both in seconds.
                if (controller.dureeSecondes - inStart > dureeValidation) {
                    // Validation, cela passe à la suite
                    updateScore(1);
                    bougeCible();
                } else {
                    // On grossit légèrement la cible pour indiquer au joueur
                    // qu'il y est presque
                    final double progress = 0.2 + 0.8 * (controller.dureeSecondes - inStart) / dureeValidation;
                    cibleVerte.setRadius(tailleCible * rayonMax * progress);
                }
            } else if (inStart != null) {
                // Le joueur n'y est plus...
                inStart = null;
                FxUtils.setVisibility(cibleVerte, false);
            }
        }
    }

    /**
     * On déplace la cible dans une autre position
     */
    public void bougeCible() {
        inStart = null;
        FxUtils.setVisibility(cibleVerte, false);

        // Durée à passer sur la cible pour la valider
        int vitesse = Main.progEnCours.currentPageProgram.vitesse;
        // A programme speed of 0 means a random hold time between 0.5 and 4.5.
        dureeValidation = vitesse != 0 ? vitesse : 0.5 + 4d * Math.random();

        // On choisi une cible aléatoirement
        ciblex = (ciblex + 1.1 + 1.8 * Math.random()) % 2 - 1;
        cibley = (cibley + 1.1 + 1.8 * Math.random()) % 2 - 1;

        // Si on a une balance 1D, on force certaine position
        switch (Main.getConfig().typeBalance) {
        // In 1D mode the unused axis is pinned to 0 so that the target lies on the visible line.
        case 1 -> cibley = 0;
        case 2 -> ciblex = 0;
        default -> {
            // On projette sur le cercle trigonométrique si la position sort du cadre
            final double r = Math.sqrt(ciblex * ciblex + cibley * cibley);
            // In 2D mode a point in a square corner (r up to √2) is pulled back onto the unit
            // circle so that it stays inside the drawn target.
            if (r > 1) {
                ciblex *= 1 / r;
                cibley *= 1 / r;
            }
        }
        }

        // cible is only created when balanceExercice is true; calling this method otherwise would
        // dereference null.
        cible.setCenterX(width / 2 + ciblex * rayonMax);
        cible.setCenterY(height / 2 - cibley * rayonMax);
        cibleVerte.setCenterX(width / 2 + ciblex * rayonMax);
        cibleVerte.setCenterY(height / 2 - cibley * rayonMax);
    }

}

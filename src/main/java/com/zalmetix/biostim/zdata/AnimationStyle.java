/*
 * Describes how a biofeedback session is drawn: each instance holds a style's background, ribbon
 * kind, cursor and object images, and turns them into JavaFX ImagePatterns as soon as it is built.
 * initAnimationList fills a static registry in a fixed order, then initSelectedStaticAnimationList
 * copies the configured subset by index, so it must run after. getBiofeedBackAnimation picks the
 * animation class from the type, and skins call the cursor and background methods, whose loaded
 * images are cached per instance.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.programme.bfb.AnimationConcentrique;
import com.zalmetix.biostim.view.programme.bfb.AnimationDefilement;
import com.zalmetix.biostim.view.programme.bfb.AnimationLotus;
import com.zalmetix.biostim.view.programme.bfb.AnimationNiveau;
import com.zalmetix.biostim.view.programme.bfb.AnimationPompier;
import com.zalmetix.biostim.view.programme.bfb.AnimationStatic;
import com.zalmetix.biostim.view.programme.bfb.AnimationTachymetre;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimation;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimationSkin;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackController;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Pane;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class AnimationStyle {

    /**
     * Configured selection indices refer to positions in this list, so inserting or reordering
     * entries changes what saved selections point to; initAnimationList appends without clearing.
     */
    public static ArrayList<AnimationStyle> staticAnimationList = new ArrayList<>();
    public static ArrayList<AnimationStyle> selectedAnimations = new ArrayList<>();

    // types de piste
    public static final int animationDefilement = 0;
    /**
     * Style kinds switched on by getBiofeedBackAnimation; only animationDefilement and
     * animationCustom carry images.
     */
    static final int animationContract = 1;
    static final int animationNiveau = 2;
    static final int animationPompier = 3;
    public static final int animationCustom = 4;
    static final int animationLotus = 5;
    static final int animationTachymetre = 6;

    /**
     * Marked transient, so serializers that honour the modifier leave it out; every constructor
     * sets it.
     */
    public transient int type;

    // types de ruban
    static final int rubanJaune = 0;
    public static final int rubanBlanc = 1;
    static final int rubanBleu = 2;
    static final int noRuban = 3;

    /**
     * For built-in styles this is also the image folder under /res/img and the suffix of the
     * translation key.
     */
    public final String name;

    /**
     * If any constructor throws, the remaining entries and the selection rebuild are skipped and
     * only a stack trace is printed.
     */
    static public void initAnimationList() {
        // static animation list
        try {
            // A background starting with "__" is painted as a grid by setBackground rather than
            // loaded; the null cursors give null cursor patterns.
            AnimationStyle anim = new AnimationStyle("neutre", "__quadrillage", null, rubanBleu, null, null, null, null);
            staticAnimationList.add(anim);
            staticAnimationList.add(new AnimationStyle("montgolfiere", rubanJaune));
            staticAnimationList.add(new AnimationStyle("pacman", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("lapin", rubanBlanc));
            staticAnimationList.add(new AnimationStyle(animationContract, "concentrique"));
            staticAnimationList.add(new AnimationStyle(animationLotus, "lotus"));
            staticAnimationList.add(new AnimationStyle(animationTachymetre, "racing"));
            anim = new AnimationStyle("quadrillage", "__quadrillage_colore", "div_anim/quadrillage_colore_separe.png", rubanBleu, null, null, null, null);
            staticAnimationList.add(anim);
            // The last two strings override the configured lane colours; "inverse" in the
            // background selects painted grid kind 2.
            anim = new AnimationStyle("contraste_fond_noir", "__quadrillage_inverse", null, rubanBlanc, null, null, "red", "chartreuse");
            staticAnimationList.add(anim);
            anim = new AnimationStyle("contraste_fond_blanc", "__quadrillage", null, rubanBleu, null, null, "hotpink", "yellow");
            staticAnimationList.add(anim);
            staticAnimationList.add(new AnimationStyle("foot", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("astronaute", rubanBleu));
            staticAnimationList.add(new AnimationStyle("hiver", rubanBleu));
            staticAnimationList.add(new AnimationStyle("noel", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("halloween", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("paques", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("montagne", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("avion", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("lyon", rubanBleu));
            staticAnimationList.add(new AnimationStyle("perifit", rubanBlanc));
            staticAnimationList.add(new AnimationStyle("emy", rubanBleu));
            staticAnimationList.add(new AnimationStyle(animationNiveau, "niveau"));
            staticAnimationList.add(new AnimationStyle(animationPompier, "niveau_ludique"));
            // Must follow the adds, since the configured indices are resolved against the list
            // just built.
            initSelectedStaticAnimationList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A configured index outside the registry throws IndexOutOfBoundsException, and a repeated
     * index adds the same instance twice.
     */
    static public void initSelectedStaticAnimationList() {
        selectedAnimations.clear();
        for (int i : Main.getConfig().selectedAnimationsNb) {
            selectedAnimations.add(staticAnimationList.get(i));
        }
    }

    // animation standard
    public AnimationStyle(int type, String name) {
        this.name = name;
        this.type = type;
    }

    // animation de piste standard
    public AnimationStyle(String name, int typeRuban) {
        // Loads by convention from /res/img/<name>/: fond.png as background, curseur1 and curseur2
        // as PNG or GIF, and numbered objects.
        type = animationDefilement;
        this.name = name;
        background = name + "/fond.png";
        this.typeRuban = typeRuban;
        curseur1 = getGoodImage(name + "/curseur1");
        curseur2 = getGoodImage(name + "/curseur2");
        objets = new ArrayList<>();
        String objet;
        // Stops at the first gap: with objet0 and objet2 present but no objet1, only objet0 is
        // kept.
        for (int nb = 0; (objet = getGoodImage(name + "/objet" + nb)) != null; nb++) {
            objets.add(objet);
        }

        nbBackgrounds = 0;
        // Counts 0.png, 1.png and so on until the first gap, e.g. two files give 2; getBackground
        // sizes its cache from this, and the other constructors leave 0.
        while (Main.class.getResource("/res/img/" + name + "/" + nbBackgrounds + ".png") != null) {
            nbBackgrounds++;
        }

        createPatterns();
    }

    /**
     * The varargs objects are copied into a growable list; with none given, it is empty and
     * createPatterns leaves patternObjets null.
     */
    public AnimationStyle(String name, String background, String background_separe, int typeRuban, String curseur1, String curseur2, String couleurVoie1, String couleurVoie2, String... objets) {
        type = animationDefilement;
        this.name = name;
        this.background = background;
        this.background_separe = background_separe;
        this.typeRuban = typeRuban;
        this.curseur1 = curseur1;
        this.curseur2 = curseur2;
        this.couleurVoie1 = couleurVoie1;
        this.couleurVoie2 = couleurVoie2;
        this.objets = new ArrayList<>(Arrays.asList(objets));
        createPatterns();
    }

    // animation de piste personnalisée
    public AnimationStyle(String name, String background, int typeRuban, String curseur1, String curseur2, ArrayList<String> objets) {
        // Type animationCustom makes isCustom true, so images resolve as user files through
        // Computer; the objets list is stored as passed, not copied.
        type = animationCustom;
        this.name = name;
        this.background = background;
        this.typeRuban = typeRuban;
        this.curseur1 = curseur1;
        this.curseur2 = curseur2;
        this.objets = objets;
        createPatterns();
    }

    /**
     * PNG wins over GIF when both exist; returns the path relative to /res/img with its extension,
     * or null if neither file exists.
     */
    private String getGoodImage(String name) {
        if (Main.class.getResource("/res/img/" + name + ".png") != null)
            return name + ".png";
        if (Main.class.getResource("/res/img/" + name + ".gif") != null)
            return name + ".gif";
        return null;
    }

    public int nbBackgrounds = 0;

    public String background;

    transient String background_separe = null;

    public int typeRuban;
    public String curseur1 = null;
    public String curseur2 = null;

    public ArrayList<String> objets;
    public transient ImagePattern[] patternObjets; // patterns pour les anims de pistes

    /**
     * Null when no cursor image is set or it could not be used.
     */
    transient ImagePattern patternCurseur1;
    transient ImagePattern patternCurseur2;

    transient String couleurVoie1;
    transient String couleurVoie2;

    // pattern commun pour les niveaux
    public static ImagePattern simpleEtoile = new ImagePattern(new Image("/res/img/etoile_bleu.png"));
    /**
     * Like simpleEtoile, built once when the class is initialised and shared by all styles.
     */
    public static ImagePattern patternPlus = new ImagePattern(new Image("/res/img/etoile_vert.png"));
    public static ImagePattern patternMoins = new ImagePattern(new Image("/res/img/etoile_rouge.png"));

    /**
     * Cursor patterns are rebuilt on each call, but patternObjets is only replaced when objets is
     * non-empty, so an earlier array survives an emptied list.
     */
    public void createPatterns() {
        if (objets != null && !objets.isEmpty()) {
            patternObjets = new ImagePattern[objets.size()];
            for (int i = 0; i < objets.size(); i++) {
                patternObjets[i] = new ImagePattern(Computer.getImage(objets.get(i), "no-image.png", isCustom()));
            }
        }
        // curseurs
        patternCurseur1 = createCurseur(1);
        patternCurseur2 = createCurseur(2);
    }

    /**
     * Lane 1 uses curseur1 and any other number curseur2. An image 5 pixels high or less is
     * rejected, including one that failed to load and reports height 0; that case and any
     * exception end at the debug line and return null.
     */
    ImagePattern createCurseur(int voie) {
        String img = (voie == 1) ? curseur1 : curseur2;
        if (img != null) {
            try {
                String imgUrl = isCustom() ? Computer.newBiostimFile(img).toURI().toASCIIString() : "/res/img/" + img;
                Image res = new Image(imgUrl);
                if (res.getHeight() > 5) {
                    return new ImagePattern(res);
                }
            } catch (Exception e) {
                // erreur dans le chargement de l'image : on utilise la couleur de fond
            }
            Utils.debugLine("pb avec le curseur : %s (%s)", img, isCustom() ? "custom" : "static");
        }
        return null;
    }

    /**
     * Height is the skin's object size times 1.2, and 1.5 times more for lane 1; width follows the
     * image ratio but is capped at twice the height by shrinking the height: a lane 2 height of 60
     * with a 400x100 image gives width 240, above 120, so the rectangle becomes 120 by 30. Without
     * a pattern, a triangle in the lane colour is returned only if the config always wants a
     * cursor, else null.
     */
    public Shape getShapeCurseur(int voie, BiofeedbackAnimationSkin animation) {
        ImagePattern pattern = (voie == 1) ? patternCurseur1 : patternCurseur2;
        double size = animation.getSizeObj() * 1.2;
        if (voie == 1) size = size * 1.5;
        if (pattern != null) {
            double sizex = size * pattern.getImage().getWidth() / pattern.getImage().getHeight();
            if (sizex > 2.0 * size) {
                double tmp = size; //=50
                size = size * (2.0 * size / sizex); //=25
                sizex = tmp * 2.0; //=100
            }
            Rectangle curseur = new Rectangle(0, 0, sizex, size);
            curseur.setFill(pattern);
            return curseur;
        } else if (Main.getConfig().toujoursCurseur) {
            Polygon polygon = new Polygon();
            polygon.getPoints().addAll(0.0, 0.0, size, size / 2, 0.0, size);
            String color = (voie == 1) ? getCouleurVoie1() : getCouleurVoie2();
            polygon.setStyle("-fx-fill:" + color);
            return polygon;
        } else
            return null;
    }

    /**
     * Reapplies the getShapeCurseur sizing after the object size changes; a rectangle keeps its
     * own current ratio, so one capped at 2:1 stays capped.
     */
    public void updateShapeCurseur(Shape curseur, int voie, BiofeedbackAnimationSkin animation) {
        if (curseur == null)
            return;
        double size = animation.getSizeObj() * 1.2;
        if (voie == 1) size = size * 1.5;
        if (curseur instanceof Rectangle) {
            Rectangle rect = (Rectangle) curseur;
            double sizex = size * rect.getWidth() / rect.getHeight();
            if (sizex > 2.0 * size) {
                double tmp = size; //=50
                size = size * (2.0 * size / sizex); //=25
                sizex = tmp * 2.0; //=100
            }

            rect.setHeight(size);
            rect.setWidth(sizex);
        } else if (curseur instanceof Polygon) {
            Polygon polygon = (Polygon) curseur;
            polygon.getPoints().setAll(0.0, 0.0, size, size / 2, 0.0, size);
        }
    }

    /**
     * The style's colour if set, else the configured one; getCouleurVoie2 follows the same rule.
     */
    public String getCouleurVoie1() {
        return (couleurVoie1 != null) ? couleurVoie1 : Main.getConfig().couleurVoie1;
    }

    public String getCouleurVoie2() {
        return (couleurVoie2 != null) ? couleurVoie2 : Main.getConfig().couleurVoie2;
    }

    /**
     * An unknown ribbon value is logged with a stack dump and treated as rubanBleu.
     */
    public String getRubanStyle() {
        switch (typeRuban) {
            case rubanJaune:
                return "rubanJaune";
            case rubanBlanc:
                return "rubanBlanc";
            case rubanBleu:
                return "rubanBleu";
            case noRuban:
                return "noRuban";
            default:
                Utils.debugInfo("ruban " + typeRuban);
                Thread.dumpStack();
                return "rubanBleu";
        }
    }

    /**
     * For scrolling and custom styles, the current programme's isDefilement decides at call time
     * between the scrolling and static skins; the other kinds are built without this style or the
     * controller, and an unknown type returns null.
     */
    public BiofeedbackAnimation getBiofeedBackAnimation(BiofeedbackController controller) {
        switch (type) {
            case AnimationStyle.animationDefilement:
            case AnimationStyle.animationCustom:
                if (Main.progEnCours.currentProgram.isDefilement()) {
                    return new AnimationDefilement(this, controller);
                } else {
                    return new AnimationStatic(this, controller);
                }
            case AnimationStyle.animationContract:
                return new AnimationConcentrique();
            case AnimationStyle.animationNiveau:
                return new AnimationNiveau();
            case AnimationStyle.animationPompier:
                return new AnimationPompier();
            case AnimationStyle.animationLotus:
                return new AnimationLotus();
            case AnimationStyle.animationTachymetre:
                return new AnimationTachymetre();
            default:
                Thread.dumpStack();
                return null;
        }
    }

    public boolean isCustom() {
        return type == animationCustom;
    }

    /**
     * Custom names show as typed; built-in ones are looked up as "animation_" plus the name, e.g.
     * animation_lotus.
     */
    public String getTranslatedName() {
        if (type == animationCustom) { // animation personnalisée
            return name;
        } else {
            return TransientConfig.translate("animation_" + name);
        }
    }

    // set the background of the BFB with the background of the animation or a painted background
    public void setBackground(Pane gameRoot, boolean voiesSeparees, int hauteur, double pixCursor, double largeurExacte) {
        // Grid kind is 0 by default, 1 for colore and 2 for inverse, checked in that order so a
        // name with both gives 2; the local type shadows the field.
        if (background.startsWith("__")) { // painted
            int type = 0;
            if (background.contains("colore")) type = 1;
            if (background.contains("inverse")) type = 2;
            gameRoot.setBackground(FxUtils.getBackGroundQuadrille(voiesSeparees, type, hauteur, pixCursor, largeurExacte));
        } else { //real image
            // Reloads only when nothing is cached yet, or the lane mode changed and a separated
            // variant exists; otherwise one image serves both modes.
            if (cacheBG == null || (vsCacheBG != voiesSeparees && background_separe != null)) {
                vsCacheBG = voiesSeparees;
                String name = (voiesSeparees && background_separe != null) ? background_separe : background;
                cacheBG = Computer.getImage(name, "no-image.png", isCustom());
            }
            // 1 pour que ça change ; true, true pour pas que ça déforme
            BackgroundSize bgSize = new BackgroundSize(-1, 1, false, true, false, false);
            // Repeats along the width only and centres the image, so copies tile across a wide
            // pane.
            BackgroundImage bgLogo = new BackgroundImage(cacheBG, BackgroundRepeat.REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, bgSize);
            gameRoot.setBackground(new Background(bgLogo));

        }
    }

    /**
     * Per-instance cache for setBackground; vsCacheBG records the lane mode the cached image was
     * loaded for.
     */
    transient Image cacheBG;
    transient boolean vsCacheBG;

    transient Background[] cacheBGs;

    /**
     * The first call loads all nbBackgrounds images from the classpath, e.g. 3 gives
     * /res/img/<name>/0.png to 2.png; num must be below nbBackgrounds.
     */
    public Background getBackground(int num) {
        if (cacheBGs == null) {
            cacheBGs = new Background[nbBackgrounds];
            for (int i = 0; i < nbBackgrounds; i++) {
                Image imgBg = new Image(String.format("/res/img/%s/%d.png", name, i));
                BackgroundSize bgSize = new BackgroundSize(-1, 1, false, true, false, false);
                cacheBGs[i] = new Background(new BackgroundImage(imgBg, BackgroundRepeat.REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, bgSize));
            }
        }
        return cacheBGs[num];
    }
}

/*
 * Builds the JavaFX screen that lists the programmes of the current category on the left and shows
 * an editor for the selected one on the right, with an HTML help pane that can replace that
 * editor. setMain takes over any programme left in Main.progEnCours and wires the header combo
 * boxes once through createCallbackBFB. It then calls refreshPage, which rebuilds the list buttons
 * and calls afficheDroite for progSelect. afficheDroite fills the channel and animation header,
 * then afficheFinDroite adds one editor block per page, chosen by the page type. The editors write
 * directly into the Programme or Pageprogramme objects they display, while the plus and minus
 * buttons carry a UserDataUpdate in their user data that mousePressed applies repeatedly while the
 * button is held. The shared fields progSelect, firstPage, progList and objetsCatch, together with
 * the invalidateCallbacks flag, link these steps.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Skin;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Pageprogramme;
import com.zalmetix.biostim.zdata.Profil;
import com.zalmetix.biostim.zdata.ProfilConcatSimple;
import com.zalmetix.biostim.zdata.Programme;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.util.Duration;
import javafx.util.StringConverter;

public class ProgListController extends Controller {

	@FXML
	private Label title;
	@FXML
	private GridPane mainGrid;
	@FXML
	private HBox hboxBoutonsFamille;
	@FXML
	private ToggleButton boutonPredef;
	@FXML
	private ToggleButton boutonPerso;
	@FXML
	private VBox listProgrammes;

	@FXML
	private FlowPane enteteBFB;
	@FXML
	private HBox hboxTempsProg;
	@FXML
	private Label tempsProg;
	@FXML
	private Button mainPlayButton;
	@FXML
	private Button save;
	@FXML
	private Button info;
	@FXML
	private Label titleProg;
	@FXML
	private VBox vboxContent;
	@FXML
	private ScrollPane scrollDroite;
	@FXML
	private ComboBox<String> choixVoie1;
	@FXML
	private ComboBox<String> choixVoie2;
	@FXML
	private ComboBox<String> choixAnimation;
	@FXML
	private ComboBox<String> choixDefilement;
	@FXML
	private AnchorPane webPane;

	/**
	 * One combo box per combine or concat line, rebuilt by afficheCombine and afficheConcat. Index
	 * i lines up with dureeList or repetList index i, and combineChanged and concatChanged read
	 * the lines by that index.
	 */
	private ArrayList<ComboBox<Programme>> progList;
	/**
	 * Repetition combo per concat line, parallel to progList. A selected index k means k + 1
	 * repetitions.
	 */
	private ArrayList<ComboBox<String>> repetList;
	/**
	 * Duration label per combine line, parallel to progList. combineChanged parses its text back
	 * into seconds.
	 */
	private ArrayList<Label> dureeList;
	/**
	 * Programme shown on the right and edited in place. When it is null at refresh time,
	 * createButton makes the first listed programme the selection.
	 */
	private Programme progSelect;
	/**
	 * List button currently shown as selected, so that mouseCliqueProg can unselect it when
	 * another button is clicked.
	 */
	private ToggleButton buttonSelected;
	/**
	 * First page of progSelect, cached by afficheDroite. The combine, catch, drawing, random and
	 * balance editors read and write this page directly.
	 */
	private Pageprogramme firstPage;
	/**
	 * When true, the list shows custom programmes instead of predefined ones. refreshPage forces
	 * it back to false when the category has no custom programme.
	 */
	private boolean showCustom;
	/**
	 * Set by save and saveas for the duration of their refreshPage call, so that createButton
	 * skips copyParams while the saved programme is reloaded.
	 */
	private boolean saveAsEnCours = false;

	/**
	 * Timeline that repeats a plus or minus step while the button stays pressed. mouseReleased
	 * stops it and sets it to null.
	 */
	private Timeline holdBouton;
	/**
	 * Number of 40 ms ticks since the last press. The repeated steps begin only once it reaches 8.
	 */
	private int compteurTemp;

	/**
	 * While true, the header combo listeners ignore selection changes, so that values set by
	 * afficheDroite are not written back into progSelect. It starts true so that nothing fires
	 * before the first programme is displayed.
	 */
	private boolean invalidateCallbacks = true;
	/**
	 * Combinable programmes used by the combine editor. The combo lists are copies of this list,
	 * so a combo selection index is also an index here.
	 */
	private ArrayList<Programme> progsOk;
	/**
	 * Shared repetition choices "1 *" to "10 *". Everywhere they are used, the selected index plus
	 * one is the count.
	 */
	private static final ObservableList<String> comboRepet = FXCollections.observableArrayList("1 *", "2 *", "3 *", "4 *", "5 *", "6 *", "7 *",
			"8 *", "9 *", "10 *");

	/**
	 * Side, in pixels, requested for each object placed in the catch drawing area.
	 */
	private static final double sizeObjet = 30;
	/**
	 * Rectangles in the catch drawing area, kept in the same order as the page's dessineT,
	 * dessineY and progs lists, so a single index addresses one object in all four lists.
	 */
	private final ArrayList<Rectangle> objetsCatch = new ArrayList<>();
	/**
	 * Image used for newly placed catch objects. When it is defaultImageCatch, setPos stores null
	 * as the object code.
	 */
	private ImagePattern pinceau;
	/**
	 * Index in Config.listImagesCatch of the highlighted brush in the palette.
	 */
	private int numPinceau = 0;
	/**
	 * Fallback image for catch objects. It is used when no brush is chosen or when a stored code
	 * cannot be resolved.
	 */
	private static final ImagePattern defaultImageCatch = new ImagePattern(new Image("/res/img/icone.png"));
	/**
	 * True when the last press in the profile drawing either grabbed an existing point or created
	 * a new one, which dessineDragged will then move.
	 */
	private boolean isDessinePressed;
	/**
	 * Set on press and cleared by any drag. On release it separates a plain click, which deletes
	 * the point or object, from a move.
	 */
	private boolean noDrag;
	/**
	 * Index in firstPage.dessineT of the point being dragged in the profile drawing.
	 */
	private int dragPos;

	/**
	 * If a programme was left running in Main.progEnCours, this reselects it and its custom or
	 * predefined family, then clears the field. In the Balance category with connectionBiomoov
	 * below 3, goToHome is called first and the method still continues.
	 */
	@Override
	public void setMain() {

		if (Main.progEnCours != null) {
			if (Main.getCategorie().equals("Balance") && SondeBT.connectionBiomoov < 3) Main.menu.goToHome();
			progSelect = Main.progEnCours.currentProgram;
			showCustom = progSelect.isCustom();
			Main.progEnCours = null;
		}

		title.setText(TransientConfig.persoTranslate(Main.getCategorie()));
		// Registers the header listeners and fills the animation and scrolling items. This must
		// run exactly once, before refreshPage, because afficheDroite selects indices in those
		// items and a second call would add duplicate listeners.
		createCallbackBFB();
		FxUtils.adjustHboxReglageStyle(hboxTempsProg, "00:00", 1.2, mainPlayButton);

		refreshPage();
	}

	/**
	 * Switches to custom programmes and clears the selection so that the first custom button
	 * becomes selected. If the view is already custom, it re-selects the toggle, because clicking
	 * a selected ToggleButton unselects it.
	 */
	public void toCustom() {
		if (!showCustom) {
			showCustom = true;
			progSelect = null;
			refreshPage();
		} else boutonPerso.setSelected(true);
	}

	/**
	 * Mirror of toCustom for predefined programmes, with the same re-selection of the toggle when
	 * nothing changes.
	 */
	public void toPredef() {
		if (showCustom) {
			showCustom = false;
			progSelect = null;
			refreshPage();
		} else boutonPredef.setSelected(true);
	}

	/**
	 * Rebuilds the left list from the filtered custom and static programmes, then redraws the
	 * right side or clears mainGrid when nothing could be selected.
	 */
	private void refreshPage() {
		listProgrammes.getChildren().clear();
		// Padding follows the window width. For example, a width of 1280 gives 20 px on the right
		// and 40 px on the left, with 10 px on top and 30 px at the bottom.
		listProgrammes.setPadding(new Insets(10, Main.primaryStage.getWidth() / 64, 30, Main.primaryStage.getWidth() / 32));
		boolean pageFavoris = Main.getCategorie().equals("favoris");

		ArrayList<Programme> customProg = Programme.getCustomProgrammes(Main.getCategorie(), pageFavoris, false);
		customProg = cleanList(customProg);
		if (customProg.isEmpty()) showCustom = false;
		FxUtils.setVisibility(hboxBoutonsFamille, !pageFavoris && !customProg.isEmpty());

		boutonPredef.setSelected(!showCustom);
		boutonPerso.setSelected(showCustom);

		// The favourites page lists custom and static programmes together, whatever showCustom
		// holds.
		if (showCustom || pageFavoris) for (Programme prog : customProg)
			createButton(prog);

		if (!showCustom || pageFavoris) {
			ArrayList<Programme> staticProg = Programme.getStaticProgrammes(Main.getCategorie(), pageFavoris);
			staticProg = cleanList(staticProg);
			for (Programme prog : staticProg)
				createButton(prog);
		}

		// Each createButton call appends its row followed by a Separator, so removing the last
		// child drops the trailing separator.
		if (!listProgrammes.getChildren().isEmpty()) listProgrammes.getChildren().remove(listProgrammes.getChildren().size() - 1);

		// progSelect may come from createButton or from earlier state; afficheDroite uses it as it
		// stands.
		if (progSelect != null) afficheDroite();
		else mainGrid.getChildren().clear();
	}

	/**
	 * Keeps programmes in input order, dropping those of type APA or Bal when connectionBiomoov is
	 * below 3, and those whose first or second channel Biostim.isBTforbidden rejects.
	 */
	private static ArrayList<Programme> cleanList(ArrayList<Programme> input) {
		ArrayList<Programme> res = new ArrayList<>();
		for (Programme p : input) {
			int type = p.getType();
			boolean isok = (type != Programme.typeAPA && type != Programme.typeBal) || SondeBT.connectionBiomoov >= 3;
			if (Biostim.isBTforbidden(p.getVoieBFB1()) || Biostim.isBTforbidden(p.getVoieBFB2())) isok = false;

			if (isok) res.add(p);
		}
		return res;
	}

	private void createButton(Programme progByButton) {
		// The first programme added becomes the selection when none is set.
		if (progSelect == null) progSelect = progByButton;
		else if (progSelect.getId() == progByButton.getId()) {
			if (!saveAsEnCours) progByButton.copyParams(progSelect);
			progSelect = progByButton;
		}

		// Clicking the name selects the programme. The Go button starts it at once through
		// ProgEnCours, and the star toggles its favourite flag.
		ToggleButton butProg = new ToggleButton(progByButton.getNom());
		butProg.setOnMouseClicked(event -> mouseCliqueProg(event, butProg, progByButton));
		butProg.getStyleClass().add("buttonProg");
		if (progByButton.getId() == progSelect.getId()) {
			butProg.setSelected(true);
			buttonSelected = butProg;
		}

		Button butGo = new Button();
		butGo.getStyleClass().addAll("buttonListProgFavEtGo", "buttonListProgGO");
		butGo.setOnMouseClicked(event -> new ProgEnCours(progByButton));

		ToggleButton butFav = new ToggleButton();
		butFav.setSelected(progByButton.isFavoris());
		butFav.getStyleClass().addAll("buttonListProgFavEtGo", "buttonListProgFav");
		butFav.setOnMouseClicked(event -> progByButton.toggleFavoris());

		GridPane gridTemp = new GridPane();
		// The name button spans columns 0 to 3, while the star in column 0 and Go in column 3 sit
		// on top of its ends. The padding set below keeps the name text clear of them.
		gridTemp.add(butProg, 0, 0, 4, 1);
		gridTemp.add(butGo, 3, 0);
		gridTemp.add(butFav, 0, 0);

		// Right padding is 80 px, plus 1.2 times the profile icon width when a PNG exists. For
		// example, a window 1600 px wide gives an 80 px icon and a right padding of 80 + 96 = 176
		// px.
		int padRight = 80;
		if (progByButton.pngExist()) {
			double width = Main.primaryStage.getWidth() / 20;
			padRight += (int) (width * 1.2);
			Region profil = new Region();
			profil.setMouseTransparent(true);
			profil.getStyleClass().add("buttonListProgProfil");
			profil.setStyle(String.format("-fx-min-width: %.0fpx;", width));
			FxUtils.setBackGround(profil, progByButton.getId() + ".png", width, false);
			gridTemp.add(profil, 2, 0);
		}

		butProg.setStyle(String.format("-fx-padding: 0px %dpx 0px 120px", padRight));
		ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setHgrow(Priority.ALWAYS);
		// Only column 1 grows, so the Go button column stays at its natural width.
		gridTemp.getColumnConstraints().addAll(new ColumnConstraints(), columnConstraints);
		RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setValignment(VPos.CENTER);
		rowConstraints.setVgrow(Priority.ALWAYS);
		gridTemp.getRowConstraints().add(rowConstraints);
		// Row height is fixed to the skin's button height, so every list row has the same size.
		double sizeAnchor = Skin.getButtonHeight();
		gridTemp.setMaxHeight(sizeAnchor);
		gridTemp.setPrefHeight(sizeAnchor);
		gridTemp.setMinHeight(sizeAnchor);

		listProgrammes.getChildren().addAll(gridTemp, new Separator());
	}

	/**
	 * Rebuilds the right side for progSelect: title, total time, the header with channels,
	 * animation and scrolling mode when the programme uses those, and then the per-page editors
	 * through afficheFinDroite.
	 */
	public void afficheDroite() {
		vboxContent.getChildren().clear();
		scrollDroite.setVvalue(0);
		firstPage = progSelect.getFirstPage();

		titleProg.setText(progSelect.getNom().replace('\n', ' '));
		tempsProg.setText(Utils.stringOfTime(progSelect.getDuree()));

		// Only custom programmes can be overwritten in place, so the save button is shown only for
		// them.
		FxUtils.setVisibility(save, progSelect.isCustom());
		boolean containBFB = progSelect.containBFB();
		boolean isBilan = firstPage.getType() == Pageprogramme.typeBilanAnorectal || firstPage.getType() == Pageprogramme.typeBilanPerineal;
		// Without a header, a blank label keeps the spacing above the editors.
		if (!containBFB && !isBilan) vboxContent.getChildren().add(new Label());
		else {
			invalidateCallbacks = true;
			int progType = progSelect.getType();
			choixVoie1.getItems().setAll(FXCollections.observableArrayList(Biostim.getVoies()));
			// A channel of -1 means unset and is replaced by the default. APA programmes keep
			// their second channel unset.
			if (progSelect.getVoieBFB1() == -1) progSelect.setVoieBFB1(Biostim.defaultVoie1());
			if (progSelect.getVoieBFB2() == -1 && progType != Programme.typeAPA) progSelect.setVoieBFB2(Biostim.defaultVoie2());
			choixVoie1.getSelectionModel().select(Biostim.getVoies().indexOf(Biostim.nomOfVoie(progSelect.getVoieBFB1())));
			// A stored first channel missing from the current list gives indexOf -1, which leaves
			// the selection empty. The channel is then reset to the default and reselected.
			if (choixVoie1.getSelectionModel().getSelectedIndex() == -1) {
				progSelect.setVoieBFB1(Biostim.defaultVoie1());
				choixVoie1.getSelectionModel().select(Biostim.getVoies().indexOf(Biostim.nomOfVoie(progSelect.getVoieBFB1())));
			}
			// Index 0 of the second channel list is "-", so real channels are shifted by one. An
			// unset channel, like one missing from the list, selects index 0.
			ObservableList<String> l2 = FXCollections.observableArrayList("-");
			l2.addAll(Biostim.getVoies());
			choixVoie2.getItems().setAll(l2);
			int pos2 = progSelect.getVoieBFB2() == -1 ? 0 : (1 + Biostim.getVoies().indexOf(Biostim.nomOfVoie(progSelect.getVoieBFB2())));
			choixVoie2.getSelectionModel().select(pos2);
			choixAnimation.getSelectionModel().select(progSelect.getChoixAnim_BFB());
			choixAnimation.setVisible(containBFB);
			// Scrolling mode mapping: scrolling with ghost is index 2, scrolling alone is 0, and
			// fixed is 1. This is the inverse of the listener in createCallbackBFB.
			choixDefilement.getSelectionModel().select(progSelect.isDefilement() ? (progSelect.ghost ? 2 : 0) : 1);
			choixDefilement.setVisible(containBFB);

			invalidateCallbacks = false;

			FxUtils.setVisibility(choixAnimation, progType != Programme.typeAPA);
			FxUtils.setVisibility(choixDefilement, progType != Programme.typeAPA);

			vboxContent.getChildren().addAll(enteteBFB, new Label());

			// For Anorectal programmes that are not a bilan, a checkbox edits
			// aidePlacementSondePression directly.
			if (progSelect.getCategorie().equals("Anorectal") && !isBilan) {
				CheckBox checkBox = new CheckBox(TransientConfig.translate("aidePlacementSonde"));
				checkBox.getStyleClass().add("labelConfiguration");
				checkBox.setSelected(progSelect.aidePlacementSondePression);
				checkBox.selectedProperty()
						.addListener((observable, oldValue, newValue) -> progSelect.aidePlacementSondePression = newValue);
				vboxContent.getChildren().add(checkBox);
			}
		}
		afficheFinDroite();
	}

	/**
	 * Appends one editor per page and then refreshes the help. Programmes with two or more pages
	 * also get a numbered heading per page, with an adjustable duration when the page has one.
	 */
	private void afficheFinDroite() {
		int phase = 1;
		int nbPages = progSelect.getListPage().size();
		boolean forceHtml = false;
		for (Pageprogramme pageProg : progSelect.getListPage()) {

			if (nbPages >= 2) {
				// Page types at or above typeBFB are headed as biofeedback, and lower types as
				// stimulation.
				String txt = pageProg.getType() >= Pageprogramme.typeBFB ? "biofeedback" : "stimulation";
				txt = " " + phase + ". " + TransientConfig.translate(txt);
				if (pageProg.getInfo() != null) txt += " (" + TransientConfig.translate(pageProg.getInfo()) + ")";

				FlowPane fp = new FlowPane();

				if (pageProg.getDuree() != null) {
					txt += " " + TransientConfig.translate("pendant") + " ";
					Label duree = new Label(" " + Utils.stringOfTime(pageProg.getDuree()) + " ");
					duree.getStyleClass().add("paramDyn");
					fp.getChildren().addAll(creerBoutonReglable(duree, "dureePP", pageProg, null, null));
				}
				Label desc = new Label(txt);
				desc.getStyleClass().add("paramDyn");
				// The description is inserted at index 0 so that it precedes the duration controls
				// added just above.
				fp.getChildren().add(0, desc);
				fp.getStyleClass().add("titreCombine");
				vboxContent.getChildren().add(fp);
			}

			switch (pageProg.getType()) {
				case Pageprogramme.typeBilanAnorectal: // bilan
				case Pageprogramme.typeBilanPerineal: // bilan
					// Bilan pages have no editor. They only make the help pane open once the page
					// is built.
					forceHtml = true;
					break;
				case Pageprogramme.typeStim: // stim
					vboxContent.getChildren().addAll(createTabStim(pageProg, true), new Label());
					break;
				case Pageprogramme.typeDessine: // draw profile
					afficheDessineProfil();
					break;
				case Pageprogramme.typeAjustable: // ajust
					afficheAjust(pageProg);
					break;
				case Pageprogramme.typeCombine: // combine
					afficheCombine();
					break;
				case Pageprogramme.typeAleatoire: // random
					afficheAleatoire();
					break;
				case Pageprogramme.typeCatch: // catch
					afficheCatch(pageProg);
					break;
				case Pageprogramme.typeConcat: // concat
					afficheConcat(pageProg);
					break;
				case Pageprogramme.typeAPA: // balance
					afficheBalance();
					forceHtml = true;
					break;
				case Pageprogramme.typeBalance: // balance
					afficheBalance();
					break;
				case Pageprogramme.typeConcatSimple: // concat simple
					afficheConcatSimple(pageProg);
					break;
				default: // courbes simples
					LineChart<Number, Number> profilChart = createGraphiqueBFB(pageProg);
					vboxContent.getChildren().add(profilChart);
					// The rest adjuster appears only when the page's rest time exceeds 0.01 s.
					if (pageProg.getTrepos() > 0.01) vboxContent.getChildren().add(createReglageRepos(pageProg, profilChart));
					break;
			}
			phase++;
		}
		// afficheHtml runs after the editors so that the help reflects the channels just set.
		// info() then switches to the help pane for bilan and APA pages.
		afficheHtml();
		if (forceHtml) info();
	}

	/**
	 * Wires the header combos once. Every listener first checks invalidateCallbacks, and any
	 * channel change reloads the help, because its taring sections depend on the channels.
	 */
	private void createCallbackBFB() {
		// With fewer than two channels available, both channel combos are removed from the header
		// and get no listener.
		if (Biostim.getVoies().size() < 2) enteteBFB.getChildren().removeAll(choixVoie1, choixVoie2);
		else {
			choixVoie1.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (!invalidateCallbacks) {
					String nom = choixVoie1.getSelectionModel().getSelectedItem();
					progSelect.setVoieBFB1(Biostim.voieOfNom(nom));
					afficheHtml();
				}
			});
			choixVoie2.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				if (!invalidateCallbacks) {
					String nom = choixVoie2.getSelectionModel().getSelectedItem();
					progSelect.setVoieBFB2(Biostim.voieOfNom(nom));
					afficheHtml();
				}
			});
		}

		// Static Animation
		ArrayList<AnimationStyle> animations = new ArrayList<>();
		// Static animations come first, followed by the custom ones. getAnimationParDefaut is an
		// index into this combined list.
		animations.addAll(AnimationStyle.selectedAnimations);
		// Custom Animation
		animations.addAll(Main.getConfig().customAnimationList);

		// affichage
		String nom_defaut = String.format("%s: %s", TransientConfig.translate("animation_par_defaut"),
				animations.get(Main.getConfig().getAnimationParDefaut()).getTranslatedName());
		// Index 0 is the "default: name" entry, and index i + 1 shows animations.get(i). The
		// stored choice is the raw combo index.
		ObservableList<String> animBFB = FXCollections.observableArrayList(nom_defaut);
		for (AnimationStyle as : animations) {
			animBFB.add(as.getTranslatedName());
		}

		choixAnimation.getItems().setAll(animBFB);
		// Stores the combo index unchanged, so 0 means the default animation.
		choixAnimation.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (!invalidateCallbacks) progSelect.setChoixAnim_BFB(choixAnimation.getSelectionModel().getSelectedIndex());
		});

		// Scrolling choices are added in the order 0 scrolling, 1 fixed, 2 reactive, which the
		// listener and afficheDroite both rely on.
		choixDefilement.getItems().add(TransientConfig.translate("defilement"));
		choixDefilement.getItems().add(TransientConfig.translate("fixe"));
		choixDefilement.getItems().add(TransientConfig.translate("reactif"));
		// Index 1 turns scrolling off. Index 2 keeps scrolling on and also sets ghost.
		choixDefilement.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (!invalidateCallbacks) {
				int pos = choixDefilement.getSelectionModel().getSelectedIndex();
				progSelect.setDefilement(pos != 1);
				progSelect.ghost = pos == 2;
			}
		});
	}

	/**
	 * Loads the programme's help HTML and, for programmes with channels or of type bilan, appends
	 * taring sections chosen from the two channels. It then shows the result in a single reused
	 * WebView.
	 */
	private void afficheHtml() {
		try {
			String htmlString = Utils.readHtmlRes(progSelect.getLienHtml());

			// Channel-dependent sections are appended only for programmes that use channels or are
			// of type bilan.
			if (progSelect.containBFB() || progSelect.getType() == Programme.typeBilan) {
				int voie1 = progSelect.getVoieBFB1();
				int voie2 = progSelect.getVoieBFB2();

				// EMG sections are triggered by channel A or B on either side.
				boolean emg = voie1 == Biostim.voie_A || voie1 == Biostim.voie_B || voie2 == Biostim.voie_A || voie2 == Biostim.voie_B;
				// Because && binds tighter than ||, pressure is set by P or P2 on the first
				// channel, or by P or P2 on the second channel only when tarage2 is null.
				boolean pression = voie1 == Biostim.voie_P || voie1 == Biostim.voie_P2
						|| (voie2 == Biostim.voie_P || voie2 == Biostim.voie_P2) && progSelect.tarage2 == null;
				boolean gonio = voie1 == Biostim.voie_Gonio || voie2 == Biostim.voie_Gonio;

				if (pression) {
					// For Anorectal programmes whose second channel equals 3, the double_ballonnet
					// section is added before the pressure taring.
					if (progSelect.getCategorie().equals("Anorectal") && voie2 == 3) {
						htmlString += Utils.readHtmlRes("double_ballonnet.html");
					}
					// Bilan programmes get no pressure taring section.
					if (progSelect.getType() != Programme.typeBilan) {
						htmlString += Utils.readHtmlRes("taragepression.html");
					}
				}
				if (emg && !progSelect.forceNoTarage()) {
					htmlString += Utils.readHtmlRes("tarage.html");
				}
				if (gonio) {
					htmlString += Utils.readHtmlRes("tarage_gonio.html");
				}
			}

			// The info button is hidden when no help text exists.
			FxUtils.setVisibility(info, !htmlString.isEmpty());
			if (!htmlString.isEmpty()) {
				// The WebView is created on first use and reused afterwards through loadContent.
				if (webPane.getChildren().isEmpty()) {
					WebView webView = new WebView();
					FxUtils.createWebEngine(webView, htmlString);
					FxUtils.setAnchorMargin(webView);
					webPane.getChildren().setAll(webView);
				} else {
					// The pane's only child is the WebView placed there on first use.
					WebView webView = (WebView) webPane.getChildren().get(0);
					webView.getEngine().loadContent(htmlString);
				}
			}
			// If the help pane is currently shown, info() flips back to the editor.
			// afficheFinDroite then flips it again for pages that force the help.
			if (webPane.isVisible()) info();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates a non-animated line chart for a page's profile. X runs from -1 to the profile length
	 * plus one second, and Y is a fixed 0 to 100 percent scale.
	 */
	private LineChart<Number, Number> createGraphiqueBFB(Pageprogramme pageProg) {
		NumberAxis xAxis = new NumberAxis();
		xAxis.setAutoRanging(false);
		xAxis.setLowerBound(-1);
		xAxis.setTickUnit(1);
		xAxis.setMinorTickVisible(false);
		// Only multiples of 5 are labelled, or multiples of 10 when the axis goes beyond 50. For
		// example, a 60 s profile gives an upper bound of 61 and labels 0, 10, ..., 60.
		xAxis.setTickLabelFormatter(new StringConverter<Number>() {
			@Override
			public String toString(Number object) {
				int mod = xAxis.getUpperBound() > 50 ? 10 : 5;
				if (object.intValue() % mod != 0) return null;
				return String.valueOf(object.intValue());
			}

			@Override
			public Number fromString(String string) {
				return 0;
			}
		});

		// The Y axis is fixed at 0 to 100 because majGraphiqueBFB multiplies profile values by
		// 100.
		NumberAxis yAxis = new NumberAxis();
		yAxis.setAutoRanging(false);
		yAxis.setUpperBound(100);
		yAxis.setLowerBound(0);
		yAxis.setTickUnit(20);
		LineChart<Number, Number> profilChart = new LineChart<>(xAxis, yAxis);
		profilChart.setLegendVisible(false);

		profilChart.setCreateSymbols(false);
		profilChart.setVerticalZeroLineVisible(false);
		profilChart.setAnimated(false);
		profilChart.setMaxHeight(250);

		majGraphiqueBFB(pageProg, profilChart);
		FxUtils.setAnchorMargin(profilChart, 0, 20, 0, 0);
		return profilChart;
	}

	/**
	 * Single rest row using the id ajust_repos. The chart goes into its UserDataUpdate together
	 * with the page.
	 */
	private Pane createReglageRepos(Pageprogramme pageProg, LineChart<Number, Number> profilChart) {
		GridPane ajustPane = createAjustGridPane();
		addAjustLine(ajustPane, pageProg, "repos", String.format("%.1f s", pageProg.getTrepos()), 0, profilChart);
		return ajustPane;
	}

	/**
	 * Redraws the page profile as consecutive unit segments, each drawn as its own series. Thick
	 * lines mark segments with stimulation. Without a profile, the chart is left as it is.
	 */
	@SuppressWarnings("WeakerAccess")
	void majGraphiqueBFB(Pageprogramme pageProg, LineChart<Number, Number> chart) {
		Profil profil = pageProg.getProfil();
		if (profil != null) {
			chart.getData().clear();
			double total = profil.getDuree();
			// Walks the profile unit by unit and stops within 0.01 s of the end, so rounding does
			// not add an empty last segment.
			for (double pos = 0; pos + 0.01 < total; ) {
				XYChart.Series<Number, Number> profilSerie = new XYChart.Series<>();
				// Sampling at pos + 0.1 falls inside the unit that starts at pos, not on its
				// boundary.
				Profil profilUnit = profil.getProfilUnitaire(pos + 0.1);
				// The series is added before its node is read, because the line chart creates the
				// series Path only when the series joins the chart.
				chart.getData().add(profilSerie);
				// Segments with stimulation are drawn 8 px wide, and the others 4 px.
				if (profilUnit.hasStim()) ((Path) profilSerie.getNode()).setStrokeWidth(8);
				else ((Path) profilSerie.getNode()).setStrokeWidth(4);
				for (int j = 0; j < profilUnit.val.size(); j++) {
					profilSerie.getData().add(new XYChart.Data<>(profilUnit.temps.get(j).doubleValue() + pos,
							profilUnit.val.get(j).doubleValue() * 100));
				}
				// Unit times are relative, so each point is shifted by pos. For example, a unit
				// starting at 12 s with a point at 1.5 s is drawn at 13.5 s.
				pos += profilUnit.getDuree();
			}
			((NumberAxis) chart.getXAxis()).setUpperBound(total + 1);
		}
	}

	/**
	 * Builds the stimulation table. Column 0 holds row titles, and each channel takes three
	 * columns for minus, value and plus. Rows 1 to 6 are work, rise, fall, rest, frequency and
	 * pulse width. When modifiable is false, the values are plain labels spanning three columns.
	 */
	private Pane createTabStim(Pageprogramme page, boolean modifiable) {
		GridPane stimGrid = new GridPane();
		ColumnConstraints cc = new ColumnConstraints();
		cc.setHalignment(HPos.CENTER);
		cc.setHgrow(Priority.ALWAYS);
		// There are 1 + 3 * nbVoie equal growing columns: 4 columns with one channel, 7 with two.
		for (int i = 0; i < 1 + 3 * page.getNbVoie(); i++)
			stimGrid.getColumnConstraints().add(i, cc);
		Region regionLeft = new Region();
		regionLeft.getStyleClass().add(modifiable ? "tabStimLeft" : "grisfonce");
		Region regionTop = new Region();
		regionTop.getStyleClass().add(modifiable ? "tabStimTop" : "grisfonce");
		// The background regions span the value rows, with alternating white and light grey bands
		// for rows 1 to 3, 4, 5 and 6.
		stimGrid.add(regionLeft, 0, 1, 1, 6);
		stimGrid.add(regionTop, 1, 0, 3 * page.getNbVoie() + 1, 1);
		Region regionCol1 = new Region();
		regionCol1.getStyleClass().add("blanc");
		stimGrid.add(regionCol1, 1, 1, 3 * page.getNbVoie(), 3);
		Region regionCol2 = new Region();
		regionCol2.getStyleClass().add("grisclair");
		stimGrid.add(regionCol2, 1, 4, 3 * page.getNbVoie(), 1);
		Region regionCol3 = new Region();
		regionCol3.getStyleClass().add("blanc");
		stimGrid.add(regionCol3, 1, 5, 3 * page.getNbVoie(), 1);
		Region regionCol4 = new Region();
		regionCol4.getStyleClass().add("grisclair");
		stimGrid.add(regionCol4, 1, 6, 3 * page.getNbVoie(), 1);

		addLabelTitle(stimGrid, "labelTravail", 1);

		addLabelTitleFin(stimGrid, "labelMontee", 2);
		addLabelTitleFin(stimGrid, "labelDescente", 3);

		addLabelTitle(stimGrid, "labelRepos", 4);
		addLabelTitle(stimGrid, "labelFrequence", 5);
		addLabelTitle(stimGrid, "labelLargeurImpulsion", 6);

		Label labelVoieA = new Label("A");
		labelVoieA.getStyleClass().add("timetableau");
		stimGrid.add(labelVoieA, 1, 0, 3, 1);

		// With two channels, a minus button in column 6 removes channel B. With one channel and at
		// least two stimulation outputs configured, a plus button in column 3 adds it. Both
		// require an activated configuration and a modifiable table, and both redraw the right
		// side.
		if (page.getNbVoie() == 2) {
			Label labelVoieB = new Label("B");
			labelVoieB.getStyleClass().add("timetableau");
			stimGrid.add(labelVoieB, 4, 0, 3, 1);

			if (Main.getConfig().isActivated && modifiable) {
				Button addVoieB = new Button("-");
				addVoieB.getStyleClass().add("boutonMoins2");
				addVoieB.setOnMouseClicked(event -> {
					page.setNbVoie(1);
					afficheDroite();
				});
				stimGrid.add(addVoieB, 6, 0);
			}
		} else if (Main.getConfig().isActivated && modifiable && (Main.getConfig().nbVoiesStim() >= 2)) {
			Button addVoieB = new Button("+");
			addVoieB.getStyleClass().add("boutonPlus2");
			addVoieB.setOnMouseClicked(event -> {
				page.setNbVoie(2);
				afficheDroite();
			});
			stimGrid.add(addVoieB, 3, 0);
		}

		// Stays null for read-only tables, and addLabelVal and creerBoutonReglable receive that
		// null.
		Button butDefault = null;
		if (modifiable) {
			butDefault = new Button();
			butDefault.getStyleClass().add("retryButtonTransp");
			// Reset reloads the programme by id and redraws the right side, discarding unsaved
			// edits.
			butDefault.setOnMouseClicked(event -> {
				progSelect = Programme.getProgById(progSelect.getId());
				afficheDroite();
			});
			FxUtils.setAnchorMargin(butDefault);
			stimGrid.add(new AnchorPane(butDefault), 0, 0);
		}

		// Each adjustable value is tagged with an id such as ttravailA or freqB, which its
		// UserDataUpdate receives. Times are formatted with Locale.ROOT so that the decimal
		// separator is a dot.
		addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTtravail()), "valtableau", "ttravailA", 1, 1, modifiable,
				butDefault);

		addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTmontee()), "valtableauFin", "tmonteeA", 1, 2, modifiable,
				butDefault);
		addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTdescente()), "valtableauFin", "tdescenteA", 1, 3, modifiable,
				butDefault);

		addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTrepos()), "valtableau", "treposA", 1, 4, modifiable, butDefault);
		addLabelVal(stimGrid, page, page.getPrintFreq(), "valtableau", "freqA", 1, 5, modifiable, butDefault);
		addLabelVal(stimGrid, page, page.getPrintLargeur(), "valtableau", "largeurA", 1, 6, modifiable, butDefault);

		if (page.getNbVoie() == 2) {
			addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTtravail2()), "valtableau", "ttravailB", 4, 1, modifiable,
					butDefault);
			addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTmontee2()), "valtableauFin", "tmonteeB", 4, 2, modifiable,
					butDefault);
			addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTdescente2()), "valtableau", "tdescenteB", 4, 3, modifiable,
					butDefault);
			addLabelVal(stimGrid, page, String.format(Locale.ROOT, "%.1f", page.getTrepos2()), "valtableau", "treposB", 4, 4, modifiable, butDefault);
			addLabelVal(stimGrid, page, page.getPrintFreq2(), "valtableau", "freqB", 4, 5, modifiable, butDefault);
			addLabelVal(stimGrid, page, page.getPrintLargeur2(), "valtableau", "largeurB", 4, 6, modifiable, butDefault);
		}

		FxUtils.setAnchorMargin(stimGrid, 0, 35, 0, 0);
		// Modifiable tables are wrapped in an AnchorPane so that the margin set on stimGrid
		// applies.
		return modifiable ? new AnchorPane(stimGrid) : stimGrid;

	}

	private void addLabelTitle(GridPane stimGrid, String name, int row) {
		Label label = new Label(TransientConfig.translate(name));
		label.getStyleClass().add("timetableau");
		stimGrid.add(label, 0, row);
	}

	private void addLabelTitleFin(GridPane stimGrid, String name, int row) {
		Label label = new Label(TransientConfig.translate(name));
		label.getStyleClass().add("timetableaufin");
		stimGrid.add(label, 0, row);
	}

	/**
	 * Places a value in the stimulation grid, either as minus, label and plus in col, col + 1 and
	 * col + 2, or as a single label spanning three columns when not modifiable.
	 */
	private void addLabelVal(GridPane stimGrid, Pageprogramme page, String value, String style, String id, int col, int row, boolean modifiable,
			Button butDefault) {
		Label label = new Label(value);
		label.getStyleClass().add(style);
		if (modifiable) {
			for (Node n : creerBoutonReglable(label, id, page, butDefault, null)) {
				stimGrid.add(n, col++, row);
			}
		} else {
			stimGrid.add(label, col, row, 3, 1);
		}
	}

	/**
	 * Builds the minus, label and plus trio sharing one UserDataUpdate. Holding a button repeats
	 * the step through mousePressed.
	 */
	private ArrayList<Node> creerBoutonReglable(Label label, String id, Pageprogramme pageProg, Button butDefault,
			LineChart<Number, Number> profilChart) {
		UserDataUpdate udu = new UserDataUpdate(id, pageProg, label, this, butDefault, profilChart);
		label.setAlignment(Pos.CENTER);
		// Labels with a cs_ id keep their user data free, because afficheConcatSimple links the
		// frequency and width labels to each other through it. Such labels therefore get no
		// double-click editing.
		if (!id.startsWith("cs_")) {
			label.setUserData(udu);
			label.setOnMouseClicked(this::labelDoubleClicked);
		}

		Button moin = new Button("-");
		moin.getStyleClass().add("boutonMoins");
		moin.setUserData(udu);
		moin.setOnMousePressed(this::mousePressed);
		moin.setOnMouseReleased(event -> mouseReleased());

		Button plus = new Button("+");
		plus.getStyleClass().add("boutonPlus");
		plus.setUserData(udu);
		plus.setOnMousePressed(this::mousePressed);
		plus.setOnMouseReleased(event -> mouseReleased());

		return new ArrayList<>(Arrays.asList(moin, label, plus));
	}

	/**
	 * Same trio with a translated title label prepended, which gives the four-node row expected by
	 * createGridReglage.
	 */
	private ArrayList<Node> creerBoutonReglable(String title, Label label, String id, Pageprogramme pageProg,
			LineChart<Number, Number> profilChart) {
		ArrayList<Node> res = creerBoutonReglable(label, id, pageProg, null, profilChart);
		res.add(0, new Label(TransientConfig.translate(title)));
		return res;
	}

	/**
	 * Builds nbCombineLines combine lines, each a programme combo with a duration adjuster and a
	 * description of the chosen programme.
	 */
	private void afficheCombine() {
		progsOk = Programme.getProgrammesCombinables(true);
		ObservableList<Programme> comboList = FXCollections.observableArrayList();
		// The combo items are a copy of progsOk, so a combo index is also an index into progsOk.
		comboList.addAll(progsOk);

		progList = new ArrayList<>();
		dureeList = new ArrayList<>();
		for (int i = 0; i < Main.getConfig().nbCombineLines; i++) {
			ajouteCombineLigne(i, comboList);
		}
	}

	/**
	 * Adds combine line nb, preselecting the stored programme and duration when the page has one.
	 * Otherwise it shows an empty combo with 60 s.
	 */
	private void ajouteCombineLigne(int nb, ObservableList<Programme> comboList) {
		ComboBox<Programme> combine = new ComboBox<>(comboList);
		combine.setPromptText(TransientConfig.translate("choisir_programme"));
		int duree = 60;
		VBox desc = new VBox();
		// For a stored line, nbRepet holds the line's duration in seconds, shown as time text.
		if (firstPage.progs.size() > nb) {
			int progId = firstPage.progs.get(nb);
			for (int i = 0; i < progsOk.size(); i++) {
				if (progsOk.get(i).getId() == progId) {
					combine.getSelectionModel().select(i);
					addPageDescr(desc, progsOk.get(i));
				}
			}
			duree = firstPage.nbRepet.get(nb);
		}
		Label dureeCombine = new Label(Utils.stringOfTime(duree));
		dureeCombine.getStyleClass().add("paramDynBig");
		progList.add(combine);
		dureeList.add(dureeCombine);
		// The listener is added after the preselection, so building the line does not call
		// combineChanged.
		combine.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> combineChanged(combine, desc));
		combine.setCellFactory(listView -> Programme.cellFactory());
		combine.setButtonCell(Programme.simpleCellFactory());
		combine.setMaxWidth(300);
		combine.setPrefWidth(300);
		combine.getStyleClass().add("paramDyn");

		FlowPane title = new FlowPane(new Label("  "), combine, new Label("  "));
		title.getStyleClass().add("titreCombine");
		title.getChildren().addAll(creerBoutonReglable(dureeCombine, "combine", firstPage, null, null));

		vboxContent.getChildren().addAll(title, new Label(), desc, new Label());
	}

	private void addPageDescr(VBox desc, Programme p) {
		Pageprogramme pp = p.getFirstPage();
		if (pp.getType() == Pageprogramme.typeStim) desc.getChildren().add(createTabStim(pp, false));
		else desc.getChildren().add(createGraphiqueBFB(pp));
	}

	/**
	 * Rebuilds the page's progs and nbRepet lists from every line, in line order. Lines with no
	 * selection are skipped, so the stored lists stay compact.
	 */
	void combineChanged(ComboBox<Programme> combo, VBox desc) {
		firstPage.progs.clear();
		firstPage.nbRepet.clear();
		for (int i = 0; i < Main.getConfig().nbCombineLines; i++) {
			if (progList.get(i).getSelectionModel().getSelectedIndex() >= 0) {
				Programme p = progsOk.get(progList.get(i).getSelectionModel().getSelectedIndex());
				firstPage.progs.add(p.getId());
				// The duration is read back from the label text. For example, a label showing
				// 01:30 would normally be stored as 90.
				firstPage.nbRepet.add(Utils.intOfTime(dureeList.get(i).getText()));
				// Only the changed line's description is redrawn.
				if (combo == progList.get(i)) {
					desc.getChildren().clear();
					addPageDescr(desc, p);
				}
			}
		}
	}

	/**
	 * Shows the concatenated profile chart, the rest adjuster and one line per concatenated
	 * profile, with a repetition combo and a profile combo on each line.
	 */
	private void afficheConcat(Pageprogramme pageProg) {
		LineChart<Number, Number> profilChart = createGraphiqueBFB(pageProg);
		Pane reglRepos = createReglageRepos(pageProg, profilChart);
		GridPane concatGrid = createConcatGridPane();

		vboxContent.getChildren().addAll(profilChart, reglRepos, concatGrid);

		ArrayList<Programme> progsOk = Programme.getProgrammesConcat();
		ObservableList<Programme> comboList = FXCollections.observableArrayList();
		comboList.addAll(progsOk);

		progList = new ArrayList<>();
		repetList = new ArrayList<>();

		// Ticking the intra-rest box hides the global rest adjuster and rebuilds the page lists.
		CheckBox reposIntra = new CheckBox(TransientConfig.translate("repos_intra"));
		reposIntra.setSelected(pageProg.reposIntra);
		reposIntra.selectedProperty().addListener(
				observable -> concatChanged(pageProg, reposIntra, reglRepos, progsOk, profilChart));
		concatGrid.add(reposIntra, 0, 0, 2, 1);
		reglRepos.setVisible(!pageProg.reposIntra);
		reglRepos.setManaged(!pageProg.reposIntra);

		// Programmes with an id below 100 show only their stored lines. Others show nbConcatLines
		// lines, including empty ones.
		int nb = progSelect.getId() < 100 ? pageProg.progs.size() : Main.getConfig().nbConcatLines;
		for (int i = 0; i < nb; i++)
			ajouteConcatLigne(concatGrid, pageProg, reposIntra, reglRepos, i, comboList, progsOk, profilChart);
	}

	/**
	 * Two fixed columns: 120 px for the repetition combo and 400 px for the profile combo.
	 */
	private GridPane createConcatGridPane() {
		GridPane concatGrid = new GridPane();
		concatGrid.getColumnConstraints().add(0, new ColumnConstraints(120, 120, 120, Priority.NEVER, HPos.CENTER, true));
		concatGrid.getColumnConstraints().add(1, new ColumnConstraints(400, 400, 400, Priority.ALWAYS, HPos.CENTER, true));
		concatGrid.getStyleClass().add("paramDyn");
		concatGrid.setVgap(10);
		return concatGrid;
	}

	/**
	 * Adds concat line nb in grid row nb + 1, because row 0 holds the intra-rest checkbox.
	 */
	private void ajouteConcatLigne(GridPane concatGrid, Pageprogramme pageProg, CheckBox reposIntra, Pane reglRepos, int nb,
			ObservableList<Programme> comboList, ArrayList<Programme> progsOk, LineChart<Number, Number> profilChart) {
		ComboBox<Programme> concat = new ComboBox<>(comboList);
		concat.setPromptText(TransientConfig.translate("choisir_profil"));
		progList.add(concat);
		ComboBox<String> nbconcat = new ComboBox<>(comboRepet);
		repetList.add(nbconcat);

		// A stored repetition count n selects combo index n - 1. New lines default to one
		// repetition.
		if (pageProg.progs.size() > nb) {
			int progId = pageProg.progs.get(nb);
			for (int i = 0; i < progsOk.size(); i++) {
				if (progsOk.get(i).getId() == progId) concat.getSelectionModel().select(i);
			}
			nbconcat.getSelectionModel().select(pageProg.nbRepet.get(nb) - 1);
		} else nbconcat.getSelectionModel().selectFirst();

		// Listeners are added after the preselection, so building the line does not trigger
		// concatChanged.
		concat.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> concatChanged(pageProg, reposIntra, reglRepos, progsOk, profilChart));
		nbconcat.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> concatChanged(pageProg, reposIntra, reglRepos, progsOk, profilChart));

		concatGrid.add(nbconcat, 0, nb + 1);
		concatGrid.add(concat, 1, nb + 1);
		concat.setCellFactory(listView -> Programme.cellFactory());
		concat.setButtonCell(Programme.cellFactory());
	}

	/**
	 * Replaces the page's progs and nbRepet lists with fresh ones built from every line where both
	 * combos are selected, then redraws the chart.
	 */
	private void concatChanged(Pageprogramme pageProg, CheckBox reposIntra, Pane reglRepos, ArrayList<Programme> progsOk,
			LineChart<Number, Number> profilChart) {
		pageProg.progs = new ArrayList<>();
		pageProg.nbRepet = new ArrayList<>();
		pageProg.reposIntra = reposIntra.isSelected();
		// forceRepos is always the opposite of reposIntra.
		pageProg.forceRepos = !pageProg.reposIntra;
		FxUtils.setVisibility(reglRepos, !pageProg.reposIntra);
		for (int i = 0; i < progList.size(); i++) {
			// A line enters the lists only when both its profile and its repetition count are
			// chosen.
			if (progList.get(i).getSelectionModel().getSelectedIndex() >= 0 && repetList.get(i).getSelectionModel().getSelectedIndex() >= 0) {
				pageProg.progs.add(progsOk.get(progList.get(i).getSelectionModel().getSelectedIndex()).getId());
				pageProg.nbRepet.add(repetList.get(i).getSelectionModel().getSelectedIndex() + 1);
			}
		}
		majGraphiqueBFB(pageProg, profilChart);
	}

	/**
	 * Builds the simple concat editor. Each row picks a motif type (0 peak, 1 plateau, 2
	 * stimulation, 3 rest) and its settings, and the chart shows the resulting profile.
	 */
	private void afficheConcatSimple(Pageprogramme pageProg) {
		LineChart<Number, Number> profilChart = createGraphiqueBFB(pageProg);
		vboxContent.getChildren().addAll(profilChart);

		ObservableList<String> comboList = FXCollections.observableArrayList();
		comboList.addAll(TransientConfig.translate("pic"), TransientConfig.translate("plateau"), TransientConfig.translate("stimulation"),
				TransientConfig.translate("repos"));

		// As in afficheConcat, programmes below id 100 show only their stored motifs, and others
		// show nbConcatLines rows.
		int nb = progSelect.getId() < 100 ? pageProg.motifs.size() : Main.getConfig().nbConcatLines;
		for (int i = 0; i < nb; i++)
			ajouteConcatSimpleLigne(pageProg, i, comboList, profilChart);

		// This initial call fills the motifs from the row widgets and hides the settings that do
		// not apply to each row's type.
		concatSimpleChanged(pageProg, profilChart);
	}

	/**
	 * Adds motif row nb with default values of 50%, 5,0s, 50Hz, 300µs and 10,0s, then overwrites
	 * them from the stored motif when the page has one.
	 */
	private void ajouteConcatSimpleLigne(Pageprogramme pageProg, int nb, ObservableList<String> comboList,
			LineChart<Number, Number> profilChart) {
		ComboBox<String> nbrepet = new ComboBox<>(comboRepet);
		ComboBox<String> choixMotif = new ComboBox<>(comboList);
		choixMotif.setPromptText(TransientConfig.translate("Profil"));

		ComboBox<String> nbpic = new ComboBox<>(comboRepet);
		Label labNiveau = new Label("50%");
		ArrayList<Node> niveau = creerBoutonReglable("haut", labNiveau, "cs_haut", pageProg, profilChart);

		Label labTravail = new Label("5,0s");
		ArrayList<Node> travail = creerBoutonReglable("labelTravail", labTravail, "cs_travail", pageProg, profilChart);

		Label labFreq = new Label("50Hz");
		ArrayList<Node> freq = creerBoutonReglable("labelFrequence", labFreq, "cs_freq", pageProg, profilChart);

		Label labLargeur = new Label("300µs");
		ArrayList<Node> largeur = creerBoutonReglable("labelLargeurImpulsion", labLargeur, "cs_largeur", pageProg, profilChart);

		Label labRepos = new Label("10,0s");
		ArrayList<Node> repos = creerBoutonReglable("labelRepos", labRepos, "cs_repos", pageProg, profilChart);

		// Frequency and width labels point at each other through their user data, which is why
		// creerBoutonReglable leaves cs_ labels without a UserDataUpdate.
		labFreq.setUserData(labLargeur);
		labLargeur.setUserData(labFreq);

		nbpic.getSelectionModel().selectFirst();
		nbrepet.getSelectionModel().selectFirst();

		if (pageProg.motifs.size() > nb) {
			ProfilConcatSimple.Motif motif = pageProg.motifs.get(nb);
			nbrepet.getSelectionModel().select(motif.repet - 1);
			labRepos.setText(String.format("%.1fs", motif.repos));

			// nbPic encodes the motif type: above 0 is peaks (count nbPic), 0 is plateau, -1 is
			// stimulation, and any other value is rest.
			if (motif.nbPic > 0) {
				choixMotif.getSelectionModel().select(0);
				nbpic.getSelectionModel().select(motif.nbPic - 1);
				labNiveau.setText(String.format("%.0f%%", motif.niveau * 100));
			} else if (motif.nbPic == 0) {
				choixMotif.getSelectionModel().select(1);
				labNiveau.setText(String.format("%.0f%%", motif.niveau * 100));
				labTravail.setText(String.format("%.1fs", motif.dureePlateau));
			} else if (motif.nbPic == -1) {
				choixMotif.getSelectionModel().select(2);
				labTravail.setText(String.format("%.1fs", motif.dureePlateau));
				labFreq.setText(motif.freq + "Hz");
				labLargeur.setText(motif.largeur + "µs");
			} else {
				choixMotif.getSelectionModel().select(3);
			}
		}

		// The motif listener passes the new index so that peaks and plateaus can reset their level
		// before the row is reread.
		choixMotif.getSelectionModel().selectedIndexProperty()
				.addListener((observable, oldValue, newValue) -> concatSimpleMotifChanged((Integer) newValue, labNiveau, pageProg, profilChart));
		nbpic.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> concatSimpleChanged(pageProg, profilChart));
		nbrepet.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> concatSimpleChanged(pageProg, profilChart));

		// row order fixes the child indices read in concatSimpleChanged
		@SuppressWarnings("unchecked")
		GridPane gridReglage = createGridReglage(
				new ArrayList<>(Arrays.asList(new Label(TransientConfig.translate("repetitions")), nbpic)),
				niveau,
				travail,
				freq, largeur, repos
		);

		// The children order nbrepet, choixMotif, gridReglage is read by index in
		// concatSimpleChanged.
		HBox hBox = new HBox(nbrepet, choixMotif, gridReglage);
		hBox.setSpacing(10);
		hBox.setAlignment(Pos.CENTER_LEFT);
		hBox.setPadding(new Insets(5, 0, 5, 10));
		// Row backgrounds alternate by row number.
		hBox.getStyleClass().addAll("paramDyn", nb % 2 == 0 ? "grisclair" : "blanc");
		vboxContent.getChildren().add(hBox);
	}

	/**
	 * Lays out one grid row per parameter list. A two-node list puts the title in column 0 and its
	 * control across columns 1 to 3. A four-node list fills columns 0 to 3.
	 */
	@SafeVarargs
	private final GridPane createGridReglage(ArrayList<Node>... params) {
		GridPane gridReglage = new GridPane();
		ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setHalignment(HPos.CENTER);
		gridReglage.getColumnConstraints().addAll(columnConstraints, columnConstraints, columnConstraints);
		gridReglage.setVgap(0);
		gridReglage.setHgap(10);
		// Children are added in row order. In the simple concat grid, this puts nbpic at child
		// index 1 and the level, work, frequency, width and rest value labels at indices 4, 8, 12,
		// 16 and 20.
		for (int i = 0; i < params.length; i++) {
			ArrayList<Node> param = params[i];
			gridReglage.add(param.get(0), 0, i);
			if (param.size() == 2) gridReglage.add(param.get(1), 1, i, 3, 1);
			else {
				gridReglage.add(param.get(1), 1, i);
				gridReglage.add(param.get(2), 2, i);
				gridReglage.add(param.get(3), 3, i);
			}
		}
		return gridReglage;
	}

	/**
	 * Selecting peaks resets the level to 100%, and plateau resets it to 50%, before the motifs
	 * are rebuilt.
	 */
	public void concatSimpleMotifChanged(int type, Label labNiveau, Pageprogramme pageProg, LineChart<Number, Number> profilChart) {
		if (type == 0) labNiveau.setText("100%");
		else if (type == 1) labNiveau.setText("50%");
		concatSimpleChanged(pageProg, profilChart);
	}

	/**
	 * Rebuilds every motif from the row widgets and shows only the settings used by each row's
	 * type. It expects the only HBox children of vboxContent to be rows built by
	 * ajouteConcatSimpleLigne.
	 */
	public void concatSimpleChanged(Pageprogramme pageProg, LineChart<Number, Number> profilChart) {
		pageProg.motifs.clear();
		for (Node n : vboxContent.getChildren()) {
			if (n instanceof HBox) {
				HBox hBox = (HBox) n;
				// The right grid is child 2 of the row and the motif combo is child 1, following
				// the HBox order set in ajouteConcatSimpleLigne.
				GridPane droite = (GridPane) hBox.getChildren().get(2);
				@SuppressWarnings("unchecked") ComboBox<String> choixMotif = (ComboBox<String>) hBox.getChildren().get(1);
				int type = choixMotif.getSelectionModel().getSelectedIndex();
				if (type != -1) {
					// Both counts are stored one-based: combo index 0 means one.
					int nbrepet = ((ComboBox<?>) hBox.getChildren().get(0)).getSelectionModel().getSelectedIndex() + 1;
					@SuppressWarnings("unchecked") int nbpic = ((ComboBox<String>) droite.getChildren().get(1)).getSelectionModel()
							.getSelectedIndex() + 1;
					// Values are read from the label texts, with units stripped by parseIntSuffix
					// and parseDoubleSuffix, at the child indices fixed by createGridReglage.
					pageProg.motifs.add(
							ProfilConcatSimple.Motif.createMotif(
									pageProg, nbrepet,
									choixMotif.getSelectionModel().getSelectedIndex(), nbpic,
									Utils.parseIntSuffix(((Label) droite.getChildren().get(4)).getText()),
									Utils.parseDoubleSuffix(((Label) droite.getChildren().get(8)).getText()),
									Utils.parseIntSuffix(((Label) droite.getChildren().get(12)).getText()),
									Utils.parseIntSuffix(((Label) droite.getChildren().get(16)).getText()),
									Utils.parseDoubleSuffix(((Label) droite.getChildren().get(20)).getText())
							));
				}
				// Type 0 shows children 0 to 5 (count and level), type 1 shows 2 to 9 (level and
				// work), and type 2 shows 6 to 17 (work, frequency and width). Any selected type
				// shows 18 to 21 (rest). With no type, every setting is hidden.
				for (int i = 0; i < droite.getChildren().size(); i++) {
					boolean visible =
							(type == 0 && i < 6) ||
									(type == 1 && i >= 2 && i < 10) ||
									(type == 2 && i >= 6 && i < 18) ||
									(type != -1 && i >= 18);
					FxUtils.setVisibility(droite.getChildren().get(i), visible);
				}
			}
		}
		// The chart is redrawn after each rebuild so that it matches the new motifs.
		majGraphiqueBFB(pageProg, profilChart);
	}

	/**
	 * Shows the adjustable profile with rows for height, rise, work and rest, and adds
	 * assisted-stimulation settings when optionBFBAssiste is on.
	 */
	private void afficheAjust(Pageprogramme pageProg) {
		LineChart<Number, Number> chart = createGraphiqueBFB(pageProg);
		GridPane ajustPane = createAjustGridPane();

		addAjustLine(ajustPane, pageProg, "haut", pageProg.dynHaut + "%", 0, chart);
		// Rise and work are stored in tenths of a second. For example, dynMontee 25 is shown as
		// 2.5 s.
		addAjustLine(ajustPane, pageProg, "montee", String.format("%.1f s", pageProg.dynMontee / 10.0), 2, chart);
		addAjustLine(ajustPane, pageProg, "travail", String.format("%.1f s", pageProg.dynTravail / 10.0), 3, chart);
		addAjustLine(ajustPane, pageProg, "repos", String.format("%.1f s", pageProg.getTrepos()), 4, chart);

		vboxContent.getChildren().addAll(chart, ajustPane);

		// BFBAssiste
		if (Main.getConfig().optionBFBAssiste()) {
			// The assisted options share the fixed four-column layout. Rows 0 and 1 hold
			// checkboxes, and rows 2 and 3 hold frequency and width.
			GridPane stimPane = createAjustGridPane();

			CheckBox relachement = new CheckBox(TransientConfig.translate("relachement"));
			relachement.getStyleClass().add("paramDynBig");
			relachement.setSelected(pageProg.relachement);
			relachement.selectedProperty().addListener(observable -> pageProg.relachement = relachement.isSelected());
			stimPane.add(relachement, 0, 0, 4, 1);

			CheckBox insuffisant = new CheckBox(TransientConfig.translate("insuffisant"));
			insuffisant.getStyleClass().add("paramDynBig");
			insuffisant.setSelected(pageProg.insuffisant);
			insuffisant.selectedProperty().addListener(observable -> pageProg.insuffisant = insuffisant.isSelected());
			stimPane.add(insuffisant, 0, 1, 4, 1);

			addAjustLine(stimPane, pageProg, "labelFrequence", Integer.toString(pageProg.getFreq()), 2, null);
			addAjustLine(stimPane, pageProg, "labelLargeurImpulsion", Integer.toString(pageProg.getLargeur()), 3, null);

			CheckBox stimAssistee = new CheckBox(TransientConfig.translate("bfbAssiste"));
			stimAssistee.getStyleClass().add("paramDynBig");
			stimAssistee.setSelected(pageProg.isBfbAssiste());
			stimAssistee.selectedProperty().addListener(observable -> onStimAssistee(stimAssistee, pageProg, stimPane));
			// Called once directly so that the pane's visibility matches the stored flag before
			// any toggle.
			onStimAssistee(stimAssistee, pageProg, stimPane);
			vboxContent.getChildren().addAll(stimAssistee, stimPane);

		}
	}

	/**
	 * Stores the checkbox state, then shows and manages the assisted pane only when it is on, so
	 * that a hidden pane takes no space.
	 */
	private void onStimAssistee(CheckBox stimAssistee, Pageprogramme pageProg, GridPane stimPane) {
		pageProg.setBfbAssiste(stimAssistee.isSelected());
		stimPane.setVisible(pageProg.isBfbAssiste());
		stimPane.setManaged(pageProg.isBfbAssiste());
	}

	/**
	 * Fixed columns used by addAjustLine: 250 px for the name, 50 px for minus, 150 px for the
	 * value and 50 px for plus.
	 */
	private GridPane createAjustGridPane() {
		GridPane ajustPane = new GridPane();
		ajustPane.getColumnConstraints().add(0, new ColumnConstraints(250, 250, 250, Priority.NEVER, HPos.CENTER, true));
		ajustPane.getColumnConstraints().add(1, new ColumnConstraints(50, 50, 50, Priority.NEVER, HPos.CENTER, true));
		ajustPane.getColumnConstraints().add(2, new ColumnConstraints(150, 150, 150, Priority.NEVER, HPos.CENTER, true));
		ajustPane.getColumnConstraints().add(3, new ColumnConstraints(50, 50, 50, Priority.NEVER, HPos.CENTER, true));
		return ajustPane;
	}

	/**
	 * Adds an adjuster row whose UserDataUpdate id is ajust_ followed by type. The chart, which
	 * may be null, goes into the same UserDataUpdate.
	 */
	private void addAjustLine(GridPane ajustPane, Pageprogramme pageProg, String type, String val, int row,
			LineChart<Number, Number> chart) {
		Label label_name = new Label(TransientConfig.translate(type));
		label_name.getStyleClass().add("paramDynBig");
		ajustPane.add(label_name, 0, row);
		Label label_val = new Label(val);
		label_val.getStyleClass().add("paramDynBig");
		ajustPane.add(label_val, 2, row);

		UserDataUpdate udu = new UserDataUpdate("ajust_" + type, pageProg, label_val, this, null, chart);
		Button bmoins = new Button("-");
		bmoins.getStyleClass().add("boutonMoins");
		bmoins.setUserData(udu);
		bmoins.setOnMousePressed(this::mousePressed);
		bmoins.setOnMouseReleased(event -> mouseReleased());
		ajustPane.add(bmoins, 1, row);

		Button bplus = new Button("+");
		bplus.getStyleClass().add("boutonPlus");
		bplus.setUserData(udu);
		bplus.setOnMousePressed(this::mousePressed);
		bplus.setOnMouseReleased(event -> mouseReleased());
		ajustPane.add(bplus, 3, row);

	}

	/**
	 * Builds the catch editor. Clicking the drawing area places an object, clicking an object
	 * removes it, and dragging moves it. A brush palette chooses the image for new objects and can
	 * delete entries.
	 */
	private void afficheCatch(Pageprogramme pageProg) {
		AnchorPane dessin = new AnchorPane();
		dessin.getStyleClass().add("dessinCatch");
		dessin.setMinHeight(400);
		dessin.setMinWidth(500);
		objetsCatch.clear();
		pinceau = defaultImageCatch;
		// The brush is taken from the first stored object's code. Any failure, such as an empty
		// list or an unknown code, keeps the default image.
		try {
			pinceau = Config.listImagesCatch.get(Config.decodePosObj(pageProg.progs.get(0)));
		} catch (Exception ignored) {
		}
		// The handler reads the pinceau field when the click happens, so it follows later palette
		// changes.
		dessin.setOnMouseClicked(event -> addCatchObj(dessin, pinceau, pageProg, event, 0));

		GridPane ajustPane = createAjustGridPane();
		addAjustLine(ajustPane, firstPage, "duree_du_motif", String.format("%d s", firstPage.dureeTravail), 3, null);

		CheckBox objetsAnimation = new CheckBox(TransientConfig.translate("objets_de_l_animation"));
		objetsAnimation.getStyleClass().add("paramDynBig");
		// The checkbox starts ticked when the resolved brush is the default image.
		objetsAnimation.setSelected(pinceau == defaultImageCatch);

		FlowPane listPinceaux = new FlowPane();
		listPinceaux.setHgap(10);
		listPinceaux.setVgap(10);
		listPinceaux.getStyleClass().add("blanc");
		for (int i = 0; i < Config.listImagesCatch.size(); i++) {
			StackPane sp = new StackPane();
			sp.setMinWidth(50);
			sp.setMinHeight(50);
			FxUtils.creationObjet(sp, Config.listImagesCatch.get(i), 50);
			// Highlights the palette entry matching the current brush and records its index.
			if (pinceau == Config.listImagesCatch.get(i)) {
				sp.getStyleClass().add("dessinCatch");
				numPinceau = i;
			}
			listPinceaux.getChildren().add(sp);

			// The index is looked up at click time, because deleting an entry shifts the ones
			// after it.
			sp.setOnMouseClicked(event -> {
				int num = listPinceaux.getChildren().indexOf(sp);
				int code = Config.codePosObj(num);
				// A primary click, or any click on an entry whose code is negative, selects the
				// brush. Other clicks open a delete menu.
				if (code < 0 || event.getButton() == MouseButton.PRIMARY) {
					listPinceaux.getChildren().get(numPinceau).getStyleClass().clear();
					numPinceau = num;
					pinceau = Config.listImagesCatch.get(numPinceau);
					listPinceaux.getChildren().get(numPinceau).getStyleClass().add("dessinCatch");
					objetsAnimation.setSelected(false);
				} else {
					// Deleting removes the entry from the saved configuration and from the image
					// list, saves, and rebuilds the right side.
					ContextMenu contextMenuForm = new ContextMenu();
					MenuItem item = new MenuItem(TransientConfig.translate("delete"));
					item.setOnAction(actionEvent -> {
						Main.getConfig().customObjetsCatch.remove(code);
						Config.listImagesCatch.remove(num);
						// The highlighted index moves down when the entry removed sits at or
						// before it, without going below 0.
						if (numPinceau >= num && numPinceau > 0) numPinceau--;
						Main.getConfig().saveConfig();
						afficheDroite();
					});
					contextMenuForm.getItems().add(item);
					contextMenuForm.show((Node) event.getSource(), event.getScreenX(), event.getScreenY());
				}
			});
		}

		// The plus button opens a file chooser and adds the chosen image as a new brush.
		Button addPinceau = new Button();
		addPinceau.getStyleClass().add("boutonPlus");
		addPinceau.setMinWidth(50);
		addPinceau.setOnMouseClicked(event -> addPinceau());

		HBox gestionPinceaux = new HBox(10, listPinceaux, addPinceau, new Region());
		HBox.setHgrow(listPinceaux, Priority.ALWAYS);
		// The palette is hidden while the default animation objects are used.
		FxUtils.setVisibility(gestionPinceaux, !objetsAnimation.isSelected());

		vboxContent.getChildren().addAll(dessin, ajustPane, objetsAnimation, gestionPinceaux);

		// Stored objects are placed only after the area is in the scene, because their positions
		// depend on its laid-out size.
		addInitCatchObj(dessin, pageProg);

		// Toggling switches between the default image and the highlighted palette brush, updating
		// the highlight to match.
		objetsAnimation.setOnMouseClicked(event -> {
			FxUtils.setVisibility(gestionPinceaux, !objetsAnimation.isSelected());
			if (objetsAnimation.isSelected()) {
				pinceau = defaultImageCatch;
				listPinceaux.getChildren().get(numPinceau).getStyleClass().clear();
			} else {
				pinceau = Config.listImagesCatch.get(numPinceau);
				listPinceaux.getChildren().get(numPinceau).getStyleClass().add("dessinCatch");
			}
		});
	}

	/**
	 * Adds a user image as a brush. The path goes through Computer.tryRelative before being saved
	 * in the configuration, and the right side is rebuilt to show it. A cancelled dialog changes
	 * nothing.
	 */
	private void addPinceau() {
		FileChooser fileChooser = new FileChooser();
		File file = fileChooser.showOpenDialog(Main.sceneMain.getWindow());
		if (file != null) {
			String obj = Computer.tryRelative(file.toString());
			Main.getConfig().customObjetsCatch.add(obj);
			Main.getConfig().saveConfig();
			Config.addImageCatch(obj, true);
			afficheDroite();
		}
	}

	/**
	 * Places each stored catch object. While the area has zero width, the method re-posts itself
	 * with runLater until layout has run.
	 */
	private void addInitCatchObj(AnchorPane dessin, Pageprogramme pageProg) {
		// wait until the drawing area has been laid out
		if (dessin.getWidth() == 0) Platform.runLater(() -> addInitCatchObj(dessin, pageProg));
		else {
			// Objects are appended in stored order, so objetsCatch keeps the same indices as the
			// page lists.
			for (int i = 0; i < pageProg.dessineT.size(); i++) {
				// The local pinceau hides the field, so restoring objects does not change the
				// current brush.
				ImagePattern pinceau = defaultImageCatch;
				try {
					pinceau = Config.listImagesCatch.get(Config.decodePosObj(pageProg.progs.get(i)));
				} catch (Exception ignored) {
				}
				addCatchObj(dessin, pinceau, pageProg, null, i);
			}
		}
	}

	/**
	 * Creates one catch object. With a mouse event it is placed and recorded by setPos. Without
	 * one it is drawn from stored entry nb, which is already recorded, so only objetsCatch is
	 * extended.
	 */
	private void addCatchObj(AnchorPane dessin, ImagePattern pinceau, Pageprogramme pageProg, MouseEvent e, int nb) {
		Rectangle rect = FxUtils.creationObjet(dessin, pinceau, sizeObjet);
		if (e != null) setPos(dessin, rect, e, pageProg);
		else {
			// Stored coordinates are fractions with Y measured upwards. For example, t 0.5 and y
			// 0.25 in a 500 by 400 area put a 30 px rectangle's corner at 235, 285.
			rect.setX(pageProg.dessineT.get(nb) * dessin.getWidth() - rect.getWidth() / 2);
			rect.setY((1 - pageProg.dessineY.get(nb)) * dessin.getHeight() - rect.getHeight() / 2);
			objetsCatch.add(rect);
		}
		// Pressing arms noDrag. If no drag clears it, releasing deletes the object.
		rect.setOnMousePressed(event -> noDrag = true);
		rect.setOnMouseReleased(event -> {
			if (noDrag) {
				dessin.getChildren().remove(rect);
				removeCatchObj(rect, pageProg);
			}
		});
		// Dragging removes the object's entries and re-inserts them at the new position, then
		// restores its original code, because setPos would otherwise store the current brush's
		// code.
		rect.setOnMouseDragged(event -> {
			noDrag = false;
			Integer code = pageProg.progs.get(objetsCatch.indexOf(rect));
			removeCatchObj(rect, pageProg);
			setPos(dessin, rect, event, pageProg);
			pageProg.progs.set(objetsCatch.indexOf(rect), code);
		});
		// Consuming the click keeps the drawing area's click handler from adding a new object on
		// top.
		rect.setOnMouseClicked(Event::consume);
	}

	/**
	 * Moves a rectangle to the mouse and inserts its entries into the page lists, keeping dessineT
	 * sorted.
	 */
	private void setPos(AnchorPane dessin, Rectangle rect, MouseEvent e, Pageprogramme pageProg) {
		double clicx = e.getX();
		double sizex = rect.getWidth() / 2;
		double sizey = rect.getHeight() / 2;
		// The centre is clamped between half the object size and the edge minus half the size
		// minus 4 px, so the whole object stays inside the area.
		clicx = Math.max(clicx, sizex);
		clicx = Math.min(clicx, dessin.getWidth() - sizex - 4);
		double clicy = e.getY();
		clicy = Math.max(clicy, sizey);
		clicy = Math.min(clicy, dessin.getHeight() - sizey - 4);
		double posX = clicx - sizex;
		double posY = clicy - sizey;
		rect.setX(posX);
		rect.setY(posY);

		// The insertion index is the number of stored times smaller than the new one. For example,
		// times 0.2 and 0.6 with a new 0.4 give index 1.
		int pos = 0;
		double valt = clicx / dessin.getWidth();
		while (pos < pageProg.dessineT.size() && ((pageProg.dessineT.get(pos)) < valt))
			pos++;
		objetsCatch.add(pos, rect);
		pageProg.dessineT.add(pos, valt);
		pageProg.dessineY.add(pos, 1 - clicy / dessin.getHeight());
		// Objects drawn with the default image store a null code. Others store the code of the
		// highlighted palette index.
		pageProg.progs.add(pos, pinceau == defaultImageCatch ? null : Config.codePosObj(numPinceau));
	}

	/**
	 * Removes the same index from objetsCatch and the three page lists. An unknown rectangle gives
	 * index -1, and the resulting exception is printed.
	 */
	private void removeCatchObj(Rectangle rect, Pageprogramme pageProg) {
		try {
			int pos = objetsCatch.indexOf(rect);
			objetsCatch.remove(pos);
			pageProg.dessineT.remove(pos);
			pageProg.dessineY.remove(pos);
			pageProg.progs.remove(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the target design, a combo stores the validation duration as an index into vitesse: 0 is
	 * random and 1 to 4 are seconds. Other designs get size and speed adjusters.
	 */
	private void afficheBalance() {
		if (firstPage.designBalance == Pageprogramme.typeBalanceCible) {
			Label label = new Label(TransientConfig.translate("dureeValidation"));
			ComboBox<String> combo = new ComboBox<>();
			combo.getItems().addAll(TransientConfig.translate("aleatoire"), "1s", "2s", "3s", "4s");
			combo.getSelectionModel().select(firstPage.vitesse);
			combo.valueProperty().addListener((observable, oldValue, newValue) -> {
				firstPage.vitesse = combo.getSelectionModel().getSelectedIndex();
			});
			HBox hBox = new HBox(10, label, combo);
			hBox.setAlignment(Pos.CENTER_LEFT);
			hBox.getStyleClass().add("titleConfiguration");
			vboxContent.getChildren().add(hBox);
		} else {
			Label labTaille = new Label(Integer.toString(firstPage.taille));
			ArrayList<Node> reglageTaille = creerBoutonReglable("taille", labTaille, "taille", firstPage, null);

			Label labVitesse = new Label(Integer.toString(firstPage.vitesse));
			ArrayList<Node> reglageVitesse = creerBoutonReglable("vitesse", labVitesse, "vitesse", firstPage, null);

			GridPane reglages = createGridReglage(reglageTaille, reglageVitesse);
			reglages.getStyleClass().add("titleConfiguration");
			vboxContent.getChildren().add(reglages);
		}
	}

	/**
	 * Builds the free-drawing profile editor on a unit square, where the line always starts and
	 * ends at initVal, with adjusters for the motif duration and the rest.
	 */
	private void afficheDessineProfil() {
		NumberAxis xAxis = new NumberAxis();
		xAxis.setTickMarkVisible(false);
		xAxis.setAutoRanging(false);
		xAxis.setUpperBound(1);
		xAxis.setLowerBound(0);
		xAxis.setTickUnit(0.1);

		NumberAxis yAxis = new NumberAxis();
		yAxis.setTickMarkVisible(false);
		yAxis.setAutoRanging(false);
		yAxis.setUpperBound(1);
		yAxis.setLowerBound(0);
		yAxis.setTickUnit(0.2);

		LineChart<Number, Number> profilChart = new LineChart<>(xAxis, yAxis);
		profilChart.setLegendVisible(false);
		FxUtils.setAnchorMargin(profilChart);
		profilChart.setAnimated(false);

		// A second chart sharing the same axes is stacked on top at zero opacity. It still
		// receives mouse events, so its plot background captures the drawing gestures while
		// profilChart shows the line.
		LineChart<Number, Number> clicChart = new LineChart<>(xAxis, yAxis);
		clicChart.setLegendVisible(false);
		FxUtils.setAnchorMargin(clicChart);
		Node chartplot = clicChart.lookup(".chart-plot-background");
		chartplot.setOnMousePressed(event -> dessinePressed(event, xAxis, yAxis, profilChart));
		chartplot.setOnMouseDragged(event -> dessineDragged(event, xAxis, yAxis, profilChart));
		chartplot.setOnMouseReleased(event -> dessineReleased(profilChart));
		clicChart.setOpacity(0);

		AnchorPane dessineGraph = new AnchorPane();
		dessineGraph.getChildren().addAll(profilChart, clicChart);

		// Draws the stored points before the editor is shown.
		updateDessineChart(profilChart);

		GridPane ajustPane = createAjustGridPane();

		addAjustLine(ajustPane, firstPage, "duree_du_motif", String.format("%d s", firstPage.dureeTravail), 3, null);
		addAjustLine(ajustPane, firstPage, "repos", String.format("%.1f s", firstPage.getTrepos()), 4, null);

		vboxContent.getChildren().addAll(dessineGraph, ajustPane);
	}

	/**
	 * Redraws the drawn profile as one series from (0, initVal) through the stored points to (1,
	 * initVal).
	 */
	private void updateDessineChart(LineChart<Number, Number> profilChart) {
		profilChart.getData().clear();
		XYChart.Series<Number, Number> profilSerie = new XYChart.Series<>();
		profilSerie.getData().add(new XYChart.Data<>(0.0, firstPage.initVal));
		for (int j = 0; j < firstPage.dessineT.size(); j++) {
			profilSerie.getData().add(new XYChart.Data<>(firstPage.dessineT.get(j), firstPage.dessineY.get(j)));
		}
		profilSerie.getData().add(new XYChart.Data<>(1.0, firstPage.initVal));
		profilChart.getData().add(profilSerie);
	}

	/**
	 * Handles a press on the drawing. Near either edge it sets the shared end value. Elsewhere it
	 * either grabs a point within 0.02 or inserts a new one at the sorted position.
	 */
	private void dessinePressed(MouseEvent e, NumberAxis xAxis, NumberAxis yAxis, LineChart<Number, Number> profilChart) {
		isDessinePressed = false;
		noDrag = true;
		double x = xAxis.getValueForDisplay(e.getX()).doubleValue();
		double y = yAxis.getValueForDisplay(e.getY()).doubleValue();
		y = y < 0 ? 0 : (y > 1 ? 1 : y);
		// Within 0.02 of either end, the press only moves the shared start and end level.
		if (x < 0.02 || x > 0.98) firstPage.initVal = y;
		else {
			// dragPos counts the points lying more than 0.02 to the left. For example, with points
			// at 0.3 and 0.6, a press at 0.31 grabs index 0, and a press at 0.45 inserts at index
			// 1.
			dragPos = 0;
			for (int i = 0; i < firstPage.dessineT.size(); i++) {
				double d = firstPage.dessineT.get(i);
				if (d - 0.02 < x && x < d + 0.02) isDessinePressed = true;
				if (x > d + 0.02) dragPos = i + 1;
			}
			// A new point clears noDrag, so releasing without moving keeps it. A grabbed point
			// keeps noDrag true, so a plain click deletes it.
			if (!isDessinePressed) {
				firstPage.dessineT.add(dragPos, x);
				firstPage.dessineY.add(dragPos, y);
				isDessinePressed = true;
				noDrag = false;
			}
		}
		updateDessineChart(profilChart);

	}

	/**
	 * Moves the grabbed point by removing it and re-inserting it at the sorted position for the
	 * new coordinates.
	 */
	private void dessineDragged(MouseEvent e, NumberAxis xAxis, NumberAxis yAxis, LineChart<Number, Number> profilChart) {
		if (isDessinePressed) {
			noDrag = false;
			firstPage.dessineT.remove(dragPos);
			firstPage.dessineY.remove(dragPos);

			double x = xAxis.getValueForDisplay(e.getX()).doubleValue();
			// X is kept between 0.03 and 0.97, outside the edge zones that set initVal on press.
			x = x < 0.03 ? 0.03 : Math.min(x, 0.97);
			double y = yAxis.getValueForDisplay(e.getY()).doubleValue();
			y = y < 0 ? 0 : (y > 1 ? 1 : y);
			dragPos = 0;
			for (int i = 0; i < firstPage.dessineT.size(); i++) {
				double d = firstPage.dessineT.get(i);
				if (x > d) dragPos = i + 1;
			}
			if (dragPos == -1) dragPos = firstPage.dessineT.size();
			firstPage.dessineT.add(dragPos, x);
			firstPage.dessineY.add(dragPos, y);
			updateDessineChart(profilChart);
		}
	}

	/**
	 * A press on an existing point followed by no drag deletes that point.
	 */
	private void dessineReleased(LineChart<Number, Number> profilChart) {
		if (isDessinePressed && noDrag) {
			firstPage.dessineT.remove(dragPos);
			firstPage.dessineY.remove(dragPos);
			updateDessineChart(profilChart);
		}
	}

	/**
	 * Builds the random editor: an optional forced rest and one checkbox per concatenated profile,
	 * shown with its profile image, that adds the profile to aleaProgs or removes it.
	 */
	private void afficheAleatoire() {
		Pane reglRepos = createReglageRepos(firstPage, null);
		CheckBox reposAleatoire = new CheckBox(TransientConfig.translate("forcageReposAleatoire"));
		reposAleatoire.getStyleClass().add("paramDynBig");

		vboxContent.getChildren().addAll(reposAleatoire, reglRepos, new Label(" "));
		reposAleatoire.setSelected(firstPage.forceRepos);
		reposAleatoire.selectedProperty().addListener(observable -> reposAleaChanged(reposAleatoire, reglRepos));
		FxUtils.setVisibility(reglRepos, firstPage.forceRepos);

		ArrayList<Programme> progsOk = Programme.getProgrammesConcat();
		// Called before the checkboxes read aleaProgs.
		firstPage.initAleaIfNull(progsOk);
		for (Programme p : progsOk) {
			CheckBox cb = new CheckBox(p.getNom());
			cb.setSelected(firstPage.aleaProgs.contains(p.getId()));
			cb.getStyleClass().add("paramDyn");

			// Images are loaded from appData/profils/<id>.png under Computer.absolutePath.
			File file = new File(Computer.absolutePath + "appData/profils/" + p.getId() + ".png");
			Image image = new Image(file.toURI().toASCIIString());
			vboxContent.getChildren().add(new HBox(new ImageView(image), cb));
			cb.selectedProperty().addListener(observable -> progAleaChanged(cb, p));
		}
	}

	/**
	 * Ticking adds the id to aleaProgs, and unticking removes every copy of it.
	 */
	private void progAleaChanged(CheckBox cb, Programme p) {
		if (cb.isSelected()) firstPage.aleaProgs.add(p.getId());
		else firstPage.aleaProgs.removeIf(id -> (id == p.getId()));
	}

	/**
	 * Stores the forced-rest choice and shows and manages the rest adjuster only when it is on.
	 */
	private void reposAleaChanged(CheckBox reposAleatoire, Pane reglRepos) {
		firstPage.forceRepos = reposAleatoire.isSelected();
		reglRepos.setVisible(firstPage.forceRepos);
		reglRepos.setManaged(firstPage.forceRepos);
	}

	// Programme menu
	private ContextMenu initContextMenu() {
		// Builds the menu for a custom programme with rename, move to another category and delete.
		// Construction errors are printed, and the menu is returned with whatever items were
		// added.
		ContextMenu contextMenu = new ContextMenu();
		try {
			MenuItem itemRename = new MenuItem(TransientConfig.translate("rename"));
			itemRename.setOnAction(actionEvent -> {
				Optional<String> result = Utils.popupReadVal("renameContent", "");
				if (result.isPresent()) {
					// Renaming keeps the programme's prefix and replaces only the rest of the
					// name.
					progSelect.setNom(progSelect.getPrefix() + result.get());
					progSelect.updateProgrammePerso();
					refreshPage();
				}
			});
			Menu menuCateg = new Menu(TransientConfig.translate("change_categorie"));
			// The current category is left out, since moving to it changes nothing.
			for (String categorie : Programme.getListCategorie()) {
				if (!categorie.equals(Main.getCategorie())) {
					MenuItem item = new MenuItem(TransientConfig.persoTranslate(categorie));
					item.setOnAction(actionEvent -> {
						progSelect.setCategorie(categorie);
						progSelect.updateProgrammePerso();
						Main.setCategorie(categorie);
						// After the move, the view reloads under the new category so that the
						// programme stays visible.
						Main.changeCenterView("programme", "progList", Main.menu.homeButton);
					});
					menuCateg.getItems().add(item);
				}
			}
			MenuItem itemDelete = new MenuItem(TransientConfig.translate("delete"));
			// After deletion the selection is cleared, so refreshPage selects the first remaining
			// programme.
			itemDelete.setOnAction(actionEvent -> {
				progSelect.deleteProgrammePerso();
				progSelect = null;
				refreshPage();
			});
			contextMenu.getItems().addAll(itemRename, menuCateg, itemDelete);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contextMenu;
	}

	/**
	 * On a primary double-click, asks for a new value. Time text such as 02:30 is offered as 150
	 * seconds. A label with id time sets the programme duration, and other labels pass the text to
	 * their UserDataUpdate.
	 */
	@FXML
	private void labelDoubleClicked(MouseEvent event) {
		if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
			try {
				Label temp = (Label) event.getSource();
				String input = temp.getText();
				// A colon marks time text, which is edited as whole seconds.
				if (input.indexOf(':') != -1) input = String.format("%d", Utils.intOfTime(input));
				Optional<String> result = Utils.popupReadVal("popupChangeValCont", input);

				if (result.isPresent()) {
					// Parse errors, for example non-numeric text, are caught and printed, leaving
					// the value unchanged.
					if ("time".equals(temp.getId())) {
						progSelect.setDuree(Integer.parseInt(result.get()));
						tempsProg.setText(Utils.stringOfTime(progSelect.getDuree()));
					} else if (temp.getUserData() instanceof UserDataUpdate) {
						((UserDataUpdate) temp.getUserData()).set(result.get());
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Starts the selected programme by constructing a ProgEnCours for it.
	 */
	@FXML
	private void mainPlay() {
		new ProgEnCours(progSelect);
	}

	/**
	 * Moves the selection highlight to the clicked programme. A secondary click on a custom
	 * programme opens its menu without redrawing the right side.
	 */
	private void mouseCliqueProg(MouseEvent event, ToggleButton target, Programme prog) {
		progSelect = prog;
		if (buttonSelected != null) buttonSelected.setSelected(false);
		buttonSelected = target;
		buttonSelected.setSelected(true);

		if (event.getButton() == MouseButton.SECONDARY & progSelect.isCustom()) {
			ContextMenu contextMenuPerso = initContextMenu();
			contextMenuPerso.show((Node) event.getSource(), event.getScreenX(), event.getScreenY());
		} else afficheDroite();
	}

	/**
	 * Stops the repeat timeline started by mousePressed.
	 */
	@FXML
	private void mouseReleased() {
		if (holdBouton != null) {
			holdBouton.stop();
			holdBouton = null;
		}
	}

	/**
	 * Applies one step at once, then starts a 40 ms timeline that repeats the step while the
	 * button stays down. Repeats begin on the ninth tick (about 360 ms), then come every 40 ms.
	 */
	@FXML
	private void mousePressed(MouseEvent e) {
		Button targetObject = (Button) e.getSource();
		// The sign comes from the button text: "+" gives +1 and any other text gives -1.
		final int sign = targetObject.getText().equals("+") ? 1 : -1;

		compteurTemp = 0;
		// A still-running timeline is stopped first, so only one repeat is ever active.
		if (holdBouton != null) holdBouton.stop();
		// repeat while held, after a short delay
		holdBouton = new Timeline(new KeyFrame(Duration.millis(40), actionEvent -> {
			if (compteurTemp >= 8) methodeHoldMouse(sign, targetObject.getUserData());
			compteurTemp++;
		}));
		holdBouton.setCycleCount(Animation.INDEFINITE);
		holdBouton.playFromStart();
		methodeHoldMouse(sign, targetObject.getUserData());
	}

	/**
	 * Applies one step: "time" user data changes the programme duration by Utils.getDeltaDuree.
	 * UserDataUpdate user data updates its own value. Errors are printed.
	 */
	private synchronized void methodeHoldMouse(int sign, Object obj) {
		try {
			if ("time".equals(obj)) {
				progSelect.setDuree(progSelect.getDuree() + sign * Utils.getDeltaDuree(progSelect.getDuree()));
				tempsProg.setText(Utils.stringOfTime(progSelect.getDuree()));
			} else if (obj instanceof UserDataUpdate) {
				((UserDataUpdate) obj).update(sign);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A predefined programme is saved as a new custom programme under a name entered by the user,
	 * and the list switches to custom. A custom one is updated in place. A cancelled dialog saves
	 * nothing.
	 */
	@FXML
	private void save() {
		// Stays true across refreshPage so that createButton does not call copyParams on the
		// reloaded programme.
		saveAsEnCours = true;
		try {
			if (!progSelect.isCustom()) {
				Optional<String> result = Utils.popupReadVal("nameCustomContent", "");
				if (result.isPresent()) {
					progSelect.setNom(progSelect.getPrefix() + result.get());
					progSelect.addProgrammePerso();
					showCustom = true;
					refreshPage();
				}
			} else {
				progSelect.updateProgrammePerso();
				refreshPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reset after the try block, so it is cleared even when saving throws.
		saveAsEnCours = false;
	}

	/**
	 * Saves any programme as a new custom copy under a name entered by the user, then shows the
	 * custom list. A cancelled dialog saves nothing.
	 */
	@FXML
	private void saveas() {
		saveAsEnCours = true;
		try {
			Optional<String> result = Utils.popupReadVal("nameCustomContent", "");
			if (result.isPresent()) {
				progSelect.setNom(progSelect.getPrefix() + result.get());
				progSelect.addProgrammePerso();
				showCustom = true;
				refreshPage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveAsEnCours = false;
	}

	/**
	 * Swaps between the editor scroll pane and the help pane, and switches the button style
	 * between close and info to match.
	 */
	@FXML
	private void info() {
		if (scrollDroite.isVisible()) {
			info.getStyleClass().setAll("enteteBFB", "fermer");
			scrollDroite.setVisible(false);
			webPane.setVisible(true);
		} else {
			info.getStyleClass().setAll("enteteBFB", "info");
			scrollDroite.setVisible(true);
			webPane.setVisible(false);
		}
	}
}

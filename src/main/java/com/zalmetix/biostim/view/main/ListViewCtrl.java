/*
 * Home view showing one round button per program category in a two-column grid, plus a logo or
 * version area. setMain fills the logo area by build type and distributor, hooks resize listeners,
 * then createButtons fills the buttons list. Each resize makes updateButtons recompute every
 * button's position, size and font from the pane size. A left click opens a category, a right
 * click renames it.
 */
package com.zalmetix.biostim.view.main;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.utilsfx.FxUtils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Programme;

import java.util.ArrayList;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * boutons avec les catégories de programmes
 */
public class ListViewCtrl extends Controller {
	@FXML
	private AnchorPane mainPane;
	@FXML
	private AnchorPane logo;

	ArrayList<Button> buttons = new ArrayList<>();

	@Override
	public void setMain() {
		// Exactly one branch applies: test build label, SAV build buttons, distributor logo, or a
		// hidden logo area.
		if (Version.isVersionTest()) {
			Label version = new Label(Version.versionSoft + " : TEST\nUNIQUEMENT");
			version.getStyleClass().add("bigRouge");
			AnchorPane.setRightAnchor(version, 0.);
			AnchorPane.setBottomAnchor(version, 0.);
			logo.getChildren().add(version);
		} else if (Version.isSAV()) {
			Button version = new Button(Version.versionSoft);
			version.getStyleClass().add("bigRouge");
			AnchorPane.setRightAnchor(version, 0.);
			AnchorPane.setBottomAnchor(version, 0.);
			logo.getChildren().add(version);
			version.setOnMouseClicked(event -> Main.changeCenterView("_sav", "sav", null));
			// bouton d'ouverture de l'oscilloscope VISA
			Button visa = new Button("Ouvrir Oscillo");
			AnchorPane.setLeftAnchor(visa, 0.);
			AnchorPane.setBottomAnchor(visa, 0.);
			logo.getChildren().add(visa);
			visa.setOnMouseClicked(event -> openVISA());
		} else if (!Main.getConfig().distributeur.isEmpty()) {
			FxUtils.setBackGroundInJar(logo, Main.getConfig().getLogo(), -1, true);
		} else {
			FxUtils.setVisibility(logo, false);
		}

		// redimensionnement des boutons avec le panneau
		mainPane.widthProperty().addListener((observable, oldValue, newValue) -> updateButtons());
		mainPane.heightProperty().addListener((observable, oldValue, newValue) -> updateButtons());
		createButtons();
	}

	/**
	 * ajout des boutons
	 */
	private void createButtons() {
		for (String categorie : Programme.getListCategorie()) {
			Button button = new Button(TransientConfig.persoTranslate(categorie).toUpperCase());
			button.getStyleClass().add("buttonRond");
			button.setOnMouseClicked(event -> mouseClique(categorie, event));
			buttons.add(button);
			mainPane.getChildren().add(button);
		}

		// With no category at all, the translated connecterAppareil text is shown instead of
		// buttons.
		if (buttons.isEmpty()) {
			Label label = new Label(TransientConfig.translate("connecterAppareil"));
			label.getStyleClass().add("enteteBig");
			FxUtils.setAnchorMargin(label);
			mainPane.getChildren().add(label);
		}
	}

	private void updateButtons() {
		double widthPane = mainPane.getWidth();
		double heightPane = mainPane.getHeight();
		// Skips the pass while the pane has not been laid out yet and reports zero size.
		if (widthPane != 0 && heightPane != 0)
			updateButtons(widthPane, heightPane);
	}

	/**
	 * update des boutons pour les redimensionner
	 * 
	 * @param widthPane  : largeur du panneau
	 * @param heightPane : hauteur du panneau
	 */
	private void updateButtons(double widthPane, double heightPane) {
		// height des boutons
		int nb = buttons.size();
		// Two buttons per row, rounded up: 5 buttons give 3 rows.
		int nbLines = (nb + 1) / 2;
		double width = widthPane / 3.5;
		double height = 0.12 * heightPane;
		// Equal gaps above, between and below rows: with 3 rows, buttons take 0.12 of the height
		// and each of the 4 gaps (1 - 0.48) / 4 = 0.13.
		double space = (heightPane - (nbLines + 1) * height) / (double) (nbLines + 1);
		for (int i = 0; i < buttons.size(); i++) {
			Button b = buttons.get(i);
			// Font follows button height: a 600 pixel pane gives 72 pixel buttons and a font of
			// (72 - 8) / 3.5, shown as 18.
			b.setStyle(String.format("-fx-font-size: %.0f", (height - 8) / 3.5));

			// positionnement
			int col = i % 2;
			int line = i / 2;
			// Positions are in button widths, a pane being 3.5 widths: columns start at 0.5 and
			// 2.0, leaving 0.5 on each side.
			double posx = 0.5 + col * 1.5;

			// nombre impair de boutons : le dernier est centré
			if (i % 2 == 0 && i == buttons.size() - 1) {
				// A lone last button starts at 1.25 widths, so its centre sits at 1.75 of 3.5, the
				// middle of the pane.
				posx = 1.25;
			}

			double posy = height * 0.5 + space + line * (space + height);
			b.setLayoutX(posx * width);
			b.setLayoutY(posy);
			b.setPrefWidth(width);
			b.setPrefHeight(height);
		}

		// Without distributor the logo spans a bottom band from 78% to 98% of the height;
		// otherwise it takes the bottom right half from 88%.
		if (Main.getConfig().distributeur.isEmpty()) {
			logo.setPrefWidth(0.98 * widthPane);
			logo.setPrefHeight(0.2 * heightPane);
			logo.setLayoutX(0);
			logo.setLayoutY(0.78 * heightPane);
		} else {
			logo.setPrefWidth(0.5 * widthPane);
			logo.setPrefHeight(0.1 * heightPane);
			logo.setLayoutX(0.5 * widthPane);
			logo.setLayoutY(0.88 * heightPane);
		}
	}

	/**
	 * affichage des items d'une catégorie quand on a cliqué dans un des boutons
	 * 
	 * @param categorie
	 * @param event
	 */
	private void mouseClique(String categorie, MouseEvent event) {
		try {

			// Any non secondary button, middle included, goes to the else branch and opens the
			// category.
			if (event.getButton() == MouseButton.SECONDARY) {
				ContextMenu contextMenu = new ContextMenu();

				MenuItem item1 = new MenuItem(TransientConfig.translate("rename"));
				item1.setOnAction(actionEvent -> {

					Optional<String> result = Utils.popupReadVal("renameContent", "");
					if (result.isPresent()) {
						// An empty answer removes the custom name; any other text becomes the
						// category's displayed name.
						if (result.get().isEmpty()) {
							Main.getConfig().resetTraduction(categorie);
						} else {
							Main.getConfig().addTraduction(categorie, result.get());
						}
						Main.menu.goToHome();
					}
				});

				contextMenu.getItems().addAll(item1);
				contextMenu.show(Main.sceneMain.getWindow(), event.getScreenX(), event.getScreenY());

			} else {
				// Clears the current program before selecting the category and showing its program
				// list.
				Main.progEnCours = null;
				Main.setCategorie(categorie);
				Main.changeCenterView("programme", "progList", Main.menu.homeButton);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void openVISA() {
		// Opens the oscilloscope view in its own window, only in SAV builds.
		if (Version.isSAV()) {
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(Main.class.getResource("/com/zalmetix/biostim/view/_sav/visaView.fxml"));
				Parent visaLayout = (Parent) loader.load();
				visaLayout.getStylesheets().add(Main.class.getResource("/style/style_home.css").toExternalForm());
				// The controller exists only after load, so setMain must come after it.
				Controller visaController = loader.getController();
				visaController.setMain();
				Stage visaStage = new Stage();
				visaStage.setScene(new Scene(visaLayout));
				visaStage.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

/*
 * Builds a side list of boards, user-added entries first and then each built-in family, and shows
 * the selected board in a stack pane, either as a fitted image or as a looping media player with a
 * play/pause button, a seek slider and a time label. setMain fills the list and waits for the pane
 * to be laid out before showing the first entry. Clicks go through clicPlanche, which either opens
 * a delete menu for user entries or calls chargeMedia. chargeMedia clears the pane and releases
 * any previous player through exitAction before building new views. The add form saves "name>path"
 * or "name>url" strings in the config list and reloads this view.
 */
package com.zalmetix.biostim.view.planche;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utilsfx.FxUtils;
import com.zalmetix.biostim.view.Controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

public class PlancheMainViewCtrl extends Controller {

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

	private ImageView imageView;
	private MediaView mediaView;
	private MediaPlayer player;
	/**
	 * Set by slider press and release: while true, playback time no longer moves the slider, and
	 * slider value changes seek the player instead, so the two listeners don't drive each other.
	 */
	private boolean userIsDragging = false;

	@Override
	public void setMain() {
		// Ends up as the first user entry if there is one, otherwise the first built-in entry,
		// even one named "null" that gets no label.
		Planche firstPlanche = null;

		if (!Main.getConfig().customPlancheList.isEmpty()) {
			Label titre = new Label(TransientConfig.translate("planchesUtilisateur"));
			titre.getStyleClass().add("titrePlanche");
			VBox.setMargin(titre, new Insets(20, 0, 0, 0));
			titre.setMaxWidth(Double.MAX_VALUE);
			listPlanches.getChildren().add(titre);

			for (String s : Main.getConfig().customPlancheList) {
				Planche planche = new Planche.PlancheUser(s);
				if (firstPlanche == null)
					firstPlanche = planche;
				Label label = new Label(planche.getName());
				label.getStyleClass().add("planche");
				label.setOnMouseClicked(e -> clicPlanche(e, planche));
				// The board is stored on its label so clicPlanche can find and highlight the
				// matching label by identity.
				label.setUserData(planche);
				listPlanches.getChildren().add(label);
			}

		}

		for (int i = 0; i < Planche.familles.size(); i++) {
			Label titre = new Label(TransientConfig.translate(Planche.familles.get(i)));
			titre.getStyleClass().add("titrePlanche");
			VBox.setMargin(titre, new Insets(20, 0, 0, 0));
			listPlanches.getChildren().add(titre);

			for (Planche planche : Planche.toutesLesPlanches.get(i)) {
				if (firstPlanche == null)
					firstPlanche = planche;
				String name = planche.getName();
				// Entries whose name is the text "null" get no label, but they can still be chosen
				// as firstPlanche above.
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

	private void start(Planche planche) {
		// chargeMedia sizes views from the pane's current width and height, so showing the first
		// board waits, one pulse at a time, until layout has given the pane a real width.
		if (stackPlanche.getWidth() > 30)
			clicPlanche(null, planche);
		else
			Platform.runLater(() -> start(planche));
	}

	/**
	 * Stops and disposes the player attached to the media view and drops both view references;
	 * errors are only printed. Runs on leaving the view and before each new board or the add form.
	 */
	@Override
	public void exitAction() {

		try {
			if (mediaView != null) {
				mediaView.getMediaPlayer().stop();
				mediaView.getMediaPlayer().dispose();
				mediaView.setMediaPlayer(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageView = null;
		mediaView = null;

	}

	private void chargeMedia(String mediaFile) {
		newPlanche.setVisible(false);
		stackPlanche.getChildren().clear();
		exitAction();
		try {

			// Paths starting with "/imag" load as bundled resources; other image extensions load
			// from a file resolved by Computer.newBiostimFile; anything else is played as media.
			if (mediaFile.startsWith("/imag")) {
				imageView = new ImageView();
				imageView.setImage(FxUtils.getResourceImage(mediaFile));
				imageView.setPreserveRatio(true);
				imageView.setFitWidth(stackPlanche.getWidth());
				imageView.setFitHeight(stackPlanche.getHeight());
				FxUtils.setAnchorMargin(imageView);
				StackPane.setAlignment(imageView, Pos.CENTER);
				stackPlanche.getChildren().add(imageView);
			} else if (mediaFile.toLowerCase(Locale.ROOT).endsWith(".jpg") || mediaFile.toLowerCase(Locale.ROOT).endsWith(".jpeg") || mediaFile.toLowerCase(Locale.ROOT).endsWith(".png") || mediaFile.toLowerCase(Locale.ROOT).endsWith(".gif") || mediaFile.toLowerCase(Locale.ROOT).endsWith(".bmp")) {
				imageView = new ImageView();
				File file = Computer.newBiostimFile(mediaFile);
				imageView.setImage(new Image(file.toURI().toASCIIString()));
				imageView.setPreserveRatio(true);
				imageView.setFitWidth(stackPlanche.getWidth());
				imageView.setFitHeight(stackPlanche.getHeight());
				stackPlanche.getChildren().add(imageView);
			} else {

				Media pick;
				// Strings starting with "http" are given to Media as remote URLs; all others
				// resolve to a local file URI.
				if (mediaFile.startsWith("http")) {
					pick = new Media(mediaFile);
				} else {
					File file = Computer.newBiostimFile(mediaFile);
					pick = new Media(file.toURI().toString());
				}
				player = new MediaPlayer(pick);
				player.setCycleCount(Timeline.INDEFINITE);
				mediaView = new MediaView();
				mediaView.setPreserveRatio(true);
				mediaView.setFitWidth(stackPlanche.getWidth());
				mediaView.setFitHeight(stackPlanche.getHeight());
				mediaView.setMediaPlayer(player);

				Label start = new Label();
				start.getStyleClass().setAll("buttonNavPlanche", "pauseButton");
				start.setOnMouseClicked(e -> {
					if (player.getStatus() == Status.PLAYING) {
						player.pause();
					} else {
						player.play();
					}
				});
				// Swaps the button icon: pause while playing, restart when paused or stopped.
				// Other states keep the current icon.
				player.statusProperty().addListener((observable, oldStatus, newStatus) -> {
					if (newStatus == Status.PLAYING) {
						start.getStyleClass().setAll("buttonNavPlanche", "pauseButton");
					} else if (newStatus == Status.PAUSED || newStatus == Status.STOPPED) {
						start.getStyleClass().setAll("buttonNavPlanche", "restartButton");
					}
				});

				Slider slider = new Slider();
				HBox.setHgrow(slider, Priority.ALWAYS);
				slider.setPrefHeight(30);
				Label label = new Label();
				label.getStyleClass().add("labelConfiguration");

				// Slider handlers are set only once the player is ready, because they divide by
				// the media duration.
				player.setOnReady(() -> {
					player.play();

					slider.setOnMousePressed(e -> userIsDragging = true);
					slider.setOnMouseReleased(e -> userIsDragging = false);

					player.currentTimeProperty().addListener((observable, oldTime, newTime) -> {
						if (!userIsDragging) {
							// The slider keeps its default 0 to 100 range as a percentage: 30 s
							// into a 120 s clip gives 25.
							slider.setValue(newTime.toMillis() / player.getMedia().getDuration().toMillis() * 100);
						}
					});

					slider.valueProperty().addListener((observable, oldValue, newValue) -> {
						// Turns the percentage back into seconds; value 50 on a 200 s clip gives
						// 100 s, shown as "01:40 / 03:20".
						double destination = newValue.doubleValue() * player.getMedia().getDuration().toSeconds() / 100;
						int sec = (int) destination;
						int tot = (int) player.getMedia().getDuration().toSeconds();
						label.setText(String.format("%02d:%02d / %02d:%02d",
								sec / 60, sec % 60,
								tot / 60, tot % 60));
						// Seeks only while dragging; otherwise the change came from the playback
						// listener and seeking would fight playback.
						if (userIsDragging) {
							player.seek(Duration.seconds(destination));
						}
					});

					slider.setOnMouseClicked(e -> {
						// A click seeks by horizontal position clamped to 0..1; x = 150 on a
						// 300-wide slider seeks to half the duration.
						double proportion = Math.max(0, Math.min(1, e.getX() / slider.getWidth())); // 0-1
						double destinationMs = proportion * player.getMedia().getDuration().toMillis();
						player.seek(Duration.millis(destinationMs));
					});
				});

				HBox hbox = new HBox(10, start, slider, label);
				hbox.setAlignment(Pos.CENTER);
				StackPane.setAlignment(hbox, Pos.BOTTOM_CENTER);
				hbox.setMaxHeight(Double.NEGATIVE_INFINITY);
				// The control bar is added after the media view so it draws on top, pinned to the
				// bottom.
				stackPlanche.getChildren().setAll(mediaView, hbox);

			}

		} catch (Exception e) {
			// Any failure while building the views leaves a placeholder label styled "noPlanche"
			// in the pane.
			Utils.debugInfo("problème chargement de planche : " + Computer.absolutePath + mediaFile);
			Label noPlanche = new Label();
			noPlanche.getStyleClass().add("noPlanche");
			stackPlanche.getChildren().add(noPlanche);
		}
	}



	private void clicPlanche(MouseEvent event, Planche planche) {

		try {
			// Only a right-click on a user entry opens the delete menu; other clicks, and calls
			// with a null event from start, load the board.
			if (planche instanceof Planche.PlancheUser && event != null && event.getButton() == MouseButton.SECONDARY) {
				ContextMenu contextMenu = new ContextMenu();
				MenuItem item1 = new MenuItem(TransientConfig.translate("delete"));
				item1.setOnAction(e -> {
					// Removes the exact config string the entry was built from, saves, and reloads
					// the view so the list is rebuilt.
					Main.getConfig().customPlancheList.remove(((Planche.PlancheUser) planche).initString);
					Main.getConfig().saveConfig();
					Main.changeCenterView("planche", "main", Main.menu.plancheButton);
				});
				contextMenu.getItems().add(item1);
				contextMenu.show((Node) event.getSource(), event.getScreenX(), event.getScreenY());
			} else {
				titre.setText(planche.getName());
				chargeMedia(planche.getUrlImg());

				// Clears the highlight from every label and title, then highlights the label whose
				// user data is this board.
				for (Node node : listPlanches.getChildren()) {
					node.getStyleClass().removeAll("plancheSelect");
					if (node.getUserData() == planche)
						node.getStyleClass().add("plancheSelect");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void addFiche() {
		// Hides the current board and releases its player so the add form is shown alone.
		stackPlanche.getChildren().clear();
		newPlanche.setVisible(true);
		exitAction();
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
		// The chosen file is copied into appData/img under its own name, replacing any file of
		// that name. The relative destination is stored so chargeMedia can resolve it later.
		File file = new File(filePlanche.getText());
		Path source = file.toPath();
		String fichierModele = source.getFileName().toString();
		String destination = "appData/img/" + fichierModele;
		try {
			Computer.newBiostimFile("appData/img").mkdirs();
			Files.copy(source, Paths.get(Computer.absolutePath + destination), StandardCopyOption.REPLACE_EXISTING);

			// Entries are saved as "name>location", the string that PlancheUser is built from in
			// setMain.
			Main.getConfig().customPlancheList.add(name + ">" + destination);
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
		if (urlPlanche.getText().startsWith("http"))
			Main.getConfig().customPlancheList.add(name + ">" + urlPlanche.getText());
		else
			Main.getConfig().customPlancheList.add(name + ">https://" + urlPlanche.getText());
		Main.getConfig().saveConfig();
		Main.changeCenterView("planche", "main", Main.menu.plancheButton);
	}

}

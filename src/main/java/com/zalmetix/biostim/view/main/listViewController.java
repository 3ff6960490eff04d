/*
 * Builds the home view: one round button per program category, laid out in two columns, plus a
 * bottom strip showing a test label, two service buttons, or nothing. setMain registers size
 * listeners before creating the buttons. Placement happens only in those listeners, so buttons are
 * positioned once the pane gets a non-zero size. A left click opens the category's program list; a
 * right click offers to rename its displayed label through the config translations.
 */
package com.zalmetix.biostim.view.main;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Programme;

import java.util.ArrayList;
import java.util.Optional;

import javafx.event.ActionEvent;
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

public class listViewController extends Controller {
    @FXML private AnchorPane mainPane;
    @FXML private AnchorPane logo;
    /**
     * Kept in creation order; each index decides the button's column (i%2) and row (i/2).
     */
    ArrayList<Button> buttons = new ArrayList<Button>();

	/**
	 * Initialise les boutons en fonction des categories
	 * affiche le bouton version si nécessaire
	 */
	@Override
	public void setMain() {
		// The test label takes precedence over the service buttons when both checks hold.
		if(Version.isVersionTest())  {
			Label version = new Label("2025.2j : TEST\nUNIQUEMENT");
			version.getStyleClass().add("bigRouge");
			AnchorPane.setRightAnchor(version,0.0);
			AnchorPane.setBottomAnchor(version,0.0);
			logo.getChildren().add(version);
		}else if(Version.isSAV()) {
			Button version = new Button("2025.2j");
			version.getStyleClass().add("bigRouge");
			AnchorPane.setRightAnchor(version,0.0);
			AnchorPane.setBottomAnchor(version,0.0);
			logo.getChildren().add(version);
			// Opens the service view with no menu button to highlight.
			version.setOnMouseClicked(event ->Main.changeCenterView("_sav", "sav", null));

			Button visa = new Button("Ouvrir Oscillo");
			AnchorPane.setLeftAnchor(visa,0.0);
			AnchorPane.setBottomAnchor(visa,0.0);
			logo.getChildren().add(visa);
			visa.setOnMouseClicked(event ->openVISA());
		} else {
			FxUtils.setVisibility(logo,false);
		}

        mainPane.widthProperty().addListener((obs, oldVal, newVal) -> {
        	updateButtons();
        });
        mainPane.heightProperty().addListener((obs, oldVal, newVal) -> {
            updateButtons();
        });
        
		createButtons();
	}
	/**
	 * créer les boutons en fonction des catégories disponible.
	 */    
    private void createButtons() {
    	for(String categorie:Programme.getListCategorie()) {
    		// The label is translated and upper-cased, but the raw category goes to the handler,
    		// so renaming never changes routing.
    		Button button = new Button(TransientConfig.persoTranslate(categorie).toUpperCase());
    		button.getStyleClass().add("buttonRond");
    		button.setOnMouseClicked(e -> mouseClique(categorie,e) );
    		buttons.add(button);
    		mainPane.getChildren().add(button);
    	}
    }

    /**
     * adapte la taille des boutons en fonction de la résolution.
     */
	private void updateButtons() {
    	double widthPane = mainPane.getWidth();
    	double heightPane = mainPane.getHeight();

		// Before the first layout pass the pane has no size; nothing is placed until both
		// dimensions are non-zero.
		if (widthPane == 0 || heightPane == 0)
			return;

		placeBoutons(widthPane, heightPane);
	}
    
    /**
     * place les boutons sur deux colonnes
     * @param widthPane
     * @param heightPane
     */
	private void placeBoutons(double widthPane, double heightPane) {
    	int nb = buttons.size();
    	// Row count rounds up. Example: 5 buttons in a 1400×1000 pane give 3 rows, width 400,
    	// height 120, space (1000−4×120)/4 = 130 and font size 32.
    	int nbLines = (nb+1)/2;
    	double width = widthPane/3.5;
    	double height = heightPane*0.12;
    	double space = (heightPane-(nbLines+1)*height)/(nbLines+1);
    	for(int i = 0;i<buttons.size();i++) {
    		Button b = buttons.get(i);
    		b.setStyle(String.format("-fx-font-size: %.0f",(height-8.0)/3.5));
    		int col = i%2;
    		int line = i/2;
    		double posx = 0.5+col*1.5;
    		// In that example button 4 sits alone: posx 1.25 puts it at x 500, midway between the
    		// columns at 200 and 800, and y = 60+130+2×250 = 690.
    		if(i%2==0 && i == buttons.size()-1) // dernier element seul sur sa ligne : centré
    			posx = 1.25;
    		double posy = height*0.5+space+line*(space+height);
    		b.setLayoutX(posx*width);
    		b.setLayoutY(posy);
    		b.setPrefWidth(width);
    		b.setPrefHeight(height);
    	}
    	// The logo strip covers the bottom fifth of the pane, starting at 78% of its height.
    	logo.setPrefWidth(0.98*widthPane);
    	logo.setPrefHeight(0.2*heightPane);
    	logo.setLayoutX(0.0);
    	logo.setLayoutY(0.78*heightPane);

	}
	
	/**
	 * ouverture du menu programme en fonction de l'appuie sur un bouton
	 * @param categorie
	 * @param event
	 */
    private void mouseClique(String categorie,MouseEvent event) {
    	try {
		 	// Right click opens a rename menu; any other mouse button opens the program list.
		 	if (event.getButton() == MouseButton.SECONDARY) {
		        ContextMenu contextMenu = new ContextMenu();
		        MenuItem item1 = new MenuItem(TransientConfig.translate("rename"));
		        item1.setOnAction((ActionEvent a) -> {
		        	Optional<String> result = Utils.popupReadVal("renameContent", "");
	        		    // Cancel does nothing; an empty answer removes the custom label, anything
	        		    // else stores it; then the home view reloads to show it.
	        		    if(result.isPresent()) {
	        		    	if(result.get().isEmpty())
	        		    		Main.getConfig().resetTraduction(categorie);
	        		    	else
		        		    	Main.getConfig().addTraduction(categorie,result.get());
	        		    	Main.menu.goToHome(); // mise à jour de l'affichage
	        		    }
		        });
		        contextMenu.getItems().addAll(item1);
		        contextMenu.show(Main.sceneMain.getWindow(), event.getScreenX(), event.getScreenY()); // ferme le menu popup si on clic ailleurs
		 	} else {
				Main.progEnCours = null;
				Main.setCategorie(categorie);
				// homeButton is passed so the home entry stays highlighted in the menu.
				Main.changeCenterView("programme","progList",Main.menu.homeButton);
		 	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    

    
    
	/**
	 * lacement de la fenetre VISA
	 */
	void openVISA() {
		// Opens the view in its own window. The FXML is resolved relative to Main's package, while
		// the stylesheet path is absolute from the classpath root. setMain runs before the stage
		// is shown.
		if(Version.isSAV())
		    try {
		    	// load the view from the fxml
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(Main.class.getResource("view/_sav/visaView.fxml"));
				Parent visaLayout = loader.load();
				visaLayout.getStylesheets().add(Main.class.getResource("/res/style/style_home.css").toExternalForm());
				
			    // load the main controller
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

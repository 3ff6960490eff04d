/*
 * Drives the left menu bar by turning global state from Main's config, UsbBiostim, UsbBiopod and
 * SondeBT into style classes and visibility on the injected controls. setMain must run first. It
 * builds toggleButtons, sets the base style classes, runs each change… refresh once, and hooks
 * scene-size listeners that rescale the menu through dynamic CSS. changeAlertes and changeBTStatus
 * always defer their work with Platform.runLater, while changeHomeStatus re-posts itself only when
 * called off the FX thread. Click handlers route to centre views through Main.changeCenterView,
 * passing the menu button that belongs to the target view.
 */
package com.zalmetix.biostim.view.main;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiopod;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.zdata.Patient;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

public class MenuController {
    @FXML Label logo;
    @FXML public ToggleButton homeButton;
    @FXML public ToggleButton biopodUSB;
    
    @FXML private AnchorPane anchorBT;
    @FXML private ToggleButton btButton;
    @FXML private ProgressBar sondeBatt;
    @FXML private Label sondeBT;
    @FXML private ProgressBar biopodBatt;
    @FXML private ToggleButton biopodBT;
    @FXML private ProgressBar balanceBatt;
    @FXML private ToggleButton balanceBT;
    @FXML private ProgressBar bluebackBatt;
    @FXML private Label blueback;

	@FXML public ToggleButton patientButton;
	@FXML public ToggleButton plancheButton;
	@FXML public ToggleButton favoriButton;
	@FXML public ToggleButton autotestButton;
	@FXML public ToggleButton configButton;
	@FXML private Label deconnection; // image croix creuse.

    
    /**
     * Stays null until setMain fills it with ten buttons: the navigation buttons plus btButton,
     * biopodBT, balanceBT and biopodUSB.
     */
    public ArrayList<ToggleButton> toggleButtons ; 
    
	/**
	 * initialise les bandeaux bouton
	 * on choisi la vignette du bouton patient suivant la presence ou non de patient et son nom
	 * on affiche ou non la croix de déconnection
	 */
	public void setMain() {
        toggleButtons = new ArrayList<ToggleButton>(Arrays.asList(
                new ToggleButton[] {
                        homeButton,
                        biopodUSB,
                		btButton,
                		biopodBT,
                		balanceBT,
                		patientButton,
                		plancheButton,
                		favoriButton,
                		autotestButton,
                		configButton
                 }));

		// setAll replaces any classes set in FXML; the usbAcc/btAcc classes are the ones
		// updateMenuWidth sizes.
		favoriButton.getStyleClass().setAll("logoGauche","menufavoris");
		biopodUSB.getStyleClass().setAll("usbAcc","biopodusb");
		biopodBT.getStyleClass().setAll("btAcc","biopod");
		balanceBT.getStyleClass().setAll("btAcc","balance");
		

		// changeLogo calls changeVignette again, so the patient button is styled twice here.
		changeVignette();
		changeHomeStatus();
		changeBTStatus();
		changeAlertes();
		changeLogo();
		updateMenuWidth();
		// Listening on both dimensions keeps the generated CSS in step with any resize, since the
		// sizes derive from both scene height and width.
		Main.sceneMain.heightProperty().addListener((observable, oldValue, newValue) -> { // resize les boutons de menu
		    updateMenuWidth();
		});
		Main.sceneMain.widthProperty().addListener((observable, oldValue, newValue) -> { // resize les boutons de menu
		    updateMenuWidth();
		});
	}

	/**
	 * change le logo en fonction du nombre de voies.
	 */
	public void changeLogo() {
		if(Main.getConfig().option10())
			logoName = "biostim10.png";
		else {
			// Example: with 4 for nbVoiesPression and isActivated true, this yields
			// "biostim24p.png", then "skin1/biostim24p.png".
			logoName = "biostim2";
			logoName += Main.getConfig().nbVoiesPression();
			if(Main.getConfig().isActivated)
				logoName += "p";
			logoName += ".png";
		}
		logoName = "skin1/" + logoName;
		
		// Checked after the prefix is added, so it replaces the whole path, including the option10
		// case.
		if(Main.getConfig().distributeur.equals("menfis"))
			logoName = "menfis/pfr.png";
		
		FxUtils.setBackGroundIntoInJar(logo,logoName);

		if(Main.getConfig().optionPlanches())
			plancheButton.getStyleClass().setAll("logoGauche","menuPlanche");
		else
			plancheButton.getStyleClass().setAll("logoGaucheInactif","menuPlancheGris");
		changeVignette();
		// When the home category list is showing, it is reloaded through goToHome on a later FX
		// pulse.
		if (Main.currentController instanceof listViewController)
			Platform.runLater(()->goToHome());
	}

	/**
	 * adapte la taille des boutons du menu suivant la taille de l'écran
	 * appelé aussi quand l'écran change de taille.
	 */
	public void updateMenuWidth() {
		double height = Main.sceneMain.getHeight();
		// Example: a 1050×1920 scene gives rap 50 (icon size) and width 240 (menu pref width).
		double rap = height/21;
		double width = Main.sceneMain.getWidth()/8;

		// With width 240, the arguments give vboxBT padding 12, battBT 40 wide, btAcc 30 high × 40
		// wide, usbAcc 60 high × 40 wide, and menuDeconnexion a 20×20 image in a 60×48 box. %.0f
		// prints no decimal separator, so the default locale cannot break the CSS.
		Main.addDynamicCSS(String.format("""
				.logoGauche{ -fx-background-size:%.0fpx; }
				.logoGaucheInactif { -fx-background-size:%.0fpx; }
				.menuGauche { -fx-pref-width:%.0f; }
				.vboxBT { -fx-padding: 0 %.0f 0 0; }
				.battBT { -fx-min-width: %.0f; -fx-max-width: %.0f; }
				.btAcc { -fx-min-height: %.0f; -fx-max-height: %.0f; -fx-min-width: %.0f; -fx-max-width: %.0f;}
				.usbAcc { -fx-min-height: %.0f; -fx-max-height: %.0f; -fx-min-width: %.0f; -fx-max-width: %.0f;}
				.menuDeconnexion { -fx-background-size: %.0f %.0f; -fx-pref-width: %.0f; -fx-pref-height: %.0f; }""",rap,rap,	width,	width/20 ,width/6,width/6 , width/8 , width/8 , width/6 , width/6 , width/4 , width/4 , width/6 , width/6 , width/12 , width/12 , width/4 , width/5));
	}


    /**
     * Static, so it is shared by every instance; it holds the resource path last chosen by
     * changeLogo.
     */
    static public String logoName;
    
	/**
	 * modifie l'image du bouton en fonction des reponses du cloud
	 */
    public void changeAlertes() {
    	Platform.runLater(()->{
    		// 0, 1 and 2 map to green, orange and red; any other value leaves the autotest
    		// button's classes unchanged.
    		switch (Main.getConfig().etatCloud) {
    		case 0 -> autotestButton.getStyleClass().setAll("logoGauche","menuAutotestVert");
     		case 1 -> autotestButton.getStyleClass().setAll("logoGauche","menuAutotestOrange");
     		case 2 -> autotestButton.getStyleClass().setAll("logoGauche","menuAutotestRouge");
     		default -> {}
    		}
    		// le boutton configuration change d'aspec si des informations sont disponible ou des problemes de compte
			boolean alerteConfig = Main.getConfig().indiceHtmlAffiche < Main.getConfig().currentIndiceHtml || !Main.getConfig().compteOK();
    		configButton.getStyleClass().setAll("logoGauche",alerteConfig?"menuConfigAlerte":"menuConfig");
    	});
    }


	/**
	 * affiche la vignette principale de patient ou un bouton avec croix rouge pour choisir un patient.
	 */
    public void changeVignette() {
    	Patient activePatient = Main.getCurrentPatient();
    	// Three states: patients disabled (grey, inactive), no patient (choose prompt), or an
    	// active patient named on the button with the disconnect cross shown.
    	if(Main.getConfig().optionPatients()) {
	    	if(activePatient != null) {
	    		// Missing names become empty strings, so a patient with only a last name shows it
	    		// after a leading space.
	    		String prenom = activePatient.getFirstName()==null? "": activePatient.getFirstName();
	    		String nom = activePatient.getLastName()==null? "": activePatient.getLastName();
	    		patientButton.setText(prenom+" "+nom);
	    		patientButton.getStyleClass().setAll("logoGauche","menuPatient");
	    		deconnection.setVisible(true);
	    	} else {
	    		patientButton.getStyleClass().setAll("logoGauche","menuChoisir");
	    		patientButton.setText("");
			    deconnection.setVisible(false);
	    	} 
    	} else {
    		patientButton.getStyleClass().setAll("logoGaucheInactif","menuChoisirGris");
    		patientButton.setText("");
		    deconnection.setVisible(false);
    	}
    }

	public void deconnexionPatient() {
		Utils.debugInfo("deconnexion patient");
		// The current view's exitAction runs while the patient is still set; only then is the
		// patient cleared and the list view opened.
		Main.currentController.exitAction();
		Main.setCurrentPatient( null);
		changeVignette();
		Main.changeCenterView("patient","list",Main.menu.patientButton);
	}

	/**
	* Appelé depuis l'extérieur pour mettre à jour l'état de la biostim dans le menu
	*/
	public void changeHomeStatus() {
		// Appelé aussi depuis les fils de la liaison série : la mise à jour se fait sur le fil JavaFX
		if(!Platform.isFxApplicationThread()) {
			// The method re-posts itself and returns, so the body below only ever runs on the FX
			// thread.
			Platform.runLater(this::changeHomeStatus);
			return;
		}
		// The lock check comes first: total lock or a zero nbAvantBlocage shows the locked icon
		// whatever the device connection state.
		if(Main.getConfig().isVerrouilleTotal() || Main.getConfig().nbAvantBlocage==0) {
			homeButton.getStyleClass().setAll("logoGauche","menuHomeVerrouille");
		} else {
			if(UsbBiostim.isConnexionBioStim()) {
				// Only 0 counts as OK; any other value is logged and shown as a problem.
				if(UsbBiostim.getEtatPoire()==0) {
					homeButton.getStyleClass().setAll("logoGauche","menuHomeOK");
				} else {
					Utils.debugInfo("Etat poire KO : "+UsbBiostim.getEtatPoire());
					homeButton.getStyleClass().setAll("logoGauche","menuHomePb");
				}
			} else {
				homeButton.getStyleClass().setAll("logoGauche","menuHomeKO");
			}
		}

		// si le biopod est inserré et connecter alors l'USB icone est visible.
		FxUtils.setVisibility(biopodUSB, UsbBiopod.isConnexionBiopod());
	}

    
    /**
     * appelé de l'extérieur pour choisir la couleur et l'état BT
     * affiche les accessoires connectés et leur batterie
     */
	public void changeBTStatus() {
    	Platform.runLater(()->{
    		
    		// The Bluetooth area shows only when optionBluetooth is non-zero and the OS is
    		// compatible.
    		FxUtils.setVisibility(anchorBT,Main.getConfig().optionBluetooth!=0 && SondeBT.isOsCompatible());
    		// Everything is hidden and the colour classes are reset first, so only accessories
    		// that are connected now reappear below and no stale battery colour remains.
    		FxUtils.setVisibility(sondeBT,false);
    		FxUtils.setVisibility(sondeBatt,false);
    		FxUtils.setVisibility(biopodBT,false);
    		FxUtils.setVisibility(biopodBatt,false);
    		FxUtils.setVisibility(balanceBT,false);
    		FxUtils.setVisibility(balanceBatt,false);
    		FxUtils.setVisibility(blueback,false);
    		FxUtils.setVisibility(bluebackBatt,false);
    		sondeBatt.getStyleClass().setAll("progress-bar","battBT");
    		biopodBatt.getStyleClass().setAll("progress-bar","battBT");
    		balanceBatt.getStyleClass().setAll("progress-bar","battBT");
    		bluebackBatt.getStyleClass().setAll("progress-bar","battBT");

    		// A zero connectionSonde shows off even if another accessory reports connected.
    		// Otherwise 3 (or at least 2 for blueback) counts as connected, and any other mix
    		// falls to the orange state.
    		if(SondeBT.connectionSonde==0)
    			btButton.getStyleClass().setAll("logoGauche","btOff");
    		else if(SondeBT.connectionSonde==3 || SondeBT.connectionBiomoov==3 || SondeBT.connectionBioPod==3 || SondeBT.connectionBlueback>=2) {
    			btButton.getStyleClass().setAll("logoGauche","btOn");	
    			if(SondeBT.connectionSonde==3) {
    				FxUtils.setVisibility(sondeBT,true);
	    			FxUtils.setVisibility(sondeBatt,true);
		    		updateBatt(SondeBT.batterySonde,sondeBatt);
    				// A sondeBT of 1 selects one icon class; any other value selects the other.
    				sondeBT.getStyleClass().setAll("btAcc",SondeBT.sondeBT==1?"emy":"perifit");
    				
    			}
	    		if(SondeBT.connectionBioPod==3) {
    				FxUtils.setVisibility(biopodBT,true);
	    			FxUtils.setVisibility(biopodBatt,true);
		    		updateBatt(SondeBT.batteryBioPod,biopodBatt);
    			}
	    		if(SondeBT.connectionBiomoov==3) {
    				FxUtils.setVisibility(balanceBT,true);
	    			FxUtils.setVisibility(balanceBatt,true);
		    		updateBatt(SondeBT.batteryBiomoov,balanceBatt);
    			}    			
	    		if(SondeBT.connectionBlueback>=2) {
    				FxUtils.setVisibility(blueback,true);
	    			FxUtils.setVisibility(bluebackBatt,true);
		    		updateBatt(SondeBT.batteryBlueback,bluebackBatt);
    			}    			
    		} else {
    			btButton.getStyleClass().setAll("logoGauche","btOrange");	
    			FxUtils.setVisibility(sondeBatt,true);
    			// -1 puts the bar in JavaFX's indeterminate mode while the link is still being set
    			// up.
    			sondeBatt.setProgress(-1);   					
			}
    	});
    }
    
	/**
	 * Resets the classes, then maps a level to the bar: (20+niveau)/120 gives 100 → 1.0, 40 → 0.5
	 * (orange, since green needs above 40), 0 → about 0.17 (red). A negative level means unknown
	 * and shows an indeterminate bar with no colour class.
	 */
	public void updateBatt(int niveau,ProgressBar pb) {
		pb.getStyleClass().setAll("progress-bar","battBT");   							
		if(niveau >= 0) {
			pb.setProgress((20+niveau)/120.0); // on rajoute 20 pour que le vert occupe 50% et les batteries sont notées : verte >40, orange >20
			if(niveau > 40) {
				pb.getStyleClass().add("battBT_green");
			} else if(niveau > 20) {
				pb.getStyleClass().add("battBT_orange");
			} else {
				pb.getStyleClass().add("battBT_red");
			}
		} else {
			pb.setProgress(-1); 
		}
	}

	public void toPageBalance() {
		Main.changeCenterView("configuration/balanceConfig.fxml",balanceBT);
	}

	public void toPageBiopod(MouseEvent event) {
		// Outside the research version the click does not navigate; the toggle is unselected so it
		// does not stay pressed.
		if(Main.getConfig().versionRecherche)
			toPageBiopodForce();
		else
			((ToggleButton) event.getSource()).setSelected(false);
	}
	public void toPageBiopodForce() {
		// USB takes priority; the view is the same, and only the highlighted menu button differs.
		if(UsbBiopod.isConnexionBiopod())
			Main.changeCenterView("configuration/biopodTest.fxml",biopodUSB);
		else
			Main.changeCenterView("configuration/biopodTest.fxml",biopodBT);
	}


	/**
	 * Updates only the bar's value and colour; visibility stays as changeBTStatus last set it.
	 */
	public void updateBattBiomoov() {
		updateBatt(SondeBT.batteryBiomoov,balanceBatt);
	}

	public void updateBattBioPod() {
		updateBatt(SondeBT.batteryBioPod,biopodBatt);		
	}

	public void updateBattSonde() {
		updateBatt(SondeBT.batterySonde,sondeBatt);		
	}

	/**
	 * détection d'une connection sur le bouton BT
	 * désactivation si déjà connecté
	 * ou démarrage si aucune activité
	 */
    @FXML
    private void sondeBTChangeAction() {
    	// Branches on connectionBiomoov. Any non-zero state stops the Bluetooth link on a new
    	// thread, so the stop does not run on the FX thread; zero starts it on the calling thread.
    	if(SondeBT.connectionBiomoov != 0)
			new Thread(SondeBT::stop).start();
	    else
	    	SondeBT.start();
    }    


//////////////////
// fonction relative aux boutons du menu
//////////////////

    
	@FXML
	private void clicLogo() {
		setFullScreen();
	}
	


	public static void setFullScreen() {
        // Logs the stage size before and after toggling full screen.
        System.out.format("resolution : %.0f*%.0f%n", Main.primaryStage.getWidth(),Main.primaryStage.getHeight());
		Main.primaryStage.setFullScreen(!Main.primaryStage.isFullScreen());
        System.out.format("resolution : %.0f*%.0f%n", Main.primaryStage.getWidth(),Main.primaryStage.getHeight());
	}
	
	@FXML public void goToHome() {
		Main.changeCenterView("main","List",homeButton);
	}
	
	@FXML public void goToAutotest() {
		Main.changeCenterView("configuration/autotest.fxml",autotestButton);
	}

	@FXML public void goToConfig() {
		Main.changeCenterView("configuration","main",configButton);
	}

	
	@FXML private void goToFav()  {
		// The current program is cleared and the category set before the switch, so the program
		// list opens on favourites.
		Main.progEnCours = null;
		Main.setCategorie("favoris");
		Main.changeCenterView("programme","progList",favoriButton);
	}
	
	@FXML private void goToPlanch() {
		// Does nothing when the option is off, matching the grey inactive style set in changeLogo.
		if(Main.getConfig().optionPlanches())
			Main.changeCenterView("planche","main",plancheButton);
	}
	

	@FXML private void goToListPatient() {
		if(Main.getConfig().optionPatients()) {
			// With no active patient, the list opens so one can be chosen; otherwise the patient's
			// bilan view opens.
			if (Main.getCurrentPatient()==null)
				Main.changeCenterView("patient","list",patientButton);
			else
				Main.changeCenterView("patient","bilan",patientButton);
		}
	}

	
	@FXML private void closeButtonAction() {
		Main.main.stop();
	}

}

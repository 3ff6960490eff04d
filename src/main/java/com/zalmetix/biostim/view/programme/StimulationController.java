/*
 * Runs one stimulation page of the programme in progress, from device start-up through the
 * per-frame timer to the moment the page is left. setMain fills the title and footer, then defers
 * init to the FX thread. init builds the gauges and charts, then starts a worker thread that waits
 * for the countdown, starts the channels on the device and starts the page timer. The
 * AnimationTimer counts down the page and programme times, redraws the charts and can stop the
 * generators ahead of the page end. Every way out goes through stopStim, which sets pageQuittee so
 * that the waiting thread, the timer and the button-repeat timeline all stop acting.
 */
package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.graph.AreaChartWithMarkers;
import com.zalmetix.biostim.graph.CircularProgress;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Pageprogramme;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * Controller for Stimulation page
 *
 */

public class StimulationController extends Controller {

	/**
	 * Elapsed seconds since the page timer's first frame; the charts, gauges, sounds and plateau
	 * checks all read this value.
	 */
	private double dureeSecondes = 0;
	/**
	 * Seconds this page may run; setMain replaces the 9999 default with the page duration, capped
	 * by the remaining programme time.
	 */
	private double dureePage = 9999;
	/**
	 * Number of 50 ms ticks since the current button press, used to delay auto-repeat.
	 */
	private int compteurTemp = 0;
	private String targetElement; // element actuellement selectionne en cas d'appui continu
	/**
	 * Repeats the held button's action; it is replaced on each press and cleared on release.
	 */
	private Timeline timelineMouse;

    @FXML
    private Label title;
    @FXML
    private AnchorPane gameAnchor, gameAnchor2;
    @FXML
    private HBox hboxVoieA,hboxVoieB;
    @FXML
    private AreaChartWithMarkers<Double, Double> graph1, graph2;
    @FXML
    private NumberAxis xAxis1, xAxis2, yAxis2;
    @FXML
    private Label labelSlider1, labelSlider2, nomVoie2;
    @FXML
    private TextArea commentaire;
    @FXML
    private AnchorPane anchorControl1, anchorControl2;
    @FXML
    private Label tempTotal;
    @FXML
    private MenuBasController menuBasController;

    /**
     * Circular gauge for channel A; cp2 exists only when the page has two channels, and the timer
     * checks it for null.
     */
    CircularProgress cp1;
    CircularProgress cp2;
    private XYChart.Data<Double, Double> verticalMarker1;
	private XYChart.Data<Double, Double> verticalMarker2;
	private XYChart.Series<Double, Double> series;
	private XYChart.Series<Double, Double> seriesDirect;
	private XYChart.Series<Double, Double> series2;
	private XYChart.Series<Double, Double> series2Direct;		
	
    /**
     * Set by the first pause press; while true, the increase buttons are refused.
     */
    private boolean pause;
	/**
	 * Once true, the start thread returns, the timer skips chart updates and will not start, and
	 * the repeat timeline stops.
	 */
	private boolean pageQuittee;
	private AnimationTimer timerPageProgramme;
	/**
	 * Records that the generators were already switched off before the page end, so stopStim does
	 * not switch them off a second time.
	 */
	private boolean stimStopAnticipe = false;
	/**
	 * True when the page has a single channel and the config flag stimBFB is set; graph2 then
	 * plots pressure values instead of a second channel.
	 */
	private boolean pressionBFB = false;
	
	/**
	 * Index of the chart window now shown for channel A; starting at -1 makes the first update (at
	 * 0 s) open window 0.
	 */
	int nbPage = -1;
	int nbPage2 = -1;
	
	/**
	 * Last look-ahead amplitude per channel; manageSound compares against these to detect a rise
	 * from zero.
	 */
	private double lastStim1 = 0;
	private double lastStim2 = 0;
	private static final double delaiAnticipationSon = 0.5; // temps d'anticipation sur le declenchement de l'impulsion

	
    @Override
    public void setMain() { 
    	// Exceptions are only printed, so a failure leaves the page partly set up.
    	try {
        	// initiation de la stim
    		Computer.loadSong(Main.getConfig().getSonDebutStim()); // prechargement des sons
			UsbBiostim.initBioStim();
			FxUtils.adjustLabelWidth(tempTotal,"00:00",1.2); // mise a niveau de la taille du label tempTotal  
			menuBasController.initLogo();
			pause=false;  			
			pressionBFB = (Main.progEnCours.currentPageProgram.getNbVoie()==1) && Main.getConfig().stimBFB;
			FxUtils.adjustHboxReglageStyle(hboxVoieA,"A", 2.0, null);
			FxUtils.adjustHboxReglageStyle(hboxVoieB,"A", 2.0, null);
			String stitle;
			if (Main.progEnCours.currentPageProgram.getInfo()!=null) {
				stitle=TransientConfig.translate(Main.progEnCours.currentPageProgram.getInfo());
			} else {
				stitle=Main.progEnCours.currentProgram.getNom();
			}
			String sfreq="("+Main.progEnCours.currentPageProgram.getFreq();
			// Builds the frequency suffix. For example, freq 50 with no F2 on one channel gives
			// "(50 Hz)"; adding F2 100 gives "(50 ~ 100 Hz)"; two channels at 50 and 80 give "(50
			// Hz - 80 Hz)".
			if (Main.progEnCours.currentPageProgram.getFreqF2()!=0) {sfreq+=" ~ "+Main.progEnCours.currentPageProgram.getFreqF2();} 
			if (Main.progEnCours.currentPageProgram.getNbVoie()==2 
					&& Main.progEnCours.currentPageProgram.getFreq()!=Main.progEnCours.currentPageProgram.getFreq2()) { sfreq+=" Hz - "+Main.progEnCours.currentPageProgram.getFreq2();}
			sfreq+=" Hz)";
			// The suffix is appended only if the title does not already contain it, so a page info
			// text that already has it is left unchanged.
			if (!stitle.contains(sfreq)) stitle+=" "+sfreq;
			title.setText(stitle);
			commentaire.setText(Main.progEnCours.commentaire);
			
			// button actions
			menuBasController.getLabelSuivant().setOnMouseClicked(event -> suivantAction());
			menuBasController.getLabelPrecedent().setOnMouseClicked(event -> precedentAction());
			menuBasController.getLabelStop().setOnMouseClicked(event -> stopAction());
			menuBasController.getLabelPause().setOnMouseClicked(event -> pauseAction());
			
			// mise a jour du temps restant
			tempTotal.setText(Main.progEnCours.getProgDureeRestanteString());						
			menuBasController.afficheDureeRestante();
			// Example: a 60 s page with 45 s of programme left gives dureePage = 45; with no page
			// duration, 9999 capped by the remaining programme time.
			if (Main.progEnCours.currentPageProgram.getDuree()!=null) {
				dureePage=Main.progEnCours.currentPageProgram.getDuree().intValue();
			}
			dureePage=Math.min(Main.progEnCours.getProgDureeRestante(), dureePage);
			// Runs init on the FX thread after the current event is done, so the charts are set up
			// once the controls are in place.
			Platform.runLater(this::init);
		} catch (Exception e) {
			e.printStackTrace();
		}      
    }

    /**
     * Initialisation asynchrone
     */
    private void init() {
    	try {
			// initialisation du curseur
			initCurseur();
			initCurseurDefilant();
			updateCurseurDefilant();
			// controle des amplitudes disponible en SAV
			if (Version.isSAV()) {
				Button a02 = new Button("A = 2");
				a02.setOnMouseClicked(event -> setStimAmplitudeA(2));
				AnchorPane.setRightAnchor(a02, 0.0);
				AnchorPane.setBottomAnchor(a02, 60.0);
				Button a50 = new Button("A = 50");
				a50.setOnMouseClicked(event -> setStimAmplitudeA(50));
				AnchorPane.setRightAnchor(a50, 0.0);
				AnchorPane.setBottomAnchor(a50, 30.0);
				Button a10 = new Button("A + 10");
				a10.setOnMouseClicked(event -> setStimAmplitudeA(Main.progEnCours.getStimAmplitudeA()+10));
				AnchorPane.setRightAnchor(a10, 0.0);
				AnchorPane.setBottomAnchor(a10, 0.0);
				anchorControl1.getChildren().addAll(a02,a50,a10);
				Button b02 = new Button("B = 2");
				b02.setOnMouseClicked(event -> setStimAmplitudeB(2));
				AnchorPane.setRightAnchor(b02, 0.0);
				AnchorPane.setBottomAnchor(b02, 60.0);
				Button b50 = new Button("B = 50");
				b50.setOnMouseClicked(event -> setStimAmplitudeB(50));
				AnchorPane.setRightAnchor(b50, 0.0);
				AnchorPane.setBottomAnchor(b50, 30.0);
				Button b10 = new Button("B + 10");
				b10.setOnMouseClicked(event -> setStimAmplitudeB(Main.progEnCours.getStimAmplitudeB()+10));
				AnchorPane.setRightAnchor(b10, 0.0);
				AnchorPane.setBottomAnchor(b10, 0.0);
				anchorControl2.getChildren().addAll(b02,b50,b10);									
			}
					
			// gestion du decompte
			started=!Main.getConfig().decomptePageStim;
			if (!started) FxUtils.lanceDecompte(this, gameAnchor);   
			// lancement du programme une fois le decompte termine
			new Thread(() -> {
				while (!started) {
					if (pageQuittee) return;
					Utils.sleep(20);	
				}
				initStim();
				Platform.runLater(this::initAmplitude);
				int countBoucle = 0;
				// Waits until the device reports as many started channels as the page uses. After
				// 51 polls (about 1 s) it logs and returns, and no page timer is ever created. If
				// the connection is lost, the loop ends and the timer is created anyway.
				while (UsbBiostim.isConnexionBioStim() && Main.progEnCours.currentPageProgram.getNbVoie() > UsbBiostim.getNbStartStim()) {
					if (countBoucle>50) { // pas de reponse apres 1 sec 
			        	Utils.debugInfo("impossible de d\u00e9marrer la stim (pas de reponse &j)");
						return;		        	
					}
					countBoucle++;
					Utils.sleep(20);
				}	
				// mise a jour du timer 
				Platform.runLater(this::creationTimerPageProgramme);
			}).start();	         
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Initisaliser la stim dans toutes les voies
     */
    private void initStim () {
    	// temps transmis en dixiemes de seconde
    	UsbBiostim.initStimInnervee( 
				Main.progEnCours.currentPageProgram.getNbVoie(), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTtravail()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTrepos()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTmontee()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTdescente()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTtravail2()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTrepos2()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTmontee2()), 
				Math.round(10*Main.progEnCours.currentPageProgram.getTdescente2()), 
				Main.progEnCours.currentPageProgram.getBf(), 
				Main.progEnCours.currentPageProgram.getFreq(),
				Main.progEnCours.currentPageProgram.getLargeur(), 
				Main.progEnCours.currentPageProgram.getFreq2(), 
				Main.progEnCours.currentPageProgram.getLargeur2(), 
				Main.progEnCours.currentPageProgram.getAttente2Impulsion(), 
				Main.progEnCours.currentPageProgram.getLargeurL2(), 
				Main.progEnCours.currentPageProgram.getFreqF2(), 
				Main.progEnCours.currentPageProgram.getDissymetrique(), 
				Main.progEnCours.currentPageProgram.getHauteTension(), 
				Main.progEnCours.currentPageProgram.getImpulsionMono(), 
				Main.progEnCours.currentPageProgram.getPolarite(), 
				Main.progEnCours.currentPageProgram.getLargeurL3(), 
				Main.progEnCours.currentPageProgram.getFreqF3(),
				Main.progEnCours.currentPageProgram.getReposActif(),
				Main.progEnCours.currentPageProgram.getReposActif2());    	
    }
    
    
	/**
	 * Initialisation du curseur defilant du graphique
	 */
	
	private void initCurseurDefilant() {
		// series holds the work/rest trapezoid for the current window and seriesDirect the live
		// amplitude trace, both on graph1.
		series = new XYChart.Series();
        seriesDirect = new XYChart.Series();
        graph1.getData().addAll(series,seriesDirect);
		//Vertical Marker
		verticalMarker1 = new XYChart.Data(0.0,0.0);
        graph1.addVerticalValueMarker(verticalMarker1);
        verticalMarker1.getNode().setStyle("-fx-stroke-width:10; -fx-stroke : blue");
        // Styles whichever nodes carry the .series1 style class on graph1.
        for (Node n: graph1.lookupAll(".series1")) {
            n.setStyle("-fx-stroke: black; -fx-stroke-width:6; -fx-fill : #f0f0f0");
        }
        // graph2 is filled both for a second channel and for the pressure display. In pressure
        // mode it holds only series2, with no series2Direct, and uses the pressure display maximum
        // as its scale.
        if (Main.progEnCours.currentPageProgram.getNbVoie()==2 || pressionBFB) {
    	    series2 = new XYChart.Series();
    	    graph2.getData().add(series2);
    	    if (!pressionBFB) {
    		    series2Direct = new XYChart.Series();
    		    graph2.getData().add(series2Direct);
    	        for (Node n: graph2.lookupAll(".series1")) {
    	            n.setStyle("-fx-stroke: #000000; -fx-stroke-width:6; -fx-fill: #f0f0f0;");
    	        }	    
    	    } else {
    	    	// setLimMaxP also sets the y-axis upper bound and the label text from the stored
    	    	// maximum.
    	    	setLimMaxP(Main.progEnCours.getAffMax(Biostim.voie_P));
    	    	nomVoie2.setText(Biostim.nomOfVoie(Biostim.voie_P));
    	    	yAxis2.setTickUnit(20);
    	    }
    		//Vertical Marker
    	    verticalMarker2 = new XYChart.Data(0.0,0.0);
            graph2.addVerticalValueMarker(verticalMarker2);
            verticalMarker2.getNode().setStyle("-fx-stroke-width:10; -fx-stroke : blue");
        }
	}
	
	/**
	 * Initialisation du curseur circulaire
	 */
	private void initCurseur() {
		cp1 = new CircularProgress(anchorControl1);
		// Without a second channel, the second panel is shown only in pressure mode.
		if (Main.progEnCours.currentPageProgram.getNbVoie()==2) {
			cp2 = new CircularProgress(anchorControl2);
		} else {
			FxUtils.setVisibility(gameAnchor2,pressionBFB);
		}
	}

	/**
	 * initialisation des amplitudes initiales
	 */
	private void initAmplitude() {
    	try {
    		// The channel maximum is set before the stored amplitude is re-applied. That call also
    		// sends the amplitude to the device and updates the label.
    		Main.progEnCours.setImaxA();
    		setStimAmplitudeA(Main.progEnCours.getStimAmplitudeA());    		
    		if (Main.progEnCours.currentPageProgram.getNbVoie()==2) {
        		Main.progEnCours.setImaxB();
        		setStimAmplitudeB(Main.progEnCours.getStimAmplitudeB());    		
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creation du timer de page programme
	 */
	private void creationTimerPageProgramme() {
		timerPageProgramme = new AnimationTimer() {
			@Override
			public void handle(long now) {
				try {
					// The first frame sets both the origin of elapsed time and the one-second
					// reference. AnimationTimer supplies now in nanoseconds.
					if (initTime==0) {
						initTime=now;
						seconde=now; 
					}
					// Once at least 1e9 ns have passed, one second is taken off the page and
					// programme counters and the display is refreshed.
					if (now-seconde>= 1000000000) {
						// keep awake
						Computer.keepAwake();
						Main.progEnCours.decrPageDureeRestante();     	    		
						Main.progEnCours.decrProgDureeRestante();     	    		
						menuBasController.afficheDureeRestante();
						tempTotal.setText(Main.progEnCours.getProgDureeRestanteString());     	    		
						seconde=now;
					}	
					// fin de page
					if (Main.progEnCours.getProgDureeRestante()<=0) {
						// lancement du son de fin avant l'arret du timer
						Computer.playSong(Main.getConfig().getSonFinProgramme()); 
						// fin programme
						stopAction();
					} else if (Main.progEnCours.getPageDureeRestante()!=null && Main.progEnCours.getPageDureeRestante()<=0) {
						// fin page
						suivantAction();
					} else {
						
						dureeSecondes = (now-initTime) / 1000000000.0;
						if (!pageQuittee) {
							// mise a jour des composants graphiques
				      	    updateCurseurDefilant();
				    		cp1.setAction(Main.progEnCours.currentPageProgram.getStimAmplitude1(dureeSecondes));
				    		if (cp2!=null) cp2.setAction(Main.progEnCours.currentPageProgram.getStimAmplitude2(dureeSecondes));
				    		manageSound(); // gestion des sons de depart de stim
				    		// arret anticipe des que la stim ne doit plus actionner
							if (!stimStopAnticipe && Main.progEnCours.currentPageProgram.getZeroTime(dureeSecondes)>=dureePage-dureeSecondes) {
								UsbBiostim.activateGenerateur(Main.progEnCours.currentPageProgram.getNbVoie(), false);
								stimStopAnticipe=true;
							}					
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			private long initTime = 0;
			private long seconde = 0;
		};
		// If the page was left while the start thread was waiting, the timer is never started.
		if (!pageQuittee) timerPageProgramme.start();
	}
	
    /**
     * Mise a jour du curseur defilant du graphique
     */
    private void updateCurseurDefilant() {
		// The x-axis shows one period at a time, and a new window is opened when elapsed time
		// reaches its end.
		double periode;
		Pageprogramme pp = Main.progEnCours.currentPageProgram;
		//canal 1
		periode= pp.getPeriode1();
		// On a new window the template is redrawn. For example, with period 10, ramp-up 2, work 6
		// and ramp-down 1, window 0 gets (0,0) (2,1) (5,1) (6,0) (10,0), and the live trace is
		// cleared.
		if (dureeSecondes>=(nbPage+1)*periode) {
			nbPage++;
			xAxis1.setLowerBound(nbPage*periode);
			xAxis1.setUpperBound((nbPage+1)*periode);
			series.getData().clear();
			series.getData().add(new XYChart.Data(nbPage*periode,0.0));
			series.getData().add(new XYChart.Data(nbPage*periode+pp.getTmontee(),1.0));
			series.getData().add(new XYChart.Data(nbPage*periode+pp.getTtravail()-pp.getTdescente(),1.0));
			series.getData().add(new XYChart.Data(nbPage*periode+pp.getTtravail(),0.0));
			series.getData().add(new XYChart.Data((nbPage+1)*periode,0.0));
			seriesDirect.getData().clear();
			// In pressure mode the pressure curve is cleared and its axis follows channel A's
			// window.
			if (pressionBFB) {
				series2.getData().clear();
				xAxis2.setLowerBound(nbPage*periode);
				xAxis2.setUpperBound((nbPage+1)*periode);			
			}
		}
		seriesDirect.getData().add(new XYChart.Data(dureeSecondes,pp.getStimAmplitude1(dureeSecondes)));
		verticalMarker1.setXValue(dureeSecondes);
		if (Main.progEnCours.currentPageProgram.getNbVoie()==2) {
			double periode2 = pp.getPeriode2();
			// Channel B keeps its own window counter and period, so the two charts can turn over
			// at different times.
			if (dureeSecondes>=(nbPage2+1)*periode2) {
				nbPage2++;
				xAxis2.setLowerBound(nbPage2*periode2);
				xAxis2.setUpperBound((nbPage2+1)*periode2);
				series2.getData().clear();
				series2.getData().add(new XYChart.Data(nbPage2*periode2,0.0));
				series2.getData().add(new XYChart.Data(nbPage2*periode2+pp.getTmontee2(),1.0));
				series2.getData().add(new XYChart.Data(nbPage2*periode2+pp.getTtravail2()-pp.getTdescente2(),1.0));
				series2.getData().add(new XYChart.Data(nbPage2*periode2+pp.getTtravail2(),0.0));
				series2.getData().add(new XYChart.Data((nbPage2+1)*periode2,0.0));
				series2Direct.getData().clear();
			}
			series2Direct.getData().add(new XYChart.Data(dureeSecondes,pp.getStimAmplitude2(dureeSecondes)));
			verticalMarker2.setXValue(dureeSecondes);
		}
		if (pressionBFB) {
			// The pressure value is capped at the display maximum, so the curve never goes above
			// the axis.
			double niv =Math.min(Biostim.getVoie(Biostim.voie_P), Main.progEnCours.getAffMax(Biostim.voie_P));
			series2.getData().add(new XYChart.Data(dureeSecondes,niv));
		}
	}
	
	/**
	 * gestion des sons debut stim
	 */
	private void manageSound() {
		// Uses the amplitude 0.5 s ahead, so the start sound plays just before a ramp begins.
		// Because lastStim starts at 0, a page that starts non-zero plays it on the first frame.
		double stim1 = Main.progEnCours.currentPageProgram.getStimAmplitude1(dureeSecondes+delaiAnticipationSon);
		boolean needSound = lastStim1==0 && stim1!=0;
		lastStim1=stim1;
		if (Main.progEnCours.currentPageProgram.getNbVoie()==2) {
			double stim2 = Main.progEnCours.currentPageProgram.getStimAmplitude2(dureeSecondes+delaiAnticipationSon);
			// A rise on either channel is enough; one sound is played even if both rise together.
			needSound |= lastStim2==0 && stim2!=0;
			lastStim2=stim2;		
		}
		if (needSound) Computer.playSongIfNotIntro(Main.getConfig().getSonDebutStim(), Main.getConfig().getSonPageStim());
	}

	/**
	 * gestion de l'appui continu sur les boutons
	 * @param event 
	 */
	@FXML
	private void mousePressed(MouseEvent event) {
		Button targetObject = (Button) event.getSource();
		targetElement = (String) targetObject.getUserData();
		compteurTemp = 0;
		// A new press replaces any running repeat timeline.
		if (timelineMouse != null) timelineMouse.stop();

		timelineMouse = new Timeline(new KeyFrame(Duration.millis(50), ae -> {
				if (pageQuittee) timelineMouse.stop();
				// The counter is checked before it is incremented. The first repeat fires on the
				// twelfth tick, about 600 ms after the press, then every 50 ms.
				if (compteurTemp > 10) { // attente 500 ms
					methodeHoldMouse();
				}
				compteurTemp++;
			}
		));
		timelineMouse.setCycleCount(Animation.INDEFINITE);
		timelineMouse.playFromStart();
	}

	/**
	 * arreter le timer des boutons quand souris non appuyee
	 */
	@FXML
	private void mouseReleased() {
		// Release performs one step, so a short click gives exactly one change. A release with no
		// timeline running does nothing.
		if (timelineMouse != null) {
			timelineMouse.stop();
			timelineMouse = null;
			methodeHoldMouse();
		}
	}

	/**
	 * gestion des appuis continus souris
	 */
	private void methodeHoldMouse() {
		try {
			// The user data string of the pressed button selects the action. Increases are allowed
			// only on the plateau, when the device allows it and when not paused; decreases are
			// always allowed.
			switch (targetElement) {
				case "s1+":
					if (Main.progEnCours.currentPageProgram.isPlateau1(dureeSecondes) && UsbBiostim.isEnableIncrStim() && !pause) {
						setStimAmplitudeA(Main.progEnCours.getStimAmplitudeA()+UsbBiostim.deltaStim);}
					break;
				case "s1-":
					setStimAmplitudeA(Main.progEnCours.getStimAmplitudeA()-UsbBiostim.deltaStim);
					break;	
				case "s2+":
					// In pressure mode the B buttons move the pressure display maximum by 1
					// instead of a current.
					if (pressionBFB) {
						setLimMaxP(Main.progEnCours.getAffMax(Biostim.voie_P)+1);
					} else if (Main.progEnCours.currentPageProgram.isPlateau2(dureeSecondes) && UsbBiostim.isEnableIncrStim2() && !pause) {
							setStimAmplitudeB(Main.progEnCours.getStimAmplitudeB()+UsbBiostim.deltaStim);}
					break;
				case "s2-":
					if (pressionBFB) {
						setLimMaxP(Main.progEnCours.getAffMax(Biostim.voie_P)-1);
					} else {
						setStimAmplitudeB(Main.progEnCours.getStimAmplitudeB()-UsbBiostim.deltaStim);
						}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updateAffichageStim() {
		// The gauge fraction is the amplitude over the channel maximum; for example, 20 mA with
		// imaxA 80 gives 0.25.
		double ampli = Main.progEnCours.getStimAmplitudeA();
		labelSlider1.textProperty().setValue(String.format("%.1f mA",ampli));
		cp1.setIntensite(ampli/Main.progEnCours.imaxA);
		if (Main.progEnCours.currentPageProgram.getNbVoie()==2) {
			ampli = Main.progEnCours.getStimAmplitudeB();
			labelSlider2.textProperty().setValue(String.format("%.1f mA",ampli));
			cp2.setIntensite(ampli/Main.progEnCours.imaxB);
		}
		
	}
	
	/**
	 * Determine l'amplitude et l'affiche
	 * @param ampli
	 */
	private void setStimAmplitudeA(double ampli) {
		// The value returned by the setter drives the gauge. The device and the label receive the
		// stored amplitude, not the requested argument.
		double value = Main.progEnCours.setStimAmplitudeA(ampli);
		cp1.setIntensite(value);
		// relecture de l'amplitude effectivement retenue
		ampli=Main.progEnCours.getStimAmplitudeA(); 
		// Channel index 0 is channel A; setStimAmplitudeB uses 1.
		UsbBiostim.amplitudeVoie(0, ampli);
		labelSlider1.textProperty().setValue(String.format("%.1f mA",ampli));
	}

	/**
	 * Determine l'amplitude et l'affiche
	 * @param ampli
	 */
	private void setStimAmplitudeB(double ampli) {
		double value = Main.progEnCours.setStimAmplitudeB(ampli);
		cp2.setIntensite(value);    		
		// relecture de l'amplitude effectivement retenue
		ampli=Main.progEnCours.getStimAmplitudeB(); 
		UsbBiostim.amplitudeVoie(1, ampli);
		labelSlider2.textProperty().setValue(String.format("%.1f mA",ampli));		    	
	}
	
	private void setLimMaxP(double ampli) {
		// The pressure display maximum is held between 5 and the channel's maximum. For example,
		// with a maximum of 200, a request of 3 gives 5 and 250 gives 200.
		Main.progEnCours.setAffMax(Biostim.voie_P,Math.max(5,Math.min(ampli,Biostim.getMaxVoie(Biostim.voie_P))));
		ampli=Main.progEnCours.getAffMax(Biostim.voie_P);
		// Leaves 10% headroom above the maximum, so 50 gives an axis top of 55; the label shows
		// the whole number and the configured unit.
		yAxis2.setUpperBound(ampli*1.1);
		labelSlider2.textProperty().setValue(String.format("%d %s",(int)ampli,Main.getConfig().getPressureUnite()));
	}
		   
	/**
	 * Stopper la stim dans les 2 voies
	 */
	private void stopStim() {
		try {  
			// The comment text is saved before leaving, so the next page or the end screen gets it
			// back.
			Main.progEnCours.commentaire = commentaire.getText();
			if (!stimStopAnticipe) UsbBiostim.activateGenerateur(Main.progEnCours.currentPageProgram.getNbVoie(), false);
			if (timerPageProgramme !=null) timerPageProgramme.stop();  			
			// Set last, after the timer is stopped, so no further frame or repeat acts on this
			// page.
			pageQuittee = true;
		}catch (Exception e) {
			e.printStackTrace();
		}	  	
	}

	@Override
	@FXML
	public void stopAction () {	   	
		try {  
			stopStim();
			// Ending the programme is queued on the FX thread, so it runs after the current
			// handler, which may be the timer itself.
			Platform.runLater(() -> Main.progEnCours.finProgramme());	 
		}catch (Exception e) {
			e.printStackTrace();
		}	   	
	}
	
	@Override
	@FXML
	public void pauseAction () {	   	
		try {  
			// The first press sets both amplitudes to 0, stops the page and turns the button into
			// a restart button. The second press reloads this page through gotoSamePage, which
			// restarts its set-up.
			if (!pause) {
				setStimAmplitudeA(0);
				if (Main.progEnCours.currentPageProgram.getNbVoie()==2) {
					setStimAmplitudeB(0);
				}							
				pause=true; 
				stopStim();	 
				menuBasController.getLabelPause().getStyleClass().setAll("buttonNav", "restartButton");
			} else {
				pause=false; 
				Main.progEnCours.commentaire = commentaire.getText();
				Main.progEnCours.gotoSamePage();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}	   	
	}   


	@FXML
	private void precedentAction () {
		try {  
			// Logged only when leaving early, while programme time and page time remain. The
			// timer's own call at the end of the page therefore logs nothing.
			if ( Main.progEnCours.getProgDureeRestante()>0 && (Main.progEnCours.getPageDureeRestante()==null ||  Main.progEnCours.getPageDureeRestante()>0)) Utils.debugInfo("sortie de page par appui sur precedent");
			stopStim();
			Main.progEnCours.gotoLastPage(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FXML
	private void suivantAction()  {
		try {  
			if ( Main.progEnCours.getProgDureeRestante()>0 && (Main.progEnCours.getPageDureeRestante()==null ||  Main.progEnCours.getPageDureeRestante()>0)) Utils.debugInfo("sortie de page par appui sur suivant");
			stopStim();
			Main.progEnCours.gotoNextPage(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// impact entre touches clavier et boutons
	/** Touche clavier: a+ */
	@Override
	public void aPlusAction() {
		// Keyboard keys run one step through the same guards as the buttons, with no auto-repeat.
		targetElement = "s1+";
		methodeHoldMouse();
	}

	/** Touche clavier: a- */
	@Override
	public void aMoinsAction() {
		targetElement = "s1-";
		methodeHoldMouse();
	}

	/** Touche clavier: b+ */
	@Override
	public void bPlusAction() {
		targetElement = "s2+";
		methodeHoldMouse();
	}

	/** Touche clavier: b- */
	@Override
	public void bMoinsAction() {
		targetElement = "s2-";
		methodeHoldMouse();
	}

	// gestion des amplitudes en automatique !
	@Override
	public void a50() {setStimAmplitudeA(50);}
	@Override
	public void a2() {setStimAmplitudeA(2);}
	@Override
	public void b50() {setStimAmplitudeB(50);}
	@Override
	public void b2() {setStimAmplitudeB(2);}

}

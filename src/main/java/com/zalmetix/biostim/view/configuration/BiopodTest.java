/*
 * Shows live signal data from one of two acquisition channels and can add a spectrum view of the
 * same channel. setMain starts raw acquisition, builds the charts and starts an AnimationTimer. On
 * every frame the timer adds one point to a 30-second scrolling line chart. When FFT is checked,
 * it also transforms the latest raw buffer into magnitudes. Those magnitudes feed a bar chart, a
 * heat chart and a band-limited RMS value drawn as a second line. Arrays sized by Fft.n are
 * reallocated whenever the FFT size changes, and the shared scale is reset when the channel
 * changes.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.comm.BioPod;
import com.zalmetix.biostim.comm.RawDataBioPod;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.graph.HeatChart;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Fft;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

import java.io.FileWriter;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class BiopodTest extends Controller {
	private static final double dureeVisu = 30; // en secondes 

	AnimationTimer timer;
	@FXML
	private CheckBox checkFFT;
	@FXML
	private ComboBox<String> nbFft;
	@FXML
	private ComboBox<String> voie;
	@FXML
	private CheckBox filtrage;
	@FXML
	private CheckBox reconstruction;
	@FXML
	private Button save;
	@FXML
	private Label pertes;
	@FXML
    private LineChart<Number, Number> chart;
    @FXML
    private NumberAxis xAxis;
    @FXML
    private NumberAxis yAxis;
    @FXML
    private ImageView ivHeatChart;
    HeatChart heatChart;
    @FXML
    private HBox hboxFft;
    @FXML
    private BarChart<String, Number> fft;
    @FXML
    private NumberAxis yFft;
	@FXML
	private TextField freqMin;
	@FXML
	private TextField freqMax;
	@FXML
	private TextField correction;
    
    private static final int minFftAff = 10; //Hz
    private static final int maxFftAff = 250; //Hz
    private Series<Number, Number> series;
    private Series<Number, Number> series2;

	/**
	 * Channel number, 1 or 2, set from the combo box index plus one.
	 */
	int voieFft = 1;
	double rmsCalc = 0;
	int minFreq = 10;
	int maxFreq = 250;
	double facteurCorrection = 1;
	

    /**
     * Reference magnitudes captured by setBase and subtracted bin by bin before the RMS sum.
     */
    double[] base = new double[Fft.n];

    double[] r = new double[Fft.n];
    private static double[] real = new double[Fft.n];

    /**
     * Largest bar seen since the last reset, used as the FFT y-axis upper bound, so the scale only
     * grows.
     */
    private double calibre = 0;
    
    public static FileWriter enregEnCours = null; 
	
	@Override
	public void setMain() {
		// Only channel A is started here; channel B starts when it is selected in changeVoie.
		BioPod.startRawA();

		initGraph();
		initHeatChart();
		initFft();
		
		// select(0) below fires this listener, which calls resetCalibre and clears both series, so
		// initGraph must already have created them.
		voie.getSelectionModel().selectedIndexProperty().addListener((obs, oldSelection, newSelection) -> changeVoie());
		voie.getSelectionModel().select(0);
		
		timer = new AnimationTimer() {

			public void handle(long now) {

				// Adds one point per frame, a filtered value when filtrage is checked and a raw
				// value otherwise, from the channel in voieFft.
				if (filtrage.isSelected()) addDataToGraphique(voieFft == 1 ? Biostim.voieBioPodA: Biostim.voieBioPodB);
				else addDataToGraphique(voieFft == 1 ? BioPod.biopodA:BioPod.biopodB );
	            if (checkFFT.isSelected()) afficheAnalyse();
			}

		};
		
		timer.start();
	}
	
	@Override
	public void exitAction() {
		
		BioPod.stopRawA();
		BioPod.stopRawB();

		// The null check lets exitAction run even if setMain never created the timer.
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		
	}

	private void initGraph() {
		xAxis.setForceZeroInRange(false);
		xAxis.setAutoRanging(false);
		xAxis.setTickLabelsVisible(false);
		xAxis.setTickUnit(1);
		yAxis.setAutoRanging(true);
		yAxis.setForceZeroInRange(true);
		yAxis.setTickLabelsVisible(true);
		chart.setAnimated(false);
		chart.setCreateSymbols(false);
		chart.setLegendVisible(false);

		series = new Series<Number, Number>();
		chart.getData().add(series);
		
		series2 = new Series<Number, Number>();
		chart.getData().add(series2);
	}

	private void initHeatChart() {
		// Before layout the chart width is still zero, so this retries every 50 ms on a helper
		// thread and runs again on the FX thread until the width exceeds 30.
		if (chart.getWidth()>30) {
			heatChart = new HeatChart(ivHeatChart, (int)chart.getWidth(), (int)chart.getHeight() * 2/3);
		} else {
        	new Thread(()-> {
        		Utils.sleep(50);
        		Platform.runLater(this::initHeatChart);
        	}).start();
		}
	}
    
    private void initFft() {
    	for (int i=0; i<10; i++) 
    		nbFft.getItems().add(Integer.toString(1<<(i+6)));
        nbFft.getSelectionModel().selectedIndexProperty().addListener((obs, oldSelection, newSelection) -> changeSizes());
        // Index 3 selects 512; the listener added just above fires and allocates the arrays for
        // that size.
        nbFft.getSelectionModel().select(3);
        yFft.setAutoRanging(false);
        yFft.setForceZeroInRange(true);
        yFft.setTickLabelsVisible(true);
        fft.setAnimated(false);
        fft.setLegendVisible(false);
 	}

    private void changeSizes() {
    	Fft.resetSize(Integer.parseInt(nbFft.getSelectionModel().getSelectedItem()));
        
    	// base, r and real must match Fft.n, because every loop in chooseFft and setBase runs to
    	// Fft.n.
    	base = new double[Fft.n]; 
    	r = new double[Fft.n];
    	real = new double[Fft.n];
    }

    private void changeVoie() {
    	voieFft = 1+voie.getSelectionModel().getSelectedIndex();
    	if (voieFft == 2) BioPod.startRawB();
    	resetCalibre();
    }
    
    @FXML
	private void activateFFT() {
		FxUtils.setVisibility(ivHeatChart, checkFFT.isSelected());
		FxUtils.setVisibility(hboxFft, checkFFT.isSelected());
	}
	
	private void addDataToGraphique(double data) {
		// Negative values are also clamped to zero.
		if (data<0.00001) data = 0;

		double maintenant = System.currentTimeMillis() / 1000.;
        double debutAffichage = maintenant-dureeVisu;

        xAxis.setLowerBound(debutAffichage);
		xAxis.setUpperBound(maintenant);
		series.getData().add(new Data<Number, Number>(maintenant, data));

		// The point just added lies inside the window, so this loop always stops before the list
		// is empty.
		while (series.getData().get(0).getXValue().doubleValue() < debutAffichage-0.01)
			series.getData().remove(0);
		
		if (reconstruction.isSelected()) series2.getData().add(new Data<Number, Number>(maintenant, rmsCalc*100000));
		// series2 may receive no point when reconstruction is off, so emptiness is checked first.
		while (!series2.getData().isEmpty() && series2.getData().get(0).getXValue().doubleValue() < debutAffichage-0.01)
			series2.getData().remove(0);
	}

	private void afficheAnalyse() {
		RawDataBioPod raw = voieFft == 1 ? BioPod.rawBiopodA: BioPod.rawBiopodB;
        // The FFT runs only when the channel returns a full buffer, which is written into real;
        // img starts as zeros.
        if (raw.getTamponRaw(real, Fft.n)) {
            double[] img= new double[Fft.n];
            chooseFft(real, img);
        }
    }
	
    void chooseFft(double[] real, double[] img) {
    	Fft.fft(real, img);
        //affichage des abscisses entre 10 et 250 Hz, avec sous echantillonnage au-dela de 2048 points

        for (int i=0; i<Fft.n; i++) // module
    		r[i] = (module(real[i], img[i]));

        rmsCalc = 0;
        // Bin i corresponds to i*2000/Fft.n, so with n=512 the default 10–250 band covers bins 2
        // to 63.
        for (int i = minFreq *Fft.n/2000; i<maxFreq*Fft.n/2000; i++) {
        	double val = Math.max(0, r[i]-base[i]);
        	rmsCalc += val*val;
        }
        // Root of the summed squared excess over base, divided by Fft.n and scaled by the
        // correction factor.
        rmsCalc = facteurCorrection*Math.sqrt(rmsCalc)/Fft.n;

        XYChart.Series<String, Number> series1 = new XYChart.Series<>();

        int minv = (minFftAff*Fft.n/2000);
        int maxv = maxFftAff*Fft.n/2000;
        // Above 2048 points, only every n/2048th bin is drawn; for example, n=8192 gives a step of
        // 4.
        int pas = (Fft.n > 2048 ? Fft.n/2048 : 1);
        double max = 0;
        for (int i = minv; i < maxv; i+=pas) {
            // Integer division truncates labels: with n=512, bin 2 is labelled 7.
            int freq = i * 2000 /Fft.n;
            String label = Integer.toString(freq);
            max = Math.max(r[i], max);
            series1.getData().add(new XYChart.Data<>(label, r[i]));
    	}
        
        if (max>calibre) {
        	calibre = max;
        	yFft.setUpperBound(calibre);
        }  
        fft.getData().setAll(series1);

		if (heatChart!=null) 
			heatChart.addLine(r, minv, maxv);		
    }

    @FXML
    public void resetCalibre() {
    	calibre=0;
		if (heatChart!=null) 
			heatChart.resetCalibre();
		series.getData().clear();
		series2.getData().clear();
	}
    
    double module(double real, double img) {
            return Math.sqrt(real*real + img*img);
    }
    double phase(double real, double img) {
            return Math.atan2(img, real);
    }
    
	public void enregistrer() {
		try {
			if (enregEnCours==null) {
				save.setText("Stopper Enregistrement");
				enregEnCours = new FileWriter(Computer.absolutePath+"raw_data_biopod.csv");
			} else {
				save.setText("Démarrer Enregistrement");
				enregEnCours.close();
				enregEnCours = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public void setBase() {
    	// Freezes the latest spectrum as the baseline for later RMS values.
    	System.arraycopy(r, 0, base, 0, Fft.n);
    }
    
    public void setFreq() {
		minFreq = Integer.parseInt(freqMin.getText());
		maxFreq = Integer.parseInt(freqMax.getText());
		// A comma is accepted as the decimal separator; non-numeric text throws
		// NumberFormatException and leaves later fields unchanged.
		facteurCorrection = Double.parseDouble(correction.getText().replace(',', '.'));
    }
	@Override
	public void updateAffPertes(float pertesInst, int tramesParCoupure) {
		// pertesInst is a fraction that is shown as a percentage; the update is posted to the FX
		// thread.
		Platform.runLater(()->pertes.setText(String.format("Pertes : %.1f%%, coupure toutes les %d trames)", 100*pertesInst, tramesParCoupure)));
	}

}

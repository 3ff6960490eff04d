/*
 * Starts JavaFX itself and puts a line chart and an area chart, each with markers, side by side in
 * a scene. It forces CSS and layout, then compares each marker node's geometry with the axes'
 * display positions. Next it moves a vertical marker and removes the band.
 */
package com.zalmetix.biostim.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

class MarqueursTest {

	// Ligne verticale à l'abscisse du marqueur, bande entre ses deux ordonnées, suivies quand elles changent
	@Test
	void ligneEtBandeALeurPlace() throws Exception {
		CompletableFuture<Void> fait = new CompletableFuture<>();
		// Every assertion runs on the FX thread inside this runnable. Any Throwable is passed to
		// fait, so the test thread receives it.
		Platform.startup(() -> {
			try {
				NumberAxis x = new NumberAxis(0, 10, 1), y = new NumberAxis(0, 100, 10);
				LineChartWithMarkers<Number, Number> courbe = new LineChartWithMarkers<>(x, y);
				NumberAxis x2 = new NumberAxis(0, 20, 1);
				AreaChartWithMarkers<Number, Number> aire = new AreaChartWithMarkers<>(x2, new NumberAxis(0, 1, 0.1));
				// The scene gives the charts a size, so the axes get non-zero lengths during
				// layout.
				new Scene(new HBox(courbe, aire), 800, 300);
				Data<Number, Number> ligne = new Data<>(4, 0), ligne2 = new Data<>(15, 0);
				// A band from 20 (X, lower bound) to 60 (Y, upper bound).
				Data<Number, Number> bande = new Data<>(20, 60);
				courbe.addVerticalValueMarker(ligne);
				courbe.addHorizontalRangeMarker(bande);
				aire.addVerticalValueMarker(ligne2);
				// Laying out the parent lays out both charts, and their layoutPlotChildren places
				// the markers.
				courbe.getParent().applyCss();
				courbe.getParent().layout();

				Line l = (Line) ligne.getNode();
				assertEquals(x.getDisplayPosition(4), l.getStartX(), 1e-6);
				assertEquals(y.getHeight(), l.getEndY(), 1e-6);
				assertEquals(x2.getDisplayPosition(15), ((Line) ligne2.getNode()).getEndX(), 1e-6);
				Rectangle r = (Rectangle) bande.getNode();
				// The top edge sits at 60, because higher values appear higher on screen. The
				// height pos(20) − pos(60) is therefore positive.
				assertEquals(y.getDisplayPosition(60), r.getY(), 1e-6);
				assertEquals(y.getDisplayPosition(20) - y.getDisplayPosition(60), r.getHeight(), 1e-6);
				assertEquals(x.getWidth(), r.getWidth(), 1e-6);

				// Changing X requests a layout through the listener; courbe.layout() carries it
				// out now.
				ligne.setXValue(7);
				courbe.layout();
				assertEquals(x.getDisplayPosition(7), l.getStartX(), 1e-6);
				courbe.removeHorizontalRangeMarker(bande);
				// A null parent shows that the rectangle has left the plot children.
				assertNull(r.getParent());
				fait.complete(null);
			} catch (Throwable e) {
				fait.completeExceptionally(e);
			}
		});
		fait.get(30, TimeUnit.SECONDS);
	}
}

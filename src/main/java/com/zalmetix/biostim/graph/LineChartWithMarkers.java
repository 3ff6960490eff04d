package com.zalmetix.biostim.graph;

import javafx.beans.NamedArg;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.paint.Color;

/**
 * Courbe avec marqueurs verticaux (curseur du temps) et bandes horizontales (zone cible).
 */
public class LineChartWithMarkers<X, Y> extends LineChart<X, Y> {
	private final Marqueurs<X, Y> marqueurs;

	public LineChartWithMarkers(@NamedArg("xAxis") Axis<X> xAxis, @NamedArg("yAxis") Axis<Y> yAxis) {
		super(xAxis, yAxis);
		marqueurs = new Marqueurs<>(xAxis, yAxis, getPlotChildren());
	}

	public void addVerticalValueMarker(Data<X, Y> marker) {
		marqueurs.addVertical(marker, this::requestChartLayout);
	}

	// Le marqueur porte la borne basse en X et la borne haute en Y
	public void addHorizontalRangeMarker(Data<Y, Y> marker) {
		marqueurs.addBande(marker);
		// Layout is requested here because, unlike a vertical marker, a band does not listen to
		// its own values.
		requestChartLayout();
	}

	public void removeHorizontalRangeMarker(Data<Y, Y> marker) {
		// No layout is needed, since the rectangle leaves the plot children at once.
		marqueurs.removeBande(marker);
	}

	// null : couleur par défaut
	public void setHorizontalRangeColor(Color couleur) {
		marqueurs.setCouleurBandes(couleur);
	}

	@Override
	protected void layoutPlotChildren() {
		super.layoutPlotChildren();
		// This runs after the series layout, so lines end up on top and bands use the current axis
		// scale.
		marqueurs.layout();
	}
}

package com.zalmetix.biostim.graph;

import javafx.beans.NamedArg;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;

/**
 * Graphique en aires avec marqueurs verticaux (curseur défilant de la stimulation).
 */
public class AreaChartWithMarkers<X, Y> extends AreaChart<X, Y> {
	/**
	 * Shared with LineChartWithMarkers. It holds the marker nodes, placed among this chart's plot
	 * children.
	 */
	private final Marqueurs<X, Y> marqueurs;

	public AreaChartWithMarkers(@NamedArg("xAxis") Axis<X> xAxis, @NamedArg("yAxis") Axis<Y> yAxis) {
		super(xAxis, yAxis);
		marqueurs = new Marqueurs<>(xAxis, yAxis, getPlotChildren());
	}

	// Le noeud du marqueur (une ligne) existe au retour, pour pouvoir lui donner un style
	public void addVerticalValueMarker(Data<X, Y> marker) {
		// A change of the marker's X value requests a chart layout, and that layout moves the
		// line.
		marqueurs.addVertical(marker, this::requestChartLayout);
	}

	@Override
	protected void layoutPlotChildren() {
		// Markers are placed after the series, so they use the axes that were just laid out.
		super.layoutPlotChildren();
		marqueurs.layout();
	}
}

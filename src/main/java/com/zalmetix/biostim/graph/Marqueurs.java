/*
 * Keeps two kinds of marker for a chart's plot area: vertical lines at an abscissa and horizontal
 * bands between two ordinates. Each marker is a Data whose node (a Line or a Rectangle) is added
 * to the chart's plot children when it is registered. The owning chart calls layout() after its
 * own plot layout, and that call places every node from the axes' display positions. A vertical
 * marker makes the chart lay out again when its X changes, but a band needs the caller to request
 * the layout.
 */
package com.zalmetix.biostim.graph;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Marqueurs posés sur la zone de tracé d'un graphique : lignes verticales à une abscisse donnée
 * et bandes horizontales entre deux ordonnées (X = borne basse, Y = borne haute).
 */
class Marqueurs<X, Y> {
	// Couleur des bandes quand aucune n'est imposée
	private static final Color couleurDefaut = new Color(0, 0.5, 1, 0.2);

	private final Axis<X> xAxis;
	private final Axis<Y> yAxis;
	private final ObservableList<Node> plotChildren;
	private final List<Data<X, Y>> verticaux = new ArrayList<>();
	private final List<Data<Y, Y>> bandes = new ArrayList<>();
	private Color couleurBandes = couleurDefaut;

	Marqueurs(Axis<X> xAxis, Axis<Y> yAxis, ObservableList<Node> plotChildren) {
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.plotChildren = plotChildren;
	}

	/**
	 * A Data that is already registered is ignored, so it never gets a second line or listener.
	 * The node is attached before the method returns, so the caller can style it straight away.
	 */
	void addVertical(Data<X, Y> marker, Runnable relayout) {
		if (verticaux.contains(marker))
			return;
		Line line = new Line();
		marker.setNode(line);
		plotChildren.add(line);
		verticaux.add(marker);
		marker.XValueProperty().addListener(o -> relayout.run());
	}

	void addBande(Data<Y, Y> marker) {
		if (bandes.contains(marker))
			return;
		Rectangle rectangle = new Rectangle();
		rectangle.setFill(couleurBandes);
		marker.setNode(rectangle);
		// Derrière les courbes
		plotChildren.add(0, rectangle);
		bandes.add(marker);
	}

	void removeBande(Data<Y, Y> marker) {
		// The node is read before setNode(null), because the rectangle must still be known in
		// order to take it off the plot.
		plotChildren.remove(marker.getNode());
		marker.setNode(null);
		bandes.remove(marker);
	}

	void setCouleurBandes(Color couleur) {
		// Null brings back the default colour. Bands that already exist are repainted here, and
		// later bands take the colour in addBande.
		couleurBandes = (couleur != null) ? couleur : couleurDefaut;
		for (Data<Y, Y> marker : bandes)
			((Rectangle) marker.getNode()).setFill(couleurBandes);
	}

	void layout() {
		for (Data<X, Y> marker : verticaux) {
			Line line = (Line) marker.getNode();
			double x = xAxis.getDisplayPosition(marker.getXValue());
			line.setStartX(x);
			line.setEndX(x);
			// The line spans the whole plot height, from the top (0) down to the height of the Y
			// axis.
			line.setStartY(0);
			line.setEndY(yAxis.getHeight());
			// Brought to the front on each layout, so series nodes added later never hide it.
			line.toFront();
		}
		for (Data<Y, Y> marker : bandes) {
			Rectangle rectangle = (Rectangle) marker.getNode();
			// Y holds the upper bound and X the lower bound. Screen Y grows downward, so min gives
			// the top edge and abs gives the height, even when the bounds are swapped. For
			// example, 20..60 on an axis of 0..100 that is 200 px tall gives haut=80 and bas=160,
			// so the band starts at Y=80 with a height of 80.
			double haut = yAxis.getDisplayPosition(marker.getYValue());
			double bas = yAxis.getDisplayPosition(marker.getXValue());
			rectangle.setX(0);
			rectangle.setY(Math.min(haut, bas));
			rectangle.setWidth(xAxis.getWidth());
			rectangle.setHeight(Math.abs(bas - haut));
		}
	}
}

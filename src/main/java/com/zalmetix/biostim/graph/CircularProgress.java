/*
 * Draws a three-layer gauge of concentric arcs in an AnchorPane: white for the full range, gray
 * for the intensity, and red for the action scaled by that intensity. Each arc starts at 210
 * degrees and sweeps clockwise over up to 240 degrees. The setters store a value and redraw only
 * the arcs it affects, while the width and height listeners redraw all three so that centre and
 * radius follow the pane.
 */
package com.zalmetix.biostim.graph;

import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;

public class CircularProgress {

	AnchorPane parent;
	Arc complet;
	Arc intensite;
	Arc action;
	double valIntensite = 0.0001;
	double valAction = 0.0;
	
	private final static double start = 210.0;
	/**
	 * The negative length makes each arc run clockwise, so a full gauge goes from 210 to -30
	 * degrees.
	 */
	private final static double amplitude = -240.0;
	
	
	public CircularProgress(AnchorPane parent) {
		this.parent = parent;
		
		complet = new Arc();
		complet.setStroke(Color.WHITE);
		complet.getStyleClass().add("arcStim");
		complet.setStartAngle(start);
		intensite = new Arc();
		intensite.setStroke(Color.GRAY);
		intensite.getStyleClass().add("arcStim");
		intensite.setStartAngle(start);
		action = new Arc();
		action.setStroke(Color.RED);
		action.getStyleClass().add("arcStim");
		action.setStartAngle(start);
		parentChanged();
		// Inserting at indices 0 to 2 puts the arcs behind the pane's other children, with red
		// drawn over gray over white.
		parent.getChildren().add(0, complet);
		parent.getChildren().add(1, intensite);
		parent.getChildren().add(2, action);
		parent.widthProperty().addListener((ov, oldVal, newVal) -> parentChanged());
		parent.heightProperty().addListener((ov, oldVal, newVal) -> parentChanged());
	}
	
	public void setIntensite(double value) {
		// Clamped to [0.01, 1], so 1.5 gives 1 and 0 gives 0.01.
		valIntensite = Math.min(Math.max(value,0.01),1);
		updateArc(intensite, valIntensite);
		// The red length is intensity times action, so 0.5 and 0.6 give 0.3, which is -72 degrees.
		updateArc(action, valIntensite * valAction);
	}
	
	public void setAction(double value) {
		if(valAction != value) {
			valAction = value;
			updateArc(action, valIntensite * valAction);
		}
	}
	
	private void parentChanged() {
		updateArc(complet, 1);
		updateArc(intensite, valIntensite);
		updateArc(action, valIntensite * valAction);
	}
	
	private void updateArc(Arc arc, double value) {
		final double width = parent.getWidth();
		final double height = parent.getHeight();
		arc.setCenterX(width/2);
		arc.setCenterY(height/2);
		// For a 300 by 200 pane the radius is 80 and the stroke width is 16.
		final double radius = Math.min(width, height) * 0.4;
		arc.setRadiusX(radius);
		arc.setRadiusY(radius);
		arc.setStrokeWidth( radius / 5.0);
		double len = amplitude * value;
		arc.setLength(len);
	}
	
}

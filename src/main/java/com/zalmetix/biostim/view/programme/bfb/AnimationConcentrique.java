package com.zalmetix.biostim.view.programme.bfb;

import java.util.ArrayList;

import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;

public class AnimationConcentrique extends BiofeedbackAnimationSpecif {
	
	//paramètres de reglages du disque
	private final static double voie1RelativePosX = 0.5;
	private final static double voie1RelativePosY = 0.45;
	
	private final static double  rapportRayonsMax = 0.9;// rapport rin/rout max
	private final static double contractionMax = 0.9;// correspond à la dilatation de 0 -> 100 % à l'écran
	
	//nb de rayons des arcs de cercle de remplissage
	private final static int nbRayons =  20;

	double rinMax,routMax;
	private Circle cercleContraction;
	private final  ArrayList<Arc> listArc = new ArrayList<>();
	@Override
	public void initGame(){
		try {
			//initialisation des arcs de remplissage
			for (int i=0;i<nbRayons;i++) {				
				Arc arc = new Arc();
				arc.setType(ArcType.OPEN);
				arc.setFill(Color.TRANSPARENT);
				arc.setStroke(Color.BLACK);
				arc.setStrokeWidth(2);
				listArc.add(arc);
				controller.gameAnchor.getChildren().add(arc);
			}
			//initialisation du cercle central
			cercleContraction = new Circle();
			cercleContraction.getStyleClass().setAll("StyleDisqueContraction");
			controller.gameAnchor.getChildren().add(cercleContraction);

			// The parent init runs after the shapes exist, because it may trigger updateSizeGame,
			// which uses cercleContraction.
			super.initGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateSizeGame(){
		super.updateSizeGame();
		//update position
		routMax = Math.min(widthGame/2,anchorHeight*0.45);
		rinMax = routMax*rapportRayonsMax;
		cercleContraction.setCenterX(voie1RelativePosX*widthGame);
		cercleContraction.setCenterY(voie1RelativePosY*anchorHeight);
	}
	@Override
	public void updateSpecifique(){
		super.updateSpecifique();
		try {
			//mise à jour du cercle central
			double pourcent_cercle = 1 - contractionMax*controller.niveauVoie1Aff/100;//pourcent_cercle  entre 0.1 et 1 
			cercleContraction.setRadius(rinMax*pourcent_cercle);
			//changement de classe si au dessus du niveau de profil
			cercleContraction.getStyleClass().clear();
			if (controller.profilLevel>0.01) 
				cercleContraction.getStyleClass().setAll("StyleDisqueContractionContract");
			else
				cercleContraction.getStyleClass().setAll("StyleDisqueContraction");

			updateArc();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateArc() {
		double x0 = voie1RelativePosX*widthGame;
		double y0 = voie1RelativePosY*anchorHeight;

		//rayon courant du cercle central
		double pourcent_cercle = 1 - contractionMax*controller.niveauVoie1Aff/100;//pourcent_cercle  entre 0.1 et 1 
		double ri = rinMax*pourcent_cercle;
		//calcul du centre des cercegments
		double r = (routMax+ri)/2;
		double rc = routMax-r;//rayon où se trouve le centre des segments;
		for (int i=0; i<nbRayons;i++){
			double theta = 2*Math.PI*i/nbRayons;
			Arc arc = listArc.get(i);
			arc.setCenterX(x0 + rc*Math.sin(theta));
			arc.setCenterY(y0 + rc*Math.cos(theta));
			arc.setRadiusX(r);
			arc.setRadiusY(r);
			arc.setStartAngle((double) 360*i/nbRayons );
			//largeur de l'arc
			arc.setLength(180);
		}
	}
}

package com.zalmetix.biostim.view.programme.bfb;

import java.util.ArrayList;

import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;

/**
 * Lotus drawn as 2*nbRayons overlapping translucent chord arcs; petals close in and shrink as the
 * channel 1 level rises.
 */
public class AnimationLotus extends BiofeedbackAnimationSpecif {
	static private final double voie1RelativePosX = 0.5;
	static private final double voie1RelativePosY = 0.7;

	static private final double mintheta = 100; // angle correspondant à 0 (en demi angle du cercle angulaire)
	static private final double maxtheta = 25; // angle correspondant à 100 (en demi angle du cercle angulaire)
	static private final double propMax = 0.6; // proportion de la taille du cercle écrit à atteindre
	static private final int nbRayons = 11;

	private double rayonMax;

	private final ArrayList<Arc> listArc = new ArrayList<Arc>();

	@Override
	public void initGame() {
		try {
			for (int i = 0; i < 2 * nbRayons; i++) {
				Arc arc = new Arc();
				arc.setType(ArcType.CHORD);
				arc.setFill(Color.HOTPINK);
				arc.setStrokeWidth(0);
				arc.setOpacity(0.3);
				arc.setLength(90);
				listArc.add(arc);
				controller.gameAnchor.getChildren().add(arc);
			}
			super.initGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateSizeGame() {
		super.updateSizeGame();
		// Dividing by 1.414 (about sqrt 2) keeps a petal of radius rayonMax inside the smaller of
		// half width and 70% of height.
		rayonMax = (Math.min(widthGame / 2, anchorHeight * 0.7)) / 1.414;
	}

	/**
	 * Méthode qui doit être définie dans les classes héritières pour redéfinir la
	 * mise à jour de l'animation pour chaque type d'animation.
	 */
	@Override
	public void updateSpecifique() {
		super.updateSpecifique();
		updateArc();
	}

	private void updateArc() {
		try {
			double x0 = voie1RelativePosX * widthGame;
			double y0 = voie1RelativePosY * anchorHeight;
			// Radius shrinks linearly with level: 0 gives rayonMax, 100 gives 0.4*rayonMax.
			double rc = (1 - ((propMax * controller.niveauVoie1Aff) / 100)) * rayonMax;
			// Half-spread interpolates from 100 at level 0 to 25 at level 100; at level 50 it is
			// 62.5.
			double theta0 = mintheta + ((maxtheta - mintheta) * controller.niveauVoie1Aff / 100); // 100 en demi angles
																									// parcourus par cotés
			for (int i = 0; i < nbRayons; i++) {
				// nbRayons must be above 1 or this divides by zero; petals span -theta0..+theta0
				// around 135.
				double theta = -theta0 + 2 * theta0 * i / (nbRayons - 1) + 135;

				// Even indices hold the first half of each petal, odd indices the second, so
				// listArc needs 2*nbRayons entries.
				Arc arc = listArc.get(2 * i);
				arc.setCenterX(x0 + rc * Math.sin(theta * 2 * Math.PI / 360));
				arc.setCenterY(y0 + rc * Math.cos(theta * 2 * Math.PI / 360));
				arc.setRadiusX(rc);
				arc.setRadiusY(rc);
				arc.setStartAngle(theta);

				arc = listArc.get(2 * i + 1);
				arc.setCenterX(x0 + rc * Math.sin((theta + 90) * 2 * Math.PI / 360));
				arc.setCenterY(y0 + rc * Math.cos((theta + 90) * 2 * Math.PI / 360));
				arc.setRadiusX(rc);
				arc.setRadiusY(rc);
				arc.setStartAngle(theta + 180);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

/*
 * Animates a building scene in which a flame's size follows the profile level and a figure with a
 * hose rises with the channel 1 level. A second panel shows a water jet whose height follows
 * channel 2. initGame and initVoie2 build the shapes and call their sizing methods, which store
 * the dimensions that updateSpecifique and updateVoie2Std read on every update. A flickering flame
 * width comes from a random walk kept in compt, monte and amplitudeFlamme.
 */
package com.zalmetix.biostim.view.programme;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public class AnimationPompier extends BiofeedbackAnimationSpecif {


	@Override
	void updateVoie2Std()
	{
		double voie2PosX=widthVoie2*0.5 ;
		double hauteurTotaleJetDeau=anchorHeight*0.9-hauteurBoucheIncendie;

		// The spray height grows from a quarter of the panel width at level 0 to half of it at
		// 100; with widthVoie2 200 and level 50 it is 100 × 0.75 = 75.
		double hauteurGerbe =widthVoie2*0.5*(0.5+0.5*controller.niveauVoie2Aff/100);
		double hauteurJet=(hauteurTotaleJetDeau-hauteurGerbe)*controller.niveauVoie2Aff/100;

		// The spray sits directly on top of the jet. At level 100 the jet is the total height
		// minus the spray, so the spray top reaches exactly anchorHeight*0.05.
		gerbeEau.setY(anchorHeight*(0.05+0.9)-hauteurJet-hauteurBoucheIncendie-hauteurGerbe);
		gerbeEau.setX(voie2PosX-hauteurGerbe);
		gerbeEau.setHeight(hauteurGerbe);
		gerbeEau.setWidth(2*hauteurGerbe);

		// This is the same y as the spray's bottom edge, so the line runs from the hydrant top up
		// to the spray.
		jetDeau.setEndY(anchorHeight*0.05+hauteurTotaleJetDeau-hauteurJet);
		jetDeau.setStrokeWidth(0.07*hauteurGerbe);
	}


	private Rectangle flamme;
	private Rectangle pompier;
	private Rectangle immeuble;
	private Rectangle camionPompier;

	private Rectangle gerbeEau;
	private Line tuyauLance; 
	private Line jetDeau;
	private Rectangle boucheIncendie;


	ImagePattern immeubleVide;
	ImagePattern immeubleSecours1;
	ImagePattern immeubleSecours2;


	private double hauteurPompier;
	private double immeublePosX;
	private double largeurImmeuble;

	private double imagesY;
	private double hauteurImages;

	private double hauteurPremierEtage;
	private double hauteurBoucheIncendie;

	/**
	 * State of the flame flicker: compt counts down the updates before monte, the drift direction
	 * (+1 or -1), flips.
	 */
	private int compt=25;
	private int monte=1;
	private double amplitudeFlamme=0;


	@Override
	public void updateSpecifique() {
		super.updateSpecifique();
		try {
			double profil=profToAff(controller.profilLevel);
			compt--;
			if(compt<0) 
			{
				// The next flip comes after a random 0 to 39 updates.
				compt=(int) (40*Math.random());
				monte=-monte;
			}
			// Past ±0.4 the direction is forced back; one step can still overshoot by up to 0.1.
			if(amplitudeFlamme<-0.4)monte=1;
			if(amplitudeFlamme>0.4)monte=-1;
			amplitudeFlamme+=monte*0.1*Math.random();
			double hauteurFlamme=(hauteurImages-hauteurPremierEtage)*profil/100;
			flamme.setHeight(hauteurFlamme);
			flamme.setY(imagesY+hauteurImages-hauteurPremierEtage-hauteurFlamme);
			// With largeurImmeuble 100, amplitude 0 and profile 50, the width is 10 × 1 × 1.5 =
			// 15.
			double largeurFlamme=largeurImmeuble*0.1*(1+amplitudeFlamme)*(100+profil)/100;
			flamme.setWidth(largeurFlamme);
			// Three quarters of the flame lie left of the building's left edge, which sits at
			// immeublePosX.
			flamme.setX(immeublePosX-largeurFlamme*0.75);

			// Level 100 puts the figure near the top of the image area, and level 0 puts it at the
			// first-floor height; the last term shifts it up by 25/79 of its own height.
			double pompierPosY=imagesY+(hauteurImages-hauteurPremierEtage)*(100-controller.niveauVoie1Aff)/100-hauteurPompier*25/79;
			pompier.setY(pompierPosY);
			tuyauLance.setStartY(pompierPosY+hauteurPompier);
			
			if(controller.isInProfile!=0)
				{
					// The two distress images alternate, one half-period each, over a 0.7 s cycle.
					if(controller.dureeSecondes%0.7>0.35)
						{
							this.immeuble.setFill(immeubleSecours1);
						}
					else
						{
							this.immeuble.setFill(immeubleSecours2);
						}
				}
			else
				{
					this.immeuble.setFill(immeubleVide);
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initGame() {

		try {
			controller.animationAnchor.getStyleClass().setAll("ludiquePompier");


			immeuble=new Rectangle();

			camionPompier=new Rectangle();
			camionPompier.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/camion.png")));

			flamme=new Rectangle();
			flamme.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/flamme.png")));
			
			pompier=new Rectangle();
			pompier.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/pompier.png")));

			tuyauLance=new Line();
			tuyauLance.setStroke(Color.rgb(64, 88, 85));

			// Sizing runs before the building patterns exist, so the building has no fill until
			// the first updateSpecifique.
			updateSizeGame();

			
			// Children are drawn in list order, so the truck is at the back and the hose on top.
			controller.gameAnchor.getChildren().addAll(
					camionPompier,
					flamme,
					immeuble,
					pompier,
					tuyauLance
					);
			
			immeubleVide=new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/immeuble.png"));
			immeubleSecours1=new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/immeuble_au_secours.png"));
			immeubleSecours2=new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/immeuble_au_secours2.png"));
			
			

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void updateSizeGame() {

		immeublePosX=widthGame*0.5;

		imagesY=anchorHeight*0.05;
		hauteurImages=anchorHeight*0.9;

		largeurImmeuble=hauteurImages*104/386;
		hauteurPremierEtage=hauteurImages/7;
		
		double largeurCamionPompier=hauteurImages*103/381;
		// The truck's left edge is 1.3 truck widths left of the building, and the figure spans
		// from 0.3 widths inside the truck up to the building edge.
		double camionPompierPosX=immeublePosX-largeurCamionPompier*1.3;
		
		hauteurPompier=largeurCamionPompier*79/139;
		double pompierPosX=immeublePosX-largeurCamionPompier;

		immeuble.setX(immeublePosX);
		immeuble.setY(imagesY);
		immeuble.setWidth(largeurImmeuble);
		immeuble.setHeight(hauteurImages);

		camionPompier.setX(camionPompierPosX);
		camionPompier.setY(imagesY);
		camionPompier.setWidth(largeurCamionPompier);
		camionPompier.setHeight(hauteurImages);

		pompier.setX(pompierPosX);
		pompier.setWidth(largeurCamionPompier);
		pompier.setHeight(hauteurPompier);

		tuyauLance.setStrokeWidth(largeurCamionPompier*0.015);
		tuyauLance.setStartX(pompierPosX+largeurCamionPompier*0.02);
		tuyauLance.setEndX(pompierPosX+largeurCamionPompier*0.02);
		// The hose is vertical. It runs from the figure's bottom edge, set in updateSpecifique,
		// down to a quarter of the figure's height above the bottom of the image area.
		tuyauLance.setEndY(imagesY+hauteurImages-hauteurPompier/4);
	}

	@Override
	void initVoie2() {
		
		gerbeEau=new Rectangle();
		gerbeEau.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/jet_eau.png")));
		
		boucheIncendie=new Rectangle();
		boucheIncendie.setFill(new ImagePattern(new Image("/com/zalmetix/biostim/img/pompier/bouche_incendie.png")));
				
		jetDeau=new Line();
		jetDeau.setStroke(Color.rgb(35, 89, 226));
		
		// This must run before the first updateVoie2Std, which reads hauteurBoucheIncendie.
		updateSizeVoie2();
		
		controller.voie2Anchor.getChildren().addAll(
				
				boucheIncendie,
				jetDeau,
				gerbeEau
				);
	}

	@Override
	protected void updateSizeVoie2() {

		double voie2PosX=widthVoie2*0.5;
		
		// The hydrant height is capped so its width never exceeds the panel: with anchorHeight 600
		// and widthVoie2 50, min(60, 30) gives 30 high and 50 wide.
		hauteurBoucheIncendie=Math.min(anchorHeight*0.1,widthVoie2*240.0/400.0);
		double largeurBouche=hauteurBoucheIncendie*400/240;
		boucheIncendie.setX(voie2PosX-largeurBouche/2);
		boucheIncendie.setY(anchorHeight*(0.05+0.9)-hauteurBoucheIncendie);
		boucheIncendie.setWidth(largeurBouche);
		boucheIncendie.setHeight(hauteurBoucheIncendie);

		jetDeau.setStartX(voie2PosX);
		jetDeau.setEndX(voie2PosX);
		jetDeau.setStartY(anchorHeight*(0.05+0.9)-hauteurBoucheIncendie);
		//la fin et l'épaisseur du jet, ainsi que la gerbe, suivent le niveau de la voie 2 (updateVoie2Std)

	}

}

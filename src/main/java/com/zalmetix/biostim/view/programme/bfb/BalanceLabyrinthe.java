package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;

public class BalanceLabyrinthe extends BalanceDesign {

	Random random = new Random();
	
	// Marqueur d'un mur présent
    static final  Rectangle trueRect = new Rectangle();

    // Structure du labyrinthe
    private final int nbCases;
    /**
     * The array is indexed [column][row line]: nbCases columns by nbCases+1 horizontal lines.
     * verticalWalls is the transpose, with nbCases+1 vertical lines by nbCases rows.
     */
    private Rectangle [][]horizontalWalls;
    private Rectangle [][]verticalWalls;
    private boolean [][]visited;
    
    static final double percSizeWall = 0.1;
    static final double percSizeCible = 0.25;
    
    // Interface
    double taille;
    double cellSize, wallSize, x0, y0;
    
	// Position de la case à atteindre
	int arriveeX, arriveeY;
	
	// Position de l'objet à déplacer
	Rectangle cible;
	double cx, cy;
    
    /**
     * Enumeration des différentes directions
     */
	private enum Direction {
		NORTH(0, -1), SOUTH(0, 1), EAST(1, 0), WEST(-1, 0);

		// Construction du type de direction
		private final int dx, dy;

		private Direction(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
		}
	}
	
	BalanceLabyrinthe(BiofeedbackAnimation animation) {
		controller=animation.controller;

		// Nombre de cases en largeur/hauteur
        nbCases=Main.progEnCours.currentPageProgram.taille;

        // On créé le labyrinthe
        createMaze();
    }
	
	/**
     * Construction du labyrinthe
     */
    private void createMaze() {
        // Au départ, tous les murs sont présents
        horizontalWalls=new Rectangle[nbCases][nbCases + 1];
        verticalWalls=new Rectangle[nbCases + 1][nbCases];
        visited=new boolean[nbCases][nbCases];

        for (int i=0; i < nbCases; i++) {
            for (int j=0; j <= nbCases; j++) {
                horizontalWalls[i][j]=trueRect;
            }
        }
        for (int i=0; i <= nbCases; i++) {
            for (int j=0; j < nbCases; j++) {
                verticalWalls[i][j]=trueRect;
            }
        }

        // Case d'arrivée dans un coin aléatoire
        arriveeX=random.nextInt(2) * (nbCases - 1);
        arriveeY=random.nextInt(2) * (nbCases - 1);

        // Position de départ dans le coin opposé
        cx=nbCases - 0.5 - arriveeX;
        cy=nbCases - 0.5 - arriveeY;

        iterateMaze(arriveeX, arriveeY);

        // reset the visited array for later use
        visited=new boolean[nbCases][nbCases];
    }

    /**
     * Calcul récursif des directions du labyrinthe
     * @param x case en x en cours
     * @param y case en y en cours
     */
    private void iterateMaze(int x, int y) {
        visited[x][y]=true;

        // Faire la liste des mouvements possible (dans un ordre aléatoire)
        final List<Direction> directions=new ArrayList<>();
        Collections.addAll(directions, Direction.values());
        Collections.shuffle(directions);

        // Parcours des directions possible
        for (final Direction direction: directions) {
            final int newX=x + direction.dx, newY=y + direction.dy;

            if (newX >= 0 && newX < nbCases && newY >= 0 && newY < nbCases && !visited[newX][newY]) {
                if (direction == Direction.NORTH)
                    horizontalWalls[x][y]=null;
                else if (direction == Direction.SOUTH)
                    horizontalWalls[x][y + 1]=null;
                else if (direction == Direction.EAST)
                    verticalWalls[x + 1][y]=null;
                else if (direction == Direction.WEST)
                    verticalWalls[x][y]=null;

                iterateMaze(newX, newY);
            }
        }
    }

    
	@Override
	void init() {
    	updateSizeBalance();
    	updateBalance();
    }

	@Override
	void fin() {
		// The last two children are the arrival marker and the moving object; everything before
		// them is a wall.
		int nb=controller.balanceAnchor.getChildren().size()-2;
		
		for (int i=0; i < nb; i++) {
            ((Rectangle) controller.balanceAnchor.getChildren().get(i)).setFill(Color.RED);
		}
	}
	
	/**
	 * Changement de la taille de la fenêtre
	 */
	@Override
	synchronized void updateSizeBalance() {
		super.updateSizeBalance();
		
		// Taille du labyrinthe en pixel
		taille = Math.min(width, height)*0.85;
		cellSize  = taille/nbCases;
		wallSize = cellSize*percSizeWall;
		
		// Position du coin en haut à gauche
		x0 = width/2f - cellSize*nbCases/2f;
		y0 = height/2f - cellSize*nbCases/2f;
		
		// All nodes are rebuilt on each resize; walls are recreated at the new scale, so the
		// anchor must hold only what this method adds.
		controller.balanceAnchor.getChildren().clear();
		
		// construct horizontal walls
        for (int i=0; i < nbCases; i++) {
            for (int j=0; j <= nbCases; j++) {
                if (horizontalWalls[i][j] != null) {
					horizontalWalls[i][j]=new Rectangle(x0 + i*cellSize, y0 + j*cellSize, cellSize +wallSize, wallSize);
					horizontalWalls[i][j].setFill(Color.BLACK);
					horizontalWalls[i][j].setArcWidth(wallSize);
					horizontalWalls[i][j].setArcHeight(wallSize);
                    
                    controller.balanceAnchor.getChildren().add(horizontalWalls[i][j]);
                }
            }
        }

        // construct vertical walls
        for (int i=0; i <= nbCases; i++) {
            for (int j=0; j < nbCases; j++) {
                if (verticalWalls[i][j] != null) {
					verticalWalls[i][j]=new Rectangle(x0 + i*cellSize,  y0 + j*cellSize, wallSize, cellSize+wallSize);
                    verticalWalls[i][j].setFill(Color.BLACK);
                    verticalWalls[i][j].setArcWidth(wallSize);
                    verticalWalls[i][j].setArcHeight(wallSize);

                    controller.balanceAnchor.getChildren().add(verticalWalls[i][j]);
                }
            }
        }

        Rectangle arrivee = new Rectangle(x0+arriveeX*cellSize+2*wallSize, y0+arriveeY*cellSize+2*wallSize, cellSize-3*wallSize, cellSize-3*wallSize);
        arrivee.setFill(new ImagePattern(Computer.getImage("maze/arrivee.png", "no-image.png", false)));
        controller.balanceAnchor.getChildren().add(arrivee);
        
		ImagePattern ip = new ImagePattern(Computer.getImage("maze/abeille.gif", "no-image.png", false));
		cible = FxUtils.creationObjet(controller.balanceAnchor, ip, cellSize*percSizeCible*2);
		// Resetting this value makes the next update skip movement, so time spent during the
		// rebuild does not cause a jump.
		lastUpdate=0;

      	updateBalance();
    }

	long lastUpdate=0;

	/**
	 * Mise a jour du curseur
	 */
	@Override
	public synchronized void updateBalance() {
		int casex=Math.max(Math.min((int)cx, nbCases-1), 0);
		int casey=Math.max(Math.min((int)cy, nbCases-1), 0);
		
		if (casex==arriveeX && casey==arriveeY) {
	        // Reaching the arrival cell awards one point per cell, then a new maze is carved,
	        // along with a new start and arrival.
	        updateScore(nbCases*nbCases);
	        createMaze();

	        // Relance la création
	        updateSizeBalance();
		} else {
			if (!visited[casex][casey]) {
	            visited[casex][casey]=true;
	            updateScore(1);
			}
	        
			long now=System.currentTimeMillis();

			if (lastUpdate!=0) {
				double vx = (Biostim.getVoie(Biostim.voie_BalanceDG)-50)/50.0;
	            double vy = (Biostim.getVoie(Biostim.voie_BalanceAA)-50)/50.0;
				
				// Delta de temps depuis le dernier update
				double delta = (now - lastUpdate)*Main.progEnCours.currentPageProgram.vitesse/1000d;
				
				// Each step is capped at half the object size (0.125 cell), so a single step
				// cannot jump over a wall thinner than the object.
				if(Math.abs(vx)*delta>percSizeCible/2) {
					// Si le déplacement dépasse la moitié de la taille de l'objet, on le limite
					// pour ne pas traverser les murs
					vx = Math.signum(vx) * percSizeCible/2/delta;
				}
				
				if(Math.abs(vy)*delta>percSizeCible/2) {
					// Si le déplacement dépasse la moitié de la taille de l'objet, on le limite
					// pour ne pas traverser les murs
					vy = Math.signum(vy) * percSizeCible/2/delta;
				}

                // X and Y are moved and checked separately, so hitting a wall on one axis still
                // lets the object slide along the other.
                final Pos initPos=new Pos(cx, cy), pos=new Pos(cx + vx * delta, cy);

                updateX(pos, initPos, casex);
                updateY(pos, initPos, casey);

                // Puis déplacement en y
                initPos.backTo(pos);
                // Subtracting is needed because a positive channel value means up, and cell rows
                // grow downward.
                pos.y-=vy * delta;
                
                updateX(pos, initPos, casex);
                updateY(pos, initPos, casey);
                
                if(Math.abs(pos.x-cx)>percSizeCible || Math.abs(pos.y-cy)>percSizeCible) {
                    Utils.debugLine("x : %.2f -> %.2f ; y : %.2f -> %.2f", cx, pos.x, cy, pos.y);
                }                
                
                cx=pos.x;
                cy=pos.y;
			}
			
			lastUpdate=now;

            cible.setLayoutX(x0 + cx * cellSize - cellSize * percSizeCible);
            cible.setLayoutY(y0 + cy * cellSize - cellSize * percSizeCible);
		}
	}

    private void updateX(Pos pos, Pos initPos, int casex) {
        // The box tested is the object's bounds at the candidate position, built the same way as
        // the layout in updateBalance.
        final Rectangle tmp=new Rectangle(x0 + pos.x * cellSize - cellSize * percSizeCible, y0 + pos.y * cellSize - cellSize * percSizeCible,
                cible.getWidth(), cible.getHeight());

        // Only the two vertical lines bounding the current column are tested; this is valid
        // because each step stays below one cell.
        if (intersectVertical(tmp, casex)) {
            // Retour en arrière
            pos.backTo(initPos);
        } else if (intersectVertical(tmp, casex + 1)) {
            // Retour en arrière
            pos.backTo(initPos);
        }
    }

    private void updateY(Pos pos, Pos initPos, int casey) {
        final Rectangle tmp=new Rectangle(x0 + pos.x * cellSize - cellSize * percSizeCible, y0 + pos.y * cellSize - cellSize * percSizeCible,
                cible.getWidth(), cible.getHeight());

        if (intersectHorizontal(tmp, casey)) {
            // Retour en arrière
            pos.backTo(initPos);
        } else if (intersectHorizontal(tmp, casey + 1)) {
            // Retour en arrière
            pos.backTo(initPos);
        }
    }

    /**
     * Walls are tested in anchor coordinates. x ranges from 0 to nbCases; callers pass casex+1,
     * which stays within bounds because casex is clamped to at most nbCases-1.
     */
    private boolean intersectVertical(Rectangle rect, int x) {
        for (int y=0; y < nbCases; y++) {
            if (verticalWalls[x][y] != null && verticalWalls[x][y].intersects(rect.getBoundsInLocal())) {
                return true;
            }
        }
        return false;
    }

    private boolean intersectHorizontal(Rectangle rect, int y) {
        for (int x=0; x < nbCases; x++) {
            if (horizontalWalls[x][y] != null && horizontalWalls[x][y].intersects(rect.getBoundsInLocal())) {
                return true;
            }
        }
        return false;
    }

    private static class Pos {
        double x, y;

        public Pos(double x, double y) {
            this.x=x;
            this.y=y;
        }

        public void backTo(Pos pos) {
            x=pos.x;
            y=pos.y;
        }
    }


}

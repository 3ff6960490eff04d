package com.zalmetix.biostim.graph;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Skin;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimation;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimationSkin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public abstract class FxUtils {
	
	public static void setCssPopup(Parent parent) {
		parent.getStylesheets().clear();
		URL skin = Skin.getCssPopup();
		if (skin != null) {
			parent.getStylesheets().add(skin.toExternalForm());
		}
		// Font size grows 0.15 of the default per tailleChar step from a 0.55 base.
		parent.setStyle(String.format("-fx-font-size: %d", (int) (Font.getDefault().getSize() * (0.55 + Main.getConfig().tailleChar * 0.15))));
	}

	/**
	 * On ajuste la largeur minimale du label en fonction du texte le plus long
	 * et on prend le facteur qui va bien (en général 1.2 suffit)
	 * @param labelTemps
	 * @param biggest
	 * @param scale
	 */
	public static void adjustLabelWidth(Label labelTemps, String biggest, double scale) {
		labelTemps.applyCss();
		Text text = new Text(biggest);
		text.setFont(labelTemps.getFont());
		double tempsWidth = text.getLayoutBounds().getWidth() * scale;
		labelTemps.setMinWidth(tempsWidth);
	}
	
	/**
	 * mêmes remarques que ci-dessus avec un facteur 1.2, mais ici la taille du background
	 * est également ajustée à la largeur du texte et à la hauteur du label
	 * @param labelTemps
	 * @param biggest
	 */
	public static void adjustLabelAndBackgroundWidth(Label labelTemps, String biggest) {
		labelTemps.applyCss();
		Text text = new Text(biggest);
		text.setFont(labelTemps.getFont());
		double tempsWidth = text.getLayoutBounds().getWidth() * 1.2; 
		labelTemps.setMinWidth(tempsWidth + 40);
		// The background height depends on the label's laid-out height, which is only known after
		// the next pulse, hence runLater.
		Platform.runLater(() -> {
			String style = String.format("-fx-background-size: %.0fpx %.0fpx;", tempsWidth, labelTemps.getHeight());
			labelTemps.setStyle(style);
		});
	}
	
	public static void adjustLabelTimeAndBackgroundWidth(Label labelTemps) {
		// le pattern pour déterminer les dimensions va se réaliser au temps max
		adjustLabelAndBackgroundWidth(labelTemps, "00:00");
	}
	
	/**
	 * ajuste la taille d'un HBox permettant de modifier une valeur sous forme de + et moins
	 * @param hBox
	 * @param biggest : texte de référence pour les dimensions (texte du label si null)
	 * @param space : facteur appliqué à la largeur du texte
	 * @param option : région optionnelle à dimensionner également
	 */
	public static void adjustHboxReglageStyle(HBox hBox, String biggest, double space, Region option) {
		final Label label = (Label) hBox.getChildren().stream()
				.filter(n1 -> n1 instanceof Label)
				.findFirst().orElse(null);
		hBox.getStyleClass().add("hboxPlusMoins");
		hBox.setPrefWidth(-1);
		hBox.setMaxWidth(Double.NEGATIVE_INFINITY);
		if (label != null) {
			label.applyCss();
			Text text = new Text(biggest == null ? label.getText() : biggest);

			text.setFont(label.getFont());
			final double size = text.getLayoutBounds().getHeight();
			for (Node n : hBox.getChildren()) {
				if (n instanceof Button) {
					adjustRegion((Button) n, size);
				}
			}
			if (option != null) {
				adjustRegion(option, size + 10);
			}
			label.setAlignment(Pos.CENTER);
			double tempsWidth = text.getLayoutBounds().getWidth() * space;

			label.setMinWidth(tempsWidth);
		}
	}
	public static void adjustHboxReglageStyle(HBox hBox) {
		adjustHboxReglageStyle(hBox, "00:00", 1.2, null);
	}	
	public static void adjustHboxReglageStyle(HBox hBox, Region option) {
		adjustHboxReglageStyle(hBox, "00:00", 1.2, option);
	}	
	private static void adjustRegion(Region region, double size) {
		region.setMinHeight(size);
		region.setPrefHeight(size);
		if (region instanceof Button) {
			Button b = (Button) region;
			
			b.setMinWidth(size);
			b.setPrefWidth(size);
			b.setStyle(String.format("-fx-background-size: %.0fpx;", size));
		}
	}
	
	
	/**
	 * crée un rectangle rempli par l'image, dont le plus grand côté vaut size
	 * @param container
	 * @param obj
	 * @param size
	 * @return le rectangle ajouté au container
	 */
	public static Rectangle creationObjet(Pane container, ImagePattern obj, double size) {
		// on prend le nombre de pixel le plus grand
		double sizex = obj.getImage().getWidth();
		double sizey = obj.getImage().getHeight();
		// Scales so the larger image side equals size, keeping the aspect ratio.
		double prop = size / Math.max(sizex, sizey);
		Rectangle rect = new Rectangle(0, 0, sizex * prop, sizey * prop);
		rect.setFill(obj);
		container.getChildren().add(rect);
		return rect;
	}

	public static void resizeObj(Rectangle r, double size, double posx) {
		double sizex = r.getWidth();
		double sizey = r.getHeight();
		double prop = size / Math.max(sizex, sizey);
		sizex *= prop;
		sizey *= prop;
		r.setHeight(sizey);
		r.setWidth(sizex);
		// The rectangle is centred horizontally on posx.
		r.setX(posx - sizex / 2.0);
	}

	public static double getCursorWidth(Shape curseur, int voie, BiofeedbackAnimationSkin animation) {
		if (curseur instanceof Rectangle) {
			return ((Rectangle) curseur).getWidth();
		}
		// Non-rectangle cursors use 1.2 times the object size, and 1.5 times more on channel 1.
		double size = animation.getSizeObj() * 1.2;
		if (voie == 1) {
			size *= 1.5;
		}
		return size;				
	}

	public static double getCursorHeight(Shape curseur, int voie, BiofeedbackAnimationSkin animation) {
		if (curseur instanceof Rectangle) {
			return ((Rectangle) curseur).getHeight();
		}
		double size = animation.getSizeObj() * 1.2;
		if (voie == 1) {
			size *= 1.5;
		}
		return size;				
	}


	public static WebEngine createWebEngine(WebView webView, String html) {
		// permet de faire un zoom pour la taille de texte
		
		webView.setFontScale(0.6 + 0.2 * Main.getConfig().tailleChar);
		WebEngine webEngine = webView.getEngine();
		URL css = Main.class.getResource(Skin.getWebCss());
		if (css != null) {
			webEngine.setUserStyleSheetLocation(css.toExternalForm());
		}
		webEngine.loadContent(html);
		return webEngine;
	}

	/**
	 * 
	 * @param text
	 * @param len : nombre de caractères de la chaine entourée d'espaces
	 * @return une chaine de longueur len avec le texte centré entre des espaces
	 */
	public static String center(String text, int len) {
	    // A text longer than len is truncated. Example: center("ab", 7) gives before 2, rest 5, so
	    // two spaces then "ab" padded to five.
	    if (len <= text.length()) {
	    	return text.substring(0, len);
	    }
	    int before = (len - text.length()) / 2;
	    // A zero width in a format spec is invalid, so a padding of 0 on the left uses
	    // left-justify only.
	    if (before == 0) {
	    	return String.format("%-" + len + "s", text);
	    }
	    int rest = len - before;
	    return String.format("%" + before + "s%-" + rest + "s", "", text);
	}

	public static void setVisibility(Node node, boolean isVisible) {
		node.setVisible(isVisible);
		node.setManaged(isVisible);
	}

	public static void setAnchorMargin(Node temp) {
		AnchorPane.setTopAnchor(temp, 0.0);
		AnchorPane.setRightAnchor(temp, 0.0);
		AnchorPane.setBottomAnchor(temp, 0.0);
		AnchorPane.setLeftAnchor(temp, 0.0);
	}

	public static void setAnchorMargin(Node temp, double top, double right, double bottom, double left) {
		AnchorPane.setTopAnchor(temp, top);
		AnchorPane.setRightAnchor(temp, right);
		AnchorPane.setBottomAnchor(temp, bottom);
		AnchorPane.setLeftAnchor(temp, left);
	}

	public static void setBackGround(Region region, String url, double width, boolean contain) {
		File file = new File(Computer.absolutePath + Computer.pngProfilDir + url);
		Image imLogo = new Image(file.toURI().toASCIIString());
		BackgroundImage bgLogo = new BackgroundImage(imLogo, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
				BackgroundPosition.CENTER, new BackgroundSize(width, -1, false, false, contain, false));
		region.setBackground(new Background(bgLogo));
	}

	private static String cacheImageName = null;
	private static Image cacheImage = null;
	private static Image getImage(String url) {
		// Only the last image name is cached; alternating names reload each time. A missing image
		// falls back to logo.png.
		if (!url.equals(cacheImageName)) {
			cacheImageName = url;
			try {
				cacheImage = new Image("/res/img/" + url);
			} catch (Exception ignored) {
				Utils.debugInfo("setBackGroundInJar : impossible de trouver l'img " + url);
				cacheImage = new Image("/res/img/logo.png");
			}
		}
		return cacheImage;
	}
	
	// Image rangée dans le jar, chemin depuis sa racine (ex. /res/img/logo.png)
	public static Image getResourceImage(String path) {
		return new Image(Main.class.getResource(path).toExternalForm());
	}

	public static void setBackGroundInJar(Region region, String url, double width, boolean contain) {
		Image imLogo = getImage(url);
		BackgroundImage bgLogo = new BackgroundImage(imLogo, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
				BackgroundPosition.CENTER, new BackgroundSize(width, -1, false, false, contain, false));
		region.setBackground(new Background(bgLogo));
	}

	public static void setBackGroundIntoInJar(Region region, String url) {
		Image imLogo = getImage(url);
		BackgroundImage bgLogo = new BackgroundImage(imLogo, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT,
				BackgroundPosition.CENTER, new BackgroundSize(100, 100, true, true, true, false));
		region.setBackground(new Background(bgLogo));		
	}
	
	/**
	 * création d'un quadrillage, mis en cache
	 * @param doubleVoie
	 * @param type : 0 à 2 (2 = fond noir)
	 * @param hauteur
	 * @param pixCursor
	 * @param largeurExacte
	 * @return l'image affichable
	 */
	public static Background getBackGroundQuadrille(boolean doubleVoie, int type, int hauteur, final double pixCursor, double largeurExacte) {
		// zone pas encore mise en page (taille nulle) : pas de fond, il est refait au redimensionnement
		if (hauteur < 1 || largeurExacte < 1) return null;
		BackgroundCache temp = new BackgroundCache(doubleVoie, type, hauteur, pixCursor, largeurExacte);
		// Cache lookup uses the private equals, not Object.equals, so the list is searched
		// linearly; at most six entries are kept, oldest dropped first.
		for (BackgroundCache bgc : BackgroundCache.liste) if (temp.equals(bgc)) {
			return bgc.background;
		}
		temp.createBackground();
		// on limite la taille de la liste en retirant le plus ancien
		if (BackgroundCache.liste.size() > 5) BackgroundCache.liste.remove(0);
		BackgroundCache.liste.add(temp);
		return temp.background;
	}
	
	public final static ArrayList<Color> colors = new ArrayList<>(Arrays.asList(null, 
			Color.web("#F3CD59"), Color.web("#76F359"), Color.web("#59A5F3"), Color.ORCHID, null));
	
	private static class BackgroundCache  {
		
		private static final ArrayList<BackgroundCache> liste = new ArrayList<BackgroundCache>();
		
		boolean doubleVoie;
		int type;
		int hauteur;
		double pixCursor;
		double largeurExacte;
		boolean traitParSeconde;
		Background background;

		/**
		 * utilitaire pour déterminer si l'image a déjà été produite ou pas
		 * @param doubleVoie
		 * @param type
		 * @param hauteur
		 * @param pixCursor
		 * @param largeurExacte
		 */
		public BackgroundCache(boolean doubleVoie, int type, int hauteur, double pixCursor, double largeurExacte) {
			this.doubleVoie = doubleVoie;
			this.type = type;
			this.hauteur = hauteur;
			this.pixCursor = pixCursor;
			this.largeurExacte = largeurExacte;
			this.traitParSeconde = Main.getConfig().traitParSeconde;
		}

		private boolean equals(BackgroundCache bgc) {
			return this.doubleVoie == bgc.doubleVoie &&
			this.type == bgc.type &&
			this.hauteur == bgc.hauteur &&
			this.pixCursor == bgc.pixCursor &&
			this.largeurExacte == bgc.largeurExacte &&
			this.traitParSeconde == bgc.traitParSeconde;
		}

		/**
		 * création proprement dite du quadrille
		 * on fixe le pattern en largeur parce que les largeurs sont variables
		 */
		void createBackground() {
			final int largeur = (int) largeurExacte;
			// The vertical line sits at the cursor position modulo the pattern width, clamped to
			// 1..largeur-2 so the pixels at decal-1 and decal+1 stay inside the image. Example:
			// pixCursor 250, largeurExacte 100 gives decal 50.
			int decal = (int) (pixCursor % largeurExacte);
			if (decal == 0) decal = 1;
			if (decal > largeur - 2) decal = largeur - 2;
			final WritableImage img = new WritableImage(largeur, hauteur);
			final PixelWriter pixelWriter = img.getPixelWriter();
			final int min = (int) (hauteur * 0.04);
			final int max = (int) (hauteur * 0.96);

			final Color fond = type == 2 ? Color.BLACK : Color.WHITE;
			final Color trait = type == 2 ? Color.GRAY : Color.LIGHTGRAY;
			for (int y = 0; y < hauteur; y++) {
				for (int x = 0; x < largeur; x++) {
					pixelWriter.setColor(x, y, fond);
				}
				// la ligne verticale
				Color c = (y < min || y > max) ? fond : trait;
				pixelWriter.setColor(decal, y, c);
				// on élargit la ligne d'un pixel à gauche, et à droite si trait par seconde
				pixelWriter.setColor(decal - 1, y, c);
				if (traitParSeconde) pixelWriter.setColor(decal + 1, y, c);
				if (traitParSeconde) for (int i=1; i<=4; i++) {
					// With traitParSeconde, four extra lines split the pattern into fifths
					// starting from decal, wrapping modulo the width. Example: decal 50, width 100
					// gives 70, 90, 10, 30.
					int pos = (int) ((decal + i * largeurExacte / 5.0) % largeur);
					pixelWriter.setColor(pos, y, c);
				}
			}
			if (doubleVoie) {
				// les 12 lignes hachurées (6 par voie)
				int epaisseur = Math.max(2, (int) (hauteur/400.0));
				for (int i=0; i<= 5; i++) {
					Color c = trait;
					if (type == 1) if (colors.get(i) != null) c = colors.get(i);
					// Six lines per channel over 11 gaps: line i of the first channel and line i+6
					// of the second share one colour from colors, so the two channels read alike.
					int y1 = min + ((max - min) * i) / 11;
					int y2 = min + ((max - min) * (i+6)) / 11;
					for (int x = 0; x < largeur; x++) {
						for (int dy=0; dy <= epaisseur; dy++) {
							// The band is centred on y1/y2 by subtracting half the thickness; with
							// small hauteur the band near min or max can fall outside the image.
							pixelWriter.setColor(x, y1 + dy - (epaisseur / 2), c);
							pixelWriter.setColor(x, y2 + dy - (epaisseur / 2), c);							
						}
					}
				}
			} else {
				// les 11 lignes hachurées
				int epaisseur = Math.max(3, (int) (hauteur/200.0));
				for (int i=0; i<= 10; i++) {
					int y = min + ((max - min) * i) / 10; 
					for (int x = 0; x < largeur; x++) {
						pixelWriter.setColor(x, y, trait);
						pixelWriter.setColor(x, y + 1, trait);
						// Only the edge lines and, for type 1, every even line get the thick
						// coloured band; colors.get(i/2) maps lines 0,2,...,10 to entries 0..5,
						// and null entries fall back to the grey trait.
						if (i == 0 || i == 10 || (type == 1 && (i%2 == 0))) {
							Color c =  colors.get(i/2);
							if (c == null) c = trait;
							for (int dy=0; dy <= epaisseur; dy++) {
								pixelWriter.setColor(x, y + dy - (epaisseur / 2), c);							
							}
						}
					}
				}
			}
			// The image repeats horizontally at exactly largeurExacte wide so the fractional width
			// keeps the grid aligned with pixCursor over time.
			BackgroundSize bgSize = new BackgroundSize(largeurExacte, hauteur, false, false, false, false);
			background = new Background(new BackgroundImage(img,
					BackgroundRepeat.REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.DEFAULT, bgSize));
		}		
	}

	public static void addLabelTemps(Pane animRoot, double dureeAffichage, final double pixOf0, 
			final double nbPixPerSecond, final double hauteur) {
		ArrayList<Label> labels = new ArrayList<>();
		for (int dateEtiquette = 0; dateEtiquette <= dureeAffichage; dateEtiquette += 5) {
			Label label = new Label(Utils.stringOfTime(dateEtiquette));
			label.setLayoutY(-100);
			label.setUserData(Integer.valueOf(dateEtiquette));
			label.getStyleClass().add("timing");
			animRoot.getChildren().add(label);				
			labels.add(label);
		}
		// on considère que quand le dernier label est positionné, les autres le sont aussi
		labels.get(labels.size() - 1).heightProperty().addListener(e -> {
			for (Label label : labels) {
				BiofeedbackAnimation.postPositionneEvent(label, 
						pixOf0 + ((int) label.getUserData()) * nbPixPerSecond, hauteur);
			}
		});
	}
	
	/**
	 * lance un compte à rebours de 3 à 1 puis marque l'exercice comme démarré
	 */
	public static void lanceDecompte(final Controller rc, final AnchorPane gameAnchor) {
		Text decompte = new Text();
		FxUtils.setAnchorMargin(decompte);
		decompte.getStyleClass().add("decompte");
		StackPane sp = new StackPane(decompte);
		FxUtils.setAnchorMargin(sp);
		
		gameAnchor.getChildren().add(sp);
		int reste = 3;
		updateDecompte(rc, gameAnchor, sp, decompte, reste);
	}
	private static void updateDecompte(final Controller rc, final AnchorPane gameAnchor, 
			final StackPane sp, final Text decompte, final int reste) {
		if (reste == 0) {
			gameAnchor.getChildren().remove(sp);
			rc.started = true;
		} else {
			decompte.setText(reste + "");
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					// The Timer thread only schedules; the countdown update and the final removal
					// run on the FX thread. Each step creates a new Timer.
					Platform.runLater(() -> updateDecompte(rc, gameAnchor, sp, decompte, reste - 1));
				}
			}, 1000);
		}
		
	}

}

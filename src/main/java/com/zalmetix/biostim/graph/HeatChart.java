/*
 * Paints a scrolling heat map one column per addLine call, starting at pos. Each image row
 * averages a slice of the values array, is divided by the largest average seen so far, and is
 * coloured from blue through green to red. A red marker is drawn three columns ahead of the write
 * position, and pos wraps to 0 at the right edge. resetCalibre restarts the normalisation.
 */
package com.zalmetix.biostim.graph;

import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * typiquement, le heatchart est en largeur le temps et en hauteur l'amplitude 
 */
public class HeatChart {

	WritableImage image;
	PixelWriter pixelWriter;
	int pos = 0;
	double calibre = 0;
		
	public HeatChart(ImageView imageView, int width, int height) {
		image = new WritableImage(width, height);
		imageView.setImage(image);
		pixelWriter = image.getPixelWriter();
		for (int x=0; x<width; x++) {
			for (int y=0; y<height; y++) {
				
				pixelWriter.setColor(x, y, Color.WHITE);
			}
		}
	}
	
	public void resetCalibre() {
		calibre = 0;
	}
	
	public void addLine(double[] values, int minv, int maxv) {
		int width = (int) image.getWidth();
		int height = (int) image.getHeight();
		int yv = minv;
		for (int y=0; y<height; y++) {
			// This is the last bin of row y. With minv 0, maxv 100 and height 50, row 10 ends at
			// bin 20. Since yv carries over between rows, bins are never summed twice, and values
			// must hold indices up to maxv - 1.
			int maxyv = minv + (y * (maxv - minv)) / height;
			int nb = 1;
			double sum = values[maxyv];
			while (yv < maxyv) {
				sum += values[yv++];
				nb++;
			}
			double val = sum / nb;
			// calibre only grows until resetCalibre is called, which keeps every value at or below
			// 1.
			if (val > calibre) calibre = val;
			val = calibre > 0 ? val / calibre : 0;
			// Row 0 is painted at the bottom of the image.
			int yscreen = height - 1 - y;
			pixelWriter.setColor(pos, yscreen, getColorFromIntensity(val));
			pixelWriter.setColor((pos + 3) % width, yscreen, Color.RED);			
			
		}
		pos = (pos + 1) % width;
	}
	
	public static Color getColorFromIntensity(double intensity) {
        // Limiter l'intensité entre 0 et 1
        intensity = Math.max(0, Math.min(1, intensity));

        double red, green, blue;

        // For example, 0.25 gives green and blue at 0.5 each, and 0.75 gives red and green at 0.5
        // each.
        if (intensity < 0.5) {
            // Du bleu au vert
            red = 0;
            green = 2 * intensity;
            blue = 1 - 2 * intensity;
        } else {
            // Du vert au rouge
            red = 2 * (intensity - 0.5);
            green = 1 - 2 * (intensity - 0.5);
            blue = 0;
        }

        return new Color(red, green, blue, 1);
	}
	
}

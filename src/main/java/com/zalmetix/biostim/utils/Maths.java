package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

public abstract class Maths {

	// Filtrage des NIRS, voie = -1 si on n'y connait rien
	public static double filtreLight(int voie, double filtre, double inst) {
		try {
			if (filtre > 0 && Main.getConfig().lissage > 0) {
				// Relative change, with +1 in the divisor so that a value near zero cannot divide
				// by zero.
				double delta = Math.abs(filtre - inst) / (filtre + 1);
				boolean instNonNull = inst != 0;
				if (Main.progEnCours != null && voie != -1) {
					// Meilleur filtrage si on n'est pas le premier signal
					double max = Main.progEnCours.getAffMax(voie);
					// Samples under 5% of the channel's displayed max count as empty, so they are
					// not smoothed harder.
					instNonNull = (inst > max * 0.05);
					if (max > filtre) {
						delta = Math.abs(filtre - inst) / (max + 1);
					}
				}
				// The configured smoothing is divided by 5 here, so this variant smooths less than
				// filtre().
				double lissage = Main.getConfig().lissage / 5.0;
				if (instNonNull && delta < 0.15) {
					// A small relative change (delta below 0.15) gets up to 8 times more
					// smoothing. At delta 0 the weight is lissage*8, falling linearly to lissage
					// at 0.15.
					lissage = interpolation(0, 0.15, lissage * 8, lissage, delta);
				}
				// Weighted mean: the previous value counts lissage times, the new sample once. For
				// example, filtre 100, inst 110, lissage 1 gives 105.
				return (filtre * lissage + inst) / (1 + lissage);
			}
		} catch (Exception ignored) {
		}
		// With no previous value, smoothing off, or any exception, the raw sample passes through
		// unchanged.
		return inst;
	}

	// Filtrage des NIRS, voie = -1 si on n'y connait rien
	public static double filtre(int voie, double filtre, double inst) {

		try {
			if (filtre > 0 && Main.getConfig().lissage > 0) {
				double delta = Math.abs(filtre - inst) / (filtre + 1);
				if (Main.progEnCours != null && voie != -1) {
					// Meilleur filtrage si on n'est pas le premier signal
					double max = Main.progEnCours.getAffMax(voie);
					if (max > filtre) {
						delta = Math.abs(filtre - inst) / (max + 1);
					}
				}
				double lissage = Main.getConfig().lissage;
				if (delta < 0.15) {
					lissage = interpolation(0, 0.15, lissage * 8, lissage, delta);
				}
				return (filtre * lissage + inst) / (1 + lissage);
			}
		} catch (Exception ignored) {
		}
		return inst;

	}

	public static double interpolation(double x1, double x2, double y1, double y2, double x) {
		// Straight line through (x1,y1) and (x2,y2). x outside [x1,x2] extrapolates, and x1 == x2
		// divides by zero.
		return y1 + (y2 - y1) * (x - x1) / (x2 - x1);
	}

	// Permet d'afficher 1234 quand la valeur hexa est 0x1234
	public static int readableDecOfHex(int hexValue) {
		int i = hexValue;
		try {
			// For example, 0x1234 (4660) reads as 1234. Hex digits a-f make parseInt fail, and the
			// input is then returned unchanged.
			i = Integer.parseInt(Integer.toHexString(hexValue));
		} catch (Exception ignored) {
		}
		return i;
	}
}

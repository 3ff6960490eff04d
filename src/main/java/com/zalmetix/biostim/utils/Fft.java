package com.zalmetix.biostim.utils;

/**
 * Transformée de Fourier rapide (radix 2, en place) pour l'analyse des signaux bruts du BioPod.
 */
public abstract class Fft {
	// Nombre de points de la transformée (puissance de 2, de 64 à 32768)
	public static int n = 512;

	public static void resetSize(int taille) {
		// fft needs taille to be a power of two and no larger than the length of both arrays.
		n = taille;
	}

	/**
	 * Calcule en place la transformée des n premiers points : re et im reçoivent le spectre.
	 */
	public static void fft(double[] re, double[] im) {
		// Permutation par inversion des bits de l'indice
		for (int i = 1, j = 0; i < n; i++) {
			// j is i bit-reversed: 1 is added at the top bit and the carry runs downwards. With n
			// = 8, i = 1 gives j = 4 and i = 3 gives j = 6.
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			// Swapping only when i < j exchanges each pair once.
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		// Papillons, par blocs de taille croissante
		for (int len = 2; len <= n; len <<= 1) {
			// The negative sign gives the forward transform, with no 1/n scaling: a unit sine
			// peaks at n/2 in its bin.
			double angle = -2 * Math.PI / len;
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
					int a = i + k, b = i + k + len / 2;
					double xr = re[b] * wr - im[b] * wi;
					double xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr; im[b] = im[a] - xi;
					re[a] += xr; im[a] += xi;
				}
			}
		}
	}
}

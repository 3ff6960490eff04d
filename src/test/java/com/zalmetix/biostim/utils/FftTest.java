package com.zalmetix.biostim.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FftTest {

	// Un sinus à 125 Hz échantillonné à 2000 Hz (l'échelle de BiopodTest) sort dans la case n*125/2000
	@Test
	void sinusPicASaFrequence() {
		Fft.resetSize(512);
		double[] re = new double[Fft.n], im = new double[Fft.n];
		for (int i = 0; i < Fft.n; i++)
			re[i] = Math.sin(2 * Math.PI * 125 * i / 2000.0);
		Fft.fft(re, im);
		int pic = 0;
		for (int i = 1; i < Fft.n / 2; i++)
			if (Math.hypot(re[i], im[i]) > Math.hypot(re[pic], im[pic]))
				pic = i;
		// 125 * 512 / 2000 = 32, a whole bin, so no energy leaks into the other bins.
		assertEquals(125 * Fft.n / 2000, pic);
		// Amplitude n/2 pour un sinus d'amplitude 1, rien ailleurs
		assertEquals(Fft.n / 2.0, Math.hypot(re[pic], im[pic]), 1e-6);
		// Three bins away from the peak, the magnitude must be zero within 1e-6.
		assertEquals(0, Math.hypot(re[pic + 3], im[pic + 3]), 1e-6);
	}
}

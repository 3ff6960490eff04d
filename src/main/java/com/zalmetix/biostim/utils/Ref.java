package com.zalmetix.biostim.utils;

/**
 * Référence modifiable, pour rendre une valeur depuis une lambda (ex. le résultat d'une alerte).
 */
public class Ref<T> {
	/**
	 * get returns null until set has been called.
	 */
	private T valeur;

	public void set(T valeur) {
		this.valeur = valeur;
	}

	public T get() {
		return valeur;
	}
}

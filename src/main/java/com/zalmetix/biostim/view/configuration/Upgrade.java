/*
 * Migrates an older config.json from a usual user folder to Config.configJson. recupereVieuxJson
 * takes the first match from findOldConfigJson and points Computer.absolutePath at its folder. It
 * then passes each path not starting with "." back through its setter and saves the result to the
 * new place. Last, copyDirectory brings over the other files; it never overwrites, so the saved
 * config.json is kept.
 */
package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

/** quelques procédures pour s'adpter aux nouvelles version */
public abstract class Upgrade {
	public static void recupereVieuxJson() {
		// création du répertoire du config.json
		new File(Config.configJson).getParentFile().mkdirs();
		// recup en premier le vieux config.json
		String oldJsonFile = findOldConfigJson();

		if (oldJsonFile != null) {
			Utils.debugInfo("Recupération d'un ancien config.json : %s", oldJsonFile);
			Config old = Utils.fromJsonFile(oldJsonFile, Config.class);
			// transforme les chemins absolus en relatifs
			Computer.absolutePath = new File(oldJsonFile).getParent() + File.separator;
			if (!old.repPatients.startsWith(".")) {
				old.setRepPatients(old.repPatients);
			}
			if (!old.sauvegarde_auto.startsWith(".")) {
				old.setSauvegarde_auto(old.sauvegarde_auto);
			}
			if (!old.sonDebutBfb.startsWith(".")) {
				old.setSonDebutBfb(old.sonDebutBfb);
			}
			if (!old.sonFinBfb.startsWith(".")) {
				old.setSonFinBfb(old.sonFinBfb);
			}
			if (!old.sonFinProgramme.startsWith(".")) {
				old.setSonFinProgramme(old.sonFinProgramme);
			}
			if (!old.sonPageBFB.startsWith(".")) {
				old.setSonPageBFB(old.sonPageBFB);
			}
			if (!old.sonPageStim.startsWith(".")) {
				old.setSonPageStim(old.sonPageStim);
			}
			// sauvegarde le nouveau
			Utils.saveJson(old, Config.configJson);
			// copie le reste des fichiers/répertoires
			copyDirectory(new File(oldJsonFile).getParentFile().toString(),
					new File(Config.configJson).getParentFile().toString());
		}
	}

	/** recherche d'un fichier config.json dans un emplacement classique */
	public static String findOldConfigJson() {
		// Candidates are tried in order and the first existing file wins; any exception is printed
		// and counts as nothing found.
		try {
			String file = System.getenv("ONEDRIVE") + "/Desktop/BiostimData/config.json";
			if (new File(file).exists())
				return file;
			file = System.getenv("ONEDRIVE") + "/Bureau/BiostimData/config.json";
			if (new File(file).exists())
				return file;
			file = System.getenv("USERPROFILE") + "/Desktop/BiostimData/config.json";
			if (new File(file).exists())
				return file;
			file = System.getProperty("user.home") + "/Desktop/BiostimData/config.json";
			if (new File(file).exists())
				return file;
			// recherche dans les fichiers du ONEDRIVE
			file = System.getenv("ONEDRIVE");
			if (new File(file).exists()) {
				for (String rep : Objects.requireNonNull(new File(file).list())) {
					file = System.getenv("ONEDRIVE") + "/" + rep + "/BiostimData/config.json";
					if (new File(file).exists())
						return file;
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** recupere tout ce qui est sous un répertoire pour l'ajouter sous l'autre */
	public static void copyDirectory(String sourceDir, String destDir) {
		try {
			// Files.walk visits a folder before its contents, so folders exist before their files
			// are copied.
			Files.walk(Paths.get(sourceDir)).forEach(source -> {
				// The remainder keeps its leading separator, e.g. "A/x.wav" under "A" gives
				// "/x.wav".
				String filename = source.toString().substring(sourceDir.length());
				if (new File(source.toString()).isDirectory()) {
					new File(destDir + File.separatorChar + filename).mkdirs();
				} else {
					try {
						// Without a replace option the copy fails on an existing target, which is
						// then only logged as ignored.
						Files.copy(source, Paths.get(destDir, filename));
						Utils.debugInfo("fichier %s/%s ==> copié", sourceDir, filename);
					} catch (Exception e) {
						Utils.debugInfo("fichier %s/%s ignoré", sourceDir, filename);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

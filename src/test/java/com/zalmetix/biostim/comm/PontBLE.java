package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.utils.Computer;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Met le remplaçant du pont BLE (stubs/MacBle) là où SondeBT le lance sous Windows
 * (Computer.absolutePath + appData/BLEconnect.exe) et fait passer le programme pour un Windows 10 ;
 * le nom commence par « Linux » pour JavaFX et AWT, qui lisent aussi os.name.
 */
public final class PontBLE {
	private PontBLE() {
	}

	/** @param avant commande shell lancée avant le pont (ex. une trame abîmée), ou "" */
	public static void installe(String avant) throws Exception {
		// java.lang.ProcessImpl lit os.name une seule fois, à son chargement : qu'il le lise sous Linux
		Class.forName("java.lang.ProcessImpl");
		Path exe = Path.of(Computer.absolutePath, "appData", "BLEconnect.exe");
		Files.createDirectories(exe.getParent());
		// A shell script named .exe: it runs avant, then replaces itself with MacBle and passes on
		// every argument.
		Files.writeString(exe, "#!/bin/sh\n" + avant + "\nexec " + Path.of("stubs", "MacBle").toAbsolutePath() + " \"$@\"\n");
		// Launching fails if the file is not executable.
		exe.toFile().setExecutable(true);
		// Set last, after ProcessImpl has loaded, so only the program's own checks see the changed
		// name.
		System.setProperty("os.name", "Linux (Windows 10)");
	}

	/** le pont tourne-t-il (processus fils de ce programme) */
	public static boolean tourne() {
		// Matching is by command line. A process whose command line can't be read counts as no
		// match.
		return ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("MacBle"));
	}

	/** perte du pont : on tue le processus */
	public static void tue() {
		ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("MacBle"))
				.forEach(ProcessHandle::destroy);
	}
}

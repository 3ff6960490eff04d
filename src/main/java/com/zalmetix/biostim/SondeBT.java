/*
 * Runs a helper process (BLEconnect.exe on Windows, MacBle on macOS) that talks to Bluetooth
 * devices, reads text frames from its output and sends it one-byte commands through its input.
 * start() sets the connection counters and launches three threads: lanceExe starts the process and
 * publishes its streams, read turns incoming bytes into frames, and monitor checks timeouts once a
 * second. Decoded frames update the static fields below, which the menu and views read. A stream
 * end, read error, timeout, detached or charging Blueback, or inactivity calls stop(), which kills
 * the process, resets every field and leaves Bluetooth-dependent screens.
 */
package com.zalmetix.biostim;

import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.configuration.BalanceConfig;
import com.zalmetix.biostim.view.main.listViewController;
import com.zalmetix.biostim.view.programme.AnimationAPA;
import com.zalmetix.biostim.view.programme.BiofeedbackController;
import com.zalmetix.biostim.view.programme.TarageController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;

/**
 * All state is static and is shared by the read, monitor and launcher threads and the JavaFX
 * thread; the class is never instantiated.
 */
public abstract class SondeBT {

	/** type de sonde connectee (1 ou 2), 0 si aucune */
	public static int sondeBT = 0;

	/** taux de batterie de la sonde [0-100]. -1 si pas de donnees yet */
	public static int batterySonde = -1;

	/**
	 * Second field of an 'S' frame; a value above 30000 is replaced by 0.
	 */
	public static int levelSonde1 = 0;

	/**
	 * Third field of an 'S' frame, stored without a range check.
	 */
	public static int levelSonde2 = 0;

	/** taux de batterie du BioPod [0-100]. */
	public static int batteryBioPod = 50;

	/** valeurs recues du BioPod */
	public static double biopod1, biopod2;

	/** taux de batterie du Biomoov [0-100]. -1 si pas de donnees yet */
	public static int batteryBiomoov = -1;

	/** position et vitesse de la balance calculees depuis le Biomoov */
	public static double balanceX, balanceY, balanceV = 0;

	/** composantes X, Y, Z recues du gonio du Biomoov */
	public static double biomoovGonioX, biomoovGonioY, biomoovGonioZ;

	/** angle du gonio du Biomoov par rapport a la reference */
	public static double biomoovGonio = 0;

	/** taux de batterie du Blueback [0-100] */
	public static int batteryBlueback = -1;

	/**
	 * Second field of a "K;MC" frame.
	 */
	public static int levelBlueback = 0;

	/**
	 * Set to false on a Blueback connection frame and on stop().
	 */
	public static boolean bluebackCalibre = false;

	/**
	 * Set to 50 when a type 6 connection frame arrives.
	 */
	public static int innerupBatt = -1;

	/**
	 * sera = 1 quand le service est lance, puis incremente jusqu'a 3
	 * a la reception des donnees.
	 * (sera = 0 s'il y a une deconnexion ou un timeOut)
	 */
	public static int connectionSonde = 0;

	/**
	 * sera = 1 quand le service est lance, puis incremente jusqu'a 3
	 * a la reception des donnees. Sera = 0 a la deconnexion ou si timeOut
	 */
	public static int connectionBiomoov = 0;
	/**
	 * Raised from 1 by one per BioPod frame until it reaches 3, and reset to 0 by stop().
	 */
	public static int connectionBioPod = 0;
	/**
	 * Goes from 1 to 2 on the Blueback connection frame; no other code here raises it.
	 */
	public static int connectionBlueback = 0;
	/**
	 * Goes from 1 to 2 on the Inner Up connection frame.
	 */
	public static int connectionInnerUp = 0;

	/**
	 * Each constant is sent as its ordinal in a single byte, so the order of the constants is the
	 * command code the helper receives; for example kill is sent as 8, and inserting or reordering
	 * constants changes every later code.
	 */
	public enum ActionBLEConnect {
		Nop, debutCalibration, finCalibration, debutAcquisition, finAcquisition, forceCalibPatient, forceDecalibPatient, readCalibration, kill, startBBUsb, stopBBUsb, startInnerUpUsb, stopInnerUpUsb, startInnerUpAcquisition
	}

	//============================================================================================================
	// gestion de la connexion avec le BLE
	//============================================================================================================

	/** countDown de verification que ca communique */
	private static int dataReceivedSonde;
	/**
	 * Like dataReceivedSonde, reloaded with timeOutBT on each frame and decremented by monitor
	 * each second.
	 */
	private static int dataReceivedBiomoov;
	private static int dataReceivedBioPod;
	
	/**
	 * Streams of the helper process, set by lanceExe. They stay null until launch and are cleared
	 * by stop; read polls once a second while is is null.
	 */
	private static InputStream is = null;
	private static OutputStream os = null;
	
	/**
	 * Calls made while the service is running are ignored because connectionSonde is non-zero.
	 */
	public static void start() {
		if (SondeBT.connectionSonde != 0)
			return;
		if(!isOsCompatible()) {
			Utils.popupAlert(TransientConfig.translate("BT_impossible_OS"));
			return;
		}
		Utils.debugInfo("Démarrage du service BLEconnect");
		
		// The counters must be non-zero before the threads start, because read and monitor loop
		// only while connectionSonde != 0.
		connectionSonde = 1;
		connectionBiomoov = 1;
		connectionBioPod = 1;
		connectionBlueback = 1;
		connectionInnerUp = 1;
		// read and monitor may start before lanceExe has set the streams; read waits while is is
		// null.
		new Thread(SondeBT::read).start();
		new Thread(SondeBT::monitor).start();
		new Thread(SondeBT::lanceExe).start();
	}

	/**
	 * Compares against the lower-cased os.name, so "Windows 11" and "Mac OS X" match and "Linux"
	 * does not.
	 */
	public static boolean isOsCompatible() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.contains("windows 10") || os.contains("windows 11") || os.contains("mac os x");
	}

	/**
	 * Can be called from any of the three threads or from the UI. It first asks the helper to quit
	 * with kill, waits 250 ms, then kills it by name. Setting connectionSonde to 0 ends the read
	 * and monitor loops. A program using a Bluetooth channel or an APA animation is stopped;
	 * otherwise the balance configuration page returns home.
	 */
	public static void stop() {
		if(connectionSonde!=0) {
			Utils.debugInfo("Stop service BLEconnect");
			// Cleared first so the read loop does not use the stream again.
			is=null;
			if(os != null) {
				try {
					commandeBLEConnect(ActionBLEConnect.kill);
					Thread.sleep(250);
				} catch(Exception e) {
					e.printStackTrace();
				}
				os=null;
			}
			//arret force du process au cas ou il ne s'est pas arrete
			osKill();
		}
		connectionSonde = 0;
		connectionBiomoov = 0;
		connectionBioPod = 0;
		connectionBlueback = 0;
		connectionInnerUp = 0;
		batterySonde = -1;
		batteryBiomoov = -1;
		batteryBlueback = -1;
		bluebackCalibre = false;
		sondeBT = 0;
		Main.menu.changeBTStatus();

		// The list view is reloaded on the FX thread.
		if (Main.currentController instanceof listViewController) {
			Platform.runLater(() -> {
				Main.changeCenterView("main", "List");
			});
		}
		boolean isAPA = false;
		if(Main.currentController instanceof BiofeedbackController) {
			isAPA = ((BiofeedbackController)Main.currentController).biofeedbackAnimation instanceof AnimationAPA ;
		}
		if (Main.progEnCours != null && (Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB1()) || Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB2()) || isAPA)) {
			Main.telecommandeStop();
		}else if (Main.currentController instanceof BalanceConfig) {
			Platform.runLater(() -> {
				Main.menu.goToHome();
			});
		}
	}
	
	/**
	 * Kills any running helper first, then passes the executable followed by each saved device
	 * address, in map iteration order. If launch fails, it shows an alert naming the executable
	 * path and stops the service.
	 */
	private static void lanceExe() {
		Process p;
		try {
			Main.menu.changeBTStatus();
			osKill();
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add(osExe());
			for(Map.Entry<Integer, String> ble : Main.getConfig().lastAddrBLE.entrySet()) {
				cmd.add(ble.getValue());
			}
			p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
			Utils.copyToOut(p.getErrorStream());
			is = p.getInputStream();
			os = p.getOutputStream();
		} catch (Exception e) {
			Platform.runLater(() -> {
				Utils.popupAlert(TransientConfig.translate("noBleConnect",osExe()));
			});
			stop();
		}
	}
	
	/**
	 * Errors are only printed, so stop() and lanceExe carry on even if no process was found.
	 */
	private static void osKill() {
		try {
			String cmd;
			if(Computer.isMac()) {
				cmd = "killall -9 MacBle";
			} else {
				cmd = "taskkill /F /IM BLEconnect.exe";
			}
			Process p;
			p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The macOS path is relative to the working directory; the Windows path is built under
	 * Computer.absolutePath.
	 */
	private static String osExe() {
		if(Computer.isMac()) {
			return "./MacBle";
		} else {
			return Computer.absolutePath + "appData/BLEconnect.exe";
		}
	}

	/**
	 * One iteration per second, so countdownActivite = 600 is about ten minutes.
	 */
	private static void monitor() {
		int countdownActivite = 600; //si 10 min sans activite, alors on coupe le service
		while(connectionSonde != 0) {
			try {
				//si un programme BT est en cours ou le Biomoov est actif, on retablit ce decompte a chaque passage. Sinon on le decremente 1x/sec et on degage au bout de 10 min
				if (Main.progEnCours != null && (Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB1()) || Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB2()) || connectionBiomoov!=0)) {
					countdownActivite=600;
				} else if (--countdownActivite<0) {
					Utils.debugInfo("deconnexion de la sonde BT pour inactivité prolongée");
					stop();
				}
				
				// The pre-decrement stores the lowered value in the field. With timeOutBT = 5, a
				// frame sets it to 5, and the sixth tick without data makes it -1, which stops the
				// service if the device has already sent a frame. Before that the countdown goes
				// negative, but checkDevice ignores it.
				checkDevice(connectionSonde,--dataReceivedSonde,"Sonde BT");
				checkDevice(connectionBiomoov,--dataReceivedBiomoov,"Biomoov");
				checkDevice(connectionBioPod,--dataReceivedBioPod,"BioPod");
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a device whose counter is at least 2 can time out. A timeout stops the whole service,
	 * not just that device. The pairing alert is shown only when the counter is exactly 2.
	 */
	private static void checkDevice(int connection, int dataReceived, String name) {
		if (connection >= 2 && dataReceived < 0) {
			if(connection == 2) {
				Platform.runLater(() -> {
					Utils.popupAlert(TransientConfig.translate("BT_sonde_appairee"));
				});
			}
			Utils.debugInfo("deconnexion %s (aucune donnée reçue)", name);
			stop();
		}
	}

	/**
	 * Holds bytes not yet part of a complete frame. Only the read thread touches it.
	 */
	private static String trameTemp = "";

	/** thread de lecture du retour de BLEconnect. Decode et appel les actions */
	private static void read() {
		trameTemp = "";
		while (connectionSonde != 0) {
			try {
				if (is == null) {
					Thread.sleep(1000);
					continue;
				}
				// je lis la trame d'arrivee
				byte[] bread = new byte[256];
				// Blocks for up to 256 bytes. A result of -1 means the helper closed its output.
				int nb = is.read(bread);
				if(nb==-1) {
					stop();
					return;
				}
				// conversion des octets en caracteres non signes
				char[] cread = new char[nb];
				// Maps each signed byte to a 0–255 char; for example -61 becomes 195.
				for (int i = 0; i < nb; i++)
					if (bread[i] >= 0)
						cread[i] = (char) bread[i];
					else
						cread[i] = (char) (bread[i] + 256);
				
				trameTemp += new String(cread);
				decodeBuffer();
				//on a forcement decode ce qui etait possible,
				//car il n'y a qu'un .read sur ce flux,
				//et on n'insere dans le buffer que depuis la-haut
			} catch (Exception e) {
				e.printStackTrace();
				Utils.debugInfo("perte de COM avec BLEconnect : " + e);
				stop();
			}
		}
	}

	/**
	 * Extracts each complete "<...>" frame from the buffer. Text before '<' is dropped, and a
	 * buffer with no '<' is cleared. For "xx<S;50;1;2;1A2B><P", "xx" is discarded, hex 1A2B is
	 * checked against the CRC of "S;50;1;2;", the body including the CRC goes to decodeTrame, and
	 * "<P" waits for the next read. A non-hex CRC throws, and read catches it and stops the
	 * service.
	 */
	private static void decodeBuffer() {
		boolean continu=true;
		while(continu) {
			continu=false;
			int posDeb = trameTemp.indexOf('<');
			if(posDeb>=0) {
				trameTemp = trameTemp.substring(posDeb);
				int posFin = trameTemp.indexOf('>');
				if(posFin>=0) {
					String trame = trameTemp.substring(1, posFin);
					boolean crcOK = true;
					if(trame.charAt(0) != '@') { //les trames d'information ne sont pas soumises au CRC
						int crc = Integer.parseInt(trameTemp.substring(posFin-4,posFin), 16);
						crcOK = crc == calculate_crc(trameTemp.substring(1,posFin-4));
					} 
					if(crcOK) {
						decodeTrame(trame);
					} else {
						Utils.debugInfo("CRC incorrect, trame ignorée : %s", trame);
					}
					trameTemp=trameTemp.substring(posFin+1);
					continu = true;
				}
			} else {
				trameTemp = "";
			}
		}
	}
	
	/**
	 * Byte-wise 16-bit CRC with polynomial 0x1021 and an initial value of 0xFFFF. The masks keep
	 * the result to 16 bits in a 32-bit int.
	 */
	private static int calculate_crc( String trame ) {
		final int wCRCin=0xFFFF;
		byte[] buffer = trame.getBytes();
		int wChar=0;
		int wCRCLo;
		int wCRCHi;
		int i;
		int wCRC = wCRCin;
		for (i=0;i<buffer.length;i++) {
			wChar = buffer[i]; wChar &= 0xFF;
			// Swaps the two bytes of the running CRC.
			wCRC = (wCRC >>> 8)|(wCRC << 8); wCRC &= 0xFFFF;
			wCRC ^= (wChar & 0xFF); 
			wCRCLo = wCRC & 0xFF; 
			wCRCLo >>= 4; 
			wCRC ^= wCRCLo;
			wCRCHi = wCRC; wCRCHi &= 0xFF; wCRCHi <<= 12; wCRCHi&=0xFFFF;
			wCRC ^= wCRCHi;
			wCRCLo = wCRC & 0xFF; wCRCLo <<= 5; wCRCLo &= 0xFFFF;
			wCRC ^= wCRCLo;
		}
		wCRC &= 0xFFFF;
		return wCRC;
	}

	/**
	 * Dispatches on the first character of the frame. Any exception from a short or non-numeric
	 * frame is printed here, so the frame is dropped without stopping the service.
	 */
	private static void decodeTrame(String trame) {
		try {
			// et ensuite je decode
			String[] decoupe = trame.split(";");
			switch (trame.charAt(0)) {
			case '@':
				// Once any device is connected, repeated "Device trouve" messages are not printed.
				if (trame.contains("Device trouve")) {
					if (connectionSonde >= 2 || connectionBiomoov >= 2 || connectionBioPod >= 2|| batteryBlueback != -1 || connectionInnerUp >= 2)
						break;
				}
				System.out.format("    BLEconnect : %s%n", trame.substring(1));
				break;
			case 'B':
				decodeTrameBiomoov(decoupe);
				break;
			// Connection frame: field 1 is the device type and field 2 the address. Types 1 and 2
			// are the probe, 3 is the Biomoov, 4 the Blueback (field 3 battery, field 4 charging
			// flag), 5 the BioPod and 6 the Inner Up.
			case 'C':
				int type = Integer.parseInt(decoupe[1]);
				switch (type) {
				case 1:
				case 2:
					SondeBT.sondeBT = type;
					dataReceivedSonde();
					break;
				case 3:
					dataReceivedBiomoov();
					break;
				case 4:
					if (connectionBlueback == 1) {
						connectionBlueback = 2;
						if (Main.currentController instanceof listViewController) {
							Platform.runLater(() -> {
								Main.changeCenterView("main", "List");
							});
						}
					}
					batteryBlueback = Integer.parseInt(decoupe[3]);
					Utils.debugInfo("Connexion Blueback OK. Bat = %d", batteryBlueback);
					bluebackCalibre = false;
					Main.menu.changeBTStatus();
					if (Integer.parseInt(decoupe[4]) != 0) {
						bluebackEnCharge();
					}
					break;
				case 5:
					dataReceivedBioPod();
					break;
				case 6:
					if (connectionInnerUp == 1) {
						connectionInnerUp = 2;
					}
					innerupBatt=50;
					Utils.debugInfo("Connexion Inner Up OK");
					Main.menu.changeBTStatus();
					break;
				}
				// The address is saved under its type for any type, known or not; lanceExe passes
				// the saved addresses at the next launch.
				Main.getConfig().setLastAddrBLE(type,decoupe[2]);
				break;
			case 'K':
				decodeTrameBlueback(trame, decoupe);
				break;
			case 'P':
				decodeTrameBioPod(decoupe);
				break;
			case 'S':
				setBatterySonde(decoupe[1]);
				levelSonde1 = Integer.parseInt(decoupe[2]);
				if(levelSonde1>30000)
					levelSonde1=0; //valeur aberrante
				levelSonde2 = Integer.parseInt(decoupe[3]);
				// A counter of 2 here means this frame is about to raise it to 3, so the message
				// is logged once per connection.
				if (connectionSonde == 2)
					Utils.debugInfo("Connexion sonde OK. Bat = %d", batterySonde);
				dataReceivedSonde();
				break;
			case 'V':
				bluebackEnCharge();
				break;
			// Maps the helper's error code in field 1 to a translated alert; unknown codes get the
			// hardware message.
			case 'Z':
				Utils.debugInfo("trame erreur BLEConnect : " + trame);
				Platform.runLater(() -> {
					switch (decoupe[1]) {
					case "2":
						Utils.popupAlert(TransientConfig.translate("activer_BT"));
						break;
					case "1":
						Utils.popupAlert(TransientConfig.translate("BT_impossible_OS"));
						break;
					case "4":
						Utils.popupAlert(TransientConfig.translate("BT_Mac_interdit"));
						break;
					case "0":
					case "3":
					default:
						Utils.popupAlert(TransientConfig.translate("BT_impossible_HW"));
						break;
					}
				});
				break;
			default:
				Utils.debugInfo("trame BLEconnect inconnue : " + trame);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outside the research version, a charging Blueback shows an alert and stops the whole
	 * service.
	 */
	public static void bluebackEnCharge() {
		if(!Version.isVersionRecherche()) {
			Platform.runLater(() -> {
				Utils.popupAlert(TransientConfig.translate("blueback_en_charge"));
			});
			stop();
		}
	}

	/**
	 * Sends the ordinal as one byte. Any exception is swallowed, including when os is null before
	 * launch or after stop, so such commands are lost without notice.
	 */
	public static void commandeBLEConnect(ActionBLEConnect actionBLEConnect) {
		try {
			os.write(actionBLEConnect.ordinal());
			os.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * "MC" carries the level in field 2 and a detached flag in field 3. "EC" carries a bitmask in
	 * field 2: with pb = 3, bit 0 is set and the device is treated as detached; with pb = 2, the
	 * value goes to the calibration page if it is shown.
	 */
	public static void decodeTrameBlueback(String trame, String[] decoupe) {
		switch (decoupe[1]) {
		case "MC":
			levelBlueback = Integer.parseInt(decoupe[2]);
			if (Integer.parseInt(decoupe[3]) != 0)
				bluebackDecollee();
			break;
		case "EC":
			int pb = Integer.parseInt(decoupe[2]);
			Utils.debugInfo("trame reçue : %s", trame);
			if ((pb & 0x01) != 0) {
				bluebackDecollee();
			} else { // pas decollee : retour de tarage
				if (Main.currentController instanceof TarageController)
					((TarageController) Main.currentController).retourCalibBlueback(pb);
				else
					Utils.debugInfo("retour calib recu hors page de tarage => non traité");
			}
			break;
		default:
			Utils.debugInfo("trame reçue : %s", trame);
			break;
		}
	}

	/**
	 * Stops the running program, shows the alert, then stops the service.
	 */
	private static void bluebackDecollee() {
		Main.telecommandeStop();
		Platform.runLater(() -> {
			Utils.popupAlert(TransientConfig.translate("blueback_decollee"));
		});
		stop();
	}

	/**
	 * The menu is refreshed on the FX thread only when the value changes.
	 */
	private static void setBatterySonde(String strBatt) {
		int new_batt = Integer.parseInt(strBatt);
		if (new_batt != batterySonde) {
			batterySonde = new_batt;
			Platform.runLater(() -> {
				Main.menu.updateBattSonde();
			});
		}
	}

	private static void setBatteryBiomoov(String strBatt) {
		int new_batt = Integer.parseInt(strBatt);
		if (new_batt != batteryBiomoov) {
			batteryBiomoov = new_batt;
			Platform.runLater(() -> {
				Main.menu.updateBattBiomoov();
			});
		}
	}

	/**
	 * Reloads the timeout countdown and raises the counter from 1 to 2 to 3. The counter is never
	 * raised from 0 or above 3.
	 */
	private static void dataReceivedSonde() {
		dataReceivedSonde = Main.getConfig().timeOutBT;
		if (connectionSonde == 1 || connectionSonde == 2) {
			connectionSonde++;
			Main.menu.changeBTStatus();
		}
	}

	/**
	 * Stays 0 until the first Biomoov frame, so that frame computes no speed.
	 */
	private static long lastReceptBiomoov = 0;
	/**
	 * The reference vector starts at (0, 0, 1); setRefGonio replaces it.
	 */
	private static double refGonioX = 0, refGonioY = 0, refGonioZ=1; //reference par defaut : axe Z
	/**
	 * Fields 2 to 10 give nine ints at matrix indices 0 to 8. Balance values use integer division,
	 * so 8192 gives 8192*1000/16384 = 500. The gonio components are matrix entries 0, 3 and 6
	 * divided by 16384.0.
	 */
	private static void decodeTrameBiomoov(String[] decoupe) {
		setBatteryBiomoov(decoupe[1]);
		if (connectionBiomoov == 2)
			Utils.debugInfo("Connexion biomoov OK. Bat = %d", batteryBiomoov);
		dataReceivedBiomoov();
		ArrayList<Integer> matrix = new ArrayList<Integer>();
		for (int i = 2; i < 11; i++) {
			matrix.add(Integer.parseInt(decoupe[i]));
		}

		int balx = matrix.get(6) * 1000 / 16384;

		int baly = matrix.get(7) * 1000 / 16384;
		
		biomoovGonioX = matrix.get(0) / 16384.0;
		biomoovGonioY = matrix.get(3) / 16384.0;
		biomoovGonioZ = matrix.get(6) / 16384.0;
		
		//calcul de la vitesse de deplacement de la balance
		long now = System.currentTimeMillis();
		// Position and speed change only when more than 10 ms have passed since the previous
		// frame. For example, dx = 30 and dy = 40 over 50 ms give 10*50/50 = 10.
		if(lastReceptBiomoov != 0 && now - lastReceptBiomoov > 10) { //au min 10ms entre 2 calculs de vitesse
			double dx = balx - balanceX;
			double dy = baly - balanceY;
			balanceV = 10.0*Math.sqrt(dx*dx+dy*dy)/(now-lastReceptBiomoov); 
			balanceX = balx;
			balanceY = baly;
		}
		// Updated on every frame, so frames arriving less than 10 ms apart never update position
		// or speed.
		lastReceptBiomoov = now;

		//calcul de l'angle balaye depuis la reference
		//Angle = acos(scalaire(ref,gonio) / sqrt(norme2(ref)*norme2(gonio)))
		double scalaire = biomoovGonioX*refGonioX + biomoovGonioY*refGonioY + biomoovGonioZ*refGonioZ;
		double biomoov2 = (biomoovGonioX*biomoovGonioX + biomoovGonioY*biomoovGonioY + biomoovGonioZ*biomoovGonioZ);
		double ref2 = (refGonioX*refGonioX + refGonioY*refGonioY + refGonioZ*refGonioZ);
		// Dividing by both norms leaves the cosine of the angle. A gonio vector of (0,0,1) against
		// the default reference gives 0°, and (1,0,0) gives 90°. A zero vector gives NaN.
		scalaire /= Math.sqrt(biomoov2*ref2);
		biomoovGonio = Math.acos(scalaire) * 180 / Math.PI;
	}
	
	/**
	 * Later angles are measured from the most recently received gonio vector.
	 */
	public static void setRefGonio() {
		refGonioX = biomoovGonioX;
		refGonioY = biomoovGonioY;
		refGonioZ = biomoovGonioZ;
	}

	/**
	 * Reloads the countdown and raises the counter by one while it is below 3.
	 */
	private static void dataReceivedBiomoov() {
		dataReceivedBiomoov = Main.getConfig().timeOutBT;
		//la reception de donnees indique que le flux est ouvert => connecte
		if (connectionBiomoov < 3) {
			connectionBiomoov++;
			Main.menu.changeBTStatus();
		}
	}

	/**
	 * Same rule as dataReceivedBiomoov, applied to the BioPod counter and countdown.
	 */
	private static void dataReceivedBioPod() {
		dataReceivedBioPod = Main.getConfig().timeOutBT;
		if (connectionBioPod < 3) {
			connectionBioPod++;
			Main.menu.changeBTStatus();
		}
	}

	/**
	 * Fields 1 and 2 are parsed as ints and stored as doubles.
	 */
	private static void decodeTrameBioPod(String[] decoupe) {
		if (connectionBioPod == 2)
			Utils.debugInfo("Connexion biopod OK");
		dataReceivedBioPod();
		biopod1 = Integer.parseInt(decoupe[1]);
		biopod2 = Integer.parseInt(decoupe[2]);
	}

}

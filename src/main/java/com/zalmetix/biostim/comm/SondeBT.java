/*
 * Runs an external Bluetooth helper process (BLEconnect.exe on Windows, MacBle on macOS) and
 * copies what it reports into public static fields that the rest of the application reads. start()
 * launches three threads: lanceExe starts the process and publishes its streams, read turns its
 * output into '<...>' frames for decodeTrame, and monitor ticks once a second to time out silent
 * devices and idle sessions. Frames move each device through connection stages and update battery,
 * level, balance, angle and BioPod values. Commands go back as newline-terminated text on the
 * process's stdin. stop() kills the process and resets every field, and it is the path for launch
 * failures, stream loss, timeouts and device errors.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Maths;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.configuration.BalanceConfig;
import com.zalmetix.biostim.view.configuration.BiopodTest;
import com.zalmetix.biostim.view.configuration.CloudManager;
import com.zalmetix.biostim.view.main.listViewController;
import com.zalmetix.biostim.view.programme.ProgListController;
import com.zalmetix.biostim.view.programme.TarageController;
import com.zalmetix.biostim.view.programme.bfb.AnimationAPA;
import com.zalmetix.biostim.view.programme.bfb.AnimationBalance;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimation;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackController;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;

public abstract class SondeBT {

	/**
	 * Set to the device type (1 or 2) from a 'C' frame and reset to 0 by stop().
	 */
	public static int sondeBT = 0; // 1 = bioboitier, 2 = hexoskin
	/**
	 * Battery fields hold -1 until the first report after a connection, and stop() sets them back
	 * to -1.
	 */
	public static int batterySonde = -1;
	/**
	 * 'S' frame decoding replaces values above 30000 with 0.
	 */
	public static int levelSonde1 = 0;
	public static int levelSonde2 = 0;

    public static int batteryBioPod = -1;
    public static int batteryHealthBioPod = 0;

	public static int batteryBiomoov = -1;
	/**
	 * Balance position in millimetres derived from the Biomoov matrix, plus a speed computed from
	 * successive positions in decodeTrameBiomoov.
	 */
	public static double balanceX, balanceY, balanceV = 0;
	/**
	 * Components of the latest Biomoov vector, and its angle in degrees from the reference set by
	 * setRefGonio().
	 */
	public static double biomoovGonioX, biomoovGonioY, biomoovGonioZ, biomoovGonio = 0.;
	
	public static int batteryBlueback = -1;
	public static int levelBlueback = 0;
	/**
	 * Cleared on every Blueback connect frame and by stop(); nothing in this class sets it to
	 * true.
	 */
	public static boolean bluebackCalibre = false;

	/**
	 * Besides its stage meaning, a nonzero value keeps the read and monitor loops running, and
	 * dataReceivedSonde() advances it from 1 up to 3.
	 */
	public static int connectionSonde = 0; // 1 = lance api directe ; 2 = OK
	public static int connectionBiomoov = 0; // 1 = lance api directe ; 2 =
											 // detection, 3 = OK
    public static int connectionBioPod = 0; // 1 = lance api directe ; 2 =
                                            //     detection, 3 = OK
	public static int connectionBlueback = 0; // 1 = lance api directe ; 2 = detection, 3 = OK
	
	/**
	 * Per-device countdowns in monitor ticks (about one second each), reloaded to timeOutBT
	 * whenever that device sends data.
	 */
	private static int dataReceivedSonde, dataReceivedBiomoov, dataReceivedBioPod;

	/**
	 * Streams of the running helper process; they stay null until lanceExe has launched it, and
	 * read() polls while is is null.
	 */
	private static InputStream is = null;
	private static OutputStream os = null;
	
	// ---------- Gestion de la connexion BLEConnect pour gérer les sondes BT ----------
	
	/**
	 * demarre le service BLEConnect si necessaire
	 * lance le thread de transmission des valeurs BT
	 */
	public static void start() {
		// Because of this guard, a second call while connected does nothing, so no extra process
		// or threads are started.
		if (connectionSonde == 0) {
			if (isOsCompatible()) {
				Utils.debugInfo("Démarrage du service BLEconnect");
				// The stages must be nonzero before the threads start, since read() and monitor()
				// exit as soon as connectionSonde is 0.
				connectionSonde = 1;
				setConnectionBiomoov(1);
                connectionBioPod = 1;
				connectionBlueback = 1;
				// read() starts before the process exists and sleeps in one-second steps until
				// lanceExe sets is.
				new Thread(SondeBT::read).start();
				new Thread(SondeBT::monitor).start();
				new Thread(SondeBT::lanceExe).start();
			} else {
				Utils.popupAlert(TransientConfig.translate("BT_impossible_OS"));
			}
		}
	}
	
	public static boolean isOsCompatible() {
		String os = System.getProperty("os.name").toLowerCase();
		// Matching is done on the lower-cased os.name property, so only Windows 10, Windows 11 and
		// macOS pass.
		return os.contains("windows 10") || os.contains("windows 11") || os.contains("mac os x");
	}

	/**
	 * stoppe le service et le thread de transmission des valeurs BT
	 */
	public static void stop() {
		if (connectionSonde != 0) {
			Utils.debugInfo("Stop service BLEconnect");
			is = null;
			if (os != null) {
				try {
					// The helper is first asked to exit through its stdin, and the 250 ms pause
					// gives it time before osKill() ends it by name.
					commandeBLEConnect(ActionBLEConnect.kill);
					Thread.sleep(250);
				} catch (Exception e) {
					e.printStackTrace();
				}
				os = null;
			}
			osKill();
		}
		// The reset below runs even when the guard above was false, so later calls from read,
		// monitor or a failed launch still leave every field cleared.
		connectionSonde = 0;
		setConnectionBiomoov(0);
        connectionBioPod = 0;
		connectionBlueback = 0;
		batterySonde = -1;
		batteryBiomoov = -1;
		batteryBlueback = -1;
        batteryBioPod = -1;
		bluebackCalibre = false;
		sondeBT = 0;
		Main.menu.changeBTStatus();
		
		if (Main.currentController instanceof listViewController) {
			Platform.runLater(Main.menu::goToHome);
		}
		boolean isAPAOrBalance = false;
		if (Main.currentController instanceof BiofeedbackController) {
			BiofeedbackAnimation animation = ((BiofeedbackController) Main.currentController).biofeedbackAnimation;
			isAPAOrBalance = animation instanceof AnimationAPA || animation instanceof AnimationBalance;
		}
		// A running program on a Bluetooth channel, or an APA or balance animation, cannot
		// continue without the devices, so the session is stopped; otherwise the balance
		// configuration page returns to home.
		if (Main.progEnCours != null && (Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB1())
				|| Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB2()) || isAPAOrBalance)) {
			Main.telecommandeStop();
		} else if (Main.currentController instanceof BalanceConfig) {
			Platform.runLater(() -> Main.menu.goToHome());
		}
	}
	
	/**
	 * fork le service BLEconnect
	 */
	private static void lanceExe() {
		try {
			Main.menu.changeBTStatus();
			// Any leftover helper instance is killed before a new one starts.
			osKill();
			ArrayList<String> cmd = new ArrayList<>();
			cmd.add(osExe());
			// With a Biopod already on USB, the helper gets -nopod and the remembered address
			// stored under key 5, the BioPod device type, is left out.
			if (UsbBiopod.isConnexionBiopod()) cmd.add("-nopod");
			// Remaining arguments are the addresses saved by setLastAddrBLE each time a 'C' frame
			// reports a device.
			for (Map.Entry<Integer, String> ble : Main.getConfig().lastAddrBLE.entrySet()) {
				if (UsbBiopod.isConnexionBiopod() && ble.getKey() == 5) {
					continue;
				}
				cmd.add(ble.getValue());
			}
			Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
			Utils.copyToOut(p.getErrorStream());
			is = p.getInputStream();
			os = p.getOutputStream();
        } catch (Exception e) {
			e.printStackTrace();
			Utils.popupAlert(TransientConfig.translate("noBleConnect", osExe()));
			// Any launch failure shows the alert and resets everything through stop().
			stop();
		}
	}

	/**
	 * tue le process BLEconnect
	 */
	private static void osKill() {
		try {
			String cmd;
			if (Computer.isMac()) {
				// Kills by process name, so every running instance ends, not only the one this
				// class started.
				cmd = "killall -9 MacBle";
			} else {
				cmd = "taskkill /F /IM BLEconnect.exe";
			}
			Process p = Runtime.getRuntime().exec(cmd);
			// Waiting for the kill command keeps lanceExe from starting the new process while the
			// old one is still being killed.
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String osExe() {
		if (Computer.isMac()) {
			// The macOS binary is resolved against the current working directory.
			return "./MacBle";
		} else {
			return Computer.absolutePath + "appData/BLEconnect.exe";
		}
	}

	/**
	 * verifie si les sondes ont donne une valeur recemment
	 * stoppe les sondes apres une duree
	 */
	private static void monitor() {
		// 600 one-second ticks give about ten minutes before an idle disconnect.
		int countdownActivite = 600;
		while (connectionSonde != 0) {
			try {
				// Stop connexion apres 10 minutes en phase de branchement (deconnecter si pas de Prog_BT lancé)
                if ((Main.progEnCours == null || (!Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB1())
                        && !Biostim.isVoieBT(Main.progEnCours.currentProgram.getVoieBFB2())
                        && connectionBiomoov == 0)) && !(Main.currentController instanceof BiopodTest)) {
                    // The countdown only drops when the BiopodTest page is not shown and either no
                    // program runs, or the running program uses no Bluetooth channel while Biomoov
                    // is at stage 0.
                    if (--countdownActivite < 0) {
                        Utils.debugInfo("deconnexion de la sonde BT pour inactivité prolongée");
                        stop();
                    }
                } else {
                    countdownActivite = 600;
                }
				// The counter is decremented before the check, so with timeOutBT = 5 the values
				// passed are 4, 3, 2, 1, 0, -1, and the device is dropped on the sixth tick
				// without data.
				checkDevice(connectionSonde, --dataReceivedSonde, "Sonde BT");
				checkDevice(connectionBiomoov, --dataReceivedBiomoov, "Biomoov");
				// The BioPod timeout is not applied when versionRecherche is set.
				if (!Main.getConfig().versionRecherche) {
					checkDevice(connectionBioPod, --dataReceivedBioPod, "BioPod");
				}

				Utils.sleep(1000);
            } catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void checkDevice(int connection, int dataReceived, String name) {
		// Devices below stage 2 are ignored even though their counters keep dropping; at stage 2 a
		// paired-but-silent alert is shown before disconnecting.
		if (connection >= 2 && dataReceived < 0) {
			if (connection == 2) {
				Utils.popupAlert(TransientConfig.translate("BT_sonde_appairee"));
			}
			Utils.debugInfo("deconnexion %s (aucune donnée reçue)", name);
			stop();
		}
	}

	/**
	 * Holds received text that has not yet formed a complete frame, carried over between reads.
	 */
	private static String trameTemp = "";

	/**
	 * reçoit les trames BLEconnect
	 * appel du decodage de trame
	 */
	private static void read() {
		trameTemp = "";
		while (connectionSonde != 0) {
			try {
				if (is == null) {
					Utils.sleep(1000);
					continue;
				}
				byte[] bread = new byte[256];
				int nb = is.read(bread);
				// End of stream means the helper process has exited.
				if (nb == -1) {
					stop();
					break;
				}
				char[] cread = new char[nb];
				for (int i = 0; i < nb; i++) {
					// Each byte becomes one char from 0 to 255, e.g. byte -61 becomes char 195, so
					// a multi-byte sequence is kept as separate chars.
					if (bread[i] >= 0) {
						cread[i] = (char) bread[i];
					} else {
						cread[i] = (char) (bread[i] + 256);
					}
				}
				// Appended to the buffer because one frame can be split across several reads.
				trameTemp += new String(cread);

				decodeBuffer();

			} catch (Exception e) {
				// Any read or decoding exception ends the session.
				e.printStackTrace();
				Utils.debugInfo("perte de COM avec BLEconnect : " + e);
				stop();
			}
		}
	}
	
	private static void decodeBuffer() {
		boolean continu = true;
		while (continu) {
			continu = false;
			// Text before '<' is discarded; with no '<' at all the whole buffer is dropped and the
			// loop ends.
			int posDeb = trameTemp.indexOf('<');
			if (posDeb < 0) {
				trameTemp = "";
				continue;
			}
			trameTemp = trameTemp.substring(posDeb);
			int posFin = trameTemp.indexOf('>');
			// An unterminated frame is left in the buffer until more data arrives.
			if (posFin < 0) {
				continue;
			}
			String trame = trameTemp.substring(1, posFin);
			boolean crcOK = true;
			// Frames starting with '@' are text messages without a checksum; others end with four
			// hex digits holding the CRC of everything before them, e.g. for "<S;80;120;3;1A2B>"
			// the CRC of "S;80;120;3;" must equal 0x1A2B, and the digits stay in the frame passed
			// on.
			if (trame.charAt(0) != '@'){
				int crc = Integer.parseInt(trameTemp.substring(posFin-4, posFin), 16);
				crcOK = crc == calculate_crc(trameTemp.substring(1, posFin-4));
			}
			if (crcOK) {
				decodeTrame(trame);
			} else {
				Utils.debugInfo("CRC incorrect, trame ignorée : %s", trame);
			}
			// Processing resumes after the consumed '>' so several frames from one read are all
			// decoded.
			trameTemp = trameTemp.substring(posFin + 1);
			continu = true;
		}
	}
	
	/**
	 * Byte-wise CRC-16 with polynomial 0x1021 and initial value 0xFFFF, computed over the bytes
	 * getBytes() returns for the frame text.
	 */
	private static int calculate_crc(String trame) {
		final int INITIAL = 0xFFFF;

		byte[] buffer = trame.getBytes();

		int crc = INITIAL;
		for (byte b : buffer) {
			// Rotate by 8
			crc = crc >>> 8 | crc << 8;
			crc &= 0xFFFF;

			crc ^= b & 0xFF;

			crc ^= (crc & 0xFF) >> 4;
			crc ^= crc << 12 & 0xFFFF;
			crc ^= (crc & 0xFF) << 5 & 0xFFFF;
		}
		crc &= 0xFFFF;
		return crc;
	}

	/**
	 * traite la trame BLEconnect reçue et met à jour les valeurs/status
	 * 
	 * @param trame
	 *            le message transmis
	 */
	private static void decodeTrame(String trame) {
		try {
			if (trame.charAt(0) == '@') {
				// Once any device is connected, repeated "Device trouve" messages are not printed.
				if (trame.contains("Device trouve") && (connectionSonde >= 2 || connectionBiomoov >= 2 || connectionBioPod >=2 || (batteryBlueback != -1))) {
					// on ne veut pas afficher ces messages pour chaque appareil sans raison
					return;
				}
				System.out.format("    BLEconnect : %s%n", trame.substring(1));
				if (trame.contains("Demarrage de BLEconnect")) {
					// Version check passes only when the startup message ends with the expected
					// version string.
					if (!trame.endsWith(Version.versionBLEconnect)) {
						Platform.runLater(() -> Utils.makeToast("Version de BLEconnect non optimale. Vérifier votre installation"));
					}
				} else if (trame.contains("Demarrage de MacBle")) {
					if (!trame.endsWith(Version.versionMacBle)) {
						Platform.runLater(() -> Utils.makeToast("Version de MacBle non optimale. Vérifier votre installation"));
					}
				}
				return;
			}
			// Fields are separated by ';' and field 0 selects the frame type.
			String[] decoupe = trame.split(";");
			switch (decoupe[0]) {
                case "C":
                    // 'C' frames read C;type;address;...; the address is saved for the next launch
                    // whatever the type, including unknown types.
                    int type = Integer.parseInt(decoupe[1]);
                    switch (type) {
                        case 1:
                        case 2:
                            sondeBT = type;
                            dataReceivedSonde();
                            break;
                        case 3:
                            dataReceivedBiomoov();
                            break;
                        case 4:
                            // Blueback moves from stage 1 to 2 only here; field 3 is the battery
                            // and a nonzero field 4 means charging, which stops the session.
                            if (connectionBlueback == 1) {
                                connectionBlueback = 2;
                                if (Main.currentController instanceof listViewController) {
                                    Platform.runLater(Main.menu::goToHome);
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
                            // The BioPod countdown is reloaded before connectBiopod() sets stage
                            // 2; stage 3 follows on the first 'P1' frame.
                            dataReceivedBioPod = Main.getConfig().timeOutBT;
                            connectBiopod(decoupe);
                            break;
                    }
                    Main.getConfig().setLastAddrBLE(type, decoupe[2]);
                    break;
                case "S":
                    // 'S' frames read S;battery;level1;level2.
                    setBatterySonde(decoupe[1]);
                    levelSonde1 = Integer.parseInt(decoupe[2]);
                    if (levelSonde1 > 30000) {
                        levelSonde1 = 0;
                    }
                    levelSonde2 = Integer.parseInt(decoupe[3]);
                    if (connectionSonde == 2) {
                        Utils.debugInfo("Connexion sonde OK. Bat = %d", batterySonde);
                    }
                    dataReceivedSonde();
                    break;
                case "B":
                    decodeTrameBiomoov(decoupe);
                    break;
                case "P0":
                    setBatteryBioPod(decoupe);
                    break;
                case "P1":
                    dataReceivedBioPod();
                    // Values arrive in tenths, e.g. 123 becomes 12.3.
                    BioPod.setBiopodA(Integer.parseInt(decoupe[1]) / 10.0);
                    break;
                case "P2":
                    BioPod.setBiopodB(Integer.parseInt(decoupe[1]) / 10.0);
                    break;
                case "PLO":
                    // Lead-off state arrives as a hexadecimal bitmask.
                    BioPod.biopodLeadOff = Integer.parseInt(decoupe[1], 16);
                    Utils.debugLine("lead off : %02X", BioPod.biopodLeadOff);
                    break;
                case "PR1":
                    FtpBioPodBrut.addData(decoupe[1]);
                    BioPod.rawBiopodA.decodeBTRawBioPod(decoupe);
                    break;
                case "PR2":
                    BioPod.rawBiopodB.decodeBTRawBioPod(decoupe);
                    break;
                case "PJSON":
                    BioPod.saveJson(decoupe[1]);
                    break;
                case "K":
                    decodeTrameBlueback(trame, decoupe);
                    break;
                case "V":
                    bluebackEnCharge();
                    break;
                case "Z":
                    Utils.debugInfo("trame erreur BLEConnect : " + trame);
					// Codes 3 and 0, and any unlisted code, all show the hardware alert.
					switch (decoupe[1]) {
						case "2": Utils.popupAlert(TransientConfig.translate("activer_BT")); break;
						case "1": Utils.popupAlert(TransientConfig.translate("BT_impossible_OS")); break;
						case "4": Utils.popupAlert(TransientConfig.translate("BT_Mac_interdit")); break;
						case "3": // Bluetooth non supporté ou version SDK du Mac
						case "0": // Echec d'initialisation de la boucle asynchrone
						default: Utils.popupAlert(TransientConfig.translate("BT_impossible_HW"));
					}
					break;
				default:
					Utils.debugInfo("trame BLEconnect inconnue : " + trame);
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each action carries the text command written to the helper's stdin.
	 */
	public enum ActionBLEConnect {
		kill("kill"),
		debutCalibration("BB_debutCalib"), finCalibration("BB_finCalib"), debutAcquisition("BB_debutAcquisition"),
		finAcquisition("BB_finAcquisition"), startBioPodRaw("BP_startRaw"), stopBioPodRaw("BP_stopRaw"),
		startBioPodRaw2("BP_startRaw2"), stopBioPodRaw2("BP_stopRaw2"), biopodGetJson("BP_getJson"),
		biopodCmdWriteInt("BP_cmdWriteInt"), biopodCmdWriteByte("BP_cmdWriteByte");

        final String code;
		ActionBLEConnect(String code) {
			this.code = code;
		}
	}

	public static void bluebackEnCharge() {
		Utils.popupAlert(TransientConfig.translate("blueback_en_charge"));
		stop();
	}

	public static void commandeBLEConnect(ActionBLEConnect actionBLEConnect) {
		try {
			// When os is null or the write fails, the exception is swallowed and nothing is sent.
			os.write(actionBLEConnect.code.getBytes());
			os.write('\n');
			os.flush();
        } catch (Exception e) {
		}
	}
	
	public static void commandeBLEConnect(ActionBLEConnect actionBLEConnect, int command, int valeur) {
		try {
			// Sent as one line, e.g. biopodCmdWriteInt with 3 and 100 gives "BP_cmdWriteInt 3
			// 100".
			os.write(String.format("%s %d %d\n", actionBLEConnect.code, command, valeur).getBytes());
			os.flush();
        } catch (Exception e) {
		}
	}

	public static void decodeTrameBlueback(String trame, String[] decoupe) {
		// 'K' frames read K;MC;level;flag for measurements and K;EC;code for calibration results.
		switch (decoupe[1]) {
		case "MC":
			levelBlueback = Integer.parseInt(decoupe[2]);
			if (Integer.parseInt(decoupe[3]) != 0) {
				bluebackDecollee();
			}
			break;
		case "EC":
			// Bit 0 of the code is blocking and is handled as a detached sensor; any other code
			// goes to the calibration page, or is only logged elsewhere.
			int pb = Integer.parseInt(decoupe[2]);
			Utils.debugInfo("trame reçue : %s", trame);

			// erreur 1 bloquante
			if ((pb & 1) != 0) {
				bluebackDecollee();
			} else {
				if (Main.currentController instanceof TarageController) {
					((TarageController) Main.currentController).retourCalibBlueback(pb);
				} else {
					Utils.debugInfo("retour calib recu hors page de tarage => non traité");
				}
			}
			break;
		default:
			Utils.debugInfo("trame reçue : %s", trame);
		}
	}

	/**
	 * Stops the running session first, then alerts and disconnects.
	 */
	private static void bluebackDecollee() {
		Main.telecommandeStop();
		Utils.popupAlert(TransientConfig.translate("blueback_decollee"));
		stop();
	}

	private static void setBatterySonde(String strBatt) {
		int new_batt = Integer.parseInt(strBatt);
		// The menu is refreshed only when the value changes.
		if (new_batt != batterySonde) {
			batterySonde = new_batt;
			Platform.runLater(() -> Main.menu.updateBattSonde());
		}
	}

	private static void setBatteryBiomoov(String strBatt) {
		int new_batt = Integer.parseInt(strBatt);
		if (new_batt != batteryBiomoov) {
			batteryBiomoov = new_batt;
			Platform.runLater(() -> Main.menu.updateBattBiomoov());
		}
	}

    private static void setBatteryBioPod(String[] strBatt) {
        int new_batt = Integer.parseInt(strBatt[1]);
		// Health is stored on every frame, while the menu update only follows a battery change.
		batteryHealthBioPod = Integer.parseInt(strBatt[2]);
        if (new_batt != batteryBioPod) {
            Utils.debugInfo("Bat Biopod : %d%% (health %d)", new_batt, batteryHealthBioPod);
			batteryBioPod = new_batt;
			Platform.runLater(() -> Main.menu.updateBattBioPod());
        }
    }

	private static void dataReceivedSonde() {
		dataReceivedSonde = Main.getConfig().timeOutBT;
		// Moves stage 1 to 2 and 2 to 3; at 3 only the countdown is reloaded.
		if (connectionSonde == 1 || connectionSonde == 2) {
			connectionSonde += 1;
			Main.menu.changeBTStatus();
		}
	}

	private static void setConnectionBiomoov(int connectionBiomoov) {
		if (SondeBT.connectionBiomoov != connectionBiomoov) {
			// Navigation happens only when stage 3 is entered or left, e.g. 2 to 3 or 3 to 0, but
			// not 1 to 2.
			if ((connectionBiomoov == 3) != (SondeBT.connectionBiomoov == 3)) {
				if (Main.currentController instanceof listViewController ||
						Main.currentController instanceof ProgListController && Main.getCategorie().equals("Balance")) {
					Platform.runLater(() -> Main.menu.goToHome());
				}
			}
			SondeBT.connectionBiomoov = connectionBiomoov;
		}
	}

	/**
	 * A value of 0 means no earlier Biomoov frame; the reference vector starts as (0, 0, 1).
	 */
	private static long lastReceptBiomoov = 0;
	private static double refGonioX = 0, refGonioY = 0, refGonioZ = 1;
	private static void decodeTrameBiomoov(String[] decoupe) {
		setBatteryBiomoov(decoupe[1]);
		if (connectionBiomoov == 2) {
			Utils.debugInfo("Connexion biomoov OK. Bat = %d", batteryBiomoov);
		}
		dataReceivedBiomoov();
		ArrayList<Integer> matrix = new ArrayList<>();
		// 'B' frames read B;battery followed by nine values in fields 2 to 10.
		for (int i = 2 ; i < 11 ; i++) {
			matrix.add(Integer.parseInt(decoupe[i]));
		}
		
		// balance en mm
		int balx = matrix.get(6) * 1000 / 16384;
		int baly = matrix.get(7) * 1000 / 16384;
		biomoovGonioX = matrix.get(0) / 16384.;
		biomoovGonioY = matrix.get(3) / 16384.;
		biomoovGonioZ = matrix.get(6) / 16384.;
		
		long now = System.currentTimeMillis();
		// Position and speed change only when more than 10 ms have passed, e.g. a 3 mm by 4 mm
		// move over 50 ms gives 10 * 5 / 50 = 1.0.
		if (lastReceptBiomoov != 0 && (now - lastReceptBiomoov > 10)) {
			double dx = balx - balanceX;
			double dy = baly - balanceY;
			balanceV = 10 * Math.sqrt(dx*dx + dy*dy) / (now - lastReceptBiomoov);
			balanceX = balx;
			balanceY = baly;
		}
		lastReceptBiomoov = now;
		
		// The angle comes from the normalised dot product, e.g. (1, 0, 0) against reference (0, 0,
		// 1) gives acos(0) = 90 degrees, and a zero vector gives NaN.
		double scalaire = biomoovGonioX * refGonioX + biomoovGonioY * refGonioY + biomoovGonioZ * refGonioZ;
		double biomoov2 = biomoovGonioX * biomoovGonioX + biomoovGonioY * biomoovGonioY + biomoovGonioZ * biomoovGonioZ;
		double ref2 = refGonioX * refGonioX + refGonioY * refGonioY + refGonioZ * refGonioZ;
		scalaire = scalaire / Math.sqrt(biomoov2 * ref2);
		biomoovGonio = Math.acos(scalaire) * 180 / Math.PI;
	}
	
	/**
	 * Makes the current orientation the zero-angle reference for later frames.
	 */
	public static void setRefGonio() {		
		refGonioX = biomoovGonioX;
		refGonioY = biomoovGonioY;
		refGonioZ = biomoovGonioZ;
	}

	private static void dataReceivedBiomoov() {
		dataReceivedBiomoov = Main.getConfig().timeOutBT;
		// Each data frame moves the stage up by one until 3.
		if (connectionBiomoov <3) {
			setConnectionBiomoov(1 + connectionBiomoov);
			Main.menu.changeBTStatus();
		}
	}

	public static void connectBiopod(String[] decoupe) {
		connectionBioPod = 2;
		// Fields 3 to 7 of the BioPod 'C' frame hold serial number, model, firmware, hardware and
		// id.
		Main.getConfig().numSerieBiopod = Integer.parseInt(decoupe[3]);
		Main.getConfig().modelBiopod = Integer.parseInt(decoupe[4]);
		Main.getConfig().fwBiopod = Maths.readableDecOfHex(Integer.parseInt(decoupe[5]));
		Main.getConfig().hwBiopod = Integer.parseInt(decoupe[6]);
		Main.getConfig().idBiopod = Integer.parseInt(decoupe[7]);
		Utils.debugInfo(
				"--------------- Connexion Bluetooth Biopod BF-%05d (model %d) ---------------%n" +
				"    FW : %d ; HW : %d ; id : %d",
				Main.getConfig().numSerieBiopod, Main.getConfig().modelBiopod, Main.getConfig().fwBiopod,
				Main.getConfig().hwBiopod, Main.getConfig().idBiopod);
		CloudManager.connectBiopod();
		// The command table is read from the local JSON file; if that fails, the helper is asked
		// for it with BP_getJson.
		try {
			BioPod.commandesBiopod = Utils.fromJsonFileWithException(BioPod.getCommandePath(), CommandesBiopod.class);
		} catch (Exception ignored) {
			commandeBLEConnect(ActionBLEConnect.biopodGetJson);
		}
	}

    private static void dataReceivedBioPod() {
        dataReceivedBioPod = Main.getConfig().timeOutBT;
        // Stage 3 is reached only from 2, which connectBiopod() sets, so data arriving before the
        // connect frame does not mark the BioPod connected.
        if (connectionBioPod == 2) {
            Utils.debugInfo("Data received biopod OK");
            connectionBioPod = 3;
            Main.menu.changeBTStatus();
        }
    }

}

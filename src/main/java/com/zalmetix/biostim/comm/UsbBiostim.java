/*
 * Drives a stimulation device over a serial port with jSSC, using a text protocol of frames that
 * start with '&' and come in two protocol versions (0 and 1) that differ in payload layout and
 * scaling. initConnexion opens the port, runs the handshake and then stays in a watchdog loop
 * until data stops arriving, after which closeConnexion resets everything. Outgoing commands go
 * through a one-at-a-time queue: a command that expects a reply blocks the next one until a
 * decoder clears attenteReponse. Incoming bytes arrive in rs232SerialEvent, which splits them into
 * frames for decodeTrame and its per-version decoders. Those decoders update shared static state:
 * raw channel readings, gains, safety windows and the connection status read by the rest of the
 * application.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.configuration.Autotest;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortList;

public abstract class UsbBiostim {

	/**
	 * Null whenever no connection is open; closeConnexion sets it back to null after closing the
	 * port.
	 */
	public static SerialPort serialPort;

	/**
	 * Time in milliseconds at which the port was last opened.
	 */
	public static long openDate;
	/**
	 * Connection state: 0 means idle, 1 means a port is being tried, and 2 means the device
	 * answered the handshake. Most sending and decoding only proceeds at 2.
	 */
	public static int connexionBioStim = 0;
	public static boolean isL1 = false; // distingue la vérification de connexion (&l0) de la connexion effective (&l1)
	/**
	 * Name of the port being tried or in use; closeConnexion only acts on the port when this is
	 * non-null.
	 */
	public static String portOuvert = null;

	/**
	 * Last emergency-stop state received, so that manageArretUrgence reacts only to changes.
	 */
	private static int etatPoire = 0;
	/**
	 * Receive buffer that keeps an unfinished frame between serial events until its remaining
	 * bytes arrive.
	 */
	private static String trameTemp = "";
	/**
	 * Set from the last '&j' command sent, so that the '&j' reply can tell a start from a stop.
	 */
	private static boolean activationGenerateur;
	private static int nbStartStim;
	/**
	 * Multiplier for each safety decrement; the '&l' handshake sets it to 0.4 for protocol 0 and
	 * 0.5 for protocol 1.
	 */
	public static double deltaStim = 0.5;// pas de sécurité à appliquer pour décrémentation amplitude sortie en %

	/**
	 * Channel readings already scaled by the current gain's full-scale value, plus the pressure
	 * readings.
	 */
	public static double voieBfbABrut, voieBfbBBrut, voiePressionBrut, voiePression2Brut;
	/**
	 * Gain index last sent for each channel; getGainReel turns it into a full-scale value.
	 */
	private static int gainVoieA, gainVoieB;
	// temps après initGenerateur ou changement gain pour ignorer les valeurs ADC des voies gain car n'est plus valide
	// (plus voie de gain)
	private static long invalidTimeA = 0;
	/**
	 * Epoch-millisecond deadlines before which new ADC samples for channels A and B are discarded.
	 */
	private static long invalidTimeB = 0;
	/**
	 * Window applied after a gain change (selectCalibre).
	 */
	private static final long dureeInvalidCalibre = 250; // ms
	/**
	 * Window applied after the generator is stopped (activateGenerateur with actif false).
	 */
	private static final long dureeInvalidStim = 2000; // ms
	/**
	 * True while the remote reports a held key, so that the release frame can be told apart from a
	 * single press.
	 */
	private static boolean maintien;
	//on disabe l'augmentation de l'amplitude pour éviter d'augmenter l'amplitude lorsqu'on est en sécurité ou après
	private static long disableSecuStim, disableIncrStim, disableIncrStim2;

	// réponse biostim
	static boolean receptionTrameG = false;
	/**
	 * Cleared by sendMessageSync and set again by each watchdog pass; if it is still true one pass
	 * later, nothing was sent for 300 ms.
	 */
	static boolean aucunEnvoie; // aucun message envoyé depuis le dernier cycle de surveillance

	// file des messages
	public static int nbComErrors = 0;
	/**
	 * Pending commands, kept index-aligned with typeMsgEnAttente, which says whether each one
	 * waits for a reply. Both lists are changed only inside the synchronized send methods, apart
	 * from the clear in initConnexion.
	 */
	private static final ArrayList<String> messagesEnAttente = new ArrayList<>();
	private static final ArrayList<Boolean> typeMsgEnAttente = new ArrayList<>();
	/**
	 * True while the last command sent still waits for its reply; while it is set, new commands
	 * are queued instead of written.
	 */
	static boolean attenteReponse = false;

	static boolean searchBiostim() {
		return connexionBioStim == 0;
	}

	/**
	 * tryLock on this lock makes a second connection attempt return at once while one is running.
	 */
	private static final ReentrantLock mutexInit = new ReentrantLock();
	/**
	 * Last amplitude seen for channels A and B, used by amplitudeVoie to detect increases.
	 */
	private static double prevValStim;
	private static double prevValStim2;

	static void initConnexion(String portName) {
		// Nothing at all happens if another thread already holds the lock.
		if (mutexInit.tryLock()) {
			try {
				// ************** initialisation connexion Megastim *****************
				connexionBioStim = 1; // état "recherche port"
				portOuvert = portName; // selection port "portOuvert"
				Utils.debugInfo("Trying Biostim Port " + portOuvert);
				serialPort = new SerialPort(portOuvert);
				serialPort.openPort();
				openDate = System.currentTimeMillis();
				Thread.sleep(300);
				// 19200 baud, 8 data bits, 1 stop bit, even parity; with jSSC's last two
				// arguments, RTS is off and DTR is on.
				serialPort.setParams(SerialPort.BAUDRATE_19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN, false, true);
				serialPort.addEventListener(UsbBiostim::rs232SerialEvent);
				// Commands queued for a previous port are discarded so they are not replayed on
				// this one.
				messagesEnAttente.clear();
				typeMsgEnAttente.clear();
				serialPort.setDTR(false);
				Utils.sleep(200);
				serialPort.setDTR(true);
				Utils.sleep(300);
				isL1 = false;
				// Sent directly rather than queued, because sendMessageAsync drops everything
				// until connexionBioStim reaches 2, and only the '&l' reply sets that state.
				sendMessageSync("&l0;1");
				Utils.sleep(300);
				serialPort.setDTR(true);
				Utils.sleep(300);
				serialPort.setDTR(false);
				Utils.sleep(300);
				serialPort.setDTR(true);
				Utils.sleep(300);
				// Lets the '&l' decoder log "connection OK" only for this second probe, not for
				// the first check.
				isL1 = true;
				sendMessageSync("&l1;1");
				Utils.sleep(500);
				// These queued commands are sent only if the '&l' reply has already moved the
				// state to 2; otherwise they are dropped.
				sendMessageAsync("&i", true);
				initBioStim();
				initTarrage();
				receptionTrameG = false;
				double timeWithoutComm = 0;
				// The loop runs only once the handshake reply has set state 2; if it has not,
				// control falls straight through to the finally block and the port is closed.
				while (connexionBioStim > 1) {
					if (receptionTrameG) {
						receptionTrameG = false;
						timeWithoutComm = 0;
					} else {
						// Each 300 ms pass without an '&g' data frame adds 0.3, so about 3 s of
						// silence (11 passes) ends the connection.
						timeWithoutComm += 0.3;
					}
					if (timeWithoutComm > 3) {
						Utils.debugInfo("3s sans donnee BioStim sur %s (ports : %s)", portOuvert,
								Arrays.toString(SerialPortList.getPortNames()));
						break;
					}
					// If nothing was sent during the last pass, a lost reply is assumed: the wait
					// is cleared and the queue is drained so it cannot stall forever.
					if (aucunEnvoie) {
						attenteReponse = false;
						nextMessageAsync();
					}
					aucunEnvoie = true;
					Utils.sleep(300);
				}
			} catch (Exception e) {
				Utils.debugLine(e, 1, "%s", e);
			} finally {
				// ********************** fermeture connexion *********************
				closeConnexion();
				mutexInit.unlock();
			}
		}
	}

	static void closeConnexion() {
		if (portOuvert != null) {
			// Losing the link with state 2 while a program runs stops the program and reports the
			// loss through CloudManager on the JavaFX thread.
			if (connexionBioStim == 2 && Main.progEnCours != null) {
				Main.telecommandeStop();
				Platform.runLater(() -> CloudManager.sendJdd("Perte de Com Biostim en cours de programme"));
			}
			Utils.debugInfo("Close connexion Biostim");
			if (serialPort != null) {
				try {
					// Errors while detaching or closing are swallowed, so cleanup still reaches
					// the state reset below.
					serialPort.removeEventListener();
					if(serialPort.isOpened()){
						serialPort.setDTR(false);
					}
				} catch (Exception e) {
				}
				try {
					serialPort.closePort();
				} catch (Exception e) {
				}
				serialPort = null;
			} else {
				Utils.debugInfo("Connexion Biostim already close");
			}
			Utils.sleep(500);
			portOuvert = null;
		}
		// The home status is refreshed only when the state actually changes.
		if (connexionBioStim != 0) {
			connexionBioStim = 0;
			Main.menu.changeHomeStatus();
		}
	}

	/**
	 * Builds the '&a1' command with 16 semicolon-separated fields (17 in protocol 1, which adds
	 * the rest flag) and queues it, then, if needed, an '&a2' command for the second channel. The
	 * second channel shares the frequency, delay, L2, waveform and L3 settings with the first.
	 * Finally it starts the generator.
	 */
	public static void initStimInnervee(int nbVoie, long tTravail, long tRepos, long tMontee, long tDescente,
										long tTravail2, long tRepos2, long tMontee2, long tDescente2, int bFrequence, int frequenceMotif, int lImpulsion, int frequenceMotif2,
										int lImpulsion2, int delai2Impulsion, int largeurL2, int frequenceL2, int dissymetrique, int hauteTension, int impMonophasique,
										int polarite, int largeurL3, int frequenceF3, boolean reposActif, boolean reposActif2) {
		try {
			// Sets the end of the window during which securiteVoieA/B lower no amplitude after a
			// start.
			disableSecuStim = System.currentTimeMillis()+Main.getConfig().ignoreSecu; // ignore la sécurité amplitude pendant ignoreSecu ms
	
			String initStimulation = "&a1;";
			initStimulation += tTravail + ";";
			initStimulation += tRepos + ";";
			initStimulation += tMontee + ";";
			initStimulation += tDescente + ";";
	
			initStimulation += bFrequence + ";";
			initStimulation += frequenceMotif + ";";
			initStimulation += lImpulsion + ";";
			initStimulation += delai2Impulsion + ";";
			initStimulation += largeurL2 + ";";
			initStimulation += frequenceL2 + ";";
	
			initStimulation += dissymetrique + ";";
			initStimulation += hauteTension + ";";
			initStimulation += impMonophasique + ";";
			initStimulation += polarite + ";";
	
			initStimulation += largeurL3 + ";";
			initStimulation += frequenceF3;
			if (Main.getConfig().versionProtocole == 1)
				initStimulation += ";" + (reposActif ? 1 : 0);
			sendMessageAsync(initStimulation, true);
	
			// In protocol 1 the second channel is configured whenever the device has more than one
			// stimulation channel, even if only one channel is requested.
			if (nbVoie > 1 || Main.getConfig().versionProtocole == 1 && Main.getConfig().nbVoiesStim() > 1) {
				String initStimulation2 = "&a2;";
				initStimulation2 += tTravail2 + ";";
				initStimulation2 += tRepos2 + ";";
				initStimulation2 += tMontee2 + ";";
				initStimulation2 += tDescente2 + ";";
		
				initStimulation2 += bFrequence + ";";
				initStimulation2 += frequenceMotif2 + ";";
				initStimulation2 += lImpulsion2 + ";";
				initStimulation2 += delai2Impulsion + ";";
				initStimulation2 += largeurL2 + ";";
				initStimulation2 += frequenceL2 + ";";
		
				initStimulation2 += dissymetrique + ";";
				initStimulation2 += hauteTension + ";";
				initStimulation2 += impMonophasique + ";";
				initStimulation2 += polarite + ";";
		
				initStimulation2 += largeurL3 + ";";
				initStimulation2 += frequenceF3;
				if (Main.getConfig().versionProtocole == 1)
					initStimulation2 += ";" + (reposActif2 ? 1 : 0);
				sendMessageAsync(initStimulation2, true);
			}
	
			UsbBiostim.activateGenerateur(nbVoie, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the '&j' start/stop commands between '&k' markers ('&k0' and '&k1' in protocol 1).
	 * When stopping, both amplitudes are zeroed first. Resets the start-reply counter read by
	 * getNbStartStim.
	 */
	public static void activateGenerateur(int nbVoie, boolean actif) {
		try {
			nbStartStim = 0;
			String strActif = actif ? "1" : "0";
			if (Main.getConfig().versionProtocole == 0) {
				sendMessageAsync("&k", true);
				if (!actif) {
					amplitudeVoie(0, 0.);
					if (nbVoie > 1)
						amplitudeVoie(1, 0.);
				}
				sendMessageAsync("&j0;" + strActif, true);
				if (nbVoie > 1)
					sendMessageAsync("&j1;" + strActif, true);
				sendMessageAsync("&k", true);
			} else { // multi voies sur v1
				sendMessageAsync("&k0", true);
				if (!actif) {
					amplitudeVoie(0, 0.);
					amplitudeVoie(1, 0.);
				}
				// The value after '&j' is 1 for a single-channel device and 3 otherwise, so one
				// command addresses both channels.
				sendMessageAsync("&j" + (Main.getConfig().nbVoiesStim() == 1 ? 1 : 3) + ";" + strActif, true);
				// After a start in protocol 1, both amplitudes are sent as 0.
				if (actif) {
					amplitudeVoie(0, 0.);
					amplitudeVoie(1, 0.);
				}
				sendMessageAsync("&k1", true);
			}
			if (!actif) {
				try {
					// The readings fall back to the program's base values, and new ADC samples are
					// ignored for 2000 ms after the stop. Any failure, such as no running program,
					// is ignored.
					voieBfbABrut = Biostim.voieBfbA = Main.progEnCours.getBase(Biostim.voie_A);
					voieBfbBBrut = Biostim.voieBfbB = Main.progEnCours.getBase(Biostim.voie_B);
				} catch (Exception ignored) {}
				invalidTimeA = invalidTimeB = System.currentTimeMillis() + dureeInvalidStim;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the amplitude of a channel (0 = A, 1 = B) as a percentage and records increases. A
	 * rise of more than 0.1 above the last value while a program runs blocks further increases for
	 * a delay that depends on frequency. Example: freq 10 gives min(200, 1200/10) = 120 ms; freq 5
	 * gives min(200, 240) = 200 ms; 60 and above keeps 20 ms.
	 */
	public static void amplitudeVoie(int numVoie, double valPourcent) {
		double prev = numVoie == 0 ? prevValStim : prevValStim2;
		if (Main.progEnCours != null && valPourcent > prev+0.1){
			int deltams = 20;
			int freq = numVoie == 0 ? Main.progEnCours.currentPageProgram.getFreq() : Main.progEnCours.currentPageProgram.getFreq2();
			if(freq < 60){
				deltams = Math.min(200,1200/freq);
			}
			if(numVoie == 0) disableIncrStim = System.currentTimeMillis() + deltams;
			else disableIncrStim2 = System.currentTimeMillis() + deltams;
			// Without a running program, an increase does not update prev; a decrease always does.
			prev = valPourcent;
		} else if (valPourcent < prev) {
			prev = valPourcent;
		}
		if (numVoie == 0) prevValStim = prev;
		else prevValStim2 = prev;
		try {
			int val;
			if (Main.getConfig().versionProtocole != 0) {
				// Protocol 1 uses units of 0.5 %: 50 % becomes 100. Protocol 0 scales to 0..255:
				// 50 % becomes (int) 127.5 = 127.
				val = (int) (valPourcent * 2.);
			} else {
				val = (int) (valPourcent * 255. / 100.);
			}
			String ampVoie = "&d";
			ampVoie += numVoie + ";";
			ampVoie += val;
			UsbBiostim.sendMessageAsync(ampVoie, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never returns: it queues '&y' every 700 ms without waiting for a reply, so it has to run on
	 * its own thread.
	 */
	public static void activerChienGarde() {
		String message = "&y";
		while (true) {
			UsbBiostim.sendMessageAsync(message, false);
			Utils.sleep(700);
		}
	}

	/**
	 * Sets the starting gains: index 1 for both channels in protocol 1; in protocol 0, index 7 for
	 * both channels and 0 for a third input whose gain is not recorded.
	 */
	static void initTarrage() {
		try {
			if (Main.getConfig().versionProtocole != 0) {
				paramBfb(0, 1);
				paramBfb(1, 1);
			} else {
				paramBfb(0, 7);
				paramBfb(1, 7);
				paramBfb(2, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the gain for channel 0 or 1 before queuing '&f' with the 1-based input number; for
	 * example channel 0 with gain 7 in protocol 0 gives "&f1;7;0".
	 */
	private static void paramBfb(int voie, int gain) {
		try {
			if (voie == 0) {
				gainVoieA = gain;
			} else if (voie == 1) {
				gainVoieB = gain;
			}

			String message = "&f";
			message += (voie + 1) + ";";
			message += gain;
			if (Main.getConfig().versionProtocole == 0)
				message += ";0";
			UsbBiostim.sendMessageAsync(message, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the gain whose full-scale value still covers max, keeping a 5 % margin in protocol 0
	 * and 10 % in protocol 1. Example in protocol 0 with max 100: 7 (13.3), 6 (26.6) and 5 (52.25)
	 * are too small, so 4 (0.95·111 = 105.45) is kept. Only channels A and B are handled.
	 */
	public static void selectCalibre(int voie, double max) {
		if (voie > Biostim.voie_B)
			return;
		int gain;
		if (Main.getConfig().versionProtocole == 0) {
			gain = 7;
			while (gain > 0 && max > 0.95 * getGainReel(gain))
				gain--;
		} else {
			gain = 1;
			if (max > 0.9 * getGainReel(1))
				gain = 0;
		}
		// change le gain de la voie si le calibre choisi diffère du calibre courant
		if (voie == Biostim.voie_A && gain != getGainVoieA()) {
			paramBfb(voie, gain);
			// Samples taken right after the change would still use the old gain, so they are
			// skipped for 250 ms.
			invalidTimeA = System.currentTimeMillis() + dureeInvalidCalibre;
		} else if (voie == Biostim.voie_B && gain != getGainVoieB()) {
			paramBfb(voie, gain);
			invalidTimeB = System.currentTimeMillis() + dureeInvalidCalibre;
		}

	}

	/**
	 * Queues the initialisation command; protocol 0 sends a fixed parameter list, protocol 1 only
	 * "&e1".
	 */
	public static void initBioStim() {
		String initBioStim;
		if (Main.getConfig().versionProtocole == 0){
			initBioStim = "&e1;32;1;1;1;1;1;0;0;0;0;0;0;";
		} else {
			initBioStim = "&e1";
		}
		UsbBiostim.sendMessageAsync(initBioStim, true);
	}

	/**
	 * Writes at once only when no reply is pending and the queue is empty, which keeps commands in
	 * order. Everything is dropped while connexionBioStim is below 2.
	 */
	public static synchronized void sendMessageAsync(String message, Boolean expectReponse) {
		try {
			if (connexionBioStim >= 2) {
				if (!attenteReponse && messagesEnAttente.isEmpty()) {
					UsbBiostim.sendMessageSync(message);
					attenteReponse = expectReponse;
				} else {
					messagesEnAttente.add(message);
					typeMsgEnAttente.add(expectReponse);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the serial listener and the watchdog. It sends queued commands in order, with 20
	 * ms between them, and stops at the first one that expects a reply.
	 */
	static synchronized void nextMessageAsync() {
		try {
			boolean first = true;
			while (!attenteReponse && !messagesEnAttente.isEmpty()) {
				if (!first)
					Thread.sleep(20);
				first = false;
				sendMessageSync(messagesEnAttente.get(0));
				// The reply flag is set before removal, so a reply-expecting command ends the loop
				// after it is sent.
				attenteReponse = typeMsgEnAttente.get(0);
				messagesEnAttente.remove(0);
				typeMsgEnAttente.remove(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the frame as the command bytes, then CR (13), then the checksum byte. Write errors
	 * are only logged.
	 */
	private static void sendMessageSync(String message) {
		try {
			aucunEnvoie = false;
			if (message.startsWith("&d") && !message.endsWith(";0")) {
				Utils.debugInfo("niveau voie %s : %s", message.charAt(2) == '0' ? "A" : "B", message.substring(4));
			}
			if (message.charAt(1) == 'j') {
				// For "&j0;1" or "&j3;1" the fifth character is the start/stop flag read later by
				// the '&j' reply decoders.
				activationGenerateur = message.charAt(4) == '1';
			}

			byte[] temp = message.getBytes();

			final byte[] msg = new byte[temp.length + 2];
			System.arraycopy(temp, 0, msg, 0, temp.length);
			msg[temp.length] = 13;
			msg[temp.length + 1] = calculCRC(message);
			UsbBiostim.serialPort.writeBytes(msg);
		} catch (Exception e) {
			Utils.debugInfo("Erreur envoi message : " + e);
		}
	}

	/**
	 * Sum of the character codes modulo 256; for "&k", 38 + 107 = 145.
	 */
	private static byte calculCRC(String message) {
		int crc = 0;
		for (int i = 0; i < message.length(); i++) {
			crc += message.charAt(i);
		}
		crc = crc % 256;
		return (byte) crc; // CRC = somme % 256
	}

	/**
	 * Routes a frame by its second character. partiel marks the unfinished tail still held in
	 * trameTemp; trameTemp is emptied only once that tail is judged complete or useless, so
	 * incomplete data keeps accumulating.
	 */
	private static void decodeTrame(String trame, boolean partiel) {

		// Before the handshake completes, anything other than an '&l' frame is treated as noise.
		if (connexionBioStim < 2 && (trame.length() <= 2 || trame.charAt(0) != '&' || trame.charAt(1) != 'l')) {
			Utils.debugInfo("bruit dans la com au démarrage");
			return;
		}
		if (trame.charAt(0) == '&' && trame.length() > 2) {
			switch (trame.charAt(1)) {
			// commun à toutes les versions
				case 'm': // télécommande
					decodeTrameTelecommande(trame,partiel);
					break;
				case 'l': // &l connexion
					attenteReponse = false;
					// A 4-character reply with CR right after "&l" means protocol 0: the device
					// key and the derived serial number come from Security instead of from an '&i'
					// reply.
					if (trame.length() == 4 && trame.charAt(2) == '\r') {
						// &l (longueur 4)
						Main.telecommandeStop();
						Utils.debugInfo("--------------- Connexion Megastim OK ---------------");
						connexionBioStim = 2;
						deltaStim = 0.4;
						if (partiel)
							trameTemp = "";
						Security.checkKeyV0();
						Main.getConfig().setCavaliers(0);
						Main.getConfig().setVersionProtocole(0);
						Main.getConfig().setIdBiostim(Security.getHardKey());
						Main.getConfig().setNumero_serie(99000000 + Main.getConfig().idBiostim);
					} else if (trame.length() == 5) {
						// &l (longueur 5)
						Main.telecommandeStop();
						if (isL1) {
							// pas d'affichage dans le log de la vérification de connexion
							Utils.debugInfo("--------------- Connexion Biostim OK --------------- ");
						}
						connexionBioStim = 2;
						// A 5-character reply carries the protocol version as a digit, for example
						// "&l1" followed by two more bytes gives version 1.
						Main.getConfig().setVersionProtocole((trame.charAt(2) - '0'));
						deltaStim = 0.5;
						if (partiel)
							trameTemp = "";
					}
					Utils.debugInfo("Reponse &l (connexion) " + trame.length() + " : version protocole " + Main.getConfig().versionProtocole);
					Main.menu.changeHomeStatus();
					decodeTrameTelecommande(trame,partiel);
					break;
				case 'd': // &d Réponse « OK » à l’envoi d’une commande 2
				case 'a': // &a Réponse « OK » à l’envoi d’une commande 6
				case 'f': // &f Réponse « OK » à l’envoi d’une commande de calibration 8
				case 'k': // &k Réponse « OK » à une demande/annulation de fin d’émission 10
				case 'e': // &e Réponse « OK » à l’initialisation de la com
				case 'y': // &y Réponse « OK » à l’envoi d’une commande 12
					// A complete frame, or a tail that already has 4 characters, counts as the
					// acknowledgement and frees the queue.
					if (!partiel || trame.length() == 4) { // délimiteur trouvé ou réponse simple
						attenteReponse = false;
						if(partiel) trameTemp = "";
					}
					break;
				default:
					// Any version other than 0 uses the protocol 1 decoder.
					switch (Main.getConfig().versionProtocole) {
						default:
							decodeTrameV1(trame,partiel);
							break;
						case 0:
							decodeTrameV0(trame,partiel);
							break;
					}
			}
		} else if (( trame.length() ==2 && trame.charAt(0) == '\r' && trame.charAt(1) == '\0')
				|| (trame.length() == 1 && (trame.charAt(0) == '\r' || trame.charAt(0) == '\0'))) {
			// apparemment c'est normal de le recevoir à la connexion (nettoyage buffer)
			if (partiel)
				trameTemp = "";
		} else if (trame.charAt(0) != '&') {
			// gestion du décalage au démarrage
			if (connexionBioStim == 2) {
				// Once connected, garbage without a leading '&' is counted in nbComErrors and
				// logged as decimal byte values, then discarded.
				nbComErrors++;
				String msg = " Erreur Message Inconnu sans & (" + trame.length() + ") ->";
				for (int i = 0; i < trame.length(); i++) {
					msg = String.format("%s %03d", msg, trame.charAt(i) & 0xFF);
				}
				Utils.debugInfo(msg);
			}
			if (partiel)
				trameTemp = "";
		}
	}

	private static void decodeTrameV1(String trame, boolean partiel) {
		switch (trame.charAt(1)) {
			// Parses "&i" + version;serial;id;jumpers; followed by the emergency state digit, one
			// more character, the internal memory value and 3 trailing characters. If any of the
			// four ';' is missing, the reply is logged and nothing is stored.
			case 'i': // &i
				if (!partiel) {
					attenteReponse = false;
					int posVersion = trame.indexOf(';', 2);
					int posSerie = trame.indexOf(';', posVersion+1);
					int posId = trame.indexOf(';', posSerie+1);
					int posCavalier = trame.indexOf(';', posId+1);
					if(posVersion == -1 || posSerie == -1 || posId == -1 || posCavalier == -1){
						Utils.debugInfo("Reponse &i incoherente : trame non interprétée");
						break;
					}
					Main.getConfig().setVersion_biostim(trame.substring(2,posVersion));
					Main.getConfig().setIdBiostim(Integer.parseInt(trame.substring(posSerie+1,posId)));
					Main.getConfig().setNumero_serie(Integer.parseInt(trame.substring(posVersion+1,posSerie)));
					Main.getConfig().setCavaliers(Integer.parseInt(trame.substring(posId+1,posCavalier)));

					int etat = trame.charAt(posCavalier+1) - '0';//état arrêt urgence
					manageArretUrgence(etat);
					Main.getConfig().setMem_interne(Integer.parseInt(trame.substring(posCavalier+3,trame.length()-3)));

					Utils.debugInfo("Reponse &i\n" +
							"    numero de version: " + Main.getConfig().version_biostim + "\n" +
							"    num serie: " + Main.getConfig().numero_serie + "\n" +
							"    id biostim: " + Main.getConfig().idBiostim + "\n" +
							"    cavaliers: " + Main.getConfig().posCavaliers + "\n" +
							"    etat systeme: " + etat + "\n" +
							"    mem interne: " + Main.getConfig().mem_interne);
					// The version check runs on a new thread so the serial listener is not
					// blocked.
					new Thread(CloudManager::checkLatestVersionAndActivation).start();
				}
				break;
			case 'q': // &q
				// A tail shorter or longer than 4 characters waits for more bytes.
				if (partiel && trame.length() != 4) { // délimiteur non trouvé, on attend le prochain paquet
					break;
				}
				Utils.debugInfo("Reponse &q (code " + trame.charAt(2) + ")");
				attenteReponse = false;
				if(partiel) trameTemp = "";
				boolean isOK = trame.charAt(2) == '0';
				if (isOK) {
					Utils.popupAlert("commande OK");
				} else {
					Utils.popupAlert("erreur dans la commande");
				}
				break;
			case 'j':
				if (partiel && trame.length() != 4) { // délimiteur non trouvé, on attend le prochain paquet
					break;
				}
				attenteReponse = false;
				if(partiel) trameTemp = "";
				if(activationGenerateur){
					// Each start acknowledgement adds 2 here, while protocol 0 adds 1.
					nbStartStim += 2;
					Utils.debugInfo("Reponse &j (activation generateur)");
				} else {
					Utils.debugInfo("Reponse &j (arret generateur)");
				}
				break;
			case 'r': // &r arrêt d'urgence
				Utils.debugInfo("Arrêt d'urgence");
				Main.telecommandeStop();
				if (trame.length() > 2) {
					manageArretUrgence(trame.charAt(2) - '0');
				}
				break;
			case 'g':
				// Layout: "&g", a length byte, a safety bitfield (bit 0 for A, bit 1 for B), then
				// big-endian pairs. The length byte value 11 gives (11-3)/2 = 4 values and a frame
				// of 13 characters.
				if(!partiel && trame.length() > 10){
					receptionTrameG = true;
					// '&g' nb_donnees bitfield sécurité, puis 2 octets par valeur (voies A/B, pressions)
					int nbVal = (trame.charAt(2)-3)/2;
					if((trame.charAt(3) & 1) != 0) securiteVoieA();
					if((trame.charAt(3)& 2) != 0) securiteVoieB();
					if (nbVal > 0) setVoieBfbABrut((trame.charAt(4) & 255) * 256 + (trame.charAt(5) & 255));
					if(nbVal > 1) setVoieBfbBBrut((trame.charAt(6) & 255) * 256 + (trame.charAt(7) & 255));
					// Pressure is high·25.6 + low·0.1; bytes 1 and 4 give 25.6 + 0.4 = 26.0.
					if(nbVal > 2) setVoiePressionBrut((trame.charAt(8) & 255)*25.6+(trame.charAt(9) & 255)*0.1);
					if(nbVal > 3) setVoiePression2Brut((trame.charAt(10) & 255)*25.6+(trame.charAt(11) & 255)*0.1);
				}
				break;
			default:
				// Unknown frames also clear the wait, so the queue does not stall on an
				// unrecognised reply.
				attenteReponse = false;
				if (connexionBioStim == 2) {
					nbComErrors++;
					String msg = " Erreur Message Inconnu v1 (" + trame.length() + ") ->";
					for (int i = 0; i < trame.length(); i++) {
						msg = String.format("%s %03d", msg, trame.charAt(i) & 0xFF);
					}
					Utils.debugInfo(msg);
				}
				break;
		}
	}

	/**
	 * Acts only when the state changes: 1 and 2 show translated alerts, other values are only
	 * stored, and the home status is refreshed each time.
	 */
	private static void manageArretUrgence(int etat){
		if(etatPoire!= etat){
			if(etat == 1) {
				Utils.popupAlert(TransientConfig.translate("poire_debranchee"));
			}
			else if(etat == 2){
				Utils.popupAlert(TransientConfig.translate("arret_urgence_alerte"));
			}
			etatPoire = etat;
			Main.menu.changeHomeStatus();
		}
	}

	private static void decodeTrameV0(String trame, boolean partiel) {
		switch (trame.charAt(1)) {
			case 'g':
				// Protocol 0 layout: one byte per channel at positions 5 and 6, pressure at 7
				// scaled from 0..255 to 0..100 (255 / 2.55 = 100), and the safety bitfield at
				// position 10.
				if(!partiel && trame.length() > 10){
					receptionTrameG = true;
					setVoieBfbABrut(trame.charAt(5) & 255);
					setVoieBfbBBrut(trame.charAt(6) & 255);
					setVoiePressionBrut((trame.charAt(7) & 255)/2.55);
					if((trame.charAt(10) & 1) != 0) securiteVoieA();
					if((trame.charAt(10) & 2) != 0) securiteVoieB();
				}
				break;
			case 'j':
				if (partiel && trame.length() != 4) { // délimiteur non trouvé, on attend le prochain paquet
					break;
				}
				attenteReponse = false;
				if(partiel) trameTemp = "";
				if(activationGenerateur){
					nbStartStim++;
					Utils.debugInfo("Reponse &j (activation generateur)");
				} else {
					Utils.debugInfo("Reponse &j (arret generateur)");
				}
				break;
			case 'i':
				if (!partiel && trame.length() > 6) {
					attenteReponse = false;
					String version = trame.substring(2,7);
					Utils.debugInfo("Reponse &i (numero de version : " + version + ")");
					Main.getConfig().setVersion_biostim(version);
					new Thread(CloudManager::checkLatestVersionAndActivation).start();
				}
				break;
			case 'r': // &r arrêt d'urgence
				Utils.debugInfo("Arrêt d'urgence");
				// The stop runs on the JavaFX application thread.
				Platform.runLater(() -> {
					try {
						Main.main.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				break;
			default:
				attenteReponse = false;
				if (connexionBioStim == 2) {
					nbComErrors++;
					String msg = " Erreur Message Inconnu v0 (" + trame.length() + ", " + trame.charAt(1) + ") ->";
					for (int i = 0; i < trame.length(); i++) {
						msg = String.format("%s %03d", msg, trame.charAt(i) & 0xFF);
					}
					Utils.debugInfo(msg);
				}
				break;
		}
	}

	/**
	 * Only 7-character frames are acted on. The third character is the press state and the fifth
	 * is the key, so "&m" reaches the key switch even when the press state is unknown.
	 */
	private static void decodeTrameTelecommande(String trame, boolean partiel) {
		// "&m"+état appui+","+touche+...
		// mode 'maintenu' où la télécommande envoie la trame en continu
		// Lecture action "1"/"2" (appui, poursuite appui) puis relachement "0" parmi les touches "A" (stop), "B" (pause), E (A-), F (A+), G (A+ et B+), H (B+), K (A- et B-), L (B-)
		if (trame.length() == 7) {
			if(partiel) trameTemp = "";
			Utils.debugInfo("trame telecomande &m : %c (%d)", trame.charAt(4), trame.length());
			boolean finAppui = false;
			switch (trame.charAt(2)) { // gestion 'maintenu'
				case '1':
				case '2':
					maintien = true;
					break;
				case '0':
					// The release triggers the pause only if it ends a held press; a release
					// without a prior held press leaves finAppui false.
					finAppui = maintien;
					maintien = false;
					break;
				default:
					Utils.debugInfo("Erreur lecture télécommande");
					break;
			}
			switch (trame.charAt(4)) { //lecture touche envoyée par la télécommande
				case 'A':
					Main.telecommandeStop();
					break;
				case 'B':
					if (finAppui) { // pause au relâchement d'un appui maintenu
						Main.telecommandePause();
					}
					break;
				case 'F':
					Main.telecommandeAPlus();
					break;
				case 'E':
					Main.telecommandeAMoins();
					break;
				case 'H':
					Main.telecommandeBPlus();
					break;
				case 'L':
					Main.telecommandeBMoins();
					break;
				case 'K':
					Main.telecommandeAMoins();
					Main.telecommandeBMoins();
					break;
				case 'G':
					Main.telecommandeAPlus();
					Main.telecommandeBPlus();
					break;
				default:
					Utils.debugInfo("Touche telecommande inconnue");
					break;
			}
		}
	}

	/**
	 * jSSC listener: decodes every complete frame in the buffer, passes the leftover tail as
	 * partial, and then always tries to drain the send queue.
	 */
	static void rs232SerialEvent(final SerialPortEvent event) {
		try {
			if (event.isRXCHAR()) {// If data is available
				byte[] bread = UsbBiostim.serialPort.readBytes();
				if (bread != null) {
					char[] cread = new char[bread.length];
					// byte java is signed, convert to unsigned to avoid conflict with &0xFF if ASCII> 127
					for (int i = 0; i < bread.length; i++) {
						if (bread[i] >= 0) {
							cread[i] = (char) bread[i];
						} else {
							// Java bytes are signed; adding 256 maps -1..-128 to 255..128, so each
							// char holds the unsigned byte value 0..255.
							cread[i] = (char) (bread[i] + 256);
						}
					}
					String buffer = new String(cread);
					// split trame par message + gestion message tronqué (partiel)
					trameTemp = trameTemp + buffer;

					int pos;
					// pos > 0 excludes both -1 (no boundary yet) and 0, so a frame always includes
					// its leading character.
					while ((pos = posNextTrame()) > 0) {
						String trame = trameTemp.substring(0, pos);
						trameTemp = trameTemp.substring(pos);
						decodeTrame(trame,false);
					}
					if(!trameTemp.isEmpty()){
						decodeTrame(trameTemp, true); // dernière trame tronquée s'il y en a une
					}
				}
			}
			// toujours vérifier si une trame peut être envoyée même si on a rien reçu
			nextMessageAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * '&g' frames may contain '&' in their binary payload, so their length comes from the third
	 * character plus 2. All other frames end right before the next '&'. Returns -1 until a full
	 * '&g' frame is buffered.
	 */
	private static int posNextTrame(){// détecte un nouveau &
		// trame &g : taille donnée par le 3e octet (peut contenir des &)
		if(trameTemp.startsWith("&g")){
			if(trameTemp.length() >= 3){
				int size = trameTemp.charAt(2)+2;
				if(trameTemp.length() >= size){
					return size;
				}
			}
			return -1;
		} else {
			return trameTemp.indexOf('&', 1);
		}
	}

	private static void setVoieBfbABrut(double voieBfbA) {
		if (System.currentTimeMillis() > invalidTimeA) {
			int nbVal = Main.getConfig().versionProtocole == 0 ? 255 : 4095;
			// Converts the ADC count to the full-scale value of the current gain: 2048 counts in
			// protocol 1 with gain 1 give 2048/4095·125 ≈ 62.5. Samples inside the invalid window
			// are dropped.
			UsbBiostim.voieBfbABrut = voieBfbA / nbVal * getGainReel(getGainVoieA());
		}
	}

	private static void setVoieBfbBBrut(double voieBfbB) {
		if (System.currentTimeMillis() > invalidTimeB) {
			int nbVal = Main.getConfig().versionProtocole == 0 ? 255 : 4095;
			UsbBiostim.voieBfbBBrut = voieBfbB / nbVal * getGainReel(getGainVoieB());
		}
	}
	private static void setVoiePressionBrut(double voiePression) {
		UsbBiostim.voiePressionBrut = voiePression;
	}
	private static void setVoiePression2Brut(double voiePression2) {
		UsbBiostim.voiePression2Brut = voiePression2;
	}

	/**
	 * Full-scale value for a gain index, with a separate table per protocol; an index not in the
	 * table returns 2000.
	 */
	public static int getGainReel(Integer gain) {
		if (Main.getConfig().versionProtocole == 0) {
			switch (gain) {
				case 0: return 2000;
				case 1: return 888;
				case 2: return 444;
				case 3: return 222;
				case 4: return 111;
				case 5: return 55;
				case 6: return 28;
				case 7: return 14;
			}
		} else {
			switch (gain) {
				case 0: return 2000;
				case 1: return 125;
			}
		}
		return 2000;//dans le doute
	}

	private static Integer getGainVoieA() {
		return gainVoieA;
	}

	private static Integer getGainVoieB() {
		return gainVoieB;
	}

	/**
	 * Increases are allowed again once the deadline set by amplitudeVoie or securiteVoieA has
	 * passed.
	 */
	public static boolean isEnableIncrStim() {
		return System.currentTimeMillis() > disableIncrStim;
	}

	public static boolean isEnableIncrStim2() {
		return System.currentTimeMillis() > disableIncrStim2;
	}

	/**
	 * Triggered by bit 0 of the '&g' safety field. On the Autotest page it only sets a flag there.
	 * During a program, outside the start window, it lowers amplitude A by a frequency-dependent
	 * step and blocks increases. Example: freq 5 gives 20/5 = 4, and 4·0.5 = 2 points; freq above
	 * 10 gives 2·0.5 = 1 point. The amplitude is re-sent in every case.
	 */
	private static void securiteVoieA() {
		try {
			//Alerte
			Utils.debugInfo("secu voie A");
			if (Main.currentController instanceof Autotest ) { // autorise sécurité pour la page autotest
				((Autotest)Main.currentController).secuA = true;
				return;
			}
			else if (Main.progEnCours == null) {
				return;
			}
	
			// Diminue l'amplitude
			double ampli = Main.progEnCours.getStimAmplitudeA();
			if(System.currentTimeMillis() > disableSecuStim){
				int freq = Main.progEnCours.currentPageProgram.getFreq();
				ampli -= (freq > 10 ? 2 : 20 / freq) * deltaStim;
				Main.progEnCours.setStimAmplitudeA(ampli);
				// The value is read back after setting it, so the amplitude sent is the one the
				// program actually holds.
				ampli = Main.progEnCours.getStimAmplitudeA();
				disableIncrStim = System.currentTimeMillis() + (freq <= 3 ? 1200 : 500);
			}

			amplitudeVoie(0, ampli);
			Platform.runLater(Main.currentController::updateAffichageStim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as securiteVoieA for channel B, using the second frequency and disableIncrStim2. It
	 * does nothing when the current page uses fewer than 2 channels.
	 */
	private static void securiteVoieB() {
		try {
			//Alerte
			Utils.debugInfo("secu voie B");
			if (Main.currentController instanceof Autotest ) { // autorise sécurité pour la page autotest
				((Autotest)Main.currentController).secuB = true;
				return;
			}
			else if (Main.progEnCours == null || Main.progEnCours.currentPageProgram.getNbVoie() < 2) {
				return;
			}
	
			// Diminue l'amplitude
			double ampli = Main.progEnCours.getStimAmplitudeB();
			if(System.currentTimeMillis() > disableSecuStim){
				int freq = Main.progEnCours.currentPageProgram.getFreq2();
				ampli -= (freq > 10 ? 2 : 20 / freq)*deltaStim;
				Main.progEnCours.setStimAmplitudeB(ampli);
				ampli = Main.progEnCours.getStimAmplitudeB();
				disableIncrStim2 = System.currentTimeMillis() + (freq <= 3 ? 1200 : 500);
			}
			amplitudeVoie(1, ampli);
			Platform.runLater(Main.currentController::updateAffichageStim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isConnexionBioStim() {
		return connexionBioStim >= 2;
	}

	public static int getEtatPoire() {
		return etatPoire;
	}

	public static int getNbStartStim(){
		return nbStartStim;
	}
}

/*
 * Maintains a serial link over USB to a Biopod device through jssc. Frames in both directions are
 * 0xAA, a command id, a 16-bit little-endian payload length, then the payload. initConnexion opens
 * the port and sends FIRM. The FIRM reply loads the command table, or fetches it from the device,
 * and then starts ping. The first PING reply marks the link connected and requests the device
 * registers. Incoming bytes go through usbBuffer and traiteBuffer, and decodeTrame dispatches on
 * the command id. The static state is shared between the connection loop, the ping thread and the
 * serial event callback.
 */
package com.zalmetix.biostim.comm;

import static com.zalmetix.biostim.Main.getConfig;
import static com.zalmetix.biostim.Main.menu;
import static com.zalmetix.biostim.Main.progEnCours;
import static com.zalmetix.biostim.comm.BioPod.commandesBiopod;
import static com.zalmetix.biostim.comm.BioPod.getCommandePath;
import static com.zalmetix.biostim.utils.Utils.debugInfo;
import static com.zalmetix.biostim.utils.Utils.debugLine;
import static com.zalmetix.biostim.utils.Utils.fromJsonFileWithException;
import static com.zalmetix.biostim.utils.Utils.sleep;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Maths;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortList;

public abstract class UsbBiopod {

	public static SerialPort serialPort;
	/**
	 * 0 means no link, 1 means the port is open but unconfirmed, and 2 or more means a PING reply
	 * was received.
	 */
	public static int connexionBiopod = 0;
	public static String portOuvert = null;

	public static boolean isConnexionBiopod() {
		return connexionBiopod >= 2;
	}

	public static UsbBuffer usbBuffer = new UsbBuffer();
	/**
	 * Set only by RMS_C1 frames and cleared by the connection loop, so it shows whether channel 1
	 * data arrived since the last check.
	 */
	public static boolean dataRecue = false;
	static boolean firstSOH = true;
	static boolean firstSOC = true;

	/**
	 * True only when USB Biopod is enabled in the config and neither this USB link nor the SondeBT
	 * link is active.
	 */
	static boolean searchBiopod() {
		return getConfig().biopodUsb && connexionBiopod == 0 && SondeBT.connectionBioPod == 0;
	}

	/**
	 * tryLock makes a second concurrent initConnexion return at once instead of queueing on
	 * another port.
	 */
	private static final ReentrantLock mutexInit = new ReentrantLock();

	/**
	 * Blocks for the whole life of the connection; whatever ends the loop, finally closes the port
	 * and releases the lock.
	 */
	static void initConnexion(String portName) {
		if (!mutexInit.tryLock())
			return;
		try {
			connexionBiopod = 1;
			portOuvert = portName;
			debugInfo("Trying Biopod Port " + portOuvert);
			serialPort = new SerialPort(portOuvert);
			serialPort.openPort();
			usbBuffer.clear();
			serialPort.addEventListener(UsbBiopod::rs232SerialEvent);
			serialPort.setParams(SerialPort.BAUDRATE_256000, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, false, false);
			// Reset so that the battery SOC and SOH values are logged once for each connection.
			firstSOC = true;
			firstSOH = true;
			sendCommandTrame(BioPod.commandesBiopod.FIRM);
			// The loop below runs only once connexionBiopod reaches 2, so the FIRM and PING
			// replies must arrive within this 500 ms or the port is closed straight away.
			sleep(500);
			double timeWithoutComm = 0;
			while (connexionBiopod > 1) {
				if (dataRecue) {
					dataRecue = false;
					timeWithoutComm = 0;
				} else {
					// A serial number of 0 means the register replies never completed, so all
					// registers are requested again; otherwise only the RMS streams are
					// re-enabled.
					if (getConfig().numSerieBiopod == 0)
						initRegistres();
					else {
						sendByteTrame(BioPod.commandesBiopod.SWITCH_COM, 1);
						sendByteTrame(BioPod.commandesBiopod.RMS_C1_STATUS, 1);
						sendByteTrame(BioPod.commandesBiopod.RMS_C2_STATUS, 1);
					}
					timeWithoutComm++;
				}
				// Each silent second adds 1, so the fourth consecutive miss (4 > 3) ends the
				// connection after about three idle seconds.
				if (timeWithoutComm > 3) {
					debugInfo("3s sans donnee BioPod sur %s (ports : %s)", portOuvert, Arrays.toString(SerialPortList.getPortNames()));
					return;
				}
				sleep(1000);
			}
		} catch (Exception e) {
			debugLine(e, 1, "%s", e);
		} finally {
			closeConnexion();
			mutexInit.unlock();
		}

	}

	static void closeConnexion() {
		if (portOuvert != null) {
			debugInfo("Close connexion USB Biopod");
			// A running program that reads a Biopod channel is stopped before the port closes.
			if (isConnexionBiopod() && progEnCours != null && (Biostim.isVoieBiopod(progEnCours.currentProgram.getVoieBFB1()) || Biostim.isVoieBiopod(progEnCours.currentProgram.getVoieBFB2())))
				Main.telecommandeStop();
			if (serialPort != null) {
				// The listener removal and close run under a one-second timeout, with their
				// exceptions swallowed, so closing continues even if the driver fails.
				Utils.executeWithTimeout(() -> {
					try {
						serialPort.removeEventListener();
					} catch (Exception ignored) {
					}
					try {
						serialPort.closePort();
					} catch (Exception ignored) {
					}
				}, 1000);
				serialPort = null;
			} else
				debugInfo("Connexion USB Biopod already close");
			sleep(500);
			portOuvert = null;
		}
		// The home status is refreshed only when the state actually changes.
		if (connexionBiopod != 0) {
			connexionBiopod = 0;
			menu.changeHomeStatus();
		}
	}

	static void ping() {
		// The thread stops itself once closeConnexion sets connexionBiopod back to 0.
		new Thread(() -> {
			byte[] tramePing = { (byte) 0xAA, commandesBiopod.PING, 0, 0 };
			while (connexionBiopod >= 1) {
				sendTrame(tramePing);
				sleep(500);
			}
		}).start();
	}

	static void initRegistres() {
		// Cleared first so that a SYS_ID reply arriving without a SERIAL reply triggers another
		// round of requests in decodeTrame.
		getConfig().numSerieBiopod = 0;
		sendCommandTrame(commandesBiopod.SERIAL);
		sendByteTrame(commandesBiopod.SWITCH_COM, 1);
		sendByteTrame(commandesBiopod.RMS_C1_STATUS, 1);
		sendByteTrame(commandesBiopod.RMS_C2_STATUS, 1);
		BioPod.stopRawA();
		BioPod.stopRawB();

		sendCommandTrame(commandesBiopod.MODEL);
		sendCommandTrame(commandesBiopod.HARD);
		sendCommandTrame(commandesBiopod.SYS_ID);
	}

	/*********************************************************************************************************************************
	 *
	 * Envoi des trames serie
	 *
	 ********************************************************************************************************************************/

	public static void sendCommandTrame(byte id) {
		byte[] trame = { (byte) 0xAA, id, 0, 0 };
		sendTrame(trame);
	}

	public static void sendByteTrame(byte id, int data) {
		// The length field is 1 and the payload is the low byte of data.
		byte[] trame = { (byte) 0xAA, id, 1, 0, (byte) data };
		sendTrame(trame);
	}

	public static void sendIntTrame(byte id, int data) {
		// Payload is little-endian; for example, 0x12345678 is sent as 78 56 34 12.
		byte[] trame = { (byte) 0xAA, id, 4, 0, (byte) (data & 0xFF), (byte) ((data >> 8) & 0xFF), (byte) ((data >> 16) & 0xFF), (byte) ((data >> 24) & 0xFF) };
		sendTrame(trame);
	}

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * synchronized serialises writes from the ping thread, the connection loop and the event
	 * callback, and each write is bounded to one second.
	 */
	static synchronized void sendTrame(byte[] trame) {
		Utils.executeWithTimeout(() -> {
			try {
				serialPort.writeBytes(trame);
			} catch (Exception ignored) {
			}
		}, 1000);
	}

	/*********************************************************************************************************************************
	 *
	 * Lectures serie : evenement
	 *
	 ********************************************************************************************************************************/

	static void rs232SerialEvent(SerialPortEvent event) {
		try {
			if (event.isRXCHAR()) {
				byte[] bread = serialPort.readBytes();
				if (bread != null) {
					usbBuffer.add(bread);
					// Loops because a single read can hold several frames.
					while (traiteBuffer()) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean traiteBuffer() {
		int pos = 0;
		// Buffer values are unsigned 0..255, so comparing with 0xAA works, and any bytes before
		// the header are discarded.
		while (pos < usbBuffer.size() && usbBuffer.buffer[pos] != 0xAA)
			pos++;
		usbBuffer.clear(pos);
		if (usbBuffer.size() < 4)
			return false;
		// For example, bytes 04 00 give a payload of 4, so the whole frame is 8 bytes.
		int size = usbBuffer.buffer[2] + usbBuffer.buffer[3] * 256;
		if (size > 2000) {
			// Si taille > 2000, ce n'est pas une trame
			usbBuffer.clear(1);
			return true;
		}
		if (usbBuffer.size() < 4 + size)
			return false;
		int[] trame = usbBuffer.consume(size + 4);
		decodeTrame(trame);
		return true;
	}

	static void decodeTrame(int[] trame) {
		if (trame[1] == commandesBiopod.FIRM) {
			getConfig().fwBiopod = Maths.readableDecOfHex(readIntInTab(trame, 4));
			try {
				// If the stored command table cannot be read, the current table is used to ask the
				// device for its JSON copy.
				commandesBiopod = fromJsonFileWithException(getCommandePath(), CommandesBiopod.class);
				ping();
			} catch (Exception ignored) {
				debugInfo("Nouvelle version, récupération du json");
				sendByteTrame(commandesBiopod.SWITCH_COM, 1);
				sendCommandTrame(commandesBiopod.GET_JSON);
			}
		} else if (trame[1] == commandesBiopod.GET_JSON) {
			StringBuilder res = new StringBuilder();
			for (int i = 4; i < trame.length; i++)
				res.append((char) trame[i]);
			BioPod.saveJson(res.toString());
			ping();
		} else if (trame[1] == commandesBiopod.PING) {
			if (connexionBiopod < 2) {
				connexionBiopod = 2;
				menu.changeHomeStatus();
				initRegistres();
			}
		} else if (trame[1] == commandesBiopod.RMS_C1) {
			dataRecue = true;
			// The RMS float is scaled by 1e6 before it is stored.
			BioPod.setBiopodA(readFloatInTab(trame, 4) * 1e6f);
		} else if (trame[1] == commandesBiopod.RMS_C2) {
			BioPod.setBiopodB(readFloatInTab(trame, 4) * 1e6f);
		} else if (trame[1] == commandesBiopod.RAW_C1) {
			BioPod.rawBiopodA.decodeUsbRawBioPod(trame);
		} else if (trame[1] == commandesBiopod.RAW_C2) {
			BioPod.rawBiopodB.decodeUsbRawBioPod(trame);
		} else if (trame[1] == commandesBiopod.MODEL) {
			getConfig().modelBiopod = readIntInTab(trame, 4);
		} else if (trame[1] == commandesBiopod.SERIAL) {
			getConfig().numSerieBiopod = readIntInTab(trame, 4);
		} else if (trame[1] == commandesBiopod.HARD) {
			getConfig().hwBiopod = readIntInTab(trame, 4);
		} else if (trame[1] == commandesBiopod.SYS_ID) {
			getConfig().idBiopod = readIntInTab(trame, 4);
			// A nonzero serial number means the SERIAL reply came in, so the config is saved and
			// the cloud link starts.
			if (getConfig().numSerieBiopod != 0) {
				getConfig().saveConfig();
				debugInfo("--------------- Connexion USB Biopod BF-%05d (model %d) ---------------%n    FW : %d ; HW : %d ; id : %d",
					getConfig().numSerieBiopod, getConfig().modelBiopod, getConfig().fwBiopod, getConfig().hwBiopod, getConfig().idBiopod);
				CloudManager.connectBiopod();
			} else
				initRegistres();
		} else if (trame[1] == commandesBiopod.SOC) {
			if (firstSOC) {
				debugInfo("Batt Biopod = %d", trame[4]);
				firstSOC = false;
			}
		} else if (trame[1] == commandesBiopod.SOH) {
			if (firstSOH) {
				// Battery health is a 16-bit little-endian value.
				debugInfo("Batt Health Biopod = %d", trame[4] + (trame[5] << 8));
				firstSOH = false;
			}
		} else if (trame[1] == commandesBiopod.AVG_C || trame[1] == commandesBiopod.AVG_V) {
			// trames de moyenne ignorees
		} else {
			debugInfo("trame %d : %d octets", trame[1], trame.length);
		}
	}

	/*********************************************************************************************************************************
	 *
	 * Classe des donnes serie
	 *
	 ********************************************************************************************************************************/

	static float readFloatInTab(int[] tab, int pos) {
		return Float.intBitsToFloat(readIntInTab(tab, pos));
	}

	static int readIntInTab(int[] tab, int pos) {
		// The values are unsigned bytes; shifting the last one by 24 restores the sign bit, so 00
		// 00 00 80 reads as Integer.MIN_VALUE.
		return (tab[pos] << 0) + (tab[pos + 1] << 8) + (tab[pos + 2] << 16) + (tab[pos + 3] << 24);
	}

	/**
	 * Holds received bytes as unsigned ints, and every add, clear or consume rebuilds the array.
	 */
	public static class UsbBuffer {

		public int[] buffer = new int[0];

		public void add(byte[] data) {

			int[] newBuf = new int[buffer.length + data.length];
			System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
			for (int i = 0; i < data.length; i++)
				newBuf[buffer.length + i] = data[i] & 0xFF;
			buffer = newBuf;
		}

		public int size() {
			return buffer.length;
		}

		public void clear() {
			buffer = new int[0];
		}

		/**
		 * Removes the first size entries; a size at or beyond the length empties the buffer.
		 */
		public void clear(int size) {
			if (size == 0)
				return;
			if (size >= buffer.length)
				clear();
			else {
				int[] tmp = buffer;
				buffer = new int[buffer.length - size];
				System.arraycopy(tmp, size, buffer, 0, buffer.length);
			}
		}

		/**
		 * Returns null when fewer than size entries are held, so traiteBuffer checks the length
		 * before calling.
		 */
		public int[] consume(int size) {
			if (size > buffer.length)
				return null;
			if (size == buffer.length) {
				int[] tmp = buffer;
				buffer = new int[0];
				return tmp;
			} else {
				int[] res = new int[size];
				System.arraycopy(buffer, 0, res, 0, size);
				int[] tmp = buffer;
				buffer = new int[buffer.length - size];
				System.arraycopy(tmp, size, buffer, 0, buffer.length);
				return res;
			}
		}
	}
}

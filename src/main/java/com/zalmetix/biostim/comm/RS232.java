/*
 * Starts the Biostim watchdog and a scan that runs forever, looking for serial ports for the
 * Biostim and BioPod devices. Every 300 ms the scan lists ports and drops ignored names and ports
 * either device already holds. While either device is still searched, it hands one port to a new
 * connection thread. portTestesBiostim makes a port alternate between the two devices.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import jssc.SerialPortList;

public abstract class RS232 {

    public static void init() {
        new Thread(UsbBiostim::activerChienGarde).start();

        new Thread(RS232::chercheUsbDevice).start();
    }

    private static int portNb = 0;
    private static final ArrayList<String> portTestesBiostim = new ArrayList<>();

    private static void chercheUsbDevice() {
        boolean triedFTDIPort = false;
        Utils.debugInfo("Liste des ports : %s", Arrays.toString(SerialPortList.getPortNames()));

        while (true) {
            try {
                ArrayList<String> portNames = new ArrayList<>(Arrays.asList(SerialPortList.getPortNames()));
                portNames.removeIf(p -> p.contains("Incoming-Port"));
                portNames.removeIf(p -> p.contains("/dev/tty"));

                portNames.remove(UsbBiostim.portOuvert);
                portNames.remove(UsbBiopod.portOuvert);

                if ((UsbBiostim.searchBiostim() || UsbBiopod.searchBiopod()) && !portNames.isEmpty()) {

                    //par défaut on regarde la valeur dans l'info key
                    String portName = null;
                    // The port from Security.getBiostimPort is tried only on the first Biostim
                    // attempt; later rounds rotate through the list.
                    if (UsbBiostim.searchBiostim() && !triedFTDIPort) {
                        portName = Security.getBiostimPort();
                        triedFTDIPort = true;
                    }

                    //sinon on regarde les ports similaires
                    if (portName == null) {
                        //on change l'ordre à chaque essai
                        portNb = (portNb + 1) % portNames.size();
                        // portNb is bumped before use, so with three ports the picks run index 1,
                        // 2, 0, 1.
                        portName = portNames.get(portNb);
                    }
                    String finalPort = portName;

                    //si le biostim n'a pas été testé sur ce port, tenter de se connecter dessus
                    if (!UsbBiostim.searchBiostim() || (portTestesBiostim.contains(portName) && UsbBiopod.searchBiopod())) {
                        // A port already tried for the Biostim goes to the BioPod and leaves the
                        // list, so the next round on it tries the Biostim again. Each attempt runs
                        // on its own thread, and the scan does not wait for it.
                        portTestesBiostim.removeIf(s -> s.equals(finalPort));
                        new Thread(() -> UsbBiopod.initConnexion(finalPort)).start();

                    } else {
                        portTestesBiostim.add(portName);
                        new Thread(() -> UsbBiostim.initConnexion(finalPort)).start();
                    }
                }
                Utils.sleep(300);
            } catch (Exception e) {
                Utils.debugLine(e.toString());
                Utils.sleep(300);
            }
        }
    }
} // class RS232

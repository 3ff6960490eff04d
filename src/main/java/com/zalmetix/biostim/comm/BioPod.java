/*
 * Holds the BioPod link state in static fields and sends each command over whichever transport is
 * up: BLE when SondeBT.connectionBioPod equals 3, otherwise USB. Callers start or stop raw
 * streaming per channel and store scaled readings through the setters. Model changes must carry a
 * check code derived from the configured idBiopod. saveJson replaces the command table that every
 * sender reads its codes from.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BioPod {
    /**
     * Scale used by both setters; for example, a reading of 10 is stored as 3.0.
     */
    private static final double correction = 0.3;
    public static double biopodA, biopodB;
    public static int biopodLeadOff;

    public static RawDataBioPod rawBiopodA = new RawDataBioPod('A');
    public static RawDataBioPod rawBiopodB = new RawDataBioPod('B');
    public static CommandesBiopod commandesBiopod = new CommandesBiopod();

    public static String getCommandePath() {
        // Computer.absolutePath is joined with no separator, so it must end with one; a fwBiopod
        // of 12 gives appData/biopod_12.json under it.
        return String.format("%sappData/biopod_%d.json", Computer.absolutePath, Main.getConfig().fwBiopod);
    }

    public static void setBiopodA(double val) {
        BioPod.biopodA = val * BioPod.correction;
    }
    public static void setBiopodB(double val) {
        BioPod.biopodB = val * BioPod.correction;
    }


    /**
     * BLE is preferred over USB here. The channel A buffer is replaced even when neither link is
     * up, so old samples are dropped either way.
     */
    public static void startRawA() {
        if (SondeBT.connectionBioPod == 3) {
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.startBioPodRaw);
        } else if (UsbBiopod.isConnexionBiopod()) {
            UsbBiopod.sendByteTrame(commandesBiopod.RAW_C1_STATUS, 1);
        }
        rawBiopodA = new RawDataBioPod('A');
    }
    public static void stopRawA() {
        if (SondeBT.connectionBioPod == 3) {
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.stopBioPodRaw);
        } else if (UsbBiopod.isConnexionBiopod()) {
            UsbBiopod.sendByteTrame(commandesBiopod.RAW_C1_STATUS, 0);
        }
    }
    public static void startRawB() {
        if (SondeBT.connectionBioPod == 3) {
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.startBioPodRaw2);
        } else if (UsbBiopod.isConnexionBiopod()) {
            UsbBiopod.sendByteTrame(commandesBiopod.RAW_C2_STATUS, 1);
        }
        rawBiopodB = new RawDataBioPod('B');
    }
    public static void stopRawB() {
        if (SondeBT.connectionBioPod == 3) {
            SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.stopBioPodRaw2);
        } else if (UsbBiopod.isConnexionBiopod()) {
            UsbBiopod.sendByteTrame(commandesBiopod.RAW_C2_STATUS, 0);
        }
    }

    //changement de type de modeles
    public static void setModel(String msg) {
        // Expects "model;check". Without ';', substring(0, -1) throws, and that or a non-numeric
        // part is only printed. Unlike the raw commands, USB is tried before BLE.
        try {
            int pos = msg.indexOf(';');
            int modele = Integer.parseInt(msg.substring(0, pos));
            int check = Integer.parseInt(msg.substring(pos + 1));

            if (BioPod.getCode(modele, Main.getConfig().idBiopod) == check) {
                if (UsbBiopod.isConnexionBiopod()) {
                    UsbBiopod.sendIntTrame(BioPod.commandesBiopod.CHANGE_MODEL, modele);

                } else if (SondeBT.connectionBioPod == 3) {
                    SondeBT.commandeBLEConnect(SondeBT.ActionBLEConnect.biopodCmdWriteInt, BioPod.commandesBiopod.CHANGE_MODEL, modele);
                }
            } else {
                Utils.debugLine("code incorrect : %d", BioPod.getCode(modele, Main.getConfig().idBiopod));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplication binds tighter than ^, so the two offset products are XORed and then reduced.
     * Int overflow wraps and % keeps the sign, so results range from -985528 to 985528.
     */
    public static int getCode(int a, int b) {
        return ((a + 443) * 7069 ^ (b + 571) * 7669) % 985529;
    }

    static void saveJson(String json) {
        try {
            Utils.debugInfo("json recupéré: %s", json);
            // If parsing throws, both the table and the file stay unchanged; if only the write
            // fails, the new table is still used.
            commandesBiopod = Utils.fromJson(json, CommandesBiopod.class);

            //sauvegarder
            final Path chemin = Paths.get(BioPod.getCommandePath());
            Files.createDirectories(chemin.getParent());
            Files.write(chemin, json.getBytes());
        } catch (Exception e) {
            Utils.debugInfo("Erreur recup du json : " + e.getMessage());
        }
    }

    public static boolean isConnected() {
        return UsbBiopod.isConnexionBiopod() || (SondeBT.connectionBioPod == 3);
    }

}

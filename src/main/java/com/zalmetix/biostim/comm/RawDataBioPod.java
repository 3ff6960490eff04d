/*
 * Buffers one channel's samples from Biopod frames. The Bluetooth and USB decoders turn each
 * frame's 32-bit words into floats, push them into a 16384-entry ring buffer and pass the frame
 * counter to checkCompteurTournant. That method tracks loss per window and empties the buffer on
 * any counter gap. getTamponRaw then reads the newest samples, and all three synchronized entry
 * points lock the same instance.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.configuration.BiopodTest;

public class RawDataBioPod {
    char voie;
    /**
     * stopTampon is the next slot to write and sizeTampon the count of valid samples, capped at
     * the capacity.
     */
    private int stopTampon = 0, sizeTampon = 0;
    private final double[] tampon = new double[16384];
    private long lastCompteurRaw = 0;

    /**
     * Taille des fenetres de temps prises en compte pour calculer la perte de trame
     */
    private static final long tailleWindowsMesurePerte = 250;
    int nbTotalOK = 0;
    long firstCompteur;
    int nbOK = 0, nbCoupure = 1, nbTrame;
    long currentWindow = 0;

    RawDataBioPod(char voie) {
        this.voie = voie;
    }


    /**
     * The counter is the last 8 hex digits of decoupe[1]. A frame is decoded only if its counter
     * is above the last one or at least 10 below it, so with last 100 a counter of 100 or 95 is
     * dropped while 90 is taken as a restart.
     */
    synchronized void decodeBTRawBioPod(String[] decoupe) {
        try {
            long compteur = intAtPos(decoupe[1], decoupe[1].length() - 8);
            //check si c'est la meme trame
            if (compteur > lastCompteurRaw || compteur <= lastCompteurRaw - 10) {
                checkCompteurTournant(compteur);
                int fin = decoupe[1].length() - 8;
                for (int i = 0; i < fin; i += 8) {
                    float val = Float.intBitsToFloat(intAtPos(decoupe[1], i));
                    if (BiopodTest.enregEnCours != null) {
                        BiopodTest.enregEnCours.write(String.format("%f\r\n", val));
                    }
                    tampon[stopTampon % 16384] = val;
                    stopTampon = (stopTampon + 1) % 16384;
                    sizeTampon++;
                }
                if (sizeTampon > 16384) {
                    sizeTampon = 16384;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each value spans 4 entries: the first group is skipped and the last holds the counter, and
     * no repeat check is made here.
     */
    synchronized void decodeUsbRawBioPod(int[] trame) {
        try {
            int compteur = UsbBiopod.readIntInTab(trame, trame.length - 4);
            checkCompteurTournant(compteur);
            int fin = trame.length - 4;
            for (int i = 4; i < fin; i += 4) {
                float val = Float.intBitsToFloat(UsbBiopod.readIntInTab(trame, i));
                if (BiopodTest.enregEnCours != null) {
                    BiopodTest.enregEnCours.write(String.format("%f\r\n", val));
                }
                tampon[stopTampon % 16384] = val;
                stopTampon = (stopTampon + 1) % 16384;
                sizeTampon++;
            }
            if (sizeTampon > 16384) {
                sizeTampon = 16384;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void checkCompteurTournant(long compteur) {
        // Setting last to one less makes the first frame count as in sequence.
        if (nbTotalOK == 0) { //si c'est le premier
            firstCompteur = compteur;
            lastCompteurRaw = compteur - 1;
        }

        nbTotalOK++;

        long window = compteur / tailleWindowsMesurePerte;
        if (window != currentWindow) {
            // Reports (250 - nbOK)/250 as the loss, so 240 good frames give 0.04, and
            // nbTotalOK/nbCoupure by integer division; nbCoupure starts at 1.
            Main.currentController.updateAffPertes((tailleWindowsMesurePerte - nbOK) / (float) tailleWindowsMesurePerte, nbTotalOK / nbCoupure);

            currentWindow = window;
            nbOK = 0;
        }

        nbTrame++;
        if (compteur != lastCompteurRaw + 1) {
            nbCoupure++;
            Utils.debugLine("voie %s : %5d trames ok, %2d trame(s) perdue(s) (%d + 1 != %d)", voie, nbTrame, compteur - lastCompteurRaw - 1, lastCompteurRaw, compteur);
            // Emptying the buffer on a gap keeps getTamponRaw from returning samples that span
            // lost frames.
            stopTampon = 0;
            sizeTampon = 0;
            nbTrame = 0;
        } else {
            nbOK++;
        }
        lastCompteurRaw = compteur;
    }

    /**
     * Reads 8 hex digits as a little-endian int, so "0A000000" gives 10.
     */
    public static int intAtPos(String trame, int pos) {
        return (Integer.parseInt(trame.substring(pos + 0, pos + 2), 16) << 0) +
                (Integer.parseInt(trame.substring(pos + 2, pos + 4), 16) << 8) +
                (Integer.parseInt(trame.substring(pos + 4, pos + 6), 16) << 16) +
                (Integer.parseInt(trame.substring(pos + 6, pos + 8), 16) << 24);
    }

    public synchronized boolean getTamponRaw(double[] tab, int size) {
        if (sizeTampon < size)
            return false;

        for (int i = 0; i < size; i++) {
            // Copies the newest size samples oldest first; with stopTampon 5 and size 10 it reads
            // slots 16379 to 16383, then 0 to 4.
            tab[i] = tampon[(stopTampon + 16384 - size + i) % 16384];
        }

        return true;
    }
}

/*
 * Maps each integer voie index (0 to 16) to its names, maximum, category and live value, and keeps
 * those live values current. simulation() never returns normally: about every 10 ms it reads raw
 * values from UsbBiostim, SondeBT and BioPod, passes each through Maths.filtre or
 * Maths.filtreLight, and stores the results in the public static fields. getVoie reads those same
 * fields, so values only change while simulation() runs on some thread. getVoies, defaultVoie1 and
 * defaultVoie2 choose which voies to offer from the config and the connection fields of SondeBT
 * and BioPod. nomOfVoie and voieOfNom convert between indices and the names that getVoies lists.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.BioPod;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class Biostim {
    public static final int voie_A = 0;
    public static final int voie_B = 1;
    public static final int voie_P = 2;
    /**
     * voie_P1 equals voie_P (2), so every switch case on voie_P also handles voie_P1.
     */
    public static final int voie_P1= 2;
    public static final int voie_P2= 3;
    public static final int voie_Emy= 4;
    public static final int voie_Perifit= 5;
    public static final int voie_Perifit1= 6;
    public static final int voie_Perifit2= 7;
    public static final int voie_Blueback= 8;
    public static final int voie_BalanceDG= 9;
    public static final int voie_BalanceAA= 10;
    public static final int voie_BalanceV= 11;
    public static final int voie_BluebackBrut1= 12;
    public static final int voie_BluebackBrut2= 13;
    public static final int voie_Gonio= 14;
    public static final int voie_BioPodA= 15;
    public static final int voie_BioPodB= 16;
    
    /**
     * One past the highest index, voie_BioPodB (16).
     */
    public static final int nbVoies= 17;
    
    /**
     * Live values, written by simulation() and returned by getVoie; all start at 0, with or
     * without the explicit initializer.
     */
    public static double voieBfbA, voieBfbB, voiePression, voiePression2, voieSonde1, voieSonde2, voieBioPodA, voieBioPodB, voieBalanceGD, voieBalanceAA, voieBalanceV= 0, voieGonio, voieBlueback, voieBluebackBrut1, voieBluebackBrut2;

    /**
     * Labels for balance and gonio voies go through TransientConfig.translate, so they depend on
     * the language; an unknown index is logged and gives "?".
     */
    public static String nomOfVoie(final int voie) {
        switch (voie) {
        case voie_A:
            return "A";
        case voie_B:
            return "B";
        case voie_P:
            // Example: with nbVoiesPression() equal to 2, index 2 is named "P1"; with 1 it is
            // named "P".
            return (Main.getConfig().nbVoiesPression() > 1 ? "P1" : "P");
        case voie_P2:
            return "P2";
        case voie_Emy:
            return "Emy";
        case voie_Perifit:
            return "Perifit";
        case voie_Perifit1:
            return "Perifit1";
        case voie_Perifit2:
            return "Perifit2";
        case voie_Blueback:
            return "Blueback";
        case voie_BalanceDG:
            return TransientConfig.translate("BalanceDG");
        case voie_BalanceAA:
            return TransientConfig.translate("BalanceAA");
        case voie_BalanceV:
            return TransientConfig.translate("mouvements");
        case voie_BluebackBrut1:
            return "Blueback Brut1";
        case voie_BluebackBrut2:
            return "Blueback Brut2";
        case voie_Gonio:
            return TransientConfig.translate("goniometre");
        case voie_BioPodA:
            return "BioPodA";
        case voie_BioPodB:
            return "BioPodB";
        default:
            Utils.debugLine("voie inconnue : %d", voie);
        }
        return "?";
    }

    /**
     * Same cases as nomOfVoie but with abbreviations; voieOfNom only recognises the ones that
     * match full names ("A", "B", "P", "P1", "P2").
     */
    public static String shortNomOfVoie(final int voie) {
        switch (voie) {
        case voie_A:
            return "A";
        case voie_B:
            return "B";
        case voie_P:
            return (Main.getConfig().nbVoiesPression() > 1 ? "P1" : "P");
        case voie_P2:
            return "P2";
        case voie_Emy:
            return "E";
        case voie_Perifit:
            return "PF";
        case voie_Perifit1:
            return "PF1";
        case voie_Perifit2:
            return "PF2";
        case voie_Blueback:
            return "BB";
        case voie_BalanceDG:
            return TransientConfig.translate("BDG");
        case voie_BalanceAA:
            return TransientConfig.translate("BAA");
        case voie_BalanceV:
            return TransientConfig.translate("mvt");
        case voie_BluebackBrut1:
            return "BB1";
        case voie_BluebackBrut2:
            return "BB2";
        case voie_Gonio:
            return "Deg";
        case voie_BioPodA:
            return "BA";
        case voie_BioPodB:
            return "BB";
        default:
            Utils.debugLine("voie inconnue : %d", voie);
        }
        return "?";
    }

    public static boolean isVoieBiostim(final int voie) {
        // Indices 0 to 3: A, B, P/P1 and P2.
        return voie >= voie_A && voie <= voie_P2;
    }

    public static boolean isVoieBT(final int voie) {
        // Indices 4 to 11 plus 14, 15 and 16; the raw Blueback indices 12 and 13 are not counted.
        return (voie >= voie_Emy && voie <= voie_BalanceV) || voie == voie_Gonio || voie == voie_BioPodA || voie == voie_BioPodB;
    }

    public static boolean isVoieBiopod(final int voie) {
        return voie == voie_BioPodA || voie == voie_BioPodB;
    }
    
    public static boolean isVoieBalance(final int voie) {
        // Indices 9, 10, 11 and the gonio index 14.
        return (voie >= voie_BalanceDG && voie <= voie_BalanceV) || voie == voie_Gonio;
    }

    public static boolean isBTforbidden(final int voie) {
        // True when a voie's connection is missing: Blueback needs connectionBlueback of at least
        // 2, while the probe voies (4 to 7) and the balance/gonio voies need their counters above
        // 2. A BioPod voie is forbidden when BioPod is not connected. Because && binds tighter
        // than ||, the last line is one condition joined to the others. A, B, the pressure voies
        // and the raw Blueback voies always give false.
        return  (voie == voie_Blueback && SondeBT.connectionBlueback < 2) ||
                (voie >= voie_Emy && voie <= voie_Perifit2 && SondeBT.connectionSonde <= 2) || 
                ((voie == voie_BalanceDG || voie == voie_BalanceAA || voie == voie_BalanceV || voie == voie_Gonio) && SondeBT.connectionBiomoov <= 2) ||
                (voie == voie_BioPodA || voie == voie_BioPodB) && BioPod.isConnected() == false;
    }

    /**
     * A and B share the same bound, UsbBiostim.getGainReel(0). Every index not listed, including
     * the probes, balances and gonio, falls through to 6000.
     */
    public static double getMaxVoie(final int voie) {
        switch (voie) {
        case voie_A:
        case voie_B:
            return UsbBiostim.getGainReel(0);
        case voie_P:
        case voie_P2:
            return 400;
        case voie_BluebackBrut1:
        case voie_BluebackBrut2:
            return 0xFFFFFF;
        case voie_BioPodA:
        case voie_BioPodB:
            return 4000;
        }
        return 6000;
    }

    /**
     * null gives voie_A. Translated labels are tested first with equals because they are not
     * constants and so cannot be switch cases. "P" and "P1" both give 2, and "-" gives -1 without
     * logging. Unknown names are logged and also give -1, which getVoie treats as an unknown voie.
     */
    public static int voieOfNom(final String voie) {
        if (voie == null) return voie_A;

        if (voie.equals(TransientConfig.translate("mouvements"))) return voie_BalanceV;
        if (voie.equals(TransientConfig.translate("goniometre"))) return voie_Gonio;
        if (voie.equals(TransientConfig.translate("BalanceDG"))) return voie_BalanceDG;
        if (voie.equals(TransientConfig.translate("BalanceAA"))) return voie_BalanceAA;

        switch (voie) {
        case "A":
            return voie_A;
        case "B":
            return voie_B;
        case "P":
        case "P1":
            return voie_P;
        case "P2":
            return voie_P2;
        case "Emy":
            return voie_Emy;
        case "Perifit":
            return voie_Perifit;
        case "Perifit1":
            return voie_Perifit1;
        case "Perifit2":
            return voie_Perifit2;
        case "Blueback":
            return voie_Blueback;
        case "Blueback Brut1":
            return voie_BluebackBrut1;
        case "Blueback Brut2":
            return voie_BluebackBrut2;
        case "BioPodA":
            return voie_BioPodA;
        case "BioPodB":
            return voie_BioPodB;
        case "-":
            return -1;
        default:
            Utils.debugLine("voie inconnue : %s", voie);
        }
        return -1;
    }

    public static ArrayList<String> getVoies() {
        // The order of the list is fixed: A, B, pressure, BioPod, probes, Blueback, then gonio and
        // balances.
        final ArrayList<String> voies = new ArrayList<>(Arrays.asList(new String[] { nomOfVoie(voie_A), nomOfVoie(voie_B) }));
        // Protocol version 0 always adds a single P. Later versions add P for one pressure voie
        // and P1/P2 for two, and no pressure voie for any other count.
        if (Main.getConfig().versionProtocole == 0) {
            voies.add(nomOfVoie(voie_P));
        } else if (Main.getConfig().nbVoiesPression() == 1) {
            voies.add(nomOfVoie(voie_P));
        } else if (Main.getConfig().nbVoiesPression() == 2) {
            voies.add(nomOfVoie(voie_P));
            voies.add(nomOfVoie(voie_P2));
        }
        // ajout des voies Biopod
        if (BioPod.isConnected()) {
            voies.add(nomOfVoie(voie_BioPodA));
            voies.add(nomOfVoie(voie_BioPodB));
        }
        // ajout des voies BT
        if (SondeBT.sondeBT == 1)
            voies.add(nomOfVoie(voie_Emy));
        else if (SondeBT.sondeBT == 2) {
            voies.add(nomOfVoie(voie_Perifit));
            voies.add(nomOfVoie(voie_Perifit1));
            voies.add(nomOfVoie(voie_Perifit2));
        }
        // ajout des blueback
        if (SondeBT.connectionBlueback >= 2) {
            voies.add(nomOfVoie(voie_Blueback));
        }
        // ajout des voies balance/gonio
        if (SondeBT.connectionBiomoov > 2) {
            voies.add(nomOfVoie(voie_Gonio));
            if (Main.getConfig().typeBalance == 0 || Main.getConfig().typeBalance == 1) {
                voies.add(nomOfVoie(voie_BalanceDG));
            }
            if (Main.getConfig().typeBalance == 0 || Main.getConfig().typeBalance == 2) {
                voies.add(nomOfVoie(voie_BalanceAA));
            }
        }
        return voies;
    }

    public static int defaultVoie1() {
        // Priority: BioPod A, then Emy, then Perifit1, then A. This reads
        // SondeBT.connectionBioPod, not BioPod.isConnected() as getVoies does.
        if (SondeBT.connectionBioPod > 2) {
            return voie_BioPodA;
        }
        if (SondeBT.sondeBT == 1) {
            return voie_Emy;
        } 
        if (SondeBT.sondeBT == 2) {
            return voie_Perifit1;
        }
        return voie_A;
    }

    public static int defaultVoie2() {
        if (SondeBT.connectionBiomoov > 2) {
            return voie_Gonio;
        }
        // -1 means no second voie, the same value voieOfNom gives for "-".
        return -1;
    }

    public static void simulation() {
        int tot = 0;
        while (true) {
            // Pauses about 10 ms before each update.
            Utils.sleep(10);
            final long time = System.currentTimeMillis();

            // Each filter call gets the voie index, the previous filtered value and the new raw
            // value. The probe levels pass -1 as the index; Blueback, balances and gonio use
            // filtreLight.
            voieBfbA = Maths.filtre(voie_A, voieBfbA, UsbBiostim.voieBfbABrut);
            voieBfbB = Maths.filtre(voie_B, voieBfbB, UsbBiostim.voieBfbBBrut);
            voiePression = Maths.filtre(voie_P, voiePression, UsbBiostim.voiePressionBrut);
            voiePression2 = Maths.filtre(voie_P2, voiePression2, UsbBiostim.voiePression2Brut);
            voieSonde1 = Maths.filtre(-1, voieSonde1, SondeBT.levelSonde1);
            voieSonde2 = Maths.filtre(-1, voieSonde2, SondeBT.levelSonde2);
            voieBioPodA = Maths.filtre(voie_BioPodA, voieBioPodA, BioPod.biopodA);
            voieBioPodB = Maths.filtre(voie_BioPodB, voieBioPodB, BioPod.biopodB);
            voieBlueback = Maths.filtreLight(voie_Blueback, voieBlueback, SondeBT.levelBlueback);

            // sélection du calibre des voies A et B quand aucun programme n'est en cours
            if (Main.progEnCours == null) {
                UsbBiostim.selectCalibre(Biostim.voie_A, Biostim.voieBfbA);
                UsbBiostim.selectCalibre(Biostim.voie_B, Biostim.voieBfbB);
            }

            double gd, aa;
            // inversionAxesBalance swaps which sensor axis feeds GD and which feeds AA before
            // dividing by the coefficients.
            if (Main.getConfig().inversionAxesBalance) {
                gd = SondeBT.balanceY / Main.getConfig().coefBalanceGD;
                aa = SondeBT.balanceX / Main.getConfig().coefBalanceAA;
            } else {
                gd = SondeBT.balanceX / Main.getConfig().coefBalanceGD;
                aa = SondeBT.balanceY / Main.getConfig().coefBalanceAA;
            }
            // typeBalance 1 zeroes AA and 2 zeroes GD, matching the balances getVoies lists; other
            // types keep both.
            switch (Main.getConfig().typeBalance) {
                case 1 : aa = 0; break;
                case 2 : gd = 0; break;
            }

            // Clamp to [-1, 1] so that 50 + 50 * x below stays in 0..100. Example: balanceX 30
            // with coefBalanceGD 60 gives gd 0.5 and a target of 75; gd -2 is clamped to -1,
            // giving 0.
            if (aa > 1) aa = 1;
            if (aa < -1) aa = -1;
            if (gd > 1) gd = 1;
            if (gd < -1) gd = -1;

            voieBalanceAA = Maths.filtreLight(voie_BalanceAA, voieBalanceAA, 50 + 50 * aa);
            voieBalanceGD = Maths.filtreLight(voie_BalanceDG, voieBalanceGD, 50 + 50 * gd);
            voieBalanceV = Maths.filtreLight(voie_BalanceV, voieBalanceV, SondeBT.balanceV);
            voieGonio = Maths.filtreLight(voie_Gonio, voieGonio, SondeBT.biomoovGonio);

            // Without the USB connection, synthetic raw values are written into UsbBiostim and
            // filtered on the following iterations. tot counts those iterations, so a refresh
            // happens every 6th one, about every 60 ms.
            if (!UsbBiostim.isConnexionBioStim()) {
                tot++;
                if (tot % 6 == 0) {
                    // dtime advances 1 per 25 s, so A follows a 25 s sine between 20 and 140, and
                    // B follows a 12.5 s cosine between 0 and 40 with a 1 rad phase.
                    final double dtime = time / 25000.0;
                    UsbBiostim.voieBfbABrut = 80 + 60 * Math.sin(2 * Math.PI * (1 * dtime));
                    UsbBiostim.voieBfbBBrut = 20 + 20 * Math.cos(1 + 2 * Math.PI * (2 * dtime));
                    // tmp steps 0, 1, 2 every 2 s, giving pressure bases of 20, 45 and 120 plus
                    // noise of up to ±15.
                    final long tmp = (time / 2000) % 3;
                    UsbBiostim.voiePressionBrut = 20 + 25 * tmp * tmp + 30 * (Math.random() - 0.5);
                }
                // Overwrites the P2 value filtered above with the raw pressure, so here P2 copies
                // P's raw input.
                voiePression2 = UsbBiostim.voiePressionBrut;
            }
        }
    }

    /**
     * Pressure voies are divided by getPressureFactor(). Emy and Perifit1 share voieSonde1, and
     * Perifit averages both probes (30 and 50 give 40). Unknown indices, including -1, are
     * reported through CloudManager.sendJdd with a stack dump and read as 0.
     */
    public static double getVoie(int voie) {
        switch (voie) {
        case Biostim.voie_A:	        return Biostim.voieBfbA;
        case Biostim.voie_B:	        return Biostim.voieBfbB;
        case Biostim.voie_P:	        return Biostim.voiePression / Main.getConfig().getPressureFactor();
        case Biostim.voie_P2:        	return Biostim.voiePression2 / Main.getConfig().getPressureFactor();
        case Biostim.voie_BluebackBrut1:		    	
                    return Biostim.voieBluebackBrut1;
        case Biostim.voie_BluebackBrut2:  		    	
                    return Biostim.voieBluebackBrut2;
        case Biostim.voie_Blueback:		            	
                    return Biostim.voieBlueback;
        case Biostim.voie_Emy:	
        case Biostim.voie_Perifit1:		            		        	
                    return Biostim.voieSonde1;
        case Biostim.voie_Perifit2:
                    return Biostim.voieSonde2;
        case Biostim.voie_Perifit :
                    return (Biostim.voieSonde1 + Biostim.voieSonde2) / 2.0;
        case Biostim.voie_BioPodA:
                    return Biostim.voieBioPodA;
        case Biostim.voie_BioPodB:
                    return Biostim.voieBioPodB;
        case Biostim.voie_BalanceV:	                    
                    return Biostim.voieBalanceV;
        case Biostim.voie_BalanceDG:	                    
                    return Biostim.voieBalanceGD;
        case Biostim.voie_BalanceAA:	                     
                    return Biostim.voieBalanceAA;
        case Biostim.voie_Gonio:	                        
                    return Biostim.voieGonio;   
        default:
            CloudManager.sendJdd("getvoie inconnue (%d)", voie);
            Thread.dumpStack();
            return 0;                                       	
        }
    }
    
}

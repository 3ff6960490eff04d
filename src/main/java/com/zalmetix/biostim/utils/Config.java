/*
 * Holds the application's persisted settings, device state and account data as one object, read
 * from and written back to a JSON file whose path is kept in the static configJson.
 * getConfigFromJson loads it, resets missing patient and backup folders, and fills the static
 * catch-image list with built-ins first, then custom images. Many setters compare against the
 * current value and, only on change, call saveConfig and refresh parts of the menu; saveConfig
 * also recreates the patient sub-folders. Bits in posCavaliers and mem_interne drive the option
 * checks, activation, Bluetooth mode and lock state. The backup methods zip the patient JSON files
 * and copy the report folders beside the archive, and restoreBackup reads that layout back.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.view.configuration.CloudManager;
import com.zalmetix.biostim.view.configuration.Upgrade;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Programme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.ImagePattern;
import javafx.scene.text.Font;

import org.json.JSONObject;

public class Config {
    /**
     * Path of the JSON settings file, set by getConfigFromJson; that method must run before
     * saveConfig, because saveConfig writes to this path.
     */
    public static String configJson;
    /**
     * Bare file names. The getters below place them in the patient folder, and restoreBackup
     * matches them, ignoring case, to route archive entries to that folder instead of db.
     */
    private static final String progCustom = "progcustom.json";
    private static final String progFav = "progfav.json";
    private static final String kineJson = "kines.json";

    //----------------------------- OPTIONS -------------------------------------------------------
    public boolean optionPlanches() {
        // Available when activated, or when bit 0x04 of posCavaliers (option10) is clear;
        // optionPatients uses the same rule.
        return isActivated || !option10();
    }

    public boolean optionPatients() {
        return isActivated || !option10();
    }

    public boolean optionAnimationPerso() {
        return !option10();
    }

    public boolean optionBatir() {
        return isActivated;
    }

    /**
     * Without activation, only types below 5 and types 7, 11 and 13 pass. For example, 6 and 12
     * are refused, while 3 and any negative value are accepted.
     */
    public boolean isTypeProgAutorise(int typeProg) {
        if(isActivated)
            return true;
        if(typeProg == 7)
            return true;
        if(typeProg == 11)
            return true;
        if(typeProg == 13)
            return true;
        if(typeProg < 5)
            return true;
        return false;
    }

    public boolean optionStimMotrice() {
        return nbVoiesPression() > 0;
    }

    public boolean optionBFBAssiste() {
        return isActivated;
    }

    public boolean option10() {
        // Tests bit 2 (value 4) of posCavaliers, ignoring the other bits; when set, nbVoiesStim
        // drops to one channel.
        return (posCavaliers & 0x04) == 0x04;
    }

    /**
     * Protocol version 0 always gives one pressure channel. Otherwise the low two bits of
     * posCavaliers decide: 0 gives 0, 1 gives 1, and 2 or 3 give 2. For posCavaliers 6 (binary
     * 110), 6 & 3 = 2 gives two channels, while option10 is also true. optionStimMotrice is true
     * whenever this count is above 0.
     */
    public int nbVoiesPression() {
        if(versionProtocole == 0)
            return 1;
        if((posCavaliers & 3) == 1)
            return 1;
        if((posCavaliers & 3) >= 2)
            return 2;
        return 0;
    }

    public int nbVoiesStim() {
        if(option10())
            return 1;
        return 2;
    }

    //----------------------------- OBJETS CATCH --------------------------------------------------
    public static ArrayList<ImagePattern> listImagesCatch = new ArrayList<>();
    /**
     * Built-in images for the catch objects. Their count fixes nbBuiltinObjets, and
     * getConfigFromJson loads them into listImagesCatch before any custom image, so they occupy
     * the first list positions.
     */
    private static final ArrayList<String> builtinListObjetsCatch = new ArrayList<>(Arrays.asList(
            "catch/assis.png","catch/debout.png","catch/sauter.png","catch/clochepied.png","catch/courir.png",
            "catch/equilibre.png","catch/penche.png",
            "div_anim/flecheplus.png", "div_anim/flechemoins.png",
            "etoile_bleu.png","etoile_rouge.png",
            "pacman/objet0.png","pacman/objet1.png","pacman/objet2.png","pacman/objet3.png"));
    private static final int nbBuiltinObjets = builtinListObjetsCatch.size();
    /* objets intégrés codés en négatif, objets perso en positif à partir de 0 */
    public static int codePosObj(int i) {
        // With the 15 built-ins, list index 3 codes to -4, index 15 (the first custom image) codes
        // to 0, and index 17 codes to 2.
        return i >= nbBuiltinObjets ? i-nbBuiltinObjets : -i-1;
    }
    public static int decodePosObj(int i) {
        // Inverse of codePosObj: -4 gives 3 and 2 gives 17. The result is clamped to the last
        // loaded image, so a custom code past the end gives the last image, and an empty list
        // gives -1.
        return Math.min(i>=0 ? i+nbBuiltinObjets : -1-i,listImagesCatch.size()-1);
    }

    //---------------------------------------------------------------------------------------------
    public boolean outToFile = true;
    public boolean isVbs = false;
    public boolean versionRecherche = false;
    public boolean biopodUsb = true;
    public int dureeTarage = 60;
    public int dureeReglageStim = 30; // en s
    public boolean modeDemo = false;
    public int mouseMove = 1;
    public boolean verifLancementsMultiples = true;
    public int ignoreSecu = 500;
    public int timeOutBT = 3;
    public int nbConcatLines = 5;
    public int nbCombineLines = 2;
    public HashMap<String, String> traductions = new HashMap<>();
    public int maxDureeProgramme = 3600;
    public String distributeur = "";
    /**
     * Saves and refreshes the CSS, logo and menu width only when the name changes.
     * maxDureeProgramme is recomputed on every call, even with the same name: 2400 for menfis,
     * 3600 otherwise.
     */
    public void setDistributeur(String distributeur) {
        if(!this.distributeur.equals(distributeur)) {
            this.distributeur = distributeur;
            saveConfig();
            Main.setCSS();
            Main.menu.changeLogo();
            Main.menu.updateMenuWidth();
        }
        if(distributeur.equals("menfis"))
            maxDureeProgramme = 2400;
        else
            maxDureeProgramme = 3600;
    }

    //----------------------------- TOUCHES D'ACTIVATIONS et COMPTE WEB ---------------------------
    public String compteNom = "";
    public String comptePrenom = "";
    public String compteMail = "";
    public String compteAddresse = "";
    public boolean compteOptin = false;
    public int comptePass = 0;
    public int compteSerie = 0;
    public int nbAvantBlocage = 50;

    /**
     * Folds each byte of compteMail into a seed with res = (res*7 + byte) mod 997111, starting
     * from compteSerie, or from numero_serie when compteSerie is 0. Seed 777 with mail "a" (byte
     * 97) gives 777*7 + 97 = 5536. Bytes come from the platform default charset, and Java's %
     * keeps the sign, so a negative byte can make the result negative.
     */
    public int calcComptePass() {
        int res = compteSerie != 0 ? compteSerie : numero_serie;
        for(byte b : compteMail.getBytes())
            res = (res * 7 + b) % 997111;
        return res;
    }
    /**
     * Same fold as the instance version, but seeded directly with numSerie and with no fallback
     * when it is 0.
     */
    public static int calcComptePass(int numSerie, String mail) {
        int res = numSerie;
        for(byte b : mail.getBytes())
            res = (res * 7 + b) % 997111;
        return res;
    }
    public boolean compteOK() {
        // Name, first name and address must be non-empty, and the stored comptePass must equal the
        // value recomputed from the current serial and mail. Changing compteMail or the serial
        // without updating comptePass therefore makes this false.
        return !compteNom.isEmpty() && !comptePrenom.isEmpty() && !compteAddresse.isEmpty() && comptePass == calcComptePass();
    }
    /**
     * Fills the account only when no mail is stored yet. The server record is taken only when its
     * compteserie equals this unit's serial; otherwise compteSerie is put back to 0. org.json
     * getInt and getString throw JSONException on a missing key, which stops the copy midway.
     * Nothing is saved here.
     */
    public void recupCompte(JSONObject jsonVersion) {
        if(compteMail.isEmpty()) {
            compteSerie = jsonVersion.getInt("compteserie");
            if(compteSerie == numero_serie) {
                compteNom = jsonVersion.getString("nom");
                comptePrenom = jsonVersion.getString("prenom");
                compteMail = jsonVersion.getString("mail");
                compteAddresse = jsonVersion.getString("addr");
                compteOptin = jsonVersion.getInt("optin") == 1;
                comptePass = calcComptePass();
                nbAvantBlocage = 50;
                // The menu refresh is posted to the JavaFX application thread with
                // Platform.runLater, so the UI call does not run on the caller's thread.
                Platform.runLater(() -> Main.menu.changeAlertes());
            } else
                compteSerie = 0;
        }
    }

    //----------------------------- ACTIVATION HARDWARE -------------------------------------------
    public int versionProtocole = 1;
    public boolean isActivated = false;
    public int optionBluetooth = 0; //0=old usb, 1=bt vidéo, 2 = bt sans son
    /**
     * Bit field: the low two bits give the pressure channel count and bit 0x04 is the option10
     * flag; it is changed through setCavaliers.
     */
    public int posCavaliers = 0;
    public String version_biostim = "";
    public int numero_serie = 777;
    public int idBiostim;
    /**
     * Bit field read below: bit 0 is activation, bit 1 requests Bluetooth mode 2, value 4 is the
     * total lock and value 8 the partial lock.
     */
    public int mem_interne;
    public int num_version_soft = 0;
    public int dureeUtilisation = 0;
    /**
     * Ignores zero and negative durations; each positive increment is written to disk at once.
     */
    public void incrDureeUtilisation(int duree) {
        if(duree > 0) {
            dureeUtilisation += duree;
            saveConfig();
        }
    }
    /**
     * Only ever raises the stored duration, so a smaller value cannot lower the counter; it saves
     * only when it raises.
     */
    public void ajusteDureeUtilisation(int duree) {
        if(duree>dureeUtilisation) {
            dureeUtilisation = duree;
            saveConfig();
        }
    }
    public int numSerieBiopod = 0;
    public int modelBiopod;
    public int fwBiopod;
    public int hwBiopod;
    public int idBiopod = 0;
    public int style = 1;

    //----------------------------- HISTORIQUE APPAREILS BT ---------------------------------------
    public HashMap<Integer, String> lastAddrBLE = new HashMap<>();

    //----------------------------- SAUVEGARDES ---------------------------------------------------
    public boolean inversionAxesBalance = false;
    public int coefBalanceGD = 300; //*10
    public int coefBalanceAA = 300; //*10
    public int typeBalance = 0; // 0= masse cheville, 1 = percentile, 2 = seuil
    public int actionBalanceBFB = 1; // 0= rien, 1 = stop BFB, 2 = tarage BFB
    /**
     * Read through getAnimationParDefaut, which falls back to 0 when the index is out of range.
     */
    private int animationParDefaut = 2;
    public boolean anorectalPression = true;
    public boolean baseZeroPatient = false;
    public static final int defaultProgBilan = 500;
    public int progBilan = defaultProgBilan;
    public int typeScore = 2;
    public boolean activSonFinProgramme = true;
    public String sonFinProgramme = "./appData/sounds/end.mp3";
    public boolean activSonPageBFB = false;
    public String sonPageBFB = "./appData/sounds/FR_BFB.mp3";
    public boolean activSonPageStim = false;
    public String sonPageStim = "./appData/sounds/FR_stimulation.mp3";
    public boolean activSonDebutBFB = false;
    public String sonDebutBfb = "./appData/sounds/start.mp3";
    public boolean activSonFinBFB = false;
    public String sonFinBfb = "./appData/sounds/stop.mp3";
    public boolean activSonDebutStim = false;
    public String sonDebutStim = "./appData/sounds/start.mp3";
    private int typeBfbSonore = 0; /* cf. comm.BluetoothConnexion# types */
    public boolean pauseEtapesBilan = true;
    public int typePageTarage = 2; /* 0 = rien, 1 = demande, 2 = anim */
    public boolean autoStart = true; /* passage automatique à la page de programmation */
    public boolean decomptePageBFB = false; /* affiche une animation décompte avant lancement du programme BFB */
    public boolean decomptePageStim = false; /* affiche une animation décompte avant lancement du programme en stim */
    public boolean autoTarage = false;
    public boolean reposAvantTravail = true;
    public int epaisseurProfil = 10;
    public boolean traitParSeconde = false;
    public boolean eventClicDroit = false;
    public String event1 = "event 1";
    public String event2 = "event 2";
    private int vitesseDefilement = 10;
    public boolean voiesSeparees = false;
    public int lissage = 10;
    public int tailleChar = 3;
    public String lang = null;
    public int unite = 0;
    public int triPatients = 0; // 0 = alphab patient, 1 = alphab créa, 2 = trdate créa
    public boolean triSeances = false; // false = plus récent before, true = plus ancien
    public boolean afficheHistorique = true;
    public boolean afficheTendance = false;
    public boolean afficheSidePanel = false;
    public boolean stimBFB = false;
    public String couleurVoie1 = "red";
    public String couleurVoie2 = "blue";
    public int epaisseurVoie = 8;
    public boolean toujoursCurseur = true;
    public boolean noParallax = false;
    public boolean modeConfidentiel = true;
    public boolean afficheGraphiquePagePatient = false;
    public boolean noPraticienInForm = false;
    public String logoPerso = "";
    public boolean multiKine = false;
    public int kine = -1;
    public int activationKey = 0;
    public int btKey = 0;
    public ArrayList<AnimationStyle> customAnimationList = new ArrayList<>();
    /**
     * The default selection lists animation numbers 0 to 21, which is 22 entries;
     * getAnimationParDefaut counts these together with customAnimationList.
     */
    public ArrayList<Integer> selectedAnimationsNb = new ArrayList<>(Arrays.asList(
            0,1,2,3,4,5,6,7,8,9,10, 11,12,13,14,15,16,17,18,19,20, 21));
    public ArrayList<String> customPlancheList = new ArrayList<>();
    public ArrayList<String> customObjetsCatch = new ArrayList<>();
    public String repPatients = "./patients/";
    public boolean forcePatient = true;
    public String sauvegarde_auto = "./backup/";
    public int freqSauvegarde = 30;
    /**
     * Time of the last backup in seconds since the epoch, as set by setLastSauvegarde.
     */
    public long lastSauvegarde = 0;
    public static ArrayList<Integer> freqsBackup = new ArrayList<>(Arrays.asList(0, 7, 14, 30));
    /**
     * Seconds since the epoch for the next aptitude prompt, or -1 when setNextAptitude receives
     * -1.
     */
    public long askAptitude = 0;
    public String lastRemoteAction = "";
    public String lastRemoteActionBiopod = "";
    public int etatCloud = 0; /*voir listeEtatsCloud dans CloudManager*/
    public int currentIndiceHtml = 1; /* indice de l'html actuellement consulté */
    public int indiceHtmlAffiche = 0; /* indice de l'html qu'il faut afficher à l'utilisateur */

    //-------------------------------------------- Méthodes statiques -----------------------------
    public static Config getConfigFromJson(String configFile) {
        Config config;
        if(configFile != null) {
            Utils.debugInfo("Lecture du config.json : %s", configFile);
            configJson = configFile;
        } else
            configJson = System.getProperty("user.home") + File.separatorChar + "BiostimData" + File.separatorChar + "config.json";
        if (!new File(configJson).exists())
            Upgrade.recupereVieuxJson();
        Computer.absolutePath = System.getProperty("user.home") + File.separatorChar + "BiostimData" + File.separator;
        config = Utils.fromJsonFile(configJson, Config.class);
        try {
            if (config.repPatients == null || !Computer.newBiostimFile(config.repPatients).exists()) {
                Utils.debugInfo("reinit repertoire patient");
                config.repPatients = "./patients/";
                config.saveConfig();
            }
            new File(config.getRepPatients() + "/bilan").mkdirs();
            new File(config.getRepPatients() + "/seances").mkdirs();
            new File(config.getRepPatients() + "/db").mkdirs();
            new File(config.getRepPatients() + "/trash").mkdirs();
            if (config.sauvegarde_auto == null || !Computer.newBiostimFile(config.sauvegarde_auto).exists()) {
                Utils.debugInfo("reinit repertoire backup");
                config.sauvegarde_auto = "./backup/";
                Computer.newBiostimFile(config.getSauvegarde_auto()).mkdirs();
            }
            // Custom animations are forced to type 4 before their patterns are built.
            for(AnimationStyle as : config.customAnimationList) {
                as.type = 4;
                as.createPatterns();
            }
            // Built-in images must be added before custom ones, so that list positions match
            // codePosObj and decodePosObj. The list is static and is only appended to here.
            for(String s : builtinListObjetsCatch)
                addImageCatch(s, true);
            for(String s : config.customObjetsCatch)
                addImageCatch(s, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    public static void addImageCatch(String s, boolean isBuiltin) {
        // Appends one pattern per call, so an image's index is its call order. The third argument
        // is true only for custom images.
        Image im = Computer.getImage(s, "croix.png", isBuiltin==false);
        listImagesCatch.add(new ImagePattern(im));
    }

    //------------------------------------------- METHODES -----------------------------------------
    public synchronized void saveConfig() {
        try {
            Utils.saveJson(this, configJson);
            new File(getRepPatients() + "/bilan").mkdirs();
            new File(getRepPatients() + "/seances").mkdirs();
            new File(getRepPatients() + "/db").mkdirs();
            new File(getRepPatients() + "/trash").mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a .zalmetix zip, named with the prefix and the current date, holding kines.json,
     * progcustom.json, progfav.json and every .json file of the db folder. It then copies the
     * bilan and seances files into repSauvegarde/bilan and /seances beside the archive, the layout
     * restoreBackup reads back. Automatic backups use their own prefix and first pass it to
     * Utils.deleteOldFiles. Only manual backups show an alert on failure. Returns true only when
     * every step completes.
     */
    public boolean createBackup(String repSauvegarde, boolean auto) {
        try {
            new File(repSauvegarde+"/bilan/").mkdirs();
            new File(repSauvegarde + "/seances/").mkdirs();
            String prefix = auto ? "sauvegarde_biostim" : "sauvegarde_manuelle_biostim";
            if(auto)
                Utils.deleteOldFiles(repSauvegarde, prefix);
            FileOutputStream fos = new FileOutputStream(repSauvegarde+"/"+prefix+"_"+ Utils.fileDateFormat.format(new Date())+".zalmetix");
            ZipOutputStream zos = new ZipOutputStream(fos);
            Utils.addToZipFile(getKineJson(), zos );
            Utils.addToZipFile(getProgCustom(), zos );
            Utils.addToZipFile(getProgFav(), zos );
            File rep = new File(getRepPatients()+"/db/");
            for(String file : rep.list()) {
                if(file.endsWith(".json"))
                    Utils.addToZipFile(getRepPatients()+"/db/"+file, zos);
            }
            zos.close();
            fos.close();
            // copyDirContent throws UncheckedIOException when a copy fails, which the catch below
            // turns into a false return.
            copyDirContent(getRepPatients()+"/bilan/", repSauvegarde+"/bilan/");
            copyDirContent(getRepPatients()+"/seances/", repSauvegarde+"/seances/");
            return true;
        } catch (Exception e) {
            if(!auto)
                Utils.popupAlert(TransientConfig.translate("sauvegarde_impossible"));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True as soon as one .json file exists in the db folder; other files are ignored.
     */
    public boolean hasPatient() {
        File rep = new File(getRepPatients()+"/db/");
        for(String file : rep.list()) {
            if(file.endsWith(".json"))
                return true;
        }
        return false;
    }

    /**
     * Inverse of createBackup. The three named files go to the patient folder root and every other
     * entry goes to db; then bilan and seances are copied from the folder that holds the archive.
     * Success and failure are both reported by popup.
     */
    public void restoreBackup(String zipFile) {
        byte[] buffer = new byte[1024];
        try{
            String repSauvegarde = new File(zipFile).getParent();
            ZipInputStream zis = new ZipInputStream(Files.newInputStream(Paths.get(zipFile)));
            ZipEntry ze = zis.getNextEntry();
            // An archive with no entry is rejected before anything is deleted, so the current
            // patients stay in place.
            if(ze == null)
                throw new IOException("archive vide ou invalide : " + zipFile);
            // Every existing patient .json file is removed first, so the restored set replaces the
            // current one instead of merging with it.
            for(String file : new File(getRepPatients()+"/db/").list())
                if(file.endsWith(".json"))
                    new File(getRepPatients()+"/db/"+file).delete();
            while(ze!=null){
                String fileName = ze.getName();
                String outputFolder = getRepPatients()+"/db/";
                if(fileName.equalsIgnoreCase(progCustom) || fileName.equalsIgnoreCase(progFav) || fileName.equalsIgnoreCase(kineJson))
                    outputFolder = getRepPatients();
                File newFile = new File( outputFolder + File.separator + fileName);
                /* ignore les entrées qui sortiraient du dossier de destination */
                if(!newFile.getCanonicalPath().startsWith(new File(outputFolder).getCanonicalPath() + File.separator)) {
                    ze = zis.getNextEntry();
                    continue;
                }
                System.out.println("file unzip : "+ newFile.getAbsoluteFile());
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                // Reads the current entry until read reports its end; the 1024-byte buffer is
                // reused for every entry.
                while ((len = zis.read(buffer)) > 0)
                    fos.write(buffer, 0, len);
                fos.close();
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            copyDirContent(repSauvegarde+"/bilan/", getRepPatients()+"/bilan/");
            copyDirContent(repSauvegarde+"/seances/", getRepPatients()+"/seances/");
            Utils.popupAlert(TransientConfig.translate("contentAlertSauvOk"));
        }catch(Exception ex){
            Utils.popupAlert(TransientConfig.translate("sauvegarde_impossible"));
            ex.printStackTrace();
        }
    }

    /**
     * Copies each name listed directly in src to dest, replacing existing files, without
     * recursion. Both paths must end with a separator, because names are appended to them as plain
     * text. An IOException is printed and rethrown unchecked.
     */
    private void copyDirContent(String src, String dest) {
        try {
            File repertoireSource = new File(src);
            for (String fichier : repertoireSource.list()) {
                Path adresseSource = Paths.get(src + fichier);
                Path adresseDestination = Paths.get(dest + fichier);
                Files.copy(adresseSource, adresseDestination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new UncheckedIOException(ex);
        }
    }

    //------------------------------------------- ACCESSEURS -----------------------------------------------
    public String getLogo() {
        if(distributeur.equals("menfis"))
            return "/res/img/menfis/logo.png";
        else
            return "/res/img/logo.png";
    }

    /**
     * Resolved against the absolute patient folder, so these three files follow any change of
     * repPatients.
     */
    public String getProgFav() {
        return getRepPatients()+"/"+progFav;
    }

    public String getProgCustom() {
        return getRepPatients()+"/"+progCustom;
    }

    public String getKineJson() {
        return getRepPatients()+"/"+kineJson;
    }

    public String getSauvegarde_auto() {
        // The setter stores the relative form when tryRelative can make one, and reads make it
        // absolute again, the same scheme as repPatients and the sound paths.
        return Computer.makeAbsolute(this.sauvegarde_auto);
    }

    public void setSauvegarde_auto(String sauvegarde_auto) {
        this.sauvegarde_auto = Computer.tryRelative(sauvegarde_auto);
    }

    public int getAnimationParDefaut() {
        // Custom animations count after the selected ones. With 22 selected and 1 custom, indices
        // 0 to 22 are kept and 23 returns 0.
        if(animationParDefaut >= selectedAnimationsNb.size()+customAnimationList.size())
            return 0;
        return animationParDefaut;
    }

    public void setAnimationParDefaut(int animationParDefaut) {
        if(this.animationParDefaut != animationParDefaut) {
            this.animationParDefaut = animationParDefaut;
            saveConfig();
        }
    }

    public void setAJouteTailleChar(int deltaChar) {
        tailleChar += deltaChar;
        // Font size is the default size times 0.55 plus 0.15 per step. tailleChar 3 gives 1.0, the
        // default size; tailleChar 5 gives 1.3, so a 12-point default becomes 15 after the int
        // cast truncates 15.6. Nothing is saved here.
        Main.mainLayout.setStyle(String.format("-fx-font-size: %d", (int)(Font.getDefault().getSize() * (0.55+tailleChar*0.15))));
    }

    public void setLang(String lang) {
        // A value such as "ab:cd" keeps its first two characters, "ab"; a value without a colon
        // stores null. TransientConfig.choixLangue runs in both cases.
        if(lang.contains(":"))
            this.lang = lang.substring(0,2);
        else
            this.lang = null;
        TransientConfig.choixLangue(); /* mise à jour des elems dépendants */
    }

    public void resetTraduction(String key) {
        traductions.remove(key);
        saveConfig();
    }

    public void addTraduction(String key, String value) {
        traductions.put(key, value);
        saveConfig();
    }

    public void setUnite(int unite) {
        this.unite = unite;
    }

    public String getPressureUnite() {
        // Units 0 and 1 have their own labels; any other value, including a negative one, falls to
        // mmHg.
        switch(unite) {
            case 0:
                return "mbar";
            case 1:
                return "cmH2O";
            default:
                return "mmHg";
        }
    }

    public double getPressureFactor() {
        // Only the mmHg case gets a factor other than 1, matching the default branch of
        // getPressureUnite.
        switch(unite) {
            case 0:
            case 1:
                return 1.0;
            default:
                return 1.36;
        }
    }

    public void setTypePageTarage(int typePageTarage) {
        this.typePageTarage = typePageTarage;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoTarage(boolean autoTarage) {
        this.autoTarage = autoTarage;
    }

    public void setVoiesSeparees(boolean voiesSep) {
        voiesSeparees = voiesSep;
    }

    public void setStimBFB(boolean stimBFB) {
        this.stimBFB = stimBFB;
    }

    public void setModeConfidentiel(boolean modeConfidentiel) {
        this.modeConfidentiel = modeConfidentiel;
        saveConfig();
    }

    public void setActivationKey(int activationKey) {
        // Security.checkKeyV0 runs only when the key changes, and the key is not saved here;
        // setBtKey follows the same rule.
        if(this.activationKey != activationKey) {
            this.activationKey = activationKey;
            Security.checkKeyV0();
        }
    }

    public void setBtKey(int btKey) {
        if(this.btKey != btKey) {
            this.btKey = btKey;
            Security.checkKeyV0();
        }
    }

    public String getSonFinProgramme() {
        // Returns null when the sound is disabled, so callers must treat null as no sound; the
        // other sound getters below follow the same pattern.
        if(!activSonFinProgramme)
            return null;
        return Computer.makeAbsolute(sonFinProgramme);
    }

    public void setSonFinProgramme(String sonFinProgramme) {
        // tryRelative decides the stored form, and the matching getter reverses it with
        // makeAbsolute; the other sound setters do the same.
        this.sonFinProgramme = Computer.tryRelative(sonFinProgramme);
    }

    public String getSonDebutBfb() {
        if(!activSonDebutBFB)
            return null;
        return Computer.makeAbsolute(sonDebutBfb);
    }

    public void setSonDebutBfb(String sonDebutBfb) {
        this.sonDebutBfb = Computer.tryRelative(sonDebutBfb);
    }

    public String getSonFinBfb() {
        if(!activSonFinBFB)
            return null;
        return Computer.makeAbsolute(sonFinBfb);
    }

    public void setSonFinBfb(String sonFinBfb) {
        this.sonFinBfb = Computer.tryRelative(sonFinBfb);
    }

    public String getSonPageBFB() {
        if(!activSonPageBFB)
            return null;
        return Computer.makeAbsolute(sonPageBFB);
    }

    public void setSonPageBFB(String sonPageBFB) {
        this.sonPageBFB = Computer.tryRelative(sonPageBFB);
    }

    public String getSonPageStim() {
        if(!activSonPageStim)
            return null;
        return Computer.makeAbsolute(sonPageStim);
    }

    public void setSonPageStim(String sonPageStim) {
        this.sonPageStim = Computer.tryRelative(sonPageStim);
    }

    public String getSonDebutStim() {
        if(!activSonDebutStim)
            return null;
        return Computer.makeAbsolute(sonDebutStim);
    }

    public void setSonDebutStim(String sonDebutStim) {
        this.sonDebutStim = Computer.tryRelative(sonDebutStim);
    }

    public void setVersionProtocole(int versionProtocole) {
        if(this.versionProtocole != versionProtocole) {
            this.versionProtocole = versionProtocole;
            Main.menu.changeLogo();
            saveConfig();
        }
    }

    public boolean isVerrouille() {
        // Value 4 in mem_interne locks outright without asking the cloud, value 8 defers to
        // CloudManager.checkVerrouillage, and with neither bit the unit is unlocked.
        if(isVerrouilleTotal())
            return true;
        if(isVerrouillePartiel())
            return CloudManager.checkVerrouillage();
        return false;
    }

    public boolean isVerrouilleTotal() {
        return (mem_interne & 4) != 0;
    }

    public boolean isVerrouillePartiel() {
        return (mem_interne & 8) != 0;
    }

    public void setActivated(boolean isActivated) {
        // On a real change, losing activation outside Version.isSAV also turns off autoTarage and
        // multiKine and sets kine to -1. The logo is then refreshed and the config saved.
        if(this.isActivated != isActivated) {
            this.isActivated = isActivated;
            if(!isActivated && !Version.isSAV()) {
                autoTarage = false;
                multiKine = false;
                kine = -1;
            }
            Main.menu.changeLogo();
            saveConfig();
        }
    }

    public void setOptionBT(int optionBluetooth) {
        // A change applies only for these transitions: to 2 from 0 or 1, from 2 to 0, from 0 to 1,
        // or a request of -1, which forces mode 0 even when it is current. Requests from 1 to 0,
        // from 2 to 1, or repeating the current mode are ignored. The cloud message and
        // SondeBT.stop run on their own threads, while the menu update and the save run on the
        // caller's thread.
        boolean force = ((optionBluetooth == 2 && this.optionBluetooth != 2) || (optionBluetooth == 0 && this.optionBluetooth == 2)
                || (optionBluetooth == 1 && this.optionBluetooth==0) || optionBluetooth == -1);
        if(optionBluetooth==-1)
            optionBluetooth = 0;
        if(force) {
            this.optionBluetooth = optionBluetooth;
            new Thread(() -> CloudManager.sendJdd("set option bluetooth = %d", this.optionBluetooth)).start();
            new Thread(SondeBT::stop).start();
            Main.menu.changeBTStatus();
            saveConfig();
        }
    }

    public void setCavaliers(int cavaliers) {
        if(cavaliers != posCavaliers) {
            posCavaliers = cavaliers;
            saveConfig();
            Main.menu.changeLogo();
        }
    }

    public void setEtatCloud(int etatCloud) {
        if(etatCloud != this.etatCloud) {
            this.etatCloud = etatCloud;
            saveConfig();
            Main.menu.changeAlertes();
        }
    }

    public void setIndiceHtmlAffiche(int indiceHtmlAffiche) {
        if(indiceHtmlAffiche != this.indiceHtmlAffiche) {
            this.indiceHtmlAffiche = indiceHtmlAffiche;
            saveConfig();
            Main.menu.changeAlertes();
        }
    }

    public void setCurrentIndiceHtml(int currentIndiceHtml) {
        if(currentIndiceHtml != this.currentIndiceHtml ) {
            this.currentIndiceHtml = currentIndiceHtml;
            saveConfig();
            Main.menu.changeAlertes();
        }
    }

    public void setVersion_biostim(String version_biostim) {
        if(!version_biostim.equals(this.version_biostim)) {
            this.version_biostim = version_biostim;
            saveConfig();
        }
    }

    public void setNumero_serie(int numero_serie) {
        // A zero serial is replaced by 98000000 + idBiostim, so idBiostim must be set first:
        // idBiostim 42 gives 98000042. A real change also resets dureeUtilisation to 0.
        if(numero_serie == 0)
            numero_serie = 98000000 + idBiostim;
        if(this.numero_serie != numero_serie) {
            this.numero_serie = numero_serie;
            dureeUtilisation = 0;
            saveConfig();
        }
    }

    public void setIdBiostim(int idBiostim) {
        if(this.idBiostim != idBiostim) {
            this.idBiostim = idBiostim;
            saveConfig();
        }
    }

    public void setMem_interne(int mem_interne) {
        // Only the cloud message depends on a change. Storing, activation, Bluetooth mode, the
        // home status refresh and the save run on every call. mem_interne & 2 passes 0 or 2 to
        // setOptionBT, never 1: value 3 activates and requests mode 2, while value 1 requests mode
        // 0, which applies only when the current mode is 2.
        if(this.mem_interne != mem_interne) {
            new Thread(() -> CloudManager.sendJdd("set mem interne = %d", mem_interne)).start();
        }
        this.mem_interne = mem_interne;
        setActivated((mem_interne & 0x01) != 0);
        setOptionBT(mem_interne & 2);
        Main.menu.changeHomeStatus();
        saveConfig();
    }

    public void setLastAddrBLE(int type, String addr) {
        // HashMap.get returns null for a type not seen before, so the first address for each type
        // is always stored and saved.
        if(!addr.equals(lastAddrBLE.get(type))) {
            lastAddrBLE.put(type, addr);
            saveConfig();
        }
    }

    public void setLastSauvegarde() {
        // Stored in seconds since the epoch, not milliseconds.
        lastSauvegarde = System.currentTimeMillis() / 1000L;
        saveConfig();
    }

    public void setNextAptitude(int nbJour) {
        if(nbJour == -1)
            askAptitude = -1;
        else
            askAptitude = System.currentTimeMillis() / 1000L + nbJour*86400L;
        saveConfig();
    }

    public void setKine(int kine) {
        if(this.kine != kine) {
            this.kine = kine;
            saveConfig();
        }
    }

    public int getBfbSonore() {
        return typeBfbSonore;
    }

    public void setBfbSonore(int typeBfbSonore) {
        this.typeBfbSonore = typeBfbSonore;
    }

    public int getVitesseDefilement() {
        return vitesseDefilement;
    }

    public void setAjouteVitesseDefilement(int ajout) {
        // Adds the delta to the scroll speed without saving.
        vitesseDefilement += ajout;
    }

    public String getRepPatients() {
        // Every patient path in this class is built from this absolute form, while the field holds
        // the form chosen by setRepPatients.
        return Computer.makeAbsolute(repPatients);
    }

    public void setRepPatients(String repPatients) {
        this.repPatients = Computer.tryRelative(repPatients);
    }

    public void setReposAvantTravail(boolean reposAvantTravail) {
        // Programme.resetPng is called only when the flag changes, and nothing is saved here.
        if(this.reposAvantTravail != reposAvantTravail) {
            this.reposAvantTravail = reposAvantTravail;
            Programme.resetPng();
        }
    }
}

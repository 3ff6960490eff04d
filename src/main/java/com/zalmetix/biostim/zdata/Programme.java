/*
 * Models a therapy programme as an ordered list of Pageprogramme pages plus settings for its two
 * BFB channels, and builds the catalogue the UI lists. The static side rebuilds the built-in
 * catalogue on each call from a cached res/programmes.csv sheet plus hard-coded entries, reads
 * user programmes and favourite ids from JSON files named by the config, and filters the result by
 * device channels, version and authorised page types. Instance methods derive a type bit mask and
 * summary values from the pages, prepend tarage and stimulation-adjustment pages (shifting each
 * page's next index), write user programmes back to JSON and render PNG profile previews. Two
 * JavaFX cell factories display programmes in lists.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class Programme {
    /**
     * Distinct powers of two so getType can OR them together; a programme with a stim page and a
     * BFB page reports 1 | 2 = 3.
     */
    public static final int typeStim = 1;
    public static final int typeBFB = 2;
    public static final int typeBilan = 4;
    public static final int typeAPA = 8;
    public static final int typeBal = 16;


    /**
     * Changed through setId, which also sets parentId, except in addProgrammePerso, which assigns
     * a new id directly and leaves parentId unchanged.
     */
    private int id;
    /**
     * Checked by forceNoTarage, so a user programme saved from id 42 still skips tarage through
     * its kept parentId.
     */
    private int parentId;
    private String nom;
    private String categorie;
    private String lienHtml;
    /**
     * Clamped by setDuree to 5..maxDureeProgramme, but excelProgList writes the parsed CSV value
     * directly without that clamp.
     */
    private int duree;
    /**
     * Order matters: tarage and adjustment pages are always inserted at the front, and pages refer
     * to each other through next indices that the insert and remove methods shift.
     */
    private ArrayList<Pageprogramme> listPage;

    /**
     * setChoixAnim_BFB also sets choixForce; copyParams copies this value without touching
     * choixForce.
     */
    public int choixBFB = 0;
    /**
     * When not null, ajouteTarage adds no tarage page for voieBFB2.
     */
    public Integer tarage2 = null;
    public boolean aidePlacementSondePression = false;
    /**
     * A value of -1 makes needTarage return false and passes every channel check in excelProgList.
     */
    private int voieBFB1 = -1; //defaut : pas de BFB
    private int voieBFB2 = -1; //defaut : pas de BFB
    private boolean defilement = true;
    public boolean voie1EnHaut = true;
    public boolean ghost = false;
    /**
     * Set explicitly to false by excelProgList and to true by getCustomProgrammes after each
     * programme is read; it selects the branch in getPrefix.
     */
    private transient boolean custom = false;
    public transient boolean choixForce = false;
    /**
     * Used by copyParams only when this programme's first page is an APA page: the pages are then
     * replaced by this single page.
     */
    public transient Pageprogramme page0;

    /**
     * Null until the first isFavoris call loads it; shared by every instance and rewritten to disk
     * by toggleFavoris.
     */
    private static ArrayList<Integer> listFav;
    /**
     * Loaded on the first excelProgList call and reused afterwards, so CSV edits made while
     * running are not seen.
     */
    private static Csv sheet;

    /**
     * Checked first by ajouteTarage; a match on id, parentId or the SAV category means no tarage
     * page is ever added.
     */
    public boolean forceNoTarage() {
        return id == 42  || parentId == 42 || categorie.equals("SAV");
    }

    /**
     * Returns the first match from getAllProgrammes, which lists user programmes before built-in
     * ones, and returns null when nothing matches. Each call rereads the custom file and rebuilds
     * the catalogue.
     */
    public static Programme getProgById(int id) {
        for (Programme prog : getAllProgrammes())
            if (prog.getId() == id)
                return prog;
        return null;
    }

    /**
     * Used by excelProgList, which fills the fields through setters afterwards.
     */
    public Programme() {
    }

    /**
     * Stores the given list itself and does not translate the name; parentId stays 0 because setId
     * is not called.
     */
    public Programme(int id, String nom, String categorie, String lienHtml, int duree, ArrayList<Pageprogramme> listPage) {
        this.id = id;
        this.nom = nom;
        this.categorie = categorie;
        this.lienHtml = lienHtml;
        this.duree = duree;
        this.listPage = listPage;
    }

    /**
     * Translates the name and wraps a single page of the given page type; parentId stays 0.
     */
    public Programme(int id, String nom, String categorie, int duree, int type) {
        this.id = id;
        this.nom = TransientConfig.translate(nom);
        this.categorie = categorie;
        this.duree = duree;
        this.listPage = new ArrayList<>(Collections.singletonList(new Pageprogramme(type)));
    }

    /**
     * Same as the previous constructor but takes a ready-made page.
     */
    public Programme(int id, String nom, String categorie, int duree, Pageprogramme page) {
        this.id = id;
        this.nom = TransientConfig.translate(nom);
        this.categorie = categorie;
        this.duree = duree;
        this.listPage = new ArrayList<>(Collections.singletonList(page));
    }




    /**
     * Builds the built-in catalogue: one programme per CSV row that passes the device and version
     * filter, then hard-coded balance entries, plus extra entries when the config is activated.
     * CSV columns are id, name, category, HTML link, duration, then one page spec per column until
     * the first empty cell. A last pass turns pages whose type the config does not authorise into
     * static pages.
     */
    public static ArrayList<Programme> excelProgList() {
        ArrayList<Programme> listProg = new ArrayList<>();
        // Channel counts of the connected device, used by the filter below.
        int nbPressionAppareil = Main.getConfig().nbVoiesPression();
        int nbStimAppareil = Main.getConfig().nbVoiesStim();
        try {
            if (sheet == null)
                sheet = new Csv("res/programmes.csv");
            // Row 0 is skipped; data starts at row 1.
            for (int row = 1; row < sheet.nbRows(); row++) {
                Programme temp = new Programme();
                ArrayList<Pageprogramme> tempPage = new ArrayList<>();
                // The list is attached before the pages are built, so each Pageprogramme
                // constructor receives a programme that already holds this list.
                temp.setListPage(tempPage);
                temp.setCustom(false);
                temp.setId(sheet.getInt(row, 0));
                String nom = sheet.get(row, 1);
                temp.setCategorie(sheet.get(row, 2));
                // The category is set before the name so SAV names can be kept untranslated.
                temp.setNom(temp.categorie.equals("SAV") ? nom : TransientConfig.translate(nom));
                temp.setLienHtml(sheet.get(row, 3));
                temp.duree = Utils.intOfTime(sheet.get(row, 4));
                // Column 5 onward each hold one page; the row ends at the first empty cell.
                for (int col = 5; !sheet.get(row, col).isEmpty(); col++) {
                    Pageprogramme pp = new Pageprogramme(sheet.get(row, col), temp, row, col);
                    tempPage.add(pp);
                    // Only logs a stim page whose maximum current on either channel is below 1;
                    // the programme is still kept.
                    if (pp.getType() == typeStim && (pp.getImaxA() < 1 || pp.getImaxB() < 1))
                        Utils.debugInfo("prog stim trop energetique : " + temp.getNom());
                }

                // The channel checks read voieBFB1/voieBFB2 after the pages are built. Each clause
                // except the last is bypassed by the SAV version: SAV rows need that version, and
                // a programme needing a second pressure, a pressure, a second stim channel or more
                // stim channels than the device has is dropped. Id 51 is dropped whenever the
                // device has no pressure channel.
                if ((!temp.getCategorie().equals("SAV") || Version.isSAV()) &&
                        (temp.voieBFB2 != Biostim.voie_P2 || nbPressionAppareil >= 2 || Version.isSAV()) &&
                        (temp.voieBFB1 != Biostim.voie_P || nbPressionAppareil >= 1 || Version.isSAV()) &&
                        (temp.voieBFB2 != Biostim.voie_P || nbPressionAppareil >= 1 || Version.isSAV()) &&
                        (temp.voieBFB2 != Biostim.voie_B || nbStimAppareil >= 2 || Version.isSAV()) &&
                        (temp.getNbVoiesStim() <= nbStimAppareil || Version.isSAV()) &&
                        (temp.getId() != 51 || nbPressionAppareil != 0)) {

                    // Rows with ids 56 and 58 are rebuilt from three motifs each; the new object
                    // keeps only id, name, category, link and duration, and its other fields take
                    // their defaults.
                    if (Main.getConfig().isActivated) {
                        if (temp.id == 56) {
                            ProfilConcatSimple.Motif motif1 = new ProfilConcatSimple.Motif(1, 4., 50, 350, 10.);
                            ProfilConcatSimple.Motif motif2 = new ProfilConcatSimple.Motif(1, .5, 4., 0.);
                            ProfilConcatSimple.Motif motif3 = new ProfilConcatSimple.Motif(10.);
                            Pageprogramme pageprogramme = new Pageprogramme(new ArrayList<ProfilConcatSimple.Motif>(Arrays.asList(motif1, motif2, motif3)));
                            temp = new Programme(temp.id, temp.nom, temp.categorie, temp.lienHtml, temp.duree, new ArrayList<Pageprogramme>(Collections.singletonList(pageprogramme)));
                        } else if (temp.id == 58) {
                            ProfilConcatSimple.Motif motif1 = new ProfilConcatSimple.Motif(1, 3., 50, 350, 2.);
                            ProfilConcatSimple.Motif motif2 = new ProfilConcatSimple.Motif(1, .5, 11., 0.);
                            ProfilConcatSimple.Motif motif3 = new ProfilConcatSimple.Motif(10.);
                            Pageprogramme pageprogramme = new Pageprogramme(new ArrayList<ProfilConcatSimple.Motif>(Arrays.asList(motif1, motif2, motif3)));
                            temp = new Programme(temp.id, temp.nom, temp.categorie, temp.lienHtml, temp.duree, new ArrayList<Pageprogramme>(Collections.singletonList(pageprogramme)));
                        }
                    }
                    listProg.add(temp);
                }
            }

            // Appended after all CSV rows; it reuses glazer1 as both the first and last motif.
            if (Main.getConfig().isActivated) {
                ProfilConcatSimple.Motif glazer1 = new ProfilConcatSimple.Motif(60.);
                ProfilConcatSimple.Motif glazer2 = new ProfilConcatSimple.Motif(5, 1, 1., 10.);
                ProfilConcatSimple.Motif glazer3 = new ProfilConcatSimple.Motif(5, .5, 10., 10.);
                ProfilConcatSimple.Motif glazer4 = new ProfilConcatSimple.Motif(1, .5, 60., 10.);
                listProg.add(new Programme(34, "glazer", "bilans", 350, new Pageprogramme(new ArrayList<ProfilConcatSimple.Motif>(Arrays.asList(glazer1, glazer2, glazer3, glazer4, glazer1)))));
            }

            // Always added here; getListCategorie hides the Balance category when
            // connectionBiomoov is below 3.
            listProg.add(new Programme(200, "cible", "Balance", 300, new Pageprogramme(Pageprogramme.typeBalanceCible, 5, 2)));
            listProg.add(new Programme(201, "cibleAleatoire", "Balance", 300, new Pageprogramme(Pageprogramme.typeBalanceCible, 5, 0)));
            listProg.add(new Programme(202, "labyrinthe5", "Balance", 300, new Pageprogramme(Pageprogramme.typeBalanceLabyrinthe, 5, 5)));
            listProg.add(new Programme(203, "labyrinthe7", "Balance", 300, new Pageprogramme(Pageprogramme.typeBalanceLabyrinthe, 7, 5)));
            // These entries are built from bare page type codes through the single-page
            // constructor.
            if (Main.getConfig().isActivated) {
                listProg.add(new Programme(107, "concat_simple", "Batir", 900, 12));
                listProg.add(new Programme(102, "dessine", "Batir", 900, 6));
                listProg.add(new Programme(106, "catch", "Batir", 900, 10));
                listProg.add(new Programme(103, "concat", "Batir", 900, 5));
                listProg.add(new Programme(105, "aleatoire", "Batir", 900, 9));
                listProg.add(new Programme(104, "combine", "Batir", 900, 8));
            }
        } catch (Exception e) {
            // Any failure stops the row loop; the programmes collected so far are still processed
            // below and returned.
            e.printStackTrace();
        }
        for (Programme p : listProg)
            for (Pageprogramme pp : p.listPage) {
                // makeStatic receives the whole list and the owning programme, so a page can be
                // converted using other catalogue entries.
                if (!Main.getConfig().isTypeProgAutorise(pp.getType()))
                    pp.makeStatic(listProg, p);
            }
        return listProg;
    }

    /**
     * Categories appear in first-seen order of the built-in catalogue only; user programmes add
     * none. Batir, Stim_Motrice and Balance are then removed according to config options and the
     * sensor connection level.
     */
    public static ArrayList<String> getListCategorie() {
        ArrayList<String> listCategorie = new ArrayList<>();
        for (Programme prog : excelProgList())
            if (!listCategorie.contains(prog.getCategorie()))
                listCategorie.add(prog.getCategorie());
        if (!Main.getConfig().optionBatir())
            listCategorie.remove("Batir");
        if (!Main.getConfig().optionStimMotrice())
            listCategorie.remove("Stim_Motrice");
        if (SondeBT.connectionBiomoov < 3)
            listCategorie.remove("Balance");
        return listCategorie;
    }

    /**
     * Reads every user programme from the custom JSON file on each call. getall keeps all of them;
     * otherwise showFavoris keeps only favourites regardless of category, and when it is false
     * only programmes of the given category are kept. A missing or unreadable file is logged and
     * gives an empty list.
     */
    public static ArrayList<Programme> getCustomProgrammes(String categorie, boolean showFavoris, boolean getall) {
        ArrayList<Programme> res = new ArrayList<>();
        try {
            ArrayList<Programme> listTemp = new ArrayList<>();
            String contents = new String(Files.readAllBytes(Paths.get(Main.getConfig().getProgCustom())));
            JSONObject obj = new JSONObject(contents);
            JSONArray arr = obj.getJSONArray("programmes");
            for (int i = 0; i < arr.length(); i++) {
                Programme prog = Utils.fromJson(arr.getJSONObject(i).toString(), Programme.class);
                prog.setCustom(true);
                if (getall || (showFavoris && prog.isFavoris()) || (!showFavoris && prog.getCategorie().equals(categorie)))
                    listTemp.add(prog);
            }
            //verifier que le prog ne contient pas de page null
            for (Programme p : listTemp)
                if (!p.listPage.contains(null) && !p.listPage.isEmpty()) {
                    boolean isOK = true;
                    for (Pageprogramme pp : p.listPage)
                        isOK &= Main.getConfig().isTypeProgAutorise(pp.getType());
                    if (isOK)
                        res.add(p);
                }
        } catch (Exception e) {
            Utils.debugInfo("erreur progCustom : %s", e);
        }
        return res;
    }

    /**
     * Same favourite/category rule as getCustomProgrammes, applied to a freshly built catalogue.
     */
    public static ArrayList<Programme> getStaticProgrammes(String categorie, boolean showFavoris) {
        ArrayList<Programme> listProg = new ArrayList<>();
        for (Programme prog : excelProgList())
            if ((showFavoris && prog.isFavoris()) || (!showFavoris && prog.getCategorie().equals(categorie)))
                listProg.add(prog);
        return listProg;
    }

    /**
     * User programmes come first, so callers scanning for an id find them before built-in ones.
     */
    public static ArrayList<Programme> getAllProgrammes() {
        ArrayList<Programme> listProg = getCustomProgrammes("", false, true);
        listProg.addAll(excelProgList());
        return listProg;
    }

    /**
     * Lists programmes that a combine page may reference. Id 44 is always kept. Any other
     * programme needs exactly one page whose type is stim (only when withStim), bilan or one of
     * codes 5, 12, 6, 7, and that is either stim, has an id above 107 (which includes user
     * programmes, numbered from 1000), or is a Uro_Biofeedback programme from id 32 whose profile
     * has typeProfil 2.
     */
    public static ArrayList<Programme> getProgrammesCombinables(boolean withStim) {
        ArrayList<Programme> progsOk = new ArrayList<>();
        for (Programme prog : getAllProgrammes()) {
            int type = prog.getFirstPage().getType();
            if (prog.getId() == 44 ||
                    (prog.getListPage().size() == 1 &&
                            (((type == Programme.typeStim && withStim) || type == Programme.typeBilan || type == 5 || type == 12 || type == 6 || type == 7) &&
                                    (type == Programme.typeStim || prog.getId() > 107 || (prog.getCategorie().equals("Uro_Biofeedback") && prog.getId() >= 32 && prog.getFirstPage().getProfil().typeProfil() == 2)))))
                progsOk.add(prog);
        }
        return progsOk;
    }

    /**
     * Lists programmes usable in a concatenation: exactly one page of type bilan, 5 holding
     * exactly one programme, 12 holding exactly one motif, 6 or 7; an id above 107, or
     * Uro_Biofeedback from id 35; and in every case a first-page profile with typeProfil 2.
     */
    public static ArrayList<Programme> getProgrammesConcat() {
        ArrayList<Programme> progsOk = new ArrayList<>();
        for (Programme prog : getAllProgrammes()) {
            Pageprogramme page = prog.getFirstPage();
            int type = page.getType();
            if (prog.getListPage().size() == 1 &&
                    (type == Programme.typeBilan || (type == 5 && page.progs.size() == 1) || (type == 12 && page.motifs.size() == 1) || type == 6 || type == 7) &&
                    (prog.getId() > 107 || (prog.getCategorie().equals("Uro_Biofeedback") && prog.getId() >= 35)) &&
                    prog.getFirstPage().getProfil().typeProfil() == 2)
                progsOk.add(prog);
        }
        return progsOk;
    }

    /**
     * Copies settings from another programme onto this one. Pages are matched from the end: with a
     * 3-page source (one tarage page plus two) and 2 pages here, deltaPages is 1, so page 0 here
     * copies source page 1. This assumes the source has at least as many pages.
     */
    public void copyParams(Programme progACopier) {
        voieBFB1 = progACopier.voieBFB1;
        voieBFB2 = progACopier.voieBFB2;
        duree = progACopier.duree;
        choixBFB = progACopier.choixBFB;
        defilement = progACopier.defilement;
        ghost = progACopier.ghost;
        aidePlacementSondePression = progACopier.aidePlacementSondePression;
        int deltaPages = progACopier.listPage.size() - listPage.size();
        // For a first page of type APA the pages are not copied field by field; they are replaced
        // by the source's page0 when it is set.
        if (listPage.get(0).getType() != typeAPA) //pageprogramme concat
            for (int i = 0; i < listPage.size(); i++)
                listPage.get(i).copyParams(progACopier.listPage.get(deltaPages + i));
        else if (progACopier.page0 != null) {
            listPage.clear();
            listPage.add(progACopier.page0);
        }
    }

    /**
     * Builds the programme type by OR-ing the bit of each page. Bilan, APA and balance pages
     * return their own value at once, discarding bits gathered from earlier pages. Combine pages
     * add the type of each referenced programme found by id, and each lookup rebuilds the whole
     * programme list.
     */
    public int getType() {
        int res = 0;
        for (Pageprogramme pageProg : getListPage()) {
            switch (pageProg.getType()) {
                case Pageprogramme.typeBilanPerineal:
                case Pageprogramme.typeBilanAnorectal:
                    return typeBilan;
                case Pageprogramme.typeStim:
                    res |= typeStim;
                    break;
                case Pageprogramme.typeBFB:
                case Pageprogramme.typeConcat:
                case Pageprogramme.typeDessine:
                case Pageprogramme.typeAleatoire:
                case Pageprogramme.typeCatch:
                    res |= typeBFB;
                    break;
                case Pageprogramme.typeAjustable:
                    res |= typeBFB;
                    // An assisted adjustable page counts as both BFB and stim, giving 2 | 1 = 3.
                    if (pageProg.isBfbAssiste())
                        res |= typeStim;
                    break;
                case Pageprogramme.typeCombine:
                    for (int pr : pageProg.progs) {
                        Programme p = getProgById(pr);
                        if (p != null)
                            res |= p.getType();
                    }
                    break;
                case Pageprogramme.typeAPA:
                    return typeAPA;
                case Pageprogramme.typeConcatSimple:
                    res |= typeBFB;
                    // A motif whose nbPic is -1 adds the stim bit.
                    for (ProfilConcatSimple.Motif motif : pageProg.motifs)
                        if (motif.nbPic == -1)
                            res |= typeStim;
                    break;
                case Pageprogramme.typeBalance:
                    return typeBal;
            }
        }
        return res;
    }

    /**
     * Returns 1 when some stim page uses two channels, otherwise -1.
     */
    public int getVoieStim2() {
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.getType() == Pageprogramme.typeStim && pageProg.getNbVoie() == 2)
                return 1;
        return -1;
    }

    /**
     * Frequency of the first stim page or assisted adjustable page; 0 when there is none.
     * getStimLarg below follows the same rule for the pulse width.
     */
    public int getStimFreq() {
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.getType() == Pageprogramme.typeStim || (pageProg.getType() == Pageprogramme.typeAjustable && pageProg.isBfbAssiste()))
                return pageProg.getFreq();
        return 0;
    }

    public int getStimLarg() {
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.getType() == Pageprogramme.typeStim || (pageProg.getType() == Pageprogramme.typeAjustable && pageProg.isBfbAssiste()))
                return pageProg.getLargeur();
        return 0;
    }

    /**
     * Largest channel count over stim pages; excelProgList compares it with the device's stim
     * channel count.
     */
    private int getNbVoiesStim() { //attention : BFB assiste non compté
        int res = 0;
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.getType() == Pageprogramme.typeStim)
                res = Math.max(res, pageProg.getNbVoie());
        return res;
    }

    /**
     * Scans pages from the last one backward, and the first page of a listed type decides the
     * result. For a stim page it is work/(work+rest) truncated to a percent: 5 and 10 give 33.
     * Catch, APA and balance return the codes -2, -3 and -4; -1 with a stack dump means no page
     * matched.
     */
    public int getPourcentTravail() {
        for (int i = getListPage().size() - 1; i >= 0; i--) {
            Pageprogramme pageProg = getListPage().get(i);
            switch (pageProg.getType()) {
                case Pageprogramme.typeStim:
                    double travail = pageProg.getTtravail();
                    return (int) (100. * travail / (travail + pageProg.getTrepos()));
                case Pageprogramme.typeBFB:
                case Pageprogramme.typeConcat:
                case Pageprogramme.typeDessine:
                case Pageprogramme.typeAjustable:
                case Pageprogramme.typeAleatoire:
                case Pageprogramme.typeConcatSimple:
                    Profil p = pageProg.getProfil();
                    double dureeTravail = 0;
                    // Adds the length of each profile segment where either end is above 0.001,
                    // then divides by the last time: times [0,2,4,10] with values [0,1,0,0] count
                    // 0-2 and 2-4, giving 4/10, which is 40.
                    for (i = 1; i < p.val.size(); i++)
                        if (p.val.get(i - 1) > .001 || p.val.get(i) > .001)
                            dureeTravail += p.temps.get(i) - p.temps.get(i - 1);
                    return (int) (100. * dureeTravail / p.temps.get(p.temps.size() - 1));
                case Pageprogramme.typeCatch:
                    return -2;
                case Pageprogramme.typeAPA:
                    return -3;
                case Pageprogramme.typeBalance:
                    return -4;
            }
        }
        Thread.dumpStack();
        return -1;
    }

    public boolean containBFB() {
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.getType() >= Pageprogramme.typeBFB && pageProg.getType() != Pageprogramme.typeBalance)
                return true;
        return false;
    }

    public boolean containStim() {
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.containStim())
                return true;
        return false;
    }

    /**
     * Used by ajouteTarage to decide whether a pressure tarage is needed for stimulation under
     * BFB.
     */
    private boolean containSimpleStim() {
        for (Pageprogramme pageProg : getListPage())
            if (pageProg.getType() == Pageprogramme.typeStim && pageProg.getNbVoie() == 1)
                return true;
        return false;
    }

    /**
     * Loads the favourite file once; if it is missing or unreadable, the list stays empty and is
     * never reloaded, because it is no longer null.
     */
    public boolean isFavoris() {
        if (listFav == null) {
            listFav = new ArrayList<>();
            try {
                String contents = new String(Files.readAllBytes(Paths.get(Main.getConfig().getProgFav())));
                JSONArray arr = new JSONObject(contents).getJSONArray("programmes");
                for (int i = 0; i < arr.length(); i++)
                    listFav.add(arr.getInt(i));
            } catch (Exception e) {
                Utils.debugInfo("le fichier progfav n'existe pas");
            }
        }
        return listFav.contains(id);
    }

    /**
     * Reads listFav without loading it, so isFavoris must have run first. indexOf gives an int, so
     * remove(pos) removes by index. The whole favourite file is rewritten with the updated ids.
     */
    public void toggleFavoris() {
        try {
            int pos = listFav.indexOf(id);
            if (pos == -1)
                listFav.add(id);
            else
                listFav.remove(pos);

            JSONObject obj = new JSONObject();
            obj.put("programmes", new JSONArray(listFav));
            FileWriter file = new FileWriter(Main.getConfig().getProgFav());
            file.write(obj.toString(2));
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives this programme an id one above the largest stored one, and at least 1000: stored ids
     * 1000 and 1003 give 1004, and a missing file gives 1000. It then appends it to the custom
     * file and writes its preview PNG; parentId keeps its previous value.
     */
    public void addProgrammePerso() {
        id = 1000;
        try {
            File f = new File(Main.getConfig().getProgCustom());
            JSONObject res = new JSONObject();
            ArrayList<JSONObject> items = new ArrayList<>();
            JSONArray arr;
            if (!f.exists())
                arr = new JSONArray();
            else {
                String contents = new String(Files.readAllBytes(f.toPath()));
                JSONObject obj = new JSONObject(contents);
                arr = obj.getJSONArray("programmes");
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject programme = arr.getJSONObject(i);
                items.add(programme);
                if (programme.getInt("id") >= id)
                    id = programme.getInt("id") + 1;
            }
            items.add(toJSON());
            res.put("programmes", new JSONArray(items));
            FileWriter file = new FileWriter(f);
            file.write(res.toString(2));
            file.close();
            savePng();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Round-trips through the Utils.toJson string so the JSON matches what getCustomProgrammes
     * reads back.
     */
    JSONObject toJSON() {
        return new JSONObject(Utils.toJson(this));
    }

    /**
     * Makes an independent copy through serialisation; anything Utils.toJson does not write comes
     * back with its default value.
     */
    public Programme copy() {
        return Utils.fromJson(Utils.toJson(this), Programme.class);
    }

    /**
     * Replaces the stored entry that has this id, keeps the order and any other top-level keys,
     * then rewrites the file and regenerates the PNG. If no entry has this id, nothing is added.
     */
    public void updateProgrammePerso() {
        try {
            String contents = new String(Files.readAllBytes(Paths.get(Main.getConfig().getProgCustom())));
            JSONObject obj = new JSONObject(contents);
            Collection<JSONObject> items = new ArrayList<>();
            JSONArray arr = obj.getJSONArray("programmes");
            obj.remove("programmes");
            for (int i = 0; i < arr.length(); i++)
                if (arr.getJSONObject(i).getInt("id") == getId())
                    items.add(toJSON());
                else
                    items.add(arr.getJSONObject(i));
            obj.put("programmes", new JSONArray(items));
            FileWriter file = new FileWriter(Main.getConfig().getProgCustom());
            file.write(obj.toString(2));
            file.close();
            savePng();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every stored entry with this id; the preview PNG is left on disk.
     */
    public void deleteProgrammePerso() {
        try {
            String contents = new String(Files.readAllBytes(Paths.get(Main.getConfig().getProgCustom())));
            JSONObject obj = new JSONObject(contents);
            Collection<JSONObject> items = new ArrayList<>();
            JSONArray arr = obj.getJSONArray("programmes");
            obj.remove("programmes");
            for (int i = 0; i < arr.length(); i++)
                if (arr.getJSONObject(i).getInt("id") != getId())
                    items.add(arr.getJSONObject(i));
            obj.put("programmes", new JSONArray(items));
            FileWriter file = new FileWriter(Main.getConfig().getProgCustom());
            file.write(obj.toString(2));
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts tarage pages and adjustment pages (isTarage) anywhere in the list, then removes that
     * many pages from the front. This relies on them having been inserted at the front by
     * ajouteTarage and ajouteReglageStim.
     */
    public void supprimeTarrage() {
        int nb = 0;
        for (Pageprogramme pp : listPage)
            if (pp.getType() == Pageprogramme.typeTarage || pp.isTarage)
                nb++;
        if (nb > 0)
            listPage.subList(0, nb).clear();
        // Moves each non-zero next value back by the number removed: with two removed, next 4
        // becomes 2.
        for (Pageprogramme pp : listPage) {
            int next = pp.getNext();
            if (next != 0)
                pp.setNext(next - nb);
        }
    }

    /**
     * Inserts tarage pages at the front in this order: channel 1, channel 2 unless tarage2 is set,
     * Blueback for a lone bilan page, then pressure for single-channel stim when stimBFB is on and
     * no pressure tarage was added. Page nb gets next nb+2, so two inserted pages point to 2 and
     * 3.
     */
    public void ajouteTarage() {
        if (forceNoTarage())
            return;
        boolean addedP = false;
        int nb = 0;
        if (containBFB()) {
            if (needTarage(voieBFB1)) {
                ajouteTarage(voieBFB1, nb);
                nb++;
                addedP = voieBFB1 == Biostim.voie_P;
            }
            if (needTarage(voieBFB2) && tarage2 == null) {
                ajouteTarage(voieBFB2, nb);
                nb++;
                addedP |= voieBFB2 == Biostim.voie_P;
            }
        }
        // Checked after the BFB insertions, so the size test only passes if none of them added a
        // page.
        if (getListPage().size() == 1 && (voieBFB1 == Biostim.voie_Blueback || voieBFB2 == Biostim.voie_Blueback) &&
                (getListPage().get(0).getType() == Pageprogramme.typeBilanPerineal || getListPage().get(0).getType() == Pageprogramme.typeBilanAnorectal) &&
                needTarage(Biostim.voie_Blueback)) {
            ajouteTarage(Biostim.voie_Blueback, nb);
            nb++;
        }
        if (!addedP && Main.getConfig().stimBFB && containSimpleStim() && needTarage(Biostim.voie_P)) {
            ajouteTarage(Biostim.voie_P, nb);
            nb++;
        }
        // Shifts the original pages' non-zero next values by the number inserted: with two tarage
        // pages, next 2 becomes 4.
        for (int i = nb; i < listPage.size(); i++) {
            Pageprogramme p = listPage.get(i);
            int next = p.getNext();
            if (next != 0)
                p.setNext(next + nb);
        }
    }

    /**
     * The checks run in order: no channel and balance channels never need tarage; config mode 2 or
     * a goniometer always do. Blueback skips it only for the same patient within 3600 seconds of
     * the last Blueback tarage, and then only when the sensor is calibrated. Otherwise mode 0
     * means none, no patient means yes, and a stored maximum of 0 for the channel means yes.
     */
    private boolean needTarage(int voie) {
        if (voie == -1 || voie == Biostim.voie_BalanceDG || voie == Biostim.voie_BalanceAA || voie == Biostim.voie_BalanceV)
            return false;
        if (Main.getConfig().typePageTarage == 2 || voie == Biostim.voie_Gonio)
            return true;
        if (voie == Biostim.voie_Blueback) {
            Patient p = Main.getCurrentPatient();
            if (p != null && p.id.equals(TransientConfig.patientBlueback) &&
                    System.currentTimeMillis() / 1000 < TransientConfig.dateTarageBlueback + 3600)
                return !SondeBT.bluebackCalibre;
            return true;
        }
        if (Main.getConfig().typePageTarage == 0)
            return false;
        Patient p = Main.getCurrentPatient();
        if (p == null)
            return true; //tarage si pas de patient
        return TransientConfig.getTarageMax(voie) == 0;
    }

    private void ajouteTarage(int voie, int nb) {
        // Inserted at position nb; its next is nb+2, matching the numbering that ajouteTarage
        // shifts the other pages to.
        listPage.add(nb, new Pageprogramme(Pageprogramme.typeTarage, voie, Main.getConfig().dureeTarage, nb + 2));
    }

    /**
     * Walks a reversed copy because each adjustment page is inserted at index 0: the last page is
     * handled first, so the first page's adjustment ends up in front. The copy also keeps the loop
     * off the list being modified. Assisted adjustable pages count only when voieBFB1 is channel
     * A.
     */
    public void ajouteReglagesStim(ProgEnCours progEnCours) {
        ArrayList<Pageprogramme> list = new ArrayList<>();
        for (int i = getListPage().size() - 1; i >= 0; i--)
            list.add(getListPage().get(i));
        for (Pageprogramme pp : list) {
            if (pp.getType() == Pageprogramme.typeStim || (pp.getType() == Pageprogramme.typeAjustable && pp.isBfbAssiste() && voieBFB1 == Biostim.voie_A))
                ajouteReglageStim(pp, pp.getFreq(), pp.getLargeur(), progEnCours);
            else if (pp.getType() == Pageprogramme.typeConcatSimple/*ProfilConcatSimple*/)
                for (ProfilConcatSimple.Motif motif : pp.motifs)
                    if (motif.nbPic == -1)
                        ajouteReglageStim(pp, motif.freq, motif.largeur, progEnCours);
        }
    }

    private void ajouteReglageStim(Pageprogramme stim, int freq, int largeur, ProgEnCours progEnCours) {
        String freqlarg = freq + "/" + largeur;
        // The key is frequency/width, e.g. "50/200"; put returns the previous value, so a pair
        // already present adds no page, though its amplitude is still set back to 0.0.
        Double old = progEnCours.stimAmplitudeA.put(freqlarg, .0);
        if (old != null)
            return;
        // Duration comes from dureeReglageStim; work is that minus 1, with 2 s rest and 1 s ramps
        // on both channels, while pulse shape parameters are copied from the source page.
        Pageprogramme reglage = new Pageprogramme(Pageprogramme.typeStim, stim.getNbVoie(), Main.getConfig().dureeReglageStim, 2);
        // isTarage lets supprimeTarrage remove this page along with tarage pages.
        reglage.isTarage = true;
        reglage.setInfo("Reglage_de_la_stimulation");
        reglage.setTtravail(Main.getConfig().dureeReglageStim - 1);
        reglage.setTrepos(2);
        reglage.setTmontee(1);
        reglage.setTdescente(1);
        reglage.setTtravail2(Main.getConfig().dureeReglageStim - 1);
        reglage.setTrepos2(2);
        reglage.setTmontee2(1);
        reglage.setTdescente2(1);
        reglage.setFreq(freq);
        reglage.setLargeur(largeur);
        reglage.setBf(stim.getBf());
        reglage.setFreq2(stim.getFreq2());
        reglage.setLargeur2(stim.getLargeur2());
        reglage.setAttente2Impulsion(stim.getAttente2Impulsion());
        reglage.setLargeurL2(stim.getLargeurL2());
        reglage.setFreqF2(stim.getFreqF2());
        reglage.setDissymetrique(stim.getDissymetrique());
        reglage.setHauteTension(stim.getHauteTension());
        reglage.setImpulsionMono(stim.getImpulsionMono());
        reglage.setPolarite(stim.getPolarite());

        listPage.add(0, reglage);
        // Index 0 is the new page, so only the following pages have their non-zero next moved up
        // by one.
        for (int i = 1; i < listPage.size(); i++) {
            Pageprogramme p = listPage.get(i);
            int next = p.getNext();
            if (next != 0)
                p.setNext(next + 1);
        }
    }

    /**
     * Counts every page with code at or above typeBFB, including balance pages, unlike containBFB.
     */
    public int countBFBPages() {
        int nb = 0;
        for (Pageprogramme pp : listPage)
            if (pp.getType() >= Pageprogramme.typeBFB)
                nb++;
        return nb;
    }

    /**
     * Profile of the first page with code at or above typeBFB, or null when there is none.
     */
    public Profil getFirstProfil() {
        for (Pageprogramme pp : listPage)
            if (pp.getType() >= Pageprogramme.typeBFB)
                return pp.getProfil();
        return null;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    /**
     * Also resets parentId, so programmes loaded from the CSV are their own parent.
     */
    public void setId(int id) {
        this.id = id;
        this.parentId = id;
    }

    public String getLienHtml() {
        return lienHtml;
    }

    private void setLienHtml(String lienHtml) {
        this.lienHtml = lienHtml;
    }

    public int getDuree() {
        return duree;
    }

    /**
     * Clamps the value: 3 becomes 5, and anything above the configured maximum becomes that
     * maximum.
     */
    public void setDuree(int duree) {
        this.duree = duree;
        if (this.duree < 5)
            this.duree = 5;
        if (this.duree > Main.getConfig().maxDureeProgramme)
            this.duree = Main.getConfig().maxDureeProgramme;
    }

    public String getCategorie() {
        return categorie;
    }

    public void setCategorie(String categorie) {
        this.categorie = categorie;
    }

    /**
     * Marks the choice as forced so it is kept separate from the programme default.
     */
    public void setChoixAnim_BFB(int choix) {
        this.choixBFB = choix;
        this.choixForce = true;
    }

    public int getChoixAnim_BFB() {
        return choixBFB;
    }

    public void setDefilement(boolean defilement) {
        this.defilement = defilement;
    }

    public boolean isDefilement() {
        return defilement;
    }

    /**
     * For user programmes, returns the name up to and including its first colon ("Abc: x" gives
     * "Abc:"). Built-in ids 101 to 107 except 103/107's shared case map to translated prefixes;
     * every other case falls through to the translated custom prefix.
     */
    public String getPrefix() {
        if (isCustom()) {
            int i = nom.indexOf(":");
            if (i != -1)
                return nom.substring(0, i + 1);
        } else
            switch (id) {
                case 101:
                    return TransientConfig.translate("dynamique") + ":";
                case 102:
                    return TransientConfig.translate("dessine") + ":";
                case 103:
                case 107:
                    return TransientConfig.translate("concat") + ":";
                case 104:
                    return TransientConfig.translate("combine") + ":";
                case 105:
                    return TransientConfig.translate("aleatoire") + ":";
                case 106:
                    return TransientConfig.translate("catch") + ":";
            }
        return TransientConfig.translate("prefixeCustomProg");
    }

    /**
     * Builds the display name. A name already holding "(" is returned unchanged. A lone adjustable
     * page with id below 100 and dynTravail above 0 gives "name 80%" from dynHaut. Otherwise each
     * stim page with a not-yet-seen frequency adds a description.
     */
    public String getNom() {
        if (nom.contains("("))
            return nom;
        ArrayList<Integer> freq = new ArrayList<>();
        ArrayList<String> descLongues = new ArrayList<>();
        ArrayList<String> descCourtes = new ArrayList<>();
        ArrayList<Pageprogramme> sansTarrage = new ArrayList<>();
        for (Pageprogramme pp : listPage)
            if (pp.getType() != Pageprogramme.typeTarage)
                sansTarrage.add(pp);
        if (id < 100 && sansTarrage.size() == 1 && sansTarrage.get(0).getType() == Pageprogramme.typeAjustable
                && sansTarrage.get(0).dynTravail > 0)
            return String.format("%s %d%%", nom, sansTarrage.get(0).dynHaut);
        for (Pageprogramme pp : sansTarrage)
            if (pp.getType() == Pageprogramme.typeStim && !freq.contains(pp.getFreq())) {
                freq.add(pp.getFreq());
                if (pp.getFreqF2() != 0) {
                    int min = Math.min(pp.getFreq(), pp.getFreqF2());
                    int max = Math.max(pp.getFreq(), pp.getFreqF2());
                    String s = String.format("%d ~ %d Hz", min, max);
                    descCourtes.add(s);
                    descLongues.add(s);
                } else if (pp.getBf() != 0) {
                    String s = String.format("%d Hz, BF %d Hz", pp.getFreq(), pp.getBf());
                    descCourtes.add(s);
                    descLongues.add(s);
                } else {
                    descCourtes.add(pp.getFreq() + " Hz");
                    descLongues.add(String.format("%d Hz %d µs", pp.getFreq(), pp.getLargeur()));
                }
            }

        if (descLongues.isEmpty())
            return nom;
        // A name already spanning two lines gets the description on the same line after a space,
        // otherwise on a new line.
        String res = nom.contains("\n") ? nom + " (" : nom + "\n(";
        // One description uses the long form, e.g. "Nom\n(50 Hz 200 µs)"; several are joined in
        // short form, e.g. "Nom\n(10 Hz / 50 Hz)".
        if (descLongues.size() == 1)
            return String.format("%s%s)", res, descLongues.get(0));
        else
            return String.format("%s%s)", res, String.join(" / ", descCourtes));
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public boolean isCustom() {
        return custom;
    }

    private void setCustom(boolean custom) {
        this.custom = custom;
    }

    /**
     * Returns the live list, so changes by callers affect this programme.
     */
    public ArrayList<Pageprogramme> getListPage() {
        return listPage;
    }

    public Pageprogramme getFirstPage() {
        if (listPage.isEmpty())
            return null;
        return listPage.get(0);
    }

    private void setListPage(ArrayList<Pageprogramme> listPage) {
        this.listPage = listPage;
    }

    public int getVoieBFB1() {
        return voieBFB1;
    }

    public void setVoieBFB1(int voieBFB1) {
        this.voieBFB1 = voieBFB1;
    }

    public int getVoieBFB2() {
        return voieBFB2;
    }

    public void setVoieBFB2(int voieBFB2) {
        this.voieBFB2 = voieBFB2;
    }

    /**
     * Collects the pages to draw: combine pages expand into the BFB-like pages of each referenced
     * programme, other pages need a code at or above typeBFB, not random, catch, APA or balance,
     * and an id outside 101 to 107. No page deletes the PNG, one page draws its profile, and
     * several are drawn in sequence, each repeated once.
     */
    public void savePng() {
        try {
            ArrayList<Pageprogramme> pages = new ArrayList<>();
            for (Pageprogramme pp : listPage) {
                if (pp.getType() == Pageprogramme.typeCombine) {
                    ArrayList<Programme> allProgs = Programme.getAllProgrammes();
                    for (int i = 0; i < pp.progs.size(); i++) {
                        int pid = pp.progs.get(i);
                        for (Programme p : allProgs)
                            if (pid == p.getId())
                                for (Pageprogramme ppp : p.getListPage())
                                    if (ppp.getType() >= Pageprogramme.typeBFB)
                                        pages.add(ppp);
                    }
                } else if (pp.getType() >= Pageprogramme.typeBFB && pp.getType() != Pageprogramme.typeAleatoire && pp.getType() != Pageprogramme.typeCatch && pp.getType() != Pageprogramme.typeAPA && pp.getType() != Pageprogramme.typeBalance && (id < 101 || id > 107))
                    pages.add(pp);
            }
            String name = "appData/profils/" + id + ".png";
            File file = Computer.newBiostimFile(name);

            switch (pages.size()) {
                case 0:
                    file.delete();
                    break;
                case 1:
                    Utils.debugInfo("creation du profil " + name);
                    pages.get(0).getProfil().savePNG(file);
                    break;
                default:
                    Utils.debugInfo("creation du multiprofil " + name);
                    ArrayList<Integer> repet = new ArrayList<>();
                    for (Pageprogramme ignored : pages)
                        repet.add(1);
                    new ProfilConcat(pages, repet, 0, true, false).savePNG(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean pngExist() {
        // Checks the same path savePng writes to and cellFactory reads from.
        return new File(Computer.absolutePath + "appData/profils/" + id + ".png").exists();
    }

    /**
     * Creates the profile folder, then regenerates the preview of every user and built-in
     * programme.
     */
    public static void resetPng() {
        Computer.newBiostimFile("appData/profils/").mkdirs();
        for (Programme prog : getAllProgrammes())
            prog.savePng();
    }

    /**
     * List cells show the name and the programme's PNG preview, or a fixed 100-pixel "STIM" label
     * when no preview file exists.
     */
    public static ListCell<Programme> cellFactory() {
        return new ListCell<Programme>() {
            @Override
            public void updateItem(Programme item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(item.getNom());
                    File file = new File(Computer.absolutePath + "appData/profils/" + item.getId() + ".png");
                    if (file.exists()) {
                        Image image = new Image(file.toURI().toASCIIString());
                        setGraphic(new HBox(new ImageView(image), new Label("  ")));
                    } else {
                        Label lab = new Label("  STIM  ");
                        lab.setMinWidth(100);
                        lab.setMaxWidth(100);
                        setGraphic(new HBox(lab, new Label("  ")));
                    }
                }
            }
        };
    }

    /**
     * List cells showing only the display name from getNom.
     */
    public static ListCell<Programme> simpleCellFactory() {
        return new ListCell<Programme>() {
            @Override
            public void updateItem(Programme item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    setText(item.getNom());
                }
            }
        };
    }
}

/*
 * Holds the parameters of one program page and turns them into a Profil. The parsing constructor
 * reads a "key:value;key:value" string; some keys set fields of this page and others set fields of
 * the parent Programme. Setters clamp and round what they store. Channel-2 fields start as null
 * and are filled from the channel-1 values on first read. getProfil picks a Profil builder from
 * the page type; a random page first fills progs and then rebuilds itself as a concatenation.
 * makeStatic caches the built profile under a generated name and turns the page into a BFB page
 * that refers to it.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Maths;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;

public class Pageprogramme {

    //page types
    static final public int typeBilanPerineal = -2;
    /**
     * typeOfString returns 0 for an unknown name, a value that none of these page type codes uses.
     */
    static final public int typeBilanAnorectal = -1;
    static final public int typeStim = 1;
    static final public int typeTarage = 2;
    static final public int typeBFB = 4;
    static final public int typeConcat = 5;
    static final public int typeDessine = 6;
    static final public int typeAjustable = 7;
    static final public int typeCombine = 8;
    static final public int typeAleatoire = 9;
    static final public int typeCatch = 10;
    static final public int typeAPA = 11;
    static final public int typeConcatSimple = 12;
    static final public int typeBalance = 13;

    public static final int typeBalanceCible = 0;
    public static final int typeBalanceLabyrinthe = 1;

    /**
     * When non-null these override getFreq and getLargeur; being transient, serializers that
     * honour the modifier skip them.
     */
    public transient Integer csFreq;
    public transient Integer csLargeur;
    private String info;
    /**
     * Null until set, so getDuree can return null; setDuree keeps it within 5..3600.
     */
    private Integer duree;
    private int type;
    transient boolean isTarage = false;
    private int next;// page suivante
    /**
     * Used by setTtravail, setTmontee and setTdescente, whose bounds depend on each other, so the
     * order of assignment changes the stored values.
     */
    private double trepos = 10; // secondes, par défaut
    private int nbVoie = 1;
    private double ttravail;
    private double tmontee;
    private double tdescente;
    private int freq = 50;
    private int largeur = 350;
    private int bf;
    /**
     * Null means "same as channel 1": each getter copies the channel-1 value in on first read,
     * after which later channel-1 changes no longer reach channel 2.
     */
    private Double ttravail2;
    private Double trepos2;
    private Double tmontee2;
    private Double tdescente2;
    private Integer freq2;
    private Integer largeur2;
    private int attente2Impulsion;
    private Integer largeurL2;
    private Integer freqF2;
    private Integer dissymetrique;
    private Integer hauteTension;
    private Integer impulsionMono;
    private Integer polarite;
    private boolean reposActif;
    private Boolean reposActif2; // par défaut, celui de la voie 1

    public final static int minLargeur = 100;
    public final static int maxLargeur = 10000;
    public final static int minFreq = 1;
    public final static int maxFreq = 5000;

    /**
     * makeStatic overwrites it with "__<programme id>_<page index>", the name of a cached
     * temporary profile.
     */
    public String profilName; // pour le type BFB, c'est comme si on avait un sous-profil inclus

    //type conCATenation
    public ArrayList<Integer> progs = new ArrayList<>();
    public ArrayList<Integer> nbRepet = new ArrayList<>();
    public boolean reposIntra = true;
    public ArrayList<ProfilConcatSimple.Motif> motifs = new ArrayList<>();  //pour la concatenation simple
    /**
     * getProfil iterates this list for a random page without a null check, so initAleaIfNull must
     * run before such a page's profile is built.
     */
    public ArrayList<Integer> aleaProgs;
    public boolean forceRepos = false; // le dernier repos est dans tous les cas
    //type dessiné
    public ArrayList<Double> dessineT = new ArrayList<>();
    public ArrayList<Double> dessineY = new ArrayList<>();
    public int dureeTravail = 10;
    public double initVal = 0;
    // type ajustable
    public int dynHaut = 50;
    public int dynMontee = 10;
    public int dynTravail = 30;
    private boolean bfbAssiste = false;

    /**
     * True only when the page flag and the global configuration option are both set.
     */
    public boolean isBfbAssiste() {
        return bfbAssiste && Main.getConfig().optionBFBAssiste();
    }

    public void setBfbAssiste(boolean bfbAssiste) {
        this.bfbAssiste = bfbAssiste;
    }

    // type balance labyrinthe
    public int taille = 7;
    public int vitesse = 2;
    public boolean relachement;
    public boolean insuffisant;
    public int designBalance;


    Pageprogramme() {
    }

    Pageprogramme(int type, int voie, int duree, int next) {
        this.type = type;
        this.setNbVoie(voie);
        this.duree = duree;
        this.next = next;
    }

    Pageprogramme(int type) {
        this.type = type;
    }

    /**
     * Keeps the given list itself as motifs rather than a copy.
     */
    Pageprogramme(ArrayList<ProfilConcatSimple.Motif> motifs) {
        this.type = typeConcatSimple;
        this.motifs = motifs;
    }

    Pageprogramme(int designBalance, int taille, int vitesse) {
        this.type = typeBalance;
        this.designBalance = designBalance;
        this.vitesse = vitesse;
        this.taille = taille;
    }

    // le constructeur
    Pageprogramme(String paramPage, Programme parent, int row, int col) {
        try {
            String[] parts = paramPage.split(";");
            for (String paramString : parts) {
                String[] param = paramString.split(":");
                switch (param[0].replace(" ", "").toLowerCase()) {
                    case "info":
                        // Strips double quotes as well as spaces.
                        this.setInfo(param[1].replace("\"", "").replace(" ", ""));
                        break;
                    case "duree":
                        // The value itself contains a colon, so split gives two parts; they are
                        // rejoined with ":" before conversion.
                        this.setDuree(Utils.intOfTime(param[1].replace(" ", "") + ":" + param[2].replace(" ", "")));
                        break;
                    case "type":
                        this.setType(typeOfString(param[1].replace(" ", "")));
                        break;
                    case "nbvoie":
                        this.setNbVoie(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "ttravail":
                        this.setTtravail(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "dureerepos":
                    case "trepos":
                        this.setTrepos(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "tmontee":
                        this.setTmontee(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "tdescente":
                        this.setTdescente(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "freq":
                        this.setFreq(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "largeur":
                        this.setLargeur(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "ttravail2":
                        // Assigned directly, without the clamping and rounding of setTtravail2.
                        this.ttravail2 = Double.parseDouble(param[1].replace(" ", "").replace(",", "."));
                        break;
                    case "trepos2":
                        this.setTrepos2(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "tmontee2":
                        this.setTmontee2(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "tdescente2":
                        this.setTdescente2(Double.parseDouble(param[1].replace(" ", "").replace(",", ".")));
                        break;
                    case "freq2":
                        this.setFreq2(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "largeur2":
                        this.setLargeur2(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "bf":
                        this.setBf(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "profil":
                        this.setProfilName(param[1].replace(" ", ""));
                        break;
                    case "voie1enbas":
                        // Flag key without a value; it sets the parent programme, not the page.
                        parent.voie1EnHaut = false;
                        break;
                    case "defilement":
                        parent.setDefilement(Integer.parseInt(param[1].replace(" ", "")) != 0);
                        break;
                    case "voieb":
                        parent.setVoieBFB2(Biostim.voie_B);
                        break;
                    case "voieano":
                        parent.setVoieBFB1(Main.getConfig().anorectalPression ? Biostim.voie_P : Biostim.voie_A);
                        break;
                    case "voieano2":
                        parent.setVoieBFB2(Main.getConfig().anorectalPression ? Biostim.voie_P2 : Biostim.voie_P);
                        parent.tarage2 = 150;
                        break;
                    case "voiep":
                        parent.setVoieBFB1(Biostim.voie_P);
                        break;
                    case "voiep2":
                        parent.setVoieBFB2(Biostim.voie_P2);
                        break;
                    case "voiebb":
                        parent.setVoieBFB1(Biostim.voie_Blueback);
                        break;
                    case "animation":
                        parent.choixBFB = Integer.parseInt(param[1].replace(" ", ""));
                        break;
                    case "next":
                        this.setNext(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "f2":
                        this.setFreqF2(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "l2":
                        this.setLargeurL2(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "reposactif":
                        // Presence of the key alone turns the option on; there is no way to turn
                        // it off from the string.
                        this.reposActif = true;
                        break;
                    case "reposactif2":
                        this.reposActif2 = true;
                        break;
                    case "dynhaut":
                        dynHaut = Integer.parseInt(param[1].replace(" ", ""));
                        break;
                    case "dynmontee":
                        dynMontee = Integer.parseInt(param[1].replace(" ", ""));
                        break;
                    case "dyntravail":
                        dynTravail = Integer.parseInt(param[1].replace(" ", ""));
                        break;
                    case "page":
                        // "page" and "repet" both append, so the n-th repet in the string pairs
                        // with the n-th page.
                        progs.add(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "repet":
                        nbRepet.add(Integer.parseInt(param[1].replace(" ", "")));
                        break;
                    case "reposintra":
                        // "reposintra:0" disables rest between items and sets forceRepos, so the
                        // final rest is still applied.
                        reposIntra = Integer.parseInt(param[1].replace(" ", "")) != 0;
                        forceRepos = !reposIntra;
                        break;
                    case "concatsimple":
                        // Each occurrence switches the page to simple concatenation and appends
                        // one motif built from the two values.
                        this.setType(typeConcatSimple);
                        this.motifs.add(new ProfilConcatSimple.Motif(1, Integer.parseInt(param[1].replace(" ", "")), 1.0, Integer.parseInt(param[2].replace(" ", ""))));
                        break;
                    default:
                        // An unknown key only raises an alert; parsing carries on with the next
                        // part.
                        Utils.popupAlert("erreur dans le fichier programme, ligne " + (row + 1) + ", colonne" + (col + 1) + " : paramètre inconnu pour une page (" + param[0] + ")\n\n" + paramString);
                        break;
                }
            }
        } catch (Exception e) {
            // Reached for missing values (index out of range) or unparsable numbers.
            Utils.debugLine("erreur dans le fichier programme, ligne %d, colonne%d (%s)", row + 1, col + 1, paramPage);
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive mapping from a file type name to a code; an unknown name raises an alert
     * and yields 0.
     */
    private int typeOfString(String type) {
        switch (type.toLowerCase()) {
            case "stim":
                return typeStim;
            case "bfb":
                return typeBFB;
            case "concat":
                return typeConcat;
            case "concatsimple":
                return typeConcatSimple;
            case "dessine":
                return typeDessine;
            case "ajustable":
                return typeAjustable;
            case "aleatoire":
                return typeAleatoire;
            case "combine":
                return typeCombine;
            case "catch":
                return typeCatch;
            case "bilananorectal":
                return typeBilanAnorectal;
            case "bilanperineal":
                return typeBilanPerineal;
            case "apa":
                return typeAPA;
            case "balance":
                return typeBalance;
            default:
                Utils.popupAlert("erreur dans le fichier programme : type de page inconnue (" + type + ")");
                return 0;
        }
    }

    /**
     * Builds the profile once per generated name, registers it as a temporary profile, then
     * retypes the page as BFB. Later getProfil calls therefore look the profile up by name and
     * pass this page's trepos. Rest is zeroed while building and then restored, so the cached
     * profile carries no rest and the page keeps its own. The assisted flag is cleared first.
     */
    void makeStatic(ArrayList<Programme> listProg, Programme p) {
        try {
            bfbAssiste = false;
            profilName = String.format("__%d_%d", p.getId(), p.getListPage().indexOf(this));
            if (!Profil.existTempProfil(profilName)) {
                double temp = trepos;
                trepos = 0; //is appened after
                Profil profil = getProfil(listProg);
                trepos = temp;
                profil.setName(profilName);
                Profil.addTempProfil(profil);
            }
            type = Pageprogramme.typeBFB;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maximum current from frequency and width: correc = 2*f*w*1e-6. For f=50 and w=350, correc is
     * 0.035 and 50/sqrt(0.035) ≈ 267, capped at 100. For f=1000 and w=400, correc is 0.8 and
     * 80/0.894 gives 89. For f=2000 and w=300, correc is 1.2, so the result is 0.
     */
    public static int getImax(int freq, int largeur) {
        double correc = 2.0 * freq * largeur * 1e-6;
        if (correc >= 1) return 0;
        double iEffMax = freq <= 400 ? 50 : (freq <= 1500 ? 80 : 100);
        double iMax = iEffMax / Math.sqrt(correc);
        return Math.min(100, (int) Math.floor(iMax));
    }

    public int getImaxA() {
        return Pageprogramme.getImax(freq, getLargeur());
    }

    /**
     * Reading getFreq2 and getLargeur2 fills the null channel-2 fields from channel 1 as a side
     * effect.
     */
    public int getImaxB() {
        return Pageprogramme.getImax(getFreq2(), getLargeur2());
    }


    /**
     * Copies the stimulation and sub-type parameters but leaves type, info, next and profilName
     * unchanged. The list fields are shared rather than duplicated, so appending to progs on one
     * page shows on the other.
     */
    public void copyParams(Pageprogramme pageACopier) {
        duree = pageACopier.duree;
        trepos = pageACopier.trepos;
        nbVoie = pageACopier.nbVoie;
        ttravail = pageACopier.ttravail;
        tmontee = pageACopier.tmontee;
        tdescente = pageACopier.tdescente;
        freq = pageACopier.freq;
        largeur = pageACopier.largeur;
        ttravail2 = pageACopier.ttravail2;
        trepos2 = pageACopier.trepos2;
        tmontee2 = pageACopier.tmontee2;
        tdescente2 = pageACopier.tdescente2;
        freq2 = pageACopier.freq2;
        largeur2 = pageACopier.largeur2;
        freqF2 = pageACopier.freqF2;
        largeurL2 = pageACopier.largeurL2;
        progs = pageACopier.progs;
        nbRepet = pageACopier.nbRepet;
        reposIntra = pageACopier.reposIntra;
        motifs = pageACopier.motifs;
        aleaProgs = pageACopier.aleaProgs;
        forceRepos = pageACopier.forceRepos;
        dessineT = pageACopier.dessineT;
        dessineY = pageACopier.dessineY;
        dureeTravail = pageACopier.dureeTravail;
        initVal = pageACopier.initVal;
        dynHaut = pageACopier.dynHaut;
        dynMontee = pageACopier.dynMontee;
        dynTravail = pageACopier.dynTravail;
        bfbAssiste = pageACopier.bfbAssiste;
        // type balance labyrinthe
        relachement = pageACopier.relachement;
        insuffisant = pageACopier.insuffisant;
        vitesse = pageACopier.vitesse;
        taille = pageACopier.taille;
    }

    public String getInfo() {
        return info;
    }

    void setInfo(String info) {
        this.info = info;
    }

    public Integer getDuree() {
        return duree;
    }

    /**
     * For example, 2 becomes 5 and 4000 becomes 3600.
     */
    public void setDuree(int duree) {
        this.duree = duree;
        if (this.duree < 5) this.duree = 5;
        if (this.duree > 3600) this.duree = 3600;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    /**
     * Passes null, so any concatenation lookup falls back to Programme.getAllProgrammes.
     */
    public Profil getProfil() {
        return getProfil(null);
    }

    /**
     * Stim pages count, adjustable pages only when assisted, and simple concatenations only when a
     * motif has nbPic equal to -1.
     */
    public boolean containStim() {
        if (this.getType() == typeStim)
            return true;
        if (this.getType() == typeAjustable && isBfbAssiste())
            return true;
        if (this.getType() == typeConcatSimple) {
            for (ProfilConcatSimple.Motif motif : motifs)
                if (motif.nbPic == -1)
                    return true;
        }
        return false;
    }


    // Attention c'est n'est pas une copie !
    // si aleatoire, progs est rempli au premier appel
    private Profil getProfil(ArrayList<Programme> allProgs) {
        if (type == typeBFB) return Profil.getProfilByName(profilName, trepos);

        if ((type == typeConcat || type == typeAleatoire) && !progs.isEmpty()) {
            ArrayList<Pageprogramme> profils = new ArrayList<>();
            if (allProgs == null)
                allProgs = Programme.getAllProgrammes();
            for (int id : progs)
                for (Programme p : allProgs)
                    if (id == p.getId())
                        profils.add(p.getFirstPage());

            return new ProfilConcat(profils, nbRepet, trepos, reposIntra, forceRepos);
        }
        if (type == typeConcatSimple && !motifs.isEmpty()) {
            return new ProfilConcatSimple(motifs);
        }
        if (type == typeDessine)
            return new Profil(dessineT, dessineY, dureeTravail, trepos, initVal);
        if (type == typeAjustable)
            return new Profil(dynHaut / 100.0, dynMontee / 10.0, dynTravail / 10.0, trepos);
        // Empty profile lasting dureeTravail, with no rest.
        if (type == typeCatch || type == typeAPA || type == typeBalance)
            return new Profil(0.0, 0.0, dureeTravail, 0.0); // vide

        if (type == typeAleatoire) {
            ArrayList<Integer> goodProgs = new ArrayList<>();
            ArrayList<Integer> goodRepet = new ArrayList<>();
            ArrayList<Double> durees = new ArrayList<>();
            for (int id : aleaProgs) {
                Pageprogramme pp = Programme.getProgById(id).getFirstPage();
                // A concat candidate stands for its first sub-programme and that programme's first
                // repeat count, weighted as duration times repeats.
                if (pp.type == typeConcat) {
                    int id2 = pp.progs.get(0);
                    Pageprogramme pp2 = Programme.getProgById(id2).getFirstPage();
                    double t = pp2.getDureeTravailProfil();
                    // Candidates with unknown (-1) or zero work time are skipped; if none remain,
                    // the result is null.
                    if (t > 0) {
                        goodProgs.add(id2);
                        goodRepet.add(pp.nbRepet.get(0));
                        durees.add(t * pp.nbRepet.get(0));
                    }
                } else {
                    double t = pp.getDureeTravailProfil();
                    if (t > 0) {
                        goodProgs.add(id);
                        goodRepet.add(1);
                        durees.add(t);
                    }
                }
            }
            if (goodProgs.isEmpty())
                return null;
            double dureeTotale = 0;
            // For example, with candidate durations 25 and 40, drawing 25 three times gives 75 ≥
            // 60 and stops.
            while (dureeTotale < 60) {
                int pos = (int) Math.floor(Math.random() * goodProgs.size());
                progs.add(goodProgs.get(pos));
                nbRepet.add(goodRepet.get(pos));
                dureeTotale += durees.get(pos);
            }

            reposIntra = false;

            return getProfil(allProgs);
        }
        return null;
    }

    // durée de travail du profil, -1 si inconnue
    private double getDureeTravailProfil() {
        if (type == typeBFB)
            return Profil.getProfilDureeByName(profilName);
        else if (type == typeDessine)
            return dureeTravail;
        else if (type == typeAjustable)
            return 2 * dynMontee / 10.0 + dynTravail / 10.0;
        else if (type == typeConcat && progs.size() == 1)
            return Programme.getProgById(progs.get(0)).getFirstPage().getDureeTravailProfil()
                    * nbRepet.get(0);
        else if (type == typeConcatSimple) {
            double total = 0;
            for (ProfilConcatSimple.Motif motif : motifs)
                total += motif.getDureeTravail();
            return total;
        } else return -1;
    }

    // on impose le repos donné
    Profil getProfilForceRepos(double repos) {
        if (type == typeBFB)
            return Profil.getProfilByName(profilName, repos);

        if (type == typeConcat && !progs.isEmpty()) {
            ArrayList<Pageprogramme> profils = new ArrayList<>();
            ArrayList<Programme> allProgs = Programme.getAllProgrammes();
            for (int id : progs)
                for (Programme p : allProgs)
                    if (id == p.getId())
                        profils.add(p.getFirstPage());


            return new ProfilConcat(profils, nbRepet, repos, false, true); // force
        }
        if (type == typeConcatSimple && !motifs.isEmpty()) {
            return new ProfilConcatSimple(motifs);
        }
        if (type == typeDessine)
            return new Profil(dessineT, dessineY, dureeTravail, repos, initVal);
        if (type == typeAjustable)
            return new Profil(dynHaut / 100.0, dynMontee / 10.0, dynTravail / 10.0, repos);

        return null;
    }

    /**
     * Fills the list only once, with the ids below 100 from the given list or from
     * Programme.getProgrammesConcat. A list that is already set, even an empty one, is never
     * refilled.
     */
    public void initAleaIfNull(ArrayList<Programme> allProgs) {
        if (aleaProgs == null) {
            aleaProgs = new ArrayList<>();
            if (allProgs == null)
                allProgs = Programme.getProgrammesConcat();
            for (Programme p : allProgs)
                if (p.getId() < 100)
                    aleaProgs.add(p.getId());
        }
    }

    public int getNbVoie() {
        return nbVoie;
    }

    public void setNbVoie(int nbVoie) {
        this.nbVoie = nbVoie;
    }


    public double getTtravail() {
        return ttravail;
    }

    public void setTtravail(double ttravail) {
        // The lower bound is the larger of 0.1 and the two ramps together, the upper bound is
        // 1800, and the result is rounded to a tenth: 0.04 with no ramps becomes 0.1.
        this.ttravail = Math.min(Math.max(ttravail, Math.max(0.1, tmontee + tdescente)), 1800);
        this.ttravail = Math.round(this.ttravail * 10) / 10.0;
    }

    public double getTrepos() {
        return trepos;
    }

    public void setTrepos(double trepos) {
        // Clamped to 0..1800 and rounded to a tenth, so 12.34 becomes 12.3.
        this.trepos = Math.min(Math.max(trepos, 0), 1800);
        this.trepos = Math.round(this.trepos * 10) / 10.0;
    }

    public void incrTrepos(int sign) {
        // The sign gives the direction; the step size comes from Utils.getDoubleDelta for the
        // current value, and the result goes back through the clamping setter.
        setTrepos(trepos + sign * Utils.getDoubleDelta(trepos));
    }

    public double getTmontee() {
        return tmontee;
    }


    public void setTmontee(double tmontee) {
        // While no work time is set, the ramp is kept as given so that file order cannot clip it;
        // otherwise it must fit beside the descent within ttravail.
        if (ttravail == 0)
            this.tmontee = tmontee;
        else
            this.tmontee = Math.min(Math.max(tmontee, 0), ttravail - getTdescente());
        this.tmontee = Math.round(this.tmontee * 10) / 10.0;
    }


    public double getTdescente() {
        return tdescente;
    }

    public void setTdescente(double tdescente) {
        // As for tmontee, the descent is kept unbounded while no work time is set.
        if (ttravail == 0)
            this.tdescente = tdescente;
        else
            this.tdescente = Math.min(Math.max(tdescente, 0), ttravail - getTmontee());
        this.tdescente = Math.round(this.tdescente * 10) / 10.0;
    }

    /**
     * A non-null csFreq takes precedence over the stored frequency.
     */
    public int getFreq() {
        if (csFreq != null) return csFreq;
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = Math.min(Math.max(freq, minFreq), maxFreq);
    }

    public int getLargeur() {
        if (csLargeur != null) return csLargeur;
        return largeur;
    }

    public void setLargeur(int largeur) {
        this.largeur = Math.min(Math.max(largeur, minLargeur), maxLargeur);
    }

    public int getBf() {
        return bf;
    }

    public void setBf(int bf) {
        this.bf = bf;
    }

    public int getAttente2Impulsion() {
        return attente2Impulsion;
    }

    void setAttente2Impulsion(int attente2Impulsion) {
        this.attente2Impulsion = attente2Impulsion;
    }

    public int getLargeurL2() {
        if (largeurL2 == null) return 0;
        return largeurL2;
    }

    /**
     * 0 means no second width and is stored as is; any other value is clamped like the main width.
     */
    public void setLargeurL2(int largeurL2) {
        if (largeurL2 == 0) this.largeurL2 = 0;
        else
            this.largeurL2 = Math.min(Math.max(largeurL2, minLargeur), maxLargeur);
    }

    public int getFreqF2() {
        if (freqF2 == null) return 0;
        return freqF2;
    }

    public void setFreqF2(int freqF2) {
        // Only the upper limit is applied here; 0 is read by the print methods as no second
        // frequency.
        this.freqF2 = Math.min(freqF2, maxFreq);
    }

    /**
     * Shows a range such as "350 ~ 500" when a second width is set.
     */
    public String getPrintLargeur() {
        String res = Integer.toString(getLargeur());
        if (getLargeurL2() != 0)
            res = getLargeur() + " ~ " + getLargeurL2();
        return res;
    }

    public String getPrintFreq() {
        String res = Integer.toString(getFreq());
        if (getFreqF2() != 0)
            res = getFreq() + " ~ " + getFreqF2();
        // The BF frequency, when non-zero, goes on a new line with a translated label.
        if (getBf() != 0)
            res += "\n(" + TransientConfig.translate("BF") + " " + getBf() + "Hz)";
        return res;
    }

    /**
     * Channel 2 shares the same second width largeurL2 as channel 1.
     */
    public String getPrintLargeur2() {
        String res = Integer.toString(getLargeur2());
        if (getLargeurL2() != 0)
            res = getLargeur2() + " ~ " + getLargeurL2();
        return res;
    }

    public String getPrintFreq2() {
        String res = Integer.toString(getFreq2());
        if (getFreqF2() != 0)
            res = getFreq2() + " ~ " + getFreqF2();
        if (getBf() != 0)
            res += "\n(" + TransientConfig.translate("BF") + " " + getBf() + "Hz)";
        return res;
    }

    public void setFreq(String freq) {
    }


    public int getDissymetrique() {
        if (dissymetrique == null) return 0;
        return dissymetrique;
    }

    void setDissymetrique(int dissymetrique) {
        this.dissymetrique = dissymetrique;
    }

    public int getHauteTension() {
        if (hauteTension == null) return 0;
        return hauteTension;
    }

    void setHauteTension(int hauteTension) {
        this.hauteTension = hauteTension;
    }

    public int getImpulsionMono() {
        if (impulsionMono == null) return 0;
        return impulsionMono;
    }

    void setImpulsionMono(int impulsionMono) {
        this.impulsionMono = impulsionMono;
    }

    public int getPolarite() {
        if (polarite == null) return 0;
        return polarite;
    }

    void setPolarite(int polarite) {
        this.polarite = polarite;
    }

    /**
     * Returns the stored channel-1 width, ignoring csLargeur, only when a non-zero second width
     * exists.
     */
    public int getLargeurL3() {
        if (largeurL2 == null || largeurL2 == 0) return 0;
        return largeur;
    }

    public int getFreqF3() {
        if (freqF2 == null || freqF2 == 0) return 0;
        return freq;
    }

    /**
     * The first read fixes ttravail2 to the current ttravail.
     */
    public double getTtravail2() {
        if (ttravail2 == null) ttravail2 = ttravail;
        return ttravail2;
    }

    public void setTtravail2(double ttravail2) {
        // The lower bound reads the channel-2 ramps, which may copy the channel-1 ramps in first.
        this.ttravail2 = Math.min(Math.max(ttravail2, Math.max(0.1, getTmontee2() + getTdescente2())), 1800);
        this.ttravail2 = Math.round(this.ttravail2 * 10) / 10.0;
    }

    public double getTrepos2() {
        // Fills through the setter, so the copied rest is clamped and rounded.
        if (trepos2 == null)
            setTrepos2(trepos);
        return trepos2;
    }

    public void setTrepos2(double trepos2) {
        this.trepos2 = Math.min(Math.max(trepos2, 0), 1800);
        this.trepos2 = Math.round(this.trepos2 * 10) / 10.0;
    }

    public double getTmontee2() {
        if (tmontee2 == null)
            tmontee2 = tmontee;
        return tmontee2;
    }

    public void setTmontee2(double tmontee2) {
        // Bounded by the channel-2 work time, or ttravail while ttravail2 is unset; kept unbounded
        // while that time is 0.
        double t2 = ttravail2 != null ? ttravail2 : ttravail;
        // Bounded by the channel-2 work time when it is set, otherwise by ttravail.
        if (t2 == 0)
            this.tmontee2 = tmontee2;
        else
            this.tmontee2 = Math.min(Math.max(tmontee2, 0), t2 - getTdescente2());
        this.tmontee2 = Math.round(this.tmontee2 * 10) / 10.0;
    }

    public double getTdescente2() {
        if (tdescente2 == null)
            tdescente2 = tdescente;
        return tdescente2;
    }

    public void setTdescente2(double tdescente2) {
        double t2 = ttravail2 != null ? ttravail2 : ttravail;
        if (t2 == 0)
            this.tdescente2 = tdescente2;
        else
            this.tdescente2 = Math.min(Math.max(tdescente2, 0), t2 - getTmontee2());
        this.tdescente2 = Math.round(this.tdescente2 * 10) / 10.0;
    }


    /**
     * Copies getFreq, so a csFreq override present at the first read is stored permanently.
     */
    public int getFreq2() {
        if (freq2 == null)
            setFreq2(getFreq());

        return freq2;
    }

    public void setFreq2(int freq2) {
        this.freq2 = Math.min(Math.max(freq2, minFreq), maxFreq);
    }


    /**
     * Same lazy copy as getFreq2, through getLargeur and the clamping setter.
     */
    public int getLargeur2() {
        if (largeur2 == null)
            setLargeur2(getLargeur());
        return largeur2;
    }

    public void setLargeur2(int largeur2) {
        this.largeur2 = Math.min(Math.max(largeur2, minLargeur), maxLargeur);
    }

    public boolean getReposActif() {
        return reposActif;
    }

    public boolean getReposActif2() {
        if (reposActif2 == null)
            reposActif2 = reposActif;
        return reposActif2;
    }

    public int getNext() {
        return next;
    }

    public void setNext(int next) {
        this.next = next;
    }

    private void setProfilName(String profil) {
        this.profilName = profil;
    }

    /**
     * Steps of 5, clamped to 0..100: 95 with delta 2 gives 105, which becomes 100.
     */
    public void incrDynHaut(int delta) {
        dynHaut += delta * 5;
        dynHaut = dynHaut < 0 ? 0 : Math.min(dynHaut, 100);
    }

    /**
     * Tenths of a second, so at most 600, which is 60 s.
     */
    public void incrDynTravail(int delta) {
        dynTravail += delta;
        dynTravail = dynTravail < 0 ? 0 : Math.min(dynTravail, 600);
    }

    public void incrDynMontee(int delta) {
        dynMontee += delta;
        dynMontee = dynMontee < 0 ? 0 : Math.min(dynMontee, 100);
    }

    /**
     * Kept within 1..100.
     */
    public void incrDureeTravail(int delta) {
        dureeTravail += delta;
        dureeTravail = dureeTravail < 1 ? 1 : Math.min(dureeTravail, 100);
    }

    // amplitude de la voie 1, entre 0 et 1, au temps donné
    public double getStimAmplitude1(double time) {
        double total = ttravail + trepos;
        time %= total;
        if (time < tmontee)
            return Maths.interpolation(0, tmontee, 0, 1, time);
        else if (time < ttravail - tdescente)
            return 1;
        else if (time < ttravail)
            return Maths.interpolation(ttravail - tdescente, ttravail, 1, 0, time);
        else
            return 0;
    }

    public double getPeriode1() {
        return ttravail + trepos;
    }

    public double getPeriode2() {
        return getTtravail2() + getTrepos2();
    }

    /**
     * Excludes the exact end of the ramp-up and includes the exact start of the descent.
     */
    public boolean isPlateau1(double time) {
        double total = ttravail + trepos;
        time %= total;
        return time > tmontee && time <= ttravail - tdescente;
    }


    /**
     * Getter calls in the total and in each earlier test fill missing channel-2 values before the
     * raw fields are read in the later branches.
     */
    public double getStimAmplitude2(double time) {
        double total = getTtravail2() + getTrepos2();
        time %= total;
        if (time < getTmontee2())
            return Maths.interpolation(0, tmontee2, 0, 1, time);
        else if (time < ttravail2 - getTdescente2())
            return 1;
        else if (time < ttravail2)
            return Maths.interpolation(ttravail2 - tdescente2, ttravail2, 1, 0, time);
        else
            return 0;
    }

    /**
     * Reads the channel-2 fields directly, so they must already be filled, for example by
     * getPeriode2 or getStimAmplitude2.
     */
    public boolean isPlateau2(double time) {
        double total = ttravail2 + trepos2;
        time %= total;
        return time > tmontee2 && time <= ttravail2 - tdescente2;
    }


    // return next 0 time in sec from given time;
    public double getZeroTime(double time) {
        double total = ttravail + trepos;
        double time1 = time % total;
        if (time1 < ttravail) // pas 0 en cours de travail
            return 0;
        else
        {
            double res1 = total - time1;
            // getTtravail2 and getTrepos2 run here, so ttravail2 is set before the raw read in the
            // next test.
            total = getTtravail2() + getTrepos2();
            double time2 = time % total;
            if (time2 <= ttravail2)
                return 0;
            else
                return Math.min(res1, total - time2);
        }
    }


}

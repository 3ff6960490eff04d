/*
 * Holds the catalogue of boards for the board view: three static families of built-in entries
 * filled by initPlanches, plus user entries rebuilt from stored "name>url" strings. Each entry
 * supplies a display name through getName and an image location through getUrlImg, and toString
 * returns getName so a list control can show it. initPlanches must run before the lists are read,
 * and each further call appends the same entries again.
 */
package com.zalmetix.biostim.view.planche;

import com.zalmetix.biostim.utils.TransientConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class Planche {
    public static final ArrayList<String> familles = new ArrayList<>(Arrays.asList("planchesAnatomiques", "branchement", "Anorectal"));
    private static final ArrayList<PlancheStd> listPlanches = new ArrayList<>();
    private static final ArrayList<PlancheStd> listeAnorectal = new ArrayList<>();
    private static final ArrayList<PlancheStd> listBranchement=new ArrayList<>();
    /**
     * Entry i of familles is the title key for list i here, so both must keep the same order and
     * length; the controller walks them together by index.
     */
    public static final ArrayList<ArrayList<PlancheStd>> toutesLesPlanches = new ArrayList<>(Arrays.asList(listPlanches, listBranchement, listeAnorectal));
    String name; // => nom dans la liste

    public static void initPlanches() {
        listPlanches.add(new PlancheStd("Plancher_Pelvien", "Plancher_pelvien_url"));
        listPlanches.add(new PlancheStd("Plancher_Pelvien_2", "Plancher_pelvien_2_url"));
        listPlanches.add(new PlancheStd("Anatomie3D", "Anatomie3D_url"));
        listPlanches.add(new PlancheStd("Transverse", "Transverse_url"));
        listPlanches.add(new PlancheStd("prolapsus", "Prolapsus_url"));
        listPlanches.add(new PlancheStd("Appareil_Genital_de_la_Femme", "genital_femme.jpg"));
        listPlanches.add(new PlancheStd("Appareil_Genital_de_lHomme", "genital_homme.jpg"));

        listBranchement.add(new PlancheStd("biomoovGonio", "biomoov.png"));
        listBranchement.add(new PlancheStd("electrodesAnorectal", "electrodes_anorectal.png"));
        listBranchement.add(new PlancheStd("doubleBallonnet","double_ballonnet.png"));

        listeAnorectal.add(new PlancheStd("bristol", "bristol_url"));
        listeAnorectal.add(new PlancheStd("posture", "posture.png"));
        listeAnorectal.add(new PlancheStd("transit","transit_url"));
    }

    public Planche() {
    }

    public Planche(String name) {
        this.name = name;
    }

    public String getName() {
        // An empty name is returned as is; any other name is treated as a translation key.
        if (name.isEmpty()) return name;
        return TransientConfig.translate(name);
    }

    public String getUrlImg() {
        return null;
    }

    public static class PlancheStd extends Planche {
        private final String urlImg; // => nom de l'image dans le projet

        public PlancheStd(String name, String urlImg) {
            super(name);
            this.urlImg = urlImg;
        }
        public String getUrlImg(){
            String res = urlImg;
            // Keys ending in "_url" are translated first. A result starting with "http" is
            // returned as a web address; anything else becomes a resource path, e.g. "posture.png"
            // gives "/res/images/posture.png".
            if (res.endsWith("_url")) res = TransientConfig.translate(res); // modifie avec la langue
            if (res.startsWith("http")) return res;
            return "/res/images/" + res; // fichier interne au projet
        }
    }

    public static class PlancheUser extends Planche {
        public final String initString; // => nom> url de l'image
        private final String urlImg; // => url de l'image

        public PlancheUser(String s) {
            initString=s;
            int pos=s.indexOf('>');
            this.name = s.substring(0, pos);
            this.urlImg = s.substring(pos+1);
        }

        @Override
        public String getName() {
            return name;
        }

        public String getUrlImg() {
            return urlImg;
        }
    }

    @Override
    public String toString() {
        return (getName()); // pour afficher quelque-chose dans la ListView : getName()
    }
}

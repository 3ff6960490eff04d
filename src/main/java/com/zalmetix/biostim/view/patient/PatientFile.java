/*
 * Builds the patient list from the JSON file names in the patients db folder without opening the
 * files. getPatientFiles parses each name of the form [@]first_last[.number].json into a
 * PatientFile, drops archived entries unless asked for, then sorts in the configured order. The
 * list view reads the getters, and getNomCache can reduce names to initials.
 */
package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class PatientFile {

    private String firstName, lastName, fileName;
    /**
     * Number taken from a numeric suffix after the first dot of the last name; -1 when there is
     * none.
     */
    int kine = -1;
    private boolean archive;

    public PatientFile() {
    }

    public PatientFile(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static ArrayList<PatientFile> getPatientFiles(boolean all) {
        ArrayList<PatientFile> res = new ArrayList<>();
        File rep = new File(Main.getConfig().getRepPatients() + "/db/"); // on ne prend pas les corbeilles
        for (String file : rep.list()) {
            if (file.endsWith(".json") && file.contains("_")) {
                try {
                    PatientFile temp = new PatientFile();
                    temp.fileName = file;
                    temp.archive = file.charAt(0) == '@';
                    int j, debut = temp.archive ? 1 : 0;
                    // Stops at the first underscore, which the filter guarantees exists. Example:
                    // "@Jean_Dupont.3.json" gives debut 1 and j 5, so firstName is "Jean" and
                    // lastName is "Dupont.3" once the 5 characters ".json" are cut.
                    for (j = debut; file.charAt(j) != '_'; j++) ;
                    temp.firstName = file.substring(debut, j);
                    temp.lastName = file.substring(j + 1, file.length() - 5);
                    int posKine = temp.lastName.indexOf('.');
                    if (posKine != -1) {
                        try {
                            // "Dupont.3" gives kine 3 and lastName "Dupont"; a non-numeric suffix
                            // leaves the dot in lastName and kine at -1.
                            temp.kine = Integer.parseInt(temp.lastName.substring(posKine + 1));
                            temp.lastName = temp.lastName.substring(0, posKine);
                        } catch (Exception ignored) {
                        }
                    }
                    if (all || !temp.isArchive()) {
                        res.add(temp);
                    }
                } catch (Exception e) {
                    Utils.debugLine("probleme lors de la lecture de %s : %s", file, e.toString());
                }
            }
        }
        // triPatients 0 sorts by first name and then last name; any other value sorts last name
        // first. Both orders ignore case.
        if (Main.getConfig().triPatients == 0) res.sort(Comparator.comparing(PatientFile::getFirstName, String.CASE_INSENSITIVE_ORDER).thenComparing(PatientFile::getLastName, String.CASE_INSENSITIVE_ORDER));
        else res.sort(Comparator.comparing(PatientFile::getLastName, String.CASE_INSENSITIVE_ORDER).thenComparing(PatientFile::getFirstName, String.CASE_INSENSITIVE_ORDER));
        return res;
    }

    boolean isArchive() {
        return archive;
    }

    String getFirstName() {
        return firstName;
    }

    String getLastName() {
        return lastName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getNomCache(boolean cacheNom) {
        // The list's placeholder entry is compared by identity and is never masked.
        if (this == patientListViewController.tempPatient) cacheNom = false;
        return cacheNom(getFirstName(), cacheNom) + " " + cacheNom(getLastName(), cacheNom);
    }

    private String cacheNom(String nom, boolean cacheNom) {
        // "Jean" becomes "J..."; an empty name is returned unchanged.
        if (cacheNom && !nom.isEmpty()) {
            return nom.charAt(0) + "...";
        } else return nom;
    }

    @Override
    public String toString() {
        return firstName + " " + lastName;
    }

}

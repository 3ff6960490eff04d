/*
 * Represents one patient record stored as a JSON file in the db folder under the configured
 * patient directory. patientFromJson loads a record and remembers its file name. save rebuilds
 * that name from first name, last name and kine number and, unless told to overwrite, changes the
 * last name to avoid clashes before writing. The name setters strip characters that are forbidden
 * in file names, because the names end up in that file name. A leading '@' on the file name
 * survives saves, and delete removes the file last loaded or saved.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class Patient {

	public String id;
	private String firstName = "";
	private String lastName = "";
	public int motif = -1;
	private String numSecu;
	private Date dateNaissance;
	private String adresse;
	private String taille;
	private String poid;
	private Integer genre;
	private String telephone;
	private String mail;
	private String medecinNom;
	private String medecinPrenom;
	private String medecinAdresse;
	private String medecinMail;
	private String medecinTelephone;
	/**
	 * Read from the configuration when the object is built; -1 drops the kine number from the file
	 * name (see fileNameWithKine).
	 */
	public int kine = Main.getConfig().kine;

	/**
	 * A fresh record already holds one Session.
	 */
	private final ArrayList<Session> bilan = new ArrayList<>(Collections.singletonList(new Session()));
	
	/**
	 * Marked transient; it is assigned only by patientFromJson and save.
	 */
	private transient String fileName;

	public Patient() {
		// The id is the configured serial number, an underscore, then a 14-digit timestamp from
		// year down to second.
		id = Main.getConfig().numero_serie + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// Par défaut la date de naissance est 25 ans en arrière
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.YEAR, -25);
		dateNaissance = cal.getTime();
	}

	/**
	 * Leaves id and dateNaissance null, unlike the no-argument constructor; kine still comes from
	 * the configuration through its field initializer.
	 */
	public Patient(String prenom, String nom) {
		this.firstName = prenom;
		this.lastName = nom;
	}

	public static Patient patientFromJson(String file) {
		Patient res = Utils.fromJsonFile(Main.getConfig().getRepPatients() + "/db/" + file, Patient.class);
		if (res != null) {
			res.fileName = file;
		}
		return res;
	}

	private String fileNameWithKine() {
		if (kine == -1) {
			return firstName + "_" + lastName + ".json";
		} else {
			// For example Jean, Dupont and kine 3 give Jean_Dupont.3.json, while kine -1 gives
			// Jean_Dupont.json.
			return String.format("%s_%s.%d.json", firstName, lastName, kine);
		}

	}

	public boolean save(boolean ecrase) {
		try {
			// A record with both names empty is saved as "new patient" so it gets a usable file
			// name; isNewPatient is false afterwards.
			if (isNewPatient()) {
				firstName = "new";
				lastName = "patient";
			}
			// Remembers whether the current file carries the '@' prefix, so the prefix can be put
			// back after the name is rebuilt.
			String archive = (fileName != null) && fileName.charAt(0) == '@' ? "@" : "";
			fileName = fileNameWithKine();

			// Bumps the last name until neither the plain file nor the '@' file exists: Dupont
			// becomes Dupont 1, then Dupont 2. Each try is built from the fixed baseName, so
			// suffixes do not pile up.
			if (!ecrase) {
				// Existe déjà ?
				String baseName = lastName + " ";
				int i = 1;
				while (new File(Main.getConfig().getRepPatients() + "/db/" + fileName).exists()
						|| new File(Main.getConfig().getRepPatients() + "/db/@" + fileName).exists()) {
					Utils.debugInfo("patient déjà existant " + firstName + " " + lastName);
					lastName = baseName + i;
					fileName = fileNameWithKine();
					i++;
				}
			}
			// The prefix is added only after the clash check, which compared bare names.
			fileName = archive + fileName;
			return Utils.saveJson(this, Main.getConfig().getRepPatients() + "/db/" + fileName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void delete() {
		// Targets the file last loaded or saved, including any '@' prefix.
		File file = new File(Main.getConfig().getRepPatients() + "/db/" + fileName);
		file.delete();
	}

	public static String supprimerCaracteresInterdits(String nom) {
		// Définir une expression régulière pour les caractères interdits dans les noms
		// de fichiers
		String expressionInterdite = "[\\\\/:*?\"<>|]";
		// Remplacer tous les caractères interdits par une chaîne vide
		return nom.replaceAll(expressionInterdite, "");
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		// Stripped here because the first and last names become part of the file name in save.
		this.firstName = supprimerCaracteresInterdits(firstName);
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = supprimerCaracteresInterdits(lastName);
	}

	public String getName() {
		if (isNewPatient()) {
			return TransientConfig.translate("patient");
		} else {
			return firstName + " " + lastName;
		}
	}

	public boolean isNewPatient() {
		// Only both names empty counts as new; one filled name is enough for the record to be
		// shown by name.
		return lastName.isEmpty() && firstName.isEmpty();
	}

	public String getNameAndId() {
		if (isNewPatient()) {
			// For a new patient, numSecu stands in for the name when present; otherwise it goes on
			// a second line after the name.
			return (numSecu != null && !numSecu.isEmpty()) ? numSecu
					: TransientConfig.translate("patient");
		} else {
			String res = firstName + " " + lastName;
			if (numSecu != null && !numSecu.isEmpty())
				res += "\n" + numSecu;
			return res;
		}
	}

	public String getNumSecu() {
		return numSecu;
	}

	public void setNumSecu(String numSecu) {
		this.numSecu = numSecu;
	}

	public Date getDateNaissance() {
		return dateNaissance;
	}

	public void setDateNaissance(Date dateNaissance) {
		this.dateNaissance = dateNaissance;
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public String getTaille() {
		return taille;
	}

	public void setTaille(String taille) {
		this.taille = taille;
	}

	public String getPoid() {
		return poid;
	}

	public void setPoid(String poid) {
		this.poid = poid;
	}

	public String getMedecinNom() {
		return medecinNom;
	}

	public void setMedecinNom(String medecinNom) {
		this.medecinNom = medecinNom;
	}

	public String getMedecinPrenom() {
		return medecinPrenom;
	}

	public void setMedecinPrenom(String medecinPrenom) {
		this.medecinPrenom = medecinPrenom;
	}

	public String getMedecinAdresse() {
		return medecinAdresse;
	}

	public void setMedecinAdresse(String medecinAdresse) {
		this.medecinAdresse = medecinAdresse;
	}

	public String getMedecinMail() {
		return medecinMail;
	}

	public void setMedecinMail(String medecinMail) {
		this.medecinMail = medecinMail;
	}

	public String getMedecinTelephone() {
		return medecinTelephone;
	}

	public void setMedecinTelephone(String medecinTelephone) {
		this.medecinTelephone = medecinTelephone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public ArrayList<Session> getSessions() {
		// Returns the live list, so callers that add or edit sessions change what the next save
		// writes.
		return bilan;
	}

	public Integer getGenre() {
		return genre;
	}

	public void setGenre(Integer genre) {
		this.genre = genre;
	}

	public String getFileName() {
		return fileName;
	}

}

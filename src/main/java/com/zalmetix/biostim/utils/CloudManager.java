/*
 * Builds query-string URLs from the running program, the current session or assessment, the config
 * and the host system, and sends them with Utils.getHttp to one remote server. Session and
 * assessment uploads run on their own threads, while the account, log, version and lock calls
 * block the caller. connectBiopod and checkLatestVersion parse JSON replies and write back into
 * the shared Main.getConfig() object: account data, the cloud state, the HTML index, and a remote
 * action string. That action string is split on ':' and each piece is passed to
 * DebugView.sendCommande. An action only runs when it differs from the last one saved.
 * checkLatestVersionAndActivation chains the version check with the activation countdown and its
 * popups.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.UsbBiostim;
import com.zalmetix.biostim.utilsfx.HtmlToJavaFX;
import com.zalmetix.biostim.view.configuration.DebugView;
import com.zalmetix.biostim.zdata.Bilan;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;

import java.util.Date;

import javafx.application.Platform;
import javafx.scene.text.TextFlow;

import org.json.JSONObject;

public abstract class CloudManager
{
	/**
	 * Reads its program from Main.progEnCours; if it is null, the NullPointerException is caught
	 * below and printed, and nothing is sent. duree is the elapsed time, total minus remaining,
	 * e.g. 600 - 150 = 450.
	 */
	public static void sendSeanceCloud(Seance seance)
	{
		try
		{
	        Programme prog = Main.progEnCours.currentProgram;
	        Date now = new Date();
			Patient patient = Main.getCurrentPatient();
			// With no current patient, the id is an empty string and motif is -2.
			String idPatient = (patient == null) ? "" : Main.getCurrentPatient().id;
			int motif = (patient == null) ? -2 : patient.motif;
			// type == 1 picks the second stim channel for voie2; otherwise the second BFB channel
			// is used. The type field ORs in 0x10 when connectionBiomoov is 3 and actionBalanceBFB
			// is neither 0 nor 4, so type 2 becomes 18.
			int type = prog.getType();

			String url = String.format(
					"https://www.health-cloud.example/biostim/send_seance.php?"+
					"date=%s&time=%s&num_serie=%d&soft=%d&prog=%d&parentprog=%d&duree=%d&patient=%s&motif=%d&voie1=%d&voie2=%d&type=%d&freq=%d&largeur=%d&pourc_travail=%d&"+
					"max=%d&min=%d&base=%d&affmin=%d&affmax=%d&max2=%d&min2=%d&base2=%d&affmin2=%d&affmax2=%d&pourcentage=%d&points=%d&stimamplitude=%d&stimamplitudeb=%d&"+
					"animation=%d&fpsBFB=%d&contraction_moy=%d&repos_moy=%d&deficit=%d&deficit_pourmille=%d&contractions_completes=%d&compteur=%d",
						Utils.cloudDateFormat.format(now),
						Utils.cloudTimeFormat.format(now),
						Main.getConfig().numero_serie,
						Version.numVersionSoft,
						prog.getId(),
						prog.getParentId(),
						prog.getDuree() - Main.progEnCours.getProgDureeRestante(),
						idPatient,
						motif,
						prog.getVoieBFB1(),
						(type == 1) ? prog.getVoieStim2() : prog.getVoieBFB2(),
						type |
							((SondeBT.connectionBiomoov == 3) && (Main.getConfig().actionBalanceBFB != 0) && (Main.getConfig().actionBalanceBFB != 4) ? 0x10 : 0x00),
						prog.getStimFreq(),
						prog.getStimLarg(),
						prog.getPourcentTravail(),
						nonNull(seance.getMax()),
						nonNull(seance.getMin()),
						(int)Main.progEnCours.getBase(prog.getVoieBFB1()),
						(int)Main.progEnCours.getAffMin(prog.getVoieBFB1()),
						(int)Main.progEnCours.getAffMax(prog.getVoieBFB1()),
						nonNull(seance.getMax2()),
						Main.progEnCours.getMinPower2(),
						(int)Main.progEnCours.getBase(prog.getVoieBFB2()),
						(int)Main.progEnCours.getAffMin(prog.getVoieBFB2()),
						(int)Main.progEnCours.getAffMax(prog.getVoieBFB2()),
						nonNull(seance.getPourcentage()),
						nonNull(seance.getPoints()),
						seance.getStimAmplitude(),
						seance.getStimAmplitudeB(),
						Main.progEnCours.typeAnimation,
						Main.progEnCours.fpsBFB,
						nonNullDixieme(seance.contractionMoyenne),
						nonNullDixieme(seance.reposMoyen),
						nonNullDixieme(seance.deficitContraction),
						seance.deficitContractionPourMille,
						seance.nbContractionsCompletes,
						Main.getConfig().dureeUtilisation);

			// The request runs on a new thread so the caller does not wait on the network. A
			// failure is only logged and never retried.
			new Thread(() ->
				{
				try
				{
					String res = Utils.getHttp(url);
					System.out.format("cloud save : %s\n%s\n", url, res);
				}
				catch (Exception e)
				{
					Utils.debugInfo("Erreur cloud save : %s", e.toString());
				}
			}).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same pattern as sendSeanceCloud, but the prog field carries the program's parent
	 * id rather than its own id.
	 */
	public static void sendBilanCloud(Bilan bilan)
	{
		try
		{
	        Programme prog = Main.progEnCours.currentProgram;
	        Date now = new Date();
			Patient patient = Main.getCurrentPatient();
			String idPatient = (patient == null) ? "" : Main.getCurrentPatient().id;
	        int motif = (patient == null) ? -2 : patient.motif;

			String url = String.format(
					"https://www.health-cloud.example/biostim/send_bilan.php?date=%s&heure=%s&num_serie=%d&soft=%d&"+
					"prog=%d&patient=%s&motif=%d&voie1=%d&voie2=%d&pression_anale=%d&reflexe_anal=%d&vol_reflexe_anal=%d&"+
					"vol_1_sens=%d&vol_sens_cste=%d&volume_rectal=%d&max=%d&nb_rapides=%d&maintien=%d&reflexe=%d&"+
					"verrouillage=%d&vitesse_contract=%d&vitesse_relax=%d",
					Utils.cloudDateFormat.format(now),
					Utils.cloudTimeFormat.format(now),
					Main.getConfig().numero_serie,
					Version.numVersionSoft,
					prog.getParentId(),
					idPatient,
					motif,
					prog.getVoieBFB1(),
					prog.getVoieBFB2(),
					nonNull(bilan.pressionAnale),
					bilan.reflexeAnal,
					bilan.volReflexeAnal,
					bilan.volPremiereSensation,
					bilan.volSensationConstante,
					nonNull(bilan.volumeRectal),
					(int)bilan.levelMax,
					nonNull(bilan.nbRapides),
					nonNullDixieme(bilan.maintien),
					bilan.reflexe,
					bilan.verrouillage,
					nonNullDixieme(bilan.vitesseContraction),
					nonNullDixieme(bilan.vitesseRelachement));

			new Thread(() ->
				{
				try
				{
					String res = Utils.getHttp(url);
					System.out.format("cloud save : %s\n%s\n", url, res);
				}
				catch (Exception e)
				{
					Utils.debugInfo("Erreur cloud save : %s", e.toString());
				}
			}).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the caller's thread. The two requests share one try, so an exception in the first
	 * one also skips the second.
	 */
	public static void sendCompte()
	{
		try
		{
			Config config = Main.getConfig();

			if (config.nbVoiesStimDispo > 0)
			{
				String url = String.format(
						"https://www.health-cloud.example/biostim/biostim.php?num_serie=%d&"+
						"nom=%s&prenom=%s&mail=%s&addr=%s&optin=%d&serie=%d",
							config.numero_serie,
							Utils.UrlSqlEncode(config.compteNom),
							Utils.UrlSqlEncode(config.comptePrenom),
							Utils.UrlSqlEncode(config.compteMail),
							Utils.UrlSqlEncode(config.compteAddresse),
							config.compteOptin ? 1 : 0,
							config.compteSerie);

				String res = Utils.getHttp(url);
				Utils.debugInfo("sendCompte Biostim : %s", res);
			}

			// This second account request goes out only for a positive numSerieBiopod, and that
			// serial replaces numero_serie in the URL.
			if (config.numSerieBiopod > 0)
			{
				String url = String.format(
						"https://www.health-cloud.example/biostim/biopod.php?num_serie=%d&"+
						"nom=%s&prenom=%s&mail=%s&addr=%s&optin=%d&serie=%d",
							config.numSerieBiopod,
							Utils.UrlSqlEncode(config.compteNom),
							Utils.UrlSqlEncode(config.comptePrenom),
							Utils.UrlSqlEncode(config.compteMail),
							Utils.UrlSqlEncode(config.compteAddresse),
							config.compteOptin ? 1 : 0,
							config.compteSerie);

				String res = Utils.getHttp(url);
				Utils.debugInfo("sendCompte Biopod : %s", res);
			}
		}
		catch (Exception e)
		{
			Utils.debugLine("sendCompte : %s", e);
		}
	}


	public static void sendJdd(String msg, Object...args)
	{
		// Nothing is sent when Version.isSAV() is true or when the serial is 777.
		if (Version.isSAV())
			return;

		if (Main.getConfig().numero_serie == 777)
			return;

		// The message is itself a format string, so a literal percent sign in it must be written
		// as %%.
		msg = String.format(msg, args);

		try
		{
			// Spaces are replaced by %20 after formatting because the message text goes into the
			// URL as is, apart from SQLformat.
			String url = String.format("https://www.health-cloud.example/biostim/send_jdd.php?num_serie=%d&soft=%d&msg=%s",
							Main.getConfig().numero_serie,
							Version.numVersionSoft,
							Utils.SQLformat(msg))
					.replaceAll(" ", "%20");

			String res = Utils.getHttp(url);
			Utils.debugInfo("Envoi dans le JDD : %s%nRetour : %s", msg, res);
		}
		catch (Exception e)
		{
			Utils.debugLine("%s", e);
		}
	}

	public static void connectBiopod()
	{
		int numSerie = Main.getConfig().numSerieBiopod;

		// Serials 0 and 999999 skip the whole exchange, including the version check started at the
		// end.
		if ((numSerie == 0) || (numSerie == 999999))
			return;

		// In SAV mode the fixed value 888 is reported instead of the configured serial.
		int numSerieBiostim = Version.isSAV() ? 888 : Main.getConfig().numero_serie;

		try
		{
			String url = String.format(
					"https://www.health-cloud.example/biostim/biopod.php?"+
					"num_serie=%d&biostim=%d&model=%d&soft=%d&OS=%s / %s %s / %d proc %d Mo&java=%s %s bits&FW=%d&HW=%d&id=%d",
						Main.getConfig().numSerieBiopod,
						numSerieBiostim,
						Main.getConfig().modelBiopod,
						Version.numVersionSoft,
						System.getProperty("os.name"),
						System.getProperty("os.arch"),
						System.getProperty("os.version"),
						Runtime.getRuntime().availableProcessors(),
						Runtime.getRuntime().maxMemory() / 1024 / 1024,
						System.getProperty("java.version"),
						System.getProperty("sun.arch.data.model"),
						Main.getConfig().fwBiopod,
						Main.getConfig().hwBiopod,
						Main.getConfig().idBiopod)
				.replaceAll(" ", "%20");

			String res = Utils.getHttp(url);
			JSONObject jsonVersion = new JSONObject(res);

			// The account key is 300000 plus the serial, e.g. serial 42 gives 300042.
			Main.getConfig().recupCompte(jsonVersion, 300000+Main.getConfig().numSerieBiopod);

			// With org.json, getString throws when "action" is absent. The outer catch then also
			// skips setCurrentIndiceHtml and the version check.
			String action = jsonVersion.getString("action");

			if ((action != null) && (!action.isEmpty()) && (!action.equals(Main.getConfig().lastRemoteActionBiopod)))
			{
				// Commands run on a separate thread after a one-second pause, in the order they
				// appear between the ':' separators. The action is stored and saved only after all
				// of them have been sent.
				new Thread(() ->
				{
					Utils.sleep(1000);

					String[] decoupe = action.split(":");
					for (String commande : decoupe)
						DebugView.sendCommande(commande, null);

					Main.getConfig().lastRemoteActionBiopod = action;
					Main.getConfig().saveConfig();
				}).start();
			}

			Main.getConfig().setCurrentIndiceHtml(jsonVersion.getInt("indiceHtml"));
			// The version check is only reached after a successful parse, and it runs off the
			// calling thread.
			new Thread(CloudManager::checkLatestVersionAndActivation).start(); 	// vérification de la version et de l'activation
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static JSONObject checkLatestVersion()
	{
		try
		{
			// The type code is "1." or "2.", then the pressure channel count, then flags appended
			// in a fixed order. Example: option10 false, 2 channels, activated, bluetooth 1 gives
			// "2.2pB".
			String type = 	   	(Main.getConfig().option10()) ? "1." : "2.";
			type += 			   Main.getConfig().nbVoiesPression();
			if (Main.getConfig().isActivated)			type += "p";
			if (Main.getConfig().optionBluetooth == 2)	type += "bt";
			if (Main.getConfig().optionBluetooth == 1)	type += "B";
			if (Main.getConfig().isVerrouilleTotal())	type += "V";
			if (Main.getConfig().isVerrouillePartiel())	type += "v";
			if (Version.isSAV())						type += "S";

			// In SAV mode, serials of 98000000 or more are reported as 0.
			int num_serie = (Version.isSAV() && (Main.getConfig().numero_serie >= 98000000)) ? 0 : Main.getConfig().numero_serie;
			// When verifCheckSum is 2, the mail field carries "force" instead of the stored
			// password.
			String mail = (Security.verifCheckSum == 2) ? "force" : TransientConfig.password;

			String url = String.format(
					"https://www.health-cloud.example/biostim/latest.php?num_serie=%d&type=%s&soft=%d&OS=%s / %s %s / %d proc %d Mo&java=%s %s bits&FW=%s&code=%d&mail=%s&lang=%s&compteur=%d",
						num_serie,
							type,
							Version.numVersionSoft,
							System.getProperty("os.name"),
							System.getProperty("os.arch"),
							System.getProperty("os.version"),
							Runtime.getRuntime().availableProcessors(),
							Runtime.getRuntime().maxMemory() / 1024 / 1024,
							System.getProperty("java.version"),
							System.getProperty("sun.arch.data.model"),
							Main.getConfig().version_biostim,
							Main.getConfig().idBiostim,
							mail,
							TransientConfig.langueSuffixe.substring(1),
							Main.getConfig().dureeUtilisation)
					.replaceAll(" ", "%20");

			String res = Utils.getHttp(url);
			JSONObject jsonVersion = new JSONObject(res);

			// The inner try keeps a failure in account or action handling from skipping the
			// version comparison. This block runs only while the USB connection is up.
			try
			{
				if (UsbBiostim.isConnexionBioStim())
				{
					Main.getConfig().recupCompte(jsonVersion, Main.getConfig().numero_serie);
					int compteur = jsonVersion.getInt("compteur");
					Main.getConfig().ajusteDureeUtilisation(compteur);

					String action = jsonVersion.getString("action");

					// Unlike connectBiopod, these commands run immediately, on the thread that
					// called checkLatestVersion.
					if ((action != null) && (!action.isEmpty()) && (!action.equals(Main.getConfig().lastRemoteAction)))
					{
						String[] decoupe = action.split(":");
						for (String commande : decoupe)
							DebugView.sendCommande(commande, null);

						Main.getConfig().lastRemoteAction = action;
						Main.getConfig().saveConfig();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The cloud state becomes 1 when the server number is higher than the local one and 0
			// otherwise. Any exception reaching the outer catch, network or parsing, sets 2 and
			// returns null.
			int num = jsonVersion.getInt("num");

			boolean newVersion = num > Version.numVersionSoft;

			if (newVersion)
			{
				Main.getConfig().setEtatCloud(1);
				Utils.debugInfo("Une version plus recente est disponible : " + num);
			}
			else
			{
				Main.getConfig().setEtatCloud(0);
				Utils.debugInfo("le logiciel est a jour : %d <= %d", num, Version.numVersionSoft);
			}

			Main.getConfig().setCurrentIndiceHtml(jsonVersion.getInt("indiceHtml"));

			return jsonVersion;
		}
		catch (Exception e)
		{
			Main.getConfig().setEtatCloud(2);
			Utils.debugInfo("pas de connexion cloud : " + e);
			return null;
		}
	}

	/**
	 * The version check runs synchronously first, whatever its outcome. In SAV mode, or when the
	 * account is OK, the countdown is left untouched.
	 */
	public static void checkLatestVersionAndActivation()
	{
		checkLatestVersion();

		if (Version.isSAV())
			return;

		if (Main.getConfig().compteOK())
			return;

		// The > 0 guard keeps the counter from going negative across repeated calls.
		if (Main.getConfig().nbAvantBlocage > 0)
		{
			Main.getConfig().nbAvantBlocage --;
			Main.getConfig().saveConfig();
		}

		if (Main.getConfig().nbAvantBlocage <= 0)
		{
			Utils.popupAlert(TransientConfig.translate("nonActiveBloque"));

			Platform.runLater(() -> Main.menu.goToConfig());
		}
		else
		{
			// The dialog shows the counter after decrement minus one. For example, 3 is
			// decremented and saved as 2, and the dialog shows 1.
			boolean ok = Utils.popupDialog(TransientConfig.translate("nbAvantBlocage", Main.getConfig().nbAvantBlocage-1), false);

			// Navigation is posted with runLater because this method runs on a worker thread when
			// started from connectBiopod.
			if (ok)
			Platform.runLater(() -> Main.menu.goToConfig());
		}
	}

	/**
	 * Any failure, whether network, parsing or a missing "verrou" key, returns true, so an
	 * unreachable server counts as locked.
	 */
	public static boolean checkVerrouillage()
	{
		try
		{
			String url = String.format("https://www.health-cloud.example/biostim/verrou.php?num_serie=%s&num_serie_biopod=%s",
											Main.getConfig().numero_serie, Main.getConfig().numSerieBiopod);
			String res = Utils.getHttp(url);
			JSONObject jsonVersion = new JSONObject(res);

			return jsonVersion.getInt("verrou") != 0;
		}
		catch (Exception e)
		{
			return true;
		}
	}

	public static void getPubHtml(TextFlow pub)
	{
		try
		{
			String url = String.format("https://www.health-cloud.example/biostim/stat_htm.php?num_serie=%d&lang=%s&mail=%s&distrib=%s",
								Main.getConfig().numero_serie,
								TransientConfig.langueSuffixe.substring(1),
								Utils.urlEncode(TransientConfig.password),
								Main.getConfig().distributeur);
			// The fetch happens on the caller's thread, and only rendering and index parsing are
			// posted to the JavaFX thread.
			String res = Utils.getHttp(url);

			Platform.runLater(() ->
				{
				HtmlToJavaFX.toTextFlow(res, pub);
				// The reply must start with a four-character prefix, then a number, then "-->".
				// For example, "<!--12-->" yields 12. An exception here is raised on the JavaFX
				// thread, outside the surrounding try.
				String version = res.substring(4, res.indexOf("-->"));
				Main.getConfig().setIndiceHtmlAffiche(Integer.parseInt(version));
			});
		}
		catch(Exception e){}
	}

	/**
	 * Null maps to -1 so every numeric field in the URL always has an integer value.
	 */
	private static int nonNull(Integer i)
	{
		if (i == null)
			return -1;
		else return i;
	}

	/**
	 * The double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Null gives -1.
	 */
	private static int nonNull(Double d)
	{
		if (d == null)
			return -1;
		else return (int)(double)d;
	}

	/**
	 * Sends tenths as an integer: 3.47 times 10 is 34.7, which truncates to 34. Null still gives
	 * -1 rather than -10.
	 */
	private static int nonNullDixieme(Double d)
	{
		if (d == null)
			return -1;
		else return (int)(double)(d * 10);
	}
}

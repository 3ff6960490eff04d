/*
 * Holds the measured results of one assessment for a programme, with its creation date kept as a
 * short localized string. Subclasses Affichable, so it exposes its programme and saved curve
 * through the shared accessors. It can remove itself from a session's assessment list and dump its
 * values to the debug log.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.utils.Utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

public class Bilan extends Affichable
{
	public Programme prog;
	private String date;
	public String  courbeSauvee;
	
	public double levelMax;
	public Double levelMin;
	public double levelMax2;
	public Integer nbRapides;
	public Double vitesseContraction;
	public Double vitesseRelachement;
	public Double maintien;
	public Double pressionAnale;
	public int reflexeAnal;
	public int volReflexeAnal;
	public int volPremiereSensation;
	public int volSensationConstante;
	public Integer volumeRectal;
	public int reflexe;
	public int verrouillage;
	
	/**
	 * Leaves prog, date and courbeSauvee null until they are assigned.
	 */
	public Bilan()
	{}
	public Bilan (Programme prog)
	{
		this.prog = prog;
		// The format follows the default locale's short date style, so the stored text differs
		// between locales.
		date = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate( FormatStyle.SHORT ));
	}
	public void supprime(Session session)
	{
		// Removes the first list element equal to this object; if it is absent, the list is
		// unchanged.
		session.getListBilans().remove(this);
	}
	
	public void printDebug()
	{
		Utils.debugInfo("fin bilan : max=%.1f nb_rapides=%d maintien=%.1f reflexe=%d verrouillage=%d%n"+
				"pression_anale=%.1f reflexe_anal=%s vol_refl=%d vol 1ere=%d vol_cste=%d volume_rectal=%d", 
			levelMax, nbRapides, maintien, -1-reflexe, -1-verrouillage,pressionAnale,
			resOfInt(reflexeAnal), volReflexeAnal,volPremiereSensation,volSensationConstante, volumeRectal
				);
	}
	
	// 1 = oui, 2 = non, autre = sans réponse
	private String resOfInt(int res)
	{
		if (res == 1)
			return "oui";
		if (res == 2)
			return "non";
		return "";
	}

	
	@Override
	public Programme getProg()
	{
		return prog;
	}
	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	@Override
	public String getCourbeSauvee()
	{
		return courbeSauvee;
	}
	
}

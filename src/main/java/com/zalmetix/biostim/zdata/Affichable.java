/*
 * Abstract base for displayable items that carry a position and a comment; subclasses supply the
 * programme and saved curve.
 */
package com.zalmetix.biostim.zdata;

abstract public class Affichable
{
	public int position;
	public String commentaire;
	
	abstract public Programme getProg();
	
	abstract public String getCourbeSauvee();
	
	public String getCommentaire()
	{
		// A null comment is returned as an empty string.
		return (commentaire==null)?"":commentaire;
	}
	
	public void setCommentaire(String c)
	{
		commentaire=c;
	}
}

/*
 * Holds three strings and five colors, all public and set by the constructor; toString yields
 * bezeichnung in lower case.
 */
package de.dalredor.EVAClient.terminverwaltung;

import java.awt.Color;

public class BHD
{
	public BHD(String bezeichnung, String dauer, String anlass, Color hgColor, Color vgColor, Color vgColorPR,
			Color vgColorBG, Color vgColorHZV)
	{
		super();
		this.bezeichnung = bezeichnung;
		this.dauer = dauer;
		this.anlass = anlass;
		this.hgColor = hgColor;
		this.vgColor = vgColor;
		this.vgColorPR = vgColorPR;
		this.vgColorBG = vgColorBG;
		this.vgColorHZV = vgColorHZV;
	}

	/**
	 * Constructor assignments replace these "" defaults, so a null bezeichnung makes toString
	 * throw NullPointerException.
	 */
	public String bezeichnung = "";
    public String dauer = "";
    public String anlass = "";
    public Color hgColor;
	public Color vgColor;
    public Color vgColorPR;
	public Color vgColorBG;
	public Color vgColorHZV;

	@Override
	public String toString()
	{
		return bezeichnung.toLowerCase();
	}
}

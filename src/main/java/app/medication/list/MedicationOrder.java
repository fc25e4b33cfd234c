/*
 * Holds one medication order for display: a title, English and Chinese order texts, a secondary
 * text, an order number, instructions, and lists of drug names, notes and details. It is filled
 * through setters and read by the prescription list adapter, which picks the English or Chinese
 * text by language. Each setter stores the reference it is given, so later changes the caller
 * makes to a list show through the getters.
 */
package app.medication.list;

import java.io.Serializable;
import java.util.ArrayList;

public class MedicationOrder implements Serializable
{
	private String englishText;
	private String chineseText;
	private String secondaryText;
	private String extraText;
	private String title;

	
	private String moeOrderNo;
	
	/**
	 * Read in step with drugNames: entry i is the note shown under drug name i, and a null or
	 * empty entry shows the name plainly, so this list needs at least as many entries as
	 * drugNames.
	 */
	private ArrayList notes;
	private ArrayList extras;
	private ArrayList drugNames;
	private ArrayList drugDetails;
	
	private String instructions;
	
	public MedicationOrder()
	{
	}

	public String getTitle() 
	{
		return title;
	}
	
	public ArrayList getNotes() 
	{
		return notes;
	}
	
	public ArrayList getDetails() 
	{
		return drugDetails;
	}
	
	public ArrayList getDrugNames() 
	{
		return drugNames;
	}

	public String getEnglishText() 
	{
		return englishText;
	}
	
	public String getSecondaryText() 
	{
		return secondaryText;
	}
	
	public String getChineseText() 
	{
		return chineseText;
	}


	public String getMoeOrderNo()
	{
		return moeOrderNo;
	}

	public String getInstructions()
	{
		return instructions;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}
	
	public void setNotes(ArrayList notes) 
	{
		this.notes = notes;
	}
	
	public void setDetails(ArrayList drugDetails) 
	{
		this.drugDetails = drugDetails;
	}
	
	public void setDrugNames(ArrayList drugNames) 
	{
		this.drugNames = drugNames;
	}

	public void setEnglishText(String englishText) 
	{
		this.englishText = englishText;
	}
	
	public void setSecondaryText(String secondaryText) 
	{
		this.secondaryText = secondaryText;
	}

	public void setChineseText(String chineseText) 
	{
		this.chineseText = chineseText;
	}
	
	public void setExtras(ArrayList extras) 
	{
		this.extras = extras;
	}
	
	public void setExtraText(String extraText) 
	{
		this.extraText = extraText;
	}


	public void setMoeOrderNo(String moeOrderNo)
	{
		this.moeOrderNo = moeOrderNo;
	}

	public void setInstructions(String instructions)
	{
		this.instructions = instructions;
	}
}

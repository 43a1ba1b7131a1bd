/*
 * Holds a gene set's identifier, its description and its list of genes.
 */
package org.torlavex.bubblegum.server.data;

import java.util.ArrayList;

public class Geneset {
	
	private String ID;
	private String description;
	private ArrayList<String> geneList;
	
	public Geneset(String id, String desc, ArrayList<String> list) {
		ID = id;
		description = desc;
		geneList = list;
	}
	
	public String getID()
	{
		return ID;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ArrayList<String> getGeneList() {
		return geneList;
	}
	
	/**
	 * Null genes are ignored, and duplicates are kept. If the constructor was given a null list, a
	 * new list is created on the first non-null gene.
	 */
	public void addGene(String gene) {
		if(gene != null) {
			if(geneList == null) {
				geneList = new ArrayList<String>();
			}
			geneList.add(gene);
		}
	}
}

/*
 * Groups a list of medicine entries under one indication string.
 */
package com.elvarix.model.db;

import java.util.List;

public class MedicineSituationItem {
	public String indication;
	public List<MedicineSituationItemMedi> medicine;

}

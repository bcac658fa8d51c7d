/*
 * Plain holder for one medicine's names, specifications and usage.
 */
package com.elvarix.model.db;

public class MedicineSituationItemMedi {
    public String generic_name;
    public String specifications;
    public String usage;
    public String trade_name;
}

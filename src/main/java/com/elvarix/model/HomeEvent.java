/*
 * Base type for home timeline entries; subclasses supply a time and a done flag, and eType tags
 * the entry with one of the E_TYPE_ codes.
 */
package com.elvarix.model;

public abstract class HomeEvent {
	
	public static final int E_TYPE_EVENT = 1;

	public static final int E_TYPE_DIET = 2;

	public static final int E_TYPE_DONE_TITLE = 3;

	public static final int E_TYPE_MEAL = 4;
	
	public static final int E_TYPE_LAB_REPORT= 5;

	
	/**
	 * Defaults to 0, which matches none of the E_TYPE_ codes.
	 */
	public int eType = 0;

    public abstract Long getTime();

    public abstract boolean hasDone();
    
    /**
     * Builds a separator entry tagged E_TYPE_DONE_TITLE, with a null time and hasDone always
     * false.
     */
    public static HomeEvent getDoneTitleInstance(){
    	HomeEvent title = new HomeEvent() {
    		public Long getTime(){
    			return null;
    		}
    		
    		public boolean hasDone(){
    			return false;
    		}
    	};
    	title.eType = E_TYPE_DONE_TITLE;
    	return title;
    }
}

/*
 * Plain holder for one diagnosis visit: hospital, date string and result.
 */
package com.elvarix.model.interface_model;

/**
 * 就诊信息
 * */
class Diagnose {
	public String hospital;
	public String date;
	/**诊断结果*/
	public String result;
}

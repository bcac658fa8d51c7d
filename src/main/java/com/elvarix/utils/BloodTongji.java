/*
 * Holds three Tongji results that ChartUtil.getBloodTongji fills with systolic, diastolic and
 * systolic-minus-diastolic statistics; each starts as an empty Tongji until set.
 */
package com.elvarix.utils;

public class BloodTongji {
	private Tongji gaoya=new Tongji();
	private Tongji diya=new Tongji();
	private Tongji chazhi=new Tongji();

	public Tongji getGaoya() {
		return gaoya;
	}

	public void setGaoya(Tongji gaoya) {
		this.gaoya = gaoya;
	}

	public Tongji getDiya() {
		return diya;
	}

	public void setDiya(Tongji diya) {
		this.diya = diya;
	}

	public Tongji getChazhi() {
		return chazhi;
	}

	public void setChazhi(Tongji chazhi) {
		this.chazhi = chazhi;
	}
	
}

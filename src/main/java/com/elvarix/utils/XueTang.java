/*
 * Holds three Tongji values, each created in the constructor, so the getters return non-null until
 * a setter replaces one; the setters swap whole instances.
 */
package com.elvarix.utils;

public class XueTang {
	
	private Tongji fanqian;
	private Tongji fanhou;
	private Tongji shiuqian;
	
	public XueTang() {
		fanqian = new Tongji();
		fanhou = new Tongji();
		shiuqian = new Tongji();
	}
	
	public Tongji getFanqian() {
		return fanqian;
	}
	public void setFanqian(Tongji fanqian) {
		this.fanqian = fanqian;
	}
	public Tongji getFanhou() {
		return fanhou;
	}
	public void setFanhou(Tongji fanhou) {
		this.fanhou = fanhou;
	}
	public Tongji getShiuqian() {
		return shiuqian;
	}
	public void setShiuqian(Tongji shiruqian) {
		this.shiuqian = shiruqian;
	}

}

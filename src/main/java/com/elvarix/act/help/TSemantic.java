/*
 * Holds one TSlots in the field slots, nested under TUnderstandResult.
 */
package com.elvarix.act.help;

class TSemantic {
	public TSlots slots;
}

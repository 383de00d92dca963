/*
 * Reads an integer attribute from a view's AttributeSet, trying the emu namespace first, then the
 * res-auto namespace, then the caller's default.
 */
package com.zalvevik.gba.settings;

import android.util.AttributeSet;

public class AttributeSetCompat {

	private static final String NAMESPACE_EMU = "http://schemas.zalvevik.com/emu";
	private static final String NAMESPACE_AUTO = "http://schemas.android.com/apk/res-auto";
	
	private AttributeSet attributeSet;
	
	public AttributeSetCompat(AttributeSet attributeSet) {
		this.attributeSet = attributeSet;
	}

	public int getAttributeIntValue(String name, int defValue) {
		// -1 means "not found" at each step, so an attribute whose real value is -1 falls through
		// to the next source.
		int value = attributeSet.getAttributeIntValue(NAMESPACE_EMU, name, -1);
		if(value == -1) {
			value = attributeSet.getAttributeIntValue(NAMESPACE_AUTO,
					name,
					-1);
		}
		if(value == -1) {
			value = defValue;
		}
		return value;
	}
	
}

/*
 * Adds nothing to CheckBox; its checked state, toggle on tap and change listener are all
 * CheckBox's own.
 */
package com.android.hbs.beibouchat.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * An on/off switch of the settings: checked is on; a tap turns it over and tells the
 * OnCheckedChangeListener.
 */
public class UISwitchButton extends CheckBox {

	public UISwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

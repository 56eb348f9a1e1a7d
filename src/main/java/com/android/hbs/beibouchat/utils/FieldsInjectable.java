/*
 * This is a callback invoked once injection has completed.
 */
package com.android.hbs.beibouchat.utils;

/**
 * 注入句柄id
 */
public interface FieldsInjectable {
	public void injected();
}

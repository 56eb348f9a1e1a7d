/*
 * volatile makes a write on the timer's thread visible at once to the waiting loop's thread.
 */
package org.briverel.entity;

/**
 * A flag shared between a waiting loop and the timer that ends it; it starts true.
 */
public class BooleanEntity {

	private volatile boolean flag = true;

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}

/*
 * Holds one fix as display strings plus a valid flag, and carries three formatters for raw RMC
 * fields. The formatters work only on their argument and neither read nor set the fields, so
 * callers format a value and then store it through a setter.
 */
package com.android.hbs.beibouchat.im.model;

/**
 * The position the BeiDou terminal reports ($BDRMC, RMC fields), made readable for the position
 * screen.
 */
public class BeiDouInformation {

	private String time;
	private boolean status;
	private String locationNS;
	private String locationE;
	private String speed;
	private String azimuth;
	private String date;

	/**
	 * hhmmss(.ss) to hh:mm:ss.
	 */
	public String getTime(String hhmmss) {
		// Shorter input comes back unchanged; anything after the sixth character, such as a
		// fraction, is dropped: 123456.00 gives 12:34:56.
		if (hhmmss.length() < 6) {
			return hhmmss;
		}
		return hhmmss.substring(0, 2) + ":" + hhmmss.substring(2, 4) + ":" + hhmmss.substring(4, 6);
	}

	/**
	 * (d)ddmm.mmmm to (d)dd°mm.mmmm'.
	 */
	public String getLocation(String ddmm) {
		int point = ddmm.indexOf('.');
		// Minutes are the two digits before the point and degrees all before them: 3958.12 gives
		// 39°58.12', 11623.5 gives 116°23.5'. With no point the whole string counts.
		int minutes = (point < 0 ? ddmm.length() : point) - 2;
		// Under three digits before the point leaves no degrees, so the input comes back as it is.
		if (minutes < 1) {
			return ddmm;
		}
		return ddmm.substring(0, minutes) + "°" + ddmm.substring(minutes) + "'";
	}

	/**
	 * ddmmyy to 20yy-mm-dd.
	 */
	public String getDate(String ddmmyy) {
		if (ddmmyy.length() < 6) {
			return ddmmyy;
		}
		// Day, month and year are reordered and the century is fixed at 20.
		return "20" + ddmmyy.substring(4, 6) + "-" + ddmmyy.substring(2, 4) + "-" + ddmmyy.substring(0, 2);
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getLocationNS() {
		return locationNS;
	}

	public void setLocationNS(String locationNS) {
		this.locationNS = locationNS;
	}

	public String getLocationE() {
		return locationE;
	}

	public void setLocationE(String locationE) {
		this.locationE = locationE;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(String azimuth) {
		this.azimuth = azimuth;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

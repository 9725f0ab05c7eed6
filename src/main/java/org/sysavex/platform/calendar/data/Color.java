package org.sysavex.platform.calendar.data;

/**
 * A colour : red, green, blue and alpha from 0 to 255 ; its hash code is the
 * packed ARGB value
 */
public class Color {

	private final int r;
	private final int g;
	private final int b;
	private final int a;

	/**
	 * @param r red, from 0 to 1
	 * @param g green, from 0 to 1
	 * @param b blue, from 0 to 1
	 * @param a alpha, from 0 to 1
	 */
	public Color(float r, float g, float b, float a) {
		this((int) (r * 255 + 0.5f), (int) (g * 255 + 0.5f), (int) (b * 255 + 0.5f), (int) (a * 255 + 0.5f));
	}

	/**
	 * @param r red, from 0 to 255
	 * @param g green, from 0 to 255
	 * @param b blue, from 0 to 255
	 * @param a alpha, from 0 to 255
	 */
	public Color(int r, int g, int b, int a) {
		this.r = r & 0xff;
		this.g = g & 0xff;
		this.b = b & 0xff;
		this.a = a & 0xff;
	}

	public int hashCode() {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}

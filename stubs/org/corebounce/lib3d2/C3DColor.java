// Stands in for the host application's org.corebounce.lib3d2.C3DColor.
package org.corebounce.lib3d2;

/** An RGBA colour, components in 0..1. */
public class C3DColor {
	public static final C3DColor BLACK = new C3DColor(0, 0, 0);
	public static final C3DColor RED = new C3DColor(255, 0, 0);
	public static final C3DColor GREEN = new C3DColor(0, 255, 0);
	public static final C3DColor DARK_GREEN = new C3DColor(0, 128, 0);
	public static final C3DColor BLUE = new C3DColor(0, 0, 255);
	public static final C3DColor YELLOW = new C3DColor(255, 255, 0);

	public final float r, g, b, a;

	public C3DColor(int r, int g, int b) {
		this(r / 255f, g / 255f, b / 255f, 1);
	}

	/** The colour with another alpha. */
	public C3DColor(C3DColor c, float alpha) {
		this(c.r, c.g, c.b, alpha);
	}

	/** The colour stored under a preference key; the stand-in has the defaults only. */
	public C3DColor(String preferenceKey) {
		this(1, 0.8f, 0, 1);
	}

	private C3DColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}

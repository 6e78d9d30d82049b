// Stands in for the host application's org.corebounce.lib3d2.attrib.C3DShineThrough.
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

/** Draws its children through occluding geometry with the given alpha. */
public class C3DShineThrough extends C3DINode {
	private final float alpha;

	public C3DShineThrough(float alpha) {
		super("shineThrough");
		this.alpha = alpha;
	}
}

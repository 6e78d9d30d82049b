// Stands in for the host application's org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle.
package org.corebounce.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.Vector3Df;

/** A handle that moves along axes. */
public abstract class UI3DAbstractAffineHandle extends UI3DAbstractHandle {
	/** |cos| between axis and view direction above which the axis cannot be dragged on screen. */
	private static final float HIDDEN = (float) Math.cos(Math.toRadians(8));
	private static final float FADE = (float) Math.cos(Math.toRadians(25));

	/**
	 * The opacity of an axis arrow: 1 across the view, fading out as the axis turns towards the view direction, 0
	 * (unusable) within 8 degrees of it.
	 */
	public static float getAlpha(Vector3Df viewDir, Vector3Df axis, boolean twoSided) {
		float l = viewDir.length() * axis.length();
		if (l == 0)
			return 0;
		float c = Math.abs(viewDir.dot(axis)) / l;
		if (c >= HIDDEN)
			return 0;
		return c <= FADE ? 1 : (HIDDEN - c) / (HIDDEN - FADE);
	}

	/** The render state for drawing in the colour; nothing is drawn, the state is returned as it is. */
	public static IImmutableState calcColor(IRenderer renderer, C3DColor color, float alpha, boolean lit, boolean selected,
			boolean transparent, IImmutableState state) {
		return state;
	}
}

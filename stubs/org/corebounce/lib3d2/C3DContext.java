// Stands in for the host application's org.corebounce.lib3d2.C3DContext.
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * The view of the 3D scene. The stand-in camera looks straight down (-y) at one pixel per unit, so the pointer
 * (px, py) is the ray from (px, EYE_HEIGHT, py) downwards, and the world point (x, y, z) shows at (x, z); tilted
 * (setViewDirection), it looks along a slanted parallel ray through the ground point (px, 0, py).
 * The ground (terrain) is the plane y = 0. Colours, renderer and quadrics are holders for drawing only.
 */
public class C3DContext {
	public static final Vector3Df Y_UP = new Vector3Df(0, 1, 0);
	public static final float EYE_HEIGHT = 1000;

	public C3DColor highlightColor = new C3DColor(255, 200, 0);
	public C3DColor constraintColor = new C3DColor(255, 0, 255);
	public C3DColor wireframeSelColor = new C3DColor(255, 255, 255);
	public C3DColor wireframeColor = new C3DColor(0, 0, 0);
	public final Object renderHost = this;
	public boolean isolationEnabled;

	private final Set<IC3DObject> isolation = new HashSet<>();
	private final Set<String> viewFlags = new HashSet<>();
	private final Viewport viewport = new Viewport(new Size(1000, 1000));
	private IC3DObject hoverObject;
	private final Vector3Df viewDir = new Vector3Df(0, -1, 0);

	/** A screen position. */
	public static class ViewportPos {
		private final UIVector screen;

		ViewportPos(UIVector screen) {
			this.screen = screen;
		}

		public UIVector getScreenPos() {
			return screen;
		}
	}

	public static class Viewport {
		private final Size size;

		Viewport(Size size) {
			this.size = size;
		}

		public Size getSize() {
			return size;
		}
	}

	/** A size in pixels; getGL() is the size of the GL drawable, here the same. */
	public static class Size {
		private final float w, h;

		Size(float w, float h) {
			this.w = w;
			this.h = h;
		}

		public Size getGL() {
			return this;
		}

		public float x() {
			return w;
		}

		public float y() {
			return h;
		}
	}

	/** Draws primitive shapes; nothing is drawn. */
	public static class Quadrics {
		public void drawCallSphere(GL4 gl, C3DContext context, IImmutableState state, float[] mv, float[] proj,
				PolygonMode mode, float radius) {
		}
	}

	/**
	 * Tilts the camera as the user orbits the view: it looks along the given downward direction; the pointer
	 * (px, py) still shows the ground point (px, 0, py). (0, -1, 0) is the top-down view.
	 */
	public void setViewDirection(Vector3Df dir) {
		viewDir.set(dir.normalized());
	}

	/** The pick ray of a pointer position: origin (at EYE_HEIGHT) and unit direction. */
	public void getViewRay(UIVector pos, Vector3Df origin, Vector3Df dir) {
		dir.set(viewDir);
		origin.set(pos.x, 0, pos.y).subEq(viewDir.mul(EYE_HEIGHT / -viewDir.y()));
	}

	/** Where the pick ray meets the plane n.x + w = 0 (n need not be unit); null if it misses. */
	public Vector3Df mapToRenderCoordinatesPlanar(UIVector pos, Vector3Df n, float w) {
		Vector3Df o = new Vector3Df(), d = new Vector3Df();
		getViewRay(pos, o, d);
		float nd = n.dot(d);
		if (Math.abs(nd) < 1e-9f)
			return null;
		float t = -(n.dot(o) + w) / nd;
		return t < 0 ? null : o.add(d.mul(t));
	}

	/** The height of the ground where there is no terrain. */
	public float calcDefaultHeight() {
		return 0;
	}

	/** The point straight below (or above) p on the ground. */
	public Vector3Df calcTerrainProjectionFromRendercoords(Vector3Df p) {
		return new Vector3Df(p.x(), 0, p.z());
	}

	public void calculateTerrainIntersection(UIVector pos, boolean flag1, boolean flag2, IntersectionInfo info) {
		info.pos = mapToRenderCoordinatesPlanar(pos, Y_UP, 0);
	}

	public ViewportPos mapToViewport(Vector3Df p) {
		float s = p.y() / viewDir.y();
		return new ViewportPos(new UIVector(p.x() - s * viewDir.x(), p.z() - s * viewDir.z()));
	}

	/** The world length that the given number of pixels covers at p. */
	public float mapViewportToRenderScale(Vector3Df p, float pixels) {
		return pixels;
	}

	public Viewport getViewport() {
		return viewport;
	}

	public IC3DObject getHoverObject() {
		return hoverObject;
	}

	public void setHoverObject(IC3DObject o) {
		hoverObject = o;
	}

	public void addToIsolation(Collection<? extends IC3DObject> objects) {
		isolation.addAll(objects);
	}

	public void enableViewFlagIfNotChecked(String flag) {
		viewFlags.add(flag);
	}

	public IRenderer getRenderer() {
		return new IRenderer() {
			@Override
			public IImmutableState setProgram(IImmutableState state, C3DGLSLProgram program) {
				return state;
			}

			@Override
			public IImmutableState setDepthFunc(IImmutableState state, DepthFunc func) {
				return state;
			}

			@Override
			public IImmutableState setDepthMask(IImmutableState state, boolean write) {
				return state;
			}
		};
	}

	public Quadrics getQuadrics() {
		return new Quadrics();
	}
}

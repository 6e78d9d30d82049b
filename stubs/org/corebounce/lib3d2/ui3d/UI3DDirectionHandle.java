// Stands in for the host application's org.corebounce.lib3d2.ui3d.UI3DDirectionHandle.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * An arrow at a position that shows a direction in a plane. It is picked along its screen image (ARROW_PIXELS
 * long); dragging turns the direction towards the point of the plane under the pointer.
 */
public class UI3DDirectionHandle extends UI3DAbstractHandle {
	private static final float ARROW_PIXELS = 40;

	private final Vector3Df position = new Vector3Df();
	private final Vector3Df planeNormal = new Vector3Df(0, 1, 0);
	private final Vector3Df direction = new Vector3Df(1, 0, 0);
	private final C3DLine arrow = new C3DLine();
	private boolean bidirectional = true;

	public UI3DDirectionHandle() {
		arrow.setDrawStyle(C3DLine.DrawStyle.ARROW);
	}

	public void setBidirectional(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}

	public Vector3Df getPosition() {
		return position.vec();
	}

	public void setPosition(Vector3Df p) {
		position.set(p);
	}

	public Vector3Df getPlaneNormal() {
		return planeNormal.vec();
	}

	public void setPlaneNormal(Vector3Df n) {
		planeNormal.set(n);
	}

	public Vector3Df getDirection() {
		return direction.vec();
	}

	public void setDirection(Vector3Df d) {
		direction.set(d);
	}

	private Vector3Df tip(C3DContext context) {
		return position.add(direction.normalized().mul(context.mapViewportToRenderScale(position, ARROW_PIXELS)));
	}

	/** The pixel distance of the pointer from the arrow (both ways when bidirectional), MAX_VALUE beyond the radius. */
	@Override
	public float intersects(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos, float boundingRadius) {
		UIVector a = context.mapToViewport(position).getScreenPos(), b = context.mapToViewport(tip(context)).getScreenPos();
		float dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
		float t = l2 == 0 ? 0 : ((pos.x - a.x) * dx + (pos.y - a.y) * dy) / l2;
		t = Math.max(bidirectional ? -1 : 0, Math.min(1, t));
		float d = pos.distanceSWT(new UIVector(a.x + t * dx, a.y + t * dy));
		return d <= boundingRadius ? d : Float.MAX_VALUE;
	}

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos) {
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos) {
		Vector3Df p = context.mapToRenderCoordinatesPlanar(pos, planeNormal, -planeNormal.dot(position));
		if (p == null)
			return;
		Vector3Df d = p.sub(position);
		if (d.length() > 1e-6f)
			direction.set(d.normalize());
		arrow.set(position, tip(context));
	}

	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos) {
	}

	@Override
	public C3DNode getRenderNode() {
		return arrow;
	}
}

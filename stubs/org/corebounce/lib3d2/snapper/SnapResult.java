// Stands in for the host application's org.corebounce.lib3d2.snapper.SnapResult.
package org.corebounce.lib3d2.snapper;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;

/**
 * One snap: the object (a mesh vertex, edge or face, or the Line3Df of a feature), the feature it came from (may be
 * null) and whether it is valid, i.e. may place the point. The getValid* getters give null for an invalid snap.
 */
public class SnapResult {
	public enum SnapType {
		Vertex, Edge, Face, Line, Point
	}

	private final IC3DIntersectableObject object;
	private final SnapFeature feature;
	private final SnapType type;
	private final boolean valid;
	private Vector3Df position;

	public SnapResult(IC3DIntersectableObject object, SnapFeature feature, SnapType type, boolean valid) {
		this.object = object;
		this.feature = feature;
		this.type = type;
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	public Vector3Df getSnapPosition() {
		return position;
	}

	/** Keeps a copy. */
	public void setSnapPosition(Vector3Df p) {
		position = p == null ? null : p.vec();
	}

	public SnapFeature getSnapFeature() {
		return feature;
	}

	public IC3DIntersectableObject getValidSnapObject() {
		return valid ? object : null;
	}

	public IC3DIntersectableObject getValidSnapEdge() {
		return getValidSnapEdgeComponent();
	}

	public IC3DIntersectableObject getValidSnapVertex() {
		return getValidSnapVertexComponent();
	}

	public C3DBufferGeometry.Face getValidSnapFaceComponent() {
		return valid && object instanceof C3DBufferGeometry.Face f ? f : null;
	}

	public C3DBufferGeometry.Edge getValidSnapEdgeComponent() {
		return valid && object instanceof C3DBufferGeometry.Edge e ? e : null;
	}

	public C3DBufferGeometry.Vertex getValidSnapVertexComponent() {
		return valid && object instanceof C3DBufferGeometry.Vertex v ? v : null;
	}

	/** The snapped face, valid or not. */
	public C3DBufferGeometry.Face getSnapFace() {
		return object instanceof C3DBufferGeometry.Face f ? f : null;
	}

	/** The container of the snapped mesh component, valid or not; null for a feature line. */
	public IC3DGeometryContainer<?> getSnappedContainer() {
		return object instanceof C3DBufferGeometry.Component c ? c.getContainer() : null;
	}

	@Override
	public String toString() {
		return type + (valid ? "" : "(invalid)") + " " + object + " at " + position;
	}
}

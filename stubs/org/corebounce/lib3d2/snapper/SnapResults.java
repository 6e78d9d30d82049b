// Stands in for the host application's org.corebounce.lib3d2.snapper.SnapResults.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.math.Vector3Df;

/**
 * The snaps at one pointer position. combinedSnapResults are the valid snaps that place the point (the winner and
 * the snaps of the same kind at the same position, e.g. coincident edges of neighbouring faces); the list holds
 * them first, then the faces under the pointer (valid or not). The getValid* getters ask the first combined snap.
 */
public class SnapResults {
	private final List<SnapResult> list = new ArrayList<>();
	public final List<SnapResult> combinedSnapResults = new ArrayList<>();

	public int size() {
		return list.size();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public SnapResult getSnapResult(int i) {
		return list.get(i);
	}

	public List<SnapResult> getList() {
		return list;
	}

	public SnapResult getFirstSnapResult() {
		return list.isEmpty() ? null : list.get(0);
	}

	/** The position of the first combined snap, else of the first valid snap with a position; null = none. */
	public Vector3Df getSnapPosition() {
		if (!combinedSnapResults.isEmpty())
			return combinedSnapResults.get(0).getSnapPosition();
		for (SnapResult r : list)
			if (r.isValid() && r.getSnapPosition() != null)
				return r.getSnapPosition();
		return null;
	}

	/** Appends to the list only. */
	public void add(SnapResult r) {
		list.add(r);
	}

	/** Becomes a copy of other (the same snap objects). */
	public void set(SnapResults other) {
		if (other == this)
			return;
		list.clear();
		list.addAll(other.list);
		combinedSnapResults.clear();
		combinedSnapResults.addAll(other.combinedSnapResults);
	}

	private SnapResult first() {
		return combinedSnapResults.isEmpty() ? null : combinedSnapResults.get(0);
	}

	public IC3DIntersectableObject getValidSnapObject() {
		return first() == null ? null : first().getValidSnapObject();
	}

	public IC3DIntersectableObject getValidSnapEdge() {
		return first() == null ? null : first().getValidSnapEdge();
	}

	public IC3DIntersectableObject getValidSnapVertex() {
		return first() == null ? null : first().getValidSnapVertex();
	}

	public C3DBufferGeometry.Face getValidSnapFace() {
		return first() == null ? null : first().getValidSnapFaceComponent();
	}
}

// Stands in for the host application's org.corebounce.lib3d2.snapper.Snapper.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

/**
 * Snapping of the pointer. Candidates within SNAP_PIXELS of the pointer on screen are, by rank: vertices, feet of
 * projection features on edges, edges and guide lines, other feature lines; then the faces the pick ray hits
 * first. Candidates that the targets' isValidObject rejects or that fail a constraint are dropped; the best valid
 * one (lowest rank, then nearest on screen, then nearest the eye) places the point. With nothing valid the
 * results have no position, and tools place the point on their plane or the ground.
 */
public class Snapper {
	public static final float SNAP_PIXELS = 5;

	private static final int VERTEX = 0, FOOT = 1, EDGE = 2, LINE = 3, FACE = 4;

	protected final List<SnapFeature> features = new ArrayList<>();
	private boolean snappingEnabled = true;
	private SnapResults highlighted;

	private record Cand(IC3DIntersectableObject obj, SnapFeature feature, SnapResult.SnapType type, int rank, Vector3Df pos,
			float screenDist, float depth) {
	}

	/** The global snapping switch; the alternative modifier inverts it. */
	public boolean isEnabled(AbstractToolDispatcher.Options options) {
		return snappingEnabled != (options != null && options.isAlternative());
	}

	public boolean isSnappingEnabled() {
		return snappingEnabled;
	}

	public void setSnappingEnabled(boolean enabled) {
		snappingEnabled = enabled;
	}

	/** Replaces the tool's snap features. */
	public void setSnapFeatures(Collection<SnapFeature> f) {
		features.clear();
		features.addAll(f);
	}

	/** computeSnaps, then shows the result. */
	public SnapResults snap(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos, List<ISnapConstraint> constraints,
			SnapTargets targets) {
		SnapResults r = computeSnaps(context, td, pos, constraints, targets);
		highlightSnaps(r, td);
		return r;
	}

	/** Snaps at the screen position of a world point. */
	public SnapResults computeSnaps(AbstractToolDispatcher<?> td, Vector3Df worldPos, SnapTargets targets,
			List<ISnapConstraint> constraints) {
		C3DContext c = td.getContext();
		return computeSnaps(c, td, c.mapToViewport(worldPos).getScreenPos(), constraints, targets);
	}

	public SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos,
			List<ISnapConstraint> constraints, SnapTargets targets) {
		Vector3Df o = new Vector3Df(), d = new Vector3Df();
		context.getViewRay(pos, o, d);
		boolean on = !targets.isDisableAllowed() || isEnabled(td != null ? td.getOptions() : null);
		boolean shapes = on && targets.isSnappingTo(SnapTargets.SnapTarget.SHAPE)
				&& targets.isSnappingTypeEnabled(SnapTargets.SnappingType.SHAPES);
		List<Cand> cands = new ArrayList<>();
		List<Cand> edges = new ArrayList<>();
		for (C3DBufferGeometry g : getSnapGeometries(td, targets)) {
			IC3DGeometryContainer<?> c = g.getContainer();
			float[] p = c.getVertexAttr()[0];
			int[] ix = c.getIndices()[0], fc = c.getFaces()[0];
			boolean closed = g.getIsClosedPolygon();
			if (shapes) {
				for (int v = 0; v < p.length / 3; v++)
					add(cands, context, pos, o, new Cand(g.getVertex(v), null, SnapResult.SnapType.Vertex, VERTEX, vec(p, ix, -1, v), 0, 0));
				for (int f = 0, first = 0; f < fc.length; first += fc[f++])
					for (int k = 0; k < fc[f] - (closed ? 0 : 1); k++) {
						Vector3Df a = vec(p, ix, first + k, 0), b = vec(p, ix, first + (k + 1) % fc[f], 0);
						Cand e = new Cand(g.getEdge(first + k), null, SnapResult.SnapType.Edge, EDGE, onLine(context, pos, a, b, true), 0, 0);
						if (add(cands, context, pos, o, e))
							edges.add(cands.get(cands.size() - 1));
					}
			}
			if (closed && targets.isSnappingTo(SnapTargets.SnapTarget.FACES))
				addFaces(cands, g, p, ix, fc, o, d);
		}
		if (on && targets.isSnappingTo(SnapTargets.SnapTarget.FEATURES))
			for (SnapFeature f : features) {
				if (f.snappingType != null && !targets.isSnappingTypeEnabled(f.snappingType))
					continue;
				if (f.line != null) {
					Vector3Df q = onLine(context, pos, f.line.getV0(), f.line.getV1(), false);
					int rank = f.snapFeatureType == SnapFeature.SnapFeatureType.GUIDE_LINE_EXTENSION ? EDGE : LINE;
					if (q != null)
						add(cands, context, pos, o, new Cand(f.line, f, SnapResult.SnapType.Line, rank, q, 0, 0));
				} else if (f.data instanceof Vector3Df from)
					for (Cand e : edges) {
						C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge) e.obj;
						Vector3Df a = edge.getVertex(0).getPosition(null), u = edge.getVertex(1).getPosition(null).sub(a);
						float l2 = u.lengthSquared(), t = l2 == 0 ? -1 : from.sub(a).dot(u) / l2;
						if (t >= 0 && t <= 1)
							add(cands, context, pos, o, new Cand(edge, f, SnapResult.SnapType.Point, FOOT, a.add(u.mul(t)), 0, 0));
					}
			}
		return rank(cands, constraints, targets);
	}

	/** Adds the candidate with its screen distance and depth if it lies within the snap distance of the pointer. */
	private static boolean add(List<Cand> cands, C3DContext context, UIVector pos, Vector3Df eye, Cand c) {
		if (c.pos == null)
			return false;
		float sd = context.mapToViewport(c.pos).getScreenPos().distanceSWT(pos);
		if (sd > SNAP_PIXELS)
			return false;
		cands.add(new Cand(c.obj, c.feature, c.type, c.rank, c.pos, sd, c.pos.distance(eye)));
		return true;
	}

	/** The faces the ray hits (not in a hole of theirs), each as a candidate at its hit point. */
	private static void addFaces(List<Cand> cands, C3DBufferGeometry g, float[] p, int[] ix, int[] fc, Vector3Df o, Vector3Df d) {
		IC3DGeometryContainer<?> c = g.getContainer();
		HoleHelper holes = c.hasHoles() ? new HoleHelper(c.getFaces()[2]) : null;
		int[] first = new int[fc.length + 1];
		for (int f = 0; f < fc.length; f++)
			first[f + 1] = first[f] + fc[f];
		for (int f = 0; f < fc.length; f++) {
			if (fc[f] < 3 || holes != null && holes.isUnfilledHole(f))
				continue;
			Vector3Df hit = hit(p, ix, first[f], fc[f], o, d);
			if (hit == null)
				continue;
			if (holes != null && holes.getHoles(f) != null)
				for (int i = 0; i < holes.getHoles(f).size() && hit != null; i++) {
					int h = holes.getHoles(f).get(i);
					if (h < fc.length && hit(p, ix, first[h], fc[h], o, d) != null)
						hit = null;
				}
			if (hit != null)
				cands.add(new Cand(g.getFace(f), null, SnapResult.SnapType.Face, FACE, hit, 0, hit.distance(o)));
		}
	}

	/** Where the ray o + t d (t >= 0) meets the face given by its corners, or null. */
	private static Vector3Df hit(float[] p, int[] ix, int first, int n, Vector3Df o, Vector3Df d) {
		float[] nrm = new float[3];
		for (int i = 0; i < n; i++) {
			int a = ix[first + i] * 3, b = ix[first + (i + 1) % n] * 3;
			nrm[0] += (p[a + 1] - p[b + 1]) * (p[a + 2] + p[b + 2]);
			nrm[1] += (p[a + 2] - p[b + 2]) * (p[a] + p[b]);
			nrm[2] += (p[a] - p[b]) * (p[a + 1] + p[b + 1]);
		}
		Vector3Df nv = new Vector3Df(nrm[0], nrm[1], nrm[2]);
		float nd = nv.dot(d);
		if (Math.abs(nd) < 1e-9f * nv.length())
			return null;
		float t = nv.dot(vec(p, ix, first, 0).sub(o)) / nd;
		if (t < 0)
			return null;
		Vector3Df q = o.add(d.mul(t));
		// Even-odd test in the coordinate plane that the normal is most aligned with; the border counts as inside.
		int ax = Math.abs(nrm[0]) >= Math.abs(nrm[1]) && Math.abs(nrm[0]) >= Math.abs(nrm[2]) ? 0 : Math.abs(nrm[1]) >= Math.abs(nrm[2]) ? 1 : 2;
		int u = (ax + 1) % 3, v = (ax + 2) % 3;
		float eps = 1e-4f * (1 + Math.abs(q.c[u]) + Math.abs(q.c[v]));
		boolean in = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			int a = ix[first + j] * 3, b = ix[first + i] * 3;
			float au = p[a + u], av = p[a + v], bu = p[b + u], bv = p[b + v];
			float du = bu - au, dv = bv - av, l2 = du * du + dv * dv;
			float s = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((q.c[u] - au) * du + (q.c[v] - av) * dv) / l2));
			if (Math.hypot(au + s * du - q.c[u], av + s * dv - q.c[v]) <= eps)
				return q;
			if ((av > q.c[v]) != (bv > q.c[v]) && q.c[u] < du * (q.c[v] - av) / dv + au)
				in = !in;
		}
		return in ? q : null;
	}

	/**
	 * The point of the line a-b (the segment when clamped) whose screen image is nearest to the pointer; null when the
	 * line is seen end-on.
	 */
	private static Vector3Df onLine(C3DContext context, UIVector pos, Vector3Df a, Vector3Df b, boolean clamp) {
		UIVector sa = context.mapToViewport(a).getScreenPos(), sb = context.mapToViewport(b).getScreenPos();
		float du = sb.x - sa.x, dv = sb.y - sa.y, l2 = du * du + dv * dv;
		if (l2 < 1e-12f)
			return clamp ? a.vec() : null;
		float t = ((pos.x - sa.x) * du + (pos.y - sa.y) * dv) / l2;
		if (clamp)
			t = Math.max(0, Math.min(1, t));
		return a.add(b.sub(a).mul(t));
	}

	private static Vector3Df vec(float[] p, int[] ix, int corner, int vertex) {
		int v = corner >= 0 ? ix[corner] : vertex;
		return new Vector3Df(p[v * 3], p[v * 3 + 1], p[v * 3 + 2]);
	}

	private static SnapResults rank(List<Cand> cands, List<ISnapConstraint> constraints, SnapTargets targets) {
		List<Cand> kept = new ArrayList<>();
		List<Boolean> valid = new ArrayList<>();
		cands.sort(Comparator.comparingInt(Cand::rank).thenComparingDouble(Cand::screenDist).thenComparingDouble(Cand::depth));
		for (Cand c : cands) {
			if (!targets.isValidObject(c.obj, null))
				continue;
			boolean ok = true;
			if (constraints != null)
				for (ISnapConstraint k : constraints)
					ok &= !k.filterPoint(c.pos);
			if (!ok)
				continue;
			kept.add(c);
			valid.add(targets.isValidSnap(c.obj, c.pos));
		}
		SnapResults r = new SnapResults();
		Cand best = null;
		for (int i = 0; i < kept.size(); i++) {
			Cand c = kept.get(i);
			if (!valid.get(i) || best != null && (c.rank != best.rank || c.pos.distance(best.pos) > 1e-5f * (1 + best.pos.length())))
				continue;
			best = best == null ? c : best;
			SnapResult s = result(c, true);
			r.add(s);
			r.combinedSnapResults.add(s);
		}
		float nearest = Float.MAX_VALUE;
		for (Cand c : kept)
			if (c.rank == FACE)
				nearest = Math.min(nearest, c.depth);
		for (int i = 0; i < kept.size(); i++) {
			Cand c = kept.get(i);
			if (c.rank == FACE && c.depth <= nearest + 1e-5f * (1 + nearest) && !(best != null && best.rank == FACE && valid.get(i)))
				r.add(result(c, valid.get(i)));
		}
		return r;
	}

	private static SnapResult result(Cand c, boolean valid) {
		SnapResult s = new SnapResult(c.obj, c.feature, c.type, valid);
		s.setSnapPosition(c.pos);
		return s;
	}

	/** The meshes the pointer may snap to; none here, the scene's snapper gives its visible shapes. */
	protected List<C3DBufferGeometry> getSnapGeometries(AbstractToolDispatcher<?> td, SnapTargets targets) {
		return new ArrayList<>();
	}

	/** Shows the snaps; nothing is drawn, the last shown results are kept. */
	public void highlightSnaps(SnapResults r, AbstractToolDispatcher<?> td) {
		highlighted = r;
	}

	/** Removes the shown snaps. */
	public void unsnap(AbstractToolDispatcher<?> td) {
		highlighted = null;
	}
}

// Stands in for the host application's org.corebounce.lib3d2.buffers.C3DBufferGeometry.
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.BooleanList;
import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.tesselator.C3DGLUTessellator;
import org.corebounce.math.Vector3Df;

/**
 * The topological view (faces, edges, vertices) of a container's current arrays. Edge k of a face runs from its
 * corner k to corner k+1; the absolute index of an edge is the position of its first corner in indices[0]. There is
 * one Face and Vertex object for each index (so they can be compared with ==) and one Edge for each index and state of
 * the arrays; components are equal when they have the same container, kind and index. They read the arrays whenever
 * asked, but an edge takes its face and vertex indices from the arrays of its state, also after they were replaced.
 */
public class C3DBufferGeometry {
	private static final float PLANAR_TOL = 1e-3f;

	private final IC3DGeometryContainer<?> container;
	private boolean closedPolygon = true;
	private float[] cPos;
	private int[] cIdx;
	private int[] cFc;
	private int[] first;
	private int[] edgeFace;
	private Face[] facePool = new Face[0];
	private Vertex[] vertexPool = new Vertex[0];
	private Components components;

	public C3DBufferGeometry(IC3DGeometryContainer<?> container) {
		this.container = container;
	}

	public IC3DGeometryContainer<?> getContainer() {
		return container;
	}

	/** Brings the index tables up to date with the container's current arrays. */
	private void validate() {
		float[] p = container.getVertexAttr()[0];
		int[] ix = container.getIndices()[0];
		int[] fc = container.getFaces()[0];
		if (components != null && p == cPos && ix == cIdx && fc == cFc && first.length == fc.length + 1
				&& first[fc.length] == ix.length)
			return;
		cPos = p;
		cIdx = ix;
		cFc = fc;
		first = IC3DGeometryContainerUtils.firstEdges(fc);
		edgeFace = new int[ix.length];
		for (int f = 0; f < fc.length; f++)
			for (int k = first[f]; k < first[f + 1] && k < ix.length; k++)
				edgeFace[k] = f;
		int nf = fc.length, ne = ix.length, nv = p.length / 3;
		if (facePool.length < nf) {
			int o = facePool.length;
			facePool = Arrays.copyOf(facePool, nf);
			for (int i = o; i < nf; i++)
				facePool[i] = new Face(this, i);
		}
		Edge[] edges = new Edge[ne];
		for (int i = 0; i < ne; i++)
			edges[i] = new Edge(this, i);
		if (vertexPool.length < nv) {
			int o = vertexPool.length;
			vertexPool = Arrays.copyOf(vertexPool, nv);
			for (int i = o; i < nv; i++)
				vertexPool[i] = new Vertex(this, i);
		}
		components = new Components(this, Arrays.copyOf(facePool, nf), edges,
				Arrays.copyOf(vertexPool, nv));
	}

	/** Drops what was derived from the arrays (call after editing them in place). */
	public void update() {
		components = null;
	}

	private int[] first() {
		validate();
		return first;
	}

	public Components getComponents() {
		validate();
		return components;
	}

	/** The same components (nothing is rendered, so there are no buffer indices to leave out). */
	public Components getComponentsWithoutBufferindices() {
		return getComponents();
	}

	public int getFaceCount() {
		return container.getFaces()[0].length;
	}

	public int getEdgeCount() {
		return container.getIndices()[0].length;
	}

	public int getVertexCount() {
		return container.getVertexAttr()[0].length / 3;
	}

	public Face getFace(int face) {
		return getComponents().faces[face];
	}

	/** The edge with the absolute index. */
	public Edge getEdge(int abs) {
		return getComponents().edges[abs];
	}

	public Edge getEdge(int face, int rel) {
		return getEdge(first()[face] + rel);
	}

	public Vertex getVertex(int vertex) {
		return getComponents().vertices[vertex];
	}

	/** The vertex at corner position corner of the face. */
	public Vertex getVertex(int face, int corner) {
		return getVertex(container.getIndices()[0][first()[face] + corner]);
	}

	/** A new helper read from the current hole array (empty when there is none); editing it changes nothing here. */
	public IC3DGeometryContainerUtils.HoleHelper getHoleHelper() {
		int[][] f = container.getFaces();
		return new IC3DGeometryContainerUtils.HoleHelper(f.length > 2 ? f[2] : null);
	}

	public void setIsClosedPolygon(boolean closed) {
		closedPolygon = closed;
	}

	public boolean getIsClosedPolygon() {
		return closedPolygon;
	}

	/**
	 * A point on the face (not in one of its unfilled holes): the centroid of the largest triangle of its
	 * triangulation that lies outside the holes.
	 */
	public Vector3Df getSamplingPosOnFace(int face, Object convexifier) {
		Face f = getFace(face);
		List<Vector3Df> vs = f.getVerticesList();
		float[] ring = new float[vs.size() * 3];
		for (int i = 0; i < vs.size(); i++)
			System.arraycopy(vs.get(i).c, 0, ring, i * 3, 3);
		Vector3Df n = f.getNormal();
		int[] t = n.length() > 0 ? C3DGLUTessellator.tessellate(ring, n.c).indices : new int[0];
		List<Face> holes = f.getHoles();
		Vector3Df best = null;
		float bestArea = -1;
		for (int i = 0; i + 2 < t.length; i += 3) {
			Vector3Df a = vs.get(t[i]), b = vs.get(t[i + 1]), c = vs.get(t[i + 2]);
			float area = b.sub(a).cross(c.sub(a)).length();
			Vector3Df m = a.add(b).addEq(c).mulEq(1 / 3f);
			if (area <= bestArea || inAny(m, holes))
				continue;
			best = m;
			bestArea = area;
		}
		if (best == null) {
			best = new Vector3Df();
			for (Vector3Df v : vs)
				best.addEq(v);
			best.mulEq(vs.isEmpty() ? 0 : 1f / vs.size());
		}
		return best;
	}

	private boolean inAny(Vector3Df p, List<Face> holes) {
		IC3DGeometryContainerUtils.HoleHelper hh = getHoleHelper();
		for (Face h : holes)
			if (!hh.isFilledHole(h.getIndex()) && IC3DGeometryContainerUtils
					.isPolylineInsideFace(List.of(p), h.getVerticesList(), h.getNormal(), false))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- searches

	/** The edges (of all faces) that start or end at the vertex; widen adds those at vertices at the same spot. */
	public Set<Edge> findEdgesFromVertex(Vertex v, boolean widen) {
		return findEdgesFromVertex(getComponents(), v, widen);
	}

	public static Set<Edge> findEdgesFromVertex(Components c, Vertex v, boolean widen) {
		C3DBufferGeometry g = c.geom;
		float[] p = g.container.getVertexAttr()[0];
		Set<Edge> r = new LinkedHashSet<>();
		int vi = v.getIndex();
		for (Edge e : c.edges) {
			int a = e.getVertexIndex(0), b = e.getVertexIndex(1);
			if (a == vi || b == vi || widen && (samePos(p, a, vi) || samePos(p, b, vi)))
				r.add(e);
		}
		return r;
	}

	private static boolean samePos(float[] p, int a, int b) {
		return p[a * 3] == p[b * 3] && p[a * 3 + 1] == p[b * 3 + 1] && p[a * 3 + 2] == p[b * 3 + 2];
	}

	/** The edges joining the two vertices, either way. */
	public static Set<Edge> findEdgesFromVertices(C3DBufferGeometry g, Vertex a, Vertex b) {
		Set<Edge> r = new LinkedHashSet<>();
		for (Edge e : g.getComponents().edges)
			if (e.joins(a.getIndex(), b.getIndex()))
				r.add(e);
		return r;
	}

	/** The faces (each once, ascending) that have an edge between the edge's two vertices, its own face included. */
	public static List<Face> findFacesFromEdge(C3DBufferGeometry g, Edge edge) {
		List<Face> r = new ArrayList<>();
		IntList l = findFacesFromEdge(g, edge.getVertexIndex(0), edge.getVertexIndex(1));
		for (int i = 0; i < l.size(); i++)
			r.add(g.getFace(l.get(i)));
		return r;
	}

	/**
	 * One entry for each edge between the edge's two vertices (its own included), in edge order; flippedOut gets
	 * for each whether it runs the other way.
	 */
	public static List<Face> findFacesFromEdge(Components c, Edge edge, BooleanList flippedOut) {
		List<Face> r = new ArrayList<>();
		int a = edge.getVertexIndex(0), b = edge.getVertexIndex(1);
		for (Edge e : c.edges)
			if (e.joins(a, b)) {
				r.add(e.getFace());
				if (flippedOut != null)
					flippedOut.add(e.getVertexIndex(0) != a);
			}
		return r;
	}

	/** The indices (each once, ascending) of the faces with an edge between v0 and v1, either way. */
	public static IntList findFacesFromEdge(C3DBufferGeometry g, int v0, int v1) {
		IntList r = new IntList();
		for (Edge e : g.getComponents().edges)
			if (e.joins(v0, v1) && !r.contains(e.getFaceIndex()))
				r.add(e.getFaceIndex());
		return r;
	}

	/** The indices (ascending) of the faces that use the vertex. */
	public static IntList findFaceIdxFromVertex(C3DBufferGeometry g, Vertex v) {
		IntList r = new IntList();
		int[] ix = g.container.getIndices()[0];
		int[] first = g.first();
		for (int f = 0; f + 1 < first.length; f++)
			for (int k = first[f]; k < first[f + 1]; k++)
				if (ix[k] == v.getIndex()) {
					r.add(f);
					break;
				}
		return r;
	}

	public static List<Face> findFacesFromVertex(C3DBufferGeometry g, Vertex v) {
		List<Face> r = new ArrayList<>();
		IntList l = findFaceIdxFromVertex(g, v);
		for (int i = 0; i < l.size(); i++)
			r.add(g.getFace(l.get(i)));
		return r;
	}

	// ---------------------------------------------------------------- components

	/** The faces, edges (by absolute index) and vertices of one state of the arrays. */
	public static class Components {
		private final C3DBufferGeometry geom;
		private final Face[] faces;
		private final Edge[] edges;
		private final Vertex[] vertices;

		Components(C3DBufferGeometry geom, Face[] faces, Edge[] edges, Vertex[] vertices) {
			this.geom = geom;
			this.faces = faces;
			this.edges = edges;
			this.vertices = vertices;
		}

		public Face[] getFaces() {
			return faces;
		}

		public Edge[] getEdges() {
			return edges;
		}

		public Vertex[] getVertices() {
			return vertices;
		}
	}

	public abstract static class Component implements IC3DIntersectableObject, IC3DComponentObject {
		final C3DBufferGeometry geom;
		final int index;

		Component(C3DBufferGeometry geom, int index) {
			this.geom = geom;
			this.index = index;
		}

		public IC3DGeometryContainer<?> getContainer() {
			return geom.container;
		}

		public C3DBufferGeometry getGeometry() {
			return geom;
		}

		/** Face index, absolute edge index or vertex index. */
		public int getIndex() {
			return index;
		}

		@Override
		public IC3DMutableObject getSuperObject() {
			return geom.container instanceof IC3DMutableObject ? (IC3DMutableObject) geom.container : null;
		}

		float[] pos() {
			return geom.container.getVertexAttr()[0];
		}

		int[] ix() {
			return geom.container.getIndices()[0];
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == getClass() && ((Component) o).geom.container == geom.container
					&& ((Component) o).index == index;
		}

		@Override
		public int hashCode() {
			return (System.identityHashCode(geom.container) * 31 + index) * 3 + getClass().getSimpleName().length();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + index;
		}
	}

	public static class Face extends Component {
		Face(C3DBufferGeometry geom, int index) {
			super(geom, index);
		}

		public int getFirstEdgeIndex() {
			return geom.first()[index];
		}

		public int getEdgeCount() {
			return geom.container.getFaces()[0][index];
		}

		public int getVertexCount() {
			return getEdgeCount();
		}

		public Edge getEdge(int rel) {
			return geom.getEdge(getFirstEdgeIndex() + rel);
		}

		public Vertex getVertex(int corner) {
			return geom.getVertex(index, corner);
		}

		/** The unit normal (Newell), a new vector; zero for a degenerate face. */
		public Vector3Df getNormal() {
			float[] n = IC3DGeometryContainerUtils.newell(pos(), ix(), getFirstEdgeIndex(), getEdgeCount());
			IC3DGeometryContainerUtils.unit(n);
			return new Vector3Df(n[0], n[1], n[2]);
		}

		/** New vectors with the corner positions. */
		public ArrayList<Vector3Df> getVerticesList() {
			ArrayList<Vector3Df> r = new ArrayList<>();
			int s = getFirstEdgeIndex(), n = getEdgeCount();
			for (int i = 0; i < n; i++)
				r.add(IC3DGeometryContainerUtils.getVertexPosition(ix()[s + i], pos()));
			return r;
		}

		public boolean isPlanar() {
			return isPlanar(PLANAR_TOL);
		}

		/** No corner farther than tol from the face's plane. */
		public boolean isPlanar(float tol) {
			int s = getFirstEdgeIndex(), n = getEdgeCount();
			float[] nrm = IC3DGeometryContainerUtils.newell(pos(), ix(), s, n);
			return !IC3DGeometryContainerUtils.unit(nrm)
					|| IC3DGeometryContainerUtils.planeDeviation(pos(), ix(), s, n, nrm) <= tol;
		}

		/** This face lies in the plane through pt with normal n, facing either way (tol on angle cosine and distance). */
		public boolean isCoplanarBiDir(Vector3Df n, Vector3Df pt, float tol) {
			float[] u = n.c.clone();
			if (!IC3DGeometryContainerUtils.unit(u) || Math.abs(getNormal().dot(new Vector3Df(u[0], u[1], u[2]))) < 1 - tol)
				return false;
			for (Vector3Df p : getVerticesList())
				if (Math.abs((p.c[0] - pt.c[0]) * u[0] + (p.c[1] - pt.c[1]) * u[1] + (p.c[2] - pt.c[2]) * u[2]) > tol)
					return false;
			return true;
		}

		public boolean isCoplanarBiDir(Face other, float tol) {
			return other.getEdgeCount() > 0 && isCoplanarBiDir(other.getNormal(), other.getVertex(0).getPosition(null), tol)
					&& other.isCoplanarBiDir(getNormal(), getVertex(0).getPosition(null), tol);
		}

		public boolean hasEdgeIdx(int abs) {
			int s = getFirstEdgeIndex();
			return abs >= s && abs < s + getEdgeCount();
		}

		public boolean hasVertexIdx(int vertex) {
			return findVertexIdxPosition(vertex) >= 0;
		}

		/** The corner position of the vertex, -1 if the face does not use it. */
		public int findVertexIdxPosition(int vertex) {
			int s = getFirstEdgeIndex();
			return IC3DGeometryContainerUtils.findVertexIndex(ix(), vertex, s, s + getEdgeCount());
		}

		/** The hole faces of this face. */
		public List<Face> getHoles() {
			List<Face> r = new ArrayList<>();
			IntList h = geom.getHoleHelper().getHoles(index);
			if (h != null)
				for (int i = 0; i < h.size(); i++)
					r.add(geom.getFace(h.get(i)));
			return r;
		}

		public void copyVertices(float[] dst, int offset) {
			int s = getFirstEdgeIndex(), n = getEdgeCount();
			for (int i = 0; i < n; i++)
				System.arraycopy(pos(), ix()[s + i] * 3, dst, offset + i * 3, 3);
		}

		/** The uv of the corners, 2 floats each; nothing when dst is null or there are no uvs. */
		public void copyTexcoords(float[] dst, int offset) {
			if (dst == null || !geom.container.hasTextures())
				return;
			int s = getFirstEdgeIndex(), n = getEdgeCount();
			for (int i = 0; i < n; i++)
				System.arraycopy(geom.container.getVertexAttr()[1], geom.container.getIndices()[1][s + i] * 2, dst,
						offset + i * 2, 2);
		}

		/** The uv of the corner in c[0..1] (zero without uvs). */
		public Vector3Df getTexcoord(int corner, Vector3Df out) {
			out = out == null ? new Vector3Df() : out;
			if (!geom.container.hasTextures())
				return out.set(0, 0, 0);
			int t = geom.container.getIndices()[1][getFirstEdgeIndex() + corner] * 2;
			float[] uv = geom.container.getVertexAttr()[1];
			return out.set(uv[t], uv[t + 1], 0);
		}

		/** The uv at a point of the face, from the face's (affine) texture mapping, in c[0..1]. */
		public Vector3Df interpolateTexcoord(Vector3Df p) {
			Vector3Df r = map(p);
			return r != null ? r : getTexcoord(0, null);
		}

		/**
		 * The uv for a point that was moved from oldPos (or is new, oldPos null or corner -1), continuing the face's
		 * texture mapping; NaN when the face has no usable mapping.
		 */
		public Vector3Df extrapolateTexcoord(Vector3Df newPos, Vector3Df oldPos, int corner) {
			Vector3Df m = map(newPos);
			if (m == null)
				return new Vector3Df(Float.NaN, Float.NaN, 0);
			if (corner >= 0 && corner < getEdgeCount()) {
				Vector3Df o = map(oldPos != null ? oldPos : getVertex(corner).getPosition(null));
				Vector3Df t = getTexcoord(corner, null);
				m.set(t.c[0] + m.c[0] - o.c[0], t.c[1] + m.c[1] - o.c[1], 0);
			}
			return m;
		}

		/**
		 * The largest uv change per unit of length along the face's edges (c[0] for u, c[1] for v); origin gets the uv
		 * of corner 0.
		 */
		public Vector3Df calcMaxTexcoordDerivatives(Vector3Df origin) {
			Vector3Df r = new Vector3Df();
			if (!geom.container.hasTextures())
				return r;
			int n = getEdgeCount();
			for (int i = 0; i < n; i++) {
				float l = getVertex(i).getPosition(null).distance(getVertex((i + 1) % n).getPosition(null));
				if (l <= 0)
					continue;
				Vector3Df a = getTexcoord(i, null), b = getTexcoord((i + 1) % n, null);
				r.c[0] = Math.max(r.c[0], Math.abs(b.c[0] - a.c[0]) / l);
				r.c[1] = Math.max(r.c[1], Math.abs(b.c[1] - a.c[1]) / l);
			}
			if (origin != null && n > 0)
				getTexcoord(0, origin);
			return r;
		}

		/** The affine texture mapping through corner 0 and the two corners spanning the largest triangle. */
		private Vector3Df map(Vector3Df p) {
			int n = getEdgeCount();
			if (!geom.container.hasTextures() || n < 3)
				return null;
			List<Vector3Df> v = getVerticesList();
			int i1 = 1;
			for (int i = 2; i < n; i++)
				if (v.get(i).distance(v.get(0)) > v.get(i1).distance(v.get(0)))
					i1 = i;
			Vector3Df e1 = v.get(i1).sub(v.get(0));
			int i2 = -1;
			float best = 0;
			for (int i = 1; i < n; i++) {
				float a = e1.cross(v.get(i).sub(v.get(0))).length();
				if (a > best) {
					best = a;
					i2 = i;
				}
			}
			if (i2 < 0 || best < 1e-12f)
				return null;
			Vector3Df e2 = v.get(i2).sub(v.get(0)), d = p.sub(v.get(0));
			float a11 = e1.dot(e1), a12 = e1.dot(e2), a22 = e2.dot(e2), b1 = d.dot(e1), b2 = d.dot(e2);
			float det = a11 * a22 - a12 * a12;
			if (det == 0)
				return null;
			float s = (b1 * a22 - b2 * a12) / det, t = (a11 * b2 - a12 * b1) / det;
			Vector3Df u0 = getTexcoord(0, null), u1 = getTexcoord(i1, null), u2 = getTexcoord(i2, null);
			return new Vector3Df(u0.c[0] + s * (u1.c[0] - u0.c[0]) + t * (u2.c[0] - u0.c[0]),
					u0.c[1] + s * (u1.c[1] - u0.c[1]) + t * (u2.c[1] - u0.c[1]), 0);
		}
	}

	public static class Edge extends Component {
		/** The corner array and face tables of the state the edge was made for, kept after they are replaced. */
		private final int[] indices = geom.cIdx, first = geom.first, edgeFace = geom.edgeFace;

		Edge(C3DBufferGeometry geom, int index) {
			super(geom, index);
		}

		public int getAbsoluteIndex() {
			return index;
		}

		public int getFaceIndex() {
			return edgeFace[index];
		}

		public Face getFace() {
			return geom.getFace(getFaceIndex());
		}

		public int getRelativePositionInFace() {
			return index - first[getFaceIndex()];
		}

		/** Absolute index of the corner at end 0 (this edge's) or end 1 (the next corner of the face). */
		private int corner(int end) {
			if (end == 0)
				return index;
			int f = getFaceIndex(), s = first[f], n = first[f + 1] - s;
			return s + (index - s + 1) % n;
		}

		public int getVertexIndex(int end) {
			return indices[corner(end)];
		}

		public Vertex getVertex(int end) {
			return geom.getVertex(getVertexIndex(end));
		}

		/** The uv index at the end, -1 without uvs. */
		public int getTexcoordIndex(int end) {
			return geom.container.hasTextures() ? geom.container.getIndices()[1][corner(end)] : -1;
		}

		boolean joins(int a, int b) {
			int v0 = getVertexIndex(0), v1 = getVertexIndex(1);
			return v0 == a && v1 == b || v0 == b && v1 == a;
		}

		/** Both edges join the same two vertices, either way. */
		public boolean compareIndices(Edge other) {
			return other.joins(getVertexIndex(0), getVertexIndex(1));
		}

		public boolean hasVertexIdx(int vertex) {
			return getVertexIndex(0) == vertex || getVertexIndex(1) == vertex;
		}

		/** The vertex at the other end from the given vertex index. */
		public Vertex getOtherVertex(int vertex) {
			return getVertex(getVertexIndex(0) == vertex ? 1 : 0);
		}

		public Vector3Df getOtherVertexPosition(int vertex) {
			return getOtherVertex(vertex).getPosition(null);
		}

		/** The unit direction from end 0 to end 1 (zero for a zero-length edge). */
		public Vector3Df getDirection(Vector3Df out) {
			out = getVertex(1).getPosition(out).subEq(getVertex(0).getPosition(null));
			float l = out.length();
			return l > 0 ? out.mulEq(1 / l) : out;
		}

		/** The uv of the point projected on the edge's line, linear between the ends' uvs, in c[0..1]. */
		public Vector3Df interpolateTexcoords(Vector3Df p, Vector3Df out) {
			out = out == null ? new Vector3Df() : out;
			if (!geom.container.hasTextures())
				return out.set(0, 0, 0);
			float t = IC3DGeometryContainerUtils.segmentParam(pos(), getVertexIndex(0), getVertexIndex(1), p.c);
			float[] uv = geom.container.getVertexAttr()[1];
			int a = getTexcoordIndex(0) * 2, b = getTexcoordIndex(1) * 2;
			return out.set(uv[a] + t * (uv[b] - uv[a]), uv[a + 1] + t * (uv[b + 1] - uv[a + 1]), 0);
		}
	}

	public static class Vertex extends Component {
		Vertex(C3DBufferGeometry geom, int index) {
			super(geom, index);
		}

		public Vector3Df getPosition(Vector3Df out) {
			return IC3DGeometryContainerUtils.getVertexPosition(index, pos(), out == null ? new Vector3Df() : out);
		}
	}
}

// Stands in for the host application's org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntPredicate;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;

/**
 * Edits and queries on the raw arrays of an {@link IC3DGeometryContainer}. Edits write the new arrays into the
 * container's live outer arrays; corner-count changes of a face that stays are written into the existing faces[0].
 */
public class IC3DGeometryContainerUtils {
	private static final float INSIDE_TOL = 1e-4f;

	/**
	 * The hole relations of a geometry (outer face, its holes, filled or not), read from and written to faces[2]. The
	 * array is a run of records "outer, unfilled holes..., -1, filled holes..., -1": only face indices and -1, so
	 * adding an offset to every entry but -1 renumbers it and two arrays can be concatenated. Null or empty = no holes.
	 */
	public static class HoleHelper {
		private final TreeMap<Integer, IntList> holes = new TreeMap<>();
		private final Set<Integer> filled = new HashSet<>();

		/** The relations of one outer face. */
		public static class HoleRelation {
			private final int outer;
			private final IntList inner;

			HoleRelation(int outer, IntList inner) {
				this.outer = outer;
				this.inner = inner;
			}

			public int getOuterId() {
				return outer;
			}

			public IntList getInner() {
				return inner;
			}
		}

		public HoleHelper() {
		}

		public HoleHelper(int[] holeArray) {
			if (holeArray == null)
				return;
			int i = 0;
			while (i < holeArray.length) {
				int outer = holeArray[i++];
				if (outer == -1)
					continue;
				for (int pass = 0; pass < 2; pass++)
					for (; i < holeArray.length; i++) {
						if (holeArray[i] == -1) {
							i++;
							break;
						}
						setHoleRelation(outer, holeArray[i], pass == 1);
					}
			}
		}

		public int[] createArray() {
			IntList r = new IntList();
			for (Map.Entry<Integer, IntList> e : holes.entrySet()) {
				IntList l = e.getValue();
				if (l.isEmpty())
					continue;
				r.add(e.getKey());
				for (int pass = 0; pass < 2; pass++) {
					for (int i = 0; i < l.size(); i++)
						if (filled.contains(l.get(i)) == (pass == 1))
							r.add(l.get(i));
					r.add(-1);
				}
			}
			return r.toSimpleArray();
		}

		/** Makes hole a hole of outer (leaving any former outer). */
		public void setHoleRelation(int outer, int hole, boolean isFilled) {
			int old = getParentOuter(hole);
			if (old != outer) {
				if (old != -1)
					removeHole(hole);
				holes.computeIfAbsent(outer, k -> new IntList()).add(hole);
			}
			if (isFilled)
				filled.add(hole);
			else
				filled.remove(hole);
		}

		public boolean hasHoles() {
			for (IntList l : holes.values())
				if (!l.isEmpty())
					return true;
			return false;
		}

		/** The face is an outer face with at least one hole. */
		public boolean hasHoles(int face) {
			IntList l = holes.get(face);
			return l != null && !l.isEmpty();
		}

		public boolean isOuter(int face) {
			return hasHoles(face);
		}

		public boolean isInner(int face) {
			return getParentOuter(face) != -1;
		}

		public boolean isFilledHole(int face) {
			return isInner(face) && filled.contains(face);
		}

		public boolean isUnfilledHole(int face) {
			return isInner(face) && !filled.contains(face);
		}

		/** The outer face of a hole, -1 if the face is no hole. */
		public int getParentOuter(int hole) {
			for (Map.Entry<Integer, IntList> e : holes.entrySet())
				if (e.getValue().contains(hole))
					return e.getKey();
			return -1;
		}

		/** The live list of the holes of outer (edits change this helper), null when it has none. */
		public IntList getHoles(int outer) {
			IntList l = holes.get(outer);
			return l == null || l.isEmpty() ? null : l;
		}

		public List<HoleRelation> getHoleRelations() {
			List<HoleRelation> r = new ArrayList<>();
			for (Map.Entry<Integer, IntList> e : holes.entrySet())
				if (!e.getValue().isEmpty())
					r.add(new HoleRelation(e.getKey(), e.getValue()));
			return r;
		}

		public void removeHole(int hole) {
			for (IntList l : holes.values()) {
				int i = l.indexOf(hole);
				if (i >= 0)
					l.remove(i);
			}
			filled.remove(hole);
		}

		/** Drops the outer face with all its relations. */
		public void removeOuter(int outer) {
			IntList l = holes.remove(outer);
			if (l != null)
				for (int i = 0; i < l.size(); i++)
					filled.remove(l.get(i));
		}

		/** Moves the given holes of from to to. */
		public void reassignHoles(int from, int to, IntList moved) {
			for (int i = 0; i < moved.size(); i++) {
				int h = moved.get(i);
				if (getParentOuter(h) == from)
					setHoleRelation(to, h, filled.contains(h));
			}
		}

		/** A face was inserted at face + 1: every index above face goes up by one. */
		public void splitFace(int face) {
			int[] map = new int[maxIndex() + 1];
			for (int i = 0; i < map.length; i++)
				map[i] = i > face ? i + 1 : i;
			remap(map);
		}

		/**
		 * Faces were replaced by new faces: after splitFaceIds[k] (ascending, in the old numbering) the face count
		 * has changed by cumulativeOffsets[k] in total. A split face becomes the first face that replaced it; one that
		 * was replaced by no face is dropped.
		 */
		public void addedFaces(int[] splitFaceIds, int[] cumulativeOffsets) {
			int[] map = new int[maxIndex() + 1];
			for (int f = 0; f < map.length; f++) {
				int before = 0, k = 0;
				while (k < splitFaceIds.length && splitFaceIds[k] < f)
					before = cumulativeOffsets[k++];
				if (k < splitFaceIds.length && splitFaceIds[k] == f && k < cumulativeOffsets.length)
					map[f] = cumulativeOffsets[k] - before < 0 ? -1 : f + before;
				else
					map[f] = f + before;
			}
			remap(map);
		}

		/**
		 * Renumbers through oldToNew (-1 = face gone). originalToDuplicate maps a face to the copy that was made of
		 * it (both in the old numbering): a relation whose two faces both have copies is repeated between the copies,
		 * and a hole that does not move (is not in movedFaces) while its outer face does follows the outer's copy.
		 */
		public void remapFaces(int[] oldToNew, SortedIntMap<Integer> originalToDuplicate, IntList movedFaces) {
			TreeMap<Integer, IntList> old = new TreeMap<>(holes);
			Set<Integer> oldFilled = new HashSet<>(filled);
			holes.clear();
			filled.clear();
			for (Map.Entry<Integer, IntList> e : old.entrySet()) {
				int o = e.getKey();
				Integer od = dup(originalToDuplicate, o);
				for (int i = 0; i < e.getValue().size(); i++) {
					int h = e.getValue().get(i);
					boolean f = oldFilled.contains(h);
					Integer hd = dup(originalToDuplicate, h);
					int outer = o;
					if (od != null && hd == null && movedFaces != null && movedFaces.contains(o) && !movedFaces.contains(h))
						outer = od;
					relate(oldToNew, outer, h, f);
					if (od != null && hd != null)
						relate(oldToNew, od, hd, f);
				}
			}
		}

		private static Integer dup(SortedIntMap<Integer> m, int f) {
			return m == null ? null : m.get(f);
		}

		private void relate(int[] map, int outer, int hole, boolean isFilled) {
			int o = outer >= 0 && outer < map.length ? map[outer] : -1;
			int h = hole >= 0 && hole < map.length ? map[hole] : -1;
			if (o >= 0 && h >= 0 && o != h)
				setHoleRelation(o, h, isFilled);
		}

		/** Drops the relations of the removed faces and renumbers the others to close the gaps. */
		public void removeFaces(BitSet removed) {
			int[] map = new int[maxIndex() + 1];
			for (int i = 0, n = 0; i < map.length; i++)
				map[i] = removed.get(i) ? -1 : n++;
			remap(map);
		}

		private int maxIndex() {
			int m = -1;
			for (Map.Entry<Integer, IntList> e : holes.entrySet()) {
				m = Math.max(m, e.getKey());
				for (int i = 0; i < e.getValue().size(); i++)
					m = Math.max(m, e.getValue().get(i));
			}
			return m;
		}

		/** Renumbers every face through map; relations with a face mapped to -1 are dropped. */
		void remap(int[] map) {
			TreeMap<Integer, IntList> old = new TreeMap<>(holes);
			Set<Integer> oldFilled = new HashSet<>(filled);
			holes.clear();
			filled.clear();
			for (Map.Entry<Integer, IntList> e : old.entrySet())
				for (int i = 0; i < e.getValue().size(); i++)
					relate(map, e.getKey(), e.getValue().get(i), oldFilled.contains(e.getValue().get(i)));
		}
	}

	/** Accepts the vertex indices from startInclusive to endExclusive; (-1, -1) accepts none. */
	public static class IntFilterRange implements IntPredicate {
		private final int start, end;

		public IntFilterRange(int startInclusive, int endExclusive) {
			start = startInclusive;
			end = endExclusive;
		}

		@Override
		public boolean test(int i) {
			return i >= start && i < end;
		}
	}

	/** Accepts the ints in the list. */
	public static class IntFilterList implements IntPredicate {
		private final Set<Integer> set = new HashSet<>();

		public IntFilterList(IntList list) {
			for (int i = 0; i < list.size(); i++)
				set.add(list.get(i));
		}

		@Override
		public boolean test(int i) {
			return set.contains(i);
		}
	}

	// ---------------------------------------------------------------- reading

	/** The offset of the face's first corner in indices[0] (face may be the face count). */
	public static int getFirstEdgeIndex(int face, IC3DGeometryContainer<?> g) {
		int[] fc = g.getFaces()[0];
		int s = 0;
		for (int i = 0; i < face; i++)
			s += fc[i];
		return s;
	}

	/** Prefix sums of the corner counts, one entry more than there are faces. */
	public static int[] getFirstEdgeIndices(IC3DGeometryContainer<?> g) {
		return firstEdges(g.getFaces()[0]);
	}

	static int[] firstEdges(int[] fc) {
		int[] r = new int[fc.length + 1];
		for (int i = 0; i < fc.length; i++)
			r[i + 1] = r[i] + fc[i];
		return r;
	}

	public static Vector3Df getVertexPosition(int v, float[] positions) {
		return new Vector3Df(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2]);
	}

	public static Vector3Df getVertexPosition(int v, float[] positions, Vector3Df out) {
		return out.set(positions[v * 3], positions[v * 3 + 1], positions[v * 3 + 2]);
	}

	public static Vector2Df getTextureCoordinates(int t, float[] uv) {
		return new Vector2Df(uv[t * 2], uv[t * 2 + 1]);
	}

	/** A copy of the face's vertex indices. */
	public static int[] getFaceIndices(int face, IC3DGeometryContainer<?> g) {
		int s = getFirstEdgeIndex(face, g);
		return Arrays.copyOfRange(g.getIndices()[0], s, s + g.getFaces()[0][face]);
	}

	/** New vectors with the face's corner positions in corner order. */
	public static List<Vector3Df> getFacePositions(int face, IC3DGeometryContainer<?> g) {
		float[] p = g.getVertexAttr()[0];
		List<Vector3Df> r = new ArrayList<>();
		for (int v : getFaceIndices(face, g))
			r.add(getVertexPosition(v, p));
		return r;
	}

	/** The corner position of the vertex in the face, -1 if the face does not use it. */
	public static int findVertexIndex(int face, int vertexIndex, IC3DGeometryContainer<?> g) {
		int s = getFirstEdgeIndex(face, g);
		return findVertexIndex(g.getIndices()[0], vertexIndex, s, s + g.getFaces()[0][face]);
	}

	/** The first position of vertexId in indices[from, to), relative to from; -1 if none. */
	public static int findVertexIndex(int[] indices, int vertexId, int from, int to) {
		for (int i = from; i < to; i++)
			if (indices[i] == vertexId)
				return i - from;
		return -1;
	}

	/** The uv at p, linear between the corners at the absolute index positions a and b. */
	public static Vector2Df interpolateTexcoord(int a, int b, Vector3Df p, IC3DGeometryContainer<?> g) {
		float[] pos = g.getVertexAttr()[0], uv = g.getVertexAttr()[1];
		int[] ix = g.getIndices()[0], tx = g.getIndices()[1];
		float t = segmentParam(pos, ix[a], ix[b], p.c);
		int ta = tx[a] * 2, tb = tx[b] * 2;
		return new Vector2Df(uv[ta] + t * (uv[tb] - uv[ta]), uv[ta + 1] + t * (uv[tb + 1] - uv[ta + 1]));
	}

	/** The parameter of p projected on the line from vertex a to vertex b (0 for a point). */
	static float segmentParam(float[] pos, int a, int b, float[] p) {
		float dx = pos[b * 3] - pos[a * 3], dy = pos[b * 3 + 1] - pos[a * 3 + 1], dz = pos[b * 3 + 2] - pos[a * 3 + 2];
		float l2 = dx * dx + dy * dy + dz * dz;
		if (l2 == 0)
			return 0;
		return ((p[0] - pos[a * 3]) * dx + (p[1] - pos[a * 3 + 1]) * dy + (p[2] - pos[a * 3 + 2]) * dz) / l2;
	}

	/** A normal per face (Newell), unit when normalize is set; zero for a degenerate face. */
	public static Vector3Df[] calcNormals(IC3DGeometryContainer<?> g, boolean normalize) {
		int[] fc = g.getFaces()[0];
		int[] first = firstEdges(fc);
		Vector3Df[] r = new Vector3Df[fc.length];
		for (int f = 0; f < fc.length; f++) {
			float[] n = newell(g.getVertexAttr()[0], g.getIndices()[0], first[f], fc[f]);
			r[f] = new Vector3Df(n[0], n[1], n[2]);
			if (normalize)
				unit(r[f].c);
		}
		return r;
	}

	/** Nulls the normal of every degenerate face and of every face with a corner farther than tol from its plane. */
	public static void setNonplanarToNull(Vector3Df[] normals, IC3DGeometryContainer<?> g, float tol) {
		float[] p = g.getVertexAttr()[0];
		int[] ix = g.getIndices()[0], fc = g.getFaces()[0];
		int[] first = firstEdges(fc);
		for (int f = 0; f < fc.length && f < normals.length; f++) {
			float[] n = newell(p, ix, first[f], fc[f]);
			if (!unit(n) || planeDeviation(p, ix, first[f], fc[f], n) > tol)
				normals[f] = null;
		}
	}

	// ---------------------------------------------------------------- editing

	/**
	 * Inserts a corner with vertex vertexIndex at corner position pos of the face. Its uv index is texIndex, or when
	 * that is -1 the uv index of corner texSourcePos (positions before the insertion).
	 */
	public static void addIndexToFace(int face, int pos, int texSourcePos, int vertexIndex, int texIndex,
			IC3DGeometryContainer<?> g) {
		int[][] ix = g.getIndices();
		int[] fc = g.getFaces()[0];
		int first = getFirstEdgeIndex(face, g), n = fc[face];
		for (int k = 0; k < ix.length; k++) {
			if (ix[k] == null)
				continue;
			int v = vertexIndex;
			if (k > 0)
				v = texIndex >= 0 ? texIndex : n > 0 && texSourcePos >= 0 ? ix[k][first + texSourcePos % n] : 0;
			ix[k] = insert(ix[k], first + pos, new int[] { v });
		}
		fc[face]++;
	}

	/** Removes the corner at position pos of the face. */
	public static void removeIndexFromFace(int face, int pos, IC3DGeometryContainer<?> g) {
		removeCorners(g, face, getFirstEdgeIndex(face, g) + pos, 1);
	}

	/** Removes the corner at the absolute index position; false when it does not belong to the face. */
	public static boolean removeIndexFromFaceAbsIdx(int face, int absPos, IC3DGeometryContainer<?> g) {
		int first = getFirstEdgeIndex(face, g);
		if (absPos < first || absPos >= first + g.getFaces()[0][face])
			return false;
		removeCorners(g, face, absPos, 1);
		return true;
	}

	/** Removes the (first) corner of the face that uses the vertex. */
	public static void removeIndexFromFaceAbsVId(int face, int vertexId, IC3DGeometryContainer<?> g) {
		int pos = findVertexIndex(face, vertexId, g);
		if (pos >= 0)
			removeIndexFromFace(face, pos, g);
	}

	/** Removes every corner of the face; the face stays with 0 corners. */
	public static void makeFaceEmpty(int face, IC3DGeometryContainer<?> g) {
		removeCorners(g, face, getFirstEdgeIndex(face, g), g.getFaces()[0][face]);
	}

	private static void removeCorners(IC3DGeometryContainer<?> g, int face, int from, int count) {
		int[][] ix = g.getIndices();
		for (int k = 0; k < ix.length; k++)
			if (ix[k] != null)
				ix[k] = remove(ix[k], from, count);
		g.getFaces()[0][face] -= count;
	}

	/** Replaces the corners of the face, which start at offset, by new ones (newTex may be null). */
	public static void replaceFace(int face, int offset, int[] newIndices, int[] newTex, IC3DGeometryContainer<?> g) {
		int[][] ix = g.getIndices();
		int n = g.getFaces()[0][face];
		ix[0] = insert(remove(ix[0], offset, n), offset, newIndices);
		for (int k = 1; k < ix.length; k++)
			if (ix[k] != null)
				ix[k] = insert(remove(ix[k], offset, n), offset, newTex != null ? newTex : new int[newIndices.length]);
		g.getFaces()[0][face] = newIndices.length;
	}

	/** Removes the face slot: its corners, its count, its place in the material table and its hole relations. */
	public static void removeFace(int face, IC3DGeometryContainer<?> g) {
		BitSet b = new BitSet();
		b.set(face);
		removeFaces(g, b);
	}

	/** Removes all faces without corners; their indices (ascending, numbering before) are added to removedOut. */
	public static void removeEmptyFaces(IC3DGeometryContainer<?> g, IntList removedOut) {
		int[] fc = g.getFaces()[0];
		BitSet b = new BitSet();
		for (int f = 0; f < fc.length; f++)
			if (fc[f] == 0) {
				b.set(f);
				if (removedOut != null)
					removedOut.add(f);
			}
		if (!b.isEmpty())
			removeFaces(g, b);
	}

	private static void removeFaces(IC3DGeometryContainer<?> g, BitSet removed) {
		int[][] faces = g.getFaces();
		int[][] ix = g.getIndices();
		int[] fc = faces[0];
		int[] first = firstEdges(fc);
		int nf = fc.length - removed.cardinality();
		int[] nfc = new int[nf];
		int[] newIndex = new int[fc.length + 1];
		int corners = 0;
		for (int f = 0, n = 0; f <= fc.length; f++) {
			newIndex[f] = n;
			if (f < fc.length && !removed.get(f)) {
				nfc[n++] = fc[f];
				corners += fc[f];
			}
		}
		for (int k = 0; k < ix.length; k++) {
			if (ix[k] == null)
				continue;
			int[] r = new int[corners];
			for (int f = 0, c = 0; f < fc.length; f++)
				if (!removed.get(f)) {
					System.arraycopy(ix[k], first[f], r, c, fc[f]);
					c += fc[f];
				}
			ix[k] = r;
		}
		faces[0] = nfc;
		if (faces.length > 1 && faces[1] != null) {
			int[] ms = faces[1].clone();
			for (int m = 0; m < ms.length; m++)
				if (ms[m] >= 0 && ms[m] <= fc.length)
					ms[m] = newIndex[ms[m]];
			faces[1] = ms;
		}
		if (faces.length > 2 && faces[2] != null) {
			HoleHelper h = new HoleHelper(faces[2]);
			h.removeFaces(removed);
			faces[2] = h.createArray();
		}
	}

	/** Inserts a face at face position pos; it takes the material of the face that was at pos. */
	public static void insertFace(int[] vertexIndices, int[] texIndices, int pos, IC3DGeometryContainer<?> g) {
		int[][] faces = g.getFaces();
		int[][] ix = g.getIndices();
		int first = getFirstEdgeIndex(pos, g);
		for (int k = 0; k < ix.length; k++)
			if (ix[k] != null)
				ix[k] = insert(ix[k], first, k == 0 ? vertexIndices
						: texIndices != null ? texIndices : new int[vertexIndices.length]);
		faces[0] = insert(faces[0], pos, new int[] { vertexIndices.length });
		if (faces.length > 1 && faces[1] != null) {
			int[] ms = faces[1].clone();
			for (int m = 0; m < ms.length; m++)
				if (ms[m] > pos && ms[m] != Integer.MAX_VALUE)
					ms[m]++;
			faces[1] = ms;
		}
		if (faces.length > 2 && faces[2] != null) {
			HoleHelper h = new HoleHelper(faces[2]);
			int[] map = new int[faces[0].length];
			for (int i = 0; i < map.length; i++)
				map[i] = i >= pos ? i + 1 : i;
			h.remap(map);
			faces[2] = h.createArray();
		}
	}

	/**
	 * Appends a face with new vertices at the given positions (last material); further index streams get 0 for
	 * the new corners. Returns the index of the new face.
	 */
	public static int appendFace(List<Vector3Df> vertices, IC3DGeometryContainer<?> g) {
		float[][] va = g.getVertexAttr();
		int[][] ix = g.getIndices();
		int[][] faces = g.getFaces();
		int v0 = va[0].length / 3, n = vertices.size();
		float[] p = Arrays.copyOf(va[0], va[0].length + n * 3);
		int[] idx = new int[n];
		for (int i = 0; i < n; i++) {
			System.arraycopy(vertices.get(i).c, 0, p, (v0 + i) * 3, 3);
			idx[i] = v0 + i;
		}
		va[0] = p;
		for (int k = 0; k < ix.length; k++)
			if (ix[k] != null)
				ix[k] = insert(ix[k], ix[k].length, k == 0 ? idx : new int[n]);
		faces[0] = insert(faces[0], faces[0].length, new int[] { n });
		return faces[0].length - 1;
	}

	/** Gives the uv entry texIndex to its first corner only; every other corner using it gets a copy. */
	public static void makeTexcoordUnique(IC3DGeometryContainer<?> g, int texIndex) {
		if (!g.hasTextures() || texIndex < 0)
			return;
		int[] tx = g.getIndices()[1];
		float[] uv = g.getVertexAttr()[1];
		boolean seen = false;
		for (int i = 0; i < tx.length; i++) {
			if (tx[i] != texIndex)
				continue;
			if (seen) {
				int t = uv.length / 2;
				uv = Arrays.copyOf(uv, uv.length + 2);
				uv[t * 2] = uv[texIndex * 2];
				uv[t * 2 + 1] = uv[texIndex * 2 + 1];
				tx[i] = t;
			}
			seen = true;
		}
		g.getVertexAttr()[1] = uv;
	}

	public static void swapVertexPositions(int a, int b, float[] attr, int stride) {
		for (int i = 0; i < stride; i++) {
			float t = attr[a * stride + i];
			attr[a * stride + i] = attr[b * stride + i];
			attr[b * stride + i] = t;
		}
	}

	/**
	 * Merges every vertex the filter accepts into the nearest vertex within eps (one that is not merged away
	 * itself), rewrites indices in place and returns the compacted positions. With preventDuplicateIndicesInFaces,
	 * a face that would use a vertex twice gets a copy of it (see fixDuplicateIndicesInFaces).
	 */
	public static float[] mergeVertices(float[] xyz, int[] indices, int[] faceCounts, IntFilterRange range, float eps,
			boolean preventDuplicateIndicesInFaces) {
		return merge(xyz, indices, faceCounts, range, eps, preventDuplicateIndicesInFaces);
	}

	/** The same on the container: its indices[0] is rewritten, the new positions are returned (not stored). */
	public static float[] mergeVertices(IC3DGeometryContainer<?> g, IntFilterList filter, float eps,
			boolean preventDuplicateIndicesInFaces) {
		return merge(g.getVertexAttr()[0], g.getIndices()[0], g.getFaces()[0], filter, eps,
				preventDuplicateIndicesInFaces);
	}

	private static float[] merge(float[] xyz, int[] indices, int[] faceCounts, IntPredicate filter, float eps,
			boolean fix) {
		float[] r = merge(xyz, indices, filter, eps);
		return fix ? fixDuplicateIndicesInFaces(r, indices, faceCounts) : r;
	}

	private static float[] merge(float[] xyz, int[] indices, IntPredicate filter, float eps) {
		int nv = xyz.length / 3;
		float cell = Math.max(eps, 1e-6f);
		Map<Long, IntList> grid = new HashMap<>();
		int[] target = new int[nv];
		for (int v = 0; v < nv; v++) {
			target[v] = v;
			if (!filter.test(v))
				grid.computeIfAbsent(key(xyz, v, cell, 0, 0, 0), k -> new IntList()).add(v);
		}
		boolean merged = false;
		for (int v = 0; v < nv; v++) {
			if (!filter.test(v))
				continue;
			int best = -1;
			float bd = eps * eps;
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					for (int dz = -1; dz <= 1; dz++) {
						IntList l = grid.get(key(xyz, v, cell, dx, dy, dz));
						if (l == null)
							continue;
						for (int i = 0; i < l.size(); i++) {
							int u = l.get(i);
							float d = dist2(xyz, u, v);
							if (d <= bd && (best == -1 || d < bd || u < best)) {
								best = u;
								bd = d;
							}
						}
					}
			if (best >= 0) {
				target[v] = best;
				merged = true;
			} else
				grid.computeIfAbsent(key(xyz, v, cell, 0, 0, 0), k -> new IntList()).add(v);
		}
		if (!merged)
			return xyz;
		int[] newIndex = new int[nv];
		int n = 0;
		for (int v = 0; v < nv; v++)
			newIndex[v] = target[v] == v ? n++ : -1;
		float[] r = new float[n * 3];
		for (int v = 0; v < nv; v++)
			if (target[v] == v)
				System.arraycopy(xyz, v * 3, r, newIndex[v] * 3, 3);
		for (int i = 0; i < indices.length; i++)
			indices[i] = newIndex[target[indices[i]]];
		return r;
	}

	private static long key(float[] p, int v, float cell, int dx, int dy, int dz) {
		long x = (long) Math.floor(p[v * 3] / cell) + dx, y = (long) Math.floor(p[v * 3 + 1] / cell) + dy,
				z = (long) Math.floor(p[v * 3 + 2] / cell) + dz;
		return (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
	}

	private static float dist2(float[] p, int a, int b) {
		float dx = p[a * 3] - p[b * 3], dy = p[a * 3 + 1] - p[b * 3 + 1], dz = p[a * 3 + 2] - p[b * 3 + 2];
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Where a face uses a vertex more than once, the repeat gets a new copy of the vertex (indices edited in place).
	 * Returns the positions (the same array when nothing repeats).
	 */
	public static float[] fixDuplicateIndicesInFaces(float[] xyz, int[] indices, int[] faceCounts) {
		float[] p = xyz;
		int nv = xyz.length / 3;
		int c = 0;
		for (int n : faceCounts) {
			Set<Integer> seen = new HashSet<>();
			for (int j = c; j < c + n; j++) {
				if (seen.add(indices[j]))
					continue;
				p = Arrays.copyOf(p, (nv + 1) * 3);
				System.arraycopy(p, indices[j] * 3, p, nv * 3, 3);
				indices[j] = nv++;
			}
			c += n;
		}
		return p;
	}

	/**
	 * Keeps the hole relations one level deep: a face related as a hole to a face that is itself an unfilled hole
	 * loses that relation.
	 */
	public static void flattenHoleStructure(IC3DGeometryContainer<?> g) {
		if (!g.hasHoles())
			return;
		HoleHelper h = new HoleHelper(g.getFaces()[2]);
		for (HoleHelper.HoleRelation r : h.getHoleRelations())
			if (h.isUnfilledHole(r.getOuterId()))
				h.removeOuter(r.getOuterId());
		g.getFaces()[2] = h.createArray();
	}

	private static int[] insert(int[] a, int at, int[] b) {
		int[] r = new int[a.length + b.length];
		System.arraycopy(a, 0, r, 0, at);
		System.arraycopy(b, 0, r, at, b.length);
		System.arraycopy(a, at, r, at + b.length, a.length - at);
		return r;
	}

	private static int[] remove(int[] a, int at, int n) {
		int[] r = new int[a.length - n];
		System.arraycopy(a, 0, r, 0, at);
		System.arraycopy(a, at + n, r, at, a.length - at - n);
		return r;
	}

	/** Java source that builds a shape with these arrays, for a test fixture. */
	public static String serializeForUnitTest(IC3DGeometryContainer<?> g) {
		StringBuilder s = new StringBuilder("new CESingleDerivableSource(null, \"\", new float[][] {");
		for (float[] a : g.getVertexAttr())
			s.append(a == null ? "null" : Arrays.toString(a).replace('[', '{').replace("]", "f}").replace(",", "f,"))
					.append(", ");
		s.append("}, new int[][] {");
		for (int[] a : g.getIndices())
			s.append(src(a)).append(", ");
		s.append("}, new int[][] {");
		for (int[] a : g.getFaces())
			s.append(src(a)).append(", ");
		return s.append("}, null)").toString();
	}

	private static String src(int[] a) {
		return a == null ? "null" : "new int[] " + Arrays.toString(a).replace('[', '{').replace(']', '}');
	}

	// ---------------------------------------------------------------- polygon tests

	/** As below, with a small tolerance. */
	public static boolean isPolylineInsideFace(List<Vector3Df> polyline, List<Vector3Df> polygon, Vector3Df normal,
			boolean open) {
		return isPolylineInsideFace(polyline, polygon, normal, open, INSIDE_TOL);
	}

	/**
	 * The polyline lies inside the polygon, both projected on the plane of normal: every point and every segment
	 * midpoint is inside or within tol of the boundary, and no segment crosses the boundary. open: an open line
	 * (a cut whose ends may lie on the outline); else a closed loop, whose segment from the last point to the first
	 * is tested too.
	 */
	public static boolean isPolylineInsideFace(List<Vector3Df> polyline, List<Vector3Df> polygon, Vector3Df normal,
			boolean open, float tol) {
		if (polygon.size() < 3 || polyline.isEmpty())
			return false;
		float[] n = normal != null ? normal.c.clone() : newell(polygon);
		if (!unit(n))
			n = newell(polygon);
		if (!unit(n))
			return false;
		float[][] basis = basis(n);
		return inside2D(project(polyline, basis), project(polygon, basis), !open, tol);
	}

	/** The face's outline crosses itself, seen along its main normal axis. */
	public static boolean isFaceSelfIntersecting2DProjection(C3DBufferGeometry.Face face) {
		List<Vector3Df> p = face.getVerticesList();
		return selfIntersecting(project(p, axisBasis(newell(p))), true);
	}

	/** The open polyline crosses itself, seen along its main normal axis (from above when it has none). */
	public static boolean isPolylineSelfIntersecting2DProjection(List<Vector3Df> polyline) {
		return selfIntersecting(project(polyline, axisBasis(newell(polyline))), false);
	}

	/** The open polyline lies inside the face, both seen along the face's main normal axis. */
	public static boolean isPolylineInsideFace2DProjection(List<Vector3Df> polyline, C3DBufferGeometry.Face face) {
		List<Vector3Df> p = face.getVerticesList();
		if (p.size() < 3 || polyline.isEmpty())
			return false;
		float[][] b = axisBasis(newell(p));
		return inside2D(project(polyline, b), project(p, b), false, INSIDE_TOL);
	}

	// ---------------------------------------------------------------- geometry helpers

	static float[] newell(float[] pos, int[] ix, int first, int n) {
		float[] r = new float[3];
		for (int i = 0; i < n; i++) {
			int a = ix[first + i] * 3, b = ix[first + (i + 1) % n] * 3;
			r[0] += (pos[a + 1] - pos[b + 1]) * (pos[a + 2] + pos[b + 2]);
			r[1] += (pos[a + 2] - pos[b + 2]) * (pos[a] + pos[b]);
			r[2] += (pos[a] - pos[b]) * (pos[a + 1] + pos[b + 1]);
		}
		return r;
	}

	static float[] newell(List<Vector3Df> p) {
		float[] pos = new float[p.size() * 3];
		int[] ix = new int[p.size()];
		for (int i = 0; i < ix.length; i++) {
			System.arraycopy(p.get(i).c, 0, pos, i * 3, 3);
			ix[i] = i;
		}
		return newell(pos, ix, 0, ix.length);
	}

	/** Normalizes in place; false (and unchanged) for a zero vector. */
	static boolean unit(float[] v) {
		float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (l == 0 || Float.isNaN(l))
			return false;
		v[0] /= l;
		v[1] /= l;
		v[2] /= l;
		return true;
	}

	/** The largest distance of a corner from the plane with unit normal n through the corners' centroid. */
	static float planeDeviation(float[] pos, int[] ix, int first, int n, float[] nrm) {
		float cx = 0, cy = 0, cz = 0;
		for (int i = 0; i < n; i++) {
			int a = ix[first + i] * 3;
			cx += pos[a];
			cy += pos[a + 1];
			cz += pos[a + 2];
		}
		cx /= n;
		cy /= n;
		cz /= n;
		float m = 0;
		for (int i = 0; i < n; i++) {
			int a = ix[first + i] * 3;
			m = Math.max(m, Math.abs((pos[a] - cx) * nrm[0] + (pos[a + 1] - cy) * nrm[1] + (pos[a + 2] - cz) * nrm[2]));
		}
		return m;
	}

	/** Two unit vectors spanning the plane of the unit normal n. */
	static float[][] basis(float[] n) {
		float[] a = Math.abs(n[0]) < 0.9f ? new float[] { 1, 0, 0 } : new float[] { 0, 1, 0 };
		float[] u = { n[1] * a[2] - n[2] * a[1], n[2] * a[0] - n[0] * a[2], n[0] * a[1] - n[1] * a[0] };
		unit(u);
		float[] v = { n[1] * u[2] - n[2] * u[1], n[2] * u[0] - n[0] * u[2], n[0] * u[1] - n[1] * u[0] };
		return new float[][] { u, v };
	}

	/** The two coordinate axes other than the largest component of n (y when n is zero). */
	static float[][] axisBasis(float[] n) {
		float ax = Math.abs(n[0]), ay = Math.abs(n[1]), az = Math.abs(n[2]);
		if (ax > ay && ax > az)
			return new float[][] { { 0, 1, 0 }, { 0, 0, 1 } };
		if (az > ay && az > ax)
			return new float[][] { { 1, 0, 0 }, { 0, 1, 0 } };
		return new float[][] { { 1, 0, 0 }, { 0, 0, 1 } };
	}

	static float[][] project(List<Vector3Df> p, float[][] b) {
		float[][] r = new float[p.size()][];
		for (int i = 0; i < r.length; i++) {
			float[] c = p.get(i).c;
			r[i] = new float[] { c[0] * b[0][0] + c[1] * b[0][1] + c[2] * b[0][2],
					c[0] * b[1][0] + c[1] * b[1][1] + c[2] * b[1][2] };
		}
		return r;
	}

	/** 1 inside, 0 within tol of the boundary, -1 outside. */
	static int locate(float[] p, float[][] poly, float tol) {
		boolean in = false;
		for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
			float[] a = poly[j], b = poly[i];
			if (segDist(p, a, b) <= tol)
				return 0;
			if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0])
				in = !in;
		}
		return in ? 1 : -1;
	}

	static float segDist(float[] p, float[] a, float[] b) {
		float dx = b[0] - a[0], dy = b[1] - a[1], l2 = dx * dx + dy * dy;
		float t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / l2));
		float x = a[0] + t * dx - p[0], y = a[1] + t * dy - p[1];
		return (float) Math.sqrt(x * x + y * y);
	}

	private static float cross(float[] o, float[] a, float[] b) {
		return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
	}

	/** The segments cross at a point inside both (touching ends and collinear overlaps do not count). */
	static boolean properCross(float[] a, float[] b, float[] c, float[] d, float tol) {
		float d1 = cross(c, d, a), d2 = cross(c, d, b), d3 = cross(a, b, c), d4 = cross(a, b, d);
		float lcd = (float) Math.hypot(d[0] - c[0], d[1] - c[1]), lab = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
		float e1 = tol * lcd, e2 = tol * lab;
		return (d1 > e1 && d2 < -e1 || d1 < -e1 && d2 > e1) && (d3 > e2 && d4 < -e2 || d3 < -e2 && d4 > e2);
	}

	/** The segments share a point. */
	static boolean touch(float[] a, float[] b, float[] c, float[] d, float tol) {
		return properCross(a, b, c, d, 0) || segDist(a, c, d) <= tol || segDist(b, c, d) <= tol
				|| segDist(c, a, b) <= tol || segDist(d, a, b) <= tol;
	}

	static boolean inside2D(float[][] line, float[][] poly, boolean closed, float tol) {
		for (float[] p : line)
			if (locate(p, poly, tol) < 0)
				return false;
		int segs = closed && line.length > 2 ? line.length : line.length - 1;
		for (int i = 0; i < segs; i++) {
			float[] a = line[i], b = line[(i + 1) % line.length];
			if (locate(new float[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 }, poly, tol) < 0)
				return false;
			for (int j = 0, k = poly.length - 1; j < poly.length; k = j++)
				if (properCross(a, b, poly[k], poly[j], tol))
					return false;
		}
		return true;
	}

	static boolean selfIntersecting(float[][] p, boolean closed) {
		int n = p.length, segs = closed ? n : n - 1;
		for (int i = 0; i < segs; i++)
			for (int j = i + 1; j < segs; j++) {
				boolean adjacent = j == i + 1 || closed && i == 0 && j == n - 1;
				if (adjacent ? false : touch(p[i], p[(i + 1) % n], p[j], p[(j + 1) % n], 1e-6f))
					return true;
			}
		return false;
	}
}

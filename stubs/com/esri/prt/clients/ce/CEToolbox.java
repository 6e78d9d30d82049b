// Stands in for the host application's com.esri.prt.clients.ce.CEToolbox.
package com.esri.prt.clients.ce;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.talmetra.ceshape.algos.cleanup.MergeVertices;
import com.talmetra.ceshape.algos.cleanup.RemoveColinear;
import com.talmetra.ceshape.algos.cleanup.RemoveDoubleFaces;
import com.talmetra.ceshape.algos.cleanup.RemoveZeroFaces;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.corebounce.math.Vector3Df;

/** Mesh cleanup steps of the geometry engine. Each returns a new mesh, or null when the step failed. */
public class CEToolbox {
	public static MeshWrapper mergeVertices(MeshWrapper m, float distTol) {
		return run(m, d -> MergeVertices.mergeVertices(d, distTol));
	}

	/** Drops faces with the same corners as an earlier face (either winding); uvs are not compared. */
	public static MeshWrapper removeFacesDouble(MeshWrapper m, boolean keepUVs) {
		return run(m, d -> RemoveDoubleFaces.removeFacesDouble(d, new IntList()));
	}

	public static MeshWrapper removeVerticesColinear(MeshWrapper m, float angleTolDeg, boolean keepUVs) {
		return run(m, d -> RemoveColinear.removeColinearPoints(d, angleTolDeg, keepUVs, false));
	}

	public static MeshWrapper removeFacesZero(MeshWrapper m, float areaTol) {
		return run(m, d -> RemoveZeroFaces.removeFacesZero(d, areaTol, false));
	}

	/**
	 * Makes the windings of faces that share an edge agree (the shared edge runs opposite ways). In each connected
	 * part the winding that needs fewer flips is kept; a closed part is turned outward. Holes follow their outer face.
	 */
	public static MeshWrapper conformNormals(MeshWrapper m) {
		return run(m, d -> {
			int[] fc = d.getFaces()[0], ix = d.getIndices()[0];
			int[] first = IC3DGeometryContainerUtils.getFirstEdgeIndices(d);
			HoleHelper hh = new HoleHelper(d.getFaces()[2]);
			Map<Long, List<int[]>> edges = edgeMap(d, hh);
			int nf = fc.length;
			int[] flip = new int[nf];
			Arrays.fill(flip, -1);
			for (int seed = 0; seed < nf; seed++) {
				if (flip[seed] != -1 || fc[seed] < 3 || hh.isUnfilledHole(seed))
					continue;
				List<Integer> part = new ArrayList<>();
				boolean closed = true;
				ArrayDeque<Integer> q = new ArrayDeque<>();
				flip[seed] = 0;
				q.add(seed);
				while (!q.isEmpty()) {
					int f = q.poll();
					part.add(f);
					for (int k = 0; k < fc[f]; k++) {
						int a = ix[first[f] + k], b = ix[first[f] + (k + 1) % fc[f]];
						List<int[]> l = edges.get(key(a, b));
						if (l.size() != 2) {
							closed = false;
							continue;
						}
						for (int[] e : l) {
							if (e[0] == f)
								continue;
							// same direction in both faces: the neighbour must be wound the other way
							int want = (e[1] == a) == (flip[f] == 0) ? 1 : 0;
							if (flip[e[0]] == -1) {
								flip[e[0]] = want;
								q.add(e[0]);
							}
						}
					}
				}
				int flips = 0;
				for (int f : part)
					flips += flip[f];
				boolean invert = closed ? volume(d, part, flip) < 0 : flips * 2 > part.size();
				if (invert)
					for (int f : part)
						flip[f] ^= 1;
			}
			for (int f = 0; f < nf; f++) {
				int o = hh.getParentOuter(f);
				boolean doFlip = hh.isUnfilledHole(f) ? o >= 0 && flip[o] == 1 : flip[f] == 1;
				if (doFlip)
					for (int[] s : d.getIndices())
						reverse(s, first[f], first[f + 1]);
			}
		});
	}

	/**
	 * Joins neighbouring faces of one material whose normals differ by less than angleTolDeg into one face, where
	 * the joined faces are bounded by a single loop; with keepUVs only across edges whose uvs agree on both sides.
	 * Faces in hole relations stay as they are.
	 */
	public static MeshWrapper removeEdgesCoplanar(MeshWrapper m, float angleTolDeg, boolean keepUVs) {
		return run(m, d -> {
			int[] fc = d.getFaces()[0], ix = d.getIndices()[0];
			int[] first = IC3DGeometryContainerUtils.getFirstEdgeIndices(d);
			HoleHelper hh = new HoleHelper(d.getFaces()[2]);
			int nf = fc.length;
			float cos = (float) Math.cos(Math.toRadians(angleTolDeg));
			Vector3Df[] n = IC3DGeometryContainerUtils.calcNormals(d, true);
			int[] mat = new int[nf];
			for (int f = 0; f < nf; f++)
				mat[f] = materialOf(d.getFaces()[1], f);
			int[] parent = new int[nf];
			for (int f = 0; f < nf; f++)
				parent[f] = f;
			for (List<int[]> l : edgeMap(d, hh).values()) {
				if (l.size() != 2 || l.get(0)[1] == l.get(1)[1])
					continue;
				int f = l.get(0)[0], g = l.get(1)[0];
				if (f == g || hh.isInner(f) || hh.isOuter(f) || hh.isInner(g) || hh.isOuter(g) || mat[f] != mat[g])
					continue;
				int rf = root(parent, f), rg = root(parent, g);
				if (rf == rg || n[f].dot(n[g]) < cos || n[rf].dot(n[rg]) < cos || n[f].length() == 0)
					continue;
				if (keepUVs && d.hasTextures() && !uvsAgree(d, l.get(0)[2], l.get(1)[2]))
					continue;
				parent[Math.max(rf, rg)] = Math.min(rf, rg);
			}
			// the boundary loop of each group, as corners (absolute index positions)
			Map<Integer, int[]> loops = new HashMap<>();
			Map<Integer, List<Integer>> groups = new LinkedHashMap<>();
			for (int f = 0; f < nf; f++)
				groups.computeIfAbsent(root(parent, f), k -> new ArrayList<>()).add(f);
			for (Map.Entry<Integer, List<Integer>> e : groups.entrySet())
				if (e.getValue().size() > 1) {
					int[] loop = boundaryLoop(e.getValue(), ix, fc, first);
					if (loop != null)
						loops.put(e.getKey(), loop);
				}
			if (loops.isEmpty())
				return;
			int[][] old = d.getIndices();
			List<IntList> streams = new ArrayList<>();
			for (int s = 0; s < old.length; s++)
				streams.add(new IntList());
			IntList counts = new IntList();
			int[] map = new int[nf];
			for (int f = 0; f < nf; f++) {
				int r = root(parent, f);
				int[] loop = loops.get(r);
				if (loop != null && r != f) {
					map[f] = -1;
					continue;
				}
				map[f] = counts.size();
				int[] corners = loop;
				if (corners == null) {
					corners = new int[fc[f]];
					for (int k = 0; k < fc[f]; k++)
						corners[k] = first[f] + k;
				}
				for (int s = 0; s < old.length; s++)
					for (int c : corners)
						streams.get(s).add(old[s] == null ? 0 : old[s][c]);
				counts.add(corners.length);
			}
			for (int s = 0; s < old.length; s++)
				old[s] = old[s] == null ? null : streams.get(s).toSimpleArray();
			int[] ms = d.getFaces()[1].clone();
			for (int i = 0; i < ms.length; i++) {
				int k = ms[i];
				while (k < nf && map[k] < 0)
					k++;
				ms[i] = k < nf ? map[k] : counts.size();
			}
			d.getFaces()[0] = counts.toSimpleArray();
			d.getFaces()[1] = ms;
			if (d.getFaces()[2] != null) {
				hh.removeFaces(removedSet(map));
				d.getFaces()[2] = hh.createArray();
			}
		});
	}

	private static MeshWrapper run(MeshWrapper m, Consumer<C3DGeometryData<String>> step) {
		try {
			C3DGeometryData<String> d = m.data();
			d.deepCopyArrays();
			step.accept(d);
			return new MeshWrapper(m.getName(), d.getVertexAttr(), d.getIndices(), d.getFaces(), d.getMaterials());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static long key(int a, int b) {
		return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xffffffffL);
	}

	/** For each undirected vertex pair: {face, start vertex, corner} of every edge on it (unfilled holes left out). */
	private static Map<Long, List<int[]>> edgeMap(C3DGeometryData<String> d, HoleHelper hh) {
		int[] fc = d.getFaces()[0], ix = d.getIndices()[0];
		int[] first = IC3DGeometryContainerUtils.getFirstEdgeIndices(d);
		Map<Long, List<int[]>> r = new LinkedHashMap<>();
		for (int f = 0; f < fc.length; f++)
			for (int k = 0; k < fc[f]; k++) {
				int a = ix[first[f] + k], b = ix[first[f] + (k + 1) % fc[f]];
				List<int[]> l = r.computeIfAbsent(key(a, b), x -> new ArrayList<>());
				if (!hh.isUnfilledHole(f) && a != b)
					l.add(new int[] { f, a, first[f] + k });
			}
		return r;
	}

	/** Signed volume (times 6) of the part, with the flips applied. */
	private static double volume(C3DGeometryData<String> d, List<Integer> part, int[] flip) {
		float[] p = d.getVertexAttr()[0];
		int[] fc = d.getFaces()[0], ix = d.getIndices()[0];
		int[] first = IC3DGeometryContainerUtils.getFirstEdgeIndices(d);
		double v = 0;
		for (int f : part) {
			double s = 0;
			int a = ix[first[f]] * 3;
			for (int k = 1; k + 1 < fc[f]; k++) {
				int b = ix[first[f] + k] * 3, c = ix[first[f] + k + 1] * 3;
				s += p[a] * ((double) p[b + 1] * p[c + 2] - (double) p[b + 2] * p[c + 1])
						- p[a + 1] * ((double) p[b] * p[c + 2] - (double) p[b + 2] * p[c])
						+ p[a + 2] * ((double) p[b] * p[c + 1] - (double) p[b + 1] * p[c]);
			}
			v += flip[f] == 1 ? -s : s;
		}
		return v;
	}

	private static void reverse(int[] a, int from, int to) {
		if (a == null)
			return;
		for (int i = from, j = to - 1; i < j; i++, j--) {
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	private static int materialOf(int[] starts, int f) {
		int r = 0;
		for (int m = 0; m < starts.length; m++)
			if (starts[m] <= f)
				r = m;
		return r;
	}

	private static int root(int[] parent, int f) {
		while (parent[f] != f)
			f = parent[f] = parent[parent[f]];
		return f;
	}

	/** The two edges (given by their corners, running opposite ways) have the same uv at both ends. */
	private static boolean uvsAgree(C3DGeometryData<String> d, int c0, int c1) {
		int[] fc = d.getFaces()[0];
		int[] first = IC3DGeometryContainerUtils.getFirstEdgeIndices(d);
		return sameUv(d, c0, next(c1, fc, first)) && sameUv(d, next(c0, fc, first), c1);
	}

	private static boolean sameUv(C3DGeometryData<String> d, int c0, int c1) {
		float[] uv = d.getVertexAttr()[1];
		int a = d.getIndices()[1][c0] * 2, b = d.getIndices()[1][c1] * 2;
		return Math.abs(uv[a] - uv[b]) < 1e-5f && Math.abs(uv[a + 1] - uv[b + 1]) < 1e-5f;
	}

	/** The corner after corner c in its face. */
	private static int next(int c, int[] fc, int[] first) {
		int f = 0;
		while (first[f + 1] <= c)
			f++;
		return first[f] + (c - first[f] + 1) % fc[f];
	}

	/**
	 * The corners of the one boundary loop of the faces (edges used both ways inside the group cancel), starting in
	 * the first face; null when the boundary is not one simple loop.
	 */
	private static int[] boundaryLoop(List<Integer> faces, int[] ix, int[] fc, int[] first) {
		Map<Long, ArrayDeque<Integer>> directed = new LinkedHashMap<>();
		for (int f : faces)
			for (int k = 0; k < fc[f]; k++) {
				int c = first[f] + k, a = ix[c], b = ix[first[f] + (k + 1) % fc[f]];
				ArrayDeque<Integer> back = directed.get(((long) b << 32) | (a & 0xffffffffL));
				if (back != null && !back.isEmpty())
					back.poll();
				else
					directed.computeIfAbsent(((long) a << 32) | (b & 0xffffffffL), x -> new ArrayDeque<>()).add(c);
			}
		Map<Integer, Integer> out = new HashMap<>();
		Map<Integer, Integer> endOf = new HashMap<>();
		int start = -1, total = 0;
		for (Map.Entry<Long, ArrayDeque<Integer>> e : directed.entrySet())
			for (int c : e.getValue()) {
				int a = (int) (e.getKey() >> 32);
				if (out.put(a, c) != null)
					return null;
				endOf.put(c, (int) (long) e.getKey());
				if (start < 0)
					start = c;
				total++;
			}
		if (total < 3)
			return null;
		int[] loop = new int[total];
		int c = start;
		for (int i = 0; i < total; i++) {
			loop[i] = c;
			Integer n = out.get(endOf.get(c));
			if (n == null || n == start && i != total - 1)
				return null;
			c = n;
		}
		return c == start ? loop : null;
	}

	private static java.util.BitSet removedSet(int[] map) {
		java.util.BitSet b = new java.util.BitSet();
		for (int f = 0; f < map.length; f++)
			if (map[f] < 0)
				b.set(f);
		return b;
	}
}

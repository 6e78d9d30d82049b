// Stands in for the host application's org.corebounce.lib3d2.buffers.C3DMaterialUtilities.
package org.corebounce.lib3d2.buffers;

import java.util.Arrays;

public class C3DMaterialUtilities {
	/** The material of the face: the last m with materialStarts[m] <= face (-1 without materials). */
	public static int getMaterialIndex(int[] materialStarts, int face) {
		int r = materialStarts.length > 0 ? 0 : -1;
		for (int m = 0; m < materialStarts.length; m++)
			if (materialStarts[m] <= face)
				r = m;
		return r;
	}

	/**
	 * Gives the faces the material. Faces are re-sorted by material (stably) with their corners and hole relations;
	 * returns new data over new arrays.
	 */
	public static <M> C3DGeometryData<M> assignMaterial(C3DGeometryData<M> data, int[] faces, int material) {
		int[][] fa = data.getFaces();
		int[] fc = fa[0], ms = fa[1];
		int nf = fc.length;
		int[] mat = new int[nf];
		for (int f = 0; f < nf; f++)
			mat[f] = getMaterialIndex(ms, f);
		for (int f : faces)
			if (f >= 0 && f < nf)
				mat[f] = material;
		Integer[] order = new Integer[nf];
		for (int f = 0; f < nf; f++)
			order[f] = f;
		Arrays.sort(order, (a, b) -> Integer.compare(mat[a], mat[b]));
		int[] first = IC3DGeometryContainerUtils.firstEdges(fc);
		int[][] ix = data.getIndices();
		int[][] nix = new int[ix.length][];
		for (int k = 0; k < ix.length; k++) {
			if (ix[k] == null)
				continue;
			nix[k] = new int[ix[k].length];
			for (int i = 0, c = 0; i < nf; i++) {
				int f = order[i];
				System.arraycopy(ix[k], first[f], nix[k], c, fc[f]);
				c += fc[f];
			}
		}
		int[] nfc = new int[nf], oldToNew = new int[nf];
		for (int i = 0; i < nf; i++) {
			nfc[i] = fc[order[i]];
			oldToNew[order[i]] = i;
		}
		int[] nms = new int[ms.length];
		for (int m = 0; m < ms.length; m++) {
			nms[m] = nf;
			for (int i = nf - 1; i >= 0; i--)
				if (mat[order[i]] >= m)
					nms[m] = i;
		}
		int[] holes = null;
		if (fa.length > 2 && fa[2] != null) {
			IC3DGeometryContainerUtils.HoleHelper h = new IC3DGeometryContainerUtils.HoleHelper(fa[2]);
			h.remap(oldToNew);
			holes = h.createArray();
		}
		float[][] va = data.getVertexAttr().clone();
		return new C3DGeometryData<>(va, nix, new int[][] { nfc, nms, holes }, data.getMaterials());
	}
}

// Stands in for the host application's org.corebounce.math.Utilities3D.
package org.corebounce.math;

public class Utilities3D {
	/**
	 * Drops the tuples of attr (stride floats each) that indices never references, keeping the order of the others,
	 * renumbers indices in place and returns the compacted array.
	 */
	public static float[] cleanup(float[] attr, int[] indices, int stride) {
		int n = attr.length / stride;
		int[] map = new int[n];
		for (int i : indices)
			if (i >= 0 && i < n)
				map[i] = 1;
		int k = 0;
		for (int i = 0; i < n; i++)
			map[i] = map[i] != 0 ? k++ : -1;
		float[] r = new float[k * stride];
		for (int i = 0; i < n; i++)
			if (map[i] >= 0)
				System.arraycopy(attr, i * stride, r, map[i] * stride, stride);
		for (int i = 0; i < indices.length; i++)
			if (indices[i] >= 0 && indices[i] < n)
				indices[i] = map[indices[i]];
		return r;
	}

	public static float[] removeUnreferencedVertices(float[] positions, int[] indices) {
		return cleanup(positions, indices, 3);
	}
}

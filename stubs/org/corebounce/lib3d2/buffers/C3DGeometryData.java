// Stands in for the host application's org.corebounce.lib3d2.buffers.C3DGeometryData.
package org.corebounce.lib3d2.buffers;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import org.corebounce.lib3d2.MutableObjectsState;

/**
 * A plain holder of mesh arrays (layout: {@link IC3DGeometryContainer}). Constructors and set adopt the given arrays
 * without copying; deepCopyArrays detaches the holder from everyone it shares arrays with.
 */
public class C3DGeometryData<M> implements IC3DGeometryContainer<M> {
	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private M[] materials;

	public C3DGeometryData(IC3DGeometryContainer<M> source) {
		set(source);
	}

	public C3DGeometryData(float[][] vertexAttr, int[][] indices, int[][] faces, M[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
	}

	/** uv and uvIndices may be null (untextured); holes may be null (then faces[2] is null). */
	public C3DGeometryData(float[] positions, float[] uv, int[] indices, int[] uvIndices, int[] faceCounts, int[] holes,
			int[] materialStarts, M[] materials) {
		this(uv != null && uvIndices != null ? new float[][] { positions, uv } : new float[][] { positions },
				uv != null && uvIndices != null ? new int[][] { indices, uvIndices } : new int[][] { indices },
				new int[][] { faceCounts, materialStarts, holes }, materials);
	}

	@Override
	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	@Override
	public int[][] getIndices() {
		return indices;
	}

	@Override
	public int[][] getFaces() {
		return faces;
	}

	@Override
	public M[] getMaterials() {
		return materials;
	}

	/** Adopts the arrays and materials of the other container. */
	public void set(IC3DGeometryContainer<M> other) {
		vertexAttr = other.getVertexAttr();
		indices = other.getIndices();
		faces = other.getFaces();
		materials = other.getMaterials();
	}

	/** Replaces every held array (outer and inner) by a copy; the copy of faces gets a slot [2] (null: no holes). */
	public void deepCopyArrays() {
		vertexAttr = copy(vertexAttr);
		indices = copy(indices);
		faces = copy(faces);
		if (faces != null && faces.length < 3)
			faces = java.util.Arrays.copyOf(faces, 3);
		if (materials != null)
			materials = materials.clone();
	}

	static float[][] copy(float[][] a) {
		if (a == null)
			return null;
		float[][] r = a.clone();
		for (int i = 0; i < r.length; i++)
			if (r[i] != null)
				r[i] = r[i].clone();
		return r;
	}

	static int[][] copy(int[][] a) {
		if (a == null)
			return null;
		int[][] r = a.clone();
		for (int i = 0; i < r.length; i++)
			if (r[i] != null)
				r[i] = r[i].clone();
		return r;
	}

	/** Shifts the positions. A new positions array is made, so arrays shared with a live geometry stay as they are. */
	public void relocate(double dx, double dy, double dz) {
		float[] p = vertexAttr[0].clone();
		MutableObjectsState.relocateVertices(p, dx, dy, dz);
		vertexAttr = vertexAttr.clone();
		vertexAttr[0] = p;
	}

	/** Replaces the uv channel. */
	public void setTextureCoords(float[] uv) {
		if (vertexAttr.length < 2) {
			float[][] va = new float[2][];
			va[0] = vertexAttr[0];
			vertexAttr = va;
		}
		vertexAttr[1] = uv;
	}

	/** Takes copies of the first channels index streams and of the face arrays of the other container. */
	public void setTopology(IC3DGeometryContainer<?> other, int channels) {
		int[][] oi = other.getIndices();
		int n = Math.min(channels, oi.length);
		int[][] ni = indices.length >= n ? indices.clone() : java.util.Arrays.copyOf(indices, n);
		for (int i = 0; i < n; i++)
			ni[i] = oi[i] == null ? null : oi[i].clone();
		indices = ni;
		faces = copy(other.getFaces());
	}

	/** Writes the mesh as a Wavefront OBJ file (for debugging). */
	public void writeObj(String path) {
		try (PrintWriter w = new PrintWriter(new FileWriter(path))) {
			float[] p = vertexAttr[0];
			for (int i = 0; i + 2 < p.length; i += 3)
				w.println(String.format(Locale.ROOT, "v %f %f %f", p[i], p[i + 1], p[i + 2]));
			boolean tex = hasTextures();
			if (tex)
				for (int i = 0; i + 1 < vertexAttr[1].length; i += 2)
					w.println(String.format(Locale.ROOT, "vt %f %f", vertexAttr[1][i], vertexAttr[1][i + 1]));
			int k = 0;
			for (int n : faces[0]) {
				StringBuilder s = new StringBuilder("f");
				for (int j = 0; j < n; j++, k++)
					s.append(' ').append(indices[0][k] + 1).append(tex ? "/" + (indices[1][k] + 1) : "");
				w.println(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

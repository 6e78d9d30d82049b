// Stands in for the host application's com.esri.prt.clients.ce.MeshWrapper.
package com.esri.prt.clients.ce;

import java.util.Arrays;

import com.talmetra.cemodel.CEGeometry;

import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.buffers.C3DGeometryData;

/**
 * A mesh of the geometry engine, independent of any shape: arrays in the layout of IC3DGeometryContainer (faces
 * always {counts, material starts, holes or null}) and the texture name of each material (null = untextured).
 */
public class MeshWrapper {
	private final String name;
	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private String[] materialNames;

	/** An independent copy of the shape's mesh. */
	public MeshWrapper(CEGeometry geom) {
		this(geom.getName(), geom.getVertexAttr(), geom.getIndices(), geom.getFaces(), names(geom.getMaterials()));
		deepCopy();
	}

	/** Adopts the arrays; materialNames[m] is the texture path of material m or null. */
	public MeshWrapper(String name, float[][] vertexAttr, int[][] indices, int[][] faces, String[] materialNames) {
		this.name = name;
		setArrays(vertexAttr, indices, faces, materialNames);
	}

	private void setArrays(float[][] va, int[][] ix, int[][] f, String[] names) {
		boolean tex = va.length > 1 && va[1] != null && ix.length > 1 && ix[1] != null;
		vertexAttr = tex ? new float[][] { va[0], va[1] } : new float[][] { va[0] };
		indices = tex ? new int[][] { ix[0], ix[1] } : new int[][] { ix[0] };
		int[] starts = f.length > 1 && f[1] != null ? f[1] : new int[] { 0 };
		faces = new int[][] { f[0], starts, f.length > 2 && f[2] != null && f[2].length > 0 ? f[2] : null };
		materialNames = names != null ? names : new String[starts.length];
		if (materialNames.length != starts.length)
			materialNames = Arrays.copyOf(materialNames, starts.length);
	}

	private void deepCopy() {
		C3DGeometryData<String> d = data();
		d.deepCopyArrays();
		setArrays(d.getVertexAttr(), d.getIndices(), d.getFaces(), d.getMaterials());
	}

	private static String[] names(Object[] materials) {
		if (materials == null)
			return null;
		String[] r = new String[materials.length];
		for (int i = 0; i < r.length; i++)
			r[i] = materials[i] instanceof CEGeometry.Material ? ((CEGeometry.Material) materials[i]).getWSTexturePath()
					: materials[i] instanceof String ? (String) materials[i] : null;
		return r;
	}

	/** The mesh over its own arrays, with the texture names as materials (for the cleanup steps). */
	C3DGeometryData<String> data() {
		return new C3DGeometryData<>(vertexAttr, indices, faces, materialNames);
	}

	public String getName() {
		return name;
	}

	public int getFaceCount() {
		return faces[0].length;
	}

	/** A copy of the mesh with the factory's materials for the texture names. */
	public <M> C3DGeometryData<M> getGeometryData(IMaterialFactory<M> factory) {
		C3DGeometryData<String> d = data();
		d.deepCopyArrays();
		return new C3DGeometryData<>(d.getVertexAttr(), d.getIndices(), d.getFaces(), factory.create(materialNames.clone()));
	}

	/** The same with positions p * scale + offset. */
	public <M> C3DGeometryData<M> getGeometryData(float[] scale, float[] offset, IMaterialFactory<M> factory) {
		C3DGeometryData<M> d = getGeometryData(factory);
		float[] p = d.getVertexAttr()[0];
		for (int i = 0; i + 2 < p.length; i += 3)
			for (int k = 0; k < 3; k++)
				p[i + k] = p[i + k] * (scale != null ? scale[k] : 1) + (offset != null ? offset[k] : 0);
		return d;
	}

	/** Replaces the mesh with a copy of the data; the texture names come from its materials. */
	public void set(C3DGeometryData<?> data) {
		setArrays(data.getVertexAttr(), data.getIndices(), data.getFaces(), names(data.getMaterials()));
		deepCopy();
	}

	public void relocate(double dx, double dy, double dz) {
		MutableObjectsState.relocateVertices(vertexAttr[0], dx, dy, dz);
	}

	/**
	 * One mesh with all meshes in order: vertices, faces, materials and holes appended. When only some meshes have
	 * uvs, the others get one shared uv (0, 0).
	 */
	public static MeshWrapper mergeMeshWrappers(String name, MeshWrapper[] meshes) {
		boolean anyTex = false, allTex = true;
		for (MeshWrapper m : meshes) {
			anyTex |= m.vertexAttr.length > 1;
			allTex &= m.vertexAttr.length > 1;
		}
		int nv = 0, nt = anyTex && !allTex ? 1 : 0, nc = 0, nf = 0, nm = 0, nh = 0;
		for (MeshWrapper m : meshes) {
			nv += m.vertexAttr[0].length / 3;
			nt += m.vertexAttr.length > 1 ? m.vertexAttr[1].length / 2 : 0;
			nc += m.indices[0].length;
			nf += m.faces[0].length;
			nm += m.faces[1].length;
			nh += m.faces[2] != null ? m.faces[2].length : 0;
		}
		float[] p = new float[nv * 3], uv = new float[nt * 2];
		int[] ix = new int[nc], tx = new int[nc], fc = new int[nf], ms = new int[nm], holes = new int[nh];
		String[] names = new String[nm];
		int v = 0, t = anyTex && !allTex ? 1 : 0, c = 0, f = 0, mi = 0, h = 0;
		for (MeshWrapper m : meshes) {
			System.arraycopy(m.vertexAttr[0], 0, p, v * 3, m.vertexAttr[0].length);
			boolean tex = m.vertexAttr.length > 1;
			if (tex)
				System.arraycopy(m.vertexAttr[1], 0, uv, t * 2, m.vertexAttr[1].length);
			for (int i = 0; i < m.indices[0].length; i++) {
				ix[c + i] = m.indices[0][i] + v;
				tx[c + i] = tex ? m.indices[1][i] + t : 0;
			}
			System.arraycopy(m.faces[0], 0, fc, f, m.faces[0].length);
			for (int i = 0; i < m.faces[1].length; i++, mi++) {
				ms[mi] = Math.min(m.faces[1][i], m.faces[0].length) + f;
				names[mi] = m.materialNames[i];
			}
			if (m.faces[2] != null)
				for (int e : m.faces[2])
					holes[h++] = e == -1 ? -1 : e + f;
			v += m.vertexAttr[0].length / 3;
			t += tex ? m.vertexAttr[1].length / 2 : 0;
			c += m.indices[0].length;
			f += m.faces[0].length;
		}
		if (nm == 0) {
			ms = new int[] { 0 };
			names = new String[1];
		}
		return new MeshWrapper(name, anyTex ? new float[][] { p, uv } : new float[][] { p },
				anyTex ? new int[][] { ix, tx } : new int[][] { ix }, new int[][] { fc, ms, holes }, names);
	}
}

// Stands in for the host application's com.talmetra.cemodel.CEGeometry.
package com.talmetra.cemodel;

import java.util.concurrent.atomic.AtomicLong;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IMaterialFactory;

import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;

/**
 * A shape of a scene. It holds the live mesh arrays (layout: IC3DGeometryContainer) and its materials, one per
 * material run of getFaces()[1]; its faces, edges and vertices are those of its C3DBufferGeometry view.
 */
public class CEGeometry implements IC3DGeometryContainer<CEGeometry.Material>, IC3DMutableObject, IC3DBufferObject, ICELayerObject,
		IAttributeObject, IDerivable, IDerivableSource {
	private static final AtomicLong SERIAL = new AtomicLong();

	/** Makes a material for each texture name (null = untextured). */
	public static final IMaterialFactory<Material> MAT_RESOLVER = names -> {
		String[] n = cleanTextureNames(names);
		Material[] m = new Material[n.length];
		for (int i = 0; i < n.length; i++)
			m[i] = new Material(n[i]);
		return m;
	};

	/** The polygon splitter of getSamplingPosOnFace (any value will do in the stand-in). */
	public static final Object theConvexifier = new Object();

	final long serial = SERIAL.incrementAndGet();
	private final String uuid = "ce-" + serial;
	private final CEModel model;
	private final String name;
	private String label;
	CELayer layer;
	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private Material[] materials;
	private final C3DBufferGeometry geometry = new C3DBufferGeometry(this);

	protected CEGeometry(CEModel model, String name, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		this.model = model;
		this.name = name;
		this.label = name;
		set(vertexAttr, indices, faces, materials);
	}

	/** A texture, by its workspace path; null = untextured. */
	public static class Material implements IC3DMaterial {
		private final String path;

		public Material(String wsTexturePath) {
			this.path = wsTexturePath;
		}

		public String getWSTexturePath() {
			return path;
		}

		/** The key materials are merged by. */
		public String getWSTexturePathShortened() {
			return path;
		}

		@Override
		public String toString() {
			return "Material(" + path + ")";
		}
	}

	/** Texture names of a mesh as workspace paths (forward slashes); null stays null. */
	public static String[] cleanTextureNames(String[] names) {
		String[] r = new String[names.length];
		for (int i = 0; i < names.length; i++)
			r[i] = names[i] == null || names[i].isEmpty() ? null : names[i].replace('\\', '/');
		return r;
	}

	/** Sets untextured geometry with one material run; holes null or empty = none. */
	public static void setNoVertexAttr(CEGeometry g, float[] positions, int[] indices, int[] faceCounts, int[] holes) {
		Material m = g.materials != null && g.materials.length > 0 ? g.materials[0] : new Material(null);
		int[][] f = holes != null && holes.length > 0 ? new int[][] { faceCounts, { 0 }, holes } : new int[][] { faceCounts, { 0 } };
		g.set(new float[][] { positions }, new int[][] { indices }, f, new Material[] { m });
	}

	public CEModel getModel() {
		return model;
	}

	public C3DOrigin<?> getOrigin() {
		return model != null ? model.getOrigin() : null;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public CEGeometryLayer<?> getLayer() {
		return layer instanceof CEGeometryLayer<?> l ? l : null;
	}

	/** Sets the layer the shape belongs to, without adding it to that layer. */
	public void setLayer(CELayer layer) {
		this.layer = layer;
	}

	@Override
	public Object getContainer() {
		return getLayer();
	}

	@Override
	public IDerivableSource getDerivableSource() {
		return this;
	}

	/** Whether the engine regenerates the model on changes; nothing is generated here. */
	@Override
	public void setDeriveAutomatically(boolean auto) {
	}

	@Override
	public void disposeDerivationContext() {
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
	public Material[] getMaterials() {
		return materials;
	}

	/** Index of the material run that holds the face. */
	public int getMaterialIndex(int face) {
		int[] starts = faces.length > 1 && faces[1] != null ? faces[1] : new int[] { 0 };
		int r = 0;
		for (int j = 0; j < starts.length; j++)
			if (starts[j] <= face)
				r = j;
		return r;
	}

	public Material getMaterial(int face) {
		return materials == null || materials.length == 0 ? null : materials[Math.min(getMaterialIndex(face), materials.length - 1)];
	}

	public int getEdgeCount() {
		return indices[0].length;
	}

	public IC3DGeometryContainer<Material> getGeometryContainer() {
		return this;
	}

	/** The topological view (faces, edges, vertices, holes) over this shape's current arrays. */
	public C3DBufferGeometry getGeometry() {
		return geometry;
	}

	public C3DBufferGeometry.Components getComponents() {
		return geometry.getComponents();
	}

	public C3DBufferGeometry.Face getFace(int index) {
		return geometry.getFace(index);
	}

	public C3DBufferGeometry.Edge getEdge(int absoluteIndex) {
		return geometry.getEdge(absoluteIndex);
	}

	public C3DBufferGeometry.Edge getEdge(int face, int relativeIndex) {
		return geometry.getEdge(face, relativeIndex);
	}

	public C3DBufferGeometry.Vertex getVertex(int index) {
		return geometry.getVertex(index);
	}

	public C3DBufferGeometry.Vertex getVertex(int face, int relativeIndex) {
		return geometry.getVertex(face, relativeIndex);
	}

	public Vector3Df getVertexPosition(int index) {
		return getVertexPosition(index, new Vector3Df());
	}

	public Vector3Df getVertexPosition(int index, Vector3Df out) {
		return (out != null ? out : new Vector3Df()).set(vertexAttr[0], 3 * index);
	}

	/** The normal of every face, by face index. */
	public Vector3Df[] getNormals() {
		Vector3Df[] n = new Vector3Df[getFaceCount()];
		for (int i = 0; i < n.length; i++)
			n[i] = getFace(i).getNormal();
		return n;
	}

	/** Whether the shape was drawn as a closed polygon. */
	public boolean getIsClosedPolygon() {
		return geometry.getIsClosedPolygon();
	}

	public void setIsClosedPolygon(boolean closed) {
		geometry.setIsClosedPolygon(closed);
	}

	/** Adopts the arrays and materials (no copies). */
	public void set(float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials != null && materials.length > 0 ? materials : new Material[] { new Material(null) };
		refresh();
	}

	public void set(IC3DGeometryContainer<Material> data) {
		set(data.getVertexAttr(), data.getIndices(), data.getFaces(), data.getMaterials());
	}

	public void set(IC3DGeometryContainer<?> data, Material[] materials) {
		set(data.getVertexAttr(), data.getIndices(), data.getFaces(), materials);
	}

	public void setMaterialsNoRefresh(Material[] materials) {
		this.materials = materials;
	}

	/** Makes sure getFaces() has a hole slot [2]. */
	public void createHoleArray() {
		if (faces.length < 3) {
			int[][] f = new int[3][];
			System.arraycopy(faces, 0, f, 0, faces.length);
			f[2] = new int[0];
			faces = f;
		}
	}

	public void deleteHoleArray() {
		if (faces.length > 2) {
			int[][] f = new int[2][];
			System.arraycopy(faces, 0, f, 0, 2);
			faces = f;
		}
	}

	/** Frees the materials; every material run gets a new untextured material. */
	public void disposeMaterials() {
		Material[] m = new Material[materials.length];
		for (int i = 0; i < m.length; i++) {
			C3DUtilities.dispose(materials[i]);
			m[i] = new Material(null);
		}
		materials = m;
	}

	/** Moves the shape by (dx, dy, dz). */
	public void relocate(double dx, double dy, double dz) {
		MutableObjectsState.relocateVertices(vertexAttr[0], dx, dy, dz);
		refresh();
	}

	/** Rebuilds the derived data after the arrays changed. */
	public void refresh() {
		geometry.update();
	}

	public void refreshNoCC() {
		refresh();
	}

	@Override
	public void update() {
		refresh();
	}

	public void updateNoCC() {
		refresh();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " '" + label + "' (" + getFaceCount() + " faces, " + getVertexCount() + " vertices)";
	}
}

// Stands in for the host application's com.talmetra.cga.CESingleDerivableSource.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cemodel.CEModel;

import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

/** A shape: a mesh the user edits, with rule attributes (rule file, start rule, seed) in the scene's attribute map. */
public class CESingleDerivableSource extends CEAbstractSingleDerivableSource implements IUIDerivable {
	static final String RULE_FILE = "/ce/rule/ruleFile", START_RULE = "/ce/rule/startRule", SEED = "/ce/rule/randomSeed";

	public CESingleDerivableSource(CEModel model, String name, float[][] vertexAttr, int[][] indices, int[][] faces, Material[] materials) {
		super(model, name, vertexAttr, indices, faces, materials);
	}

	/** One face through all vertices in order; an empty array gives an empty shape. */
	public CESingleDerivableSource(CEModel model, String name, float[] positions) {
		this(model, name, positions, countUp(positions.length / 3), positions.length == 0 ? new int[0] : new int[] { positions.length / 3 });
	}

	/** One textured face through all vertices in order, with one uv pair a vertex. */
	public CESingleDerivableSource(CEModel model, String name, float[] positions, float[] uv, Material material) {
		this(model, name, new float[][] { positions, uv }, new int[][] { countUp(positions.length / 3), countUp(positions.length / 3) },
				new int[][] { { positions.length / 3 }, { 0 } }, new Material[] { material });
	}

	public CESingleDerivableSource(CEModel model, String name, float[] positions, int[] indices, int[] faceCounts) {
		this(model, name, positions, indices, faceCounts, null);
	}

	/** holes: the hole array, null or empty = none. */
	public CESingleDerivableSource(CEModel model, String name, float[] positions, int[] indices, int[] faceCounts, int[] holes) {
		this(model, name, new float[][] { positions }, new int[][] { indices },
				holes != null && holes.length > 0 ? new int[][] { faceCounts, { 0 }, holes } : new int[][] { faceCounts, { 0 } }, null);
	}

	@SuppressWarnings("unchecked")
	public CESingleDerivableSource(CEModel model, String name, IC3DGeometryContainer<?> data) {
		this(model, name, data.getVertexAttr(), data.getIndices(), data.getFaces(), ((IC3DGeometryContainer<Material>) data).getMaterials());
	}

	static int[] countUp(int n) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++)
			r[i] = i;
		return r;
	}

	private Object attribute(String key) {
		return getModel() == null ? null : getModel().getAttributeMap().get(this, key);
	}

	private void setAttribute(String key, Object value) {
		if (getModel() != null)
			getModel().getAttributeMap().putNoUpdate(this, key, value);
	}

	public String getRuleBase() {
		return (String) attribute(RULE_FILE);
	}

	public String getStartRule() {
		return (String) attribute(START_RULE);
	}

	public void setStartRule(String rule) {
		setAttribute(START_RULE, rule);
	}

	public void setSeed(int seed) {
		setAttribute(SEED, seed);
	}
}

// Stands in for the host application's com.talmetra.cga.CEStaticModel.
package com.talmetra.cga;

import com.talmetra.cemodel.CEModel;

import org.eclipse.core.resources.IFile;

/**
 * A static model: an asset file placed in the scene. Its own geometry is the box of its placement (a transformed
 * unitCube); the asset geometry is mapped into that box (see CGAUtilities.getGeometry).
 */
public class CEStaticModel extends CEAbstractSingleDerivableSource {
	/** Corners of the unit cube: bottom 0-3, top 4-7, bottom centre at the origin. */
	private static final float[] CUBE = { -.5f, 0, -.5f, .5f, 0, -.5f, .5f, 0, .5f, -.5f, 0, .5f, -.5f, 1, -.5f, .5f, 1, -.5f, .5f, 1, .5f, -.5f, 1, .5f };
	/** The six outward-facing quads. */
	private static final int[] QUADS = { 0, 1, 2, 3, 4, 7, 6, 5, 0, 4, 5, 1, 3, 2, 6, 7, 0, 3, 7, 4, 1, 5, 6, 2 };

	private final IFile asset;

	public CEStaticModel(CEModel model, float[] boxVertices, IFile asset, boolean bsAsset) {
		super(model, name(asset), new float[][] { boxVertices }, new int[][] { QUADS.clone() },
				new int[][] { { 4, 4, 4, 4, 4, 4 }, { 0 } }, null);
		this.asset = asset;
	}

	/** The asset's name; a missing asset fails, as reading it would. */
	private static String name(IFile asset) {
		if (asset == null || !asset.exists())
			throw new IllegalArgumentException("Missing static model asset " + asset);
		return asset.getName();
	}

	/** The unit cube scaled by scale (xyz), with its bottom centre at the origin. */
	public static float[] unitCube(float[] scale) {
		float[] v = CUBE.clone();
		for (int i = 0; i < v.length; i++)
			v[i] *= scale[i % 3];
		return v;
	}

	public IFile getAsset() {
		return asset;
	}
}

/*
 * Splits each face of the selected shapes into lots and replaces the shapes with one new shape per
 * lot, or per face that is not split. loadParams must run first: it picks the skeleton or the
 * default subdivider, gathers the input shapes of a single layer and copies their attributes. run
 * subdivides face by face and fills output and outputAttributes. finish records the inputs as
 * removed and the outputs as added on that layer, then commits both attribute maps through
 * AlgorithmOperations.
 */
package com.talmetra.ceshape.algos;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.algos.skel.SkelSubdivider;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.CGAOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.FloatList;
import org.corebounce.operations.OperationManager;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

public class Subdivision implements ICEAlgorithm<SubdivisionAttributes> 
{
	/**
	 * toString returns the label, e.g. EVEN_MIN shows as "Even at minimum".
	 */
	public enum ELotElevation {
		UNEVEN("Uneven"), EVEN_MIN("Even at minimum"), EVEN_MAX("Even at maximum"),EVEN_AVG("Even at average");
		
		String label;
		private ELotElevation(String label) {
			this.label = label;
		}
		public String toString() {
			return label;
		}
	}

	private CEModel model;
	private ISubdivider subdivider;
	private ArrayList<CESingleDerivableSource> input;
	private CEGeometryLayer<?> layer;
	private CEObjectAttributeMap inputAttributes;
	private ArrayList<CESingleDerivableSource> output;
	private CEObjectAttributeMap outputAttributes;
	
	/**
	 * Shared scratch list; addAttributes clears it before and after each use.
	 */
	private static final FloatList tmpStreetWidths = new FloatList();
	
	@Override
	public void init(CEModel model) {
		this.model = model;
	}

	@Override
	public void dispose() {
		model = null;
		output = null;
		layer = null;
		input = null;
	}

	@Override
	public void loadParams(Collection<?> selectedShapes, SubdivisionAttributes attr) {
		// Replaces the model set by init with the current model.
		this.model = CEModelProvider.getDefault().getCurrentModel();
		
		subdivider = attr.getSubdivisionMethod() == SubdivisionAttributes.SubdivisionType.SKELETON ? 
			new SkelSubdivider(attr) : new Subdivider(attr);
		
		input = new ArrayList<>();
		// Fills input with the selected CESingleDerivableSource objects and returns their layer,
		// which finish modifies.
		layer = CEModelUtilities.filterObjectsOneLayer(selectedShapes, 
				CESingleDerivableSource.class, input);
			
		inputAttributes = new CEObjectAttributeMap();
		{//copy attributes
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(input, model.getAttributeMap(), 
					inputAttributes);
		}			
		
		output = new ArrayList<>();
		outputAttributes = new CEObjectAttributeMap();
	}

	@Override
	public void run(IProgressMonitor monitor) {
		try {
			monitor.beginTask("Subdivide...", input.size());
			
			// Street width buffer reused across sources and grown to the vertex count; every entry
			// is rewritten for each source, and entries past the vertex count or past the
			// available widths are set to 0.
			float[] stWidths = new float[32];
			for (CESingleDerivableSource source : input) {
				float[] vertices = source.getVertexAttr()[0];
				int[] indices = source.getIndices()[0];
				int[] faces = source.getFaces()[0];
				int numVertices = vertices.length/3; 
				
				if (stWidths.length < numVertices)
					stWidths = new float[numVertices];
				double[] streetWidths = StreetWidthUtils.getStreetWidths(source, inputAttributes);
				for (int nk=0; nk<stWidths.length; ++nk) {
					stWidths[nk] = (nk < numVertices && nk < streetWidths.length) ?
							(float) streetWidths[nk] : 0.0f;
				}
							
				int i0=0;
				// faces holds the vertex count of each face and indices lists the faces back to
				// back, so i0 carries over between faces, e.g. faces [4,3] use indices 0-3 and
				// then 4-6.
				for(int r=0; r<faces.length; ){
					int i1 = i0 + faces[r];
					float[] subVertices = new float[3*faces[r]];
					
					{// extract sub-face
						int vCnt = 0;
						while (i0 < i1) {
							int idx = 3*indices[i0];
							subVertices[vCnt++] = vertices[idx];
							subVertices[vCnt++] = vertices[idx + 1];
							subVertices[vCnt++] = vertices[idx + 2];
							i0++;
						}
					}
					
					//subdivide sub-face
					List<SubdivisionResult> subdivisions = subdivider.subdivide(subVertices, stWidths);
					if (subdivisions != null) {
						for (SubdivisionResult res : subdivisions) {
							// rotate the indices so the shape starts at the first node
							int firstIx = res.compFirstNode(stWidths);
							// Entry idx points to vertex (firstIx+idx) mod n, e.g. n=4 and
							// firstIx=2 give [2,3,0,1].
							int[] newIndices= new int[res.origIndices.length];
							for (int idx=0; idx < res.origIndices.length; idx++)
								newIndices[idx] = (firstIx+idx) % res.origIndices.length;
							
							int[] newFaces = new int[] { res.origIndices.length };
							CESingleDerivableSource newShape = new CESingleDerivableSource(
									model, source.getName(), res.vertices, newIndices, newFaces);
							// Only subdivided lots get a new random seed.
							addAttributes(newShape, res, stWidths, firstIx, source, true);
							//one output shape for each lot
							output.add(newShape);					
						}
					} else {
						//no subdivision, keep the sub-face
						CESingleDerivableSource newShape = new CESingleDerivableSource(model, source.getName(), 
								subVertices, ArrayUtilities.countUp(faces[r]), new int[] { faces[r] });
						// The kept face copies the source attributes, including its street widths,
						// and gets no new seed.
						addAttributes(newShape, null, stWidths, 0, source, false);
						output.add(newShape);
					}
					r++;
				}
				
				monitor.worked(1);
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Copies all source attributes to dest, then overrides rule file, start rule and enclosed,
	 * which is true only for an Inner result.
	 */
	private void addAttributes(CESingleDerivableSource dest, SubdivisionResult res, float[] stWidths,
			int firstIx, CESingleDerivableSource src, boolean initSeed) {
		tmpStreetWidths.clear();
		CEObjectAttributeMap.copy(src.getUUID(), inputAttributes,
				dest.getUUID(), outputAttributes);
		// Copied street widths are removed from subdivided lots so that only the ones recomputed for this lot remain.
		if (res != null)
			StreetWidthUtils.removeStreetWidthsNoUpdate(dest, outputAttributes);
		
		// attributes that are set on each lot
		outputAttributes.putNoUpdate(dest, "/ce/rule/ruleFile",
				src.getRuleBase());
		outputAttributes.putNoUpdate(dest, "/ce/rule/startRule",
				src.getStartRule());
		outputAttributes.putNoUpdate(dest, "enclosed",
				res == null ? false : res.type == SubdivisionResult.Type.Inner);
		if (initSeed)
			outputAttributes.putNoUpdate(dest, "/ce/rule/randomSeed",
					CGAOperations.initSeed(dest));

		//add street width to each lot
		boolean hasStreetwidths = false;
		// Street widths are written only if some entry of stWidths is nonzero and there is a
		// result.
		for (int k=0; k<stWidths.length; ++k) {
			if (stWidths[k] != 0) {
				hasStreetwidths = true;
				break;
			}
		}
		if (hasStreetwidths && res != null) {
			res.writeStreetWidths(stWidths, firstIx, tmpStreetWidths);
			StreetWidthUtils.addStreetWidthsNoUpdate(dest, tmpStreetWidths,
					outputAttributes);
		}
		
		tmpStreetWidths.clear();
	}

	@Override
	public void finish() {
		AlgorithmOperations.AlgorithmState as = new AlgorithmOperations.AlgorithmState(model);
		AlgorithmOperations.AlgorithmState.LayerModification mod = new AlgorithmOperations.AlgorithmState.LayerModification(false);
		mod.addRemovedObjects(input);
	
		mod.addAddedObjects(output);
		as.getLayerModifications().put(layer, mod);
		as.setAttributeMaps(outputAttributes, inputAttributes);
		// cleanup clears input and output after they were handed to mod, and nulls layer after it
		// was used as the map key.
		cleanup();
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, as, this.getName());
	}
	
	private void cleanup() {
		layer = null;
		input.clear();
		output.clear();
	}

	@Override
	public String getName() {
		return I18N.SUBDIVIDE.value();
	}
	
}

/*
 * Splits the CESingleDerivableSource shapes of the selected geometry layers with a subdivider and
 * replaces the originals by the pieces in a single commit. Calls go in the order loadParams, run,
 * finish: loadParams gathers per-layer shape lists and attribute maps, run builds the new shapes
 * and their attributes, and finish commits removals and additions and clears the lists. The lists
 * input, layers, inputAttributes, outputAttributes and output are parallel, each indexed by layer
 * position.
 */
package com.talmetra.ceshape.algos;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGeometryLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceshape.I18N;
import com.talmetra.ceshape.algos.skel.SkelSubdivider;
import com.talmetra.cga.CESingleDerivableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.FloatList;
import org.corebounce.operations.OperationManager;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

public class LayerGroupSubdivision implements ICEAlgorithm<SubdivisionAttributes> {

	/**
	 * Set by init, then overwritten in loadParams with the provider's current model; the new
	 * shapes and the commit use it.
	 */
	private CEModel model;
	private ISubdivider subdivider;

	private ArrayList<ArrayList<CESingleDerivableSource>> input;
	private List<CEGeometryLayer<?>> layers;

	private ArrayList<CEObjectAttributeMap> inputAttributes;
	private ArrayList<ArrayList<CESingleDerivableSource>> output;
	private ArrayList<CEObjectAttributeMap> outputAttributes;

	/**
	 * Scratch buffer for addAttributes; being static it is shared by all instances, and each call
	 * clears it at its start and end.
	 */
	private static final FloatList tmpStreetWidths = new FloatList();

	public void init(CEModel model) {
		this.model = model;
	}

	/**
	 * Drops the model and the shape and layer lists; the two attribute map lists are left as they
	 * are.
	 */
	public void dispose() {
		model = null;
		output = null;
		layers = null;
		input = null;
	}

	@Override
	public void loadParams(Collection<?> col, SubdivisionAttributes params) {
		model = CEModelProvider.getDefault().getCurrentModel();

		// The skeleton method selects SkelSubdivider; every other method falls back to Subdivider,
		// both built from the same params.
		subdivider = params.getSubdivisionMethod() == SubdivisionAttributes.SubdivisionType.SKELETON
				? new SkelSubdivider(params) : new Subdivider(params);

		input = new ArrayList<>();
		layers = new ArrayList<>();
		// collect the geometry layers
		for (Object o : col) {
			// Anything in the selection that is not a geometry layer is skipped, so layers keeps
			// the order in which geometry layers appear.
			if (o instanceof CEGeometryLayer) {
				layers.add((CEGeometryLayer<?>) o);
			}
		}

		for (CEGeometryLayer<?> layer : layers) {
			ArrayList<CESingleDerivableSource> arr = new ArrayList<>();
			// Only CESingleDerivableSource objects are taken, so other objects of the layer are
			// neither removed nor replaced by the commit.
			for (ICELayerObject o : (Collection<ICELayerObject>) (Collection) layer.getLayerObjects()) {
				if (o instanceof CESingleDerivableSource) {
					arr.add((CESingleDerivableSource) o);
				}
			}
			input.add(arr);
		}

		// copy the attributes and make new ones for
		// the results
		inputAttributes = new ArrayList<>();
		outputAttributes = new ArrayList<>();
		for (ArrayList<CESingleDerivableSource> arr : input) {
			CEObjectAttributeMap map = new CEObjectAttributeMap();
			// Each layer's map holds copies of its shapes' and subobjects' attributes, so run
			// reads street widths from it rather than from the model's map.
			CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(arr, model.getAttributeMap(), map);
			inputAttributes.add(map);

			// Starts empty and receives the attributes of the new shapes in addAttributes.
			CEObjectAttributeMap map2 = new CEObjectAttributeMap();
			outputAttributes.add(map2);
		}

		// setup results
		output = new ArrayList<>();
	}

	public synchronized void run(IProgressMonitor monitor) {

		try {
			// One unit of work per layer, matched by worked(1) after each layer; the finally block
			// calls done even if a shape throws.
			monitor.beginTask(I18N.SUBDIVIDE_.value(), input.size());

			// comp vars
			float[] vertexWidths = new float[32];
			float[] face;
			List<SubdivisionResult> subs;
			int layerIdx = 0;

			// go through all input layers
			for (ArrayList<CESingleDerivableSource> arr : input) {

				// setup results
				ArrayList<CESingleDerivableSource> inner = new ArrayList<>();

				// subdivide each shape
				for (CESingleDerivableSource shape : arr) {

					// Only the first entry of each array is read: v is a flat x, y, z list, c the
					// vertex indices of all faces in sequence, f the vertex count of each face.
					float[] v = shape.getVertexAttr()[0];
					int[] c = shape.getIndices()[0];
					int[] f = shape.getFaces()[0];

					int numVertices = v.length / 3;

					// raise the number of vertex width if necessary
					if (vertexWidths.length < numVertices) {
						vertexWidths = new float[numVertices];
					}

					// get the edge widths
					double[] edgeRadii = StreetWidthUtils.getStreetWidths(shape, inputAttributes.get(layerIdx));
					for (int i = 0; i < vertexWidths.length; i++) {
						// Vertex i gets street width i when both the shape and the width list
						// reach that far, else 0; with 5 vertices and 3 widths, entries 3 and up
						// are 0, which also clears values left by a larger earlier shape.
						vertexWidths[i] = i < numVertices && i < (edgeRadii.length) ? (float) edgeRadii[i] : 0f;
					}

					// subdivide all
					int idx = 0;
					// idx is the start of the current face in c; for f = {4, 3}, face 0 reads
					// c[0..3] and face 1 reads c[4..6], each index yielding three floats from v.
					for (int i = 0; i < f.length; i++) {
						int nextIdx = idx + f[i];

						face = new float[3 * f[i]];
						int newFaceIdx = 0;
						for (int j = idx; j < nextIdx; j++) {
							int oIdx = 3 * c[j];
							face[newFaceIdx++] = v[oIdx];
							face[newFaceIdx++] = v[oIdx + 1];
							face[newFaceIdx++] = v[oIdx + 2];
						}
						idx = nextIdx;

						// try subdivision
						subs = subdivider.subdivide(face, vertexWidths);

						// generate result shape
						if (subs == null) {
							// no subdivision
							CESingleDerivableSource no = new CESingleDerivableSource(model, shape.getName(), face,
									ArrayUtilities.countUp(f[i]), new int[] { f[i] });
							addAttributes(no, null, vertexWidths, 0, shape, inputAttributes.get(layerIdx),
									outputAttributes.get(layerIdx));
							inner.add(no);
						} else {
							// found a subdivision
							for (SubdivisionResult sr : subs) {

								// index of the node the new shape starts at
								int firstNode = sr.compFirstNode(vertexWidths);

								// shift shaped
								int[] arrSub = new int[sr.origIndices.length];
								// Rotates the index order to start at firstNode and wrap around:
								// with 4 vertices and firstNode 2 it gives {2, 3, 0, 1}.
								for (int j = 0; j < sr.origIndices.length; j++) {
									arrSub[j] = (firstNode + j) % sr.origIndices.length;
								}

								int[] individualFaces = new int[1];
								individualFaces[0] = sr.origIndices.length;

								// Each piece keeps the original's name and becomes a shape with a
								// single face over all its vertices.
								CESingleDerivableSource newShape = new CESingleDerivableSource(model, shape.getName(),
										sr.vertices, arrSub, individualFaces);
								addAttributes(newShape, sr, vertexWidths, firstNode, shape, inputAttributes.get(layerIdx),
										outputAttributes.get(layerIdx));
								inner.add(newShape);
							}
						}
					}
				}
				// One list per input layer, in the same order, even when a layer had no shapes.
				output.add(inner);
				monitor.worked(1);
				layerIdx++;
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Copies all attributes from o to n. A subdivided result drops the copied street widths and
	 * gets its own written while some width is nonzero.
	 */
	private void addAttributes(CESingleDerivableSource n, SubdivisionResult sr, float[] vertexWidths, int firstNode,
			CESingleDerivableSource o, CEObjectAttributeMap attrInput, CEObjectAttributeMap attrOutput) {
		tmpStreetWidths.clear();

		// The copy runs first; the rule file, start rule and enclosed keys are then written from
		// the original shape and the result.
		CEObjectAttributeMap.copy(o.getUUID(), attrInput, n.getUUID(), attrOutput);

		if (sr != null)
			StreetWidthUtils.removeStreetWidthsNoUpdate(n, attrOutput);

		attrOutput.putNoUpdate(n, "/ce/rule/ruleFile", o.getRuleBase());

		attrOutput.putNoUpdate(n, "/ce/rule/startRule", o.getStartRule());

		// True only for a split piece of type Inner; unsplit faces get false.
		attrOutput.putNoUpdate(n, "enclosed", sr == null ? false : sr.type == SubdivisionResult.Type.Inner);

		// check if there are any vertex widths
		boolean hasBorder = false;
		// Any nonzero entry counts, including those past the shape's own vertices, though run sets
		// those to 0.
		for (int i = 0; i < vertexWidths.length; i++) {
			if (vertexWidths[i] != 0) {
				hasBorder = true;
				break;
			}
		}

		// write the street widths of the subdivided shape
		if (hasBorder && sr != null) {
			// save the vertex widths
			sr.writeStreetWidths(vertexWidths, firstNode, tmpStreetWidths);

			// firstNode is the same offset run used to rotate this piece's indices.
			StreetWidthUtils.addStreetWidthsNoUpdate(n, tmpStreetWidths, attrOutput);
		}
		tmpStreetWidths.clear();
	}

	/**
	 * Needs loadParams and run first and at least one geometry layer, since it reads index 0 of
	 * input, output and layers directly.
	 */
	public synchronized void finish() {

		AlgorithmOperations.AlgorithmState commitState = new AlgorithmOperations.AlgorithmState(model);

		// commit first layer splitted
		AlgorithmOperations.AlgorithmState.LayerModification lD = new AlgorithmOperations.AlgorithmState.LayerModification(false);
		// The layer's original shapes are removed and its new ones added; its state also carries
		// the output and input attribute maps.
		lD.addRemovedObjects(input.get(0));
		lD.addAddedObjects(output.get(0));
		commitState.getLayerModifications().put((CELayer) layers.get(0), lD);

		// commit first layer attributes
		commitState.setAttributeMaps(outputAttributes.get(0), inputAttributes.get(0));

		// commit all other layers
		for (int i = 1; i < input.size(); i++) {
			AlgorithmOperations.AlgorithmState state2 = new AlgorithmOperations.AlgorithmState(model);
			AlgorithmOperations.AlgorithmState.LayerModification lD2 = new AlgorithmOperations.AlgorithmState.LayerModification(false);
			lD2.addRemovedObjects(input.get(i));
			lD2.addAddedObjects(output.get(i));
			state2.getLayerModifications().put((CELayer) layers.get(i), lD2);
			state2.setAttributeMaps(outputAttributes.get(i), inputAttributes.get(i));
			commitState.append(state2);
		}
		AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, commitState, getName());

		cleanup();
	}

	/**
	 * Nulls layers and empties input and output; the attribute map lists stay.
	 */
	private void cleanup() {
		layers = null;
		input.clear();
		output.clear();
	}

	public String getName() {
		return I18N.LAYER_GROUP_SUBDIVIDE.value();
	}
}

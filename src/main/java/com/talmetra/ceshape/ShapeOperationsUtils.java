/*
 * Static helpers for shape tools. They pick the layer an edit should target from the selection,
 * the layer order and the visible variant. They find the faces shared by two snap results: each
 * side's edge, vertex or face is turned into a set of face indices, and the sets are intersected.
 * They also splice a run of new points into chosen edges of a geometry's flat index arrays.
 * getFaceIdx feeds findCommonFaces, which feeds findCommonFace and findSnapResultCommonFaces;
 * insertVertices reuses one static scratch vector across calls.
 */
package com.talmetra.ceshape;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.views.CE3DView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.ui.IWorkbenchPart;

public final class ShapeOperationsUtils {

	/**
	 * Only a name exactly equal to "tmp" counts as generated.
	 */
	public static boolean isGenerated(final CEGeometry geometry) {
		return geometry.getName().equals("tmp");
	}

	/**
	 * A layer is returned only when exactly one selected object qualifies: a CEMeshLayer that is
	 * visible, still in the model's layer list and not locked through its group hierarchy. Zero or
	 * several matches both give null.
	 */
	public static CELayer getSelectedLayer(final CEModel model) {

		final List<CELayer> miscSelectedLayers = new ArrayList<>();
		for (Object o : model.getSelectionProvider().getSelectedObjects())
			if (o instanceof CEMeshLayer &&
					((CELayer) o).isVisible() &&
					model.getLayers().contains(o) &&
				!((CELayer) o).getGroupHierarchyLockState())
			{
					miscSelectedLayers.add((CELayer) o);
			}

		return miscSelectedLayers.size() == 1 ? miscSelectedLayers.get(0) : null;
	}


	/**
	 * The variant comes from getVisibleVariant, so the active 3D view's selected variant takes
	 * precedence over the model's active variant.
	 */
	public static CELayer getHighestVisibleMeshLayer(CEModel model) {
		return getHighestVisibleLayer(model, CEMeshLayer.class, getVisibleVariant(model));
	}


	/**
	 * The selection is scanned from its end, so the last matching object in the array wins. Unlike
	 * the one-argument overload, membership in the model's layer list is not checked and several
	 * matches are allowed.
	 */
	public static CELayer getSelectedLayer(CEModel model, Class<? extends CELayer> layerClass) {

		final Object[] selectedObjects = model.getSelectionProvider().getSelectedObjects();
		for (int i = selectedObjects.length; i-- > 0;) {
			Object object = selectedObjects[i];
			if (layerClass.isInstance(object) && ((CELayer) object).hasToBeDisplayed() && !((CELayer) object).getGroupHierarchyLockState())
				return (CELayer) object;
		}

		return null;
	}

	/**
	 * Layers are walked from the end of the model's list, so the last-indexed layer of the class
	 * that is displayed, unlocked and in the variant is returned. A null variant falls back to the
	 * model's active variant.
	 */
	public static CELayer getHighestVisibleLayer(CEModel model, Class<? extends CELayer> layerClass, CEVariant variant) {

		if(variant == null) {
			variant = model.getVariants().getActiveVariant();
		}

		for (int i = model.getLayers().size(); i-- > 0;) {
			CELayer layer = model.getLayers().get(i);
			if (layerClass.isInstance(layer) && layer.hasToBeDisplayed() && !layer.getGroupHierarchyLockState()) {
				// Identity comparison: the layer's variant must be the very object returned by
				// getExclusiveValue.
				if (layer.getVariant() == variant.getExclusiveValue())
					return layer;
			}
		}

		return null;
	}


	/**
	 * Every start/end pair is tried. Each non-negative face index is reported once, with the first
	 * pair that produced it in iteration order. Example: if pair (a,x) yields {3,5} and pair (b,y)
	 * yields {5,7}, the result holds 3 and 5 from (a,x) and 7 from (b,y).
	 */
	public static List<FindCommonFacesResult> findSnapResultCommonFaces(
			final List<SnapResult> startPropRes,
			final List<SnapResult> endPropRes)
	{

		List<FindCommonFacesResult> commonSnapFaceIdxs = new ArrayList<>();

		IntList addedFaceIdxs = new IntList();

		for (SnapResult sr1 : startPropRes) {
			for (SnapResult sr2 : endPropRes) {

				IntList faceIdx = findCommonFaces(
					sr1.getValidSnapEdgeComponent(),
					sr1.getValidSnapVertexComponent(),
					sr1.getValidSnapFaceComponent(),
					sr2.getValidSnapEdgeComponent(),
					sr2.getValidSnapVertexComponent(),
					sr2.getValidSnapFaceComponent());

				for (int i = 0; i < faceIdx.size(); i++) {
					final int commonFaceIdx = faceIdx.get(i);

					if (!addedFaceIdxs.contains(commonFaceIdx) && commonFaceIdx >= 0) {
						addedFaceIdxs.add(commonFaceIdx);

						final FindCommonFacesResult result = new FindCommonFacesResult();
						result.faceIdx = commonFaceIdx;
						result.s1 = sr1;
						result.s2 = sr2;

						commonSnapFaceIdxs.add(result);
					}
				}
			}
		}

		return commonSnapFaceIdxs;
	}

	/**
	 * Returns the first shared face in start-side order, or -1 when there is none.
	 */
	public static int findCommonFace(C3DBufferGeometry.Edge es, C3DBufferGeometry.Vertex vs, C3DBufferGeometry.Face fs,
			C3DBufferGeometry.Edge ee, C3DBufferGeometry.Vertex ve, C3DBufferGeometry.Face fe) {

		final IntList commonFaceIdxs = findCommonFaces(es, vs, fs, ee, ve, fe);
		if (commonFaceIdxs.size() > 0)
			return commonFaceIdxs.get(0);

		return -1;
	}


	/**
	 * The result is the intersection of the two candidate sets, without duplicates and in
	 * start-side order. Example: the start edge borders faces {2,4} and the end vertex is used by
	 * {4,6,8}, giving {4}.
	 */
	public static IntList findCommonFaces(C3DBufferGeometry.Edge es, C3DBufferGeometry.Vertex vs, C3DBufferGeometry.Face fs,
			C3DBufferGeometry.Edge ee, C3DBufferGeometry.Vertex ve, C3DBufferGeometry.Face fe) {

		// finding common face needs a little more work: we need to compute the
		// faces that
		// contain the point. If
		// i.e. startPoint == vertex of one face -> compute all faces that use
		// this vertex.
		//
		IntList eFacesFromStart = getFaceIdx(es, vs);
		IntList eFacesFromEnd = getFaceIdx(ee, ve);

		if (fs != null)
			eFacesFromStart.addIfUnique(fs.getIndex());
		if (fe != null)
			eFacesFromEnd.addIfUnique(fe.getIndex());

		IntList faceIdxs = new IntList();

		for (int i = 0; i < eFacesFromStart.size(); i++) {
			for (int j = 0; j < eFacesFromEnd.size(); j++) {
				if (eFacesFromStart.get(i) == eFacesFromEnd.get(j))
					faceIdxs.addIfUnique(eFacesFromStart.get(i));
			}
		}

		return faceIdxs;
	}

	/**
	 * The edge wins over the vertex; when both are null, the empty list is returned.
	 */
	public static IntList getFaceIdx(C3DBufferGeometry.Edge edge, C3DBufferGeometry.Vertex p) {
		
		IntList faceIdxs = new IntList();

		if (edge != null) {
			faceIdxs = C3DBufferGeometry.findFacesFromEdge(edge.getGeometry(), edge.getVertexIndex(0), edge.getVertexIndex(1));

		}else if (p != null) {
			faceIdxs = C3DBufferGeometry.findFaceIdxFromVertex(p.getGeometry(), p);
		}

		return faceIdxs;
	}

	/**
	 * Holds a shared face index together with the start and end snap results it was found from.
	 */
	public static final class FindCommonFacesResult {
		public SnapResult s1;
		public SnapResult s2;
		public int faceIdx;
	}
	
	/**
	 * Scratch target for interpolated texture coordinates, overwritten for every point and edge.
	 */
	private static final Vector3Df tmpTexcoord = new Vector3Df();
	
	/**
	 * Appends the points once as new vertices and splices references to them into the index list
	 * right after each listed edge position, in reverse order for flipped edges; each owning
	 * face's vertex count grows by the number of points. Example: indices [0,1,2,3] forming one
	 * quad, edge 1, two points, coordCount 4: the indices become [0,1,4,5,2,3] and the face count
	 * goes from 4 to 6. The return value is the final coordinate array length minus 3, the offset
	 * of the last vertex's x.
	 */
	static int insertVertices(CEGeometry geom,
			final IntList edgeFaceIdxs,
			final IntList edgeIdxs,
			final List<Vector3Df> points,
			final List<Boolean> edgeFlipped,
			final List<Vector3Df> newTexcoords,
			boolean removeDuplicatePoints) {

		float[] coords = geom.getVertexAttr()[0];
		int[] indices = geom.getIndices()[0];
		int[] faceIndices = geom.getFaces()[0];
		int coordCount = coords.length / 3;

		int[] innercontours = null;
		if (geom.hasHoles())
			innercontours = geom.getFaces()[2];

		float[] texcoords = null;
		int[] texcoordIndices = null;
		int texcoordCount = 0;

		if (geom.getVertexAttr().length > 1) {
			texcoords = geom.getVertexAttr()[1];
			texcoordCount = texcoords.length / 2;
		}

		if (geom.getIndices().length > 1) {
			texcoordIndices = geom.getIndices()[1];
		}

		// Sorting lets editShift add up from left to right. edgeFaceIdxs and edgeFlipped are still
		// read by position afterward, so they must already match ascending edge order.
		edgeIdxs.sort();

		boolean hasTexcoords = texcoords != null && texcoordIndices != null;

		float[] addedTexcoords = null;
		int[] addeTexcoordIndices = null;

		if (hasTexcoords) {
			// Texture coordinates are allocated per edge and per point, because every edge gets
			// its own copies. Coordinates are allocated once per point, because all edges share
			// the new vertices.
			addedTexcoords = new float[points.size() * 2 * edgeIdxs.size()];
			addeTexcoordIndices = new int[points.size() * edgeIdxs.size()];
		}


		float[] addCoords = new float[points.size() * 3];
		int[] addIndices = new int[points.size() * edgeIdxs.size()];

		int addCoordIndex = 0;


		for (Vector3Df p : points) {

			addCoords[addCoordIndex++] = p.c[0];
			addCoords[addCoordIndex++] = p.c[1];
			addCoords[addCoordIndex++] = p.c[2];
		}


		int addTexcoordIndex = 0;
		if (addedTexcoords != null) {

			for (int i = 0; i < edgeIdxs.size(); i++) {
				C3DBufferGeometry.Edge e = geom.getComponents().getEdges()[edgeIdxs.get(i)];

				for (int j = 0; j < points.size(); j++) {
					// Without supplied texcoords each edge interpolates its own; supplied ones are
					// reused unchanged for every edge.
					if (newTexcoords == null) {
						e.interpolateTexcoords(points.get(j), tmpTexcoord);

						addedTexcoords[addTexcoordIndex++] = tmpTexcoord.c[0];
						addedTexcoords[addTexcoordIndex++] = tmpTexcoord.c[1];
					}else{

						Vector3Df texcoord = newTexcoords.get(j);
						addedTexcoords[addTexcoordIndex++] = texcoord.c[0];
						addedTexcoords[addTexcoordIndex++] = texcoord.c[1];
					}
				}
			}

		}

		// fill addIndices with dummy
		for (int i = 0; i < addIndices.length; i++) {
			addIndices[i] = 0;

			if (addeTexcoordIndices != null) {
				addeTexcoordIndices[i] = 0;
			}
		}

		float[] newCoords = ArrayUtilities.append(coords, addCoords);
		int[] newIndices = ArrayUtilities.append(indices, addIndices);
		// Face counts are changed below, so a copy keeps the geometry's own array untouched until
		// set is called.
		int[] newFaceIndices = faceIndices.clone();

		if (hasTexcoords) {
			texcoords = ArrayUtilities.append(texcoords, addedTexcoords);
			texcoordIndices = ArrayUtilities.append(texcoordIndices, addeTexcoordIndices);
		}

		// now we perform a shift wich is different for each profile edge
		// and replace the dummy values
		//
		int editShift = 0;

		for (int e = 0; e < edgeIdxs.size(); e++) {
			int edgeIdx = edgeIdxs.get(e);

			// Earlier insertions push this edge right by the number of indices already inserted.
			int faceIdxShifted = edgeIdx + editShift;
			int faceIdx = edgeFaceIdxs.get(e);

			// we have to do replacements and shifts till the faceIdx
			for (int i = newIndices.length - points.size() - 1; i > faceIdxShifted; i--) {

				// Moves the tail right by the number of points, from the back so nothing is
				// overwritten. The appended zero entries are shifted along with it.
				newIndices[i + points.size()] = newIndices[i];
				if (texcoordIndices != null) {
					texcoordIndices[i + points.size()] = texcoordIndices[i];
				}
			}

			// now we can distinguish between the direction
			for (int i = 0; i < points.size(); i++) {
				newIndices[faceIdxShifted + 1 + i] = edgeFlipped.get(e) ? coordCount + points.size() - 1 - i : coordCount + i;

				if (texcoordIndices != null) {

					int idx = (edgeFlipped.get(e) ? texcoordCount + points.size() - 1 - i : texcoordCount + i);
					// Each edge's texcoords were appended as a separate block in sorted edge
					// order, so block e starts at e times the point count.
					texcoordIndices[faceIdxShifted + 1 + i] = idx + (e * points.size());
				}
			}

			// grow the face by the inserted points and shift the following edges
			newFaceIndices[faceIdx] += points.size();
			editShift += points.size();
		}

		float[] finalCoords = newCoords;

		if (removeDuplicatePoints) {
			// Only the newly added vertex range is merged into nearby vertices, within 0.0001, and
			// the index array is rewritten to match.
			finalCoords = IC3DGeometryContainerUtils.mergeVertices(newCoords, newIndices, newFaceIndices,
					new IC3DGeometryContainerUtils.IntFilterRange(coordCount, newCoords.length / 3), 0.0001f,
					ShapeOperations.preventDuplicateIndicesInFaces);
		}

		if (hasTexcoords) {
			geom.set(new C3DGeometryData(
					finalCoords,
					texcoords,
					newIndices,
					texcoordIndices,
					newFaceIndices,
					innercontours,
					geom.getFaces()[1],
					(IC3DMaterial[]) geom.getMaterials()));
		}else
			CEGeometry.setNoVertexAttr(geom, finalCoords, newIndices, newFaceIndices, innercontours);

		return finalCoords.length - 3;
	}


	/**
	 * Null input gives null. Otherwise null is returned if the layer is hidden, locked, not
	 * visible in the visible variant, or no longer in the model's list. If it is still listed, the
	 * list's equal element is returned, which may be a different instance.
	 */
	public static CELayer updateLayerReference(final CELayer layer, final CEModel model) {

		CELayer returnLayer = layer;

		if (returnLayer != null) {

			CEVariant visibleVariant = getVisibleVariant(model);
			if (!returnLayer.isVisible() || returnLayer.getGroupHierarchyLockState() || !visibleVariant.isVisible(returnLayer))
				return null;

			int idx = model.getLayers().indexOf(returnLayer);
			if (idx != -1)
				returnLayer = model.getLayers().get(idx);
			else
				returnLayer = null;
		}

		return returnLayer;
	}

	/**
	 * Falls back to the model's active variant when the active workbench part is not a CE3DView.
	 */
	public static CEVariant getVisibleVariant(final CEModel model)
	{
		IWorkbenchPart part = WorkbenchUtilities.getActivePart();
		if (part instanceof CE3DView)
			return ((CE3DView)part).getSelectedVariant();

		return model.getVariants().getActiveVariant();
	}

	/**
	 * Keeps the layers visible in the variant, in input order.
	 */
	public static <T extends CELayer> List<T> filterLayers(final Collection<T> layers, final CEVariant variant)
	{
		final List<T> ret = new ArrayList<>(layers.size());
		for (final T l : layers)
		{
			if (l.getVariants().isVisible(l, variant))
				ret.add(l);
		}

		return ret;
	}

	public static List<CELayer> getHeightmapLayers(final CEModel model, final CEVariant variant)
	{
		return filterLayers(model.findAttributeLayers(CGABackendInfo.Type.FLOAT, "elevation"), variant);
	}
}

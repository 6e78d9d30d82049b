/*
 * Splits one face of a shape into two along a line and builds a replacement shape, all inside the
 * constructor. splitShape copies the source geometry with the face's corner loop cut in two and
 * records the two face indices and whether the line closes on itself. handlePolyline then inserts
 * the line's interior points, and handleHoles re-homes the face's hole definitions. Both read the
 * fields that splitShape set. dodo and undo only swap the prepared shapes, attribute maps and
 * split-line object in the layers and selection.
 */
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.StreetWidthUtils;
import com.talmetra.ceshape.ShapeOperations.CombineFacesState;
import com.talmetra.ceshape.ShapeOperations.InsertVerticesState;
import com.talmetra.ceshape.ShapeOperations.ReverseNormalState;
import com.talmetra.ceshape.ShapeOperations.SetHoleState;
import com.talmetra.ceshape.commands.SubtractShapesCommand;
import com.talmetra.ceshape.commands.SubtractShapesCommand.FaceSubtractor;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.EditOperations.DeleteSceneElementState;
import com.talmetra.cga.CESingleDerivableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Vertex;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;

/**
 * An undoable operation whose geometry is fully computed at construction; later dodo/undo calls
 * only exchange sourceShape and newShape, so repeating them costs no recomputation.
 */
public class SplitShapeState extends ShapeOperation {
	/**
	 * Holds null when splitShape received no face; dodo and undo then do nothing.
	 */
	private CESingleDerivableSource newShape = null;
	
	public CESingleDerivableSource getNewShape() {
		return newShape;
	}

	private final CEModel model;
	
	private CESingleDerivableSource sourceShape = null;
	/**
	 * Snapshot of the source shape's attributes, written back into the model map by undo.
	 */
	private CEObjectAttributeMap oldAttributes = new CEObjectAttributeMap();
	/**
	 * Attributes copied onto newShape with street widths stripped, written into the model map by
	 * dodo.
	 */
	private CEObjectAttributeMap newAttributes = new CEObjectAttributeMap();
	
	/**
	 * Index of the first resulting face, which is the original face index; stays -1 if splitShape
	 * returned early.
	 */
	private int newFaceIdx1 = -1;
	/**
	 * Index of the second resulting face, always newFaceIdx1 + 1 once set.
	 */
	private int newFaceIdx2 = -1;
	/**
	 * Written by splitShape and read by handlePolyline, so splitShape must run first. It is true
	 * when the line starts and ends on the same vertex, or on the same edge at points within 1e-6
	 * of each other.
	 */
	private boolean startEqualsEnd = false;
	
	private CELayer layer;
	private boolean forceSelection = false;
	
	/**
	 * Layer holding the drawn split line; the line object is taken out of it on dodo and put back
	 * on undo.
	 */
	private CELayer layerSplitline = null;
	private Collection<ICELayerObject> splitLineObject = new ArrayList<ICELayerObject>();

	public Set<IC3DObject> getIC3DObjectsToAdd() {
		Set<IC3DObject> set = new HashSet<IC3DObject>(1);
		set.add(newShape);
		return set;
	}
	
	/**
	 * Either startVertex or startEdge must be non-null, since one of them supplies the source
	 * shape. points must hold at least the start and end point, in order.
	 */
	public SplitShapeState(CEModel model, ICELayerObject lineObject, List<Vector3Df> points, Vertex startVertex, Edge startEdge, Vertex endVertex, Edge endEdge, Face face) {
		super(model != null ? model.getOrigin() : null, I18N.SPLIT_SHAPE.value());
		this.model = model;
		
		// The cast assumes the container of the picked vertex or edge is a
		// CESingleDerivableSource.
		sourceShape = (CESingleDerivableSource) (startVertex != null ? startVertex.getContainer() : startEdge.getContainer());
		
		layer = sourceShape.getLayer();
		if(lineObject != null) {
			splitLineObject.add(lineObject);
			layerSplitline = lineObject.getLayer();
		}
		
		if(model != null)
			forceSelection = ShapeOperations.selectionContainsSuperobj(model.getSelectionProvider().getSelection(), sourceShape);
		
		assert points.size() >= 2;
		Vector3Df startPoint = points.get(0);
		Vector3Df endPoint = points.get(points.size() - 1);
		
		List<Vector3Df> interiorPoints = null;
		List<Vector3Df> interiorTexcoords = null;
		
		Vector3Df faceNormal = null;
		
		// With more than two points the line is a polyline. The face normal and interior points
		// are captured here, from the unsplit face, because handlePolyline needs the original
		// orientation.
		if(points.size() > 2) {
			faceNormal = face.getNormal();
			interiorPoints = points.subList(1, points.size() - 1);
			
			// Texture coordinates for the interior points are interpolated on the original face
			// before it is replaced.
			if(face.getContainer().hasTextures()) {
				interiorTexcoords = new ArrayList<Vector3Df>();
				for(Vector3Df p : interiorPoints) {
					Vector3Df t = face.interpolateTexcoord(p);
					interiorTexcoords.add(t);
				}
			}
		}

		IntList newFaceIndices = new IntList();
		// newFaceIndices gets exactly two entries when face is non-null, and stays empty when
		// splitShape returns null.
		newShape = splitShape(model, sourceShape, startVertex, startEdge, startPoint, endVertex, endEdge, endPoint, newFaceIndices, face);
		if(newFaceIndices.size() == 2) {
			newFaceIdx1 = newFaceIndices.get(0);
			newFaceIdx2 = newFaceIndices.get(1);
		}
		
		// Only polylines need extra vertices; a two-point line is already the straight edge that
		// splitShape created.
		if(interiorPoints != null)
			handlePolyline(points, interiorPoints, interiorTexcoords, faceNormal);

		//if the original face had any hole definitions, they have to be re-assigned
		//we have to distinguish between untouched holes and split holes
		//the ones not hit by the split are re-assigned (no recalc)
		//the ones who are "hit" are re-calculated, this can happen in 3 ways:
		//a) they are completely inside the split part (only re-assign necessary)
		//b) they are completely outside the split part (only re-assign necessary)
		//c) they intersect the split line: full calculation necessary
		if(sourceShape.hasHoles() && sourceShape.getGeometry().getHoleHelper().hasHoles(face.getIndex()))
			handleHoles(newShape, face.getIndex());
	}
	
	//inserts the interior points of the split line into the split edge
	private void handlePolyline(List<Vector3Df> points, List<Vector3Df> interiorPoints, List<Vector3Df> interiorTexcoords, Vector3Df faceNormal) {
		// Both resulting faces are searched, because the shared split edge appears once in each
		// face.
		IntList faceIndices = new IntList();
		faceIndices.add(newFaceIdx1);
		faceIndices.add(newFaceIdx2);

		//search the split edge in the new faces
		Vector3Df startPoint = points.get(0);
		Vector3Df endPoint = points.get(points.size() - 1);
		
		List<Boolean> splitEdgeFlags = new ArrayList<Boolean>();
		// Each flag is false when the found edge runs start to end and true when it runs end to
		// start.
		List<Edge> splitEdges = findSplitEdge(newShape, startPoint, endPoint, splitEdgeFlags, faceIndices);

		boolean reverse = false;
		// For a closed loop, the last point repeats the first, so it is dropped before computing
		// the loop's normal. A loop oriented the same way as the face gets all flags forced to
		// true so the inserted points keep the face's winding.
		if(startEqualsEnd) {
			Vector3Df polylineNormal = GeometryUtilities.calculateNormal(points.subList(0, points.size() - 1));
			if(faceNormal != null && polylineNormal != null) {
				reverse = faceNormal.dot(polylineNormal) > 0.0f; //maintain old normal
			}
		}
		
		// If no edge joins the two endpoints, nothing is inserted and no normal is checked.
		if(splitEdges.size() > 0) {
			if(reverse) {
				for (int i = 0; i < splitEdgeFlags.size(); i++)
					splitEdgeFlags.set(i, Boolean.TRUE);
			}
			
			InsertVerticesState ops = new InsertVerticesState(splitEdges, interiorPoints, splitEdgeFlags, interiorTexcoords);
			// Executed immediately, so the vertex insertion is already part of newShape when this
			// state is first done.
			ops.dodo();
			
			List<Face> changeFaces = new ArrayList<Face>();
			Face f = newShape.getFace(newFaceIdx2);
			
			// faceNormal is non-null here, since this method only runs for three or more points. A
			// negative dot product means the insertion flipped that face against the original
			// orientation.
			if(f.getNormal().dot(faceNormal) < 0.0f)
				changeFaces.add(f);
			f = newShape.getFace(newFaceIdx1);
			if(f.getNormal().dot(faceNormal) < 0.0f)
				changeFaces.add(f);

			// The flip is skipped entirely when there is no model to run the reverse-normal
			// operation against.
			if(changeFaces.size() > 0 && model != null) {
				ReverseNormalState op = new ShapeOperations.ReverseNormalState(model, changeFaces);
				//perform now to undo
				ShapeOperations.reverseNormals(OP.DO, model, op);
			}
		}		
	}
	
	
	/**
	 * Starts by re-homing holes on the two split faces, and returns at once when no hole crosses
	 * the split line. Crossing unfilled holes are later cut out of newShape; crossing filled holes
	 * are rebuilt as faces merged back into it.
	 */
	private void handleHoles(CESingleDerivableSource newShape, int faceIndex) {
		ClassifiedHoles holes = reassignAndClassifyHoles(newShape, faceIndex);
		
		if(holes.intersectedFilledHoles.isEmpty() && holes.intersectedUnfilledHoles.isEmpty())
			return; //no work to do, thank god
		
		//intersected filled & unfilled-holes are now new surfaces - add them to the new shape and reassign holes (no recalc)
		
		CESingleDerivableSource unfilledSplitSurface = null;
		
		if(!holes.intersectedUnfilledHoles.isEmpty()) {
			// Built before any face is deleted, so the hole indices still address the right faces
			// of newShape.
			unfilledSplitSurface = FaceSubtractor.combineFacesIntoNewShape(holes.intersectedUnfilledHoles, newShape);
		}
		
		if(!holes.intersectedFilledHoles.isEmpty()) {
			// Holds untouched filled holes first, then untouched unfilled ones. That order is why
			// setHoleRelations treats the first untouchedFilledHoles.size() entries as filled.
			IntList untouchedFilledHoles = holes.getUntouchedHolesList();
			CESingleDerivableSource untouchedSplitSurface = untouchedFilledHoles.isEmpty() ? 
					null : 
					FaceSubtractor.combineFacesIntoNewShape(untouchedFilledHoles, newShape);
			CESingleDerivableSource filledSplitSurface = FaceSubtractor.combineFacesIntoNewShape(holes.intersectedFilledHoles, newShape);

			//get hole relations
			HoleHelper holeHelper = newShape.getGeometry().getHoleHelper();
			
			//delete the hole faces from the new shape
			deleteSurfaces(holes.getAllHolesList(), newShape);
			
			// The copies are merged into newShape in the list's order: newShape, then untouched
			// holes, then the intersected filled holes.
			List<CESingleDerivableSource> combineList = new ArrayList<CESingleDerivableSource>(1);
			combineList.add(newShape);
			if(untouchedSplitSurface != null)
				combineList.add(untouchedSplitSurface); //new parent for all untouched holes has been allocated
			combineList.add(filledSplitSurface);
			CombineFacesState combine = new CombineFacesState(model, Collections.unmodifiableList(combineList), filledSplitSurface, filledSplitSurface, newShape);
			combine.perform(OP.DO, model);
			
			if(untouchedSplitSurface != null) {
				// Relations are only rebuilt for untouched holes. The intersected filled holes
				// come back as ordinary faces.
				setHoleRelations(untouchedFilledHoles, holeHelper, newShape, untouchedSplitSurface, combine, holes.untouchedFilledHoles.size());
			}
		}

		if(!holes.intersectedUnfilledHoles.isEmpty()) {
			// When the filled branch already ran, getAllHolesList deleted these faces too;
			// otherwise they are still present and are removed here.
			if(holes.intersectedFilledHoles.isEmpty()) {
				deleteSurfaces(holes.intersectedUnfilledHoles, newShape);
			}

			// The merged unfilled-hole surface is subtracted from newShape and then deleted, so it
			// only served as a temporary cutting shape.
			SubtractShapesCommand.subtractFaces(model, Collections.singleton(newShape), unfilledSplitSurface, false);
			DeleteSceneElementState delete = new DeleteSceneElementState(model, new Object[] {unfilledSplitSurface}, true, true);
			EditOperations.deleteSceneSelection(OP.DO, model, WorkbenchUtilities.getActivePart(), delete);
		}
	}
	
	/**
	 * For the i-th untouched hole, finds its old parent face and follows both parent and hole
	 * through the combine's index remapping, then records the pairing in newShape. A parent that
	 * was split into several faces is resolved by testing which part contains the hole's outline.
	 */
	private void setHoleRelations(IntList untouchedFilledHoles, HoleHelper holeHelper, CESingleDerivableSource newShape, CESingleDerivableSource split, CombineFacesState combine, int untouchedFilledHoleCount) {
		for (int i = 0; i < untouchedFilledHoles.size(); i++) {
			int oldParentHoleIdx = untouchedFilledHoles.get(i);
			
			//lookup new holeParent id in newShape
			int parentFace = holeHelper.getParentOuter(oldParentHoleIdx);
			
			IntList newParents = combine.getNewSplitRemappedFaceIndex(newShape, parentFace);
			// Uses i as the face index within split, matching the position of that hole in the
			// list passed to combineFacesIntoNewShape.
			IntList newKids = combine.getNewSplitRemappedFaceIndex(split, i);
			
			// A hole is skipped when its parent vanished or when the hole maps to zero or several
			// faces, since no single relation can be set.
			if(newParents.isEmpty() || newKids.size() != 1)
				continue;
			
			int newParent;
			if(newParents.size() == 1) {
				newParent = newParents.get(0);
			} else {
				//pick correct new part to attach to by merely checking ownership
				Vector3Df n = split.getFace(i).getNormal();
				List<Vector3Df> splitPositions = IC3DGeometryContainerUtils.getFacePositions(i, split);
				
				int newParentIndex = -1;
				for (int j : newParents) {
					List<Vector3Df> newParentPositions = IC3DGeometryContainerUtils.getFacePositions(j, newShape);
					if(IC3DGeometryContainerUtils.isPolylineInsideFace(splitPositions, newParentPositions, n, false)) {
						newParentIndex = j;
						break;
					}
				}
				
				if(newParentIndex == -1)
					continue; //this should never happen
				
				newParent = newParentIndex;
			}
			
			//assign the new relation
			int kid = newKids.get(0);
			// The last argument marks the hole as filled. For example, with 2 filled and 3
			// unfilled untouched holes, only i = 0 and 1 pass true.
			new SetHoleState(newShape, newParent, kid, i < untouchedFilledHoleCount).perform(OP.DO, model);
		}
	}
	
	/**
	 * Sorts a face's old hole indices by two properties: whether the split line crosses the hole,
	 * and whether the hole is filled.
	 */
	private static class ClassifiedHoles {

		public IntList untouchedFilledHoles = new IntList();
		public IntList untouchedUnfilledHoles = new IntList();
		public IntList intersectedFilledHoles = new IntList();
		public IntList intersectedUnfilledHoles = new IntList();
		
		/**
		 * The first flag picks crossed versus untouched, the second picks filled versus unfilled.
		 */
		public IntList getHoleList(boolean intersectHole, boolean filledHole) {
			return intersectHole ? (filledHole ? intersectedFilledHoles : intersectedUnfilledHoles) : (filledHole ? untouchedFilledHoles : untouchedUnfilledHoles);
		}
		
		public IntList getUntouchedHolesList() {
			IntList untouched = new IntList();
			untouched.addAll(untouchedFilledHoles);
			untouched.addAll(untouchedUnfilledHoles);
			
			return untouched;
		}
		
		/**
		 * The order is untouched filled, untouched unfilled, crossed filled, crossed unfilled,
		 * with no de-duplication.
		 */
		public IntList getAllHolesList() {
			IntList all = new IntList();
			all.addAll(untouchedFilledHoles);
			all.addAll(untouchedUnfilledHoles);
			all.addAll(intersectedFilledHoles);
			all.addAll(intersectedUnfilledHoles);
			
			return all;
		}
	}

	/**
	 * All indices are resolved to Face objects before the delete runs, so they are read against
	 * the unmodified shape.
	 */
	private void deleteSurfaces(IntList faces, CESingleDerivableSource shape) {
		Object[] holeFaces = collectHoleFaces(faces, shape);
		DeleteSceneElementState delete = new DeleteSceneElementState(model, holeFaces, true, true);
		EditOperations.deleteSceneSelection(OP.DO, model, WorkbenchUtilities.getActivePart(), delete);
	}
	
	private Object[] collectHoleFaces(IntList faces, CESingleDerivableSource shape) {
		Object[] res = new Object[faces.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = shape.getFace(faces.get(i));
		}
		
		return res;
	}

	//re-assign the indices of the split parts to connect the hole definitions
	//reconstruct the split parts
	private ClassifiedHoles reassignAndClassifyHoles(CESingleDerivableSource shape, int faceIndex) {
		// Runs after splitShape, so faceIndex is the first part of the split and faceIndex + 1 the
		// second.
		HoleHelper holeHelper = shape.getGeometry().getHoleHelper();
		int newFaceIndex = faceIndex + 1;
		
		// Holes that cross the line are removed from oldHoles inside the loop, leaving only the
		// holes that still belong to a part.
		IntList oldHoles = holeHelper.getHoles(faceIndex);
		Vector3Df faceNormal = shape.getFace(faceIndex).getNormal();
		List<Vector3Df> faceIndexPositions = IC3DGeometryContainerUtils.getFacePositions(faceIndex, shape);
		List<Vector3Df> newFaceIndexPositions = IC3DGeometryContainerUtils.getFacePositions(newFaceIndex, shape);

		ClassifiedHoles cls = new ClassifiedHoles();
		
		// Becomes true as soon as any hole lies outside the first part, meaning the hole table
		// must be rewritten.
		boolean recalc = false;
		IntList reassign = new IntList();
		for (int i = 0; i < oldHoles.size(); i++) {
			int oldHoleIdx = oldHoles.get(i);

			boolean filledHole = holeHelper.isFilledHole(oldHoleIdx);
			
			//check if hole is completely inside faceIndex
			//otherwise, either the hole is inside newFaceIndex or it is cutting either face
			List<Vector3Df> oldHolePositions = IC3DGeometryContainerUtils.getFacePositions(oldHoleIdx, shape);
			// A hole fully inside the first part keeps its current parent and only needs
			// classifying.
			if(IC3DGeometryContainerUtils.isPolylineInsideFace(oldHolePositions, faceIndexPositions, faceNormal, false)) {
				cls.getHoleList(false, filledHole).add(oldHoleIdx);
				continue; //nothing to do for proper holes
			}
			
			//the hole is not really related to faceIndex, check if it needs reassignment
			recalc = true;
			// A hole fully inside the second part is queued to move to newFaceIndex and still
			// counts as untouched.
			if(IC3DGeometryContainerUtils.isPolylineInsideFace(oldHolePositions, newFaceIndexPositions, faceNormal, false)) {
				reassign.add(oldHoleIdx);
				cls.getHoleList(false, filledHole).add(oldHoleIdx);
				continue;
			}
			
			//it intersects, it needs re-calc
			
			//re-calc is necessary because at this point we cannot tell what faces the surface intersects
			//if we splitted one of the faces, it's easy, but otherwise there could be N*faces
			//and %probably% the old indices are broken, because mostly split lines are used for adding polys
			//where perimeter points merely take the place of old hole points
			
			//so the hole is parent to kids A and B
			//some might be completely inside or outside
			//and some might be intersected
			//this information is used to reassign and recalc
			cls.getHoleList(true, filledHole).add(oldHoleIdx);
			// Stepping i back after the removal keeps the next hole from being skipped. For
			// example, with holes [7, 9, 11] and 9 crossing at i = 1, the list becomes [7, 11] and
			// i returns to 1, which is 11.
			oldHoles.remove(i);
			i--; //we need to rescan the current index
		}

		// Every hole lay inside the first part, so the hole table is already correct.
		if(!recalc)
			return cls; //work here is done
		
		//merge intersecting holes into new surface
		if(!reassign.isEmpty())
			holeHelper.reassignHoles(faceIndex, newFaceIndex, reassign);
		else if(oldHoles.isEmpty()) {
			// No hole moved and none remained, so faceIndex no longer acts as an outer face.
			holeHelper.removeOuter(faceIndex);
		}
		
		// Writes the helper's rebuilt table back into the shape's hole array, faces slot 2, as an
		// executed operation.
		SetHoleState setter = new SetHoleState(shape, shape.getFaces()[2], holeHelper.createArray());
		setter.perform(OP.DO, model);
		
		return cls;
	}

	
	/**
	 * @return the new shape or null if no face is given
	 */
	private CESingleDerivableSource splitShape(CEModel model, CESingleDerivableSource shape, Vertex startVertex, Edge startEdge, Vector3Df startPoint, Vertex endVertex, Edge endEdge, Vector3Df endPoint, 
			IntList newFaceIndices, Face face) {
		
		// Cleared first so the caller can rely on the list holding exactly the indices added at
		// the end.
		if(newFaceIndices != null)
			newFaceIndices.clear();
		
		// Slot 0 holds positions as 3 floats per vertex and corner indices; slot 1 holds texture
		// coordinates as 2 floats each.
		final float[] vertexAttr = shape.getVertexAttr()[0];
		final int[] indices = shape.getIndices()[0];
		final float[] texcoordAttr = shape.hasTextures() ? shape.getVertexAttr()[1] : null;
		final int[] texcoordIndices = shape.hasTextures() ? shape.getIndices()[1] : null;

		// Vertex ends match by index within one container. Edge ends match by absolute edge index
		// plus a 1e-6 distance check, because two different points on one edge are an ordinary
		// split.
		startEqualsEnd = (startVertex != null && endVertex != null && startVertex.getContainer() == endVertex.getContainer() &&
					startVertex.getIndex() == endVertex.getIndex()) ||
					 (startEdge != null && endEdge != null && startEdge.getContainer() == endEdge.getContainer() &&
				     startEdge.getAbsoluteIndex() == endEdge.getAbsoluteIndex() && startPoint.distance(endPoint) < 1.0e-6f);
		
		int newVertex1 = 0;
		int newVertex2 = 0;
		int newTexcoord1 = 0;
		int newTexcoord2 = 0;
		
		// Works on copies so the source shape stays intact for undo.
		float[] newVertexAttr = Arrays.copyOf(vertexAttr, vertexAttr.length);
		float[] newTexcoordAttr = null;
		if(texcoordAttr != null)
			newTexcoordAttr = Arrays.copyOf(texcoordAttr, texcoordAttr.length);
		
		float[] texcoord;
		
		// A start on an edge appends a new vertex. For example, 10 vertices occupy 30 floats;
		// appending 3 gives 33, and 33 / 3 - 1 = 10 is the new index.
		if(startEdge != null) {
			newVertexAttr = ArrayUtilities.append(newVertexAttr, startPoint.c);
			newVertex1 = (newVertexAttr.length / 3 - 1);
			if(newTexcoordAttr != null) {
				texcoord = startEdge.interpolateTexcoords(startPoint, null).c;
				newTexcoordAttr = ArrayUtilities.append(newTexcoordAttr, new float[] { texcoord[0], texcoord[1] });
				newTexcoord1 = (newTexcoordAttr.length / 2 - 1);
			}
		}
		
		// An end on an edge gets its own vertex unless the loop is closed, in which case it reuses
		// the start vertex.
		if(endEdge != null) {
			if(startEqualsEnd)
				newVertex2 = newVertex1; //single point for split
			else {
				newVertexAttr = ArrayUtilities.append(newVertexAttr, endPoint.c);
				newVertex2 = (newVertexAttr.length / 3 - 1);
				if(newTexcoordAttr != null) {
					texcoord = endEdge.interpolateTexcoords(endPoint, null).c;
					newTexcoordAttr = ArrayUtilities.append(newTexcoordAttr, new float[] {texcoord[0], texcoord[1] });
					newTexcoord2 = (newTexcoordAttr.length / 2 - 1);
				}
			}
		}

		//dissect
		int[] faces = shape.getFaces()[0];
		int faceIndex;
		if(face != null) {
			faceIndex = face.getIndex();
		} else {
			// The vertex arrays built above are discarded, and the constructor then sees no face
			// indices.
			return null;
		}
		IntList f = new IntList();
		IntList fc = new IntList();
		int firstIdx = -1;
		int secondIdx = -1;
		// Copies the face's corner loop into f, inserting a new vertex right after corner i1 when
		// edge i1 to i2 is the picked edge. firstIdx and secondIdx record where the split ends sit
		// in f. Example: corners [a, b, c, d], start on edge b-c and end at d give f = [a, b, n1,
		// c, d], firstIdx 2, secondIdx 4.
		for (int i = face.getFirstEdgeIndex(); i < face.getFirstEdgeIndex() + face.getEdgeCount(); i++) {
			f.add(indices[i]);
			if(texcoordIndices != null)
				fc.add(texcoordIndices[i]);
			
			//check if vertex1/vertex2 matches some vertex in face
			int i1 = indices[i];
			// The successor of the last corner wraps to the face's first corner.
			int i2 = indices[i + 1 >= face.getFirstEdgeIndex() + face.getEdgeCount() ? i + 1 - face.getEdgeCount() : i + 1];
			
			if(firstIdx == -1) {
				if(startVertex != null) {
					if(startVertex.getIndex() == i1)
						firstIdx = f.size() - 1;
				} else if(startEdge != null) {
					if((startEdge.getVertexIndex(0) == i1 && startEdge.getVertexIndex(1) == i2) ||
					   (startEdge.getVertexIndex(1) == i1 && startEdge.getVertexIndex(0) == i2)) {
						
						f.add(newVertex1);
						if(texcoordIndices != null)
							fc.add(newTexcoord1);
						firstIdx = f.size() - 1;
					}
				}
			}
			
			if(secondIdx == -1) {
				if(endVertex != null) {
					if(endVertex.getIndex() == i1)
						secondIdx = f.size() - 1;
				} else if(endEdge != null) {
					if((endEdge.getVertexIndex(0) == i1 && endEdge.getVertexIndex(1) == i2) ||
					   (endEdge.getVertexIndex(1) == i1 && endEdge.getVertexIndex(0) == i2)) {
						
						if(!startEqualsEnd) {
							f.add(newVertex2);
							if(texcoordIndices != null)
								fc.add(newTexcoord2);
							secondIdx = f.size() - 1;
						} else {
							// A closed loop on an edge splits at a single position in f.
							secondIdx = firstIdx;
						}
					}
				}
			}
		}

		//make sure firstIdx is before secondIdx
		if(firstIdx > secondIdx) {
			int t = firstIdx;
			firstIdx = secondIdx;
			secondIdx = t;
		}
		
		//special case: the split is directly done passing two edges, but we need to know at which edge
		if(secondIdx == firstIdx + 1 && startVertex == null && endVertex == null) {
			Vector3Df fp = shape.getVertexPosition(f.get(firstIdx == 0 ? f.size() - 1 : firstIdx - 1));
			Vector3Df sp = startPoint;
			Vector3Df ep = endPoint;
			
			Vector3Df normed = sp.sub(fp);
			
			float sdist = sp.dot(normed);
			float edist = ep.dot(normed);
			
			if(sdist > edist) {
				int tmp = f.get(secondIdx);
				f.set(secondIdx, f.get(firstIdx));
				f.set(firstIdx, tmp);
				
				if(texcoordIndices != null) {
					int tmpT = fc.get(secondIdx);
					fc.set(secondIdx, fc.get(firstIdx));
					fc.set(firstIdx, tmpT);
				}
			}
		}

		//create 2 faces
		int[] f1 = new int[f.size() + firstIdx - secondIdx + (startEqualsEnd ? 0 : 1)];
		int[] f2 = new int[secondIdx - firstIdx + 1];

		int i0;
		int texi0;
		int i1 = 0;
		int i2 = 0;
		
		int[] tf1 = null;
		int[] tf2 = null;
		int texi1 = 0;
		int texi2 = 0;

		if(shape.hasTextures()) {
			tf1 = new int[f1.length];
			tf2 = new int[f2.length];
		}
		
		for (int i = 0; i < f.size(); i++) {
			i0 = f.get(i);
			
			texi0 = -1;
			if(tf1 != null) {
				texi0 = fc.get(i);
			}
			
			//add the vertices to the 2 faces
			if(i <= firstIdx || i >= secondIdx) {
				f1[i1++] = i0;
				if(tf1 != null)
					tf1[texi1++] = texi0;
			}
			if(i >= firstIdx && i <= secondIdx) {
				f2[i2++] = i0;
				if(tf2 != null)
					tf2[texi2++] = texi0;
			}
		}

		//NOTE: for startEqualsEnd mode, we're double registering the start point - this is considered safe
		
		//add second split to face1
		if(startEqualsEnd) {
			// In a closed loop f1 holds all of f, and the shared vertex is written a second time
			// so the outer loop passes through it twice.
			f1 = ArrayUtilities.insert(f1, f1[firstIdx], firstIdx);
			if(tf1 != null)
				tf1 = ArrayUtilities.insert(tf1, tf1[firstIdx], firstIdx);
		}

		// The old face's run is replaced by f1, and f2 is spliced in directly after it. f2 thus
		// becomes face faceIndex + 1, and every later face shifts by one.
		int[] indices1 = ArrayUtilities.splice(indices, face.getFirstEdgeIndex(), face.getEdgeCount(), f1);
		int[] indices2 = ArrayUtilities.splice(indices1, face.getFirstEdgeIndex() + f1.length, 0, f2);
		
		int[] indicesTex1 = null;
		int[] indicesTex2 = null;
		if(tf1 != null) {
			indicesTex1 = ArrayUtilities.splice(texcoordIndices, face.getFirstEdgeIndex(), face.getEdgeCount(), tf1);
			indicesTex2 = ArrayUtilities.splice(indicesTex1, face.getFirstEdgeIndex() + tf1.length, 0, tf2);
		}
		
		// The corner-count table mirrors the splice: f2's count is inserted after the face and
		// f1's count overwrites it.
		int[] newFaces = ArrayUtilities.insert(faces, f2.length, faceIndex + 1);
		newFaces[faceIndex] = f1.length;

		if(newFaceIndices != null) {
			newFaceIndices.add(faceIndex);
			newFaceIndices.add(faceIndex + 1);
		}
		
		float[] vertices = newVertexAttr;
		int[] vertexIndices = indices2;
		int[] texcoordFaces = indicesTex2;
		
		int[] texcoordIndexAttr = texcoordFaces;
		
		float[] texattr = newTexcoordAttr;

		// Every material entry greater than faceIndex is increased by one to follow the face
		// inserted at faceIndex + 1.
		int[] materialIndices = Arrays.copyOf(shape.getFaces()[1], shape.getFaces()[1].length);
		for (int i = 0; i < materialIndices.length; i++) {
			if(materialIndices[i] > faceIndex)
				materialIndices[i]++;
		}

		Object texCoords = null;

		if(ShapeOperations.preventDuplicateIndicesInFaces)
			vertices = IC3DGeometryContainerUtils.fixDuplicateIndicesInFaces(vertices, vertexIndices, newFaces);
		
		int[] holes = shape.hasHoles() ? shape.getFaces()[2] : null;
		
		if(holes != null) {
			//this is easy as new faces are added in order after the faceIndex
			
			assert (newFaceIndices != null && newFaceIndices.get(0) == faceIndex && newFaceIndices.get(1) == faceIndex + 1);
			
			HoleHelper helper = new HoleHelper(holes);
			helper.splitFace(faceIndex);
			
			holes = helper.createArray();
		}
		
		CESingleDerivableSource newShape;
		// Without texture coordinates the positions-only constructor is used, and materialIndices
		// is not passed on.
		if(texattr == null) {
			newShape = new CESingleDerivableSource(model, shape.getName(), vertices, vertexIndices, newFaces, holes);
		}
		else {
			C3DGeometryData d = new C3DGeometryData(vertices, texattr, vertexIndices, texcoordIndexAttr, newFaces, holes, materialIndices, shape.getMaterials());
			newShape = new CESingleDerivableSource(model, shape.getName(), d);
		}

		//copy all relevant attributes
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(shape, model.getAttributeMap(), oldAttributes);
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(shape, model.getAttributeMap(), newShape, newAttributes);
		StreetWidthUtils.removeStreetWidths(newShape, newAttributes);
		newShape.setLayer(shape.getLayer());

		return newShape;
	}

	@Override
	public void dodo() {
		// A split that produced no shape leaves the model and layers untouched.
		if(newShape == null)
			return;
		
		newAttributes.copyInto(model.getAttributeMap());
		
		// The split line object is removed before the shapes are swapped, and undo restores it.
		if(layerSplitline != null)
			layerSplitline.modify(null, splitLineObject, false);
		layer.modify(Collections.singleton(newShape), Collections.singleton(sourceShape), false);

		Object[] objectsToSelect = new Object[] { newShape };
		if(layerSplitline != null) {
			// The selection gets the split line's layer, not the line object, appended after the
			// new shape, which stays the lead element.
			objectsToSelect = ArrayUtilities.append(objectsToSelect, layerSplitline);
		}
		
		ShapeOperations.setSelection(model, new LeadStructuredSelection(objectsToSelect, objectsToSelect[0]), forceSelection);
	}

	@Override
	public void undo() {
		if(newShape == null)
			return;
		
		oldAttributes.copyInto(model.getAttributeMap());
		
		if(layerSplitline != null)
			layerSplitline.modify(splitLineObject, null, false);
		
		// Puts the source shape back in place of the new one; any edits applied to newShape stay
		// on that object for a later dodo.
		layer.modify(Collections.singleton(sourceShape), Collections.singleton(newShape), false);
		ShapeOperations.setSelection(model, new LeadStructuredSelection(Collections.singleton(sourceShape)), forceSelection);
	}

	protected void relocateInner(OP op, double dx, double dy, double dz) {
		if(op == OP.DO) {
			// Only the shape currently in the layer is moved: newShape after DO, sourceShape
			// otherwise.
			MutableObjectsState.relocateMutables(Collections.singleton(newShape), dx, dy, dz);
		} else {
			MutableObjectsState.relocateMutables(Arrays.asList(sourceShape), dx, dy, dz);
		}
	}
	
	/**
	 * Returns every edge of the listed faces whose endpoints match start and end within 1e-6 in
	 * either direction. patchTexcoords receives one flag per edge: false when the edge runs start
	 * to end, true when it runs end to start.
	 */
	static List<Edge> findSplitEdge(CEGeometry shape, Vector3Df start, Vector3Df end, List<Boolean> patchTexcoords, IntList faceIndices) {
		List<Edge> edges = new ArrayList<Edge>();
		patchTexcoords.clear();
		
		assert(faceIndices != null);
		
		//find the split edges
		for (int faceIndex : faceIndices) {
			Face face = shape.getFace(faceIndex);
			
			int l = face.getEdgeCount();
			for (int i = 0; i < l; i++) {
				// A two-edge face has its edge 0 ignored, so such a face contributes at most its
				// other edge.
				if(l == 2 && i == 0)
					continue; //special case [possibly] means 2 adjacent edges, skip bottom edge
				
				Edge edge = shape.getEdge(faceIndex, i);
				Vector3Df v1 = edge.getVertex(0).getPosition(null);
				Vector3Df v2 = edge.getVertex(1).getPosition(null);
				if(v1.distance(start) < 1.0e-6f && v2.distance(end) < 1.0e-6f) {
					edges.add(edge);
					patchTexcoords.add(Boolean.FALSE);
				} else if(v1.distance(end) < 1.0e-6f && v2.distance(start) < 1.0e-6f) {
					edges.add(edge);
					patchTexcoords.add(Boolean.TRUE);
				}
			}
		}		
		
		return edges;
	}
}

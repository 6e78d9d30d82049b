/*
 * Extrudes a face, edge or vertex of a polygon mesh by moving the planes of the affected faces and
 * rebuilding the mesh around them. GeneralizedExtrudeState first computes a target plane for each
 * moved face. In each pass it then inserts zero-area quads along edges where a moved face must
 * separate from its neighbour, finds the fan of faces around each moved corner, and places every
 * corner at a three-plane intersection. It also splices the new points into the stationary
 * neighbours and rewrites the flat buffers. Passes repeat, at most seven, while event detection
 * stops planes short of their target; Connectivity caches adjacency per face, and sourceData and
 * generatedData back undo and redo.
 */
package com.talmetra.ceshape;

import static org.corebounce.math.IntersectionUtilities.planePlaneIntersect3D;
import static org.corebounce.math.IntersectionUtilities.rayPlane;
import static org.corebounce.math.IntersectionUtilities.threePlaneIntersect3D;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceshape.algos.ShapeCleanup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.BooleanList;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.collections.SortedIntSet;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DDebugFunctions;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Components;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.PlanePlane3DResult;
import org.corebounce.math.IntersectionUtilities.RayPlane3DResult;
import org.corebounce.math.IntersectionUtilities.SegmentPlane3DResult;
import org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.ArrayUtilities;

/**
 * Static container for the extrusion types; generalizedExtrude is its only static entry point.
 */
public class GeneralizedExtrudeOperation {
	/**
	 * Debug switches for console output and debug geometry; the two verbose flags below are ANDed
	 * with the literal false, so their initial values are false whatever DBG and DBGEVENTS hold.
	 */
	static boolean DBG = false;
	static boolean DBGVERBOSE = false;
	static boolean DBGALGOVERBOSE = DBG && false;
	static boolean DBGEVENTS = false;
	static boolean DBGEVENTSVERBOSE = DBG && DBGEVENTS && false;

	/**
	 * Hands the prepared state, the model and the operation kind to the inherited perform method;
	 * all extrusion work lives in the state object.
	 */
	public static void generalizedExtrude(OperationManager.OP op, CEModel model, GeneralizedExtrudeState state) {
		state.perform(op, model);
	}

	/**
	 * Queued zero-area side quad along edge e of faceToDetatch. faceNewIdx is the index the quad
	 * will get when appended, v0Idx/v1Idx and txc0/txc1 are the edge's vertex and texcoord indices
	 * in the quad's winding, and edgeIdx is the edge's slot in faceToDetatch. faceToKeep and
	 * edgeIdx2 are filled in when a second moved face reaches the same edge, and v0 and v1 hold
	 * the endpoint positions read when queued.
	 */
	public static class NewFaceDesc {
		int faceToKeep = -1;
		int faceToDetatch = -1;
		int faceNewIdx = -1;
		Edge e;
		int v0Idx = -1;
		int v1Idx = -1;
		int txc0 = -1;
		int txc1 = -1;
		int edgeIdx = -1;
		int edgeIdx2 = -1;
		Vector3Df v0;
		Vector3Df v1;

		/**
		 * Compares every index field exactly, the edge's two vertex indices in order, and the
		 * endpoint positions within distance tresh. It overloads rather than overrides
		 * Object.equals, so hash sets and removeAll over NewFaceDesc still compare by identity.
		 */
		public boolean equals(NewFaceDesc nf, float tresh) {
			if (faceToKeep != nf.faceToKeep)
				return false;
			if (faceToDetatch != nf.faceToDetatch)
				return false;
			if (faceNewIdx != nf.faceNewIdx)
				return false;
			if (e.getVertexIndex(0) != nf.e.getVertexIndex(0))
				return false;
			if (e.getVertexIndex(1) != nf.e.getVertexIndex(1))
				return false;
			if (v0Idx != nf.v0Idx)
				return false;
			if (v1Idx != nf.v1Idx)
				return false;
			if (txc0 != nf.txc0)
				return false;
			if (txc1 != nf.txc1)
				return false;
			if (edgeIdx != nf.edgeIdx)
				return false;
			if (edgeIdx2 != nf.edgeIdx2)
				return false;
			if (v0.distance(nf.v0) > tresh)
				return false;
			if (v1.distance(nf.v1) > tresh)
				return false;
			return true;
		}
	}

	/**
	 * Undoable operation state. The constructor captures the shape's buffers, extrude runs the
	 * algorithm against the live shape, and dodo, undo and redo swap the captured data and
	 * selection in and out. Plane maps, connectivity and queued zero faces live in fields so one
	 * pass can hand them to the next and callers can read them afterwards.
	 */
	public static class GeneralizedExtrudeState extends ShapeOperation {
		/**
		 * Accessors for the results of the last run and for construction parameters; maps and
		 * lists are returned as the live field objects, not copies.
		 */
		public ArrayList<NewFaceDesc> getNewZeroFaces() {
			return newZeroFaces;
		}

		/**
		 * Index of the dragged face after the last rebuild, kept current through rf.in in
		 * runExtrudeIterative; for edge and vertex drags it stays the original index.
		 */
		public int getRemappedIndex() {
			return objectIdxRemapped;
		}

		public Connectivity getConnectivity() {
			return conn;
		}

		public C3DGeometryData<CEGeometry.Material> getGeneratedData() {
			return generatedData;
		}

		public C3DGeometryData<CEGeometry.Material> getSourceData() {
			return sourceData;
		}

		public boolean getShouldForceFaces() {
			return this.shouldForceFaces;
		}

		public float getTreshholdDegree() {
			return this.treshholdDegree;
		}

		public ObjectType getFilterType() {
			return this.filterObjectType;
		}

		public int getFilterIdx() {
			return this.filterObjectIdx;
		}

		/**
		 * Convenience form with no snap vertex, planes fully applied, and a fresh Connectivity
		 * built from the shape's current components.
		 */
		public GeneralizedExtrudeState(CEGeometry shape, ObjectType objectType, int objectIdx, float treshholdDegree,
				boolean shouldForceFaces, ObjectType filterObjectType, int filterObjectIdx, boolean onlyCleanupMerge,
				boolean addCollinear) {
			this(shape, objectType, objectIdx, treshholdDegree, shouldForceFaces, filterObjectType, filterObjectIdx, -1,
				onlyCleanupMerge, addCollinear, false, null);
		}

		/**
		 * Convenience form for snapping: no merge-only cleanup, collinear neighbour faces included
		 * for edge drags, and a fresh Connectivity.
		 */
		public GeneralizedExtrudeState(CEGeometry shape, ObjectType objectType, int objectIdx, float treshholdDegree,
				boolean shouldForceFaces, ObjectType filterObjectType, int filterObjectIdx, int snapIdx) {
			this(shape, objectType, objectIdx, treshholdDegree, shouldForceFaces, filterObjectType, filterObjectIdx,
				snapIdx, false, true, false, null);
		}

		/**
		 * Drops every component of this shape from the selection, since the rebuild renumbers its
		 * faces, edges and vertices. The lead element is cleared too if it belonged to the shape.
		 * When nothing was removed, the size check returns the original selection object
		 * unchanged.
		 */
		private LeadStructuredSelection removeCurrentShapeFromSelection(LeadStructuredSelection sel) {
			Object newlead = sel.getLeadElement();
			if (isComponentOfShape(newlead, shape)) {
				newlead = null;
			}
			ArrayList<Object> result = new ArrayList<>(sel.size());
			for (Object obj : sel.toList()) {
				if (!isComponentOfShape(obj, shape)) {
					result.add(obj);
				}
			}
			if (result.size() == sel.size()) {
				return sel;
			}
			return new LeadStructuredSelection(result, newlead);
		}

		/**
		 * A component belongs to the shape only if its container is the very same object; any
		 * other kind of object counts as not belonging.
		 */
		private static boolean isComponentOfShape(Object o, CEGeometry shape) {
			if (o instanceof C3DBufferGeometry.Component)
				return ((C3DBufferGeometry.Component)o).getContainer() == shape;
			return false;
		}

		/**
		 * When set, closing copies of duplicated faces and duplicated holes are written with
		 * reversed vertex order, see addDuplicatedFaces and appendDuplicatedHole.
		 */
		public void setReverseInitialFaces(boolean reverse) {
			reverseInitialFace = reverse;
		}

		public boolean getReverseInitialFaces() {
			return reverseInitialFace;
		}

		/**
		 * Full constructor. sourceData and generatedData both wrap the shape's current arrays, but
		 * only sourceData goes through deepCopyArrays here, making it the snapshot undo restores;
		 * generatedData is refilled from the shape at the end of extrudeMain. When conn is null, a
		 * Connectivity over the current components is built for the first pass.
		 */
		public GeneralizedExtrudeState(CEGeometry shape, ObjectType objectType, int objectIdx, float treshholdDegree,
				boolean shouldForceFaces, ObjectType filterObjectType, int filterObjectIdx, int snapIdx, boolean onlyCleanupMerge,
				boolean addCollinear, boolean onlyCalcPlanes, Connectivity conn) {
			super(shape.getOrigin(), I18N.EXTRUDE.value());
			sourceData = new C3DGeometryData<CEGeometry.Material>(shape.getVertexAttr(), shape.getIndices(), shape.getFaces(), shape.getMaterials());
			sourceData.deepCopyArrays();
			generatedData = new C3DGeometryData<CEGeometry.Material>(shape.getVertexAttr(), shape.getIndices(), shape.getFaces(), shape.getMaterials());
			this.shape = shape;
			this.objectIdx = objectIdx;
			this.objectIdxRemapped = objectIdx;
			this.treshholdDegree = treshholdDegree;
			this.objectType = objectType;
			this.shouldForceFaces = shouldForceFaces;
			this.snapIdx = snapIdx;
			this.onlyCleanupMerge = onlyCleanupMerge;
			this.addCollinear = addCollinear;
			this.onlyCalcPlanes = onlyCalcPlanes;
			this.initialConnectivity = conn == null ? new Connectivity(shape.getComponents()) : conn;
			this.filterObjectType = filterObjectType;
			this.filterObjectIdx = filterObjectIdx;
		}

		/**
		 * Puts the captured source buffers back into the shape and calls deepCopyArrays again, as
		 * the constructor does after capture. The selection is restored only if dodo found a
		 * current model.
		 */
		@Override
		public void undo() {
			shape.set(sourceData);
			sourceData.deepCopyArrays();
			if (model != null)
				model.getSelectionProvider().setSelection(oldSelection);
		}

		/**
		 * Mirror of undo for the generated buffers; dodo calls it for the first application, so
		 * generatedData must already hold the result of extrude.
		 */
		public void redo() {
			shape.set(generatedData);
			generatedData.deepCopyArrays();
			if (model != null)
				model.getSelectionProvider().setSelection(newSelection);
		}

		/**
		 * Looks up the current model at execution time and records the selection before and after
		 * removing this shape's components, so undo and redo can switch between them; with no
		 * model the selection is left alone.
		 */
		@Override
		public void dodo() {
            model = CEModelProvider.getDefault().getCurrentModel();
            if (model != null) {
                oldSelection = model.getSelectionProvider().getSelection();
                newSelection = removeCurrentShapeFromSelection(oldSelection);
            }
			redo();
		}

		public void extrude(Vector3Df v) {
			extrude(v, false);
		}

		/**
		 * Builds a pure translation from v and passes its unit direction as t. The repeat flag is
		 * handed on as isClosed, which disables event detection and ends the iteration after one
		 * pass. Example: v = (0, 0, 2) gives a translation of 2 along z and t = (0, 0, 1); a zero
		 * vector throws before any geometry is touched.
		 */
		public void extrude(Vector3Df v, boolean repeat) {
			Matrix4x4f trafo = new Matrix4x4f();
			trafo.setTranslate(v.c[0], v.c[1], v.c[2]);
			if (v.length() > 0) {
				extrudeMain(trafo, v.normalized(), repeat);
			} else {
				throw new RuntimeException("Extrude on zero area rectangle not supported!");
			}
		}

		/**
		 * Determinant of the 3x3 matrix with v0, v1 and v2 as rows, which equals the triple
		 * product v0 · (v1 × v2). The unit axes x, y, z give 1, swapping two of them gives -1, and
		 * any three coplanar vectors give 0.
		 */
		static float calcDeterminant(Vector3Df v0, Vector3Df v1, Vector3Df v2) {
			float v0x = v0.c[0];
			float v1x = v1.c[0];
			float v2x = v2.c[0];
			float v0y = v0.c[1];
			float v1y = v1.c[1];
			float v2y = v2.c[1];
			float v0z = v0.c[2];
			float v1z = v1.c[2];
			float v2z = v2.c[2];
			return v0x * v1y * v2z + v1x * v2y * v0z + v2x * v0y * v1z - v2x * v1y * v0z - v1x * v0y * v2z
				 - v0x * v2y * v1z;
		}

		/**
		 * Target planes of the latest pass; findEvents may have pulled them short of the target,
		 * so they can differ from getInitialNewFacePlane, the copy taken before the first pass and
		 * keyed by the face indices of that time.
		 */
		public SortedIntMap<Planef> getNewFacePlane() {
			return newFacePlanes;
		}

		public SortedIntMap<Planef> getInitialNewFacePlane() {
			return initialNewFacePlanes;
		}

		/**
		 * Index of the dragged face, edge or vertex, interpreted by objectType; the filter pair
		 * can restrict an edge drag to one of the faces on that edge.
		 */
		final int objectIdx;
		final ObjectType objectType;
		final int filterObjectIdx;
		final ObjectType filterObjectType;
		/**
		 * Angle in degrees under which extrAlgo0Main treats an adjacent face as perpendicular
		 * enough to slide along; it becomes allowedTilt = cos(90 - treshholdDegree).
		 */
		final float treshholdDegree;
		/**
		 * When set, isOrtho reports no sliding neighbour, so every eligible edge of a moved face
		 * is considered for a side quad.
		 */
		final boolean shouldForceFaces;
		final boolean onlyCleanupMerge;
		final boolean addCollinear;
		/**
		 * Vertex whose surrounding faces are checked for new hole relations after the rebuild; -1
		 * disables this.
		 */
		final int snapIdx;
		/**
		 * When set, each pass stops after plane determination and the mesh is left unmodified.
		 */
		final boolean onlyCalcPlanes;
		boolean reverseInitialFace = false;
		/**
		 * Connectivity consulted on the first pass only; later passes use one built from the
		 * rebuilt mesh.
		 */
		Connectivity initialConnectivity;
		int objectIdxRemapped;

		C3DGeometryData<CEGeometry.Material> sourceData;
		C3DGeometryData<CEGeometry.Material> generatedData;
		protected CEGeometry shape;
		private CEModel model;
		LeadStructuredSelection oldSelection;
		LeadStructuredSelection newSelection;
		/**
		 * Target plane for every face that moves, keyed by current face index. Several faces can
		 * share one Planef object, and planesMap entries in extrAlgo0Main hold the same objects,
		 * so findEvents writing d and normal into them moves all of those faces at once.
		 */
		private SortedIntMap<Planef> newFacePlanes;
		private SortedIntMap<Planef> initialNewFacePlanes;
		/**
		 * Rotation data for planes that tilt about an axis (edge and vertex drags), keyed like
		 * newFacePlanes; its presence switches findEvents to angle measurements.
		 */
		private SortedIntMap<PlaneTiltingDesc> newFacePlanesRotationDesc;
		Connectivity conn;
		/**
		 * Zero-area side quads queued in the current pass, in the order their faceNewIdx values
		 * were assigned.
		 */
		ArrayList<NewFaceDesc> newZeroFaces;
		/**
		 * Faces changed in the last pass, handed to both cleanup steps.
		 */
		IntList affectedFacesIdx = new IntList();

		/**
		 * Computes the target planes once from the translation, keeps an independent copy as the
		 * initial planes, runs the passes, and finally copies the resulting shape buffers into
		 * generatedData for redo.
		 */
		private void extrudeMain(Matrix4x4f trafo, Vector3Df t, boolean isClosed) {
			C3DDebugFunctions.clearC3dObjects();
			objectIdxRemapped = objectIdx;
			newFacePlanesRotationDesc = new SortedIntMap<>();
			newFacePlanes = calcNewFacePlanes(trafo, objectType, objectIdx, filterObjectType, filterObjectIdx, shape,
				null, initialConnectivity, addCollinear, newFacePlanesRotationDesc);
			initialNewFacePlanes = deepCopyPlanes(newFacePlanes);
			runExtrudeIterative(t, isClosed);
			generatedData.set(shape);
		}

		/**
		 * Drives the passes of extrAlgo0Main. targetPlanes keeps the goal while newFacePlanes may
		 * be moved to an intermediate event plane during a pass. Because each pass renumbers
		 * faces, both maps, the tilt data and the dragged face index are rekeyed through rf.in.
		 * Another pass runs only after a collapse event whose planes still differ from the target;
		 * it restarts from a fresh copy of the target planes on the partly extruded mesh.
		 */
		private void runExtrudeIterative(Vector3Df t, boolean isClosed) {
			SortedIntMap<Planef> targetPlanes = deepCopyPlanes(newFacePlanes);
			RemappedFaces rf = new RemappedFaces();
			int lastRemapped = this.objectIdxRemapped;
			// Six is the last iteration index, so the loop body runs at most seven times.
			int maxIterations = 6;
			// repeat the extrusion while collapse events still move the planes
			for (int iteration = 0; iteration <= maxIterations; iteration++) {
				// rf.in is sized to the current face count before the pass; extrAlgo0Main replaces
				// it when it rebuilds the mesh.
				rf.in = new int[shape.getFaceCount()];
				rf.out = null;
				if (DBGEVENTS) {
					if (iteration == 0) {
						System.out.println("########## starting main algo, idx " + objectIdx);
					} else {
						System.out.println(" ## loop, sanity " + iteration + " nr faces: " + shape.getFaceCount());
					}
				}
				Components comp = shape.getGeometry().getComponentsWithoutBufferindices();
				conn = new Connectivity(comp);
				newZeroFaces = new ArrayList<>();
				// The initial connectivity is passed only on the first pass, while face indices
				// still match the ones it was built for.
				EventType hasEvents = extrAlgo0Main(t, comp, isClosed, iteration == 0 ? initialConnectivity : null, rf);
				if (onlyCalcPlanes) {
					break;
				}
				updatePlaneMapping(newFacePlanes, rf);
				updatePlaneMapping(targetPlanes, rf);
				updatePlaneTiltingMapping(newFacePlanesRotationDesc, rf);
				lastRemapped = this.objectIdxRemapped;
				// Only a face drag tracks its index, since only then is objectIdx a face index
				// that rf.in can map.
				if (this.objectIdxRemapped != -1 && objectType == ObjectType.FACE) {
					this.objectIdxRemapped = rf.in[this.objectIdxRemapped];
				}
				// Stops on the last iteration, for closed runs, when no collapse event occurred
				// (no event or a blocking one), or once the planes reached their target within
				// 1e-05.
				if (iteration == maxIterations || isClosed || hasEvents != EventType.COLLAPSE_EVENT
					|| planesMatch(newFacePlanes, targetPlanes, 1e-05f)) {
					break;
				}
				newFacePlanes = deepCopyPlanes(targetPlanes);
			}
			if (onlyCalcPlanes) {
				return;
			}
			// The self-intersection split runs once after all passes. lastRemapped is the dragged
			// face index from before the latest rekey, so it is mapped again through rf.in as it
			// stands after the split.
			cleanupMeshSelfIntersect(shape, rf, affectedFacesIdx);
			if (lastRemapped != -1 && objectType == ObjectType.FACE) {
				this.objectIdxRemapped = rf.in[lastRemapped];
			}
		}

		/**
		 * Rekeys a plane map from old to new face indices through rf.in and drops entries whose
		 * face was removed (-1) or lies beyond rf.in. The new map is built first and copied back
		 * into the same object, so callers holding it see the change and no new key overwrites an
		 * old one not yet read. Example: {3: A, 5: B} with rf.in[3] = 5 and rf.in[5] = -1 becomes
		 * {5: A}.
		 */
		void updatePlaneMapping(SortedIntMap<Planef> planes, RemappedFaces rf) {
			if (planes == null) {
				return;
			}
			SortedIntMap<Planef> remapped = new SortedIntMap<>();
			for (int i = 0; i < planes.keySet().length; i++) {
				int idx = planes.keySet()[i];
				if (idx < rf.in.length && rf.in[idx] != -1) {
					remapped.put(rf.in[idx], planes.get(idx));
				}
			}
			planes.clear();
			for (int i = 0; i < remapped.keySet().length; i++) {
				int idx = remapped.keySet()[i];
				planes.put(idx, remapped.get(idx));
			}
		}

		/**
		 * Same rekeying as updatePlaneMapping for the tilt descriptions; the description objects
		 * are moved to their new keys, not copied.
		 */
		void updatePlaneTiltingMapping(SortedIntMap<PlaneTiltingDesc> descs, RemappedFaces rf) {
			if (descs == null) {
				return;
			}
			SortedIntMap<PlaneTiltingDesc> remapped = new SortedIntMap<>();
			for (int i = 0; i < descs.keySet().length; i++) {
				int idx = descs.keySet()[i];
				if (idx < rf.in.length && rf.in[idx] != -1) {
					remapped.put(rf.in[idx], descs.get(idx));
				}
			}
			descs.clear();
			for (int i = 0; i < remapped.keySet().length; i++) {
				int idx = remapped.keySet()[i];
				descs.put(idx, remapped.get(idx));
			}
		}

		/**
		 * Gives every entry its own Planef built from the source normal and offset, so assigning d
		 * or normal on one map's plane, as findEvents does, leaves the other map unchanged.
		 */
		SortedIntMap<Planef> deepCopyPlanes(SortedIntMap<Planef> planes) {
			SortedIntMap<Planef> result = new SortedIntMap<>();
			for (int i = 0; i < planes.keySet().length; i++) {
				int idx = planes.keySet()[i];
				Planef p = planes.get(idx);
				result.put(idx, new Planef(p.normal, p.d));
			}
			return result;
		}

		/**
		 * Walks the keys of the newFacePlanes field, not of either argument; a key missing from
		 * both maps passes, missing from one fails, and otherwise the planes must match within
		 * tresh.
		 */
		boolean planesMatch(SortedIntMap<Planef> planesA, SortedIntMap<Planef> planesB, float tresh) {
			for (int i = 0; i < newFacePlanes.keySet().length; i++) {
				int idx = newFacePlanes.keySet()[i];
				Planef pA = planesA.get(idx);
				Planef pB = planesB.get(idx);
				if (pA == null && pB == null)
					continue;
				if (pA == null || pB == null)
					return false;
				if (!Planef.planesMatch(tresh, pA, pB))
					return false;
			}
			return true;
		}

		/**
		 * True for an inner (hole) face whose outer parent is already in duphole, that is, the
		 * parent gets a closing copy.
		 */
		private static boolean isParentDuplicated(HoleHelper holeHelper, SortedIntSet duphole, int faceIdx) {
			return holeHelper != null && holeHelper.isInner(faceIdx)
				&& duphole.contains(holeHelper.getParentOuter(faceIdx));
		}

		/**
		 * True if any face across edge edgeIdx is an unfilled hole; with no holes in the shape it
		 * is false.
		 */
		private static boolean hasAdjacentHole(C3DBufferGeometry.Face face, int edgeIdx, Connectivity lconn,
				HoleHelper holeHelper) {
			if (holeHelper == null) {
				return false;
			}
			for (Edge2Face e2f : lconn.getEdges2Faces(face.getIndex(), edgeIdx)) {
				if (holeHelper.isUnfilledHole(e2f.fIdx)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Decides whether a side quad on edge e0 can be left out although an adjacent face exists.
		 * A plane normal to the edge through its midpoint is cut with the side plane p2 and the
		 * target plane p1 to get where the moved edge will lie. A ray from the midpoint within the
		 * adjacent face, perpendicular to the edge and reversed when that face is flipped, is
		 * compared with a ray from that point within p1; if the segment test reports non-parallel
		 * lines below its threshold, the caller skips the quad. Without a unique three-plane point
		 * a quad is made.
		 */
		private boolean preventNewFace(Edge e0, int adjFaceIdx, boolean flipped, Planef p2, Planef p1) {
			Vector3Df vCenter = e0.getVertex(0).getPosition(null).add(e0.getVertex(1).getPosition(null)).mul(0.5f);
			Vector3Df dir = e0.getDirection(null);
			Planef pEdge = new Planef(dir, vCenter);
			Planef pAdj = getPlaneDescFromFace(shape.getFace(adjFaceIdx), newFacePlanes, false);
			RayPlane3DResult r = threePlaneIntersect3D(pEdge.normal, pEdge.d, p2.normal, p2.d, p1.normal, p1.d, null);
			if (r.type != RayPlane3DResult.Type.INTERSECTING) {
				return false;
			}
			Vector3Df dirAdj = pAdj.normal.cross(dir, null);
			if (flipped) {
				dirAdj.negate(dirAdj);
			}
			Vector3Df dirNew = p1.normal.cross(dir, null);
			SegmentSegment3DResult rs = IntersectionUtilities.segmentSegment3D(vCenter, vCenter.add(dirAdj), r.point,
				r.point.add(dirNew), true, false, null);
			if (DBGALGOVERBOSE) {
				C3DDebugFunctions.addDebugPlane(GeometryUtilities.closestPointOnPlane(p2.normal, p2.d, vCenter),
					p2.normal, C3DColor.RED);
				C3DDebugFunctions.addDebugVector(vCenter, dirAdj, C3DColor.RED, false);
				C3DDebugFunctions.addDebugVector(r.point, dirNew, C3DColor.GREEN, false);
				System.out.println(rs.type);
			}
			return rs.isBelowTreshhold() && rs.type == SegmentSegment3DResult.Type.NOT_PARALLEL;
		}

		/**
		 * True means addZeroFaces starts no new quad for this edge. It applies only to an adjacent
		 * face that also moves: the answer is true when both target planes coincide, or when the
		 * lines where each target plane meets the side plane p2 are collinear or equal.
		 */
		private boolean checkPlaneCoincidence(int adjFaceIdx, Planef p2, Planef p1) {
			if (!newFacePlanes.containsKey(adjFaceIdx)) {
				return false;
			}
			Planef pAdj = newFacePlanes.get(adjFaceIdx);
			if (planePlaneIntersect3D(p1.normal, p1.d, pAdj.normal, pAdj.d, null).type == PlanePlane3DResult.Type.COINCIDE) {
				return true;
			}
			PlanePlane3DResult r0 = planePlaneIntersect3D(p1.normal, p1.d, p2.normal, p2.d, null);
			PlanePlane3DResult r1 = planePlaneIntersect3D(pAdj.normal, pAdj.d, p2.normal, p2.d, null);
			if (r0.type == PlanePlane3DResult.Type.INTERSECTING && r1.type == PlanePlane3DResult.Type.INTERSECTING) {
				SegmentSegment3DResult rs = IntersectionUtilities.segmentSegment3D(r0.intersectionPoint,
					r0.intersectionPoint.add(r0.direction), r1.intersectionPoint, r1.intersectionPoint.add(r1.direction),
					null);
				return rs.type == SegmentSegment3DResult.Type.COLINEAR || rs.type == SegmentSegment3DResult.Type.EQUAL;
			}
			return false;
		}

		/**
		 * Queues a side quad for edge e, or joins an existing one. If another moved face already
		 * queued a quad on the same edge, this face is recorded as faceToKeep with its edge slot
		 * and the existing index is returned. Otherwise removeOldFace returns -1 without queuing.
		 * New quads get index faceCount + queue length, so the queue order sets the order in which
		 * appendZeroFace must append them; with 6 faces the first quad gets 6, the second 7.
		 */
		private int addZeroFaces(Edge e, int edgeIdx, boolean removeOldFace, int faceToDetatch, int adjFaceIdx,
				boolean innerDuplicate, SortedIntMap<Integer> occordermap,
				HashMap<Integer, NewFaceDesc> openFacesToNewFaces) {
			for (NewFaceDesc nfp : newZeroFaces) {
				if (e.compareIndices(nfp.e)) {
					nfp.edgeIdx2 = edgeIdx;
					nfp.faceToKeep = faceToDetatch;
					return nfp.faceNewIdx;
				}
			}
			if (removeOldFace) {
				return -1;
			}
			NewFaceDesc nf = new NewFaceDesc();
			nf.faceToDetatch = faceToDetatch;
			// For an inner duplicate the endpoints are taken in reverse, so the quad is wound the
			// other way.
			int i0 = innerDuplicate ? 1 : 0;
			int i1 = innerDuplicate ? 0 : 1;
			nf.v0Idx = e.getVertexIndex(i0);
			nf.v1Idx = e.getVertexIndex(i1);
			if (shape.hasTextures()) {
				nf.txc0 = e.getTexcoordIndex(i0);
				nf.txc1 = e.getTexcoordIndex(i1);
			}
			nf.faceNewIdx = shape.getFaceCount() + newZeroFaces.size();
			nf.e = e;
			nf.edgeIdx = edgeIdx;
			newZeroFaces.add(nf);
			nf.v0 = shape.getVertexPosition(nf.v0Idx);
			nf.v1 = shape.getVertexPosition(nf.v1Idx);
			// count the new faces incident to each vertex
			Integer count0 = occordermap.get(e.getVertexIndex(i0));
			occordermap.put(e.getVertexIndex(i0), count0 == null ? 1 : count0 + 1);
			Integer count1 = occordermap.get(e.getVertexIndex(i1));
			occordermap.put(e.getVertexIndex(i1), count1 == null ? 1 : count1 + 1);
			// Maps the quad index back to its descriptor so material and texture coordinates can
			// later be taken from the detached face.
			openFacesToNewFaces.put(nf.faceNewIdx, nf);
			return nf.faceNewIdx;
		}

		/**
		 * Instruction for a stationary neighbour face: put the points in toInsert before, in place
		 * of, or after the corner at position, an index into the face's original corner list. The
		 * enum order BEFORE, REPLACE, AFTER is the tie-break when several instructions share a
		 * position.
		 */
		static class VertexModifyDesc {
			ArrayList<Vector3Df> toInsert;

			enum ModifyType {
				BEFORE, REPLACE, AFTER;
			};

			ModifyType modifyType;
			int position;

			@Override
			public String toString() {
				return "nrVerts " + toInsert.size() + " pos " + position + " type " + modifyType;
			}

		}

		/**
		 * One output corner: its position and, for textured shapes, its texture coordinate, which
		 * stays null until assigned.
		 */
		static class VertexDesc {
			VertexDesc() {

			}

			VertexDesc(Vector3Df position, Vector3Df texcoord) {
				this.txc = texcoord;
				this.position = position;
			}

			VertexDesc(Vector3Df position) {
				this.position = position;
			}

			Vector3Df position;
			Vector3Df txc;
		}

		/**
		 * Final corner list and material for one output face; faceIdx is the face's index before
		 * rebuildMesh renumbers everything.
		 */
		static class FaceModifyDesc {
			int materialIdx;
			int faceIdx;
			ArrayList<VertexDesc> newVertexPositions = new ArrayList<>();

			public FaceModifyDesc(int idx) {
				this.faceIdx = idx;
			}

			ArrayList<Vector3Df> getVertexPositions() {
				ArrayList<Vector3Df> result = new ArrayList<>();
				for (VertexDesc vdesc : newVertexPositions) {
					result.add(vdesc.position);
				}
				return result;
			}
		}

		/**
		 * Face index maps across a rebuild: in[old] gives the new index or -1 for a dropped face,
		 * out[new] gives the old index.
		 */
		public static class RemappedFaces {
			int[] in;
			int[] out;
		}

		/**
		 * Where one neighbour face receives a duplicated vertex: the face, the slot of the shared
		 * vertex (startPos) and the slot computed for the copy (pos), as filled by
		 * findLeftRightInsertInfo for addIndexToFace.
		 */
		class FaceInsertInfo {
			int faceIdx = -1;
			int startPos = -1;
			int pos = -1;
		}

		class FaceAddDesc {
			List<Vector3Df> newPositions;
			int referenceFaceIdx;
		}

		/**
		 * One face in the ordered ring around a corner; fIdx is -1 for a gap where the walk could
		 * not connect. edgePosLeft and edgePosRight are the far endpoints of the face's two edges
		 * at the shared corner, and flipped records whether the face runs against the fan's
		 * direction.
		 */
		static class FaceFanElement {
			int fIdx;
			boolean flipped;
			Vector3Df edgePosLeft;
			Vector3Df edgePosRight;

			FaceFanElement(int fIdx, boolean flipped, Vector3Df edgePosLeft, Vector3Df edgePosRight) {
				this.fIdx = fIdx;
				this.flipped = flipped;
				this.edgePosLeft = edgePosLeft;
				this.edgePosRight = edgePosRight;
			}
		}

		/**
		 * Ordered ring of faces around one corner of a moved face, from the face across the
		 * previous edge to the face across the next edge, as built by extrAlgo0bFindFans.
		 */
		static class FaceFan {
			ArrayList<FaceFanElement> fanElements = new ArrayList<>();

			@Override
			public String toString() {
				String result = new String("(");
				for (FaceFanElement fielem : fanElements) {
					result += fielem.fIdx + ", ";
				}
				result += ")";
				return result;
			}

			/**
			 * Linear search for the first element with face index idx; -1 if absent.
			 */
			int indexOf(int idx) {
				for (int i = 0; i < fanElements.size(); i++) {
					if (get(i).fIdx == idx)
						return i;
				}
				return -1;
			}

			boolean contains(int idx) {
				for (int i = 0; i < fanElements.size(); i++) {
					if (get(i).fIdx == idx)
						return true;
				}
				return false;
			}

			FaceFanElement get(int i) {
				return fanElements.get(i);
			}

			public int size() {
				return fanElements.size();
			}

			void appendFace(int idx, boolean flipped, Vector3Df ep0, Vector3Df ep1) {
				FaceFanElement f = new FaceFanElement(idx, flipped, ep0, ep1);
				fanElements.add(f);
			}

			void appendFace(FaceFanElement fe) {
				fanElements.add(fe);
			}
		}

		/**
		 * Shared scratch vector for getPlaneDescFromFace, which writes a vertex position into it
		 * right before building a plane from it.
		 */
		private static Vector3Df tmpVecGetPlaneDescFromFace = new Vector3Df();

		/**
		 * Adds a planesMap entry for every real face that appears in any fan but has none yet,
		 * since extrAlgo2UpdateMeshDetermine reads the plane of each fan face. Moved faces get
		 * their target plane, others their current plane; gap markers (-1) are skipped.
		 */
		private void updateAllFacePlanesFromFaceFans(SortedIntMap<FacePlanes> planesMap,
				SortedIntMap<ArrayList<FaceFan>> faceFans) {
			for (ArrayList<FaceFan> plist : faceFans.values()) {
				for (FaceFan p : plist) {
					for (FaceFanElement fe : p.fanElements) {
						int idxCoincide = fe.fIdx;
						if (idxCoincide >= 0) {
							if (!planesMap.containsKey(idxCoincide)) {
								assert (idxCoincide < this.shape.getFaceCount());
								FacePlanes desc = new FacePlanes();
								desc.p1 = getPlaneDescFromFace(shape.getFace(idxCoincide), this.newFacePlanes, false);
								planesMap.put(idxCoincide, desc);
							}
						}
					}
				}
			}
		}

		/**
		 * One pass of the extrusion; returns the event found by findEvents. It decides plane
		 * orientation and which faces are affected, then for each edge of each moved face whether
		 * a side quad is needed. It patches connectivity, appends quads and duplicated holes,
		 * rebuilds connectivity, finds events and fans, computes new corners and splices points
		 * into neighbours. Last it drops degenerate faces, assigns texture coordinates, adds
		 * closing faces, rebuilds buffers, updates hole relations and cleans up; onlyCalcPlanes
		 * stops after the per-edge decisions.
		 */
		private EventType extrAlgo0Main(Vector3Df t, Components comp, boolean isClosed, Connectivity checkConn,
				RemappedFaces rf) {
			if (DBGALGOVERBOSE) {
				System.out.println(" ## extrAlgo0_Main");
			}
			if (DBGVERBOSE) {
				System.out.println("new face planes");
				System.out.println(Arrays.toString(newFacePlanes.keySet()));
			}
			// On the first pass the connectivity captured before the pass is consulted; later
			// passes use the one built from the current mesh.
			Connectivity lconn = checkConn != null ? checkConn : conn;
			// Example: treshholdDegree 10 gives allowedTilt = cos(80°) ≈ 0.174, so two normals
			// with |dot| below it are within 10° of perpendicular; waiveThr is fixed at the same
			// cos(80°).
			float allowedTilt = (float) Math.cos(MathUtilities.deg2rad(90 - treshholdDegree));
			float waiveThr = (float) Math.cos(MathUtilities.deg2rad(80));
			// duphole collects faces that get an unchanged closing copy at their old place;
			// duphole2 collects inner faces whose parent is in duphole and which are duplicated as
			// holes.
			SortedIntSet duphole = new SortedIntSet();
			IntList duphole2 = new IntList();
			// Moved faces plus every face owning an outgoing edge at one of their corners;
			// planesMap gets a FacePlanes entry for each.
			HashSet<Integer> facesToSort = new HashSet<Integer>();
			SortedIntMap<FacePlanes> planesMap = new SortedIntMap<>();
			HoleHelper holeHelper = shape.hasHoles() ? new HoleHelper(shape.getFaces()[2]) : null;
			Integer[] allInterestingFaces = ArrayUtilities.toObjectArray(newFacePlanes.keySet());
			// Outer faces come before inner ones, then by index, so a parent face is handled
			// before its holes and already sits in duphole when isParentDuplicated asks.
			Arrays.sort(allInterestingFaces, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					final int idx1 = o1;
					final int idx2 = o2;
					final boolean h1 = holeHelper != null ? holeHelper.isInner(idx1) : false;
					final boolean h2 = holeHelper != null ? holeHelper.isInner(idx2) : false;
					if (h1 != h2)
						return h1 ? 1 : -1;
					return Integer.compare(idx1, idx2);
				}
			});
			int[] allInterestingFacesPrim = (int[])ArrayUtilities.toPrimitiveArray(allInterestingFaces);
			IntList nonFaces = new IntList();
			for (int i = 0; i < allInterestingFacesPrim.length; i++) {
				final int idx = allInterestingFacesPrim[i];
				lconn.determineConnectivity(idx);
				if (idx < shape.getFaceCount()) {
					C3DBufferGeometry.Face face = comp.getFaces()[idx];
					Planef p1 = newFacePlanes.get(idx);
					// For a face drag the plane is flipped to agree with the face normal; negating
					// both normal and offset keeps the same plane, e.g. normal (0,0,-1) with d -2
					// and normal (0,0,1) with d 2 both mean z = 2.
					if (face.getNormal().dot(p1.normal) < 0 && objectType == ObjectType.FACE) {
						Planef newp1 = new Planef(p1.normal.negate(null), -p1.d);
						newFacePlanes.put(idx, newp1);
					}
					facesToSort.add(face.getIndex());
					int faceEdgeCount = face.getEdgeCount();
					for (int j = 0; j < faceEdgeCount; j++) {
						IntList out = lconn.getVertex2OutgoingEdges(idx, j);
						for (int k = 0; k < out.size(); k++) {
							facesToSort.add(shape.getEdge(out.get(k)).getFace().getIndex());
						}
					}
				} else {
					// Plane keys that are not faces of the shape are collected and removed from
					// newFacePlanes right after this loop.
					nonFaces.add(idx);
				}
			}
			int[] nonFacesPrim= (int[])nonFaces._getArray();
			for (int i = nonFaces.size() - 1; i >= 0; i--) {
				newFacePlanes.remove(nonFacesPrim[i]);
			}
			// Starting planes for the neighbourhood: the target plane for moved faces, the current
			// plane otherwise.
			for (Integer ii : facesToSort) {
				C3DBufferGeometry.Face face = shape.getFace(ii);
				Planef p1 = getPlaneDescFromFace(face, newFacePlanes, false);
				FacePlanes desc = new FacePlanes();
				planesMap.put(face.getIndex(), desc);
				desc.p1 = p1;
			}

			int topologyChangeFlag = 0;
			SortedIntMap<Integer> occordermap = new SortedIntMap<>();
			HashMap<Integer, NewFaceDesc> openFacesToNewFaces = new HashMap<>();
			for (int i = 0; i < allInterestingFacesPrim.length; i++) {
				final int idx = allInterestingFacesPrim[i];
				if (comp.getFaces().length > idx) {
					C3DBufferGeometry.Face face = comp.getFaces()[idx];
					if (facesToSort.contains(idx)) {
						int faceEdgeCount = face.getEdgeCount();
						// p1_old is the face's current plane through its first vertex, p1 its
						// target plane.
						Planef p1_old = getPlaneDescFromFace(face, newFacePlanes, true);
						Planef p1 = getPlaneDescFromFace(face, newFacePlanes, false);
						// allowRecalc stays true only if no edge has an adjacent face and no hole
						// rule cleared it; such a face gets side quads on all its edges and is
						// then kept as a closing copy through duphole.
						boolean allowRecalc = true;
						Vector3Df nFace = face.getNormal();

						if (DBG && p1.normal.length() == 0) {
							System.out.println("WARNING face " + idx + ": p1.normal==0");
						}

						FacePlanes desc = planesMap.get(idx);
						desc.p1 = p1;
						desc.p1Old = p1_old;

						for (int j = 0; j < faceEdgeCount; j++) {
							Edge e0 = face.getEdge(j);
							// Most perpendicular face across edge j, or -1 if the edge has none
							// besides coinciding faces.
							final int adjFaceMin = findMinOrthoFace(face, j, lconn);

							if (adjFaceMin != -1) {
								allowRecalc = false;
							}

							// A side quad is considered when the edge borders an unfilled hole of
							// a duplicated parent, or when the neighbour is missing or not
							// perpendicular enough to slide along (isOrtho false).
							if ((hasAdjacentHole(face, j, lconn, holeHelper)
								&& isParentDuplicated(holeHelper, duphole, idx))
								|| !isOrtho(t, nFace, adjFaceMin, allowedTilt)) {

								//find plane through the edge
								Vector3Df vw = nFace.add(p1.normal).normalize();
								// The side plane contains the edge and vOut: the extrusion
								// direction t when it is within 80° of the averaged normal vw,
								// otherwise vw if the edge has no neighbour; with a neighbour the
								// edge is left alone.
								Vector3Df vOut;
								if ((t.dotAbs(vw) > waiveThr)) {
									vOut = t;
								} else if (adjFaceMin == -1) {
									vOut = vw;
								} else {
									continue;
								}
								desc.nAvg = vOut;
								// The chosen direction is stored as nAvg for later projections,
								// and p2 becomes the side quad's plane.
								Planef p2 = getSafePlaneDescFromEdge(e0, vOut);

								// With a neighbour present, preventNewFace may still decide the
								// moved face meets it without a quad.
								if (adjFaceMin != -1) {
								    if(preventNewFace(e0, adjFaceMin, lconn.getAdjFaceFlipped(idx, adjFaceMin, j), p2, p1))
                                        continue;
								}

								// True stops addZeroFaces from starting a new quad here, though it
								// still joins a quad already queued on this edge.
								boolean removeOldFace = checkPlaneCoincidence(adjFaceMin, p2, p1);

								// Hole rules: an inner face whose parent also moves is queued with
								// reversed winding, and if the parent was not duplicated no new
								// quad is started and the face is not made a closing copy. An
								// outer face coinciding with a hole of a moving parent follows the
								// same no-new-quad rule.
								boolean innerDuplicate = false;
								if (holeHelper != null) {
									if (holeHelper.isInner(idx)) {
										final int parentOuter = holeHelper.getParentOuter(idx);
										if (newFacePlanes.containsKey(parentOuter)) {
											innerDuplicate = true;
											if (!duphole.contains(parentOuter)) {
												removeOldFace = true;
												allowRecalc = false;
											}
										}
									} else {
										final int parentOuter = conn.getCoincidingHoleParent(idx, holeHelper);
										if (parentOuter != -1) {
											if (newFacePlanes.containsKey(parentOuter)) {
												if (!duphole.contains(parentOuter)) {
													removeOldFace = true;
													allowRecalc = false;
												}
											}
										}
									}
								}
								// Set even when no quad results, so connectivity is rebuilt after
								// the append step.
								topologyChangeFlag = 1;
								int nfIndex = addZeroFaces(e0, j, removeOldFace, idx, adjFaceMin, innerDuplicate,
									occordermap, openFacesToNewFaces);
								// The new quad's plane is the side plane p2, entered under the
								// index the quad will receive.
								if (nfIndex != -1) {
									FacePlanes desc2 = new FacePlanes();
									planesMap.put(nfIndex, desc2);
									desc2.p1 = p2;
								}
							}
						}

						// A free-standing face whose edges all got quads is kept as a closing
						// copy, unless it coincides with a hole.
						if (allowRecalc
							&& (holeHelper == null || conn.getCoincidingHoleParent(idx, holeHelper) == -1)) {
							duphole.add(idx);
							continue;
						}

						// The dragged face itself, when it is a filled hole, is also kept as a
						// closing copy.
						if (objectType == ObjectType.FACE) {
							if (objectIdxRemapped == idx) {
								if (holeHelper != null) {
									if (holeHelper.isFilledHole(idx)) {
										duphole.add(idx);
										continue;
									}
								}
							}
						}

						// A hole whose parent got a closing copy is duplicated as a hole further
						// down.
						if (isParentDuplicated(holeHelper, duphole, idx)) {
							duphole2.add(idx);
						}
					}
				}
			}
			// Plane-only runs return here; mesh and conn are untouched, but newFacePlanes already
			// lost its non-face keys and face-drag planes may have been reoriented.
			if (onlyCalcPlanes) {
				return EventType.NO_EVENT;
			}
			// On the first pass conn takes over the edge tables of the initial connectivity, so
			// the tables consulted above through lconn are the ones patched below.
			if (checkConn != null) {
				conn.copyFrom(checkConn);
			}
			IntList orignew = null;
			// For snapping, collects the faces around the snap vertex, minus inner faces and minus
			// outer faces that are parents of a moved hole or of a moved face's coinciding hole;
			// after the rebuild, moved faces are checked for a hole relation with them.
			if (snapIdx != -1 && holeHelper != null && snapIdx < this.shape.getVertexCount()) {
				orignew = conn.getVertex2Faces(snapIdx);
				IntList toRemove = new IntList();
				for (Integer o : orignew) {
					int idxOface = o.intValue();
					if (holeHelper.isInner(idxOface)) {
						toRemove.add(idxOface);
					} else {
						int c = 0;
						while (c < newFacePlanes.keySet().length) {
							final int cKey = newFacePlanes.keySet()[c];
							if ((conn.getCoincidingHoleParent(cKey, holeHelper) == idxOface)
								|| (holeHelper.getParentOuter(cKey) == idxOface)) {
								toRemove.add(idxOface);
								break;
							}
							c++;
						}
					}
				}
				orignew.removeValues(toRemove);
			}
			HashSet<NewFaceDesc> nflist = new HashSet<>();
			// A quad survives if both its endpoints are used by at most three new quads, or if not
			// both faces on the edge move. For survivors, the adjacency of the detached face's
			// edge, and of faceToKeep's edge when a second face joined, is replaced by the new
			// quad alone; the rest are dropped.
			for (NewFaceDesc nd : newZeroFaces) {
                Integer v0NewFaces = occordermap.get(nd.v0Idx);
                Integer v1NewFaces = occordermap.get(nd.v1Idx);
                if (((v0NewFaces <= 3) && (v1NewFaces <= 3))
                        || !(newFacePlanes.containsKey(nd.faceToDetatch) && newFacePlanes.containsKey(nd.faceToKeep))) {
					List<Edge2Face> inc1 = conn.getEdges2Faces(nd.faceToDetatch, nd.edgeIdx);
					inc1.clear();
					inc1.add(new Edge2Face(nd.faceNewIdx, false, false));

					if (nd.faceToKeep != -1 && nd.edgeIdx2 != -1) {
						List<Edge2Face> inc2 = conn.getEdges2Faces(nd.faceToKeep, nd.edgeIdx2);
						inc2.clear();
						inc2.add(new Edge2Face(nd.faceNewIdx, false, false));
					}
				} else {
					nflist.add(nd);
					if (DBGALGOVERBOSE) {
						System.out.println("unsupported: >3 new faces incident to vertex");
					}
				}
			}
			newZeroFaces.removeAll(nflist);
			// Adjacency lists are sorted so faces with a planesMap entry come first, most
			// perpendicular to the owning face's plane first, which determines what
			// getFirstAdjFace returns.
			conn.sortAdjFaces(planesMap);
			//Update topology
			HashMap<Integer, Integer> occmap = new HashMap<>();
			// Face count before any append; only faces below it are valid insertion targets for
			// duplicated vertices.
			int lastFaceIdx = this.shape.getFaceCount();
			// Hole corner indices are captured before appendZeroFace rewrites the detached faces'
			// indices, so appendDuplicatedHole can map the original vertices through occmap.
			HashMap<Integer, int[]> holeIndicesMap = new HashMap<>();
			for (Integer hface : duphole2) {
				int hFace = hface.intValue();
				int[] indices = IC3DGeometryContainerUtils.getFaceIndices(hFace, shape);
				holeIndicesMap.put(hFace, indices);
			}

			// Append Zero faces
			for (NewFaceDesc nd : newZeroFaces) {
				FaceInsertInfo[] fi = new FaceInsertInfo[] { null, null };

				boolean isInner = isParentDuplicated(holeHelper, duphole, nd.faceToDetatch);
				if (nd.edgeIdx >= 0) {
					int nrEdges = shape.getFace(nd.faceToDetatch).getEdgeCount();
					findLeftRightInsertInfo(nd, nrEdges, lastFaceIdx, fi, isInner);
				}

				if (DBGALGOVERBOSE) {
					System.out.format("nf.faceToDetatch %d, nf.faceToKeep %d, nf.faceNewIdx %d , nf.v0Idx %d, nf.v1Idx %d, adjFaceLeft %d, adjFaceLeftPos %d, adjFaceRight %d, adjFaceRightPos %d \n",
						nd.faceToDetatch, nd.faceToKeep, nd.faceNewIdx, nd.v0Idx, nd.v1Idx, fi[0].faceIdx, fi[0].pos,
						fi[1].faceIdx, fi[1].pos);
				}
				appendZeroFace(nd, fi, occmap, shape, isInner);
			}

			// Duplicated holes are appended after the quads and inherit the hole's plane; duphole3
			// maps each hole to its copy and oldFaceIndicesForDuplicatedHoles maps back.
			SortedIntMap<Integer> duphole3 = new SortedIntMap<>();
			HashMap<Integer, Integer> oldFaceIndicesForDuplicatedHoles = new HashMap<>();
			for (Integer hface : duphole2) {
				int hFace = hface.intValue();
				int nf = appendDuplicatedHole(hFace, occmap, shape, holeIndicesMap.get(hFace), reverseInitialFace);
				FacePlanes desc = new FacePlanes();
				planesMap.put(nf, desc);
				FacePlanes fpHole = planesMap.get(hFace);
				desc.p1 = new Planef(fpHole.p1.normal, fpHole.p1.d);
				duphole3.put(hFace, nf);
				oldFaceIndicesForDuplicatedHoles.put(nf, hFace);
			}

			if (topologyChangeFlag != 0) {
				//Rebuild all adj edges from final mesh
				shape.refreshNoCC();
				// Components and connectivity are rebuilt from the buffers because face and vertex
				// indices changed; only the moved faces are resolved at once, the rest on demand.
				comp = shape.getComponents();
				conn.reInit(comp);
				for (int i = 0; i < newFacePlanes.keySet().length; i++) {
					int idx = newFacePlanes.keySet()[i];
					conn.determineConnectivity(idx);
				}
				conn.sortAdjFaces(planesMap);
			}

			// Closed runs skip event detection, which also ends the iteration after this pass.
			EventType hasEvents = EventType.NO_EVENT;
			if (!isClosed) {
				hasEvents = findEvents(shape, planesMap, newFacePlanes, conn, newFacePlanesRotationDesc);
			}
			SortedIntMap<ArrayList<FaceFan>> faceFans = new SortedIntMap<>();
			// Fans are built for the moved faces from the rebuilt connectivity, then planesMap is
			// completed for every fan face before corners are computed.
			extrAlgo0bFindFans(shape, comp, newFacePlanes.keySet(), conn, faceFans);

			SortedIntMap<ArrayList<VertexModifyDesc>> vmdMap = new SortedIntMap<>();
			List<FaceModifyDesc> fdList = new ArrayList<>();
			updateAllFacePlanesFromFaceFans(planesMap, faceFans);
			// Moved faces get their new corner lists and instructions for their neighbours;
			// extrAlgo3UpdateMeshApply then adds every other face with those instructions applied.
			extrAlgo2UpdateMeshDetermine(shape, planesMap, newFacePlanes, newFacePlanesRotationDesc, fdList, faceFans,
				vmdMap, true);
			extrAlgo3UpdateMeshApply(shape, newFacePlanes, fdList, vmdMap);

			// Reset here so it lists only faces changed in this pass.
			affectedFacesIdx = new IntList();

			// After near-duplicate corners are removed, faces with fewer than three corners, or
			// triangles whose two edges at the middle corner have |cos| above 0.9999 (under about
			// 0.8°), are dropped. New quads take the material of their detached face and
			// duplicated holes that of the original hole.
			HashSet<FaceModifyDesc> facedescstodrop = new HashSet<>();
			for (FaceModifyDesc fdIter : fdList) {
				removeDuplicates(fdIter.newVertexPositions);
				if (fdIter.newVertexPositions.size() < 3) {
					facedescstodrop.add(fdIter);
				} else if (fdIter.newVertexPositions.size() == 3 &&
						fdIter.newVertexPositions.get(1).position.sub(fdIter.newVertexPositions.get(0).position).normalize().dotAbs(
						fdIter.newVertexPositions.get(1).position.sub(fdIter.newVertexPositions.get(2).position).normalize())
						> 0.9999f) {
					facedescstodrop.add(fdIter);
				} else if (openFacesToNewFaces.containsKey(fdIter.faceIdx)) {
					NewFaceDesc nfd = openFacesToNewFaces.get(fdIter.faceIdx);
					fdIter.materialIdx = C3DMaterialUtilities.getMaterialIndex(shape.getFaces()[1], nfd.faceToDetatch);
					affectedFacesIdx.add(fdIter.faceIdx);
				} else if (oldFaceIndicesForDuplicatedHoles.containsKey(fdIter.faceIdx)) {
					fdIter.materialIdx = C3DMaterialUtilities.getMaterialIndex(shape.getFaces()[1],
						oldFaceIndicesForDuplicatedHoles.get(fdIter.faceIdx));
					affectedFacesIdx.add(fdIter.faceIdx);
				} else if (facesToSort.contains(fdIter.faceIdx)) {
					affectedFacesIdx.add(fdIter.faceIdx);
				}
			}
			// When an outer face is dropped, its holes are dropped with it.
			if (holeHelper != null) {
				HashSet<FaceModifyDesc> facedescstodropholes = new HashSet<>();
				for (FaceModifyDesc fdIter : facedescstodrop) {
					if (holeHelper.isOuter(fdIter.faceIdx)) {
						IntList holes = holeHelper.getHoles(fdIter.faceIdx);
						for (int i = 0; i < holes.size(); i++) {
							for (FaceModifyDesc fd2Iter : fdList) {
								if (fd2Iter.faceIdx == holes.get(i))
									facedescstodropholes.add(fd2Iter);
							}
						}
					}
				}
				facedescstodrop.addAll(facedescstodropholes);
			}
			fdList.removeAll(facedescstodrop);

			// Texture coordinates: faces without a plane entry and duplicated holes pair corner i
			// with the face's coordinate i. Quads are mapped through calcTexcoordsNew. Moved faces
			// project each corner along nAvg back onto the old plane and extrapolate there,
			// keeping the corner itself where the ray is parallel.
			if (shape.hasTextures()) {
				for (FaceModifyDesc fconf : fdList) {
					C3DBufferGeometry.Face face = shape.getFace(fconf.faceIdx);
					FacePlanes fp = planesMap.get(fconf.faceIdx);
					if (fp == null || oldFaceIndicesForDuplicatedHoles.containsKey(fconf.faceIdx)) {
						for (int i = 0; i < fconf.newVertexPositions.size(); i++) {
							VertexDesc vdesc = fconf.newVertexPositions.get(i);
							vdesc.txc = face.getTexcoord(i, null);
						}
					} else {
						Planef p1_old = fp.getP1Old();
						Vector3Df varg = fp.getnAvg();
						if (p1_old != null && varg != null) {
							if (openFacesToNewFaces.containsKey(fconf.faceIdx)) {
								NewFaceDesc nfd = openFacesToNewFaces.get(fconf.faceIdx);
								calcTexcoordsNew(shape, fconf, nfd);
							} else {
								for (VertexDesc vdesc : fconf.newVertexPositions) {
									// The plane offset is passed negated, as in every rayPlane
									// call in this file.
									RayPlane3DResult r = rayPlane(vdesc.position, varg, p1_old.normal, -p1_old.d,
										null);
									Vector3Df intersP = (r.type != RayPlane3DResult.Type.PARALLEL) ? r.point
										: vdesc.position;
									vdesc.txc = face.extrapolateTexcoord(intersP, null, -1);

								}
							}
						}
					}
				}
			}

			// Closing copies of duphole faces get indices after the current face count; their
			// old-to-new map, merged with the duplicated holes, goes to the hole remapping.
			SortedIntMap<Integer> occordermapAndDuplicates = addDuplicatedFaces(shape, newFacePlanes, duphole,
				fdList, reverseInitialFace);
			occordermapAndDuplicates.addAll(duphole3);
			// Stable sort by material (Collections.sort keeps equal elements in order);
			// rebuildMesh sorts again with the same comparator.
			Collections.sort(fdList, new Comparator<FaceModifyDesc>() {
				@Override
				public int compare(FaceModifyDesc fdl, FaceModifyDesc fdr) {
					if (fdl.materialIdx != fdr.materialIdx) {
						return fdl.materialIdx < fdr.materialIdx ? -1 : 1;
					}
					return 0;
				}
			});
			// Rewrites all buffers from fdList and fills rf with the old/new face index maps every
			// later step relies on.
			rebuildMesh(shape, fdList, rf);

			if (holeHelper != null) {
				// Hole relations are renumbered through rf.in, with closing copies and the moved
				// faces passed along.
				holeHelper.remapFaces(rf.in, occordermapAndDuplicates, new IntList(newFacePlanes.keySet()));
				// Snap handling: each moved face that now lies in the plane of a snap face (within
				// 0.01) and inside its outline gets a hole relation with it; the relation keeps
				// the filled flag only for an inner face whose parent also moved.
				if (orignew != null) {
					for (int i = 0; i < newFacePlanes.keySet().length; i++) {
						final int of = newFacePlanes.keySet()[i];
						final int nf = rf.in[of];
						if (nf != -1) {
							final List<Vector3Df> vs1 = IC3DGeometryContainerUtils.getFacePositions(nf,
								shape);
							final Vector3Df normal1 = GeometryUtilities.calculateNormal(vs1);
							final Planef p1 = new Planef(normal1, vs1.get(0));
							for (int j = 0; j < orignew.size(); j++) {
								int nfj = orignew.get(j);
								nfj = rf.in[nfj];
								if (nfj != -1) {
									final List<Vector3Df> vs2 = IC3DGeometryContainerUtils.getFacePositions(nfj,
										shape);
									final Vector3Df normal2 = GeometryUtilities.calculateNormal(vs2);
									final Planef p2 = new Planef(normal2, vs2.get(0));
									if (Planef.planesMatch(0.01f, p1, p2)) {
										if (IC3DGeometryContainerUtils.isPolylineInsideFace(vs1, vs2, normal1, false)) {
											if (holeHelper.isInner(nf)) {
												final int parentOuter = holeHelper.getParentOuter(nf);
												if (newFacePlanes.containsKey(parentOuter)) {
													holeHelper.setHoleRelation(nfj, nf, holeHelper.isFilledHole(nf));
												} else {
													holeHelper.setHoleRelation(nfj, nf, false);
												}
											} else {
												holeHelper.setHoleRelation(nfj, nf, false);
											}
										}
									}
								}
							}
						}
					}
				}

				// The renumbered hole relations replace the shape's hole array.
				shape.getFaces()[2] = holeHelper.createArray();
			}

			// Cleanup may renumber faces again; cleanupMesh stores its maps back into rf.
			cleanupMesh(shape, onlyCleanupMerge, rf, affectedFacesIdx);

			shape.refreshNoCC();

			if (DBG) {
				for (C3DBufferGeometry.Face f : shape.getComponents().getFaces()) {
					if (!f.isPlanar(0.001f)) {
						System.out.println("WARNING face " + f.getIndex() + " not planar!");
					}
				}
			}
			return hasEvents;
		}

		/**
		 * Adds every face without a target plane, with its pending corner instructions applied;
		 * moved faces already got entries from extrAlgo2UpdateMeshDetermine. Instructions are
		 * sorted by position, then BEFORE, REPLACE, AFTER, and a running offset absorbs earlier
		 * growth. Example: [A,B,C,D] with AFTER at 1 [X] gives [A,B,X,C,D] (offset 1); REPLACE at
		 * 3 [Y,Z] then replaces D at 4, ending as [A,B,X,C,Y,Z].
		 */
		private static void extrAlgo3UpdateMeshApply(CEGeometry shape, SortedIntMap<Planef> planesMap,
				List<FaceModifyDesc> fdList, SortedIntMap<ArrayList<VertexModifyDesc>> vmdListMap) {
			for (int fIdx = 0; fIdx < shape.getFaceCount(); fIdx++) {
				C3DBufferGeometry.Face face = shape.getFace(fIdx);
				if (!planesMap.containsKey(fIdx)) {
					ArrayList<Vector3Df> newVertexPositions = face.getVerticesList();

					ArrayList<VertexModifyDesc> vmdList = vmdListMap.get(fIdx);
					if (vmdList != null) {
						Collections.sort(vmdList, new Comparator<VertexModifyDesc>() {
							@Override
							public int compare(VertexModifyDesc m1, VertexModifyDesc m2) {
								if (m1.position != m2.position)
									return m1.position < m2.position ? -1 : 1;
								if (m1.modifyType != m2.modifyType)
									return m1.modifyType.compareTo(m2.modifyType);
								return 0;
							}
						});

						int offset = 0;
						if (DBGALGOVERBOSE) {
							System.out.println("VDescs face " + face.getIndex());
						}
						for (VertexModifyDesc vmd : vmdList) {
							if (DBGALGOVERBOSE) {
								System.out.print(vmd.toString() + ", ");
							}
							if (vmd.modifyType == VertexModifyDesc.ModifyType.AFTER) {
								newVertexPositions.addAll(vmd.position + offset + 1, vmd.toInsert);
								offset += vmd.toInsert.size();
							} else if (vmd.modifyType == VertexModifyDesc.ModifyType.BEFORE) {
								newVertexPositions.addAll(vmd.position + offset, vmd.toInsert);
								offset += vmd.toInsert.size();
							} else { // replace
								newVertexPositions.remove(vmd.position + offset);
								newVertexPositions.addAll(vmd.position + offset, vmd.toInsert);
								offset += vmd.toInsert.size() - 1;
							}
						}
						if (DBGALGOVERBOSE) {
							System.out.println();
						}
					}

					FaceModifyDesc fconfig = new FaceModifyDesc(fIdx);
					fconfig.materialIdx = C3DMaterialUtilities.getMaterialIndex(shape.getFaces()[1], fIdx);
					fdList.add(fconfig);
					for (Vector3Df newVPos : newVertexPositions) {
						VertexDesc vdesc = new VertexDesc(newVPos);
						fconfig.newVertexPositions.add(vdesc);
					}
				}
			}
		}

		/**
		 * For every moved face and each of its corners, takes the fan around the corner, selects
		 * the fan faces the moved plane actually cuts (fAff), and intersects the face's plane with
		 * each consecutive pair; the resulting points replace the corner in the moved face.
		 * Through vmdMap each cut fan face learns where to insert those points. The return value
		 * is set only when verbose debugging finds a point unusually far away.
		 */
		private static boolean extrAlgo2UpdateMeshDetermine(CEGeometry shape, SortedIntMap<FacePlanes> planesMap,
				SortedIntMap<Planef> newFacePlanes, SortedIntMap<PlaneTiltingDesc> newFacePlanesRotationDesc,
				List<FaceModifyDesc> fdList, SortedIntMap<ArrayList<FaceFan>> faceFans,
				SortedIntMap<ArrayList<VertexModifyDesc>> vmdMap, boolean allowFlattenAffected) {
			boolean dbgFaceValidation = false;
			Vector3Df tmpLUp = new Vector3Df();
			Vector3Df tmpLNear = new Vector3Df();
			Vector3Df tmpPnew = new Vector3Df();
			Vector3Df tmpTestEdge = new Vector3Df();
			Vector3Df tmpAdjPMax = new Vector3Df();
			for (int major = 0; major < newFacePlanes.keySet().length; major++) {
				final int fIdx0 = newFacePlanes.keySet()[major];
				C3DBufferGeometry.Face f0 = shape.getFace(fIdx0);
				FacePlanes fp = planesMap.get(fIdx0);

				FaceModifyDesc fconfig = new FaceModifyDesc(fIdx0);
				fconfig.materialIdx = C3DMaterialUtilities.getMaterialIndex(shape.getFaces()[1], fIdx0);
				fdList.add(fconfig);
				Planef p1 = fp.getP1();
				Planef p1Old = fp.getP1Old();

				for (int i = 0; i < f0.getEdgeCount(); i++) {
					C3DBufferGeometry.Vertex vCommon = f0.getVertex(i);
					Vector3Df vCommonNew = vCommon.getPosition(tmpLUp);
					// A fan of one face is doubled so that it still yields one pair to intersect.
					FaceFan fans = faceFans.get(fIdx0).get(i);
					if (fans.size() == 1) {
						fans.appendFace(fans.get(0));
					}

					Planef pCutOrder0 = null;
					boolean skipSurface = false;
					int pSkipIdx = 1;
					if (DBGALGOVERBOSE) {
						System.out.println("face " + f0.getIndex() + " vert " + i + ":");
					}

					// Neighbour corners: ltsRight is the previous corner, ltsLeft the next one.
					C3DBufferGeometry.Vertex ltsRight = f0.getVertex(MathUtilities.moduloSymmetric(i - 1, f0.getEdgeCount()));
					C3DBufferGeometry.Vertex ltsLeft = f0.getVertex(MathUtilities.moduloSymmetric(i + 1, f0.getEdgeCount()));
					Vector3Df ltsRightNew = ltsRight.getPosition(tmpLNear);
					Vector3Df ltsLeftNew = ltsLeft.getPosition(tmpPnew);

					// 'Up' means an end face's plane normal points along the in-plane direction
					// perpendicular to the adjacent edge; dragUp means the target plane lies on
					// the positive side of the old one. All up while dragging up sets skipSurface,
					// keeping only the end faces. Exactly one up picks an end plane as pCutOrder0,
					// the one not up when dragging up and the up one otherwise, and pSkipIdx says
					// whether intermediate faces are scanned forwards (1) or backwards (0).
					if (fans.size() > 1) {
						Vector3Df testLeftEdge = ltsRightNew.sub(vCommonNew).normalize().cross(p1.normal, tmpTestEdge);
						Vector3Df testRightEdge = ltsLeftNew.sub(vCommonNew).normalize().cross(p1.normal, tmpAdjPMax);
						Planef pCutFirst = planesMap.get(fans.get(0).fIdx).p1;
						Planef pCutLast = planesMap.get(fans.get(fans.size() - 1).fIdx).p1;
						boolean fanFirstUp = pCutFirst.normal.dot(testLeftEdge) > 0;
						boolean fanLastUp = pCutLast.normal.dot(testRightEdge) <= 0;

						boolean dragUp = p1.getPtOnPlane().dot(p1Old.normal) > p1Old.d;
						if (DBGALGOVERBOSE) {
							System.out.println("left up: " + fanFirstUp + " right up: " + fanLastUp + " moveUp "
								+ dragUp);
						}
						if (fanFirstUp && fanLastUp && dragUp) {
							skipSurface = true;
						} else if (fanFirstUp != fanLastUp) {
							if (dragUp)
								pCutOrder0 = fanFirstUp ? pCutLast : pCutFirst;
							else
								pCutOrder0 = fanLastUp ? pCutLast : pCutFirst;

							pSkipIdx = pCutOrder0 == pCutFirst ? 0 : 1;
						}
					}

					FaceFan fAff = new FaceFan();

					if (fans.size() > 0) {
						fAff.appendFace(fans.get(0));
					}
					// Intermediate fan faces are kept only while the moved plane still cuts their
					// edges at the corner; fan edges ending within 1e-06 of the corner are
					// skipped.
					if (fans.size() > 2 && allowFlattenAffected && !skipSurface) { //check if affected faces still have valid bounds
							boolean cutActive = true;
							for (int sampleIdx = pSkipIdx != 0 ? 1 : fans.size() - 2; pSkipIdx != 0 ? sampleIdx < (fans.size() - 1)
								: sampleIdx > 0; sampleIdx += pSkipIdx != 0 ? 1 : -1) {
								FaceFanElement elem_fan = fans.get(sampleIdx);
								if (elem_fan.fIdx >= 0) {
									Vector3Df fanEdgeLeft = elem_fan.edgePosLeft;
									Vector3Df fanEdgeRight = elem_fan.edgePosRight;
									if (fanEdgeLeft.distance(vCommonNew) < 1e-06f
										|| fanEdgeRight.distance(vCommonNew) < 1e-06f) {
										continue;
									}

									SegmentPlane3DResult r0 = new SegmentPlane3DResult();
									IntersectionUtilities.segmentPlane3D(vCommonNew, fanEdgeLeft, p1.normal, p1.getPtOnPlane(), r0);
									SegmentPlane3DResult r1 = new SegmentPlane3DResult();
									IntersectionUtilities.segmentPlane3D(vCommonNew, fanEdgeRight, p1.normal, p1.getPtOnPlane(), r1);
									boolean intersected0 = r0.type == SegmentPlane3DResult.Type.INTERSECTING;
									boolean intersected1 = r1.type == SegmentPlane3DResult.Type.INTERSECTING;
									// With a single moved face, a face is taken while its scanned
									// edge lies on the same side of pCutOrder0 as the neighbour
									// corner and crosses the moved plane, or both its edges lie on
									// pCutOrder0 within 0.001; scanning stops once a face
									// straddles pCutOrder0 or fails. Backward scans insert at slot
									// 1 to keep fan order.
									if (newFacePlanes.keySet().length == 1) {
										if (intersected0 || intersected1) {
											if (pCutOrder0 == null) {
												fAff.appendFace(elem_fan);
											} else {
												if (cutActive) {
													float pCutOrder0SideFan0 = pCutOrder0.pointDistance(fanEdgeLeft);
													float pCutOrder0SideFan1 = pCutOrder0.pointDistance(fanEdgeRight);

													float pCutOrder0SideAdjCommon = pCutOrder0
														.pointDistance(pSkipIdx != 0 ? ltsRightNew : ltsLeftNew);

													boolean cutWith = pSkipIdx != 0
														? ((Math.signum(pCutOrder0SideFan0) == Math
														.signum(pCutOrder0SideAdjCommon))
														&& intersected0)
														: ((Math.signum(pCutOrder0SideFan1) == Math
														.signum(pCutOrder0SideAdjCommon))
														&& intersected1);

													if (cutWith
														|| (Math.abs(pCutOrder0SideFan0) < 0.001f
														&& Math.abs(pCutOrder0SideFan1) < 0.001f)) {
														if (pSkipIdx != 0) {
															fAff.appendFace(elem_fan);
														} else {
															fAff.fanElements.add(1, elem_fan);
														}

														if (Math.signum(pCutOrder0SideFan0) != Math
															.signum(pCutOrder0SideFan1))
															cutActive = false;
													} else {
														cutActive = false;
													}
												}
											}
										}
									} else {
										// With several moved faces, fans larger than three need
										// both edges cut, smaller ones either.
										if (fans.size() > 3) {
											if (intersected0 && intersected1)
												fAff.appendFace(elem_fan);
										} else {
											if (intersected0 || intersected1) {
												fAff.appendFace(elem_fan);
											}
										}
									}

								}
							}
					}

					if (fans.size() > 1) {
						fAff.appendFace(fans.get(fans.size() - 1));
					}
					if (DBGALGOVERBOSE) {
						System.out.println("fFan: " + fans);
						System.out.println("fAff: " + fAff);
					}
					ArrayList<Vector3Df> vecIntersected = new ArrayList<>();
					for (int j = 0; j < fAff.size() - 1; j++) {
						FaceFanElement elem_fan0 = fAff.get(j);
						FaceFanElement elem_fan1 = fAff.get(j + 1);
						int idxCoincide0 = elem_fan0.fIdx;
						int idxCoincide1 = elem_fan1.fIdx;
						// The three faces are ordered moved faces first, then by index, so a moved
						// plane leads in the fallbacks and the order is deterministic. Example:
						// moved face 5 with stationary neighbours 9 and 2 gives [5, 2, 9].
						Integer[] fIdxSort = new Integer[] { fIdx0, idxCoincide0, idxCoincide1 };
						Arrays.sort(fIdxSort, new Comparator<Integer>() {
							@Override
							public int compare(Integer idx1, Integer idx2) {
								final boolean isNew1 = newFacePlanes.containsKey(idx1);
								final boolean isNew2 = newFacePlanes.containsKey(idx2);
								if (isNew1 != isNew2) {
									return isNew1 ? -1 : 1;
								}
								return idx1.compareTo(idx2);
							}
						});

						RayPlane3DResult r = intersectPlanesEdgedragAware(planesMap, newFacePlanesRotationDesc, vCommonNew, fIdxSort);
						if (r.type == RayPlane3DResult.Type.INTERSECTING) {
							vecIntersected.add(r.point);
							if (DBGALGOVERBOSE) {
								System.out.println("Intersect: unique point");
							}

							if (DBGALGOVERBOSE) {
								if (r.point.distance(vCommonNew) > 50) {
									dbgFaceValidation = true;
								}
							}
						} else {
							// No unique point: with all three planes parallel, the corner is
							// projected along nAvg onto the first plane. Otherwise a non-parallel
							// pair gives a line, and for the remaining face a direction e is
							// chosen: the fan edge at the corner with the largest |dot| against
							// its new normal, above 0.001 for new and old normal, not along the
							// line. The point is where the line meets the plane through the corner
							// normal to perp = (line × e) × e; nAvg stands in when no edge
							// qualifies.
							Planef[] plnsOrdered = new Planef[3];

							plnsOrdered[0] = planesMap.get(fIdxSort[0]).getP1();
							plnsOrdered[1] = planesMap.get(fIdxSort[1]).getP1();
							plnsOrdered[2] = planesMap.get(fIdxSort[2]).getP1();
							boolean abParallel = Planef.planesParallel(plnsOrdered[0], plnsOrdered[1], 0.001f);
							boolean acParallel = Planef.planesParallel(plnsOrdered[0], plnsOrdered[2], 0.001f);
							boolean bcParallel = Planef.planesParallel(plnsOrdered[1], plnsOrdered[2], 0.001f);

							final boolean allParalell = (abParallel && acParallel && bcParallel);

							if (allParalell) {
								if (DBGALGOVERBOSE) {
									System.out.println("Intersect: all parallel");
								}
								RayPlane3DResult rayPlaneResult;
								rayPlaneResult = rayPlane(vCommonNew, planesMap.get(fIdxSort[0]).getnAvg(), plnsOrdered[0].normal,
									-plnsOrdered[0].d, null);
								if (rayPlaneResult.type != RayPlane3DResult.Type.PARALLEL)
									vecIntersected.add(rayPlaneResult.point);
								else
									vecIntersected.add(vCommonNew);
								if (DBGALGOVERBOSE) {
									if (rayPlaneResult.point.distance(vCommonNew) > 50) {
										createDebugPlanes(plnsOrdered[0], plnsOrdered[1], plnsOrdered[2], vCommonNew,
											rayPlaneResult.point);
										dbgFaceValidation = true;
									}
								}
							} else {
								PlanePlane3DResult pp=null;
								int idxCoincidence=-1;
								if (!abParallel) {
									pp = planePlaneIntersect3D(plnsOrdered[0].normal,
										plnsOrdered[0].getPtOnPlane(), plnsOrdered[1].normal, plnsOrdered[1].getPtOnPlane(),
										null);
									idxCoincidence = fIdxSort[2];
								} else if (!acParallel) {
									pp = planePlaneIntersect3D(plnsOrdered[0].normal,
										plnsOrdered[0].getPtOnPlane(), plnsOrdered[2].normal, plnsOrdered[2].getPtOnPlane(),
										null);
									idxCoincidence = fIdxSort[1];
								} else if (!bcParallel) {
									pp = planePlaneIntersect3D(plnsOrdered[1].normal,
										plnsOrdered[1].getPtOnPlane(), plnsOrdered[2].normal, plnsOrdered[2].getPtOnPlane(),
										null);
									idxCoincidence = fIdxSort[0];
								}

								if (pp != null && pp.type == IntersectionUtilities.PlanePlane3DResult.Type.INTERSECTING) {
									Vector3Df e = null;
									float bestDot = -Float.MAX_VALUE;
									for (FaceFanElement ff : fans.fanElements) {
										for (int lr = 0; lr < 2; lr++) {
											Vector3Df ab = (lr==0? ff.edgePosLeft: ff.edgePosRight).sub(vCommonNew).normalize();
											Vector3Df nIdxCoincidence = planesMap.get(idxCoincidence).getP1().normal;
											Vector3Df nIdxCoincidenceOld = planesMap.get(idxCoincidence).getP1Old().normal;
											final float abDot = ab.dotAbs(nIdxCoincidence);
											final float abOldDot = ab.dotAbs(nIdxCoincidenceOld);
											final float ppDot = ab.dotAbs(pp.direction);
											if (abDot > 0.001 && abOldDot > 0.001 && abDot > bestDot
												&& ppDot < 0.999) {
												bestDot = abDot;
												e = ab;
											}
										}
									}
									Vector3Df n = planesMap.get(idxCoincidence).getnAvg();
									if (e == null)
										e = n;

									Vector3Df cut_new_edge = pp.direction;
									Vector3Df perp = cut_new_edge.cross(e, null).normalize().cross(e, null).normalize();
									Planef pCut = new Planef(perp, vCommonNew);
									RayPlane3DResult rCut = rayPlane(pp.intersectionPoint, pp.direction, pCut.normal, -pCut.d, null,
										0.001f);
									if (rCut.type != RayPlane3DResult.Type.PARALLEL) {
										vecIntersected.add(rCut.point);
										if (DBGALGOVERBOSE) {
											if (rCut.point.distance(vCommonNew) > 10) {
												if (!abParallel) {
													createDebugPlanes(plnsOrdered[0], plnsOrdered[1], pCut, vCommonNew,
														rCut.point);
												} else if (!acParallel) {
													createDebugPlanes(plnsOrdered[0], plnsOrdered[2], pCut, vCommonNew,
														rCut.point);
												} else if (!bcParallel) {
													createDebugPlanes(plnsOrdered[1], plnsOrdered[2], pCut, vCommonNew,
														rCut.point);
												}
												dbgFaceValidation = true;
											}
										}
										if (DBGALGOVERBOSE) {
											System.out.println("Intersect: one parallel. idxCoplanar " + idxCoincidence + " e "
												+ e + " p " + rCut.point);
										}
									} else {
										vecIntersected.add(vCommonNew);
										System.out.println("Intersect Failed! should never happen! e " + e + " rCut.dir "
											+ pp.direction + " pCut.n " + pCut.normal + " nAvg " + n);
									}
								} else {
									vecIntersected.add(vCommonNew);
									System.out.println("Intersect Failed! rCut == undefined");
								}
							}
						}
					}
					// A corner with an empty fan is projected along nAvg onto the face's own
					// plane, or kept where the ray is parallel.
					if (fAff.size() == 0) {
						Planef p1v = planesMap.get(fIdx0).getP1();
						RayPlane3DResult r = rayPlane(vCommonNew, planesMap.get(fIdx0).getnAvg(), p1v.normal,
							-p1v.d, null);
						Vector3Df varg = (r.type != RayPlane3DResult.Type.PARALLEL) ? r.point : vCommonNew;
						vecIntersected.add(varg);
					}

					for (Vector3Df p : vecIntersected) {
						VertexDesc vdesc = new VertexDesc(p);
						fconfig.newVertexPositions.add(vdesc);
					}

					// Each cut fan face receives new points next to its copy of the corner: the
					// first face the first point, the last face the last point, middle faces the
					// two bounding points in order j, j-1. If the right fan neighbour is not cut
					// they go after the corner, if the left one is not cut before (swapped for
					// flipped faces), and if both are cut the corner is replaced.
					for (int j = 0; j < fAff.size(); j++) {
						FaceFanElement elem_fan = fAff.get(j);
						int idxCoincide = elem_fan.fIdx;
						if (idxCoincide >= 0) {
							ArrayList<Vector3Df> pList = new ArrayList<>();

							final int vCommonIdx = shape.getFace(idxCoincide).findVertexIdxPosition(vCommon.getIndex());
							if (j == 0) {
								if (j >= vecIntersected.size())
									continue;
								pList.add(vecIntersected.get(j));
							} else if (j == fAff.size() - 1) {
								if (j - 1 >= vecIntersected.size())
									continue;
								pList.add(vecIntersected.get(j - 1));
							} else {
								if (j >= vecIntersected.size())
									continue;
								pList.add(vecIntersected.get(j));
								pList.add(vecIntersected.get(j - 1));
							}
							final int ffAnchorIdx = fans.indexOf(idxCoincide);
							final int adjElementIdxL = fans.get(
								MathUtilities.moduloSymmetric(ffAnchorIdx - 1, fans.size())).fIdx;
							final int adjElementIdxR = fans.get(
								MathUtilities.moduloSymmetric(ffAnchorIdx + 1, fans.size())).fIdx;
							if (!vmdMap.containsKey(idxCoincide)) {
								vmdMap.put(idxCoincide, new ArrayList<VertexModifyDesc>());
							}
							ArrayList<VertexModifyDesc> vmdList = vmdMap.get(idxCoincide);
							if (!fAff.contains(adjElementIdxR)) {
								VertexModifyDesc vmd = new VertexModifyDesc();
								vmd.modifyType = (elem_fan.flipped) ? VertexModifyDesc.ModifyType.BEFORE
									: VertexModifyDesc.ModifyType.AFTER;
								vmd.toInsert = pList;
								vmd.position = vCommonIdx;
								vmdList.add(vmd);
							} else if (!fAff.contains(adjElementIdxL)) {
								VertexModifyDesc vmd = new VertexModifyDesc();
								vmd.modifyType = (elem_fan.flipped) ? VertexModifyDesc.ModifyType.AFTER
									: VertexModifyDesc.ModifyType.BEFORE;
								vmd.toInsert = pList;
								vmd.position = vCommonIdx;
								vmdList.add(vmd);
							} else {
								VertexModifyDesc vmd = new VertexModifyDesc();
								vmd.modifyType = VertexModifyDesc.ModifyType.REPLACE;
								vmd.toInsert = pList;
								vmd.position = vCommonIdx;
								vmdList.add(vmd);
							}
						}
					}
				}
			}
			return dbgFaceValidation;
		}

		/**
		 * Intersects the three ordered planes. When exactly two of them tilt about edges and share
		 * a matching edge plane that passes through the corner and is parallel to neither, the
		 * first of the two is replaced by that edge plane, so the point lies in the plane holding
		 * the old edge and its moved endpoint.
		 */
		private static IntersectionUtilities.RayPlane3DResult intersectPlanesEdgedragAware(SortedIntMap<FacePlanes> planesMap, SortedIntMap<PlaneTiltingDesc> newFacePlanesRotationDesc, Vector3Df vCommonNew, Integer[] fIdxSort) {
			Planef[] plnsOrdered = new Planef[3];

			plnsOrdered[0] = planesMap.get(fIdxSort[0]).getP1();
			plnsOrdered[1] = planesMap.get(fIdxSort[1]).getP1();
			plnsOrdered[2] = planesMap.get(fIdxSort[2]).getP1();

			IntList extPlaneIdx = new IntList();
			for(int i=0;i<3;i++) {
				if(newFacePlanesRotationDesc.containsKey(fIdxSort[i])) {
					extPlaneIdx.add(i);
				}
			}
			// two tilted planes sharing the same edge plane: intersect with the edge plane instead
			if(extPlaneIdx.size() == 2) {
				PlaneTiltingDesc ptd0 = newFacePlanesRotationDesc.get(fIdxSort[extPlaneIdx.get(0)]);
				PlaneTiltingDesc ptd1 = newFacePlanesRotationDesc.get(fIdxSort[extPlaneIdx.get(1)]);
				if(ptd0.edgePlane!=null && ptd1.edgePlane!=null) {
					if(Planef.planesMatch(0.001f,ptd0.edgePlane, ptd1.edgePlane)) {
						if(ptd0.edgePlane.pointDistanceAbs(vCommonNew)<0.001f) {
							if(!Planef.planesParallel(ptd0.edgePlane, plnsOrdered[extPlaneIdx.get(0)], 0.001f)) {
								if(!Planef.planesParallel(ptd0.edgePlane, plnsOrdered[extPlaneIdx.get(1)], 0.001f)) {
									plnsOrdered[extPlaneIdx.get(0)] = ptd0.edgePlane;
								}
							}
						}
					}
				}
			}

			if (DBGALGOVERBOSE) {
				System.out.println("Intersecting planes " + fIdxSort[0] + ", " + fIdxSort[1] + ", and " + fIdxSort[2]);
			}
			return threePlaneIntersect3D(plnsOrdered[0].normal,
				plnsOrdered[0].d, plnsOrdered[1].normal, plnsOrdered[1].d, plnsOrdered[2].normal, plnsOrdered[2].d,
				null);
		}

		/**
		 * Debug helper: marks the point and draws the three planes at their points closest to the
		 * corner in red, green and blue.
		 */
		static void createDebugPlanes(Planef plnsOrdered0, Planef plnsOrdered1, Planef plnsOrdered2,
				Vector3Df vCommonNew, Vector3Df ptOfInterest) {
			System.out.println("!!added very large point");
			C3DDebugFunctions.addDebugSphere(ptOfInterest, C3DColor.DARK_GREEN);
			C3DDebugFunctions.addDebugPlane(GeometryUtilities.closestPointOnPlane(plnsOrdered0.normal,
				plnsOrdered0.d, vCommonNew), plnsOrdered0.normal, C3DColor.RED);
			C3DDebugFunctions.addDebugPlane(GeometryUtilities.closestPointOnPlane(plnsOrdered1.normal,
				plnsOrdered1.d, vCommonNew), plnsOrdered1.normal, C3DColor.GREEN);
			C3DDebugFunctions.addDebugPlane(GeometryUtilities.closestPointOnPlane(plnsOrdered2.normal,
				plnsOrdered2.d, vCommonNew), plnsOrdered2.normal, C3DColor.BLUE);
		}

		/**
		 * True if any moved face uses vertex idx.
		 */
		static boolean containsVertex(CEGeometry shape, SortedIntMap<Planef> newFacePlanes, int idx) {
			for (int fi = 0; fi < newFacePlanes.keySet().length; fi++) {
				C3DBufferGeometry.Face f = shape.getFace(newFacePlanes.keySet()[fi]);
				for (int vi = 0, ecount = f.getEdgeCount(); vi < ecount; vi++) {
					if (f.getVertex(vi).getIndex() == idx)
						return true;
				}
			}
			return false;
		}

		/**
		 * Angle, as angleRefplane measures it against normal, of the direction from the line
		 * through origin along dir to p; findEvents uses it instead of a distance for tilting
		 * planes.
		 */
		static float calcAngle(Vector3Df origin, Vector3Df dir, Vector3Df normal, Vector3Df p) {
			Vector3Df lineNearestP = p.sub(GeometryUtilities.closestPointOnLine(origin, dir, p)).normalize();
			return normal.angleRefplane(lineNearestP, normal);
		}

		static void calcAngleDbg(Vector3Df origin, Vector3Df dir, Vector3Df normal, Vector3Df p) {
			Vector3Df pTmp = GeometryUtilities.closestPointOnLine(origin, dir, p);
			C3DDebugFunctions.addDebugLine(pTmp, p, C3DColor.GREEN);
			C3DDebugFunctions.addDebugLine(pTmp, pTmp.add(normal.mul(10, null)), C3DColor.RED);
		}

		/**
		 * Result of findEvents: a collapse moves a plane to an intermediate position and asks for
		 * another pass; a blocking event also moves it but ends the iteration.
		 */
		enum EventType {
			NO_EVENT, BLOCKING_EVENT, COLLAPSE_EVENT
		}

		/**
		 * Looks for the nearest point a moved plane crosses on its way from the old to the target
		 * plane. Candidates are the far ends of other faces' edges at each corner, boundary points
		 * of a stationary neighbour where adjacent planes cut it, and the meeting point of the
		 * three adjacent planes. If one is found, that plane and every moved plane matching it
		 * pass through the point; the event is blocking only if the winner was a boundary point
		 * more than 0.1 from the old plane.
		 */
		static EventType findEvents(CEGeometry shape, SortedIntMap<FacePlanes> planesMap,
				SortedIntMap<Planef> newFacePlanes, Connectivity conn, SortedIntMap<PlaneTiltingDesc> newFacePlanesRotationDesc) {
			if (DBGEVENTSVERBOSE) {
				System.out.println("   started findEvents");
			}
			float nearestEventDist = Float.MAX_VALUE;
			int nearestEventFaceIdx = -1;
			PlanePlane3DResult pp = new PlanePlane3DResult();
			RayPlane3DResult rt = new RayPlane3DResult();
			Planef pNearestP1 = null;
			Planef pNearestP1Old = null;
			Vector3Df pNearestPoint = null;
			boolean isBlockingEvent = false;
			Vector3Df pNearestTmpVert = new Vector3Df();
			Vector3Df pNearestTmpPrev = new Vector3Df();
			Vector3Df pNearestTmpNext = new Vector3Df();
			for (int i = 0; i < newFacePlanes.keySet().length; i++) {
				final int faceIdx = newFacePlanes.keySet()[i];

				C3DBufferGeometry.Face face = shape.getFace(faceIdx);
				int faceEdgeCount = face.getEdgeCount();
				FacePlanes p = planesMap.get(faceIdx);

				Planef pN = p.getP1();
				Planef pO = p.getP1Old();
				PlaneTiltingDesc pte = newFacePlanesRotationDesc.get(faceIdx);
				if (DBGEVENTSVERBOSE) {
					System.out.println("   testing for face " + faceIdx);
				}
				for (int j = 0; j < faceEdgeCount; j++) {
					IntList incidingEdges = conn.getVertex2OutgoingEdges(faceIdx, j);
					C3DBufferGeometry.Vertex vert = face.getVertex(j);

					for (int k = 0; k < incidingEdges.size(); k++) {
						Edge e = shape.getEdge(incidingEdges.get(k));
						if (DBGEVENTSVERBOSE) {
							System.out.println("    out edge " + e.getAbsoluteIndex());
						}
						C3DBufferGeometry.Vertex ve = e.getOtherVertex(vert.getIndex());

						final Vector3Df lincidingPoint = ve.getPosition(pNearestTmpVert);
						Float nearestEventDistTemp = isNearestEvent(nearestEventDist, pN, pO, pte, lincidingPoint);
						if(nearestEventDistTemp!=null) {
							nearestEventDist = nearestEventDistTemp;
							nearestEventFaceIdx = faceIdx;
							pNearestP1 = pN;
							pNearestP1Old = pO;
							pNearestPoint = new Vector3Df(lincidingPoint);
							isBlockingEvent = false;
						}
					}

					if (DBGEVENTSVERBOSE) {
						System.out.println("    vertex " + j);
					}
					// Faces across the previous, current and next edge (edge j runs from corner j
					// to j+1); if any is missing the remaining checks for this corner are skipped.
					final int pAIdx = conn.getFirstAdjFace(faceIdx, j);
					final int pAIdx_p = conn.getFirstAdjFace(faceIdx,
						MathUtilities.moduloSymmetric(j - 1, faceEdgeCount));
					final int pAIdx_n = conn.getFirstAdjFace(faceIdx,
						MathUtilities.moduloSymmetric(j + 1, faceEdgeCount));
					if (pAIdx == -1 || pAIdx_p == -1 || pAIdx_n == -1) {
						continue;
					}
					Planef pA = planesMap.get(pAIdx).p1;
					Planef pA_p = planesMap.get(pAIdx_p).p1;
					Planef pA_n = planesMap.get(pAIdx_n).p1;

					// Boundary candidates, only for a stationary real neighbour across edge j and
					// a translating plane. For each edge of that face not touching edge j, a cut
					// plane through the edge, perpendicular to the neighbour, gives points where
					// the previous or next neighbour plane crosses the edge; the edge's start
					// corner counts if it lies between those two planes.
					if (!newFacePlanes.containsKey(pAIdx) && pAIdx < shape.getFaceCount() && pte == null) {
						RayPlane3DResult ps0 = new RayPlane3DResult();
						RayPlane3DResult ps1 = new RayPlane3DResult();
						int idx0 = vert.getIndex();
						int idx1 = face.getVertex((j + 1) % face.getEdgeCount()).getIndex();
						C3DBufferGeometry.Face faceEdge = shape.getFace(pAIdx);
						final int edgClosingCount = faceEdge.getEdgeCount();
						List<Vector3Df> pC = new ArrayList<>();
						for (int l = 0; l < edgClosingCount; l++) {
							C3DBufferGeometry.Vertex vC = faceEdge.getVertex(l);
							int cidx = vC.getIndex();
							int cidx_p = faceEdge.getVertex(MathUtilities.moduloSymmetric(l - 1, edgClosingCount)).getIndex();
							final C3DBufferGeometry.Vertex vC_n = faceEdge.getVertex(MathUtilities.moduloSymmetric(l + 1, edgClosingCount));
							final int cidx_n = vC_n.getIndex();
							final int cidx_nn = faceEdge.getVertex(MathUtilities.moduloSymmetric(l + 2, edgClosingCount)).getIndex();
							if (cidx == idx0 || cidx == idx1 || cidx_n == idx0 || cidx_n == idx1) {
								continue;
							}
							Vector3Df vCm = vC.getPosition(pNearestTmpPrev);
							Vector3Df vCm_n = vC_n.getPosition(pNearestTmpNext);
							Planef pCutTest = new Planef(pA.normal.cross(vCm.sub(vCm_n).normalize(), null).normalize(), vCm);
							if (cidx_p != idx0 && cidx_nn != idx0) {
								threePlaneIntersect3D(pA_p.normal, pA_p.d, pCutTest.normal, pCutTest.d, pA.normal, pA.d, ps0);
								if (ps0.type != RayPlane3DResult.Type.PARALLEL) {
									if (Math.signum(pA_p.pointDistance(vCm)) != Math.signum(pA_p.pointDistance(vCm_n)))
										pC.add(new Vector3Df(ps0.point));
								}
							}
							if (cidx_p != idx1 && cidx_nn != idx1) {
								threePlaneIntersect3D(pA_n.normal, pA_n.d, pCutTest.normal, pCutTest.d, pA.normal, pA.d, ps1);
								if (ps1.type != RayPlane3DResult.Type.PARALLEL) {
									if (Math.signum(pA_n.pointDistance(vCm)) != Math.signum((pA_n.pointDistance(vCm_n))))
										pC.add(new Vector3Df(ps1.point));
								}
							}
							if (!(cidx_p == idx0 || cidx_p == idx1)) {
								if (pA_p.normal.dot(pA_n.normal) < 0) {
									if (Math.signum(pA_p.pointDistance(vCm)) == Math.signum((pA_n.pointDistance(vCm))))
										pC.add(new Vector3Df(vCm));
								} else {
									if (Math.signum(pA_p.pointDistance(vCm)) != Math.signum(pA_n.pointDistance(vCm)))
										pC.add(new Vector3Df(vCm));
								}
							}
						}

						// Each candidate is pulled 0.1 toward the old plane, written into pi
						// itself, so the plane stops short of it; for a unit normal a point at
						// signed distance -0.5 ends at -0.4.
						for (Vector3Df pi : pC) {
							float dist = pO.pointDistance(pi);
							Vector3Df pi0;
							if (dist < 0)
								pi0 = pi.add(pO.normal.mul(0.1f), pi);
							else
								pi0 = pi.sub(pO.normal.mul(0.1f), pi);
							if (DBGEVENTSVERBOSE) {
								C3DDebugFunctions.addDebugSphere(pi0, C3DColor.YELLOW);
							}
							Float nearestEventDistTemp = isNearestEvent(nearestEventDist, pN, pO, pte, pi0);
							if(nearestEventDistTemp!=null) {
								nearestEventDist = nearestEventDistTemp;
								nearestEventFaceIdx = faceIdx;
								// Only a candidate at least 0.1 from the old plane makes the event
								// blocking.
								isBlockingEvent = Math.abs(dist) < 0.1f ? false : true;
								pNearestP1 = pN;
								pNearestP1Old = pO;
								pNearestPoint = pi0;
							}
						}
					}

					if (DBGEVENTSVERBOSE) {
						System.out.println("    adj planes OK. prev " + MathUtilities.moduloSymmetric(j - 1, faceEdgeCount)
							+ " next " + MathUtilities.moduloSymmetric(j + 1, faceEdgeCount) + " pa " + pAIdx + " pa_p "
							+ pAIdx_p + " pa_n " + pAIdx_n);
					}

					// Corner candidate: the line where the current and previous neighbour planes
					// meet, cut with the next neighbour plane; skipped when any two of the four
					// planes are parallel or a neighbour also moves.
					PlanePlane3DResult r = planePlaneIntersect3D(pA.normal, pA.getPtOnPlane(), pA_p.normal,
						pA_p.getPtOnPlane(), pp);
					boolean parallelPlanes = Planef.planesParallel(pA, pA_p, 0.001f) ||
						Planef.planesParallel(pA, pA_n, 0.001f) ||
						Planef.planesParallel(pA_n, pA_p, 0.001f) ||
						Planef.planesParallel(p.p1, pA, 0.001f) ||
						Planef.planesParallel(p.p1, pA_n, 0.001f) ||
						Planef.planesParallel(p.p1, pA_p, 0.001f);

					boolean coincideWithExtendedSurfaces = newFacePlanes.containsKey(pAIdx)
						|| newFacePlanes.containsKey(pAIdx_n) || newFacePlanes.containsKey(pAIdx_p);

					if (r.type == IntersectionUtilities.PlanePlane3DResult.Type.INTERSECTING &&
						!parallelPlanes && !coincideWithExtendedSurfaces) {
						if (DBGEVENTSVERBOSE) {
							System.out.println("    INTERSECTING && !someParallel");
						}
						RayPlane3DResult _r = rayPlane(r.intersectionPoint, r.direction, pA_n.normal, -pA_n.d, rt);
						if (_r.type != RayPlane3DResult.Type.PARALLEL) {
							if (DBGEVENTSVERBOSE) {
								System.out.println("    r.type != RayPlane3DResult.Type.PARALLEL");
							}
							Float nearestEventDistTemp = isNearestEvent(nearestEventDist, pN, pO, pte, rt.point);
							if(nearestEventDistTemp!=null) {
								nearestEventDist = nearestEventDistTemp;
								nearestEventFaceIdx = faceIdx;
								isBlockingEvent = false;

								pNearestP1 = pN;
								pNearestP1Old = pO;

								pNearestPoint = new Vector3Df(_r.point);
							}
						}
					}
				}
			}
			// Event found: a tilting plane is turned about its axis line through vMaxDist until it
			// contains the point, its new normal being perpendicular to both the axis and the
			// direction to the point. A translating plane keeps its normal and gets d = n · point;
			// normal (0,0,1) and a point at z = 1.4 give d = 1.4.
			if (nearestEventDist != Float.MAX_VALUE) {
				assert(pNearestP1!=null);
				assert(pNearestP1Old!=null);
				assert(pNearestPoint!=null);
				Planef p_nf = newFacePlanes.get(nearestEventFaceIdx);
				Planef p_ret = new Planef(p_nf.normal, p_nf.d);
				PlaneTiltingDesc plTD = newFacePlanesRotationDesc.get(nearestEventFaceIdx);
                if (plTD != null) {
                    Vector3Df nn = pNearestPoint.sub(plTD.vMaxDist).normalize().cross(plTD.axis, null).normalize();
                    float nd = nn.dot(pNearestPoint);
                    p_ret.normal = nn;
                    p_ret.d = nd;
                } else {
                    p_ret.d = pNearestP1.normal.dot(pNearestPoint);
                }

                // Every moved plane matching the event face's plane within 0.0001 takes the new
                // offset and normal object. Since planesMap holds these same Planef objects, the
                // corners computed later in this pass already use the moved planes.
                IntList colfaces = findColinearFaces(p_nf, newFacePlanes);
                for (int i = 0; i < colfaces.size(); i++) {
                    newFacePlanes.get(colfaces.get(i)).d = p_ret.d;
                    newFacePlanes.get(colfaces.get(i)).normal = p_ret.normal;
                }

                if (DBGEVENTS) {
                    C3DDebugFunctions.addDebugSphere(pNearestPoint, C3DColor.RED);
                    System.out.println("    found event " + p_ret.d + " n " + p_ret.normal + " nearestEventDist " + nearestEventDist);
                }
            }

            return nearestEventDist == Float.MAX_VALUE
                    ? EventType.NO_EVENT
                    : (isBlockingEvent ? EventType.BLOCKING_EVENT : EventType.COLLAPSE_EVENT);
        }

		/**
		 * Returns the candidate's measure if the point lies strictly between old and target plane
		 * (distance signs differ), more than 0.001 from the old plane and nearer than the best so
		 * far, else null. Tilting planes also require the rotation side and measure the angle from
		 * calcAngle. Example: old z = 0, target z = 2, normal +z: a point at z = 1 gives distances
		 * 1 and -1 and returns 1; z = 3 returns null.
		 */
		private static Float isNearestEvent(float nearestEventDist, Planef pN,
                Planef pO, PlaneTiltingDesc plTD, Vector3Df lincidingPoint) {
            float distP1 = pN.normal.dot(lincidingPoint) - pN.d;
            float distP1Old = pO.normal.dot(lincidingPoint) - pO.d;
            if (plTD != null && Math.signum(distP1Old) != plTD.rotationDir)
                return null;
			float dist = distP1Old;
			if (plTD != null) {
				dist = calcAngle(plTD.vMaxDist, plTD.axis, plTD.dirPerp, lincidingPoint);
				if (DBGEVENTSVERBOSE) {
					System.out.println("    rotation angle " + dist + " dir " + plTD.rotationDir);
					System.out.println("    signum(distP1Old) " + Math.signum(distP1Old) + " signum(distP1) " + Math.signum(distP1));
				}
            }
            if (Math.signum(distP1Old) != Math.signum(distP1)) {
                if (Math.abs(distP1Old) > 0.001f) {
                    if (plTD != null && DBGEVENTSVERBOSE) {
                        calcAngleDbg(plTD.vMaxDist, plTD.axis, plTD.dirPerp, lincidingPoint);
                    }
                    if (Math.abs(dist) < Math.abs(nearestEventDist)) {
                        if (DBGEVENTSVERBOSE) {
                            System.out.println("    ####found nearest event");
                        }
                        return dist;
                    }
                }
            }
            return null;
        }

		/**
		 * Indices of all planes in the map that match p within 0.0001.
		 */
		static IntList findColinearFaces(Planef p, SortedIntMap<Planef> planesMap) {
			IntList result = new IntList();
			for (int i = 0; i < planesMap.keySet().length; i++) {
				int fpiIdx = planesMap.keySet()[i];
				Planef fpi = planesMap.get(fpiIdx);
				if (Planef.planesMatch(0.0001f, p, fpi))
					result.add(fpiIdx);
			}
			return result;
		}

		/**
		 * Rewrites a plane-plane result as an intersecting one with the given direction, placed at
		 * the point of pl closest to ptOfInterest.
		 */
		static void handleCoincide(Planef pl, PlanePlane3DResult pp, Vector3Df dir, Vector3Df ptOfInterest) {
			pp.type = IntersectionUtilities.PlanePlane3DResult.Type.INTERSECTING;
			pp.direction = dir;
			pp.intersectionPoint = GeometryUtilities.closestPointOnPlane(pl.normal, pl.d,
				ptOfInterest);
		}

		/**
		 * Builds closing copies of the duphole faces in ascending index order at their current
		 * positions, with texture coordinates, reversed when invert is set. A copy is skipped if
		 * fewer than three corners remain after removing duplicates, or if all corners lie on the
		 * face's target plane, where it would coincide with the moved face.
		 */
		private static SortedIntMap<Integer> addDuplicatedFaces(CEGeometry shape, SortedIntMap<Planef> newFacePlanes2,
				SortedIntSet duphole, List<FaceModifyDesc> fdList, boolean invert) {
			SortedIntMap<Integer> occordermap = new SortedIntMap<>();
			int fiCounter = 0;
			for (int facei : duphole.toArray()) {
				final int idxHole1 = facei;
				C3DBufferGeometry.Face face1 = shape.getFace(idxHole1);

				FaceModifyDesc fconfig1 = new FaceModifyDesc(shape.getFaceCount() + fiCounter);
				ArrayList<Vector3Df> vlist = face1.getVerticesList();
				fconfig1.materialIdx = shape.getMaterialIndex(idxHole1);

				if (invert) {
					for (int i = vlist.size() - 1; i >= 0; i--) {
						Vector3Df vh0 = vlist.get(i);
						VertexDesc vdesc = new VertexDesc(vh0, face1.getTexcoord(i, null));
						fconfig1.newVertexPositions.add(vdesc);
					}
				} else {
					for (int i = 0; i < vlist.size(); i++) {
						Vector3Df vh0 = vlist.get(i);
						VertexDesc vdesc = new VertexDesc(vh0, face1.getTexcoord(i, null));
						fconfig1.newVertexPositions.add(vdesc);
					}
				}
				removeDuplicates(fconfig1.newVertexPositions);
				if (fconfig1.newVertexPositions.size() <= 2)
					continue;
				if (pointsOnPlane(face1, fconfig1.newVertexPositions, newFacePlanes2)) {
					continue;
				}
				// fiCounter counts only added faces, so appended indices follow the face count
				// without gaps. The entry is made only for faces that are added.
				occordermap.put(idxHole1, fconfig1.faceIdx);
				fdList.add(fconfig1);
				fiCounter++;
				if (DBGVERBOSE) {
					System.out.println("added closing face");
				}

			}

			return occordermap;
		}

		/**
		 * Maps a side quad into the texture space of the face it was detached from: each corner
		 * goes to the point in that face's plane at the same distance from the line v0–v1, offset
		 * along the in-plane perpendicular my, so the quad is unfolded onto the source face before
		 * extrapolation.
		 */
		static void calcTexcoordsNew(CEGeometry shape, FaceModifyDesc fconf, NewFaceDesc nfd) {
			if (!shape.hasTextures())
				return;
			C3DBufferGeometry.Face face = shape.getFace(nfd.faceToDetatch);

			Vector3Df nl = new Vector3Df();
			Vector3Df my = nfd.v1.sub(nfd.v0).normalize().cross(face.getNormal(), null).normalize();
			for (VertexDesc vdesc : fconf.newVertexPositions) {
				float dist = IntersectionUtilities.pointRayDistance(vdesc.position, nfd.v0, nfd.v1, nl);
				Vector3Df intersP = nl.add(my.mul(dist, null));
				vdesc.txc = face.extrapolateTexcoord(intersP, null, -1);
			}
		}

		/**
		 * Drops each corner lying within 0.001 of the next one, the last compared with the first.
		 * VertexDesc has no equals override, so removal goes by identity. Example: [A, A', B] with
		 * A' 0.0005 from A loses A and becomes [A', B].
		 */
		private static void removeDuplicates(ArrayList<VertexDesc> newVertexPositions) {
			HashSet<VertexDesc> dupSet = new HashSet<>();
			for (int i = 0; i < newVertexPositions.size(); i++) {
				if (newVertexPositions.get(i).position.distance(newVertexPositions.get((i + 1) % newVertexPositions.size()).position) < 0.001f)
					dupSet.add(newVertexPositions.get(i));
			}
			newVertexPositions.removeAll(dupSet);
		}

		/**
		 * True if every corner lies within 0.00001 of the face's target plane, or of its current
		 * plane when it has none.
		 */
		private static boolean pointsOnPlane(C3DBufferGeometry.Face face, ArrayList<VertexDesc> newVertexPositions,
				SortedIntMap<Planef> newFacePlanes) {
			Planef p1 = getPlaneDescFromFace(face, newFacePlanes, false);
			for (int i = 0; i < newVertexPositions.size(); i++) {
				float dist = Math.abs(newVertexPositions.get(i).position.dot(p1.normal) - p1.d);
				if (dist > 0.00001f) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Writes the shape buffers from fdList sorted by material. Every face gets its own
		 * consecutive vertices and texture coordinates, so no vertex is shared in the output;
		 * missing texture coordinates become (0, 0). The material offsets are refilled with each
		 * material's first face and unused materials removed. Example: faces 0, 7, 3 with
		 * materials 1, 0, 1 come out as 7, 0, 3, so rf.in[7] = 0, rf.in[0] = 1, rf.in[3] = 2 and
		 * offsets [0, 1].
		 */
		static void rebuildMesh(CEGeometry shape, List<FaceModifyDesc> fdList, RemappedFaces rf) {
			boolean hasTextures = shape.hasTextures();
			float[] vertexPositions = new float[0];
			int[] indices = new int[0];
			float[] textcoords = hasTextures ? new float[0] : null;
			int[] indicesTxc = hasTextures ? new int[0] : null;
			int[] faceCounts = new int[0];
			// The live material offset array is reset in place; MAX_VALUE marks materials with no
			// face yet.
			int[] offsets = shape.getFaces()[1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = Integer.MAX_VALUE;
			}

			int maxFace = 0;
			rf.out = new int[fdList.size()];
			for (int fa = 0; fa < fdList.size(); fa++) {
				maxFace = Math.max(maxFace, fdList.get(fa).faceIdx);
			}
			// rf.in covers both the old face range and the highest index of appended faces;
			// unmapped slots stay -1.
			rf.in = new int[Math.max(shape.getFaceCount(), maxFace) + 1];
			for (int i = 0; i < rf.in.length; i++)
				rf.in[i] = -1;

			Collections.sort(fdList, new Comparator<FaceModifyDesc>() {
				@Override
				public int compare(FaceModifyDesc fdl, FaceModifyDesc fdr) {
					if (fdl.materialIdx != fdr.materialIdx) {
						return fdl.materialIdx < fdr.materialIdx ? -1 : 1;
					}
					return 0;
				}
			});
			for (int fa = 0; fa < fdList.size(); fa++) {
				FaceModifyDesc fd = fdList.get(fa);
				if (offsets[fd.materialIdx] > fa)
					offsets[fd.materialIdx] = fa;
				rf.in[fd.faceIdx] = fa;
				rf.out[fa] = fd.faceIdx;

				int facei = fd.newVertexPositions.size();
				faceCounts = ArrayUtilities.append(faceCounts, facei);
				int[] faceIndices = new int[facei];
				float[] vertexPositionsF = new float[facei * 3];
				int[] indicesTxcF = hasTextures ? new int[facei] : null;
				float[] textcoordsF = hasTextures ? new float[facei * 2] : null;
				int faceIdx = 0;
				for (VertexDesc vdesc : fd.newVertexPositions) {
					faceIndices[faceIdx] = indices.length + faceIdx;
					vertexPositionsF[faceIdx * 3 + 0] = vdesc.position.c[0];
					vertexPositionsF[faceIdx * 3 + 1] = vdesc.position.c[1];
					vertexPositionsF[faceIdx * 3 + 2] = vdesc.position.c[2];
					if (hasTextures) {
						indicesTxcF[faceIdx] = indicesTxc.length + faceIdx;
						textcoordsF[faceIdx * 2 + 0] = vdesc.txc != null ? vdesc.txc.c[0] : 0;
						textcoordsF[faceIdx * 2 + 1] = vdesc.txc != null ? vdesc.txc.c[1] : 0;
					}
					faceIdx++;
				}
				indices = ArrayUtilities.append(indices, faceIndices);
				vertexPositions = ArrayUtilities.append(vertexPositions, vertexPositionsF);
				if (hasTextures) {
					indicesTxc = ArrayUtilities.append(indicesTxc, indicesTxcF);
					textcoords = ArrayUtilities.append(textcoords, textcoordsF);
				}
			}

			shape.getVertexAttr()[0] = vertexPositions;
			shape.getIndices()[0] = indices;
			shape.getFaces()[0] = faceCounts;
			if (hasTextures) {
				shape.getVertexAttr()[1] = textcoords;
				shape.getIndices()[1] = indicesTxc;
			}

			// drop materials no face refers to anymore
			for (int i = 0; i < offsets.length; i++) {
				// Removing an entry shifts the rest down, so i is stepped back to recheck the same
				// slot.
				if (offsets[i] == Integer.MAX_VALUE) {
					shape.setMaterialsNoRefresh(ArrayUtilities.remove(shape.getMaterials(), i));
					offsets = ArrayUtilities.remove(offsets, i);
					shape.getFaces()[1] = offsets;
					i--;
				}
			}
		}

        /**
         * Splits self-intersections among the affected faces through ShapeCleanup, handing over
         * the current index maps.
         */
        private static void cleanupMeshSelfIntersect(CEGeometry shape, RemappedFaces rf, IntList affectedFacesIdx) {
			ShapeCleanup sc = new ShapeCleanup();
			sc.runSplitSelfIntersect(shape, affectedFacesIdx, true, rf.in, rf.out);
		}

		/**
		 * General cleanup with the merge-only option; afterwards the face index maps are taken
		 * from ShapeCleanup.
		 */
		private static void cleanupMesh(CEGeometry shape, boolean onlyCleanupMerge, RemappedFaces rf,
			IntList affectedFacesIdx) {
			ShapeCleanup sc = new ShapeCleanup();
			sc.cleanupShape(shape, rf.in, rf.out, affectedFacesIdx, onlyCleanupMerge);
			rf.in = sc.getFaceMappingIn();
			rf.out = sc.getFaceMappingOut();
		}

		static class EdgeTrafo {
			Vector3Df p1;
			Vector3Df p2;
			Vector3Df p1Old;
			Vector3Df p2Old;
		}

		/**
		 * Target plane from the map unless useOld is set or the face has none; otherwise the plane
		 * through the face's first vertex with its current normal.
		 */
		static Planef getPlaneDescFromFace(C3DBufferGeometry.Face face, SortedIntMap<Planef> newFacePlanes,
				boolean useOld) {
			if (newFacePlanes != null && newFacePlanes.containsKey(face.getIndex())) {
				if (!useOld) {
					return newFacePlanes.get(face.getIndex());
				}
			}
			Vector3Df vCenter = face.getVertex(0).getPosition(tmpVecGetPlaneDescFromFace);
			Planef p1 = new Planef(face.getNormal(), vCenter);
			return p1;
		}

		/**
		 * Plane containing the edge and the direction nAvg: normal = edge direction × nAvg,
		 * through the first endpoint. An edge along x with nAvg (0,0,1) gives normal (0,-1,0); an
		 * nAvg parallel to the edge gives a zero cross product.
		 */
		static Planef getSafePlaneDescFromEdge(Edge edge, Vector3Df nAvg) {
			Vector3Df v0 = edge.getVertex(0).getPosition(null);
			Vector3Df n = edge.getVertex(1).getPosition(null).sub(v0).normalize().cross(nAvg, null).normalize();

			Planef p3 = new Planef(n, v0);
			return p3;
		}

		/**
		 * Plane through posTarget whose normal is p1's normal crossed with the normalised sum of
		 * the two positions.
		 */
		Planef getOrthoPlanedesc(Planef p1, Vector3Df posProjStart, Vector3Df posProjEnd, Vector3Df posTarget) {
			Vector3Df refNormal = posProjStart.add(posProjEnd).normalize();
			Vector3Df n = p1.normal.cross(refNormal, null);
			Planef p3 = new Planef(n, posTarget);
			return p3;
		}

		/**
		 * Computes the target plane of each face the drag moves. A face drag gives the plane of
		 * the translated corners. An edge drag tilts each face on the edge, plus its
		 * same-direction neighbours with addCollinear and no filter, about a line through its
		 * vertex farthest from the edge; a vertex drag tilts each face at the vertex about a line
		 * through its farthest vertex. Holes and faces coinciding with holes share the plane,
		 * flipped to their orientation. FREEFORM matches no branch and yields an empty map.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static SortedIntMap<Planef> calcNewFacePlanes(Matrix4x4f trafo, ObjectType objectType, int objectIdx,
				ObjectType filterObjectType, int filterObjectIdx, CEGeometry shape, float[] newPositions,
				Connectivity conn, boolean addCollinear, SortedIntMap<PlaneTiltingDesc> rotationDescs) {
			IntList faceIdxs = new IntList();
			IntList vertexIdxs = new IntList();
			HoleHelper holeHelper = shape.hasHoles() ? new HoleHelper(shape.getFaces()[2]) : null;
			// The vertices that move: the face's corners, the edge's two endpoints or the single
			// vertex.
			if (objectType == ObjectType.FACE) {
				faceIdxs.add(objectIdx);
				C3DBufferGeometry.Face face = shape.getFace(objectIdx);
				for (int i = 0; i < face.getEdgeCount(); i++) {
					vertexIdxs.add(face.getVertex(i).getIndex());
				}
			} else if (objectType == ObjectType.EDGE) {
				Edge edge = shape.getEdge(objectIdx);
				faceIdxs = new IntList();
				for (Edge e : (Set<Edge>) (Set) C3DBufferGeometry.findEdgesFromVertices(shape.getGeometry(),
						edge.getVertex(0), edge.getVertex(1))) {
					for (C3DBufferGeometry.Face face : (List<C3DBufferGeometry.Face>) (List) C3DBufferGeometry
							.findFacesFromEdge(shape.getGeometry(), e)) {
						if (filterObjectType == ObjectType.FACE && filterObjectIdx != -1
							&& face.getIndex() != filterObjectIdx)
							continue;
						faceIdxs.addIfUnique(face.getIndex());
					}
				}
				vertexIdxs.add(edge.getVertexIndex(0));
				vertexIdxs.add(edge.getVertexIndex(1));
			} else if (objectType == ObjectType.VERTEX) {
				C3DBufferGeometry.Vertex vertex = shape.getVertex(objectIdx);
				faceIdxs = C3DBufferGeometry.findFaceIdxFromVertex(shape.getGeometry(), vertex);
				vertexIdxs.add(vertex.getIndex());
			}
			SortedIntMap<Planef> result = new SortedIntMap<>();
			Vector3Df tmp = new Vector3Df();
			ArrayList<Vector3Df> oldPos = new ArrayList<>();
			ArrayList<Vector3Df> newPos = new ArrayList<>();
			// Old and new position of each moving vertex; the new one comes from trafo, else
			// newPositions, else stays unchanged.
			for (int i = 0; i < vertexIdxs.size(); i++) {
				shape.getVertexPosition(vertexIdxs.get(i), tmp);
				oldPos.add(new Vector3Df(tmp));
				if (trafo != null) {
					newPos.add(trafo.multiply4v(tmp, null));
				} else if (newPositions != null) {
					newPos.add(IC3DGeometryContainerUtils.getVertexPosition(vertexIdxs.get(i), newPositions));
				} else {
					newPos.add(new Vector3Df(tmp));
				}
			}
			for (int i = 0; i < faceIdxs.size(); i++) {
				Vector3Df vOld0 = oldPos.get(0);
				Vector3Df vNew0 = newPos.get(0);
				C3DBufferGeometry.Face face = shape.getFace(faceIdxs.get(i));
				float maxDist = -Float.MAX_VALUE;
				Vector3Df vMaxDist = new Vector3Df();
				Vector3Df normal = face.getNormal();
				int faceIdx = face.getIndex();
				// Face drag: a face at z = 0 moved by (0,0,2) gets the plane z = 2. Its holes, its
				// parent and the parent's holes if it is an unfilled hole, and faces coinciding
				// with its holes receive the same plane.
				if (objectType == ObjectType.FACE) {
					Vector3Df n = GeometryUtilities.calculateNormal(newPos);
					result.put(faceIdx, new Planef(n, vNew0));
					if (holeHelper != null) {
						Planef p = result.get(faceIdx);
						IntList holes = holeHelper.getHoles(faceIdx);
						if (holeHelper.isUnfilledHole(faceIdx)) {
							result.put(holeHelper.getParentOuter(faceIdx), p);
							setPlaneToHoles(shape, faceIdx, result, p,
								holeHelper.getHoles(holeHelper.getParentOuter(faceIdx)), null, null);
						}
						setPlaneToHoles(shape, faceIdx, result, p, holes, null, null);
						setPlaneToHoles(shape, faceIdx, result, p, conn.getFacesCoincidingToHoles(faceIdx, holeHelper),
							null, null);
					}
				} else if (objectType == ObjectType.VERTEX || objectType == ObjectType.EDGE) {
					ArrayList<C3DBufferGeometry.Face> faces = new ArrayList<>();
					faces.add(face);
					if (objectType == ObjectType.EDGE) {
						int filterFace = -1;
						if (filterObjectType == ObjectType.FACE) {
							filterFace = filterObjectIdx;
						}
						if (filterFace == -1 && addCollinear) {
							faces.addAll(findColinearFaces(face, shape.getEdge(objectIdx), faceIdxs, conn));
						}
					}
					// find the vertex farthest away from the dragged vertex or edge
					for (C3DBufferGeometry.Face f : faces) {
						for (int j = 0; j < f.getEdgeCount(); j++) {
							f.getVertex(j).getPosition(tmp);
							// Distance to the edge line for an edge drag, to the dragged vertex
							// for a vertex drag.
							float dist = objectType == ObjectType.EDGE
								? IntersectionUtilities.pointRayDistance(tmp, vOld0, oldPos.get(1))
								: tmp.distance(vOld0);
							if (dist > maxDist) {
								maxDist = dist;
								vMaxDist.set(tmp);
							}
						}
					}
					PlaneTiltingDesc ptd = null;
					// Edge drag: the new plane contains the moved edge and the farthest vertex.
					// Normals and axis are flipped together when the old-position normal opposes
					// the face, so the rotation data agrees with the face orientation. edgePlane,
					// through the old edge and the moved second endpoint, is kept only when the
					// moved first endpoint also lies on it within 0.001.
					if (objectType == ObjectType.EDGE) {
						Vector3Df axisNew = newPos.get(1).sub(vNew0).normalize();
						normal = vNew0.sub(vMaxDist).normalize().cross(axisNew, null).normalize();
						Vector3Df axisOld = oldPos.get(1).sub(vOld0).normalize();
						Vector3Df nOld = vOld0.sub(vMaxDist).normalize().cross(axisOld, null).normalize();
						if (nOld.dot(face.getNormal()) < 0) {
							nOld = nOld.negate(nOld);
							normal = normal.negate(normal);
							axisNew = axisNew.negate(axisNew);
						}
						ptd = new PlaneTiltingDesc(vMaxDist, axisNew, axisNew.cross(nOld, null).normalize(), vOld0);
						Planef pEdge = new Planef(newPos.get(1), oldPos.get(1), vOld0);
						if (pEdge.pointDistanceAbs(vNew0) < 0.001f) {
							ptd.edgePlane = pEdge;
						}
					} else if (objectType == ObjectType.VERTEX) {
						Vector3Df dirOld = vOld0.sub(vMaxDist).normalize();
						Vector3Df axis = dirOld.cross(normal, null).normalize();
						normal = vNew0.sub(vMaxDist).normalize().cross(axis, null).normalize();
						Vector3Df axisOld = dirOld.cross(face.getNormal(), null).normalize();
						Vector3Df nOld = vOld0.sub(vMaxDist).normalize().cross(axisOld, null).normalize();
						if (nOld.dot(face.getNormal()) < 0) {
							nOld = nOld.negate(nOld);
							normal = normal.negate(normal);
							axis = axis.negate(axis);
						}
						ptd = new PlaneTiltingDesc(vMaxDist, axis, axis.cross(nOld, null).normalize(), vOld0);
					}
					Planef p = new Planef(normal, vNew0);
					if (ptd != null) {
						// rotationDir is the sign of (new normal × face normal) · axis;
						// isNearestEvent accepts only points whose distance to the old plane has
						// this sign.
						ptd.rotationDir = p.normal.cross(face.getNormal(), null).dot(ptd.axis) < 0 ? -1 : 1;
					}
					// An edge drag that leaves a face's plane unchanged (within 0.0001) gives it
					// no entry. Otherwise all faces in the group share the same Planef and tilt
					// data, and holes follow unless the face is the filter face or the shape has
					// no holes.
					if (objectType != ObjectType.EDGE
						|| !Planef.planesMatch(0.0001f, p, getPlaneDescFromFace(face, null, true))) {
						for (C3DBufferGeometry.Face f : faces) {
							int fIdx = f.getIndex();
							result.put(fIdx, p);
							if (ptd != null && rotationDescs != null) {
								rotationDescs.put(fIdx, ptd);
							}
							if (filterObjectType == ObjectType.FACE && filterObjectIdx == fIdx || holeHelper == null) {
								continue;
							}
							IntList holes = holeHelper.getHoles(fIdx);
							if (holeHelper.isInner(fIdx)) {
								result.put(holeHelper.getParentOuter(fIdx), p);
								setPlaneToHoles(shape, fIdx, result, p, holeHelper.getHoles(holeHelper.getParentOuter(fIdx)),
									rotationDescs, ptd);
							}
							setPlaneToHoles(shape, fIdx, result, p, holes, rotationDescs, ptd);
							setPlaneToHoles(shape, fIdx, result, p, conn.getFacesCoincidingToHoles(fIdx, holeHelper),
								rotationDescs, ptd);
						}
					}
				}
			}
			return result;
		}

		/**
		 * Gives each listed hole the plane p, or a negated copy when the hole faces against
		 * faceIdx, plus the tilt data if any; a null hole list is ignored.
		 */
		private static void setPlaneToHoles(CEGeometry shape, int faceIdx, SortedIntMap<Planef> planes, Planef p,
				IntList holes, SortedIntMap<PlaneTiltingDesc> rotationDescs, PlaneTiltingDesc ptd) {
			Vector3Df n = shape.getFace(faceIdx).getNormal();
			if (holes != null) {
				for (int i = 0; i < holes.size(); i++) {
					int hIdx = holes.get(i);
					boolean flipped = shape.getFace(hIdx).getNormal().dot(n) < 0;
					Planef pHole = p;
					if (flipped) {
						pHole = new Planef(p.normal.negate(null), -p.d);
					}
					planes.put(hIdx, pHole);
					if (ptd != null && rotationDescs != null) {
						rotationDescs.put(hIdx, ptd);
					}
				}
			}
		}

		/**
		 * Direct neighbours across the face's edges, except the given edge, whose normal is within
		 * about 2.6° of the face's (dot above 0.999), skipping excluded indices, the face itself
		 * and repeats.
		 */
		static ArrayList<C3DBufferGeometry.Face> findColinearFaces(C3DBufferGeometry.Face face, Edge edge,
				IntList exclude, Connectivity conn) {
			ArrayList<C3DBufferGeometry.Face> result = new ArrayList<>();
			Vector3Df n = face.getNormal();
			for (int i = 0; i < face.getEdgeCount(); i++) {
				Edge e = face.getEdge(i);
				if (edge != null && edge.compareIndices(e))
					continue;
				List<Edge2Face> adjFaces = conn.getEdges2Faces(face.getIndex(), i);
				for (int j = 0; j < adjFaces.size(); j++) {
					int adjIdx = adjFaces.get(j).fIdx;
					C3DBufferGeometry.Face adjFace = face.getGeometry().getFace(adjIdx);
					if ((exclude == null || !exclude.contains(adjIdx)) && n.dot(adjFace.getNormal()) > 0.999f
						&& face.getIndex() != adjFace.getIndex() && !result.contains(adjFace)) {
						result.add(adjFace);
					}
				}
			}
			return result;
		}

		/**
		 * Shifts the captured source and/or generated buffers by the given offset.
		 */
		private void relocateH(double dx, double dy, double dz, boolean source, boolean generated) {
			if (source) {
				sourceData.relocate(dx, dy, dz);
			}
			if (generated && generatedData != null) {
				generatedData.relocate(dx, dy, dz);
			}
		}

		/**
		 * An undo relocation shifts only the source snapshot; any other operation kind shifts
		 * both.
		 */
		protected void relocateInner(OperationManager.OP op, double dx, double dy, double dz) {
			if (op == OperationManager.OP.UNDO) {
				relocateH(dx, dy, dz, true, false);
			} else {
				relocateH(dx, dy, dz, true, true);
			}
		}

		public enum ObjectType {
			VERTEX, EDGE, FACE, FREEFORM
		}

		/**
		 * Rotation data for a tilting plane: vMaxDist is a point on the rotation axis, axis its
		 * direction, dirPerp the reference for calcAngle, origin the old dragged position,
		 * rotationDir the turning sign, and edgePlane the optional plane through the old edge and
		 * the moved endpoint.
		 */
		static class PlaneTiltingDesc {
			Vector3Df vMaxDist;
			Vector3Df axis;
			Vector3Df dirPerp;
			Vector3Df origin;
			int rotationDir;
			Planef edgePlane = null;

			public PlaneTiltingDesc(Vector3Df vMaxDist, Vector3Df axis, Vector3Df dirPerp, Vector3Df origin) {
				this.vMaxDist = vMaxDist;
				this.axis = axis;
				this.dirPerp = dirPerp;
				this.origin = origin;
			}

		}

		/**
		 * Across edge j, the face whose normal is most nearly perpendicular to faceI's (smallest
		 * |dot|), skipping faces coinciding with faceI and faces with a zero normal; -1 if none.
		 * Coincidence comes from conn, adjacency from lconn.
		 */
		private int findMinOrthoFace(C3DBufferGeometry.Face faceI, int j, Connectivity lconn) {
			int idxFaceMin = -1;
			Vector3Df nFaceI = faceI.getNormal();

			IntList l = conn.getCoincidingFaces(faceI.getIndex());
			List<Edge2Face> adjFaces = lconn.getEdges2Faces(faceI.getIndex(), j);

			float angleMin = Float.MAX_VALUE;
			for (Edge2Face e2f : adjFaces) {
				int idxCoincide = e2f.fIdx;

				C3DBufferGeometry.Face face = shape.getFace(idxCoincide);
				if (l != null && l.contains(face.getIndex())) {
					continue;
				}

				Vector3Df nFace = face.getNormal();
				float dot = Math.abs(nFace.dot(nFaceI));
				if (nFace.length() > 0 && dot < angleMin) {
					angleMin = dot;
					idxFaceMin = e2f.fIdx;
				}
			}
			return idxFaceMin;
		}

		/**
		 * True when a neighbour exists, forcing is off, and the moved face may slide along it
		 * without a side quad: |dot| below allowedTilt, or, when t lies nearly in either face's
		 * plane, anything short of parallel (|dot| below 0.9999). With allowedTilt 0.174, normals
		 * 85° apart (|dot| ≈ 0.087) qualify; 60° apart (0.5) only in rectangular mode.
		 */
		private boolean isOrtho(Vector3Df t, Vector3Df nFaceI, int minif, float allowedTilt) {
			if (minif != -1 && !shouldForceFaces) {
				Vector3Df nOrtho = shape.getFace(minif).getNormal();

				boolean rectangularMode = isFaceReferencePlane(t, nFaceI, allowedTilt);
				if (!rectangularMode)
					rectangularMode = isFaceReferencePlane(t, nOrtho, allowedTilt);

				float dot = nFaceI.dotAbs(nOrtho);

				if (dot < allowedTilt || (rectangularMode && dot < 0.9999f)) {
					return true;
				}
				return false;
			}
			return false;
		}

		/**
		 * True when t lies nearly in the plane with normal nFaceI, that is |t · n| below
		 * allowedTilt.
		 */
		private static boolean isFaceReferencePlane(Vector3Df t, Vector3Df nFaceI, float allowedTilt) {
			if (nFaceI.dotAbs(t) < allowedTilt) {
				return true;
			}
			return false;

		}

		/**
		 * Builds for each moved face one fan per corner: the face across the previous edge (pA),
		 * faces walked around the corner toward the face across the next edge (pB), then pB.
		 * Without connectivity an edge falls back to any face containing both its endpoints. The
		 * fan stays empty if a required edge is missing, and a -1 gap element is added when the
		 * walk cannot connect pA to pB.
		 */
		private static void extrAlgo0bFindFans(CEGeometry shape, Components comp, int[] faceIndices, Connectivity conn,
				SortedIntMap<ArrayList<FaceFan>> faceFans) {
			for (int j = 0; j < faceIndices.length; j++) {
				int idx = faceIndices[j];
				C3DBufferGeometry.Face face = comp.getFaces()[idx];
				int faceEdgeCount = face.getEdgeCount();
				ArrayList<FaceFan> fanList = new ArrayList<>();
				faceFans.put(idx, fanList);
				for (int i = 0; i < faceEdgeCount; i++) {
					FaceFan fFan = new FaceFan();
					fanList.add(fFan);
					final int vertIdx = i;
					final int vertIdx_p = MathUtilities.moduloSymmetric(vertIdx - 1, faceEdgeCount);
					final int vertIdx_n = vertIdx;
					Edge vr = face.getEdge(vertIdx_p);
					Edge vl = face.getEdge(vertIdx_n);
					int vCommonIdx = face.getVertex(i).getIndex();

					int pAIdx = conn.getFirstAdjFace(idx, vertIdx_p);
					int pBIdx = conn.getFirstAdjFace(idx, vertIdx_n);
					if (pAIdx == -1) {
						List<C3DBufferGeometry.Face> lr = findFacesFromEdgeExtended(comp, vr, idx);
						pAIdx = lr.isEmpty() ? -1 : lr.get(0).getIndex();
					}
					if (pBIdx == -1) {
						List<C3DBufferGeometry.Face> lr = findFacesFromEdgeExtended(comp, vl, idx);
						pBIdx = lr.isEmpty() ? -1 : lr.get(0).getIndex();
					}
					// True when the previous edge starts at the common corner; it is combined by
					// xor into every flipped flag of this fan.
					final boolean lmFlipped = vr.getVertexIndex(0) == vCommonIdx;

					if (pAIdx != -1 && pBIdx != -1) {
						Edge orthoEdgeA = getCommonEdge(shape.getFace(pAIdx), vr, vCommonIdx, lmFlipped);
						Edge orthoEdgeB = getCommonEdge(shape.getFace(pBIdx), vl, vCommonIdx, lmFlipped);
						Edge adjEdgeA = getOtherEdge(shape.getFace(pAIdx), vr, vCommonIdx, lmFlipped);
						Edge adjEdgeB = getOtherEdge(shape.getFace(pBIdx), vl, vCommonIdx, lmFlipped);
						IntList dupIdxs = new IntList();
						dupIdxs.add(idx);
						dupIdxs.add(pAIdx);
						dupIdxs.add(pBIdx);

						if (orthoEdgeA == null || orthoEdgeB == null || adjEdgeA == null || adjEdgeB == null)
							continue;

						fFan.appendFace(pAIdx,
								(adjEdgeA.getVertexIndex(0) == vCommonIdx) ^ lmFlipped,
								orthoEdgeA.getOtherVertexPosition(vCommonIdx),
								adjEdgeA.getOtherVertexPosition(vCommonIdx));

						if (pAIdx != pBIdx) {
							if (findIntermFaces(shape, lmFlipped, adjEdgeA.getAbsoluteIndex(), adjEdgeB.getAbsoluteIndex(),
									conn.getVertex2Edges(face.getIndex(), face.getVertex(i).getIndex()), fFan, dupIdxs)) {
								// gap in the fan
								fFan.appendFace(-1, false, orthoEdgeA.getOtherVertexPosition(vCommonIdx),
										orthoEdgeB.getOtherVertexPosition(vCommonIdx));
							}
							fFan.appendFace(pBIdx,
									(orthoEdgeB.getVertexIndex(0) == vCommonIdx) ^ lmFlipped,
									adjEdgeB.getOtherVertexPosition(vCommonIdx),
									orthoEdgeB.getOtherVertexPosition(vCommonIdx));
						}
					}
				}
			}
		}

		/**
		 * Faces other than idx that contain both endpoint indices of the edge anywhere in their
		 * corner list, adjacent or not.
		 */
		private static List<C3DBufferGeometry.Face> findFacesFromEdgeExtended(Components components, Edge edge, int idx) {
			List<C3DBufferGeometry.Face> result = new ArrayList<>();
			for (C3DBufferGeometry.Face f : components.getFaces()) {
				if (f.getIndex() == idx)
					continue;

				IntList same = new IntList();
				for (int j = 0, fecount = f.getEdgeCount(); j < fecount; j++) {
					int vidx = f.getVertex(j).getIndex();
					if (edge.getVertexIndex(0) == vidx || edge.getVertexIndex(1) == vidx) {
						same.add(vidx);
						if (same.size() == 2)
							break;
					}
				}
				if (same.size() == 2) {
					result.add(f);
				}
			}
			return result;
		}

		/**
		 * The edge of face that matches vr by indices; a two-edge face instead picks one of its
		 * edges from the orientation at the common corner.
		 */
		private static Edge getCommonEdge(C3DBufferGeometry.Face face, Edge vr, int vCommonIdx,
				boolean lmFlipped) {
			if (face.getEdgeCount() == 2) {
				int sigma = ((face.getEdge(0).getVertexIndex(0) == vCommonIdx) ^ lmFlipped) ? 1 : 0;
				return face.getEdge(sigma);	
			} else {
				for (int i = 0; i < face.getEdgeCount(); i++) {
					Edge e = face.getEdge(i);
					if (e.compareIndices(vr))
						return e;
				}
			}
			return null;
		}

		/**
		 * The edge of face at the common corner other than the one matching vr; for a two-edge
		 * face it returns the same edge getCommonEdge does.
		 */
		private static Edge getOtherEdge(C3DBufferGeometry.Face face, Edge vr, int vCommonIdx,
				boolean lmFlipped) {
			if (face.getEdgeCount() == 2) {
				int sigma = ((face.getEdge(0).getVertexIndex(0) == vCommonIdx) ^ lmFlipped) ? 1 : 0;
				return face.getEdge(sigma);	
			} else {
				for (int i = 0; i < face.getEdgeCount(); i++) {
					Edge e = face.getEdge(i);
					if (e.compareIndices(vr))
						continue;
					else if (e.getVertexIndex(0) == vCommonIdx || e.getVertexIndex(1) == vCommonIdx)
						return e;
				}
			}
			return null;
		}

		/**
		 * Walks around the common corner from edge elcd0 toward edge elcd1 over the edges touching
		 * that corner: each step finds another face sharing the current edge, then that face's
		 * other edge at the corner, never entering faces in dupIdxs. On reaching elcd1 the faces
		 * passed are appended to result and false is returned; true means the walk got stuck and
		 * nothing was appended.
		 */
		static boolean findIntermFaces(CEGeometry shape, boolean lmFlipped, int elcd0, int elcd1,
				IntList incdd, FaceFan result, IntList dupIdxs) {
			IntList intermFaces = new IntList();
			ArrayList<Vector3Df> midPointsLeft = new ArrayList<>();
			ArrayList<Vector3Df> midPointsRight = new ArrayList<>();
			BooleanList lmFlippedList = new BooleanList();
			Edge adjEdgeA = shape.getEdge(elcd0);
			Edge adjEdgeB = null;
			Edge elcdB = shape.getEdge(elcd1);
			IntList exclude = new IntList();
			exclude.add(elcd0);
			exclude.add(elcd1);
			boolean finished = false;
			// vertex shared by both boundary edges
			int idxCommon;
			if (adjEdgeA.getVertexIndex(0) == elcdB.getVertexIndex(0) ||
					adjEdgeA.getVertexIndex(0) == elcdB.getVertexIndex(1)) {
				idxCommon = adjEdgeA.getVertexIndex(0);
			} else {
				idxCommon = adjEdgeA.getVertexIndex(1);
			}
			while (!adjEdgeA.compareIndices(elcdB)) {
				boolean lfound = false;
				adjloop:
				for (int j = 0; j < incdd.size(); j++) {
					int elcdAidx = incdd.get(j);
					Edge elcdAl = shape.getEdge(elcdAidx);
					if (exclude.contains(elcdAidx) || dupIdxs.contains(elcdAl.getFaceIndex()))
						continue;
					if (elcdAl.compareIndices(adjEdgeA)) {
						exclude.add(elcdAl.getAbsoluteIndex());
						C3DBufferGeometry.Face f0 = elcdAl.getFace();
						for (int l = 0; l < incdd.size(); l++) {
							int lElcdIdx = incdd.get(l);
							if (exclude.contains(lElcdIdx))
								continue;
							Edge lElcd = shape.getEdge(lElcdIdx);

							if (lElcd.getFace() == f0) {
								adjEdgeB = adjEdgeA;
								adjEdgeA = lElcd;
								lfound = true;
								break adjloop;
							}
						}
					}
				}
				if (lfound) {
					// flipped is set when the new edge starts at the corner, xor lmFlipped; left
					// and right are the far ends of the entering and leaving edge.
					boolean fflipped = (adjEdgeA.getVertexIndex(0) == idxCommon ^ lmFlipped);
					lmFlippedList.add(fflipped);
					intermFaces.add(adjEdgeA.getFaceIndex());
					assert (adjEdgeB != null);
					Vector3Df v0 = adjEdgeB.getOtherVertexPosition(idxCommon);
					Vector3Df v1 = adjEdgeA.getOtherVertexPosition(idxCommon);
					midPointsLeft.add(v0);
					midPointsRight.add(v1);
				} else {
					finished = true;
					break;
				}
			}
			if (!finished) {
				for (int i = 0; i < intermFaces.size(); i++) {
					FaceFanElement elem_fan = new FaceFanElement(intermFaces.get(i), lmFlippedList.get(i), midPointsLeft.get(i),
							midPointsRight.get(i));
					result.fanElements.add(elem_fan);
				}
			}
			return finished;
		}

		/**
		 * Appends a side quad of zero area. Each endpoint gets a duplicate vertex at the same
		 * position unless occmap already holds one from an earlier quad or hole. The quad is [v0,
		 * v1, copy1, copy0], the detached face is rewired to the copies, and the neighbours from
		 * findLeftRightInsertInfo get a copy inserted. Example: with 10 vertices, edge 2–5 gives
		 * copies 10 and 11, quad [2, 5, 11, 10], and the detached face's 2 and 5 become 10 and 11.
		 */
		private static void appendZeroFace(NewFaceDesc nf, FaceInsertInfo[] fi, HashMap<Integer, Integer> occmap,
				IC3DGeometryContainer gc, boolean isInner) {
			Integer occIdxA = nf.v0Idx;
			Integer occIdxB = nf.v1Idx;
			Integer mappedOccIdxA = occmap.get(occIdxA);
			Integer mappedOccIdxB = occmap.get(occIdxB);

			int vCount = gc.getVertexAttr()[0].length / 3;
			float[] newPositions = new float[0];
			if (mappedOccIdxA == null) {
				newPositions = ArrayUtilities.append(newPositions,
						IC3DGeometryContainerUtils.getVertexPosition(nf.v0Idx, gc.getVertexAttr()[0]).c);
				mappedOccIdxA = vCount;
				occmap.put(occIdxA, mappedOccIdxA);
				vCount++;
			}
			if (mappedOccIdxB == null) {
				mappedOccIdxB = vCount;
				occmap.put(occIdxB, mappedOccIdxB);
				newPositions = ArrayUtilities.append(newPositions,
						IC3DGeometryContainerUtils.getVertexPosition(nf.v1Idx, gc.getVertexAttr()[0]).c);
			}

			final boolean hasTextures = gc.hasTextures();

			gc.getVertexAttr()[0] = ArrayUtilities.append(gc.getVertexAttr()[0], newPositions);

			int[] indices = new int[4];
			int[] indicesTxc = hasTextures ? new int[4] : null;

			indices[0] = nf.v0Idx;
			indices[1] = nf.v1Idx;
			indices[2] = mappedOccIdxB;
			indices[3] = mappedOccIdxA;

			if (hasTextures) {
				assert(indicesTxc!=null);
				indicesTxc[0] = nf.txc0;
				indicesTxc[1] = nf.txc1;
				// The copies reuse the original texture coordinate indices, so the quad spans no
				// texture area.
				indicesTxc[2] = nf.txc1;
				indicesTxc[3] = nf.txc0;
			}

			gc.getIndices()[0] = ArrayUtilities.append(gc.getIndices()[0], indices);
			if (indicesTxc != null)
				gc.getIndices()[1] = ArrayUtilities.append(gc.getIndices()[1], indicesTxc);

			gc.getFaces()[0] = ArrayUtilities.append(gc.getFaces()[0], 4);

			if (nf.faceToDetatch != -1) {
				final int faceToDetatchFirstIndex = IC3DGeometryContainerUtils.getFirstEdgeIndex(nf.faceToDetatch, gc);
				final int faceToDetatchVcount = gc.getFaces()[0][nf.faceToDetatch];

				int[] indices2 = gc.getIndices()[0];

				for (int i = 0; i < faceToDetatchVcount; i++) {
					int absVIdx = faceToDetatchFirstIndex + i;
					if (indices2[absVIdx] == nf.v0Idx) {
						indices2[absVIdx] = indices[3];
					}
					if (indices2[absVIdx] == nf.v1Idx) {
						indices2[absVIdx] = indices[2];
					}
				}
			}

			// For inner faces the copies go to the opposite neighbours, matching the reversed
			// winding.
			if (fi[0] != null)
				IC3DGeometryContainerUtils.addIndexToFace(fi[0].faceIdx, fi[0].pos, fi[0].startPos, isInner ? indices[2]
						: indices[3], -1, gc);

			if (fi[1] != null)
				IC3DGeometryContainerUtils.addIndexToFace(fi[1].faceIdx, fi[1].pos, fi[1].startPos, isInner ? indices[3]
						: indices[2], -1, gc);

		}

		/**
		 * A neighbour can receive a copy only if it exists and predates this pass's quads; a moved
		 * neighbour is refused when one of its own queued quads already detaches at this endpoint.
		 */
		private boolean isValidFaceForInsert(NewFaceDesc nf, int facePre, int lastFaceIdx, int i) {
			if (facePre == -1 || facePre >= lastFaceIdx) {
				return false;
			}
			if (!newFacePlanes.containsKey(facePre)) {
				return true;
			}
			int vIdx = nf.e.getVertexIndex(i);
			for (NewFaceDesc nfp : newZeroFaces) {
				if (nfp.faceToDetatch == facePre) {
					if (nfp.v0Idx == vIdx || nfp.v1Idx == vIdx) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * For the edges before and after nf's edge in the detached face, finds the first
		 * non-coinciding neighbour and the slot next to endpoint i (0 for the previous edge, 1 for
		 * the next) where the copy goes: the endpoint's slot or the one after it, chosen by the
		 * neighbour's flip flag, inverted for the previous edge and again for inner faces.
		 */
		private void findLeftRightInsertInfo(NewFaceDesc nf, final int face1EdgeCount, final int lastFaceIdx,
				FaceInsertInfo[] fi, boolean isInner) {
			int edgeIdx0 = MathUtilities.moduloSymmetric(nf.edgeIdx - 1, face1EdgeCount);
			int edgeIdx1 = MathUtilities.moduloSymmetric(nf.edgeIdx + 1, face1EdgeCount);
			for (int i = 0; i < 2; i++) {
				int edgeIdx = i == 0 ? edgeIdx0 : edgeIdx1;

				if (conn.edges2faces.get(nf.faceToDetatch).size() <= edgeIdx)
					continue;

				int facePre = conn.getFirstAdjFace(nf.faceToDetatch, edgeIdx);
				if (!isValidFaceForInsert(nf, facePre, lastFaceIdx, i))
					continue;

				int vIdx = IC3DGeometryContainerUtils.findVertexIndex(facePre, nf.e.getVertexIndex(i), shape);
				boolean flip = conn.getFirstAdjFaceFlipped(nf.faceToDetatch, edgeIdx);
				if (i == 0)
					flip = !flip;
				flip ^= isInner;
				final int vertexCount = shape.getFaces()[0][facePre];
				fi[i] = new FaceInsertInfo();
				fi[i].pos = flip ? (vIdx) : ((vIdx + 1) % vertexCount);
				fi[i].startPos = vIdx;
				fi[i].faceIdx = facePre;
			}
		}

		/**
		 * Duplicates a hole face: its corners get copy vertices via occmap, shared with copies
		 * made for side quads. The original hole is rewritten to the copies and a new face with
		 * the same indices is appended, both reversed if requested, with fresh texture coordinates
		 * per corner. Returns the new face's index, the last in the face array.
		 */
		public static int appendDuplicatedHole(int faceIdx, HashMap<Integer, Integer> occmap,
				IC3DGeometryContainer gc, int[] indices, boolean reverseFace) {
			final int vCount = gc.getVertexAttr()[0].length / 3;
			final int vCountHole = indices.length;
			int added = 0;
			int[] nIndices = new int[vCountHole];
			float[] nPos = new float[vCountHole * 3];

			boolean hasTextures = gc.hasTextures();

			for (int i = 0; i < vCountHole; i++) {
				int idx = indices[i];
				Integer newIdx = occmap.get(idx);
				if (newIdx == null) {
					System.arraycopy(gc.getVertexAttr()[0], idx * 3, nPos, added * 3, 3);
					newIdx = vCount + added;
					occmap.put(idx, newIdx);
					added++;
				}
				nIndices[i] = newIdx;
			}

			if (reverseFace) {
				ArrayUtilities.reverseArrayRange(nIndices, 0, vCountHole);
			}

			final int faceFirst0 = IC3DGeometryContainerUtils.getFirstEdgeIndex(faceIdx, gc);

			if (hasTextures) {
				int[] nIndicesTxc = new int[vCountHole];
				float[] nPosTxc = new float[vCountHole * 2];
				int[] indicesTxc = gc.getIndices()[1];
				float[] positionsTxc = gc.getVertexAttr()[1];
				int vTxcCount = positionsTxc.length / 2;
				for (int i = 0; i < vCountHole; i++) {
					int posTxcIdx = indicesTxc[faceFirst0 + i];

					for (int k = 0; k < 2; k++) {
						nPosTxc[i * 2 + k] = positionsTxc[posTxcIdx * 2 + k];
					}

					nIndicesTxc[i] = vTxcCount + i;
				}
				if (reverseFace)
					ArrayUtilities.reverseArrayRange(nIndicesTxc, 0, vCountHole);

				gc.getVertexAttr()[1] = ArrayUtilities.append(gc.getVertexAttr()[1], nPosTxc);
				gc.getIndices()[1] = ArrayUtilities.append(gc.getIndices()[1], nIndicesTxc);
			}

			// Only the positions of newly created copies are appended.
			gc.getVertexAttr()[0] = ArrayUtilities.append(gc.getVertexAttr()[0], nPos, added * 3);

			for (int i = 0; i < vCountHole; i++) {
				gc.getIndices()[0][faceFirst0 + i] = nIndices[i];
			}
			gc.getIndices()[0] = ArrayUtilities.append(gc.getIndices()[0], nIndices);
			gc.getFaces()[0] = ArrayUtilities.append(gc.getFaces()[0], vCountHole);

			return gc.getFaces()[0].length - 1;
		}
	}

	/**
	 * Per-face planes for one pass: p1 the target, p1Old the plane before moving (getP1Old falls
	 * back to p1), nAvg the direction used for projections (getnAvg falls back to p1's normal).
	 */
	public static class FacePlanes {
		Planef p1 = null;
		Planef p1Old = null;
		Vector3Df nAvg = null;

		Vector3Df getnAvg() {
			return nAvg != null ? nAvg : p1.normal;
		}

		Planef getP1() {
			return p1;
		}

		Planef getP1Old() {
			return p1Old == null ? p1 : p1Old;
		}

		/**
		 * Equal when p1 and p1Old are null in the same places and the non-null ones match under
		 * planesMatch with threshInDegrees.
		 */
		public boolean equals(FacePlanes fp, float threshInDegrees) {
			if (p1 == null && fp.p1 != null)
				return false;
			if (p1 != null && fp.p1 == null)
				return false;
			if (p1Old == null && fp.p1Old != null)
				return false;
			if (p1Old != null && fp.p1Old == null)
				return false;
			if (p1 != null && fp.p1 != null) {
				if (!Planef.planesMatch(threshInDegrees, p1, fp.p1))
					return false;
			}
			if (p1Old != null && fp.p1Old != null) {
				if (!Planef.planesMatch(threshInDegrees, p1Old, fp.p1Old))
					return false;
			}
			return true;
		}
	}

	/**
	 * Adjacency entry: the face across an edge, whether it runs the other way, and whether it has
	 * the same vertex set as the owning face.
	 */
	static class Edge2Face {
		Edge2Face(int fIdx, boolean flipped, boolean isCoinciding) {
			this.fIdx = fIdx;
			this.flipped = flipped;
			this.isCoinciding = isCoinciding;
		}

		boolean isCoinciding;
		int fIdx;
		boolean flipped;
	}

	/**
	 * Adjacency caches over one Components snapshot, filled face by face on demand. edges2faces
	 * lists, per edge slot, the faces across it; vertices2edges lists, per corner, edges of other
	 * faces at that vertex except ones matching the face's own two edges there; vertices2edgesAll
	 * lists every edge at a vertex; the coincidence maps cache isCoinciding answers both ways.
	 */
	public static class Connectivity {
		SortedIntMap<ArrayList<ArrayList<Edge2Face>>> edges2faces;
		private SortedIntMap<ArrayList<IntList>> vertices2edges;
		private SortedIntMap<IntList> vertices2edgesAll;
		SortedIntMap<IntList> coincidingFaces;
		SortedIntMap<IntList> notCoincidingFaces;

		/**
		 * Switches to new components and drops every cache, since cached indices refer to the old
		 * ones.
		 */
		public void reInit(Components comp) {
			this.components = comp;
			edges2faces = new SortedIntMap<>();
			vertices2edges = new SortedIntMap<>();
			vertices2edgesAll = new SortedIntMap<>();
			coincidingFaces = new SortedIntMap<>();
			notCoincidingFaces = new SortedIntMap<>();
		}

		public Connectivity(Components comp) {
			reInit(comp);
		}

		Components components;

		/**
		 * Takes over the edge and vertex tables of another instance; components and coincidence
		 * caches stay as they are.
		 */
		public void copyFrom(Connectivity copySource) {
			edges2faces = new SortedIntMap<>(copySource.edges2faces);
			vertices2edges = new SortedIntMap<>(copySource.vertices2edges);
			vertices2edgesAll = new SortedIntMap<>(copySource.vertices2edgesAll);
		}

		/**
		 * For each face with a planesMap entry, orders every edge slot's adjacency list: faces
		 * with an entry first, then by |dot| of their plane normal with the owning face's,
		 * smallest (most perpendicular) first.
		 */
		public void sortAdjFaces(SortedIntMap<FacePlanes> newFacePlanes) {
			for (int i = 0; i < edges2faces.size(); i++) {
				int facei = edges2faces.keySet()[i];
				FacePlanes fp = newFacePlanes.get(facei);
				if (fp != null) {
					Vector3Df refAxis = fp.p1.normal;
					ArrayList<ArrayList<Edge2Face>> vertexEdges = edges2faces.get(facei);
					for (int j = 0; j < vertexEdges.size(); j++) {
						Collections.sort(vertexEdges.get(j), new Comparator<Edge2Face>() {
							@Override
							public int compare(Edge2Face fe0, Edge2Face fe1) {
								final FacePlanes fp0 = newFacePlanes.get(fe0.fIdx);
								final FacePlanes fp1 = newFacePlanes.get(fe1.fIdx);
								if ((fp0 != null) != (fp1 != null))
									return fp0 != null ? -1 : 1;
								if (fp0 == null || fp0.p1 == null || fp1.p1 == null)
									return 0;
								float dot0 = Math.abs(fp0.p1.normal.dot(refAxis));
								float dot1 = Math.abs(fp1.p1.normal.dot(refAxis));
								return Float.compare(dot0, dot1);
							}

						});
					}
				}
			}
		}

		/**
		 * May return null when no face coincides with facei.
		 */
		public IntList getCoincidingFaces(int facei) {
			determineConnectivity(facei);
			return coincidingFaces.get(facei);
		}

		/**
		 * Outer parent of the first hole among the faces coinciding with faceIdx, or -1.
		 */
		public int getCoincidingHoleParent(int faceIdx, HoleHelper holeHelper) {
			determineConnectivity(faceIdx);
			IntList coincHoles = coincidingFaces.get(faceIdx);
			if(coincHoles==null) {
				return -1;
			}
			for (int i = 0; i < coincHoles.size(); i++) {
				int f = coincHoles.get(i);
				if (holeHelper.isInner(f)) {
					return holeHelper.getParentOuter(f);
				}
			}
			return -1;
		}

		/**
		 * Faces coinciding with any of faceIdx's holes, without repeats; empty if it has none.
		 */
		public IntList getFacesCoincidingToHoles(int faceIdx, HoleHelper holeHelper) {
			determineConnectivity(faceIdx);
			IntList result = new IntList();
			IntList holes = holeHelper.getHoles(faceIdx);
			if (holes == null)
				return result;
			for (int i = 0; i < holes.size(); i++) {
				int hidx = holes.get(i);
				determineConnectivity(hidx);
				IntList coincHoles = coincidingFaces.get(hidx);
				if (coincHoles != null) {
					result.addAllIfUnique(coincHoles);
				}
			}
			return result;
		}

		/**
		 * Two faces coincide when they have the same number of corners and every corner index of i
		 * occurs in j, in any order; [1,2,3] and [3,2,1] do. Answers are cached for both orders,
		 * except for i outside the components, which returns false uncached.
		 */
		public boolean isCoinciding(int i, int j) {
			IntList cft = coincidingFaces.get(i);
			if (cft != null) {
				if (cft.contains(j)) {
					return true;
				}
			}
			IntList nct = notCoincidingFaces.get(i);
			if (nct != null) {
				if (nct.contains(j)) {
					return false;
				}
			}

			if (components.getFaces().length <= i)
				return false;
			IC3DGeometryContainer shape = components.getFaces()[i].getContainer();
			int[] indicesI = IC3DGeometryContainerUtils.getFaceIndices(i, shape);
			int[] indicesJ = IC3DGeometryContainerUtils.getFaceIndices(j, shape);
			boolean result = false;
			if (indicesI.length == indicesJ.length) {
				result = true;
				for (int k = 0; k < indicesI.length; k++) {
					int ik = indicesI[k];
					boolean coincide = false;
					for (int l = 0; l < indicesJ.length; l++) {
						if (indicesJ[l] == ik) {
							coincide = true;
							break;
						}
					}
					if (!coincide) {
						result = false;
						break;
					}
				}
			}
			if (result) {
				putInMap(coincidingFaces, i, j);
			} else {
				putInMap(notCoincidingFaces, i, j);
			}
			return result;
		}

		private void putInMap(SortedIntMap<IntList> smap, int i, int j) {
			IntList il = smap.get(i);
			if (il == null) {
				il = new IntList();
				smap.put(i, il);
			}
			IntList jl = smap.get(j);
			if (jl == null) {
				jl = new IntList();
				smap.put(j, jl);
			}
			il.addIfUnique(j);
			jl.addIfUnique(i);

		}

		/**
		 * Builds the entries for one face once: per edge slot, the faces across it, the face
		 * itself skipped on its first appearance, with flip and coincidence flags; per corner, the
		 * outgoing edges of other faces. The empty lists are stored before the range check, so
		 * faces beyond the components get empty entries.
		 */
		public void determineConnectivity(int faceIdx) {
			if (edges2faces.containsKey(faceIdx))
				return;
			ArrayList<ArrayList<Edge2Face>> edgeList = new ArrayList<ArrayList<Edge2Face>>();
			ArrayList<IntList> vert2edgeList = new ArrayList<IntList>();
			edges2faces.put(faceIdx, edgeList);
			vertices2edges.put(faceIdx, vert2edgeList);

			if(components.getFaces().length <= faceIdx)
				return;
			C3DBufferGeometry.Face f = components.getFaces()[faceIdx];
			for (int i = 0; i < f.getVertexCount(); i++) {
				Edge e0 = f.getEdge(i);
				Edge vr = f.getEdge(MathUtilities.moduloSymmetric(i - 1, f.getVertexCount()));
				ArrayList<Edge2Face> edgeList0 = new ArrayList<>();
				edgeList.add(edgeList0);
				BooleanList rot = new BooleanList();
				List<C3DBufferGeometry.Face> adjFaces = C3DBufferGeometry.findFacesFromEdge(components, e0, rot);
				int skipcounter = 0;
				for (int k = 0; k < adjFaces.size(); k++) {
					int idxCoincide = adjFaces.get(k).getIndex();
					if (idxCoincide == faceIdx && skipcounter == 0) {
						skipcounter++;
						continue;
					}
					boolean isCoinciding = isCoinciding(faceIdx, idxCoincide);
					edgeList0.add(new Edge2Face(idxCoincide, rot.get(k), isCoinciding));
				}
				IntList v = new IntList();
				vert2edgeList.add(v);
				int vrtno = f.getVertex(i).getIndex();

				determineVertexConn(vrtno);
				IntList eAll = vertices2edgesAll.get(vrtno);

				for (int m = 0; m < eAll.size(); m++) {
					int oei = eAll.get(m);
					Edge outgoingEdge = components.getEdges()[oei];
					if (outgoingEdge.getFaceIndex() == faceIdx)
						continue;
					if (vr.compareIndices(outgoingEdge))
						continue;
					if (e0.compareIndices(outgoingEdge))
						continue;
					v.add(oei);
				}
			}
		}

		/**
		 * Caches all edges touching vertex v0idx by absolute edge index.
		 */
		private void determineVertexConn(int v0idx) {
			boolean containsVertex = vertices2edgesAll.containsKey(v0idx);
			if (!containsVertex) {
				Set<Edge> edgeSet = C3DBufferGeometry.findEdgesFromVertex(components, components
						.getVertices()[v0idx], false);
				IntList allEdges = new IntList();
				for (Edge e : edgeSet) {
					allEdges.add(e.getAbsoluteIndex());
				}
				vertices2edgesAll.put(v0idx, allEdges);
			}
		}

		/**
		 * Faces across edge slot i of face orign, building its entries if needed.
		 */
		List<Edge2Face> getEdges2Faces(int orign, int i) {
			determineConnectivity(orign);
			return edges2faces.get(orign).get(i);
		}

		IntList getVertex2OutgoingEdges(int orign, int i) {
			determineConnectivity(orign);
			return vertices2edges.get(orign).get(i);
		}

		/**
		 * Here i is a vertex index, not a corner slot; orign only triggers its face's
		 * connectivity.
		 */
		IntList getVertex2Edges(int orign, int i) {
			determineConnectivity(orign);
			return vertices2edgesAll.get(i);
		}

		/**
		 * Faces owning an edge at vertex i, without repeats.
		 */
		IntList getVertex2Faces(int i) {
			determineVertexConn(i);
			IntList ol = vertices2edgesAll.get(i);
			IntList sl = new IntList();
			for (int ei = 0; ei < ol.size(); ei++) {
				int eidx = ol.get(ei);
				sl.addIfUnique(components.getEdges()[eidx].getFaceIndex());
			}
			return sl;
		}

		/**
		 * First non-coinciding face across edge slot i, in the list order sortAdjFaces left, or
		 * -1.
		 */
		int getFirstAdjFace(int orign, int i) {
			for (Edge2Face faceIdx : getEdges2Faces(orign, i)) {
			    if(!faceIdx.isCoinciding)
			        return faceIdx.fIdx;
			}
			return -1;
		}

		/**
		 * Flip flag of face h0Idx across edge slot i; false if it is not there.
		 */
		boolean getAdjFaceFlipped(int orign, int h0Idx, int i) {
			for (Edge2Face faceIdx : getEdges2Faces(orign, i)) {
				if (faceIdx.fIdx == h0Idx)
					return faceIdx.flipped;
			}
			return false;
		}

		/**
		 * Flip flag of the face getFirstAdjFace would return; false if there is none.
		 */
		boolean getFirstAdjFaceFlipped(int orign, int i) {
			for (Edge2Face faceIdx : getEdges2Faces(orign, i)) {
			    if(!faceIdx.isCoinciding)
			        return faceIdx.flipped;
			}
			return false;
		}

	}
}

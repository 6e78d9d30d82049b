/*
 * Extrudes one edge or one face of a CEGeometry as an undoable ShapeOperation. Each state object
 * snapshots the shape when it is built: sourceData gets a deep copy for undo, while generatedData
 * starts over the current arrays and is what dodo puts back. ExtrudeEdgeState caches
 * vertex-to-face and vertex-to-edge lookups for the faces on the edge. Its transformVertices
 * shifts the edge by a delta and slides the other corners of those faces onto tilted planes.
 * ExtrudeFaceState classifies the face's corners against the extrusion direction, and
 * performInitialExtrusion builds new vertices and side faces through createGeometry. Its
 * transformVertices then moves the face, and findAndFixDegenerates removes the folded corners this
 * leaves behind.
 */
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Edge;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Vertex;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.lib3d2.buffers.GeometryContract;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.PlanePlane3DResult;
import org.corebounce.math.IntersectionUtilities.RayPlane3DResult;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.util.ArrayUtilities;

public final class ExtrudeOperations {
	/**
	 * Both entry points hand the operation and model straight to the prepared state object's
	 * perform.
	 */
	public static void extrudeFace(OP op, CEModel model, ExtrudeFaceState profile) {
		profile.perform(op, model);
	}

	public static void extrudeEdge(OP op, CEModel model, ExtrudeEdgeState profile) {
		profile.perform(op, model);
	}

	/**
	 * Undoable move of one edge of a shape. The constructor gathers what transformVertices needs,
	 * and transformVertices rebuilds its result from the shape's current arrays on each call.
	 */
	public static class ExtrudeEdgeState extends ShapeOperation {
		CEGeometry shape;
		int edgeIdx;
		/**
		 * Indices of the faces that contain the edge, in the order findFacesFromEdge returned
		 * them; classifications follows the same order.
		 */
		IntList connectedFaces;
		/**
		 * One corner classification per connected face, each made with the face's own normal as
		 * direction; transformVertices reads only the first two.
		 */
		List<SortedIntMap<ExtrudeFaceState.VertexClassification>> classifications;
		/**
		 * Keyed by vertex index and filled for every corner of a connected face: the faces
		 * touching that vertex, and below, the absolute indices of its edges.
		 */
		SortedIntMap<IntList> vertex2faces;
		SortedIntMap<IntList> vertex2edges;
		C3DGeometryData<CEGeometry.Material> sourceData;
		C3DGeometryData<CEGeometry.Material> generatedData;

		/**
		 * Scratch copies of the position and texcoord arrays, sized once at construction.
		 * transformVertices copies the whole source arrays into them, so those arrays must not
		 * grow afterwards. txcNew stays null without a texcoord attribute.
		 */
		float[] vertsNew;
		float[] txcNew;

		private double[] offset = new double[3];

		public C3DGeometryData<CEGeometry.Material> getSourceData() {
			return sourceData;
		}

		public C3DGeometryData<CEGeometry.Material> getGeneratedData() {
			return generatedData;
		}

		/**
		 * Collects the edges meeting either end of the extruded edge from vertex2edges, which
		 * holds both ends only when the edge lies in at least one face. The edge itself and any
		 * edge compareIndices matches with it are skipped, and the list check keeps each edge
		 * once.
		 */
		public List<Edge> getConnectedEdges() {
			ArrayList<Edge> rv = new ArrayList<Edge>();
			Edge e = shape.getEdge(edgeIdx);
			for (int i = 0; i < 2; i++) {
				IntList edgeSubset = vertex2edges.get(e.getVertexIndex(i));
				for (int idx = 0; idx < edgeSubset.size(); idx++) {
					Edge e2 = shape.getEdge(edgeSubset.get(idx));
					if (e2 != e && !e2.compareIndices(e) && !rv.contains(e2))
						rv.add(e2);
				}
			}
			return rv;
		}

		/**
		 * Fixed angle in degrees for classifying the corners of the connected faces; it is wider
		 * than the face extrusion's highTreshhold of 50.
		 */
		public float getTreshold() {
			return 65.0f;
		}

		/**
		 * Order matters here. Texcoords are made unique and the corners classified before the
		 * lookups are built, and the scratch buffers are sized last, so they match the arrays as
		 * they stand after those steps.
		 */
		public ExtrudeEdgeState(CEGeometry shape, int edgeIdx) {
			super(shape.getOrigin(), I18N.EXTRUDE_EDGE.value());
			this.shape = shape;

			// sourceData is deep-copied so undo can restore the pre-extrusion shape; generatedData
			// is built over the same arrays without a copy.
			sourceData = new C3DGeometryData<CEGeometry.Material>(
					shape.getVertexAttr(), shape.getIndices(),
					shape.getFaces(), shape.getMaterials());
			sourceData.deepCopyArrays();
			generatedData = new C3DGeometryData<CEGeometry.Material>(
					shape.getVertexAttr(), shape.getIndices(),
					shape.getFaces(), shape.getMaterials());
			shape.getModel().getOrigin().getOffset(offset);

			vertex2faces = new SortedIntMap<IntList>();
			vertex2edges = new SortedIntMap<IntList>();

			this.edgeIdx = edgeIdx;
			Edge e = shape.getEdge(edgeIdx);
			List<Face> cef = C3DBufferGeometry.findFacesFromEdge(shape.getGeometry(), e);
			connectedFaces = new IntList();
			for (Face f : cef)
				connectedFaces.add(f.getIndex());

			// More than one vertex attribute means texcoords exist. The texcoord index of each
			// corner of every connected face goes through makeTexcoordUnique before
			// transformVertices rewrites any texcoord.
			if (shape.getVertexAttr().length > 1) {
				for (Face f : cef)
					for (int edgeCnt = 0; edgeCnt < f.getEdgeCount(); edgeCnt++)
						IC3DGeometryContainerUtils.makeTexcoordUnique(shape, f.getEdge(edgeCnt).getTexcoordIndex(0));
			}

			classifications = new ArrayList<SortedIntMap<ExtrudeFaceState.VertexClassification>>();
			for (Face f : cef) {
				classifications.add(ExtrudeFaceState.classifyVertices(f, f.getNormal(), getTreshold(), false));
			}

			// Each vertex's faces and edges are looked up only once, even when several connected
			// faces share that vertex.
			for (Face f : cef) {
				for (int vidx = 0; vidx < f.getVertexCount(); vidx++) {
					Vertex v = f.getVertex(vidx);
					if (!vertex2faces.containsKey(v.getIndex())) {
						IntList list = C3DBufferGeometry.findFaceIdxFromVertex(shape.getGeometry(), v);
						vertex2faces.put(v.getIndex(), list);
					}

					if (!vertex2edges.containsKey(v.getIndex())) {
						Set<Edge> edges = shape.getGeometry().findEdgesFromVertex(v, false);
						IntList edgeList = new IntList();
						// findEdgesFromVertex is called with false, and the edges are stored
						// deduplicated by absolute index.
						for (Edge e2 : edges)
							edgeList.addIfUnique(e2.getAbsoluteIndex());
						vertex2edges.put(v.getIndex(), edgeList);
					}
				}
			}

			this.vertsNew = new float[shape.getVertexAttr()[0].length];
			if (shape.getVertexAttr().length > 1)
				this.txcNew = new float[shape.getVertexAttr()[1].length];
		}

		@Override
		public void undo() {
			shape.set(sourceData);
		}

		@Override
		public void dodo() {
			shape.set(generatedData);
		}

		/**
		 * Moves the stored snapshots when the model is relocated; generatedData is checked for
		 * null before it is moved.
		 */
		private void relocateH(double dx, double dy, double dz,
				boolean relocateSource, boolean relocateGenerated) {
			if (relocateSource)
				sourceData.relocate(dx, dy, dz);
			if (relocateGenerated)
				if (generatedData != null)
					generatedData.relocate(dx, dy, dz);
		}

		public void transformVertices(Vector3Df delta) {
			transformVertices(delta, true);
		}

		/**
		 * First, the other corners of each connected face are projected onto a plane through the
		 * moved edge. Then the two edge ends go to their old position plus delta, possibly slid
		 * along the edge onto a shared side face. Last, the texcoords of moved corners are
		 * extrapolated. Results are staged in vertsNew and txcNew and written back only at the
		 * end; with doUpdate false, shape.update is left to the caller.
		 */
		public void transformVertices(Vector3Df delta, boolean doUpdate) {
			float[] sourceVerts = shape.getVertexAttr()[0];
			int[] idxs = shape.getIndices()[0];
			int[] tidxs = shape.getIndices().length > 1 ? shape.getIndices()[1] : null;
			float[] souceTC = shape.getVertexAttr().length > 1 ? shape.getVertexAttr()[1]
					: null;

			Edge e = shape.getEdge(edgeIdx);
			Vector3Df vOrg = e.getVertex(0).getPosition(null);
			Vector3Df vE = e.getVertex(1).getPosition(null);

			// extrudeDir runs along the edge from vertex 0 to vertex 1, not along delta. It spans
			// the face planes and is the ray for sliding the ends.
			Vector3Df extrudeDir = vE.sub(vOrg).normalize();

			// Start from unchanged copies, so vertices not reached below keep their place.
			for (int v = 0; v < sourceVerts.length; v++)
				vertsNew[v] = sourceVerts[v];

			if (souceTC != null)
				for (int v = 0; v < souceTC.length; v++)
					txcNew[v] = souceTC[v];

			Vector3Df p = new Vector3Df();
			Vector3Df tmp = new Vector3Df();
			SortedIntMap<Planef> planes = new SortedIntMap<Planef>();
			for (int fi = 0; fi < connectedFaces.size(); fi++) {
				Face f = shape.getFace(connectedFaces.get(fi));
				// Find the corner of this face farthest from the edge line, as pointRayDistance
				// measures it; the new plane keeps that corner fixed.
				float mmax = -Float.MAX_VALUE;
				Vector3Df maxVert = new Vector3Df();
				for (int ei = 0; ei < f.getEdgeCount(); ei++) {
					Vertex v = f.getVertex(ei);
					v.getPosition(p);

					float d = IntersectionUtilities.pointRayDistance(p, vOrg, vE);
					if (d > mmax) {
						mmax = d;
						maxVert.set(p);
					}
				}

				// plane through the moved edge, spanned by the edge and the direction to the farthest face vertex
				Vector3Df nrm = vOrg.add(delta).sub(maxVert).normalize().cross(extrudeDir, null).normalize();
				// Example: edge (0,0,0)-(1,0,0), delta (0,0,1), far corner (0,1,0). Normalizing
				// (0,-1,1) and crossing it with (1,0,0) gives normal (0,0.707,0.707) and d =
				// -0.707. That is the plane y+z=1, which holds both the far corner and the moved
				// edge.
				planes.put(f.getIndex(), new Planef(nrm, -nrm.dot(vOrg.add(delta))));
			}

			// Each corner of a connected face is intersected with its face's plane. The ray runs
			// along an adjacent edge outside the face that points toward the plane normal, or else
			// along the normalized delta. The map holds absolute positions, not offsets.
			SortedIntMap<Vector3Df> maxDelta = ExtrudeFaceState.calculateTrafoDirectionsMulti(delta.legacyNormalized(null), planes, vertex2faces, vertex2edges, shape);

			for (int v : maxDelta.keySet()) {
				Vector3Df vm = maxDelta.get(v);

				vertsNew[v * 3 + 0] = vm.c[0];
				vertsNew[v * 3 + 1] = vm.c[1];
				vertsNew[v * 3 + 2] = vm.c[2];
			}

			// The edge ends overwrite whatever the projection gave them: each goes to its original
			// position plus delta.
			for (int i = 0; i < 2; i++) {
				int vidx = e.getVertexIndex(i);
				Vector3Df newPos = null;
				if (i == 0)
					newPos = vOrg.add(delta);
				else
					newPos = vE.add(delta);

				// Snapping needs two connected faces; with only one, the ends simply move by
				// delta.
				if (classifications.size() >= 2) {
					ExtrudeFaceState.VertexClassification cls1 = classifications.get(0).get(vidx);
					ExtrudeFaceState.VertexClassification cls2 = classifications.get(1).get(vidx);

					// foundFace ends as the last side face in the first classification that is not
					// itself a connected face, and right-side entries win over left ones.
					if (cls1 != null) {
						int foundFace = -1;
						for (int fi = 0; fi < cls1.orthoFaceIdxLeft.size(); fi++) {
							if (!connectedFaces.contains(cls1.orthoFaceIdxLeft.get(fi)))
								foundFace = cls1.orthoFaceIdxLeft.get(fi);
						}
						for (int fi = 0; fi < cls1.orthoFaceIdxRight.size(); fi++) {
							if (!connectedFaces.contains(cls1.orthoFaceIdxRight.get(fi)))
								foundFace = cls1.orthoFaceIdxRight.get(fi);
						}

						// The candidate is used only if the second face's classification also
						// lists it, on either side.
						int match = -1;
						if (cls2.orthoFaceIdxLeft.contains(foundFace))
							match = foundFace;
						if (cls2.orthoFaceIdxRight.contains(foundFace))
							match = foundFace;

						if (match != -1) {
							RayPlane3DResult r = new RayPlane3DResult();
							Face f = shape.getFace(match);

							Vector3Df faceNormal = f.getNormal();
							// A ray from the moved end along the edge is cut with the side face's
							// plane through the original end, so the end slides along the edge
							// line until it lies on that face. A parallel result keeps position
							// plus delta.
							IntersectionUtilities.rayPlane(newPos, extrudeDir, faceNormal, -(i == 0 ? vOrg.dot(faceNormal) : vE.dot(faceNormal)), r);
							if (r.type != RayPlane3DResult.Type.PARALLEL)
								newPos = r.point;
						}
					}
				}

				for (int vc = 0; vc < 3; vc++)
					vertsNew[vidx * 3 + vc] = newPos.c[vc];
			}

			// This runs only when a texcoord index array exists. Every corner of every face whose
			// vertex changed (compared exactly) gets a texcoord extrapolated within that face from
			// the old to the new position. When faces share a texcoord index, the last face in
			// order wins.
			if (tidxs != null) {
				for (int face = 0; face < shape.getFaceCount(); face++) {
					Face f = shape.getFace(face);
					int startIdx = f.getFirstEdgeIndex();
					for (int ei = 0; ei < f.getEdgeCount(); ei++) {
						int idx = idxs[startIdx + ei];
						if (sourceVerts[idx * 3 + 0] != vertsNew[idx * 3 + 0]
								|| sourceVerts[idx * 3 + 1] != vertsNew[idx * 3 + 1]
								|| sourceVerts[idx * 3 + 2] != vertsNew[idx * 3 + 2]) {
							tmp.set(sourceVerts, 3 * idx);
							p.set(vertsNew, 3 * idx);

							Vector3Df newTC = f.extrapolateTexcoord(p, tmp, ei);

							if (souceTC != null) {
								int tidx = tidxs[startIdx + ei];
								txcNew[tidx * 2 + 0] = newTC.c[0];
								txcNew[tidx * 2 + 1] = newTC.c[1];
							}
						}
					}
				}
			}

			// A NaN entry in the staged arrays leaves the original value in place.
			for (int v = 0; v < sourceVerts.length; v++)
				if (!Float.isNaN(vertsNew[v]))
					sourceVerts[v] = vertsNew[v];

			if (souceTC != null)
				for (int t = 0; t < souceTC.length; t++)
					if (!Float.isNaN(txcNew[t]))
						souceTC[t] = txcNew[t];

			if (doUpdate)
				shape.update();
		}

		/**
		 * During undo only sourceData is moved; in every other case both snapshots are moved.
		 */
		@Override
		protected void relocateInner(OP op, double dx, double dy, double dz) {
			if (op == OP.UNDO)
				relocateH(dx, dy, dz, true, false);
			else
				relocateH(dx, dy, dz, true, true);
		}
	}

	/**
	 * Undoable extrusion of one face. performInitialExtrusion builds generatedData from scratch
	 * through createGeometry. transformVertices moves the face's vertices in the live shape and
	 * then repairs degenerate corners, resetting the shape from generatedData when it finds one.
	 */
	public static class ExtrudeFaceState extends ShapeOperation {
		/**
		 * Turns on console tracing and the contract and assert checks in several methods.
		 */
		private static boolean DBG = false;

		private CEGeometry shape;
		/**
		 * Index of the face being extruded; resetState can point it at another face.
		 */
		int faceIdx;
		C3DGeometryData<CEGeometry.Material> sourceData;
		C3DGeometryData<CEGeometry.Material> generatedData;

		/**
		 * Set by createGeometry, which leaves both equal to the original face's index and first
		 * edge index, because the extruded face keeps its slot.
		 */
		public int newFaceIdx;
		public int newFirstEdgeIndex;
		/**
		 * When set, every corner gets a new vertex and every edge gets a side face.
		 */
		boolean forceFaceCreation;
		/**
		 * Chooses lowTreshhold over highTreshhold for classification. It is also passed as
		 * forceNoTrafo to calculateTrafoDirections, so with it set each corner moves by the plain
		 * direction.
		 */
		boolean useLowTreshhold;

		private double[] offset = new double[3];
		/**
		 * Static scratch vectors shared by all instances and all calls; the methods that use them
		 * must not run at the same time on different threads.
		 */
		private static Vector3Df[] tmpVecsCalcPossibleHtExtrudeDirections = new Vector3Df[] { new Vector3Df(), new Vector3Df() };
		/**
		 * Angles in degrees, public and mutable, read on each call; the cosine of the angle sets
		 * how close to the direction an edge must lie.
		 */
		public static float lowTreshhold = 3.0f;
		public static float highTreshhold = 50.0f;
		private static Vector3Df[] tmpVecsClassifyVertices = new Vector3Df[] { new Vector3Df(), new Vector3Df(), new Vector3Df() };
		private static Vector3Df[] tmpVecsCalculateTrafoDirections = new Vector3Df[] { new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df() };
		/**
		 * Classification made on the first transformVertices call with that call's direction. It
		 * is reused afterwards and redone after a degenerate fix.
		 */
		SortedIntMap<VertexClassification> vertexClassificationCached = null;
		private static Vector3Df[] tmpVecsTransformVertices = new Vector3Df[] { new Vector3Df(), new Vector3Df(), new Vector3Df() };
		private static Vector3Df[] tmpVecsRecalcTexcoordGradientbased = new Vector3Df[] { new Vector3Df(), new Vector3Df(), new Vector3Df() };
		private static Vector3Df[] tmpVecsfindAndFixDegenerates = new Vector3Df[] { new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df() };
		/**
		 * Cache for findAndFixDegenerates, keyed by the Face object: the faces around the extruded
		 * face's vertices, and per vertex all of its edges. Only a different Face object or
		 * resetCurrentlyCachedFace rebuilds it, and the edge map is cleared at the same time.
		 */
		Face currentlyCachedFace = null;
		Set<Face> connectedFacesCached = new HashSet<Face>();
		Map<Vertex, Set<Edge>> connectedEdgesCached = new HashMap<Vertex, Set<Edge>>();

		public C3DGeometryData<CEGeometry.Material> getSourceData() {
			return sourceData;
		}

		public C3DGeometryData<CEGeometry.Material> getGeneratedData() {
			return generatedData;
		}

		/**
		 * Same snapshot scheme as the edge state: sourceData is deep-copied, and generatedData
		 * sits over the current arrays until createGeometry replaces it.
		 */
		public ExtrudeFaceState(CEGeometry shape, int faceIdx, boolean forceFaceCreation, boolean useLowTreshhold) {
			super(shape.getOrigin(), I18N.EXTRUDE_FACE.value());
			IC3DGeometryContainer<CEGeometry.Material> geo = shape;
			sourceData = new C3DGeometryData<CEGeometry.Material>(geo
					.getVertexAttr(), geo.getIndices(), geo.getFaces(), geo
					.getMaterials());
			sourceData.deepCopyArrays();
			generatedData = new C3DGeometryData<CEGeometry.Material>(geo
					.getVertexAttr(), geo.getIndices(), geo.getFaces(), geo
					.getMaterials());

			this.shape = shape;
			this.faceIdx = faceIdx;
			this.newFaceIdx = faceIdx;
			this.forceFaceCreation = forceFaceCreation;
			this.useLowTreshhold = useLowTreshhold;
			shape.getModel().getOrigin().getOffset(offset);
		}

		/**
		 * Retargets the state at another face and drops generatedData; relocateH skips the null,
		 * and createGeometry builds a new one.
		 */
		public void resetState(int newFaceIdx) {
			this.faceIdx = newFaceIdx;
			this.newFaceIdx = newFaceIdx;
			shape.getModel().getOrigin().getOffset(offset);
			generatedData = null;
		}

		@Override
		public void undo() {
			shape.set(sourceData);
		}

		@Override
		public void dodo() {
			// Materials come from sourceData, the same list createGeometry hands to the new
			// generatedData.
			shape.set(generatedData, sourceData.getMaterials());
		}

		@Override
		protected void relocateInner(OP op, double dx, double dy, double dz) {
			if (op == OP.UNDO)
				relocateH(dx, dy, dz, true, false);
			else
				relocateH(dx, dy, dz, true, true);
		}

		private void relocateH(double dx, double dy, double dz,
				boolean relocateSource, boolean relocateGenerated) {
			if (relocateSource)
				sourceData.relocate(dx, dy, dz);
			if (relocateGenerated)
				if (generatedData != null)
					generatedData.relocate(dx, dy, dz);
		}

		/**
		 * A corner needs its own new vertex if it has any edge that is neither along nor against
		 * the direction within the threshold. It also needs one if it has no aligned edge and no
		 * side face at all.
		 */
		private static boolean shouldCreateEdge(VertexClassification c) {
			if (c.numOtherEdges > 0)
				return true;
			if (c.orthoEdgesD1Idx.size() + c.orthoEdgesD2Idx.size() + c.orthoFaceIdxLeft.size() + c.orthoFaceIdxRight.size() == 0)
				return true;
			return false;
		}

		/**
		 * A side face between a corner and the next one is made only when both get new vertices
		 * and no side face already lies on that edge: none to the right of the first corner and
		 * none to the left of the second.
		 */
		private static boolean shouldCreateFace(VertexClassification c1, VertexClassification c2) {
			if (shouldCreateEdge(c1) && shouldCreateEdge(c2) 
				&& c1.getFirstOrthoFaceIdxRight() == -1 && c2.getFirstOrthoFaceIdxLeft() == -1)
				return true;
			return false;
		}

		/**
		 * Parallel lists: classes.get(i) holds the member directions, and classesAvg.get(i) holds
		 * their normalized sum.
		 */
		static class ClusterResult {
			ArrayList<ArrayList<Vector3Df>> classes = new ArrayList<ArrayList<Vector3Df>>();
			ArrayList<Vector3Df> classesAvg = new ArrayList<Vector3Df>();
		}

		/**
		 * Greedy clustering in input order. A direction joins the first class whose members all
		 * lie within the threshold angle of it in either sense (|dot| at least cos); otherwise it
		 * starts a new class. Example: at 100 degrees cos is about -0.17, so the rejection test
		 * can never hold and every direction lands in one class.
		 */
		private static ClusterResult clusterDirections(List<Vector3Df> directions, float treshhold) {
			float minDeg = (float) Math.cos(MathUtilities.deg2rad(treshhold));
			ClusterResult rv = new ClusterResult();
			for (Vector3Df dir : directions) {
				boolean foundClass = false;
				for (ArrayList<Vector3Df> el : rv.classes) {
					if (el.size() == 0)
						continue;
					boolean match = true;
					for (Vector3Df el2 : el) {
						float dot = el2.dot(dir);
						if (dot < minDeg && dot > -minDeg) {
							match = false;
							break;
						}
					}
					if (!match)
						continue;
					Vector3Df avg = rv.classesAvg.get(rv.classes.indexOf(el));
					// The direction is flipped to agree with the class average. This negates the
					// caller's vector in place, so later clusterings of the same list see it
					// flipped.
					if (dir.dot(avg) < 0)
						dir.negate(dir);
					el.add(new Vector3Df(dir));
					// The average is rebuilt from all members and normalized after each addition.
					avg.set(0, 0, 0);
					for (Vector3Df el3 : el)
						avg.add(el3, avg);
					avg.normalize();
					foundClass = true;
					break;
				}
				if (!foundClass) {
					rv.classes.add(new ArrayList<Vector3Df>());
					rv.classes.get(rv.classes.size() - 1).add(new Vector3Df(dir));
					rv.classesAvg.add(new Vector3Df(dir));
				}
			}
			return rv;
		}

		/**
		 * Gathers candidate extrusion directions from the corners' aligned edges, or from their
		 * side faces when a corner has no aligned edge. These are clustered at 100, 50, 25 and 3
		 * degrees, and a reduced set of class averages is kept, coarsest clustering first.
		 */
		public static List<Vector3Df> calcPossibleHtExtrudeDirections(SortedIntMap<VertexClassification> classifications, CEGeometry shape, Vector3Df mainDirection) {
			ArrayList<Vector3Df> directions = new ArrayList<Vector3Df>();
			ArrayList<ClusterResult> clusters = new ArrayList<ClusterResult>();
			for (VertexClassification vc : classifications.values()) {
				IntList edges = new IntList();
				edges.addAll(vc.orthoEdgesD1Idx);
				edges.addAll(vc.orthoEdgesD2Idx);
				for (int i = 0; i < edges.size(); i++) {
					Edge edge = shape.getEdge(edges.get(i));
					Vertex v1 = edge.getVertex(0);
					Vertex v2 = edge.getVertex(1);
					// Edge direction runs from vertex 1 to vertex 0; clustering treats both senses
					// alike.
					Vector3Df tmp = v1.getPosition(tmpVecsCalcPossibleHtExtrudeDirections[0]).sub(v2.getPosition(tmpVecsCalcPossibleHtExtrudeDirections[1]));
					tmp.normalize();
					directions.add(new Vector3Df(tmp));
				}
				if (edges.size() == 0) {
					IntList faces = new IntList();
					faces.addAll(vc.orthoFaceIdxLeft);
					faces.addAll(vc.orthoFaceIdxRight);
					for (int i = 0; i < faces.size(); i++) {
						Face face = shape.getFace(faces.get(i));
						// For a unit normal, (main x n) x n equals -(main - (main.n) n): the main
						// direction projected into the side face's plane, negated and not
						// normalized.
						Vector3Df tmp = mainDirection.cross(face.getNormal(), null);
						tmp.cross(face.getNormal(), tmp);
						directions.add(tmp);
					}
				}
			}

			clusters.add(clusterDirections(directions, highTreshhold * 2));
			clusters.add(clusterDirections(directions, highTreshhold));
			clusters.add(clusterDirections(directions, highTreshhold / 2));
			ClusterResult lowCluster = clusterDirections(directions, lowTreshhold);
			clusters.add(lowCluster);
			directions.clear();

			float deg = (float) Math.cos(MathUtilities.deg2rad(30.0f));
			for (ClusterResult cr : clusters) {
				for (int i = 0; i < cr.classes.size(); i++) {
					// A class counts only with more than two members, except in the 3 degree
					// clustering, where every class counts. An average within 30 degrees of one
					// already kept, in either sense (|dot| above about 0.866), is dropped.
					if (cr.classes.get(i).size() > 2 || cr == lowCluster) {
						Vector3Df avg = cr.classesAvg.get(i);
						boolean theSame = false;
						for (Vector3Df v : directions) {
							if (Math.abs(avg.dot(v)) > deg) {
								theSame = true;
								break;
							}
						}
						if (!theSame)
							directions.add(avg);
					}
				}
			}

			return directions;
		}

		/**
		 * True only for a planar face whose every corner has at least one aligned edge and no
		 * other edges, judged with the given direction and threshold choice.
		 */
		public boolean shouldOnlyTransform(Face face, Vector3Df direction, boolean useLowTreshhold, CEGeometry shape) {
			if (!face.isPlanar())
				return false;

			SortedIntMap<VertexClassification> vc = classifyVertices(face, direction, useLowTreshhold, false);

			if (hasOrthogonalAttachedEdges(vc) && hasNoNonorthogonalAttachedEdges(vc))
				return true;
			else
				return false;
		}

		public float getTreshold() {
			return useLowTreshhold ? lowTreshhold : highTreshhold;
		}

		public static class PlaneDescriptionPair {
			Planef p1;
			Planef p2;

			PlaneDescriptionPair(Planef p1, Planef p2) {
				this.p1 = p1;
				this.p2 = p2;
			}
		}

		/**
		 * Result of classifyVertices for one corner of a face. Left means the face edge to the
		 * previous corner, right the face edge to the next one.
		 */
		public static class VertexClassification {
			/**
			 * Count of edges at the corner that lie neither along nor against the direction within
			 * the threshold.
			 */
			public int numOtherEdges;
			/**
			 * Attached faces standing sideways to the direction along the left or right face edge;
			 * each is kept only if the neighbouring corner agrees.
			 */
			public IntList orthoFaceIdxLeft;
			public IntList orthoFaceIdxRight;

			/**
			 * Every face at the vertex except the classified face itself.
			 */
			public IntList connectedFaces;
			public boolean connectedToCoplanarFace;
			/**
			 * Absolute indices of edges whose direction, taken toward this vertex, lies within the
			 * threshold of the direction (D1) or of its opposite (D2).
			 */
			public IntList orthoEdgesD1Idx;
			public IntList orthoEdgesD2Idx;
			/**
			 * Every edge that was counted, excluding edges to the previous or next corner.
			 */
			public IntList allEdges;

			VertexClassification(IntList orthoEdgesD1Idx, IntList orthoEdgesD2Idx, int numOtherEdges, IntList orthoFaceIdxLeft, IntList orthoFaceIdxRight, boolean connectedToCoplanarFace, IntList connectedFaces, IntList allEdges) {
				this.orthoEdgesD1Idx = orthoEdgesD1Idx;
				this.orthoEdgesD2Idx = orthoEdgesD2Idx;
				this.numOtherEdges = numOtherEdges;
				this.orthoFaceIdxLeft = orthoFaceIdxLeft;
				this.orthoFaceIdxRight = orthoFaceIdxRight;
				this.connectedToCoplanarFace = connectedToCoplanarFace;
				this.connectedFaces = connectedFaces;
				this.allEdges = allEdges;
			}

			/**
			 * -1 means there is no side face on that side.
			 */
			public int getFirstOrthoFaceIdxLeft() {
				return (orthoFaceIdxLeft.size() > 0) ? orthoFaceIdxLeft.get(0) : -1;
			}

			public int getFirstOrthoFaceIdxRight() {
				return (orthoFaceIdxRight.size() > 0) ? orthoFaceIdxRight.get(0) : -1;
			}

			public void println() {
				System.out.println("numOrthoEdgesD1: " + orthoEdgesD1Idx.size() + " numOrthoEdgesD2: " + orthoEdgesD2Idx.size() + " numOtherEdges: " + numOtherEdges);
				System.out.println("orthoFaceIdxLeft: " + orthoFaceIdxLeft + " orthoFaceIdxRight: " + orthoFaceIdxRight + " connectedToCoplanarFace: " + connectedToCoplanarFace);
			}

			/**
			 * First aligned edge, D1 before D2, or -1 if there is none.
			 */
			public int getFirstOrthoEdge() {
				if (orthoEdgesD1Idx.size() > 0)
					return orthoEdgesD1Idx.get(0);
				if (orthoEdgesD2Idx.size() > 0)
					return orthoEdgesD2Idx.get(0);
				return -1;
			}
		}

		public static SortedIntMap<VertexClassification> classifyVertices(Face face, Vector3Df direction, boolean useLowTreshhold, boolean searchAllEdges) {
			return classifyVertices(face, direction, useLowTreshhold ? lowTreshhold : highTreshhold, searchAllEdges);
		}

		/**
		 * Works in two passes. First, each corner's edges and attached faces are sorted into the
		 * lists of a VertexClassification; then the side face lists are pruned against the
		 * neighbouring corners. The result is keyed by vertex index, so a vertex that occurs twice
		 * in the face keeps only its last classification.
		 */
		public static SortedIntMap<VertexClassification> classifyVertices(Face face, Vector3Df direction, float treshhold, boolean searchAllEdges) {
			SortedIntMap<VertexClassification> rv = new SortedIntMap<VertexClassification>();

			Vector3Df directionNorm = direction.legacyNormalized(null);
			// Example at 50 degrees: orthoDirection is cos 50, about 0.643, and sideFaceDirection
			// is cos 40, about 0.766. At 3 degrees they are about 0.9986 and 0.052, so edges must
			// be nearly parallel to the direction and side face normals nearly perpendicular to
			// it.
			float orthoDirection = (float) Math.cos(MathUtilities.deg2rad(treshhold));
			float sideFaceDirection = (float) Math.cos(MathUtilities.deg2rad(90 - treshhold));
			Vector3Df faceNorm = face.getNormal();

			for (int i = 0; i < face.getEdgeCount(); i++) {
				Vertex vertex = face.getGeometry().getVertex(face.getIndex(), i);
				Vertex v2 = face.getGeometry().getVertex(face.getIndex(),
						MathUtilities.moduloSymmetric(i - 1, face.getEdgeCount()));
				Vertex v3 = face.getGeometry().getVertex(face.getIndex(),
						(i + 1) % face.getEdgeCount());

				// searchAllEdges is passed straight through to findEdgesFromVertex.
				Set<Edge> edges = face.getGeometry().findEdgesFromVertex(vertex, searchAllEdges);

				IntList orthoEdgesD1Idx = new IntList();
				IntList orthoEdgesD2Idx = new IntList();
				int numOtherEdges = 0;

				IntList orthoFaceIdxLeft = new IntList();
				IntList orthoFaceIdxRight = new IntList();

				boolean connectedToCoplanarFace = false;

				// classify edges
				IntList allEdges = new IntList();
				for (Edge e : edges) {
					// Edges touching the previous or next corner are left out, which drops the
					// face's own two edges at this corner.
					if (e.getVertex(0) == v3 ||
						e.getVertex(0) == v2 ||
						e.getVertex(1) == v3 ||
						e.getVertex(1) == v2)
							continue;

					Vertex v = e.getVertex(0);
					Vertex v4 = e.getVertex(1);
					// After the optional negation, tmp points from the edge's far end toward this
					// vertex, whichever end of the edge the vertex is.
					Vector3Df tmp = v.getPosition(tmpVecsClassifyVertices[0]).sub(v4.getPosition(tmpVecsClassifyVertices[1]));
					tmp.normalize();
					if (v4 == vertex)
						tmp.negate(tmp);
					float dot = tmp.dot(directionNorm);
					if (dot > orthoDirection)
						orthoEdgesD1Idx.add(e.getAbsoluteIndex());
					else {
						if (dot < -orthoDirection)
							orthoEdgesD2Idx.add(e.getAbsoluteIndex());
						else
							numOtherEdges++;
					}
					allEdges.add(e.getAbsoluteIndex());
				}

				// classify left/right attached faces
				Vector3Df t2 = v2.getPosition(null).sub(vertex.getPosition(null));
				t2.normalize();
				Vector3Df t3 = v3.getPosition(null).sub(vertex.getPosition(null));
				t3.normalize();

				// The classified face itself is removed from the attached faces before they are
				// tested.
				IntList attachedFaces = C3DBufferGeometry.findFaceIdxFromVertex(face.getGeometry(), vertex);
				attachedFaces.removeValues(new IntList(new int[] { face.getIndex() }));
				for (int vf : attachedFaces) {
					Vector3Df normAf = face.getGeometry().getFace(vf).getNormal();
					// A face is a side candidate when its normal is far enough from the direction.
					// It is assigned to a side when its normal is also nearly perpendicular to
					// that face edge.
					if (Math.abs(normAf.dot(directionNorm)) < sideFaceDirection) {
						if (Math.abs(normAf.dot(t2)) < sideFaceDirection)
							orthoFaceIdxLeft.add(vf);
						if (Math.abs(normAf.dot(t3)) < sideFaceDirection)
							orthoFaceIdxRight.add(vf);
					}
					// connectedToCoplanarFace applies the tighter cosine threshold to the two face
					// normals.
					if (normAf.dot(faceNorm) > orthoDirection)
						connectedToCoplanarFace = true;
				}

				VertexClassification vc = new VertexClassification(orthoEdgesD1Idx, orthoEdgesD2Idx, numOtherEdges,
						orthoFaceIdxLeft, orthoFaceIdxRight, connectedToCoplanarFace, attachedFaces, allEdges);

				rv.put(vertex.getIndex(), vc);
			}

			// In the second pass, a left side face survives only if the previous corner lists it
			// on its right, and a right one only if the next corner lists it on its left. The
			// lists are pruned in place in face order, so a corner may already be pruned when its
			// neighbour checks it.
			for (int i = 0; i < face.getEdgeCount(); i++) {
				Vertex vertex = face.getGeometry().getVertex(face.getIndex(), i);
				Vertex v3 = face.getGeometry().getVertex(face.getIndex(),
						(i + 1) % face.getEdgeCount());
				Vertex v2 = face.getGeometry().getVertex(face.getIndex(),
						MathUtilities.moduloSymmetric(i - 1, face.getEdgeCount()));

				VertexClassification c1 = rv.get(vertex.getIndex());
				VertexClassification c2 = rv.get(v2.getIndex());
				VertexClassification c3 = rv.get(v3.getIndex());

				if (c1 == null || c3 == null || c2 == null)
					continue;

				for (int ii = 0; ii < c1.orthoFaceIdxLeft.size(); ii++) {
					int f = c1.orthoFaceIdxLeft.get(ii);
					if (!c2.orthoFaceIdxRight.contains(f)) {
						c1.orthoFaceIdxLeft.remove(ii);
						ii--;
					}
				}
				for (int ii = 0; ii < c1.orthoFaceIdxRight.size(); ii++) {
					int f = c1.orthoFaceIdxRight.get(ii);
					if (!c3.orthoFaceIdxLeft.contains(f)) {
						c1.orthoFaceIdxRight.remove(ii);
						ii--;
					}
				}
			}
			return rv;
		}

		/**
		 * True when every corner has at least one aligned edge; an empty map gives true.
		 */
		static boolean hasOrthogonalAttachedEdges(
				SortedIntMap<VertexClassification> vc) {
			for (VertexClassification c : vc.values()) {
				if (c.orthoEdgesD1Idx.size() + c.orthoEdgesD2Idx.size() == 0)
					return false;
			}
			return true;
		}

		/**
		 * True when no corner has an unaligned edge; an empty map gives true.
		 */
		static boolean hasNoNonorthogonalAttachedEdges(
				SortedIntMap<VertexClassification> vc) {
			for (VertexClassification c : vc.values()) {
				if (c.numOtherEdges > 0)
					return false;
			}
			return true;
		}

		/**
		 * For every corner of every face in planes, computes a target position on that face's
		 * plane. The ray follows the adjacent edge outside the face whose stored direction has the
		 * largest dot with the plane normal above cos 50, or else mainDirection. A miss keeps the
		 * corner's position unless an earlier face already placed it, and a later face's hit
		 * overwrites an earlier one for a shared corner.
		 */
		public static SortedIntMap<Vector3Df> calculateTrafoDirectionsMulti(Vector3Df mainDirection, SortedIntMap<Planef> planes, SortedIntMap<IntList> vertex2face, SortedIntMap<IntList> vertex2edge, CEGeometry shape) {
			SortedIntMap<Vector3Df> rv = new SortedIntMap<Vector3Df>();
			float minDeg = (float) Math.cos(MathUtilities.deg2rad(highTreshhold));
			for (int fi : planes.keySet()) {
				Face f = shape.getFace(fi);
				Planef plane = planes.get(fi);

				for (int i = 0; i < f.getEdgeCount(); i++) {
					Vertex vertex = f.getVertex(i);

					Vector3Df pos = vertex.getPosition(null);
					Vector3Df d = mainDirection;

					IntList edgeSet = vertex2edge.get(vertex.getIndex());
					float mdot = -Float.MAX_VALUE;
					if (edgeSet != null) {
						for (int eii = 0; eii < edgeSet.size(); eii++) {
							int e = edgeSet.get(eii);
							if (f.hasEdgeIdx(e))
								continue;
							Edge edge = shape.getEdge(e);
							// Only the stored sense, vertex 1 toward vertex 0, is tested against
							// the plane normal.
							Vector3Df dd = edge.getVertex(0).getPosition(null).sub(edge.getVertex(1).getPosition(null));
							dd.normalize();
							float dot = plane.normal.dot(dd);
							if (dot > mdot && dot > minDeg) {
								mdot = dot;
								d = dd;
							}
						}
					}

					RayPlane3DResult r = new RayPlane3DResult();
					IntersectionUtilities.rayPlane(pos, d, plane.normal, plane.d, r);
					// A hit is used only when the ray is not parallel and lies within 50 degrees
					// of the normal.
					if (r.type != RayPlane3DResult.Type.PARALLEL && !(Math.abs(plane.normal.dot(d)) < minDeg))
						rv.put(vertex.getIndex(), r.point);
					else if (!rv.containsKey(vertex.getIndex()))
						rv.put(vertex.getIndex(), pos);
				}
			}
			return rv;
		}

		/**
		 * Gives a direction per corner for moving the face. With aligned edges it is their
		 * normalized sum, each edge taken pointing away from the corner. Otherwise it is the
		 * intersection line of two planes through the corner: its side faces or, lacking those,
		 * planes spanned by the adjacent face edge and the direction.
		 */
		public static Vector3Df[] calculateTrafoDirectionsNormalized(Vector3Df direction,
				Vector3Df p1, Vector3Df p2, Face face,
				SortedIntMap<VertexClassification> vc,
				CEGeometry shape, boolean searchAllEdges, boolean forceNoTrafo) {
			int edgeCount = face.getEdgeCount();
			Vector3Df[] dir = new Vector3Df[edgeCount];

			// With forceNoTrafo every entry is the same direction object, not a copy.
			if (forceNoTrafo) {
				for (int i = 0; i < edgeCount; i++)
					dir[i] = direction;
				return dir;
			}

			Vector3Df directionNorm = direction.legacyNormalized(null);

			for (int i = 0; i < edgeCount; i++) {
				Vertex v = face.getGeometry().getVertex(face.getIndex(), i);
				VertexClassification cur = vc.get(v.getIndex());
				Vector3Df vp = v.getPosition(tmpVecsCalculateTrafoDirections[0]);
				if (cur != null) {
					if (cur.orthoEdgesD1Idx.size() + cur.orthoEdgesD2Idx.size() > 0) {
						Vector3Df newD = tmpVecsCalculateTrafoDirections[1];
						newD.set(0, 0, 0);
						for (int ei = 0; ei < 2; ei++) {
							IntList l = (ei == 0) ? cur.orthoEdgesD1Idx
									: cur.orthoEdgesD2Idx;
							for (int ii = 0; ii < l.size(); ii++) {
								Edge e = shape.getEdge(l.get(ii));
								Vector3Df p11 = e.getVertex(0).getPosition(null);
								Vector3Df p22 = e.getVertex(1).getPosition(null);
								Vector3Df dd = p11.sub(p22);
								dd.normalize();
								// dd is flipped when vertex 0 is at the corner, so it always
								// points from the corner toward the edge's far end.
								if (p11.distance(vp) < 0.00001f)
									dd.negate(dd);
								newD.add(dd, newD);
							}
						}
						newD.normalize();
						dir[i] = new Vector3Df(newD);
					}
				}
			}
			
			PlanePlane3DResult r = new PlanePlane3DResult();
			for (int i = 0; i < edgeCount; i++) {
				if (dir[i] == null) {
					Vertex v = face.getGeometry().getVertex(face.getIndex(), i);
					VertexClassification cur = vc.get(v.getIndex());
					if (cur == null) {
						dir[i] = new Vector3Df(direction);
						continue;
					}

					Vector3Df v1 = v.getPosition(tmpVecsCalculateTrafoDirections[0]);
					Vector3Df v2 = face
							.getGeometry()
							.getVertex(face.getIndex(),
									MathUtilities.moduloSymmetric(i - 1, edgeCount))
							.getPosition(tmpVecsCalculateTrafoDirections[1]);
					Vector3Df v3 = face
							.getGeometry()
							.getVertex(face.getIndex(),
									MathUtilities.moduloSymmetric(i + 1, edgeCount))
							.getPosition(tmpVecsCalculateTrafoDirections[2]);

					Vector3Df sd1 = null;
					Vector3Df sd2 = null;

					if (cur.orthoFaceIdxLeft.size() > 0)
						sd1 = shape.getFace(cur.orthoFaceIdxLeft.get(0)).getNormal();
					if (cur.orthoFaceIdxRight.size() > 0)
						sd2 = shape.getFace(cur.orthoFaceIdxRight.get(0)).getNormal();

					// Without a side face on a side, the fallback plane normal is the face edge to
					// that neighbour crossed with the direction, so the plane contains both.
					if (sd1 == null)
						sd1 = v2.sub(v1, tmpVecsCalculateTrafoDirections[3]).normalize().cross(directionNorm, tmpVecsCalculateTrafoDirections[4]);
					if (sd2 == null)
						sd2 = v3.sub(v1, tmpVecsCalculateTrafoDirections[3]).normalize().cross(directionNorm, tmpVecsCalculateTrafoDirections[5]);

					Vector3Df d = null;
					if (sd1 == null && sd2 == null) {
						d = direction;
					} else {
						// Both planes pass through the corner, and their intersection line becomes
						// the direction. If they coincide, the direction projected into the first
						// plane is used; any other case falls back to the plain direction.
						IntersectionUtilities.planePlaneIntersect3D(sd1, v1, sd2, v1, r);
						if (r.type == PlanePlane3DResult.Type.INTERSECTING) {
							d = r.direction;
						} else if (r.type == PlanePlane3DResult.Type.COINCIDE && sd1 != null) {
							d = sd1.cross(directionNorm, null).normalize().cross(sd1, null).normalize();
						} else {
							d = direction;
						}
					}

					dir[i] = new Vector3Df(d);

				}
				if (dir[i] == null)
					dir[i] = new Vector3Df(direction);
			}

			return dir;
		}

		/**
		 * Turns per-corner directions into offsets that carry each corner onto the plane with
		 * normal n through p1 + direction, where n is p2 or else the face normal. Corners beyond
		 * the end of dirs use direction as their ray. A ray more than 50 degrees from n gives
		 * direction itself as the offset.
		 */
		public static Vector3Df[] calculateTrafoDirections(Vector3Df[] dirs, Vector3Df direction,
				Vector3Df p1, Vector3Df p2, Face face,
				boolean searchAllEdges, boolean forceNoTrafo) {
			int edgeCount = face.getEdgeCount();
			Vector3Df[] dir = new Vector3Df[edgeCount];

			// Every entry is the same direction object here as well.
			if (forceNoTrafo) {
				for (int i = 0; i < edgeCount; i++)
					dir[i] = direction;
				return dir;
			}

			float minDeg = (float) Math.cos(MathUtilities.deg2rad(highTreshhold));
			Vector3Df n = null;
			if (p2 != null)
				n = p2;
			else
				n = face.getNormal();
			float d = -n.dot(p1.add(direction));
			for (int i = 0; i < edgeCount; i++) {
				Vector3Df p = face.getGeometry()
						.getVertex(face.getIndex(), i)
						.getPosition(tmpVecsCalculateTrafoDirections[0]);
				Vector3Df dir2 = (dirs.length - 1 >= i) ? dirs[i] : direction;
				float dot = n.dot(dir2);
				if (Math.abs(dot) > minDeg) {
					Vector3Df newVert = null;

					// t solves n.(p + t dir2) + d = 0. Example: n (0,0,1), p1 at the origin and
					// direction (0,0,2) give d = -2. Corner (1,0,0) with dir2 (0,0.6,0.8) gets t =
					// 2/0.8 = 2.5 and offset (0,1.5,2), landing at z = 2.
					newVert = dir2.mul((-d - n.dot(p)) / dot);

					dir[i] = newVert;
				} else {
					dir[i] = direction;
				}
			}

			return dir;
		}

		public SortedIntMap<VertexClassification> getVertexClassificationCached() {
			return vertexClassificationCached;
		}

		/**
		 * Moves the face's corners in the live shape arrays by offsets from
		 * calculateTrafoDirections. It first extrapolates the texcoords of neighbouring faces'
		 * corners at those vertices and finally repairs degenerate corners.
		 */
		public void transformVertices(Vector3Df direction, Vector3Df dirNormal,
				Vector3Df[] dirs) {
			float[] vertices = shape.getVertexAttr()[0];
			Face f = shape.getFace(faceIdx);
			int edgeBase = f.getFirstEdgeIndex();
			int edgeCount = shape.getFaces()[0][faceIdx];

			Vector3Df directionNorm = direction.legacyNormalized(null);

			// The classification is fixed by the first call's direction; later calls reuse it
			// until a degenerate fix recomputes it.
			if (vertexClassificationCached == null) {
				vertexClassificationCached = classifyVertices(f,
						directionNorm, useLowTreshhold, false);
			}
			SortedIntMap<VertexClassification> vc = vertexClassificationCached;

			// dirNormal fills the p1 slot and p2 is null, so the target plane has the face normal
			// and passes through dirNormal + direction. useLowTreshhold fills forceNoTrafo, so
			// with the low threshold every corner is offset by direction as given, and each call
			// adds it again.
			Vector3Df[] transformedDirs = calculateTrafoDirections(dirs, direction, dirNormal, null,
					f, forceFaceCreation, useLowTreshhold);

			// Texcoords are handled before positions change, because extrapolateTexcoord needs
			// each corner's old position next to its new one.
			if (shape.hasTextures()) {
				IntList foundFaces = new IntList();
				IntList oldVertexIndices = new IntList();
				for (int i = 0; i < shape.getFaces()[0][faceIdx]; i++) {
					Vertex v = f.getGeometry().getVertex(f.getIndex(), i);
					oldVertexIndices.add(v.getIndex());
					VertexClassification cls = vc.get(v.getIndex());
					if (cls != null)
						foundFaces.addAllIfUnique(cls.connectedFaces);
				}
				SortedIntMap<Vector3Df> texcoords = new SortedIntMap<Vector3Df>();
				for (int fii = 0; fii < foundFaces.size(); fii++) {
					if (foundFaces.get(fii) == faceIdx)
						continue;

					Face f2 = shape.getFace(foundFaces.get(fii));
					int edgeBase2 = f2.getFirstEdgeIndex();
					for (int i = 0; i < f2.getEdgeCount(); i++) {
						Vertex v = f2.getVertex(i);
						// A vertex present twice in the extruded face uses the offset of its first
						// occurrence.
						if (oldVertexIndices.contains(v.getIndex())) {
							Vector3Df dir = transformedDirs[oldVertexIndices
									.indexOf(v.getIndex())];
							Vector3Df v1 = v.getPosition(tmpVecsTransformVertices[0]);
							Vector3Df tc = f2.extrapolateTexcoord(v1.add(dir,
									tmpVecsTransformVertices[1]), v1, i);
							int tidx = shape.getIndices()[1][edgeBase2 + i];
							texcoords.put(tidx, tc);
						}
					}
				}

				float[] sourceTC = shape.getVertexAttr()[1];
				// A texcoord shared by several neighbouring corners ends with the last value put;
				// NaN results are skipped.
				for (int tidx : texcoords.keySet()) {
					if (!Float.isNaN(texcoords.get(tidx).c[0])
							&& !Float.isNaN(texcoords.get(tidx).c[1])) {
						sourceTC[tidx * 2 + 0] = texcoords.get(tidx).c[0];
						sourceTC[tidx * 2 + 1] = texcoords.get(tidx).c[1];
					}
				}
			}

			// Offsets are added to the current positions, and a corner whose offset has any NaN
			// component stays where it is.
			for (int i = 0; i < edgeCount; i++) {
				int index = 3 * shape.getIndices()[0][edgeBase + i];
				Vector3Df dir = transformedDirs[i];

				if (!Float.isNaN(dir.c[0]) && !Float.isNaN(dir.c[1]) && !Float.isNaN(dir.c[2])) {
					vertices[index + 0] += dir.c[0];
					vertices[index + 1] += dir.c[1];
					vertices[index + 2] += dir.c[2];
				}
			}

			// After a repair the shape is reset from generatedData and the corners are
			// reclassified; shape.update runs only when nothing was found.
			if (findAndFixDegenerates(false, false)) {
				shape.set(generatedData, sourceData.getMaterials());
				vertexClassificationCached = classifyVertices(f, directionNorm, useLowTreshhold, false);
				if (DBG) {
					System.out.println("transformVertices: found degenerate");
					assert (GeometryContract.check(shape));
				}
			} else
				shape.update();
		}

		/**
		 * For each aligned edge at a kept vertex, shifts the texcoord at the vertex end along the
		 * edge's texcoord difference by borderWidth/edge length. It moves away from the far end's
		 * texcoord when the edge, from far end to vertex, runs along the direction, and toward it
		 * otherwise. Edges must have nonzero length. Example: far end (0,0), vertex end (0,1),
		 * length 2, borderWidth 0.5 give (0,1.25).
		 */
		private static void recalcTexcoordGradientbased(CEGeometry shape, IntList orthoEdges,
				float[] tcs, IntList indices, Vector3Df directionNorm,
				float borderWidth, Vertex vertex) {
			for (int i = 0; i < orthoEdges.size(); i++) {
				Edge edge2 = shape.getComponents().getEdges()[orthoEdges.get(i)];

				Vector3Df p1 = null;
				Vector3Df p2 = null;
				int texCoordIndex = -1;
				int texCoordIndex2 = -1;
				if (edge2.getVertex(0) == vertex) {
					p1 = edge2.getVertex(1).getPosition(tmpVecsRecalcTexcoordGradientbased[0]);
					p2 = edge2.getVertex(0).getPosition(tmpVecsRecalcTexcoordGradientbased[1]);
					texCoordIndex = edge2.getTexcoordIndex(1);
					texCoordIndex2 = edge2.getTexcoordIndex(0);
				} else {
					p1 = edge2.getVertex(0).getPosition(tmpVecsRecalcTexcoordGradientbased[0]);
					p2 = edge2.getVertex(1).getPosition(tmpVecsRecalcTexcoordGradientbased[1]);
					texCoordIndex = edge2.getTexcoordIndex(0);
					texCoordIndex2 = edge2.getTexcoordIndex(1);
				}
				// indices lists texcoord indices already shifted; it is shared across calls so
				// each one moves once.
				if (!indices.contains(texCoordIndex2)) {
					float dist = p1.distance(p2);
					if (p2.sub(p1, tmpVecsRecalcTexcoordGradientbased[2]).dot(directionNorm) > 0) {
						tcs[texCoordIndex2 * 2 + 0] += (tcs[texCoordIndex2 * 2 + 0] - tcs[texCoordIndex * 2 + 0]) * borderWidth / dist;
						tcs[texCoordIndex2 * 2 + 1] += (tcs[texCoordIndex2 * 2 + 1] - tcs[texCoordIndex * 2 + 1]) * borderWidth / dist;
					} else {
						tcs[texCoordIndex2 * 2 + 0] -= (tcs[texCoordIndex2 * 2 + 0] - tcs[texCoordIndex * 2 + 0]) * borderWidth / dist;
						tcs[texCoordIndex2 * 2 + 1] -= (tcs[texCoordIndex2 * 2 + 1] - tcs[texCoordIndex * 2 + 1]) * borderWidth / dist;
					}
					indices.add(texCoordIndex2);
				}
			}
		}

		/**
		 * Forces the next findAndFixDegenerates to rebuild its neighbour cache.
		 */
		public void resetCurrentlyCachedFace() {
			currentlyCachedFace = null;
		}

		/**
		 * One pending change to a face's corner list: remove the corner at position, or insert
		 * index with texIndex at position.
		 */
		class DegenerateResolveHelper {
			boolean shouldRemove;
			int modifyFaceIdx;
			int position;
			int index;
			int texIndex;
			DegenerateResolveHelper(boolean shouldRemove, int modifyFaceIdx,
					int position, int index, int texIndex) {
				this.shouldRemove = shouldRemove;
				this.modifyFaceIdx = modifyFaceIdx;
				this.position = position;
				this.index = index;
				this.texIndex = texIndex;
			}
		}

		/**
		 * Scans every face around the extruded face's vertices for corners whose two neighbours
		 * lie in the same direction from them (dot above 0.999, under about 2.6 degrees) and
		 * queues their removal. Unless noReplace is set, the nearer neighbour is also queued for
		 * insertion into an adjacent face. Returns true only if such a fold was found; changes are
		 * applied at the end, and faces left with fewer than three corners are removed.
		 */
		public boolean findAndFixDegenerates(boolean noReplace, boolean forceRemove) {
			List<DegenerateResolveHelper> resolves = new ArrayList<DegenerateResolveHelper>();
			boolean retval = false;
			Face f = shape.getFace(faceIdx);
			if (f != currentlyCachedFace) {
				connectedFacesCached.clear();
				connectedEdgesCached.clear();
				int edgeCount = shape.getFaces()[0][faceIdx];
				for (int i = 0; i < edgeCount; i++) {
					Vertex v = shape.getVertex(faceIdx, i);

					connectedFacesCached.addAll(C3DBufferGeometry.findFacesFromVertex(shape.getGeometry(), v));
				}
				currentlyCachedFace = f;
			}

			float mindeg = 0.999f;
			int[] idxs = shape.getIndices().length > 1 ? shape.getIndices()[1]
					: null;
			float[] texCoordData = shape.getVertexAttr().length > 1 ? shape
					.getVertexAttr()[1] : null;

			for (Face f2 : connectedFacesCached) {
				int fi = f2.getIndex();
				int edgeCount = f2.getEdgeCount();
				// skipEdge counts corners dropped by forceRemove in this face, so the previous
				// neighbour steps back past them.
				int skipEdge = 0;
				for (int i = 0; i < edgeCount; i++) {
					Vertex v = shape.getVertex(fi, i);
					Vertex vp = shape.getVertex(fi, MathUtilities.moduloSymmetric(i - 1 - skipEdge, edgeCount));
					Vertex vn = shape.getVertex(fi,
							MathUtilities.moduloSymmetric(i + 1, edgeCount));
					Vector3Df v1 = v.getPosition(tmpVecsfindAndFixDegenerates[0]);
					Vector3Df v2 = vp.getPosition(tmpVecsfindAndFixDegenerates[1]);
					Vector3Df v3 = vn.getPosition(tmpVecsfindAndFixDegenerates[2]);

					// Consecutive corners on the same vertex are dropped, but retval is not set
					// for them.
					if (forceRemove) {
						if (v.getIndex() == vn.getIndex()) {
							skipEdge++;
							resolves.add(new DegenerateResolveHelper(true, fi, i, -1, -1));
							continue;
						}
					}

					// All edges at the vertex (true) are looked up once per Vertex object and kept
					// until the face changes.
					Set<Edge> test = connectedEdgesCached.get(v);
					if (test == null) {
						test = f2.getGeometry().findEdgesFromVertex(v, true);
						connectedEdgesCached.put(v, test);
					}

					Vector3Df ev2 = v2.sub(v1, tmpVecsfindAndFixDegenerates[5]);
					Vector3Df ev3 = v3.sub(v1, tmpVecsfindAndFixDegenerates[6]);

					// oldVertex is the farther neighbour and oldVertexLoop the nearer one; the
					// nearer one is what gets inserted into the adjacent face.
					boolean preferSecond = ev2.length() > ev3.length();

					Vertex oldVertex = preferSecond ? vp : vn;
					Vertex oldVertexLoop = preferSecond ? vn : vp;
					int oldTexcoord = -1;
					if (idxs != null) {
						oldTexcoord = idxs[f2.getFirstEdgeIndex() + i];
					}

					ev2.normalize();
					ev3.normalize();
					// ev2 and ev3 point from the corner to its two neighbours, so a dot above
					// 0.999 means both lie on the same side.
					if (ev2.dot(ev3) > mindeg) {
						retval = true;
						resolves.add(new DegenerateResolveHelper(true, fi, i, -1, -1));
						if (!noReplace) {
							if (DBG)
								System.out.println("findAndFixDegenerates: removed index to face " + fi);
							Iterator<Edge> it = test.iterator();
							while (it.hasNext()) {
								Edge edge = it.next();
								boolean reverse = false;
								if (edge.getVertex(0) == v
										&& edge.getVertex(1) == oldVertex) {
									reverse = false;
								} else if (edge.getVertex(1) == v
										&& edge.getVertex(0) == oldVertex) {
									reverse = true;
								} else {
									continue;
								}

								if (edge.getFaceIndex() == fi)
									continue;

								Vector3Df ev1 = edge.getVertex(0).getPosition(tmpVecsfindAndFixDegenerates[3]);
								Vector3Df ev4 = edge.getVertex(1).getPosition(tmpVecsfindAndFixDegenerates[4]);

								Vector3Df evTest = null;

								if (reverse)
									evTest = ev1.sub(v1).normalize();
								else
									evTest = ev4.sub(v1).normalize();

								// Only an edge of another face that runs from this corner to the
								// farther neighbour, in the same direction as ev2, receives the
								// insertion.
								if (evTest.dot(ev2) > mindeg) {
									if (texCoordData != null && idxs != null) {
										// If the corner's texcoord index is also used elsewhere, a
										// new texcoord slot is appended and handed to
										// generatedData, so the interpolated value does not change
										// other corners.
										if (ArrayUtilities.hasDuplicate(idxs, f2.getFirstEdgeIndex() + i)) {
											oldTexcoord = texCoordData.length / 2;
											texCoordData = ArrayUtilities.append(texCoordData, new float[2]);
											generatedData.setTextureCoords(texCoordData);
										}

										Vector3Df newTexcoord = edge.interpolateTexcoords(oldVertexLoop.getPosition(null), null);
										texCoordData[oldTexcoord * 2
												+ 0] = newTexcoord.c[0];
										texCoordData[oldTexcoord * 2
												+ 1] = newTexcoord.c[1];
									}
									// The insert position is one past the edge's position in its
									// face, wrapped to that face's corner count.
									resolves.add(new DegenerateResolveHelper(false, edge.getFaceIndex(), MathUtilities.moduloSymmetric(edge.getRelativePositionInFace() + 1, edge.getFace().getEdgeCount()), oldVertexLoop.getIndex(), oldTexcoord));
									if (DBG)
										System.out.println("findAndFixDegenerates: added index to face " + edge.getFaceIndex() + " pos: " + (edge.getRelativePositionInFace() + 1) + " reverse: " + reverse + " tex: " + oldTexcoord);
								}
							}
							// With replacement on, only the first fold in each face is handled in
							// this pass.
							break;
						}
					}
				}
			}
			// Edits are sorted by face ascending, then by position descending, with removals
			// before insertions at equal position. Applying them from the back of each face leaves
			// the positions of pending edits in that face valid.
			Collections.sort(resolves, new Comparator<DegenerateResolveHelper>() {
				@Override public int compare(DegenerateResolveHelper o1, DegenerateResolveHelper o2) {
					if (o1.modifyFaceIdx < o2.modifyFaceIdx)
						return -1;
					if (o1.modifyFaceIdx > o2.modifyFaceIdx)
						return 1;

					if (o1.position < o2.position)
						return 1;
					if (o1.position > o2.position)
						return -1;

					if (o1.shouldRemove && !o2.shouldRemove)
						return -1;
					if (!o1.shouldRemove && o2.shouldRemove)
						return 1;

					return 0;
				}
			});

			if (resolves.size() > 0) {
				IntList removedFaces = new IntList();

				for (DegenerateResolveHelper h : resolves) {
					removedFaces.addIfUnique(h.modifyFaceIdx);

					if (h.shouldRemove) {
						IC3DGeometryContainerUtils.removeIndexFromFace(h.modifyFaceIdx,
								h.position, shape);
					} else {
						IC3DGeometryContainerUtils.addIndexToFace(h.modifyFaceIdx,
								h.position, h.position,
								h.index, h.texIndex, shape);
					}
				}

				// removedFaces is ascending because resolves are sorted by face. Each id is
				// lowered by the number of faces already removed, matching the shifted face
				// numbering.
				int removedFaceCount = 0;
				for (int ri = 0; ri < removedFaces.size(); ri++) {
					int id = removedFaces.get(ri) - removedFaceCount;
					if (shape.getFaces()[0][id] < 3) {
						IC3DGeometryContainerUtils.removeFace(id, shape);
						removedFaceCount++;
					}
				}

				shape.refreshNoCC();
			}

			if (generatedData != null)
				generatedData.setTopology(shape, 2);
			return retval;
		}

		/**
		 * Decides per corner whether it gets a new vertex and per face edge whether it gets a side
		 * face, and widens those choices around new vertices. It records where new vertices must
		 * be spliced into existing side faces, then hands everything to createGeometry.
		 * extrudeDist scales the normalized direction used for the offsets.
		 */
		public void performInitialExtrusion(Vector3Df direction,
				Vector3Df directionNormal, float extrudeDist, Vector3Df dirs[]) {

			List<Boolean> createSide = new ArrayList<Boolean>();
			List<Boolean> createVertex = new ArrayList<Boolean>();

			Face f = shape.getFace(faceIdx);
			SortedIntMap<VertexClassification> vc = classifyVertices(f,
					direction, useLowTreshhold, false);
			SortedIntMap<List<InsertHelper>> insertVertices = new SortedIntMap<List<InsertHelper>>();
			// directionNormal again fills the p1 slot, and useLowTreshhold the forceNoTrafo slot.
			Vector3Df[] transformedDirs = calculateTrafoDirections(dirs, direction
					.legacyNormalized(null).mul(extrudeDist), directionNormal, null, f, forceFaceCreation, useLowTreshhold);

			if (DBG) {
				System.out.println("extrudeDirection: " + direction
						+ ", useLowTreshhold: " + useLowTreshhold);
				for (int i = 0; i < f.getEdgeCount(); i++) {
					Vertex v = f.getGeometry().getVertex(f.getIndex(), i);
					System.out.println("Vertex " + i + "(idx " + v.getIndex() + "):");
					vc.get(v.getIndex()).println();
				}
			}

			// forceNoTrafo ends true only if every edge gets a side face and not every corner
			// touches a coplanar face. createGeometry receives it as createMainFace, which keeps a
			// face over the old outline, and in that case no vertices are spliced into neighbours.
			boolean forceNoTrafo = true;
			boolean isCoplaner = true;
			for (int i = 0; i < f.getEdgeCount(); i++) {
				VertexClassification c = vc.get(f.getGeometry().getVertex(f.getIndex(), i).getIndex());

				Vertex v3 = f.getGeometry().getVertex(f.getIndex(), (i + 1) % f.getEdgeCount());

				// createSide[i] stands for the edge from corner i to corner i+1.
				createVertex.add(shouldCreateEdge(c));
				createSide.add(shouldCreateFace(c, vc.get(v3.getIndex())));
			}

			// When a new vertex's left or right edge gets no side face and has no existing one
			// there, that side is forced on along with the vertex at its other end. Left of corner
			// i is edge i-1.
			for (int i = 0; i < f.getEdgeCount(); i++) {
				VertexClassification c = vc.get(f.getGeometry().getVertex(f.getIndex(), i).getIndex());

				if (createVertex.get(i)) {
					int v2 = MathUtilities.moduloSymmetric(i - 1, f.getEdgeCount());
					int v3 = MathUtilities.moduloSymmetric(i + 1, f.getEdgeCount());

					boolean c1_valid = createSide.get(v2);
					boolean c2_valid = createSide.get(i);

					if (!c1_valid)
						if (!(c.getFirstOrthoFaceIdxLeft() != -1)) {
							createSide.set(v2, true);
							createVertex.set(v2, true);
						}
					if (!c2_valid)
						if (!(c.getFirstOrthoFaceIdxRight() != -1)) {
							createSide.set(i, true);
							createVertex.set(v3, true);
						}
				}
			}

			// Each new vertex is recorded for insertion into its first left and right side faces;
			// when both are the same face, it is recorded twice, once per side.
			for (int i = 0; i < f.getEdgeCount(); i++) {
				VertexClassification c = vc.get(f.getGeometry().getVertex(f.getIndex(), i).getIndex());

				if (createVertex.get(i)) {
					if (c.getFirstOrthoFaceIdxLeft() != -1
							&& c.getFirstOrthoFaceIdxLeft() == c.getFirstOrthoFaceIdxRight()) {
						addFaceInsertHelper(insertVertices,
								c.getFirstOrthoFaceIdxLeft(),
								InsertFaceType.INSERT_LEFT, i);
						addFaceInsertHelper(insertVertices,
								c.getFirstOrthoFaceIdxRight(),
								InsertFaceType.INSERT_RIGHT, i);
					} else if (c.getFirstOrthoFaceIdxLeft() != -1
							&& c.getFirstOrthoFaceIdxRight() == -1) {
						addFaceInsertHelper(insertVertices,
								c.getFirstOrthoFaceIdxLeft(),
								InsertFaceType.INSERT_LEFT, i);
					} else if (c.getFirstOrthoFaceIdxRight() != -1
							&& c.getFirstOrthoFaceIdxLeft() == -1) {
						addFaceInsertHelper(insertVertices,
								c.getFirstOrthoFaceIdxRight(),
								InsertFaceType.INSERT_RIGHT, i);
					} else if (c.getFirstOrthoFaceIdxRight() != -1
							&& c.getFirstOrthoFaceIdxLeft() != -1) {
						addFaceInsertHelper(insertVertices,
								c.getFirstOrthoFaceIdxLeft(),
								InsertFaceType.INSERT_LEFT, i);
						addFaceInsertHelper(insertVertices,
								c.getFirstOrthoFaceIdxRight(),
								InsertFaceType.INSERT_RIGHT, i);
					}
				}
				if (!createSide.get(i))
					forceNoTrafo = false;
				if (!c.connectedToCoplanarFace)
					isCoplaner = false;
			}

			if (isCoplaner)
				forceNoTrafo = false;

			if (forceNoTrafo) {
				insertVertices.clear();
			}

			// forceFaceCreation overrides all of this: every side and vertex is created and
			// nothing is spliced, while forceNoTrafo is not recomputed.
			if (forceFaceCreation) {
				for (int i = 0; i < createSide.size(); i++) {
					createSide.set(i, true);
					createVertex.set(i, true);
					insertVertices.clear();
				}
			}

			// edges used twice by the face get no side face
			for (int i = 0; i < f.getEdgeCount() - 1; i++) {
				int nIdx = MathUtilities.moduloSymmetric(i + 1, f.getEdgeCount());
				Vertex v1s = f.getGeometry().getVertex(f.getIndex(), i);
				Vertex v1e = f.getGeometry().getVertex(f.getIndex(), nIdx);

				for (int j = i + 1; j < f.getEdgeCount(); j++) {
					int nIdx2 = MathUtilities.moduloSymmetric(j + 1, f.getEdgeCount());
					Vertex v2s = f.getGeometry().getVertex(f.getIndex(), j);
					Vertex v2e = f.getGeometry().getVertex(f.getIndex(), nIdx2);

					// Corners are compared by Vertex object identity, in either orientation.
					if (v1s == v2s && v1e == v2e || v1s == v2e && v2s == v1e) {
						createSide.set(i, false);
						createSide.set(j, false);
					}
				}
			}

			// Corners that keep their vertex pass on their aligned edges so createGeometry can
			// shift texcoords along them; corners with new vertices get null.
			List<IntList> orthoIndices = new ArrayList<IntList>();
			for (int i = 0; i < createVertex.size(); i++) {
				if (!createVertex.get(i)) {
					VertexClassification c = vc.get(f.getGeometry().getVertex(f.getIndex(), i).getIndex());
					IntList ortho = new IntList(c.orthoEdgesD1Idx);
					ortho.addAll(c.orthoEdgesD2Idx);
					orthoIndices.add(ortho);
				}
				else 
					orthoIndices.add(null);
			}
			createGeometry(createSide, createVertex, insertVertices,
				forceNoTrafo, orthoIndices, transformedDirs);
		}

		/**
		 * Groups insert requests by target face; faceIdx -1 means there is no side face and is
		 * ignored.
		 */
		private static void addFaceInsertHelper(SortedIntMap<List<InsertHelper>> faceInsertVertices, int faceIdx, InsertFaceType type, int vertexID) {
			if (faceIdx != -1) {
				InsertHelper h = new InsertHelper();
				h.insertType = type;
				h.vertexID = vertexID;
				if (faceInsertVertices.containsKey(faceIdx))
					faceInsertVertices.get(faceIdx).add(h);
				else {
					List<InsertHelper> l = new ArrayList<InsertHelper>();
					l.add(h);
					faceInsertVertices.put(faceIdx, l);
				}
			}
		}

		enum InsertFaceType {
			INSERT_LEFT, INSERT_RIGHT, INSERT_REPLACE, INSERT_NOINSERT
		}

		/**
		 * insertPosition, distance and txcNew are filled in by createGeometry.
		 */
		public static class InsertHelper {
			InsertFaceType insertType;
			int vertexID;
			int insertPosition;
			float distance;
			float[] txcNew;
		}

		/**
		 * Builds the extruded geometry as new arrays and stores it in generatedData. New vertices
		 * are appended after the old ones, side quads and an optional copy of the old outline are
		 * appended as new faces, and the extruded face is rewired to its new vertices. Then
		 * everything is offset by transformedDirs, and new vertices are spliced into existing side
		 * faces.
		 */
		private void createGeometry(final List<Boolean> createSide, final List<Boolean> createVertex, final SortedIntMap<List<InsertHelper>> faceInsertVertices, final boolean createMainFace, List<IntList> orthoIndices, Vector3Df[] transformedDirs) {
			if (DBG) {
				for (int i = 0; i < createSide.size(); i++) {
					System.out.println("Vertex " + i + ": ");
					System.out.println("        create vertex: " + createVertex.get(i));
					System.out.println("     create side face: " + createSide.get(i));
				}
				System.out.println("faceInsertVertices: ");
				int[] keys = faceInsertVertices.keySet();
				for (int i = 0; i < keys.length; i++) {
					System.out.println("Face " + keys[i] + ": ");
					for (InsertHelper h : faceInsertVertices.get(keys[i])) {
						System.out.println("Type: " + h.insertType + " idx: " + h.vertexID);
					}
				}
				System.out.println("create main face: " + createMainFace);
			}

			float[] tcNew = null;
			// tcsSource is the position array, three floats per vertex, and tidxOldSource is the
			// position index array.
			float[] tcsSource = shape.getVertexAttr()[0];
			int[] tidxOldSource = shape.getIndices()[0];
			int[] vFaceStartOldSource = shape.getFaces()[0];
			int[] mFaceStartOldSource = shape.getFaces()[1];

			float[] tcsSourceTX= null;
			int[] tidxOldSourceTX = null;
			int tcsSourceTXBaseOffset = 0;

			if (shape.getVertexAttr().length > 1) {
				tcsSourceTX = shape.getVertexAttr()[1];
				tcsSourceTXBaseOffset = tcsSourceTX.length / 2;
			}
			if (shape.getIndices().length > 1) {
				tidxOldSourceTX = shape.getIndices()[1];
			}

			boolean texcoordActive = (tcsSourceTX != null) && (tidxOldSourceTX != null);

			Face f = shape.getFace(faceIdx);

			List<Vector3Df> vert = f.getVerticesList();

			// baseOffset is the first index a new vertex will get, since new vertices are appended
			// after the old ones.
			int baseOffset = tcsSource.length / 3;
			int origNumberOfEdges = f.getEdgeCount();

			int numberOfNewFaces = 0;
			for (Boolean b : createSide) if (b) numberOfNewFaces++;

			int numberOfNewVertices = 0;
			for (Boolean b : createVertex) if (b) numberOfNewVertices++;

			float[] vsNew = new float[3 * (numberOfNewVertices)];

			// Four corners per side quad, plus the old outline when createMainFace is set.
			int[] idxNew = new int[createMainFace ? numberOfNewFaces * 4 + origNumberOfEdges : numberOfNewFaces * 4];
			int[] faceIdxNew = new int[createMainFace ? numberOfNewFaces + 1 : numberOfNewFaces];

			int[] tidxNew = null;
			if (texcoordActive) {
				// Texcoords: one per new vertex, followed by four fresh ones per side quad.
				tcNew = new float[2 * (numberOfNewVertices + numberOfNewFaces * 4)];
				tidxNew = new int[createMainFace ? numberOfNewFaces * 4 + origNumberOfEdges : numberOfNewFaces * 4];

				if (DBG) {
					Arrays.fill(tcNew, Float.NaN);
					Arrays.fill(tidxNew, -1);
				}
			}

			int[] indexMapping = new int[origNumberOfEdges];
			int[] texcoordMapping = new int[origNumberOfEdges];

			int vertIdxMapping = 0;
			for (int i = 0; i < origNumberOfEdges; i++) {
				int i1 = i;
				int vOldIdx = tidxOldSource[f.getFirstEdgeIndex() + i];

				int tOldIdx = -1;
				if (tidxOldSourceTX != null)
					tOldIdx = tidxOldSourceTX[f.getFirstEdgeIndex() + i];

				// Example: with 10 old vertices, the first corner that gets a new vertex maps to
				// index 10 and copies its old position and texcoord; a kept corner maps to its old
				// index.
				if (createVertex.get(i1)) {
					vsNew[vertIdxMapping * 3 + 0] = tcsSource[vOldIdx * 3 + 0];
					vsNew[vertIdxMapping * 3 + 1] = tcsSource[vOldIdx * 3 + 1];
					vsNew[vertIdxMapping * 3 + 2] = tcsSource[vOldIdx * 3 + 2];

					if (tcNew != null && tcsSourceTX != null && tidxNew != null) {
						tcNew[vertIdxMapping * 2 + 0] = tcsSourceTX[tOldIdx * 2 + 0];
						tcNew[vertIdxMapping * 2 + 1] = tcsSourceTX[tOldIdx * 2 + 1];

						texcoordMapping[i1] = tcsSourceTXBaseOffset + vertIdxMapping;
					}

					indexMapping[i1] = baseOffset + vertIdxMapping;
					vertIdxMapping++;
				} else {
					indexMapping[i1] = vOldIdx;
					texcoordMapping[i1] = tOldIdx;
				}
			}

			int faceIdxOldIdx = 0;

			// The main face is the old outline over the old vertex and texcoord indices, placed
			// first.
			if (createMainFace) {
				for (int i = 0; i < origNumberOfEdges; i++) {
					int vOldIdx = tidxOldSource[f.getFirstEdgeIndex() + i];
					idxNew[i] = vOldIdx;
					int tOldIdx = -1;
					if (tidxOldSourceTX != null)
						tOldIdx = tidxOldSourceTX[f.getFirstEdgeIndex() + i];
					if (tidxNew != null)
						tidxNew[i] = tOldIdx;
				}
				faceIdxNew[0] = origNumberOfEdges;
			}
			// Side quad texcoords follow the copied corner texcoords in tcNew.
			int tcNewMapping = vertIdxMapping;
			int faceIdxNewOffset = createMainFace ? 1 : 0;

			Vector3Df p = new Vector3Df();
			// calcMaxTexcoordDerivatives fills p, which serves as the texcoord origin of every
			// side quad.
			Vector3Df texDerivative = texcoordActive ? f.calcMaxTexcoordDerivatives(p) : null;
			for (int i = 0; i < origNumberOfEdges; i++) {
				int i1 = i;
				if (createSide.get(i)) {
					float dist = transformedDirs[i].length();
					faceIdxNew[faceIdxOldIdx + faceIdxNewOffset] = 4;

					int v1Old = tidxOldSource[f.getFirstEdgeIndex() + i];
					int v2Old = tidxOldSource[f.getFirstEdgeIndex() + ((i + 1) % origNumberOfEdges)];
					int v1New = indexMapping[i1];
					int v2New = indexMapping[(i1 + 1) % origNumberOfEdges];

					// Quad order is v1Old, v2Old, v2New, v1New. Example: corners on old vertices 5
					// and 6, duplicated as 20 and 21, give [5, 6, 21, 20].
					int offset = createMainFace ? origNumberOfEdges : 0;
					idxNew[offset + faceIdxOldIdx * 4 + 1] = v2Old;
					idxNew[offset + faceIdxOldIdx * 4 + 0] = v1Old;
					idxNew[offset + faceIdxOldIdx * 4 + 3] = v1New;
					idxNew[offset + faceIdxOldIdx * 4 + 2] = v2New;

					// Each quad gets an axis-aligned rectangle starting at p: x grows with the
					// face edge length and y with the offset length, both scaled by the first
					// derivative component. Example: p (0,0), derivative 0.5, edge 2 and offset 4
					// give v1New (0,0), v2New (1,0), v2Old (1,2), v1Old (0,2).
					if (tidxNew != null && tcNew != null && tidxOldSourceTX != null && tcsSourceTX != null && texDerivative != null) {
						tcNew[(tcNewMapping + 3) * 2 + 0] = p.c[0];
						tcNew[(tcNewMapping + 3) * 2 + 1] = p.c[1];

						float deg = vert.get(i).distance(vert.get((i + 1) % origNumberOfEdges));
						tcNew[(tcNewMapping + 2) * 2 + 0] = p.c[0] + texDerivative.c[0] * deg;
						tcNew[(tcNewMapping + 2) * 2 + 1] = p.c[1];

						tcNew[(tcNewMapping + 1) * 2 + 0] = tcNew[(tcNewMapping + 2) * 2 + 0];
						tcNew[(tcNewMapping + 1) * 2 + 1] = p.c[1] + texDerivative.c[0] * dist;

						tcNew[(tcNewMapping + 0) * 2 + 0] = p.c[0];
						tcNew[(tcNewMapping + 0) * 2 + 1] = tcNew[(tcNewMapping + 1) * 2 + 1];

						for (int tz = 0; tz < 4; tz++)
							tidxNew[offset + faceIdxOldIdx * 4 + tz] = tcsSourceTXBaseOffset + tcNewMapping + tz;

						tcNewMapping += 4;
					}

					faceIdxOldIdx++;
				}
			}

			// The extruded face keeps its index and its first edge index.
			newFirstEdgeIndex = f.getFirstEdgeIndex();
			newFaceIdx = faceIdx;

			if (DBG) {
				if (tidxNew != null && tcNew != null && tidxOldSourceTX != null)
				{
					for (int b = 0; b < tidxNew.length; b++)
					{
						assert (tidxNew[b] != -1);
						for (int b2 = b + 1; b2 < tidxNew.length; b2++)
							if (b != b2)
								assert (tidxNew[b] != tidxNew[b2]);
					}
					for (int b = 0; b < tcNew.length; b++)
						assert (!Float.isNaN(tcNew[b]));
				}
			}

			float[] finalVertices = ArrayUtilities.append(tcsSource, vsNew);
			int[] finalIndices = ArrayUtilities.append(tidxOldSource, idxNew);
			int[] finalFaces = ArrayUtilities.append(vFaceStartOldSource, faceIdxNew);
			if (texcoordActive) {
				tidxOldSourceTX = ArrayUtilities.append(tidxOldSourceTX, tidxNew);
				tcsSourceTX = ArrayUtilities.append(tcsSourceTX, tcNew);
			}

			// The extruded face's corners now point at the new vertices and texcoords, leaving the
			// old ones to the side quads and neighbouring faces.
			for (int i = 0; i < origNumberOfEdges; i++) {
				finalIndices[f.getFirstEdgeIndex() + i] = indexMapping[i];
				if (tidxOldSourceTX != null)
					tidxOldSourceTX[f.getFirstEdgeIndex() + i] = texcoordMapping[i];
			}

			// visitedFaces collects the texcoord indices already shifted and is shared across
			// corners.
			IntList visitedFaces = new IntList();
			for (int i = 0; i < orthoIndices.size(); i++) {
				Vertex v = shape.getVertex(faceIdx, i);
				IntList orthoIndex = orthoIndices.get(i);
				if (orthoIndex != null && tcsSourceTX != null)
					recalcTexcoordGradientbased(shape, orthoIndex, tcsSourceTX, visitedFaces, transformedDirs[i], transformedDirs[i].length(), v);
			}

			// Offsets move the new vertex of each duplicated corner and the shared vertex of each
			// kept corner.
			for (int i = 0; i < origNumberOfEdges; i++) {
				Vector3Df newPos = transformedDirs[i];

				finalVertices[indexMapping[i] * 3 + 0] += newPos.c[0];
				finalVertices[indexMapping[i] * 3 + 1] += newPos.c[1];
				finalVertices[indexMapping[i] * 3 + 2] += newPos.c[2];
			}

			int[] faceIndices = faceInsertVertices.keySet();

			int insertCnt = 0;
			float[] vertices2 = shape.getVertexAttr()[0];
			int[] indices2 = shape.getIndices()[0];
			int[] tidxsSource2 = texcoordActive ? shape.getIndices()[1] : null;
			// insertCnt counts every index inserted so far, across faces, since each insertion
			// shifts later positions in finalIndices by one.
			for (int j = 0; j < faceIndices.length; j++) {
				int tempFaceIdx = faceIndices[j];

				Face f2 = shape.getFace(tempFaceIdx);
				int edgeBase2 = f2.getFirstEdgeIndex();
				int edgeCount2 = finalFaces[tempFaceIdx];

				List<InsertHelper> iH = faceInsertVertices.get(tempFaceIdx);
				for (InsertHelper ih : iH) {
					// Positions and indices here are read from the shape's own arrays while
					// finalIndices is being edited.
					int v1Index = indices2[f.getFirstEdgeIndex() + ih.vertexID];
					int v2Index = indices2[f.getFirstEdgeIndex() + (ih.vertexID + 1) % f.getEdgeCount()];
					int v0Index = indices2[f.getFirstEdgeIndex() + MathUtilities.moduloSymmetric(ih.vertexID - 1, f.getEdgeCount())];

					for (int i = 0; i < edgeCount2; i++) {
						int ih10 = indices2[i + edgeBase2];
						int ih1x = indices2[edgeBase2 + ((i + 1) % edgeCount2)];
						int ih10x = indices2[edgeBase2 + ((i == 0) ? edgeCount2 - 1 : i - 1)];

						// Two cases flip where the new vertex goes relative to the match: a left
						// insert whose corner before the match is the face's previous vertex, and
						// a right insert whose next corner is the face's next vertex.
						boolean foundVertex = true;
						if (ih.insertType == InsertFaceType.INSERT_LEFT) {
							if (ih10x == v0Index)
								foundVertex = false;
						}
						if (ih.insertType == InsertFaceType.INSERT_RIGHT) {
							if (ih1x == v2Index)
								foundVertex = false;
						}

						Vector3Df pos = IC3DGeometryContainerUtils.getVertexPosition(ih10, vertices2);

						// The corner is matched by vertex index, or by lying within 1e-5 of the
						// original corner position.
						if (v1Index == ih10 || vert.get(ih.vertexID).distance(pos) < 1e-05f) {

							if (foundVertex) {
								if (ih.insertType == InsertFaceType.INSERT_LEFT) {
									ih.insertPosition = getNextPointSkipOShape(shape, tempFaceIdx, i);
								} else if (ih.insertType == InsertFaceType.INSERT_RIGHT) {
									ih.insertPosition = i;
								}
							} else {
								if (ih.insertType == InsertFaceType.INSERT_LEFT) {
									ih.insertPosition = i;
								} else if (ih.insertType == InsertFaceType.INSERT_RIGHT) {
									ih.insertPosition = getNextPointSkipOShape(shape, tempFaceIdx, i);
								}
							}

							// distance, from the insertion corner to the old vertex, orders
							// several inserts into the same face.
							ih.distance = IC3DGeometryContainerUtils.getVertexPosition(indices2[ih.insertPosition + edgeBase2], vertices2).distance(IC3DGeometryContainerUtils.getVertexPosition(indices2[f.getFirstEdgeIndex() + ih.vertexID], vertices2));

							Vector3Df newVertex = IC3DGeometryContainerUtils.getVertexPosition(indexMapping[ih.vertexID], finalVertices);
							if (tcsSourceTX != null && tidxsSource2 != null) {
								// The new texcoord is extrapolated within the side face to the new
								// vertex's final position; a null result leaves it at zeros.
								Vector3Df tc1 = shape.getFace(tempFaceIdx).extrapolateTexcoord(newVertex, IC3DGeometryContainerUtils.getVertexPosition(indices2[i + edgeBase2], vertices2), i);
								ih.txcNew = new float[2];
								if (tc1 != null) {
									ih.txcNew[0] = tc1.c[0];
									ih.txcNew[1] = tc1.c[1];
								}
							}
							break;
						}
					}
				}
				Collections.sort(iH, new Comparator<InsertHelper>() {
					@Override public int compare(InsertHelper arg0, InsertHelper arg1) {
						if (arg0.distance < arg1.distance)
							return -1;
						else if (arg0.distance > arg1.distance)
							return 1;
						else
							return 0;
					}
				});

				for (InsertHelper ih : iH) {
					// Each insert appends a texcoord slot at the end of the texcoord array and
					// points the new corner at it.
					finalIndices = ArrayUtilities.insert(finalIndices, indexMapping[ih.vertexID], ih.insertPosition + insertCnt + edgeBase2);
					if (texcoordActive) {
						tcsSourceTX = ArrayUtilities.append(tcsSourceTX, ih.txcNew);
						tidxOldSourceTX = ArrayUtilities.insert(tidxOldSourceTX, tcsSourceTX.length / 2 - 1, ih.insertPosition + insertCnt + edgeBase2);
					}
					insertCnt++;
				}
				finalFaces[tempFaceIdx] += iH.size();
			}

			// New faces are numbered from the shape's current face count, and all of them get the
			// extruded face's material.
			int matID = C3DMaterialUtilities.getMaterialIndex(mFaceStartOldSource, faceIdx);

			IntList addList = new IntList();
			for (int i = 0; i < faceIdxNew.length; i++)
				addList.add(i + shape.getFaceCount());

			generatedData = new C3DGeometryData<CEGeometry.Material>(
					finalVertices, tcsSourceTX,
					finalIndices, tidxOldSourceTX,
					finalFaces, null,
					sourceData.getFaces()[1], sourceData.getMaterials());
			generatedData = C3DMaterialUtilities.assignMaterial(generatedData, addList.toSimpleArray(), matID);
		}

		/**
		 * Returns the corner after idx, with one exception. When a later corner, up to two before
		 * idx around the loop, lies within 1e-6 of idx's position, the corner after that one is
		 * returned. Example: five corners A B C A2 D, with A2 on A and idx 0: i=3 hits A2, so 4 is
		 * returned.
		 */
		public static int getNextPointSkipOShape(CEGeometry shape, int modifyFaceIdx, int idx) {
			Face f = shape.getFace(modifyFaceIdx);
			Vector3Df v = f.getVertex(idx).getPosition(null);

			for (int i = 1; i < f.getEdgeCount() - 1; i++) {
				int t = (idx + i) % f.getEdgeCount();
				Vector3Df v2 = f.getVertex(t).getPosition(null);
				if (v.distance(v2) < 1e-06f)
					return (t + 1) % f.getEdgeCount();
			}
			return (idx + 1) % f.getEdgeCount();
		}
	}
}

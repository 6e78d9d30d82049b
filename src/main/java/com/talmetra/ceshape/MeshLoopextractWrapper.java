/*
 * Splits mesh faces into the closed loops that a loop extractor finds on a vertex/edge graph built
 * from the container, then writes the resulting polygons back into that same container.
 * buildGraphStructure must run first, because it fills the normals, material indices, coplanar
 * face groups, per-face edge lists and per-face start-node records that splitCoplanarPolygons
 * reads. Faces without edges, and unfilled holes, are kept as they are, and each other face is
 * replaced by the loops extracted from its edges. Texture indices on those loops are reused or
 * interpolated on a deep-copied preview of the unmodified geometry. Materials, face sources and
 * hole relations are then rebuilt to match the new face order.
 */
package com.talmetra.ceshape;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.graph.GMPort;
import org.corebounce.graph.GVNode;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.utilities.FastLoopExtractor;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

public class MeshLoopextractWrapper {
	/**
	 * Per original face, the edges walked around it. A face skipped by the normal or filter check
	 * still gets an empty list, so the list index always equals the face index.
	 */
	private ArrayList<ArrayList<MeshEdge>> edgesFromPolygons;
	/**
	 * Per face, one record per walked edge, in the same order as that face's edge list.
	 */
	private ArrayList<ArrayList<NodeInfo>> nodeInfos = new ArrayList<ArrayList<NodeInfo>>();
	private IntList materialIdx;
	/**
	 * One graph node per vertex, indexed by vertex index, so an existing edge between two vertices
	 * can be found through the nodes' in/out arrays.
	 */
	private ArrayList<MeshNode> nodesFromVertices;
	private Vector3Df[] normals;
	private IC3DGeometryContainer container;
	private final MeshPositions meshPosDelegate = new MeshPositions();
	/**
	 * Groups of faces lying on one plane, each carrying the marking sets that the loop extractor
	 * shares across those faces.
	 */
	private ArrayList<MarkedSetPlane> markedSets = new ArrayList<MarkedSetPlane>();

	public MeshLoopextractWrapper(IC3DGeometryContainer container) {
		this.container = container;
	}

	/**
	 * Update the internal structure used for topology operations
	 */
	public void buildGraphStructure(IntList faceFilter, IntList upFaces, float nonplanarTolerance) {
		normals = IC3DGeometryContainerUtils.calcNormals(container, true);
		// Null out normals of non-planar faces (also degenerate ones)
		IC3DGeometryContainerUtils.setNonplanarToNull(normals, container, nonplanarTolerance);

		// For up-Faces, we don't want the normal to be considered for the up-plane test, replace it with up
		if (upFaces != null) {
			// Up faces get a fixed +Y normal after the non-planar check, so they are kept even if
			// that check nulled them.
			for (int i = 0; i < upFaces.size(); i++) {
				normals[upFaces.get(i)] = new Vector3Df(0, 1, 0);
			}
		}

		final float[] pos = container.getVertexAttr()[0];
		final int[] indices = container.getIndices()[0];
		// Without a second index array, texIndex in every NodeInfo stays 0.
		final int[] indicestex = container.getIndices().length > 1 ? container.getIndices()[1] : null;
		final int[] numFaceVertices = container.getFaces()[0];
		final int[] materials = container.getFaces()[1];

		int numFaces = numFaceVertices.length;
		nodesFromVertices = new ArrayList<MeshNode>(pos.length/3);
		edgesFromPolygons= new ArrayList<ArrayList<MeshEdge>>(numFaces);
		materialIdx = new IntList();
		for ( int i=0; i<pos.length/3; i++) {
			nodesFromVertices.add(new MeshNode(i));
		}

		// start is the offset of face i's first corner in the flat index array; it must advance on
		// every path, including skipped faces.
		int start = 0;
		for ( int i=0; i<numFaces; i++ ) {
			// Add the face to edges mapping
			final int numVert = numFaceVertices[i];
			ArrayList<MeshEdge> edgesForFace =  new ArrayList<MeshEdge>(numVert);
			edgesFromPolygons.add(edgesForFace);
			final ArrayList<NodeInfo> newNodeInfo = new ArrayList<NodeInfo>();
			nodeInfos.add(newNodeInfo);

			materialIdx.add(C3DMaterialUtilities.getMaterialIndex(materials, i));

			// Skipped faces keep empty edge lists, so addToMarkedSets ignores them and
			// splitCoplanarPolygons copies them through unchanged.
			if ( normals[i] == null || (faceFilter != null && !faceFilter.contains(i)) ) {
				start += numFaceVertices[i];
				continue;
			}

			// Up faces walk one edge fewer and leave out the closing edge; for example, a quad
			// yields only 0-1, 1-2 and 2-3.
			for ( int j=0; j<numFaceVertices[i] - (upFaces != null && upFaces.contains(i) ? 1 : 0); j++ ) {

				NodeInfo nodeInfo = new NodeInfo();

				final int fromVert = indices[start + j];
				// Wraps the last corner to the first, so for a triangle j=2 pairs corner 2 with
				// corner 0.
				final int toVert = indices[start + (j+1)%numVert];
				if ( indicestex != null ) {
					nodeInfo.texIndex = indicestex[start + j];
				}
				IGMNode from = nodesFromVertices.get(fromVert);
				IGMNode to = nodesFromVertices.get(toVert);

				nodeInfo.firstNode = from;
				newNodeInfo.add(nodeInfo);

				// check whether this edge already exists between two nodes!
				IGMEdge connection = connectedTo(from, to);
				if ( connection == null ) {
					MeshEdge edge = new MeshEdge();
					edge.from = from;
					edge.to = to;
					edge.fromFace = i;
					edgesForFace.add(edge);
					edge.from.addOut(edge);
					edge.to.addIn(edge);
				} else {
					// reuse the existing edge
					edgesForFace.add((MeshEdge)connection);
				}

			}

			// increase start index for next polygon
			start += numFaceVertices[i];
		}
		// Runs after all faces have been processed, so every edge list is complete.
		for (int i=0; i<numFaces; i++) {
			addToMarkedSets(i);
		}
	}

	/**
	 * Checks both the incoming and the outgoing edges of from for one that touches to, so
	 * direction does not matter; returns null when the two vertices are not yet connected.
	 */
	private static IGMEdge connectedTo(IGMNode from, IGMNode to) {
		for (int j=0; j<from.getIn().length; j++) {
			IGMEdge e = from.getIn()[j];
			if ( e.getFromGMNode() == to || e.getToGMNode() == to) {
				return e;
			}
		}
		for (int j=0; j<from.getOut().length; j++) {
			IGMEdge e = from.getOut()[j];
			if ( e.getFromGMNode() == to || e.getToGMNode() == to) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Adds the face to the first group whose plane offset differs by less than 0.01 and whose
	 * normal has an absolute dot product above 0.9998 with this face's normal; otherwise it opens
	 * a new group. The offset is taken at the start vertex of the first edge, so normal (0,1,0)
	 * and vertex (3,2,5) give d = 2. Because the dot product is taken as an absolute value,
	 * opposite normals with equal d also match.
	 */
	private void addToMarkedSets(int polyIdx) {
		ArrayList<MeshEdge> edgesForFace = edgesFromPolygons.get(polyIdx);
		Vector3Df normal = normals[polyIdx];
		if ( edgesForFace.size() == 0 || normal == null ) {
			return;
		}
		IGMNode node = edgesForFace.get(0).getFromGMNode();
		Vector3Df pos = meshPosDelegate.getPosition(node);
		float planeD = normal.dot(pos);
		MarkedSetPlane mp = null;
		for(MarkedSetPlane m : markedSets) {
			if ( Math.abs(m.d - planeD) < 0.01f ) {
				float angleDiff = Math.abs(normal.dot(m.normal));
				if ( angleDiff > 0.9998 ) {
					mp = m;
					mp.faces.add(polyIdx);
					break;
				} 
			}
		}
		if ( mp == null ) {
			mp = new MarkedSetPlane();
			mp.normal = normal;
			mp.d = planeD;
			mp.faces = new IntList();
			mp.faces.add(polyIdx);
			// The group's normal and plane transform come from its first face only.
			mp.planeTrafo = BasisUtilities.createPlaneTransformation(normal, pos);
			markedSets.add(mp);
		}
	}

	/**
	 * Returns null only for faces without edges, and such faces never reach addNewPolys.
	 */
	private MarkedSetPlane getMarkedSet(int polyIdx) {
		for(MarkedSetPlane m : markedSets) {
			if ( m.faces.contains(polyIdx) ) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Rewrites the container in place, so offset tracks how far later original faces have shifted.
	 * Removing face i and inserting n loops at i+offset moves the following faces by n-1. For
	 * example, with offset 0, face 3 split into two loops becomes faces 3 and 4 and offset ends at
	 * 1, so original face 4 is then at index 5. A face that yields no loops lowers offset by one.
	 */
	public void splitCoplanarPolygons(IntList faceFilter, float nonplanarTolerance, SortedIntMap<IntList> faceSources) {
		if ( container == null || container.getFaces()[0].length <= 1 ) {
			return;
		}
		assert(faceSources != null);
		IntList newMaterials;
		SortedIntMap<IntList> faceIndexMap;
		ArrayList<ArrayList<IGMNode>> newPolys;
		ArrayList<IntList> faceSource;
		ArrayList<ArrayList<LoopTextureInfo>> texinfo;
		int offset = 0;
		// Turns the tolerance into a cosine; a tolerance of 1 degree gives cos(89°) ≈ 0.0175.
		final float epsilonAngle = 90f - nonplanarTolerance;
		float cosEpsAngle = (float)Math.cos(MathUtilities.deg2rad(epsilonAngle));
		// The deep copy keeps the geometry unmodified for texture interpolation while the
		// container itself is edited.
		C3DGeometryData preData = new C3DGeometryData(container);
		preData.deepCopyArrays();
		C3DBufferGeometry preview = new C3DBufferGeometry(preData);
		// Hole relations come from the copy and so refer to the original face indices.
		IC3DGeometryContainerUtils.HoleHelper holeHelper = preData.hasHoles() ? new IC3DGeometryContainerUtils.HoleHelper(preData.getFaces()[2]) : null;

		faceIndexMap = new SortedIntMap<IntList>();
		newMaterials = new IntList();
		for ( int i=0; i<edgesFromPolygons.size(); i++ ) {
			ArrayList<MeshEdge> edges = edgesFromPolygons.get(i);
			boolean isUnfilled = holeHelper != null && holeHelper.isUnfilledHole(i);
			if ( edges.size() == 0 || isUnfilled ) {
				skipFace(newMaterials, faceIndexMap, faceSources, i, offset);
				continue;
			}
			ArrayList<NodeInfo> nodeInfo = nodeInfos.get(i);
			faceSource = new ArrayList<IntList>();
			newPolys = new ArrayList<ArrayList<IGMNode>>();
			texinfo = new ArrayList<ArrayList<LoopTextureInfo>>();

			C3DBufferGeometry.Face preFace =  preview.getFace(i);
			addNewPolys(preFace, edges, nodeInfo, newPolys, faceSource, texinfo, cosEpsAngle);
			// The original face is removed, and its loops are then inserted one after another at
			// the same position.
			IC3DGeometryContainerUtils.removeFace(i + offset, container);
			IntList newIndices = new IntList();
			for ( int j=0; j<newPolys.size(); j++ )  {
				ArrayList<IGMNode> poly = newPolys.get(j);
				ArrayList<LoopTextureInfo> textuv = texinfo.get(newPolys.indexOf(poly));

				int[] insIndices = new int[poly.size()];
				int[] insTexIndices = new int[poly.size()];

				for ( int k=0; k<poly.size(); k++ ) {
					MeshNode node = (MeshNode)poly.get(k);
					insIndices[k] = node.vertexIndex;
					Vector3Df uvinter = textuv.get(k).texcoordInterpolated;
					if ( uvinter == null ) {
						insTexIndices[k] = textuv.get(k).texIndex;
					} else {
						// append the interpolated texture coordinate as a new uv entry
						container.getVertexAttr()[1] = ArrayUtilities.append(container.getVertexAttr()[1], new float[]{uvinter.c[0], uvinter.c[1]});
						// The UV pair was appended at the end, so its index is the pair count
						// minus one; for example, 10 floats become 12 and the index is 5.
						insTexIndices[k] = container.getVertexAttr()[1].length/2 - 1;
					}
				}

				IC3DGeometryContainerUtils.insertFace(insIndices, insTexIndices, i + offset, container);
				newIndices.add(i + offset);
				newMaterials.add(materialIdx.get(i));
				faceSources.put(i + offset, faceSource.get(j));
				offset++;
			}
			faceIndexMap.put(i, newIndices);
			// Undoes one step because the original face at this position was removed.
			offset--;
		}

		// Face array 1 is rebuilt as per-material start offsets. Entry m becomes the first new
		// face whose material is m, or the face count when no face has that material; new
		// materials [0,0,2] give entries 0, 3, 2.
		container.getFaces()[1][0] = 0;
		for ( int i=1; i<container.getFaces()[1].length; i++ ) {
			boolean found = false;
			for ( int j=0; j<newMaterials.size(); j++ ) {
				if ( newMaterials.get(j) == i ) {
					container.getFaces()[1][i] = j;
					found = true;
					break;
				}
			}
			if ( !found ) {
				container.getFaces()[1][i] = newMaterials.size();
			}
		}

		if ( holeHelper == null ) {
			return;
		}

		IC3DGeometryContainerUtils.HoleHelper newHoleHelper = new IC3DGeometryContainerUtils.HoleHelper();
		IntList holesToRemove = new IntList();

		// Faces in the filter, and inner holes whose outer face is in the filter, may have been
		// split, so their relations are checked again from geometry. Other inner faces map only to
		// the index recorded by skipFace, so their relation is copied through the first mapped
		// index.
		for (int i=0; i<edgesFromPolygons.size(); i++) {
			if (faceFilter == null || faceFilter.contains(i) || (holeHelper.isInner(i) && faceFilter.contains(holeHelper.getParentOuter(i))) ) {
				if ( holeHelper.isInner(i) ) {
					if ( faceIndexMap.get(i).isEmpty() ) {
						continue;
					}
					// Only the first loop of an inner face is tested. It is attached to the first
					// outer loop that is parallel within 0.999 and contains its outline.
					int innerIdx = faceIndexMap.get(i).get(0);

					List<Vector3Df> positions = IC3DGeometryContainerUtils.getFacePositions(innerIdx, container);

					Vector3Df nn = GeometryUtilities.calculateNormal(positions);
					boolean found = false;
					IntList outers = faceIndexMap.get(holeHelper.getParentOuter(i));
					for (int j=0; j<outers.size(); j++) {
						int outerIdx = outers.get(j);
						List<Vector3Df> positionsOuter = IC3DGeometryContainerUtils.getFacePositions(outerIdx, container);

						if ( nn.dotAbs(GeometryUtilities.calculateNormal(positionsOuter)) > 0.999f) { 
							if ( IC3DGeometryContainerUtils.isPolylineInsideFace(positions, positionsOuter, nn, false) ) {
								newHoleHelper.setHoleRelation(outerIdx, innerIdx, holeHelper.isFilledHole(i));
								found = true;
								break;
							}
						}
					}

					if (!found) {
						// An inner loop that lies in no outer loop is deleted as a face.
						holesToRemove.add(innerIdx);
					}
				} 
			} else if ( holeHelper.isInner(i) ) {
				newHoleHelper.setHoleRelation(faceIndexMap.get(holeHelper.getParentOuter(i)).get(0), faceIndexMap.get(i).get(0), holeHelper.isFilledHole(i));
			}
		}

		container.getFaces()[2] = newHoleHelper.createArray();
		// Indices in holesToRemove grow with i, so removing from the end keeps the indices still
		// pending valid.
		for (int i=holesToRemove.size()-1; i >= 0; i--) {
			IC3DGeometryContainerUtils.removeFace(holesToRemove.get(i), container);
		}
	}

	/**
	 * Keeps face i unchanged at its shifted index i+offset, with itself as its only source.
	 */
	private void skipFace(IntList newMaterials, SortedIntMap<IntList> faceIndexMap, SortedIntMap<IntList> faceSources, int i, int offset) {
		newMaterials.add(materialIdx.get(i));
		faceIndexMap.put(i, new IntList(new int[]{offset + i}));
		faceSources.put(i + offset, new IntList(new int[]{i}));
	}

	/**
	 * Runs the extractor once per edge of the face, using the plane group's shared marking sets,
	 * the edge's recorded start node and the given cosine. Each loop found adds its node list, its
	 * source faces and its per-node texture records at the same position in the three output
	 * lists.
	 */
	private void addNewPolys(C3DBufferGeometry.Face face, ArrayList<MeshEdge> edgesForFace, ArrayList<NodeInfo> nodeInfo, ArrayList<ArrayList<IGMNode>> newPolys, ArrayList<IntList> faceSource, ArrayList<ArrayList<LoopTextureInfo>> texinfo, float cosEpsAngle) {
		MarkedSetPlane mp = getMarkedSet(face.getIndex());
		Vector3Df normal = normals[face.getIndex()];

		for ( int j=0; j<edgesForFace.size(); j++ ) {
			MeshEdge edge = edgesForFace.get(MathUtilities.moduloSymmetric(j-1, edgesForFace.size()));
			ArrayList<IGMEdge> edges = new ArrayList<IGMEdge>();
			ArrayList<IGMNode> traversedNodes = FastLoopExtractor.extractLoop(edge, mp.markedLeft, mp.markedRight, false, -1f, meshPosDelegate,mp.planeTrafo, nodeInfo.get(j).firstNode, cosEpsAngle, normal, edges);
			if ( traversedNodes == null ) {
				continue;
			}
			newPolys.add(traversedNodes);

			IntList srcFaces = new IntList();
			// The extractor fills edges with the edges the loop traversed.
			for ( IGMEdge ee : edges ) {
				srcFaces.addIfUnique(((MeshEdge)ee).fromFace);
			}
			faceSource.add(srcFaces);

			ArrayList<LoopTextureInfo> loopTexInfos = new ArrayList<LoopTextureInfo>();
			for ( int k=0; k<traversedNodes.size(); k++ ) {
				LoopTextureInfo loopTex = new LoopTextureInfo();
				IGMNode node = traversedNodes.get(k);
				boolean haveIt = false;
				// A node that starts one of this face's edges reuses that corner's texture index.
				// Any other node gets a UV interpolated on the preview face at its position, but
				// only when the container has a UV attribute; otherwise its index stays 0.
				for ( int l=0; l<nodeInfo.size(); l++ ) {
					if ( nodeInfo.get(l).firstNode == node ) {
						loopTex.texIndex = nodeInfo.get(l).texIndex;
						haveIt = true;
						break;
					}
				}
				if ( !haveIt && container.getVertexAttr().length > 1 ) {
					Vector3Df pos = meshPosDelegate.getPosition(node);
					loopTex.texcoordInterpolated = face.interpolateTexcoord(pos);
				}
				loopTexInfos.add(loopTex);
			}



			texinfo.add(loopTexInfos);
		}
	}


	/**
	 * One plane group, with identity-keyed edge sets that the loop extractor marks across all of
	 * the group's faces.
	 */
	private static class MarkedSetPlane {
		IdentityHashSet<IGMEdge> markedLeft = new IdentityHashSet<IGMEdge>();
		IdentityHashSet<IGMEdge> markedRight = new IdentityHashSet<IGMEdge>();
		Vector3Df normal;
		float d;
		IntList faces;
		Matrix4x4f planeTrafo;
	}

	/**
	 * When texcoordInterpolated is set, it replaces texIndex with a newly appended UV.
	 */
	private static class LoopTextureInfo {
		int texIndex = 0;
		Vector3Df texcoordInterpolated;
	}

	/**
	 * Reads positions from the container's current position array; setPosition does nothing.
	 */
	private class MeshPositions implements FastLoopExtractor.INodePositionDelegate {
		@Override
		public Vector3Df getPosition(IGMNode node) {
			return IC3DGeometryContainerUtils.getVertexPosition(((MeshNode)node).vertexIndex, container.getVertexAttr()[0]);
		}

		@Override
		public void setPosition(IGMNode node, Vector3Df pos) {
		}
	};


	/**
	 * Edges are only ever appended, the remove methods do nothing, and compareTo reports every
	 * pair of nodes as equal.
	 */
	private static class MeshNode implements IGMNode {
		public final int vertexIndex;
		private IGMEdge[] in = new IGMEdge[0];
		private IGMEdge[] out = new IGMEdge[0];

		public MeshNode(int i) {
			vertexIndex = i;
		}

		@Override
		public IGMEdge[] getIn() {
			return in;
		}

		@Override
		public IGMEdge[] getOut() {
			return out;
		}

		@Override
		public void removeOut(IGMEdge edge) {

		}

		@Override
		public void removeIn(IGMEdge edge) {

		}

		@Override
		public void addIn(IGMEdge edge) {
			in = (IGMEdge[])ArrayUtilities.append(in, edge);
		}

		@Override
		public void addOut(IGMEdge edge) {
			out = (IGMEdge[])ArrayUtilities.append(out, edge);
		}

		@Override
		public GMPort[] getPorts(EnumSet<GMPort.PortType> types) {
			return null;
		}

		@Override
		public String getGraphLabel() {
			return null;
		}

		@Override
		public boolean hasGraphLabel() {
			return false;
		}

		@Override
		public GVNode.LabelPosition getGraphLabelPosition() {
			return null;
		}

		@Override
		public int compareTo(IGMNode o) {
			return 0;
		}
	}


	/**
	 * fromFace is the face that first walked this edge.
	 */
	private static class MeshEdge implements IGMEdge {
		private IGMNode from;
		private IGMNode to;
		int fromFace;
		@Override
		public IGMNode getToGMNode() {
			return to;
		}
		@Override
		public IGMNode getFromGMNode() {
			return from;
		}
		@Override
		public IGMNode getAdjacent(IGMNode edge) {
			return null;
		}
		@Override
		public GMPort getFromPort() {
			return null;
		}
		@Override
		public GMPort getToPort() {
			return null;
		}
		@Override
		public double getWeight() {
			return 0;
		}
		@Override
		public void dispose() {


		}
	}


	/**
	 * Start node of one walked edge, and the texture index of that corner.
	 */
	private static class NodeInfo {
		private IGMNode firstNode;
		private int texIndex;
	}




}

package com.talmetra.ceshape.algos.cleanup;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;

/**
 * Merge vertices that are within a given epsilon. Enforce topological consistency of overlapping faces 
 *
 */
public final class MergeVertices {

	/** Debug flag */
	static public boolean DBG = false;

	// No public instances
	private MergeVertices() {}


	// An empty value of the IVG
	private static final int EMPTYIVG = -1;
	/**
	 * Used as a squared distance between projected 2D vertices of a parent face and its hole.
	 * 0.0008 squared is 6.4e-7.
	 */
	private static final float MIN_EDGE_LENGTH = 0.0008f;
	private static final float MIN_EDGE_LENGTH_SQUARED = MIN_EDGE_LENGTH * MIN_EDGE_LENGTH;
	/**
	 * Counter step for HashMap.merge: a missing key starts at 1, and an existing count goes up by
	 * 1.
	 */
	private static final BiFunction<Integer,Integer, Integer> integerSum =  new BiFunction<Integer, Integer, Integer>() {
	    @Override
	    public Integer apply(Integer a, Integer b) {
	    	return a + b;
	    }
	};

	/**
	 * Creates Identical Vertex Groups (IVGs) based on proximity.
	 * Each IVG is a list of vertex indices that are considered identical within a specified global tolerance.
	 *
	 * This is a pre-computation phase for consistency checks.
	 * The vertex indices are sorted in each group.
	 *
	 * @param vertexAttr The flat array of vertex coordinates.
	 * @param vertexTolerance The tolerance within which vertices are considered identical.
	 * @return A list of IntList, where each IntList is an IVG
	 */
	private static ArrayList<IntList> createIdenticalVertexGroups(float[] vertexAttr, float vertexTolerance) {

		// Grouping is greedy and not transitive. A vertex joins the group of the lowest unvisited
		// index i only if it is within tolerance of i itself. With tolerance 1 and positions 0,
		// 0.9 and 1.8 on one axis, the third vertex is left out. Each group lists its seed first
		// and later indices in ascending order, so element 0 is always the smallest index. Cost is
		// quadratic in the vertex count.
		ArrayList<IntList> ivgList = new ArrayList<IntList>();
		// Use the float version of distance squared as the check is not critical there
		int numVertices = vertexAttr.length / 3;

		// Comparing squared values avoids a square root; a tolerance of 0.01 gives 0.0001. A
		// tolerance of 0 groups only exactly coincident positions.
		float vertexToleranceSquared = vertexTolerance * vertexTolerance;

		// Use a BitSet to track which vertices have already been assigned to a group.
		BitSet visited = new BitSet(numVertices);

		for (int i = 0; i < numVertices; ++i) {
			if (visited.get(i)) {
				continue; // This vertex is already part of an IVG, so skip it.
			}

			// Start a new IVG with the current vertex
			IntList currentGroup = new IntList();
			currentGroup.add(i);

			// Now, loop through the rest of the vertices to see if they should be added to this group
			for (int j = i + 1; j < numVertices; ++j) {
				// Skip if vertex j has already been assigned to another group
				if (visited.get(j)) {
					continue;
				}

				float distFront = GeometryUtilities.distance3DSq(vertexAttr, i * 3, vertexAttr, j * 3);

				if (distFront <= vertexToleranceSquared) {
					currentGroup.add(j);
					// Mark this vertex as visited so it's not processed again
					visited.set(j, true);
				}
			}

			// Mark vertex i as visited
			visited.set(i, true);

			// Only add the group if it contains more than one vertex
			if (currentGroup.size() >= 2) {
				// Singletons are dropped, so a vertex in no group keeps EMPTYIVG in the lookup
				// table.
				ivgList.add(currentGroup);
			}
		}
		return ivgList;
	}


	/**
	 * Removes a vertex from an IVG and updates the lookup table.
	 * The IVG must have at least 2 elements before calling this; a group of 2 is emptied entirely.
	 *
	 * @param vToRemove The absolute index of the vertex to remove.
	 * @param ivgToModify The IntList that represents the identical vertex group.
	 * @param vertToIVGVect The global vertex-to-IVG index lookup table.
	 * @param ivgLocalIndexHint Hint for faster removal of elements. Use -1 to ignore
	 */
	private static void removeFromIVG(int vToRemove, IntList ivgToModify, int[] vertToIVGVect, int ivgLocalIndexHint) {
		assert vertToIVGVect[vToRemove] != EMPTYIVG;
		assert ivgToModify.size() >= 2;

		// Groups are never taken out of ivgList because vertexToGroup stores positions in that
		// list. Emptying in place keeps every other group's position valid.
		if (ivgToModify.size() == 2) {
			// A group of 2 loses its meaning when one member goes, so both members are released
			vertToIVGVect[ivgToModify.get(0)] = vertToIVGVect[ivgToModify.get(1)] = EMPTYIVG;
			// Leave the IVG in the array but make it empty
			ivgToModify.clear();
		} else {
			assert ivgToModify.contains(vToRemove);
			// The hint is a position inside the group, not a vertex index.
			ivgToModify.remove(ivgLocalIndexHint != -1 ? ivgLocalIndexHint : ivgToModify.indexOf(vToRemove));
			// Invalidate the lookup table index
			vertToIVGVect[vToRemove] = EMPTYIVG;
		}
	}


	private static int getAbsIndexOfVertexInFace(int absFaceFirstIndexPos, int vIndInFace, int[] indices) {
		return indices[vIndInFace + absFaceFirstIndexPos];
	}

	/**
	 * Enforces strict topological consistency for faces with more than 3 vertices with empty or degenerate edges.
	 * For each such face, it ensures that for every Identical Vertex Group (IVG) it contains, the vertices form a
	 * single, contiguous block within the face's vertex list. If not, it removes vertices from the IVG to fix it.
	 * The IVGs are adjusted to keep the corespondence between vertexToGroup[] and groups in sync
	 *
	 * @param facesSize Stream of face sizes.
	 * @param indices Stream of vertex indices.
	 * @param ivgList List of identical vertex groups (to be modified).
	 * @param vertexToGroup Lookup table from vertex index to IVG index (will be modified).
	 */
	private static void enforceTopologicalFaceConsistency(int[] facesSize, int[] indices, ArrayList<IntList> ivgList, int[] vertexToGroup) {
		boolean liveIVGs = true;
		int firstIndexInFaceIt = 0; // Keep track of the start of each face in the index buffer
		int numFaces = facesSize.length;
		HashMap<Integer, Integer> groupIdToCnt = new HashMap<Integer, Integer>();

		// Repeat until no IVG changes, since removing a member while processing one face can affect faces
		// that were already processed.
		while (liveIVGs) {
			liveIVGs = false;
			firstIndexInFaceIt = 0;
			for (int iFace = 0; iFace < numFaces; ++iFace) {
				// Only faces with more than 3 vertices are checked
				if (facesSize[iFace] <= 3) {
					// The face start must be advanced on every path that skips a face, or later
					// faces would read the wrong indices.
					firstIndexInFaceIt += facesSize[iFace];
					continue;
				}

				// Build a histogram of IVG indices for the current face.
				// This counts occurrences of each IVG ONLY for vertices that are currently assigned to it.
				groupIdToCnt.clear();
				int it = firstIndexInFaceIt, end = it + facesSize[iFace];
				for (; it < end; ++it) {
					int ivg = vertexToGroup[indices[it]];
					if (ivg != EMPTYIVG)
						groupIdToCnt.merge(ivg, 1, integerSum);
				}
				if (groupIdToCnt.isEmpty()) {
					firstIndexInFaceIt += facesSize[iFace];
					continue;
				}

				for (Map.Entry<Integer, Integer> e : groupIdToCnt.entrySet()) {
					// For an IVG to apply to a face there must be at least 2 elements
					if (e.getValue() < 2 || e.getValue() > facesSize[iFace] - 2)
						continue;
					assert e.getKey() >= 0;
					IntList curIVG = ivgList.get(e.getKey());
					// Start the scan at the first vertex of the face that is not part of the IVG
					for (int indRotation = 0; ; ++indRotation) {
						// The upper bound on the count guarantees at least one non-member corner,
						// so this search stops before wrapping.
						assert indRotation < facesSize[iFace];
						if (vertexToGroup[getAbsIndexOfVertexInFace(firstIndexInFaceIt, indRotation, indices)] == e.getKey()) 
							continue;

						int prevVert = -1;
						for (int iVTest = 0; iVTest < facesSize[iFace]; ++iVTest) {
							// The scan starts at a non-member, so a contiguous run of members is
							// never split by the wrap from the last corner to the first.
							int curVIndInFace = (indRotation + iVTest) % facesSize[iFace];
							int curVIVG = vertexToGroup[indices[firstIndexInFaceIt + curVIndInFace]];
							// If the current vertex belongs to this IVG...
							if (curVIVG == e.getKey()) {
								assert prevVert == -1 || iVTest > 0;
								
								// A member is detached if there is a gap since the previous member
								// or if none of its neighbours belongs to the IVG
								if ((prevVert > -1 && prevVert < iVTest - 1) || (vertexToGroup[indices[firstIndexInFaceIt + (curVIndInFace + facesSize[iFace] - 1) % facesSize[iFace]]] != e.getKey()
										&& vertexToGroup[indices[firstIndexInFaceIt + (curVIndInFace + 1) % facesSize[iFace]]] != e.getKey())) {
									// Remove the vertex from the IVG
									removeFromIVG(indices[firstIndexInFaceIt + curVIndInFace], curIVG, vertexToGroup, -1);

									// Removing from a group of 2 clears it and releases the other
									// member too, so nothing is left to scan for this group.
									if (curIVG.size() < 1)
										break;
									liveIVGs = true;
								}
								prevVert = iVTest;
							}
						}
						// Only one rotation is scanned; the enclosing loop only finds the start.
						break;
					}
				}

				firstIndexInFaceIt += facesSize[iFace];
			}
		}
	}


	/**
	 * Creates the vertex to identical vertex group lookup table
	 */
	private static int[] createVertexToIVGVect(int vertexCount, ArrayList<IntList> ivgList) {
		// Create the vertex to IVG index lookup table. Initialize with an invalid value
		int[] vertexToGroup = new int[vertexCount];
		for (int i = 0; i < vertexCount; ++i)
			vertexToGroup[i] = EMPTYIVG;
		// Populate the lookup table from the final, consistent IVGs
		for (int i = 0; i < ivgList.size(); ++i) {
			for (Integer vertexId : ivgList.get(i)) {
				int vInd = vertexId;
				// Each vertex is in at most one group because createIdenticalVertexGroups marks
				// members as visited.
				assert vertexToGroup[vInd] == EMPTYIVG;
				vertexToGroup[vInd] = i;
			}
		}
		return vertexToGroup;
	}


	/**
	 * Applies the IGV so that each IGV with at least 2 members is replaced by the one with the smallest abs vertex index
	 */
	private static void applyIGVToIndices(int[][] faceIndicesStreams, ArrayList<IntList> ivgList, int[] vertexToGroup, HashMap<Integer, Integer> groupToIndex2Val) {
		int[] indexStream0 = faceIndicesStreams[0];
		int[] indexStream1 = faceIndicesStreams.length > 1 ? faceIndicesStreams[1] : null;
		int numFaceIndices = indexStream0.length;
		for (int iI = 0; iI < numFaceIndices; ++iI) {
			int ivgInd = vertexToGroup[indexStream0[iI]];
			// Ignore empty IVGs and those with only one element
			if (ivgInd == EMPTYIVG || ivgList.get(ivgInd).size() < 2)
				continue;
			// Holds because element 0 is the group's smallest index.
			assert ivgList.get(ivgInd).get(0) <= indexStream0[iI];

			// If we are keeping track of the 2nd index stream and the index is the "keeper", remember its 2nd stream value
			if (indexStream1 != null && groupToIndex2Val != null && ivgList.get(ivgInd).get(0) == indexStream0[iI])
				groupToIndex2Val.put(ivgInd, indexStream1[iI]);
			else
				indexStream0[iI] = ivgList.get(ivgInd).get(0);
		}
	}

	/**
	 * Ensures that any holes within the geometry have a consistent boundary. This is done by checking if shared vertices
	 * between a hole and its parent face are also present in the same Identical Vertex Group (IVG). If a shared vertex
	 * is not part of its IVG, it is removed from that group (as it is considered desultory). If all of a group's members
	 * are found to be desultory, only the first is preserved and its position is moved to the front of the vertex array.
	 * The IGVs are adjusted to keep the corespondence between vertexToGroup[] and groups in sync.
	 *
	 * @param inModel The geometry data structure.
	 * @param ivgList The list of identical vertex groups (to be modified).
	 * @param vertexToGroup The lookup table from vertex index to IVG index (to be modified).
	 */	
	private static void enforceStrictHoleConsistency(IC3DGeometryContainer inModel, ArrayList<IntList> ivgList, int[] vertexToGroup) {
		// Exit early if the model has no holes
		if( ! inModel.hasHoles() )
			return;

		// A vertex used by holes of several faces keeps only the last parent face found.
		HashMap<Integer, Integer> parentFaceVertices = new HashMap<>(); // <vertexIndex, faceIndex>

		int[] faceSizes = inModel.getFaces()[0];
		int[] indices = inModel.getIndices()[0];
		float[] vertexAttr = inModel.getVertexAttr()[0];
		int nFaces = faceSizes.length;
		IC3DGeometryContainerUtils.HoleHelper hh = new IC3DGeometryContainerUtils.HoleHelper(inModel.getFaces()[2]);
		int [] firstIndices = IC3DGeometryContainerUtils.getFirstEdgeIndices(inModel);

		// Create a map of all vertices that are shared between a parent face and one of its holes
		for (int iF = 0; iF < nFaces; ++iF) {
			IntList holesList = hh.getHoles(iF);
			if (holesList == null)
				continue;

			// Add all vertices of all holes for this face to the parent face map
			for (int holeInd = 0; holeInd < holesList.size() ; ++holeInd) {
				int holeF = holesList.get(holeInd);
				int curfIndIt = firstIndices[holeF];
				int holeSize = faceSizes[holeF];

				for (int fi = 0; fi < holeSize; ++fi) {
					int vIndex = indices[curfIndIt+fi];
					parentFaceVertices.put(vIndex, iF); // Map<vertexIndex, faceIndex>
				}
			}
		}

		// Count how many shared vertices are in each IVG
		HashMap<Integer, Integer> ivgToCount = new HashMap<>(); // <IvgIndex, count>
		for (Map.Entry<Integer, Integer> e : parentFaceVertices.entrySet()) {
			int ivgInd = vertexToGroup[e.getKey()];
			if (ivgInd != EMPTYIVG)
				ivgToCount.merge(ivgInd, 1, integerSum);
		}

		// Enforce consistency for each IVG that has at least one shared vertex.
		for (Map.Entry<Integer, Integer> e : ivgToCount.entrySet()) {
			int ivgInd = e.getKey();
			assert ivgInd >= 0;
			IntList currentIVG = ivgList.get(ivgInd);
			assert e.getValue() > 0;

			if (e.getValue() > 1) {
				// Remove ALL vertices from this IVG that are part of the shared set.
				for (int i = 0; i < currentIVG.size();) {
					int ivVnd = currentIVG.get(currentIVG.size() - 1 - i);
					// Check if the current member of the IVG is in the parentVertices map
					if (parentFaceVertices.containsKey(ivVnd))
						// It's a desultory vertex, so remove it from the IVG.
						removeFromIVG(ivVnd, currentIVG, vertexToGroup, currentIVG.size() - 1 - i);
					else
						i++;
				}
			} else {
				assert e.getValue() == 1;
				// Only one group member was in the shared set.
				// Move that member to be the first element in the IVG.
				for (int i = 0; i < currentIVG.size(); ++i) {
					// Exactly one member is shared, so the loop stops at the first one found.
					Integer parentFaceInd = parentFaceVertices.get(currentIVG.get(i));
					if (parentFaceInd == null) // entry not found
						continue;
					int holeF = -1;
					int holeSize = faceSizes[parentFaceInd];
					int curfIndIt = firstIndices[parentFaceInd];
					// Looks for another member of the same group among the parent face's corners.
					for (int fi = 0; fi < holeSize; ++fi) {
						int vIndex = curfIndIt+fi;
						int vInd = indices[vIndex];
						if (vertexToGroup[vInd] == ivgInd) {
							holeF = parentFaceInd;
							break;
						}
					}
					// The group does not appear in the parent face: make the shared vertex the group's first member
					if (holeF == -1 && i != 0) {
						if (currentIVG.get(0) >= 0)
							// Swap the position of the vertex in the vertex stream to the first element in the current vertex's IVG.
							IC3DGeometryContainerUtils.swapVertexPositions(currentIVG.get(0), currentIVG.get(i), vertexAttr, 3);
						else
							holeF = parentFaceInd; // Just remove and hope for the best. At least we know that someone in the span of this IVG is in a hole
					}
					// The group also appears in the parent face, so the shared vertex leaves the
					// group and keeps its own index.
					if (holeF != -1)
						removeFromIVG(currentIVG.get(i), currentIVG, vertexToGroup, i);
					break;
				}
			}
		}
	}


	/**
	 * Checks for and removes holes that overlap their parent face or have vertices very close to it.
	 *
	 * @param inModel The geometric data structure.
	 * @return boolean Indicates if any holes were removed.
	 */
	private static boolean removeOverlappingHoles(IC3DGeometryContainer inModel, IntList removedFaces) {
		if( ! inModel.hasHoles() )
			return false;

		int[] faceSizes = inModel.getFaces()[0];
		int nFaces = faceSizes.length;
		boolean removedHole = false;
		int curFIndIt = 0; // Keeps track of the start of the current face
		IC3DGeometryContainerUtils.HoleHelper hh = new IC3DGeometryContainerUtils.HoleHelper(inModel.getFaces()[2]);

		// Iterate through all faces as potential parent faces.
		for (int i = 0; i < nFaces; ++i) {
			IntList holes = hh.getHoles(i);
			// Only check faces that have defined holes.
			if (holes == null || holes.isEmpty()) {
				curFIndIt += faceSizes[i];
				continue;
			}

			// The plane comes from the parent face and is reused for each of its holes, so both
			// polygons lie in the same 2D frame.
			Matrix4x4 currfPlaneMat = new Matrix4x4();
			// Convert the current face (i) to a 2D polygon to serve as the container for overlap checks.
			OverlapUtilities.Polygon2D currf_D = getFaceAs2DPolygon(inModel, faceSizes[i], curFIndIt, currfPlaneMat, true);
			// Check this face against each of its holes.
			for (int j = 0; j < holes.size(); ++j) 
			{
				int holeF = holes.get(j);
				if (faceSizes[i] == 0) {
					// The parent face is empty, so its holes are emptied too
					if (holeF < i)
						curFIndIt -= faceSizes[holeF];
					IC3DGeometryContainerUtils.makeFaceEmpty(holeF, inModel);
					removedHole = true;
				} else if (faceSizes[holeF] == 0) {
					removedHole = true;
				} else {
					// Convert the hole polygon to the same 2D plane as the parent face.
					OverlapUtilities.Polygon2D hole_D = getFaceAs2DPolygon(inModel, faceSizes[holeF], IC3DGeometryContainerUtils.getFirstEdgeIndex(holeF, inModel), currfPlaneMat, false);
					// Check for overlap. This can be an edge to edge or a vertex inclusion check.
					boolean hasOverlapOrClose = OverlapUtilities.holePolygonOverlap2D(currf_D, hole_D);
					if(!hasOverlapOrClose) { // Additional check for vertices that are very close
						// Runs only when no overlap was found; vertices closer than 0.0008 also
						// count as overlapping.
						hasOverlapOrClose = OverlapUtilities.polygonsHaveCloseVertices2D(currf_D, hole_D, MIN_EDGE_LENGTH_SQUARED);
					} 
					if (hasOverlapOrClose) {
						IC3DGeometryContainerUtils.makeFaceEmpty(holeF, inModel);
						if (holeF < i)
							curFIndIt -= faceSizes[holeF];
						faceSizes = inModel.getFaces()[0]; // update as the referenced array updates its elements
						removedHole = true;
					}
				}
			}	
			curFIndIt += faceSizes[i];
		}
		return removedHole;
	}

	/**
	 * Converts a face from a 3D model into a 2D polygon for overlap testing as close as possible to the 2D plane
	 * the original 3D face is in. The plane matrix is calculated once and shared with holes.
	 *
	 * @param inModel The source geometry container.
	 * @param numFaceIndices The number of vertices of the face.
	 * @param indIt The position of the face's first index in the index stream.
	 * @param currentFacePlaneMat The transformation matrix for this face's 2D plane .
	 * @param createTransform If true, the plane transformation is computed from this face and stored in currentFacePlaneMat.
	 * @return A 2D simple polygon (not complex as having holes).
	 */
	public static OverlapUtilities.Polygon2D getFaceAs2DPolygon(IC3DGeometryContainer inModel, int numFaceIndices, int indIt, 
			Matrix4x4 currentFacePlaneMat, boolean createTransform) 
	{
		// An empty face gives an empty polygon
		if (numFaceIndices < 1)
			return new OverlapUtilities.Polygon2D(0);
		assert indIt >= 0;
		List<Vector3Df> points3D = new ArrayList<Vector3Df>(numFaceIndices);
		for (int i = 0; i < numFaceIndices; ++i)
			points3D.add(IC3DGeometryContainerUtils.getVertexPosition(inModel.getIndices()[0][indIt+i], inModel.getVertexAttr()[0]));

		assert currentFacePlaneMat != null;

		// When createTransform is false, the matrix must already hold the parent face's plane from
		// an earlier call.
		if(createTransform) {
			Vector3Df normal = GeometryUtilities.calculateNormal(points3D);
			// The plane is anchored at the face's first point and oriented by its normal.
			currentFacePlaneMat.set(BasisUtilities.createPlaneTransformationD(new Vector3D(normal), new Vector3D(points3D.get(0))));
		}
		return OverlapUtilities.convert3Dto2DPolygon(points3D, currentFacePlaneMat);
	}


	/**
	 * Removes consecutive duplicate vertices from each face.
	 * It iterates through each vertex, comparing it against the *next* vertex using the modulo operator
	 * to correctly handle wrap-around at the end of the face. Faces left with fewer than 3 vertices are emptied.
	 * The IGVs are not adjusted to keep the corespondence between vertexToGroup[] and groups in sync.
	 *
	 * @param inModel The geometry data structure.
	 * @param removeForSeveranceAnalysis If true, empty faces are purged at the end when anything changed.
	 * @param removedFaces A list that will be populated with the indices of any faces that were completely removed.
	 */
	private static void removeZeroEdges(IC3DGeometryContainer inModel, boolean removeForSeveranceAnalysis, IntList removedFaces, int[] vertexToGroup, HashMap<Integer, Integer> groupToIndex2Val) {
		int[] indices = inModel.getIndices()[0];
		int[] extraIndsStream = inModel.getIndices().length > 1 ? inModel.getIndices()[1] : null;
		int[] faceSizes = inModel.getFaces()[0];
		int nFaces = faceSizes.length;
		int fIndPosIt = 0; // Keeps track of the start of the current face
		boolean needsIndexRebuild = false;

		for (int iF = 0; iF < nFaces; ++iF) {
			for (int i = 0; i < faceSizes[iF]; ++i) // < NOTICE can go from 3 to 2 
			{
				int curVInd = indices[i + fIndPosIt];
				// The modulo pairs the last corner with the first.
				int nextVInd = indices[fIndPosIt + (i + 1) % faceSizes[iF]] ;

				if( curVInd == nextVInd) {
					// If the current index holds the keeper's 2nd stream value, remove the next one instead
					int edgeToRemove = i + fIndPosIt;
					// If this corner carries the keeper's second-stream value, the next corner is
					// removed instead so that value survives.
					if(groupToIndex2Val != null && vertexToGroup != null && extraIndsStream != null && Integer.valueOf(extraIndsStream[fIndPosIt + i]).equals(groupToIndex2Val.get(vertexToGroup[curVInd])))
						edgeToRemove = fIndPosIt + (i + 1) % faceSizes[iF];
					// A false return from the helper marks the index layout for a rebuild.
					needsIndexRebuild |= IC3DGeometryContainerUtils.removeIndexFromFaceAbsIdx(iF, edgeToRemove, inModel) ? false : true;
					// Arrays are re-read because the helper may replace them.
					indices = inModel.getIndices()[0];
					extraIndsStream = extraIndsStream == null ? null : inModel.getIndices()[1];
					faceSizes = inModel.getFaces()[0];
					// The next corner has shifted into position i, so i is checked again. Corners
					// 4, 4, 4, 9 shrink to 4, 9, and the face is then emptied below.
					--i;
				}
			}
			// After cleaning, a face with fewer than 3 vertices is degenerate, so empty it
			if (faceSizes[iF] < 3) {
				IC3DGeometryContainerUtils.makeFaceEmpty(iF, inModel);
				indices = inModel.getIndices()[0];
				extraIndsStream = extraIndsStream == null ? null : inModel.getIndices()[1];
				faceSizes = inModel.getFaces()[0];
				needsIndexRebuild = true;
			}

			fIndPosIt += faceSizes[iF];
		}
		// Purge empty faces only when requested and something changed
		if (removeForSeveranceAnalysis && needsIndexRebuild)
			IC3DGeometryContainerUtils.removeEmptyFaces(inModel, removedFaces);
	}

	/**
	 * Merges vertices within a specified tolerance ensuring that any resulting faces
	 * are topologically valid.
	 *
	 * @param inModel The geometry data structure to process.
	 * @param fequalThreshold The distance tolerance for merging vertices.
	 * @return A list of indices of faces that were removed.
	 */
	public static IntList mergeVertices(IC3DGeometryContainer inModel, float fequalThreshold) {
		IntList removedFaces = new IntList();
		// It does not make sense to compare IDS vs nothing
		if (inModel.getFaces()[0].length < 1)
			return removedFaces;

		ArrayList<IntList> ivgList = createIdenticalVertexGroups(inModel.getVertexAttr()[0], fequalThreshold);
		// No vertices were close
		if (ivgList.isEmpty())
			return removedFaces;

		// The passes below must keep their order. Consistency runs before indices are rewritten,
		// because afterwards group members can no longer be told apart in the faces.
		// removeZeroEdges is passed false so emptied faces stay in place and face indices used for
		// holes stay fixed until the single purge at the end.
		int[] vertexToGroup = createVertexToIVGVect(inModel.getVertexAttr()[0].length / 3, ivgList);

		// Enforce topological consistency for overlapping faces
		enforceTopologicalFaceConsistency(inModel.getFaces()[0], inModel.getIndices()[0], ivgList, vertexToGroup);

		// With the IVG recalculated, check for consistency in case of holes
		if (inModel.hasHoles())
			enforceStrictHoleConsistency(inModel, ivgList, vertexToGroup);

		// Create a map for the 2nd indexing stream
		HashMap<Integer, Integer> groupToKeepersIndex2 = new HashMap<>();

		// Now that the indices can be safely modified, change them to their IVG champions
		applyIGVToIndices(inModel.getIndices(), ivgList, vertexToGroup, groupToKeepersIndex2);


		// Remove zero-edges resulting from merging
		removeZeroEdges(inModel, false, removedFaces, vertexToGroup, groupToKeepersIndex2);

		// Remove holes that overlap their parent face after merging
		removeOverlappingHoles(inModel, removedFaces);

		// At this point all references to orphan vertices are removed
		inModel.getVertexAttr()[0] = Utilities3D.removeUnreferencedVertices(inModel.getVertexAttr()[0], inModel.getIndices()[0]);

		// Take notice that indexing streams other than position are not cleaned
		// Finally, purge the faces that have been fully dropped
		IC3DGeometryContainerUtils.removeEmptyFaces(inModel, removedFaces);

		// Return the list of removed faces for further cleanup like deleting
		// the edges or UVs
		return removedFaces;
	}


}

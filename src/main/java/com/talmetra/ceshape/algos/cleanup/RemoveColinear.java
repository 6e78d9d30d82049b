package com.talmetra.ceshape.algos.cleanup;

import java.util.Iterator;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;

/**
 * Removes vertices that are collinear (e.g., a quad with a redundant midpoint).
 *
 */
public final class RemoveColinear {

	private RemoveColinear() {}


	/**
	 * A UV at least 0.001 away from its expected value, in UV units, blocks removal.
	 */
	private static float UVTOL = 0.001f;

	/* Checks that the UVs at the vertex are the length-weighted interpolation of the UVs of its neighbours */
	private static boolean uvsAreLinearInterpolation(IC3DGeometryContainer inModel, int curFIndPosIt, int fIndPosIt, int vertInd) {
		// Here curFIndPosIt is a face index, and fIndPosIt is the position of that face's first
		// index.
		int fSize = inModel.getFaces()[0][curFIndPosIt];
		assert fSize >= 3;
		int lefti = (vertInd + fSize - 1) % fSize;
		int righti = (vertInd + 1) % fSize;
		// Every vertex attribute stream after positions is treated as a UV set, read through the
		// index stream of the same number.
		int uvPairsCount = inModel.getVertexAttr().length - 1;
		int[] indices = inModel.getIndices()[0];
		float[] positions = inModel.getVertexAttr()[0];
		Vector3Df p0 = IC3DGeometryContainerUtils.getVertexPosition(indices[fIndPosIt + vertInd], positions);
		Vector3Df p0n = IC3DGeometryContainerUtils.getVertexPosition(indices[fIndPosIt + righti], positions);
		float toLeft = p0.sub(IC3DGeometryContainerUtils.getVertexPosition(indices[fIndPosIt + lefti], positions)).length();
		float toRight = p0n.sub(p0).length();
		for (int uvPairInd = 0; uvPairInd < uvPairsCount; ++uvPairInd)
			if (inModel.getVertexAttr()[1 + uvPairInd] != null && inModel.getIndices()[1 + uvPairInd] != null) {
				// The expected UV is (uvLeft*toRight + uvRight*toLeft)/(toLeft+toRight). With
				// toLeft 1 and toRight 3, it lies a quarter of the way from the left UV, matching
				// the position.
				Vector2Df uvLeft = IC3DGeometryContainerUtils.getTextureCoordinates(inModel.getIndices()[1 + uvPairInd][fIndPosIt + lefti], inModel.getVertexAttr()[1 + uvPairInd]);
				Vector2Df uvRight = IC3DGeometryContainerUtils.getTextureCoordinates(inModel.getIndices()[1 + uvPairInd][fIndPosIt + righti], inModel.getVertexAttr()[1 + uvPairInd]);
				// Check if the uv of the current vertex is the expected one
				Vector2Df deviation =  IC3DGeometryContainerUtils.getTextureCoordinates(inModel.getIndices()[1 + uvPairInd][fIndPosIt + vertInd], inModel.getVertexAttr()[1 + uvPairInd]).sub(uvLeft.mul(toRight).add(uvRight.mul(toLeft)).mul(1.0f / (toLeft + toRight))); 
				if (Math.sqrt(deviation.c[0] * deviation.c[0] + deviation.c[1] * deviation.c[1]) >= UVTOL)
					// at least one of the deviations was over the threshold
					return false;
			}
		return true;
	}


	/**
	 * Removes collinear vertices aka the pass points between the 2 ends of a linear edge.
	 * @param inModel The geometry data structure to process.
	 * @param maxAngleDgr - cleaning threshold
	 * @param limitUVMapping - check that uvs are also interpolated linearly
	 * @param limitToLooseEdge - if true, vertices whose first edge has at most one adjacent face are skipped
	 * @return The indices of removed faces
	 */
	public static IntList removeColinearPoints(IC3DGeometryContainer inModel, float maxAngleDgr, boolean limitUVMapping, boolean limitToLooseEdge) {
		int counter = 0;
		boolean needsFaceCompaction = false;
		IntList removedFaces = new IntList();
		// A vertex is removed when the angle between its two edge directions is at least π minus
		// the limit. A maxAngleDgr of 1 gives about 3.1241 rad, that is 179 degrees.
		final double angleDegrPI = Math.PI - Math.toRadians(maxAngleDgr);
		// Create the edge data structure
		EdgeDataStructure eds = new EdgeDataStructure(inModel);
		int[] fstream = inModel.getFaces()[0];
		float[] posStream = inModel.getVertexAttr()[0];
		int[] firstIndices = null;
		if (limitUVMapping)
			// First index of each face, needed for the UV check
			firstIndices = IC3DGeometryContainerUtils.getFirstEdgeIndices(inModel);

		Iterator<EdgeDataStructure.Vert> it = eds.getVerts().iterator();
		while (it.hasNext()) {
			EdgeDataStructure.Vert currentV = it.next();
			// Only vertices with exactly two edges are candidates.
			if (currentV.adjEdges.size() != 2 || (limitToLooseEdge && currentV.adjEdges.get(0).adjFaces.size() <= 1))
				continue;
			Vector3Df vToAvoid = IC3DGeometryContainerUtils.getVertexPosition(currentV.adjEdges.get(0).getOtherEnd(currentV).vertId, posStream);
			Vector3Df vToGive = IC3DGeometryContainerUtils.getVertexPosition(currentV.adjEdges.get(1).getOtherEnd(currentV).vertId, posStream);
			Vector3Df currentOriginVert = IC3DGeometryContainerUtils.getVertexPosition(currentV.vertId, posStream);
			Vector3Df v1 = vToAvoid.sub(currentOriginVert);
			Vector3Df v2 = vToGive.sub(currentOriginVert);
			// Lengths under 0.0001 are skipped before normalising, to avoid dividing by near zero.
			float v1len = v1.length();
			float v2len = v2.length();
			// Skip degenerate edges
			if (v1len < 0.0001f || v2len < 0.0001f)
				continue;
			// Normalize both directions
			v1.mulEq(1.0f / v1len);
			v2.mulEq(1.0f / v2len);
			if (GeometryUtilities.angleBetweenUnitVector3s(v1, v2) >= angleDegrPI) {
				// We have managed to find 2 vertices on the same line
				// Remove the current point from the shared faces
				boolean colinearPointsOK = true;
				// Faces are taken from the first edge only.
				IntList currentVFaces = currentV.adjEdges.get(0).adjFaces;
				if (limitUVMapping) {
					for (Integer curFIndPosIt : currentVFaces) {
						if (fstream[curFIndPosIt] < 3)
							continue;
						// Get local vertex index of the current vertex in the face
						int vInd = IC3DGeometryContainerUtils.findVertexIndex(inModel.getIndices()[0], currentV.vertId, firstIndices[curFIndPosIt], firstIndices[curFIndPosIt + 1]);
						colinearPointsOK = uvsAreLinearInterpolation(inModel, curFIndPosIt, firstIndices[curFIndPosIt], vInd);
						if (!colinearPointsOK)
							break;
					}
				}
				if (!colinearPointsOK)
					continue;
				// A face with fewer than 4 corners would drop below a triangle, so it is emptied
				// instead.
				for (Integer f : currentVFaces) {
					// Faces with fewer than 4 vertices would degenerate, so empty them
					if (fstream[f] < 4) {
						IC3DGeometryContainerUtils.makeFaceEmpty(f, inModel);
						needsFaceCompaction = true;
					} else
						IC3DGeometryContainerUtils.removeIndexFromFaceAbsVId(f, currentV.vertId, inModel);
					++counter;
					// Removing a corner shifts every later face start, so the table is rebuilt.
					if (limitUVMapping) 
						// Rebuild indices with each drop or changes will be out of range
						firstIndices = IC3DGeometryContainerUtils.getFirstEdgeIndices(inModel);
				}
			}
		}
		// posStream was read before the loop. Unreferenced vertices are dropped only when
		// something was removed.
		if (counter > 0)
			inModel.getVertexAttr()[0] = Utilities3D.removeUnreferencedVertices(posStream, inModel.getIndices()[0]);
		//<< Remove empty faces
		if (needsFaceCompaction)
			IC3DGeometryContainerUtils.removeEmptyFaces(inModel, removedFaces);
		return removedFaces;
	}
}

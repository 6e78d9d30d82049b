/*
 * Runs a fixed sequence of mesh cleanup algorithms on one geometry and keeps two face index
 * mappings between the faces it was given and the faces it ends with. cleanupShape sets up the
 * mappings first. Each step then works on a deep copy of the geometry and checks that the result
 * is still a valid mesh. It updates the mappings from the list of removed or added faces that the
 * algorithm reports, and only then writes the copy back. A step that throws before writing back is
 * logged and leaves the geometry as the previous step left it. The mappings live in instance
 * fields, so the getters read them after cleanupShape returns.
 */
package com.talmetra.ceshape.algos;

import com.talmetra.cemodel.Activator;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.ceshape.AdvancedCleanup;
import com.talmetra.ceshape.algos.cleanup.MergeVertices;
import com.talmetra.ceshape.algos.cleanup.RemoveColinear;
import com.talmetra.ceshape.algos.cleanup.RemoveDoubleFaces;
import com.talmetra.ceshape.algos.cleanup.RemoveZeroFaces;
import com.talmetra.ceshape.algos.cleanup.SplitSelfIntersectingFaces;

import java.util.Arrays;
import java.util.Iterator;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;

/**
 * facade for various cleanup methods
 */
public class ShapeCleanup 
{
	private static final Log log = Activator.getDefault().log;

	// bidirectional face mapping
	// array index is index to map from, value is index to map to
	// -1 = ignore
	int[] faceMappingIn = null;
	/**
	 * faceMappingIn is indexed by input face and holds the current face, or -1 once that face is
	 * removed; faceMappingOut is indexed by current face and holds the input face, or -1 for a
	 * face added by cleanup.
	 */
	int[] faceMappingOut = null;

	
	/**
	 * Angle tolerance passed only to collinear vertex removal.
	 */
	final float ANGLETOL = 1.5f;
	/**
	 * Distance tolerance shared by vertex merging, zero-face removal and edge intersection.
	 */
	final float DISTANCETOL = 0.001f;
	
	/**
	 * Identity mapping used when no mapping is passed in, e.g. 3 faces give [0,1,2].
	 */
	private static int[] createInitFaceMapping(int numFaces) {
		int[] faceMapping = new int[numFaces];
		for (int i=0; i<faceMapping.length; ++i)
			faceMapping[i] = i;
		return faceMapping;
	}
	
	
	//update face mapping arrays in case faces have been removed
	private static int[] updateFaceMappingRemovedFaces(IntList removed, 
			int[] mappingIn, int[] mappingOut) {
		
		// removed holds face positions from before this step and is read as ascending; each
		// deletion shifts later positions down by one, and offset corrects for that, e.g. removed
		// [2,5] deletes position 2, then position 5-1=4 of the shortened array.
		int offset = 0;
		for (int k=0; k<removed.size(); ++k) 
		{
			int r = removed.get(k);
			// A -1 entry ends the list early.
			if (r == -1)
				break;
			
			// The input face that this current face came from, or -1 if an earlier step added it.
			int in = mappingOut[r-offset];
			
			//delete face entry in output array
			//subtract already removed faces
			mappingOut = ArrayUtilities.remove(mappingOut, r-offset);
			offset = offset+1;
			//update input array so it is synced with output
			if (in != -1) {
				// The input face is marked removed, and every later input face that still exists
				// moves one current slot lower; mappingIn is changed in place, while callers must
				// take the returned mappingOut.
				if (in < mappingIn.length)
					mappingIn[in] = -1;
				
				//correct entries in input 
				for (int h=in+1; h<mappingIn.length; ++h) 
				{
					if (mappingIn[h] != -1)
						mappingIn[h]--;
				}
			}
		}
		
		return mappingOut;
	}
	
	/**
	 * For each added position r, a -1 entry goes into mappingOut after r, and every surviving
	 * mappingIn entry from index r on is raised by one in place; a -1 entry stops the loop.
	 */
	public static int[] updateFaceMappingAddedFaces(IntList added, 
			int[] mappingIn, int[] mappingOut) {
		
		for (int k=0; k<added.size(); ++k) {
			int r = added.get(k);
			if (r == -1)
				break;
			
			mappingOut = ArrayUtilities.insert(mappingOut, -1, r+1);
			
			//correct entries in input 
			for (int h=r; h<mappingIn.length; ++h) 
			{
				if (mappingIn[h] != -1)
					mappingIn[h]++;
			}
		}
		
		return mappingOut;
	}

	/**
	 * Variant for steps that add several faces at one position: addedEndIndices holds running
	 * totals, so entry k adds its end minus the previous end, e.g. ends [3,5] give 3 and then 2
	 * new faces. A null mapping is skipped, and the result is null whenever out is null.
	 */
	public static int[] updateFaceMappingAddedFaces(final IntList addedList,
			final IntList addedEndIndices, final int[] in, final int[] out) {
		int[] mappingOut = out;
		int[] mappingIn = in;
		if (mappingIn == null && mappingOut == null)
			return null;
		
		for (int k=0; k<addedList.size(); ++k) {
			int r = addedList.get(k);
			if (r == -1)
				break;
			
			int prevEnd = (k==0) ? 0 : addedEndIndices.get(k-1);
			int newCount = addedEndIndices.get(k) - prevEnd;
			
			if (mappingOut != null) {
				// The new faces have no input face, hence -1.
				int newNulls[] = new int[newCount];
				Arrays.fill(newNulls, -1);
				mappingOut = ArrayUtilities.splice(mappingOut, r, 0, newNulls);
			}
			//correct entries in input 
			if (mappingIn != null) {
				for (int h=r; h<mappingIn.length; ++h) 
				{
					if (mappingIn[h] != -1)
						mappingIn[h] += newCount;
				}
			}
		}
		
		return mappingOut;
	}

	/**
	 * Translates input face indices to current ones and drops any index outside the mapping, any
	 * mapped to -1 and any result not below numFaces; a null list stays null.
	 */
	private static IntList updateFaceListWithFaceMapping(final IntList input, final int[] faceMapping, int numFaces) {
		if (input == null)
			return null;
		
		IntList out = new IntList();
		for (final int index : input) {
			if (index < 0 || index >= faceMapping.length)
				continue;
			
			int outIndex = faceMapping[index];
			if (outIndex < 0 || outIndex >= numFaces)
				continue;
			
			out.add(outIndex);
		}
		return out;
	}
	

	/**
	 * set the initial face mapping arrays
	 * @param in input face mapping, may be null
	 * @param out output face mapping, may be null
	 */
	private void setInitialFaceMapping(int[] in, int[] out) {
		faceMappingIn = in;
		faceMappingOut = out;
	}
	
	public int[] getFaceMappingIn() {
		return faceMappingIn;
	}
	
	public int[] getFaceMappingOut() {
		return faceMappingOut;
		
	}
	
	/**
	 * Only prints a warning when the counts differ; the step still updates the mappings with the
	 * list as given and writes back.
	 */
	private static void checkRemovedArrays(int numFacesBefore, int numFacesAfter, IntList removed) {
		int removedMeshFaces = numFacesBefore-numFacesAfter;
		int r = removed.size();
		if (removedMeshFaces != r) {
			System.out.println("WARNING: Cleanup removed faces array incorrect! deleted in mesh: "+
									removedMeshFaces+", in array: "+r);
		}
	}
	
	/**
	 * A mesh counts as valid only with a first face array and a first vertex attribute array that
	 * are both non-empty.
	 */
	private boolean isValidMesh(IC3DGeometryContainer mesh) {
		if (mesh == null
				|| mesh.getFaces().length < 1
				|| mesh.getFaces()[0].length == 0
				|| mesh.getVertexAttr().length < 1
				|| mesh.getVertexAttr()[0].length == 0)
			return false;
		else
			return true;
	}

	/**
	 * The algorithms edit this copy, so an exception leaves geom untouched.
	 */
	private static C3DGeometryData<CEGeometry.Material> createDeepCopyOfData(final CEGeometry geom) {
		C3DGeometryData<CEGeometry.Material> data = new C3DGeometryData<>(geom);
		data.deepCopyArrays();
		return data;
	}
	
	/**
	 * The steps share one order: run on the copy, validate, update the mapping from the removed
	 * list, then geom.set last; any Throwable, including a failed validity check, is logged and
	 * the copy dropped.
	 */
	private void runMergeVertices(CEGeometry geom) {
		try {
			int numFaces = geom.getFaceCount();
			//first create deep copy, in case exception occurs in algorithm
			C3DGeometryData<CEGeometry.Material> data = createDeepCopyOfData(geom); 
			IntList r = MergeVertices.mergeVertices(data, DISTANCETOL);
			if (!isValidMesh(data))
				throw new RuntimeException("Invalid mesh object after merge vertices");
			checkRemovedArrays(numFaces, data.getFaceCount(), r);
			faceMappingOut = updateFaceMappingRemovedFaces(r, faceMappingIn, faceMappingOut);
			geom.set(data);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, e.getMessage()));
		}
	}
	
	private void runRemoveZeroFaces(CEGeometry geom) {
		try {
			int numFaces = geom.getFaceCount();
			C3DGeometryData<CEGeometry.Material> data = createDeepCopyOfData(geom); 
			IntList r = RemoveZeroFaces.removeFacesZero(data, DISTANCETOL, false);
			if (!isValidMesh(data))
				throw new RuntimeException("Invalid mesh object after removing zero faces");
			checkRemovedArrays(numFaces, data.getFaceCount(), r);
			faceMappingOut = updateFaceMappingRemovedFaces(r, faceMappingIn, faceMappingOut);
			
			geom.set(data);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, e.getMessage()));
		}
	}
	
	private void runRemoveDoubleFaces(CEGeometry geom, IntList changedFaces) {
		try {
			int numFaces = geom.getFaceCount();
			C3DGeometryData<CEGeometry.Material> data = createDeepCopyOfData(geom); 
			// changedFaces are in input numbering, so they are translated to current faces before
			// this step; a null list becomes empty.
			IntList changed = updateFaceListWithFaceMapping(changedFaces, faceMappingIn, data.getFaceCount());
			changed= changed == null ? new IntList() : changed;
			IntList r = RemoveDoubleFaces.removeFacesDouble(data, changed);
			if (!isValidMesh(data))
				throw new RuntimeException("Invalid mesh object after removing double faces");
			checkRemovedArrays(numFaces, data.getFaceCount(), r);
			faceMappingOut = updateFaceMappingRemovedFaces(r, faceMappingIn, faceMappingOut);
			geom.set(data);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, e.getMessage()));
		}
	}
	
	private void runRemoveCollinearVertices(CEGeometry geom) {
		try {
			int numFaces = geom.getFaceCount();
			C3DGeometryData<CEGeometry.Material> data = createDeepCopyOfData(geom);
			IntList r = RemoveColinear.removeColinearPoints(data, ANGLETOL, true, false);
			if (!isValidMesh(data))
				throw new RuntimeException("Invalid mesh after removing colliniear vertices");
			
			checkRemovedArrays(numFaces, data.getFaceCount(), r);
			faceMappingOut = updateFaceMappingRemovedFaces(r, faceMappingIn, faceMappingOut);
			geom.set(data);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, e.getMessage()));
		}
	}
	
	/**
	 * The mappings are passed in explicitly: faceMapInCopy is shifted in place, but the field
	 * faceMappingOut is replaced only when faceMapOutCopy is that same array instance;
	 * onlyFindFaces is forwarded to the split algorithm.
	 */
	public void runSplitSelfIntersect(CEGeometry geom, IntList selection, boolean onlyFindFaces,
			int[] faceMapInCopy, int[] faceMapOutCopy) {
		try {
			IntList magicSubdivSplitFaces = new IntList();
			IntList magicSubdivEndIndices = new IntList();
			
			C3DGeometryData<CEGeometry.Material> data = createDeepCopyOfData(geom); 
			
			IntList mapSelection = updateFaceListWithFaceMapping(selection, faceMapInCopy, data.getFaceCount());
			
			SplitSelfIntersectingFaces.splitSelfIntersectingFaces(data, mapSelection, onlyFindFaces, false, 
							magicSubdivSplitFaces, magicSubdivEndIndices);
			if (!isValidMesh(data))
				throw new RuntimeException("Invalid mesh after splitting self-intersecting faces");
			int[] newMapOut = updateFaceMappingAddedFaces(magicSubdivSplitFaces, magicSubdivEndIndices, 
					faceMapInCopy, faceMapOutCopy);
			if (faceMapOutCopy == faceMappingOut)
				faceMappingOut = newMapOut;
			geom.set(data);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, e.getMessage()));
		}
	}
	
	/**
	 * Intersects edges on the selected faces without updating either face mapping, then fixes
	 * duplicate vertex indices left in faces on the first vertex attribute array.
	 */
	private void runIntersectEdge(CEGeometry geom, IntList selection) {
		try {
			C3DGeometryData<CEGeometry.Material> data = createDeepCopyOfData(geom);; 

			IntList mapSelection = updateFaceListWithFaceMapping(selection, faceMappingIn, data.getFaceCount());
			AdvancedCleanup.intersectEdges(data, mapSelection, DISTANCETOL, false, null);
			
			//fix duplicate indices in faces left after intersecting edges
			data.getVertexAttr()[0] = IC3DGeometryContainerUtils.fixDuplicateIndicesInFaces(data.getVertexAttr()[0], data.getIndices()[0], data.getFaces()[0]);
			geom.set(data);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, "intersect edges: "+e.getMessage()));
		}
	}
	
	/**
	 * A null mapping starts as the identity over the current face count.
	 */
	private void initFaceMapping(int[] in, int[] out, int numFaces) {
		setInitialFaceMapping(in, out);
		if (faceMappingIn == null)
			faceMappingIn = createInitFaceMapping(numFaces);
		if (faceMappingOut == null)
			faceMappingOut = createInitFaceMapping(numFaces);
	}
	
	/**
	 * Merging runs first and zero-face removal last; the four edge steps run only when
	 * ignoreEdgeOperations is false. Each step catches its own failures, so this outer catch
	 * mainly covers setup such as initFaceMapping.
	 */
	public void cleanupShape(CEGeometry geom, int[] faceMapInCopy, int[] faceMapOutCopy,
		IntList changedFaces, boolean ignoreEdgeOperations) {
		try {
			initFaceMapping(faceMapInCopy, faceMapOutCopy, geom.getFaceCount());

			runMergeVertices(geom);
			
			if (!ignoreEdgeOperations) {
				runIntersectEdge(geom, changedFaces);
				runSplitSelfIntersect(geom, changedFaces, false, faceMappingIn, faceMappingOut);
				
				runRemoveCollinearVertices(geom);
				runRemoveDoubleFaces(geom, changedFaces);
			}
			runRemoveZeroFaces(geom);
		} catch (Throwable e) {
			log.warning(geometryErrorMessage(geom, "Processing geometry: "+e.getMessage()));
		}
	}

	private String geometryErrorMessage(CEGeometry geom, String errorMessage) {
		String msg = "Could not simplify geometry '"+geom.getName()+"' "+errorMessage;
		return msg;
	}
}

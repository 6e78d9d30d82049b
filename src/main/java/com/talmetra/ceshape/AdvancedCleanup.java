package com.talmetra.ceshape;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult;
import org.corebounce.math.IntersectionUtilities.SegmentSegment3DResult.Type;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.ArrayUtilities;

/**
 * Static helpers that change a geometry container in place. They insert vertices where face edges
 * cross, then split coplanar polygons.
 */
public final class AdvancedCleanup
{	
  /**
   * When set, the sorted intersection list is printed to standard output.
   */
  public static boolean DBG = false;

	private AdvancedCleanup()
	{
	}

  public static void cleanupComplete( IC3DGeometryContainer geoContainer, IntList scopeFaceIndices,
      IntList openFaces, boolean split2Components, SortedIntMap<IntList> splitFaceMap)
  {
  	// Intersection runs first so the coplanar split sees the inserted vertices. Only faces that
  	// took part in an intersection are split.
  	IntList intersectedFaceIndices = intersectEdges(geoContainer, scopeFaceIndices, 0.001f, split2Components, openFaces);

  	splitCoplanar(geoContainer, intersectedFaceIndices, openFaces, 0.1f, 1.0f, intersectedFaceIndices, splitFaceMap);
  }

  public static void splitCoplanar( IC3DGeometryContainer geoContainer, IntList scopeFaceIndices,
      IntList openFaces, float tol, float coplanarTol, IntList intersectedFaceIndices, SortedIntMap<IntList> splitFaceMap)
	{
  	// The graph is built over the scope faces with vertex tolerance tol. splitFaceMap receives the
  	// split results.
  	MeshLoopextractWrapper mesh = new MeshLoopextractWrapper(geoContainer);
  	mesh.buildGraphStructure(scopeFaceIndices, openFaces, tol);

    mesh.splitCoplanarPolygons(scopeFaceIndices, coplanarTol, splitFaceMap);
	}
  
  /**
   * Intersects the edges of the scope faces with the edges of the other faces.
   * Updates mesh and adds vertices at the intersection points if neccessary.
   * 
   * POSITION ATTRIBUTE (index 0) must exist
   * TEXCOORD ATTRIBUTE (index 1, if exist) must exist for each point
   * 
   * @param geoContainer
   * @param scopeFaceIndices
   *          these faces only will be checked for intersection with all others, i.e. this flags a subset of all faces
   * @param epsilon
   *          distance tolerance
   * @param split2Components
   *          if set, the scope faces are checked against all faces, otherwise only against the other scope faces
   * @param openFaces
   *          faces whose last edge (closing the loop) is ignored
   * @return indices of the faces that have intersections
   */
	public static IntList intersectEdges(IC3DGeometryContainer geoContainer, IntList scopeFaceIndices,
	    float epsilon, boolean split2Components, IntList openFaces)
	{
		final int[] firstEdgeIndices = IC3DGeometryContainerUtils.getFirstEdgeIndices(geoContainer);
		float[] position = geoContainer.getVertexAttr()[0];
		int[] indices = geoContainer.getIndices()[0];
		
		int[] faceEdgeCounts = geoContainer.getFaces()[0];
		int origFaceCount = faceEdgeCounts.length;
		
   	float[] texcoord = null;
  	
  	// Texcoords are treated as present whenever a second vertex attribute exists. They are then
  	// written for every inserted point.
  	if (geoContainer.getVertexAttr().length > 1)
  	  texcoord = geoContainer.getVertexAttr()[1];

    if (scopeFaceIndices != null)
    {
      //minimize vertex count by merging the vertices of the scope faces
      final IntList scopeVertexIndices = new IntList();
      for (int i = 0; i < scopeFaceIndices.size(); i++)
      {
        int faceIdx = scopeFaceIndices.get(i);
        int firstEdgeIdx = firstEdgeIndices[faceIdx];
        int firstVertexIndex = firstEdgeIdx;
        
        int edgeCount = geoContainer.getFaces()[0][faceIdx];
        
        for (int j = 0; j < edgeCount; j++)
        {
          int pointIdx = (firstVertexIndex + j);
          
          int origIndex = indices[pointIdx];
          scopeVertexIndices.addIfUnique(origIndex);
        }
      }

      // Only vertices referenced by scope faces are merged within epsilon. The returned array
      // replaces the position attribute, so the local reference is reread.
      float[] newPositions = IC3DGeometryContainerUtils.mergeVertices(geoContainer,
          new IC3DGeometryContainerUtils.IntFilterList(scopeVertexIndices), epsilon, false);
      geoContainer.getVertexAttr()[0] = newPositions;
      position = geoContainer.getVertexAttr()[0];
    }

		//----- compute intersections and store them
		
		final Vector3Df lineS1 = new Vector3Df();
		final Vector3Df lineE1 = new Vector3Df();
		final Vector3Df lineS2 = new Vector3Df();
		final Vector3Df lineE2 = new Vector3Df();
		
		List<IntersectionDescription> intersections = new ArrayList<IntersectionDescription>();
		
    // A face is marked before its edges are tested. Each unordered face pair is then tested once,
    // and no face is tested against itself.
    BitSet isChecked1 = new BitSet(faceEdgeCounts.length);
    
		SegmentSegment3DResult intersectionResult = new SegmentSegment3DResult();
		
		// With split2Components the scope faces are tested against every face. Otherwise they are
		// tested only against each other.
		IntList secondaryFaceIndices = split2Components ? null : scopeFaceIndices;
		
		for (int i = 0; i < ((scopeFaceIndices != null) ? scopeFaceIndices.size() : origFaceCount); i++)
		{
		  //get face index
      int currentFaceIndex1 = ((scopeFaceIndices != null) ? scopeFaceIndices.get(i) : i);
      
      int firstEdgeIndex1 = firstEdgeIndices[currentFaceIndex1];
      
      // get face size
      int edgeCount1 = geoContainer.getFaces()[0][currentFaceIndex1];

      // mark current as checked
      isChecked1.set(currentFaceIndex1);

      // A closed face of n > 2 points has n edges, including the closing one. A two-point face is
      // one segment. Open faces drop the closing edge, so an open triangle tests 2 edges.
      int vertexCount1 = edgeCount1 > 2 ? edgeCount1 : edgeCount1 - 1;
      
      if (openFaces != null && openFaces.contains(currentFaceIndex1))
      {
        vertexCount1 = edgeCount1-1;
      }
      
      //iterate over all edges
      for (int j = 0; j < vertexCount1; j++)
      {
        //store current edge as 1st line
        int pointIdx1 = firstEdgeIndex1 + j;
        
        // The modulo wraps the closing edge back to the first point. For 4 points, j = 3 pairs
        // point 3 with point 0.
        int pointIdx2 = firstEdgeIndex1 + (j+1) % edgeCount1;
        
        IC3DGeometryContainerUtils.getVertexPosition(indices[pointIdx1], position, lineS1);
        IC3DGeometryContainerUtils.getVertexPosition(indices[pointIdx2], position, lineE1);

        //check the edges of all other faces
        for (int k = 0; k < ((secondaryFaceIndices != null) ? secondaryFaceIndices.size() : origFaceCount); k++)
        {
          //get 2nd line
          int currentFaceIndex2 = ((secondaryFaceIndices != null) ? secondaryFaceIndices.get(k) : k);
          
          //skip already checked
          if (isChecked1.get(currentFaceIndex2))
            continue;
          
          int firstEdgeIndex2 = firstEdgeIndices[currentFaceIndex2];
            
          int edgeCount2 = geoContainer.getFaces()[0][currentFaceIndex2];
          
          int vertexCount2 = edgeCount2 > 2 ? edgeCount2 : edgeCount2 - 1;
          
          if (openFaces != null && openFaces.contains(currentFaceIndex2))
          {
            vertexCount2 = edgeCount2-1;
          }
          
          //iterate over 2nd lines
          for (int l = 0; l < vertexCount2; l++)
          {
            //store 2nd line
            int pointIdx3 = firstEdgeIndex2 + l;
            
            int pointIdx4 = firstEdgeIndex2 + (l+1) % edgeCount2;
            
            IC3DGeometryContainerUtils.getVertexPosition(indices[pointIdx3], position, lineS2);
            IC3DGeometryContainerUtils.getVertexPosition(indices[pointIdx4], position, lineE2);

            //check for intersection
            IntersectionUtilities.segmentSegment3D(lineS1, lineE1, lineS2, lineE2, intersectionResult);

            //only add true intersections
            if (intersectionResult.isBelowTreshhold(epsilon))
            {
              // Colinear and equal overlaps give no single crossing point, so they insert nothing.
              if (intersectionResult.type != Type.COLINEAR && intersectionResult.type != Type.EQUAL)
              {
              	// get intersection position from the first line, then specify the same position on the second line in the following entry
                Vector3Df intersectionPos = intersectionResult.getMidPoint(null);
                
                // Each hit is recorded once per face, so both faces get the point. Each record
                // holds that face's edge index and its distance from that edge's start. Both
                // records share one position object.
                IntersectionDescription intersection = new IntersectionDescription( currentFaceIndex1,  currentFaceIndex2, j, 
                                      intersectionPos, lineS1.distance(intersectionPos), intersectionResult.type);
               	intersections.add(intersection);
               	
               	intersection = new IntersectionDescription(  currentFaceIndex2,  currentFaceIndex1, l, 
                    intersectionPos, lineS2.distance(intersectionPos), intersectionResult.type);
               	
               	intersections.add(intersection);

               	if (texcoord != null)
               	{
               	  // Each face interpolates the texcoord along its own edge, because the two faces
               	  // may map the same point differently.
               	  Vector2Df t0 = IC3DGeometryContainerUtils.interpolateTexcoord(pointIdx1, pointIdx2, intersectionPos, geoContainer);
               	  Vector2Df t1 = IC3DGeometryContainerUtils.interpolateTexcoord(pointIdx3, pointIdx4, intersectionPos, geoContainer);
               	  
               	  intersections.get(intersections.size()-2).interpolatedTexcoord = t0.c;
               	  intersections.get(intersections.size()-1).interpolatedTexcoord = t1.c;
               	}
              }
            }
          }
        }
      }
		}
		
		// The insertion loop depends on this order. Edge indices refer to the face before any
		// insertion, so points must arrive per face in edge and distance order.
		Collections.sort(intersections);	//sorted from faceIndex ASC, index ASC ...
		
		if (DBG)
		{
		  System.out.println("Intersection Descriptions: ");
  		for (IntersectionDescription desc : intersections)
  		{
  			System.out.println(desc);
  		}
		}
		
		
		HashMap<Vector3Df, Integer> poslist = new HashMap<Vector3Df, Integer>();

		IntersectionDescription last = null;
		int indexShift = 0;
  	
  	IntList artificialVertexIndices = new IntList();
  	
  	Vector3Df tmp = new Vector3Df();
  	
		//add vertices and update mesh indices
		for (IntersectionDescription desc : intersections)
		{
		  // Every face named in a hit is reported. This includes shared-vertex hits and points
		  // that are later skipped or reused.
		  artificialVertexIndices.addIfUnique(desc.face);
		  
		  if (desc.type == Type.SHARED_VERTEX)
		  {
		    //faces share a point ==> no need to insert point
		    continue;
		  }

			int firstEdgeIdx = IC3DGeometryContainerUtils.getFirstEdgeIndex(desc.face, geoContainer);
			
		  //check whether point to be added coincides with a vertex of the face to be subdivided ...
			
			boolean isOnEdge = false;
			
			// A point lying within epsilon of one of this face's own vertices is not inserted.
			for (int i = 0; i < faceEdgeCounts[desc.face]; i++)
      {
      	IC3DGeometryContainerUtils.getVertexPosition(indices[firstEdgeIdx + i], position, tmp);
      	
      	if (tmp.distance(desc.intersectionPos) < epsilon)
      	{
      		isOnEdge = true;
      		break;
      	}
      }
		  
		  if (isOnEdge)
		  	continue;
			
			//reuse an already added vertex at this position
			Integer index = poslist.get(desc.intersectionPos);
			
			if (index == null)
			{
			  for (Vector3Df key : poslist.keySet())
			  {
			    if (key.distance(desc.intersectionPos) < epsilon)
			    {
						index = poslist.get(key);
					}
			  }
			}		

			//reuse a vertex of the other face at this position
			if (index == null)
			{
			  int firstEdgeIdx2 = IC3DGeometryContainerUtils.getFirstEdgeIndex(desc.otherFace, geoContainer);

			  for (int i = 0; i < faceEdgeCounts[desc.otherFace]; i++)
			  {
			    IC3DGeometryContainerUtils.getVertexPosition(indices[firstEdgeIdx2 + i], position, tmp);

			    if (tmp.distance(desc.intersectionPos) < epsilon)
			    {
			      index = indices[firstEdgeIdx2 + i];
			      break;
			    }
			  }
			}

      //need to add vertex
			if (index == null)
			{
        // The appended array becomes the position attribute. The new index is the point count
        // minus one, so 30 floats give index 9.
        position = ArrayUtilities.append(position, desc.intersectionPos.c);
        geoContainer.getVertexAttr()[0] = position;
        index = position.length / 3 - 1;

				poslist.put(desc.intersectionPos, index);
			}
			
			// Each insertion into a face shifts its later points by one, so repeated inserts add a
			// running count. The count resets when the face changes. Skipped entries change
			// neither the count nor last. Example: two hits on edge 2 are inserted at positions 3
			// and 4.
			if (last != null)
			{
				if (last.face == desc.face)
					indexShift += 1;
				else
					indexShift = 0;
			}
			
      float[] newTexcoord = null;
      
			int texcoordIndex = 0;
			
      if (texcoord != null)
      {
        // A texcoord is appended even when the position was reused. Texcoord indices therefore
        // grow apart from vertex indices.
        newTexcoord = ArrayUtilities.append(texcoord, desc.interpolatedTexcoord);
        geoContainer.getVertexAttr()[1] = newTexcoord;
        texcoordIndex = newTexcoord.length / 2 - 1;
      }
			

      IC3DGeometryContainerUtils.addIndexToFace(desc.face, desc.index + indexShift + 1, -1, index, texcoordIndex,
          geoContainer);

			last = desc;
      
      //update local refs
      position = geoContainer.getVertexAttr()[0];
      indices = geoContainer.getIndices()[0];
      faceEdgeCounts = geoContainer.getFaces()[0];

      int currentFaceCount = faceEdgeCounts.length;

      texcoord = (geoContainer.getVertexAttr().length > 1) ? geoContainer.getVertexAttr()[1] : null;
		}		
		
		return artificialVertexIndices;
	}
	
	/**
	 * One crossing as seen from one face. It holds the face, the face it crosses, the edge index
	 * on this face, the point, and the point's distance from that edge's start.
	 */
	private static class IntersectionDescription implements Comparable<IntersectionDescription>
  {
    private int face;
    private int otherFace;
    private int index;
    
    private Vector3Df intersectionPos;
    private float lineStartPositionDist;
    
    private Type type;
    
    /**
     * only set if texcoords exist
     */
    private float[] interpolatedTexcoord;
    
    public IntersectionDescription( int face,  int otherFace, int index, 
        Vector3Df intersectionPos,  float lineStartPositionDist, Type type )
    {
      this.face = face;
      this.otherFace = otherFace;
      this.index = index;
      this.intersectionPos = intersectionPos;
      this.lineStartPositionDist = lineStartPositionDist;
      this.type = type;
    }
    
    /**
     * Collections.sort is stable, so entries comparing equal keep their discovery order.
     */
    @Override
    public int compareTo(IntersectionDescription o)
    {
      /*
       * order:
       * 
       * face ASC
       * if same face:
       *    index ASC
       *    if same index:
       *        same position object                 ==
       *        distance from edge start ASC
       */
      
      if (face != o.face)
        return face < o.face ? -1 : 1;
      else if (index != o.index)
        return index < o.index ? -1 : 1;
      else if (o.intersectionPos == intersectionPos)
        return 0;
      else if (lineStartPositionDist != o.lineStartPositionDist)
        return lineStartPositionDist < o.lineStartPositionDist ? -1 : 1;
      else
        return 0;
    }
    
    @Override
    public String toString()
    {
      if (interpolatedTexcoord != null)
        return "face " + face + " index " + index + " otherFace " + otherFace + " pos " + intersectionPos + " txc "
            + interpolatedTexcoord[0] + ", " + interpolatedTexcoord[1] + " type " + type;
      else 
        return "face " + face + " index " + index + " otherFace " + otherFace + " pos " + intersectionPos + " type " + type;
    }
  }

}

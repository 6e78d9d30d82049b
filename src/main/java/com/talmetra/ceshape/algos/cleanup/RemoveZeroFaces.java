/*
 * Marks each face whose 3D polygon area is below areaMin and returns the marked face indices.
 * Unless collectOnly is set, it also deletes those faces, back to front, and then drops vertices
 * that no index refers to.
 */
package com.talmetra.ceshape.algos.cleanup;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Utilities3D;

public final class RemoveZeroFaces
{
  private RemoveZeroFaces()
  {
  }

  public static IntList removeFacesZero(final IC3DGeometryContainer geometry, final float areaMin, final boolean collectOnly)
  {
    final IntList removed = new IntList();
    List vertsFromFace = new ArrayList<>();
    final float[] verts = geometry.getVertexAttr()[0];
    final int[] faceIndices = geometry.getIndices()[0];
    final int[] faces = geometry.getFaces()[0];

    float area = 0;
    // faces holds a vertex count per face. indices1 advances by that count and indices0 catches up
    // while positions are read, so each face reads the next consecutive slice of the index array.
    // Example: counts 3 and 4 read slots 0-2, then 3-6.
    for (int z = 0, indices0 = 0, indices1 = 0, finalFace = faces.length; z < finalFace; z++)
    {
      indices1 += faces[z];
      vertsFromFace.clear();
      while (indices0 < indices1)
      {
        vertsFromFace.add(IC3DGeometryContainerUtils.getVertexPosition(faceIndices[indices0++], verts));
      }
      area = GeometryUtilities.areaPolygon3D(vertsFromFace);
      if (area < areaMin)
      {
        removed.add(z);
      }
    }
    int remFacesReverse;
    if (!collectOnly && (remFacesReverse = removed.size()) > 0)
    {
      for (int i = remFacesReverse - 1; i >= 0; --i)
      {
        IC3DGeometryContainerUtils.removeFace(removed.get(i), geometry);
      }
      geometry.getVertexAttr()[0] = Utilities3D.removeUnreferencedVertices(
          geometry.getVertexAttr()[0],
          geometry.getIndices()[0]);
    }
    return removed;
  }
}

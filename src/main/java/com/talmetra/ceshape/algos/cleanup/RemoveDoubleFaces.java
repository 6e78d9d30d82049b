/*
 * Finds pairs of faces in a geometry container whose vertex index rings describe the same polygon,
 * keeps one face of each pair and deletes the other. Every face is compared against every later
 * face with sameIndices while the face list stays untouched. Hole relations are adjusted on a
 * HoleHelper built from the third face array, which is written back only when something was
 * removed. Deletions run afterwards, from the highest index down.
 */
package com.talmetra.ceshape.algos.cleanup;

import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.util.ArrayUtilities;

public final class RemoveDoubleFaces
{
  private RemoveDoubleFaces()
  {
  }

  // checks whether both index rings describe the same polygon, in either winding direction
  private static boolean sameIndices(final int[] indices0, final int[] indices1)
  {
    if (indices0.length != indices1.length || indices0.length < 1)
    {
      return false;
    }

    final int size = indices0.length;
    if (size < 2)
    {
      if (indices0[0] == indices1[0])
      {
        return true;
      } else
      {
        return false;
      }
    }
    // The rotation is found by locating indices0's first entry in indices1, and the neighbour of
    // that match gives the winding. Example: [1,2,3] against [3,2,1] finds 1 at position 2. The
    // next slot holds 3 but the previous one holds 2, so dir is -1, and position (2-2+3)%3 = 0
    // holds 3, which matches.
    final int fst = indices0[0];

    int find = -1;
    for (int i = 0; i < size; i++)
    {
      if (indices1[i] == fst)
      {
        find = i;
        break;
      }
    }
    if (find < 0)
    {
      return false;
    }
    int dir = 0;
    if (indices1[(find + 1) % size] == indices0[1])
    {
      dir = 1;
    } else if (indices1[(find - 1 + size) % size] == indices0[1])
    {
      dir = -1;
    }
    if (dir == 0)
    {
      return false;
    }
    for (int i = 2; i < size; i++)
    {
      if (indices1[(find + (i * dir) + size) % size] != indices0[i])
      {
        return false;
      }
    }
    return true;
  }

  public static IntList removeFacesDouble(
      final IC3DGeometryContainer geometry,
      final IntList selectedFaces)
  {
    final IntList removed = new IntList();
    // find faces whose indices are double
    final int[] faceIndices = geometry.getIndices()[0];
    final int[] faces = geometry.getFaces()[0];
    final IC3DGeometryContainerUtils.HoleHelper holeHelper = new IC3DGeometryContainerUtils.HoleHelper(geometry.getFaces()[2]);
    final int faceCount = faces.length;

    for (int z0 = 0; z0 < faceCount; z0++)
    {
      final int[] fi0 = IC3DGeometryContainerUtils.getFaceIndices(z0, geometry);
      for (int z1 = z0 + 1; z1 < faceCount; z1++)
      {
        final int[] fi1 = IC3DGeometryContainerUtils.getFaceIndices(z1, geometry);
        if (sameIndices(fi0, fi1))
        {
          // keep the selected face, remove the other one
          final int c = selectedFaces.contains(z1) ? z0 : z1;
          final int d = c == z1 ? z0 : z1;

          // When the kept face is an unfilled hole but the removed one is not, the kept face is
          // detached from its outer face and related to it again with the flag set, and its index
          // range is reversed in place to flip its winding. When only the removed face was inner,
          // the kept face is related to that face's outer face instead.
          if (holeHelper.isUnfilledHole(d) && !holeHelper.isUnfilledHole(c))
          {
            final int oldOuter = holeHelper.getParentOuter(d);
            holeHelper.removeHole(d);
            holeHelper.setHoleRelation(oldOuter, d, true);
            final int start = IC3DGeometryContainerUtils.getFirstEdgeIndex(d, geometry);
            final int end = IC3DGeometryContainerUtils.getFirstEdgeIndex(d + 1, geometry);
            ArrayUtilities.reverseArrayRange(faceIndices, start, end);
          } else if (!holeHelper.isInner(d) && holeHelper.isInner(c))
          {
            holeHelper.setHoleRelation(holeHelper.getParentOuter(c), d, true);
          }

          removed.addIfUnique(c);
        }
      }
    }
    final int remFacesReverse = removed.size();
    if (remFacesReverse > 0)
    {
      geometry.getFaces()[2] = holeHelper.createArray();
      removed.sort();
      // The list is sorted ascending and removed back to front, so no removal shifts an index
      // still waiting to be removed.
      for (int i = remFacesReverse - 1; i >= 0; --i)
      {
        IC3DGeometryContainerUtils.removeFace(removed.get(i), geometry);
      }
      return removed;
    }
    return removed;
  }
}

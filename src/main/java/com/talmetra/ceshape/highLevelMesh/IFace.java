/*
 * Mesh face whose edges are walked through a cyclic iterator.
 */
package com.talmetra.ceshape.highLevelMesh;

public interface IFace extends IAdjacency
{
	CyclicIterator<IEdge> getEdges();
}

/*
 * Element that exposes its neighbouring edges, faces and vertices as cyclic iterators.
 */
package com.talmetra.ceshape.highLevelMesh;

public interface IAdjacency
{
	CyclicIterator<IAdjacency> getAdjacentEdges();
	CyclicIterator<IAdjacency> getAdjacentFaces();
	CyclicIterator<IAdjacency> getAdjacentVertices();
}

/*
 * Mesh edge, with access to its two endpoint vertices.
 */
package com.talmetra.ceshape.highLevelMesh;

public interface IEdge extends IAdjacency
{
	IVertex getVertex0();
	IVertex getVertex1();
}

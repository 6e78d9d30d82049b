package com.talmetra.ceshape.highLevelMesh;

import java.util.Iterator;
import java.util.List;

import org.corebounce.math.Vector3Df;

public interface IHighLevelMesh
{
	Iterator<IVertex> getVertices(); // all vertices

	Iterator<IFace> getFaces(); // all faces

	Iterator<IEdge> getEdges();
	
	/**
	 * This will stop the mesh from updating, until commitEdits() is called.
	 */
	void startEdits();
	
	/**
	 * Performs all ops to the mesh since the call to startEdits().
	 */
	void commitEdits();
	
	/**
	 * Additions made between startEdits and commitEdits take effect only when commitEdits is
	 * called.
	 */
	public IVertex addVertex(Vector3Df pos);
	
	public IEdge addEdge(IVertex source, IVertex target);
	
	public IVertex addFace(List<IEdge> edges);
}

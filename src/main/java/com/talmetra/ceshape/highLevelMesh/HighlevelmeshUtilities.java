/*
 * Helpers that build elements of a high-level mesh through its interface.
 */
package com.talmetra.ceshape.highLevelMesh;

import java.util.List;

import org.corebounce.math.Vector3Df;

public class HighlevelmeshUtilities
{
	IEdge addEdge(IHighLevelMesh mesh, Vector3Df v0, Vector3Df v1)
	{
		// Each endpoint goes through addVertex. Whether an existing vertex is reused is up to the
		// mesh.
		IVertex iv0 = mesh.addVertex(v0);
		IVertex iv1 = mesh.addVertex(v1);
		
		IEdge e = mesh.addEdge(iv0, iv1);
		
		return e;
	}

	IEdge addFace(IHighLevelMesh mesh, List<Vector3Df> vertices)
	{
		return null;
	}
}

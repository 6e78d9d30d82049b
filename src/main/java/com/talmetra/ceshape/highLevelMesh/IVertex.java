/*
 * Mesh vertex that exposes its position as a float vector.
 */
package com.talmetra.ceshape.highLevelMesh;

import org.corebounce.math.Vector3Df;

public interface IVertex extends IAdjacency
{
	Vector3Df getPosition();
}

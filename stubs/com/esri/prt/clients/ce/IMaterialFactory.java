// Stands in for the host application's com.esri.prt.clients.ce.IMaterialFactory.
package com.esri.prt.clients.ce;

/** Makes the materials for a mesh's texture names (null = untextured). */
public interface IMaterialFactory<M> {
	M[] create(String[] textureNames);
}

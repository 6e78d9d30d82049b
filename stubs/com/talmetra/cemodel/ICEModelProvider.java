// Stands in for the host application's com.talmetra.cemodel.ICEModelProvider.
package com.talmetra.cemodel;

/** An object that belongs to a scene. */
public interface ICEModelProvider {
	CEModel getModel();
}

// Stands in for the host application's com.talmetra.cemodel.ICELayerObject.
package com.talmetra.cemodel;

/** An object held by a layer. */
public interface ICELayerObject {
	CELayer getLayer();
}

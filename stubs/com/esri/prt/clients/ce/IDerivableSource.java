// Stands in for the host application's com.esri.prt.clients.ce.IDerivableSource.
package com.esri.prt.clients.ce;

/** The source of a derivation (a shape or a static model). */
public interface IDerivableSource extends IAttributeObject {
	String getLabel();

	/** The layer that holds the source. */
	Object getContainer();
}

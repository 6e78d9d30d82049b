// Stands in for the host application's com.esri.prt.clients.ce.IDerivable.
package com.esri.prt.clients.ce;

/** Something the engine generates a model from. */
public interface IDerivable {
	IDerivableSource getDerivableSource();

	void setDeriveAutomatically(boolean auto);

	void disposeDerivationContext();
}

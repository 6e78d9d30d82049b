// Stands in for the host application's com.esri.prt.clients.ce.DerivationContext.
package com.esri.prt.clients.ce;

/** The generation state of one derivable. */
public class DerivationContext {
	private final IDerivable derivable;

	public DerivationContext(IDerivable derivable) {
		this.derivable = derivable;
	}

	public IDerivable getDerivable() {
		return derivable;
	}
}

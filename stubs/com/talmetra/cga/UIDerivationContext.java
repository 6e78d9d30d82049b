// Stands in for the host application's com.talmetra.cga.UIDerivationContext.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;

import org.corebounce.lib3d2.buffers.C3DGeometry;

/** The derivation context of a derivable shown in the scene. */
public class UIDerivationContext extends DerivationContext {
	public UIDerivationContext(IDerivable derivable) {
		super(derivable);
	}

	/** Temporary geometry shown while deriving (no models are generated here, so there is none). */
	public abstract static class C3DDummyGeometry extends C3DGeometry<CEGeometry.Material> {
	}
}

// Stands in for the host application's com.esri.prt.clients.ce.IUIDerivable.
package com.esri.prt.clients.ce;

/** A derivable that the user edits in the scene (a shape). */
public interface IUIDerivable extends IDerivable {
}

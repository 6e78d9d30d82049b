// Stands in for the host application's com.esri.prt.clients.ce.IAttributeObject.
package com.esri.prt.clients.ce;

/** An object that carries attributes, identified in attribute maps by its UUID. */
public interface IAttributeObject {
	String getUUID();
}

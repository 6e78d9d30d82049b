// Stands in for the host application's com.esri.lang.cga.CGABackendInfo.
package com.esri.lang.cga;

public class CGABackendInfo {
	/** Value types of attributes and attribute layers. */
	public enum Type {
		FLOAT, STRING, BOOL
	}
}

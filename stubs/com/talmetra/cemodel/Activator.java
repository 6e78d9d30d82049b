// Stands in for the host application's com.talmetra.cemodel.Activator.
package com.talmetra.cemodel;

import org.corebounce.rcp.Log;

public class Activator {
	/** The plug-in that holds the layer icons. */
	public static final String ID = "com.talmetra.cemodel";
	private static final Activator plugin = new Activator();
	public final Log log = Log.get(Activator.class);

	public static Activator getDefault() {
		return plugin;
	}
}

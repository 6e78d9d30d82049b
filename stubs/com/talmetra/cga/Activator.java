// Stands in for the host application's com.talmetra.cga.Activator.
package com.talmetra.cga;

import org.corebounce.rcp.Log;

public class Activator {
	private static final Activator plugin = new Activator();
	public final Log log = Log.get(Activator.class);

	public static Activator getDefault() {
		return plugin;
	}
}

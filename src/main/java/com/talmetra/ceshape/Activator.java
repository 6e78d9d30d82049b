/*
 * Holds the plug-in's log and shared instance; every constructed Activator registers itself as the
 * shared instance, so the most recently constructed one is what getDefault returns.
 */
package com.talmetra.ceshape;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {
	
	// The plug-in ID
	public static final String ID = IDUtilities.id(Activator.class);
	public Log log = Log.get(this);
	// The shared instance
	private static Activator plugin;
	
	
	public Activator() {
		setPlugin(this);
	}
	
	private static void setPlugin(Activator plugin){
		Activator.plugin = plugin; 
	}
	
	/**
	 * Retrieve singleton instance.
	 * 
	 * @return the shared instance.
	 */
	public static Activator getDefault() {
		// When nothing has been constructed yet, a warning goes to stderr and a fresh instance is
		// built, which registers itself through the constructor.
		if(plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			
			setPlugin(new Activator());
		}
		return plugin;
	}
	
	
}

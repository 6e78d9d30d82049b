// Stands in for the host application's org.corebounce.script.ScriptControl.
package org.corebounce.script;

public class ScriptControl {
	/** True while a script runs on the SWT thread; the stand-in has no workbench, so dialogs are skipped. */
	public static boolean isSWTScriptExecution() {
		return true;
	}
}

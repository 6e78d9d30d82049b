// Stands in for the host application's com.talmetra.ceui.editors.CEModelEditor.
package com.talmetra.ceui.editors;

/** The scene editor; there is no editor window here. */
public class CEModelEditor {
	public static CEModelEditor getCurrentCEEditor() {
		return null;
	}
}

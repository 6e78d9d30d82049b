// Stands in for the host application's org.corebounce.ui.hid.IToolOptionRow.
package org.corebounce.ui.hid;

/** One row of a tool's options panel: a toggle, a typed value, both, a button, a sub-toolbar or a separator. */
public interface IToolOptionRow {
	enum Type {
		SEPARATOR, TOOLBAR, TOGGLE, VALUE, TOGGLE_AND_VALUE, BUTTON
	}

	Type getType();

	String getLabel();

	String getToolbarId();

	boolean getToggleValue();

	void setToggleValue(boolean value);

	Object getValue();

	/** A typed value; ignored unless validate accepts it. */
	void setStringValue(String value);

	/** A button press hands its value here. */
	void setValue(Object value);

	boolean isEnabled();
}

// Stands in for the host application's org.corebounce.ui.hid.ToolOptionRow.
package org.corebounce.ui.hid;

/**
 * A row of the options panel. The panel calls the public setters, which keep the value and call the *Impl hooks
 * that tools override; getters that tools override show the tool's own state.
 */
public class ToolOptionRow implements IToolOptionRow {
	private final String label;
	private final String shortcut;
	private final String valueId;
	private final String toggleId;
	private boolean toggle;
	private Object value;

	public ToolOptionRow() {
		this(null, null, null, null);
	}

	public ToolOptionRow(String label, String valueId, String toggleId) {
		this(label, null, valueId, toggleId);
	}

	public ToolOptionRow(String label, String shortcut, String valueId, String toggleId) {
		this.label = label;
		this.shortcut = shortcut;
		this.valueId = valueId;
		this.toggleId = toggleId;
	}

	/** "text (shortcut)", or the text alone without a shortcut. */
	public static String createTooltip(String text, String shortcut) {
		return shortcut == null || shortcut.isEmpty() ? text : text + " (" + shortcut + ")";
	}

	@Override
	public Type getType() {
		if (valueId != null)
			return toggleId != null ? Type.TOGGLE_AND_VALUE : Type.VALUE;
		return toggleId != null ? Type.TOGGLE : Type.SEPARATOR;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getToolbarId() {
		return null;
	}

	@Override
	public boolean getToggleValue() {
		return toggle;
	}

	@Override
	public void setToggleValue(boolean value) {
		toggle = value;
		setToggleValueImpl(value);
	}

	protected void setToggleValueImpl(boolean value) {
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setStringValue(String value) {
		if (!validate(value))
			return;
		this.value = value;
		setStringValueImpl(value);
	}

	protected void setStringValueImpl(String value) {
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
		setValueImpl(value);
	}

	protected void setValueImpl(Object value) {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public boolean validate(String value) {
		return value != null;
	}

	public String getTooltip() {
		return createTooltip(label, shortcut);
	}

	public String getTextTooltip() {
		return label;
	}
}

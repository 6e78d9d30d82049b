// Stands in for the host application's org.corebounce.lib3d2.ui.tools.ConstrainedLengthToolOption.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.ui.hid.ToolOptionRow;

/**
 * A typed length (NaN = none). Its option row shows the typed length, or the provider's current one while none is
 * typed; a typed value sets and switches on the constraint (and is passed to the provider), the toggle switches
 * it on at the current length or off.
 */
public class ConstrainedLengthToolOption {
	private final IConstrainedLengthProvider provider;
	private float length = Float.NaN;
	private ToolOptionRow row;

	public ConstrainedLengthToolOption(IConstrainedLengthProvider provider) {
		this.provider = provider;
	}

	public boolean hasLengthConstraint() {
		return !Float.isNaN(length);
	}

	public float getLengthConstraint() {
		return length;
	}

	public void setLengthConstraint(float length) {
		this.length = length;
	}

	public ToolOptionRow getLengthConstraintToolOption(String label, String valueId, String toggleId) {
		if (row == null)
			row = new ToolOptionRow(label, valueId, toggleId) {
				@Override
				public Object getValue() {
					return hasLengthConstraint() ? length : provider.getConstrainableLength();
				}

				@Override
				public boolean getToggleValue() {
					return hasLengthConstraint();
				}

				@Override
				protected void setToggleValueImpl(boolean on) {
					float current = provider.getConstrainableLength();
					setLengthConstraint(on && current > 0 ? current : Float.NaN);
				}

				@Override
				public boolean validate(String value) {
					try {
						float f = Float.parseFloat(value.trim());
						return f > 0 && !Float.isInfinite(f);
					} catch (NumberFormatException | NullPointerException e) {
						return false;
					}
				}

				@Override
				protected void setStringValueImpl(String value) {
					setLengthConstraint(Float.parseFloat(value.trim()));
					provider.setConstrainableLength(length);
				}
			};
		return row;
	}
}

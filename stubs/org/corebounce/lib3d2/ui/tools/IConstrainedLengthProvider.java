// Stands in for the host application's org.corebounce.lib3d2.ui.tools.IConstrainedLengthProvider.
package org.corebounce.lib3d2.ui.tools;

/** A tool with a length the user can type: it shows the current one and is told of a typed one. */
public interface IConstrainedLengthProvider {
	float getConstrainableLength();

	void setConstrainableLength(float length);
}

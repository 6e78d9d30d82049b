// Stands in for the host application's org.corebounce.caf.ITypeLabelProvider.
package org.corebounce.caf;

import org.eclipse.swt.graphics.Image;

/** Gives the icon and the label of an object's type. */
public interface ITypeLabelProvider {
	enum ImageSize {
		SMALL_16x16, WIDE_42x32
	}

	Image getTypeImage(ImageSize size);

	String getTypeLabel();
}

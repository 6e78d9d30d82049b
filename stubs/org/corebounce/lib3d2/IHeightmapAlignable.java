// Stands in for the host application's org.corebounce.lib3d2.IHeightmapAlignable.
package org.corebounce.lib3d2;

public interface IHeightmapAlignable {
	enum EAlignFunction {
		TRANSLATE_TO_MAX
	}
}

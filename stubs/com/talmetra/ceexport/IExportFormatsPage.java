// Stands in for the host application's com.talmetra.ceexport.IExportFormatsPage.
package com.talmetra.ceexport;

/** The wizard page where the export format and its settings are chosen. */
public interface IExportFormatsPage {
	/** What an export wizard exports. */
	enum Type {
		INITIAL_SHAPES
	}

	/** The local path of the file to write. */
	String getPath();
}

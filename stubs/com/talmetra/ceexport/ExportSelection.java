// Stands in for the host application's com.talmetra.ceexport.ExportSelection.
package com.talmetra.ceexport;

import java.util.ArrayList;

/** The objects to export, in export order. */
public class ExportSelection extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;
}

// Stands in for the host application's com.talmetra.ceexport.ExportResult.
package com.talmetra.ceexport;

public class ExportResult {
	private final boolean successful;

	public ExportResult(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}
}

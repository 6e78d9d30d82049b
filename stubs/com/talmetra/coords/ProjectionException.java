// Stands in for the host application's com.talmetra.coords.ProjectionException.
package com.talmetra.coords;

public class ProjectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProjectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

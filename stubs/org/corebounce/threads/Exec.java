// Stands in for the host application's org.corebounce.threads.Exec.
package org.corebounce.threads;

/** How a piece of work is run: in the calling thread, or in the background. */
public enum Exec {
	SYNC, ASYNC
}

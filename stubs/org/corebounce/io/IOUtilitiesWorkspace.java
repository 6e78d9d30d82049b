// Stands in for the host application's org.corebounce.io.IOUtilitiesWorkspace.
package org.corebounce.io;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.IResource;

/**
 * One re-entrant lock a resource. Not an Eclipse scheduling rule, so the holder may still run workspace
 * operations that need a wider rule (e.g. IProject.setDescription).
 */
public class IOUtilitiesWorkspace {
	private static final Map<IResource, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	public static boolean tryLock(IResource res, long timeoutMs) {
		try {
			return LOCKS.computeIfAbsent(res, r -> new ReentrantLock()).tryLock(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static void unlock(IResource res) {
		ReentrantLock lock = LOCKS.get(res);
		if (lock != null && lock.isHeldByCurrentThread())
			lock.unlock();
	}
}

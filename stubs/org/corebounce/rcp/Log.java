// Stands in for the host application's org.corebounce.rcp.Log: messages go to stderr.
package org.corebounce.rcp;

public class Log {
	private final String name;

	private Log(String name) {
		this.name = name;
	}

	public static Log get(Object owner) {
		return new Log(owner instanceof Class ? ((Class<?>) owner).getName() : owner.getClass().getName());
	}

	public void info(Object message) {
		print("INFO", message, null);
	}

	public void warning(Object message) {
		print("WARNING", message, null);
	}

	public void warning(Object message, Throwable t) {
		print("WARNING", message, t);
	}

	public void severe(Object message, Throwable t) {
		print("SEVERE", message, t);
	}

	public void severeNoDialog(Throwable t) {
		print("SEVERE", t, t);
	}

	private void print(String level, Object message, Throwable t) {
		System.err.println(level + " [" + name + "] " + (message instanceof Throwable ? message.toString() : message));
		if (t != null || message instanceof Throwable)
			(t != null ? t : (Throwable) message).printStackTrace();
	}
}

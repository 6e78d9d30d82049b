// Stands in for the host application's org.corebounce.script.ScriptTypesRegistry.
package org.corebounce.script;

public class ScriptTypesRegistry {
	/** A script type: its name, Java class, description and default instance. */
	public static class TypeInfo {
		public final String name;
		public final Class<?> type;
		public final String description;
		public final Object defaultInstance;
		public final boolean flag1;
		public final boolean flag2;

		public TypeInfo(String name, Class<?> type, String description, Object defaultInstance, boolean flag1, boolean flag2) {
			this.name = name;
			this.type = type;
			this.description = description;
			this.defaultInstance = defaultInstance;
			this.flag1 = flag1;
			this.flag2 = flag2;
		}
	}
}

// Stands in for the host application's org.corebounce.script.IExtendingScriptType.
package org.corebounce.script;

import java.util.Map;

/** A settings type that offers further script types, keyed by id. */
public interface IExtendingScriptType {
	Map<String, ScriptTypesRegistry.TypeInfo> getTypeInfos();
}

// Stands in for the host application's com.talmetra.cga.ScriptInterfaceCGA.
package com.talmetra.cga;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.talmetra.cemodel.CEGeometryLayer;

import org.eclipse.core.commands.ExecutionException;

public class ScriptInterfaceCGA {
	/** A script argument as a list: the elements of a collection or array, the objects of a shape layer, or the object. */
	public static List<Object> expandToList(Object o) {
		List<Object> r = new ArrayList<>();
		if (o == null)
			return r;
		if (o instanceof Iterable<?> it)
			it.forEach(r::add);
		else if (o instanceof Object[] a)
			r.addAll(List.of(a));
		else if (o instanceof CEGeometryLayer<?> l)
			r.addAll(l.getLayerObjects());
		else
			r.add(o);
		return r;
	}

	public static Set<Object> expandToSet(Object o) {
		return new LinkedHashSet<>(expandToList(o));
	}

	/** Throws when a collection or array is passed where one object is expected. */
	public static void requireScalar(Object o, String argName) throws ExecutionException {
		if (o instanceof Iterable<?> || o instanceof Object[])
			throw new ExecutionException("Argument '" + argName + "' must be a single object, not a collection.");
	}
}

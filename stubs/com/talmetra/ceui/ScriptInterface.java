// Stands in for the host application's com.talmetra.ceui.ScriptInterface.
package com.talmetra.ceui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import com.talmetra.cemodel.CEAbstractAlgoAttributes;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.commands.CEAlgoCommand;
import com.talmetra.cga.ScriptInterfaceCGA;

import org.corebounce.caf.AdaptableField;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ScriptInterface {
	/**
	 * Runs an algorithm command in batch on the script's objects. settings: null (the defaults), an instance of the
	 * attributes class, or a map from setting names (@AdaptableField names or field names) to values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void runAlgo(Class<? extends CEAlgoCommand<?, ?>> commandClass, Class<? extends CEAbstractAlgoAttributes> attributesClass,
			Object objects, Object settings) throws ExecutionException {
		try {
			CEAbstractAlgoAttributes attributes = attributesClass.isInstance(settings) ? (CEAbstractAlgoAttributes) settings
					: attributesClass.getConstructor().newInstance();
			if (settings instanceof Map<?, ?> m)
				for (Map.Entry<?, ?> e : m.entrySet())
					set(attributes, String.valueOf(e.getKey()), e.getValue());
			CEAlgoCommand command;
			try {
				command = commandClass.getConstructor(attributesClass).newInstance(attributes);
			} catch (NoSuchMethodException e) {
				command = commandClass.getConstructor().newInstance();
			}
			command.execute(CEModelProvider.getDefault().getCurrentModel(), new NullProgressMonitor(), ScriptInterfaceCGA.expandToSet(objects), attributes);
		} catch (ExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException("Could not run " + commandClass.getSimpleName(), e);
		}
	}

	/** Sets the setting with that name: a public field, or the setter of a getter/setter pair. */
	private static void set(Object attributes, String name, Object value) throws ReflectiveOperationException, ExecutionException {
		for (Field f : attributes.getClass().getFields()) {
			AdaptableField a = f.getAnnotation(AdaptableField.class);
			if (a != null && a.name().equals(name) || f.getName().equals(name)) {
				f.set(attributes, convert(value, f.getType()));
				return;
			}
		}
		for (Method m : attributes.getClass().getMethods()) {
			AdaptableField a = m.getAnnotation(AdaptableField.class);
			if (m.getParameterCount() == 1 && (a != null && a.name().equals(name) || m.getName().equals("set" + name))) {
				m.invoke(attributes, convert(value, m.getParameterTypes()[0]));
				return;
			}
		}
		throw new ExecutionException("Unknown setting '" + name + "' of " + attributes.getClass().getSimpleName());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v, Class<?> type) {
		if (v instanceof Number n) {
			if (type == float.class || type == Float.class)
				return n.floatValue();
			if (type == int.class || type == Integer.class)
				return n.intValue();
			if (type == double.class || type == Double.class)
				return n.doubleValue();
		}
		if (type.isEnum() && v instanceof String s)
			for (Object c : type.getEnumConstants())
				if (((Enum) c).name().equals(s) || c.toString().equals(s))
					return c;
		return v;
	}
}

// Stands in for the host application's com.talmetra.cemodel.CEObjectAttributeMap.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.esri.prt.clients.ce.IAttributeObject;

/**
 * Attributes of scene objects, keyed by the object's UUID, then by attribute key. Sub-object attributes (e.g. the
 * street width of edge 3) are entries of the object with their own keys (see StreetWidthUtils).
 */
public class CEObjectAttributeMap {
	private final Map<String, Entry> entries = new LinkedHashMap<>();

	private static final class Entry {
		IAttributeObject object;
		final Map<String, Object> values = new LinkedHashMap<>();
	}

	private Entry entry(String uuid, IAttributeObject object) {
		Entry e = entries.computeIfAbsent(uuid, k -> new Entry());
		if (object != null)
			e.object = object;
		return e;
	}

	private static String uuid(Object object) {
		return object instanceof IAttributeObject a ? a.getUUID() : String.valueOf(object);
	}

	/** Copies all attributes of object srcId in src to object dstId in dst. */
	public static void copy(String srcId, CEObjectAttributeMap src, String dstId, CEObjectAttributeMap dst) {
		Entry s = src.entries.get(srcId);
		if (s == null)
			return;
		Entry d = dst.entry(dstId, null);
		if (d.object == null && srcId.equals(dstId))
			d.object = s.object;
		d.values.putAll(s.values);
	}

	/** Copies all attributes of object from to object to. */
	public void copy(String from, String to) {
		copy(from, this, to, this);
	}

	/** Copies the attributes of the object into this map, and registers it. */
	void copyFrom(IAttributeObject src, CEObjectAttributeMap from, IAttributeObject dst) {
		Entry d = entry(dst.getUUID(), dst);
		Entry s = from.entries.get(src.getUUID());
		if (s != null)
			d.values.putAll(s.values);
	}

	public void putNoUpdate(Object object, String key, Object value) {
		entry(uuid(object), object instanceof IAttributeObject a ? a : null).values.put(key, value);
	}

	public Object get(Object object, String key) {
		Entry e = entries.get(uuid(object));
		return e == null ? null : e.values.get(key);
	}

	/** The keys of the object's attributes. */
	List<String> keys(Object object) {
		Entry e = entries.get(uuid(object));
		return e == null ? new ArrayList<>() : new ArrayList<>(e.values.keySet());
	}

	void remove(Object object, String key) {
		Entry e = entries.get(uuid(object));
		if (e != null)
			e.values.remove(key);
	}

	/** Writes every entry of this map into target (replacing the values of the same keys). */
	public void copyInto(CEObjectAttributeMap target) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			Entry d = target.entry(e.getKey(), e.getValue().object);
			d.values.putAll(e.getValue().values);
		}
	}

	/** Removes from target every key that this map holds. */
	void removeFrom(CEObjectAttributeMap target) {
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			Entry d = target.entries.get(e.getKey());
			if (d != null)
				d.values.keySet().removeAll(e.getValue().values.keySet());
		}
	}

	/** Tells the object's derived (generated) model that its attributes changed; nothing is derived here. */
	public void update(IAttributeObject object) {
	}

	/** The objects that have entries. */
	public Iterable<IAttributeObject> getObjects(CEModel model) {
		List<IAttributeObject> r = new ArrayList<>();
		for (Entry e : entries.values())
			if (e.object != null)
				r.add(e.object);
		return r;
	}
}

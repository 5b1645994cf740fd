// Stand-in for Integration Server's IData: an ordered key/value document, read and written through its cursor.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class IData {
	final List<String> keys = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}

	/** Appends key with value; returns this document. */
	public IData add(String key, Object value) {
		keys.add(key);
		values.add(value);
		return this;
	}

	/** The value of the first key of that name, or null. */
	public Object get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}
}

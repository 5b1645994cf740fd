// Stand-in for Integration Server's IDataCursor: a position in an IData, before its first entry when new.
package com.wm.data;

public class IDataCursor {
	private final IData doc;
	private int index = -1;

	IDataCursor(IData doc) {
		this.doc = doc;
	}

	public boolean first(String key) {
		int i = doc.keys.indexOf(key);
		if (i >= 0) {
			index = i;
		}
		return i >= 0;
	}

	public boolean next() {
		if (!hasMoreData()) {
			return false;
		}
		index++;
		return true;
	}

	public boolean last() {
		index = doc.keys.size() - 1;
		return index >= 0;
	}

	public boolean hasMoreData() {
		return index + 1 < doc.keys.size();
	}

	public Object getValue() {
		return index >= 0 && index < doc.values.size() ? doc.values.get(index) : null;
	}

	public void setValue(Object value) {
		doc.values.set(index, value);
	}

	public void insertAfter(String key, Object value) {
		index++;
		doc.keys.add(index, key);
		doc.values.add(index, value);
	}

	public void destroy() {
	}
}

package com.jc.wm.appdynamics.agent;

import java.lang.reflect.Method;

/**
 * Reads and writes Integration Server IData documents, which the plug-in can only reach by
 * reflection through their cursors.
 */
public class IDataExtractor {
	private final ServiceInterceptor interceptor;

	public IDataExtractor(ServiceInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	/**
	 * Calls the public method of that name and argument count on target or, given a class name,
	 * the static one of that class, loaded through the thread's context class loader. A failure is
	 * logged and gives null.
	 */
	static Object invoke(ServiceInterceptor interceptor, String className, Object target, String method, Object... args) {
		try {
			// With no class name, the method is looked up on target's own class; otherwise a
			// static method is called with a null target.
			Class<?> type = className == null ? target.getClass()
					: Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			// The first public method with a matching name and argument count is called. Overloads
			// with the same count are not told apart by type.
			for (Method m : type.getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					return m.invoke(target, args);
				}
			}
			// Thrown so that a missing method is logged and returns null like any other failure.
			throw new NoSuchMethodException(type.getName() + "." + method);
		} catch (Exception e) {
			// A null target fails at getClass and ends up here too, so any call on a null cursor
			// or document returns null.
			interceptor.getLogger().error("Cannot call " + method, e);
			return null;
		}
	}

	private Object call(Object target, String method, Object... args) {
		return invoke(interceptor, null, target, method, args);
	}

	public Object getAttribute(Object doc, String key) {
		if (!isIData(doc)) {
			return null;
		}
		Object cursor = getCursor(doc);
		// Boolean.TRUE.equals also treats a failed call, which returns null, as "not found".
		// getValue is only read once first has placed the cursor.
		Object value = Boolean.TRUE.equals(call(cursor, "first", key)) ? call(cursor, "getValue") : null;
		destroyCursor(cursor);
		return value;
	}

	public void putAttribute(Object doc, String key, Object value) {
		// Unlike getAttribute, there is no IData check here. A document of another type fails in
		// getCursor, and each later call logs and does nothing.
		if (doc == null) {
			return;
		}
		Object cursor = getCursor(doc);
		if (Boolean.TRUE.equals(call(cursor, "first", key))) {
			call(cursor, "setValue", value);
		} else {
			// A missing key is appended after the last entry, so existing keys keep their order.
			call(cursor, "last");
			call(cursor, "insertAfter", key, value);
		}
		destroyCursor(cursor);
	}

	public Object create() {
		return invoke(interceptor, "com.wm.data.IDataFactory", null, "create");
	}

	public Object getCursor(Object doc) {
		return call(doc, "getCursor");
	}

	/**
	 * Moves the cursor on and returns the value there, or null at the end.
	 */
	public Object next(Object cursor) {
		return Boolean.TRUE.equals(call(cursor, "next")) ? call(cursor, "getValue") : null;
	}

	public boolean hasMoreData(Object cursor) {
		return Boolean.TRUE.equals(call(cursor, "hasMoreData"));
	}

	public void destroyCursor(Object cursor) {
		call(cursor, "destroy");
	}

	private boolean isIData(Object doc) {
		try {
			// IData is looked up in the document's own class loader without being initialised. If
			// that loader cannot see IData, the document does not count as one.
			return doc != null && Class.forName("com.wm.data.IData", false, doc.getClass().getClassLoader()).isInstance(doc);
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}

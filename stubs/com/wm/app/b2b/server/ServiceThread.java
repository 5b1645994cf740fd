// Stand-in for Integration Server's ServiceThread: a service run on a worker thread, under a session.
package com.wm.app.b2b.server;

public class ServiceThread {
	private final Object session;

	public ServiceThread(Object session) {
		this.session = session;
	}

	public Object getSession() {
		return session;
	}
}

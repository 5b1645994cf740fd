// Stand-in for Integration Server's ServiceStatus: whether a call is top-level, and how it ended (1 = success).
package com.wm.app.b2b.server.invoke;

public class ServiceStatus {
	private final boolean topLevel;
	private int status;
	private Throwable thrown;

	public ServiceStatus(boolean topLevel) {
		this.topLevel = topLevel;
	}

	public void setStatus(int status, Throwable thrown) {
		this.status = status;
		this.thrown = thrown;
	}

	public boolean isTopLevelService() {
		return topLevel;
	}

	public int getStatus() {
		return status;
	}

	public Throwable getThrownException() {
		return thrown;
	}
}

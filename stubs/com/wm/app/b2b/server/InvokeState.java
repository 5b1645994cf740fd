// Stand-in for Integration Server's InvokeState: the current thread's invocation details.
package com.wm.app.b2b.server;

public class InvokeState {
	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<InvokeState>();
	private final String customContextId;
	private final String stageId;
	private final String tenantId;

	public InvokeState(String customContextId, String stageId, String tenantId) {
		this.customContextId = customContextId;
		this.stageId = stageId;
		this.tenantId = tenantId;
	}

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public String getCustomContextId() {
		return customContextId;
	}

	public String getStageId() {
		return stageId;
	}

	public String getTenantId() {
		return tenantId;
	}
}

/*
 * Turns the objects the interceptor receives into plain values. The service, package and status
 * come from fixed slots of the AuditLogManager.process arguments. The context, stage and tenant
 * ids come from the thread's current InvokeState. Every read goes through IDataExtractor.invoke,
 * so a failed call is logged and yields null.
 */
package com.jc.wm.appdynamics.agent;

import java.util.Map;

/**
 * Reads service, trigger, thread and HTTP details from the Integration Server objects handed to
 * the interceptor, by reflection.
 */
public class ServiceDataExtractor {
	private final ServiceInterceptor interceptor;

	public ServiceDataExtractor(ServiceInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	private Object call(Object target, String method) {
		return IDataExtractor.invoke(interceptor, null, target, method);
	}

	// AuditLogManager.process arguments: [Iterator chain, BaseService service, IData pipeline, ServiceStatus status]
	public String getServiceName(Object[] allArguments) {
		// Uses the same NSName path as trigger names, so both give the full name.
		return getServiceNameForTrigger(call(allArguments[1], "getNSName"));
	}

	public String getPackageName(Object[] allArguments) {
		return (String) call(allArguments[1], "getPackageName");
	}

	public boolean isTopLevelService(Object[] allArguments) {
		// Comparing against Boolean.TRUE turns a null from a failed call into false.
		return Boolean.TRUE.equals(call(allArguments[3], "isTopLevelService"));
	}

	/**
	 * Returns the service's status, 1 for success; 0 when it cannot be read.
	 */
	public int getStatus(Object[] allArguments) {
		Object status = call(allArguments[3], "getStatus");
		// A null or any non-Integer gives 0, which never counts as the success value 1.
		return status instanceof Integer ? (Integer) status : 0;
	}

	public Throwable getThrownException(Object[] allArguments) {
		return (Throwable) call(allArguments[3], "getThrownException");
	}

	public String getCustomContextId() {
		return fromInvokeState("getCustomContextId");
	}

	public String getStageId() {
		return fromInvokeState("getStageId");
	}

	public String getTenantId() {
		return fromInvokeState("getTenantId");
	}

	private String fromInvokeState(String method) {
		// A static call with no target; a thread with no current state gives null for all three
		// ids.
		Object state = IDataExtractor.invoke(interceptor, "com.wm.app.b2b.server.InvokeState", null, "getCurrentState");
		return state == null ? null : (String) call(state, method);
	}

	public String getServiceNameForTrigger(Object nsName) {
		return (String) call(nsName, "getFullName");
	}

	public String getRequestUrl(Object httpDispatch) {
		return (String) call(httpDispatch, "getRequestUrl");
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getRequestHeaders(Object httpDispatch) {
		return (Map<String, String>) call(httpDispatch, "getRequestHeaders");
	}

	public Object getSessionFromCircuitBreakerThread(Object thread) {
		return call(thread, "getSession");
	}
}

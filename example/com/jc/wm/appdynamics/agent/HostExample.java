/*
 * Calls the ServiceInterceptor's hooks the way the agent would, around hand-built argument arrays,
 * then prints the recorded events. On the main thread a top-level submitOrder service wraps a
 * nested pub.publish:publish of an order document. Afterwards a second thread runs a
 * Trigger.invokeService on that same order document. run keeps the hook order the interceptor
 * relies on: begin, then the nested body, then the service's status, then end with begin's
 * returned state.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.instrumentation.sdk.Rule;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Collections;

/**
 * Does the agent's part on the stand-ins in stubs/: a top-level service publishes an order, and a
 * trigger on another thread handles it, continuing the publish's correlation header.
 */
public class HostExample {
	/**
	 * Class names that the interceptor's rules match; they are passed as className to its hooks.
	 */
	static final String PROCESS = "com.wm.app.b2b.server.AuditLogManager";
	static final String TRIGGER = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";

	public static void main(String[] args) throws Exception {
		final ServiceInterceptor interceptor = new ServiceInterceptor();
		for (Rule rule : interceptor.getRules()) {
			System.out.println("Rule: " + rule.getClassMatchString() + "." + rule.getMethodMatchString());
		}

		// InvokeState is held per thread, so only the main thread's services see these ids; the
		// trigger thread runs with none.
		InvokeState.setCurrentState(new InvokeState("order-42", "stage-1", "tenant-a"));
		Object[] submit = service("demo.orders:submitOrder", "Demo", new IData(), true);
		// The same order object is the published document and later the trigger's pipeline value,
		// so the envelope that publish writes into it is where the trigger reads its correlation.
		final IData order = new IData().add("orderId", "42");
		Object[] publish = service("pub.publish:publish", "WmPublic",
				new IData().add("documentTypeName", "demo.docs:Order").add("document", order), false);
		// Publish runs as the body of submit, so its hooks fire while submit's transaction is
		// current, and submit ends after it.
		run(interceptor, PROCESS, "process", submit, () -> run(interceptor, PROCESS, "process", publish, null));

		// A new thread has no current transaction, so the trigger starts its own rather than
		// joining submit's.
		Thread trigger = new Thread(() -> run(interceptor, TRIGGER, "invokeService",
				new Object[] {NSName.create("demo.orders:handleOrder"), new IData().add("order", order)}, null));
		trigger.start();
		// Joined before printing so the trigger's events are already in the list.
		trigger.join();

		System.out.println("Events:");
		for (String event : ApiBootstrapFacade.EVENTS) {
			System.out.println("  " + event);
		}
	}

	/** The paramValues of AuditLogManager.process. */
	static Object[] service(String name, String packageName, IData pipeline, boolean topLevel) {
		// Element order matters: the service is read from index 1 and the status from index 3.
		return new Object[] {Collections.emptyIterator(), new BaseService(name, packageName), pipeline, new ServiceStatus(topLevel)};
	}

	/** Calls the interceptor around a method as the agent does; a service ends with status 1. */
	static void run(ServiceInterceptor interceptor, String className, String method, Object[] params, Runnable body) {
		Object state = interceptor.onMethodBegin(null, className, method, params);
		if (body != null) {
			body.run();
		}
		// Only the process arrays have four elements, so the two-element trigger array is skipped.
		// The status is set before end so that end sees success.
		if (params.length == 4) {
			((ServiceStatus) params[3]).setStatus(1, null);
		}
		interceptor.onMethodEnd(state, null, className, method, params, null, null);
	}
}

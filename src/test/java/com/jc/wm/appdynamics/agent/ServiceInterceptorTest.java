/*
 * Checks the interceptor by running its hooks through HostExample.run and comparing the lines the
 * agent facade records in its shared EVENTS list. Helpers wrap a call in a top-level service
 * (inTransaction), a trigger, or a fresh thread. With no InvokeState, inTransaction records
 * exactly four events, a start and three data lines. So a nested call's events begin at index 4.
 */
package com.jc.wm.appdynamics.agent;

import static com.jc.wm.appdynamics.agent.HostExample.PROCESS;
import static com.jc.wm.appdynamics.agent.HostExample.TRIGGER;
import static com.jc.wm.appdynamics.agent.HostExample.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appdynamics.instrumentation.sdk.Rule;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

public class ServiceInterceptorTest {
	private final ServiceInterceptor interceptor = new ServiceInterceptor();
	private final List<String> events = com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.EVENTS;

	@Before
	public void reset() {
		// Clearing also restarts ids at tx1, because the facade resets its counter when it starts
		// a transaction while the list is empty.
		events.clear();
		// The state is thread-local, so one left on this thread by an earlier test would add id
		// data lines.
		InvokeState.setCurrentState(null);
	}

	private void run(String className, String method, Object[] params, Runnable body) {
		HostExample.run(interceptor, className, method, params, body);
	}

	/** Runs body inside a top-level service, which starts tx1. */
	private void inTransaction(Runnable body) {
		run(PROCESS, "process", service("a:top", "P", new IData(), true), body);
	}

	private void assertEvents(String... expected) {
		assertEquals(Arrays.asList(expected), events);
	}

	@Test
	public void loadsOneExactRulePerInterceptedMethod() {
		List<String> rules = new ArrayList<String>();
		for (Rule rule : interceptor.getRules()) {
			// Appending "" compares the match types by their string form.
			assertEquals("EQUALS", rule.getClassStringMatchType() + "");
			assertEquals("EQUALS", rule.getMethodStringMatchType() + "");
			rules.add(rule.getClassMatchString() + "." + rule.getMethodMatchString());
		}
		assertEquals(Arrays.asList("com.wm.app.b2b.server.AuditLogManager.process",
				"com.softwareag.is.circuitbreaker.CircuitBreakerThread.init",
				"com.softwareag.is.circuitbreaker.CircuitBreakerThread.invokeService",
				"com.wm.app.b2b.server.ServiceThread.init", "com.wm.app.b2b.server.ServiceThread.run",
				"com.wm.app.b2b.server.dispatcher.trigger.Trigger.invokeService",
				"com.wm.app.b2b.server.HTTPDispatch.handleRequest"), rules);
	}

	@Test
	public void topLevelServiceStartsCollectsAndEndsTransactionNestedOneDoesNothing() {
		// With no stage id there is no STAGE_ID line, and the nested non-top-level service adds
		// none. The context id is collected a second time at end.
		InvokeState.setCurrentState(new InvokeState("ctx", null, "tenant"));
		run(PROCESS, "process", service("demo.orders:submit", "Demo", new IData(), true),
				() -> run(PROCESS, "process", service("demo.orders:nested", "Demo", new IData(), false), null));
		assertEvents("start tx1 demo.orders:submit POJO correlation=null", "data tx1 SERVICE=submit",
				"data tx1 SERVICE_NAME=demo.orders:submit", "data tx1 CUSTOM_TRANSACTION_ID=ctx",
				"data tx1 PACKAGE_NAME=Demo", "data tx1 TENANT_ID=tenant", "data tx1 CUSTOM_TRANSACTION_ID=ctx", "end tx1");
	}

	@Test
	public void topLevelServiceJoinsTheActiveTransaction() {
		// The trigger starts tx1. The top-level service inside it adds its data to tx1 and neither
		// starts nor ends a transaction.
		run(TRIGGER, "invokeService", new Object[] {NSName.create("a:handle"), new IData()},
				() -> run(PROCESS, "process", service("a:svc", "P", new IData(), true), null));
		assertEvents("start tx1 a:handle POJO correlation=null", "data tx1 SERVICE=svc", "data tx1 SERVICE_NAME=a:svc",
				"data tx1 PACKAGE_NAME=P", "end tx1");
	}

	@Test
	public void failingTopLevelServiceIsMarkedAsErrorWithItsStackTrace() {
		Object[] params = service("a:failing", "P", new IData(), true);
		// The hooks are called directly so the status can be set to the failure value 3 with an
		// exception. End is given a null state.
		interceptor.onMethodBegin(null, PROCESS, "process", params);
		((ServiceStatus) params[3]).setStatus(3, new IllegalStateException("boom"));
		interceptor.onMethodEnd(null, null, PROCESS, "process", params, null, null);
		// Events 0 to 3 are the start and three data lines. The stack trace's first frame is this
		// test method, hence the class-name prefix.
		assertEquals("error tx1 boom", events.get(4));
		assertTrue(events.get(5).startsWith("data tx1 ERROR_STACK_TRACE=" + getClass().getName()));
		assertEquals("end tx1", events.get(6));
	}

	@Test
	public void httpCallIsAnExitCallWhoseHeaderGoesIntoTheRequestHeaders() {
		IData headers = new IData().add("Accept", "*/*");
		inTransaction(() -> run(PROCESS, "process", service("pub.client:http", "WmPublic",
				new IData().add("url", "http://localhost/x").add("headers", headers), false), null));
		// The first exit of tx1 gets header tx1/1, written into the caller's own headers document.
		assertEquals("tx1/1", headers.get("singularityheader"));
		assertEquals("exit tx1 pub.client:http http://localhost/x HTTP header=tx1/1", events.get(4));
		assertEquals("exit end tx1/1", events.get(5));
	}

	@Test
	public void publishStoresItsHeaderInTheEnvelopeCreatingItWhenMissing() {
		IData env = new IData().add("uuid", "u1");
		IData withEnv = new IData().add("_env", env);
		IData withoutEnv = new IData();
		inTransaction(() -> {
			run(PROCESS, "process", service("pub.publish:publish", "WmPublic",
					new IData().add("documentTypeName", "a:Doc").add("document", withEnv), false), null);
			run(PROCESS, "process", service("pub.publish:publishAndWait", "WmPublic",
					new IData().add("documentTypeName", "a:Doc").add("document", withoutEnv), false), null);
		});
		// Exits are numbered on within tx1. Publish gets tx1/1 in its existing envelope, and
		// publishAndWait gets tx1/2 in an _env created for it. Event 6 is the second exit's start.
		assertEquals("tx1/1", env.get("transactionId"));
		assertEquals("tx1/2", ((IData) withoutEnv.get("_env")).get("transactionId"));
		assertEquals("exit tx1 pub.publish:publish a:Doc CUSTOM_ASYNC header=tx1/1", events.get(4));
		assertEquals("exit end tx1/1", events.get(5));
		assertEquals("exit end tx1/2", events.get(7));
	}

	@Test
	public void publishWithoutTransactionTouchesNothing() {
		IData document = new IData();
		// With no enclosing top-level service there is no current transaction, so the publish
		// records nothing and adds no envelope.
		run(PROCESS, "process", service("pub.publish:publish", "WmPublic",
				new IData().add("documentTypeName", "a:Doc").add("document", document), false), null);
		assertEquals(null, document.get("_env"));
		assertEvents();
	}

	@Test
	public void jmsSendStoresItsHeaderInTheMessageProperties() {
		IData message = new IData();
		// The message has no properties, so a properties document is created to hold the header.
		inTransaction(() -> run(PROCESS, "process", service("pub.jms:send", "WmPublic",
				new IData().add("connectionAliasName", "alias").add("JMSMessage", message), false), null));
		assertEquals("tx1/1", ((IData) message.get("properties")).get("singularityheader"));
		assertEquals("exit tx1 pub.jms:send alias CUSTOM_ASYNC header=tx1/1", events.get(4));
		assertEquals("exit end tx1/1", events.get(5));
	}

	private void trigger(IData pipeline) {
		run(TRIGGER, "invokeService", new Object[] {NSName.create("a:handle"), pipeline}, null);
	}

	@Test
	public void triggerContinuesTheJmsMessagesHeader() {
		trigger(new IData().add("JMSMessage", new IData().add("properties", new IData().add("singularityheader", "h1"))));
		assertEvents("start tx1 a:handle POJO correlation=h1", "end tx1");
	}

	@Test
	public void triggerSkipsValuesWithoutEnvelopeAndStartsUncorrelatedWhenNoneHasOne() {
		// The string and the envelope without a transactionId are skipped, so order's h2 is used.
		// The second trigger finds none, and because the list was not cleared it becomes tx2.
		trigger(new IData().add("s", "text").add("doc", new IData().add("_env", new IData()))
				.add("order", new IData().add("_env", new IData().add("transactionId", "h2"))));
		trigger(new IData().add("s", "text"));
		assertEvents("start tx1 a:handle POJO correlation=h2", "end tx1", "start tx2 a:handle POJO correlation=null", "end tx2");
	}

	/** Calls the interceptor around a method of invoked that takes no arguments, on a thread of its own. */
	private void onThread(String className, String method, Object invoked) throws InterruptedException {
		// A thread of its own has no current transaction, so whatever the worker reports must come
		// from a handoff.
		Thread thread = new Thread(() -> {
			Object state = interceptor.onMethodBegin(invoked, className, method, new Object[0]);
			interceptor.onMethodEnd(state, invoked, className, method, new Object[0], null, null);
		});
		thread.start();
		thread.join();
	}

	@Test
	public void workerThreadsResumeTheHandedOffTransactionAsASegment() throws Exception {
		Object session = new Object();
		String breaker = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
		// Inside tx1, init marks a handoff under its session argument. Each worker whose
		// getSession returns that same object then resumes tx1 as a segment. subList skips
		// inTransaction's four events.
		inTransaction(() -> run("com.wm.app.b2b.server.ServiceThread", "init",
				new Object[] {NSName.create("a:async"), session, new IData()}, null));
		onThread("com.wm.app.b2b.server.ServiceThread", "run", new ServiceThread(session));
		onThread(breaker, "init", new CircuitBreakerThread(session));
		onThread(breaker, "invokeService", new CircuitBreakerThread(session));
		assertEquals(Arrays.asList("handoff tx1", "end tx1", "segment tx1", "segment end tx1", "segment tx1", "segment end tx1"),
				events.subList(4, events.size()));
	}

	@Test
	public void inboundHttpRequestStartsServletTransactionContinuingItsHeader() throws Exception {
		String dispatch = "com.wm.app.b2b.server.HTTPDispatch";
		// The URL names the transaction and its singularityheader gives the correlation. The
		// second request has no header, so it starts tx2 uncorrelated.
		onThread(dispatch, "handleRequest", new HTTPDispatch("/invoke/a:b", Collections.singletonMap("singularityheader", "h3")));
		onThread(dispatch, "handleRequest", new HTTPDispatch("/invoke/a:c", Collections.<String, String>emptyMap()));
		assertEvents("start tx1 /invoke/a:b SERVLET correlation=h3", "end tx1", "start tx2 /invoke/a:c SERVLET correlation=null", "end tx2");
	}
}

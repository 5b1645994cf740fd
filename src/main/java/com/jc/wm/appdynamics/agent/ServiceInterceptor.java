/*
 * Hooks seven class and method pairs through the AppDynamics instrumentation SDK and turns their
 * begin and end callbacks into transactions, async segments and exit calls. initializeRules
 * registers the exact-match rules, and onMethodBegin and onMethodEnd then dispatch on the
 * intercepted class name, and sometimes the method name, to paired process helpers. A top-level
 * service starts or joins the thread's transaction and ends it when it returns. Outbound HTTP,
 * publish and JMS services start an exit call that is stashed on the current thread and fetched
 * back at the end. Incoming triggers and HTTP requests start transactions correlated by the id the
 * sending side wrote, and thread init and run calls mark hand-offs and resume them as segments.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.SDKClassMatchType;
import com.appdynamics.instrumentation.sdk.SDKStringMatchType;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceInterceptor extends AGenericInterceptor {
	/**
	 * Each class constant is matched exactly by its rule and also serves as a case label in both
	 * dispatch switches, so changing one changes both the interception and the routing.
	 */
	private static final String SVC_INTERCEPT_CLASS = "com.wm.app.b2b.server.AuditLogManager";
	private static final String SVC_CALL_METHOD = "process";
	private static final String CBREAKER_INTERCEPT_CLASS = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
	private static final String CBREAKER_INIT_METHOD = "init";
	private static final String CBREAKER_RUN_METHOD = "invokeService";
	private static final String THREAD_INTERCEPT_CLASS = "com.wm.app.b2b.server.ServiceThread";
	private static final String THREAD_INIT_METHOD = "init";
	private static final String THREAD_RUN_METHOD = "run";
	private static final String TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
	private static final String TRIGGER_INTERCEPT_METHOD = "invokeService";
	private static final String HTTP_INTERCEPT_CLASS = "com.wm.app.b2b.server.HTTPDispatch";
	private static final String HTTP_INTERCEPT_METHOD = "handleRequest";

	/**
	 * Both extractors are built in the constructor with a reference back to this interceptor and
	 * are shared by every callback that reads values out of intercepted arguments.
	 */
	ServiceDataExtractor extractor = null; 
	IDataExtractor idataExtractor = null; 
	
    public ServiceInterceptor() {
    	this.extractor = new ServiceDataExtractor(this);
    	this.idataExtractor = new IDataExtractor(this);
    }

    /**
     * The circuit-breaker and service-thread classes each get two rules so that both their init
     * method and their run method raise callbacks.
     */
    public List<Rule> initializeRules() {
        List<Rule> rules = new ArrayList<Rule>();
        rules.add(ruleForClassAndMethod(SVC_INTERCEPT_CLASS, SVC_CALL_METHOD));
        rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_INIT_METHOD));
        rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_RUN_METHOD));
        rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_INIT_METHOD));
        rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_RUN_METHOD));
        rules.add(ruleForClassAndMethod(TRIGGER_INTERCEPT_CLASS, TRIGGER_INTERCEPT_METHOD));
        rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_INTERCEPT_METHOD));

        return rules;
    }

 
    /**
     * Returns null, so onMethodEnd gets no state and must work everything out again from its own
     * arguments or from the transaction bound to the thread.
     */
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues) {

    	 switch (className) {
     	case SVC_INTERCEPT_CLASS:
                 processServiceBegin(paramValues);
                 break;
     	case CBREAKER_INTERCEPT_CLASS:
 			// Circuit-breaker init is intercepted but ignored at begin; only invokeService starts
 			// a segment.
 			if (!methodName.equals(CBREAKER_INIT_METHOD)) {
	    			processAsyncServiceBegin(invokedObject);
	    		} 
 			break;
     	case THREAD_INTERCEPT_CLASS:
     		// At init the transaction current on the calling thread is marked for hand-off, and at
     		// run processAsyncServiceBegin starts a segment from the thread object's session.
     		if (methodName.equals(THREAD_INIT_METHOD)) {
     			this.handOffTransaction(null, paramValues);
     		} else {
     			processAsyncServiceBegin(invokedObject);
     		}
     		break;
     	case TRIGGER_INTERCEPT_CLASS:
     		processTriggerBegin(paramValues);
     		break;
     	case HTTP_INTERCEPT_CLASS:
     		processHttpRequestBegin(invokedObject);
     		break;
     	}


    	 return null;
    }


    /**
     * Mirrors onMethodBegin, closing what the begin side opened; state and thrownException are not
     * read, so service errors come from the arguments in processServiceEnd.
     */
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                            Object[] paramValues, Throwable thrownException, Object returnValue) {

   	 switch (className) {
   	case SVC_INTERCEPT_CLASS:
               processServiceEnd(paramValues);
               break;
   	case CBREAKER_INTERCEPT_CLASS:
    			// Only the invokeService end closes a segment, because init opened nothing.
    			if (methodName.equals(CBREAKER_RUN_METHOD)) {
	    			processAsyncServiceEnd(paramValues);
	    		} 
    			break;
    	case THREAD_INTERCEPT_CLASS:
     		// As with the circuit breaker, only run closes a segment; init only marked a hand-off.
     		if (methodName.equals(THREAD_RUN_METHOD)) {
     			processAsyncServiceEnd(paramValues);
     		} 
     		break;	
   	case TRIGGER_INTERCEPT_CLASS:
       processTriggerEnd(paramValues);
       break;
   	case HTTP_INTERCEPT_CLASS:
   		processHttpRequestEnd(invokedObject);
   		break;

    	 
       	}


      }
    
	/**
	 * The service name drives the branch: a top-level service starts or joins a transaction, and
	 * each listed outbound service opens an exit call on the current transaction.
	 */
	private void processServiceBegin(Object[] allArguments) {
		String serviceName = extractor.getServiceName(allArguments);
		// Logging only, for names containing these substrings; it does not change what is traced.
		if (serviceName.contains("helloWorld") || serviceName.contains("Greeting") || serviceName.contains("publish")) {
			Transaction t = AppdynamicsAgent.getTransaction();
			System.out.println("BEGIN service "+serviceName +", current id "+t.getUniqueIdentifier());
		}
		if (extractor.isTopLevelService(allArguments)) {
			String packageName = extractor.getPackageName(allArguments);
			String customContextId = extractor.getCustomContextId();
			String stageId = extractor.getStageId();
			String tenantId = extractor.getTenantId();
			String briefName = TransactionTools.omitPath(serviceName);
			
			Transaction t = AppdynamicsAgent.getTransaction();
			
			
			// A NoOpTransaction counts the same as no transaction, so a new one is started only
			// when no real transaction is active; otherwise the service's data is added to the
			// existing one.
			if (t == null || t instanceof NoOpTransaction) { 
				t = AppdynamicsAgent.startTransaction(serviceName, null, "POJO", true);
				System.out.println("Started new transaction for "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
			} 
			TransactionTools.populateTransactionData(t, briefName, serviceName, customContextId, packageName, stageId, tenantId);
		} else if (serviceName.equals("pub.client:http")) {
			Transaction t = AppdynamicsAgent.getTransaction();
			if (t!= null) { 
				String url = (String) idataExtractor.getAttribute(allArguments[2], "url");
				Object headers = idataExtractor.getAttribute(allArguments[2], "headers");
				ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(serviceName, url, "HTTP", false);
				idataExtractor.putAttribute(headers, "singularityheader", exitCall.getCorrelationHeader());
				// The exit call is stashed under the current thread so processServiceEnd can fetch
				// and end it, which requires begin and end to run on the same thread.
				exitCall.stash(Thread.currentThread());
			} 
		} else if (serviceName.equals("pub.publish:publish") ||  
					serviceName.equals("pub.publish:publishAndWait")) {
			Transaction t = AppdynamicsAgent.getTransaction();
			if ((t != null) && (!(t instanceof NoOpTransaction))) { 
				String docType = (String) idataExtractor.getAttribute(allArguments[2], "documentTypeName");
				Object message = idataExtractor.getAttribute(allArguments[2], "document");
				// The correlation header goes into the published document's _env envelope, where
				// getCorrelationIdFromPipeline looks for it when a trigger receives the document.
				ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(serviceName, docType, "CUSTOM_ASYNC", true);
				TriggerTools.updatePublishDocWithCorrelationId(idataExtractor, message, exitCall.getCorrelationHeader());
				System.out.println("stashing exit call for "+Thread.currentThread().getId()); 
				exitCall.stash(Thread.currentThread());
			}
		} else if (serviceName.equals("pub.jms:send") || 
				serviceName.equals("pub.jms:sendAndWait")) {
			Transaction t = AppdynamicsAgent.getTransaction();
			if ((t != null) && (!(t instanceof NoOpTransaction))) { 
				String conn = (String) idataExtractor.getAttribute(allArguments[2], "connectionAliasName");
				Object message = idataExtractor.getAttribute(allArguments[2], "JMSMessage");
				ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(serviceName, conn, "CUSTOM_ASYNC", true);
				// For JMS, the header is stored in the message properties as singularityheader,
				// which the JMS branch of the trigger lookup reads back.
				TriggerTools.updateJMSPublishDocWithCorrelationId(idataExtractor, message, exitCall.getCorrelationHeader());
				exitCall.stash(Thread.currentThread());
			}
		}


	}
	
	/**
	 * Closes whatever processServiceBegin opened for the same service name.
	 */
	private void processServiceEnd(Object[] allArguments) {
		String serviceName = extractor.getServiceName(allArguments);
		if (serviceName.contains("helloWorld") || serviceName.contains("Greeting") || serviceName.contains("publish")) {
			String id = AppdynamicsAgent.getTransaction().getUniqueIdentifier();
			System.out.println("END service "+serviceName +", current id "+id);
		}
		// The current transaction is ended whether the begin side started it or reused an existing
		// one.
		if (extractor.isTopLevelService(allArguments)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			if ((t != null) && (!(t instanceof NoOpTransaction))) {
				String customContextId = extractor.getCustomContextId();
				if (customContextId != null) {
					t.collectData("CUSTOM_TRANSACTION_ID", customContextId, TransactionTools.dataScopeSet);
				} 
				// set errors
				int status = extractor.getStatus(allArguments);
				// A status of 1 counts as success; any other value looks for a thrown exception,
				// and if none is found the transaction ends with no error mark.
				if (status == 1) {
					// no error
				} else {
					// get error stack trace
					Throwable e = extractor.getThrownException(allArguments);
					if (e != null) {
						t.markAsError(e.getMessage());
						String stackTrace = "";
						// Frames are joined one per line with a trailing newline, so frames a and
						// b give "a\nb\n".
						for (StackTraceElement element: e.getStackTrace()) {
							stackTrace += element.toString() + "\n";
						}
						t.collectData("ERROR_STACK_TRACE", stackTrace, TransactionTools.dataScopeSet);
					}
				}

				// end the transaction
				t.end();
				
				System.out.println("ended transaction for service "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
			}
		} else if (serviceName.equals("pub.client:http") || 
				serviceName.equals("pub.publish:publish") ||
				serviceName.equals("pub.publish:publishAndWait") ||
				serviceName.equals("pub.jms:send") ||
				serviceName.equals("pub.jms:sendAndWait")) {
			// Fetches the exit call that processServiceBegin stashed on this thread; a missing or
			// no-op one, as when no real transaction was active at begin, is skipped.
			ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
			if ((exitCall != null) && (!(exitCall instanceof NoOpExitCall))) {
				exitCall.end();
			}
			
		} 
		

	}
	
	/**
	 * Starts a fresh transaction for each trigger invocation, continuing the sender's transaction
	 * when a correlation id is found in the second argument; if none is found, null is passed.
	 */
	private void processTriggerBegin(Object[] allArguments) {
		String serviceName = this.extractor.getServiceNameForTrigger(allArguments[0]);
		String correlationId = TriggerTools.getCorrelationIdFromPipeline(this.idataExtractor, allArguments[1]);
		
		Transaction t = AppdynamicsAgent.startTransaction(serviceName, correlationId, "POJO", false);
		System.out.println("Started new transaction for trigger to "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
	}
	
	/**
	 * Ends whatever real transaction is current on this thread, so this must run on the thread
	 * where processTriggerBegin started it.
	 */
	private void processTriggerEnd(Object[] allArguments) {
		Transaction t = AppdynamicsAgent.getTransaction();
		if ((t != null) && (!(t instanceof NoOpTransaction))) {
			t.end();
			System.out.println("ended trigger for "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
	}
	
	private void processHttpRequestBegin(Object httpDispatch) {
		String url = extractor.getRequestUrl(httpDispatch);
		Map<String, String> reqHeaders = extractor.getRequestHeaders(httpDispatch);
		// When present, the incoming singularityheader links this transaction to the caller's HTTP
		// exit call; without it the correlation id is null.
		String correlationId = reqHeaders.get("singularityheader");
		Transaction t = AppdynamicsAgent.startTransaction(url, correlationId, "SERVLET", true);
		System.out.println("Started new transaction for http to "+url+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
	}
	
	private void processHttpRequestEnd(Object httpDispatch) {
		// The URL is used only in the log line.
		String url = extractor.getRequestUrl(httpDispatch);
		Transaction t = AppdynamicsAgent.getTransaction();
		if ((t != null) && (!(t instanceof NoOpTransaction))) {
			t.end();
			System.out.println("ended transaction for http to "+url+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
    	}
	}


	/**
	 * Marks the second init argument when there are two or more, otherwise the first; for init(a,
	 * b), b is marked. Nothing is marked without a real transaction.
	 */
	private void handOffTransaction(Thread thread, Object[] allArguments) {
		Transaction t = AppdynamicsAgent.getTransaction();
		if ((t != null) && (!(t instanceof NoOpTransaction))) {
			if (allArguments.length > 1) {
				t.markHandoff(allArguments[1]);	
			} else {
				t.markHandoff(allArguments[0]);	
			}
		}
	}
	
	/**
	 * Used for both circuit-breaker and service threads; the segment is keyed by the session
	 * object the extractor reads from the thread.
	 */
	private void processAsyncServiceBegin(Object thread) {
		Object session = this.extractor.getSessionFromCircuitBreakerThread(thread);
		Transaction t = AppdynamicsAgent.startSegment(session);
		System.out.println("started segment for transaction"+t.getUniqueIdentifier());
		
	}

	/**
	 * Ends the segment on the transaction current in this thread, which processAsyncServiceBegin
	 * started.
	 */
	private void processAsyncServiceEnd(Object[] allArguments) {
		Transaction t = AppdynamicsAgent.getTransaction();
		if ((t != null) && (!(t instanceof NoOpTransaction))) {
			t.endSegment();
			System.out.println("ended segment for transaction"+t.getUniqueIdentifier());
		}
	}
	
    /**
     * Builds a rule that requires an exact class-name match and an exact method-name match.
     */
    private Rule ruleForClassAndMethod(String className, String methodName) {
        Rule.Builder builder = new Rule.Builder(className);
        builder = builder.classMatchType(SDKClassMatchType.MATCHES_CLASS).classStringMatchType(SDKStringMatchType.EQUALS);
        builder = builder.methodMatchString(methodName).methodStringMatchType(SDKStringMatchType.EQUALS);
        return builder.build();
    }


}

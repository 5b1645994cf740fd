// Stand-in for the running AppDynamics agent, which agent-api looks up by name. It keeps the current
// transaction per thread and records in EVENTS, one line per call, what the agent would report.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiBootstrapFacade implements IApiBootstrapFacade {
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());
	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();
	private static final AtomicInteger IDS = new AtomicInteger();
	private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<Tx>();
	private static final Map<Object, Tx> HANDOFFS = new ConcurrentHashMap<Object, Tx>();
	private static final Map<Object, Exit> STASHED = new ConcurrentHashMap<Object, Exit>();

	private final IApiTransactionDelegate delegate = new NoOpTransactionDelegate() {
		public Transaction getTransaction() {
			Tx t = CURRENT.get();
			return t != null ? t : super.getTransaction();
		}

		public Transaction startApiTransaction(String name, String correlation, String entryType, boolean async) {
			if (EVENTS.isEmpty()) {
				IDS.set(0); // ids start again at tx1 when the record is cleared
			}
			Tx t = new Tx("tx" + IDS.incrementAndGet());
			EVENTS.add("start " + t.id + " " + name + " " + entryType + " correlation=" + correlation);
			CURRENT.set(t);
			return t;
		}

		public Transaction startSegment(Object key) {
			Tx t = key == null ? null : HANDOFFS.get(key);
			if (t == null) {
				return super.startSegment(key);
			}
			EVENTS.add("segment " + t.id);
			CURRENT.set(t);
			return t;
		}

		public ExitCall fetchExitCall(Object key) {
			Exit e = STASHED.remove(key);
			return e != null ? e : super.fetchExitCall(key);
		}
	};

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	public MetricPublisher getMetricPublisher() {
		return null;
	}

	public EventPublisher getEventPublisher() {
		return null;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return delegate;
	}

	public boolean isAgentCompatible(int apiLevel) {
		return true;
	}

	static class Tx implements Transaction {
		final String id;
		private final AtomicInteger exits = new AtomicInteger();

		Tx(String id) {
			this.id = id;
		}

		public void end() {
			EVENTS.add("end " + id);
			CURRENT.remove();
		}

		public ExitCall startExitCall(String name, String info, String exitType, boolean async) {
			Exit e = new Exit(id + "/" + exits.incrementAndGet());
			EVENTS.add("exit " + id + " " + name + " " + info + " " + exitType + " header=" + e.header);
			return e;
		}

		/**
		 * This overload and startHttpExitCall give null in this stub, unlike the AppDynamics agent
		 * API, which returns an ExitCall; only the name-based startExitCall records an event.
		 */
		public ExitCall startExitCall(Map<String, String> properties, String info, String exitType, boolean async) {
			return null;
		}

		public ExitCall startHttpExitCall(Map<String, String> properties, URL url, boolean async) {
			return null;
		}

		public void markHandoff(Object key) {
			EVENTS.add("handoff " + id);
			HANDOFFS.put(key, this);
		}

		public void markAsError(String message) {
			EVENTS.add("error " + id + " " + message);
		}

		public void endSegment() {
			EVENTS.add("segment end " + id);
			CURRENT.remove();
		}

		public String getUniqueIdentifier() {
			return id;
		}

		public boolean isAsyncTransaction() {
			return false;
		}

		public void close() {
			end();
		}

		public void collectData(String key, String value, Set<DataScope> scopes) {
			EVENTS.add("data " + id + " " + key + "=" + value);
		}

		public Map<String, String> getEumMetadata() {
			return null;
		}
	}

	static class Exit implements ExitCall {
		final String header;

		Exit(String header) {
			this.header = header;
		}

		public String getCorrelationHeader() {
			return header;
		}

		public void end() {
			EVENTS.add("exit end " + header);
		}

		public void stash(Object key) {
			STASHED.put(key, this);
		}
	}
}

package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.Transaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.util.EnumSet;
import java.util.Set;

public class TransactionTools {
	/**
	 * Every value collected goes to both snapshots and analytics.
	 */
	public static final Set<DataScope> dataScopeSet = EnumSet.of(DataScope.SNAPSHOTS, DataScope.ANALYTICS);

	/**
	 * Returns the part of a service name after its last ':', or the name as is when it has none.
	 */
	public static String omitPath(String serviceName) {
		// "demo.orders:submit" gives "submit". With no ':', lastIndexOf returns -1, so the whole
		// name is kept. A null name throws.
		return serviceName.substring(serviceName.lastIndexOf(':') + 1);
	}

	/**
	 * Collects the service's details on the transaction; null values are skipped.
	 */
	public static void populateTransactionData(Transaction t, String briefName, String serviceName, String customContextId,
			String packageName, String stageId, String tenantId) {
		collect(t, "SERVICE", briefName);
		collect(t, "SERVICE_NAME", serviceName);
		collect(t, "CUSTOM_TRANSACTION_ID", customContextId);
		collect(t, "PACKAGE_NAME", packageName);
		collect(t, "STAGE_ID", stageId);
		collect(t, "TENANT_ID", tenantId);
	}

	private static void collect(Transaction t, String key, String value) {
		// This is why a null stage id leaves no STAGE_ID entry.
		if (value != null) {
			t.collectData(key, value, dataScopeSet);
		}
	}
}

// Stand-in for the running AppDynamics agent's no-op invocation handler, which agent-api looks up by name.
package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NoOpInvocationHandler implements InvocationHandler {
	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}

// Stand-in for the running AppDynamics agent's logger factory, which agent-api looks up by name: its loggers discard everything.
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

public class LoggerFactory {
	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(String name) {
		return new NoOpLogger();
	}
}

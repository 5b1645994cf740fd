/*
 * Writes and reads the correlation id that links a sending transaction to the trigger receiving
 * its message, touching documents only through IDataExtractor. Publish documents carry it under
 * transactionId in an _env envelope, and JMS messages carry it under singularityheader in
 * properties. The update methods create the container when it is absent, and
 * getCorrelationIdFromPipeline reads whichever form the pipeline holds.
 */
package com.jc.wm.appdynamics.agent;

public class TriggerTools {
	public static final String PUB_ENV_ATTRIB_TRACE_ID = "transactionId";
    
	
	
	/**
	 * A JMSMessage entry selects the JMS path; otherwise pipeline entries are scanned in order
	 * until the first one whose _env holds an id, returning null if none does.
	 */
	protected static String getCorrelationIdFromPipeline(IDataExtractor extractor, Object pipeline) {
		
		Object msg = extractor.getAttribute(pipeline, "JMSMessage");
		if (msg != null) { // this is a pure JMS trigger
    		return getTransactionIdInJMSMessage(extractor, msg);
    	} else {
    		// this is a publish trigger: look for the document carrying the _env envelope
			Object c = extractor.getCursor(pipeline);
			String id = null;
			do {
				Object o = extractor.next(c);
				id = getTransactionIdInMessagingEnvelope(extractor, o);
			} while ((id == null) && extractor.hasMoreData(c));
			// The cursor is released after the scan, whether or not an id was found.
			extractor.destroyCursor(c);
			return id;
    	}
    }
	
	public final static void updatePublishDocWithCorrelationId(IDataExtractor extractor, Object publishDocument, String correlationId) {
		Object env = extractor.getAttribute(publishDocument, "_env");
		if (env == null) {
			env = extractor.create();
			extractor.putAttribute(publishDocument, "_env", env);
		}
		extractor.putAttribute(env, PUB_ENV_ATTRIB_TRACE_ID, correlationId);
	}
	
	public final static void updateJMSPublishDocWithCorrelationId(IDataExtractor extractor, Object publishDocument, String correlationId) {
		Object properties = extractor.getAttribute(publishDocument, "properties");
		if (properties == null) {
			properties = extractor.create();
			extractor.putAttribute(publishDocument, "properties", properties);
		}
		extractor.putAttribute(properties, "singularityheader", correlationId);
	}
	
	private final static String getTransactionIdInMessagingEnvelope(IDataExtractor extractor, Object doc) {
		
		Object env = extractor.getAttribute(doc, "_env");
		if (env != null) {
			return (String) extractor.getAttribute(env, PUB_ENV_ATTRIB_TRACE_ID);
		} else {
			return null;
		}
	}
	
	private final static String getTransactionIdInJMSMessage(IDataExtractor extractor, Object doc) {
		Object properties = extractor.getAttribute(doc, "properties");
		if (properties != null) {
			return (String) extractor.getAttribute(properties, "singularityheader");
		} else {
			return null;
		}
	}


}

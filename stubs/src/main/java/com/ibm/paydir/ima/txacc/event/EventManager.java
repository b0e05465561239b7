// Stand-in for FTM's com.ibm.paydir.ima.txacc.event.EventManager: FTM services publish their requests
// through it (publish() here), and each registered processor receives every one of them.
package com.ibm.paydir.ima.txacc.event;

import com.ibm.icpcs.utilities.dataobj.UOW;
import com.ibm.paydir.appbridge.AppBridgeException;
import com.ibm.paydir.appbridge.messages.AppBridgeServiceRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManager {

	private static final List<JMSEventProcessor> PROCESSORS = new CopyOnWriteArrayList<>();

	public static void register(JMSEventProcessor processor) throws EventManagerException {
		PROCESSORS.add(processor);
	}

	/** Publishes an applyUpdates request of an FTM service with this payload to every processor. */
	public static void publish(String sourceId, UOW uow, Object payload) throws EventManagerException {
		AppBridgeServiceRequest<Object> request = new AppBridgeServiceRequest<>();
		request.setMsgType("applyUpdates");
		request.setUow(uow);
		request.setPayloadBean(payload);
		request.setSourceId(sourceId);
		request.setDestinationId("TXSVR");
		request.setResponseRequired(false);
		try {
			String message = request.toExternalXML();
			for (JMSEventProcessor processor : PROCESSORS) {
				processor.send(message);
			}
		} catch (AppBridgeException e) {
			throw new EventManagerException(e.getMessage(), e);
		}
	}
}

package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;

/**
 * mqtt report request, sent with low priority
 * 
 * <pre>
 * what will this solve?
 *   1 report data
 * when will this request be executed?
 *   1 when add this request to request queue
 * </pre>
 */
public class CMqttReportRequest extends CMqttRequest{
	
	/**
	 * Behaves like CMqttRequest; only getPriority is overridden, and it returns LOW.
	 */
	public CMqttReportRequest(long messageId, byte[] data, 
			Listener<MqttWireMessage> listener, ErrorListener errorListener) throws Exception {
		super(messageId, data, listener, errorListener);
	}

	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}
}

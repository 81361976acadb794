/*
 * Builds one MQTT PINGREQ packet for the TCP channel at LOW priority. It is tagged TCP_HEARTBEAT
 * so it pairs with the PINGRESP that CMqttDataHandler.getResult tags the same way. The packet
 * bytes are encoded once in the constructor, and this class does not override rebuild.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.wire.MqttPingReq;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;

/**
 * mqtt pingreq request
 * 
 * <pre>
 * what can it solve:
 *   1 mqtt heart beat package
 * how to trigger the request?
 *   1 add the request to request queue
 * </pre>
 */
public class CMqttHeartBeatRequest extends ARequest<MqttWireMessage>{

	private final Listener<MqttWireMessage> listener;
	
	public CMqttHeartBeatRequest() throws Exception {
		super(new StringBuilder(48).append("http://www.").append("heartbeat-placeholder").append(".example").toString(), null);
		MqttPingReq mq = new MqttPingReq();
		this.setTcpData(mq.getSendByte());
		this.setCommand(0);
		this.setTag(Constants.TCP_HEARTBEAT);
		// Uses the same TCP timeout, HTTP retry count and TCP backoff as the connect request.
		this.setRetryRule(new CDefaultRetryRule(ConstantUtil.INSTANTCE.getTcpRequestTimeout(), 
				ConstantUtil.INSTANTCE.getHttpMaxRetries(), 
				ConstantUtil.INSTANTCE.getTcpBackoffFactor()));
		// Always null, so handleResponse never forwards a response; its null check keeps the call
		// from failing.
		listener = null;
	}

	@Override
	public void handleResponse(MqttWireMessage response) {
		if(listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public CResponse<MqttWireMessage> parseNetworkResponse(
			CNetworkResponse response) {
		return null;
	}
	
	@Override
	public Priority getPriority() {
		return Priority.LOW;
	}
}

/*
 * Wraps a raw MQTT TCP payload as a request in the shared ARequest pipeline, and passes decoded
 * MqttWireMessage results to an optional listener. The constructor stores the payload, message id,
 * command and retry rule before any response is handled.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.util.ConstantUtil;

public class CMqttRequest  extends ARequest<MqttWireMessage> {

    private final  Listener<MqttWireMessage> listener;
	
	public CMqttRequest(long messageId,byte[] tcpData,Listener<MqttWireMessage> listener, ErrorListener errorListener) throws Exception {
		super(new StringBuilder(48)
        .append("http://www.")
        .append(messageId)
        .append(".com")
        .toString(),errorListener);
		setTcpData(tcpData);
		setMessageId(messageId);
		// An array's hashCode is identity-based, so equal payloads in different arrays usually get
		// different commands.
		setCommand(tcpData.hashCode());
        // Uses the shared TCP timeout and backoff but the HTTP retry maximum.
        setRetryRule(new CDefaultRetryRule(ConstantUtil.INSTANTCE.getTcpRequestTimeout(),
        		ConstantUtil.INSTANTCE.getHttpMaxRetries(),
        		ConstantUtil.INSTANTCE.getTcpBackoffFactor()));

        
        this.listener = listener;
        
        
	}

	@Override
	public CResponse<MqttWireMessage> parseNetworkResponse(CNetworkResponse response) {
		return null;
	}

	@Override
	public void handleResponse(MqttWireMessage response) {
        // Without a listener, the response is dropped.
        if (listener != null) {
        	listener.onResponse(response);
        }		
	}



}

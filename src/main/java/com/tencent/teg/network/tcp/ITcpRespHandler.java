package com.tencent.teg.network.tcp;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CResponse;

/**
 * Delivers responses and errors on whatever thread the implementation targets; request variants
 * also drive the request's listener and finish.
 */
public interface ITcpRespHandler {

	/**
	 * Delivers a response from the network.
	 * 
	 * @param response
	 *            from the network
	 */
	public void toResponse(CResponse<?> response);
	
	/**
	 * Delivers a response from the network.
	 * 
	 * @param response
	 *            from the network
	 */
	public void toResponse(CResponse<?> response,Runnable runnable);

	/**
	 * Posts an error.
	 */
	public void toError(NetworkError error);

	/**
	 * Delivers a response from the network.
	 * 
	 * @param request
	 *            from the network
	 * @param response
	 *            from the network
	 */
	public void toResponse(ARequest<?> request, CResponse<?> response);
    /**
     * Delivers a response from the network.
     *
     * @param request
     *            from the network
     * @param response
     *            from the network
     * @param runnable
     *            endTask
     */
    public void toResponse(ARequest<?> request, CResponse<?> response,Runnable runnable);

	/**
	 * Posts an error for the given request.
	 */
	public void toError(ARequest<?> request, NetworkError error);
}

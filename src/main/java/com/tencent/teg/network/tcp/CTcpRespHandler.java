package com.tencent.teg.network.tcp;

import android.os.Handler;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CResponse;

import java.util.concurrent.Executor;

/**
 *  将响应和错误分发到指定线程
 */
public class CTcpRespHandler implements ITcpRespHandler {
	/** Used for posting responses, typically to the main thread. */
	private final Executor executor;

	/**
	 * Creates a new response delivery interface.
	 * 
	 * @param handler
	 *            {@link Handler} to post responses on
	 */
	public CTcpRespHandler(final Handler handler) {
		// Adapts a Handler to Executor so both constructors deliver through the same path.
		executor = new Executor() {
			@Override
			public void execute(Runnable command) {
				handler.post(command);
			}
		};
	}

	/**
	 * Creates a new response delivery interface.
	 * 
	 * @param executor
	 *            Used for posting responses.
	 */
	public CTcpRespHandler(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void toResponse(CResponse<?> response) {
		toResponse(response,null);
	}

	@Override
	public void toResponse(CResponse<?> response, Runnable runnable) {
		executor.execute(new TcpRespHandlerRunnable(response, runnable));
	}

	@Override
	public void toError(NetworkError error) {
		// No request is attached, so no listener or finish runs; only isSuccess() is evaluated.
		CResponse<?> response = CResponse.error(error);
		executor.execute(new TcpRespHandlerRunnable(response,null));
	}

	private class TcpRespHandlerRunnable implements Runnable {

		private final CResponse resp;
		private final Runnable runner;

		public TcpRespHandlerRunnable(CResponse response,Runnable r) {
			resp = response;
			runner = r;
		}

		@Override
		public void run() {
			resp.isSuccess();
			//用户命令监听器：异步通知注册监听器
			if(runner != null){
				runner.run();
			}
		}
	}

	@Override
	public void toResponse(ARequest<?> request, CResponse<?> response) {
		toResponse(request,response,null);
	}

	@Override
	public void toResponse(ARequest<?> request, CResponse<?> response, Runnable runnable) {
		request.addEvent("post-response");
		// Marked handled on the calling thread before posting, so the mark precedes delivery even
		// if the executor drops the task.
		request.respHandled();
		executor.execute(new RespHandlerRunnable(request, response, runnable));
	}

	@Override
	public void toError(ARequest<?> request, NetworkError error) {
		request.addEvent("post-error");
		CResponse<?> response = CResponse.error(error);
		executor.execute(new RespHandlerRunnable(request, response,null));
	}

	/**
	 * A Runnable used for delivering network responses to a listener.
	 */
	private class RespHandlerRunnable implements Runnable {
		
		private final ARequest req;
		private final CResponse resp;
		private final Runnable runner;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public RespHandlerRunnable(ARequest request, CResponse response, Runnable runnable) {
			req = request;
			resp = response;
			runner = runnable;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// If this request has canceled, finish it and don't deliver.
			if (req.isCanceled()) {
				req.finish("tcp-canceled-at-handle");
				return;
			}
			// Deliver a normal response or error, depending.
			if (resp.isSuccess()) {
                req.handleResponse(resp.result);
            } else {
                req.handleError(resp.error);
            }
			// Run notification
			if(runner != null){
				runner.run();
			}
			// finish
			req.finish("tcp-normal-close");
		}
	}

	
}

/*
 * Adapts Android's AsyncTask to a callback object, so behaviour can be supplied without
 * subclassing. Each AsyncTask hook forwards its arguments unchanged to the matching method of the
 * AsyncTaskImplMethod given to the constructor, and returns that method's result.
 */
package com.tencent.teg.async;

import android.os.AsyncTask;

public class AsyncTaskImpl extends AsyncTask<Object, Integer, Boolean>{	

	public interface AsyncTaskImplMethod{
		public Boolean doInBackground(Object... obj);
		public void onPreExecute();
		public void onPostExecute(Boolean result);
		public void onProgressUpdate (Integer... values);
		public void onCancelled(Boolean result);
		public void onCancelled();
	}
	public AsyncTaskImpl(AsyncTaskImplMethod m){
		asyncTaskImplMethod = m;
	}
	private final AsyncTaskImplMethod asyncTaskImplMethod;
	@Override
	protected Boolean doInBackground(Object... obj) {
		// Runs on AsyncTask's worker thread; the varargs array is passed on as received.
		return asyncTaskImplMethod.doInBackground(obj);
	}

	@Override
	protected void onPreExecute(){
		asyncTaskImplMethod.onPreExecute();
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		asyncTaskImplMethod.onPostExecute(result);
	}
	
	@Override
	protected void onProgressUpdate (Integer... values){
		asyncTaskImplMethod.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled(Boolean result){
		// Since this override does not call super, AsyncTask's default chaining to onCancelled()
		// is skipped on this path.
		asyncTaskImplMethod.onCancelled(result);
	}
	
	@Override
	protected void onCancelled(){
		asyncTaskImplMethod.onCancelled();
	}
}

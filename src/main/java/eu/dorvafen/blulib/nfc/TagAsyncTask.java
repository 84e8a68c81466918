package eu.dorvafen.blulib.nfc;

import android.os.AsyncTask;

/**
 * Hooks run in order: doWork on a background thread, then onResult and handleResult on the UI
 * thread.
 */
public abstract class TagAsyncTask extends AsyncTask<Void,Integer, String>{
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Void... args) {
		// doWork returns nothing, so onPostExecute always receives null.
		doWork();
		return null;
	}
	
	/**
	 * Override to get values sent to progress dialog
	 * @param args the int argument is the progress, reference 
	 */
	protected void onProgress(Integer... args) {
	}

	@Override
	protected void onProgressUpdate(Integer... args) {
		onProgress(args);
	}
	
	/**
	 * Override to do the work.
	 */
	protected abstract void doWork();

	/**
	 * is called after the execution of doInBackground.
	 */
	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}
	
	/**
	 * is called by super onPostExecute. result will always be null.
	 * Override to get notified for successfull completed work done in doWork().
	 * By default calls handleResult.
	 */
	protected void onResult(String result) {
		handleResult(result);
	}
	
	/**
	 * Override to process the result
	 */
	protected abstract void handleResult(String result);

}

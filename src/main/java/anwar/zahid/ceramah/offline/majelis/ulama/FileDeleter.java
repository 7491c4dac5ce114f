package anwar.zahid.ceramah.offline.majelis.ulama;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the listener on the main thread whether all were
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onDeleted(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}

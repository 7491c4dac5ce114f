package anwar.zahid.ceramah.offline.majelis.ulama;

import android.os.AsyncTask;

/**
 * A background fetch of a track's information: a live stream's status, or a file's tags.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

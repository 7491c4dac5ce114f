package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Each thread sees its own value of this flag.
   */
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}

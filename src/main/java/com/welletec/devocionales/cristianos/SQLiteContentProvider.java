/*
 * Abstract content provider base keeping a separate inTransaction flag for each thread.
 */
package com.welletec.devocionales.cristianos;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}

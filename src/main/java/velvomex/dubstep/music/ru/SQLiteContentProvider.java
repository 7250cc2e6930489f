/*
 * Abstract ContentProvider base that keeps a per-thread flag for an active transaction.
 */
package velvomex.dubstep.music.ru;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider{
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}

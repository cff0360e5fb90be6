/*
 * Keeps sync status observers in a static list and calls each one with SYNC_OBSERVER_TYPE_SETTINGS
 * after the master sync flag is stored. The handle returned is the observer itself, so removal
 * works with that same object.
 */
package com.task.killer;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host setup: Robolectric has no sync service behind ContentResolver's status listeners; this one
 * keeps them and tells them when the master sync setting changes, as a phone's sync manager does.
 */
@Implements(ContentResolver.class)
public class ShadowHostContentResolver extends ShadowContentResolver {
	/**
	 * Copy-on-write, so an observer may remove itself while it is being notified without breaking
	 * the loop; being static, it holds observers across tests unless cleared.
	 */
	static final List<SyncStatusObserver> sObservers = new CopyOnWriteArrayList<SyncStatusObserver>();

	@Implementation
	protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
		sObservers.add(callback);
		return callback;
	}

	@Implementation
	protected static void removeStatusChangeListener(Object handle) {
		sObservers.remove(handle);
	}

	@Implementation
	protected static void setMasterSyncAutomatically(boolean sync) {
		// Stored first, so observers that read the setting inside onStatusChanged see the new
		// value.
		ShadowContentResolver.setMasterSyncAutomatically(sync);
		for (SyncStatusObserver observer : sObservers) {
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
		}
	}
}

/*
 * Groups the two callback interfaces a MivorioRecyclerActivity subclass may implement. They are
 * found by an instanceof check on the activity, so no registration is needed.
 */
package com.mivorio.dev758665.app890630;

import android.database.Cursor;

/**
 * Callbacks of a row of MivorioRecyclerActivity's list; the cursor stands at the row.
 */
public final class ItemListeners {

	private ItemListeners() {
	}

	public interface ItemOpenListener {
		void onItemOpen(Cursor cursor, int position);
	}

	public interface ItemShareListener {
		void onItemShare(Cursor cursor, int position);
	}
}

/*
 * Adapts a cursor to a FragmentStatePagerAdapter: changeCursor swaps the rows and tells the pager
 * to refresh, and getItem moves the shared cursor to a page's row before createFragment reads it.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per row of a cursor; createFragment builds a page with the cursor at its row.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

	private Cursor cursor;

	public CursorPagerAdapter(final Context context, final FragmentManager fm) {
		super(fm);
	}

	/**
	 * The cursor sits on the page's row only during this call, so a fragment must copy any values
	 * it needs now.
	 */
	public abstract Fragment createFragment(Cursor cursor);

	@Override
	public Fragment getItem(final int position) {
		cursor.moveToPosition(position);
		return createFragment(cursor);
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/** Pages are rebuilt when the cursor changes. */
	@Override
	public int getItemPosition(final Object object) {
		// POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
		return POSITION_NONE;
	}

	/** Shows the rows of the cursor (none for null). The loader that owns it closes it. */
	public void changeCursor(final Cursor newCursor) {
		cursor = newCursor;
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}
}

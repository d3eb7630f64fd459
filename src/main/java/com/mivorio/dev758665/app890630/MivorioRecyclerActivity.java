/*
 * The adapter binds rows from the cursor field, and the row holders move that same cursor to a
 * tapped row before calling the listener. The subclass layout is set through setContentView()
 * inside super.onCreate, so R.id.recycler exists when the list is wired up. Rows arrive later
 * through swapCursor.
 */
package com.mivorio.dev758665.app890630;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * A screen listing the rows of a cursor (title and date) in the layout's RecyclerView
 * R.id.recycler. A tap on a row calls onItemOpen, its share button onItemShare, when the screen
 * implements the ItemListeners.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

	private final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		final TextView title;
		final TextView date;

		RowHolder(final View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			date = (TextView) view.findViewById(R.id.date);
			view.setOnClickListener(this);
			// The whole row and its share button use one listener, and onClick tells them apart by
			// view id.
			view.findViewById(R.id.share).setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			// A row being removed or not yet laid out gives NO_POSITION (-1), which moveToPosition
			// rejects, so the tap is ignored.
			final int position = getAdapterPosition();
			final MivorioRecyclerActivity activity = MivorioRecyclerActivity.this;

			if (cursor == null || !cursor.moveToPosition(position)) {
				return;
			}

			if (v.getId() == R.id.share) {
				if (activity instanceof ItemListeners.ItemShareListener) {
					((ItemListeners.ItemShareListener) activity).onItemShare(cursor, position);
				}
			} else if (activity instanceof ItemListeners.ItemOpenListener) {
				((ItemListeners.ItemOpenListener) activity).onItemOpen(cursor, position);
			}
		}
	}

	private final class CursorRowAdapter extends RecyclerView.Adapter<RowHolder> {

		@Override
		public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_row, parent, false));
		}

		@Override
		public void onBindViewHolder(final RowHolder holder, final int position) {
			// The cursor must have "pubdate" and "title" columns, because getColumnIndexOrThrow
			// throws IllegalArgumentException for a missing one.
			cursor.moveToPosition(position);

			final String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			final Date date = DateUtils.parseDate(pubdate);

			holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			// When parseDate gives null for the pubdate, the raw text is shown instead of a
			// relative date.
			holder.date.setText(date != null ? DateUtils.formatRelativeDate(date, new Date()) : pubdate);
		}

		@Override
		public int getItemCount() {
			return cursor == null ? 0 : cursor.getCount();
		}
	}

	private Cursor cursor;
	private final CursorRowAdapter adapter = new CursorRowAdapter();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.setAdapter(adapter);
	}

	/** Shows the rows of the cursor (none for null). The cursor stays its owner's to close. */
	public void swapCursor(final Cursor newCursor) {
		cursor = newCursor;
		// Rebinds every visible row, since the new cursor may differ in every position.
		adapter.notifyDataSetChanged();
	}
}

/*
 * Lists all tags in a grid, followed by one extra cell for adding a new tag. Tapping a tag opens
 * TagTasksActivity for its id, and tapping the extra cell opens TagActivity with no id. A long
 * press on a tag offers edit, delete or close through the context menu registered on the grid.
 * Each view stores its Tag as its view tag, and the context menu handlers read it back from there.
 * The grid is redrawn on resume and after a successful edit so that names and task counts stay
 * current.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;

import java.util.List;

public class TagsManagerActivity extends Activity
{
	/**
	 * onActivityResult checks for this code so that it refreshes only after the edit screen
	 * returns.
	 */
	private static final int TAG_EDIT_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UIHelpers.setActivityOrientation(this);

		setContentView(R.layout.tags_manager);

		GridView listView = getGridView();
		listView.setAdapter(new TagsAdapter(this, R.layout.tag_item, Model.instance().getTags()));
		registerForContextMenu(listView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Redrawing the cells re-runs getView, which recomputes each tag's not-done task count
		// after changes made on other screens.
		getGridView().invalidateViews();
	}

	private GridView getGridView()
	{
		return (GridView)findViewById(R.id.tags_manager_list);
	}

	private TagsAdapter getListViewAdapter()
	{
		return (TagsAdapter)getGridView().getAdapter();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// getView sets this view tag; it is null for the add cell, so no menu is built for that
		// cell.
		Tag tag = (Tag)info.targetView.getTag();

		if (tag != null)
		{
			getMenuInflater().inflate(R.menu.tag_context, menu);
			menu.setHeaderTitle(tag.getName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Model model = Model.instance();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (info != null && info.targetView != null)
		{
			Tag tag = (Tag)info.targetView.getTag();

			switch (item.getItemId())
			{
				case R.id.menu_edit_tag:
					editTag(tag);
					return true;
				case R.id.menu_delete_tag:
					// The tag is deleted from the model and removed from the adapter, then the
					// grid is redrawn so the remaining cells shift into place.
					model.deleteTag(tag);
					getListViewAdapter().remove(tag);
					getGridView().invalidateViews();
					return true;
				case R.id.menu_close:
					closeContextMenu();
					return true;
				default:
					break;
			}
		}

		return super.onContextItemSelected(item);
	}

	private void startTagTasks(long tagId)
	{
		Intent intent = new Intent(this, TagTasksActivity.class);
		intent.putExtra(TagTasksActivity.INTENT_EXTRA_TAG_ID, tagId);
		startActivity(intent);
	}

	private void editTag(Tag tag)
	{
		Intent intent = new Intent(this, TagActivity.class);
		// A null tag, coming from the add cell, sends no id extra.
		if (tag != null)
			intent.putExtra(TagActivity.INTENT_EXTRA_TAG_ID, tag.getId());
		startActivityForResult(intent, TAG_EDIT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled edits leave the grid as it is.
		if (requestCode == TAG_EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			getGridView().invalidateViews();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Shows the tags followed by an extra "add new tag" item. */
	private class TagsAdapter extends ArrayAdapter<Tag>
	{
		public TagsAdapter(Context context, int textViewResourceId, List<Tag> tags)
		{
			super(context, textViewResourceId, tags);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.tag_item, null);
			}

			final Tag tag = getItem(position);

			// The listener is set again on every bind because a recycled view may have shown a
			// different tag or the add cell.
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (tag == null)
						editTag(null);
					else
						startTagTasks(tag.getId());
				}
			});

			v.setTag(tag);
			// Clearing the listener gives the cell no context menu of its own, so a long press
			// goes to the menu registered on the grid.
			v.setOnCreateContextMenuListener(null);

			updateView(v, tag);

			return v;
		}

		@Override
		public int getCount()
		{
			// One slot beyond the real tags is reserved for the add cell.
			return super.getCount() + 1;
		}

		@Override
		public Tag getItem(int position)
		{
			// Any position at or past the real tag count gives null, which every other method
			// treats as the add cell.
			return position < super.getCount() ? super.getItem(position) : null;
		}

		private void updateView(View v, Tag tag)
		{
			ImageView addImageView = (ImageView)v.findViewById(R.id.tag_item_add_image);
			TextView nameTextView = (TextView)v.findViewById(R.id.tag_item_name_text);
			TextView info1TextView = (TextView)v.findViewById(R.id.tag_item_info1_text);
			TextView info2TextView = (TextView)v.findViewById(R.id.tag_item_info2_text);

			// Visibility and background are set in both branches because a recycled view may have
			// been the other kind of cell.
			if (tag != null)
			{
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_main));

				addImageView.setVisibility(View.GONE);

				nameTextView.setVisibility(View.VISIBLE);
				nameTextView.setText(tag.getName());

				info1TextView.setText(getTagInfo1(tag));

				info2TextView.setVisibility(View.VISIBLE);
				info2TextView.setText(getTagInfo2(tag));
			}
			else
			{
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_add));

				addImageView.setVisibility(View.VISIBLE);

				nameTextView.setVisibility(View.GONE);

				info1TextView.setText(getString(R.string.tag_new_label));

				info2TextView.setVisibility(View.GONE);
			}
		}

		private String getTagInfo1(Tag tag)
		{
			int tasks = Model.instance().getNotDoneTagTasks(tag.getId()).size();
			// The last digit selects the plural form: 1 and 21 use task_1; 2 to 4 and 22 use
			// task_2_3_4; 0, 5 to 9 and 25 use task_5. Teens (11 to 14 too) use task_5.
			int taskDigit = tasks % 100 / 10 == 1 ? 0 : tasks % 10;

			String info = tasks + " ";
			if (taskDigit == 1)
				info += getString(R.string.task_1);
			else if (taskDigit == 2 || taskDigit == 3 || taskDigit == 4)
				info += getString(R.string.task_2_3_4);
			else
				info += getString(R.string.task_5);
			return info;
		}

		private String getTagInfo2(Tag tag)
		{
			// It stays null when the tag does not depend on location, which leaves the second line
			// empty.
			String info = null;

			if (tag.isLocationDependent())
				info = getString(R.string.tag_location_set);

			return info;
		}
	}
}

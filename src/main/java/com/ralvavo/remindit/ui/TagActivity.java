/*
 * Edits a tag's name, keywords and location, then either creates the tag or updates the existing
 * one in Model. Location changes come back from TagMapActivity as latitude, longitude and radius.
 * They are held in fields and written to the tag only on confirm, together with the text fields,
 * so leaving any other way writes nothing. update keeps the confirm button enabled only while both
 * name and keywords are non-empty. A recognized touch gesture either confirms or discards,
 * depending on that state.
 */
package com.ralvavo.remindit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;

public class TagActivity extends Activity {

	/**
	 * Extra holding the id of the tag to edit; a missing extra or 0 starts a new tag.
	 */
	public static final String INTENT_EXTRA_TAG_ID = "tag_id";
	private static final int TAG_MAP_REQUEST_CODE = 1;

	private Tag tag;
	/**
	 * Chooses between Model.addTag and Model.updateTag on confirm and picks the header text.
	 */
	private boolean isNew;
	/**
	 * Working copy of the location, seeded from the tag and replaced by the map result; applied to
	 * the tag only in confirmTag.
	 */
	private double latitude;
	private double longitude;
	private int radius;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UIHelpers.setActivityOrientation(this);
		setContentView(R.layout.tag);

		isNew = true;
		if (getIntent().getExtras() != null) {
			long tagId = getIntent().getExtras().getLong(INTENT_EXTRA_TAG_ID);
			if (tagId != 0) {
				tag = Model.instance().getTagById(tagId);
				isNew = false;
			}
		}
		if (tag == null)
			tag = new Tag();

		latitude = tag.getLatitude();
		longitude = tag.getLongitude();
		radius = tag.getRadius();

		TextView header = (TextView) findViewById(R.id.tag_header);
		if (isNew)
			header.setText(R.string.tag_new_header);
		else
			header.setText(R.string.tag_edit_header);

		EditText nameEditText = (EditText) findViewById(R.id.tag_name);
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// When the editor reports IME_NULL, the keyboard is hidden, keywords are
				// auto-filled from the name and the event is consumed.
				if (actionId == EditorInfo.IME_NULL) {
					closeVirtualKeyboard(v);
					processAutoKeywords();
					result = true;
				}
				return result;
			}
		});
		// Leaving the name field also triggers the keyword auto-fill.
		nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					processAutoKeywords();
				}
			}
		});
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				update();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// New tags open with the soft keyboard forced up so the name can be typed at once.
		if (isNew)
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
					InputMethodManager.SHOW_FORCED, 0);

		EditText keywordsEditText = (EditText) findViewById(R.id.tag_keywords);
		keywordsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_NULL) {
					closeVirtualKeyboard(v);
					result = true;
				}
				return result;
			}
		});
		keywordsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				update();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Filling the fields fires the text watchers, so the confirm button state follows the
		// loaded values.
		if (tag != null) {
			nameEditText.setText(tag.getName());
			keywordsEditText.setText(tag.getKeywordsStr());
		}

		Button confirmButton = (Button) findViewById(R.id.tag_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmTag();
			}
		});

		Button locationButton = (Button) findViewById(R.id.tag_location_button);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TagActivity.this, TagMapActivity.class);
				// The map receives the current working location and the name as typed, not as last
				// saved.
				intent.putExtra(TagMapActivity.INTENT_EXTRA_TAG_ID, tag.getId());
				intent.putExtra(TagMapActivity.INTENT_EXTRA_LATITUDE, latitude);
				intent.putExtra(TagMapActivity.INTENT_EXTRA_LONGITUDE, longitude);
				intent.putExtra(TagMapActivity.INTENT_EXTRA_RADIUS, radius);
				intent.putExtra(TagMapActivity.INTENT_EXTRA_NAME, getTagName());
				startActivityForResult(intent, TAG_MAP_REQUEST_CODE);
			}
		});

		// Used in dispatchTouchEvent to see touches before any child view does.
		this.gestureDetector = new GestureDetector(new FlingGestureDetector(this, true, false));

		// Sets the initial button state, e.g. disabled for a new tag with empty fields.
		update();
	}

	/**
	 * Enabled only when both fields hold at least one character; whitespace counts, so a single
	 * space is enough.
	 */
	private void update() {
		Button confirmButton = (Button) findViewById(R.id.tag_confirm_button);
		confirmButton.setEnabled(getTagName().length() > 0 && getTagKeywords().length() > 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled map result leaves the working location unchanged.
		if (resultCode == RESULT_OK) {
			latitude = data.getExtras().getDouble(TagMapActivity.INTENT_EXTRA_LATITUDE);
			longitude = data.getExtras().getDouble(TagMapActivity.INTENT_EXTRA_LONGITUDE);
			radius = data.getExtras().getInt(TagMapActivity.INTENT_EXTRA_RADIUS);
			update();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getTagName() {
		EditText nameEditText = (EditText) findViewById(R.id.tag_name);
		return nameEditText.getText().toString();
	}

	private String getTagKeywords() {
		EditText keywordsEditText = (EditText) findViewById(R.id.tag_keywords);
		return keywordsEditText.getText().toString();
	}

	/**
	 * Copies the working location and both text fields onto the tag, saves it through Model and
	 * returns RESULT_OK to the caller.
	 */
	private void confirmTag() {
		Model model = Model.instance();
		tag.setLatitude(latitude);
		tag.setLongitude(longitude);
		tag.setRadius(radius);
		tag.setName(getTagName());
		tag.setKeywordsStr(getTagKeywords());
		if (isNew)
			model.addTag(tag);
		else
			model.updateTag(tag);
		setResult(RESULT_OK);
		finish();
	}

	private void closeVirtualKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Fills the keywords only when they are empty and a name exists, appending an asterisk: the
	 * name Home gives the keywords Home*. Keywords the user typed are never overwritten.
	 */
	private void processAutoKeywords() {
		if (getTagKeywords().length() == 0 && getTagName().length() > 0) {
			EditText keywordsEditText = (EditText) findViewById(R.id.tag_keywords);
			keywordsEditText.setText(getTagName() + "*");
		}
	}

	/**
	 * Every touch goes to the gesture detector first. When it reports a gesture, the touch is
	 * consumed and the activity closes, saving the tag if the confirm button is enabled and
	 * discarding edits otherwise.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = gestureDetector.onTouchEvent(ev);
		if (result) {
			Button confirmButton = (Button) findViewById(R.id.tag_confirm_button);
			if (confirmButton.isEnabled())
				confirmTag();
			else
				finish();
		} else {
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}
}

/*
 * Lets the user place a tag on a map by tapping, while showing the user's position and the other
 * location-dependent tags for reference. The edited tag is rebuilt from intent extras as a
 * detached copy, so Model's stored tags are not changed here. Each tap on the map stores the new
 * position, with a radius of 200, as the activity result for TagActivity. Every tag is drawn by a
 * TagOverlay, and only the overlay holding that copy reacts to taps.
 */
package com.ralvavo.remindit.ui;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.Model;
import com.ralvavo.remindit.R;

import java.util.List;

public class TagMapActivity extends MapActivity {

	/**
	 * Extra keys shared with TagActivity for both the request and the result.
	 */
	public static final String INTENT_EXTRA_TAG_ID = "tag_id";
	public static final String INTENT_EXTRA_LATITUDE = "lat";
	public static final String INTENT_EXTRA_LONGITUDE = "lon";
	public static final String INTENT_EXTRA_RADIUS = "rad";
	public static final String INTENT_EXTRA_NAME = "name";

	private Tag tag;
	private MyLocationOverlay myLocationOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIHelpers.setActivityOrientation(this);
		setContentView(R.layout.tag_map);

		Bundle extras = getIntent().getExtras();
		tag = new Tag();
		// Coordinates arrive in degrees and the radius in the meters that TagOverlay converts when
		// drawing.
		tag.setId(extras.getLong(INTENT_EXTRA_TAG_ID));
		tag.setLatitude(extras.getDouble(INTENT_EXTRA_LATITUDE));
		tag.setLongitude(extras.getDouble(INTENT_EXTRA_LONGITUDE));
		tag.setRadius(extras.getInt(INTENT_EXTRA_RADIUS));
		tag.setName(extras.getString(INTENT_EXTRA_NAME));

		MapView mapView = getMapView();

		mapView.setBuiltInZoomControls(true);

		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		// On the first location fix, the map centers on the user only if the tag has no location
		// yet; otherwise onCreate has already centered it on the tag.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				if (!tag.isLocationDependent())
					centerLocation(myLocationOverlay.getMyLocation());
			}
		});

		List<Tag> allTags = Model.instance().getTags();
		// The loop variable shadows the field, hence this.tag. The edited tag is skipped here and
		// its overlay is added last, so it draws over the others.
		for (Tag tag : allTags) {
			if (tag.isLocationDependent() && tag.getId() != this.tag.getId()) {
				mapView.getOverlays().add(new TagOverlay(tag));
			}
		}
		mapView.getOverlays().add(new TagOverlay(tag));
		if (tag.isLocationDependent()) {
			centerLocation(getTagGeoPoint(tag));
		}
	}

	private static GeoPoint getTagGeoPoint(Tag tag) {
		// Converts degrees to the integer microdegrees GeoPoint expects, e.g. 48.5 becomes
		// 48,500,000; the cast drops digits beyond the sixth decimal.
		return new GeoPoint((int) (tag.getLatitude() * 1E6), (int) (tag.getLongitude() * 1E6));
	}

	private MapView getMapView() {
		return (MapView) findViewById(R.id.tag_mapview);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void centerLocation(GeoPoint point) {
		getMapView().getController().animateTo(point);
		getMapView().getController().setZoom(15);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only while the activity is in the foreground; onPause turns them
		// off again.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myLocationOverlay.disableMyLocation();
	}

	private class TagOverlay extends Overlay {

		private Tag tag;
		/**
		 * Set by any move during the gesture, so a pan that ends in ACTION_UP does not count as a
		 * tap; reset on every ACTION_UP.
		 */
		private boolean isMoving;

		public TagOverlay(Tag tag) {
			this.tag = tag;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			if (isActive()) {
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					isMoving = true;
				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap moves the tag to the touched point, resets the radius to 200 and
					// replaces the activity result. The activity stays open, so the last tap
					// before leaving wins.
					if (!isMoving) {
						Projection proj = mapView.getProjection();
						GeoPoint point = proj.fromPixels((int) event.getX(), (int) event.getY());
						tag.setLatitude(point.getLatitudeE6() / 1E6);
						tag.setLongitude(point.getLongitudeE6() / 1E6);
						tag.setRadius(200);
						mapView.invalidate();

						Intent resultData = new Intent();
						resultData.putExtra(INTENT_EXTRA_LATITUDE, tag.getLatitude());
						resultData.putExtra(INTENT_EXTRA_LONGITUDE, tag.getLongitude());
						resultData.putExtra(INTENT_EXTRA_RADIUS, tag.getRadius());
						setResult(RESULT_OK, resultData);
					}
					isMoving = false;
				}
			}
			return super.onTouchEvent(event, mapView);
		}

		private boolean isActive() {
			// Identity check: only the overlay built from the activity's own copy counts as
			// active.
			return tag == TagMapActivity.this.tag;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (tag.isLocationDependent()) {
				GeoPoint geoPoint = getTagGeoPoint(tag);
				// Gets the radius in pixels by projecting a second point shifted east by the
				// radius in degrees and taking the x distance; 200 m gives 200 * 2E-5 = 0.004
				// degrees, or 4000 microdegrees.
				GeoPoint secondPoint = new GeoPoint(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6()
						+ (int) (metersToDegrees(tag.getRadius()) * 1E6));
				Projection projection = mapView.getProjection();
				Point point = new Point();
				projection.toPixels(geoPoint, point);
				Point secondPointOnMap = new Point();
				projection.toPixels(secondPoint, secondPointOnMap);

				int radiusInPixels = secondPointOnMap.x - point.x;

				// draw the circle
				Paint circle = new Paint();
				// The edited tag's circle and label get their own colors, distinct from those of
				// the other tags.
				if (isActive())
					circle.setColor(0x3300DD22);
				else
					circle.setColor(0x09000000);
				circle.setStyle(Paint.Style.FILL_AND_STROKE);
				circle.setAntiAlias(true);
				circle.setStrokeWidth(2);
				canvas.drawCircle(point.x, point.y, radiusInPixels, circle);

				// draw the text
				Paint text = new Paint();
				if (isActive())
					text.setColor(Color.BLUE);
				else
					text.setColor(0x22000000);
				text.setTextSize(32);
				text.setAntiAlias(true);
				float textWidth = text.measureText(tag.getName());
				// The label is centered horizontally on the tag's point, with its baseline at the
				// point.
				canvas.drawText(tag.getName(), point.x - textWidth / 2f, (float) point.y, text);
			}
		}

		private double metersToDegrees(int meters) {
			return meters * 2E-5;
		}

	}
}

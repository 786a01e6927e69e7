/*
 * Tests the in-app shop opened from the task screen's menu. It covers the rows of headers and
 * products, the buy button's label, a purchase ending in an error, restoring, the more-info page,
 * and how bought products move under their own header and unlock a setting and an asset. Bought
 * state is set by writing to ShopDatabase directly, not through the shop screen.
 */
package com.ralvavo.remindit.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavo.remindit.AppTest;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.ui.InfoMessageActivity;
import com.ralvavo.remindit.ui.SettingsActivity;
import com.ralvavo.remindit.ui.TaskActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ShopTest extends AppTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Opens the shop the way a user does, through the task screen's menu item, then builds the
	 * activity from the intent that the item started.
	 */
	private static ShopActivity openShop() {
		TaskActivity taskActivity = Robolectric.buildActivity(TaskActivity.class).setup().get();
		taskActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shop));
		Intent shop = shadowOf(taskActivity).getNextStartedActivity();
		return Robolectric.buildActivity(ShopActivity.class, shop).setup().get();
	}

	/* The rows as they read: headers and product names */
	private static List<String> rows(ShopActivity shop) {
		List<String> rows = new ArrayList<String>();
		for (Object item : shop.shopItemsList)
			rows.add(item instanceof Product ? ((Product) item).getName() : (String) item);
		return rows;
	}

	private static View row(ShopActivity shop, int position) {
		ListView list = (ListView) shop.findViewById(R.id.shop_listview);
		// ListView children cover only the visible rows, so the list position is offset by the
		// first visible one. A row outside the visible range gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void productsAreOfferedUnpaidAndDescribed() {
		ShopActivity shop = openShop();
		// Opening the shop is expected to start a restore at once, announced by a toast.
		assertEquals(context.getString(R.string.shop_restoring), ShadowToast.getTextOfLatestToast());
		assertEquals("[В продаже, Синхронизация с Google Календарём, Своё обращение]", rows(shop).toString());
		// Row 0 is the first header, so row 1 is the first product.
		assertEquals("Купить за 2$", ((TextView) row(shop, 1).findViewById(R.id.shop_item_buy_button)).getText().toString());

		row(shop, 1).findViewById(R.id.shop_item_buy_button).performClick();
		// A press on buy is expected to end in the purchase-error dialog and to leave the product
		// unbought.
		assertEquals(context.getString(R.string.shop_error_purchase), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(ShopDatabase.isProductBought(context, ShopDatabase.GOOGLE_CALENDAR_SYNC));
		shop.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shop_restore));
		assertEquals("[В продаже, Синхронизация с Google Календарём, Своё обращение]", rows(shop).toString());

		row(shop, 2).findViewById(R.id.shop_item_more).performClick();
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		InfoMessageActivity page = Robolectric.buildActivity(InfoMessageActivity.class, info).setup().get();
		assertEquals(context.getString(R.string.shop_item_header), ((TextView) page.findViewById(R.id.info_header)).getText().toString());
		// The second product's more-info page is expected to load its bundled HTML asset in the
		// WebView.
		assertEquals("file:///android_asset/voice_reminder_customizing.html",
				shadowOf((WebView) page.findViewById(R.id.info_webview)).getLastLoadedUrl());
		page.findViewById(R.id.info_button).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void boughtProductsMoveUnderTheirHeaderAndOpenTheirSettings() throws Exception {
		// The purchase is made here, by the test alone
		ShopDatabase.setProductBought(context, ShopDatabase.VOICE_REMINDER_CUSTOMIZING, true);
		ShopActivity shop = openShop();
		// Once a product is bought, a new header is expected to appear above it and its buy button
		// to be hidden, while the unbought product stays under the first header.
		assertEquals("[В продаже, Синхронизация с Google Календарём, Куплено, Своё обращение]", rows(shop).toString());
		assertEquals(View.GONE, row(shop, 3).findViewById(R.id.shop_item_buy_button).getVisibility());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(settings.findPreference("settings_voice_reminder_custom_name"));

		ShopDatabase.setProductBought(context, ShopDatabase.GOOGLE_CALENDAR_SYNC, true);
		// With both products bought, the for-sale header is expected to disappear, leaving only
		// the bought header ahead of both products.
		assertEquals("[Куплено, Синхронизация с Google Календарём, Своё обращение]", rows(openShop()).toString());
		assertNotNull(context.getAssets().open("google_calendar_sync.html"));
	}
}

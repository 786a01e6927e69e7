/*
 * Lists the in-app products and sells them through IabHelper, with ShopDatabase as the local
 * record of what is owned. onCreate shows the list from the database at once and then starts
 * billing setup. On success it enables the buy buttons and queries the store's inventory, and each
 * owned SKU is marked bought. A finished purchase marks its SKU in the same way, and
 * updateShopItemsList then rebuilds the list behind the adapter and redraws it. Purchase results
 * arrive in onActivityResult, which must pass them to the helper.
 */
package com.ralvavo.remindit.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.billing.util.IabHelper;
import com.billing.util.IabResult;
import com.billing.util.Inventory;
import com.billing.util.Purchase;
import com.ralvavo.remindit.R;
import com.ralvavo.remindit.ui.ErrorDialog;
import com.ralvavo.remindit.ui.InfoMessageActivity;
import com.ralvavo.remindit.ui.UIHelpers;

import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends Activity {

	private static final int DIALOG_CANNOT_CONNECT = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED = 2;
	private static final int DIALOG_RESTORE_ERROR = 3;
	private static final int DIALOG_PURCHASE_ERROR = 4;

	private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Backs ShopListAdapter: String entries are section headers and Product entries are rows. The
	 * adapter holds this same list object, so it is refilled in place, never replaced.
	 */
	protected List<Object> shopItemsList = new ArrayList<Object>(); 

	private IabHelper mHelper;

	/**
	 * Stays false until setup succeeds; buy buttons read it when a row is bound, so they are
	 * enabled only after a later redraw.
	 */
	private boolean isBillingServiceSupported;

	private IabHelper.OnIabPurchaseFinishedListener buyListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// -1005: purchase cancelled by the user
				if (result.getResponse() != -1005) {
					showDialog(DIALOG_PURCHASE_ERROR);
				}
				return;
			}
			// On success the purchased SKU is recorded and the list is rebuilt, which moves the
			// product under the bought header and hides its button.
			ShopDatabase.setProductBought(ShopActivity.this, purchase.getSku(), true);
			updateShopItemsList();
		}
	};

	private IabHelper.QueryInventoryFinishedListener restoreListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				if (result.getResponse() != -1005) {
					showDialog(DIALOG_RESTORE_ERROR);
				}
				return;
			}

			// Restore only adds: each purchase the store reports is marked bought, and a product
			// already marked locally stays bought.
			for (Purchase p : inventory.getAllPurchases()) {
				ShopDatabase.setProductBought(ShopActivity.this, p.getSku(), true);
			}
			updateShopItemsList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIHelpers.setActivityOrientation(this);
		setContentView(R.layout.shop);

		final ListView shopListView = getListView();
		shopListView.setAdapter(new ShopListAdapter(this, R.layout.shop_list_item, shopItemsList));

		updateShopItemsList();

		mHelper = new IabHelper(this, PUBLIC_KEY);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			public void onIabSetupFinished(IabResult result) {
				// The callback can arrive after onDestroy has disposed the helper and set it to
				// null; in that case nothing is shown or queried.
				if (mHelper != null) {
					if (!result.isSuccess()) {
						showDialog(DIALOG_CANNOT_CONNECT);
					} else {
						isBillingServiceSupported = true;
						restoreDatabase();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		super.onDestroy();
	}

	protected ListView getListView() {
		return (ListView) findViewById(R.id.shop_listview);
	}

	/**
	 * Traced with two products A and B. With none bought the list is sell header, A, B, and since
	 * 3 - 1 < 2 is false no bought section follows. With A bought it is sell header, B, bought
	 * header, A. With both bought the list is still empty at the check, 0 - 1 < 2 holds, so only
	 * the bought header and both products appear.
	 */
	private void updateShopItemsList() {
		shopItemsList.clear();

		List<Product> products = ShopDatabase.getProducts(this);

		for (Product product : products) {
			if (!product.isBought()) {
				if (shopItemsList.size() == 0) {
					shopItemsList.add(getString(R.string.shop_sell_header));
				}
				shopItemsList.add(product);
			}
		}

		if (shopItemsList.size() - 1 < products.size()) {
			shopItemsList.add(getString(R.string.shop_bought_header));
			for (Product product : products) {
				if (product.isBought()) {
					shopItemsList.add(product);
				}
			}
		}

		getListView().invalidateViews();
	}

	private void restoreDatabase() {
		// The helper runs one async operation at a time, so while a purchase or query is pending
		// this request is dropped without the toast.
		if (!mHelper.asyncInProgress()) {
			mHelper.queryInventoryAsync(restoreListener);
			Toast.makeText(this, R.string.shop_restoring, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANNOT_CONNECT:
			dialog = ErrorDialog.create(this, getString(R.string.shop_error_cannot_connect));
			break;
		case DIALOG_BILLING_NOT_SUPPORTED:
			dialog = ErrorDialog.create(this, getString(R.string.shop_error_not_supported));
			break;
		case DIALOG_RESTORE_ERROR:
			dialog = ErrorDialog.create(this, getString(R.string.shop_error_restore));
			break;
		case DIALOG_PURCHASE_ERROR:
			dialog = ErrorDialog.create(this, getString(R.string.shop_error_purchase));
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shop, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_shop_restore:
			restoreDatabase();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper consumes the result of the purchase flow it started; results it does not
		// handle go to the default handling.
		if ((mHelper != null) && (!mHelper.handleActivityResult(requestCode, resultCode, data))) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Serves two row kinds from one list and reuses convertView only if its root id matches the
	 * kind needed; otherwise it inflates that kind's layout.
	 */
	private class ShopListAdapter extends ArrayAdapter<Object> {
		public ShopListAdapter(Context context, int textViewResourceId, List<Object> objects) {
			super(context, textViewResourceId, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (getItem(position) instanceof Product) {
				if (v == null || v.getId() != R.id.shop_list_item) {
					LayoutInflater vi = (LayoutInflater) ShopActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.shop_list_item, null);
				}

				final Product product = (Product) getItem(position);
				final Button buyButton = (Button) v.findViewById(R.id.shop_item_buy_button);
				buyButton.setEnabled(isBillingServiceSupported);
				buyButton.setVisibility(product.isBought() ? View.GONE : View.VISIBLE);
				buyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (!mHelper.asyncInProgress()) {
							// The product id serves as the store SKU, with request code 1 and an
							// empty payload; the result reaches buyListener through
							// onActivityResult.
							mHelper.launchPurchaseFlow(ShopActivity.this, product.getId(), 1, buyListener, "");
						}
					}
				});

				final TextView moreInfo = (TextView) v.findViewById(R.id.shop_item_more);
				moreInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						InfoMessageActivity.start(ShopActivity.this, getString(R.string.shop_item_header), product.getInfoFile(),
								getString(R.string.OK));
					}
				});

				v.setTag(product);
				updateView(v, product);
			} else {
				if (v == null || v.getId() != R.id.task_list_header) {
					LayoutInflater vi = (LayoutInflater) ShopActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.task_list_header, null);
				}

				final String section = (String) getItem(position);
				TextView tw = (TextView) v.findViewById(R.id.task_list_header_textview);
				tw.setText(section);
			}

			return v;
		}

		private void updateView(View v, Product shopItem) {
			TextView tw = (TextView) v.findViewById(R.id.shop_item_name);
			tw.setText(shopItem.getName());

			tw = (TextView) v.findViewById(R.id.shop_item_description);
			tw.setText(shopItem.getDescription());

			Button butt = (Button) v.findViewById(R.id.shop_item_buy_button);
			// For example, a price of 2 yields the button string followed by " за 2$".
			butt.setText(getString(R.string.shop_buy_button) + " за " + shopItem.getPrice() + "$");
		}
	}

}

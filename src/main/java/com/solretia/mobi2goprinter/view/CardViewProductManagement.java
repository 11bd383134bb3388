/*
 * Loads a store's product list and shows each product's stock state in a RecyclerView inside this
 * card. A refresh runs as a chain: updateView derives the store path from the current location's
 * href, retrieveAllProducts fetches every product, and its success callback then fetches the
 * location's out-of-stock list. buildProductList merges the two arrays, and the result replaces
 * the adapter's data. Both requests send the stored credentials as a Basic auth header, so
 * credentials must be non-null before updateView runs.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.ProductsAdapter;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import android.support.v7.widget.DividerItemDecoration;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayRequest;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardViewProductManagement extends CustomCardView implements ProductsAdapter.OnListItemSelected {

	private final String TAG = CardViewProductManagement.class.getSimpleName();

	private RecyclerView recyclerView;
	private ProductsAdapter productsAdapter;

	/**
	 * unique credentials for connection validation with the server
	 */
	private String credentials;

	/**
	 * Last out-of-stock array from the server. It is read only inside the response callback that
	 * sets it.
	 */
	private JSONArray outOfStockProducts;
	private List<Product> products;
	/**
	 * Full product array from the first request. It must be set before retrieveOutOfStockProducts
	 * merges, which the callback order guarantees.
	 */
	private JSONArray allProducts;

	/**
	 * In-memory row model. Its stock flag starts from the server data and can then be flipped by a
	 * tap.
	 */
	public class Product {

		private int id;
		private String name;
		private boolean isInStock;

		public Product() {
		}

		public Product(int id, String name, boolean isInStock) {
			this.id = id;
			this.name = name;
			this.isInStock = isInStock;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isInStock() {
			return isInStock;
		}

		public void setInStock(boolean inStock) {
			isInStock = inStock;
		}
	}

	public CardViewProductManagement(Context context) {
		super(context);
		initUI(context);
	}

	public CardViewProductManagement(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	/**
	 * Starts the adapter on an empty list, so the RecyclerView has an adapter before the first
	 * refresh completes. Later results replace its data through updateDataSet.
	 */
	protected void initUI(Context context) {

		credentials = SolreTiaHelperUtils.getInstance(context).getCredentials();
		SolreTiaLog.getInstance().writeToConsole(TAG, "credentials " + (credentials != null ? "set" : "null"));

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.fragment_poll_product_cardview, null);

		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewLocations);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

		// Two empty arrays give an empty list, because the outer loop in buildProductList never
		// runs.
		products = buildProductList(new JSONArray(), new JSONArray());

		productsAdapter = new ProductsAdapter(products);
		// Registers this card, so a tap on a row comes back to onListItemSelected.
		productsAdapter.addListener(this);
		recyclerView.setAdapter(productsAdapter);

		addViewToCard(view);

	}

	/**
	 * storeHref must end with "/". updateView builds it that way.
	 */
	private void retrieveAllProducts(String storeHref) {

		// append the products path
		String queryUrl = storeHref + "menu/products";
		SolreTiaLog.getInstance().writeToConsole(TAG, " retrieveAllProducts " + queryUrl);

		// to be added to the request queue
		AuthenticationJSONArrayRequest jsonObjReq = new AuthenticationJSONArrayRequest(
				Request.Method.GET,
				queryUrl,
				null,
				new AuthenticationJSONArrayListener() {
					@Override
					public void onJSONArrayResponse(JSONArray response) {
						SolreTiaLog.getInstance().writeToConsole(TAG, " onJSONArrayResponse " + response.toString());
						allProducts = response;
						// Chained here rather than fired in parallel, so allProducts is always
						// filled before the merge reads it.
						retrieveOutOfStockProducts();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						SolreTiaLog.getInstance().writeToConsole(TAG, "retrieveAllProducts onErrorResponse " + error.toString());
					}
				},
				"Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
				getContext());


		// Volley policy with an 8000 ms timeout, 3 retries and a backoff multiplier of 1, so each
		// retry gets the same timeout.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1));

		// add to the queue - Adding request to request queue
		ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
	}

	private void retrieveOutOfStockProducts() {

		// append the out of stock field query
		String queryUrl = Helper.getLocation().getHref() + "?fields=out_of_stocks";
		SolreTiaLog.getInstance().writeToConsole(TAG, " retrieveOutOfStockProducts " + queryUrl);

		// to be added to the request queue
		AuthenticationJSONObjectRequest jsonObjReq = new AuthenticationJSONObjectRequest(
				Request.Method.GET,
				queryUrl,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						SolreTiaLog.getInstance().writeToConsole(TAG, " onJSONArrayResponse " + response.toString());
						try {
							// Expects an object with an "out_of_stocks" key holding a "products"
							// array. If either is missing, the JSONException leaves the list
							// unchanged.
							outOfStockProducts = response.getJSONObject("out_of_stocks").getJSONArray("products");
							products = buildProductList(allProducts, outOfStockProducts);
							productsAdapter.updateDataSet(products);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						SolreTiaLog.getInstance().writeToConsole(TAG, "retrieveOutOfStockProducts onErrorResponse " + error.toString());
					}
				},
				"Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
				getContext());


		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1));

		// add to the queue - Adding request to request queue
		ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
	}

	/**
	 * Marks every product as in stock unless its id appears in outOfStock. This is a nested scan
	 * costing allProducts × outOfStock comparisons. For example, products 4, 5 and 6 checked
	 * against out-of-stock id 5 give 4 and 6 in stock and 5 out.
	 */
	private List<Product> buildProductList(JSONArray allProducts, JSONArray outOfStock) {

		List<Product> toReturn = new ArrayList<>();

		SolreTiaLog.getInstance().writeToConsole(TAG, " buildProductList ");

		for (int i = 0; i < allProducts.length(); i++) {

			Product p = new Product();

			try {

				JSONObject jsonObject = allProducts.getJSONObject(i);
				p.setId(jsonObject.getInt("id"));
				p.setName(jsonObject.getString("name"));
				// In stock is the default; only a matching out-of-stock id clears it.
				p.setInStock(true);

				SolreTiaLog.getInstance().writeToConsole(TAG, " parsed  " + p.getName());

				// loop out of stock
				for (int j = 0; j < outOfStock.length(); j++) {

					JSONObject jsonObjectStock = outOfStock.getJSONObject(j);
					int id = jsonObjectStock.getInt("id");

					// Duplicate ids in outOfStock just clear the flag again, with no further
					// effect.
					if (id == p.getId()) {
						p.setInStock(false);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Added even when parsing threw partway through, so a bad entry still yields a row
			// with whatever fields were set before the exception.
			toReturn.add(p);
		}

		SolreTiaLog.getInstance().writeToConsole(TAG, " parsed  " + toReturn.size() + " items");

		return toReturn;
	}

	@Override
	public void updateView() {

		// "-1" and null both stand for no usable location. In either case nothing is requested.
		String resultFromLocation = Helper.getLocation().getHref();

		SolreTiaLog.getInstance().writeToConsole(TAG, " updateView  " + resultFromLocation);

		if (resultFromLocation != null) {
			if (!resultFromLocation.equals("-1")) {

				String[] split = resultFromLocation.split("/");

				String storeHref = "";

				// Drops the last two path segments and keeps the trailing "/" that
				// retrieveAllProducts relies on. For example, "s/stores/7/locations/9" splits into
				// five parts, the loop keeps the first three, and the result is "s/stores/7/".
				for (int i = 0; i < split.length - 2; i++) {
					storeHref += split[i] + "/";
				}

				SolreTiaLog.getInstance().writeToConsole(TAG, "storeHref set to " + storeHref);

				retrieveAllProducts(storeHref);

			}
		}
	}

	/**
	 * Flips only the local flag and redraws. No request is sent from here.
	 */
	@Override
	public void onListItemSelected(Product product) {
		// change the product state
		product.setInStock(!product.isInStock());
		productsAdapter.notifyDataSetChanged();
	}
}

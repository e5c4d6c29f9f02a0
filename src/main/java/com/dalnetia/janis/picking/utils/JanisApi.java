/*
 * Wraps the picking backend's HTTP endpoints for the Android app. Each public request method
 * builds query parameters or a JSON body, adds the shared headers from getDefaultHeaders, and
 * passes the request to Request with the base URL, the client's secret key and the caller's OkHttp
 * Callback. The constructor fixes the base URL, client, secret key and device id, while employeeId
 * can be replaced later and is read into headers and some parameter maps. The order submission
 * paths first save the order locally through saveOrderStatus, serialize it with getOrderData and
 * getOrderItem, and orderPicked deletes that saved copy only after an HTTP 200. The remaining
 * methods parse warehouse and pending-order JSON bodies into model lists.
 */
package com.dalnetia.janis.picking.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.BasketLocation;
import com.dalnetia.janis.picking.models.DetachedBasket;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Package;
import com.dalnetia.janis.picking.models.PendingOrder;
import com.dalnetia.janis.picking.models.PendingOrderProduct;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.RelatedRound;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method here is void, so results reach the caller only through the Callback it
 * passes in.
 */
public class JanisApi {

	private static final boolean DEVELOPER = false;
	
    /**
     * Paths appended to the base URL. PRODUCT_CODES_URI ends in a slash because getProductCodes
     * appends a location id straight after it.
     */
    private static final String FINISH_ORDER_URI= "/pda/picked";
    private static final String UPDATE_PREPICKED_ORDER_URI= "/pda/prepicked";
	private static final String GET_ORDER_URI = "/pda/get_order";
	private static final String START_ORDER_URI = "/pda/start_picking";
	private static final String GET_PREPICKING_ROUND_URI = "/prepicking_round";
	private static final String GET_PACKAGE = "/package/get/";
	private static final String START_PREPICKING_ROUND_URI = "/prepicking_round/start";
	private static final String FINISH_PREPICKING_ROUND_URI = "/prepicking_round/picked";
	private static final String UPDATE_URL = "/apps/appsInfo";
	/**
	 * Values for the Janis-Network-Quality header, which only getOrder sends.
	 */
	private static final String SLOW_CONNECTION = "slow";
	private static final String FAST_CONNECTION = "fast";
	private static final String PRODUCT_CODES_URI = "/sku/eans/";
	private static final String RELATED_ROUND_STATUS = "/picking_round_status";
	private static final String OPTIMAL_PICKING_ROUTE = "/picking/mapping";
	private static final String BASKETS_ASSIGNMENT = "/order_basket";
	private static final String ORDER_SEARCH = "/pda_order_search";
	private static final String WAREHOUSE_NAMES = "/warehouse";
	private static final String CLIENT_CALL = "/order_client_call";
	private static final String ORDER_FILE = "/file_pda";
    private static final String GET_PENDING_ORDERS = "/order_candidates";
    private static final String SEND_CONFIRMATION_PENDING_ORDER = "/order_confirm_packing";

    public static final int RESPONSE_OK = 1;
    public static final int RESPONSE_NO_ORDERS = 10;
    public static final int RESPONSE_AUTH_INVALID = 11;
    public static final int RESPONSE_AUTH_MISSING = 12;
    public static final int RESPONSE_DATA_EMPTY = 13;
    public static final int RESPONSE_DATA_INVALID = 14;
    public static final int RESPONSE_ACTION_INVALID = 15;
    public static final int RESPONSE_METHOD_INVALID = 16;
    public static final int RESPONSE_ERROR = 17;

    /**
     * HTTP status values. AUTH_MISSING and AUTH_INVALID share 401, and DATA_EMPTY and DATA_INVALID
     * share 400, so a status code alone cannot tell those pairs apart.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_ENDPOINT_NOT_FOUND = 404;
    public static final int HTTP_METHOD_INVALID = 405;
    public static final int HTTP_AUTH_MISSING = 401;
    public static final int HTTP_AUTH_INVALID = 401;
    public static final int HTTP_DATA_EMPTY = 400;
    public static final int HTTP_DATA_INVALID = 400;
    public static final int HTTP_RESPONSE_EMPTY = 204;

	/**
	 * Base address that every endpoint path is concatenated onto, except in checkUpdate, which
	 * uses the client's update URL instead.
	 */
	private String URL;
    /**
     * Null when the three-argument constructor is used, until setEmployeeId runs. It is sent as
     * the Janis-Employee-Id header and as the picker or employeeId parameter.
     */
    private String employeeId;
	/**
	 * Read once from the client in the constructor and passed to every Request call.
	 */
	private String secretKey;
	/**
	 * Stays null if DeviceIdFactory throws, because that exception is swallowed. The
	 * Janis-Device-Id header then carries null.
	 */
	private String deviceId;
	private Context context;
	private Client client;

	/**
	 * Builds an instance with no employee id. Call setEmployeeId before using requests that read
	 * the field.
	 */
	public JanisApi(Context context, String url, Client client) {
		this(context, url, null, client);
	}

	public JanisApi(Context context, String url, String employeeId, Client client) {
		this.context = context;
        this.URL = url;
        this.employeeId = employeeId;
		this.client = client;
		// client.call is looked up by name and returns Object, so the result is cast to String. A
		// key changed on the client later is not seen by this instance.
		secretKey = (String) client.call("getSecretKey");
		// A failure to obtain the device id must not stop construction, so any exception is
		// ignored and deviceId stays null.
		try {
			deviceId = new DeviceIdFactory(context).getDeviceId();
		} catch (Exception e) {
		}
	}

    /**
     * Takes effect on the next request, because headers and parameter maps are rebuilt on every
     * call. saveOrderStatus and clearOrderStatus do not read this field; they use DataHolder's
     * employee id.
     */
    public void setEmployeeId (String employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Returns a new map on each call, so callers can add or replace entries without affecting
     * other requests. getOrder adds two headers and getProductCodes replaces Accept.
     */
    private HashMap<String, String> getDefaultHeaders() {
    	HashMap<String, String> headers = new HashMap<>();
		headers.put("Janis-Client", (String)client.call("getName"));
		headers.put("Janis-OS", "Android");
		headers.put("Janis-OS-Version", Build.VERSION.RELEASE);
		headers.put("Janis-Device", Build.MODEL);
		// Beta builds get a "b" suffix, giving "5.29.1b" instead of "5.29.1".
		headers.put("Janis-Version", "5.29.1"+(Utils.isBetaBuild()?"b":""));
		headers.put("Janis-Device-Id", deviceId);
        headers.put("Janis-Employee-Id", employeeId);
		headers.put("Accept", "application/json");
		headers.put("Content-type", "application/json");
		// A new formatter is made on each call. The z pattern letter appends the device's default
		// time zone name directly after the seconds, with no separator.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.getDefault());
		headers.put("Request-Date", f.format(new Date()));
		return headers;
	}
	
	/**
	 * Asks for the next order for this pda, with no order, round or vtex id parameter.
	 */
	public void getOrder(String pda, Callback callback) {
		getOrder(pda, null, false, callback);
	}
	
	public void getOrder(String pda, String orderId, boolean round, Callback callback) {
		getOrder(pda, orderId, round, false, callback);
	}

	/**
	 * The id key is chosen with round checked first, then vtexId, and orderId otherwise. For
	 * example, round=false, vtexId=true and orderId "123" sends vtexId=123. An empty orderId sends
	 * only employeeId, which here comes from the pda argument, not from the field.
	 */
	public void getOrder(String pda, String orderId, boolean round, boolean vtexId, Callback callback) {
		HashMap<String, String> parameters = new HashMap<>();
	    parameters.put("employeeId", pda);
	    if (!Utils.isEmpty(orderId)) {
            parameters.put(round?"roundId":vtexId?"vtexId":"orderId", orderId);
		}
	    getOrder(parameters, callback);
	} 
	
	/**
	 * Only order fetches add the screen density and network quality headers, on top of the
	 * defaults. The request is a POST even though it fetches data.
	 */
	private void getOrder(HashMap<String, String> parameters, Callback callback){
		HashMap<String, String> headers = getDefaultHeaders();
		headers.put("Janis-Screen-Density", Utils.getDimensions(context));
		headers.put("Janis-Network-Quality", ConnectionUtils.getInstance(context).isConnectionFast()? FAST_CONNECTION: SLOW_CONNECTION);
		Log.d(Utils.LOG, (String)client.call("getName"));
		Log.d(Utils.LOG, URL);
		Request.post(URL + GET_ORDER_URI, parameters, headers, secretKey, callback);
	}
	
	/**
	 * Passes a null seqId, so only the picker parameter is sent and no specific round is
	 * requested.
	 */
	public void getPrePickingRounds(Callback callback) {
		getPrePickingRound(null, callback);
	}
	
	public void getPrePickingRound(String seqId, Callback callback) {
		HashMap<String, String> parameters = new HashMap<>();
	    // picker comes from the employeeId field and is null until an employee id has been set.
	    parameters.put("picker", employeeId);
	    if (!Utils.isEmpty(seqId)) {
            parameters.put("prepickingRound", seqId);
		}
		Request.get(URL + GET_PREPICKING_ROUND_URI, parameters, getDefaultHeaders(), secretKey, callback);
	}
	
	/**
	 * Updates the order's timestamp before saving it, and saves it together with the product list
	 * under DataHolder's employee id.
	 */
	private void saveOrderStatus(BaseOrder baseOrder, LinkedList<Product> newProductList) {
		baseOrder.updateTimestamp();
		JanisPickingApp.get().getDataAccessProxy()
				.savePickingOrderForEmployee(DataHolder.getInstance().getEmployeeId(), baseOrder, newProductList);
	}

	/**
	 * Removes the saved order for DataHolder's current employee. It must use the same id source as
	 * saveOrderStatus, or the wrong entry would be removed.
	 */
	private void clearOrderStatus() {
		JanisPickingApp.get().getDataAccessProxy()
				.deletePickingOrderForEmployee(DataHolder.getInstance().getEmployeeId());
	}

	/**
	 * Saves the order locally first, so a failed or rejected send still leaves the local copy in
	 * place. Prepicking rounds post to the round endpoint and all other orders post to the picked
	 * endpoint.
	 */
	public void orderPicked(BaseOrder baseOrder, LinkedList<Product> menuProductList, final Callback callback) {
		saveOrderStatus(baseOrder, menuProductList);
		String uri;
		if (baseOrder.isPrePickingRound())
			uri= FINISH_PREPICKING_ROUND_URI;
		else
			uri= FINISH_ORDER_URI;
        Request.post(URL + uri, getOrderData(baseOrder, menuProductList), getDefaultHeaders(), secretKey,
				new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						callback.onFailure(call, e);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						// The local copy is deleted only on an HTTP 200 and before the caller's
						// onResponse runs, so the caller already sees it removed. Any other status
						// keeps the saved copy.
						if(response.code() == HTTP_OK){
							clearOrderStatus();
						}
						callback.onResponse(call, response);
					}
				});
	}

	/**
	 * An empty list sends null parameters, so no pickingGroup query is added. Otherwise the ids
	 * travel as one JSON array string, such as ["7","9"]. The wrapping callback passes both
	 * outcomes through unchanged.
	 */
	public void getPackage(List<String> pickingGroupIdList, final Callback callback) {
		HashMap<String, String> parameters  = null;
		if(!pickingGroupIdList.isEmpty()) {
			parameters = new HashMap<>();
			parameters.put("pickingGroup", new JSONArray(pickingGroupIdList).toString());
		}
		Request.get(URL + GET_PACKAGE, parameters, getDefaultHeaders(), secretKey, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				callback.onFailure(call, e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				callback.onResponse(call, response);
			}
		});
	}
	
	/**
	 * Prepicked orders go to prePicked. All others are saved and PATCHed to the same path that
	 * orderPicked POSTs to. Neither branch deletes the local copy afterwards.
	 */
	public void partialOrder(BaseOrder baseOrder, LinkedList<Product> menuProductList, Callback callback) {
		if(baseOrder.isPrePicked()) {
			prePicked(baseOrder, menuProductList, callback);
		} else {
			saveOrderStatus(baseOrder, menuProductList);
			Request.patch(URL + FINISH_ORDER_URI, getOrderData(baseOrder, menuProductList), getDefaultHeaders(), secretKey, callback);
		}
	}
	
	/**
	 * Saves locally, then POSTs the full serialized order to the prepicked endpoint.
	 */
	private void prePicked(BaseOrder baseOrder, LinkedList<Product> menuProductList, Callback callback) {
		saveOrderStatus(baseOrder, menuProductList);
		Request.post(URL + UPDATE_PREPICKED_ORDER_URI, getOrderData(baseOrder, menuProductList), getDefaultHeaders(), secretKey, callback);
	}


	
	/**
	 * Prepicking rounds send {"prepickingRound": id}. Other orders send {"order": {id, token,
	 * picking_type}}. The same flag selects which start endpoint is used.
	 */
	public void startPicking(BaseOrder order, Callback callback) {
		final JSONObject data = new JSONObject();
		JSONObject jsonObject = new JSONObject();

		Utils.log("Start Picking: Order empty - "+(order == null));
		Utils.log("Start Picking: Order empty id: "+order.getId());
		// Any exception is printed and swallowed, and in that case the callback is never called.
		try {
			if(order.isPrePickingRound()) {
				data.put("prepickingRound", order.getId());
			}
			else{
				jsonObject.put("id", order.getId());
				jsonObject.put("token", order.getSessionToken());
		        jsonObject.put("picking_type", order.getPickingType());
				data.put("order", jsonObject);
			}

			Utils.longInfo(data.toString());
			Request.post(URL + (order.isPrePickingRound()?START_PREPICKING_ROUND_URI:START_ORDER_URI), data, getDefaultHeaders(), secretKey, callback);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializes an order into a single-key object, "prepickingRound" for rounds or "order"
	 * otherwise, holding the order fields, an items array and the optional baskets and packages.
	 * It is static, so it needs no instance. It returns null when any exception occurs while
	 * building.
	 */
	public static JSONObject getOrderData(BaseOrder baseOrder, LinkedList<Product> menuProductList) {
		JSONObject data = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		JSONObject json;
		try {
			int size = menuProductList.size();
			for (int i = 0; i < size; i++) {
				Product menuProduct = menuProductList.get(i);
				json = getOrderItem(menuProduct);
				
				// Kit items get a components array, built with the same getOrderItem serializer,
				// nested under the parent item.
				if(menuProduct.isKit()){
					ArrayList<Product> productKitItemList = menuProduct.getKitItems();
					JSONArray jsonArrayKitItems = new JSONArray();
					int kitItemsSize = productKitItemList.size();
					for (int j = 0; j < kitItemsSize; j++) {
						JSONObject jsonObjectItem = getOrderItem(productKitItemList.get(j));
						jsonArrayKitItems.put(jsonObjectItem);
					}
					json.put("components", jsonArrayKitItems);
				}
				
				// For prepicking rounds, item_index is replaced by the product id, because put
				// overwrites the value getOrderItem already set from getItemIndex. The selected
				// warehouse location is also added.
				if(baseOrder.isPrePickingRound()){
                    json.put("item_index", menuProduct.getId());
					json.put("warehouseName", menuProduct.getSelectedWarehouseName());
					json.put("locationInWarehouse", menuProduct.getSelectedLocationInWarehouse());
				}
				
				jsonArray.put(json);
			}
			
			jsonObject.put("id", baseOrder.getId());
			jsonObject.put("lastUpdate", baseOrder.getLastUpdate());
			jsonObject.put("picking_type", baseOrder.getPickingType());
			jsonObject.put("vtex_id", baseOrder.getVtexId());
			jsonObject.put("items", jsonArray);
			jsonObject.put("time_elapsed_picking", baseOrder.getTimeElapsedPicking());
			jsonObject.put("time_elapsed_baskets", baseOrder.getTimeElapsedBaskets());
			jsonObject.put("token", baseOrder.getSessionToken());
			jsonObject.put("prepicked", baseOrder.isPrePicked());
			jsonObject.put("detached_products", Utils.arrayToJSONArray(baseOrder.getDetachedProducts()));
			jsonObject.put("baskets", Utils.arrayToJSONArray(baseOrder.getBasketsCodes()));

			// put replaces existing keys, so for rounds the session token written above gives way
			// to the round token, and picker is taken from DataHolder.
			if(baseOrder.isPrePickingRound()){
				jsonObject.put("token", baseOrder.getPrePickingRoundToken());
				jsonObject.put("picker", DataHolder.getInstance().getEmployeeId());
			}
			// Only Order instances carry pending_basket and basketLocation, one code and location
			// pair per entry.
			if(baseOrder instanceof Order){
				Order order = (Order)baseOrder;
				jsonObject.put("pending_basket", order.isPendingBaskets());

				JSONArray basketLocationArray = new JSONArray();
				for (BasketLocation basketLocation : order.getBasketLocation()){
					JSONObject basketLocationJSON = new JSONObject();
					basketLocationJSON.put("code", basketLocation.code);
					basketLocationJSON.put("location", basketLocation.location);
					basketLocationArray.put(basketLocationJSON);
				}

				jsonObject.put("basketLocation", basketLocationArray);

			}

			// packages is left out entirely when the list is null, rather than sent as an empty
			// array.
			if (baseOrder.getPackageList() != null) {
				jsonObject.put("packages", transformPackageListToJSONArray(baseOrder.getPackageList()));
			}

			// basketMap keeps one entry per list position. Null baskets, DetachedBasket entries
			// and entries whose lookup throws become empty objects. For example, [A in order 5,
			// detached, null] gives [{"code":"A","order":5},{},{}].
			ArrayList<Basket> basketList = baseOrder.getBaskets();
			if (basketList != null){
				JSONArray jsonArrayBaskets = new JSONArray();
				for (int j = 0; j < basketList.size(); j++) {
					JSONObject jsonObjectBasket = new JSONObject();
					try {
						Basket basket = basketList.get(j);
						if(basket != null){
							if (!(basket instanceof DetachedBasket)) {
								jsonObjectBasket.put("code", basket.getCode());
								jsonObjectBasket.put("order", basket.getOrder().getId());
							}
						}
					} catch (Exception e) {

					}
					jsonArrayBaskets.put(jsonObjectBasket);
				}
				
				jsonObject.put("basketMap", jsonArrayBaskets);
			}
			data.put((baseOrder.isPrePickingRound()?"prepickingRound":"order"), jsonObject);
			Log.d(Utils.LOG, "ORDER DATA: ");
			Utils.longInfo(data.toString());
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception. Callers pass this null straight to Request as the body.
		return null;
	}

	/**
	 * Builds one item's JSON. The substitute flag from the active client is read again for every
	 * item, including kit components.
	 */
	private static JSONObject getOrderItem(Product menuProduct) throws JSONException {
		JSONObject json = new JSONObject();
        boolean isSendWeightFromSubstituteLongCodeEnabled = (Boolean) Utils.getActiveClient(JanisPickingApp.get()).call("isSendWeightFromSubstituteLongCodeEnabled");
		json.put("id", menuProduct.getId());
        json.put("ref_id", menuProduct.getRefId());
		json.put("ean", menuProduct.getCode());
		json.put("code128", Utils.arrayToJSONArray(menuProduct.getLongCodesList()));
		json.put("pickedEans", menuProduct.isPicked() ? Utils.arrayToJSONArray(menuProduct.getPickedCodes()) : new JSONArray());
		// When the flag is on and the item is substituted, has virtual substitutes or has
		// free-picked items, top-level weightEans is empty and the weights move into the
		// substitute object. When the flag is off, weights always stay at the top level.
		json.put("weightEans", (isSendWeightFromSubstituteLongCodeEnabled && (menuProduct.isSubstituted() || menuProduct.hasVirtualSubstitutes() || menuProduct.hasFreePickedItems())) ? new JSONArray() : Utils.arrayToJSONArray(menuProduct.getPickedWeights()));
		json.put("item_index", menuProduct.getItemIndex());
		json.put("quantity", menuProduct.getQuantity());
		// Substituted or unpicked items report 0 here. A substitute's quantity goes into the
		// substitute object instead.
		json.put("quantity_picked", (!menuProduct.isSubstituted() && menuProduct.isPicked()) ? menuProduct.getPickedQuantity() : 0);
		json.put("seal", menuProduct.getSeal());
        json.put("sealIgnored", menuProduct.isSealIgnored());
		json.put("picked", menuProduct.isPicked());
		json.put("skipped", menuProduct.isSkipped());
		json.put("pending", menuProduct.isPending());
		json.put("isSubstituted", menuProduct.isSubstituted());
		json.put("controlled", menuProduct.isControlled());
        Basket basket = menuProduct.getBasket();
        if (basket != null) {
            json.put("basket", basket.getCode());
        }
		
		// A missing-item motive is sent only for skipped items.
		if(menuProduct.isSkipped()) {
			json.put("motive", menuProduct.getMotiveOfMissing());
		}

		// At most one substitute object is written. Free-picked items take precedence over
		// substitutes, which take precedence over virtual candidates. For example, an item that is
		// both free-picked and substituted is sent only as freePicked.
		if(menuProduct.hasFreePickedItems()){
            JSONObject jsonSubstitute = new JSONObject();
            if(isSendWeightFromSubstituteLongCodeEnabled){
                jsonSubstitute.put("weightEans", Utils.arrayToJSONArray(menuProduct.getPickedWeights()));
            }
            jsonSubstitute.put("pickedEans", Utils.arrayToJSONArray(menuProduct.getFreePickedCodes()));
            jsonSubstitute.put("code128", Utils.arrayToJSONArray(menuProduct.getLongCodeListFromFreePickedItems()));
            jsonSubstitute.put("controlled", menuProduct.isControlled());
            json.put("freePicked", true);
            json.put("substitute", jsonSubstitute);
        }else if(menuProduct.isSubstituted()){
			JSONObject jsonSubstitute = new JSONObject();
			if(isSendWeightFromSubstituteLongCodeEnabled){
				jsonSubstitute.put("weightEans", Utils.arrayToJSONArray(menuProduct.getPickedWeights()));
			}
			jsonSubstitute.put("quantity", menuProduct.getSubstitutedQuantity());
			jsonSubstitute.put("ean", menuProduct.getSubstitutedCode());
			jsonSubstitute.put("pickedEans", Utils.arrayToJSONArray(menuProduct.getSubstitutePickedCodes()));
			jsonSubstitute.put("code128", Utils.arrayToJSONArray(menuProduct.getSubstituteLongCodes()));
			jsonSubstitute.put("controlled", menuProduct.isControlled());
			json.put("substitute", jsonSubstitute);
		} else if(menuProduct.hasVirtualSubstitutes()){
			JSONObject jsonSubstitute = new JSONObject();
			if(isSendWeightFromSubstituteLongCodeEnabled){
				jsonSubstitute.put("weightEans", Utils.arrayToJSONArray(menuProduct.getPickedWeights()));
			}
			jsonSubstitute.put("controlled", menuProduct.isControlled());
			jsonSubstitute.put("pickedEans", Utils.arrayToJSONArray(menuProduct.getVirtualSubstitutesCodes()));
			jsonSubstitute.put("code128", Utils.arrayToJSONArray(menuProduct.getLongCodeListFromVirtualSubstitutes()));
			// isCandidate marks this item's substitute object as built from virtual substitute
			// codes.
			json.put("isCandidate", true);
			json.put("substitute", jsonSubstitute);
		}
        return json;
	}

	/**
	 * The loop sits inside the try, so a JSONException ends it and the packages converted so far
	 * are still returned.
	 */
	private static JSONArray transformPackageListToJSONArray(List<Package> packageList) {
		JSONArray packages = new JSONArray();
		try {
			for (Package aPackage : packageList) {
				JSONObject packageObject = new JSONObject();

				packageObject.put("id", aPackage.getId());
				packageObject.put("order_id", aPackage.getOrderId());
				packageObject.put("quantity", aPackage.getQty());

				packages.put(packageObject);
			}
		}catch (JSONException e){
			Log.d("JSONException", e.toString());
		}
		return packages;
	}
	
	/**
	 * Uses the client's update URL rather than the base URL. The context argument is used only for
	 * the package name in the log.
	 */
	public void checkUpdate(Context context, Callback callback) {
		Object clientUpdateURL = client.call("getUpdateUrl");
        final String url = clientUpdateURL + UPDATE_URL;
        Utils.log(context.getPackageName() + " " + url);
        
        Request.get(url, null, getDefaultHeaders(), secretKey, callback);
 	}

	/**
	 * Replaces Accept with octet-stream because the body is binary. The location id becomes the
	 * last path segment, with fixed price=1 and schema=v2 query parameters.
	 */
	public void getProductCodes(String locationId, final Callback callback) {
		HashMap<String, String> headers = getDefaultHeaders();
		headers.put("Accept", "application/octet-stream");
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("price", "1");
		urlParams.put("schema", "v2");
		Request.get(URL + PRODUCT_CODES_URI +locationId, urlParams, headers, secretKey, callback);
	}
	
	/**
	 * Joins the ids with commas. For example, rounds 3 and 8 build "3,8," and the trailing comma
	 * is then removed, giving "3,8". The list must not be empty: with no ids, lastIndexOf returns
	 * -1 and deleteCharAt throws.
	 */
	public void getRelatedRoundsStatus(List<RelatedRound> relatedRounds, final Callback callback) {
		StringBuilder ids = new StringBuilder();
		for(RelatedRound relatedRound:relatedRounds){
			ids.append(relatedRound.getId()+",");
		}
		String idList = ids.deleteCharAt(ids.lastIndexOf(",")).toString();
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("id", idList);

		Request.get(URL + RELATED_ROUND_STATUS, parameters, getDefaultHeaders(), secretKey, callback);
	}

	/**
	 * data is created before any put, so it is never null here. If a put throws, the partly filled
	 * object is still sent.
	 */
	public void sendOptimalRoute(String storeId, List<String> productCodes, Callback callback) {
		JSONObject data = null;

		try {
			data = new JSONObject();
			data.put("storeId", storeId);
			data.put("eans", new JSONArray(productCodes));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Request.post(URL + OPTIMAL_PICKING_ROUTE, data, getDefaultHeaders(), secretKey, callback);
	}

	/**
	 * Like sendOptimalRoute, the body is sent even if a put fails, holding whatever keys were
	 * added before the failure.
	 */
	public void assignBasketsToOrder(String orderId, List<String> basketCodes, Callback callback) {
		JSONObject data = null;

		try {
			data = new JSONObject();
			data.put("orderId", orderId);
			data.put("baskets", new JSONArray(basketCodes));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Request.post(URL + BASKETS_ASSIGNMENT, data, getDefaultHeaders(), secretKey, callback);
	}

	/**
	 * Sends the search text as seqId, together with the current employeeId field.
	 */
	public void searchOrder(String search, Callback callback){
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("seqId",search);
		parameters.put("employeeId",employeeId);

		Request.get(URL + ORDER_SEARCH, parameters, getDefaultHeaders(), secretKey, callback);
	}

	public void getWarehouseNames(String store, Callback callback) {
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("store", store);
		Request.get(URL + WAREHOUSE_NAMES, parameters, getDefaultHeaders(), secretKey, callback);
	}

	/**
	 * Returns only the names of items whose status string equals "1". Invalid JSON gives an empty
	 * list. A missing items, status or name key throws inside the loop and returns the names
	 * collected up to that point.
	 */
	public ArrayList<String> parseWarehouseNames(String warehousesJSONContent){
		ArrayList<String> warehouseNames = new ArrayList<String>();

		try {
			JSONObject jsonObject = new JSONObject(warehousesJSONContent);
			JSONArray jsonArray = jsonObject.getJSONArray("items");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject objectInArray = jsonArray.getJSONObject(i);
				String availableState = "1";
				if (availableState.equals(objectInArray.getString("status")))
					warehouseNames.add(objectInArray.getString("name"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return warehouseNames;
	}

	/**
	 * The device's phone area code and number come from DataHolder and are nested under
	 * phoneNumber next to the order id.
	 */
	public void sendClientCallRequest(Long orderId, Callback callback){
		JSONObject data = new JSONObject();
		try {
			data.put("orderId", orderId);
			JSONObject phoneNumberObject = new JSONObject();
			phoneNumberObject.put("areaCode", DataHolder.getInstance().getDevicePhoneArea());
			phoneNumberObject.put("phone", DataHolder.getInstance().getDevicePhoneNumber());
			data.put("phoneNumber", phoneNumberObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Request.post(URL+ CLIENT_CALL, data, getDefaultHeaders(), secretKey, callback);
	}

	/**
	 * Uses the Request.post overload that also takes a file path. The JSON carries only the order
	 * id and a fixed fileType of photo.
	 */
	public void sendFile(Long orderId, String pathFileToSend, Callback callback){
		JSONObject data = new JSONObject();
		try {
			data.put("orderId", orderId);
			data.put("fileType", "photo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Request.post(URL+ ORDER_FILE, data, pathFileToSend, getDefaultHeaders(), secretKey, callback);
	}

    /* PENDING ORDERS */

    public void getPendingOrders(final Callback callback) {
        // Requests candidates with packedCandidates=false.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("packedCandidates","false");

        Request.get(URL + GET_PENDING_ORDERS, parameters, getDefaultHeaders(), secretKey, callback);
    }

    /**
     * A missing orders array gives an empty list. Missing fields fall back to 0, an empty string
     * or false. A JSONException while reading an entry stops the loop and returns the orders
     * parsed so far.
     */
    public ArrayList<PendingOrder> parsePendingOrders(String ordersJSONContent){
        ArrayList<PendingOrder> pendingOrders = new ArrayList<PendingOrder>();
        try {
            JSONObject ordersObject = new JSONObject(ordersJSONContent);
            JSONArray ordersArray = ordersObject.optJSONArray("orders");
            if(ordersArray!=null){
                for (int i = 0; i < ordersArray.length(); i++) {
                    JSONObject orderObject = ordersArray.getJSONObject(i);
                    PendingOrder pendingOrder = new PendingOrder();
                    pendingOrder.setId(orderObject.optInt("id",0));
                    pendingOrder.setSequenceId(String.valueOf(orderObject.optInt("seqId",0)));
                    pendingOrder.setPendingStatus(orderObject.optInt("status",0));
                    // Must run after setSequenceId, because it copies the sequence id. seqId is
                    // read as an int, so an absent value becomes "0".
                    pendingOrder.setInternalVtexId(pendingOrder.getSequenceId());
                    // The same status value is stored both as the pending status and as the
                    // general status.
                    pendingOrder.setStatus(orderObject.optInt("status",0));
                    pendingOrder.setStatusName(orderObject.optString("statusName",""));
                    pendingOrder.setPicker(String.valueOf(orderObject.optInt("picker",0)));
                    pendingOrder.setHasSubstitutes(orderObject.optBoolean("hasSubstitutes", false));
                    pendingOrder.setHasCandidates(orderObject.optBoolean("hasCandidates", false));
                    JSONObject customerObject = orderObject.optJSONObject("customer");
                    if(customerObject!=null) {
                        pendingOrder.setCustomerPhone(customerObject.optString("phone"));
                        pendingOrder.setCustomerName(customerObject.optString("fullname"));
                    }
                    pendingOrder.setTotalFormattedPrice(orderObject.optString("totalOriginal"));
                    pendingOrder.setTotalItemsCount(orderObject.optInt("quantityItemsOriginal"));
                    pendingOrder.setTotalPickedCount(orderObject.optInt("quantityItemsPicked"));
                    pendingOrder.setCarrierName(orderObject.optString("carrierName"));
                    pendingOrder.setReceiverName(orderObject.optString("receiverName"));
                    pendingOrder.setStoreName(orderObject.optString("storeName"));
                    pendingOrder.setProducts(parsePendingOrderProducts(orderObject,pendingOrder));
                    parsePendingOrderShipping(orderObject,pendingOrder);
                    pendingOrders.add(pendingOrder);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pendingOrders;
    }

    /**
     * Every shipping entry overwrites the same fields, so the last entry in the array wins. The
     * delivery window text is "date start/end". With all three parts absent it becomes " /".
     */
    private void parsePendingOrderShipping(JSONObject responseJO, PendingOrder pendingOrder) {
        JSONArray shippingsArray = responseJO.optJSONArray("shippings");
        try {
            for (int i = 0; shippingsArray != null && i < shippingsArray.length(); i++) {
                JSONObject shippingObject = shippingsArray.getJSONObject(i);
                pendingOrder.buildSetShippingDate(shippingObject.optString("shippingDateFormat", ""));
                pendingOrder.buildSetShippingHours(shippingObject.optString("shippingWindowFormat", ""));
                pendingOrder.setShipping(shippingObject.optString("shippingName", "-"));
                pendingOrder.setShippingAddress(shippingObject.optString("shippingAddress", "-"));
                pendingOrder.setShippingNeighborhood(shippingObject.optString("shippingNeighborhood", "-"));
                pendingOrder.setDeliveryWindowShippingDate(
                        shippingObject.optString("shippingDateFormat", "") +
                                " " +
                                shippingObject.optString("shippingWindowStart", "") + "/" +
                                shippingObject.optString("shippingWindowEnd", "")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups items by substitution. Items where isOriginal() is true become heads, and every
     * other item is filed under its substituteOf value. For example, head id 5 with two items
     * whose substituteOf is "5" gives [5, a, b]. A head with no matching group is dropped, and so
     * is a group whose key matches no head id.
     */
    private List<PendingOrderProduct> parsePendingOrderProducts(JSONObject responseJO, PendingOrder pendingOrder) {
        List<PendingOrderProduct> substituteOfProductList = new ArrayList<PendingOrderProduct>();
        JSONArray productsArray = responseJO.optJSONArray("items");
        Map<String, List<PendingOrderProduct>> substitutesMap = new HashMap<String, List<PendingOrderProduct>>();
        try {
            // The null check in the loop condition makes a missing items array produce no
            // products.
            for (int i = 0; productsArray != null && i < productsArray.length(); i++) {
                JSONObject productObject = productsArray.getJSONObject(i);
                PendingOrderProduct pendingOrderProduct = new PendingOrderProduct();
                pendingOrderProduct.setId(productObject.optString("id","0"));
                pendingOrderProduct.setSubstituteOf(productObject.optString("substituteOf",""));
                pendingOrderProduct.setCandidate(productObject.optBoolean("isCandidate",false));
                pendingOrderProduct.setSku(productObject.optString("sku", ""));
                pendingOrderProduct.setProduct(productObject.optString("product",""));
                pendingOrderProduct.setRefId(productObject.optString("refId",""));
                pendingOrderProduct.setName(productObject.optString("name",""));
                pendingOrderProduct.setPrice(productObject.optDouble("price",0));
                pendingOrderProduct.setSellingPrice(productObject.optDouble("sellingPrice",0));
                pendingOrderProduct.setQuantity(productObject.optInt("quantity",0));
                // Defaults to -1, not 0, when quantityPicked is absent.
                pendingOrderProduct.setQuantityPicked(productObject.optInt("quantityPicked",-1));
                pendingOrderProduct.setImage(productObject.optString("imageUrl",""));
                // The order's warehouse id is taken from the first item that has a non-empty one,
                // and only while the order has none yet.
                if(Utils.isEmpty(pendingOrder.getWarehouseId()) && !Utils.isEmpty(productObject.optString("warehouseId")))
                    pendingOrder.setWarehouseId(productObject.optString("warehouseId"));

                if(pendingOrderProduct.isOriginal()){
                    substituteOfProductList.add(pendingOrderProduct);
                }else{
                    // Substitutes are grouped by their substituteOf text, keeping the order they
                    // arrive in within each group.
                    List<PendingOrderProduct> substitutes = substitutesMap.get(pendingOrderProduct.getSubstituteOf());
                    if(substitutes!=null){
                        substitutes.add(pendingOrderProduct);
                    }else {
                        substitutes = new ArrayList<>();
                        substitutes.add(pendingOrderProduct);
                        substitutesMap.put(pendingOrderProduct.getSubstituteOf(), substitutes);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<PendingOrderProduct> orderProducts = new ArrayList<PendingOrderProduct>();
        for(PendingOrderProduct pop : substituteOfProductList){
            // The lookup key is the head's id as text, so it matches only a substituteOf string
            // written exactly the same way.
            List<PendingOrderProduct> productSubstitutes = substitutesMap.get(String.valueOf(pop.getId()));
            if(productSubstitutes!=null) {
                orderProducts.add(pop);
                orderProducts.addAll(productSubstitutes);
            }
        }
        return orderProducts;
    }

    /**
     * Sends the order's sequence id as orderSeqId. As in the other builders, a failed put still
     * posts the object.
     */
    public void sendConfirmationOfPendingOrder(String orderSeqId, Callback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("orderSeqId",orderSeqId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request.post(URL + SEND_CONFIRMATION_PENDING_ORDER, data, getDefaultHeaders(), secretKey, callback);
    }

}

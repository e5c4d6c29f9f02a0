/*
 * Models one line of a picking order: the item's codes, quantities, prices and weight, plus the
 * state of picking it. It also checks scanned barcodes against the item. Three flags, picked,
 * skipped and pending, are kept apart by their setters, and setting skipped or pending wipes
 * quantities and collected codes through one shared reset routine. Picked goods live in parallel
 * collections: scanned codes and weights, long codes, substitute codes, free-picking items and
 * virtual substitutes, the last two themselves Products. Some decisions go to the active client
 * through named calls, and product data comes from a local lookup keyed by code.
 */
package com.dalnetia.janis.picking.models;

import android.content.Context;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.R;
import com.dalnetia.janis.picking.Warning;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.SharedPrefs;
import com.dalnetia.janis.picking.utils.Utils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Default Java serialization writes every non-transient field of an instance, nested Product lists
 * included, so any new field needs a serializable type too.
 */
public class Product implements Serializable {

	private int id;
	private String refId = null;
	private String name = null;
	/**
	 * Codes the item answers to; getCode treats the first one as the main code, and checkBarcode
	 * matches scans against all of them.
	 */
	private ArrayList<String> codes = new ArrayList<String>();
	private String brand;
	private String image = null;
	private String seal = null;
	private Basket basket = null;
	private boolean ignoreSeal = false;
	private String substitutedCode = null;
	private int timeElapsed = 0;
	/**
	 * Ordered quantity; pickedQuantity and substitutedQuantity hold what was actually collected.
	 */
	private int quantity = 0;
	private int substitutedQuantity = 0;
	private int pickedQuantity = 0;
	private int itemIndex = 0;
	private int quantityToReturn;
	private String price;
	private String listPrice;
	private String totalPrice;
	/**
	 * Numeric price used in totals; setPrice only changes the display text and does not update
	 * this value.
	 */
	private double priceDouble = 0;
	private double listPriceDouble;
	/**
	 * Raw weight; it is divided by 1000 wherever an amount in the measurement unit is shown, and
	 * it stays 0 until setWeight receives a positive value.
	 */
	private double weight = 0;
	private double unitMultiplier;
	private String orderSeq;
	private boolean frozen = false;
	private boolean fresh = false;
	private boolean weighable = false;
	private boolean fractionable = false;
	private boolean substituted = false; // Product was substituted
	/**
	 * Substitution criterion code, compared with the SUBSTITUTION_ constants by the
	 * hasSubstitution methods.
	 */
	private int substitution;
	private String substitutionName;
	private boolean isPrePicking = false;// Indicates if the product belongs to a
											// prepicking order or a realtime
											// order
	private boolean controlled = false;
	private boolean picked = false;
	private boolean skipped = false;
	private boolean pending = false;
	private boolean kit = false;
	private boolean returned = false;
	private ArrayList<Product> kitItems = new ArrayList<Product>();
	/**
	 * Extra items picked freely under this line: one Product per distinct code, or one per scan
	 * for weighable goods unless quantities are forced together.
	 */
	private ArrayList<Product> freePickingItems = new ArrayList<Product>();
	/**
	 * Candidate replacements checked by checkBarcode; a match returns the candidate Product itself
	 * as the result.
	 */
	private ArrayList<Product> substitutes = new ArrayList<Product>();
	private ArrayList<String> pickedCodes = new ArrayList<String>();
	private ArrayList<String> pickedWeights = new ArrayList<String>();
	private ArrayList<String> longCodesList = new ArrayList<String>();
	private ArrayList<String> substitutePickedCodes = new ArrayList<String>();
	private ArrayList<String> substituteLongCodes = new ArrayList<String>();
	private ArrayList<String> services = new ArrayList<String>();
	private ArrayList<String> attachments = new ArrayList<String>();
	private ArrayList<Promotion> promotions = new ArrayList<Promotion>();
	/**
	 * Substitutes recorded for this line; a non-empty list makes isPicked(true) count the line as
	 * picked.
	 */
	private ArrayList<Product> virtualSubstituteList = new ArrayList<>();
	private String comment = null;
	private String measurementUnit = "un";
	private boolean priority = false;
	private boolean isBasketValidated;
	private String x_position = null;
	private String y_position = null;
	private String z_position = null;
	/**
	 * When set, overrides every other source in getRealQuantityPicked; null means no override.
	 */
	private Integer viewQuantity;
	private String clientFullName = "";
	private String officeDate;
	private String shippingDate;
	private String carrierDescription;
	private String productCodeType = "";
	/**
	 * Null when stock is unknown; setStock also maps -1 to null.
	 */
	private Integer stock = null;
	private Seal auditSeal;
	private String warehouseId = "";
	private String warehouseName = "";
	private String locationInWarehouse = "";
	private String selectedWarehouseName = "";
	private String selectedLocationInWarehouse = "";
	private String tmpLongCode = "";
	private String motiveOfMissing = "";
	private long orderId;
	private boolean shouldBeHandled = false;
	private boolean isPrime = false;

	/**
	 * Criterion codes compared with the substitution field by the hasSubstitution methods; there
	 * is no code 9, and a field left at its default 0 matches none of them.
	 */
	private static final int SUBSTITUTION_SPECIFIC = 1;
	private static final int SUBSTITUTION_NONE = 2;
	private static final int SUBSTITUTION_SAME_BRAND = 3;
	private static final int SUBSTITUTION_STORE_BRAND = 4;
	private static final int SUBSTITUTION_SIMILAR_PRICE = 5;
	private static final int SUBSTITUTION_STORE_CRITERIA = 6;
	private static final int SUBSTITUTION_PHONE = 7;
	private static final int SUBSTITUTION_FAKE_NONE = 8;
	private static final int SUBSTITUTION_ONLY_VIRTUAL = 10;

	public String getClientFullName() {
		return this.clientFullName;
	}

	public void setClientFullName(String clientFullName) {
		this.clientFullName = clientFullName;
	}

	public String getOfficeDate() {
		return officeDate;
	}

	public void setOfficeDate(String officeDate) {
		this.officeDate = officeDate;
	}

	public void setShippingDate(String shippingDate) {
		this.shippingDate = shippingDate;
	}

	public String getShippingDate() {
		return shippingDate;
	}

	public String getCarrierDescription() {
		return carrierDescription;
	}

	public void setCarrierDescription(String carrierDescription) {
		this.carrierDescription = carrierDescription;
	}

	public String getX_position() {
		return x_position;
	}

	public void setX_position(String x_position) {
		this.x_position = x_position;
	}

	public String getY_position() {
		return y_position;
	}

	public void setY_position(String y_position) {
		this.y_position = y_position;
	}

	public String getZ_position() {
		return z_position;
	}

	public void setZ_position(String z_position) {
		this.z_position = z_position;
	}

	public String getOrderSeq() {
		return orderSeq;
	}

	public void setOrderSeq(String orderSeq) {
		this.orderSeq = orderSeq;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Replaces the whole list with the caller's list, so no duplicate filtering happens here,
	 * unlike the String overload.
	 */
	public void setCodes(ArrayList codes) {
		this.codes = codes;
	}

	public void setCodes(String code) {
		// Se evita agregar codigos de productos repetidos
		if (!codes.contains(code)) {
			codes.add(code);
		}
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public void setFresh(boolean fresh) {
		this.fresh = fresh;
	}

	public void setWeighable(boolean weighable) {
		this.weighable = weighable;
	}

	public void setFractionable(boolean fractionable) {
		this.fractionable = fractionable;
	}

	/**
	 * Marking as picked clears skipped and pending, so only one of the three states is on;
	 * unmarking leaves the other flags as they are.
	 */
	public void setPicked(boolean picked) {
		this.picked = picked;
		if(picked) {
			setSkipped(false);
			setPending(false);
		}
	}

	/**
	 * The flag is stored before the reset runs, so resetProduct, told the type is skip, leaves it
	 * set while clearing everything else; setting false only clears the flag.
	 */
	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
		if(skipped) {
			resetProduct("skip");
		}
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Same pattern as setSkipped: the flag is stored first, then resetProduct clears the picking
	 * data and the skipped flag but leaves pending set.
	 */
	public void setPending(boolean pending) {
		this.pending = pending;
		if(pending) {
			resetProduct("pending");
		}
	}

	/**
	 * Clears the other state flag and all picked data. The type argument keeps the reset from
	 * undoing the flag that started it, and setSkipped(false) and setPending(false) never call
	 * back here, so there is no recursion. Lists are replaced with new ones, so references handed
	 * out earlier keep their old contents.
	 */
	private void resetProduct(String type) {
		if(!type.equals("skip")) setSkipped(false);
		if(!type.equals("pending")) setPending(false);

		// Picked weights are kept when the active client reuses them
		if(!(Boolean) Utils.getActiveClient(JanisPickingApp.get().getApplicationContext()).call("isSendWeightFromSubstituteLongCodeEnabled")
				&& !(Boolean) Utils.getActiveClient(JanisPickingApp.get().getApplicationContext()).call("isAddWeightOfScannedWeighableProducts")) {
			resetPickedWeights();
		}

		// setPicked(false) only clears the flag, so it starts no further reset.
		setPicked(false);
		setPickedQuantity(0);

		setSubstituted(false);
		setSubstitutedQuantity(0);

		freePickingItems = new ArrayList<Product>();

		resetPickedCodes();

		resetSubstitutePickedCodes();
		resetLongCodesList();
	}

	public void setSubstituted(boolean substituted) {
		this.substituted = substituted;
	}

	public void setPickedQuantity(int pickedQuantity) {
		this.pickedQuantity = pickedQuantity;
	}

	public void setSubstitutedQuantity(int substitutedQuantity) {
		this.substitutedQuantity = substitutedQuantity;
	}

	public void setSubstitutedCode(String substitutedCode) {
		this.substitutedCode = substitutedCode;
	}

	/**
	 * Writes the same field as setSubstitutedCode.
	 */
	public void setSubstitutePickedCode(String substitutedCode) {
		this.substitutedCode = substitutedCode;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public int getId() {
		return this.id;
	}

	public String getRefId() {
		return this.refId;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns null when the product has no codes, so callers comparing the result must handle
	 * null.
	 */
	public String getCode() {
		if (!codes.isEmpty()) {
			return codes.get(0);
		}
		return null;
	}

	public ArrayList<String> getCodes() {
		return codes;
	}

	public String getImage() {
		return image;
	}

	public boolean hasImage() {
		return image != null;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getBrand() {
		return this.brand;
	}

	public boolean isFrozen() {
		return this.frozen;
	}

	public boolean isFresh() {
		return this.fresh;
	}

	public boolean isWeighable() {
		return this.weighable;
	}

	public boolean isFractionable() {
		return this.fractionable;
	}

	public boolean isSubstituted() {
		return this.substituted;
	}

	public boolean isPicked() {
		// Needs both the flag and a nonzero picked quantity; a line flagged picked with 0 units
		// still reports false.
		return this.picked && pickedQuantity != 0;
	}

	/**
	 * With checkSubstitutes, a substituted line or one with any virtual substitute counts as
	 * picked even when its own picked quantity is 0.
	 */
	public boolean isPicked(boolean checkSubstitutes) {
		return isPicked() || ( checkSubstitutes && (this.isSubstituted() || this.hasVirtualSubstitutes()) );
	}

	public boolean isSkipped() {
		return isSkipped(false);
	}

	/**
	 * Pending counts as skipped only when includePending is true; the no-argument form leaves it
	 * out.
	 */
	public boolean isSkipped(boolean includePending) {
		return this.skipped || ( includePending && isPending() );
	}

	public String getSubstitutedCode() {
		return this.substitutedCode;
	}

	public int getSubstitutedQuantity() {
		return this.substitutedQuantity;
	}

	public int getPickedQuantity() {
		return this.pickedQuantity;
	}

	public ArrayList<String> getLongCodesList() {
		return this.longCodesList;
	}

	/**
	 * Takes the first source that applies: the view override, then free-picked items, then the
	 * substituted quantity, then the plain picked quantity. Free items count each unit, so entries
	 * of quantity 3 and 2 give 5.
	 */
	public int getRealQuantityPicked() {
		if(viewQuantity != null) return viewQuantity;
		if (hasFreePickedItems()) {
			return getFreePickedCodes().size();
		} else if (isSubstituted()) {
			return getSubstitutedQuantity();
		} else {
			return getPickedQuantity();
		}
	}

	public void setViewQuantity(Integer viewQuantity) {
		this.viewQuantity = viewQuantity;
	}

	public int getViewQuantity() {
		// Returns 0 when no override is set; getRealQuantityPicked tests the field itself, so an
		// explicit override of 0 still wins there.
		return viewQuantity == null ? 0 : viewQuantity;
	}

	public int getTimeElapsed() {
		return timeElapsed;
	}

	public void setTimeElapsed(int timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	public double getUnitMultiplier() {
		return unitMultiplier;
	}

	public void setUnitMultiplier(double unitMultiplier) {
		this.unitMultiplier = unitMultiplier;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public void setMeasurementUnit(String measurementUnit) {
		// Units that Utils.isEmpty reports as empty fall back to "un", so formatted quantities
		// always carry a unit text.
		this.measurementUnit = Utils.isEmpty(measurementUnit) ? "un" : measurementUnit;
	}

	/**
	 * A pattern containing a dot forces as many fraction digits as follow the dot, so "0.##"
	 * prints 1.5 as "1.50" with a dot separator. Weighable items show weight / 1000 and ignore
	 * quantity. Other items show quantity times unitMultiplier, so 3 units at 0.5 print "1.50 un"
	 * with that pattern.
	 */
	public String getFormattedQuantity(String format) {
		DecimalFormat decimalFormat = new DecimalFormat(format);
		if (format.contains(".")) {
			String[] components = format.split("\\.");
			int fractionDigits = components[1].length();
			decimalFormat.setMinimumFractionDigits(fractionDigits);
		}
		StringBuilder str = new StringBuilder();
		double qty;
		if (weighable) {
			qty = this.weight / 1000;
		} else {
			qty = quantity * unitMultiplier;
		}

		str.append(decimalFormat.format(qty));
		str.append(" ");
		str.append(measurementUnit);
		return str.toString();
	}

	/**
	 * Only weighable items get text; others get an empty string. Weight / 1000 is spread over the
	 * ordered quantity, so weight 3000 over 2 units shows 1.5 per unit; a quantity of 0 divides a
	 * double by zero and gives Infinity or NaN rather than an exception.
	 */
	public String getFormattedWeightPerUnit(String format) {
		String val = "";
		if (weighable) {
			DecimalFormat decimalFormat = new DecimalFormat(format);
			if (format.contains(".")) {
				String[] components = format.split("\\.");
				int fractionDigits = components[1].length();
				decimalFormat.setMinimumFractionDigits(fractionDigits);
			}
			double valnum = (this.weight / 1000) / quantity;
			val += decimalFormat.format(valnum) + " " + measurementUnit;
		}
		return val;
	}

	/**
	 * Unlike the formatted variant, returns raw weight per unit without the division by 1000 and
	 * for any item, weighable or not.
	 */
	public Double getWeightPerUnit() {
		double valnum = this.weight / quantity;
		return valnum;
	}

	/**
	 * Weighable items multiply quantity by weight / 1000, so 2 units of weight 750 give 1.5; other
	 * items use quantity times unitMultiplier, matching getFormattedQuantity only for them.
	 */
	public double getTotalQuantity() {
		double qty;
		if (weighable) {
			qty = quantity * weight / 1000;
		} else {
			qty = quantity * unitMultiplier;
		}
		return qty;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getListPrice(){
		return listPrice;
	}

	public void setListPrice(String listPrice){
		this.listPrice = listPrice;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	/**
	 * Uses quantity, unitMultiplier and the numeric price only; weight does not enter, whatever
	 * the weighable flag says.
	 */
	public double getTotalPriceNumber() {
		double total = quantity * unitMultiplier * priceDouble;
		return total;
	}

	/**
	 * True only when a total price is present and differs from the unit price; the comparison is
	 * by text, so "10" and "10.00" count as different.
	 */
	public boolean showTotalPrice(){
		return !Utils.isEmpty(this.totalPrice) && !this.totalPrice.equals(this.price);
	}

	/**
	 * Same rule as showTotalPrice, applied to the list price.
	 */
	public boolean showListPrice(){
		return !Utils.isEmpty(this.listPrice)  && !this.listPrice.equals(this.price);
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public boolean isKit() {
		return this.kit;
	}
	
	public void setKit(boolean kit){
		this.kit = kit;
	}
	
	public ArrayList<Product> getKitItems(){
		return kitItems;
	}
	
	public void setKitItems(ArrayList<Product> kitItems){
		this.kitItems = kitItems;
	}
	
	public double getPriceDouble(){
		return priceDouble;
	}
	
	public void setPriceDouble(double priceDouble){
		this.priceDouble = priceDouble;
	}

	/**
	 * Text that does not parse as a number leaves the previous price unchanged.
	 */
	public void setPriceDouble(String price) {
		try {
			priceDouble = Double.valueOf(price);
		} catch (NumberFormatException ignored) {
		}
	}

	public double getListPriceDouble(){
		return listPriceDouble;
	}

	public void setListPriceDouble(double listPriceDouble){
		this.listPriceDouble = listPriceDouble;
	}
	
	public void setFreePickingItems(ArrayList<Product> freePickingItems){
		this.freePickingItems = freePickingItems;
	}

	/**
	 * Turns parallel lists of scanned codes and long codes into free-picking items, one unit per
	 * scan. The long-code list may be shorter; missing entries become null and then no long code
	 * is stored. Codes unknown to the lookup get a bare ProductInfo built from the code alone.
	 */
	public void setFreePickingItems(ArrayList<String> freePickingItems, ArrayList<String> freePickingLongCodes,
									Context context, boolean forceQuantityAddition) {
		for (int i = 0; i < freePickingItems.size(); i++) {
			String code = freePickingItems.get(i);
			String longCode = (freePickingLongCodes.size() > i) ? freePickingLongCodes.get(i) : null;

			ProductInfo pi = ProductInfoHandler.getInstance(context).get(code);

			if (pi == null) {
				pi = new ProductInfo(code);
			} else {
				// When the lookup returns an entry whose code differs from the scan, a new
				// ProductInfo is built from the scanned code and that entry instead of using the
				// entry as is.
				if (!pi.code.equals(code)) {
					pi = new ProductInfo(code, pi);
				}
			}

			addFreePickingItem(pi, 1, forceQuantityAddition, longCode, context);
		}
	}

	/**
	 * Adds quantity units of a product to the free-picking items. Non-weighable products, or any
	 * product when forceQuantityAddition is set, merge into an existing entry with the same code.
	 * Weighable ones otherwise always get a new entry with a weight read from the scanned code, so
	 * two scans of a weighed item stay two entries.
	 */
	public void addFreePickingItem(ProductInfo product, int quantity, boolean forceQuantityAddition, String longCode, Context ctx) {
		// The list can be set to null through setFreePickingItems, so it is recreated before use.
		if (freePickingItems == null) {
			freePickingItems = new ArrayList<Product>();
		}

		boolean isWeighable = product.isWeighable();

		if (!isWeighable || forceQuantityAddition) {
			for (Product p : freePickingItems)
				if (p.getCode().equals(product.code)) {
					// Merging adds the quantity and appends the long code; the existing entry's
					// name, price and weight are left unchanged.
					p.setQuantity(p.getQuantity() + quantity);
					if (!Utils.isEmpty(longCode)) p.addLongCode(longCode, false);
					return;
				}
		}

		Product p = new Product();

		p.setCodes(product.code);

		if (product.name != null) {
			p.setName(product.name);
		}

		p.setMeasurementUnit(product.mu);

		if (product.price != null) {
			p.setPriceDouble(product.price.doubleValue());
		}

		p.setWeighable(isWeighable);

		if (isWeighable) {
			// The barcode offset comes from the active client and the code type from shared
			// preferences under "wpct"; setWeight keeps the result only if it is positive.
			p.setWeight(ProductCodeWrapper.getInstance(ctx).getWeightFromProductCode(
					ctx,
					product.code,
					product.price,
					(Integer) Utils.getActiveClient(ctx).call("getBarcodeOffset"),
					SharedPrefs.getString(ctx, "wpct")));
		}

		if (!Utils.isEmpty(longCode)) p.addLongCode(longCode, false);

		p.setQuantity(quantity);
		freePickingItems.add(p);
	}

	/**
	 * Adds one entry per weighed package, each with quantity 1 and the package's own weight and
	 * unit price, with no merging by code. The unit comes from this product, not from the package.
	 */
	public void addFreePickingWeighedItems(ArrayList<com.dalnetia.janis.picking.balance.Package> freePickingWeighed) {
		for (com.dalnetia.janis.picking.balance.Package pkg : freePickingWeighed) {
			Product p = new Product();
			p.setCodes(pkg.getProductCode());
			p.setName(pkg.getName());
			p.setMeasurementUnit(measurementUnit);
			p.setPriceDouble(pkg.getUnitPriceWithDecimals().doubleValue());
			p.setWeighable(true);
			p.setWeight(pkg.getWeight());
			p.setQuantity(1);
			freePickingItems.add(p);
		}
	}

	/**
	 * Removal uses equals, which Product does not override, so only the very same instance is
	 * removed.
	 */
	public void removeFreePickingItem(Product product) {
		freePickingItems.remove(product);
	}

	public ArrayList<Product> getFreePickingItems() {
		return this.freePickingItems;
	}

	/**
	 * Sums getTotalQuantity over the entries and rounds to three decimals; for weighable entries
	 * that is quantity times weight / 1000.
	 */
	public double getFreePickingItemsTotalQuantity() {
		double freePickingItemsTotalQuantity = 0;
		for (Product product : freePickingItems) {
			freePickingItemsTotalQuantity += product.getTotalQuantity();
		}
		return Utils.round(freePickingItemsTotalQuantity, 3);
	}

	/**
	 * Sums total quantity times unit price per entry, rounded to two decimals; an entry with no
	 * price counts as 0.
	 */
	public double getFreePickingItemsTotalPrice() {
		double freePickingItemsTotalPrice = 0;
		for (Product product : freePickingItems) {
			freePickingItemsTotalPrice += product.getTotalQuantity() * product.getPriceDouble();
		}
		return Utils.round(freePickingItemsTotalPrice, 2);
	}

	public int getFreePickingItemsLength() {
		return freePickingItems.size();
	}

	/**
	 * Concatenates the long codes of all free-picked entries in list order.
	 */
	public ArrayList<String> getLongCodeListFromFreePickedItems() {
		ArrayList<Product> freePickedItems = getFreePickingItems();
		ArrayList<String> freePickedLongCodes = new ArrayList<String>();

		for(Product freePickedItem : freePickedItems) {
			freePickedLongCodes.addAll(freePickedItem.getLongCodesList());
		}

		return freePickedLongCodes;
	}

	/**
	 * Repeats each entry's code once per unit, so code A with quantity 2 plus B with quantity 1
	 * gives [A, A, B]; getRealQuantityPicked uses the size of this list.
	 */
	public ArrayList<String> getFreePickedCodes() {
		ArrayList<String> freePickedCodes = new ArrayList<String>();
		for (Product freePickedItem : freePickingItems) {
			for (int i = 0; i < freePickedItem.getQuantity(); i++) {
				freePickedCodes.add(freePickedItem.getCode());
			}
		}
		return freePickedCodes;
	}

	public boolean hasFreePickedItems() {
		return !freePickingItems.isEmpty();
	}

	public ArrayList<Product> getVirtualSubstituteList() {
		return this.virtualSubstituteList;
	}

	public void addVirtualSubstitute(Product virtualSubstitute) {
		virtualSubstituteList.add(virtualSubstitute);
	}

	public void setVirtualSubstituteList(ArrayList<Product> virtualSubstituteList) {
		this.virtualSubstituteList = virtualSubstituteList;
	}

	/**
	 * Linear search that returns the first substitute whose main code equals the given one, or
	 * null when none matches.
	 */
	public Product getVirtualSubstitute(String substituteCode) {
		int position=0;
		Product virtualSubstitute = null;
		while(position < virtualSubstituteList.size() && virtualSubstitute==null) {
			Product candidate = virtualSubstituteList.get(position);
			if( candidate.getCode().equals(substituteCode) ) {
				virtualSubstitute = candidate;
			}
			position++;
		}
		return virtualSubstitute;
	}

	public boolean hasVirtualSubstitutes() {
		return !virtualSubstituteList.isEmpty();
	}

	/**
	 * Expands quantities the same way as getFreePickedCodes.
	 */
	public ArrayList<String> getVirtualSubstitutesCodes() {
		ArrayList<String> vSubsCodes = new ArrayList<>();
		for (Product substitute : virtualSubstituteList) {
			for (int i=0; i < substitute.getQuantity(); i++) {
				vSubsCodes.add(substitute.getCode());
			}
		}
		return vSubsCodes;
	}

	/**
	 * Counts entries, not units: two entries of quantity 3 give 2, while
	 * getVirtualSubstitutesCodes returns six codes.
	 */
	public int getVirtualSubstitutesQuantity() {
		return virtualSubstituteList.size();
	}

	public ArrayList<String> getLongCodeListFromVirtualSubstitutes() {
		ArrayList<Product> virtualSubstituteList = getVirtualSubstituteList();
		ArrayList<String> virtualSubstituteLongCodes = new ArrayList<String>();

		for(Product virtualSubstitute : virtualSubstituteList) {
			virtualSubstituteLongCodes.addAll(virtualSubstitute.getLongCodesList());
		}

		return virtualSubstituteLongCodes;
	}

	public Integer getStock() {
		return stock;
	}

	public void setStock(Integer stock) {
		this.stock = (stock == null || stock == -1) ? null : stock;
	}

	public int getItemIndex() {return this.itemIndex;}

	public void setItemIndex(int itemIndex) {this.itemIndex = itemIndex;}

	public int getQuantityToReturn() {return this.quantityToReturn;}

	public void setQuantityToReturn(int qtyToReturn) {this.quantityToReturn = qtyToReturn;}

	public boolean isReturned() {return this.returned;}

	public void setReturned(boolean returned){ this.returned = returned; }

	public String getComment() {return this.comment;}

	/**
	 * Both null and the literal text "null" are stored as null, so hasComment is false for them.
	 */
	public void setComment(String comment) {this.comment = (comment == null || comment.equals(JSONObject.NULL) || comment.equals("null")) ? null : comment;}

	public boolean hasComment() {
		return !Utils.isEmpty(this.comment);
	}

	public ArrayList<Product> getSubstitutes() {
		return this.substitutes;
	}

	public int getSubstitutesSize() {
		return this.substitutes.size();
	}

	public void setSubstitutes(ArrayList<Product> substitutes) {
		this.substitutes = substitutes;
	}

	public void addSubstitute(Product substitute) {
		substitutes.add(substitute);
	}

	public ArrayList<String> getPickedCodes() {
		return this.pickedCodes;
	}

	public void setPickedCodes(ArrayList<String> pickedCodes) {
		this.pickedCodes = pickedCodes;
	}

	public void setPickedWeights(ArrayList<String> pickedWeights) {
		this.pickedWeights = pickedWeights;
	}

	public ArrayList<String> getPickedWeights() {
		return this.pickedWeights;
	}

	public ArrayList<String> getSubstitutePickedCodes() {
		return this.substitutePickedCodes;
	}

	public ArrayList<String> getSubstituteLongCodes() {
		return this.substituteLongCodes;
	}

	public void setSubstitutePickedCodes(ArrayList<String> substitutePickedCodes) {
		this.substitutePickedCodes = substitutePickedCodes;
	}

	/**
	 * With replace, only the first element is overwritten, and an empty list gets the code
	 * appended instead. The other add methods with a replace flag follow the same rule.
	 */
	public void addPickedCodes(String mCode, boolean replace) {
		if (replace && !pickedCodes.isEmpty()) {
			pickedCodes.set(0, mCode);
		} else {
			pickedCodes.add(mCode);
		}
	}

	public void addPickedWeight(String mWeight, boolean replace) {
		if (replace && !pickedWeights.isEmpty()) {
			pickedWeights.set(0, mWeight);
		} else {
			pickedWeights.add(mWeight);
		}
	}

	public void addPickedWeightsList(ArrayList<String> weights) {
		pickedWeights.addAll(weights);
	}

	/**
	 * Drops the last weight only while there are more weights than codes, so this never leaves
	 * fewer weights than picked codes.
	 */
	public void removeLastPickedWeight() {
		if (!pickedWeights.isEmpty() && pickedCodes.size() < pickedWeights.size()) {
			pickedWeights.remove(pickedWeights.size() - 1);
		}
	}

	public void addSubstitutePickedCodes(String mSubstituteCode, boolean replace) {
		if (replace && !substitutePickedCodes.isEmpty()) {
			substitutePickedCodes.set(0, mSubstituteCode);
		} else {
			substitutePickedCodes.add(mSubstituteCode);
		}
	}

	public void addSubstituteLongCode(String mSubstituteLongCode) {
		substituteLongCodes.add(mSubstituteLongCode);
	}

	public void addLongCode(String mCode, boolean replace) {
		if (replace && !longCodesList.isEmpty()) {
			longCodesList.set(0, mCode);
		} else {
			longCodesList.add(mCode);
		}
	}

	/**
	 * Each reset assigns a new list rather than clearing the old one, so lists obtained earlier
	 * from the getters keep their contents.
	 */
	public void resetPickedCodes() {
		pickedCodes = new ArrayList<String>();
	}

	public void resetPickedWeights() {
		pickedWeights = new ArrayList<String>();
	}

	/**
	 * Clears substitute codes and substitute long codes together.
	 */
	public void resetSubstitutePickedCodes() {
		substitutePickedCodes = new ArrayList<>();
		substituteLongCodes = new ArrayList<>();
	}

	public void resetFreePickedCodes() {
		freePickingItems = new ArrayList<Product>();
	}

	public void resetLongCodesList() {
		longCodesList = new ArrayList<String>();
	}

	public Basket getBasket() {
		return this.basket;
	}

	public boolean hasBasket() {
		// instanceof is false for null, so this amounts to a null check.
		return (this.basket instanceof Basket);
	}

	public void setBasket(Basket basket) {
		this.basket = basket;
	}

	public String getSeal() {
		return seal;
	}

	public void setSeal(String seal) {
		this.seal = seal;
	}

	public Seal getAuditSeal() {
		return auditSeal;
	}

	public void setAuditSeal(Seal auditSeal) {
		this.auditSeal = auditSeal;
	}

	public boolean isSealed() {
		return !Utils.isEmpty(seal);
	}

	public boolean isSealIgnored() {
		return this.ignoreSeal;
	}

	public void setIgnoreSeal(boolean isIgnored) {
		this.ignoreSeal = isIgnored;
	}

	public void setSubstitution(int substitution) {
		this.substitution = substitution;
	}

	public void setSubstitutionName(String substitution) {
		this.substitutionName = substitution;
	}

	public int getSubstitution() {
		return this.substitution;
	}

	public String getSubstitutionName() {
		return this.substitutionName;
	}

	public void addPromotion(Promotion promotion) {
		promotions.add(promotion);
	}

	public ArrayList<Promotion> getPromotions() {
		return promotions;
	}

	public boolean hasPromotions() {
		return !promotions.isEmpty();
	}

	public void addService(String service) {this.services.add(service);}

	public ArrayList<String> getServices() {return this.services;}

	public boolean hasServices() {return !this.services.isEmpty();}

	public void addAttachment(String attachment) {this.attachments.add(attachment);}

	public ArrayList<String> getAttachments() {return this.attachments;}

	public boolean hasAttachments() {return !this.attachments.isEmpty();}

	/**
	 * False for the NONE, SPECIFIC and ONLY_VIRTUAL criteria; any other value gives true,
	 * including 0 when setSubstitution was never called.
	 */
	public boolean canBeSubstituted(){
		return !hasSubstitutionNone() && !hasSubstitutionSpecific() && !hasSubstitutionOnlyVirtual();
	}

	public boolean isPrePicking() {
		return this.isPrePicking;
	}

	public void setPrePicking(boolean isPrePicking) {
		this.isPrePicking = isPrePicking;
	}

	public double getWeight() {
		return this.weight;
	}

	public void setWeight(double weight) {
		// Zero or negative values are ignored and the previous weight stays, so a lookup that
		// finds no weight cannot erase a known one.
		if(weight > 0) {
			this.weight = weight;
		}
	}

	public long getOrder() {
		return this.orderId;
	}

	public void setOrder(long orderId) {
		this.orderId = orderId;
	}

	public boolean isPriority() {
		return priority;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	public boolean isBasketValidated() {return this.isBasketValidated;}

	public void setBasketValidated(boolean isBasketValidated) {this.isBasketValidated = isBasketValidated;}

	/**
	 * False when either the basket or the code is null; otherwise compares the basket code
	 * exactly.
	 */
	public boolean validateBasket(String basketCode) {
		Basket pBasket = getBasket();
		return pBasket != null && basketCode != null && pBasket.getCode().equals(basketCode);
	}

	/**
	 * Classifies a scanned code for this line. The client's checkBarcode runs first; a thrown
	 * exception is printed and ignored, and only an Error result ends the check early. Otherwise
	 * the default matching runs, and its result replaces any plain value the client set while a
	 * client Warning is kept. The outcome is CHECK_OK for one of this product's codes, the
	 * matching substitute Product, or CHECK_ERROR.
	 */
	public ProductResponse checkBarcode(Context context, Client client, String code) {
		ProductResponse response = new ProductResponse();

		// CHECK_ERROR is an Integer, so set stores it as the plain response and hasError stays
		// false; callers test it with is(CHECK_ERROR).
		if (code.isEmpty()) return response.set(CHECK_ERROR);

		//flujo cliente advance
		try {
			response.set(client.call("checkBarcode", code, this, context));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (response.hasError()) return response;

		//flujo default (si no hay extension personalizada)
		ProductInfo productInfo = ProductInfoHandler.getInstance(context).get(code);

		// The client decides fractionability only for codes known to the lookup; unknown codes
		// count as not fractionable by the client.
		Boolean isFractionable = productInfo != null
				&& (Boolean) client.call("isFractionable", code, productInfo);

		Boolean locallyFractionable = this.isFractionable()
				|| this.isWeighable()
				|| isFractionable;

		//parametrizado en match de codigo desde el inicio del codigo
		if (locallyFractionable) {
			// Scans at least as long as the offset are long codes and are compared after cleaning;
			// shorter scans are compared as scanned. With an offset of 7, a 13-character scan is
			// cleaned first and a 5-character one is not.
			int barcodeOffset = (Integer) client.call("getBarcodeOffset");

			boolean isLongCode = false;
			if (code.length() >= barcodeOffset) {
				isLongCode = true;
			}
			// Long codes are matched by their cleaned product code, short ones as scanned
			String productCode = ProductCodeWrapper.getInstance(context).cleanProductCode(code, barcodeOffset);
			// In this branch substitutes are checked before the product's own codes, so a code
			// shared by both resolves to the substitute.
			for (Product p : substitutes) {
				for(int j = 0; j < p.codes.size(); ++j) {
					String substitueCode = p.codes.get(j);
					if (!isLongCode && substitueCode.equals(code)
							|| isLongCode && substitueCode.equals(productCode)) return response.set(p);
				}
			}

			for (int j = 0; j < codes.size(); ++j) {
				String substitueCode = codes.get(j);
				if (!isLongCode && substitueCode.equals(code)
					|| isLongCode && substitueCode.equals(productCode)) return response.set(CHECK_OK);
			}
		} else {
			//match exacto de codigo
			if (codes.contains(code)) return response.set(CHECK_OK);
			// Own codes were checked just before, so here a code shared with a substitute resolves
			// to CHECK_OK, the reverse of the fractionable branch.
			for (Product p : substitutes) {
				if (p.codes.contains(code)) return response.set(p);
			}
		}

		return response.set(CHECK_ERROR);
	}

	/**
	 * True when the unit equals, ignoring case, the app's localized kg, lb or oz text; it reads
	 * those through the application instance, so that must exist.
	 */
	public static boolean isWeighable(String measurementUnit) {
		final Context context = (JanisPickingApp.get().getApplicationContext());
		return (context.getString(R.string.kg).equalsIgnoreCase(measurementUnit)
				|| context.getString(R.string.lb).equalsIgnoreCase(measurementUnit)
				|| context.getString(R.string.oz).equalsIgnoreCase(measurementUnit));
	}

	public boolean isControlled() {
		return controlled;
	}

	public void setControlled(boolean controlled) {
		this.controlled = controlled;
	}

	public String getProductCodeType() {
		return productCodeType;
	}

	public void setProductCodeType(String productCodeType) {
		this.productCodeType = productCodeType;
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public void setWarehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
	}

	public String getLocationInWarehouse() {
		return locationInWarehouse;
	}

	public void setLocationInWarehouse(String locationInWarehouse) {
		this.locationInWarehouse = locationInWarehouse;
	}

	public boolean shouldBeHandled() {
		return shouldBeHandled;
	}

	public void setShouldBeHandled(boolean shouldBeHandled) {
		this.shouldBeHandled = shouldBeHandled;
	}

	public String getSelectedWarehouseName() {
		return selectedWarehouseName;
	}

	public void setSelectedWarehouseName(String selectedWarehouseName) {
		this.selectedWarehouseName = selectedWarehouseName;
	}

	public String getSelectedLocationInWarehouse() {
		return selectedLocationInWarehouse;
	}

	public void setSelectedLocationInWarehouse(String selectedLocationInWarehouse) {
		this.selectedLocationInWarehouse = selectedLocationInWarehouse;
	}

	public String getTmpLongCode() {
		return tmpLongCode;
	}

	public void setTmpLongCode(String tmpLongCode) {
		this.tmpLongCode = tmpLongCode;
	}

	public String getMotiveOfMissing() {
		return motiveOfMissing;
	}

	public void setMotiveOfMissing(String motive) {
		this.motiveOfMissing = motive;
	}

	/**
	 * Returns the line to an unpicked state and also drops seals, basket, the controlled flag and
	 * the chosen warehouse location. Unlike resetProduct, picked weights are always cleared,
	 * whatever the client settings. Every flag is set to false, so none of the setters starts a
	 * reset.
	 */
	public void unpick() {
		setPending(false);
		setSkipped(false);
		setPicked(false);
		setPickedQuantity(0);
		setSubstituted(false);
		setSubstitutedQuantity(0);
		resetPickedCodes();
		resetPickedWeights();
		resetLongCodesList();
		resetSubstitutePickedCodes();
		resetFreePickedCodes();
		setIgnoreSeal(false);
		setSeal(null);
		setAuditSeal(null);
		setControlled(false);
		setBasketValidated(false);
		setBasket(null);
		setSelectedWarehouseName(null);
		setSelectedLocationInWarehouse(null);
	}

	/**
	 * Fills name, unit, weighable flag and price from the local lookup; an unknown code leaves the
	 * product untouched. The weight is read from the product's main code rather than the passed
	 * code, after the price is set, so the lookup price is used; a weight that is not positive
	 * keeps the old one.
	 */
	public void setDataFromDb(Context context, String code, int barcodeOffset) {
		ProductInfo info = ProductInfoHandler.getInstance(context).get(code);
		if (info == null) return;
		setName(info.name);
		setMeasurementUnit(info.mu);
		setWeighable(info.isWeighable());
		if (info.price != null) {
			setPriceDouble(info.price.doubleValue());
		}
		if (isWeighable()) {
			setWeight(ProductCodeWrapper.getInstance(context).getWeightFromProductCode(context, getCode(), priceDouble, barcodeOffset, productCodeType));
		}
	}

	public boolean hasSubstitutionSameBrand() {
		return SUBSTITUTION_SAME_BRAND == substitution;
	}

	public boolean hasSubstitutionStoreBrand() {
		return SUBSTITUTION_STORE_BRAND == substitution;
	}

	public boolean hasSubstitutionNone() {
		return SUBSTITUTION_NONE == substitution;
	}

	public boolean hasSubstitutionSpecific() {
		return SUBSTITUTION_SPECIFIC == substitution;
	}

	public boolean hasSubstitutionSimilarPrice() {
		return SUBSTITUTION_SIMILAR_PRICE == substitution;
	}

	public boolean hasSubstitutionStoreCriteria() {
		return SUBSTITUTION_STORE_CRITERIA == substitution;
	}

	public boolean hasSubstitutionPhone() {
		return SUBSTITUTION_PHONE == substitution;
	}

	public boolean hasSubstitutionFakeNone() {
		return SUBSTITUTION_FAKE_NONE == substitution;
	}

	public boolean hasSubstitutionOnlyVirtual() {
		return SUBSTITUTION_ONLY_VIRTUAL == substitution;
	}

	public boolean isPrime() {
		return isPrime;
	}

	public void setPrime(boolean prime) {
		isPrime = prime;
	}

	/**
	 * Holds the outcome of checkBarcode in separate slots for an Error, a Warning and a plain
	 * result, so one check can carry a warning next to its result. It is an inner class, so each
	 * instance belongs to a Product and is created only within this package.
	 */
	public class ProductResponse {
		com.dalnetia.janis.picking.Error error = null;
		Warning warning = null;
		Object response = null;

		ProductResponse() {
		}

		/**
		 * Routes the value by type: Error and Warning fill their own slots, and anything else,
		 * null included, replaces the plain result. Returns this, so a check can set and return in
		 * one statement.
		 */
		public ProductResponse set(Object response) {
			if (response instanceof com.dalnetia.janis.picking.Error) {
				this.error = (com.dalnetia.janis.picking.Error) response;
			} else if (response instanceof Warning) {
				this.warning = (Warning) response;
			} else {
				this.response = response;
			}
			return this;
		}

		public void setError(com.dalnetia.janis.picking.Error error) {
			this.error = error;
		}

		public void setWarning(Warning warning) {
			this.warning = warning;
		}

		public void setResponse(Object obj) {
			this.response = obj;
		}

		public boolean hasError() {
			return error != null;
		}

		/**
		 * True when the scan matched a substitute, since checkBarcode stores the matching Product
		 * as the response.
		 */
		public boolean isProduct() {
			return response instanceof Product;
		}

		/**
		 * Compares by reference after the Integer cast, so pass the CHECK_ constants themselves; a
		 * non-Integer argument gives false.
		 */
		public boolean is(Object obj) {
			return obj instanceof Integer
					&& response == (Integer) obj;
		}

		public com.dalnetia.janis.picking.Error getError() {
			return error;
		}

		public Warning getWarning() {
			return warning;
		}

	}

	/**
	 * Result codes stored as the plain response by checkBarcode and tested with
	 * ProductResponse.is.
	 */
	public static final Integer CHECK_ERROR = -1;
	public static final Integer CHECK_OK = 1;

}

package com.dalnetia.janis.picking;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dalnetia.janis.picking.adapters.FreePickingAdapter;
import com.dalnetia.janis.picking.adapters.ProductSearchAdapter;
import com.dalnetia.janis.picking.balance.BaseWeighableFragment;
import com.dalnetia.janis.picking.balance.WeighableDialog;
import com.dalnetia.janis.picking.balance.WeighablePackagesListFragment;
import com.dalnetia.janis.picking.fragments.BasePickingCameraFragment;
import com.dalnetia.janis.picking.fragments.BasketsFragment;
import com.dalnetia.janis.picking.fragments.FractionableWeightInputDialog;
import com.dalnetia.janis.picking.fragments.LowBattery;
import com.dalnetia.janis.picking.fragments.ManualCode;
import com.dalnetia.janis.picking.fragments.OverlayFragment;
import com.dalnetia.janis.picking.fragments.OverlayFragmentValidateBasket;
import com.dalnetia.janis.picking.fragments.PhotoCameraFragment;
import com.dalnetia.janis.picking.fragments.ProductStockFragment;
import com.dalnetia.janis.picking.fragments.VirtualSubstitutesFragment;
import com.dalnetia.janis.picking.fragments.WeighableWeightInputDialog;
import com.dalnetia.janis.picking.models.Basket;
import com.dalnetia.janis.picking.models.EAN;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.models.Round;
import com.dalnetia.janis.picking.proto.ProductCodeWrapper;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Flags;
import com.dalnetia.janis.picking.utils.ProductInfoHandler;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.views.ClientCallResultDialog;
import com.dalnetia.janis.picking.views.MotiveMissingProductDialog;
import com.dalnetia.janis.picking.views.NoticeDialog;
import com.dalnetia.janis.picking.views.ProductWeightDialogFragment;
import com.dalnetia.janis.picking.views.QuantityInputDialogFragment;
import com.dalnetia.janis.picking.views.WarehouseInputDialog;
import java.util.ArrayList;

public class Picking extends BaseAudit implements ManualCode.OnFragmentInteractionListener,
												  OverlayFragment.Listener,
												  BasketsFragment.OnBasketInteractionListener, LowBattery.OnFragmentInteractionListener,
												  VirtualSubstitutesFragment.Listener, BasePickingCameraFragment.PickingCameraFragmentListener,
												  FreePickingAdapter.FreePickingAdapterListener, VirtualSubstitutesFragment.VirtualSubstitutesFragmentListener,
												  ProductSearchAdapter.Listener, BaseWeighableFragment.MainWeighableFragmentListener,
												  WeighableDialog.OnManualWeightInputListener, WeighablePackagesListFragment.WeighableListFragmentListener,
		ProductWeightDialogFragment.ProductWeightDialogListener, WeighableWeightInputDialog.Listener, FractionableWeightInputDialog.Listener,
		QuantityInputDialogFragment.Listener, WarehouseInputDialog.Listener,
		ClientCallResultDialog.Listener, MotiveMissingProductDialog.Listener, PhotoCameraFragment.Listener {

	private boolean pickingKit;
	private ArrayList<Product> kitProductList;
	private Integer currentItem;
	private boolean returningKit;
	private int totalKitItemsToReturn;
	private int currentKitQuantity;
	private TextView returnKitTotalToPick;
	private Spinner productQuantitySpinner;

	private Product currentProduct;

	private boolean startPicked;

	private Flags action;

	private java.lang.String lastSeal;

	private VirtualSubstitutesFragment virtualSubstitutesFragment;
	private boolean isWeightInputVirtualSubstituteEnabled;
	private boolean isSendWeightFromSubstituteLongCodeEnabled;
	private boolean isForceManualWeightInputEnabled;
	private java.lang.String tmpWeightFromLongCode;
	private java.lang.String tmpRawProductLongCode;
	private FreePickingAdapter freePickingAdapter;
	private boolean isSubstituteTypeValidationEnabled;
	private ProductStockFragment productStockFragment;
	private ProductStockFragment weighableProductStockFragment;
	private boolean usesExternalScale;

	private boolean hasLocalProductCodes;
	private int barcodeOffset;

	private void handleStock() {

		// A currentItem equal to the list size means every product has been passed, so there is no
		// current product to show stock for.
		if (currentItem == null || currentItem == productList.size()) return;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		if (currentProduct.getStock() != null) {

			if (usesExternalScale) {
				if (currentProduct.isWeighable()) {
					hideFragment(productStockFragment);
					weighableProductStockFragment.setCurrentProductStock(currentProduct.getStock());
					if (weighableProductStockFragment.isHidden())
						fragmentTransaction.show(weighableProductStockFragment);
				} else {
					hideFragment(weighableProductStockFragment);
					productStockFragment.setCurrentProductStock(currentProduct.getStock());
					if (productStockFragment.isHidden()) fragmentTransaction.show(productStockFragment);
				}
			} else {
				if (productStockFragment.isHidden()) fragmentTransaction.show(productStockFragment);
				productStockFragment.setCurrentProductStock(currentProduct.getStock());
			}

		} else {

			hideFragment(productStockFragment);
			// The weighable stock fragment may be null here, so it is checked before hiding.
			if (weighableProductStockFragment != null) hideFragment(weighableProductStockFragment);

		}

		// Allows the commit after state has been saved, accepting that these show changes may be
		// lost.
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void handleRoundProductDrawing() {

		if (order.isRound() && getBasketPosition() != null) {

			activateBasket(getBasketPosition());

		}

		calculateOrderTotal();

		if (currentItem == null || currentItem == productList.size()) startPicked();
		else {

			calculateOrderTotal();

			if (currentItem == null || currentItem == productList.size()) startPicked();

		}

	}

	private Object/*<Warning>*/ calculateOrderTotal() {

		// Round orders and orders that do not check the picked total get no warning and no totals
		// update.
		if (order.isRound()) return null;

		// This local shadows the order field for the rest of the method.
		Order order = getOrder();

		if (!order.checkPickedTotalAmount()) return null;

		double targetTotalPrice = 0;
		double pickedTotal = 0;

		for (Product product : productList) {

			if (product.isPicked(true) || product.isSkipped()) {

				double unitPrice = product.getPriceDouble();
				// Weighable and fractionable products are priced by weight divided by 1000. For
				// example, a unit price of 12 and a weight of 1500 give 18.
				double productPrice = product.isWeighable() || product.isFractionable()
						? unitPrice * product.getWeight() / 1000
						: unitPrice * product.getQuantity();

				targetTotalPrice += productPrice;

			}

			ArrayList<java.lang.String> productCodes = null;

			if (product.hasFreePickedItems()) {
				productCodes = product.getFreePickedCodes();
			} else if (product.isSubstituted()) {
				productCodes = product.getSubstitutePickedCodes();
			}

			if (productCodes != null && !productCodes.isEmpty()) {

				ArrayList<java.lang.String> originalProductCodes = product.getCodes();

				for (java.lang.String code : productCodes) {

					double price = 0;

					// A free-picked code that is one of the product's own codes is charged at the
					// product's price. Any other code is looked up, and if it is not found its
					// price is read from the barcode.
					if (!product.hasFreePickedItems() || !originalProductCodes.contains(code)) {
						ProductInfoHandler productInfoHandler = ProductInfoHandler.getInstance(this);
						ProductInfo substituteProductInfo = productInfoHandler.get(code);
						price = substituteProductInfo == null
								? getWeighablePriceByCode(code, barcodeOffset)
								: substituteProductInfo.price;
					} else {
						price = product.getPriceDouble();
					}

					pickedTotal += price;

				}

				// Skips the substitute and picked branches below, so a product with free-picked or
				// substitute codes is not counted twice.
				continue;
			}

			if (product.isSubstituted()) {

				java.lang.String productCode = product.getSubstitutedCode();
				ProductInfoHandler productInfoHandler = ProductInfoHandler.getInstance(this);
				ProductInfo substituteProductInfo = productInfoHandler.get(productCode);

				if (productCode != null && substituteProductInfo == null) {

					pickedTotal += getWeighablePriceByCode(productCode, barcodeOffset);

				} else if (productCode != null) {

					double substituteProductPrice = substituteProductInfo.price;

					double productPrice = substituteProductPrice * product.getSubstitutedQuantity();

					pickedTotal += productPrice;

				}

			} else if (product.isPicked(true) && !product.isSkipped()) {

				if (product.isWeighable() || product.isFractionable()) {

					for (java.lang.String code : product.getPickedCodes()) {

						pickedTotal += getWeighablePriceByCode(code, product);

					}

				} else {

					double productPickedPrice = product.getPriceDouble() * product.getPickedQuantity();

					pickedTotal += productPickedPrice;

				}

			}

		}

		// The tolerance band is built from the picked and skipped products' target. For example,
		// with a target of 200, an upper threshold of 10 and a lower threshold of 5, the band runs
		// from 220 down to 190.
		double pickedTotalUpperThreshold = Utils.truncateDecimals((((double)order.getPaymentUpperThreshold() / (double)100) * targetTotalPrice) + targetTotalPrice);
		double pickedTotalLowerThreshold = Utils.truncateDecimals(targetTotalPrice - (((double)order.getPaymentLowerThreshold() / (double)100) * targetTotalPrice));

		Utils.log("Total picked: " + pickedTotal);
		Utils.log("Upper Threshold: " + pickedTotalUpperThreshold);
		Utils.log("Lower Threshold: " + pickedTotalLowerThreshold);

		Warning warning = null;

		pickedTotal = Utils.truncateDecimals(pickedTotal);

		if (pickedTotal > pickedTotalUpperThreshold || pickedTotal < pickedTotalLowerThreshold) {

			Utils.setBackground(findViewById(R.id.pickingStatus), ContextCompat.getDrawable(this, R.drawable.toolbar_picking_progress_button_off));
			warning = new Warning(pickedTotal > pickedTotalUpperThreshold ?
					getResources().getString(R.string.paymentUpperThresholdReached) : getResources().getString(R.string.paymentLowerThresholdReached));

		} else Utils.setBackground(findViewById(R.id.pickingStatus), ContextCompat.getDrawable(this, R.drawable.toolbar_picking_progress_button));

		// The thresholds are recomputed against the order total for display only. The warning
		// above was decided against the band built from picked and skipped products.
		targetTotalPrice = order.getTotalPrice();
		pickedTotalUpperThreshold = Utils.truncateDecimals((((double)order.getPaymentUpperThreshold() / (double)100) * targetTotalPrice) + targetTotalPrice);
		pickedTotalLowerThreshold = Utils.truncateDecimals(targetTotalPrice - (((double)order.getPaymentLowerThreshold() / (double)100) * targetTotalPrice));

		((TextView) findViewById(R.id.productListPickedTotal)).setText(order.formatPrice(pickedTotal));
		((TextView) findViewById(R.id.productListOrderTotal)).setText(order.formatPrice(targetTotalPrice));
		((TextView) findViewById(R.id.productListUpperThreshold)).setText(order.formatPrice(pickedTotalUpperThreshold));
		((TextView) findViewById(R.id.productListLowerThreshold)).setText(order.formatPrice(pickedTotalLowerThreshold));

		return warning;

	}

	private double getWeighablePriceByCode(java.lang.String code, Product product) {
		return product == null ? 0d :
				getWeighablePriceByCode(code, product.getPriceDouble(), product.getMeasurementUnit());
	}

	private double getWeighablePriceByCode(java.lang.String code, int barcodeOffset) {

		ProductInfoHandler productInfoHandler = ProductInfoHandler.getInstance(this);
		ProductCodeWrapper productCodeWrapper = ProductCodeWrapper.getInstance(this);
		java.lang.String productCode = productCodeWrapper.cleanProductCode(code, barcodeOffset);
		ProductInfo info = productInfoHandler.get(productCode);

		// The product is looked up by the cleaned code, but the price is parsed from the raw code.
		return info == null ? 0d : getWeighablePriceByCode(code, info.price, info.mu);

	}

	private double getWeighablePriceByCode(java.lang.String code, double price, java.lang.String mu) {

		int currentWeighableType = getOrder().getWeighableType();
		double pickedTotal = 0;

		// A null code, or a code with no variable part, is priced at 0.
		if (code  == null) return pickedTotal;

		EAN codeEAN = new EAN(code);

		if (codeEAN.variable == null) return pickedTotal;

		// Weighable types other than 2, 3 and 4 contribute 0 to the total.
		if (currentWeighableType == 2) {

			// The regex strips leading zeros but keeps a lone zero, so "000" becomes "0" and
			// "01500" becomes "1500". A variable part that is not numeric throws
			// NumberFormatException.
			int productQuantity = Integer.valueOf(codeEAN.variable.replaceFirst("^0+(?!$)", ""));

			double productPickedPrice = (productQuantity) * (price);

			Utils.log("Weighable price: " + price + " Un: " + mu);
			Utils.log("Weighable quantity: " + productQuantity);

			// For kg or un units the quantity is divided by 1000. For example, "01500" at a price
			// of 12 gives 1500 × 12 / 1000 = 18.
			if (mu != null && (mu.equalsIgnoreCase(getString(R.string.kg)) || mu.equalsIgnoreCase(getString(R.string.un))))
				productPickedPrice /= 1000;

			pickedTotal += productPickedPrice;

		} else if (currentWeighableType == 3
				|| currentWeighableType == 4) {

			double finalPrice = Double.valueOf(codeEAN.variable.replaceFirst("^0+(?!$)", ""));

			// Type 3 carries the price in cents
			pickedTotal += currentWeighableType == 3 ? (finalPrice / 100) : finalPrice;

		}

		return pickedTotal;
	}

	private Integer getBasketPosition() {

		// For a round, the position comes from the product's order when the product has no basket.
		// Other orders always use 0.
		if (order.isRound()) return !currentProduct.hasBasket()
				? ((Round) order).getBasketPositionByOrder(currentProduct.getOrder())
				: ((Round) order).getBasketPosition(currentProduct.getBasket());
		else return 0;

	}

	private Basket getBasket() {

		if (order.isRound() && !currentProduct.hasBasket())
			return ((Round) order).getBasketByOrder(currentProduct.getOrder());
		else return currentProduct.getBasket();

	}

	private void setQuantityAdapter(Integer[] quantityArray, int quantity) {

		ArrayAdapter spinnerAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner, quantityArray);
		spinnerAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
		productQuantitySpinner.setAdapter(spinnerAdapter);
		// getPosition returns -1 when the quantity is not in the array.
		productQuantitySpinner.setSelection(spinnerAdapter.getPosition(quantity));
	}

	private void checkKitReturn() {

		Product pickingKitProduct = kitProductList.get(kitProductList.size() - 1);
		// The last kit entry sets how many whole kits are picked, using integer division. For
		// example, 7 picked with 3 per kit gives 2 kits.
		currentKitQuantity = pickingKitProduct.getPickedQuantity() / pickingKitProduct.getQuantity();

		returningKit = false;
		totalKitItemsToReturn = 0;

		for (int i = 0; i < kitProductList.size() - 1; i++) { //-1 para no procesar el producto enganche

			Product product = kitProductList.get(i);
			int productKitQuantity = product.getPickedQuantity() / product.getQuantity();

			if (productKitQuantity > currentKitQuantity) {

				// Any units beyond the current kit count must be returned. For example, 9 picked
				// with 3 per kit is 3 kits; against a current count of 2, 3 units are returned.
				int quantityToReturn = (productKitQuantity - currentKitQuantity) * product.getQuantity();

				product.setQuantityToReturn(quantityToReturn);

				returningKit = true;
				// Kit picking stops as soon as any component needs returning.
				pickingKit = false;

				// This counts the products to return, not the units.
				++totalKitItemsToReturn;

			}

		}

		if (returningKit) returnKitTotalToPick.setText(java.lang.String.valueOf(totalKitItemsToReturn));

	}

	private Product getReturnCurrentProduct() {

		// Scans from the last entry backwards and yields the first product that still has units to
		// return and is not yet returned. When none is left, return mode ends and null is
		// returned.
		int i = kitProductList.size();

		while (i-- != 0) {

			Product product = kitProductList.get(i);
			int productQuantity = product.getQuantityToReturn();

			if (productQuantity != 0 && !product.isReturned()) return product;

		}

		returningKit = false;
		return null;
	}

	private void sealProducts(java.lang.String seal) {

		int productQuantity = productList.size();

		for (int i = 0; i < productQuantity; i++) {

			Product product = productList.get(i);

			// Only picked products that are not already sealed and not marked seal-ignored receive
			// this seal.
			if (!product.isSealed() && !product.isSealIgnored() && product.isPicked(true))
				product.setSeal(seal);

		}

		lastSeal = seal;
		// Flag 4 is cleared only after sealing, so the picked flow below runs with it unset.
		action.unsetFlag((byte) 4);

		if (startPicked) startPicked(false);

	}

	private void validateBasket(java.lang.String basketCode) {

		// Casts to Round, so this runs only for round orders. The basket is found by the product's
		// order even when the product holds its own basket.
		Basket currentBasket = ((Round) order).getBasketByOrder(currentProduct.getOrder());

		if (currentBasket != null && currentBasket.getCode().equals(basketCode)) {

			// Clears flag 8, which showValidateBasket sets, before moving to the next product.
			action.unsetFlag((byte) 8);
			currentProduct.setBasketValidated(true);
			popAllFragmentsInBackStack();
			nextProduct();

		} else showError(basketCode, new Error(getResources().getString(R.string.basketValidationFailed)));

	}

	private void showValidateBasket() {

		Basket basket = getBasket();
		java.lang.String basketPosition = getBasketPosition() != null
				? java.lang.String.valueOf(getBasketPosition() + 1) : "";
		java.lang.String dialogText = getResources().getString(R.string.validateBasketDescription)
				.replace("{{n}}", basketPosition);

		OverlayFragmentValidateBasket overlay = OverlayFragmentValidateBasket.newInstance(
				getResources().getString(R.string.validateBasketTitle), dialogText,
				null, "icn_basket_dark", null,
				getResources().getString(R.string.cancel), 9);

		// "-" is shown when the product has no basket.
		overlay.setCode(basket != null ? basket.getCode() : "-");
		overlay.setFab("fab");
		showOverlay(overlay, "overlayValidateBasket");
		action.setFlag((byte) 8);

	}

	private void virtualSubstitutePick(java.lang.String code) {

		Product.ProductResponse productResponse = currentProduct.checkBarcode(this, client, code);
		// The local code list is consulted only when local product codes are enabled.
		boolean codeExistsInLocalList = hasLocalProductCodes && ProductInfoHandler.getInstance(this).contains(code);

		if (productResponse.is(Product.CHECK_OK) || codeExistsInLocalList) {

			if (isWeightInputVirtualSubstituteEnabled && !isForceManualWeightInputEnabled) {

				boolean canInputWeight = false;

				ProductInfo productInfo;

				java.lang.String substituteCode;

				if (codeExistsInLocalList) {

					ProductInfoHandler productInfoHandler = ProductInfoHandler.getInstance(this);
					productInfo = productInfoHandler.get(code);
					canInputWeight = productInfo != null && productInfo.isWeighable();
					substituteCode = productInfo.code;

				} else {

					canInputWeight = currentProduct.isWeighable();
					substituteCode = ProductCodeWrapper.getInstance(this).cleanProductCode(code, barcodeOffset);
					productInfo = new ProductInfo(substituteCode, currentProduct.getPriceDouble());

				}

				// Weight input opens only when the scanned code is already in clean form and has
				// the right length. Otherwise the code is added directly as a substitute.
				if (canInputWeight && substituteCode.equals(code)
						&& ProductCodeWrapper.getInstance(this).hasRightLength(code)) {

					openWeighableWeightInputDialog(productInfo);

					return;

				}

			}

			if (isSubstituteProductAllowed(code)) {
				// A held raw long code takes precedence over the scanned code.
				virtualSubstitutesFragment.addProductByCode(tmpRawProductLongCode != null ?
						tmpRawProductLongCode : code);
			} else showSubstituteNotAllowedDialog();

			// The raw long code is cleared on both paths so a later scan cannot reuse it.
			tmpRawProductLongCode = null;

		} else {

			showOverlay(OverlayFragment.newInstance(getResources().getString(R.string.notice),
					getResources().getString(R.string.invalid_code_candidate_substitute), getResources().getString(R.string.invalid_code_excerpt),
					"icn_substitution_off", getResources().getString(R.string.understood), null,
					6), "overlayError");

		}

	}

	private void showSubstituteNotAllowedDialog() {
		new NoticeDialog(R.string.unableToUseAsSubstitute).show(getSupportFragmentManager(), getString(R.string.substitutionProduct));
	}

	private void showLongCodeFormatErrorDialog() {
		new NoticeDialog(R.string.longCodeWrongFormat).show(getSupportFragmentManager(), null);
	}

	private boolean isSubstituteProductAllowed(java.lang.String substituteProductCode) {

		boolean isAllowed = true;

		if (isSubstituteTypeValidationEnabled) {

			// Stops at the first rejection. A code that matches another weighable or fractionable
			// product in the list cannot be used as a substitute. The current product's own code
			// is skipped.
			for (int i = 0; i < productList.size() && isAllowed; i++) {

				Product product = productList.get(i);

				if (!currentProduct.getCode().equals(product.getCode())) {

					Product.ProductResponse barcodeResponse = product.checkBarcode(this, client, substituteProductCode);

					if (barcodeResponse.is(Product.CHECK_OK)) {
						if (product.isWeighable() || product.isFractionable())
							isAllowed = false;
					}

				}

			}

		}

		return isAllowed;

	}

	private void freePick(java.lang.String code) {

		if (!validateFreePick(code)) return;

		ProductInfoHandler productInfoHandler = ProductInfoHandler.getInstance(this);
		ProductInfo productInfo = productInfoHandler.get(code);

		if (productInfo != null) {
			// The weight flow applies only when the scanned code equals the stored code. In
			// landscape mode the product is drawn in place; otherwise a dialog opens.
			if (productInfo.isWeighable() && productInfo.code.equals(code)
					&& !isForceManualWeightInputEnabled) {
				if (Utils.isLandscapeMode(this))
					drawFreePickedWeighableProduct(productInfo);
				else
					openWeighableWeightInputDialog(productInfo);
			}
			else freePick(new ProductInfo(code, productInfo));
		} else freePick(new ProductInfo(code));

	}

	private void freePick(ProductInfo productInfo) {

		hideFreePickingHelp();

		if (isSubstituteProductAllowed(productInfo.code)) {

			java.lang.String productCode = null;
			if (tmpRawProductLongCode != null) {
				productCode = (java.lang.String) client.call("getProductCodeFromLongCode", tmpRawProductLongCode,
						currentProduct.getProductCodeType());
			}

			java.lang.String originalCode = null;
			int quantity = -1;

			// Quantity and original code come from the long code only when its product code
			// matches. A null productCode never matches.
			if (productInfo.code.equals(productCode)) {
				quantity = (Integer) client.call("getQuantityFromLongCode",
						tmpRawProductLongCode);
				originalCode = tmpRawProductLongCode;
				if (isSendWeightFromSubstituteLongCodeEnabled) {
					// Picked weights are reset so only the weight from the long code remains.
					currentProduct.resetPickedWeights();
					if (!Utils.isEmpty(tmpWeightFromLongCode))
						currentProduct.addPickedWeight(tmpWeightFromLongCode, false);
				}
			}

			// A missing or negative quantity defaults to 1.
			if (quantity < 0) quantity = 1;

			currentProduct.addFreePickingItem(productInfo, quantity, !isWeighableFreePickingMode(),
					originalCode, this);
			freePickingAdapter.updateProducts(currentProduct.getFreePickingItems());

			updateFreePickingNextButton();
			updateFreePickedProductsTotalWeight();

		} else showSubstituteNotAllowedDialog();

	}

}

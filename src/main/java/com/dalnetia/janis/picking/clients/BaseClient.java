/*
 * Holds one client's configuration for the picking app: its name, its server URLs, battery
 * thresholds, dozens of feature flags and a few default rules for barcodes and orders. Fields
 * start with built-in defaults. Nearly every setter is package-private, so only code in this
 * package can reconfigure an instance; two setters are public. The API, update and printer URLs go
 * through the static hostUrl on every read, so the janis.url system property overrides them
 * without changing the stored values. Long-code parsing is handed to a replaceable LongCodeParser,
 * and weightDecimals drives both the parsed weight and the display pattern.
 */
package com.dalnetia.janis.picking.clients;

import android.content.Context;
import android.widget.Toast;

import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductInfo;
import com.dalnetia.janis.picking.utils.Utils;
import com.dalnetia.janis.picking.utils.codes.DefaultLongCodeParser;
import com.dalnetia.janis.picking.utils.codes.LongCodeParser;

import java.util.ArrayList;
import java.util.Date;

/**
 * The class is neither abstract nor final, so its public methods can be overridden. The fixed
 * answers given here (every code is a product, none is a basket, every barcode check passes,
 * printer params are null) hold unless a subclass replaces them.
 */
public class BaseClient {
    /**
     * Both constructors overwrite NAME and API_URL, so these initial values never survive
     * construction. UPDATE_URL keeps its default only when the two-argument constructor is used.
     */
    private String NAME = "example";
    private String API_URL = "https://api.example/api";
    private String UPDATE_URL = "https://static.example";
    /**
     * Only stored and exposed through getBarcodeOffset; nothing in this class applies the offset
     * itself.
     */
    private int barcodeOffset = 7;
    /**
     * The three battery defaults rise from 10 to 20 to 30. Their setters accept any int and do not
     * check that this order is kept.
     */
    private int lowestBattery = 10;
    private int almostLowestBattery = 20;
    private int lowBattery = 30;
    private boolean canRemoveStartingZeros = false;
    private boolean hasWeighable = false;
    private boolean hasFrozen = false;
    private boolean hasFresh = false;
    private boolean notifyMultipleQuantity = false;
    private boolean notifyItemComment = false;
    private boolean notifyItemService = false;
    private boolean confirmSkip = false;
    private boolean skipPostponeAlert = false;
    private boolean canChooseOrders = false;
    private boolean hasItemComment = false;
    private boolean hasPrePicking = false;
    private boolean hasFreePicking = false;
    private boolean weighsWeighables = false;
    private boolean useSeals = false;
    private boolean hasPostpone = false;
    private boolean localProductCodes = false;
    /**
     * Unlike most flags here, this one starts true, as do showLooseItems, hasSpecialFreePicking,
     * enablePickedBasketScan and a few others. Someone reading a flag's default must look at its
     * initializer, not assume false.
     */
    private boolean checkBaskets = true;
    private boolean pendingBasketStatus = false;
    private boolean showLooseItems = true;
    private boolean canPrint = false;
    private boolean removeFirstZero = false;
    private boolean showsNextOrder = false;
    private boolean basketScanOptional = false;
    private boolean hasSpecialFreePicking = true;
    private boolean usesExternalScale = false;
    private boolean substituteTypeValidationEnabled = false;
    private boolean weighsFractionables = false;
    private boolean weightManualInputFractionableEnabled = false;

    private boolean hasPerfectPicking = false;
    private boolean alphanumericLoginInputText = true;
    private boolean alphanumericBasketCodeInputText = false;
    private boolean hasWeightTolerance = false;
    private boolean showFreePickedWeight = false;
    private boolean showProductRefId = false;
    private boolean showProductSearch = false;
    private boolean enablePickedBasketScan = true;
    private boolean displayStoreName = false;
    private boolean showOrderBarcode = false;
    /**
     * Read by both getWeightFromLongCode and getWeightPattern, so one setting controls how many
     * decimals are parsed from a long code and how many are shown in the weight format.
     */
    private int weightDecimals = 2;
    private boolean basketsAssignmentEnabled = false;
    private boolean showRoundOrderIds = false;
    private boolean orderSearchEnabled = false;
    private boolean showOrderBarcodeInResults = false;
    private boolean pickingInfoVerificationEnabled = false;
    private boolean showWarehouseData = false;
    private boolean manualInputUpcaAsEan13 = false;
    private boolean manualWeighableCodeInput = false;
    private boolean showAllDataFreePickedProduct = true;
    private boolean showAllDataSubstituteCandidateProducts = true;
    private boolean showWarehouseIcon = false;
    private boolean showCancelPickingAlert = true;
    private boolean blockBackButtonPicking = false;
    private boolean showMembershipNumber = false;
    private boolean prePickingRoundsEnabled = false;
    private boolean weightInputVirtualSubstituteEnabled = false;
    private boolean hidePending = false;
    private boolean hideQuantitiesItemsOrder = false;
    private boolean hideTimeItemsOrder = false;
    private boolean weightPerUnitEnabled = false;
    private boolean externalCallEnabled = false;
    private boolean pickingUnknownCodesEnabled = false;
    private boolean shippingDateEnabled = false;
    private boolean showFinishPickingAlert = false;
    private boolean hideMarkProductAsMissing = false;
    /**
     * Never returned raw: getPrinterUrl passes it through hostUrl, so the janis.url property
     * replaces it whenever that property is set.
     */
    private String printerUrl = "http://0.0.0.0/";
    private boolean optionalBasketLocation = false;
    private boolean productBrandEnabled = true;

    /**
     * Both phone lengths default to 0 and are only stored here; this class applies no phone
     * validation of its own.
     */
    private int phoneAreaCodeLength = 0;
    private int phoneNumberLength = 0;

    private boolean ignoreLengthValidationEnabled = false;
    private boolean scannedCodeWeightThresholdValidationEnabled = false;
    private boolean scannedFractionableCodeWeightThresholdValidationEnabled = false;
    private boolean checkWeightThresholdOnFreePickingEnabled = false;
    private boolean allowWeightBelowThreshold = false;
    private boolean hasPerfectPickingFractionable = false;
    private boolean scanditManualActivationEnabled = false;
    /**
     * Returned exactly as stored by getSecretKey, unlike the URL fields, which pass through
     * hostUrl.
     */
    private String secretKey = "YOUR_SECRET_KEY";
    private boolean allowUntrustedCertificate = false;
    private boolean motiveAndPhotoOfMissingProductEnabled = false;
    private boolean copyProductCodeOnLongClickEnabled = false;
    private boolean userLogoutOnOrderFinishedEnabled = true;
    private boolean userInactivityTimerEnabled = false;
    private boolean canChoosePrePickedOrders = false;
    private boolean sendWeightFromSubstituteLongCodeEnabled = false;
    private boolean isPrinterSelectionEnabled = false;
    private String printServerApiKey = "";
    private boolean isCodeScannerLibraryEnabled = false;
    private boolean isLargeCodeSupported = false;
    private boolean showSequenceIdInResults = false;
    private boolean forceManualWeightInputEnabled = false;
    private boolean rebuildCodeUsingListPriceEnabled = false;
    private boolean rebuildCodeUsingProtoPriceEnabled = false;
    private boolean virtualSubstitutionCriteriaValidationEnabled = false;
    private boolean pendingOrdersEnabled = false;
    private boolean sendPrintRequestPerPackageType = false;
    private boolean customSubstituteQuantityEnabled = false;
    private boolean orderSelectionByVtexIdEnabled = false;
    private boolean shippingLabelDownloadEnabled = false;

    /**
     * Receives every long-code request: expiration date, product code, weight and quantity. It can
     * be swapped with setLongCodeParser, and each delegating method reads the field at call time,
     * so a swap affects all later calls.
     */
    private LongCodeParser longCodeParser = new DefaultLongCodeParser();
    private boolean basketsAssignmentOnRoundEnabled = false;
    /**
     * Stored apart from weightDecimals. The weight parsing and the weight pattern in this class
     * both use weightDecimals, not this value.
     */
    private int decimalsCountInCode = 2;

    private boolean addWeightOfScannedWeighableProducts = false;

    /**
     * Leaves UPDATE_URL at its field default. Use the three-argument constructor when the update
     * server differs.
     */
    public BaseClient(String name, String URL) {
        NAME = name;
        API_URL = URL;
    }

    /**
     * The constructor parameter shadows the UPDATE_URL field, so this.UPDATE_URL is needed;
     * without it the assignment would only copy the parameter onto itself.
     */
    public BaseClient(String name, String URL, String UPDATE_URL) {
        NAME = name;
        API_URL = URL;
        this.UPDATE_URL = UPDATE_URL;
    }

    /**
     * Returns whatever the current parser yields for the raw code. Nothing here checks or changes
     * the result.
     */
    public Date getProductExpirationDate(String rawProductCode) {
        return longCodeParser.getProductExpirationDate(rawProductCode);
    }

    /**
     * productCodeType is passed through unchanged, so the parser alone decides how each type is
     * cut out of the barcode.
     */
    public String getProductCodeFromLongCode(String barcode, String productCodeType) {
        return longCodeParser.getProductCodeFromLongCode(barcode, productCodeType);
    }

    public String getWeightFromLongCode(String barcode) {
        // Supplies the client's weightDecimals to the parser. A client configured with 3 decimals
        // therefore has its long-code weight read with 3 decimals, matching the "#.###" pattern
        // from getWeightPattern.
        return longCodeParser.getWeightFromLongCode(barcode, weightDecimals);
    }

    public int getQuantityFromLongCode(String barcode) {
        // Delegates to the current parser with no client-specific adjustment.
        return longCodeParser.getQuantityFromLongCode(barcode);
    }

    /**
     * Maps the order's substitution criterion to the user-facing label. Returns null when none of
     * the checked criteria apply, so callers must handle null. It takes a BaseOrder because
     * Client.call looks an Order argument up as one.
     */
    public String getSubstitutionText(BaseOrder baseOrder) {
        // The cast throws ClassCastException for any BaseOrder that is not an Order, so callers
        // must pass a real Order.
        Order order = (Order) baseOrder;
        // The checks run in a fixed order and the first match wins. An order that reports both
        // same-brand and store-brand substitution gets the same-brand label, and the none and
        // fake-none flags share one label.
        if (order.hasSubstitutionSameBrand()) {
            return "Misma marca, menor gramaje";
        } else if (order.hasSubstitutionStoreBrand()) {
            return "Mismo producto, marca propia";
        } else if (order.hasSubstitutionNone() || order.hasSubstitutionFakeNone()) {
            return "Sin sustitutos";
        } else if (order.hasSubstitutionSpecific()) {
            return "Criterio del cliente";
        }
        return null;
    }

    /**
     * For any barcode, product and context, this base version returns Boolean true, which accepts
     * the scan. The Object return type lets an overriding version hand back something other than a
     * boolean.
     */
    public Object checkBarcode(String barcode, Product product, Context context) {
        return true;
    }

    /**
     * The list overload likewise returns true whatever the list holds, including an empty list.
     */
    public Object checkBarcode(ArrayList<String> barcodes, Product product, Context context) {
        return true;
    }

    // Shows the configured client name when the special code is entered
    public boolean showCurrentClient(String code, Context context) {
        // A case-sensitive exact match against a fixed code. A null code throws
        // NullPointerException here, and any other input returns false, so the caller can go on
        // treating the input as ordinary.
        if (code.equals("4241b3993314fadde2dfa76031a71c81")) {
            // The toast text uses the NAME set by the constructor, not hostUrl or any URL.
            Toast.makeText(context, "Client: " + NAME, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * In this base version no scanned code is ever recognised as a basket.
     */
    public boolean isBasket(String code) {
        return false;
    }

    /**
     * Paired with isBasket returning false: here every code is classified as a product.
     */
    public boolean isProduct(String code) {
        return true;
    }

    /**
     * The barcode shown for an order is its getVtexId value, passed on unchanged.
     */
    public String getCodeForBarcodeGenerator(BaseOrder order) {
        return order.getVtexId();
    }

    public String getWeightPattern() {
        // Builds a decimal format pattern with weightDecimals optional digits after the point. For
        // weightDecimals 2 the loop adds two '#' to give "#.##". For 0 or a negative value the
        // loop does not run, and the result is "#.".
        StringBuilder builder = new StringBuilder();
        builder.append("#.");
        for (int i=0; i<weightDecimals; i++) builder.append("#");
        return builder.toString();
    }

    /**
     * The base version reports no code as a basket location.
     */
    public boolean isBasketLocation(String code) {
        return false;
    }

    /**
     * Ignores both the code and the ProductInfo and reports nothing as fractionable.
     */
    public boolean isFractionable(String code, ProductInfo info) {
        return false;
    }

    /**
     * The base version never requires a location for a basket.
     */
    public boolean requiresBasketLocation(String basketCode) {
        return false;
    }

    public String getName() {
        return NAME;
    }
    /**
     * Resolved through hostUrl on every call, so a janis.url property set at run time takes effect
     * on the next read while API_URL itself stays unchanged.
     */
    public String getAPIUrl() {
        return hostUrl(API_URL);
    }
    /**
     * Resolved through hostUrl the same way as the API URL.
     */
    public String getUpdateUrl() {
        return hostUrl(UPDATE_URL);
    }

    /**
     * The one setting that points the app's servers at this machine: the system property janis.url
     * (for example http://127.0.0.1:8765) stands for every server URL; unset, the given URL stands.
     */
    public static String hostUrl(String url) {
        String local = System.getProperty("janis.url");
        // When the property is set, the given URL's host and path are dropped and only its
        // trailing slash is kept. With janis.url set to L, a URL ending in "/" yields "L/" and any
        // other URL yields "L". When the property is unset, url is returned as given.
        return local == null ? url : local + (url.endsWith("/") ? "/" : "");
    }
    /**
     * The setters are package-private, so battery thresholds can only be configured from this
     * package. The getters return the stored value without clamping it to any range.
     */
    void setLowestBattery(int lowestBattery) { this.lowestBattery = lowestBattery; }
    public int getLowestBattery() {
        return lowestBattery;
    }
    void setAlmostLowestBattery(int almostLowestBattery) { this.almostLowestBattery = almostLowestBattery; }
    public int getAlmostLowestBattery() {
        return almostLowestBattery;
    }
    void setLowBattery(int lowBattery) {
        this.lowBattery = lowBattery;
    }
    public int getLowBattery() {
        return lowBattery;
    }
    /**
     * Reads canRemoveStartingZeros. Its meaning differs from isRemoveFirstZero, which reads the
     * separate removeFirstZero flag; the two are set independently.
     */
    public boolean canRemoveStartingZeros() { return canRemoveStartingZeros; }
    void setCanRemoveStartingZeros(boolean canRemoveStartingZeros) {
        this.canRemoveStartingZeros = canRemoveStartingZeros;
    }
    public boolean hasWeighable() {
        return hasWeighable;
    }
    void setHasWeighable(boolean hasWeighable) {
        this.hasWeighable = hasWeighable;
    }

    public boolean hasFrozen() {
        return hasFrozen;
    }
    void setHasFrozen(boolean hasFrozen) {
        this.hasFrozen = hasFrozen;
    }

    public boolean hasFresh() {
        return hasFresh;
    }
    void setHasFresh(boolean hasFresh) {
        this.hasFresh = hasFresh;
    }

    public boolean hasItemComment() {
        return hasItemComment;
    }
    void setHasItemComment(boolean hasItemComment) { this.hasItemComment = hasItemComment; }

    public boolean hasPostpone() {
        return hasPostpone;
    }
    void setHasPostpone(boolean hasPostpone) { this.hasPostpone = hasPostpone; }

    public boolean hasPrePicking() {
        return hasPrePicking;
    }
    void setHasPrePicking(boolean hasPrePicking) { this.hasPrePicking = hasPrePicking; }

    public boolean hasFreePicking() {
        return hasFreePicking;
    }
    void setHasFreePicking(boolean hasFreePicking) { this.hasFreePicking = hasFreePicking; }

    /**
     * The getter and the field have different names, hasLocalProductCodes and localProductCodes;
     * both refer to this one flag.
     */
    public boolean hasLocalProductCodes() { return localProductCodes; }
    void setLocalProductCodes(boolean localProductCodes) { this.localProductCodes = localProductCodes; }

    public boolean canPrint() {
        return canPrint;
    }
    void setCanPrint(boolean canPrint) {
        this.canPrint = canPrint;
    }

    public boolean useSeals() {
      return useSeals;
    }
    void setUseSeals(boolean useSeals) {
        this.useSeals = useSeals;
    }

    public boolean weighsWeighables() {
        return weighsWeighables;
    }
    void setWeighsWeighables(boolean weighsWeighables) {
        this.weighsWeighables = weighsWeighables;
    }

    public boolean notifyMultipleQuantity() {
        return notifyMultipleQuantity;
    }
    void setNotifyMultipleQuantity(boolean notifyMultipleQuantity) {
        this.notifyMultipleQuantity = notifyMultipleQuantity;
    }

    public boolean notifyItemComment() { return notifyItemComment; }
    void setNotifyItemComment(boolean notifyItemComment) {
        this.notifyItemComment = notifyItemComment;
    }

    public boolean notifyItemService() { return notifyItemService; }
    void setNotifyItemService(boolean notifyItemService) {
        this.notifyItemService = notifyItemService;
    }

    public boolean confirmSkip() {
        return confirmSkip;
    }
    void setConfirmSkip(boolean confirmSkip) { this.confirmSkip = confirmSkip; }

    public boolean skipPostponeAlert() {
        return skipPostponeAlert;
    }
    void setSkipPostponeAlert(boolean skipPostponeAlert) { this.skipPostponeAlert = skipPostponeAlert; }

    public boolean canChooseOrders() {
        return canChooseOrders;
    }
    void setCanChooseOrders(boolean canChooseOrders) {
        this.canChooseOrders = canChooseOrders;
    }

    public boolean canChoosePrePickedOrders() {
        return canChoosePrePickedOrders;
    }
    void setCanChoosePrePickedOrders(boolean canChoosePrePickedOrders) {
        this.canChoosePrePickedOrders = canChoosePrePickedOrders;
    }

    /**
     * True when any of the three notify flags is on. For example, with only notifyItemService set,
     * this returns true, so the three flags act together as one switch for confirming a pick.
     */
    public boolean shouldConfirmPicking() {
        return notifyMultipleQuantity || notifyItemComment || notifyItemService;
    }

    public boolean showLooseItems() {
        return showLooseItems;
    }
    void setShowLooseItems(boolean showLooseItems) {
        this.showLooseItems = showLooseItems;
    }

    public int getBarcodeOffset() {
        return barcodeOffset;
    }
    void setBarcodeOffset(int barcodeOffset) { this.barcodeOffset = barcodeOffset; }

    public boolean isCheckBaskets() {
        return checkBaskets;
    }
    void setCheckBaskets(boolean checkBaskets) {
        this.checkBaskets = checkBaskets;
    }

    public boolean showsNextOrder() { return showsNextOrder; }
    void setShowsNextOrder(boolean showsNextOrder) {
        this.showsNextOrder = showsNextOrder;
    }

    public boolean hasPerfectPicking() { return hasPerfectPicking; }
    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed into
     * the primitive field.
     */
    void setHasPerfectPicking(Boolean hasPerfectPicking) { this.hasPerfectPicking = hasPerfectPicking; }

    public boolean hasPendingBasketStatus() {
        return pendingBasketStatus;
    }
    void setPendingBasketStatus(boolean pendingBasketStatus) {
        this.pendingBasketStatus = pendingBasketStatus;
    }

    public boolean isBasketScanOptional() { return basketScanOptional; }
    void setBasketScanOptional(boolean basketScanOptional) { this.basketScanOptional = basketScanOptional; }

    public boolean hasSpecialFreePicking() { return hasSpecialFreePicking; }
    void setHasSpecialFreePicking(boolean hasSpecialFreePicking) { this.hasSpecialFreePicking = hasSpecialFreePicking; }

    /**
     * Requires both the configured flag and landscape mode, as reported by Utils.inLandscapeMode.
     * In portrait this returns false even when the flag is on, and the answer can change when the
     * device rotates.
     */
    public boolean usesExternalScale(Context context) { return usesExternalScale && Utils.inLandscapeMode(context); }
    void setUsesExternalScale(boolean usesExternalScale) { this.usesExternalScale = usesExternalScale; }

    public boolean isSubstituteTypeValidationEnabled() { return substituteTypeValidationEnabled; }
    void setSubstituteTypeValidationEnabled(boolean substituteTypeValidationEnabled) { this.substituteTypeValidationEnabled = substituteTypeValidationEnabled; }

    public boolean weighsFractionables() { return weighsFractionables; }
    void setWeighsFractionables(boolean weighsFractionables) { this.weighsFractionables = weighsFractionables; }

    public boolean hasWeightTolerance() { return hasWeightTolerance; }
    void setHasWeightTolerance(boolean hasWeightTolerance) { this.hasWeightTolerance = hasWeightTolerance; }

    public boolean isAlphanumericLoginInputText() { return alphanumericLoginInputText; }
    void setAlphanumericLoginInputText(boolean alphanumericLoginInputText) { this.alphanumericLoginInputText = alphanumericLoginInputText; }

    public boolean isAlphanumericBasketCodeInputText() { return alphanumericBasketCodeInputText; }
    void setAlphanumericBasketCodeInputText(boolean alphanumericBasketCodeInputText) { this.alphanumericBasketCodeInputText = alphanumericBasketCodeInputText; }

    public boolean showFreePickedWeight() { return showFreePickedWeight; }
    void setShowFreePickedWeight(boolean showFreePickedWeight) { this.showFreePickedWeight = showFreePickedWeight; }

    public boolean showProductRefId() { return showProductRefId; }
    void setShowProductRefId(boolean showProductRefId) { this.showProductRefId = showProductRefId; }

    public boolean showProductSearch() { return showProductSearch; }
    void setShowProductSearch(boolean showProductSearch) { this.showProductSearch = showProductSearch; }

    /**
     * The public getter pickedBasketScanEnabled reads the field enablePickedBasketScan, which
     * defaults to true.
     */
    public boolean pickedBasketScanEnabled() { return enablePickedBasketScan; }
    void setEnablePickedBasketScan(boolean enablePickedBasketScan) { this.enablePickedBasketScan = enablePickedBasketScan; }

    public boolean displayStoreName() { return displayStoreName; }
    void setDisplayStoreName(boolean displayStoreName) { this.displayStoreName = displayStoreName; }

    public boolean showOrderBarcode() { return showOrderBarcode; }
    void setShowOrderBarcode(boolean showOrderBarcode) { this.showOrderBarcode = showOrderBarcode; }

    /**
     * The same value feeds the parser in getWeightFromLongCode and the pattern in
     * getWeightPattern, so changing it through setWeightDecimals keeps the two consistent.
     */
    public int getWeightDecimals() { return weightDecimals; }
    void setWeightDecimals(int weightDecimals) { this.weightDecimals = weightDecimals; }

    public boolean isBasketsAssignmentEnabled() { return basketsAssignmentEnabled; }
    void setBasketsAssignmentEnabled(boolean basketsAssignmentEnabled) { this.basketsAssignmentEnabled = basketsAssignmentEnabled; }

    public boolean showRoundOrderIds() { return showRoundOrderIds; }
    void setShowRoundOrderIds(boolean showRoundOrderIds) { this.showRoundOrderIds = showRoundOrderIds; }

    public boolean isOrderSearchEnabled() { return orderSearchEnabled; }
    void setOrderSearchEnabled(boolean orderSearchEnabled) { this.orderSearchEnabled = orderSearchEnabled; }

    public boolean showOrderBarcodeInResults() { return showOrderBarcodeInResults; }
    void setShowOrderBarcodeInResults(boolean showOrderBarcodeInResults) { this.showOrderBarcodeInResults = showOrderBarcodeInResults; }

    public boolean isPickingInfoVerificationEnabled() { return pickingInfoVerificationEnabled; }
    void setPickingInfoVerificationEnabled(boolean pickingInfoVerificationEnabled) { this.pickingInfoVerificationEnabled = pickingInfoVerificationEnabled; }

    public boolean showWarehouseData(){ return showWarehouseData; }
    void setShowWarehouseData(boolean showWarehouseData){ this.showWarehouseData = showWarehouseData; }

    public boolean isManualInputUpcaAsEan13(){ return manualInputUpcaAsEan13; }
    void setManualInputUpcaAsEan13(boolean manualInputUpcaAsEan13){ this.manualInputUpcaAsEan13 = manualInputUpcaAsEan13; }

    public boolean isManualWeighableCodeInput(){ return manualWeighableCodeInput; }
    void setManualWeighableCodeInput(boolean manualWeighableCodeInput){ this.manualWeighableCodeInput = manualWeighableCodeInput; }

    public boolean isShowAllDataFreePickedProduct(){ return showAllDataFreePickedProduct; }
    void setShowAllDataFreePickedProduct(boolean showAllDataFreePickedProduct){ this.showAllDataFreePickedProduct = showAllDataFreePickedProduct; }

    public boolean isShowWarehouseIcon(){ return showWarehouseIcon; }
    void setShowWarehouseIcon(boolean showWarehouseIcon){ this.showWarehouseIcon = showWarehouseIcon; }

    public boolean isShowCancelPickingAlert(){ return showCancelPickingAlert; }
    void setShowCancelPickingAlert(boolean showCancelPickingAlert){ this.showCancelPickingAlert = showCancelPickingAlert; }

    public boolean isShowAllDataSubstituteCandidateProducts(){ return showAllDataSubstituteCandidateProducts; }
    void setShowAllDataSubstituteCandidateProducts(boolean showAllDataSubstituteCandidateProducts){ this.showAllDataSubstituteCandidateProducts = showAllDataSubstituteCandidateProducts; }

    public boolean isRemoveFirstZero() {
        return removeFirstZero;
    }

    void setRemoveFirstZero(boolean removeFirstZero) {
        this.removeFirstZero = removeFirstZero;
    }

    public boolean isBlockBackButtonPicking() {
        return blockBackButtonPicking;
    }

    void setBlockBackButtonPicking(boolean blockBackButtonPicking) {
        this.blockBackButtonPicking = blockBackButtonPicking;
    }

    public boolean isShowMembershipNumber() {
        return showMembershipNumber;
    }

    void setShowMembershipNumber(boolean showMembershipNumber) {
        this.showMembershipNumber = showMembershipNumber;
    }

    /**
     * The base version always returns null, so callers must check for null before using printer
     * params.
     */
    public PrinterParams getPrinterParams() { return null; }

    public boolean isPrePickingRoundsEnabled() { return prePickingRoundsEnabled; }
    void setPrePickingRoundsEnabled(boolean prePickingRoundsEnabled) { this.prePickingRoundsEnabled = prePickingRoundsEnabled; }

    public boolean isWeightInputVirtualSubstituteEnabled() { return weightInputVirtualSubstituteEnabled; }
    void setWeightInputVirtualSubstituteEnabled(boolean weightInputVirtualSubstituteEnabled) { this.weightInputVirtualSubstituteEnabled = weightInputVirtualSubstituteEnabled; }

    public boolean isHidePending() { return hidePending; }
    void setHidePending(boolean hidePending) { this.hidePending = hidePending; }

    public boolean isHideQuantitiesItemsOrder() { return hideQuantitiesItemsOrder; }
    void setHideQuantitiesItemsOrder(boolean hideQuantitiesItemsOrder) { this.hideQuantitiesItemsOrder = hideQuantitiesItemsOrder; }

    public boolean isHideTimeItemsOrder() { return hideTimeItemsOrder; }
    void setHideTimeItemsOrder(boolean hideTimeItemsOrder) { this.hideTimeItemsOrder = hideTimeItemsOrder; }

    public boolean isWeightPerUnitEnabled() { return weightPerUnitEnabled; }
    void setWeightPerUnitEnabled(boolean weightPerUnitEnabled) { this.weightPerUnitEnabled = weightPerUnitEnabled; }

    public boolean isExternalCallEnabled() { return externalCallEnabled; }
    void setExternalCallEnabled(boolean externalCallEnabled) { this.externalCallEnabled = externalCallEnabled; }

    public boolean isPickingUnknownCodesEnabled() { return pickingUnknownCodesEnabled; }
    /**
     * Stores the flag under the field pickingUnknownCodesEnabled; the parameter name differs only
     * in spelling.
     */
    void setPickingUnknownCodesEnabled(boolean pickingUnknowCodesEnabled) { this.pickingUnknownCodesEnabled = pickingUnknowCodesEnabled; }

    public boolean isShippingDateEnabled() { return shippingDateEnabled; }
    void setShippingDateEnabled(boolean shippingDateEnabled){ this.shippingDateEnabled = shippingDateEnabled; }

    public boolean isShowFinishPickingAlert() { return showFinishPickingAlert; }
    void setShowFinishPickingAlert(boolean showFinishPickingAlert){ this.showFinishPickingAlert = showFinishPickingAlert; }

    public boolean isHideMarkProductAsMissing() { return hideMarkProductAsMissing; }
    void setHideMarkProductAsMissing(boolean hideMarkProductAsMissing){ this.hideMarkProductAsMissing = hideMarkProductAsMissing; }

    /**
     * Passes the stored printer URL through hostUrl on every call. With janis.url set, the default
     * printer URL ends in "/", so the result is the property value followed by "/".
     */
    public String getPrinterUrl(){ return hostUrl(this.printerUrl); }
    void setPrinterUrl(String printerUrl){ this.printerUrl = printerUrl; }

    public boolean isOptionalBasketLocation(){ return this.optionalBasketLocation; }
    void setOptionalBasketLocation(boolean optionalBasketLocation){ this.optionalBasketLocation = optionalBasketLocation; }

    public boolean isProductBrandEnabled(){ return this.productBrandEnabled; }
    void setProductBrandEnabled(boolean productBrandEnabled){ this.productBrandEnabled = productBrandEnabled; }

    public int getPhoneAreaCodeLength() { return phoneAreaCodeLength; }
    void setPhoneAreaCodeLength(int phoneAreaCodeLength) { this.phoneAreaCodeLength = phoneAreaCodeLength; }

    /**
     * Defaults to 0 until setPhoneNumberLength is called.
     */
    public int getPhoneNumberLength() { return phoneNumberLength; }

    void setPhoneNumberLength(int phoneNumberLength) { this.phoneNumberLength = phoneNumberLength; }

    /**
     * Only stored and exposed here; the length checks it turns off are not made in this class.
     */
    public boolean isIgnoreLengthValidationEnabled(){ return ignoreLengthValidationEnabled; }
    void setIgnoreLengthValidationEnabled(boolean ignoreLengthValidationEnabled) { this.ignoreLengthValidationEnabled = ignoreLengthValidationEnabled; }

    public boolean isScannedCodeWeightThresholdValidationEnabled(){ return scannedCodeWeightThresholdValidationEnabled; }
    void setScannedCodeWeightThresholdValidationEnabled(boolean scannedCodeWeightThresholdValidationEnabled) { this.scannedCodeWeightThresholdValidationEnabled = scannedCodeWeightThresholdValidationEnabled; }

    public boolean isScannedFractionableCodeWeightThresholdValidationEnabled(){ return scannedFractionableCodeWeightThresholdValidationEnabled; }
    void setScannedFractionableCodeWeightThresholdValidationEnabled(boolean scannedFractionableCodeWeightThresholdValidationEnabled) { this.scannedFractionableCodeWeightThresholdValidationEnabled = scannedFractionableCodeWeightThresholdValidationEnabled; }

    public boolean isCheckWeightThresholdOnFreePickingEnabled(){ return checkWeightThresholdOnFreePickingEnabled; }
    void setCheckWeightThresholdOnFreePickingEnabled(boolean checkWeightThresholdOnFreePickingEnabled) { this.checkWeightThresholdOnFreePickingEnabled = checkWeightThresholdOnFreePickingEnabled; }

    public boolean isAllowWeightBelowThreshold(){ return allowWeightBelowThreshold; }
    /**
     * One of only two public setters, so unlike most flags this one can be changed from outside
     * the package.
     */
    public void setAllowWeightBelowThreshold(boolean allowWeightBelowThreshold) { this.allowWeightBelowThreshold = allowWeightBelowThreshold; }

    public boolean hasPerfectPickingFractionable() { return hasPerfectPickingFractionable; }
    void setHasPerfectPickingFractionable(boolean hasPerfectPickingFractionable) { this.hasPerfectPickingFractionable = hasPerfectPickingFractionable; }

    public boolean isWeightManualInputFractionableEnabled() { return weightManualInputFractionableEnabled; }
    void setWeightManualInputFractionableEnabled(boolean weightManualInputFractionableEnabled) { this.weightManualInputFractionableEnabled = weightManualInputFractionableEnabled; }

    public boolean isScanditManualActivationEnabled() { return scanditManualActivationEnabled; }
    void setScanditManualActivationEnabled(boolean scanditManualActivationEnabled) { this.scanditManualActivationEnabled = scanditManualActivationEnabled; }

    /**
     * Returned without passing through hostUrl or any other transformation.
     */
    public String getSecretKey() { return secretKey; }
    void setSecretKey(String secretKey) { this.secretKey = secretKey; }

    /**
     * Only stored and exposed; this class itself makes no network connections.
     */
    public boolean isAllowUntrustedCertificate() { return allowUntrustedCertificate; }
    void setAllowUntrustedCertificate(boolean allowUntrustedCertificate) { this.allowUntrustedCertificate = allowUntrustedCertificate; }

    public boolean isMotiveAndPhotoOfMissingProductEnabled() { return motiveAndPhotoOfMissingProductEnabled; }
    void setMotiveAndPhotoOfMissingProductEnabled(boolean motiveAndPhotoOfMissingProductEnabled) { this.motiveAndPhotoOfMissingProductEnabled = motiveAndPhotoOfMissingProductEnabled; }

    public boolean isCopyProductCodeOnLongClickEnabled() { return copyProductCodeOnLongClickEnabled; }
    void setCopyProductCodeOnLongClickEnabled(boolean copyProductCodeOnLongClickEnabled) { this.copyProductCodeOnLongClickEnabled = copyProductCodeOnLongClickEnabled; }

    public boolean isUserLogoutOnOrderFinishedEnabled(){ return userLogoutOnOrderFinishedEnabled; }
    void setUserLogoutOnOrderFinishedEnabled(boolean userLogoutOnOrderFinishedEnabled) { this.userLogoutOnOrderFinishedEnabled = userLogoutOnOrderFinishedEnabled; }

    public boolean isUserInactivityTimerEnabled(){ return userInactivityTimerEnabled; }
    void setUserInactivityTimerEnabled(boolean userInactivityTimerEnabled) { this.userInactivityTimerEnabled = userInactivityTimerEnabled; }

    public boolean isSendWeightFromSubstituteLongCodeEnabled(){ return sendWeightFromSubstituteLongCodeEnabled; }
    void setSendWeightFromSubstituteLongCodeEnabled(boolean sendWeightFromSubstituteLongCodeEnabled) { this.sendWeightFromSubstituteLongCodeEnabled = sendWeightFromSubstituteLongCodeEnabled; }

    /**
     * The field shares its name with this getter. The setter assigns the field without this, which
     * works only because the parameter has a different name, printerSelectionEnabled.
     */
    public boolean isPrinterSelectionEnabled(){ return isPrinterSelectionEnabled; }
    void setPrinterSelectionEnabled(boolean printerSelectionEnabled){ isPrinterSelectionEnabled = printerSelectionEnabled; }

    /**
     * Returned exactly as stored. It starts empty until setPrintServerApiKey is called.
     */
    public String getPrintServerApiKey(){ return printServerApiKey; }
    void setPrintServerApiKey(String printServerApiKey){ this.printServerApiKey = printServerApiKey; }

    /**
     * As with isPrinterSelectionEnabled, the field is named like its getter, and the setter's
     * parameter name keeps the assignment unambiguous.
     */
    public boolean isCodeScannerLibraryEnabled(){ return isCodeScannerLibraryEnabled; }
    void setCodeScannerLibraryEnabled(boolean codeScannerLibraryEnabled){ isCodeScannerLibraryEnabled = codeScannerLibraryEnabled; }

    /**
     * Here the setter's parameter has the same name as the field, so this is needed in the
     * assignment.
     */
    public boolean isLargeCodeSupported(){ return isLargeCodeSupported; }
    void setLargeCodeSupported(boolean isLargeCodeSupported){ this.isLargeCodeSupported = isLargeCodeSupported; }

    public boolean isShowSequenceIdInResults() { return showSequenceIdInResults; }
    void setShowSequenceIdInResults(boolean showSequenceIdInResults) { this.showSequenceIdInResults = showSequenceIdInResults; }

    public boolean isForceManualWeightInputEnabled() { return forceManualWeightInputEnabled; }
    void setForceManualWeightInputEnabled(boolean forceManualWeightInputEnabled) { this.forceManualWeightInputEnabled = forceManualWeightInputEnabled; }

    /**
     * Separate from the proto-price flag below. The two are set independently, and this class does
     * not stop both from being on at once.
     */
    public boolean isRebuildCodeUsingListPriceEnabled() { return rebuildCodeUsingListPriceEnabled; }
    void setRebuildCodeUsingListPriceEnabled(boolean rebuildCodeUsingListPriceEnabled) { this.rebuildCodeUsingListPriceEnabled = rebuildCodeUsingListPriceEnabled; }

    public boolean isRebuildCodeUsingProtoPriceEnabled() { return rebuildCodeUsingProtoPriceEnabled; }
    void setRebuildCodeUsingProtoPriceEnabled(boolean rebuildCodeUsingProtoPriceEnabled) { this.rebuildCodeUsingProtoPriceEnabled = rebuildCodeUsingProtoPriceEnabled; }

    public boolean isVirtualSubstitutionCriteriaValidationEnabled() { return virtualSubstitutionCriteriaValidationEnabled; }
    void setVirtualSubstitutionCriteriaValidationEnabled(boolean virtualSubstitutionCriteriaValidationEnabled) { this.virtualSubstitutionCriteriaValidationEnabled = virtualSubstitutionCriteriaValidationEnabled; }

    public boolean isPendingOrdersEnabled() { return pendingOrdersEnabled; }
    void setPendingOrdersEnabled(boolean pendingOrdersEnabled) { this.pendingOrdersEnabled = pendingOrdersEnabled; }

    public boolean isSendPrintRequestPerPackageType() { return sendPrintRequestPerPackageType; }
    void setSendPrintRequestPerPackageType(boolean sendPrintRequestPerPackageType) { this.sendPrintRequestPerPackageType = sendPrintRequestPerPackageType; }

    public boolean isCustomSubstituteQuantityEnabled() { return customSubstituteQuantityEnabled; }
    void setCustomSubstituteQuantityEnabled(boolean customSubstituteQuantityEnabled) { this.customSubstituteQuantityEnabled = customSubstituteQuantityEnabled; }

    /**
     * Only stored and exposed; getCodeForBarcodeGenerator uses getVtexId whether this flag is on
     * or off.
     */
    public boolean isOrderSelectionByVtexIdEnabled(){ return orderSelectionByVtexIdEnabled; }
    void setOrderSelectionByVtexIdEnabled(boolean orderSelectionByVtexIdEnabled){ this.orderSelectionByVtexIdEnabled = orderSelectionByVtexIdEnabled; }

    public boolean isShippingLabelDownloadEnabled() { return shippingLabelDownloadEnabled; }
    void setShippingLabelDownloadEnabled(boolean shippingLabelDownloadEnabled) { this.shippingLabelDownloadEnabled = shippingLabelDownloadEnabled; }

    /**
     * The parser must not be null. All four long-code methods call it directly and would throw
     * NullPointerException.
     */
    void setLongCodeParser(LongCodeParser longCodeParser) { this.longCodeParser = longCodeParser; }

    public boolean isBasketsAssignmentOnRoundEnabled() {
        return basketsAssignmentOnRoundEnabled;
    }

    void setBasketsAssignmentOnRoundEnabled(boolean basketsAssignmentOnRoundEnabled) {
        this.basketsAssignmentOnRoundEnabled = basketsAssignmentOnRoundEnabled;
    }
    /**
     * Accepts any int without a range check. Only getDecimalsCountInCode reads it back.
     */
    void setDecimalsCountInCode(int decimalsCountInCode){
        this.decimalsCountInCode = decimalsCountInCode;
    }

    public int getDecimalsCountInCode() {
        return decimalsCountInCode;
    }

    public boolean isAddWeightOfScannedWeighableProducts() {
        return addWeightOfScannedWeighableProducts;
    }

    /**
     * One of only two public setters, so code outside the package can change this flag at run
     * time.
     */
    public void setAddWeightOfScannedWeighableProducts(boolean addWeightOfScannedWeighableProducts) {
        this.addWeightOfScannedWeighableProducts = addWeightOfScannedWeighableProducts;
    }
}

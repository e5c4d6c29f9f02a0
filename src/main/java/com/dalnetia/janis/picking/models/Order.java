/*
 * Holds one picking order's state on top of BaseOrder: item-type counts, substitution preference,
 * shipping and delivery-window data, payment thresholds and display strings. Most members are
 * plain accessors. The ones with logic clean up input as it arrives: they put hyphens in address
 * text, turn the text null into a real null comment, and parse shipping date and hour strings into
 * Date fields. Substitution and shipping-type checks compare stored codes against private
 * constants, so callers ask through the has... methods instead of reading raw numbers. The setters
 * for parsed dates are private, so those fields change only through the build... methods.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Order extends BaseOrder {

    /**
     * Filled through addRoundBasket; getRoundBasket only ever returns the first basket added here.
     */
    private ArrayList<String> roundBaskets = new ArrayList<>();

    /**
     * Boxed, so it stays null until setTotalPrice is called, unlike the payment thresholds, which
     * start at 0.
     */
    private Double totalPrice;

    /**
     * Both thresholds default to 0; this class stores and returns them without comparing anything
     * against them.
     */
    private double paymentUpperThreshold = 0;
    private double paymentLowerThreshold = 0;
    private boolean checkPickedTotalAmount;

    /**
     * Starts at -1, which matches none of the SHIPPING_TYPE constants, until setShippingType is
     * called.
     */
    private int shippingType = -1;

    /**
     * Starts empty, but setBasketLocation stores the caller's list itself, so later changes to
     * that list show up here.
     */
    private List<BasketLocation> basketLocation = new ArrayList<>();
    private boolean pendingBaskets;

    /**
     * The constructor sets 0, which is none of the WEIGHABLE_TYPE values 1 to 4, so readers must
     * handle an unset type.
     */
    private int weighableType;

    /**
     * These are counts, not flags: isWeighable, isFrozen and isFresh report true only for a
     * positive count, so 0 or any negative value reads as false.
     */
    protected int weighable;
    protected int frozen;
    protected int fresh;

    private String shippingAddress;
    private String shippingNeighborhood;
    private String websiteName;
    private String deliveryWindow;
    private Date shippingDate;
    private Date shippingStartHour;
    private Date shippingEndHour;
    /**
     * Raw bounds in seconds; getDeliveryWindowShippingDate multiplies them by 1000 to build Date
     * values when no preformatted text is set.
     */
    private long deliveryWindowStart;
    private long deliveryWindowEnd;
    private String orderIdClient;
    private String internalVtexId;
    private String paymentSystemName;
    private String paymentStatusTitle;

    private String warehouseId;

    /**
     * When set to non-empty text, getDeliveryWindowShippingDate returns it as is instead of the
     * computed span.
     */
    private String deliveryWindowShippingDate;

    public static final int WEIGHABLE_TYPE_NONE = 1;
    public static final int WEIGHABLE_TYPE_WEIGHT = 2;
    public static final int WEIGHABLE_TYPE_PRICE = 3;
    public static final int WEIGHABLE_TYPE_PRICE_INT = 4;

    /** Substitution **/
    private int substitution;
    private String substitutionPhone;
    private String substitutionName;
    private String customerName;
    private String customerPhone;

    /**
     * Default code set by the constructor; together with SUBSTITUTION_NOT_AVAILABLE it is one of
     * the two codes that make substitutionAvailable return false.
     */
    public static final int SUBSTITUTION_NONE = 3;
    private static final int SUBSTITUTION_NOT_AVAILABLE = -1;
    private static final int SUBSTITUTION_SAME_BRAND = 1;
    private static final int SUBSTITUTION_STORE_BRAND = 2;
    private static final int SUBSTITUTION_SPECIFIC = 4;
    private static final int SUBSTITUTION_SIMILAR_PRICE = 5;
    private static final int SUBSTITUTION_STORE_CRITERIA = 6;
    private static final int SUBSTITUTION_PHONE = 7;
    private static final int SUBSTITUTION_FAKE_NONE = 8;
    private static final int SUBSTITUTION_ONLY_VIRTUAL = 10;
    /** END SUBSTITUTION**/

    private static final int SHIPPING_TYPE_DELIVERY = 1;
    private static final int SHIPPING_TYPE_STORE = 2;
    private static final int SHIPPING_TYPE_DRIVE = 3;

    // status order
    public static final int PICKING_PENDING = 10;
    public static final int PICKING = 20;
    public static final int PENDING_COMPLETION = 21;
    public static final int PICKING_COMPLETION = 22;
    public static final int PREPICKED = 25;
    public static final int PICKED = 30;

    // status free picking
    public static final int FREE_PICKING_NONE = 0;
    public static final int FREE_PICKING_ACTIVE = 1;
    public static final int FREE_PICKING_STORE = 2;

    /** Comment **/
    private String comment;

    /** Pickit **/
    private String shipping;
    /**
     * Matched as a substring of the lowercased shipping name, so any letter case and any
     * surrounding text still match.
     */
    private static final String SHIPPING_NAME_PICKIT = "retiro en punto pickit";

    /**
     * Length of the dd/MM/yyyy pattern; buildSetShippingDate ignores input of any other length.
     */
    private static final int SHIPPING_DATE_LENGHT = 10;
    /**
     * Length of text such as 09:00 - 13:00, which is two HH:mm times joined by three characters;
     * buildSetShippingHours ignores other lengths.
     */
    private static final int SHIPPING_HOUR_LENGHT = 13;
    private String currencySymbol;
    private String totalFormattedPrice;

    private String shippingLabelURl;

    /**
     * Sets defaults so unset text fields read as empty strings, comment and shipping read as null,
     * the currency symbol is $ and substitution starts at SUBSTITUTION_NONE.
     */
    public Order() {
        productQty = 0;
        timeElapsedPicking = 0;
        timeElapsedBaskets = 0;
        weighableType = 0;
        weighable = 0;
        frozen = 0;
        fresh = 0;
        isActive = false;
        substitution = SUBSTITUTION_NONE;
        comment = null;
        shipping = null;
        isRepicking = false;
        pendingBaskets = false;
        totalFormattedPrice = null;
        currencySymbol = "$";
        shippingAddress = "";
        shippingNeighborhood = "";
        websiteName = "";
        deliveryWindow = "";
        shippingDate = null;
        shippingStartHour = null;
        shippingEndHour = null;
        deliveryWindowStart = 0;
        deliveryWindowEnd = 0;
        paymentSystemName = "";
        paymentStatusTitle = "";
        warehouseId = "";
        shippingLabelURl = "";
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getVtexId() {
        return vtexId;
    }

    @Override
    public void setVtexId(String vtexId) {
        this.vtexId = vtexId;
    }

    @Override
    public int getProductQty() {
        return productQty;
    }

    @Override
    public void setProductQty(int productQty) {
        this.productQty = productQty;
    }

    public boolean isWeighable() {
        return this.weighable > 0;
    }

    public void setWeighable(int weighable) {
        this.weighable = weighable;
    }

    public boolean isFrozen() {
        return this.frozen > 0;
    }

    public void setFrozen(int frozen) {
        this.frozen = frozen;
    }

    public boolean isFresh() {
        return this.fresh > 0;
    }

    public void setFresh(int fresh) {
        this.fresh = fresh;
    }

    public int getWeighable() {
        return weighable;
    }

    public int getFrozen() {
        return frozen;
    }

    public int getFresh() {
        return fresh;
    }

    public int getWeighableType(){
        return weighableType;
    }

    public void setWeighableType(int weighableType){
        this.weighableType = weighableType;
    }

    @Override
    public ArrayList<String> getDetachedProducts() {
        return detachedProducts;
    }

    @Override
    public void setDetachedProducts(ArrayList<String> detachedProducts) {
        this.detachedProducts = detachedProducts;
    }

    @Override
    public int getTimeElapsedPicking() {
        return timeElapsedPicking;
    }

    @Override
    public void setTimeElapsedPicking(int timeElapsedPicking){
        this.timeElapsedPicking = timeElapsedPicking;
    }

    @Override
    public int getTimeElapsedBaskets() {
        return timeElapsedBaskets;
    }

    @Override
    public void setTimeElapsedBaskets(int timeElapsedBaskets){
        this.timeElapsedBaskets = timeElapsedBaskets;
    }

    /**
     * False only for SUBSTITUTION_NONE (3) and SUBSTITUTION_NOT_AVAILABLE (-1). Every other code
     * counts as available, including SUBSTITUTION_FAKE_NONE (8) and values that match no constant.
     */
    public boolean substitutionAvailable() {
    	return !(hasSubstitutionNone() || hasSubstitutionNotAvailable());	
    }

    public int getSubstitution() {
        return substitution;
    }

    public void setSubstitution(int substitution){
        this.substitution = substitution;
    }

    @Override
    public int getTotalBaskets() {
        return baskets.size();
    }

    @Override
    public int getTotalDetachedProducts() {
        return detachedProducts.size();
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public void setActive(boolean isActive) {
    	this.isActive = isActive;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        // A null argument and the four-letter text null both store a real null, so readers need
        // only one null check for a missing comment.
        this.comment = comment == null
                || comment.equals(JSONObject.NULL)
                || comment.equals("null") ? null : comment;
    }

    @Override
    public boolean isPrePicked() {
        return isPrePicked;
    }

    @Override
    public void setPrePicked(boolean isPrePicked) {
        this.isPrePicked = isPrePicked;
    }

    @Override
    public void setRepicking(boolean isRepicking) {
        this.isRepicking = isRepicking;
    }

    @Override
    public boolean isRepicking() {
        return isRepicking;
    }

    public String getShipping() {
        return shipping;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public int getShippingType() {
        return shippingType;
    }

    public void setShippingType(int shippingType) {
        this.shippingType = shippingType;
    }

    public String getSubstitutionPhone() {
        return substitutionPhone;
    }

    public void setSubstitutionPhone(String substitutionPhone) {
        this.substitutionPhone = substitutionPhone;
    }

    public String getSubstitutionName() {
        return substitutionName;
    }

    public void setSubstitutionName(String substitutionName) {
        this.substitutionName = substitutionName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    /**
     * True when Utils.isEmpty does not reject the stored name; the constructor never sets
     * customerName, so it starts null.
     */
    public boolean hasCustomerName() {
        return !Utils.isEmpty(customerName);
    }

    public boolean isPendingBaskets() {
        return pendingBaskets;
    }

    public void setPendingBaskets(boolean pendingBaskets) {
        this.pendingBaskets = pendingBaskets;
    }

    public void addRoundBasket(String basket) {
        roundBaskets.add(basket);
    }

    public String getRoundBasket() {
        // Returns the earliest basket added, or null when none was added; later additions never
        // change the result.
        return !roundBaskets.isEmpty() ? roundBaskets.get(0) : null;
    }

    public String getTotalFormattedPrice() {
        return totalFormattedPrice;
    }

    public void setTotalFormattedPrice(String totalFormattedPrice) {
        this.totalFormattedPrice = totalFormattedPrice;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public double getPaymentUpperThreshold() {
        return paymentUpperThreshold;
    }

    public void setPaymentUpperThreshold(double paymentUpperThreshold) {
        this.paymentUpperThreshold = paymentUpperThreshold;
    }

    public double getPaymentLowerThreshold() {
        return paymentLowerThreshold;
    }

    public void setPaymentLowerThreshold(double paymentLowerThreshold) {
        this.paymentLowerThreshold = paymentLowerThreshold;
    }

    public boolean checkPickedTotalAmount() {
        return checkPickedTotalAmount;
    }

    public void setCheckPickedTotalAmount(boolean checkPickedTotalAmount) {
        this.checkPickedTotalAmount = checkPickedTotalAmount;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String formatPrice(double price) {
        // Appends the double as Java prints it, with no rounding or fixed decimals: with the
        // default symbol, 12.5 gives $ 12.5 and 10 gives $ 10.0.
        return currencySymbol + " " + price;
    }

    public boolean hasPickitShipping() {
        // Needs shipping to be set first: the constructor leaves it null, and calling toLowerCase
        // on null throws NullPointerException.
        return shipping.toLowerCase().contains(SHIPPING_NAME_PICKIT);
    }

    public boolean hasDeliveryShippingType() {
        return this.hasShippingType(SHIPPING_TYPE_DELIVERY);
    }

    public boolean hasStoreShippingType() {
        return this.hasShippingType(SHIPPING_TYPE_STORE);
    }

    public boolean hasDriveShippingType() {
        return this.hasShippingType(SHIPPING_TYPE_DRIVE);
    }

    /**
     * Compares the given code with the pickingType field inherited from BaseOrder.
     */
    private boolean hasShippingType(int shippingType) {
        return pickingType == shippingType;
    }

    public void setBasketLocation(List<BasketLocation> basketLocation) {
        this.basketLocation = basketLocation;
    }

    public List<BasketLocation> getBasketLocation() {
        return this.basketLocation;
    }

    public String getShippingAddress() {
        return this.shippingAddress;
    }

    public void setShippingAddress(String shippingAddress) {
        // Spaces become hyphens, so Main St 12 is stored as Main-St-12; a null argument throws.
        // PrinterParams.buildDeliveryAddress later joins street and neighborhood with a single
        // space.
        this.shippingAddress = shippingAddress.replace(" ", "-");
    }

    public String getShippingNeighborhood() {
        return this.shippingNeighborhood;
    }

    public void setShippingNeighborhood(String shippingNeighborhood) {
        // Same space-to-hyphen rule as the street; null input throws.
        this.shippingNeighborhood = shippingNeighborhood.replace(" ", "-");
    }

    public String getWebsiteName() {
        return this.websiteName;
    }

    /**
     * Same space-to-hyphen rule as the address fields; null input throws.
     */
    public void setWebsiteName(String websiteName) { this.websiteName = websiteName.replace(" ", "-"); }

    public String getDeliveryWindow() { return this.deliveryWindow; }

    public void setDeliveryWindow(String deliveryWindowStartStr, String deliveryWindowEndStr) {

        // If either bound is empty the window becomes a single dash. Otherwise each bound needs at
        // least ten characters, or the substring and append calls throw.
        if (!Utils.isEmpty(deliveryWindowStartStr) && !Utils.isEmpty(deliveryWindowEndStr)) {

            StringBuilder sb = new StringBuilder();
            // Drops the first eight characters and reads the rest as two hour digits followed by
            // the minutes: remainders 0930 and 1100 produce 09:30-11:00.
            String deliveryWindowStarHour = deliveryWindowStartStr.substring(8);
            String deliveryWindowEndHour = deliveryWindowEndStr.substring(8);

            this.deliveryWindow = sb.append(deliveryWindowStarHour, 0, 2).append(":")
                    .append(deliveryWindowStarHour, 2, deliveryWindowStarHour.length()).append("-")
                    .append(deliveryWindowEndHour, 0, 2).append(":")
                    .append(deliveryWindowEndHour, 2, deliveryWindowEndHour.length())
                    .toString();

        } else {
            this.deliveryWindow = "-";
        }

    }

    public void buildSetShippingDate(String shippingDate) {

        // Needs a non-null argument; any text that is not exactly ten characters is ignored and
        // the previous date is kept.
        if (!shippingDate.equals("") && shippingDate.length() == SHIPPING_DATE_LENGHT) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            // A parse failure only prints the stack trace, so shippingDate keeps its old value,
            // which is null if it was never set.
            try {
                this.setShippingDate(simpleDateFormat.parse(shippingDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    public void buildSetShippingHours(String shippingHours) {

        // Needs a non-null argument; only 13-character text is used.
        if (!shippingHours.equals("") && shippingHours.length() == SHIPPING_HOUR_LENGHT) {

            // Characters 0 to 4 hold the start time and 8 to 12 the end time, so 09:00 - 13:00
            // yields 09:00 and 13:00. Each half is parsed and stored on its own, so one bad half
            // does not block the other.
            Date shippingStarHour = this.buildDateHour(shippingHours.substring(0, 5));
            if (shippingStarHour != null) {
                this.setShippingStartHour(shippingStarHour);
            }

            Date shippingEndHour = this.buildDateHour(shippingHours.substring(8, 13));
            if (shippingEndHour != null) {
                this.setShippingEndHour(shippingEndHour);
            }

        }
    }

    /**
     * Parses HH:mm into a Date that carries only a time of day on the epoch day in the default
     * time zone. When parsing fails it prints the stack trace and returns null, which both callers
     * skip.
     */
    private Date buildDateHour(String hour) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        Date date = null;
        try {

            date = simpleDateFormat.parse(hour);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    private void setShippingDate(Date shippingDate) {
        this.shippingDate = shippingDate;
    }

    public Date getShippingDate() {
        return this.shippingDate;
    }

    public Date getShippingStartHour() {
        return this.shippingStartHour;
    }

    private void setShippingStartHour(Date shippingStartHour) {
        this.shippingStartHour = shippingStartHour;
    }

    public Date getShippingEndHour() {
        return this.shippingEndHour;
    }

    private void setShippingEndHour(Date shippingEndHour) {
        this.shippingEndHour = shippingEndHour;
    }

    public long getDeliveryWindowStart() {
        return deliveryWindowStart;
    }

    public void setDeliveryWindowStart(long deliveryWindowStart) {
        this.deliveryWindowStart = deliveryWindowStart;
    }

    public long getDeliveryWindowEnd() {
        return deliveryWindowEnd;
    }

    public void setDeliveryWindowEnd(long deliveryWindowEnd) {
        this.deliveryWindowEnd = deliveryWindowEnd;
    }

    public String getOrderIdClient() {
        return orderIdClient;
    }

    public void setOrderIdClient(String orderIdClient) {
        this.orderIdClient = orderIdClient;
    }

    public void setInternalVtexId(String internalVtexId) {
        this.internalVtexId = internalVtexId;
    }

    public String getInternalVtexId() {
        return internalVtexId;
    }

    public void setPaymentSystemName(String paymentSystemName) {
        this.paymentSystemName = paymentSystemName;
    }

    public String getPaymentSystemName() {
        return paymentSystemName;
    }

    public void setPaymentStatusTitle(String paymentStatusTitle) {
        this.paymentStatusTitle = paymentStatusTitle;
    }

    public String getPaymentStatusTitle() {
        return paymentStatusTitle;
    }

    /**
     * Each has... check below tests for exactly one code, so a value that matches no constant
     * makes all of them false.
     */
    public boolean hasSubstitutionNotAvailable(){
    	return SUBSTITUTION_NOT_AVAILABLE == substitution;
    }
    
    public boolean hasSubstitutionSameBrand(){
        return SUBSTITUTION_SAME_BRAND == substitution;
    }

    public boolean hasSubstitutionStoreBrand(){
        return SUBSTITUTION_STORE_BRAND == substitution;
    }

    public boolean hasSubstitutionNone(){
        return SUBSTITUTION_NONE == substitution;
    }

    public boolean hasSubstitutionSpecific(){
        return SUBSTITUTION_SPECIFIC == substitution;
    }

    public boolean hasSubstitutionSimilarPrice(){
        return SUBSTITUTION_SIMILAR_PRICE == substitution;
    }

    public boolean hasSubstitutionStoreCriteria(){
        return SUBSTITUTION_STORE_CRITERIA == substitution;
    }

    public boolean hasSubstitutionPhone(){
        return SUBSTITUTION_PHONE == substitution;
    }

    public boolean hasSubstitutionFakeNone() {
        return SUBSTITUTION_FAKE_NONE == substitution;
    }

    public boolean hasSubstitutionOnlyVirtual() {
        return SUBSTITUTION_ONLY_VIRTUAL == substitution;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    /**
     * StringUtils.isEmpty treats null and empty text alike, so either one triggers the computed
     * span. With both bounds still at 0, the span runs between two identical instants.
     */
    public String getDeliveryWindowShippingDate() {

        // Falls back to the span between the delivery window bounds (stored in seconds)
        String windowShippingDate = StringUtils.isEmpty(deliveryWindowShippingDate) ?
                Utils.formatSpanBetweenDates(new Date(this.getDeliveryWindowStart() * 1000),
                        new Date(this.getDeliveryWindowEnd() * 1000)) : deliveryWindowShippingDate;

        return windowShippingDate;
    }

    public void setDeliveryWindowShippingDate(String deliveryWindowShippingDate) {
        this.deliveryWindowShippingDate = deliveryWindowShippingDate;
    }

    public String getShippingLabelURl() {
        return shippingLabelURl;
    }

    public void setShippingLabelURl(String shippingLabelURl) {
        this.shippingLabelURl = shippingLabelURl;
    }
}

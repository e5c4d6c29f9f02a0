/*
 * Shared model for a picking order or a round. It holds identifiers, assignment and status flags,
 * timing counters, baskets, detached products, packages and photo paths of missing products. The
 * constructor fixes whether the instance is a round and creates all five lists, so getters return
 * empty lists rather than null until a setter replaces them. Most list getters return the internal
 * list itself, so a caller that adds to it changes the order. hasFreePicking combines
 * freePickingType with a product's traits to decide whether free picking applies to that product.
 */
package com.dalnetia.janis.picking.models;

import com.dalnetia.janis.picking.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaseOrder {
    /**
     * Int codes for the order kind. The FREE_PICKING_* values are the modes hasFreePicking checks
     * freePickingType against.
     */
    public static final int TYPE_ORDER = 1;
    public static final int TYPE_ROUND = 2;
    public static final int FREE_PICKING_NONE = 0;
    public static final int FREE_PICKING_ACTIVE = 1;
    public static final int FREE_PICKING_STORE = 2;

    protected Long id;
    protected String sessionToken;
    protected String sequenceId;
    protected String vtexId;
    /**
     * Whole seconds since the epoch, written by updateTimestamp; it stays 0 until that is first
     * called.
     */
    protected long lastUpdate;
    protected int status;
    protected int pickingType;
    protected int productQty;
    protected int timeElapsedPicking;
    protected int timeElapsedBaskets;
    protected String picker;
    protected boolean isActive;
    protected boolean isPrePicked;
    /**
     * Set only by the constructor, with no setter. BigPrinterParams casts to Round when this is
     * true.
     */
    protected boolean isRound;
    protected boolean selfAudit;
    protected boolean unpick;
    protected boolean picking_3d;
    protected String pickingRange;
    protected String paymentName;
    private boolean isPrePickingRound;
    protected boolean hasPackages;
    protected List<Package> packageList;
    /**
     * Defaults to 0, which equals FREE_PICKING_NONE.
     */
    protected int freePickingType;
    protected boolean haveVirtualSubstitutes;

    private String prePickingRoundToken;
    private String storeName;
    private String carrier;
    private String receiverName;
    private String name;
    /**
     * Final, so the list is only appended to and never replaced.
     */
    private final ArrayList<String> pathsOfMissingProductsPhotos;
    private String carrierId;

    /**
     * Package-private, so other classes in this package can reach these lists directly.
     */
    ArrayList<Basket> baskets;
    ArrayList<String> detachedProducts;
    ArrayList<String> pickingGroupIdList;

    protected boolean isRepicking;

    protected boolean isPrime;

    /**
     * Only storeName, carrier and name start as empty strings. The other string fields, such as
     * receiverName, sequenceId, carrierId and paymentName, start as null.
     */
    public BaseOrder(boolean isRound) {
        this.baskets = new ArrayList<Basket>();
        this.detachedProducts = new ArrayList<String>();
        this.pickingGroupIdList = new ArrayList<String>();
        this.isRound = isRound;
        this.productQty = 0;
        this.isActive = false;
        this.isRepicking = false;
        this.isPrePickingRound = false;
        this.selfAudit = false;
        this.unpick = false;
        this.picking_3d = false;
        this.timeElapsedPicking = 0;
        this.timeElapsedBaskets = 0;
        this.packageList = new ArrayList<>();
        this.storeName = "";
        this.carrier = "";
        this.name = "";
        this.pathsOfMissingProductsPhotos = new ArrayList<>();
        this.isPrime = false;
    }

    /**
     * A plain order, with isRound false.
     */
    public BaseOrder() {
        this(false);
    }

    public ArrayList<String> getPickingGroupIdList() {
        return pickingGroupIdList;
    }

    public void addPickingGroupId(String id) {
        pickingGroupIdList.add(id);
    }

    public boolean isPicking_3d() {
        return picking_3d;
    }

    public void setPicking_3d(boolean picking_3d) {
        this.picking_3d = picking_3d;
    }

    public boolean hasPackages() {
        return hasPackages;
    }

    public void setHasPackages(boolean hasPackages) {
        this.hasPackages = hasPackages;
    }

    public void addPackage(Package pack) {
        this.packageList.add(pack);
    }

    public List<Package> getPackageList() {
        return packageList;
    }

    /**
     * Builds a new list on each call, holding only packages whose quantity is above zero. An empty
     * package list gives an empty result.
     */
    public List<Package> getSelectedPackageList() {
        List<Package> result = new ArrayList<>();
        for (Package p: packageList) {
            if (p.getQty() > 0) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Appends rather than replaces, so passing the same list twice stores each package twice.
     */
    public void addPackageList(List<Package> packageList) {
        this.packageList.addAll(packageList);
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVtexId() {
        return vtexId;
    }

    public void setVtexId(String vtexId) {
        this.vtexId = vtexId;
    }

    public int getProductQty() {
        return productQty;
    }

    public void setProductQty(int productQty) {
        this.productQty = productQty;
    }

    public ArrayList<Basket> getBaskets() {
        return baskets;
    }

    /**
     * Returns a new list of codes in basket order, leaving out any basket whose code equals
     * DetachedBasket.CODE. For example, baskets A, detached, B give [A, B].
     */
    public ArrayList<String> getBasketsCodes() {
        ArrayList<String> basketsCodes = new ArrayList<>();
        for (int basketPosition = 0 ; basketPosition < baskets.size(); ++basketPosition) {
            Basket currentBasket = baskets.get(basketPosition);
            if (!currentBasket.getCode().equals(DetachedBasket.CODE)) {
                basketsCodes.add(currentBasket.getCode());
            }
        }

        return basketsCodes;
    }

    /**
     * Replaces the list reference. A null here makes getTotalBaskets, addBasket and
     * getBasketsCodes throw.
     */
    public void setBaskets(ArrayList<Basket> baskets) {
        this.baskets = baskets;
    }

    public void addBasket(Basket basket) {
        this.baskets.add(basket);
    }

    public ArrayList<String> getDetachedProducts() {
        return detachedProducts;
    }

    public void setDetachedProducts(ArrayList<String> detachedProducts) {
        this.detachedProducts = detachedProducts;
    }

    public int getTimeElapsedPicking() {
        return timeElapsedPicking;
    }

    public void setTimeElapsedPicking(int timeElapsedPicking) {
        this.timeElapsedPicking = timeElapsedPicking;
    }

    public int getTimeElapsedBaskets() {
        return timeElapsedBaskets;
    }

    public void setTimeElapsedBaskets(int timeElapsedBaskets) {
        this.timeElapsedBaskets = timeElapsedBaskets;
    }

    /**
     * Counts every basket, including a detached one, unlike getBasketsCodes.
     */
    public int getTotalBaskets() {
        return this.baskets.size();
    }

    public int getTotalDetachedProducts() {
        return this.detachedProducts.size();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isPrePicked() {
        return isPrePicked;
    }

    public void setPrePicked(boolean prePicked) {
        isPrePicked = prePicked;
    }

    public void setRepicking(boolean repicking) {
        isRepicking = repicking;
    }

    public boolean isRepicking() {
        return isRepicking;
    }

    public boolean isRound() {
        return isRound;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPickingType() {
        return pickingType;
    }

    public void setPickingType(int pickingType) {
        this.pickingType = pickingType;
    }

    public int getFreePickingType() {
        return freePickingType;
    }

    public void setFreePickingType(int freePickingType) {
        this.freePickingType = freePickingType;
    }

    public boolean hasFreePicking(Product product) {
        // FREE_PICKING_ACTIVE returns true for any product, even null. FREE_PICKING_STORE returns
        // true only for a non-null product that has store substitution criteria or is weighable or
        // fractionable. NONE and any other value return false.
        switch (freePickingType) {
            case FREE_PICKING_ACTIVE:
                return true;

            case FREE_PICKING_STORE:
                return product != null
                        && (product.hasSubstitutionStoreCriteria() || product.isWeighable() || product.isFractionable());

            case FREE_PICKING_NONE:
            default:
                return false;
        }
    }

    public void updateTimestamp() {
        // Integer division turns milliseconds into whole seconds, so 1500 ms becomes 1.
        this.lastUpdate = System.currentTimeMillis() / 1000L;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public boolean hasPickingRange() {
        // True when pickingRange is not empty according to Utils.isEmpty.
        return !Utils.isEmpty(pickingRange);
    }

    public boolean haveVirtualSubstitutes() {
        return haveVirtualSubstitutes;
    }

    public void setHaveVirtualSubstitutes(boolean haveVirtualSubstitutes) {
        this.haveVirtualSubstitutes = haveVirtualSubstitutes;
    }

    public String getPickingRange() {
        return pickingRange;
    }

    public void setPickingRange(String pickingRange) {
        this.pickingRange = pickingRange;
    }

    public boolean hasSelfAudit() {
        return selfAudit;
    }

    public void setSelfAudit(boolean selfAudit) {
        this.selfAudit = selfAudit;
    }

    public boolean hasUnpick() {
        return unpick;
    }

    public void setUnpick(boolean unpick) {
        this.unpick = unpick;
    }

    public void setPicker(String picker) {
        this.picker = picker;
    }

    public boolean isUnassigned() {
        // Unassigned when the session token is empty, the picker is empty, or the picker is the
        // string "0".
        return Utils.isEmpty(sessionToken) || Utils.isEmpty(picker) || "0".equals(picker);
    }

    public boolean isPrePickingRound() {
        return isPrePickingRound;
    }

    public void setPrePickingRound(boolean prePickingRound) {
        isPrePickingRound = prePickingRound;
    }

    public String getPrePickingRoundToken() {
        return prePickingRoundToken;
    }

    public void setPrePickingRoundToken(String prePickingRoundToken) {
        this.prePickingRoundToken = prePickingRoundToken;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getCarrierName() {
        return carrier;
    }

    public void setCarrierName(String carrier) {
        this.carrier = carrier;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getPathsOfMissingProductsPhotos() {
        return pathsOfMissingProductsPhotos;
    }

    public void addPathOfMissingProductPhoto(String pathName) {
        this.pathsOfMissingProductsPhotos.add(pathName);
    }

    public String getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public boolean isPrime() {
        return isPrime;
    }

    public void setPrime(boolean prime) {
        isPrime = prime;
    }
}

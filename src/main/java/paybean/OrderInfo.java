/*
 * A mutable, chainable holder for the fields of one purchase. The app fills it through the
 * setters, getValidationError tells whether the four fields it checks are present, and the getters
 * expose every value as stored. Nothing is converted or trimmed, so amount stays the exact text
 * given, such as "0.99".
 */
package paybean;

import android.text.TextUtils;

/**
 * A purchase to verify with the pay server, filled by the app.
 */
public class OrderInfo {
    /**
     * orderNo, prodId, thirdOrderNo and credentials are the fields getValidationError requires;
     * the rest may stay null.
     */
    private String orderNo;
    private String prodId;
    private String thirdOrderNo;
    private String credentials;
    private String prodName;
    private String currency;
    /**
     * Kept as a String, so the amount stays exactly as written and no rounding happens here.
     */
    private String amount;
    private String purchaseDetail;
    /**
     * prodType and prodNum are ints, so an unset value reads as 0, and getValidationError doesn't
     * check them.
     */
    private int prodType;
    private int prodNum;
    private String gameId;
    private String chnl;
    private String chnlFlag;
    private String chnlCountry;
    private String chnlAb;
    private String chnlAzb;
    /**
     * Identifier fields such as afid, adid, gaid and oaid are stored as given; no format is
     * checked.
     */
    private String afid;
    private String adid;
    private String gaid;
    private String oaid;
    private String ext1;
    private String ext2;
    private String mainGameName;
    private String gameName;
    private String modelName;
    private String modelLevel;
    private String bizInfo;

    /**
     * Getters return the stored reference; a String field never set returns null.
     */
    public String getOrderNo() {
        return orderNo;
    }

    public String getProdId() {
        return prodId;
    }

    public String getThirdOrderNo() {
        return thirdOrderNo;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getProdName() {
        return prodName;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getPurchaseDetail() {
        return purchaseDetail;
    }

    public int getProdType() {
        return prodType;
    }

    public int getProdNum() {
        return prodNum;
    }

    public String getGameId() {
        return gameId;
    }

    public String getChnl() {
        return chnl;
    }

    public String getChnlFlag() {
        return chnlFlag;
    }

    public String getChnlCountry() {
        return chnlCountry;
    }

    public String getChnlAb() {
        return chnlAb;
    }

    public String getChnlAzb() {
        return chnlAzb;
    }

    public String getAfid() {
        return afid;
    }

    public String getAdid() {
        return adid;
    }

    public String getGaid() {
        return gaid;
    }

    public String getOaid() {
        return oaid;
    }

    public String getExt1() {
        return ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public String getMainGameName() {
        return mainGameName;
    }

    public String getGameName() {
        return gameName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelLevel() {
        return modelLevel;
    }

    public String getBizInfo() {
        return bizInfo;
    }

    /**
     * Each setter stores its argument unchecked and returns this, so calls chain, as in new
     * OrderInfo().setOrderNo("1001").setProdId("gems"); a later call to the same setter overwrites
     * the earlier value.
     */
    public OrderInfo setOrderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public OrderInfo setProdId(String prodId) {
        this.prodId = prodId;
        return this;
    }

    public OrderInfo setThirdOrderNo(String thirdOrderNo) {
        this.thirdOrderNo = thirdOrderNo;
        return this;
    }

    /**
     * Setting "" here is allowed, but getValidationError then names credentials once the fields
     * checked before it are filled.
     */
    public OrderInfo setCredentials(String credentials) {
        this.credentials = credentials;
        return this;
    }

    public OrderInfo setProdName(String prodName) {
        this.prodName = prodName;
        return this;
    }

    public OrderInfo setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public OrderInfo setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public OrderInfo setPurchaseDetail(String purchaseDetail) {
        this.purchaseDetail = purchaseDetail;
        return this;
    }

    public OrderInfo setProdType(int prodType) {
        this.prodType = prodType;
        return this;
    }

    public OrderInfo setProdNum(int prodNum) {
        this.prodNum = prodNum;
        return this;
    }

    public OrderInfo setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public OrderInfo setChnl(String chnl) {
        this.chnl = chnl;
        return this;
    }

    public OrderInfo setChnlFlag(String chnlFlag) {
        this.chnlFlag = chnlFlag;
        return this;
    }

    public OrderInfo setChnlCountry(String chnlCountry) {
        this.chnlCountry = chnlCountry;
        return this;
    }

    public OrderInfo setChnlAb(String chnlAb) {
        this.chnlAb = chnlAb;
        return this;
    }

    public OrderInfo setChnlAzb(String chnlAzb) {
        this.chnlAzb = chnlAzb;
        return this;
    }

    public OrderInfo setAfid(String afid) {
        this.afid = afid;
        return this;
    }

    public OrderInfo setAdid(String adid) {
        this.adid = adid;
        return this;
    }

    public OrderInfo setGaid(String gaid) {
        this.gaid = gaid;
        return this;
    }

    public OrderInfo setOaid(String oaid) {
        this.oaid = oaid;
        return this;
    }

    public OrderInfo setExt1(String ext1) {
        this.ext1 = ext1;
        return this;
    }

    public OrderInfo setExt2(String ext2) {
        this.ext2 = ext2;
        return this;
    }

    public OrderInfo setMainGameName(String mainGameName) {
        this.mainGameName = mainGameName;
        return this;
    }

    public OrderInfo setGameName(String gameName) {
        this.gameName = gameName;
        return this;
    }

    public OrderInfo setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }

    public OrderInfo setModelLevel(String modelLevel) {
        this.modelLevel = modelLevel;
        return this;
    }

    public OrderInfo setBizInfo(String bizInfo) {
        this.bizInfo = bizInfo;
        return this;
    }

    /**
     * A message naming the first empty required field, or null when none is empty.
     */
    public String getValidationError() {
        // TextUtils.isEmpty treats null and "" alike, so a field never set and one set to "" both
        // fail. Checks run in field order and stop at the first failure: with prodId and
        // credentials both empty, only "prodId is empty" is returned.
        if (TextUtils.isEmpty(orderNo)) {
            return "orderNo is empty";
        }
        if (TextUtils.isEmpty(prodId)) {
            return "prodId is empty";
        }
        if (TextUtils.isEmpty(thirdOrderNo)) {
            return "thirdOrderNo is empty";
        }
        if (TextUtils.isEmpty(credentials)) {
            return "credentials is empty";
        }
        // null signals success, so callers must test for null, not for an empty message.
        return null;
    }
}

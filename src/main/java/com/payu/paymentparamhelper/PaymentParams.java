/*
 * Holds a payment's fields as mutable values, all null until set. PaymentPostParams validates them
 * and turns them into post fields, and HashStringHelper builds hash strings from key, txnId,
 * amount, productInfo, firstName and email. No setter checks its input, so validity is decided
 * only when the post string is built.
 */
package com.payu.paymentparamhelper;

import com.payu.paymentparamhelper.threeDS2Params.SDKInfo;

/** The merchant's payment: its order details, the card, and what the 3DS2 steps add to it. */
public class PaymentParams {
    /**
     * Posted as "key" and placed first in the payment and authorization hash strings.
     */
    private String key;
    private String txnId;
    /**
     * Kept as text; the post is refused unless it parses as a number above 0, so "0" or "abc"
     * fail.
     */
    private String amount;
    private String productInfo;
    private String firstName;
    private String email;
    private String surl;
    private String furl;
    /**
     * Posted as ccnum; it must pass the Luhn check on 12 to 19 digits, or, for EMI, may be a Bajaj
     * EMI card number.
     */
    private String cardNumber;
    private String nameOnCard;
    /**
     * Three or four digits; it may stay null for an EMI payment.
     */
    private String cvv;
    /**
     * A month number from 1 to 12; "07" passes because it is read as an int.
     */
    private String expiryMonth;
    /**
     * Exactly four digits, so "26" is refused.
     */
    private String expiryYear;
    private String cardBin;
    private String cardToken;
    private String siParams;
    /**
     * Mandatory, and posted as it is.
     */
    private String hash;
    /**
     * Sent as the sdk_info JSON object when set.
     */
    private SDKInfo sdkInfo;
    private String sdkPlatformData;
    private String threeDSVersion;
    /**
     * Needed in place of a card for a cardless EMI payment.
     */
    private String phone;
    private String pan;
    /**
     * Mandatory for EMI and posted as bankcode; card payments post "CC" instead.
     */
    private String bankCode;
    /**
     * When set, store_card=1 is posted as well.
     */
    private String userCredentials;
    private String offerKey;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTxnId() { return txnId; }
    public void setTxnId(String txnId) { this.txnId = txnId; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getProductInfo() { return productInfo; }
    public void setProductInfo(String productInfo) { this.productInfo = productInfo; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getSurl() { return surl; }
    public void setSurl(String surl) { this.surl = surl; }
    public String getFurl() { return furl; }
    public void setFurl(String furl) { this.furl = furl; }
    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public String getNameOnCard() { return nameOnCard; }
    public void setNameOnCard(String nameOnCard) { this.nameOnCard = nameOnCard; }
    public String getCvv() { return cvv; }
    public void setCvv(String cvv) { this.cvv = cvv; }
    public String getExpiryMonth() { return expiryMonth; }
    public void setExpiryMonth(String expiryMonth) { this.expiryMonth = expiryMonth; }
    public String getExpiryYear() { return expiryYear; }
    public void setExpiryYear(String expiryYear) { this.expiryYear = expiryYear; }
    public String getCardBin() { return cardBin; }
    public void setCardBin(String cardBin) { this.cardBin = cardBin; }
    public String getCardToken() { return cardToken; }
    public void setCardToken(String cardToken) { this.cardToken = cardToken; }
    public String getSiParams() { return siParams; }
    public void setSiParams(String siParams) { this.siParams = siParams; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public SDKInfo getSdkInfo() { return sdkInfo; }
    public void setSdkInfo(SDKInfo sdkInfo) { this.sdkInfo = sdkInfo; }
    public String getSdkPlatformData() { return sdkPlatformData; }
    public void setSdkPlatformData(String sdkPlatformData) { this.sdkPlatformData = sdkPlatformData; }
    public String getThreeDSVersion() { return threeDSVersion; }
    public void setThreeDSVersion(String threeDSVersion) { this.threeDSVersion = threeDSVersion; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPan() { return pan; }
    public void setPan(String pan) { this.pan = pan; }
    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }
    public String getUserCredentials() { return userCredentials; }
    public void setUserCredentials(String userCredentials) { this.userCredentials = userCredentials; }
    public String getOfferKey() { return offerKey; }
    public void setOfferKey(String offerKey) { this.offerKey = offerKey; }
}

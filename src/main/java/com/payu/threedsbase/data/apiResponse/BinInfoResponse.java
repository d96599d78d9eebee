/*
 * Carries a card's bin details as mutable fields. Strings start null and the two int fields start
 * at 0, so an unset int cannot be told apart from one set to 0.
 */
package com.payu.threedsbase.data.apiResponse;

/** What the gateway knows of a card from its first digits. */
public class BinInfoResponse {
    private String cardType;
    private String domestic;
    private String atmPinCard;
    private String issuingBank;
    private String bin;
    private String category;
    /**
     * An int, so any value the setter is given is kept as it is, not only 0 or 1.
     */
    private int otpOnTheFly;
    private int siSupported;
    /**
     * The 3DS message version of the card, the value CardData keeps as threeDSVersion.
     */
    private String messageVersion;

    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getDomestic() { return domestic; }
    public void setDomestic(String domestic) { this.domestic = domestic; }
    public String getAtmPinCard() { return atmPinCard; }
    public void setAtmPinCard(String atmPinCard) { this.atmPinCard = atmPinCard; }
    public String getIssuingBank() { return issuingBank; }
    public void setIssuingBank(String issuingBank) { this.issuingBank = issuingBank; }
    public String getBin() { return bin; }
    public void setBin(String bin) { this.bin = bin; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public int getOtpOnTheFly() { return otpOnTheFly; }
    public void setOtpOnTheFly(int otpOnTheFly) { this.otpOnTheFly = otpOnTheFly; }
    public int getSiSupported() { return siSupported; }
    public void setSiSupported(int siSupported) { this.siSupported = siSupported; }
    public String getMessageVersion() { return messageVersion; }
    public void setMessageVersion(String messageVersion) { this.messageVersion = messageVersion; }
}

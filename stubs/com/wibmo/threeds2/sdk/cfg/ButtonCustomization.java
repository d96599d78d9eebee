/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

public class ButtonCustomization {
    public String backgroundColor;
    public int cornerRadius;
    public String textTransform;
    public int textFontSize;
    public String textColor;
    public String resendTextColor;
}

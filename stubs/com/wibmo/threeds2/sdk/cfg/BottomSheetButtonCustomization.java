/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

public class BottomSheetButtonCustomization {
    public String backgroundColor;
    public int cornerRadius;
    public String textColor;
    public int textFontSize;
    public String textTransform;
    public String resendTextColor;
}

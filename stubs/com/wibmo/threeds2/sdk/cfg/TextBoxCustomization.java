/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

public class TextBoxCustomization {
    public String textColor;
    public String textFontName;
    public String borderColor;
    public int borderWidth;
    public int cornerRadius;
    public int textFontSize;
}

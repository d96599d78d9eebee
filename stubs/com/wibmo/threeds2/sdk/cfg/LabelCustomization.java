/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

public class LabelCustomization {
    public String headingTextColor;
    public String headingTextFontName;
    public int headingTextFontSize;
    public String textColor;
    public String textFontName;
    public int textFontSize;
}

/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

public class ToolbarCustomization {
    public String backgroundColor;
    public String textColor;
    public String buttonText;
    public String textFontName;
    public int textFontSize;
    public String headerText;
}

/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

public class FontFamilyCustomization {
    public String headerFontFamilyPath;
    public String textFontFamilyPath;
}

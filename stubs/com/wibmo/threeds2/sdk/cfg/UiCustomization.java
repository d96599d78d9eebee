/* Stand-in for the outside 3DS SDK, which no registry serves: only the members this project calls. */
package com.wibmo.threeds2.sdk.cfg;

import java.util.EnumMap;
import java.util.Map;

/** How the challenge screens look. */
public class UiCustomization {
    public enum FontType { ROBOTO_MEDIUM, ROBOTO_REGULAR }

    public enum ButtonTextTransformType { LOWER_CASE, UPPER_CASE }

    public enum ButtonType { VERIFY }

    public enum UICustomizationType { DEFAULT }

    public final Map<ButtonType, ButtonCustomization> buttonCustomizations = new EnumMap<>(ButtonType.class);
    public ToolbarCustomization toolbarCustomization;
    public LabelCustomization labelCustomization;
    public TextBoxCustomization textBoxCustomization;
    public BottomSheetButtonCustomization bottomSheetButtonCustomization;
    public BottomSheetLabelCustomization bottomSheetLabelCustomization;
    public FontFamilyCustomization fontFamilyCustomization;
    public String themeType;

    public void setButtonCustomization(ButtonCustomization buttonCustomization, ButtonType buttonType) {
        buttonCustomizations.put(buttonType, buttonCustomization);
    }
}

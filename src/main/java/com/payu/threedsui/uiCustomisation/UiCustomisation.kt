/*
 * Collects the optional look settings of the challenge screens in one holder with six sections:
 * buttons, toolbar, labels, text boxes, bottom sheet and font files. Every field is a nullable var
 * that starts as null, so the caller sets only the sections and values it wants to change.
 */
package com.payu.threedsui.uiCustomisation

import com.payu.threedsui.uiCustomisation.enums.ButtonTextCaseType
import com.payu.threedsui.uiCustomisation.enums.FontName

/**
 * How the challenge screens look. Colours are "#RRGGBB" or "#AARRGGBB" strings, sizes are in sp
 * and dp; a value left null keeps the 3DS SDK's default.
 */
class UiCustomisation {
    var buttonCustomisation: ButtonCustomisation? = null
    var toolbarCustomisation: ToolbarCustomisation? = null
    var labelCustomisation: LabelCustomisation? = null
    var textBoxCustomisation: TextBoxCustomisation? = null
    var bottomSheetCustomisation: BottomSheetCustomisation? = null
    var fontFamilyCustomisation: FontFamilyCustomisation? = null
}

class ButtonCustomisation {
    /**
     * This is a colour string in the form the class comment gives, and every colour field below
     * takes the same form.
     */
    var backgroundColor: String? = null
    var cornerRadius: Int? = null
    var textCaseType: ButtonTextCaseType? = null
    var textFontSize: Int? = null
    var textFontColor: String? = null
    /**
     * The colour of the resend text is set apart from textFontColor.
     */
    var resendTextFontColor: String? = null
}

class ToolbarCustomisation {
    var backgroundColor: String? = null
    var textColor: String? = null
    var buttonText: String? = null
    var textFontName: FontName? = null
    var textFontSize: Int? = null
    var headerText: String? = null
}

class LabelCustomisation {
    var headingTextColor: String? = null
    var headingTextFontName: FontName? = null
    var headingTextFontSize: Int? = null
    var textColor: String? = null
    var textFontName: FontName? = null
    var textFontSize: Int? = null
}

class TextBoxCustomisation {
    var textColor: String? = null
    var textFontName: FontName? = null
    var borderColor: String? = null
    var borderWidth: Int? = null
    var cornerRadius: Int? = null
    var textFontSize: Int? = null
}

class BottomSheetCustomisation {
    var buttonBackgroundColor: String? = null
    var cornerRadius: Int? = null
    var textFontColor: String? = null
    var textFontSize: Int? = null
    var textCaseType: ButtonTextCaseType? = null
    var resendTextFontColor: String? = null
    /**
     * These label and heading sizes apply only to the bottom sheet and are separate from
     * LabelCustomisation's.
     */
    var labelTextFontSize: Int? = null
    var headingTextFontSize: Int? = null
}

/** Paths of the font files for headings and other text. */
class FontFamilyCustomisation {
    var headerFontFamily: String? = null
    var subTextFontFamily: String? = null
}

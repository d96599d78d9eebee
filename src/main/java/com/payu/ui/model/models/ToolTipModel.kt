package com.payu.ui.model.models

import androidx.annotation.DrawableRes

/** What a tooltip shows: a text, or an image. */
class ToolTipModel(val text: String? = null, @DrawableRes val image: Int? = null)

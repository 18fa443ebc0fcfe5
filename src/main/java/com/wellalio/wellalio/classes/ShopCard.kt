/*
 * Holds a shop entry's decoded image and its display texts, with the price kept as text.
 */
package com.wellalio.wellalio.classes

import android.graphics.Bitmap

data class ShopCard (
    var img: Bitmap,
    var title: String,
    var desc: String,
    var price: String,
    var tag: String
)

/*
 * Mutable record for one card: its image name, size, offsets, linked media and price.
 */
package com.wellalio.wellalio.classes

data class CustomCard (
    var id: String,
    var type: String,
    var img: String,
    var size: Double,
    var offsetX: Double,
    var offsetY: Double,
    var mediaName: String,
    var mediaType: String,
    var price: Double
)

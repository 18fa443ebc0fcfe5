/*
 * Builds an ARCore AugmentedImageDatabase from custom cards. A card is added only if it has a real
 * image, its media type is "video" and its mediaName is not empty.
 */
package com.wellalio.wellalio.classes

import android.content.Context
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Session

class ArImagesMng {

    fun generateArDB(session: Session, cards: List<CustomCard>, context: Context): AugmentedImageDatabase {


        val augmentedImageDatabase = AugmentedImageDatabase(session)

        cards.forEach { card ->
            if (card.img != "custom-card") {
                if (card.mediaType == "video" && card.mediaName != "") {

                    println("Adding ${card.img} to AR DB")

                    val cardAr = Util().imgNameToBitmap(card.img, context)
                    if (cardAr != null) {
                        // The image is keyed by mediaName, and card.size is passed as its physical
                        // width in meters. A card whose bitmap comes back null is skipped.
                        augmentedImageDatabase.addImage(
                            card.mediaName,
                            cardAr,
                            card.size.toFloat()
                        )
                    }

                }
            }
        }

        return augmentedImageDatabase

    }

}

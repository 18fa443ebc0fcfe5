/*
 * Binds ShopCard entries into item_cardview_shop rows and passes each tap to the supplied
 * ItemClickListener as a row position. What the tap does is left to the caller. The click listener
 * is attached once per holder when it is created, not on every bind.
 */
package com.wellalio.wellalio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.wellalio.wellalio.R
import com.wellalio.wellalio.classes.ShopCard

class ShopCardAdapter(
    val shopCard: List<ShopCard>,
    val shopItemClickListener: ItemClickListener
) :
    RecyclerView.Adapter<ShopCardAdapter.ShopCardHolder>() {

    /**
     * Callers receive only the position and must look the item up in their own copy of the list.
     */
    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    inner class ShopCardHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener {
                // The position is read at click time, so it follows the holder after recycling. It
                // can be RecyclerView.NO_POSITION (-1) while the item is being removed.
                shopItemClickListener.onItemClick(absoluteAdapterPosition)
            }
        }

        fun bind(shopCard: ShopCard) {

            val imgCardViewShopItem: ImageView = view.findViewById(R.id.imgCardViewShopItem)
            val textTitleCardViewShopItem: TextView =
                view.findViewById(R.id.textTitleCardViewShopItem)
            val textDescCardViewShopItem: TextView =
                view.findViewById(R.id.textDescCardViewShopItem)
            val textPriceCardViewShopItem: TextView =
                view.findViewById(R.id.textPriceCardViewShopItem)

            imgCardViewShopItem.setImageBitmap(shopCard.img)
            textTitleCardViewShopItem.text = shopCard.title
            textDescCardViewShopItem.text = shopCard.desc
            textPriceCardViewShopItem.text = shopCard.price


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopCardHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cardview_shop, parent, false)
        return ShopCardHolder(view)
    }

    override fun onBindViewHolder(holder: ShopCardHolder, position: Int) {
        holder.bind(shopCard[position])
    }

    override fun getItemCount() = shopCard.size

}

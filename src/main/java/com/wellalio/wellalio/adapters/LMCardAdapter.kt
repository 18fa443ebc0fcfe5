/*
 * Shows shop-style entries (bitmap, title, description, price) and, on tap, offers to share a PDF
 * through the system chooser. The PDF is taken from CustomCollection.lmCards.filePDF at the tapped
 * position. That list must therefore stay index-aligned with shopCard, and if it is shorter,
 * tapping a later row throws.
 */
package com.wellalio.wellalio.adapters

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.wellalio.wellalio.R
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.classes.ShopCard

class LMCardAdapter(val shopCard: List<ShopCard>) :
    RecyclerView.Adapter<LMCardAdapter.LMCardHolder>() {

    inner class LMCardHolder(val view: View) : RecyclerView.ViewHolder(view) {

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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LMCardHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cardview_shop, parent, false)
        return LMCardHolder(view)
    }

    override fun onBindViewHolder(holder: LMCardHolder, position: Int) {
        holder.bind(shopCard[position])

        holder.itemView.setOnClickListener {


            Log.v("[LMCardAdapter]", "onItemClick $position")
            // The position picks the file by index, so tapping row 2 shares filePDF[2], whatever
            // that row displays.
            val pdfFile = CustomCollection.lmCards.filePDF[position]

            val shareIntent = Intent(Intent.ACTION_SEND)
            // A content URI from the app's FileProvider, with the right to read it, as receivers expect
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(it.context, it.context.packageName + ".fileprovider", pdfFile))
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            shareIntent.type="application/pdf"

            // A null title leaves the chooser with its default heading.
            val chooser = Intent.createChooser(shareIntent, null)
            it.context.startActivity(chooser)
        }
    }

    override fun getItemCount() = shopCard.size

}

/*
 * Shows custom cards in a RecyclerView and opens CardViewActivity when one is tapped. For each
 * card, the image is loaded with Glide from the "lm" folder under the app's files directory, but
 * only if that file exists. On tap, onBindViewHolder's click listener first sets
 * LibraryFragment.nextAction and then starts the activity. getItemViewType returns the position,
 * so every row has its own view type and a holder is never reused for a different position.
 */
package com.wellalio.wellalio.adapters

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.wellalio.wellalio.R
import com.wellalio.wellalio.activities.CardViewActivity
import com.wellalio.wellalio.classes.CustomCard
import com.wellalio.wellalio.fragments.LibraryFragment
import java.io.File

class CustomCardAdapter(val customCard: List<CustomCard>) :
    RecyclerView.Adapter<CustomCardAdapter.CustomCardHolder>() {

    inner class CustomCardHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(customCard: CustomCard) {

            val imgCardViewCustomItem: ImageView = view.findViewById(R.id.imgCustomCard)

            // A card whose img is "custom-card" gets no image loaded, and the ImageView keeps
            // whatever it already shows.
            if (customCard.img == "custom-card") {
                println("Imageview: custom-card")
            } else {
                val imgPath = view.context.filesDir.toString() + "/lm/" + customCard.img
                println("Imageview: $imgPath")

                // A missing file is skipped silently, with no placeholder and no error.
                if (File(imgPath).exists()) {
                    println("...and exist !!!!")
                    Glide.with(view.context)
                        .load(imgPath)
                        .into(imgCardViewCustomItem)
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCardHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_custom_card_lib, parent, false)
        return CustomCardHolder(view)
    }

    override fun onBindViewHolder(holder: CustomCardHolder, position: Int) {
        holder.bind(customCard[position])
        println("[Bind] Pos: $position - Img: ${customCard[position].img} - Size: ${customCard.size}")
        holder.itemView.setOnClickListener {


            Log.v("[CustomCardAdapter]", "onItemClick $position")

            LibraryFragment.nextAction=LibraryFragment.TaskActions.run_upload_cards;
            val intent =  Intent(it.context, CardViewActivity::class.java)
            // "cardId" is the adapter position, not CustomCard.id, so the receiving activity must
            // read a list in this same order.
            intent.putExtra("cardId", position)



            it.context.startActivity(intent)
        }
    }

    override fun getItemCount() = customCard.size

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getItemViewType(position: Int): Int {
        return position
    }


}

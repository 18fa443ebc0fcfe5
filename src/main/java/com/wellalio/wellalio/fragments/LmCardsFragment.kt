/*
 * Shows the LM cards from the remote store in a one-column list. Opening the view shows the
 * spinner and fetches the cards, and a pull gesture fetches them again. The callback rebuilds
 * shopCards from the returned bitmaps, and reloadAdapter stops the spinner and sets a new adapter.
 */
package com.wellalio.wellalio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wellalio.wellalio.R
import com.wellalio.wellalio.adapters.LMCardAdapter
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.classes.ShopCard

class LmCardsFragment : Fragment() {


    //-----------------------------------------------
    //  INIT VARIABLES
    //-----------------------------------------------
    private lateinit var rv: RecyclerView

    lateinit var swipeRefreshLayout : SwipeRefreshLayout

    /**
     * Reused across fetches and cleared at the start of each callback, so a refresh does not
     * duplicate entries.
     */
    private var shopCards: MutableList<ShopCard> = mutableListOf()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_lm_cards, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rv = view.findViewById(R.id.recyclerViewLMCard)
        rv.layoutManager =  GridLayoutManager(view.context, 1)

        //SetUp Swipe Refresh layout when user slide down
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutLMCard)
        swipeRefreshLayout.setOnRefreshListener {
            getLmCards()
        }
        // Setting isRefreshing from code does not call the refresh listener, so the first fetch is
        // started explicitly on the next line.
        swipeRefreshLayout.isRefreshing = true
        getLmCards()
    }


    //-----------------------------------------------
    //  GET LM CARDS FROM FIREBASE
    //-----------------------------------------------
    private fun getLmCards() {
        CustomCollection().getLmCards(object : CustomCollection.CustomCollectionDownloadLmCardsCallback {
            override fun downloadLmCardsCallback(lmCards: CustomCollection.FireStoreLMCardStorage) {
                // Nothing to show once the user has left this screen
                if (!isAdded) return

                //This callbak is just used to get Lm Cards IMG in Bitmap
                shopCards.clear()
                // One ShopCard per bitmap, all with the same three strings and an empty last
                // argument; an empty imgBMP gives an empty list.
                for (card in lmCards.imgBMP) {
                    val shopItem = ShopCard(card,
                        getString(R.string.lm_cards),
                        getString(R.string.free_use_and_print),
                        getString(R.string.free), "")
                    shopCards.add(shopItem)
                }
                reloadAdapter()

            }
        })
    }



    //-----------------------------------------------
    //  RELOAD ADAPTER
    //-----------------------------------------------
    private fun reloadAdapter(){

        // CLOSE REFRESHING BAR
        swipeRefreshLayout.isRefreshing = false

        // A new adapter is built each time; it takes the same shopCards list, which the next fetch
        // clears and refills.
        rv.adapter =  LMCardAdapter(shopCards)
    }

}

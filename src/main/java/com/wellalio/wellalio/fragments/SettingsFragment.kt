/*
 * A settings screen whose four cards each start one action: a promo-code dialog, two external
 * pages opened through a view intent, and a toast showing the installed version name. The promo
 * path runs as a chain of callbacks. Dialog input goes to CustomCollection.managePromoCode, then
 * to addPurchasedCards, and then to uploadFireStoreCards, and every failure point shows the same
 * error string. Click listeners are attached in onViewCreated because the card views exist only
 * after onCreateView has inflated the layout.
 */
package com.wellalio.wellalio.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.wellalio.wellalio.R
import com.wellalio.wellalio.classes.CustomCollection

class SettingsFragment: Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The attachToRoot argument is false because the fragment manager adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each lookup expects its card id to exist in fragment_settings, since the non-null result
        // is used directly.
        val promoCodeCard = view.findViewById<CardView>(R.id.cardViewSettingsPromoCode)
        promoCodeCard.setOnClickListener{
            println("PromoCode OnClick !!!!")
            showPromoCodeDialog()
        }

        val privacyCard = view.findViewById<CardView>(R.id.cardViewSettingsPrivacy)
        privacyCard.setOnClickListener{
            println("privacyCard OnClick !!!!")
            openBrowser("http://www.privacy-site.example/politica-privacidad/")
        }

        val helpCard = view.findViewById<CardView>(R.id.cardViewSettingsHelp)
        helpCard.setOnClickListener{
            println("helpCard OnClick !!!!")
            openBrowser("https://youtu.be/6Z7P8exCSXU")
        }

        val aboutCard = view.findViewById<CardView>(R.id.cardViewSettingsAbout)
        aboutCard.setOnClickListener{
            println("aboutCard OnClick !!!!")
            // If the package lookup throws NameNotFoundException, the empty catch below swallows
            // it and no toast appears.
            try {
                val version: String = context!!.packageManager.getPackageInfo(context!!.packageName,0).versionName
                Toast.makeText(requireContext(), "Live Memories Version $version",
                    Toast.LENGTH_LONG).show()
            }
            catch (e: PackageManager.NameNotFoundException){

            }
        }
    }

    private fun showPromoCodeDialog(){
        // The builder uses the fragment's context, and the EditText below is the dialog's only
        // content view.
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Enter Promotional Code")
        val input = EditText(context)
        input.hint = getString(R.string.promotional_code)
        input.inputType = InputType.TYPE_CLASS_TEXT
        alertDialogBuilder.setView(input)
        alertDialogBuilder.setPositiveButton("Submit",
            DialogInterface.OnClickListener { dialog, which ->
                var promoCode = input.text.toString()
                // The promo result arrives asynchronously through the callback. The msg it carries
                // is shown to the user only if every later step also succeeds.
                CustomCollection().managePromoCode(promoCode,object:
                    CustomCollection.CustomCollectionPromoCodeFinishedCallback {
                    override fun onPromoCodeFinished(
                        error: Boolean,
                        msg: String,
                        promo: String
                    ) {
                        // With error true, the chain stops here, and promo and msg are not used.
                        if(error){
                            Toast.makeText(requireContext(),
                                getString(R.string.error_adding_promo_code), Toast.LENGTH_LONG).show()

                        }else{
                            // The cards are uploaded only when addPurchasedCards returns true. A
                            // false result gets the same error toast as a failed lookup.
                            if(CustomCollection().addPurchasedCards(promo)){
                                CustomCollection().uploadFireStoreCards(object:
                                 CustomCollection.CustomCollectionUploadCardsCallback{
                                    // An upload failure shows the generic error instead of msg,
                                    // even though the promo code itself was accepted.
                                    override fun uploadCardsCallback(error: Boolean) {
                                        if(error){
                                            Toast.makeText(requireContext(),
                                                getString(R.string.error_adding_promo_code), Toast.LENGTH_LONG).show()
                                        }else{
                                            Toast.makeText(requireContext(),
                                                msg, Toast.LENGTH_LONG).show()
                                        }

                                    }

                                })
                            }else{
                                Toast.makeText(requireContext(),
                                    getString(R.string.error_adding_promo_code), Toast.LENGTH_LONG).show()
                            }

                        }
                    }
                })
        })
        // Cancel dismisses the dialog without reading the input.
        alertDialogBuilder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })

        // Non-cancelable means a back press or an outside tap won't close the dialog, so Submit
        // and Cancel are the only ways out.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.show()
    }

    private fun openBrowser(url: String) {
        // An ACTION_VIEW intent with a web Uri lets the system choose an app that handles the
        // link's scheme.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }
}

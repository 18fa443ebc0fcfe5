/*
 * Keeps the signed-in user's custom card collection in memory and syncs it with Firestore and
 * Firebase Storage. getUserFB loads or creates the user's document and sets the companion's user.
 * updateCustomCard, addPurchasedCards, uploadFireStoreCards and managePromoCode then read or
 * change that user, so getUserFB has to succeed first. Cards are stored as Gson JSON strings in
 * the document's customcard array. Media moves one file at a time through recursive download,
 * upload and erase calls that report once at the end, and getLmCards refills the shared lmCards
 * lists before fetching each card's image and file.
 */
package com.wellalio.wellalio.classes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.google.firebase.ktx.Firebase
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.storage.ktx.storage
import com.google.gson.Gson
import java.io.File
import java.util.UUID

class CustomCollection{
    companion object{
        /**
         * Reading this before getUserFB assigns it throws UninitializedPropertyAccessException,
         * because it is lateinit.
         */
        lateinit var user : FireStoreUser
        /**
         * Shared by every CustomCollection instance; getLmCards clears and refills it, so earlier
         * contents are lost on each call.
         */
        var lmCards = FireStoreLMCardStorage()

        /**
         * managePromoCode calls this so it can report an error instead of touching an unassigned
         * user.
         */
        internal fun isUserInitialized() : Boolean = ::user.isInitialized
    }

    /**
     * In-memory form of the user, holding decoded CustomCard objects instead of the JSON strings
     * stored in Firestore.
     */
    class FireStoreUser{
        var email: String = ""
        var superuser : Boolean = false
        var customcard : MutableList<CustomCard> = mutableListOf()
        var promocodes: MutableList<String> = mutableListOf()
        var customcards: Blob? = null   // No Tocar
    }
    /**
     * Mirrors the Firestore document, with customcard as JSON strings. Being a singleton, its
     * fields are shared state that getUserFB reuses both when reading and when creating a user.
     */
    object FireStoreUserObject{
        var email: String = ""
        var superuser : Boolean = false
        var customcard : List<String>? = null
        var promocodes: MutableList<String> = mutableListOf()
        var customcards: Blob? = null   // No Tocar
    }
    object FireStoreUserIOS{
        var email: String = ""
        var superuser : Boolean = false
        var customcard : List<String>? = null
        var promocodes: MutableList<String> = mutableListOf()
        var customcards: Blob? = null   // No Tocar
    }
    /**
     * Parallel lists in which one index refers to one card. getLmCards fills imgPaths, filePaths
     * and desc, and downloadLmCards appends imgBMP and filePDF in the same order.
     */
    class FireStoreLMCardStorage{
        var imgPaths: MutableList<String> = mutableListOf()
        var filePaths: MutableList<String> = mutableListOf()
        var desc: MutableList<String> = mutableListOf()
        var imgBMP: MutableList<Bitmap> = mutableListOf()
        var filePDF: MutableList<File> = mutableListOf()
    }

    internal val TAG = "CustomCollection"

    fun getUser(): FireStoreUser {
        return user
    }

    /**
     * cardId is a list index, so a value outside 0 until size throws IndexOutOfBoundsException.
     */
    fun updateCustomCard(cardId: Int, card: CustomCard) {
        user.customcard[cardId] = card
    }

    private val db = Firebase.firestore
    private val storage = Firebase.storage


    interface CustomCollectionGetUserCallback{
        fun getUserCallback(user: FireStoreUser?, iOS : Boolean)
    }

    /**
     * Reads users/<uid> and reports the outcome through the callback: (user, false) for a loaded
     * or new user, (null, true) for a document without a customcard array, and (null, false) on a
     * failed read. With no signed-in Firebase user nothing is read and the callback is never
     * called.
     */
    fun getUserFB(callback: CustomCollectionGetUserCallback){
        println("Getting User.....")
        val auth = Firebase.auth
        val user = auth.currentUser
        user?.let {
            user.uid.let {
                val collectionRef = db.collection("users")
                val docRef =  collectionRef.document(user.uid)
                docRef.get().addOnSuccessListener { document ->
                    if(document.exists()){
                        Log.d(TAG, "DocumentSnapshot data: ${document.data}")
                        // Firestore fills the FireStoreUserObject fields through its setters
                        document.toObject(FireStoreUserObject::class.java)
                        val userObject = FireStoreUserObject

                        // A document whose customcard array is missing leaves the field null, and
                        // that case is reported as an iOS account.
                        if(userObject.customcard != null){
                            // ANDROID user
                            Companion.user = FireStoreUser()
                            Companion.user.email = userObject.email
                            Companion.user.superuser = userObject.superuser
                            Companion.user.promocodes = userObject.promocodes

                            // Each array entry is a JSON string decoded into a CustomCard, and the
                            // cards keep the array's order.
                            userObject.customcard?.forEach{
                                val customcard = Gson().fromJson(it, CustomCard::class.java)
                                Companion.user.customcard.add(customcard)
                            }
                            callback.getUserCallback(Companion.user, false)
                        } else {
                            // IOS user
                            callback.getUserCallback(null, true)
                        }
                    }else{
                        // No document exists for this uid, so one is created holding one default
                        // card. The card is stored as a one-element JSON array and also as UTF-8
                        // bytes in the customcards Blob.
                        Log.d(TAG, "No such document - Create User")
                        val userObject = FireStoreUserObject
                        userObject.email = auth.currentUser?.email.toString()
                        userObject.superuser = false
                        val defaultCard = getDefaultCard()
                        val str = Gson().toJson(defaultCard)
                        userObject.customcard  = mutableListOf(str)
                        userObject.customcards = Blob.fromBytes(str.toByteArray(Charsets.UTF_8))

                        // The write is not awaited; the callback below fires at once with the
                        // local copy, whatever the outcome of the set.
                        docRef.set(userObject)
                        Companion.user = FireStoreUser()
                        Companion.user.email = userObject.email
                        Companion.user.superuser = userObject.superuser
                        Companion.user.customcard = mutableListOf(defaultCard)
                        callback.getUserCallback(Companion.user, false)
                    }
                }.addOnFailureListener {
                    // The false flag tells a failed read apart from the iOS case, which passes
                    // true.
                    callback.getUserCallback(null, false)
                }
                // Printed before either listener runs, because get() completes asynchronously.
                println("End Getting User.....")
            }
        }
    }

    interface CustomCollectionUploadCardsCallback{
        fun uploadCardsCallback(error : Boolean)
    }

    /**
     * Serializes every in-memory card again and replaces the whole customcard array. The callback
     * receives true for a failed read, a missing document or a failed update.
     */
    fun uploadFireStoreCards(callback: CustomCollectionUploadCardsCallback){
        val user = Firebase.auth.currentUser
        user?.let {
            user.uid.let {
                val collectionRef = db.collection("users")
                val docRef = collectionRef.document(user.uid)
                docRef.get().addOnSuccessListener { document ->
                    if (document.exists()) {
                        val keys = arrayListOf<String>()
                        var str : String
                        for(it in  Companion.user.customcard){
                            str = Gson().toJson(it)
                            keys.add(str)
                        }
                        docRef.update("customcard", keys).addOnSuccessListener {
                            callback.uploadCardsCallback(false)
                        }.addOnFailureListener {
                            callback.uploadCardsCallback(true)
                        }
                    }else{
                        Log.d(TAG, "No such document")
                        callback.uploadCardsCallback(true)
                    }
                }.addOnFailureListener {
                    callback.uploadCardsCallback(true)
                }
            }
        }
    }

    /**
     * Maps a purchase code to a card count and appends that many new default cards locally. For
     * example, "customcardshopx3" adds 3 cards and returns true, while an unknown code changes
     * nothing and returns false. Nothing is uploaded here; uploadFireStoreCards writes the new
     * cards.
     */
    fun addPurchasedCards(purchaseCode : String) : Boolean{
        var cardsToAdd = 0
        when(purchaseCode){
            "customcardx1"->{cardsToAdd = 1}
            "customcardx3"->{cardsToAdd = 3}
            "customcardx5"->{cardsToAdd = 5}
            "customcardshopx1"->{cardsToAdd = 1}
            "customcardshopx3"->{cardsToAdd = 3}
            "customcardshopx5"->{cardsToAdd = 5}
            else->{return false}
        }
        for(i in 1..cardsToAdd){
            user.customcard.add(getDefaultCard())

        }
        return true
    }

    /**
     * Appends the code to the local list only after the document read succeeds, then writes the
     * whole list back as the promocodes field.
     */
    private fun addPromoCode(code : String){
        val authUser = Firebase.auth.currentUser
        authUser?.let {
            authUser.uid.let {
                val collectionRef = db.collection("users")
                val docRef =  collectionRef.document(authUser.uid)
                docRef.get().addOnSuccessListener { document ->
                    // PromoCodes
                    user.promocodes.add(code)
                    docRef.update("promocodes", user.promocodes)
                }
            }
        }
    }

    /**
     * Overwrites the code's total with newTotal rather than decrementing it on the server.
     */
    private fun updateTotalPromoCode(code : String, newTotal : Int){
        val docRef =  db.collection("promocodes").document(code)
        docRef.update("total", newTotal).addOnSuccessListener {
            println("PromoCode Total updated to " + newTotal)
        }.addOnFailureListener {
            println("PromoCode Total updated ERROR")
        }
    }

    interface CustomCollectionPromoCodeFinishedCallback{
        fun onPromoCodeFinished(error: Boolean, msg : String, promo : String)
    }
    /**
     * Rejects codes the user has already used before querying, then looks up the code by document
     * id in the promocodes collection. On success it records the code for the user and passes the
     * document's promo value to the callback.
     */
    fun managePromoCode(code : String, callback: CustomCollectionPromoCodeFinishedCallback){
        if(!isUserInitialized()){
            callback.onPromoCodeFinished(true,"Server ERROR", "")
            return
        }
        user.promocodes.forEach{
            if(code == it) {
                println("Promotional Code used previously")
                callback.onPromoCodeFinished(true,"Promotional Code used previously", "")
                return
            }
        }
        // The whole promocodes collection is fetched and scanned, and only the document whose id
        // equals code is used.
        db.collection("promocodes").get().addOnSuccessListener {
            for(doc in it.documents){
                if(doc.id == code) {
                    val _enabled = doc.data?.get("enabled").toString()
                    val _total = doc.data?.get("total").toString()
                    val _promo = doc.data?.get("promo").toString()
                    if ( _enabled != null && _total != null && _promo != null){
                        if (!_enabled.toBoolean()) {
                            println("Invalid Promotional Code - Not Enabled")
                            callback.onPromoCodeFinished(true,"Invalid Promotional Code - Not Enabled", "")
                            continue
                        }
                        // A total of -1 accepts the code and leaves the total unchanged. A
                        // positive total accepts it and stores one less, for example 5 becomes 4.
                        // A total of 0 or any other negative value is reported as expired.
                        if ( _total.toInt() == (-1)) {
                            addPromoCode(code)
                            callback.onPromoCodeFinished(false,"Promotional Code Enabled", _promo)
                        } else if ( _total.toInt() > 0) {
                            addPromoCode(code)
                            updateTotalPromoCode(code,  _total.toInt() - 1)
                            callback.onPromoCodeFinished(false,"Promotional Code Enabled", _promo)
                        } else {
                            println("Invalid Promotional Code - Expired")
                            callback.onPromoCodeFinished(true,"Invalid Promotional Code - Expired", "")
                            continue
                        }
                    }
                }
            }
        }.addOnFailureListener {
            callback.onPromoCodeFinished(true,"Server ERROR","")
        }

    }

    /**
     * Builds the Storage folder for the signed-in user, for example
     * "/abc/customcollection/images/" for uid "abc", and returns an empty string when nobody is
     * signed in.
     */
    fun rootImgPath() : String{
        val user = Firebase.auth.currentUser
        user?.let {
            return "/" + user.uid + "/customcollection/images/"
        }
        return ""
    }

    fun rootVideoPath() : String{
        val user = Firebase.auth.currentUser
        user?.let {
            return "/" + user.uid + "/customcollection/videos/"
        }
        return ""
    }

    fun rootLMCardsPath() : String{
        return "/lm-cards/"
    }

    interface CustomCollectionListCollectionMediaCallback{
        fun listAllMedia(mediaImg: MutableList<String>, mediaVideo: MutableList<String>)
    }

    /**
     * Lists images first and videos only after that listing returns. Each failure still calls the
     * callback with the names gathered so far, so a failed image listing gives two empty lists.
     */
    fun listCollectionMedia(callback: CustomCollectionListCollectionMediaCallback){
        var mediaImgs = mutableListOf<String>()
        var mediaVideo = mutableListOf<String>()

        val storageRef = storage.reference
        val listRef = storageRef.child(rootImgPath())

        // Find all the prefixes and items.
        listRef.listAll().addOnSuccessListener { result ->
            for (item in result.items) {
                // Only the last path segment of the reference's string form is kept, so the lists
                // hold bare file names.
                var fileName = File(item.toString()).name
                println("Img Media: " + fileName)
                mediaImgs.add(fileName)
            }

            val listRef = storageRef.child(rootVideoPath())
            listRef.listAll().addOnSuccessListener { result ->
                for (item in result.items) {
                    var fileName = File(item.toString()).name
                    println("Video Media: " + fileName)
                    mediaVideo.add(fileName)
                }
                callback.listAllMedia(mediaImgs, mediaVideo)
            }.addOnFailureListener {
                // Uh-oh, an error occurred!
                callback.listAllMedia(mediaImgs, mediaVideo)

            }
        }.addOnFailureListener {
            // Uh-oh, an error occurred!
            callback.listAllMedia(mediaImgs, mediaVideo)
        }

    }

    interface CustomCollectionDownloadMediaCallback{
        fun onDownloadMedia()
    }


    /**
     * Downloads mediaFiles from index fileId onward, one file at a time, into appDir/lm/<name>. A
     * failed file is logged and skipped, and the callback runs once, after the last index. Start
     * with fileId 0; an empty list calls back at once.
     */
    fun downloadMedia(mediaFiles: List<String>, fileId: Int, appDir: String,
                                callback: CustomCollectionDownloadMediaCallback){
        if(fileId >= mediaFiles.size){
            callback.onDownloadMedia()

            return
        }
        var filePath= mediaFiles[fileId]
        val fileRef = storage.reference.child (filePath);
        var fileName = File(filePath).name

        val file = File(appDir, "lm/" + fileName)
        fileRef.getFile(file).addOnSuccessListener {
            println("File " +  filePath + " downloaded OK")
            downloadMedia(mediaFiles, fileId + 1, appDir, callback)
        }.addOnFailureListener {
            println("File " +  filePath + " downloaded to " + file + " ERROR")
            downloadMedia(mediaFiles, fileId + 1, appDir, callback)
        }
    }

    interface CustomCollectionEraseMediaCallback{
        fun onEraseMedia()
    }


    /**
     * Deletes the Storage objects one by one from fileId onward, continuing after failures, and
     * calls back once when the index passes the end.
     */
    fun eraseMedia(mediaFiles: List<String>, fileId: Int,
                   callback: CustomCollectionEraseMediaCallback){
        if(fileId >= mediaFiles.size){
            callback.onEraseMedia()

            return
        }
        val filePath= mediaFiles[fileId]
        val fileRef = storage.reference.child (filePath);

        fileRef.delete().addOnSuccessListener {
            println("File " +  filePath + " deleted OK")
            eraseMedia(mediaFiles, fileId + 1, callback)
        }.addOnFailureListener {
            println("File " +  filePath + " deleted ERROR")
            eraseMedia(mediaFiles, fileId + 1, callback)
        }
    }

    interface CustomCollectionUploadMediaCallback{
        fun onUploadMedia()
    }


    /**
     * Uploads appDir/lm/<name> to each Storage path in turn, taking the name from the last segment
     * of that path. A failed upload is skipped, and the callback fires once at the end.
     */
    fun uploadMedia(mediaFiles: List<String>, fileId: Int, appDir: String,
                              callback: CustomCollectionUploadMediaCallback){
        if(fileId >= mediaFiles.size){
            callback.onUploadMedia()

            return
        }
        val filePath= mediaFiles[fileId]
        val fileRef = storage.reference.child (filePath);
        var fileName = File(filePath).name

        val task = fileRef.putFile(Uri.fromFile(File(appDir + "/" + "lm/" + fileName)))
        task.addOnSuccessListener {
            println("File " +  filePath + " uploaded OK")
            uploadMedia(mediaFiles, fileId + 1, appDir, callback)
        }.addOnFailureListener {

            println("File " +  filePath + " uploaded ERROR")
            uploadMedia(mediaFiles, fileId + 1, appDir, callback)
        }
    }

    interface CustomCollectionDownloadLmCardsCallback{
        fun downloadLmCardsCallback(lmCards: FireStoreLMCardStorage)
    }

    /**
     * Fetches the image and then the file for card fileId, and recurses to the next card only
     * after both succeed. A failure ends the chain and calls back with the cards fetched so far,
     * so imgBMP and filePDF can be shorter than imgPaths.
     */
    private fun downloadLmCards(fileId: Int, callback: CustomCollectionDownloadLmCardsCallback){
        for(s in lmCards.imgPaths){
            println(s)
        }

        if(fileId >= lmCards.imgPaths.size){
            callback.downloadLmCardsCallback(lmCards)

            return
        }
        val imgPath= lmCards.imgPaths[fileId]
        val filePath= lmCards.filePaths[fileId]


        val imgRef = storage.reference.child (imgPath);
        val fileRef = storage.reference.child (filePath);
        var fileName : String = Util().getFileNameFromPath(filePath)
        println("PDF fileName: " + fileName + " - " + Util().getFileNameNoExtFromPath(filePath) + " - " + Util().getFileExtFromPath(filePath))

        // getBytes fails for objects larger than this 1 MiB cap, and that ends the chain through
        // the failure listener.
        imgRef.getBytes(1024*1024).addOnSuccessListener { bytes ->
            var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            lmCards.imgBMP.add(fileId, bmp)

            fileRef.getBytes(1024*1024).addOnSuccessListener { bytes ->
                var file = File.createTempFile(Util().getFileNameNoExtFromPath(filePath),Util().getFileExtFromPath(filePath))
                file.deleteOnExit()

                file.writeBytes(bytes)
                lmCards.filePDF.add(file)

                downloadLmCards(fileId + 1, callback)
            }.addOnFailureListener {
                // No card without its PDF: LMCardAdapter shares filePDF at the card's index
                lmCards.imgBMP.removeAt(fileId)
                callback.downloadLmCardsCallback(lmCards)
            }
        }.addOnFailureListener {
            // An image failure stops before anything is added for this index, so the two lists
            // stay the same length.
            callback.downloadLmCardsCallback(lmCards)
        }
    }

    /**
     * Empties every list first, so the shared lmCards never mixes results from an earlier call.
     */
    fun getLmCards(callback: CustomCollectionDownloadLmCardsCallback){
        lmCards.imgPaths.clear()
        lmCards.filePaths.clear()
        lmCards.desc.clear()
        lmCards.imgBMP.clear()
        lmCards.filePDF.clear()

        val collectionRef =  db.collection("lm-cards")
                collectionRef.get().addOnSuccessListener {
                    for(result in it.documents){
                        // A missing desc becomes the string "null", because of toString on null,
                        // while a missing img or file skips the entry so the parallel lists stay
                        // aligned.
                        var img : String? = result.data?.get("img")?.toString()
                        var file : String? = result.data?.get("file")?.toString()
                        var desc : String = result.data?.get("desc").toString()
                        if(img == null || file == null){
                            continue
                        }
                        // Paths are made absolute under the lm-cards folder, for example "a.png"
                        // becomes "/lm-cards/a.png".
                        lmCards.imgPaths.add(rootLMCardsPath() + img)
                        lmCards.filePaths.add(rootLMCardsPath() + file)
                        lmCards.desc.add(desc)
                        println("getLmCards - " + img + " - " + file + " - " + desc)
                    }
                    // If every document was skipped, downloadLmCards finds imgPaths empty and
                    // calls back at once.
                    if(!it.isEmpty)
                        downloadLmCards(0, callback)
                    else
                        callback.downloadLmCardsCallback(lmCards)
                }.addOnFailureListener{
                    println("getLmCards Failure")
                    callback.downloadLmCardsCallback(lmCards)

                }


    }

    /**
     * Each call draws a fresh random UUID, so cards added in a loop get distinct ids while every
     * other field has the same starting value.
     */
    fun getDefaultCard() : CustomCard{
        val id = UUID.randomUUID().toString()
        return CustomCard(id, "custom", "custom-card", 0.1, 0.0, 0.0, "", "", 0.0)
    }


}

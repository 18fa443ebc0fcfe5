/*
 * Shows the user's custom cards in a two-column grid and keeps the device's "lm" media folder in
 * step with the remote store through a small state machine. taskMng runs one step, stores the
 * following step in the shared nextAction, and starts an asynchronous CustomCollection call whose
 * callback calls taskMng(nextAction) again, so the steps chain until an idle state reloads the
 * adapter and stops the spinner. The init chain fetches the user, lists the remote media, then
 * erases, uploads and downloads files. The run chain starts from run_upload_cards and uploads
 * cards first. The lifecycle hooks, swipe-to-refresh and back press decide when a chain starts or
 * resets, and the helpers compare userFB.customcard with the remote listings and the local folder.
 */
package com.wellalio.wellalio.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wellalio.wellalio.R
import com.wellalio.wellalio.adapters.CustomCardAdapter
import com.wellalio.wellalio.classes.CustomCard
import com.wellalio.wellalio.classes.CustomCollection
import java.io.File

class LibraryFragment : Fragment() {


    //-----------------------------------------------
    //  INIT VARIABLES
    //-----------------------------------------------
    private lateinit var rv: RecyclerView
    var customCard: List<CustomCard> = listOf()

    /**
     * Set only in the getUserFB callback, so every helper checks isInitialized before reading it;
     * until the first fetch succeeds they behave as if the user had no cards.
     */
    lateinit var userFB: CustomCollection.FireStoreUser
    /**
     * Bare file names from the last listMedia call, with no folder prefix; checkFileStored and
     * mediaFilesToErase compare card names against these.
     */
    private var mediaImgFB: MutableList<String> = mutableListOf()
    private var mediaVideoFB: MutableList<String> = mutableListOf()
    /**
     * Path list for the step in progress. eraseMedia reads this field rather than taking a
     * parameter, so it must be assigned before eraseMedia runs.
     */
    private var mediaFiles: MutableList<String> = mutableListOf()


    private var currentContext : Context? = null
    companion object{
        /**
         * In a companion object, so the value is shared by every instance and outlives the view. A
         * recreated fragment therefore resumes from the step where the chain stopped, not from the
         * start.
         */
        var nextAction : TaskActions = TaskActions.init_get_user
    }

    lateinit var swipeRefreshLayout : SwipeRefreshLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This callback will only be called when this fragment is at least Started.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                //Reset next action, then go back as if this callback were not there
                nextAction = TaskActions.init_get_user
                // Disabling first makes the dispatcher skip this callback and pass the press on.
                // Re-enabling it afterwards lets the next back press reset nextAction again.
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
                isEnabled = true
            }
        }
        activity?.onBackPressedDispatcher?.addCallback(this, callback)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Init variables
        currentContext = view.context

        //SetUp Recycler view
        rv = view.findViewById(R.id.recyclerViewCustomCard)
        // Two columns, one card per cell.
        rv.layoutManager =  GridLayoutManager(view.context, 2)

        //SetUp Swipe Refresh layout when user slide down
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutCustomCard)
        // Runs only on a user pull gesture.
        swipeRefreshLayout.setOnRefreshListener {
            // Restart the flow only when no action is in progress
            if(nextAction == TaskActions.init_idle || nextAction == TaskActions.run_idle) {
                nextAction = TaskActions.init_get_user
                taskMng(nextAction)
            } else {
                // A chain is already running and will clear the spinner itself when it reaches an
                // idle step.
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }


    override fun onResume() {
        // Example: on the first resume nextAction is init_get_user, so the full init chain starts.
        // Back at init_idle, it only reruns the idle step, which reloads the adapter. A pending
        // run_upload_cards starts the run chain.
        super.onResume()

        //Call Task Manager, unless a step started before the pause is still running: its callback goes on
        if (isIdle() || nextAction == TaskActions.init_get_user || nextAction == TaskActions.run_upload_cards) taskMng(nextAction)
    }

    //-----------------------------------------------
    //  SET NEXT ACTION
    //-----------------------------------------------
    fun setNextAction(action: TaskActions){
        // Setting run_upload_cards here before the fragment resumes is what makes onResume start
        // the run chain.
        nextAction = action
    }

    /**
     * This function must be used when to do NOT interrupt an action
     * @return If there is any action in progress
     */
    fun isIdle() : Boolean {
        // Covers the idle state of both chains; any other value means a callback is still due to
        // arrive.
        return nextAction == TaskActions.init_idle || nextAction == TaskActions.run_idle
    }

    //-----------------------------------------------
    //  TASK MANAGER (MAIN LOOP)
    //-----------------------------------------------
    private fun taskMng(action: TaskActions){

        println("------------------ Action: $action ---------------------")
        // Each branch sets nextAction before it starts the async call, because the callback reads
        // nextAction when it fires. When a step has nothing to do, it calls taskMng directly, so
        // empty steps pass through in the same call stack.
        when(action) {
            // Get user from Firestore
            TaskActions.init_get_user -> {
                swipeRefreshLayout.isRefreshing = true
                nextAction = TaskActions.init_list_media
                getUserFB()
            }

            TaskActions.init_list_media -> {
                nextAction = TaskActions.init_erase_media
                listMedia()
            }

            TaskActions.init_erase_media -> {
                nextAction = TaskActions.init_upload_media

                // Remove unused files from device to free space
                eraseUnusedDeviceFiles()

                // List files in Firestore to remove
                mediaFiles = mediaFilesToErase()
                // Example: if every remote file still belongs to a card, the list is empty and
                // init_upload_media runs at once.
                if(mediaFiles.isNotEmpty()) eraseMedia() else taskMng(nextAction)
            }

            TaskActions.init_upload_media -> {
                nextAction = TaskActions.init_download_media

                // List files in device to upload
                mediaFiles = mediaFilesToUpload()
                if(mediaFiles.isNotEmpty()) uploadMedia(mediaFiles) else taskMng(nextAction)

            }

            TaskActions.init_download_media -> {
                // Finishing the downloads lands on init_idle, which reloads the grid with the
                // files now on the device.
                nextAction = TaskActions.init_idle

                // List files in Firestore to download
                mediaFiles = mediaFilesToDownload()
                if(mediaFiles.isNotEmpty()) downloadMedia(mediaFiles) else taskMng(nextAction)

            }

            // The end of the init chain: no new nextAction is set, so the chain stops here.
            TaskActions.init_idle -> {

                // Reload Adapter
                reloadAdapter()
                //Stop refresh bar
                swipeRefreshLayout.isRefreshing = false
            }


            // RUN ACTIONS
            TaskActions.run_upload_cards -> {
                //START REFRESHING BAR TOP
                swipeRefreshLayout.isRefreshing = true

                // UPLOAD CARDS FROM DEVICE TO FIRESTORE
                nextAction = TaskActions.run_upload_media
                // uploadCards may replace nextAction with run_idle when the upload reports an
                // error.
                uploadCards()
            }

            TaskActions.run_upload_media -> {
                nextAction = TaskActions.run_download_cards

                // List files in device to upload
                mediaFiles = mediaFilesToUpload()
                if(mediaFiles.isNotEmpty()) uploadMedia(mediaFiles) else taskMng(nextAction)
            }

            TaskActions.run_download_cards -> {
                nextAction = TaskActions.run_list_media
                // Refetches the user so the later steps compare against the card list just
                // uploaded.
                getUserFB()
            }

            TaskActions.run_list_media -> {
                nextAction = TaskActions.run_erase_media
                listMedia()
            }

            TaskActions.run_erase_media -> {
                // ############## SET NEW ACTION ################
                nextAction = TaskActions.run_idle

                // Remove unused files from device to free space
                eraseUnusedDeviceFiles()

                // List files in Firestore to remove
                mediaFiles = mediaFilesToErase()
                if(mediaFiles.isNotEmpty()) eraseMedia() else taskMng(nextAction)
            }

            TaskActions.run_idle -> {
                // Reload Adapter
                reloadAdapter()
                // CLOSE REFRESHING BAR
                swipeRefreshLayout.isRefreshing = false
            }

            else -> {
                // Shared fallback: clears the spinner without touching nextAction.
                swipeRefreshLayout.isRefreshing = false
            }

        }
        return
    }

    //-----------------------------------------------
    //  GET USER
    //-----------------------------------------------
    private fun getUserFB(){
        // Each step builds a new CustomCollection; no instance is kept between steps.
        CustomCollection().getUserFB(object : CustomCollection.CustomCollectionGetUserCallback {
            override fun getUserCallback(user: CustomCollection.FireStoreUser?, iOS: Boolean) {

                if (user != null) {

                    userFB = user

                    // Continues with whichever list step the caller set: init_list_media or
                    // run_list_media.
                    taskMng(nextAction)

                } else {
                    // An iOS user, or a user that could not be read: stop here
                    if (iOS) context?.let { Toast.makeText(it, it.getString(R.string.user_created_iOS), Toast.LENGTH_LONG).show() }

                    //RESET ACTION
                    nextAction = TaskActions.init_idle
                    // The idle step reloads the adapter from any previously loaded userFB and
                    // clears the spinner, so a failed fetch leaves the last grid in place.
                    taskMng(nextAction)
                }
            }
        })
    }

    //-----------------------------------------------
    //  LIST ALL FILES IN FIREBASE
    //-----------------------------------------------
    private fun listMedia(){

        CustomCollection().listCollectionMedia(object : CustomCollection.CustomCollectionListCollectionMediaCallback {
            override fun listAllMedia(mediaImg: MutableList<String>, mediaVideo: MutableList<String>) {
                // Replaces both lists, so no names from an earlier listing are kept.
                mediaImgFB = mediaImg
                mediaVideoFB = mediaVideo
                println(mediaImg)

                taskMng(nextAction)
            }
        })
    }


    //-----------------------------------------------
    //  ERASE FILES
    //-----------------------------------------------
    private fun eraseMedia(){
        // The 0 is passed as the start position in mediaFiles; onEraseMedia fires once, and the
        // chain continues from there.
        CustomCollection().eraseMedia(mediaFiles, 0, object : CustomCollection.CustomCollectionEraseMediaCallback {
            override fun onEraseMedia() {
                println("Files deleted !!!!")
                taskMng(nextAction)
            }
        })
    }

    //-----------------------------------------------
    //  UPLOAD MEDIA
    //-----------------------------------------------
    private fun uploadMedia(mediaFiles: MutableList<String>){

        // Pass folder path to upload all the images and videos
        val deviceDir = context?.filesDir.toString()

        // The files-directory path is passed as a string, together with the paths produced by
        // mediaFilesToUpload.
        CustomCollection().uploadMedia(mediaFiles, 0, deviceDir ,object : CustomCollection.CustomCollectionUploadMediaCallback {
            override fun onUploadMedia() {
                println("All files uploaded !!!!")

                // Continues the chain: init_download_media in the init chain, or
                // run_download_cards in the run chain.
                taskMng(nextAction)
            }
        })
    }

    //-----------------------------------------------
    //  DOWNLOAD MEDIA
    //-----------------------------------------------
    private fun downloadMedia(mediaFiles: MutableList<String>){

        // Pass folder path to download all the images and videos
        val deviceDir = context?.filesDir.toString()

        CustomCollection().downloadMedia(mediaFiles, 0, deviceDir ,object : CustomCollection.CustomCollectionDownloadMediaCallback {
            override fun onDownloadMedia() {
                println("All files downloaded !!!!")

                // Always reached with nextAction already set to init_idle, since only the init
                // chain downloads.
                taskMng(nextAction)
            }
        })
    }


    //-----------------------------------------------
    //  UPLOAD CUSTOM CARDS to FIRESTORE
    //-----------------------------------------------
    private fun uploadCards(){

        CustomCollection().uploadFireStoreCards(object : CustomCollection.CustomCollectionUploadCardsCallback {
            override fun uploadCardsCallback(error: Boolean){
                //*********************
                // Continue FlowClass, or stop on error: the next steps would replace and erase the cards not uploaded
                //*********************
                if (error) nextAction = TaskActions.run_idle
                println("Cusatom Cards Uploaded !!!!")
                // Both outcomes pass through taskMng: on error run_idle only reloads the grid and
                // stops the spinner.
                taskMng(nextAction)
            }
        })
    }

    //-----------------------------------------------
    //  CHECK USER PURCHASED CARDS >= 2
    //-----------------------------------------------
    private fun userPurchasedCard(): Boolean{
        // True only when the loaded user has at least two cards. Example: with one card it is
        // false, so mediaFilesToErase lists every remote file and both the upload and download
        // lists stay empty.
        var userPurchasedCard = false

        /* When user is restarting, some previous actions are not yet loaded and variables are not yet set
        */
        if((::userFB.isInitialized) && userFB.customcard.size >= 2) userPurchasedCard= true

        return  userPurchasedCard
    }

    //-----------------------------------------------
    //  RELOAD ADAPTER
    //-----------------------------------------------
    private fun reloadAdapter() {
        // With no user or zero cards the adapter is left as it was, so the grid is not cleared.
        if(::userFB.isInitialized && userFB.customcard.isNotEmpty()) {
            rv.adapter = CustomCardAdapter(userFB.customcard)
        }
    }

    //-----------------------------------------------
    //  CHECK IF FILE IS NOT USED BY ANY CARD
    //-----------------------------------------------
    private fun checkFileToErase(fileName : String) : Boolean {
        // Returns true only when the user is loaded with at least one card and no card's img or
        // mediaName equals fileName. With no user or no cards it returns false, so nothing on the
        // device is deleted.
        if( ::userFB.isInitialized && userFB.customcard.isNotEmpty()) {
            for(customCard in userFB.customcard) {
                if (customCard.img == fileName) return false
                if (customCard.mediaName == fileName) return false
            }
            return true
        }
        return false
    }

    //-----------------------------------------------
    //  CHECK IF FILE IS STORED IN FIREBASE
    //-----------------------------------------------
    private fun checkFileStored(fileName : String) : Boolean {
        // Plain name comparison against both remote lists. The lists are scanned in full even
        // after a match, and image and video names share one namespace.
        var fileStored = false
        for(s in mediaImgFB) {
            if (s == fileName) fileStored = true
        }

        for(s in mediaVideoFB) {
            if (s == fileName) fileStored = true
        }
        return  fileStored
    }

    //-----------------------------------------------
    //  ERASE FILES IN DEVICE
    //-----------------------------------------------
    private fun eraseUnusedDeviceFiles() {

        // Get files in device
        val deviceDir = File(context?.filesDir, "lm")
        // listFiles returns null when the folder does not exist yet; in that case the folder is
        // created and nothing is deleted.
        val deviceFiles = deviceDir.listFiles()

        if(deviceFiles != null) {
            deviceFiles.forEach { file ->

                if(checkFileToErase(file.name)) {
                    // Only files directly inside "lm" are listed; each one with no matching card
                    // name is removed.
                    val deleteFile = file.delete()

                    if (deleteFile) println("Files $file deleted")
                    else println("File $file deleted ERROR")
                }
            }
        } else {
            println("Making dir lm")
            deviceDir.mkdir()
        }
        return
    }

    //-----------------------------------------------
    //  LIST OF FILES USED BY ERASED CARDS
    //-----------------------------------------------
    private fun mediaFilesToErase() : MutableList<String> {
        // Builds full remote paths by prefixing the root image or video path to each listed name.
        // Example: with two or more cards, an image "x.jpg" that no card names becomes
        // rootImgPath()+"x.jpg". With fewer than two cards, every listed file is added.
        var files : MutableList<String> = mutableListOf<String>()

        if( ::userFB.isInitialized && userFB.customcard.isNotEmpty()) {

            //Check if usercard purchased >= 2
            val userPurchasedCard = userPurchasedCard()
            if (userPurchasedCard) println("Purchased Cards: ${userFB.customcard.size}")


            // Populate files to remove from FB
            if (mediaImgFB.isNotEmpty()) {
                mediaImgFB.forEach { item ->

                    //Check if file belongs to existing customcards
                    if (checkFileToErase(item) || userPurchasedCard == false) {
                        println("File to erase in FB: $item")
                        files.add(CustomCollection().rootImgPath() + item)
                    }
                }
            }

            if (mediaVideoFB.isNotEmpty()) {
                mediaVideoFB.forEach { item ->

                    //Check if file belongs to existing customcards
                    if (checkFileToErase(item) || userPurchasedCard == false) {
                        println("File to erase in FB: $item")
                        files.add(CustomCollection().rootVideoPath() + item)
                    }
                }
            }
        }

        return files
    }

    //-----------------------------------------------
    //  LIST OF FILES TO UPLOAD
    //-----------------------------------------------
    private fun mediaFilesToUpload() : MutableList<String> {
        // Lists card files that are missing from the remote listing, images first and then videos.
        // Nothing is listed unless the user has at least two cards.
        var files : MutableList<String> = mutableListOf<String>()

        if((::userFB.isInitialized) && userPurchasedCard()){

            userFB.customcard.forEach { customCard ->

                if(customCard.img != "custom-card" && checkFileStored(customCard.img) == false) {
                    val deviceFile = CustomCollection().rootImgPath()+customCard.img
                    println("File to Upload: $deviceFile")
                    files.add(deviceFile)
                }
            }
            userFB.customcard.forEach { customCard ->

                if(customCard.mediaName != "" && checkFileStored(customCard.mediaName) == false){

                    val deviceFile = CustomCollection().rootVideoPath()+customCard.mediaName
                    println("File to Upload: $deviceFile")
                    files.add(deviceFile)
                }
            }
        }

        return files
    }



    //-----------------------------------------------
    //  LIST OF FILES TO DOWNLOAD
    //-----------------------------------------------
    private fun mediaFilesToDownload() : MutableList<String> {
        // Checks the local "lm" folder rather than the remote listing. Example: a card with img
        // "a.jpg" and no lm/a.jpg on the device yields rootImgPath()+"a.jpg".
        val files : MutableList<String> = mutableListOf<String>()

        if((::userFB.isInitialized) && userPurchasedCard()){

            userFB.customcard.forEach { customCard ->

                val deviceImgFile = File(context?.filesDir, "lm/"+customCard.img )

                // The else log also fires for skipped "custom-card" entries, not only for files
                // that are present.
                if(customCard.img != "custom-card" && deviceImgFile.exists() == false) {
                    val deviceFile = CustomCollection().rootImgPath()+customCard.img
                    println("File to Download: $deviceFile")
                    files.add(deviceFile)
                } else println("File ${customCard.img} already in device")

            }
            userFB.customcard.forEach { customCard ->

                val deviceVideoFile = File(context?.filesDir, "lm/"+customCard.mediaName)

                // An empty mediaName points at the "lm" folder itself, which exists; the name
                // check is still what excludes it.
                if(customCard.mediaName != "" && deviceVideoFile.exists() == false){

                    val deviceFile = CustomCollection().rootVideoPath()+customCard.mediaName
                    println("File to Download: $deviceFile")
                    files.add(deviceFile)
                } else println("File ${customCard.mediaName} already in device")
            }
        }

        return files
    }


    /* TASK MANAGER ACTIONS */
    enum class TaskActions() {
        /**
         * The init_ values form the chain run on open and refresh; the run_ values form the chain
         * that uploads the cards. Each chain ends in its own idle value.
         */
        init_get_user,
        init_list_media,
        init_erase_media,
        init_upload_media,
        init_download_media,
        init_idle,
        run_upload_cards,
        run_upload_media,
        run_download_cards,
        run_list_media,
        run_erase_media,
        run_idle,
    }

}

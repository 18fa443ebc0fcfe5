/*
 * Lets the user view and change the media on one custom card of the current user: an image taken
 * with the camera or picked from the gallery, or a gallery video of up to 60 seconds. The card
 * index comes from the "cardId" intent extra, and the card is read from the user returned by
 * CustomCollection. Every change mutates that card, writes it back with updateCustomCard, reloads
 * the user and redraws through setCardView. Picker and camera results come back through
 * onActivityResult and are told apart by request code.
 */
package com.wellalio.wellalio.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.wellalio.wellalio.R
import com.wellalio.wellalio.classes.CustomCard
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.classes.Util
import java.io.File
import java.io.IOException

class CardViewActivity : AppCompatActivity() {
    /**
     * -1 means no card; setCardView and setButtonsVisible then do nothing.
     */
    var cardId = -1
    lateinit var user: CustomCollection.FireStoreUser
    lateinit var cardImg: ImageView
    lateinit var cardVideo: VideoView
    lateinit var trashImg: ImageView
    lateinit var cameraImg: ImageView
    lateinit var photoImg: ImageView
    lateinit var videoImg: ImageView

    /**
     * These codes tell apart the three kinds of result that arrive in onActivityResult.
     */
    private var REQUEST_CODE_CHOOSE_IMAGE = 0
    private val REQUEST_CODE_CHOOSE_VIDEO = 1
    private val REQUEST_IMAGE_CAPTURE = 2
    /**
     * Compared with MediaPlayer durations, which are in milliseconds, so 60000 is 60 seconds.
     */
    private val MAX_VIDEO_DURATION = 60000 // ms

    /**
     * Duration of the last picked video in ms, or -1. A rejected video leaves it above the limit
     * so that onResume can warn, and the alert's OK resets it to -1.
     */
    var currentVideoDuration = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_view)
        cardImg = findViewById(R.id.imgCardView)
        cardVideo = findViewById(R.id.videoViewCardView)
        trashImg = findViewById(R.id.imgRemoveCardView)
        cameraImg = findViewById(R.id.imgCameraCardView)
        photoImg = findViewById(R.id.imgPhotoCardView)
        videoImg = findViewById(R.id.imgVideoCardView)
        cardId = intent.getIntExtra("cardId",-1)
        user = CustomCollection().getUser()
        setCardView(cardId)
        trashImg.setOnClickListener{
            onClickTrash()
        }
        cameraImg.setOnClickListener{
            onClickCamera()
        }
        photoImg.setOnClickListener{
            onClickPhoto()
        }
        videoImg.setOnClickListener{
            onClickVideo()
        }
        
    }

    override fun onResume(){
        super.onResume()
        // onActivityResult runs before onResume when the user returns from the picker, so a video
        // rejected there, for example one of 75000 ms, brings up this alert right away.
        if(currentVideoDuration > MAX_VIDEO_DURATION) {
            //Create and show alert
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.video_duration))
            builder.setMessage(getString(R.string.video_duration_must_not_exceed_60))
            builder.setPositiveButton("OK") { _, _ -> currentVideoDuration = -1 }
            builder.create().show()
        }
    }

    /**
     * Redraws the image, the video and the buttons from the cached user; a negative id leaves the
     * screen unchanged.
     */
    private fun setCardView(cardId :Int){
        if(cardId >= 0) {
            val imgName = user.customcard[cardId].img
            val mediaName = user.customcard[cardId].mediaName

            println("$imgName - $mediaName")
            showCardImage(imgName)
            showCardVideo(mediaName)
        }
    }

    private fun showCardImage(imgName: String) {
        // Both "custom-card" and the empty string mean the card has no image of its own, so the
        // bundled drawable is shown. Otherwise Util turns the stored name into a bitmap, and if
        // that gives null the view keeps its current image.
        if(imgName == "custom-card" || imgName==""){
            cardImg.setImageResource(R.drawable.customcard)
        }
        else {
            val img = Util().imgNameToBitmap(imgName, baseContext)
            if (img != null) {
                cardImg.setImageBitmap(img)
            }
        }
        setButtonsVisible(cardId)
    }

    private fun showCardVideo(mediaName: String){
        // The view starts hidden on every redraw. With no media name it stays hidden and the
        // buttons are set at once.
        cardVideo.visibility = View.GONE
        if(mediaName=="") {
            setButtonsVisible(cardId)
        }
        else object : CountDownTimer(1000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                val videoPath = baseContext.filesDir.toString() + "/lm/" + mediaName
                println("showCardMedia: $videoPath")
                val videoFile = File(videoPath)
                if (videoFile.exists()) {
                    cardVideo.setVideoPath(videoPath)
                    cardVideo.start()
                }
                cardVideo.visibility = View.VISIBLE
                setButtonsVisible(cardId)
            }
        }.start()
    }

    private fun setButtonsVisible(cardId: Int){
        if(cardId<0) return;
        // There are three states. With media, only trash shows, to remove it. With an image of its
        // own but no media, trash and video show, so a video can be added on top of the image.
        // With the default image, camera and photo show.
        val imgName = user.customcard[cardId].img
        if(user.customcard[cardId].mediaName != ""){
            trashImg.visibility = View.VISIBLE
            cameraImg.visibility = View.GONE
            photoImg.visibility = View.GONE
            videoImg.visibility = View.GONE
        }
        else if(imgName != "custom-card") {
            trashImg.visibility = View.VISIBLE
            cameraImg.visibility = View.GONE
            photoImg.visibility = View.GONE
            videoImg.visibility = View.VISIBLE
        }
        else{
            trashImg.visibility = View.GONE
            cameraImg.visibility = View.VISIBLE
            photoImg.visibility = View.VISIBLE
            videoImg.visibility = View.GONE
        }
    }

    private fun onClickTrash(){
        println("Trash click")
        val mediaName = user.customcard[cardId].mediaName
        val imgName = user.customcard[cardId].img

        // If media is present, trash clears it and keeps the image; only when there is no media
        // does it reset the image. With neither, nothing happens.
        if(mediaName != ""){
            eraseStorageMedia()
        }
        else if(imgName!="custom-card"){
            erasePreviousPhoto()
        }
    }

    private fun onClickCamera(){
        println("Camera click")
        takePhotoCamera()
    }

    private fun onClickPhoto(){
        println("Photo click")
        choosePhotoGallery()
    }

    private fun onClickVideo(){
        println("Video click")
        chooseVideoGallery()
    }

    private fun choosePhotoGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_IMAGE)
    }
    private fun chooseVideoGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "video/*"
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_VIDEO)
    }

    private fun takePhotoCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app handles the capture intent, the click does nothing.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every branch needs RESULT_OK, so a cancelled picker or camera leaves the card unchanged.
        // A result without a uri is ignored as well.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_IMAGE) {
            if (data != null && data.data != null) {
                val photoUri: Uri = data.data!!
                photoUriToFile(photoUri)
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_VIDEO) {
            if (data != null && data.data != null) {
                val videoUri: Uri = data.data!!
                videoUriToFile(videoUri)
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            // Without an output uri, the camera app returns only a small thumbnail bitmap in the
            // "data" extra, and that thumbnail is what gets saved.
            val bitmap = data?.extras?.get("data") as Bitmap?
            if (bitmap != null) setNewPhoto(bitmap)
        }
    }

    private fun setNewPhoto(bmp: Bitmap) {
        // The bitmap is written to a file first. erasePreviousPhoto then resets and saves the
        // card, clearing any media, before the new path is set and saved again.
        val filesPath: String = Util().bitmapToFile(bmp,baseContext)
        erasePreviousPhoto()
        val customcard: CustomCard = user.customcard[cardId]
        customcard.img = filesPath
        CustomCollection().updateCustomCard(cardId, customcard)
        // The user is reloaded so that later reads by cardId see the card as it was stored.
        user = CustomCollection().getUser()
        setCardView(cardId)
    }

    /**
     * Loads a bitmap from the specified uri.
     *
     * @param imageUri imageUri of the photos file
     * @return Bitmap of photo specified by the uri, or null if it can't be read
     */
    private fun imageUriToBitmap(imageUri: Uri): Bitmap? {
        try {
            val contentResolver = baseContext.contentResolver ?: return null
            val inputStream = contentResolver.openInputStream(imageUri) ?: return null
            // use closes the stream even when decoding throws; decodeStream gives null for data it
            // cannot decode, which is passed on as the result.
            return inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            Log.e("CardViewActivity", "IOException while loading augmented image from storage", e)
            return null
        }
    }

    private fun photoUriToFile(photoUri: Uri) {
        // Same order as setNewPhoto: the picked image is copied into app storage before the old
        // card state is reset.
        val filesPath: String =Util().photoToFile(photoUri,baseContext)
        erasePreviousPhoto()
        val customcard: CustomCard = user.customcard[cardId]
        customcard.img = filesPath
        CustomCollection().updateCustomCard(cardId, customcard)
        user = CustomCollection().getUser()
        setCardView(cardId)
    }

    private fun videoUriToFile(videoUri: Uri) {
        // No player when the video can't be opened, e.g. an unsupported format: the card stays as it is.
        val mp = MediaPlayer.create(baseContext,videoUri) ?: return
        // The duration is read from a temporary player that is released at once. A video longer
        // than 60000 ms returns without being saved, and the duration is kept for onResume's
        // alert.
        currentVideoDuration = mp.duration
        mp.release()
        println("Video Duration: $currentVideoDuration")
        if(currentVideoDuration>MAX_VIDEO_DURATION){
            return;
        }
        // The video is copied in and its path is stored as mediaName with type "video". The image
        // field is left alone, so the card can hold both.
        val filesPath: String =Util().videoToFile(videoUri,baseContext)
        println("Video copy: " + filesPath)
        val customcard: CustomCard = user.customcard[cardId]
        customcard.mediaName = filesPath
        customcard.mediaType = "video"
        CustomCollection().updateCustomCard(cardId, customcard)
        user = CustomCollection().getUser()
        setCardView(cardId)
    }

    /**
     * Resets the card to the default image and also clears any media, then saves, reloads and
     * redraws.
     */
    private fun erasePreviousPhoto(){
        val customcard: CustomCard = user.customcard[cardId]
        customcard.img = "custom-card"
        customcard.mediaName = ""
        customcard.mediaType = ""
        CustomCollection().updateCustomCard(cardId, customcard)
        user = CustomCollection().getUser()
        setCardView(cardId)
    }

    /**
     * Clears only the media and leaves the image field as it was, so trash falls back to the
     * card's image.
     */
    private fun eraseStorageMedia(){
        val customcard: CustomCard = user.customcard[cardId]
        customcard.mediaName = ""
        customcard.mediaType = ""
        CustomCollection().updateCustomCard(cardId, customcard)
        user = CustomCollection().getUser()
        setCardView(cardId)
    }

}

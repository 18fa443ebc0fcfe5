/*
 * Tracks printed cards with an ARCore session and keeps one VideoView sized over the tracked card.
 * After the camera permission is granted, startAr builds and configures the session on a posted
 * task, and resumeSession starts frameLoop. frameLoop calls onFrameUpdate about every 33 ms; that
 * call picks the video through playVideo and sizes it through fitVideo. Session, playingName and
 * videoSize are the state the frame loop shares across frames. onPause stops the loop before
 * pausing the session, and onResume can only restart a session that startAr has already built.
 */
package com.wellalio.wellalio.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.ar.core.AugmentedImage
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.wellalio.wellalio.R
import com.wellalio.wellalio.classes.ArImagesMng
import com.wellalio.wellalio.classes.CustomCollection
import com.wellalio.wellalio.classes.VideoScaleType
import java.io.File

/**
 * Plays a card's video over the printed card that the camera tracks. The image database names
 * each card by its mediaName, so the tracked image's name is the video's file under filesDir/lm.
 */
class ArVideoFragment : Fragment() {

    /**
     * Null until startAr's posted task runs; resumeSession and onFrameUpdate do nothing while it
     * is null.
     */
    private var session: Session? = null
    private lateinit var loadingText: TextView
    private lateinit var cardFrame: FrameLayout
    private lateinit var videoView: VideoView
    /**
     * Name of the image whose video is loaded in videoView; it is compared each frame so the same
     * card does not reload its file.
     */
    private var playingName: String? = null
    /**
     * Width and height of the loaded video, or null when its metadata gave none, in which case
     * fitVideo stretches the video to the card.
     */
    private var videoSize: Pair<Float, Float>? = null
    private val videoScaleType = VideoScaleType.CenterCrop

    /**
     * Reposts itself through the view after each update, so it stops once the view is gone or
     * removeCallbacks takes it off the queue.
     */
    private val frameLoop = object : Runnable {
        override fun run() {
            onFrameUpdate()
            view?.postDelayed(this, FRAME_MILLIS)
        }
    }

    /**
     * Registered at construction, because the Activity Result API only accepts launchers
     * registered before the fragment is created.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startAr()
        else Toast.makeText(requireContext(), getString(R.string.camera_permission_needed), Toast.LENGTH_LONG).show()
    }

    /**
     * cardFrame and videoView start at 0×0 and are only sized by fitVideo; cardFrame also stays
     * GONE until a card is first tracked.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        loadingText = TextView(context).apply { setText(R.string.loading_ar_img) }
        videoView = VideoView(context)
        cardFrame = FrameLayout(context).apply {
            visibility = View.GONE
            addView(videoView, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
        }
        return FrameLayout(context).apply {
            addView(cardFrame, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
            addView(loadingText, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startAr()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /** Builds the image database from the user's cards (loading_ar_img shows meanwhile) and starts tracking. */
    private fun startAr() {
        // Posted, so the work runs later on the main thread; if the view has already been
        // destroyed, view is null and nothing is scheduled.
        view?.post {
            val arSession = Session(requireContext())
            // A user who is not loaded yet gets an empty image database, so nothing can be
            // tracked.
            val cards = if (CustomCollection.isUserInitialized()) CustomCollection.user.customcard else emptyList()
            val config = Config(arSession)
            config.augmentedImageDatabase = ArImagesMng().generateArDB(arSession, cards, requireContext())
            arSession.configure(config)
            session = arSession
            loadingText.visibility = View.GONE
            // onResume may already have run while session was still null, and its resumeSession
            // returned early; this starts the session in that case.
            if (isResumed) resumeSession()
        }
    }

    override fun onResume() {
        super.onResume()
        resumeSession()
    }

    private fun resumeSession() {
        val arSession = session ?: return
        arSession.resume()
        // Removing before posting keeps a single loop when both onResume and startAr reach this
        // method.
        view?.removeCallbacks(frameLoop)
        view?.post(frameLoop)
    }

    override fun onPause() {
        super.onPause()
        // The loop is stopped first, so no update() reaches the session after it is paused.
        view?.removeCallbacks(frameLoop)
        session?.pause()
        videoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.close()
    }

    private fun onFrameUpdate() {
        // update() returns the newest camera frame; with no session yet, this frame is skipped.
        val frame = session?.update() ?: return
        for (image in frame.getUpdatedTrackables(AugmentedImage::class.java)) {
            // Only the image that owns the current video can pause it; a different card losing
            // tracking leaves the playing video alone.
            if (image.trackingState == TrackingState.TRACKING) playVideo(image)
            else if (image.name == playingName) videoView.pause()
        }
    }

    private fun playVideo(image: AugmentedImage) {
        // The tracked image's name is the file name under lm, for example "CUST-A.MP4" resolves to
        // filesDir/lm/CUST-A.MP4.
        val videoFile = File(requireContext().filesDir, "lm/" + image.name)
        // The path is set and the size read only when the tracked card changes; later frames of
        // the same card only refit and start.
        if (image.name != playingName) {
            videoView.setVideoPath(videoFile.path)
            playingName = image.name
            videoSize = readVideoSize(videoFile)
        }
        fitVideo(image)
        cardFrame.visibility = View.VISIBLE
        videoView.start()
    }

    /** The video's width and height from its metadata, read once per video; null when unknown. */
    private fun readVideoSize(videoFile: File): Pair<Float, Float>? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoFile.path)
            // Missing or non-numeric metadata turns into 0, which the next line maps to null.
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toFloatOrNull() ?: 0f
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toFloatOrNull() ?: 0f
            if (width > 0f && height > 0f) width to height else null
        } catch (e: RuntimeException) {
            null
        } finally {
            // Runs on every path, so the retriever's native resources are freed even after a
            // failure.
            retriever.release()
        }
    }

    /**
     * The card takes the largest centred area of its extent's aspect; the video is fitted to it by
     * videoScaleType (of unknown size, it fills the card), and the card's area clips what lies outside.
     */
    private fun fitVideo(image: AugmentedImage) {
        val root = requireView()
        // Example: an extent of 0.06 × 0.09 gives an aspect of 0.667. On a 1080×1920 root,
        // cardWidth is min(1080, 1280) = 1080 and cardHeight is 1620. For a 1920×1080 video,
        // CenterCrop takes max(0.5625, 1.5) = 1.5 and gives 2880×1620, while CenterInside takes
        // 0.5625 and gives 1080×607.
        val aspect = image.extentX / image.extentZ
        val cardWidth = minOf(root.width.toFloat(), root.height * aspect)
        val cardHeight = cardWidth / aspect
        var videoWidth = cardWidth
        var videoHeight = cardHeight
        videoSize?.let { (width, height) ->
            val scale = when (videoScaleType) {
                VideoScaleType.FitXY -> null
                VideoScaleType.CenterCrop -> maxOf(cardWidth / width, cardHeight / height)
                VideoScaleType.CenterInside -> minOf(cardWidth / width, cardHeight / height)
            }
            if (scale != null) {
                videoWidth = width * scale
                videoHeight = height * scale
            }
        }
        // toInt truncates, so each size can be up to one pixel under the computed float.
        cardFrame.layoutParams = FrameLayout.LayoutParams(cardWidth.toInt(), cardHeight.toInt(), Gravity.CENTER)
        videoView.layoutParams = FrameLayout.LayoutParams(videoWidth.toInt(), videoHeight.toInt(), Gravity.CENTER)
    }

    companion object {
        private const val FRAME_MILLIS = 33L
    }
}

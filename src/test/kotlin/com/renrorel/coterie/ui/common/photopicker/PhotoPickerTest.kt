/*
 * Exercises the photo and video picking screens under Robolectric. photosOnDevice writes small PNG
 * files into app folders and registers DevicePhotos as the MediaStore provider, which answers
 * every query with those paths, so the picker's grid lists exactly those files. Each test opens a
 * screen from the intent the previous screen started, taps through it, and passes results back by
 * hand with receiveResult. The recorder tests advance the main looper's clock to drive the
 * recording timer without real waiting.
 */
package com.renrorel.coterie.ui.common.photopicker

import com.renrorel.coterie.ui.tap
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.start.LocalServer
import com.renrorel.coterie.ui.AppScreens
import com.renrorel.coterie.ui.common.photopicker.ui.ListFragment
import com.renrorel.coterie.ui.AppScreens.app
import com.renrorel.coterie.ui.AppScreens.open
import com.renrorel.coterie.ui.AppScreens.waitFor
import com.renrorel.coterie.ui.editor.EditorScreens
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import com.renrorel.coterie.model.AttachmentVideo
import com.renrorel.coterie.ui.media.video.VideoFullActivity
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity

/** The photo picker (PickPhotoActivity, its grid and the preview), opened from the editor's image button. */
@RunWith(RobolectricTestRunner::class)
class PhotoPickerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = LocalServer.start()
    }

    /** Photos on the device (folder to name), as MediaStore lists them. */
    private fun photosOnDevice(vararg photos: Pair<String, String>): List<String> {
        // The storage permissions are granted up front, so the picker finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each pair becomes an 8×8 PNG in the app's external files folder named after the pair's
        // folder. The files exist on disk, not only as provider rows, and paths keeps the order in
        // which the pairs were given.
        DevicePhotos.paths = photos.map { (folder, name) ->
            val file = File(app.getExternalFilesDir(folder), name)
            file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        }
        // Registering the provider under MediaStore.AUTHORITY sends the app's media queries to
        // DevicePhotos. paths is set first because query reads it.
        Robolectric.setupContentProvider(DevicePhotos::class.java, MediaStore.AUTHORITY)
        return DevicePhotos.paths
    }

    private fun photoOnDevice(name: String): String = photosOnDevice("DCIM" to name)[0]

    /** The device's media store: the photos the test put there. */
    class DevicePhotos : ContentProvider() {
        /**
         * paths lives in the companion so the provider instance Robolectric creates sees what the
         * test set. It keeps the previous test's list until it is set again.
         */
        companion object { var paths = listOf<String>() }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE)).apply { paths.forEach { addRow(arrayOf(it, "image/png")) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Nothing is ever inserted, deleted or updated; writes return null or 0.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** The grid's cells of photos. */
    private fun cells(picker: PickPhotoActivity): List<View> {
        val grid = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // Only attached children are read, so cells scrolled out of the grid aren't counted. Other
        // kinds of cell are left out because only children whose root id is the photo cell's id
        // are kept.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.filter { it.id == R.id.gridImageContain }
    }

    /** The grid's cell of the one photo. */
    private fun cell(picker: PickPhotoActivity): View {
        // The grid fills only after the media query, so the test waits for it; on an empty grid,
        // first() would throw.
        waitFor("the photo in the grid") { cells(picker).isNotEmpty() }
        return cells(picker).first()
    }

    @Test
    fun aPickedPhotoGoesIntoTheEditor() {
        val path = photoOnDevice("beans.png")
        val editor = EditorScreens.openEditorFromFeed("studio", "Sketch Studio")
        editor.findViewById<View>(R.id.image_container).tap()
        // The image button launches the picker. Robolectric only records that intent, so the test
        // opens PickPhotoActivity from it.
        val pick = shadowOf(app).nextStartedActivity
        val picker = open(PickPhotoActivity::class.java, pick)
        // A tap on the cell's select area ticks the photo, while a tap on the cell itself opens
        // the preview, as the next test does.
        cell(picker).findViewById<View>(R.id.selectLayoutContain).tap()
        picker.findViewById<View>(R.id.viewAddClick).tap()

        assertEquals(true, picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        // The result carries the chosen paths as a serializable list under photosKey; with one
        // photo selected, it is a list holding that photo's path.
        assertEquals(listOf(path), result.getSerializableExtra(PhotoPicker.photosKey))
        // The picker's result is handed back to the editor under the same intent the editor
        // started, as the system would do.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).resultCode, result)
        assertEquals(1, editor.findViewById<KoalaRichEditorView>(R.id.editor).getImageCount())
    }

    @Test
    fun thePreviewPicksThePhotoItShows() {
        val path = photoOnDevice("peas.png")
        PhotoPickLauncher.PhotoPickBuilder(open(Activity::class.java, Intent()), "studio").start()
        val picker = open(PickPhotoActivity::class.java, shadowOf(app).nextStartedActivity)
        cell(picker).tap()
        val show = shadowOf(app).nextStartedActivity
        val preview = open(PickPhotoPreviewActivity::class.java, show)
        preview.findViewById<View>(R.id.select).tap()
        preview.findViewById<View>(R.id.done).tap()
        // The preview's result goes back to the picker by hand, and the picker then finishes with
        // the photo the preview selected.
        shadowOf(picker).receiveResult(show, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        assertEquals(true, picker.isFinishing)
        assertEquals(listOf(path), shadowOf(picker).resultIntent.getSerializableExtra(PhotoPicker.photosKey))
    }

    @Test
    fun aTopicsImageOpensInTheViewerOnItsPageAndATapClosesIt() {
        // The two image URLs point at the local server, and the second one is passed as the image
        // that was tapped.
        val images = listOf("a.png", "b.png").map { PhotoPreViewBean(System.getProperty("coterie.server") + "coterie/$it", "0") }
        // as a topic's image opens the viewer: on the image tapped
        PhotoPreviewActivity.start(open(Activity::class.java, Intent()), images, images[1].url)
        // Runs any main-thread work posted by start before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val viewer = open(PhotoPreviewActivity::class.java, shadowOf(app).nextStartedActivity)
        val pager = viewer.findViewById<ViewPager>(R.id.viewPager)
        // The viewer opens on the tapped image's index, 1, and its counter shows it one-based, as
        // 2/2.
        assertEquals(1, pager.currentItem)
        assertEquals("2/2", viewer.findViewById<android.widget.TextView>(R.id.pageText).text.toString())
        // The first attached page is tapped, and the viewer must then be finishing.
        pager.getChildAt(0).tap()
        assertEquals(true, viewer.isFinishing)
    }

    @Test
    fun aPickedVideosPreviewTakesItWithSure() {
        val picker = open(Activity::class.java, Intent())
        // as the picker's grid shows a device video
        VideoFullActivity.start(picker, "studio", File(app.cacheDir, "clip.mp4").path, VideoFullActivity.GALLERY_SOURCE)
        // nextStartedActivityForResult also gives the request code, which nextStartedActivity does
        // not.
        val show = shadowOf(picker).nextStartedActivityForResult
        assertEquals(PhotoPicker.videoRequestCode, show.requestCode)
        val preview = open(VideoFullActivity::class.java, show.intent)
        preview.findViewById<View>(R.id.sure).tap()
        assertEquals(true, preview.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(preview).resultCode)
    }

    @Test
    fun aTopicsVideoOpensInTheFullPlayer() {
        val video = AttachmentVideo().apply { id = "v1"; url = System.getProperty("coterie.server") + "vod/v1.mp4" }
        // An empty path with FEED_SOURCE and an attachment opens the player for a topic's video.
        VideoFullActivity.start(open(Activity::class.java, Intent()), "studio", "", VideoFullActivity.FEED_SOURCE, video)
        val player = open(VideoFullActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals(View.GONE, player.findViewById<View>(R.id.appbar).visibility)
        player.onBackPressed()
        assertEquals(true, player.isFinishing)
    }

    /** The album list (ListFragment) names the device's folders; a folder chosen there fills the grid with its photos alone. */
    @Test
    fun anAlbumChosenInTheListFillsTheGrid() {
        photosOnDevice("DCIM" to "oak.png", "Pictures" to "elm.png")
        PhotoPickLauncher.PhotoPickBuilder(open(Activity::class.java, Intent()), "studio").start()
        val picker = open(PickPhotoActivity::class.java, shadowOf(app).nextStartedActivity)
        // At first the grid shows the photos of both folders, one cell per path the provider
        // returns.
        waitFor("both photos in the grid") { cells(picker).size == 2 }
        picker.findViewById<View>(R.id.switchLayout).tap()
        // The album list is a fragment tagged with its class name and shown by the switch tap;
        // requireView throws if the fragment has no view yet.
        val albums = picker.supportFragmentManager.findFragmentByTag(ListFragment::class.java.name)!!.requireView()
        waitFor("the album list") { AppScreens.row(albums, "Pictures") != null }
        AppScreens.row(albums, "Pictures")!!.tap()

        // Choosing an album must both narrow the grid to its one photo and hide the list.
        waitFor("the album's photo alone") { cells(picker).size == 1 && albums.visibility != View.VISIBLE }
        assertEquals("Pictures", picker.findViewById<android.widget.TextView>(R.id.midTitle).text.toString())
    }

    /** A picker that doesn't ask for gifs leaves a device's gif out of its grid. */
    @Test
    fun aPickerWithoutGifsLeavesThemOut() {
        // The provider returns both files with the same mime type, yet the grid must keep only one
        // cell.
        photosOnDevice("DCIM" to "still.png", "DCIM" to "moving.gif")
        PhotoPickLauncher.PhotoPickBuilder(open(Activity::class.java, Intent()), "studio").start()
        val picker = open(PickPhotoActivity::class.java, shadowOf(app).nextStartedActivity)
        waitFor("the grid") { cells(picker).isNotEmpty() }
        assertEquals(1, cells(picker).size)
    }

    /** A video picker's camera cell opens the video recorder. */
    @Test
    fun aVideoPickersCameraCellOpensTheRecorder() {
        // CAMERA is granted along with storage, so a tap on the camera cell can go on to the
        // recorder.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        VideoPickLauncher.VideoPickBuilder(open(Activity::class.java, Intent()), "studio").start()
        val picker = open(PickPhotoActivity::class.java, shadowOf(app).nextStartedActivity)
        val grid = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
        // The camera cell is the attached child that holds iv_camera; this returns null until the
        // grid has one.
        fun camera() = (0 until grid.childCount).map { grid.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.iv_camera) != null }
        waitFor("the camera cell") { camera() != null }
        camera()!!.tap()
        // The ?. chain makes a missing launch fail the assertion with null instead of throwing.
        assertEquals(com.renrorel.coterie.ui.media.video.RecordVideoActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    /** The video recorder, opened as a picker's camera cell opens it, with the camera and microphone allowed. */
    private fun recorder(): com.renrorel.coterie.ui.media.video.RecordVideoActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val picker = open(Activity::class.java, Intent())
        com.renrorel.coterie.ui.media.video.RecordVideoActivity.start(picker, "studio")
        // The recorder's intent is taken from the launching activity's own shadow.
        val recorder = open(com.renrorel.coterie.ui.media.video.RecordVideoActivity::class.java, shadowOf(picker).nextStartedActivity)
        return recorder
    }

    /** The recorder (opened as the camera cell opens it): a clip of over 3 seconds goes on to its preview. */
    @Test
    fun aRecordedClipGoesOnToItsPreview() {
        val recorder = recorder()
        val bar = recorder.findViewById<View>(R.id.bar)
        // The first tap on the bar starts recording, and the second tap stops it.
        bar.tap()
        // Advancing the main looper by 4.5 seconds runs the timer's ticks. The shown time counts
        // whole seconds, so it reads 00:04.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4500))
        assertEquals("00:04", recorder.findViewById<android.widget.TextView>(R.id.time).text.toString())
        bar.tap()
        val preview = shadowOf(recorder).nextStartedActivity
        assertEquals(VideoFullActivity::class.java.name, preview.component!!.className)
        assertEquals(VideoFullActivity.RECORD_SOURCE, preview.getStringExtra(VideoFullActivity.comeFromKey))
        // The stopped clip enters the selection with a duration of 4.0, which matches the whole
        // seconds shown.
        assertEquals(4.0, com.renrorel.coterie.ui.common.photopicker.helper.PickHelper.selectedVideos().single().duration, 0.0)
    }

    /** At a minute the recorder stops and asks; going on previews the clip as a minute long. */
    @Test
    fun aClipStopsAtAMinuteAndGoesOnToItsPreviewWhenAsked() {
        val recorder = recorder()
        recorder.findViewById<View>(R.id.bar).tap()
        // 63 seconds runs past the minute. The timer stops at 60, shows 01:00 and asks whether to
        // go on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(63))
        assertEquals("01:00", recorder.findViewById<android.widget.TextView>(R.id.time).text.toString())
        // Presses the dialog button labelled with the platform's OK text.
        com.renrorel.coterie.space.SpaceKit.click(recorder, recorder.getString(android.R.string.ok))
        assertEquals(VideoFullActivity::class.java.name, shadowOf(recorder).nextStartedActivity.component!!.className)
        assertEquals(60.0, com.renrorel.coterie.ui.common.photopicker.helper.PickHelper.selectedVideos().single().duration, 0.0)
    }

    /** Cancelled at the minute, the recorder records again from 00:00. */
    @Test
    fun aClipCancelledAtAMinuteLetsTheUserRecordAgain() {
        val recorder = recorder()
        val bar = recorder.findViewById<View>(R.id.bar)
        bar.tap()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(63))
        // Cancels at the limit. The next tap must start a fresh clip from 00:00, so 4.5 more
        // seconds read 00:04 rather than a time past the minute.
        com.renrorel.coterie.space.SpaceKit.click(recorder, recorder.getString(android.R.string.cancel))
        bar.tap()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4500))
        assertEquals("00:04", recorder.findViewById<android.widget.TextView>(R.id.time).text.toString())
    }
}

/*
 * Gets an image from the photo picker, the older gallery pick, the camera or a chooser that offers
 * camera and file picking. Each flow runs inside a host activity started by HiveUiActivity.launch,
 * and an OnActivityLifecycle object holds the flow's state and handles the host's callbacks. The
 * picker, gallery and camera flows pass the chosen URI to getPictureCallback, which reads the
 * rotation and size, decodes a downscaled bitmap, rotates it, compresses it and Base64-encodes it
 * for a HivePictureResultListener. The chooser flow gives only a URI to a ChooserResultListener.
 * Each flow clears its isInProgress flag once it reports, so onDestroy sends a failure only when
 * nothing has been reported yet.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no fields; each call builds its own lifecycle object, so separate flows keep separate
 * state.
 */
object HivePicture {
    /**
     * PickVisualMedia
     */
    fun getPictureFromPhotoPicker(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        // The host activity is finished after every outcome, so it exists only while the picker is
        // open.
        val lifecycle = object : OnActivityLifecycle() {
            // Stays true from launch until a result or a launch failure is reported; onDestroy
            // reads it to find a host that was destroyed before the picker returned.
            private var isInProgress = true

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // Registering in onCreate keeps the androidx rule that result launchers are
                // registered before the activity is started. The callback gets null when the user
                // backs out without choosing.
                val activityResultLauncher = (activity as AppCompatActivity).registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                    isInProgress = false
                    if (null != uri) {

                        LoggerImpl.d("[HivePicture] PhotoPicker - Selected URI: $uri")
                        LoggerImpl.d("[HivePicture] ALBUM ExternalStorageState : " + Environment.getExternalStorageState())

                        val response = StringBuilder()
                        try {
                            // getPictureCallback throws on an unreadable URI, a null cursor, an
                            // unknown scheme or a failed decode; any Throwable, errors included,
                            // becomes a failure result with null data.
                            response.append(getPictureCallback(activity, uri, maxLongSize, outputFileType, quality))
                            listener.onHivePictureResult(ResultAPI(), response.toString())
                        } catch (e: Throwable) {
                            LoggerImpl.w("[HivePicture] ALBUM Failed : " + e.localizedMessage)
                            listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.localizedMessage), null)
                        }
                    } else {
                        LoggerImpl.d("[HivePicture] PhotoPicker - No media selected")
                        // -6 is sent in every cancel branch of this object, apart from
                        // RESULT_COMMON_UNKNOWN, which marks real failures.
                        listener.onHivePictureResult(ResultAPI(-6, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery), null)
                    }

                    activity.finish()
                }

                // launch can throw when nothing handles the request; the user then sees a toast
                // and the listener gets a failure.
                try {
                    activityResultLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                } catch (e: Throwable) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.localizedMessage), null)
                    activity.finish()
                }
            }

            // If the host is destroyed while the picker is still open, the listener still gets a
            // failure, so the caller is not left waiting.
            override fun onDestroy(activity: Activity) {
                if(isInProgress) {
                    listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, lifecycle)
    }
    /**
     * Intent.ACTION_PICK
     */
    @Deprecated(message = "Override function", replaceWith = ReplaceWith("getPictureFromPhotoPicker"))
    fun getPictureFromGallery(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        // Has the same shape as the photo picker flow, but uses startActivityForResult and
        // onActivityResult instead of a registered launcher.
        val lifecycle = object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_ALBUM = 0xa1b0
            private var isInProgress = true

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                val intent = Intent(Intent.ACTION_PICK)
                // This MIME type selects the image directory of the media provider for
                // ACTION_PICK.
                intent.type = "vnd.android.cursor.dir/image"
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                try {
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.localizedMessage), null)
                    activity.finish()
                }
            }

            // Any result code other than RESULT_OK is reported as -6. An OK result without a data
            // URI throws below and so is reported as a failure.
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false

                LoggerImpl.d("ALBUM ExternalStorageState : " + Environment.getExternalStorageState())

                val response = StringBuilder()
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val photoUri = data?.data
                        if (data == null || photoUri == null) {
                            throw Exception("ALBUM Intent data is null")
                        }
                        response.append(getPictureCallback(activity, photoUri, maxLongSize, outputFileType, quality))
                        listener.onHivePictureResult(ResultAPI(), response.toString())
                    } catch (e: Exception) {
                        LoggerImpl.w("ALBUM Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, e.localizedMessage), null)
                    }
                } else {
                    LoggerImpl.d(null, "ALBUM Canceled : ")
                    listener.onHivePictureResult(ResultAPI(-6, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery), null)
                }

                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                if(isInProgress) {
                    listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, lifecycle)
    }

    fun getPictureFromCamera(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        // The camera writes directly into imageTemp, so the file and its URI are made in onCreate
        // and kept as fields for onActivityResult.
        val lifecycle = object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_CAMERA = 0xca00
            private var isInProgress = true

            lateinit var imageTemp : File
            lateinit var mImageCaptureUri : Uri

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                try {
                    // The file is made in the app's external files directory so the camera app can
                    // be given a URI to it.
                    imageTemp = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))

                    mImageCaptureUri =if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", imageTemp)
                    } else {
                        Uri.fromFile(imageTemp)
                    }
                    // deleteOnExit is only a fallback; the file is also deleted explicitly once a
                    // result arrives.
                    imageTemp.deleteOnExit()

                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.localizedMessage), null)
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                val response = StringBuilder()
                // Switching back to a file URI makes getPictureCallback take its file branch,
                // which reads the rotation from EXIF.
                mImageCaptureUri = Uri.fromFile(imageTemp)
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        response.append(getPictureCallback(activity, mImageCaptureUri, maxLongSize, outputFileType, quality))
                        listener.onHivePictureResult(ResultAPI(), response.toString())
                    } catch (e: Exception) {
                        LoggerImpl.w("Camera Capture Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, e.localizedMessage), null)
                    }
                } else {
                    LoggerImpl.d(null, "Camera Capture Canceled : ")
                    listener.onHivePictureResult(ResultAPI(-6, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera), null)
                }

                // The file is deleted on every outcome, after the listener has already received
                // the encoded image, so nothing reads it later.
                mImageCaptureUri.path?.let {
                    val file =File(it)
                    LoggerImpl.d("file.exists() : " + file.exists())
                    LoggerImpl.d("file.delete() : " + file.delete())
                }
                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                if(isInProgress) {
                    listener.onHivePictureResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, lifecycle)
    }

    fun getPictureFromChooser(
        listener: ChooserResultListener
    ) {
        // Offers a camera capture next to a content picker and returns a URI instead of encoded
        // data, so the caller reads the image itself.
        val lifecycle = object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_CHOOSER = 0xba00
            private val IMAGE_TYPE = "image/*"
            private var isInProgress = true

            // Set in onCreate and returned when the chooser comes back OK without a data URI.
            var mImageCaptureUri : Uri? = null
            private var mImageTempFile: File? = null
            // Becomes true once the capture URI is given to the listener; the temporary file is
            // then kept because the caller still has to read it.
            private var isCaptureDelivered = false

            // Copies the bytes behind a document URI into a new temporary file and returns a URI
            // for the copy: a FileProvider URI on N and later, a file URI before that. A null
            // input, a null stream or any logged exception returns null, which onActivityResult
            // passes on with a success ResultAPI.
            private fun convertDocumentUriToContentUri(activity: Activity, documentUri: Uri?): Uri? {
                try {
                    if (documentUri == null) {
                        LoggerImpl.d("[HivePicture] convertDocumentUriToContentUri param's documentUri is null")
                        return null
                    }

                    val inputStream = activity.contentResolver.openInputStream(documentUri)
                    if (inputStream != null) {
                        // No directory is given, so the copy goes to the default temporary
                        // directory. It is not deleted here, and it outlives this call so the
                        // caller can read it.
                        inputStream.use { input ->
                            val imageTemp = File.createTempFile("tmp_", ".jpeg")
                            FileOutputStream(imageTemp).use { output ->
                                val buffer = ByteArray(1024)
                                var bytesRead: Int
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream; a 2500-byte image, for example, takes reads of 1024,
                                // 1024 and 452 bytes.
                                while (input.read(buffer).also { bytesRead = it } > 0) {
                                    output.write(buffer, 0, bytesRead)
                                }
                            }

                            val contentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", imageTemp)
                            } else {
                                Uri.fromFile(imageTemp)
                            }

                            return contentUri ?: run {
                                LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
                                null
                            }
                        }
                    } else {
                        LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri exception: ${e.message}")
                }
                return null
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                try {
                    val intents = mutableListOf<Parcelable>()

                    // Made before the chooser opens because the camera choice needs its output URI
                    // up front.
                    val mImageTemp = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))

                    mImageCaptureUri =if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".provider", mImageTemp)
                    } else {
                        Uri.fromFile(mImageTemp)
                    }
                    mImageTemp.deleteOnExit()
                    mImageTempFile = mImageTemp

                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    intents.add(cameraIntent)

                    // CATEGORY_OPENABLE limits the choices to images that can be opened as a
                    // stream. This is the chooser's main intent, and the camera intent is added as
                    // an extra initial choice.
                    val getAlbumIntent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(IMAGE_TYPE)

                    val chooser = Intent(Intent.ACTION_CHOOSER)
                    chooser.putExtra(Intent.EXTRA_INTENT, getAlbumIntent)
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                    activity.startActivityForResult(chooser, REQUEST_CODE_PICK_FROM_CHOOSER)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onChooserResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, e.localizedMessage), null)
                    activity.finish()
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Tried in order: a document URI is copied, any other data URI is passed
                        // on as is, and an OK result with no data counts as a camera capture,
                        // because the camera writes to EXTRA_OUTPUT and the result usually carries
                        // no data. The else branch returns null when no capture URI was set.
                        val finalUri = when {
                            data?.data != null && DocumentsContract.isDocumentUri(activity, data.data) -> {
                                LoggerImpl.d("[HivePicture] getPictureFromChooser return newUri")

                                convertDocumentUriToContentUri(activity, data.data)
                            }
                            data?.data != null && !DocumentsContract.isDocumentUri(activity, data.data) -> {
                                LoggerImpl.d("[HivePicture] getPictureFromChooser return data.data")
                                data.data
                            }
                            mImageCaptureUri != null -> {
                                isCaptureDelivered = true
                                LoggerImpl.d("[HivePicture] getPictureFromChooser return mImageCaptureUri")
                                mImageCaptureUri
                            }
                            else -> {
                                LoggerImpl.d("[HivePicture] getPictureFromChooser return null")
                                null
                            }
                        }

                        listener.onChooserResult(ResultAPI(), finalUri)
                    } catch (e: Exception) {
                        LoggerImpl.w("Chooser Failed : " + e.localizedMessage)
                        listener.onChooserResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, e.localizedMessage), null)
                    }
                } else {
                    LoggerImpl.d(null, "Chooser Canceled : ")
                    listener.onChooserResult(ResultAPI(-6, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser), null)
                }

                // Deletes the capture file unless its URI was returned; a picked gallery image or
                // a cancel removes the unused file, while a camera result keeps it.
                mImageTempFile?.takeIf { !isCaptureDelivered }?.let {
                    val file = it
                    LoggerImpl.d("file.exists() : " + file.exists())
                    LoggerImpl.d("file.delete() : " + file.delete())
                }

                activity.finish()
            }

            override fun onDestroy(activity: Activity) {
                if(isInProgress) {
                    listener.onChooserResult(ResultAPI(ResultAPI.RESULT_COMMON_UNKNOWN, ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser, "HiveUiActivity destroy"), null)
                }
                super.onDestroy(activity)
            }
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, lifecycle)
    }

    /**
     * base64encodeString holds the encoded image on success and is null on every failure or
     * cancel.
     */
    interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    /**
     * uri is null on failure and on cancel. It can also be null alongside a success ResultAPI when
     * no URI could be produced.
     */
    interface ChooserResultListener {
        fun onChooserResult(result: ResultAPI, uri: Uri?)
    }

    /**
     * Turns an image URI into a Base64 string. Content URIs get their rotation from a MediaStore
     * query and their size from a bounds-only decode; file URIs get both from a bounds-only decode
     * plus EXIF. Then a scaled bitmap is decoded, rotated and compressed by getByteArrFromBitmap.
     * Any other scheme throws, and callers turn every exception into a failure result.
     */
    private fun getPictureCallback(
        activity: Activity,
        photoUri: Uri,
        maxLongSize: Int,
        outputFileType: String,
        quality: Int
    ): String {
        var rotate = 0

        LoggerImpl.d(photoUri.toString())

        val bitmapInfo = BitmapFactory.Options()
        if (photoUri.scheme?.contains("content") == true) {

            val proj = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT)

            try {
                // Persistable grants exist only for some URIs. A failure here is ignored, and
                // reading goes on with whatever grant the URI already carries.
                activity.contentResolver.takePersistableUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Throwable) { }

            val cursor: Cursor? = activity.contentResolver.query(photoUri, proj, null, null, null)

            if (null != cursor) {
                cursor.use {
                    // Only the first row is read. getColumnIndexOrThrow throws if the provider
                    // lacks a column, and the caller reports that exception as a failure.
                    it.moveToFirst()

                    it.getLong(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE))
                    it.getString(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE))
                    // The MediaStore ORIENTATION column already holds degrees, so it is used
                    // directly without EXIF mapping.
                    val columnMediaOrientation = it.getInt(it.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION))
                    rotate = columnMediaOrientation
                }
            } else {
                throw Exception("not found image.")
            }


            // A new Options has zero bounds, so this bounds-only decode fills outWidth and
            // outHeight without allocating pixels. use closes the stream, and the full decode
            // below opens a new one.
            if (0 == bitmapInfo.outWidth || 0 == bitmapInfo.outHeight) {
                val stream = activity.contentResolver.openInputStream(photoUri)
                stream?.use {
                    bitmapInfo.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(it, null, bitmapInfo)
                }
            }
        } else if (photoUri.scheme?.contains("file") == true) {
            bitmapInfo.inJustDecodeBounds = true
            // When decoding fails, BitmapFactory sets outWidth and outHeight to -1, and the EXIF
            // width and length replace them below.
            BitmapFactory.decodeFile(photoUri.path, bitmapInfo)

            val path = photoUri.path
            if (null != path) {
                val exif = ExifInterface(path)
                val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                rotate = getDegreeFromOrientation(exifOrientation)// orientation
                val exifWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                val exifHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                if (-1 == bitmapInfo.outWidth) {
                    bitmapInfo.outWidth = exifWidth
                }
                if (-1 == bitmapInfo.outHeight) {
                    bitmapInfo.outHeight = exifHeight
                }
            }
        } else {
            throw Exception("unknown uri scheme.$photoUri")
        }

        LoggerImpl.d("Bitmap original w : " + bitmapInfo.outWidth + " h :" + bitmapInfo.outHeight)

        // The target long side is clamped to 1..8192; maxLongSize 0 becomes 1, and 10000 becomes
        // 8192.
        val expectLongSize = min(max(1, maxLongSize), 8192).toFloat()
        val longScale = expectLongSize / bitmapInfo.outWidth
        val heightScale = expectLongSize / bitmapInfo.outHeight
        // Taking the smaller ratio keeps both sides within the target. With a target of 1024 on a
        // 4000x3000 image, 1024/4000 = 0.256 and 1024/3000 ≈ 0.341, so 0.256 is used and the
        // decode gives about 1024x768.
        val oranScale = min(longScale, heightScale)

        // BitmapFactory scales by inTargetDensity/inDensity, and 10000 keeps four digits of the
        // ratio, so 0.256 becomes 2560/10000. Images already within the target are decoded at full
        // size and never enlarged.
        if (oranScale < 1f) {
            bitmapInfo.inDensity = 10000
            bitmapInfo.inTargetDensity = (10000 * oranScale).toInt()
        }

        bitmapInfo.inJustDecodeBounds = false

        // A new stream is opened because the bounds decode used up the earlier one.
        val ips = activity.contentResolver.openInputStream(photoUri)
        val bitmap = BitmapFactory.decodeStream(ips, null, bitmapInfo)
        ips?.close()

        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)

        if (null == bitmap) {
            throw Exception("invalid bitmap.")
        }

        // This changes only the bitmap's declared density to the screen's dpi; the pixel size
        // stays as decoded.
        bitmap.density = metrics.densityDpi

        LoggerImpl.d("Bitmap (w:" + bitmap.width + ", h:" + bitmap.height + ") " + bitmap.rowBytes * bitmap.height + " bytes, Density : " + bitmap.density + " Picture Orientation is " + rotate)

        val out = if (rotate != 0) {
            getRotatedBitmap(bitmap, rotate)
        } else {
            bitmap
        }
        // NO_WRAP gives a single line with no line breaks.
        return String(Base64.encode(getByteArrFromBitmap(out, outputFileType, quality), Base64.NO_WRAP), Charsets.UTF_8)
    }

    /**
     * Only the three pure rotations map to degrees. Normal, undefined, mirrored and transposed
     * EXIF values give 0, so no rotation is applied for them.
     */
    private fun getDegreeFromOrientation(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Any type other than PNG or WEBP, including a blank one, encodes as JPEG. Quality is clamped
     * to 0..100, so 150 becomes 100, and lossless PNG ignores it. Returns null for a null bitmap
     * or an IOException, and an empty array for any other exception.
     */
    private fun getByteArrFromBitmap(bitmap: Bitmap?, outputFileType: String, quality: Int): ByteArray? {
        var result: ByteArray? = null

        var compressFormat = Bitmap.CompressFormat.JPEG
        if (outputFileType.isNotBlank()) {
            // Locale.US stops locale case rules, such as the Turkish dotted i in "webp", from
            // changing the match.
            when (outputFileType.uppercase(Locale.US)) {
                "PNG" -> compressFormat = Bitmap.CompressFormat.PNG
                "WEBP" -> compressFormat = Bitmap.CompressFormat.WEBP
            }
        }

        val realQuality = min(max(0, quality),100)

        try {
            if (null != bitmap) {
                ByteArrayOutputStream().use { baos ->
                    bitmap.compress(compressFormat, realQuality, baos)
                    result = baos.toByteArray()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            result = ByteArray(0)
        }
        return result
    }

    /**
     * Rotates about the centre, and createBitmap sizes the result to the rotated bounds, so 90
     * degrees turns 4000x3000 into 3000x4000; filter=true smooths the resampling. The source is
     * recycled only when a new bitmap comes back, and on OutOfMemoryError the unrotated source is
     * returned.
     */
    private fun getRotatedBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        var target: Bitmap? = bitmap
        if (degrees != 0 && bitmap != null) {
            val m = Matrix()
            m.setRotate(degrees.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
            try {
                target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                if (bitmap != target) {
                    bitmap.recycle()
                }
            } catch (e: OutOfMemoryError) {
                LoggerImpl.w("getRotatedBitmap Failed. out if Memory")
            }
        }
        return target
    }
}

/*
 * Checks email text, splits file paths into name and extension, and keeps strings and booleans in
 * an activity's private preferences. It also saves media into an "lm" folder under the app's files
 * directory. Each saved image or video gets a random "CUST-" name, and only that name is returned.
 * imgNameToBitmap later looks up such a name in the same folder. Copy errors are printed rather
 * than thrown, so callers still receive the generated name.
 */
package com.wellalio.wellalio.classes

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.regex.Pattern

class Util {

    private val EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+"
    )

    fun isValidEmail(email: String): Boolean {
        // matches() requires the whole string to fit, so surrounding spaces make it fail.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches()
    }

    fun getFileNameFromPath(path: String):String{
        // For "/x/clip.mp4" this gives "clip.mp4"; the next two methods give "clip" and "mp4".
        return File(path).name
    }

    fun getFileNameNoExtFromPath(path: String):String{
        return File(path).nameWithoutExtension
    }

    fun getFileExtFromPath(path: String):String {
        return File(path).extension
    }

    fun savePref( activity: Activity, key: String, value:String){
        // getPreferences is scoped to this activity, so the read methods must be given the same
        // activity to see the value.
        var preferences = activity.getPreferences(Context.MODE_PRIVATE)
        if(preferences==null){return}
        var editor = preferences.edit()
        editor.putString(key, value)
        // commit writes synchronously before returning.
        editor.commit()
    }

    fun readStringPref( activity: Activity, key: String): String?{
        var preferences = activity.getPreferences(Context.MODE_PRIVATE) ?: return null
        return preferences.getString(key,null)
    }

    fun readBooleanPref( activity: Activity, key: String): Boolean?{
        var preferences = activity.getPreferences(Context.MODE_PRIVATE) ?: return null
        // A key that was never saved reads as false rather than null.
        return preferences.getBoolean(key,false)
    }

    fun imgNameToBitmap(imgName:String, context:Context):Bitmap?{
        var folderPath = context.filesDir.toString()
        // This is the same "lm" subfolder that the save methods write into.
        var imgPath = folderPath+"/lm/"+imgName
        System.out.println("showCardImage: "+imgPath)

        if(File(imgPath).exists()) {
            return BitmapFactory.decodeFile(imgPath)
        }
        else{
            return null
        }

    }
    fun bitmapToFile(bmp:Bitmap,context: Context): String{
        var imgName = "CUST-"+UUID.randomUUID()
        var file = File(context.filesDir, "lm/"+imgName)

        if(!file.createNewFile()) {
            file.deleteOnExit()
            file.createNewFile()

        }
        try {
            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()

        }
        return imgName
    }

    fun  photoToFile(photoUri:Uri,context: Context):String{


        var imgName = "CUST-"+UUID.randomUUID()
        var file = File(context.filesDir, "lm/"+imgName)

        if(!file.createNewFile()) {
            file.deleteOnExit()
            file.createNewFile()

        }
        try {
            val inputStream = context.contentResolver.openInputStream(photoUri)
            val out = FileOutputStream(file)
            val buf = ByteArray(1024)
            var len: Int
            // With no stream, the empty file is removed and "" is returned instead of a name.
            if(inputStream==null){out.close(); file.delete(); return ""}
            // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
            while (inputStream.read(buf).also { len = it } > 0) {
                out.write(buf, 0, len)
            }
            out.flush()
            inputStream.close()
            out.close()

        } catch (e: IOException) {
            e.printStackTrace()

        }

        return imgName
    }





    fun videoToFile(videoUri:Uri,context: Context):String{

        // Unlike images, video names carry an ".MP4" suffix, and that suffix is part of the
        // returned name.
        var videoName= "CUST-"+UUID.randomUUID()+".MP4"
        var file = File(context.filesDir, "lm/"+videoName)

        if(!file.createNewFile()) {
            file.deleteOnExit()
            file.createNewFile()

        }
        try {
            val inputStream = context.contentResolver.openInputStream(videoUri)
            val out = FileOutputStream(file)
            val buf = ByteArray(1024)
            var len: Int
            if(inputStream==null){out.close(); file.delete(); return ""}
            while (inputStream.read(buf).also { len = it } > 0) {
                out.write(buf, 0, len)
            }
            out.flush()
            inputStream.close()
            out.close()

        } catch (e: IOException) {
            e.printStackTrace()

        }

        return videoName
    }


}

/*
 * Loads the current track's embedded cover picture on a worker thread and, back on the UI thread,
 * shows a blurred copy of it in two image views. The picture is read from the static metadata
 * retriever in PlaybackService. Any exception from that read, or a picture that does not decode,
 * makes doInBackground return null. onPostExecute uses the result to choose between showing
 * blurred art on black backgrounds and showing no image on dark grey backgrounds. blur runs a
 * RenderScript Gaussian blur and destroys every RenderScript object it creates before it returns.
 */
package com.lantanor.truesymphonymusicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BackgroundArtTask extends AsyncTask<Void, Void, Bitmap> {
    private ImageView backgroundArt;
    private ImageView libraryBg;
    private RelativeLayout layoutLibrary;
    private Context context;
    /**
     * Radius passed to ScriptIntrinsicBlur; 25 is the largest radius that intrinsic accepts.
     */
    private static final float BLUR_RADIUS = 25f;
    /**
     * Raw picture bytes kept between the read and the decode; null means the track has no picture
     * or the read failed.
     */
    private byte[] data = null;

    BackgroundArtTask(Context context,ImageView backgroundArt,ImageView libraryBg,RelativeLayout layoutLibrary){
        this.context = context;
        this.backgroundArt = backgroundArt;
        this.libraryBg = libraryBg;
        this.layoutLibrary = layoutLibrary;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            // The retriever is static and shared with PlaybackService, so this returns the picture
            // of whatever source it holds when this line runs, not when the task was created.
            data = PlaybackService.mediaMetadataRetriever.getEmbeddedPicture();
        }catch (Exception e){
            e.printStackTrace();
            data = null;
        }
        // A picture that does not decode is handled the same way too.
        Bitmap origPic = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if(origPic != null){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The picture is re-encoded as JPEG at quality 50 and decoded again. The returned
            // bitmap keeps the original width and height but now carries JPEG compression loss and
            // no transparency.
            origPic.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] byteArray = stream.toByteArray();
            return BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
        }else{
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread, so the views may be changed here. A null result covers three
        // cases: no picture, a read error and an undecodable picture.
        if(result != null) {
            layoutLibrary.setBackgroundColor(Color.rgb(0, 0, 0));
            backgroundArt.setBackgroundColor(Color.rgb(0,0,0));
            // Each view gets its own blur call, so the blur runs twice on the same input and the
            // two views hold separate bitmaps.
            backgroundArt.setImageBitmap(blur(result));

            libraryBg.setBackgroundColor(Color.rgb(0,0,0));
            libraryBg.setImageBitmap(blur(result));

        }else{
            // Resource id 0 clears the image so the grey background shows.
            backgroundArt.setImageResource(0);
            backgroundArt.setBackgroundColor(Color.rgb(48,48,48));

            libraryBg.setImageResource(0);
            libraryBg.setBackgroundColor(Color.rgb(48,48,48));

        }
    }

    //BlurBitmap
    private Bitmap blur(Bitmap image) {
        if (null == image) return null;

        // The output bitmap is a mutable copy with the input's size and config, so copyTo below
        // fits the allocation exactly and never writes into the input.
        Bitmap outputBitmap = image.copy(image.getConfig(), true);
        // A new RenderScript context is made on each call; it is destroyed below, together with
        // the allocations and the script, once the pixels have been copied out.
        final RenderScript renderScript = RenderScript.create(context);
        // tmpIn mirrors the bitmap, and tmpOut is created with the same type, so the blur output
        // matches outputBitmap in size and format.
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

        //Intrinsic Gausian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        // The copy must come before the destroy calls, because destroyed allocations can no longer
        // be read.
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();

        return outputBitmap;
    }

}

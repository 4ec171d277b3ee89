/*
 * Queries the device's external video store for files whose path contains the "Video Downloader"
 * folder name, newest first. It turns each cursor row into an unselected VideoModel carrying path,
 * title, duration, date taken and a File for that path. The finished list, possibly empty, is
 * handed to VideosView.setVideos in one call.
 */
package com.lanlevio.socialmedia.videodownloader.videos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class VideosPresenter {

    private VideosView view;
    private Context context;

    public VideosPresenter(VideosView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void fetchAllVideos() {
        ArrayList<VideoModel> videos = new ArrayList<>();
        // Only positions 0, 1, 3 and 4 are read below, so the column order here must stay in step
        // with those indexes.
        String[] projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_TAKEN};

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The Images.Media constants name the same _data and datetaken columns as their Video
        // counterparts.
        String whereClause = MediaStore.Images.Media.DATA + " like ? ";
        // Wildcards on both sides match the folder name anywhere in the path, for example
        // "/sdcard/Video Downloader/a.mp4".
        String[] whereArgs = new String[]{"%" + "Video Downloader" + "%"};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + ' ' + "DESC";

        // The query may return null, and then no rows are read and an empty list is still
        // delivered.
        Cursor cursor = context.getContentResolver().query(uri, projection, whereClause, whereArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are found by name from the projection, so a reordered cursor still reads
                // the right values.
                String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                String title = cursor.getString(cursor.getColumnIndex(projection[1]));
                VideoModel videoModel = new VideoModel();
                videoModel.setSelected(false);
                videoModel.setPath(path);
                videoModel.setName(title);
                videoModel.setDuration(cursor.getLong(cursor.getColumnIndex(projection[3])));
                videoModel.setDateTaken(cursor.getLong(cursor.getColumnIndex(projection[4])));

                videoModel.setFile(new File(path));
                videos.add(videoModel);
            }
            // Closed only after the loop has read every row.
            cursor.close();
        }

        // Called in every case, so the view always receives a list, empty when nothing matched.
        view.setVideos(videos);
    }


    private Bitmap getVideoThumbnail(String path) {
        Bitmap thumbnail = null;
        try {
            InputStream inputStream = new FileInputStream(path);
            thumbnail = BitmapFactory.decodeStream(inputStream);

            thumbnail = Bitmap.createScaledBitmap(thumbnail, 95, 95, false);

            ByteArrayOutputStream bytearroutstream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 10, bytearroutstream);
            byte[] arrayThumb = bytearroutstream.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Something did not work", "True");
        }
        return thumbnail;
    }


}

/*
 * Shows each VideoModel as a list row with its name, a preview loaded from the video file, a
 * formatted date and a readable duration. Tapping a row sends the video's path to
 * VideosView.playVideo. Tapping the options icon opens a popup menu whose share and delete items
 * pass that row's model to VideosView. The list and the VideosView are shared with the caller, and
 * every user action is forwarded to the view.
 */
package com.lanlevio.socialmedia.videodownloader.videos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlevio.socialmedia.videodownloader.R;
import com.lanlevio.socialmedia.videodownloader.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    /**
     * Stored as passed, not copied, so getItemCount and onBindViewHolder read whatever the list
     * holds at call time.
     */
    private ArrayList<VideoModel> allVideos;
    /**
     * Receives every row action: play, share and delete.
     */
    private VideosView view;
    /**
     * Used as the Glide context for thumbnails, while row inflation and popup menus take the
     * context of the view involved.
     */
    private Context context;

    public VideosAdapter(ArrayList<VideoModel> allVideos, VideosView view, Context context) {
        this.allVideos = allVideos;
        this.view = view;
        this.context = context;
    }

    /**
     * Looks up the row's child views once per holder so binding does not repeat findViewById, and
     * keeps the whole row in view to receive the play click.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView options, thumbnail;
        private TextView name, date, duration;
        private View view;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            options = itemView.findViewById(R.id.options);
            thumbnail = itemView.findViewById(R.id.thumb);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            duration = itemView.findViewById(R.id.duration);
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final VideoModel videoModel = allVideos.get(position);
        // A null entry skips binding entirely, so the holder keeps whatever it last displayed.
        if (videoModel != null) {
            holder.name.setText(videoModel.getName());
            // Loads the preview from the local file path, shows the launcher icon until it
            // arrives, then fades the image in.
            Glide.with(context).load(videoModel.getFile().getAbsolutePath()).placeholder(R.mipmap.ic_launcher).crossFade().into(holder.thumbnail);
            holder.date.setText(Utils.getDate(videoModel.getDateTaken()));
            holder.duration.setText(Utils.getReadableDuration(videoModel.getDuration()));

            // Listeners are set again on every bind so a recycled row acts on the model now at its
            // position, which the anonymous classes capture through the final videoModel.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.playVideo(videoModel.getPath());
                }
            });

            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new menu is built on each tap and anchored to the tapped options icon.
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.video_options, popup.getMenu());
                    popup.setOnMenuItemClickListener(new VideoMenuItemClickListener(videoModel));
                    popup.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return allVideos.size();
    }


    /**
     * Holds the model the popup was opened for, so the chosen action applies to that item even if
     * the row is rebound later.
     */
    private class VideoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        VideoModel videoModel;

        VideoMenuItemClickListener(VideoModel videoModel) {
            super();
            this.videoModel = videoModel;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returning true marks share or delete as handled, and any other item id falls through
            // to false.
            switch (item.getItemId()) {
                case R.id.share: {
                    view.shareVideo(videoModel);
                    return true;
                }
                case R.id.delete: {
                    view.deleteVideo(videoModel);
                    return true;
                }
            }
            return false;
        }
    }

}

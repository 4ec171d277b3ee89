/*
 * Shows the saved videos in a RecyclerView and serves as the view for VideosPresenter. Each resume
 * asks the presenter to fetch all videos, and setVideos refills the list the adapter was given,
 * then shows or hides the empty view. Sharing and playing hand other apps a FileProvider content
 * URI with read permission. Deleting removes the file and its MediaStore row, then fetches the
 * list again.
 */
package com.lanlevio.socialmedia.videodownloader.videos;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlevio.socialmedia.videodownloader.R;

import java.io.File;
import java.util.ArrayList;

public class VideosFragment extends Fragment implements VideosView {

    /**
     * Final and handed to the adapter once, so updates must change its contents in place rather
     * than replace the list.
     */
    private final ArrayList<VideoModel> allVideos = new ArrayList<>();
    private VideosAdapter adapter;
    private VideosPresenter presenter;
    private View emptyView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videos_view, container, false);
        emptyView = view.findViewById(R.id.empty_view);
        RecyclerView list = view.findViewById(R.id.videos_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideosAdapter(allVideos, this, getContext());
        list.setAdapter(adapter);
        presenter = new VideosPresenter(this, getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so videos downloaded while the user was away appear on return.
        presenter.fetchAllVideos();
    }

    @Override
    public void setVideos(ArrayList<VideoModel> videos) {
        // Cleared and refilled rather than reassigned, because the adapter holds this same list
        // object.
        allVideos.clear();
        allVideos.addAll(videos);
        adapter.notifyDataSetChanged();
        // e.g. an empty list from the presenter shows the empty view, and any non-empty list hides
        // it.
        if (allVideos.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    @Override
    public void shareVideo(VideoModel videoModel) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri(new File(videoModel.getPath())));
        // Without this grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share_video)));
    }

    @Override
    public void playVideo(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(new File(path)), "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public void deleteVideo(VideoModel videoModel) {
        videoModel.getFile().delete();
        // The MediaStore row is matched by its DATA column equal to the video's path; the refetch
        // that follows drops the video from the list.
        getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + " = ?", new String[]{videoModel.getPath()});
        presenter.fetchAllVideos();
    }

    @Override
    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    private Uri contentUri(File file) {
        // The authority is the package name plus ".provider", which has to match the FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
    }
}

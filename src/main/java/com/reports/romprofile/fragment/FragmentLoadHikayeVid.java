/*
 * Shows one video page of a story pager in a VideoView and moves to the next page when playback
 * completes. Playback is driven by visibility: setUserVisibleHint starts the video from the "url"
 * argument when the page becomes visible and stops it when hidden. onActivityCreated starts it at
 * once only when "first_video" marks this as the opening page.
 */
package com.reports.romprofile.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.reports.romprofile.HikayeActivity;
import com.reports.romprofile.R;

public class FragmentLoadHikayeVid extends FragmentLoad {
    private ImageView imageFrag;
    private String url;
    private View viewNext;
    private View viewPrev;
    private VideoView videoView;
    private ProgressBar progressBar;
    /**
     * Read from "first_video"; tells onActivityCreated to start playback without waiting for a
     * visibility hint.
     */
    private boolean firstIsVideo;

    @Override
    protected void onLazyLoad() { }

    @Override
    protected void initViews(View view) {
        imageFrag = view.findViewById(R.id.sListImage);
        viewNext = view.findViewById(R.id.sListViewNext);
        viewPrev = view.findViewById(R.id.sListViewPrev);
        videoView = view.findViewById(R.id.sListVideoView);
        progressBar = view.findViewById(R.id.sListProgress);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.url = arguments.getString("url");
            firstIsVideo = arguments.getBoolean("first_video");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pager_hikaye;
    }

    @Override
    protected boolean shouldReloadOnVisible() {
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.imageFrag.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        this.videoView.setVisibility(View.VISIBLE);

        // Otherwise playback waits for setUserVisibleHint(true); the stop branch only matters if
        // something is already playing.
        if (firstIsVideo) {
            this.videoView.setVideoPath(this.url);
            this.videoView.setOnCompletionListener(mediaPlayer -> ((HikayeActivity)requireActivity()).viewPagerNext());
            this.videoView.start();
        } else {
            if (this.videoView != null) {
                if (this.videoView.isPlaying()) this.videoView.stopPlayback();
            }
        }

        this.viewNext.setOnClickListener(view -> ((HikayeActivity)requireActivity()).viewPagerNext());
        this.viewPrev.setOnClickListener(view -> ((HikayeActivity)requireActivity()).viewPagerPrev());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (this.videoView != null) {
                // The path and completion listener are set again on every show, so the video
                // restarts from the start each time the page becomes visible.
                this.videoView.setVideoPath(this.url);
                this.videoView.setOnCompletionListener(mediaPlayer ->
                        ((HikayeActivity)requireActivity()).viewPagerNext());
                this.videoView.start();
            }
        } else {
            if (this.videoView != null) {
                if (this.videoView.isPlaying()) {
                    this.videoView.stopPlayback();
                }
            }
        }
    }

    /**
     * These overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onStart() { super.onStart(); }

}

/*
 * Shows one image page of a story pager. The URL comes from the "url" argument, is loaded into the
 * ImageView through Picasso, and the progress bar is hidden when loading ends. Side tap areas ask
 * HikayeActivity to move to the next or previous page.
 */
package com.reports.romprofile.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.reports.romprofile.HikayeActivity;
import com.reports.romprofile.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class FragmentLoadHikayeResim extends FragmentLoad {
    private ImageView imageFrag;
    private String url;
    private View viewNext;
    private View viewPrev;
    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    protected void onLazyLoad() { }

    @Override
    protected void initViews(View view) {
        imageFrag = view.findViewById(R.id.sListImage);
        viewNext = view.findViewById(R.id.sListViewNext);
        viewPrev = view.findViewById(R.id.sListViewPrev);
        videoView = view.findViewById(R.id.sListVideoView);
        progressBar = view.findViewById(R.id.sListProgress);
        // Without arguments url stays null, and onActivityCreated then calls startsWith on it.
        Bundle arguments = getArguments();
        if (arguments != null) this.url = arguments.getString("url");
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
        this.videoView.setVisibility(View.GONE);
        this.imageFrag.setVisibility(View.VISIBLE);
        // Only http and https URLs are handed to Picasso; any other value leaves the progress bar
        // showing and the image empty.
        if (this.url.startsWith("https://") || this.url.startsWith("http://")) {
            Picasso.get().load(this.url).into(this.imageFrag, new Callback() {
                @Override
                public void onSuccess() { progressBar.setVisibility(View.GONE); }
                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                    // The error message is shown as a long toast, and the progress bar is hidden
                    // before it so no spinner remains.
                    Toast.makeText(requireContext(),
                            getString(R.string.storie_load_error), Toast.LENGTH_LONG).show();
                }
            });
        }
        // These casts assume the host activity is HikayeActivity.
        this.viewNext.setOnClickListener(view -> ((HikayeActivity)requireActivity()).viewPagerNext());
        this.viewPrev.setOnClickListener(view -> ((HikayeActivity)requireActivity()).viewPagerPrev());
    }

}

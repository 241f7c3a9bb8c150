/*
 * Base fragment that inflates its layout once and defers loading until the fragment is both
 * visible and has a view. Both setUserVisibleHint and onActivityCreated call lazyloadData, so the
 * load runs on whichever event completes the conditions. shouldReloadOnVisible decides whether it
 * runs again on later visibility changes.
 */
package com.reports.romprofile.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class FragmentLoad extends Fragment {
    private View view;
    /**
     * Cleared by the first successful lazyloadData, so without reloads onLazyLoad runs at most
     * once per instance.
     */
    private boolean firstLoad = true;
    private boolean visibleToUser;

    protected abstract void initViews(View view);

    protected abstract int getLayoutId();

    protected abstract void onLazyLoad();

    /**
     * Whether to load again each time the fragment becomes visible.
     */
    protected abstract boolean shouldReloadOnVisible();

    /**
     * Calls onLazyLoad only if the fragment is visible, its view exists, and this is the first
     * load or reloads are allowed. For example, visible with a view but firstLoad false and no
     * reload returns early.
     */
    public void lazyloadData() {
        if (!(this.firstLoad || shouldReloadOnVisible()) || !this.visibleToUser || this.view == null) {
            return;
        }
        this.firstLoad = false;
        onLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        lazyloadData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lazyloadData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.view == null) {
            this.view = inflater.inflate(getLayoutId(), container,false);
            initViews(this.view);
        }
        return this.view;
    }
}

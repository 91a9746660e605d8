/*
 * Builds a page with a title bar over a WebView and loads the subclass's content once the view
 * exists. Titles reported by the page go through setTitle, which a subclass can override to keep
 * its own text. The WebView is destroyed when the view is torn down.
 */
package com.pelveren.lercenker.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelveren.lercenker.R;

/**
 * A page with a title bar (back icon and title) over a WebView. Subclasses say what to load; the
 * title follows the loaded page unless a subclass sets its own.
 */
public abstract class BaseWebFragment extends Fragment {

    protected WebView mWebView;
    protected TextView mTitleTV;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_base_web, container, false);
        mTitleTV = contentView.findViewById(R.id.base_web_title);
        mWebView = contentView.findViewById(R.id.base_web_view);
        // The back icon takes the same way as the Back key.
        contentView.findViewById(R.id.base_web_back).setOnClickListener(v -> requireActivity().onBackPressed());
        // With a WebViewClient set, link navigation stays inside this WebView instead of being
        // handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Goes through the overridable setTitle, so a subclass that overrides it can keep
                // its own title.
                setTitle(title);
            }
        });
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows whatever title the view has before loading starts; the page's own title replaces
        // it once onReceivedTitle fires.
        setTitle(mWebView.getTitle());
        loadUrl();
    }

    @Override
    public void onDestroyView() {
        // Destroyed before the parent class tears down the view; a new view creates a fresh
        // WebView in onCreateView.
        mWebView.destroy();
        super.onDestroyView();
    }

    /**
     * Loads the page into mWebView.
     */
    public abstract void loadUrl();

    public void setTitle(String title) {
        mTitleTV.setText(title);
    }
}

/*
 * Shows a web page inside a fragment. newInstance stores the url in the arguments bundle. Each
 * time the view is created, onCreateView builds a fresh WebView and loads the url read back from
 * that bundle.
 */
package com.blogspot.melvarex.radarauto.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the help page of the given url.
 */
public class HelpFragment extends Fragment {

    private static final String URL = "url";

    /**
     * Create the fragment through this method rather than the bare constructor. onCreateView reads
     * the URL key from the arguments, which a fragment built without them does not have.
     */
    public static HelpFragment newInstance(String url) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links open inside the fragment instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(URL));
        return webView;
    }
}

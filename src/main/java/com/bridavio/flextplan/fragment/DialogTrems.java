/*
 * Builds a full-screen dialog that loads a single url. The url travels in the arguments bundle, so
 * a fragment the system recreates still finds it.
 */
package com.bridavio.flextplan.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnolin.bridavio.R;

/**
 * Dialog showing the page at the given url (terms, offer conditions) in a WebView.
 */
public class DialogTrems extends DialogFragment {

    /**
     * Create the dialog through this factory and not the constructor, because onCreateView reads
     * the "url" argument and has no fallback when the arguments are missing.
     */
    public static DialogTrems newInstance(String url) {
        DialogTrems dialog = new DialogTrems();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        view.setBackgroundColor(Color.WHITE);

        WebView webView = view.findViewById(R.id.terms_WebView);
        // Links open inside the dialog rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog has its window, to stretch it to the full width and
        // height instead of the default dialog size.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}

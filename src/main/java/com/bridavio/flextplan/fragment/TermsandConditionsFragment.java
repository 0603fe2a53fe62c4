/*
 * Shows the terms and conditions from a bundled HTML asset in a WebView on a white background.
 */
package com.bridavio.flextplan.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalnolin.bridavio.R;

public class TermsandConditionsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms, container, false);
		view.setBackgroundColor(Color.WHITE);
		// Hides the host activity's bottom content and makes the reset icon invisible, so it keeps
		// its space while this screen is shown.
		this.getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        this.getActivity().findViewById(R.id.imageView_reset).setVisibility(View.INVISIBLE);
		
		WebView myWebView = view.findViewById(R.id.terms_WebView);
		myWebView.loadUrl("file:///android_asset/terms.html");
		return view;
	}
}

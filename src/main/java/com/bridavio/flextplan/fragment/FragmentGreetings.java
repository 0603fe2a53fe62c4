/*
 * Shows the success screen after verification. It hides the host activity's bottom bar and its
 * reset and drawer icons, then fills the message and button label from saved preferences. Tapping
 * the button starts HomeActivity and finishes the current activity.
 */
package com.bridavio.flextplan.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;

/**
 * Screen shown once the number is verified: the saved welcome text and a button that opens
 * HomeActivity and closes the start screen. Texts default as in SettingsApi.
 */
public class FragmentGreetings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_greetings, container, false);
        view.setBackgroundColor(Color.WHITE);

        // These views belong to the activity layout, not this fragment's, so they stay hidden
        // after this screen until other code shows them again.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);

        ((CTextView) view.findViewById(R.id.textView_greetings)).setText(SharedPrefs.getString(getActivity(), "dalnolin", "welcome_screen_text_content", "Registration successfully completed."));

        Button startButton = view.findViewById(R.id.button_start);
        // Both texts fall back to the given defaults when nothing is stored for their keys.
        startButton.setText(SharedPrefs.getString(getActivity(), "dalnolin", "success_button_text", "Let's Start"));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), HomeActivity.class));
                // finish runs after startActivity, so HomeActivity is launched first and the
                // finished activity is left out of the back history.
                getActivity().finish();
            }
        });
        return view;
    }
}

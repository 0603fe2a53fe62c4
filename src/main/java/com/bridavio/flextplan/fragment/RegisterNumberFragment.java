/*
 * Collects the phone number to register and hands it to PinVerificationFragment once the user
 * confirms it. The field starts from the last confirmed number saved in SharedPrefs, or "88", and
 * a text watcher keeps that prefix. Pressing the button checks the number's form and the network,
 * then shows a SweetAlertDialog. Its confirm action saves the number and replaces this fragment
 * with the PIN screen on the back stack. A clickable span in the notice text opens the terms
 * dialog, and taps on the layout or the text hide the keyboard.
 */
package com.bridavio.flextplan.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.dalnolin.bridavio.PinVerificationFragment;
import com.dalnolin.bridavio.R;

public class RegisterNumberFragment extends Fragment {
	/**
	 * Read by the validation, dialog and keyboard-hiding listeners created in onCreateView.
	 */
	private EditText numberField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_verification, container, false);
		rootView.setBackgroundColor(Color.WHITE);

		// Hides the host's bottom content, reset icon and drawer icon so this screen stands alone.
		getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);

		final Typeface plainTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF");
		Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");

		numberField = rootView.findViewById(R.id.edit_my_number);
		Button buttonGetPIN = rootView.findViewById(R.id.button_get_pin);


		// Restores the number saved on the last confirm, or "88" when none is saved, with the
		// cursor placed at the end.
		numberField.setText(SharedPrefs.getString(getActivity(), "dalnolin", "pref_temp_unregistered_number", "88"));
		Selection.setSelection(numberField.getText(), numberField.getText().length());
		numberField.setTypeface(plainTypeface);
		numberField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Deleting into the prefix resets the field to exactly "88", so erasing down to
				// "8" gives "88". The setText call re-enters this watcher, which then finds the
				// prefix and stops.
				if (!s.toString().startsWith("88")) {
					numberField.setText("88");
					Selection.setSelection(numberField.getText(), numberField.getText().length());
				}
			}
		});
		buttonGetPIN.setTypeface(boldTypeface);
		buttonGetPIN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Needs at least 13 characters starting with "8801", with no upper limit: "88"
				// fails, and "8801" plus nine digits passes.
				boolean validateMsisdn = numberField.getText().toString().length() >= 13 && numberField.getText().toString().startsWith("8801");
				if (validateMsisdn) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(numberField.getApplicationWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					if (AppUtils.isNetworkConnected(getActivity())) {
						SweetAlertDialog confirmDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
						confirmDialog.setTitleText(numberField.getText().toString());
						confirmDialog.setContentText("We will send a verification PIN \nto this number via SMS.");
						confirmDialog.setCancelText("CANCEL");
						confirmDialog.showCancelButton(true);

						confirmDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
							public void onClick(SweetAlertDialog dialog) {
								dialog.dismissWithAnimation();
							}
						});

						confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							public void onClick(SweetAlertDialog dialog) {
								dialog.dismiss();
								// Saved before moving on so that coming back to this screen
								// refills the same number.
								SharedPrefs.saveString(getActivity(), "dalnolin", "pref_temp_unregistered_number", numberField.getText().toString());
								Bundle args = new Bundle();
								args.putString("number", numberField.getText().toString());

								if (getActivity().getSupportFragmentManager() != null) {
									FragmentTransaction transaction = getActivity().getSupportFragmentManager()
											.beginTransaction();
									transaction.setCustomAnimations(
											R.anim.push_left_in, R.anim.push_left_out);
									PinVerificationFragment fragment = new PinVerificationFragment();
									fragment.setArguments(args);
									// getId() is this fragment's container, so the PIN screen
									// takes its place and Back returns here.
									transaction.replace(getId(), fragment);
									transaction.addToBackStack("purchase_verification_fragment");
									transaction.commitAllowingStateLoss();
								}
							}
						});

						confirmDialog.show();
					} else {
						Toaster.showNetworkError();
					}
				} else {
					numberField.setError("Enter correct number");
				}
			}
		});

		rootView.findViewById(R.id.number_verify_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(numberField.getWindowToken(), 0);
				}
			}
		});

		// The span offsets below index into this exact string, so changing the text means updating
		// 91 and 107 as well.
		SpannableString termsText = new SpannableString("Please verify your phone number to use \nDalnoLin. By selecting CONTINUE, you \nagree to our Terms of Service ");
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(numberField.getWindowToken(), 0);
				}
				if (getActivity().getSupportFragmentManager() != null) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					DialogTrems termsDialog = DialogTrems
							.newInstance("file:///android_asset/terms.html");
					termsDialog.show(fm, "dialog");
				}
			}

			// Keeps the span's colour but draws it without an underline.
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
		// Offsets 91 to 107, end exclusive, become clickable and take the top bar colour.
		termsText.setSpan(clickableSpan, 91, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsText.setSpan(new ForegroundColorSpan(AppUtils.getColorCompat(getActivity(), R.color.top_bar_color)), 91, 107,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final TextView termsTextView = rootView.findViewById(R.id.textView_verify_tearms);
		termsTextView.setText(termsText);
		// LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
		// hides the pressed background.
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsTextView.setHighlightColor(Color.TRANSPARENT);
		// Taps on the rest of the text only hide the keyboard.
		termsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(numberField.getWindowToken(), 0);
				}
			}
		});

		return rootView;
	}
}

/*
 * Main screen after setup, with a sliding navigation menu and a bundle summary that fragments fill
 * through showBundle. onCreate wires the toolbar, analytics, the summary text views and a
 * six-entry menu, then adds a PurchasePlanFragment on a fresh start and deletes purchase history
 * older than 90 days. Each menu click first pops the whole back stack, then either swaps the body
 * fragment or runs an action: a balance check through a background API call or a USSD call, or a
 * share chooser. Request code 607 ties checkBalanceViaUssd to onRequestPermissionsResult, which
 * calls it again once the call permission is granted. onBackPressed picks its action from the
 * fragments tagged "success" and "back", then the back stack, then a press-twice-to-exit rule.
 */
package com.dalnolin.bridavio;

import android.Manifest;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.adapter.NavigationListAdapter;
import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.fragment.PlanRechargeFragment;
import com.bridavio.flextplan.fragment.PurchaseHistoryFragment;
import com.bridavio.flextplan.fragment.PurchasePlanFragment;
import com.bridavio.flextplan.fragment.PurchaseVerificationFragment;
import com.bridavio.flextplan.fragment.SuccessFragment;
import com.bridavio.flextplan.fragment.TermsandConditionsFragment;
import com.bridavio.flextplan.model.BundleModel;
import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.BalanceApi;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends BaseUpdatableActivity {

	/**
	 * Static, so it holds the menu of the HomeActivity created most recently; each onCreate
	 * replaces it, and the menu click handlers reach it through HomeActivity.slidingMenu.
	 */
	public static SlidingMenu slidingMenu;

	public TextView savingsText;
	public CTextView bundlePriceText;
	public TextView bundleDetailsText;
	public Tracker tracker;
	private Toolbar toolbar;
	private FirebaseAnalytics firebaseAnalytics;


	private ExpandableListView menuList;
	private List<String> menuItems;
	private HashMap<String, List<String>> menuChildren;
	private NavigationListAdapter menuAdapter;
	/**
	 * The first back press at the root sets this and shows a toast; the next press at the root
	 * exits. Only the success and verification branches of onBackPressed clear it.
	 */
	private boolean exitPending = false;

	/**
	 * Prefixes "tel:" unless it is already there and encodes each '#' with Uri.encode, because a
	 * bare '#' would start the URI fragment and be cut off from the number. Example: "*121*12#"
	 * becomes "tel:*121*12%23".
	 */
	private static Uri toTelUri(String ussdCode) {
		String telUri = "";
		if (!ussdCode.startsWith("tel:")) {
			telUri += "tel:";
		}
		for (char c : ussdCode.toCharArray()) {
			if (c == '#') {
				telUri += Uri.encode("#");
			} else {
				telUri += c;
			}
		}
		return Uri.parse(telUri);
	}

	private void checkBalanceViaUssd() {
		// ACTION_CALL places the call at once, which needs CALL_PHONE; without it the code either
		// explains first or asks for the permission directly.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED) {
			Intent callIntent = new Intent(Intent.ACTION_CALL, toTelUri("*121*12#"));
			startActivity(callIntent);
		} else {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.CALL_PHONE)) {

				SweetAlertDialog consentDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
				consentDialog.setTitleText("Consent required");
				consentDialog.setContentText("Need your permission to check balance using USSD.");
				consentDialog.setCancelable(true);
				consentDialog.setCancelText("Cancel");
				consentDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						dialog.dismissWithAnimation();
					}
				});
				consentDialog.setConfirmText("OK");
				consentDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						// 607 must match the case in onRequestPermissionsResult, which retries the
						// balance check when the permission is granted.
						ActivityCompat.requestPermissions(HomeActivity.this,
								new String[]{Manifest.permission.CALL_PHONE},
								607);
						dialog.dismissWithAnimation();
					}
				});
				consentDialog.show();
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CALL_PHONE},
						607);
			}
		}
	}

	/**
	 * Counts the savings text up from 0 to the given value over 1000 ms, formatting each frame
	 * with R.string.savings.
	 */
	private void animateSavings(int savings) {
		ValueAnimator animator = new ValueAnimator();
		animator.setObjectValues(0, savings);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				savingsText.setText(String.format(getString(R.string.savings), valueAnimator.getAnimatedValue()));
			}
		});
		// Object values have no built-in evaluator, so this one interpolates ints and rounds.
		// Example: start 0, end 150, fraction 0.5 gives 75.
		animator.setEvaluator(new TypeEvaluator() {
			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				int startInt = (Integer) startValue;
				int endInt = (Integer) endValue;
				return Math.round(startInt + (endInt - startInt) * fraction);
			}
		});
		animator.setDuration(1000);

		animator.start();
	}

	/**
	 * SRC_ATOP recolors only the opaque pixels of the background, so the circle keeps its shape
	 * while taking the given color.
	 */
	private void tintCircle(View circle, int colorResource) {
		Drawable background = circle.getBackground();
		background.setColorFilter(AppUtils.getColorCompat(getApplicationContext(), colorResource),
				PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * When planFound is true, the model's values are shown. When it is false, the display is reset
	 * to zeros. The data and savings fields must parse as ints and price as a float, or
	 * NumberFormatException is thrown.
	 */
	public void showBundle(BundleModel bundleModel, boolean planFound) {

		if (planFound) {
			// Throws NumberFormatException if data, discount or priceWithSdVat does not parse, as
			// stated above; nothing is set for any field after the failing parse.
			String bundleDetailsString = AppUtils.formatDataSize(Integer.parseInt(bundleModel.data)) + " | "
					+ bundleModel.voice + " Mins | " + bundleModel.sms + " SMS";
			bundleDetailsText.setText(bundleDetailsString);

			bundlePriceText.setText(String.format(getString(R.string.bundle_price), Float.parseFloat(bundleModel.priceWithSdVat)));

			animateSavings(Integer.parseInt(bundleModel.discount));
		} else {
			// With no plan, the display resets to zeros, and animateSavings(0) sets the savings
			// text to 0 without a count-up.
			String bundleDetailsString = "0 MB | 0 Mins | 0 SMS";
			bundleDetailsText.setText(bundleDetailsString);

			bundlePriceText.setText(String.format(getString(R.string.bundle_price), 0f));

			animateSavings(0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (getSupportFragmentManager() != null) {

			// Results are forwarded only to the fragment tagged "success"; when it is absent,
			// nothing beyond the default handling receives them.
			SuccessFragment successFragment = (SuccessFragment) getSupportFragmentManager().findFragmentByTag("success");

			if (successFragment != null) {

				successFragment.onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	@Override
	public void onBackPressed() {

		// The checks run in order: success screen, then verification screen, then any back stack,
		// then the root exit rule.
		if (getSupportFragmentManager() != null) {
			SuccessFragment successFragment = (SuccessFragment) getSupportFragmentManager().findFragmentByTag("success");
			PurchaseVerificationFragment verificationFragment = (PurchaseVerificationFragment) getSupportFragmentManager().findFragmentByTag("back");
			if (successFragment != null) {
				exitPending = false;

				FragmentManager fragmentManager = getSupportFragmentManager();

				int count = fragmentManager.getBackStackEntryCount();

				// Each popBackStack call queues one pop, so calling it count times empties the
				// whole stack. The replace below is queued after those pops and runs last.
				for (int i = 0; i < count; ++i) {
					fragmentManager.popBackStack();
				}
				// ApiUrls.planScreenShown chooses between returning to the plan screen, tagged
				// "PurchasePlan", and the purchase history.
				if (ApiUrls.planScreenShown) {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
					fragmentTransaction.replace(R.id.body, new PurchasePlanFragment(), "PurchasePlan");
					fragmentTransaction.commit();
				}
				else{
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
					fragmentTransaction.replace(R.id.body, new PurchaseHistoryFragment());
					fragmentTransaction.commit();
				}
			} else if (verificationFragment != null) {
				exitPending = false;
				// Only one entry is popped here, and the activity stays open even when that
				// empties the stack.
				getSupportFragmentManager().popBackStack();

			} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				// With entries on the stack, the default handling pops the top one instead of
				// exiting.
				super.onBackPressed();
			} else {
				if (!exitPending) {
					exitPending = true;
					Toast.makeText(getApplicationContext(), "Press again to exit.", Toast.LENGTH_LONG).show();
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(null);

		// Initializer Analytics and send initial screen name
		MyApplication application = (MyApplication) getApplication();
		tracker = application.getTracker();
		// "&cd" is the screen name field of a Google Analytics hit, so the screen view sent next
		// is recorded as "Home Page".
		tracker.set("&cd", "Home Page");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		savingsText = findViewById(R.id.textView_savings);
		bundlePriceText = findViewById(R.id.textView_bundle_price);
		bundleDetailsText = findViewById(R.id.textView_bundle_details);

		// Setting Arial font to textViews
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/ARIAL.TTF");
		bundleDetailsText.setTypeface(typeFace);

		// Full-screen touch mode lets a swipe anywhere open the menu. SLIDING_CONTENT slides only
		// the content below the action bar.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		slidingMenu.setMenu(R.layout.drawer_view);

		menuList = findViewById(R.id.listView_menu);

		menuItems = new ArrayList<>();
		menuItems.add("Make Your Plan");
		menuItems.add("Purchase History");
		menuItems.add("DalnoLin Balance");
		menuItems.add("Share With Friends");
		menuItems.add("Terms of Service");
		menuItems.add("Recharge Now");


		// Every group shares this empty list, so no group has children and expanding a group shows
		// nothing.
		List<String> noChildren = new ArrayList<>();


		menuChildren = new HashMap<>();
		menuChildren.put(menuItems.get(0), noChildren);
		menuChildren.put(menuItems.get(1), noChildren);
		menuChildren.put(menuItems.get(2), noChildren);
		menuChildren.put(menuItems.get(3), noChildren);
		menuChildren.put(menuItems.get(4), noChildren);
		menuChildren.put(menuItems.get(5), noChildren);


		menuAdapter = new NavigationListAdapter(this, menuItems, menuChildren);
		menuList.setAdapter(menuAdapter);
		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
				// Stores the tapped position so the adapter can highlight it on the next redraw.
				menuAdapter.selectedGroup = groupPosition;
				menuAdapter.notifyDataSetChanged();

				FragmentTransaction fragmentTransaction;
				// Code for changing the page
				if (getSupportFragmentManager() != null) {
					FragmentManager fragmentManager = getSupportFragmentManager();
					int count = fragmentManager.getBackStackEntryCount();

					// The stack is emptied first, so each destination starts from the root page.
					// Entries 1, 4 and 5 then add one back stack entry, so back returns to the
					// root, while entry 0 replaces the root without adding one.
					for (int i = 0; i < count; ++i) {
						fragmentManager.popBackStack();
					}
					if (groupPosition == 0) {
						// Handle item id and name selection
						Bundle bundle = new Bundle();
						// The id is the text "NavMenuItem", the position and a trailing "1"; for
						// position 2 it is "NavMenuItem21".
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NavMenuItem" + groupPosition + "1");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Make Your Plan");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu item");
						firebaseAnalytics.logEvent("select_content", bundle);

						// Replace current page with PurchasePlan page.
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.body, new PurchasePlanFragment());
						fragmentTransaction.commit();
						HomeActivity.slidingMenu.toggle();
					} else if (groupPosition == 1) {
						// Handle item id and name selection
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NavMenuItem" + groupPosition + "1");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Purchase History");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu item");
						firebaseAnalytics.logEvent("select_content", bundle);

						// Replace current page with purchase history page.
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.body, new PurchaseHistoryFragment());
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						HomeActivity.slidingMenu.toggle();
					} else if (groupPosition == 2) {
						// Handle item id and name selection
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NavMenuItem" + groupPosition + "1");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "DalnoLin Balance");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu item");
						firebaseAnalytics.logEvent("select_content", bundle);

						// The menu is closed before the network check, so it closes even when the
						// check fails.
						HomeActivity.slidingMenu.toggle();

						if (AppUtils.isNetworkConnected(HomeActivity.this)) {
							String phoneNumber = SharedPrefs.getString(getApplicationContext(), "dalnolin",
										"registered_number", null);
							// Prefix the country code for local 017 numbers
							if (phoneNumber != null && phoneNumber.startsWith("017")) {
								// Example: a stored "01712345678" becomes "8801712345678"; numbers
								// with any other start are sent unchanged.
								phoneNumber = "88" + phoneNumber;
							}
							final String registeredNumber = phoneNumber;

							if (registeredNumber == null) {
								// Without a registered number, nothing is shown and no request is
								// made.
								return false;
							}
								String balanceCheckOption = SharedPrefs.getString(HomeActivity.this, "dalnolin",
										"pref_balance_check_option", "api");

								// The preference defaults to "api", and only the exact value
								// "ussd" chooses the phone call.
								if (balanceCheckOption.equals("ussd")) {
									checkBalanceViaUssd();
								} else {
									// Fetch balance and show it
									final KProgressHUD progressDialog =
											KProgressHUD.create(HomeActivity.this)
													.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
													.setLabel("Checking balance");
									progressDialog.setCancellable(false);
									progressDialog.show();

									// fetchBalance runs on its own thread so the UI thread is not
									// blocked. The result is handed to UiThread.runOnMainThread,
									// because the dialogs must be created on the main thread.
									new Thread(new Runnable() {
										@Override
										public void run() {
											final BalanceApi.BalanceResponse balanceResponse = new BalanceApi().fetchBalance(registeredNumber,
													Integer.toString(AppUtils.getVersionCode(HomeActivity.this)));

											UiThread.runOnMainThread(new Runnable() {
												@Override
												public void run() {
													// A screen left meanwhile has no window for the dialogs
													if (isFinishing() || getSupportFragmentManager().isDestroyed()) {
														return;
													}
													if (progressDialog != null) {
														progressDialog.dismiss();
													}

													SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(HomeActivity.this,
															SweetAlertDialog.NORMAL_TYPE);
													// The dialog text comes entirely from the response
													// title and message.
													sweetAlertDialog.setTitleText(balanceResponse.title);
													sweetAlertDialog.setContentText(balanceResponse.message);
													sweetAlertDialog.setCancelable(true);
													sweetAlertDialog.showCancelButton(false);
													sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
														@Override
														public void onClick(SweetAlertDialog dialog) {
															dialog.dismissWithAnimation();
														}
													});
													sweetAlertDialog.show();
												}
											});
										}
									}).start();
								}
						} else {
							Toaster.showNetworkError();
						}

						// Returning false lets the list apply its default click handling, which
						// has no children to expand here.
						return false;

					} else if (groupPosition == 3) {//Share with friends
						// Handle item id and name selection
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NavMenuItem" + groupPosition + "1");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share With Friends");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu item");
						firebaseAnalytics.logEvent("select_content", bundle);

						HomeActivity.slidingMenu.toggle();

						// The chooser starts 500 ms later, after the toggle above has begun
						// closing the menu.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// If no share text has been stored, the default text from
								// R.string.share_friends_text is used.
								String textToShare = SharedPrefs.getString(HomeActivity.this, "dalnolin",
										"share_with_friends_content", getString(R.string.share_friends_text));

								ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(HomeActivity.this);
								builder.setText(textToShare);
								builder.setChooserTitle(R.string.app_name);
								builder.setType("text/plain");
								try {
									builder.startChooser();
								} catch (ActivityNotFoundException ex) {
									// No app available to share with
								}
							}
						}, 500);
						return false;
					} else if (groupPosition == 4) {
						// Handle item id and name selection
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NavMenuItem" + groupPosition + "1");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Terms of Service");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu item");
						firebaseAnalytics.logEvent("select_content", bundle);

						// Replace current page with terms and conditions page.
						HomeActivity.slidingMenu.toggle();
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.body, new TermsandConditionsFragment());
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();

					} else if (groupPosition == 5) {
						// Handle item id and name selection
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NavMenuItem" + groupPosition + "1");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Recharge Now");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Menu item");
						firebaseAnalytics.logEvent("select_content", bundle);

						// Replace current page with recharge page.
						HomeActivity.slidingMenu.toggle();
						fragmentTransaction = fragmentManager.beginTransaction();
						// Opens the recharge page through its factory method with the argument
						// "50" and a back stack entry, so back returns to the root page.
						fragmentTransaction.replace(R.id.body, PlanRechargeFragment.newInstance("50"));
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				}

				return false;
			}
		});

		// No group has children, so these three handlers have nothing to act on.
		menuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
			}
		});

		menuList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});

		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				return false;
			}
		});

		// The drawer icon toggles the same static menu that the menu entries close.
		findViewById(R.id.imageView_drawer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});


		// A recreated activity gets its page back from the saved state
		if (getSupportFragmentManager() != null && savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The plan page is added without a tag or back stack entry, so it becomes the root
			// that back presses cannot pop.
			fragmentTransaction.add(R.id.body, new PurchasePlanFragment());
			fragmentTransaction.commit();
		}
		// The three circles get the data, talk time and SMS colors, matching the three parts of
		// the bundle details text.
		tintCircle(findViewById(R.id.button_circle_1), R.color.data_color);
		tintCircle(findViewById(R.id.button_circle_2), R.color.talk_time_color);
		tintCircle(findViewById(R.id.button_circle_3), R.color.sms_color);
		PlanDatabase planDatabase = PlanDatabase.getInstance(this);
		// Deletes history rows whose purchaseTime is earlier than 90 days before now. SQLite
		// compares these as text, so purchaseTime must be stored in the "YYYY-MM-DD HH:MM:SS" form
		// that DATETIME returns. This runs on the main thread on every onCreate.
		planDatabase.getWritableDatabase().delete("history", "purchaseTime" +
				" < DATETIME('now', '-90 day')", null);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent, which the deep link
		// handling can then read.
		setIntent(intent);

		if (getSupportFragmentManager() != null) {
			Fragment bodyFragment = getSupportFragmentManager().findFragmentById(R.id.body);
			// The deep link is handled only when the body holds a visible plan page; otherwise the
			// new intent is stored and nothing more happens.
			if (bodyFragment != null && bodyFragment instanceof PurchasePlanFragment
					&& bodyFragment.isVisible()) {
				((PurchasePlanFragment) bodyFragment).handleDeepLink();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// 607 is the code used by checkBalanceViaUssd; other request codes are ignored here.
			case 607: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// With the permission now granted, the retry takes the first branch and places
					// the USSD call.
					checkBalanceViaUssd();

				} else {
					Toaster.showLongToast("Permission denied");
				}
			}
		}
	}
}

/*
 * Shows the user's purchase history for a chosen date range. It reads rows from the local
 * PlanDatabase first and asks PurchaseHistoryApi only for the part of the range that stored rows
 * do not span. onCreateView sets a default seven-day range ending today, or keeps an earlier
 * range, then wires the two date pickers and calls reloadHistory. onDateSelected moves one end of
 * the range and calls it again. reloadHistory picks the server window for fetchHistory, which
 * stores results on a worker thread, then rereads the database on the main thread and appends rows
 * to the shared purchases list through addPurchases.
 */
package com.bridavio.flextplan.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bridavio.flextplan.adapter.PurchaseHistoryAdapter;
import com.bridavio.flextplan.helper.DateFormatter;
import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.model.PurchaseModel;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.PurchaseHistoryApi;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryFragment extends Fragment implements
		PurchaseHistoryAdapter.OnItemClickListener,
		HistoryDatePickerFragment.DateSelectedListener  {
	/**
	 * Static, so loaded rows outlive this fragment's view and instance; each onCreateView builds a
	 * new adapter around this same list.
	 */
	private static ArrayList<PurchaseModel> purchases;

	private PurchaseHistoryAdapter adapter;
	private RecyclerView.LayoutManager layoutManager;

	private RecyclerView historyRecyclerView;
	private PlanDatabase planDatabase;

	private View rootView;

	private ProgressBar progressBar;
	private CTextView fromDateView, toDateView;
	/**
	 * Range ends held as "yyyy-MM-dd" strings; reloadHistory appends " 00:00:00" and " 23:59:59"
	 * to turn them into full-day bounds.
	 */
	private String fromDate, toDate;
	/**
	 * Set when onCreateView finds both range ends already filled, which lets a rebuilt view skip
	 * reloading while purchases still holds rows.
	 */
	private boolean datesRestored;

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_history,
				container, false);

		rootView.setBackgroundColor(Color.WHITE);
        ApiUrls.planScreenShown = false;

		// Hides the host activity's bottom content and reset icon while this screen is showing.
		getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
		getActivity().findViewById(R.id.imageView_reset).setVisibility(View.INVISIBLE);

        ((HomeActivity) getActivity()).tracker.set("&cd", "PurchaseHistory Page");
        ((HomeActivity) getActivity()).tracker.send(new HitBuilders.ScreenViewBuilder().build());

		progressBar = rootView.findViewById(R.id.progressBar_history);
		progressBar.setVisibility(View.GONE);

		fromDateView = rootView.findViewById(R.id.textView_date_range_from);
		toDateView = rootView.findViewById(R.id.textView_date_range_to);

		// These fields survive when only the view is rebuilt, for example on return from the back
		// stack, so the earlier range is shown again.
		if (fromDate != null && toDate != null) {
			datesRestored = true;
			fromDateView.setText(DateFormat.getDateInstance().format(DateFormatter.parse(fromDate, "yyyy-MM-dd")));
			toDateView.setText(DateFormat.getDateInstance().format(DateFormatter.parse(toDate, "yyyy-MM-dd")));
		} else {
			Calendar calendar = Calendar.getInstance();
			toDateView.setText(DateFormat.getDateInstance().format(calendar.getTime()));
			toDate = DateFormatter.format(calendar.getTime(), "yyyy-MM-dd");

			// Going back six days gives a seven-day inclusive range; if today is day 10, the range
			// runs from day 4 to day 10.
			calendar.add(Calendar.DATE, -6);

			fromDateView.setText(DateFormat.getDateInstance().format(calendar.getTime()));
			fromDate = DateFormatter.format(calendar.getTime(), "yyyy-MM-dd");
		}

		planDatabase = PlanDatabase.getInstance(getActivity());

		historyRecyclerView = (RecyclerView) rootView
				.findViewById(R.id.recyclerView_history);
		historyRecyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		historyRecyclerView.setLayoutManager(layoutManager);

		// Created only when no list exists yet, so rows from an earlier visit are kept.
		if (purchases == null) {
			purchases = new ArrayList<>();
		}
		adapter = new PurchaseHistoryAdapter(purchases, this);
		historyRecyclerView.setAdapter(adapter);

		rootView.findViewById(R.id.date_from_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity().getSupportFragmentManager() != null) {
					HistoryDatePickerFragment pickerFragment = HistoryDatePickerFragment.newInstance(true, PurchaseHistoryFragment.this);
					pickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
				}
			}
		});
		rootView.findViewById(R.id.date_to_content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity().getSupportFragmentManager() != null) {
					HistoryDatePickerFragment pickerFragment = HistoryDatePickerFragment.newInstance(false, PurchaseHistoryFragment.this);
					pickerFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
				}
			}
		});

		// This subscription runs again every time the view is created.
		FirebaseMessaging.getInstance().subscribeToTopic("history");

		// A fresh default range always loads, while a restored range loads only if the list is
		// empty.
		if (!datesRestored || purchases.isEmpty()) {
			reloadHistory();
		}

		return rootView;
	}

	@Override
	public void onItemClick(int position) {
		// The adapter position is an index into purchases.
		boolean hasPlan = planDatabase.hasPlan(purchases.get(position)
				.planId);
		if (hasPlan) {
			Bundle bundle = new Bundle();
			bundle.putString("id", purchases.get(position)
					.planId);
			bundle.putBoolean(ApiUrls.fromHistoryKey, true);
			if (getActivity().getSupportFragmentManager() != null) {
				FragmentTransaction transaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction
						.setCustomAnimations(R.anim.push_left_in,
								R.anim.push_left_out);
				transaction.replace(R.id.body,
						PurchasePlanDetailsFragment.newInstance(bundle));
				transaction.addToBackStack(null);
				transaction.commitAllowingStateLoss();
			}
		} else {
			Toaster.showLongToast("Plan not exist.");
		}
	}

	/**
	 * Appends rather than replaces; callers that need a fresh list clear purchases first, as
	 * reloadHistory and fetchHistory do.
	 */
	public void addPurchases(ArrayList<PurchaseModel> newPurchases) {
		purchases.addAll(newPurchases);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDateSelected(boolean requesterRangeFrom, Date date) {
		progressBar.setVisibility(View.VISIBLE);
		// A new start date is accepted without comparing it to toDate; only an end date earlier
		// than fromDate is rejected, leaving the range unchanged.
		if (requesterRangeFrom) {
			fromDateView.setText(DateFormat.getDateInstance().format(date));
			fromDate = DateFormatter.format(date, "yyyy-MM-dd");
			reloadHistory();
		} else {
			if (DateFormatter.parse(fromDate, "yyyy-MM-dd").compareTo(date) > 0) {
				Toaster.showLongToast("Not valid range");
			} else {
				toDateView.setText(DateFormat.getDateInstance().format(date));
				toDate = DateFormatter.format(date, "yyyy-MM-dd");
				reloadHistory();
			}
		}
		progressBar.setVisibility(View.GONE);
	}

	// Shows the locally stored history and requests from the server only the part of the range it does not cover
	private void reloadHistory() {
		// Both ends are whole days, so a range from a date to the same date still covers 00:00:00
		// through 23:59:59.
		ArrayList<PurchaseModel> localPurchases = planDatabase.getPurchases(fromDate + " 00:00:00", toDate + " 23:59:59");
		if (localPurchases.size() > 0) {
			purchases.clear();
			addPurchases(localPurchases);
			rootView.findViewById(R.id.LinearLayout_history_item_header).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.txt_history_no_item_hint).setVisibility(View.GONE);

			// The earliest and latest stored purchase times inside the range mark what the local
			// table already covers.
			Date minLocalDate = DateFormatter.parse(planDatabase.getMinPurchaseTime(fromDate + " 00:00:00", toDate + " 23:59:59"), "yyyy-MM-dd HH:mm:ss");
			Date fromDateServer = DateFormatter.parse(fromDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
			Calendar fromDateLocalCal = Calendar.getInstance();
			fromDateLocalCal.setTime(minLocalDate);
			// Calendar is lenient, so going below zero seconds rolls back a minute: 10:00:01
			// becomes 09:59:59. The earlier-gap fetch then ends just before the earliest stored
			// row instead of fetching it again.
			fromDateLocalCal.set(Calendar.SECOND, fromDateLocalCal.get(Calendar.SECOND) - 2);

			Date maxLocalDate = DateFormatter.parse(planDatabase.getMaxPurchaseTime(fromDate + " 00:00:00", toDate + " 23:59:59"), "yyyy-MM-dd HH:mm:ss");
			Date toDateServer = DateFormatter.parse(toDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
			Calendar toDateLocalCal = Calendar.getInstance();
			toDateLocalCal.setTime(maxLocalDate);
			// Likewise 23:59:58 becomes 00:00:00 of the next day, so the later-gap fetch starts
			// just after the latest stored row.
			toDateLocalCal.set(Calendar.SECOND, toDateLocalCal.get(Calendar.SECOND) + 2);

			// The range reaches past stored rows at both ends, so the whole range is refetched and
			// its stored rows are replaced; this branch does not check connectivity first.
			if (fromDateServer.compareTo(minLocalDate) < 0 && toDateServer.compareTo(maxLocalDate) > 0) {
				fetchHistory(fromDate + " 00:00:00", toDate + " 23:59:59", true);
			} else if (fromDateServer.compareTo(minLocalDate) < 0) {
				// Only the start is uncovered, so only the earlier gap is fetched and stored rows
				// stay. When stored rows reach both ends, no fetch happens at all.
				if (AppUtils.isNetworkConnected(getActivity())) {
					fetchHistory(fromDate + " 00:00:00", DateFormatter.format(fromDateLocalCal.getTime(), "yyyy-MM-dd HH:mm:ss"), false);
				} else {
					Toaster.showShortToast(getString(R.string.network_error));
				}
			} else if (toDateServer.compareTo(maxLocalDate) > 0) {
				if (AppUtils.isNetworkConnected(getActivity())) {
					fetchHistory(DateFormatter.format(toDateLocalCal.getTime(), "yyyy-MM-dd HH:mm:ss"), toDate + " 23:59:59", false);
				} else {
					Toaster.showShortToast(getString(R.string.network_error));
				}
			}
		} else {
			// Nothing is stored locally. Fetch the full range when online; otherwise empty the
			// list so rows from an older range are not left on screen.
			if (AppUtils.isNetworkConnected(getActivity())) {
				fetchHistory(fromDate + " 00:00:00", toDate + " 23:59:59", true);
			} else {
				purchases.clear();
				adapter.notifyDataSetChanged();
				Toaster.showLongToast(getString(R.string.network_error));
			}
		}
	}

	/**
	 * With deleteBeforeAdd true, the fetched window replaces the stored rows and the visible list;
	 * with false, fetched rows are appended after the rows already shown.
	 */
	private void fetchHistory(final String from, final String to, final boolean deleteBeforeAdd) {
		final KProgressHUD progressHud = KProgressHUD.create(getActivity())
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel("Please wait")
				.setDetailsLabel("Getting History");
		// Shown here on the UI thread and dismissed in the main-thread callback below, whatever
		// the response was.
		progressHud.show();
		// Read here on the UI thread: the worker below may run after the fragment has left its
		// activity.
		final Activity activity = getActivity();

		new Thread(new Runnable() {
			public void run() {
				// The registered number kept in the "dalnolin" preferences; it falls back to an
				// empty string when none is saved.
				final String number = SharedPrefs.getString(activity, "dalnolin", "registered_number", "");
				PurchaseHistoryApi.PurchaseHistoryResponse response = new PurchaseHistoryApi().fetchPurchaseHistory(number, from, to, Integer.toString(AppUtils.getVersionCode(activity)));
				// The database changes only on a 200 response with a non-empty array; otherwise
				// the main-thread step still runs and simply rereads what is stored.
				if (response.statusCode == 200 && response.purchaseHistory != null && response.purchaseHistory.length() > 0) {
					if (deleteBeforeAdd) {
						// DATETIME(?) compares purchaseTime to the window bounds, inclusive at
						// both ends.
						planDatabase.getWritableDatabase().delete("history", "purchaseTime >= DATETIME(?) AND purchaseTime <= DATETIME(?)", new String[]{from, to});
					}
					try {
						for (int index = 0; index < response.purchaseHistory.length(); index++) {
							JSONObject jsonObject = response.purchaseHistory.getJSONObject(index);
							PurchaseModel purchase = new PurchaseModel();
							purchase.planId = jsonObject.getString("plan_id");
							purchase.number = jsonObject.getString("my_number");
							purchase.purchaseNumber = jsonObject.getString("purchase_number");
							purchase.purchaseTime = jsonObject.getString("date_time");
							purchase.priceWithSdVat = jsonObject.getString("amount");
							purchase.discount = jsonObject.getString("saving");

							SQLiteDatabase db = planDatabase.getWritableDatabase();
							// Each row is inserted in its own transaction, so a failed insert,
							// such as a constraint violation, is logged and skipped while the
							// other rows are kept.
							db.beginTransaction();
							try {
								ContentValues row = new ContentValues();
								row.put("number", purchase.number);
								row.put("purchaseTime", purchase.purchaseTime);
								row.put("id", purchase.planId);
								row.put("purchase_number", purchase.purchaseNumber);
								row.put("price_with_sd_vat", purchase.priceWithSdVat);
								row.put("discount", purchase.discount);
								db.insertOrThrow("history", null, row);
								db.setTransactionSuccessful();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								db.endTransaction();
							}
						}
					} catch (JSONException e) {
						// A malformed element ends the loop here; rows inserted before it stay
						// stored.
						e.printStackTrace();
					}
				}
				UiThread.runOnMainThread(new Runnable() {
					public void run() {
						progressHud.dismiss();

						// Rereads only the fetched window, so after a gap fetch only the gap's
						// rows come back and go after the rows already listed, unsorted.
						ArrayList<PurchaseModel> localPurchases = planDatabase.getPurchases(from, to);

						if (localPurchases.size() > 0) {
							// Header and empty-hint visibility change only on a full replace; a
							// gap fetch keeps the current list and layout.
							if (deleteBeforeAdd) {
								purchases.clear();
								rootView.findViewById(R.id.LinearLayout_history_item_header).setVisibility(View.VISIBLE);
								rootView.findViewById(R.id.txt_history_no_item_hint).setVisibility(View.GONE);
							}
						} else {
							if (deleteBeforeAdd) {
								purchases.clear();
								rootView.findViewById(R.id.LinearLayout_history_item_header).setVisibility(View.GONE);
								rootView.findViewById(R.id.txt_history_no_item_hint).setVisibility(View.VISIBLE);
							}
						}
						addPurchases(localPurchases);
					}
				});
			}
		}).start();
	}
}

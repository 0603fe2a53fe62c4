/*
 * Fills the post-purchase layout from string values in the "dalnolin" shared prefs, each with a
 * built-in default, and makes three app tiles and three offer tiles open the link kept in their
 * view tag. onCreateView does all the setup: it changes the host activity's chrome, loads tile
 * images through Picasso, and starts a Timer whose task hands each tick to a main-thread Handler
 * that moves the ViewPager. It also prepares a ShareDialog, whose callbacks are reached through a
 * CallbackManager that onActivityResult feeds. onCreate prepares the analytics instance that
 * onClick logs to, and onDestroyView cancels the Timer.
 */
package com.bridavio.flextplan.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridavio.flextplan.adapter.SliderPagerAdapter;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen shown after a purchase completes. It shows greeting texts, recommended app and offer
 * tiles and an auto-advancing slider, all read from the "dalnolin" prefs, plus a Facebook share
 * link.
 */
public class SuccessFragment extends Fragment implements View.OnClickListener{

    private CTextView successTitle;
    private CTextView successMessage;
    private CTextView recommendedAppTitle;
    private CTextView recommendedOffersTitle;
    private ImageView wowboxImage;
    private ImageView gpMusicImage;
    private ImageView comoyoImage;
    private ImageView offerImage1;
    private ImageView offerImage2;
    private ImageView offerImage3;
    /**
     * Created in onCreate and used on every tile click in onClick.
     */
    private FirebaseAnalytics analytics;

    private ViewPager viewPager;
    private SliderPagerAdapter adapter;
    /**
     * Position of the next page the slider shows; the runnable shows it, then increments it, and
     * resets it to 0 once it reaches the adapter's count.
     */
    int slideIndex = 0;
    /**
     * Created in onCreateView on the main thread, so runnables posted from the Timer thread change
     * the ViewPager on that thread.
     */
    private Handler handler;
    private Runnable slideRunnable;
    /**
     * One per view: started in onCreateView and cancelled in onDestroyView.
     */
    private Timer timer;

    /**
     * Receives the activity results passed on by onActivityResult and hands them to the share
     * callback registered in onCreateView.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private CTextView shareFacebookText;

    public static SuccessFragment newInstance() {
        return new SuccessFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the share dialog's onSuccess or onError is not reached when the
        // Facebook activity returns.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The clicked view's id is logged as the item id, so all six tiles share one item name and
        // differ only by id.
        int id = view.getId();
        //Firebase Analytics
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BtnSuccesScreen");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ImageView");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,  params);

        // The tile's link opens only when the network is up; otherwise a short toast shows the
        // network error text and nothing opens.
        if (AppUtils.isNetworkConnected(getActivity())) {
            // The tag holds the link set in onCreateView; a tag that is empty or the text "null"
            // opens nothing.
            String link = view.getTag().toString();
            if (!(link.isEmpty() || link.equals("null") || link.equals(""))) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } else Toast.makeText(getActivity().getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so analytics exists before any click listener is
        // attached.
        super.onCreate(savedInstanceState);
        //Do Firebase Analytics (Instance Create)
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_result_screen, container, false);

        //Google Analytics
        ((HomeActivity) getActivity()).tracker.set("&cd", "PurchaseComplete Page");
        ((HomeActivity) getActivity()).tracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Facebook Share init
        callbackManager = new CallbackManagerImpl();
        shareDialog = new ShareDialog(this);
        // onError receives the error, and its text is shown as a long toast.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public final void onSuccess(Sharer.Result result) {
                Toaster.showLongToast("Shared");
                // After a successful share, the device joins the "FacebookShare" messaging topic.
                FirebaseMessaging.getInstance().subscribeToTopic("FacebookShare");
            }

            @Override
            public final void onError(FacebookException error) {
                Toaster.showLongToast(String.valueOf(error));
            }
        });

        view.setBackgroundColor(Color.WHITE);
        // Full-screen touch mode lets the sliding menu open with a swipe anywhere, which fits the
        // drawer icon made visible below while back, reset and bottom content are hidden.
        HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);

        successTitle = view.findViewById(R.id.tv_success_title);
        successMessage = view.findViewById(R.id.tv_success_message);
        recommendedAppTitle = view.findViewById(R.id.tv_title_recommended_app);
        recommendedOffersTitle = view.findViewById(R.id.tv_title_recommended_offers);
        wowboxImage = view.findViewById(R.id.imageView_wowbox);
        gpMusicImage = view.findViewById(R.id.imageView_gpmusic);
        comoyoImage = view.findViewById(R.id.imageView_comoyo);
        wowboxImage.setOnClickListener(this);
        gpMusicImage.setOnClickListener(this);
        comoyoImage.setOnClickListener(this);

        offerImage1 = view.findViewById(R.id.imageView_bootom1);
        offerImage2 = view.findViewById(R.id.imageView_bootom2);
        offerImage3 = view.findViewById(R.id.imageView_bootom3);
        offerImage1.setOnClickListener(this);
        offerImage2.setOnClickListener(this);
        offerImage3.setOnClickListener(this);

        // Each text falls back to the given default when its key is missing from the "dalnolin"
        // prefs.
        successTitle.setText(SharedPrefs.getString(getActivity(), "dalnolin", "success_greeting_title", "SUCCESS"));
        successMessage.setText(SharedPrefs.getString(getActivity(), "dalnolin", "success_greeting_content", "Your DalnoLin bundle started. Enjoy!"));
        recommendedAppTitle.setText(SharedPrefs.getString(getActivity(), "dalnolin", "recommended_app_title", "recommended apps"));
        recommendedOffersTitle.setText(SharedPrefs.getString(getActivity(), "dalnolin", "recommended_offer_title", "recommended offers  "));

        // The image URL is the fixed base path plus a file name from prefs, and the same drawable
        // serves as the placeholder while loading and as the fallback on error; for example, with
        // "app_image_1" unset the URL ends in "wowbox.png".
        Picasso.with(getActivity())
                .load("https://content.example/configuration_success-page/" + SharedPrefs.getString(getActivity(), "dalnolin", "app_image_1", "wowbox.png"))
                .placeholder(R.drawable.wowbox)
                .error(R.drawable.wowbox)
                .into(wowboxImage, null);
        Picasso.with(getActivity())
                .load("https://content.example/configuration_success-page/" + SharedPrefs.getString(getActivity(), "dalnolin", "app_image_2", "musicapp.png"))
                .placeholder(R.drawable.musicapp)
                .error(R.drawable.musicapp)
                .into(gpMusicImage, null);
        Picasso.with(getActivity())
                .load("https://content.example/configuration_success-page/" + SharedPrefs.getString(getActivity(), "dalnolin", "app_image_3", "mygp.png"))
                .placeholder(R.drawable.mygp)
                .error(R.drawable.mygp)
                .into(comoyoImage, null);
        // The offer keys default to an empty name, which leaves the URL as the base path alone;
        // the generic placeholder covers loading and error.
        Picasso.with(getActivity())
                .load("https://content.example/configuration_success-page/" + SharedPrefs.getString(getActivity(), "dalnolin", "offer_image_1", ""))
                .placeholder(R.drawable.ic_placeholder_img)
                .error(R.drawable.ic_placeholder_img)
                .into(offerImage1, null);
        Picasso.with(getActivity())
                .load("https://content.example/configuration_success-page/" + SharedPrefs.getString(getActivity(), "dalnolin", "offer_image_2", ""))
                .placeholder(R.drawable.ic_placeholder_img)
                .error(R.drawable.ic_placeholder_img)
                .into(offerImage2, null);
        Picasso.with(getActivity())
                .load("https://content.example/configuration_success-page/" + SharedPrefs.getString(getActivity(), "dalnolin", "offer_image_3", ""))
                .placeholder(R.drawable.ic_placeholder_img)
                .error(R.drawable.ic_placeholder_img)
                .into(offerImage3, null);

        // onClick reads these tags; each app tile falls back to a fixed store link.
        wowboxImage.setTag(SharedPrefs.getString(getActivity(), "dalnolin", "app_link_1", "https://play.google.com/store/apps/details?id=com.telenor.ads&hl=en"));
        gpMusicImage.setTag(SharedPrefs.getString(getActivity(), "dalnolin", "app_link_2", "https://play.google.com/store/apps/details?id=co.gpmusic&hl=en"));
        comoyoImage.setTag(SharedPrefs.getString(getActivity(), "dalnolin", "app_link_3", "https://play.google.com/store/apps/details?id=com.portonics.mygp"));

        // An offer without a link gets no tag and is made non-clickable; this comes after
        // setOnClickListener above, which had made the view clickable.
        String offerLink1 = SharedPrefs.getString(getActivity(), "dalnolin", "offer_link_1", "");
        if (!offerLink1.isEmpty()  && !offerLink1.equals("")) {
            offerImage1.setTag(offerLink1);
        } else {
            offerImage1.setClickable(false);
        }

        String offerLink2 = SharedPrefs.getString(getActivity(), "dalnolin", "offer_link_2", "");
        if (!offerLink2.isEmpty()  && !offerLink2.equals("")) {
            offerImage2.setTag(offerLink2);
        } else {
            offerImage2.setClickable(false);
        }

        String offerLink3 = SharedPrefs.getString(getActivity(), "dalnolin", "offer_link_3", "");
        if (!offerLink3.isEmpty()  && !offerLink3.equals("")) {
            offerImage3.setTag(offerLink3);
        } else {
            offerImage3.setClickable(false);
        }

        // Slider
        adapter = new SliderPagerAdapter(getActivity());
        viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        handler = new Handler();
        slideRunnable = new Runnable() {
            @Override
            public void run() {
                // The index wraps before use: with 3 pages the items shown are 0, 1, 2, then 0
                // again.
                if(slideIndex ==adapter.getCount()) slideIndex =0;
                // Post-increment shows slideIndex first and then advances it.
                viewPager.setCurrentItem(slideIndex++, true);
            }
        };
        timer = new Timer();
        // The first tick comes after 100 ms and then every 5000 ms; the TimerTask runs on the
        // Timer's own thread, so it only posts the runnable to the main-thread handler.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(slideRunnable);
            }
        }, 100, 5000);

        // FB Share
        shareFacebookText = view.findViewById(R.id.textView_fb);
        shareFacebookText.setText("Share on Facebook");

        shareFacebookText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // When the dialog cannot show link content, the tap does nothing.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    // Shares a fixed image and a store link, and the result comes back through
                    // callbackManager.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setImageUrl(Uri.parse("https://test.content.example/img/Churn-4-03.png"))
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.dalnolin.bridavio"))
                            .build();
                    shareDialog.show(content);
                }
            }
        });

        return view;
    }

    /**
     * Stops the slider's timer with the view it moves; onCreateView starts a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.cancel();
    }
}

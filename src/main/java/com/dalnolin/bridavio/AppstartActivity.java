/*
 * Picks and hosts the first screen of the app. onCreate inflates the home screen layout, makes the
 * toolbar the action bar with no title and, only on a fresh start, adds either a greetings
 * fragment or a number registration fragment to the body container, chosen by an int extra in the
 * launching intent. onBackPressed looks through the attached fragments for a
 * PinVerificationFragment. When it finds one while the back stack is not empty, it pops back
 * through the "purchase_verification_fragment" entry and shows that fragment; otherwise the
 * default back handling runs.
 */
package com.dalnolin.bridavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.bridavio.flextplan.fragment.FragmentGreetings;
import com.bridavio.flextplan.fragment.RegisterNumberFragment;

import java.util.List;

public class AppstartActivity extends AppCompatActivity {

	private Toolbar toolbar;

	@Override
	public void onBackPressed() {
		//Only Exception to this pop back stack is purchase verification and backstackcount > 0
		boolean handled = false;

		if (getSupportFragmentManager() != null) {
			List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
			// The loop stops at the first matching fragment, so at most one pop and one show
			// happen per back press.
			for (Fragment fragment : fragmentList) {
				if (fragment instanceof PinVerificationFragment
						&& getSupportFragmentManager().getBackStackEntryCount() > 0) {
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					// POP_BACK_STACK_INCLUSIVE removes the named entry as well as every entry
					// above it. If no entry has that name, nothing is popped.
					getSupportFragmentManager().popBackStack("purchase_verification_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					fragmentTransaction.show(fragment);
					handled = true;
					fragmentTransaction.commit();
					break;
				}
			}
		}

		// Default handling runs only when no matching fragment was found, so a single back press
		// never pops twice.
		if (!handled)
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(null);
		Intent startingIntent = getIntent();

		// A missing extra reads as 0, so only an explicit 1 selects the greetings screen; every
		// other value, including 0, selects registration.
		int bypassFragmentType = startingIntent.getIntExtra("intent_key_bypass_verification_fragment", 0);

		// A recreated activity gets its fragment back from the saved state
		if (getSupportFragmentManager() != null && savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

			if (bypassFragmentType == 1) {
				Bundle args = new Bundle();
				args.putString("free", "");
				FragmentGreetings greetingsFragment = new FragmentGreetings();
				greetingsFragment.setArguments(args);
				fragmentTransaction.add(R.id.body, greetingsFragment);
				fragmentTransaction.commit();
			} else {
				fragmentTransaction.add(R.id.body, new RegisterNumberFragment());
				fragmentTransaction.commit();
			}
		}
	}
}

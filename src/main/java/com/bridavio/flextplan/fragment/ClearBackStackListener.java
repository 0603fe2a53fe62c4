/*
 * Dialog button handler that dismisses its dialog and pops every back-stack entry of the
 * fragment's activity; VerifyMeProxyRunnable uses it as the CANCEL action of its 409 update
 * prompt.
 */
package com.bridavio.flextplan.fragment;

import android.support.v4.app.FragmentManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Click handler that empties the hosting activity's back stack.
 */
final class ClearBackStackListener implements SweetAlertDialog.OnSweetClickListener {
    /**
     * Used only to reach the hosting activity at click time, so the fragment must still be
     * attached when the button is pressed.
     */
    final PurchasePlanDetailsFragment fragment;

    ClearBackStackListener(PurchasePlanDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        if (this.fragment.getActivity().getSupportFragmentManager() != null) {
            FragmentManager fm = this.fragment.getActivity().getSupportFragmentManager();
            // Pop every entry that is on the back stack right now
            int backStackEntryCount = fm.getBackStackEntryCount();
            // The count is read once because popBackStack only queues each pop, so one call per
            // entry clears the whole stack; an empty stack makes no calls.
            for (int i = 0; i < backStackEntryCount; i++) {
                fm.popBackStack();
            }
        }
    }
}

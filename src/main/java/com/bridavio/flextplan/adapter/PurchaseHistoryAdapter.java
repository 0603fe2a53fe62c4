/*
 * Shows a list of past purchases, one row per PurchaseModel, and reports taps by position.
 * onCreateViewHolder inflates a row, and the PurchaseViewHolder constructor finds its text views,
 * sets the font and registers itself as the row's click handler. onBindViewHolder then fills those
 * views from the model at the given position. The holder is an inner class, so a click reads the
 * adapter's listener field at that moment and passes on the holder's current adapter position.
 */
package com.bridavio.flextplan.adapter;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavio.flextplan.helper.DateFormatter;
import com.bridavio.flextplan.model.PurchaseModel;
import com.dalnolin.bridavio.R;

import java.text.DateFormat;
import java.util.List;

public final class PurchaseHistoryAdapter extends RecyclerView.Adapter {
    private List<PurchaseModel> purchases;
    /**
     * May be null; clicks are then ignored.
     */
    OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public PurchaseHistoryAdapter(List<PurchaseModel> purchases, OnItemClickListener listener) {
        this.purchases = purchases;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent so the row gets layout params for it, but not attached,
        // since RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_history, parent, false);
        RecyclerView.ViewHolder holder = new PurchaseViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchaseViewHolder purchaseHolder = (PurchaseViewHolder) holder;
        PurchaseModel item = purchases.get(position);

        purchaseHolder.numberText.setText(item.purchaseNumber);
        purchaseHolder.amountText.setText(item.priceWithSdVat);
        // The discount is shown with a percent sign appended; for example, a discount of 15 reads
        // "15%".
        purchaseHolder.savingsText.setText(item.discount + "%");

        // A purchase made for another number is shown as a gift
        LinearLayout.LayoutParams layoutParams;
        // number must not be null. Both branches reset layout params, gravity and label
        // visibility, because holders are recycled.
        if (!item.number.equals(item.purchaseNumber)) {
            layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            purchaseHolder.amountText.setLayoutParams(layoutParams);
            purchaseHolder.amountText.setGravity(Gravity.CENTER_HORIZONTAL);

            purchaseHolder.giftLabel.setVisibility(View.VISIBLE);
        } else {
            layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            );
            purchaseHolder.amountText.setLayoutParams(layoutParams);
            purchaseHolder.amountText.setGravity(Gravity.CENTER);

            purchaseHolder.giftLabel.setVisibility(View.GONE);
        }

        DateFormat formatter = DateFormat.getDateInstance();
        // purchaseTime must match "yyyy-MM-dd HH:mm:ss". It is shown in the default locale's date
        // style, without the time.
        purchaseHolder.dateText.setText(formatter.format(DateFormatter.parseDate(item.purchaseTime, "yyyy-MM-dd HH:mm:ss")));
    }

    /**
     * Not static, so it can reach the enclosing adapter's listener.
     */
    public final class PurchaseViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

        public TextView numberText;
        public TextView dateText;
        public TextView amountText;
        public TextView savingsText;
        public TextView giftLabel;

        public PurchaseViewHolder(View view) {
            super(view);

            numberText   = view.findViewById(R.id.textView_no);
            dateText     = view.findViewById(R.id.textView_date);
            amountText   = view.findViewById(R.id.textView_amount);
            savingsText  = view.findViewById(R.id.textView_item_savings);
            giftLabel    = view.findViewById(R.id.tv_label_gift);

            // The font is loaded from assets each time a holder is created, not on each bind.
            Typeface tf = Typeface.createFromAsset(
                    view.getContext().getAssets(), "fonts/ARIAL.TTF");
            numberText.setTypeface(tf);
            dateText.setTypeface(tf);
            amountText.setTypeface(tf);
            savingsText.setTypeface(tf);
            giftLabel.setTypeface(tf);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != listener) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder's
                // position is not known, for example during removal; the listener then gets -1 and
                // must check for it before indexing the list.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}

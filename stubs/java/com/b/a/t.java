// Stand-in for Picasso (com.squareup.picasso.Picasso) under its scrambled name com.b.a.t, with only
// the chain SuccessFragment calls; hands on to the real Picasso 2.5.2.
package com.b.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class t
{
    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Picasso.with(Context) */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** load(String) */
    public Creator a(String url) {
        return new Creator(picasso.load(url));
    }

    /** RequestCreator */
    public static final class Creator
    {
        private final RequestCreator creator;

        Creator(RequestCreator creator) {
            this.creator = creator;
        }

        /** placeholder(int) */
        public Creator a(int placeholderRes) {
            creator.placeholder(placeholderRes);
            return this;
        }

        /** error(int) */
        public Creator b(int errorRes) {
            creator.error(errorRes);
            return this;
        }

        /** into(ImageView, Callback) */
        public void a(ImageView view, Callback callback) {
            creator.into(view, callback);
        }
    }
}

// Stand-in for the Facebook SDK's Sharer, under its scrambled name: c_2.a_2 is Sharer.Result.
package com.facebook.share;

public interface c_2 {

    final class a_2 {
    }
}

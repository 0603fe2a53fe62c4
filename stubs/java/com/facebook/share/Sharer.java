// Stand-in for the Facebook SDK's Sharer: Sharer.Result is the result of a share.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}

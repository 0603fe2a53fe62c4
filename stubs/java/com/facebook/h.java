// Stand-in for the Facebook SDK's FacebookException, under its scrambled name.
package com.facebook;

public class h extends RuntimeException {

    public h(String message) {
        super(message);
    }
}

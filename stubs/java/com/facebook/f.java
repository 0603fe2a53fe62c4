// Stand-in for the Facebook SDK's FacebookCallback, under its scrambled name: a() on success,
// a(h) on error.
package com.facebook;

public interface f<T> {
    void a();

    void a(h error);
}

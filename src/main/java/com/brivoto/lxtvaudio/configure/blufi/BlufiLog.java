/*
 * Wraps android.util.Log with a tag built from a class's simple name in brackets, such as "[Foo]",
 * and a per-instance minimum level. Each method logs only when the set level's ordinal is at or
 * below its own, so the default V lets every message through.
 */
package com.brivoto.lxtvaudio.configure.blufi;

import android.util.Log;

public class BlufiLog {
    public enum Level {
        V, D, I, W, E, NIL
    }

    private final String mTag;
    private Level mLevel = Level.V;

    public BlufiLog(Class clazz) {
        mTag = String.format("[%s]", clazz.getSimpleName());
    }

    public void setLevel(Level level){
        // A null level becomes NIL, whose ordinal is above E's, so every call is silenced.
        if (level == null) {
            mLevel = Level.NIL;
        } else {
            mLevel = level;
        }
    }

    public void v(String message) {
        if (mLevel.ordinal() <= Level.V.ordinal()) {
            Log.v(mTag, message);
        }
    }

    public void d(String message) {
        if (mLevel.ordinal() <= Level.D.ordinal()) {
            Log.d(mTag, message);
        }
    }

    public void i(String message) {
        if (mLevel.ordinal() <= Level.I.ordinal()) {
            Log.i(mTag, message);
        }
    }

    public void w(String message) {
        if (mLevel.ordinal() <= Level.W.ordinal()) {
            Log.w(mTag, message);
        }
    }

    public void e(String message) {
        if (mLevel.ordinal() <= Level.E.ordinal()) {
            Log.e(mTag, message);
        }
    }
}

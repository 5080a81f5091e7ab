package com.alvavan.sunno;

public final class BuildConfig { 
    public final static boolean DEBUG = false; 
}

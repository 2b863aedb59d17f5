/*
 * Application class that installs MultiDex as soon as the base context is attached, before
 * onCreate, so classes in secondary dex files can load; otherwise it only logs.
 */
package com.GARTATOR.book_request_hub

import android.content.Context
import android.util.Log

import androidx.multidex.MultiDex

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Enable MultiDex
        MultiDex.install(this)
        Log.d("MainApplication", "✓ MultiDex installed")
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d("MainApplication", "✓ MainApplication onCreate called")
    }
}

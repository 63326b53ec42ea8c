/*
 * Application subclass whose startup only runs the base onCreate; open for subclassing.
 */
package com.aldefen.app

import android.app.Application

open class AldeFenApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}

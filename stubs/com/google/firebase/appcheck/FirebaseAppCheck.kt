// Stand-in for Firebase App Check (not served here): it keeps the provider factory the app
// installs; nothing here asks it for a token.
package com.google.firebase.appcheck

class FirebaseAppCheck private constructor() {
    @Volatile
    private var factory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        this.factory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = instance
    }
}

interface AppCheckProviderFactory

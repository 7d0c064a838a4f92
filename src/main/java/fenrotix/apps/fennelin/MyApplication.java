/*
 * Prepares the process before any screen runs: multidex support is installed as the base context
 * attaches, then Firebase is initialised and App Check gets its SafetyNet provider.
 */
package fenrotix.apps.fennelin;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.safetynet.SafetyNetAppCheckProviderFactory;

public final class MyApplication extends Application {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed here, ahead of onCreate, so classes from secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Firebase App Check instance with its provider factory
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(SafetyNetAppCheckProviderFactory.getInstance());
    }

}

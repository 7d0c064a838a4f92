package fenrotix.apps.fennelin;

import android.app.Application;
import android.content.Context;

import f.d.c.h;
import f.d.c.o.e;

import k.s.a;

public final class MyApplication extends Application {

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // This runs before onCreate, so whatever it sets up is in place before onCreate starts.
        a.b(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        h.b(this);
        // Firebase App Check instance with its provider factory
        e appCheck = e.a();
        appCheck.a(f.d.c.o.h.a.a());
    }

}

/*
 * Lets the user pick the app language from a radio group and stores it as a two-letter code. On
 * creation, the code stored under "Language" in the "languagepreference" preferences pre-checks
 * its radio button, and the group's listener then tracks each change in the language field.
 * Pressing Select writes that field back, logs the choice to analytics and replaces this screen
 * with MainActivity. Views are found through a per-activity id cache.
 */
package fenrotix.apps.fennelin.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.fennelin.core.ViewIds;
import app.fennelin.addvideo.BaseActivity;

import java.util.HashMap;

import fenrotix.apps.fennelin.R;

public final class LanguageActivity extends BaseActivity {

    /**
     * Lazily created map from view id to the view found for it; filled by _$_findCachedViewById.
     */
    public HashMap _$_findViewCache;
    /**
     * Empty until the stored language is pre-selected below or the user taps a radio button;
     * Select saves it.
     */
    public String language = "";

    /**
     * Left empty, so this screen adds no action of its own to the back hook.
     */
    @Override
    public void onBackCompat() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_language_activity);

        Bundle bundle = new Bundle();
        // Opening the screen logs the same event as a choice, with "default" in place of a code.
        bundle.putString("current_Langugae", "default");
        getFirebaseAnalytics().logEvent("Language_Select", bundle);

        final SharedPreferences sharedPreferences = getSharedPreferences("languagepreference", Context.MODE_PRIVATE);

        // Pre-select the radio button of the stored language
        String language = sharedPreferences.getString("Language", "no_value");
        // The default "no_value" matches no case, so a first visit checks no button.
        if (language != null) {
            // Each case label is the String hashCode of the code it then confirms with equals; for
            // example "ar" gives 97 * 31 + 114 = 3121. The equals check stops another string with
            // the same hash from matching, and an unknown code checks nothing.
            switch (language.hashCode()) {
                case 3121:
                    if (language.equals("ar")) {
                        RadioButton arabic = (RadioButton) _$_findCachedViewById(ViewIds.arabic);
                        arabic.setChecked(true);
                        break;
                    }
                    break;
                case 3201:
                    if (language.equals("de")) {
                        RadioButton german = (RadioButton) _$_findCachedViewById(R.id.german);
                        german.setChecked(true);
                        break;
                    }
                    break;
                case 3241:
                    if (language.equals("en")) {
                        RadioButton english = (RadioButton) _$_findCachedViewById(ViewIds.english);
                        english.setChecked(true);
                        break;
                    }
                    break;
                case 3246:
                    if (language.equals("es")) {
                        RadioButton spanish = (RadioButton) _$_findCachedViewById(ViewIds.spanish);
                        spanish.setChecked(true);
                        break;
                    }
                    break;
                case 3276:
                    if (language.equals("fr")) {
                        RadioButton french = (RadioButton) _$_findCachedViewById(ViewIds.french);
                        french.setChecked(true);
                        break;
                    }
                    break;
                case 3365:
                    if (language.equals("in")) {
                        RadioButton indonesia = (RadioButton) _$_findCachedViewById(ViewIds.indonesia);
                        indonesia.setChecked(true);
                        break;
                    }
                    break;
                case 3588:
                    if (language.equals("pt")) {
                        RadioButton portuguese = (RadioButton) _$_findCachedViewById(ViewIds.portuguese);
                        portuguese.setChecked(true);
                        break;
                    }
                    break;
                case 3651:
                    if (language.equals("ru")) {
                        RadioButton russian = (RadioButton) _$_findCachedViewById(ViewIds.russian);
                        russian.setChecked(true);
                        break;
                    }
                    break;
            }
            // The buttons were checked before the listener below is attached, so the field is set
            // here directly. It takes the stored code only when some button ended up checked,
            // which leaves an unknown code or "no_value" out.
            if (((RadioGroup) _$_findCachedViewById(ViewIds.languages_group)).getCheckedRadioButtonId() != -1) this.language = language;
        }

        ((RadioGroup) _$_findCachedViewById(ViewIds.languages_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Maps each button id to the code that the pre-select switch above reads back; an
                // id outside these cases leaves the field unchanged.
                switch (id) {
                    case R.id.arabic:
                        LanguageActivity.this.language = "ar";
                        break;
                    case R.id.english:
                        LanguageActivity.this.language = "en";
                        break;
                    case R.id.french:
                        LanguageActivity.this.language = "fr";
                        break;
                    case R.id.german:
                        LanguageActivity.this.language = "de";
                        break;
                    case R.id.portuguese:
                        LanguageActivity.this.language = "pt";
                        break;
                    case R.id.indonesia:
                        LanguageActivity.this.language = "in";
                        break;
                    case R.id.russian:
                        LanguageActivity.this.language = "ru";
                        break;
                    case R.id.spanish:
                        LanguageActivity.this.language = "es";
                        break;
                }
            }
        });

        ((Button) _$_findCachedViewById(ViewIds.select)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Saves whatever the field holds, which is the empty string if no button was ever
                // checked.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Language", LanguageActivity.this.language);
                editor.apply();
                editor.commit();

                Bundle bundle = new Bundle();
                // Logged after saving, so the event carries the code just stored.
                bundle.putString("current_Langugae", LanguageActivity.this.language);
                getFirebaseAnalytics().logEvent("Language_Select", bundle);
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                startActivity(intent);
                // finish removes this screen, so pressing back in MainActivity does not return
                // here.
                finish();
            }
        });

    }

    /**
     * Returns the view for an id and calls findViewById only on a cache miss. A null result is
     * stored too, but get then returns null again, so that id is looked up afresh on every call.
     */
    public View _$_findCachedViewById(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View view = (View) _$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

}

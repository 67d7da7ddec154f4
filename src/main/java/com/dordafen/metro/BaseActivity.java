/*
 * Base activity that applies the language stored under the "lang" preference, or
 * MyApplication.systemLanguage when that is empty, to every subclass. attachBaseContext wraps the
 * incoming context in that locale. onCreate pushes the locale into the activity and application
 * resources and reloads the manifest title. onResume checks again and relaunches the activities
 * when the language differs from what this instance last applied. toHtml turns the app's bracket
 * markup into a styled HTML page.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    public MyApplication app;
    public String language;
    /**
     * Language last applied by this instance; starting empty makes the first applyLanguage call
     * always apply a locale.
     */
    private String currentLanguage = "";
    Locale locale;

    /**
     * Walks up the parent chain, relaunching each activity with a fresh intent for its own class
     * and finishing the old instance; for a top-level activity the loop runs once.
     */
    public static void restartAllActivities(Activity activity) {
        while(activity != null) {
            Intent i = new Intent(activity, activity.getClass());
            activity.startActivity(i);
            activity.finish();
            activity = activity.getParent();
        }
    }

    /**
     * Sets the title from the activity's manifest label resource, resolved through the current
     * resources; a labelRes of 0 means there is no label resource, and the title is left as is.
     */
    private void loadActivityTitle() {
        ActivityInfo info = null;
        try {
            info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            int label = info.labelRes;
            if (label != 0) {
                setTitle(label);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the locale on both the activity's and the application's resources, so strings loaded
     * through the application context match; any failure is only logged.
     */
    private void applyLocaleResources(String lang) {
        try {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            Locale locale = new Locale(lang);
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());

            Context context = getApplicationContext();
            Resources appRes = context.getResources();
            Configuration appConf = appRes.getConfiguration();
            appConf.setLocale(locale);
            appRes.updateConfiguration(appConf, appRes.getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String toHtml(String htmlString) {
        String css = "body{font-family: \"Roboto regular\", sans-serif;font-size:16px;line-height: 1.35em; color:#333333;} p{ -webkit-margin-before:0;-webkit-margin-after:0.6em;margin:0;padding:0; margin-bottom:0.6em} a{color:#007AFF;text-decoration:none} b{font-weight:normal; color:#2f3a57}";
        // Specific codes must be replaced before the catch-all pattern, which would otherwise turn
        // them into plain spans; every ] closes a span and blank lines collapse. Example:
        // "[s:Hi]\nthere" becomes "<span style='font-weight:bold;'>Hi</span></p><p>there", and the
        // <p> pair in the template closes both paragraphs. Empty input yields one empty paragraph.
        if(htmlString.length() > 0) {
            htmlString = htmlString
                    .replaceAll("\\[s:", "<span style='font-weight:bold;'>")
                    .replaceAll("\\[b:", "<span style='color:#049cdb;'>")
                    .replaceAll("\\[g:", "<span style='color:#46a546;'>")
                    .replaceAll("\\[r:", "<span style='color:#9d261d;'>")
                    .replaceAll("\\[o:", "<span style='color:#f89406;'>")
                    .replaceAll("\\[h:", "<span style='font-size:19px;'>")
                    .replaceAll("\\[.:", "<span>")
                    .replaceAll("\\]","</span>")
                    .replaceAll("\n","</p><p>")
                    .replaceAll("<p></p>","");
        }
        return String.format("<html><style type='text/css'>%s</style><body><div style='margin:0 auto;max-width:550px'><p>%s</p></div></body></html>",css, htmlString);
    }

    public Context applyLanguage(boolean restart, Context context) {
        String lang = MyApplication.prefs.getString("lang", "");

        Context localizedContext = context == null ? getBaseContext() : context;

        language = lang.length() == 0 ? MyApplication.systemLanguage : lang;
        // An unchanged language returns early, so the restart from onResume only happens after the
        // preference changed.
        if(language.equals(currentLanguage)) return localizedContext;

        locale = new Locale(language);
        // This also changes the process-wide default locale, which String.format and other
        // locale-sensitive formatting then use.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            localizedContext = localizedContext.createConfigurationContext(config);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            localizedContext = localizedContext.createConfigurationContext(config);
        } else {
            config.locale = locale;
            localizedContext.getResources().updateConfiguration(config, localizedContext.getResources().getDisplayMetrics());
        }
        Resources res = localizedContext.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
        currentLanguage = language;

        // Relaunches this activity and its parents, then starts the launcher activity with
        // CLEAR_TOP.
        if (restart) {
            restartAllActivities(BaseActivity.this);
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        return localizedContext;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(applyLanguage(false, newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();

        applyLanguage(false, null);
        applyLocaleResources(currentLanguage);

        loadActivityTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyLanguage(true, null);
    }


}

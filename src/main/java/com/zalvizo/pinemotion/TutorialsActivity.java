/*
 * Shows a screen of video tutorials by loading a web page into a WebView, choosing the German or
 * English page from the device's default language. The activity publishes itself and a progress
 * dialog through static fields. It flips a static flag on resume and pause so other classes can
 * tell whether it is in the foreground. The options menu reuses the shared menu resource with the
 * quick setup entry hidden, and its items open the info screen, open the camera selection or go
 * back.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class TutorialsActivity extends Activity {

    public static ProgressDialog progress;
    /**
     * Reassigned on every onCreate; the camera selection call in the menu handler receives this
     * static reference rather than the local instance.
     */
    public static Activity context; //app activity context - used for dialog boxes etc.
    public Menu _menu;
    private WebView video1;
    public static boolean activity_active;
    public static NotificationManager mNotificationManager;
    public PendingIntent pIntentlogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_screen);
        getActionBar().setTitle(R.string.video_docs);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        context=this;
        progress = new ProgressDialog(context);
        video1=findViewById(R.id.video_tutorial_1);
        video1.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, links tapped in the page would be handed to an external browser
        // instead of loading inside this view.
        video1.setWebViewClient(new WebViewClient());
        Locale mCurrentLocale = Locale.getDefault();
        // Only the language code is compared, so German with any region also gets the German page;
        // every other language falls back to the English page.
        if (mCurrentLocale.getLanguage().equals(new Locale("de").getLanguage())) {
            video1.loadUrl("https://www.vendor-site.example/lernen/video-anleitungen/");
        } else {
            video1.loadUrl("https://www.vendor-site.example/en/learn/video-tutorials/");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        activity_active =true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        activity_active=false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void updateScreen(){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.quick_setup).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_info: {
                Intent a = new Intent(TutorialsActivity.this , Info.class);
                a.putExtra("1", "1");
                startActivity(a);
                return true;
            }
            case R.id.cameras: {
                BoxObject.showCamerasSelection(context);
                return true;
            }
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows a help page made of collapsible topics and opens the one the caller asks for. For each
 * topic, onCreate binds four views: an outer container used as the scroll target, a header row
 * that acts as a button, a content body and an arrow icon. Each header's click listener flips that
 * topic's expanded flag, shows or hides the body and swaps the arrow. The caller passes a topic
 * number as a string extra. onCreate then simulates a click on that topic's header and scrolls to
 * it twice, once straight away and once after 50 ms, so the listeners must be set before the
 * switch runs.
 */
package com.zalvizo.pinemotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Activity whose static fields let other code reach the current instance and check whether it is
 * in the foreground.
 */
public class Info extends Activity {
    /**
     * Intent extra key under which the caller stores the topic number as a decimal string, read
     * back in onCreate with Integer.parseInt; for example, an extra of "4" opens the timelapse
     * topic and scrolls to it.
     */
    public static final String INFO_MODE_INDEX = "1";
    private static final String TAG = Info.class.getSimpleName();
    /**
     * Set to the newest instance in onCreate and cleared in onDestroy only when it still points at
     * the instance being destroyed, so a second Info created before the first is destroyed keeps
     * its reference.
     */
    public static Activity context;
    /**
     * True between onResume and onPause, false otherwise; because it is static, it reflects
     * whichever instance changed it last.
     */
    public static boolean activity_active;
    /**
     * Outer container of each topic; only its getTop() is used, as the y offset passed to
     * main_scroll.scrollTo.
     */
    private LinearLayout container_home;
    private LinearLayout container_freerun;
    private LinearLayout container_live;
    private LinearLayout container_astro;
    private LinearLayout container_timelapse;
    private LinearLayout container_timelapse360;
    private LinearLayout container_turntable;
    private LinearLayout container_connections;
    private LinearLayout container_pro;
    private LinearLayout container_settings;
    private LinearLayout container_virtualscan;
    private LinearLayout container_macro;
    private LinearLayout container_gigapixel;
    private LinearLayout container_intervalometer;
    private LinearLayout container_video;
    /**
     * Header rows that act as toggle buttons; each gets a click listener in onCreate that opens or
     * closes its topic.
     */
    private LinearLayout button_home;
    private LinearLayout button_freerun;
    private LinearLayout button_live;
    private LinearLayout button_astro;
    private LinearLayout button_macro;
    private LinearLayout button_timelapse;
    private LinearLayout button_timelapse360;
    private LinearLayout button_turntable;
    private LinearLayout button_connections;
    private LinearLayout button_pro;
    private LinearLayout button_settings;
    private LinearLayout button_virtualscan;
    private LinearLayout button_gigapixel;
    private LinearLayout button_intervalometer;
    private LinearLayout button_video;
    /**
     * Collapsible body of each topic, switched between VISIBLE and GONE by its header's listener;
     * GONE removes it from layout, so the topics below it move up or down when it changes.
     */
    private LinearLayout container_content_home;
    private LinearLayout container_content_freerun;
    private LinearLayout container_content_live;
    private LinearLayout container_content_astro;
    private LinearLayout container_content_timelapse;
    private LinearLayout container_content_timelapse360;
    private LinearLayout container_content_turntable;
    private LinearLayout container_content_connections;
    private LinearLayout container_content_pro;
    private LinearLayout container_content_settings;
    private LinearLayout container_content_virtualscan;
    private LinearLayout container_content_macro;
    private LinearLayout container_content_gigapixel;
    private LinearLayout container_content_intervalometer;
    private LinearLayout container_content_video;
    /**
     * Arrow icon in each header, set to arrow_up_float while the body is open and arrow_down_float
     * while it is closed.
     */
    private ImageView arrow_home;
    private ImageView arrow_freerun;
    private ImageView arrow_live;
    private ImageView arrow_astro;
    private ImageView arrow_macro;
    private ImageView arrow_timelapse;
    private ImageView arrow_timelapse360;
    private ImageView arrow_turntable;
    private ImageView arrow_connections;
    private ImageView arrow_pro;
    private ImageView arrow_settings;
    private ImageView arrow_virtualscan;
    private ImageView arrow_gigapixel;
    private ImageView arrow_intervalometer;
    private ImageView arrow_video;
    /**
     * The scrolling view that holds all topics; scrollTo(0, top) on it brings a topic's outer
     * container to the top of the screen.
     */
    private ScrollView main_scroll;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on that thread; used
     * only for the delayed second scroll.
     */
    private Handler mHandler;
    /**
     * Topic number from the intent extra; 1 to 15 picks a topic, and it stays 0 when the extra is
     * absent or not a number, in which case no topic is opened or scrolled to.
     */
    private int mode;

    /**
     * One flag per topic, true while that topic's body is shown. Only the click listeners flip
     * these, each together with the body's visibility and arrow, so changing a flag or a
     * visibility elsewhere without the other makes the next tap keep the current look instead of
     * toggling.
     */
    public boolean home_expanded = false;
    public boolean freerun_expanded = false;
    public boolean video_expanded = false;
    public boolean timelapse_expanded = false;
    public boolean macro_expanded = false;
    public boolean timelapse360_expanded = false;
    public boolean live_expanded = false;
    public boolean turntable_expanded = false;
    public boolean astro_expanded = false;
    public boolean gigapixel_expanded = false;
    public boolean virtualscan_expanded = false;
    public boolean intervalometer_expanded = false;
    public boolean settings_expanded = false;
    public boolean connections_expanded = false;
    public boolean pro_expanded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, because they look up views in this layout.
        setContentView(R.layout.info_manual_page);
        // Reports an event named ActivityCreated with the label Info-Help through the app's Utils
        // helper each time onCreate runs.
        Utils.sendAnalyticsEvent(this, "ActivityCreated", "Info-Help");
        mHandler = new Handler();
        // Publishes this instance through the static field for other code to use; onDestroy undoes
        // it.
        context = this;
        // getActionBar() returns null when the theme has no action bar, so this page depends on a
        // theme that provides one.
        getActionBar().setTitle("Info / Help");
        // Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        try {
            // getStringExtra returns null when the extra is missing, and Integer.parseInt(null)
            // throws NumberFormatException, which the catch below swallows and leaves mode at 0; a
            // non-numeric string such as "abc" ends the same way.
            mode = Integer.parseInt(intent.getStringExtra(INFO_MODE_INDEX));
        } catch (Exception e) {
            // Only prints the trace; the page still opens, but no topic is opened or scrolled to
            // by code.
            e.printStackTrace();
        }

        //stops keyboard from opening on activity creation
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Both the immediate switch and the delayed switch below call scrollTo on this view.
        main_scroll = (ScrollView) findViewById(R.id.manual_scrollview);

        // All four lookup blocks must run before the listeners and the switch below, which read
        // these fields.
        container_home = (LinearLayout) findViewById(R.id.manual_main_container_home);
        container_freerun = (LinearLayout) findViewById(R.id.manual_main_container_freerun);
        container_video = (LinearLayout) findViewById(R.id.manual_main_container_video);
        container_timelapse = (LinearLayout) findViewById(R.id.manual_main_container_timelapse);
        container_macro = (LinearLayout) findViewById(R.id.manual_main_container_macro);
        container_timelapse360 = (LinearLayout) findViewById(R.id.manual_main_container_timelapse360);
        container_live = (LinearLayout) findViewById(R.id.manual_main_container_live);
        container_turntable = (LinearLayout) findViewById(R.id.manual_main_container_turntable);
        container_astro = (LinearLayout) findViewById(R.id.manual_main_container_astro);
        container_gigapixel = (LinearLayout) findViewById(R.id.manual_main_container_gigapixel);
        container_virtualscan = (LinearLayout) findViewById(R.id.manual_main_container_virtualscan);
        container_intervalometer = (LinearLayout) findViewById(R.id.manual_main_container_intervalometer);
        container_settings = (LinearLayout) findViewById(R.id.manual_main_container_settings);
        container_connections = (LinearLayout) findViewById(R.id.manual_main_container_connections);
        container_pro = (LinearLayout) findViewById(R.id.manual_main_container_pro);

        // Bodies that the listeners show and hide; they are looked up apart from the outer
        // containers because scrolling targets the container while toggling targets the body.
        container_content_home = (LinearLayout) findViewById(R.id.manual_content_container_home);
        container_content_freerun = (LinearLayout) findViewById(R.id.manual_content_container_freerun);
        container_content_video = (LinearLayout) findViewById(R.id.manual_content_container_video);
        container_content_timelapse = (LinearLayout) findViewById(R.id.manual_content_container_timelapse);
        container_content_macro = (LinearLayout) findViewById(R.id.manual_content_container_macro);
        container_content_timelapse360 = (LinearLayout) findViewById(R.id.manual_content_container_timelapse360);
        container_content_live = (LinearLayout) findViewById(R.id.manual_content_container_live);
        container_content_turntable = (LinearLayout) findViewById(R.id.manual_content_container_turntable);
        container_content_astro = (LinearLayout) findViewById(R.id.manual_content_container_astro);
        container_content_gigapixel = (LinearLayout) findViewById(R.id.manual_content_container_gigapixel);
        container_content_virtualscan = (LinearLayout) findViewById(R.id.manual_content_container_virtualscan);
        container_content_intervalometer = (LinearLayout) findViewById(R.id.manual_content_container_intervalometer);
        container_content_settings = (LinearLayout) findViewById(R.id.manual_content_container_settings);
        container_content_connections = (LinearLayout) findViewById(R.id.manual_content_container_connections);
        container_content_pro = (LinearLayout) findViewById(R.id.manual_content_container_pro);

        // Header rows that receive the click listeners below and that performClick triggers in the
        // launch switch.
        button_home = (LinearLayout) findViewById(R.id.manual_button_home);
        button_freerun = (LinearLayout) findViewById(R.id.manual_button_freerun);
        button_video = (LinearLayout) findViewById(R.id.manual_button_video);
        button_timelapse = (LinearLayout) findViewById(R.id.manual_button_timelapse);
        button_macro = (LinearLayout) findViewById(R.id.manual_button_macro);
        button_timelapse360 = (LinearLayout) findViewById(R.id.manual_button_timelapse360);
        button_live = (LinearLayout) findViewById(R.id.manual_button_live);
        button_turntable = (LinearLayout) findViewById(R.id.manual_button_turntable);
        button_astro = (LinearLayout) findViewById(R.id.manual_button_astro);
        button_gigapixel = (LinearLayout) findViewById(R.id.manual_button_gigapixel);
        button_virtualscan = (LinearLayout) findViewById(R.id.manual_button_virtualscan);
        button_intervalometer = (LinearLayout) findViewById(R.id.manual_button_intervalometer);
        button_settings = (LinearLayout) findViewById(R.id.manual_button_settings);
        button_connections = (LinearLayout) findViewById(R.id.manual_button_connections);
        button_pro = (LinearLayout) findViewById(R.id.manual_button_pro);

        // Arrow icons swapped by each listener; their starting image comes from the layout, not
        // from this code.
        arrow_home = (ImageView) findViewById(R.id.manual_arrow_home);
        arrow_freerun = (ImageView) findViewById(R.id.manual_arrow_freerun);
        arrow_video = (ImageView) findViewById(R.id.manual_arrow_video);
        arrow_timelapse = (ImageView) findViewById(R.id.manual_arrow_timelapse);
        arrow_macro = (ImageView) findViewById(R.id.manual_arrow_macro);
        arrow_timelapse360 = (ImageView) findViewById(R.id.manual_arrow_timelapse360);
        arrow_live = (ImageView) findViewById(R.id.manual_arrow_live);
        arrow_turntable = (ImageView) findViewById(R.id.manual_arrow_turntable);
        arrow_astro = (ImageView) findViewById(R.id.manual_arrow_astro);
        arrow_gigapixel = (ImageView) findViewById(R.id.manual_arrow_gigapixel);
        arrow_virtualscan = (ImageView) findViewById(R.id.manual_arrow_virtualscan);
        arrow_intervalometer = (ImageView) findViewById(R.id.manual_arrow_intervalometer);
        arrow_settings = (ImageView) findViewById(R.id.manual_arrow_settings);
        arrow_connections = (ImageView) findViewById(R.id.manual_arrow_connections);
        arrow_pro = (ImageView) findViewById(R.id.manual_arrow_pro);

        // Set button click listener
        button_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home topic. When open, the listener hides the body with GONE and shows the down
                // arrow; when closed, it shows the body and the up arrow. The flag flips last, so
                // each tap reverses the one before it. Mode 1 opens this topic on launch through
                // performClick.
                if (home_expanded) {
                    container_content_home.setVisibility(View.GONE);
                    arrow_home.setImageResource(android.R.drawable.arrow_down_float);
                    home_expanded = false;
                } else {
                    container_content_home.setVisibility(View.VISIBLE);
                    arrow_home.setImageResource(android.R.drawable.arrow_up_float);
                    home_expanded = true;
                }
            }
        });
        // Freerun toggle, same pattern as home; mode 2 reaches it on launch.
        button_freerun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (freerun_expanded) {
                    container_content_freerun.setVisibility(View.GONE);
                    arrow_freerun.setImageResource(android.R.drawable.arrow_down_float);
                    freerun_expanded = false;
                } else {
                    container_content_freerun.setVisibility(View.VISIBLE);
                    arrow_freerun.setImageResource(android.R.drawable.arrow_up_float);
                    freerun_expanded = true;
                }
            }
        });
        // Video toggle, same pattern; mode 3 reaches it on launch.
        button_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (video_expanded) {
                    container_content_video.setVisibility(View.GONE);
                    arrow_video.setImageResource(android.R.drawable.arrow_down_float);
                    video_expanded = false;
                } else {
                    container_content_video.setVisibility(View.VISIBLE);
                    arrow_video.setImageResource(android.R.drawable.arrow_up_float);
                    video_expanded = true;
                }
            }
        });
        // Timelapse toggle, same pattern; mode 4 reaches it on launch.
        button_timelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timelapse_expanded) {
                    container_content_timelapse.setVisibility(View.GONE);
                    arrow_timelapse.setImageResource(android.R.drawable.arrow_down_float);
                    timelapse_expanded = false;
                } else {
                    container_content_timelapse.setVisibility(View.VISIBLE);
                    arrow_timelapse.setImageResource(android.R.drawable.arrow_up_float);
                    timelapse_expanded = true;
                }
            }
        });
        // Macro toggle, same pattern; it is registered after timelapse, but mode 11 reaches it,
        // not 5, because the launch switch uses its own numbering.
        button_macro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (macro_expanded) {
                    container_content_macro.setVisibility(View.GONE);
                    arrow_macro.setImageResource(android.R.drawable.arrow_down_float);
                    macro_expanded = false;
                } else {
                    container_content_macro.setVisibility(View.VISIBLE);
                    arrow_macro.setImageResource(android.R.drawable.arrow_up_float);
                    macro_expanded = true;
                }
            }
        });
        // Pro toggle, same pattern; mode 15 reaches it on launch.
        button_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pro_expanded) {
                    container_content_pro.setVisibility(View.GONE);
                    arrow_pro.setImageResource(android.R.drawable.arrow_down_float);
                    pro_expanded = false;
                } else {
                    container_content_pro.setVisibility(View.VISIBLE);
                    arrow_pro.setImageResource(android.R.drawable.arrow_up_float);
                    pro_expanded = true;
                }
            }
        });
        // Timelapse360 toggle, same pattern; mode 5 reaches it on launch.
        button_timelapse360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timelapse360_expanded) {
                    container_content_timelapse360.setVisibility(View.GONE);
                    arrow_timelapse360.setImageResource(android.R.drawable.arrow_down_float);
                    timelapse360_expanded = false;
                } else {
                    container_content_timelapse360.setVisibility(View.VISIBLE);
                    arrow_timelapse360.setImageResource(android.R.drawable.arrow_up_float);
                    timelapse360_expanded = true;
                }
            }
        });
        // Live toggle, same pattern; mode 6 reaches it on launch.
        button_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (live_expanded) {
                    container_content_live.setVisibility(View.GONE);
                    arrow_live.setImageResource(android.R.drawable.arrow_down_float);
                    live_expanded = false;
                } else {
                    container_content_live.setVisibility(View.VISIBLE);
                    arrow_live.setImageResource(android.R.drawable.arrow_up_float);
                    live_expanded = true;
                }
            }
        });
        // Turntable toggle, same pattern; mode 7 reaches it on launch.
        button_turntable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (turntable_expanded) {
                    container_content_turntable.setVisibility(View.GONE);
                    arrow_turntable.setImageResource(android.R.drawable.arrow_down_float);
                    turntable_expanded = false;
                } else {
                    container_content_turntable.setVisibility(View.VISIBLE);
                    arrow_turntable.setImageResource(android.R.drawable.arrow_up_float);
                    turntable_expanded = true;
                }
            }
        });
        // Astro toggle, same pattern; mode 8 reaches it on launch.
        button_astro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (astro_expanded) {
                    container_content_astro.setVisibility(View.GONE);
                    arrow_astro.setImageResource(android.R.drawable.arrow_down_float);
                    astro_expanded = false;
                } else {
                    container_content_astro.setVisibility(View.VISIBLE);
                    arrow_astro.setImageResource(android.R.drawable.arrow_up_float);
                    astro_expanded = true;
                }
            }
        });
        // Gigapixel toggle, same pattern; mode 9 reaches it on launch.
        button_gigapixel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gigapixel_expanded) {
                    container_content_gigapixel.setVisibility(View.GONE);
                    arrow_gigapixel.setImageResource(android.R.drawable.arrow_down_float);
                    gigapixel_expanded = false;
                } else {
                    container_content_gigapixel.setVisibility(View.VISIBLE);
                    arrow_gigapixel.setImageResource(android.R.drawable.arrow_up_float);
                    gigapixel_expanded = true;
                }
            }
        });
        // Virtualscan toggle, same pattern; mode 10 reaches it on launch.
        button_virtualscan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (virtualscan_expanded) {
                    container_content_virtualscan.setVisibility(View.GONE);
                    arrow_virtualscan.setImageResource(android.R.drawable.arrow_down_float);
                    virtualscan_expanded = false;
                } else {
                    container_content_virtualscan.setVisibility(View.VISIBLE);
                    arrow_virtualscan.setImageResource(android.R.drawable.arrow_up_float);
                    virtualscan_expanded = true;
                }
            }
        });
        // Intervalometer toggle, same pattern; mode 12 reaches it on launch.
        button_intervalometer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intervalometer_expanded) {
                    container_content_intervalometer.setVisibility(View.GONE);
                    arrow_intervalometer.setImageResource(android.R.drawable.arrow_down_float);
                    intervalometer_expanded = false;
                } else {
                    container_content_intervalometer.setVisibility(View.VISIBLE);
                    arrow_intervalometer.setImageResource(android.R.drawable.arrow_up_float);
                    intervalometer_expanded = true;
                }
            }
        });
        // Settings toggle, same pattern; mode 13 reaches it on launch.
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settings_expanded) {
                    container_content_settings.setVisibility(View.GONE);
                    arrow_settings.setImageResource(android.R.drawable.arrow_down_float);
                    settings_expanded = false;
                } else {
                    container_content_settings.setVisibility(View.VISIBLE);
                    arrow_settings.setImageResource(android.R.drawable.arrow_up_float);
                    settings_expanded = true;
                }
            }
        });
        // Connections toggle, same pattern; mode 14 reaches it on launch.
        button_connections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connections_expanded) {
                    container_content_connections.setVisibility(View.GONE);
                    arrow_connections.setImageResource(android.R.drawable.arrow_down_float);
                    connections_expanded = false;
                } else {
                    container_content_connections.setVisibility(View.VISIBLE);
                    arrow_connections.setImageResource(android.R.drawable.arrow_up_float);
                    connections_expanded = true;
                }
            }
        });
        // Maps the topic number to a topic: 1 home, 2 freerun, 3 video, 4 timelapse, 5
        // timelapse360, 6 live, 7 turntable, 8 astro, 9 gigapixel, 10 virtualscan, 11 macro, 12
        // intervalometer, 13 settings, 14 connections, 15 pro; any other value, including 0, does
        // nothing. performClick runs the listener set above synchronously, so it must come after
        // setOnClickListener, and because every flag starts false, this click always opens the
        // topic.
        switch (mode) {
            case 1:
                // Example: mode 1 runs the home listener, which sets home_expanded to true, makes
                // the home body VISIBLE and shows the up arrow; the next line then scrolls to the
                // home container's top.
                button_home.performClick();
                // No layout pass has run during onCreate, so getTop() usually returns 0 here and
                // this scroll has little effect; the delayed copy below repeats it once positions
                // are measured.
                main_scroll.scrollTo(0, container_home.getTop());
                break;
            case 2:
                button_freerun.performClick();
                main_scroll.scrollTo(0, container_freerun.getTop());
                break;
            case 3:
                button_video.performClick();
                main_scroll.scrollTo(0, container_video.getTop());
                break;
            case 4:
                button_timelapse.performClick();
                main_scroll.scrollTo(0, container_timelapse.getTop());
                break;
            case 5:
                button_timelapse360.performClick();
                main_scroll.scrollTo(0, container_timelapse360.getTop());
                break;
            case 6:
                button_live.performClick();
                main_scroll.scrollTo(0, container_live.getTop());
                break;
            case 7:
                button_turntable.performClick();
                main_scroll.scrollTo(0, container_turntable.getTop());
                break;
            case 8:
                button_astro.performClick();
                main_scroll.scrollTo(0, container_astro.getTop());
                break;
            case 9:
                button_gigapixel.performClick();
                main_scroll.scrollTo(0, container_gigapixel.getTop());
                break;
            case 10:
                button_virtualscan.performClick();
                main_scroll.scrollTo(0, container_virtualscan.getTop());
                break;
            case 11:
                // Macro is topic 11 here, although its views are bound fifth in the blocks above;
                // this numbering lives only in the two switches, so both must change together.
                button_macro.performClick();
                main_scroll.scrollTo(0, container_macro.getTop());
                break;
            case 12:
                button_intervalometer.performClick();
                main_scroll.scrollTo(0, container_intervalometer.getTop());
                break;
            case 13:
                button_settings.performClick();
                main_scroll.scrollTo(0, container_settings.getTop());
                break;
            case 14:
                button_connections.performClick();
                main_scroll.scrollTo(0, container_connections.getTop());
                break;
            // Case 15 falls through into default, which only breaks, so it ends the same way a
            // break would.
            case 15:
                button_pro.performClick();
                main_scroll.scrollTo(0, container_pro.getTop());
            default:
                break;
        }

        // Scroll again after a short delay, once the layout has been measured
        mHandler.postDelayed(new Runnable() {
            // Runs about 50 ms after onCreate, usually after the first layout, so getTop() now
            // gives the container's real offset; if layout has not finished by then, the offset
            // can still be stale.
            @Override
            public void run() {
                // mHandler already delivers on the main thread, so runOnUiThread runs the inner
                // Runnable immediately instead of posting it again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same topic numbering as the first switch, but it only scrolls; clicking
                        // again here would collapse the topic that was just opened.
                        switch (mode) {
                            case 1:
                                main_scroll.scrollTo(0, container_home.getTop());
                                break;
                            case 2:
                                main_scroll.scrollTo(0, container_freerun.getTop());
                                break;
                            case 3:
                                main_scroll.scrollTo(0, container_video.getTop());
                                break;
                            case 4:
                                main_scroll.scrollTo(0, container_timelapse.getTop());
                                break;
                            case 5:
                                main_scroll.scrollTo(0, container_timelapse360.getTop());
                                break;
                            case 6:
                                main_scroll.scrollTo(0, container_live.getTop());
                                break;
                            case 7:
                                main_scroll.scrollTo(0, container_turntable.getTop());
                                break;
                            case 8:
                                main_scroll.scrollTo(0, container_astro.getTop());
                                break;
                            case 9:
                                main_scroll.scrollTo(0, container_gigapixel.getTop());
                                break;
                            case 10:
                                main_scroll.scrollTo(0, container_virtualscan.getTop());
                                break;
                            case 11:
                                main_scroll.scrollTo(0, container_macro.getTop());
                                break;
                            case 12:
                                main_scroll.scrollTo(0, container_intervalometer.getTop());
                                break;
                            case 13:
                                main_scroll.scrollTo(0, container_settings.getTop());
                                break;
                            case 14:
                                main_scroll.scrollTo(0, container_connections.getTop());
                                break;
                            case 15:
                                main_scroll.scrollTo(0, container_pro.getTop());
                            default:
                                break;
                        }
                    }
                });
            }
        }, 50);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the page as in the foreground for code that reads the static flag.
        activity_active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, including when another activity covers this one, not only when
        // the page closes.
        activity_active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points at this instance; if a newer Info
        // has already run onCreate, its reference stays in place.
        if (context == this) {
            context = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own and
        // the up button from onCreate is the only action bar control handled here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button is handled as Back, which by default finishes this activity and
                // returns to the one that started it.
                onBackPressed();
                return true;
            case R.id.action_info:
                // Consumed without any action while this page is shown.
                return true;
            default:
                // Other items go to the Activity default, which returns false for items it does
                // not handle.
                return super.onOptionsItemSelected(item);
        }
    }
}

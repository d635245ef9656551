/*
 * Builds a full-screen dialog that lists sports events by date and sport and lets the user open a
 * channel for an event. bind wires a tagged view in the activity to show, which closes any Screen
 * already open for that activity before opening a new one. Loading runs on a background executor
 * that seeds the shared cached Snapshot from local data; refresh then either reuses a recent cache
 * or queues a Delivery and fetches on a second executor, and deliver posts each result to the main
 * thread. Epoch counters on each Screen drop results that arrive after a newer load, a newer
 * channel search or dismissal.
 */
package ott.vlc;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SportsGuide {

    /**
     * Shared by every Screen, written under the class lock and read without it, hence volatile.
     * Each assignment in this class stores a new Snapshot rather than changing one in place, so a
     * reader holding a reference sees one matching set of editions, teams and logos.
     */
    static volatile Snapshot cached;
    /**
     * Elapsed-realtime of the last fetch that succeeded. It stays 0 until one does, so refresh
     * never treats a cache seeded from local files as fresh.
     */
    private static long checkedAt;
    /**
     * True while a fetch task is queued or running on the network executor; refresh calls made
     * meanwhile only add their Delivery to waiting, so one fetch serves them all.
     */
    private static boolean fetching;
    /**
     * Main-thread handler through which all background results reach a Screen.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each executor has a single thread, so fetches, channel searches and local loads each run one
     * at a time in submission order, and a slow fetch does not hold up a channel search.
     */
    private static final ExecutorService network = Executors.newSingleThreadExecutor();
    private static final ExecutorService searches = Executors.newSingleThreadExecutor();
    private static final ExecutorService local = Executors.newSingleThreadExecutor();
    /**
     * Deliveries queued while a fetch is running; guarded by the class lock and emptied by the
     * fetch task when it finishes.
     */
    private static final ArrayList<Delivery> waiting = new ArrayList<>();
    /**
     * Open Screen per activity, with weak keys and weak values so the map keeps neither alive;
     * show and destroy use it to keep one guide per activity.
     */
    static final WeakHashMap<Activity, WeakReference<Screen>> screens =
            new WeakHashMap<>();

    /**
     * Returns the Portuguese or English text when the default locale's language is pt or en, and
     * the Spanish text for every other language, e.g. a French device gets es.
     */
    static String words(String es, String pt, String en) {
        String language = Locale.getDefault().getLanguage();
        return "pt".equals(language) ? pt : "en".equals(language) ? en : es;
    }

    /**
     * Does nothing if the content root or the tagged view is missing or the view is not a
     * TextView; a Button passes the check because Button extends TextView.
     */
    public static void bind(final Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        View button = root.findViewWithTag("ott77_guide");
        if (!(button instanceof TextView)) return;
        ((TextView) button).setText(words("Guía deportiva", "Guia desportiva",
                "Sports guide"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View clicked) {
                TopMenuFocus.remember(activity, clicked);
                // The clicked view becomes the Screen's opener, which the dismiss listener
                // refocuses.
                SportsGuide.show(activity, clicked);
            }
        });
    }

    /**
     * Stroke width and radius are raw pixels, not scaled through dp, so they look thinner on dense
     * screens.
     */
    static GradientDrawable plain(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(2, stroke);
        return drawable;
    }

    /**
     * Focused and pressed share the bright look. The empty state set goes last because
     * StateListDrawable uses the first matching entry and an empty set matches any state.
     */
    static StateListDrawable background() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                plain(0xFF075EC7, 0xFF62E5FF, 14));
        states.addState(new int[]{android.R.attr.state_pressed},
                plain(0xFF075EC7, 0xFF62E5FF, 14));
        states.addState(new int[0], plain(0xFF112A46, 0xFF31556E, 14));
        return states;
    }

    /**
     * The three JSON sources a Screen renders: editions holds an array per date key, teams maps a
     * team name to a crest file under assets/crests, and logos maps a lowercase channel name to a
     * file under assets/channels.
     */
    static final class Snapshot {
        final JSONObject editions;
        final JSONObject teams;
        final JSONObject logos;

        Snapshot(JSONObject editions, JSONObject teams, JSONObject logos) {
            this.editions = editions;
            this.teams = teams;
            this.logos = logos;
        }
    }

    /**
     * Ties one load to the Screen that started it without keeping the Screen alive; turn is that
     * Screen's epoch at the load, so deliver can drop an outdated result.
     */
    static final class Delivery {
        final WeakReference<Screen> target;
        final int turn;

        Delivery(Screen screen, int turn) {
            this.target = new WeakReference<>(screen);
            this.turn = turn;
        }
    }

    /**
     * Called from load on the local executor. With force false, a cache that has today's edition
     * and was verified less than 300,000 ms (5 minutes) ago is delivered at once; otherwise the
     * delivery waits for a fetch. Synchronized on the class, the same lock the fetch task takes
     * for cached, checkedAt, fetching and waiting.
     */
    static synchronized void refresh(final Context context,
                                     final Delivery delivery,
                                     final boolean force) {
        if (!force && cached != null
                && cached.editions.optJSONArray(SportsData.day(
                System.currentTimeMillis(), 0)) != null && checkedAt > 0
                && SystemClock.elapsedRealtime() - checkedAt < 300_000) {
            // The fresh cache counts as a finished refresh, so the Screen's busy flag clears.
            deliver(delivery, cached, words(
                    "Guía publicada por MD PRIME",
                    "Guia publicado por MD PRIME",
                    "Guide published by MD PRIME"), true);
            return;
        }
        // Queued before the fetching check, so a caller arriving during a fetch still receives
        // that fetch's result.
        waiting.add(delivery);
        if (fetching) return;
        fetching = true;
        network.execute(new Runnable() {
            @Override public void run() {
                // Starts from the previous snapshot so a failed fetch keeps its editions, teams
                // and logos.
                Snapshot old = cached;
                JSONObject editions = old == null ? new JSONObject()
                        : old.editions;
                boolean verified = false;
                // Any exception from the fetch leaves verified false and editions unchanged, e.g.
                // an empty object when nothing was cached yet.
                try {
                    editions = SportsNet.fetch(context);
                    verified = true;
                } catch (Exception ignored) {
                }
                // Logos come only from the old snapshot, or stay empty if there was none; this
                // task never reads them.
                Snapshot snapshot = new Snapshot(editions, old == null
                        ? SportsNet.teams(context, false) : old.teams,
                        old == null ? new JSONObject() : old.logos);
                ArrayList<Delivery> deliveries;
                // Publishing the snapshot, ending the fetch and taking the queue happen in one
                // locked step, so a refresh call after it starts a new fetch instead of joining a
                // list that nobody would drain.
                synchronized (SportsGuide.class) {
                    cached = snapshot;
                    // Only a verified fetch restarts the 5-minute window; after a failure the next
                    // non-forced refresh fetches again.
                    if (verified) checkedAt = SystemClock.elapsedRealtime();
                    fetching = false;
                    deliveries = new ArrayList<>(waiting);
                    waiting.clear();
                }
                String message = verified
                        ? words("Guía publicada por MD PRIME",
                                "Guia publicado por MD PRIME",
                                "Guide published by MD PRIME")
                        : words("Sin conexión con la guía · se conserva la última edición guardada.",
                                "Sem ligação ao guia · última edição guardada.",
                                "Guide unavailable · showing the last saved edition.");
                // Deliveries for screens that closed or started a newer load meanwhile are dropped
                // inside deliver.
                for (Delivery item : deliveries) {
                    deliver(item, snapshot, message, true);
                }
                // After a good fetch, crests are reloaded with the flag true and swapped in only
                // if no newer snapshot replaced this one; open screens see them at their next
                // delivery, not immediately.
                if (verified) {
                    JSONObject teams = SportsNet.teams(context, true);
                    synchronized (SportsGuide.class) {
                        if (cached == snapshot) {
                            cached = new Snapshot(snapshot.editions, teams,
                                    snapshot.logos);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs its work on the main thread, where all Screen fields are touched. refreshed true marks
     * the end of a load: busy clears, the refresh button is enabled again, and a forced load
     * requested during it starts now. The status text is rendered even when the list itself does
     * not change.
     */
    static void deliver(final Delivery delivery,
                        final Snapshot snapshot,
                        final String status,
                        final boolean refreshed) {
        ui.post(new Runnable() {
            @Override public void run() {
                // Skips a Screen that was collected, dismissed, or has started another load since
                // this one, which moved its epoch past turn.
                Screen screen = delivery.target.get();
                if (screen == null || screen.closed
                        || screen.epoch != delivery.turn) return;
                // The Screen holds the snapshot's own objects, shared with cached and other
                // screens.
                screen.editions = snapshot.editions;
                screen.teams = snapshot.teams;
                screen.logos = snapshot.logos;
                if (refreshed) {
                    screen.busy = false;
                    screen.refresh.setEnabled(true);
                }
                screen.render(status);
                // refreshPending is run only after busy is cleared, so load can start instead of
                // queueing the request again.
                if (refreshed && screen.refreshPending) {
                    screen.refreshPending = false;
                    screen.load(true);
                }
            }
        });
    }

    /**
     * Callback for options; receives the index of the chosen entry in the list passed in.
     */
    interface Pick { void select(int index); }

    /**
     * One guide dialog and its state. Its methods run on the main thread; background work reaches
     * it only through posted runnables that first check closed and an epoch.
     */
    static final class Screen {
        final Activity activity;
        final Context app;
        final View opener;
        final Dialog dialog;
        final LinearLayout root;
        final LinearLayout controls;
        final Button dateButton;
        final Button sportButton;
        final Button refresh;
        final TextView status;
        final ScrollView scroll;
        final LinearLayout content;

        JSONObject editions = new JSONObject();
        JSONObject teams = new JSONObject();
        JSONObject logos = new JSONObject();
        /**
         * Date key of the shown edition; render falls back to today's key when it is empty.
         */
        String selected = "";
        /**
         * Sport filter; the empty string means all sports.
         */
        String sport = "";
        /**
         * Day the clock last saw, passed to GuideClock.changed with the current time.
         */
        String clockDay = "";
        /**
         * Signature of the last built list; render rebuilds the list only when the new signature
         * differs.
         */
        String rendered = "";
        /**
         * Zero-based page of 30 events.
         */
        int page;
        /**
         * True from the start of a load until its refreshed delivery arrives; blocks overlapping
         * loads and automatic polls.
         */
        boolean busy;
        /**
         * Set when a forced load is requested while busy; deliver starts it once the current load
         * ends.
         */
        boolean refreshPending;
        boolean closed;
        boolean receiverRegistered;
        /**
         * Incremented by each load and by dismiss; a Delivery whose turn differs is ignored.
         */
        int epoch;
        /**
         * Incremented by each channel search, a day change and dismiss; a search result is shown
         * only if its ticket still equals it. Volatile because the search thread reads it.
         */
        volatile int choiceEpoch;
        /**
         * Elapsed time of the last tune attempt, for the 1-second guard in tune.
         */
        long lastTune;
        /**
         * Elapsed time when the last load started; the clock waits one poll interval from it.
         */
        long lastPoll;
        /**
         * The latest options dialog, dismissed when a new one opens, the day changes or the guide
         * closes.
         */
        Dialog picker;

        /**
         * Channel buttons of the current page in display order; linkChannels chains their D-pad
         * focus.
         */
        final ArrayList<Button> channelButtons = new ArrayList<>();
        /**
         * Date, time and time-zone broadcasts run a clock tick at once instead of waiting for the
         * scheduled one.
         */
        final BroadcastReceiver calendarChanges = new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent intent) {
                if (!closed) ui.post(clockTick);
            }
        };
        /**
         * Reacts to a day change first, then polls for a newer guide, but only while the dialog
         * window has focus and no load is running.
         */
        final Runnable clockTick = new Runnable() {
            @Override public void run() {
                if (closed) return;
                checkDay();
                boolean focused = dialog.getWindow() != null
                        && dialog.getWindow().getDecorView().hasWindowFocus();
                boolean published = editions.optJSONArray(SportsData.day(
                        System.currentTimeMillis(), 0)) != null;
                // Poll less often once today's edition is published.
                long interval = published ? 300_000L : 60_000L;
                // Example: today's edition missing, window focused and idle, last load 70 s ago,
                // so 70,000 ≥ 60,000 and a forced load starts.
                if (!busy && focused && SystemClock.elapsedRealtime() - lastPoll
                        >= interval) {
                    load(true);
                }
                // Rescheduled whether or not a load started; only closed stops the cycle.
                scheduleClock();
            }
        };

        /**
         * Builds the whole dialog view tree without showing it; open shows it. selected and
         * clockDay both start at today's date key.
         */
        Screen(final Activity activity, View opener) {
            this.activity = activity;
            this.app = activity.getApplicationContext();
            this.opener = opener;
            selected = SportsData.day(System.currentTimeMillis(), 0);
            clockDay = selected;
            // Regaining window focus, e.g. after a picker closes, rechecks the day without waiting
            // for the next tick.
            dialog = new Dialog(activity) {
                @Override public void onWindowFocusChanged(boolean focused) {
                    super.onWindowFocusChanged(focused);
                    if (focused && !closed) checkDay();
                }
            };
            // Must precede setContentView, as Android requires for window features.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(18), dp(12), dp(18), dp(12));
            root.setBackgroundColor(0xFF071425);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text(words(
                    "DIRECTOS DESTACADOS · MD PRIME",
                    "DIRETOS EM DESTAQUE · MD PRIME",
                    "LIVE HIGHLIGHTS · MD PRIME"), 22, 0xFF74E9FF);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            header.addView(title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button back = button(words("Volver", "Voltar", "Back"));
            back.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) { close(); }
            });
            header.addView(back, new LinearLayout.LayoutParams(dp(100),
                    dp(44)));
            root.addView(header);

            controls = new LinearLayout(activity);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            dateButton = button("Fecha");
            // A generated id lets channel buttons name the date button as their up-focus target.
            dateButton.setId(View.generateViewId());
            sportButton = button(words("Todos los deportes",
                    "Todos os desportos", "All sports"));
            refresh = button(words("Actualizar", "Atualizar", "Refresh"));
            controls.addView(dateButton, new LinearLayout.LayoutParams(0,
                    dp(46), 1.3f));
            controls.addView(sportButton, new LinearLayout.LayoutParams(0,
                    dp(46), 1));
            controls.addView(refresh, new LinearLayout.LayoutParams(dp(130),
                    dp(46)));
            root.addView(controls);

            status = text(words("Cargando guía…", "A carregar guia…",
                    "Loading guide…"), 14, 0xFFD3E4F5);
            status.setPadding(dp(2), dp(6), dp(2), dp(6));
            root.addView(status);

            scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setSmoothScrollingEnabled(false);
            // The scroll view and its content are not focusable themselves but let children take
            // focus, so the D-pad lands on channel buttons rather than on the containers.
            scroll.setFocusable(false);
            scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setFocusable(false);
            content.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            scroll.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 gives the list whatever space is left between the controls
            // and the hint.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            TextView hint = text(words(
                    "Horarios de España peninsular · Pulsa un canal para elegir su calidad.",
                    "Horários de Espanha peninsular · Prima um canal para escolher a qualidade.",
                    "Times in mainland Spain · Select a channel to choose its quality."), 13,
                    0xFFB1C7DC);
            hint.setPadding(0, dp(6), 0, 0);
            root.addView(hint);
            dialog.setContentView(root);

            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) { dates(); }
            });
            sportButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) { sports(); }
            });
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) { load(true); }
            });
            // Runs on every dismiss, whether from close, the Back button or the system back key.
            // Bumping both epochs makes pending deliveries and channel searches drop their
            // results; the screen then stops its clock, leaves screens and returns focus to the
            // opener.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface ignored) {
                    closed = true;
                    epoch++;
                    choiceEpoch++;
                    stopClock();
                    screens.remove(activity);
                    if (opener != null) opener.requestFocus();
                }
            });
        }

        /**
         * Converts dp to pixels with rounding and a floor of 1, e.g. dp(18) at density 1.5 is 27,
         * and even dp(0) returns 1.
         */
        int dp(int value) {
            float density = activity.getResources().getDisplayMetrics().density;
            return Math.max(1, Math.round(value * density));
        }

        TextView text(String value, int size, int color) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(color);
            return view;
        }

        /**
         * Focusable by D-pad, and also in touch mode on television-type devices or devices without
         * a touchscreen, so the focus highlight is used there.
         */
        Button button(String label) {
            Button value = new Button(activity);
            value.setText(label);
            value.setTextSize(16);
            value.setTextColor(Color.WHITE);
            value.setAllCaps(false);
            value.setMinHeight(dp(44));
            value.setMinimumHeight(dp(44));
            value.setPadding(dp(10), dp(3), dp(10), dp(3));
            value.setBackground(background());
            value.setFocusable(true);
            value.setFocusableInTouchMode(
                    (activity.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_TYPE_MASK)
                            == Configuration.UI_MODE_TYPE_TELEVISION
                            || !activity.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_TOUCHSCREEN));
            // Drops the platform's press elevation animation, an API available from Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                value.setStateListAnimator(null);
            }
            // After the first focus change the state-list background is replaced by a plain one
            // for the new state. addEvent sets its own listener on channel buttons, replacing this
            // one.
            value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean focused) {
                    view.setBackground(plain(focused ? 0xFF0875C9 : 0xFF112A46,
                            focused ? 0xFF94F6FF : 0xFF31556E, 14));
                    ((TextView) view).setTextColor(Color.WHITE);
                }
            });
            return value;
        }

        /**
         * The window is sized and switched to immersive full screen after show. A non-forced load
         * then shows the saved guide before any fetch result arrives.
         */
        void open() {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            dateButton.requestFocus();
            startClock();
            load(false);
        }

        /**
         * The picker is dismissed first, then the guide; all cleanup lives in the dismiss
         * listener, and neither dismiss runs if its dialog is not showing.
         */
        void close() {
            if (picker != null && picker.isShowing()) picker.dismiss();
            if (dialog.isShowing()) dialog.dismiss();
        }

        /**
         * Starts one load at a time: while busy, a forced request is remembered in refreshPending
         * and a plain one dropped. The new epoch becomes the Delivery's turn, so any older
         * delivery still queued is ignored.
         */
        void load(final boolean force) {
            if (closed) return;
            if (busy) {
                if (force) refreshPending = true;
                return;
            }
            // Recorded at the start, so the clock's poll interval counts from when this load
            // began.
            lastPoll = SystemClock.elapsedRealtime();
            busy = true;
            refresh.setEnabled(false);
            final Delivery delivery = new Delivery(this, ++epoch);
            final Context context = app;
            local.execute(new Runnable() {
                @Override public void run() {
                    GuideAliases.refresh(context, force);
                    Snapshot snapshot = cached;
                    // First load in the process seeds the cache from the local schedule and
                    // bundled channel logos. An exception reading the schedule leaves both
                    // editions and logos empty; one reading the logos keeps the schedule.
                    if (snapshot == null) {
                        JSONObject editions = new JSONObject();
                        JSONObject teams = SportsNet.teams(context, false);
                        JSONObject logos = new JSONObject();
                        try {
                            editions = SportsData.editions(SportsNet.local(context,
                                    "schedule"));
                            logos = new JSONObject(SportsNet.bundled(context,
                                    "channels.json"));
                        } catch (Exception ignored) {
                        }
                        snapshot = new Snapshot(editions, teams, logos);
                        // If another load seeded the cache first, that snapshot is used so all
                        // screens share one.
                        synchronized (SportsGuide.class) {
                            if (cached == null) cached = snapshot;
                            else snapshot = cached;
                        }
                    }
                    // A non-forced load shows the saved guide at once as an unfinished delivery,
                    // leaving busy set until refresh delivers.
                    if (!force) {
                        deliver(delivery, snapshot, words(
                                "Guía guardada · comprobando actualización…",
                                "Guia guardado · a verificar atualização…",
                                "Saved guide · checking for updates…"), false);
                    }
                    // Called on every path, so each load ends with a refreshed delivery that
                    // clears busy unless the Screen moved on.
                    refresh(context, delivery, force);
                }
            });
        }

        /**
         * Registered on the application context, with RECEIVER_NOT_EXPORTED from API 33; a
         * registration failure is ignored and the timed ticks still run.
         */
        void startClock() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    app.registerReceiver(calendarChanges, filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    app.registerReceiver(calendarChanges, filter);
                }
                receiverRegistered = true;
            } catch (Exception ignored) {
            }
            scheduleClock();
        }

        /**
         * Pending ticks are removed first so repeated calls do not stack timers; the delay comes
         * from GuideClock.delay for the current time.
         */
        void scheduleClock() {
            ui.removeCallbacks(clockTick);
            if (!closed) {
                ui.postDelayed(clockTick,
                        GuideClock.delay(System.currentTimeMillis()));
            }
        }

        /**
         * Unregisters only if startClock succeeded, and swallows errors so the rest of the dismiss
         * cleanup still runs.
         */
        void stopClock() {
            ui.removeCallbacks(clockTick);
            if (receiverRegistered) {
                try {
                    app.unregisterReceiver(calendarChanges);
                } catch (Exception ignored) {
                }
                receiverRegistered = false;
            }
        }

        /**
         * When GuideClock.changed reports a change, the view jumps to the new today: filter and
         * page reset, pending channel searches are invalidated through choiceEpoch, any picker
         * closes, and a forced load fetches the new edition.
         */
        void checkDay() {
            long now = System.currentTimeMillis();
            if (!GuideClock.changed(clockDay, now)) return;
            clockDay = SportsData.day(now, 0);
            selected = clockDay;
            sport = "";
            page = 0;
            choiceEpoch++;
            if (picker != null && picker.isShowing()) picker.dismiss();
            render(words("Nuevo día · actualizando programación…",
                    "Novo dia · a atualizar programação…",
                    "New day · updating schedule…"));
            scroll.scrollTo(0, 0);
            dateButton.requestFocus();
            // If a load is already running this only sets refreshPending, so the fetch still
            // follows.
            load(true);
        }

        /**
         * Prefixes the localized today or tomorrow word and a separator, e.g. today's key becomes
         * Today · plus the key in English; any other date is the key alone.
         */
        String dateLabel(String date) {
            String today = SportsData.day(System.currentTimeMillis(), 0);
            String tomorrow = SportsData.day(System.currentTimeMillis(), 1);
            if (date.equals(today)) return words("Hoy", "Hoje", "Today")
                    + " · " + date;
            if (date.equals(tomorrow)) return words("Mañana", "Amanhã", "Tomorrow")
                    + " · " + date;
            return date;
        }

        /**
         * Controls and status update on every call; the event list is rebuilt only when date,
         * sport, page, rows or teams changed, which keeps focus and scroll steady during routine
         * polls.
         */
        void render(String source) {
            if (selected.isEmpty()) {
                selected = SportsData.day(System.currentTimeMillis(), 0);
            }
            dateButton.setText(dateLabel(selected));
            sportButton.setText(sport.isEmpty()
                    ? words("Todos los deportes", "Todos os desportos", "All sports")
                    : sport);
            // Latest verification of the selected edition as returned by SportsData.latest; an
            // empty result hides that line, and a T separator is shown as a space.
            String verified = SportsData.latest(editions.optJSONArray(selected));
            String today = SportsData.day(System.currentTimeMillis(), 0);
            // Dates before today get a warning; the keys are compared as strings.
            boolean stale = selected.compareTo(today) < 0;
            status.setText(source
                    + (stale ? words(
                    " · ATENCIÓN: edición anterior, no es la programación de hoy.",
                    " · ATENÇÃO: edição anterior, não é a programação de hoje.",
                    " · WARNING: previous edition, not today's schedule.") : "")
                    + (verified.isEmpty() ? "" : "\n"
                    + words("Verificación publicada: ",
                            "Verificação publicada: ",
                            "Published verification: ")
                    + verified.replace('T',
                    ' ')));
            List<JSONObject> values = SportsData.rows(editions, selected, sport);
            String signature = selected + "|" + sport + "|" + page + "|"
                    + values.toString() + "|" + teams.toString();
            if (signature.equals(rendered)) return;
            rendered = signature;
            // The focused view's tag (event id or title plus channel) and the scroll offset are
            // saved before clearing, so linkChannels can refocus the same channel after the
            // rebuild.
            View focused = dialog.getCurrentFocus();
            String focusedTag = focused != null
                    && focused.getTag() instanceof String
                    ? (String) focused.getTag() : "";
            int oldScroll = scroll.getScrollY();
            content.removeAllViews();
            channelButtons.clear();
            // Two empty messages: no edition at all for the date, which the clock keeps checking,
            // versus an edition with no rows for this date and sport.
            if (values.isEmpty()) {
                TextView empty = text(editions.optJSONArray(selected) == null
                        ? words(
                        "La programación de esta fecha aún no está disponible. Se comprobará automáticamente.",
                        "A programação desta data ainda não está disponível. Será verificada automaticamente.",
                        "This date's schedule is not available yet. It will be checked automatically.")
                        : words(
                        "No hay directos destacados publicados para esta fecha o filtro.",
                        "Sem eventos publicados para esta data ou filtro.",
                        "No published events for this date or filter."), 20, Color.WHITE);
                empty.setPadding(dp(12), dp(30), dp(12), dp(30));
                content.addView(empty);
                return;
            }
            // Pages of 30 rounded up: 61 rows give (61+29)/30 = 3 pages, and page 2 shows only row
            // 60. A page number left over from a larger list falls back to 0.
            int pages = (values.size() + 29) / 30;
            if (page >= pages) page = 0;
            int first = page * 30;
            int last = Math.min(values.size(), first + 30);
            for (int item = first; item < last; item++) addEvent(values.get(item));
            // Focus links are built before the pager is added, so pager buttons stay outside the
            // channel focus chain.
            linkChannels(focusedTag, oldScroll);
            if (pages > 1) {
                LinearLayout pager = new LinearLayout(activity);
                if (page > 0) {
                    Button previous = button("‹ " + words("Anteriores",
                            "Anteriores", "Previous"));
                    // Changing page rebuilds the list, which removes the clicked pager button, so
                    // focus moves to the date button and the view returns to the top.
                    previous.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View ignored) {
                            page--;
                            render(words("Programación publicada por MD PRIME",
                                    "Programação publicada por MD PRIME",
                                    "Schedule published by MD PRIME"));
                            scroll.scrollTo(0, 0);
                            dateButton.requestFocus();
                        }
                    });
                    pager.addView(previous, new LinearLayout.LayoutParams(0,
                            dp(46), 1));
                }
                TextView quantity = text((page + 1) + " / " + pages, 16,
                        Color.WHITE);
                quantity.setGravity(Gravity.CENTER);
                pager.addView(quantity, new LinearLayout.LayoutParams(dp(80),
                        dp(46)));
                if (page + 1 < pages) {
                    Button next = button(words("Más eventos", "Mais eventos",
                            "More events") + " ›");
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View ignored) {
                            page++;
                            render(words("Programación publicada por MD PRIME",
                                    "Programação publicada por MD PRIME",
                                    "Schedule published by MD PRIME"));
                            scroll.scrollTo(0, 0);
                            dateButton.requestFocus();
                        }
                    });
                    pager.addView(next, new LinearLayout.LayoutParams(0,
                            dp(46), 1));
                }
                content.addView(pager);
            }
        }

        /**
         * Tries the exact team name first, then the first key whose SportsNames.teamKey equals the
         * team's, in the JSON object's key order. Returns an assets path, or empty when nothing
         * matches.
         */
        String crest(String team) {
            String value = teams.optString(team, "");
            if (value.isEmpty()) {
                String key = SportsNames.teamKey(team);
                Iterator<String> names = teams.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    if (SportsNames.teamKey(name).equals(key)) {
                        value = teams.optString(name);
                        break;
                    }
                }
            }
            return value.isEmpty() ? "" : "assets/crests/" + value;
        }

        /**
         * The image for the path is attached by SportsIcons.bind.
         */
        ImageView icon(String path) {
            ImageView value = new ImageView(activity);
            value.setScaleType(ImageView.ScaleType.FIT_CENTER);
            value.setAdjustViewBounds(true);
            value.setBackground(plain(0xFFEAF3FA, 0xFF668BA3, 8));
            value.setPadding(dp(4), dp(4), dp(4), dp(4));
            SportsIcons.bind(value, path);
            return value;
        }

        /**
         * Appends one card: time, sport and optional competition, the title with crests when
         * SportsData.teams splits it into exactly two names, the optional emission type, and one
         * row per channel.
         */
        void addEvent(final JSONObject event) {
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackground(plain(0xFF0E233B, 0xFF294861, 16));
            LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLayout.setMargins(0, 0, 0, dp(10));
            content.addView(card, cardLayout);

            card.addView(text(event.optString("time") + " · "
                    + event.optString("sport")
                    + (event.optString("competition").isEmpty() ? "" : " · "
                    + event.optString("competition")), 16, 0xFF73DFFF));

            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            String title = event.optString("event");
            String[] participants = SportsData.teams(title);
            // A team without a crest just leaves that side empty; the title keeps its weight-1
            // width either way.
            if (participants.length == 2) {
                String logo = crest(participants[0]);
                if (!logo.isEmpty()) {
                    ImageView left = icon(logo);
                    left.setContentDescription(participants[0]);
                    line.addView(left, new LinearLayout.LayoutParams(dp(54),
                            dp(54)));
                }
            }
            TextView eventTitle = text(title, 21, Color.WHITE);
            eventTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            eventTitle.setPadding(dp(10), dp(8), dp(10), dp(8));
            line.addView(eventTitle, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (participants.length == 2) {
                String logo = crest(participants[1]);
                if (!logo.isEmpty()) {
                    ImageView right = icon(logo);
                    right.setContentDescription(participants[1]);
                    line.addView(right, new LinearLayout.LayoutParams(dp(54),
                            dp(54)));
                }
            }
            card.addView(line);
            String emissionType = event.optString("emissionType");
            if (!emissionType.isEmpty()) {
                card.addView(text(emissionType, 14, 0xFFB6CCE0));
            }

            for (final String channel : SportsData.channels(event.optString("channel"))) {
                final LinearLayout row = new LinearLayout(activity);
                row.setFocusable(false);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Logo lookup tries the lowercase channel name first, then the first logo key that
                // SportsNames.matches accepts.
                String logo = logos.optString(channel.toLowerCase(Locale.ROOT));
                if (logo.isEmpty()) {
                    Iterator<String> names = logos.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        if (SportsNames.matches(channel, name)) {
                            logo = logos.optString(name);
                            break;
                        }
                    }
                }
                if (!logo.isEmpty()) {
                    ImageView badge = icon("assets/channels/" + logo);
                    badge.setContentDescription(channel);
                    row.addView(badge, new LinearLayout.LayoutParams(dp(74),
                            dp(36)));
                }
                Button button = button(channel + "  ›");
                button.setId(View.generateViewId());
                // The tag identifies this channel of this event across rebuilds, using the event
                // id when present and the title otherwise; render reads it to restore focus.
                button.setTag(event.optString("id", event.optString("event"))
                        + "|" + channel);
                channelButtons.add(button);
                // Replaces the listener from button() so focus also highlights the whole row, logo
                // included.
                button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View view, boolean focused) {
                        view.setBackground(plain(focused ? 0xFF0875C9 : 0xFF112A46,
                                focused ? 0xFFA2F5FF : 0xFF31556E, 14));
                        row.setBackground(focused
                                ? plain(0xFF173F60, 0xFF73EAFF, 12) : null);
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                });
                button.setContentDescription(words("Ver opciones de ",
                        "Ver opções de ", "Show options for ") + channel);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        choose(channel, (Button) view);
                    }
                });
                LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(0,
                        dp(46), 1);
                buttonLayout.setMargins(dp(8), dp(4), 0, dp(2));
                row.addView(button, buttonLayout);
                // The row is not focusable but takes clicks on its logo area; the button is added
                // last, so it is found as the row's last child.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View ignored) {
                        Button target = (Button) row.getChildAt(
                                row.getChildCount() - 1);
                        choose(channel, target);
                    }
                });
                card.addView(row);
            }
        }

        /**
         * Builds an explicit vertical focus chain: date button, then each channel button in page
         * order and back up, so D-pad moves skip logos and cards. The last button gets no down
         * link.
         */
        void linkChannels(final String restoreKey, final int oldScroll) {
            for (int index = 0; index < channelButtons.size(); index++) {
                Button button = channelButtons.get(index);
                int upward = index == 0 ? dateButton.getId()
                        : channelButtons.get(index - 1).getId();
                button.setNextFocusUpId(upward);
                if (index + 1 < channelButtons.size()) {
                    button.setNextFocusDownId(channelButtons.get(index + 1).getId());
                }
            }
            if (!channelButtons.isEmpty()) {
                dateButton.setNextFocusDownId(channelButtons.get(0).getId());
            }
            if (!restoreKey.isEmpty()) {
                // Posted so focus and scroll are restored after the new list is laid out; nothing
                // happens if the dialog closed or the channel is not on this page.
                content.post(new Runnable() {
                    @Override public void run() {
                        if (closed) return;
                        for (Button button : channelButtons) {
                            if (restoreKey.equals(button.getTag())) {
                                button.requestFocus();
                                scroll.scrollTo(0, oldScroll);
                                break;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Focused option rows get brighter gradient colors and a 2 dp border instead of 1 dp.
         */
        GradientDrawable choiceFill(boolean focused) {
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    focused
                            ? new int[]{0xFF075D9C, 0xFF123B73}
                            : new int[]{0xFF18314B, 0xFF10243B});
            fill.setCornerRadius(dp(14));
            fill.setStroke(dp(focused ? 2 : 1),
                    focused ? 0xFF6BE8FF : 0xFF34516C);
            return fill;
        }

        /**
         * Returns the first whole-word quality token, case-insensitive and uppercased, e.g. Sport
         * 1 fhd gives FHD and Match 1080p gives 1080P; with no token it returns an empty string.
         */
        String quality(String value) {
            Matcher matcher = Pattern.compile(
                    "(?i)\\b(FHD|UHD|HDR|4K|HD|SD|1080P|720P)\\b")
                    .matcher(value);
            return matcher.find()
                    ? matcher.group(1).toUpperCase(Locale.ROOT) : "";
        }

        /**
         * Shows a modal list and hands the chosen index to pick after closing it. An earlier
         * picker is dismissed and this one stored in picker so close can reach it. Any option
         * containing a newline switches to channel mode: play heading and icons, the second line
         * shown as a folder, and quality badges.
         */
        void options(final String title, final List<String> options,
                     final Pick pick) {
            if (picker != null && picker.isShowing()) picker.dismiss();
            final Dialog dialog = new Dialog(activity);
            picker = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            boolean channelChoices = false;
            for (String option : options) {
                if (option.contains("\n")) {
                    channelChoices = true;
                    break;
                }
            }
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(dp(20), dp(16), dp(20), dp(16));
            GradientDrawable panelFill = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF112B45, 0xFF061426});
            panelFill.setCornerRadius(dp(22));
            panelFill.setStroke(dp(1), 0xFF3E6B88);
            panel.setBackground(panelFill);

            LinearLayout heading = new LinearLayout(activity);
            heading.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout headingText = new LinearLayout(activity);
            headingText.setOrientation(LinearLayout.VERTICAL);
            TextView kicker = text(channelChoices
                    ? words("REPRODUCIR CANAL", "REPRODUZIR CANAL",
                    "PLAY CHANNEL")
                    : words("GUÍA DEPORTIVA", "GUIA DESPORTIVA",
                    "SPORTS GUIDE"), 12, 0xFF6CDBF5);
            kicker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            headingText.addView(kicker);
            // In channel mode only the text after the last separator is shown, e.g. the
            // showChoices title ending in a separator plus the channel name shows just that name.
            String eventTitle = channelChoices && title.contains(" · ")
                    ? title.substring(title.lastIndexOf(" · ") + 3) : title;
            TextView optionTitle = text(eventTitle, 24, Color.WHITE);
            optionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            optionTitle.setMaxLines(2);
            headingText.addView(optionTitle);
            heading.addView(headingText, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button close = button(words("Cerrar", "Fechar", "Close"));
            close.setTextSize(14);
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View ignored) { dialog.dismiss(); }
            });
            heading.addView(close, new LinearLayout.LayoutParams(dp(84),
                    dp(44)));
            panel.addView(heading);
            TextView subtitle = text(channelChoices
                    ? words("Elige la calidad que quieres ver",
                    "Escolha a qualidade que pretende ver",
                    "Choose your playback quality")
                    : words("Selecciona una opción",
                    "Selecione uma opção", "Select an option"), 16,
                    0xFFB7D0E3);
            subtitle.setPadding(0, dp(9), 0, dp(12));
            panel.addView(subtitle);

            // The choices scroll inside the panel between heading and footer.
            ScrollView listViewport = new ScrollView(activity);
            listViewport.setFillViewport(false);
            listViewport.setClipToPadding(false);
            LinearLayout rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            listViewport.addView(rows, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            panel.addView(listViewport, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            View anyChoice = null;
            for (int index = 0; index < options.size(); index++) {
                final int choice = index;
                // Splits at the first newline only: the name, then everything after it as folder
                // text.
                String[] text = options.get(index).split("\n", 2);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14), dp(12), dp(14), dp(12));
                row.setMinimumHeight(dp(72));
                row.setBackground(choiceFill(false));
                row.setFocusable(true);
                row.setClickable(true);
                row.setContentDescription(options.get(index).replace('\n', ' '));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setMargins(dp(2), dp(3), dp(2), dp(7));
                rows.addView(row, layout);

                if (channelChoices) {
                    TextView play = text("▶", 21, 0xFF77EAFF);
                    play.setGravity(Gravity.CENTER);
                    row.addView(play, new LinearLayout.LayoutParams(dp(34),
                            dp(40)));
                }
                LinearLayout label = new LinearLayout(activity);
                label.setOrientation(LinearLayout.VERTICAL);
                label.setPadding(dp(6), 0, dp(8), 0);
                TextView name = text(text[0], 18, Color.WHITE);
                name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                label.addView(name);
                if (text.length > 1) {
                    TextView folder = text(words("Carpeta: ", "Pasta: ",
                            "Folder: ") + text[1],
                            14, 0xFFBAD0E2);
                    folder.setPadding(0, dp(4), 0, 0);
                    label.addView(folder);
                }
                row.addView(label, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                String detected = channelChoices ? quality(text[0]) : "";
                if (!detected.isEmpty()) {
                    TextView badge = text(detected, 14, 0xFFB8F6FF);
                    badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    badge.setGravity(Gravity.CENTER);
                    badge.setBackground(plain(0xFF16495E, 0xFF39839A, dp(8)));
                    row.addView(badge, new LinearLayout.LayoutParams(dp(65),
                            dp(32)));
                }
                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View view, boolean focused) {
                        view.setBackground(choiceFill(focused));
                    }
                });
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View ignored) {
                        dialog.dismiss();
                        pick.select(choice);
                    }
                });
                // The first row gets initial focus once the picker is shown.
                if (anyChoice == null) anyChoice = row;
            }
            TextView footer = text(channelChoices
                    ? words("↑ ↓ Elegir   ·   OK Reproducir   ·   Atrás Cancelar",
                    "↑ ↓ Escolher   ·   OK Reproduzir   ·   Voltar Cancelar",
                    "↑ ↓ Choose   ·   OK Play   ·   Back Cancel")
                    : words("↑ ↓ Elegir   ·   OK Confirmar   ·   Atrás Cancelar",
                    "↑ ↓ Escolher   ·   OK Confirmar   ·   Voltar Cancelar",
                    "↑ ↓ Choose   ·   OK Confirm   ·   Back Cancel"), 13,
                    0xFF9BB6CD);
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(0, dp(12), 0, 0);
            panel.addView(footer);
            dialog.setContentView(panel);
            dialog.show();
            Window modal = dialog.getWindow();
            // Example at density 2 with 3 options: height is min(340 + 3 × 172, screen height −
            // 80) = 856 px on a tall enough screen, and width is min(1440, screen width − 64) px.
            if (modal != null) {
                // Size the panel to the number of choices, within the screen.
                int maximumWidth = activity.getResources()
                        .getDisplayMetrics().widthPixels;
                int width = Math.min(dp(720), maximumWidth - dp(32));
                int height = Math.min(dp(170) + options.size() * dp(86),
                        activity.getResources().getDisplayMetrics().heightPixels
                                - dp(40));
                modal.setBackgroundDrawableResource(android.R.color.transparent);
                // Dims the guide behind the picker to 80 percent.
                modal.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams modalLayout =
                        modal.getAttributes();
                modalLayout.dimAmount = 0.80f;
                modal.setAttributes(modalLayout);
                modal.setLayout(width, height);
            }
            if (anyChoice != null) anyChoice.requestFocus();
        }

        /**
         * Offers today and tomorrow even if unpublished, then each other date SportsData.dates
         * finds in editions, without duplicates, and marks unpublished dates in the label.
         * Choosing one clears the sport filter and page.
         */
        void dates() {
            final List<String> dates = new ArrayList<>();
            long now = System.currentTimeMillis();
            dates.add(SportsData.day(now, 0));
            dates.add(SportsData.day(now, 1));
            for (String value : SportsData.dates(editions)) {
                if (!dates.contains(value)) dates.add(value);
            }
            ArrayList<String> labels = new ArrayList<>();
            for (String value : dates) {
                labels.add(dateLabel(value)
                        + (editions.optJSONArray(value) == null
                        ? words(" · sin publicar", " · por publicar",
                        " · not published") : ""));
            }
            options(words("Fecha de la guía", "Data do guia",
                    "Guide date"), labels,
                    new Pick() {
                        @Override public void select(int index) {
                            selected = dates.get(index);
                            sport = "";
                            page = 0;
                            render(words(
                                    "Programación publicada por MD PRIME",
                                    "Programação publicada por MD PRIME",
                                    "Schedule published by MD PRIME"));
                            scroll.scrollTo(0, 0);
                        }
                    });
        }

        /**
         * Index 0 is the empty filter, labelled as all sports; the rest are the sports present on
         * the selected date, sorted and deduplicated by the TreeSet, so labels and values share
         * indexes.
         */
        void sports() {
            final ArrayList<String> values = new ArrayList<>();
            values.add("");
            TreeSet<String> present = new TreeSet<>();
            for (JSONObject row : SportsData.rows(editions, selected, "")) {
                present.add(row.optString("sport"));
            }
            values.addAll(present);
            ArrayList<String> labels = new ArrayList<>(values);
            labels.set(0, words("Todos los deportes", "Todos os desportos",
                    "All sports"));
            options(words("Deporte", "Desporto", "Sport"), labels,
                    new Pick() {
                        @Override public void select(int index) {
                            sport = values.get(index);
                            page = 0;
                            render(words(
                                    "Programación publicada por MD PRIME",
                                    "Programação publicada por MD PRIME",
                                    "Schedule published by MD PRIME"));
                            scroll.scrollTo(0, 0);
                        }
                    });
        }

        /**
         * Searches on the searches thread. Each call takes a new ticket from choiceEpoch, so only
         * the newest search of a still-open Screen shows results; weak references keep the pending
         * task from holding the Screen or button. A failed search counts as no results.
         */
        void choose(final String channel, final Button button) {
            SportsChannels.ensure(activity);
            final int ticket = ++choiceEpoch;
            final WeakReference<Screen> screenRef = new WeakReference<>(this);
            final WeakReference<Button> buttonRef = new WeakReference<>(button);
            final Activity activity = this.activity;
            status.setText(words("Buscando calidades disponibles…",
                    "A procurar qualidades disponíveis…",
                    "Finding available qualities…"));
            searches.execute(new Runnable() {
                @Override public void run() {
                    final Screen screen = screenRef.get();
                    // Skips the search if a newer search, a day change or dismiss has already
                    // moved choiceEpoch.
                    if (screen == null || ticket != screen.choiceEpoch) return;
                    List<SportsChannels.Choice> found;
                    try {
                        found = SportsChannels.find(activity, channel);
                    } catch (Exception ignored) {
                        found = Collections.emptyList();
                    }
                    final List<SportsChannels.Choice> choices = found;
                    ui.post(new Runnable() {
                        @Override public void run() {
                            Screen target = screenRef.get();
                            Button origin = buttonRef.get();
                            // Checked again on the main thread because the Screen may have closed,
                            // another search started or the button been dropped while this one
                            // ran.
                            if (target == null || target.closed
                                    || ticket != target.choiceEpoch
                                    || origin == null) return;
                            target.showChoices(channel, origin, choices);
                        }
                    });
                }
            });
        }

        /**
         * No result shows a toast whose text depends on SportsChannels.ready; one result plays
         * directly; several open a picker whose rows are name, newline, folder, with a lock mark
         * when the choice is restricted and SportsChannels.unlocked is false.
         */
        void showChoices(String channel, final Button button,
                         final List<SportsChannels.Choice> choices) {
            status.setText(words("Selecciona canal y calidad",
                    "Selecione canal e qualidade",
                    "Select channel and quality"));
            if (choices.isEmpty()) {
                boolean ready = SportsChannels.ready();
                Toast.makeText(activity, words(
                        ready
                                ? "Canal no disponible en tus carpetas visibles."
                                : "Se están cargando los canales. Espera un momento y vuelve a pulsar.",
                        ready
                                ? "Canal indisponível nas suas pastas visíveis."
                                : "A carregar canais. Aguarde e tente novamente.",
                        ready
                                ? "Channel unavailable in your visible folders."
                                : "Channels are loading. Please wait and try again."),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (choices.size() == 1) {
                tune(choices.get(0), button);
                return;
            }
            ArrayList<String> labels = new ArrayList<>();
            for (SportsChannels.Choice choice : choices) {
                labels.add(choice.name + "\n" + choice.folder
                        + (choice.restricted && !SportsChannels.unlocked()
                        ? " · 🔒" : ""));
            }
            options(words("Elige canal y calidad · ",
                    "Escolha canal e qualidade · ",
                    "Choose channel and quality · ") + channel, labels,
                    new Pick() {
                        @Override public void select(int index) {
                            tune(choices.get(index), button);
                        }
                    });
        }

        /**
         * Ignores attempts within 1000 ms of the previous one. The channel button is focused
         * before opening. On failure one InvocationTargetException layer is unwrapped; an
         * IllegalStateException's own message is shown, any other error a generic one.
         */
        void tune(SportsChannels.Choice choice, Button button) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastTune < 1000) return;
            lastTune = now;
            try {
                button.requestFocus();
                SportsChannels.open(activity, choice);
            } catch (Exception error) {
                Throwable cause = error;
                if (cause instanceof InvocationTargetException) {
                    cause = error.getCause();
                }
                String message = cause instanceof IllegalStateException
                        ? cause.getMessage()
                        : words("No se pudo abrir el canal. Prueba desde TV en directo.",
                        "Não foi possível abrir o canal.",
                        "Could not open the channel. Try Live TV.");
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Opens the guide's Screen, closing the activity's open one first. */
    public static void show(Activity activity, View opener) {
        // Closing any existing Screen first keeps one entry per activity in screens.
        destroy(activity);
        Screen screen = new Screen(activity, opener);
        screens.put(activity, new WeakReference<>(screen));
        screen.open();
    }

    /**
     * Closes the activity's Screen if it is still referenced; its dismiss listener then removes it
     * from screens.
     */
    public static void destroy(Activity activity) {
        WeakReference<Screen> open = screens.get(activity);
        Screen screen = open == null ? null : open.get();
        if (screen != null) screen.close();
    }

}

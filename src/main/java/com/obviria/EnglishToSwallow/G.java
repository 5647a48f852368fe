/*
 * Keeps app-wide state in static fields that every screen reads and writes: context, main-looper
 * handler, current activity, the SQLite word database, text-to-speech, sounds and preferences.
 * onCreate must run before any helper is used; on first launch, marked by database version 0, it
 * builds the database from an asset script and opens the first stage. The screens call
 * loadCountries, loadCities and loadWordRange to refill the shared lists, and each call clears its
 * lists first. The remaining helpers cover preferences, toasts, vibration, message notifications,
 * and the timed award that sets awardMultiplier.
 */
package com.obviria.EnglishToSwallow;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obviria.EnglishToSwallow.Activity.SplashActivity;
import com.obviria.EnglishToSwallow.model.LabelSet;
import com.obviria.EnglishToSwallow.model.LayoutRecord;
import com.obviria.EnglishToSwallow.model.Message;
import com.obviria.EnglishToSwallow.model.SourceTargetPair;
import com.obviria.EnglishToSwallow.model.TextRecord;
import com.obviria.EnglishToSwallow.util.NumberToWords;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

/**
 * The application: shared state, settings, the word database and small helpers for all screens.
 */
public class G extends Application {

    public static Context appContext;
    public static Handler handler;
    /**
     * Each activity sets this in onCreate or onResume. Helpers that need a window, such as
     * dialogs, use it rather than appContext.
     */
    public static Activity currentActivity;
    public static LayoutInflater layoutInflater;
    public static SQLiteDatabase database;
    public static TextToSpeech tts;
    public static Typeface typeface;
    /**
     * Set by the screen that opens a dialog which another class later dismisses.
     */
    public static Dialog dialog;
    public static String packageName;

    public static ArrayList<SourceTargetPair> words, wordsBuffer;
    /**
     * Maps a word's text to its database ID for the stage loaded by loadWordRange.
     */
    public static HashMap<String, Integer> wordIds;
    public static ArrayList<LabelSet> questions;
    public static ArrayList<TextRecord> countries;
    public static ArrayList<LayoutRecord> cities;
    public static ArrayList<Message> tips;

    // the starting money (default of the MONEY pref)
    public static final String defaultMoney = "5000";
    // placeholders: no working key
    public static final String encodedSeed = "AD-SDK-DEVELOPER-KEY-PLACEHOLDER";
    public static final String publicKeyPrimary = "BAZAAR-PUBLIC-KEY-PLACEHOLDER";
    public static final String publicKeySecondary = "MYKET-PUBLIC-KEY-PLACEHOLDER";
    public static final String storeName = "BAZAAR";

    /**
     * Either 1 or 2, recomputed by updateGameAward from the stored award flags and times.
     */
    public static int awardMultiplier = 1;
    // from this many answered questions a wrong answer offers paid continuation
    public static final int minAnsweredToContinue = 3;
    // a video or banner award doubles the rewards for 30 minutes
    private static final long AWARD_SPAN = 30 * 60 * 1000L;

    private static SharedPreferences preferences;
    private static SoundPool soundPool;
    private static int[] sounds;
    private static final Random random = new Random();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        layoutInflater = LayoutInflater.from(appContext);
        packageName = getPackageName();
        // Every getPref and setPref helper goes through this one file. The setters use apply(),
        // which writes to disk in the background while later reads already see the new value.
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        typeface = Typeface.DEFAULT;
        currentActivity = null;
        dialog = null;
        words = new ArrayList<>();
        wordsBuffer = new ArrayList<>();
        wordIds = new HashMap<>();
        questions = new ArrayList<>();
        countries = new ArrayList<>();
        cities = new ArrayList<>();
        tips = new ArrayList<>();

        // SQLite starts a new file at user_version 0. Only a successful createDatabase sets it to
        // 1, so the build and the first-stage unlocks run once.
        database = openOrCreateDatabase("words.db", MODE_PRIVATE, null);
        if (database.getVersion() == 0) {
            createDatabase();
            // first run: stage 1 (city 1 of country 1) is open in both modes
            setPrefBool("IS_CITY1_UNBLOCK_OF_COUNTRY1", true);
            setPrefBool("IS_COUNTRY1_UNBLOCK", true);
            setPrefInt("PLAY_THIS_COUNTRY", 1);
        }

        // Initialisation runs asynchronously. ACCENT_SPEECH 2 selects US English and any other
        // value selects UK English; the choice is read once, when the engine is ready.
        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS)
                    tts.setLanguage(getPrefInt("ACCENT_SPEECH", 1) == 2 ? Locale.US : Locale.UK);
            }
        });

        // 0 click, 1 coins, 2 lose, 3 win
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // SoundPool.load returns a sample ID, and these are stored in the index order that
        // playSound expects.
        sounds = new int[]{soundPool.load(appContext, R.raw.click, 1), soundPool.load(appContext, R.raw.keep, 1),
                soundPool.load(appContext, R.raw.lose, 1), soundPool.load(appContext, R.raw.win, 1)};

        // Run at startup so that an award earned before a restart still doubles the rewards until
        // its 30 minutes have passed.
        updateGameAward();
    }

    // runs the shipped schema + data script (statements end with ';' at a line end)
    private void createDatabase() {
        String script;
        try (Scanner scanner = new Scanner(getAssets().open("database.sql"), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // asset as one string.
            script = scanner.useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        database.beginTransaction();
        try {
            // The script is split wherever a semicolon is followed by optional whitespace and a
            // line break. A semicolon inside a line stays part of its statement, and blank pieces
            // are skipped.
            for (String statement : script.split(";\\s*\\n")) {
                if (statement.trim().length() > 0) database.execSQL(statement);
            }
            // The version is set inside the transaction, so a failing statement rolls back both
            // the tables and the version, and the next launch builds everything again.
            database.setVersion(1);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static void logMessage(String text) {
        Log.i("EnglishToSwallow", text);
    }

    public static void playSound(int index) {
        // Plays the sample at full volume on both channels, once and at normal speed. The index
        // must be 0 to 3, or the array lookup throws.
        soundPool.play(sounds[index], 1, 1, 1, 0, 1);
    }

    public static String getPrefString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static boolean getPrefBool(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getPrefInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void setPrefString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void setPrefBool(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void setPrefInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void loadCountries() {
        countries.clear();
        // Ordered by ID. Index n-1 holds country n only while the IDs run 1, 2, 3 and so on
        // without gaps, which MainActivity's countries.get(country - 1) relies on.
        Cursor cursor = database.rawQuery("SELECT ID, EN_NAME, FA_NAME FROM COUNTRIES ORDER BY ID", null);
        while (cursor.moveToNext()) {
            TextRecord record = new TextRecord();
            record.code = cursor.getInt(0);
            record.enName = cursor.getString(1);
            record.faName = cursor.getString(2);
            countries.add(record);
        }
        cursor.close();
    }

    /**
     * Country 0: all 34 stages in order, city = the overall stage number (stage mode).
     * Else that country's cities in order, city = the place in the country (travel mode).
     */
    public static void loadCities(int country) {
        cities.clear();
        String query = "SELECT ID, COUNTRY, CITY, EN_NAME, FA_NAME, START_WORD, END_WORD FROM CITIES";
        // The country number is bound as a string parameter, and SQLite's type affinity still
        // matches it against an integer column.
        Cursor cursor = country == 0 ? database.rawQuery(query + " ORDER BY ID", null)
                : database.rawQuery(query + " WHERE COUNTRY = ? ORDER BY CITY", new String[]{"" + country});
        while (cursor.moveToNext()) {
            LayoutRecord record = new LayoutRecord();
            record.id = cursor.getInt(0);
            record.country = cursor.getInt(1);
            // In stage mode the row ID doubles as the running stage number, so the stages read 1,
            // 2, 3 and so on across all countries.
            record.city = country == 0 ? record.id : cursor.getInt(2);
            record.enName = cursor.getString(3);
            record.faName = cursor.getString(4);
            record.startWord = cursor.getInt(5);
            record.endWord = cursor.getInt(6);
            cities.add(record);
        }
        cursor.close();
    }

    /** The stage's words (ids first..last) with their questions: the meaning and three other meanings. */
    public static void loadWordRange(int first, int last) {
        words.clear();
        wordIds.clear();
        questions.clear();
        Cursor cursor = database.rawQuery("SELECT ID, WORD, MEANING FROM WORDS WHERE ID BETWEEN ? AND ? ORDER BY ID",
                new String[]{"" + first, "" + last});
        while (cursor.moveToNext()) {
            SourceTargetPair pair = new SourceTargetPair();
            pair.source = cursor.getString(1);
            pair.target = cursor.getString(2);
            words.add(pair);
            // A word that appears twice in the range keeps only the ID of its later row, because
            // it comes later in ID order.
            wordIds.put(pair.source, cursor.getInt(0));

            LabelSet question = new LabelSet();
            question.firstText = pair.source;
            question.secondText = pair.target;
            // For each word a separate query draws three different meanings other than its own, in
            // random order, so the wrong choices change on every load.
            Cursor wrong = database.rawQuery("SELECT DISTINCT MEANING FROM WORDS WHERE MEANING <> ? ORDER BY RANDOM() LIMIT 3",
                    new String[]{pair.target});
            wrong.moveToNext();
            question.thirdText = wrong.getString(0);
            wrong.moveToNext();
            question.fourthText = wrong.getString(0);
            wrong.moveToNext();
            question.fifthText = wrong.getString(0);
            wrong.close();
            questions.add(question);
        }
        cursor.close();
    }

    // awardMultiplier is 2 while a video or banner award of the last AWARD_SPAN is in effect, else 1
    public static void updateGameAward() {
        // For example, a video award stamped 10 minutes ago keeps the multiplier at 2 even when no
        // banner award is active.
        awardMultiplier = (isAwardActive("CLICK_VIDEO_AWARD") || isAwardActive("CLICK_BANNER_AWARD")) ? 2 : 1;
    }

    private static boolean isAwardActive(String key) {
        // The stamp is kept as a string of epoch milliseconds, with "0" when missing. A stamp 10
        // minutes old gives 600000, below the 1800000 span, so the award is active; a stamp in the
        // future gives a negative value and counts as inactive.
        long since = System.currentTimeMillis() - Long.parseLong(getPrefString(key + "_TIME", "0"));
        return getPrefBool(key, false) && since >= 0 && since < AWARD_SPAN;
    }

    public static String formatNumber(int number) {
        // Locale.US fixes the grouping separator, so 5000 becomes "5,000" whatever the device
        // language is.
        return String.format(Locale.US, "%,d", number);
    }

    public static String formatNumberWords(int number) {
        return new NumberToWords().toWords((long) number);
    }

    public static int randomInt(int min, int max) {
        // Both bounds are inclusive. randomInt(500, 999) calls nextInt(500), which gives 0 to 499,
        // and adds 500; max must not be below min.
        return min + random.nextInt(max - min + 1);
    }

    public static ArrayList<Integer> randomPermutation(int count) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(i);
        // Returns 0 to count-1 in random order, for example [2, 0, 1] for a count of 3, and an
        // empty list when count is 0.
        Collections.shuffle(list, random);
        return list;
    }

    public static ArrayList<String> splitCsv(String text) {
        ArrayList<String> list = new ArrayList<>();
        // Every piece is trimmed, so "a, b" gives ["a", "b"]. Empty pieces stay in the list, and
        // an empty input gives one empty string.
        for (String value : text.split(",")) list.add(value.trim());
        return list;
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static boolean isPackageInstalled(String name) {
        try {
            // The lookup throws NameNotFoundException for a package that is not installed, and
            // that exception is the false answer.
            appContext.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // count short pulses, when the VIBRATOR setting is on
    public static void vibrate(int count) {
        if (!getPrefBool("VIBRATOR", true)) return;
        // The pattern alternates wait and vibrate times, starting with no wait. A count of 3 gives
        // [0, 60, 80, 60, 80, 60], three pulses of 60 ms separated by 80 ms gaps, and repeat -1
        // plays it once.
        long[] pattern = new long[count * 2];
        for (int i = 0; i < count; i++) {
            pattern[2 * i] = i == 0 ? 0 : 80;
            pattern[2 * i + 1] = 60;
        }
        ((Vibrator) appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, -1);
    }

    public static void showLongToast(String html) {
        showHelperToast(html, Toast.LENGTH_LONG, 0);
    }

    public static void showShortToast(String html) {
        showHelperToast(html, Toast.LENGTH_SHORT, 0);
    }

    public static void showAwardToast() {
        updateGameAward();
        showHelperToast("تا <font color='yellow'>۳۰ دقیقه</font> جایزه‌ها دو برابر است.", Toast.LENGTH_LONG, R.drawable.coin_press);
    }

    private static void showHelperToast(String html, int duration, int icon) {
        View view = layoutInflater.inflate(R.layout.toast_helper, null);
        ((TextView) view.findViewById(R.id.Toast_tvTitle)).setText(Html.fromHtml(html));
        // An icon of 0 leaves the layout's own image in place.
        if (icon != 0) ((ImageView) view.findViewById(R.id.Toast_ivIcon)).setImageResource(icon);
        // makeText creates a toast with its duration, and setView then replaces its standard look
        // with the inflated layout.
        Toast toast = Toast.makeText(appContext, Html.fromHtml(html), duration);
        toast.setView(view);
        toast.show();
    }

    public static void showToast(String text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastMsg(String text) {
        View view = layoutInflater.inflate(R.layout.toast_msg, null);
        ((TextView) view.findViewById(R.id.Toast_Msg_tvTitle)).setText(text);
        Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    /** Notifies a received message when MSG_NOTIFY is on, with sound when MSG_ALARM is on; a tap opens the app. */
    public static void showNotification(String title, String description, String address, String telephone,
                                        String website, String link, String email, String instagram, String telegram) {
        if (!getPrefBool("MSG_NOTIFY", true)) return;
        boolean alarm = getPrefBool("MSG_ALARM", true);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification's sound belongs to its channel, so silent
            // messages need their own channel ID instead of a per-notification setting.
            String channelId = alarm ? "MSG" : "MSG_SILENT";
            NotificationChannel channel = new NotificationChannel(channelId, alarm ? "پیام‌ها" : "پیام‌های بی‌صدا",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (!alarm) channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(appContext, channelId);
        } else {
            builder = new Notification.Builder(appContext);
            if (alarm) builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        // The expanded view shows the description followed by each non-empty contact field on its
        // own line, while the collapsed view shows only the description.
        StringBuilder text = new StringBuilder(description);
        for (String line : new String[]{address, telephone, website, link, email, instagram, telegram}) {
            if (line != null && line.length() > 0) text.append("\n").append(line);
        }
        // A tap starts the app from its splash screen. NEW_TASK is needed because the intent is
        // started from the application context rather than from an activity.
        Intent intent = new Intent(appContext, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(description)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(appContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        // The ID is drawn from 500 to 999, so a new message usually appears beside earlier ones;
        // an ID that repeats replaces the notification that had it.
        manager.notify(randomInt(500, 999), builder.build());
    }
}

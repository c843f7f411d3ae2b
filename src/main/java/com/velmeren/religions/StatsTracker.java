/*
 * Reports app usage to a stats server as HTTP GET query strings through Volley: one record per
 * counted session start and one per distinct event a day. Session counters are kept in the STATS
 * shared preferences. Any record that fails to send, or gets a reply other than OK, is stored
 * there as a JSON array and resent at the next counted session start. startSession must run first,
 * since it sets the context and the event list every other method reads.
 */
package com.velmeren.religions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsTracker {

    private static String statsUrl = "http://stats-server.example/stats/add_stat.php";
    /**
     * These names serve both as query parameters and as JSON keys of stored entries, so
     * buildParams can read back what queuePending wrote.
     */
    private static String keyPackage = "package";
    private static String keyDateSession = "date_session";
    private static String keyVersion = "nversion";
    private static String keyCount = "ncount";
    private static String keyCountDay = "ncount_day";
    private static String keyCountMonth = "ncount_month";
    private static String keyDateEvent = "date_event";
    private static String keyCategory = "categorie";
    private static String keyLabel = "label";

    /**
     * Events already sent in this process, matched on day, category and label; held only in
     * memory, so it starts empty after a restart.
     */
    private static ArrayList<StatEntry> loggedStats;

    /**
     * Must be called before logEvent or any send, since it sets appContext and loggedStats. With
     * updateCount false it does only that setup.
     */
    public static void startSession(Context context, boolean updateCount) {

        appContext = context;
        if (loggedStats == null) {
            loggedStats = new ArrayList<>();
        }

        if (!updateCount) {
            return;
        }

        SharedPreferences pref_stats = context.getSharedPreferences("STATS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref_stats.edit();

        // The total is raised before being saved and sent, so the first counted session reports 1.
        long count = pref_stats.getLong("ncount", 0);
        editor.putLong("ncount",  ++count);

        // With no saved session the default 0 means the epoch, whose month differs from now, so
        // both period counters start at 1.
        long lastSession = pref_stats.getLong("lastSession", 0);
        Calendar pDate = Calendar.getInstance();
        pDate.setTimeInMillis(lastSession);
        Calendar cDate = Calendar.getInstance();
        editor.putLong("lastSession", System.currentTimeMillis());

        long countMonth = 1;
        long countDay = 1;
        // Counters restart at 1 when the year, month or day of month changes. For example, if the
        // last session was on the 5th with countDay 3, another on the 5th reports 4. One on the
        // 6th of the same month reports 1 and raises countMonth by one.
        if (pDate.get(Calendar.YEAR) == cDate.get(Calendar.YEAR) && pDate.get(Calendar.MONTH) == cDate.get(Calendar.MONTH)) { // Idem mois
            countMonth = pref_stats.getLong("countMonth", 0) + 1;
            if (pDate.get(Calendar.DAY_OF_MONTH) == cDate.get(Calendar.DAY_OF_MONTH)) { // Idem date
                countDay = pref_stats.getLong("countDay", 0) + 1;
            }
        }

        editor.putLong("countDay", countDay);
        editor.putLong("countMonth", countMonth);
        editor.apply();

        // Stored records are resent before this session's own record, which joins the queue again
        // only if it fails.
        flushPending();

        android.content.pm.PackageInfo pinfo = null;
        try {
            pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A failed package lookup reports version 0.
        int versionNumber = 0;
        if (pinfo != null) {
            versionNumber = pinfo.versionCode;
        }

        HashMap<String, String> params = new HashMap<>();
        // The session date has day precision only, from the shared yyyy-MM-dd format.
        params.put(keyDateSession, "" + dateFormat.format(cDate.getTime()));
        params.put(keyPackage, appContext.getPackageName());
        params.put(keyVersion, "" + versionNumber);
        params.put(keyCount, "" + count);
        params.put(keyCountDay, "" + countDay);
        params.put(keyCountMonth, "" + countMonth);
        sendStat(params);
    }

    /**
     * Clears the stored list before resending, because each resend that fails queues itself again
     * through sendStat; a string that is not a JSON array leaves the stored value as it was.
     */
    private static void flushPending() {
        SharedPreferences pref_stats = appContext.getSharedPreferences("STATS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref_stats.edit();
        // Flush pending.
        String pendingJsonString = pref_stats.getString("listePending", "");
        if (pendingJsonString.length() == 0) {
            return;
        }
        try {
            //Récupération de la liste
            JSONArray jArray = new JSONArray(pendingJsonString);
            //Vidage de la liste
            editor.putString("listePending", "");
            editor.apply();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject c = jArray.getJSONObject(i);
                sendStat(buildParams(c));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys become empty strings or 0, so a stored event resends with zero counters and a
     * stored session with an empty category, label and event date.
     */
    private static HashMap<String, String> buildParams(JSONObject c) {
        HashMap<String, String> params = new HashMap<>();
        params.put(keyDateSession, c.optString(keyDateSession));
        params.put(keyPackage,c.optString(keyPackage));
        params.put(keyVersion, "" + c.optLong(keyVersion));
        params.put(keyCount, "" + c.optLong(keyCount));
        params.put(keyCountDay, "" + c.optLong(keyCountDay));
        params.put(keyCountMonth, "" + c.optLong(keyCountMonth));
        params.put(keyCategory, c.optString(keyCategory));
        params.put(keyLabel, c.optString(keyLabel));
        params.put(keyDateEvent, c.optString(keyDateEvent));
        return params;
    }

    /**
     * Offline, the error listener runs at once with a null error, which queues the record.
     */
    private static void sendRequest(Context context, final HashMap<String, String> params, Response.Listener<String> success, Response.ErrorListener error) {
        boolean isConnected = NetworkUtils.isConnected(context);

        if (!isConnected) {
            if (error != null) {
                error.onErrorResponse(null);
            }
            return;
        }

        // One queue serves every send, so its dispatcher threads don't pile up; newRequestQueue
        // starts it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        // Each entry is appended as key=value in the HashMap's iteration order, values as given;
        // params {label=x, categorie=y} give statsUrl?label=x&categorie=y or the reverse.
        StringBuilder str = new StringBuilder(statsUrl);
        if (params != null) {
            boolean isFirst = true;
            for (String key : params.keySet()) {
                str.append(isFirst ? "?": "&");
                str.append(key);
                str.append("=");
                str.append(params.get(key));
                isFirst = false;
            }
        }

        StringRequest request = new StringRequest(Request.Method.GET, str.toString(), success, error);
        requestQueue.add(request);
    }

    /**
     * Equality on date, category and label is what ArrayList.contains in logEvent uses to drop
     * repeats.
     */
    private static class StatEntry {
        String date;
        String category;
        String label;

        public StatEntry(String date, String category, String label) {
            this.date = date;
            this.category = category;
            this.label = label;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof StatEntry)) {
                return false;
            }

            StatEntry otherStat = (StatEntry) obj;

            return category.equals(otherStat.category) &&
                    label.equals(otherStat.label) &&
                    date.equals(otherStat.date);
        }
    }

    /**
     * Because the date holds only the day, calling logEvent("menu", "open") twice on the same day
     * sends one record; the next day sends again.
     */
    public static void logEvent(String categorie, String libelle) {

        String date = dateFormat.format(Calendar.getInstance().getTime());
        StatEntry statEntry = new StatEntry(date, categorie, libelle);

        if (loggedStats.contains(statEntry)) {
            return;
        }
        loggedStats.add(statEntry);

        HashMap<String, String> params = new HashMap<>();
        params.put(keyDateEvent, date);
        params.put(keyPackage, appContext.getPackageName());
        params.put(keyCategory, categorie);
        params.put(keyLabel, libelle);
        sendStat(params);
    }

    /**
     * Any reply other than exactly "OK", and any error, stores the record for the next flush.
     */
    private static void sendStat(final HashMap<String, String> params) {
        sendRequest(appContext, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!"OK".equals(response)) {
                    queuePending(params);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Réseau inactif --> je mets l'enregistrement en pending
                queuePending(params);
            }
        });
    }

    /**
     * Rewrites the whole stored array with the new entry appended at its end; an empty stored
     * string starts a new array.
     */
    private static void queuePending(HashMap<String, String> params) {
        SharedPreferences pref_stats = appContext.getSharedPreferences("STATS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref_stats.edit();
        String pendingJsonString = pref_stats.getString("listePending", "");
        try {
            //Récupération de la liste
            JSONArray jArray;
            if (pendingJsonString.length() > 0) {
                jArray = new JSONArray(pendingJsonString);
            } else {
                jArray = new JSONArray();
            }
            JSONObject entry = new JSONObject(params);
            jArray.put(entry);
            //Sauvegarde de la liste
            editor.putString("listePending", jArray.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by session and event records, and by the duplicate check in logEvent.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set by startSession; every send and every pending-list access reads it.
     */
    private static Context appContext;
    private static RequestQueue requestQueue;
}

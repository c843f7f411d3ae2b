/*
 * Shows a map of population figures by religion, with one circle marker per country or region, for
 * the decade years 2010 to 2050. When the map is ready, setupMap creates hidden markers from the
 * host's StatsProvider. After that, every change of year, camera, religion or mode starts a
 * StatsTask, which builds circle icons on a background thread and then shows the markers whose
 * type matches the chosen mode. Play mode uses a Handler to step the year every two seconds, and
 * the seek bar both sets the year and mirrors it. Circle bitmaps are kept in a static LRU cache
 * keyed by size, and the static paint and drawables they need are set in setupMap.
 */
package com.velmeren.religions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The host activity must implement RegionCallback and StatsProvider, which onAttach checks. The
 * map arrives later through onMapReady; until then googleMap is null and most map work returns
 * early.
 */
public class PopulationMapFragment extends Fragment implements CountryPage, OnMapReadyCallback {
    private TextView worldPopView;
    private RegionCallback paysListener;
    private StatsProvider statsProvider;
    private MapView mapView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    /**
     * playing is the live play state, and wasPlaying keeps it across pausePlayback and
     * resumePlayback. The play step reposts itself only while both playing and mapVisible are
     * true.
     */
    private boolean playing;
    private boolean wasPlaying;
    private boolean mapVisible;
    /**
     * Decade year set by the seek bar, the play loop or onCreate; StatsTask drops any work whose
     * year no longer equals it.
     */
    private int currentYear;
    /**
     * Set in onDestroy; StatsTask and MarkerListener check it and stop touching the fragment.
     */
    private boolean destroyed = false;
    /**
     * Maps each marker to its latest stats. loadMarkers fills it, and StatsTask replaces a value
     * when it fetches a new year's stats for that marker. It is null until the map is ready.
     */
    private HashMap<Marker, RegionStats> markerPaysMap;
    private GoogleMap googleMap;
    /**
     * Static, so all instances share it. onCreate replaces the cache, and setupMap sets textPaint
     * and the two circles; createMarkerIcon reads all of them.
     */
    private static LruCache<Integer, Bitmap> bitmapCache;
    private static Drawable redCircle;
    private static Drawable yellowCircle;
    private static Paint textPaint;
    private View rootView;
    private Region.RegionType selectedMode;
    private ReligionType selectedReligion;
    private Spinner religionSpinner;
    private Spinner modeSpinner;
    private Handler handler;
    private Runnable playRunnable;
    /**
     * True once loadMarkers has found a non-empty stats list; resumePlayback retries the load
     * while it is false.
     */
    private boolean hasData;
    private MarkerListener markerListener;
    /**
     * Set by resumePlayback and cleared by pausePlayback; refreshMap logs an event only while it
     * is true.
     */
    private boolean mapActive;

    /**
     * Keeps the first bitmap stored under an id and ignores later ones for that id.
     */
    private static void cacheBitmap(int resourceId, Bitmap icon) {
        if (getCachedBitmap(resourceId) == null) {
            bitmapCache.put(resourceId, icon);
        }
    }

    /**
     * The arguments Bundle is empty; the fragment's state comes from the host activity and the
     * saved instance state.
     */
    public static PopulationMapFragment newInstance() {
        Bundle args = new Bundle();
        PopulationMapFragment fragment = new PopulationMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the button icon and, while playing, restarts the timer. It removes any pending step
     * before posting a new one, so repeated calls do not leave two loops running. When playing is
     * false nothing is cancelled here; the pending step sees the flag and does not repost.
     */
    private void updatePlayback() {
        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_pause_black_36dp);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
        }
        if (handler == null) {
            handler = new Handler();
        }
        if (playing) {
            handler.removeCallbacks(playRunnable);
            playRunnable = new Runnable() {
                @Override
                public void run() {
                    // Steps one decade and wraps past the end, for example 2040 → 2050 → 2010.
                    int nextYear = currentYear + 10;
                    if (nextYear > 2050) {
                        nextYear = 2010;
                    }
                    // Stopping happens here: once paused or hidden, this step neither moves the
                    // year nor posts the next one.
                    if (playing && mapVisible) {
                        setYear(nextYear);
                        handler.postDelayed(this, 2000);
                    }
                }
            };
            handler.postDelayed(playRunnable, 2000);
        }
    }

    /**
     * Needs both the map and the markers. It hides every marker first, so only those the new
     * StatsTask gives an icon, and whose type matches selectedMode, appear again.
     */
    private void refreshMap() {
        if (googleMap == null) {
            return;
        }
        if (markerPaysMap == null) {
            return;
        }
        // Logs the selection only while the page is active and both spinners have supplied a
        // value.
        if (mapActive && selectedReligion != null && selectedMode != null) {
            StatsTracker.logEvent("Carte", selectedReligion.name() + "," + selectedMode.name());
        }
        hideMarkers();
        runStatsTask();
    }

    private void hideMarkers() {
        for (Marker marker : markerPaysMap.keySet()) {
            marker.setVisible(false);
        }
    }

    /**
     * Runs when the map is ready, and the order matters. The listener must exist before any
     * StatsTask receives it, and textPaint and the circles must be set before loadMarkers calls
     * createMarkerIcon.
     */
    private void setupMap() {
        hasData = false;
        markerListener = new MarkerListener();
        googleMap.setInfoWindowAdapter(markerListener);
        googleMap.setOnInfoWindowClickListener(markerListener);
        googleMap.setMaxZoomPreference(6f);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        // Every pan or zoom ends here and rebuilds the icons, because circle size scales with
        // zoom.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                runStatsTask();
            }
        });
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is in pixels and does not scale; createMarkerIcon draws a label only when
        // it is narrower than the circle.
        textPaint.setTextSize(18);
        redCircle = getResources().getDrawable(R.drawable.cercle_rouge);
        yellowCircle = getResources().getDrawable(R.drawable.cercle_jaune);

        loadMarkers();
        // setYear and refreshMap each start a StatsTask; refreshMap also hides the markers first.
        setYear(currentYear);
        refreshMap();
    }

    /**
     * Creates one hidden marker for each REGION or PAYS entry that has a location, giving it a
     * first icon at zoom 1; StatsTask later sets the real icon and visibility. When the provider
     * returns null or an empty list, the map stays empty and hasData stays false.
     */
    private void loadMarkers() {
        markerPaysMap = new HashMap<>();
        ArrayList<RegionStats> statsList = statsProvider.getStatsList(currentYear);
        if (statsList == null) {
            return;
        }
        if (statsList.size() == 0) {
            return;
        }
        hasData = true;
        for (RegionStats item : statsList) {
            if (item.region.regionType != Region.RegionType.REGION && item.region.regionType != Region.RegionType.PAYS) {
                continue;
            }
            if (item.region.location == null) {
                continue;
            }
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(item.region.location)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(item.getLong(selectedReligion), 1))));
            marker.setVisible(false);
            markerPaysMap.put(marker, item);
        }
    }

    /**
     * Starts a new task on every call. The camera zoom is halved before it reaches
     * createMarkerIcon, so zoom 5 becomes 2.5 and then 2 after the int cast there.
     */
    private void runStatsTask() {
        new StatsTask(markerPaysMap, statsProvider, seekBar, worldPopView, markerListener).execute(new YearZoom(currentYear, googleMap.getCameraPosition().zoom / 2));
    }

    /**
     * The budget is one eighth of the heap limit in kilobytes; a 256 MB limit gives 262144 KB and
     * a 32768 KB cache.
     */
    private void initBitmapCache() {
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        bitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {

            // Measure cache size in kilobytes rather than number of items.
            @Override
            protected int sizeOf(Integer value, Bitmap bitmap) {
                return bitmapSize(value, bitmap);
            }

            protected int bitmapSize(Integer value, Bitmap bitmap) {
                // Integer division rounds down, so an 8x8 ARGB_8888 icon (256 bytes) counts as 0
                // KB.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Values above 1,000,000 get a red circle whose diameter grows with zoom times the square root
     * of the value, with a floor of 8 px; other values get an 8 px yellow circle. For val
     * 4,000,000 at zoom 2: sqrt(4e6/3.14) ≈ 1128.7, times 2, divided by 100, gives 22 px, labelled
     * "4M".
     */
    private static Bitmap createMarkerIcon(double val, float zoom) {
        Bitmap icon = null;

        // Drops the fraction and keeps a minimum of 1, so 0.5 and 1.9 both act as 1.
        zoom = Math.max(1, (int) zoom);
        int circleSize = 0;
        boolean red = false;
        if (val > 1000000) {
            circleSize = (int) (zoom*Math.sqrt(val/3.14f)/100);
            red = true;
        } else {
            red = false;
            circleSize = 0;
        }
        if (circleSize > 0) {
            circleSize = Math.max(8, circleSize);
        }

        // The cache key is the diameter for red circles and 0 for yellow ones; red sizes never
        // fall below 8, so they never collide with key 0.
        icon = getCachedBitmap(circleSize);
        if (icon == null) {
            Drawable circle = red ? redCircle : yellowCircle;
            Canvas canvas = new Canvas();
            // Yellow circles arrive with size 0, so this builds them 8 px wide while they are
            // still cached under 0.
            circleSize = Math.max(8, circleSize);

            icon = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(icon);
            circle.setBounds(0, 0, circleSize, circleSize);
            circle.draw(canvas);
            int cacheId = red ? circleSize : 0;
            cacheBitmap(cacheId, icon);
        }
        // The label goes on a mutable copy, not on the cached bitmap, so each cached circle stays
        // blank and can be reused with other values.
        Bitmap newBmp = null;
        if (val > 1000000) {
            Canvas canvas = new Canvas(icon);
            int x = canvas.getWidth() / 2;
            // Centres the text vertically: ascent is negative, so subtracting half of descent plus
            // ascent puts the baseline below the middle.
            int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2.0f));
            String popStr="";
            if (val > 1000000) {
                popStr = (int)(val / 1000000) + "M";
            } else {
                popStr = (int)(val / 1000) + "K";
            }
            // A label wider than the circle is left off, and the plain circle is returned.
            if (textPaint.measureText(popStr) < circleSize) {
                newBmp = icon.copy(icon.getConfig(), true);
                canvas = new Canvas(newBmp);
                canvas.drawText(popStr, x, y, textPaint);
            }
        }
        if (newBmp == null) {
            newBmp = icon;
        }
        return newBmp;
    }

    /**
     * Stores the year even before the map is ready, so setupMap later starts from it.
     */
    private void setYear(int val) {
        currentYear = val;
        if (googleMap == null) {
            return;
        }
        runStatsTask();
    }

    private static Bitmap getCachedBitmap(int resourceId) {
        return bitmapCache.get(resourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popmapfragment_layout, container, false);
        mapView = (MapView)rootView.findViewById(R.id.carte_mapview);
        seekBar = (SeekBar)rootView.findViewById(R.id.carte_seek_bar);
        playPauseButton = (ImageButton)rootView.findViewById(R.id.carte_play_pause);
        worldPopView = (TextView)rootView.findViewById(R.id.carte_tv_world_pop);
        religionSpinner = (Spinner)rootView.findViewById(R.id.carte_religion);
        modeSpinner = (Spinner)rootView.findViewById(R.id.carte_mode);

        // Shows, and resumes, the play state restored in onCreate (paused when new).
        updatePlayback();
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playing = !playing;
                updatePlayback();
            }
        });

        // onItemSelected maps position 0 to PAYS and 1 to REGION, so this order must stay in step
        // with it.
        ArrayList<String> regionsList = new ArrayList<>();
        regionsList.add(getString(R.string.pays));
        regionsList.add(getString(R.string.region));

        ArrayAdapter<String> modeSpinnerAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item_map, regionsList);
        modeSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item_map);
        modeSpinner.setAdapter(modeSpinnerAdapter);
        // The spinner also reports its initial selection, and that is how selectedMode first gets
        // a value.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    selectedMode = Region.RegionType.PAYS;
                } else {
                    selectedMode = Region.RegionType.REGION;
                }
                refreshMap();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayList<String> religions = new ArrayList<>();
        // The labels follow the order of getReligions(), which onItemSelected indexes by position.
        for (ReligionType religionType : ReligionNames.getReligions()) {
            religions.add(ReligionNames.getReligionName(getActivity(), religionType));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item_map, religions);
        adapter.setDropDownViewResource(R.layout.spinner_item_map);
        religionSpinner.setAdapter(adapter);
        religionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedReligion = ReligionNames.getReligions().get(position);
                refreshMap();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The MapView gets the fragment's saved state, and the map is delivered later to
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // Five steps: progress p stands for year 2010 + 10p, so progress 3 is 2040.
        seekBar.setMax(4);
        TextView maxDate = (TextView)rootView.findViewById(R.id.carte_seek_max);
        TextView minDate = (TextView)rootView.findViewById(R.id.carte_seek_min);
        minDate.setText("2010");
        maxDate.setText("2050");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set the year. applyIcons moves the bar with setProgress, and
                // ignoring those calls avoids starting another task.
                if (fromUser) {
                    setYear(progress * 10 + 2010);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        // Throws a ClassCastException naming the host when the host lacks either interface.
        super.onAttach(activity);
        try {
            paysListener = (RegionCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPaysClickListener");
        }
        try {
            statsProvider = (StatsProvider)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IPaysStatsProvider");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState; a missing year reads as
            // -1.
            currentYear = savedInstanceState.getInt("currentAnnee", -1);
            playing = savedInstanceState.getBoolean("isPlay", false);
        } else {
            // Rounds the current year down to its decade, for example 2037 → 203 → 2030.
            currentYear = Calendar.getInstance().get(Calendar.YEAR) / 10;
            currentYear *= 10;
        }
        // Replaces the static cache that all instances share.
        initBitmapCache();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items that others added, so this page shows an empty menu.
        menu.clear();
    }

    /**
     * Builds marker icons for one year and zoom on a background thread, then applies them on the
     * main thread. It holds views, the map and the listener through WeakReferences. Each phase
     * gives up when the fragment is destroyed or detached, or when currentYear has moved on, so a
     * task for a superseded year changes no markers.
     */
    class StatsTask extends AsyncTask<YearZoom, Void, HashMap<String, BitmapDescriptor>> {
        WeakReference<HashMap<Marker,RegionStats>> mapRef;
        WeakReference<StatsProvider> providerRef;
        WeakReference<SeekBar> seekRef;
        WeakReference<TextView> textRef;
        WeakReference<MarkerListener> markerRef;
        /**
         * Set from the parameter in computeIcons and read again in applyIcons.
         */
        int year;

        StatsTask(HashMap<Marker,RegionStats> markerPaysMap, StatsProvider statsProvider, SeekBar seekBar, TextView worldPopulation, MarkerListener listener) {
            mapRef = new WeakReference<>(markerPaysMap);
            providerRef = new WeakReference<>(statsProvider);
            seekRef = new WeakReference<>(seekBar);
            textRef = new WeakReference<>(worldPopulation);
            markerRef = new WeakReference<>(listener);
        }

        /**
         * Runs on the background thread. For each marker it asks the provider for that region's
         * stats in the requested year. A positive count gets an icon and replaces the marker's
         * stored stats; zero or less records null, which later hides the marker. Results are keyed
         * by region code.
         */
        protected HashMap<String,BitmapDescriptor> computeIcons(YearZoom... params) {
            HashMap<String,BitmapDescriptor> icons = new HashMap<String,BitmapDescriptor>();
            if (destroyed) {
                return null;
            }
            if (getActivity() == null) {
                return null;
            }
            if (params == null) {
                return null;
            }
            year = params[0].year;
            // A newer year was chosen before this task ran, so its result would be stale.
            if (year != currentYear) {
                return null;
            }
            if (mapRef == null) {
                return null;
            }
            if (providerRef == null) {
                return null;
            }
            HashMap<Marker,RegionStats> markerPaysMap = mapRef.get();
            StatsProvider provider = providerRef.get();
            if (markerPaysMap == null) {
                return null;
            }
            if (provider == null) {
                return null;
            }
            for (Marker marker : markerPaysMap.keySet()) {
                if (destroyed) {
                    return null;
                }
                if (getActivity() == null) {
                    return null;
                }
                if (year != currentYear) {
                    return null;
                }

                if (markerPaysMap.get(marker) == null) {
                    continue;
                }
                if (markerPaysMap.get(marker).region == null) {
                    continue;
                }
                RegionStats stats = provider.getStats(params[0].year, markerPaysMap.get(marker).region.code);
                if (stats == null) {
                    continue;
                }
                double val = stats.getLong(selectedReligion);
                BitmapDescriptor icon = null;
                if (val > 0) {
                    icon = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(val, params[0].zoom));
                    // Replacing the value of an existing key does not change the HashMap's
                    // structure, so the keySet loop throws no ConcurrentModificationException.
                    markerPaysMap.put(marker, stats);
                }
                icons.put(stats.region.code, icon);
            }
            return icons;
        }

        /**
         * Runs on the main thread with the result of computeIcons. A null result means the task
         * gave up, and nothing changes.
         */
        protected void applyIcons(HashMap<String,BitmapDescriptor> icons) {
            super.onPostExecute(icons);
            if (destroyed) {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            if (icons == null) {
                return;
            }
            if (seekRef == null) {
                return;
            }
            if (textRef == null) {
                return;
            }
            if (markerRef == null) {
                return;
            }
            if (providerRef == null) {
                return;
            }
            if (mapRef == null) {
                return;
            }
            SeekBar bar = seekRef.get();
            TextView popText = textRef.get();
            MarkerListener listener = markerRef.get();
            StatsProvider provider = providerRef.get();
            HashMap<Marker,RegionStats> markerPaysMap = mapRef.get();
            if (bar == null) {
                return;
            }
            if (listener == null) {
                return;
            }
            if (markerPaysMap == null) {
                return;
            }
            if (provider == null) {
                return;
            }
            if (popText == null) {
                return;
            }
            // Mirrors the year on the seek bar; 2030 gives progress 2.
            bar.setProgress((year - 2010) / 10);
            for (Marker marker : markerPaysMap.keySet()) {
                if (destroyed) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                if (year != currentYear) {
                    return;
                }

                if (markerPaysMap.get(marker) == null) {
                    continue;
                }
                if (markerPaysMap.get(marker).region == null) {
                    continue;
                }
                BitmapDescriptor icon = icons.get(markerPaysMap.get(marker).region.code);
                // A marker is shown only when it has an icon and its region type equals
                // selectedMode; all others are hidden.
                if (icon != null) {
                    if (markerPaysMap.get(marker).region.regionType == selectedMode) {
                        marker.setVisible(true);
                    } else {
                        marker.setVisible(false);
                    }
                    marker.setIcon(icon);
                } else {
                    marker.setVisible(false);
                }
            }
            // The stats stored under code "10000" supply the total shown in worldPopView.
            RegionStats regionStats = provider.getStats(year, "10000");
            popText.setText(year + " : " + String.format(Locale.getDefault(), "%,d", regionStats.getLong(selectedReligion)));
            if (listener != null) {
                // Redraws an open info window so it shows the new year's figures.
                listener.refreshSelectedMarker();
            }
        }

        @Override
        protected HashMap<String,BitmapDescriptor> doInBackground(YearZoom... params) {
            return computeIcons(params);
        }

        @Override
        protected void onPostExecute(HashMap<String,BitmapDescriptor> icons) {
            applyIcons(icons);
        }

    }

    /**
     * Parameter pair for StatsTask: the year to load and the camera zoom, already halved.
     */
    class YearZoom {
        int year;
        float zoom;

        public YearZoom(int year, float zoom) {
            this.year = year;
            this.zoom = zoom;
        }
    }

    /**
     * Centres the map on the region at zoom 3 and opens the info window of the first marker with
     * the same region code. It returns without doing anything if the map or the location is
     * missing.
     */
    public void selectPays(Region region) {
        if (googleMap == null) {
            return;
        }
        if (region == null) {
            return;
        }
        if (region.location == null) {
            return;
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(region.location, 3f));
        for (Marker marker : markerPaysMap.keySet()) {
            if (markerPaysMap.get(marker).region.code.equals(region.code)) {
                marker.showInfoWindow();
                break;
            }
        }
    }

    /**
     * Delivered when the getMapAsync call in onCreateView completes; setupMap needs this map.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setupMap();
    }

    @Override
    public int getHomeAsUpIndicator() {
        return 0;
    }

    @Override
    public boolean showsActionBar() {
        return true;
    }

    /**
     * Retries the marker load when the first load found no data (once the map is ready; until then
     * setupMap does the first load), then restores the play state saved by pausePlayback.
     */
    public void resumePlayback() {
        if (getView() == null) {
            return;
        }
        if (!hasData && googleMap != null) {
            loadMarkers();
            refreshMap();
        }
        mapActive = true;
        playing = wasPlaying;
        updatePlayback();
    }

    /**
     * Remembers whether playback was on, then stops it and marks the page inactive until
     * resumePlayback runs.
     */
    public void pausePlayback() {
        if (getView() == null) {
            return;
        }
        wasPlaying = playing;
        mapActive = false;
        playing = false;
        updatePlayback();
    }

    @Override
    public String getTitle() {
        return getString(R.string.population);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        // onCreate reads these keys back.
        outState.putInt("currentAnnee", currentYear);
        outState.putBoolean("isPlay", playing);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Lets the play loop post its next step again, but playback restarts only through
        // updatePlayback.
        mapVisible = true;
    }
    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        // Cancels the pending play step and leaves playing unchanged.
        if (handler != null) {
            handler.removeCallbacks(playRunnable);
        }
        mapVisible = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
            }
        }
        // Set after the MapView is destroyed; tasks still running see the flag and stop.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Supplies the contents of the info windows and forwards clicks on them. getInfoWindow returns
     * null, so the map draws its default frame around getInfoContents. The listener remembers the
     * marker whose window it last built, so StatsTask can redraw it.
     */
    class MarkerListener implements GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter {
        private Marker selectedMarker;

        @Override
        public View getInfoContents(Marker marker) {
            if (destroyed) {
                return null;
            }
            if (googleMap == null) {
                return null;
            }
            if (markerPaysMap == null) {
                return null;
            }
            if (getActivity() == null) {
                return null;
            }
            RegionStats markerStats = markerPaysMap.get(marker);
            // Cleared first, so a marker without stats leaves no marker selected.
            selectedMarker = null;
            if (markerStats == null) {
                return null;
            }
            if (markerStats.region == null) {
                return null;
            }
            selectedMarker = marker;
            View v = getActivity().getLayoutInflater().inflate(R.layout.infowindowpays, null);
            TextView nomPays = (TextView) v.findViewById(R.id.info_pays);
            TextView pop = (TextView) v.findViewById(R.id.info_pop);

            nomPays.setText(markerStats.region.displayName);
            // A non-zero flag is used as a drawable resource id placed left of the name.
            if (markerStats.region.flagDrawable != 0) {
                nomPays.setCompoundDrawablesWithIntrinsicBounds(markerStats.region.flagDrawable, 0, 0, 0);
            }
            StringBuilder popTxt = new StringBuilder();
            popTxt.append(currentYear);
            popTxt.append(" : ");
            // Produces text such as "2030 : 1,234" followed by the religion name, using the
            // marker's stored stats; the count is cast to int.
            popTxt.append(String.format(Locale.getDefault(), "%,d " + ReligionNames.getReligionName(getContext(), selectedReligion), (int) markerStats.getLong(selectedReligion)));
            // For a REGION with children, lists up to five children that have stats, largest count
            // first, and ends with " ..... " when a sixth exists.
            if (markerStats.region.regionType == Region.RegionType.REGION && markerStats.region.children != null && markerStats.region.children.size() > 0) {
                popTxt.append("\n\n");
                // Sorts the region's own children list in place, in descending order of the
                // selected religion's count in currentYear; a null child or missing stats compares
                // as equal.
                Collections.sort(markerStats.region.children, new Comparator<Region>() {
                    @Override
                    public int compare(Region o1, Region o2) {
                        if (o1 == null) {
                            return 0;
                        }
                        if (o2 == null) {
                            return 0;
                        }
                        RegionStats statsFirst = statsProvider.getStats(currentYear, o1.code);
                        RegionStats statsSecond = statsProvider.getStats(currentYear, o2.code);
                        if (statsFirst == null) {
                            return 0;
                        }
                        if (statsSecond == null) {
                            return 0;
                        }
                        return (int) (statsSecond.getLong(selectedReligion) - statsFirst.getLong(selectedReligion));
                    }
                });
                int regions = 0;
                for (Region region : markerStats.region.children) {
                    RegionStats stats = statsProvider.getStats(currentYear, region.code);
                    if (stats != null) {
                        regions++;
                        if (regions > 5) {
                            popTxt.append(" ..... ");
                            popTxt.append("\n");
                            break;
                        }
                        popTxt.append(region.displayName);
                        popTxt.append(" : ");
                        popTxt.append(String.format(Locale.getDefault(), "%,d", (int) stats.getLong(selectedReligion)));
                        popTxt.append("\n");
                    }
                }
            }
            pop.setText(popTxt.toString());
            return v;
        }

        /**
         * Calling showInfoWindow again makes the map rebuild the open window with fresh contents.
         */
        public void refreshSelectedMarker() {
            if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
                selectedMarker.showInfoWindow();
            }
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // Passes the marker's region to the host's RegionCallback; markers without stats are
            // ignored.
            RegionStats markerStats = markerPaysMap.get(marker);
            if (markerStats != null) {
                paysListener.onRegionSelected(markerStats.region);
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}

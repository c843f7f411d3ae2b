/*
 * Runs the app's single screen: a two-page pager holding a timeline list and a population map,
 * driven by a bottom navigation bar, with detail fragments pushed on a back stack above it. On
 * first start an AsyncTask reads two bundled CSV assets and builds per-year and per-region
 * population tables by religion. The result goes into a retained "data" fragment, which the
 * StatsProvider methods query. Back-stack changes update the action bar, pause or resume map
 * playback, and may trigger an interstitial ad or the rating prompt. The ad state is kept in the
 * "ADDS" preferences and is turned off through the billing callbacks.
 */
package com.velmeren.religions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, SearchView.OnQueryTextListener,
        CountryFragment.OnCarteClickListener,
        StatsProvider, RemoveAdsBilling.BillingListener, RegionCallback {

    private ProgressBar progressBar;
    private StatsHolderFragment dataFragment;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private boolean interstitialShown;
    private boolean adsRemoved;
    private long startTime;
    private long lastInterstitialTime;
    private long lastToastTime;
    private boolean rated;
    /**
     * -1 until the first back-stack change, so the 0-to-1 pause check cannot fire against an
     * unknown earlier size.
     */
    private int lastBackStackSize = -1;
    private BottomNavigationView bottomNavigation;
    private ViewPager viewPager;
    private MenuItem selectedMenuItem;
    /**
     * Static so that it is shared by every instance of this activity. It is true while a load task
     * runs, which stops onResume from starting a second load.
     */
    private static boolean dataLoading;
    /**
     * False between onPause and onResume. A finished load that arrives in that time is dropped.
     */
    private boolean isActive;
    private MainPagerAdapter pagerAdapter;

    /**
     * A container of 0 adds the fragment by tag only, with no view and no back-stack entry. Any
     * other container replaces its contents and pushes an entry named after the tag, which
     * updateActionBar later reads. An animations array is used only when it holds exactly 2 or 4
     * ids; other lengths are ignored.
     */
    private void showFragment(Fragment fragment, int container, String tag, int[] animations) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animations != null) {
            if (animations.length == 2) {
                transaction.setCustomAnimations(animations[0], animations[1]);
            }
            if (animations.length == 4)
                transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        }

        if (container == 0) {
            transaction.add(fragment, tag);
        }
        else {
            transaction.replace(container, fragment, tag);
            transaction.addToBackStack(tag);
        }

        transaction.commit();
        // Rebuilds the options menu for the new fragment state.
        supportInvalidateOptionsMenu();
    }

    private void setupViewPager(final ViewPager viewPager) {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Called before any page change, so a missing connection is reported at startup as well.
        checkNetwork();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom navigation's checked item in step with swipes as well as taps.
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(false);
                }
                StatsTracker.logEvent("Page", position == 0 ? "liste" : "carte");
                bottomNavigation.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNavigation.getMenu().getItem(position);
                PopulationMapFragment mapFragment = pagerAdapter.getMapFragment();
                // Page 1 is the map: its playback runs only while that page is shown and is paused
                // on the list page.
                if (position == 1) {
                    checkNetwork();
                    if (mapFragment != null) {
                        mapFragment.resumePlayback();
                    }
                }
                else {
                    if (mapFragment != null) {
                        mapFragment.pausePlayback();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        StatsTracker.logEvent("Page", "liste");
        viewPager.setCurrentItem(0);
    }

    /**
     * A null or empty cell gives 0. Any other non-numeric text throws NumberFormatException out of
     * the parser.
     */
    private static long parseLongOrZero(String l) {
        if (l == null || l.length() == 0) return 0;
        return Long.parseLong(l);
    }

    /**
     * Runs on the load task's background thread. The first pass reads data_pays.csv into
     * regionMap, keyed by code, and fills the list of named REGION rows. The second pass reads
     * data_total.csv and indexes a RegionStats object for each row whose code is known. An
     * IOException in either pass ends that pass, keeping whatever was read so far.
     */
    private static PopulationData loadPopulationData(Context context) {

        BufferedReader reader = null;

        HashMap<String, Region> regionMap = new HashMap<>();

        ArrayList<Region> regions = new ArrayList<>();

        try {

            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("data_pays.csv")));

            // Skips the header row.
            String line = reader.readLine(); // first line

            while ((line = reader.readLine()) != null) {

                Region curRegion = Region.parse(line);
                // Rows that Region.parse rejects are skipped and never enter the map.
                if (curRegion == null) continue;

                if (curRegion.regionType == Region.RegionType.PAYS) {
                    int intId = 0;

                    if (curRegion.code != null) {
                        String stringId = String.format("%s", curRegion.code.toUpperCase());
                        // A country's display name comes from a string resource named after its
                        // upper-cased code. A name stays unset when no such resource exists (id
                        // 0).
                        intId = context.getResources().getIdentifier(stringId, "string", context.getPackageName());
                    }

                    String flagId = String.format("flag_%s", curRegion.code.toLowerCase());
                    curRegion.flagDrawable = context.getResources().getIdentifier(flagId, "drawable", context.getPackageName());

                    String flag64Id = String.format("flag_64_%s", curRegion.code.toLowerCase());
                    curRegion.flag64Drawable = context.getResources().getIdentifier(flag64Id, "drawable", context.getPackageName());

                    if (intId != 0)
                        curRegion.displayName = context.getString(intId);

                    // Countries without their own flag resources fall back to the unknown-flag
                    // drawables.
                    if (curRegion.flagDrawable == 0) curRegion.flagDrawable = R.drawable.flag_unknown;
                    if (curRegion.flag64Drawable == 0) curRegion.flag64Drawable = R.drawable.flag_64_unknown;

                        // The country is attached as a child of the entry whose code equals its
                        // name field. This works only if that entry's row came earlier in the
                        // file.
                        if (curRegion.name != null && regionMap.get(curRegion.name) != null) {
                            regionMap.get(curRegion.name).addChild(curRegion);
                        }
                }
                else {
                    // Non-country rows take their display name from a string resource named "R"
                    // plus their code.
                    int rId = context.getResources().getIdentifier("R" + curRegion.code, "string", context.getPackageName());
                    if (rId != 0) curRegion.displayName = context.getString(rId);
                    if (curRegion.regionType == Region.RegionType.REGION) {
                        // Only REGION rows that got a non-empty display name reach the returned
                        // list, which getCountries serves.
                        if (curRegion.displayName != null && curRegion.displayName.length() > 0) regions.add(curRegion);
                    }
                }
                // Every parsed row is indexed by code. A repeated code replaces the earlier entry
                // for later lookups.
                regionMap.put(curRegion.code, curRegion);
            }

        }
        catch (IOException ex) {
        }
        finally {
            try { if (reader != null) reader.close(); } catch (IOException ex) {}
        }

        HashMap<Integer, ArrayList<RegionStats>> valuesByYear = new HashMap<>();
        HashMap<String, ArrayList<RegionStats>> valuesByCode = new HashMap<>();
        SparseArray<HashMap<String, RegionStats>> valuesByYearAndCode = new SparseArray<>();

        try {

            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("data_total.csv")));

            String line = reader.readLine();

            while ((line = reader.readLine()) != null) {
                // The limit of 19 keeps trailing empty columns, which then parse as 0. Every row
                // needs at least 19 columns. Column 0 is the year and column 1 the region
                // code.
                String[] cols = line.split(",", 19);
                String pCode = cols[1];
                int year = Integer.parseInt(cols[0]);

                // Rows whose code did not appear in the first file are skipped.
                if (regionMap.get(pCode) == null) continue;

                RegionStats values = new RegionStats(regionMap.get(pCode), year);

                // Columns 2 to 10 hold counts per religion and columns 11 to 18 the matching
                // percentages. The total's percentage is fixed at 100.0 and not read from the
                // file.
                values.setLong(ReligionType.CHRISTIAN,          parseLongOrZero(cols[2]));
                values.setLong(ReligionType.MUSLIM,             parseLongOrZero(cols[3]));
                values.setLong(ReligionType.NA,                 parseLongOrZero(cols[4]));
                values.setLong(ReligionType.HINDU,              parseLongOrZero(cols[5]));
                values.setLong(ReligionType.BUDDHIST,           parseLongOrZero(cols[6]));
                values.setLong(ReligionType.FOLK,               parseLongOrZero(cols[7]));
                values.setLong(ReligionType.OTHER,              parseLongOrZero(cols[8]));
                values.setLong(ReligionType.JEW,                parseLongOrZero(cols[9]));
                values.setLong(ReligionType.ALL,                parseLongOrZero(cols[10]));

                values.setDouble(ReligionType.CHRISTIAN,        parseDoubleOrZero(cols[11]));
                values.setDouble(ReligionType.MUSLIM,           parseDoubleOrZero(cols[12]));
                values.setDouble(ReligionType.NA,               parseDoubleOrZero(cols[13]));
                values.setDouble(ReligionType.HINDU,            parseDoubleOrZero(cols[14]));
                values.setDouble(ReligionType.BUDDHIST,         parseDoubleOrZero(cols[15]));
                values.setDouble(ReligionType.FOLK,             parseDoubleOrZero(cols[16]));
                values.setDouble(ReligionType.OTHER,            parseDoubleOrZero(cols[17]));
                values.setDouble(ReligionType.JEW,              parseDoubleOrZero(cols[18]));
                values.setDouble(ReligionType.ALL,              100.0);

                // year --> all countries
                if (valuesByYear.get(year) == null) valuesByYear.put(year, new ArrayList<RegionStats>());
                // All three indexes share the same RegionStats object. A repeated year and code
                // pair is appended to both lists but replaces the earlier entry in the
                // year-and-code map.
                valuesByYear.get(year).add(values);
                // country --> all years
                if (valuesByCode.get(pCode) == null) valuesByCode.put(pCode, new ArrayList<RegionStats>());
                valuesByCode.get(pCode).add(values);
                // year + country --> single entry
                if (valuesByYearAndCode.get(year) == null) valuesByYearAndCode.put(year, new HashMap<String, RegionStats>());
                valuesByYearAndCode.get(year).put(pCode, values);

            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try { if (reader != null) reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
        }

        // Can hold empty tables if an asset failed to open, but it is never null from here.
        return new PopulationData(valuesByYear, valuesByCode, valuesByYearAndCode, regions);
    }

    private static double parseDoubleOrZero(String s) {
        if (s == null || s.length() == 0) return 0.0;
        return Double.parseDouble(s);
    }

    /**
     * Only an actual change is stored, and only then are the ads rebuilt and the menu refreshed,
     * where onCreateOptionsMenu hides the remove-ads item.
     */
    private void updateAdsState(boolean removed) {
        boolean oldValue = adsRemoved;
        adsRemoved = removed;
        if (oldValue != adsRemoved) {
            SharedPreferences prefs = getSharedPreferences("ADDS", MODE_PRIVATE);
            prefs.edit().putBoolean("isRemoveAds", adsRemoved).apply();
            setupAds();
            supportInvalidateOptionsMenu();
        }
    }

    private void showWelcomeDialog() {
        // Uses this activity's own preferences, separate from "ADDS" and "PREF_NAME".
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs.getBoolean("nePlusMontrerBienvenue", false)) return;

        View layout = LayoutInflater.from(this).inflate(R.layout.accueil_layout, null);
        CheckBox neplusmontrerCheckbox = (CheckBox) layout.findViewById(R.id.accueil_neplusmontrer);
        neplusmontrerCheckbox.setChecked(false);
        // The skip flag is written on every toggle, so unchecking again before closing undoes it.
        neplusmontrerCheckbox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                        prefs.edit().putBoolean("nePlusMontrerBienvenue", isChecked).apply();
                    }
                }
        );
        new AlertDialog.Builder(this)
                .setTitle(R.string.welcome)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.remove_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPurchase();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void startPurchase() {
        RemoveAdsBilling billing = RemoveAdsBilling.getInstance();
        billing.launchPurchase(MainActivity.this);
    }

    private void initViews() {
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        progressBar = (ProgressBar) findViewById(R.id.main_progress);
        progressBar.setVisibility(View.VISIBLE);

        startTime = System.currentTimeMillis();

        // A "data" fragment left by an earlier instance of this activity is reused when it already
        // holds data, which skips reloading.
        dataFragment = (StatsHolderFragment) getSupportFragmentManager().findFragmentByTag("data");
        if (dataFragment == null || !dataFragment.hasData()) {
            // The pager adapter is created before the load starts, because the load callback uses
            // pagerAdapter to reach the list fragment.
            setupViewPager(viewPager);
            startDataLoad();
        }
        else {
            progressBar.setVisibility(View.GONE);
            setupViewPager(viewPager);
        }
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // action_carte selects the map page and action_clock the list page. Any other item
                // is still reported as handled.
                switch (item.getItemId()) {
                    case R.id.action_carte:
                        viewPager.setCurrentItem(1);
                        return true;
                    case R.id.action_clock:
                        viewPager.setCurrentItem(0);
                        return true;
                }
                return true;
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // A recreated activity may restore a back stack; its bar follows it as after a change.
        updateActionBar();
        SharedPreferences prefs = getSharedPreferences("ADDS", MODE_PRIVATE);
        // The stored ad state must be read before setupAds, which decides from it whether to load
        // ads.
        adsRemoved = prefs.getBoolean("isRemoveAds", false);
        setupAds();
        // This activity serves as the billing listener, so onAdsRemoved and onPurchaseCheckDone
        // arrive here.
        RemoveAdsBilling.getInstance().init(this, this);
    }

    /**
     * Returns false when offline. The toast is shown at most once per 60,000 ms however often this
     * is called.
     */
    private boolean checkNetwork() {
        if (!NetworkUtils.isOnline(getApplicationContext())) {
            if (System.currentTimeMillis() - lastToastTime > 60000) {
                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
                lastToastTime = System.currentTimeMillis();
            }
            return false;
        }
        return true;
    }

    /**
     * The listener runs on the main thread after the task finishes. If the activity is paused
     * then, the result is dropped; dataFragment stays null, so onResume starts a new load.
     * Otherwise the data goes into a view-less fragment tagged "data", and the list's spinners are
     * filled.
     */
    private void startDataLoad() {
        PopulationLoadTask loadTask = new PopulationLoadTask(this);
        loadTask.setListener(new PopulationLoadTask.DataLoadListener() {
            @Override
            public void onDataLoaded(PopulationData data) {
                if (!isActive) return;
                progressBar.setVisibility(View.GONE);
                dataFragment = new StatsHolderFragment();
                dataFragment.setData(data);
                getSupportFragmentManager().beginTransaction().add(dataFragment, "data").commit();

                if (pagerAdapter.listFragment != null) {
                    pagerAdapter.listFragment.initSpinners();
                }
            }
        });
        loadTask.execute((Void) null);
    }

    /**
     * The do-while pops at least once even when the stack is already empty. It then loops until
     * the stack is empty and switches to the map page.
     */
    private void popAllBackStack() {
        do {
            getSupportFragmentManager().popBackStackImmediate();
        } while(getSupportFragmentManager().getBackStackEntryCount() > 0);
        viewPager.setCurrentItem(1);
    }

    private void setupAds() {

        adView = (AdView) findViewById(R.id.adView);
        if (adsRemoved) {
            adView.setVisibility(View.GONE);
        }
        else {
            MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
            // Each rebuild loads a fresh interstitial and clears the shown flag, so one more
            // interstitial can appear after ads are turned back on.
            interstitialShown = false;
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());

            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }
                });
                adView.loadAd(adRequest);
            }
        }
    }

    private void showRateDialog() {
        // Asks at most until AppRater reports the dialog opened, since rated is never reset in
        // this activity instance.
        if (!rated && NetworkUtils.isOnline(this)) {
            AppRater.showRatePrompt(this, new AppRater.RateListener() {
                @Override
                public void onRated() {

                }

                @Override
                public void onDismissed() {
                    // AppRater calls this as soon as the dialog opens.
                    rated = true;
                }
            });
        }
    }

    private void confirmExit() {
        new AlertDialog.Builder(MainActivity.this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setMessage(R.string.confirmer_sortie).create().show();
    }

    private void showInfoDialog() {
        String msg = getString(R.string.info_message);
        SpannableString s = new SpannableString(msg);
        // Turns URLs and similar text in the info message into link spans.
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_info_white_24dp)
                .setMessage(s).create();
        // The message TextView is looked up only after show(), when the dialog's content exists;
        // the movement method makes the links clickable.
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": https://play.google.com/store/apps/details?id=com.velmeren.religions");
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * Returns null when no data is loaded or the year is missing. It can also return null when the
     * year exists but the code does not.
     */
    @Override
    public RegionStats getStats(int year, String countryCode) {
        if (dataFragment != null && dataFragment.getSparseStats() != null && dataFragment.getSparseStats().get(year) != null) {
            return dataFragment.getSparseStats().get(year).get(countryCode);
        }
        return null;
    }

    /**
     * Regions without a location are ignored. Otherwise the back stack is cleared and the map page
     * shown before the map selects the region.
     */
    @Override
    public void onCarteClick(Region region) {
        if (region != null && region.location != null) {
            PopulationMapFragment mapFragment = pagerAdapter.getMapFragment();
            if (mapFragment != null) {
                popAllBackStack();
                mapFragment.selectPays(region);
            }
        }
    }

    /**
     * Returning false leaves the search widget's default handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returns the list for that year, or null when no data is loaded or the year is absent.
     */
    @Override
    public ArrayList<RegionStats> getStatsList(int year) {
        if (dataFragment != null && dataFragment.getYearStats() != null) {
            return dataFragment.getYearStats().get(year);
        }
        return null;
    }

    @Override
    public void onRegionSelected(Region region) {
        StatsTracker.logEvent("Pays", region.displayName);
        showFragment(CountryFragment.newInstance(region), R.id.container2, "fiche_pays", null);
    }

    @Override
    public void onAdsRemovedChecked(boolean isChecked) {
        updateAdsState(isChecked);
    }

    /**
     * True only after a load has produced the "data" fragment and it reports data.
     */
    @Override
    public boolean isReady() {
        return dataFragment != null && dataFragment.hasData();
    }

    @Override
    public ArrayList<Region> getCountries() {
        if (dataFragment == null) return null;
        return dataFragment.getCountries();
    }

    /**
     * Runs after every push or pop. Once 45 s have passed since initViews, and ads are on, the
     * first change with a loaded interstitial shows it. Later changes try the rating prompt, but
     * only when 45 s have passed since the interstitial. If no interstitial was shown,
     * lastInterstitialTime is 0, so that check passes at once. Map playback resumes when the stack
     * empties on the map page and pauses when a first entry is pushed.
     */
    @Override
    public void onBackStackChanged() {
        updateActionBar();
        long now = System.currentTimeMillis();
        if (!adsRemoved && now > startTime + 45*1000) {
            if (!interstitialShown && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialShown = true;
                lastInterstitialTime = now;
                interstitialAd.show();
            }
            else {
                if (now - lastInterstitialTime > 45 * 1000) {
                    showRateDialog();
                }
            }
        }
        int sz = getSupportFragmentManager().getBackStackEntryCount();
        if (sz == 0 && viewPager != null && viewPager.getCurrentItem() == 1) {
            PopulationMapFragment mapFragment = pagerAdapter.getMapFragment();
            if (mapFragment != null) {
                mapFragment.resumePlayback();
            }
        }
        // Only a change from 0 to 1 pauses playback; a change from 1 to 2 leaves it as it is.
        if (sz == 1 && lastBackStackSize == 0) {
            PopulationMapFragment mapFragment = pagerAdapter.getMapFragment();
            if (mapFragment != null) {
                mapFragment.pausePlayback();
            }
        }
        lastBackStackSize = sz;
    }

    @Override
    public void onAdsRemoved() {
        updateAdsState(true);
    }

    @Override
    public void onPurchaseCheckDone() {
        if (!adsRemoved) showWelcomeDialog();
    }

    /**
     * True only on the list page with no detail fragment above it.
     */
    public boolean isOnHomePage() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0 && viewPager != null && viewPager.getCurrentItem() == 0;
    }

    /**
     * An empty stack shows the plain bar with the app title and the bottom navigation. Otherwise
     * the top entry's name is used as a fragment tag, which holds because showFragment names
     * entries by tag. The navigation is hidden and the bar follows the top fragment.
     */
    public void updateActionBar() {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            int size = getSupportFragmentManager().getBackStackEntryCount();
            if (size == 0) {
                toolbar.show();
                toolbar.setDisplayHomeAsUpEnabled(false);
                toolbar.setTitle(getString(R.string.app_name));
                bottomNavigation.setVisibility(View.VISIBLE);
            }
            else {
                String tag = getSupportFragmentManager().getBackStackEntryAt(size - 1).getName();
                Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
                toolbar.setDisplayHomeAsUpEnabled(true);
                bottomNavigation.setVisibility(View.GONE);
                if (frag instanceof CountryPage) {
                    CountryPage page = (CountryPage) frag;
                    // A CountryPage without the action bar hides it and returns early, before the
                    // title is set.
                    if (!page.showsActionBar()) {
                        toolbar.hide();
                        return;
                    }
                    else {
                        toolbar.show();
                        toolbar.setTitle(page.getTitle());
                        int indicator = page.getHomeAsUpIndicator();
                        // A 0 indicator keeps the current up icon.
                        if (indicator != 0) {
                            toolbar.setHomeAsUpIndicator(indicator);
                            return;
                        }
                    }
                }
                else {
                    toolbar.show();
                    toolbar.setTitle(getString(R.string.app_name));
                }
            }
        }
    }

    /**
     * On the home page the list can first undo its selection, which consumes the press. With an
     * empty back stack, Back asks for confirmation before finishing. Otherwise the top fragment is
     * popped.
     */
    @Override
    public void onBackPressed() {
        if (isOnHomePage() && pagerAdapter != null) {
            if (pagerAdapter.getListFragment().undoSelection()) {
                return;
            }
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            confirmExit();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for the views to be
        // inflated with it.
        setTheme(R.style.AppTheme);
        isActive = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each creation of this activity counts as a launch for AppRater, including recreations.
        AppRater.recordLaunch(this);
        // The second argument tells a fresh start from a recreation that has saved state.
        StatsTracker.startSession(this, savedInstanceState == null);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Once ads are removed, the menu no longer offers the purchase.
        if (adsRemoved) {
            menu.findItem(R.id.action_remove_ads).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow pops one back-stack entry, as Back would.
            case android.R.id.home:
                getSupportFragmentManager().popBackStackImmediate();
                return true;
            case R.id.action_remove_ads:
                startPurchase();
                return true;
            case R.id.action_info:
                showInfoDialog();
                return true;
            case R.id.action_share:
                shareApp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Restarts a load that was dropped while paused, unless a task is still running in any
        // instance of this activity.
        if (!dataLoading) {
            if (dataFragment == null) startDataLoad();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Page 0 is the timeline list and page 1 the map. getItem runs only when the fragment manager
     * has no fragment for a page, so instantiateItem records the instance actually in use.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        private PopulationMapFragment mapFragment;
        private TimelineFragment listFragment;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return new TimelineFragment();
                case 1:
                    return PopulationMapFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment returned here may be one restored by the fragment manager and not from
            // getItem, so the fields stay right after the activity is recreated.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    listFragment = (TimelineFragment) fragment;
                    break;
                case 1:
                    mapFragment = (PopulationMapFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        public PopulationMapFragment getMapFragment() {
            return mapFragment;
        }

        public TimelineFragment getListFragment() {
            return listFragment;
        }
    }

    // population data holder

    static class PopulationData {

        /**
         * Stores the three indexes built by loadPopulationData and the list of named REGION rows,
         * as passed in.
         */
        PopulationData(HashMap<Integer, ArrayList<RegionStats>> valuesByYear, HashMap<String, ArrayList<RegionStats>> valuesByCode, SparseArray<HashMap<String, RegionStats>> valuesByYearAndCode, ArrayList<Region> regions) {
            this.valuesByYear = valuesByYear;
            this.valuesByCode = valuesByCode;
            this.valuesByYearAndCode = valuesByYearAndCode;
            this.regions = regions;
        }

        HashMap<Integer, ArrayList<RegionStats>> valuesByYear;
        HashMap<String, ArrayList<RegionStats>> valuesByCode;
        SparseArray<HashMap<String, RegionStats>> valuesByYearAndCode;
        ArrayList<Region> regions;
    }

    // data loader

    static class PopulationLoadTask extends AsyncTask<Void, Void, PopulationData> {

        /**
         * Weak, so a task still running does not keep a finished activity alive. If the context is
         * gone, the task yields null.
         */
        private WeakReference<Context> contextRef;

        interface DataLoadListener {
            void onDataLoaded(PopulationData data);
        }

        private DataLoadListener listener;

        PopulationLoadTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected PopulationData doInBackground(Void... params) {
            Context context = contextRef.get();
            if (context != null) {
                return loadPopulationData(context);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the shared flag is set before
            // any onResume can check it.
            dataLoading = true;
        }

        @Override
        protected void onPostExecute(PopulationData data) {
            super.onPostExecute(data);
            // The listener gets the data, or null when the context was gone, before the flag is
            // cleared.
            if (listener != null) listener.onDataLoaded(data);
            dataLoading = false;
        }

        void setListener(DataLoadListener listener) {
            this.listener = listener;
        }
    }
}

/*
 * A list screen that shows, for a simulated clock, each region's count, share or yearly change for
 * one religion, or every religion's figures for one region. Data comes per decade from the host's
 * StatsProvider. Each row gets a start value and a per-second rate, and the adapter asks each row
 * for its value at the shared calendar. A Handler loop advances that calendar once a second by a
 * step chosen with the speed buttons, and the list is rebuilt when the decade changes. The
 * spinners, row taps and undoSelection all go through applySelection, which reloads only on a real
 * change and keeps a short history for going back.
 */
package com.velmeren.religions;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class TimelineFragment extends android.support.v4.app.Fragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Shared formatter for the clock text: date, a spaced dash, then 24-hour time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  -  HH:mm:ss");
    private ArrayList<GrowthModel> cachedRows;
    private StatsProvider statsProvider;
    private SeekBar yearSeekBar;
    private DatePickerDialog datePicker;
    private Calendar calendar;
    private CardView dateCard;
    private TextView dateText;
    private ImageButton speedUpButton;
    private ImageButton speedDownButton;
    /**
     * Clock step index from 0 to 6, matching the keys of speedLabels and the cases in advanceTime;
     * 0 means no movement and forces paused in updateDateView.
     */
    private int speed;
    /**
     * First year of the decade whose rows are loaded, for example 2020 for any year from 2020 to
     * 2029; 0 until the first load.
     */
    private int dataYear;
    private Handler handler;
    private Spinner regionSpinner;
    private Spinner religionSpinner;
    private Spinner modeSpinner;
    private RecyclerView recyclerView;
    private ImageButton sortButton;
    /**
     * Toggled by the sort button; it flips the sign the comparator in sortRows applies.
     */
    private boolean sortDescending;
    private CountryAdapter adapter;
    private ArrayList<GrowthModel> rows;
    private boolean paused;
    private ImageButton playPauseButton;
    private MainActivity activity;
    /**
     * Restored from and saved to the state bundle; publishTime moves it to the clock once they are
     * more than two seconds apart.
     */
    private long lastSortTime;
    /**
     * Recomputed from zero on each loadRows.
     */
    private long maxPopulation;
    private boolean resumed;
    private ArrayList<Region> regions;
    private DisplayMode mode;
    /**
     * Host callback that receives country rows tapped in the list.
     */
    private RegionCallback listener;
    private ArrayList<String> religionNames;
    private HashMap<String, ReligionType> religionByName;
    private ReligionType religion;
    private Region region;
    private SparseArray<String> speedLabels;
    /**
     * Stack of religion and region pairs; undoSelection steps back to the entry below the top.
     */
    private ArrayList<Selection> history;

    /**
     * Last combination that caused a load, so spinner callbacks that repeat it are ignored by
     * applySelection.
     */
    private ReligionType lastReligion;
    private Region lastRegion;
    private DisplayMode lastMode;

    /**
     * Matches by code rather than by object, so any Region with the same code selects the spinner
     * entry; with no match nothing changes. If setSelection fires the spinner listener, its repeat
     * call to applySelection finds the same combination and does nothing.
     */
    private void selectRegion(Region region) {
        for (int x = 0; x < regions.size(); x++) {
            if (region.code.equals(regions.get(x).code)) {
                regionSpinner.setSelection(x);

                this.region = regions.get(x);
                applySelection();
                break;
            }
        }
    }

    /**
     * Matches by localized display name, since religionNames holds names and not types.
     */
    private void selectReligion(ReligionType religion) {
        for (int x = 0; x < religionNames.size(); x++) {
            if (ReligionNames.getReligionName(getContext(), religion).equals(religionNames.get(x))) {
                religionSpinner.setSelection(x);
                this.religion = religion;
                applySelection();

                break;
            }
        }
    }

    /**
     * Reloads only when the decade changes: with dataYear 2020, year 2029 gives 2029 - 9 = 2020
     * and keeps the rows, while 2030 gives 2030 and reloads. While dataYear is 0, nothing is
     * loaded here; the first load comes from applySelection.
     */
    private void onYearChanged() {

        if (dataYear != 0) {
            int year = calendar.get(Calendar.YEAR);
            if (dataYear != year - year % 10) {

                loadRows(null);
            }
        }

        updateDateView();
    }

    /**
     * The first call made once the provider is ready fills the spinners, and initSpinners calls
     * back here to load. Later calls load only when religion, region and mode are all set and
     * differ from the last loaded trio.
     */
    private void applySelection() {
        if (!spinnersInitialized && statsProvider != null && statsProvider.isReady()) {
            initSpinners();
        } else if (religion != null && region != null && mode != null && !(religion.equals(lastReligion) && region.equals(lastRegion) && mode.equals(lastMode))) {

            StatsTracker.logEvent("Liste", region.displayName + "," + religion.name() + "," + mode.name());

            lastReligion = religion;
            lastRegion = region;
            lastMode = mode;

            //history management
            if (history.size() > 0) {
                int lastIndex = history.size() - 1;
                ReligionType lastHistoryReligion = history.get(lastIndex).religion;
                Region lastHistoryRegion = history.get(lastIndex).region;

                // Only a changed pair is recorded. A sideways religion change, with neither side
                // ALL, replaces the top entry: top (X, France) then (Y, France) drops it and
                // pushes the new pair. A move to or from ALL, or to or from WORLD, keeps the top
                // entry, so undo can go back to it.
                if (!lastHistoryReligion.equals(religion) || !lastHistoryRegion.equals(region)) {
                    if (!(lastHistoryReligion.equals(religion) || lastHistoryReligion.equals(ReligionType.ALL) || religion.equals(ReligionType.ALL))) {
                        history.remove(lastIndex);
                    }
                    if (!(lastHistoryRegion.equals(region) || lastHistoryRegion.getType() == Region.RegionType.WORLD || region.getType() == Region.RegionType.WORLD)) {
                        history.remove(lastIndex);
                    }

                    history.add(new Selection(religion, region));
                }
            } else {
                history.add(new Selection(religion, region));
            }
            loadRows(null);
        }
    }

    /**
     * Sorts rows in place, which also reorders the adapter's list because both hold the same list.
     * The order is fixed at the current clock value until the next load or sort toggle; it does
     * not change as the clock advances.
     */
    private void sortRows() {
        Collections.sort(rows, new Comparator<GrowthModel>() {
                @Override
                public int compare(GrowthModel a, GrowthModel b) {
                    //si a et b ont les mêmes majus/minus, ordonner par leur fonction de comparaison normale
                    // sinon, toujours les majuscules en premier
                    if (a.label.toUpperCase().equals(a.label) != b.label.toUpperCase().equals(b.label)) {
                        // Labels that are all upper case come first. loadRows upper-cases the
                        // names of region groups, so groups come before countries in every sort
                        // order.
                        return a.label.toUpperCase().equals(a.label) ? -1 : 1;
                    }
                    // With the flag false each case compares b to a, so larger values come first;
                    // toggling puts smaller values first.
                    int direction = sortDescending ? -1 : 1;
                    // Uses the mode spinner position (0 population, 1 percent, other per-second
                    // rate) rather than the mode field; both are set from the same spinner.
                    switch (modeSpinner.getSelectedItemPosition()) {
                        case 0: //population
                            return direction * Long.compare(b.longValueAt(calendar), a.longValueAt(calendar));
                        case 1:
                            // Shares are compared in hundredths, cut to an int: 12.345 and 12.341
                            // differ by 0.4 and compare as equal.
                            return direction * (int) (b.doubleValueAt(calendar) * 100 - a.doubleValueAt(calendar) * 100);
                        default:
                            return direction * Double.compare(b.rate, a.rate);
                    }
                }
            });
    }


    /**
     * starts up a timer which advances time every second
     */
    private void startTimer() {
        // Created on first use; the no-argument Handler posts to the looper of the calling thread,
        // here the UI thread.
        if (handler == null) {
            handler = new Handler();
        }

        // The loop is scheduled only while running. Play, resume and the date handlers restart it
        // through startTimer. A pending tick is dropped first, so one chain runs at a time.
        handler.removeCallbacksAndMessages(null);
        if (!paused && speed != 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // State can change between posts, so each tick checks again; a failed check
                    // returns without reposting, which ends the chain.
                    if (resumed && !paused && speed != 0) {
                        advanceTime();
                        publishTime();

                        // 1 seconde
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
    }

    private void advanceTime() {
        // The check comes before the step, so the clock can still reach 2050 (for example from
        // 2049 at one year per tick). The next tick then pauses, and the tick after that ends the
        // loop.
        if (calendar.get(Calendar.YEAR) > 2049) {
            paused = true;
        } else {
            if (!paused && speed != 0) {
                switch (speed) {
                    case 1: //réel
                        //avancer d'une seconde
                        calendar.add(Calendar.SECOND, 1);
                        break;
                    case 2: //1 min
                        //d'abord augmenter d'une minute, puis mettre les secondes à 0 pour une progression fluide
                        calendar.add(Calendar.MINUTE, 1);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 3: //1 heure
                        //augmenter d'une heure, puis mettre les minutes et secondes à 0 pour une progression fluide
                        calendar.add(Calendar.HOUR, 1);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 4: //1 jour
                        //augmenter d'un jour, puis mettre les heures, minutes et secondes à 0 pour une progression fluide
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 5: //1 mois
                        //augmenter d'un mois, puis remettre le jour à 1 et les heures, minutes et secondes à 0 pour une progression fluide
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                    case 6: //1 an
                        //augmenter d'un an, puis remettre le mois à 0, le jour à 1 et les heures, minutes et secondes à 0 pour une progression fluide
                        calendar.add(Calendar.YEAR, 1);
                        calendar.set(Calendar.MONTH, 0);
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        break;
                }
            }
        }

        // Called even when nothing moved, so a decade change reloads rows and the date text and
        // play icon stay current.
        onYearChanged();
    }

    /**
     * Redraws the rows at the current clock, but only when the host reports its home page is
     * showing. For example, with lastSortTime at 1000 ms and the clock at 3500 ms, the gap of 2500
     * ms moves lastSortTime to 3500.
     */
    private void publishTime() {
        if (adapter != null && activity != null && calendar != null) {
            if (activity.isOnHomePage()) {
                if (Math.abs(lastSortTime - calendar.getTimeInMillis()) > 2000) {
                    lastSortTime = calendar.getTimeInMillis();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until onCreateView has built the views and speedLabels.
     */
    private void updateDateView() {
        if (dateText != null && calendar != null && speedLabels != null) {
            if (speed == 0) {
                paused = true;
            }

            dateText.setText(dateFormat.format(calendar.getTime()));
            playPauseButton.setImageResource(paused ? R.drawable.ic_play_arrow_black_36dp : R.drawable.ic_pause_black_36dp);
            // The bar counts years from 2010, so 2035 shows as 25; its maximum of 40 is 2050.
            yearSeekBar.setProgress(calendar.get(Calendar.YEAR) - 2010);
            dateCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the rows, the adapter and the date dialog for the decade of the clock. It needs the
     * provider, the calendar and the RecyclerView from onCreateView.
     */
    private void loadRows(Bundle savedInstanceState) {
        long date = 0;

        if (statsProvider != null && calendar != null) {
            int year = calendar.get(Calendar.YEAR);
            dataYear = year - year % 10;

            // Midnight on 1 January of the decade in the default time zone becomes the rows' start
            // time; if parsing fails, date stays 0.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
            try {
                Date parsedDate = formatter.parse("01-01-" + dataYear + " 00:00:00");
                date = parsedDate.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }


            rows = new ArrayList<GrowthModel>();
            maxPopulation = 0;

            if (religion == ReligionType.ALL) {
                // With ALL selected, there is one row per religion for the chosen region. With no
                // next decade (2050) there is no growth; with no data for the decade the list stays
                // empty.
                RegionStats stats1 = statsProvider.getStats(dataYear, region.code);
                RegionStats stats2 = statsProvider.getStats(dataYear + 10, region.code);
                if (stats2 == null) stats2 = stats1;

                if (stats1 != null && stats2 != null) {
                    for (ReligionType r : ReligionNames.getReligions()) {
                        long population1 = stats1.getLong(r);
                        long population2 = stats2.getLong(r);
                        double percent1 = stats1.getDouble(r);
                        double percent2 = stats2.getDouble(r);

                        //données à 10 ans d'intervalle -> variation par seconde = /(10 ans * 365 jours * 24h * 60m * 60s = 315.36e6s)
                        rows.add(new GrowthModel(ReligionNames.getReligionName(getContext(), r), date, population1, (population2 - population1) / 315.36e6, percent1, (percent2 - percent1) / 315.36e6, 0, true, r));


                        // The largest value counts from both ends of the decade, across all
                        // religions of the region.
                        if (population1 > maxPopulation)
                            maxPopulation = population1;
                        if (population2 > maxPopulation)
                            maxPopulation = population2;
                    }
                }
            } else {
                // For WORLD every entry of the decade is listed; otherwise only entries whose
                // region name or code equals the selected code are listed.
                for (RegionStats data : statsProvider.getStatsList(dataYear)) {
                    if (region.getType() == Region.RegionType.WORLD || (region.code.equals(data.region.name) || region.code.equals(data.region.code))) {
                        long population1 = data.getLong(religion);
                        // Rate is people per second over the decade. For example, a gain of
                        // 315,360 people over ten years gives 0.001 per second. With no next
                        // decade (2050) there is no growth.
                        RegionStats next = statsProvider.getStats(dataYear + 10, data.region.code);
                        if (next == null) next = data;
                        double rate = (next.getLong(religion) - population1) / 315.36e6;
                        double percent1 = data.getDouble(religion);
                        double percent2 = next.getDouble(religion);
                        double percentRate = (percent2 - percent1) / 315.36e6;

                        // Entries with no followers are left out of the list but still go through
                        // the maximum check below.
                        if (population1 > 0) {
                            // Group names are upper-cased, which makes sortRows put them before
                            // countries.
                            String name = data.region.getType().equals(Region.RegionType.PAYS) ? data.region.displayName : data.region.displayName.toUpperCase();
                            rows.add(new GrowthModel(name, date, population1, rate, percent1, percentRate, data.region.flagDrawable, data.region.getType() == Region.RegionType.PAYS, data.region));
                        }

                        // Only countries count toward the maximum, so group totals do not set it.
                        if (data.region.getType() == Region.RegionType.PAYS && population1 > maxPopulation)
                            maxPopulation = population1;
                    }
                }
            }

            // Sorted before binding, so the new adapter starts in order; the adapter gets the same
            // list that sortRows later reorders.
            sortRows();
            adapter = new CountryAdapter(getActivity(), R.layout.affichage_pays_data, rows);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                // The dialog is rebuilt on each load from the current clock date. On Honeycomb and
                // later it gets a Holo theme, a Now button and limits from 1 January 2010 to 1
                // January 2050.
                datePicker = new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog, this,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // This local formatter hides the static dateFormat for the rest of the block.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

                datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces the simulated clock with the real current time; onYearChanged
                        // reloads only if the decade differs.
                        calendar = Calendar.getInstance();
                        onYearChanged();  //calendar change
                        // While paused no tick redraws the list, so the new time is pushed by
                        // hand.
                        if (paused) {
                            publishTime();
                        }
                        dialog.dismiss();
                    }
                });


                try {
                    Date date2 = dateFormat.parse("01/01/2010");
                    datePicker.getDatePicker().setMinDate(date2.getTime());

                    date2 = dateFormat.parse("01/01/2050");
                    datePicker.getDatePicker().setMaxDate(date2.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                datePicker = new DatePickerDialog(getActivity(), this,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }


        }
    }

    /**
     * Index 0 is always the world entry, followed by the provider's countries, so a saved position
     * only restores the same region if the country order is the same.
     */
    private void populateRegionSpinner(int defaultPosition) {
        //region combo
        regions = new ArrayList<>();

        regions.add(Region.createWorld(getContext()));

        for (Region r : statsProvider.getCountries()) {
            regions.add(r);
        }

        ArrayAdapter<Region> comboAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, regions);
        comboAdapter.setDropDownViewResource(R.layout.spinner_item);

        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                region = regions.get(i);
                applySelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        regionSpinner.setAdapter(comboAdapter);
        // The region field is set directly as well, so the applySelection call in initSpinners
        // sees it without waiting for the listener.
        regionSpinner.setSelection(defaultPosition, false);
        region = regions.get(defaultPosition);
    }

    /**
     * Index 0 is ALL, followed by each religion by localized name; the map turns a selected name
     * back into its type, and two religions with the same name would map to the one added last.
     */
    private void populateReligionSpinner(int defaultPosition) {
        religionNames = new ArrayList<>();
        religionByName = new HashMap<>();

        String name = ReligionNames.getReligionName(getContext(), ReligionType.ALL);
        religionNames.add(name);
        religionByName.put(name, ReligionType.ALL);

        for (ReligionType r : ReligionNames.getReligions()) {
            name = ReligionNames.getReligionName(getContext(), r);
            religionNames.add(name);
            religionByName.put(name, r);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, religionNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        religionSpinner.setAdapter(adapter);

        religionSpinner.setSelection(defaultPosition);
        religionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up by the selected item's name rather than by index i.
                religion = religionByName.get(religionSpinner.getSelectedItem());
                applySelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        religion = religionByName.get(religionSpinner.getSelectedItem());
    }


    /**
     * Builds the views, wires the sort, date, speed, mode, year and play controls, and restores
     * speed, mode and pause from the bundle. Rows and religion and region entries come later, from
     * initSpinners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.liste_layout, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        dateText = (TextView) view.findViewById(R.id.date_text);
        yearSeekBar = (SeekBar) view.findViewById(R.id.seek_annee);
        modeSpinner = (Spinner) view.findViewById(R.id.mode_spinner);
        religionSpinner = (Spinner) view.findViewById(R.id.religion_spinner);
        regionSpinner = (Spinner) view.findViewById(R.id.region_spinner);
        playPauseButton = (ImageButton) view.findViewById(R.id.play_pause);
        speedUpButton = (ImageButton) view.findViewById(R.id.speed_up);
        speedDownButton = (ImageButton) view.findViewById(R.id.speed_down);
        sortButton = (ImageButton) view.findViewById(R.id.liste_sort);
        dateCard = (CardView) view.findViewById(R.id.date_layout);

        // Row count changes go through a new adapter rather than changing the RecyclerView's size.
        recyclerView.setHasFixedSize(true);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDescending = !sortDescending;
                sortRows();
                // Re-sorts the shared list in place and redraws; no reload is needed.
                adapter.notifyDataSetChanged();
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        //augmenter l'écart entre les entrées
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.item_separation)));

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created in loadRows; it opens on the clock's current date.
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        //time speed
        speedLabels = new SparseArray<>();
        speedLabels.put(0, getString(R.string.pause));
        speedLabels.put(1, getString(R.string.real_speed));
        speedLabels.put(2, getString(R.string.speed_1_min_s));
        speedLabels.put(3, getString(R.string.speed_1_hour_s));
        speedLabels.put(4, getString(R.string.speed_1_day_s));
        speedLabels.put(5, getString(R.string.speed_1_month_s));
        speedLabels.put(6, getString(R.string.speed_1_year_s));

        // A fresh screen starts at speed 1, one simulated second per real second.
        speed = savedInstanceState == null ? 1 : savedInstanceState.getInt("vitesse");

        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speed stays between 0 and 6, the range of speedLabels and of the steps in
                // advanceTime.
                if (speed < 6) speed++;
                updateDateView();
            }
        });
        speedDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speed > 0) speed--;
                updateDateView();
            }
        });

        //mode spinner
        ArrayList<String> regionTypes = new ArrayList<>();
        regionTypes.add(getString(R.string.pays));
        regionTypes.add(getString(R.string.region));
        ArrayAdapter<String> regionTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, regionTypes);
        regionTypeAdapter.setDropDownViewResource(R.layout.spinner_item);

        ArrayList<String> modes = new ArrayList<>();
        modes.add(getString(R.string.population));
        modes.add(getString(R.string.pourcent));
        modes.add(" " + getString(R.string.variation_per_year));//padding

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_map, modes);
        modeAdapter.setDropDownViewResource(R.layout.spinner_item_map);
        // Restored spinner position: 0 population, 1 percent, 2 yearly change.
        int selectedMode = savedInstanceState == null ? 0 : savedInstanceState.getInt("mode");

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions differ from the enum order: 1 is POURCENT and 2 is VARIATION.
                switch (i) {
                    case 0: mode = DisplayMode.POPULATION; break;
                    case 1: mode = DisplayMode.POURCENT;   break;
                    default: mode = DisplayMode.VARIATION; break;
                }
                applySelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(selectedMode, false);
        // The mode field starts at POPULATION here and is changed only by the selection callback
        // above.
        mode = DisplayMode.POPULATION;

        //years
        yearSeekBar.setMax(40);
        yearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // updateDateView moves the bar from code with fromUser false, so only drags change
                // the year; without this check the two would call each other.
                if (fromUser) {
                    // Only the year changes; month, day and time are kept, so 15 March 2023
                    // dragged to 13 becomes 15 March 2023 + 0 at index 13, i.e. 15 March 2023.
                    calendar.set(Calendar.YEAR, i + 2010);
                    onYearChanged();
                    if (paused) {
                        publishTime();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paused = savedInstanceState != null && savedInstanceState.getBoolean("isPause");

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing play at speed 0 also sets speed 1, so the clock moves. startTimer drops
                // any pending tick and restarts the loop only if the new state is running.
                paused = !paused;
                if (speed == 0) {
                    speed = 1;
                }
                startTimer();
                updateDateView();
            }
        });
        onYearChanged();

        return view;
    }

    /**
     * The host activity must be both a StatsProvider and a RegionCallback; a failed cast is
     * rethrown with the host's name in the message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.statsProvider = (StatsProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IPaysStatsProvider");
        }

        try {
            this.listener = ((RegionCallback) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IPaysStatsProvider");
        }
    }

    /**
     * Kept from onCreate because initSpinners runs later, once data is ready, and reads the saved
     * spinner positions from it.
     */
    private Bundle savedState;
    private boolean spinnersInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;

        spinnersInitialized = false;
        if (cachedRows == null) {
            cachedRows = new ArrayList<>();
        }
        if (history == null) {
            history = new ArrayList<>();
        }

        if (savedInstanceState != null) {
            this.calendar = (Calendar) savedInstanceState.getSerializable("date");
            this.lastSortTime = savedInstanceState.getLong("lastDateSort");
        }

        // A fresh fragment, or a bundle without a clock, starts at the real current time.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        if (lastSortTime == 0) {
            lastSortTime = calendar.getTimeInMillis();
        }
    }

    /**
     * Returns false when there is nothing to go back to. With history [A, B], it shows A, pops B,
     * and applySelection then loads A without a new entry, because A is already on top.
     */
    public boolean undoSelection() {
        if (history.size() > 1) {
            region = history.get(history.size() - 2).region;
            religion = history.get(history.size() - 2).religion;
            regionSpinner.setSelection(regions.indexOf(region), false);
            religionSpinner.setSelection(religionNames.indexOf(ReligionNames.getReligionName(getContext(), religion)), false);

            history.remove(history.size() - 1);
            applySelection();


            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs once per fragment instance. It must come after onCreateView, since it fills the
     * spinners created there and applySelection needs the mode set there.
     */
    public void initSpinners() {
        if (spinnersInitialized) {
            return;
        }
        spinnersInitialized = true;
        populateReligionSpinner(savedState == null ? 0 : savedState.getInt("religionSpinnerPosition"));
        populateRegionSpinner(savedState == null ? 0 : savedState.getInt("region"));

        applySelection();
    }

    /**
     * Keys must match those read in onCreate, onCreateView and initSpinners; spinner positions are
     * list indexes, not codes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("date", calendar);
        outState.putLong("lastDateSort", lastSortTime);
        outState.putInt("anneeData", dataYear);
        outState.putInt("vitesse", speed);

        outState.putInt("mode", modeSpinner.getSelectedItemPosition());
        outState.putInt("region", regionSpinner.getSelectedItemPosition());
        outState.putInt("religionSpinnerPosition", religionSpinner.getSelectedItemPosition());

        outState.putBoolean("isPause", paused);
    }

    /**
     * Picked dates start at midnight; the seconds are cleared as well, so the next step starts
     * clean.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        onYearChanged();  //calendar change

        if (paused) {
            publishTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken on each resume, since publishTime asks it whether the home page is showing.
        this.activity = (MainActivity) getActivity();

        // The timer loop runs only while this is true. onPause() clears it, and the next tick then stops
        // posting itself.
        resumed = true;
        startTimer();
        // When the loop is not running, nothing else redraws the rows for the current clock, so
        // this does it once.
        if (paused || speed == 0) {
            publishTime();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }


    //liste de pays
    class CountryAdapter extends RecyclerView.Adapter {
        private final Context context;
        /**
         * Holds the caller's list itself, not a copy, so sortRows reorders what this adapter
         * shows.
         */
        private final ArrayList<GrowthModel> rows;
        private final int layoutId;

        public CountryAdapter(Context context, int layoutId, ArrayList<GrowthModel> rows) {
            this.context = context;
            this.rows = rows;
            this.layoutId = layoutId;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CountryHolder) holder, position);
        }

        /**
         * Country rows are passed to the host; group rows narrow the list to that region; rows
         * tagged with a religion switch the religion spinner.
         */
        public void bindHolder(final CountryHolder holder, int position) {
            final GrowthModel item = rows.get(position);
            holder.nameText.setText(item.label);
            holder.nameText.setCompoundDrawablesWithIntrinsicBounds(item.iconDrawable, 0, 0, 0);

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.tag instanceof Region) {
                        Region r = (Region) item.tag;
                        if (r.getType() == Region.RegionType.PAYS) {
                            listener.onRegionSelected(r);
                        } else {
                            selectRegion(r);
                        }
                    }
                    if (item.tag instanceof ReligionType) {
                        ReligionType religion = (ReligionType) item.tag;
                        selectReligion(religion);
                    }
                }
            });

            switch (mode) {
                case POPULATION:

                    long population = item.longValueAt(calendar);
                    // A count of zero or less shows the threshold text instead of a number.
                    holder.valueText.setText(population > 0 ? String.format("%,d", population) : "<10 000");
                    break;

                case VARIATION:
                    // The per-second rate times 31,536,000 seconds gives a yearly change: 0.001
                    // gives +31,536; the value is cut to an int before formatting.
                    double growthRate = item.rate * (365 * 24 * 60 * 60); // jours * heures * minutes * secondes = secondes par année
                    holder.valueText.setText(growthRate > 0 ? String.format("+%,d", (int) growthRate) : String.format("%,d", (int) growthRate));
                    break;

                case POURCENT:
                    double percent = item.doubleValueAt(calendar);
                    // Shares above 0 and below 99 show one decimal, for example 0.5 as 0.5%; 99
                    // and above show "> 99 %"; 0 or below shows "< 1.0%".
                    holder.valueText.setText(percent > 0 ? percent < 99 ? String.format("%.1f", percent) + "%" : "> 99 %" : "< 1.0%");
                    break;
            }
        }

        /**
         * Inflates the layout given to the constructor without attaching it; the parent only
         * supplies layout parameters.
         */
        public CountryHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new CountryHolder(view);
        }

        public class CountryHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView valueText;

            private View container;

            public CountryHolder(View v) {
                super(v);
                container = v;
                nameText = (TextView) v.findViewById(R.id.pays_data_nom);
                valueText = (TextView) v.findViewById(R.id.pays_data_nombre);
            }
        }
    }

    /**
     * Adds the same gap below every item, including the last.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = this.spacing;
        }
    }

    /**
     * The declaration order differs from the mode spinner, where 1 is POURCENT and 2 is VARIATION.
     */
    enum DisplayMode {
        POPULATION,
        VARIATION,
        POURCENT
    }

    /**
     * One history entry; it does not override equals, so applySelection compares its fields one by
     * one.
     */
    private class Selection {
        ReligionType religion;
        Region region;

        public Selection(ReligionType religion, Region region) {
            this.religion = religion;
            this.region = region;
        }
    }
}

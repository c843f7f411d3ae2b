/*
 * Shows a table of religious groups for one region and one decade from 2010 to 2050, with each
 * group's share, population and yearly change. The host activity supplies the figures through
 * StatsProvider and receives map requests through OnCarteClickListener; onAttach casts the host to
 * both. loadStats builds one list per decade in statsByYear, and refreshTable redraws the header
 * and rows for the current year, so stats must be loaded before the first refresh. The arrow
 * buttons move the year by ten, and the saved state keeps it across recreation.
 */
package com.velmeren.religions;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Fiche de statistiques des religions dans un pays d'une année donnée.
 *
 */
public class CountryFragment extends Fragment implements CountryPage {
    /**
     * Host activity, set in onAttach; it receives the region when the map action is chosen.
     */
    private OnCarteClickListener listener;
    private Region country;
    private ImageView flagView;
    private TextView nameText;
    private TextView areaText;
    private TableLayout statsTable;
    private TextView yearText;
    private ImageButton prevButton;
    private ImageButton nextButton;
    /**
     * Decade shown; the arrow buttons keep it between 2010 and 2050 in steps of ten.
     */
    private int year;
    private StatsProvider statsProvider;
    /**
     * Keyed by decade; each value holds one entry per religion for which the provider had stats
     * that year.
     */
    private SparseArray<ArrayList<GrowthModel>> statsByYear;
    /**
     * Stays false until a load runs while the provider reports isReady, so onCreateView and
     * onResume keep retrying.
     */
    private boolean statsLoaded;


    /**
     * The region goes into the arguments under "pays", where onCreate reads it back, including
     * after the fragment is recreated.
     */
    public static CountryFragment newInstance(Region country) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pays", country);
        CountryFragment frag = new CountryFragment();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * trie les statistiques par année et par population décroissante et les place
     * dans un sparse array (les clés sont les années)
     */
    private void loadStats() {
        // onAttach runs before onCreate, so the provider is normally set here; otherwise, or while
        // a recreated activity has not found its data yet, onCreateView and onResume retry while
        // statsLoaded stays false.
        if (statsProvider==null) return;
        // Rebuilt from scratch on each call, so a retry replaces the earlier lists instead of
        // adding to them.
        statsByYear = new SparseArray<>();
        for (ReligionType type: ReligionNames.getReligions()) {
            for (int year = 2010; year <= 2050;year+=10) {
                // The list for a decade is created on the first religion's pass and shared by the
                // later ones.
                if (statsByYear.get(year)==null){
                    statsByYear.append(year,new ArrayList<GrowthModel>());
                }
                RegionStats stats=statsProvider.getStats(year, this.country.code);
                // Stats for the following decade give the change; for 2050 this asks for 2060.
                RegionStats nextStats= statsProvider.getStats(year + 10, this.country.code);
                // With no stats for the region that year nothing is added, and that decade's table
                // shows no rows.
                if (stats!=null) {
                    long population = stats.getLong(type);
                    double share = stats.getDouble(type);
                    double growth;
                    // Example: a rise of 1,000,000 over the decade gives 1,000,000 / 3.1536E08 ≈
                    // 0.00317 per second, which refreshTable turns back into about 100,000 per
                    // year.
                    if (nextStats ==null)
                        growth = 0.0;
                    else
                        // variation sur dix ans ramenée à la seconde
                        growth = (nextStats.getLong(type) - population) / 3.1536E08;
                    statsByYear.get(year).add(new GrowthModel(ReligionNames.getReligionName(getContext(), type), 0,
                            population, growth, share, 0, 0, false, type));
                }
            }
            for (int year=2010;year<=2050;year+=10){
                // Orders each decade's list by baseDouble, largest first; the sort runs again
                // after each religion is added, so the final lists keep that order.
                Collections.sort(statsByYear.get(year), new Comparator<GrowthModel>() {
                    @Override
                    public int compare(GrowthModel lhs, GrowthModel rhs) {
                        return Double.compare(rhs.baseDouble, lhs.baseDouble);
                    }
                });
            }
        }
        // If the provider is not ready yet, the lists may be incomplete, so statsLoaded stays
        // false and a later call rebuilds them.
        statsLoaded=statsProvider.isReady();
    }

    private void refreshTable(){
        nameText.setText(country.displayName);
        // A zero area leaves the text view as the layout set it; otherwise the area is truncated
        // to int and grouped with commas, e.g. 543940.5 gives "543,940 km²".
        if (country.area!=0) {
            areaText.setText(String.format(Locale.ENGLISH,"%,d km\u00b2",(int)country.area));
        }
        // A non-zero flag is used as a drawable resource id; zero hides the flag.
        if (country.flag64Drawable != 0){
            flagView.setImageResource(country.flag64Drawable);
            flagView.setVisibility(View.VISIBLE);
        }
        else{
            flagView.setVisibility(View.GONE);
        }
        yearText.setText(""+year);
        // An arrow at a bound is greyed but still clickable; the click handlers ignore it there.
        if (year==2010)
            prevButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.grisClair));
        else
            prevButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.textColor));

        if (year==2050)
            nextButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.grisClair));
        else
            nextButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.textColor));

        // Removes rows from the end down to index 1 and keeps the first row; going backwards keeps
        // the remaining indices valid.
        for (int x = statsTable.getChildCount()-1; x > 0;x --){
            statsTable.removeViewAt(x);
        }
        for (GrowthModel stats: statsByYear.get(year)){
            TableRow row = new TableRow(getContext());
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(params);
            TextView label = createCell(true);
            label.setText(stats.label);
            row.addView(label,0);
            TextView share = createCell(false);
            // Non-positive values are shown as below a threshold rather than as zero; these
            // formats use the default locale, unlike the area.
            share.setText(stats.baseDouble>0? String.format("%.1f",stats.baseDouble)+" %":"< 1.0%");
            row.addView(share,1);
            TextView population = createCell(false);
            population.setText(stats.baseValue>0?String.format("%,d",stats.baseValue):" < 10 000");
            row.addView(population, 2);
            TextView growth = createCell(false);
            // Converts the per-second rate back to a year of 365 days, e.g. 0.00317 gives about
            // 100,000; positive values get a leading "+", and the last decade shows " - ".
            double annualGrowth = 3.1536E07*stats.rate;
            String growthString = year!=2050? (annualGrowth>0 ?String.format("+%,d",(int)annualGrowth): String.format("%,d",(int) annualGrowth)):" - ";
            growth.setText(growthString);
            row.addView(growth, 3);
            statsTable.addView(row);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fiche_pays, container, false);
        nameText = (TextView) view.findViewById(R.id.fiche_pays_nom);
        areaText = (TextView) view.findViewById(R.id.fiche_pays_superficie);
        flagView = (ImageView) view.findViewById(R.id.fiche_flag);
        statsTable = (TableLayout) view.findViewById(R.id.table_stats);
        yearText = (TextView) view.findViewById(R.id.fiche_text_annee);
        prevButton = (ImageButton) view.findViewById(R.id.fiche_prev_annee);
        nextButton = (ImageButton) view.findViewById(R.id.fiche_suiv_annee);
        // Both buttons change the year by ten and redraw only the table; the bound checks stop
        // them at 2010 and 2050.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (year==2010) return;
                year-=10;
                refreshTable();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (year==2050) return;
                year+=10;
                refreshTable();
            }
        });
        // onCreate may have run before the provider had data, so the load is retried before the
        // first draw.
        if (!statsLoaded) loadStats();
        refreshTable();
        return view;
    }

    /**
     * Builds a bordered, padded table cell; title cells also get bold text in textColor.
     */
    public TextView createCell(boolean title){
        TextView cell = new TextView(getContext());
        if (title) {
            cell.setTypeface(null, Typeface.BOLD);
            cell.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
        }
        final int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        cell.setPadding(padding, padding, padding, padding);
        cell.setBackgroundResource(R.drawable.rectangle_tableau);
        return cell;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws if the host does not implement either callback interface, naming the missing one
        // in the message.
        try {
            this.listener = (OnCarteClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCarteClick");
        }
        try{
            this.statsProvider = (StatsProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IPaysStatsProvider");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.country = (Region) getArguments().getSerializable("pays");
        // Restores the decade saved by onSaveInstanceState, starting at 2010 on first creation.
        year = savedInstanceState ==null? 2010: savedInstanceState.getInt("anneeClick");
        setHasOptionsMenu(true);

        // Reset so that loadStats decides again whether the data is complete.
        statsLoaded=false;
        loadStats();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that only this page's items show.
        menu.clear();
        inflater.inflate(R.menu.menu_fiche, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.fiche_action_carte) {
            listener.onCarteClick(country);
        }
        // Reports every item as handled, not just the map action.
        return true;
    }

    /**
     * Uses flagDrawable, not the flag64Drawable image shown in the page.
     */
    public int getHomeAsUpIndicator() {
        return country.flagDrawable;
    }

    public boolean showsActionBar() {
        return true;
    }

    @Override
    public String getTitle() {
        return this.country.displayName;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("anneeClick", year);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries when the page comes back, for example once the host has finished loading.
        if (!statsLoaded)
            loadStats();
    }

    /**
     * Implemented by the host activity to open the map for a region.
     */
    public interface OnCarteClickListener {
        void onCarteClick(Region country);
    }

}

/*
 * Runs a full-screen search over venue-style category items, returning either the chosen item's
 * category id or a found easter egg term to the caller through the activity result. onCreate wires
 * the list, text box and close button, then asks DataLoader to load partial data; its callback
 * runs loadDataAsync, which builds the sorted, visible item list and the easter egg map on a
 * background thread and then posts a completion that creates the SearchAdapter. Each text change
 * records query history, checks the easter egg map, and, once the adapter exists, re-filters the
 * list. Every exit goes through finish, which logs the typed queries and any selection as one
 * event.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Arena;
import com.norrador.smartervegas_android.framework.models.Attraction;
import com.norrador.smartervegas_android.framework.models.Bowling;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Club;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.MovieTheater;
import com.norrador.smartervegas_android.framework.models.Museum;
import com.norrador.smartervegas_android.framework.models.QuickBite;
import com.norrador.smartervegas_android.framework.models.Restaurant;
import com.norrador.smartervegas_android.framework.models.Shopping;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.models.Showroom;
import com.norrador.smartervegas_android.framework.models.Stadium;
import com.norrador.smartervegas_android.framework.models.Theater;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.adapters.SearchAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SearchActivity extends BaseSVGActivity implements SearchAdapter.SearchAdapterListener {
    public static final int REQUEST_CODE = 21093;
    /**
     * Result extra key for the selected item's getCategoryId value, set in didSelectCategoryItem.
     */
    public static final String INTENT_DATA_CATEGORY_ITEM_ID = "CategoryItemId";
    /**
     * Result extra key for the easter egg term, set when the found-egg dismiss button is tapped.
     */
    public static final String INTENT_DATA_EASTER_EGG_TERM = "EasterEggTerm";

    ListView listView;
    SearchAdapter adapter;
    /**
     * Full visible list sorted by name, built on the background thread in loadDataAsync; null
     * until then.
     */
    List<CategoryItem> items;
    /**
     * Rebuilt as a new list on every filterItems call and handed to the adapter.
     */
    List<CategoryItem> filteredItems;
    EditText searchText;
    private boolean mIsScrollingUp;
    /**
     * First visible list position seen at the last scroll-state change, compared against the
     * current one to tell scroll direction.
     */
    private int mLastFirstVisibleItem;
    /**
     * Text as of the last handled change once the adapter exists; before that it stays null or "",
     * so any non-empty text counts as growth.
     */
    String query;
    /**
     * Longest text typed since the last deletion, waiting to be added to searches; null when
     * nothing is pending.
     */
    String lastSearch;
    /**
     * Query history sent as "queries" in the search event that finish logs.
     */
    JsonArray searches = new JsonArray();
    CategoryItem selectedCategoryItem;
    /**
     * Keyed by each egg's "term" exactly as stored, but looked up with the lowercased query, so
     * only lowercase terms can ever match.
     */
    HashMap<String, JsonObject> easterEggsHashMap;
    /**
     * Used only to parse the easter eggs' startDate and endDate strings through
     * GsonUTCDateAdapter.
     */
    Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
            .create();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        JsonObject json = new JsonObject();
        json.addProperty("name", "Search");
        Logger.defaultInstance().logEvent("view", json);

        listView = (ListView) findViewById(R.id.activity_search_list_view);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only reacts at scroll-state changes, not on every onScroll call, so direction is
                // measured between settles.
                if (view.getId() == listView.getId()) {
                    final int currentFirstVisibleItem = listView.getFirstVisiblePosition();

                    // A larger first visible position means the list moved toward its end, which
                    // also hides the soft keyboard.
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        mIsScrollingUp = false;
                        dismissKeyboard();
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        mIsScrollingUp = true;
                    }

                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        searchText = (EditText) findViewById(R.id.activity_search_query);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();

                if (query != null) {
                    if (SearchActivity.this.query == null) {
                        SearchActivity.this.query = "";
                    }

                    // Example: typing "b", "be", "bel" leaves lastSearch "bel"; deleting to "be"
                    // adds "bel" to searches and clears lastSearch, so further deletions add
                    // nothing until the text grows again. Equal-length replacements change
                    // nothing.
                    if (query.length() > SearchActivity.this.query.length()) {
                        lastSearch = query;
                    } else {
                        if (lastSearch != null && query.length() < SearchActivity.this.query.length()) {
                            searches.add(new JsonPrimitive(lastSearch));
                            lastSearch = null;
                        }
                    }
                }

                // The easter egg map is only available once the data has loaded.
                if (easterEggsHashMap != null && easterEggsHashMap.containsKey(query.toLowerCase())) {
                    // Same lowercase key as the containsKey check above, so it is also the key
                    // stored in the user's found set.
                    final String term = query.toLowerCase();

                    // Only found on the first time.
                    if (!UserManager2.getEasterEggSet().contains(term)) {
                        JsonObject json = easterEggsHashMap.get(term);

                        // A missing bound leaves that side of the window open.
                        Date startDate = json.has("startDate") ? gson.fromJson(json.get("startDate"), Date.class) : null;
                        Date endDate = json.has("endDate") ? gson.fromJson(json.get("endDate"), Date.class) : null;

                        Date now = new Date();

                        // Both bounds are inclusive: the egg fires when now equals startDate or
                        // endDate exactly.
                        boolean isValidStartDate = startDate == null || now.getTime() >= startDate.getTime();
                        boolean isValidEndDate = endDate == null || now.getTime() <= endDate.getTime();

                        if (isValidStartDate && isValidEndDate) {
                            handleEasterEgg(term);
                        }
                    }
                }

                // Before the data has loaded the adapter is null, so the query field is not
                // updated and nothing is filtered.
                if (adapter != null) {
                    // Must be set before filterItems, which reads this field rather than the local
                    // text.
                    SearchActivity.this.query = query;
                    adapter.setQuery(query);
                    filterItems();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Focus is taken again only after the list is ready, in the load completion.
        searchText.clearFocus();

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Partial data for these types is loaded first; the local reads in loadDataAsync happen
        // only from this callback.
        List<AppConstants.kModelType> partialsToLoad = new ArrayList<>();
        partialsToLoad.add(AppConstants.kModelType.ATTRACTION);
        partialsToLoad.add(AppConstants.kModelType.CLUB);
        partialsToLoad.add(AppConstants.kModelType.DINING);
        partialsToLoad.add(AppConstants.kModelType.HOTEL);
        partialsToLoad.add(AppConstants.kModelType.MUSEUM);
        partialsToLoad.add(AppConstants.kModelType.SHOW);

        partialsToLoad.add(AppConstants.kModelType.QUICKBITE);
        partialsToLoad.add(AppConstants.kModelType.BOWLING);
        partialsToLoad.add(AppConstants.kModelType.MOVIETHEATER);
        partialsToLoad.add(AppConstants.kModelType.SHOPPING);
        partialsToLoad.add(AppConstants.kModelType.ARENA);
        partialsToLoad.add(AppConstants.kModelType.SHOWROOM);
        partialsToLoad.add(AppConstants.kModelType.STADIUM);
        partialsToLoad.add(AppConstants.kModelType.THEATER);

        // The Integer passed to the callback is not used.
        DataLoader.getInstance().loadPartials(partialsToLoad, new TAction<Integer>() {
            @Override
            public void execute(Integer parameter) {

                SearchActivity.this.loadDataAsync(new Action() {
                    @Override
                    public void execute() {
                        // The spinner stays visible and the list hidden until the adapter can be
                        // built from items.
                        SearchActivity.this.findViewById(R.id.spinner).setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);

                        adapter = new SearchAdapter(SearchActivity.this, items);
                        adapter.setListener(SearchActivity.this);
                        listView.setAdapter(adapter);
                        searchText.requestFocus();
                    }
                });
            }
        });
    }

    /**
     * The Handler binds to the looper of the thread that calls this method, so completion runs on
     * that thread, which must have a Looper. A new single-thread executor is created on each call.
     */
    private void loadDataAsync(final Action completion) {
        final Handler handler = new Handler();
        Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                List<Hotel> hotels = CategoryItem.getAllWithType(SearchActivity.this, Hotel.class);
                List<Show> shows = CategoryItem.getAllWithType(SearchActivity.this, Show.class);
                List<Attraction> attractions = CategoryItem.getAllWithType(SearchActivity.this, Attraction.class);
                List<Club> clubs = CategoryItem.getAllWithType(SearchActivity.this, Club.class);
                List<Restaurant> restaurants = CategoryItem.getAllWithType(SearchActivity.this, Restaurant.class);
                List<Museum> museums = CategoryItem.getAllWithType(SearchActivity.this, Museum.class);

                List<QuickBite> quickBites = CategoryItem.getAllWithType(SearchActivity.this, QuickBite.class);
                List<Bowling> bowling = CategoryItem.getAllWithType(SearchActivity.this, Bowling.class);
                List<MovieTheater> movieTheaters = CategoryItem.getAllWithType(SearchActivity.this, MovieTheater.class);
                List<Shopping> shopping = CategoryItem.getAllWithType(SearchActivity.this, Shopping.class);
                List<Arena> arena = CategoryItem.getAllWithType(SearchActivity.this, Arena.class);
                List<Showroom> showroom = CategoryItem.getAllWithType(SearchActivity.this, Showroom.class);
                List<Stadium> stadium = CategoryItem.getAllWithType(SearchActivity.this, Stadium.class);
                List<Theater> theater = CategoryItem.getAllWithType(SearchActivity.this, Theater.class);

                // Hotels and museums are not passed to setVenues2; the other twelve types are.
                Show.setVenues2(SearchActivity.this, shows);
                Attraction.setVenues2(SearchActivity.this, attractions);
                Club.setVenues2(SearchActivity.this, clubs);
                Restaurant.setVenues2(SearchActivity.this, restaurants);
                QuickBite.setVenues2(SearchActivity.this, quickBites);
                Bowling.setVenues2(SearchActivity.this, bowling);
                MovieTheater.setVenues2(SearchActivity.this, movieTheaters);
                Shopping.setVenues2(SearchActivity.this, shopping);
                Arena.setVenues2(SearchActivity.this, arena);
                Showroom.setVenues2(SearchActivity.this, showroom);
                Stadium.setVenues2(SearchActivity.this, stadium);
                Theater.setVenues2(SearchActivity.this, theater);

                ArrayList<CategoryItem> allItems = new ArrayList<>();
                allItems.addAll(hotels);
                allItems.addAll(shows);
                allItems.addAll(attractions);
                allItems.addAll(clubs);
                allItems.addAll(restaurants);
                allItems.addAll(museums);

                allItems.addAll(quickBites);
                allItems.addAll(bowling);
                allItems.addAll(movieTheaters);
                allItems.addAll(shopping);
                allItems.addAll(arena);
                allItems.addAll(showroom);
                allItems.addAll(stadium);
                allItems.addAll(theater);

                // Assigned on the background thread; the main thread reads it only after the
                // completion posted below.
                items = new ArrayList<>();

                // Items with any of three fixed category ids are dropped before the visibility
                // test; of the rest, only visible items are kept.
                for (CategoryItem item : allItems) {
                    // Excluded categories.
                    if (item.getCategoryId() == 620 || item.getCategoryId() == 3167 || item.getCategoryId() == 3158)
                        continue;

                    if (item.isVisible())
                        items.add(item);
                }

                // Case-insensitive name order; filterItems keeps this order inside each match
                // group.
                Collections.sort(items, new Comparator<CategoryItem>() {
                    @Override
                    public int compare(CategoryItem o1, CategoryItem o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });

                JsonArray easterEggs = ParameterManager.getInstance().getEasterEggs();

                // A later egg with the same term replaces an earlier one; entries without "term"
                // are skipped.
                easterEggsHashMap = new HashMap<>();
                for (JsonElement item : easterEggs) {
                    JsonObject json = item.getAsJsonObject();
                    if (json.has("term")) {
                        String term = json.get("term").getAsString();
                        easterEggsHashMap.put(term, json);
                    }
                }
                if (completion != null) {
                    // Completion runs 50 ms later on the handler's thread, after items and
                    // easterEggsHashMap are set.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            completion.execute();
                        }
                    }, 50);
                }
            }
        });
    }

    /**
     * Needs query and items non-null, which holds because it is only called once the adapter
     * exists. Each item lands in at most one group: names starting with the query first, then
     * names containing it or whose soundex contains the query's soundex. Example with "bel":
     * "Bellagio" is primary, "Nobel Bar" secondary. An empty query shows a copy of all items.
     */
    private void filterItems() {
        if (query.length() > 0) {
            List<CategoryItem> primary = new ArrayList<>();
            List<CategoryItem> secondary = new ArrayList<>();
            List<CategoryItem> temp = new ArrayList<>();

            for (CategoryItem item : items) {
                if (item.getName().toLowerCase().startsWith(query.toLowerCase())) {
                    primary.add(item);
                    continue;
                }
                if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                    secondary.add(item);
                    continue;
                }
                // Soundex is compared as a substring of the item's stored soundex, not as an exact
                // match.
                if (item.getNameSoundex().toLowerCase().contains(Utils.StringUtils.getSoundex(query).toLowerCase())) {
                    secondary.add(item);
                }
            }

            temp.addAll(primary);
            temp.addAll(secondary);

            filteredItems = new ArrayList<>(temp);
        } else {
            filteredItems = new ArrayList<>(items);
        }
        // The adapter gets a fresh list each call, never items itself.
        adapter.refreshList(filteredItems);
    }

// MARK: - Keyboard

    protected void dismissKeyboard() {
        // Uses searchText's window token, so searchText must already be bound.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * The term goes into the user's found set first, which makes the check in onTextChanged skip
     * it on later searches. Input is disabled and the overlay shown; the result is set only when
     * the dismiss button is tapped.
     */
    protected void handleEasterEgg(final String term) {
        UserManager2.addEasterEggTermToSet(term);

        searchText.setEnabled(false);

        dismissKeyboard();

        animateEasterEggFoundViewAppear();

        findViewById(R.id.easter_egg_found_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // The listener captures term, so the result carries the egg found here even if the
                // text changed afterward.
                result.putExtra(INTENT_DATA_EASTER_EGG_TERM, term);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

// MARK: - SearchActivityListDelegate Methods

    @Override
    public void didSelectCategoryItem(CategoryItem categoryItem) {
        // Flushes a pending query so it is logged; finish would also do this, and finds lastSearch
        // already null.
        if (lastSearch != null) {
            searches.add(new JsonPrimitive(lastSearch));
            lastSearch = null;
        }

        // Kept so finish can log the selection as "result".
        selectedCategoryItem = categoryItem;

        Intent intent = new Intent();
        intent.putExtra(INTENT_DATA_CATEGORY_ITEM_ID, categoryItem.getCategoryId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back navigation ends in finish, so it also logs the search event.
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Log queries and selections.
        if (lastSearch != null) {
            searches.add(new JsonPrimitive(lastSearch));
            lastSearch = null;
        }

        JsonObject data = new JsonObject();
        // Logged even when no query was recorded, as an empty array.
        data.add("queries", searches);

        if (selectedCategoryItem != null) {
            JsonObject selection = new JsonObject();
            selection.addProperty("categoryType", selectedCategoryItem.getCategoryItemTypeString());
            selection.addProperty("categoryName", selectedCategoryItem.getName());
            selection.addProperty("categoryId", selectedCategoryItem.getCategoryId());
            data.add("result", selection);
        }

        Logger.defaultInstance().logEvent("search", data, true);

        super.finish();
        // Set after super.finish so the exit slides down instead of using the default transition.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * Dates are written without milliseconds and read by trying the second-precision pattern
     * first, then the millisecond pattern, both in UTC. Both methods are synchronized because
     * SimpleDateFormat keeps internal state and is not thread-safe.
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        private final DateFormat dateFormat1;
        private final DateFormat dateFormat2;

        public GsonUTCDateAdapter() {
            dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));

            dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat1.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                // A string with fractional seconds fails this pattern and is handled by
                // dateFormat2 below.
                return dateFormat1.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                try {
                    return dateFormat2.parse(jsonElement.getAsString());
                } catch (ParseException e2) {
                    // Only when both patterns fail is the error raised, as a JsonParseException.
                    throw new JsonParseException(e2);
                }
            }
        }

    }

// MARK: - Easter Eggs

    private void animateEasterEggFoundViewAppear() {
        final View container = findViewById(R.id.easter_egg_found_view_container);

        // Repeated calls while the overlay is showing do nothing and keep the running fade.
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        TextView foundEasterEggText = (TextView) findViewById(R.id.easter_egg_found_text);
        foundEasterEggText.setText(Html.fromHtml("Click \"<b>Play Game</b>\" on the homepage"));

        // Alpha is zeroed before the view becomes visible so the fade starts from transparent
        // without a flash.
        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateEasterEggFoundViewDisappear() {
        final View container = findViewById(R.id.easter_egg_found_view_container);

        // Already hidden means there is nothing to fade out.
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        // Posts to the app's main looper so the visibility change runs on the UI thread.
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // GONE is set only after 1000 ms so the fade to zero alpha can play first.
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }
}

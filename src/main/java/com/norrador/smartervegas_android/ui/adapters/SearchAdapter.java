/*
 * Shows search results as list rows, one per CategoryItem. Each row shows the item's name with the
 * part matching the current query in bold, a category label, and a venue or area line that can
 * include a distance. getView reuses recycled rows through a BaseViewHolder kept in the view tag,
 * then populateCell fills every field from the item at that position. The query string and the
 * item list are shared state read during each bind, so after setQuery or a new list the rows
 * change only once the list is redrawn, as refreshList triggers. Row taps are passed to the
 * SearchAdapterListener.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.models.Attraction;
import com.norrador.smartervegas_android.framework.models.Bowling;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Club;
import com.norrador.smartervegas_android.framework.models.MovieTheater;
import com.norrador.smartervegas_android.framework.models.QuickBite;
import com.norrador.smartervegas_android.framework.models.Restaurant;
import com.norrador.smartervegas_android.framework.models.Shopping;
import com.norrador.smartervegas_android.framework.models.Show;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

    /**
     * A delegate event listener.
     */
    public interface SearchAdapterListener {
        /**
         * The user pressed a category item in the list.
         * @param categoryItem The category item info.
         */
        void didSelectCategoryItem(CategoryItem categoryItem);
    }

    /**
     * May stay null; the click handler checks it at tap time, so row taps are then ignored and a
     * listener set later takes effect without rebinding.
     */
    private SearchAdapterListener listener;

    private Context context;
    /**
     * Must not be null: getCount calls size() on it without a check.
     */
    private List<CategoryItem> items;

    private LayoutInflater inflater;

    // State
    private String query = "";

    /**
     * Creates the adapter.
     * @param context The current context.
     * @param items The list items.
     */
    public SearchAdapter(Context context, List<CategoryItem> items) {
        this.context = context;
        this.items = items;
        // Fetched once here and reused for every new row inflated in getView.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public CategoryItem getItem(int position) {
        return items.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when the list is replaced.
        return position;
    }

    // Cell content (eliminate children findViewById() calls)
    public static class BaseViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView type;
        ViewGroup distanceLayout;
        TextView distance;
        ViewGroup mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        BaseViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are cached in a holder stored as the tag. Otherwise the tag already holds that
        // row's holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_item_cell, null);
            holder = new BaseViewHolder();

            holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.type = (TextView)convertView.findViewById(R.id.type);
            holder.distanceLayout = (ViewGroup)convertView.findViewById(R.id.distance_layout);
            holder.distance = (TextView)convertView.findViewById(R.id.distance);
            holder.mainLayout = (ViewGroup)convertView.findViewById(R.id.main_layout);

            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder)convertView.getTag();
        }

        // Every field is rewritten on each bind, because a recycled row still shows the previous
        // item's values.
        populateCell(holder, getItem(position));

        return convertView;
    }


    private void populateCell(BaseViewHolder holder, final CategoryItem categoryItem) {
        // Clipping to the outline needs API 21; older devices show the thumbnail unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.thumbnail.setClipToOutline(true);
        }

        String nameStr = categoryItem.getName();
        // Matching ignores case, but the bolded text is cut from the original name, so its casing
        // is kept. Example: query "bell" on "Bellagio" gives index 0, matchStr "Bell" and
        // "<b>Bell</b>agio". String.replace bolds every occurrence of that exact substring, not
        // only the first.
        int matchingIndex = categoryItem.getName().toLowerCase().indexOf(getQuery().toLowerCase());
        if (matchingIndex > -1) {
            String matchStr = nameStr.substring(matchingIndex, (matchingIndex + getQuery().length()));
            nameStr = nameStr.replace(matchStr, "<b>" + matchStr + "</b>");
        }
        // The name is parsed as HTML so the <b> tags render. API 24 and later take the flags
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.name.setText(Html.fromHtml(nameStr, Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.name.setText(Html.fromHtml(nameStr));
        }

        ImageLoaderUtils.loadPicture(categoryItem.getThumbnailUrl(), holder.thumbnail);

        // The first flag that matches wins, so the order of these checks decides the label when an
        // item reports more than one type. Restaurants and quick bites both show DINING, and an
        // item matching none of the flags gets an empty label.
        String type = "DINING";
        if (categoryItem.isHotel()) {
            type = "HOTEL";
        } else if (categoryItem.isShow()) {
            type = "SHOW";
        } else if (categoryItem.isAttraction()) {
            type = "ATTRACTION";
        } else if (categoryItem.isRestaurant()) {
            type = "DINING";
        } else if (categoryItem.isClub()) {
            type = "NIGHTLIFE";
        } else if (categoryItem.isMuseum()) {
            type = "MUSEUM";
        } else if (categoryItem.isQuickBite()) {
            type = "DINING";
        } else if (categoryItem.isBowling()) {
            type = "BOWLING";
        } else if (categoryItem.isMovieTheater()) {
            type = "MOVIE THEATER";
        } else if (categoryItem.isShopping()) {
            type = "SHOPPING";
        } else if (categoryItem.isArena()) {
            type = "ARENA";
        } else if (categoryItem.isShowroom()) {
            type = "SHOWROOM";
        } else if (categoryItem.isStadium()) {
            type = "STADIUM";
        } else if (categoryItem.isTheater()) {
            type = "THEATER";
        } else {
            type = "";
        }
        holder.type.setText(type);

        // Distance
        String distanceLabelStr = "";
        if (categoryItem != null) {
            // Hotels show an area name chosen by location id. Any id other than the four listed
            // leaves the label empty.
            if (categoryItem.isHotel()) {
                // special items
                if (categoryItem.getLocationId() == 682) {
                    distanceLabelStr = "The Strip";
                } else if (categoryItem.getLocationId() == 667) {
                    distanceLabelStr = "Off-Strip";
                } else if (categoryItem.getLocationId() == 668) {
                    distanceLabelStr = "Downtown";
                } else if (categoryItem.getLocationId() == 683) {
                    distanceLabelStr = "Las Vegas";
                }
            } else if (categoryItem.isShow()) {
                Show show = (Show)categoryItem;
                if (show.getPlaysAt() != null) {
                    distanceLabelStr = show.getPlaysAt().getName();
                }
            } else if (categoryItem.isAttraction()) {
                Attraction attraction = (Attraction)categoryItem;
                if (attraction.getVenue() != null) {
                    distanceLabelStr = attraction.getVenue().getName();
                }
            } else if (categoryItem.isClub()) {
                Club club = (Club)categoryItem;
                if (club.getVenue() != null) {
                    distanceLabelStr = club.getVenue().getName();
                }
            } else if (categoryItem.isRestaurant()) {
                Restaurant restaurant = (Restaurant)categoryItem;
                if (restaurant.getVenue() != null) {
                    distanceLabelStr = restaurant.getVenue().getName();
                }
            } else if (categoryItem.isQuickBite()) {
                QuickBite quickBite = (QuickBite)categoryItem;
                if (quickBite.getVenue() != null) {
                    distanceLabelStr = quickBite.getVenue().getName();
                }
            } else if (categoryItem.isBowling()) {
                Bowling bowling = (Bowling)categoryItem;
                if (bowling.getVenue() != null) {
                    distanceLabelStr = bowling.getVenue().getName();
                }
            } else if (categoryItem.isMovieTheater()) {
                MovieTheater theater = (MovieTheater)categoryItem;
                if (theater.getVenue() != null) {
                    distanceLabelStr = theater.getVenue().getName();
                }
            } else if (categoryItem.isShopping()) {
                Shopping shopping = (Shopping)categoryItem;
                if (shopping.getVenue() != null) {
                    distanceLabelStr = shopping.getVenue().getName();
                }
            }
        }
        String distanceLbl = distanceLabelStr;
        // A distance is added only while LocManager2 reports the hot zone. With venue label V and
        // a non-empty distance D, the text becomes V&nbsp;&nbsp;(D). The entities keep two visible
        // spaces, because HTML parsing collapses plain whitespace. With no venue label, a non-null
        // D becomes the whole text.
        if (LocManager2.getIsInHotZone()) {
            String amountTravel = Utils.getDistance(categoryItem);
            if (distanceLabelStr.length() > 0) {
                if (amountTravel != null && !amountTravel.isEmpty()) {
                    distanceLbl += String.format("&nbsp;&nbsp;(%s)", amountTravel);
                }
            } else {
                if (amountTravel != null) {
                    // With no venue label, the distance alone becomes the text.
                    distanceLbl = String.format("%s", amountTravel);
                }
            }
        }
        // Bold the venue name within the label; with no venue name there is nothing to bold
        int matchingIndex2 = distanceLbl.indexOf(distanceLabelStr);
        if (matchingIndex2 > -1 && !distanceLabelStr.isEmpty()) {
            // When a venue label exists, it is the prefix of distanceLbl, so the index is 0. For V
            // = "Mall" the text becomes "<b>Mall</b>&nbsp;&nbsp;(D)".
            String matchStr = distanceLbl.substring(matchingIndex2, (matchingIndex2 + distanceLabelStr.length()));
            distanceLbl = distanceLbl.replace(matchStr, "<b>" + matchStr + "</b>");
        }

        // Visibility depends on the final text, so a label that holds only a distance is shown too.
        if (distanceLbl.isEmpty()) {
            // The text is cleared as well as hidden, so a recycled row keeps no stale label.
            holder.distance.setText("");
            holder.distanceLayout.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.distance.setText(Html.fromHtml(distanceLbl, Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.distance.setText(Html.fromHtml(distanceLbl));
            }
            holder.distanceLayout.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on each bind, so a recycled row reports the item it now
        // shows, not the one it first held.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.didSelectCategoryItem(categoryItem);
                }
            }
        });
    }

    /**
     * Update the data set.
     * @param items The list items.
     */
    public void refreshList(List<CategoryItem> items) {
        // Replaces the list reference rather than copying it. notifyDataSetChanged makes the list
        // call getView again, which also applies the current query.
        this.items = items;
        notifyDataSetChanged();
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        // Does not redraw rows by itself. The new highlight appears on the next bind, for example
        // after refreshList.
        this.query = query;
    }


    /**
     * Set the listener.
     * @param listener The search adapter listener.
     */
    public void setListener(SearchAdapterListener listener) {
        this.listener = listener;
    }
}

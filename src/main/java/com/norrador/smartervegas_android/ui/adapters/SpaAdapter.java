/*
 * Binds a list of Spa records to the rows of an AdapterView such as a ListView, with one inflated
 * row layout per entry. getView builds or recycles a row and caches its child views in a
 * BaseViewHolder stored as the row's tag. It then fills fifteen yes/no amenity icons, labeled
 * detail lines with a bold title, and optional salon and gym sections. Each line and section shows
 * only when its value is present, and link buttons open the spa, salon and gym website or menu
 * URLs in an external viewer. One adapter-wide flag is set by any button tap and cleared 1.2
 * seconds later; in between, every button in every row ignores taps.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.ui.fontable_views.abs.CustomTypefaceSpan;

import java.util.List;

public class SpaAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, load drawables and start the view activities for link taps. The
     * intents carry no FLAG_ACTIVITY_NEW_TASK, so startActivity from a non-Activity context throws
     * AndroidRuntimeException on most Android versions; pass an Activity.
     */
    private final Context                            context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * getCount and getView after notifyDataSetChanged. Null is allowed and counts as an empty
     * list.
     */
    private       List<Spa>                            items;
    /**
     * Loaded once in the constructor and reused for the bold title of every detail line, so the
     * font resource is not resolved on each bind.
     */
    private       Typeface                             fontOpenSansBold;
    /**
     * Shared by all rows and all buttons: while true, every link button's click handler returns
     * before doing anything. Only disableAdapterForShortPeriod sets and clears it.
     */
    private boolean isDisabled = false;


    /**
     * ResourcesCompat.getFont with a Context loads the font synchronously, so the font is read
     * when the adapter is built rather than during scrolling.
     */
    public SpaAdapter(Context context, List<Spa> items) {
        super();
        this.context = context;
        this.items = items;
        fontOpenSansBold = ResourcesCompat.getFont(context, R.font.open_sans_bold);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Spa getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on each call. On the recycle path it is replaced by the one
        // stored in the row's tag, so only the inflate path's holder is kept.
        BaseViewHolder holder    = new BaseViewHolder();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // No view to reuse: inflate the row and look up each child once. attachToRoot is false
        // because the AdapterView adds the row itself; parent is still passed so the layout root's
        // LayoutParams are honored.
        if (convertView == null) {
            view = inflater.inflate(R.layout.spa_adapter_list_item, parent, false);

            // All id lookups happen only here, on the inflate path. An id missing from
            // spa_adapter_list_item leaves its field null, and the bind below throws
            // NullPointerException when it touches that field.
            holder.spaTitle               =            view.findViewById(R.id.spa_adapter_item_spa_title);
            holder.salonTitle               =            view.findViewById(R.id.spa_adapter_item_salon_title);
            holder.gymTitle               =            view.findViewById(R.id.spa_adapter_item_gym_title);

            holder.spaSalonButtonsContainer               =            view.findViewById(R.id.spa_adapter_item_spa_salon_buttons_container);
            holder.gymButtonsContainer               =            view.findViewById(R.id.spa_adapter_item_gym_buttons_container);

            holder.btnSpaWebsite               =            view.findViewById(R.id.spa_adapter_item_btn_spa_website);
            holder.btnSalonWebsite               =            view.findViewById(R.id.spa_adapter_item_btn_salon_website);
            holder.btnSpaMenu               =            view.findViewById(R.id.spa_adapter_item_btn_spa_menu);
            holder.btnSalonMenu               =            view.findViewById(R.id.spa_adapter_item_btn_salon_menu);
            holder.btnGymWebsite               =            view.findViewById(R.id.spa_adapter_item_btn_gym_website);
            holder.btnGymMenu               =            view.findViewById(R.id.spa_adapter_item_btn_gym_menu);

            holder.name               =            view.findViewById(R.id.spa_adapter_item_name);
            holder.atmosphere         =            view.findViewById(R.id.spa_adapter_item_atmosphere);
            holder.numOfTreatmentRooms              =            view.findViewById(R.id.spa_adapter_item_num_of_treatment_rooms);
            holder.sqft               =            view.findViewById(R.id.spa_adapter_item_sqft);

            // Fifteen amenity icons, one per boolean flag on Spa; the bind below sets each of them
            // on every call.
            holder.boolBodyCareTreatments       =            view.findViewById(R.id.spa_adapter_item_bool_body_care_treatments);
            holder.boolBridalServices       =            view.findViewById(R.id.spa_adapter_item_bool_bridal_services);
            holder.boolCouplesTreatments    =            view.findViewById(R.id.spa_adapter_item_bool_couples_treatments);
            holder.boolDrySauna       =            view.findViewById(R.id.spa_adapter_item_bool_dry_sauna);
            holder.boolFacialTreatments         =            view.findViewById(R.id.spa_adapter_item_bool_facial_treatments);
            holder.boolMakeupServices              =            view.findViewById(R.id.spa_adapter_item_bool_makeup_services);
            holder.boolManicuresPedicures     =            view.findViewById(R.id.spa_adapter_item_bool_manicures_pedicures);
            holder.boolMensServices          =            view.findViewById(R.id.spa_adapter_item_bool_mens_services);
            holder.boolRelaxationArea          =            view.findViewById(R.id.spa_adapter_item_bool_relaxation_area);
            holder.boolSalon          =            view.findViewById(R.id.spa_adapter_item_bool_salon);
            holder.boolSpa          =            view.findViewById(R.id.spa_adapter_item_bool_spa);
            holder.boolSteamRoom          =            view.findViewById(R.id.spa_adapter_item_bool_steam_room);
            holder.boolTanning          =            view.findViewById(R.id.spa_adapter_item_bool_tanning);
            holder.boolWaxing          =            view.findViewById(R.id.spa_adapter_item_bool_waxing);
            holder.boolWhirlpools          =            view.findViewById(R.id.spa_adapter_item_bool_whirlpools);

            // Value views for the spa detail lines; each has a matching container fetched further
            // down whose visibility is toggled with it.
            holder.spaHours          =            view.findViewById(R.id.spa_adapter_item_spa_hours);
            holder.hotelGuestsOnly          =            view.findViewById(R.id.spa_adapter_item_hotel_guests_only);
            holder.passPrice          =            view.findViewById(R.id.spa_adapter_item_pass_price);
            holder.serviceCharge          =            view.findViewById(R.id.spa_adapter_item_service_charge);
            holder.cancellationPolicy          =            view.findViewById(R.id.spa_adapter_item_cancellation_policy);
            holder.spaMinAge          =            view.findViewById(R.id.spa_adapter_item_spa_min_age);
            holder.specialFacilities          =            view.findViewById(R.id.spa_adapter_item_special_facilities);
            holder.additionalAmenities          =            view.findViewById(R.id.spa_adapter_item_additional_amenities);
            holder.spaPhone          =            view.findViewById(R.id.spa_adapter_item_spa_phone);

            // Salon lines; they are bound only when the spa reports a salon.
            holder.salonHours          =            view.findViewById(R.id.spa_adapter_item_salon_hours);
            holder.salonMinAge          =            view.findViewById(R.id.spa_adapter_item_salon_min_age);
            holder.salonPhone          =            view.findViewById(R.id.spa_adapter_item_salon_phone);


            // Gym lines; they are bound only when the spa reports a gym.
            holder.gymPhoneNumber          =            view.findViewById(R.id.spa_adapter_item_gym_phone_number);
            holder.gymHours          =            view.findViewById(R.id.spa_adapter_item_gym_hours);
            holder.gymFacilities          =            view.findViewById(R.id.spa_adapter_item_gym_facilities);
            holder.gymClasses          =            view.findViewById(R.id.spa_adapter_item_gym_classes);
            holder.gymMinAge          =            view.findViewById(R.id.spa_adapter_item_gym_min_age);

            // Containers are switched between VISIBLE and GONE. GONE, not INVISIBLE, so an absent
            // value takes no space in the row.
            holder.mainContainer               =            view.findViewById(R.id.spa_adapter_item_main_container);
            holder.spaContainer               =            view.findViewById(R.id.spa_adapter_item_spa_container);
            holder.salonContainer               =            view.findViewById(R.id.spa_adapter_item_salon_container);
            holder.gymContainer               =            view.findViewById(R.id.spa_adapter_item_gym_container);
            holder.nameContainer               =            view.findViewById(R.id.spa_adapter_item_name_container);
            holder.atmosphereContainer               =            view.findViewById(R.id.spa_adapter_item_atmosphere_container);
            holder.numOfTreatmentRoomsContainer               =            view.findViewById(R.id.spa_adapter_item_num_of_treatment_rooms_container);
            holder.sqftContainer               =            view.findViewById(R.id.spa_adapter_item_sqft_container);

            holder.spaHoursContainer               =            view.findViewById(R.id.spa_adapter_item_spa_hours_container);
            holder.hotelGuestsOnlyContainer               =            view.findViewById(R.id.spa_adapter_item_hotel_guests_only_container);
            holder.passPriceContainer               =            view.findViewById(R.id.spa_adapter_item_pass_price_container);
            holder.serviceChargeContainer               =            view.findViewById(R.id.spa_adapter_item_service_charge_container);
            holder.cancellationPolicyContainer               =            view.findViewById(R.id.spa_adapter_item_cancellation_policy_container);
            holder.spaMinAgeContainer               =            view.findViewById(R.id.spa_adapter_item_spa_min_age_container);
            holder.specialFacilitiesContainer               =            view.findViewById(R.id.spa_adapter_item_special_facilities_container);
            holder.additionalAmenitiesContainer               =            view.findViewById(R.id.spa_adapter_item_additional_amenities_container);
            holder.spaPhoneContainer               =            view.findViewById(R.id.spa_adapter_item_spa_phone_container);

            holder.salonHoursContainer               =            view.findViewById(R.id.spa_adapter_item_salon_hours_container);
            holder.salonMinAgeContainer               =            view.findViewById(R.id.spa_adapter_item_salon_min_age_container);
            holder.salonPhoneContainer               =            view.findViewById(R.id.spa_adapter_item_salon_phone_container);

            holder.gymPhoneNumberContainer               =            view.findViewById(R.id.spa_adapter_item_gym_phone_number_container);
            holder.gymHoursContainer               =            view.findViewById(R.id.spa_adapter_item_gym_hours_container);
            holder.gymFacilitiesContainer               =            view.findViewById(R.id.spa_adapter_item_gym_facilities_container);
            holder.gymClassesContainer               =            view.findViewById(R.id.spa_adapter_item_gym_classes_container);
            holder.gymMinAgeContainer               =            view.findViewById(R.id.spa_adapter_item_gym_min_age_container);

            // Storing the holder as the tag is what lets the else branch skip all of the lookups
            // when this row is recycled.
            view.setTag(holder);
        }
        else {
            // The recycled row is taken to come from this adapter and to carry a BaseViewHolder
            // tag; any other tag type throws ClassCastException here.
            view = convertView;
            holder = (BaseViewHolder)view.getTag();
        }

        // position must be below getCount; see getItem for the out-of-range case.
        Spa item = getItem(position);
        Hotel hotel = (Hotel) CategoryItem.getForIdWithType(context, item.getCategoryId(), Hotel.class);

        // The three section headings are literal text, written again on every bind whichever spa
        // the row shows.
        holder.spaTitle
                .setText("Spa Hours & Information");
        holder.salonTitle
                .setText("Salon Hours & Information");
        holder.gymTitle
                .setText("Fitness Center Hours & Information");

        // getDrawable(int, Theme) exists only from API 21, so older devices take the one-argument
        // form in the else branch. Both branches map the same flags to the same pair of drawables,
        // so a new flag must be added to both. A null theme resolves the drawable without theme
        // attributes.
        if(Build.VERSION.SDK_INT >= 21){
            // Each flag sets the icon in both cases, yes or no. That is what replaces the previous
            // spa's icon on a recycled row.
            if (item.hasBodyCareTreatments())
                holder.boolBodyCareTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolBodyCareTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasBridalServices())
                holder.boolBridalServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolBridalServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasCouplesTreatments())
                holder.boolCouplesTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolCouplesTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasDrySauna())
                holder.boolDrySauna.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolDrySauna.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasFacialTreatments())
                holder.boolFacialTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolFacialTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasMakeupServices())
                holder.boolMakeupServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolMakeupServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasManicuresPedicures())
                holder.boolManicuresPedicures.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolManicuresPedicures.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasMensServices())
                holder.boolMensServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolMensServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasRelaxationArea())
                holder.boolRelaxationArea.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolRelaxationArea.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            // hasSalon drives this icon and also, further down, whether the salon section is shown
            // at all.
            if (item.hasSalon())
                holder.boolSalon.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolSalon.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasSpa())
                holder.boolSpa.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolSpa.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasSteamRoom())
                holder.boolSteamRoom.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolSteamRoom.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasTanning())
                holder.boolTanning.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolTanning.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasWaxing())
                holder.boolWaxing.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolWaxing.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));

            if (item.hasWhirlpools())
                holder.boolWhirlpools.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes, null));
            else
                holder.boolWhirlpools.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no, null));
        }
        else{
            // Pre-API-21 path: the same flag-to-icon mapping as above, through the one-argument
            // getDrawable.
            if (item.hasBodyCareTreatments())
                holder.boolBodyCareTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolBodyCareTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasBridalServices())
                holder.boolBridalServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolBridalServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasCouplesTreatments())
                holder.boolCouplesTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolCouplesTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasDrySauna())
                holder.boolDrySauna.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolDrySauna.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasFacialTreatments())
                holder.boolFacialTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolFacialTreatments.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasMakeupServices())
                holder.boolMakeupServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolMakeupServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasManicuresPedicures())
                holder.boolManicuresPedicures.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolManicuresPedicures.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasMensServices())
                holder.boolMensServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolMensServices.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasRelaxationArea())
                holder.boolRelaxationArea.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolRelaxationArea.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasSalon())
                holder.boolSalon.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolSalon.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasSpa())
                holder.boolSpa.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolSpa.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasSteamRoom())
                holder.boolSteamRoom.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolSteamRoom.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasTanning())
                holder.boolTanning.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolTanning.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasWaxing())
                holder.boolWaxing.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolWaxing.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));

            if (item.hasWhirlpools())
                holder.boolWhirlpools.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_yes));
            else
                holder.boolWhirlpools.setImageDrawable(context.getResources().getDrawable(R.drawable.spa_circle_no));
        }


        // Each text line follows the same rule: a null or empty value hides the whole container;
        // anything else shows it and writes "Title: value" with the title in the bold font. Both
        // branches set visibility, so a recycled row never keeps a line from a previous spa. A
        // value of only spaces is not empty and is shown.
        if (item.getName() != null && !item.getName().isEmpty()) {
            holder.nameContainer.setVisibility(View.VISIBLE);
            holder.name
                    .setText(spannableTextWithTitle("Spa Name:", item.getName(), fontOpenSansBold));
        }
        else
            holder.nameContainer.setVisibility(View.GONE);

        if (item.getAtmosphere() != null && !item.getAtmosphere().isEmpty()) {
            holder.atmosphereContainer.setVisibility(View.VISIBLE);
            holder.atmosphere
                    .setText(spannableTextWithTitle("Atmosphere:", item.getAtmosphere(), fontOpenSansBold));
        }
        else
            holder.atmosphereContainer.setVisibility(View.GONE);

        // Numeric, so absence is 0: any count of 0 or below hides the line. Example: 12 renders as
        // "Number of Treatment Rooms: 12".
        if (item.getNumOfTreatmentRooms() > 0) {
            holder.numOfTreatmentRoomsContainer.setVisibility(View.VISIBLE);
            holder.numOfTreatmentRooms
                    .setText(spannableTextWithTitle("Number of Treatment Rooms:", String.valueOf(item.getNumOfTreatmentRooms()), fontOpenSansBold));
        }
        else
            holder.numOfTreatmentRoomsContainer.setVisibility(View.GONE);

        // Size is text, not a number, so any unit or formatting comes from the data as is; only
        // null or "" hides it.
        if (item.getSqft() != null && !item.getSqft().isEmpty()) {
            holder.sqftContainer.setVisibility(View.VISIBLE);
            holder.sqft
                    .setText(spannableTextWithTitle("Spa Size:", item.getSqft(), fontOpenSansBold));
        }
        else
            holder.sqftContainer.setVisibility(View.GONE);

        if (item.getSpaHours() != null && !item.getSpaHours().isEmpty()) {
            holder.spaHoursContainer.setVisibility(View.VISIBLE);
            holder.spaHours
                    .setText(spannableTextWithTitle("Spa Hours:", item.getSpaHours(), fontOpenSansBold));
        }
        else
            holder.spaHoursContainer.setVisibility(View.GONE);

        // Whatever non-empty text the item holds is shown under the title "Note:"; the code does
        // not interpret the value.
        if (item.getHotelGuestsOnly() != null && !item.getHotelGuestsOnly().isEmpty()) {
            holder.hotelGuestsOnlyContainer.setVisibility(View.VISIBLE);
            holder.hotelGuestsOnly
                    .setText(spannableTextWithTitle("Note:", item.getHotelGuestsOnly(), fontOpenSansBold));
        }
        else
            holder.hotelGuestsOnlyContainer.setVisibility(View.GONE);

        if (item.getPassPrice() != null && !item.getPassPrice().isEmpty()) {
            holder.passPriceContainer.setVisibility(View.VISIBLE);
            holder.passPrice
                    .setText(spannableTextWithTitle("Pass Price:", item.getPassPrice(), fontOpenSansBold));
        }
        else
            holder.passPriceContainer.setVisibility(View.GONE);

        if (item.getServiceCharge() != null && !item.getServiceCharge().isEmpty()) {
            holder.serviceChargeContainer.setVisibility(View.VISIBLE);
            holder.serviceCharge
                    .setText(spannableTextWithTitle("Service Charge:", item.getServiceCharge(), fontOpenSansBold));
        }
        else
            holder.serviceChargeContainer.setVisibility(View.GONE);

        if (item.getCancellationPolicy() != null && !item.getCancellationPolicy().isEmpty()) {
            holder.cancellationPolicyContainer.setVisibility(View.VISIBLE);
            holder.cancellationPolicy
                    .setText(spannableTextWithTitle("Cancellation Policy:", item.getCancellationPolicy(), fontOpenSansBold));
        }
        else
            holder.cancellationPolicyContainer.setVisibility(View.GONE);

        if (item.getSpaMinAge() != null && !item.getSpaMinAge().isEmpty()) {
            holder.spaMinAgeContainer.setVisibility(View.VISIBLE);
            holder.spaMinAge
                    .setText(spannableTextWithTitle("Min Age:", item.getSpaMinAge(), fontOpenSansBold));
        }
        else
            holder.spaMinAgeContainer.setVisibility(View.GONE);

        if (item.getSpecialFacilities() != null && !item.getSpecialFacilities().isEmpty()) {
            holder.specialFacilitiesContainer.setVisibility(View.VISIBLE);
            holder.specialFacilities
                    .setText(spannableTextWithTitle("Special Facilities:", item.getSpecialFacilities(), fontOpenSansBold));
        }
        else
            holder.specialFacilitiesContainer.setVisibility(View.GONE);

        if (item.getAdditionalAmenities() != null && !item.getAdditionalAmenities().isEmpty()) {
            holder.additionalAmenitiesContainer.setVisibility(View.VISIBLE);
            holder.additionalAmenities
                    .setText(spannableTextWithTitle("Additional Amenities:", item.getAdditionalAmenities(), fontOpenSansBold));
        }
        else
            holder.additionalAmenitiesContainer.setVisibility(View.GONE);

        // The phone number is only displayed as text; nothing here makes it tappable or dials it.
        if (item.getSpaPhone() != null && !item.getSpaPhone().isEmpty()) {
            holder.spaPhoneContainer.setVisibility(View.VISIBLE);
            holder.spaPhone
                    .setText(spannableTextWithTitle("Spa Phone:", item.getSpaPhone(), fontOpenSansBold));
        }
        else
            holder.spaPhoneContainer.setVisibility(View.GONE);

        // When hasSalon is false, the inner salon lines are not rebound, because their parent
        // container is GONE and they stay out of sight.
        if (item.hasSalon()) {
            holder.salonContainer.setVisibility(View.VISIBLE);

            // Same null-or-empty rule as the spa lines, scoped to the salon section.
            if (item.getSalonHours() != null && !item.getSalonHours().isEmpty()) {
                holder.salonHoursContainer.setVisibility(View.VISIBLE);
                holder.salonHours
                        .setText(spannableTextWithTitle("Salon Hours:", item.getSalonHours(), fontOpenSansBold));
            }
            else
                holder.salonHoursContainer.setVisibility(View.GONE);

            if (item.getSalonMinAge() != null && !item.getSalonMinAge().isEmpty()) {
                holder.salonMinAgeContainer.setVisibility(View.VISIBLE);
                holder.salonMinAge
                        .setText(spannableTextWithTitle("Salon Min Age:", item.getSalonMinAge(), fontOpenSansBold));
            }
            else
                holder.salonMinAgeContainer.setVisibility(View.GONE);

            if (item.getSalonPhone() != null && !item.getSalonPhone().isEmpty()) {
                holder.salonPhoneContainer.setVisibility(View.VISIBLE);
                holder.salonPhone
                        .setText(spannableTextWithTitle("Salon Phone:", item.getSalonPhone(), fontOpenSansBold));
            }
            else
                holder.salonPhoneContainer.setVisibility(View.GONE);
        }
        else
            holder.salonContainer.setVisibility(View.GONE);


        // Spa and salon buttons are gated by their URLs alone, not by hasSalon, so salon buttons
        // can appear while the salon section is hidden. shouldShowLinksView is true when at least
        // one of the four URLs is non-empty.
        if (shouldShowLinksView(item)) {
            holder.spaSalonButtonsContainer.setVisibility(View.VISIBLE);
            // Captured as final locals so each click listener keeps the URL of the spa it was
            // bound for. A later bind of the recycled row installs new listeners with new values.
            final String SPA_MENU = item.getSpaUrl();
            final String SPA_WEBSITE = item.getOfficialWebsiteUrl();
            final String SALON_MENU = item.getSalonUrl();
            final String SALON_WEBSITE = item.getSalonOfficialWebsiteLink();

            // length() > 0 matches the isEmpty checks on the text lines: null or "" means no
            // button.
            final boolean SHOULD_SHOW_SPA_MENU = (SPA_MENU != null) && (SPA_MENU.length() > 0);
            final boolean SHOULD_SHOW_SPA_WEBSITE = (SPA_WEBSITE != null) && (SPA_WEBSITE.length() > 0);
            final boolean SHOULD_SHOW_SALON_MENU = (SALON_MENU != null) && (SALON_MENU.length() > 0);
            final boolean SHOULD_SHOW_SALON_WEBSITE = (SALON_WEBSITE != null) && (SALON_WEBSITE.length() > 0);

            // Both-present flags feed the merge decisions below and the four-button text size
            // check.
            final boolean SPA_WEBSITE_AND_SALON_WEBSITE = SHOULD_SHOW_SPA_WEBSITE && SHOULD_SHOW_SALON_WEBSITE;
            final boolean SPA_MENU_AND_SALON_MENU = SHOULD_SHOW_SPA_MENU && SHOULD_SHOW_SALON_MENU;

            // All four start hidden before the decision, since a recycled row may have shown any
            // of them for the previous spa.
            holder.btnSpaWebsite.setVisibility(View.GONE);
            holder.btnSalonWebsite.setVisibility(View.GONE);
            holder.btnSpaMenu.setVisibility(View.GONE);
            holder.btnSalonMenu.setVisibility(View.GONE);


            // When both websites are present and identical, one button in the spa-website slot
            // serves both, and the salon button stays hidden. Example: spa and salon share an
            // address, giving one "Spa & Salon Website" button; different addresses give two
            // buttons. equals is exact, so addresses that differ only in case or a trailing slash
            // count as different.
            if (SPA_WEBSITE_AND_SALON_WEBSITE && SPA_WEBSITE.equals(SALON_WEBSITE)) {
                holder.btnSpaWebsite.setVisibility(View.VISIBLE);
                holder.btnSpaWebsite.setText("Spa & Salon Website");
                holder.btnSpaWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Drop the tap if any button was tapped in the last 1.2 s. Otherwise block
                        // further taps before launching, so a quick double tap opens only one
                        // viewer.
                        if(isDisabled) return;
                        disableAdapterForShortPeriod();
                        // ACTION_VIEW with the stored URL as is. Uri.parse does not validate it,
                        // and if no installed app handles the URI, startActivity throws
                        // ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SPA_WEBSITE));
                        context.startActivity(intent);
                    }
                });
            } else {
                // Without a shared address, each website gets its own button whenever its URL is
                // non-empty; one, both or neither may show.
                if (SHOULD_SHOW_SPA_WEBSITE) {
                    holder.btnSpaWebsite.setVisibility(View.VISIBLE);
                    holder.btnSpaWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDisabled) return;
                            disableAdapterForShortPeriod();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SPA_WEBSITE));
                            context.startActivity(intent);
                        }
                    });
                }
                if (SHOULD_SHOW_SALON_WEBSITE) {
                    holder.btnSalonWebsite.setVisibility(View.VISIBLE);
                    holder.btnSalonWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDisabled) return;
                            disableAdapterForShortPeriod();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SALON_WEBSITE));
                            context.startActivity(intent);
                        }
                    });
                }
            }

            // The same merge rule for menus, decided independently of the websites: equal
            // non-empty menu URLs become a single "Spa & Salon Menu" button in the spa-menu slot.
            if (SPA_MENU_AND_SALON_MENU && SPA_MENU.equals(SALON_MENU)) {
                holder.btnSpaMenu.setVisibility(View.VISIBLE);
                holder.btnSpaMenu.setText("Spa & Salon Menu");
                holder.btnSpaMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isDisabled) return;
                        disableAdapterForShortPeriod();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SPA_MENU));
                        context.startActivity(intent);
                    }
                });
            } else {
                // Separate menu buttons follow the same per-URL rule as the separate website
                // buttons above.
                if (SHOULD_SHOW_SPA_MENU) {
                    holder.btnSpaMenu.setVisibility(View.VISIBLE);
                    holder.btnSpaMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDisabled) return;
                            disableAdapterForShortPeriod();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SPA_MENU));
                            context.startActivity(intent);
                        }
                    });
                }
                if (SHOULD_SHOW_SALON_MENU) {
                    holder.btnSalonMenu.setVisibility(View.VISIBLE);
                    holder.btnSalonMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDisabled) return;
                            disableAdapterForShortPeriod();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SALON_MENU));
                            context.startActivity(intent);
                        }
                    });
                }
            }

            // Four separate buttons need a smaller text size to fit
            if (SPA_WEBSITE_AND_SALON_WEBSITE && SPA_MENU_AND_SALON_MENU && !SPA_WEBSITE.equals(SALON_WEBSITE) && !SPA_MENU.equals(SALON_MENU)) {
                // Reached only when both website URLs and both menu URLs are non-empty and each
                // pair differs, so exactly four buttons are visible. Example: websites a/b and
                // menus c/d take 10 sp; websites a/a merge into one button and skip this step.
                holder.btnSpaWebsite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.btnSalonWebsite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.btnSpaMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.btnSalonMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

        } else {
            // No spa or salon URL at all: the whole button strip collapses.
            holder.spaSalonButtonsContainer.setVisibility(View.GONE);
        }

        // The gym section follows the salon pattern: the container depends on hasGym and each line
        // inside on its own value. The gym buttons are decided only when hasGym is true.
        if (item.hasGym()) {
            holder.gymContainer.setVisibility(View.VISIBLE);

            // Same null-or-empty rule for each gym line, each with its own title.
            if (item.getGymHours() != null && !item.getGymHours().isEmpty()) {
                holder.gymHoursContainer.setVisibility(View.VISIBLE);
                holder.gymHours
                        .setText(spannableTextWithTitle("Gym Hours:", item.getGymHours(), fontOpenSansBold));
            }
            else
                holder.gymHoursContainer.setVisibility(View.GONE);

            if (item.getGymFacilities() != null && !item.getGymFacilities().isEmpty()) {
                holder.gymFacilitiesContainer.setVisibility(View.VISIBLE);
                holder.gymFacilities
                        .setText(spannableTextWithTitle("Gym Facilities:", item.getGymFacilities(), fontOpenSansBold));
            }
            else
                holder.gymFacilitiesContainer.setVisibility(View.GONE);

            if (item.getGymClasses() != null && !item.getGymClasses().isEmpty()) {
                holder.gymClassesContainer.setVisibility(View.VISIBLE);
                holder.gymClasses
                        .setText(spannableTextWithTitle("Fitness Classes:", item.getGymClasses(), fontOpenSansBold));
            }
            else
                holder.gymClassesContainer.setVisibility(View.GONE);

            if (item.getGymMinAge() != null && !item.getGymMinAge().isEmpty()) {
                holder.gymMinAgeContainer.setVisibility(View.VISIBLE);
                holder.gymMinAge
                        .setText(spannableTextWithTitle("Gym Min Age:", item.getGymMinAge(), fontOpenSansBold));
            }
            else
                holder.gymMinAgeContainer.setVisibility(View.GONE);

            if (item.getGymPhoneNumber() != null && !item.getGymPhoneNumber().isEmpty()) {
                holder.gymPhoneNumberContainer.setVisibility(View.VISIBLE);
                holder.gymPhoneNumber
                        .setText(spannableTextWithTitle("Gym Phone:", item.getGymPhoneNumber(), fontOpenSansBold));
            }
            else
                holder.gymPhoneNumberContainer.setVisibility(View.GONE);


            // Shown when either gym URL is non-empty. Unlike the spa and salon pair, the gym
            // website and menu are never merged into one button, even if the URLs match.
            if (shouldShowGymLinksView(item)) {
                holder.gymButtonsContainer.setVisibility(View.VISIBLE);
                final String GYM_WEBSITE = item.getGymOfficialWebsiteLink();
                final String GYM_MENU = item.getGymMenuLink();

                final boolean SHOULD_SHOW_GYM_WEBSITE = (GYM_WEBSITE != null) && (GYM_WEBSITE.length() > 0);
                final boolean SHOULD_SHOW_GYM_MENU = (GYM_MENU != null) && (GYM_MENU.length() > 0);


                // Both start hidden so a recycled row drops the buttons it showed for the previous
                // spa.
                holder.btnGymWebsite.setVisibility(View.GONE);
                holder.btnGymMenu.setVisibility(View.GONE);

                if (SHOULD_SHOW_GYM_WEBSITE) {
                    holder.btnGymWebsite.setVisibility(View.VISIBLE);
                    holder.btnGymWebsite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same adapter-wide tap guard as the spa and salon buttons, so a
                            // tap here also blocks those for 1.2 s.
                            if(isDisabled) return;
                            disableAdapterForShortPeriod();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GYM_WEBSITE));
                            context.startActivity(intent);
                        }
                    });
                }
                if (SHOULD_SHOW_GYM_MENU) {
                    holder.btnGymMenu.setVisibility(View.VISIBLE);
                    holder.btnGymMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(isDisabled) return;
                            disableAdapterForShortPeriod();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GYM_MENU));
                            context.startActivity(intent);
                        }
                    });
                }
            }
            else
                holder.gymButtonsContainer.setVisibility(View.GONE);
        }
        else
            holder.gymContainer.setVisibility(View.GONE);

      return view;
    }


    /**
     * Applies the same four non-null, non-empty checks that getView uses for the individual
     * buttons: spa website, salon website, spa menu and salon menu. Because the strip is shown
     * exactly when any check passes, a visible strip holds at least one visible button.
     */
    private boolean shouldShowLinksView(Spa item) {
        final boolean SHOULD_SHOW_MENU_ICON = (item.getOfficialWebsiteUrl() != null && item.getOfficialWebsiteUrl().length() > 0);
        final boolean SHOULD_SHOW_SALON_MENU_ICON = (item.getSalonOfficialWebsiteLink() != null && item.getSalonOfficialWebsiteLink().length() > 0);

        final boolean SHOULD_SHOW_SPA_BUTTONS = (item.getSpaUrl() != null && item.getSpaUrl().length() > 0);
        final boolean SHOULD_SHOW_SALON_BUTTONS = (item.getSalonUrl() != null && item.getSalonUrl().length() > 0);

        return SHOULD_SHOW_MENU_ICON || SHOULD_SHOW_SALON_MENU_ICON || SHOULD_SHOW_SPA_BUTTONS || SHOULD_SHOW_SALON_BUTTONS;
    }

    /**
     * True when either the gym website link or the gym menu link is non-null and non-empty,
     * matching the per-button checks in getView.
     */
    private boolean shouldShowGymLinksView(Spa item) {
        final boolean SHOULD_SHOW_GYM_WEBSITE = (item.getGymOfficialWebsiteLink() != null && item.getGymOfficialWebsiteLink().length() > 0);
        final boolean SHOULD_SHOW_GYM_MENU_BUTTON = (item.getGymMenuLink() != null && item.getGymMenuLink().length() > 0);

        return SHOULD_SHOW_GYM_WEBSITE || SHOULD_SHOW_GYM_MENU_BUTTON;
    }

    /**
     * Renders a boolean as the word "Yes" or "No" after the title, through the same bold-title
     * formatting as the text lines.
     */
    private SpannableStringBuilder spannableTextWithTitleForBool(String title, boolean boolText, final Typeface TYPEFACE) {
        return spannableTextWithTitle(title, boolText ? "Yes" : "No", TYPEFACE);
    }

    /**
     * Joins title, one space and the value, then attaches a CustomTypefaceSpan built from the
     * given typeface to the first title.length() characters. Html.fromHtml resolves markup and
     * entities in the value, but concatenating its result with a String keeps only the characters,
     * so tags add no styling. Example: "Pass Price:" (11 characters) plus "$50" gives "Pass Price:
     * $50" with characters 0 to 10 spanned. All callers pass a non-null value.
     */
    private SpannableStringBuilder spannableTextWithTitle(String title, String text, final Typeface TYPEFACE) {
        SpannableStringBuilder str = new SpannableStringBuilder(title + " " + Html.fromHtml(text));
        str.setSpan (new CustomTypefaceSpan("" , TYPEFACE), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }


    /**
     * Ignores button clicks for a short period after one is handled
     */
    private void disableAdapterForShortPeriod () {
        // The flag is set first, then its reset is scheduled. Every caller checks the flag just
        // before this call, so the flag is only set here while it is clear.
        isDisabled = true;
        // new Handler() binds to the Looper of the calling thread. Click handlers run on the main
        // thread, so the reset also runs there and needs no synchronization with the reads in the
        // listeners.
        final Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // 1200 ms after the tap, every link button in every row accepts taps
                        // again.
                        isDisabled = false;
                    }
                },
                1200
        );
    }


    /**
     * Plain holder of child-view references for one inflated row. It is created in getView's
     * inflate path and read back from the row's tag on reuse; its fields are package-private and
     * assigned directly.
     */
    public static class BaseViewHolder {

        /**
         * Section headings; their text is rewritten on every bind.
         */
        TextView spaTitle;
        TextView salonTitle;
        TextView gymTitle;

        TextView mainTitle;
        View spaSalonButtonsContainer;
        View gymButtonsContainer;

        /**
         * Link buttons are typed as TextView because the adapter only sets their label, text size,
         * visibility and click listener.
         */
        TextView btnSpaWebsite;
        TextView btnSalonWebsite;
        TextView btnSpaMenu;
        TextView btnSalonMenu;
        TextView btnGymWebsite;
        TextView btnGymMenu;
        TextView name;
        TextView atmosphere;
        TextView numOfTreatmentRooms;
        TextView sqft;
        /**
         * Amenity icons; each shows spa_circle_yes or spa_circle_no depending on its flag.
         */
        ImageView boolBodyCareTreatments;
        ImageView boolBridalServices;
        ImageView boolCouplesTreatments;
        ImageView boolDrySauna;
        ImageView boolFacialTreatments;
        ImageView boolMakeupServices;
        ImageView boolManicuresPedicures;
        ImageView boolMensServices;
        ImageView boolRelaxationArea;
        ImageView boolSalon;
        ImageView boolSpa;
        ImageView boolSteamRoom;
        ImageView boolTanning;
        ImageView boolWaxing;
        ImageView boolWhirlpools;
        TextView spaHours;
        TextView hotelGuestsOnly;
        TextView passPrice;
        TextView serviceCharge;
        TextView cancellationPolicy;
        TextView spaMinAge;
        TextView specialFacilities;
        TextView additionalAmenities;
        TextView spaPhone;
        TextView salonHours;
        TextView salonMinAge;
        TextView salonPhone;
        TextView gymPhoneNumber;
        TextView gymHours;
        TextView gymFacilities;
        TextView gymClasses;
        TextView gymMinAge;

        /**
         * Containers switched between VISIBLE and GONE, each together with the field of the same
         * name (without the suffix) above.
         */
        View mainContainer;
        View spaContainer;
        View salonContainer;
        View gymContainer;
        View nameContainer;
        View atmosphereContainer;
        View numOfTreatmentRoomsContainer;
        View sqftContainer;

        View spaHoursContainer;
        View hotelGuestsOnlyContainer;
        View passPriceContainer;
        View serviceChargeContainer;
        View cancellationPolicyContainer;
        View spaMinAgeContainer;
        View specialFacilitiesContainer;
        View additionalAmenitiesContainer;
        View spaPhoneContainer;

        View salonHoursContainer;
        View salonMinAgeContainer;
        View salonPhoneContainer;

        View gymPhoneNumberContainer;
        View gymHoursContainer;
        View gymFacilitiesContainer;
        View gymClassesContainer;
        View gymMinAgeContainer;

    }

}

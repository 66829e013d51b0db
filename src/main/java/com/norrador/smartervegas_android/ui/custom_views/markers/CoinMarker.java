/*
 * Draws one coin on the map and animates its pick-up. loadMarker creates the marker (hidden, with
 * a pop sound) or moves it. On every call it rebuilds the icon from a state string that
 * coinMarkerStateForCoin derives from the coin and the selected and processing flags, and it
 * raises a selected coin's z-index. startProcessing puts a looping spinner above the coin.
 * stopProcessingWithSuccess replaces the spinner with a one-shot poof that swaps in the final icon
 * partway through, and stopProcessingWithFailure removes the spinner and restores the icon. Both
 * animations reuse the map stored by loadMarker, so loadMarker must first have run with a located
 * coin.
 */
package com.norrador.smartervegas_android.ui.custom_views.markers;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.utils.MarkerUtils;
import com.norrador.smartervegas_android.framework.models.Coin;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class CoinMarker {

    /**
     * Icon state keys passed to MarkerUtils.getCoinMarker; NONE is never returned by
     * coinMarkerStateForCoin.
     */
    public static final String COIN_MARKER_STATE_NONE = "COIN_MARKER_STATE_NONE";
    public static final String COIN_MARKER_STATE_AVAILABLE = "COIN_MARKER_STATE_AVAILABLE";
    public static final String COIN_MARKER_STATE_SELECTED = "COIN_MARKER_STATE_SELECTED";
    public static final String COIN_MARKER_STATE_PROCESSING = "COIN_MARKER_STATE_PROCESSING";
    public static final String COIN_MARKER_STATE_PICKED_UP = "COIN_MARKER_STATE_PICKED_UP";
    public static final String COIN_MARKER_STATE_PICKED_UP_WITH_PRIZE = "COIN_MARKER_STATE_PICKED_UP_WITH_PRIZE";
    public static final String COIN_MARKER_STATE_PICKED_UP_BY_OTHER = "COIN_MARKER_STATE_PICKED_UP_BY_OTHER";
    public static final String COIN_MARKER_STATE_PICKED_UP_BY_OTHER_WITH_PRIZE = "COIN_MARKER_STATE_PICKED_UP_BY_OTHER_WITH_PRIZE";

    /**
     * Set on every load and used by startProcessing and stopProcessingWithSuccess to add their
     * overlay markers.
     */
    private GoogleMap map;
    private float anchorX;
    private float anchorY;
    private Marker marker;
    /**
     * Spinner overlay that lives between startProcessing and a stop method; the spinner loop ends
     * once this is null.
     */
    private Marker processingAnimationMarker;
    private Coin coin;
    /**
     * Created together with the marker and released in removeMarker.
     */
    private MediaPlayer popSound;
    private boolean isCoinProcessing = false;
    private boolean isCoinSelected = false;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Coin getCoin() {
        return coin;
    }

    public void setCoin(Coin coin) {
        this.coin = coin;
    }

    public void setAnchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;

        if (marker != null) {
            marker.setAnchor(x, y);
        }
    }

    /**
     * Also releases the MediaPlayer, so playPopSound does nothing afterwards.
     */
    public void removeMarker() {
        if (getMarker() != null) {
            getMarker().remove();
        }
        if (popSound != null) {
            popSound.release();
            popSound = null;
        }
    }

    public boolean isCoinProcessing() {
        return isCoinProcessing;
    }

    public void setCoinProcessing(boolean coinProcessing) {
        isCoinProcessing = coinProcessing;
    }

    public boolean isCoinSelected() {
        return isCoinSelected;
    }

    public void setCoinSelected(boolean coinSelected) {
        isCoinSelected = coinSelected;
    }


    public void loadMarker(final GoogleMap map, Coin coin) {
        loadNormalMarker(map, coin);
    }


    private void loadNormalMarker(final GoogleMap map, Coin coin) {

        if (coin == null) {return;}
        // Here null coordinates, not zero, mean no location.
        if (coin.getLocationLatitude() == null || coin.getLocationLongitude() == null) {return;}

        LatLng markerLatLng = new LatLng(coin.getLocationLatitude(), coin.getLocationLongitude());
        boolean isMarkerCreated = (getMarker() == null);

        this.map = map;

        // Create Marker
        if (isMarkerCreated) {

            this.popSound = MediaPlayer.create(SmarterVGApplication.getContext(), R.raw.pop);
            this.setMarker(map.addMarker(new MarkerOptions()
                    .position(markerLatLng)
                    .visible(false)));
            // Bottom-centre anchor, stored first because the animation overlays offset from
            // anchorY.
            this.setAnchor(0.5f, 1.0f);
            this.getMarker().setAnchor(anchorX, anchorY);
            // Stays hidden after creation; nothing in this class shows it, so the caller has to
            // make it visible.
            this.getMarker().setVisible(false);
            this.getMarker().setTag("coinMarker");

        // Refresh Marker
        } else {
            this.getMarker().setPosition(markerLatLng);
        }

        // Runs on both create and refresh, so changes to the coin or to the selected or processing
        // flags show on the next load.
        Bitmap bitmap = MarkerUtils.getCoinMarker(coinMarkerStateForCoin(coin));
        this.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        // Selected coins draw above the others (1000 vs 900); the spinner and poof overlays sit
        // higher at 1001 and 1002.
        if (isCoinSelected) {
            this.getMarker().setZIndex(1000.0f);
        } else {
            this.getMarker().setZIndex(900.0f);
        }

    }


    /**
     * Example: picked up, count 0, credits set gives PICKED_UP_BY_OTHER_WITH_PRIZE; not picked up,
     * selected and processing gives PROCESSING.
     */
    private String coinMarkerStateForCoin(Coin coin) {

        // A count above zero is read as this user's own pick-up.
        int bucks = coin.getNumOfClaimedOrRedeemedInstancesForCurrentMissionSchedule();

        if (coin.getIsPickedUp()) {
            if (bucks > 0) {
                // This coin was picked up by me with a prize
                if (coin.getVoucherId() != null || coin.getCredits() != null) {
                    return COIN_MARKER_STATE_PICKED_UP_WITH_PRIZE;
                    // This coin was picked up by me but its just a coin
                } else {
                    return COIN_MARKER_STATE_PICKED_UP;
                }
            } else {
                // This coin was picked up by someone else with a prize
                if (coin.getVoucherId() != null || coin.getCredits() != null) {
                    return COIN_MARKER_STATE_PICKED_UP_BY_OTHER_WITH_PRIZE;
                    // This coin was just a coin, so show it to me on the map
                } else {
                    return COIN_MARKER_STATE_PICKED_UP_BY_OTHER;
                }
            }
        } else {
            // This coin is selected by me
            if (isCoinSelected) {
                if (isCoinProcessing) {
                    return COIN_MARKER_STATE_PROCESSING;
                } else {
                    return COIN_MARKER_STATE_SELECTED;
                }
            } else {
                return COIN_MARKER_STATE_AVAILABLE;
            }
        }

    }

    /**
     * Plays a one-second poof. The spinner is removed and the coin shows AVAILABLE while a poof
     * marker steps through its frames. At frame 3 the coin gets its computed icon. After the last
     * frame the poof is removed, the processing flag is cleared and success runs.
     */
    public void stopProcessingWithSuccess(final Action success) {


        final List<Bitmap> poofAnimationBitmaps= MarkerUtils.getAnimatedMarkerBitmapsCloudPoof();
        final long animationLength = 1000;
        // Integer division: 10 frames give 100 ms each; an empty frame list makes this throw
        // ArithmeticException.
        final long frameDelay = animationLength / poofAnimationBitmaps.size();
        // Frames run on the main thread, where map markers must be changed.
        final Handler handlerAnimation = new Handler(SmarterVGApplication.getContext().getMainLooper());


        // Placed 0.1 above the coin's anchor so the cloud covers the coin.
        final Marker poofMarker = map.addMarker(new MarkerOptions()
                .position(this.getMarker().getPosition())
                .anchor(this.anchorX, this.anchorY - 0.1f)
                .visible(false));

        poofMarker.setVisible(true);
        poofMarker.setZIndex(1002.0f);


        if (processingAnimationMarker != null) {
            processingAnimationMarker.remove();
            processingAnimationMarker = null;
        }

        // Neutral icon shown while the cloud covers the coin.
        this.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(MarkerUtils.getCoinMarker(COIN_MARKER_STATE_AVAILABLE)));

        // One-element array so the anonymous Runnable can advance the frame counter.
        final int[] animationFrame = {0};
        handlerAnimation.post(new Runnable() {
            @Override
            public void run() {
                // Past the last frame: the flag is cleared before success runs, so the callback
                // sees isCoinProcessing as false.
                if (animationFrame[0] >= poofAnimationBitmaps.size()) {

                    poofMarker.remove();
                    isCoinProcessing = false;
                    if (success != null) {
                        success.execute();
                    }
                    return;
                }

                // The coin takes its real icon at the fourth frame, hidden by the cloud; a list of
                // three or fewer frames never reaches this.
                if (animationFrame[0] == 3) {
                    String state = coinMarkerStateForCoin(getCoin());
                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(MarkerUtils.getCoinMarker(state)));
                }

                Bitmap bitmap = poofAnimationBitmaps.get(animationFrame[0]++);
                poofMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                // Reschedules itself; the chain ends only at the early return above.
                handlerAnimation.postDelayed(this, frameDelay);
            }
        });

    }

    /**
     * Dereferences the spinner directly, so startProcessing must have run; nulling it stops the
     * spinner runnable at its next tick.
     */
    public void stopProcessingWithFailure() {
        processingAnimationMarker.remove();
        processingAnimationMarker = null;
        this.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(MarkerUtils.getCoinMarker(coinMarkerStateForCoin(coin))));
        isCoinProcessing = false;
    }


    /**
     * Adds the spinner 0.17 above the coin's anchor and loops its frames every
     * animationLength/size ms until a stop method clears processingAnimationMarker.
     */
    public void startProcessing() {

        isCoinProcessing = true;

        final List<Bitmap> processingAnimationBitmaps = MarkerUtils.getAnimatedMarkerBitmapsCometCircle();
        final long animationLength = 1000;
        final long frameDelay = animationLength / processingAnimationBitmaps.size();
        final Handler handlerAnimation = new Handler(SmarterVGApplication.getContext().getMainLooper());


        processingAnimationMarker = map.addMarker(new MarkerOptions()
                .position(this.getMarker().getPosition())
                .anchor(this.anchorX, this.anchorY - 0.17f)
                .visible(false));

        processingAnimationMarker.setVisible(true);
        processingAnimationMarker.setZIndex(1001.0f);


        // The flag was just set, so the coin always shows AVAILABLE under the spinner.
        if (isCoinProcessing) {
            this.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(MarkerUtils.getCoinMarker(COIN_MARKER_STATE_AVAILABLE)));
        }

        final int[] animationFrame = {0};
        handlerAnimation.post(new Runnable() {
            @Override
            public void run() {
                // Wraps to frame 0 so the spinner loops until stopped.
                if (animationFrame[0] >= processingAnimationBitmaps.size()) {
                    animationFrame[0] = 0;
                }

                // Either stop method nulls the field; the next tick then returns without
                // reposting.
                if (processingAnimationMarker == null) {
                    return;
                }

                Bitmap bitmap = processingAnimationBitmaps.get(animationFrame[0]++);
                processingAnimationMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                handlerAnimation.postDelayed(this, frameDelay);
            }
        });

    }

    /**
     * No-op before loadMarker creates the marker or after removeMarker.
     */
    public void playPopSound() {
        if (this.popSound != null) {
            this.popSound.start();
        }

    }
}

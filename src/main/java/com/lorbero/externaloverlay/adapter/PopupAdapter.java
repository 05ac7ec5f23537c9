/*
 * RecyclerView adapter that renders each PopupInfo of a list as a card inflated from order_popup.
 * onBindViewHolder fills the texts and switches the pending overlay, confirmed, long-message and
 * unconfirmed sections on or off from the PopupInfo flags, so the objects in the list drive the
 * layout. Each view holder connects its buttons to one OverlayService.PopupClickListener shared by
 * every row, and the custom-duration submit first hands that row's seek-bar minutes to the
 * listener. The list is stored, not copied, so changes the owner makes to it appear on the next
 * bind.
 */
package com.lorbero.externaloverlay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbero.externaloverlay.OverlayService;
import com.lorbero.externaloverlay.R;
import com.lorbero.externaloverlay.model.PopupInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.PopupViewHolder> {

    private OverlayService.PopupClickListener popupClickListener;
    private Context mContext;
    private List<PopupInfo> popups;
    /**
     * 0 means no image, matching getIdentifier's result when the drawable is missing; the value is
     * changed through setPopupImageResourceId.
     */
    private int popupImageResourceId = 0;

    public PopupAdapter(Context mContext, List<PopupInfo> popups, OverlayService.PopupClickListener popupClickListener) {
        this.mContext = mContext;
        this.popups = popups;
        this.popupClickListener = popupClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    @NonNull
    public PopupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_popup, parent, false);
        // The holder only looks up its views and wires its listeners; all popup content is filled
        // in later by onBindViewHolder.
        return new PopupViewHolder(this.mContext, mView, this.popups.get(viewType), this.popupClickListener);

    }

    @Override
    public void onBindViewHolder(@NonNull PopupViewHolder holder, int i) {
        Log.d("RNExternalOverlay", "onBindViewHolder " + i);
        // Position i indexes the same list whose size getItemCount reports.
        PopupInfo po = this.popups.get(i);
        //image is kept hidden
        if (this.popupImageResourceId != 0) {
            holder.imageView.setImageResource(this.popupImageResourceId);
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        //show or hide messages
        holder.orderMessage.setText(po.getMessage());
        if(po.hasMessageBold()) {
            holder.orderMessageBold.setVisibility(View.VISIBLE);
            holder.orderMessageBold.setText(po.getMessageBold());
        } else {
            holder.orderMessageBold.setVisibility(View.GONE);
        }
        if(po.hasMessageLong()) {
            holder.orderMessageLong.setVisibility(View.VISIBLE);
            holder.orderMessageLong.setText(po.getMessageLong());
        } else {
            holder.orderMessageLong.setVisibility(View.GONE);
        }
        if(po.hasInfoText()) {
            Log.d("RNExternalOverlay", "POP UP INFOTEXT " + po.getInfoText());
            holder.infoText.setVisibility(View.VISIBLE);
            holder.infoText.setText(po.getInfoText());
        } else {
            holder.infoText.setVisibility(View.GONE);
        }
        //toggle pending indicator
        if(po.isPending()) {
            // bringToFront lifts the loading layer above its siblings, and black at alpha 50 of
            // 255 dims the card; together with the holder's touch listener, this blocks taps while
            // the popup is pending.
            holder.loadingContainer.bringToFront();
            holder.loadingContainer.setBackgroundColor(Color.argb(50, 0 ,0 ,0));
            holder.loadingContainer.setVisibility(View.VISIBLE);
        } else {
            holder.loadingContainer.setVisibility(View.GONE);
        }
        //hide custom duration initially
        holder.customDurationContainer.setVisibility(View.GONE);
        //check if invoke button should be presented
        if(po.isConfirmed()) {
            holder.confirmedContainer.setVisibility(View.VISIBLE);
        } else {
            holder.confirmedContainer.setVisibility(View.GONE);
        }
        //check if we want to make it expanded when we have longer text
        if(po.isExpanded()) {
            holder.messageLongContainer.setVisibility(View.VISIBLE);
        } else {
            holder.messageLongContainer.setVisibility(View.GONE);
        }
        //unconfirmed actions only for expanded, unconfirmed popups
        holder.unconfirmedContainer.setVisibility((po.isExpanded() && !po.isConfirmed()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Read from the shared list on every call, so it reflects whatever the owner has added or
        // removed.
        return popups.size();
    }

    /**
     * Scales to decimalPlace digits using HALF_UP; for example, round(1.25, 1) gives 1.3, and a
     * negative decimalPlace throws.
     */
    private static double round(double d, int decimalPlace) {
        if (decimalPlace < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(d);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Takes effect only for rows bound after the call.
     */
    public void setPopupImageResourceId(int popupImageResourceId)  {
        this.popupImageResourceId = popupImageResourceId;
    }


    static class PopupViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView  orderMessage;
        private TextView  orderMessageBold;
        private TextView  orderMessageLong;
        private Button    buttonInvoke, buttonChoose, buttonChooseSubmit, buttonCancel, button3min, button5min;
        private View      subcontainer, loadingContainer, confirmedContainer, unconfirmedContainer, messageLongContainer;
        private LinearLayout customDurationContainer;
        private TextView infoText;
        private SeekBar   seekBar;
        /**
         * All durations are in minutes; customDuration holds the row's current choice, starting at
         * 6 within the range 1 to 15.
         */
        private int initialCustomDuration = 6;
        private final int minimumCustomDuration = 1;
        private int maximumCustomDuration = 15;
        private int customDuration;

        private Context mContext;
        private OverlayService.PopupClickListener popupClickListener;

        /**
         * Each child view is looked up once, so binds reuse the references; listeners wired in
         * init stay with the holder when it is rebound to another popup.
         */
        PopupViewHolder(Context mContext, @NonNull View itemView, PopupInfo popupInfo, OverlayService.PopupClickListener popClickListener) {
            super(itemView);
            this.mContext = mContext;
            this.popupClickListener = popClickListener;
            loadingContainer  = itemView.findViewById(R.id.loading_container);
            unconfirmedContainer  = itemView.findViewById(R.id.unconfirmed_container);
            confirmedContainer    = itemView.findViewById(R.id.confirmed_container);
            imageView    = itemView.findViewById(R.id.popup_image);
            orderMessage = itemView.findViewById(R.id.order_message);
            orderMessageBold = itemView.findViewById(R.id.order_message_bold);
            orderMessageLong = itemView.findViewById(R.id.order_message_long);
            buttonCancel = itemView.findViewById(R.id.button_cancel);
            button3min   = itemView.findViewById(R.id.button_3min);
            button5min   = itemView.findViewById(R.id.button_5min);
            buttonChoose = itemView.findViewById(R.id.button_choose);
            buttonChooseSubmit = itemView.findViewById(R.id.button_choose_submit);
            buttonInvoke = itemView.findViewById(R.id.button_invoke);
            customDurationContainer = itemView.findViewById(R.id.custom_duration_container);
            seekBar = itemView.findViewById(R.id.custom_duration);
            infoText = itemView.findViewById(R.id.info_text);
            messageLongContainer = itemView.findViewById(R.id.message_long_container);
            subcontainer = itemView.findViewById(R.id.subcontainer);
            init();
        }

        private void init() {
            //initialy presented values
            this.setCustomDuration(this.initialCustomDuration);
            //progress runs from 0 to (maximum - minimum), where 0 is the minimum duration
            seekBar.setProgress(this.initialCustomDuration - this.minimumCustomDuration);
            // The initial duration is pushed through setCustomDuration above because the seek bar
            // listener is attached only later, so setProgress does not fire it. Progress runs
            // 0..14 for 1..15 minutes.
            seekBar.setMax(this.maximumCustomDuration - this.minimumCustomDuration);
            //toggle custom duration
            buttonChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the picker between shown and hidden.
                    int visibility = (customDurationContainer.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
                    customDurationContainer.setVisibility(visibility);
                }
            });
            //seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int progressChanged = minimumCustomDuration;
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Converts seek-bar progress to minutes; for example, progress 4 gives 4 + 1 =
                    // 5 minutes.
                    progressChanged = progress + minimumCustomDuration;
                    setCustomDuration(progressChanged);
                }
                // Both tracking callbacks are empty, so the label and customDuration update
                // continuously while dragging, not only on release.
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            //listeners
            buttonCancel.setOnClickListener(this.popupClickListener);
            button3min.setOnClickListener(this.popupClickListener);
            button5min.setOnClickListener(this.popupClickListener);
            // All holders share one listener, so each row hands it its own duration on submit.
            buttonChooseSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The duration must be set before onClick; in the other order, the listener
                    // would read the value left by an earlier submit, possibly from another row.
                    popupClickListener.setCustomDuration(customDuration);
                    popupClickListener.onClick(v);
                }
            });
            buttonInvoke.setOnClickListener(this.popupClickListener);
            subcontainer.setOnClickListener(this.popupClickListener);
            loadingContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //consume touches while loading
                    return true;
                }
            });
        }

        /**
         * Sets this row's duration; init starts it at 6 minutes. The label reads "<choose> 6 <minutes>".
         */
        private void setCustomDuration(int minutes) {
            // Stored so that the submit button can hand this value to the shared listener.
            this.customDuration = minutes;
            String choose = this.mContext.getString(R.string.choose);
            String durationString = Integer.toString(minutes);
            String min = this.mContext.getString(R.string.minutes);
            buttonChooseSubmit.setText(choose + " " + durationString + " " + min);
        }
    }
}

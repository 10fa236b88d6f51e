/*
 * Builds Leanback image cards for things and binds each card to one thing's name, main value, icon
 * and active state. onCreateViewHolder makes a focusable card with a fixed image area.
 * onBindViewHolder fills the card and installs a click listener. The listener flips the switch and
 * lock attributes locally, recolours the card and sends the new state through ThingStatusTask.
 * Things without a primary attribute, or without a switch or lock, are reported to Crashlytics
 * instead.
 */
package com.tortelor.stwidgets.tv.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.ThingStatusTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an Image CardView
 */

public class ThingCardPresenter extends Presenter {
    /**
     * Used for resources while binding, and captured as appContext by each click listener.
     */
    private Context context;

    public ThingCardPresenter(Context context) {
        this.context = context;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        // The main image area is 200 by 100, and FIT_CENTER keeps the whole icon visible inside
        // it.
        cardView.setMainImageDimensions(200, 100);
        cardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);

        return new Presenter.ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, Object item) {

        final Thing thing = (Thing) item;
        final ImageCardView card = (ImageCardView) viewHolder.view;

        card.setTitleText(thing.name);

        if (thing.hasPrimaryAttribute()) {

            // The card's content line shows the value of the thing's primary attribute.
            String heroAttributeValue = thing.getAttribute(thing.getPrimaryAttributeName());
            card.setContentText(heroAttributeValue);
        } else {
            // This is an error condition, we need to know when that event happens.
            card.setContentText("");
            thing.logDetails();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Unknown Hero Attribute"));
        }

        // Active things get the theme colour, inactive ones the default card colour
        if (thing.isActive()) {
            card.setBackgroundColor(context.getResources().getColor(R.color.theme_indigo_primary));
        } else {
            card.setBackgroundColor(context.getResources().getColor(R.color.lb_basic_card_bg_color));
        }

        // Compares constant states so that a rebind with the same icon keeps the current drawable;
        // a card with no image always gets one set.
        if (card.getMainImage() == null ||
                card.getMainImage().getConstantState() != context.getResources().getDrawable(thing.getIconResource()).getConstantState()) {
            card.setMainImage(context.getResources().getDrawable(thing.getIconResource()));
        }

        // Clicking the card toggles switches and locks.
        final Context appContext = context;
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every toggle writes both switch and lock, whichever one the thing has, and the
                // shown text comes from findStateAttributeName.
                if (thing.hasSwitchOrLock()) {
                    // Change UI colour
                    if (thing.isActive()) {
                        card.setBackgroundColor(appContext.getResources().getColor(R.color.lb_basic_card_bg_color));
                        thing.setAttribute("switch", "off");
                        thing.setAttribute("lock", "unlocked");
                        card.setContentText(thing.getAttribute(thing.findStateAttributeName()));
                    } else {
                        card.setBackgroundColor(appContext.getResources().getColor(R.color.theme_indigo_primary));
                        thing.setAttribute("switch", "on");
                        thing.setAttribute("lock", "locked");
                        card.setContentText(thing.getAttribute(thing.findStateAttributeName()));
                    }

                    // Runs after the local change and card update, passing the device id and then
                    // the external id as the task's two arguments.
                    ThingStatusTask task = new ThingStatusTask(appContext);
                    task.execute(new String[]{thing.deviceId, thing.externalId});

                } else {
                    // A click on a thing without a switch or lock changes nothing and is only
                    // reported.
                    thing.logDetails();
                    FirebaseCrashlytics.getInstance().recordException(new Exception("isToggleable = FALSE"));
                }
            }
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // no op
    }
}

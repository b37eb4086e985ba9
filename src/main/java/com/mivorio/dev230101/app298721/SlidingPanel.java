/*
 * A LinearLayout whose constructor reads an animation duration from its XML attributes and loads a
 * fade animation once for each instance. hideOnEndListener sets the panel to GONE when an
 * animation it observes ends. SavedState carries an int position through a Parcel after the
 * superclass state.
 */
package com.mivorio.dev230101.app298721;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Fields are read back in the order they were written: superclass state first, then position.
     * A change to one side needs the same change on the other.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int position;

        private SavedState(Parcel parcel) {
            super(parcel);
            this.position = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.position);
        }
    }

    private int duration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;
    /**
     * The panel is set to GONE rather than INVISIBLE, so once hidden it also gives up its layout
     * space.
     */
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {}
        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // It falls back to the same 300 as the field default when unset.
        this.duration = styledAttributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is released right after its single read and must not be touched
        // afterwards.
        styledAttributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}

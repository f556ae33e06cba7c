/*
 * Shows one child of a list at a time: children live in a ContainerState that several drawables
 * can share, selectDrawable picks the shown child and pushes this drawable's alpha, color filter,
 * bounds, state, level and visibility into it, and later changes of those go to the shown child
 * only. The container is every child's callback, so invalidations from the shown child reach the
 * host and scheduling requests are passed on with the container as source. mutate installs the
 * state from cloneConstantState and reselects the shown index in it.
 */
package statedrawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds a list of child drawables in a shared {@link ContainerState} and shows at most one of them
 * at a time, drawing it in its own bounds.
 */
class ContainerDrawable extends Drawable implements Drawable.Callback {
    /**
     * Source of the children; may be shared with other drawables until mutate.
     */
    private ContainerDrawable.ContainerState containerState;

    private Drawable currentDrawable;

    /**
     * Index of the shown child, -1 when none; always changed together with currentDrawable.
     */
    private int currentIndex = -1;

    private boolean mutated;

    private int alpha = 255;

    /**
     * Alpha and color filter reach children only after they were set on the container, so until
     * then children keep their own values.
     */
    private boolean alphaSet;

    private ColorFilter colorFilter;

    private boolean colorFilterSet;

    /**
     * Uses the given state; a child shown before keeps its index and is looked up in the new state.
     */
    protected void setConstantState(ContainerDrawable.ContainerState state) {
        this.containerState = state;
        // The index is kept and the current fields cleared first, so selectDrawable cannot return
        // early and sets up the child at that index in the new state, or shows none if the new
        // state has fewer children.
        int index = this.currentIndex;
        this.currentIndex = -1;
        this.currentDrawable = null;
        if (index >= 0) {
            this.selectDrawable(index);
        }
    }

    /**
     * Shows the child at index, or none for a negative or out-of-range index. Returns true when
     * the shown child changed.
     */
    boolean selectDrawable(int index) {
        ContainerDrawable.ContainerState state = this.containerState;
        // A null state, a negative index or one at or past the child count all mean showing
        // nothing, e.g. index 3 with 3 children becomes -1.
        if (state == null || index < 0 || index >= state.getChildCount()) {
            index = -1;
        }

        Drawable next = index >= 0 ? state.getChild(index) : null;
        // Returning false here keeps repeated selections from hiding, setting up again or
        // invalidating the same child.
        if (index == this.currentIndex && next == this.currentDrawable) {
            return false;
        }

        if (this.currentDrawable != null && this.currentDrawable != next) {
            // The old child is hidden without restarting it, and only when it is not also the new
            // one.
            this.currentDrawable.setVisible(false, false);
        }

        this.currentIndex = index;
        this.currentDrawable = next;
        if (next != null) {
            // The child is made to match the container before it is shown: the container as
            // callback, alpha and color filter only if set, then the container's bounds, state and
            // level.
            next.setCallback(this);
            if (this.alphaSet) {
                next.setAlpha(this.alpha);
            }
            if (this.colorFilterSet) {
                next.setColorFilter(this.colorFilter);
            }
            next.setBounds(this.getBounds());
            next.setState(this.getState());
            next.setLevel(this.getLevel());
            // Restart is true, so animated children begin again when shown.
            next.setVisible(this.isVisible(), true);
        }

        this.invalidateSelf();
        return true;
    }

    /**
     * Returns a copy of the state owned by this drawable; used by the first mutate.
     */
    ContainerDrawable.ContainerState cloneConstantState() {
        return this.containerState;
    }

    @Override
    public Drawable mutate() {
        // Only the first mutate that Drawable itself completed gives this drawable its own state.
        if (!this.mutated && super.mutate() == this) {
            // The children of the state from cloneConstantState are mutated first, then
            // setConstantState installs it and reselects the shown index.
            ContainerDrawable.ContainerState clone = this.cloneConstantState();
            if (clone != null) {
                for (int index = 0; index < clone.getChildCount(); ++index) {
                    clone.getChild(index).mutate();
                }
            }
            this.setConstantState(clone);
            this.mutated = true;
        }

        return this;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Only the shown child gets the new state; another child gets the current state when
        // selectDrawable picks it.
        return this.currentDrawable != null && this.currentDrawable.setState(state);
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        ContainerDrawable.ContainerState state = this.containerState;
        if (state != null) {
            for (int index = 0; index < state.getChildCount(); ++index) {
                Drawable child = state.getChild(index);
                // Only children that report canApplyTheme get the theme, and before the
                // container's own.
                if (child != null && child.canApplyTheme()) {
                    child.applyTheme(theme);
                }
            }
        }

        super.applyTheme(theme);
    }

    @Override
    public ContainerDrawable.ContainerState getConstantState() {
        return this.containerState;
    }

    /**
     * Returns the shown child, or null when none is shown.
     */
    @Override
    public Drawable getCurrent() {
        return this.currentDrawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.currentDrawable != null) {
            this.currentDrawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (this.currentDrawable != null) {
            this.currentDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size, which is what an empty container reports.
        return this.currentDrawable != null ? this.currentDrawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.currentDrawable != null ? this.currentDrawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getOpacity() {
        // With nothing shown nothing is drawn, so the container reports TRANSPARENT.
        return this.currentDrawable != null ? this.currentDrawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        this.alphaSet = true;
        if (this.currentDrawable != null) {
            this.currentDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        this.colorFilterSet = true;
        if (this.currentDrawable != null) {
            this.currentDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Invalidations from hidden children are ignored, since they are not drawn.
        if (who == this.currentDrawable) {
            this.invalidateSelf();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        Callback callback = this.getCallback();
        if (callback != null) {
            // Passes this container, not the child, as the drawable, so the host schedules against
            // the drawable it holds.
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        Callback callback = this.getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }

    /**
     * The children of a container drawable, shareable between drawables until one is mutated.
     */
    abstract static class ContainerState extends Drawable.ConstantState {
        /**
         * Receives the callbacks of every child added to or copied into this state.
         */
        private final ContainerDrawable owner;

        private Drawable[] children;

        /**
         * Number of used slots; slots from here up to the capacity stay null.
         */
        private int childCount;

        /**
         * Copies the original's children (as new drawables when they have a constant state), or
         * starts empty when original is null.
         */
        ContainerState(ContainerDrawable.ContainerState original, ContainerDrawable owner, Resources res) {
            this.owner = owner;
            if (original != null) {
                // Same capacity as the original, so arrays kept in step by subclasses still fit.
                this.children = new Drawable[original.children.length];
                this.childCount = original.childCount;
                for (int index = 0; index < original.childCount; ++index) {
                    Drawable child = original.children[index];
                    Drawable.ConstantState childState = child.getConstantState();
                    // A child with a constant state gets a fresh drawable for this state; one
                    // without is shared with the original.
                    Drawable copy = childState != null ? childState.newDrawable(res) : child;
                    // Copied children call back into the new owner, not the original's.
                    copy.setCallback(owner);
                    this.children[index] = copy;
                }
            } else {
                this.children = new Drawable[10];
                this.childCount = 0;
            }
        }

        /**
         * Appends a child, growing the capacity when full, and returns its index.
         */
        int addDrawable(Drawable drawable) {
            int index = this.childCount;
            if (index >= this.children.length) {
                // Grows by 10 at a time: with 10 slots full, adding the 11th calls setCapacity(10,
                // 20) and stores it at index 10.
                this.setCapacity(index, index + 10);
            }

            // New children start hidden; selectDrawable shows them.
            drawable.setVisible(false, true);
            drawable.setCallback(this.owner);
            this.children[index] = drawable;
            this.childCount++;
            return index;
        }

        /**
         * Grows the children array to newSize, keeping the first oldSize entries.
         */
        void setCapacity(int oldSize, int newSize) {
            Drawable[] grown = new Drawable[newSize];
            // oldSize must not exceed the current or the new length, or arraycopy throws.
            System.arraycopy(this.children, 0, grown, 0, oldSize);
            this.children = grown;
        }

        int getChildCount() {
            return this.childCount;
        }

        int getCapacity() {
            return this.children.length;
        }

        Drawable getChild(int index) {
            return this.children[index];
        }

        /**
         * Hook for subclasses that keep per-child data to be copied on mutate; does nothing here.
         */
        void cloneStateSets() {
        }

        @Override
        public int getChangingConfigurations() {
            int changing = 0;
            for (int index = 0; index < this.childCount; ++index) {
                // The state's changing configurations are the union of its children's.
                changing |= this.children[index].getChangingConfigurations();
            }

            return changing;
        }
    }
}

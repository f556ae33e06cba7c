/*
 * Selects one child drawable of a container according to the drawable's current view state, in the
 * style of a state-list drawable. A StateSets constant state keeps an int[][] of state specs
 * parallel to the children. onStateChange searches it for the first matching spec, falls back to
 * the wildcard, and hands the index to selectDrawable. Drawables built from the same constant
 * state share the state arrays until mutate deep-copies them.
 */
package statedrawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

class StateDrawable extends ContainerDrawable {
    /**
     * Set by the first successful mutate, so the state arrays are copied only once.
     */
    private boolean mutated;

    /**
     * Same object as the container's constant state, kept with its concrete type to reach the
     * state-set table; it stays null if a non-StateSets state is set.
     */
    private StateDrawable.StateSets stateCache;

    /**
     * Builds a fresh StateSets that shares the given state's table, then picks the child for the
     * current state so the drawable is usable right away.
     */
    StateDrawable(StateDrawable.StateSets state, Resources res) {
        this.setConstantState(new StateDrawable.StateSets(state, this, res));
        this.onStateChange(this.getState());
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        // The theme may change the children, so the selection is redone for the current state.
        this.onStateChange(this.getState());
    }

    @Override
    protected void setConstantState(ContainerDrawable.ContainerState state) {
        super.setConstantState(state);
        if (state instanceof StateDrawable.StateSets) {
            this.stateCache = (StateDrawable.StateSets) state;
        }

    }

    /**
     * Turns a tag's attributes into a state spec: a true attribute adds its resource id and a
     * false one adds its negation, so state_pressed=true with state_enabled=false gives {pressed,
     * -enabled}. The array is then trimmed to the kept count.
     */
    int[] extractStateSet(AttributeSet attrs) {
        int attributeCount = attrs.getAttributeCount();
        int[] states = new int[attributeCount];
        int count = 0;

        for (int index = 0; index < attributeCount; ++index) {
            int stateResId = attrs.getAttributeNameResource(index);
            // only state attributes are kept; id and drawable are skipped
            if (stateResId != 0 && stateResId != android.R.attr.id && stateResId != android.R.attr.drawable) {
                states[count++] = attrs.getAttributeBooleanValue(index, false) ? stateResId : -stateResId;
            }
        }

        return StateSet.trimStateSet(states, count);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    StateDrawable.StateSets cloneConstantState() {
        return new StateDrawable.StateSets(this.stateCache, this, null);
    }

    @Override
    public Drawable mutate() {
        // Deep-copies the state table only the first time, and only when the superclass mutate
        // returned this drawable, so other drawables sharing the old constant state keep their
        // arrays.
        if (!this.mutated && super.mutate() == this) {
            this.stateCache.cloneStateSets();
            this.mutated = true;
        }

        return this;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = super.onStateChange(state);
        // The first matching spec wins, so child order decides priority. With no match, the first
        // spec that matches the empty wildcard set is used, and -1 goes through when none does.
        int index = this.stateCache.indexOfStateSet(state);
        if (index < 0) {
            index = this.stateCache.indexOfStateSet(StateSet.WILD_CARD);
        }

        // Reports a change if either the superclass or the new selection changed anything.
        return this.selectDrawable(index) || changed;
    }

    static class StateSets extends ContainerState {
        int[][] stateSets;

        StateSets(StateDrawable.StateSets original, StateDrawable owner, Resources res) {
            super(original, owner, res);
            if (original != null) {
                // Shares the array itself rather than a copy; cloneStateSets ends the sharing.
                this.stateSets = original.stateSets;
            } else {
                this.stateSets = new int[this.getCapacity()][];
            }

        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            int index = this.addDrawable(drawable);
            // The index is the child's slot, so stateSets stays parallel to the children.
            this.stateSets[index] = stateSet;
            return index;
        }

        @Override
        void cloneStateSets() {
            int[][] current = this.stateSets;
            int[][] copy = new int[current.length][];

            // Copies each inner array as well, so edits to one drawable's specs never reach the
            // shared table; null slots stay null.
            for (int index = current.length - 1; index >= 0; --index) {
                int[] stateSet = this.stateSets[index];
                copy[index] = stateSet != null ? stateSet.clone() : null;
            }

            this.stateSets = copy;
        }

        int indexOfStateSet(int[] stateSet) {
            int[][] sets = this.stateSets;
            int childCount = this.getChildCount();

            for (int index = 0; index < childCount; ++index) {
                if (StateSet.stateSetMatches(sets[index], stateSet)) {
                    return index;
                }
            }

            return -1;
        }

        @Override
        public Drawable newDrawable() {
            return new StateDrawable(this, null);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new StateDrawable(this, res);
        }

        @Override
        public void setCapacity(int oldSize, int newSize) {
            super.setCapacity(oldSize, newSize);
            int[][] grown = new int[newSize][];
            // Keeps the first oldSize specs; a newSize smaller than oldSize would make arraycopy
            // throw.
            System.arraycopy(this.stateSets, 0, grown, 0, oldSize);
            this.stateSets = grown;
        }
    }

    /**
     * Leaves the constant state unset on null and, unlike the other constructor, selects no child.
     */
    StateDrawable(StateDrawable.StateSets state) {
        if (state != null) {
            this.setConstantState(state);
        }

    }
}

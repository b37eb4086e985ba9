package com.mivorio.dev230101.app298721;

/**
 * The styleables that the views read their XML attributes with.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleables {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleables() {
        }
    }
}

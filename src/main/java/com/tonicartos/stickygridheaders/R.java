package com.tonicartos.stickygridheaders;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int headersIgnorePadding = 2130968877;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int[] StickyGridHeadersGridView = {
                R.attr.headersIgnorePadding
        };
        public static final int StickyGridHeadersGridView_headersIgnorePadding = 0;

        private styleable() {
        }
    }
}

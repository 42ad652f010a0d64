package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130771982;
        public static int fastScrollHorizontalThumbDrawable = 2130771983;
        public static int fastScrollHorizontalTrackDrawable = 2130771984;
        public static int fastScrollVerticalThumbDrawable = 2130771985;
        public static int fastScrollVerticalTrackDrawable = 2130771986;
        public static int layoutManager = 2130772006;
        public static int recyclerViewStyle = 2130772011;
        public static int reverseLayout = 2130772012;
        public static int spanCount = 2130772017;
        public static int stackFromEnd = 2130772028;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2130968585;
        public static int fastscroll_margin = 2130968586;
        public static int fastscroll_minimum_range = 2130968587;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2130968588;
        public static int item_touch_helper_swipe_escape_max_velocity = 2130968589;
        public static int item_touch_helper_swipe_escape_velocity = 2130968590;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131099738;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130772006, 2130772012, 2130772017, 2130772028};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}

package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968880;
        public static int keylines = 2130969151;
        public static int layout_anchor = 2130969167;
        public static int layout_anchorGravity = 2130969168;
        public static int layout_behavior = 2130969169;
        public static int layout_dodgeInsetEdges = 2130969214;
        public static int layout_insetEdge = 2130969223;
        public static int layout_keyline = 2130969224;
        public static int statusBarBackground = 2130969554;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131361898;
        public static int end = 2131361983;
        public static int left = 2131362113;
        public static int none = 2131362189;
        public static int right = 2131362223;
        public static int start = 2131362287;
        public static int top = 2131362340;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131887205;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {attr.keylines, attr.statusBarBackground};
        public static int[] CoordinatorLayout_Layout = {16842931, attr.layout_anchor, attr.layout_anchorGravity, attr.layout_behavior, attr.layout_dodgeInsetEdges, attr.layout_insetEdge, attr.layout_keyline};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        private styleable() {
        }
    }
}

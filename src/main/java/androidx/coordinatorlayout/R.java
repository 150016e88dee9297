package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f0400f2;

    public static int keylines = 0x7f0401d7;

    public static int layout_anchor = 0x7f0401e6;

    public static int layout_anchorGravity = 0x7f0401e7;

    public static int layout_behavior = 0x7f0401e8;

    public static int layout_dodgeInsetEdges = 0x7f040215;

    public static int layout_insetEdge = 0x7f04021e;

    public static int layout_keyline = 0x7f04021f;

    public static int statusBarBackground = 0x7f040312;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f0a005c;

    public static int end = 0x7f0a00af;

    public static int left = 0x7f0a00ef;

    public static int none = 0x7f0a0142;

    public static int right = 0x7f0a0177;

    public static int start = 0x7f0a01ac;

    public static int top = 0x7f0a01eb;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f1202de;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = { 0x7f0401d7, 0x7f040312 };

    public static int[] CoordinatorLayout_Layout = {
      0x010100b3,
      0x7f0401e6,
      0x7f0401e7,
      0x7f0401e8,
      0x7f040215,
      0x7f04021e,
      0x7f04021f
    };

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    private styleable() {}
  }
}

package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static int cardBackgroundColor = 0x7f040083;

    public static int cardCornerRadius = 0x7f040084;

    public static int cardElevation = 0x7f040085;

    public static int cardMaxElevation = 0x7f040087;

    public static int cardPreventCornerOverlap = 0x7f040088;

    public static int cardUseCompatPadding = 0x7f040089;

    public static int cardViewStyle = 0x7f04008a;

    public static int contentPadding = 0x7f0400e8;

    public static int contentPaddingBottom = 0x7f0400e9;

    public static int contentPaddingLeft = 0x7f0400eb;

    public static int contentPaddingRight = 0x7f0400ec;

    public static int contentPaddingTop = 0x7f0400ee;

    private attr() {}
  }

  public static final class color {
    public static int cardview_dark_background = 0x7f06002b;

    public static int cardview_light_background = 0x7f06002c;

    public static int cardview_shadow_end_color = 0x7f06002d;

    public static int cardview_shadow_start_color = 0x7f06002e;

    private color() {}
  }

  public static final class dimen {
    public static int cardview_compat_inset_shadow = 0x7f070057;

    public static int cardview_default_elevation = 0x7f070058;

    public static int cardview_default_radius = 0x7f070059;

    private dimen() {}
  }

  public static final class style {
    public static int Base_CardView = 0x7f120010;

    public static int CardView = 0x7f1200ee;

    public static int CardView_Dark = 0x7f1200ef;

    public static int CardView_Light = 0x7f1200f0;

    private style() {}
  }

  public static final class styleable {
    public static int[] CardView = {
      0x0101013f,
      0x01010140,
      0x7f040083,
      0x7f040084,
      0x7f040085,
      0x7f040087,
      0x7f040088,
      0x7f040089,
      0x7f0400e8,
      0x7f0400e9,
      0x7f0400eb,
      0x7f0400ec,
      0x7f0400ee
    };

    public static int CardView_android_minHeight = 1;

    public static int CardView_android_minWidth = 0;

    public static int CardView_cardBackgroundColor = 2;

    public static int CardView_cardCornerRadius = 3;

    public static int CardView_cardElevation = 4;

    public static int CardView_cardMaxElevation = 5;

    public static int CardView_cardPreventCornerOverlap = 6;

    public static int CardView_cardUseCompatPadding = 7;

    public static int CardView_contentPadding = 8;

    public static int CardView_contentPaddingBottom = 9;

    public static int CardView_contentPaddingLeft = 10;

    public static int CardView_contentPaddingRight = 11;

    public static int CardView_contentPaddingTop = 12;

    private styleable() {}
  }
}

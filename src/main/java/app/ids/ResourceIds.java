package app.ids;

/**
 * Resource id constants; their numeric values are used exactly as written.
 */
public final class ResourceIds {
    public static final int firstResId = 2131230804;
    public static final int secondResId = 2131230855;

    public static final int thirdResId = 2131230893;
}

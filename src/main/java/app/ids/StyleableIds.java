package app.ids;

public final class StyleableIds {
    /**
     * Each array lists attribute ids in the order their indices are read, so reordering an entry
     * shifts every index after it.
     */
    public static final int layoutAttrs[] = { 16843173, 16843551, 2130903081 };
    public static final int iconAttrs[] = { 16842755, 16842961 };
    public static final int pairAttrs[] = { 16843173, 16844052 };
    public static final int viewAttrs[] = {16842755, 16842960, 16842961};
    public static final int textAttrs[] = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903165, 2130903174, 2130903175, 2130903176, 2130903308};
    public static final int sliderAttrs[] = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int inputAttrs[] = {2130903167, 2130903168, 2130903169, 2130903170, 2130903171, 2130903172, 2130903173};

    /**
     * Plain int codes, where 0 is the none value in both groups.
     */
    public static final int orientationNone = 0;
    public static final int orientationFirst = 1;

    public static final int modeNone = 0;
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
}

package tv.pandora.plup.data;

/**
 * A camera effect of the broadcast effect menu: key is stored as the chosen filter, sort is the
 * effect number handed to the broadcaster, onImage/offImage are drawables for the selected and
 * plain states, isNew 1 shows a "new" badge.
 */
public class EffectInfo {
    private String key;
    private int sort;
    private String name;
    /**
     * onImage and offImage are drawable resource ids, not paths or URLs.
     */
    private int onImage;
    private int offImage;
    private int isNew;

    public EffectInfo(String key, int sort, String name, int onImage, int offImage) {
        // Five-argument form: isNew is 0, so no "new" badge is shown.
        this(key, sort, name, onImage, offImage, 0);
    }

    public EffectInfo(String key, int sort, String name, int onImage, int offImage, int isNew) {
        this.key = key;
        this.sort = sort;
        this.name = name;
        this.onImage = onImage;
        this.offImage = offImage;
        this.isNew = isNew;
    }

    public String getKey() {
        return key;
    }

    public int getSort() {
        return sort;
    }

    public String getName() {
        return name;
    }

    public int getOnImage() {
        return onImage;
    }

    public int getOffImage() {
        return offImage;
    }

    public int getIsNew() {
        return isNew;
    }
}

package tv.pandora.plup.data;

/**
 * What is written under "user/<uid>/mysubscribers/<friend uid>": the friend's name and image.
 */
public class SubscriberInfoAdd {
    /**
     * Both fields stay null until set and are written as they are.
     */
    private String displayName;
    private String imgPath;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}

package tv.pandora.plup.data;

/**
 * One row of a ranking list: the user's uid and place, read from "ranking/<period>/<country>".
 * name and imgPath stay null until known; callers then fall back to the cached profile.
 */
public class RankingInfo {
    private String uid;
    /**
     * name and imgPath have no setters, so they are left null unless filled when the row is read.
     */
    private String name;
    private String imgPath;
    private String country;
    private long ranking;
    /**
     * -1 until the user's like count has been loaded.
     */
    public long like = -1;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public long getRanking() {
        return ranking;
    }

    public void setRanking(long ranking) {
        this.ranking = ranking;
    }
}

package tv.pandora.plup.data;

/**
 * One row of a country list (code, name, flag image); the invite lists reuse it for users, with
 * the uid as code. isCheck marks a selected row.
 */
public class CountryData {
    private String code;
    private String name;
    private String img;
    /**
     * Starts false; only setIsCheck changes it, so a new row is unselected.
     */
    private boolean isCheck;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}

package tv.pandora.plup.data;

import java.util.ArrayList;

/**
 * One section of the star/item payment list: type is "default_item", "custom_item",
 * "custom_star", "line" or "text"; text is the heading of a "text" row.
 */
public class PaymentArrayType {
    private String type;
    /**
     * Null for rows made with the one-argument constructor.
     */
    private String text;
    /**
     * Both lists stay null until set; neither constructor fills them.
     */
    private ArrayList<PaymentItemType> dataItem;
    private ArrayList<PaymentStarStyle> dataStar;

    public PaymentArrayType(String type) {
        this.type = type;
    }

    public PaymentArrayType(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public ArrayList<PaymentItemType> getDataItem() {
        return dataItem;
    }

    public void setDataItem(ArrayList<PaymentItemType> dataItem) {
        this.dataItem = dataItem;
    }

    public ArrayList<PaymentStarStyle> getDataStar() {
        return dataStar;
    }

    public void setDataStar(ArrayList<PaymentStarStyle> dataStar) {
        this.dataStar = dataStar;
    }
}

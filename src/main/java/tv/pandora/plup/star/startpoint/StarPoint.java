/*
 * Mutable holder for one displayed point: identity and text fields, a point value and a type,
 * position and size, a color, and three drawables. The drawable and color fields are not private,
 * so same-package code can read them directly. It has no behavior beyond getters and setters.
 */
package tv.pandora.plup.star.startpoint;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class StarPoint { 
	
	/**
	 * Strings start empty, so getters return "" rather than null until set; the setters accept any
	 * value, including null.
	 */
	private String userid = "";
	private String displayName = "";
	private String desc = "";
	private int point = 0;
	private int type = 0;
	
	private int x = 0, y = 0;
	/**
	 * Size defaults to 100 by 100 until set.
	 */
	private int width = 100;
	private int height = 100;
	
	Drawable drawable = null;
	Drawable drawableBg = null;
	Drawable drawableText = null;
	/**
	 * A six-digit hex string parses to a fully opaque color.
	 */
	int color = Color.parseColor("#ffc90e");
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	public Drawable getDrawable_bg() {
		return drawableBg;
	}
	public void setDrawable_bg(Drawable drawable_bg) {
		this.drawableBg = drawable_bg;
	}
	public Drawable getDrawable_text() {
		return drawableText;
	}
	public void setDrawable_text(Drawable drawable_text) {
		this.drawableText = drawable_text;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}

	public StarPoint(){
	}
}

/*
 * Holds a notice's subject, contents and time, passes them through a Parcel after the BaseData
 * part in that order, and formats the time as a short month/day label.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;

public class NoticeInfo extends BaseData{
	private String contents ;
	private String subject;
	private long time;
	public NoticeInfo(){}
	public NoticeInfo(String subject,String content, long time)
	{
		this.subject = subject;
		this.contents = content;
		this.time = time;
	}
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeString(subject);  
    	dest.writeString(contents);  
        dest.writeLong(time);  
    }
    @Override
    public void readFromParcel(Parcel src) {
    	super.readFromParcel(src);
    	subject = src.readString();
        contents =src.readString();  
        time =src.readLong();
    }
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContents() {
		return contents;
	}
	public void setContents(String contents) {
		this.contents = contents;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	
	/**
	 * Treats time as epoch milliseconds and formats it as MM/dd in the default locale and time
	 * zone, so time 0 in a UTC zone gives "01/01". Any formatting exception yields an empty string
	 * instead of propagating.
	 */
	@JsonIgnore
	public String getTimeStr()
    {
    	String time_str = "";
        SimpleDateFormat df = new SimpleDateFormat("MM/dd");
        try
		{
        	time_str= df.format(Long.valueOf(time));
        }
		catch (Exception ex)
		{
				
        }  
    	return time_str;
    }
}

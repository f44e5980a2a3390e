/*
 * Describes one payment item, filled either by setters or from a JSON object whose keys match the
 * field names. The JSON constructor reads each key independently, so a missing, null or mistyped
 * key leaves that field at its default while the others still load. setImagePathLocaPath downloads
 * an image for the item into a folder named after its id and reports the saved path through a
 * callback.
 */
package tv.pandora.plup.data;

import android.content.Context;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.star.startpoint.ImageDownloader;

public class PaymentItemType
{
	/**
	 * String fields default to empty strings rather than null, so an item built from sparse JSON
	 * still returns non-null text.
	 */
	String id = "";
	String name = "";
	String desc = "";
	String icon_l = "";
	String icon_s = "";
	String webp_h = "";
	String webp_v = "";
	long point = 1;
	/**
	 * view is read with getInt, so a JSON value that org.json cannot convert to an int throws and
	 * leaves it at 0.
	 */
	int view = 0;
	String country = "";
	long chattype = 2;
	String align = "center";
	long playtime = 3;
	long orderby = 1;
	boolean isSeleted = false;
	long weight = 2;

	public PaymentItemType()
	{
	}
	
	@JsonIgnore
	public PaymentItemType(Context context,JSONObject json)
	{
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// keeps the default.
		if (!json.isNull("id"))
		{
			try
			{
				this.id = json.getString("id");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("webp_h"))
		{
			try
			{
				this.webp_h = json.getString("webp_h");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("webp_v"))
		{
			try
			{
				this.webp_v = json.getString("webp_v");
			}
			catch (JSONException e)
			{

			}
		}

		if (!json.isNull("icon_l"))
		{
			try
			{
				this.icon_l = json.getString("icon_l");
			}
			catch (JSONException e)
			{

			}
		}

		if (!json.isNull("icon_s"))
		{
			try
			{
				this.icon_s = json.getString("icon_s");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("desc"))
		{
			try
			{
				this.desc = json.getString("desc");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("name"))
		{
			try
			{
				this.name = json.getString("name");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("view"))
		{
			try
			{
				this.view = json.getInt("view");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("point"))
		{
			try
			{
				// Point is held to at least 1 when read from JSON: 0 or -5 become 1, while 3 stays
				// 3. setPoint stores its argument without this bound.
				this.point = json.getLong("point");
				if(this.point<1)
					this.point = 1;
			}
			catch (JSONException e)
			{

			}
		}

		if (!json.isNull("country"))
		{
			try
			{
				this.country = json.getString("country");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("chattype"))
		{
			try
			{
				// chattype is stored as read, with no bound, unlike the field of the same name in
				// PaymentStarStyle.
				this.chattype = json.getLong("chattype");
			}
			catch (JSONException e)
			{

			}
		}

		if (!json.isNull("align"))
		{
			try
			{
				this.align = json.getString("align");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("playtime"))
		{
			try
			{
				this.playtime = json.getLong("playtime");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("orderby"))
		{
			try
			{
				this.orderby = json.getLong("orderby");
			}
			catch (JSONException e)
			{

			}
		}
		if (!json.isNull("weight"))
		{
			try
			{
				this.weight = json.getLong("weight");
			}
			catch (JSONException e)
			{

			}
		}
	}
	
	
	@JsonIgnore
	public void setImagePathLocaPath(Context context,String url,final OnResultPath cb)
	{
		// Any exception while building the path or starting the downloader is swallowed, and cb is
		// then never called.
		try
		{
			File profileFile = PlupConfig.PlupPreferences.getProfileFile(context);
			// The target folder is <profile>/itemstypes/<id>. With id "7" and a url ending in
			// "/a/b.webp", the file is saved as <profile>/itemstypes/7/b.webp, because only the
			// last path segment of url is kept.
			File stylePath = new File(profileFile.getAbsolutePath() + "/itemstypes/"+this.id);
			if(!stylePath.exists())
			{
				stylePath.mkdirs();
			}
			File path = new File(url);
			new ImageDownloader( url, stylePath.getAbsolutePath()+"/"+path.getName(),new ImageDownloader.ImageListener()
			{
				@Override
				public void result(String returnFileList)
				{
                    
					// The callback is optional; a null cb still lets the download run.
					if(cb!=null)
						cb.result(returnFileList);
				}
			}).start();
			

		}catch (Exception e){
			
		}
	}

	/**
	 * Package-private callback type, so only code in this package can implement it for
	 * setImagePathLocaPath.
	 */
	interface OnResultPath {
		void result(String path) ;
	}
	
	
	
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDesc()
	{
		return desc;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	public String getIcon_l()
	{
		return icon_l;
	}
	public void setIcon_l(String icon_l)
	{
		this.icon_l = icon_l;
	}
	public String getIcon_s()
	{
		return icon_s;
	}
	public void setIcon_s(String icon_s)
	{
		this.icon_s = icon_s;
	}
	public String getWebp_h()
	{
		return webp_h;
	}
	public void setWebp_h(String webp_h)
	{
		this.webp_h = webp_h;
	}
	public String getWebp_v()
	{
		return webp_v;
	}
	public void setWebp_v(String webp_v)
	{
		this.webp_v = webp_v;
	}
	public long getPoint()
	{
		return point;
	}
	public void setPoint(long point)
	{
		this.point = point;
	}
	public int getView()
	{
		return view;
	}
	public void setView(int view)
	{
		this.view = view;
	}
	public String getCountry()
	{
		return country;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public long getChattype()
	{
		return chattype;
	}
	public void setChattype(long chattype)
	{
		this.chattype = chattype;
	}
	public String getAlign()
	{
		return align;
	}
	public void setAlign(String align)
	{
		this.align = align;
	}
	public long getPlaytime()
	{
		return playtime;
	}
	public void setPlaytime(long playtime)
	{
		this.playtime = playtime;
	}
	public long getOrderby()
	{
		return orderby;
	}
	public void setOrderby(long orderby)
	{
		this.orderby = orderby;
	}
	public boolean isSeleted()
	{
		return isSeleted;
	}
	public void setIsSeleted(boolean isSeleted)
	{
		this.isSeleted = isSeleted;
	}
	public long getWeight()
	{
		return weight;
	}
	public void setWeight(long weight)
	{
		this.weight = weight;
	}

}

/*
 * Describes one star style for payment, set either from setters or from a JSON object whose keys
 * mostly match the field names. The JSON constructor reads each key on its own and swallows
 * JSONException, so a bad key leaves only that field at its default. Besides parsing, it starts a
 * download of the image URLs under "img" into a folder named after the style, and the listener
 * appends the saved local paths to phone_path. The chattype and point bounds are applied both in
 * that constructor and in their setters.
 */
package tv.pandora.plup.data;

import android.content.Context;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.star.startpoint.MultiImageDownloader;

public class PaymentStarStyle
{

	/**
	 * Defaults to 100000, the lowest nonzero value the chattype bound allows.
	 */
	long chattype = 100000;
	String name = "";
	String desc = "";
	String style = "";
	int point = 1;
	int size_height=30;// 기본30dp
	int size_width=30;
	String view = "on";
	
	/**
	 * path holds the image URLs from JSON; phone_path collects the local files the downloader
	 * reports for them.
	 */
	ArrayList<String> path = new ArrayList<String>();
	ArrayList<String> phone_path = new ArrayList<String>();
	String shopimg_2000 = "";
	String shopimg_5000 = "";
	String shopimg_10000 = "";
	String shopimg_50000 = "";
	String shopimg_100000 = "";
	String shopimg_2 = "";
	String shopimg_rocket = "";
	String shopimg_human = "";
	String shopimg_bg = "";
	String shopimg_bg_popup = "";
	String video_seleted_img = "";
	/**
	 * Both dates stay -1 when the JSON omits them.
	 */
	long dateend = -1;
	long datestart = -1;
	long orderby = 1;
	boolean isSeleted = false;
	long weight = 2;

	public PaymentStarStyle()
	{
	}

	@JsonIgnore
	public PaymentStarStyle(Context context, JSONObject json)
	{

		
		if (!json.isNull("chattype"))
		{
			try
			{
				this.chattype = json.getLong("chattype");
				// Any nonzero chattype below 100000 is raised to 100000, while 0 is kept. For
				// example, 500 and -3 both become 100000, 0 stays 0, and 250000 stays 250000.
				if(chattype!=0 && chattype<100000)
					chattype=100000;
			}
			catch (JSONException e)
			{
			}
		}

		// style must be read before the "img" block below, since it names the download folder. If
		// style were read after that block, images would go to <profile>/starstyle with an empty
		// style.
		if (!json.isNull("style"))
		{
			try
			{
				this.style = json.getString("style");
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
				this.view = json.getString("view");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("point"))
		{
			try
			{
				this.point = json.getInt("point");
				// Negative points become 0, so here 0 is allowed, unlike PaymentItemType, which
				// keeps at least 1.
				if(this.point<0)
					this.point = 0;
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("size"))
		{
			try
			{
				// Height and width come from size.dp. Without a dp object both stay 30, and if
				// height reads but width throws, the new height is kept with the default width.
				JSONObject json_size = json.getJSONObject("size");
				if (!json_size.isNull("dp"))
				{
					JSONObject json_dp = json_size.getJSONObject("dp");
					this.size_height = json_dp.getInt("height");
					this.size_width = json_dp.getInt("width");
				}
			}
			catch (JSONException e)
			{
			}
		}
		
		if (!json.isNull("img"))
		{
			try
			{
				JSONArray json_img = json.getJSONArray("img");
				// URLs are appended in array order. A JSONException stops the loop but keeps the
				// entries already added, and the download below still runs with them, even when
				// the list is empty.
				for (int i = 0; i < json_img.length(); i++)
				{
					path.add(json_img.getString(i));
				}
			}
			catch (JSONException e)
			{
			}
			
			// Any exception while preparing the folder or starting the download is swallowed,
			// leaving phone_path empty.
			try
			{
				File profileFile = PlupConfig.PlupPreferences.getProfileFile(context);
				// The folder is <profile>/starstyle/<style>, created with its parents when
				// missing, and passed on with a trailing slash.
				File stylePath = new File(profileFile.getAbsolutePath() + "/starstyle/"+this.style);
				if(!stylePath.exists())
				{
					stylePath.mkdirs();
				}
				
				new MultiImageDownloader( path, stylePath.getAbsolutePath()+"/",new MultiImageDownloader.ImageListListener()
				{
					@Override
					public void result(ArrayList<String> returnFileList)
					{
						// phone_path grows only when the listener reports, so callers should not
						// assume it is filled when the constructor returns. Repeated reports add
						// to the list rather than replace it.
						phone_path.addAll(returnFileList);
					}
				}).start();
				

			}catch (Exception e){
				
			}
		}
		if (!json.isNull("dateend"))
		{
			try
			{
				this.dateend = json.getLong("dateend");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("datestart"))
		{
			try
			{
				this.datestart = json.getLong("datestart");
			}
			catch (JSONException e)
			{
			}
		}

		if (!json.isNull("shopimg_2000"))
		{
			try
			{
				this.shopimg_2000 = json.getString("shopimg_2000");
			}
			catch (JSONException e)
			{
			}
		}

		if (!json.isNull("shopimg_5000"))
		{
			try
			{
				this.shopimg_5000 = json.getString("shopimg_5000");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("shopimg_10000"))
		{
			try
			{
				this.shopimg_10000 = json.getString("shopimg_10000");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("shopimg_50000"))
		{
			try
			{
				this.shopimg_50000 = json.getString("shopimg_50000");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("shopimg_100000"))
		{
			try
			{
				this.shopimg_100000 = json.getString("shopimg_100000");
			}
			catch (JSONException e)
			{
			}
		}

		if (!json.isNull("shopimg_2"))
		{
			try
			{
				this.shopimg_2 = json.getString("shopimg_2");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("shopimg_rocket"))
		{
			try
			{
				this.shopimg_rocket = json.getString("shopimg_rocket");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("shopimg_human"))
		{
			try
			{
				this.shopimg_human = json.getString("shopimg_human");
			}
			catch (JSONException e)
			{
			}
		}

		if (!json.isNull("shopimg_bg"))
		{
			try
			{
				this.shopimg_bg = json.getString("shopimg_bg");
			}
			catch (JSONException e)
			{
			}
		}
		if (!json.isNull("shopimg_bg_popup"))
		{
			try
			{
				this.shopimg_bg_popup = json.getString("shopimg_bg_popup");
			}
			catch (JSONException e)
			{
			}
		}

		if (!json.isNull("video_seleted_img"))
		{
			try
			{
				this.video_seleted_img = json.getString("video_seleted_img");
			}
			catch (JSONException e)
			{
			}
		}
		// orderby and weight are stored as read, with no bound.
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

	public long getChattype()
	{
		return chattype;
	}

	/**
	 * Applies the same bound as the JSON constructor, so setChattype(1) stores 100000.
	 */
	public void setChattype(long chattype)
	{
		this.chattype = chattype;
		if(this.chattype!=0 && this.chattype<100000)
			this.chattype=100000;
		
	}

	public ArrayList<String> getPhone_path()
	{
		return phone_path;
	}

	/**
	 * The download listener reads this field when it reports, so a list set here before the report
	 * receives the downloaded paths.
	 */
	public void setPhone_path(ArrayList<String> phone_path)
	{
		this.phone_path = phone_path;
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

	public String getStyle()
	{
		return style;
	}

	public void setStyle(String style)
	{
		this.style = style;
	}

	public int getPoint()
	{
		return point;
	}

	/**
	 * Applies the same lower bound of 0 as the JSON constructor.
	 */
	public void setPoint(int point)
	{
		this.point = point;
		if(this.point<0)
			this.point = 0;
	}

	public int getSize_height()
	{
		return size_height;
	}

	public void setSize_height(int size_height)
	{
		this.size_height = size_height;
	}

	public int getSize_width()
	{
		return size_width;
	}

	public void setSize_width(int size_width)
	{
		this.size_width = size_width;
	}

	public String getView()
	{
		return view;
	}

	public void setView(String view)
	{
		this.view = view;
	}

	public ArrayList<String> getPath()
	{
		return path;
	}

	/**
	 * Replacing path does not start a download or change phone_path.
	 */
	public void setPath(ArrayList<String> path)
	{
		this.path = path;
	}

	public long getDateend()
	{
		return dateend;
	}

	public void setDateend(long dateend)
	{
		this.dateend = dateend;
	}

	public long getDatestart()
	{
		return datestart;
	}

	public void setDatestart(long datestart)
	{
		this.datestart = datestart;
	}

	public String getShopimg_2000()
	{
		return shopimg_2000;
	}

	public void setShopimg_2000(String shopimg_2000)
	{
		this.shopimg_2000 = shopimg_2000;
	}

	public String getShopimg_5000()
	{
		return shopimg_5000;
	}

	public void setShopimg_5000(String shopimg_5000)
	{
		this.shopimg_5000 = shopimg_5000;
	}

	public String getShopimg_10000()
	{
		return shopimg_10000;
	}

	public String getShopimg_2()
	{
		return shopimg_2;
	}

	public void setShopimg_2(String shopimg_2)
	{
		this.shopimg_2 = shopimg_2;
	}

	public void setShopimg_10000(String shopimg_10000)
	{
		this.shopimg_10000 = shopimg_10000;
	}

	public String getShopimg_50000()
	{
		return shopimg_50000;
	}

	public void setShopimg_50000(String shopimg_50000)
	{
		this.shopimg_50000 = shopimg_50000;
	}

	public String getShopimg_100000()
	{
		return shopimg_100000;
	}

	public void setShopimg_100000(String shopimg_100000)
	{
		this.shopimg_100000 = shopimg_100000;
	}

	public String getShopimg_rocket()
	{
		return shopimg_rocket;
	}

	public void setShopimg_rocket(String shopimg_rocket)
	{
		this.shopimg_rocket = shopimg_rocket;
	}

	public String getShopimg_human()
	{
		return shopimg_human;
	}

	public void setShopimg_human(String shopimg_human)
	{
		this.shopimg_human = shopimg_human;
	}

	public String getShopimg_bg()
	{
		return shopimg_bg;
	}

	public void setShopimg_bg(String shopimg_bg)
	{
		this.shopimg_bg = shopimg_bg;
	}

	public String getShopimg_bg_popup()
	{
		return shopimg_bg_popup;
	}

	public void setShopimg_bg_popup(String shopimg_bg_popup)
	{
		this.shopimg_bg_popup = shopimg_bg_popup;
	}

	public String getVideo_seleted_img()
	{
		return video_seleted_img;
	}

	public void setVideo_seleted_img(String video_seleted_img)
	{
		this.video_seleted_img = video_seleted_img;
	}

	/**
	 * isSeleted is not read from JSON; it starts false and changes only through setIsSeleted.
	 */
	public boolean isSeleted()
	{
		return isSeleted;
	}

	public void setIsSeleted(boolean isSeleted)
	{
		this.isSeleted = isSeleted;
	}

	public long getOrderby()
	{
		return orderby;
	}

	public void setOrderby(long orderby)
	{
		this.orderby = orderby;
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

/*
 * Downloads a list of URLs on a background thread into files named localPath_N.png, then calls the
 * listener once with the absolute paths that succeeded. Existing non-empty files are reused
 * without a request, and any URL that fails is skipped silently. Through run, the listener
 * receives this instance's own resultFiles list.
 */
package tv.pandora.plup.star.startpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MultiImageDownloader extends Thread {
	String localPath;
	ImageListListener callback;
	ArrayList<String> serverUrls;
	ArrayList<String> resultFiles = new ArrayList<String>();
	
	public interface ImageListListener {
		void result(ArrayList<String> path);
	}
	
	
	public MultiImageDownloader(ArrayList<String> path, String local, ImageListListener back){
		serverUrls = path;
		localPath = local;
		callback = back;
		resultFiles.clear();
		
	}
	@Override
	public void run() {
		download(serverUrls, localPath, resultFiles, callback);
	}
	
	/**
	 * Synchronized on this class, so calls run one at a time; this lock is separate from
	 * ImageDownloader's.
	 */
	public static synchronized void download(ArrayList<String> serverUrls, String localPath,  ArrayList<String> returnFileList, ImageListListener callback){
		int imageNo = 0;
		for (String serverUrl : serverUrls) {
			try{
			// The index grows for every URL, failed or not, so each URL keeps its own slot number.
			File file = new File(localPath+"_"+(imageNo++)+".png");
			if(!file.exists() || file.length() <= 0){
				URL url = new URL(serverUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	
					int fileLength = urlConnection.getContentLength();
					// content length is -1 when the server does not send one
					byte[] data = new byte[fileLength > 0 ? Math.min(fileLength, 8192) : 8192];
					InputStream istream = urlConnection.getInputStream();
					FileOutputStream output = new FileOutputStream(file);
					int len = 0;
					long total = 0;
					try {
						while ((len = istream.read(data)) > 0){
							output.write(data, 0, len);
							total += len;
						}
						// A truncated body throws, and the catch deletes the partial file so a
						// later run fetches it again.
						if (fileLength > 0 && total < fileLength)
							throw new IOException("incomplete download");
					} catch (IOException e) {
						output.close();
						file.delete();
						istream.close();
						throw e;
					}
					istream.close();
					output.close();
					urlConnection.disconnect();
				 }
				// Only successes are added, so list positions can drift from slot numbers: if the
				// second of three URLs fails, the list holds _0 and _2.
				returnFileList.add( file.getAbsolutePath());
			}catch(MalformedURLException e){
			}catch(IOException e){
			}
			
		}
		if(callback != null)
			callback.result(returnFileList);
	}
}

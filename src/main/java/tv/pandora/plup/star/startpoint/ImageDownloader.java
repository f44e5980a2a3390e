/*
 * Fetches one URL into a local file on a background thread and reports the file's absolute path to
 * a listener. It skips the network when the file already exists with content. Failures are
 * swallowed and the listener is still called, receiving the empty string. The static method is
 * synchronized on the class, so downloads through it run one at a time.
 */
package tv.pandora.plup.star.startpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader extends Thread {
	String serverUrl;
	String localPath;
	String resultPath = "";
	ImageListener callback;
	
	public interface ImageListener {
		void result(String path);
	}
	
	
	public ImageDownloader(String path, String local, ImageListener back){
		serverUrl = path;
		localPath = local;
		callback = back;
		resultPath = "";
		
	}
	@Override
	public void run() {
		download(serverUrl, localPath, resultPath, callback);
	}
	
	public static synchronized void download(String serverUrl, String localPath,  String returnFileList, ImageListener callback){
		int imageNo = 0;
		try{
		File file = new File(localPath);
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
					// A short body, for example 900 of 1000 bytes, counts as a failure; the catch
					// deletes the partial file so the next call downloads again.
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
			imageNo++;
			returnFileList =  file.getAbsolutePath();
		}catch(MalformedURLException e){
		}catch(IOException e){
		}
		if(callback != null)
			callback.result(returnFileList);
	}
	

}

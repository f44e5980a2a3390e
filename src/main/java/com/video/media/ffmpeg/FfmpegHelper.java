/*
 * Runs a bundled ffmpeg executable as a child process to make and convert video files on the
 * device. extractFfmpeg picks an asset build that matches the CPU, copies it into the app's files
 * directory, makes it executable and returns its path, which setVideoFile, setWatwerMark and gogo
 * put first in the argument list; convertToMp4 takes the path from its caller instead. Each run
 * reads ffmpeg's stderr to the end, so the call blocks until the process closes that stream.
 * Progress goes to a ConvertCallback, and a non-empty output file triggers a media-scanner
 * broadcast. getUrlFileConvertMp4 reposts callback events onto a Handler.
 */
package com.video.media.ffmpeg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class FfmpegHelper {

    /**
     * Used here only as the log tag; extractFfmpeg sets the executable's file name separately.
     */
    private static String binaryName = "ffmpeg";

    /**
     * resultStart gets a duration string, resulting gets either a raw stderr line or a progress
     * time, and result is the final event, fired after success or failure.
     */
    public static interface ConvertCallback {
        public void resultStart(String duration);
        public void resulting(String line);
        public void result();
    }
    

    /**
     * Ensures the binary is extracted and runs it with -version, collecting stderr into a local
     * string that is not returned. Unlike the other entry points, it lets exec and read
     * IOExceptions reach the caller.
     */
    public void gogo(Context context) throws IOException {

        String finals = "";
        String setupFFMPEG = extractFfmpeg(context);
        ArrayList<String> cmdMaxRtmp = new ArrayList<String>();
        cmdMaxRtmp.add(setupFFMPEG);
        cmdMaxRtmp.add("-version");

        String[] aryMaxRtmp = new String[cmdMaxRtmp.size()];
        aryMaxRtmp = cmdMaxRtmp.toArray(aryMaxRtmp);

        Process pMaxRTmp = Runtime.getRuntime().exec(aryMaxRtmp);
        String line;

        BufferedReader in = new BufferedReader(new InputStreamReader(
                pMaxRTmp.getErrorStream()));

        while ((line = in.readLine()) != null) {
            finals += "\n" + line;
        }
        in.close();
    }


    /**
     * Turns the still image f and the audio file sounx into a two-second H.264 video at videox,
     * rotated to match the image's EXIF orientation. All errors are swallowed; cb.result() still
     * fires afterwards.
     */
    public static void setVideoFile(Context context, File f, File videox, File sounx,
            ConvertCallback cb) {

        try {
            // getExifRotation returns -1 for unsupported orientations or unreadable EXIF; that
            // value matches no branch below, so transpose stays empty and no rotation is applied.
            int Rotation = getExifRotation(f.getAbsolutePath());
            Log.e(binaryName, "Rotation : " + Rotation);

            String transpose = "";
            // Each fragment starts with a comma so it can be appended to the scale filter in the
            // same -vf chain. transpose=1 turns the frame 90 degrees clockwise, transpose=2 turns
            // it counterclockwise, and vflip plus hflip turns it 180 degrees.
            if (Rotation == 0) {
                transpose = "";
            } else if (Rotation == 90) {
                transpose = ",transpose=1";
            } else if (Rotation == 180) {
                transpose = ",vflip,hflip";
            } else if (Rotation == 270) {
                transpose = ",transpose=2";
            }

            String setupFFMPEG = extractFfmpeg(context);
            Log.e(binaryName, "setVideoFile setupFFMPEG : " + setupFFMPEG);

            // -loop 1 repeats the single image and -t 2 stops output after two seconds; audio is
            // copied without re-encoding. The scale sets the longer side to 640 and rounds the
            // other side to an even number: 1920x1080 gives width 640 and height
            // trunc(640/1.777/2)*2 = 360, and 1080x1920 gives 360x640. Scaling happens before the
            // transpose, so the landscape test sees the unrotated size.
            String[] complexCommand = {
                    setupFFMPEG,
                    "-loop",
                    "1",
                    "-i",
                    f.getAbsolutePath(),
                    "-i",
                    sounx.getAbsolutePath(),
                    "-c:v",
                    "libx264",
                    "-pix_fmt",
                    "yuv420p",
                    "-c:a",
                    "copy",
                    "-t",
                    "2",
                    "-vf",
                    "scale='if(gt(iw,ih),640,trunc(oh*a/2)*2)':'if(gt(iw,ih),trunc(ow/a/2)*2,640)'" + transpose,

                    videox.getAbsolutePath()
            };

            // The arguments go in as an array with no shell, so file paths are not split on
            // spaces.
            Process p = Runtime.getRuntime().exec(complexCommand);
            String line;
            String finals = "";

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));

            // Reading stderr to end of stream also serves as the wait for ffmpeg to finish; each
            // raw line is forwarded.
            while ((line = in.readLine()) != null) {
                finals += "\n" + line;
                Log.e("mun", "xxx1:" + line);
                if (cb != null)
                    cb.resulting(line);
            }
            in.close();

            if (videox != null && videox.exists() && videox.length() > 0) {
                Intent localIntent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + videox.getAbsolutePath()));
                context.sendBroadcast(localIntent);
            }

        } catch (Throwable t) {
        }

        // This sits outside the try, so it runs whether the conversion succeeded or threw.
        if (cb != null)
            cb.result();
    }

    /**
     * Overlays the image water over the whole frame of video f and writes the downscaled result to
     * saveP, with ".avi" appended for inputs not named .mp4. It then makes a thumbnail. Ffmpeg
     * runs twice: first as a probe to read the rotation metadata, then for the overlay itself.
     */
    @SuppressLint("NewApi")
    public static void setWatwerMark(Context context, File f, String saveP,
            File water, int width_src, int height_src, ConvertCallback cb) {

        try {

            Log.e(binaryName, "f:" + f.getAbsolutePath());
            Log.e(binaryName, "waterImage:" + water.getAbsolutePath());
            Log.e(binaryName, "newFilePath:" + saveP);
            Log.e(binaryName, "width:" + width_src);
            Log.e(binaryName, "height:" + height_src);

            String setupFFMPEG = extractFfmpeg(context);
            Log.e(binaryName, "setWatwerMark setupFFMPEG : " + setupFFMPEG);

            // With an input and no output, ffmpeg prints the stream information to stderr and
            // exits; that text is parsed below.
            String[] complexCommandz = { setupFFMPEG, "-i", "" + f.getAbsolutePath() };


            Process pz = Runtime.getRuntime().exec(complexCommandz);
            String linez;
            String finalsz = "";

            BufferedReader inz = new BufferedReader(new InputStreamReader(
                    pz.getErrorStream()));
            String rotate = "";
            while ((linez = inz.readLine()) != null) {
                finalsz += "\n" + linez;
                Log.e("mun", "xxx0:" + linez);

                // This expects a metadata line like "rotate : 90". Splitting on ':' leaves " 90"
                // in z[1], which is trimmed later. If several lines match, the last one wins.
                if (linez.trim().startsWith("rotate")) {
                    String[] z = linez.split(":");
                    if (z != null && z.length > 1) {
                        rotate = z[1];
                        Log.e("xxx", "rotate:" + rotate.trim());

                    }
                }

            }

            inz.close();

            int width = width_src;
            int height = height_src;

            String transpose = "";

            // ro stays 0 when no rotate line was found or the value does not parse as an integer.
            int ro = 0;
            if (!"".equals(rotate.trim())) {

                try {
                    ro = Integer.parseInt(rotate.trim());
                } catch (Exception e) {
                }
            }

            // ori_ro keeps the source rotation, reduced by 360 once, for the thumbnail. ro is
            // adjusted separately for the watermark.
            int ori_ro = ro;
            if (ori_ro >= 360) {
                ori_ro = ori_ro - 360;
            }

            // 90 and 270 are swapped by adding 180: 90 becomes 270, and 270 becomes 450 and then
            // 90. 0 and 180 stay as they are. A non-right angle such as 45 becomes 225, matches no
            // branch, and gets no transpose.
            if (ro != 0 && ro != 180) {

                ro = ro + 180;
            }
            if (ro >= 360) {
                ro = ro - 360;
            }

            try {
                // For quarter turns the watermark is rotated, and the target width and height are
                // swapped so it still fills the frame. For example, rotate 90 with 720x1280 gives
                // ro 270, transpose=2 and a scale of 1280:720.
                if (ro == 0) {
                    transpose = "";
                } else if (ro == 90) {
                    transpose = " [watermark] transpose=1 [watermark];";
                    int w = width_src;
                    int h = height_src;
                    width = h;
                    height = w;
                } else if (ro == 180) {
                    transpose = " [watermark] vflip,hflip [watermark];";

                } else if (ro == 270) {
                    transpose = " [watermark] transpose=2 [watermark];";
                    int w = width_src;
                    int h = height_src;

                    width = h;
                    height = w;
                }
            } catch (Exception e) {
            }

            // The check is exact and case-sensitive, so any extension other than "mp4", including
            // "MP4", selects the .avi branch. A name without a dot leaves the flag false.
            boolean is3gp = false;

            String[] prx = f.getName().split("\\.");
            if (prx != null && prx.length > 1) {

                String extension = prx[prx.length - 1];
                Log.e("xxx", "xxx9:" + extension);
                if (!"mp4".equals(extension.trim()))
                    is3gp = true;
            }


            Process p;

            // Both branches build the same arguments; only the output path differs, because saveP
            // is extended first.
            if (is3gp == true) {
                // The avi branch appends ".avi" to saveP; -y lets ffmpeg overwrite an existing
                // output without asking.
                saveP = saveP + ".avi";
                // The filter graph loads the watermark with movie= and labels it [watermark]. It
                // may rotate it, scales it to width:height as [sizez], overlays it at the top-left
                // of the main input [in], and then applies the same 640-pixel downscale used in
                // setVideoFile.
                String[] complexCommandccc = {
                        setupFFMPEG,
                        "-y",
                        "-i",
                        "" + f.getAbsolutePath(),
                        "-strict",
                        "experimental",

                        "-vf",
                        "movie="
                                + water.getAbsolutePath()
                                + " [watermark];"
                                + transpose
                                + " [watermark] scale=" + width + ":" + height

                                + " [sizez]; [in][sizez] overlay=0:0 [out]; [out] scale='if(gt(iw,ih),640,trunc(oh*a/2)*2)':'if(gt(iw,ih),trunc(ow/a/2)*2,640)'",

                        "" + saveP + ""
                };


                p = Runtime.getRuntime().exec(complexCommandccc);

            } else {
                String[] complexCommand = {
                        setupFFMPEG,
                        "-y",
                        "-i",
                        "" + f.getAbsolutePath(),
                        "-strict",
                        "experimental",

                        "-vf",
                        "movie="
                                + water.getAbsolutePath()
                                + " [watermark];"
                                + transpose
                                + " [watermark] scale=" + width + ":" + height

                                + " [sizez]; [in][sizez] overlay=0:0 [out]; [out] scale='if(gt(iw,ih),640,trunc(oh*a/2)*2)':'if(gt(iw,ih),trunc(ow/a/2)*2,640)'",

                        "" + saveP + ""
                };


                p = Runtime.getRuntime().exec(complexCommand);

            }
            String line;
            String finals = "";

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));

            // Raw stderr lines go to the callback until ffmpeg closes the stream.
            while ((line = in.readLine()) != null) {
                finals += "\n" + line;
                Log.e("mun", "xxx1:" + line);
                if (cb != null)
                    cb.resulting(line);
            }
            in.close();

            // saveP already includes any ".avi" suffix, so this checks the file ffmpeg actually
            // wrote.
            File ffds = new File(saveP);
            if (ffds != null && ffds.exists() && ffds.length() > 0) {
                Intent localIntent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + saveP));
                context.sendBroadcast(localIntent);

                // The thumbnail is rotated by the source's own rotation (ori_ro), not the value
                // adjusted for the watermark.
                createThumbnail(context, saveP, ori_ro);

            }

            Log.e(binaryName, "setWatwerMark end 2");

        } catch (Throwable e) {

            Log.e("mun", "setWatwerMark:" + e.toString());
        }

        Log.e(binaryName, " 끝!");

        // This runs after both success and a caught Throwable, so callers always get a final
        // event.
        if (cb != null)
            cb.result();


    }

    /**
     * Extracts the first frame (-vframes 1) of FilePath into "thum_<name>.png" in the same
     * directory, rotated by rotation. For example, /x/out.mp4 gives /x/thum_out.mp4.png. Any value
     * other than 90, 180 or 270 means no rotation. -y overwrites an existing thumbnail.
     */
    private static void createThumbnail(Context context, String FilePath, int rotation) {



        try {

            String transpose = "";

            if (rotation == 90) {
                transpose = "transpose=1";
            } else if (rotation == 180) {
                transpose = "vflip,hflip";
            } else if (rotation == 270) {
                transpose = "transpose=2";
            }

            Log.e(binaryName, "setthumnail transpose:" + transpose);

            File ff = new File(FilePath);

            if (ff.exists()) {

                String save = ff.getParentFile().getAbsolutePath() + "/thum_"
                        + ff.getName() + ".png";
                Log.e(binaryName, "setthumnail save:" + save);

                String setupFFMPEG = extractFfmpeg(context);
                Log.e(binaryName, "setthumnail setupFFMPEG : " + setupFFMPEG);

                Process p;
                // When there is no rotation, -vf is left out entirely instead of being passed an
                // empty filter.
                if ("".equals(transpose.trim())) {
                    String[] complexCommand = {
                            setupFFMPEG,
                            "-y",
                            "-i",
                            "" + FilePath,
                            "-vframes",
                            "1",
                            "" + save

                    };
                    p = Runtime.getRuntime().exec(complexCommand);
                } else {
                    String[] complexCommand = {
                            setupFFMPEG,
                            "-y",
                            "-i",
                            "" + FilePath,
                            "-vf",
                            "" + transpose,
                            "-vframes",
                            "1",
                            "" + save

                    };


                    p = Runtime.getRuntime().exec(complexCommand);

                }

                String line;
                String finals = "";

                BufferedReader in = new BufferedReader(new InputStreamReader(
                        p.getErrorStream()));

                // Lines are only logged; draining the stream to its end waits for ffmpeg to exit.
                while ((line = in.readLine()) != null) {
                    finals += "\n" + line;
                    Log.e("mun", "xxx4:" + line);

                }
                in.close();

                File ffds = new File(save);
                if (ffds != null && ffds.exists() && ffds.length() > 0) {
                    Intent localIntent = new Intent(
                            "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.parse("file://" + save));
                    context.sendBroadcast(localIntent);
                }

            }
        } catch (Throwable t) {
            // Failures are only logged; the caller is not told through any callback.
            Log.e(binaryName, "setWater2:" + t.toString());

        }

    }

    /**
     * Copies the asset "mp.3gp" to f only if f does not exist yet; an existing file is kept as it
     * is, without comparing it to the asset. f is returned in every case, so after a failed copy
     * it may be missing.
     */
    public static File getDefaultMp3(Context context, File f) {
        AssetManager assetManager = context.getAssets();

        String filename = "mp.3gp";
        OutputStream out = null;
        InputStream in = null;
        String path;

        try {

            in = assetManager.open(filename);
            File outFile = f;
            if (outFile.exists()) {
                path = outFile.getAbsolutePath();
            } else {
                out = new FileOutputStream(outFile);
                copyStream(in, out);
                path = outFile.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(binaryName, "Failed to copy asset file: " + filename, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ign) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ign) {
                }
            }
        }
        return f;

    }

    // 파일url 을 mp4 로 변환
    public static void getUrlFileConvertMp4(final Context context, String FilePath, File save_file,
            String waterf, String ffmpegpath,
            final Handler mHandler,
            final ConvertCallback cb
            ) {

        // Runs the conversion on the calling thread, which blocks until ffmpeg closes stderr. Each
        // event is reposted to mHandler, so cb runs on that handler's thread in the order the
        // events arrived. mHandler must be non-null, because result() is posted even after a
        // failure.
        convertToMp4(context, FilePath, save_file, waterf, ffmpegpath,
                new ConvertCallback() {

                    @Override
                    public void result() {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checking for null inside the Runnable lets callers pass a null
                                // cb.
                                if (cb != null)
                                    cb.result();
                            }
                        });

                    }

                    @Override
                    public void resulting(final String line) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cb != null)
                                    cb.resulting(line);
                            }
                        });

                    }

                    @Override
                    public void resultStart(final String duration) {

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cb != null)
                                    cb.resultStart(duration);
                            }
                        });

                    }
                });
        
        
    }
    
    

    /**
     * Remuxes or converts FilePath into save_file with the binary at ffmpegpath, optionally
     * overlaying the image waterf. It parses stderr into duration and progress events.
     */
    private static void convertToMp4(Context context, String FilePath, File save_file,
            String waterf, String ffmpegpath, ConvertCallback cb) {
        try {

            String setupFFMPEG = ffmpegpath;
            Log.e(binaryName, "getUrlFileConvertMp4 setupFFMPEG : " + setupFFMPEG);

            ArrayList<String> cmdMaxRtmp = new ArrayList<String>();


            cmdMaxRtmp.add(setupFFMPEG);
            cmdMaxRtmp.add("-i");
            cmdMaxRtmp.add("" + FilePath);

            // TextUtils.isEmpty is true for both null and "", so either value skips the second
            // input and the overlay. Otherwise the image is placed 2 pixels from the top-left
            // corner.
            if (!TextUtils.isEmpty(waterf)) {
                cmdMaxRtmp.add("-i");
                cmdMaxRtmp.add("" + waterf);

                cmdMaxRtmp.add("-filter_complex");
                cmdMaxRtmp.add("overlay=2:2");
            }




            // Stream copy is set first. aac_adtstoasc rewrites ADTS AAC audio into the form the
            // MP4 container stores.
            cmdMaxRtmp.add("-c");
            cmdMaxRtmp.add("copy");

            cmdMaxRtmp.add("-bsf:a");
            cmdMaxRtmp.add("aac_adtstoasc");

            cmdMaxRtmp.add("-preset");
            cmdMaxRtmp.add("ultrafast");

            cmdMaxRtmp.add("-vcodec");
            cmdMaxRtmp.add("copy");

            cmdMaxRtmp.add("-crf");
            cmdMaxRtmp.add("50");

            cmdMaxRtmp.add("-metadata");
            cmdMaxRtmp.add("title=\"Clipora 개별방송!\"");

            // With a watermark, a second -vcodec and -crf are added after the copy settings,
            // because the overlay filter needs decoded and re-encoded video. These x264 options
            // turn off CABAC, B-frames, 8x8 DCT and weighted prediction, and allow one reference
            // frame.
            if (!TextUtils.isEmpty(waterf)) {
                cmdMaxRtmp.add("-vcodec");
                cmdMaxRtmp.add("libx264");
                cmdMaxRtmp.add("-x264opts");
                cmdMaxRtmp.add("cabac=0:bframes=0:ref=1:8x8dct=0:weightp=0");
                cmdMaxRtmp.add("-crf");
                cmdMaxRtmp.add("33");
            }
            // The output path must come last, after all options.
            cmdMaxRtmp.add("" + save_file.getAbsolutePath());



            String[] aryMaxRtmp = new String[cmdMaxRtmp.size()];
            aryMaxRtmp = cmdMaxRtmp.toArray(aryMaxRtmp);

            Process p = Runtime.getRuntime().exec(aryMaxRtmp);
            String line;
            String finals = "";

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));

            // BufferedReader.readLine also ends a line at a carriage return, so ffmpeg's in-place
            // progress updates arrive as separate lines.
            while ((line = in.readLine()) != null) {
                finals += "\n" + line;
                Log.e("mun", "xxx2:" + line);

                // A parsing error on one line is swallowed so the loop keeps reading.
                try {

                    // Given "  Duration: 00:01:23.45, start: 0.000000, bitrate: 900 kb/s", the
                    // split on "Duration:" and then on ',' yields "00:01:23.45". This fires once
                    // for each matching line.
                    if (line.contains("Duration") && line.contains("start")
                            && line.contains("bitrate")) {
                        String[] d = line.split("Duration:");
                        if (d != null && d.length > 1) {

                            String[] d2 = d[1].split(",");
                            if (d2 != null && d2.length > 0) {

                                String duration = d2[0].trim();

                                if (cb != null)
                                    cb.resultStart(duration);

                            }

                        }
                    }

                    // Given "frame=  120 fps= 30 q=28.0 size=  1024kB time=00:00:04.00
                    // bitrate=...", the text after "time=" up to the next space gives
                    // "00:00:04.00", which is sent to resulting.
                    if (line.contains("fps") && line.contains("frame") && line.contains("size")
                            && line.contains("time") && line.contains("bitrate")) {

                        String[] d = line.split("time=");
                        if (d != null && d.length > 1) {

                            String[] d2 = d[1].split(" ");
                            if (d2 != null && d2.length > 0) {

                                String duration = d2[0].trim();

                                if (cb != null)
                                    cb.resulting(duration);

                            }

                        }

                    }

                    if (line.contains("Stream") && line.contains("Video") && line.contains("yuv")) {

                        String[] d = line.split("yuv");

                        if (d != null && d.length > 1) {
                            String[] d2 = d[1].split(",");

                            if (d2 != null && d2.length > 1) {
                                String size = d2[1].trim();
                                if (size.contains("0x") && size.contains(",")) {

                                    String[] zz = size.split(",");
                                    if (zz != null && zz.length > 0) {
                                        String sss = zz[0];

                                        if (sss.trim().contains("0x")) {
                                            String width_height = sss.trim();


                                        }
                                    }
                                }
                            }
                        }




                    }

                } catch (Exception x) {

                }
            }
            in.close();


            if (save_file != null && save_file.exists() && save_file.length() > 0) {
                Intent localIntent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + save_file.getAbsolutePath()));
                context.sendBroadcast(localIntent);

                

            }

        } catch (Throwable t) {
            Log.e(binaryName, "getUrlFileConvertMp4:" + t.toString());
        }
        // This is outside the try, so result() follows both success and failure.
        if (cb != null)
            cb.result();
    }


    /**
     * Copies in 1 KB chunks until read returns -1. It neither flushes nor closes; the callers
     * close both streams.
     */
    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

    }

    /**
     * The first line is Build.CPU_ABI, so extractFfmpeg's prefix test sees the ABI name. The full
     * /proc/cpuinfo text follows, so a "neon" feature flag can also be found. After a read error,
     * the text gathered so far is returned.
     */
    @SuppressLint("NewApi")
    private static String getCpuInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(Build.CPU_ABI).append("\n");
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(
                        "/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Selects the asset folder from the CPU description. On API 21+ the first and most preferred
     * SUPPORTED_ABIS entry is used; otherwise getCpuInfo supplies it. For example, "arm64-v8a" has
     * no "neon" and starts with "arm", so it gets armeabi-v7a; "x86_64" gets x86; anything
     * unmatched falls back to armeabi-v7a.
     */
    @SuppressLint("NewApi")
    private static String extractFfmpeg(Context context) {
        String filename = "ffmpeg";

        String compari = "";
        String tocopy = filename;

        if (Build.VERSION.SDK_INT >= 21) {
            String[] supportedCPU = Build.SUPPORTED_ABIS;

            if (supportedCPU.length > 0) {

                compari = supportedCPU[0];

            } else {

                compari = getCpuInfo();
            }

        } else {
            compari = getCpuInfo();
        }

        // An empty description goes straight to the armeabi-v7a default; substring(0, 3) is only
        // reached when the text is non-empty.
        if (compari.length() > 0) {

            compari = compari.toLowerCase();
            if (compari.contains("neon")) {
                tocopy = "armeabi-v7a-neon/" + filename;
            } else if (compari.substring(0, 3).equals("arm")) {
                tocopy = "armeabi-v7a/" + filename;
            } else if (compari.contains("x86")) {
                tocopy = "x86/" + filename;

            } else {
                tocopy = "armeabi-v7a/" + filename;
            }

        } else {
            tocopy = "armeabi-v7a/" + filename;
        }

        Log.e(binaryName, "tocopy: " + tocopy);

        AssetManager assetManager = context.getAssets();

        OutputStream out = null;
        InputStream in = null;
        String path = "";
        filename = tocopy;
        try {
            in = assetManager.open(filename);
            // Every build is written to the same files/ffmpeg path. An existing file is reused
            // without copying again. The asset is opened before this check, so a missing asset
            // drops into the catch and "" is returned.
            File outFile = new File(context.getFilesDir(), "ffmpeg");

            if (outFile.exists()) {
                path = outFile.getAbsolutePath();

                // waitFor makes sure the file is executable before the path is returned and used
                // as argv[0].
                Runtime.getRuntime().exec(
                        "chmod 755 "
                                + path).waitFor();

            } else {
                out = new FileOutputStream(outFile);
                copyStream(in, out);
                path = outFile.getAbsolutePath();

                Runtime.getRuntime().exec(
                        "chmod 755 "
                                + path).waitFor();
            }
        } catch (Exception e) {
            Log.e(binaryName, "Failed to copy asset file: " + filename, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ign) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ign) {
                }
            }

        }

        return path;
    }

    /**
     * Maps the EXIF orientation tag to degrees. A missing tag defaults to ORIENTATION_NORMAL,
     * which gives 0. Mirrored or transposed orientations and read failures give -1.
     */
    private static int getExifRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // We only recognize a subset of orientation tag values
            switch (exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return 0;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            Log.e(binaryName, "Unable to get image exif orientation", e);
        }
        return -1;
    }
}

/*
 * Drives a chat list in a RecyclerView in one of three modes, chosen by the constructor. The first
 * is live chat fed by two Firebase child listeners. The second is the same live chat, with every
 * entry also appended line by line to a local file by a background writer thread. The third
 * replays such a log: it is downloaded from a URL, ungzipped and released to the list in step with
 * the video play time. Entries are routed by type: type -1 goes to the fragment's viewer list,
 * type 1 and above starts its star animation, and the rest become chat rows, while background work
 * reaches views only through posts on one Handler.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.ui.chat.ChatFragment2;

/**
 * The fragment passed in is cast to ChatFragment2 wherever viewers or star animations are handled,
 * so it must be one. Seek state travels from the seek-bar setters to the replay thread through
 * seeking, seekNowTime and lastPlayTime, which that thread polls.
 */
public class ChatController<T>  {
    private Query query;
    /**
     * Handles returned by addChildEventListener, kept so cleanup can detach them. Both stay null
     * in replay mode, because that constructor never calls startFirebase.
     */
    private ChildEventListener chatListener, viewerListener;
    private Class<T> modelClass;
    private int layoutId;
    private Fragment fragment;
    private Context context;
    private ViewGroup chatContainer;
    private LayoutInflater inflater;
    /**
     * Passed to the adapter in setupList, which every constructor runs. A later setIsBroadCaster
     * call therefore changes only this field, not the value the adapter was built with.
     */
    private boolean isBroadcaster = false;
    private int viewerCount = 0;
    /**
     * Start point for live chat, taken once in each constructor. Live records older than this are
     * treated as history: only viewers are kept from them, and none is shown as chat.
     */
    private long serverTimestamp = 0;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the controller. The replay thread relies on that being the main thread when its posted tasks
     * touch views.
     */
    private Handler handler = new Handler();
    /**
     * Backing list shared with the adapter. clearAllChatView clears it directly and then notifies
     * the adapter.
     */
    private ArrayList<ChatInfo> chatItems = null;
    private RecyclerView recyclerView;
    private ChatListAdapter chatAdapter;
    /**
     * Set true whenever a delayed scrollBottomRunnable is posted. Set false when the runnable
     * runs, when a drag cancels it, or when addChatView scrolls at once. addChatView checks it so
     * it never posts a second delayed jump.
     */
    private boolean isBottomScrolled = false;
    /**
     * Last visible row recorded by the previous addChatView that did not auto-scroll. If the next
     * call finds the same row, the user has not moved the list since that message.
     */
    private int lastVisiblePosition = -1;

    public void setIsBroadCaster(boolean isbroadcaster) {
        isBroadcaster = isbroadcaster;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    /**
     * Must run after context and recyclerView are set, which each constructor does just before
     * calling it. Stacking from the end keeps a short list against the bottom, where new messages
     * appear.
     */
    private void setupList() {
        chatItems = new ArrayList<ChatInfo>();
        chatAdapter = new ChatListAdapter(context, chatItems, fragment, isBroadcaster);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);

        // When a drag or fling comes to rest, the list returns to the newest row five seconds
        // later. Starting another drag cancels that pending return.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isBottomScrolled = true;
                    handler.removeCallbacks(scrollBottomRunnable);
                    handler.postDelayed(scrollBottomRunnable, 5000);
                } else {
                    isBottomScrolled = false;
                    handler.removeCallbacks(scrollBottomRunnable);
                }
            }
        });

        // Losing focus schedules the same five-second return to the bottom.
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    isBottomScrolled = true;
                    handler.removeCallbacks(scrollBottomRunnable);
                    handler.postDelayed(scrollBottomRunnable, 5000);
                }
            }
        });

    }

    /**
     * @param query      chats query
     * @param modelClass Chat classes
     * @param layout     adapter bind layout
     * @param fragment   ChatAdapter client fragment
     */
    public ChatController(Query query, Class<T> modelClass, int layout, Fragment fragment, RecyclerView scrollView) {
        // Live mode. The list is built before startFirebase, so the first onChildAdded callback
        // already finds an adapter to add to.
        this.query = query;
        this.modelClass = modelClass;
        this.layoutId = layout;
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.inflater = fragment.getActivity().getLayoutInflater();
        // Everything at or after this instant counts as live; startFirebase shows how earlier
        // records are split off.
        serverTimestamp = CommonUtils.getServerTimestamp();
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500, true, true, false))
                .build();
        random = new Random();
        recyclerView = scrollView;
        setupList();
        startFirebase();
    }

    private DisplayImageOptions imageOptions;
    private Random random;

    /** write chatVod
     * @param query      chats query
     * @param modelClass Chat classes
     * @param layout     adapter bind layout
     * @param fragment   ChatAdapter client fragment
     * @param chat_vod_path local file the chat lines are appended to
     */

    public ChatController(Query query, Class<T> modelClass, int layout, Fragment fragment, RecyclerView scrollView, String chat_vod_path) {
        this.query = query;
        this.modelClass = modelClass;
        this.layoutId = layout;
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.inflater = fragment.getActivity().getLayoutInflater();
        serverTimestamp = CommonUtils.getServerTimestamp();
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500, true, true, false))
                .build();
        random = new Random();
        recyclerView = scrollView;

        // Logging is switched on before the listeners start, so every entry they deliver is
        // queued. The writer thread deletes any earlier file before it takes its first line, so
        // queued lines always land in a fresh file.
        writeEnabled = true;
        chatVodPath = chat_vod_path;
        chatWriter = new ChatVodWriter();
        writerThread = new Thread(chatWriter);
        writing = true;
        writerThread.start();
        setupList();
        startFirebase();
    }


    private volatile boolean viewerReady ;
    private ChatVodReader vodReader;
    private Thread vodReaderThread;
    private volatile boolean readerRunning ;
    private boolean isVod ;

    /** chat vod
     * @param query      chats query
     * @param modelClass Chat classes
     * @param layout     adapter bind layout
     * @param fragment   ChatAdapter client fragment
     * @param chat_vod_path URL of the gzipped chat VOD file
     */
    public ChatController(Query query, Class<T> modelClass, int layout, Fragment fragment, RecyclerView scrollView, String chat_vod_path, boolean isVod, long vodstarttime,long vodendtime,double totalDuration) {
        this.query = query;
        this.modelClass = modelClass;
        this.layoutId = layout;
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.inflater = fragment.getActivity().getLayoutInflater();
        serverTimestamp = CommonUtils.getServerTimestamp();
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500, true, true, false))
                .build();

        random = new Random();
        recyclerView = scrollView;

        // Replay mode. Here chat_vod_path is a URL, fetched by the reader thread, and no Firebase
        // listener is attached.
        chatVodPath = chat_vod_path;
        vodStartTime = vodstarttime;
        // Play time starts at zero until the player reports progress through setNowPlayTime.
        setNowPlayTime(0);

        // Maps logged times onto play time as totalDuration divided by the log window in seconds.
        // Example: a window from 1,000,000 to 1,600,000 ms is 600 s; with totalDuration 300 that
        // gives timeScale 0.5.
        timeScale = totalDuration / (((double)vodendtime-vodstarttime)/1000);
        // Starts true so the reader may dispatch its first entry. It is false only while a posted
        // main-thread task for one entry is still pending.
        viewerReady = true ;
        vodReader = new ChatVodReader();
        vodReaderThread = new Thread(vodReader);
        readerRunning = true ;
        vodReaderThread.start();
        this.isVod = isVod;
        setupList();

    }

    /**
     * Raw log time that parseChatLine treats as play time zero.
     */
    private long vodStartTime ;
    private double timeScale ;
    /**
     * Current player position on the mapped scale. The main thread writes it and the reader thread
     * reads it, hence volatile.
     */
    private volatile long nowPlayTime ;

    /**
     * The reader releases each buffered entry whose mapped time is at or before this value, and
     * reads the log ahead to one second past it.
     */
    public void setNowPlayTime(long time) {
        nowPlayTime = time;
    }


    /**
     * Loop flag of the writer thread. cleanup clears it, and the thread sees that only after its
     * next blocking take returns.
     */
    private boolean writing = false;
    /**
     * Unbounded, so put in queueChatWrite never waits for space. The main thread produces lines
     * and the writer thread consumes them.
     */
    private BlockingQueue<String> chatWriteQueue = new LinkedBlockingDeque<String>();

    //  chat write
    private boolean writeEnabled;
    /**
     * A local file path when logging and a URL in replay mode.
     */
    private String chatVodPath;
    private ChatVodWriter chatWriter;
    private Thread writerThread;

    // The reader thread adds and the UI thread removes, so each change holds the list's lock.
    private List<ChatInfo> vodChatBuffer;
    /**
     * Set by setNowPlayTimeChangedBySeekBar and cleared by the reader once it has repositioned.
     * Volatile because the two sides run on different threads.
     */
    private volatile boolean seeking = false ;
    /**
     * Target play time of the latest seek, or -1 before any seek.
     */
    private long seekNowTime = -1 ;
    /**
     * Play time before the seek, set by setLastPlayTimeBySeekBar. A target later than it takes the
     * forward path, and so does any target while it is -1; otherwise the log is reread from the
     * start. It is reset to -1 once a seek is handled.
     */
    private long lastPlayTime = -1 ;

    /**
     * Attaches two listeners. The first sees only records whose timeStamp is at or after
     * serverTimestamp and routes them by type. The second sees only type -1 records and adds those
     * older than serverTimestamp as existing viewers, so old and new viewer records are split
     * between the two.
     */
    public void startFirebase() {
        chatListener = query.orderByChild("timeStamp").startAt(serverTimestamp).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
                if (chat != null) {
                    // Types 1 and up go to the star animation, -1 marks a viewer and anything else
                    // is a chat line. Each accepted record is also queued for the log, which only
                    // has an effect when logging is on.
                    if (chat.getType() >= 1) {
                        // Repeats the query's own lower bound as a guard.
                        if (chat.getTimeStamp() >= serverTimestamp) {
                            ((ChatFragment2) fragment).startStarDownAnimation(chat);
                            queueChatWrite(chat);

                        }
                    } else if (chat.getType() == -1) { // viewers changed!
                        ((ChatFragment2)fragment).addViewerList(dataSnapshot.getKey(), chat, (chat.getTimeStamp() >= serverTimestamp));
                        queueChatWrite(chat);
                    } else {
                        if (chat.getTimeStamp() >= serverTimestamp) {
                            addChatView(chat);
                            queueChatWrite(chat);
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });


        // equalTo(double) matches records whose numeric type field is -1.
        viewerListener = query.orderByChild("type").equalTo(-1.0).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Parse and fragment errors are swallowed, so one bad record does not stop later
                // callbacks from being handled.
                try {
                    ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
                    // Viewers from before the start are added with false. Newer ones arrive
                    // through chatListener, where the flag is true.
                    if (chat != null && chat.getTimeStamp() < serverTimestamp) {
                        ((ChatFragment2)fragment).addViewerList(chat.getUid(), chat, false);
                    }
                }
                catch (Exception e) {}
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Removes the viewer by the snapshot key.
                try {
                    ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
                    if (chat != null && chat.getType() == -1) {
                        ((ChatFragment2)fragment).removeViewerList(dataSnapshot.getKey());
                    }
                }
                catch (Exception e) {}
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Usable in any mode, since each step checks for null or only sets a flag. No thread is joined
     * or interrupted. The reader stops at its next loop check and the writer after its blocking
     * take next returns.
     */
    public void cleanup() {

        // Each listener is removed through the base query.
        if (query != null && chatListener != null)
            query.removeEventListener(chatListener);

        if (query != null && viewerListener != null)
            query.removeEventListener(viewerListener);

        writing = false;
        if (writerThread != null) {
            writerThread = null;
        }

        if (chatWriter != null) {
            chatWriter = null;
        }

        readerRunning = false ;
        if (vodReaderThread != null) {
            vodReaderThread = null;
        }

        if (vodReader != null) {
            vodReader = null;
        }

        if (handler != null) {
            handler.removeCallbacks(scrollBottomRunnable);
        }
    }

    /**
     * Jumps to the newest row and clears isBottomScrolled, so a later addChatView can schedule
     * another jump. An empty adapter is left alone, since position -1 is not a valid row.
     */
    private Runnable scrollBottomRunnable = new Runnable() {
        @Override
        public void run() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            isBottomScrolled = false;
            if (chatAdapter != null) {
                ErrorLogger.INSTANCE.debug("ChatController2", "mScrollBottomRunnable: " + chatAdapter.getItemCount());
                if (chatAdapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        }
    };

    /** write chat
     * @param chat_vod_path local file the chat lines are appended to
     */
    public void setWriteChatVod(String chat_vod_path) {
        // Only switches on queueChatWrite and sets the path. Draining the queue to disk is done by
        // the writer thread, which only the logging constructor starts.
        writeEnabled = true;
        chatVodPath = chat_vod_path;
    }

    /**
     * Runs on the main thread. The replay thread posts it when a seek begins, so the rows shown
     * match the new position.
     */
    public void clearAllChatView() {
        // The shown chats are the recycler adapter's rows.
        if (chatAdapter != null) {
            chatItems.clear();
            chatAdapter.notifyDataSetChanged();
        }
        if (chatContainer != null) {
            for (int i = 0; i < chatContainer.getChildCount(); i++) {
                View v = (View) chatContainer.getChildAt(i);
                chatContainer.removeView(v);
            }
        }
    }

    /**
     * Returns false, showing nothing, when the entry has no author and the fragment knows no
     * display name for its uid yet; replay keeps such entries buffered and retries them. Otherwise
     * it adds the row and chooses a scroll. If the newest row was visible before the add, it jumps
     * at once. If the list sat at the same position across two additions, it schedules a jump
     * three seconds later. If the position changed since the previous add, it only records it.
     */
    public boolean addChatView(ChatInfo chat) {
        String author = chat.getAuthor();
        if(TextUtils.isEmpty(author)) {
           author = ((ChatFragment2)fragment).getViewerDisplayName(chat.getUid());
            if(TextUtils.isEmpty(author)) {
                return false ;
            } else {
                // The name found is stored on the entry itself, so the adapter sees it when
                // binding the row.
                chat.setAuthor(author);
            }
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if(chatAdapter != null) {

            boolean scrollToBottom = false;
            // Measured before the add. A last visible index equal to count - 1 means the current
            // newest row is on screen. Example: with 10 rows and last visible 9, after the add it
            // scrolls to index 10.
            int lastvisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            if (layoutManager.findLastVisibleItemPosition() == chatAdapter.getItemCount() - 1) {
                scrollToBottom = true;
            }
            chatAdapter.add(chat);

            if(scrollToBottom) {
                isBottomScrolled = false;

                handler.removeCallbacks(scrollBottomRunnable);
                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);

            } else {
                if(lastVisiblePosition != lastvisibleItemPosition) {
                    ErrorLogger.INSTANCE.debug("ChatController2", "addChatView: " + lastVisiblePosition + ", lastvisibleItemPosition: " + lastvisibleItemPosition);
                    lastVisiblePosition = lastvisibleItemPosition;
                } else {
                    ErrorLogger.INSTANCE.debug("ChatController2", "addChatView: " + lastVisiblePosition + ", lastvisibleItemPosition: " + lastvisibleItemPosition + " ,mChatListBottomScrolled: " + isBottomScrolled);
                    // Only one delayed jump is posted at a time.
                    if(!isBottomScrolled) {
                        isBottomScrolled = true;
                        handler.removeCallbacks(scrollBottomRunnable);
                        handler.postDelayed(scrollBottomRunnable, 3000);
                    }
                }

            }
        }
        return true ;
    }

    private final int timeoutMillis = 15000;

    /**
     * Started only by the logging constructor. It deletes any earlier file at chatVodPath. Then,
     * for each queued line, it opens the file in append mode, writes the line and a newline, and
     * closes it, so lines reach disk one at a time in queue order. A failed write drops that line
     * and the loop keeps going.
     */
    private class ChatVodWriter implements Runnable {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            File file = new File(chatVodPath);
            if(file.delete()) {
            }

            while (writing) {
                String data = null;
                try {
                    // Blocks until a line is queued. An interrupt yields null, and the loop
                    // rechecks writing.
                    data = chatWriteQueue.take();
                } catch (InterruptedException ie) {
                }

                if (data != null) {
                    try {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(chatVodPath, true));
                        bw.write(data);
                        bw.newLine();
                        bw.close();

                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // queues a line "uid||type||timeStamp[||message]" for the writer thread
    private void queueChatWrite(ChatInfo chat) {
        // Does nothing unless logging is on. Called on the main thread by both the Firebase
        // callbacks and replay dispatch. Example: uid u1, type 0, time 5000 and message hi give
        // u1||0||5000||hi; an empty message leaves three fields.
        if (writeEnabled) {
            String json = chat.getUid() + "||" + chat.getType() + "||" + chat.getTimeStamp();
            if (!TextUtils.isEmpty(chat.getMessage())) {
                json += "||" + chat.getMessage();
            }
            if (json != null) {
                try {
                    chatWriteQueue.put(json);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Replay thread. It downloads the gzipped log and unpacks it, then loops until readerRunning
     * is cleared. Each pass handles a pending seek, reads ahead of the play time into
     * vodChatBuffer, and hands the head entry to the main thread once its time has come. Any
     * exception in the read phase ends the loop without notice.
     */
    private class ChatVodReader implements Runnable {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            if (!TextUtils.isEmpty(chatVodPath)) {
                // The local copy is named after the last path segment of the URL and saved in the
                // app's external files directory.
                String[] splits = chatVodPath.split("/");
                String filename = splits[splits.length -1];
                String localPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + filename;
                File file = null ;
                boolean result = false;
                int retryCount = 0;
                // Up to five attempts, with 500 ms between failures. An attempt counts only if the
                // server reports a positive content length. An unknown length of -1, or an I/O
                // error, leads to another try.
                while (!result && retryCount < 5) {
                    try {
                        URL url = new URL(chatVodPath);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        int len = conn.getContentLength();
                        if(len > 0) {
                            // The copy buffer is 8 KB, or the whole body when that is smaller.
                            byte[] tmpByte = new byte[Math.min(len, 8192)];
                            InputStream is = conn.getInputStream();

                            file = new File(localPath);
                            FileOutputStream fos = new FileOutputStream(file);
                            int read = 0;
                            while ((read = is.read(tmpByte)) > 0) {
                                fos.write(tmpByte, 0, read);
                            }
                            is.close();
                            fos.close();
                            conn.disconnect();
                            result = true;
                        }
                    } catch (MalformedURLException e) {
                        Log.e("ERROR1", e.getMessage());
                    } catch (IOException e) {
                        Log.e("ERROR2", e.getMessage());
                        e.printStackTrace();
                    }
                    retryCount++;
                    if (!result) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Replay goes on only if a non-empty file was written. Otherwise the thread ends
                // without showing anything.
                if (file != null && file.length() > 0) {
                    // Synchronized because this thread adds and removes entries while main-thread
                    // tasks remove the dispatched ones.
                    vodChatBuffer = Collections.synchronizedList(new ArrayList<ChatInfo>());
                    // Only the first extracted file is read.
                    ArrayList<String> fileList = CommonUtils.ungzipFile(localPath, context.getExternalFilesDir(null).getAbsolutePath());
                    if(fileList.size() != 0) {
                        String chat_filePath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + fileList.get(0);
                        try {
                            FileInputStream fis = new FileInputStream(chat_filePath);
                            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
                            // Mapped time of the last line read. The read-ahead continues while it
                            // is below nowPlayTime + 1000.
                            long lastReadTime = 0 ;
                            while(readerRunning) {
                                // Handles a seek: clears the rows shown, repositions in the log,
                                // and posts adds for viewer records older than the target that are
                                // not yet in the list, so the viewer list matches the new
                                // position.
                                if(seeking) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                           clearAllChatView();
                                        }
                                    });
                                    // Forward seek. Buffered entries before the target are
                                    // discarded, but unknown viewers among them are added first.
                                    // For each such add the reader waits on viewerReady, so the
                                    // main thread finishes one before the next is posted.
                                    if(seekNowTime > lastPlayTime) {
                                        // seeking forward: skip buffered and file lines before the new position, keeping viewers
                                        String str = null;
                                        ChatInfo info = null;
                                        if(vodChatBuffer.size() > 0) {
                                            info = vodChatBuffer.get(0);
                                            while ((info.getTimeStamp() < seekNowTime)) {
                                                if (info.getType() == -1) {
                                                    final ChatInfo infofinal = info;
                                                    boolean isExistViewer = false ;
                                                    try {
                                                        isExistViewer = ((ChatFragment2) fragment).isExistViewerList(infofinal.getUid());
                                                    } catch (Exception e) {}
                                                    if (!isExistViewer){
                                                        viewerReady = false;
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((ChatFragment2) fragment).addViewerListForVOD(infofinal.getUid(), infofinal, false);
                                                                viewerReady = true;
                                                            }
                                                        });
                                                    }
                                                }
                                                // Spins in 50 ms steps until the posted add has run.
                                                while (!viewerReady) {
                                                    try {
                                                        Thread.sleep(50);
                                                    } catch (Exception e) {}
                                                }

                                                if (vodChatBuffer.size() > 0) {
                                                    vodChatBuffer.remove(info);
                                                }

                                                if(vodChatBuffer.size() > 0) {
                                                    info = vodChatBuffer.get(0);
                                                } else {
                                                    break;
                                                }
                                            }
                                        }
                                        boolean flag = true;
                                        // Consumes file lines up to the seek time, also when
                                        // nothing was buffered. The first line at or past it ends
                                        // the scan and is buffered to be shown.
                                        while (flag &&(str = bufferReader.readLine()) != null) {
                                            ChatInfo chat = parseChatLine(str);
                                            if (chat != null) {
                                                if (chat.getTimeStamp() < seekNowTime) {
                                                    if (chat.getType() == -1) {
                                                        final ChatInfo infofinal = chat;
                                                        boolean isExistViewer = false ;
                                                        try {
                                                            isExistViewer = ((ChatFragment2) fragment).isExistViewerList(infofinal.getUid());
                                                        } catch (Exception e) {}
                                                        if(!isExistViewer) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((ChatFragment2) fragment).addViewerListForVOD(infofinal.getUid(), infofinal, false);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    flag = false;
                                                    vodChatBuffer.add(chat);
                                                }
                                                lastReadTime = chat.getTimeStamp();
                                            }
                                        }
                                    } else {
                                        // seeking backward: reopen the file and read up to the new position
                                        bufferReader.close();
                                        fis.close();
                                        // Backward seek. The stream cannot move back, so the file
                                        // is reopened and scanned from the start, with the buffer
                                        // emptied and lastReadTime reset. In this scan, as in the
                                        // forward file scan, viewer adds are posted without
                                        // waiting on viewerReady.
                                        fis = new FileInputStream(chat_filePath);
                                        bufferReader = new BufferedReader(new InputStreamReader(fis));
                                        lastReadTime = 0 ;
                                        vodChatBuffer.clear();
                                        String str = null;
                                        boolean flag = true;
                                        while (flag && (str = bufferReader.readLine()) != null) {
                                            ChatInfo info = parseChatLine(str);
                                            if (info != null) {
                                                if (info.getTimeStamp() < seekNowTime) {
                                                    if (info.getType() == -1) {
                                                        final ChatInfo infofinal = info;
                                                        boolean isExistViewer = false ;
                                                        try {
                                                            isExistViewer = ((ChatFragment2)fragment).isExistViewerList(infofinal.getUid());
                                                        } catch (Exception e) {}
                                                        if (!isExistViewer) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ((ChatFragment2) fragment).addViewerListForVOD(infofinal.getUid(), infofinal, false);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    flag = false;
                                                    vodChatBuffer.add(info);
                                                }
                                                lastReadTime = info.getTimeStamp();
                                            }
                                        }
                                    }
                                    // Resetting lastPlayTime lets the dispatch check below accept
                                    // any entry time again.
                                    seeking = false;
                                    lastPlayTime = -1 ;
                                }
                                // read ahead up to one second past the current play time
                                String str = null ;
                                // Example: at nowPlayTime 5000, lines are read until one mapped at
                                // 6000 or later is buffered. At end of file lastReadTime is set to
                                // the bound so the loop ends. The bound moves with the play time,
                                // so a later pass tries readLine again.
                                while ( lastReadTime < nowPlayTime + 1000) {
                                    try {
                                        if((str = bufferReader.readLine()) != null) {
                                            ChatInfo info = parseChatLine(str);
                                            if (info != null) {
                                                vodChatBuffer.add(info);
                                                lastReadTime = info.getTimeStamp();
                                            }
                                        } else {
                                            lastReadTime = nowPlayTime + 1000 ;
                                        }
                                    } catch (Exception e) {}
                                }

                                // Dispatches at most one entry per pass, and none while the
                                // previous entry's main-thread task is still pending. The head
                                // entry is released once its mapped time is at or before
                                // nowPlayTime. While lastPlayTime is set, a head entry earlier
                                // than it is held.
                                if (viewerReady && vodChatBuffer.size() > 0) {
                                    final ChatInfo chat = vodChatBuffer.get(0);
                                    if (chat.getTimeStamp() <= nowPlayTime) {
                                        if(!(lastPlayTime > -1 && chat.getTimeStamp()  < lastPlayTime)) {
                                            viewerReady = false;
                                            // On the main thread the entry is routed like a live
                                            // one, removed from the buffer and queued for the log.
                                            // A chat line that addChatView rejects stays at the
                                            // head and its uid is passed to addViewerList, so it
                                            // is retried on a later pass.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (chat.getType() >= 1) {
                                                        ((ChatFragment2) fragment).startStarDownAnimation(chat);
                                                        if (vodChatBuffer.size() > 0) {
                                                            vodChatBuffer.remove(chat);
                                                        }
                                                        queueChatWrite(chat);
                                                    } else if (chat.getType() == -1) {
                                                        ((ChatFragment2) fragment).addViewerList(chat.getUid(), chat, true);
                                                        if (vodChatBuffer.size() > 0) {
                                                            vodChatBuffer.remove(chat);
                                                        }
                                                        queueChatWrite(chat);
                                                    } else {
                                                        if (addChatView(chat)) {
                                                            if (vodChatBuffer.size() > 0) {
                                                                vodChatBuffer.remove(chat);
                                                            }
                                                            queueChatWrite(chat);
                                                        } else {
                                                            ((ChatFragment2) fragment).addViewerList(chat.getUid(), chat, false);
                                                        }
                                                    }
                                                    // Reached on every branch, which lets the reader
                                                    // dispatch the next entry.
                                                    viewerReady = true;
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            }

        }

        // parses "uid||type||timeStamp[||message]", mapping the timestamp onto the VOD play time
        private ChatInfo parseChatLine(String str) {
            // Returns null for lines with fewer than three fields, or when splitting throws. The
            // separator is escaped because split takes a regex, and fields past the fourth are
            // ignored.
            ChatInfo info = null;
            try {
                String[] map = str.split("\\|\\|");
                if (map != null && map.length >= 3) {
                    info = new ChatInfo();
                    for (int i = 0; i < map.length; i++) {
                        if (i == 0) {
                            info.setUid(map[i]);
                        } else if (i == 1) {
                            info.setType(Integer.parseInt(map[i]));
                        } else if (i == 2) {
                            // Example: with vodStartTime 1,000,000 and timeScale 0.5, a raw
                            // 1,030,000 becomes 30,000 × 0.5 = 15,000. The cast to long drops any
                            // fraction.
                            long time = (long) ((Long.parseLong(map[i]) - vodStartTime) * timeScale);
                            info.setTimeStamp(time);
                        } else if (i == 3) {
                            info.setMessage(map[i]);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return info;
        }
    }

    /**
     * Called from the seek bar; the reader thread acts on the seek at the start of its next loop
     * pass. Pair it with setLastPlayTimeBySeekBar: without that, lastPlayTime is -1 and every seek
     * takes the forward path.
     */
    public void setNowPlayTimeChangedBySeekBar(long nowTime) {
        seeking = true ;
        seekNowTime = nowTime;
    }

    /**
     * Until the next seek is handled, this also makes the reader hold any buffered head entry
     * earlier than time.
     */
    public void setLastPlayTimeBySeekBar(long time) {
        lastPlayTime = time;
    }
}

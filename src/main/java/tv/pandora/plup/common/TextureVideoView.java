/*
 * Plays one video URI into this view's texture through a MediaPlayer that is built afresh on every
 * open. Both setVideoURI and onSurfaceTextureAvailable lead to openVideo, which releases any old
 * player, wires wrapping callbacks and prepares asynchronously, attaching the surface if it
 * already exists. The prepared and startWhenPrepared flags are shared between the public controls
 * and the player callbacks, so a start issued before preparation is carried out in onPrepared.
 */
package tv.pandora.plup.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Video view on a TextureView (so it can be moved, scaled and cropped like any view), playing
 * through Android's MediaPlayer. The player is opened with the URI and draws into the texture
 * whenever it is there; start before the player is prepared plays as soon as it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

	private Uri uri;
	private Surface surface;
	private MediaPlayer mediaPlayer;
	/**
	 * Set only between onPrepared and the next release; start and pause touch the player only
	 * while it is true.
	 */
	private boolean prepared;
	/**
	 * The wish to play, cleared by pause, stopPlayback, a new URI, completion and error.
	 */
	private boolean startWhenPrepared;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;

	public TextureVideoView(Context context) {
		this(context, null);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		onInfoListener = l;
		// The info listener is the only one handed to the live player directly, because openVideo
		// installs it unwrapped; the others are read at callback time by the wrappers.
		if (mediaPlayer != null) {
			mediaPlayer.setOnInfoListener(l);
		}
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setVideoURI(Uri uri) {
		this.uri = uri;
		// A new URI never starts by itself; start must be called again after it.
		startWhenPrepared = false;
		openVideo();
	}

	public void start() {
		startWhenPrepared = true;
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		startWhenPrepared = false;
		if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/** Stops and drops the video; a new setVideoURI is needed to play again. */
	public void stopPlayback() {
		uri = null;
		startWhenPrepared = false;
		release();
	}

	/** Frees the player but keeps the URI, so the video is opened again when a surface comes. */
	public void suspend() {
		release();
	}

	private void openVideo() {
		if (uri == null) {
			return;
		}
		// Releasing first keeps at most one player alive and resets prepared for the new one.
		release();
		final MediaPlayer mp = new MediaPlayer();
		mediaPlayer = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				prepared = true;
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(player);
				}
				// The isPlaying check keeps a start already made by the caller's onPrepared
				// listener from being repeated.
				if (startWhenPrepared && !player.isPlaying()) {
					player.start();
				}
			}
		});
		mp.setOnInfoListener(onInfoListener);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				startWhenPrepared = false;
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(player);
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				startWhenPrepared = false;
				// Returns false whenever no error listener is set.
				return onErrorListener != null && onErrorListener.onError(player, what, extra);
			}
		});
		try {
			mp.setDataSource(getContext(), uri);
			// Without a texture yet, the player prepares with no surface;
			// onSurfaceTextureAvailable attaches one later.
			if (surface != null) {
				mp.setSurface(surface);
			}
			mp.prepareAsync();
		} catch (Exception e) {
			// Failures while setting up are reported as MEDIA_ERROR_UNKNOWN with extra 0.
			if (onErrorListener != null) {
				onErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	private void release() {
		prepared = false;
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		surface = new Surface(texture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		} else {
			// With no player (first layout, or after suspend) the kept URI is reopened; after
			// stopPlayback uri is null, so openVideo returns at once.
			openVideo();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (mediaPlayer != null) {
			// The player is detached before the surface is freed so it does not keep drawing into
			// it; returning true lets TextureView release the SurfaceTexture itself.
			mediaPlayer.setSurface(null);
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}
}

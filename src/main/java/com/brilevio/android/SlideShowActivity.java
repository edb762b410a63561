/*
 * Plays a narrated slideshow in which a JSON timeline sets the order and timing of numbered slide
 * images, and an MP3 track drives playback through a MediaPlayer exposed to an on-screen
 * MediaController. loadSlides reads the timeline from assets or internal storage, downloading and
 * unzipping it when it is absent, builds a doubly linked list of Slide nodes, then prepares the
 * audio asynchronously. onPrepared starts the first slide. Each shown Slide posts a
 * NextSlideRunnable timed against the audio position, and the shared currentMagic token lets
 * pause, stop and seek cancel those pending advances.
 */
package com.brilevio.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.MediaController;

import com.brilevio.android.base.BaseActivity;
import com.brilevio.android.base.R;
import com.brilevio.android.util.Unzip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SlideShowActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
		MediaController.MediaPlayerControl {

	ImageView slideImage;
	String slideshowDir;

	MediaPlayer mediaPlayer;
	MediaController mediaController;
	/**
	 * currentSlide is the slide on screen, or null after stop and during a seek; startSlide is the
	 * list head built by loadSlides, at offset 0.
	 */
	Slide currentSlide, startSlide;
	/**
	 * Token captured by each scheduled NextSlideRunnable; overwriting it with the current time
	 * turns every earlier runnable into a no-op when it fires.
	 */
	long currentMagic;

	/**
	 * Starts true so the timeline is first looked up in assets; loadSlides sets it false when it
	 * falls back to internal storage, and from then on the audio and every slide image are read
	 * from storage as well.
	 */
	boolean inAssets = true;
    String subsPkg;

	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow);

		slideshowDir = getIntent().getStringExtra("slideshow_dir");
        subsPkg = getIntent().getStringExtra("subs_pkg");
    }

	@Override
	protected void onStart() {
		super.onStart();
		slideImage = (ImageView) findViewById(R.id.image_slide);

		// A fresh player is made on each start because onStop releases the previous one;
		// loadSlides then rebuilds the slide list and prepares this player.
		mediaPlayer = new MediaPlayer();
		loadSlides();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mediaPlayer != null) {

			mediaPlayer.stop();
			mediaPlayer.release();
		}
		// Stopping the slide renews the magic, so an advance already queued on the handler does
		// nothing once the activity is stopped.
		if (currentSlide != null)
			currentSlide.stop();
		currentSlide = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mediaController != null) {
			mediaController.show();
		}
		return false;
	}

	/**
	 * Play button of the MediaController: resumes the audio, then restarts the current slide so
	 * its next advance is rescheduled from the current audio position; if no slide is current yet,
	 * it begins at the head.
	 */
	public void start() {
		mediaPlayer.start();
		if (currentSlide != null)
			currentSlide.start();
		else
			startSlide.start();

	}

	/**
	 * Pausing only invalidates the pending advance through the magic token; the image stays up and
	 * currentSlide is kept for a later start.
	 */
	public void pause() {
		mediaPlayer.pause();
		if (currentSlide != null)
			currentSlide.pause();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	/**
	 * Seeks the audio, cancels the pending advance, then walks from the head to find the slide
	 * covering position i. With offsets 0, 4000 and 9000, seeking to 6000 passes 0 and 4000,
	 * leaves the loop at 9000, and the final check steps back to 4000; seeking to 2000 stops at
	 * 4000 because 4000 >= 2000 and steps back to 0.
	 */
	public void seekTo(int i) {
		mediaPlayer.seekTo(i);

		if (currentSlide != null)
			currentSlide.stop();

		currentSlide = null;
		Slide s = startSlide;
		while (s.next != null) {
			if (s.offset == i) {
				break;
			} else if (s.offset >= i) {
				s = s.prev;
				break;
			}
			s = s.next;
		}
		// the loop stops at the last slide without comparing its offset
		if (s != null && s.next == null && s.offset > i)
			s = s.prev;
		if (s != null)
			s.start();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		return 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Called once prepareAsync finishes. Showing the controller is posted to the handler rather
	 * than done inline; startSlide.start then shows the first image and, because the head has no
	 * prev, also starts the audio.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(findViewById(R.id.slideshow_container));
		handler.post(new Runnable() {
			public void run() {
				mediaController.setEnabled(true);
				mediaController.show();
			}
		});
		startSlide.start();
	}

	/**
	 * The timeline JSON holds slide_count, slidename_prefix, slidename_extension and timeline, an
	 * array whose i-th value is the audio position in milliseconds at which slide i ends.
	 */
	private void loadSlides() {
		String text = null;
		if (inAssets) {
			String navFile = "slides/" + slideshowDir + "/slideshow.json";
			text = storage.readAssetFile(navFile);
		}

		// text will be null if the file slides/' . slideshowDir .
		// '/slideshow.json' did not exist in the assets. then we check to see
		// if we have that file in the data directory
		if (text == null || text.length() == 0) {
			inAssets = false;
			FileInputStream fis = storage.openFileInput(slideshowDir
					+ "/slideshow.json");
			// if it does not exist, then
			// 1. If we are online, attempt to download it from the server
			// 2. Else, we will show the user a message asking that the user be
			// online
			if (fis == null) {
				// Both branches return without preparing audio; the download path calls loadSlides
				// again from its dismiss listener.
				if (!isOnline()) {
					showConnectionSettingsView();
				} else {
					downloadVideo();
				}
				return;
			}
			StringWriter textWriter = new StringWriter();
			BufferedWriter out = new BufferedWriter(textWriter);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					out.append(line).append("\n");
				}
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "Error reading nav file", e);
			} finally {
				try {
					in.close();
				} catch (IOException e1) {
				}
				try {
					out.close();
				} catch (IOException e1) {
				}
			}
			text = textWriter.getBuffer().toString();
		}

		Log.i("text in nav json is", text);

		JSONTokener jsonTokener = new JSONTokener(text);
		try {
			Slide slide = startSlide = new Slide();
			JSONObject root = (JSONObject) jsonTokener.nextValue();
			int count = root.getInt("slide_count");
			String prefix = root.getString("slidename_prefix");
			String ext = root.getString("slidename_extension");
			JSONArray timelines = root.getJSONArray("timeline");
			long prevOffset = 0;
			// Slide i uses image prefix + i + "." + ext and lasts from the previous timeline value
			// to its own. For timeline [4000, 9000] with prefix slide and ext jpg, this gives
			// slide1.jpg lasting 4000 ms at offset 0 and slide2.jpg lasting 5000 ms at offset
			// 4000. Missing or non-positive entries add no slide, but i still advances, so file
			// numbers keep their index.
			for (int i = 1; i <= count; i++) {
				long offset = 0;
				if (timelines.length() >= i) {
					offset = timelines.getLong(i - 1);
				}
				if (offset > 0) {
					String imageFile = prefix + i + "." + ext;

					long duration = offset - prevOffset;
					if (i == 1) {
						slide.setImageFile(imageFile);
						slide.setDuration(duration);
					} else {
						slide = slide.addNext(imageFile, duration);
					}
					prevOffset = offset;
					Log.i("Slide found : ", imageFile);
				}
			}
		} catch (JSONException e) {
			Log.e("Could not parse nav file: ", e.getMessage());
		}

		// Audio comes from the same source as the timeline, as chosen by inAssets; an asset
		// descriptor needs its start offset and length because the asset is a region of a larger
		// file.
		try {
			if (inAssets) {
				AssetFileDescriptor afd = getAssets().openFd(
						"slides/" + slideshowDir + "/audio.mp3");
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				FileInputStream fis = storage.openFileInput(slideshowDir
						+ "/audio.mp3");
				mediaPlayer.setDataSource(fis.getFD());
				fis.close();
			}
			mediaPlayer.setOnPreparedListener(this);
			mediaController = new MediaController(this);
			// prepareAsync returns at once, and playback continues in onPrepared, registered just
			// above.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pressing OK both dismisses the dialog and finishes the activity.
	 */
	protected void showAlertDialog(String msg, String title) {
		new AlertDialog.Builder(dialogTheme).setMessage(msg).setTitle(title)
				.setCancelable(true)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								finish();
							}
						}).show();
	}

	/**
	 * Node of the doubly linked slide list; offset is where the slide starts in the audio, in
	 * milliseconds, equal to the sum of all earlier durations.
	 */
	class Slide {
		String imageFile;
		long duration;
		long offset;
		Slide next = null, prev = null;

		public Slide addNext(String imageFile, long duration) {
			Slide s = new Slide();
			s.imageFile = imageFile;
			s.duration = duration;
			s.prev = this;
			// Offsets chain together, so each new slide starts where this one ends.
			s.offset = this.offset + this.duration;
			this.next = s;
			return s;
		}

		public String getImageFile() {
			return imageFile;
		}

		public void setImageFile(String imageFile) {
			this.imageFile = imageFile;
		}

		public long getDuration() {
			return duration;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public Slide getNext() {
			return next;
		}

		public Slide getPrev() {
			return prev;
		}

		/**
		 * Shows this slide and schedules the next one. The delay subtracts how far the audio
		 * already is past this slide's start: with offset 4000, duration 5000 and position 6000,
		 * the gap is 2000 and the advance comes after 3000 ms.
		 */
		public synchronized void start() {
			Log.i(BaseActivity.TAG, "showing slide: " + imageFile
					+ ", duration: " + duration + ", offset: " + offset);
			currentSlide = this;
			long currentOffset = mediaPlayer.getCurrentPosition();
			long gap = currentOffset - offset;
			Log.i(BaseActivity.TAG, "media position:" + currentOffset
					+ ", slide gap: " + gap);
			try {
				Drawable d;
				if (inAssets) {
					d = Drawable.createFromStream(
							getAssets().open(
									"slides/" + slideshowDir + "/" + imageFile),
							null);
				} else {
					d = Drawable.createFromStream(
							storage.openFileInput(slideshowDir + "/"
									+ imageFile), null);
				}
				slideImage.setBackgroundDrawable(d);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only the head starts the audio and renews the magic, so restarting from slide one
			// invalidates any older scheduled advance.
			if (prev == null) {
				mediaPlayer.start();
				// just started the first slide so, reset the magic
				currentMagic = System.currentTimeMillis();
			}
			// No advance is scheduled for the last slide or while the audio is not playing, for
			// example after a seek while paused.
			if (mediaPlayer.isPlaying() && next != null) {
				handler.postDelayed(new NextSlideRunnable(this, currentMagic),
						this.getDuration() - gap);
			}
		}

		public synchronized void pause() {

			currentMagic = System.currentTimeMillis();
		}

		public void stop() {
			currentMagic = System.currentTimeMillis();
		}
	}

	/**
	 * Captures the magic at scheduling time; run advances only if nothing has renewed it since.
	 */
	class NextSlideRunnable implements Runnable {
		Slide slide;
		long magic;

		public NextSlideRunnable(Slide slide, long magic) {
			this.slide = slide;
			this.magic = magic;
		}

		public void run() {
			if (currentMagic == magic)
				slide.next.start();
		}
	}

	private void downloadVideo() {
		String slideshowDirZip = slideshowDir + ".zip";
		downloadVideo(slideshowDir, slideshowDirZip, new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				if (!storage.fileExists(slideshowDir + ".zip", false)) {
					showAlertDialog("Download failed",
							"Download video");
				} else {
					Unzip.unzip(storage, slideshowDir + ".zip", "");
					loadSlides();
				}
			}
		},subsPkg);
	}
}

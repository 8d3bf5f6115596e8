/*
 * Plays and records audio clips through one shared instance that owns a single MediaPlayer, a
 * single MediaRecorder and an integer state code. Playback goes from play or togglePlayback into
 * startPlaying, preparePlayer and startPlayer, while pausePlayer, stopPlayer and the completion
 * listener move the state back. Recording runs from startRecording to stopRecording. One handler
 * message, what 100, is the clock for both: each tick reports the play position while playing, or
 * counts recording time while recording, and then reposts itself a second later. Listeners hear
 * each transition.
 */
package com.selsavan.point.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selsavan.point.MyApplication;
import com.selsavan.point.model.RecordItem;
import com.selsavan.point.shortcut.AppLogger;
import com.selsavan.point.shortcut.StorageUtil;
import com.selsavan.point.shortcut.ToastUtil;
import com.selsavan.point.cache.MediaStorage;
import com.think.touchmaster.white.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VoiceManager {
	private static VoiceManager instance;
	/**
	 * Item for the file last prepared for playback. It is rebuilt in preparePlayer and cleared on
	 * stop, on completion or when a prepare fails.
	 */
	private RecordItem currentRecord;
	private RecordListener recordListener;
	private PlayListener listener;
	// 200 prepared, 210 recording stopped, 220 recording, 310 stopped, 320 playing, 330 paused
	private int state = 200;
	private MediaPlayer player = null;
	private MediaRecorder recorder;
	private boolean recording;
	/**
	 * Elapsed recording time in milliseconds. It is reset to 0 on start and raised by 1000 per
	 * tick in updateRecordProgress.
	 */
	private int recordDuration;
	private File recordFile;
	private Context context;
	/**
	 * Path of the prepared file, or null after stop, completion or a failed prepare. play compares
	 * the requested name with it to choose between reusing the existing player and building a new
	 * one.
	 */
	private String playingPath;
	/**
	 * At the natural end the player is stopped and released, but the field keeps the object.
	 * Clearing playingPath makes the next play of the same name build a fresh player instead of
	 * restarting the released one.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			state = 310;
			handler.removeMessages(100);
			player.stop();
			player.release();
			playingPath = null;
			currentRecord = null;
			if(listener != null)
				listener.onPlayCompleted();
		}
	};
	@SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				switch (msg.what) {
					// periodic tick for play or record progress
					case 100: {
						if (state == 320) {
							int position = player.getCurrentPosition();
							if(listener != null){
								listener.onPlayProgress(position);
							}

							sendEmptyMessageDelayed(100, 1000L);
						} else if (state == 220) {
							updateRecordProgress();
						}
					}
					break;
				}
			}catch (Exception e){

			}
		}
	};
	private VoiceManager() {
		context = MyApplication.getInstance();
	}

	public static VoiceManager getInstance() {
		if (instance == null) {
			synchronized (VoiceManager.class) {
				instance = new VoiceManager();
			}
		}
		return instance;
	}

	public void setPlayListener(PlayListener listener) {
		this.listener = listener;
	}

	public void setRecordListener(RecordListener listener) {
		this.recordListener = listener;
	}

	/**
	 * States 200, 210 and 310 fall through to one branch. The same path as playingPath starts the
	 * existing player, for example after playFile left it prepared in 200. After a stop
	 * playingPath is null, so any name starts a new player. In 320 the same path pauses, and in
	 * 330 it resumes.
	 */
	public void play(String name){
		//播放录音
		AppLogger.logInfo("------------");
		if(TextUtils.isEmpty(name))
			return;
		AppLogger.logInfo("------------"+state);
		switch (state){
			case 200:

			case 210:

			case 310:
				AppLogger.logInfo("------------");
				AppLogger.logInfo("------------"+name+", "+playingPath);
				if(TextUtils.equals(name,playingPath))
					startPlayer(player);
				else
					startPlaying(true,name);
				break;
			case 320:
				if(TextUtils.equals(name,playingPath))
					pausePlayer(player);
				else
					startPlaying(true,name);
				break;
			case 330:
				if(TextUtils.equals(name,playingPath))
					startPlayer(player);
				else
					startPlaying(true,name);
				break;
		}
	}

	public void startPlaying(boolean isShowToast, String playPath){

		if (!TextUtils.isEmpty(playPath)) {
			try {
				// Releasing the old player also fires onPlayCompleted, so switching clips reports
				// the previous one as completed before the new start.
				stopPlayer(player,true);
				player = null;
				player = new MediaPlayer();
				player.setOnCompletionListener(completionListener);
				boolean result = preparePlayer(player,playPath);
				// If prepare fails, state stays 310, playingPath is null and the player is freed.
				if(result)
					startPlayer(player);
				else {
					player.release();
					player = null;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns false without seeking for a null player or a negative offset, and also when the
	 * player throws.
	 */
	public boolean seekTo(int msec){
		try{
			if(player != null && msec >= 0){
				player.seekTo(msec);
				return true;
			}
		}catch (Exception e){

		}
		return false;
	}
	/**
	 * Queued ticks are removed before one is posted immediately, so only one progress chain runs,
	 * starting from now.
	 */
	public boolean startPlayer(MediaPlayer player) {
		if(player != null) {
			try {
				player.start();
				state = 320;
				if(listener != null)
					listener.onPlayStarted();
				handler.removeMessages(100);
				handler.sendEmptyMessage(100);
				return true;
			} catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * On success the state becomes 200 and currentRecord and playingPath point at the file. On
	 * failure both are cleared and false is returned, with the state left as it was.
	 */
	public boolean preparePlayer(MediaPlayer player,String playPath) {
		try {
			player.setDataSource(playPath);
			player.prepare();
			state = 200;
			File file = new File(playPath);
			currentRecord = buildRecordItem(file);
			playingPath = playPath;
			return true;
		} catch (Exception e) {
			currentRecord = null;
			playingPath = null;
			AppLogger.logInfo("----------------");
		}
		return false;
	}

	public boolean isRecording(){
		return recording;
	}

	/**
	 * Prepares without starting, so a later togglePlayback, or play with the same path, begins
	 * playback.
	 */
	public boolean playFile(String filePath){
		player = new MediaPlayer();
		player.setOnCompletionListener(completionListener);
		return preparePlayer(player,filePath);
	}


	public boolean isPlaying(){
		return state == 320;
	}

	public boolean isPlayingOrPaused(){
		return state == 320 || state == 330;
	}

	/**
	 * Does nothing when no file is prepared. States 200 and 310 fall through to start. States 210
	 * and 220 have no case, so toggling then has no effect.
	 */
	public void togglePlayback(){
		if(TextUtils.isEmpty(playingPath))
			return;

		switch (state){
			case 200:

			case 310:
				//										play
				startPlayer(player);
				break;
			case 320:
				pausePlayer(player);
				break;
			case 330:
				//										play
				startPlayer(player);
				break;
		}
	}

	public void stopPlayback(){
		stopPlayer(player,true);
	}

	/**
	 * isControl decides whether the player is also released; both callers in this class pass true.
	 * The state becomes 310, and the listener hears onPlayCompleted even when a clip is cut short.
	 */
	private boolean stopPlayer(MediaPlayer player, boolean isControl) {
		boolean result = false;
		if(player != null){
			try{
				player.stop();
				state = 310;
				if(isControl) {
					player.release();
				}
				result = true;
				if(listener != null){

					listener.onPlayCompleted();
				}
				currentRecord = null;
				playingPath = null;
			}catch (Exception e){
			}
		}
		return result;
	}

	private boolean pausePlayer(MediaPlayer player) {
		boolean result = false;
		if(player != null){
			try {
				player.pause();
				result = true;
				state = 330;
				if(listener != null){
					listener.onPlayPaused();
				}
			}catch (Exception e){

			}
		}
		return result;
	}

	/**
	 * Expects a 14-digit stamp between the first underscore and the first dot. For example,
	 * a_12345678901234.amr gives start 1, end 16 and the result a_12345678_90:12, dropping the
	 * extension and the last two digits. With no dot, substring throws and the name comes back
	 * unchanged, as it does for any stamp that is not 14 long.
	 */
	private String formatRecordName(String disPlayText) {
		if (!TextUtils.isEmpty(disPlayText)) {
			try {
				int start = disPlayText.indexOf("_");
				int end = disPlayText.indexOf(".");
				String befor = disPlayText.substring(0, start + 1);
				String after = disPlayText.substring(end);
				String time = disPlayText.substring(start + 1, end);
				if (time != null && time.length() == 14) {
					String year = time.substring(0, 4);
					String month = time.substring(4, 6);
					String day = time.substring(6, 8);
					String hour = time.substring(8, 10);
					String min = time.substring(10, 12);
					String seconds = time.substring(12, 14);
					disPlayText = befor + year + month + day + "_" + hour + ":" + min;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return disPlayText;
	}

	public interface RecordListener {
		void onRecordStarted();

		void onRecordFinished(File file);

		void onRecordProgress(int duration);
	}

	public interface PlayListener {
		void onPlayStarted();

		void onPlayProgress(int position);

		void onPlayPaused();

		void onPlayCompleted();
	}

	private void updateRecordProgress() {
		// recordings are limited to 30 minutes
		if (recordDuration >= 1800000) {
			stopRecording();
			ToastUtil.showToast(R.string.tip_more_than_max_record_time);
		} else if (recordDuration / 1000 % 60 == 0 && !hasEnoughStorage()) {
			stopRecording();
			ToastUtil.showToast(R.string.tip_no_enough_storage);
		} else {
			if(recordListener != null) {
				recordDuration += 1000;
				recordListener.onRecordProgress(recordDuration);
			}
			// stopRecording sets recording to false, so once it has run no further tick is posted
			// here.
			if (isRecording())
				handler.sendEmptyMessageDelayed(100, 1000L);
		}
	}

	private boolean hasEnoughStorage(){
		long size;
		// Free space is read from external storage when the audio directory path contains the
		// external root, and from internal storage otherwise. The threshold is 20,000,000 in
		// whatever unit StorageUtil returns.
		if(MediaStorage.getAudioDir().indexOf(MediaStorage.externalRoot) != -1)
			size = StorageUtil.getExternalFreeSize();
		else
			size = StorageUtil.getInternalFreeSize();
		return size >= 20 * 1000 * 1000;
	}

	/**
	 * mkdirs can fail without throwing, so success is judged by whether the directory exists
	 * afterwards.
	 */
	private boolean ensureRecordDir() {
		String dir = MediaStorage.getAudioDir();
		File file = new File(dir);
		if (!file.exists())
			file.mkdirs();
		return file.exists();
	}

	public void startRecording() {
		if (!ensureRecordDir()) {
			ToastUtil.showToast(R.string.tip_record_failed);
			return;
		}

		if (!hasEnoughStorage()) {
			ToastUtil.showToast(R.string.tip_no_enough_storage);
			return;
		}
		// A second call while recording is ignored. Any playback is stopped before the microphone
		// is opened.
		if (!recording) {
			recording = true;
			if (isPlaying()) {
				stopPlayback();
			}

			recordFile = null;
			ToastUtil.showToast(R.string.tip_start_record);
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				recordFile = MediaStorage.createRecordFile();
				String recordPath = recordFile.getAbsolutePath();
				recorder.setOutputFile(recordPath);
				recorder.prepare();
				recorder.start();
				// The counter and state are set only after start succeeds. stopHandling then drops
				// any pending play tick, so the first recording tick fires 1000 ms later.
				recordDuration = 0;
				state = 220;
				if(recordListener != null)
					recordListener.onRecordStarted();

				stopHandling();
				handler.sendEmptyMessageDelayed(100, 1000l);
			} catch (Exception e) {
				e.printStackTrace();
				stopRecording();
			}

		}
	}

	private void stopHandling(){
		handler.removeMessages(100);
	}

	/**
	 * When no file was created the recorder is left untouched, and the listener still gets
	 * onRecordFinished with null.
	 */
	public void stopRecording() {
		recording = false;
		if(recordFile != null) {
			boolean error = false;
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} finally {
				// A failed stop still frees the recorder.
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
			}

			state = 210;
			// A clean stop moves the recording to a fresh name from createRecordFile, keeping the
			// original if the rename fails. A failed stop deletes the partial file, and the
			// listener still receives that File.
			if (!error && recordFile != null) {
				File file = MediaStorage.createRecordFile();
				if (recordFile.renameTo(file))
					recordFile = file;
			} else if (recordFile != null)
				recordFile.delete();
		}
		if (recordListener != null)
			recordListener.onRecordFinished(recordFile);
	}

	private FilenameFilter amrFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".amr");
		}
	};

	public ArrayList<RecordItem> listRecords() {
		ArrayList<RecordItem> records = new ArrayList<RecordItem>();
		String dir = MediaStorage.getAudioDir();
		File file = new File(dir);
		if (file != null) {
			File[] files = file.listFiles(amrFilter);
			if (files != null && files.length > 0) {
				for (File child : files) {
					// Files whose item cannot be built are skipped instead of failing the whole
					// list.
					RecordItem record = buildRecordItem(child);
					if(record != null)
						records.add(record);
				}
			}
			// The order is newest first: item2 is compared against item1, so larger lastModified
			// values sort earlier.
			Collections.sort(records,
					new Comparator<RecordItem>() {
						@Override
						public int compare(RecordItem item1, RecordItem item2) {
							int compare = 0;
							try {
								compare = Long.compare(item2.file.lastModified(), item1.file.lastModified());
							} catch (Exception e) {
								e.printStackTrace();
							}
							return compare;
						}
					}
			);
		}

		return records;
	}

	/**
	 * Returns null instead of throwing if any of the MediaStorage calls or the name formatting
	 * throws.
	 */
	public RecordItem buildRecordItem(File child){
		try {
			RecordItem item = new RecordItem();
			item.file = child;
			item.name = MediaStorage.formatModifiedTime(child);
			item.title = formatRecordName(child.getName());
			item.duration = MediaStorage.getVideoDuration(context, child);
			return item;
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public RecordItem getCurrentRecord(){
		return currentRecord;
	}

	/**
	 * Returns 0 unless a clip is playing or paused, so the player is not queried after a stop or
	 * release.
	 */
	public int getPlayPosition(){
		if(isPlayingOrPaused())
			return player.getCurrentPosition();
		return 0;
	}

}

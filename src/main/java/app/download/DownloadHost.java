/*
 * Declares the services the download code needs from the app that hosts it: HLS segment decryption
 * with an ExtXKey, a thread-count picker, live-stream URL checks, the current settings and
 * request-header setup. Downloader.setHost stores one implementation in a static field, and
 * getHost returns it.
 */
package app.download;

import android.app.Activity;

import com.jalriro.download.m3u8.ExtXKey;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface DownloadHost {
	
	void decryptSegment(File file, File decryptFile, ExtXKey extXKey) 
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
	
	/**
	 * The chosen count is passed to the callback instead of being returned.
	 */
	void pickThreadCount(Activity activity, Consumer<Integer> callback);
	
	boolean isFlvLive(String url); 
	
	boolean isTsLive(String url);
	
	DownloadSettings getSettings(); 
	
	void setUpHeadersField(Activity activity);

}

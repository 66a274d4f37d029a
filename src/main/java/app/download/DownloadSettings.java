package app.download;

public final class DownloadSettings {
	public boolean enabled;
	public int concurrency;
	public boolean ignoreErrors;
	public long timeoutMillis;
	/**
	 * Defaults are a 10240 buffer size and 10 retries. Every other field starts at zero or false.
	 */
	public int bufferSize = 10240;
	public int retryCount = 10; 
}

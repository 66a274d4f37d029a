package app.download;

public final class DownloadSettings {
	public boolean enabled;
	public int concurrency;
	public boolean liveAutoEnd;
	public long timeoutMillis;
	/**
	 * Defaults are a 10240 KB/s torrent download limit and a 10 KB/s upload limit. Every other
	 * field starts at zero or false.
	 */
	public int torrentDownloadLimitKb = 10240;
	public int torrentUploadLimitKb = 10; 
}

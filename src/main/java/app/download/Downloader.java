/*
 * Drives download plans from the UI side by keeping each Plan's stored status in step with
 * DownloadService. Start, stop and finish each write the plan's status first ("Downloading",
 * "Failed", "Merging") and then send the service an Intent carrying an "action" and a "taskId"
 * extra. The bulk operations walk Plan.getPlanList and hand each matching plan to the single-plan
 * methods. Magnet links are resolved on a background task into a cached .torrent file, a dialog
 * collects file priorities, and the result is returned to the caller as a DownloadInfo. Live and
 * torrent preferences go to the key-value store, and the host is held in one static field.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.SystemUtils;
import com.jalriro.common.util.FileUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.component.DownloadService;
import com.jalriro.download.core.Plan;
import com.jalriro.download.core.PathUtil;
import com.jalriro.download.torrent.TorrentMeta;

import app.task.NewTaskActivity;
import app.task.TorrentDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.TorrentInfo;

import base.BaseActivity;

public final class Downloader {
	
	/**
	 * Stays null until setHost is called, so getHost returns null before that.
	 */
	private static DownloadHost host;
	
	public static long createPlan(Activity activity, DownloadInfo downloadInfo) {
		// Stays 0 when the info is null or its url is empty, and in that case no plan is added or
		// started.
		long planId = 0;
		if (downloadInfo != null && !StringUtils.isEmpty(downloadInfo.url)) {
			planId = Plan.addPlan(activity, downloadInfo);
			startPlan(activity, planId);			
		}
		return planId;
	}
	
	public static void deleteAllPlans(Context context, boolean removeFiles) {
		for(Plan plan: Plan.getPlanList()) {
			deletePlan(context, plan.getId(), removeFiles);
		}
	}

	/** Removes the plans whose status is "Finish"; their files are kept. */
	public static void clearCompleted(Context context) {
		for (Plan plan : Plan.getPlanList()) {
			// StringUtils.equals is case-sensitive and treats a null status as no match.
			if (StringUtils.equals(plan.status, "Finish")) deletePlan(context, plan.getId(), false);
		}
	}

	/** Removes the plans whose status is "Failed"; their files are kept. */
	public static void clearFailed(Context context) {
		for (Plan plan : Plan.getPlanList()) {
			if (StringUtils.equals(plan.status, "Failed")) deletePlan(context, plan.getId(), false);
		}
	}

	public static void deletePlan(Context context, long planId, boolean removeFiles) {
		// The plan is stopped before its record and files are removed, so the service is told to
		// drop the task first.
		pausePlan(context, planId);
		Plan plan = Plan.getPlan(planId);
		if(plan != null) {
			// The saved file is deleted only when removeFiles is set and a target URI was
			// recorded.
			if(removeFiles && !StringUtils.isEmpty(plan.targetUri)) {
				DocumentFile targetFile = DocumentFile.fromSingleUri(context, Uri.parse(plan.targetUri));
				if(targetFile.exists()) {
					targetFile.delete();
				}
			}
			Plan.delete(planId);	        
		}
		// This also runs when no plan record was found, so leftover working files for the id are
		// still cleared.
		PathUtil.clearPlanFiles(context, planId);
	}
	
	public static void fetchMagnetInfo(final BaseActivity activity, final String magnetUrl, final Consumer<DownloadInfo> callback) {
		final DocumentFile dir = StorageHelper.getDownloadDir(activity);
		// With no download directory chosen, only a toast is shown and the callback is never
		// called.
		if(dir == null) {
			Toast.makeText(activity, "please select location directory to save file", Toast.LENGTH_LONG).show();
			return;
		}
		final AsyncUtils.Options params = new AsyncUtils.Options();
		params.cancelable = true;
		params.showProgress = true; 
		params.message = "fetch magnet link";
		AsyncUtils.execute(activity, params, new AsyncUtils.Task() {

			@Override
			public Object doInBackground(AsyncUtils.TaskContext holder) {  
				// A new torrent session is made for each fetch and is stopped in the finally
				// block.
				SessionManager s = new SessionManager();
				File tmpFile = activity.getFileStreamPath("tmp.torrent");
				try {  
					s.start(); 
					byte[] data = s.fetchMagnet(magnetUrl, 60, tmpFile);
					TorrentInfo ti = TorrentInfo.bdecode(data);
					File cacheDir = activity.getCacheDir();
					// The file name comes from the fetched metadata. The canonical-path check
					// refuses any name that would resolve outside the cache directory, for example
					// a name starting with "../".
					File torrentFile = new File(cacheDir, ti.name() + ".torrent");
					if (!torrentFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
						throw new IOException("invalid torrent name: " + ti.name());
					}
					FileUtils.writeByteArrayToFile(torrentFile, data);  
					return torrentFile;
				} catch(Exception e) {
					// The exception is returned as the result rather than thrown, so onPostExecute
					// can tell failure from success by the object's type.
					return e;
				} finally {
					FileUtil.delete(tmpFile);					
					s.stop();
				}
			}

			@Override
			public void onPostExecute(Object obj) {
				// An Exception shows a toast, a File opens the priority dialog, and any other
				// result is ignored.
				if(obj instanceof Exception) {
					Exception e = (Exception) obj;
					e.printStackTrace();
					Toast.makeText(activity, "get magnet error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				} else if(obj instanceof File) {
					final File torrent = (File)obj;
					TorrentDialog.show(activity, torrent.getAbsolutePath(), new Consumer<int[]>() {

						@Override
						public void accept(int[] t) { 
							TorrentMeta tm = new TorrentMeta(); 
							tm.torrentUri = torrent.getAbsolutePath();
							tm.priorities = t;
							// The torrent's local path is used as the url. The chosen priorities
							// travel as TorrentMeta JSON inside the extral wrapper, marked with
							// the torrent type string.
							DownloadInfo downloadInfo = new DownloadInfo(null, torrent.getAbsolutePath());
							JSONObject extral = new JSONObject();
							extral.put("type", "Extral_Type_TorrentId");
							extral.put("data", JSON.toJSONString(tm));
							downloadInfo.extral = extral.toJSONString();
							// Uses the directory resolved before the background task started, not
							// one read again at this point.
							downloadInfo.location = dir.getUri().toString();
							callback.accept(downloadInfo);	 								
						} 
					});
				}
			} 
		}); 
	}

	public static void finishPlan(Context context, long planId) {
		// The status is set to "Merging" before the service receives the "Finish" action.
		Plan.updateStatus(planId, "Merging");
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", "Finish");
		intent.putExtra("taskId", planId);
		context.startService(intent);
	}

	public static DownloadHost getHost() {
		return host;
	}
	
	public static void openPlanFile(Context context, long planId) {
		Plan plan = Plan.getPlan(planId);
		if (plan != null && !StringUtils.isEmpty(plan.targetUri)) {
			Uri uri = Uri.parse(plan.targetUri);
			// A plan of type 10 is opened as a folder. Every other type is opened as a file, using
			// the extension of its fileName.
			if(plan.type == 10) {
				SystemUtils.openFolder(context, uri);					
			} else {
				String ext = FileUtil.getExtension(plan.fileName);
				SystemUtils.openFile(context, uri, ext);				
			}
		} 
	}
	
	public static void pausePlan(Context context, long planId) {		
		// A paused plan is marked "Failed", so clearFailed and resumeFailedPlans also act on plans
		// paused this way.
		Plan.updateStatus(planId, "Failed");
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", "Stop");
		intent.putExtra("taskId", planId);
		try {
			context.startService(intent);
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "pause failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void pauseAllDownloading(Context context) {
		for (Plan plan : Plan.getPlanList()) {
			if (StringUtils.equals(plan.status, "Downloading")) {
				pausePlan(context, plan.getId());			
			} 
		}		
	}
	
	public static void createTask(BaseActivity activity, DownloadInfo info, boolean enableLocal, boolean enableParallel, Consumer<DownloadInfo> callback) {
		NewTaskActivity.startForResult(activity, info, enableLocal, enableParallel, callback);
	}
	
	public static void setHost(DownloadHost host_) {
		host = host_;
	}
	
	/**
	 * These setters only write their keys to the key-value store. Nothing in this class reads them
	 * back.
	 */
	public static void setM3u8AutoEnd(boolean enabled) {
		KeyValueUtil.put("M3U8_Live_AutoEnd", enabled);
	}
	
	public static void setLiveTimeoutMillis(long millis) {
		KeyValueUtil.put("Live_Timeout_Millis", millis);
	}
	
	public static void setTorrentDownloadLimitKb(int limit) {
		KeyValueUtil.put("Torrent_DownloadKb_Limit", limit);
	}
	
	public static void setTorrentUploadLimitKb(int limit) {
		KeyValueUtil.put("Torrent_UploadKb_Limit", limit);
	}
	
	public static void startPlan(Context context, long planId) {
		// The status is written before the service start is attempted, so it stays "Downloading"
		// even if the start throws.
		Plan.updateStatus(planId, "Downloading");
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("action", "Start");
		intent.putExtra("taskId", planId);
		try {
			// Android requires a service started this way to call startForeground soon after it
			// starts.
			context.startForegroundService(intent);
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "start failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void resumeFailedPlans(Context context) {
		// This also restarts plans that pausePlan marked "Failed".
		for (Plan plan : Plan.getPlanList()) {
			if (StringUtils.equals(plan.status, "Failed")) {
				startPlan(context, plan.getId());			
			} 
		}
	}

}

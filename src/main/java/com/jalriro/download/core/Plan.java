/*
 * Keeps download tasks as rows of t_plan through ActiveAndroid. addPlan builds a row from the
 * form's info, picks its type with typeOf and saves it. The static helpers then fetch, list,
 * delete or rewrite columns of a row by id. Those helpers write straight to the table and leave
 * any Plan object already loaded unchanged, so it shows old values until fetched again. The
 * instance methods read the headers JSON and read or change the extral JSON in memory only;
 * storing a changed extral takes updateExtral or a save of the object.
 */
package com.jalriro.download.core;

import android.content.Context;
import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.DbUtil;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.download.api.DownloadInfo;
import com.jalriro.download.enums.TaskType;
import com.jalriro.download.m3u8.M3U8ResolutionInfo;
import com.jalriro.download.mpd.MPDResolutionInfo;
import com.jalriro.download.torrent.TorrentMeta;
import com.jalriro.download.yt.YtResolutionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stored download task. type: 1 file, 2 M3U8, 3 M3U8 live, 4 parallel, 5 MPD, 6 MPD live,
 * 7 FLV live, 8 TS live, 9 YT video, 10 torrent. status: Downloading, Failed, Finish, Merging,
 * Resolution. extral is a JSON object: "type"/"data" for a torrent, plus the chosen resolution.
 */
@Table(name = "t_plan")
public final class Plan extends Model {
    @Column(name = "url")
    public String url;
    @Column(name = "pageUrl")
    public String pageUrl;
    @Column(name = "fileName")
    public String fileName;
    @Column(name = "type")
    public int type;
    @Column(name = "status")
    public String status;
    @Column(name = "locationUri")
    public String locationUri;
    @Column(name = "targetUri")
    public String targetUri;
    @Column(name = "headers")
    public String headers;
    @Column(name = "extral")
    public String extral;
    @Column(name = "fileSize")
    public long fileSize;
    @Column(name = "speed")
    public long speed;
    @Column(name = "progressText")
    public String progressText;
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;
    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;
    @Column(name = "remark")
    public String remark;
    @Column(name = "time")
    public long time;

    /**
     * Stores a new task from the form's info and returns its id; the type follows the info's
     * choices and the address.
     */
    public static long addPlan(Context context, DownloadInfo info) {
        Plan plan = new Plan();
        plan.url = info.url;
        plan.pageUrl = info.pageUrl;
        String[] path = info.url.split("\\?")[0].split("/");
        plan.fileName = info.fileName != null ? info.fileName : path[path.length - 1];
        plan.locationUri = info.location;
        // Headers are always stored as JSON object text, "{}" when the form gave none.
        plan.headers = JSON.toJSONString(info.headers == null ? new HashMap<>() : info.headers);
        plan.extral = info.extral;
        plan.type = typeOf(info);
        plan.status = "Downloading";
        plan.progressText = "0%";
        // The live auto-end choice is copied from the stored setting at creation; it is on when
        // the setting was never written.
        plan.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true) ? 1 : 0;
        plan.time = System.currentTimeMillis();
        DbUtil.save(plan);
        // The id is the one the row received when it was saved.
        return plan.getId();
    }

    private static int typeOf(DownloadInfo info) {
        String path = info.url.split("\\?")[0].split("#")[0].toLowerCase();
        // The marker is found by a substring test on the raw extral text, without parsing it.
        if (info.extral != null && info.extral.contains("Extral_Type_TorrentId")) return 10;
        if (info.taskType == TaskType.FLV_Live) return 7;
        if (info.taskType == TaskType.TS_Live) return 8;
        // Any content: address is treated as an M3U8 playlist whatever its name.
        if (path.endsWith(".m3u8") || path.startsWith("content:")) return 2;
        if (path.endsWith(".mpd")) return 5;
        if (path.contains("youtube.com/watch") || path.contains("youtube.com/shorts")) return 9;
        return info.parallel ? 4 : 1;
    }

    public static Plan getPlan(long id) {
        // Null when no row has this id; PlanTask.run treats that as a deleted task.
        return DbUtil.fetchFirst(new Select().from(Plan.class).where("id=?", id));
    }

    /** Newest first. */
    public static List<Plan> getPlanList() {
        return DbUtil.fetchList(new Select().from(Plan.class).orderBy("id desc"));
    }

    public static void delete(long id) {
        DbUtil.execute(new Delete().from(Plan.class).where("id=?", id));
    }

    /**
     * The column name is pasted into the SQL text while the value is bound as a parameter, so only
     * the fixed names used in this class should reach it.
     */
    private static void set(long id, String column, Object value) {
        DbUtil.executeUpdate(new Update(Plan.class).set(column + "=?", value).where("id=?", id));
    }

    public static void updateStatus(long id, String status) {
        set(id, "status", status);
    }

    public static void updateRemark(long id, String remark) {
        set(id, "remark", remark);
    }

    public static void updateFileName(long id, String fileName) {
        set(id, "fileName", fileName);
    }

    public static void updateExtral(long id, String extral) {
        set(id, "extral", extral);
    }

    public static void updateTargetUri(long id, String targetUri) {
        set(id, "targetUri", targetUri);
    }

    public static void updateEncryptMethod(long id, String method) {
        set(id, "m3u8EncryptMethod", method);
    }

    /**
     * Stored as 1 or 0, as addPlan does.
     */
    public static void updateLiveAutoEnd(long id, boolean autoEnd) {
        set(id, "liveAutoEnd", autoEnd ? 1 : 0);
    }

    /** The next file is written into the new folder; a file already written stays where it is. */
    public static void updateLocationUri(long id, Uri uri) {
        set(id, "locationUri", uri.toString());
    }

    /**
     * The three progress columns change in one statement, so a reader never sees a size from one
     * report with text from another.
     */
    public static void updateProgress(long id, long fileSize, long speed, String progressText) {
        DbUtil.executeUpdate(new Update(Plan.class).set("fileSize=?, speed=?, progressText=?", fileSize, speed, progressText).where("id=?", id));
    }

    /**
     * The address and the type change together, keeping the type in step with the url it was
     * chosen for.
     */
    public static void changeType(long id, String url, int type) {
        DbUtil.executeUpdate(new Update(Plan.class).set("url=?, type=?", url, type).where("id=?", id));
    }

    public Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<>();
        // fastjson2 gives null for a null or empty string, which leaves the map empty.
        JSONObject json = JSON.parseObject(headers);
        if (json != null) {
            // Each value is read as a string, so a number in the JSON becomes its text.
            for (String key : json.keySet()) map.put(key, json.getString(key));
        }
        return map;
    }

    public JSONObject getExtral() {
        // Never returns null: missing or unparsable-to-null extral yields a fresh empty object,
        // which is not stored back.
        JSONObject json = extral == null ? null : JSON.parseObject(extral);
        return json == null ? new JSONObject() : json;
    }

    private void putExtral(String key, Object value) {
        JSONObject json = getExtral();
        // The value is first serialized to JSON text and then stored as a string, e.g.
        // {"m3u8Resolution":"{\"bandwidth\":...}"}; getExtral(key, type) undoes this by parsing
        // that string.
        json.put(key, JSON.toJSONString(value));
        extral = json.toJSONString();
    }

    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo info) {
        putExtral("m3u8Resolution", info);
    }

    public void setExtralMPDResolutionInfo(MPDResolutionInfo info) {
        putExtral("mpdResolution", info);
    }

    public void setExtralYtResolutionInfo(YtResolutionInfo info) {
        putExtral("ytResolution", info);
    }

    public void setExtralTorrentMeta(TorrentMeta meta) {
        JSONObject json = getExtral();
        // The "type" value is the marker string that typeOf looks for in extral.
        json.put("type", "Extral_Type_TorrentId");
        json.put("data", JSON.toJSONString(meta));
        extral = json.toJSONString();
    }

    /** The value stored under key (a JSON string), read as the given class, or null. */
    public <T> T getExtral(String key, Class<T> type) {
        // For a torrent the metadata is read back with the key "data".
        String value = getExtral().getString(key);
        return value == null ? null : JSON.parseObject(value, type);
    }
}

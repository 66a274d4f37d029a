package com.jalriro.download.core;

import android.content.Context;
import android.os.Environment;

import com.jalriro.common.util.AppInfo;
import com.jalriro.common.util.FileUtil;

import java.io.File;

/**
 * Where a task keeps its working files: public Downloads/.tasks/<id>/.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /** The task folder, created if missing; the path ends with "/". */
    public static String getTaskDir(Context context, long id) {
        File dir = new File(AppInfo.getPublicDir(context, Environment.DIRECTORY_DOWNLOADS), ".tasks/" + id);
        // An existing folder is kept as it is; on first use mkdirs also creates the .tasks parent.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static void clearPlanFiles(Context context, long id) {
        // getTaskDir creates the folder before it is handed to FileUtil.delete, so the next
        // getTaskDir call makes it again.
        FileUtil.delete(new File(getTaskDir(context, id)));
    }
}

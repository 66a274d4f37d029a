/*
 * Lists the device's videos from the MediaStore external video table on a background task,
 * optionally limited to one album, and hands them to the callback as VideoDTO objects.
 * AlbumRequest carries the filter and the sort, which queryVideos turns into a selection string,
 * arguments and an ORDER BY clause. Each row's size, duration and date are formatted for display.
 * The album value "0" stands for videos with no bucket name, both as a filter and in the results,
 * so a DTO's album can be passed back as the filter.
 */
package media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.AsyncUtils;
import com.jalriro.common.util.DateUtil;
import com.jalriro.vidcat.core.video.VideoDTO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class AlbumLoader {
    /**
     * By default, videos are sorted newest-modified first; a null or empty album means all videos.
     */
    public static class AlbumRequest {
        public String album;
        /**
         * sortColumn and sortOrder are joined into the ORDER BY text as they are, so they must be
         * a real column and asc or desc.
         */
        public String sortColumn = MediaStore.Video.Media.DATE_MODIFIED;
        public String sortOrder = "desc";
    }

    public static void queryVideos(Activity activity, AlbumLoader.AlbumRequest request, Consumer<List<VideoDTO>> callback) {
        AsyncUtils.Options options = new AsyncUtils.Options();
        options.showProgress = false;
        AsyncUtils.execute(activity, options, new AsyncUtils.Task() {
            @Override
            public Object doInBackground(AsyncUtils.TaskContext context) {
                List<VideoDTO> result = new ArrayList<VideoDTO>();
                List<String> fieldsList = new LinkedList<String>();
                fieldsList.add(MediaStore.Video.Media._ID);
                fieldsList.add(MediaStore.Video.Media.DISPLAY_NAME);
                fieldsList.add(MediaStore.Video.Media.DURATION);
                fieldsList.add(MediaStore.Video.Media.SIZE);
                fieldsList.add(MediaStore.Video.Media.DATE_MODIFIED);
                fieldsList.add(MediaStore.Video.Media.WIDTH);
                fieldsList.add(MediaStore.Video.Media.HEIGHT);
                fieldsList.add(MediaStore.Video.Media.MIME_TYPE);
                fieldsList.add(MediaStore.Video.Media.RESOLUTION);
                fieldsList.add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                //查询条件
                StringBuilder selection = new StringBuilder(MediaStore.Video.Media.SIZE + ">=0");
                List<String> args = new LinkedList<>();
                if (StringUtils.isNotEmpty(request.album)) {
                    // Album "0" matches rows whose bucket name is null. Any other name is bound as
                    // an argument: for example, "Camera" gives _size>=0 and bucket_display_name=?
                    // with args [Camera].
                    if ("0".equals(request.album)) {
                        selection.append(" and " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " is null");
                    } else {
                        selection.append(" and " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?");
                        args.add(request.album);
                    }
                }
                String selectionString = selection.toString();
                String[] argsArray = args.toArray(new String[args.size()]);
                String sortOrder = request.sortColumn + " " + request.sortOrder;
                ContentResolver contentResolver = activity.getApplicationContext().getContentResolver();
                // try-with-resources closes the cursor. A null cursor leaves the result list
                // empty.
                try (Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        fieldsList.toArray(new String[fieldsList.size()]),
                        selectionString,
                        argsArray,
                        sortOrder);
                ) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            VideoDTO bean = new VideoDTO();
                            long idValue = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            String nameValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                            long durationValue = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            long sizeValue = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                            // DATE_MODIFIED is stored in seconds, so multiplying by 1000 gives the
                            // milliseconds DateUtil.format receives; for example, 60 becomes
                            // 60000.
                            long dateValue = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
                            int widthValue = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                            int heightValue = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                            String mimeValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                            String bucketValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                            String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                            bean.id = idValue;
                            bean.name = nameValue;
                            bean.duration = FileSizeUtils.formatDuration(durationValue);
                            bean.size = FileSizeUtils.formatSize(sizeValue);
                            bean.addDate = DateUtil.format(dateValue, "yyyy-MM-dd");
                            bean.width = widthValue;
                            bean.height = heightValue;
                            bean.mimeType = mimeValue;
                            bean.album = bucketValue;
                            bean.albumValue = bucketValue;
                            bean.resolution = resolution;
                            // The content URI is built from the row id rather than a file path.
                            bean.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bean.id).toString();
                            // A missing bucket name becomes album "0" while albumValue keeps the
                            // raw null or empty value, matching the "0" filter above.
                            if (StringUtils.isEmpty(bean.albumValue)) {
                                bean.album = "0";
                            }
                            result.add(bean);
                        }
                    }
                }
                return result;
            }

            @Override
            public void onPostExecute(Object result) {
                // This casts the list built in doInBackground; when no rows match, the callback
                // receives an empty list.
                callback.accept((List<VideoDTO>) result);
            }
        });
    }
}

/*
 * Supplies the download layer with the full DownloadHost: live-stream checks go to the two filters
 * given at construction, encrypted HLS segments are decrypted with AES-CBC, and the thread count
 * can be edited in a dialog. pickThreadCount stores a confirmed count under M3U8_Thread_Number,
 * which getSettings reads back on each call, so every new DownloadSettings reflects the last
 * confirmed choice. decryptSegment expects the key bytes to have been saved beside the segment
 * beforehand, in a file named from the hashed key URI. setUpHeadersField needs both header views
 * in the activity's current layout.
 */
package download;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.common.util.FileSizeUtils;
import com.jalriro.common.util.DialogUtil;
import com.jalriro.download.m3u8.ExtXKey;

import app.resids.ViewIds;
import app.download.DownloadSettings;
import app.download.DownloadHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class ProDownloadConfig implements DownloadHost {

    private Function<String, Boolean> flvLiveFilter;
    private Function<String, Boolean> tsLiveFilter;

    public ProDownloadConfig(Function<String, Boolean> flvLiveFilter, Function<String, Boolean> tsLiveFilter) {
        this.flvLiveFilter = flvLiveFilter;
        this.tsLiveFilter = tsLiveFilter;
    }

    @Override
    public boolean isFlvLive(String url) {
        return flvLiveFilter.apply(url);
    }

    @Override
    public boolean isTsLive(String url) {
        return tsLiveFilter.apply(url);
    }

    /**
     * The whole buffer is decrypted in one doFinal call. The key length selects the AES variant
     * (16, 24 or 32 bytes), and the IV must be exactly 16 bytes. PKCS7 padding is stripped from
     * the tail, so a wrong key commonly shows up as a BadPaddingException.
     */
    private static byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(data);
    }

    /**
     * Each pair of hex digits becomes one byte: for example, "0aff" gives {10, -1}, because the
     * cast keeps the low 8 bits and 0xff turns negative. Null or odd-length input returns null. A
     * non-hex pair makes Integer.parseInt throw NumberFormatException.
     */
    private static byte[] hexToBytes(String hexStr) {
        if (hexStr == null) {
            return null;
        }
        int hexLen = hexStr.length();
        if (hexLen % 2 == 1) {
            return null;
        }
        int bytesLen = hexLen / 2;
        byte[] bytes = new byte[bytesLen];
        for (int i = 0; i != bytesLen; i++) {
            String hexSubStr = hexStr.substring(2 * i, 2 * i + 2);
            int decimal = Integer.parseInt(hexSubStr, 16);
            bytes[i] = (byte) decimal;
        }
        return bytes;
    }

    @Override
    public void decryptSegment(File segment, File decrypted, ExtXKey xKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A missing, non-regular or empty segment returns silently, so no decrypted file is
        // written for it.
        if (!segment.exists() || !segment.isFile() || segment.length() <= 0) {
            return;
        }
        String iv = xKey.IV;
        // When the key tag has no IV, this freshly created 16-byte array is passed to the cipher
        // as it is.
        byte[] ivValue = new byte[16];
        if (StringUtils.isNotEmpty(iv)) {
            // The leading "0x" or "0X" is dropped. A 32-digit hex IV yields the 16 bytes CBC needs.
            ivValue = hexToBytes(iv.replaceFirst("^0[xX]", ""));
        }
        // The key file sits in the segment's own directory, named by FileSizeUtils.hashName of the
        // key URI plus ".key". If it is absent, keyValue stays null and the SecretKeySpec
        // constructor throws IllegalArgumentException.
        File keyFile = new File(segment.getParent() + "/" + FileSizeUtils.hashName(xKey.URI) + ".key");
        byte[] keyValue = null;
        if (keyFile.exists()) {
            keyValue = FileUtils.readFileToByteArray(keyFile);
        }
        // The whole segment and, after the next step, its plaintext are held in memory at the same
        // time.
        byte[] dataValue = FileUtils.readFileToByteArray(segment);
        byte[] decryptedValue = aesDecrypt(dataValue, keyValue, ivValue);
        // The decrypted file is overwritten if it exists, and try-with-resources closes the stream
        // even when the write throws.
        try (final OutputStream outputStream = new FileOutputStream(decrypted)) {
            IOUtils.write(decryptedValue, outputStream);
        }
    }

    @Override
    public DownloadSettings getSettings() {
        DownloadSettings settings = new DownloadSettings();
        // Downloading is reported as enabled here, and concurrency is read from the store rather
        // than fixed.
        settings.enabled = true;
        // The value comes from what pickThreadCount stored, with 10 as the default.
        settings.concurrency = KeyValueUtil.getInt("M3U8_Thread_Number", 10);
        settings.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        // Defaults are a one-minute live timeout (60000 ms), a 10240 KB torrent download limit and
        // a 10 KB upload limit.
        settings.timeoutMillis = KeyValueUtil.getLong("Live_Timeout_Millis", 1000 * 60L);
        settings.torrentDownloadLimitKb = KeyValueUtil.getInt("Torrent_DownloadKb_Limit", 1024 * 10);
        settings.torrentUploadLimitKb = KeyValueUtil.getInt("Torrent_UploadKb_Limit", 10);
        return settings;
    }

    @Override
    public void pickThreadCount(final Activity activity, Consumer<Integer> callback) {
        // The dialog opens prefilled with the current count, "10" when nothing is stored; adding
        // StringUtils.EMPTY turns the int into text.
        DialogUtil.showInputDialog(activity, "number of download thread", getSettings().concurrency + StringUtils.EMPTY, new DialogUtil.InputCallback() {
            @Override
            public void setupInput(EditText editText) {
                // The keyboard is limited to digits, but the typed text is still parsed and
                // checked in onResult.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            @Override
            public void onResult(boolean confirmed, String value) {
                if (confirmed) {
                    try {
                        // Only a positive number is stored and passed to the callback. Zero is
                        // dropped without any message, text that parseInt rejects (including
                        // values past the int range) shows the error toast, and a cancelled dialog
                        // does nothing.
                        int number = Integer.parseInt(value);
                        if (number > 0) {
                            KeyValueUtil.put("M3U8_Thread_Number", number);
                            callback.accept(number);
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, "error number", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void setUpHeadersField(final Activity activity) {
        EditText headersView = activity.findViewById(ViewIds.headers);
        TextView headersPreviewView = activity.findViewById(ViewIds.headersPreview);
        // This is the reverse of the free variant: headersView is shown and headersPreviewView is hidden.
        headersView.setVisibility(View.VISIBLE);
        headersPreviewView.setVisibility(View.GONE);
    }
}

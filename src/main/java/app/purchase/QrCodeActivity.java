/*
 * Renders the "url" extra as a square QR code image 150 dp on a side and shows it; the bitmap is
 * recycled in onDestroy.
 */
package app.purchase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.jalriro.common.proxy.ProxyComponent;
import com.jalriro.common.util.DensityUtils;
import com.qrcode.util.QRCodeUtil;

import res.R;

import app.core.ProxyActivity;

public final class QrCodeActivity extends ProxyActivity {
    private ImageView qrImageView;
    private Bitmap qrBitmap;

    public static void start(Context context, String url) {
        Intent intent = ProxyComponent.createIntent(context, QrCodeActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        qrImageView = getView(R.id.qrImage, ImageView.class);

        String url = getIntent().getStringExtra("url");
        // The same pixel size is used for width and height, keeping the code square.
        int qrSize = DensityUtils.dpToPx(getContext(), 150.0F);
        try {
            qrBitmap = QRCodeUtil.createQRImage(url, qrSize, qrSize);
            qrImageView.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a failed encoding; recycling frees the bitmap's pixel memory once
        // the screen is gone.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
    }
}

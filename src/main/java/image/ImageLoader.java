/*
 * Tags the view with the url, then fetches the url with HttpManager's OkHttp client. The response
 * is decoded on OkHttp's callback thread, and the bitmap is posted to the UI thread. There it is
 * set only if the tag still holds that url. A failed call, a failed status or an undecodable body
 * leaves the view as it was.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.IOException;

import net.HttpManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** Loads a picture from the network into a view; a recycled view keeps only its latest picture. */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void loadImage(Context context, String url, ImageView imageView) {
        // A later call on the same view replaces this tag, so this call's response is then
        // dropped.
        imageView.setTag(url);
        HttpManager.getInstance().getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the response and its body in every case.
                try (response) {
                    Bitmap bitmap = response.isSuccessful() && response.body() != null ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                    if (bitmap != null) imageView.post(() -> {
                        if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    });
                }
            }
        });
    }
}

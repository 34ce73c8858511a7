/*
 * A single test checks that the app's Glide setup decodes an opaque JPEG as an ARGB_8888 bitmap.
 * It writes a 16x16 RGB JPEG with ImageIO into the cache directory and loads it with Glide into a
 * 16x16 SimpleTarget. It then polls up to 500 times, about 5 s, idling the main looper so the
 * result callback posted there can run.
 */
package com.ixlerel.dev257677.app807177;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesOpaqueImagesAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A JPEG has no alpha: Glide's own default would decode it as RGB_565
        File jpeg = new File(context.getCacheDir(), "opaque.jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        final Bitmap[] loaded = new Bitmap[1];
        // Builds the Glide singleton, with its configuration, before the load.
        Glide.get(context);
        Glide.with(context).load(jpeg).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = resource;
            }
        });
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(loaded[0]);
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}

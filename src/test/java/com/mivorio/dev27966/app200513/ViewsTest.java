/*
 * Checks custom views and the Glide setup under Robolectric. The tests measure an
 * AspectRatioImageView, attach and detach a DetachingRecyclerView in a live activity, and read
 * Glide's decode format by reflection.
 */
package com.mivorio.dev27966.app200513;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    @Test
    public void aspectRatioImageViewTakesHeightFromWidth()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // aspectAdjust set to height makes the view derive its height from its measured width.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "height").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // Width is fixed at 300 and height only capped at 1000. The 100x50 image's 2:1 ratio then
        // gives 300 * 50 / 100 = 150, which is under the cap.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter()
    {
        // setup() takes the activity through to visible, so views added to its content are
        // attached to a window and removing them detaches them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 1;
            }
        });
        content.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from an attached parent detaches it, and that alone must clear the
        // adapter.
        content.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheConfiguration() throws Exception
    {
        // Looked up as a declared method and made accessible, so it can be called whatever its
        // visibility.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton with the app's configuration on first use, and that
        // configuration must prefer ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}

/*
 * Grid adapter over local photo paths. Each cell shows an image decoded by NativeImageLoader at
 * the size last measured for a cell. Cells are recycled through a ViewHolder stored in the view
 * tag. An asynchronous result is applied only to the cell still tagged with that path, found
 * through mGridView.findViewWithTag. Taps on any cell go to onClickListener.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.util.MyImageView;
import com.lanvavio.util.NativeImageLoader;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LocalAlbumPhotoChildAdapter extends ImageLoader {

    private Context context = null;

    private GridView mGridView;
    private List<String> list;

    /**
     * One point shared by all cells. It is 0x0 until the first MyImageView measures and is
     * overwritten by every later measure callback.
     */
    private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象
    protected LayoutInflater mInflater;
    private View.OnClickListener onClickListener;

    private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

    public LocalAlbumPhotoChildAdapter(Context context, List<String> list, GridView mGridView,
                                       View.OnClickListener onClickListener) {
        this.context = context;
        this.list = list;
        this.mGridView = mGridView;

        this.onClickListener = onClickListener;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String path = list.get(position);
        ViewHolder viewHolder = null;

        // A new cell inflates the layout, builds the holder and registers the measure listener
        // once. A recycled cell reuses its stored holder. pos is set only at inflation, so after
        // recycling getPos can differ from the position shown.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_local_photo_item, null);
            viewHolder = new ViewHolder();
            viewHolder.pos = position;
            viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
            viewHolder.mActBox = (ImageView) convertView.findViewById(R.id.child_actbox);

            viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 给ImageView设置路径Tag,这是异步加载图片的小技巧
        viewHolder.mImageView.setTag(path);

        // 利用NativeImageLoader类的loadNativeImage方法加载本地图片
        convertView.setOnClickListener(onClickListener);
        // If the load finishes later, the callback looks the cell up by path. If the cell has
        // since been recycled to another path, no view matches and the bitmap is not applied to
        // it.
        Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint,
                new NativeImageLoader.NativeImageCallBack() {
                    public void onImageLoader(Bitmap bitmap, String path) {
                        ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
                        if (bitmap != null && mImageView != null) {
                            mImageView.setImageBitmap(bitmap);
                        }
                    }
                });
        // The placeholder replaces any previous bitmap, so a recycled cell does not keep showing
        // an old image while loading.
        if (bitmap != null) {
            viewHolder.mImageView.setImageBitmap(bitmap);
        } else {
            viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
        }
        return convertView;
    }

    private void addAnimation(View view) {
        float[] vaules = new float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f};
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules));
        set.setDuration(150);
        set.start();
    }

    public static class ViewHolder {
        public MyImageView mImageView;
        public ImageView mActBox;
        private int pos = 0;

        public int getPos() {
            return pos;
        }
    }
}

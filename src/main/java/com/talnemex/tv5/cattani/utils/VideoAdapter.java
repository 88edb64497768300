/*
 * Adapter that inflates R.layout.item_video for each Movie row and caches the row's logo view in a
 * ViewHolder tag for reuse.
 */
package com.talnemex.tv5.cattani.utils;

import android.view.LayoutInflater;
import android.view.View;

import com.talnemex.tv5.cattani.R;
import com.talnemex.tv5.cattani.data.Movie;
import com.talnemex.tv5.data.ImageLogo;
import com.talnemex.tv5.view.ImageViewTv5;
import com.talnemex.utils.SimpleItemsAdapter;

import java.util.List;

public class VideoAdapter  extends SimpleItemsAdapter<Movie> {
    public VideoAdapter(LayoutInflater inflater, List<Movie> objects) {
        super(inflater, R.layout.item_video, objects);
    }

    @Override
    protected Object createTag(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        // The lookup runs once per new row view; fillData then reuses the view through the tag.
        viewHolder.logo = (ImageViewTv5) convertView.findViewById(R.id.logo);
        return viewHolder;
    }

    @Override
    protected void fillData(Object tag, Movie item) {
        // Every row gets the same fixed banner, a full image address plus a %size% template for
        // sized variants; the Movie passed in is not read.
        ViewHolder viewHolder = (ViewHolder)tag;
        viewHolder.logo.setImageEntity(new ImageLogo(
                "http://media.example/images/serials_gameofthrones_h_banner_16_7.jpg",
                "http://media.example/images/serials_gameofthrones_h_banner_16_7_%size%.jpg"));
    }

    public static class ViewHolder {
        public ImageViewTv5 logo;
    }
}

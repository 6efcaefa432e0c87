/*
 * Intro page showing a description and an image resource. newInstance stores both in the fragment
 * arguments, and onCreateView reads them back, sets the text and loads the image with a Picasso
 * instance from ImageLoader.with(getActivity()).
 */
package com.pelnerio.norlevan.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.image.ImageLoader;
import com.squareup.picasso.Picasso;

public class IntroPhotoFragment extends Fragment {
    private String description;
    private int imageResId;

    /**
     * The Picasso instance is fetched in onCreateView, once the fragment has its activity.
     */
    Picasso picasso;

    /**
     * The description and image are passed in the fragment arguments, so they are kept when the
     * fragment is re-created.
     */
    public static IntroPhotoFragment newInstance(String description,
            int image) {
        IntroPhotoFragment fragment = new IntroPhotoFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        args.putInt("imageResId", image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's XML layout params are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.intro_fragment_photo, null);
        picasso = ImageLoader.with(getActivity());
        // getArguments() is not null-checked here, so the fragment must be built through
        // newInstance.
        description = getArguments().getString("description");
        imageResId = getArguments().getInt("imageResId");

        TextView tvDescription = (TextView) view
                .findViewById(R.id.tvDescription);
        ImageView ivIntro = (ImageView) view.findViewById(R.id.ivIntroImage);

        tvDescription.setText(description);
        // Picasso loads the drawable resource into the view asynchronously rather than on this
        // call.
        picasso.load(imageResId).into(ivIntro);

        return view;
    }
}

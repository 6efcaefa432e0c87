package com.pelnerio.norlevan.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnerio.esfp.R;

public class IntroTextFragment extends Fragment {

	private String text;

	/**
	 * The text is stored in the arguments so it survives re-creation; this factory is the only
	 * place it is set.
	 */
	public static IntroTextFragment newInstance(String text) {
		IntroTextFragment fragment = new IntroTextFragment();

		fragment.text = text;
		Bundle args = new Bundle();
		args.putString("text", text);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so the container is not used for layout
		// params.
		View view = inflater.inflate(R.layout.intro_fragment_text, null);

		TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);

		if (getArguments() != null) {
			text = getArguments().getString("text");
		}

		tvDescription.setText(text);

		return view;
	}
}

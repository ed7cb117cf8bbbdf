/*
 * Shows a contest's requirements screen before the user enters the contest. It reads the category
 * name, image path and banner URL from the arguments and loads the banner into the cover with
 * Glide. Both descriptions are filled with texts formatted with the contest name. Tapping the
 * button hands the image path and the whole original bundle to the host activity's
 * goToContestFrame. The host must be an AppCompatActivity that also implements
 * PictureEditingListener, or the casts fail.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velderex.mobile.R;
import com.velderex.mobile.imageeditor.PictureEditingListener;

public class FillContestRequirementFragment extends DefaultFragment implements View.OnClickListener {
  private ImageButton button;
  private String categoryId;
  private String contestName;
  private ImageView cover;
  private TextView desc1;
  private TextView desc2;
  private String banner;
  private String imagePath;
  /**
   * Kept so the same bundle can be forwarded unchanged on the button tap.
   */
  private Bundle args;

  public static FillContestRequirementFragment newInstance(Bundle args) {
    FillContestRequirementFragment fragment = new FillContestRequirementFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Expects arguments set through newInstance; a key missing from the bundle leaves its field
    // null.
    args = getArguments();
    contestName = args.getString("categoryName");
    imagePath = args.getString("imagePath");
    categoryId = args.getString("categoryId");
    banner = args.getString("bannerUrl");
    return inflater.inflate(R.layout.fragment_requirements_contest, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    desc1 = (TextView) view.findViewById(R.id.deskripsi1_requirements_contest);
    desc2 = (TextView) view.findViewById(R.id.deskripsi2_requirements_contest);
    button = (ImageButton) view.findViewById(R.id.button);
    cover = (ImageView) view.findViewById(R.id.cover_requirements_contest);

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_requirements_contest);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setTitle(R.string.requirements_txt);
    toolbar.setVisibility(View.VISIBLE);

    Glide.with(getActivity()).load(banner).into(cover);

    // The first description joins two formatted strings with a space, each filled with the contest
    // name.
    desc1.setText(getString(R.string.explain_requirements_contest, contestName) + " " +
        getString(R.string.explain_requirements2_contest, contestName));
    desc2.setText(getString(R.string.explain_requirements3_contest, contestName));

    button.setOnClickListener(this);
  }

  @Override public void onClick(View v) {
    // Only the requirements button reacts; the listener cast fails if the host lacks
    // PictureEditingListener.
    if (v == button) {
      ((PictureEditingListener) getActivity()).goToContestFrame(imagePath, args);
    }
  }
}

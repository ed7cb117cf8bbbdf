/*
 * Lets the user pin hashtag tags onto an image. The image is decoded from the path in the
 * arguments and shown in a square container as wide as the display, with the inner frame scaled to
 * keep the bitmap's aspect ratio. A tap on the image opens the hashtag chooser, and its result
 * becomes a tag at the last touch point. Tags from the host activity are drawn too, and any tag
 * can be removed through a long-press confirmation dialog. The confirm button shifts the new tags
 * into container coordinates and hands them, with the argument bundle holding LocTagAdd, to the
 * activity through PictureEditingListener.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.ChooseHashtagActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.imageeditor.PictureEditingListener;
import com.velderex.mobile.imageeditor.TagInfo;
import com.velderex.mobile.imageeditor.TagView;
import com.velderex.mobile.utils.AnalyticsUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureTagEditorFragment extends DefaultFragment implements DialogFragmentConfirmation.ConfirmListener, TagView.TagLongClickListener{
    private static final String ARG_IMAGE_PATH = "imgPath";

    /**
     * Holds only tags added while this fragment is shown; tags from the activity live in
     * prevTagList and are not copied here, so confirming hands over only the new ones.
     */
    private ArrayList<TagInfo> tagList;
    private ArrayList<TagInfo> prevTagList;
    /**
     * Position of the last ACTION_DOWN on the image, reused as the new tag's position when the
     * chooser returns.
     */
    private float touchX;
    private float touchY;

    private RelativeLayout imageLayout;
    private RelativeLayout imageFrame;
    private ImageView imagePreview;
    private String filePath;
    /**
     * The tag waiting for the removal dialog: set on long-press and cleared when the user cancels.
     */
    private TagView removedTag;
    private int mSlop;
    private ImageView imageTutorial;
    private TextView tapText;
    private Bundle args;
    private int LocTagAdd = 0;

    /**
     * Left margin of the centred image frame inside the square container, added to tag x positions
     * on confirm; vertOffset is always set to 0.
     */
    private int horiOffset;
    private int vertOffset;

    public PictureTagEditorFragment() {
        // Required empty public constructor
    }


    /**
     * A non-null bundle is used as given and gets no "imgPath" entry here, so the caller must have
     * put the path under that key itself.
     */
    public static PictureTagEditorFragment newInstance(String imgPath, Bundle args) {
        PictureTagEditorFragment fragment = new PictureTagEditorFragment();
        if (args == null) {
            args = new Bundle();
            args.putString(ARG_IMAGE_PATH, imgPath);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is kept so that confirming can add LocTagAdd to it before handing it to the
        // activity.
        args = getArguments();
        if(args != null) {
            filePath = args.getString(ARG_IMAGE_PATH);
        }
        getActivity().supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_picture_tag_editor, container, false);
        AnalyticsUtils.trackPage("visual tag editor");
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.action_edit_tag);
        mSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The screen event is tracked only when the host is a PictureEditorActivity.
        if(getActivity() instanceof PictureEditorActivity) {
            try {
                JSONObject properties = new JSONObject();
                properties.put("Screen Name", "Upload - Edit");
                properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
                ((PictureEditorActivity) getActivity()).trackEvent("Screen", properties, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Bitmap bitmap = null;
        try {
            // decodeFile returns null when the file cannot be decoded, and the frame sizing below
            // is then skipped, leaving horiOffset at 0.
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("PictureTagEditor", "Exception:" + e.getMessage());
        }

        imageLayout = (RelativeLayout) view.findViewById(R.id.container);
        imageFrame = (RelativeLayout) view.findViewById(R.id.image_frame);
        imagePreview = (ImageView) view.findViewById(R.id.image);
        tapText = (TextView) view.findViewById(R.id.text);
        imageTutorial = (ImageView) view.findViewById(R.id.tutorial);

        ImageView confirmButton = (ImageView) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof PictureEditingListener) {
                    // Changes the TagInfo objects themselves, moving them from frame coordinates
                    // to container coordinates before they are passed on.
                    for(int i = 0; i < tagList.size(); i ++) {
                        TagInfo tagInfo = tagList.get(i);
                        tagInfo.setxPos(tagInfo.getxPos() + horiOffset);
                        tagInfo.setyPos(tagInfo.getyPos() + vertOffset);
                    }
                    args.putInt("LocTagAdd", LocTagAdd);

                    ((PictureEditingListener) getActivity()).onFinishTagEditing(tagList, args);
                }
            }
        });

        // The container is a square whose side is the display width.
        ViewGroup.LayoutParams frameParams = imageLayout.getLayoutParams();
        frameParams.width = VeldeRexApp.sDisplayWidth;
        frameParams.height = VeldeRexApp.sDisplayWidth;
        imageLayout.setLayoutParams(frameParams);
        if (bitmap != null) {
            // Example on a 1080 px display: a 1000x2000 bitmap gives a frame of 540x1080 and
            // horiOffset (1080 - 540) / 2 = 270, while a 2000x1000 bitmap gives 1080x540 and
            // horiOffset 0.
            int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
            imageParams.width = VeldeRexApp.sDisplayWidth * bitmap.getWidth() / maxSize;
            imageParams.height = VeldeRexApp.sDisplayWidth * bitmap.getHeight() / maxSize;
            imageFrame.setLayoutParams(imageParams);
            horiOffset = (frameParams.width - imageParams.width) / 2;
        }
        vertOffset = 0;
        imagePreview.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap to the frame, which already has the bitmap's aspect ratio,
        // so the image is not distorted.
        imagePreview.setScaleType(ImageView.ScaleType.FIT_XY);
        imagePreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - touchX;
                    float dy = event.getY() - touchY;
                    // A release counts as a tap when the finger moved less than the touch slop on
                    // both axes.
                    if(Math.abs(dx) < mSlop && Math.abs(dy) < mSlop) {
                        chooseTag();
                    }
                }
                // Returning true consumes ACTION_DOWN, which is needed for ACTION_UP to reach this
                // listener.
                return true;
            }
        });
        tapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageTutorial.setVisibility(View.VISIBLE);
            }
        });
        imageTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageTutorial.setVisibility(View.GONE);
            }
        });
        // Starts empty on each view creation; only tags added after this point are counted.
        tagList = new ArrayList<>();
        prevTagList = ((PictureEditorActivity)getActivity()).getTagInfos();
        // Existing tags get the long-click listener so they can be removed, but they are not put
        // into tagList.
        for(TagInfo info : prevTagList) {
            TagView tagView = new TagView(getContext(), info, imageFrame);
            tagView.setTagLongClickListener(this);
            imageFrame.addView(tagView);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 11 adds a tag; any other result code goes to the
        // superclass.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 11:
                        addTag(data.getStringExtra("tag"));
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request code 11 must match the case in onActivityResult.
     */
    private void chooseTag() {
        Intent intent = new Intent(getActivity(), ChooseHashtagActivity.class);
        startActivityForResult(intent, 11);
    }

    private void addTag(String title) {
        // Counts tags added in this session; passed on under "LocTagAdd" and lowered again when one
        // of them is removed, never below zero.
        LocTagAdd++;

        // Places the label on the side facing the middle: a touch at x=200 on a 1080 px wide frame
        // gets "right". Each axis is compared with half the frame's size on that axis.
        String xDirection = touchX < imageFrame.getWidth() / 2 ? "right" : "left";
        String yDirection = touchY < imageFrame.getHeight() / 2 ? "bottom" : "top";
        TagInfo info = new TagInfo(title, touchX, touchY, xDirection, yDirection);
        TagView tagView = new TagView(getContext(), info, imageFrame);
        imageFrame.addView(tagView);
        // Only tags added here go into tagList, which is the list handed to the activity on
        // confirm.
        tagList.add(info);
        tagView.setTagLongClickListener(this);
    }


    @Override
    public void onLongClicked(TagView tagView) {
        removedTag = tagView;
        DialogFragmentConfirmation confirmDialog = DialogFragmentConfirmation.newInstance(getString(R.string.remove_tag_confirm), getString(R.string.remove_tag_ok), 0);
        // Targeting this fragment sends the dialog's confirm and cancel callbacks back here.
        confirmDialog.setTargetFragment(this, 0);
        confirmDialog.show(getFragmentManager(), "removetag");
    }

    @Override
    public void onConfirmedClicked(int flag) {
        if(removedTag != null) {
            // Removal applies to prevTagList, the tags that came from the activity, and to tagList.
            prevTagList.remove(removedTag.getTagInfo());
            imageFrame.removeView(removedTag);

            // LocTagAdd drops only when the removed tag was added in this session, that is, when
            // remove returns true.
            if (tagList.remove(removedTag.getTagInfo()) && LocTagAdd > 0) LocTagAdd--;
        }
    }

    @Override
    public void onNotConfirmedClicked(int flag) {
        removedTag = null;
    }
    
}

/*
 * A form for creating a new group or editing an existing one. In edit mode a cursor loader reads
 * the stored group row and fills in the name, description, pictures and type. The icon and cover
 * each go through the picker dialog, then the gallery or the camera, then the picture editor
 * activity. The editor returns a local file path, kept in newIcon or newCover according to
 * changePictRequest, which is set before the picker opens. doCreateGroup checks the session and
 * name, logs analytics and posts the form with any picture files. On a success status it updates
 * or inserts the local group row, then opens the group or goes back.
 */
package com.velderex.mobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.login.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CircleTransform;
import com.velderex.mobile.utils.JSONUtils;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own loader callback for the edit-mode group query, its own click and radio
 * listener, and the picture picker dialog's listener.
 */
public class GroupCreateFragment extends DefaultFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogFragmentPicturePicker.OnPictureSelectedListener {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_PICTURE = 10;
	private static final int REQUEST_GALLERY = 11;
	private static final int REQUEST_CAMERA = 12;
	private static final int REQUEST_RETRY_LOGIN = 13;
	/**
	 * Not request codes: these two values mark whether a picked picture is the icon or the cover,
	 * stored in changePictRequest and passed to the editor as "change_pict_req".
	 */
	private static final int REQUEST_ICON = 3;
	private static final int REQUEST_COVER = 4;
	/**
	 * Stays 0 until the icon or cover is tapped; onActivityResult uses it to choose which editor
	 * extra to read.
	 */
	private int changePictRequest = 0;
	/**
	 * In create mode this is null until a successful save stores the groupid returned by the
	 * server.
	 */
	private String groupId = null;
	private ImageButton groupIcon;
	private ImageView groupCover;
	private TextView lblSetCover;
	private Button btnCreate;
	private EditText groupName;
	private EditText groupDesc;
	private TextView lblCount;
	private RadioButton radioPublic;
	private RadioButton radioClosed;
	private RadioButton radioPrivate;
	private TextView lblPublicDesc;
	private TextView lblClosedDesc;
	private TextView lblPrivateDesc;
	private String descLengthCounter;
	/**
	 * Local file paths returned by the picture editor; null or empty means that picture is left
	 * unchanged and not uploaded.
	 */
	private String newIcon;
	private String newCover;
	private boolean isEditMode = false;
	/**
	 * Used only in create mode, as the _id of the row inserted after a successful save.
	 */
	private int id = 0;
	/**
	 * Replaced in onCameraSelected by the set of camera and storage permissions not yet granted.
	 */
	private Set<String> requestedPermissions;
	private boolean isAllowPermissionCamera;
	private boolean isAllowPermissionStorage;
	/**
	 * Create mode: only the id goes into the arguments, so isEditMode stays false.
	 */
	public static GroupCreateFragment newInstance(int id) {
		GroupCreateFragment f = new GroupCreateFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		f.setArguments(args);
		return f;
	}

	/**
	 * Edit mode: the group id selects the row to load and becomes the "gid" sent with the edit
	 * request.
	 */
	public static GroupCreateFragment newEditInstance(String groupId) {
		GroupCreateFragment f = new GroupCreateFragment();
		Bundle args = new Bundle();
		args.putString("groupid", groupId);
		args.putBoolean("isEditMode", true);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		// Without arguments the defaults apply: create mode, id 0 and no group id.
		if (args != null) {
			groupId = args.getString("groupid", null);
			isEditMode = args.getBoolean("isEditMode", false);
			id = args.getInt("id", 0);
		}
		requestedPermissions = new HashSet<>();
		isAllowPermissionCamera = Utils.hasPermission(Manifest.permission.CAMERA);
		isAllowPermissionStorage = Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(isEditMode){
			// Only edit mode has a stored row to read; initLoader reattaches to an existing loader
			// if the fragment is recreated.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_group_create, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setTitle(isEditMode ? R.string.str_edit_group : R.string.str_create_group);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		groupIcon = (ImageButton) view.findViewById(R.id.btn_icon);
		groupCover = (ImageView) view.findViewById(R.id.img_group_cover);
		lblSetCover = (TextView) view.findViewById(R.id.lbl_set_cover);
		btnCreate = (Button) view.findViewById(R.id.button);
		groupName = (EditText) view.findViewById(R.id.edit_name);
		groupDesc = (EditText) view.findViewById(R.id.edit_desc);
		lblCount = (TextView) view.findViewById(R.id.text_count);
		radioPublic = (RadioButton) view.findViewById(R.id.radio_public);
		radioClosed = (RadioButton) view.findViewById(R.id.radio_closed);
		radioPrivate = (RadioButton) view.findViewById(R.id.radio_private);
		lblPublicDesc = (TextView) view.findViewById(R.id.lbl_desc_public);
		lblClosedDesc = (TextView) view.findViewById(R.id.lbl_desc_closed);
		lblPrivateDesc = (TextView) view.findViewById(R.id.lbl_desc_private);
		radioPublic.setOnCheckedChangeListener(this);
		radioClosed.setOnCheckedChangeListener(this);
		radioPrivate.setOnCheckedChangeListener(this);
		lblPublicDesc.setOnClickListener(this);
		lblClosedDesc.setOnClickListener(this);
		lblPrivateDesc.setOnClickListener(this);
		btnCreate.setOnClickListener(this);
		groupIcon.setOnClickListener(this);
		groupCover.setOnClickListener(this);
		lblSetCover.setOnClickListener(this);
		descLengthCounter = getString(R.string.md_length_counter);
		// The counter shows how many of 1000 characters remain; a 250-character description shows
		// 750.
		lblCount.setText(String.format(descLengthCounter, 1000 - groupDesc.getText
				().length()));
		groupDesc.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputed after every edit so the counter follows both typing and text set by
				// the loader.
				lblCount.setText(String.format(descLengthCounter, 1000 - groupDesc.getText
						().length()));
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The "*" projection returns every column, so the lookups by column name below all come
		// from one query.
		String projection[] = new String[] {
				"*"
		};
		// One row is expected, matched by the group id from the arguments.
		return new CursorLoader(getActivity(), Group.CONTENT_URI, projection, "groupid=?",
				new String[] {groupId}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor or any exception while reading falls through to the failure toast; a
		// successful read returns first.
		if(cursor.moveToFirst()) {
			try {
				String cover = cursor.getString(cursor.getColumnIndex("cover"));
				if (cover != null && !cover.isEmpty()) {
					Glide.with(this).load(cover).into(groupCover);
				}
				String icon = cursor.getString(cursor.getColumnIndex("icon"));
				if(icon != null && !icon.isEmpty()){
					Glide.with(this).load(icon).transform(new CircleTransform(getContext())).into(groupIcon);
				}
				String name = cursor.getString(cursor.getColumnIndex("name"));
				groupName.setText(name);
				String desc = cursor.getString(cursor.getColumnIndex("description"));
				groupDesc.setText(desc);
				int gtype = cursor.getInt(cursor.getColumnIndex("type"));
				// Type 2 checks Closed and 3 checks Private; any other value, including a missing
				// one, checks Public.
				if(gtype == 2){
					radioClosed.setChecked(true);
				}else if(gtype == 3){
					radioPrivate.setChecked(true);
				}else{
					radioPublic.setChecked(true);
				}
				return;
			}catch (Exception e){
				Log.e("GroupCreateFragment", "Exception:" + e.getMessage());
			}
		}
		showToast(getFormattedString(R.string.str_failed_loading_content, R.string.InfoGroups),
				Toast.LENGTH_SHORT);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(View v) {
		// The cover image and its label both start the cover flow.
		if(v == groupCover || v == lblSetCover){
			changePictRequest = REQUEST_COVER;
			showPicturePickerDialog();
		} else if (v == groupIcon) {
			changePictRequest = REQUEST_ICON;
			showPicturePickerDialog();
		}else if(v == btnCreate){
			doCreateGroup();
		}else if(v == lblPublicDesc){
			radioPublic.setChecked(true);
		}else if(v == lblClosedDesc){
			radioClosed.setChecked(true);
		}else if(v == lblPrivateDesc){
			radioPrivate.setChecked(true);
		}
	}

	/**
	 * Makes this fragment the dialog's target so the dialog can send the chosen source back to it.
	 */
	public void showPicturePickerDialog(){
		android.support.v4.app.DialogFragment dialog = DialogFragmentPicturePicker.newInstance();
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "selectPicutreChooser");
	}

	@Override
	public void onGallerySelected() {
		try {
			Intent photoPickerIntent = new Intent();
			photoPickerIntent.setType("image/*");
			photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
			// The result comes back as REQUEST_GALLERY with the picked image URI in the intent
			// data.
			startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
		} catch (Exception e) {
			// no app available to pick a picture
		}
	}

	@Override
	public void onCameraSelected() {
		if (isActivityActive()) {
			// Both storage and camera permission are needed. If any is missing, the host activity
			// asks for them and starts the camera only once all are granted.
			requestedPermissions = Utils.findUngrantedPermission(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
			if(requestedPermissions.size() > 0){
				((SingleFragmentToolbarActivity)getActivity()).openGroupPictureChanger(new SingleFragmentToolbarActivity.PermRequestListener() {
					@Override
					public void onAllPermsGranted() {
						startCamera();
					}
				});
			}else {
				startCamera();
			}
		}
	}

	private void startCamera(){
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no app to handle image capture, nothing happens and no toast is shown.
		if (i.resolveActivity(getActivity().getPackageManager()) != null) {
			File destination = Utils.getPictureDir(getContext());
			if (destination == null) {
				return;
			}
			File f = null;
			// The timestamp gives the file name a prefix such as JPEG_20240101_120000_, and
			// createTempFile adds a unique part after it.
			String name = "JPEG_"
					+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
			try {
				f = File.createTempFile(name, ".jpg", destination);
				if (f != null && f.exists()) {
					// Kept in a field because the camera app writes to this URI, and the
					// REQUEST_CAMERA result is matched back to it here.
					capturePhotoUri = Utils.getShareUri(f);
					i.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
					startActivityForResult(i, REQUEST_CAMERA);
				}else{
					showToast(getString(R.string.str_camera_failed_to_create_file), Toast.LENGTH_LONG);
				}
			} catch (IOException e) {
				// the capture file could not be created
				showToast(getString(R.string.str_camera_failed_to_create_file), Toast.LENGTH_LONG);
			}

		}
	}

	private Uri capturePhotoUri;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK, such as a cancelled pick, go straight to the superclass
		// and change nothing here.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_GALLERY) {
				// Gallery and camera results both go to the picture editor, which returns later
				// under REQUEST_CHANGE_PICTURE.
				startEditPicture(data.getData());
			}else if(requestCode == REQUEST_CAMERA){
				if(capturePhotoUri != null){
					if(isAdded()){
						// The media scan needs a context, so it runs only while the fragment is
						// attached; the editor is opened either way.
						Utils.galleryScanPict(capturePhotoUri, getContext());
					}
					startEditPicture(capturePhotoUri);
				}else{
					showToast(getString(2131755544), Toast.LENGTH_LONG);
				}
			} else if (requestCode == REQUEST_CHANGE_PICTURE) {
				// The editor returns the saved path under "icon" or "cover", and changePictRequest
				// tells which key to read.
				Bundle b = data.getExtras();
				if (b != null) {
					if (changePictRequest == REQUEST_ICON) {
						newIcon = b.getString("icon", "");
						if (!newIcon.isEmpty()) {
							// Padding is removed so the circle-cropped picture fills the whole
							// button.
							groupIcon.setPadding(0, 0, 0, 0);
							Glide.with(getActivity()).load(Uri.fromFile(new File(newIcon)))
									.transform(new CircleTransform(getActivity())).into(groupIcon);
						}
					} else if (changePictRequest == REQUEST_COVER) {
						newCover = b.getString("cover", "");
						if (!newCover.isEmpty()) {
							Glide.with(getActivity()).load(Uri.fromFile(new File(
									newCover))).into(groupCover);
						}
					}
				}
			}else if(requestCode == REQUEST_RETRY_LOGIN){
				// After the login screen succeeds, the save that needed a session is tried again.
				doCreateGroup();
			}else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if(isEditMode) {
			AnalyticsUtils.trackPage("Group Edit");
			AnalyticsUtils.tagScreen(getActivity(), "Group Edit");
		}else{
			AnalyticsUtils.trackPage("Group Create");
			AnalyticsUtils.tagScreen(getActivity(), "Group Create");
		}
	}

	/**
	 * Runs from the button and from the menu item. It stops early, with no request sent, when
	 * there is no session or the trimmed name is empty.
	 */
	public void doCreateGroup(){
		final String groupNameText = groupName.getText().toString().trim();
		if(VeldeRexApp.getInstance().getSession() == null){
			// Login opens for a result, so a successful login returns as REQUEST_RETRY_LOGIN and
			// calls this method again.
			Utils.goToLoginPageWithResult(getActivity(), this, REQUEST_RETRY_LOGIN);
			return;
		}
		if (groupNameText.isEmpty()) {
			showToast(getString(R.string.str_error_empty_groupname), Toast.LENGTH_SHORT);
			return;
		}
		// 1 = public, 2 = closed, 3 = private
		final int gtype;
		// If no radio is checked, the last branch applies and the group is sent as type 3.
		if(radioPublic.isChecked()){
			gtype = 1;
		}else if(radioClosed.isChecked()){
			gtype = 2;
		}else{
			gtype = 3;
		}
		// The two analytics branches differ only in the action and the "Type" value; the group
		// type label comes from the same mapping in both.
		if(isEditMode){
			AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_GROUP, AnalyticsUtils.ACTION_EDIT, groupNameText);
			AnalyticsParams params = new AnalyticsParams();
			params.put("Event Name", "Group");
			params.put("Type", "Edit");
			params.put("Name", groupNameText);
			String cat = "";
			switch (gtype){
				case 2:
					cat = getString(R.string.Closed);
					break;
				case 3:
					cat = getString(R.string.Private);
					break;
				default:
					cat = getString(R.string.Public);
					break;
			}
			params.put("Group Type", cat);
			AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
		}else {
			AnalyticsUtils.trackEvent(AnalyticsUtils.CATEGORY_GROUP, AnalyticsUtils.ACTION_CREATE, groupNameText);
			AnalyticsParams params = new AnalyticsParams();
			params.put("Event Name", "Group");
			params.put("Type", "Create");
			params.put("Name", groupNameText);
			String cat = "";
			switch (gtype) {
				case 2:
					cat = getString(R.string.Closed);
					break;
				case 3:
					cat = getString(R.string.Private);
					break;
				default:
					cat = getString(R.string.Public);
					break;
			}
			params.put("Group Type", cat);
			AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);
		}
		// Each response callback below dismisses this dialog, as does the early return when a
		// picture file is missing.
		final ProgressDialog dialog = showProgressDialog(null, getString(R.string
				.md_prog_saving, getString(R.string.InfoGroups)));
		RequestParams params = new RequestParams();
		params.put("session_id", VeldeRexApp.getInstance()
				.getSession().getSession());
		params.put("name", groupNameText);
		params.put("description", groupDesc.getText().toString().trim());
		params.put("type", String.valueOf(gtype));

		// A path whose file no longer exists throws FileNotFoundException, and the save is dropped
		// before any request is made.
		try{
			if (newCover != null && !newCover.isEmpty()) {
				params.put("cover", new File(newCover), "image/jpeg");
			}
			if (newIcon != null&& !newIcon.isEmpty()) {
				params.put("icon", new File(newIcon), "image/jpeg");
			}
		}catch (FileNotFoundException e){
			dismissProgressDialog(dialog);
			showToast(getString(2131755541), Toast.LENGTH_LONG);
			return;
		}

		String url = getString(R.string.url_group_create);
		// Edit mode adds the group id and posts to the edit URL; create mode sends no "gid".
		if(isEditMode){
			params.put("gid", groupId);
			url = getString(R.string.url_group_edit);
		}
		VolleyRestClientUtils.post(url, params, true, false, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// When the activity is no longer active, the response is ignored.
				if(isActivityActive()){
					dismissProgressDialog(dialog);
					try {
						String status = response.getString("status");
						// "000" is handled as success and "027" as the group-count limit; any
						// other status shows the save-failed toast.
						if ("000".equals(status)) {
							ContentValues values = new ContentValues();
							values.put("name", JSONUtils.getString(response,
									"name", ""));
							values.put("description", JSONUtils.getString(response,
									"description", ""));
							values.put("cover",
									JSONUtils.getString(response, "cover", ""));
							values.put("icon",
									JSONUtils.getString(response, "icon", ""));
							values.put("type",
									JSONUtils.getString(response, "type", ""));
							values.put("admin", JSONUtils.getString(response,
									"admin", ""));
							ContentResolver resolver = VeldeRexApp.getInstance().getContentResolver();
							// The stored row is updated by group id with the values echoed by the
							// server; a count of zero means no local row matched.
							int count = resolver.update(Group.CONTENT_URI, values, "groupid=?", new
									String[] {groupId});

							// Runs after every successful save, in both edit and create mode.
							VeldeRexApp.getInstance().upGroupJoined();
							// no existing row was updated, so the group is new
							if(count <=0) {
								// The new group's row takes the server's groupid, is marked as a
								// membership, and uses the id from newInstance as its _id.
								groupId = JSONUtils.getString(response, "groupid", "");
								values.put("groupid", groupId);
								values.put("is_member", "1");
								values.put("_id", id);
								resolver.insert(Group.CONTENT_URI, values);
								// Opens the new group's screen and closes this one, so back
								// navigation does not return to the form.
								startActivity(new Intent(getActivity(), SingleFragmentToolbarActivity.class)
										.putExtra("uri", Group.CONTENT_URI)
								.putExtra("groupid", groupId));
								getActivity().finish();
							}else{
								// An existing row was updated, so the form simply closes with a
								// back navigation.
								getActivity().onBackPressed();
							}
						}else if("027".equals(status)){
							showAlertDialog(R.string.str_no_more_group,
									R.string.md_you_have_reached_the_maximum_number_of_groups);
						}else{
							failedSave();
						}
					} catch (JSONException e) {
						Log.e("GroupCreateFragment", "JSONException:" + e.getMessage());
						failedSave();
					} catch (Exception e){
						failedSave();
						Log.e("GroupCreateFragment", "Exception:" + e.getMessage());
					}
				}
			}


			@Override
			public void onJSONError(String content) {
				// The try guards these calls, which need a live fragment, when the error arrives
				// after it has gone away.
				try {
					dismissProgressDialog(dialog);
					failedSave();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMsg, int statusCode, Map<String, String> headers, byte[] responseBody) {
				try {
					dismissProgressDialog(dialog);
					failedSave();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Shared by every failure path: a bad status, a parse error, a JSON error response or
			// a network failure.
			private void failedSave(){
				showToast(getString(R.string.str_failed_saving_content,
						getString(R.string.InfoGroups)), Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * changePictRequest goes along so the editor returns its path under the matching "icon" or
	 * "cover" key.
	 */
	private void startEditPicture(Uri selectedImageUri) {
		Intent intent = new Intent(getActivity(), PictureEditorActivity.class);
		intent.putExtra("change_pict_req", changePictRequest);
		intent.putExtra("pictUri", selectedImageUri);
		startActivityForResult(intent, REQUEST_CHANGE_PICTURE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared first so only group_menu items show, not items added earlier by the
		// host or superclass.
		menu.clear();
		inflater.inflate(R.menu.group_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			// The toolbar item saves exactly as the form's button does.
			case R.id.btn_create:
				doCreateGroup();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each label's color is recomputed from all three radios, because the listener fires both
		// for the button that is unchecked and for the one that is checked.
		lblPublicDesc.setTextColor(radioPublic.isChecked() ? 0xffB2B2B2 : 0xff3C3C3C);
		lblClosedDesc.setTextColor(radioClosed.isChecked() ? 0xffB2B2B2 : 0xff3C3C3C);
		lblPrivateDesc.setTextColor(radioPrivate.isChecked() ? 0xffB2B2B2 : 0xff3C3C3C);
	}

	/**
	 * Cancelling the picker leaves changePictRequest and any earlier picture choice as they were.
	 */
	@Override
	public void onCancelDialog() {
	}
}

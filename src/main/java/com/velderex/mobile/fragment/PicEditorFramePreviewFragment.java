/*
 * Shows one frame's preview, fetches its configuration and the user's credit balance, and lets the
 * user use, unlock or buy it. loadData fills the shared fields myFrame, vPrice, LocPrice and
 * unlockThisFrameAfterWatchingAd from the server response. It then either shows the cached image
 * or downloads it through cachedFile; both paths end in frameReady. frameReady reveals the button
 * and sets its label from those fields. A click goes through doUseFrame, which branches on that
 * label: it shows a reward video, calls doBuy, or returns myFrame to the calling activity. If
 * login is required, doUseFrame is retried from onActivityResult.
 */
package com.velderex.mobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.PicEditorFramesActivity;
import com.velderex.mobile.activity.PictureEditorActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.data.ShopMyFrame;
import com.velderex.mobile.utils.AnalyticsParams;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.FileCache;
import com.velderex.mobile.utils.JsonHttpResponseHandler;
import com.velderex.mobile.utils.RequestParams;
import com.velderex.mobile.utils.Utils;
import com.velderex.mobile.utils.VolleyRestClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single button is the only view handled by onClick. It stays hidden until frameReady runs, so
 * a click can only happen after loadData has filled myFrame and vPrice.
 */
public class PicEditorFramePreviewFragment extends DefaultFragment
		implements View.OnClickListener {
	private final static String LOG_TAG = "PicEditorFramePreview";
	/**
	 * Request code passed to the login page and matched in onActivityResult so the same use-frame
	 * action is retried after login.
	 */
	private final int REQ_LOGIN_USEFRAME = 10;
	private LinearLayout titlePriceLayout;

	private TextView congratsText, price;
	private ImageView image;
	private TextView title, author, credit;
	private Button btnUseFrame;

	private String _id;
    private String category;
	/**
	 * Built from the configuration response plus the categoryid from the arguments. It is inserted
	 * into the content provider after a fresh download and sent as the "frame" extra in the result
	 * Intent.
	 */
	private ContentValues myFrame;
	/**
	 * Set to true only when the response field unlockedWithAds equals 1.
	 */
	private boolean unlockThisFrameAfterWatchingAd; //This frame can be"Unlock"
	// after watching ads or not

    private String LocItemName = "";
	/**
	 * Starts as "0" and later receives the same string as vPrice. vPrice stays null until a
	 * configuration response with status "000" arrives.
	 */
	private String LocPrice = "0";
	String vPrice;

	/**
	 * The id and category are stored in the arguments Bundle and read back in onCreateView, so a
	 * fragment re-created from its arguments still knows which frame to load.
	 */
	public static PicEditorFramePreviewFragment newInstance(String id, String category) {
		Bundle bundle = new Bundle();
		PicEditorFramePreviewFragment fragment = new PicEditorFramePreviewFragment();
		bundle.putString("id", id);
		bundle.putString("category", category);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		_id = getArguments().getString("id");
        category = getArguments().getString("category");
		return layoutInflater.inflate(R.layout.preview_frame_layout, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AnalyticsUtils.trackPage("picture_editor_frame");

		titlePriceLayout = (LinearLayout) view
				.findViewById(R.id.title_price_layout);

		congratsText = (TextView) view
				.findViewById(R.id.congratulate_your_selection);
		image = (ImageView) view.findViewById(R.id.image);
		title = (TextView) view.findViewById(R.id.title);
		author = (TextView) view.findViewById(R.id.author);
		price = (TextView) view.findViewById(R.id.price);
		credit = (TextView) view.findViewById(R.id.credit);
		btnUseFrame = (Button) view.findViewById(R.id.button);
		btnUseFrame.setVisibility(View.GONE);
		btnUseFrame.setOnClickListener(this);

		setTitle(getString(R.string.title_frames));

		btnUseFrame.setText(getString(R.string.button_use_frame));

		// The image is made square with a side equal to the display width minus the dialog margin
		// on both sides. For example, 1080 - 2 * 24 = 1032 px.
		int imgWidthHeight = VeldeRexApp.sDisplayWidth
				- (getResources().getDimensionPixelSize(
						R.dimen.pic_editor_dialog_margin) * 2);
		ViewGroup.LayoutParams vparam = image.getLayoutParams();
		vparam.width = imgWidthHeight;
		vparam.height = imgWidthHeight;

		// The two requests run independently. The credit label is filled whenever its response
		// arrives, whatever happens to the frame request.
		loadData();
		setMyCredit();
	}

	private void setMyCredit() {
		final RequestParams requestParams = new RequestParams();
		// profileid is added only when a session exists; photo and popular are always sent as 0.
		if (VeldeRexApp.getInstance().getSession() != null)
			requestParams.put("profileid", VeldeRexApp.getInstance().getSession().getUserid());
		requestParams.put("photo", 0);
		requestParams.put("popular", 0);

		VolleyRestClientUtils.get(getString(R.string.url_get_my_credit), LOG_TAG, requestParams,
				true, true, new JsonHttpResponseHandler() {
					@Override
					public void onJSONError(String message) {
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							Log.d(LOG_TAG, "response = " + response);
							String status = response.getString("status");
							if ("000".equals(status)) {
								// The response can arrive after the host activity is gone, so
								// views are not touched in that case.
								if (!isActivityActive()) {
									return;
								}

								credit.setText(Utils.thousandFormat(response
										.getString("credit")));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String message, int statusCode,
										  Map<String, String> headers, byte[] errorResponse) {

					}
				});
	}

	private void loadData() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("frameid", this._id);
		final ProgressDialog pd = showProgressDialog(null,
				getString(R.string.loading_text, getString(R.string.frame_lowercase)));
		VolleyRestClientUtils.get(getString(R.string.url_get_frame_configuration), LOG_TAG,
				requestParams, true, true, new JsonHttpResponseHandler() {
					@Override
					public void onJSONError(String message) {
						dismissProgressDialog(pd);
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							String status = response.getString("status");
							if ("000".equals(status)) {
								if (!isActivityActive()) {
									return;
								}
								// The "1" argument is passed through unchanged to
								// ShopMyFrame.fromJSONObject.
								myFrame = ShopMyFrame.fromJSONObject(response, "1");
								myFrame.put("categoryid", category);
								
								final String fileName = response.getString("file");
								title.setText(response.getString("title") + " : " + response.getString("desc"));
								author.setText(getString(R.string.pic_editor_frame_author) + " " + response.getString("author"));
								vPrice = response.getString("price");
								LocPrice = vPrice;
								LocItemName = response.getString("title");
                                
                                // The price layout is shown only for a non-empty, non-zero price.
                                // For example, "150" shows it, while "0" leaves the layout's
                                // visibility as it was.
                                if(!LocPrice.equals("") && Integer.valueOf(LocPrice) != 0){
                                    titlePriceLayout.setVisibility(View.VISIBLE);
                                }
								unlockThisFrameAfterWatchingAd = (response.getInt("unlockedWithAds") == 1);
								Log.d(LOG_TAG, ""+unlockThisFrameAfterWatchingAd);

								//Check whether the image is cached or not
								File file = new FileCache(getContext()).getFile(fileName);
								Log.d(LOG_TAG, "path file = " + file.getPath());

                                if(file.exists()) {
									frameReady(file);
									dismissProgressDialog(pd);
								} else {
									// The open progress dialog is reused with new text. cachedFile
									// dismisses it once the download finishes, whether it succeeds
									// or fails.
									final String pdMessage = getString(R.string.dialog_cropping_image, getString(R.string.frame));
									pd.setMessage(pdMessage);

									cachedFile(fileName, pd);
								}

								// An empty or "0" price shows the free label; any other value is
								// shown as received.
								if(vPrice.equals("0") || vPrice.equals("")){
									price.setText(getString(R.string.is_free));
								} else {
									price.setText(vPrice);
								}
							} else {
								// Any status other than "000" closes the dialog and shows the
								// error toast.
								Log.d(LOG_TAG, "" + status);
								dismissProgressDialog(pd);
								frameDownloadFailed();
							}
						} catch (Exception e) {
							// Any exception while reading the response, such as a missing key,
							// ends the same way as a bad status.
							e.printStackTrace();
							dismissProgressDialog(pd);
							frameDownloadFailed();
						}
					}

					@Override
					public void onFailure(String message, int statusCode,
										  Map<String, String> headers, byte[] errorResponse) {
						// A transport failure only closes the dialog and logs; no toast is shown
						// here.
						Log.d(LOG_TAG, "Failed code : " + statusCode + ", error : " + message);
						dismissProgressDialog(pd);
					}
				});
	}

	/**
	 * Downloads the image in the background and decodes it into a Bitmap. Back on the main thread,
	 * it writes the bitmap to the cache file, inserts myFrame into the content provider, and calls
	 * frameReady. The url string serves both as the download address and as the cache key.
	 */
	private void cachedFile(final String url, final ProgressDialog pd) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					final URL downloadUrl = new URL(url);
					final URLConnection connection = downloadUrl
							.openConnection();
					final InputStream in = connection.getInputStream();
					try {
						// decodeStream returns null when the data is not a decodable image, and
						// that null leads to frameDownloadFailed in onPostExecute.
						final Bitmap bitmap = BitmapFactory.decodeStream(in);
						return bitmap;
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							Log.e(LOG_TAG, "IOException:" + e.getMessage());
						}
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException:" + e.getMessage());
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception:" + e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Dismissing first ensures the dialog closes on every outcome, including the early
				// return below.
				dismissProgressDialog(pd);
				if (result != null) {
					if (!isActivityActive()) {
						return;
					}

					OutputStream out = null;
					try {
						final File file = new FileCache(getContext()).getFile(url);
						out = new FileOutputStream(file);
						// PNG is lossless, so Android ignores the quality value of 80 for this
						// format.
						result.compress(Bitmap.CompressFormat.PNG,
								80, out);

						ContentResolver cr = getContext()
								.getContentResolver();

						// A batch holding one insert; a RemoteException or
						// OperationApplicationException is only logged, so frameReady still runs.
						ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
						operations
								.add(ContentProviderOperation
										.newInsert(
												ShopMyFrame.CONTENT_URI)
										.withValues(myFrame)
										.build());
						try {
							cr.applyBatch(
									"com.velderex.mobile.contentprovider",
									operations);
						} catch (RemoteException e) {
							Log.e(LOG_TAG, "RemoteException:"
									+ e.getMessage());
						} catch (OperationApplicationException e) {
							Log.e(LOG_TAG,
									"OperationApplicationException:"
											+ e.getMessage());
						}

						// frameReady decodes the image again from the file just written rather
						// than reusing the downloaded bitmap.
						frameReady(file);

					} catch (Exception e) {
						Log.e(LOG_TAG, "Exception:" + e.getMessage());
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					frameDownloadFailed();
				}
			}

		}.execute();
	}

	private void frameDownloadFailed() {
		showToast(getFormattedString(R.string.error, R.string.frame), Toast.LENGTH_SHORT);
	}

	private void buyItemFailed() {
		showToast(getFormattedString(R.string.error, R.string.frame), Toast.LENGTH_SHORT);
	}

	private void frameReady(File file) {
		try {
			btnUseFrame.setVisibility(View.VISIBLE);
			// The checks run in order: already bought, then ad unlock, then free, then buy. For
			// example, bought 0, unlockedWithAds 1, price "0" and ads enabled give the unlock
			// label. The same frame with ads disabled falls through to the use-frame label.
			if (myFrame.getAsInteger("bought") == 1) {//already bought
				titlePriceLayout.setVisibility(View.GONE);
				btnUseFrame.setText(R.string.button_use_frame);
			} else if (unlockThisFrameAfterWatchingAd &&
					Integer.valueOf(LocPrice) == 0 &&
					VeldeRexApp.getInstance().shouldShowAds()) {
				btnUseFrame.setText(R.string.button_unlock_frame);
			} else if (vPrice.equals("0") || vPrice.equals("")) {
				btnUseFrame.setText(R.string.button_use_frame);
			} else {
				btnUseFrame.setText(R.string.buy);
			}

			// Any exception here, including one from reading "bought", is logged and leaves the
			// image unset.
			Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			image.setImageBitmap(myBitmap);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

    /**
     * Shows the congratulation text and switches the button to the use-frame label, so the next
     * click takes the use-frame branch of doUseFrame.
     */
    public void enableDownload() {
		congratsText.setVisibility(View.VISIBLE);
        enableDownloadBtnText();
	}

	public void enableDownloadBtnText() {
        btnUseFrame.setText(R.string.button_use_frame);
    }

	/**
	 * Records analytics events, then posts frameid and devType to the buy URL. The reply's status
	 * decides whether the frame is returned, a message is shown, or the top-up dialog appears.
	 */
	private void doBuy() {
        AnalyticsParams params = new AnalyticsParams();
        params.put("Event Name", "Shop Purchase");
		params.put("Name",LocItemName);
		params.put("Credits",LocPrice);

		final RequestParams requestParams = new RequestParams();
        // This entry goes into the analytics params, not the request, and is included because
        // tagEvent is called after it.
        params.put("Category","Frame");
		requestParams.put("frameid", _id);
		final ProgressDialog pd = showProgressDialog(null, getFormattedString(R.string.dialog_cropping_image,R.string.frame));
		// Credit usage tracking

        try {
            JSONObject properties = new JSONObject();
            properties.put("Mixcredit Category", "Frame");
            properties.put("Item ID", _id);
			properties.put("MixCredit Spent", vPrice);

			// The credit-usage event is sent only when the host is a ShopActivity.
			if (getActivity() instanceof ShopActivity) {
				((ShopActivity) getActivity()).trackEvent("MixCredit Usage", properties, null);
			}
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Analytics event
		AnalyticsUtils.tagEvent(params, AnalyticsUtils.EVENT_CUSTOM, null);

		// Adding device type
		requestParams.put("devType", 2);
		VolleyRestClientUtils.post(getString(R.string.url_frame_buy_item), requestParams, true, true,
				new JsonHttpResponseHandler() {
					@Override
					public void onJSONError(String message) {
						dismissProgressDialog(pd);
						buyItemFailed();
					}

					@Override
					public void onSuccess(JSONObject response) {
						dismissProgressDialog(pd);
						Log.d(LOG_TAG, "buy item response:" + response);
						try {
							String status = response.getString("status");
							Log.d(LOG_TAG, "" + status);
							if ("000".equals(status)) {
								// Status "000" refreshes the credit label, returns myFrame as the
								// activity result and finishes. Status "013" below does the same
								// without the credit refresh.
								setMyCredit();

								// An empty myFrame returns nothing and leaves the screen open.
								if (myFrame.size() > 0) {
									Intent data = new Intent(getContext(),
											PictureEditorActivity.class);
									data.putExtra("frame", myFrame);
									getActivity().setResult(Activity.RESULT_OK, data);
									getActivity().finish();
								}
							} else if ("003".equals(status)) {
								// Status "003" only shows the not-enough-credit toast.
								showToast(getString(R.string.no_enough_credit),Toast.LENGTH_SHORT);
							} else if ("012".equals(status)) {
								// Status "012" asks the user whether to leave. OK opens
								// MainActivity with targetLeftMenu 10 and finishes this activity;
								// Cancel just closes the dialog.
								new AlertDialog.Builder(getActivity())
								.setMessage(getString(R.string.topup_failed_message))
								.setPositiveButton(
										getString(R.string.dialog_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startActivity(new Intent(
												getActivity(),
												MainActivity.class).putExtra("targetLeftMenu", 10));
												getActivity().finish();
											}
										})
								.setNegativeButton(
										getString(R.string.dialog_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
															DialogInterface dialog,
															int which) {
													dialog.dismiss();
											}
										}).show();
							}  else if ("013".equals(status)) { //server send message --> item has been bought
								if (myFrame.size() > 0) {
									Intent data = new Intent(getContext(),
											PictureEditorActivity.class);
									data.putExtra("frame", myFrame);
									getActivity().setResult(Activity.RESULT_OK, data);
									getActivity().finish();
								}
							}  else {
								// Any other status, or an exception while reading the reply, shows
								// the generic error toast.
								buyItemFailed();
							}
						} catch (Exception e) {
							Log.d(LOG_TAG, "Exception:" + e.getMessage());
							buyItemFailed();
						}
					}

					@Override
					public void onFailure(String message, int statusCode,
										  Map<String, String> headers, byte[] errorResponse) {
						Log.d(LOG_TAG, "Failed code : " + statusCode + ", error : " + message);
						dismissProgressDialog(pd);
						buyItemFailed();
					}
				});
	}

	@Override
	public void onClick(View view) {
		if (view == btnUseFrame) {
			doUseFrame();
		}
	}

	private void doUseFrame() {
		// Login is required only when there is no session and the price is above zero. After
		// login, onActivityResult calls this method again. Integer.valueOf expects vPrice to be a
		// number here.
		if (VeldeRexApp.getInstance().getSession() == null && Integer.valueOf(vPrice) > 0) {
			Utils.goToLoginPageWithResult(getActivity(), this, REQ_LOGIN_USEFRAME);
		} else {
			// The action is chosen by comparing the button text with the string resources, so
			// whatever label frameReady or enableDownloadBtnText last set decides the branch. The
			// unlock branch assumes the host is a PicEditorFramesActivity.
			if (btnUseFrame.getText().equals(getString(R.string.button_unlock_frame)))
				((PicEditorFramesActivity) getActivity()).showRewardVideo();
			else if (btnUseFrame.getText().equals(getString(R.string.button_use_frame))) {
				// With a session, even the use-frame label goes through doBuy, so the server's
				// status decides whether the frame is returned. Without a session, which the check
				// above allows only for a free price, myFrame is returned directly.
				if (VeldeRexApp.getInstance().getSession() != null) {
					doBuy();
				} else {
					if (myFrame.size() > 0) {
						Intent data = new Intent(getContext(),
								PictureEditorActivity.class);
						data.putExtra("frame", myFrame);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				}
			} else if (btnUseFrame.getText().equals(getString(R.string.buy)))
				doBuy();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the login page retries the action; a cancelled login leaves the
		// screen unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_LOGIN_USEFRAME:
				doUseFrame();
				break;
			}
		}
	}
}

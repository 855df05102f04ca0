/*
 * Loads a popup ad description over the network, downloads every banner image into its item, then
 * shows the ad as a dialog picked by popup type, reporting progress through the inherited adStatus
 * and adListener. loadAd starts an asynchronous GET whose reply reaches mResultListener, which
 * parses it into model and, for status 1, fetches each banner through Glide as bytes until all
 * have arrived. show must follow a load that has set model; it opens a dialog only for status 1
 * when isLoaded() holds and no dialog is already showing. Dialog show and dismiss events are
 * passed on to the listener, and showing also posts to the model's show URL while a listener is
 * set.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.caldaza.ads.dialogs.Type5Dialog;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.dialogs.Type_2_4_Dialog;
import com.caldaza.ads.models.MAd;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.GifImageView;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopupAd extends AbstractAd {
	private static final String TAG = PopupAd.class.getSimpleName();

	/**
	 * Used for network checks, requests and Glide loads, and as the owner of each dialog.
	 */
	private Activity activity;
	/**
	 * Parsed reply of the latest load; null until a reply has been parsed, and replaced by each
	 * later reply.
	 */
	private MAd model;
	/**
	 * Last dialog created by doShow; isShowing and close act on this one only.
	 */
	private Dialog dialog;
	private boolean debugMode = false;
	/**
	 * Read by loadAd only while debugMode is true, in place of the fixed endpoint.
	 */
	private String apiDebugUrl;

	public PopupAd(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * If you want test & debug, you set true for this attribute.
	 * 
	 * @param isDebugMode
	 *            - the defaul value is false.
	 */
	public void enableDebug(boolean isDebugMode) {
		this.debugMode = isDebugMode;
	}

	/**
	 * 
	 * @return true if you enable debug mode , otherwise is false.
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Set the api
	 * 
	 * @param url
	 *            - the url of popup.
	 */
	public void setApiDebugUrl(String url) {
		apiDebugUrl = url;
	}

	@Override
	public void loadAd() {
		Log.i(TAG, "loadAd");
		// A call made while a load is already running is reported as error 100, the same as having
		// no network, and leaves that load's status as it is.
		if (isLoading() || (!Utils.isNetworkAvailable(activity))) {
			if (!isLoading())
				adStatus = Status.ERROR;
			if (adListener != null)
				adListener.onAdLoadedError(100,
						"Connection error");
			return;
		}
		try {
			// Set before the request starts; the response callback later replaces it with LOADED,
			// PARTIAL_LOADED or ERROR.
			adStatus = Status.LOADING;
			if (debugMode) { // Debug Mode
				NetUtils.getAsyc(activity, apiDebugUrl, mResultListener, true);
			} else
				NetUtils.getAsyc(activity, "https://ads.example/api/YOUR_APP_ID",
						mResultListener, true);
		} catch (Exception e) {
			// A failure while starting the request ends the load as ERROR with code 100, the same
			// code as no network.
			e.printStackTrace();
			adStatus = Status.ERROR;
			if (adListener != null)
				adListener.onAdLoadedError(100,
						"Connection error");
		}
	}

	/**
	 * Shows the popup, please use after the loadAd() method.
	 */
	@Override
	public void show() {
		try {

			// The network is checked again at show time, before model is looked at, and a failure
			// is reported as code 100.
			if (!Utils.isNetworkAvailable(activity)) {
				adStatus = Status.ERROR;
				if (adListener != null)
					adListener.onAdLoadedError(100,
							"please check your network!");
				return;
			}
			// No reply has been parsed yet, which is reported as code 101.
			if (model == null) {
				adStatus = Status.ERROR;
				if (adListener != null)
					adListener.onAdLoadedError(101,
							"Double loaded , again!!");
				return;
			}
			// Status 1 opens the dialog only when loading finished and nothing is showing,
			// otherwise the call does nothing; status 2 does nothing; any other status is code
			// 100.
			switch (model.getStatus()) {
			case 1:
				if (isLoaded()) {
					if (!isShowing()) {
						doShow();
					}
				}
				break;
			case 2:
				break;

			default:
				adStatus = Status.ERROR;
				if (adListener != null)
					adListener.onAdLoadedError(100,
							"Connection error");
				break;
			}

		} catch (Exception e) {
			// Any exception raised while showing, including from building the dialog, is reported
			// as code 103.
			e.printStackTrace();

			adStatus = Status.ERROR;
			if (adListener != null)
				adListener.onAdLoadedError(103,
						"Ad load failed!");
			return;
		}
	}

	@Override
	protected boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	@Override
	protected void close() {
		if (dialog != null)
			dialog.dismiss();
	}

	private void doShow() {
		// Types 1 and 3 share one dialog class and types 2 and 4 share another; only type 5 has
		// its own.
		switch (model.getPopupType()) {
		case 1:
			dialog = new Type_1_3_Dialog(activity, model);
			break;
		case 2:
			dialog = new Type_2_4_Dialog(activity, model);
			break;
		case 3:
			dialog = new Type_1_3_Dialog(activity, model);
			break;
		case 4:
			dialog = new Type_2_4_Dialog(activity, model);
			break;
		case 5:
			dialog = new Type5Dialog(activity, model);
			break;

		default:
			dialog = null;
			break;
		}

		// An unknown popup type reports error 101.
		if (dialog == null) {
			adStatus = Status.ERROR;
			if (adListener != null)
				adListener.onAdLoadedError(101,
						"Ad load failed!");
			return;
		}
		// Listeners are registered before dialog.show() so the show event is not missed.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// onAdOpened and the post to the show URL both happen only when a listener is set;
				// exceptions are caught so a failing post does not reach the dialog.
				try {
					if (adListener != null) {
						adListener.onAdOpened();
						NetUtils.postAsyc(activity, model.getShowAdsUrl(),
								true);
						Log.d(TAG, "doShow GO HERE:" + model.getShowAdsUrl());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});

		dialog.show();
	}

	@Override
	void loadBytesToGifImageView(Activity a, byte[] bytes, GifImageView imageView) {
		// Non-GIF bytes are decoded and scaled to the size given by
		// getProperSizeForIntertitialImage; GIF bytes go to the view as they are and start
		// animating unscaled.
		if (!GifUtils.isGif(bytes)) { // Bitmap Image
			Bitmap bitmap = Utils.getBitmapfromBytes(bytes);
			float[] dimens = Utils.getProperSizeForIntertitialImage(a, bitmap);
			Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) dimens[0], (int) dimens[1], true);
			imageView.setImageBitmap(newBitmap);
		} else { // Gif Image
			imageView.setBytes(bytes);
			imageView.startAnimation();
		}
	}

	/**
	 * Get list image banners
	 */
	public ArrayList<String> getListImageUrl() {
		// Reads model directly, so it needs a parsed reply first; gives one URL per item, in the
		// model's item order.
		ArrayList<String> list = new ArrayList<String>();
		for (MAdItem item : model.getAdItems()) {
			list.add(item.getBannerUrl());
		}
		return list;
	}

	/**
	 * Number of banners whose bytes have arrived for the current model; reset to 0 by each
	 * status-1 reply.
	 */
	private int countLoadedBanners;
	/**
	 * One callback instance serves every loadAd request of this ad.
	 */
	private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {
		private String jsonStr;

		@Override
		public void onResponse(Call<ResponseBody> call,
				Response<ResponseBody> response) {
			try {
				// A null body, an unreadable body or a parse failure in MAd lands in the catch
				// below as code 101 with the exception's message.
				jsonStr = response.body().string();
				LogUtils.log(activity, TAG, "onPostExecute:" + jsonStr);
				model = new MAd(jsonStr);
				// Status 2 ends the load as LOADED with no callback. Status 1 with an empty item list
				// has every banner it needs, so it is LOADED at once.
				switch (model.getStatus()) {
				case 1:
					countLoadedBanners = 0;
					if (model.getAdItems().isEmpty()) {
						adStatus = Status.LOADED;
						if (adListener != null)
							adListener.onAdLoaded();
					}
					// The condition rechecks adStatus on each step, so no further downloads start
					// once it has become ERROR.
					for (int i = 0; i < model.getAdItems().size()
							&& adStatus != Status.ERROR; i++) {
						// Final so the Glide target can store the downloaded bytes on this item.
						final MAdItem adItem = model.getAdItems().get(i);
						String bannerUrl = adItem.getBannerUrl();
						// Glide decodes the banner to a bitmap and encodes it back to bytes, which
						// arrive in onResourceReady.
						Glide.with(activity).load(bannerUrl).asBitmap().toBytes()
								.into(new SimpleTarget<byte[]>() {

									@Override
									public void onResourceReady(
											byte[] imageBytesData,
											GlideAnimation<? super byte[]> glideAnimation) {
										// Null or empty bytes fail the load with code 103 and are
										// not counted.
										if (imageBytesData == null) {
											adStatus = Status.ERROR;
											if (adListener != null) {
												adListener.onAdLoadedError(
														103,
														"Ad load failed!");
											}
											return;
										}

										if (imageBytesData.length <= 0) {
											adStatus = Status.ERROR;
											if (adListener != null) {
												adListener.onAdLoadedError(
														103,
														"Ad load failed!");
											}
											return;
										}

										// The bytes are kept on the item for later display.
										adItem.setBannerData(imageBytesData);
										countLoadedBanners++;
										// Only when all banners have bytes is the ad LOADED and
										// onAdLoaded called. For example, 2 of 3 loaded gives
										// PARTIAL_LOADED, unless a banner has failed already.
										if (countLoadedBanners == model
												.getAdItems().size()) {
											adStatus = Status.LOADED;
											if (adListener != null)
												adListener.onAdLoaded();
										} else { // partial loaded
											// PARTIAL_LOADED never overwrites an ERROR set by
											// another banner.
											if (countLoadedBanners >= 1 && adStatus != Status.ERROR)
												adStatus = Status.PARTIAL_LOADED;
										}
									}

									@Override
									public void onLoadFailed(Exception e,
											Drawable errorDrawable) {
										// Every failing banner reports code 103 on its own, so one
										// load can give the listener several errors.
										adStatus = Status.ERROR;
										if (adListener != null) {
											adListener.onAdLoadedError(
													103,
													"Ad load failed!");
										}
									}
								});

					}
					break;
				case 2:
					adStatus = Status.LOADED;
					break;
				default:
					// The model's own error text is passed on when it has one, otherwise a generic
					// message; both use code 103.
					adStatus = Status.ERROR;
					if (adListener != null) {
						String error = "Error!!!";
						if (model.hasError()) {
							error = model.getError();
						}
						adListener.onAdLoadedError(103, error);
					}
					break;
				}
			} catch (Exception e) {
				adStatus = Status.ERROR;
				if (adListener != null)
					adListener.onAdLoadedError(101, e.getMessage());
			}

		}

		@Override
		public void onFailure(Call<ResponseBody> call, Throwable error) {
			// Transport failures are reported as code 101 with the throwable's message.
			adStatus = Status.ERROR;
			if (adListener != null) {
				adListener.onAdLoadedError(101, error.getMessage());
			}
		}
	};

}

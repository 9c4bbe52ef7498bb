/*
 * Shows a captured photo from a file path in a zoomable PhotoView and hands it to a delegate as a
 * picture ChatInfo when the user sends it. On dual-SIM devices the single send button is replaced
 * by two per-card buttons, each tagged with a SubInfo. A SIM listener registered between
 * onFragmentCreate and onFragmentDestroy swaps the buttons when dual-SIM mode changes. A send
 * through the card the user is logged in on produces a plain ChatInfo; any other card produces a
 * SubChatInfo carrying that card's subId.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.obvalin.sdk.enums.ContentType;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavora.ucp.data.ChatInfo;

import java.util.List;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

import uk.co.senab.photoview.PhotoView;

public class PhotoCameraActivity extends BaseFragment implements View.OnClickListener
{

	/**
	 * Receives the chosen photo; it must be set through setDelegate before any send button is
	 * pressed.
	 */
	private PhotoCameraActivityDelegate delegate;
	private static String TAG = "PhotoCameraActivity";
	private String photoPath;
	private View sendButton;
	private View cardOneSendButton;
	private View dividerLine;
	private View cardTwoSendButton;
	/**
	 * Snapshot of the SIM state, read by updateSendButtons and sendPhoto and replaced when the
	 * listener sees a mode change.
	 */
	DoubleSimHelper simHelper = null;
	public static interface PhotoCameraActivityDelegate {
		public abstract void didSelectPhoto(final ChatInfo chatInfo);
	}

	/**
	 * photoPath is a filesystem path; when it is empty the preview has nothing to load and sending
	 * does nothing.
	 */
	public PhotoCameraActivity(String photoPath) {
		this.photoPath = photoPath;
	}

	@Override
	public View createView(Context context, LayoutInflater inflater) {

		actionBar.setBackgroundColor(0xff333333);
		actionBar.setItemsBackground(R.drawable.bar_selector_picker);
		actionBar.setBackButtonImage(R.drawable.ic_ab_back);
		actionBar.setTitle(context.getString(R.string.rt_photo_camera_title));
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				if (id == -1) {
					finishFragment();
				}
			}
		});

		fragmentView = inflater.inflate(R.layout.activity_photo_camera, null);
		final PhotoView photoView = (PhotoView) fragmentView.findViewById(R.id.photo_view);

		final String imageUri = "file://" + photoPath;
		NLog.v(TAG, "loadImage " + imageUri);

		// Loading is posted to the view's message queue instead of running directly inside
		// createView.
		photoView.post(new Runnable() {
			@Override
			public void run() {
				// Options skip the memory cache, decode to RGB_565, apply EXIF orientation and
				// deliver callbacks on App.mainHandler.
				ImageLoader.getInstance().displayImage(imageUri, photoView,
						new DisplayImageOptions.Builder().cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565)
								.handler(App.mainHandler()).considerExifParams(true).build(), imageLoadingListener);
			}
		});
		fragmentView.findViewById(R.id.cancel).setOnClickListener(this);
		
		//发送按钮
		sendButton = fragmentView.findViewById(R.id.send_button);
		 
		//两个发送按钮
		cardOneSendButton = fragmentView.findViewById(R.id.card_one_send);
		dividerLine = fragmentView.findViewById(R.id.divide_line);
		cardTwoSendButton = fragmentView.findViewById(R.id.card_two_send);
		
		// The SIM helper must be read, and all button views looked up, before updateSendButtons
		// runs.
		simHelper = DoubleSimHelper.current();
		updateSendButtons();
		return fragmentView;
	}

	private void updateSendButtons()
	{
		// In dual-SIM mode each card button is tagged with its SubInfo; with fewer than two
		// subscriptions the tags stay null and a press falls through to the single-card path in
		// sendPhoto.
		if (simHelper.isDoubleSimMode())
		{
			
			sendButton.setVisibility(View.GONE);
			cardOneSendButton.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.VISIBLE);
			cardTwoSendButton.setVisibility(View.VISIBLE);
			
			cardOneSendButton.setOnClickListener(this);
			cardTwoSendButton.setOnClickListener(this);
			List<DoubleSimHelper.SubInfo> subInfos = simHelper.getSubInfos();
			if(subInfos.size()>1)
			{
				cardOneSendButton.setTag(subInfos.get(0));
				cardTwoSendButton.setTag(subInfos.get(1));
			}
			
		}
		else
		{
			sendButton.setVisibility(View.VISIBLE);
			cardOneSendButton.setVisibility(View.GONE);
			dividerLine.setVisibility(View.GONE);
			cardTwoSendButton.setVisibility(View.GONE);
			
			// Listeners set on buttons now hidden are left in place, which does no harm because
			// hidden buttons get no clicks.
			sendButton.setOnClickListener(this);
			
		}
	}

	@Override
	public boolean onFragmentCreate()
	{
		// Paired with the removal in onFragmentDestroy so the static helper does not keep this
		// fragment alive.
		DoubleSimHelper.addSubListener(simListener);
		return super.onFragmentCreate();
	}

	@Override
	public void onFragmentDestroy()
	{
		DoubleSimHelper.removeSubListener(simListener);
		super.onFragmentDestroy();
	}
	
	DoubleSimHelper.OnSubListener simListener = new DoubleSimHelper.OnSubListener()
	{
		
		@Override
		public void onStateChanged(DoubleSimHelper simHelper)
		{
			// The buttons are rebuilt only when dual-SIM mode flips; other state changes keep the
			// old helper reference.
			if(PhotoCameraActivity.this.simHelper.isDoubleSimMode() != simHelper.isDoubleSimMode())
			{
				PhotoCameraActivity.this.simHelper = simHelper;
				updateSendButtons();
			}
		}
	};
	public void setDelegate(PhotoCameraActivityDelegate delegate) {
		this.delegate = delegate;
	}

	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			NLog.d(TAG, "onLoadingStarted " + imageUri);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			NLog.d(TAG, "onLoadingFailed " + imageUri);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			NLog.d(TAG, "onLoadingComplete " + imageUri);

			if (view != null && loadedImage != null) {
				PhotoView imageView = (PhotoView) view;

				// Fit factor for the screen; for example, a 1080x1920 display and a 540x960 image
				// give 2, and a density of 3 leaves minScale at 2.
				final float scale = Math.min((float) AndroidUtilities.displaySize.x / loadedImage.getWidth(), (float) AndroidUtilities.displaySize.y
						/ loadedImage.getHeight());
				float minScale = scale > AndroidUtilities.density ? AndroidUtilities.density : scale;
				// The zoom range is changed only when the image must be enlarged; otherwise
				// PhotoView keeps its default levels.
				if (minScale > 1f) {
					NLog.d(TAG, "onLoadingComplete :" + loadedImage.getWidth() + "*" + loadedImage.getHeight() + " scale:" + minScale);
					// The setters run in an order that keeps minimum < mid < maximum after every
					// call; with minScale 2 the steps end at min 2, mid 4 and max 8.
					imageView.setMinimumScale(1f);
					imageView.setMidScale(1.1f);
					imageView.setMaximumScale(4f * minScale);
					imageView.setMidScale(2f * minScale);
					imageView.setMinimumScale(minScale);
					imageView.setScale(minScale, false);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			NLog.d(TAG, "onLoadingCancelled " + imageUri);
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			finishFragment();
		}
		else if(v.getId() == R.id.send_button)
		{
			// Every send path closes the fragment, even when sendPhoto returned early on an empty
			// path.
			sendPhoto(null);
			finishFragment();
		}
		else if(v.getId() == R.id.card_one_send)
		{
			sendPhoto((DoubleSimHelper.SubInfo)cardOneSendButton.getTag());
			finishFragment();
		}
		else if(v.getId() == R.id.card_two_send)
		{
			sendPhoto((DoubleSimHelper.SubInfo)cardTwoSendButton.getTag());
			finishFragment();
		}
	}
	
	private void sendPhoto(DoubleSimHelper.SubInfo si)
	{
		if (TextUtils.isEmpty(photoPath))
		{
			return;
		}
		//双卡
		if(simHelper.isDoubleSimMode()&& si!=null)
		{
			// A card whose subId equals the logged-in subscription sends a plain ChatInfo, just
			// like a single-card send; any other card sends a SubChatInfo with that subId.
			if(LoginState.isRegistered()&&si.subId == LoginState.getSubId())
			{
				NLog.v(TAG, "双卡RCS");
				ChatInfo chatInfo = new ChatInfo();
				chatInfo.setContent(photoPath);
				chatInfo.setContentType(ContentType.PICTURE);
				delegate.didSelectPhoto(chatInfo);
			}
			else
			{
				NLog.v(TAG, "双卡SMS");
				EditPanel.SubChatInfo chatInfo = new EditPanel.SubChatInfo();
				chatInfo.setContent(photoPath);
				chatInfo.setContentType(ContentType.PICTURE);
				chatInfo.setSubId(si.subId);
				delegate.didSelectPhoto(chatInfo);
			}
		}
		else//单卡
		{
			
			// Reached in single-SIM mode and also when the chosen card button carried no SubInfo
			// tag.
			NLog.v(TAG, "单卡RCS+SMS");
			ChatInfo chatInfo = new ChatInfo();
			chatInfo.setContent(photoPath);
			chatInfo.setContentType(ContentType.PICTURE);
			delegate.didSelectPhoto(chatInfo);
		}
	}
}

/*
 * Shows one user's portrait. It first loads a "big" URI built from number, and when that load
 * fails it loads a "tel" URI that falls back to a bundled drawable. createView registers a
 * receiver for portrait-result broadcasts, and the first one with errorCode 200 unregisters it and
 * reloads the image. A long press opens a list dialog, which includes a modify entry only for the
 * logged-in user's own number. Saving writes the displayed bitmap on a worker thread, which
 * reports the outcome through handler as a toast. setNumber has to be called before createView,
 * because loading and the long-press check both read number.
 */
package com.obvalin.rongtalk.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.common.widget.dialog.ListDialog;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.message.FileTransfer;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoPickerActivity;

public class PortraitViewActivity extends BaseFragment implements View.OnClickListener, View.OnLongClickListener{

	private ImageView portraitView;

	/**
	 * The context from createView, used to register and unregister the receiver and to build
	 * dialogs; null until createView runs.
	 */
	private Context context;
	private String number;
	/**
	 * Set to null once the receiver has unregistered itself after a successful update, which lets
	 * onFragmentDestroy skip a second unregister.
	 */
	private PortraitUpdateReceiver portraitReceiver;
	
	private final String tag = getClass().getSimpleName();
	
	@Override
	public View createView(Context context,LayoutInflater inflater) {
		this.context = context;
		// A new receiver is registered on each createView call, before the first load.
		registerBroadcast() ;
		fragmentView = inflater.inflate(R.layout.activity_portrait, null, false);
		portraitView = (ImageView) fragmentView.findViewById(R.id.portrait);
		portraitView.setOnLongClickListener(this) ;
		fragmentView.findViewById(R.id.actionbar_back).setOnClickListener(this);
		refreshPortrait() ;
		return fragmentView;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}

	private void updateUI() {
		NLog.i(tag, "updateUI");
		String uri = MyImageDownloader.createUri("big", number);
		NLog.i(tag, "SMALL PIC PATH:"+uri);
		// The image is not kept in the memory cache, so a reload after an update broadcast does
		// not reuse a bitmap held there.
		ImageLoader.getInstance().displayImage(uri, portraitView, new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.handler(App.mainHandler().getLowPriorityHandler())
				.build(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// A failed large load is retried with the "tel" URI, and only this second load
				// shows portrait_large_l if it fails too.
				String smallUrl = MyImageDownloader.createUri("tel", number);
				ImageLoader.getInstance().displayImage(smallUrl, portraitView, new DisplayImageOptions.Builder()
						.cacheInMemory(false)
						.showImageOnFail(R.drawable.portrait_large_l)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.handler(App.mainHandler().getLowPriorityHandler())
						.build());
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	

	private void refreshPortrait(){
		updateUI() ;
	}
   

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.actionbar_back:
			finishFragment();
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the worker's outcome code to a toast: 1 means saved, 2 means failed, and 3 means no
	 * mounted external storage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg) ;
			switch (msg.what) {
				case 1:
					showToast(R.string.rt_save_success);
					break;
					
				case 2:
					showToast(R.string.rt_save_failed);
					break;
					
				case 3:
					showToast(R.string.rt_insert_sdcard);
					break;
	
				default:
					break;
				}
		}
	} ;
	
	
	private void savePortraitToFile(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = handler.obtainMessage() ;
				// Storage is checked first; when it is mounted, only a BitmapDrawable yields a
				// bitmap, so any other drawable type leads to the failure message.
				if(Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)){

					android.graphics.drawable.Drawable drawable = portraitView.getDrawable();
					Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;

					if (bitmap != null) {
						try {
							File outputFile = FileTransfer.getOutputFile(FileTransfer.getFileName(ContentType.PICTURE), ContentType.PICTURE);
							FileOutputStream fos = new FileOutputStream(outputFile);
							bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
							fos.flush();
							fos.close();
							msg.what = 1 ;
							// Telling the media scanner about the new file lets gallery apps list
							// it.
							context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									Uri.fromFile(outputFile)));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						msg.what = 2 ;
					}
				}
				else{
					msg.what = 3 ;
				}
				
				// Sent at the end of every branch, so each save attempt produces exactly one
				// message.
				handler.sendMessage(msg) ;
			}
		}).start() ;
		
	}
	
	
	private void registerBroadcast(){
		//register portrait receiver
		portraitReceiver = new PortraitUpdateReceiver() ;
		IntentFilter filter = new IntentFilter() ;
		filter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result") ;
		context.registerReceiver(portraitReceiver, filter);
	}
	
	
	
	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		// Unregisters only when the receiver has not already removed itself after a successful
		// update.
		if (portraitReceiver != null) {
			context.unregisterReceiver(portraitReceiver);
		}
	}

	private class PortraitUpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			UserPortraitResult result = (UserPortraitResult) BroadcastActions.getResult(intent) ;
			// A result other than 200 leaves the receiver registered for later broadcasts, while a
			// 200 result removes it, so one registration causes at most one reload.
			if(result.errorCode == 200){
				context.unregisterReceiver(portraitReceiver) ;
				portraitReceiver = null ;
				updateUI() ;
			}
		}
	}

	
	@Override
	public boolean onLongClick(View v) {
		
		switch (v.getId()) {
		case R.id.portrait:
			List<ListDialog.Item> items = new ArrayList<ListDialog.Item>();
			// For the user's own number, positions 0 and 1 mean modify and save. For anyone else,
			// the save item sits at position 0, so that dialog's switch treats position 0 as save
			// even though the item id is 1.
			if(NgccTextUtils.isSameNumber(number, LoginState.getNumber())){
				items.add(new ListDialog.Item(0, context.getString(R.string.rt_modify_portrait)));
				items.add(new ListDialog.Item(1, context.getString(R.string.rt_save_to_storage)));
				final ListDialog listDialog = new ListDialog(context) ;
				listDialog.setItems(items, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						switch (position) {
							case 0:
								PhotoPickerActivity fragment = new PhotoPickerActivity();
								fragment.setPhotoClip(new PhotoPickerActivity.PhotoClipActivityDelegate() {
									@Override
									public void actionClipResult(String path) {
									}
								});
								fragment.setBusinessType(1, 2);
								presentFragment(fragment);
								break;

							case 1:
								savePortraitToFile();
								break;
								
							default:
								break;
						}
						// The dialog is dismissed after any click, including positions that match
						// no case.
						listDialog.dismiss();
					}
				}).create();
				listDialog.show() ;
			}
			else{
				items.add(new ListDialog.Item(1, context.getString(R.string.rt_save_to_storage)));
				final ListDialog listDialog = new ListDialog(context) ;
				listDialog.setItems(items, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						switch (position) {
							case 0:
								savePortraitToFile();
								break;

							default:
								break;
						}
						listDialog.dismiss();
					}
				}).create();
				listDialog.show() ;
			}
			break;

		default:
			break;
		}
		// Returning false leaves the long press unconsumed, whichever dialog was shown.
		return false;
	}
	
}

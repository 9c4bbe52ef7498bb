/*
 * Crops a picture into a portrait. The caller sets the source path, an invoker constant and a
 * delegate before the view is created. The view loads the picture into a clip layout and registers
 * a portrait-result receiver. Pressing "use" clips, shrinks and saves the image on a worker thread
 * under external storage, then signals the main-thread handler. For a first upload the handler
 * gives the saved path to the delegate at once. For a modify upload it sends the portrait to the
 * server, and PortraitReceiver finishes the flow when the result broadcast arrives.
 */
package com.obvalin.rongtalk.activites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.mms.util.ProfileUtil;
import com.obvalin.ngcc.utils.BitmapHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.ui.widget.ClipImageLayout;
import com.obvalin.rongtalk.utils.ImageTools;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.UserInfoManager;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.jalvezo.rongxin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoPickerActivity;

/**
 * 对图片进行裁剪的activity
 */
public class ImageClipActivity extends BaseFragment implements View.OnClickListener {

	private static final String TAG = ImageClipActivity.class.getSimpleName();
	private Context context;

	private ClipImageLayout clipLayout;
	private Button useButton;
	/**
	 * Set in onClick just before the worker starts; saveClip, the handler, uploadPortrait and
	 * PortraitReceiver all read this same path.
	 */
	private String savedPath;
	private String path;
	/**
	 * Expected to be INVOKE_BY_FIRST_UPLOAD or INVOKE_BY_MODIFY_UPLOAD; with any other value the
	 * handler does neither branch after saving.
	 */
	private int invoker;
	private PhotoPickerActivity.PhotoClipActivityDelegate delegate;
	private View loadingView;
	private PortraitReceiver portraitReceiver;

	public static final int INVOKE_BY_FIRST_UPLOAD = 1;
	public static final int INVOKE_BY_MODIFY_UPLOAD = 2;

	/**
	 * 设置头像裁剪回调
	 * 
	 * @param delegate
	 */
	public void setDelegate(PhotoPickerActivity.PhotoClipActivityDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * 设置路径
	 * 
	 * @param path
	 */
	public void setPath(String path) {
		// Must be set before createView, which rejects an empty path or a file that does not
		// exist.
		this.path = path;
	}

	/**
	 * 设置调用者标签
	 * 
	 * @param invoker
	 */
	public void setInvoker(int invoker) {
		this.invoker = invoker;
	}

	@Override
	public View createView(Context context, LayoutInflater inflater) {
		setSlipFinishFragment(false);
		this.context = context;
		setSlipFinishFragment(false);

		// Registered before the path checks, so it is registered even when createView returns
		// null; onFragmentDestroy unregisters it.
		registerPortraitReceiver();

		fragmentView = inflater.inflate(R.layout.activity_clipimage, null, false);
		// 消除点击穿透
		fragmentView.setOnTouchListener(new View.OnTouchListener() {
			// Consumes every touch so taps do not reach the views underneath this fragment.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		fragmentView.findViewById(R.id.actionbar_home).setOnClickListener(this);
		loadingView = fragmentView.findViewById(R.id.loading_progress_bar_layout);
		loadingView.setAlpha(0.8f);

		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			Toast.makeText(getParentActivity(), "路径错误", Toast.LENGTH_SHORT).show();
			return null;
		}
		// The source is decoded with 600 by 600 passed as the size; a null bitmap stops the screen
		// with a toast.
		Bitmap bm = ImageTools.convertToBitmap(path, 600, 600);
		if (bm == null) {
			Toast.makeText(getParentActivity(), "找不到原图", Toast.LENGTH_SHORT).show();
			return null;
		}
		clipLayout = (ClipImageLayout) fragmentView.findViewById(R.id.id_clipImageLayout);
		clipLayout.setBitmap(bm);

		useButton = (Button) fragmentView.findViewById(R.id.actionbar_use);
		useButton.setOnClickListener(this);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		fragmentView.setLayoutParams(layoutParams);
		return fragmentView;
	}

	/**
	 * 注册修改头像结果广播接收者
	 */
	private void registerPortraitReceiver() {
		portraitReceiver = new PortraitReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result");
		context.registerReceiver(portraitReceiver, filter);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.actionbar_home) {
			finishFragment();
		} else if (id == R.id.actionbar_use) {
			// 展示加载界面
			File f = new File(Environment.getExternalStorageDirectory() + "/RongXin/HeadIcon/");
			if (!f.exists()) {
				NLog.d(TAG, "文件夹不存在");
				f.mkdirs();
			}
			// The file name is the current time in milliseconds, with no extension.
			savedPath = f.getPath() + "/" + System.currentTimeMillis();
			loadingView.setVisibility(View.VISIBLE);
			// Clipping, compressing and writing run off the main thread; the worker then sends
			// message 2 to the handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					saveClip(savedPath, 100);
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Built with the no-argument constructor, so it uses the Looper of the thread that creates
	 * this fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 shows a "file too large" toast and hides the loader; the save thread in
			// onClick sends 2.
			if (msg.what == 1) {
				showToast("上传文件过大");
				loadingView.setVisibility(View.GONE);
				return;
			}
			// A first upload returns the local path without uploading. A modify upload keeps the
			// loader visible until PortraitReceiver gets the server result.
			if (invoker == INVOKE_BY_FIRST_UPLOAD) {
				loadingView.setVisibility(View.GONE);
				delegate.actionClipResult(savedPath);
				finishFragment(false);
			} else if (invoker == INVOKE_BY_MODIFY_UPLOAD) {
				uploadPortrait();
			}
		}
	};

	/**
	 * 保存裁剪到文件系统中
	 * 
	 * @param filePath
	 * @param quality
	 */
	private void saveClip(String filePath, int quality) {
		// Exceptions are only logged, so the worker still sends its message and the handler goes
		// on with savedPath whether or not the write succeeded.
		Bitmap bitmap = clipLayout.clip();
		try {
			bitmap = compressBitmap(bitmap);
			BitmapHelper.saveToFile(bitmap, Bitmap.CompressFormat.PNG, quality, filePath, true);
		} catch (Exception e) {
			NLog.e(TAG, "ex is " + e.toString());
		}
	}

	long startTime = System.currentTimeMillis();

	/**
	 * 压缩位图至300k以内
	 * 
	 * @param image
	 * @return 压缩后的位图
	 */
	private Bitmap compressBitmap(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// The size is the JPEG encoding at quality 100, in whole kilobytes from integer division.
		long size = baos.toByteArray().length / 1024;
		// 图片大于300k时按比例缩小宽高
		if (size > 300) {
			// Each side is divided by the square root of the ratio, so the area shrinks by the
			// ratio. For example, 1200 KB gives cut 4.0, and a 600x600 image becomes 300x300.
			double cut = (double) size / (double) 300;
			image = zoomImage(image, image.getWidth() / Math.sqrt(cut), image.getHeight() / Math.sqrt(cut));
		}
		return image;
	}

	/***
	 * 图片的缩放方法
	 * 
	 * @param bgimage
	 *            ：源图片资源
	 * @param newWidth
	 *            ：缩放后宽度
	 * @param newHeight
	 *            ：缩放后高度
	 * @return 缩放后的图片
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		// Each scale is target over current, so 600 scaled to 300 gives 0.5.
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// createBitmap applies the matrix to the whole source, with filtering on, and returns the
		// scaled copy.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
		return bitmap;
	}

	/**
	 * 上传头像
	 */
	private void uploadPortrait() {
		try {
			// The outcome comes back as the portrait-result broadcast to PortraitReceiver; an
			// exception here is only logged.
			UserInfoManager.setPortrait(LoginState.getOwnerV3(), savedPath, null);
		} catch (Exception e) {
			NLog.e(TAG, e.toString());
		}
	}

	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		// Pairs with the registration in createView.
		context.unregisterReceiver(portraitReceiver);
	}

	/**
	 * 上传头像结果接收器
	 * 
	 */
	class PortraitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			UserPortraitResult result = (UserPortraitResult) BroadcastActions.getResult(intent);
			int errorCode = result.errorCode;
			// 200 is success. ProfileUtil gets the saved file and the login number, the fragment
			// closes, and then the delegate receives the path. Any other code hides the loader and
			// leaves the screen open to retry.
			if (errorCode == 200) {
				int uid = result.uid;
				ProfileUtil.uploadAndModifyPortrait(context, savedPath, LoginState.getNumber());
				showToast("上传成功");
				loadingView.setVisibility(View.GONE);
				finishFragment(false);
				delegate.actionClipResult(savedPath);
			} else {
				loadingView.setVisibility(View.GONE);
				showToast("上传失败");
			}
		}
	}
}

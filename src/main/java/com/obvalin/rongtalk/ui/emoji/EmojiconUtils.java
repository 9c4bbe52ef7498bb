/*
 * Turns text containing emojis into image spans or plain text. Each scan walks the text char by
 * char, asks EmojiconResourceTable for a match at that offset and, on a hit, jumps past the
 * matched chars. init must fill People and the text-tag map first; bitmaps are decoded once per
 * emoji and size and kept in CacheManager's emojicon cache.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.cache.CacheManager;
import com.obvalin.rongtalk.ui.emoji.data.People;

import org.telegram.android.AndroidUtilities;

public class EmojiconUtils {

	public static final String TAG = "EmojiconUtils";

	/**
	 * Logs the time taken in milliseconds.
	 */
	public static void init(){
		long begin = System.currentTimeMillis();
        People.init();
        EmojiToStringMapping.init();
		NLog.e(TAG, "init consumed " + (System.currentTimeMillis()-begin));
	}

	public static SpannableString emojify(Context context, CharSequence src) {
		return emojify(context, src, 20);
	}

	/**
	 * Empty or null input gives an empty span; otherwise emojis past the limit are first rewritten
	 * as text tags, and the rest become 20 dp image spans.
	 */
	public static SpannableString emojifyMix(Context context, CharSequence src, int count, int limitPerMsg) {
		if (TextUtils.isEmpty(src)) {
			return new SpannableString("");
		}
		String result = preEmojify(src, count, limitPerMsg);
		NLog.d(TAG, "emojified : " + result);
		return emojify(context, result, 20);
	}

	public static String preEmojify(CharSequence src, int count, int limitPerMsg) {

        StringBuilder spannable = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {

            Emojicon res = EmojiconResourceTable.search(src, i);
            if (res != null) {

                int len = res.getEmoji().length();
                // count is checked before it is raised: from count 0 with limit 2, the first three
                // emojis stay as characters and each one from the fourth on is replaced by its
                // tag.
                if (count > limitPerMsg) {
                    String addString = EmojiToStringMapping.DATA.get(new Integer(res.getCodePoint()));
                    spannable.append(addString);
                } else {
                    spannable.append(src.subSequence(i, len + i));
                    count++;

                }
                // With the loop's i++ this moves past the whole match, for example two chars for a
                // surrogate pair.
                i += len - 1;
            } else {
                spannable.append(src.charAt(i));
            }
        }

        return spannable.toString();
    }

    /**
     * Replaces every matched emoji with its text tag, with no limit.
     */
    public static SpannableString emojifyString(CharSequence src) {
        if (TextUtils.isEmpty(src)) {
            return new SpannableString("");
        }
        StringBuilder spannable = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {

            Emojicon res = EmojiconResourceTable.search(src, i);
            if (res != null) {
                String addString = EmojiToStringMapping.DATA.get(new Integer(res.getCodePoint()));
                spannable.append(addString);
                i += res.getEmoji().length() - 1;
            } else {
                spannable.append(src.charAt(i));
            }
        }
        return new SpannableString(spannable);
    }

	/**
	 * Counts matches without overlap, so an emoji spanning two chars counts once.
	 */
	public static int calEmojiNums(CharSequence src) {

		if(TextUtils.isEmpty(src)) {
			return 0;
		}
		int result = 0;

		for (int i = 0; i < src.length(); i++) {

			Emojicon res = EmojiconResourceTable.search(src, i);
			if (res != null) {
				result++;
				i += res.getEmoji().length() - 1;
			}
		}
		return result;
	}

    public static SpannableString emojify(Context context, CharSequence src, int emojiconSizeLimit) {
        if (TextUtils.isEmpty(src)) {
            return new SpannableString("");
        }
        SpannableString spannable = new SpannableString(src);
        for (int i = 0; i < src.length(); i++) {

            Emojicon res = EmojiconResourceTable.search(src, i);
            if (res != null) {

                int len = res.getEmoji().length();
                ImageSpan span = new ImageSpan(context, getBitmap(context, res, emojiconSizeLimit));
                spannable.setSpan(span, i, i + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i += len - 1;
            }
		}
		return spannable;
	}

	public static Bitmap getBitmap(Context context, Emojicon emoji) {
		return getBitmap(context, emoji, 20);
	}

    public static Bitmap getBitmap(Context context, Emojicon emoji, int sizeConstraint) {

        // The key joins the emoji string and the size, e.g. the emoji followed by "20", so each
        // size is cached on its own.
        Bitmap bitmap = CacheManager.emojiconPicCache.get(emoji.getEmoji() + sizeConstraint);

        if (bitmap == null) {

            bitmap = BitmapFactory.decodeResource(context.getResources(), emoji.getResourceId());

            // Both axes are scaled to the same dp size, so the result is square whatever the
            // source's aspect ratio; a 64x48 px image becomes 40x40 px at size 20 and density 2.0.
            int size = AndroidUtilities.dp(sizeConstraint);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Matrix matrix = new Matrix();
            float scaleWidth = ((float) size) / width;
            float scaleHeight = ((float) size) / height;
            matrix.postScale(scaleWidth, scaleHeight);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            CacheManager.emojiconPicCache.put(emoji.getEmoji() + sizeConstraint, bitmap);
        }
        return bitmap;
    }
}

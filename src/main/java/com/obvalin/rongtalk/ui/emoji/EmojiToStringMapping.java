/*
 * Fills a static map from Unicode code points to bracketed text tags, which EmojiconUtils uses to
 * write an emoji out as plain text. init must run before any lookup, since DATA starts empty;
 * EmojiconUtils.init and EmojiconGridView both call it.
 */
package com.obvalin.rongtalk.ui.emoji;

import java.util.HashMap;
import java.util.Map;

public class EmojiToStringMapping {
    /**
     * Shared and mutable: every caller reads the same map, and a code point missing from it gives
     * null from get.
     */
    public static Map<Integer, String> DATA = new HashMap();

    /**
     * Repeated calls put the same keys and values again, so the map's content does not change
     * after the first call.
     */
    public static void init(){
        // Entries come in rows of five separated by blank lines; keys are distinct, but several
        // tags repeat, so a tag alone cannot be mapped back to a single code point.
        DATA.put(new Integer(0x1F604), "[哈哈]");
        DATA.put(new Integer(0x1F603), "[微笑]");
        DATA.put(new Integer(0x1F60A), "[高兴]");
        // Keys below 0x10000 fit in one UTF-16 char; Emojicon.getCodePoint returns such a value
        // only for emojicons built by fromCodePoint or fromChar, and -1 for a one-char string
        // built by fromChars.
        DATA.put(new Integer(0x263A),  "[脸红]");
        DATA.put(new Integer(0x1F609), "[眨眼]");

        DATA.put(new Integer(0x1F60D), "[爱你]");
        DATA.put(new Integer(0x1F618), "[飞吻]");
        DATA.put(new Integer(0x1F61A), "[亲吻]");
        DATA.put(new Integer(0x1F61C), "[鬼脸]");
        DATA.put(new Integer(0x1F61D), "[闭眼]");

        DATA.put(new Integer(0x1F633), "[害羞]");
        // This tag is also used for 0x1F603 above; later keys such as 0x1F625, 0x1F606 and 0x1F4A4
        // likewise reuse earlier tags.
        DATA.put(new Integer(0x1F601), "[微笑]");
        DATA.put(new Integer(0x1F614), "[沉思]");
        DATA.put(new Integer(0x1F60C), "[思考]");
        DATA.put(new Integer(0x1F612), "[撇眼]");

        DATA.put(new Integer(0x1F61E), "[失望]");
        DATA.put(new Integer(0x1F623), "[苦逼]");
        DATA.put(new Integer(0x1F622), "[哭泣]");
        DATA.put(new Integer(0x1F602), "[大笑]");
        DATA.put(new Integer(0x1F62D), "[大哭]");

        DATA.put(new Integer(0x1F62A), "[困倦]");
        DATA.put(new Integer(0x1F625), "[失望]");
        DATA.put(new Integer(0x1F630), "[冷汗]");
        DATA.put(new Integer(0x1F605), "[尴尬]");
        DATA.put(new Integer(0x1F613), "[紧张]");

        DATA.put(new Integer(0x1F628), "[糟糕]");
        DATA.put(new Integer(0x1F631), "[恐怖]");
        DATA.put(new Integer(0x1F620), "[闭嘴]");
        DATA.put(new Integer(0x1F621), "[噘嘴]");
        DATA.put(new Integer(0x1F624), "[生气]");

        DATA.put(new Integer(0x1F616), "[困惑]");
        DATA.put(new Integer(0x1F606), "[大笑]");
        DATA.put(new Integer(0x1F637), "[生病]");
        DATA.put(new Integer(0x1F60E), "[得意]");
        DATA.put(new Integer(0x1F634), "[睡觉]");

        DATA.put(new Integer(0x1F47F), "[恶魔]");
        DATA.put(new Integer(0x1F607), "[天使]");
        DATA.put(new Integer(0x1F60F), "[假笑]");
        DATA.put(new Integer(0x1F480), "[骷髅]");
        DATA.put(new Integer(0x1F47D), "[外星人]");

        DATA.put(new Integer(0x1F4A9), "[大便]");
        DATA.put(new Integer(0x1F525), "[火焰]");
        DATA.put(new Integer(0x2728),  "[闪亮]");
        DATA.put(new Integer(0x1F31F), "[星星]");
        DATA.put(new Integer(0x1F4AB), "[流星]");

        DATA.put(new Integer(0x1F4A5), "[爆炸]");
        DATA.put(new Integer(0x1F4A2), "[心情]");
        DATA.put(new Integer(0x1F4A6), "[汗水]");
        DATA.put(new Integer(0x1F4A7), "[泪滴]");
        DATA.put(new Integer(0x1F4A4), "[睡觉]");

        DATA.put(new Integer(0x1F4A8), "[快跑]");
        DATA.put(new Integer(0x1F442), "[耳朵]");
        DATA.put(new Integer(0x1F440), "[眼睛]");
        DATA.put(new Integer(0x1F443), "[鼻子]");
        DATA.put(new Integer(0x1F445), "[舌头]");

        DATA.put(new Integer(0x1F444), "[嘴巴]");
        DATA.put(new Integer(0x1F44D), "[手势]");
        DATA.put(new Integer(0x1F44E), "[鄙视]");
        DATA.put(new Integer(0x1F44C), "[成交]");
        DATA.put(new Integer(0x1F44A), "[拳头]");

        DATA.put(new Integer(0x270A), "[握拳]");
        DATA.put(new Integer(0x270C), "[胜利]");
        DATA.put(new Integer(0x1F44B), "[挥手]");
        DATA.put(new Integer(0x270B), "[巴掌]");
        DATA.put(new Integer(0x1F450), "[手势]");

        DATA.put(new Integer(0x1F446), "[上面]");
        DATA.put(new Integer(0x1F447), "[下面]");
        DATA.put(new Integer(0x1F449), "[右边]");
        DATA.put(new Integer(0x1F448), "[左边]");
        DATA.put(new Integer(0x1F64C), "[双手]");

        DATA.put(new Integer(0x1F64F), "[拜托]");
        // 0x261D, 0x1F44D and 0x1F450 all map to this same tag.
        DATA.put(new Integer(0x261D), "[手势]");
        DATA.put(new Integer(0x1F44F), "[鼓掌]");
        DATA.put(new Integer(0x1F4AA), "[强壮]");
        DATA.put(new Integer(0x1F646), "[女人]");

        DATA.put(new Integer(0x1F645), "[错误]");
        DATA.put(new Integer(0x1F481), "[服务员]");
        DATA.put(new Integer(0x1F64B), "[举手]");
        DATA.put(new Integer(0x1F486), "[按摩]");
        DATA.put(new Integer(0x1F487), "[理发]");

        DATA.put(new Integer(0x1F485), "[美甲]");
        DATA.put(new Integer(0x1F470), "[新娘]");
        DATA.put(new Integer(0x1F64E), "[嘟嘴]");
        DATA.put(new Integer(0x1F64D), "[失落]");
        DATA.put(new Integer(0x1F48D), "[钻戒]");


    }
}

/*
 * Resolves a phone number to a Chinese "province-city" name, or null when it is not recognized.
 * Numbers starting with 0 are first matched against a fixed table of 3- and 4-digit landline
 * prefixes. Other numbers must pass a mobile check and are then looked up by the six digits after
 * the first digit of their national number. init unpacks a bundled SQLite database on the calling
 * thread, then loads a packed int table from assets on a pool thread after a short delay. Mobile
 * lookups query the database until that table is published, then binary-search it in memory; both
 * paths give an index into cityNames.
 */
package com.obvalin.rongtalk.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.utils.NgccTextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All state is static and shared by every caller, and rangeTable and loaded are written by the
 * loader thread while search may read them on any thread.
 */
public class Area {
	/**
	 * Each int packs a city index into bits 20–31 and a six-digit number prefix into bits 0–19.
	 * The low 20 bits must be in ascending order for binarySearchRange. It stays null until
	 * loadRangeTable publishes a filled array.
	 */
	static int[] rangeTable = null;
    /**
     * Set to true only after rangeTable is assigned. Because the write and read of a volatile
     * field are ordered, a thread that reads true also sees the finished table. While it is false,
     * search falls back to the database.
     */
    private static volatile boolean loaded = false;
    /**
     * Stays null until init runs; while it is null, queryCityByCode returns null, so mobile
     * lookups before init find nothing.
     */
    static DataBaseHelper dbHelper = null;
    /**
     * Keys are landline prefixes of three or four digits with the leading 0. Values are
     * "province-city", or just the name for a municipality. The static block fills it once when
     * the class loads, and it is only read after that.
     */
    private static HashMap<String, String> codeToCity = new HashMap<String, String>();
    static {
        codeToCity.put("010", "北京");
        codeToCity.put("020", "广东-广州");
        codeToCity.put("021", "上海");
        codeToCity.put("022", "天津");
        codeToCity.put("023", "重庆");
        codeToCity.put("024", "辽宁-沈阳");
        codeToCity.put("025", "江苏-南京");
        codeToCity.put("027", "湖北-武汉");
        codeToCity.put("028", "四川-成都");
        codeToCity.put("029", "陕西-西安");
        codeToCity.put("0310", "河北-邯郸");
        codeToCity.put("0311", "河北-石家庄");
        codeToCity.put("0312", "河北-保定");
        codeToCity.put("0313", "河北-张家口");
        codeToCity.put("0314", "河北-承德");
        codeToCity.put("0315", "河北-唐山");
        codeToCity.put("0316", "河北-廊坊");
        codeToCity.put("0317", "河北-沧州");
        codeToCity.put("0318", "河北-衡水");
        codeToCity.put("0319", "河北-邢台");
        codeToCity.put("0335", "河北-秦皇岛");
        codeToCity.put("0349", "山西-朔州");
        codeToCity.put("0350", "山西-忻州");
        codeToCity.put("0351", "山西-太原");
        codeToCity.put("0352", "山西-大同");
        codeToCity.put("0353", "山西-阳泉");
        codeToCity.put("0354", "山西-晋中");
        codeToCity.put("0355", "山西-长治");
        codeToCity.put("0356", "山西-晋城");
        codeToCity.put("0357", "山西-临汾");
        codeToCity.put("0358", "山西-吕梁");
        codeToCity.put("0359", "山西-运城");
        codeToCity.put("0370", "河南-商丘");
        codeToCity.put("0371", "河南-郑州");
        codeToCity.put("0372", "河南-安阳");
        codeToCity.put("0373", "河南-新乡");
        codeToCity.put("0374", "河南-许昌");
        codeToCity.put("0375", "河南-平顶山");
        codeToCity.put("0376", "河南-信阳");
        codeToCity.put("0377", "河南-南阳");
        codeToCity.put("0378", "河南-开封");
        codeToCity.put("0379", "河南-洛阳");
        codeToCity.put("0391", "河南-焦作");
        codeToCity.put("0392", "河南-鹤壁");
        codeToCity.put("0393", "河南-濮阳");
        codeToCity.put("0394", "河南-周口");
        codeToCity.put("0395", "河南-漯河");
        codeToCity.put("0396", "河南-驻马店");
        codeToCity.put("0398", "河南-三门峡");
        codeToCity.put("0411", "辽宁-大连");
        codeToCity.put("0412", "辽宁-鞍山");
        codeToCity.put("0414", "辽宁-本溪");
        codeToCity.put("0415", "辽宁-丹东");
        codeToCity.put("0416", "辽宁-锦州");
        codeToCity.put("0417", "辽宁-营口");
        codeToCity.put("0418", "辽宁-阜新");
        codeToCity.put("0419", "辽宁-辽阳");
        codeToCity.put("0421", "辽宁-朝阳");
        codeToCity.put("0427", "辽宁-盘锦");
        codeToCity.put("0429", "辽宁-葫芦岛");
        codeToCity.put("0431", "吉林-长春");
        codeToCity.put("0432", "吉林-吉林");
        codeToCity.put("0433", "吉林-延边朝鲜族自治州");
        codeToCity.put("0434", "吉林-四平");
        codeToCity.put("0435", "吉林-通化");
        codeToCity.put("0436", "吉林-白城");
        codeToCity.put("0437", "吉林-辽源");
        codeToCity.put("0438", "吉林-松原");
        codeToCity.put("0439", "吉林-白山");
        codeToCity.put("0451", "黑龙江-哈尔滨");
        codeToCity.put("0452", "黑龙江-齐齐哈尔");
        codeToCity.put("0453", "黑龙江-牡丹江");
        codeToCity.put("0454", "黑龙江-佳木斯");
        codeToCity.put("0456", "黑龙江-黑河");
        codeToCity.put("0458", "黑龙江-伊春");
        codeToCity.put("0459", "黑龙江-大庆");
        codeToCity.put("0470", "内蒙古-呼伦贝尔");
        codeToCity.put("0471", "内蒙古-呼和浩特");
        codeToCity.put("0472", "内蒙古-包头");
        codeToCity.put("0473", "内蒙古-乌海");
        codeToCity.put("0474", "内蒙古-乌兰察布");
        codeToCity.put("0475", "内蒙古-通辽");
        codeToCity.put("0476", "内蒙古-赤峰");
        codeToCity.put("0477", "内蒙古-鄂尔多斯");
        codeToCity.put("0478", "内蒙古-巴彦淖尔");
        codeToCity.put("0479", "内蒙古-锡林郭勒盟");
        codeToCity.put("0482", "内蒙古-兴安盟");
        codeToCity.put("0483", "内蒙古-阿拉善盟");
        codeToCity.put("0510", "江苏-无锡");
        codeToCity.put("0511", "江苏-镇江");
        codeToCity.put("0512", "江苏-苏州");
        codeToCity.put("0513", "江苏-南通");
        codeToCity.put("0514", "江苏-扬州");
        codeToCity.put("0515", "江苏-盐城");
        codeToCity.put("0516", "江苏-徐州");
        codeToCity.put("0517", "江苏-淮安");
        codeToCity.put("0518", "江苏-连云港");
        codeToCity.put("0519", "江苏-常州");
        codeToCity.put("0523", "江苏-泰州");
        codeToCity.put("0527", "江苏-宿迁");
        codeToCity.put("0530", "山东-菏泽");
        codeToCity.put("0531", "山东-济南");
        codeToCity.put("0532", "山东-青岛");
        codeToCity.put("0533", "山东-淄博");
        codeToCity.put("0534", "山东-德州");
        codeToCity.put("0535", "山东-烟台");
        codeToCity.put("0536", "山东-潍坊");
        codeToCity.put("0537", "山东-济宁");
        codeToCity.put("0538", "山东-泰安");
        codeToCity.put("0539", "山东-临沂");
        codeToCity.put("0543", "山东-滨州");
        codeToCity.put("0546", "山东-东营");
        codeToCity.put("0550", "安徽-滁州");
        codeToCity.put("0551", "安徽-合肥");
        codeToCity.put("0552", "安徽-蚌埠");
        codeToCity.put("0553", "安徽-芜湖");
        codeToCity.put("0554", "安徽-淮南");
        codeToCity.put("0555", "安徽-马鞍山");
        codeToCity.put("0556", "安徽-安庆");
        codeToCity.put("0557", "安徽-宿州");
        codeToCity.put("0558", "安徽-阜阳");
        codeToCity.put("0559", "安徽-黄山");
        codeToCity.put("0561", "安徽-淮北");
        codeToCity.put("0562", "安徽-铜陵");
        codeToCity.put("0563", "安徽-宣城");
        codeToCity.put("0564", "安徽-六安");
        codeToCity.put("0565", "安徽-巢湖");
        codeToCity.put("0566", "安徽-池州");
        codeToCity.put("0570", "浙江-衢州");
        codeToCity.put("0571", "浙江-杭州");
        codeToCity.put("0572", "浙江-湖州");
        codeToCity.put("0573", "浙江-嘉兴");
        codeToCity.put("0574", "浙江-宁波");
        codeToCity.put("0575", "浙江-绍兴");
        codeToCity.put("0576", "浙江-台州");
        codeToCity.put("0577", "浙江-温州");
        codeToCity.put("0578", "浙江-丽水");
        codeToCity.put("0579", "浙江-金华");
        codeToCity.put("0580", "浙江-舟山");
        codeToCity.put("0591", "福建-福州");
        codeToCity.put("0592", "福建-厦门");
        codeToCity.put("0593", "福建-宁德");
        codeToCity.put("0594", "福建-莆田");
        codeToCity.put("0595", "福建-泉州");
        codeToCity.put("0596", "福建-漳州");
        codeToCity.put("0597", "福建-龙岩");
        codeToCity.put("0598", "福建-三明");
        codeToCity.put("0599", "福建-南平");
        codeToCity.put("0631", "山东-威海");
        codeToCity.put("0632", "山东-枣庄");
        codeToCity.put("0633", "山东-日照");
        codeToCity.put("0634", "山东-莱芜");
        codeToCity.put("0635", "山东-聊城");
        codeToCity.put("0660", "广东-汕尾");
        codeToCity.put("0662", "广东-阳江");
        codeToCity.put("0663", "广东-揭阳");
        codeToCity.put("0668", "广东-茂名");
        codeToCity.put("0691", "云南-西双版纳");
        codeToCity.put("0692", "云南-德宏");
        codeToCity.put("0701", "江西-鹰潭");
        codeToCity.put("0710", "湖北-襄阳");
        codeToCity.put("0711", "湖北-鄂州");
        codeToCity.put("0712", "湖北-孝感");
        codeToCity.put("0713", "湖北-黄冈");
        codeToCity.put("0714", "湖北-黄石");
        codeToCity.put("0715", "湖北-咸宁");
        codeToCity.put("0716", "湖北-荆州");
        codeToCity.put("0717", "湖北-宜昌");
        codeToCity.put("0718", "湖北-恩施");
        codeToCity.put("0719", "湖北-十堰");
        codeToCity.put("0722", "湖北-随州");
        codeToCity.put("0724", "湖北-荆门");
        codeToCity.put("0728", "湖北-仙桃");
        codeToCity.put("0730", "湖南-岳阳");
        codeToCity.put("0731", "湖南-长沙");
        codeToCity.put("0734", "湖南-衡阳");
        codeToCity.put("0735", "湖南-郴州");
        codeToCity.put("0736", "湖南-常德");
        codeToCity.put("0737", "湖南-益阳");
        codeToCity.put("0738", "湖南-娄底");
        codeToCity.put("0739", "湖南-邵阳");
        codeToCity.put("0743", "湖南-湘西");
        codeToCity.put("0744", "湖南-张家界");
        codeToCity.put("0745", "湖南-怀化");
        codeToCity.put("0746", "湖南-永州");
        codeToCity.put("0750", "广东-江门");
        codeToCity.put("0751", "广东-韶关");
        codeToCity.put("0752", "广东-惠州");
        codeToCity.put("0753", "广东-梅州");
        codeToCity.put("0754", "广东-汕头");
        codeToCity.put("0755", "广东-深圳");
        codeToCity.put("0756", "广东-珠海");
        codeToCity.put("0757", "广东-佛山");
        codeToCity.put("0758", "广东-肇庆");
        codeToCity.put("0759", "广东-湛江");
        codeToCity.put("0760", "广东-中山");
        codeToCity.put("0762", "广东-河源");
        codeToCity.put("0763", "广东-清远");
        codeToCity.put("0766", "广东-云浮");
        codeToCity.put("0768", "广东-潮州");
        codeToCity.put("0769", "广东-东莞");
        codeToCity.put("0770", "广西-防城港");
        codeToCity.put("0771", "广西-南宁");
        codeToCity.put("0772", "广西-柳州");
        codeToCity.put("0773", "广西-桂林");
        codeToCity.put("0774", "广西-梧州");
        codeToCity.put("0775", "广西-贵港");
        codeToCity.put("0776", "广西-百色");
        codeToCity.put("0777", "广西-钦州");
        codeToCity.put("0778", "广西-河池");
        codeToCity.put("0779", "广西-北海");
        codeToCity.put("0790", "江西-新余");
        codeToCity.put("0791", "江西-南昌");
        codeToCity.put("0792", "江西-九江");
        codeToCity.put("0793", "江西-上饶");
        codeToCity.put("0794", "江西-抚州");
        codeToCity.put("0795", "江西-宜春");
        codeToCity.put("0796", "江西-吉安");
        codeToCity.put("0797", "江西-赣州");
        codeToCity.put("0798", "江西-景德镇");
        codeToCity.put("0799", "江西-萍乡");
        codeToCity.put("0812", "四川-攀枝花");
        codeToCity.put("0813", "四川-自贡");
        codeToCity.put("0816", "四川-绵阳");
        codeToCity.put("0817", "四川-南充");
        codeToCity.put("0818", "四川-达州");
        codeToCity.put("0825", "四川-遂宁");
        codeToCity.put("0826", "四川-广安");
        codeToCity.put("0827", "四川-巴中");
        codeToCity.put("0830", "四川-泸州");
        codeToCity.put("0831", "四川-宜宾");
        codeToCity.put("0832", "四川-内江");
        codeToCity.put("0833", "四川-乐山");
        codeToCity.put("0834", "四川-凉山");
        codeToCity.put("0835", "四川-雅安");
        codeToCity.put("0836", "四川-甘孜");
        codeToCity.put("0837", "四川-阿坝");
        codeToCity.put("0838", "四川-德阳");
        codeToCity.put("0839", "四川-广元");
        codeToCity.put("0851", "贵州-贵阳");
        codeToCity.put("0852", "贵州-遵义");
        codeToCity.put("0853", "贵州-安顺");
        codeToCity.put("0854", "贵州-黔南");
        codeToCity.put("0855", "贵州-黔东南");
        codeToCity.put("0856", "贵州-铜仁");
        codeToCity.put("0857", "贵州-毕节");
        codeToCity.put("0858", "贵州-六盘水");
        codeToCity.put("0859", "贵州-黔西南");
        codeToCity.put("0870", "云南-昭通");
        codeToCity.put("0871", "云南-昆明");
        codeToCity.put("0872", "云南-大理");
        codeToCity.put("0873", "云南-红河");
        codeToCity.put("0874", "云南-曲靖");
        codeToCity.put("0875", "云南-保山");
        codeToCity.put("0876", "云南-文山");
        codeToCity.put("0877", "云南-玉溪");
        codeToCity.put("0878", "云南-楚雄");
        codeToCity.put("0879", "云南-普洱");
        codeToCity.put("0883", "云南-临沧");
        codeToCity.put("0886", "云南-怒江");
        codeToCity.put("0887", "云南-迪庆");
        codeToCity.put("0888", "云南-丽江");
        codeToCity.put("0890", "海南-儋州");
        codeToCity.put("0891", "西藏-拉萨");
        codeToCity.put("0892", "西藏-日喀则地区");
        codeToCity.put("0893", "西藏-山南地区");
        codeToCity.put("0894", "西藏-林芝地区");
        codeToCity.put("0895", "西藏-昌都地区");
        codeToCity.put("0896", "西藏-那曲地区");
        codeToCity.put("0897", "西藏-阿里地区");
        codeToCity.put("0898", "海南-海口");
        codeToCity.put("0899", "海南-三亚");
        codeToCity.put("0901", "新疆-塔城地区");
        codeToCity.put("0902", "新疆-哈密地区");
        codeToCity.put("0903", "新疆-和田地区");
        codeToCity.put("0906", "新疆-阿勒泰地区");
        codeToCity.put("0908", "新疆-阿克陶");
        codeToCity.put("0909", "新疆-博尔塔拉蒙古自治州");
        codeToCity.put("0911", "陕西-延安");
        codeToCity.put("0912", "陕西-榆林");
        codeToCity.put("0913", "陕西-渭南");
        codeToCity.put("0914", "陕西-商洛");
        codeToCity.put("0915", "陕西-安康");
        codeToCity.put("0916", "陕西-汉中");
        codeToCity.put("0917", "陕西-宝鸡");
        codeToCity.put("0919", "陕西-铜川");
        codeToCity.put("0930", "甘肃-临夏回族自治州");
        codeToCity.put("0931", "甘肃-兰州");
        codeToCity.put("0932", "甘肃-定西");
        codeToCity.put("0933", "甘肃-平凉");
        codeToCity.put("0934", "甘肃-庆阳");
        codeToCity.put("0935", "甘肃-金昌");
        codeToCity.put("0936", "甘肃-张掖");
        codeToCity.put("0937", "甘肃-嘉峪关");
        codeToCity.put("0938", "甘肃-天水");
        codeToCity.put("0939", "甘肃-陇南");
        codeToCity.put("0941", "甘肃-甘南藏族自治州");
        codeToCity.put("0943", "甘肃-白银");
        codeToCity.put("0951", "宁夏-银川");
        codeToCity.put("0952", "宁夏-石嘴山");
        codeToCity.put("0953", "宁夏-吴忠");
        codeToCity.put("0954", "宁夏-固原");
        codeToCity.put("0955", "宁夏-中卫");
        codeToCity.put("0970", "青海-海北藏族自治州");
        codeToCity.put("0971", "青海-西宁");
        codeToCity.put("0972", "青海-海东地区");
        codeToCity.put("0973", "青海-黄南藏族自治州");
        codeToCity.put("0974", "青海-海南藏族自治州");
        codeToCity.put("0975", "青海-果洛藏族自治州");
        codeToCity.put("0976", "青海-玉树藏族自治州");
        codeToCity.put("0977", "青海-海西");
        codeToCity.put("0979", "青海-格尔木");
        codeToCity.put("0990", "新疆-克拉玛依");
        codeToCity.put("0991", "新疆-乌鲁木齐");
        codeToCity.put("0992", "新疆-奎屯");
        codeToCity.put("0993", "新疆-塔城");
        codeToCity.put("0994", "新疆-昌吉回族自治州");
        codeToCity.put("0995", "新疆-吐鲁番地区");
        codeToCity.put("0996", "新疆-巴音郭楞蒙古自治州");
        codeToCity.put("0997", "新疆-阿克苏地区");
        codeToCity.put("0998", "新疆-喀什地区");
        codeToCity.put("0999", "新疆-伊犁哈萨克自治州");
    }

    public static void init(Context context) {
        Log.e("AC", "init started");
        // The database file is unpacked synchronously on whatever thread calls init, and only when
        // it is absent. If unpacking fails, the Error thrown by createDataBase propagates out of
        // init and the range table is never loaded.
        dbHelper = new DataBaseHelper(context);
        dbHelper.createDataBase();

        // THREAD_POOL_EXECUTOR runs the load alongside other AsyncTasks instead of queuing it
        // behind them on the serial default. The argument 1 reaches doInBackground as objects but
        // is ignored there.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // 推迟两秒再开始加载
                try {
                    // If the sleep is interrupted, the exception is swallowed and loading simply
                    // starts early.
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                // Runs on the pool thread. Until it sets loaded, concurrent searches keep using
                // queryCityByCode, and if it fails, they keep doing so for the rest of the
                // process.
                loadRangeTable(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
    }

    public static String search(String phone) {
        // Inputs shorter than four characters are rejected, because the landline branch below
        // takes substring(0, 4).
        if (TextUtils.isEmpty(phone) || phone.length() < 4) {
            return null;
        }
        // The 3-digit prefix is tried before the 4-digit one. For example, "01012345678" matches
        // "010" and gives "北京", while "07551234567" misses "075" and matches "0755", giving
        // "广东-深圳". A leading-0 number that matches neither falls through to the mobile check.
        if (phone.startsWith("0")) {
            String forthTry = phone.substring(0, 3);
            if (codeToCity.containsKey(forthTry)) {
                return codeToCity.get(forthTry);
            }
            String fifthTry = phone.substring(0, 4);
            if (codeToCity.containsKey(fifthTry)) {
                return codeToCity.get(fifthTry);
            }
        }
        if (!NgccTextUtils.isPhoneMobile(phone)) {
            return null;
        }
        // Before the table is published, the database path is used instead of returning nothing.
        if (!loaded) {
            return queryCityByCode(phone);
        }
        // A null or empty national number counts as length 0. With fewer than 8 digits the number
        // is rejected, which keeps substring(1, 7) in range.
        String national = NgccTextUtils.getNationalNumber(phone);
        if ((TextUtils.isEmpty(national) ? 0 : national.length()) < 8) {
            return null;
        }
        // The key is six digits, skipping the first one. For example, national "13812345678" gives
        // "381234", which is 381234. Any six-digit value, at most 999999, fits in the 20 low bits.
        int index = binarySearchRange(
                Integer.parseInt(national.substring(1, 7)), rangeTable);
        if (index < 0) {
            return null;
        }
        // With range = (5 << 20) | 100000 = 5342880, the low bits are 100000 and cityIndex is 5,
        // so the result is cityNames[5], "北京".
        int cityIndex = cityIndex(rangeTable[index]);
        // An index in the table that lies past the end of cityNames yields null instead of an
        // exception.
        if (cityIndex >= cityNames.length) {
            return null;
        }
        return cityNames[cityIndex];
    }

    /**
     * Gives the same six-digit key as search: characters 1 to 6 of the national number, as a
     * string.
     */
    private static String getAreaPrefix(String phone) {
        return NgccTextUtils.getNationalNumber(phone).substring(1, 7);
    }

    /**
     * Mobile lookup used before rangeTable is loaded. The ac table is matched on the six-digit
     * prefix, and the row's second column is taken as an index into cityNames.
     */
    static String queryCityByCode(String phone) {
        if (dbHelper == null || TextUtils.isEmpty(phone)) {
            return null;
        }
        // getReadableDatabase opens the file that DataBaseHelper unpacked, because the helper is
        // constructed with the same ac.db name.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The prefix is bound as a ? argument and compared as a string, for example "381234".
        Cursor cursor = database.rawQuery("select * from ac where code = ?",
                new String[] { getAreaPrefix(phone) });

        try {
            if (cursor != null) {
                // Only the first matching row is used. An index outside cityNames, like no row at
                // all, yields null.
                if (cursor.moveToNext()) {
                    int index = cursor.getInt(1);
                    if (index < cityNames.length) {
                        return cityNames[index];
                    }
                }
            }
        } finally {
            // The finally block runs even when the return inside try is taken, so the cursor is
            // always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Looks for an exact match of the low 20 bits, not a containing range, in a table sorted
     * ascending by those bits. It returns the position, or -1. For low bits [100, 200, 300] and
     * key 300, mid 1 (200) moves low to 2, and mid 2 matches, giving 2. Key 250 moves low to 2,
     * then high to 1, and the loop ends with -1.
     */
    private static int binarySearchRange(int areaCode, int[] rangeTable) {
        int low = 0;
        int high = rangeTable.length - 1;
        int mid;
        while (low <= high) {
            // Computing mid as low + (high - low) / 2 keeps the sum from overflowing int on large
            // arrays.
            mid = low + (high - low) / 2;
            if (areaCode < lowBits(rangeTable[mid])) {
                high = mid - 1;
            } else if (areaCode > lowBits(rangeTable[mid])) {
                low = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    private static int cityIndex(int range) {
        // Keeps bits 20–31 and shifts them down, giving up to 12 bits of city index.
        return (range & 0xfff00000) >> 20;
    }

    private static int lowBits(int range) {
        // The low 20 bits hold the six-digit number prefix that binarySearchRange compares.
        return range & 0x000fffff;
    }

    // 初始化缓存，从assets里面加载数据
    private static void loadRangeTable(Context context) {
        Log.e("AC", "run startLoadFile thread");
        InputStream inputStream = null;
        try {
            // An empty asset, or any IOException, leaves loaded false, so search keeps querying
            // the database.
            inputStream = context.getAssets().open("ac.bin");
            if (inputStream.available() <= 0) {
                return;
            }
            // Each entry takes 4 bytes, so a 400-byte file gives 100 entries.
            // Filled aside and then published, so a search during a reload never sees a half-filled table.
            int[] table = new int[inputStream.available() / 4];
            Log.e("AC", "file loaded");
            int i = 0;
            // Java evaluates the operands of | from left to right, so the first byte read is the
            // lowest and each entry is little-endian. For example, bytes 0x80, 0x1A, 0x06, 0x00
            // give 0x00061A80, which is 400000.
            while (inputStream.available() > 0) {
                table[i++] = (inputStream.read()
                        | (inputStream.read() << 8)
                        | (inputStream.read() << 16) | (inputStream.read() << 24));
            }
            // The array is assigned before the volatile flag is set; that order is what lets
            // readers who see loaded as true use the table.
            rangeTable = table;
            loaded = true;
            Log.i("AC", "area code init finish");
        } catch (IOException e) {
            Log.e("AC", e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("AC", e.getMessage());
                }
            }
        }
    }

    /**
     * Indexed by the city index stored in the top bits of rangeTable and in column 1 of the ac
     * table. Positions must stay fixed, because those stored indexes point into this order. Moving
     * or inserting an entry shifts every later lookup. This order is independent of codeToCity.
     */
    static String[] cityNames = new String[] {
            "山东-济南", "江苏-常州", "安徽-巢湖", "江苏-南京", "湖北-武汉", "北京", "天津", //7
            "山东-淄博", "山东-烟台", "上海", "江苏-无锡", "广东-广州", "湖北-荆门", "山东-潍坊",//14
            "浙江-温州", "广西-南宁", "甘肃-兰州", "吉林-长春", "辽宁-本溪", "辽宁-营口", "辽宁-大连",//21
            "内蒙古-包头", "新疆-乌鲁木齐", "黑龙江-佳木斯", "黑龙江-哈尔滨", "河北-保定", "河北-唐山",//27
            "河北-秦皇岛", "河北-廊坊", "河北-沧州", "河北-邢台", "河北-邯郸", "河北-衡水",//33
            "河北-石家庄", "山东-滨州", "山东-东营", "山东-临沂", "山东-日照", "山东-枣庄",//39
            "山东-威海", "山东-青岛", "山东-聊城", "山东-德州", "山东-泰安", "山东-济宁",//45
            "山东-菏泽", "重庆", "辽宁-沈阳", "浙江-嘉兴", "浙江-湖州", "浙江-舟山",//51
            "浙江-绍兴", "浙江-衢州", "浙江-金华", "浙江-台州", "浙江-丽水", "山东-莱芜",//57
            "四川-西昌", "四川-攀枝花", "四川-南充", "四川-遂宁", "四川-达州", "四川-泸州",//63
            "四川-内江", "四川-宜宾", "四川-自贡", "陕西-西安", "安徽-合肥", "安徽-蚌埠", "安徽-芜湖",//70
            "安徽-淮南", "江苏-镇江", "江苏-连云港", "江苏-盐城", "江苏-宿迁", "江苏-徐州", "江苏-南通",//77
            "江苏-淮安", "浙江-杭州", "浙江-宁波", "福建-福州", "福建-莆田", "福建-厦门", "福建-漳州",//84
            "安徽-阜阳", "江苏-扬州", "江苏-泰州", "江苏-苏州", "福建-泉州", "福建-三明", "福建-宁德",//91
            "福建-南平", "福建-龙岩", "海南-海口", "广东-汕头", "广东-汕尾", "广东-揭阳", "广东-梅州",//98
            "广东-河源", "广东-潮州", "广东-清远", "广东-韶关", "广东-云浮", "广东-深圳", "广东-中山",//105
            "广东-肇庆", "广东-湛江", "广东-阳江", "广东-茂名", "广东-珠海", "广东-惠州", "广东-江门",//112
            "广西-柳州", "广西-桂林", "广西-玉林", "广西-梧州", "广西-北海", "江西-南昌",//118
            "江西-鹰潭", "江西-上饶", "江西-宜春", "江西-新余", "江西-萍乡", "四川-乐山", "四川-眉山",//125
            "四川-德阳", "四川-广元", "四川-绵阳", "广东-佛山", "广东-东莞", "广西-防城港", "广西-百色",//132
            "广西-钦州", "广西-河池", "山西-太原", "山西-晋中", "江西-九江", "湖南-岳阳", "湖南-长沙",//139
            "湖南-湘潭", "湖南-株洲", "湖南-衡阳", "湖南-郴州", "湖南-常德", "湖南-益阳", "湖南-娄底",//146
            "湖南-邵阳", "河南-郑州", "河南-洛阳", "河南-安阳", "河南-开封", "河南-焦作", "河南-新乡",//153
            "河南-许昌", "河南-漯河", "青海-格尔木", "青海-西宁", "青海-海东", "青海-海南", "青海-海北",//160
            "贵州-贵阳", "贵州-遵义", "贵州-安顺", "宁夏-石嘴山", "宁夏-吴忠", "宁夏-固原", "宁夏-银川",//167
            "山西-运城", "山西-临汾", "山西-大同", "山西-晋城", "山西-长治", "四川-成都", "辽宁-辽阳",//174
            "辽宁-阜新", "辽宁-盘锦", "辽宁-朝阳", "辽宁-锦州", "辽宁-铁岭", "陕西-渭南", "陕西-咸阳",//181
            "陕西-汉中", "陕西-宝鸡", "陕西-铜川", "陕西-延安", "云南-红河", "云南-楚雄", "云南-曲靖",//188
            "云南-玉溪", "云南-昆明", "吉林-四平", "吉林-辽源", "吉林-松原", "吉林-白城", "吉林-白山",//195
            "吉林-延边", "吉林", "吉林-通化", "辽宁-丹东", "辽宁-抚顺", "辽宁-葫芦岛", "辽宁-鞍山",//202
            "内蒙古-呼和浩特", "内蒙古-乌兰察布", "内蒙古-鄂尔多斯", "内蒙古-巴彦淖尔", "内蒙古-乌海", //207
            "新疆-昌吉", "黑龙江-齐齐哈尔", "黑龙江-牡丹江", "黑龙江-大庆", "黑龙江-绥化", "黑龙江-黑河", //213
            "黑龙江-鸡西", "黑龙江-七台河", "黑龙江-鹤岗", "黑龙江-双鸭山", "安徽-滁州", "安徽-池州", "安徽-马鞍山", //220
            "安徽-黄山", "安徽-宣城", "安徽-铜陵", "安徽-安庆", "云南-大理", "云南-丽江", "安徽-宿州", "安徽-六安", "安徽-淮北", //229
            "甘肃-嘉峪关", "甘肃-张掖", "甘肃-武威", "广西-贵港", "广西-贺州", "内蒙古-呼伦贝尔", "内蒙古-通辽", //236
            "内蒙古-赤峰", "贵州-铜仁", "贵州-黔东南", "贵州-黔南", "贵州-六盘水", "贵州-黔西南", "贵州-毕节", //243
            "河南-平顶山", "河北-张家口", "河北-承德", "安徽-亳州", "江西-赣州", "陕西-榆林", "甘肃-白银", //250
            "甘肃-酒泉", "甘肃-定西", "甘肃-临夏", "新疆-石河子", "新疆-库尔勒", "新疆-喀什", "河南-濮阳", //257
            "河南-三门峡", "河南-鹤壁", "内蒙古-兴安盟", "内蒙古-锡林郭勒盟", "江西-景德镇", "江西-吉安", //263
            "江西-抚州", "新疆-吐鲁番", "新疆-哈密", "新疆-阿克苏", "新疆-奎屯", "新疆-博乐", //269
            "新疆-伊犁", "新疆-克拉玛依", "湖北-宜昌", "湖北-恩施", "云南-文山", "云南-普洱", "云南-保山", //276
            "山西-忻州", "山西-朔州", "山西-吕梁", "河南-信阳", "河南-驻马店", "河南-周口", "甘肃-庆阳", //283
            "甘肃-天水", "甘肃-平凉", "湖北-黄石", "湖北-鄂州", "湖北-黄冈", "湖南-怀化", //289
            "湖北-孝感", "湖北-随州", "湖北-襄阳", "湖北-十堰", "湖北-荆州", "湖北-江汉", //295
            "云南-临沧", "云南-怒江", "云南-德宏", "云南-西双版纳", "湖北-咸宁", //300
            "湖南-张家界", "湖南-永州", "山西-阳泉", "湖南-吉首", "河南-商丘", "河南-南阳", "四川-资阳", //307
            "陕西-商洛", "云南-迪庆", "云南-昭通", "陕西-安康", "黑龙江-伊春", "黑龙江-大兴安岭", //313
            "新疆-克州", "新疆-和田", "新疆-塔城", "新疆-阿勒泰", "四川-甘孜", "四川-阿坝", //319
            "四川-巴中", "四川-广安", "四川-雅安", "青海-海西", "内蒙古-阿拉善盟", "内蒙古-锡林浩特", //325
            "甘肃-甘南", "甘肃-陇南", "青海-玉树", "青海-果洛", "青海-黄南", "甘肃-金昌", //331
            "宁夏-中卫", "广西-来宾", "西藏-拉萨", "西藏-日喀则", "西藏-山南", "西藏-林芝", "西藏-昌都", //338
            "西藏-那曲", "西藏-阿里", "湖北-仙桃", "四川-凉山", "贵州-都匀", "贵州-凯里", "贵州-兴义", //345
            "吉林-梅河口", "内蒙古-乌兰浩特", "陕西-商州", "内蒙古-海拉尔", "内蒙古-临河", "重庆-黔江", //351
            "重庆-万州", "重庆-涪陵", "云南-思茅", "内蒙古-集宁", "吉林-延吉", "河南-潢川", //357
            "吉林-珲春", "青海-海晏", "青海-共和", "青海-德令哈", "内蒙古-东胜", "湖南-湘西", //363
            "新疆-博尔塔拉", "新疆-巴音郭楞", "广西-崇左", "海南-三亚", "河南-济源", "新疆-阿图什" }; //369

    /**
     * Opens the prebuilt ac.db, which is unpacked from the ac.zip asset into the app's database
     * directory. SQLiteOpenHelper then opens that existing file rather than building one.
     */
    public static class DataBaseHelper extends SQLiteOpenHelper {
        /**
         * The same name is passed to the SQLiteOpenHelper constructor and used for the existence
         * check, so the unpacked file is the one getReadableDatabase opens.
         */
        private static String dbName = "ac.db";
        private static String zipName = "ac.zip";
        /**
         * Set only by openDataBase. It is a separate read-only handle, and close() releases it
         * together with the helper's own connection.
         */
        private SQLiteDatabase database;
        private String dbPath = null;
        private final Context context;

        public DataBaseHelper(Context context) {
            super(context, dbName, null, 1);
            // getDatabasePath gives the file's full path, so its parent plus "/" is the directory
            // that zip entries are written under.
            dbPath = context.getDatabasePath(dbName).getParent() + "/";
            this.context = context;
        }

        /**
         * The copy happens only when ac.db is missing, so later calls do nothing. An IOException
         * is turned into an Error, which is unchecked and ends the caller unless it is caught as a
         * Throwable.
         */
        public void createDataBase() {
            if (!checkDataBase()) {
                try {
                    copyDataBase();
                } catch (IOException e) {
                    Log.e("AC", e.getMessage());
                    throw new Error("Error copying database");
                }
            }
        }

        private boolean checkDataBase() {
            // Only the file's existence is checked. A partly written file from an earlier failed
            // unpack would also count as present.
            return new File(dbPath + dbName).exists();
        }

        // 从assets中的压缩包解出数据库文件
        private void copyDataBase() throws IOException {
            InputStream inputStream = context.getAssets().open(zipName);
            // unpackZip reports failure as false instead of throwing. It is converted to an
            // IOException here so that createDataBase handles both kinds of failure the same way.
            boolean unpacked = unpackZip(dbPath, inputStream);
            // The stream is closed before the result is checked, so it is released on both the
            // success path and the failure path.
            inputStream.close();
            if (!unpacked) {
                throw new IOException("Error unpacking database");
            }
        }

        public void openDataBase() {
            // Opens the file directly, read-only, and keeps the handle in database.
            database = SQLiteDatabase.openDatabase(dbPath + dbName, null, SQLiteDatabase.OPEN_READONLY);
        }

        @Override
        public synchronized void close() {
            if (database != null) {
                database.close();
            }
            super.close();
        }

        /**
         * Left empty because the tables come from the archive, not from SQL run here.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
        }

        /**
         * Left empty, so a version change never alters the copied database.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }

        /**
         * Extracts every entry of the archive under path, using the entry names as relative paths.
         * It returns true only if every entry was written without an IOException; otherwise it
         * prints the stack trace and returns false.
         */
        public static boolean unpackZip(String path, InputStream inputStream) {
            try {
                ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(inputStream));
                byte[] buffer = new byte[1024];
                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        // Directory entries only create the directory; no file is written for
                        // them.
                        new File(path + name).mkdirs();
                        continue;
                    }
                    // The parent directory is created here too, because an archive need not
                    // contain directory entries.
                    new File(path + name).getParentFile().mkdirs();
                    // Each file entry is opened fresh, so an existing file with the same name is
                    // overwritten.
                    FileOutputStream out = new FileOutputStream(path + name);
                    int read;
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so this loop copies exactly one entry in chunks of up to 1024 bytes.
                    while ((read = zipStream.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    // Closing the entry positions the stream for the next getNextEntry call.
                    zipStream.closeEntry();
                }
                // Closing the ZipInputStream also closes the wrapped buffered stream and the asset
                // stream beneath it.
                zipStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

}

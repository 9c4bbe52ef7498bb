/*
 * Shows the slides of one MMS message as a scrolling list. onCreate loads a SlideshowModel from
 * the intent's data URI and closes the screen if that throws MmsException. Otherwise it posts a
 * Runnable to the main-thread Handler that builds the SMIL document, tests its layout with
 * checkLayoutConformance and installs a SlideshowAdapter. The adapter makes one MmsSlideView per
 * row and hands each slide to a shared MmsSlideshowPresenter. When the layout conforms, each new
 * view also gets the text and image region offsets that the adapter's constructor read once.
 */
package com.obvalin.rongtalk.message;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.dom.AttrImpl;
import com.android.mms.model.LayoutModel;
import com.android.mms.model.RegionModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.SmilHelper;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseActivity;
import com.google.android.interrcsmms.MmsException;
import com.jalvezo.rongxin.R;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;

public class MmsSlideshowActivity extends BaseActivity implements View.OnClickListener{
    
    private SlideshowAdapter adapter;
    
    private Handler handler;
    
    /**
     * Set only inside the posted Runnable, so it stays null until that Runnable has run.
     */
    private SMILDocument smilDocument;
    
    private ListView listView;
    
    //checks whether the SMIL layout only uses the supported conformance format
    private static final boolean checkLayoutConformance(SMILDocument document) {

        // Returns true only if the head has exactly one child, a layout element, and that layout
        // has at least one child. Each of those children must be root-layout or region, and each
        // region may carry only left, top, height, width, fit, or an id of "Text" or "Image". A
        // region whose id is "Video", or one with a "z-index" attribute, returns false.
        SMILElement head = document.getHead();
        if (head == null) {
            return false;
        }

        // Check "head" part.
        NodeList nodeList = head.getChildNodes();
        // Any sibling next to the layout element, or a head with no children, fails here.
        if (nodeList == null || nodeList.getLength() != 1) {
            return false;
        }

        Node layout = nodeList.item(0);
        if (layout == null || !"layout".equals(layout.getNodeName())) {
            return false;
        }

        nodeList = layout.getChildNodes();
        if (nodeList == null) {
            return false;
        }

        int size = nodeList.getLength();
        if (size <= 0) {
            return false;
        }

        for (int i = 0; i < size; i++) {
            Node node = nodeList.item(i);
            if (node == null) {
                return false;
            }

            String name = node.getNodeName();
            if ("root-layout".equals(name)) {
                continue;
            } else if ("region".equals(name)) {
                // We only support the only "<region ... />" formation.
                NamedNodeMap nodeMap = node.getAttributes();
                // The first attribute outside the allowed set ends the whole check with false.
                for (int j = 0; j < nodeMap.getLength(); j++) {
                    Node attr = nodeMap.item(j);
                    if (attr == null) {
                        return false;
                    }

                    String nodeName = attr.getNodeName();
                    if ("left".equals(nodeName) ||
                            "top".equals(nodeName) ||
                            "height".equals(nodeName) ||
                            "width".equals(nodeName) ||
                            "fit".equals(nodeName)) {
                        continue;
                    } else if ("id".equals(nodeName)) {
                        // The id value is read only through AttrImpl, so an id attribute of
                        // another Attr type fails even when its value is "Text" or "Image".
                        if (attr instanceof AttrImpl) {
                            String id = ((AttrImpl)attr).getValue();
                            if ("Text".equals(id)
                                    || "Image".equals(id)) {
                                continue;
                            }
                        }
                        return false;
                    }else{
                        return false;
                    }
                }
            }else{
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is bound to the thread running onCreate, so posted work runs on that same
        // thread after onCreate returns.
        handler = new Handler();
        setContentView(R.layout.activity_mms_slide_show);
        
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.show();
            actionBar.setCustomView(R.layout.custom_actionbar);
            TextView text = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
            text.setText(R.string.rt_slideshow_activity);
            actionBar.getCustomView().findViewById(R.id.actionbar_home).setOnClickListener(this);
        }
        
        View padding = getLayoutInflater().inflate(R.layout.activity_mms_padding_view, null);
        
        listView = (ListView)findViewById(R.id.slide_listView);
        // Header and footer come from separate inflations of the same layout, because one View
        // instance cannot be added to the list twice.
        listView.addHeaderView(padding);
        listView.addFooterView(getLayoutInflater().inflate(R.layout.activity_mms_padding_view, null));
        
        Intent intent = getIntent();
        Uri uri = intent.getData();
        final SlideshowModel slideshow;
        
        // On failure the activity finishes before any adapter exists, and the return keeps the
        // code below from using an unassigned slideshow.
        try {
            slideshow = SlideshowModel.createFromMessageUri(this, uri);
        } catch (MmsException e) {
            Log.e("SlideshowActivity", "Cannot present the slide show.", e);
            finish();
            return;
        }
        
        //new a Runnable and then post it to Handler
        final Runnable myrunnabel = new Runnable() {
            @Override
            public void run() {
                smilDocument = SmilHelper.getDocument(slideshow);
                boolean mmsConformance = checkLayoutConformance(smilDocument);
                adapter = new SlideshowAdapter(getBaseContext(), slideshow, mmsConformance);
                listView.setAdapter(adapter);
            }
        };
        handler.post(myrunnabel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning false reports touches that reach the activity itself as unhandled, while the
    	// list still handles its own touches.
    	return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        // Only the home button in the action bar is handled, and clicks with any other id do
        // nothing.
        switch(v.getId()){
            case R.id.actionbar_home:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
    }
    
    /**
     * Maps list positions to slides, so position i shows slideshow.get(i) and the header and
     * footer padding views are not counted.
     */
    static class SlideshowAdapter extends BaseAdapter{

        private Context context;
        private MmsSlideshowPresenter presenter;
        private SlideshowModel slideshow;
        
        public SlideshowAdapter(Context context, final SlideshowModel slide, boolean isMMSConformance){
            this.context = context;
            slideshow = slide;
            mmsConformance = isMMSConformance;
            NLog.i("SlideshowActivity", "isMMSConformance = " + isMMSConformance);
            // The offsets stay 0 when the layout does not conform, when there is no layout, or
            // when a region is missing; for example, with no image region, imageLeft and imageTop
            // remain 0.
            if (isMMSConformance) {
                final LayoutModel layout = slideshow.getLayout();
                if (layout != null) {
                    final RegionModel imageRegion = layout.getImageRegion();
                    if (imageRegion != null) {
                        imageLeft = imageRegion.getLeft();
                        imageTop = imageRegion.getTop();
                    }
                    final RegionModel textRegion = layout.getTextRegion();
                    if (textRegion != null) {
                        textLeft = textRegion.getLeft();
                        textTop = textRegion.getTop();
                    }
                }
            }
            // One presenter, built with a null second argument, serves every row.
            presenter = new MmsSlideshowPresenter(context, null, slideshow);
        }
        
        @Override
        public int getCount() {
            // A null slideshow gives an empty list rather than an exception.
            return slideshow != null ? slideshow.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return slideshow != null ? slideshow.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Conformance mode is applied only when a view is created. Recycled views keep the
            // offsets they got then, and these are the same for every row because they come from
            // the constructor.
            if(convertView == null){
                view = new MmsSlideView(context);
                if (mmsConformance) {
                    ((MmsSlideView)view).enableMMSConformanceMode(textLeft, textTop, imageLeft, imageTop);
                }
            }else{
                view = convertView;
            }
            
            // Only MmsSlideView rows receive a slide from the presenter.
            if(view instanceof MmsSlideView){
                MmsSlideView slideView = (MmsSlideView) view;
                presenter.presentSlide(slideView, slideshow.get(position));
            }else{
                view = null;
            }
            
            return view;
        }
        
        
        /**
         * These fields are declared after the constructor but initialized before its body runs, so
         * the values the constructor assigns are not overwritten.
         */
        private boolean mmsConformance = false;
        int imageLeft = 0;
        int imageTop = 0;
        int textLeft = 0;
        int textTop = 0;
        
    }
    
}

/*
 * Serves as the home screen of a video editor. Each tool button opens the system content picker
 * for a video. The picked item is then forwarded to the matching tool screen. onClick starts a
 * picker with a request code for each tool, and onActivityResult maps that code back to the target
 * activity, passing the video as the Intent data. The merge result path keeps picked items in a
 * list field across two picker rounds before it launches. On creation the screen also sets up ad
 * and analytics services, and it logs screen views and taps on cross-promotion views before
 * opening external store or web pages.
 */
package com.lorvibex.videoeditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import app.bootstrap.CacheBootstrap;

/**
 * Acts as its own click listener, so onClick receives any view given this activity as listener and
 * switches on that view's id.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes, one for each tool; each must stay distinct because onActivityResult tells the
     * tools apart only by this number.
     */
    private static final int PICK_VIDEO_TRIM = 100;
    private static final int PICK_VIDEO_MERGE = 101;
    private static final int PICK_VIDEO_SPLIT = 102;
    private static final int PICK_VIDEO_ROTATE = 200;
    private static final int PICK_VIDEO_CROP = 300;
    private static final int PICK_VIDEO_RESIZE = 400;
    private static final int PICK_VIDEO_BLUR = 500;
    private static final int PICK_VIDEO_SHARPEN = 600;
    private static final int PICK_VIDEO_REVERSE = 700;
    private static final int PICK_EXTRACT_AUDIO = 800;
    /**
     * Holds picked video Uris between picker rounds for the merge result path; created in onCreate
     * and cleared once two are collected.
     */
    private ArrayList<Uri> mergerurl=null;
    /**
     * Wall-clock time in milliseconds at which onCreate ran.
     */
    long startAdTime=0;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Called before the layout is set, so it runs ahead of all view setup below.
        CacheBootstrap.initialize(this);
		setContentView(R.layout.activity_main);


        mergerurl=new ArrayList<Uri>();

        startAdTime = System.currentTimeMillis();

        // Given the Application rather than the activity, so the ad setup is tied to the app
        // context.
        AdMobManager.initialize(getApplication());


        // Get tracker.
        Tracker t = ((ApplicationController) getApplication()).getTracker();

        // Set screen name.
        t.setScreenName("MainActivity");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // The whole label text, from index 0 to its length, is underlined so it reads as a link;
        // tapping it opens a web page in whatever app handles ACTION_VIEW.
        TextView adChoiceText = (TextView) findViewById(R.id.bottom_label);
        SpannableString content = new SpannableString("About Ads");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        adChoiceText.setText(content);
        adChoiceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/adcross.html"));
                // NEW_TASK starts the viewer in its own task rather than on top of this activity's
                // stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });




	}

	@Override
	public void onClick(View v) {
		// The clicked view's id picks both the picker and its request code; ids not listed fall to
		// default and do nothing.
		int selected_id = v.getId();
		Intent intent = new Intent();
		switch (selected_id) {
		case R.id.buttonTrimVideo:
			
				
				// Any video MIME type; GET_CONTENT with EXTRA_LOCAL_ONLY asks providers for items
				// already on the device, and the chooser lets the user pick which app supplies
				// one.
				intent.setType("video/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_VIDEO_TRIM);
			
				
			
			break;
		case R.id.buttonMergeVideo:
            // Merge skips the picker here and hands off to MergeActivity with no data attached.
            Intent intent1 = new Intent(this, MergeActivity.class);
            startActivity(intent1);
			
			break;
		case R.id.buttonSplitVideo:
			
				// A fresh Intent is made for each case, set up the same way as the trim picker.
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_VIDEO_SPLIT);
			
			break;

		case R.id.buttonRotateVideo:
			
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_VIDEO_ROTATE);
			
			break;
		case R.id.buttonCropVideo:
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_VIDEO_CROP);
			
			break;
		case R.id.buttonResizeVideo:
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_VIDEO_RESIZE);
			
			break;
		case R.id.buttonBlurVideo:
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_VIDEO_BLUR);
			
			break;
		
		case R.id.buttonExtractAudio:
			
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						PICK_EXTRACT_AUDIO);
			
			break;
		// Sharpen and reverse share one picker block, and the ternary picks the request code: a
		// tap on buttonReverseVideo fails the sharpen test, so PICK_VIDEO_REVERSE (700) is sent
		// and onActivityResult later opens ReverseActivity.
		case R.id.buttonSharpenVideo:
		case R.id.buttonReverseVideo:
				intent = new Intent();
				intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(
						Intent.createChooser(intent, "Complete action using"),
						selected_id == R.id.buttonSharpenVideo ? PICK_VIDEO_SHARPEN : PICK_VIDEO_REVERSE);
			break;

		default:
			break;
		}
	}

	/**
	 * Public with a single View parameter, the signature a layout onClick attribute needs; opens
	 * ViewSingleVideo with no data.
	 */
	public void onViewCreations(View v){
    	Intent intent = new Intent(MainActivity.this, ViewSingleVideo.class);
    	startActivity(intent);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the picker returned a data Intent; with null data nothing is launched.
		if (null != data) {
			// Merge collects two picks: the first is stored and the chooser is reopened with the
			// same code, and the second triggers the launch.
			if (requestCode == PICK_VIDEO_MERGE) {
                mergerurl.add(data.getData());
                // Example: the first pick makes the size 1, so the else branch asks for another
                // video; the second pick makes the size 2, so both are sent.
                if(mergerurl.size()>1){

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, MergeActivity.class);
                    // url1 is the stored first pick and url2 the current one, both passed as
                    // strings rather than Uri objects.
                    intent.putExtra("url1", mergerurl.get(0).toString());
                    intent.putExtra("url2", data.getDataString());

                    // Cleared before leaving, so a later merge starts from an empty list.
                    mergerurl.clear();
                    startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(intent, "Choose second video to merge"),
                            PICK_VIDEO_MERGE);
                }

            } else if (requestCode == PICK_VIDEO_SPLIT) {
                // Each remaining code forwards the picked Uri unchanged as the Intent data of its
                // tool screen; a code not matched here launches nothing.
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SplitActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            }else if (requestCode == PICK_VIDEO_TRIM) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TrimActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
			} else if (requestCode == PICK_VIDEO_ROTATE) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this,
                        RotateActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            } else if (requestCode == PICK_VIDEO_CROP) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, CropVideoActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            } else if (requestCode == PICK_VIDEO_RESIZE) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ResizeVideoActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            } else if (requestCode == PICK_VIDEO_BLUR) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, BlurActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            } else if (requestCode == PICK_VIDEO_SHARPEN) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SharpenActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            } else if (requestCode == PICK_VIDEO_REVERSE) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ReverseActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            } else if (requestCode == PICK_EXTRACT_AUDIO) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ExtractActivity.class);
                intent.setData(data.getData());
                startActivity(intent);
            }
        }
	}



    /**
     * Records the tap as a CrossPromotion event labelled App1, then changes the tracker's screen
     * name and sends a screen view before opening a store listing.
     */
    public void onAd1(View view) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("CrossPromotion")
                .setAction("App1")
                .setLabel("App1")
                .build());
        // The screen name stays set on the shared tracker after this call, so later hits from it
        // carry CrossPromote until another name is set.
        t.setScreenName("CrossPromote");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());


        // A market URI opens a store app's detail page; the referrer carries source, medium and
        // campaign parameters, percent-encoded so they stay one query value.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.waterfallphotoslive&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3Dcom.lorvibex.videoeditor"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The hits above are sent first, so they go out even when no app can open the link.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app opens store links here; the tap is recorded all the same.
        }
    }

    /**
     * Same flow as onAd1, with App2 labels and a different listing.
     */
    public void onAd2(View view) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("CrossPromotion")
                .setAction("App2")
                .setLabel("App2")
                .build());
        t.setScreenName("CrossPromote");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.fotogrids&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3Dcom.lorvibex.videoeditor"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app opens store links here; the tap is recorded all the same.
        }
    }

    /**
     * Same flow as onAd1, with App3 labels and a third listing; the View argument is not read and
     * only fits the click-handler signature.
     */
    public void onAd3(View view) {
        Tracker t = ((ApplicationController) getApplication()).getTracker();

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("CrossPromotion")
                .setAction("App3")
                .setLabel("App3")
                .build());
        t.setScreenName("CrossPromote");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.famousphotoblend&referrer=utm_source%3Dcrosspromotion%26utm_medium%3Dstartpage%26utm_campaign%3Dcom.lorvibex.videoeditor"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app opens store links here; the tap is recorded all the same.
        }
    }
}

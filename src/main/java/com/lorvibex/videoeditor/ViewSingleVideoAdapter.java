package com.lorvibex.videoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Each grid cell shows a video's last-modified time and a frame from the video as its thumbnail.
 */
public class ViewSingleVideoAdapter extends BaseAdapter {

	private ArrayList<String> mBooklist;
	Context mContext;
	ImageLoader imgLoader;
	DisplayImageOptions options;
	private LayoutInflater mInflater;

	public ViewSingleVideoAdapter(Context context, ArrayList<String> bookslist) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBooklist = bookslist;
		imgLoader= ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(android.R.drawable.ic_menu_gallery)
		.showImageForEmptyUri(android.R.drawable.ic_menu_gallery)
		.cacheOnDisk(true)
		.postProcessor(new BitmapProcessor() {
			@Override
			public Bitmap process(Bitmap bmp) {
				// Every image is forced to 200x200 without keeping the aspect ratio, and no
				// filtering is applied.
				return Bitmap.createScaledBitmap(bmp, 200, 200, false);
			}
		})
		.build();
	}

	@Override
	public int getCount() {
		return mBooklist.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return mBooklist.size();
	}

	public void updateList(ArrayList<String> list) {
		mBooklist=list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new cell is inflated only when there is none to recycle; either way the date and
		// thumbnail of this position are bound to it.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_viewbook, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.textView_filename);
		// lastModified is 0 for a missing file, so that cell shows the epoch in the local time
		// zone.
		String datestr=""+new File(mBooklist.get(position)).lastModified();
		long longdate=Long.parseLong(datestr);

		Calendar c = Calendar.getInstance(); 
		c.setTimeInMillis(longdate);
		Date d = c.getTime(); 

		// The format is the abbreviated month, the day, 12-hour time and an AM/PM marker.
		SimpleDateFormat format = new SimpleDateFormat("MMM dd hh:mm aaa");
		String time = format.format(d);
		tv.setText(time);


		final ImageView imageThumbnail = (ImageView)convertView.findViewById(R.id.imageView1);

		//Make asyntask to load video frame and show thumbnail
		new AsyncTask<Void, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(Void... params) {
				// The frame is decoded off the UI thread. A null result leaves the stub image
				// in place.
				final Bitmap bitmap = getVideoFrame(mContext.getResources(),new File(mBooklist.get(position)));
				return bitmap;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				if(result!=null){
					imageThumbnail.setImageBitmap(result);
				}
				super.onPostExecute(result);
			}
		}.execute((Void[])null);
		return convertView;
	}





	/**
	 * Returns a frame of the given video as thumbnail, falling back to a
	 * generated video thumbnail, or the gallery icon when the file is
	 * missing or cannot be read.
	 *
	 * @param res resources used to load the fallback icon
	 * @param video the video file
	 *
	 * @return bitmap image which is thumbnail of the given video.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getVideoFrame(Resources res, File video) {
		Bitmap bmp = null; 
		if(video.exists()){
			Boolean isdefaulticon=true;

			// On SDK 8 and below only ThumbnailUtils is tried, and it may return null instead of
			// the icon.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.FROYO){
				if(isdefaulticon){
					bmp = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
				}
				return bmp;
			}
			else{
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(video.getAbsolutePath());

					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

					// frame at 20 seconds (time in microseconds)
					bmp = retriever.getFrameAtTime(20000000L,
							MediaMetadataRetriever.OPTION_NEXT_SYNC);
					retriever.release();

					if(bmp==null){
						if(isdefaulticon){
							bmp = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
						}
					}
					return bmp;
				} catch (Exception e) {
					// Any failure here falls through to the gallery icon.
					e.printStackTrace();
				}		
			}

		}
		bmp = BitmapFactory.decodeResource(res, android.R.drawable.ic_menu_gallery);
		return bmp;
	}


}

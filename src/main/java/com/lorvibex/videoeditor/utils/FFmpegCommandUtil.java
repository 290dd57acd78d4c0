/*
 * Builds ffmpeg command lines for video edits as String arrays, ready to pass to ProcessBuilder,
 * as the task class in this package does. Each public method starts a fresh list with
 * ffmpegLibPath, appends input, filter and encoder options in the order ffmpeg reads them, and
 * returns it as an array; nothing is run here. getClipVideo and changeVideoCodec first call
 * getVideoRotation on their input and add a transpose filter for a 90, 180 or 270 degree rotation
 * tag. The only shared state is the binary path fixed in the constructor.
 */
package com.lorvibex.videoeditor.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FFmpegCommandUtil {
	/**
	 * Absolute path of the file named "ffmpeg" in the app cache directory; it is the first element
	 * of every returned array, so that file is the program the process runs.
	 */
	private String ffmpegLibPath;
	
	public FFmpegCommandUtil(Context context){
		// Building a File only forms a path, so the binary must already sit in the cache directory
		// before any returned command is started.
		File ffmpeg = new File(context.getCacheDir(), "ffmpeg");
		ffmpegLibPath =  ffmpeg.getAbsolutePath();
	}
	
	/**
	 * The inputs come from a fixed concat.txt under the FF folder of external storage, so that
	 * list must be written before the command runs; audio is re-encoded to aac.
	 */
	public  String[] concatFiles(String filePath1,String filePath2,String filePath3,
			String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		
		// inputs are read from the concat list file
		commands.add("-f");
		commands.add("concat");
		commands.add("-i");
		commands.add(Environment.getExternalStorageDirectory()+File.separator+"FF"+File.separator+"concat.txt");
		
		commands.add("-acodec");
		commands.add("aac");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add("-strict");
		commands.add("experimental");
		commands.add(outputFile);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	/**
	 * -ss and -t come before -i, so they act on the input: ffmpeg seeks to start_date and reads
	 * end_date as a length, not an end time, so "5" and "10" give the 10 s from 5 s to 15 s.
	 */
	public String[] getClipVideo(String start_date, String end_date, String all_path, String outPutPath) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		commands.add("-ss");
		commands.add(start_date);
		commands.add("-t");
		commands.add(end_date);
		commands.add("-i");
		commands.add(all_path);

		// For 90 the frame turns clockwise (transpose=1) and for 270 anticlockwise (transpose=2);
		// for 180 the landscape passthrough leaves a wide frame untransposed before rotate=PI
		// turns it half a turn. Any other value, including 0 for a file with no rotation tag, adds
		// no filter.
		switch (getVideoRotation(all_path)) {
		case 90:
			commands.add("-filter_complex");
			commands.add("[0:v]transpose=1");
			break;
		case 180:
			commands.add("-filter_complex");
			commands.add("[0:v]transpose=1:landscape,rotate=PI");
			break;
		case 270:
			commands.add("-filter_complex");
			commands.add("[0:v]transpose=2");
			break;
		default:
			break;
		}
		
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add("-vcodec");
		commands.add("libx264");
		commands.add("-acodec");
		commands.add("aac");
		commands.add("-strict");
		commands.add("experimental");
		commands.add("-ar");
		commands.add("44100");
		commands.add("-ac");
		commands.add("2");
		commands.add("-ab");
		commands.add("192k");
		// -y lets ffmpeg overwrite an existing output file instead of stopping to ask.
		commands.add("-y");
		commands.add(outPutPath);
		return commands.toArray(new String[commands.size()]);
	}
	
	/**
	 * Returns the rotation tag in degrees, or 0 when the file has none; a non-numeric tag makes
	 * Integer.valueOf throw NumberFormatException, and a path the retriever cannot open makes
	 * setDataSource throw, in both cases out of the calling builder.
	 */
	private int getVideoRotation(String all_path) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(all_path);
        String rotation = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if (rotation == null) {
            return 0;
        } else {
           return Integer.valueOf(rotation);
        }
	}
	
	/**
	 * -ss and -to follow -i, so they are output options on the input timeline: startTime "5" and
	 * endTime "12" keep 7 s. Video is copied, so the cuts depend on keyframes; audio is
	 * re-encoded, with -async 1 aligning it to the video start.
	 */
	public String[] trimVideoFile(String filePath1,String startTime,String endTime,
			String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		
		commands.add("-i");
		commands.add(filePath1);
		commands.add("-ss");
		commands.add(startTime);
		commands.add("-to");
		commands.add(endTime);
		commands.add("-async");
		commands.add("1");
		commands.add("-vcodec");
		commands.add("copy");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add("-strict");
		commands.add("-2");
		commands.add(outputFile);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	/**
	 * With -c copy nothing is re-encoded, so every file in the list needs matching codecs and
	 * stream layout.
	 */
	public String[] mergeVideoFile(String filePath1,String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		
		// filePath1 is a concat list file of absolute paths, which ffmpeg reads only with -safe 0
		commands.add("-f");
		commands.add("concat");
		commands.add("-safe");
		commands.add("0");
		commands.add("-i");
		commands.add(filePath1);
		commands.add("-c");
		commands.add("copy");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add(outputFile);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	public String[] changeVideoCodec(String filePath1, int oldVideoWidth, int oldVideoHeight,
			String outputFile) {
        // libx264 needs even dimensions
        if((oldVideoWidth % 2) != 0)
        	oldVideoWidth = oldVideoWidth+1;
        
        // Height is rounded up the same way as width, so 721x405 becomes 722x406.
        if((oldVideoHeight % 2) != 0)
        	oldVideoHeight = oldVideoHeight+1;
        
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		commands.add("-y");
		commands.add("-i");
		commands.add(filePath1);
		
		// Same rotation handling as getClipVideo, so a tagged file is turned upright while it is
		// re-encoded.
		switch (getVideoRotation(filePath1)) {
		case 90:
			commands.add("-filter_complex");
			commands.add("[0:v]transpose=1");
			break;
		case 180:
			commands.add("-filter_complex");
			commands.add("[0:v]transpose=1:landscape,rotate=PI");
			break;
		case 270:
			commands.add("-filter_complex");
			commands.add("[0:v]transpose=2");
			break;
		default:
			break;
		}
		
		commands.add("-vcodec");
		commands.add("libx264");
		commands.add("-s");
		// -s scales to exactly these dimensions after any transpose, so the caller must pass width
		// and height in the orientation the output should have.
		commands.add(oldVideoWidth+"x"+oldVideoHeight);
		commands.add("-strict");
		commands.add("experimental");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		// a keyframe at every whole second, where trim and split copy the stream from
		commands.add("-force_key_frames");
		commands.add("expr:gte(t,n_forced)");
		commands.add(outputFile);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	/**
	 * The concat filter re-encodes both files; the labels [0:0] [0:1] [1:0] [1:1] take stream 0 of
	 * each input as video and stream 1 as audio, so each file must have exactly that layout.
	 */
	public String[] mergeVideoFile(String filePath1,String filePath2,String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		
		//file 1
		commands.add("-i");
		commands.add(filePath1);
		//file 2
		commands.add("-i");
		commands.add(filePath2);
		commands.add("-filter_complex");
		// n=2:v=1:a=1 joins two segments, each with one video and one audio stream, into the [v]
		// and [a] outputs that the two -map options select.
		commands.add("[0:0] [0:1] [1:0] [1:1] concat=n=2:v=1:a=1 [v] [a]");
		commands.add("-map");
		commands.add("[v]");
		commands.add("-map");
		commands.add("[a]");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add(outputFile);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	public String[] rotateVideoFile(String filePath1,int direction,String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		commands.add("-i");
		commands.add(filePath1);
		
		// direction is passed as the transpose filter value
		commands.add("-vf");
		// Values 0 to 3 are the transpose directions; 1 turns clockwise and 2 anticlockwise. Video
		// is re-encoded, audio copied.
		commands.add("transpose="+direction);
		
		commands.add("-c:a");
		commands.add("copy");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add(outputFile);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	/**
	 * One ffmpeg run with two outputs. Options bind only to the output that follows them, so each
	 * block is repeated. With startSecond 5, endSecond 10 and lengthSecond 20, part one covers
	 * 5–10 s and part two 10–30 s.
	 */
	public String[] splitVideoFile(String filePath1, String startSecond,String endSecond, String lengthSecond, String outputFile1, String outputFile2) {
		List<String> commands = new ArrayList<String>();
		
		commands.add(ffmpegLibPath);
		commands.add("-i");
		commands.add(filePath1);
		// first part
		commands.add("-vcodec");
		commands.add("copy");
		commands.add("-acodec");
		commands.add("copy");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add("-ss");
		commands.add(startSecond);
		commands.add("-to");
		commands.add(endSecond);
		commands.add(outputFile1);
		// second part
		commands.add("-vcodec");
		commands.add("copy");
		commands.add("-acodec");
		commands.add("copy");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add("-ss");
		commands.add(endSecond);
		commands.add("-t");
		commands.add(lengthSecond);
		commands.add(outputFile2);
		
		return commands.toArray(new String[commands.size()]);
	}
	
	
	public String[] extractAudioFromVideo(String filePath1, String outputFile) {
		List<String> commands = new ArrayList<String>();
		//ffmpeg -i videofile.mkv -acodec pcm_s16le -ac 2 -threads 5 -preset ultrafast audio.wav
		commands.add(ffmpegLibPath);
		// input video file
		commands.add("-i");
		commands.add(filePath1);
		//audio codec
		commands.add("-acodec");
		// The output container comes from the extension of outputFile, which matches the .wav path
		// that OutputFileUtil builds for audio.
		commands.add("pcm_s16le");
		//audio channels
		commands.add("-ac");
		commands.add("2");
		//thread count
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		//output file
		commands.add(outputFile);
		return commands.toArray(new String[commands.size()]);
	}
	
	public String[] blurVideo(String inputFile, long mStartSecond,int mEndSecond, String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		
		commands.add("-i");
		commands.add(inputFile);
		
		commands.add("-vf");
		// The timeline enable expression blurs only frames whose time lies between the two
		// seconds, inclusive, so 3 and 8 blur from 3 s to 8 s and pass the rest through unchanged.
		commands.add("boxblur=" + "enable='between(t," + mStartSecond + "," + mEndSecond  + ")'");
		
		commands.add("-codec:a");
		commands.add("copy");
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		
		commands.add(outputFile);
		return commands.toArray(new String[commands.size()]);
	}
	
	//width:height:x:y
	public String[] cropVideo(String inputFile, int width,int height,int x,int y, String outputFile) {
		List<String> commands = new ArrayList<String>();
		commands.add(ffmpegLibPath);
		
		commands.add("-i");
		commands.add(inputFile);
		
		commands.add("-vf");
		// x and y are the top-left corner of the kept region, so 640, 360, 0, 60 keeps a 640x360
		// area starting 60 px from the top.
		commands.add("crop = " + width + ":" + height + ":" + x + ":" + y);
		
		commands.add("-threads");
		commands.add("5");
		commands.add("-preset");
		commands.add("ultrafast");
		commands.add("-strict");
		commands.add("-2");
		
		commands.add(outputFile);
		return commands.toArray(new String[commands.size()]);
	}
	
	public String[] resizeVideo(String filePath, String outputFile, int destWidth, int destHeight) {
		List<String> list = new ArrayList<String>();  
		
		list.add(ffmpegLibPath);
		list.add("-i");
		list.add(filePath);
		
		list.add("-s");  
		// The frame is scaled to exactly these dimensions whatever the source aspect ratio; audio
		// is copied unchanged.
		list.add(destWidth+"x"+destHeight);
		
		list.add("-threads");
		list.add("5");
		list.add("-preset");
		list.add("ultrafast");
		
		list.add("-c:a");
		list.add("copy");
		
		list.add(outputFile);
		
		return list.toArray(new String[list.size()]);
	} 
	
	public String[] sharpenVideo(String filePath, String outputFile) {
		List<String> list = new ArrayList<String>();  
		
		list.add(ffmpegLibPath);
		list.add("-i");
		list.add(filePath);
		
		list.add("-s");  
		// The output size is fixed at 320x240 for any input, and no other filter is added.
		list.add("320x240");
		
		list.add(outputFile);
		
		return list.toArray(new String[list.size()]);
	} 
}

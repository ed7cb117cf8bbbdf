/*
 * Builds MP4 files by joining or cutting existing ones, and prepares still frames and filter
 * resources for a video editor. mergeVideo and trimVideo parse inputs with mp4parser, rebuild
 * their tracks, and write the result to a timestamped file that getOutputMediaFile names in a
 * public media folder. The frame methods pull the sync frame nearest a time with
 * MediaMetadataRetriever and then either scale it to fit or pass it to cropBitmap or
 * cropBitmapWithOffset for a square crop; when anything fails, the caller gets a blank square. The
 * filter methods map a filter index to a raw shader resource and to a list of drawable ids, and
 * can rewrite a shader's names for use with a plain 2D texture. TARGET_SIZE is the side of the
 * default square output shared by every bitmap method.
 */
package com.velderex.mobile.videoutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.velderex.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoUtils {

    /**
     * Holds the file opened by the latest mergeVideo call; only that method uses it, and its
     * finally block closes it.
     */
    private static RandomAccessFile randomAccessFile;
	/**
	 * Side in pixels of the blank fallback bitmap, the JPEG written by convertBitmapToJpg when not
	 * cropping, and the longer side of fitted frames.
	 */
	private static int TARGET_SIZE = 720;

	/**
	 * Concatenates the audio tracks and the video tracks of the given files, in list order, into
	 * one MP4 in the public media folder. Inputs that fail to parse are dropped. If one kind of
	 * track can't be appended, the output has none of that kind. The returned Uri points at the
	 * target file whatever happened, or is null when the media folder can't be created.
	 */
	public static Uri mergeVideo(List<Uri> videoUris, Context context) {

        List<Movie> inMovies = new ArrayList<>();
        for (Uri videoUri : videoUris) {
            try {
                // Only the path part of each Uri is read, so inputs must be file Uris, not content
                // Uris.
                inMovies.add(MovieCreator.build(videoUri.getPath()));
            }
            catch (Exception e) {
                // inputs that can't be parsed are skipped
            }
        }

        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();
        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
                // MP4 handler types: "soun" marks audio and "vide" marks video; tracks of any
                // other type are dropped.
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }
        Movie result = new Movie();

        try {
            if (audioTracks.size() > 0) {
                // All audio tracks are joined end to end in input order; if their formats differ,
                // AppendTrack throws and the catch below drops the whole audio track.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
        }
        catch (Exception e) {
            // the audio track is left out
        }

        try {
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
        }
        catch (Exception e) {
            // the video track is left out
        }

        // The container is built before the target path is known, so when getOutputMediaFile
        // returns null, this work is discarded.
        Container out = new DefaultMp4Builder().build(result);

        File outputFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (outputFile == null) {
            return null;
        }
        Uri outputFileUri = Uri.fromFile(outputFile);

        try {

            randomAccessFile = new RandomAccessFile(outputFile, "rw");
            FileChannel fc = randomAccessFile.getChannel();
            out.writeContainer(fc);
            // The channel is closed here, and the file is closed again in the finally block, which
            // runs on success and on failure.
            fc.close();

        }
        catch (Exception e) {
            // the uri is returned even if writing failed
            e.printStackTrace();
        }
        finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outputFileUri;
	}

	/**
	 * Writes the part of the MP4 at path from startTime to endTime (seconds) to a new file in the
	 * public media folder and returns its path. A track with key frames can only start at one, so
	 * the start moves back to the key frame before it.
	 */
	public static String trimVideo(String path, double startTime, double endTime) throws IOException {
		Movie movie = MovieCreator.build(path);
		List<Track> tracks = movie.getTracks();
		// Clears the movie's tracks while keeping the original list, so the loops below can read
		// each source track and add its cropped copy.
		movie.setTracks(new LinkedList<Track>());
		for (Track track : tracks) {
			// Sync sample numbers are 1-based, which is why the search below uses i + 1;
			// Arrays.binarySearch needs this array in ascending order.
			long[] sync = track.getSyncSamples();
			if (sync != null && sync.length > 0) {
				long scale = track.getTrackMetaData().getTimescale(), ticks = 0;
				double keyTime = 0;
				long[] durations = track.getSampleDurations();
				// Walks samples while the current sample starts at or before the requested start,
				// remembering the start time of the last key frame seen. Example: timescale 1000,
				// every duration 500, sync {1, 4}, startTime 2.3: samples start at 0, 500, 1000,
				// 1500, 2000; sample 4 starts at 2000, so keyTime becomes 2.0 and the walk stops
				// at 2500.
				for (int i = 0; i < durations.length && ticks <= startTime * scale; i++) {
					if (Arrays.binarySearch(sync, i + 1) >= 0) keyTime = (double) ticks / scale;
					ticks += durations[i];
				}
				// startTime is overwritten per track, so each later track with key frames starts
				// its search from the start already moved by the tracks before it.
				startTime = keyTime;
			}
		}
		for (Track track : tracks) {
			// Converts both times to the track's own ticks and counts samples that start before
			// each bound, giving a start index and an exclusive end index.
			long scale = track.getTrackMetaData().getTimescale(), ticks = 0, startSample = 0, endSample = 0;
			for (long delta : track.getSampleDurations()) {
				// Example: timescale 1000, durations 500, startTime 2.0 and endTime 3.0: four
				// samples start before 2000 and six before 3000, so CroppedTrack gets 4 and 6,
				// which keeps the samples starting at 2000 and 2500.
				if (ticks < startTime * scale) startSample++;
				if (ticks < endTime * scale) endSample++;
				ticks += delta;
			}
			movie.addTrack(new CroppedTrack(track, startSample, endSample));
		}
		Container out = new DefaultMp4Builder().build(movie);
		File outputFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		// Unlike mergeVideo, this path reports the missing folder as an exception instead of
		// returning null.
		if (outputFile == null) throw new IOException("The media folder can't be created");
		FileChannel fc = new RandomAccessFile(outputFile, "rw").getChannel();
		try {
			out.writeContainer(fc);
		} finally {
			fc.close();
		}
		return outputFile.getPath();
	}

	/**
	 * File kinds accepted by getOutputMediaFile; they choose the file name prefix and extension.
	 */
	public static final int MEDIA_TYPE_PNG = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_JPEG = 3;

	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(int type) {
		// Wraps getOutputMediaFile, so it depends on that method returning a File rather than
		// null.
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type) {
		// The folder sits in public external storage; the empty child name makes the File the
		// folder itself.
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory("VeldeRex Video"), "");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				// Returns null, not an exception, when the folder is missing and can't be made;
				// callers check for this.
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		// Only a path is built here; no file is created on disk. The name has a resolution of one
		// second, so two calls of the same type in the same second give the same path.
		File mediaFile;
		if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else if (type == MEDIA_TYPE_PNG) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "FRAME_" + timeStamp + ".png");
		} else if (type == MEDIA_TYPE_JPEG) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "FRAME_" + timeStamp + ".JPEG");
		} else {
			// Any type other than the three constants yields null.
			return null;
		}

		return mediaFile;

	}

	/**
	 * Picks the raw shader resource for filter indices 0 to 18 and returns its text; any other
	 * index keeps the initial value and reads filter0.
	 */
	public static String getFragmentShader(Context context, int index) {
		int assetRes = R.raw.filter0;

		switch (index) {
		case 0:
            assetRes = R.raw.filter0;
			break;
		case 1:
            assetRes = R.raw.filter1;
			break;
		case 2:
            assetRes = R.raw.filter2;
			break;
		case 3:
            assetRes = R.raw.filter3;
			break;
		case 4:
			assetRes = R.raw.filter4;
			break;
		case 5:
			assetRes = R.raw.filter5;
			break;
		case 6:
			assetRes = R.raw.filter6;
			break;
		case 7:
			assetRes = R.raw.filter7;
			break;
		case 8:
			assetRes = R.raw.filter8;
			break;
		case 9:
			assetRes = R.raw.filter9;
			break;
		case 10:
			assetRes = R.raw.filter10;
			break;
		case 11:
			assetRes = R.raw.filter11;
			break;
		case 12:
			assetRes = R.raw.filter12;
			break;
		case 13:
			assetRes = R.raw.filter13;
			break;
		case 14:
			assetRes = R.raw.filter14;
			break;
		case 15:
			assetRes = R.raw.filter15;
			break;
		case 16:
			assetRes = R.raw.filter16;
			break;
		case 17:
			assetRes = R.raw.filter17;
			break;
		case 18:
			assetRes = R.raw.filter18;
			break;
		}

		return RawResourceReader.readTextFileFromRawResource(context, assetRes);
	}

	public static String getGPUImageViableFragmentShader(Context context,
			int index) {

		String fragmenShader = getFragmentShader(context, index);

		// replaceAll treats its first argument as a regular expression, but these names contain no
		// special characters, so they match literally.
		fragmenShader = fragmenShader.replaceAll("u_Texture",
				"inputImageTexture");

		fragmenShader = fragmenShader.replaceAll("v_TexCoordinate",
				"textureCoordinate");

		// Changes the sampler type from an external OES texture to an ordinary 2D texture, and the
		// next step deletes the extension directive that only the external sampler needs.
		fragmenShader = fragmenShader.replace("samplerExternalOES", "sampler2D");

		// The directive is removed only when it is followed by exactly a single newline; any other
		// line ending leaves it in the shader.
		fragmenShader = fragmenShader
				.replace(
						"#extension GL_OES_EGL_image_external : require\n",
						"");

		return fragmenShader;

	}

	/**
	 * Returns the drawable resource ids that go with a filter index. Index 0, index 18 and any
	 * unknown index return an empty array, so callers must handle a filter that has no images.
	 */
	public static int[] getFilterAssets(int index) {
		int[] assetsRes;
		switch (index) {
		case 0:
			assetsRes = new int[] {};
			break;
		case 1:
			assetsRes = new int[] { R.drawable.antique };
			break;

		case 2:
			assetsRes = new int[] { R.drawable.redmood, R.drawable.vignette,
					R.drawable.contrast };
			break;
		case 3:
			assetsRes = new int[] { R.drawable.at008, R.drawable.at006,
					R.drawable.at007, R.drawable.at009, R.drawable.at005 };
			break;
		case 4:
			assetsRes = new int[] { R.drawable.acv, R.drawable.acv2,
					R.drawable.lightleak2, R.drawable.ablack_btm,
					R.drawable.ablack_top

			};
			break;

		case 5:
			assetsRes = new int[] { R.drawable.coldblue, R.drawable.blueorange,
					R.drawable.blue, R.drawable.g, R.drawable.contrasthigh };
			break;
		case 6:
			assetsRes = new int[] { R.drawable.cvc, R.drawable.vignette,
					R.drawable.cvc2

			};
			break;
		case 7:
			assetsRes = new int[] { R.drawable.greenfruit };
			break;
		case 8:
			assetsRes = new int[] { R.drawable.pinkorange, R.drawable.lightleak2 };
			break;
		case 9:
			assetsRes = new int[] { R.drawable.green };
			break;
		case 10:
			assetsRes = new int[] { R.drawable.lightleak };
			break;
		case 11:
			assetsRes = new int[] { R.drawable.redmood, R.drawable.vignette,
					R.drawable.q };
			break;
		case 12:
			assetsRes = new int[] { R.drawable.v, R.drawable.vignette,
					R.drawable.u };
			break;
		case 13:
			assetsRes = new int[] { R.drawable.lightleak2, R.drawable.selas,
					R.drawable.oilcolor, R.drawable.selasvignette,
					R.drawable.scrathlm

			};
			break;
		case 14:
			assetsRes = new int[] { R.drawable.sil, R.drawable.sin,
					R.drawable.silv, R.drawable.sio,
					R.drawable.silvviettnettogrey

			};
			break;
		case 15:
			assetsRes = new int[] { R.drawable.tvc, 2131231610 };
			break;
		case 16:
			assetsRes = new int[] { R.drawable.vx, R.drawable.lightleak2 };
			break;
		case 17:
			assetsRes = new int[] { R.drawable.x, R.drawable.lightleak2 };
			break;

		default:
			assetsRes = new int[] {};
			break;
		}
		return assetsRes;
	}

	public static void convertBitmapToJpg(Bitmap b, File f, boolean facebook_crop) throws IOException {
		Bitmap bitmap;
		// With facebook_crop, the bitmap keeps its full size; otherwise it is stretched to
		// TARGET_SIZE square without keeping its aspect ratio and without filtering.
		if (facebook_crop) {
			bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight());
		} else {
			bitmap = Bitmap.createScaledBitmap(b, TARGET_SIZE, TARGET_SIZE, false);
		}


		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG at quality 90 is encoded in memory first, so the target file is only opened once
		// encoding has finished.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		byte[] bytearray = stream.toByteArray();

		// FileOutputStream replaces any existing file at f.
		FileOutputStream outstream = new FileOutputStream(f);
		try {
			outstream.write(bytearray);
		} finally {
			stream.close();
			outstream.close();
		}
	}

	public static Bitmap getVideoFrame(String videoPath, Integer seconds, boolean facebook_crop, float scale_offset, int viewHeight, boolean fit) {
		// Placeholder returned when retrieval or cropping throws, because the catch below only
		// logs the exception.
		Bitmap b = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE,
				Bitmap.Config.ARGB_8888);
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			media.setDataSource(videoPath);
			// Converts whole seconds to microseconds and takes the nearest sync frame, which may
			// lie before or after the time asked for.
			Bitmap fullFrame = media.getFrameAtTime(
					TimeUnit.SECONDS.toMicros(seconds),
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			// Fit scales the longer side to TARGET_SIZE and keeps the aspect ratio: a 1920x1080
			// frame becomes 720x405 and a 1080x1920 frame becomes 405x720, with no square padding.
			if (fit) {				
				if (fullFrame.getWidth() > fullFrame.getHeight()) {
					b = Bitmap.createScaledBitmap(fullFrame, TARGET_SIZE, fullFrame.getHeight() * TARGET_SIZE /	fullFrame.getWidth(), false);
				} else {
					b = Bitmap.createScaledBitmap(fullFrame, fullFrame.getWidth() * TARGET_SIZE / fullFrame.getHeight(), TARGET_SIZE, false);
				}
				
			} else {
				// fit is always false here, so cropBitmap takes its crop branches, not its
				// letterbox branches.
				b = cropBitmap(fullFrame, facebook_crop, scale_offset,
						viewHeight, fit);
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The retriever is released on both paths; release is declared to throw IOException,
			// which is only logged.
			try { media.release(); } catch (IOException e) { e.printStackTrace(); }
		}

		return b;
	}
	
	/**
	 * Like getVideoFrame, but the source is parsed as a Uri and read through the Context, so
	 * content Uris work, and the crop honours the caller's x and y offsets.
	 */
	public static Bitmap getVideoFrameWithOffsetFinal(Context context,
			String videoPath, float seconds, boolean facebook_crop,
			float scale_offset, int viewHeight, boolean fit, int xOffset,
			int yOffset) {
		Bitmap b = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE,
				Bitmap.Config.ARGB_8888);
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			media.setDataSource(context, Uri.parse(videoPath));

			// Fractional seconds become microseconds with truncation: 1.5 becomes 1500000.
			Bitmap fullFrame = media.getFrameAtTime((long) (seconds * 1000000),
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			if (fit) {

				if (fullFrame.getWidth() > fullFrame.getHeight()) {
					b = Bitmap.createScaledBitmap(fullFrame, TARGET_SIZE, fullFrame.getHeight() * TARGET_SIZE /	fullFrame.getWidth(), false);
				} else {
					b = Bitmap.createScaledBitmap(fullFrame, fullFrame.getWidth() * TARGET_SIZE / fullFrame.getHeight(), TARGET_SIZE, false);
				}

			} else {
				b = cropBitmapWithOffset(fullFrame, facebook_crop, scale_offset,
						viewHeight, fit, xOffset, yOffset);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { media.release(); } catch (IOException e) { e.printStackTrace(); }
		}

		return b;
	}

	/**
	 * Reads the frame from a plain path; in fit mode it letterboxes into a 320 square instead of
	 * scaling to TARGET_SIZE.
	 */
	public static Bitmap getVideoFrameWithOffset(String videoPath,
			float seconds, boolean facebook_crop, float scale_offset,
			int viewHeight, boolean fit, int xOffset, int yOffset) {
		Bitmap b = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE,
				Bitmap.Config.ARGB_8888);
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			media.setDataSource(videoPath);
			Bitmap fullFrame = media.getFrameAtTime((long) (seconds * 1000000),
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			if (fit) {
				final int BOXES_IN_VIEW = 320;
				// The larger factor belongs to the side that must shrink most, so scaling both
				// sides by it fits the frame inside the square.
				float wFactor = fullFrame.getWidth() / (float) BOXES_IN_VIEW;
				float hFactor = fullFrame.getHeight() / (float) BOXES_IN_VIEW;
				Rect bitmapRect;
				if (wFactor > hFactor) {
					int drawWidth = (int) (fullFrame.getWidth() / wFactor);
					int drawHeight = (int) (fullFrame.getHeight() / wFactor);

					// Example: for 1920x1080 the factors are 6 and 3.375; the draw size is
					// 320x180, so the frame goes into rect (0, 70, 320, 250), centred with black
					// bands above and below.
					int t = (drawWidth - drawHeight) / 2; // top
					int l = 0; // left
					int r = BOXES_IN_VIEW; // right
					int b2 = (drawWidth + drawHeight) / 2; // bottom
					bitmapRect = new Rect(l, t, r, b2);
				} else {
					int drawWidth = (int) (fullFrame.getWidth() / hFactor);
					int drawHeight = (int) (fullFrame.getHeight() / hFactor);

					int t = 0; // top
					// Example: for 1080x1920 the draw size is 180x320, so the frame goes into rect
					// (70, 0, 250, 320) with black bands at the sides.
					int l = (drawHeight - drawWidth) / 2; // left
					int r = (drawHeight + drawWidth) / 2; // right
					int b2 = BOXES_IN_VIEW; // bottom
					bitmapRect = new Rect(l, t, r, b2);
				}

				b = Bitmap.createBitmap(BOXES_IN_VIEW, BOXES_IN_VIEW,
						Bitmap.Config.ARGB_8888);
				Canvas tempCanvas = new Canvas(b);
				// Black fill first, so the areas the frame doesn't cover stay black.
				tempCanvas.drawColor(Color.BLACK);
				tempCanvas.drawBitmap(fullFrame, new Rect(0, 0,
						fullFrame.getWidth(), fullFrame.getHeight()),
						bitmapRect, null);

			} else {
				b = cropBitmapWithOffset(fullFrame, facebook_crop, scale_offset,
						viewHeight, fit, xOffset, yOffset);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { media.release(); } catch (IOException e) { e.printStackTrace(); }
		}

		return b;
	}

	public static Bitmap cropBitmap(Bitmap fullBitmap, boolean facebook_crop,
			float scale_offset, int viewHeight, boolean fit) {
		Bitmap b = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE,
				Bitmap.Config.ARGB_8888);
		
		// Scales the caller's offset into frame pixels: scale_offset 1, frame height 1280 and
		// viewHeight 640 give 1 * 50 * 1280 / 640 = 100 rows.
		int hOffset = fullBitmap == null ? 0 : (int) (scale_offset * 50 * fullBitmap.getHeight() / viewHeight);
		if (fullBitmap != null) {
			try {

				// If the square runs past the bottom of the frame, createBitmap throws and the
				// catch leaves the blank TARGET_SIZE bitmap as the result.
				if (facebook_crop) {
					// square from the width, shifted down by the scaled offset
					b = Bitmap.createBitmap(fullBitmap, 0, hOffset,
							fullBitmap.getWidth(), fullBitmap.getWidth());
				} else {
					if (fullBitmap.getWidth() >= fullBitmap.getHeight()) {

						if (fit) {
							// Landscape fit: width goes to TARGET_SIZE and the frame is centred
							// vertically on black; 1920x1080 becomes 720x405 drawn at y = (720 -
							// 405) / 2 = 157.
							float scale = TARGET_SIZE / (float) fullBitmap.getWidth();
							int drawHeight = (int) (scale * fullBitmap.getHeight());
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, (int) (scale * fullBitmap.getWidth()), drawHeight, true);
							Canvas tempCanvas = new Canvas(b);
							tempCanvas.drawColor(Color.BLACK);
							tempCanvas.drawBitmap(scaledBitmap, 0, (tempCanvas.getHeight() - scaledBitmap.getHeight()) / 2, null);

						} else {
							// Centre crop of a landscape frame to a square of its height: for
							// 1920x1080 the offset is 960 - 540 = 420. The result keeps the source
							// size instead of TARGET_SIZE.
							int offset = fullBitmap.getWidth() / 2	- (fullBitmap.getHeight() / 2);
							b = Bitmap.createBitmap(fullBitmap, offset, 0, fullBitmap.getHeight(), fullBitmap.getHeight());
						}

					} else {

						if (fit) {
							// Portrait fit: height goes to TARGET_SIZE and the frame is centred
							// horizontally on black.
							float scale = TARGET_SIZE / (float) fullBitmap.getHeight();
							int drawWidth = (int) (scale * fullBitmap.getWidth());
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, drawWidth, (int) (scale * fullBitmap.getHeight()), true);
							Canvas tempCanvas = new Canvas(b);
							tempCanvas.drawColor(Color.BLACK);
							tempCanvas.drawBitmap(scaledBitmap, (tempCanvas.getWidth() - scaledBitmap.getWidth()) / 2, 0, null);

						} else {
							// Centre crop of a portrait frame to a square of its width, at source
							// size.
							int offset = fullBitmap.getHeight() / 2	- (fullBitmap.getWidth() / 2);
							b = Bitmap.createBitmap(fullBitmap, 0, offset,
									fullBitmap.getWidth(),
									fullBitmap.getWidth());
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return b;
	}

	/**
	 * Same crop and letterbox rules as cropBitmap, but a caller-chosen offset places the square
	 * crop and facebook_crop uses a fixed start row.
	 */
	public static Bitmap cropBitmapWithOffset(Bitmap fullBitmap,
			boolean facebook_crop, float scale_offset, int viewHeight,
			boolean fit, int xOffset, int yOffset) {

		Bitmap b = Bitmap.createBitmap(TARGET_SIZE, TARGET_SIZE,
				Bitmap.Config.ARGB_8888);
		if (fullBitmap != null) {
			try {

				if (facebook_crop) {
					// square from the width, starting 150px from the top
					b = Bitmap.createBitmap(fullBitmap, 0, 150,
							fullBitmap.getWidth(), fullBitmap.getWidth());
				} else {
					if (fullBitmap.getWidth() >= fullBitmap.getHeight()) {
						if (fit) {
							float scale = TARGET_SIZE / (float) fullBitmap.getWidth();
							int drawHeight = (int) (scale * fullBitmap.getHeight());

							Bitmap scaledBitmap = Bitmap.createScaledBitmap(
									fullBitmap, (int) (scale * fullBitmap.getWidth()),
									drawHeight, true);

							Canvas tempCanvas = new Canvas(b);
							tempCanvas.drawColor(Color.BLACK);
							tempCanvas.drawBitmap(
									scaledBitmap,
									0,
									(tempCanvas.getHeight() - scaledBitmap
											.getHeight()) / 2, null);

						} else {

							// clamp the offset; a negative one centres the square
							if (xOffset > (fullBitmap.getWidth() - fullBitmap
									.getHeight())) {
								xOffset = fullBitmap.getWidth()
										- fullBitmap.getHeight();
							} else if (xOffset < 0) {
								xOffset = (fullBitmap.getWidth() - fullBitmap
										.getHeight()) / 2;
							}

							b = Bitmap.createBitmap(fullBitmap, xOffset, 0,
									fullBitmap.getHeight(),
									fullBitmap.getHeight());
						}

					} else {

						if (fit) {
							float scale = TARGET_SIZE / (float) fullBitmap.getHeight();
							int drawWidth = (int) (scale * fullBitmap.getWidth());

							Bitmap scaledBitmap = Bitmap.createScaledBitmap(
									fullBitmap, drawWidth,
									(int) (scale * fullBitmap.getHeight()), true);

							Canvas tempCanvas = new Canvas(b);
							tempCanvas.drawColor(Color.BLACK);
							tempCanvas.drawBitmap(
									scaledBitmap,
									(tempCanvas.getWidth() - scaledBitmap
											.getWidth()) / 2, 0, null);

						} else {

							// clamp the offset; a negative one centres the square
							if (yOffset > (fullBitmap.getHeight() - fullBitmap
									.getWidth())) {
								yOffset = fullBitmap.getHeight()
										- fullBitmap.getWidth();
							} else if (yOffset < 0) {
								yOffset = (fullBitmap.getHeight() - fullBitmap
										.getWidth()) / 2;
							}

							b = Bitmap.createBitmap(fullBitmap, 0, yOffset,
									fullBitmap.getWidth(),
									fullBitmap.getWidth());
						}

					}
				}
			} catch (Exception e) {
				// A crop that still fails, such as a facebook_crop square taller than the frame
				// minus 150 rows, leaves the blank TARGET_SIZE bitmap.
				e.printStackTrace();
			}
		}

		return b;
	}

}

/*
 * Prefetches what a story or modal needs before it is shown. Each step is a static method that
 * takes a CompletionCallback and calls it when finished, so prefetchStoryAssets chains the steps
 * by nesting lambdas: images are cached one at a time, then fonts are loaded one at a time, then
 * the first video's size is measured, then the story's main media is downloaded, and finally
 * template values are fetched onto the flow. Background work runs as AsyncTasks through
 * TaskRunner, and results are written back onto shared config objects in onPostExecute. All
 * downloads go through downloadUrlToFile, and VideoCacheTask also trims a story video directory to
 * a fixed count.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.KeyValue;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.Stories.VideoCallback;
import so.plotline.insights.Modal.StudyModalDialog;
import so.plotline.insights.Models.AnchorNode;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.Tasks.EventTask;
import so.plotline.insights.Tasks.TaskRunner;

public class StoryMediaLoader {

    public interface CompletionCallback {
        public void onComplete();
    }

    /**
     * Looks up values for the given keys through an EventTask and stores them on currentFlow. A
     * null callback returns without fetching, and an empty key list completes at once without
     * touching currentFlow.
     */
    public static void fetchStoryData(Context context, List<String> keys, ElementConfig currentFlow, CompletionCallback callback) {
        if (callback == null) {
            return;
        }

        if (keys == null || keys.size() == 0) {
            callback.onComplete();
            return;
        }

        EventTask eventFetchTask = new EventTask(keys, null, (values, eventMap) -> {
            Map<String, String> mapStorage = new HashMap<>();

            // When values holds the same key twice, the later entry wins.
            for (KeyValue entry : values) {
                mapStorage.put(entry.key, entry.value);
            }

            // templateVars is replaced outright rather than merged, and storedKeys is the same
            // list object that was passed in.
            currentFlow.templateVars = mapStorage;
            currentFlow.storedKeys = keys;

            callback.onComplete();
        });

        TaskRunner.execute(eventFetchTask);
    }


    /**
     * Caches the first URL, removes it from the list and recurses, so exactly one download is in
     * flight at a time. The urls list is mutated and must be modifiable. A failure stops the
     * chain and still completes, so later URLs are skipped.
     */
    public static void downloadFilesSequentially(Context context, List<String> urls, CompletionCallback callback) {
        if (callback == null) {
            return;
        }

        if (urls == null || urls.size() == 0) {
            callback.onComplete();
            return;
        }
        final String imgUrl = urls.get(0);

        DimensionUtils.cacheImage(imgUrl , context, new DimensionUtils.ImageCacheCallback() {
            @Override
            public void onSuccess() {
                // If the URL is no longer in the list, the chain stops and completes instead of
                // recursing. List.remove drops only the first match, so a duplicated URL is cached
                // again on the next round.
                if (urls.contains(imgUrl)) {
                    urls.remove(imgUrl);
                    downloadFilesSequentially(context, urls, callback);
                } else {
                    callback.onComplete();
                }
            }

            @Override
            public void onFailure() {
                callback.onComplete();
            }
        });
    }

    /**
     * Streams a GET response into destinationPath, replacing any existing file. A null path is a
     * silent no-op, and network or IO errors propagate to the caller after the partial file is
     * deleted.
     */
    public static void downloadUrlToFile(String fileURL, String destinationPath) throws Exception {
        if (destinationPath == null) {
            return;
        }

        File destinationFile = new File(destinationPath);

        if (destinationFile.exists()) {
            destinationFile.delete();
        }

        URL url = new URL(fileURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();
        //the output and input streams are closed when complete, and on an error
        try (FileOutputStream fileOutput = new FileOutputStream(destinationFile);
             InputStream inputStream = urlConnection.getInputStream()) {
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            //read through the input buffer and write the contents to the file
            while ((bufferLength = inputStream.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, bufferLength);
            }
        } catch (Exception e) {
            // A failed download leaves no file behind to be taken for a cached one.
            destinationFile.delete();
            throw e;
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Loads each style's font through FontLoader in list order. Each style is removed from styles
     * and the method recurses only after its onFontLoaded arrives, so the list must be modifiable
     * and is empty when the callback fires. The chain advances only from onFontLoaded.
     */
    public static void loadTypefaces(Context context, List<FontStyle> styles, CompletionCallback callback) {
        if (callback == null) {
            return;
        }

        if (styles == null || styles.size() == 0) {
            callback.onComplete();
            return;
        }

        final FontStyle style = styles.get(0);

        FontLoader.loadFont(context, style , new FontLoader.FontLoadHandle(){
            @Override
            public void onFontLoaded(Typeface typeface) {
                if (styles.contains(style)) {
                    styles.remove(style);
                    loadTypefaces(context, styles, callback);
                } else {
                    callback.onComplete();
                    return;
                }
            }
        });
    }

    /**
     * Measures only the first ViewConfig in videos and ignores any others; the callback runs from
     * the task's onPostExecute. There is no null check here, so videos and callback must be
     * non-null.
     */
    public static void loadVideoMetadata(Context context, List<ViewConfig> videos, CompletionCallback callback) {
        if (videos.size() == 0) {
            callback.onComplete();
            return;
        }

        ViewConfig video = videos.get(0);

        VideoMetadataTask task = new VideoMetadataTask(context, video, callback);

        TaskRunner.execute(task);
    }

    /**
     * A null or empty URL completes at once. Otherwise FileDownloadTask downloads the file and
     * calls back after the task ends, whether or not the download worked.
     */
    public static void cacheStoryVideo(Context context, String videoUrl, ElementConfig step, CompletionCallback callback) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            callback.onComplete();
            return;
        }

        TaskRunner.execute(new FileDownloadTask(context, videoUrl, callback, step));
    }

    /**
     * The callback is passed only to the last step, so it fires after every earlier step has
     * completed. The collected lists are mutated by the loaders as they go.
     */
    public static void prefetchStoryAssets(Context context, ElementConfig flow, CompletionCallback callback) {
        List<String> imageUrls = FlowViewBuilder.collectMediaUrls(flow.viewConfig);
        List<FontStyle> styles = FlowViewBuilder.collectFontStyles(flow.viewConfig);
        List<ViewConfig> videos = FlowViewBuilder.collectVideoConfigs(flow.viewConfig);
        List<String> keys = FlowViewBuilder.collectTemplateTokens(flow.viewConfig);
        String storyVideo = flow.mediaUrl;

        downloadFilesSequentially(context, imageUrls, () -> {
            loadTypefaces(context, styles, () -> {
                loadVideoMetadata(context, videos, () -> {
                    cacheStoryVideo(context, storyVideo, flow, () -> {
                        fetchStoryData(context, keys, flow, callback);
                    });
                });
            });
        });
    }


    /**
     * This is the modal variant: it caches the steps' image URLs, then loads the study font
     * styles, and fetches no video or template data. The style list it gets is mutated by
     * loadTypefaces, so it must be modifiable.
     */
    public static void prefetchModalAssets(Context context, List<AnchorNode> steps, CompletionCallback callback) {
        List<String> imageUrls = StudyModalDialog.collectImageUrls(steps);
        List<FontStyle> styles = StudyModalDialog.getStudyFontStyles();

        downloadFilesSequentially(context,  imageUrls , () -> {
            loadTypefaces(context, styles, callback);
        });
    }

    /**
     * Downloads a story's main media to the path from getMediaPath and sets step.requiresDownload
     * to false only when the download succeeds. Any exception is swallowed, so a failure leaves
     * requiresDownload as it was. onPostExecute calls the callback in every case, including a null
     * path.
     */
    public static class FileDownloadTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;
        public CompletionCallback callback = null;
        public String url = "";
        public ElementConfig step;

        public FileDownloadTask(Context context, String url, CompletionCallback callback, ElementConfig step) {
            this.context = context;
            this.callback = callback;
            this.url = url;
            this.step = step;
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                String videoPath = DimensionUtils.getMediaPath(context, url);

                if (videoPath == null) {
                    return null;
                }

                File destinationFile = new File(videoPath);

                // An existing file is always replaced here rather than reused, unlike
                // VideoCacheTask, which skips files that already exist.
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }

                downloadUrlToFile(url, videoPath);
                this.step.requiresDownload = Boolean.FALSE;
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            this.callback.onComplete();
        }
    }

    public static class VideoCacheTask extends AsyncTask<Void, Void, Void> {
        public Context context;
        public VideoCallback callback;
        public String url;

        public int width = 0, height = 0;
        /**
         * This is the upper bound on the number of files trimCache keeps in the storyVideos
         * directory.
         */
        public int maxCachedVideos = 15;


        public VideoCacheTask(Context context, String url, VideoCallback callback) {
            this.context = context;
            this.url = url;
            this.callback = callback;
        }

        /**
         * Deletes the least recently modified files in filesDir/storyVideos until at most
         * maxCachedVideos remain. A failed delete is only logged, and read errors are logged
         * rather than thrown.
         */
        public final void trimCache() {
            File rootDir = context.getFilesDir();
            File videoDir = new File(rootDir, "storyVideos");
            File[] videoList;

            try
            {
                // listFiles returns null when the directory is missing; the length access then
                // throws, and the catch below logs it.
                videoList = videoDir.listFiles();
                DebugHelper.log("Number of files: " + String.valueOf(videoList.length));

                // With the default of 15 and 18 files, entries 0 to 2 of the sorted array, the
                // oldest, are deleted.
                if (videoList.length > maxCachedVideos) {
                    // Sorts by lastModified in ascending order, so the least recently written
                    // files come first.
                    Comparator<File> fileComparator = new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return Long.compare(f1.lastModified(), f2.lastModified());
                        }
                    };

                    Arrays.sort(videoList, fileComparator);

                    // The array is sorted oldest first; every file before the newest maxCachedVideos entries is deleted.
                    List<File> toDeleteList = Arrays.asList(Arrays.copyOfRange(videoList, 0, videoList.length - maxCachedVideos));

                    for (File file: toDeleteList) {
                        if (!file.delete()) {
                            DebugHelper.log("Error Removing File:" + file.getPath());
                        }
                    }
                }
            }
            catch(Exception e)
            {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                String videoPath = DimensionUtils.getStoryVideoPath(context, url);
                File destinationFile = new File(videoPath);

                if (videoPath == null) {
                    return null;
                }

                // An existing file counts as cached: there is no download and no trim, and
                // onPostExecute reads the file as it is.
                if (destinationFile.exists()) {
                    return null;
                }

                // The trim runs after the download, so the new file is counted and kept as the newest.
                downloadUrlToFile(url, videoPath);
                trimCache();
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This runs even when the download failed. A missing or unreadable file makes
            // setDataSource or parseInt throw, and the error is reported through onError.
            try {
                String videoPath = DimensionUtils.getStoryVideoPath(context, url);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                Pair<Integer, Integer> screenDimens = DimensionUtils.getScreenSize();


                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();

                int maxScreenDimen =
                        Math.max(screenDimens.first, screenDimens.second);
                // Each side is compared with the longer screen side. For a 1080x2340 screen the
                // limit is 2340 for both width and height, so a 2160x3840 video goes to onError.
                if (width > maxScreenDimen || height > maxScreenDimen) {
                    this.callback.onError(new Exception("Video Corrupted"));
                } else {
                    // The arguments are passed height first, then width.
                    this.callback.onVideoReady(videoPath, height, width);
                }
            } catch (Exception e) {
                this.callback.onError(e);
            }
        }

    }

    /**
     * Downloads a video node's content to the path from getVideoPath on every run and reads its
     * width and height. onPostExecute then writes width, height and exceedsScreen onto
     * videoNode.video and completes the callback.
     */
    public static class VideoMetadataTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;
        public ViewConfig videoNode = null;
        public CompletionCallback callback;
        public int width = 0, height = 0;
        // Stays true unless the video was downloaded and fits within the screen.
        public Boolean exceedsScreenDimens  = true;

        public VideoMetadataTask(Context context, ViewConfig videoNode, CompletionCallback callback) {
            this.context = context;
            this.videoNode = videoNode;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... aVoid) {
            try {
                String videoUrl = this.videoNode.content;
                String destinationPath = DimensionUtils.getVideoPath(this.context, videoUrl);
                Pair<Integer, Integer> screenDimens = DimensionUtils.getScreenSize();

                if (destinationPath == null) {
                    return null;
                }

                // The file is fetched again even if it is already present, because
                // downloadUrlToFile replaces any existing file.
                downloadUrlToFile(videoUrl, destinationPath);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(destinationPath);

                width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();

                int maxScreenDimen =
                        Math.max(screenDimens.first, screenDimens.second);

                // Both sides are checked against the longer screen side, so a landscape video
                // still fits a portrait screen. On 1080x2340, a 1920x1080 video sets
                // exceedsScreenDimens to false.
                if (width <= maxScreenDimen && height <= maxScreenDimen) {
                    exceedsScreenDimens = false;
                }
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // After any failure, width and height stay at 0 and exceedsScreen stays true. These
            // values are written anyway, and the callback then fires.
            this.videoNode.video.videoWidth = width;
            this.videoNode.video.videoHeight = height;
            this.videoNode.video.exceedsScreen = exceedsScreenDimens;
            this.callback.onComplete();
        }
    }
}

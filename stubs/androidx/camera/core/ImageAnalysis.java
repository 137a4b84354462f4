package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageAnalysis (camera-core is not served here; the camera is a device).
 * While bound, the back camera's frames are the pictures named by the system property
 * "camerax.pictures" (image files, separated by File.pathSeparator), one after another and over
 * again, as YUV_420_888 images about every 100 ms, with rotation 0. As with
 * STRATEGY_KEEP_ONLY_LATEST, a frame is dropped while the analyzer still holds the last one.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;
    private Thread camera;
    private volatile boolean frameOut;

    public void setAnalyzer(final Executor executor, final Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void onStateAttached() {
        final List<Bitmap> pictures = new ArrayList<>();
        for (final String path : System.getProperty("camerax.pictures", "").split(File.pathSeparator)) {
            final Bitmap picture = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
            if (picture != null) {
                pictures.add(picture);
            }
        }
        this.camera = new Thread(() -> {
            try {
                for (int i = 0; !pictures.isEmpty(); i++) {
                    if (!this.frameOut && this.analyzer != null) {
                        this.frameOut = true;
                        final Frame frame = new Frame(pictures.get(i % pictures.size()));
                        this.executor.execute(() -> this.analyzer.analyze(frame));
                    }
                    Thread.sleep(100);
                }
            } catch (final InterruptedException e) {
                // unbound
            }
        }, "camera");
        this.camera.setDaemon(true);
        this.camera.start();
    }

    @Override
    public void onStateDetached() {
        this.camera.interrupt();
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        /**
         * Ignores the strategy, which CameraX keeps and applies.
         */
        public Builder setBackpressureStrategy(final int strategy) {
            return this;
        }

        /**
         * Ignores the selector, which CameraX uses to choose the output resolution.
         */
        public Builder setResolutionSelector(final androidx.camera.core.resolutionselector.ResolutionSelector selector) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    /**
     * One frame: the picture's luma (BT.601) as the Y plane, with neutral half-size chroma planes.
     */
    private final class Frame extends Image implements ImageProxy, ImageInfo {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;

        Frame(final Bitmap picture) {
            this.width = picture.getWidth();
            this.height = picture.getHeight();
            final int[] argb = new int[this.width * this.height];
            picture.getPixels(argb, 0, this.width, 0, 0, this.width, this.height);
            final byte[] luma = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                final int c = argb[i];
                luma[i] = (byte)((77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8);
            }
            final int chromaWidth = (this.width + 1) / 2;
            final byte[] chroma = new byte[chromaWidth * ((this.height + 1) / 2)];
            Arrays.fill(chroma, (byte)128);
            this.planes = new Plane[] {new YuvPlane(luma, this.width), new YuvPlane(chroma.clone(), chromaWidth),
                new YuvPlane(chroma, chromaWidth)};
        }

        @Override
        public Image getImage() {
            return this;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return this.width;
        }

        @Override
        public int getHeight() {
            return this.height;
        }

        @Override
        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return this.planes;
        }

        @Override
        public void close() {
            ImageAnalysis.this.frameOut = false;
        }
    }

    private static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(final byte[] bytes, final int rowStride) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return this.rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return this.buffer;
        }
    }
}

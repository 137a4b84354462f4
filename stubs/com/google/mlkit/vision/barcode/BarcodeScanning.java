package com.google.mlkit.vision.barcode;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's BarcodeScanning (ML Kit's scanner is served but runs only as native
 * Android code). Its scanner hands the image's luma plane to the served ZXing
 * (com.google.zxing:core), which finds every barcode in it, on the scanner's worker thread; the
 * Task completes with them, or with an empty list. Boxes are in the image's own coordinates (the
 * rotation is not applied).
 */
public final class BarcodeScanning {
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        // ML Kit's format codes are 1, 2, 4, ... 4096 in this order; any other format is -1.
        final BarcodeFormat[] formats = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};
        for (int i = 0; i < formats.length; i++) {
            FORMATS.put(formats[i], 1 << i);
        }
    }

    /**
     * options is ignored, so every format ZXing reads is searched, unlike ML Kit, whose scanner
     * keeps to the formats the options name.
     */
    public static BarcodeScanner getClient(final BarcodeScannerOptions options) {
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(final InputImage image) {
                return Tasks.call(worker, () -> scan(image.getMediaImage()));
            }

            @Override
            public void close() {
                worker.shutdown();
            }
        };
    }

    private static List<Barcode> scan(final Image image) {
        final Image.Plane luma = image.getPlanes()[0];
        final ByteBuffer buffer = luma.getBuffer().duplicate();
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(bytes,
            luma.getRowStride(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false)));
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        final List<Barcode> barcodes = new ArrayList<>();
        try {
            for (final Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)) {
                Rect box = null;
                for (final ResultPoint point : result.getResultPoints()) {
                    final int x = (int)point.getX();
                    final int y = (int)point.getY();
                    if (box == null) {
                        box = new Rect(x, y, x, y);
                    } else {
                        box.union(x, y);
                    }
                }
                barcodes.add(new Barcode(result.getText(),
                    FORMATS.getOrDefault(result.getBarcodeFormat(), -1), box));
            }
        } catch (final NotFoundException e) {
            // no barcode in the image
        }
        return barcodes;
    }
}

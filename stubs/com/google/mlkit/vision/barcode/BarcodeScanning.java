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
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
    }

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
                    FORMATS.getOrDefault(result.getBarcodeFormat(), Barcode.FORMAT_UNKNOWN), box));
            }
        } catch (final NotFoundException e) {
            // no barcode in the image
        }
        return barcodes;
    }
}

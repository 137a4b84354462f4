/*
 * Implements Image's "resize" call. invoke reads and checks the JSON options and takes the source
 * either from a resolved local file or from Base64 data. It reads only the image bounds and the
 * Exif orientation, picks a power-of-two sample size, decodes, then flips, rotates and scales with
 * one Matrix. The result is compressed as JPEG or PNG into the output file or into a Base64
 * string. A map with the format code, the size and the path or data goes to the callback. Each
 * failure sends an error code and returns: 1 for bad arguments or processing errors, 1000 or 1001
 * for an unusable input, 1002 for write errors.
 */
package jp.co.gallarix.hybridapp.appbase.api.image;

import androidx.exifinterface.media.ExifInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resizes an image given as a file or as Base64 data.
 */
public final class ResizeMethodHandler implements ApiExecutor.ObjectArgsMethod {

    public final Image image;

    public ResizeMethodHandler(Image image) {
        this.image = image;
    }

    @Override
    public void invoke(final String callbackId, final JSONObject args) {
        // The Image instance doubles as the executor that reports results, and its context is used
        // to resolve paths.
        ApiExecutor executor = image;
        Context context = executor.context;

        String inputPath;
        String outputPath;
        String data;
        int width;
        int height;
        int quality;
        int formatCode;

        try {
            // Absent string options become null. When both inputPath and data are given, the file
            // is used and the data is only validated.
            inputPath = JSONUtilities.readOptionalString("inputPath", args).orNull();
            outputPath = JSONUtilities.readOptionalString("outputPath", args).orNull();
            data = JSONUtilities.readOptionalString("data", args).orNull();

            // A width or height of 0 means it is derived from the other side or from the image.
            // Quality defaults to 80 and format to -1 (unspecified). A failed read ends in error 1
            // through the catch.
            width = JSONUtilities.readIntOrDefault(args, "width", 0).get();
            height = JSONUtilities.readIntOrDefault(args, "height", 0).get();
            quality = JSONUtilities.readIntOrDefault(args, "quality", 80).get();
            formatCode = JSONUtilities.readIntOrDefault(args, "format", -1).get();
        } catch (JSONException | NoSuchElementException e) {
            // Invalid argument.
            executor.sendErrorCode(callbackId, 1);
            return;
        }

        // Checks arguments.
        if (width < 0 || height < 0 || quality <= 0 || 100 < quality) {
            // Quality must lie in 1 to 100, and negative sizes are refused.
            executor.sendErrorCode(callbackId, 1);
            return;
        }

        // Gets image format.
        Image.Format format = Image.Format.UNSPECIFIED;
        // The codes match Image.Format.code, and any other value is rejected with 1.
        switch (formatCode) {
            case -1:
                format = Image.Format.UNSPECIFIED;
                break;
            case 0:
                format = Image.Format.JPEG;
                break;
            case 1:
                format = Image.Format.PNG;
                break;
            default:
                executor.sendErrorCode(callbackId, 1);
                return;
        }

        // Checks inputPath and data.
        ContentsManager contentsManager = ContentsManager.getInstance();
        File inputFile = null;
        if (inputPath != null) {
            // A path that resolveLocalPath cannot map gives null, which counts as an invalid
            // argument.
            inputFile = contentsManager.resolveLocalPath(context, inputPath, null);
            if (inputFile == null) {
                executor.sendErrorCode(callbackId, 1);
                return;
            }

            // Existence is checked before isFile, so a missing path reports 1001 and a directory
            // reports 1000.
            if (!inputFile.exists()) {
                executor.sendErrorCode(callbackId, 1001);
                return;
            }

            if (!inputFile.isFile()) {
                executor.sendErrorCode(callbackId, 1000);
                return;
            }
        }

        // Checks outputPath and data.
        File outputFile = null;
        if (outputPath != null) {
            outputFile = contentsManager.resolveLocalPath(context, outputPath, null);
            if (outputFile == null) {
                executor.sendErrorCode(callbackId, 1);
                return;
            }
        }
        // Writing the result onto the source file is refused. When there is no input file,
        // equals(null) is false and the check passes.
        if (outputFile != null && outputFile.equals(inputFile)) {
            executor.sendErrorCode(callbackId, 1);
            return;
        }

        // Decodes image data.
        byte bytes[] = null;
        if (data != null) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input. Both that and
                // a null result end in error 1.
                bytes = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                bytes = null;
            }

            if (bytes == null) {
                // Decoding error.
                executor.sendErrorCode(callbackId, 1);
                return;
            }
        }

        Bitmap bitmap = null;
        try {
            ExifInterface exif = null;

            // Gets Bitmap object and Exif data.
            Matrix matrix = new Matrix();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth, outHeight and outMimeType. No pixels are
            // decoded, and bitmap stays null here.
            options.inJustDecodeBounds = true;
            if (inputFile != null) {
                // Loads bitmap file.
                bitmap = BitmapFactory.decodeFile(inputFile.getPath(), options);
                exif = new ExifInterface(inputFile);
            } else if (bytes != null) {
                // Loads bitmap from memory.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // ExifInterface parses the in-memory bytes through a stream that
                // try-with-resources closes.
                try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                    exif = new ExifInterface(is);
                }
            } else {
                // Neither a file nor data was given.
                executor.sendErrorCode(callbackId, 1);
                return;
            }

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            // BitmapFactory leaves outMimeType null when the bytes are not a decodable image, so
            // an unspecified format then fails with 1000 below.
            String outMimeType = options.outMimeType;

            // Resolves output format.
            if (format == Image.Format.UNSPECIFIED) {
                // With format left unspecified, the source type decides: image/jpeg or image/jpg
                // gives JPEG, image/png gives PNG.
                if (Image.JPEG_MIME_TYPES.contains(outMimeType)) {
                    format = Image.Format.JPEG;
                } else if (Image.PNG_MIME_TYPES.contains(outMimeType)) {
                    format = Image.Format.PNG;
                } else {
                    executor.sendErrorCode(callbackId, 1000);
                    return;
                }
            }

            // Gets Orientation Exif tag.
            // A missing or unreadable Orientation tag gives 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Determines width/height and transform matrix.
            boolean useRotation = false;
            // Only TRANSPOSE, ROTATE_90, TRANSVERSE and ROTATE_270 swap the axes and set
            // useRotation. UNDEFINED and unknown values keep the identity matrix. In the combined
            // cases the flip is posted after the rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    useRotation = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    useRotation = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(-90);
                    matrix.postScale(-1, 1);
                    useRotation = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(-90);
                    useRotation = true;
                    break;
            }

            int outWidth = 0;
            int outHeight = 0;
            // The output dimensions are the displayed ones, e.g. a stored 4000x3000 image tagged
            // ROTATE_90 becomes 3000 wide and 4000 high.
            if (useRotation) {
                outWidth = imageHeight;
                outHeight = imageWidth;
            } else {
                outWidth = imageWidth;
                outHeight = imageHeight;
            }

            // Resolves output size.
            if (width > 0 && height == 0) {
                // A missing side follows the displayed aspect ratio: width 300 on a 3000x4000
                // displayed image gives height (int)(300 * 4000 / 3000) = 400. If both sides are
                // 0, the original size is kept. If both are given, the aspect ratio may change.
                height = (int) (width * (float) outHeight / outWidth);
            } else if (width == 0 && height > 0) {
                width = (int) (height * (float) outWidth / outHeight);
            } else {
                width = (width > 0) ? width : outWidth;
                height = (height > 0) ? height : outHeight;
            }

            // Target size in the image's stored orientation.
            int storedTargetWidth = (useRotation) ? height : width;
            int storedTargetHeight = (useRotation) ? width : height;

            // Calculates inSampleSize parameter.
            int inSampleSize = 1;
            // Example: stored 4000x3000 with a stored target of 400x300. The halves are 2000 and
            // 1500, and the loop doubles through 2 and 4 to 8, since 1500 / 8 = 187 < 300 ends it.
            // That decodes 500x375, still at least the target.
            if (imageHeight > storedTargetHeight || imageWidth > storedTargetWidth) {
                int halfHeight = imageHeight / 2;
                int halfWidth = imageWidth / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= storedTargetHeight
                        && (halfWidth / inSampleSize) >= storedTargetWidth) {
                    inSampleSize *= 2;
                }
            }

            // Decodes with the sample size.
            options.inJustDecodeBounds = false;
            // The second pass decodes the pixels, and options.outWidth and outHeight now hold the
            // sampled size used by the scale factors.
            options.inSampleSize = inSampleSize;
            if (inputFile != null) {
                bitmap = BitmapFactory.decodeFile(inputFile.getPath(), options);
            } else if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }

            // This scales from the sampled size to the requested one, with axes swapped when
            // rotated. For the 500x375 example with a 400x300 target, both factors are 0.8.
            // createBitmap then applies the whole matrix, with filtering, to the full sampled
            // bitmap.
            float scaleX = (float) width / ((useRotation) ? options.outHeight : options.outWidth);
            float scaleY = (float) height / ((useRotation) ? options.outWidth : options.outHeight);
            // Scales to the requested size.
            matrix.postScale(scaleX, scaleY);

            // Resize the bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix,
                    true);
        } catch (IllegalArgumentException error) {
            // Image processing error.
            executor.sendErrorCode(callbackId, 1);
            // IllegalArgumentException from bitmap creation and IOException from Exif reading both
            // report error 1.
            return;
        } catch (IOException error) {
            // Image processing error.
            executor.sendErrorCode(callbackId, 1);
            return;
        }

        // Map CompressFormat
        Bitmap.CompressFormat compressFormat;
        // UNSPECIFIED was already resolved above, so the default branch means PNG.
        switch (format) {
            case JPEG:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
            default:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        ByteArrayOutputStream outputStream = null;
        // Without an output file, the image is Base64-encoded into memory. With one, it is written
        // only to the file.
        if (outputFile == null) {
            // Returns as base64 string.
            outputStream = new ByteArrayOutputStream();
        }

        // Only one of the two streams is opened, and try-with-resources skips the null one. A
        // FileOutputStream that cannot be opened throws an IOException and reports 1002.
        try (Base64OutputStream base64Stream = (outputStream != null) ? new Base64OutputStream(
                outputStream, Base64.NO_WRAP) : null;
             FileOutputStream outputFileStream = (outputFile != null) ? new FileOutputStream(
                     outputFile) : null;) {
            OutputStream stream = (outputFileStream != null) ? outputFileStream : base64Stream;

            // PNG is lossless and ignores the quality value.
            bitmap.compress(compressFormat, quality, stream);
            stream.flush();

            // Format
            result.put("format", format.code);

            // Size
            result.put("width", bitmap.getWidth());
            // The reported size is that of the final transformed bitmap, not the requested
            // numbers.
            result.put("height", bitmap.getHeight());

            // A non-null outputPath here always has a resolved outputFile, so the file branch
            // wrote the image.
            if (outputPath != null) {
                // path
                result.put("path", outputPath);
            } else if (outputStream != null) {
                // Closing writes the last Base64 characters and padding.
                base64Stream.close();

                // data
                String encoded;
                // Base64 output is pure ASCII, so decoding it as UTF-8 yields the same characters.
                bytes = outputStream.toByteArray();
                encoded = new String(bytes, StandardCharsets.UTF_8);

                result.put("data", encoded);
            }
        } catch (IOException error) {
            // Sends error.
            executor.sendErrorCode(callbackId, 1002);
            return;
        } finally {
            // The bitmap is recycled on success and on a write error alike; the dispatched map
            // holds only numbers and strings.
            bitmap.recycle();
        }

        // Returns result.
        executor.dispatchEvent(callbackId, result);
    }

}

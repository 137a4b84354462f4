package jp.co.gallarix.hybridapp.appbase.api.image;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Provides image utility methods for an application.
 */
public final class Image extends ApiExecutor {

	/**
	 * Image format.
	 */
	public enum Format {
		/** Unspecified. */
		UNSPECIFIED(-1),

		/** JPEG format. */
		JPEG(0),

		/** PNG format. */
		PNG(1);

		/** Format code. */
		public final int code;

		/** Constructor. */
		Format(int code) {
			// The code is what callers pass as "format" and what resize reports back. It must stay
			// in step with the switch in ResizeMethodHandler.
			this.code = code;
		}
	}

	/** Supported MIME types of JPEG. */
	public static final List JPEG_MIME_TYPES = Arrays.asList("image/jpeg", "image/jpg");

	/** Supported MIME types of PNG. */
	public static final List PNG_MIME_TYPES = Collections.singletonList("image/png");

	/**
	 * @param context
	 *            The context of application.
	 */
	public Image(Context context) {
		super(context);

		// Only "resize" is registered, and it takes its arguments as one JSON object.
		registerObjectArgsMethod("resize", new ResizeMethodHandler(this));
	}

}

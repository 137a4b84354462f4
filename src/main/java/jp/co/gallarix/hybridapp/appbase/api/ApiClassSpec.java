/*
 * Describes one API that can be exposed to the page: a name, the ApiExecutor subclass to create
 * for it, and optional hooks for application start and termination. The Builder takes the class
 * and name up front and leaves both hooks as public fields to set before build() copies all four
 * values into an immutable spec.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public final class ApiClassSpec {
	public final String name;
	/**
	 * A raw Class, which ApiCreator treats as a Class<? extends ApiExecutor>. It needs a public
	 * constructor taking a Context, or creating an executor quietly yields none.
	 */
	public final Class apiClass;
	public final OnApplicationCreate onApplicationCreate;
	public final OnApplicationTerminate onApplicationTerminate;

	public ApiClassSpec(@NonNull final String name,
	                     @NonNull final Class apiClass,
	                     @Nullable final OnApplicationCreate onApplicationCreate,
	                     @Nullable final OnApplicationTerminate onApplicationTerminate) {
		super();
		this.name = name;
		this.apiClass = apiClass;
		this.onApplicationCreate = onApplicationCreate;
		this.onApplicationTerminate = onApplicationTerminate;
	}

	public static final class Builder {
		public final Class apiClass;
		public final String name;
		/**
		 * Both hooks stay null unless they are assigned before build(). Null means the spec has no
		 * hook for that event.
		 */
		public OnApplicationCreate onApplicationCreate;
		public OnApplicationTerminate onApplicationTerminate;

		public Builder(@NonNull final Class apiClass, @NonNull final String name) {
			super();
			this.name = name;
			this.apiClass = apiClass;
		}

		@NonNull
		public final ApiClassSpec build() {
			return new ApiClassSpec(this.name, this.apiClass,
				this.onApplicationCreate, this.onApplicationTerminate);
		}
	}

	/**
	 * Activity hooks, called for every spec by BaseActivity. No API registers one (the
	 * OnActivity* interfaces below declare no method), so they do nothing.
	 */
	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Application.onCreateのタイミングで呼ばれるコールバックインターフェース
	 */
	@FunctionalInterface
	public interface OnApplicationCreate {
		void onCreate(final @NonNull BaseApplication application);
	}

	@FunctionalInterface
	public interface OnApplicationTerminate {
		void onTerminate();
	}

	/**
	 * onCreateのタイミングで呼ばれるコールバックインターフェース(Activity)
	 */
	public interface OnActivityCreate {

	}

	/**
	 * onResumeのタイミングで呼ばれるコールバックインターフェース(Activity)
	 */
	public interface OnActivityResume {

	}

	/**
	 * onPauseのタイミングで呼ばれるコールバックインターフェース(Activity)
	 */
	public interface OnActivityPause {

	}
}

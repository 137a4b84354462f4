package datatransport.cct;

import F1.j5;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import callbacks.ApiTaskCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;

/**
 * One class serves many callback interfaces. `kind` picks the behaviour, and `target` must be the
 * type that behaviour casts it to, or the call fails with a ClassCastException.
 */
public final class MultiTaskHandler
		implements EventSink, D.Z_2, a0.j_2, N1.d_2, G.a_2, q.a_2,
                   T1.e_2, h1.b_2, ContentsFragment.OnRequestPermissionsResultHandler,
		ContentsFragment.OnActivityResultHandler
{
	public final int kind;
	public final Object target;

	public MultiTaskHandler(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	/**
	 * The flag test and the queueing both run under the lock on t.a. A null acquired proxy or a
	 * null image is dropped without notice. The timestamp is replaced only when t.g is true and
	 * t.h is not -1.
	 */
	private void queueImage(D.a0_2 imageProxy) {
		S.b_2 t = (S.b_2) this.target;
		synchronized (t.a) {
			if (!t.d) {
				final a0_2 acquired = imageProxy.p();
				if (acquired != null) {
					Image image = acquired.j();
					if (image != null) {
						if (t.g && t.h != -1L) {
							image.setTimestamp(t.h);
						}
						t.b.queueInputImage(image);
					}
				}
			}

		}
	}

	@Override
    public void onRequestPermissionsResult(final Map result)
	{
		// Kind 19 only clears the bridge's requesting-permission flag and ignores the result map.
		// Every other kind forwards the map unchanged.
		switch (this.kind)
		{
		default:
			final ApiExecutor.RequestPermissionResultCallback s = (ApiExecutor.RequestPermissionResultCallback) target;
			s.onResult(result);
			break;
		case 19:
			final ApiBridge s2 = (ApiBridge)target;
			s2.setRequestingPermission(false);
		}
	}

	@Override
	public P1.a_2 apply(final Object input) {
		final N2.a_2 s = (N2.a_2)this.target;
		return (P1.a_2) s.h(input);
	}

	@Override
	public void onActivityResult(final e.a_2 result)
	{
		final ApiExecutor.ActivityResultCallback s = (ApiExecutor.ActivityResultCallback) this.target;
		// -1 is Activity.RESULT_OK. Any other code, including 0, goes to onResultCanceled.
		if (result.J == -1) {
			s.onResultOk(result.K);
		} else {
			s.onResultCanceled();
		}
	}

    @Override
    public void c(final D.a0_2 frame)
	{
		switch (kind)
		{
		case 1:
			final f0_2 receiver = (f0_2) target;
			// Only the counter increment is guarded by receiver.J. The call to f(frame) runs after
			// the lock is released.
			synchronized (receiver.J) {
				int n = receiver.L;
				receiver.L = n + 1;
			}
			receiver.f(frame);
			break;

		case 2:
			// An IllegalStateException from acquiring or closing is swallowed. Any other exception
			// is rethrown unchecked.
			try {
				final a0_2 g = frame.g();
				if (g != null) {
					F1.m0_2.a();
					e_2.g("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + g);
					g.close();
				}
			}
			catch (IllegalStateException ex) {}
			catch (Exception ex) {
				// close() may declare a checked exception; pass it on unchanged
				throw rethrow(ex);
			}
			break;

		case 9:
			queueImage(frame);
			break;

		default:
			// Only IllegalStateException is caught and logged. Anything else reaches the caller.
			final u.n0_2 zslControl = (u.n0_2) this.target;
			try {
				final a0_2 g = frame.g();
				if (g != null) {
					zslControl.b.n(g);
				}
			}
			catch (IllegalStateException ex2) {
				e_2.b("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + ex2.getMessage());
			}
		}
	}

	@Override
	public Object d(final a0.i i) {
		Object o;
		String s2;

		// Each kind stores i on its target and returns a label string. Kind 26 hands i over on
		// impl.K's executor instead of storing it directly. Unlisted kinds take the default
		// branch.
		int kind = this.kind;
		switch (kind)
		{
		default:
			final u.h_2 s = (u.h_2) target;
			s.c = i;
			o = "RequestCompleteListener[" + s + "]";
			break;

		case 3:
			final L.k_2 settable = (L.k_2) target;
			settable.p = i;
			s2 = "SettableFuture hashCode: ";
			o = s2 + settable.hashCode();
			break;

		case 4:
			final L.m_2 m = (L.m_2)target;
			m.T = i;
			o = "SurfaceOutputImpl close future complete";
			break;

		case 13:
			final U.u_2 u2 = (U.u_2)target;
			u2.k.set(i);
			o = "textureViewImpl_waitForNextFrame";
			break;

		case 26:
			final u.j_2 impl = (u.j_2)target;
			impl.K.execute(new c_2(26, impl, i));
			o = "updateSessionConfigAsync";
			break;
		}

		return o;
	}

	@Override
	public void handleBarcode(final p0_2 barcode)
	{
		((jp.co.gallarix.hybridapp.appbase.api.barcode.FrameAnalyzer)target).handleBarcode(barcode);
	}

    @Override
    public Object m(final l2.v_2 value) {
        return this.target;
    }

    @Override
    public Object apply_2(Object input)
	{
        final N2.a_2 s = (N2.a_2)this.target;
        return (T.d_2) s.h(input);
    }

	@Override
	public Object f()
	{
		switch (this.kind)
		{
		case 15:
		{
			g1.h_2 store = (g1.h_2) target;
			l2.v_2 builder = new l2.v_2();
			builder.K = null;
			builder.L = new ArrayList<>();
			builder.M = null;
			builder.J = "";
			HashMap map = new HashMap<>();
			SQLiteDatabase database = store.b();
			// endTransaction in the finally block rolls back whenever setTransactionSuccessful was
			// not reached.
			database.beginTransaction();
			c1.a_2 result;
			try {
				result = (c1.a_2) g1.h_2.n(
						database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
								new String[0]),
						new D.P_2(store, map, builder, 7));
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			return result;
		}

		case 16:
		{
			g1.h_2 store = (g1.h_2) target;
			// With h() = 1,000,000 and d = 600,000, cutoff is 400,000. Rows below it are counted
			// per transport_name, then deleted.
			long cutoff = store.K.h() - store.M.d;
			SQLiteDatabase database = store.b();
			database.beginTransaction();
			int deleted;
			try {
				String[] args = {String.valueOf(cutoff)};
				// Counting and deleting share one transaction, so the MESSAGE_TOO_OLD counts match
				// the rows removed. The count of deleted rows is returned.
				Cursor cursor = database.rawQuery(
						"SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
						args);
				try {
					while (cursor.moveToNext()) {
						int count = cursor.getInt(0);
						String transportName = cursor.getString(1);
						store.i(count, c1.c_2.MESSAGE_TOO_OLD, transportName);
					}
				} finally {
					cursor.close();
				}
				deleted = database.delete("events", "timestamp_ms < ?", args);
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			return deleted;
		}

		case 17:
		{
			g1.h_2 store = (g1.h_2) ((f1.i) target).i;
			SQLiteDatabase database = store.b();
			database.beginTransaction();
			try {
				// Clearing the dropped counts and updating last_metrics_upload_ms commit together
				// or not at all.
				database.compileStatement("DELETE FROM log_event_dropped").execute();
				database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.K.h())
						.execute();
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			return null;
		}

		default:
		{
			f1.j_2 scheduler = (f1.j_2) target;
			for (Z0.i context : (Iterable<Z0.i>) ((g1.h_2) scheduler.b).f(new H.d_2(19))) {
				scheduler.c.a(context, 1, false);
			}
			return null;
		}
		}
	}

    /**
	 * Handles completion of a {@link N1.o_2} task.
	 */
	@Override
	public void g(final N1.o_2 o) {
		int kind = this.kind;
		switch (kind)
		{
			default:
				ScheduledFuture future = (ScheduledFuture) target;
				// cancel(false) does not interrupt a task that is already running.
				future.cancel(false);
				break;

			case 5:
				ApiTaskCallback u = (ApiTaskCallback) target;
				Exception exception = null;
				// Kind 5 tests o.i(), while kinds 6 and 8 test o.j(). On success the callback gets
				// a null exception.
				if (!o.i()) {
					exception = o.g();
				}
				u.onComplete(exception);
				break;

			case 6:
				u = (ApiTaskCallback) target;
				exception = null;
				if (!o.j()) {
					exception = o.g();
				}
				u.onComplete(exception);
				break;

			case 7:
				u = (ApiTaskCallback) target;
				String s = null;
				exception = null;
				if (o.j()) {
					s = (String) o.h();
				} else {
					exception = o.g();
				}

				ApiExecutor executor = u.executor;
				String callbackId = u.callbackId;
				// A successful task whose result is null also takes the reportError path, with a
				// null exception.
				if (s != null) {
					executor.dispatchEvent(callbackId, s);
				} else {
					executor.reportError(
						callbackId, FirebaseMessaging.toApiError(exception));
				}
				break;

			case 8:
				u = (ApiTaskCallback) target;
				exception = null;
				if (!o.j()) {
					exception = o.g();
				}
				u.onComplete(exception);
				break;

			case 22:
				l2.F_2.b((Intent) target);
				break;

			case 23:
				l2.H_2 holder = (l2.H_2) target;
				holder.b.d(null);
				break;
		}
	}

    /**
	 * Sends an HTTP request to some URL.
	 * @param request the request to be made
	 * @return the server's response
	 * @throws IOException if the response cannot be read
	 */
	public D.B_2 sendRequest(w0_2 request)
        throws IOException
	{
		X0.b_2 backend = (X0.b_2)this.target;
		URL url = (URL) request.K;
		String logTag = j5.c("CctTransportBackend");
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, String.format("Making request to: %s", url));
		}

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The connect timeout is fixed at 30 s. The read timeout comes from backend.g.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(backend.g);
		connection.setDoOutput(true);
		// Redirects are not followed. 301, 302 and 307 are returned to the caller together with
		// the Location URL.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
		connection.setRequestProperty("Content-Encoding", "gzip");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Accept-Encoding", "gzip");

		final String apiKey = (String) request.M;
		if (apiKey != null) {
			connection.setRequestProperty("X-Goog-Api-Key", apiKey);
		}

		try {
			OutputStream rawOutput = null;
			try {
				rawOutput = connection.getOutputStream();
				// The body is gzip-compressed to match the Content-Encoding header. The writer is
				// flushed before the gzip stream closes and writes its trailer.
				try (OutputStream output = new GZIPOutputStream(rawOutput)) {
					s2.c_2 encoder = backend.a;
					Y0.i payload = (Y0.i) request.L;
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
					a2.d_2 config = (a2.d_2) encoder.K;
					a2.e_2 jsonWriter = new a2.e_2(writer, config.J, config.K, config.L, config.M);
					jsonWriter.f(payload);
					jsonWriter.h();
					jsonWriter.b.flush();
				}
			}
			catch (Throwable e2) {
				// Close the raw stream without losing the original throwable
				if (rawOutput != null) {
					try {
						rawOutput.close();
					}
					catch (Throwable e3) {
						e2.addSuppressed(e3);
					}
				}
				throw e2;
			}
			// Close the raw stream as well
			if (rawOutput != null) {
				rawOutput.close();
			}
		}
		catch (final ConnectException | UnknownHostException e) {
			j5.b("CctTransportBackend", "Couldn't open connection, returning with 500", e);
			return new D.B_2(500, null, 0L);
		}
		catch (final Y1.b_2 | IOException e) {
			j5.b("CctTransportBackend", "Couldn't encode request, returning with 400", e);
			return new D.B_2(400, null, 0L);
		}

		final int responseCode = connection.getResponseCode();
		String statusTag = j5.c("CctTransportBackend");
		if (Log.isLoggable(statusTag, Log.INFO)) {
			Log.i(statusTag, String.format("Status Code: %d", responseCode));
		}
		j5.a("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
		j5.a("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));

		if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == 307)
		{
			final String location = connection.getHeaderField("Location");
			return new D.B_2(responseCode, new URL(location), 0L);
		}

		// Any other non-200 code returns without reading the body.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			return new D.B_2(responseCode, null, 0L);
		}

		try (InputStream inputStream = connection.getInputStream()) {
			InputStream responseInputStream;
			// The response is unzipped only when the server declares gzip.
			if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
				responseInputStream = new GZIPInputStream(inputStream);
			} else {
				responseInputStream = inputStream;
			}

			try (responseInputStream) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(responseInputStream));
				// The returned wait value is parsed from the response body.
				final long nextRequestWaitMillis = Y0.m_2.a(reader).a;
				return new D.B_2(responseCode, null, nextRequestWaitMillis);
			}
		}
	}

	public boolean commitContent(s2.c_2 inputContentInfoCompat, int flags, Bundle opts) {
		n.w_2 editText = (n.w_2)this.target;
		int sdk = Build.VERSION.SDK_INT;
		// On API 25+, flag bit 1 requests permission first. If that request fails, false is
		// returned and nothing is committed.
		if (sdk >= 25 && (flags & 1) != 0) {
			try {
				((t0.g_2) inputContentInfoCompat.K).f();
			} catch (Exception e) {
				Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
				return false;
			}

			final Parcelable parcelable = (Parcelable) ((t0.g_2) inputContentInfoCompat.K).a();
			if (opts == null) {
				opts = new Bundle();
			} else {
				// Copying means the caller's bundle is never modified.
				opts = new Bundle(opts);
			}

			opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
		}
		final t0.g_2 info = (t0.g_2) inputContentInfoCompat.K;
		final ClipData clip = new ClipData(info.getDescription(), new ClipData.Item(info.c()));
		r0.c_2 o;
		// Both paths build the payload with source value 2. Success means h returned null.
		if (sdk >= 31) {
			o = new s2.c_2(clip, 2);
		}
		else {
			r0.d_2 builder = new r0.d_2();
			o = builder;
			builder.K = clip;
			builder.L = 2;
		}
		o.k(info.h());
		o.setExtras(opts);
		return r0.I_2.h(editText, o.build()) == null;
	}

	/**
	 * The cast is erased, so a checked throwable is thrown without being declared. The return type
	 * lets callers write `throw rethrow(ex)`, although the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Bundles many unrelated adapters into one class: each constructor records a `kind` code and
 * stores the object that the instance wraps in `target`. Most interface methods cast `target` to
 * the single type they expect and forward to it. Calling a method on an instance built for a
 * different kind therefore fails with a ClassCastException. `b`, `close` and `x` switch on `kind`
 * to choose among several target types.
 */
package app.compat;

import B.S_2;
import B.d_2;
import B.p0_2;
import B.w0_2;

import D.I0_2;
import D.Z_2;
import D.a0_2;

import G.m_2;

import H0.F_2;

import N0.f_2;

import N1.i;
import N1.o_2;

import P.h_2;

import a0.j_2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.profileinstaller.ProfileInstallReceiver;

import jp.co.gallarix.hybridapp.appbase.api.geolocation.ContentInfoBuilders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import m.l_2;

import n.Y0_2;
import n.n_2;

import p1.g_2;

import r0.e0_2;
import r0.f0_2;
import r0.g0_2;
import r0.h0_2;

public class ContentHolder implements G.c_2, a0_2, G.a_2, j_2, f_2, N1.f_2, b1.b_2, m.j_2, n_2, o0.a_2, r0.c_2, g_2 {
    /**
     * Set by every constructor except `ContentHolder(int)`, which leaves it null until a caller
     * assigns it; methods that cast it also need it to hold the type they expect.
     */
    public Object target;
    // Selects which of the merged behaviours this instance provides.
    public final int kind;

    public ContentHolder() {
        this.kind = 12;
        this.target = new o_2();
    }

    /**
     * Leaves `target` null, so a caller must assign it before any method that dereferences it.
     */
    public ContentHolder(int i) {
        this.kind = i;
    }

    public ContentHolder(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Uses the preferences file as `target` and a marker file in the no-backup directory to tell a
     * fresh install from restored data.
     */
    public ContentHolder(Context context) {
        this.kind = 19;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0);
        this.target = sharedPreferences;
        File noBackupFilesDir = context.getNoBackupFilesDir();
        File file = new File(noBackupFilesDir, "com.google.android.gms.appid-no-backup");
        // The check runs only when the marker is missing; once the marker exists, later
        // constructions leave the preferences alone.
        if (!file.exists()) {
            try {
                // `createNewFile` returns false if the file already exists, so nothing is cleared
                // in that case.
                if (file.createNewFile()) {
                    boolean isEmpty;
                    // Locks on `this`, the same monitor that `clearPreferences` holds.
                    synchronized (this) {
                        isEmpty = sharedPreferences.getAll().isEmpty();
                    }
                    // A fresh marker file with existing preferences means the app data was restored from a backup.
                    if (!isEmpty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state");
                        clearPreferences();
                    }
                }
            } catch (IOException e2) {
                // A failure to create the marker is only logged, and only when debug logging
                // (level 3) is enabled; the instance is still usable with its preferences target.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    String valueOf = String.valueOf(e2.getMessage());
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: ".concat(valueOf));
                }
            }
        }
    }

    public ContentHolder(ContentHolder contentHolder, n2.c_2 source) {
        this.kind = 11;
        this.target = source;
        // The call only dereferences the argument, so a null `contentHolder` throws a
        // NullPointerException here.
        contentHolder.getClass();
    }

    public ContentHolder(TextView textView) {
        this.kind = 6;
        this.target = new E0.g_2(textView);
    }

    public ContentHolder(List list) {
        this.kind = 5;
        // Copies the list, so later changes to the caller's list do not reach this instance.
        this.target = new ArrayList(list);
    }

    /**
     * Builds a key-to-value map; if two entries share a key, the one iterated last overwrites the
     * earlier one.
     */
    public ContentHolder(Set set) {
        this.kind = 0;
        this.target = new HashMap();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            KeyedValue keyedValue = (KeyedValue) it.next();
            ((HashMap) this.target).put(keyedValue.key, keyedValue.value);
        }
    }

    public ContentHolder(Window window, View view) {
        this.kind = 27;
        Y0_2 keyboardController = new Y0_2(view);
        int sdk = Build.VERSION.SDK_INT;
        // Chooses the implementation by SDK level, e.g. SDK 33 fails the 35 check and gets `g0_2`,
        // while SDK 26 through 29 get `f0_2`.
        if (sdk >= 35) {
            this.target = new h0_2(window, keyboardController);
        } else if (sdk >= 30) {
            this.target = new g0_2(window, keyboardController);
        } else if (sdk >= 26) {
            this.target = new f0_2(window, keyboardController);
        } else {
            this.target = new e0_2(window, keyboardController);
        }
    }

    public ContentHolder(Uri uri, ClipDescription description, Uri linkUri) {
        this.kind = 29;
        // SDK 25 and above use `t0.f_2`; older releases use `w0_2` with the extra argument 23.
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new t0.f_2(uri, description, linkUri);
        } else {
            this.target = new w0_2(uri, description, linkUri, 23);
        }
    }

    public ContentHolder(Context context, Uri uri) {
        this.kind = 23;
        // The client can be null, and `f` and `close` both check for that before using it.
        this.target = context.getContentResolver().acquireUnstableContentProviderClient(uri);
    }

    public ContentHolder(ClipData clipData, int source) {
        this.kind = 25;
        this.target = ContentInfoBuilders.createBuilder(clipData, source);
    }

    /**
     * Passes null through; otherwise uses `image.c()` as the width and `image.a()` as the height
     * of the `Size`.
     */
    public static p0_2 createFrame(B.a0_2 image) {
        if (image == null) {
            return null;
        }
        I0_2 tagBundle = I0_2.b;
        return new p0_2(image, new Size(image.c(), image.a()), new H.c_2(new h_2(null, tagBundle, image.g().c())));
    }

    /**
     * Joins the simple class names of the items in the list target, e.g. items of classes Foo and
     * Bar give "Foo | Bar", and an empty list gives "".
     */
    public static String describeItems(ContentHolder contentHolder) {
        ArrayList arrayList = new ArrayList();
        Iterator it = ((ArrayList) contentHolder.target).iterator();
        while (it.hasNext()) {
            arrayList.add(((D.p0_2) it.next()).getClass().getSimpleName());
        }
        StringBuilder sb = new StringBuilder();
        Iterator it2 = arrayList.iterator();
        // Writing the separator only after confirming another element follows avoids a trailing "
        // | ".
        if (it2.hasNext()) {
            while (true) {
                sb.append((CharSequence) it2.next());
                if (!it2.hasNext()) {
                    break;
                }
                sb.append((CharSequence) " | ");
            }
        }
        return sb.toString();
    }

    /**
     * For example, `joinKey("a", "b")` returns "a|T|b|*".
     */
    public static String joinKey(String str, String str2) {
        return str + "|T|" + str2 + "|*";
    }

    @Override
    public int a() {
        return ((d_2) this.target).a();
    }

    @Override
    public void accept(Object obj, Object obj2) {
        try {
            i completion = (i) obj2;
            B1.a_2 service = (s1.a_2) ((s1.c_2) obj).i();
            q1.j_2 data = (q1.j_2) this.target;
            Parcel parcel = Parcel.obtain();
            // The interface token must be written before the payload for the receiving side to
            // accept the parcel.
            parcel.writeInterfaceToken(service.d);
            B1.c_2.b(parcel, data);
            try {
                // One-way binder call with transaction code 1.
                service.c.transact(1, parcel, null, 1);
            } finally {
                // Recycled in `finally`, so the parcel is returned even when `transact` throws.
                parcel.recycle();
            }
            // Completion is signalled with null only after `transact` returns; any throwable in
            // this method is rethrown unchecked.
            completion.b(null);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public P1.a_2 apply(Object obj) {
        return G.i.c(((q.a_2) this.target).apply_2(obj));
    }

    @Override
    public void b(Object obj) {
        // Kind 2 ignores the value, kind 4 passes a fresh copy of the list on, and every other
        // kind treats `target` as `n2.c_2`.
        switch (this.kind) {
            case 2:
                return;
            case 4:
                ((a0.i) this.target).a(new ArrayList((List) obj));
                return;
            default:
                ((i) ((n2.c_2) this.target).K).a.p();
                return;
        }
    }

    @Override
    public r0.f_2 build() {
        // Builds the platform `ContentInfo` and wraps it twice before returning.
        return new r0.f_2(new Y0_2(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public int c() {
        return ((d_2) this.target).c();
    }

    public boolean containsInstanceOf(Class cls) {
        Iterator it = ((ArrayList) this.target).iterator();
        while (it.hasNext()) {
            // Uses `isAssignableFrom`, so subclasses of `cls` also match, unlike the exact-class
            // test in `findInstanceOf`.
            if (cls.isAssignableFrom(((D.p0_2) it.next()).getClass())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void clearPreferences() {
        ((SharedPreferences) this.target).edit().clear().commit();
    }

    @Override
    public void close() {
        // Kind 3 closes the wrapped `d_2`; every other kind treats `target` as a content provider
        // client and skips a null one.
        switch (this.kind) {
            case 3:
                ((d_2) this.target).close();
                return;
            default:
                ContentProviderClient contentProviderClient = (ContentProviderClient) this.target;
                if (contentProviderClient != null) {
                    contentProviderClient.release();
                    return;
                }
                return;
        }
    }

    @Override
    public Object d(a0.i completer) {
        m_2 future = (m_2) this.target;
        // Precondition: `O` must still be null, so the check rejects a second call on the same
        // future.
        q0.c_2.e("The result can only set once!", future.O == null);
        future.O = completer;
        // The returned label includes this object's `toString`.
        return "ListFuture[" + this + "]";
    }

    @Override
    public boolean e(l_2 menu, MenuItem menuItem) {
        // With no listener set, the click is reported as unhandled.
        n_2 menuItemClickListener = ((ActionMenuView) this.target).l0;
        if (menuItemClickListener != null) {
            CopyOnWriteArrayList copyOnWriteArrayList = (CopyOnWriteArrayList) ((Toolbar) ((ContentHolder) menuItemClickListener).target).s0.L;
            // Stops at the first entry whose `o()` returns true, so later entries are not called.
            for (int i = 0; i < copyOnWriteArrayList.size(); i++) {
                if (((F_2) copyOnWriteArrayList.get(i)).a.o()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Cursor f(Uri uri, String[] strArr, String[] strArr2) {
        ContentProviderClient contentProviderClient = (ContentProviderClient) this.target;
        if (contentProviderClient == null) {
            return null;
        }
        try {
            // Filters with the fixed selection "query = ?", taking `strArr2` as its arguments.
            return contentProviderClient.query(uri, strArr, "query = ?", strArr2, null, null);
        } catch (RemoteException e2) {
            Log.w("FontsProvider", "Unable to query the content provider", e2);
            return null;
        }
    }

    @Override
    public B.a0_2 g() {
        // A null frame from the target stays null through `createFrame`.
        return createFrame(((d_2) this.target).g());
    }

    @Override
    public Object get() {
        Context context = (Context) ((D2.a_2) this.target).get();
        // Each call builds a new `g1.j_2` from the context that the target supplies.
        return new g1.j_2(g1.j_2.M, context, "com.google.android.datatransport.events");
    }

    @Override
    public Surface getSurface() {
        return ((d_2) this.target).getSurface();
    }

    @Override
    public int h() {
        return ((d_2) this.target).h();
    }

    @Override
    public void i(l_2 menu) {
        Y0_2 presenter = ((ActionMenuView) this.target).g0;
        if (presenter != null) {
            // Forwards only when the view has a presenter.
            presenter.i(menu);
        }
    }

    @Override
    public void j() {
        ((d_2) this.target).j();
    }

    @Override
    public void k(Uri uri) {
        ContentInfoBuilders.setLinkUri((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public void l() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public int m() {
        return ((d_2) this.target).m();
    }

    @Override
    public void n(Z_2 listener, Executor executor) {
        ((d_2) this.target).n(new A.f_2(4, this, listener), executor);
    }

    @Override
    public void o(int i, Object obj) {
        String str;
        // Codes 9 and any value outside 1 to 11 map to an empty message.
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                str = "";
                break;
        }
        // Codes 6, 7 and 8 are logged as errors with `obj` cast to the Throwable; `obj` must be a
        // Throwable or null there.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(i);
    }

    @Override
    public B.a0_2 p() {
        return createFrame(((d_2) this.target).p());
    }

    @Override
    public void q(int i) {
        ContentInfoBuilders.setFlags((ContentInfo.Builder) this.target, i);
    }

    public void requestInitialFocus() {
        View view = (View) this.target;
        if (view == null) {
            return;
        }
        View view2;
        // A view in edit mode or one that edits text takes focus itself; otherwise the view that
        // already has focus in the window is used.
        if (view.isInEditMode() || view.onCheckIsTextEditor()) {
            view.requestFocus();
            view2 = view;
        } else {
            view2 = view.getRootView().findFocus();
        }
        // Falls back to the window's content view when nothing has focus.
        if (view2 == null) {
            view2 = view.getRootView().findViewById(android.R.id.content);
        }
        // Posts only while the chosen view has window focus, so nothing runs for a view in a
        // window that is not focused.
        if (view2 != null && view2.hasWindowFocus()) {
            view2.post(new A.d_2(25, view2));
        }
    }

    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoBuilders.setExtras((ContentInfo.Builder) this.target, bundle);
    }

    public D.p0_2 findInstanceOf(Class cls) {
        Iterator it = ((ArrayList) this.target).iterator();
        while (it.hasNext()) {
            D.p0_2 item = (D.p0_2) it.next();
            // Requires an exact class match and returns the first such item, or null if none
            // matches.
            if (item.getClass() == cls) {
                return item;
            }
        }
        return null;
    }

    public void hideKeyboard() {
        View view = (View) this.target;
        // A null target makes this a no-op.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void x(Throwable th) {
        // Kind 2 closes its target; other kinds fail the completer only for a TimeoutException and
        // complete it with an empty list for any other error.
        switch (this.kind) {
            case 2:
                ((S_2) this.target).close();
                return;
            default:
                a0.i completer = (a0.i) this.target;
                if (!(th instanceof TimeoutException)) {
                    completer.a(Collections.EMPTY_LIST);
                    return;
                } else {
                    completer.b(th);
                    return;
                }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so it never fails; the method always throws
        // and never returns, which lets callers write `throw sneakyThrow(th)`.
        throw (T) thrown;
    }
}

/*
 * Runs one of five behaviours on its target when a(config) is called, with the choice fixed by the
 * kind given at construction. The target is cast to the type that kind expects, so a wrong pairing
 * fails with ClassCastException only when a() runs. Kinds 0, 1 and 2 rebuild state on a target
 * whose b() is non-null and end with n(). Kind 3 forwards config to every listener in the target's
 * list. Any other kind refreshes the target's b and may queue a task on an owner's executor.
 */
package datatransport.cct;

import D.O0_2;

import F1.Z4;

import j$.util.DesugarCollections;
import j$.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class DispatchTask implements D.B0_2
{
	/**
	 * Values 0 to 3 select a case, and every other value takes the default branch.
	 */
	public final int kind;
	public final Object target;

	public DispatchTask(final int kind, final Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void a(final D.D0_2 config) {
		int kind = this.kind;
		switch (kind)
		{
        default: {
            u.Z_2 repeatingState = (u.Z_2) target;
            // Stores the result of the method e() into b before the field e is read below.
            repeatingState.b = repeatingState.e();
            u.l_2 attachCallback = (u.l_2) repeatingState.e;
            if (attachCallback != null) {
                u.y_2 owner = attachCallback.K;
                boolean isMeteringRepeatingAttached;
                try {
                    // Waits on get(), and an interrupt or failure is rethrown unchecked with its
                    // cause, so no task is queued in that case.
                    isMeteringRepeatingAttached = ((Boolean) Z4.a(new u.l_2(owner, 2)).K.get()).booleanValue();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException("Unable to check if MeteringRepeating is attached.", e);
                }

                if (isMeteringRepeatingAttached) {
                    u.Z_2 repeating = owner.f0;
                    D.D0_2 mMeteringRepeatingSessionConfig = (D.D0_2) repeating.b;
                    u.Y_2 repeatingConfig = (u.Y_2) repeating.c;
                    String mMeteringRepeatingAttachedSurfaceId = u.y_2.x(repeating);
                    // Single-element immutable list passed as the required characteristics of the
                    // queued task.
                    List<O0_2> requiredCharacteristics = Collections.singletonList(O0_2.METERING_REPEATING);
                    owner.L
                            .execute(
                                    new u.m_2(owner, mMeteringRepeatingAttachedSurfaceId, mMeteringRepeatingSessionConfig, repeatingConfig, null,
                                                requiredCharacteristics, 1));
                }
            }

            break;
        }
        case 0:
        {
            L_2 u = (L_2) this.target;
            // With a null b() nothing runs, including n().
            if (u.b() != null) {
                F1.m0_2.a();
                D.A0_2 t = u.t;
                // Each of t and s is released and then nulled, so a later pass sees null and skips
                // releasing it again.
                if (t != null) {
                    t.b();
                    u.t = null;
                }

                D.O_2 s = u.s;
                if (s != null) {
                    s.a();
                    u.s = null;
                }

                u.o.d();
                u.d();
                D.U_2 f = (D.U_2) u.f;
                D.j_2 g = u.g;
                // r is rebuilt from f and g, and its c() value goes to A() as a one-element
                // unmodifiable list; a null c() throws NullPointerException before A() is called.
                u.r = u.B(f, g);
                Object o = u.r.c();
                ArrayList list = new ArrayList(1);
                Objects.requireNonNull(o);
                list.add(o);
                u.A(DesugarCollections.unmodifiableList(list));
                u.n();
            }
        }
        break;

        case 1:
        {
            X_2 u2 = (X_2) this.target;
            if (u2.b() != null) {
                C.g_2 u3 = u2.u;
                Objects.requireNonNull(u3);
                F1.m0_2.a();
                // M stays true for the whole rebuild and is set back to false before c() is
                // called.
                u3.M = true;
                u2.B(true);
                String s = u2.d();
                D.V_2 f = (D.V_2) u2.f;
                D.j_2 g = u2.g;
                u2.s = u2.C(s, f, g);
                Object o = u2.s.c();
                ArrayList list = new ArrayList(1);
                Objects.requireNonNull(o);
                list.add(o);
                u2.A(DesugarCollections.unmodifiableList(list));
                u2.n();
                C.g_2 u4 = u2.u;
                Objects.requireNonNull(u4);
                F1.m0_2.a();
                u4.M = false;
                u4.c();
            }
        }
        break;

        case 2:
        {
            k0_2 t2 = (k0_2) this.target;
            if (t2.b() != null) {
                D.o0_2 o0 = (D.o0_2) t2.f;
                D.j_2 g2 = t2.g;
                // Unlike kinds 0 and 1, no list is passed to A(); F() takes f and g directly.
                t2.F(o0, g2);
                t2.n();
            }
        }
        break;

        case 3:
            ArrayList<D.B0_2> list = ((D.C0_2) this.target).l;
            // Size is read once, so listeners appended during dispatch are not called in this
            // pass.
            int size = ((List)list).size();
			//noinspection ForLoopReplaceableByForEach
			for (int i = 0; i < size; i++)
			{
				final D.B0_2 listener = list.get(i);
				listener.a(config);
			}

			break;
        }
	}
}

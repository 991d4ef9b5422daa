/*
 * Coroutine body that disconnects the activity's ADB connection manager and then requests a reboot
 * by opening and closing the "reboot:" service on the manager's underlying connection. It returns
 * Unit when a manager is present at the second read and null otherwise; create and invoke follow
 * the same single-pass pattern as the other action blocks.
 */
package adb.actions;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;

import net.pjsoft.pj_connect.MainActivity;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

public final class RebootContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public RebootContinuation(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new RebootContinuation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((RebootContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        MainActivity activity2 = this.activity;
        AdbConnectionManager manager = activity2.connection;
        if (manager != null) {
            manager.disconnect();
        }
        // The field is read again after disconnect, so the request goes to whatever manager the
        // activity holds at this point.
        AdbConnectionManager manager2 = activity2.connection;
        Unit unit;
        if (manager2 != null) {
            try {
                // The stream is closed straight after opening; no data is read from it or written
                // to it.
                manager2.getConnection().open("reboot:").close();
            } catch (Exception e) {
                // failures while sending the reboot request are ignored
            }
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }
        return unit;
    }
}

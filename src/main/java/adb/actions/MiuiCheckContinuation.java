/*
 * Coroutine body returning the isMiui result of the activity's current ADB connection manager as a
 * boxed Boolean, or null when the activity has no connection. create binds a fresh instance to the
 * same activity for each continuation, and invoke runs it straight through invokeSuspend, which
 * has no suspension point.
 */
package adb.actions;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;

import net.pjsoft.pj_connect.MainActivity;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

public final class MiuiCheckContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public MiuiCheckContinuation(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new MiuiCheckContinuation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((MiuiCheckContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure, before the check runs.
        ResultKt.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        return manager != null ? Boolean.valueOf(manager.isMiui()) : null;
    }
}

package adb.actions;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;

import net.pjsoft.pj_connect.MainActivity;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine block returning the host info of the activity's current ADB connection, or null when
 * there is none.
 */
public final class HostInfoContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public HostInfoContinuation(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new HostInfoContinuation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Builds a fresh block for the given continuation and runs it at once with Unit as the
        // resumed value.
        return ((HostInfoContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        // The connection field is read once, so the null check and the call use the same manager.
        return manager != null ? manager.getHostInfo() : null;
    }
}

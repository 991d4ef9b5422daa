package adb.actions;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.Unit;

import net.pjsoft.pj_connect.MainActivity;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine block asking the current ADB connection for the forwarded port of the given port.
 */
public final class ProcessExecContinuation extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;
    public final int port;

    public ProcessExecContinuation(MainActivity mainActivity, int port, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.port = port;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The port is carried over so a re-created block targets the same port.
        return new ProcessExecContinuation(this.activity, this.port, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ProcessExecContinuation) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        AdbConnectionManager manager = this.activity.connection;
        // Null when the activity has no connection.
        return manager != null ? manager.getForwardedPort(this.port) : null;
    }
}
